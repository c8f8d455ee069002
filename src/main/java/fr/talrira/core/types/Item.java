/*
 * Declares the base contract for every content type. Each item has a type, full id, name, source
 * and an optional parent id. It comes either as an Overview, a summary with coordinates, rating
 * and time range, or as a Detailed form with comments and deals. Marker sub-interfaces add extra
 * traits, and three final event classes carry an item, its parent and optional callbacks through
 * Events. DistanceComparator orders overviews by distance from a fixed point and puts items
 * without coordinates first.
 */
package fr.talrira.core.types;

import android.location.Location;
import android.net.Uri;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;

import java.util.Comparator;
import java.util.Date;

@SuppressWarnings("unused")
public interface Item extends Bundleable {

    interface WithStringParam extends Item {
        @NotNull
        String getParam();
        void setParam(@NotNull String param);
    }

    interface SelectorStep extends Detailed {
    }

    interface SelectorEndPoint extends Detailed {
    }

    interface Selector extends Detailed {
        @NotNull
        <T extends Detailed> T getSelection();
    }

    interface Missing extends Item {
    }

    interface Prebuilt extends Item {
    }

    interface Hidden extends Overview {
    }

    interface FromWeb extends Overview {
    }

    interface ConfigurableHistory extends Detailed {
        boolean isHistoryDisabled();
    }

    interface Overview extends Item {

        int getStickerImageResourceId();

        float getLatitude();

        float getLongitude();

        String getLocationName();

        String getImageUrl();

        boolean canDisplayAsMenu();

        int getRating();

        int getRatingCount();

        @NotNull
        LabelRating[] getLabelRatings();

        boolean hasDeals();

        boolean isAvailableOffline();

        long getStartTime();

        long getEndTime();
    }

    interface Detailed extends Item {

        @NotNull
        Comment[] getComments();

        @NotNull
        Deal[] getDeals();
    }

    interface Simplifiable extends Detailed {
        @NotNull
        Overview simplify();
    }

    @NotNull
    String getType();

    @NotNull
    String getFullId();

    @NotNull
    String getName();

    @NotNull
    String getSource();

    String getParentId();

    /**
     * An immutable event carrying the item to navigate to. The parent is null when the
     * one-argument constructor is used.
     */
    final class NavigationEvent implements Events.Event {
        public final Item item;
        public final Detailed parent;

        public NavigationEvent(@NotNull Item item, @NotNull Detailed parent) {
            this.item = item;
            this.parent = parent;
        }

        public NavigationEvent(@NotNull Item item) {
            this.item = item;
            this.parent = null;
        }
    }

    final class OverviewEvent implements Events.Event {
        public final Overview item;
        public final Detailed parent;
        public final Runnable success;
        public final Runnable failure;
        public final boolean clear;

        /**
         * The shorter constructors delegate to the five-argument one, so success and failure stay
         * null and clear stays false unless they are passed in.
         */
        public OverviewEvent(@NotNull Overview item, Detailed parent, boolean clear) {
            this(item, parent, null, null, clear);
        }

        public OverviewEvent(@NotNull Overview item, Detailed parent) {
            this(item, parent, null, null, false);
        }

        public OverviewEvent(@NotNull Overview item, Detailed parent, Runnable success, Runnable failure) {
            this(item, parent, success, failure, false);
        }

        public OverviewEvent(@NotNull Overview item, Detailed parent, Runnable success, Runnable failure, boolean clear) {
            this.item = item;
            this.parent = parent;
            this.success = success;
            this.failure = failure;
            this.clear = clear;
        }
    }

    final class DetailedEvent implements Events.Event {
        public final Detailed item;
        public final Detailed parent;
        public final Runnable callback;
        public final Uri redirect;
        public final boolean clear;

        public DetailedEvent(@NotNull Detailed item, Detailed parent) {
            this(item, parent, null, null, false);
        }

        public DetailedEvent(@NotNull Detailed item, Detailed parent, boolean clear) {
            this(item, parent, null, null, clear);
        }

        /**
         * Sets the fields directly instead of delegating, and always sets redirect to null. Every
         * constructor except the five-argument one ends with a null redirect.
         */
        public DetailedEvent(@NotNull Detailed item, Detailed parent, Runnable callback, boolean clear) {
            this.item = item;
            this.callback = callback;
            this.parent = parent;
            this.redirect = null;
            this.clear = clear;
        }

        public DetailedEvent(@NotNull Detailed item, Detailed parent, Runnable callback) {
            this(item, parent, callback, false);
        }

        public DetailedEvent(@NotNull Detailed item, Detailed parent, Runnable callback, Uri redirect, boolean clear) {
            this.item = item;
            this.callback = callback;
            this.parent = parent;
            this.redirect = redirect;
            this.clear = clear;
        }
    }

    interface Comment {

        @NotNull
        String getTitle();

        @NotNull
        String getAuthorName();

        @NotNull
        Date getDate();

        int getRating();

        String getTextMessage();

        String getAudioUrl();

        long getTime();

        boolean allowItemEmails();

        boolean allowClientEmails();

        String getAuthorEmail();

        Date getReplyDate();

        String getReplyTextMessage();

        long getReplyTime();

        UserProfile getAuthorUserProfile();

        enum UserProfile {
            ALONE,
            WITH_PARTNER,
            WITH_FAMILY,
            AS_A_GROUP,
            ON_BUSINESS
        }
    }

    interface Deal {

        @NotNull
        String getName();

        @NotNull
        String getShortDescription();

        @NotNull
        String getLongDescription();

        @NotNull
        String getReferenceCode();

        long getStartTime();

        long getEndTime();
    }

    interface LabelRating {
        @NotNull
        char getImageChar();

        int getRating();
    }

    class DistanceComparator<T extends Item.Overview> implements Comparator<T> {

        private final float mLat;
        private final float mLng;

        /**
         * Reads the reference point once, from Locations.LISTENER, so later location changes do
         * not move an existing comparator. A null location here throws NullPointerException.
         */
        public DistanceComparator() {
            Location loc = Locations.LISTENER.getLocationOrOverride();
            this.mLat = (float) loc.getLatitude();
            this.mLng = (float) loc.getLongitude();
        }

        public DistanceComparator(double lat, double lng) {
            this((float) lat, (float) lng);
        }

        public DistanceComparator(float lat, float lng) {
            this.mLat = lat;
            this.mLng = lng;
        }

        /**
         * A reused output buffer: distanceBetween writes the distance in metres into element 0.
         * Each distance is copied out before the next call overwrites it.
         */
        private final float[] mRes = new float[1];

        @SuppressWarnings("all")
        @Override
        public int compare(T lhs, T rhs) {
            // A null item is treated like one whose coordinates are NaN.
            float lat1 = lhs == null ? Float.NaN : lhs.getLatitude();
            float lng1 = lhs == null ? Float.NaN : lhs.getLongitude();
            float lat2 = rhs == null ? Float.NaN : rhs.getLatitude();
            float lng2 = rhs == null ? Float.NaN : rhs.getLongitude();
            // Items without coordinates sort before located ones and compare equal to each other.
            // For example, an unlocated lhs against a located rhs gives -1.
            if (Float.isNaN(lat1) || Float.isNaN(lng1)) {
                if (Float.isNaN(lat2) || Float.isNaN(lng2)) {
                    return 0;
                } else {
                    return -1;
                }
            } else if (Float.isNaN(lat2) || Float.isNaN(lng2)) {
                return 1;
            } else {
                android.location.Location.distanceBetween(mLat, mLng, lat1, lng1, mRes);
                float distance1 = mRes[0];
                android.location.Location.distanceBetween(mLat, mLng, lat2, lng2, mRes);
                float distance2 = mRes[0];
                float diff = distance1 - distance2;
                // Returns only the sign of the difference rather than casting it. A difference of
                // 0.4 m still gives 1, where an int cast would give 0.
                return (diff == 0) ? 0 : ((diff < 0) ? -1 : 1);
            }
        }
    }
}
