/*
 * Declares the contract for network requests together with the event objects that report their
 * outcomes. Every request method returns an int, and every event carries a requestId, so a
 * receiver can pair an outcome with the call that started it; cancelRequest takes such an id, and
 * cancelAllRequests takes none. Outcomes are built either by a caller-supplied creator or by the
 * static success and failure factories of the nested event classes, which pair a success flag with
 * an optional payload.
 */
package fr.talrira.core;

import android.graphics.Bitmap;
import android.location.Location;

import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public interface Requests {

    /**
     * Lets the caller choose the concrete event type. failure receives only the id, success
     * receives the id plus data of any subtype of T, and both must return a non-null event.
     */
    public interface EventCreator<T> {
        @NotNull
        Events.Event failure(int requestId);

        @NotNull
        <D extends T> Events.Event success(int requestId, @NotNull D data);
    }

    /**
     * Adds a failure variant that also carries an error code, while the one-argument failure from
     * EventCreator stays required.
     */
    public interface ExtendedEventCreator<T> extends EventCreator<T> {
        @NotNull
        Events.Event failure(int requestId, int errorCode);
    }

    /**
     * Declares no methods of its own; it only restricts T to Item.Detailed subtypes for the
     * listing and item requests.
     */
    public interface ItemEventCreator<T extends Item.Detailed> extends EventCreator<T> {
    }

    /**
     * The constructor is protected, so only subclasses can create instances; item is expected to
     * be null when success is false.
     */
    public static abstract class ItemEvent<T extends Item.Detailed> implements Events.Event {
        public final T item;
        public final int requestId;
        public final boolean success;

        protected ItemEvent(boolean success, T item, int requestId) {
            this.success = success;
            this.item = item;
            this.requestId = requestId;
        }
    }

    /**
     * callback is stored in both outcomes, so a failed page request still hands back the same
     * Runnable that requestPage received.
     */
    public static class PageEvent implements Events.Event {
        public final Runnable callback;
        public final Listing.Detailed.Page page;
        public final int requestId;
        public final boolean success;

        public static PageEvent success(int requestId, @NotNull Listing.Detailed.Page page, Runnable callback) {
            return new PageEvent(true, page, requestId, callback);
        }

        public static PageEvent failure(int requestId, Runnable callback) {
            return new PageEvent(false, null, requestId, callback);
        }

        private PageEvent(boolean success, Listing.Detailed.Page page, int requestId, Runnable callback) {
            this.success = success;
            this.page = page;
            this.requestId = requestId;
            this.callback = callback;
        }
    }

    public static final class BitmapEvent implements Events.Event {
        /**
         * Unlike the other fields this one is not final, and failure leaves it null, so read it
         * only when success is true.
         */
        public Bitmap bitmap;
        public final int requestId;
        public final boolean success;

        public static BitmapEvent success(int requestId, @NotNull Bitmap bitmap) {
            return new BitmapEvent(true, bitmap, requestId);
        }

        public static BitmapEvent failure(int requestId) {
            return new BitmapEvent(false, null, requestId);
        }

        private BitmapEvent(boolean success, Bitmap bitmap, int requestId) {
            this.success = success;
            this.bitmap = bitmap;
            this.requestId = requestId;
        }
    }

    public static final class SubmitEvent implements Events.Event {
        /**
         * Both factories record isPicture, so a handler can tell picture submissions from comment
         * submissions whatever the result.
         */
        public final boolean isPicture;
        public final int requestId;
        public final boolean success;

        public static SubmitEvent success(int requestId, boolean isPicture) {
            return new SubmitEvent(true, requestId, isPicture);
        }

        public static SubmitEvent failure(int requestId, boolean isPicture) {
            return new SubmitEvent(false, requestId, isPicture);
        }

        private SubmitEvent(boolean success, int requestId, boolean isPicture) {
            this.success = success;
            this.requestId = requestId;
            this.isPicture = isPicture;
        }
    }

    void cancelAllRequests();

    void cancelRequest(int requestId);

    int requestFilteredListing(@NotNull String url, String token, @NotNull String language, @NotNull JSONObject filter, @NotNull ItemEventCreator<Listing.Detailed> eventCreator);

    int requestFilteredSearchListing(@NotNull String url, String token, @NotNull String language, @NotNull String query, @NotNull JSONObject filter, @NotNull ItemEventCreator<Listing.Detailed> eventCreator);

    <T extends Item.Detailed> int requestItem(@NotNull String url, String token, @NotNull String language, @NotNull ItemEventCreator<T> eventCreator);

    int requestPage(@NotNull String url, String token, @NotNull String language, int page, @NotNull JSONObject filter, Location userLocation, Runnable callback);

    int requestSearchListing(@NotNull String url, String token, @NotNull String language, @NotNull String query, @NotNull ItemEventCreator<Listing.Detailed> eventCreator);

    int requestSearchPage(@NotNull String url, String token, @NotNull String language, @NotNull String query, int page, @NotNull JSONObject filter, Location userLocation, Runnable callback);

    /**
     * This overload takes no Events target or creator; the one below accepts both, with
     * eventCreator left unannotated.
     */
    int requestWebBitmap(@NotNull String url, int width, int height, boolean isCircle);

    int requestWebBitmap(@NotNull String url, int width, int height, boolean isCircle, @NotNull Events events, EventCreator<Bitmap> eventCreator);

    int submitComment(@NotNull String token, @NotNull Item.Comment comment);

    /**
     * pictureData is passed as raw bytes together with the id and type strings.
     */
    int submitPicture(@NotNull String token, @NotNull String id, @NotNull String type, @NotNull byte[] pictureData);
}
