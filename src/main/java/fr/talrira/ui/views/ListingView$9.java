package fr.talrira.ui.views;

import android.view.View;

import fr.talrira.core.NotNull;
import fr.talrira.ui.widgets.AbstractFullMapView;

class ListingView$9 implements View.OnClickListener
{

	public void onClick(@NotNull View view)
	{
		// Tapping clears every selection on the map.
		mapView.deselectAll();
	}

	final ListingView listingView;
	final AbstractFullMapView mapView;

	ListingView$9(ListingView listingview, AbstractFullMapView abstractfullmapview)
	{
		listingView = listingview;
		mapView = abstractfullmapview;
	}
}
