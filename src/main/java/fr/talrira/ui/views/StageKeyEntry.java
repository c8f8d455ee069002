/*
 * Read-only Map.Entry form of a route stage, keyed "poi/" followed by the stage id, so a stage can
 * be passed where a marker entry is expected; it has no coordinates and rejects setValue.
 */
package fr.talrira.ui.views;

import fr.talrira.core.Locations;
import fr.talrira.core.types.Route;

import java.util.Map;

class StageKeyEntry implements Map.Entry<String, Locations.Coordinates>
{
	StageKeyEntry(MapSelectionChangedListener listingview$8, Route.Stage stage)
	{
		selectionListener = listingview$8;
		selectedStage = stage;
	}

	public String getKey()
	{
		return "poi/" + selectedStage.getId();
	}

	public Locations.Coordinates getValue()
	{
		return null;
	}

	public Locations.Coordinates setValue(Locations.Coordinates object)
	{
		throw new UnsupportedOperationException();
	}

	final Route.Stage selectedStage;
	final MapSelectionChangedListener selectionListener;
}
