/*
 * Keeps the map's selected route stage matched to the stage pager's page, for the route section
 * currently selected. When a page is selected, it clears the stage if there is no current page or
 * no item there. Otherwise it selects that stage and recenters the map on it with animation.
 * Nothing happens while the pager is hidden, and scroll callbacks do nothing.
 */
package fr.talrira.ui.views;

import android.view.View;

import fr.talrira.core.Selection;
import fr.talrira.core.types.Route;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.CenteredViewPager;
import fr.talrira.ui.widgets.ViewPagerCopy;

class ShapePageChangeListener implements ViewPagerCopy.OnPageChangeListener {

	final ListingView listingView;
	final CenteredViewPager mapPager;
	final AbstractFullMapView mapView;
	final ListingView.StageMapPagerAdapter shapePagerAdapter;

	ShapePageChangeListener(ListingView lv, CenteredViewPager mp, AbstractFullMapView mc, ListingView.StageMapPagerAdapter smpa)
	{
		this.listingView = lv;
		this.mapPager = mp;
		this.mapView = mc;
		this.shapePagerAdapter = smpa;
	}

	@Override
	public void onPageSelected(int position) {
		if (mapPager.getVisibility() == View.VISIBLE) {
			int current = mapPager.getCurrentItem();
			Route.Section section = Selection.MANAGER.getRouteSection();

			if (current == -1) {
				if (mapView.getSelectedItem() != null)
					mapView.selectStage(section, null);
			} else {
				Route.PointOfInterest.POIOverview poi = (Route.PointOfInterest.POIOverview) shapePagerAdapter.getItem(current);
				if (poi == null) {
					if (mapView.getSelectedStage() != null)
						mapView.selectStage(section, null);
				} else if (poi.poi != mapView.getSelectedStage()) {
					mapView.selectStage(section, (Route.Stage) poi.poi);
					mapView.setCenter(poi.poi.getLatitude(), poi.poi.getLongitude(), true);
				}
			}
		}
	}

	@Override
	public void onPageScrolled(int pos, float offset, int px) { /* nothing */ }

	@Override
	public void onPageScrollStateChanged(int aState) { /* nothing */ }

}
