/*
 * Shows the list of plannings and, when that list is empty, a placeholder with a link to the
 * website. Updates follow the same flow as PlanningView: a PlanningsEvent reloads all plannings,
 * but the reload waits while the details child is shown. The reloaded listing returns as this
 * class's RefreshEvent, whose callback stops the update bar. Sync events start and stop that bar
 * through the main bus.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Plannings;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;

@SuppressLint("ViewConstructor")
public class PlanningsView extends ListingView {
    private boolean mDetails = false;
    private boolean mPendingUpdate = false;

    public PlanningsView(@NotNull Context context, @NotNull Plannings.Detailed plannings, @NotNull ItemFragment<Plannings.Detailed> fragment) {
        super(context, plannings, fragment);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    // //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void init(@NotNull ItemFragment fragment) {
        super.init(fragment);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View noPlanning = inflater.inflate(R.layout.no_planning, this, false);
        TextView noPlanning1 = (TextView) noPlanning.findViewById(R.id.no_planning1);
        assert (noPlanning1 != null);
        String link = App.Links.WEBSITE.getUrl();
        String label = link.replaceFirst("http[s]?://", "");
        noPlanning1.setText(Html.fromHtml(noPlanning1.getText() + "<br><a href=\"" + link + "\">" + label + "</a>"));
        addView(noPlanning);

        // Sets the placeholder's visibility for the initial listing.
        onRefresh();
    }

    @Override
    protected void onRefresh() {
        // Looks up the placeholder added in init and shows it only when the listing has no items.
        View noPlanning = findViewById(R.id.no_planning);
        assert (noPlanning != null);
        noPlanning.setVisibility(mListing.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // Display
    // //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onFlipperChildChanged(boolean details) {
        // Same deferral as in PlanningView: leaving details with a change pending clears the flag,
        // starts the bar and reloads.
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

    // //////////////////////////////////////////////////////////////////////////////////////////
    // Events
    // //////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("UnusedDeclaration")
    public void onEvent(@NotNull Plannings.PlanningsEvent event) {
        // The flag is set before the branch; while details are shown, the reload waits for
        // onFlipperChildChanged.
        mPendingUpdate = true;
        if (mDetails) {
            mPendingUpdate = true;
        } else {
            update();
        }
    }

    private void update() {
        final Listing.Detailed listing = mListing;
        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
            }
        };

        // The refreshed listing of all plannings is itself the result, and a failure yields an
        // unsuccessful RefreshEvent. Both carry the callback that posts UpdateBarDoneEvent.
        Plannings.Data.MANAGER.requestAll(listing.getName(), false, new Requests.ItemEventCreator<Listing.Detailed>() {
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

    public void onEvent(@NotNull Plannings.SyncingEvent event) {
        Events.MAIN.post(UpdateBarStartEvent.INSTANCE);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEvent(@NotNull Plannings.NoUpdateEvent event) {
        Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
    }

    @Override
    protected boolean getUpdateFlag() {
        return mPendingUpdate;
    }

    @Override
    protected void setUpdateFlag(boolean updateFlag) {
        mPendingUpdate = updateFlag;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(@NotNull PlanningsView.RefreshEvent event) {
        onRefreshEvent(event);
    }

    /**
     * A type of its own, so only this view's main-thread handler matches it.
     */
    private static class RefreshEvent extends AbstractRefreshEvent {
        public RefreshEvent(boolean success, Listing.Detailed listing, int targetRequestId, Runnable callback) {
            super(success, listing, targetRequestId, callback);
        }
    }
}
