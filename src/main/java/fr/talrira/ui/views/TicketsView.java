/*
 * Shows the tickets listing, with a "no ticket" message when the listing is empty. Ticket change
 * events are handled at once while the list is visible and held back while a ticket's details are
 * shown, then replayed when the flipper returns to the list. Each reload requests the listing by
 * name and comes back as a private RefreshEvent, which is handed to ListingView's shared refresh
 * handling. A callback then posts the event that ends the update bar.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Tickets;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;

@SuppressLint("ViewConstructor")
public class TicketsView extends ListingView {

    /**
     * Whether the flipper shows a ticket's details rather than the list; updated in
     * onFlipperChildChanged.
     */
    private boolean mDetails = false;

    /**
     * Set when tickets change; ListingView reads and writes it through getUpdateFlag and
     * setUpdateFlag.
     */
    private boolean mPendingUpdate = false;

    public TicketsView(@NotNull final Context context, @NotNull final Tickets.Detailed listing, @NotNull final ItemFragment<Tickets.Detailed> fragment) {
        super(context, listing, fragment);
    }

    @Override
    public void init(@NotNull final ItemFragment fragment) {
        super.init(fragment);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.no_ticket, this, false);
        addView(view);

        // Sets the message's visibility for the current count right after the message is added.
        onRefresh();
    }

    @Override
    protected void onRefresh() {
        View view = findViewById(R.id.no_ticket);
        assert view != null;
        // Visible only when the listing has no entries.
        view.setVisibility(mListing.getCount() == 0 ? VISIBLE : GONE);
    }

    @Override
    protected void onFlipperChildChanged(final boolean details) {
        // Acts only on a real change of the shown child.
        if (mDetails != details) {
            mDetails = details;

            // When returning to the list with a change pending, the flag is cleared, the update
            // bar is started and the listing reloads.
            if (!details) {
                // list view
                if (mPendingUpdate) {
                    mPendingUpdate = false;
                    Events.MAIN.post(ListingView.UpdateBarStartEvent.INSTANCE);
                    update();
                }
            }
        }

        // The base class is called whether or not the state changed.
        super.onFlipperChildChanged(details);
    }

    public void onEvent(@NotNull final Tickets.TicketsEvent event) {
        // Marks the change as pending. It reloads at once only on the list view; otherwise it
        // waits until onFlipperChildChanged returns to the list.
        mPendingUpdate = true;
        if (mDetails) {
            // on details view
        } else {
            // on list view
            update();
        }
    }

    private void update() {
        final Listing.Detailed listing = mListing;
        // Both outcomes carry this callback, which ends the update bar started by a SyncingEvent
        // or by onFlipperChildChanged.
        final Runnable callback = new Runnable() {

            @Override
            public void run() {
                Events.MAIN.post(ListingView.UpdateBarDoneEvent.INSTANCE);
            }

        };

        // The creator turns the result into a RefreshEvent: a success carries the new listing, and
        // a failure carries null.
        Tickets.Data.MANAGER.request(listing.getName(), false, new Requests.ItemEventCreator<Listing.Detailed>() {

            @Override
            @NotNull
            public TicketsView.RefreshEvent success(final int requestId, @NotNull final Listing.Detailed item) {
                return new RefreshEvent(true, item, requestId, callback);
            }

            @Override
            @NotNull
            public TicketsView.RefreshEvent failure(final int requestId) {
                return new RefreshEvent(false, null, requestId, callback);
            }

        });
    }


    public void onEvent(@NotNull final Tickets.SyncingEvent event) {
        Events.MAIN.post(ListingView.UpdateBarStartEvent.INSTANCE);
    }

    public void onEvent(@NotNull final Tickets.NoUpdateEvent event) {
        Events.MAIN.post(ListingView.UpdateBarDoneEvent.INSTANCE);
    }

    @Override
    protected boolean getUpdateFlag() {
        return mPendingUpdate;
    }

    @Override
    protected void setUpdateFlag(final boolean val) {
        mPendingUpdate = val;
    }

    /**
     * Runs on the main thread and passes the event to ListingView's shared handler.
     */
    public void onEventMainThread(@NotNull final TicketsView.RefreshEvent event) {
        onRefreshEvent(event);
    }

    /**
     * A class of its own, so that the handler's parameter type matches only refresh results for
     * tickets.
     */
    private static class RefreshEvent extends ListingView.AbstractRefreshEvent {

        public RefreshEvent(final boolean success, final Listing.Detailed item, final int requestId, final Runnable callback) {
            super(success, item, requestId, callback);
        }

    }

}
