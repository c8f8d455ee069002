package fr.talrira.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class SettingsViewTest extends AppTestBase {

    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("DOWNLOAD_USER_DISCARD", true).commit();
        launch();
        tap("Paramètres");
        waitUntil("settings", () -> title().startsWith("Paramètres"));
        waitUntil("notice", () -> activity.findViewById(R.id.data_state).getVisibility() == View.VISIBLE);
        fr.talrira.core.json.requests.OfflineJobsTest.dump(activity.getWindow().getDecorView(), "");
        System.out.println("CACHE " + fr.talrira.core.json.requests.NetworkRequests.CACHED_ON_DISK.getCacheSize());
        View gps = ((View) activity.findViewById(R.id.gps_switch).getParent());
        System.out.println("GPS sel " + gps.isSelected());
        gps.performClick();
        System.out.println("GPS sel " + gps.isSelected() + " " + prefs.getAll());
        tap("My location");
        waitUntil("locate", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.geocoder) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        waitUntil("address", () -> ((android.widget.TextView) d.findViewById(R.id.geocoder)).getText().toString().contains("France"));
        System.out.println("GEO " + ((android.widget.TextView) d.findViewById(R.id.geocoder)).getText());
        fr.talrira.core.json.requests.OfflineJobsTest.dumpFragments(activity.getSupportFragmentManager(), "");
    }
}
