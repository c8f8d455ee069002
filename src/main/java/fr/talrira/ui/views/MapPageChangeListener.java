/*
 * Keeps the map's selected marker matched to the page shown in the map pager. When a page is
 * selected, it reads the pager's current item, maps that overview to a marker entry, and selects
 * the entry. It clears the selection when there is no current page or the page has no marker.
 * Nothing happens while the pager is not visible, and scroll callbacks do nothing.
 */
package fr.talrira.ui.views;

import android.view.View;

import fr.talrira.core.Locations;
import fr.talrira.core.types.Item;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.CenteredViewPager;
import fr.talrira.ui.widgets.ViewPagerCopy;

import java.util.Map;

class MapPageChangeListener implements ViewPagerCopy.OnPageChangeListener {

	final ListingView listingView;
	final CenteredViewPager mapPager;
	final AbstractFullMapView mapView;
	final ListingView.ItemMapPagerAdapter mapPagerAdapter;
	final ListingView.MapAdapter mapAdapter;

	MapPageChangeListener(ListingView lv, CenteredViewPager mp, AbstractFullMapView mc, ListingView.ItemMapPagerAdapter mpa, ListingView.MapAdapter ma)
	{
		this.listingView = lv;
		this.mapPager = mp;
		this.mapView = mc;
		this.mapPagerAdapter = mpa;
		this.mapAdapter = ma;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onPageSelected(int position) {
		if (mapPager.getVisibility() == View.VISIBLE) {
			// The pager's own current item is read rather than position; -1 means no current page.
			int current = mapPager.getCurrentItem();
			if (current == -1) {
				if (mapView.getSelectedItem() != null)
					mapView.selectItem(null);
			} else {
				Item.Overview item = mapPagerAdapter.getItem(current);
				Map.Entry<String, Locations.Coordinates> itemLoc = mapAdapter.getItem(item);
				Map.Entry<String, Locations.Coordinates> sel = (Map.Entry<String, Locations.Coordinates>) mapView.getSelectedItem();

				if (itemLoc == null) {
					if (sel != null)
						mapView.selectItem(null);
				} else if (sel == null)
					mapView.selectItem(itemLoc);
				else if (!sel.equals(itemLoc))
					mapView.selectItem(itemLoc);
			}
		}
	}

	@Override
	public void onPageScrolled(int pos, float offset, int px) { /* nothing */ }

	@Override
	public void onPageScrollStateChanged(int aState) { /* nothing */ }

}
