/*
 * Base view for one listing entry; it wraps a single inflated layout child and binds an
 * Item.Overview into it. A caller constructs it, calls inflate once to add the grid or list
 * layout, then calls link for each item shown. link forwards to doLink, which fills the title,
 * subtitle, deals, rating, location, label ratings, image and background through overridable
 * hooks. Subclasses change the output by overriding those hooks or doLink itself. The same
 * instance can be rebound to new items, so each step sets both the shown and the hidden state it
 * may have changed before.
 */
package fr.talrira.ui.views.adapterviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.formatters.Text;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

import java.util.Date;

@SuppressLint("ViewConstructor")
public class ItemAdapterView<T extends Item.Overview> extends ViewGroup {

    /**
     * Chooses between grid and list layouts and drawables; it is fixed for the view's life because
     * the layout is inflated from it.
     */
    protected final boolean mGrid;
    protected final boolean mFixedRowHeight;

    /**
     * Defaults to list mode with fixed row height.
     */
    public ItemAdapterView(@NotNull Context context) {
        this(context, false, true);
    }

    public ItemAdapterView(@NotNull Context context, boolean grid, boolean fixedRowHeight) {
        super(context);
        mGrid = grid;
        mFixedRowHeight = fixedRowHeight;
    }

    public ItemAdapterView<T> inflate() {
        inflate(getContext(), mGrid ? R.layout.listing_grid_item : R.layout.listing_list_item, this);
        return this;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Requires inflate to have added the single child first; the child fills this view's whole
        // bounds in local coordinates.
        View v = getChildAt(0);
        assert v != null;
        v.layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View v = getChildAt(0);
        assert v != null;
        // Passes the parent's specs on unchanged and adopts the child's size, so this group is
        // exactly as large as its one child.
        v.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    /**
     * The cast to T is unchecked, so the caller must pass an item of the overview type this view
     * was built for; a mismatch only fails where a subclass's own doLink receives it.
     */
    public final void link(final Item.Overview item, int position, boolean pager, boolean fixedRowHeight) {
        //noinspection unchecked
        doLink((T) item, position, pager, fixedRowHeight);
    }

    @NotNull
    protected String getName(@NotNull T item) {
        return item.getName();
    }

    /**
     * Formats the start and end times into a date text and capitalises its first letter; when
     * Dates.format returns null the result is null, and doLink then hides the subtitle.
     */
    protected String getSubtitle(@NotNull T item) {
        final long startTime = item.getStartTime();
        final long endTime = item.getEndTime();
        final Resources r = getResources();
        assert r != null;
        final String dates = Dates.format(r, startTime, endTime);
        return (dates == null ? null : Text.capitalizeFirstLetter(dates));
    }

    protected String getLocation(@NotNull T item, @NotNull Resources resources, @NotNull TextView locationView) {
        final String locationName = item.getLocationName();
        // Asks the listener for a location using the current time and one hour in milliseconds;
        // with no location this returns null and the line is hidden, even if the item has a
        // location name.
        final Location location = Locations.LISTENER.getLocation(new Date().getTime(), DateUtils.HOUR_IN_MILLIS);
        if (location == null) {
            return null;
        }
        final float latitude = item.getLatitude();
        final float longitude = item.getLongitude();
        // Items without coordinates (NaN) show only their location name, which may itself be null.
        if (Float.isNaN(latitude) || Float.isNaN(longitude)) {
            return locationName;
        }
        final float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
        final float distance = results[0];
        assert resources != null;
        String text = resources.getString(R.string.distance_away, Locations.formatDistance(distance));
        // The name is truncated to 92 density-independent pixels in the location view's paint. At
        // density 2 that is 184 pixels, so a longer name ends in an ellipsis inside the
        // parentheses after the distance.
        final float textViewWidth = resources.getDisplayMetrics().density * 92;
        if (locationName != null) {
            text += " (" + TextUtils.ellipsize(locationName, locationView.getPaint(), textViewWidth, TextUtils.TruncateAt.END) + ")";
        }
        return text;
    }

    protected float getSubtitleAlpha() {
        return 1f;
    }

    @NotNull
    protected Item.LabelRating[] getLabelRatings(@NotNull T item) {
        return item.getLabelRatings();
    }

    /**
     * Grid and list layouts differ, so each optional view is checked for presence before use.
     */
    protected void doLink(@NotNull T item, int position, boolean pager, boolean fixedRowHeight) {
        final String source = item.getSource();

        final TextView title = (TextView) findViewById(R.id.title);
        assert title != null;
        title.setText(getName(item));

        final TextView subtitle = (TextView) findViewById(R.id.subtitle);
        assert subtitle != null;
        final String description = getSubtitle(item);
        // A null subtitle hides the view; an empty string keeps it visible with no text.
        if (description == null) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(description);
            subtitle.setAlpha(getSubtitleAlpha());
        }
        final View deals = findViewById(R.id.deals);
        if (deals != null) {
            deals.setVisibility(item.hasDeals() ? View.VISIBLE : View.GONE);
        }
        final Resources resources = getResources();
        assert resources != null;

        final ImageView rating = (ImageView) findViewById(R.id.rating);
        if (rating != null) {
            final int imageResourceId = item.getStickerImageResourceId();
            final View ratingsSeparator = findViewById(R.id.ratings_separator);
            final TextView ratingsCount = (TextView) findViewById(R.id.rating_count);
            assert ratingsCount != null;
            // A sticker image takes precedence over the numeric rating and hides the count.
            if (imageResourceId == 0) {
                final int ratingValue = item.getRating();
                if (ratingValue == 0) {
                    // INVISIBLE rather than GONE keeps the rating's space in the layout; the
                    // separator and the count are removed.
                    rating.setVisibility(View.INVISIBLE);
                    if (ratingsSeparator != null) ratingsSeparator.setVisibility(View.GONE);
                    ratingsCount.setVisibility(View.GONE);
                } else {
                    final boolean small = mGrid;
                    rating.setVisibility(View.VISIBLE);
                    if (ratingsSeparator != null) ratingsSeparator.setVisibility(View.VISIBLE);
                    // Only values 1 to 5 have images, and grid mode uses the small variants.
                    switch (ratingValue) {
                        case 1:
                            rating.setImageResource(small ? R.drawable.rating_1_small : R.drawable.rating_1_medium);
                            break;
                        case 2:
                            rating.setImageResource(small ? R.drawable.rating_2_small : R.drawable.rating_2_medium);
                            break;
                        case 3:
                            rating.setImageResource(small ? R.drawable.rating_3_small : R.drawable.rating_3_medium);
                            break;
                        case 4:
                            rating.setImageResource(small ? R.drawable.rating_4_small : R.drawable.rating_4_medium);
                            break;
                        case 5:
                            rating.setImageResource(small ? R.drawable.rating_5_small : R.drawable.rating_5_medium);
                            break;
                    }

                    final int count = item.getRatingCount();
                    if (count == 0) {
                        ratingsCount.setVisibility(View.GONE);
                    } else {
                        ratingsCount.setVisibility(View.VISIBLE);
                        // Grid mode uses the plural resource with the count as both quantity and
                        // argument; list mode shows the bare count, so 12 becomes (12).
                        ratingsCount.setText(
                                mGrid
                                        ? resources.getQuantityString(R.plurals.number_of_ratings, count, count)
                                        : "(" + count + ")");
                    }
                }
            } else {
                ratingsCount.setVisibility(View.GONE);
                rating.setVisibility(View.VISIBLE);
                rating.setImageResource(imageResourceId);
            }
        }
        final TextView location = (TextView) findViewById(R.id.location);
        assert location != null;
        final String distanceText = getLocation(item, resources, location);
        if (distanceText == null) {
            location.setVisibility(View.GONE);
        } else {
            location.setText(distanceText);
            location.setVisibility(View.VISIBLE);
        }

        final TextView labelRatings = (TextView) findViewById(R.id.label_ratings);
        if (labelRatings != null) {
            // Cleared first so a recycled view never shows the previous item's symbols.
            labelRatings.setText(null);
            final Item.LabelRating[] items = getLabelRatings(item);
            if (items.length == 0) {
                labelRatings.setVisibility(View.GONE);
            } else {
                labelRatings.setVisibility(View.VISIBLE);
                final StringBuilder text = new StringBuilder();
                // Each label contributes its image character repeated by its rating, so ratings 3
                // and 1 for characters X and Y yield XXXY; a rating of 0 adds nothing.
                for (final Item.LabelRating labelRating : items) {
                    final char c = labelRating.getImageChar();
                    for (int i = 0, count = labelRating.getRating(); i < count; ++i) {
                        text.append(c);
                    }
                }
                labelRatings.setText(text.toString());
            }
        }
        final RequestFixedWidthImageView image = (RequestFixedWidthImageView) findViewById(R.id.image);
        assert image != null;
        loadImage(image, item);

        // Only list mode changes the background: pager rows get the fixed grey, odd positions the
        // source's alternate colour and even positions white.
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

    /**
     * Fallback used by loadImage; subclasses may replace it with a local resource.
     */
    protected void loadDefaultImage(@NotNull RequestFixedWidthImageView image) {
        image.setBitmapAsync(App.Images.DEFAULT.getUrl(), false);
    }

    protected void loadImage(@NotNull RequestFixedWidthImageView image, @NotNull T item) {
        final String imageUrl = item.getImageUrl();
        // Clearing the old drawable before the asynchronous load keeps a recycled view from
        // showing the previous item's image in the meantime.
        image.setImageDrawable(null);
        // A null or empty URL, or one ending in a slash, counts as having no image and loads the
        // default; the second argument to setBitmapAsync differs between the two calls.
        if (imageUrl == null || imageUrl.length() == 0 || imageUrl.endsWith("/")) {
            loadDefaultImage(image);
        } else {
            image.setBitmapAsync(imageUrl, true);
        }
    }
}
