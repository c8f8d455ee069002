/*
 * Toggles the map's auto-centring on the user's location from the state shared in
 * MapButtonsObserver, swapping the button icon to match and showing a long toast when centring
 * turns on before any location is known.
 */
package fr.talrira.ui.views;

import android.view.View;
import android.widget.Toast;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

class CenterMapClickListener implements View.OnClickListener
{

	public void onClick(@NotNull View view)
	{
		final boolean center = !observer.mapView.isAutoCenterOnMyLocation();
		observer.mapView.setAutoCenterOnMyLocation(center);
		observer.centerMap.setImageResource(center ? R.drawable.ic_gps_centered : R.drawable.ic_gps_center);
		if (center && observer.mapView.getMyLocation() == null)
			Toast.makeText(observer.context, R.string.gps_required, Toast.LENGTH_LONG).show();
	}

	final MapButtonsObserver observer;

	CenterMapClickListener(MapButtonsObserver listingview$7)
	{
		observer = listingview$7;
	}
}
