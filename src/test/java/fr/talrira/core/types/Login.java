package fr.talrira.core.types;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.AccountLoginFragment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Signs in through the app's own path, as a user on a device: the side menu's account entry opens
 * AccountLoginFragment; its page's form is posted here (Robolectric's WebView loads nothing) and
 * the URL the server redirects to, with its cookie, is handed to the fragment's WebViewClient.
 */
final class Login {
    private Login() {
    }

    /** Opens the account entry and signs in; waits until the user is stored. */
    static void logIn(FragmentActivity activity, String email, String password) {
        final View entry = find(activity.getWindow().getDecorView(), activity.getString(R.string.account_login));
        assertNotNull("the account entry", entry);
        ((View) entry.getParent().getParent()).performClick();
        assertNotNull("redirected to login_success", submit(activity, email, password));
        AppTestBase.waitUntil("the stored user", () -> Account.Connection.MANAGER.getUser() != null);
    }

    /** The login dialog showing, or null. */
    static DialogFragment dialog(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            final Fragment login = f.getChildFragmentManager().findFragmentByTag(AccountLoginFragment.TAG);
            if (login instanceof DialogFragment && login.getView() != null) {
                return (DialogFragment) login;
            }
        }
        return null;
    }

    /**
     * Posts the credentials to the page the dialog's web view loaded, as its form does, and hands
     * the redirect (and its cookie) to the web view. Returns the redirect, or null when the page
     * answered with the form again.
     */
    static String submit(FragmentActivity activity, String email, String password) {
        AppTestBase.waitUntil("the login dialog", () -> dialog(activity) != null);
        final WebView web = webView(dialog(activity).getView());
        final String page = shadowOf(web).getLastLoadedUrl();
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                        .getBytes(StandardCharsets.UTF_8));
            }
            final String location = c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
            final String cookie = c.getHeaderField("Set-Cookie");
            c.disconnect();
            if (location == null) {
                return null;
            }
            CookieManager.getInstance().setCookie(location, cookie);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
            shadowOf(Looper.getMainLooper()).idle();
            return location;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
