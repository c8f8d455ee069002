/*
 * Map view that inflates the simple map layout and switches off every gesture and on-map control,
 * so the map cannot be panned, zoomed, rotated or tilted. When the view is clickable it takes all
 * touches for itself, which makes the whole map act as one click target.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.UiSettings;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

public class SimpleMapView<T> extends MapViewV2<T> {

    protected SimpleMapView(@NotNull final Context context, final int id) {
        super(context, id, R.layout.mapview_v2_simple);
    }

    public SimpleMapView(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs, R.layout.mapview_v2_simple);
    }

    public SimpleMapView(@NotNull final Context context) {
        super(context, R.layout.mapview_v2_simple);
    }

    @NotNull
    @Override
    protected String getMarkerKey(@NotNull final T item) {
        // Two items with the same toString result share one marker key.
        return item.toString();
    }

    @Override
    protected void adjustSettings(@NotNull final UiSettings settings, final boolean showsRouteOverlays) {
        settings.setScrollGesturesEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setZoomGesturesEnabled(false);
        settings.setCompassEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setMapToolbarEnabled(false);
    }

    @Override
    public boolean onInterceptTouchEvent(@NotNull final MotionEvent ev) {
        // When clickable, every touch is intercepted before it reaches the map, so this view
        // handles clicks instead of the map.
        return isClickable() || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected boolean getForceUseRealMarkers() {
        // Always returns true, so this map view always takes the base class's real-marker setting.
        return true;
    }
}
