/*
 * Stops auto-centring, resets the centre button icon and asks the listing view to zoom the map to
 * fit its data, warning when no location is known yet.
 */
package fr.talrira.ui.views;

import android.view.View;
import android.widget.Toast;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

class FitToPinsAndLocationClickListener implements View.OnClickListener
{

	public void onClick(@NotNull View view)
	{
		observer.mapView.setAutoCenterOnMyLocation(false);
		observer.centerMap.setImageResource(R.drawable.ic_gps_center);
		// Differs from FitToPinsClickListener only in passing true as the second argument.
		observer.listingView.zoomMapToFitData(observer.mapView, true, true, observer.aroundMe, true);
		if (observer.mapView.getMyLocation() == null)
			Toast.makeText(observer.context, R.string.gps_required, Toast.LENGTH_LONG).show();
	}

	final MapButtonsObserver observer;

	FitToPinsAndLocationClickListener(MapButtonsObserver listingview$7)
	{
		observer = listingview$7;
	}
}
