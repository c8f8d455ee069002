/*
 * Binds a Route.Overview to a list row or grid cell. It fills the title, catchphrase, star rating
 * and count, distance from the device, up to three transport modes with duration and colored
 * difficulty, and the route length; list rows also get a striped background. inflate must run
 * before doLink, because doLink finds every child by id in the inflated layout. The mGrid and
 * mFixedRowHeight flags pick the layout, and doLink reads mGrid again to choose between grid and
 * list formatting. Optional views such as separators and labels are null-checked, because not
 * every layout holds them.
 */
package fr.talrira.ui.views.adapterviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Times;
import fr.talrira.core.types.Route;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

import java.util.Date;

@SuppressLint("ViewConstructor")
@SuppressWarnings("WeakerAccess")
public class RouteAdapterView extends ItemAdapterView<Route.Overview> {

    /**
     * Text colors for the difficulty label, parsed once when the class loads rather than on every
     * bind.
     */
    private static final int COLOR_EASY = Color.parseColor("#ff408000");
    private static final int COLOR_MEDIUM = Color.parseColor("#ffff8000");
    private static final int COLOR_HARD = Color.parseColor("#ffff0000");

    public RouteAdapterView(@NotNull Context context, boolean landscape, boolean fixedRowHeights) {
        super(context, landscape, fixedRowHeights);
    }

    /**
     * Uses the grid layout when mGrid is set, otherwise the short list layout when rows have fixed
     * heights, otherwise the full list layout. Inflating into this view makes it the parent, and
     * returning this lets a caller chain inflate() onto construction.
     */
    @Override
    public RouteAdapterView inflate() {
        assert getContext() != null;
        inflate(getContext(), mGrid ? R.layout.listing_grid_route : mFixedRowHeight ?
                R.layout.listing_list_route_short : R.layout.listing_list_route, this);
        return this;
    }

    /**
     * Every section sets visibility in both directions, so if this view is linked again to another
     * item, nothing from the previous item stays visible.
     */
    @Override
    protected void doLink(@NotNull Route.Overview item, int position, boolean highlight, boolean fixedRowHeights) {
        String source = item.getSource();
        Resources resources = getResources();
        assert resources != null;

        TextView titleTextView = (TextView) findViewById(R.id.title);
        assert titleTextView != null;
        titleTextView.setText(item.getName());

        TextView subtitleTextView = (TextView) findViewById(R.id.subtitle);
        assert subtitleTextView != null;
        subtitleTextView.setText(item.getCatchphrase());

        View ratingViewSeparator = findViewById(R.id.ratings_separator);
        ImageView ratingImageView = (ImageView) findViewById(R.id.rating);
        assert ratingImageView != null;
        TextView ratingCountTextView = (TextView) findViewById(R.id.rating_count);
        assert ratingCountTextView != null;
        int rating = item.getRating();
        // A zero rating makes the image INVISIBLE so it keeps its space in the layout, while the
        // separator and count collapse with GONE.
        if (rating == 0) {
            ratingImageView.setVisibility(View.INVISIBLE);
            if (ratingViewSeparator != null) {
                ratingViewSeparator.setVisibility(View.GONE);
            }
            ratingCountTextView.setVisibility(View.GONE);
        } else {
            ratingImageView.setVisibility(View.VISIBLE);
            boolean large = mGrid;
            if (ratingViewSeparator != null) {
                ratingViewSeparator.setVisibility(View.VISIBLE);
            }
            // Only values 1 to 5 pick a drawable; any other value leaves the image that was set
            // before.
            switch (rating) {
                case 1:
                    ratingImageView.setImageResource(large ? R.drawable.rating_1_small : R.drawable.rating_1_medium);
                    break;
                case 2:
                    ratingImageView.setImageResource(large ? R.drawable.rating_2_small : R.drawable.rating_2_medium);
                    break;
                case 3:
                    ratingImageView.setImageResource(large ? R.drawable.rating_3_small : R.drawable.rating_3_medium);
                    break;
                case 4:
                    ratingImageView.setImageResource(large ? R.drawable.rating_4_small : R.drawable.rating_4_medium);
                    break;
                case 5:
                    ratingImageView.setImageResource(large ? R.drawable.rating_5_small : R.drawable.rating_5_medium);
                    break;
            }
            int ratingCount = item.getRatingCount();
            if (ratingCount == 0) {
                ratingCountTextView.setVisibility(View.GONE);
            } else {
                ratingCountTextView.setVisibility(View.VISIBLE);
                // Grid cells use the localized plural string; list rows show the bare count in
                // parentheses, so 12 gives "(12)".
                ratingCountTextView.setText(mGrid ?
                        resources.getQuantityString(R.plurals.number_of_ratings, ratingCount, ratingCount) : "(" + ratingCount + ")");
            }
        }

        View locationViewSeparator = findViewById(R.id.distance_separator);
        TextView locationTextView = (TextView) findViewById(R.id.location);
        assert locationTextView != null;
        View locationTextViewLabel = findViewById(R.id.location_label);
        // Asks the location listener with the current time in milliseconds and a one-hour span; a
        // null result leaves no device position to measure from.
        Location location = Locations.LISTENER.getLocation(new Date().getTime(), DateUtils.HOUR_IN_MILLIS);
        // With no device position, both coordinates are forced to NaN, so that case and an item
        // with NaN coordinates share the hiding branch below.
        float lat = location == null ? Float.NaN : item.getLatitude();
        float lng = location == null ? Float.NaN : item.getLongitude();
        if (Float.isNaN(lat) || Float.isNaN(lng)) {
            locationTextView.setVisibility(View.GONE);
            if (locationTextViewLabel != null) {
                locationTextViewLabel.setVisibility(View.GONE);
            }
            if (locationViewSeparator != null) {
                locationViewSeparator.setVisibility(View.GONE);
            }
        } else {
            locationTextView.setVisibility(View.VISIBLE);
            if (locationTextViewLabel != null) {
                locationTextViewLabel.setVisibility(View.VISIBLE);
            }
            if (locationViewSeparator != null) {
                locationViewSeparator.setVisibility(View.VISIBLE);
            }
            float[] results = new float[1];
            // Location.distanceBetween writes the distance in meters into results[0]; a
            // one-element array is enough because the bearings are not needed.
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lng, results);
            float distance = results[0];
            String distanceString = resources.getString(R.string.distance_away, Locations.formatDistance(distance));
            locationTextView.setText(distanceString);
        }

        int[] transportationImgsId = {R.id.transportation_img1, R.id.transportation_img2, R.id.transportation_img3};
        int[] transportationTextsId = {R.id.transportation_text1, R.id.transportation_text2, R.id.transportation_text3};
        Route.Transportation[] transportations = item.getTransportations();
        RequestFixedWidthImageView transportationImg;
        View transportationText;
        // There are three fixed slots. With two transportations, slots 0 and 1 are filled and slot
        // 2 is hidden; any transportations past the third are not shown.
        for (int i = 0; i < transportationImgsId.length; ++i) {

            transportationImg = (RequestFixedWidthImageView) findViewById(transportationImgsId[i]);
            assert transportationImg != null;

            transportationText = findViewById(transportationTextsId[i]);
            assert transportationText != null;

            if (transportations.length <= i) {
                transportationImg.setVisibility(View.GONE);
                transportationText.setVisibility(View.GONE);
                continue;
            }

            Route.Transportation transportation = transportations[i];
            assert transportation != null;

            String transportationImageUrl = transportation.getImageUrl();
            // The icon is loaded from its URL asynchronously, so binding does not wait on the
            // image.
            transportationImg.setBitmapAsync(transportationImageUrl, false);
            transportationImg.setVisibility(View.VISIBLE);

            TextView durationText = (TextView) transportationText.findViewById(R.id.duration);
            assert durationText != null;

            long duration = transportation.getDuration();
            // The long duration is narrowed to int for the formatter.
            durationText.setText(Times.formatDuration((int) duration));

            TextView difficultyTextView = (TextView) transportationText.findViewById(R.id.difficulty);
            assert difficultyTextView != null;
            switch (transportation.getDifficulty()) {
                case EASY:
                    difficultyTextView.setText(R.string.easy);
                    difficultyTextView.setTextColor(COLOR_EASY);
                    break;
                case MEDIUM:
                    difficultyTextView.setText(R.string.medium);
                    difficultyTextView.setTextColor(COLOR_MEDIUM);
                    break;
                case HARD:
                    difficultyTextView.setText(R.string.hard);
                    difficultyTextView.setTextColor(COLOR_HARD);
                    break;
                // An unrecognized difficulty clears the label but keeps the previous text color.
                default:
                    difficultyTextView.setText("");
                    break;
            }

            transportationText.setVisibility(View.VISIBLE);
        }

        TextView lengthTextView = (TextView) findViewById(R.id.length);
        assert lengthTextView != null;
        float length = item.getLength();
        // In list mode, the parent of the length view goes INVISIBLE rather than GONE when the
        // length is not positive, so neighbouring views keep their positions; grid mode only
        // blanks the text.
        if (length > 0) {
            if (!mGrid) {
                View parent = (View) lengthTextView.getParent();
                assert parent != null;
                parent.setVisibility(View.VISIBLE);
            }
            lengthTextView.setText(Locations.formatDistance(length));
        } else {
            if (!mGrid) {
                View parent = (View) lengthTextView.getParent();
                assert parent != null;
                parent.setVisibility(View.INVISIBLE);
            }
            lengthTextView.setText("");
        }

        // Only list rows are striped. Highlight wins first; then odd positions take the source's
        // alternate color and even ones white, so position 3 gets the alternate color and position
        // 4 white.
        if (!mGrid) {
            if (highlight) {
                setBackgroundColor(-723724);
            } else if (position % 2 != 0) {
                setBackgroundColor(App.Colors.ALTERNATE.getColor(source));
            } else {
                setBackgroundColor(Color.WHITE);
            }
        }

    }

}
