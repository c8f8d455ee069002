package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.People;
import fr.talrira.ui.fragments.ItemFragment;

/**
 * People listing that refreshes in place when the stored contacts change, and holds back the
 * refresh while a detail is open.
 */
@SuppressLint("ViewConstructor")
public class PeopleView extends ListingView {
    private boolean mDetails = false;
    private boolean mPendingUpdate = false;

    /**
     * Set by FORCE_UPDATE: the next refresh asks the server first.
     */
    private boolean mSync = false;

    public PeopleView(@NotNull Context context, @NotNull People.Detailed listing, @NotNull ItemFragment<People.Detailed> fragment) {
        super(context, listing, fragment);
    }

    @Override
    protected void onFlipperChildChanged(boolean details) {
        // Returning from the detail child runs any update that was deferred while it was shown.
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
     * CHANGED comes on DATA once the store is rewritten; FORCE_UPDATE comes on MAIN and syncs
     * first. While details are shown, the update waits for onFlipperChildChanged.
     */
    public void onEvent(@NotNull People.PeopleEvent event) {
        mSync |= event == People.PeopleEvent.FORCE_UPDATE;
        if (mDetails) {
            mPendingUpdate = true;
        } else {
            update();
        }
    }

    private void update() {
        final Listing.Detailed listing = mListing;
        final boolean sync = mSync;
        mSync = false;
        // Posted on success and on failure alike, so the update bar always gets its done event.
        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
            }
        };
        People.Data.MANAGER.request(listing.getName(), sync, new Requests.ItemEventCreator<Listing.Detailed>() {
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

    public void onEvent(@NotNull People.SyncingEvent event) {
        Events.MAIN.post(UpdateBarStartEvent.INSTANCE);
    }

    public void onEvent(@NotNull People.NoUpdateEvent event) {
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
     * A distinct type per view, so this handler is tied to this class and not to its siblings'.
     */
    private static class RefreshEvent extends AbstractRefreshEvent {
        public RefreshEvent(boolean success, Listing.Detailed item, int requestId, Runnable callback) {
            super(success, item, requestId, callback);
        }
    }
}
