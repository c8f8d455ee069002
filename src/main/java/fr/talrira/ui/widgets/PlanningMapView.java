/*
 * Full-screen map of planning locations, where each item is a name paired with coordinates and
 * each marker is keyed by that name. It fills the mapview_v2_planning layout through
 * AbstractFullMapView. It also changes how a null selection is handled: instead of clearing the
 * selection, it looks for the matching entry among the adapter's current items.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

import java.util.Map;

public class PlanningMapView extends AbstractFullMapView<Map.Entry<String, Locations.Coordinates>> {

    public PlanningMapView(@NotNull Context context, int markerDrawableId) {
        super(context, markerDrawableId, R.layout.mapview_v2_planning);
    }

    public PlanningMapView(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.mapview_v2_planning);
    }

    public PlanningMapView(@NotNull Context context) {
        super(context, R.layout.mapview_v2_planning);
    }

    @Override
    protected @NotNull String getMarkerKey(final @NotNull Map.Entry<String, Locations.Coordinates> item) {
        // Entry keys identify markers, so two entries with the same name share one marker key.
        return item.getKey();
    }

    @Override
    protected @NotNull PagerAdapter getViewPagerAdapter() {
        // The pager's adapter is expected to be a CenteredViewPager.Wrapped; any other adapter
        // type fails the cast. The wrapped delegate is returned instead of the wrapper.
        final CenteredViewPager.Wrapped adapter = (CenteredViewPager.Wrapped) mPager.getAdapter();
        return adapter.getDelegate();
    }

    @Override
    protected boolean getForceUseRealMarkers() {
        return true;
    }

    @Override
    public void selectItem(final Map.Entry<String, Locations.Coordinates> item) {
        if (item == null){
            final MapViewV2.MapAdapter<Map.Entry<String, Locations.Coordinates>> adapter = getAdapter();
            if (adapter == null){
                super.selectItem(null);
                return;
            }

            final Map.Entry<String, Locations.Coordinates> selection =
                    (Map.Entry<String, Locations.Coordinates>) getSelectedItem();

            // The selection may be an entry object from an earlier adapter, so matching is by key.
            // For example, with items [B, A] and A selected, the A at index 1 is selected.
            Map.Entry<String, Locations.Coordinates> internal = null;

            final int n = adapter.getCount();
            if (selection != null) {
                for (int i = 0; i < n; ++i) {
                    if (adapter.getItem(i).getKey().equals(selection.getKey())) {
                        internal = adapter.getItem(i);
                        break;
                    }
                }
            }
            if (internal != null) {
                super.selectItem(internal);
            } else {
                if (n == 0){
                    super.selectItem(null);
                }
                else {
                    super.selectItem(adapter.getItem(0));
                }
            }
        } else {
            super.selectItem(item);
        }
    }

}
