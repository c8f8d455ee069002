/*
 * Keeps the user's chosen route section and route in a private preferences file and in memory, so
 * that they persist when the app restarts. The setters turn each object into a Bundle, marshal it
 * through a Parcel, encode the bytes as URL-safe Base64 and store the text. start() reverses this
 * on launch, so it must run before the getters can return stored values. Changing the section also
 * records the route id and the first and last point-of-interest ids, then posts
 * SelectedSectionChangeEvent on the data bus. The static getNextStage uses only a track and a
 * location, and picks the pair of stages that the location lies between.
 */
package fr.talrira.core;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;

import fr.talrira.core.types.Route.Detailed;
import fr.talrira.core.types.Route.PointOfInterest;
import fr.talrira.core.types.Route.Section;
import fr.talrira.core.types.Route.Stage;
import fr.talrira.core.types.Route.Track;

/**
 * Recorded selection of stage.
 */
public enum Selection {
    /**
     * The single instance. Its preferences handle is fetched when the enum is first used, so
     * App.get() must already work at that point.
     */
    MANAGER;

    private static final String PREFS_NAME = "selection";

    private static final String KEY_ROUTE_SECTION           = "ROUTE_SECTION";
    private static final String KEY_ROUTE_SECTION_ROUTE_ID = "ROUTE_SECTION_ROUTE_ID";
    private static final String KEY_ROUTE_SECTION_START_ID  = "ROUTE_SECTION_START_ID";
    private static final String KEY_ROUTE_SECTION_FINISH_ID = "ROUTE_SECTION_FINISH_ID";

    private static final String KEY_ROUTE = "ROUTE";

    /**
     * Carries no data. Listeners read the new state back through MANAGER after setRouteSection or
     * removeRouteSection posts it.
     */
    public enum SelectedSectionChangeEvent implements Events.Event { INSTANCE }

    /**
     * Result of getNextStage: the two stages that bracket the location, the nearest stage, and
     * far, which is set when even the nearest stage is more than 50 km away.
     */
    public static class NextStageChangeEvent implements Events.Event {
        public final Stage prevStage, nextStage, closestStage;
        public final Location location;
        public final boolean far;

        public NextStageChangeEvent(@NotNull Stage prev, @NotNull Stage next, @NotNull Stage closest,
                                    @NotNull Location location, boolean far) {
            this.prevStage = prev;
            this.nextStage = next;
            this.closestStage = closest;
            this.location = location;
            this.far = far;
        }
    }

    private Section mSection = null;
    private Detailed mRoute = null;
    /**
     * Ids last stored by setRouteSection. The start and finish ids can outlive mSection when
     * removeRouteSection is called with clearRange false.
     */
    private String mSectionRouteId = null, mSectionStartId = null, mSectionFinishId = null;
    private SharedPreferences mPrefs = App.get().getSharedPreferences(PREFS_NAME, 0);

    /**
     * Wipes every key in the preferences file, along with the in-memory section and route. The
     * three id fields keep their values.
     */
    private void clear() {
        mPrefs.edit().clear().apply();
        mRoute = null;
        mSection = null;
    }

    public void start() {
        mSectionRouteId = mPrefs.getString(KEY_ROUTE_SECTION_ROUTE_ID, null);
        mSectionStartId = mPrefs.getString(KEY_ROUTE_SECTION_START_ID, null);
        mSectionFinishId = mPrefs.getString(KEY_ROUTE_SECTION_FINISH_ID, null);

        // Each stored object is Base64 text of a marshalled Parcel that holds one Bundle. A
        // missing key leaves the matching field null.
        String encoded = mPrefs.getString(KEY_ROUTE_SECTION, null);
        if (encoded != null) {
            byte[] marshalled = B64.URL_SAFE.decodeToBytes(encoded);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(marshalled, 0, marshalled.length);
            // Rewinds to the start, because readBundle reads from the current data position.
            parcel.setDataPosition(0);
            Bundle bundle = parcel.readBundle();
            parcel.recycle();
            // The extracted object is cast to the type that setRouteSection stored under this key.
            if (bundle != null) mSection = (Section) Bundleable.Extractor.fromBundle(bundle);
        }
        encoded = mPrefs.getString(KEY_ROUTE, null);
        if (encoded != null) {
            byte[] marshalled = B64.URL_SAFE.decodeToBytes(encoded);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(marshalled, 0, marshalled.length);
            parcel.setDataPosition(0);
            Bundle bundle = parcel.readBundle();
            parcel.recycle();
            if (bundle != null) mRoute = (Detailed) Bundleable.Extractor.fromBundle(bundle);
        }
    }

    public Section getRouteSection() { return mSection; }

    public Detailed getRoute() { return mRoute; }

    public String getRouteSectionRouteId() { return mSectionRouteId; }

    public String getRouteSectionStartId() { return mSectionStartId; }

    public String getRouteSectionFinishId() { return mSectionFinishId; }

    public void setRouteSection(@NotNull Section section) {
        Bundle bundle = section.toBundle();

        // The Parcel serves only for its marshall() byte form, which start() later turns back into
        // a Bundle.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        String encoded = B64.URL_SAFE.encode(parcel.marshall());
        parcel.recycle();

        // Start is the first point of interest of the first track that has any, and finish is the
        // last one of the last such track. For example, tracks [A,B], [] and [C] give A and C.
        PointOfInterest firstStage = null, lastStage = null;
        for (Track track : section.getTracks()) {
            PointOfInterest[] pois = track.getPointsOfInterest();
            if (pois.length != 0) {
                if (firstStage == null) firstStage = pois[0];
                lastStage = pois[pois.length - 1];
            }
        }
        // If no track has a point of interest, both stay null. The assertions then fail when
        // enabled; otherwise getId() below throws a NullPointerException before anything is
        // stored.
        assert firstStage != null;
        assert lastStage != null;

        // The id fields are assigned inside the chained puts, so memory and storage change in the
        // same step. apply() writes to disk asynchronously.
        mPrefs.edit()
                .putString(KEY_ROUTE_SECTION, encoded)
                .putString(KEY_ROUTE_SECTION_ROUTE_ID, mSectionRouteId = section.getParentId())
                .putString(KEY_ROUTE_SECTION_START_ID, mSectionStartId = firstStage.getId())
                .putString(KEY_ROUTE_SECTION_FINISH_ID, mSectionFinishId = lastStage.getId())
                .apply();
        mSection = section;

        // Posted after mSection is set, so listeners that call getRouteSection see the new
        // section.
        Events.DATA.post(SelectedSectionChangeEvent.INSTANCE);
    }

    /**
     * The route id is always kept. With clearRange false the start and finish ids are kept too, so
     * the chosen range stays known after the section itself is dropped.
     */
    public void removeRouteSection(boolean clearRange) {
        SharedPreferences.Editor editor = mPrefs.edit().remove(KEY_ROUTE_SECTION);
        if (clearRange) {
            editor.remove(KEY_ROUTE_SECTION_START_ID).remove(KEY_ROUTE_SECTION_FINISH_ID);
            mSectionStartId = mSectionFinishId = null;
        }
        editor.apply();

        mSection = null;

        Events.DATA.post(SelectedSectionChangeEvent.INSTANCE);
    }

    /**
     * Stored the same way as the section, but this method posts no event and records no ids.
     */
    public void setRoute(@NotNull Detailed route) {
        Bundle bundle = route.toBundle();

        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        String encoded = B64.URL_SAFE.encode(parcel.marshall());
        parcel.recycle();

        mPrefs.edit().putString(KEY_ROUTE, encoded).apply();

        mRoute = route;
    }

    public void removeRoute() { mPrefs.edit().remove(KEY_ROUTE).apply(); mRoute = null; }

    /**
     * Returns null when the track holds fewer than two stages. Only Stage points are measured, but
     * all indexes refer to the full pois array, other points of interest included.
     */
    public static NextStageChangeEvent getNextStage(@NotNull Track track, @NotNull Location location) {
        float prevDist = Float.POSITIVE_INFINITY;
        // Indexes into pois, where -1 means unset. first and second are the first two stages, last
        // is the latest stage seen, closest is the nearest stage, prev is the stage before it and
        // next is the stage after it.
        int first = -1, second = -1, last = -1, prev = -1, next = -1, closest = -1, idx = -1;
        Stage prevStage = null, nextStage = null, closestStage = null, stage;
        float[] dist = new float[1];

        PointOfInterest[] pois = track.getPointsOfInterest();
        for (PointOfInterest poi: pois) {
            ++idx;
            if (poi instanceof Stage) {

                // Order matters here: second is tested before first is set, so second takes the
                // second stage rather than the first.
                if (second == -1 && first != -1) second = idx;
                if (first == -1) first = idx;
                // Filled by the first stage that follows the current closest one, because every
                // new closest stage resets next to -1.
                if (next == -1) next = idx;

                stage = (Stage) poi;
                android.location.Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        stage.getLatitude(), stage.getLongitude(), dist);
                // The comparison is strict, so on a tie the earlier stage stays closest.
                // distanceBetween writes the distance in meters into dist[0].
                if (dist[0] < prevDist) {
                    prevDist = dist[0]; closestStage = stage;
                    // prev takes the stage seen just before this one. For the first stage it stays
                    // -1.
                    closest = idx; prev = last; next = -1;
                }
                last = idx;
            }
        }

        // A track with a single stage has no pair of stages to report.
        if (closest != -1 && second != -1) {
            // When the location is over 50 km from every stage, it counts as far from the track,
            // and the first two stages are reported with far set.
            if (prevDist > 50000) {
                prevStage = (Stage) pois[first];
                nextStage = (Stage) pois[second];
            } else if (closest == first) {
                prevStage = (Stage) pois[closest];
                nextStage = (Stage) pois[next];
            } else if (closest == last) {
                prevStage = (Stage) pois[prev];
                nextStage = (Stage) pois[closest];
            } else {
                // For an inner closest stage (s1), the location is projected onto the segment
                // toward the previous stage (s3) and onto the one toward the next stage (s2). A
                // projection strictly inside only one segment picks that segment, and a projection
                // inside both picks the nearer one. When neither is inside, the smaller clamped
                // distance wins, and ties go to the closest and next pair.
                PointOfInterest s1 = pois[closest], s2 = pois[next], s3 = pois[prev];
                float linearRel1, lat1Dist1, linearRel2, lat1Dist2;
                float[] result;
                result = project(s1.getLatitude(), s1.getLongitude(),
                        s3.getLatitude(), s3.getLongitude(), location.getLatitude(), location.getLongitude());
                linearRel1 = result[0];
                lat1Dist1 = result[1];
                result = project(s1.getLatitude(), s1.getLongitude(),
                        s2.getLatitude(), s2.getLongitude(), location.getLatitude(), location.getLongitude());
                linearRel2 = result[0];
                lat1Dist2 = result[1];
                if (linearRel1 < 1 && linearRel1 > 0) {
                    if (linearRel2 < 1 && linearRel2 > 0) {
                        if (lat1Dist1 < lat1Dist2) {
                            prevStage = (Stage) pois[prev];
                            nextStage = (Stage) pois[closest];
                        } else {
                            prevStage = (Stage) pois[closest];
                            nextStage = (Stage) pois[next];
                        }
                    } else {
                        prevStage = (Stage) pois[prev];
                        nextStage = (Stage) pois[closest];
                    }
                } else if (linearRel2 < 1 && linearRel2 > 0) {
                    prevStage = (Stage) pois[closest];
                    nextStage = (Stage) pois[next];
                } else if (lat1Dist1 < lat1Dist2) {
                    prevStage = (Stage) pois[prev];
                    nextStage = (Stage) pois[closest];
                } else {
                    prevStage = (Stage) pois[closest];
                    nextStage = (Stage) pois[next];
                }
            }
        }
        return prevStage != null && nextStage != null
                ? new NextStageChangeEvent(prevStage, nextStage, closestStage, location, prevDist > 50000)
                : null;
    }

    /**
     * Projects (lat, lng) onto segment 1→2, treating degrees as plane coordinates. It returns the
     * position along the segment clamped to [0,1] and the squared distance to the foot. Example:
     * segment (0,0)-(2,0) and point (1,1) give len2 4, position (1·2)/4 = 0.5, foot (1,0) and
     * distance 1.
     */
    private static float[] project(double lat1, double lng1, double lat2, double lng2, double lat, double lng) {
        double len2 = (lat2-lat1)*(lat2-lat1) + (lng2-lng1)*(lng2-lng1);
        // A zero-length segment reports position 0 and the distance to its single point.
        if (len2 == 0.0) return new float[] { 0, distance(lat, lng, lat1, lng1) };
        double projString = ((lat-lat1)*(lat2-lat1) + (lng-lng1)*(lng2-lng1)) / len2;
        if (projString < 0.0) return new float[] { 0, distance(lat, lng, lat1, lng1) };
        if (projString > 1.0) return new float[] { 1, distance(lat, lng, lat2, lng2) };
        double latTop = lat1 + projString*(lat2-lat1);
        double lngTop = lng1 + projString*(lng2-lng1);
        return new float[] { (float) projString, distance(lat, lng, latTop, lngTop) };
    }

    /**
     * Returns the squared planar difference in degrees with no square root. It keeps the same
     * order as true distances, so it only serves to compare distances with each other.
     */
    private static float distance(double lat1, double lng1, double lat2, double lng2) {
        return (float) ((lat2-lat1)*(lat2-lat1) + (lng2-lng1)*(lng2-lng1));
    }
}
