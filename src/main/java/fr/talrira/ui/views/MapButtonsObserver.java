/*
 * Adapter observer that, on each data change, rewires the map's buttons to the state it holds: the
 * centre button always, and the two fit buttons only when there is something to fit. The three
 * click listeners read the map, views, flags and context from this object.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ImageView;

import fr.talrira.core.Selection;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.ui.widgets.AbstractFullMapView;

import java.util.List;

class MapButtonsObserver extends DataSetObserver
{

	public void onInvalidated()
	{
		
	}

	public void onChanged()
	{
		// Only the first page's content is checked for emptiness.
		final List<? extends Item.Overview> items = ((Listing.Detailed.Page) listing.getPages().get(0)).getContent();
		centerMap.setOnClickListener(new CenterMapClickListener(this));

		// With no items, not in around-me mode and no route section selected, both fit buttons
		// hide.
		if (items.isEmpty() && !aroundMe && Selection.MANAGER.getRouteSection() == null)
		{
			fitToPins.setVisibility(View.GONE);
			fitToPinsAndLocation.setVisibility(View.GONE);
		}
		else
		{
			// In around-me mode only the pins-and-location button shows.
			fitToPins.setVisibility(aroundMe ? View.GONE : View.VISIBLE);
			fitToPinsAndLocation.setVisibility(View.VISIBLE);
			fitToPins.setOnClickListener(new FitToPinsClickListener(this));
			fitToPinsAndLocation.setOnClickListener(new FitToPinsAndLocationClickListener(this));
		}
	}

	final ListingView listingView;
	final View fitToPinsAndLocation;
	final AbstractFullMapView mapView;
	final boolean aroundMe;
	final View fitToPins;
	final Context context;
	final ImageView centerMap;
	final Listing.Detailed listing;

	MapButtonsObserver(ListingView listingview, Listing.Detailed detailed, ImageView center, AbstractFullMapView map, Context context, boolean aroundMe, View center1, View center2)
	{
		listingView = listingview;
		listing = detailed;
		centerMap = center;
		mapView = map;
		this.context = context;
		this.aroundMe = aroundMe;
		fitToPins = center1;
		fitToPinsAndLocation = center2;
	}
}
