/*
 * Fills an alert row or grid cell without calling the base doLink. The category picks both the
 * icon and the label, and the grid flag selects the large or normal icon. The location line shows
 * the distance from the user's location, or its override, to the alert's coordinates. The subtitle
 * slot shows how long ago the alert was submitted, and the alert's message becomes the title.
 * inflate must run before doLink, because doLink looks up the child views that inflate added, and
 * the grid and list layouts differ.
 */
package fr.talrira.ui.views.adapterviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Times;
import fr.talrira.core.types.Alert;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Pdf;
import fr.talrira.ui.R;

@SuppressLint("ViewConstructor")
public class AlertAdapterView extends ItemAdapterView<Alert.Overview> {

    public AlertAdapterView(@NotNull Context context, boolean grid, boolean fixedRowHeight) {
        super(context, grid, fixedRowHeight);
    }

    @Override
    public AlertAdapterView inflate() {
        inflate(getContext(), mGrid ? R.layout.listing_grid_alert : R.layout.listing_list_alert, this);
        return this;
    }

    @NotNull
    protected Item.LabelRating[] getLabelRatings(@NotNull Pdf.Overview item) {
        return new Item.LabelRating[0];
    }

    /**
     * Maps a category to its icon, using the large variant in grid mode; any other value yields 0,
     * which leaves setImageResource no resource to show.
     */
    private int getCategoryIcon(@NotNull final Alert.Category category) {
        switch (category) {
            case SAFETY:
                return (mGrid ? R.drawable.ic_alert_safety_large : R.drawable.ic_alert_safety);
            case SIGNAGE:
                return (mGrid ? R.drawable.ic_alert_signage_large : R.drawable.ic_alert_signage);
            case POSITIONING:
                return (mGrid ? R.drawable.ic_alert_positioning_large : R.drawable.ic_alert_positioning);
            case MAINTENANCE:
                return (mGrid ? R.drawable.ic_alert_maintenance_large : R.drawable.ic_alert_maintenance);
            default:
                return 0;
        }
    }

    @Override
    protected void doLink(@NotNull Alert.Overview item, int position, boolean pager, boolean fixedRowHeight) {

        // The source is read only to pick the alternate row colour at the end.
        final String source = item.getSource();

        final ImageView icon = (ImageView) findViewById(R.id.image);
        assert icon != null;
        icon.setImageResource(getCategoryIcon(item.getCaterory()));

        final TextView location = (TextView) findViewById(R.id.location);
        assert location != null;
        // Unlike the base getLocation there is no null check here, so this path expects
        // getLocationOrOverride to return a location; the distance in metres lands in results[0].
        final Location location1 = Locations.LISTENER.getLocationOrOverride();
        float[] results = new float[1];
        Location.distanceBetween(location1.getLatitude(), location1.getLongitude(), item.getLatitude(), item.getLongitude(), results);
        final Resources r = getResources();
        assert r != null;
        location.setText(r.getString(R.string.distance_away, Locations.formatDistance(results[0])));

        final TextView time = (TextView) findViewById(R.id.subtitle);
        assert time != null;
        // Elapsed time becomes whole minutes by long division before Math.round, so rounding
        // changes nothing: 150000 ms ago gives 2 minutes, and 179999 ms still gives 2.
        time.setText(r.getString(R.string.submission_time_format, Times.formatDurationRound(Math.round((System.currentTimeMillis() - item.getTime()) / (1000 * 60)))));

        final TextView category = (TextView) findViewById(R.id.category);
        // The category label is optional because one layout may lack it; a category with no case
        // leaves whatever text the recycled view already had.
        if (category != null) {
            switch (item.getCaterory()) {
                case SAFETY:
                    category.setText(R.string.alert_safety);
                    break;
                case SIGNAGE:
                    category.setText(R.string.alert_signage);
                    break;
                case POSITIONING:
                    category.setText(R.string.alert_positioning);
                    break;
                case MAINTENANCE:
                    category.setText(R.string.alert_maintenance);
                    break;
            }
        }
        final TextView title = (TextView) findViewById(R.id.title);
        assert title != null;
        title.setText(item.getMessage());

        // Backgrounds are set only in list mode: the pager gets its fixed grey, odd positions take
        // the source's alternate colour and even positions white, while grid cells keep their
        // layout background.
        if (!mGrid) {
            if (pager) {
                setBackgroundColor(-723724); // brighter grey
            } else if ((position % 2) != 0) {
                setBackgroundColor(App.Colors.ALTERNATE.getColor(source));
            } else {
                setBackgroundColor(-1); // white
            }
        }
    }
}
