/*
 * Returns the screen from the expanded, fullscreen map to the combined map-and-list layout. Each
 * click uses the container and the map view stored by the constructor, and nothing else in this
 * class keeps state between clicks.
 */
package fr.talrira.ui.views;

import android.view.View;

import fr.talrira.core.NotNull;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.MapAndListView;

class ListViewButtonClickListener implements View.OnClickListener
{

	/**
	 * Collapses the expanded map inside MapAndListView and takes the map view out of fullscreen.
	 */
	public void onClick(@NotNull View view)
	{
		mapAndListView.setMapExpanded(false, true);
		mapView.setFullscreen(false);
	}

	final ListingView listingView;
	final MapAndListView mapAndListView;
	final AbstractFullMapView mapView;

	ListViewButtonClickListener(ListingView listingview, MapAndListView mapandlistview, AbstractFullMapView abstractfullmapview)
	{
		listingView = listingview;
		mapAndListView = mapandlistview;
		mapView = abstractfullmapview;
	}
}
