/*
 * Lays out adapter items as a vertical list or a column grid and scrolls them by drag, fling and
 * mouse wheel, with a bounded overscroll shown through glow images and bar drawable levels. Every
 * scroll change goes through updatePosition, which splits the requested offset into mScroll and
 * mOverscroll and requests a layout. onLayout then uses computePosition to find the visible window
 * of positions, recycles children that left it into per-type lists, binds new ones through the
 * adapter and places them with the row geometry that computeTopLeft and computeTotalHeight share.
 * Adapter notifications reach datasetChanged, which re-maps checked positions and keyboard focus
 * by item id, clamps the scroll and drops all children so the next layout rebuilds them. Item
 * views are tagged with their item id, which is how checking and focus find the on-screen view for
 * a position, while subclasses decide grid, mixed grid, full-width positions, bars and
 * checkability through the abstract methods.
 */
package com.uncopt.android.widget.listadapterview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * <h1>ListAdapterView</h1>
 * <p>
 * This class displays informations in standard Android ListAdapter objects.<br/>
 * The proposed interface is similar to what you can found in standard ListView and GridView classes : click and long click listeners, events when the dataset changes, etc.
 * </p>
 */
@SuppressWarnings("unused")
public abstract class ListAdapterView extends ViewGroup {

    /**
     * Mutable pair of ints returned by computeTopLeft; a new instance is built for each call, so
     * callers may keep it without it changing underneath them.
     */
    private static final class Int2 {

        /**
         * Left offset of the item inside the content width; the left padding is not included, and
         * onLayout adds it when placing children.
         */
        public int x;
        /**
         * Top offset in content coordinates, which already include the top margin and any top bar,
         * with no scroll subtracted.
         */
        public int y;

        public Int2(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Called from the click listener that onLayout attaches to each newly bound item view, with
     * the position and item id captured at bind time; the boolean it returns is ignored on that
     * path.
     */
    public interface OnItemClickListener {
        boolean onItemClick(ListAdapterView listView, View view, int position, long id);
    }

    /**
     * The boolean returned here becomes the result of the item view's onLongClick, so returning
     * true consumes the long press and false lets the normal click follow.
     */
    public interface OnItemLongClickListener {
        boolean onItemLongClick(ListAdapterView listView, View view, int position, long id);
    }

    /**
     * Called after checked states change. The batch methods call it once per call; the
     * single-position setItemChecked calls it only when an on-screen Checkable view with that item
     * id was found.
     */
    public interface OnCheckedStatesListener {
        void onCheckedStatesChanged(ListAdapterView listView);
    }

    /**
     * Each listener gets adapterChanged on every datasetChanged run, including the one triggered
     * by setAdapter, in the order it was added.
     */
    private final List<AdapterChangeListener> mListeners = new LinkedList<>();

    /**
     * Converted elements can be reused to be displayed again.
     * Of course, this list should take into account the number of item types.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, List<View>> mConverts = new HashMap<>();

    /**
     * Listens for dataset changes to refresh this view when needed.
     */
    private DataSetObserver mObserver = new DataSetObserver() {

        // Any notifyDataSetChanged from the adapter lands here and runs the full remap of
        // selections and focus, the scroll clamp and the child rebuild in datasetChanged.
        @Override
        public void onChanged() {
            super.onChanged();
            datasetChanged();
        }

        // Invalidation is routed to datasetInvalidated rather than datasetChanged, so it does not
        // remap selections or drop children.
        @Override
        public void onInvalidated() {
            super.onInvalidated();
            datasetInvalidated();
        }
    };

    /**
     * Is true if the list is detected as a grid.
     * Notice it is checked at each dataset change.
     */
    private boolean mGrid = false;

    /**
     * Is true if list has both headers and content.
     */
    private boolean mComplexList = false;

    /**
     * Index list of the current checked cells.
     */
    private final SparseArrayLong mSelections = new SparseArrayLong();

    /**
     * Callback needed when clicking on this element.
     */
    private OnItemClickListener mOnItemClickListener = null;

    /**
     * Callback needed when long clicking on this element.
     */
    private OnItemLongClickListener mOnItemLongClickListener = null;

    /**
     * Callback needed when changing selections is done.
     */
    private OnCheckedStatesListener mOnCheckedStatesListener = null;

    /**
     * Is true if the focus option activated.
     */
    private boolean mFocusActive = false;

    /**
     * The view focused using arrow keys, if activated.
     */
    private int mFocusIndex = -1;

    /**
     * The real focused item id (used for navigation, event on deleted/moved elements).
     */
    private long mFocusItemId = -1;

    /**
     * The current scroll amount.
     */
    private int mScroll = 0;

    /**
     * The last touch Y-coordinate.
     */
    private float mPrevY = Float.NaN;

    /**
     * Is true when the view scrolls.
     */
    private boolean mTracking = false;

    /**
     * Is true during an "animation".
     */
    private boolean mFlinging = false;

    /**
     * Notify the view that something happen while scrolling you have to know.
     */
    private boolean mDatasetChanged = false;

    /**
     * Adapter position of the first child view.
     */
    private int mStart = 0;

    /**
     * Signed distance past the scroll limits: negative above the top, positive below the bottom.
     * While it is non-zero, mScroll stays pinned at 0 or at the maximum. updatePosition keeps its
     * size within mMaxOverscroll, and onLayout sizes the glows and bar drawable levels from it.
     */
    private int mOverscroll = 0;

    /**
     * Set by onLayout to a third of the view height, so it stays 0 before the first layout and
     * updatePosition then clamps any overscroll to 0.
     */
    private int mMaxOverscroll = 0;

    /**
     * Extra space above the top bar and the first item. It counts in computeTotalHeight,
     * computeTopLeft and computePosition, and also shortens the scrollbar track.
     */
    protected int mTopMargin;

    /**
     * Extra space below the content and bottom bar; it counts in the total height, shortens the
     * scrollbar track and lifts the bottom bar and bottom glow.
     */
    protected int mBottomMargin;

    /**
     * Height of every plain list row, fixed at construction from the row layout or the default row
     * dimension.
     */
    private final int mRowHeight;

    /**
     * Height given to full-width positions in a mixed grid or a list with smaller headers; it
     * equals mRowHeight unless a header height was passed in. It is also the pixel step of one
     * mouse wheel notch.
     */
    private final int mRowHeaderHeight;

    /**
     * Shown at the top of the content only while the scroll has not passed the bar height plus the
     * top margin; its background level follows upward overscroll.
     */
    protected final View mTopBar;

    /**
     * Gap between the top bar and the items, taken from the inflated layout's bottomMargin; it
     * counts in every height and position computation while hasTopBar is true.
     */
    private final int mTopBarMargin;

    /**
     * Height reserved for the top bar whenever hasTopBar returns true, even when the bar is a
     * blank placeholder view.
     */
    private final int mTopBarHeight;

    /**
     * Shown at the bottom once the remaining content is shorter than the bar; its background level
     * follows downward overscroll.
     */
    protected final View mBottomBar;

    /**
     * Gap above the bottom bar, taken from the inflated layout's topMargin; it is added to the
     * total height when hasBottomBar is true.
     */
    private final int mBottomBarMargin;

    /**
     * Height reserved for the bottom bar whenever hasBottomBar returns true.
     */
    private final int mBottomBarHeight;

    /**
     * Height of one grid row of regular cells.
     */
    private final int mCellHeight;

    /**
     * Smallest cell width; the column count is max(1, contentWidth / this) and cells are then
     * stretched to contentWidth / cols. Example: width 1000 and minimum 300 give 3 columns of 333
     * px.
     */
    private final int mCellMinWidth;

    /**
     * Screen density used to scale the 300 dp fallback size, the 12 dp scrollbar width, the 16 dp
     * minimum thumb and the overscroll return duration.
     */
    private final float mDensity;

    /**
     * Image shown at the top limit of the scrollable window while overscrolling.
     */
    private final ImageView mGlowTop;

    /**
     * Image shown at the bottom limit of the scrollable window while overscrolling.
     */
    private final ImageView mGlowBottom;

    /**
     * Scrollbar thumb laid out against the right edge; drawChild leaves it outside the padding
     * clip so it stays visible in the right padding.
     */
    private final ImageView mScrollBar;

    private final float mMinVelocity;

    /**
     * Upper bound on the fling speed, applied in fling before the velocity reaches the Scroller.
     */
    private final float mMaxVelocity;

    /**
     * Vertical distance from the touch-down point that a move must exceed, together with the tap
     * timeout, before dragging starts.
     */
    private final float mTouchSlop;

    /**
     * Milliseconds after touch-down during which a move cannot start a drag, so short gestures
     * stay with the child views.
     */
    private final long mTapTimeout;

    /**
     * Obtained once and reused for every gesture; it is cleared on down, up, cancel and on every
     * dataset change.
     */
    private final VelocityTracker mVelocityTracker;

    /**
     * Drives flings, the return from overscroll and mouse wheel steps; finishFling advances it
     * from runnables posted to the UI thread.
     */
    private final Scroller mScroller;

    /**
     * Keeps the listadapterview dataset.
     */
    private ListAdapter mAdapter;

    /**
     * Callback that can be overrided by children when laziness needs to be activated.
     */
    protected void startLazyLoading() {

    }

    /**
     * Callback that can be overrided by children, called when the user starts dragging the list.
     * This callback is useful to desactivate content loading while scrolling.
     */
    protected void stopLazyLoading() {

    }

    /**
     * Callback that can be overrided by children, called when scrolling ends.
     * This callback is useful to reactivate content loading.
     */
    protected void restartLazyLoading() {

    }

    /**
     * Callback that can be overrided by children, called at the start of each layout pass.
     */
    protected void pauseLazyLoading() {

    }

    /**
     * Callback that can be overrided by children, called at the end of each layout pass.
     */
    protected void resumeLazyLoading() {

    }

    /**
     * When a subclass returns true, the top or bottom glow is drawn only at an edge that has no
     * bar; the default false draws the glow at both edges.
     */
    protected boolean disableOverscrollGlowWhenHasBar() {
        return false;
    }

    /**
     * A layout resource of 0 means none. For row, bar and cell layouts a fixed height is used as
     * is, WRAP_CONTENT is measured against the screen size, and MATCH_PARENT, missing params or a
     * result of 0 fall back to the default dimension resources. Bars without a layout become blank
     * views that still reserve the default bar height whenever hasTopBar or hasBottomBar is true.
     */
    public ListAdapterView(
            @NotNull final Context context,
            int rowLayout,
            final int cellLayout,
            final int topBarLayout,
            final int bottomBarLayout,
            final boolean smallerHeadersInList,
            int headerHeight,
            int topMargin,
            int bottomMargin) {
        super(context);

        // Only the constructors set this flag; unlike mGrid it is not recomputed when the dataset
        // changes.
        mComplexList = smallerHeadersInList;

        Resources res = getResources();
        assert res != null;

        // Row dimensions.
        int rowHeight = 0;
        // With no row layout, rowHeight stays 0 and the default row dimension is used below.
        if (rowLayout != 0) {
            // Inflating with this view as parent but without attaching makes the XML layout_*
            // attributes produce LayoutParams, through generateLayoutParams, without adding the
            // view as a child.
            View view = LayoutInflater.from(context).inflate(rowLayout, this, false);
            if (view != null) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // MATCH_PARENT gives no usable height, so rowHeight stays 0 and the default
                // applies.
                if (params != null && params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        rowHeight = params.height;
                    } else {
                        final DisplayMetrics metrics = res.getDisplayMetrics();
                        // The row spans the full width, so it is measured at exactly the screen
                        // width with the screen height as a ceiling to get its natural height.
                        final int widthSpec = MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY);
                        final int heightSpec = MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.AT_MOST);
                        view.measure(widthSpec, heightSpec);
                        rowHeight = view.getMeasuredHeight();
                    }
                }
            }
        }
        mTopMargin = topMargin;
        mBottomMargin = bottomMargin;
        // An explicit height of 0 and every path that found no height both end on the default row
        // dimension.
        mRowHeight = rowHeight == 0 ? res.getDimensionPixelSize(R.dimen.default_row_height) : rowHeight;
        // A header height of 0 makes full-width rows as tall as ordinary rows.
        mRowHeaderHeight = headerHeight == 0 ? mRowHeight : headerHeight;

        // Top bar.
        int topBarHeight = 0;
        // Same height rules as the row; in addition, the inflated view itself becomes the top bar.
        if (topBarLayout != 0) {
            View view = LayoutInflater.from(context).inflate(topBarLayout, this, false);
            if (view != null) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params != null && params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        topBarHeight = params.height;
                    } else {
                        final DisplayMetrics metrics = res.getDisplayMetrics();
                        final int widthSpec = MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY);
                        final int heightSpec = MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.AT_MOST);
                        view.measure(widthSpec, heightSpec);
                        topBarHeight = view.getMeasuredHeight();
                    }
                }
                mTopBar = view;
                // The bar's bottomMargin becomes the gap between the bar and the items;
                // generateLayoutParams returns MarginLayoutParams, so inflated params normally
                // pass this check.
                mTopBarMargin = params instanceof MarginLayoutParams ? ((MarginLayoutParams) params).bottomMargin : 0;
            } else {
                // When inflation returns null, a blank placeholder stands in and the margin is 0.
                mTopBar = new View(context);
                mTopBarMargin = 0;
            }
        } else {
            // With no bar layout the placeholder still gets the default bar height, which is
            // reserved whenever hasTopBar returns true.
            mTopBar = new View(context);
            mTopBarMargin = 0;
        }
        mTopBarHeight = topBarHeight == 0 ? res.getDimensionPixelSize(R.dimen.default_bar_height) : topBarHeight;

        // Bottom bar.
        int bottomBarHeight = 0;
        // Mirrors the top bar handling, keeping the inflated view as the bottom bar.
        if (bottomBarLayout != 0) {
            View view = LayoutInflater.from(context).inflate(bottomBarLayout, this, false);
            if (view != null) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params != null && params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        bottomBarHeight = params.height;
                    } else {
                        final DisplayMetrics metrics = res.getDisplayMetrics();
                        final int widthSpec = MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY);
                        final int heightSpec = MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.AT_MOST);
                        view.measure(widthSpec, heightSpec);
                        bottomBarHeight = view.getMeasuredHeight();
                    }
                }
                mBottomBar = view;
                // For the bottom bar the layout's topMargin is the gap between the items and the
                // bar.
                mBottomBarMargin = params instanceof MarginLayoutParams ? ((MarginLayoutParams) params).topMargin : 0;
            } else {
                mBottomBar = new View(context);
                mBottomBarMargin = 0;
            }
        } else {
            mBottomBar = new View(context);
            mBottomBarMargin = 0;
        }
        // Falls back to the default bar height when no height was found.
        mBottomBarHeight = bottomBarHeight == 0 ? res.getDimensionPixelSize(R.dimen.default_bar_height) : bottomBarHeight;

        // Cell dimensions.
        int cellHeight = 0;
        int cellWidth = 0;
        // Unlike rows, a cell layout provides both a height and a minimum width, and either can be
        // measured.
        if (cellLayout != 0) {
            View view = LayoutInflater.from(context).inflate(cellLayout, this, false);
            if (view != null) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params != null) {
                    // A MATCH_PARENT cell height leaves cellHeight at 0, so the default cell
                    // dimension is used.
                    if (params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                        if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                            cellHeight = params.height;
                        } else {
                            final DisplayMetrics metrics = res.getDisplayMetrics();
                            // Cells are measured with AT_MOST width so their natural size is
                            // found, whereas rows are measured at exactly the screen width.
                            final int widthSpec = MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.AT_MOST);
                            final int heightSpec = MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.AT_MOST);
                            view.measure(widthSpec, heightSpec);
                            cellHeight = view.getMeasuredHeight();
                        }
                    }
                    // A fixed width is the minimum cell width. MATCH_PARENT or WRAP_CONTENT
                    // instead measure the cell within the screen width and the resolved or default
                    // cell height, and take the measured width.
                    if (params.width != ViewGroup.LayoutParams.MATCH_PARENT
                            && params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        cellWidth = params.width;
                    } else {
                        final DisplayMetrics metrics = res.getDisplayMetrics();
                        final int widthSpec = MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.AT_MOST);
                        final int heightSpec = MeasureSpec.makeMeasureSpec(
                                cellHeight == 0 ? res.getDimensionPixelSize(R.dimen.default_cell_height) : cellHeight,
                                MeasureSpec.AT_MOST);
                        view.measure(widthSpec, heightSpec);
                        cellWidth = view.getMeasuredWidth();
                    }
                }
            }
        }
        mCellHeight = cellHeight == 0 ? res.getDimensionPixelSize(R.dimen.default_cell_height) : cellHeight;
        // With no width, cells become square: a cell height of 120 gives a minimum width of 120.
        mCellMinWidth = cellWidth == 0 ? mCellHeight : cellWidth;
        mDensity = res.getDisplayMetrics().density;

        // Top limit glow.
        mGlowTop = new ImageView(context);
        // FIT_XY lets onLayout stretch the glow to the content width and to a third of the
        // overscroll in height.
        mGlowTop.setScaleType(ImageView.ScaleType.FIT_XY);
        mGlowTop.setImageResource(R.drawable.default_glow_top);

        // Bottom limit glow.
        mGlowBottom = new ImageView(context);
        mGlowBottom.setScaleType(ImageView.ScaleType.FIT_XY);
        mGlowBottom.setImageResource(R.drawable.default_glow_bottom);

        // Scrollbar.
        mScrollBar = new ImageView(context);
        mScrollBar.setScaleType(ImageView.ScaleType.FIT_XY);
        // The scrollbar thumb is stretched to the size computed in onLayout.
        mScrollBar.setImageResource(R.drawable.default_scrollbar_handle);

        // Listeners / processors.
        ViewConfiguration config = ViewConfiguration.get(context);
        // Scaled fling and touch thresholds from the platform ViewConfiguration for this context's
        // display.
        mMinVelocity = config.getScaledMinimumFlingVelocity();
        mMaxVelocity = config.getScaledMaximumFlingVelocity();
        mTouchSlop = config.getScaledTouchSlop();
        mTapTimeout = ViewConfiguration.getTapTimeout();
        mVelocityTracker = VelocityTracker.obtain();
        mScroller = new Scroller(context);

        // Define the default dataset.
        mAdapter = new BaseAdapter() {

            // Empty placeholder adapter so that every method can run before setAdapter without
            // null checks; with a count of 0, getView is never reached.
            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, @NotNull ViewGroup parent) {
                return null;
            }

            @Override
            public boolean isEmpty() {
                return true;
            }
        };
        // Registered so that setAdapter can unregister the observer symmetrically before switching
        // adapters.
        mAdapter.registerDataSetObserver(mObserver);

        // Default options.
        setClipToPadding(true);

        // Mouse wheel support is installed last, once every field it reads has been set.
        setupMouseScroll();
    }

    /**
     * XML constructor: sizes come from styleable attributes with default dimensions as fallbacks.
     * Bars are blank views with optional background resources, both bars share bar_height, header
     * height equals row height, all margins are 0 and full-width rows in plain lists are off.
     */
    public ListAdapterView(
            @NotNull Context context,
            AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        Resources res = getResources();
        assert res != null;
        // Read before the attributes because the density does not depend on them.
        mDensity = res.getDisplayMetrics().density;

        // Use projects tags to get custom attributes from XML views.
        mComplexList = false;
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ListAdapterView);
        assert array != null;
        mRowHeight = array.getDimensionPixelSize(
                R.styleable.ListAdapterView_row_height,
                res.getDimensionPixelSize(R.dimen.default_row_height)
        );
        mCellHeight = array.getDimensionPixelSize(
                R.styleable.ListAdapterView_cell_height,
                res.getDimensionPixelSize(R.dimen.default_cell_height)
        );
        // Without a cell_min_width attribute, cells default to square, using the resolved cell
        // height.
        mCellMinWidth = array.getDimensionPixelSize(
                R.styleable.ListAdapterView_cell_min_width,
                mCellHeight
        );
        mBottomBarHeight = array.getDimensionPixelSize(
                R.styleable.ListAdapterView_bar_height,
                res.getDimensionPixelSize(R.dimen.default_bar_height)
        );
        // Both bars share the single bar_height attribute.
        mTopBarHeight = mBottomBarHeight;
        mBottomBarMargin = 0;
        mTopBarMargin = 0;
        mRowHeaderHeight = mRowHeight;
        mBottomMargin = 0;
        mTopMargin = 0;

        // Top limit glow.
        mGlowTop = new ImageView(context);
        mGlowTop.setScaleType(ImageView.ScaleType.FIT_XY);
        mGlowTop.setImageResource(array.getResourceId(
                R.styleable.ListAdapterView_glow_top,
                R.drawable.default_glow_top
        ));

        // Bottom limit glow.
        mGlowBottom = new ImageView(context);
        mGlowBottom.setScaleType(ImageView.ScaleType.FIT_XY);
        mGlowBottom.setImageResource(array.getResourceId(
                R.styleable.ListAdapterView_glow_bottom,
                R.drawable.default_glow_bottom
        ));

        // Scrollbar.
        mScrollBar = new ImageView(context);
        mScrollBar.setScaleType(ImageView.ScaleType.FIT_XY);
        mScrollBar.setImageResource(array.getResourceId(
                R.styleable.ListAdapterView_scrollbar_handle,
                R.drawable.default_scrollbar_handle
        ));

        // Top / bottom bars.
        mTopBar = new View(context);
        // A resource id of 0 leaves the bar without a background, so onLayout's level updates find
        // no drawable and skip it.
        mTopBar.setBackgroundResource(array.getResourceId(R.styleable.ListAdapterView_top_bar, 0));
        mBottomBar = new View(context);
        mBottomBar.setBackgroundResource(array.getResourceId(R.styleable.ListAdapterView_bottom_bar, 0));

        // Listeners / processors.
        ViewConfiguration config = ViewConfiguration.get(context);
        // Same platform thresholds and scroller setup as in the layout-based constructor.
        mMinVelocity = config.getScaledMinimumFlingVelocity();
        mMaxVelocity = config.getScaledMaximumFlingVelocity();
        mTouchSlop = config.getScaledTouchSlop();
        mTapTimeout = ViewConfiguration.getTapTimeout();
        mVelocityTracker = VelocityTracker.obtain();
        mScroller = new Scroller(context);

        // Define the default dataset.
        mAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, @NotNull ViewGroup parent) {
                return null;
            }

            @Override
            public boolean isEmpty() {
                return true;
            }
        };
        // Same placeholder-adapter registration as in the layout-based constructor, so setAdapter
        // can unregister it.
        mAdapter.registerDataSetObserver(mObserver);

        // Default options.
        setClipToPadding(true);

        setupMouseScroll();
    }

    /**
     * A defStyle of 0 means no default style attribute is applied.
     */
    public ListAdapterView(@NotNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * With every layout at 0, all sizes come from the default dimensions and both bars are blank
     * views.
     */
    public ListAdapterView(@NotNull Context context) {
        this(context, 0, 0, 0, 0);
    }

    public ListAdapterView(
            @NotNull Context context,
            int rowLayout,
            int cellLayout,
            int topBarLayout,
            int bottomBarLayout) {
        // No smaller headers, header height equal to the row height, and no margins.
        this(context, rowLayout, cellLayout, topBarLayout, bottomBarLayout, false, 0, 0, 0);
    }

    /**
     * Same as the basic layout constructor but with margins above and below the content.
     */
    public ListAdapterView(
            @NotNull Context context,
            int rowLayout,
            int cellLayout,
            int topBarLayout,
            int bottomBarLayout,
            int topMargin, int bottomMargin) {
        this(context, rowLayout, cellLayout, topBarLayout, bottomBarLayout, false, 0, topMargin, bottomMargin);
    }

    /**
     * Enables full-width rows in a plain list, each headerHeight tall (or row height when 0), with
     * no margins.
     */
    public ListAdapterView(
            @NotNull Context context,
            int rowLayout,
            int cellLayout,
            int topBarLayout,
            int bottomBarLayout,
            boolean smallerHeadersInList,
            int headerHeight) {
        this(context, rowLayout, cellLayout, topBarLayout, bottomBarLayout, smallerHeadersInList, headerHeight, 0, 0);
    }

    /**
     * The listener is read at click time, so replacing it also affects views that are already
     * bound.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Like the click listener, this is read at long-press time rather than bind time.
     */
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    @SuppressLint("NewApi")
    private void setupMouseScroll() {
        // Generic motion listeners and ACTION_SCROLL exist only from API 12 on, hence the check
        // for versions newer than HONEYCOMB.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            setOnGenericMotionListener(new OnGenericMotionListener() {

                @Override
                public boolean onGenericMotion(View v, @NotNull MotionEvent event) {
                    boolean handled = false;
                    // AXIS_VSCROLL is positive when the wheel turns up, so it is negated. One
                    // notch up (1.0) with a header height of 48 gives delta -48, which scrolls
                    // toward the top. Other generic events are not handled.
                    if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                        final float vscroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                        final float delta = -vscroll * mRowHeaderHeight;
                        // scroll animates over 100 ms and clamps to the content range, so the
                        // wheel never creates overscroll.
                        scroll(delta);
                        handled = true;
                    }

                    return handled;
                }
            });
        }
    }

    /**
     * Adapter position of the keyboard focus, or -1 when there is none.
     */
    protected int getFocus() {
        return mFocusIndex;
    }

    /**
     * Current scroll offset in pixels, between 0 and the maximum scroll.
     */
    protected int getScroll() {
        return mScroll;
    }

    /**
     * Returns the placeholder adapter until setAdapter is called.
     */
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Selections are cleared first so that datasetChanged does not try to re-map positions from
     * the old adapter by id. The observer moves to the new adapter, and datasetChanged then clamps
     * the scroll and drops children and recycled views, whose view types belong to the old
     * adapter.
     */
    public void setAdapter(@NotNull ListAdapter adapter) {
        mSelections.clear();
        mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        mGrid = isGrid(adapter);
        adapter.registerDataSetObserver(mObserver);
        datasetChanged();
    }

    /**
     * Duplicates are not filtered, so adding a listener twice makes it fire twice per change.
     */
    public void addAdapterChangeListener(@NotNull AdapterChangeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Removes one occurrence of the listener.
     */
    public void removeAdapterChangeListener(@NotNull AdapterChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Change the item state.
     */
    public void setItemChecked(int position, boolean value) {
        // Positions for which canCheck is false are ignored. The item id is stored with the
        // position so datasetChanged can follow the item if positions shift. The listener fires
        // only when an on-screen Checkable view carries that id, so changing an off-screen item
        // updates state silently.
        if (canCheck(position)) {
            final long id = mAdapter.getItemId(position);
            if (value) {
                mSelections.put(position, id);
            } else {
                mSelections.remove(position);
            }

            // onLayout tags each item view with its item id as a boxed Long, so boxing the id here
            // matches by equals; with duplicate ids only the first matching view is updated.
            final View view = findViewWithTag(id);
            if (view instanceof Checkable) {
                ((Checkable) view).setChecked(value);
                if (mOnCheckedStatesListener != null) {
                    mOnCheckedStatesListener.onCheckedStatesChanged(this);
                }
            }
        }
    }

    /**
     * Change items states.
     */
    public void setItemChecked(Collection<Integer> positions, boolean value) {
        // The listener fires once after the loop, even when the collection is empty or no position
        // could be checked.
        for (final int position : positions) {
            if (canCheck(position)) {
                final long id = mAdapter.getItemId(position);
                if (value) {
                    mSelections.put(position, id);
                } else {
                    mSelections.remove(position);
                }
                View view = findViewWithTag(id);
                if (view instanceof Checkable) {
                    ((Checkable) view).setChecked(value);
                }
            }
        }
        if (mOnCheckedStatesListener != null) {
            mOnCheckedStatesListener.onCheckedStatesChanged(this);
        }
    }

    /**
     * Invert all items states.
     */
    public void invertItemsChecked() {
        // Walks the whole adapter, not only visible items, and notifies once at the end.
        final int n = mAdapter.getCount();
        for (int position = 0; position < n; position++) {
            if (canCheck(position)) {
                final long id = mAdapter.getItemId(position);
                // The new value is read before this position's entry is changed, so each position
                // flips exactly once.
                final boolean value = !isItemChecked(position);
                if (value) {
                    mSelections.put(position, id);
                } else {
                    mSelections.remove(position);
                }
                View view = findViewWithTag(id);
                if (view instanceof Checkable) {
                    ((Checkable) view).setChecked(value);
                }
            }
        }
        if (mOnCheckedStatesListener != null) {
            mOnCheckedStatesListener.onCheckedStatesChanged(this);
        }
    }

    /**
     * Uncheck all items.
     */
    public void uncheckAllItems() {
        // Public form that always notifies the checked-states listener.
        uncheckAllItems(true);
    }

    /**
     * Uncheck all items.
     */
    protected void uncheckAllItems(boolean notify) {
        // State is cleared in one step, then every checkable position's on-screen Checkable view
        // is unchecked; notify false lets callers skip the listener.
        mSelections.clear();

        final int n = mAdapter.getCount();
        for (int position = 0; position < n; position++) {
            if (canCheck(position)) {
                final long id = mAdapter.getItemId(position);
                View view = findViewWithTag(id);
                if (view instanceof Checkable) {
                    ((Checkable) view).setChecked(false);
                }
            }
        }

        if (notify && mOnCheckedStatesListener != null) {
            mOnCheckedStatesListener.onCheckedStatesChanged(this);
        }
    }

    /**
     * Return the count of checked items.
     */
    public int getCheckedItemCount() {
        // Counts stored positions, which after a dataset change includes only items whose ids were
        // still found.
        return mSelections.size();
    }

    /**
     * Return the checked state of an item by is position index.
     */
    public boolean isItemChecked(int position) {
        // Looks up the stored item id with -1 as the default for absent keys; any other result
        // counts as checked.
        return mSelections.get(position, -1) != -1;
    }

    /**
     * Returns an array of all the checked item position in the control.
     */
    public int[] getCheckedItemPositions() {
        // Copies the keys, which are positions, in the map's index order; with nothing checked,
        // the array is empty.
        final int n = mSelections.size();
        final int[] positions = new int[n];
        for (int i = 0; i < n; i++) {
            positions[i] = mSelections.keyAt(i);
        }
        return positions;
    }

    /**
     * Return an array of all the checked item ids in the control.
     */
    public long[] getCheckedItemIds() {
        // Same index order as getCheckedItemPositions, so the two arrays line up entry by entry.
        final int n = mSelections.size();
        final long[] ids = new long[n];
        for (int i = 0; i < n; i++) {
            ids[i] = mSelections.valueAt(i);
        }
        return ids;
    }

    /**
     * Find the view which is currently focused.
     */
    protected View findSelected() {
        // Only direct children are searched and the first selected one wins; focus(int) uses it to
        // clear the previous highlight.
        View selected = null;
        View view;
        final int n = getChildCount();

        for (int i = 0; i < n; i++) {
            view = getChildAt(i);
            if (view != null && view.isSelected()) {
                selected = view;
                break;
            }
        }

        return selected;
    }

    /**
     * Get the current scroll amount (that will be used to know which view
     * are actually displayed).
     */
    public int getCurrentScrollAmount() {
        // Same value as getScroll, exposed publicly.
        return mScroll;
    }

    /**
     * Get the current top view position.
     */
    public int getCurrentTopPosition() {
        // The item under the left edge at the scroll line, which may be only partly visible or
        // hidden under the top bar.
        return computePosition(0, mScroll);
    }

    /**
     * Set the scroll amount you need.
     */
    public void setScrollAmount(int amount) {
        // Goes through updatePosition, so values beyond the range become overscroll, limited to a
        // third of the height, rather than being rejected.
        updatePosition(amount);
    }

    /**
     * Set the top view you need.
     */
    public void setTopPosition(int position) {
        // Scrolls to the top edge of the position's row, which already includes the top margin and
        // top bar; the same limits as setScrollAmount apply.
        updatePosition(computeTopLeft(position).y);
    }

    /**
     * <p>
     * When the list gets the focus, you have to call this method.
     * This will takes the focus and allows you to choose an item (listview-like style).
     * </p>
     */
    protected void gainFocus() {
        // An existing focus is kept; otherwise the first enabled item is chosen. This uses
        // focus(int), which only highlights and does not scroll to the item.
        mFocusActive = true;

        final int n = mAdapter.getCount();

        if (mFocusIndex == -1) {
            for (int i = 0; i < n; i++) {
                if (mAdapter.isEnabled(i)) {
                    mFocusIndex = i;
                    mFocusItemId = mAdapter.getItemId(i);
                    focus(i);
                    break;
                }
            }
        }
    }

    /**
     * <p>
     * Should be used when this list losts focus.
     * </p>
     */
    protected void loseFocus() {
        // Clears both the index and the tracked item id, then removes the highlight from any
        // selected child.
        mFocusActive = false;
        mFocusIndex = -1;
        mFocusItemId = -1;
        focus(-1);
    }

    /**
     * <p>
     * Tells if an arrow up key can move the focus.
     * Notice this method will not change any focus but will only return a boolean state.
     * </p>
     */
    public boolean canFocusUp() {
        // Also true while scrolled down, because focusUp scrolls back to 0 when the focus cannot
        // move.
        return focusUp(true) != mFocusIndex || mScroll > 0;
    }

    /**
     * Same as {@link #focusUp(boolean) focusUp}.
     */
    protected int focusUp() {
        // Moves the focus for real, scrolling if needed.
        return focusUp(false);
    }

    /**
     * <p>
     * Moves the focus up, like the arrow keys focus listener (listview-like style).<br/>
     * Notice the simulate mode does not change the focus.
     * </p>
     */
    private int focusUp(boolean simulate) {
        // prev records the focus before the move so that a call that leaves the index unchanged
        // can scroll back to the top instead.
        int prev = mFocusIndex;
        int ret;

        if (!mGrid) {
            ret = focusPrev(simulate);
        } else {
            // From positions 0, 1 or no focus, the grid path goes straight to the first enabled
            // item.
            if (mFocusIndex > 1) {
                int pos;
                Int2 p = computeTopLeft(mFocusIndex);
                // The probe point sits half a minimum cell width into the current cell, so it
                // stays inside the same column.
                final int x = p.x + mCellMinWidth / 2;

                // Starting half a header height above the bottom of the current row keeps the
                // probe inside the row above after subtracting a row height. Example: top 400,
                // cell height 200, header 60 gives y 570; minus 200 is 370, which lies in the row
                // from 200 to 400.
                int y = p.y + computeRowHeight(mFocusIndex) - mRowHeaderHeight / 2; // We remove one row header height/2 to be above row.
                pos = mFocusIndex;
                // Disabled hits keep stepping up, one row height at a time, until an enabled item
                // or position 0 is reached.
                do {
                    y -= computeRowHeight(pos);
                    pos = computePosition(x, y);
                } while (pos > 0 && !mAdapter.isEnabled(pos));

                // A negative or still-disabled hit falls back to the first enabled item.
                if (pos < 0 || !mAdapter.isEnabled(pos)) {
                    ret = focusFirst(simulate);
                } else {
                    ret = mFocusIndex;
                    if (!simulate) {
                        mFocusIndex = pos;
                        mFocusItemId = mAdapter.getItemId(pos);
                        focus();
                    }
                }
            } else {
                ret = focusFirst(simulate);
            }
        }

        // When the returned index equals the focus before the call and the view is scrolled, the
        // list jumps to 0 so content above the first item, such as the top bar, comes into view.
        if (prev == ret && !simulate && mScroll > 0) {
            updatePosition(0);
        }

        return ret;
    }

    /**
     * <p>
     * Tells if an arrow down key can move the focus.
     * Notice this method will not change any focus but will only return a boolean state.
     * </p>
     */
    public boolean canFocusDown() {
        // No scroll check here, unlike canFocusUp.
        return focusDown(true) != mFocusIndex;
    }

    /**
     * Same as {@link #focusDown(boolean) focusDown}.
     */
    protected int focusDown() {
        // Moves the focus down for real, scrolling if needed.
        return focusDown(false);
    }

    /**
     * <p>
     * Moves the focus down, like the arrow keys focus listener (listview-like style).<br/>
     * Notice the simulate mode does not change the focus.
     * </p>
     */
    private int focusDown(boolean simulate) {
        // In a list this is the next enabled item. In a grid, a probe point steps down one row at
        // a time from the current cell, staying in its column.
        int ret;

        if (!mGrid) {
            ret = focusNext(simulate);
        } else {
            if (mFocusIndex != -1) {
                int pos;
                Int2 p = computeTopLeft(mFocusIndex);
                final int x = p.x + mCellMinWidth / 2;
                // The probe starts half a header height below the current row's top, so adding a
                // row height lands inside the next row.
                int y = p.y + mRowHeaderHeight / 2;
                pos = mFocusIndex;
                // Loops past disabled hits; computePosition returns the adapter count or more once
                // the probe passes the content end, which stops the loop.
                do {
                    y += computeRowHeight(pos);
                    pos = computePosition(x, y);
                } while (pos < mAdapter.getCount() && !mAdapter.isEnabled(pos));
                // A probe past the end moves the focus to the last enabled item.
                if (pos < mAdapter.getCount()) {
                    ret = mFocusIndex;
                    if (!simulate) {
                        mFocusIndex = pos;
                        mFocusItemId = mAdapter.getItemId(pos);
                        focus();
                    }
                } else {
                    ret = focusLast(simulate);
                }
            } else {
                // With no focus yet, the first enabled item is taken.
                ret = focusFirst(simulate);
            }
        }

        return ret;
    }

    /**
     * <p>
     * Tells if an arrow left key can move the focus.
     * Notice this method will not change any focus but will only return a boolean state.
     * </p>
     */
    public boolean canFocusLeft() {
        // False in list mode, because focusLeft then returns the current index unchanged.
        return focusLeft(true) != mFocusIndex;
    }

    /**
     * Same as {@link #focusLeft(boolean) focusLeft}.
     */
    protected int focusLeft() {
        return focusLeft(false);
    }

    /**
     * <p>
     * Moves the focus left, like the arrow keys focus listener (listview-like style).<br/>
     * Notice the simulate mode does not change the focus.
     * </p>
     */
    private int focusLeft(boolean simulate) {
        // In a grid, left is simply the previous enabled index, wrapping across rows; lists have
        // no horizontal movement.
        return mGrid ? focusPrev(simulate) : mFocusIndex;
    }

    /**
     * <p>
     * Tells if an arrow right key can move the focus.
     * Notice this method will not change any focus but will only return a boolean state.
     * </p>
     */
    protected boolean canFocusRight() {
        // False in list mode for the same reason as canFocusLeft.
        return focusRight(true) != mFocusIndex;
    }

    /**
     * Same as {@link #focusRight(boolean) focusRight}.
     */
    protected int focusRight() {
        return focusRight(false);
    }

    /**
     * <p>
     * Moves the focus right, like the arrow keys focus listener (listview-like style).<br/>
     * Notice the simulate mode does not change the focus.
     * </p>
     */
    private int focusRight(boolean simulate) {
        // In a grid, right is the next enabled index, wrapping to the next row.
        return mGrid ? focusNext(simulate) : mFocusIndex;
    }

    /**
     * Same as {@link #focusPrev(boolean) focusPrev}.
     */
    protected int focusPrev() {
        // Moves to the previous enabled item for real.
        return focusPrev(false);
    }

    /**
     * <p>
     * Moves the focus to the previous enabled item (listview-like style).<br/>
     * Notice the simulate mode does not change the focus.
     * </p>
     */
    private int focusPrev(boolean simulate) {
        // When no earlier item is enabled, ret stays at the current index, which callers read as
        // "cannot move". Example: focus 5, item 4 disabled, item 3 enabled gives 3.
        int ret;

        if (mFocusIndex != -1) {
            ret = mFocusIndex;
            // j runs from mFocusIndex - 1 down to 0.
            for (int i = 0; i < mFocusIndex; i++) {
                final int j = mFocusIndex - 1 - i;
                if (mAdapter.isEnabled(j)) {
                    ret = j;
                    if (!simulate) {
                        mFocusIndex = j;
                        mFocusItemId = mAdapter.getItemId(j);
                        focus();
                    }
                    break;
                }
            }
        } else {
            // With no focus yet, the first enabled item is taken.
            ret = focusFirst(simulate);
        }

        return ret;
    }

    /**
     * Same as {@link #focusNext(boolean) focusNext}.
     */
    protected int focusNext() {
        // Moves to the next enabled item for real.
        return focusNext(false);
    }

    /**
     * <p>
     * Moves the focus to the next enabled item (listview-like style).<br/>
     * Notice the simulate mode does not change the focus.
     * </p>
     */
    private int focusNext(boolean simulate) {
        // Scans forward to the end of the adapter; when nothing is enabled, the index is returned
        // unchanged.
        int ret;

        if (mFocusIndex != -1) {
            final int n = mAdapter.getCount();
            ret = mFocusIndex;
            for (int i = mFocusIndex + 1; i < n; i++) {
                if (mAdapter.isEnabled(i)) {
                    ret = i;
                    if (!simulate) {
                        mFocusIndex = i;
                        mFocusItemId = mAdapter.getItemId(i);
                        focus();
                    }
                    break;
                }
            }
        } else {
            ret = focusFirst(simulate);
        }

        return ret;
    }

    /**
     * <p>
     * Moves the focus one page up (listview-like style).
     * </p>
     */
    protected void focusPageUp() {
        // Probes one content height above the current row and moves to the lowest enabled index
        // between that probe and the current focus, the farthest item within one page. Example:
        // rows of 100 px, a 500 px viewport and focus 20 give a probe near 15, and the first
        // enabled item among 15 to 19 is chosen.
        if (mFocusIndex == -1) {
            focusFirst(false);
        } else {
            if (mFocusIndex != 0) {
                // Page height is the view height minus vertical padding.
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                Int2 p = computeTopLeft(mFocusIndex);
                int pos = computePosition(p.x + mCellMinWidth / 2, p.y + mRowHeaderHeight / 2 - height);
                for (int i = Math.max(0, pos); i < mFocusIndex; i++) {
                    if (mAdapter.isEnabled(i)) {
                        mFocusIndex = i;
                        mFocusItemId = mAdapter.getItemId(i);
                        focus();
                        return;
                    }
                }
                // When nothing is enabled between the probe and the focus, the search goes from
                // just above the probe toward position 0.
                for (int i = Math.max(0, pos - 1); i >= 0; i--) {
                    if (mAdapter.isEnabled(i)) {
                        mFocusIndex = i;
                        mFocusItemId = mAdapter.getItemId(i);
                        focus();
                        return;
                    }
                }
            }
        }
    }

    /**
     * <p>
     * Moves the focus one page down (listview-like style).
     * </p>
     */
    protected void focusPageDown() {
        // Mirror of focusPageUp. It takes the highest enabled index between the current focus and
        // a probe one page lower, and otherwise searches past the probe toward the end; nothing
        // happens when the focus is already on the last item.
        if (mFocusIndex == -1) {
            focusFirst(false);
        } else {
            final int n = mAdapter.getCount();
            if (mFocusIndex != n - 1) {
                // Page height excludes vertical padding, as in focusPageUp.
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                Int2 p = computeTopLeft(mFocusIndex);
                int pos = computePosition(p.x + mCellMinWidth / 2, p.y + mRowHeaderHeight / 2 + height);
                for (int i = Math.min(n - 1, pos); i > mFocusIndex; i--) {
                    if (mAdapter.isEnabled(i)) {
                        mFocusIndex = i;
                        mFocusItemId = mAdapter.getItemId(i);
                        focus();
                        return;
                    }
                }
                // Fallback when the page below has no enabled item: the search continues past the
                // probe toward the end.
                for (int i = Math.min(n - 1, pos + 1); i < n; i++) {
                    if (mAdapter.isEnabled(i)) {
                        mFocusIndex = i;
                        mFocusItemId = mAdapter.getItemId(i);
                        focus();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Same as {@link #focusFirst(boolean) focusFirst}.
     */
    protected int focusFirst() {
        // Moves to the first enabled item for real.
        return focusFirst(false);
    }

    /**
     * <p>
     * Moves the focus to the first enabled item (listview-like style).<br/>
     * Notice the simulate mode does not change the focus.
     * </p>
     */
    private int focusFirst(boolean simulate) {
        // ret starts at the current focus, so an adapter with no enabled item (or no items)
        // reports no movement.
        int ret;

        final int n = mAdapter.getCount();
        ret = mFocusIndex;
        for (int i = 0; i < n; i++) {
            if (mAdapter.isEnabled(i)) {
                ret = i;
                if (!simulate) {
                    mFocusIndex = i;
                    mFocusItemId = mAdapter.getItemId(i);
                    focus();
                }
                break;
            }
        }

        return ret;
    }

    /**
     * Same as {@link #focusLast(boolean) focusLast}.
     */
    protected int focusLast() {
        // Moves to the last enabled item for real.
        return focusLast(false);
    }

    /**
     * <p>
     * Moves the focus to the last enabled item (listview-like style).<br/>
     * Notice the simulate mode does not change the focus.
     * </p>
     */
    private int focusLast(boolean simulate) {
        // Scans backward from the last position; with no enabled item the current focus is
        // returned.
        int ret;

        final int n = mAdapter.getCount();
        ret = mFocusIndex;
        for (int i = 0; i < n; i++) {
            final int j = n - 1 - i;
            if (mAdapter.isEnabled(j)) {
                ret = j;
                if (!simulate) {
                    mFocusIndex = j;
                    mFocusItemId = mAdapter.getItemId(j);
                    focus();
                }
                break;
            }
        }

        return ret;
    }

    /**
     * <p>
     * This operation updates the position to focus a view on user request.
     * </p>
     */
    protected void focus() {
        // Scrolls just enough to make the focused item fully visible, then highlights it. It first
        // works out the first and last items that are fully inside the viewport.
        int y = computeTopLeft(mFocusIndex).y;
        // top is the item at the scroll line; a negative truncTop means its row is cut off, so the
        // next row down is the first fully visible one.
        int top = computePosition(0, mScroll);
        int truncTop = computeTopLeft(top).y - mScroll;
        if (truncTop < 0) {
            final int topRowHeight = computeRowHeight(top);
            top = computePosition(0, mScroll + topRowHeight);
        }
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // bottom is the item at the viewport's bottom-right corner; a positive truncBottom means
        // it extends past the viewport, so the row above is the last fully visible one.
        int bottom = computePosition(width, mScroll + height);
        final int bottomRowHeight = computeRowHeight(bottom);
        int truncBottom = computeTopLeft(bottom).y + bottomRowHeight - mScroll - height;
        if (truncBottom > 0) {
            bottom = computePosition(width, mScroll + height - bottomRowHeight);
        }
        // Above the window, the item's top is aligned with the viewport top. Below it, the item's
        // bottom is aligned with the viewport bottom: y 900, row 100 and height 500 give scroll
        // 500.
        if (mFocusIndex < top) {
            updatePosition(y);
            // updatePosition only schedules a layout, so a view for a newly revealed item may not
            // exist yet; onLayout sets the selected state from mFocusIndex when it binds it.
            focus(mFocusIndex);
        } else if (mFocusIndex > bottom) {
            updatePosition(y + computeRowHeight(mFocusIndex) - height);
            focus(mFocusIndex);
        } else {
            focus(mFocusIndex);
        }
    }

    /**
     * <p>
     * Change this view visual state (listview-like styling).
     * </p>
     */
    protected void focus(int position) {
        // Only views currently attached can be highlighted; -1 just clears the previous highlight.
        View view = findSelected();
        if (view != null) {
            view.setSelected(false);
        }
        if (position > -1) {
            long itemId = mAdapter.getItemId(position);
            // All has to have a tag set with the corresponding id.
            View itemView = findViewWithTag(itemId);
            // And we focus the view.
            if (itemView != null) {
                itemView.setSelected(true);
            }
        }
    }

    /**
     * Receives onInvalidated; its body is empty, so invalidation leaves children, selections and
     * scroll untouched.
     */
    private void datasetInvalidated() {

    }

    /**
     * Ensure the list refresh and the other stuffs are modifiyed with correct
     * contents.
     */
    private void datasetChanged() {
        // Cleared together with the rest of the gesture state below.
        mDatasetChanged = false;

        // Clean everything while scrolling.
        mVelocityTracker.clear();
        // abortAnimation stops any running fling and moves the Scroller to its final position.
        mScroller.abortAnimation();
        // Shifts the last touch coordinate by the current overscroll so a drag, which adds
        // mOverscroll to mScroll, does not count it twice; while no touch is active the NaN value
        // stays NaN.
        mPrevY -= mOverscroll;
        // Any drag in progress must pass the slop and tap-timeout check again before scrolling
        // resumes.
        mFlinging = false;
        mTracking = false;

        // Check if the newest dataset is a grid.
        mGrid = isGrid(mAdapter);

        // Focus has to be kept if possible.
        // In other words, the selected objects are the real ones.
        int n = mSelections.size();
        // Checked positions are re-mapped by item id: the ids are collected, the map is cleared
        // and the new adapter is scanned. Example: id 42 checked at 3, after an insertion at 0, is
        // stored at 4. Ids that vanished are dropped, and every position carrying a checked id
        // becomes checked.
        if (n > 0) {
            Set<Long> itemIds = new HashSet<>(n);
            // Get the current ids of items.
            for (int i = 0; i < n; i++) {
                itemIds.add(mSelections.valueAt(i));
            }
            // And replace with new positions.
            mSelections.clear();
            final int count = mAdapter.getCount();
            // Without a focus but with focus mode active, the first enabled item met during the
            // same scan becomes the focus.
            if (mFocusIndex == -1) {
                boolean focusSearch = mFocusActive;
                for (int i = 0; i < count; i++) {
                    long itemId = mAdapter.getItemId(i);
                    if (focusSearch && mAdapter.isEnabled(i)) {
                        mFocusIndex = i;
                        mFocusItemId = itemId;
                        focusSearch = false;
                    }
                    if (itemIds.contains(itemId)) {
                        mSelections.put(i, itemId);
                    }
                }
            } else {
                // The focus follows its item id to the new position; with no break, the last
                // matching position wins, and a vanished id clears the focus.
                mFocusIndex = -1;
                for (int i = 0; i < count; i++) {
                    long itemId = mAdapter.getItemId(i);
                    if (itemId == mFocusItemId) {
                        mFocusIndex = i;
                    }
                    if (itemIds.contains(itemId)) {
                        mSelections.put(i, itemId);
                    }
                }
                if (mFocusIndex == -1) {
                    mFocusItemId = -1;
                }
            }
        } else {
            // Check if focus has to be kept.
            // In other words, the selected object is the real one.
            if (mFocusIndex != -1) {
                // Without selections, the focused item is looked up by id alone, stopping at the
                // first match.
                final int count = mAdapter.getCount();
                mFocusIndex = -1;
                for (int i = 0; i < count; i++) {
                    long itemId = mAdapter.getItemId(i);
                    if (itemId == mFocusItemId) {
                        mFocusIndex = i;
                        break;
                    }
                }
                if (mFocusIndex == -1) {
                    mFocusItemId = -1;
                }
            } else if (mFocusActive) {
                // Focus mode is active but nothing was focused, so the first enabled item is
                // taken.
                final int count = mAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    if (mAdapter.isEnabled(i)) {
                        mFocusIndex = i;
                        mFocusItemId = mAdapter.getItemId(i);
                        break;
                    }
                }
            }
        }

        // Adjust scrolling to new dataset.
        final int max = Math.max(0, computeTotalHeight() - getHeight() + getPaddingTop() + getPaddingBottom());
        // The maximum scroll is the total content height minus the padded viewport, never below 0,
        // so a shrunken dataset pulls the scroll back into range.
        mScroll = Math.min(max, mScroll);
        // All children are removed right after, so the first child position restarts at 0 and the
        // next layout binds everything anew.
        mStart = 0;
        // For this view, destroy releases drawable callbacks of the item children and then removes
        // every child, including the bars, glows and scrollbar, which onLayout re-adds.
        destroy(this);

        // Destroy all converted views.
        for (List<View> l : mConverts.values()) {
            // Recycled views are emptied too, because their view types came from the previous
            // data; the per-type lists stay in the map, empty.
            while (l.size() > 0) {
                destroy(l.remove(0));
            }
        }

        // Notify all listeners.
        for (AdapterChangeListener listener : mListeners) {
            // Listeners run after the internal state has been reset but before the new layout.
            listener.adapterChanged();
        }

        // Refresh current view state (and check again if still focused).
        if (mFocusIndex == -1) {
            // Without a focus the highlight is cleared; with an active focus, focus() scrolls the
            // item into view and highlights it.
            focus(-1);
        } else {
            if (mFocusActive) {
                focus();
            }
        }

        // The scrollbar is asked to lay out again so the next pass re-measures the thumb for the
        // new total height.
        requestLayout();
        mScrollBar.requestLayout();
    }

    /**
     * Return the height of an element under this position.
     */
    private int computeRowHeight(int position) {
        // Full-width positions use the header height in a mixed grid or a list with smaller
        // headers; other positions use the cell height in grids and the row height in lists.
        // getFullWidthCellPositions is called on every use.
        return mGrid
                ? isMixed(mAdapter)
                ? getFullWidthCellPositions(mAdapter).contains(position) ? mRowHeaderHeight : mCellHeight
                : mCellHeight
                : mComplexList
                ? getFullWidthCellPositions(mAdapter).contains(position) ? mRowHeaderHeight : mRowHeight
                : mRowHeight;
    }

    /**
     * Return the height of an element under this position.
     */
    private int computeRowHeight(int position, Collection<Integer> spanPositions) {
        // Variant for callers that already hold the full-width positions. onLayout reaches it only
        // for full-width grid items, so the list branch never needs the header case.
        return mGrid
                ? isMixed(mAdapter)
                ? spanPositions != null && spanPositions.contains(position) ? mRowHeaderHeight : mCellHeight
                : mCellHeight
                : mRowHeight;
    }

    /**
     * Compute the total list height.
     */
    private int computeTotalHeight() {
        // Adds the margins, each bar present with its gap, and the content height for the current
        // mode.
        final int count = mAdapter.getCount();
        boolean hasTopBar = hasTopBar(mAdapter);
        boolean hasBottomBar = hasBottomBar(mAdapter);
        int totalHeight = mTopMargin + mBottomMargin
                + (hasTopBar ? 1 : 0) * (mTopBarHeight + mTopBarMargin)
                + (hasBottomBar ? 1 : 0) * (mBottomBarHeight + mBottomBarMargin);

        if (mGrid) {
            final int width = getWidth() - getPaddingLeft() - getPaddingRight();
            // Column count matches onLayout: at least one column, content width divided by the
            // minimum cell width.
            final int cols = Math.max(1, width / mCellMinWidth);
            if (isMixed(mAdapter)) {
                List<Integer> positions = getFullWidthCellPositions(mAdapter);
                final int n = positions.size();
                if (n == 0) {
                    // With no full-width items the grid is ceil(count / cols) cell rows.
                    totalHeight += mCellHeight * (int) Math.ceil((double) count / cols);
                } else {
                    // Sorts the list returned by the subclass in place.
                    Collections.sort(positions);
                    int h = 0;
                    int index;
                    int previous;
                    int cur;
                    // Each full-width position closes a block: one header row plus
                    // ceil(cellsBetween / cols) cell rows. Example: cols 3, count 10, positions 0
                    // and 5 give header + 0 rows, then header + 2 rows for cells 1 to 4, then 2
                    // rows for cells 6 to 9.
                    for (index = 0; index < n; index++) {
                        previous = index == 0 ? -1 : positions.get(index - 1);
                        cur = positions.get(index);
                        h += mRowHeaderHeight;
                        h += mCellHeight * (int) Math.ceil((double) (cur - previous - 1) / cols);
                    }
                    // The trailing block holds the cells after the last full-width position.
                    h += mCellHeight * (int) Math.ceil((double) (count - positions.get(n - 1) - 1) / cols);
                    totalHeight += h;
                }
            } else {
                totalHeight += mCellHeight * (int) Math.ceil((double) count / cols);
            }
        } else if (mComplexList) {
            List<Integer> positions = getFullWidthCellPositions(mAdapter);
            final int n = positions.size();
            // n header rows plus the rest as ordinary rows. Example: 10 items, 2 headers, rows 100
            // and headers 40 give 880.
            totalHeight += mRowHeight * (count - n) + mRowHeaderHeight * n;
        } else {
            // Plain list: every row has the same height.
            totalHeight += mRowHeight * count;
        }

        return totalHeight;
    }

    /**
     * Get the upper left position corner view.
     * X coordinate represents the left position.
     * Y coordinate represents the top position.
     */
    private Int2 computeTopLeft(int position) {
        // Offsets start below the top margin and, when present, the top bar with its gap; the
        // scroll is not subtracted.
        boolean hasTopBar = hasTopBar(mAdapter);
        int totalHeight = mTopMargin + (hasTopBar ? (mTopBarHeight + mTopBarMargin) : 0);

        if (mGrid) {
            final int width = getWidth() - getPaddingLeft() - getPaddingRight();
            final int cols = Math.max(1, width / mCellMinWidth);
            if (isMixed(mAdapter)) {
                List<Integer> positions = getFullWidthCellPositions(mAdapter);
                final int n = positions.size();
                if (n == 0) {
                    // Column is position % cols and row is position / cols. Example: width 1000,
                    // cols 3 and position 7 give x 333 and two cell rows down.
                    return new Int2(width / cols * (position % cols), mCellHeight * (position / cols) + totalHeight);
                } else {
                    Collections.sort(positions);
                    int h = 0;
                    int index = -1;
                    int previous;
                    int cur;
                    // Walks the sorted full-width positions. When the position itself is
                    // full-width, it returns x 0 at the height of all earlier blocks plus the
                    // cells just before it.
                    for (int i = 0; i < n; i++) {
                        previous = i == 0 ? -1 : positions.get(i - 1);
                        cur = positions.get(i);
                        if (cur == position) {
                            h += mCellHeight * (int) Math.ceil((double) (cur - previous - 1) / cols);
                            return new Int2(0, h + totalHeight);
                        } else if (cur > position) {
                            // Stops at the first full-width position after the target; index keeps
                            // the last one before it.
                            break;
                        } else {
                            index = i;
                        }
                        h += mRowHeaderHeight;
                        h += mCellHeight * (int) Math.ceil((double) (cur - previous - 1) / cols);
                    }

                    if (index != -1) {
                        // Renumbers the position from its block's first cell. Example: cols 3,
                        // positions 0 and 5, position 7 gives 1, which is row 0, column 1, below 2
                        // headers and 2 cell rows.
                        position = position - positions.get(index) - 1;
                    }
                    h += mCellHeight * (position / cols);
                    int col = position % cols;
                    // Multiplies before dividing, so x can differ by a pixel from the width / cols
                    // * col form used in the other grid branches.
                    return new Int2(width * col / cols, h + totalHeight);
                }
            } else {
                return new Int2(width / cols * (position % cols), mCellHeight * (position / cols) + totalHeight);
            }
        } else if (mComplexList) {
            // The number of header rows above a position is the index of the first header at or
            // after it. Example: headers 0 and 4, rows 100, headers 40: position 4 gives 40 + 300
            // = 340.
            List<Integer> positions = getFullWidthCellPositions(mAdapter);
            final int n = positions.size();
            if (n == 0) {
                return new Int2(0, mRowHeight * position + totalHeight);
            } else {
                Collections.sort(positions);
                for (int i = 0; i < n; i++) {
                    if (positions.get(i) >= position) {
                        return new Int2(0, mRowHeaderHeight * i + mRowHeight * (position - i) + totalHeight);
                    }
                }
                return new Int2(0, mRowHeaderHeight * n + mRowHeight * (position - n) + totalHeight);
            }
        } else {
            return new Int2(0, mRowHeight * position + totalHeight);
        }
    }

    /**
     * Compute an index position from a X and Y position.
     */
    private int computePosition(int x, int y) {
        // Inverse of computeTopLeft: maps a content point to the adapter position drawn there.
        boolean hasTopBar = hasTopBar(mAdapter);
        int totalHeight = mTopMargin + (hasTopBar ? (mTopBarHeight + mTopBarMargin) : 0);

        if (mGrid) {
            final int width = getWidth() - getPaddingLeft() - getPaddingRight();
            final int cols = Math.max(1, width / mCellMinWidth);
            if (isMixed(mAdapter)) {
                final int count = mAdapter.getCount();
                List<Integer> positions = getFullWidthCellPositions(mAdapter);
                final int n = positions.size();
                if (n == 0) {
                    // Row index times cols plus a column scaled from x over the full view width,
                    // capped at the last column; negative results become 0.
                    return Math.max(0, (y - totalHeight) / mCellHeight * cols + Math.min(cols - 1, x * cols / getWidth()));
                } else {
                    Collections.sort(positions);
                    int previous;
                    int cur;
                    int h = totalHeight;
                    int dh;
                    // Each step first checks the cell block before a full-width position, then
                    // that position's header row.
                    for (int i = 0; i < n; i++) {
                        previous = i == 0 ? -1 : positions.get(i - 1);
                        cur = positions.get(i);
                        final int k = cur - previous - 1;
                        dh = mCellHeight * (int) Math.ceil((double) k / cols);
                        if (h + dh > y) {
                            // It's the position of the cell block containing our coordinates.
                            final int p = previous + 1 + (y - h) / mCellHeight * cols + x * cols / width;
                            return Math.max(0, Math.min(p, k + previous));
                        } else {
                            h += dh;
                        }
                        dh = mRowHeaderHeight;
                        if (h + dh > y) {
                            // A point inside the header row maps to that full-width position.
                            return Math.max(0, cur);
                        }
                        h += dh;
                    }

                    // Same thing for last block.
                    previous = positions.get(n - 1);
                    final int k = count - previous - 1;
                    dh = mCellHeight * (int) Math.ceil((double) k / cols);
                    if (h + dh > y) {
                        final int p = previous + 1 + (y - h) / mCellHeight * cols + x * cols / width;
                        return Math.max(0, Math.min(p, k + previous));
                    }
                    // A point past the content end returns the adapter count, one past the last
                    // item; callers bound it.
                    return count;
                }
            } else {
                final int w = getWidth();
                // Before the first layout the width is 0, and returning 0 avoids dividing by it.
                return (w == 0) ? 0 : Math.max(0, (y - totalHeight) / mCellHeight * cols + Math.min(cols - 1, x * cols / getWidth()));
            }
        } else if (mComplexList) {
            final int count = mAdapter.getCount();
            List<Integer> positions = getFullWidthCellPositions(mAdapter);
            final int n = positions.size();
            if (n == 0) {
                // Negative y gives 0, while y past the content gives positions of count or more,
                // which callers limit.
                return Math.max(0, (y - totalHeight) / mRowHeight);
            } else {
                // Linear scan accumulating row heights. Example with no offset, header at 0,
                // header 40, rows 100: y 150 passes 40 and 140, landing on position 2.
                int h = totalHeight;
                int dh;
                for (int i = 0; i < count; i++) {
                    dh = positions.contains(i) ? mRowHeaderHeight : mRowHeight;
                    if (h + dh > y) {
                        return i;
                    }
                    h += dh;
                }
                return count;
            }
        } else {
            return Math.max(0, (y - totalHeight) / mRowHeight);
        }
    }

    @Override
    protected void onMeasure(int wspec, int hspec) {
        // The super call's measured size is replaced below; children are not measured here but in
        // onLayout.
        super.onMeasure(wspec, hspec);

        final int modew = MeasureSpec.getMode(wspec);
        final int modeh = MeasureSpec.getMode(hspec);
        final int maxw = MeasureSpec.getSize(wspec);
        final int maxh = MeasureSpec.getSize(hspec);
        final int w;
        final int h;

        // The offered size is taken for both EXACTLY and AT_MOST, so the view fills any bounded
        // space.
        switch (modew) {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                w = maxw;
                break;
            default:
                // Without a bound, 300 dp is used: 600 px at density 2.
                w = Math.round(300 * mDensity);
        }
        switch (modeh) {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                h = maxh;
                break;
            default:
                h = Math.round(300 * mDensity);
                break;
        }

        setMeasuredDimension(w, h);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Paired with resumeLazyLoading at the end of the pass.
        pauseLazyLoading();

        // Start again layout.
        // This is still totally managed by this class.
        removeViewInLayout(mScrollBar);
        // Decorations are removed first so children 0 to count-1 are item views for positions
        // mStart onward; they are re-added after the items.
        removeViewInLayout(mGlowTop);
        removeViewInLayout(mGlowBottom);
        removeViewInLayout(mTopBar);
        removeViewInLayout(mBottomBar);

        // Some pre-calculus.
        final int pt = getPaddingTop();
        final int pr = getPaddingRight();
        final int pb = getPaddingBottom();
        final int pl = getPaddingLeft();
        final int width = r - l - pl - pr;
        final int height = b - t - pt - pb;
        ListAdapter adapter = mAdapter;
        final int n = adapter.getCount();
        final boolean hasTopBar = hasTopBar(mAdapter);
        final boolean hasBottomBar = hasBottomBar(mAdapter);
        final boolean forceGlow;

        // The glow is forced unless the subclass disables it at edges that have bars.
        if (!disableOverscrollGlowWhenHasBar()) {
            forceGlow = true;

        } else {
            forceGlow = false;
        }

        final int viewTotalHeight = mTopMargin + (hasTopBar ? (mTopBarHeight + mTopBarMargin) : 0);
        // min is the item at the viewport top and max the one at its bottom-right corner, with
        // length capped at the item count. Example: rows 100, scroll 250, height 500 give 2 to 7,
        // so length 6.
        final int min = computePosition(0, mScroll);
        final int max = computePosition(width, mScroll + height);
        final int length = Math.min(n, max - min + 1);
        // Integer division leaves spare pixels at the right: width 1000 with cols 3 gives cells of
        // 333 and 1 px spare.
        final int cols = Math.max(1, width / mCellMinWidth);
        final int cellWidth = width / cols;
        final int blockMinHeight = mRowHeight;
        final int blockMinHeaderHeight = mRowHeaderHeight;
        final int cellMinHeight = mCellHeight;
        // Full-width row, full-width header and single cell params; the identity of params3 later
        // tells grid cells apart.
        final LayoutParams params1 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, blockMinHeight);
        final LayoutParams params2 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, blockMinHeaderHeight);
        final LayoutParams params3 = new LayoutParams(cellWidth, cellMinHeight);
        // Exact measure specs give every item view a fixed size regardless of its own layout
        // params.
        final int fullWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        final int cellWidth2 = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
        final int cellHeight1 = MeasureSpec.makeMeasureSpec(blockMinHeight, MeasureSpec.EXACTLY);
        final int cellHeight2 = MeasureSpec.makeMeasureSpec(cellMinHeight, MeasureSpec.EXACTLY);
        final int blockMinHeader = MeasureSpec.makeMeasureSpec(blockMinHeaderHeight, MeasureSpec.EXACTLY);
        // c is the column being filled. y starts from min's row top in content coordinates less
        // mScroll and the top padding, and advances as rows are filled.
        int c = 0;
        int y = computeTopLeft(min).y - mScroll - pt;

        // Remove views no more needed.
        // Convert views and free handled ones.
        final int viewCount = getChildCount();
        // The test is true when the existing children reach past the new window end. Example:
        // children for 2 to 9 and a window of 2 to 7 recycle children 6 and 7, which hold
        // positions 8 and 9.
        if (mStart - min > length - viewCount) {
            // Child index of the first child past the window; 0 when the whole window lies above
            // the old children.
            final int start = Math.max(0, min + length - mStart);
            final int n1 = viewCount;
            final int length1 = n1 - start;
            for (int i = start; i < start + length1; i++) {
                View v = getChildAt(i);
                if (v != null) {
                    int pos = i + mStart;
                    // Views are filed by the type of the position they showed and deselected, so a
                    // reused view shows no stale highlight.
                    int type = adapter.getItemViewType(pos);
                    List<View> views = mConverts.get(type);
                    if (views == null) {
                        views = new ArrayList<>(8);
                        mConverts.put(type, views);
                    }
                    v.setSelected(false);
                    views.add(v);
                }
            }
            // Removal inside layout does not schedule another layout pass.
            removeViewsInLayout(start, Math.min(n1 - start, length1));
        }
        // After scrolling down, children for positions mStart to min-1 are recycled from the
        // front; mStart moves to min so the remaining children line up with positions again.
        if (min > mStart) {
            final int length2 = min - mStart;
            for (int i = 0; i < length2; i++) {
                View v = getChildAt(i);
                if (v != null) {
                    int pos = i + mStart;
                    int type = adapter.getItemViewType(pos);
                    List<View> views = mConverts.get(type);
                    if (views == null) {
                        views = new ArrayList<>(8);
                        mConverts.put(type, views);
                    }
                    v.setSelected(false);
                    views.add(v);
                }
            }
            final int n2 = getChildCount();
            // Removes the leading children that were just recycled, never more than currently
            // exist.
            removeViewsInLayout(0, Math.min(n2, length2));
            mStart = min;
        }

        // Optimize replacement.
        final int count = getChildCount();
        // last is the exclusive end of the window, limited by the item count.
        final int last = Math.min(min + length, n);
        // Fetched once per pass; null unless the grid is mixed or the list uses smaller headers,
        // which are the only cases that read it.
        List<Integer> positions = (mGrid && isMixed(adapter)
                || mComplexList)
                ? getFullWidthCellPositions(adapter)
                : null;
        // j is the child index for the next insertion or visit, keeping the child order equal to
        // position order.
        int j = 0;

        // New views before the existing ones.
        for (int pos = min; pos < Math.min(last, mStart); pos++) {
            // First loop, after scrolling up: positions min to mStart-1 get views inserted at the
            // front, reusing the oldest recycled view of the same type as convertView.
            int type = adapter.getItemViewType(pos);
            List<View> views = mConverts.get(type);
            View convert = views == null || views.size() == 0 ? null : views.remove(0);
            View view = adapter.getView(pos, convert, this);
            if (view == null) {
                // An adapter returning null stops the layout with an exception.
                throw new NullPointerException();
            }
            final long id = adapter.getItemId(pos);
            // The id tag is what focus and the check methods search for; listeners are set anew
            // because a recycled view still carries those of its old position.
            view.setTag(id);
            // Highlighted only when focus mode is on and this is the focused position.
            view.setSelected(mFocusActive && mFocusIndex == pos);
            final int fpos = pos;
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(@NotNull View view) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(ListAdapterView.this, view, fpos, id);
                    }
                }
            });
            view.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(@NotNull View v) {
                    return mOnItemLongClickListener != null && mOnItemLongClickListener.onItemLongClick(ListAdapterView.this, view, fpos, id);
                }
            });
            // The Checkable state is restored from mSelections, since recycled views keep the old
            // item's state.
            if (view instanceof Checkable) {
                ((Checkable) view).setChecked(mSelections.get(pos, -1) != -1);
            }

            ViewGroup.LayoutParams param;
            int blockWidth;
            int blockHeight;
            int blockFullWidth;
            int blockFullHeight;
            boolean blockFullRow;

            // In a grid, full-width positions take the whole width and header height, and other
            // items one cell. In a list, header rows take the header height but need no row break,
            // since every list row starts at column 0.
            if (mGrid) {
                // Modifiy dimensions if view only one row; it needs to be full width.
                if (positions != null && positions.contains(pos)) {
                    param = params2;
                    blockWidth = width;
                    blockHeight = blockMinHeaderHeight;
                    blockFullWidth = fullWidth;
                    blockFullHeight = blockMinHeader;
                    blockFullRow = true;
                } else {
                    param = params3;
                    blockWidth = cellWidth;
                    blockHeight = cellMinHeight;
                    blockFullWidth = cellWidth2;
                    blockFullHeight = cellHeight2;
                    blockFullRow = false;
                }
            } else if (mComplexList && positions.contains(pos)) {
                param = params2;
                blockWidth = width;
                blockHeight = blockMinHeaderHeight;
                blockFullWidth = fullWidth;
                blockFullHeight = blockMinHeader;
                blockFullRow = false;
            } else {
                param = params1;
                blockWidth = width;
                blockHeight = blockMinHeight;
                blockFullWidth = fullWidth;
                blockFullHeight = cellHeight1;
                blockFullRow = false;
            }

            // Fill the layout given.
            final int k = j++;
            // Added at index k without requesting another layout.
            addViewInLayout(view, k, param, true);

            // A full-width item after a partly filled grid row closes that row first. Example: two
            // cells placed in a 3-column grid then a header moves y down one cell height and
            // resets the column.
            if (blockFullRow) {
                if (c > 0) {
                    c = 0;
                    y += computeRowHeight(pos - 1, positions);
                }
            }

            // Views that need layout are measured and placed; others are only shifted to their new
            // place, which is cheaper while scrolling.
            if (view.isLayoutRequested()) {
                view.measure(blockFullWidth, blockFullHeight);
                view.layout(pl + c * cellWidth, y, pl + c * cellWidth + blockWidth, y + blockHeight);
                // Grid cells advance the column and wrap after cols cells; every other block takes
                // a full row.
                if (param == params3) {
                    c++;
                    if (c == cols) {
                        c = 0;
                        y += blockHeight;
                    }
                } else {
                    c = 0;
                    y += blockHeight;
                }
            } else {
                // Shifts the child by the difference between its current and target left and top
                // edges.
                view.offsetLeftAndRight(pl + c * cellWidth - view.getLeft());
                view.offsetTopAndBottom(y - view.getTop());
                if (param == params3) {
                    c++;
                    if (c == cols) {
                        c = 0;
                        y += blockHeight;
                    }
                } else {
                    c = 0;
                    y += blockHeight;
                }
            }
        }

        // Existing views.
        for (int pos = mStart; pos < Math.min(last, mStart + count); pos++) {
            // Second loop: existing children continue at child index j after any front inserts.
            // Their selection, check state and position are refreshed, but they are not rebound,
            // so the adapter content and click listeners stay as bound.
            final int k = j++;
            View view = getChildAt(k);
            if (view == null) {
                throw new NullPointerException();
            }
            // Refreshes the highlight because the focus may have moved since this view was bound.
            view.setSelected(mFocusActive && mFocusIndex == pos);
            if (view instanceof Checkable) {
                ((Checkable) view).setChecked(mSelections.get(pos, -1) != -1);
            }

            ViewGroup.LayoutParams param;
            int blockWidth;
            int blockHeight;
            int blockFullWidth;
            int blockFullHeight;
            boolean blockFullRow;

            // Same block sizing rules as for newly bound views.
            if (mGrid) {
                // Modifiy dimensions if view only one row; it needs to be full width.
                if (positions != null && positions.contains(pos)) {
                    param = params2;
                    blockWidth = width;
                    blockHeight = blockMinHeaderHeight;
                    blockFullWidth = fullWidth;
                    blockFullHeight = blockMinHeader;
                    blockFullRow = true;
                } else {
                    param = params3;
                    blockWidth = cellWidth;
                    blockHeight = cellMinHeight;
                    blockFullWidth = cellWidth2;
                    blockFullHeight = cellHeight2;
                    blockFullRow = false;
                }
            } else if (mComplexList && positions.contains(pos)) {
                param = params2;
                blockWidth = width;
                blockHeight = blockMinHeaderHeight;
                blockFullWidth = fullWidth;
                blockFullHeight = blockMinHeader;
                blockFullRow = false;
            } else {
                param = params1;
                blockWidth = width;
                blockHeight = blockMinHeight;
                blockFullWidth = fullWidth;
                blockFullHeight = cellHeight1;
                blockFullRow = false;
            }

            // Same row break before a full-width grid item as in the first loop.
            if (blockFullRow) {
                if (c > 0) {
                    c = 0;
                    y += computeRowHeight(pos - 1, positions);
                }
            }

            // Same measure-or-shift placement as in the first loop.
            if (view.isLayoutRequested()) {
                view.measure(blockFullWidth, blockFullHeight);
                view.layout(pl + c * cellWidth, y, pl + c * cellWidth + blockWidth, y + blockHeight);
                if (param == params3) {
                    c++;
                    if (c == cols) {
                        c = 0;
                        y += blockHeight;
                    }
                } else {
                    c = 0;
                    y += blockHeight;
                }
            } else {
                view.offsetLeftAndRight(pl + c * cellWidth - view.getLeft());
                view.offsetTopAndBottom(y - view.getTop());
                if (param == params3) {
                    c++;
                    if (c == cols) {
                        c = 0;
                        y += blockHeight;
                    }
                } else {
                    c = 0;
                    y += blockHeight;
                }
            }
        }

        // New views after the existing ones.
        for (int pos = mStart + count; pos < last; pos++) {
            // Third loop: positions after the existing children are appended, which covers
            // scrolling down and the first layout after a rebuild.
            int type = adapter.getItemViewType(pos);
            List<View> views = mConverts.get(type);
            View convert = views == null || views.size() == 0 ? null : views.remove(0);
            View view = adapter.getView(pos, convert, this);
            if (view == null) {
                throw new NullPointerException();
            }
            final long id = adapter.getItemId(pos);
            // Same id tag and listener rebinding as for front inserts.
            view.setTag(id);
            view.setSelected(mFocusActive && mFocusIndex == pos);
            final int fpos = pos;
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(@NotNull View view) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(ListAdapterView.this, view, fpos, id);
                    }
                }
            });
            view.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(@NotNull View v) {
                    return mOnItemLongClickListener != null && mOnItemLongClickListener.onItemLongClick(ListAdapterView.this, view, fpos, id);
                }
            });
            // Restores the check state on the appended view.
            if (view instanceof Checkable) {
                ((Checkable) view).setChecked(mSelections.get(pos, -1) != -1);
            }

            ViewGroup.LayoutParams param;
            int blockWidth;
            int blockHeight;
            int blockFullWidth;
            int blockFullHeight;
            boolean blockFullRow;

            // Same block sizing rules as in the first loop.
            if (mGrid) {
                // Modifiy dimensions if view only one row; it needs to be full width.
                if (positions != null && positions.contains(pos)) {
                    param = params2;
                    blockWidth = width;
                    blockHeight = blockMinHeaderHeight;
                    blockFullWidth = fullWidth;
                    blockFullHeight = blockMinHeader;
                    blockFullRow = true;
                } else {
                    param = params3;
                    blockWidth = cellWidth;
                    blockHeight = cellMinHeight;
                    blockFullWidth = cellWidth2;
                    blockFullHeight = cellHeight2;
                    blockFullRow = false;
                }
            } else if (mComplexList && positions.contains(pos)) {
                param = params2;
                blockWidth = width;
                blockHeight = blockMinHeaderHeight;
                blockFullWidth = fullWidth;
                blockFullHeight = blockMinHeader;
                blockFullRow = false;
            } else {
                param = params1;
                blockWidth = width;
                blockHeight = blockMinHeight;
                blockFullWidth = fullWidth;
                blockFullHeight = cellHeight1;
                blockFullRow = false;
            }

            // Fill the layout given.
            final int k = j++;
            // Appended after the items placed so far, without scheduling another layout.
            addViewInLayout(view, k, param, true);

            // Same row break before a full-width grid item.
            if (blockFullRow) {
                if (c > 0) {
                    c = 0;
                    y += computeRowHeight(pos - 1, positions);
                }
            }

            // Same measure-or-shift placement as in the first loop.
            if (view.isLayoutRequested()) {
                view.measure(blockFullWidth, blockFullHeight);
                view.layout(pl + c * cellWidth, y, pl + c * cellWidth + blockWidth, y + blockHeight);
                if (param == params3) {
                    c++;
                    if (c == cols) {
                        c = 0;
                        y += blockHeight;
                    }
                } else {
                    c = 0;
                    y += blockHeight;
                }
            } else {
                view.offsetLeftAndRight(pl + c * cellWidth - view.getLeft());
                view.offsetTopAndBottom(y - view.getTop());
                if (param == params3) {
                    c++;
                    if (c == cols) {
                        c = 0;
                        y += blockHeight;
                    }
                } else {
                    c = 0;
                    y += blockHeight;
                }
            }
        }

        // Children now stand for positions min to last-1.
        mStart = min;

        // Used below for the bottom bar position and the scrollbar thumb.
        final int totalHeight = computeTotalHeight();
        // Relative to height.
        mMaxOverscroll = (b - t) / 3;
        Drawable d;
        // The top bar is laid out at a fixed place below the top margin and padding, independent
        // of mScroll, and only until the scroll passes the bar height plus the margin.
        if (hasTopBar && mScroll < mTopBarHeight + mTopMargin) {
            // Relative to height.
            mTopBar.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mTopBarHeight, MeasureSpec.EXACTLY)
            );
            // Relative to position.
            mTopBar.layout(pl, mTopMargin + pt, width, mTopMargin + pt + mTopBarHeight);
            d = mTopBar.getBackground();
            if (d != null) {
                if (mOverscroll < 0) {
                    // Upward overscroll maps to a level from 0 to 10000: with a limit of 300 and
                    // overscroll -150, the level is 5000.
                    d.setLevel(-10000 * mOverscroll / mMaxOverscroll);
                } else {
                    d.setLevel(0);
                }
            }
            // Re-added after the item children with margin params that carry its gap.
            ViewGroup.LayoutParams params = new MarginLayoutParams(width, mTopBarHeight);
            ((MarginLayoutParams) params).bottomMargin = mTopBarMargin;
            addViewInLayout(mTopBar, getChildCount(), params, true);
        }
        // y2 is how much content, excluding the bottom margin, remains below the viewport; the bar
        // appears once this drops under its height.
        if (hasBottomBar) {
            // Relative to position.
            int y2 = totalHeight - mBottomMargin - mScroll - height;
            if (y2 < mBottomBarHeight) {
                // Relative to height.
                mBottomBar.measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(mBottomBarHeight, MeasureSpec.EXACTLY)
                );
                // Relative to position.
                mBottomBar.layout(
                        pl,
                        pt + height - mBottomBarHeight - mBottomMargin + y2,
                        width,
                        pt + height - mBottomMargin
                );
                d = mBottomBar.getBackground();
                if (d != null) {
                    if (mOverscroll > 0) {
                        // Downward overscroll maps to a level from 0 to 10000, mirroring the top
                        // bar.
                        d.setLevel(10000 * mOverscroll / mMaxOverscroll);
                    } else {
                        d.setLevel(0);
                    }
                }
                ViewGroup.LayoutParams params = new MarginLayoutParams(width, mBottomBarHeight);
                ((MarginLayoutParams) params).topMargin = mBottomBarMargin;
                addViewInLayout(mBottomBar, getChildCount(), params, true);
            }
        }
        // Compute the scrollbar handle size, and the position within the scrollbar.
        final int scrollbarHeight = computeScrollbarThumbExtent(totalHeight);
        // A size of 0 means the content fits the track, and no thumb is added.
        if (scrollbarHeight > 0) {
            final int scrollbarWidth = Math.round(12 * mDensity);
            // Example: total 2000, height 500 and scroll 750 give ratio 0.5; with a 125 px thumb,
            // the thumb top sits 188 px down the 375 px of travel.
            final float ratio = (float) mScroll / (totalHeight - height);
            final int y2 = mTopMargin + pt + Math.round((height - mTopMargin - mBottomMargin - scrollbarHeight) * ratio);
            // Measured and laid out only when requested, otherwise just moved.
            if (mScrollBar.isLayoutRequested()) {
                mScrollBar.measure(
                        MeasureSpec.makeMeasureSpec(scrollbarWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(scrollbarHeight, MeasureSpec.EXACTLY)
                );
                // Placed against the view's right edge inside the right padding, 12 dp wide.
                mScrollBar.layout(r - l - scrollbarWidth, y2, r - l, y2 + scrollbarHeight);
            } else {
                mScrollBar.offsetLeftAndRight(r - l - scrollbarWidth - mScrollBar.getLeft());
                mScrollBar.offsetTopAndBottom(y2 - mScrollBar.getTop());
            }
            ViewGroup.LayoutParams params = new LayoutParams(scrollbarWidth, scrollbarHeight);
            addViewInLayout(mScrollBar, getChildCount(), params, true);
        }

        // The top glow is a third of the overscroll tall: -150 gives 50 px.
        if (mOverscroll < 0) {
            if (forceGlow || !hasTopBar) {
                // Relative to height.
                mGlowTop.measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(-mOverscroll / 3, MeasureSpec.EXACTLY)
                );
                // Relative to position.
                mGlowTop.layout(pl, mTopMargin + pt, width, pt - mOverscroll / 3);

                ViewGroup.LayoutParams params = new LayoutParams(width, -mOverscroll / 3);
                addViewInLayout(mGlowTop, getChildCount(), params, true);
            }
        } else if (mOverscroll > 0) {
            // The bottom glow mirrors the top one for downward overscroll.
            if (forceGlow || !hasBottomBar) {
                // Relative to height.
                mGlowBottom.measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(mOverscroll / 3, MeasureSpec.EXACTLY)
                );
                // Relative to position.
                mGlowBottom.layout(pl, pt + height - mOverscroll / 3 - mBottomMargin, width, pt + height);

                ViewGroup.LayoutParams params = new LayoutParams(width, mOverscroll / 3);
                addViewInLayout(mGlowBottom, getChildCount(), params, true);
            }
        }

        // Pairs with the pauseLazyLoading call at the start of the pass.
        resumeLazyLoading();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Column count and cell width depend on the width, so every child must re-measure;
        // otherwise onLayout would only move them at their old sizes.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != null) {
                child.requestLayout();
            }
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean dispatchTouchEvent(@NotNull MotionEvent ev) {
        boolean tracking;
        // Assumes the parent is a ViewGroup, and asks it on every event not to intercept, so this
        // view sees whole gestures even inside scrolling parents.
        final ViewGroup parent = (ViewGroup) getParent();
        assert parent != null;
        parent.requestDisallowInterceptTouchEvent(true);

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final boolean listen = handleTouch(ev);
            // handleTouch returns true for DOWN, so this always claims the gesture while children
            // still receive the down event.
            tracking = super.dispatchTouchEvent(ev) || listen;
        } else {
            final boolean listen = handleTouch(ev);
            // Once dragging, children get a CANCEL copy instead of the real event, which ends
            // their pressed state and pending long click; the copy is recycled after dispatch.
            if (listen) {
                MotionEvent ev2 = MotionEvent.obtain(ev);
                assert ev2 != null;
                ev2.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(ev2);
                ev2.recycle();
            } else {
                // While not dragging, events pass to the children unchanged and their result is
                // returned.
                tracking = super.dispatchTouchEvent(ev);
                return tracking;
            }
            tracking = true;
        }
        return tracking;
    }

    /**
     * Handles the user input-events.
     */
    private boolean handleTouch(@NotNull MotionEvent ev) {
        // Returns true for DOWN and for moves once dragging has started; UP, CANCEL and other
        // actions return false.
        boolean consumed = true;
        final float y = ev.getY();

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mDatasetChanged = false;
                mVelocityTracker.clear();
                mVelocityTracker.addMovement(ev);

                // abortAnimation jumps to the final position, so setting it to the current scroll
                // first makes a touch stop a running fling where it is.
                mScroller.setFinalY(mScroll);
                mScroller.abortAnimation();

                mPrevY = y;
                mFlinging = false;
                mTracking = false;
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                mVelocityTracker.addMovement(ev);
                // The drag target adds the overscroll so the finger can pull back out of it
                // smoothly. Example: scroll 0, overscroll -60 and a 20 px move up give -40.
                if (mTracking) {
                    final int p = mScroll + mOverscroll + Math.round(mPrevY - y);
                    mPrevY = y;
                    updatePosition(p);
                } else {
                    // Dragging starts only after the tap timeout and once the finger has moved
                    // past the slop from the down point, since mPrevY is not updated before then.
                    long dt = ev.getEventTime() - ev.getDownTime();
                    if (dt > mTapTimeout && Math.abs(y - mPrevY) > mTouchSlop) {
                        mTracking = true;
                        stopLazyLoading();
                    }
                }
                consumed = mTracking;
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A release after a drag starts a fling; otherwise lazy loading restarts right
                // away.
                if (mTracking && !mDatasetChanged) {
                    mVelocityTracker.addMovement(ev);
                    fling(y);
                } else {
                    // We should not overide the state changes if dataset has changed.
                    // This should be handled by the event caller.
                    restartLazyLoading();
                }
                mDatasetChanged = false;

                mVelocityTracker.clear();
                mPrevY = Float.NaN;
                mTracking = false;

                // Release events return false so the caller dispatches them normally to the
                // children.
                consumed = false;
            }
            break;

            default:
                consumed = false;
                break;
        }

        return consumed;
    }

    /**
     * Smothy scroll a distance relatively to the current scroll position.
     */
    private void scroll(float dy) {
        // Clamps the delta so the target stays within 0 and the maximum scroll, then animates for
        // 100 ms through finishFling, re-posting until the animation ends.
        mTracking = false;
        mFlinging = true;
        final int max = Math.max(0, computeTotalHeight() - getHeight() + getPaddingTop() + getPaddingBottom());

        if (mScroll + dy < 0) {
            dy = -mScroll;
        } else if (mScroll + dy > max) {
            dy = max - mScroll;
        }

        if (dy != 0) {
            // The cast drops any fractional part of the delta.
            mScroller.startScroll(0, mScroll, 0, (int) dy, 100);
        }

        post(new Runnable() {

            @Override
            public void run() {
                if (finishFling()) {
                    post(this);
                }
            }
        });
    }

    /**
     * Starts a new fling, given the user y-coordinate.
     */
    private void fling(float y) {
        // Applies the last finger delta first, without the overscroll term used during dragging.
        final int p = mScroll + Math.round(mPrevY - y);
        mPrevY = y;
        updatePosition(p);

        mTracking = false;
        mFlinging = true;
        // Velocity is in pixels per second, negated because a finger moving down scrolls toward
        // the top, and capped: vy 9000 with a maximum of 8000 gives -8000.
        mVelocityTracker.computeCurrentVelocity(1000);
        final float vy = mVelocityTracker.getYVelocity();
        final float vy2 = -Math.min(Math.abs(vy), mMaxVelocity) * Math.signum(vy);
        final int max = Math.max(0, computeTotalHeight() - getHeight() + getPaddingTop() + getPaddingBottom());

        // With overscroll, the scroller returns to the edge over |overscroll| / density ms, for
        // example 90 px at density 3 takes 30 ms; otherwise it flings within 0 and the maximum.
        if (Math.abs(vy2) > 1 || mOverscroll != 0) {
            if (mOverscroll != 0) {
                mScroller.startScroll(0, mScroll + mOverscroll, 0, -mOverscroll, (int) Math.abs(mOverscroll / mDensity));
            } else {
                // Fling fast.
                mScroller.fling(0, mScroll, 0, (int) vy2, 0, 0, 0, max);
            }

            post(new Runnable() {

                @Override
                public void run() {
                    if (finishFling()) {
                        post(this);
                    }
                }
            });
        } else {
            // With negligible velocity and no overscroll, scrolling ends at once.
            restartLazyLoading();
            mFlinging = false;
        }
    }

    /**
     * Moves through the scrolling animation.
     *
     * @return True if there is more animation.
     */
    private boolean finishFling() {
        // Advances one step per posted run and returns true while the runnable should be posted
        // again.
        boolean more = false;
        if (mScroller.isFinished()) {
            // No more animation.
            mFlinging = false;
            restartLazyLoading();
            // A finished scroller snaps the view to the scroller's final position.
            updatePosition(mScroller.getFinalY());
        } else {
            // Still in animation.
            final boolean cont = mScroller.computeScrollOffset();
            final int pos = mScroller.getCurrY();
            updatePosition(pos);
            // Continues while the scroller reports progress and has not reached its final
            // position; otherwise the scrolling state ends.
            if (cont && pos != mScroller.getFinalY()) {
                more = true;
            } else {
                // Animation ends.
                restartLazyLoading();
                mFlinging = false;
            }
        }

        return more;
    }

    /**
     * Change the scroll amount, and update the style.
     */
    private void updatePosition(int p) {
        // Splits a requested offset into mScroll within the valid range plus overscroll limited to
        // mMaxOverscroll, calling move only when something changed. Example: maximum 1500, limit
        // 300, p 1700 gives scroll 1500 and overscroll 200.
        if (p <= 0) {
            final int overscroll = Math.max(p, -mMaxOverscroll);

            if (mOverscroll != overscroll || mScroll != 0) {
                mOverscroll = overscroll;
                mScroll = 0;
                move();
            }
        } else {
            // Same maximum scroll as in datasetChanged, computed against the current size.
            final int max = Math.max(0, computeTotalHeight() - getHeight() + getPaddingTop() + getPaddingBottom());

            if (p >= max) {
                final int overscroll = Math.min(p - max, mMaxOverscroll);

                if (mOverscroll != overscroll || mScroll != max) {
                    mOverscroll = overscroll;
                    mScroll = max;
                    move();
                }
            } else if (mScroll != p) {
                // Any offset within range clears the overscroll.
                mOverscroll = 0;
                mScroll = p;
                move();
            }
        }
    }

    /**
     * Updates item positions.
     */
    private void move() {
        // requestLayout only schedules the pass, so onPostLayout runs before onLayout has placed
        // the children at the new scroll.
        onPreLayout(mScroll);
        requestLayout();
        invalidate();
        onPostLayout(mScroll);
    }

    /**
     * Callback that can be overrided by children to get ability to update scrolling state before layout event.
     */
    protected void onPreLayout(int scroll) {

    }

    /**
     * Callback that can be overrided by children to get ability to update scrolling state after position update.
     */
    protected void onPostLayout(int scroll) {

    }

    @Override
    protected boolean drawChild(@NotNull Canvas canvas, @NotNull View child, long drawingTime) {
        boolean flag;

        // The scrollbar is drawn without the padding clip, so it stays visible in the right
        // padding.
        if (child == mScrollBar) {
            flag = super.drawChild(canvas, child, drawingTime);
        } else {
            // Every other child is clipped to the padded area; saving and restoring keeps the clip
            // from affecting the next child.
            final int count = canvas.save();
            canvas.clipRect(
                    getPaddingLeft(),
                    getPaddingTop(),
                    getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom()
            );
            flag = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(count);
        }

        return flag;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Inflating with this view as parent therefore yields MarginLayoutParams, which lets the
        // constructor read the bar gaps.
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Return the height of the scrollbar token.
     * Return 0 if no needed.
     */
    private int computeScrollbarThumbExtent(int totalHeight) {
        // The track is the padded height minus the margins. The thumb is track² / total, at least
        // 16 dp, and 0 before layout or when the content fits. Example: track 500, total 2000
        // gives 125.
        final int height = getHeight() - getPaddingTop() - getPaddingBottom() - mTopMargin - mBottomMargin;
        final int h = Math.round(16 * mDensity);
        return (height == 0 || totalHeight <= height)
                ? 0
                : Math.max(h, Math.round((float) height * height / totalHeight));
    }

    /**
     * Destroy a view to improve the memory management.
     */
    private void destroy(@NotNull View v) {
        // Detaching drawable callbacks unlinks drawables from discarded views; the decoration
        // views are skipped entirely.
        if (v != mScrollBar
                && v != mGlowTop
                && v != mGlowBottom
                && v != mTopBar
                && v != mBottomBar) {
            // For this view, its own background keeps its callback.
            if (v != this) {
                Drawable d = v.getBackground();
                if (d != null) {
                    d.setCallback(null);
                }
            }
            // Image, compound TextView and child drawables are released, recursing into ViewGroups
            // before emptying them.
            if (v instanceof ImageView) {
                Drawable d = ((ImageView) v).getDrawable();
                if (d != null) {
                    d.setCallback(null);
                }
            } else if (v instanceof TextView) {
                Drawable[] ds = ((TextView) v).getCompoundDrawables();
                if (ds != null) {
                    Drawable d;
                    for (Drawable aDs : ds) {
                        d = aDs;
                        if (d != null) {
                            d.setCallback(null);
                        }
                    }
                }
            } else if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                final int n = vg.getChildCount();
                View child;
                for (int i = 0; i < n; i++) {
                    child = vg.getChildAt(i);
                    if (child != null) {
                        destroy(child);
                    }
                }

                // Some ViewGroup subclasses, such as AdapterView, throw from removeAllViews; the
                // exception is swallowed so the rest of the cleanup goes on.
                try {
                    vg.removeAllViews();
                } catch (Exception ignored) {

                }
            }
        }
    }

    /**
     * Check if the item at this position can be checked.
     */
    protected abstract boolean canCheck(int position);

    /**
     * <p>
     * Get the index of cells where content takes full width.
     * </p>
     * <p>
     * These items are laid out on their own row, with the header height,
     * in a mixed grid or in a list with smaller headers.
     * </p>
     */
    protected abstract List<Integer> getFullWidthCellPositions(@NotNull ListAdapter adapter);

    /**
     * Queried in every height, position and layout computation, so the answer should stay
     * consistent with the current adapter.
     */
    protected abstract boolean hasBottomBar(@NotNull ListAdapter adapter);

    /**
     * Like hasBottomBar; while true, the top bar height and gap shift every item down.
     */
    protected abstract boolean hasTopBar(@NotNull ListAdapter adapter);

    /**
     * Must be true if you want to give to the list a grid view
     * like behaviour, which means items spreaded in successive columns with same width
     * and same height.
     *
     * @param adapter The current data set linked to this list.
     * @return True if his element is a grid, false otherwise.
     */
    protected abstract boolean isGrid(@NotNull ListAdapter adapter);

    /**
     * Must be true if the grid mixes cells with full width items,
     * see {@link #getFullWidthCellPositions(ListAdapter) getFullWidthCellPositions}.
     *
     * @param adapter The current adapter linked to this list.
     * @return True where is mixed grid, false otherwise.
     */
    protected abstract boolean isMixed(@NotNull ListAdapter adapter);
}
