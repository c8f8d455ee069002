package fr.talrira.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import fr.talrira.AppTestBase;
import fr.talrira.core.App;
import fr.talrira.core.types.Account;
import fr.talrira.ui.widgets.MainDrawerLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;

import replacement.DemoData;
import replacement.Exchange;

/** J7-J9: back, exit and drawers; language; side menu and zones. */
public class NavigationJobsTest extends AppTestBase {

    /** Stores a document in the server's data set (its org.json classes are not the sandbox's). */
    private void putDocument(String key, String json) throws Exception {
        final Class<?> type = Class.forName("org.json.JSONObject", true, DemoData.class.getClassLoader());
        DemoData.class.getMethod("putDocument", String.class, type).invoke(server.data(), key, type.getConstructor(String.class).newInstance(json));
    }

    private MainDrawerLayout drawer() {
        return activity.findViewById(R.id.drawer);
    }

    private void tapMenuButton() {
        activity.findViewById(R.id.app_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the dialog fragment with that tag showing, at any depth under the activity, or null. */
    private View dialog(String tag) {
        return dialog(activity.getSupportFragmentManager(), tag);
    }

    private static View dialog(FragmentManager manager, String tag) {
        for (final Fragment f : manager.getFragments()) {
            if (f instanceof DialogFragment && tag.equals(f.getTag()) && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return f.getView();
            }
            final View found = f == null || f.getHost() == null ? null : dialog(f.getChildFragmentManager(), tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View waitForDialog(String tag) {
        waitUntil(tag, () -> dialog(tag) != null);
        return dialog(tag);
    }

    private boolean requested(String source, String path) {
        for (final Exchange.Record r : server.requests()) {
            if (r.host.equals("prod.server.example") && r.path.matches("/" + source + "/[a-z]{2}/android" + path)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void backLeavesFullscreenThenClosesTheDrawerThenGoesBackThenAsksToExit() {
        launch();
        tap("Agenda");
        waitUntil("the listing", () -> title().equals("Agenda (49)"));

        tapMenuButton();
        assertTrue(drawer().isDrawerOpen(Gravity.LEFT));
        tapMenuButton();
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
        tapMenuButton();

        final View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        activity.onBackPressed();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertTrue(drawer().isDrawerOpen(Gravity.LEFT));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
        assertEquals("Agenda (49)", title());

        activity.onBackPressed();
        waitUntil("the first item", () -> title().equals("Accueil"));

        activity.onBackPressed();
        waitForDialog("EXIT_DIALOG").findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheZoneAsksBeforeShowingTheGuideOfTheNewOne() throws Exception {
        putDocument("port:/home", "{\"$extends\":\"/home\",\"name\":\"Accueil du port\"}");
        launch();
        waitUntil("the zone's first item", () -> title().equals("Accueil du port"));
        final ViewPager menus = activity.findViewById(R.id.side_menu);
        assertEquals(1, menus.getCurrentItem());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putFloat("latitude", 43.3f).putFloat("longitude", 3.2f).apply();
        tapMenuButton();
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
        final View question = waitForDialog("ZONE_CHANGE_DIALOG");
        assertEquals("You are leaving Le port", ((TextView) question.findViewById(R.id.text1)).getText().toString());
        question.findViewById(R.id.ok).performClick();
        waitUntil("the guide of the whole resort", () -> title().equals("Accueil"));
        assertEquals(0, menus.getCurrentItem());
    }

    @Test
    public void choosingAnotherLanguageRestartsTheAppInIt() {
        launch();
        tap("Paramètres");
        tap("English");
        waitForDialog("LANGUAGE_DIALOG").findViewById(R.id.french).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(activity).getString("LOCALE", null));
        final Intent restart = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop().destroy();

        server.clearRequests();
        launch(restart);
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertTrue(requested("demo", "/"));
        tap("Paramètres");
        waitUntil("the language label", () -> findText("Français") != null);
    }
}
