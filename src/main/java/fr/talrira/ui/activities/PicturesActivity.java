package fr.talrira.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.AttachDetachZoomImageView;
import fr.talrira.ui.widgets.RobotoBoldCondensedTextView;
import fr.talrira.ui.widgets.RobotoRegularCondensedTextView;
import fr.talrira.ui.widgets.ViewPagerIndicator;

public class PicturesActivity extends AbstractActivity {

    /**
     * Parallel arrays indexed by picture position; they start empty rather than null so length
     * checks and indexing elsewhere need no null guard.
     */
    private String[] mUrls = new String[0];
    private String[] mNames = new String[0];
    private String[] mCopyrights = new String[0];

    /**
     * The submit page is offered only when both of these are non-null.
     */
    private String mFullId = null;
    private String mItemName = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Intent extras take priority, so saved state is ignored whenever the intent still carries
        // "URLS".
        if (intent != null && intent.hasExtra("URLS")) {
            final String[] _urls = intent.getStringArrayExtra("URLS");
            mUrls = _urls != null ? _urls : new String[0];
            final String[] _names = intent.getStringArrayExtra("NAMES");
            // With no names given, an all-null array of the same length keeps positions aligned
            // with mUrls; a null entry means that picture gets no title.
            if (_names == null) {
                final int n = mUrls.length;
                mNames = new String[n];
                for (int i = 0; i < n; ++i) {
                    mNames[i] = null;
                }
            } else {
                mNames = _names;
                assert mNames.length == mUrls.length;
            }
            final String[] _copyrights = intent.getStringArrayExtra("COPYRIGHTS");
            if (_copyrights == null) {
                final int n = mUrls.length;
                mCopyrights = new String[n];
                for (int i = 0; i < n; ++i) {
                    mCopyrights[i] = null;
                }
            } else {
                mCopyrights = _copyrights;
                assert mCopyrights.length == mUrls.length;
            }
        } else if (savedInstanceState == null) {
            mUrls = new String[0];
        } else {
            final String[] _urls = savedInstanceState.getStringArray("URLS");
            assert _urls != null;
            final String[] _names = savedInstanceState.getStringArray("NAMES");
            assert _names != null;
            final String[] _copyrights = savedInstanceState.getStringArray("COPYRIGHTS");
            assert _copyrights != null;
            mUrls = _urls;
            mNames = _names;
            mCopyrights = _copyrights;
        }
        if (intent != null && intent.hasExtra("FULLID") && intent.hasExtra("REFERENCE")) {
            mFullId = intent.getStringExtra("FULLID");
            mItemName = intent.getStringExtra("REFERENCE");
        } else if (savedInstanceState != null) {
            mFullId = savedInstanceState.getString("FULLID", null);
            mItemName = savedInstanceState.getString("REFERENCE", null);
        }
        // Nothing to display at all, neither pictures nor a submit page, so the activity closes
        // instead of showing an empty pager.
        if (mUrls.length == 0 && (mFullId == null || mItemName == null)) {
            finish();
        } else {
            setContentView(R.layout.pictures);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These three arrays are what the restore branch of onCreate reads back when the intent
        // lacks "URLS".
        savedInstanceState.putStringArray("URLS", mUrls);
        savedInstanceState.putStringArray("NAMES", mNames);
        savedInstanceState.putStringArray("COPYRIGHTS", mCopyrights);
    }

    /**
     * Image view that loads its bitmap lazily; mRequestId of 0 means no request is in flight, and
     * a null mUrl means the image has already been delivered.
     */
    @SuppressLint("ViewConstructor")
    private static class ZoomView extends AttachDetachZoomImageView {

        private String mUrl = null;
        private int mRequestId = 0;
        private final int mW;
        private final int mH;

        public ZoomView(final @NotNull Context context, final String url, final int w, final int h) {
            super(context);
            mUrl = url;
            mW = w;
            mH = h;
        }

        @Override
        protected void onAttached() {
            // Guarding on both fields stops re-attaching from issuing a duplicate request while
            // one is pending, or a new one after the result has arrived.
            if (mRequestId == 0 && mUrl != null) {
                Events.IMAGE.register(this);
                // The requested size comes from PictureFragment, which passes width plus height of
                // the screen for both dimensions.
                mRequestId = Version.CURRENT.requestWebBitmap(mUrl, mW, mH, false);
            }
        }

        @Override
        protected void onDetached() {
            // Detaching before the result arrives cancels the request but leaves mUrl set, so the
            // next attach requests the picture again.
            Version.CURRENT.cancelRequest(mRequestId);
            mRequestId = 0;
            Events.IMAGE.unregister(this);
        }

        public void onEventMainThread(final @NotNull Requests.BitmapEvent event) {
            // Only the event whose id matches this view's own request is handled, so bitmap events
            // for other requests are ignored.
            if (event.requestId == mRequestId) {
                // Clearing the url and id and unregistering makes this a one-shot load: later
                // attaches keep the shown image or the empty failure state.
                mUrl = null;
                mRequestId = 0;
                Events.IMAGE.unregister(ZoomView.this);
                // A loaded bitmap is fitted inside the view; on failure the loading animation is
                // removed and the view is left blank.
                if (event.success) {
                    setScaleType(ScaleType.CENTER_INSIDE);
                    setImageBitmap(event.bitmap);
                } else {
                    setScaleType(ScaleType.CENTER);
                    setImageDrawable(null);
                }
            }
        }
    }

    public static class PictureFragment extends Fragment {

        @Override
        public View onCreateView(final @NotNull LayoutInflater inflater, final @NotNull ViewGroup container,
                                 final @NotNull Bundle savedInstanceState) {
            final Context context = inflater.getContext();
            final Bundle bundle = getArguments();
            assert bundle != null;
            final String url = bundle.getString("URL");
            assert url != null;
            final String name = bundle.getString("NAME");
            final String copyright = bundle.getString("COPYRIGHT");
            final Resources res = getResources();
            assert res != null;
            final DisplayMetrics dm = res.getDisplayMetrics();
            // Width plus height is larger than either screen dimension, so the bitmap is requested
            // at, for example, 3000 by 3000 for a 1080 by 1920 screen.
            final int size = dm.widthPixels + dm.heightPixels;
            final ZoomView view = new ZoomView(context, url, size, size);
            view.setScaleType(ImageView.ScaleType.CENTER);
            final Drawable loading = res.getDrawable(R.drawable.ic_loading_anim);
            assert loading != null;
            // getDeclaredMethod only finds methods declared on the drawable's concrete class; when
            // it is absent or the call fails, the animation keeps its default frame timing.
            try {
                // Optional method, looked up by reflection
                loading.getClass().getDeclaredMethod("setFramesDuration", int.class).invoke(loading, 60);
            } catch (final Exception e) {
                // Ignore
            }
            view.setImageDrawable(loading);
            // Making the drawable visible with restart set starts an animated drawable from its
            // first frame.
            loading.setVisible(true, true);
            final RelativeLayout relativeLayout = new RelativeLayout(context);
            // The image is added first so it sits at child index 0, which onDestroyView relies on,
            // and fills the layout behind the labels.
            relativeLayout.addView(view, -1, -1);
            if (copyright != null) {
                final TextView textView = new RobotoRegularCondensedTextView(context);
                textView.setId(R.id.text);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                textView.setTextColor(0xff000000);
                textView.setShadowLayer(dm.density, 0f, 0f, 0xffffffff);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setMaxLines(3);
                final int offset = context.getResources().getDimensionPixelSize(R.dimen.actionbar_height);
                // Horizontal padding is half the action bar height and vertical padding twice it,
                // e.g. 24 and 96 pixels for a 48 pixel action bar.
                textView.setPadding(offset / 2, offset * 2, offset / 2, offset * 2);
                textView.setText(copyright);
                textView.setGravity(Gravity.CENTER);
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                relativeLayout.addView(textView, params);
            }
            if (name != null) {
                final TextView textView = new RobotoBoldCondensedTextView(context);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
                textView.setTextColor(0xff000000);
                textView.setShadowLayer(dm.density, 0f, 0f, 0xffffffff);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setMaxLines(3);
                final int offset = context.getResources().getDimensionPixelSize(R.dimen.actionbar_height);
                textView.setPadding(offset / 2, offset * 2, offset / 2, offset * 2);
                textView.setText(name);
                textView.setGravity(Gravity.CENTER);
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ABOVE, R.id.text);
                relativeLayout.addView(textView, params);
            }
            return relativeLayout;
        }

        @Override
        public void onDestroyView() {
            final View view = getView();
            // Clearing the image drops the view's reference to the bitmap or loading animation
            // when the page's view is torn down.
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof ZoomView) {
                ((ZoomView) ((ViewGroup) view).getChildAt(0)).setImageDrawable(null);
            }
            super.onDestroyView();
        }
    }

    /**
     * Last pager page: tapping anywhere on it opens the picture submission screen for the given
     * item.
     */
    public static class SubmitFragment extends Fragment {

        @Override
        public View onCreateView(final @NotNull LayoutInflater inflater, final @NotNull ViewGroup container,
                                 final @NotNull Bundle savedInstanceState) {
            final Context context = inflater.getContext();
            final Bundle bundle = getArguments();
            assert bundle != null;
            final String fullId = bundle.getString("FULLID");
            assert fullId != null;
            final String name = bundle.getString("REFERENCE");
            assert name != null;
            final View view = inflater.inflate(R.layout.submit_picture, container, false);
            assert view != null;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final @NotNull View v) {
                    // Connectivity is checked at tap time, not when the page is built, so a page
                    // created offline still works once the device reconnects.
                    if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                        final Intent intent = new Intent(context, SubmitPictureActivity.class);
                        intent.putExtra("FULLID", fullId);
                        intent.putExtra("REFERENCE", name);
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.internet_required, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return view;
        }
    }

    /**
     * Builds the pager from the hosting activity's arrays, so it must be attached to a
     * PicturesActivity whose fields are already filled in onCreate.
     */
    public static class PicturesFragment extends Fragment {

        @Override
        public View onCreateView(final @NotNull LayoutInflater inflater, final @NotNull ViewGroup container,
                                 final Bundle savedInstanceState) {
            final PicturesActivity activity = (PicturesActivity) getActivity();
            assert activity != null;
            final String fullId = activity.mFullId;
            final String itemName = activity.mItemName;
            final boolean addSubmit = fullId != null && itemName != null;
            final View view = inflater.inflate(R.layout.fragment_pictures, container, false);
            assert view != null;
            final ViewPager pager = (ViewPager) view.findViewById(R.id.photo_pager);
            assert pager != null;
            final String[] urls = activity.mUrls;
            final String[] names = activity.mNames;
            final String[] copyrights = activity.mCopyrights;
            pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment getItem(final int position) {
                    final Fragment fragment;
                    // The submit page takes the slot just past the last picture: with 3 URLs,
                    // positions 0 to 2 are pictures and position 3 is the submit page.
                    if (addSubmit && position == urls.length) {
                        fragment = new SubmitFragment();
                        final Bundle bundle = new Bundle();
                        bundle.putString("FULLID", fullId);
                        bundle.putString("REFERENCE", itemName);
                        fragment.setArguments(bundle);
                    } else {
                        fragment = new PictureFragment();
                        final Bundle bundle = new Bundle();
                        bundle.putString("URL", urls.length == 0 ? App.Images.DEFAULT.getUrl() : urls[position]);
                        final String name = names[position];
                        if (name != null && name.length() > 0) {
                            bundle.putString("NAME", name);
                        }
                        final String copyright = copyrights[position];
                        if (copyright != null && copyright.length() > 0) {
                            bundle.putString("COPYRIGHT", copyright);
                        }
                        fragment.setArguments(bundle);
                    }
                    return fragment;
                }

                @Override
                public int getCount() {
                    // One extra page is counted for the submit page, e.g. 3 URLs give 4 pages, and
                    // no URLs with submit data give just the submit page.
                    return urls.length + (addSubmit ? 1 : 0);
                }
            });
            final ViewPagerIndicator indicator = (ViewPagerIndicator) view.findViewById(R.id.photo_pager_indicator);
            assert indicator != null;
            indicator.setColor(Color.GRAY);
            indicator.attach(pager);
            // The threshold counts pictures only, so 20 pictures plus a submit page (21 pages)
            // still show the indicator.
            indicator.setVisibility(urls.length > 20 ? View.GONE : View.VISIBLE); // Do not show indicator when there are too many fragments
            return view;
        }
    }
}
