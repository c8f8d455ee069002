/*
 * Binds a planning overview into a list row or grid cell. It shows the name, a date-range
 * subtitle, and counts of lodging, dining, activities, events and routes. It also applies the
 * striped list background. doLink fills children looked up by id, so inflate has to run first.
 */
package fr.talrira.ui.views.adapterviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Planning;
import fr.talrira.ui.R;

@SuppressLint("ViewConstructor")
public class PlanningAdapterView extends ItemAdapterView<Planning.Overview>
{


    public PlanningAdapterView(@NotNull final Context context, final boolean grid, final boolean fixedRowHeight)
    {
        super(context, grid, fixedRowHeight);
    }


    @Override
    public PlanningAdapterView inflate()
    {
        inflate(getContext(), mGrid ? R.layout.listing_grid_planning : R.layout.listing_list_planning, this);
        return this;
    }


    @Override
    protected float getSubtitleAlpha()
    {
        // The subtitle is always drawn at full opacity.
        return 1f;
    }


    @NotNull
    @Override
    protected Item.LabelRating[] getLabelRatings(@NotNull final Planning.Overview item)
    {
        // Returns an empty array, so a planning carries no label ratings.
        return new Item.LabelRating[0];
    }


    @Override
    protected void doLink(@NotNull final Planning.Overview item, final int position, final boolean pager, final boolean fixedRowHeight)
    {
        final String source = item.getSource();
        final Resources resources = getResources();
        assert resources != null;

        final TextView title = (TextView) findViewById(R.id.title);
        assert title != null;
        title.setText(item.getName());

        final TextView subtitle = (TextView) findViewById(R.id.subtitle);
        assert subtitle != null;
        // The subtitle is the start-to-end date range built by getSubtitle below.
        subtitle.setText(getSubtitle(item));

        final TextView housing = (TextView) findViewById(R.id.sleep_count);
        assert housing != null;
        // Each count goes through String.valueOf, because setText with a bare int would be read as
        // a string resource id.
        housing.setText(String.valueOf(item.getLodgingCount()));

        final TextView food = (TextView) findViewById(R.id.eat_count);
        assert food != null;
        food.setText(String.valueOf(item.getDiningCount()));

        final TextView activities = (TextView) findViewById(R.id.doandsee_count);
        assert activities != null;
        activities.setText(String.valueOf(item.getActivitiesCount()));

        final TextView events = (TextView) findViewById(R.id.event_count);
        assert events != null;
        events.setText(String.valueOf(item.getEventCount()));

        final TextView routes = (TextView) findViewById(R.id.route_count);
        assert routes != null;
        routes.setText(String.valueOf(item.getRouteCount()));

        if (!mGrid)
        {
            // Same striping as the other list views: grey in pager mode, the alternate colour on
            // odd positions, and white on even ones.
            if (pager)
                setBackgroundColor(0xFFF4F4F4);

            else if (position % 2 != 0)
                setBackgroundColor(App.Colors.ALTERNATE.getColor(source));

            else
                setBackgroundColor(0xFFFFFFFF);
        }
    }


    @Override
    protected String getSubtitle(@NotNull final Planning.Overview item)
    {
        final long startTime = item.getStartTime();
        final long endTime = item.getEndTime();
        final Resources resources = getResources();
        assert resources != null;
        // Dates.format turns the start and end timestamps into one range string using the view's
        // resources.
        return Dates.format(resources, startTime, endTime, false);
    }
}
