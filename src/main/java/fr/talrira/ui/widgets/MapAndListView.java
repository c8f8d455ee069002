/*
 * Frame layout that stacks a list and a map header and animates the map between a collapsed height
 * and the full height. With two children, child 0 is the list and child 1 the map; onLayout gives
 * the list the whole view and the map either the header size reported by the list, capped at a
 * third of the height, or the full height when expanded. setMapExpanded flips the mode, hides or
 * restores the map's buttons and bottom bar, and can start a 300 ms animation that onLayout
 * advances by requesting layout again every 50 ms.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

public class MapAndListView extends AttachDetachFrameLayout {

    /**
     * True while the map fills the whole view.
     */
    private boolean mExpanded = false;

    /**
     * Start time in ms of the running expand or collapse animation; 0 means no animation.
     */
    private long mAnimationStart = 0;

    /**
     * Drives the animation: each run re-enters onLayout, which computes the next frame.
     */
    private final Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    /**
     * Button visibilities recorded on collapse and restored when the map is tapped to expand;
     * mButtonsHidden stops a second collapse from overwriting them with the already-hidden state.
     */
    private boolean showButtonLayers = false;
    private boolean showButtonFullScreen = false;
    private boolean showButtonSelection = false;
    private boolean mButtonsHidden = false;

    public MapAndListView(@NotNull final Context context) {
        super(context);
        setChildrenDrawingOrderEnabled(true);
    }

    public MapAndListView(@NotNull final Context context, @NotNull final AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    public MapAndListView(@NotNull final Context context, @NotNull final AttributeSet attrs, @NotNull final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        final int childCount = getChildCount();
        final int width = right - left, height = bottom - top;
        // A single child fills the view; with any count other than one or two, nothing is laid
        // out.
        if (childCount == 1)
            getChildAt(0).layout(0, 0, width, height);
        else if (childCount == 2) {
            final AttachDetachListAdapterView list = (AttachDetachListAdapterView) getChildAt(0);
            final View header = getChildAt(1);
            // A third of the height is the header area the list reserves and the cap for the
            // collapsed map; for a height of 900, h is 300.
            final int h = (bottom - top) / 3;
            if (changed)
                list.setHeaderHeight(h);
            list.layout(0, 0, width, height);

            // Clamps the list's reported header size into 0..h, so with h 300 a negative value
            // gives 0 and 400 gives 300.
            final int size = Math.min(h, Math.max(0, list.getHeaderSize(h)));
            if (mAnimationStart > 0) {
                // Fraction of the 300 ms elapsed, clamped to 0..1; 150 ms in gives 0.5.
                final float progress = Math.max(0, Math.min(1, (System.currentTimeMillis() - mAnimationStart) / 300f));
                // Interpolates the header bottom between size and the height. For example, with
                // height 900 and size 300, progress 0.5 gives y = 600 in both directions.
                final int y = Math.round(mExpanded ? height * progress + size * (1f - progress) : (height - size) * (1f - progress) + size);
                header.layout(0, 0, width, y);
                // The map is measured at exactly the current frame height so its contents follow
                // the animated size.
                header.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(y, MeasureSpec.EXACTLY));
                // On the last frame the animation is cleared and the map refitted; otherwise the
                // next frame is scheduled 50 ms later.
                if (progress == 1) {
                    mAnimationStart = 0;
                    ((MapViewV2) header).fit(true, true);
                } else
                    postDelayed(mAnimationRunnable, 50);
            } else if (mExpanded) {
                header.layout(0, 0, width, height);
            } else {
                // Collapsed: the map is measured and forced to lay out again at exactly the
                // collapsed size.
                final int y = size;
                header.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(y, MeasureSpec.EXACTLY));
                header.forceLayout();
                header.layout(0, 0, width, y);
            }
        }
    }

    /**
     * With one child only the bottom bar changes, so expanding and collapsing need the map as
     * child 1.
     */
    public void setMapExpanded(final boolean expanded, final boolean animate) {
        mExpanded = expanded;
        final View bottomBar = findViewById(R.id.map_bottom_bar);
        if (bottomBar != null)
            bottomBar.setVisibility(expanded ? View.VISIBLE : View.GONE);
        final int childCount = getChildCount();
        if (childCount > 1) {
            final View layers, fullscreen, selection;
            if (!expanded) {
                layers = findViewById(R.id.layers);
                fullscreen = findViewById(R.id.fullscreen);
                selection = findViewById(R.id.selection);
                // Visibilities are recorded only on the first collapse, since later collapses
                // would see the buttons already GONE.
                if (!mButtonsHidden) {
                    showButtonLayers = layers != null && layers.getVisibility() == View.VISIBLE;
                    showButtonFullScreen = fullscreen != null && fullscreen.getVisibility() == View.VISIBLE;
                    showButtonSelection = selection != null && selection.getVisibility() == View.VISIBLE;
                }
                mButtonsHidden = true;
                if (layers != null)
                    layers.setVisibility(View.GONE);
                if (fullscreen != null)
                    fullscreen.setVisibility(View.GONE);
                if (selection != null)
                    selection.setVisibility(View.GONE);
            }
            final MapViewV2 mapView = (MapViewV2) getChildAt(1);
            // A collapsed map zooms on resize, avoids real markers and is disabled; an expanded
            // map is the reverse.
            mapView.setZoomOnResize(!expanded);
            mapView.setForceNotUseRealMarkers(!expanded);
            mapView.setEnabled(expanded);
            mapView.deselectAll();
            // Each call sets a new listener that captures this call's expanded value: an expanded
            // map clears its selection on tap, while a collapsed one expands with animation and
            // shows the recorded buttons again.
            mapView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(@NotNull final View v) {
                    if (expanded)
                        mapView.deselectAll();
                    else {
                        setMapExpanded(true, true);
                        mButtonsHidden = false;
                        final View layers = findViewById(R.id.layers),
                                fullscreen = findViewById(R.id.fullscreen),
                                selection = findViewById(R.id.selection);
                        // Only buttons that were visible before the collapse are shown again, and
                        // those were non-null when recorded.
                        if (showButtonLayers)
                            layers.setVisibility(View.VISIBLE);
                        if (showButtonFullScreen)
                            fullscreen.setVisibility(View.VISIBLE);
                        if (showButtonSelection)
                            selection.setVisibility(View.VISIBLE);

                    }
                }
            });

            // Without animate, the map jumps straight to its new size on the next layout pass.
            if (animate) {
                mAnimationStart = System.currentTimeMillis();
            }
            requestLayout();
            mapView.fit(true, false);
        }
    }

    public boolean isMapExpanded() {
        return mExpanded;
    }
}
