/*
 * Shows a Web item in an HTML5 web view, either from inline HTML or from a URL. Before loading, it
 * adds the logged-in user's cookie when the page needs an account and appends query parameters
 * resolved for the item's source. In offline mode, page requests are answered from stored offline
 * data. While attached, the view takes over back presses from MainActivity to step back through
 * page history, and it loads HTML delivered through a StringEvent.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Version;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.widgets.HTML5WebView;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class WebView extends HTML5WebView {

    /**
     * Carries a request result: the bytes on success, null on failure, and the request id.
     */
    public static final class DataEvent implements Events.Event {

        public final boolean success;

        public final byte[] data;

        public final int requestId;

        public static DataEvent success(final int requestId, @NotNull final byte[] data) {
            return new DataEvent(true, data, requestId);
        }

        public static DataEvent failure(final int requestId) {
            return new DataEvent(false, null, requestId);
        }

        private DataEvent(final boolean success, final byte[] data, final int requestId) {
            this.success = success;
            this.data = data;
            this.requestId = requestId;
        }

    }

    /**
     * Fixed at construction from the type of the current version delegate.
     */
    private boolean mOffline;

    public WebView(@NotNull final Context context, @NotNull final Web.Detailed web, @NotNull final ItemFragment<Web.Detailed> fragment) {
        super(context);

        setId(R.id.web);

        mOffline = Version.CURRENT.getDelegate() instanceof Offline;

        String htmlContent = web.getHtmlContent();

        // Inline HTML takes precedence; the URL is used only when there is no inline HTML.
        if (htmlContent != null)
            loadHtmlContent(htmlContent);
        else {
            String url = web.getUrl();

            // For pages that need an account, the user's "Cookie" auth value is set for the URL.
            // Nothing is set when no user is logged in or the user has no cookie.
            if (web.needsAccount()) {
                Account.User user = Account.Connection.MANAGER.getUser();

                if (user != null) {
                    String value = user.auth.get("Cookie");

                    if (value != null) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setCookie(url, value);
                    }
                }
            }

            Map<Web.Params, String> params = web.getUrlParams();

            // Without parameters, the URL is loaded unchanged.
            if (params.isEmpty())
                loadUrl(url);
            else {
                Uri.Builder builder = Uri.parse(url).buildUpon();

                // Each map key computes a value for this item's source, and the map value is the
                // query parameter name. Entries that resolve to null are skipped. For example, a
                // key that yields "fr" under the name "lang" appends lang=fr.
                for (Map.Entry<Web.Params, String> entry : params.entrySet()) {
                    String param = entry.getValue();
                    String value = entry.getKey().getValue(web.getSource());
                    if (value != null) {
                        builder.appendQueryParameter(param, value);
                    }
                }

                Uri uri = builder.build();
                assert uri != null;
                loadUrl(uri.toString());
            }
        }
    }

    @Override
    protected void onAttached() {
        // The check keeps a repeated attach from registering twice.
        if (!Events.MAIN.isRegistered(this))
            Events.MAIN.register(this);

        Context context = getContext();
        // The activity may be the context itself or wrapped one level deep. Deeper wrapping is not
        // unwrapped, and in that case no back listener is set.
        MainActivity activity = null;
        if (context instanceof MainActivity)
            activity = (MainActivity) context;
        else if (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            if (context instanceof MainActivity)
                activity = (MainActivity) context;
        }
        if (activity != null)
            activity.setOnBackPressedListener(new MainActivity.OnBackPressedListener() {

                @Override
                public boolean onBackPressed() {
                    android.webkit.WebView webView = WebView.this.mWebView;

                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();

                        return true;
                    }

                    return false;
                }

            });
    }

    @Override
    protected void onDetached() {
        Events.MAIN.unregister(this);

        Context context = getContext();
        MainActivity activity = null;
        if (context instanceof MainActivity)
            activity = (MainActivity) context;
        else if (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            if (context instanceof MainActivity)
                activity = (MainActivity) context;
        }
        // Cleared so that the activity no longer routes back presses to this view once it is
        // detached.
        if (activity != null)
            activity.setOnBackPressedListener(null);

        super.onDetached();
    }

    @Override
    protected WebResourceResponse shouldInterceptRequest(@NotNull final String url) {
        WebResourceResponse response;

        // In offline mode, URLs that do not start with "data" are served from Offline.DATA, with a
        // MIME type taken from the extension and UTF-8 encoding. URLs with no stored bytes fall
        // back to the base class.
        if (mOffline && !url.startsWith("data")) {
            byte[] data = Offline.DATA.getData(url);
            if (data == null)
                response = super.shouldInterceptRequest(url);
            else
                response = new WebResourceResponse(mimeType(url), "UTF-8", new ByteArrayInputStream(data));
        } else
            response = super.shouldInterceptRequest(url);

        return response;
    }

    public void onEventMainThread(@NotNull final StringEvent e) {
        // Failures are ignored, so the current page stays.
        if (e.success)
            loadHtmlContent(e.data);
    }

    /**
     * Returns null when the URL has no extension or the extension is unknown.
     */
    private static String mimeType(@NotNull final String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static final class StringEvent implements Events.Event {

        public final boolean success;

        public final String data;

        public final int requestId;

        public static StringEvent success(final int requestId, @NotNull final byte[] bytes) {
            // UTF-8 is a charset every Java platform must support, so the catch branch is not
            // expected to run; if it does, the exception is rethrown unchecked.
            try {
                return new StringEvent(true, new String(bytes, "UTF-8"), requestId);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        public static StringEvent failure(final int requestId) {
            return new StringEvent(false, null, requestId);
        }

        private StringEvent(final boolean success, final String data, final int requestId) {
            this.success = success;
            this.data = data;
            this.requestId = requestId;
        }

    }

}
