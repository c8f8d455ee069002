/*
 * Tests the alerts view reached from the main menu: one alert's dialog, closing it as a logged-out
 * user, as its author or as another user, its age subtitle, and creating a new alert with a
 * category, a message and a map position. openAlert builds on openAlerts and returns the alert
 * dialog's view. waitForToast checks each outcome through the latest toast text, and server
 * effects are read from the stored alert records.
 */
package fr.talrira.core.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.AlertFragment;
import fr.talrira.ui.fragments.NewAlertFragment;
import fr.talrira.ui.views.AlertsView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Alerts: the list, one alert and its closing (moderation), a new alert. */
public class AlertsJobsTest extends AppTestBase {

    private AlertsView openAlerts() {
        tap("Alertes citoyennes");
        // The view is attached some time after the tap, so it is polled for and then looked up
        // again to return it.
        waitUntil("the alerts", () -> find(activity.getWindow().getDecorView(), AlertsView.class) != null);
        return find(activity.getWindow().getDecorView(), AlertsView.class);
    }

    /** Opens the alert showing that message and returns its dialog's view. */
    private View openAlert(String message) {
        final AlertsView alerts = openAlerts();
        waitUntil("the alert", () -> findText(alerts, message) != null);
        tapIn(alerts, message);
        return waitForDialog(activity, AlertFragment.TAG).getView();
    }

    private void waitForToast(int text) {
        final String expected = activity.getString(text);
        // Only the latest toast is compared, so each expected toast must be awaited before the
        // next action can show another.
        waitUntil("the toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theAuthorClosesAnAlertOnceLoggedIn() {
        launch();
        View alert = openAlert("Travaux sur la digue, passage fermé");
        assertNotNull(findText(alert, "Paul Mercier"));
        alert.findViewById(R.id.close_alert).performClick();
        // Logged out, the close button only shows the login prompt; the dialog is dismissed so the
        // alert can be reopened after logging in.
        waitForToast(R.string.login_required);
        dialog(activity, AlertFragment.TAG).dismiss();

        logIn(activity, "paul@demo.example", "paul2015");
        alert = openAlert("Travaux sur la digue, passage fermé");
        alert.findViewById(R.id.close_alert).performClick();
        waitForToast(R.string.alert_closed);
        waitUntil("the dialog closes", () -> dialog(activity, AlertFragment.TAG) == null);
        // The author's close unpublishes the alert on the server.
        assertFalse(stored(server, "alerts", "uuid", "a-1").optBoolean("published"));
    }

    @Test
    public void anotherUserOnlyAsksToClose() {
        launch();
        logIn(activity, "marie@demo.example", "marie2015");
        final View alert = openAlert("Panneau du sentier tombé");
        alert.findViewById(R.id.close_alert).performClick();
        // A non-author's first close answers with alert_not_closed and a second one with
        // alert_already_closed, yet the dialog stays and the alert remains published.
        waitForToast(R.string.alert_not_closed);
        alert.findViewById(R.id.close_alert).performClick();
        waitForToast(R.string.alert_already_closed);
        assertNotNull("the dialog stays", dialog(activity, AlertFragment.TAG));
        assertTrue(stored(server, "alerts", "uuid", "a-2").optBoolean("published"));
    }

    @Test
    public void anAlertThreeDaysOldSaysThreeDays() throws Exception {
        launch();
        // The device's clock moves on to three days and a half-hour after the alert.
        final long created = Account.DATE_FORMAT.parse(stored(server, "alerts", "uuid", "a-1").getString("created")).getTime();
        // (72 × 60 + 30) × 60000 = 261,000,000 ms, that is 72 hours and 30 minutes after creation,
        // which the subtitle must show as "3 days".
        SystemClock.setCurrentTimeMillis(created + (72 * 60 + 30) * 60000L);
        final View alert = openAlert("Travaux sur la digue, passage fermé");
        assertEquals(activity.getString(R.string.submission_time_format, "3 days"),
                ((TextView) alert.findViewById(R.id.subtitle)).getText().toString());
    }

    @Test
    public void newAlertWithCategoryMessageAndGeocodedPinIsCreated() throws Exception {
        launch();
        logIn(activity, "marie@demo.example", "marie2015");
        final AlertsView alerts = openAlerts();
        tapIn(alerts, activity.getString(R.string.submit_new_alert));
        final View dialog = waitForDialog(activity, NewAlertFragment.TAG).getView();

        // Without a message nothing is sent and the dialog stays.
        dialog.findViewById(R.id.ok).performClick();
        // The new-alert dialog must still be there after pressing OK with no message.
        assertNotNull(dialog(activity, NewAlertFragment.TAG));

        // Picks the category stored on the server as alert_type "signage".
        dialog.findViewById(R.id.alert_signage).performClick();
        ((TextView) dialog.findViewById(R.id.alert_message)).setText("Balise effacée");
        final GoogleMap[] map = new GoogleMap[1];
        // The one-slot array lets the lambda keep the map once it is ready.
        waitUntil("the map", () -> (map[0] = map(activity, dialog)) != null);
        map[0].moveCamera(CameraUpdateFactory.newLatLng(new LatLng(43.179, 2.999)));
        final TextView address = dialog.findViewById(R.id.geocoder);
        // The position comes from the camera move; the address for those coordinates must appear
        // before submitting, so the alert is sent with the geocoded location.
        waitUntil("the address under the pin", () -> address.getText().toString().contains("Quai des Pêcheurs, 11990 Port-Ondine"));

        dialog.findViewById(R.id.ok).performClick();
        waitForToast(R.string.alert_created);
        final JSONObject created = stored(server, "alerts", "message", "Balise effacée");
        assertNotNull(created);
        assertEquals("signage", created.getString("alert_type"));
        assertEquals("1001", created.getString("user_id"));
        // Coordinates are compared within 1e-4 degrees, since the stored values may not match the
        // typed ones exactly.
        assertEquals(43.179, created.getJSONObject("alert_coordinates").getDouble("latitude"), 1e-4);
        assertEquals(2.999, created.getJSONObject("alert_coordinates").getDouble("longitude"), 1e-4);
        waitUntil("the new alert listed", () -> findText(alerts, "Balise effacée") != null);
    }
}
