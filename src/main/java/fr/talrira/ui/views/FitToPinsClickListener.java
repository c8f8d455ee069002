/*
 * Turns off auto-centring, restores the uncentred icon and zooms the map to the listing's data
 * with false as the second argument, showing no location warning.
 */
package fr.talrira.ui.views;

import android.view.View;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

class FitToPinsClickListener implements View.OnClickListener
{

	public void onClick(@NotNull View view)
	{
		observer.mapView.setAutoCenterOnMyLocation(false);
		observer.centerMap.setImageResource(R.drawable.ic_gps_center);
		observer.listingView.zoomMapToFitData(observer.mapView, false, true, observer.aroundMe, true);
	}

	final MapButtonsObserver observer;

	FitToPinsClickListener(MapButtonsObserver listingview$7)
	{
		observer = listingview$7;
	}
}
