/*
 * Shows a route's points of interest in a dialog as swipeable pages, one page for each point
 * across all of the route's tracks, and opens on a requested point. The fragment reads the route,
 * the starting point id and an auto-play flag from a bundle written by saveToBundle, then hands
 * them to the nested Adapter. The adapter builds each page from the point's items and reuses
 * detached pages. Audio playback goes through the shared Audio.INSTANCE player and the Events.MAIN
 * bus: each audio row registers a listener while it is attached, and the adapter registers itself
 * while it is playing the starting page's clips in sequence. Dismissing the dialog stops audio and
 * unregisters the adapter, except when the instance state was saved since the last resume.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Message;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Quiz;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Sheet;
import fr.talrira.core.types.Video;
import fr.talrira.core.video.Thumbnails;
import fr.talrira.ui.R;
import fr.talrira.ui.io.Audio;
import fr.talrira.ui.views.adapterviews.ItemAdapterView;
import fr.talrira.ui.widgets.LinkedSheetView;
import fr.talrira.ui.widgets.ListingUpdateBar;
import fr.talrira.ui.widgets.MediaSeekBar;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PointOfInterestFragment extends DialogFragment {
    /**
     * Route and starting id as read in onCreateView; onSaveInstanceState writes them back out so a
     * recreated fragment shows the same pages.
     */
    private Route.Detailed mRoute = null;
    private String mId = null;

    /**
     * True between onSaveInstanceState and the next onResume or onCreateView; while set, onDismiss
     * leaves audio playing and skips the dismiss listener.
     */
    private boolean mOrientationChange = false;

    /**
     * Called from onDismiss only when the dismissal does not follow a state save.
     */
    private DialogInterface.OnDismissListener mDismissListener = null;

    public static final String TAG = "POI_DIALOG";

    /**
     * Public no-argument constructor so the framework can recreate the fragment; it applies the
     * title-less dialog theme before any dialog is built.
     */
    @SuppressWarnings("unused")
    public PointOfInterestFragment() {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_PointOfInterest);
    }

    /**
     * Pager adapter whose pages are built views rather than fragments, one for each point of
     * interest in the route. It keeps a stack of removed pages for reuse and a queue of audio rows
     * to auto-play on the starting page.
     */
    private static class Adapter extends PagerAdapter {
        /**
         * Observers are kept here instead of by the base class, so notifyDataSetChanged has to
         * forward changes to this observable as well.
         */
        private final DataSetObservable mDataSetObservable = new DataSetObservable();
        private final Route.Detailed mRoute;
        /**
         * Points of all tracks flattened in track order; page positions index into this array.
         */
        private final Route.PointOfInterest[] mItems;
        /**
         * Id of the page whose audio may auto-play; compared on each getView through indexOf.
         */
        private final String mIdPoi;
        private final String mSource;
        private final Fragment mFragment;
        /**
         * Auto-play queue of (audio row view, url) pairs in the order the rows were built. One
         * entry per url is kept, and a rebuilt page replaces the stored view for its url.
         */
        private List<Pair<View, String>> mAudioAuto = new ArrayList<>();
        /**
         * Pages removed by destroyItem, reused by instantiateItem; push and poll both work at the
         * head, so the most recently removed page is reused first.
         */
        private LinkedList<View> mRecycle = new LinkedList<>();

        /**
         * Cleared when the user stops a clip by hand or when the last queued clip ends, which
         * halts the auto-play chain.
         */
        private boolean mAutoPlayAudio;

        public Adapter(Fragment fragment, @NotNull Route.Detailed route, boolean autoPlayAudio, String idPoi) {
            mFragment = fragment;
            mRoute = route;
            mSource = route.getSource();
            mAutoPlayAudio = autoPlayAudio;
            mIdPoi = idPoi;

            // Two passes over the tracks: the first sizes the array and the second copies each
            // track's points at a running offset. For example, tracks holding 3 and 2 points give
            // an array of 5, with the second track copied from offset 3.
            int count = 0;
            for (Route.Track track : route.getTracks())
                count += track.getPointsOfInterest().length;
            Route.PointOfInterest[] items = new Route.PointOfInterest[count];
            int from = 0;
            for (Route.Track track : route.getTracks()) {
                Route.PointOfInterest[] copy = track.getPointsOfInterest();
                System.arraycopy(copy, 0, items, from, copy.length);
                from += copy.length;
            }

            mItems = items;
        }

        /**
         * Matches by identity, not equality, so only an instance taken from mItems is found;
         * otherwise it returns -1.
         */
        public int indexOf(Route.PointOfInterest item) {
            for (int i = 0, end = mItems.length; i < end; ++i)
                if (mItems[i] == item)
                    return i;
            return -1;
        }

        /**
         * A null id or one not present gives -1.
         */
        public int indexOf(String id) {
            if (id != null)
                for (int i = 0, end = mItems.length; i < end; ++i)
                    if (mItems[i].getId().equals(id))
                        return i;
            return - 1;
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        /**
         * The base call still runs so the pager's own bookkeeping is updated, then observers
         * registered through this adapter are told.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            mDataSetObservable.notifyChanged();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
        }

        /**
         * Inflates the page shell and colors it for the route's source. getView does not redo
         * this, and a reused page keeps these colors, which holds because mSource is fixed for the
         * adapter's lifetime.
         */
        private View newView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container) {
            View view = inflater.inflate(R.layout.poi, container, false);
            assert view != null;


            View header = view.findViewById(R.id.poi_header);
            assert header != null;
            int color = App.Colors.MAIN.getColor(mSource);
            header.setBackgroundColor(color);

            TextView v = (TextView) header.findViewById(R.id.poi_number);
            assert v != null;
            v.setTextColor(color);

            return view;
        }

        /**
         * Plain array access; a position outside 0..getCount()-1 throws.
         */
        Route.PointOfInterest getItem(int position) {
            return mItems[position];
        }

        /**
         * Fills a page for the point at position, reusing view when it is given. Child 0 of the
         * container is kept and every other child is removed, then one row is added for each item
         * of the point in its listed order; a linked sheet goes in at index 1 instead.
         */
        public View getView(int position, View view, @NotNull ViewGroup container) {
            final Route.PointOfInterest item = mItems[position];
            boolean isStage = item instanceof Route.Stage;
            boolean isSpecialStage = isStage && ((Route.Stage) item).isSpecial();

            Context context = container.getContext();
            assert context != null;
            LayoutInflater inflater = LayoutInflater.from(context);

            if (view == null)
                view = newView(inflater, container);

            ViewGroup poiLayout = (ViewGroup) view.findViewById(R.id.poi_container);
            assert poiLayout != null;
            // The child count is read once and index 1 is removed on each pass, because the
            // remaining children shift down. With 4 children the loop runs three times and leaves
            // only child 0.
            for (int i = 1, end = poiLayout.getChildCount(); i < end; ++i)
                poiLayout.removeViewAt(1);

            {
                View header = view.findViewById(R.id.poi_header);
                assert header != null;

                TextView position_view = (TextView) header.findViewById(R.id.poi_number);
                assert position_view != null;
                // Stages show their own label. Other points show their 1-based position in the
                // flattened array, so the first point of a second track after a 3-point track
                // shows 4.
                position_view.setText(isStage ? ((Route.Stage) item).getLabel() : String.valueOf(indexOf(item) + 1));

                View stage_flex_view = header.findViewById(R.id.poi_stage_sticker);
                assert stage_flex_view != null;
                stage_flex_view.setVisibility(isSpecialStage ? View.VISIBLE : View.GONE);

                TextView title = (TextView) header.findViewById(R.id.poi_name);
                assert title != null;
                title.setText(item.getName());
            }

            int altColor = App.Colors.ALTERNATE.getColor(mSource);
            boolean alternate = false;
            // Index of the current item, raised at the top of the loop, so the first item is 0;
            // the sheet branch uses it to find a stage's first item.
            int i = -1;
            Item[] items = item.getItems();
            final boolean auto_link_stage_first_sheet = context.getResources().getBoolean(R.bool.auto_link_stage_first_sheet);

            for (Item entry : items) {
                ++i;

                // alternate colors
                if (!alternate) {
                    alternate = true;
                } else {
                    alternate = false;
                }

                if (entry instanceof Pictures) {

                    // The cast assumes any Pictures item here is the Detailed subtype; otherwise a
                    // ClassCastException is thrown.
                    final Pictures.Detailed pictures = (Pictures.Detailed) entry;
                    View view2 = inflater.inflate(R.layout.poi_pictures, poiLayout, false);
                    assert view2 != null;

                    TextView count = (TextView) view2.findViewById(R.id.poi_picture_count);
                    assert count != null;
                    // Uses the number of urls in the array, so an empty array shows (0) and adds
                    // no thumbnails.
                    count.setText("(" + pictures.getPictureUrls().length + ")");

                    final ViewGroup holder = (ViewGroup) view2.findViewById(R.id.poi_pictures);
                    assert holder != null;
                    for (String picture : pictures.getPictureUrls()) {
                        View view3 = inflater.inflate(R.layout.poi_picture, holder, false);
                        assert view3 != null;
                        RequestFixedWidthImageView imageView = (RequestFixedWidthImageView) view3.findViewById(R.id.picture);
                        assert imageView != null;
                        imageView.setBitmapAsync(picture, true);

                        holder.addView(view3);
                    }

                    if (alternate)
                        view2.setBackgroundColor(altColor);

                    poiLayout.addView(view2);
                    // A tap anywhere on the row is passed to the thumbnail holder, so both paths
                    // post the same event.
                    view2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NotNull View ignore) {
                            holder.performClick();
                        }
                    });
                    holder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NotNull View view) {
                            // Posts the full pictures item together with the route on the data bus
                            // for another component to open.
                            Events.DATA.post(new Item.DetailedEvent(pictures, mRoute));
                        }
                    });

                } else if (entry instanceof fr.talrira.core.types.Audio) {

                    final fr.talrira.core.types.Audio.Detailed audio = (fr.talrira.core.types.Audio.Detailed) entry;
                    View view2 = inflater.inflate(R.layout.poi_audio, poiLayout, false);
                    assert view2 != null;

                    final View button = view2.findViewById(R.id.poi_audio_button);
                    assert button != null;
                    final MediaSeekBar bar = (MediaSeekBar) view2.findViewById(R.id.poi_audio_bar);
                    assert bar != null;
                    bar.setColor(App.Colors.MAIN.getColor(mSource));
                    final TextView textView = (TextView) view2.findViewById(R.id.poi_audio_time);
                    assert textView != null;

                    button.setSelected(false);

                    // One listener object per audio row handles clicks and also receives bus
                    // events. It registers itself before it starts playback so the duration and
                    // end events for this url reach it.
                    final View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(@NotNull View v) {
                            if (button.isSelected()) {
                                // The button and bar change only if the player reports that it
                                // stopped.
                                if (Audio.INSTANCE.stopPlaying()) {
                                    button.setSelected(false);
                                    bar.stop();

                                    mAutoPlayAudio = false; // Not auto playing anymore.
                                }
                            } else {
                                if (!Events.MAIN.isRegistered(this))
                                    Events.MAIN.register(this);
                                // The button is selected only when the start succeeds; the bar
                                // starts later, when the duration event arrives.
                                if (Audio.INSTANCE.startPlaying(audio.getUrl())) {
                                    button.setSelected(true);
                                }
                            }
                        }

                        // Events for other urls are ignored, since every attached audio row
                        // listener receives every event.
                        public void onEventMainThread(@NotNull Audio.EndUrlEvent event) {
                            if (event.url.equals(audio.getUrl())) {
                                button.setSelected(false);
                                bar.stop();
                            }
                        }

                        public void onEventMainThread(@NotNull Audio.AudioPlayDurationEvent event) {
                            if (event.url.equals(audio.getUrl())) {
                                // The runnable resets the row, and the same reset is handed to the
                                // resume path below.
                                bar.setDuration(event.duration, textView, new Runnable() {
                                    @Override
                                    public void run() {
                                        button.setSelected(false);
                                        bar.stop();
                                    }
                                });
                                bar.start();
                            }
                        }
                    };

                    button.setOnClickListener(listener);
                    // Registration follows attachment, so a page the pager has removed or a reused
                    // page no longer receives events for its old row.
                    button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            if (!Events.MAIN.isRegistered(listener)) {
                                Events.MAIN.register(listener);
                            }

                            // When a page is rebuilt while its clip is still playing, the button
                            // and bar are set again from the player's recorded start time and
                            // duration.
                            if (Audio.INSTANCE.isPlayingUrl(audio.getUrl())) {
                                button.setSelected(true);
                                bar.resume(Audio.INSTANCE.getStartTime(), Audio.INSTANCE.getDuration(), textView, new Runnable() {
                                    @Override
                                    public void run() {
                                        button.setSelected(false);
                                        bar.stop();
                                    }
                                });
                            }
                        }
                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            if (Events.MAIN.isRegistered(listener))
                                Events.MAIN.unregister(listener);
                        }
                    });

                    // Only the starting page's audio rows are queued, and only while auto-play is
                    // still on. Scrolling back to that page rebuilds it and replaces the queued
                    // views for the same urls instead of adding duplicates.
                    if (position == indexOf(mIdPoi) && mAutoPlayAudio) {
                        int queued = -1;
                        for (int k = 0; k < mAudioAuto.size(); k++) {
                            if (mAudioAuto.get(k).second.equals(audio.getUrl())) {
                                queued = k;
                                break;
                            }
                        }
                        if (queued >= 0) {
                            mAudioAuto.set(queued, new Pair<>(view2, audio.getUrl()));
                        } else {
                            mAudioAuto.add(new Pair<>(view2, audio.getUrl()));
                        }

                        // Only the first row ever queued starts playback, and only when nothing is
                        // playing that url already. Later rows are started one by one from
                        // onEventMainThread as each clip ends.
                        if (queued < 0 && !Audio.INSTANCE.isPlayingUrl(audio.getUrl()) && mAudioAuto.size() == 1) {
                            if (!Events.MAIN.isRegistered(listener)) {
                                Events.MAIN.register(listener);
                            }
                            startAutoPlay(button, audio.getUrl());
                        }
                    }

                    if (alternate)
                        view2.setBackgroundColor(altColor);

                    poiLayout.addView(view2);

                } else if (entry instanceof Video) {

                    final Video.Detailed video = (Video.Detailed) entry;
                    View view2 = inflater.inflate(R.layout.poi_video, poiLayout, false);
                    assert view2 != null;

                    final RequestFixedWidthImageView imageView = (RequestFixedWidthImageView) view2.findViewById(R.id.video_thumbnail);
                    assert imageView != null;

                    // The thumbnail url is resolved asynchronously, and the image is requested
                    // only when the callback supplies it.
                    Thumbnails.loadThumbnail(video, new Thumbnails.ThumbnailCallback() {
                        @Override
                        public void onThumbnailUrl(@NotNull String url) {
                            imageView.setBitmapAsync(url, true);
                        }
                    });

                    if (alternate)
                        view2.setBackgroundColor(altColor);

                    poiLayout.addView(view2);
                    view2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NotNull View view) {
                            Events.DATA.post(new Item.DetailedEvent(video, mRoute));
                        }
                    });

                } else if (entry instanceof Quiz.Detailed) {

                    final Quiz.Detailed quiz = (Quiz.Detailed) entry;
                    View view2 = inflater.inflate(R.layout.poi_quiz, poiLayout, false);
                    assert view2 != null;

                    TextView question = (TextView) view2.findViewById(R.id.poi_quiz_first_question);
                    assert question != null;
                    TextView points = (TextView) view2.findViewById(R.id.poi_quiz_first_points);
                    assert points != null;
                    TextView count = (TextView) view2.findViewById(R.id.poi_quiz_count);
                    assert count != null;

                    Quiz.Question[] questions = quiz.getQuestions();
                    // The count shows all questions; only the first one is previewed.
                    count.setText("(" + questions.length + ")");

                    if (questions.length > 0) {
                        Quiz.Question first = questions[0];
                        question.setText(first.getText());

                        Resources res = context.getResources();
                        assert res != null;
                        // The point count is used both to pick the plural form and as the format
                        // argument, so 1 and 3 points can use different wording.
                        points.setText(first.getDifficulty().getString(context) + " (" + res.getQuantityString(R.plurals.number_of_points, first.getPoints(), first.getPoints()) +
                                ")");
                    }

                    if (alternate)
                        view2.setBackgroundColor(altColor);

                    poiLayout.addView(view2);
                    view2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NotNull View view) {
                            Bundle bundle = new Bundle();
                            // The route totals are passed so the quiz dialog can place this quiz
                            // within the whole route.
                            QuizFragment.saveToBundle(bundle, quiz, mRoute.getTotalQuizQuestionCount(), mRoute.getTotalQuizQuestionPoints());

                            // The child manager ties the quiz dialog to this fragment instead of
                            // to the activity.
                            FragmentManager fragmentManager = mFragment.getChildFragmentManager();
                            QuizFragment fragmentDialog = new QuizFragment();
                            fragmentDialog.setArguments(bundle);
                            fragmentDialog.show(fragmentManager, "QUIZ_DIALOG");
                        }
                    });

                } else if (entry instanceof Sheet.Overview) {

                    final Sheet.Overview overview = (Sheet.Overview) entry;
                    // A sheet is shown as a linked sheet when it is the first item of a stage and
                    // the resource flag allows it, or when its type is linked_sheet; any other
                    // sheet gets a normal list row.
                    if ((isStage && i == 0 && auto_link_stage_first_sheet) || "linked_sheet".equals(entry.getType())) {

                        LinkedSheetView linked = new LinkedSheetView(context);
                        linked.link(overview, items.length > 1);

                        // Inserted at index 1, just after the kept child, so it comes before rows
                        // already added for earlier items. This branch does not apply the
                        // alternate color.
                        poiLayout.addView(linked, 1); // Will be added after header.
                        // The load bar lives in the fragment's own layout, not in the page, so
                        // this reads mFragment.getView() when the page is built.
                        final ListingUpdateBar bar = (ListingUpdateBar) mFragment.getView().findViewById(R.id.poi_load_bar);
                        final Runnable callback = new Runnable() {
                            @Override
                            public void run() {
                                bar.stop();
                            }
                        };
                        linked.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(@NotNull View view) {
                                assert bar != null;
                                bar.start();
                                // The bar starts on click, and the same runnable fills both
                                // callback arguments of the event, so either one stops the bar.
                                Events.DATA.post(new Item.OverviewEvent(overview, mRoute, callback, callback));
                            }
                        });

                    } else {

                        // Same click and load-bar handling as the linked case, but shown as a list
                        // row whose getSubtitle returns null.
                        ItemAdapterView<Sheet.Overview> adapterView = new ItemAdapterView<Sheet.Overview>(context, false, false) {
                            @Override
                            protected String getSubtitle(@NotNull Sheet.Overview overview) {
                                return null;
                            }
                        };
                        adapterView.inflate();
                        adapterView.link(overview, 0, false, false);

                        if (alternate)
                            adapterView.setBackgroundColor(altColor);

                        poiLayout.addView(adapterView);
                        final ListingUpdateBar bar = (ListingUpdateBar) mFragment.getView().findViewById(R.id.poi_load_bar);
                        final Runnable callback = new Runnable() {
                            @Override
                            public void run() {
                                bar.stop();
                            }
                        };
                        adapterView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(@NotNull View view) {
                                assert bar != null;
                                bar.start();
                                Events.DATA.post(new Item.OverviewEvent(overview, mRoute, callback, callback));
                            }
                        });
                    }

                } else if (entry instanceof Message.Detailed) {

                    Message.Detailed message = (Message.Detailed) entry;
                    View view2 = inflater.inflate(R.layout.poi_text, poiLayout, false);
                    assert view2 != null;

                    TextView textView = (TextView) view2.findViewById(R.id.poi_text_content);
                    assert textView != null;
                    textView.setText(message.getText());

                    if (alternate)
                        view2.setBackgroundColor(altColor);

                    poiLayout.addView(view2);
                }
            }
            return view;
        }

        /**
         * Moves the auto-play queue forward when a clip ends. If the ended url is queued at index
         * i, the clip at i+1 starts. When i is the last entry, auto-play is cleared and the
         * adapter unregisters. With queue [A, B], the end of A starts B and the end of B ends the
         * chain. If auto-play was already off, it only unregisters.
         */
        public void onEventMainThread(@NotNull Audio.EndUrlEvent event) {
            if (mAutoPlayAudio) {
                for (int i = 0; i < mAudioAuto.size(); i++) {
                    if (event.url.equals(mAudioAuto.get(i).second)) {
                        if (mAudioAuto.size() > i + 1) {
                            startAutoPlay(mAudioAuto.get(i + 1).first.findViewById(R.id.poi_audio_button), mAudioAuto.get(i + 1).second);
                        } else {
                            mAutoPlayAudio = false;
                            if (Events.MAIN.isRegistered(this)) {
                                Events.MAIN.unregister(this);
                            }
                        }
                        break;
                    }
                }
            } else {
                if (Events.MAIN.isRegistered(this)) {
                    Events.MAIN.unregister(this);
                }
            }
        }

        /**
         * Registers the adapter so it receives the end event that starts the next clip. The button
         * is marked selected whatever startPlaying returns.
         */
        private void startAutoPlay(View button, String url) {
            if (!Events.MAIN.isRegistered(this))
                Events.MAIN.register(this);
            
            button.setSelected(true);
            Audio.INSTANCE.startPlaying(url);
        }

        @Override
        public boolean isViewFromObject(@NotNull View view, @NotNull Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(@NotNull ViewGroup container, int position) {
            // poll gives null when nothing is stacked, and getView then inflates a fresh page.
            View view = getView(position, mRecycle.poll(), container);
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(@NotNull ViewGroup container, int position, @NotNull Object o) {
            // Removed pages are stacked for reuse. Their audio rows unregister when detached, but
            // their entries stay in mAudioAuto.
            if (o instanceof View) {
                View view = (View) o;
                container.removeView(view);
                mRecycle.push(view);
            }
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater li, @NotNull ViewGroup container, Bundle savedInstanceState) {
        // Cleared here as well as in onResume, because a recreated fragment builds its view before
        // it resumes.
        mOrientationChange = false;

        // Getting the information from the saved instance or the arguments.
        Bundle settings = (savedInstanceState == null) ? getArguments() : savedInstanceState;
        Route.Detailed route = bundleToRoute(settings);
        mRoute = route;
        final String id = bundleToId(settings);
        mId = id;
        boolean playAudio = bundleToPlayAudio(settings);

        {
            Context context = li.getContext();
            // If the inflater's context is not an Activity, the base context of a ContextWrapper
            // is used instead; the cast assumes that base is an Activity and throws otherwise.
            if (!(context instanceof Activity)) {
                if (context instanceof android.content.ContextWrapper) {
                    Activity clean_activity = (Activity) ((ContextWrapper) context).getBaseContext();
                    li = LayoutInflater.from(clean_activity);
                } else {
                    throw new RuntimeException("Could not get activity context.");
                }
            }
        }

        // layout
        View view = li.inflate(R.layout.fragment_poi, container, false);
        assert view != null;

        
        ViewPager pager = (ViewPager) view.findViewById(R.id.poi_pager);
        assert pager != null;
        
        Adapter adapter = new Adapter(this, route, playAudio, mId);
        pager.setAdapter(adapter);
        // A missing or unknown id gives -1, which ViewPager clamps so that the first page is
        // shown.
        pager.setCurrentItem(adapter.indexOf(id));

        return view;
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog can be dismissed with back or with a touch outside it, and both go through
        // onDismiss.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Read the route passed as arguments to the fragment.
     *
     * @param bundle Get class arguments from this.
     * @return Route associated to the bundle.
     * @note Arguments must be either the result of a call to
     * {@link #saveToBundle(android.os.Bundle, Route.Detailed, String, boolean)} or the saved instance state of
     * one.
     */
    @NotNull
    private static Route.Detailed bundleToRoute(@NotNull Bundle bundle) {
        // Expects the key that saveToBundle writes; a missing route bundle trips the assertion
        // when assertions are on.
        Bundle routeBundle = bundle.getBundle("ROUTE");
        assert routeBundle != null;
        return (Route.Detailed) Bundleable.Extractor.fromBundle(routeBundle);
    }

    private static String bundleToId(@NotNull Bundle bundle) {
        return bundle.getString("POI_ID");
    }

    /**
     * Bundle.getBoolean gives false when the key is missing.
     */
    private static boolean bundleToPlayAudio(@NotNull Bundle bundle) {
        return bundle.getBoolean("PLAY_AUDIO");
    }

    /**
     * Save a fragment argument bundle for later construction of a point of interest fragment.
     *
     * @param bundle      Store fragment argument to this bundle.
     * @param route Route's data.
     * @param id Identifier of the point of interest to show first.
     * @param playAudio Whether the audio items of that point of interest are played automatically.
     */
    @SuppressWarnings("unused")
    public static void saveToBundle(@NotNull Bundle bundle, @NotNull Route.Detailed route, String id, @NotNull boolean playAudio) {
        bundle.putBundle("ROUTE", route.toBundle());
        bundle.putString("POI_ID", id);
        bundle.putBoolean("PLAY_AUDIO", playAudio);
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        // Set before the base call so that a dismissal that follows the save leaves audio playing.
        mOrientationChange = true;
        super.onSaveInstanceState(outState);

        Route.Detailed route = mRoute;
        final String id = mId;
        // If onCreateView never ran, nothing is saved.
        if (route != null)
            saveToBundle(outState, route, id, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        mOrientationChange = false;
    }

    @Override
    public void onDestroyView() {
        // The adapter is registered on the bus only while auto-playing, so it is removed only if
        // it is present.
        unregisterAdapter();
        super.onDestroyView();
    }

    /**
     * Finds the adapter through the current view, so it does nothing once the view is gone.
     */
    private void unregisterAdapter() {
        View view = getView();
        if (view == null)
            return;
        ViewPager pager = (ViewPager) view.findViewById(R.id.poi_pager);
        if (pager != null && pager.getAdapter() != null && Events.MAIN.isRegistered(pager.getAdapter()))
            Events.MAIN.unregister(pager.getAdapter());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // A dismissal that follows a state save leaves playback and the listener untouched. Any
        // other dismissal stops the shared player for every url, not only this dialog's clips.
        if (!mOrientationChange) {
            unregisterAdapter();
            Audio.INSTANCE.stopPlaying();

            if (mDismissListener != null) {
                mDismissListener.onDismiss(dialog);
            }

        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        mDismissListener = dismissListener;
    }
}
