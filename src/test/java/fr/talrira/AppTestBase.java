package fr.talrira;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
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
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import fr.talrira.core.types.Account;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.fragments.AccountLoginFragment;
import fr.talrira.ui.views.SheetView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.function.BooleanSupplier;

import replacement.DemoData;
import replacement.ReplacementServer;
import replacement.TestServer;

/**
 * Runs the app as its host does: Robolectric creates Talrira from the manifest and MainActivity
 * through its lifecycle, and the app's http and https requests reach the replacement server through
 * the JVM's proxy settings.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public abstract class AppTestBase {
    protected ReplacementServer server;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() {
        server = TestServer.get();
        clockToNow();
    }

    /** Launches MainActivity and waits until the startup flipper shows the content. */
    protected MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
        activity = controller.get();
        waitUntil("the first screen", () -> {
            final ViewFlipper flipper = activity.findViewById(R.id.startup_flipper);
            return flipper.getDisplayedChild() == flipper.getChildCount() - 1;
        });
        return activity;
    }

    /** The first view under the window showing exactly this text, or null. */
    protected View findText(String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    protected static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing this text (or its nearest clickable parent), as a user would. */
    protected void tap(String text) {
        waitUntil("\"" + text + "\" on screen", () -> findText(text) != null);
        View view = findText(text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title MainActivity shows in its bar. */
    protected String title() {
        return ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString();
    }

    /** Taps the view showing this text (or its nearest clickable parent) within root, as tap() does. */
    protected static void tapIn(View root, String text) {
        View view = findText(root, text);
        assertNotNull(text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the sheet showing that name: the detail pager's page opened from a listing row. */
    protected static View sheet(Activity activity, String name) {
        final View[] sheet = new View[1];
        waitUntil("the sheet of " + name, () -> (sheet[0] = sheet(activity.getWindow().getDecorView(), name)) != null);
        return sheet[0];
    }

    private static View sheet(View view, String name) {
        if (view instanceof SheetView) {
            return name.contentEquals(((TextView) view.findViewById(R.id.title)).getText()) ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = sheet(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of that class under view, or null. */
    protected static <T extends View> T find(View view, Class<T> type) {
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

    /** The first added fragment of that class, at any depth under the activity, or null. */
    protected <T extends Fragment> T find(Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (f != null && type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
            final T found = f == null || f.getHost() == null ? null : find(f.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The dialog fragment with that tag showing, at any depth under the activity, or null. */
    protected static DialogFragment dialog(FragmentActivity activity, String tag) {
        return dialog(activity.getSupportFragmentManager(), tag);
    }

    protected static DialogFragment dialog(FragmentManager manager, String tag) {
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

    /** The dialog fragment with that tag, once it shows. */
    protected static DialogFragment waitForDialog(FragmentActivity activity, String tag) {
        waitUntil(tag, () -> dialog(activity, tag) != null);
        return dialog(activity, tag);
    }

    /** The login dialog showing, or null. */
    protected static DialogFragment dialog(FragmentActivity activity) {
        return dialog(activity, AccountLoginFragment.TAG);
    }

    /**
     * Opens the account entry and signs in, as a user on a device: the page's form is posted here
     * (Robolectric's WebView loads nothing); waits until the user is stored. Returns the redirect.
     */
    protected static String logIn(FragmentActivity activity, String email, String password) {
        final View entry = findText(activity.getWindow().getDecorView(), activity.getString(R.string.account_login));
        assertNotNull("the account entry", entry);
        ((View) entry.getParent().getParent()).performClick();
        final String location = submit(activity, "email", email, "password", password);
        assertNotNull("redirected to login_success", location);
        waitUntil("the stored user", () -> Account.Connection.MANAGER.getUser() != null);
        return location;
    }

    /**
     * Posts the fields (name, value, name, value...) to the page the login dialog's web view
     * loaded, as its form does, and hands the redirect (and its cookie) to the web view. Returns the
     * redirect, or null when the page answered with the form again.
     */
    protected static String submit(FragmentActivity activity, String... fields) {
        return submit(webView(activity), fields);
    }

    /** As submit(activity, fields), for the page of any web view. */
    protected static String submit(WebView web, String... fields) {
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
    protected static WebView webView(FragmentActivity activity) {
        waitUntil("the login dialog", () -> dialog(activity) != null);
        return find(dialog(activity).getView(), WebView.class);
    }

    /**
     * What the account API holds under kind whose key has that value, copied into the sandbox's
     * own JSONObject class (the server's org.json is another class loader's), or null.
     */
    protected static JSONObject stored(ReplacementServer server, String kind, String key, String value) {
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

    /** The map of the map fragment shown inside view, or null. */
    protected static GoogleMap map(FragmentActivity activity, View view) {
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

    /**
     * Sets the sandbox's clock, which the app reads through System.currentTimeMillis(), to the
     * real time, as a device's clock is: the app compares it with the server's dates.
     */
    protected static void clockToNow() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    /** Makes the device lose or regain its network, and tells the app as the system does. */
    protected static void setConnected(boolean connected) {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix from the GPS, a few seconds after the last one (so that no request's interval drops it). */
    protected static void locate(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fix(latitude, longitude);
    }

    /** The GPS reports this place now. */
    protected static void fix(double latitude, double longitude) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * Calls a method of the server's data set, passing JSON text for its JSONObject parameters and
     * returning the result as text: the server's org.json classes are not the sandbox's.
     */
    protected String data(String name, Object... args) throws Exception {
        for (Method m : DemoData.class.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                for (int i = 0; i < args.length; i++) {
                    final Class<?> type = m.getParameterTypes()[i];
                    args[i] = type == String.class ? args[i] : type.getConstructor(String.class).newInstance(args[i].toString());
                }
                return String.valueOf(m.invoke(server.data(), args));
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A copy of the server's document, in the sandbox's own JSON classes. */
    protected JSONObject document(String key) throws Exception {
        return new JSONObject(data("document", key));
    }

    /** Stores a copy of the document in the server's data set. */
    protected void putDocument(String key, JSONObject doc) throws Exception {
        data("putDocument", key, doc);
    }

    /** Runs the main looper (its clock moving on) until the condition holds, for 20 s at most. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
