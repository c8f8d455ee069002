/*
 * Shows a dialog where the user writes a message, picks one of four alert categories and sets a
 * position on a map, then creates an alert for the connected user. onCreateView reads its state
 * from the saved instance state if there is one, otherwise from the fragment arguments. It uses
 * the same keys that onSaveInstanceState writes, so a recreated dialog gets back its text,
 * category, position and pins. Each camera change stores the map centre as the alert position and
 * starts a reverse geocoding request. The answer comes back as an event, handled by
 * onEventMainThread while the fragment is registered between onStart and onStop.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Alert;
import fr.talrira.core.types.Alerts;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.MapViewV2;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewAlertFragment extends DialogFragment
{
    public static final String TAG =  "NEW_ALERT_DIALOG";

    /**
     * Selected category; this default holds only until onCreateView reads the bundle, and each
     * category tab click overwrites it.
     */
    private Alert.Category mCategory = Alert.Category.SAFETY;
    private String mMessage = null;
    /**
     * Alert position, NaN until onCreateView sets it from the bundle or the device location;
     * afterwards the camera listener keeps it equal to the map centre.
     */
    private float mLatitude = Float.NaN;
    private float mLongitude = Float.NaN;
    /**
     * Positions of existing alert pins, paired by index with mLongitudes; a null mLatitudes draws
     * none, and mLongitudes must be at least as long because the loop indexes it with every index
     * of mLatitudes.
     */
    private float[] mLatitudes = null;
    private float[] mLongitudes = null;

    /**
     * Start time of the newest geocoding request; each request keeps its own time, and its result
     * is shown only while this still holds that time.
     */
    private AtomicLong mRequestTime = new AtomicLong(0l);
    /**
     * The address label and centre pin of the map view, set in onCreateView and used again by
     * onEventMainThread when a result arrives.
     */
    private TextView mTextView = null;
    private ImageView mPin = null;

    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater, @NotNull final ViewGroup container, final Bundle savedInstanceState)
    {
        // Finds the hosting activity, which the map view needs. The inflater's context is either
        // the activity itself or a ContextWrapper; in the wrapper case the layout is inflated from
        // the unwrapped base context.
        Context context = inflater.getContext();
        LayoutInflater inflater2 = inflater;
        Activity activity;
        if (context instanceof Activity)
            activity = (Activity)context;
        else if (context instanceof ContextWrapper) {
            activity = (Activity) ((ContextWrapper) context).getBaseContext();
            inflater2 = LayoutInflater.from(activity);
        }
        else
            throw new RuntimeException("Could not get activity context.");

        final View rootView = inflater2.inflate(R.layout.fragment_new_alert, container, false);
        assert rootView != null;

        // Saved state takes priority over arguments; on first creation the fragment must have
        // arguments, because bundle is used right away.
        Bundle bundle = (savedInstanceState == null) ? getArguments() : savedInstanceState;
        mCategory = Alert.Category.fromKey(bundle.getString("CATEGORY", Alert.Category.SAFETY.getKey()));
        mMessage = bundle.getString("MESSAGE");
        // The current or overridden device location is only a fallback for a missing LATITUDE or
        // LONGITUDE key, but it is fetched even when both keys exist.
        Location location = Locations.LISTENER.getLocationOrOverride();
        mLatitude = bundle.getFloat("LATITUDE", (float)location.getLatitude());
        mLongitude = bundle.getFloat("LONGITUDE", (float)location.getLongitude());
        mLatitudes = bundle.getFloatArray("LATITUDES");
        mLongitudes = bundle.getFloatArray("LONGITUDES");

        final String source = App.get().getSource();
        final int mainColor = App.Colors.MAIN.getColor(source);
        final int titleColor = App.Colors.NAVIGATION_FOREGROUND.getColor(source);

        final TextView textView = (TextView)rootView.findViewById(R.id.dialog_bar_title);
        assert textView != null;
        textView.setTextColor(titleColor);
        textView.setText(R.string.submit_new_alert);

        final TextView messageView = (TextView)rootView.findViewById(R.id.alert_message);
        assert messageView != null;
        messageView.setText(mMessage);
        // Every edit copies the text into mMessage, which the OK button checks, and removes the
        // missing-field background that button may have set.
        messageView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(@NotNull final CharSequence s, final int start, final int count, final int after) { }

            @Override
            public void onTextChanged(@NotNull final CharSequence s, final int start, final int before, final int count) { }

            @Override
            public void afterTextChanged(@NotNull final Editable s) {
                mMessage = s.toString();
                messageView.setBackgroundResource(0);
            }
        });
        // Focusing the field also removes the missing-field background, before any text is typed.
        messageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(@NotNull final View v, final boolean hasFocus) {
                if (hasFocus)
                    messageView.setBackgroundResource(0);
            }
        });

        // Each of the four category tabs has an icon, a label and an indicator bar; the indicators
        // are tinted with the main colour once here, and later only their visibility changes.
        final View safety = rootView.findViewById(R.id.alert_safety);
        assert safety != null;
        final ImageView safetyIcon = (ImageView)safety.findViewById(R.id.alert_safety_icon);
        assert safetyIcon != null;
        final TextView safetyText = (TextView)safety.findViewById(R.id.alert_safety_text);
        assert safetyText != null;
        final View safetyIndicator = safety.findViewById(R.id.alert_safety_indicator);
        assert safetyIndicator != null;
        safetyIndicator.setBackgroundColor(mainColor);

        final View signage = rootView.findViewById(R.id.alert_signage);
        assert signage != null;
        final ImageView signageIcon = (ImageView)signage.findViewById(R.id.alert_signage_icon);
        assert signageIcon != null;
        final TextView signageText = (TextView)signage.findViewById(R.id.alert_signage_text);
        assert signageText != null;
        final View signageIndicator = signage.findViewById(R.id.alert_signage_indicator);
        assert signageIndicator != null;
        signageIndicator.setBackgroundColor(mainColor);

        final View positioning = rootView.findViewById(R.id.alert_positioning);
        assert positioning != null;
        final ImageView positioningIcon = (ImageView)positioning.findViewById(R.id.alert_positioning_icon);
        assert positioningIcon != null;
        final TextView positioningText = (TextView)positioning.findViewById(R.id.alert_positioning_text);
        assert positioningText != null;
        final View positioningIndicator = positioning.findViewById(R.id.alert_positioning_indicator);
        assert positioningIndicator != null;
        positioningIndicator.setBackgroundColor(mainColor);

        final View maintenance = rootView.findViewById(R.id.alert_maintenance);
        assert maintenance != null;
        final ImageView maintenanceIcon = (ImageView)maintenance.findViewById(R.id.alert_maintenance_icon);
        assert maintenanceIcon != null;
        final TextView maintenanceText = (TextView)maintenance.findViewById(R.id.alert_maintenance_text);
        assert maintenanceText != null;
        final View maintenanceIndicator = maintenance.findViewById(R.id.alert_maintenance_indicator);
        assert maintenanceIndicator != null;
        maintenanceIndicator.setBackgroundColor(mainColor);

        // All four click handlers follow one pattern: the tapped category becomes mCategory and is
        // drawn in the main colour with its indicator shown. The other three are greyed with
        // 0xffaaaaaa and their indicators hidden with INVISIBLE, which keeps their space in the
        // layout.
        safety.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull final View v) {
                mCategory = Alert.Category.SAFETY;
                safetyIcon.setColorFilter(mainColor);
                safetyText.setTextColor(mainColor);
                safetyIndicator.setVisibility(View.VISIBLE);
                signageIcon.setColorFilter(0xffaaaaaa);
                signageText.setTextColor(0xffaaaaaa);
                signageIndicator.setVisibility(View.INVISIBLE);
                positioningIcon.setColorFilter(0xffaaaaaa);
                positioningText.setTextColor(0xffaaaaaa);
                positioningIndicator.setVisibility(View.INVISIBLE);
                maintenanceIcon.setColorFilter(0xffaaaaaa);
                maintenanceText.setTextColor(0xffaaaaaa);
                maintenanceIndicator.setVisibility(View.INVISIBLE);
            }
        });
        signage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull final View v) {
                mCategory = Alert.Category.SIGNAGE;
                safetyIcon.setColorFilter(0xffaaaaaa);
                safetyText.setTextColor(0xffaaaaaa);
                safetyIndicator.setVisibility(View.INVISIBLE);
                signageIcon.setColorFilter(mainColor);
                signageText.setTextColor(mainColor);
                signageIndicator.setVisibility(View.VISIBLE);
                positioningIcon.setColorFilter(0xffaaaaaa);
                positioningText.setTextColor(0xffaaaaaa);
                positioningIndicator.setVisibility(View.INVISIBLE);
                maintenanceIcon.setColorFilter(0xffaaaaaa);
                maintenanceText.setTextColor(0xffaaaaaa);
                maintenanceIndicator.setVisibility(View.INVISIBLE);
            }
        });
        positioning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull final View v) {
                mCategory = Alert.Category.POSITIONING;
                safetyIcon.setColorFilter(0xffaaaaaa);
                safetyText.setTextColor(0xffaaaaaa);
                safetyIndicator.setVisibility(View.INVISIBLE);
                signageIcon.setColorFilter(0xffaaaaaa);
                signageText.setTextColor(0xffaaaaaa);
                signageIndicator.setVisibility(View.INVISIBLE);
                positioningIcon.setColorFilter(mainColor);
                positioningText.setTextColor(mainColor);
                positioningIndicator.setVisibility(View.VISIBLE);
                maintenanceIcon.setColorFilter(0xffaaaaaa);
                maintenanceText.setTextColor(0xffaaaaaa);
                maintenanceIndicator.setVisibility(View.INVISIBLE);
            }
        });
        maintenance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull final View v) {
                mCategory = Alert.Category.MAINTENANCE;
                safetyIcon.setColorFilter(0xffaaaaaa);
                safetyText.setTextColor(0xffaaaaaa);
                safetyIndicator.setVisibility(View.INVISIBLE);
                signageIcon.setColorFilter(0xffaaaaaa);
                signageText.setTextColor(0xffaaaaaa);
                signageIndicator.setVisibility(View.INVISIBLE);
                positioningIcon.setColorFilter(0xffaaaaaa);
                positioningText.setTextColor(0xffaaaaaa);
                positioningIndicator.setVisibility(View.INVISIBLE);
                maintenanceIcon.setColorFilter(mainColor);
                maintenanceText.setTextColor(mainColor);
                maintenanceIndicator.setVisibility(View.VISIBLE);
            }
        });
        // Replays a click on the restored category so the tab colours match mCategory; this must
        // come after the listeners are attached. With no default branch, any other category leaves
        // every tab as the layout draws it.
        switch (mCategory) {
            case SAFETY: safety.performClick(); break;
            case SIGNAGE: signage.performClick(); break;
            case POSITIONING: positioning.performClick(); break;
            case MAINTENANCE: maintenance.performClick(); break;
        }

        // Map view with no adapter; its only markers are the alert pins added below. Marker-click
        // interception, fitOn and fitOnChanged do nothing here.
        final AbstractFullMapView mapView = new AbstractFullMapView(activity, R.layout.mapview_v2_locate_alert) {
            @Override
            @NotNull
            protected String getMarkerKey(@NotNull final Object item) {
                return item.toString();
            }

            @Override
            protected void fitOnChanged(final boolean withDefaults) { }

            @Override
            public void fit(final boolean fitMyLocation, final boolean withDefaults) {
                // The fitMyLocation argument is ignored and true is always passed. If the map and
                // a listener are both set, the fitted camera target and zoom are then passed to
                // the camera listener.
                super.fit(true, withDefaults);
                if ((mMap != null) && (mCameraListener != null)) {
                    CameraPosition camera = mMap.getCameraPosition();
                    mCameraListener.onCameraChanged((float) camera.target.latitude, (float) camera.target.longitude, camera.zoom);
                }
            }

            @Override
            protected boolean interceptMarkerClicked(@NotNull final Marker marker) { return false; }

            @Override
            public boolean fitOn(@NotNull final Object object) { return false; }
        };

        // The centre button moves the map to the user's location; it does nothing while there is
        // no location or either coordinate is NaN.
        View view = mapView.findViewById(R.id.center);
        assert view != null;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull final View v) {
                Location location = mapView.getMyLocation();
                if (location == null)
                    return;
                float lat = (float)location.getLatitude();
                float lng = (float)location.getLongitude();
                if (Float.isNaN(lat) || Float.isNaN(lng))
                    return;
                mapView.setCenter(lat, lng, true);
            }
        });

        mTextView = (TextView)mapView.findViewById(R.id.geocoder);
        assert mTextView != null;

        mPin = (ImageView)mapView.findViewById(R.id.map_center_marker);
        assert mPin != null;

        final ImageView pin = mPin;
        final TextView tv = mTextView;
        // Runs on every camera change, from map moves, from fit, or once directly for a given
        // position. The label first shows raw coordinates, for example "48.85, 2.35", and the new
        // centre becomes the alert position.
        final MapViewV2.OnCameraChangedListener listener = new MapViewV2.OnCameraChangedListener() {
            @Override
            public void onCameraChanged(final float latitude, final float longitude, final float zoom) {
                // The pin tag marks a pending lookup. A null tag means the last address was shown,
                // so the gray pin image is set once for a series of moves, not on every move.
                if (pin.getTag() == null) {
                    pin.setTag(true);
                    pin.setImageResource(R.drawable.ic_pin_tick_gray);
                }
                tv.setText(latitude + ", " + longitude);
                mLatitude = latitude;
                mLongitude = longitude;

                // Only the most recent geocoding request may update the address label
                final long time = System.currentTimeMillis();
                // Records this request's start time before sending so the callbacks can compare it
                // with mRequestTime; a later camera move replaces it.
                mRequestTime.set(time);
                String url = "http://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=" + latitude + "," + longitude;
                // Sends the uncached lookup. The parser keeps only formatted_address from the
                // first result and gives an empty string when results are missing or empty, the
                // first entry is not an object, or it has no address.
                NetworkRequests.NOT_CACHED.postJSON(url, null, null, null, null, new JSONParser<String>() {
                    @Override
                    @NotNull
                    public String parse(@NotNull final JSONObject response, final int code) {
                        JSONArray array = response.optJSONArray("results");
                        if ((array == null) || (array.length() == 0))
                            return "";
                        JSONObject containerObject = array.optJSONObject(0);
                        if (containerObject == null)
                            return "";
                        String name = containerObject.optString("formatted_address", null);
                        return (name == null) ? "" : name;
                    }
                }, new Requests.EventCreator<String>() {
                    @Override
                    @NotNull
                    public Events.Event success(final int requestId, @NotNull final String name) {
                        // An empty address, or a request already replaced by a newer camera move,
                        // gives the ignore event. Otherwise the address is posted with its time,
                        // which onEventMainThread checks again because a newer request can start
                        // between posting and delivery.
                        return ((name.length() == 0) || (mRequestTime.get() != time)) ?
                                GeocodingIgnoreEvent.INSTANCE : new GeocodingResultEvent(time, name);
                    }
                    @Override
                    @NotNull
                    public Events.Event failure(final int requestId) {
                        // A failed lookup also gives the ignore event, so the label keeps the
                        // coordinates and the pin stays gray.
                        return GeocodingIgnoreEvent.INSTANCE;
                    }
                }, 0, false);
            }
        };
        mapView.setAdapter(null);

        // Draws one alert pin for each saved position.
        int length = (mLatitudes == null) ? 0 : mLatitudes.length;
        for (int i = 0; i < length; i++) {
            final MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(mLatitudes[i], mLongitudes[i]))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_alert));
            mapView.addShape(markerOptions);
        }
        mapView.setMyLocationEnabled(true);
        // Tested on the bundle in use. On recreation it is true, because onSaveInstanceState
        // writes both keys; only a first showing without them fits the map.
        final boolean hasPosition = bundle.containsKey("LATITUDE") && bundle.containsKey("LONGITUDE");
        // Starts the camera at the given or fallback position before fit may move it.
        mapView.setCenter(mLatitude, mLongitude);
        // The listener is attached before fit. When no position was given, fit calls it with the
        // fitted camera, which sets the initial position and starts the first geocoding request.
        // A given position is kept and passed to the listener directly.
        mapView.setOnCameraChangedListener(listener);
        // The zoom value 0f is not read by the listener; only the coordinates matter.
        if (hasPosition)
            listener.onCameraChanged(mLatitude, mLongitude, 0f);
        else
            mapView.fit(true);
        final ViewGroup mapContainer = (ViewGroup)rootView.findViewById(R.id.alert_map);
        assert mapContainer != null;
        mapContainer.addView(mapView);

        final View backButton = rootView.findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull final View v) {
                    NewAlertFragment.this.dismiss();
                }
            });
        }

        final View okButton = rootView.findViewById(R.id.ok);
        assert okButton != null;
        Drawable background = okButton.getBackground();
        assert background != null;
        // SRC_ATOP tints the button background with the main colour only where the drawable
        // already has pixels, so its shape stays the same.
        background.setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull final View v) {
                // A missing or empty message blocks submission and marks the field; the category
                // and position are not checked.
                boolean okToClick = true;
                if ((mMessage == null) || (mMessage.length() == 0)) {
                    okToClick = false;
                    messageView.setBackgroundResource(R.drawable.required_but_missing);
                }
                if (okToClick) {
                    // Without a connected user no alert is created, but the dialog still closes.
                    Account.User user = Account.Connection.MANAGER.getUser();
                    if (user != null)
                        Alerts.Data.MANAGER.createAlert(user, mMessage, mCategory, mLatitude, mLongitude);

                    NewAlertFragment.this.dismiss();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment receives data events only between onStart and onStop; onStop unregisters it
        // before calling the superclass.
        Events.DATA.register(this);
    }

    @Override
    public void onStop() {
        Events.DATA.unregister(this);
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Tapping outside the dialog or pressing back closes it without creating an alert.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    public NewAlertFragment()
    {
        super();
        // The style is set in the constructor because DialogFragment must have it before the
        // dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_NewAlert);
    }

    @Override
    public void onSaveInstanceState(@NotNull final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Writes the keys that onCreateView reads. LATITUDE and LONGITUDE are always written, so a
        // recreated dialog passes that position to the listener instead of fitting the map again.
        outState.putString("MESSAGE", mMessage);
        outState.putString("CATEGORY", mCategory.getKey());
        outState.putFloat("LATITUDE", mLatitude);
        outState.putFloat("LONGITUDE", mLongitude);
        outState.putFloatArray("LATITUDES", mLatitudes);
        outState.putFloatArray("LONGITUDES", mLongitudes);
    }

    /**
     * Carries a resolved address and the start time of the request it answers, so the handler can
     * drop it if that request is no longer the newest.
     */
    private class GeocodingResultEvent implements Events.Event
    {
        public final long time;
        public final String result;

        public GeocodingResultEvent(final long time, @NotNull final String result)
        {
            super();
            this.time = time;
            this.result = result;
        }
    }

    /**
     * One shared event for empty, stale or failed lookups; this fragment has no handler for it, so
     * those lookups leave the label and pin unchanged.
     */
    private enum GeocodingIgnoreEvent implements Events.Event { INSTANCE }

    /**
     * Checks the time again, since a newer request may have started after posting. On a match, the
     * address replaces the coordinates and the pin shows its resolved image with the tag cleared,
     * so the next camera move greys it again.
     */
    public void onEventMainThread(@NotNull final GeocodingResultEvent event)
    {
        if (mRequestTime.get() == event.time) {
            mTextView.setText(event.result);
            mPin.setTag(null);
            mPin.setImageResource(R.drawable.ic_pin_tick);
        }
    }
}
