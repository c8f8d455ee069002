/*
 * Drives the accommodation sheet under Robolectric: each test launches the app, opens
 * "Hébergements", taps an entry and works on the sheet view that `sheet()` finds. Taps start
 * intents that Robolectric only records, so `next()` runs the main looper and takes the next
 * recorded one for checking. Other tests either change the served root document before launch, or
 * go back and in again twice so the sheet is filled into a recycled view, and then check that
 * nothing was added twice.
 */
package fr.talrira.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.CompassActivity;
import fr.talrira.ui.activities.PicturesActivity;
import fr.talrira.ui.io.Audio;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SheetViewTest extends AppTestBase {
    @Test
    public void actionsOpenTheirApps() {
        // `openSheet` launches the app itself, so this test needs no other setup.
        final View sheet = openSheet("Hôtel des Embruns");
        tapIn(sheet, "Call");
        Intent intent = next();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The phone number goes into the tel: URI exactly as given, spaces included.
        assertEquals(Uri.fromParts("tel", "+33 4 00 00 01 01", null), intent.getData());
        tapIn(sheet, "E-mail");
        assertEquals(Uri.fromParts("mailto", "contact@embruns.port-ondine.example", null), next().getData());

        // With social links, the website button lists them (and the website) in a dialog.
        tapIn(sheet, "More information");
        // `getLatestDialog` returns the dialog the website button just opened, and the lookups
        // below run against it.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog has a button per network; pinterest must be gone, while facebook, clicked
        // next, opens its page.
        assertEquals(View.GONE, dialog.findViewById(R.id.pinterest).getVisibility());
        dialog.findViewById(R.id.facebook).performClick();
        assertEquals(Uri.parse("http://social.example/facebook/hotel-des-embruns"), next().getData());

        ((ViewGroup) sheet.findViewById(R.id.sheet_map_container)).getChildAt(0).performClick();
        intent = next();
        assertEquals(CompassActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Hôtel des Embruns", intent.getStringExtra("label"));
        sheet.findViewById(R.id.photo_pager).performClick();
        intent = next();
        assertEquals(PicturesActivity.class.getName(), intent.getComponent().getClassName());
        // NAMES is a string array extra, and its second entry (index 1) must be "M. Pellerin".
        assertEquals("M. Pellerin", intent.getStringArrayExtra("NAMES")[1]);
        tapIn(sheet, "Le port au lever du soleil");
        assertEquals(Uri.parse("http://www.youtube.com/watch?v=pOnd1ne0101"), next().getData());
        tapIn(sheet, "Book online");
        assertEquals(Uri.parse("http://reservation.port-ondine.example/embruns"), next().getData());
        tapIn(sheet, "Share");
        assertEquals("http://www.port-ondine.example/hebergements/embruns", next().getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(findText(sheet, "Wi-Fi, Parking privé, Piscine chauffée"));
        // Four entries are expected in `sheet_languages`.
        assertEquals(4, ((ViewGroup) sheet.findViewById(R.id.sheet_languages)).getChildCount());

        final String url = "http://prod.server.example/media/101-accueil.wav";
        // `MediaInfo(2000, 0)` gives the shadow player a 2000 ms track with no preparation delay,
        // so playback of this URL can both start and finish within the waits below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        sheet.findViewById(R.id.audio_description_button).performClick();
        // The two waits, in this order, show the guide both started and stopped for this URL.
        waitUntil("the audio guide playing", () -> Audio.INSTANCE.isPlayingUrl(url));
        waitUntil("the audio guide ending", () -> !Audio.INSTANCE.isPlayingUrl(url));
    }

    @Test
    public void appOptionsPutBookingBehindLoginAndHideComments() throws Exception {
        final JSONObject root = document("/");
        // The flags go into `metadata.app` of the served root before launch, so the app starts
        // with them.
        root.getJSONObject("metadata").getJSONObject("app").put("booking_needs_account", true).put("disable_comments", true);
        putDocument("/", root);
        final View sheet = openSheet("Hôtel des Embruns");
        // With `disable_comments` set, both the comment list and the rating input must be GONE.
        assertEquals(View.GONE, sheet.findViewById(R.id.sheet_comments).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.new_comment_rating).getVisibility());

        // Booking opens an in-app page, which asks a visitor to log in first.
        tapIn(sheet, "Book online");
        // The dialog does not appear at once, so the test polls until the latest dialog holds a
        // web view.
        waitUntil("the login dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.web) != null);
        // No activity may have been started, so booking stays inside the app.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void sheetShownAgainIsRefilledInAReusedView() {
        // This first opening fills the sheet once; the loop then adds two more passes.
        openSheet("Hôtel des Embruns");
        // Back to the listing and in again: the detail pager hands the sheet a view it recycled.
        for (int i = 0; i < 2; i++) {
            activity.onBackPressed();
            tap("Hôtel des Embruns");
        }
        final ViewGroup audios = sheet(activity, "Hôtel des Embruns").findViewById(R.id.sheet_audios);
        // Two children are expected however often the sheet has been filled; a refill that
        // appended instead of replacing would make this count grow.
        assertEquals(2, audios.getChildCount());
        assertNotNull(audios.findViewById(R.id.audio_description_button));
    }

    @Test
    public void aSheetShownAgainInAReusedViewShowsItsCouponOnce() {
        // Standing at the inn, it comes first in the listing, its name in capitals.
        fix(43.1903, 2.9815);
        // The position is set before launch so the listing is built with it.
        launch();
        tap("Hébergements");
        // The listing shows the name in capitals, while the sheet lookups below use its usual
        // spelling.
        tap("AUBERGE DU GOÉLAND");
        // Back to the listing and in again: the detail pager hands the sheet a view it recycled.
        for (int i = 0; i < 2; i++) {
            sheet(activity, "Auberge du Goéland");
            activity.onBackPressed();
            tap("AUBERGE DU GOÉLAND");
        }
        final ViewGroup deals = sheet(activity, "Auberge du Goéland").findViewById(R.id.sheet_deals);
        // The title, its rule and the one deal.
        assertEquals(3, deals.getChildCount());
        // The deal text must be found inside `sheet_deals` itself.
        assertNotNull(findText(deals, "-10 % sur la deuxième nuit"));
    }

    /**
     * Idles the main looper so posted work that starts an activity has run, then takes the next
     * intent Robolectric recorded, failing if there is none. Each call consumes one intent, so
     * successive calls match successive taps.
     */
    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * Launches the app, goes to "Hébergements" and taps the entry by name, so the name must be
     * spelled as the listing shows it.
     */
    private View openSheet(String name) {
        launch();
        tap("Hébergements");
        tap(name);
        return sheet(activity, name);
    }
}
