/*
 * Click handler for a map view: each click calls deselectAll on the map passed to the constructor,
 * and no other state is changed here.
 */
package fr.talrira.ui.views;

import android.view.View;

import fr.talrira.core.NotNull;
import fr.talrira.ui.widgets.AbstractFullMapView;

class MapClickListener implements View.OnClickListener
{

	public void onClick(@NotNull View view)
	{
		// Tapping clears every selection on the map.
		mapView.deselectAll();
	}

	final ListingView listingView;
	final AbstractFullMapView mapView;

	MapClickListener(ListingView listingview, AbstractFullMapView abstractfullmapview)
	{
		listingView = listingview;
		mapView = abstractfullmapview;
	}
}
