/*
 * Extends the map-and-list widget so that expanding or collapsing the map also updates the filter
 * bar and the map pager. The filter text view shows only when it holds text, the map's placeholder
 * takes the same visibility, and the pager is visible only while the map is expanded.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import fr.talrira.ui.R;
import fr.talrira.ui.widgets.CenteredViewPager;
import fr.talrira.ui.widgets.MapAndListView;
import fr.talrira.ui.widgets.MapViewV2;

class FilterBarMapAndListView extends MapAndListView {

	final ListingView listingView;
	final TextView filterTextView;

	FilterBarMapAndListView(ListingView listingView, Context context, TextView filterTextView)
	{
		super(context);
		this.listingView = listingView;
		this.filterTextView = filterTextView;
	}

	@Override
	public void setMapExpanded(boolean expanded, boolean animate) {
		super.setMapExpanded(expanded, animate);

		int filterVisibility;
		// With no filter text view, the filter bar and the placeholder are left as they are.
		if (filterTextView != null) {
			if (filterTextView.getText().length() == 0)
				filterVisibility = View.GONE;
			else
				filterVisibility = View.VISIBLE;
			filterTextView.setVisibility(filterVisibility);

			// The view at child index 1 is taken as the map, and the null check covers the case
			// where that child is missing.
			MapViewV2 mapView = (MapViewV2) getChildAt(1);
			if (mapView != null)
				mapView.setVisibilityFilterBarPlaceholder(filterVisibility);
		}

		// INVISIBLE rather than GONE keeps the pager's layout space while the map is collapsed.
		CenteredViewPager mapPager = (CenteredViewPager) findViewById(R.id.map_pager);
		if (mapPager != null)
			mapPager.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
	}

}
