/*
 * Builds the home screen from a Home.Detailed: a two-slot image slideshow that cycles through the
 * home's content items, a vertical list of web blocks loaded with the current location, and a
 * postcard button that slides aside as the user scrolls. The slideshow runnable loads the next
 * image into the hidden flipper child, flips once it succeeds, and posts itself again every DELAY
 * ms. onAttached and onDetached start and stop that chain and register for the connectivity events
 * that reload the blocks. Saved state holds the slideshow index and the top view's size, so a
 * restore can measure the hierarchy and reload the shown image before layout.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.types.Home;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.activities.PostcardActivity;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.widgets.AttachDetachFrameLayout;
import fr.talrira.ui.widgets.NotifyingScrollView;
import fr.talrira.ui.widgets.PostcardButton;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The lint suppression is needed because the only constructor takes a Home and a fragment, so the
 * view cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class HomeView extends AttachDetachFrameLayout {

    /**
     * Milliseconds between slideshow steps; it is also the first wait after each attach.
     */
    private static final long DELAY = 8000;

    /**
     * Index into home.getContent() of the latest image requested, kept in the range 0 to count-1
     * by mCallback and carried through SavedState.
     */
    private int mIndex = 0;
    /**
     * Stays null when the home has no content, which turns the slideshow scheduling in onAttached
     * and onDetached into no-ops.
     */
    private Runnable mCallback = null;
    /**
     * Reloads the image at mIndex into the displayed child after a state restore; it is null when
     * content is empty.
     */
    private Runnable mRestore = null;

    /**
     * When content is non-empty, the context must be a MainActivity or a ContextWrapper whose base
     * context is one; any other context throws a RuntimeException, and a base of another type
     * fails the cast.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public HomeView(@NotNull Context context, final @NotNull Home.Detailed home, final @NotNull ItemFragment<Home.Detailed> fragment) {
        super(context);

        setOverScrollMode(OVER_SCROLL_NEVER);
        setSaveEnabled(true);

        // The framework only dispatches onSaveInstanceState and onRestoreInstanceState to views
        // that have an id, so without this SavedState would never be stored.
        setId(R.id.home);
        LayoutInflater inflater = LayoutInflater.from(context);

        // Passing false with this parent gives the inflated root its layout attributes without
        // adding it, and the next line adds it with match-parent size.
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.home, this, false);
        assert container != null;

        addView(container, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.slideshow);
        assert flipper != null;

        final List<? extends Item.Overview> items = home.getContent();
        final int count = items.size();

        // With no items, neither runnable is created, no image is requested, and the view skips
        // all slideshow work for its lifetime.
        if (count > 0) {
            final MainActivity activity;
            if (context instanceof MainActivity) {
                activity = (MainActivity) context;
            }
            else if (context instanceof ContextWrapper) {
                activity = (MainActivity) ((ContextWrapper) context).getBaseContext();
            }
            else {
                throw new RuntimeException("Could not get activity context.");
            }

            // The frame is handed to every image request below, so it needs a size before the
            // first bitmap is fetched.
            final View frame = activity.findViewById(R.id.main_fragment);
            assert frame != null;

            // measure the view tree if the frame has not been laid out yet
            if (frame.getWidth() == 0) {
                // Measuring from the topmost View ancestor at the root view's current size gives
                // frame a measured size even though no layout pass has run yet.
                View lastView = lastParent(frame);
                View rootView = frame.getRootView();
                assert rootView != null;

                lastView.measure(
                        MeasureSpec.makeMeasureSpec(rootView.getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rootView.getHeight(), MeasureSpec.EXACTLY));
            }

            // The first item goes into child 0 at once, with no callback or delay, which matches
            // the starting value of mIndex, 0.
            final RequestFixedWidthImageView imageView = (RequestFixedWidthImageView) flipper.getChildAt(0);
            assert imageView != null;
            imageView.setBitmapAsync(items.get(0).getImageUrl(), true, frame, null, 0);

            // Each step loads the next item into whichever of the two children is hidden: if child
            // 0 is shown, child 1 gets item mIndex+1. With count 3, mIndex runs 0, 1, 2, 0, and so
            // on.
            mCallback = new Runnable() {
                @Override
                public void run() {
                    final int currentIndex = flipper.getDisplayedChild();

                    RequestFixedWidthImageView imageView = (RequestFixedWidthImageView) flipper.getChildAt((currentIndex + 1) % 2);
                    assert imageView != null;
                    // mIndex advances before the load finishes, so a state saved mid-load records
                    // the incoming image, and a failed load still moves on to the following item
                    // at the next step.
                    imageView.setBitmapAsync(items.get(mIndex = (mIndex + 1) % count).getImageUrl(), true, frame,
                            new RequestFixedWidthImageView.Callback() {
                                @Override
                                public void onAsyncBitmapDone(boolean success) {
                                    if (success) {
                                        // The flip happens only on success, so a failed image
                                        // leaves the current one on screen.
                                        flipper.setDisplayedChild((currentIndex + 1) % 2);
                                    }
                                    // The chain is re-posted from the load callback rather than at
                                    // a fixed rate, so each pause starts only after the previous
                                    // image has arrived or failed.
                                    postDelayed(mCallback, DELAY);
                                }
                            },
                            500);
                }
            };

            mRestore = new Runnable() {
                @Override
                public void run() {
                    final int currentIndex = flipper.getDisplayedChild();

                    // Unlike mCallback, this targets the displayed child, so after a restore the
                    // visible slot shows the saved item without flipping.
                    RequestFixedWidthImageView imageView = (RequestFixedWidthImageView) flipper.getChildAt(currentIndex);
                    assert imageView != null;
                    imageView.setBitmapAsync(items.get(mIndex).getImageUrl(), true, frame, null, 0);
                }
            };
        }

        final NotifyingScrollView scrollView = (NotifyingScrollView) container.findViewById(R.id.scroller);
        assert scrollView != null;

        setupFriction(scrollView);

        final LinearLayout blockLayout = (LinearLayout) container.findViewById(R.id.blocks);
        assert blockLayout != null;

        final List<Home.Detailed.Block> blocks = home.getBlocks();
        // Without blocks, the whole scroller is hidden, including the postcard and blocks buttons
        // if they live inside it.
        scrollView.setVisibility(blocks.size() == 0 ? GONE : VISIBLE);

        Resources resources = getResources();
        assert resources != null;
        final float density = resources.getDisplayMetrics().density;
        // The location is read once, so every block gets the same coordinates until the view is
        // rebuilt.
        final Location location = Locations.LISTENER.getLocationOrOverride();

        for (Home.Detailed.Block block : blocks) {
            // The block height is scaled by the screen density, for example 100 at density 2.0
            // becomes 200 px.
            final int height = Math.round(block.getHeight() * density);
            // lat and lng are appended to any query the block URL already has, for example a URL
            // ending "?a=1" becomes "?a=1&lat=48.85&lng=2.35".
            final Uri uri = Uri.parse(block.getUrl()).buildUpon()
                    .appendQueryParameter("lat", String.valueOf(location.getLatitude()))
                    .appendQueryParameter("lng", String.valueOf(location.getLongitude()))
                    .build();

            final float touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            // Once the finger has moved sideways past the touch slop from the down point, the
            // enclosing scroll view is told to stop intercepting for the rest of the gesture, so
            // horizontal swipes reach the page. Vertical drags stay with the scroll view. mDownX
            // stays NaN until a down event is seen.
            final WebView blockView = new WebView(context) {
                private float mDownX = Float.NaN;

                @Override
                public boolean onTouchEvent(@NotNull MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mDownX = ev.getX();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (!Float.isNaN(mDownX)) {
                                float dx = Math.abs(mDownX - ev.getX());
                                // For example, with a slop of 16 px, a 20 px sideways move hands
                                // the gesture to the web page, while a 10 px move does not.
                                if (dx > touchSlop) {
                                    scrollView.requestDisallowInterceptTouchEvent(true);
                                }
                            }
                            break;
                    }
                    return super.onTouchEvent(ev);
                }
            };

            WebSettings settings = blockView.getSettings();
            assert settings != null;
            settings.setJavaScriptEnabled(true);

            blockView.setWebViewClient(new WebViewClient() {
                // Any load error hides the block. onEventMainThread shows and reloads it when
                // connectivity returns.
                @Override
                public void onReceivedError(@NotNull WebView view, int errorCode, String description, String failingUrl) {
                    blockView.setVisibility(GONE);
                }

                // Returning true stops the WebView from loading the URL itself. The prefixes share
                // no common start beyond "ms-goto", and ":" differs from "-", so the order of the
                // checks does not change which branch runs.
                @Override
                public boolean shouldOverrideUrlLoading(@NotNull WebView view, @NotNull String url) {
                    boolean retr = false;
                    String errorProtocol = "ms-error:";
                    String inAppUrlProtocol = "ms-goto:";
                    String externalUrlProtocol = "ms-goto-ext:";
                    String appExterneProtocol = "ms-goto-app:";
                    if (url.startsWith(errorProtocol)) {
                        // hide the block
                        retr = true;
                        blockView.setVisibility(GONE);
                    } else if (url.startsWith(inAppUrlProtocol)) {
                        // An http destination becomes a web item posted at once, and a path
                        // starting with "/" is fetched for the home's source. Any other
                        // destination is consumed without doing anything.
                        String destination = url.substring(inAppUrlProtocol.length());
                        if (destination.startsWith("http")) {
                            Events.MAIN.post(new Item.DetailedEvent(
                                    Version.CURRENT.createWeb(
                                            home.getSource(),
                                            home.getFullId(),
                                            "web",
                                            destination,
                                            destination,
                                            false),
                                    home));

                        } else if (destination.startsWith("/")) {
                            Version.CURRENT.requestItem(
                                    home.getSource(),
                                    home.getFullId(),
                                    destination,
                                    new Requests.ItemEventCreator<Item.Detailed>() {
                                        // A fetched item is posted with the home as its parent,
                                        // while a failure yields an empty event that carries no
                                        // data.
                                        @Override
                                        public @NotNull Item.DetailedEvent success(int requestId, @NotNull Item.Detailed item) {
                                            return new Item.DetailedEvent(item, home);
                                        }

                                        @Override
                                        public @NotNull Events.Event failure(int requestId) {
                                            return new Events.Event() {
                                            };
                                        }
                                    });
                        }
                        retr = true;
                    } else if (url.startsWith(externalUrlProtocol)) {
                        // open the url in an external application
                        String urlWebExterne = url.substring(externalUrlProtocol.length());
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlWebExterne));

                        // If no activity can handle the URI, the error is only logged, and the URL
                        // is still consumed.
                        try {
                            getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        retr = true;

                    } else if (url.startsWith(appExterneProtocol)) {
                        // The installed check uses the package named in resources. If it is
                        // missing, the store listing of the fixed package below opens, first
                        // through the market: scheme and then, if nothing handles that, through
                        // the store's web page.
                        String appName = getResources().getString(R.string.museums_link_package);

                        if (appIsInstalled(appName)) {
                            try {
                                Intent i = getContext().getPackageManager().getLaunchIntentForPackage(appName);
                                getContext().startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            String packageApp = "fr.talrira.apps.id107";
                            try {
                                getContext().startActivity(new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + packageApp))
                                );
                            } catch (ActivityNotFoundException anfe) {
                                try {
                                    getContext().startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageApp))
                                    );
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // retr is set only by the error, in-app and external branches, so every other
                    // URL, including ms-goto-app ones, gets the base class answer.
                    if (!retr) {
                        retr = super.shouldOverrideUrlLoading(view, url);
                    }
                    return retr;
                }
            });
            blockView.setLayerType(LAYER_TYPE_SOFTWARE, null);

            blockView.setBackgroundColor(Color.TRANSPARENT);
            // Blocks are a fixed 320 dp wide, for example 640 px at density 2.0, with the height
            // taken from the block.
            blockLayout.addView(blockView, new LinearLayout.LayoutParams(Math.round(320 * density), height));
            blockView.loadUrl(uri.toString());
        }

        final PostcardButton postcardButton = (PostcardButton) container.findViewById(R.id.postcard_button);
        assert postcardButton != null;

        // Without a postcard, the button is hidden but stays in the scroll listener's arithmetic,
        // where a gone view reports a height of 0.
        if (home.hasPostcard()) {
            postcardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    Intent intent = new Intent(context, PostcardActivity.class);
                    intent.putExtra("url", home.getPostcardFramesUrl());
                    context.startActivity(intent);
                }
            });
        }
        else {
            postcardButton.setVisibility(GONE);
        }

        final ImageView blocksButton = (ImageView) container.findViewById(R.id.blocks_button);
        assert blocksButton != null;

        scrollView.setSaveEnabled(true);
        // t is the scroll offset. When the button's resting bottom would pass below the blocks
        // button's on-screen top, the button is pushed up to sit just above it; otherwise it
        // returns to its margin.
        scrollView.setOnScrollListener(new NotifyingScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(@NotNull ScrollView scrollView, int l, int t, int oldl, int oldt) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) postcardButton.getLayoutParams();
                assert params != null;
                final int paramsTopMargin = params.topMargin;
                final int postcardHeight = postcardButton.getHeight();

                final int top = blocksButton.getTop();
                // For example, t=300, height=100, margin=20 and blocks top=350 give overlap 70.
                // With prev 20, dt is -70, so the button's top moves to -50 and its bottom to 50,
                // which is 350 minus 300.
                final int overlap = t + postcardHeight + paramsTopMargin - top;
                if (overlap > 0) {
                    final int prev = postcardButton.getTop();
                    final int dt = top - t - postcardHeight - prev;
                    if (dt != 0) {
                        // setOffsetY receives the shift from the resting position (-70 in that
                        // example), and 0 in the other branch.
                        postcardButton.setOffsetY(prev + dt - paramsTopMargin);
                        postcardButton.offsetTopAndBottom(dt);
                    }
                }
                else {
                    final int prev = postcardButton.getTop();
                    final int dt = paramsTopMargin - prev;
                    if (dt != 0) {
                        postcardButton.setOffsetY(0);
                        postcardButton.offsetTopAndBottom(dt);
                    }
                }
            }
        });
    }

    /**
     * method to know if an app is installed
     *
     * @param uri the package name
     * @return a boolean
     */
    private boolean appIsInstalled(String uri) {
        // The check uses the application's package manager and treats only NameNotFoundException
        // as not installed.
        PackageManager pm = App.get().getPackageManager();
        boolean appInstalled = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    /**
     * Reaches the ScrollView's private OverScroller by reflection and raises its friction so
     * flings slow down sooner. Any failure, such as a missing field or a different type, leaves
     * the default friction.
     */
    private void setupFriction(@NotNull ScrollView scrollView) {
        try {
            Field field = ScrollView.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            OverScroller scroller = (OverScroller) field.get(scrollView);
            scroller.setFriction(0.1f);
        }
        catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Climbs parents while they are Views and returns the last one, or the view itself if its
     * parent is null or not a View.
     */
    private @NotNull View lastParent(@NotNull View view) {
        View lastView = view;
        for (;;) {
            final ViewParent parent = lastView.getParent();
            if (parent instanceof View) {
                lastView = (View) parent;
            }
            else {
                return lastView;
            }
        }
    }

    /**
     * removeCallbacks first so that attaching again never leaves two slideshow chains queued.
     */
    @Override
    protected void onAttached() {
        if (mCallback != null) {
            removeCallbacks(mCallback);
            postDelayed(mCallback, DELAY);
        }
        Events.MAIN.register(this);
    }

    @Override
    protected void onDetached() {
        // Unregistering before stopping the slideshow means no connectivity event reaches a
        // detached view.
        Events.MAIN.unregister(this);
        if (mCallback != null) {
            removeCallbacks(mCallback);
        }
    }

    /**
     * Called through Events.MAIN while attached. It reloads every block, including those hidden by
     * an error or an ms-error link, and makes them visible again.
     */
    public void onEventMainThread(@NotNull ConnectivityReceiver.ConnectivityRestoredEvent evt) {
        final LinearLayout blockLayout = (LinearLayout) findViewById(R.id.blocks);
        for (int i = 0, n = blockLayout.getChildCount(); i < n; i++) {
            View v = blockLayout.getChildAt(i);
            if (v instanceof WebView) {
                v.setVisibility(VISIBLE);
                ((WebView) v).reload();
            }
        }
    }

    /**
     * Stores the size of the topmost View above the main fragment frame, so a restore can measure
     * the hierarchy before the first layout, as the constructor does with the root view.
     */
    @Override
    public @NotNull Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Context context = getContext();
        MainActivity activity;
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
        else if (context instanceof ContextWrapper) {
            activity = (MainActivity) ((ContextWrapper) context).getBaseContext();
        }
        else {
            throw new RuntimeException("Could not get activity context.");
        }

        View frame = activity.findViewById(R.id.main_fragment);
        View lastView = lastParent(frame);
        return new SavedState(superState, mIndex, lastView.getWidth(), lastView.getHeight());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any state not produced by this class goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // mIndex is set before mRestore runs, so the restored image and the next slideshow step
        // continue from the saved item.
        mIndex = ss.index;

        Context context = getContext();
        MainActivity activity;
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
        else if (context instanceof ContextWrapper) {
            activity = (MainActivity) ((ContextWrapper) context).getBaseContext();
        }
        else {
            throw new RuntimeException("Could not get activity context.");
        }

        View frame = activity.findViewById(R.id.main_fragment);
        assert frame != null;

        // measure the view tree with the saved size if the frame has not been laid out yet
        if (frame.getWidth() == 0) {
            View lastView = lastParent(frame);
            lastView.measure(
                    MeasureSpec.makeMeasureSpec(ss.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(ss.height, MeasureSpec.EXACTLY));
        }

        // mRestore is null for a home without content, so only the index is restored.
        if (mRestore != null) {
            mRestore.run();
        }
    }

    /**
     * The parcel holds the superclass state, then index, width and height, and the reading
     * constructor must consume them in that order.
     */
    public static class SavedState extends BaseSavedState {
        private final int index;
        private final int width;
        private final int height;

        public SavedState(Parcelable superState, int index, int width, int height) {
            super(superState);
            this.index = index;
            this.width = width;
            this.height = height;
        }

        @Override
        public void writeToParcel(@NotNull Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(index);
            out.writeInt(width);
            out.writeInt(height);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild the state from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(@NotNull Parcel in) {
                return new SavedState(in);
            }

            @Override
            public @NotNull SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(@NotNull Parcel in) {
            super(in);
            index = in.readInt();
            width = in.readInt();
            height = in.readInt();
        }
    }
}
