/*
 * Wraps a map inside a frame layout and keeps it in sync with an adapter of located items,
 * free-form shapes and the user's position. The nested map fragment finds its enclosing MapViewV2
 * on resume and calls initMap, which wires listeners and calls updateMap. updateMap clears the map
 * and redraws the shapes; unless real markers are forced, it also adds one gray dot per item,
 * indexed in a point quad tree, plus a hidden pool of reusable markers. After each camera move
 * settles, updateMarkers searches the tree for the usable screen area and picks real markers or
 * dots with hysteresis, and onItemsFetched hands pool markers to visible items with a fade-in.
 * Camera, selection and fit requests made before a map exists are stored in fields and applied by
 * initMap or updateMap.
 */
package fr.talrira.ui.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.quadtree.PointQuadTree;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.Locations.Coordinates;
import fr.talrira.core.NotNull;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Person;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.views.ListingView;
import fr.talrira.ui.views.helpers.MapView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract base class for a google map wrapper view.
 *
 * Use setAdapter and implement the methods you need. You have to give meaningful implementations of:
 * - hashCode()
 * - equals()
 *
 * for the class you give as template parameter to properly distinguish markers.
 *
 * @param <T> the class of the underlying elements to display.
 */
public abstract class MapViewV2<T> extends AttachDetachFrameLayout {
    /**
     * Counter for generated view ids where View.generateViewId cannot be used; generateContainerId
     * advances it atomically.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * Lower edge of the hysteresis band in updateMarkers: real markers come back when at most this
     * many items are in view.
     */
    private static final int MARKERS_LIMIT_LOW = 30;
    /**
     * Upper edge of the hysteresis band: above this many items in view, real markers give way to
     * dots. It is also the number of hidden pool markers updateMap creates and the initial
     * capacity of the lookups.
     */
    private static final int MARKERS_LIMIT_HIGH = 80;
    /**
     * Starting value of mZoom, which getZoom returns while no map is attached.
     */
    private static final float DEFAULT_ZOOM = 10f;

    /**
     * Posted on the MAPVIEW bus by updateRealMarkers when the too-many-dots state changes;
     * onEventMainThread shows or hides the dots_display_message view in response.
     */
    private static enum DotsDisplayEvent implements Events.Event {
        DOTS_SHOWN,
        DOTS_HIDDEN,
    }

    /**
     * Quad tree entry tying an item to its position, with latitude as the x coordinate and
     * longitude as y; updateMarkers builds its search bounds in the same order.
     */
    private static class Pt<T> implements PointQuadTree.Item {
        public final T item;

        public Pt(@NotNull T item, double latitude, double longitude) {
            this.item = item;
            mPoint = new com.google.maps.android.geometry.Point(latitude, longitude);
        }

        private final com.google.maps.android.geometry.Point mPoint;

        @Override
        public com.google.maps.android.geometry.Point getPoint() {
            return mPoint;
        }
    }

    /**
     * Animates the hand-over from an item's dot to its real marker; FadeInAnimation is the
     * implementation used by initMap.
     */
    private interface Animation {
        public void add(@NotNull Marker pin, @NotNull Marker dot);
        public void remove(@NotNull Marker pin);
    }


    /**
     * Supplies the items, their coordinates and icons; the view registers a DataSetObserver so
     * every data change rebuilds the map and refits the camera.
     */
    public static interface MapAdapter<T> {
        /**
         * Marker icon with its anchor, given either as a drawable resource or as a bitmap. A
         * drawableRes of 0 is how callers pick the bitmap form, and u and v are the anchor
         * fractions passed to setAnchor or anchor.
         */
        public static class AnchoredDrawable {
            public final int drawableRes;
            public final Bitmap bitmap;
            public final float u;
            public final float v;

            public AnchoredDrawable(int drawableRes, float u, float v) {
                this.bitmap = null;
                this.drawableRes = drawableRes;
                this.u = u;
                this.v = v;
            }

            public AnchoredDrawable(@NotNull Bitmap bitmap, float u, float v) {
                this.bitmap = bitmap;
                this.drawableRes = 0;
                this.u = u;
                this.v = v;
            }
        }

        /**
         * Marks an icon whose final image lives at a URL: after the placeholder is set, the marker
         * and URL go to MapView.Helper, and onEvent(DynamicMarkerReadyEvent) later swaps the icon
         * in.
         */
        public static interface Dynamic {
            public @NotNull String getImageUrl();
        }

        public static class DynamicAnchoredDrawable extends AnchoredDrawable implements Dynamic {
            public DynamicAnchoredDrawable(int drawableRes, float u, float v, @NotNull String url) {
                super(drawableRes, u, v);
                mUrl = url;
            }
            public DynamicAnchoredDrawable(@NotNull Bitmap bitmap, float u, float v, @NotNull String url) {
                super(bitmap, u, v);
                mUrl = url;
            }

            private final String mUrl;

            @Override
            public @NotNull String getImageUrl() {
                return mUrl;
            }
        }

        public void registerDataSetObserver(@NotNull DataSetObserver observer);
        public void unregisterDataSetObserver(@NotNull DataSetObserver observer);

        public int getCount();
        public T getItem(int position);
        /**
         * Positional lookup used when building dots and fitting; a null result makes every caller
         * skip the item.
         */
        public Coordinates getCoordinates(int position);
        /**
         * Item-based lookup used when pool markers are assigned and on selection; a null result
         * skips the item.
         */
        public Coordinates getCoordinates(@NotNull T item);
        /**
         * Icon for the normal or selected state. A null result leaves a reused marker's icon as it
         * was and, in forced-real mode, gives the item no marker at all.
         */
        public AnchoredDrawable getMarkerItemDrawable(@NotNull T item, boolean selected);

        /**
         * Inset for updateMarkers: the search area starts this many pixels below the top and half
         * of it in from each side, so markers that would be clipped stay dots.
         */
        public int getMarkerHeight();
        /**
         * Pixels cut from the bottom of the search area in updateMarkers.
         */
        public int getMarkerAreaBottomPadding();
    }

    /**
     * Returns one inflated empty layout for every marker, so showInfoWindow marks a marker as
     * shown without drawing the map's default bubble; getInfoContents only matters when
     * getInfoWindow returns null.
     */
    private class EmptyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private View mView = null;

        @Override
        public View getInfoWindow(@NotNull Marker marker) {
            Context context = getContext();
            assert context != null;

            // The layout is inflated on first use and reused for all later markers.
            if (mView == null)
                mView = View.inflate(context, R.layout.empty, null);

            return mView;
        }

        @Override
        public View getInfoContents(@NotNull Marker marker) {
            return null;
        }
    }

    /**
     * Cross-fades each newly assigned pin in while its dot fades out over 600 ms, advancing one
     * animation frame at a time by reposting itself.
     */
    private class FadeInAnimation implements Animation, Runnable {
        @Override
        public void run() {
            long now = System.currentTimeMillis();

            boolean stop = true;

            // Iterates over an array copy of the entries because finished pins are removed from
            // markers during the loop, which a live iterator would not allow.
            for (Map.Entry<Marker, Long> entry : markers.entrySet().toArray(new Map.Entry[markers.size()])) {
                Marker marker = entry.getKey();
                Long t = entry.getValue();

                // A zero timestamp means the pin was added since the last frame. It is stamped 20
                // ms in the past so the next frame already shows some progress, and the loop keeps
                // running.
                if (t == 0L) {
                    t = now - 20L;
                    markers.put(marker, t);
                    stop = false;
                } else {
                    Marker dot = mLookup.get(marker);
                    // Progress is elapsed time over 600 ms: 300 ms after the stamp both pin and
                    // dot are at alpha 0.5. Past 600 ms the pin becomes opaque, the dot is hidden
                    // with its alpha reset for later reuse, and both maps drop the pin.
                    float alpha = (now - t) / 600f;
                    if (alpha > 1f) {
                        marker.setAlpha(1f);
                        dot.setVisible(false);
                        dot.setAlpha(1f);
                        markers.remove(marker);
                        mLookup.remove(marker);
                    } else {
                        marker.setAlpha(alpha);
                        dot.setAlpha(1f - alpha);
                        if (stop)
                            stop = false;
                    }
                }
            }

            // Reschedules on the next animation frame while any entry is still pending or fading;
            // once every entry has finished, the loop stops.
            if (!stop)
                ViewCompat.postOnAnimation(MapViewV2.this, this);
        }

        /**
         * Pins being animated, mapped to their start time in milliseconds, or to 0 when not yet
         * started.
         */
        public final Map<Marker, Long> markers = new HashMap<>(MARKERS_LIMIT_HIGH);
        /**
         * Dot belonging to each animated pin, needed to fade and then hide it.
         */
        private final Map<Marker, Marker> mLookup = new HashMap<>(MARKERS_LIMIT_HIGH);

        @Override
        public void add(@NotNull Marker pin, @NotNull Marker dot) {
            pin.setAlpha(0f);
            dot.setAlpha(1f);
            markers.put(pin, 0L);
            mLookup.put(pin, dot);
            // Only the first entry starts the loop; later entries join the run already scheduled.
            if (markers.size() == 1) {
                run();
            }
        }

        @Override
        public void remove(@NotNull Marker pin) {
            if (markers.remove(pin) != null) {
                pin.setAlpha(1f);
                mLookup.get(pin).setAlpha(0f);
                mLookup.remove(pin);
            }
        }
    }

    // Holds view settings when the view is destroyed during orientation changes
    public static class SavedState extends BaseSavedState {
        /**
         * The private constructor reads latitude, longitude and zoom in the same order
         * writeToParcel writes them, so both must change together.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(@NotNull Parcel in) {
                return new SavedState(in);
            }

            @NotNull
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Camera target and zoom, narrowed to floats for the parcel.
         */
        private final float latitude;
        private final float longitude;
        private final float zoom;

        public SavedState(Parcelable superState, float latitude, float longitude, float zoom) {
            super(superState);

            this.latitude = latitude;
            this.longitude = longitude;
            this.zoom = zoom;
        }

        @Override
        public void writeToParcel(@NotNull Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(latitude);
            out.writeFloat(longitude);
            out.writeFloat(zoom);
        }

        private SavedState(@NotNull Parcel in) {
            super(in);
            latitude = in.readFloat();
            longitude = in.readFloat();
            zoom = in.readFloat();
        }
    }

    /**
     * Map fragment that, on resume, hands its GoogleMap to the enclosing MapViewV2 and registers
     * that view on the MAPVIEW bus. When offline map data is used, it replaces the base map with
     * locally stored tiles.
     */
    public static final class MapFragment extends SupportMapFragment {
        @Override
        public void onResume() {
            super.onResume();

            // If the fragment's view is not yet under a MapViewV2, a pre-draw listener retries on
            // each draw until the ancestor appears, then removes itself so setup runs once.
            // Returning true lets drawing proceed.
            final View view = getView();
            if (view != null) {
                MapViewV2 parent = findMapViewParent(view);

                if (parent == null) {
                    ViewTreeObserver observer = view.getViewTreeObserver();
                    assert observer != null;
                    observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            MapViewV2 parent = findMapViewParent(view);

                            if (parent != null) {
                                ViewTreeObserver observer = view.getViewTreeObserver();
                                assert observer != null;
                                observer.removeOnPreDrawListener(this);
                                if (!Events.MAPVIEW.isRegistered(parent))
                                    Events.MAPVIEW.register(parent);
                                initMapViewV2(parent);
                            }

                            return true;
                        }
                    });
                } else {
                    // Registration is guarded because onAttached may already have registered the
                    // same view.
                    if (!Events.MAPVIEW.isRegistered(parent))
                        Events.MAPVIEW.register(parent);

                    initMapViewV2(parent);
                }
            }
        }

        @Override
        public void onPause() {
            // Turns the my-location layer off before pausing, so the view's LocationSource is
            // deactivated.
            GoogleMap map = getMap();
            if (map != null) {
                if (map.isMyLocationEnabled())
                    map.setMyLocationEnabled(false);
            }

            super.onPause();
        }

        @Override
        public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = super.onCreateView(inflater, container, savedInstanceState);

            // Below Jelly Bean, the first SurfaceView found depth-first under the map gets a
            // transparent background color, 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && (view instanceof ViewGroup)) {
                View surfaceView = findSurfaceView((ViewGroup) view);
                if (surfaceView != null)
                    surfaceView.setBackgroundColor(0);
            }

            return view;
        }

        /**
         * Depth-first search returning the first SurfaceView under view, or null when there is
         * none.
         */
        private View findSurfaceView(@NotNull ViewGroup view) {
            for (int i = 0; i < view.getChildCount(); i++) {
                View v = view.getChildAt(i);
                if (v instanceof SurfaceView) {
                    return v;
                } else if (v instanceof ViewGroup) {
                    v = findSurfaceView((ViewGroup) v);
                    if (v != null)
                        return v;
                }
            }

            return null;
        }

        /**
         * Climbs the parent chain recursively and returns the nearest MapViewV2 ancestor, or null
         * once the top of the chain is reached without one.
         */
        private MapViewV2 findMapViewParent(@NotNull View view) {
            View parent = (View) view.getParent();
            if (parent == null)
                parent = null;
            else if (parent instanceof MapViewV2)
                parent = (MapViewV2) parent;
            else
                parent = findMapViewParent(parent);

            return (MapViewV2) parent;
        }

        /**
         * initMap ignores a null map. When the device is offline and offline data exists, the base
         * map type is set to none and tiles come from OfflineMap for the current source. The
         * overlay options are stored in mOfflineTiles so that updateMap can re-add them after each
         * map.clear().
         */
        private void initMapViewV2(@NotNull MapViewV2 mapViewV2) {
            mapViewV2.initMap(getMap());

            final GoogleMap map = getMap();
            if (map != null && !ConnectivityReceiver.Connectivity.MANAGER.isConnected() && OfflineMap.DATA.isAvailable()) {
                final String source = App.get().getSource();
                TileProvider provider = new TileProvider() {
                    @Override
                    public Tile getTile(int x, int y, int zoom) {
                        Tile tile;

                        // A missing tile or a read failure, which is logged, yields NO_TILE; found
                        // data is wrapped as a 256 by 256 pixel tile.
                        try {
                            byte[] data = OfflineMap.DATA.getTileData(source, x, y, zoom);
                            tile = data == null ? NO_TILE : new Tile(256, 256, data);
                        } catch (Exception e) {
                            Log.e("TILES", "Failed to get tile from mbtiles.", e);
                            tile = NO_TILE;
                        }

                        return tile;
                    }
                };

                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                map.addTileOverlay(mapViewV2.mOfflineTiles = new TileOverlayOptions().tileProvider(provider).zIndex(-1f));
            }
        }

        /**
         * Only a direct MapViewV2 parent is cleared, which saves the camera into mCenter and mZoom
         * and drops the map. The keep-screen-on flag that auto-centering may have set is cleared
         * as well.
         */
        @Override
        public void onDestroyView() {
            View view = getView();

            if (view != null) {
                View parent = (View) view.getParent();
                if (parent instanceof MapViewV2)
                    ((MapViewV2) parent).clearMap();
            }

            final Window window = ((Activity) getContext()).getWindow();
            if (window != null)
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            super.onDestroyView();
        }
    }

    /**
     * Receives the newly selected item, or null when the selection is cleared.
     */
    public static interface OnSelectionChangedListener<T> {
        public void onSelectionChanged(T item);
    }

    /**
     * selected is true when the clicked item was already selected, and on performItemClick; it is
     * false on a first selection. Only performItemClick uses the return value.
     */
    public static interface OnMarkerClickListener<T> {
        public boolean onMarkerItemClick(@NotNull T item, boolean selected);
    }

    /**
     * Called 100 ms after the last camera change event, after markers have been refreshed.
     */
    public static interface OnCameraChangedListener {
        public void onCameraChanged(float latitude, float longitude, float zoom);
    }


    /**
     * Uses the given view id and inflates layoutId as the single child.
     */
    protected MapViewV2(@NotNull Context context, int id, int layoutId) {
        super(context);

        setId(id);

        createContent(context, layoutId);
    }

    /**
     * Inflation constructor; it always assigns a generated id, replacing any id set through attrs.
     */
    protected MapViewV2(@NotNull Context context, AttributeSet attrs, int layoutId) {
        super(context, attrs);

        setId(generateContainerId());

        createContent(context, layoutId);
    }

    public MapViewV2(@NotNull Context context, int layoutId) {
        this(context, generateContainerId(), layoutId);
    }

    public void setVisibilityFilterBarPlaceholder(int visibility) {
        View placeholder = findViewById(R.id.filterBarPlaceholder);
        if (placeholder != null)
            placeholder.setVisibility(visibility);
    }

    /**
     * Triggers the marker listener as if an already selected item were clicked; returns false when
     * no listener is set.
     */
    public boolean performItemClick(@NotNull T item) {
        OnMarkerClickListener<T> listener = mMarkerListener;
        return listener != null && listener.onMarkerItemClick(item, true);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener<T> listener) {
        mSelectionListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener<T> listener) {
        mMarkerListener = listener;
    }

    public void setOnCameraChangedListener(OnCameraChangedListener listener) {
        mCameraListener = listener;
    }

    /**
     * mHidden is recomputed from the current visibility. When the view is visible, my-location was
     * requested and a map exists, a fresh LocationSource is installed, the layer is enabled and
     * auto-centering restarts.
     */
    @Override
    protected void onAttached() {
        mDetached = false;
        mHidden = getVisibility() != View.VISIBLE;

        if (!Events.MAPVIEW.isRegistered(this))
            Events.MAPVIEW.register(this);

        if (!mHidden && mMyLocation && mMap != null) {
            // The source registers for geolocation events and active updates only on its first
            // activation. It then pushes a cached fix no older than one hour (60*60*1000 =
            // 3,600,000 ms) if one exists.
            mMap.setLocationSource(new LocationSource() {
                private LocationSource.OnLocationChangedListener mListener = null;

                @Override
                public void activate(@NotNull LocationSource.OnLocationChangedListener onLocationChangedListener) {
                    if (mListener == null) {
                        Events.GEOLOCATION.register(this);
                        Locations.LISTENER.registerActive();
                    }

                    mListener = onLocationChangedListener;

                    Location l = Locations.LISTENER.getLocation(new Date().getTime(), 60L * 60L * 1000L);
                    if (l != null)
                        mListener.onLocationChanged(l);
                }

                @Override
                public void deactivate() {
                    if (mListener != null) {
                        Events.GEOLOCATION.unregister(this);
                        Locations.LISTENER.unregisterActive();
                        mListener = null;
                    }
                }

                // Reached through the GEOLOCATION bus; each event forwards the latest cached fix
                // while the source is active.
                @SuppressWarnings("unused")
                public void onEvent(@NotNull Locations.Event event) {
                    if (mListener != null) {
                        Location l = Locations.LISTENER.getLocation(new Date().getTime(), 60L * 60L * 1000L);
                        if (l != null)
                            mListener.onLocationChanged(l);
                    }
                }
            });
            mMap.setMyLocationEnabled(true);
            if (mAutoCenter)
                setAutoCenterOnMyLocation(true);
        }
    }

    /**
     * Cancels a pending resize refit, leaves the event bus and turns the location layer and source
     * off, so no location updates arrive while detached; onAttached restores them.
     */
    @Override
    protected void onDetached() {
        removeCallbacks(mResizeCallback);

        Events.MAPVIEW.unregister(this);

        mDetached = true;

        if (mMap != null) {
            mMap.setMyLocationEnabled(false);
            mMap.setLocationSource(null);
        }
    }

    /**
     * The location layer is on only when the view is visible, attached and my-location was
     * requested, and a map exists; in every other case an existing map has it turned off.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        mHidden = visibility != View.VISIBLE;
        if (!mHidden && !mDetached && mMyLocation && mMap != null) {
            mMap.setMyLocationEnabled(true);
            if (mAutoCenter)
                setAutoCenterOnMyLocation(true);
        } else if (mMap != null) {
            mMap.setMyLocationEnabled(false);
        }
    }

    /**
     * Moves the data observer from the old adapter to the new one and rebuilds the map at once;
     * with a null adapter only shapes are drawn.
     */
    public void setAdapter(MapAdapter<T> adapter) {
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);

        mAdapter = adapter;

        if (mAdapter != null)
            mAdapter.registerDataSetObserver(mObserver);

        updateMap();
    }

    public MapAdapter<T> getAdapter() {
        return mAdapter;
    }

    /**
     * Copies the camera target and zoom into mCenter and mZoom before dropping the map, so
     * getCenter, getZoom and a later initMap keep the position. Registered shapes are forgotten
     * too, and the null lookups make fit and selectItem defer until a new map arrives.
     */
    public void clearMap() {
        if (mMap != null) {
            mMap.clear();
            mMap.setOnMarkerClickListener(null);
            CameraPosition position = mMap.getCameraPosition();
            mZoom = position.zoom;
            mCenter = position.target;
            mMap.setOnMapClickListener(null);
            mMap.setOnMapLongClickListener(null);
            mMap.setOnMarkerDragListener(null);
        }

        mShapes.clear();

        mMap = null;
        mItemLookup = null;
        mMarkerLookup = null;
        mDotLookup = null;
        mDisabledDots = null;
        mQuadTree = null;
    }

    /**
     * Falls back to the stored center while no map exists; that value stays null until a center is
     * set or a map is cleared.
     */
    public LatLng getCenter() {
        return mMap == null ? mCenter : mMap.getCameraPosition().target;
    }

    public float getZoom() {
        return mMap == null ? mZoom : mMap.getCameraPosition().zoom;
    }

    public void zoomIn() {
        if (mMap != null)
            mMap.animateCamera(CameraUpdateFactory.zoomBy(.5f));
    }

    public void zoomOut() {
        if (mMap != null) {
            mZoom -= .5f;
            mMap.animateCamera(CameraUpdateFactory.zoomBy(-.5f));
        }
    }

    /**
     * Each camera setter stores its values first; with no map yet, initMap applies them once a
     * center is known, and otherwise the camera moves or animates at once.
     */
    public void setCenter(float latitude, float longitude, boolean animate) {
        mCenter = new LatLng(latitude, longitude);

        if (mMap != null) {
            CameraUpdate move = CameraUpdateFactory.newLatLng(mCenter);

            if (animate)
                mMap.animateCamera(move);
            else
                mMap.moveCamera(move);
        }
    }

    public void setZoom(float zoom, boolean animate) {
        mZoom = zoom;

        if (mMap != null) {
            CameraUpdate move = CameraUpdateFactory.zoomTo(zoom);

            if (animate)
                mMap.animateCamera(move);
            else
                mMap.moveCamera(move);
        }
    }

    /**
     * Converts the spans with zoomLevel at the current center's latitude, or at 45 degrees with no
     * center. zoomLevel keeps the current mZoom when there is no map or the view is not measured.
     */
    public void setZoom(float latRadiusKm, float lngRadiusKm, boolean animate) {
        mZoom = zoomLevel(mCenter == null ? 45f : (float) mCenter.latitude, latRadiusKm, lngRadiusKm);

        if (mMap != null) {
            CameraUpdate move = CameraUpdateFactory.zoomTo(mZoom);

            if (animate)
                mMap.animateCamera(move);
            else
                mMap.moveCamera(move);
        }
    }

    public void setCenterAndZoom(float latitude, float longitude, float zoom, boolean animate) {
        mCenter = new LatLng(latitude, longitude);
        mZoom = zoom;

        if (mMap != null) {
            CameraUpdate move = CameraUpdateFactory.newLatLngZoom(mCenter, zoom);

            if (animate)
                mMap.animateCamera(move);
            else
                mMap.moveCamera(move);
        }
    }

    /**
     * mCenter is assigned just before, so zoomLevel uses the given latitude here.
     */
    public void setCenterAndZoom(float latitude, float longitude, float latRadiusKm, float lngRadiusKm, boolean animate) {
        mCenter = new LatLng(latitude, longitude);
        mZoom = zoomLevel(mCenter == null ? 45f : (float) mCenter.latitude, latRadiusKm, lngRadiusKm);

        if (mMap != null) {
            CameraUpdate move = CameraUpdateFactory.newLatLngZoom(mCenter, mZoom);

            if (animate)
                mMap.animateCamera(move);
            else
                mMap.moveCamera(move);
        }
    }

    public void setCenter(float latitude, float longitude) {
        setCenter(latitude, longitude, false);
    }

    public void setZoom(float zoom) {
        setZoom(zoom, false);
    }

    public void setZoom(float latRadiusKm, float lngRadiusKm) {
        setZoom(latRadiusKm, lngRadiusKm, false);
    }

    public void setCenterAndZoom(float latitude, float longitude, float zoom) {
        setCenterAndZoom(latitude, longitude, zoom, false);
    }

    public void setCenterAndZoom(float latitude, float longitude, float latRadiusKm, float lngRadiusKm) {
        setCenterAndZoom(latitude, longitude, latRadiusKm, lngRadiusKm, false);
    }

    public boolean isSatellite() {
        return mSatellite;
    }

    /**
     * Hybrid when true, normal otherwise; the layers button toggles this.
     */
    public void setSatellite(boolean satellite) {
        mSatellite = satellite;
        if (mMap != null)
            mMap.setMapType(mSatellite ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
    }

    public boolean isTraffic() {
        return mTraffic;
    }

    public void setTraffic(boolean traffic) {
        mTraffic = traffic;
        if (mMap != null)
            mMap.setTrafficEnabled(mTraffic);
    }

    public boolean isCompass() {
        return mCompass;
    }

    public void setCompass(boolean compass) {
        mCompass = compass;
        if (mMap != null)
            mMap.getUiSettings().setCompassEnabled(!mCompass);
    }

    public void addShape(@NotNull Object shape) {
        addShape(shape, false);
    }

    /**
     * mShapes maps each shape description to the object it produced on the map, or to null while
     * no map exists; updateMap redraws every key after each clear. A LatLng becomes a small
     * centered dot marker. Unless skipUpdate is true, the whole map is rebuilt at once, so several
     * additions can pass true and rebuild once.
     */
    public void addShape(@NotNull Object shape, boolean skipUpdate) {
        if  (mMap == null) {
            mShapes.put(shape, null);
        } else {
            if (shape instanceof PolygonOptions)
                mShapes.put(shape, mMap.addPolygon((PolygonOptions) shape));
            else if (shape instanceof PolylineOptions)
                mShapes.put(shape, mMap.addPolyline((PolylineOptions) shape));
            else if (shape instanceof CircleOptions)
                mShapes.put(shape, mMap.addCircle((CircleOptions) shape));
            else if (shape instanceof MarkerOptions)
                mShapes.put(shape, mMap.addMarker((MarkerOptions) shape));
            else if (shape instanceof LatLng) {
                mShapes.put(shape, mMap.addMarker(
                    new MarkerOptions().anchor(.5f, .5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.mapv2_dot))
                        .position((LatLng) shape)
                ));
            }
        }
        if (!skipUpdate)
            updateMap();
    }

    public void removeShape(@NotNull Object shape) {
        removeShape(shape, false);
    }

    /**
     * Hook for clicks on markers that carry no item; returning true consumes the click.
     */
    protected boolean onGenericMarkerClicked(@NotNull Marker m) {
        return false;
    }

    /**
     * Lets a subclass take clicks on item-less markers; returning true shows the marker's info
     * window and skips the default zoom-in.
     */
    protected boolean interceptMarkerClicked(@NotNull Marker marker) {
        return false;
    }

    /**
     * Only the registry entry is removed; the drawn object leaves the map when updateMap clears
     * and redraws, so with skipUpdate it stays visible until the next rebuild.
     */
    public void removeShape(@NotNull Object shape, boolean skipUpdate) {
        mShapes.remove(shape);
        if (!skipUpdate)
            updateMap();
    }

    /**
     * Removes a drawn polyline from both the map and the registry without a rebuild; nothing
     * happens if those options were never drawn.
     */
    public void removePolylineFromMap(PolylineOptions polylineOptions) {
        Object p = mShapes.get(polylineOptions);
        if (p instanceof Polyline) {
            mShapes.remove(polylineOptions);
            ((Polyline)p).remove();
        }
    }

    /**
     * null has no marker, so selectItem clears the selection and notifies the listener with null,
     * or stores null while no map exists.
     */
    public void deselectAll() {
        selectItem(null);
    }

    /**
     * External selections use inner=false, which opens the info window and may move the camera.
     */
    public void selectItem(T item) {
        selectItem(item, false);
    }

    public T getSelectedItem() {
        return mSelectedItem;
    }

    public boolean isAutoCenterOnMyLocation() {
        return mAutoCenter;
    }

    /**
     * Beyond storing the flag, nothing happens unless my-location is enabled. Turning it on
     * centers on the current fix at zoom 13 or more (13 with no map; a current zoom of 15 stays 15
     * and 10 becomes 13) and starts the one-second recentering loop. Turning it off stops the loop
     * and clears keep-screen-on on the owning activity.
     */
    public void setAutoCenterOnMyLocation(boolean autoCenter) {
        mAutoCenter = autoCenter;
        if (mMyLocation) {
            if (mAutoCenter) {
                Location location = getMyLocation();
                if (location != null) {
                    float latitude = (float)location.getLatitude();
                    float longitude = (float)location.getLongitude();
                    if (!Float.isNaN(latitude) && !Float.isNaN(longitude))
                        setCenterAndZoom(latitude, longitude, mMap == null ? 13f : Math.max(13f, mMap.getCameraPosition().zoom), true);
                }
                removeCallbacks(mCenterOnUserDelayed);
                postDelayed(mCenterOnUserDelayed, 1000L);
            } else {
                removeCallbacks(mCenterOnUserDelayed);
                // The activity is the context itself or a ContextWrapper's base context; any other
                // context only logs an error.
                Activity activity;
                if (getContext() instanceof Activity)
                    activity = (Activity)getContext();
                else if (getContext() instanceof ContextWrapper)
                    activity = (Activity)(((ContextWrapper) getContext()).getBaseContext());
                else {
                    Log.e("MapViewV2", "error : fail to cast to Activity");
                    return;
                }

                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * The flag is kept either way, so attach and visibility changes can apply it later; the layer
     * is enabled only while attached and visible.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (mMap == null)
            mMyLocation = enabled;
        else if (mMap != null) {
            mMyLocation = enabled;
            mMap.setMyLocationEnabled(!mDetached && !mHidden && enabled);
            if (enabled && mAutoCenter)
                setAutoCenterOnMyLocation(true);
        }
    }

    /**
     * Returns null unless a map exists, my-location was requested and the layer is on; otherwise a
     * cached fix up to one hour old is accepted.
     */
    public Location getMyLocation() {
        return mMap == null || !mMyLocation || !mMap.isMyLocationEnabled() ? null :
                Locations.LISTENER.getLocation(
                new Date().getTime(), 60L * 60L * 1000L// one hour cache
                );
    }

    public void fit(boolean includeUserMarker) {
        fit(includeUserMarker, false);
    }

    /**
     * Subclass filter deciding which registered shapes count when fitting.
     */
    protected boolean fitOn(Object shape) {
        return true;
    }

    /**
     * Without a map or lookups, the request is stored and replayed at the end of updateMap. Bounds
     * are gathered in a RectF whose x axis is latitude (left and right) and y axis is longitude
     * (top and bottom), so width() is the latitude span and centerX() the center latitude.
     */
    public void fit(boolean includeUserMarker, boolean animate) {
        mIncludeUserMarker = includeUserMarker;

        if (mMap == null || mItemLookup == null) {
            mFitOnInit = true;
            mFitOnInitIncludesUserMarkers = includeUserMarker;
            return;
        }

        RectF rect = null;

        for (Object shape : mShapes.keySet().toArray()) {
            if (!fitOn(shape)) continue;

            if (shape instanceof PolygonOptions) {
                PolygonOptions polygon = (PolygonOptions) shape;
                for (LatLng point : polygon.getPoints())
                    rect = grow(rect, point);
            } else if (shape instanceof PolylineOptions) {
                PolylineOptions polyline = (PolylineOptions) shape;
                for (LatLng point : polyline.getPoints())
                    rect = grow(rect, point);
            } else if (shape instanceof CircleOptions) {
                CircleOptions circle = (CircleOptions) shape;
                double radius = circle.getRadius();

                LatLng center = circle.getCenter();
                // A circle contributes the four points at its radius to the north, east, south and
                // west, at headings 0, 90, 180 and 270 degrees.
                rect = grow(rect, SphericalUtil.computeOffset(center, radius, 0));
                rect = grow(rect, SphericalUtil.computeOffset(center, radius, 90));
                rect = grow(rect, SphericalUtil.computeOffset(center, radius, 180));
                rect = grow(rect, SphericalUtil.computeOffset(center, radius, 270));
            } else if (shape instanceof MarkerOptions) {
                MarkerOptions marker = (MarkerOptions) shape;
                rect = grow(rect, marker.getPosition());
            } else if (includeUserMarker && shape instanceof LatLng) {
                rect = grow(rect, (LatLng) shape);
            }
        }

        MapAdapter<T> adapter = mAdapter;

        if (adapter != null) {
            for (int i = 0, n = adapter.getCount(); i < n; i++) {
                Coordinates coordinates = adapter.getCoordinates(i);
                if (coordinates != null)
                    rect = grow(rect, coordinates.latitude, coordinates.longitude);
            }
        }

        if (includeUserMarker && mMyLocation)  {
            Location location = Locations.LISTENER.getLocation(new Date().getTime(), 60L * 60L * 1000L);// one hour cache
            if (location != null) {
                float latitude = (float) location.getLatitude();
                float longitude = (float) location.getLongitude();
                if (!Float.isNaN(latitude) && !Float.isNaN(longitude))
                    rect = grow(rect, latitude, longitude);
            }
        }

        // With nothing to fit, the rect is the source's configured center grown by half its extent
        // on each side. A negative inset grows the rect, so an extent of 2 degrees gives the
        // center plus or minus 1.
        if (rect == null) {
            final String source = App.get().getSource();
            rect = new RectF(
                App.Geolocation.CENTER.getLatitude(source), App.Geolocation.CENTER.getLongitude(source),
                App.Geolocation.CENTER.getLatitude(source), App.Geolocation.CENTER.getLongitude(source)
            );

            rect.inset(App.Geolocation.EXTENT.getLatitude(source) / -2f, App.Geolocation.EXTENT.getLongitude(source) / -2f);

        }

        // While auto-centering, the user's position is added and the rect is made symmetric around
        // it, so the user ends up in the middle. Latitudes 48 to 50 with the user at 48.5 give a
        // distance of 1.5 and a range of 47 to 50.
        if (mAutoCenter && mMyLocation)  {
            Location location = Locations.LISTENER.getLocation(new Date().getTime(), 60L * 60L * 1000L);// one hour cache
            if (location != null) {
                float latitude = (float) location.getLatitude();
                float longitude = (float) location.getLongitude();
                if (!Float.isNaN(latitude) && !Float.isNaN(longitude)) {
                    rect = grow(rect, latitude, longitude);

                    float dlat = rect.width();
                    float dlng = rect.height();

                    if (dlat > 0.00001) {
                        float dist = Math.max(Math.abs(rect.left - latitude), Math.abs(rect.right - latitude));
                        rect.left = latitude - dist;
                        rect.right = latitude + dist;
                    }

                    if (dlng > 0.00001) {
                        float dist = Math.max(Math.abs(rect.top - longitude), Math.abs(rect.bottom - longitude));
                        rect.top = longitude - dist;
                        rect.bottom = longitude + dist;
                    }
                }
            }
        }

        // A single point, with a span below 0.00001, gets a fixed 0.001 span. Otherwise both spans
        // are scaled by 1.6 for a margin: 2 and 3 degrees become 3.2 and 4.8, which
        // setCenterAndZoom hands to zoomLevel.
        float dlat = rect.width();
        float dlng = rect.height();

        if (dlat < 0.00001 || dlng < 0.00001)
            setCenterAndZoom(rect.centerX(), rect.centerY(), 0.001f, 0.001f, animate);
        else
            setCenterAndZoom(rect.centerX(), rect.centerY(), dlat * 1.6f, dlng * 1.6f, animate);
    }

    /**
     * Gestures follow the enabled state; while disabled, marker clicks are routed to performClick
     * instead.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mMap != null)
            adjustSettings(mMap.getUiSettings(), enabled);
    }



    /**
     * Shape descriptions (polygon, polyline, circle or marker options, or a LatLng) mapped to
     * their drawn map objects, or to null until drawn.
     */
    protected final Map<Object, Object> mShapes = new HashMap<>(4);
    /**
     * Whether the user's location was requested; the layer itself is further gated by mDetached
     * and mHidden.
     */
    private boolean mMyLocation = false;

    protected GoogleMap mMap = null;
    /**
     * Marker to item for every real and pool marker. A key with a null value is a free pool
     * marker, and dot markers are not in this map.
     */
    protected Map<Marker, T> mItemLookup = null;
    /**
     * Item to the real marker currently assigned to it.
     */
    protected Map<T, Marker> mMarkerLookup = null;
    /**
     * Spatial index of the located items, rebuilt by updateMap; null when real markers are forced
     * or no item has coordinates.
     */
    private PointQuadTree<Pt<T>> mQuadTree = null;
    /**
     * Item to its gray dot marker.
     */
    private Map<T, Marker> mDotLookup = null;
    /**
     * Dots whose item currently has a real marker assigned.
     */
    private List<Marker> mDisabledDots = null;
    /**
     * Current display mode, chosen by updateMarkers.
     */
    private boolean mUseRealMarkers = false;
    /**
     * Starts true, so the first pass that shows dots posts DOTS_SHOWN.
     */
    private boolean mTooManyDots = true;
    private Animation mAnimations = null;
    private MapAdapter<T> mAdapter = null;
    protected LatLng mCenter = null;
    protected float mZoom = DEFAULT_ZOOM;
    private boolean mTraffic = false;
    private boolean mSatellite = false;
    private boolean mCompass = false;
    /**
     * Fit requested before the map was ready; updateMap replays it with the stored user-marker
     * flag.
     */
    private boolean mFitOnInit = false;
    private boolean mFitOnInitIncludesUserMarkers = false;
    /**
     * Selection requested before markers existed; updateMap applies it.
     */
    private T mItemToSelectOnInit = null;
    private T mSelectedItem = null;
    /**
     * Starts as detached until onAttached runs.
     */
    private boolean mDetached = true;
    private boolean mHidden = false;
    private boolean mAutoCenter = false;
    private boolean mIncludeUserMarker = false;
    /**
     * Zoom at the last full mode decision; a change of more than 0.1 triggers a new one.
     */
    private float mLastZoom = 0f;
    /**
     * Offline tile overlay options set by MapFragment and re-added after each map.clear().
     */
    private TileOverlayOptions mOfflineTiles = null;

    /**
     * Routes marker clicks. Returning true consumes a click, and false lets the map run its
     * default marker behaviour.
     */
    private GoogleMap.OnMarkerClickListener mMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(@NotNull Marker marker) {
            if (!isEnabled())
                return performClick();

            // Before the map is set up, every click goes to the generic hook.
            if (mItemLookup == null)
                return onGenericMarkerClicked(marker);

            final T item = mItemLookup.get(marker);

            // No item means a pool marker, a dot or a shape marker. Unless a subclass intercepts
            // it, the camera zooms in on it on the next main-thread message: below zoom 8 by 4
            // levels, below 11 by 3, otherwise by 2, so zoom 9.5 becomes 12.5.
            if (item == null) {
                if (getForceUseRealMarkers()) {
                    boolean ret = onGenericMarkerClicked(marker);
                    if (ret)
                        marker.showInfoWindow();
                    return ret;
                }

                if (!interceptMarkerClicked(marker)) {
                    final LatLng position = marker.getPosition();
                    final float zoom = mMap.getCameraPosition().zoom;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setCenterAndZoom((float) position.latitude, (float) position.longitude,
                                (zoom < 8f ? 4f : zoom < 11f ? 3f : 2f) + zoom, true
                            );
                        }
                    });

                    return false;
                }

                marker.showInfoWindow();
            } else {

                OnMarkerClickListener<T> listener = mMarkerListener;

                // Clicking the selected item again reports selected=true. A new item is selected
                // with inner=true, so the camera stays put, and is reported with selected=false.
                if (mSelectedItem == item) {
                    if (listener != null)
                        listener.onMarkerItemClick(item, true);

                    marker.showInfoWindow();
                } else {
                    selectItem(item, true);

                    if (listener != null)
                        listener.onMarkerItemClick(item, false);

                    marker.showInfoWindow();
                }
            }

            return true;
        }
    };

    /**
     * Runs 100 ms after the last camera change: saves the position through the hook, refreshes
     * markers for the new view, then notifies the camera listener.
     */
    private Runnable mCameraChangeDelayed = new Runnable() {
        @Override
        public void run() {
            final GoogleMap map = mMap;
            if (map != null) {
                CameraPosition position = map.getCameraPosition();
                LatLng center = position.target;
                OnCameraChangedListener listener = mCameraListener;

                savePosition(center.latitude, center.longitude, position.zoom);

                updateMarkers(map, position);

                if (listener != null)
                    listener.onCameraChanged((float)center.latitude, (float)center.longitude, position.zoom);
            }
        }
    };

    /**
     * Hook for keeping the camera position; empty by default.
     */
    protected void savePosition(double latitude, double longitude, float zoom) {
    }

    /**
     * Zoom range allowed for the map. Offline maps take the first two values from the offline
     * data, and the result is narrowed by getMinZoom and getMaxZoom, so offline levels 5 to 14
     * with the defaults give [5, 14].
     */
    private int[] getZoomExtremes(@NotNull GoogleMap map) {
        int min = 0;
        int max = 30;

        if (map.getMapType() == GoogleMap.MAP_TYPE_NONE) {
            int[] zooms = OfflineMap.DATA.getZooms(App.get().getSource());
            if (zooms != null && zooms.length > 0) {
                min = zooms[0];
                max = zooms[1];
            }
        }

        min = Math.max(getMinZoom(), min);
        max = Math.min(getMaxZoom(), max);

        return new int[] { min, max };
    }

    protected int getMaxZoom() {
        return 30;
    }

    protected int getMinZoom() {
        return 0;
    }


    /**
     * Animates the camera back into the allowed zoom range and restarts the 100 ms debounce, so
     * only the last of a burst of changes runs mCameraChangeDelayed. With no handler, as when the
     * view is not attached, nothing is scheduled.
     */
    private GoogleMap.OnCameraChangeListener mCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(@NotNull CameraPosition cameraPosition) {
            final GoogleMap map = mMap;
            if (map != null) {
                int[] extremes = getZoomExtremes(map);
                float zoom = cameraPosition.zoom;
                if (zoom < extremes[0])
                    map.animateCamera(CameraUpdateFactory.zoomTo(extremes[0]));
                else if (zoom > extremes[1])
                    map.animateCamera(CameraUpdateFactory.zoomTo(extremes[1]));

                Handler handler = getHandler();
                if (handler != null) {
                    handler.removeCallbacks(mCameraChangeDelayed);
                    handler.postDelayed(mCameraChangeDelayed, 100L);
                }
            }
        }
    };

    /**
     * Works out which located items are inside the usable screen area and whether they appear as
     * real markers or dots.
     */
    private void updateMarkers(@NotNull GoogleMap map, @NotNull CameraPosition position) {
        float zoom = position.zoom;

        final int width = getWidth();
        final int height = getHeight();
        LatLngBounds bounds;
        // Without an adapter or a measured size, the whole visible region is used. Otherwise the
        // four inset screen corners are projected and their minimum and maximum form the bounds,
        // which also covers a rotated camera.
        if (mAdapter == null || width <= 0 || height <= 0)
            bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        else  {
            int markerHeight = mAdapter.getMarkerHeight();
            int bottomPadding = mAdapter.getMarkerAreaBottomPadding();
            Projection proj = mMap.getProjection();
            LatLng p1 = proj.fromScreenLocation(new Point(markerHeight / 2, markerHeight));
            LatLng p2 = proj.fromScreenLocation(new Point(width - markerHeight / 2, markerHeight));
            LatLng p3 = proj.fromScreenLocation(new Point(markerHeight / 2, height - bottomPadding));
            LatLng p4 = proj.fromScreenLocation(new Point(width - markerHeight / 2, height - bottomPadding));
            double latMin = p1.latitude;
            double latMax = p1.latitude;
            double lngMin = p1.longitude;
            double lngMax = p1.longitude;
            if (p2.latitude < latMin) latMin = p2.latitude;
            if (p2.latitude > latMax) latMax = p2.latitude;
            if (p3.latitude < latMin) latMin = p3.latitude;
            if (p3.latitude > latMax) latMax = p3.latitude;
            if (p4.latitude < latMin) latMin = p4.latitude;
            if (p4.latitude > latMax) latMax = p4.latitude;

            if (p2.longitude < lngMin) lngMin = p2.longitude;
            if (p2.longitude > lngMax) lngMax = p2.longitude;
            if (p3.longitude < lngMin) lngMin = p3.longitude;
            if (p3.longitude > lngMax) lngMax = p3.longitude;
            if (p4.longitude < lngMin) lngMin = p4.longitude;
            if (p4.longitude > lngMax) lngMax = p4.longitude;

            bounds = new LatLngBounds(new LatLng(latMin, lngMin), new LatLng(latMax, lngMax));
        }

        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;

        Collection<Pt<T>> inbounds;

        // Without a quad tree, no item counts as in view.
        if (mQuadTree == null)
            inbounds = Collections.emptyList();
        else
            inbounds = mQuadTree.search(new Bounds(
                Math.min(ne.latitude, sw.latitude),
                Math.max(ne.latitude, sw.latitude),
                Math.min(ne.longitude, sw.longitude),
                Math.max(ne.longitude, sw.longitude)
            ));

        // Forced real markers, or no adapter, skip both the mode switching and the marker refresh.
        if (getForceUseRealMarkers() || mAdapter == null)
            mUseRealMarkers = true;
        else {
            // Hysteresis: after a zoom change, real markers are used when the adapter holds at
            // most 80 items or at most 30 are in view. While the zoom holds, real markers switch
            // to dots only above 80 in view and come back at 30 or fewer. With 200 items and 50 in
            // view, a zoom picks dots and panning keeps them.
            if (Math.abs(mLastZoom - zoom) > 0.1) {
                mLastZoom = zoom;
                boolean useRealMarkers = mAdapter.getCount() <= MARKERS_LIMIT_HIGH || inbounds.size() <= MARKERS_LIMIT_LOW;
                if (mUseRealMarkers != useRealMarkers) {
                    mUseRealMarkers = useRealMarkers;
                    onUseRealMarkersChanged(useRealMarkers);
                }
            } else if (mUseRealMarkers && inbounds.size() > MARKERS_LIMIT_HIGH) {
                mUseRealMarkers = false;
                onUseRealMarkersChanged(false);
            } else if (!mUseRealMarkers && (inbounds.size() <= MARKERS_LIMIT_LOW || mAdapter.getCount() <= MARKERS_LIMIT_HIGH)) {
                mUseRealMarkers = true;
                onUseRealMarkersChanged(true);
            }

            // A forced dot mode overrides the decision and reports false on every pass.
            if (getForceNotUseRealMarkers()) {
                mUseRealMarkers = false;
                onUseRealMarkersChanged(false);
            }

            updateRealMarkers(inbounds);
        }
    }

    /**
     * Hook told about each mode change.
     */
    protected void onUseRealMarkersChanged(boolean useRealMarkers) { }

    protected boolean getForceUseRealMarkers() {
        return false;
    }

    private boolean mForceNotUseRealMarkers = false;

    protected boolean getForceNotUseRealMarkers() {
        return mForceNotUseRealMarkers;
    }

    public void setForceNotUseRealMarkers(boolean forceNotUseRealMarkers) {
        mForceNotUseRealMarkers = forceNotUseRealMarkers;
    }

    /**
     * The argument is not used; the fit includes the user when auto-centering or when the last fit
     * did.
     */
    protected void fitOnChanged(boolean includeUser) {
        fit(mAutoCenter || mIncludeUserMarker, true);
    }

    protected OnSelectionChangedListener<T> mSelectionListener = null;
    private OnMarkerClickListener<T> mMarkerListener = null;
    protected OnCameraChangedListener mCameraListener = null;

    /**
     * Recentering loop started by setAutoCenterOnMyLocation. Each run moves to the current fix;
     * while auto-centering and my-location stay on, it keeps the screen awake and reschedules
     * itself one second later, and otherwise it clears keep-screen-on and stops.
     */
    private Runnable mCenterOnUserDelayed = null;
    {
        mCenterOnUserDelayed = new Runnable() {
            @Override
            public void run() {
                Location location = getMyLocation();
                if (location != null) {
                    float latitude = (float) location.getLatitude();
                    float longitude = (float) location.getLongitude();
                    if (!Float.isNaN(latitude) && !Float.isNaN(longitude))
                        setCenter(latitude, longitude, true);
                }

                Activity activity;
                if (getContext() instanceof Activity)
                    activity = (Activity)getContext();
                else if (getContext() instanceof ContextWrapper)
                    activity = (Activity)(((ContextWrapper) getContext()).getBaseContext());
                else {
                    Log.e("MapViewV2", "error : fail to cast to Activity");
                    return;
                }
                if (mAutoCenter && mMyLocation) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    postDelayed(this, 1000L);
                }
                else
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        };
    }

    final long mCenterDelay = 1000L;

    /**
     * Any adapter change rebuilds the map and refits.
     */
    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateMap();
            fitOnChanged(mAutoCenter || mIncludeUserMarker);
        }
    };

    /**
     * Calls View.generateViewId through reflection on API 17 and up. If that is not possible, it
     * takes the next value from sNextGeneratedId in a compare-and-set loop, wrapping to 1 after
     * 0x00FFFFFF, so concurrent callers get distinct values within one wrap.
     */
    private static int generateContainerId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Method generateViewId = View.class.getDeclaredMethod("generateViewId");
                return (Integer) generateViewId.invoke(null);
            } catch (Exception e) {
            }
        }

        int result;
        for (;;) {
            result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (sNextGeneratedId.compareAndSet(result, newValue))
                return result;
        }
    }

    /**
     * State is wrapped only when a center is known, from the live camera or the stored fields.
     */
    @Override
    public @NotNull Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        LatLng center = getCenter();
        if (center != null)
            superState = new SavedState(superState, (float) center.latitude, (float) center.longitude, getZoom());

        return superState;
    }

    /**
     * A restored camera cancels any pending fit so the saved view wins; setCenterAndZoom stores it
     * or moves the map.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState))
            super.onRestoreInstanceState(state);
        else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());

            mFitOnInit = false;

            setCenterAndZoom(ss.latitude, ss.longitude, ss.zoom);
        }
    }

    /**
     * The message view is shown while dots are hidden for being too many, and hidden again once
     * they are shown.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(@NotNull DotsDisplayEvent event) {
        View view = findViewById(R.id.dots_display_message);
        if (view != null) {
            switch (event) {
                case DOTS_HIDDEN:
                    view.setVisibility(View.VISIBLE);
                    break;

                case DOTS_SHOWN:
                    view.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Delivered when a dynamic icon has loaded. Only markers in mItemLookup are updated, with the
     * unread badge when the item qualifies, and the info window reopens for a selected marker.
     */
    @SuppressWarnings("unused")
    public void onEvent(MapView.Helper.DynamicMarkerReadyEvent event) {
        if (mItemLookup != null && mItemLookup.containsKey(event.marker)) {
            Bitmap bm = addUnreadCount(mItemLookup.get(event.marker),event.bitmapDescriptor);
            event.marker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
            if (event.selected)
                event.marker.showInfoWindow();
        }
    }

    /**
     * When set, size changes schedule an animated refit.
     */
    private boolean zoomOnResize = false;

    public void setZoomOnResize(boolean zoomOnResize) {
        this.zoomOnResize = zoomOnResize;
    }

    /**
     * Implement this to give a map proper identifier for markers.
      */
    protected abstract @NotNull String getMarkerKey(@NotNull T item);

    /**
     * Debounced by 500 ms, so a series of layout passes causes a single fit, which includes the
     * user's position.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (zoomOnResize && (w != oldw || h != oldh) && h > 0 && w > 0) {
            removeCallbacks(mResizeCallback);
            postDelayed(mResizeCallback, 500L);
        }
    }

    private Runnable mResizeCallback = new Runnable() {
        @Override
        public void run() {
            fit(true, true);
        }
    };

    /**
     * Mercator fit. The latitude span becomes a fraction of the projected world height and the
     * longitude span a fraction of 360 degrees; each gives the largest zoom at which 256-pixel
     * world tiles fit the view's height or width. The smaller one minus 1, capped at 18, wins, and
     * a negative longitude span gets 360 added. Without a map or size, the current mZoom is
     * returned.
     */
    protected float zoomLevel(float latitude, float latRadiusKm, float lngRadiusKm) {
        float zoom = mZoom;
        if (mMap != null && getWidth() > 0 && getHeight() > 0) {
            double top = latRad(latitude + latRadiusKm);
            double bottom = latRad(latitude - latRadiusKm);
            double latFraction = (top - bottom) / Math.PI;
            if (lngRadiusKm < 0) lngRadiusKm += 360f;
            double lngFraction = lngRadiusKm / 360;

            double latZoom = zoom(getHeight(), 256D, latFraction);
            double lngZoom = zoom(getWidth(), 256D, lngFraction);
            zoom = (float) Math.min(18D, Math.min(latZoom, lngZoom) - 1);
        }
        return zoom;
    }

    /**
     * Half the Mercator y of a latitude, clamped to plus or minus pi before halving; latitude 0
     * gives 0.
     */
    protected final double latRad(double lat) {
        double sin = Math.sin(lat * Math.PI / 180D);
        double radX2 = Math.log((1D + sin) / (1D - sin)) / 2;
        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }

    /**
     * Largest whole zoom at which the given fraction of a worldPx-wide world fits in mapPx: 1024
     * px for a quarter of the world gives log2(1024 / 256 / 0.25) = log2(16) = 4.
     */
    protected double zoom(double mapPx, double worldPx, double fraction) {
        return Math.floor(Math.log(mapPx / worldPx / fraction) / Math.log(2D));
    }

    /**
     * A null position leaves the rect as it is.
     */
    private RectF grow(RectF rect, LatLng latLng) {
        if (latLng != null) {
            float latitude = (float) latLng.latitude;
            float longitude = (float) latLng.longitude;
            rect = grow(rect, latitude, longitude);
        }

        return rect;
    }

    /**
     * Coordinates below -180 or above 180 are skipped. The first accepted point creates a
     * zero-size rect, and later points extend it with union.
     */
    private RectF grow(RectF rect, float latitude, float longitude) {
        if (!(latitude < -180f) && !(latitude > 180f) && !(longitude < -180f) && !(longitude > 180f)) {
            if (rect == null)
                rect = new RectF(latitude, longitude, latitude, longitude);
            else
                rect.union(latitude, longitude);
        }

        return rect;
    }

    private View mDecorView;
    /**
     * Toggles the fullscreen system UI flag on mDecorView, which is only set once the content's
     * fullscreen button has been wired on attach, on Jelly Bean and later.
     */
    @SuppressLint("InlinedApi")
    public void setFullscreen(boolean fullscreen) {
        final int flag = mDecorView.getSystemUiVisibility();
        if (fullscreen)
            mDecorView.setSystemUiVisibility(flag | View.SYSTEM_UI_FLAG_FULLSCREEN);
        else
            mDecorView.setSystemUiVisibility(flag & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Resets the map state, replaces all children with the inflated layout, and wires the optional
     * fullscreen and layers buttons before calling onContentViewCreated.
     */
    private void createContent(@NotNull Context context, int layoutId) {
        setClipChildren(true);

        if (mMap != null) {
            mMap.setOnMapClickListener(null);
            mMap.setOnMapLongClickListener(null);
            mMap.setOnMarkerDragListener(null);
        }

        mMap = null;
        mItemLookup = null;
        mMarkerLookup = null;
        mDotLookup = null;
        mDisabledDots = null;
        mQuadTree = null;

        removeAllViews();

        ViewGroup content = (ViewGroup)LayoutInflater.from(context).inflate(layoutId, this, false);

        content.setClipChildren(true);

        addView(content);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final ImageView fullscreen = (ImageView)content.findViewById(R.id.fullscreen);
            if (fullscreen != null) {
                // On attach, the decor view is captured and the button toggles fullscreen from the
                // current flag. The listener also joins the MAIN bus to swap the button icon when
                // the activity reports fullscreen changes, and leaves the bus on detach.
                addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(@NotNull final View v) {
                        Events.MAIN.register(this);
                        final View decorView = v.getRootView();
                        assert decorView != null && decorView != MapViewV2.this;
                        mDecorView = decorView;
                        fullscreen.setOnClickListener(new OnClickListener() {
                            @Override
                            @SuppressLint("InlinedApi")
                            public void onClick(@NotNull View v) {
                                final int flag = decorView.getSystemUiVisibility();
                                setFullscreen((flag & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0);
                            }
                        });
                    }

                    @Override
                    public void onViewDetachedFromWindow(@NotNull View v) {
                        Events.MAIN.unregister(this);
                    }

                    @SuppressWarnings("unused")
                    public void onEventMainThread(@NotNull MainActivity.FullScreenEvent event) {
                        switch (event) {
                            case RESTORED:
                                fullscreen.setImageResource(R.drawable.ic_fullscreen);
                                break;

                            case ACTIVATED:
                                fullscreen.setImageResource(R.drawable.ic_restore);
                                break;
                        }
                    }
                });
            }
        } else {
            // Below Jelly Bean, the fullscreen button is hidden.
            View fullscreen = content.findViewById(R.id.fullscreen);
            if (fullscreen != null)
                fullscreen.setVisibility(View.GONE);
        }

        View layers = content.findViewById(R.id.layers);
        if (layers != null) {
            layers.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    setSatellite(!isSatellite());
                }
            });
        }

        onContentViewCreated(content);
    }

    /**
     * Hook for subclasses to find views in the inflated content.
     */
    protected void onContentViewCreated(@NotNull View content) {
    }

    protected void onMarkerDragStart(@NotNull Marker marker) {
    }

    protected void onMarkerDrag(@NotNull Marker marker) {
    }

    protected void onMarkerDragEnd(@NotNull Marker marker) {
    }

    /**
     * Sets up a newly provided map; a null map is ignored. The lookups and the fade animation are
     * created before the listeners that read them are set and before updateMap fills them.
     */
    private void initMap(GoogleMap map) {
        if (map != null) {
            mMap = map;

            // prevent receiving location change events when the view isn't in use
            if (!mDetached && !mHidden && mMap != null) {
                // This source pushes Locations.LISTENER.getLocationOrOverride() on activation and
                // on every geolocation event while active.
                mMap.setLocationSource(new LocationSource() {
                    private LocationSource.OnLocationChangedListener mListener = null;

                    @Override
                    public void activate(@NotNull LocationSource.OnLocationChangedListener onLocationChangedListener) {
                        if (mListener == null) {
                            Events.GEOLOCATION.register(this);
                            Locations.LISTENER.registerActive();
                        }

                        mListener = onLocationChangedListener;
                        mListener.onLocationChanged(Locations.LISTENER.getLocationOrOverride());
                    }

                    @Override
                    public void deactivate() {
                        if (mListener != null) {
                            Events.GEOLOCATION.unregister(this);
                            Locations.LISTENER.unregisterActive();
                            mListener = null;
                        }
                    }

                    @SuppressWarnings("unused")
                    public void onEvent(@NotNull Locations.Event event) {
                        if (mListener != null)
                            mListener.onLocationChanged(Locations.LISTENER.getLocationOrOverride());
                    }
                });
            }

            // Map clicks and long clicks are forwarded as clicks on this view, so ordinary view
            // click listeners receive them.
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    performClick();
                }
            });

            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    performLongClick();
                }
            });

            // Drag events go to the overridable drag hooks.
            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(@NotNull Marker marker) {
                    MapViewV2.this.onMarkerDragStart(marker);
                }

                @Override
                public void onMarkerDrag(@NotNull Marker marker) {
                    MapViewV2.this.onMarkerDrag(marker);
                }

                @Override
                public void onMarkerDragEnd(@NotNull Marker marker) {
                    MapViewV2.this.onMarkerDragEnd(marker);
                }
            });

            // The lookups are created fresh for each map and sized for the marker pool.
            mItemLookup = new HashMap<>(MARKERS_LIMIT_HIGH);
            mMarkerLookup = new HashMap<>(MARKERS_LIMIT_HIGH);
            mDotLookup = new HashMap<>(4 * MARKERS_LIMIT_HIGH);
            mDisabledDots = new ArrayList<>(MARKERS_LIMIT_HIGH);
            mAnimations = new FadeInAnimation();

            map.setOnMarkerClickListener(mMarkerClickListener);
            map.setOnCameraChangeListener(mCameraChangeListener);
            map.setMapType(mSatellite ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
            map.setTrafficEnabled(mTraffic);
            map.setIndoorEnabled(true);
            UiSettings settings = map.getUiSettings();
            adjustSettings(settings, isEnabled());

            // A stored center is applied with the stored zoom.
            if (mCenter != null)
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(mCenter, mZoom));

            map.setInfoWindowAdapter(new EmptyInfoWindowAdapter());
            map.setMyLocationEnabled(!mDetached && !mHidden && mMyLocation);
            if (mMyLocation && mAutoCenter)
                setAutoCenterOnMyLocation(true);
            updateMap();
        }
    }

    /**
     * Gestures follow the enabled state; the built-in zoom controls, my-location button and map
     * toolbar are always off.
     */
    protected void adjustSettings(@NotNull UiSettings settings, boolean enabled) {
        settings.setScrollGesturesEnabled(enabled);
        settings.setRotateGesturesEnabled(enabled);
        settings.setTiltGesturesEnabled(enabled);
        settings.setZoomGesturesEnabled(enabled);
        settings.setCompassEnabled(!mCompass);
        settings.setZoomControlsEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setMapToolbarEnabled(false);
    }

    /**
     * In real mode, the in-view items go to fetchItems, which ends in onItemsFetched assigning
     * pool markers. In dot mode, every assigned marker returns to the pool with its fade cancelled
     * and its dot shown again, unless more than 500 items are in view.
     */
    private void updateRealMarkers(@NotNull Collection<Pt<T>> pts) {
        Map<Marker, T> itemLookup = mItemLookup;
        Map<T, Marker> markerLookup = mMarkerLookup;
        Map<T, Marker> dotLookup = mDotLookup;
        List<Marker> disabledDots = mDisabledDots;

        if (mUseRealMarkers) {
            Collection<T> all = new ArrayList<>(pts.size());
            Collection<Marker> availableMarkers = new ArrayList<>(itemLookup.keySet());
            Collection<T> itemsThatNeedMarkers = new ArrayList<>(pts.size());
            for (Pt<T> pt : pts) {
                itemsThatNeedMarkers.add(pt.item);
                all.add(pt.item);
            }

            Iterator<T> it = itemsThatNeedMarkers.iterator();

            while (it.hasNext()) {
                T item = it.next();
                Marker marker = markerLookup.get(item);
                if (marker != null) {
                    availableMarkers.remove(marker);
                    it.remove();
                }
            }

            fetchItems(all);
        } else {
            // switching to dots: release the markers of all items and show their dots again,
            // unless there are too many dots in view

            boolean tooMany = pts.size() > 500;

            for (Iterator<Map.Entry<T, Marker>> it = markerLookup.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<T, Marker> entry = it.next();
                T item = entry.getKey();
                Marker marker = entry.getValue();

                it.remove();
                itemLookup.put(marker,  null);
                mAnimations.remove(marker);

                Marker dot = dotLookup.get(item);

                disabledDots.remove(dot);

                if (!tooMany) {
                    dot.setAlpha(1f);
                    dot.setVisible(true);
                }

                marker.setVisible(false);
            }

            // Going above 500 hides all visible dots and posts DOTS_HIDDEN. At or below 500,
            // DOTS_SHOWN is posted once after a hidden period, and every in-view dot is made
            // visible.
            if (!mTooManyDots && tooMany) {
                for (Marker dot : dotLookup.values()) {
                    if (dot.isVisible()) {
                        dot.setAlpha(1f);
                        dot.setVisible(false);
                    }
                }
                mTooManyDots = true;
                Events.MAPVIEW.post(DotsDisplayEvent.DOTS_HIDDEN);
            } else if (!tooMany) {
                if (mTooManyDots) {
                    mTooManyDots = false;
                    Events.MAPVIEW.post(DotsDisplayEvent.DOTS_SHOWN);
                }

                for (Pt<T> pt : pts) {
                    Marker dot = dotLookup.get(pt.item);
                    if (!dot.isVisible()) {
                        dot.setAlpha(1f);
                        dot.setVisible(true);
                    }
                }
            }
        }
    }

    /**
     * Passes the items on at once by default; a subclass can load data first and call
     * onItemsFetched(all) when it is done.
     */
    protected void fetchItems(@NotNull Collection<T> all) {
        onItemsFetched(all);
    }

    /**
     * Hook run before markers are reassigned; by default it reopens the selected item's info
     * window if the item has a marker.
     */
    protected void onItemsFetched() {
        if (mSelectedItem != null) {
            final Marker marker = mMarkerLookup.get(mSelectedItem);
            if (marker != null)
                marker.showInfoWindow();
        }
    }
    /**
     * Returns a tint for person items from a listing adapter: the main color at alpha 70, blended
     * through MapView.Helper, for pro advisors, and gray otherwise. Anything else gets 0, which
     * callers read as no tint.
     */
    public final int determineMarkerColor(MapAdapter adapter, T item) {
        int color = 0;
        if (adapter instanceof ListingView.MapAdapter && item != null && item instanceof Map.Entry &&
                ((Map.Entry) item).getKey() instanceof String &&
                ((Map.Entry) item).getValue() instanceof Coordinates) {
            ListingView.MapAdapter listAdapter = (ListingView.MapAdapter) adapter;
            final Item.Overview overview = listAdapter.getItemOverview((Map.Entry) item);
            if (overview instanceof Person.Overview) {
                Person.Overview person = (Person.Overview) overview;
                if (person.getSocialStatus().isProAdvisor()) {
                    final int mainColor = App.Colors.MAIN.getColor(App.get().getSource());
                    color = MapView.Helper.INSTANCE.convertArgbWhiteToRgb(Color.argb(70, Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor)));
                } else {
                    color = 0xFF8C8C8C;
                }
            }
        }
        return color;
    }

    /**
     * Draws a red badge of radius 25 in the top-right corner of a mutable copy, with the unread
     * count in white; counts above 99 show 99+ in smaller text. For a 100 px wide icon and text 18
     * px wide, x = 100 - (55 + 12) / 2 = 66.5, at baseline 34. Items without unread messages get
     * src back unchanged.
     */
    private Bitmap addUnreadCount(T item, Bitmap src) {
        if (mAdapter instanceof ListingView.MapAdapter && item != null && item instanceof Map.Entry &&
                ((Map.Entry) item).getKey() instanceof String &&
                ((Map.Entry) item).getValue() instanceof Coordinates) {
            ListingView.MapAdapter listAdapter = (ListingView.MapAdapter) mAdapter;
            final Item.Overview overview = listAdapter.getItemOverview((Map.Entry) item);
            if (overview instanceof Person.Overview) {
                Person.Overview person = (Person.Overview) overview;
                if (person.getUnreadCount() > 0) {
                    Bitmap bitmap = src.copy(src.getConfig(), true);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setColor(Color.RED);

                    canvas.drawCircle(bitmap.getWidth() - 25, 25, 25, paint);
                    paint.setColor(Color.WHITE);
                    paint.setFakeBoldText(true);
                    paint.setTextSize(30);
                    String unreadCount = String.valueOf(person.getUnreadCount());
                    if (person.getUnreadCount() > 99) {
                        unreadCount = "99+";
                        paint.setTextSize(25);
                    }
                    canvas.drawText(unreadCount, bitmap.getWidth() - (25 + 30 + paint.measureText(unreadCount) / 1.5f) / 2, 34, paint);

                    return bitmap;
                }
            }
        }
        return src;
    }

    /**
     * Assigns pool markers to items. Markers already showing an item in all are kept; every other
     * marker is released (hidden, unmapped, its dot shown and its fade cancelled); each remaining
     * located item then takes the next released marker in list order.
     */
    protected final void onItemsFetched(@NotNull Collection<T> all) {
        onItemsFetched();

        Map<Marker, T> itemLookup = mItemLookup;
        Map<T, Marker> markerLookup = mMarkerLookup;
        Map<T, Marker> dotLookup = mDotLookup;
        List<Marker> disabledDots = mDisabledDots;
        MapAdapter<T> adapter = mAdapter;
        Animation animation = mAnimations;

        List<Marker> availableMarkers = new ArrayList<>(itemLookup.keySet());
        List<T> itemsThatNeedMarkers = new ArrayList<>(all);

        for (Iterator<T> it = itemsThatNeedMarkers.iterator(); it.hasNext(); ) {
            T item = it.next();
            Marker marker = markerLookup.get(item);
            if (marker != null) {
                availableMarkers.remove(marker);
                it.remove();
            }
        }

        for (Marker marker : availableMarkers) {
            // put returns the previous item, so null means the marker was already free.
            T item = itemLookup.put(marker, null);
            if (item != null) {
                marker.setVisible(false);
                markerLookup.remove(item);
                Marker dot = dotLookup.get(item);
                disabledDots.remove(dot);
                dot.setVisible(true);
                animation.remove(marker);
            }
        }

        int i = -1;

        for (T item : itemsThatNeedMarkers) {
            Coordinates coordinates = adapter.getCoordinates(item);

            if (coordinates != null) {
                // i advances only for located items, indexing the free markers in order.
                boolean selected = item == mSelectedItem;
                i++;

                Marker marker = availableMarkers.get(i);

                marker.setTitle(getMarkerKey(item));
                marker.setPosition(new LatLng(coordinates.latitude, coordinates.longitude));

                MapAdapter.AnchoredDrawable anchored = adapter.getMarkerItemDrawable(item, selected);
                if (anchored != null) {
                    if (anchored.drawableRes == 0) {
                        marker.setAnchor(anchored.u, anchored.v);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(addUnreadCount(item, anchored.bitmap)));
                    } else {
                        marker.setAnchor(anchored.u, anchored.v);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(addUnreadCount(item, BitmapFactory.decodeResource(getResources(), anchored.drawableRes))));
                    }
                    int color = determineMarkerColor(adapter, item);
                    // The snippet carries the selection and the tint: a tint of 0xFF8C8C8C
                    // concatenates as its signed decimal, giving "#-7566196:selected" or
                    // "#-7566196:".
                    String snippet = (selected ? "selected" : "");
                    if (color != 0)
                        snippet = "#" + color + ":" + snippet;

                    marker.setSnippet(snippet);
                    if (anchored instanceof MapAdapter.Dynamic)
                        MapView.Helper.INSTANCE.onDynamicMarkerRequested(marker, ((MapAdapter.Dynamic)anchored).getImageUrl());
                }

                markerLookup.put(item, marker);
                itemLookup.put(marker, item);

                // The item's dot is recorded as disabled and cross-faded into the new marker.
                Marker dot = dotLookup.get(item);
                disabledDots.add(dot);
                animation.add(marker, dot);

                marker.setVisible(true);
            }
        }
    }

    /**
     * Forgets the registered shapes without touching the map; they disappear at the next
     * updateMap.
     */
    public void clearShapes() {
        mShapes.clear();
    }

    /**
     * Rebuilds the whole map from mShapes and the adapter; nothing happens until a map exists.
     */
    protected void updateMap() {
        final GoogleMap map = mMap;
        final Map<Marker, T> itemLookup = mItemLookup;
        final Map<T, Marker> markerLookup = mMarkerLookup;
        final List<Marker> disabledDots = mDisabledDots;

        if (map == null) return;

        // A failing clear is only logged, so the rebuild continues.
        try {
            map.clear();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        // Offline tiles are re-added because clear also removes tile overlays.
        if (mOfflineTiles != null && map.getMapType() == GoogleMap.MAP_TYPE_NONE)
            map.addTileOverlay(mOfflineTiles);
        itemLookup.clear();
        markerLookup.clear();
        disabledDots.clear();
        mDotLookup.clear();

        mQuadTree = null;

        for (Object shape : mShapes.keySet().toArray()) {
            if (shape instanceof  PolygonOptions)
                mShapes.put(shape, map.addPolygon((PolygonOptions) shape));
            else if (shape instanceof PolylineOptions)
                mShapes.put(shape, map.addPolyline((PolylineOptions) shape));
            else if (shape instanceof CircleOptions)
                mShapes.put(shape, map.addCircle((CircleOptions) shape));
            else if (shape instanceof MarkerOptions)
                mShapes.put(shape, map.addMarker((MarkerOptions) shape));
            else if (shape instanceof LatLng)
                mShapes.put(shape, map.addMarker(new MarkerOptions().anchor(.5f, .5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.mapv2_dot)).position((LatLng) shape)));
        }

        MapAdapter<T> adapter = mAdapter;
        if (adapter != null) {
            int n = adapter.getCount();

            // With no selection, there is nothing to restore.
            boolean selectedItemRestored = mSelectedItem == null;


            double minx = Double.POSITIVE_INFINITY;
            double maxx = Double.NEGATIVE_INFINITY;
            double miny = Double.POSITIVE_INFINITY;
            double maxy = Double.NEGATIVE_INFINITY;

            boolean allRealMarkers = getForceUseRealMarkers();

            // First pass: the bounds grow over all located items, so the tree created on the last
            // iteration spans every one of them.
            if (!allRealMarkers) {
                for (int i = 0; i < n; i++) {
                    Coordinates coordinates = adapter.getCoordinates(i);

                    if (coordinates != null) {
                        if (coordinates.latitude > maxx) maxx = coordinates.latitude;
                        if (coordinates.latitude < minx) minx = coordinates.latitude;
                        if (coordinates.longitude > maxy) maxy = coordinates.longitude;
                        if (coordinates.longitude < miny) miny = coordinates.longitude;

                        mQuadTree = new PointQuadTree<>(minx, maxx, miny, maxy);
                    }
                }
            }

            for (int i = 0; i < n; i++) {
                T item = adapter.getItem(i);
                Coordinates coordinates = adapter.getCoordinates(i);

                if (coordinates != null) {
                    if (coordinates.latitude > maxx) maxx = coordinates.latitude;
                    if (coordinates.latitude < minx) minx = coordinates.latitude;
                    if (coordinates.longitude > maxy) maxy = coordinates.longitude;
                    if (coordinates.longitude < miny) miny = coordinates.longitude;

                    // Forced real mode: each item with an icon gets its own marker, and finding
                    // the selected item among them counts as restoring the selection.
                    if (allRealMarkers) {
                        boolean selected = item == mSelectedItem;

                        if (!selectedItemRestored && selected)
                            selectedItemRestored = true;

                        MarkerOptions markerOptions = new MarkerOptions().title(getMarkerKey(item)).position(new LatLng(coordinates.latitude, coordinates.longitude));

                        MapAdapter.AnchoredDrawable anchored = adapter.getMarkerItemDrawable(item, selected);
                        if (anchored != null) {
                            if (anchored.drawableRes == 0) {
                                markerOptions.anchor(anchored.u, anchored.v).icon(BitmapDescriptorFactory.fromBitmap(anchored.bitmap));
                            } else {
                                markerOptions.anchor(anchored.u, anchored.v).icon(BitmapDescriptorFactory.fromResource(anchored.drawableRes));
                            }
                            Marker marker = map.addMarker(markerOptions);
                            itemLookup.put(marker, item);
                            markerLookup.put(item, marker);
                            int color = determineMarkerColor(adapter, item);
                            String snippet = (selected ? "selected" : "");
                            if (color != 0)
                                snippet = "#" + color + ":" + snippet;
                            marker.setSnippet(snippet);
                            if (anchored instanceof MapAdapter.Dynamic)
                                MapView.Helper.INSTANCE.onDynamicMarkerRequested(marker, ((MapAdapter.Dynamic)anchored).getImageUrl());
                        }
                    }

                    // Dot mode: each located item goes into the quad tree and gets a gray,
                    // centered dot marker.
                    if (!allRealMarkers) {
                        mQuadTree.add(new Pt<T>(item, coordinates.latitude, coordinates.longitude));

                        MarkerOptions markerOptions = new MarkerOptions()
                                .title(getMarkerKey(item))
                                .position(new LatLng(coordinates.latitude, coordinates.longitude))
                                .anchor(.5f, .5f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.gray_dot))
                                ;

                        Marker marker = map.addMarker(markerOptions);
                        mDotLookup.put(item, marker);
                    }
                }
            }

            // Dot mode adds MARKERS_LIMIT_HIGH hidden markers as the free pool. The selection is
            // kept because markers are only assigned later.
            if (!allRealMarkers) {
                selectedItemRestored = true;
                for (int i = 0; i < MARKERS_LIMIT_HIGH; i++) {
                    MarkerOptions markerOptions = new MarkerOptions().title("tmp").position(new LatLng(0,0))
                            .visible(false);

                    Marker marker = map.addMarker(markerOptions);
                    itemLookup.put(marker, null);
                }
            }

            // In forced real mode, a selected item missing from the data is cleared and the
            // listener is told.
            if (!selectedItemRestored) {
                mSelectedItem = null;

                OnSelectionChangedListener<T> listener = mSelectionListener;
                if (listener != null)
                    listener.onSelectionChanged(null);
            }

            if (mFitOnInit) {
                mFitOnInit = false;
                fit(mFitOnInitIncludesUserMarkers);
            }

            // With few items, markers are assigned at once; larger sets wait for the first camera
            // change.
            if (!allRealMarkers && n <= MARKERS_LIMIT_HIGH) {
                updateMarkers(map, map.getCameraPosition());
            }

            // A selection stored before the map was ready is applied; without a marker, it is
            // still kept as current.
            if (mItemToSelectOnInit != null) {
                T toSelect = mItemToSelectOnInit;
                Marker marker = markerLookup.get(toSelect);

                if (marker != null) {
                    mSelectedItem = toSelect;
                    OnSelectionChangedListener<T> listener = mSelectionListener;
                    if (listener != null)
                        listener.onSelectionChanged(toSelect);

                    marker.showInfoWindow();
                } else {
                    mSelectedItem = toSelect;
                }
            }

            selectOnInit();
        } else {
            if (mFitOnInit) {
                mFitOnInit = false;
                fit(mFitOnInitIncludesUserMarkers);
            }
        }
    }

    /**
     * Hook run at the end of each rebuild that has an adapter.
     */
    protected void selectOnInit() {
    }


    /**
     * inner is true for selections made by a marker click, which skips opening the info window and
     * moving the camera. Without a map, the item is stored and updateMap applies it.
     */
    protected void selectItem(T item, boolean inner) {
        final GoogleMap map = mMap;
        final Map<T, Marker> markerLookup = mMarkerLookup;

        if (map == null || markerLookup == null) {
            mItemToSelectOnInit = item;
            mSelectedItem = item;
            return;
        }

        // The old selection gets its unselected icon back, with its unread badge and a snippet
        // holding only its tint.
        if (mSelectedItem != null) {
            Marker old = markerLookup.get(mSelectedItem);
            if (old != null) {
                MapAdapter<T> adapter = mAdapter;
                if (adapter == null)
                    old.setIcon(BitmapDescriptorFactory.defaultMarker());
                else {
                    MapAdapter.AnchoredDrawable anchored = adapter.getMarkerItemDrawable(mSelectedItem, false);

                    if (anchored != null) {
                        if (anchored.drawableRes == 0) {
                            old.setAnchor(anchored.u, anchored.v);
                            Bitmap bm = addUnreadCount(mItemLookup.get(old), anchored.bitmap);
                            old.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                        } else {
                            old.setAnchor(anchored.u, anchored.v);
                            Bitmap bm = addUnreadCount(mItemLookup.get(old), BitmapFactory.decodeResource(getResources(), anchored.drawableRes));
                            old.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                        }
                        int color = determineMarkerColor(adapter, mSelectedItem);
                        old.setSnippet(color == 0 ? "" : "#" + color + ":");
                        if (anchored instanceof MapAdapter.Dynamic)
                            MapView.Helper.INSTANCE.onDynamicMarkerRequested(old, ((MapAdapter.Dynamic)anchored).getImageUrl());
                    }
                }
            }
        }

        // An item without a real marker, including null or an item shown as a dot, clears the
        // selection.
        Marker marker = markerLookup.get(item);
        if (marker != null) {
            mItemToSelectOnInit = item;
            mSelectedItem = item;
            OnSelectionChangedListener<T> listener = mSelectionListener;
            if (listener != null)
                listener.onSelectionChanged(item);

            MapAdapter<T> adapter = mAdapter;
            if (adapter == null)
                marker.setIcon(BitmapDescriptorFactory.defaultMarker());
            else {
                MapAdapter.AnchoredDrawable anchored = adapter.getMarkerItemDrawable(item, true);

                if (anchored != null) {
                    if (anchored.drawableRes == 0) {
                        marker.setAnchor(anchored.u, anchored.v);
                        Bitmap bm = addUnreadCount(mItemLookup.get(marker), anchored.bitmap);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                    } else {
                        marker.setAnchor(anchored.u, anchored.v);
                        Bitmap bm = addUnreadCount(mItemLookup.get(marker), BitmapFactory.decodeResource(getResources(), anchored.drawableRes));
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                    }
                    marker.setSnippet("selected");
                    if (anchored instanceof MapAdapter.Dynamic)
                        MapView.Helper.INSTANCE.onDynamicMarkerRequested(marker, ((MapAdapter.Dynamic)anchored).getImageUrl());
                }
            }

            // Outside marker clicks, the info window opens. The camera then refits around the user
            // while auto-centering, or centers on the item when real markers are forced.
            if (!inner) {
                marker.showInfoWindow();

                if (adapter != null) {
                    Coordinates coordinates = adapter.getCoordinates(item);
                    if (coordinates != null) {
                        if (mMyLocation && mAutoCenter)
                            fit(true, true);
                        else if (getForceUseRealMarkers())
                            setCenter((float)coordinates.latitude, (float)coordinates.longitude, true);
                    }
                }
            }
        } else {
            mItemToSelectOnInit = null;
            mSelectedItem = null;
            OnSelectionChangedListener<T> listener = mSelectionListener;
            if (listener != null)
                listener.onSelectionChanged(null);
        }
    }

}
