/*
 * Builds web-page items from JSON in three forms. OVERVIEW has an optional URL. DETAILED has
 * either inline HTML or a URL, plus a title and account flags. PREBUILT is a Detailed that answers
 * the generic item queries with fixed empty values. Overview and Detailed both turn the optional
 * "url_params" object into a map from Web.Params to strings, but their keys differ: Detailed reads
 * "language" and "account_name", while Overview reads "lang" and has no account name. Only a
 * Detailed page built from inline HTML refuses getUrl.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Web;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public enum WebBuilder implements Builder<Web> {
    OVERVIEW(Overview.class),
    DETAILED(Detailed.class),
    PREBUILT(Prebuilt.class);

    private Class<? extends Web> mClass;

    WebBuilder(Class<? extends Web> clazz) {
        mClass = clazz;
    }

    @Override
    @NotNull
    public Class<? extends Web> getItemClass() {
        return mClass;
    }

    static class Detailed extends GenericBuilder.Detailed
            implements Web.Detailed, Item.ConfigurableHistory
    {
        /**
         * Inline HTML for the page. When it is set, mUrl is null and getUrl throws.
         */
        private final String                 mContent;
        private final String                 mUrl;
        private final Map<Web.Params, String> mParams;
        private final String                 mTitle;
        private final boolean                mNeedsAccount;
        private final boolean                mIsAccountFeature;

        Detailed(String source, String parentId, @NotNull JSONObject json, Location realCurrentLocation) {
            super(source, parentId, json);

            // URL / content.

            mContent = stringValue(json, "html", null);
            // "html" takes priority: when it is present, "url" is not read at all. Otherwise "url"
            // is read without a default and encoded by fixEncode.
            mUrl     = (mContent == null) ? Web.Utils.fixEncode(stringValue(json, "url")) : null;

            mTitle   = stringValue(json, "title", null);
            mNeedsAccount = booleanValue(json, "needs_account", false);
            // The "account_feature" flag is what isHistoryDisabled returns in this class.
            mIsAccountFeature = booleanValue(json, "account_feature", false);

            // Params.

            JSONObject paramsJson = objectValue(json, "url_params", null);

            if (paramsJson == null) {
                // Without "url_params", the map is the immutable empty map. With it, the map is a
                // HashMap holding only the keys present. getUrlParams returns the field itself in
                // both cases.
                mParams = Collections.emptyMap();
            }
            else {
                mParams = new HashMap<Web.Params, String>(4);

                String latitude    = stringValue(paramsJson, "latitude",          null);
                String longitude   = stringValue(paramsJson, "longitude",         null);
                String language    = stringValue(paramsJson, "language",          null);
                String version     = stringValue(paramsJson, "version",           null);
                String mainColor   = stringValue(paramsJson, "main_color",        null);
                String sharedLat   = stringValue(paramsJson, "shared_latitude",   null);
                String sharedLng   = stringValue(paramsJson, "shared_longitude",  null);
                String accountName = stringValue(paramsJson, "account_name",      null);

                // Each parameter is added only when its key is present. For example, url_params
                // {"latitude":"45"} yields a one-entry map with LATITUDE mapped to "45".
                if (latitude != null) {
                    mParams.put(Web.Params.LATITUDE, latitude);
                }

                if (longitude != null) {
                    mParams.put(Web.Params.LONGITUDE, longitude);
                }

                if (language != null) {
                    mParams.put(Web.Params.LANGUAGE, language);
                }

                if (version != null) {
                    mParams.put(Web.Params.VERSION, version);
                }

                if (mainColor != null) {
                    mParams.put(Web.Params.MAIN_COLOR, mainColor);
                }

                if (sharedLat != null) {
                    mParams.put(Web.Params.SHARED_LATITUDE, sharedLat);
                }

                if (sharedLng != null) {
                    mParams.put(Web.Params.SHARED_LONGITUDE, sharedLng);
                }

                if (accountName != null) {
                    mParams.put(Web.Params.ACCOUNT_NAME, accountName);
                }
            }
        }

        @Override
        public boolean isHistoryDisabled() {
            // History is disabled only for pages flagged as account features.
            return mIsAccountFeature;
        }

        @Override
        public boolean needsAccount() {
            return mNeedsAccount;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getHtmlContent() {
            return mContent;
        }

        @Override
        @NotNull
        public String getUrl() {
            // Pages built from inline HTML have no URL, so callers should check getHtmlContent for
            // null before calling this.
            if (mContent != null) {
                throw new RuntimeException("This web has a data url content.");
            }

            return mUrl;
        }

        @Override
        @NotNull
        public Map<Web.Params, String> getUrlParams() {
            return mParams;
        }
    }

    static class Overview extends GenericBuilder.Overview implements Web.Overview
    {
        private final String                 mUrl;
        private final Map<Web.Params, String> mParams;

        Overview(String source, String parentId, @NotNull JSONObject json) {
            super(source, parentId, json);

            // URL.

            String url = stringValue(json, "url", null);
            // The URL is optional here: a missing key gives null, and otherwise the value is
            // encoded like the Detailed one.
            mUrl       = (url == null) ? null : Web.Utils.fixEncode(url);

            // Params.

            JSONObject paramsJson        = objectValue(json, "url_params", null);

            if (paramsJson == null) {
                mParams = Collections.emptyMap();
            }
            else {
                mParams = new HashMap<Web.Params, String>(4);

                String latitude  = stringValue(paramsJson, "latitude", null);
                String longitude = stringValue(paramsJson, "longitude", null);
                // The key is "lang" here, not "language" as in Detailed, and "account_name" is not
                // read.
                String language  = stringValue(paramsJson, "lang",      null);
                String version   = stringValue(paramsJson, "version",   null);
                String mainColor = stringValue(paramsJson, "main_color",null);
                String sharedLat = stringValue(paramsJson, "shared_latitude", null);
                String sharedLng = stringValue(paramsJson, "shared_longitude", null);

                if (latitude != null) {
                    mParams.put(Web.Params.LATITUDE, latitude);
                }

                if (longitude != null) {
                    mParams.put(Web.Params.LONGITUDE, longitude);
                }

                if (language != null) {
                    mParams.put(Web.Params.LANGUAGE, language);
                }

                if (version != null) {
                    mParams.put(Web.Params.VERSION, version);
                }

                if (mainColor != null) {
                    mParams.put(Web.Params.MAIN_COLOR, mainColor);
                }

                if (sharedLat != null) {
                    mParams.put(Web.Params.SHARED_LATITUDE, sharedLat);
                }

                if (sharedLng != null) {
                    mParams.put(Web.Params.SHARED_LONGITUDE, sharedLng);
                }
            }
        }

        @Override
        public String getUrl() {
            return mUrl;
        }

        @Override
        @NotNull
        public Map<Web.Params, String> getUrlParams() {
            return mParams;
        }
    }

    /**
     * A Detailed page parsed from the same JSON, whose generic item properties are all constant:
     * no image, rating, deals or location, NaN coordinates, zero times and sticker, and no menu or
     * offline display.
     */
    public static class Prebuilt extends WebBuilder.Detailed implements Web.Prebuilt
    {
        public Prebuilt(String source, String parentId, @NotNull JSONObject json, Location realCurrentLocation) {
            super(source, parentId, json, realCurrentLocation);
        }

        @Override
        public boolean isHistoryDisabled() {
            // Overrides the parent, so history stays enabled even when "account_feature" is true.
            return false;
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return false;
        }

        @Override
        public boolean isAvailableOffline() {
            return false;
        }

        @Override
        public int getRatingCount() {
            return 0;
        }

        @Override
        public int getRating() {
            return 0;
        }

        @Override
        @NotNull
        public Item.LabelRating[] getLabelRatings() {
            return new Item.LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public float getLatitude() {
            // NaN marks the absence of a position, as it does for the side menu's missing
            // geolocation values.
            return Float.NaN;
        }

        @Override
        public float getLongitude() {
            return Float.NaN;
        }

        @Override
        public long getStartTime() {
            return 0;
        }

        @Override
        public long getEndTime() {
            return 0;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }
    }
}
