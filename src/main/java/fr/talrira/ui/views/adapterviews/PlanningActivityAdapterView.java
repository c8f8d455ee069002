/*
 * Binds one planning activity overview into a list row or grid cell. The title, time and image are
 * dimmed or hidden when the activity's delegate is Item.Missing. The subtitle shows the start time
 * or a lodging label. The location line shows the distance from the current location, or just the
 * place name when the item has no coordinates. A date header appears only in pager mode, and the
 * category icon comes from the delegate's type. inflate must run before doLink, because doLink
 * looks up every child by id in the inflated layout.
 */
package fr.talrira.ui.views.adapterviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

@SuppressLint("ViewConstructor")
public class PlanningActivityAdapterView extends ItemAdapterView<Plannings.PlanningActivity.Overview>
{


    public PlanningActivityAdapterView(@NotNull final Context context, final boolean grid, final boolean fixedRowHeight)
    {
        super(context, grid, fixedRowHeight);
    }


    @Override
    public PlanningActivityAdapterView inflate()
    {
        // mGrid picks the grid or list layout; inflating into this view attaches the children that
        // doLink later finds by id.
        inflate(getContext(), mGrid ? R.layout.listing_grid_planning_activity : R.layout.listing_list_planning_activity, this);
        return this;
    }


    @Override
    protected void doLink(@NotNull final Plannings.PlanningActivity.Overview item, final int position, final boolean pager, final boolean fixedRowHeight)
    {
        final String source = item.getSource();

        final TextView title = (TextView) findViewById(R.id.title);
        assert title != null;

        // A missing delegate gets a half-transparent placeholder title and time; its image is
        // hidden in list mode but kept in grid mode so cells stay aligned.
        final boolean missing = item.getDelegate() instanceof Item.Missing;

        if (missing)
        {
            title.setAlpha(0.5f);
            title.setText(R.string.missing_name);
        }

        else
        {
            title.setAlpha(1f);
            title.setText(getName(item));
        }

        final RequestFixedWidthImageView image = (RequestFixedWidthImageView) findViewById(R.id.image);
        assert image != null;
        image.setVisibility((missing && !mGrid) ? View.GONE : View.VISIBLE);

        final String imageUrl = item.getImageUrl();
        // Clearing the drawable first stops the previous bitmap from staying visible while the new
        // one loads asynchronously.
        image.setImageDrawable(null);

        // A null or empty URL, or one ending in a slash, is treated as having no image, so the
        // app's default image is loaded instead.
        if ((imageUrl == null) || (imageUrl.length() == 0) || imageUrl.endsWith("/"))
            image.setBitmapAsync(App.Images.DEFAULT.getUrl(), false);

        else
            image.setBitmapAsync(imageUrl, true);

        final TextView time = (TextView) findViewById(R.id.subtitle);
        assert time != null;

        try
        {
            final String startTime = item.getPlanningStartTime();

            // An empty start time shows the lodging label; otherwise TIME_FORMAT parses it and it
            // is shown in the locale's short time style. A parse failure is rethrown unchecked, so
            // binding stops.
            if (startTime.isEmpty())
                time.setText(R.string.activity_lodging);

            else
            {
                final Date date = Plannings.PlanningActivityOverview.TIME_FORMAT.parse(startTime);
                final String text = java.text.DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
                time.setText(text);
            }
        }

        catch (ParseException e)
        {
            throw new RuntimeException(e);
        }

        time.setAlpha(missing ? 0.5f : 1f);

        final TextView location = (TextView) findViewById(R.id.location);
        assert location != null;

        final String locationName = item.getLocationName();
        final Location currentLocation = Locations.LISTENER.getLocationOrOverride();
        final float latitude = item.getLatitude();
        final float longitude = item.getLongitude();

        // NaN in either coordinate means the item has no position. Only the name is shown, or the
        // view becomes INVISIBLE, which keeps its space in the row.
        if ((Float.isNaN(latitude) || Float.isNaN(longitude)))
        {
            if (locationName == null)
                location.setVisibility(View.INVISIBLE);

            else
            {
                location.setVisibility(View.VISIBLE);
                location.setText(locationName);
            }
        }

        else
        {
            location.setVisibility(View.VISIBLE);
            final float[] results = new float[1];
            // distanceBetween writes the distance in metres into results[0].
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), latitude, longitude, results);
            final float distance = results[0];
            final Resources resources = getResources();
            assert resources != null;
            String distanceText = resources.getString(R.string.distance_away, Locations.formatDistance(distance));

            // Reserves 92 dp for the name, converted to pixels: at density 2 that is 184 px. The
            // name is cut with an ellipsis to that width and appended in parentheses after the
            // distance text.
            final float available = 92f * resources.getDisplayMetrics().density;

            if (locationName != null)
                distanceText += " (" + TextUtils.ellipsize(locationName, location.getPaint(), available, TextUtils.TruncateAt.END) + ")";

            location.setText(distanceText);
        }

        final TextView day = (TextView) findViewById(R.id.activity_date);

        // The day header exists only in some layouts. In pager mode it shows the start day in long
        // date format, with the navigation colours swapped: foreground as background and
        // background as text.
        if (day != null)
        {
            if (pager)
            {
                final int backgroundColor = App.Colors.NAVIGATION_FOREGROUND.getColor(source);
                final int foregroundColor = App.Colors.NAVIGATION_BACKGROUND.getColor(source);
                day.setBackgroundColor(backgroundColor);
                day.setTextColor(foregroundColor);

                try
                {
                    final Date date = Plannings.PlanningActivityOverview.DAY_FORMAT.parse(item.getPlanningStartDay());
                    final String text = java.text.DateFormat.getDateInstance(DateFormat.LONG).format(date);
                    day.setText(text);
                }

                catch (ParseException e)
                {
                    throw new RuntimeException(e);
                }

                day.setVisibility(View.VISIBLE);
            }

            else
                day.setVisibility(View.GONE);
        }

        final ImageView category = (ImageView) findViewById(R.id.activity_category);
        assert category != null;

        // Sheet overviews map four categories to icons and hide the icon for any other category.
        // Route overviews always get the route icon, and any other delegate hides it.
        if (item.getDelegate() instanceof Sheet.Overview)
        {
            switch (((Sheet.Overview) item.getDelegate()).getCategory())
            {
                case ACTIVITY:
                    category.setImageResource(R.drawable.ic_activities);
                    category.setVisibility(View.VISIBLE);
                    break;

                case DINING:
                    category.setImageResource(R.drawable.ic_food);
                    category.setVisibility(View.VISIBLE);
                    break;

                case EVENT:
                    category.setImageResource(R.drawable.ic_agenda);
                    category.setVisibility(View.VISIBLE);
                    break;

                case ACCOMMODATION:
                    category.setImageResource(R.drawable.ic_accommodation);
                    category.setVisibility(View.VISIBLE);
                    break;

                default:
                    category.setImageDrawable(null);
                    category.setVisibility(View.GONE);
                    break;
            }
        }

        else if (item.getDelegate() instanceof Route.Overview)
        {
            category.setImageResource(R.drawable.ic_route);
            category.setVisibility(View.VISIBLE);
        }

        else
        {
            category.setImageDrawable(null);
            category.setVisibility(View.GONE);
        }

        if (!mGrid)
        {
            // List mode only: pager rows are light grey, odd positions use the source's alternate
            // colour and even ones white. For example, position 3 is alternate and 4 is white.
            // Grid cells keep their own background.
            if (pager)
                setBackgroundColor(0xFFF4F4F4);

            else if (position % 2 != 0)
                setBackgroundColor(App.Colors.ALTERNATE.getColor(source));

            else
                setBackgroundColor(0xFFFFFFFF);
        }
    }
}
