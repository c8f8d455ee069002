/*
 * Hosts the side-menu zones in a ViewPager, with one MenuFragment per entry of mItems, and keeps
 * the visible page in step with bus events. mItems and mZoneIndex survive recreation through the
 * saved state: onSaveInstanceState writes them, and onCreate reads them back only when no items
 * were set beforehand. When the data source goes online, every placeholder zone is requested
 * again. Each resulting MenuZoneEvent replaces its placeholder in place, refreshes the pager and
 * posts MenuZoneUpdateEvent. Navigation and zone-change events act on the first zone whose source
 * matches the event. Bus listeners exist only between onCreateView and onDestroyView.
 */
package fr.talrira.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.json.builders.ZonesBuilder;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.SideMenu;
import fr.talrira.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder for menu items.
 */
public class MenusFragment extends Fragment {

    /**
     * The tag associated to a MenusFragment.
     */
    public static final String TAG = "FRAGMENT_MENUS";

    /**
     * The menu items.
     */
    protected final List<SideMenu.Detailed> mItems = new ArrayList<>(8);

    /**
     * Currently displayed zone index.
     */
    private int mZoneIndex = 0;

    /**
     * Set the items managed by this fragment.
     * @param items The items.
     */
    public final void setItems(@NotNull final SideMenu.Detailed[] items) {
        // The list is replaced, not appended to. Later writes to the array's slots do not affect
        // the list. When this runs before onCreate, the saved items are not restored over these.
        mItems.clear();
        Collections.addAll(mItems, items);
    }

    /**
     * Get the items.
     * @return The items.
     */
    public List<SideMenu.Detailed> getItems() {
        // Returns a read-only view backed by mItems, so it reflects later replacements of
        // placeholders.
        return Collections.unmodifiableList(mItems);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store all menu items.
        final int n = mItems.size();
        // Each zone is stored as its own bundle, with the count under ITEM_COUNT. For example,
        // three zones give ITEM_COUNT=3 and the keys ITEM_0, ITEM_1 and ITEM_2, which
        // setFinalMembers reads back in the same order.
        outState.putInt("ITEM_COUNT", n);
        for(int i = 0; i < n; ++i) {
            outState.putBundle("ITEM_" + i, mItems.get(i).toBundle());
        }

        // Store the zone index.
        outState.putInt("ZONE_INDEX", mZoneIndex);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setFinalMembers(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Set the final members based on the bundle.
     * @param savedInstanceState The last saved instance state.
     */
    private void setFinalMembers(final Bundle savedInstanceState) {
        // Restoring only into an empty list means items passed through setItems take precedence
        // over the bundle. Without a bundle, the list stays as it is.
        if(mItems.isEmpty() && savedInstanceState != null) {
            // Restore menu items.
            final int n = savedInstanceState.getInt("ITEM_COUNT", 0);
            for(int i = 0; i < n; ++i) {
                final Bundle bundle = savedInstanceState.getBundle("ITEM_" + i);
                assert bundle != null;
                final SideMenu.Detailed value =
                        (SideMenu.Detailed)Bundleable.Extractor.fromBundle(bundle);
                mItems.add(value);
            }

            // Restore the zone index.
            mZoneIndex = savedInstanceState.getInt("ZONE_INDEX", 0);
        }
    }

    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final Context context = getActivity();
        assert context != null;

        // Setup the view pager; it never intercepts touches so the menus receive them.
        final ViewPager viewpager = new ViewPager(context) {
            @Override
            public boolean onInterceptTouchEvent(@NotNull final MotionEvent ev) {
                return false;
            }
        };
        // The fixed id lets the event handlers find the pager again through
        // getView().findViewById.
        viewpager.setId(R.id.side_menu);
        viewpager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(@NotNull final View v, @NotNull final MotionEvent event) {
                // The touch also asks the pager's ancestors not to intercept, so an enclosing
                // scroll container does not take gestures away from the menu. Returning false
                // leaves the event to normal handling.
                viewpager.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        viewpager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(final int i) {
                // Each page gets a new MenuFragment holding its zone, with no parent.
                // FragmentStatePagerAdapter may destroy pages and call this again to recreate
                // them.
                final SideMenu.Detailed sideMenu = mItems.get(i);
                final MenuFragment fragment = new MenuFragment();
                fragment.setItem(sideMenu, null);
                return fragment;
            }

            @Override
            public int getCount() {
                return mItems.size();
            }

            @Override
            public int getItemPosition(final Object object) {
                // Pages still holding a placeholder report POSITION_NONE, so notifyDataSetChanged
                // destroys them and rebuilds them from the updated mItems. Loaded pages are kept
                // as they are.
                if(object instanceof MenuFragment) {
                    final MenuFragment fragment = (MenuFragment)object;
                    if(fragment.getItem() instanceof Item.Missing) {
                        return FragmentStatePagerAdapter.POSITION_NONE;
                    }
                }
                return FragmentStatePagerAdapter.POSITION_UNCHANGED;
            }
        });
        // Restores the saved page, or the first page when nothing was saved.
        viewpager.setCurrentItem(mZoneIndex);

        // Listen switch events.
        Events.MAIN.register(this);
        // Both registrations are undone in onDestroyView, so the handlers below run only while
        // this fragment has a view.
        Events.DATA.register(this);

        return viewpager;
    }

    @Override
    public void onDestroyView() {
        Events.MAIN.unregister(this);
        Events.DATA.unregister(this);
        super.onDestroyView();
    }

    /**
     * Event posted by MenusFragment when menu zones are done being updated.
     */
    public enum MenuZoneUpdateEvent implements Events.Event {
        INSTANCE
    }

    /**
     * Event type used for update purposes.
     */
    private static class MenuZoneEvent extends Requests.ItemEvent<SideMenu.Detailed> {
        /**
         * Construct a new MenuZoneEvent.
         * @param success   True if the associated request succeeded.
         * @param item      The resulting item (null if failed).
         * @param requestId The request id.
         */
        public MenuZoneEvent(final boolean success, final SideMenu.Detailed item,
                final int requestId) {
            super(success, item, requestId);
        }
    }

    /**
     * DataSourceSelectionEvent receiver.
     * @param event The event to receive.
     */
    public void onEventMainThread(@NotNull final Events.Sticky.DataSourceSelectionEvent event) {
        // ONLINE requests every placeholder zone again, and each reply arrives as a MenuZoneEvent.
        if(event == Events.Sticky.DataSourceSelectionEvent.ONLINE) {
            // Request all missing items.
            for(SideMenu.Detailed detailed : mItems) {
                if(detailed instanceof Item.Missing) {
                    Version.CURRENT.requestItem(detailed.getSource(), detailed.getParentId(),
                            detailed.getFullId(), new Requests.ItemEventCreator<SideMenu.Detailed>() {
                        @NotNull
                        @Override
                        public Requests.ItemEvent<SideMenu.Detailed> success(
                                final int requestId, @NotNull final SideMenu.Detailed item) {
                            return new MenuZoneEvent(true, item, requestId);
                        }

                        @NotNull
                        @Override
                        public Requests.ItemEvent<SideMenu.Detailed> failure(
                                final int requestId) {
                            // A failure produces an event with a null item, which the
                            // MenuZoneEvent handler skips.
                            return new MenuZoneEvent(false, null, requestId);
                        }
                    });
                }
            }
        } else if(event == Events.Sticky.DataSourceSelectionEvent.OFFLINE) {
            // Checks the zone currently shown. When its source has no offline data, an overview
            // built from the first zone is posted instead.
            final String source = mItems.get(mZoneIndex).getSource();
            if(!Offline.DATA.isAvailable(source)) {
                Events.DATA.post(new Item.OverviewEvent(
                        ZonesBuilder.createZoneOverview(mItems.get(0)), null));
            }
        }
    }

    /**
     * NavigationEvent receiver.
     * @param event The event to receive.
     */
    public void onEventMainThread(@NotNull final Item.NavigationEvent event) {
        // Account feature items never move the pager.
        if(event.item instanceof Account.Feature) {
            return;
        }

        // Retrieve the index of the zone associated with this source.
        int i = 0;
        // i counts the zones as the loop walks them, so it ends at the index of the first zone
        // with a matching source. For example, with sources [A, B, C] an item from B selects page
        // 1. When nothing matches, the pager is left alone.
        final String source = event.item.getSource();
        for(SideMenu.Detailed item : mItems) {
            if(source.equals(item.getSource())) {
                final View view = getView();
                // With no view, the event is dropped and mZoneIndex is not updated.
                if(view == null) {
                    return;
                }

                // Change the current ViewPager.
                final ViewPager viewpager = (ViewPager)(view.findViewById(R.id.side_menu));
                assert viewpager != null;
                mZoneIndex = i;
                // false switches to the page without a scroll animation.
                viewpager.setCurrentItem(i, false);
                return;
            }
            ++i;
        }
    }

    /**
     * ZoneChangeEvent receiver.
     * @param event The event to receive.
     */
    public void onEventMainThread(@NotNull final App.Sources.ZoneChangeEvent event) {
        // Find the zone associated with this source.
        final String source = event.source;
        for(SideMenu.Detailed item : mItems) {
            if(source.equals(item.getSource())) {
                // Posts an overview of the first content entry of the first matching zone, cast to
                // Item.Overview. When no zone matches, nothing is posted.
                Events.DATA.post(
                        new Item.OverviewEvent((Item.Overview)item.getContent().get(0), null));
                return;
            }
        }
    }

    /**
     * MenuZoneEvent receiver.
     * @param event The event to receive.
     */
    public void onEventMainThread(@NotNull final MenuZoneEvent event) {
        // Failed requests carry no item.
        if(event.item == null) {
            return;
        }

        // Find it.
        int i = -1;
        // i ends at the index of the first placeholder with the same source, for example 2 for a
        // placeholder in the third slot. Loaded zones with that source are never replaced.
        boolean found = false;
        final String src = event.item.getSource();
        for(SideMenu.Detailed item : mItems) {
            i++;
            if(item instanceof Item.Missing && item.getSource().equals(src)) {
                found = true;
                break;
            }
        }

        if(found) {
            // Removing and then inserting at the same index keeps the zone order, so page
            // positions and mZoneIndex still point at the same zones.
            mItems.remove(i);
            mItems.add(i, event.item);
            final View view = getView();
            if (view != null) {
                final ViewPager viewPager = (ViewPager) view.findViewById(R.id.side_menu);
                if (viewPager != null) {
                    // The adapter calls getItemPosition again, which drops the old placeholder
                    // page so it is rebuilt with the loaded zone.
                    viewPager.getAdapter().notifyDataSetChanged();
                }
            }
            // Posted whenever a placeholder was replaced, whether or not a pager view was
            // refreshed.
            Events.DATA.post(MenuZoneUpdateEvent.INSTANCE);
        }
    }
}
