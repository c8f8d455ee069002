/*
 * Shows one listing as a list or grid next to a map, and adds a paged detail view for items the
 * user opens. Data flows one way: the constructor builds adapters over the shared mListing, and
 * init() builds the view tree and wires listeners to those adapters. Bus events then change
 * mListing in place, through refresh, page appends and facet commits, and each adapter rebuilds
 * from it. The ViewFlipper's first child holds the map and the list, and its last child is the
 * detail pager. Saving and restoring state, the event handlers and the filter bar all look up
 * children by id, so they only work once init() has added those children.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.Selection;
import fr.talrira.core.Version;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.formatters.Times;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.types.Alert;
import fr.talrira.core.types.Alerts;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Person;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Search;
import fr.talrira.core.types.WithDetailedView;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.OptionsFragment;
import fr.talrira.ui.views.adapterviews.ItemAdapterView;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.views.helpers.Selector;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.AttachDetachFrameLayout;
import fr.talrira.ui.widgets.CenteredViewPager;
import fr.talrira.ui.widgets.FullMapView;
import fr.talrira.ui.widgets.ListingUpdateBar;
import fr.talrira.ui.widgets.MapAndListView;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.RobotoRegularCondensedTextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Combines the list adapter, the map marker adapter, two map pagers and the detail pager over one
 * Listing.Detailed. It receives bus events only between onAttached and onDetached.
 */
@SuppressLint("ViewConstructor")
public class ListingView extends AttachDetachFrameLayout implements ViewWithInit {
    /**
     * Shared by every adapter built here. Refresh and page events change it in place
     * (replacePages, addPage, revertFacets), so each change must be followed by notifying the
     * adapters that copy from it.
     */
    @NotNull
    protected final Listing.Detailed mListing;
    /**
     * Flattens every page of the listing into one row list. Its row order defines the childIndex
     * kept in SavedState.
     */
    protected final Adapter mAdapter;
    protected final MapAdapter mMapAdapter;
    /**
     * Pager shown over the map. It lists fetched marker items sorted by distance from the map
     * centre.
     */
    protected final ItemMapPagerAdapter mItemMapPagerAdapter;
    /**
     * Pager of route stages. Its list is copied once from mMapAdapter when it is built.
     */
    protected final StageMapPagerAdapter mStageMapPagerAdapter;
    protected final ChildPagerAdapter mChildAdapter;
    /**
     * Created in the constructor but given its id and adapter only in init(). It is added as the
     * flipper's last child, and that index is what the code tests to mean "detail mode".
     */
    protected final ViewPager mChildPager;
    private static final long DELAY = 8000;
    /**
     * Flipper child that init() shows first. It stays 0 unless onRestoreInstanceState runs before
     * init().
     */
    private int mDisplayedIndex = 0;
    /**
     * Initial expansion of the map inside MapAndListView. It is set from the listing's default
     * display or from restored state.
     */
    private boolean mMapExpanded = false;
    ItemFragment<? extends Listing.Detailed> mFragment;
    PolylineOptions mPolyline;

    /**
     * Flipper index that the back handler installed by onRestoreInstanceState returns to. It is
     * saved as previousFlipperChildIndex.
     */
    int mPrevious = 0;
    /**
     * Search text sent with filtered search requests. init() fills it from the Search listing's
     * parameter.
     */
    String mQuery = "";

    /**
     * Holds the last camera position under the keys MAP_POSITION_LAT, MAP_POSITION_LNG and
     * MAP_POSITION_ZOOM.
     */
    protected SharedPreferences mPrefs = App.get().getSharedPreferences("map", Context.MODE_PRIVATE);
    /**
     * Read from the resource persist_user_map_position. When false, camera moves are never written
     * and every map start fits to the data.
     */
    private boolean mPersistUserPosition;
    /**
     * Pending delayed write of the camera position. It is kept so the next move can cancel it.
     */
    private Runnable mPersistCallback = null;
    /**
     * Camera moves are written only while this is true. It becomes true when a saved position is
     * restored, or after the first fit in init() when persistence is on.
     */
    protected boolean mStartPersisting = false;

    /**
     * Works out the fraction of the pager width that each map pager page takes, then builds every
     * adapter. No child view is created here except the detail pager.
     */
    @SuppressWarnings("VariableNotUsedInsideIf")
    public ListingView(@NotNull Context context, @NotNull Listing.Detailed listing, @NotNull final ItemFragment<? extends Listing.Detailed> fragment) {
        super(context);
        setId(R.id.listing);
        setSaveEnabled(true);
        mListing = listing;
        mFragment = fragment;

        final Resources resources = getResources(); assert(resources != null);
        final TypedValue value = new TypedValue();
        // The dimension is read as a plain float. A value of 0 means "derive the width from the
        // screen's aspect ratio".
        resources.getValue(R.dimen.map_pager_width, value, true);
        float pageWidth = value.getFloat();
        final DisplayMetrics dm = resources.getDisplayMetrics();

        // On a 1080x1920 screen, computePageWidth gives 0.33333 * 1920 / 1080, which is about
        // 0.593.
        if (pageWidth == 0) {
            pageWidth = computePageWidth(dm);
        }

        // Fractions below 1 are raised so a page spans at least 350dp, capped at one full page. At
        // density 3 and 1080 px wide, 350 * 3 / 1080 is about 0.972, so 0.593 becomes 0.972. A
        // value of 1 or more is left as is.
        if (pageWidth < 1f) {
            pageWidth = Math.min(1f, Math.max(pageWidth, 350f * dm.density / (float)dm.widthPixels));
        }

        // Decides whether camera positions are restored and written through mPrefs.
        mPersistUserPosition = resources.getBoolean(R.bool.persist_user_map_position);

        // The stage pager adapter copies stage items out of mMapAdapter, so the map adapter has to
        // be built before it.
        mAdapter = new Adapter(listing);
        mMapAdapter = createMapAdapter(listing);
        mItemMapPagerAdapter = createItemMapPagerAdapter(pageWidth);
        mStageMapPagerAdapter = createStageMapPagerAdapter(pageWidth, mMapAdapter);
        mChildAdapter = new ChildPagerAdapter(fragment);

        mChildPager = new ViewPager(context);

        // The map starts expanded only when MAP is the default and a list or grid also exists. A
        // map-only listing keeps mMapExpanded false.
        Listing.Detailed.Display defaultDisplay = listing.getDefaultDisplay();
        if (defaultDisplay == Listing.Detailed.Display.MAP && (listing.displayList() || listing.displayGrid())) {
            mMapExpanded = true;
        }

    }

    /**
     * Returns true only when the list is non-empty and every item is a Route.Overview. A null or
     * empty list returns false.
     */
    private boolean hasRoutesOnly(List<? extends Item.Overview> pageContent) {
        if (pageContent!=null &&
                    !pageContent.isEmpty()) {
            for (Item.Overview item:pageContent)
                if (!(item instanceof Route.Overview))
                    return false;
            return true;
        }
        return false;
    }

    /**
     * The pager height reported to the map is the map_pager_height dimension plus 48dp. For
     * example, 120 px plus 48 * 2 gives 216 px at density 2. Alerts and people are added as
     * markers only for the "aroundme" listing type.
     */
    protected MapAdapter createMapAdapter(Listing.Detailed listing) {
        Resources resources = getResources();
        assert (resources != null);
        // This height becomes the bottom padding of the marker area, through
        // getMarkerAreaBottomPadding, whenever the map is expanded.
        int mapPagerHeight = resources.getDimensionPixelSize(R.dimen.map_pager_height) +
                             Math.round(48f * resources.getDisplayMetrics().density);
        boolean includePeople = "aroundme".equals(listing.getType());
        return new MapAdapter(listing, mapPagerHeight, includePeople, includePeople);
    }

    /**
     * Overridable factory for the item pager adapter. The result is stored in mItemMapPagerAdapter
     * and given to the map's first pager in init().
     */
    protected ItemMapPagerAdapter createItemMapPagerAdapter(float pageWidth) {
        return new ItemMapPagerAdapter(pageWidth);
    }

    private StageMapPagerAdapter createStageMapPagerAdapter(float pageWidth, @NotNull MapAdapter mapAdapter) {
        return new StageMapPagerAdapter(pageWidth, mapAdapter);
    }

    /**
     * Builds a map that does not handle clicks on the user marker. Only the "aroundme" path in
     * init() passes true instead.
     */
    protected AbstractFullMapView<Map.Entry<String, Locations.Coordinates>> createMapView(@NotNull Context context) {
        return createMapView(context, false);
    }

    /**
     * The boolean becomes ListingMapView's aroundMe flag. That flag stops position persistence and
     * turns on selections by default.
     */
    private AbstractFullMapView<Map.Entry<String, Locations.Coordinates>> createMapView(@NotNull Context context, boolean handleUserMarkerClick) {
        return new ListingMapView(context, R.id.map, handleUserMarkerClick);
    }

    /**
     * Builds the whole view tree once, after the constructor, and wires every listener between
     * views and adapters. It ends by setting the flipper page, the map expansion, the options lock
     * and the filter bar text.
     */
    @Override
    public void init(@NotNull final ItemFragment fragment) {
        super.onFinishInflate();
        assert getContext() != null;

        final Context context = getContext();
        final Listing.Detailed listing = mListing;
        final Adapter adapter = mAdapter;
        final MapAdapter mapAdapter = mMapAdapter;

        final LayoutInflater inflater = LayoutInflater.from(context);
        //noinspection ConstantConditions
        ViewGroup content = (ViewGroup) inflater.inflate(R.layout.listing, this, false);
        assert content != null;
        // Inflated without attaching, then added here filling this view both ways (-1 is
        // MATCH_PARENT).
        addView(content, -1, -1);

        View searchQuery = findViewById(R.id.search_query); assert(searchQuery != null);
        // Only search listings show the editable query field. The editor action and the button
        // both get this view and the field, so they can start a new search.
        if (listing instanceof Search.Detailed) {
            searchQuery.setVisibility(VISIBLE);

            final TextView tv = (TextView) searchQuery.findViewById(R.id.search_query_field);
            assert tv != null;
            tv.setText(((Search.Detailed) listing).getParam());
            mQuery = ((Search.Detailed) listing).getParam();
            View searchButton = searchQuery.findViewById(R.id.search_query_button);
            assert searchButton != null;

            tv.setOnEditorActionListener(new SearchActionListener(this, tv, listing));

            searchButton.setOnClickListener(new SearchButtonClickListener(this, tv));
        } else {
            searchQuery.setVisibility(GONE);
        }

        // After init() the flipper has exactly two children: index 0 is the frame holding the
        // map/list and the filter bar, and the last index is the detail pager.
        final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.listing_mode_flipper); assert(flipper != null);

        final ViewPager childPager = mChildPager;
        childPager.setId(R.id.child_pager);
        final ChildPagerAdapter childAdapter = mChildAdapter;
        childPager.setAdapter(childAdapter);

        // This view is the filter bar. setFilterBar finds it by R.id.filterBar, so it stays hidden
        // and empty until facet text exists.
        TextView tv = new RobotoRegularCondensedTextView(getContext());
        tv.setId(R.id.filterBar);
        tv.setAlpha(0.77f);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.5f);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setGravity(Gravity.CENTER);

        // Padding is converted from dp and rounded. At density 2 the sides are 10 px, top is 9 px,
        // and bottom is 9 + round(1.2) = 10 px.
        final int side = Math.round(5f * getResources().getDisplayMetrics().density);
        final int vertical = Math.round(4.5f * getResources().getDisplayMetrics().density);
        final int under = Math.round(0.6f * getResources().getDisplayMetrics().density);
        tv.setPadding(side, vertical, side, vertical + under);
        tv.setBackgroundColor(App.Colors.MAIN.getColor(listing.getSource()));
        final MapAndListView mlv = new FilterBarMapAndListView(this, context, tv);

        FrameLayout frame = new FrameLayout(getContext());

        // Both children fill the width and wrap their height. The filter bar is added second, so
        // it is drawn above the map/list.
        frame.addView(mlv, -1, -2);
        frame.addView(tv, -1, -2);

        flipper.addView(frame, -1, -1);

        final boolean displayGrid = listing.displayGrid();
        final boolean displayList = listing.displayList();
        if (displayList || displayGrid) {
            // Only the first page decides which layouts to use. A listing with no pages gives
            // null, and so routes is false.
            List<? extends Item.Overview> pageContent = listing.getPages().size() == 0 ? null : listing.getPages().get(0).getContent();
            int count = pageContent == null ? 0 : pageContent.size();
            Item.Overview first = pageContent == null || pageContent.isEmpty() ? null : pageContent.get(0);
            // Route layouts are used only for playlist listings whose first page holds only
            // Route.Overview items.
            boolean routes = listing.getPlaylistId() != null && hasRoutesOnly(pageContent);

            ListAdapterView lv = new ListingListView(this, context, routes ? R.layout.listing_list_route : R.layout.listing_list_item,
                    routes ? R.layout.listing_grid_route : R.layout.listing_grid_item,
                    R.layout.listing_updater, R.layout.listing_loader, isListAdapterMixed(), getRowHeaderHeight(), adapter, routes, displayGrid, listing);
            lv.setId(R.id.list_or_grid);
            if (displayGrid) {
                // Only grids get the light grey backdrop. Lists keep the default background.
                lv.setBackgroundColor(Color.parseColor("#ffeeeeee"));
            }
            // In the LinearLayout of MapAndListView, the list gets weight 4 and the map, added
            // later, gets weight 1.
            mlv.addView(lv, new LinearLayout.LayoutParams(-1, -1, 4f));

            // A tap on a row receives the flipper, the child pager and its adapter, so it can
            // switch to detail mode.
            lv.setOnItemClickListener(new ListingItemClickListener(this, tv, flipper, childAdapter, childPager, adapter, fragment, listing, lv));
        }
        if (listing.displayMap()) {
            // "aroundme" listings get a map that handles clicks on the user marker and shows
            // alerts and people.
            final boolean includePeople = "aroundme".equals(listing.getType());
            final AbstractFullMapView<Map.Entry<String, Locations.Coordinates>> map = includePeople
                    ? createMapView(context, true)
                    : createMapView(context);
            map.setVisibilityFilterBarPlaceholder(GONE);
            map.setSaveEnabled(true);
            map.setAdapter(mapAdapter);
            map.setCompass(true);

            // My-location is turned on only if the location listener has a fix no older than one
            // hour.
            Location location = Locations.LISTENER.getLocation(new Date().getTime(), DateUtils.HOUR_IN_MILLIS);
            map.setMyLocationEnabled(location != null);

            // Cases: "aroundme" always fits to its data. With persistence off, the map fits. With
            // persistence on and a saved position, restore moves the camera, sets
            // mStartPersisting, and no fit happens. With nothing saved, the map fits, the restore
            // is tried again, and persisting starts anyway.
            if (includePeople || !mPersistUserPosition || !restorePersistedUserPosition(map)) {
                zoomMapToFitData(map, false, false, includePeople, false);
                if (!includePeople && mPersistUserPosition) {
                    restorePersistedUserPosition(map);
                    mStartPersisting = true;
                }
            }

            // Both pagers start invisible. The selection listener is given both pagers and their
            // adapters.
            final CenteredViewPager pager = (CenteredViewPager) map.findViewById(R.id.map_pager); assert(pager != null);
            pager.setVisibility(INVISIBLE);
            final CenteredViewPager pager2 = (CenteredViewPager) map.findViewById(R.id.map_pager2); assert(pager2 != null);
            pager2.setVisibility(INVISIBLE);
            final ItemMapPagerAdapter mapPagerAdapter = mItemMapPagerAdapter;
            pager.setAdapter(mapPagerAdapter);
            final StageMapPagerAdapter shapePagerAdapter = mStageMapPagerAdapter;
            pager2.setAdapter(shapePagerAdapter);
            final ImageView center = (ImageView) map.findViewById(R.id.map_center); assert(center != null);
            final View fit = map.findViewById(R.id.map_fit_to_pins); assert(fit != null);
            final View fit2 = map.findViewById(R.id.map_fit_to_pins_and_location); assert(fit2 != null);
            TextView loadMore = (TextView) map.findViewById(R.id.map_load_more); assert(loadMore != null);
            // This button is relabelled as "list view". It is visible only when the listing also
            // has a list or grid to switch to.
            loadMore.setText(R.string.list_view);
            loadMore.setVisibility(displayList || displayGrid ? VISIBLE : INVISIBLE);
            loadMore.setOnClickListener(new ListViewButtonClickListener(this, mlv, map));

            // Button visibility is recomputed on every list change, and once right away for the
            // initial state.
            DataSetObserver observer = new MapButtonsObserver(this, listing, center, map, context, includePeople, fit, fit2);

            adapter.registerDataSetObserver(observer);
            observer.onChanged();

            // A selection change gets both pagers, the stage adapter and the item adapter, so it
            // can choose which pager to show for markers or for stages.
            map.setOnSelectionChangedListener(new MapSelectionChangedListener(this, pager, map, pager2, shapePagerAdapter, mapAdapter, mapPagerAdapter));

            map.setOnClickListener(new MapClickListener(this, map));

            map.setOnMarkerClickListener(new MapMarkerClickListener(this, mapAdapter, flipper, childAdapter, childPager, mapPagerAdapter, fragment, listing, map));

            pager.setOnPageChangeListener(new MapPageChangeListener(this, pager, map, mapPagerAdapter, mapAdapter));

            pager2.setOnPageChangeListener(new ShapePageChangeListener(this, pager2, map, shapePagerAdapter));
            // Watches the item pager's data, so the map and pager are updated together after
            // sync() re-sorts the items.
            mapPagerAdapter.registerDataSetObserver(new MapPagerDataObserver(this, map, pager, mapAdapter, mapPagerAdapter));

            // Hook that runs after every map listener is in place. Here it does nothing.
            initialSelect(map);

            // Added after the list, so the map comes second inside MapAndListView.
            mlv.addView(map, new LinearLayout.LayoutParams(-1, -1, 1f));
        }
        // Added last, so an index of getChildCount() - 1 always means the detail pager.
        flipper.addView(childPager, -1, -1);
        // mDisplayedIndex and mMapExpanded hold either the constructor values or values from a
        // restore that ran before init().
        flipper.setDisplayedChild(mDisplayedIndex);
        mlv.setMapExpanded(mMapExpanded, false);

        // Being on the last child means detail mode. That hides the search field and locks the
        // options fragment.
        onFlipperChildChanged(mDisplayedIndex == flipper.getChildCount() - 1);
        fragment.setOptionsLocked(mDisplayedIndex == flipper.getChildCount() - 1);
        // Fills the filter bar from the facet values the listing already holds.
        setFilterBar(mListing);
    }

    /**
     * Subclasses can pick a marker here once the map is ready. By default nothing is selected.
     */
    protected void initialSelect(@NotNull MapViewV2<Map.Entry<String, Locations.Coordinates>> map) {
    }

    /**
     * Passed to ListingListView together with getRowHeaderHeight. By default the list is not mixed
     * and has no row header.
     */
    protected boolean isListAdapterMixed() {
        return false;
    }

    protected int getRowHeaderHeight() {
        return 0;
    }

    protected void setListAdapter(@NotNull ListAdapterView lv, @NotNull Adapter adapter) {
        lv.setAdapter(adapter);
    }

    /**
     * Default hook result is null, meaning no cells span the full width.
     */
    protected List<Integer> getFullWidthCellPositions(@NotNull ListAdapter listAdapter) {
        return null;
    }

    /**
     * The query field is hidden in detail mode and shown again in list mode, but only when the
     * listing is a Search.
     */
    protected void onFlipperChildChanged(boolean detail) {
        if (mListing instanceof Search) {
            View query = findViewById(R.id.search_query); assert(query != null);
            query.setVisibility(detail ? GONE : VISIBLE);
        }
    }

    /**
     * The long screen side over the short side, times one third, so the result is the same in
     * either orientation. A square screen gives 0.333, and 1080x1920 gives about 0.593.
     */
    private float computePageWidth(@NotNull DisplayMetrics dm) {
        return 0.33333f * (float) Math.max(dm.widthPixels, dm.heightPixels) / (float) Math.min(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Registered on both buses only while attached. Events posted while detached do not reach this
     * view.
     */
    @Override
    protected void onAttached() {
        Events.MAIN.register(this);
        Events.DATA.register(this);
    }

    @Override
    protected void onDetached() {
        Events.MAIN.unregister(this);
        Events.DATA.unregister(this);
    }

    /**
     * Hook run after a successful refresh has updated every adapter. It does nothing here.
     */
    protected void onRefresh() {
    }

    /**
     * Acts only on events for this listing's full id. It returns to the list/map child, unlocks
     * options and expands the map. The second argument tells MapAndListView whether the flipper
     * was showing another child before.
     */
    public void onEventMainThread(@NotNull final OptionsFragment.MapViewModeEvent event) {
        if (event.detailed.getFullId().equals(mListing.getFullId())) {
            ViewFlipper flipper = (ViewFlipper) findViewById(R.id.listing_mode_flipper); assert(flipper != null);

            int child = flipper.getDisplayedChild();
            flipper.setDisplayedChild(0);
            onFlipperChildChanged(false);
            mFragment.setOptionsLocked(false);
            final FrameLayout childLayout = (FrameLayout) flipper.getChildAt(0);
            final MapAndListView mapAndListView = (MapAndListView) childLayout.getChildAt(0);
            // child > 0 is true only when the detail pager was showing.
            mapAndListView.setMapExpanded(true, child > 0);
        }
    }

    /**
     * Same steps as map mode, but the map is collapsed so the list or grid fills the space.
     */
    public void onEventMainThread(@NotNull final OptionsFragment.ListViewModeEvent event) {
        if (event.listing.getFullId().equals(mListing.getFullId())) {
            ViewFlipper flipper = (ViewFlipper) findViewById(R.id.listing_mode_flipper); assert(flipper != null);

            int child = flipper.getDisplayedChild();
            flipper.setDisplayedChild(0);
            onFlipperChildChanged(false);
            mFragment.setOptionsLocked(false);
            final FrameLayout childLayout = (FrameLayout) flipper.getChildAt(0);
            final MapAndListView mapAndListView = (MapAndListView) childLayout.getChildAt(0);
            mapAndListView.setMapExpanded(false, child > 0);
        }
    }

    /**
     * Handled exactly like list mode. Whether grid or list is drawn depends on the listing, not on
     * this handler.
     */
    public void onEventMainThread(@NotNull final OptionsFragment.GridViewModeEvent event) {
        if (event.listing.getFullId().equals(mListing.getFullId())) {
            ViewFlipper flipper = (ViewFlipper) findViewById(R.id.listing_mode_flipper);
            assert(flipper != null);

            int child = flipper.getDisplayedChild();
            flipper.setDisplayedChild(0);
            onFlipperChildChanged(false);
            mFragment.setOptionsLocked(false);
            final FrameLayout childLayout = (FrameLayout) flipper.getChildAt(0);
            final MapAndListView mapAndListView = (MapAndListView) childLayout.getChildAt(0);
            mapAndListView.setMapExpanded(false, child > 0);
        }
    }

    /**
     * On success, the new result's pages replace the old ones. Then the list adapter, the map
     * adapter and the detail pager are rebuilt in that order, and the title is updated. Both
     * outcomes run the event's callback and stop the update bar.
     */
    protected void onRefreshEvent(@NotNull AbstractRefreshEvent event) {
        Listing.Detailed listing = mListing;
        if (event.success) {
            Listing.Detailed result = event.item;
            //noinspection ConstantConditions
            listing.replacePages(result.getCount(), result);

            mAdapter.notifyDataSetChanged();
            mMapAdapter.update();
            mMapAdapter.notifyDataSetChanged();
            // update keeps the open detail item by identity. It returns -1 if the item is gone or
            // no detail was open, and Math.max turns that into page 0.
            int currentItem = mChildAdapter.update(mAdapter, mChildPager.getCurrentItem());
            mChildPager.setCurrentItem(Math.max(0, currentItem));
            if (event.callback != null) {
                event.callback.run();
            }
            onRefresh();

            // For example, a result named "Hotels" with count 42 sets the title to "Hotels (42)".
            Events.MAIN.post(new MainActivity.TitleEvent(result.getName() + " (" + result.getCount() + ")"));
        } else {
            // On failure the facets go back to their previous values, and the filter bar shows
            // them again.
            listing.revertFacets();
            setFilterBar(listing);
            if (event.callback != null) {
                event.callback.run();
            }
        }
        // Stops the update bar that the CommitEvent handler started, whether the request succeeded
        // or failed.
        Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
    }

    public void onEventMainThread(@NotNull RefreshEvent event) {
        onRefreshEvent(event);
    }

    /**
     * Appends one more page, then refreshes only the list adapter and the detail pager. The
     * callback runs in the finally block, even on failure or if adding the page throws.
     */
    public void onEventMainThread(@NotNull Requests.PageEvent event) {
        Listing.Detailed listing = mListing;
        boolean success = event.success;

        try {
            if (success) {

                Listing.Detailed.Page page = event.page;
                listing.addPage(page);
                mAdapter.notifyDataSetChanged();
                int currentItem = mChildAdapter.update(mAdapter, mChildPager.getCurrentItem());
                mChildPager.setCurrentItem(Math.max(0, currentItem));
            }
        }

        finally {

            if (event.callback != null) {
                event.callback.run();
            }
        }
    }

    /**
     * Shows the filter bar for the current values of the listing's facets.
     */
    private void setFilterBar(@NotNull Listing.Detailed listing) {
        // Each facet writes its current value into one JSON object under its own key. Every
        // checkbox choice is gathered so choice keys can be shown by name.
        JSONObject filters = new JSONObject();
        List<Listing.Detailed.CheckBoxesFacet.Choice> c = new ArrayList<>();
        for (Listing.Detailed.Facet facet:listing.getFacets()) {
            facet.writeValue(filters);
            if (facet instanceof Listing.Detailed.CheckBoxesFacet)
                c.addAll(((Listing.Detailed.CheckBoxesFacet)facet).getChoices());
        }
        setFilterBar(filters, c);
    }

    /**
     * Builds the bar text one facet after another, separated by ", ". The order follows the JSON
     * object's key order. add counts the facets written so far.
     */
    private void setFilterBar(JSONObject backendFacets, List<Listing.Detailed.CheckBoxesFacet.Choice> allChoices) {
        SpannableStringBuilder res = new SpannableStringBuilder();
        Map<String, String> choices = new HashMap<>();
        // Maps a choice key to its display name. If two choices share a key, the later one wins.
        for (Listing.Detailed.CheckBoxesFacet.Choice choice:allChoices)
            choices.put(choice.getKey(), choice.getName());
        int add = 0;
        for(Iterator<String> iter = backendFacets.keys();iter.hasNext();)
        {
            String key = iter.next();
            try
            {
                JSONObject facet = backendFacets.getJSONObject(key);
                Object values = facet.get("values");
                if (add > 0) {
                    res.append(", ");
                }
                add++;
                // Each array value is shown in one of two ways. An integer from 1 to 5 is drawn as
                // a rating image. Any other value is replaced by its choice name when known, or
                // shown raw.
                if (values instanceof JSONArray) {
                    JSONArray array = (JSONArray) values;
                    for (int i = 0 ; i < array.length() ; i ++) {
                        String v = array.getString(i);
                        try {
                            int avis = Integer.parseInt(v);
                            Integer resId;
                            // index marks a one-character "0" placeholder appended before the
                            // value is sorted into a case. A rating ImageSpan covers exactly that
                            // one character.
                            int index = res.length();
                            res.append("0");
                            switch (avis) {
                                case 1:
                                    resId = R.drawable.rating_1;
                                    break;
                                case 2:
                                    resId = R.drawable.rating_2;
                                    break;
                                case 3:
                                    resId = R.drawable.rating_3;
                                    break;
                                case 4:
                                    resId = R.drawable.rating_4;
                                    break;
                                case 5:
                                    resId = R.drawable.rating_5;
                                    break;
                                default:
                                    resId = null;
                                    break;
                            }
                            // For example, "7" has no rating image, so it is looked up among the
                            // choice names. "3" selects rating_3 instead.
                            if (resId == null) {
                                if (choices.containsKey(v))
                                    res.append(choices.get(v));
                                else res.append(v);
                            }
                            else {
                                Drawable d;
                                // From Lollipop on, the drawable is loaded with the context theme.
                                // Older APIs use the theme-less overload.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    d = getResources().getDrawable(resId, getContext().getTheme());
                                } else {
                                    d = getResources().getDrawable(resId);
                                }
                                if (d != null) {
                                    // mutate() gives this drawable its own state, so the white
                                    // tint and the 50x50 px bounds do not change other drawables
                                    // loaded from the same resource.
                                    d = d.mutate();
                                    d.setBounds(0, 0, 50, 50);
                                    d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                                    res.setSpan(new ImageSpan(d), index, index + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            if (choices.containsKey(v))
                                res.append(choices.get(v));
                            else res.append(v);
                        }
                        // A separator goes between values of one facet but not after the last one.
                        // For example, ["a","b"] becomes "a, b".
                        if (i+1 < array.length())
                            res.append((", "));
                    }
                }
                else if (values instanceof JSONObject) {
                    // range values: start/end dates or min/max bounds
                    JSONObject valuesJson = (JSONObject) values;
                    // A start/end pair is parsed as yyyy-MM-dd and formatted as a date range. If
                    // parsing fails, the raw strings are used: one date when start equals end,
                    // otherwise "from … until …".
                    if (valuesJson.has("start") && valuesJson.has("end")) {
                        String start = valuesJson.getString("start");
                        String end = valuesJson.getString("end");
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            Date startDate = df.parse(start),
                                    endDate = df.parse(end);
                            res.append(Dates.format(getResources(), startDate.getTime(), endDate.getTime()));
                        }
                        catch (ParseException e) {
                            Log.e("ListingView", "Can't format date for filterbar", e);
                            if (start.equals(end)) {
                                res.append(getContext().getString(R.string.on_date_2, start));
                            } else {
                                res.append(getContext().getString(R.string.from_date_until_date, start, end));
                            }
                        }
                    }
                    else if (valuesJson.has("min") && valuesJson.has("max")) {
                        // Min/max bounds: unit "mins" formats both as durations, "meters" or "m"
                        // as distances, and any other unit adds the unit after each value. For
                        // example, min 10, max 45, unit "kg" gives "10 kg" and "45 kg" in the
                        // from/to string.
                        Log.e("Filter", facet.toString());
                        String vmin = valuesJson.getString("min"), vmax = valuesJson.getString("max");
                        if (valuesJson.has("unit")) {
                            String unit = valuesJson.getString("unit");
                            if ("mins".equals(unit)) {
                                res.append(getContext().getString(R.string.from_price_to_price, Times.formatDuration(Integer.parseInt(vmin)), Times.formatDuration(Integer.parseInt(vmax))));
                            }
                            else if ("meters".equals(unit) || "m".equals(unit)) {
                                res.append(getContext().getString(R.string.from_price_to_price, Locations.formatDistance(Integer.parseInt(vmin)), Locations.formatDistance(Integer.parseInt(vmax))));
                            }
                            else res.append(getContext().getString(R.string.from_price_to_price, vmin + " " + unit, vmax + " " + unit));
                        }
                        else res.append(getContext().getString(R.string.from_price_to_price , vmin, vmax));
                    }
                    else if (valuesJson.has("max")) {
                        // Only an upper bound is set, so a single "up to" string is shown.
                        res.append(getContext().getString(R.string.to_price, valuesJson.getString("max")));
                    }
                    else {
                        // Object values of an unknown shape are logged, and add is lowered so this
                        // facet is not counted.
                        Log.e("ListingView", "Cannot determine facet type to display filter.");
                        add--;
                    }
                }
                else if (values instanceof Integer)
                    res.append(String.valueOf(values));
                else {
                    // Values that are neither an array, an object nor an Integer are logged and
                    // not counted.
                    Log.e("ListingView", "Cannot determine facet type to display filter.");
                    add--;
                }
            }
            catch (JSONException jse)
            {
                // A facet with a missing or malformed "values" entry is logged and skipped. The
                // loop goes on to the next key.
                Log.e("ListingView", jse.getMessage(), jse);
            }
        }
        // The bar exists only after init(). Tapping it opens the options drawer of the
        // MainActivity found under this view's context.
        TextView filterBar = (TextView) findViewById(R.id.filterBar);
        if (filterBar != null) {
            filterBar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity a = scanForActivity(getContext());
                    if (a instanceof MainActivity) {
                        ((MainActivity) a).toggleOptionsDrawer(null);
                    }
                }
            });
            filterBar.setText(res);
            // Empty text hides the bar. The map's filter-bar placeholder is given the same
            // visibility.
            int visibility = res.length() == 0 ? GONE : VISIBLE;
            filterBar.setVisibility(visibility);
            AbstractFullMapView<Map.Entry<String, Locations.Coordinates>> map = (AbstractFullMapView<Map.Entry<String, Locations.Coordinates>>) findViewById(R.id.map);
            if (map != null) {
                map.setVisibilityFilterBarPlaceholder(visibility);
            }
        }
    }

    /**
     * Unwraps ContextWrapper base contexts recursively until it reaches an Activity. It returns
     * null when the chain ends without one, or when given null.
     */
    private static Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity)cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper)cont).getBaseContext());

        return null;
    }

    /**
     * Collects filters the same way setFilterBar does, then asks for a refiltered listing. Search
     * listings also send mQuery. Both requests turn their outcome into a RefreshEvent that carries
     * the commit's onSuccess or onFailure callback.
     */
    public void onEventMainThread(@NotNull final OptionsFragment.CommitEvent event) {
        final Listing.Detailed listing = mListing;

        JSONObject filters = new JSONObject();
        List<Listing.Detailed.CheckBoxesFacet.Choice> c = new ArrayList<>();
        for (Listing.Detailed.Facet facet:listing.getFacets()) {
            facet.writeValue(filters);
            if (facet instanceof Listing.Detailed.CheckBoxesFacet)
                c.addAll(((Listing.Detailed.CheckBoxesFacet)facet).getChoices());
        }
        // Search listings do not redraw the filter bar before the request. The non-search branch
        // shows the new filters at once.
        if (listing instanceof Search) {

            Version.CURRENT.requestFilteredSearchListing(listing.getSource(),
                                                         listing.getParentId(),
                                                         listing.getFullId(),
                                                         mQuery,
                                                         filters,
                                                         new Requests.ItemEventCreator<Listing.Detailed>() {
                                                            @NotNull
                                                            @Override
                                                            public RefreshEvent success(int requestId, @NotNull Listing.Detailed item) {
                                                                // The callback travels inside the event, and
                                                                // onRefreshEvent runs it after the adapters have
                                                                // been updated.
                                                                return new RefreshEvent(true, item, requestId, event.onSuccess);
                                                            }

                                                            @NotNull
                                                            @Override
                                                            public RefreshEvent failure(int requestId) {
                                                                return new RefreshEvent(false, null, requestId, event.onFailure);
                                                            }
                                                      });
        }
        else {
            // Shown before the server answers. If the request fails, onRefreshEvent reverts the
            // facets and draws the bar again.
            setFilterBar(filters, c);
            Version.CURRENT.requestFilteredListing(listing.getSource(),
                                                   listing.getParentId(),
                                                   listing.getFullId(),
                                                   filters,
                                                   new Requests.ItemEventCreator<Listing.Detailed>() {
                                                      @NotNull
                                                      @Override
                                                      public RefreshEvent success(int requestId, @NotNull Listing.Detailed item) {
                                                          return new RefreshEvent(true, item, requestId, event.onSuccess);
                                                      }

                                                      @NotNull
                                                      @Override
                                                      public RefreshEvent failure(int requestId) {
                                                          return new RefreshEvent(false, null, requestId, event.onFailure);
                                                      }
                                                  });
        }

        // Starts the update bar of every registered ListingMapView. It stops when onRefreshEvent
        // posts the done event.
        Events.MAIN.post(UpdateBarStartEvent.INSTANCE);
    }

    /**
     * Hook whose value is stored in SavedState and handed back to setUpdateFlag on restore. By
     * default it is false and the setter does nothing.
     */
    protected boolean getUpdateFlag() {
        return false;
    }

    protected void setUpdateFlag(boolean update) {
    }

    /**
     * Captures the list scroll position, the map selection key, the shown flipper child, which
     * list row is open in detail, the map expansion and the previous flipper index.
     */
    @Override
    @NotNull
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.listing_mode_flipper);
        ListAdapterView lv = (ListAdapterView) findViewById(R.id.list_or_grid);
        AbstractFullMapView<Map.Entry<String, Locations.Coordinates>> map = (AbstractFullMapView<Map.Entry<String, Locations.Coordinates>>) findViewById(R.id.map);

        // Without a list or grid, position 0 is stored. Restore ignores 0.
        int listPosition = lv == null ? 0 : lv.getCurrentTopPosition();

        Map.Entry<String, Locations.Coordinates> mapSelection = map == null ? null : map.getSelectedItem();
        Route.Stage stageSelection = map == null ? null : map.getSelectedStage();

        int flipperChildIndex = flipper.getDisplayedChild();
        int previousFlipperChildIndex;
        int childIndex = -1;
        // Only in detail mode does the open pager item get matched, by identity, to a row in the
        // list adapter. Otherwise, or if the lookup throws, childIndex stays -1.
        if (flipperChildIndex == flipper.getChildCount() - 1) {
            int position = mChildPager.getCurrentItem();
            try {
                Item.Overview overview = mChildAdapter.getOverviewAtPosition(position);
                if (overview != null) {
                    int count = mAdapter.getCount();
                    for (int i = 0; i < count; i++) {
                        if (mAdapter.getItem(i) == overview) {
                            childIndex = i;
                            break;
                        }
                    }
                }
            } catch (Exception e) { /* On error, don't set the last visited page but stay on the list. */ }
        }

        // Reads expansion from the MapAndListView, which is the first child of the frame at
        // flipper index 0.
        boolean mapExpanded = false;
        if (flipper.getChildCount() > 0) {
            FrameLayout childLayout = (FrameLayout) flipper.getChildAt(0);
            MapAndListView mapAndListView = (MapAndListView) childLayout.getChildAt(0);
            mapExpanded = mapAndListView.isMapExpanded();
        }

        previousFlipperChildIndex = mPrevious;

        // The key stored is the selected marker's key, or else "poi/" plus the selected stage's
        // id, or else null. A selected stage with id "12" is stored as "poi/12".
        return new SavedState(superState, mapExpanded, flipperChildIndex, listPosition, childIndex, previousFlipperChildIndex, getUpdateFlag(), mapSelection == null ? (stageSelection == null ? null : "poi/" + stageSelection.getId()) : mapSelection.getKey());
    }

    /**
     * Puts back the flipper child, the list position and the update flag. It reopens a detail item
     * with a back handler, then reselects the map marker from its key. The flipper index and
     * expansion are also stored, so a later init() uses them.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setUpdateFlag(ss.updateFlag);
        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.listing_mode_flipper);
        flipper.setDisplayedChild(ss.flipperChildIndex);
        mDisplayedIndex = ss.flipperChildIndex;
        mMapExpanded = ss.mapExpanded;
        final String mapSelectionId = ss.mapSelectionId;
        ListAdapterView lv = (ListAdapterView) findViewById(R.id.list_or_grid);
        // Only positive positions are applied, because 0 is already the top.
        if (lv != null && ss.listPosition > 0) {
            lv.setTopPosition(ss.listPosition);
        }
        int childIndex = ss.childIndex;
        // Options stay locked exactly when a detail item was open.
        mFragment.setOptionsLocked(childIndex >= 0);
        int previousFlipperChildIndex = ss.previousFlipperChildIndex;
        mPrevious = previousFlipperChildIndex;
        // Rebuilds the detail pager from the list adapter and opens the saved row. The context
        // must be a MainActivity, because the cast here has no fallback.
        if (childIndex != -1) {
            Item.Overview overview = mAdapter.getItem(childIndex);
            final ChildPagerAdapter childAdapter = mChildAdapter;
            final ViewPager childPager = mChildPager;
            int currentItem = childAdapter.show(childPager, mAdapter, overview);
            childPager.setCurrentItem(Math.max(0, currentItem));
            final MainActivity activity = (MainActivity) getContext(); assert(activity != null);
            final ViewFlipper flipper2 = flipper;
            final int previousFlipperChildIndex2 = previousFlipperChildIndex;
            final Listing.Detailed listing = mListing;

            activity.setOnBackPressedListener(new MainActivity.OnBackPressedListener() {
                @Override
                public boolean onBackPressed() {
                    // Back is consumed only while the detail pager is showing. It then goes back
                    // to the saved flipper child, unlocks options, empties the pager and posts a
                    // navigation event for the listing. Otherwise it returns false, and normal
                    // back handling applies.
                    boolean success = flipper2.getCurrentView() == childPager;

                    if (success) {
                        activity.setOnBackPressedListener(null);
                        flipper2.setDisplayedChild(previousFlipperChildIndex2);
                        ListingView.this.onFlipperChildChanged(false);
                        mFragment.setOptionsLocked(false);
                        childAdapter.hide(childPager);
                        Events.MAIN.post(new Item.NavigationEvent(listing));
                    }
                    return success;
                }
            });
            onFlipperChildChanged(true);
        } else {
            onFlipperChildChanged(false);
        }
        // The key's prefix chooses the search. "poi/", "person/" and "alert/" are first checked
        // against their own item kind, and any other key is matched directly among the map
        // entries.
        if (mapSelectionId == null) {
            return;
        }
        final MapAdapter mapAdapter = mMapAdapter;
        AbstractFullMapView<Map.Entry<String, Locations.Coordinates>> map = (AbstractFullMapView<Map.Entry<String, Locations.Coordinates>>) findViewById(R.id.map);
        if (mapSelectionId.startsWith("poi/")) {
            // A lookup-only entry that carries just the key. getItemOverview reads nothing but the
            // key.
            Item.Overview item = mapAdapter.getItemOverview(new Map.Entry<String, Locations.Coordinates>() {
                public String getKey() { return mapSelectionId; }
                public Locations.Coordinates getValue() { return null; }
                public Locations.Coordinates setValue(Locations.Coordinates object) { throw new UnsupportedOperationException(); }
            });
            if (item instanceof Route.PointOfInterest.POIOverview) {
                Route.PointOfInterest.POIOverview poiItem = (Route.PointOfInterest.POIOverview) item;
                // Stages are not part of the marker entries, so they are selected with
                // selectStage. Other POIs are found by key among the adapter's entries.
                if (!(poiItem.poi instanceof Route.Stage)) {
                    int count = mapAdapter.getCount();
                    for (int i = 0; i < count; i++) {
                        Map.Entry<String, Locations.Coordinates> e = mapAdapter.getItem(i);
                        if (mapSelectionId.equals(e.getKey())) {
                            //noinspection ConstantConditions
                            map.selectItem(e);
                            return;
                        }
                    }
                } else {
                    map.selectStage(poiItem.getRoute(), (Route.Stage) poiItem.poi);
                }
            }
        } else if (mapSelectionId.startsWith("person/")) {
            // A person key reselects its marker only if the key still resolves to a
            // Person.Overview in the adapter.
            Item.Overview item = mapAdapter.getItemOverview(new Map.Entry<String, Locations.Coordinates>() {
                public String getKey() { return mapSelectionId; }
                public Locations.Coordinates getValue() { return null; }
                public Locations.Coordinates setValue(Locations.Coordinates object) { throw new UnsupportedOperationException(); }
            });
            if (item instanceof Person.Overview) {
                int count = mapAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    Map.Entry<String, Locations.Coordinates> e = mapAdapter.getItem(i);
                    if (mapSelectionId.equals(e.getKey())) {
                        //noinspection ConstantConditions
                        map.selectItem(e);
                        return;
                    }
                }
            }
        } else if (mapSelectionId.startsWith("alert/")) {
            // An alert key reselects its marker only if the key still resolves to an
            // Alert.Overview.
            Item.Overview item = mapAdapter.getItemOverview(new Map.Entry<String, Locations.Coordinates>() {
                public String getKey() { return mapSelectionId; }
                public Locations.Coordinates getValue() { return null; }
                public Locations.Coordinates setValue(Locations.Coordinates object) { throw new UnsupportedOperationException(); }
            });
            if (item instanceof Alert.Overview) {
                int count = mapAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    Map.Entry<String, Locations.Coordinates> e = mapAdapter.getItem(i);
                    if (mapSelectionId.equals(e.getKey())) {
                        //noinspection ConstantConditions
                        map.selectItem(e);
                        return;
                    }
                }
            }
        } else {
            // Plain listing keys are matched exactly against each marker entry. If none matches,
            // nothing is selected.
            int count = mapAdapter.getCount();
            for (int i = 0; i < count; i++) {
                Map.Entry<String, Locations.Coordinates> e = mapAdapter.getItem(i);
                if (mapSelectionId.equals(e.getKey())) {
                    //noinspection ConstantConditions
                    map.selectItem(e);
                    return;
                }
            }
        }
    }

    /**
     * Looks up "{package}.{Name}AdapterView" for each Item.Overview interface of the given type,
     * walking up the interface hierarchy.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Item.Overview> ItemAdapterView<T> newView(@NotNull String pkgName, Class<?> type,
            @NotNull Context context, boolean grid, boolean pager) {
        // For each interface that extends Item.Overview, the class name tried is the interface's
        // simple name. An interface named "Overview" uses its enclosing class name instead, so
        // Route.Overview tries "<package>.RouteAdapterView". The class needs a (Context, boolean,
        // boolean) constructor. The search then recurses into that interface's own
        // super-interfaces, depth first.
        for (Class<?> itf : type.getInterfaces()) {
            if (Item.Overview.class.isAssignableFrom(itf)) {
                String simpleName = itf.getSimpleName();
                String className;
                if (simpleName.equals("Overview")) {
                    Class<?> enclosing = itf.getEnclosingClass();
                    className = enclosing == null ? null : enclosing.getSimpleName();
                } else {
                    className = simpleName;
                }
                if (className != null) {
                    try {
                        Class<? extends ItemAdapterView<T>> viewClass = (Class<? extends ItemAdapterView<T>>) Class.forName(pkgName
                                + "." + className + "AdapterView");
                        Constructor<? extends ItemAdapterView<T>> constructor = viewClass.getConstructor(Context.class,
                                boolean.class, boolean.class);
                        // The first class that loads and builds wins. The new instance's inflate()
                        // result is what gets returned.
                        return constructor.newInstance(context, grid, pager).inflate();
                    } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
                        // no matching view class, keep looking
                    } catch (InvocationTargetException e) {
                        // An exception thrown inside the constructor is logged, and the search
                        // goes on as if no class matched.
                        Log.e("TALRIRA", e.getMessage(), e);
                    }
                }
            }
            ItemAdapterView<T> view = newView(pkgName, itf, context, grid, pager);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Tries the item's concrete class first, then each superclass that is still an Item.Overview.
     * It returns null when no AdapterView class is found at any level.
     */
    private static <T extends Item.Overview> ItemAdapterView<T> newView(@NotNull T item, @NotNull Context context,
            boolean grid, boolean pager) {
        String packageName = ItemAdapterView.class.getPackage().getName();
        Class<?> itemClass = item.getClass();
        while (itemClass != null) {
            ItemAdapterView<T> view = newView(packageName, itemClass, context, grid, pager);
            if (view != null) {
                return view;
            }
            Class<?> superClass = itemClass.getSuperclass();
            if (superClass != null && Item.Overview.class.isAssignableFrom(superClass)) {
                itemClass = superClass;
            } else {
                itemClass = null;
            }
        }
        return null;
    }

    /**
     * Debounced write: each call cancels the pending write and schedules a new one 3 s later, so
     * moves at 0, 1 and 2 s lead to one write near 5 s with the last position. Values are stored
     * as floats. Nothing is written before mStartPersisting is set.
     */
    protected void persistUserPosition(final double lat, final double lng, final float zoom) {
        if (mStartPersisting) {
            // only the last position reached within the delay gets written
            if (mPersistCallback != null) {
                removeCallbacks(mPersistCallback);
            }
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    mPrefs.edit()
                            .putFloat("MAP_POSITION_LAT", (float) lat)
                            .putFloat("MAP_POSITION_LNG", (float) lng)
                            .putFloat("MAP_POSITION_ZOOM", zoom)
                            .apply();
                }
            };
            mPersistCallback = callback;
            postDelayed(callback, 3000L);
        }
    }

    /**
     * A saved position counts only when both coordinates are not NaN and zoom is above 0. The
     * defaults NaN and -1 therefore mean "nothing saved". Success also switches persisting on.
     */
    protected boolean restorePersistedUserPosition(MapViewV2 mapView) {
        if (mapView != null) {
            float lat = mPrefs.getFloat("MAP_POSITION_LAT", Float.NaN);
            float lng = mPrefs.getFloat("MAP_POSITION_LNG", Float.NaN);
            float zoom = mPrefs.getFloat("MAP_POSITION_ZOOM", -1f);
            if (!Float.isNaN(lat) && !Float.isNaN(lng) && zoom > 0f) {
                mStartPersisting = true;
                mapView.setCenterAndZoom(lat, lng, zoom, false);
                return true;
            }
        }
        return false;
    }

    /**
     * For "aroundme" listings with fewer than five coordinates, or for other listings that are not
     * keeping a persisted position, the map fits the data. For "aroundme" listings with five or
     * more coordinates, the camera is centred on the user instead. Other listings keep their
     * restored camera while persisting is active, unless ignorePersistedUserPosition is true.
     */
    protected void zoomMapToFitData(@NotNull MapViewV2 mapView, boolean includeUser, boolean animate, boolean aroundMe,
            boolean ignorePersistedUserPosition) {
        if (aroundMe) {
            Collection<Locations.Coordinates> values = mListing.getAllCoordinates().values();
            if (values.size() < 5) {
                mapView.fit(includeUser, animate);
            } else {
                // frame the user position with the closest markers
                Location location = Locations.LISTENER.getLocationOrOverride();
                // getLocationOrOverride is used here, not the hour-limited fix used elsewhere.
                float latitude = (float) location.getLatitude();
                float longitude = (float) location.getLongitude();
                // Each array keeps the five smallest values seen, in ascending order. A new value
                // replaces slot 4, the largest, and the array is sorted again. Latitude, longitude
                // and squared distance are tracked separately, so the three minima can come from
                // different points. All values are in degrees.
                float[] dLat = new float[5];
                float[] dLng = new float[5];
                float[] dDsq = new float[5];
                Arrays.fill(dLat, Float.POSITIVE_INFINITY);
                Arrays.fill(dLng, Float.POSITIVE_INFINITY);
                Arrays.fill(dDsq, Float.POSITIVE_INFINITY);
                // After the loop, k is the number of coordinates minus one.
                int k = -1;
                for (Locations.Coordinates coordinates : mListing.getAllCoordinates().values()) {
                    k++;
                    float lat = Math.abs(coordinates.latitude - latitude);
                    float lng = Math.abs(coordinates.longitude - longitude);
                    float dsq = lat * lat + lng * lng;
                    if (lat < dLat[4]) {
                        dLat[4] = lat;
                        Arrays.sort(dLat);
                    }
                    if (lng < dLng[4]) {
                        dLng[4] = lng;
                        Arrays.sort(dLng);
                    }
                    if (dsq < dDsq[4]) {
                        dDsq[4] = dsq;
                        Arrays.sort(dDsq);
                    }
                }
                if (k == -1) {
                    mapView.setCenterAndZoom((float) location.getLatitude(), (float) location.getLongitude(), 11f);
                } else if (k < 4) {
                    float minDist = (float) Math.sqrt(dDsq[k - 1]) * 0.67f;
                    float minLat = Math.max(dLat[k - 1], minDist);
                    float minLng = Math.max(dLng[k - 1], minDist);
                    mapView.setCenterAndZoom(latitude, longitude, 2f * minLat, 2f * minLng);
                } else {
                    // Uses the fifth-nearest values. The half-span on each axis is the larger of
                    // that axis distance and 0.67 times the fifth-smallest straight distance. For
                    // example, dLat 0.02, dLng 0.05 and dDsq 0.0009 give 0.67 * 0.03 = 0.0201,
                    // which leads to spans of 0.0402 and 0.1 degrees around the user.
                    float minDist = (float) Math.sqrt(dDsq[4]) * 0.67f;
                    float minLat = Math.max(dLat[4], minDist);
                    float minLng = Math.max(dLng[4], minDist);
                    mapView.setCenterAndZoom(latitude, longitude, 2f * minLat, 2f * minLng);
                }
            }
        } else if (ignorePersistedUserPosition || !mPersistUserPosition || !mStartPersisting) {
            // Fits only when asked to ignore the saved position, when persistence is off, or when
            // no saved camera is in use yet.
            mapView.fit(includeUser, animate);
        }
    }

    /**
     * Parcelable view state. writeToParcel and the Parcel constructor must handle the fields in
     * exactly the same order.
     */
    public static class SavedState extends View.BaseSavedState {

        public SavedState(Parcelable superState, boolean mapExpanded, int index, int pos, int childIndex, int previousIndex, boolean flag, String mapSelectionId) {

            super(superState);

            this.mapExpanded = mapExpanded;
            flipperChildIndex = index;
            listPosition = pos;
            this.childIndex = childIndex;
            previousFlipperChildIndex = previousIndex;
            updateFlag = flag;
            this.mapSelectionId = mapSelectionId;
        }

        @Override
        public void writeToParcel(@NotNull Parcel out, int flags) {
            super.writeToParcel(out, flags);

            // Field order is flipperChildIndex, listPosition, childIndex,
            // previousFlipperChildIndex, updateFlag, mapSelectionId, mapExpanded. Booleans are
            // written as 1 or 0, and mapSelectionId may be null.
            out.writeInt(flipperChildIndex);
            out.writeInt(listPosition);
            out.writeInt(childIndex);
            out.writeInt(previousFlipperChildIndex);
            out.writeInt(updateFlag ? 1 : 0);
            out.writeString(mapSelectionId);
            out.writeInt(mapExpanded ? 1 : 0);
        }

        /**
         * Used by the framework to rebuild SavedState from a Parcel through the private
         * constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(@NotNull Parcel in) {
                return new SavedState(in);
            }

            @Override
            @NotNull
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private final boolean updateFlag;
        private final int listPosition;
        private final int flipperChildIndex;
        private final int previousFlipperChildIndex;
        private final int childIndex;
        private final String mapSelectionId;
        private final boolean mapExpanded;

        /**
         * Reads fields in the same order writeToParcel wrote them. Any int other than 1 reads back
         * as false.
         */
        private SavedState(@NotNull Parcel in) {
            super(in);
            flipperChildIndex = in.readInt();
            listPosition = in.readInt();
            childIndex = in.readInt();
            previousFlipperChildIndex = in.readInt();
            updateFlag = in.readInt() == 1;
            mapSelectionId = in.readString();
            mapExpanded = in.readInt() == 1;
        }
    }

    /**
     * Singleton marker returned for a failed marker-detail request.
     */
    protected enum FailureEvent implements Events.Event {
        INSTANCE;
    }

    /**
     * Posted by onRefreshEvent to stop the map's update bar. UpdateBarStartEvent, posted on a
     * commit, starts it.
     */
    protected enum UpdateBarDoneEvent implements Events.Event {
        INSTANCE;
    }

    protected enum UpdateBarStartEvent implements Events.Event {
        INSTANCE;
    }

    /**
     * Adds a Runnable that onRefreshEvent runs after either outcome. It may be null.
     */
    protected static abstract class AbstractRefreshEvent extends Requests.ItemEvent<Listing.Detailed> {
        public final Runnable callback;

        protected AbstractRefreshEvent(boolean success, Listing.Detailed result, int requestId, Runnable callback) {
            super(success, result, requestId);
            this.callback = callback;
        }
    }

    static class RefreshEvent extends AbstractRefreshEvent {
        public RefreshEvent(boolean success, Listing.Detailed item, int requestId, Runnable callback) {
            super(success, item, requestId, callback);
        }
    }

    /**
     * Read-only ListAdapter over every page of the listing. View type ids are given out as 0, 1,
     * 2… in the order each item type string first appears. Ids are kept across updates, so types
     * "poi", "event", "poi" map to 0, 1, 0.
     */
    protected static class Adapter implements ListAdapter {
        private List<Item.Overview> mItems = new ArrayList<>();
        private boolean mHasMore;
        private final Listing.Detailed mListing;
        private final boolean mGrid;
        private final DataSetObservable mDataSetObservable = new DataSetObservable();
        private boolean mLimitedHeight = false;
        /**
         * The map is never cleared, so a type keeps its id even after its items leave the listing.
         */
        private Map<String, Integer> mViewTypes = new HashMap<>();

        public Adapter(Listing.Detailed listing) {
            mListing = listing;
            mGrid = listing.displayGrid();
            update();
        }

        /**
         * Rebuilds the flat item list and hasMore from the listing's current pages. It is called
         * by the constructor and by every notifyDataSetChanged.
         */
        private void update() {
            mHasMore = mListing.hasMore();
            mItems.clear();
            for (Listing.Detailed.Page page : mListing.getPages()) {
                for (Item.Overview item : page.getContent()) {
                    mItems.add(item);
                    if (mViewTypes.get(item.getType())==null)
                        mViewTypes.put(item.getType(), mViewTypes.size());
                }
            }
        }

        /**
         * Passed to newView as its pager argument and to link, so new and reused rows are both
         * built in limited-height form.
         */
        final void setLimitedHeight(boolean limitedHeight) {
            this.mLimitedHeight = limitedHeight;
        }

        /**
         * Uses equals() on the flattened items, and returns -1 when the item is absent.
         */
        public int indexOf(Item.Overview item) {
            return mItems.indexOf(item);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public int getItemViewType(int position) {
            Item.Overview item = getItem(position);
            return mViewTypes.get(item.getType());
        }

        /**
         * The reported count is fixed at 10, whatever the number of type ids handed out in
         * mViewTypes.
         */
        @Override
        public int getViewTypeCount() {
            return 10;
        }

        /**
         * Rebuilds before notifying, so observers already see the new count and items.
         */
        public void notifyDataSetChanged() {
            update();
            mDataSetObservable.notifyChanged();
        }

        public boolean hasMore() {
            return mHasMore;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @NotNull
        @Override
        public Item.Overview getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
        }

        /**
         * Ids are not stable and every id is 0, so list views cannot track rows by id across
         * changes.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView whenever it is an ItemAdapterView. Otherwise it looks up a class by
         * the item's type. The result is null if no AdapterView class exists for the item.
         */
        @Override
        public View getView(int position, View convertView, @NotNull ViewGroup parent) {
            Item.Overview item = getItem(position);

            Context context = parent.getContext(); assert(context !=null);
            @SuppressWarnings("unchecked")
            ItemAdapterView<Item.Overview> view = convertView instanceof ItemAdapterView
                    ? (ItemAdapterView<Item.Overview>) convertView
                    : newView(item, context,  mGrid, mLimitedHeight);
            if(view != null) {
                view.link(item, position, false, mLimitedHeight);
            }
            return view;
        }
    }

    /**
     * Feeds map markers from four sources placed in one array: listing coordinates, non-stage POIs
     * of the selected route section, alerts and people. Keys carry prefixes ("poi/", "alert/",
     * "person/"), while listing keys have none. Stage entries are kept apart, outside mEntries.
     */
    public class MapAdapter implements MapViewV2.MapAdapter<Map.Entry<String, Locations.Coordinates>> {
        protected final Listing.Detailed mListing;
        /**
         * Marker order: listing entries first, then POIs, then alerts, then people.
         */
        protected Map.Entry<String, Locations.Coordinates>[] mEntries;
        protected Route.PointOfInterest.POIOverview[] mPoiItems;
        protected Map.Entry<String, Locations.Coordinates>[] mPoiEntries;
        protected Route.PointOfInterest.POIOverview[] mStageItems;
        protected Map.Entry<String, Locations.Coordinates>[] mStageEntries;
        protected Alert.Overview[] mAlertItems;
        protected Map.Entry<String, Locations.Coordinates>[] mAlertEntries;
        protected Person.Overview[] mPersonItems;
        protected Map.Entry<String, Locations.Coordinates>[] mPersonEntries;
        private final DataSetObservable mDataSetObservable = new DataSetObservable();
        /**
         * Overviews of markers most recently fetched for the pager. fetched() replaces the whole
         * set.
         */
        protected Collection<Item.Overview> mFetched = new HashSet<>();
        private boolean mIncludeAlerts;
        private boolean mIncludePeople;
        private final String mSource;
        private final int mPagerHeight;

        /**
         * The two flags are kept for every later update(). The pager height is reported as
         * marker-area padding while the map is expanded.
         */
        public MapAdapter(@NotNull Listing.Detailed listing, int pagerHeight, boolean includeAlerts, boolean includePeople) {
            mSource = listing.getSource();
            mListing = listing;
            mIncludeAlerts = includeAlerts;
            mIncludePeople = includePeople;
            mPagerHeight = pagerHeight;
            update();
        }

        public MapAdapter(@NotNull Listing.Detailed listing, int pagerHeight) {
            this(listing, pagerHeight, false, false);
        }

        /**
         * Rebuilds every array from the route section selected now, from the shared alert and
         * people data, and from the listing's coordinates.
         */
        private void update() {
            Route.Section section = Selection.MANAGER.getRouteSection();

            //noinspection ConstantConditions
            if (section == null) {
                // With no route section selected, both POI lists are empty.
                mPoiItems = new Route.PointOfInterest.POIOverview[0];
                mStageItems = new Route.PointOfInterest.POIOverview[0];
                mPoiEntries = new Map.Entry[0];
                mStageEntries = new Map.Entry[0];
            } else {
                // First counts the POIs of every track, then copies them into one array in track
                // order.
                int count = 0;
                for (Route.Track track : section.getTracks()) {
                    count += track.getPointsOfInterest().length;
                }
                Route.PointOfInterest[] pois = new Route.PointOfInterest[count];
                int i = 0;
                for (Route.Track track : section.getTracks()) {
                    Route.PointOfInterest[] trackPois = track.getPointsOfInterest();
                    System.arraycopy(trackPois, 0, pois, i, trackPois.length);
                    i += trackPois.length;
                }
                List<Route.PointOfInterest.POIOverview> items = new ArrayList<>(pois.length);
                List<Route.PointOfInterest.POIOverview> stages = new ArrayList<>(pois.length);
                List<Map.Entry<String, Locations.Coordinates>> itemEntries = new ArrayList<>(pois.length);
                List<Map.Entry<String, Locations.Coordinates>> stageEntries = new ArrayList<>(pois.length);
                for (final Route.PointOfInterest poi : pois) {
                    // Route.Stage POIs go to the stage lists, and all others to the item lists.
                    List<Route.PointOfInterest.POIOverview> poiList = poi instanceof Route.Stage ? stages : items;
                    List<Map.Entry<String, Locations.Coordinates>> entryList = poi instanceof Route.Stage ? stageEntries : itemEntries;
                    poiList.add(new Route.PointOfInterest.POIOverview(section.getSource(), section.getFullId(), section.getParentId(), poi, true));
                    // The key is "poi/" plus the POI id. getValue builds new coordinates on each
                    // call.
                    final String id = "poi/" + poi.getId();
                    entryList.add(new Map.Entry<String, Locations.Coordinates>() {
                        @Override
                        public String getKey() {
                            return id;
                        }

                        @Override
                        public Locations.Coordinates getValue() {
                            return new Locations.Coordinates(poi.getLatitude(), poi.getLongitude());
                        }

                        @Override
                        public Locations.Coordinates setValue(Locations.Coordinates object) {
                            throw new UnsupportedOperationException();
                        }
                    });
                }
                //noinspection unchecked
                mPoiItems = items.toArray(new Route.PointOfInterest.POIOverview[items.size()]);
                //noinspection unchecked
                mStageItems = stages.toArray(new Route.PointOfInterest.POIOverview[stages.size()]);
                //noinspection unchecked
                mPoiEntries = itemEntries.toArray(new Map.Entry[items.size()]);
                //noinspection unchecked
                mStageEntries = stageEntries.toArray(new Map.Entry[stageEntries.size()]);
            }
            if (mIncludeAlerts) {
                // Alerts come from the shared alerts data, not from this listing. Only items of
                // type Alert.Overview become markers.
                Alerts.Detailed alerts = Alerts.Data.MANAGER.get();

                List<Alert.Overview> items = new ArrayList<>(alerts.getCount());
                List<Map.Entry<String, Locations.Coordinates>> itemEntries = new ArrayList<>(alerts.getCount());
                for (Listing.Detailed.Page page : alerts.getPages()) {
                    for (Item.Overview item : page.getContent()) {
                        if (item instanceof Alert.Overview) {
                            final Alert.Overview alert = (Alert.Overview) item;
                            items.add(alert);
                            final String id = "alert/" + alert.getKey();
                            itemEntries.add(new Map.Entry<String, Locations.Coordinates>() {
                                @Override
                                public String getKey() {
                                    return id;
                                }

                                @Override
                                public Locations.Coordinates getValue() {
                                    return new Locations.Coordinates(alert.getLatitude(), alert.getLongitude());
                                }

                                @Override
                                public Locations.Coordinates setValue(Locations.Coordinates object) {
                                    throw new UnsupportedOperationException();
                                }
                            });
                        }
                    }
                }
                //noinspection unchecked
                mAlertItems = items.toArray(new Alert.Overview[items.size()]);
                //noinspection unchecked
                mAlertEntries = itemEntries.toArray(new Map.Entry[items.size()]);
            } else {
                mAlertItems = new Alert.Overview[0];
                mAlertEntries = new Map.Entry[0];
            }

            if (mIncludePeople) {
                People.Detailed people = People.Data.MANAGER.get();

                List<Person.Overview> items = new ArrayList<>(people.getCount());
                List<Map.Entry<String, Locations.Coordinates>> itemEntries = new ArrayList<>(people.getCount());
                for (Listing.Detailed.Page page : people.getPages()) {
                    for (Item.Overview item : page.getContent()) {
                        if (item instanceof Person.Overview) {
                            final Person.Overview person = (Person.Overview) item;
                            // A person at exactly (0, 0) is treated as having no location and gets
                            // no marker.
                            if (person.getLongitude() == 0.0f && person.getLatitude() == 0.0f) {
                                continue;
                            }
                            items.add(person);
                            final String id = "person/" + person.getUserId();
                            itemEntries.add(new Map.Entry<String, Locations.Coordinates>() {
                                public String getKey() {
                                    return id;
                                }

                                public Locations.Coordinates getValue() {
                                    return new Locations.Coordinates(person.getLatitude(), person.getLongitude());
                                }

                                public Locations.Coordinates setValue(Locations.Coordinates object) {
                                    throw new UnsupportedOperationException();
                                }
                            });
                        }
                    }
                }
                //noinspection unchecked
                mPersonItems = items.toArray(new Person.Overview[items.size()]);
                //noinspection unchecked
                mPersonEntries = itemEntries.toArray(new Map.Entry[items.size()]);
            } else {
                mPersonItems = new Person.Overview[0];
                mPersonEntries = new Map.Entry[0];
            }

            // Listing coordinates at exactly (0, 0) are removed through the entry-set iterator
            // before the rest are copied into mEntries.
            Map<String, Locations.Coordinates> map = mListing.getAllCoordinates();
            Iterator<Map.Entry<String, Locations.Coordinates>> iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Locations.Coordinates> entry = iter.next();
                if (entry.getValue().latitude == 0.0f && entry.getValue().longitude == 0.0f) {
                    iter.remove();
                }
            }
            //noinspection unchecked
            mEntries = new Map.Entry[map.size() + mPoiEntries.length + mAlertEntries.length + mPersonEntries.length];
            // For example, 3 listing coordinates, 2 POIs, 1 alert and no people give an array of
            // 6: indices 0–2 listing, 3–4 POIs, 5 the alert.
            map.entrySet().toArray(mEntries);
            int i = map.size();
            System.arraycopy(mPoiEntries, 0, mEntries, i, mPoiEntries.length);
            i += mPoiEntries.length;
            System.arraycopy(mAlertEntries, 0, mEntries, i, mAlertEntries.length);
            i += mAlertEntries.length;
            System.arraycopy(mPersonEntries, 0, mEntries, i, mPersonEntries.length);
        }

        @NotNull
        public Listing.Detailed getListing() {
            return mListing;
        }

        @Override
        public int getMarkerHeight() {
            return MapView.Pin.MARKER.height;
        }

        /**
         * Finds the MapAndListView in the outer view. It returns mPagerHeight only while the map
         * is expanded, otherwise 0.
         */
        @Override
        public int getMarkerAreaBottomPadding() {
            ViewFlipper flipper = (ViewFlipper) ListingView.this.findViewById(R.id.listing_mode_flipper); assert(flipper != null);
            FrameLayout childLayout = (FrameLayout) flipper.getChildAt(0);
            MapAndListView mapAndListView = (MapAndListView) childLayout.getChildAt(0);

            return mapAndListView.isMapExpanded() ? mPagerHeight : 0;
        }


        /**
         * Replaces, not adds to, the set that MapPagerAdapter.sync sorts for the pager.
         */
        public void fetched(Collection<? extends Item.Overview> fetched) {
            mFetched.clear();
            mFetched.addAll(fetched);
        }

        @Override
        public void registerDataSetObserver(@NotNull DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(@NotNull DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
        }

        /**
         * Called by the outer view right after update() when a refresh succeeds.
         */
        private void notifyDataSetChanged() {
            mDataSetObservable.notifyChanged();
        }

        @Override
        public int getCount() {
            return mEntries.length;
        }

        @Override
        public Map.Entry<String, Locations.Coordinates> getItem(int position) {
            return mEntries[position];
        }

        @Override
        public Locations.Coordinates getCoordinates(int position) {
            return mEntries[position].getValue();
        }

        @Override
        public Locations.Coordinates getCoordinates(@NotNull Map.Entry<String, Locations.Coordinates> item) {
            return item.getValue();
        }

        /**
         * Finds the marker entry for an overview by building its key and testing id.endsWith(key).
         * Only the POI branch reaches stage entries. For other items, a fullId "x/detail/42"
         * matches key "42". It returns null when nothing matches.
         */
        public Map.Entry<String, Locations.Coordinates> getItem(@NotNull Item.Overview item) {
            if (item instanceof Route.PointOfInterest.POIOverview) {
                String id = "poi/" + ((Route.PointOfInterest.POIOverview) item).poi.getId();
                for (Map.Entry<String, Locations.Coordinates> entry : mEntries) {
                    if (id.endsWith(entry.getKey())) {
                        return entry;
                    }
                }
                for (Map.Entry<String, Locations.Coordinates> entry : mPoiEntries) {
                    if (id.endsWith(entry.getKey())) {
                        return entry;
                    }
                }
                for (Map.Entry<String, Locations.Coordinates> entry : mStageEntries) {
                    if (id.endsWith(entry.getKey())) {
                        return entry;
                    }
                }
            } else if (item instanceof Alert.Overview) {
                Alert.Overview alert = (Alert.Overview) item;
                String id = "alert/" + alert.getKey();
                for (Map.Entry<String, Locations.Coordinates> entry : mAlertEntries) {
                    if (id.endsWith(entry.getKey())) {
                        return entry;
                    }
                }
                for (Map.Entry<String, Locations.Coordinates> entry : mEntries) {
                    if (id.endsWith(entry.getKey())) {
                        return entry;
                    }
                }
            } else if (item instanceof Person.Overview) {
                Person.Overview person = (Person.Overview) item;
                String id = "person/" + person.getUserId();
                for (Map.Entry<String, Locations.Coordinates> entry : mPersonEntries) {
                    if (id.endsWith(entry.getKey())) {
                        return entry;
                    }
                }
                for (Map.Entry<String, Locations.Coordinates> entry : mEntries) {
                    if (id.endsWith(entry.getKey())) {
                        return entry;
                    }
                }
            } else {
                String id = item.getFullId();
                for (Map.Entry<String, Locations.Coordinates> entry : mEntries) {
                    if (id.endsWith("/detail/" + entry.getKey())) {
                        return entry;
                    }
                }
            }

            return null;
        }

        /**
         * The opposite of getItem: it strips the prefix ("poi/" is 4 characters, "alert/" 6,
         * "person/" 7) and first searches the adapter's own arrays, then the listing's pages.
         * Plain keys fall back to mFetched as well. It returns null when nothing matches.
         */
        public Item.Overview getItemOverview(@NotNull Map.Entry<String, Locations.Coordinates> item) {
            Item.Overview result = null;
            if (item.getKey().startsWith("poi/")) {
                String id = item.getKey().substring(4);
                for (Route.PointOfInterest.POIOverview i : mPoiItems) {
                    if (id.equals(i.poi.getId())) {
                        return i;
                    }
                }
                for (Route.PointOfInterest.POIOverview i : mStageItems) {
                    if (id.equals(i.poi.getId())) {
                        return i;
                    }
                }
                for (Listing.Detailed.Page page : mListing.getPages()) {
                    for (Item.Overview i : page.getContent()) {
                        if (i instanceof Route.PointOfInterest.POIOverview) {
                            Route.PointOfInterest poi = ((Route.PointOfInterest.POIOverview) i).poi;
                            if (id.equals(poi.getId())) {
                                return i;
                            }
                        }
                    }
                }
            } else if (item.getKey().startsWith("alert/")) {
                String id = item.getKey().substring(6);
                for (Alert.Overview i : mAlertItems) {
                    if (id.equals(i.getKey())) {
                        return i;
                    }
                }
                for (Listing.Detailed.Page page : mListing.getPages()) {
                    for (Item.Overview i : page.getContent()) {
                        if (i instanceof Alert.Overview) {
                            Alert.Overview alert = (Alert.Overview) i;
                            if (id.equals(alert.getKey())) {
                                return i;
                            }
                        }
                    }
                }
            } else if (item.getKey().startsWith("person/")) {
                String id = item.getKey().substring(7);
                for (Person.Overview i : mPersonItems) {
                    if (id.equals(i.getUserId())) {
                        return i;
                    }
                }
                for (Listing.Detailed.Page page : mListing.getPages()) {
                    for (Item.Overview i : page.getContent()) {
                        if (i instanceof Person.Overview) {
                            Person.Overview person = (Person.Overview) i;
                            if (id.equals(person.getUserId())) {
                                return i;
                            }
                        }
                    }
                }
            } else {
                for (Listing.Detailed.Page page : mListing.getPages()) {
                    for (Item.Overview i : page.getContent()) {
                        String key = item.getKey();
                        // Only the text before the first '|' is the id, so key "42|3" matches any
                        // item whose fullId ends with "/detail/42".
                        int index = key.indexOf('|');
                        String id = index == -1 ? key : key.substring(0, index);
                        if (i.getFullId().endsWith("/detail/" + id)) {
                            return i;
                        }
                    }
                }
                for (Item.Overview i : mFetched) {
                    String key = item.getKey();
                    int index = key.indexOf('|');
                    String id = index == -1 ? key : key.substring(0, index);
                    if (i.getFullId().endsWith("/detail/" + id)) {
                        return i;
                    }
                }
            }
            return result;
        }

        /**
         * Picks the pin resource for the overview. A selected pin is a recoloured bitmap, and an
         * unselected one is the resource itself. Person markers also carry their image URL as a
         * DynamicAnchoredDrawable. Anchors are 0.5 across, with the vertical anchor from the pin
         * type. A zero resource throws RuntimeException.
         */
        @Override
        public MapViewV2.MapAdapter.AnchoredDrawable getMarkerItemDrawable(@NotNull Map.Entry<String, Locations.Coordinates> item, boolean selected) {
            Item.Overview overview = getItemOverview(item);
            int resource = selected ? MapView.Pin.DEFAULT.getResourceSelected(overview) : MapView.Pin.DEFAULT.getResource(overview);
            float anchor = MapView.Pin.DEFAULT.getAnchorY(overview);
            String dynamicUrl = overview instanceof Person.Overview
                    ? overview.getImageUrl()
                    : null;
            AnchoredDrawable result = null;
            if (selected) {
                int resourceSelected = resource != 0 ? resource : MapView.Pin.DEFAULT.getResource(overview);
                if (resourceSelected == 0) {
                    throw new RuntimeException();
                }

                Bitmap original = BitmapFactory.decodeResource(App.get().getResources(), resourceSelected);
                int width = original.getWidth();
                int height = original.getHeight();
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                int color = App.Colors.MAIN.getColor(mSource);
                // Each RGB channel is doubled and shifted by the main colour's channel minus 80.
                // With a main red of 200, the offset is 120, so a pixel red of 50 becomes 220.
                // Results are clamped to 255, and alpha is unchanged.
                float[] matrix = {2, 0, 0, 0, Color.red(color) - 80, 0, 2, 0, 0, Color.green(color) - 80, 0, 0, 2, 0, Color.blue(color) - 80, 0, 0, 0, 1, 0};
                ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
                paint.setColorFilter(colorFilter);
                canvas.drawBitmap(original, 0, 0, paint);
                if (bitmap != original) {
                    original.recycle();
                }
                if (dynamicUrl == null) {
                    result = new AnchoredDrawable(bitmap, .5f, anchor);
                } else {
                    result = new DynamicAnchoredDrawable(bitmap, .5f, anchor, dynamicUrl);
                }
            } else {
                if (resource == 0) {
                    throw new RuntimeException();
                }
                if (dynamicUrl == null) {
                    result = new AnchoredDrawable(resource, .5f, anchor);
                } else {
                    result = new DynamicAnchoredDrawable(resource, .5f, anchor, dynamicUrl);
                }
            }

            return result;
        }

    }

    /**
     * Shared base for both map pagers. The page list is mSorted, each page takes mWidth of the
     * pager width, and page views are recycled per item type.
     */
    protected static abstract class MapPagerAdapter extends PagerAdapter {
        private OverviewViewRecycler mRecycle = new OverviewViewRecycler();
        private final float mWidth;
        protected final List<Item.Overview> mSorted = new ArrayList<>(80);

        public MapPagerAdapter(float width) {
            mWidth = width;
        }

        /**
         * Copies the map adapter's fetched items and sorts them by distance in meters from (lat,
         * lon), nearest first, then replaces the pages.
         */
        public void sync(@NotNull MapAdapter adapter, final double lat, final double lon) {
            List<Item.Overview> sorted = new ArrayList<>(adapter.mFetched);
            Collections.sort(sorted, new Comparator<Item.Overview>() {
                @Override
                public int compare(@NotNull Item.Overview first, @NotNull Item.Overview second) {
                    float[] t = new float[1];
                    Location.distanceBetween(first.getLatitude(), first.getLongitude(), lat, lon, t);
                    float d1 = t[0];
                    Location.distanceBetween(second.getLatitude(), second.getLongitude(), lat, lon, t);
                    float d2 = t[0];
                    // Distances are in meters; nearer items come first.
                    return Float.compare(d1, d2);
                }
            });
            mSorted.clear();
            mSorted.addAll(sorted);
            notifyDataSetChanged();
        }

        public Item.Overview getItem(int index) {
            return mSorted.get(index);
        }

        /**
         * Two overviews are the same if they are the same object or have equal full ids. Null
         * matches only null.
         */
        protected boolean isSame(Item.Overview first, Item.Overview second) {
            return first == second || first != null && second != null && first.getFullId().equals(second.getFullId());
        }

        /**
         * Page objects are views tagged with their overview. An overview no longer in mSorted
         * returns POSITION_NONE, so the pager drops that page.
         */
        @Override
        public int getItemPosition(@NotNull Object object) {
            //noinspection ConstantConditions
            return object instanceof View
                    ? getItemPositionInternal((Item.Overview) ((View) object).getTag())
                    : object instanceof Item.Overview
                    ? getItemPositionInternal((Item.Overview) object)
                    : POSITION_NONE;
        }

        private int getItemPositionInternal(Item.Overview item) {
            int count = mSorted.size();
            for (int i = 0; i < count; i++) {
                if (isSame(mSorted.get(i), item)) {
                    return i;
                }
            }

            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mSorted.size();
        }

        /**
         * Pager-form view that is tagged with its overview, which getItemPosition and the recycler
         * read later.
         */
        private <T extends Item.Overview> ItemAdapterView<T> newPagerView(@NotNull T overview, @NotNull Context context) {
            ItemAdapterView<T> result = newView(overview, context, false, true);
            //noinspection ConstantConditions
            if(result != null) {
                result.setTag(overview);
            }
            return result;
        }

        /**
         * Binds the overview in pager form. A tap posts a PageClickEvent, which ListingMapView
         * turns into a marker click.
         */
        public View getPagerView(final int position, View convertView, @NotNull ViewGroup container) {
            final Item.Overview overview = getItem(position);

            Context context = container.getContext(); assert(context != null);
            @SuppressWarnings("unchecked")
            ItemAdapterView<Item.Overview> view = convertView instanceof ItemAdapterView
                    ? (ItemAdapterView<Item.Overview>) convertView
                    : newPagerView(overview, context);

            if(view != null) {
                view.link(overview, position, true, true);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(@NotNull View v) {
                        Events.MAIN.post(new PageClickEvent(overview));
                    }
                });
            }

            return view;
        }

        @Override
        public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(@NotNull ViewGroup container, int position) {
            // Takes a recycled view of the same item type if one exists. poll() retags it with the
            // new overview.
            View result = getPagerView(position, mRecycle.poll(getItem(position)), container);
            container.addView(result, -1, -1);
            return result;
        }

        /**
         * push() clears the tag, so a view is only reused after it has been retagged by poll().
         */
        @Override
        public void destroyItem(@NotNull ViewGroup container, int position, @NotNull Object object) {
            if (object instanceof View) {
                View view = (View) object;
                container.removeView(view);
                //noinspection unchecked
                mRecycle.push((ItemAdapterView<Item.Overview>) view);
            }
        }

        @Override
        public float getPageWidth(int position) {
            return mWidth;
        }
    }

    protected static class ItemMapPagerAdapter extends MapPagerAdapter {
        public ItemMapPagerAdapter(float width) {
            super(width);
        }
    }

    /**
     * Its pages are copied once from the map adapter's stage items. A later MapAdapter.update
     * replaces mStageItems without changing this list.
     */
    protected static class StageMapPagerAdapter extends MapPagerAdapter {
        public StageMapPagerAdapter(float width, @NotNull MapAdapter adapter) {
            super(width);
            mSorted.clear();
            for (Route.PointOfInterest.POIOverview overview : adapter.mStageItems) {
                mSorted.add(overview);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Map widget bound to MapAdapter. It listens on both buses while attached, loads marker
     * details for the pager, and writes camera moves unless it is an "aroundme" map.
     */
    protected class ListingMapView extends FullMapView<Map.Entry<String, Locations.Coordinates>> {

        private boolean aroundMe;

        public ListingMapView(@NotNull Context context, int parentId, boolean handleUserMarkerClick) {
            super(context, parentId);
            aroundMe = handleUserMarkerClick;
        }

        @Override
        protected boolean getForceNotUseRealMarkers() {
            return false;
        }

        @Override
        @NotNull
        protected String getMarkerKey(@NotNull Map.Entry<String, Locations.Coordinates> item) {
            return item.getKey();
        }

        @Override
        protected void onAttached() {
            super.onAttached();
            Events.MAIN.register(this);
            Events.DATA.register(this);
        }

        @Override
        protected void onDetached() {
            Events.MAIN.unregister(this);
            Events.DATA.unregister(this);
            super.onDetached();
        }

        /**
         * Uses displaySelectionsByDefault as the aroundMe argument, so the nearest-five framing
         * applies wherever selections show by default.
         */
        @Override
        protected void fitOnChanged(boolean includeUserMarker) {
            zoomMapToFitData(this, includeUserMarker, true, displaySelectionsByDefault(), false);
        }

        /**
         * For "aroundme", a recent fix centres at zoom 12. Without a fix, the app's default centre
         * is grown by half the default extent on each side. Both spans are divided by 1.2, so an
         * extent of 0.24 by 0.36 gives 0.2 by 0.3 degrees. Spans below 0.00001 use 0.001 instead.
         */
        @Override
        public void fit(boolean includeUserMarker, boolean animate) {
            if ("aroundme".equals(mListing.getType())) {
                GoogleMap map = mMap;
                if (map != null) {
                    Location l = Locations.LISTENER.getLocation(new Date().getTime(), DateUtils.HOUR_IN_MILLIS);
                    if (l == null) {
                        RectF extent = new RectF(
                                App.Geolocation.CENTER.getLatitude(App.get().getSource()),
                                App.Geolocation.CENTER.getLongitude(App.get().getSource()),
                                App.Geolocation.CENTER.getLatitude(App.get().getSource()),
                                App.Geolocation.CENTER.getLongitude(App.get().getSource())
                        );
                        extent.inset(
                                App.Geolocation.EXTENT.getLatitude(App.get().getSource()) / -2,
                                App.Geolocation.EXTENT.getLongitude(App.get().getSource()) / -2
                        );
                        float dx = extent.width();
                        float dy = extent.height();
                        if (dx < 0.00001 || dy < 0.00001) {
                            setCenterAndZoom(extent.centerX(), extent.centerY(), .001f, .001f, animate);
                        } else {
                            setCenterAndZoom(extent.centerX(), extent.centerY(), dx / 1.2f, dy / 1.2f, animate);
                        }
                    } else {
                        setCenterAndZoom((float) l.getLatitude(), (float) l.getLongitude(), 12, animate);
                    }
                }
            } else super.fit(includeUserMarker, animate);
        }

        /**
         * "aroundme" maps never persist their camera. All other maps go through the outer view's
         * debounced write.
         */
        @Override
        protected void savePosition(double latitude, double longitude, float zoom) {
            if (!this.aroundMe) ListingView.this.persistUserPosition(latitude, longitude, zoom);
        }

        /**
         * Update bars live in each map. Start and stop arrive as singleton events from the outer
         * view.
         */
        public void onEventMainThread(@NotNull UpdateBarStartEvent event) {
            ListingUpdateBar updateBar = (ListingUpdateBar) findViewById(R.id.map_update_bar);
            if (updateBar != null) {
                updateBar.start();
            }
        }

        public void onEventMainThread(@NotNull UpdateBarDoneEvent event) {
            ListingUpdateBar updateBar = (ListingUpdateBar) findViewById(R.id.map_update_bar);
            if (updateBar != null) {
                updateBar.stop();
            }
        }

        /**
         * Turns a pager tap back into its marker entry and clicks it as if the marker had been
         * tapped.
         */
        public void onEventMainThread(@NotNull PageClickEvent event) {
            ListingView.MapAdapter adapter = (ListingView.MapAdapter) getAdapter();
            Map.Entry<String, Locations.Coordinates> selection = adapter.getItem(event.item);
            performItemClick(selection);
        }

        /**
         * Delivers a completed server fetch: it stores the overviews, then finishes with the
         * entries that were asked for.
         */
        public void onEventMainThread(@NotNull MarkerDataEvent event) {
            ListingView.MapAdapter adapter = (ListingView.MapAdapter) getAdapter();
            adapter.fetched(event.overviews);
            onItemsFetched(event.all);
        }

        /**
         * Sorts requested marker entries into overviews already known locally and keys that have
         * to be fetched. With no unknown keys, results are delivered at once. Otherwise one
         * listing request asks for all the keys, and the answer comes back as a MarkerDataEvent.
         */
        @Override
        protected void fetchItems(@NotNull Collection<Map.Entry<String, Locations.Coordinates>> all) {
            final ListingView.MapAdapter adapter = (ListingView.MapAdapter) getAdapter();

            final Collection<Map.Entry<String, Locations.Coordinates>> allCopy = new HashSet<>(all);
            Collection<String> ids = new HashSet<>(all.size());
            final Collection<Item.Overview> overviews = new HashSet<>(all.size());
            for (Map.Entry<String, Locations.Coordinates> entry : all) {
                Item.Overview item = adapter.getItemOverview(entry);
                if (item == null) {
                    ids.add(entry.getKey());
                } else {
                    // only other people sharing a known location go to the pager
                    if(item instanceof Person.Overview) {
                        Person.Overview people = (Person.Overview)item;
                        // People are left out of the pager when they are the user, do not share
                        // their location, or have either coordinate equal to 0.
                        if (people.isSelf() || !people.getSocialStatus().isShareLocation()
                                || people.getLongitude() == 0.0f || people.getLatitude() == 0.0f) {
                            continue;
                        }
                    }
                    overviews.add(item);
                    allCopy.add(entry);
                }
            }
            if (ids.isEmpty()) {
                adapter.fetched(overviews);
                onItemsFetched(allCopy);
            } else {
                Online.DATA.requestListing(mListing.getSource(), mListing.getName(), ids.toArray(new String[ids.size()]), new Requests.ItemEventCreator<Listing.Detailed>() {
                    @NotNull
                    @Override
                    public Events.Event failure(int requestId) {
                        return FailureEvent.INSTANCE;
                    }

                    @NotNull
                    @Override
                    public MarkerDataEvent success(int requestId, @NotNull Listing.Detailed item) {
                        // Only the first page of the response is read. The same people filter
                        // applies to server results.
                        List<? extends Item.Overview> l = item.getPages().get(0).getContent();
                        for (Item.Overview i : l) {

                            if(i instanceof Person.Overview) {
                                Person.Overview people = (Person.Overview)i;
                                if (people.isSelf() || !people.getSocialStatus().isShareLocation()
                                        || people.getLongitude() == 0.0f || people.getLatitude() == 0.0f) {
                                    continue;
                                }
                            }

                            overviews.add(i);
                        }
                        return new MarkerDataEvent(overviews, allCopy);
                    }
                });
            }
        }

        /**
         * Sorts the pager again by distance from the current map centre before the base class
         * finishes.
         */
        @Override
        protected void onItemsFetched() {
            ListingView.MapAdapter adapter = (ListingView.MapAdapter) getAdapter();

            MapPagerAdapter pagerAdapter = (MapPagerAdapter) getViewPagerAdapter();
            LatLng position = getCenter();
            pagerAdapter.sync(adapter, position.latitude, position.longitude);
            super.onItemsFetched();
        }

        /**
         * Selections show by default on "aroundme" maps, and wherever the listing asks for it.
         */
        @Override
        protected boolean displaySelectionsByDefault() {
            return aroundMe || mListing.displaySelectionByDefault();
        }

        @Override
        public boolean displaySelectionsButton() {
            return displaySelections();
        }
    }

    protected static class MarkerDataEvent implements Events.Event {
        public final Collection<? extends Item.Overview> overviews;
        public final Collection<Map.Entry<String, Locations.Coordinates>> all;

        public MarkerDataEvent(@NotNull Collection<? extends Item.Overview> overviews, @NotNull Collection<Map.Entry<String, Locations.Coordinates>> all) {
            this.overviews = overviews;
            this.all = all;
        }
    }

    /**
     * Spare pager views kept per item type, last in first out. Untagged views are not kept.
     */
    private static class OverviewViewRecycler {
        private Map<String, LinkedList<? extends ItemAdapterView<?>>> mRecycles = new HashMap<>(3);

        public void push(@NotNull ItemAdapterView<?> view) {
            Item.Overview overview = (Item.Overview) view.getTag();
            //noinspection ConstantConditions
            if (overview != null) {
                view.setTag(null);
                LinkedList<ItemAdapterView<?>> r = getRecycle(overview.getType());
                r.push(view);
            }
        }

        public <T extends ItemAdapterView<?>> T poll(@NotNull Item overview) {
            LinkedList<T> r = getRecycle(overview.getType());
            T result = r.poll();
            if (result != null) {
                result.setTag(overview);
            }
            return result;
        }

        @NotNull
        @SuppressWarnings("unchecked")
        private <T extends ItemAdapterView<?>> LinkedList<T> getRecycle(@NotNull String type) {
            LinkedList<T> result = (LinkedList<T>) mRecycles.get(type);
            if (result == null) {
                result = new LinkedList<>();
                mRecycles.put(type, result);
            }
            return result;
        }
    }

    /**
     * Holds the detail pages: the WithDetailedView subset of the list or map pager. Each page's
     * object is its overview, which is mapped to a ViewFlipper that loads the item's details
     * asynchronously.
     */
    class ChildPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private View mPrimary = null;
        private List<Item.Overview> mChildren = new ArrayList<>(20);
        /**
         * Keyed by overview, and used by isViewFromObject and destroyItem. Entries are removed
         * when the page is destroyed.
         */
        private Map<Item.Overview, ViewFlipper> mViews = new HashMap<>(3);
        private DetailedViewRecycler mRecycle = new DetailedViewRecycler();
        private final ItemFragment<?> mFragment;

        public ChildPagerAdapter(@NotNull ItemFragment<?> fragment) {
            mFragment = fragment;
        }

        /**
         * Returning POSITION_NONE for every object makes each notifyDataSetChanged rebuild all
         * live pages.
         */
        @Override
        public int getItemPosition(@NotNull Object object) {
            return POSITION_NONE;
        }

        /**
         * Gives null for a negative position or an empty list. A position past the end still
         * throws.
         */
        public Item.Overview getOverviewAtPosition(int position) {
            return position < 0 || mChildren.size() == 0 ? null : mChildren.get(position);
        }

        @Override
        public int getCount() {
            return mChildren.size();
        }

        @Override
        public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
            return object instanceof WithDetailedView
                    && object instanceof Item.Overview
                    && mViews.get(object) == view;
        }

        /**
         * Walks the detailed item's class and its Item.Detailed superclasses. Each level is given
         * to Selector.getView with HomeView's package, and the first non-null view is used.
         */
        @SuppressWarnings("unchecked")
        private View instantiateView(@NotNull Context context, @NotNull Item.Detailed item, @NotNull ItemFragment fragment) {
            String pck = HomeView.class.getPackage().getName();
            Class<? extends Item.Detailed> current = (Class<? extends Item.Detailed>) item.getClass();
            while (current != null) {
                View result = Selector.getView(context, item, fragment, pck, current);
                if (result != null) {
                    return result;
                }
                Class<?> sup = current.getSuperclass();
                if (sup == null || !Item.Detailed.class.isAssignableFrom(sup)) {
                    current = null;
                } else {
                    current = (Class<? extends Item.Detailed>) sup;
                }
            }

            return null;
        }

        /**
         * Each page starts as a ViewFlipper showing only a loading bar. It registers for
         * ItemDetailedEvent on the DATA bus and requests the item. The matching response
         * unregisters the flipper, stops the bar, adds the detail view or a MissingView, and
         * removes the bar.
         */
        @Override
        public Object instantiateItem(@NotNull ViewGroup container, int position) {
            final Item.Overview overview = mChildren.get(position);
            final Context context = getContext(); assert(context != null);
            final ListingUpdateBar bar = new ListingUpdateBar(context);
            bar.setId(R.id.loading_bar);
            final ViewFlipper flipper = new ViewFlipper(context) {
                public void onEventMainThread(@NotNull ItemDetailedEvent e) {
                    // Events for other pages are ignored, because each live page registers its own
                    // flipper.
                    if (overview.getFullId().equals(e.fullId)) {
                        Events.DATA.unregister(this);
                        bar.stop();
                        if (e.success) {
                            //noinspection ConstantConditions
                            if (e.item instanceof WithDetailedView) {
                                // A recycled view of the same item type is refilled with
                                // updateLayout instead of being built again.
                                UpdatableView recycled = ChildPagerAdapter.this.mRecycle.poll(e.item);
                                if (recycled != null) {
                                    recycled.updateLayout(context, e.item, ChildPagerAdapter.this.mFragment);
                                    addView((View) recycled);
                                } else {
                                    View view = ChildPagerAdapter.this.instantiateView(context, e.item, ChildPagerAdapter.this.mFragment);
                                    assert (view != null);
                                    addView(view);
                                }
                            }
                            // Index 0 is still the loading bar, so removing it leaves just the
                            // newly added view.
                            removeViewAt(0);
                        } else {
                            UpdatableView recycled = ChildPagerAdapter.this.mRecycle.pollMissing();
                            if (recycled != null) {
                                addView((View) recycled);
                            } else {
                                View view = new MissingView(context, null, ChildPagerAdapter.this.mFragment);
                                addView(view);
                            }
                            removeViewAt(0);
                        }
                    }
                }
            };
            bar.start();
            Resources res = getResources(); assert(res != null);
            int height = res.getDimensionPixelSize(R.dimen.refresh_bar_height);
            flipper.addView(bar, new FrameLayout.LayoutParams(-1, height, Gravity.TOP));
            // Registered before the request is sent, so the flipper is already listening when the
            // result is posted.
            Events.DATA.register(flipper);
            Version.CURRENT.requestItem(overview.getSource(), overview.getParentId(), overview.getFullId(), new Requests.ItemEventCreator<Item.Detailed>() {
                @NotNull
                @Override
                public ItemDetailedEvent success(int requestId, @NotNull Item.Detailed item) {
                    return new ItemDetailedEvent(overview.getFullId(), item);
                }

                @NotNull
                @Override
                public Events.Event failure(int requestId) {
                    return new ItemDetailedEvent(overview.getFullId());
                }
            });

            mViews.put(overview, flipper);

            container.addView(flipper, new ViewGroup.LayoutParams(-1, -1));

            return overview;
        }

        /**
         * Unregisters pages still waiting for data. The last child is kept for reuse when it is an
         * UpdatableView, filed under the item's type, or "Missing" for missing items.
         */
        @Override
        public void destroyItem(@NotNull ViewGroup container, int position, @NotNull Object object) {
            if (object instanceof WithDetailedView) {
                Item.Overview overview = (Item.Overview) object;
                ViewFlipper view = mViews.remove(overview);
                if (view != null) {
                    if (Events.DATA.isRegistered(view)) {
                        Events.DATA.unregister(view);
                    }
                    container.removeView(view);
                    int count = view.getChildCount();
                    if (count > 0) {
                        View child = view.getChildAt(count - 1);
                        if (child instanceof UpdatableView) {
                            view.removeView(child);
                            mRecycle.push(overview, (UpdatableView<?>) child);
                        }
                    }
                }
            }
        }

        /**
         * Pages other than the primary one are scrolled to the top when they are a SheetView or
         * RouteView, so they open at the top when swiped back.
         */
        @Override
        public void setPrimaryItem(@NotNull ViewGroup container, int position, @NotNull Object object) {
            super.setPrimaryItem(container, position, object);
            for (Map.Entry<Item.Overview, ViewFlipper> entry : mViews.entrySet()) {
                if (entry.getKey() != object) {
                    ViewFlipper flipper = entry.getValue();
                    View view = flipper.getChildAt(flipper.getChildCount() - 1);
                    if(view instanceof SheetView || view instanceof RouteView)
                        view.scrollTo(0, 0);
                }
            }
        }

        /**
         * Fills the pages from the map pager's items and returns the clicked item's index, or -1
         * if it has no detailed view. If the pager is already on that index, onPageSelected is
         * called by hand.
         */
        public int show(@NotNull ViewPager pager, @NotNull ItemMapPagerAdapter adapter, @NotNull Item.Overview item) {
            pager.setOnPageChangeListener(this);
            mChildren.clear();
            int current = -1;
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                Item.Overview o = adapter.getItem(i);
                if (o instanceof WithDetailedView) {
                    mChildren.add(o);
                    if (o == item) {
                        current = mChildren.size() - 1;
                    }
                }
            }
            notifyDataSetChanged();
            // the pager won't report a selection if it is already on that page
            if (pager.getCurrentItem() == current) {
                onPageSelected(current);
            }
            return current;
        }

        /**
         * When pages already exist, nothing is rebuilt: the result is the count of detailed items
         * before the target. In a list of A (detailed), B (not) and C (detailed), C gives 1.
         * Otherwise it builds pages as the map version does.
         */
        public int show(@NotNull ViewPager pager, @NotNull Adapter adapter, @NotNull Item.Overview item) {
            int result = -1;
            pager.setOnPageChangeListener(this);

            if (mChildren.size() != 0) {
                int count = adapter.getCount();
                int index = 0;
                for (int i = 0; i < count; i++) {
                    Item.Overview overview = adapter.getItem(i);
                    if (overview instanceof WithDetailedView && overview == item) {
                        result = index;
                        break;
                    }
                    if (overview instanceof WithDetailedView) {
                        index++;
                    }
                }
                if (pager.getCurrentItem() == result) {
                    onPageSelected(result);
                }
                return result;
            }

            mChildren.clear();
            int current = -1;
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                Item.Overview o = adapter.getItem(i);
                if (o instanceof WithDetailedView) {
                    mChildren.add(o);
                    if (o == item) {
                        current = mChildren.size() - 1;
                    }
                }
            }
            notifyDataSetChanged();
            if (pager.getCurrentItem() == current) {
                onPageSelected(current);
            }

            return current;
        }

        /**
         * Rebuilds the pages from the list adapter and returns the new index of the item at
         * position, matched by identity. With no pages, nothing is rebuilt and -1 is returned.
         */
        public int update(@NotNull Adapter adapter, int position) {
            int result = -1;
            if (mChildren.size() > 0) {
                Item.Overview item = position < 0 ? null : mChildren.get(position);
                mChildren.clear();
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    Item.Overview overview = adapter.getItem(i);
                    if (overview instanceof WithDetailedView) {
                        mChildren.add(overview);
                        if (overview == item) {
                            result = mChildren.size() - 1;
                        }
                    }
                }
            }

            notifyDataSetChanged();
            return result;
        }

        /**
         * Removes the listener and every page, which leaves detail mode empty.
         */
        public void hide(@NotNull ViewPager pager) {
            pager.setOnPageChangeListener(null);
            mChildren.clear();
            notifyDataSetChanged();
        }

        @Override
        public void onPageScrolled(int position, float percentage, int pixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        /**
         * Posts a navigation event for the selected item within this listing. Positions out of
         * range post nothing.
         */
        @Override
        public void onPageSelected(int position) {
            if (mChildren.size() > position) {
                Item.Overview overview = mChildren.get(position);
                Events.MAIN.post(new Item.NavigationEvent(overview, mListing));
            }
        }
    }

    /**
     * Spare detail views filed by item type. Missing-item views go under the "Missing" key.
     */
    private static class DetailedViewRecycler {
        private Map<String, LinkedList<? extends UpdatableView<?>>> mRecycles = new HashMap<>(3);

        public void pushMissing(@NotNull UpdatableView<?> view) {
            getRecycle("Missing").push(view);
        }

        public void push(@NotNull Item item, @NotNull UpdatableView<?> view) {
            if (item instanceof Item.Missing) {
                pushMissing(view);
            } else {
                getRecycle(item.getType()).push(view);
            }
        }

        public <T extends UpdatableView<?>> T poll(@NotNull Item item) {
            LinkedList<T> r = getRecycle(item.getType());
            return r.poll();
        }

        public <T extends UpdatableView<?>> T pollMissing() {
            LinkedList<T> r = getRecycle("Missing");
            return r.poll();
        }

        @NotNull
        @SuppressWarnings("unchecked")
        private <T extends UpdatableView<?>> LinkedList<T> getRecycle(@NotNull String type) {
            LinkedList<T> result = (LinkedList<T>) mRecycles.get(type);
            if (result == null) {
                result = new LinkedList<>();
                mRecycles.put(type, result);
            }
            return result;
        }
    }

    /**
     * Result of one detail request. A success carries the item, and a failure carries only the
     * full id with a null item.
     */
    public static final class ItemDetailedEvent implements Events.Event {
        public final Item.Detailed item;
        public final boolean success;
        public final String fullId;

        public ItemDetailedEvent(@NotNull String fullId, @NotNull Item.Detailed item) {
            this.fullId = fullId;
            this.item = item;
            this.success = true;
        }

        public ItemDetailedEvent(@NotNull String fullId) {
            this.fullId = fullId;
            this.item = null;
            this.success = false;
        }
    }

    /**
     * Posted when a map pager page is tapped. ListingMapView handles it.
     */
    protected static class PageClickEvent implements Events.Event {
        public final Item.Overview item;

        public PageClickEvent(@NotNull Item.Overview item) {
            this.item = item;
        }
    }
}
