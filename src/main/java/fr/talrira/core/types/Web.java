/*
 * Web item types, plus helpers that turn URLs into app actions. Params.getValue computes the text
 * for each URL parameter a web item may need. It reads this from the device location, the stored
 * user profile, the locale, the main color or the nearest stage of the selected route section.
 * Utils.getIntent maps a URL to an Android Intent by its scheme and file name, returning null when
 * nothing matches or parsing fails. getOverview turns a "source:/path" URL into a minimal item
 * overview when the source is the current one or a listed zone.
 */
package fr.talrira.core.types;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import fr.talrira.core.App;
import fr.talrira.core.Locales;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Selection;

import java.util.Locale;
import java.util.Map;

public interface Web extends Item {
    /**
     * A prebuilt item satisfies the overview and detailed forms at once, so it must supply the
     * methods of both.
     */
    interface Prebuilt extends Item.Prebuilt, Overview, Detailed {
    }

    interface Overview extends Web, Item.Overview {
        String getUrl();

        /**
         * Marked not null, so an implementation with no parameters returns an empty map rather
         * than null.
         */
        @NotNull
        Map<Params, String> getUrlParams();
    }

    interface Detailed extends Web, Item.Detailed {
        String getTitle();

        String getHtmlContent();

        @NotNull
        String getUrl();

        @NotNull
        Map<Params, String> getUrlParams();

        boolean needsAccount();
    }

    /**
     * Parameters a web page can ask for; getValue computes the text for each one when it is
     * called.
     */
    enum Params {
        LATITUDE, LONGITUDE, SHARED_LATITUDE, SHARED_LONGITUDE, LANGUAGE, VERSION, MAIN_COLOR, ACCOUNT_NAME;

        /**
         * LATITUDE, LONGITUDE and ACCOUNT_NAME return null when their data is unavailable. Each
         * call reads the current state, so two calls may differ. source is used only by
         * MAIN_COLOR.
         */
        public String getValue(@NotNull String source) {
            String value;
            switch (this) {
                case LATITUDE: {
                    Location location = Locations.LISTENER.getLocation();
                    // Having no fix yet and a NaN coordinate are treated alike: the parameter gets
                    // no value.
                    if (location == null)
                        value = null;
                    else {
                        double d = location.getLatitude();
                        if (Double.isNaN(d))
                            value = null;
                        else
                            value = String.valueOf(d);
                    }
                    break;
                }
                case LONGITUDE: {
                    Location location = Locations.LISTENER.getLocation();
                    if (location == null)
                        value = null;
                    else {
                        double d = location.getLongitude();
                        if (Double.isNaN(d))
                            value = null;
                        else
                            value = String.valueOf(d);
                    }
                    break;
                }
                case ACCOUNT_NAME: {
                    SharedPreferences sp = App.get().getSharedPreferences("user", Context.MODE_PRIVATE);
                    // Only the presence of the COOKIE entry decides whether a name is returned;
                    // its content is not read.
                    if (sp.getString("COOKIE", null) == null)
                        value = null;
                    else {
                        String s = sp.getString("LASTNAME", "");
                        String p = sp.getString("FIRSTNAME", "");
                        s = s.replaceAll("", "");
                        p = p.replaceAll("", "");
                        // Last name, one space, then first name.
                        value = s + " " + p;
                    }
                    break;
                }
                case LANGUAGE:
                    // Passes the default Locale explicitly, unlike the no-argument
                    // Locales.toCode() used by the weather request.
                    value = Locales.toCode(Locale.getDefault());
                    break;
                case VERSION:
                    // current version code
                    value = String.valueOf(77);
                    break;
                case MAIN_COLOR:
                    // The mask keeps only the low 24 bits and drops alpha, so 0xFF3366CC becomes
                    // 0x3366CC before formatting.
                    value = String.format("", App.Colors.MAIN.getColor(source) & 0xFFFFFF);
                    break;
                case SHARED_LATITUDE: {
                    // Shares the position of a stage of the selected route section rather than the
                    // device position.
                    Route.PointOfInterest firstTrackFirstStage = null;
                    Route.PointOfInterest closestStage = null;
                    Route.Section section = Selection.MANAGER.getRouteSection();
                    // With no selected section, the default location is used.
                    if (section == null)
                        value = String.valueOf(Locations.LISTENER.getDefaultLocation().getLatitude());
                    else {
                        Location location = Locations.LISTENER.getLocationOrOverride();

                        float[] results = new float[1];
                        float closestDistance = Float.POSITIVE_INFINITY;
                        int n = -1;
                        // Scans every point of every track but counts only Route.Stage points. The
                        // first stage met is kept as a fallback, and the nearest one is tracked by
                        // straight-line distance.
                        for (Route.Track track : section.getTracks()) {
                            for (Route.PointOfInterest poi : track.getPointsOfInterest()) {
                                ++n;
                                if (poi instanceof Route.Stage) {
                                    if (firstTrackFirstStage == null)
                                        firstTrackFirstStage = poi;
                                    // distanceBetween writes into results[0] the distance in
                                    // meters from the stage to the device location or its
                                    // override.
                                    Location.distanceBetween(poi.getLatitude(), poi.getLongitude(), location.getLatitude(), location.getLongitude(), results);
                                    // The strict comparison keeps the earlier stage when two are
                                    // equally near.
                                    if (results[0] < closestDistance) {
                                        closestDistance = results[0];
                                        closestStage = poi;
                                    }
                                }
                            }
                        }

                        // No stage in any track gives the same default as having no section.
                        if (closestStage == null)
                            value = String.valueOf(Locations.LISTENER.getDefaultLocation().getLatitude());
                        else {
                            // If every stage is more than 50000 m away, the first stage is used
                            // instead. For example, a nearest stage 12 km away gives that stage's
                            // latitude, and one 80 km away gives the first stage's latitude.
                            if (closestDistance > 50.0f * 1000.0f)
                                value = String.valueOf(firstTrackFirstStage.getLatitude());
                            else {
                                value = String.valueOf(closestStage.getLatitude());
                            }
                        }
                    }
                    break;
                }
                // Same scan and threshold as SHARED_LATITUDE, but computed separately. The two
                // agree on one stage only while the section and location stay the same between the
                // calls.
                case SHARED_LONGITUDE: {
                    Route.PointOfInterest firstTrackFirstStage = null;
                    Route.PointOfInterest closestStage = null;
                    Route.Section section = Selection.MANAGER.getRouteSection();
                    if (section == null)
                        value = String.valueOf(Locations.LISTENER.getDefaultLocation().getLongitude());
                    else {
                        Location location = Locations.LISTENER.getLocationOrOverride();
                        float[] results = new float[1];
                        float closestDistance = Float.POSITIVE_INFINITY;
                        int n = -1;
                        for (Route.Track track : section.getTracks()) {
                            for (Route.PointOfInterest poi : track.getPointsOfInterest()) {
                                ++n;
                                if (poi instanceof Route.Stage) {
                                    if (firstTrackFirstStage == null)
                                        firstTrackFirstStage = poi;
                                    Location.distanceBetween(poi.getLatitude(), poi.getLongitude(), location.getLatitude(), location.getLongitude(), results);
                                    if (results[0] < closestDistance) {
                                        closestDistance = results[0];
                                        closestStage = poi;
                                    }
                                }
                            }
                        }
                        if (closestStage == null)
                            value = String.valueOf(Locations.LISTENER.getDefaultLocation().getLongitude());
                        else {
                            if (closestDistance > 50.0f * 1000.0f)
                                value = String.valueOf(firstTrackFirstStage.getLongitude());
                            else
                                value = String.valueOf(closestStage.getLongitude());
                        }
                    }
                    break;
                }
                default:
                    // Reached only by a constant with no case above; every current constant has
                    // one, so a new constant needs its own case here.
                    throw new RuntimeException();
            }
            return value;
        }
    }

    class Utils {
        /**
         * Returns null for a null URL, a URL that matches no branch, or any exception. A URL with
         * no scheme fails at toLowerCase and so also gives null.
         */
        public static Intent getIntent(String url) {

            Intent intent;

            if (url == null) {
                intent = null;
            } else {
                try {
                    final Uri uri = Uri.parse(url);
                    final String uriScheme = uri.getScheme().toLowerCase();
                    final String uriLastSegment = uri.getLastPathSegment();

                    if (("").equals(uriScheme)) {
                        final String safeUrl = uri.toString().replaceAll("", "");
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(safeUrl));
                    } else if ("mailto".equals(uriScheme)) {
                        // mailto links get ACTION_SENDTO, which opens a compose screen instead of
                        // a viewer.
                        intent = new Intent(Intent.ACTION_SENDTO, uri);
                    } else if ("market".equals(uriScheme)) {
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                    } else if ("".equals(uriScheme)) {
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                    } else if (uriLastSegment == null) {
                        intent = null;
                    } else {
                        final String tmp = uriLastSegment.toLowerCase();
                        if (tmp.endsWith("") || tmp.endsWith(".mkv") || tmp.endsWith("") || tmp.endsWith("") || tmp.endsWith("")) {
                            intent = new Intent(Intent.ACTION_VIEW);
                            // The wildcard MIME type lets any video player handle the URI, for
                            // example a path ending in .mkv.
                            intent.setDataAndType(uri, "video/*");
                        } else if (tmp.endsWith(".pdf")) {
                            // Returned directly, so the flags added below do not apply to the PDF
                            // intent.
                            return Pdf.Utils.getIntent(url);
                        } else {
                            intent = null;
                        }
                    }
                    // Applied to every intent built above in this method; NO_HISTORY keeps the
                    // opened activity out of the history stack.
                    if (intent != null)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                } catch (Exception e) {
                    intent = null;
                }
            }

            return intent;
        }

        public static String fixEncode(String url) {
            // A null URL passes through unchanged; otherwise String.replace swaps every occurrence
            // of the first sequence for the second.
            url = url == null ? null : url.replace(new CharArraySequence(new char[]{}), new CharArraySequence(new char[]{}));
            return url;
        }

        /**
         * Read-only CharSequence over a char array, used here as the replace arguments; the
         * constructor stores the array as given and does not copy it.
         */
        private static class CharArraySequence implements CharSequence {
            private final char[] mChars;

            public CharArraySequence(@NotNull char[] chars) {
                super();
                this.mChars = chars;
            }

            @Override
            public int length() {
                return mChars.length;
            }

            @Override
            public char charAt(int index) {
                return mChars[index];
            }

            @Override
            @NotNull
            public CharSequence subSequence(int start, int end) {
                // Copies the range into a new array: subSequence(1, 3) over {a, b, c, d} gives {b,
                // c}. An invalid range throws from the array copy.
                char[] chars = new char[end - start];
                System.arraycopy(mChars, start, chars, 0, end - start);
                return new CharArraySequence(chars);
            }
        }

        /**
         * Returns null for a null or malformed URL, an unknown source, or any exception.
         */
        public static Item.Overview getOverview(String url) {
            Item.Overview item;
            // Everything is inside the try, so any failure, such as a null current source or zone
            // list, gives null.
            try {
                if (url == null) {
                    item = null;
                } else {
                    int indexOfColumn = url.indexOf(':');
                    int indexOfSlash = url.indexOf('/');
                    // The first colon must come before the first slash: "abc:/news" gives source
                    // "abc", while "a/b:c" is rejected because its slash comes first.
                    if ((indexOfColumn == -1) || (indexOfSlash == -1) || (indexOfSlash < indexOfColumn)) {
                        item = null;
                    } else {
                        final String source = url.substring(0, indexOfColumn);
                        final String currentSource = App.get().getSource();
                        boolean isCurrentSource = currentSource.equals(source);
                        // The people page of the current source gets its own overview type instead
                        // of the generic one.
                        if (isCurrentSource && (currentSource + ":/account_entries_people").equals(url)) {
                            item = new Account.PeopleOverviewFromWeb();
                        } else {
                            if (!isCurrentSource) {
                                // A source other than the current one is accepted only if it
                                // exactly matches a zone label.
                                SideMenu.Zone sourceZones[] = App.Sources.ZONES.get();
                                for (SideMenu.Zone zone : sourceZones)
                                    if (zone.label.equals(source)) {
                                        isCurrentSource = true;
                                        break;
                                    }
                            }
                            if (isCurrentSource) {
                                // Minimal overview: its id is the whole URL and its source is the
                                // text before the colon. It has no image, rating, dates or
                                // position (NaN coordinates), and it reports itself as available
                                // offline.
                                item = new Item.Overview() {
                                    public String getFullId() {
                                        return url;
                                    }

                                    public String getParentId() {
                                        return null;
                                    }

                                    public String getSource() {
                                        return source;
                                    }

                                    @Override
                                    public String getImageUrl() {
                                        return null;
                                    }

                                    public boolean canDisplayAsMenu() {
                                        return false;
                                    }

                                    @Override
                                    public boolean isAvailableOffline() {
                                        return true;
                                    }

                                    public int getRatingCount() {
                                        return 0;
                                    }

                                    public int getRating() {
                                        return 0;
                                    }

                                    @NotNull
                                    public LabelRating[] getLabelRatings() {
                                        return new LabelRating[0];
                                    }

                                    public boolean hasDeals() {
                                        return false;
                                    }

                                    @Override
                                    public String getLocationName() {
                                        return null;
                                    }

                                    @Override
                                    public float getLatitude() {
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

                                    @NotNull
                                    public String getType() {
                                        // The type and name are fixed, the same for every URL.
                                        return "item";
                                    }

                                    @NotNull
                                    public String getName() {
                                        return "overview";
                                    }

                                    @NotNull
                                    public Bundle toBundle() {
                                        throw new RuntimeException();
                                    }
                                };
                            } else {
                                item = null;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                item = null;
            }
            return item;
        }
    }
}
