/*
 * Builds the side menu from its JSON and, along the way, posts the app configuration found under
 * "metadata" as a series of events on Events.DATA: names, banner, options, links, API credentials,
 * account features, languages, geolocation, colors, default image and zones. Detailed does all of
 * this in its constructor in a fixed order. It ends by building the menu entries from "content"
 * with Builder.Helper.buildOverview. Zones are parsed, and handed to Offline.DATA and
 * OfflineMap.DATA, only when the source equals App.get().getSource(); other sources get an empty
 * zones event. createMissingSideMenu builds a placeholder menu from a zone, and that placeholder's
 * getContent throws.
 */
package fr.talrira.core.json.builders;

import android.location.Location;
import android.net.Uri;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.SideMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum SideMenuBuilder implements Builder<SideMenu> {
    DETAILED(Detailed.class);

    private Class<? extends SideMenu> mClass;

    SideMenuBuilder(Class<? extends SideMenu> clazz) {
        mClass = clazz;
    }

    @Override
    @NotNull
    public Class<? extends SideMenu> getItemClass() {
        return mClass;
    }

    //  Helper(s).

    public static SideMenu.Detailed createMissingSideMenu(@NotNull SideMenu.Zone zone) {
        String source         = zone.label;
        String fullId         = source + ":/";
        JSONObject objectJson = new JSONObject();
        try {
            objectJson.put("id",   fullId);
            objectJson.put("name", zone.name);
            objectJson.put("type", "sidebar");
        }
        catch (JSONException e) {
            // The checked exception is rethrown unchecked, so the helper needs no throws clause.
            throw new RuntimeException(e);
        }
        return new Missing(source, null, objectJson, null);
    }

    //  Static subclass(es).

    /**
     * The missing side-menu is a virtual implementation of {@link fr.talrira.core.types.SideMenu.Detailed} for
     * a pseudo-source-side-menu. This kind of side-menu does not exist in real life.
     */
    static class Missing
            extends    GenericBuilder.Detailed
            implements SideMenu.Detailed, Item.Missing {
        /**
         * realCurrentLocation is ignored, and only the generic fields are read from json.
         */
        public Missing(@NotNull String source, String parentId, @NotNull JSONObject json, Location realCurrentLocation) {
            super(source, parentId, json);
        }

        @Override
        @NotNull
        public List<? extends Item.Overview> getContent() {
            // Any call throws, so code holding a menu that may be missing has to test for
            // Item.Missing before asking for entries.
            throw new UnsupportedOperationException();
        }
    }

    static class Detailed
            extends    GenericBuilder.Detailed
            implements SideMenu.Detailed {
        /**
         * Menu entries in JSON order. An entry whose build failed is absent rather than null.
         */
        private List<Item.Overview> mContent;

        Detailed(@NotNull String source, String parentId, @NotNull JSONObject json, Location realCurrentLocation) {
            super(source, parentId, json);

            // App.

            JSONObject metadataJson = objectValue(json,         "metadata");
            JSONObject appJson      = objectValue(metadataJson, "app");
            String     appName      = stringValue(appJson,      "app_name");
            String     clientName   = stringValue(appJson,      "client_name");
            String     domain       = stringValue(appJson,      "domaine_diffusion", null);

            // The domain is optional and may reach the event as null.
            Events.DATA.post(new SideMenu.Detailed.NamesEvent(source, appName, clientName, domain));

            // App.Banner.

            JSONObject bannerJson   = objectValue(appJson,   "banner", null);
            if (bannerJson != null) {
                String id = stringValue(bannerJson, "url", null);
                JSONObject img = objectValue(bannerJson, "img", null);
                // The duration is given in seconds, with a default of 3, and is rounded to
                // milliseconds: 1.5 gives 1500, and a missing value gives 3000.
                long duration = Math.round(floatValue(bannerJson, "duration", 3) * 1000);
                // The banner is dropped unless both the target "url" and the image's "url" are
                // present.
                if (id != null && img != null) {
                    String url = stringValue(img, "url", null);
                    if (url != null) {
                        // The target decides the event type. A value that contains a colon and
                        // starts with "http" is posted as a Uri. "article/12" has no colon, so it
                        // becomes "<source>:article/12". "other:12" already has a prefix and is
                        // posted unchanged.
                        int idx = id.indexOf(':');
                        if (idx != -1 && id.startsWith("http")) {
                            Events.DATA.post(new SideMenu.Detailed.BannerEvent(Uri.parse(id), url, duration));
                        } else {
                            if (idx == -1) {
                                id = source + ":" + id;
                            }
                            Events.DATA.post(new SideMenu.Detailed.BannerEvent(id, url, duration));
                        }
                    }
                }
            }

            // App.Options.

            boolean disableComments = booleanValue(appJson, "disable_comments",      false);
            boolean bookingLogin    = booleanValue(appJson, "booking_needs_account", false);

            // Both options are false when their keys are absent.
            Events.DATA.post(new SideMenu.Detailed.OptionsEvent(disableComments, bookingLogin));

            // App.URLs.

            String appUrl  = stringValue(appJson, "url_app_talrira",      "http://www.talrira.fr");
            String allUrl  = stringValue(appJson, "url_all_apps_talrira", "http://www.talrira.fr");
            String webUrl  = stringValue(appJson, "client_website",        null);

            // appUrl and allUrl fall back to a fixed address when absent, while webUrl stays null.
            Events.DATA.post(new SideMenu.Detailed.LinksEvent(appUrl, allUrl, webUrl));

            // App.API.

            String apiToken     = stringValue(appJson,   "api_token", null);
            String apiLogin     = stringValue(appJson,   "api_login", null);
            String apiPassword  = stringValue(appJson,   "api_password", null);
            // The destination falls back to an empty string rather than null.
            String apiDest      = stringValue(appJson,   "api_destination_id", "");
            String apiUrl       = stringValue(appJson,   "api_url", null);
            String userTermsUrl = stringValue(appJson,   "date_user_terms", null);

            // Credentials are posted only when token, login and password are all present. The URL
            // and the terms value may still be null in the event.
            if (apiToken != null && apiLogin != null && apiPassword != null) {
                Events.DATA.post(new SideMenu.Detailed.ApiEvent(source, apiToken, apiLogin, apiPassword, apiDest, apiUrl, userTermsUrl));
            }

            // App.Account features.

            JSONArray   accountEntriesJson = arrayValue(appJson, "account_entries", null);
            // Without "account_entries", the first flag is false and every feature is off. With
            // the array present, even empty, the first flag is true and only the listed features
            // are switched on.
            if (accountEntriesJson == null) {
                Events.DATA.post(new SideMenu.Detailed.AccountFeaturesEvent(false, false, false, false, false, false, false));
            } else {
                // Features.

                boolean profile          = false;
                boolean bookmarks        = false;
                boolean plannings        = false;
                boolean tickets          = false;
                boolean people           = false;
                boolean alerts           = false;

                // Parse.

                final int  entryCount = accountEntriesJson.length();

                String entry;

                // Unknown entries are ignored, and a repeated entry just sets the same flag again:
                // ["alerts","foo","alerts"] turns on alerts only.
                for (int i = 0; i != entryCount; ++i) {
                    entry = accountEntriesJson.optString(i);
                    if ("profile".equals(entry)) {
                        profile = true;
                    } else if ("bookmarks".equals(entry)) {
                        bookmarks = true;
                    } else if ("plannings".equals(entry)) {
                        plannings = true;
                    } else if ("tickets".equals(entry)) {
                        tickets = true;
                    } else if ("people".equals(entry)) {
                        people = true;
                    } else if ("alerts".equals(entry)) {
                        alerts = true;
                    }
                }
                Events.DATA.post(new SideMenu.Detailed.AccountFeaturesEvent(true, profile, bookmarks, plannings, tickets, people, alerts));
            }


            // App.Langs.

            JSONArray    langsJson   = arrayValue(appJson, "langs");
            final int    langsCount  = langsJson.length();
            Set<String>  langs       = new HashSet<String>(langsCount);
            // "fr" is always in the set, whatever the array holds, and the set drops duplicates:
            // ["en","fr"] yields {fr, en}.
            langs.add("fr");

            for (int i = 0; i != langsCount; ++i) {
                String code = langsJson.optString(i);
                if (code != null) {
                    langs.add(code);
                }
            }
            // The fallback language defaults to "fr" when the key is absent.
            String fallbackLang = stringValue(appJson, "fallback_lang", "fr");
            Events.DATA.post(new SideMenu.Detailed.AppLangsEvent(langs, fallbackLang));

            // Location.

            JSONObject geolocationJson   = objectValue(appJson, "geolocation");
            JSONObject geoextentJson     = objectValue(appJson, "geoextent");

            // Missing coordinates or deltas are passed as NaN rather than zero, so receivers can
            // tell them apart from a real 0.
            Events.DATA.post(new SideMenu.Detailed.GeoLocationEvent(source
                    , floatValue(geolocationJson, "latitude",          Float.NaN)
                    , floatValue(geolocationJson, "longitude",         Float.NaN)
                    , floatValue(geoextentJson,   "delta_latitude",    Float.NaN)
                    , floatValue(geoextentJson,   "delta_longitude",   Float.NaN)));

            // App.Colors.

            JSONObject colorsJson                   = objectValue(metadataJson, "colors");
            // Only the main color is read without a default. The others fall back to 0x00000000,
            // except the two icon colors, which fall back to 0xFFFFFFFF.
            int        mainColor                    = colorValue(colorsJson, "main");
            int        alternateRowColor            = colorValue(colorsJson, "alternate_row",                  0x00000000);
            int        navigationBackgroundColor    = colorValue(colorsJson, "navigation_background",          0x00000000);
            int        navigationElementColor       = colorValue(colorsJson, "navigation_element",             0x00000000);
            int        menuBackgroundColor          = colorValue(colorsJson, "menu_background",                0x00000000);
            int        menuElementColor             = colorValue(colorsJson, "menu_element",                   0x00000000);
            int        menuSelectedBackgroundColor  = colorValue(colorsJson, "menu_selected_background",       0x00000000);
            int        menuSelectedElementColor     = colorValue(colorsJson, "menu_selected_element",          0x00000000);
            int        menuIconColor                = colorValue(colorsJson, "menu_icon",                      0xFFFFFFFF);
            int        menuSelectedImageColor       = colorValue(colorsJson, "menu_selected_icon",             0xFFFFFFFF);
            int        menuSeparatorColor           = colorValue(colorsJson, "menu_separator",                 0x00000000);
            int        submenuBackgroundColor       = colorValue(colorsJson, "submenu_background",             0x00000000);
            int        submenuElementColor          = colorValue(colorsJson, "submenu_element",                0x00000000);
            int        submenuSelectedBackgroundColor = colorValue(colorsJson, "submenu_selected_background",  0x00000000);
            int        submenuSelectedElementColor    = colorValue(colorsJson, "submenu_selected_element",     0x00000000);
            int        submenuSeparatorColor        = colorValue(colorsJson, "submenu_separator",              0x00000000);
            int        menuSelectorColor            = colorValue(colorsJson, "menu_selector",                  0x00000000);
            int        submenuSelectorColor         = colorValue(colorsJson, "submenu_selector",               0x00000000);
            int        accountBackgroundColor       = colorValue(colorsJson, "account_background",             0x00000000);
            int        accountElementColor          = colorValue(colorsJson, "account_element",                0x00000000);
            int        accountFeatureBackgroundColor= colorValue(colorsJson, "account_feature_background",     0x00000000);
            int        accountFeatureElementColor   = colorValue(colorsJson, "account_feature_element",        0x00000000);
            int        accountFeatureSeparatorColor = colorValue(colorsJson, "account_feature_separator",      0x00000000);
            int        zonesTitleBackgroundColor    = colorValue(colorsJson, "zones_title_background",         0x00000000);
            int        zoneTitleBackgroundColor     = colorValue(colorsJson, "zone_title_background",          0x00000000);
            int        itemsZoneSeparatorColor      = colorValue(colorsJson, "zone_separator",                 0x00000000);

            Events.DATA.post(new SideMenu.Detailed.AppColorsEvent(source
                    , mainColor
                    , alternateRowColor
                    , navigationBackgroundColor
                    , navigationElementColor
                    , menuBackgroundColor
                    , menuElementColor
                    , menuSelectedBackgroundColor
                    , menuSelectedElementColor
                    , menuIconColor
                    , menuSelectedImageColor
                    , menuSeparatorColor
                    , submenuBackgroundColor
                    , submenuElementColor
                    , submenuSelectedBackgroundColor
                    , submenuSelectedElementColor
                    , submenuSeparatorColor
                    , menuSelectorColor
                    , submenuSelectorColor
                    , accountBackgroundColor
                    , accountElementColor
                    , accountFeatureBackgroundColor
                    , accountFeatureElementColor
                    , accountFeatureSeparatorColor
                    , zonesTitleBackgroundColor
                    , zoneTitleBackgroundColor
                    , itemsZoneSeparatorColor));

            // App.Images.

            JSONObject defaultImgJson= objectValue(appJson, "default_img");
            String urlImageCoordinate= stringValue(defaultImgJson, "url");
            Events.DATA.post(new SideMenu.Detailed.AppImagesEvent(urlImageCoordinate));

            // App.Zones.

            JSONArray  zonesJson = arrayValue(appJson, "zones", null);
            // A source other than the app's own posts a null name with no zones. The app's own
            // source with a missing or empty "zones" array posts appName with no zones, and the
            // offline stores are not updated in either case.
            if (!source.equals(App.get().getSource())) {
                Events.DATA.post(new SideMenu.ZonesEvent(null, new SideMenu.Zone[0]));
            } else if (zonesJson == null || zonesJson.length() == 0) {
                Events.DATA.post(new SideMenu.ZonesEvent(appName, new SideMenu.Zone[0]));
            } else {
                // Parse.

                final int zoneCount = zonesJson.length();
                // Zones are keyed by label. A repeated label adds its vertices to the first zone
                // through addCoordinates, so that zone keeps the first name and term.
                Map<String, SideMenu.Zone> zonesMap = new HashMap<String, SideMenu.Zone>();
                for (int i = 0; i != zoneCount; ++i) {
                    JSONObject zoneJson = zonesJson.optJSONObject(i);
                    assert(zoneJson != null);

                    String label   = stringValue(zoneJson, "label");
                    String name    = stringValue(zoneJson, "displayName");
                    String term    = stringValue(zoneJson, "esTermValue", null);
                    String vStr    = stringValue(zoneJson, "vertices");
                    // "vertices" is a whitespace-separated list of "lat,lng" pairs. trim stops
                    // leading spaces from producing an empty first token: " 45.1,5.7 45.2,5.8"
                    // gives the two points (45.1, 5.7) and (45.2, 5.8).
                    String[] vStrs = vStr.trim().split("\\s+");
                    Locations.Coordinates[] vertices = new Locations.Coordinates[vStrs.length];

                    for (int j = 0; j != vStrs.length; ++j) {
                        vStr = vStrs[j];
                        int idx = vStr.indexOf(',');
                        assert(idx != -1);
                        // The text before the first comma is the latitude and the rest is the
                        // longitude. A malformed number throws NumberFormatException out of the
                        // constructor, so the whole menu fails.
                        double lat = Double.parseDouble(vStr.substring(0, idx));
                        double lng = Double.parseDouble(vStr.substring(idx + 1));
                        vertices[j] = new Locations.Coordinates(lat, lng);
                    }

                    SideMenu.Zone z = zonesMap.get(label);
                    if (z == null) {
                        zonesMap.put(label, new SideMenu.Zone(label, name, vertices, term));
                    } else {
                        z.addCoordinates(vertices);
                    }
                }

                // Taken from HashMap values, so the zone order does not follow the JSON order.
                SideMenu.Zone[] zones = zonesMap.values().toArray(new SideMenu.Zone[zonesMap.size()]);
                // The default zone name falls back to appName when "zone_default_name" is absent.
                String defaultZoneName = stringValue(appJson, "zone_default_name", appName);

                Events.DATA.post(new SideMenu.ZonesEvent(defaultZoneName, zones));
                // Both offline stores receive the same array that was just posted in the event.
                Offline.DATA.update(zones);
                OfflineMap.DATA.update(zones);
            }

            // Content(s).

            JSONArray  contentJson = arrayValue(json, "content");
            final int  count        = contentJson.length();
            mContent                = new ArrayList<Item.Overview>(count);

            JSONObject cur;
            for (int i = 0; i != count; ++i) {
                cur = contentJson.optJSONObject(i);
                // Entries that are not objects are skipped. An entry whose build throws is logged
                // and left out, so one bad item does not stop the rest of the menu.
                if (cur != null) {
                    try {
                        mContent.add(Builder.Helper.buildOverview(source, parentId, cur));
                    }
                    catch (Exception e) {
                        Log.e("Talrira", e.getMessage(), e);
                    }
                }
            }
        }

        @Override
        @NotNull
        public List<? extends Item.Overview> getContent() {
            // Read-only view, so callers cannot change the menu entries.
            return Collections.unmodifiableList(mContent);
        }
    }

    /**
     * Keeps only the generic fields that the parent reads.
     */
    static class Overview extends GenericBuilder.Overview implements SideMenu.Overview {
        Overview(String source, String parentId, @NotNull JSONObject json) {
            super(source, parentId, json);
            // No Overview content.
        }
    }
}
