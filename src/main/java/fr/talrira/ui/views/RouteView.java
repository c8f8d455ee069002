/*
 * Fills a scrollable detail screen for a route from a Route.Detailed. It colors the banner by
 * source and draws every track on a disabled map preview. It then fills three transportation
 * slots, length, rating, bookmark, a short comment list, the description and a list of points of
 * interest. The Adapter flattens the points of all tracks into one array, adding start and finish
 * entries when coordinates exist, and serves both the map markers and the list rows. The
 * constructor inflates the layout and fills it before adding it as the only child. The public
 * updateLayout refills that child in place, so each section first clears what an earlier call
 * added. Taps open dialog fragments through the helper fragment, with their arguments in a Bundle.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Times;
import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.AllCommentsFragment;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.NewCommentFragment;
import fr.talrira.ui.fragments.PointOfInterestFragment;
import fr.talrira.ui.fragments.RouteMapFragment;
import fr.talrira.ui.views.helpers.CommentView;
import fr.talrira.ui.views.helpers.MapView;
import fr.talrira.ui.widgets.BookmarkImageView;
import fr.talrira.ui.widgets.MapViewV2;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

/**
 * A scrollable view containing the details of a tour or a route. It displays a map, and, if
 * applicable, the list of points of interest.
 */
@SuppressLint("ViewConstructor")
public class RouteView extends ScrollView implements UpdatableView<Route.Detailed> {

    private int mRequestId = 0;

    /**
     * Constructs a new view.
     * @param context the Android context
     * @param route the route or tour to display
     * @param fragment a fragment to help, most notably for callbacks
     */
    public RouteView(@NotNull Context context, @NotNull Route.Detailed route,
                     @NotNull ItemFragment<?> fragment) {
        super(context);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Fill-viewport makes the child stretch to the full height when the route content is
        // shorter than the screen.
        setFillViewport(true);
        setSaveEnabled(true);
        // A fixed id together with setSaveEnabled lets the framework save and restore this view's
        // state when it is recreated.
        setId(R.id.route);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with this view as parent only for layout params and not attached, so
        // updateLayout can fill it before addView below makes it the single child that the public
        // updateLayout later finds at index 0.
        View layout = inflater.inflate(R.layout.route, this, false);
        assert layout != null;
        layout.scrollTo(0,  0);
        updateLayout(context, route, fragment, layout);
        addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void updateLayout(@NotNull Context context, @NotNull Route.Detailed route,
                             @NotNull ItemFragment<?> fragment) {
        // Reuses the layout the constructor inflated, which is this scroll view's only child;
        // repeated calls refresh the same views in place.
        updateLayout(context, route, fragment, getChildAt(0));
    }

    private void updateLayout(@NotNull Context context, @NotNull final Route.Detailed route,
                              @NotNull final ItemFragment<?> fragment, @NotNull View layout) {
        route.getFullId();
        final String source = route.getSource();
        LayoutInflater inflater = LayoutInflater.from(context);

        Resources resources = getResources();
        assert resources != null;

        // Both colors are looked up per route source, so routes from different sources get
        // different banner, title and button tints.
        int mainColor = App.Colors.MAIN.getColor(source);
        int titleColor = App.Colors.NAVIGATION_FOREGROUND.getColor(source);

        // Color the top banner with the main color of the source.
        View topBanner = layout.findViewById(R.id.top_banner);
        assert topBanner != null;
        topBanner.setBackgroundColor(mainColor);

        // Display the route name
        TextView title = (TextView) layout.findViewById(R.id.title);
        assert title != null;
        title.setText(route.getName());

        // Map
        Adapter adapter = new Adapter(route, fragment);
        ViewGroup mapContainer = (ViewGroup) layout.findViewById(R.id.route_map_container);
        assert mapContainer != null;
        ViewGroup mapButton = (ViewGroup) mapContainer.findViewById(R.id.route_map_button);
        assert mapButton != null;
        // The embedded map is only a preview; tapping the button opens a RouteMapFragment dialog
        // whose arguments hold the route, shown through the helper fragment's child fragment
        // manager.
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                Bundle args = new Bundle();

                RouteMapFragment.saveToBundle(args, route);
                FragmentManager manager = fragment.getChildFragmentManager();
                RouteMapFragment fragmentDialog = new RouteMapFragment();
                fragmentDialog.setArguments(args);
                fragmentDialog.show(manager, "ROUTE_MAP_DIALOG");
            }
        });
        // The button's first child is taken to be its label TextView; the cast depends on that
        // order in the layout.
        TextView text = (TextView) mapButton.getChildAt(0);
        text.setTextColor(titleColor);
        // The map is taken to be the container's first child; the unchecked cast relies on the
        // layout.
        MapViewV2<Route.PointOfInterest> mapView = (MapViewV2<Route.PointOfInterest>)mapContainer.getChildAt(0);
        assert mapView != null;
        mapView.setSaveEnabled(true);
        float width = resources.getDimension(R.dimen.route_line_width);
        // Shapes from an earlier call are removed first, so repeated updates do not stack
        // duplicate tracks.
        mapView.clearShapes();
        // Each track becomes its own polyline in the track's color, with the route_line_width
        // dimension as width, which getDimension returns in pixels.
        for (Route.Track track : route.getTracks()) {
            PolylineOptions polyline = new PolylineOptions().color(track.getColor()).width(width);
            for (Locations.Coordinates coordinates : track.getCoordinates()) {
                polyline.add(new LatLng(coordinates.latitude, coordinates.longitude));
            }
            mapView.addShape(polyline, true);
        }
        // The same adapter instance later builds the point-of-interest rows, so the marker numbers
        // on the map and the pins in the list come from one source.
        mapView.setAdapter(adapter);
        // Compass and my-location are turned off and the view is disabled after setup, leaving the
        // map button as the way to open the full map.
        mapView.setCompass(false);
        mapView.setMyLocationEnabled(false);
        mapView.fit(false);
        mapView.setEnabled(false);

        // Display informations (transportations, duration, length and rating).
        final int[] imagesIds = new int[] { R.id.transportation_img1, R.id.transportation_img2,
                R.id.transportation_img3 };
        final int[] viewsIds = new int[] { R.id.transportation_text1, R.id.transportation_text2,
                R.id.transportation_text3 };

        // The layout holds exactly three fixed slots, each pairing an image id with the text
        // container id at the same index.
        Route.Transportation[] array = route.getTransportations();
        // Slots past the end of the array are hidden and entries past the third are ignored.
        // Example: two transportations fill slots 0 and 1, and slot 2 has both its image and its
        // text set to GONE.
        for (int i = 0; i < 3; ++i) {
            RequestFixedWidthImageView imageView =
                    (RequestFixedWidthImageView) layout.findViewById(imagesIds[i]);
            assert imageView != null;
            View view = layout.findViewById(viewsIds[i]);
            assert view != null;

            if (array.length <= i) {
                imageView.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                continue;
            }
            Route.Transportation transportation = array[i];
            assert transportation != null;

            // Transportation mode
            imageView.setBitmapAsync(transportation.getImageUrl(), false);
            // The image loads asynchronously from the mode's URL just above, while the slot is
            // made visible at once.
            imageView.setVisibility(View.VISIBLE);
            // Time
            TextView duration = (TextView) view.findViewById(R.id.duration);
            assert duration != null;
            duration.setText(Times.formatDuration(transportation.getDuration()));
            // Difficulty
            TextView difficulty = (TextView) view.findViewById(R.id.difficulty);
            assert difficulty != null;
            // Any difficulty other than the three known values clears the text, so a refreshed
            // slot does not keep the label of an earlier route.
            switch (transportation.getDifficulty()) {
                case EASY:
                    difficulty.setText(R.string.easy);
                    break;
                case MEDIUM:
                    difficulty.setText(R.string.medium);
                    break;
                case HARD:
                    difficulty.setText(R.string.hard);
                    break;
                default:
                    difficulty.setText("");
            }
            view.setVisibility(View.VISIBLE);
        }

        TextView length = (TextView) layout.findViewById(R.id.length);
        assert length != null;

        // Visibility is applied to the parent, so the label and the value hide together.
        View lengthParent = (View) length.getParent();
        assert lengthParent != null;

        // Length
        float len = route.getLength();
        if (len > 0f) {
            lengthParent.setVisibility(View.VISIBLE);
            length.setText(Locations.formatDistance(len));
        } else {
            // Kept INVISIBLE rather than GONE so that it still takes its space in the layout.
            lengthParent.setVisibility(View.INVISIBLE);
            length.setText("");
        }

        // Bookmark
        BookmarkImageView bookmark = (BookmarkImageView) layout.findViewById(R.id.bookmark);
        assert bookmark != null;
        bookmark.setItem(route.simplify());
        // Rating
        ImageView rating = (ImageView) layout.findViewById(R.id.rating);
        assert rating != null;

        TextView ratings = (TextView) layout.findViewById(R.id.rating_count);
        assert ratings != null;

        // The rating image and the count share one parent, which is shown or hidden as a unit.
        View ratingContainer = (View) rating.getParent();
        assert ratingContainer != null;

        int score = route.getRating();
        // A score of zero hides the rating. Scores 1 to 5 pick the matching small drawable. Any
        // other score leaves the image unchanged while still showing the container.
        if (score == 0) {
            // No rating
            ratingContainer.setVisibility(View.GONE);
        } else {
            ratingContainer.setVisibility(View.VISIBLE);
            switch (score) {
                case 1:
                    rating.setImageResource(R.drawable.rating_1_small);
                    break;
                case 2:
                    rating.setImageResource(R.drawable.rating_2_small);
                    break;
                case 3:
                    rating.setImageResource(R.drawable.rating_3_small);
                    break;
                case 4:
                    rating.setImageResource(R.drawable.rating_4_small);
                    break;
                case 5:
                    rating.setImageResource(R.drawable.rating_5_small);
                    break;
            }
            // Even with a score, a zero rating count hides the container again, so a rating only
            // appears when both are non-zero. Example: score 4 with count 12 shows the four-star
            // image and "(12)".
            int count = route.getRatingCount();
            if (count == 0) {
                ratingContainer.setVisibility(View.GONE);
            } else {
                ratingContainer.setVisibility(View.VISIBLE);
                ratings.setText("(" + count + ")");
            }
        }

        // Read once and used both for the quick rating bar and for the comment list below.
        boolean commentsDisabled = App.Options.COMMENTS_DISABLED.get();

        // Display a simplified rating bar if comments are not disabled.
        final View commentBar = layout.findViewById(R.id.new_comment_rating);
        assert commentBar != null;
        final View commentBarText = layout.findViewById(R.id.new_comment_rating_text);
        assert commentBarText != null;

        if (commentsDisabled) {
            commentBar.setVisibility(View.GONE);
            commentBarText.setVisibility(View.GONE);
        } else {
            commentBar.setVisibility(View.VISIBLE);
            final View comment1 = commentBar.findViewById(R.id.new_comment_rating_1);
            assert comment1 != null;
            final View comment2 = commentBar.findViewById(R.id.new_comment_rating_2);
            assert comment2 != null;
            final View comment3 = commentBar.findViewById(R.id.new_comment_rating_3);
            assert comment3 != null;
            final View comment4 = commentBar.findViewById(R.id.new_comment_rating_4);
            assert comment4 != null;
            final View comment5 = commentBar.findViewById(R.id.new_comment_rating_5);
            assert comment5 != null;

            View.OnClickListener commentListener = new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    // Maps the tapped star view to a score by reference comparison; any view other
                    // than the first four counts as 5.
                    int n = v == comment1 ? 1 :
                            (v == comment2 ? 2 :
                                    (v == comment3 ? 3 :
                                            (v == comment4 ? 4 : 5)));

                    Bundle args = new Bundle();

                    // The new-comment dialog receives the route's full id, its name as reference
                    // and the tapped score as the preset rating.
                    args.putString("FULLID", route.getFullId());
                    args.putString("REFERENCE", route.getName());
                    args.putInt("SCORE", n);
                    FragmentManager manager = fragment.getChildFragmentManager();
                    NewCommentFragment fragmentDialog = new NewCommentFragment();
                    fragmentDialog.setArguments(args);
                    fragmentDialog.show(manager, "NEW_COMMENT_DIALOG");
                }
            };
            comment1.setOnClickListener(commentListener);
            comment2.setOnClickListener(commentListener);
            comment3.setOnClickListener(commentListener);
            comment4.setOnClickListener(commentListener);
            comment5.setOnClickListener(commentListener);
        }

        // Comments
        ViewGroup commentsView = (ViewGroup) layout.findViewById(R.id.route_comments);
        assert commentsView != null;

        // Keeps the first and last children of the comments group, which are taken as fixed header
        // and footer parts, and removes everything between them. Example: with title, two comments
        // and footer, the view at index 2 goes, then the one at index 1, leaving two children.
        while (commentsView.getChildCount() > 2) {
            commentsView.removeViewAt(commentsView.getChildCount() - 2);
        }
        final Item.Comment[] comments = route.getComments();
        // The whole section is hidden when the route has no comments or when comments are
        // disabled.
        if (comments.length == 0 || commentsDisabled) {
            commentsView.setVisibility(View.GONE);
        } else {
            commentsView.setVisibility(View.VISIBLE);
            TextView commentsTitleView = (TextView) commentsView.findViewById(R.id.route_comments_title);
            assert commentsTitleView != null;
            commentsTitleView.setTextColor(titleColor);
            View addButton = commentsView.findViewById(R.id.route_comments_add);
            if (addButton != null) {
                Drawable addDrawable = addButton.getBackground();
                assert addDrawable != null;
                // SRC_ATOP tints the button background with the source's main color while keeping
                // the drawable's own shape.
                addDrawable.setColorFilter(new PorterDuffColorFilter(mainColor,
                        PorterDuff.Mode.SRC_ATOP));
            }
            TextView allButton = (TextView) commentsView.findViewById(R.id.route_comments_all);
            if (allButton != null) {
                Drawable allDrawable = allButton.getBackground();
                assert allDrawable != null;
                allDrawable.setColorFilter(new PorterDuffColorFilter(mainColor,
                        PorterDuff.Mode.SRC_ATOP));
            }

            // Because n is incremented before the check, the loop adds at most two comments, and n
            // reaches 3 only when a third comment exists. Example: two comments leave n at 2 and
            // the see-all button hidden; five comments add two views, stop at n 3 and show it.
            int n = 0;
            for (Item.Comment comment : comments) {
                if (++n == 3) {
                    break;
                }
                View commentView = CommentView.createCommentView(route.getName(), comment, inflater, commentsView,
                        resources, mainColor, titleColor);
                // Inserted before the last child, so new comments stay above the footer that the
                // cleanup loop keeps.
                commentsView.addView(commentView, commentsView.getChildCount() - 1);
            }

            if (addButton != null) {
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NotNull View v) {
                        Bundle args = new Bundle();

                        args.putString("FULLID", route.getFullId());
                        args.putString("REFERENCE", route.getName());
                        // Opens the same dialog as the rating bar, with the score preset to 5.
                        args.putInt("SCORE", 5);
                        FragmentManager manager = fragment.getChildFragmentManager();
                        NewCommentFragment fragmentDialog = new NewCommentFragment();
                        fragmentDialog.setArguments(args);
                        fragmentDialog.show(manager, "NEW_COMMENT_DIALOG");
                    }
                });
            }

            if (allButton != null) {
                // The label shows the route's rating count, not the length of the comment array.
                allButton.setVisibility(n == 3 ? View.VISIBLE : View.GONE);
                allButton.setText(context.getString(R.string.see_all_comments) + " (" +
                        route.getRatingCount() + ")");
                allButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NotNull View v) {
                        // An analytics event is posted before the dialog opens; the dialog
                        // receives the full comment array, not just the two shown inline.
                        App.Analytics.Tracker.postEvent(route, App.Analytics.Action.READ_COMMENTS);
                        Bundle args = new Bundle();
                        AllCommentsFragment.saveToBundle(args, route.getName(), route.getSource(),
                                comments);
                        FragmentManager manager = fragment.getChildFragmentManager();
                        AllCommentsFragment fragmentDialog = new AllCommentsFragment();
                        fragmentDialog.setArguments(args);
                        fragmentDialog.show(manager, "ALL_COMMENTS_DIALOG");
                    }
                });
            }
        }

        // Description
        View descriptionView = layout.findViewById(R.id.route_description);
        assert descriptionView != null;

        String description = route.getLongDescription();
        // A null or empty description hides the whole section, title included.
        if (description == null || description.length() == 0) {
            descriptionView.setVisibility(View.GONE);
        } else {
            TextView titleView = (TextView) descriptionView.findViewById(R.id.route_description_title);
            assert titleView != null;
            descriptionView.setVisibility(View.VISIBLE);
            TextView textView = (TextView) descriptionView.findViewById(R.id.route_description_text);
            assert textView != null;
            titleView.setTextColor(titleColor);
            textView.setText(description);
        }

        // Points of interest
        final ViewGroup poiContainer = (ViewGroup) layout.findViewById(R.id.route_list_pois);
        assert poiContainer != null;
        // Rows from an earlier call are dropped before the adapter's rows are added again.
        poiContainer.removeAllViews();
        TextView poiContainerTitle = (TextView) layout.findViewById(R.id.route_pois_title);
        assert poiContainerTitle != null;
        poiContainerTitle.setTextColor(mainColor);

        // Row height is 84 dp converted to pixels and rounded; a density of 2.0 gives 168 pixels
        // and 1.5 gives 126.
        int dp84 = Math.round(resources.getDisplayMetrics().density * 84f);
        int n = adapter.getCount();
        // With coordinates, n includes the start and finish entries, so n > 2 means at least one
        // real point of interest. Without coordinates, n counts only real points, so n > 0 is
        // enough. The rows below are built either way.
        boolean hasPois = adapter.mNoCoordinates ? n > 0 : n > 2;
        poiContainerTitle.setVisibility(hasPois ? View.VISIBLE : View.GONE);
        poiContainer.setVisibility(hasPois ? View.VISIBLE : View.GONE);
        // A row is built for every adapter entry, including start and finish when the route has
        // coordinates, even while the list is hidden.
        for (int i = 0; i < n; ++i) {
            final Route.PointOfInterest poi = adapter.getItem(i);
            View poiView = adapter.getView(i, null, poiContainer);
            assert poiView != null;

            // Full opacity and the stateful background are applied to each row here, on top of
            // what the row layout defines.
            poiView.setAlpha(1f);
            poiView.setBackgroundResource(R.drawable.stateful);
            poiContainer.addView(poiView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp84));

            // For each point of interest, click on the view of the list will open a dialog
            // fragment so one can view the details of the point of interest.
            poiView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    // This listener replaces the one getPagerView set on the row. A tap opens the
                    // point-of-interest dialog through the child fragment manager, and only for
                    // points that carry items. The start and finish entries return no items, so
                    // tapping them does nothing.
                    if (poi.getItems().length > 0) {
                        Bundle args = new Bundle();

                        PointOfInterestFragment.saveToBundle(args, route, poi.getId(), false);
                        FragmentManager manager = fragment.getChildFragmentManager();
                        PointOfInterestFragment fragmentDialog = new PointOfInterestFragment();
                        fragmentDialog.setArguments(args);
                        fragmentDialog.show(manager, "POI_DIALOG");
                    }
                }
            });
        }
    }

    /**
     * Flattens the points of interest of all tracks, in track order, into an array that only the
     * constructor writes. It exposes that array as a ListAdapter for rows and as a map adapter for
     * markers. When any track has coordinates, index 0 is a start entry and the last index is a
     * finish entry; otherwise the array holds only the real points.
     */
    private static class Adapter implements ListAdapter, MapViewV2.MapAdapter<Route.PointOfInterest> {

        private final String mSource;
        private final Route.Detailed mRoute;
        /**
         * True when no track has any coordinate; it decides whether start and finish entries exist
         * and how marker numbers are offset.
         */
        private final boolean mNoCoordinates;
        private final Route.PointOfInterest[] mItems;
        /**
         * Holds observers registered through the ListAdapter interface; notifyDataSetChanged
         * relays a change signal to all of them.
         */
        private final DataSetObservable mDataSetObservable = new DataSetObservable();
        private final ItemFragment<?> mFragment;

        public Adapter(@NotNull Route.Detailed route, @NotNull ItemFragment<?> fragment) {
            super();
            mFragment = fragment;
            mRoute = route;
            mSource = route.getSource();

            Route.Track[] tracks = route.getTracks();
            // A first pass counts points and coordinates across all tracks to size the flat array;
            // a second pass copies each track's points right after those of the previous track.
            int poiCount = 0;
            int coordinateCount = 0;

            for (Route.Track track : tracks) {
                poiCount += track.getPointsOfInterest().length;
                coordinateCount += track.getCoordinates().length;
            }

            Route.PointOfInterest[] pois = new Route.PointOfInterest[poiCount];
            poiCount = 0;

            for (Route.Track track : tracks) {
                Route.PointOfInterest[] arr = track.getPointsOfInterest();
                System.arraycopy(arr, 0, pois, poiCount, arr.length);
                poiCount += arr.length;
            }

            // Coordinates are counted over all tracks, so a single track with coordinates is
            // enough to add start and finish entries.
            mNoCoordinates = coordinateCount == 0;

            // With coordinates, a start and a finish pseudo point surround the points of interest.
            mItems = new Route.PointOfInterest[mNoCoordinates ? pois.length : pois.length + 2];
            // Example: tracks with 2 and 3 points and some coordinates give 7 entries, with start
            // at 0, the five points at 1 to 5 and finish at 6.
            if (mNoCoordinates) {
                System.arraycopy(pois, 0, mItems, 0, pois.length);
            } else {
                System.arraycopy(pois, 0, mItems, 1, pois.length);
            }
            if (!mNoCoordinates) {
                final String start = App.get().getString(R.string.route_start);
                final String finish = App.get().getString(R.string.route_end);

                // Start takes the first coordinate of the first track and finish the last
                // coordinate of the last track, so each of those two tracks needs at least one
                // coordinate.
                final Locations.Coordinates first = tracks[0].getCoordinates()[0];
                Locations.Coordinates[] coords = tracks[tracks.length - 1].getCoordinates();
                final Locations.Coordinates last = coords[coords.length - 1];

                // The start entry is an anonymous point whose id is "start", whose name comes from
                // a string resource, whose position is the first coordinate, and whose item list
                // is empty, so its row shows no content icons.
                mItems[0] = new Route.PointOfInterest() {

                    @Override
                    public @NotNull String getId() {
                        return "start";
                    }

                    @Override
                    public @NotNull String getName() {
                        return start;
                    }

                    @Override
                    public float getLatitude() {
                        return first.latitude;
                    }

                    @Override
                    public float getLongitude() {
                        return first.longitude;
                    }

                    @Override
                    public @NotNull Item[] getItems() {
                        return new Item[0];
                    }

                    @Override
                    public int getTriggerDistance() {
                        return 30;
                    }
                };

                // The finish entry mirrors the start entry at the last index, with id "finish" and
                // the last coordinate.
                mItems[pois.length + 1] = new Route.PointOfInterest() {

                    @Override
                    public @NotNull String getId() {
                        return "finish";
                    }

                    @Override
                    public @NotNull String getName() {
                        return finish;
                    }

                    @Override
                    public float getLatitude() {
                        return last.latitude;
                    }

                    @Override
                    public float getLongitude() {
                        return last.longitude;
                    }

                    @Override
                    public @NotNull Item[] getItems() {
                        return new Item[0];
                    }

                    @Override
                    public int getTriggerDistance() {
                        return 30;
                    }
                };
            }
        }

        /**
         * Linear search by reference identity, not equals; returns -1 for a point that is not one
         * of this adapter's entries.
         */
        public int indexOf(Route.PointOfInterest item) {
            for (int i = 0, n = mItems.length; i < n; ++i) {
                if (mItems[i] == item) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getMarkerHeight() {
            return 0;
        }

        @Override
        public int getMarkerAreaBottomPadding() {
            return 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        public void notifyDataSetChanged() {
            mDataSetObservable.notifyChanged();
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Locations.Coordinates getCoordinates(int index) {
            // The position form delegates to the item form, so both apply the same NaN check.
            return getCoordinates(getItem(index));
        }

        @Override
        public Locations.Coordinates getCoordinates(@NotNull Route.PointOfInterest item) {
            // Returns null when either coordinate is NaN; the longitude is only read once the
            // latitude is a number.
            float latitude = item.getLatitude();
            if (!Float.isNaN(latitude)) {
                float longitude = item.getLongitude();
                if (!Float.isNaN(longitude)) {
                    return new Locations.Coordinates(latitude, longitude);
                }
            }
            return null;
        }

        @Override
        public MapViewV2.MapAdapter.AnchoredDrawable getMarkerItemDrawable(
                @NotNull Route.PointOfInterest item, boolean selected) {
            // The marker depends on the entry's position: start and finish pins at the two ends
            // when coordinates exist, otherwise a numbered default pin.
            int index = indexOf(item);

            if (index == 0 && !mNoCoordinates) {
                Bitmap bitmap = MapView.Pin.START.createBitmap(mSource, 0, null, selected);
                return new MapViewV2.MapAdapter.AnchoredDrawable(bitmap, 0.5f, 1.0f);
            }
            if (index == mItems.length - 1 && !mNoCoordinates) {
                Bitmap bitmap = MapView.Pin.FINISH.createBitmap(mSource, 0, null, selected);
                return new MapViewV2.MapAdapter.AnchoredDrawable(bitmap, 0.5f, 1.0f);
            }
            Item[] items = item.getItems();
            // Only the presence of a quiz among the point's items changes the default pin, passed
            // as the last argument.
            boolean quiz = false;
            for (Item i : items) {
                if (i instanceof Quiz) {
                    quiz = true;
                    break;
                }
            }
            // With start at index 0 the real points already sit at 1 and up, so the index is the
            // label; without coordinates it is shifted by one. Example: the first real point is
            // labelled 1 in both cases.
            Bitmap bitmap = MapView.Pin.DEFAULT.createBitmap(mSource, 0,
                    String.valueOf(mNoCoordinates ? index + 1 : index), selected, quiz);
            return new MapViewV2.MapAdapter.AnchoredDrawable(bitmap, 0.5f, 1.0f);
        }

        @Override
        public @NotNull Route.PointOfInterest getItem(int position) {
            // No bounds check: positions outside 0 to getCount() - 1 throw an
            // ArrayIndexOutOfBoundsException.
            return mItems[position];
        }

        @Override
        public void registerDataSetObserver(@NotNull DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(@NotNull DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, @NotNull ViewGroup parent) {
            // List rows and pager pages share one view builder.
            return getPagerView(position, convertView, parent);
        }

        public View getPagerView(int position, View convertView, @NotNull ViewGroup parent) {
            final Route.PointOfInterest item = getItem(position);
            Context context = parent.getContext();
            assert context != null;
            // A supplied convertView is reused as is; otherwise a map_poi row is inflated without
            // being attached, leaving the caller to add it.
            View view = convertView == null ? LayoutInflater.from(context).inflate(R.layout.map_poi,
                    parent, false) : convertView;
            assert view != null;

            ImageView textPOI = (ImageView) view.findViewById(R.id.poi_text);
            assert textPOI != null;
            ImageView picturePOI = (ImageView) view.findViewById(R.id.poi_picture);
            assert picturePOI != null;
            ImageView audioPOI = (ImageView) view.findViewById(R.id.poi_audio);
            assert audioPOI != null;
            ImageView videoPOI = (ImageView) view.findViewById(R.id.poi_video);
            assert videoPOI != null;
            ImageView quizPOI = (ImageView) view.findViewById(R.id.poi_quiz);
            assert quizPOI != null;
            ImageView sheetPOI = (ImageView) view.findViewById(R.id.poi_sheet);
            assert sheetPOI != null;

            TextView textView = (TextView) view.findViewById(R.id.page_title);
            assert textView != null;
            textView.setText(item.getName());

            ImageView imageView = (ImageView) view.findViewById(R.id.page_pin);
            assert imageView != null;
            // The row pin is the same unselected marker the map shows for this entry. When the
            // drawable has no bitmap, its resource id is used instead.
            MapViewV2.MapAdapter.AnchoredDrawable drawable = getMarkerItemDrawable(item, false);
            if (drawable.bitmap != null) {
                imageView.setImageBitmap(drawable.bitmap);
            } else {
                imageView.setImageResource(drawable.drawableRes);
            }

            boolean text = false, picture = false, audio = false, video = false, quiz = false,
                    sheet = false;

            // Flags already set are skipped, so each item turns on at most one flag and the six
            // icons end up showing which kinds of content the point holds. Example: a message and
            // two pictures show only the text and picture icons.
            for (Item i : item.getItems()) {
                if (!text && i instanceof Message) {
                    text = true;
                } else if (!picture && i instanceof Pictures) {
                    picture = true;
                } else if (!audio && i instanceof Audio) {
                    audio = true;
                } else if (!video && i instanceof Video) {
                    video = true;
                } else if (!quiz && i instanceof Quiz) {
                    quiz = true;
                } else if (!sheet && i instanceof Sheet) {
                    sheet = true;
                }
            }
            textPOI.setVisibility(text ? View.VISIBLE : View.GONE);
            picturePOI.setVisibility(picture ? View.VISIBLE : View.GONE);
            audioPOI.setVisibility(audio ? View.VISIBLE : View.GONE);
            videoPOI.setVisibility(video ? View.VISIBLE : View.GONE);
            quizPOI.setVisibility(quiz ? View.VISIBLE : View.GONE);
            sheetPOI.setVisibility(sheet ? View.VISIBLE : View.GONE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    Bundle args = new Bundle();

                    PointOfInterestFragment.saveToBundle(args, mRoute, item.getId(), false);
                    // Uses the helper fragment's own fragment manager, unlike the row listener in
                    // updateLayout, which later replaces this one and uses the child fragment
                    // manager.
                    FragmentManager manager = mFragment.getFragmentManager();
                    PointOfInterestFragment fragmentDialog = new PointOfInterestFragment();
                    fragmentDialog.setArguments(args);
                    fragmentDialog.show(manager, "POI_DIALOG");
                }
            });
            return view;
        }
    }
}
