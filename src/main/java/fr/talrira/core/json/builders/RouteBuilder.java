/*
 * Parses route records from JSON into immutable route objects. The DETAILED and OVERVIEW constants
 * name the two implementing classes, whose constructors read every field out of a JSONObject
 * through default-taking value helpers. The detailed build runs in a fixed order: the coordinates
 * string is decoded into points by decode, then stages and points of interest are built against
 * those points, then observation points are linked to the points of interest by id, and everything
 * is wrapped in one TrackImpl. A RouteSection cuts a slice out of such a track between two points
 * of interest. It can be written to a Bundle and restored from one by parent route, track index
 * and point positions.
 */
package fr.talrira.core.json.builders;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import fr.talrira.core.AnalyticsTracker;
import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constant carries the concrete class built for that level of detail, and getItemClass
 * returns it.
 */
public enum RouteBuilder implements Builder<Route> {

    OVERVIEW(Overview.class),

    DETAILED(Detailed.class),
    ;

    private Class<? extends Route> mClass;

    RouteBuilder(Class<? extends Route> clazz) {
        mClass = clazz;
    }

    @Override
    public @NotNull Class<? extends Route> getItemClass() {
        return mClass;
    }

    /**
     * Full route built from one JSON object. All parsing happens in the constructor, and the
     * getters only return the stored results.
     */
    static class Detailed extends GenericBuilder.Detailed implements Route.Detailed {

        private final String mCatchPhrase;
        private final float mLength;
        private final String mDescription;
        private final Route.Track mTrack;
        private final int mRatingCount;
        private final int mRating;
        private final Route.Transportation[] mTransportations;
        private final int mTotalPoints;
        private final int mTotalQuestions;

        /**
         * Missing keys fall back to defaults rather than failing. No catchphrase gives an empty
         * string, no coordinates, pois or transportations give empty arrays, and no comment
         * summary gives a rating and count of zero.
         */
        Detailed(@NotNull String source, String parentId, @NotNull JSONObject json, Location location) {
            super(source, parentId, json);
            mCatchPhrase = stringValue(json, "catchphrase", "");
            mLength = floatValue(json, "length", 0);
            mDescription = stringValue(json, "description", null);
            final String coords;
            final Locations.Coordinates[] coordinates;
            // Coordinates are decoded first because stage entries in pois refer to them by index
            // into this array.
            if ((coords = stringValue(json, "coordinates", null)) == null) coordinates = new Locations.Coordinates[0];
            else coordinates = buildCoordinates(coords);
            final JSONArray pois;
            final Route.PointOfInterest[] pointsOfInterest;
            // Points of interest must exist before observation points are built, because those
            // look them up by the ids assigned here.
            if ((pois = arrayValue(json, "pois", null)) == null) pointsOfInterest = new Route.PointOfInterest[0];
            else pointsOfInterest = buildPointsOfInterest(pois, coordinates);
            final JSONObject commentSummary = objectValue(json, "comment_summary", null);
            // Both values go through optInt, so a fractional average is converted to an int, for
            // example 3.7 becomes 3.
            mRatingCount = commentSummary == null ? 0 : commentSummary.optInt("count", 0);
            mRating = commentSummary == null ? 0 : commentSummary.optInt("average", 0);
            final JSONArray transportations = arrayValue(json, "transportations", null);
            if (transportations == null) mTransportations = new Route.Transportation[0];
            else {
                // Only complete entries survive. An entry is dropped unless its duration is
                // positive, its difficulty parses to a non-null value and it has an img object
                // with a non-empty url.
                final int n = transportations.length();
                final List<Route.Transportation> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    final JSONObject transportation = transportations.optJSONObject(i);
                    if (transportation == null) continue;
                    final int duration = transportation.optInt("duration");
                    final Route.Difficulty difficulty = Route.Difficulty.parse(transportation.optString("difficulty", null));
                    if (duration <= 0 || difficulty == null) continue;
                    final JSONObject img = transportation.optJSONObject("img");
                    if (img == null) continue;
                    final String url = img.optString("url", null);
                    if (url == null || url.length() == 0) continue;
                    // The url is passed through Web.Utils.fixEncode once here, so
                    // TransportationImpl can return it unchanged.
                    list.add(new TransportationImpl(duration, difficulty, Web.Utils.fixEncode(url)));
                }
                mTransportations = list.toArray(new Route.Transportation[list.size()]);
            }
            mTotalPoints = intValue(json, "total_points", 0);
            mTotalQuestions = intValue(json, "total_count_questions", 0);
            final JSONArray observationArray = arrayValue(json, "observationPoints", null);
            // Observation points need the finished point array, since they keep references to
            // those same objects rather than copies.
            final Route.ObservationPoint[] observationPoints = observationArray == null ? new Route.ObservationPoint[0]
                                                       : buildPoints(observationArray, pointsOfInterest);
            // The colour falls back to a fixed hex string when absent. Color.parseColor throws
            // IllegalArgumentException on a string it cannot read, which ends the whole
            // constructor.
            final int color = Color.parseColor(stringValue(json, "color", "#ff7f1c"));
            mTrack = new TrackImpl(coordinates, pointsOfInterest, observationPoints, color);
        }

        @Override
        public @NotNull Route.Overview simplify() {
            // Re-parses the JSON kept by the base class, so the overview gets the same source
            // fields but none of the parsed stages or observation points. Its length defaults to
            // -1 instead of 0 when absent.
            return new RouteBuilder.Overview(getSource(), getParentId(), getJSON());
        }

        private @NotNull Locations.Coordinates[] buildCoordinates(@NotNull String coords) {
            return decode(coords);
        }

        /**
         * Each array entry becomes at most one point. Type stage, or multi with the stage flag
         * set, becomes a Route.Stage pinned to a track coordinate; other multi entries become
         * plain points with their own geolocation; anything else is skipped. Results keep input
         * order, which RouteSection relies on when it slices by position.
         */
        private @NotNull Route.PointOfInterest[] buildPointsOfInterest(@NotNull JSONArray pois, @NotNull Locations.Coordinates[] coordinates) {
            final List<Route.PointOfInterest> list = new ArrayList<>(32);
            final int n = pois.length();
            int counter = 0;
            for (int i = 0; i < n; i++) {
                final JSONObject json = pois.optJSONObject(i);
                if (json == null) continue;
                // The id is the 1-based position in the input array, not in the result, so skipped
                // entries leave gaps. If entry 0 is dropped, the first kept point still has id
                // "2".
                final String id = String.valueOf(i + 1);
                final String name = json.optString("name", null);
                final String type = json.optString("type", null);
                // && binds tighter than ||, so this reads: type stage, or (type multi and stage
                // flag true).
                if ("stage".equals(type) || "multi".equals(type) && booleanValue(json, "stage", false)) {
                    // The counter advances before the coordinate index check below, so it counts
                    // every stage candidate, including ones later rejected. It feeds the default
                    // label.
                    counter++;
                    final int coordIndex = json.optInt("coordinate_index", 0);
                    final boolean special = booleanValue(json, "special", false);
                    final JSONObject topo = objectValue(json, "topography_metrics", null);
                    final JSONArray transports = arrayValue(json, "transportations", null);
                    final Route.Transportation[] transportations;
                    if (transports == null) transportations = new Route.Transportation[0];
                    else {
                        final int transportCount = transports.length();
                        // Unlike the route-level list, a stage transportation needs only a
                        // positive duration. Its difficulty and image url may be null.
                        final List<Route.Transportation> transportationList = new ArrayList<>(n);
                        for (int t = 0; t < transportCount; t++) {
                            final JSONObject transportation = transports.optJSONObject(t);
                            if (transportation == null) continue;
                            final int duration = transportation.optInt("duration");
                            final Route.Difficulty difficulty = Route.Difficulty.parse(transportation.optString("difficulty", null));
                            if (duration <= 0) continue;
                            final JSONObject img = transportation.optJSONObject("img");
                            final String url = img == null ? null : img.optString("url", null);
                            transportationList.add(new Route.Transportation() {
                                @Override
                                public Route.Difficulty getDifficulty() {
                                    return difficulty;
                                }

                                @Override
                                public int getDuration() {
                                    return duration;
                                }

                                // fixEncode is applied on every call here rather than once at
                                // parse time, and a missing url stays null.
                                @Override
                                public String getImageUrl() {
                                    if (url == null) return null;
                                    else return Web.Utils.fixEncode(url);
                                }
                            });
                        }
                        transportations = transportationList.toArray(new Route.Transportation[transportationList.size()]);
                    }
                    // A stage whose coordinate index falls outside the decoded track is dropped.
                    // With an empty coordinate array, every stage is dropped.
                    if (coordIndex < 0 || coordIndex >= coordinates.length) continue;
                    final int length = topo == null ? 0 : intValue(topo, "length", 0);
                    final int ascent = topo == null ? 0 : intValue(topo, "positive_elevation", 0);
                    // The stored negative elevation is negated, so a stored -120 gives a descent
                    // of 120.
                    final int descent = topo == null ? 0 : -intValue(topo, "negative_elevation", 0);
                    // Stage position comes from the track coordinate it points at, not from any
                    // geolocation in its own JSON.
                    final Locations.Coordinates co = coordinates[coordIndex];
                    final double lat = co.latitude;
                    final double lng = co.longitude;
                    final JSONArray medias = json.optJSONArray("medias");
                    final Item[] items;
                    if (medias == null) items = new Item[0];
                    else items = buildItems(medias, id);
                    // Without a label, the default is the stage counter as text, for example "3"
                    // for the third stage candidate.
                    final String label = stringValue(json, "label", String.valueOf(counter));
                    list.add(new Route.Stage() {
                        @Override
                        public @NotNull String getId() {
                            return id;
                        }

                        @Override
                        public @NotNull String getName() {
                            return name;
                        }

                        @Override
                        public float getLatitude() {
                            return (float) lat;
                        }

                        @Override
                        public float getLongitude() {
                            return (float) lng;
                        }

                        @Override
                        public @NotNull Item[] getItems() {
                            return items;
                        }

                        @Override
                        public int getCoordinateIndex() {
                            return coordIndex;
                        }

                        @Override
                        public int getLength() {
                            return length;
                        }

                        @Override
                        public @NotNull Route.Transportation[] getTransportations() {
                            return transportations;
                        }

                        @Override
                        public int getAscent() {
                            return ascent;
                        }

                        @Override
                        public int getDescent() {
                            return descent;
                        }

                        @Override
                        public @NotNull String getLabel() {
                            return label;
                        }

                        @Override
                        public boolean isSpecial() {
                            return special;
                        }

                        @Override
                        public int getTriggerDistance() {
                            // Stages use a fixed trigger distance of 30, the same value plain
                            // multi points fall back to when trigger_distance is missing.
                            return 30;
                        }
                    });
                } else if ("multi".equals(type)) {
                    final JSONObject geo = json.optJSONObject("geolocation");
                    if (name == null || name.length() == 0 || geo == null) continue;
                    // optDouble yields NaN for a missing or non-numeric value, and the next check
                    // rejects that.
                    final double lat = geo.optDouble("latitude"), lng = geo.optDouble("longitude");
                    if (Double.isNaN(lat) || Double.isNaN(lng)) continue;
                    final JSONArray medias = json.optJSONArray("medias");
                    final Item[] items;
                    if (medias == null) items = new Item[0];
                    else items = buildItems(medias, id);
                    final int triggerDistance = json.optInt("trigger_distance", 30);
                    list.add(new Route.PointOfInterest() {
                        @Override
                        public @NotNull String getId() {
                            return id;
                        }

                        @Override
                        public @NotNull String getName() {
                            return name;
                        }

                        @Override
                        public float getLatitude() {
                            return (float) lat;
                        }

                        @Override
                        public float getLongitude() {
                            return (float) lng;
                        }

                        @Override
                        public @NotNull Item[] getItems() {
                            return items;
                        }

                        @Override
                        public int getTriggerDistance() {
                            return triggerDistance;
                        }
                    });
                }
            }
            return list.toArray(new Route.PointOfInterest[list.size()]);
        }

        /**
         * A media entry either carries an id, in which case the id is rewritten into a sheet path
         * and built as an overview, or lacks one, in which case a synthetic id and name are
         * written into it and it is built as a full item. The JSON objects are changed in place.
         * An entry that fails to build is logged and left out, so the result can be shorter than
         * the input.
         */
        private Item[] buildItems(@NotNull JSONArray medias, @NotNull String poiId) {
            final List<Item> list = new ArrayList<>(4);
            final int n = medias.length();
            for (int i = 0; i < n; i++) {
                final JSONObject json = medias.optJSONObject(i);
                if (json == null) continue;
                final String id = json.optString("id", null);
                if (id == null || id.length() == 0) {
                    try {
                        // Synthetic id example: with full id R and point id "4", the first media
                        // becomes "R/4/1", and a missing name becomes "POI 1".
                        json.put("id", getFullId() + "/" + poiId + "/" + (i + 1));
                        final String name = json.optString("name", null);
                        if (name == null || name.length() == 0) json.put("name", "POI " + (i + 1));
                    } catch (JSONException ignore) {}
                    try {
                        list.add(Builder.Helper.buildDetailed(getSource(), getFullId(), json, null));
                    } catch (Exception e) {
                        Log.e("Talrira", "Failed to parse poi item.", e);
                    }
                } else {
                    try {
                        // json.getString reads the id the entry had before put replaces it with
                        // the path under the app's source.
                        json.put("id", App.get().getSource() + ":/allsheets/detail/" + json.getString("id"));
                        list.add(Builder.Helper.buildOverview(getSource(), getFullId(), json));
                    } catch (Exception e) {
                        Log.e("Talrira", "Failed to parse poi item with id: " + id + ".", e);
                    }
                }
            }
            return list.toArray(new Item[list.size()]);
        }

        /**
         * Links each observation geolocation to the points of interest whose ids it lists, matched
         * against the string ids assigned in buildPointsOfInterest.
         */
        private Route.ObservationPoint[] buildPoints(@NotNull JSONArray points, @NotNull Route.PointOfInterest[] pointsOfInterest) {
            final int n = points.length();
            final List<Route.ObservationPoint> result = new ArrayList<>(n);
            // An empty input returns an empty array without building the id map.
            if (n > 0) {
                final Map<String, Route.PointOfInterest> map = new HashMap<>(pointsOfInterest.length);
                for (Route.PointOfInterest poi : pointsOfInterest) {
                    if (poi == null) continue;
                    map.put(poi.getId(), poi);
                }
                for (int i = 0; i < n; i++) {
                    final JSONObject json = points.optJSONObject(i);
                    if (json == null) continue;
                    final JSONObject geo = json.optJSONObject("geolocation");
                    final JSONArray ids = json.optJSONArray("ids");
                    final String observationPointId = json.optString("id", null);
                    // Entries without an id, without a non-empty ids array, or without a non-empty
                    // geolocation object are skipped.
                    if (observationPointId == null || observationPointId.length() <= 0 ||
                        ids == null || ids.length() <= 0 ||
                        geo == null || geo.length() == 0) continue;
                    final double lat = geo.optDouble("latitude"), lng = geo.optDouble("longitude");
                    if (Double.isNaN(lat) || Double.isNaN(lng)) continue;
                    final List<Route.PointOfInterest> poiList = new ArrayList<>(4);
                    // Ids that match no built point, such as one naming a dropped stage, are left
                    // out silently, so an observation point can end up with an empty list.
                    for (int idCount = ids.length(), idIndex = 0; idIndex < idCount; idIndex++) {
                        final String poiId = ids.optString(idIndex);
                        if (poiId == null) continue;
                        final Route.PointOfInterest poi = map.get(poiId);
                        if (poi == null) continue;
                        poiList.add(poi);
                    }
                    final Route.PointOfInterest[] pois = poiList.toArray(new Route.PointOfInterest[poiList.size()]);
                    result.add(new Route.ObservationPoint() {
                        @Override
                        public @NotNull String getId() {
                            return observationPointId;
                        }

                        @Override
                        public float getLatitude() {
                            return (float) lat;
                        }

                        @Override
                        public float getLongitude() {
                            return (float) lng;
                        }

                        @Override
                        public @NotNull Route.PointOfInterest[] getPointsOfInterest() {
                            return pois;
                        }
                    });
                }
            }
            return result.toArray(new Route.ObservationPoint[result.size()]);
        }

        @Override
        public String getLongDescription() {
            return mDescription;
        }

        /**
         * A new array is created on each call, but it always holds the same TrackImpl instance.
         * RouteSection's identity search over getTracks depends on that.
         */
        @Override
        public Route.Track[] getTracks() {
            return new Route.Track[] {mTrack};
        }

        @Override
        public int getRatingCount() {
            return mRatingCount;
        }

        @Override
        public int getRating() {
            return mRating;
        }

        @Override
        public float getLength() {
            return mLength;
        }

        @Override
        public @NotNull String getCatchphrase() {
            return mCatchPhrase;
        }

        @Override
        public Route.Transportation[] getTransportations() {
            return mTransportations;
        }

        @Override
        public int getTotalQuizQuestionPoints() {
            return mTotalPoints;
        }

        @Override
        public int getTotalQuizQuestionCount() {
            return mTotalQuestions;
        }
    }

    /**
     * Lightweight route for listings. Only catchphrase, length, transportations and an optional
     * bare track are parsed.
     */
    public static class Overview extends GenericBuilder.Overview implements Route.Overview {

        private final String mCatchPhrase;
        private final float mLength;

        private final Route.Track mTrack;
        private final Route.Transportation[] mTransportations;

        Overview(String source, String parentId, @NotNull JSONObject json) {
            super(source, parentId, json);
            mCatchPhrase = stringValue(json, "catchphrase", "");
            // Length is -1 when absent, unlike 0 in the detailed route.
            mLength = floatValue(json, "length", -1);
            final String coords;
            // Without coordinates there is no track, and getTrack returns null. With coordinates,
            // the track has no points of interest or observation points.
            if ((coords = stringValue(json, "coordinates", null)) == null) mTrack = null;
            else {
                final Locations.Coordinates[] coordinates = decode(coords);
                final int color = Color.parseColor(stringValue(json, "color", "#ff7f1c"));
                mTrack = new TrackImpl(coordinates, new Route.PointOfInterest[0], new Route.ObservationPoint[0], color);
            }
            final JSONArray transportations = arrayValue(json, "transportations", null);
            if (transportations == null) mTransportations = new Route.Transportation[0];
            else {
                // Same filter as the detailed route: a positive duration, a parsed difficulty and
                // a non-empty image url are all required.
                final int n = transportations.length();
                final List<Route.Transportation> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    final JSONObject transportation = transportations.optJSONObject(i);
                    if (transportation == null) continue;
                    final int duration = transportation.optInt("duration");
                    final Route.Difficulty difficulty = Route.Difficulty.parse(transportation.optString("difficulty", null));
                    if (duration <= 0 || difficulty == null) continue;
                    final JSONObject img = transportation.optJSONObject("img");
                    if (img == null) continue;
                    final String url = img.optString("url", null);
                    if (url == null || url.length() == 0) continue;
                    list.add(new TransportationImpl(duration, difficulty, Web.Utils.fixEncode(url)));
                }
                mTransportations = list.toArray(new Route.Transportation[list.size()]);
            }
        }

        @Override
        public float getLength() {
            return mLength;
        }

        @Override
        public @NotNull String getCatchphrase() {
            return mCatchPhrase;
        }

        @Override
        public Route.Transportation[] getTransportations() {
            return mTransportations;
        }

        public Route.Track getTrack() {
            return mTrack;
        }
    }

    /**
     * Turns the coordinates string into points and accepts two formats. One is a plain list of
     * lat,lng pairs separated by a single non-numeric character; the other is an encoded polyline.
     * Null or empty input gives an empty array.
     */
    private static Locations.Coordinates[] decode(String encodedPath) {
        if (encodedPath == null || encodedPath.length() == 0) return new Locations.Coordinates[0];
        // A comma near the start means a plain "lat,lng" list rather than an encoded polyline
        if (encodedPath.substring(0, encodedPath.length() < 20 ? encodedPath.length() : 20).indexOf(",") != -1) {
            final List<Locations.Coordinates> poly = new ArrayList<>(128);
            // The separator is the first character that is not a digit, dot, comma or sign. If
            // there is none, c stays a newline that the string cannot contain, so everything after
            // the first comma is read as one longitude.
            char c = '\n';
            for (int i = 0; i < encodedPath.length(); i++) {
                final char ch = encodedPath.charAt(i);
                if (ch != '0' && ch != '1' && ch != '2' && ch != '3' && ch != '4' && ch != '5' && ch != '6' && ch != '7' && ch != '8' && ch != '9' && ch != '.' && ch != ',' && ch != '-' && ch != '+') {
                    c = ch;
                    break;
                }
            }
            int k;
            // Trace for "45.1,5.7;45.2,5.8" with separator ';': pass one reads lat "45.1" up to
            // the comma at 4 and lng "5.7" up to ';' at 8. Pass two reads "45.2", finds no more
            // ';', takes the rest "5.8" and sets j to the length. Pass three finds no comma, sets
            // j to -1 and ends the loop.
            int j = -1;
            do {
                k = encodedPath.indexOf(',', j + 1);
                if (k != -1) {
                    final String lat = encodedPath.substring(j + 1, k);
                    j = encodedPath.indexOf(c, k + 1);
                    if (j == -1) j = encodedPath.length();
                    final String lng = encodedPath.substring(k + 1, j);
                    // A pair that does not parse as two doubles is skipped, and reading continues
                    // with the next pair.
                    try {
                        final double latitude = Double.parseDouble(lat);
                        final double longitude = Double.parseDouble(lng);
                        Locations.Coordinates coordinates = new Locations.Coordinates(latitude, longitude);
                        poly.add(coordinates);
                    } catch (NumberFormatException e) {
                        //odd, but let's continue..
                    }
                } else j = -1;
            } while (j != -1);
            return poly.toArray(new Locations.Coordinates[poly.size()]);
        }
        // Polyline branch: each point stores latitude and longitude deltas from the previous
        // point. Each delta is a run of 5-bit groups, each character offset by 63, with bit 0x20
        // marking that another group follows. The running sums are scaled by 1e-5.
        final List<Locations.Coordinates> poly = new ArrayList<>();
        char c = '\n';
        int index = 0, len = encodedPath.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int shift = 0, result = 0, b;
            do {
                b = c = encodedPath.charAt(index++);
                // A newline in the input ends decoding early and returns the points decoded so
                // far.
                if (c == '\n') {
                    return poly.toArray(new Locations.Coordinates[poly.size()]);
                }
                b -= 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit carries the sign: a result of 4 gives +2, and a result of 3 gives ~1,
            // which is -2.
            int dlat = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = c = encodedPath.charAt(index++);
                if (c == '\n') {
                    return poly.toArray(new Locations.Coordinates[poly.size()]);
                }
                b -= 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            lng += dlng;

            // Example: the two characters "??" each decode to 0, since 63 - 63 is 0 with no
            // continuation bit, giving the point (0.0, 0.0).
            double latE5 = lat * 1e-5;
            double lngE5 = lng * 1e-5;
            Locations.Coordinates coordinates = new Locations.Coordinates(latE5, lngE5);
            poly.add(coordinates);
        }
        return poly.toArray(new Locations.Coordinates[poly.size()]);
    }


    /**
     * Immutable transportation whose url the caller has already passed through fixEncode.
     */
    private static class TransportationImpl implements Route.Transportation {
        
        private final int mDuration;
        private final Route.Difficulty mDifficulty;
        private final String mUrl;

        public TransportationImpl(int duration, @NotNull Route.Difficulty difficulty, @NotNull String url) {
            mDuration = duration;
            mDifficulty = difficulty;
            mUrl = url;
        }

        @Override
        public @NotNull String getImageUrl() {
            return mUrl;
        }

        @Override
        public int getDuration() {
            return mDuration;
        }

        @Override
        public @NotNull Route.Difficulty getDifficulty() {
            return mDifficulty;
        }
    }

    /**
     * Immutable single track. The arrays are stored as given and returned directly, so every
     * caller shares the same arrays.
     */
    private static class TrackImpl implements Route.Track {

        private final Locations.Coordinates[] mCoordinates;
        private final Route.PointOfInterest[] mPointsOfInterest;
        private final Route.ObservationPoint[] mObservationPoints;
        private final int mColor;

        public TrackImpl(@NotNull Locations.Coordinates[] coordinates, @NotNull Route.PointOfInterest[] pointsOfInterests, @NotNull Route.ObservationPoint[] observationPoints, int color) {
            mCoordinates = coordinates;
            mPointsOfInterest = pointsOfInterests;
            mObservationPoints = observationPoints;
            mColor = color;
        }

        @Override
        public @NotNull Locations.Coordinates[] getCoordinates() {
            return mCoordinates;
        }

        @Override
        public @NotNull Route.PointOfInterest[] getPointsOfInterest() {
            return mPointsOfInterest;
        }

        @Override
        public @NotNull Route.ObservationPoint[] getObservationPoints() {
            return mObservationPoints;
        }

        @Override
        public int getColor() {
            return mColor;
        }

        @Override
        public @NotNull Route.Section section(@NotNull String name, @NotNull Route.Detailed parent, @NotNull String start, @NotNull String end) {
            // Start and end are point-of-interest ids. The parent must hold this exact track
            // instance among its tracks, or RouteSection throws.
            return new RouteSection(name, parent, this, start, end);
        }
    }

    /**
     * Slice of a track between two points of interest, presented as a route of its own. Its name
     * comes from the caller, its parent supplies source and ids, and its other route fields are
     * empty or zero.
     */
    private static class RouteSection implements Route.Section, AnalyticsTracker.CustomTrack {

        /**
         * This inner track reads mCoordinates and mPois at call time. So it reflects what init
         * fills in, even though this field is initialised before the constructor body runs. It
         * draws in a fixed colour and has no observation points.
         */
        private final Route.Track mTrack = new Route.Track() {

            @Override
            public @NotNull Locations.Coordinates[] getCoordinates() {
                return mCoordinates;
            }

            @Override
            public @NotNull Route.PointOfInterest[] getPointsOfInterest() {
                return mPois;
            }

            @Override
            public @NotNull Route.ObservationPoint[] getObservationPoints() {
                return new Route.ObservationPoint[0];
            }

            @Override
            public int getColor() {
                return 0xffee3333;
            }

            @Override
            public @NotNull Route.Section section(@NotNull String name, @NotNull Route.Detailed parent, @NotNull String start, @NotNull String end) {
                // Nesting ignores the given parent and track and uses this section with its inner
                // track. That track is element 0 of this section's getTracks, so the identity
                // search in the constructor finds it.
                return new RouteSection(name, RouteSection.this, RouteSection.this.mTrack, start, end);
            }
        };
        private final String mName;
        private final Route.Detailed mParent;
        private final int mTrackIndex;
        private final int mStart, mFinish;
        private Route.PointOfInterest[] mPois;
        private Locations.Coordinates[] mCoordinates;

        /**
         * Restore path: start and end are already positions in the track's point list, as saved by
         * toBundle.
         */
        private RouteSection(@NotNull String name, @NotNull Route.Detailed parent, @NotNull Route.Track track, int start, int end) {
            mName = name;
            mParent = parent;
            int t = -1;
            // Tracks are matched by identity, not equals. A track the parent does not hold makes t
            // stay -1 and throws a RuntimeException.
            for (int i = 0; i < parent.getTracks().length; i++) {
                //noinspection ConstantConditions
                 if (parent.getTracks()[i] == track) {
                     t = i;
                     break;
                 }
            }
            if (t == -1) throw new RuntimeException();
            mTrackIndex = t;
            this.mStart = start;
            this.mFinish = end;
            init(track);
        }

        /**
         * Resolves start and end ids to positions in the track's point list. The loop stops once
         * both are found, and an end before the start yields a reversed section.
         */
        public RouteSection(@NotNull String name, @NotNull Route.Detailed parent, @NotNull Route.Track track, @NotNull String start, @NotNull String end) {
            mName = name;
            mParent = parent;
            int t = -1;
            for (int i = 0; i < parent.getTracks().length; i++) {
                //noinspection ConstantConditions
                if (parent.getTracks()[i] == track) {
                    t = i;
                    break;
                }
            }
            if (t == -1) throw new RuntimeException();
            mTrackIndex = t;
            int s = -1, f = -1, i = -1;
            for (Route.PointOfInterest poi : track.getPointsOfInterest()) {
                i++;
                if (start.equals(poi.getId())) {
                    s = i;
                    if (f != -1) break;
                }
                if (end.equals(poi.getId())) {
                    f = i;
                    if (s != -1) break;
                }
            }
            assert s != -1;
            assert f != -1;
            mStart = s;
            mFinish = f;
            init(track);
        }

        private void init(@NotNull Route.Track track) {
            // Copies the points from mStart to mFinish inclusive, walking backwards when start is
            // after finish; start 5 and finish 2 give four points in order 5, 4, 3, 2. Only
            // Route.Stage points set the coordinate bounds; plain points are copied but do not
            // widen the span.
            mPois = new Route.PointOfInterest[Math.abs(mFinish - mStart) + 1];
            int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, i;
            final Route.PointOfInterest[] pois = track.getPointsOfInterest();
            if (mStart < mFinish) {
                i = -1;
                for (int j = mStart; j <= mFinish; j++) {
                    i++;
                    final Route.PointOfInterest poi = pois[j];
                    mPois[i] = poi;
                    if (!(poi instanceof Route.Stage)) continue;
                    final Route.Stage stage = (Route.Stage) poi;
                    final int k = stage.getCoordinateIndex();
                    if (k < min) min = k;
                    if (k > max) max = k;
                }
            } else {
                i = -1;
                for (int j = mStart; j >= mFinish; j--) {
                    i++;
                    final Route.PointOfInterest poi = pois[j];
                    mPois[i] = poi;
                    if (!(poi instanceof Route.Stage)) continue;
                    final Route.Stage stage = (Route.Stage) poi;
                    final int k = stage.getCoordinateIndex();
                    if (k < min) min = k;
                    if (k > max) max = k;
                }
            }
            // The coordinate slice runs from the lowest to the highest stage coordinate index, and
            // is reversed for a backward section. Stages at indices 40 and 10 give 31 coordinates.
            mCoordinates = new Locations.Coordinates[max - min + 1];
            final Locations.Coordinates[] coordinates = track.getCoordinates();
            if (mStart < mFinish) {
                i = -1;
                for (int j = min; j <= max; j++) {
                    i++;
                    mCoordinates[i] = coordinates[j];
                }
            } else {
                i = -1;
                for (int j = max; j >= min; j--) {
                    i++;
                    mCoordinates[i] = coordinates[j];
                }
            }
        }

        @Override
        public @NotNull Route.Track[] getTracks() {
            return new Route.Track[] {mTrack};
        }

        @Override
        public @NotNull String getCustomTrack() {
            // Builds an analytics path from the parent route's tracking string and the names of
            // the first and last stage in section order, giving the form
            // "/section/P[from:A|to:B]".
            String firstStage = null, lastStage = null;
            for (Route.PointOfInterest poi : mTrack.getPointsOfInterest()) {
                if (!(poi instanceof Route.Stage)) continue;
                Route.Stage stage = (Route.Stage) poi;
                lastStage = stage.getName();
                if (firstStage == null) firstStage = lastStage;
            }
            return "/section/" + AnalyticsTracker.Helper.track(getParentRoute()) + "[from:" + firstStage + "|to:" + lastStage + "]";
        }

        @Override
        public @NotNull Route.Detailed getParentRoute() {
            return mParent;
        }

        @Override
        public @NotNull Route.Overview simplify() {
            // A section has no overview form, and calling this always throws.
            throw new UnsupportedOperationException();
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
        public String getLongDescription() {
            return null;
        }

        @Override
        public int getTotalQuizQuestionPoints() {
            return 0;
        }

        @Override
        public int getTotalQuizQuestionCount() {
            return 0;
        }

        @Override
        public @NotNull Item.Comment[] getComments() {
            return new Item.Comment[0];
        }

        @Override
        public @NotNull Item.Deal[] getDeals() {
            return new Item.Deal[0];
        }

        @Override
        public Route.Transportation[] getTransportations() {
            return new Route.Transportation[0];
        }

        @Override
        public @NotNull String getCatchphrase() {
            return "";
        }

        @Override
        public float getLength() {
            return 0;
        }

        @Override
        public @NotNull String getType() {
            return "route";
        }

        @Override
        public @NotNull String getName() {
            return mName;
        }

        @Override
        public @NotNull String getFullId() {
            // Derived only from the parent, so every section cut from one route reports the same
            // full id.
            return mParent.getFullId() + "/selection";
        }

        @Override
        public @NotNull String getSource() {
            return mParent.getSource();
        }

        @Override
        public String getParentId() {
            return mParent.getFullId();
        }

        /**
         * Saves positions rather than ids, so fromBundle rebuilds the same slice only if the
         * restored parent produces its points in the same order. CLASSNAME records this class name
         * alongside the data.
         */
        @Override
        public @NotNull Bundle toBundle() {
            final Bundle bundle = new Bundle();
            bundle.putString("CLASSNAME", RouteSection.class.getName());
            bundle.putString("SECTION_NAME", mName);
            bundle.putBundle("PARENT_ROUTE", mParent.toBundle());
            bundle.putInt("TRACK_INDEX", mTrackIndex);
            bundle.putInt("SECTION_START", mStart);
            bundle.putInt("SECTION_FINISH", mFinish);
            return bundle;
        }

        /**
         * Restores the parent route first, picks its track by the saved index and calls the
         * position-based constructor. A missing name falls back to the parent's name.
         */
        public static @NotNull RouteSection fromBundle(@NotNull Bundle bundle) {
            Bundle b = bundle.getBundle("PARENT_ROUTE");
            Route.Detailed route = (Route.Detailed) Bundleable.Extractor.fromBundle(b);
            final int t = bundle.getInt("TRACK_INDEX", -1);
            assert t != -1;
            final Route.Track track = route.getTracks()[t];
            final int start = bundle.getInt("SECTION_START", -1);
            assert start != -1;
            final int finish = bundle.getInt("SECTION_FINISH", -1);
            assert finish != -1;
            String name = bundle.getString("SECTION_NAME", route.getName());
            return new RouteSection(name, route, track, start, finish);
        }
    }
}
