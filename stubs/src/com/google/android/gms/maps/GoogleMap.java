// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. The map keeps its markers,
// shapes, camera, settings and listeners in memory and draws nothing; it reports camera changes
// on the main thread, as the real map does once a move is shown.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    /**
     * Zoom range of the real map's normal type.
     */
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    /**
     * Polylines, polygons, circles and tile overlays.
     */
    private final List<Object> mShapes = new ArrayList<>();
    private CameraPosition mCamera = CameraPosition.fromLatLngZoom(new LatLng(0D, 0D), MIN_ZOOM);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mTraffic = false;
    private boolean mIndoor = true;
    private boolean mMyLocation = false;
    private LocationSource mLocationSource = null;
    private InfoWindowAdapter mInfoWindowAdapter = null;
    private OnCameraChangeListener mCameraChangeListener = null;
    private OnMapClickListener mMapClickListener = null;
    private OnMapLongClickListener mMapLongClickListener = null;
    private OnMarkerClickListener mMarkerClickListener = null;
    private OnMarkerDragListener mMarkerDragListener = null;

    private final Runnable mCameraChanged = new Runnable() {
        @Override
        public void run() {
            OnCameraChangeListener listener = mCameraChangeListener;
            if (listener != null)
                listener.onCameraChange(mCamera);
        }
    };

    /**
     * No "my location" dot is drawn, so the fixes of the location source go nowhere.
     */
    private final LocationSource.OnLocationChangedListener mLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
        }
    };

    GoogleMap(View view) {
        mView = view;
        // As the real map, reports the camera once the view has a size, and again when it changes.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                    postCameraChange();
            }
        });
    }

    private void postCameraChange() {
        mHandler.removeCallbacks(mCameraChanged);
        mHandler.post(mCameraChanged);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(mShapes);
        mShapes.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon();
        mShapes.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle();
        mShapes.add(circle);
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay();
        mShapes.add(overlay);
        return overlay;
    }

    public void clear() {
        mMarkers.clear();
        mShapes.clear();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /**
     * The move is done at once and reported on the main thread. The zoom stays in the map's range.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.apply(mCamera);
        mCamera = CameraPosition.fromLatLngZoom(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)));
        postCameraChange();
    }

    /**
     * Nothing is drawn, so there is no animation: the camera moves at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), mView.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setTrafficEnabled(boolean enabled) {
        mTraffic = enabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        mIndoor = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocation;
    }

    /**
     * As the real map, the location source is active while "my location" is enabled.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == mMyLocation)
            return;

        mMyLocation = enabled;
        if (mLocationSource != null) {
            if (enabled)
                mLocationSource.activate(mLocationListener);
            else
                mLocationSource.deactivate();
        }
    }

    public void setLocationSource(LocationSource source) {
        if (mMyLocation && mLocationSource != null)
            mLocationSource.deactivate();

        mLocationSource = source;

        if (mMyLocation && source != null)
            source.activate(mLocationListener);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mMarkerDragListener = listener;
    }

    /**
     * Test hook: the markers on the map, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    /**
     * Test hook: a tap on the marker. Unless the listener consumes it, the real map's default
     * follows: the info window shows and the camera moves to the marker.
     */
    public void performMarkerClick(Marker marker) {
        OnMarkerClickListener listener = mMarkerClickListener;
        if (listener == null || !listener.onMarkerClick(marker)) {
            marker.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    /**
     * Test hook: a tap on the map away from any marker.
     */
    public void performMapClick(LatLng point) {
        OnMapClickListener listener = mMapClickListener;
        if (listener != null)
            listener.onMapClick(point);
    }
}
