/*
 * Builds video items from JSON. The overview keeps only the generic fields, while the detailed
 * form also reads the video URL, an optional external id and the hosting origin.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.core.types.Web;

import org.json.JSONObject;

public enum VideoBuilder implements Builder<Video> {
    OVERVIEW(Overview.class),
    DETAILED(Detailed.class);

    private Class<? extends Video> mClass;

    VideoBuilder(Class<? extends Video> clazz) {
        mClass = clazz;
    }

    @Override
    @NotNull
    public Class<? extends Video> getItemClass() {
        return mClass;
    }

    static class Detailed extends GenericBuilder.Detailed implements Video.Detailed {
        private final String mUrl;
        private final String mExternalId;
        private final Sheet.Video.Origin mOrigin;

        Detailed(@NotNull String source, String parentId, @NotNull JSONObject json, Location realCurrentLocation) {
            super(source, parentId, json);

            // "url" is read without a default and passed through Web.Utils.fixEncode. "externalId"
            // may be null and is returned by getOriginId.
            mUrl        = Web.Utils.fixEncode(stringValue(json, "url"));
            mExternalId = stringValue(json, "externalId", null);

            // The origin must match "youtube", "vimeo" or "dailymotion" exactly. Anything else,
            // such as "YouTube" or a missing key, gives a null origin, so getOrigin may return
            // null even when getOriginId returns a value.
            String origin = stringValue(json, "source", null);
            if ("youtube".equals(origin)) {
                mOrigin = Sheet.Video.Origin.YOUTUBE;
            }
            else if ("vimeo".equals(origin)) {
                mOrigin = Sheet.Video.Origin.VIMEO;
            }
            else if ("dailymotion".equals(origin)) {
                mOrigin = Sheet.Video.Origin.DAILYMOTION;
            }
            else {
                mOrigin = null;
            }
        }

        @Override
        @NotNull
        public String getUrl() {
            return mUrl;
        }

        @Override
        public Sheet.Video.Origin getOrigin() {
            return mOrigin;
        }

        @Override
        public String getOriginId() {
            return mExternalId;
        }
    }

    static class Overview extends GenericBuilder.Overview implements Video.Overview {
        Overview(String source, String parentId, @NotNull JSONObject json) {
            super(source, parentId, json);
        }
    }
}
