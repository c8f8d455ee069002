/*
 * Keeps the map's two pagers in step with the marker selection. A null entry means no marker is
 * selected: the item pager hides, any drawn route line is removed, and the stage pager shows and
 * jumps to the selected stage if there is one. A marker entry shows the item pager, hides the
 * stage pager, draws the route track when the item is a route and moves the pager to that item.
 * The drawn line is kept in listingView.mPolyline so the next change can remove it.
 */
package fr.talrira.ui.views;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.talrira.core.Locations;
import fr.talrira.core.json.builders.RouteBuilder;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Route;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.AbstractFullMapView;
import fr.talrira.ui.widgets.CenteredViewPager;
import fr.talrira.ui.widgets.MapViewV2;

import java.util.Map;

class MapSelectionChangedListener implements MapViewV2.OnSelectionChangedListener<Map.Entry<String, Locations.Coordinates>> {

    public void onSelectionChanged(Map.Entry<String, Locations.Coordinates> entry) {
        if (entry == null) {
            // An INVISIBLE pager is left as it is; only a visible one becomes GONE.
            if (mapPager.getVisibility() != View.INVISIBLE)
                mapPager.setVisibility(View.GONE);

            if (listingView.mPolyline != null)
                mapView.removePolylineFromMap(listingView.mPolyline);

            final Route.Stage selectedStage = mapView.getSelectedStage();
            if (selectedStage == null) {
                shapePager.setVisibility(View.GONE);
            } else {
                shapePager.setVisibility(View.VISIBLE);

                final int toPosition1 = shapePager.getCurrentItem();
                if (shapePagerAdapter.getCount() > toPosition1) {
                    shapePagerAdapter.getItem(toPosition1);
                }

                // Wrapping the stage in a StageKeyEntry lets the same entry-based lookup serve
                // stages.
                final Item.Overview item = mapAdapter.getItemOverview(new StageKeyEntry(this, selectedStage));
                final int toPosition = shapePagerAdapter.mSorted.indexOf(item);
                // indexOf gives -1 when the item is not among the sorted items; the pager then
                // stays where it is.
                if (toPosition != -1) {
                    shapePager.setCurrentItem(toPosition, item);
                }
            }

        } else {
            // Only a GONE pager is made visible, so an INVISIBLE one stays hidden.
            if (mapPager.getVisibility() == View.GONE)
                mapPager.setVisibility(View.VISIBLE);

            shapePager.setVisibility(View.GONE);

            final int toPosition1 = mapPager.getCurrentItem();
            if (mapPagerAdapter.getCount() > toPosition1) {
                mapPagerAdapter.getItem(toPosition1);
            }

            final Item.Overview item = mapAdapter.getItemOverview(entry);

            // The previous line is removed before a new one may be drawn, so the map keeps at most
            // the one line stored here.
            if (listingView.mPolyline != null)
                mapView.removePolylineFromMap(listingView.mPolyline);

            if (item instanceof RouteBuilder.Overview)
            {
                // Width comes from dimension resources in pixels; colour comes from the track.
                final float width = listingView.getResources().getDimension(R.dimen.route_line_width);

                Route.Track track = ((RouteBuilder.Overview) item).getTrack();

                PolylineOptions shape = new PolylineOptions().color(track.getColor()).width(width);
                for (Locations.Coordinates coordinate : track.getCoordinates())
                    shape.add(new LatLng(coordinate.latitude, coordinate.longitude));

                // Stored so the next selection change, or clearing it, can remove this line.
                mapView.addShape(shape, true);
                listingView.mPolyline = shape;
            }

            final int toPosition = mapPagerAdapter.mSorted.indexOf(item);
            if (toPosition != -1)
                mapPager.setCurrentItem(toPosition, item);
        }
    }

    final ListingView.MapAdapter mapAdapter;
    final ListingView.ItemMapPagerAdapter mapPagerAdapter;
    final CenteredViewPager mapPager;
    final ListingView listingView;
    final AbstractFullMapView mapView;
    final ListingView.StageMapPagerAdapter shapePagerAdapter;
    final CenteredViewPager shapePager;

    MapSelectionChangedListener(ListingView listingview, CenteredViewPager centeredviewpager, AbstractFullMapView abstractfullmapview, CenteredViewPager centeredviewpager2, ListingView.StageMapPagerAdapter stagemappageradapter, ListingView.MapAdapter mapadapter, ListingView.ItemMapPagerAdapter itemmappageradapter) {
        listingView = listingview;
        mapPager = centeredviewpager;
        mapView = abstractfullmapview;
        shapePager = centeredviewpager2;
        shapePagerAdapter = stagemappageradapter;
        mapAdapter = mapadapter;
        mapPagerAdapter = itemmappageradapter;
    }
}
