/*
 * Shows one planning as a listing with a map, a pager of map cards and a list split into day
 * sections. Map markers are keyed by strings that join an activity id with its start day and time,
 * and PlanningMapAdapter converts between those entries and item overviews. Markers without a
 * known overview are fetched in one request, and the result returns as a MarkerDataEvent.
 * AdapterWithDates wraps the list adapter and inserts a header row before each run of activities
 * that share a start day. A PlanningsEvent reloads all plannings, finds this one again and
 * requests its details, but this waits while the details child is shown; start and done events
 * drive the map's update bar.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations.Coordinates;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Planning;
import fr.talrira.core.types.Plannings;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.ListingUpdateBar;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.PlanningMapView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class PlanningView extends ListingView {
    /**
     * True while the flipper shows its details child, as last reported to onFlipperChildChanged.
     */
    private boolean mDetails = false;
    /**
     * Set when a plannings change arrives and cleared when the deferred update starts on leaving
     * details; the base class reads and resets it through getUpdateFlag and setUpdateFlag.
     */
    private boolean mPendingUpdate = false;

    public PlanningView(@NotNull Context context, @NotNull Planning.Detailed planning, @NotNull ItemFragment<? extends Planning.Detailed> fragment) {
        super(context, planning, fragment);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////
    // Adapters
    // //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected AbstractFullMapView<Map.Entry<String, Coordinates>> createMapView(@NotNull Context context) {
        // Map view whose markers are the map adapter's entries, each keyed by its entry key.
        return new PlanningMapView(context, R.id.map) {

            // //////////////////////////////////////////////////////////////////////////////////////////
            // Lifecycle
            // //////////////////////////////////////////////////////////////////////////////////////////

            @Override
            @NotNull
            protected String getMarkerKey(@NotNull Map.Entry<String, Coordinates> item) {
                return item.getKey();
            }

            @Override
            protected void onAttached() {
                super.onAttached();
                // Subscribes to both buses on attach and unsubscribes on detach, so the handlers
                // below are registered only while the view is attached.
                Events.MAIN.register(this);
                Events.DATA.register(this);
            }

            @Override
            protected void onDetached() {
                Events.MAIN.unregister(this);
                Events.DATA.unregister(this);
                super.onDetached();
            }

            // //////////////////////////////////////////////////////////////////////////////////////////
            // Events
            // //////////////////////////////////////////////////////////////////////////////////////////

            public void onEventMainThread(@NotNull UpdateBarStartEvent event) {
                // The update bar may be absent from the layout, so a missing view is skipped; the
                // done handler below follows the same rule.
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

            @SuppressWarnings("UnusedDeclaration")
            public void onEventMainThread(@NotNull PageClickEvent event) {
                // event.item is a position in the map adapter, and the entry at that position is
                // passed to performItemClick.
                ListingView.MapAdapter adapter = (ListingView.MapAdapter) getAdapter();
                Map.Entry<String, Coordinates> entry = adapter.getItem(event.item);
                performItemClick(entry);
            }

            // Delivered when the request made in fetchItems succeeds: known and newly fetched
            // overviews are stored in the adapter before the base class is told that the whole
            // requested batch is ready.
            public void onEventMainThread(@NotNull MarkerDataEvent event) {
                ListingView.MapAdapter adapter = (ListingView.MapAdapter) getAdapter();
                adapter.fetched(event.overviews);
                onItemsFetched(event.all);
            }

            // //////////////////////////////////////////////////////////////////////////////////////////
            // Overrides
            // //////////////////////////////////////////////////////////////////////////////////////////

            @Override
            protected void fetchItems(@NotNull final Collection<Map.Entry<String, Coordinates>> all) {
                // Splits the requested entries into those whose overview the adapter can already
                // resolve and those that need a request; for example, with three entries of which
                // one is unknown, ids holds one key and items holds two overviews.
                final ListingView.MapAdapter adapter = (ListingView.MapAdapter) getAdapter();
                new HashSet<Map.Entry<String, Coordinates>>(all);
                final Collection<String> ids = new HashSet<String>(all.size());
                final Collection<Item.Overview> items = new HashSet<Item.Overview>(all.size());

                for (Map.Entry<String, Coordinates> entry : all) {
                    Item.Overview overview = adapter.getItemOverview(entry);
                    if (overview == null) {
                        ids.add(entry.getKey());
                    } else {
                        items.add(overview);
                    }
                }

                // With nothing missing, the result is delivered at once and synchronously;
                // otherwise a single listing request asks for all missing ids under this listing's
                // source and name.
                if (ids.isEmpty()) {
                    adapter.fetched(items);
                    onItemsFetched(all);
                } else {
                    Online.DATA.requestListing(mListing.getSource(), mListing.getName(), ids.toArray(new String[ids.size()]), new Requests.ItemEventCreator<Listing.Detailed>() {
                        @Override
                        @NotNull
                        public MarkerDataEvent success(int requestId, @NotNull Listing.Detailed item) {
                            // Only the first page of the response is read, and it is merged into
                            // the same items set built above; the event also carries the original
                            // entry collection.
                            items.addAll(item.getPages().get(0).getContent());
                            return new MarkerDataEvent(items, all);
                        }

                        @Override
                        @NotNull
                        public Events.Event failure(int requestId) {
                            // On failure a shared FailureEvent is returned instead, so this view's
                            // MarkerDataEvent handler does not run for this batch.
                            return FailureEvent.INSTANCE;
                        }
                    });
                }
            }

            @Override
            protected void onItemsFetched() {
                // Re-syncs the pager with the map adapter before the base class handles the
                // fetched items; PlanningMapPagerAdapter ignores the centre coordinates passed
                // here.
                final ListingView.MapAdapter adapter = (ListingView.MapAdapter) getAdapter();
                MapPagerAdapter mapPagerAdapter = (MapPagerAdapter) getViewPagerAdapter();
                LatLng center = getCenter();
                mapPagerAdapter.sync(adapter, center.latitude, center.longitude);
                super.onItemsFetched();
            }
        };
    }

    @Override
    protected ItemMapPagerAdapter createItemMapPagerAdapter(float density) {
        // The constructor of PlanningMapPagerAdapter calls sync, which reads
        // mapAdapter.getListing(), so mMapAdapter must already be set when this runs.
        return new PlanningMapPagerAdapter(density, mMapAdapter);
    }

    @Override
    protected MapAdapter createMapAdapter(@NotNull Listing.Detailed listing) {
        Resources resources = getResources();
        assert (resources != null);
        // Pager height in pixels plus a 48 dp band rounded to whole pixels; at density 2.0 the
        // band adds 96 px, and at 1.5 it adds 72 px. The row header height below uses the same 48
        // dp.
        int mapPagerHeight = resources.getDimensionPixelSize(R.dimen.map_pager_planning_height);
        mapPagerHeight += Math.round(48f * resources.getDisplayMetrics().density);

        return new PlanningMapAdapter(listing, mapPagerHeight);
    }

    @Override
    protected void initialSelect(@NotNull MapViewV2<Map.Entry<String, Coordinates>> mapView) {
        // Selects the marker of the first pager card, if any; the pager holds the listing's
        // located items in listing order.
        int count = mItemMapPagerAdapter.getCount();
        if (count > 0) {
            Item.Overview item = mItemMapPagerAdapter.getItem(0);
            Map.Entry<String, Coordinates> entry = mMapAdapter.getItem(item);
            mapView.selectItem(entry);
        }
    }

    @Override
    protected boolean restorePersistedUserPosition(MapViewV2 mapView) {
        // Reports true in every case without reading mapView.
        return true;
    }

    @Override
    protected void onFlipperChildChanged(boolean details) {
        // Acts only on a real change of child. Returning from details with a change pending clears
        // the flag, starts the update bar and runs the update that onEvent deferred; super is
        // called in every case.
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

    // //////////////////////////////////////////////////////////////////////////////////////////
    // Events
    // //////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("UnusedDeclaration")
    public void onEvent(@NotNull Plannings.PlanningsEvent event) {
        // The flag is set before the branch, so it also stays true when the update runs at once;
        // while details are shown, the update waits for onFlipperChildChanged.
        mPendingUpdate = true;
        if (mDetails) {
            mPendingUpdate = true;
        } else {
            update();
        }
    }

    private void update() {
        // Reloads all plannings and then this planning's details. Every outcome ends in a
        // RefreshEvent whose callback posts UpdateBarDoneEvent.
        final Listing.Detailed listing = mListing;
        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
            }
        };

        Plannings.Data.MANAGER.requestAll(listing.getName(), false, new Requests.ItemEventCreator<Listing.Detailed>() {
            @Override
            @NotNull
            public Events.Event success(final int requestId, @NotNull Listing.Detailed item) {
                // Look up this planning in the refreshed list of plannings
                Plannings.PlanningOverview duplicate = null;
                // Searches every page for a planning overview with this listing's full id; break
                // leaves only the inner loop, so a match on a later page replaces an earlier one.
                for (Listing.Detailed.Page page : item.getPages()) {
                    for (Item.Overview overview : page.getContent()) {
                        if (overview instanceof Plannings.PlanningOverview) {
                            Plannings.PlanningOverview planning = (Plannings.PlanningOverview) overview;
                            if (mListing.getFullId().equals(planning.getFullId())) {
                                duplicate = planning;
                                break;
                            }
                        }
                    }
                }
                Events.Event event;
                if (duplicate != null) {
                    // The found planning is requested again for its details. The nested events
                    // carry the outer requestId, not requestId2, so the refresh is tied to the
                    // requestAll request.
                    Plannings.Data.MANAGER.request(duplicate, new Requests.ItemEventCreator<Listing.Detailed>() {
                        @Override
                        @NotNull
                        public RefreshEvent success(int requestId2, @NotNull Listing.Detailed item2) {
                            return new RefreshEvent(true, item2, requestId, callback);
                        }

                        @Override
                        @NotNull
                        public RefreshEvent failure(int requestId2) {
                            return new RefreshEvent(false, null, requestId, callback);
                        }
                    });
                    // The outer request then yields NoEvent, which has no handler in this view,
                    // because the RefreshEvent will come from the nested request.
                    event = NoEvent.INSTANCE;
                } else {
                    // This planning is absent from the refreshed list, so the result is reported
                    // as an unsuccessful refresh.
                    event = new RefreshEvent(false, null, requestId, callback);
                }
                return event;
            }

            @Override
            @NotNull
            public RefreshEvent failure(int requestId) {
                return new RefreshEvent(false, null, requestId, callback);
            }
        });
    }

    /**
     * Sync progress from the plannings data layer starts the update bar through the main bus, and
     * a NoUpdateEvent stops it.
     */
    public void onEvent(@NotNull Plannings.SyncingEvent event) {
        Events.MAIN.post(UpdateBarStartEvent.INSTANCE);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEvent(@NotNull Plannings.NoUpdateEvent event) {
        Events.MAIN.post(UpdateBarDoneEvent.INSTANCE);
    }

    @Override
    protected boolean getUpdateFlag() {
        return mPendingUpdate;
    }

    @Override
    protected void setUpdateFlag(boolean updateFlag) {
        mPendingUpdate = updateFlag;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(@NotNull PlanningView.RefreshEvent event) {
        onRefreshEvent(event);
    }

    /**
     * Returned when the real result will arrive later as a different event.
     */
    private enum NoEvent implements Events.Event {
        INSTANCE
    }

    /**
     * A distinct type, so PlanningsView.RefreshEvent does not match this view's handler parameter,
     * and this type does not match the handler in PlanningsView.
     */
    private static class RefreshEvent extends AbstractRefreshEvent {
        public RefreshEvent(boolean success, Listing.Detailed listing, int targetRequestId, Runnable callback) {
            super(success, listing, targetRequestId, callback);
        }
    }

    @Override
    protected int getRowHeaderHeight() {
        // 48 dp rounded to whole pixels, the same band that is added to the pager height.
        return Math.round(48f * getResources().getDisplayMetrics().density);
    }

    @Override
    protected boolean isListAdapterMixed() {
        return true;
    }

    /**
     * Wraps the list adapter so that day header rows appear between activities.
     */
    @Override
    protected void setListAdapter(@NotNull ListAdapterView listView, @NotNull Adapter listAdapter) {
        ((ListAdapterView) listView).setAdapter(new AdapterWithDates(listAdapter));
    }

    @Override
    protected List<Integer> getFullWidthCellPositions(@NotNull ListAdapter listAdapter) {
        // Header positions are known only for the wrapped adapter; any other adapter falls back to
        // the base class.
        if (listAdapter instanceof AdapterWithDates) {
            return ((AdapterWithDates) listAdapter).mFullWidths;
        } else {
            return super.getFullWidthCellPositions(listAdapter);
        }
    }

    /**
     * Resolves activity overviews to map entries and back through a composite key: the id text
     * after "/detail/", then "|", the start day, "|" and the start time.
     */
    private class PlanningMapAdapter extends MapAdapter {
        public PlanningMapAdapter(@NotNull Listing.Detailed listing, int mapPagerHeight) {
            super(listing, mapPagerHeight);
        }

        @Override
        public Map.Entry<String, Coordinates> getItem(@NotNull Item.Overview overview) {
            Map.Entry<String, Coordinates> ret;
            if (overview instanceof Plannings.PlanningActivity.Overview) {
                ret = null;

                String fullId = overview.getFullId();
                // For example, a full id "a/detail/b" with day D and time T gives the key "b|D|T";
                // index + 8 skips the eight characters of "/detail/". An id without that marker,
                // or one with no matching entry, yields null.
                int index = fullId.indexOf("/detail/");
                if (index != -1) {
                    fullId = fullId.substring(index + 8);
                    String key = fullId + "|" + ((Plannings.PlanningActivity.Overview) overview).getPlanningStartDay() + "|" + ((Plannings.PlanningActivity.Overview) overview).getPlanningStartTime();
                    for (Map.Entry<String, Coordinates> entry : mEntries) {
                        if (key.equals(entry.getKey())) {
                            ret = entry;
                            break;
                        }
                    }
                }
            } else {
                // Overviews of any other type use the base lookup.
                ret = super.getItem(overview);
            }
            return ret;
        }

        @Override
        public Item.Overview getItemOverview(@NotNull Map.Entry<String, Coordinates> entry) {
            Item.Overview overview;
            String key = entry.getKey();
            // Keys starting with "poi/" go to the base adapter. Any other key is rebuilt from each
            // candidate, first in the listing's pages and then in the fetched overviews, and the
            // first match is returned at once.
            if (entry.getKey().startsWith("poi/")) {
                overview = super.getItemOverview(entry);
            } else {
                overview = null;
                for (Listing.Detailed.Page page : mListing.getPages()) {
                    for (Item.Overview tmp : page.getContent()) {
                        String fullId = tmp.getFullId();
                        int index = fullId.indexOf("/detail/");
                        if (index != -1) {
                            fullId = fullId.substring(index + 8);
                            // Every overview whose id contains "/detail/" is cast to a planning
                            // activity overview, so such ids must belong to activities.
                            fullId = fullId + "|" + ((Plannings.PlanningActivity.Overview) tmp).getPlanningStartDay() + "|" + ((Plannings.PlanningActivity.Overview) tmp).getPlanningStartTime();
                            if (fullId.equals(key)) {
                                return tmp;
                            }
                        }
                    }
                }
                for (Item.Overview tmp : mFetched) {
                    String fullId = tmp.getFullId();
                    int index = fullId.indexOf("/detail/");
                    if (index != -1) {
                        fullId = fullId.substring(index + 8);
                        fullId = fullId + "|" + ((Plannings.PlanningActivity.Overview) tmp).getPlanningStartDay() + "|" + ((Plannings.PlanningActivity.Overview) tmp).getPlanningStartTime();
                        if (fullId.equals(key)) {
                            return tmp;
                        }
                    }
                }
            }
            // Null when no candidate produced the key, which makes fetchItems request that entry.
            return overview;
        }
    }

    /**
     * List adapter that puts a day header row before each run of delegate items with the same
     * start day.
     */
    public class AdapterWithDates implements ListAdapter {
        private final Adapter mDelegate;
        /**
         * Mixed index: a String is a header row and an Integer is a delegate position.
         */
        private final List<Object> mIndex;
        /**
         * Positions in mIndex of the header rows, which are laid out full width.
         */
        private final List<Integer> mFullWidths;

        public AdapterWithDates(@NotNull Adapter delegate) {
            mDelegate = delegate;

            int count = mDelegate.getCount();

            mFullWidths = new ArrayList<Integer>(7);
            mIndex = new ArrayList<Object>(count + 7);
            // A header is added whenever the day differs from the previous item's day, so items
            // must arrive grouped by day. For days D1, D1, D2 the index is D1, 0, 1, D2, 2 and
            // mFullWidths is 0, 3. Every delegate item must be a planning activity overview with a
            // non-null start day.
            String cday = null;
            for (int position = 0; position < count; ++position) {
                Plannings.PlanningActivityOverview activity = (Plannings.PlanningActivityOverview) delegate.getItem(position);
                String day = activity.getPlanningStartDay();
                if (!day.equals(cday)) {
                    cday = day;
                    mFullWidths.add(mIndex.size());
                    mIndex.add(day);
                }
                mIndex.add(position);
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are Strings, so they are not enabled.
            return getItem(position) instanceof Item.Overview;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the delegate, while mIndex and mFullWidths keep the counts and
            // positions from construction time.
            mDelegate.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDelegate.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mIndex.size();
        }

        @Override
        public Object getItem(int position) {
            Object item = mIndex.get(position);
            if (item instanceof Integer) {
                // Item rows return the delegate's item, and header rows return the day string
                // itself.
                item = mDelegate.getItem((Integer) item);
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            long id;
            Object item = mIndex.get(position);
            if (item instanceof Integer) {
                id = mDelegate.getItemId((Integer) item);
            } else {
                // A header's id is its day string with hyphens removed, read as a number; for
                // example "12-34" gives 1234, and any other non-digit would throw
                // NumberFormatException.
                id = Long.parseLong(item.toString().replaceAll("-", ""));
            }
            return id;
        }

        @Override
        public boolean hasStableIds() {
            return mDelegate.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, @NotNull ViewGroup parent) {
            View view;

            Object item = mIndex.get(position);
            if (item instanceof Integer) {
                // Item rows use the delegate's view recycling, while a header is inflated fresh
                // each time and ignores convertView.
                view = mDelegate.getView((Integer) item, convertView, parent);
            } else {
                Context context = getContext();
                assert (context != null);
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.planning_day, parent, false);
                assert (view != null);

                // The foreground and background navigation colours of the listing's source are
                // swapped, so the header is drawn in inverted colours.
                int background = App.Colors.NAVIGATION_FOREGROUND.getColor(mListing.getSource());
                int foreground = App.Colors.NAVIGATION_BACKGROUND.getColor(mListing.getSource());

                TextView textView = (TextView) view.findViewById(R.id.planning_day);
                assert (textView != null);
                textView.setTextColor(foreground);
                textView.setBackgroundColor(background);

                try {
                    // The stored day is parsed with the activity day format and shown as a long
                    // date in the default locale; if parsing fails, the layout's text is kept.
                    Date date = Plannings.PlanningActivityOverview.DAY_FORMAT.parse((String) item);
                    textView.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
                } catch (ParseException e) {
                    // ignore
                }
            }

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            Object item = mIndex.get(position);
            if (item instanceof Integer) {
                type = mDelegate.getItemViewType((Integer) item);
            } else {
                // Headers take the type just past the delegate's range: with delegate types 0 and
                // 1, headers are type 2, and getViewTypeCount reports 3.
                type = mDelegate.getViewTypeCount();
            }

            return type;
        }

        @Override
        public int getViewTypeCount() {
            return mDelegate.getViewTypeCount() + 1;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }
    }

    /**
     * Pager adapter whose cards are the listing's located items, in listing order.
     */
    private static class PlanningMapPagerAdapter extends ItemMapPagerAdapter {
        public PlanningMapPagerAdapter(float density, @NotNull MapAdapter mapAdapter) {
            super(density);
            // Fills the cards at once; NaN coordinates are passed because sync does not read them.
            sync(mapAdapter, Double.NaN, Double.NaN);
        }

        @Override
        public void sync(@NotNull MapAdapter mapAdapter, double latitude, double longitude) {
            // Rebuilds mSorted from scratch, keeping only items whose latitude and longitude are
            // both not NaN, and does not sort them by distance.
            mSorted.clear();

            Listing.Detailed listing = mapAdapter.getListing();
            for (Listing.Detailed.Page page : listing.getPages()) {
                for (Item.Overview item : page.getContent()) {
                    if (!Float.isNaN(item.getLatitude()) && !Float.isNaN(item.getLongitude())) {
                        mSorted.add(item);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        protected boolean isSame(Item.Overview item1, Item.Overview item2) {
            // Two overviews match when they are the same object, or when both are planning
            // activity overviews with an equal full id and an equal start date-time, so one
            // activity at two times gives two distinct cards.
            return item1 == item2 || ((item1 instanceof Plannings.PlanningActivity.Overview) && (item2 instanceof Plannings.PlanningActivity.Overview) && item1.getFullId().equals(item2.getFullId()) && ((Plannings.PlanningActivity.Overview) item1).getPlanningStartDateTime().equals(((Plannings.PlanningActivity.Overview) item2).getPlanningStartDateTime()));
        }
    }
}
