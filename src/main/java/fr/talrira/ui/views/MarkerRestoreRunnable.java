/*
 * Ends a marker-click round trip by posting the update-bar done event and putting the stored
 * listener back on the parent's map view. This re-enables the marker clicks that
 * MapMarkerClickListener turned off.
 */
package fr.talrira.ui.views;

import fr.talrira.core.Events;
import fr.talrira.ui.widgets.MapViewV2;

class MarkerRestoreRunnable implements Runnable {

	final MapMarkerClickListener parent;
	final MapViewV2.OnMarkerClickListener listener;

	MarkerRestoreRunnable(MapMarkerClickListener parent, MapViewV2.OnMarkerClickListener listener)
	{
		this.parent = parent;
		this.listener = listener;
	}

	@Override
	public void run() {
		Events.MAIN.post(ListingView.UpdateBarDoneEvent.INSTANCE);
		parent.mapView.setOnMarkerClickListener(listener);
	}

}
