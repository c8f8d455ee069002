/*
 * Checks the rating prompt and the prompt to read changed terms of use, both driven by default
 * SharedPreferences values written before launch. Opening a filtered listing takes RATING_COOLDOWN
 * from 1 to 0, and at 0 the rating dialog shows on launch or after a pause and resume; cancel sets
 * it back to 20. The terms prompt compares date_user_terms in the root document with the stored
 * APP_VIEWDATE_USERTERMS.
 */
package fr.talrira.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rating prompt, the prompt to read changed terms of use. */
public class PromptsTest extends AppTestBase {

    @Test
    public void afterTwentyListingsWithFiltersTheAppAsksForARating() {
        // commit() writes synchronously, so the value is stored before launch() reads it.
        prefs().edit().putInt("RATING_COOLDOWN", 1).commit(); // 19 such listings opened earlier
        launch();
        tap("Hébergements");
        waitUntil("the listing", () -> title().startsWith("Hébergements ("));
        // The default of 20 keeps a missing key from passing as 0.
        assertEquals(0, prefs().getInt("RATING_COOLDOWN", 20));
        // The prompt appears on the pause and resume, not as soon as the counter reaches 0.
        controller.pause().resume();
        waitForDialog(activity, "RATING_STORE_FRAGMENT").getView().findViewById(R.id.ok).performClick();
        assertEquals("market://details?id=fr.talrira.apps", shadowOf(activity).getNextStartedActivity().getDataString());
        // RATING_ALREADY is set once the store page is opened.
        assertTrue(prefs().getBoolean("RATING_ALREADY", false));
    }

    @Test
    public void laterAsksAgainTwentyListingsOnAndNeverStopsAsking() {
        prefs().edit().putInt("RATING_COOLDOWN", 0).commit();
        launch();
        // A cooldown already at 0 shows the dialog right at launch.
        waitForDialog(activity, "RATING_STORE_FRAGMENT").getView().findViewById(R.id.cancel).performClick();
        assertEquals(20, prefs().getInt("RATING_COOLDOWN", 0));
        assertNull(afterResume("RATING_STORE_FRAGMENT"));

        prefs().edit().putInt("RATING_COOLDOWN", 0).commit();
        // The same reset to 0 brings the dialog back after a resume; here "never show" is chosen
        // instead.
        afterResume("RATING_STORE_FRAGMENT").getView().findViewById(R.id.never_show).performClick();
        prefs().edit().putInt("RATING_COOLDOWN", -3).commit();
        // A negative cooldown after "never show" still gives no dialog on resume.
        assertNull(afterResume("RATING_STORE_FRAGMENT"));
    }

    @Test
    public void changedTermsOfUseAreOfferedOnce() throws Exception {
        final JSONObject root = document("/");
        root.getJSONObject("metadata").getJSONObject("app").put("date_user_terms", "2016-06-01");
        putDocument("/", root);
        launch();
        waitForDialog(activity, "POLICY_CHANGE_DIALOG").getView().findViewById(R.id.ok).performClick();
        // Accepting stores the terms date, and the terms page then opens in a WebView.
        assertEquals("2016-06-01", prefs().getString("APP_VIEWDATE_USERTERMS", null));
        waitUntil("the terms page", () -> activity.findViewById(R.id.web) != null);
        assertEquals("http://prod.server.example/pages/cgu.html", shadowOf(find(activity.findViewById(R.id.web), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void termsAlreadySeenAreNotOffered() throws Exception {
        final JSONObject root = document("/");
        root.getJSONObject("metadata").getJSONObject("app").put("date_user_terms", "2016-06-01");
        putDocument("/", root);
        prefs().edit().putString("APP_VIEWDATE_USERTERMS", "2016-06-01").commit();
        launch();
        // Idling runs any posted work, so a dialog that was going to show would already be there
        // for the assertNull.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(activity, "POLICY_CHANGE_DIALOG"));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The dialog with that tag showing once the user left the app and came back, or null. */
    private DialogFragment afterResume(String tag) {
        // A pause followed by a resume is the leaving and coming back that the prompts check for.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog(activity, tag);
    }
}
