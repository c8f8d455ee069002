/*
 * Handles marker clicks on a listing's map by looking up the marker's item overview and acting
 * only on taps, along one of three paths. A point of interest opens a dialog for the selected
 * route section. An item with a detailed view is paged into the child pager, the flipper switches
 * to its last child, and a back-press listener is installed to undo this. Any other item is posted
 * as an overview event, with marker clicks disabled until a restore callback runs. The return
 * value is always equal to tap.
 */
package fr.talrira.ui.views;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.ViewFlipper;

import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Selection;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.WithDetailedView;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.PointOfInterestFragment;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.MapViewV2;

import java.util.Map;

class MapMarkerClickListener implements MapViewV2.OnMarkerClickListener<Map.Entry<String, Locations.Coordinates>> {

	final ListingView listingView;
	final ListingView.MapAdapter mapAdapter;
	final ViewFlipper flipper;
	final ListingView.ChildPagerAdapter childAdapter;
	final ViewPager childPager;
	final ListingView.ItemMapPagerAdapter mapPagerAdapter;
	final ItemFragment fragment;
	final Listing.Detailed listing;
	final AbstractFullMapView mapView;

	MapMarkerClickListener(ListingView lv, ListingView.MapAdapter ma, ViewFlipper flipper, ListingView.ChildPagerAdapter ca, ViewPager childPager, ListingView.ItemMapPagerAdapter mpa, ItemFragment fr, Listing.Detailed list, AbstractFullMapView mc)
	{
		this.listingView = lv;
		this.mapAdapter = ma;
		this.flipper = flipper;
		this.childAdapter = ca;
		this.childPager = childPager;
		this.mapPagerAdapter = mpa;
		this.fragment = fr;
		this.listing = list;
		this.mapView = mc;
	}

	@Override
	public boolean onMarkerItemClick(@NotNull Map.Entry<String, Locations.Coordinates> marker, boolean tap) {
		Item.Overview click = mapAdapter.getItemOverview(marker);
		if (tap) {
			if (click instanceof Route.PointOfInterest.POIOverview) {
				Route.PointOfInterest poi = ((Route.PointOfInterest.POIOverview) click).poi;
				Route.Section section = Selection.MANAGER.getRouteSection();
				// With no route section selected, tapping a point of interest does nothing.
				if (section != null) {
					Bundle args = new Bundle();
					PointOfInterestFragment.saveToBundle(args, section, poi.getId(), false);
					FragmentManager fm = listingView.mFragment.getChildFragmentManager();
					PointOfInterestFragment dialog = new PointOfInterestFragment();
					dialog.setArguments(args);
					dialog.show(fm, "POI_DIALOG");
				}
			} else if (click instanceof WithDetailedView) {
				// Stores the current flipper child on the listing view and locally, so the
				// back-press listener can return to it.
				int previous = listingView.mPrevious = flipper.getDisplayedChild();
				int index = childAdapter.show(childPager, mapPagerAdapter, click);
				// A negative index from show is clamped, so -1 selects page 0.
				childPager.setCurrentItem(Math.max(0, index));

				// The last flipper child is shown. The back-press listener later compares the
				// current view with childPager, so that child has to be the child pager.
				flipper.setDisplayedChild(flipper.getChildCount() - 1);
				listingView.onFlipperChildChanged(true);

				fragment.setOptionsLocked(true);

				MainActivity activity = (MainActivity) fragment.getActivity();
				assert activity != null;
				activity.setOnBackPressedListener(new ChildBackPressedListener(this, activity, previous));
			} else {
				Events.MAIN.post(ListingView.UpdateBarStartEvent.INSTANCE);
				// The same runnable fills both callback slots of the event, so either one restores
				// this listener.
				Runnable callback = new MarkerRestoreRunnable(this, this);
				// Marker clicks are turned off until the callback reinstalls this listener, so
				// further taps are ignored in the meantime.
				mapView.setOnMarkerClickListener(null);

				Events.MAIN.post(new Item.OverviewEvent(click, listing, callback, callback));
			}

		}
		return tap;
	}

}
