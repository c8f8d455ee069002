/*
 * Binds a point of interest on a route into a list row or grid cell. For a stage, the image and an
 * optional sticker come from its linked Sheet overviews. Without a sheet image, a map pin from
 * getPin is shown instead. Depending on the layout, the row shows one icon per kind of linked
 * content or a single "more" indicator. It also shows the distance from the current location and
 * applies the striped list background. getPin picks the pin: start, finish or plain stage bitmap,
 * coloured by track on multi-track routes, or a fixed resource pin for other points.
 */
package fr.talrira.ui.views.adapterviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.Picture;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.ui.R;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

@SuppressLint("ViewConstructor")
public class PointOfInterestItemAdapterView extends ItemAdapterView<Route.PointOfInterestItem>
{
    public PointOfInterestItemAdapterView(@NotNull final Context context, final boolean grid, final boolean fixedRowHeight)
    {
        super(context, grid, fixedRowHeight);
    }


    @Override
    public PointOfInterestItemAdapterView inflate()
    {
        // Grid mode reuses the generic item layout and list mode uses the point-of-interest
        // layout, so which optional views exist depends on this choice.
        inflate(getContext(), mGrid ? R.layout.listing_grid_item : R.layout.listing_list_poi, this);
        return this;
    }


    @Override
    protected float getSubtitleAlpha()
    {
        return 1f;
    }


    @NotNull
    protected Item.LabelRating[] getLabelRatings(@NotNull final Pdf.Overview item)
    {
        return new Item.LabelRating[0];
    }


    @Override
    protected void doLink(@NotNull final Route.PointOfInterestItem item, final int position, final boolean pager, final boolean fixedRowHeight) {
        final ImageView textPOI = (ImageView) findViewById(R.id.poi_text);
        assert textPOI != null;
        
        
        final ImageView picturePOI = (ImageView) findViewById(R.id.poi_picture);
        final ImageView audioPOI = (ImageView) findViewById(R.id.poi_audio);
        final ImageView videoPOI = (ImageView) findViewById(R.id.poi_video);
        final ImageView quizPOI = (ImageView) findViewById(R.id.poi_quiz);
        final ImageView sheetPOI = (ImageView) findViewById(R.id.poi_sheet);
        final TextView more = (TextView) findViewById(R.id.poi_more);
        final TextView textView = (TextView) findViewById(R.id.title);
        assert textView != null;
        textView.setText(item.getName());

        final RequestFixedWidthImageView imageView = (RequestFixedWidthImageView) findViewById(R.id.image);
        assert imageView != null;
        final TextView distanceView = (TextView) findViewById(R.id.location);
        assert distanceView != null;
        final RequestFixedWidthImageView stickerView = (RequestFixedWidthImageView) findViewById(R.id.linked_sheet_sticker);
        boolean foundImage = false;
        boolean foundSticker = false;
        final Route.PointOfInterest poi = item.getPointOfInterest();

        // Only stages look through their linked items for artwork. Every Sheet overview with an
        // image URL starts a load into the same image view, and every one with a sticker URL does
        // the same for the sticker view. foundImage and foundSticker record whether any load
        // started.
        if (poi instanceof Route.Stage)
        {
            final Item[] items = poi.getItems();

            if (items.length > 0) {
                for (final Item i : items) {
                    if (i instanceof Sheet.Overview) {
                        final String url = ((Sheet.Overview) i).getImageUrl();

                        if (url != null) {
                            // Resetting the resource clears the old picture before the
                            // asynchronous load.
                            imageView.setImageResource(0);
                            imageView.setBitmapAsync(url, true);
                            foundImage = true;
                        }

                        final String stickerUrl = ((Sheet.Overview) i).getStickerUrl();

                        if ((stickerUrl != null) && (stickerView != null)) {
                            // The sticker view exists only in some layouts, so the sticker is
                            // loaded only when the current layout has it.
                            assert stickerView != null;
                            stickerView.setImageResource(0);
                            stickerView.setBitmapAsync(stickerUrl, false);
                            foundSticker = true;
                        }
                    }
                }
            }
        }

        // Hides the sticker when no linked sheet supplied one, so a reused view drops an old
        // sticker.
        if (stickerView != null)
            stickerView.setVisibility(foundSticker ? View.VISIBLE : View.GONE);

        // With no sheet image, the pin is shown instead: a generated bitmap for stages or a
        // drawable resource for other points.
        if (!foundImage)
        {
            final MapViewV2.MapAdapter.AnchoredDrawable drawable = getPin(poi, item.getRoute());

            if (drawable.bitmap != null)
                imageView.setImageBitmap(drawable.bitmap);

            else
                imageView.setImageResource(drawable.drawableRes);
        }

        // A layout without the "more" view shows one icon per content type. A layout with it shows
        // only that indicator, and only when the point has linked items.
        if (more == null)
        {
            boolean text = false;
            boolean picture = false;
            boolean audio = false;
            boolean video = false;
            boolean quiz = false;
            boolean sheet = false;

            for (final Item i : item.getPointOfInterest().getItems())
            {
                // Each flag turns true at the first item of its type. Because of the else-if
                // chain, a type already found is skipped and the item is tested against the
                // remaining types.
                if (!text && (i instanceof Message))
                    text = true;

                else if (!picture && (i instanceof Pictures))
                    picture = true;

                else if (!audio && (i instanceof Audio))
                    audio = true;

                else if (!video && (i instanceof Video))
                    video = true;

                else if (!quiz && (i instanceof Quiz))
                    quiz = true;

                else if (!sheet && (i instanceof Sheet))
                    sheet = true;
            }

            textPOI.setVisibility(text ? View.VISIBLE : View.GONE);
            picturePOI.setVisibility(picture ? View.VISIBLE : View.GONE);
            audioPOI.setVisibility(audio ? View.VISIBLE : View.GONE);
            videoPOI.setVisibility(video ? View.VISIBLE : View.GONE);
            quizPOI.setVisibility(quiz ? View.VISIBLE : View.GONE);
            sheetPOI.setVisibility(sheet ? View.VISIBLE : View.GONE);
        }
        else
        {
            more.setVisibility((poi.getItems().length == 0) ? View.GONE : View.VISIBLE);
        }

        final Location currentLocation = Locations.LISTENER.getLocationOrOverride();
        final float latitude = item.getLatitude();
        final float longitude = item.getLongitude();
        final float[] results = new float[1];
        // Distance in metres from the current or overridden location to the item's coordinates,
        // formatted into the distance_away string.
        Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), latitude, longitude, results);
        final float distance = results[0];
        final Resources resources = getResources();
        final String distanceText = resources.getString(R.string.distance_away, Locations.formatDistance(distance));
        distanceView.setText(distanceText);

        if (!mGrid)
        {
            // Same striping rule as the other rows, but the alternate colour is looked up for the
            // app's source rather than an item source.
            if (pager)
                setBackgroundColor(0xFFF4F4F4);

            else if (position % 2 != 0)
                setBackgroundColor(App.Colors.ALTERNATE.getColor(App.get().getSource()));

            else
                setBackgroundColor(0xFFFFFFFF);
        }
    }

    protected String getSubtitle(@NotNull final Picture.Overview item)
    {
        return null;
    }

    /**
     * Stages get a bitmap pin carrying the stage label and special flag: a start, finish or plain
     * stage pin. Any other point gets the fixed POI pin. With no route, a stage gets a plain
     * uncoloured stage pin.
     */
    public MapViewV2.MapAdapter.AnchoredDrawable getPin(@NotNull final Route.PointOfInterest poi, final Route.Detailed route)
    {
        final MapViewV2.MapAdapter.AnchoredDrawable drawable;
        final String source = App.get().getSource();

        if (poi instanceof Route.Stage)
        {
            final Route.Stage stage = (Route.Stage) poi;
            int color = 0;

            if (route != null)
            {
                Route.PointOfInterest first = null;
                Route.PointOfInterest last = null;

                // first becomes the first point of the first non-empty track, and last the last
                // point of the last non-empty track. For example, tracks [s1, s2], [], [s3, s4]
                // give first s1 and last s4.
                for (final Route.Track track : route.getTracks())
                {
                    final Route.PointOfInterest[] pois = track.getPointsOfInterest();

                    if (pois.length != 0)
                    {
                        if (first == null)
                            first = pois[0];

                        last = pois[pois.length - 1];
                    }
                }

                // Multi-track routes colour the stage pin with its track's colour
                if (route.getTracks().length > 1)
                {
                    // Finds the track holding this point, matching by reference or by id, and
                    // takes its colour. Color stays 0 on single-track routes or when no track
                    // holds the point.
                    for (final Route.Track track : route.getTracks())
                    {
                        final Route.PointOfInterest[] pois = track.getPointsOfInterest();

                        if (pois.length != 0)
                        {
                            for (final Route.PointOfInterest p : pois)
                            {
                                if ((p == poi) || p.getId().equals(poi.getId()))
                                {
                                    color = track.getColor();
                                    break;
                                }
                            }

                            if (color != 0)
                                break;
                        }
                    }
                }

                // The start check runs before the finish check, so a route whose first and last
                // points are the same gets the start pin.
                if ((first != null) && poi.getId().equals(first.getId()))
                    drawable = new MapViewV2.MapAdapter.AnchoredDrawable(MapView.Pin.STAGE_START.createBitmap(source, color, stage.getLabel(), false, stage.isSpecial()), 0.5f, 1f);

                else if ((last != null) && poi.getId().equals(last.getId()))
                    drawable = new MapViewV2.MapAdapter.AnchoredDrawable(MapView.Pin.STAGE_FINISH.createBitmap(source, color, stage.getLabel(), false, stage.isSpecial()), 0.5f, 1f);

                else
                    drawable = new MapViewV2.MapAdapter.AnchoredDrawable(MapView.Pin.STAGE.createBitmap(source, color, stage.getLabel(), false, stage.isSpecial()), 0.5f, 1f);
            }

            else
            {
                drawable = new MapViewV2.MapAdapter.AnchoredDrawable(MapView.Pin.STAGE.createBitmap(source, color, stage.getLabel(), false, stage.isSpecial()), 0.5f, 1f);
            }
        }

        else
        {
            drawable = new MapViewV2.MapAdapter.AnchoredDrawable(R.drawable.ic_pin_poi, 0.5f, 1f);
        }

        return drawable;
    }
}
