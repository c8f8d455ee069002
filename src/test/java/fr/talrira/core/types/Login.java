package fr.talrira.core.types;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.AccountLoginFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

import replacement.ReplacementServer;

/**
 * Signs in through the app's own path, as a user on a device: the side menu's account entry opens
 * AccountLoginFragment; its page's form is posted here (Robolectric's WebView loads nothing) and
 * the URL the server redirects to, with its cookie, is handed to the fragment's WebViewClient.
 * Also what the account job tests share: the device's clock and network, dialogs and views by
 * tag or class, what the account API holds.
 */
final class Login {
    private Login() {
    }

    /**
     * Sets the sandbox's clock, which the app reads through System.currentTimeMillis(), to the
     * real time, as a device's clock is: the app compares it with the server's dates.
     */
    static void clockToNow() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    /** Makes the device lose or regain its network, and tells the app as the system does. */
    static void setConnected(boolean connected) {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of that class under view, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the account entry and signs in; waits until the user is stored. */
    static void logIn(FragmentActivity activity, String email, String password) {
        final View entry = find(activity.getWindow().getDecorView(), activity.getString(R.string.account_login));
        assertNotNull("the account entry", entry);
        ((View) entry.getParent().getParent()).performClick();
        assertNotNull("redirected to login_success", submit(activity, "email", email, "password", password));
        AppTestBase.waitUntil("the stored user", () -> Account.Connection.MANAGER.getUser() != null);
    }

    /** The login dialog showing, or null. */
    static DialogFragment dialog(FragmentActivity activity) {
        return dialog(activity, AccountLoginFragment.TAG);
    }

    /** The dialog fragment with that tag showing, at any depth under the activity, or null. */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        return dialog(activity.getSupportFragmentManager(), tag);
    }

    private static DialogFragment dialog(FragmentManager manager, String tag) {
        for (Fragment f : manager.getFragments()) {
            if (f == null) {
                continue;
            }
            if (f instanceof DialogFragment && tag.equals(f.getTag()) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return (DialogFragment) f;
            }
            final DialogFragment found = f.getHost() == null ? null : dialog(f.getChildFragmentManager(), tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view of the dialog with that tag, once it shows. */
    static View dialogView(FragmentActivity activity, String tag) {
        AppTestBase.waitUntil(tag, () -> dialog(activity, tag) != null);
        return dialog(activity, tag).getView();
    }

    /**
     * Posts the fields (name, value, name, value...) to the page the dialog's web view loaded, as
     * its form does, and hands the redirect (and its cookie) to the web view. Returns the
     * redirect, or null when the page answered with the form again.
     */
    static String submit(FragmentActivity activity, String... fields) {
        return submit(webView(activity), fields);
    }

    /** As submit(activity, fields), for the page of any web view. */
    static String submit(WebView web, String... fields) {
        final String page = shadowOf(web).getLastLoadedUrl();
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            final StringBuilder form = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            final String location = c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
            final String cookie = c.getHeaderField("Set-Cookie");
            c.disconnect();
            if (location == null) {
                return null;
            }
            if (cookie != null) {
                CookieManager.getInstance().setCookie(location, cookie);
            }
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
            shadowOf(Looper.getMainLooper()).idle();
            return location;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The web view of the login dialog, once it shows. */
    static WebView webView(FragmentActivity activity) {
        AppTestBase.waitUntil("the login dialog", () -> dialog(activity) != null);
        return find(dialog(activity).getView(), WebView.class);
    }

    /**
     * What the account API holds under kind whose key has that value, copied into the sandbox's
     * own JSONObject class (the server's org.json is another class loader's), or null.
     */
    static JSONObject stored(ReplacementServer server, String kind, String key, String value) {
        for (Object o : (List<?>) server.account().stored(kind)) {
            try {
                final JSONObject copy = new JSONObject(o.toString());
                if (value.equals(copy.optString(key))) {
                    return copy;
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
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

    /** The map of the map fragment shown inside view, or null. */
    static GoogleMap map(FragmentActivity activity, View view) {
        return map(activity.getSupportFragmentManager(), view);
    }

    private static GoogleMap map(FragmentManager manager, View view) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof SupportMapFragment && f.getView() != null && inside(f.getView(), view)) {
                return ((SupportMapFragment) f).getMap();
            }
            final GoogleMap found = f == null || f.getHost() == null ? null : map(f.getChildFragmentManager(), view);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean inside(View child, View parent) {
        for (View v = child; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == parent) {
                return true;
            }
        }
        return false;
    }
}
