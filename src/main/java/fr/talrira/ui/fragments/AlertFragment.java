/*
 * Shows one alert's details in a dialog: onCreateView rebuilds the Alert.Overview from saved state
 * or, on first creation, from the arguments under the "ALERT" key. It then fills in the category
 * title and icon, the distance from the reference location, the alert's age, message and author,
 * and a small map with a pin at the alert's position. The close button checks that a user is
 * logged in and online before asking Alerts.Data.MANAGER to close the alert. The outcome comes
 * back later as an Alerts.CloseEvent on Events.MAIN, to which the fragment is registered only
 * between onStart and onStop, and a SUCCESS dismisses the dialog. onSaveInstanceState writes the
 * alert back with saveToBundle, so a rebuilt fragment can read it again the same way.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Times;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Alert;
import fr.talrira.core.types.Alerts;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.RoundedRequestFixedWidthImageView;

/**
 * Alert details as a dialog
 */
public class AlertFragment extends DialogFragment {

    /*
    Fields
     */

    // State
    private Alert.Overview mAlert = null;
    /**
     * Built anew on every onCreateView; the attach listener reads this field to fit the camera
     * once the map reaches a window.
     */
    private AbstractFullMapView mapView;

    @NotNull public static final String TAG = "ALERT_DIALOG";

    /*
    Construction
     */

    public AlertFragment() {
        // No title bar, because the layout draws its own header in dialog_bar_title.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Alert);
    }

    /*
    Android view construction
     */

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState) {
        // Restore state
        final Bundle b = savedInstanceState == null ? this.getArguments() : savedInstanceState;
        // mAlert is kept so onSaveInstanceState can persist the same alert; bundleToAlert expects
        // the "ALERT" entry, so callers must fill the arguments with saveToBundle before showing
        // the dialog.
        final Alert.Overview alert = mAlert = bundleToAlert(b);

        final Context context = inflater.getContext();
        final Activity contextActivity;
        if (context instanceof Activity) {
            contextActivity = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            // For a wrapped context, the base context is cast to Activity and a new inflater is
            // made from it; a base that is not an Activity fails the cast with ClassCastException.
            // The activity is needed later for the toasts and the map view.
            contextActivity = (Activity) ((ContextWrapper) context).getBaseContext();
            inflater = LayoutInflater.from(contextActivity);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }

        // Global resources

        final String source = alert.getSource();
        final Resources res = this.getResources(); assert res != null;

        // The header colour depends on the alert's source.
        final int c = App.Colors.NAVIGATION_FOREGROUND.getColor(source);

        // Layout

        // Load layout
        final View vRoot = inflater.inflate(R.layout.fragment_alert, container, false);
        assert vRoot != null;

        // Header

        // Header text
        final TextView vDialogTitle = (TextView) vRoot.findViewById(R.id.dialog_bar_title); assert vDialogTitle != null;
        vDialogTitle.setTextColor(c);

        final TextView vCategory = (TextView) vRoot.findViewById(R.id.category); assert vCategory != null;
        // The title and the category label share the category's string; any other category sets
        // only the title, to the comments string, and leaves the category label as the layout has
        // it.
        switch (alert.getCaterory()) {
            case MAINTENANCE: {vDialogTitle.setText(R.string.alert_maintenance); vCategory.setText(R.string.alert_maintenance); break;}
            case POSITIONING: {vDialogTitle.setText(R.string.alert_positioning); vCategory.setText(R.string.alert_positioning); break;}
            case SIGNAGE: {vDialogTitle.setText(R.string.alert_signage); vCategory.setText(R.string.alert_signage); break;}
            case SAFETY: {vDialogTitle.setText(R.string.alert_safety); vCategory.setText(R.string.alert_safety); break;}
            default: vDialogTitle.setText(R.string.comments);
        }

        // Image
        final ImageView vImage = (ImageView) vRoot.findViewById(R.id.image); assert vImage != null;
        // getCategoryIcon gives 0 for a category outside the four listed ones.
        vImage.setImageResource(getCategoryIcon(alert.getCaterory()));

        // Location
        final TextView vLocation = (TextView) vRoot.findViewById(R.id.location); assert vLocation != null;
        final Location referenceLocation = Locations.LISTENER.getLocationOrOverride();
        final float[] distance = new float[1];
        // distanceBetween writes the distance in metres into distance[0]; the reference is the
        // listener's location or its override.
        Location.distanceBetween(referenceLocation.getLatitude(), referenceLocation.getLongitude(),
                alert.getLatitude(), alert.getLongitude(),
                distance);
        final String distanceText = Locations.formatDistance(distance[0]);
        vLocation.setText(res.getString(R.string.distance_away, distanceText));

        // Sub-title
        final TextView vSubtitle = (TextView) vRoot.findViewById(R.id.subtitle); assert vSubtitle != null;
        // Age in whole minutes: for an alert 150000 ms old, the long division already gives 2, so
        // Math.round has nothing left to round and partial minutes are dropped.
        final String timeText = Times.formatDurationRound(Math.round((System.currentTimeMillis() - alert.getTime()) / 60000L));
        vSubtitle.setText(res.getString(R.string.submission_time_format, timeText));

        // Title and main text
        final TextView vTitle = (TextView) vRoot.findViewById(R.id.title); assert vTitle != null;
        vTitle.setText(alert.getMessage());

        // Author

        final TextView vUsername = (TextView) vRoot.findViewById(R.id.username);
        vUsername.setText(alert.getUsername());

        final RoundedRequestFixedWidthImageView vUserProfilePicture = (RoundedRequestFixedWidthImageView) vRoot.findViewById(R.id.account_avatar);
        final String imageUrl = alert.getAuthorAvatarUrl();
        // The avatar loads asynchronously, and only for a non-empty URL; otherwise the layout's
        // own image stays.
        if (imageUrl != null && !imageUrl.isEmpty())
            vUserProfilePicture.setBitmapAsync(imageUrl, true);

        // Footer

        // Back button
        final View vBack = vRoot.findViewById(R.id.back_button);
        // The back button is optional in the layout, hence the null check.
        if (vBack != null) {
            vBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    AlertFragment.this.dismiss();
                }
            });
        }

        final View vCloseAlert = vRoot.findViewById(R.id.close_alert); assert vCloseAlert != null;
        vCloseAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                // Login is checked before connectivity, and only when both pass is the close
                // request sent; its result arrives later through onEventMainThread, not here.
                final Account.User user = Account.Connection.MANAGER.getUser();
                if (user == null) {
                    Toast.makeText(contextActivity, R.string.login_required, Toast.LENGTH_SHORT).show();
                } else if (!ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                    Toast.makeText(contextActivity, R.string.internet_required, Toast.LENGTH_SHORT).show();
                } else {
                    Alerts.Data.MANAGER.closeAlert(user, alert);
                }
            }
        });

        // Map
        final MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(alert.getLatitude(), alert.getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_alert));
        // The anonymous map view accepts only this alert's marker options in fitOn, so fit(true)
        // frames just the pin; marker keys are the item's toString, and marker clicks are not
        // intercepted.
        mapView = new AbstractFullMapView(contextActivity, R.layout.mapview_v2_simple) {
            @Override
            @NotNull
            protected String getMarkerKey(@NotNull Object item) {
                return item.toString();
            }

            @Override
            public boolean fitOn(@NotNull Object shape) {
                return markerOptions.equals(shape);
            }

            @Override
            protected void fitOnChanged(boolean collection) {
                // NOP
            }

            @Override
            protected boolean interceptMarkerClicked(@NotNull Marker marker) {
                return false;
            }
        };
        mapView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // The fit runs each time the map is attached to a window, not during construction.
            @Override public void onViewAttachedToWindow(View v) {mapView.fit(true);}
            @Override public void onViewDetachedFromWindow(View v) {/*NOP*/}
        });
        // With no adapter, the single pin is added as a shape, and the device's location layer is
        // turned on.
        mapView.setAdapter(null);
        mapView.addShape(markerOptions);
        mapView.setMyLocationEnabled(true);
        final ViewGroup vMapContainer = (ViewGroup) vRoot.findViewById(R.id.alert_map); assert vMapContainer != null;
        vMapContainer.addView(mapView);

        return vRoot;
    }

    /**
     * Maps each listed category to its drawable; any other value leaves ddwID at 0, which is what
     * setImageResource then receives.
     */
    private int getCategoryIcon(@NotNull Alert.Category category) {
        int ddwID = 0;

        switch (category) {

            case MAINTENANCE: {
                ddwID = R.drawable.ic_alert_maintenance;
                break;
            }
            case POSITIONING: {
                ddwID = R.drawable.ic_alert_positioning;
                break;
            }
            case SIGNAGE: {
                ddwID = R.drawable.ic_alert_signage;
                break;
            }
            case SAFETY: {
                ddwID = R.drawable.ic_alert_safety;
                break;
            }
        }

        return ddwID;
    }

    /*
    Events
     */

    @Override
    public void onStart() {
        super.onStart();
        // The close outcome reaches onEventMainThread only between onStart and onStop.
        Events.MAIN.register(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop matches registering after super.onStart, so close
        // events reach only a started fragment.
        Events.MAIN.unregister(this);
        super.onStop();
    }

    /**
     * Events.MAIN calls this on the main thread while the fragment is registered. Each outcome
     * shows a toast, only SUCCESS also dismisses, and a value outside the four cases does nothing.
     */
    public void onEventMainThread(@NotNull Alerts.CloseEvent outcome) {
        switch (outcome) {
            case FAILURE: {
                Toast.makeText(this.getActivity(), R.string.failed_to_close_alert, Toast.LENGTH_SHORT).show();
                break;
            } case SUCCESS: {
                Toast.makeText(this.getActivity(), R.string.alert_closed, Toast.LENGTH_SHORT).show();
                // leave the currently open dialog
                this.dismiss();
                break;
            } case PENDING_CONFIRMATION: {
                Toast.makeText(this.getActivity(), R.string.alert_not_closed, Toast.LENGTH_SHORT).show();
                break;
            } case ALREADY_REQUESTED: {
                Toast.makeText(this.getActivity(), R.string.alert_already_closed, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /*
    Android view construction
     */

    @NotNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Preferences
        dialog.setCanceledOnTouchOutside(true);
        // Tapping outside the dialog or pressing back dismisses it.
        dialog.setCancelable(true);

        // Result
        return dialog;
    }

    /*
    Persistence
     */

    @Override
    public void onSaveInstanceState(@NotNull Bundle out) {
        super.onSaveInstanceState(out);
        final Alert.Overview alert = mAlert;
        // Nothing is written while mAlert is still null, that is, before the first onCreateView.
        if (alert != null) saveToBundle(out, alert);
    }

    @NotNull // Parse the mandatory extra argument
    private static Alert.Overview bundleToAlert(@NotNull Bundle in) {
        // getBundle returns null when the key is absent; the cast relies on the stored Bundleable
        // being an Alert.Overview.
        final Bundle dataBundle = in.getBundle("ALERT"); // must be != null
        return (Alert.Overview) Bundleable.Extractor.fromBundle(dataBundle);
    }

    /**
     * Used both for the fragment arguments and for saved state; the key matches the one
     * bundleToAlert reads.
     */
    public static void saveToBundle(@NotNull Bundle out, @NotNull Alert.Overview data) {
        out.putBundle("ALERT", data.toBundle());
    }
}
