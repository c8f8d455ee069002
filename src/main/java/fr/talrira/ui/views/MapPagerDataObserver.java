/*
 * Each time the observed data changes, it shows the map pager only if the map's selected marker
 * maps to an overview held in the pager adapter's sorted list, and hides it otherwise. With no
 * marker selected, the pager is hidden.
 */
package fr.talrira.ui.views;

import android.database.DataSetObserver;
import android.view.View;

import fr.talrira.core.Locations;
import fr.talrira.core.types.Item;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.CenteredViewPager;

import java.util.Map;

class MapPagerDataObserver extends DataSetObserver {

	final ListingView listingView;
	final AbstractFullMapView mapView;
	final CenteredViewPager mapPager;
	final ListingView.MapAdapter mapAdapter;
	final ListingView.ItemMapPagerAdapter mapPagerAdapter;

	MapPagerDataObserver(ListingView lv, AbstractFullMapView mc, CenteredViewPager mp, ListingView.MapAdapter ma, ListingView.ItemMapPagerAdapter mpa)
	{
		this.listingView = lv;
		this.mapView = mc;
		this.mapPager = mp;
		this.mapAdapter = ma;
		this.mapPagerAdapter = mpa;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onChanged() {
		Map.Entry<String, Locations.Coordinates> selection = (Map.Entry<String, Locations.Coordinates>) mapView.getSelectedItem();
		if (selection == null)
			mapPager.setVisibility(View.GONE);
		else {
			Item.Overview overview = mapAdapter.getItemOverview(selection);
			// A selected marker whose overview is missing or absent from mSorted hides the pager,
			// while the marker itself stays selected.
			if (overview != null && mapPagerAdapter.mSorted.contains(overview))
				mapPager.setVisibility(View.VISIBLE);
			else
				mapPager.setVisibility(View.GONE);
		}
	}

}
