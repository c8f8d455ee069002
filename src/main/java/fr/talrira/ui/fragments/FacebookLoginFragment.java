/*
 * Shows a Facebook login page in a web view inside a size-capped dialog and reports the outcome on
 * Events.MAIN. onCreate reads a request id from the arguments. onCreateView wraps a
 * FacebookHTML5WebView in a FrameLayoutLoginFacebook, whose measurement limits the dialog to
 * dimension resources. The web view clears cookies, shows a spinner until a page finishes, and
 * intercepts the ok and ko result URLs to set mSuccess and dismiss. onDismiss then posts a
 * connected or cancel event carrying the request id, so any dismissal not reached through the ok
 * URL reports a cancel.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.json.requests.Facebook;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.HTML5WebView;

import java.lang.reflect.Method;

public class FacebookLoginFragment extends DialogFragment {

    /**
     * Fragment tag.
     */
    public static final String TAG = "FACEBOOK_LOGIN_DIALOG";

    /**
     * Read from the REQUEST_ID argument and echoed in whichever event onDismiss posts;
     * Bundle.getInt yields 0 when the key is absent.
     */
    private int mRequestId;

    /**
     * Written only by shouldOverrideUrlLoading just before it dismisses, and read by onDismiss to
     * choose the event.
     */
    private boolean mSuccess = false;

    public FacebookLoginFragment() {
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Login);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extract arguments
        final Bundle bundle = getArguments();
        assert bundle != null;
        mRequestId = bundle.getInt("REQUEST_ID");
    }

    @NotNull
    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater, @NotNull final ViewGroup container, final Bundle savedInstanceState) {

        // Get activity context
        final Context context = inflater.getContext();
        assert context != null;
        Activity activity;
        if(context instanceof Activity) {
            activity = (Activity)context;
        } else {
            // Get activity context from DialogFragment inflater context wrapper
            if(context instanceof ContextWrapper) {
                // The wrapper's base context must be an Activity or the cast fails; here the
                // activity is only needed to build the web view.
                activity = (Activity)((ContextWrapper) context).getBaseContext();
            } else {
                throw new RuntimeException("Could not get activity context.");
            }
        }

        // Build fragment layout
        final FrameLayout frameLayout = new FrameLayoutLoginFacebook(context);
        frameLayout.addView(new FacebookHTML5WebView(activity));
        return frameLayout;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Non-static so the page callbacks can set mSuccess and call dismiss on the enclosing
     * fragment.
     */
    private class FacebookHTML5WebView extends HTML5WebView {

        public FacebookHTML5WebView(@NotNull final Context context) {
            super(context);

            // Get layout resources
            final Resources res = getResources();
            assert res != null;

            // Cookie manager init
            CookieSyncManager.createInstance(FacebookLoginFragment.this.getActivity());
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();

            // Build spinner image view
            final ImageView imgView = new ImageView(context);

            // Center without zoom spinner image in web view
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            final Drawable iconLoading = res.getDrawable(R.drawable.ic_loading_large_anim);
            assert iconLoading != null;

            // Slow spin loading
            try {
                // getDeclaredMethod only finds a method declared on the drawable's exact runtime
                // class; when it is missing or the call fails, the exception is swallowed and the
                // spinner keeps its default frame timing.
                final Method setFramesDuration = iconLoading.getClass().getDeclaredMethod("setFramesDuration", int.class);
                setFramesDuration.invoke(iconLoading, 60);
            } catch(final Exception e) {
            }
            imgView.setImageDrawable(iconLoading);
            // This id is how onPageFinished finds the spinner again in order to remove it.
            imgView.setId(R.id.webview_spinner);

            // Spinner square size
            final int spinnerSize = res.getDimensionPixelSize(R.dimen.webview_spinner_size);

            // Add spinner image view layout
            final FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(spinnerSize, spinnerSize, Gravity.CENTER);
            addView(imgView, spinnerParams);

            // Start spinning
            iconLoading.setVisible(true, true);

            // Bind web page callback interface
            this.addJavascriptInterface(
                new Object() {
                    @SuppressWarnings("UnusedDeclaration")
                    @JavascriptInterface
                    public void ready() {
                        Log.i(FacebookLoginFragment.TAG, "ready");
                    }
                },
                "jsi"
            );

            // Load web page
            loadUrl(Facebook.VIA_FLUX.getLoginUri());
        }

        /**
         * Matches by prefix, so anything after the ok or ko address still counts. mSuccess is set
         * before dismiss because onDismiss reads it, and returning true stops the web view from
         * loading the result page; other URLs follow the base behavior.
         */
        @Override
        protected boolean shouldOverrideUrlLoading(@NotNull final String url) {
            boolean result;
            if(url.startsWith("http://www.tourguide.example/ok")) {
                // Authentication has succeeded
                mSuccess = true;
                dismiss();
                result = true;
            } else if(url.startsWith("http://www.tourguide.example/ko")) {
                // Authentication has failed
                mSuccess = false;
                dismiss();
                result = true;
            } else {
                result = super.shouldOverrideUrlLoading(url);
            }
            return(result);
        }

        @Override
        protected void onPageFinished(@NotNull final String url) {
            // Looked up by id rather than kept in a field; the null check turns later page loads,
            // after the spinner is gone, into a no-op.
            final View spinner = findViewById(R.id.webview_spinner);
            if(spinner != null) {
                removeView(spinner);
            }
        }

        /**
         * Whatever mode the parent passes, the web view takes exactly the offered size, so it
         * fills the capped frame.
         */
        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

            // Get resources
            final Resources res = getResources();
            assert res != null;

            // Get measures
            final int width = View.MeasureSpec.getSize(widthMeasureSpec);
            final int height = View.MeasureSpec.getSize(heightMeasureSpec);

            // Exactly fill parent
            final int newWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            final int newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

            // Measure self
            super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
        }
    }

    private static class FrameLayoutLoginFacebook extends FrameLayout {

        public FrameLayoutLoginFacebook(@NotNull final Context context) {
            super(context);
        }

        /**
         * Takes the smaller of the dimension resource and the offered size on each axis, measured
         * exactly: with a 600 px dialog width resource and 480 px offered, the frame is 480 px
         * wide.
         */
        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

            // Get resources
            final Resources res = getResources();
            assert res != null;

            // Get measures
            final int width2 = View.MeasureSpec.getSize(widthMeasureSpec);
            final int height2 = View.MeasureSpec.getSize(heightMeasureSpec);
            final int width1 = res.getDimensionPixelSize(R.dimen.webview_dialog_width);
            final int height1 = res.getDimensionPixelSize(R.dimen.webview_dialog_height);

            // Overlay dialog box with fixed size
            final int newWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.min(width1, width2), View.MeasureSpec.EXACTLY);
            final int newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.min(height1, height2), View.MeasureSpec.EXACTLY);

            // Measure self
            super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
        }
    }

    /**
     * Runs for every dismissal, so the back key, an outside touch and the ko URL all leave
     * mSuccess false and post a CancelEvent.
     */
    @Override
    public void onDismiss(@NotNull final DialogInterface dialog) {
        super.onDismiss(dialog);
        if(mSuccess) {
            Events.MAIN.post(new Facebook.ConnectedEvent(mRequestId));
        } else {
            Events.MAIN.post(new Facebook.CancelEvent(mRequestId));
        }
    }
}
