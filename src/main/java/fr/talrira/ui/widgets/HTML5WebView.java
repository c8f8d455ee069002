/*
 * Embeds a WebView in a frame layout and configures it for HTML5 pages, with JavaScript, DOM
 * storage, databases, app cache and geolocation turned on. It also has a second, hidden full-size
 * container where the page's fullscreen custom views, such as video, are shown in place of the
 * WebView. Two inner clients turn WebView callbacks into protected hooks that subclasses override:
 * onTitleChanged, onProgressChanged, onPageFinished, shouldInterceptRequest and
 * shouldOverrideUrlLoading. Public methods load URLs, HTML strings and scripts into the single
 * WebView held in mWebView.
 */
package fr.talrira.ui.widgets;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;

import java.io.File;
import java.lang.reflect.Method;

public class HTML5WebView extends AttachDetachFrameLayout {
    protected final WebView mWebView;

    /**
     * Holds at most one custom view from the chrome client; it is GONE whenever no custom view is
     * shown.
     */
    private final FrameLayout mCustomViewContainer;

    @SuppressLint("SetJavaScriptEnabled")
    public HTML5WebView(final @NotNull Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public HTML5WebView(final @NotNull Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The container is added before the WebView, so the WebView is drawn on top of it while
        // both are visible.
        mCustomViewContainer = new FrameLayout(context);
        mCustomViewContainer.setVisibility(GONE);
        addView(mCustomViewContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mWebView = new WebView(context);
        addView(mWebView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        final WebSettings settings = mWebView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setGeolocationEnabled(true);
        final File dir = context.getFilesDir();
        assert dir != null;
        // The geolocation database goes in the parent of the files directory, the app's data
        // directory, instead of inside files.
        final String dirPath = context.getFilesDir().getParentFile().getAbsolutePath();
        settings.setGeolocationDatabasePath(dirPath);
        settings.setDomStorageEnabled(true);
        mWebView.setWebChromeClient(new HTML5WebChromeClient());
        mWebView.setWebViewClient(new HTML5WebViewClient());

    }

    /**
     * Back presses step back through the page history and are consumed; only when there is no
     * history left does the default key handling run.
     */
    public boolean onKeyDown(final int keyCode, final @NotNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            final WebView webView = mWebView;
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * The constructor turns zoom controls on, so this must be called after construction to turn
     * them off again.
     */
    public void disableZoom() {
        final WebSettings settings = mWebView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
    }

    public void loadUrl(final @NotNull String url) {
        mWebView.loadUrl(url);
    }

    /**
     * Below KitKat the script runs as a javascript: URL through loadUrl. On newer versions
     * evaluateJavascript is used with no callback, so any result is discarded.
     */
    public void loadJavascript(final @NotNull String javascript) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            loadUrl("javascript:" + javascript);
        }
        else {
            mWebView.evaluateJavascript(javascript, null);
        }
    }

    protected void hideContent() {
        // INVISIBLE keeps the WebView's layout space, unlike the GONE used while a custom view is
        // shown.
        mWebView.setVisibility(INVISIBLE);
    }

    protected void showContent() {
        mWebView.setVisibility(VISIBLE);
    }

    private class HTML5WebChromeClient extends WebChromeClient {

        /**
         * Both fields are non-null only while a custom view is on screen; onHideCustomView clears
         * them together.
         */
        private View mCustomView = null;
        private CustomViewCallback mCustomViewCallback = null;

        @Override
        public void onShowCustomView(final @NotNull View view, final @NotNull CustomViewCallback callback) {
            // The WebView is hidden even when the new view is refused, but in that case an earlier
            // custom view is already covering it.
            mWebView.setVisibility(GONE);

            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden();
            }
            else {
                mCustomView = view;
                mCustomViewCallback = callback;
                mCustomViewContainer.addView(view, LayoutParams.MATCH_PARENT,
                                             LayoutParams.MATCH_PARENT);
                mCustomViewContainer.setVisibility(VISIBLE);
            }
        }


        @Override
        public void onHideCustomView() {

            if (mCustomView == null)
                return;

            // Hide the custom view.
            mCustomViewContainer.setVisibility(GONE);

            // Remove the custom view from its container.
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            // The callback is notified only after the view is removed and the field cleared, so a
            // new custom view can be accepted from inside the callback.
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;

            // Show the content view.
            mWebView.setVisibility(VISIBLE);
        }

        // Video will start loading

        @Override
        public View getVideoLoadingProgressView() {

            final Context context = getContext();
            assert context != null;

            final Resources resources = context.getResources();
            assert resources != null;

            final Drawable loadingDrawable = resources.getDrawable(R.drawable.ic_loading_anim);
            assert loadingDrawable != null;

            try {
                // getDeclaredMethod finds only methods declared on the drawable's own runtime
                // class. If there is none, or the call fails, the exception is ignored and the
                // drawable keeps its default frame timing.
                final Method setFramesCount = loadingDrawable.getClass().getDeclaredMethod("setFramesDuration", Integer.TYPE);
                setFramesCount.invoke(loadingDrawable, 60);
            }
            catch (final Exception e) {
                // ignore
            }
            final ImageView view = new AttachDetachImageView(context) {
                @Override
                protected void onAttached() {
                    // The animation runs only while the view is attached. setVisible(true, true)
                    // restarts it from the first frame, and clearing the callback on detach
                    // releases the view from the drawable.
                    loadingDrawable.setCallback(this);
                    loadingDrawable.setVisible(true, true);
                }

                @Override
                protected void onDetached() {
                    loadingDrawable.setVisible(false, false);
                    loadingDrawable.setCallback(null);
                }
            };
            view.setBackgroundDrawable(loadingDrawable);
            return view;
        }

        @Override
        public void onReceivedTitle(final @NotNull WebView view, final String title) {
            super.onReceivedTitle(view, title);
            // Null titles are dropped so that the onTitleChanged hook always gets a non-null
            // string.
            if (title != null)
                onTitleChanged(title);
        }


        @Override
        public void onProgressChanged(final @NotNull WebView view, final int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Converts WebView progress from 0–100 into a fraction; for example, 45 becomes 0.45f.
            HTML5WebView.this.onProgressChanged(((float) newProgress) / 100);
        }

        // Enable geolocation
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final @NotNull GeolocationPermissions.Callback callback) {
            // Grants geolocation to any origin that asks, with retain set to false, so the grant
            // is not remembered and the prompt fires again next time.
            callback.invoke(origin, true, false);
        }
    }

    protected void onTitleChanged(final @NotNull String title) {

    }

    protected void onProgressChanged(final float percentage) {

    }

    public void loadHtmlContent(final @NotNull String htmlContent) {
        // An empty string here blanks the page; onReceivedError uses it this way.
        mWebView.loadData(htmlContent, "text/html; charset=\'UTF-8\'", "UTF-8");
    }

    protected WebResourceResponse shouldInterceptRequest(final @NotNull String url) {
        // Returning null makes the client fall back to the WebView's default loading.
        return null;
    }

    /**
     * Returning true stops the WebView from loading the URL. If getIntent finds an activity to
     * launch, that wins. If the launch fails with no handler, or there is no intent, an overview
     * found for the URL is posted on Events.DATA. Only when neither applies does the method return
     * false, so the WebView loads the page itself.
     */
    protected boolean shouldOverrideUrlLoading(final @NotNull String url) {
        boolean result = true;
        final Intent intent = Web.Utils.getIntent(url);
        if (intent != null) {
            try {
                getContext().startActivity(intent);
                return result;
            }
            catch (final ActivityNotFoundException ignored) {
                // fall back to the overview lookup
            }
        }
        final Item.Overview overview = Web.Utils.getOverview(url);
        if (overview != null) {
            Events.DATA.post(new Item.OverviewEvent(overview, null));
        }
        else {
            result = false;
        }
        return result;
    }

    protected void onPageFinished(final @NotNull String url) {
    }

    private class HTML5WebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final @NotNull WebView view, final @NotNull String url) {
            return HTML5WebView.this.shouldOverrideUrlLoading(url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final @NotNull WebView webView, final @NotNull String url) {
            // The subclass hook gets the first chance at every request; the base client's response
            // is used only when the hook returns null.
            WebResourceResponse data = HTML5WebView.this.shouldInterceptRequest(url);
            if (data == null) {
                data = super.shouldInterceptRequest(webView, url);
            }
            return data;
        }

        @Override
        public void onPageFinished(final @NotNull WebView view, final @NotNull String url) {
            HTML5WebView.this.onPageFinished(url);
        }

        @Override
        public void onReceivedError(final @NotNull WebView view, final @NotNull int errorCode, final String description,
                                    final @NotNull String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // For file-not-found and host-lookup errors, the page is replaced with empty HTML.
            if (errorCode == ERROR_FILE_NOT_FOUND || errorCode == ERROR_HOST_LOOKUP) {
                loadHtmlContent("");
            }
        }
    }

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    protected void addJavascriptInterface(final @NotNull Object obj, final String name) {
        // Exposes obj to page scripts under the global name given.
        mWebView.addJavascriptInterface(obj, name);
    }

}
