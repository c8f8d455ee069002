/*
 * Shows the user's alerts list with a new-alert button in the listing footer and an empty-state
 * panel that carries its own copy of the button. A click needs a logged-in user and connectivity,
 * then opens NewAlertFragment with the coordinates of every listed item. Alert change events
 * reload the list through Alerts.Data.MANAGER. The reload is put off while the flipper shows
 * details and runs when the list comes back. The result returns as a private RefreshEvent handled
 * on the main thread, whose callback posts UpdateBarDoneEvent, while sync events drive the update
 * bar's start and done signals.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Alerts;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.NewAlertFragment;

@SuppressLint("ViewConstructor")
public class AlertsView extends ListingView {
    /**
     * Last state passed to onFlipperChildChanged: true while the details child is shown.
     */
    private boolean mDetails = false;
    /**
     * Set when alerts change; ListingView reads and resets it through getUpdateFlag and
     * setUpdateFlag.
     */
    private boolean mPendingUpdate = false;

    public AlertsView(@NotNull Context context, @NotNull Alerts.Detailed listing, @NotNull ItemFragment<Alerts.Detailed> fragment) {
        super(context, listing, fragment);
    }

    @Override
    public void init(@NotNull final ItemFragment fragment) {
        super.init(fragment);
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final ViewGroup footer = (ViewGroup) findViewById(R.id.listing_footer);
        assert footer != null;
        // Inflated without attaching so it can be added to the footer rather than to this view.
        View view = inflater.inflate(R.layout.new_alert_button, this, false);
        assert view != null;
        final View.OnClickListener onClickNewAlert = new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                // Both checks show a toast and return before any dialog is built.
                Account.User user = Account.Connection.MANAGER.getUser();
                if (user == null) {
                    Toast.makeText(AlertsView.this.getContext(), R.string.login_required, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                    Toast.makeText(AlertsView.this.getContext(), R.string.internet_required, Toast.LENGTH_SHORT).show();
                    return;
                }
                FragmentManager fm = fragment.getChildFragmentManager();
                NewAlertFragment fragmentDialog = new NewAlertFragment();

                Bundle arguments = new Bundle();
                Alerts.Detailed listing = (Alerts.Detailed) fragment.getItem();
                // Arrays are sized by getCount, so the pages must hold no more items than that
                // count; items fill them in page order.
                int n = listing.getCount();
                float[] lats = new float[n];
                float[] longs = new float[n];
                int index = -1;
                for (Listing.Detailed.Page page : listing.getPages()) {
                    for (Item.Overview item : page.getContent()) {
                        // index starts at -1 and is pre-incremented, so the first item lands at 0
                        // and its longitude uses the same slot.
                        lats[++index] = item.getLatitude();
                        longs[index] = item.getLongitude();
                    }
                }
                arguments.putFloatArray("LATITUDES", lats);
                arguments.putFloatArray("LONGITUDES", longs);

                fragmentDialog.setArguments(arguments);
                fragmentDialog.show(fm, "NEW_ALERT_DIALOG");
            }
        };
        view.setOnClickListener(onClickNewAlert);
        String source = App.get().getSource();
        // Button colour follows the app's current source.
        view.setBackgroundColor(App.Colors.MAIN.getColor(source));
        footer.addView(view);
        footer.setVisibility(View.VISIBLE);
        // Empty-state panel added as a child of this view; onRefresh shows it only while the
        // listing is empty.
        ViewGroup viewNoAlert = (ViewGroup) inflater.inflate(R.layout.no_alert, this, false);
        View btnNew = inflater.inflate(R.layout.new_alert_button, this, false);
        btnNew.setOnClickListener(onClickNewAlert);
        btnNew.setBackgroundColor(App.Colors.MAIN.getColor(source));
        ViewGroup footerAlert = (ViewGroup) viewNoAlert.findViewById(R.id.alert_footer);
        assert footerAlert != null;
        footerAlert.addView(btnNew);
        addView(viewNoAlert);
        // Sets the first visibility of the empty-state panel.
        onRefresh();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        View view = findViewById(R.id.no_alert);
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
     * Marks an update as pending; while details are shown the reload waits for
     * onFlipperChildChanged, otherwise it runs at once.
     */
    public void onEvent(@NotNull Alerts.AlertsEvent event) {
        mPendingUpdate = true;
        if (mDetails) {
            mPendingUpdate = true;
        } else {
            update();
        }
    }

    /**
     * Reloads the listing by name. Both success and failure become a RefreshEvent carrying
     * callback, which posts UpdateBarDoneEvent.
     */
    private void update() {
        final Listing.Detailed listing = mListing;
        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
            }
        };
        Alerts.Data.MANAGER.request(listing.getName(), false, new Requests.ItemEventCreator<Listing.Detailed>() {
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
     * Sync start and no-change events only toggle the update bar; they do not reload.
     */
    public void onEvent(@NotNull Alerts.SyncingEvent event) {
        Events.MAIN.post(UpdateBarStartEvent.INSTANCE);
    }

    public void onEvent(@NotNull Alerts.NoUpdateEvent event) {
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

    /**
     * Shows a toast for each creation outcome, SUCCESS or FAILURE.
     */
    public void onEventMainThread(@NotNull Alerts.AlertCreatedEvent e) {
        switch (e) {
            case SUCCESS:
                Toast.makeText(getContext(), R.string.alert_created, Toast.LENGTH_SHORT).show();
                break;
            case FAILURE:
                Toast.makeText(getContext(), R.string.failed_to_create_alert, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public void onEventMainThread(@NotNull RefreshEvent event) {
        onRefreshEvent(event);
    }

    /**
     * A nested type of its own gives this view's handler a parameter type distinct from the
     * RefreshEvent classes of other views.
     */
    private static class RefreshEvent extends AbstractRefreshEvent {
        public RefreshEvent(boolean success, Listing.Detailed item, int requestId, Runnable callback) {
            super(success, item, requestId, callback);
        }
    }
}
