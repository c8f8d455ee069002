package fr.talrira.ui.widgets;

import android.content.Context;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

/**
 * Full map with its item pagers, inflated from mapview_v2. Subclasses give the marker keys.
 */
public abstract class FullMapView<T> extends AbstractFullMapView<T> {

    public FullMapView(@NotNull Context context, int id) {
        super(context, id, R.layout.mapview_v2);
    }
}
