/*
 * Shows the bookmarks list with an empty-state panel and reloads it when Bookmarks change. Reloads
 * are put off while the flipper shows details and run, with an update-bar start signal, once the
 * list returns. Results come back as a private RefreshEvent handled on the main thread, and its
 * callback posts UpdateBarDoneEvent.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Bookmarks;
import fr.talrira.core.types.Listing;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;

@SuppressLint("ViewConstructor")
public class BookmarksView extends ListingView {
    private boolean mDetails = false;
    private boolean mPendingUpdate = false;

    public BookmarksView(@NotNull Context context, @NotNull Bookmarks.Detailed listing, @NotNull ItemFragment<Bookmarks.Detailed> fragment) {
        super(context, listing, fragment);
    }

    @Override
    public void init(@NotNull final ItemFragment fragment) {
        super.init(fragment);
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Empty-state panel added as a child of this view; onRefresh then sets its first
        // visibility.
        View view = inflater.inflate(R.layout.no_bookmark, this, false);
        addView(view);
        onRefresh();
    }

    @Override
    protected void onRefresh() {
        View view = findViewById(R.id.no_bookmark);
        assert view != null;
        view.setVisibility(((mListing.getCount() == 0) ? View.VISIBLE : View.GONE));
    }

    @Override
    protected void onFlipperChildChanged(boolean details) {
        if (mDetails != details) {
            mDetails = details;
            if (!details && mPendingUpdate) {
                mPendingUpdate = false;
                Events.MAIN.post(UpdateBarStartEvent.INSTANCE);
                update();
            }
        }
        super.onFlipperChildChanged(details);
    }

    /**
     * Marks an update as pending; while details are shown it waits for onFlipperChildChanged,
     * otherwise it reloads at once.
     */
    public void onEvent(@NotNull Bookmarks.BookmarksEvent event) {
        mPendingUpdate = true;
        if (mDetails) {
            mPendingUpdate = true;
        } else {
            update();
        }
    }

    /**
     * Request keyed by the current listing's source, full id and name; success and failure both
     * end with the callback posting UpdateBarDoneEvent.
     */
    private void update() {
        final Listing.Detailed listing = mListing;
        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
            }
        };
        Bookmarks.Data.MANAGER.request(listing.getSource(), listing.getFullId(), listing.getName(), false, new Requests.ItemEventCreator<Listing.Detailed>() {
            @Override
            @NotNull
            public RefreshEvent success(int requestId, @NotNull Listing.Detailed item) {
                return new RefreshEvent(true, item, requestId, callback);
            }

            @Override
            @NotNull
            public RefreshEvent failure(int requestId) {
                return new RefreshEvent(false, null, requestId, callback);
            }
        });
    }

    /**
     * Sync events only toggle the update bar and trigger no reload.
     */
    public void onEvent(@NotNull Bookmarks.SyncingEvent event) {
        Events.MAIN.post(UpdateBarStartEvent.INSTANCE);
    }

    public void onEvent(@NotNull Bookmarks.NoUpdateEvent event) {
        Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
    }

    @Override
    protected boolean getUpdateFlag() {
        return mPendingUpdate;
    }

    @Override
    protected void setUpdateFlag(boolean flag) {
        mPendingUpdate = flag;
    }

    public void onEventMainThread(@NotNull RefreshEvent event) {
        onRefreshEvent(event);
    }

    /**
     * Its own nested type keeps this view's main-thread handler apart from the RefreshEvent
     * classes of other views.
     */
    private static class RefreshEvent extends AbstractRefreshEvent {
        public RefreshEvent(boolean success, Listing.Detailed item, int requestId, Runnable callback) {
            super(success, item, requestId, callback);
        }
    }
}
