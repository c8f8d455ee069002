/*
 * Lets the user pick a point on a map and saves the map centre to the default shared preferences
 * under "latitude" and "longitude". onCreateView builds a LocateMeMapView centred on the location
 * override, or on the default location when there is no override. It also registers a camera
 * listener that shows raw coordinates at once and then asks the Google geocoding service for a
 * place name. Every request stores its start time in mRequestTime, and a reply is shown only while
 * that time still matches, so slow replies for earlier camera positions are dropped. The fragment
 * listens on the DATA event bus only between onStart and onStop.
 */
package fr.talrira.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.MapViewV2;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Location chooser dialog.
 */
public class LocateMeFragment extends DialogFragment {

    /**
     * Location chooser dialog tag.
     */
    public static final String TAG = "LOCATE_ME_DIALOG";

    /**
     * Last geocoding request time.
     */
    private AtomicLong mRequestTime = new AtomicLong(0);

    /**
     * Geocoding textview.
     */
    private TextView mTextView = null;

    /**
     * Construct a new LocateMeFragment.
     */
    public LocateMeFragment() {
        // The style is set in the constructor so onCreateDialog builds an untitled dialog with the
        // geolocation theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Geolocation);
    }

    /**
     * Get the preferences.
     * @return The preferences.
     */
    @NotNull
    protected SharedPreferences getSharedPreferences() {
        // The OK button saves through this method, so a subclass that overrides it changes where
        // the chosen point is stored.
        return PreferenceManager.getDefaultSharedPreferences(App.get());
    }

    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater,
            @NotNull final ViewGroup container, final Bundle savedInstanceState) {
        final Context context = inflater.getContext();

        // We want the local mapview.
        final LocateMeMapView<String> mapViewV2 = new LocateMeMapView<>(context);

        // Get a reasonable location to center the map at.
        Location location = Locations.LISTENER.getLocationOverride();
        // The user's override location takes priority. The fallback's coordinates are read below
        // without a null check.
        if(location == null) {
            location = Locations.LISTENER.getDefaultLocation();
        }

        // Ok, add some basic settings.
        mapViewV2.setCenterAndZoom((float)location.getLatitude(), (float)location.getLongitude(),
                14, false);
        // Shows the device position on the map; the centre button below reads that position back
        // through getMyLocation.
        mapViewV2.setMyLocationEnabled(true);

        // When the user clicks on center, we will center back on the position provider.
        View view = mapViewV2.findViewById(R.id.center);
        assert view != null;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull final View v) {
                // The button does nothing while no device position is known, or while either
                // coordinate is NaN after narrowing to float.
                final Location location = mapViewV2.getMyLocation();
                if(location != null) {
                    final float latitude = (float)location.getLatitude();
                    final float longitude = (float)location.getLongitude();
                    if(!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
                        mapViewV2.setCenter(latitude, longitude, true);
                    }
                }
            }
        });

        // Show the name of the place at the map center whenever the camera moves.
        final TextView nameView = mTextView = (TextView)(mapViewV2.findViewById(R.id.geocoder));
        assert nameView != null;
        final MapViewV2.OnCameraChangedListener listener =
                new MapViewV2.OnCameraChangedListener() {
                    @Override
                    public void onCameraChanged(final float latitude, final float longitude,
                            final float zoomLevel) {
                        // First change the text.
                        nameView.setText(latitude + ", " + longitude);

                        // Then retrieve the name from google.
                        final long requestTime = System.currentTimeMillis();
                        // Storing this time before the request is sent makes this request the
                        // current one; any request still in flight now holds a stale time. For
                        // example, after camera moves at 1000 ms and 1300 ms, a late reply for
                        // 1000 fails the check against 1300 and is ignored.
                        mRequestTime.set(requestTime);
                        final String url = "http://maps.googleapis.com/maps/api/geocode/json"+
                                "?sensor=false&latlng=" + latitude + "," + longitude;
                        // Uses the uncached request queue, so every camera position triggers its
                        // own lookup.
                        NetworkRequests.NOT_CACHED.postJSON(url, null, null, null, null,
                                new JSONParser<String>() {
                                    @NotNull
                                    @Override
                                    public String parse(@NotNull final JSONObject json,
                                            final int code) {
                                        // The parser reduces the response to the first result's
                                        // formatted_address. It returns the empty string when
                                        // results is missing or empty, when the first entry is not
                                        // an object, or when it has no address. The empty string
                                        // is how "no name found" is signalled.
                                        final JSONArray results = json.optJSONArray("results");
                                        if(results == null || results.length() == 0) {
                                            return "";
                                        }

                                        final JSONObject resultV0 = results.optJSONObject(0);
                                        if(resultV0 == null) {
                                            return "";
                                        }

                                        final String formattedAddress =
                                                resultV0.optString("formatted_address", null);
                                        if(formattedAddress == null) {
                                            return "";
                                        }

                                        // Success.
                                        return formattedAddress;
                                    }
                                }, new Requests.EventCreator<String>() {

                                    @NotNull
                                    @Override
                                    public Events.Event success(final int requestId,
                                            @NotNull final String name) {
                                        // An empty name, or a time that no longer matches
                                        // mRequestTime, produces the ignore event, so nothing
                                        // reaches onEventMainThread. Otherwise the result carries
                                        // its request time so it can be checked again on delivery.
                                        if(name.length() == 0 || mRequestTime.get() != requestTime) {
                                            return GeocodingIgnoreEvent.INSTANCE;
                                        } else {
                                            return new GeocodingResultEvent(requestTime, name);
                                        }
                                    }

                                    @NotNull
                                    @Override
                                    public Events.Event failure(final int requestId) {
                                        // A failed lookup is ignored, leaving the coordinates text
                                        // in place.
                                        return GeocodingIgnoreEvent.INSTANCE;
                                    }
                                }, 0, false);


                    }
                };
        mapViewV2.setOnCameraChangedListener(listener);
        // The listener is called once by hand so that the label and a geocoding lookup exist for
        // the starting position before the camera ever moves.
        listener.onCameraChanged((float)location.getLatitude(), (float)location.getLongitude(), 14);

        // Ok and cancel buttons.
        final View okView = mapViewV2.findViewById(R.id.ok);
        assert okView != null;
        final View cancelView = mapViewV2.findViewById(R.id.cancel);
        assert cancelView != null;

        // Cancel should hide the dialog.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull final View v) {
                dismiss();
            }
        });

        // Ok should store the map center and exit.
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull final View v) {
                // The saved point is the map centre, not the device position. Its coordinates are
                // narrowed to float to fit putFloat.
                final LatLng center = mapViewV2.getCenter();
                final SharedPreferences prefs = getSharedPreferences();
                prefs.edit().putFloat("latitude", (float)center.latitude)
                        .putFloat("longitude", (float)center.longitude).apply();
                dismiss();
            }
        });

        return mapViewV2;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Both flags are set so that a tap outside the dialog or the back key dismisses it without
        // saving.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration follows the started state, and every onStart is paired with the unregister
        // in onStop. Geocoding results posted while the fragment is stopped are therefore not
        // delivered here.
        Events.DATA.register(this);
    }

    @Override
    public void onStop() {
        Events.DATA.unregister(this);
        super.onStop();
    }

    /**
     * When the geocoding request completes, display it.
     * @param event The event.
     */
    public void onEventMainThread(@NotNull final GeocodingResultEvent event) {
        // The time is checked again here because a newer camera move may have started after the
        // event was created. Only the reply to the latest request replaces the text.
        if(mRequestTime.get() == event.time) {
            mTextView.setText(event.result);
        }
    }

    /**
     * Geocoding ignored event.
     */
    private enum GeocodingIgnoreEvent implements Events.Event {
        /**
         * A single shared event returned for ignored or failed lookups; this class declares no
         * handler for it.
         */
        INSTANCE
    }

    /**
     * Geocoding result event.
     */
    private class GeocodingResultEvent implements Events.Event {
        /**
         * time is the request's start time, used as the match token against mRequestTime. result
         * is a non-empty place name.
         */
        public final long time;
        public final String result;
        public GeocodingResultEvent(final long time, @NotNull final String result) {
            this.time = time;
            this.result = result;
        }
    }

    /**
     * The customized version of MapViewV2.
     * @param <T> The item type expected in the mapview.
     */
    public static class LocateMeMapView<T> extends MapViewV2<T> {

        /**
         * Construct a new LocateMeMapView.
         * @param context The context to inflate this view in.
         */
        public LocateMeMapView(@NotNull final Context context) {
            // Inflates the locate-me map layout, which holds the center, geocoder, ok and cancel
            // views that onCreateView looks up.
            super(context, R.layout.mapview_v2_locate_me);
        }

        @NotNull
        @Override
        protected String getMarkerKey(@NotNull final T object) {
            // Each marker is keyed by its item's string form, so two items with equal toString
            // values share a key.
            return object.toString();
        }

        @Override
        protected boolean getForceUseRealMarkers() {
            // Returns true in every case, so the base map view is always told to use real markers.
            return true;
        }
    }
}
