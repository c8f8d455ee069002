package fr.talrira.core.json.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class OfflineJobsTest extends AppTestBase {

    @Test
    public void startupOffersTheDownloadWhichInstallsDataAndMaps() {
        launch();
        final Dialog offer = dialogWith(R.id.ok);
        tapIn(offer, R.id.ok);
        waitUntil("the download", () -> !ShadowDialog.getLatestDialog().isShowing());
        final File offline = new File(RuntimeEnvironment.getApplication().getFilesDir(), "v77/offline");
        System.out.println("FILES " + Arrays.toString(new File(offline, "data").list()) + " " + Arrays.toString(new File(offline, "map").list()));
        System.out.println("REQ " + server.requests().stream().map(r -> r.method + " " + r.host + r.path + " " + r.headers.get("Range") + " " + r.status).filter(s -> !s.contains("prod.server")).toList());
        assertTrue(Offline.DATA.isAvailable());
        assertEquals(3, Offline.DATA.getArchiveVersion("demo"));
        assertEquals(20240601, OfflineMap.DATA.getArchiveVersion("demo"));
    }

    @Test
    public void explore37() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        installThroughStartupOffer();
        System.out.println("AVAILABLE " + Offline.DATA.isAvailable() + " " + Offline.DATA.getArchiveVersion("demo") + " " + Offline.DATA.getArchiveVersion("port"));
        final android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        server.setFailure("prod.server.example", 500);
        server.setFailure("api.images.example", 500);
        waitUntil("offline", () -> fr.talrira.core.Version.CURRENT.getDelegate() == Offline.DATA);
        System.out.println("REG " + fr.talrira.core.Events.DATA.isRegistered(activity) + " " + fr.talrira.core.Events.MAIN.isRegistered(activity) + " " + activity.isFinishing());
        View v = findText("Restaurants");
        while (v != null) { System.out.println("TAPV " + v + " clickable=" + v.isClickable()); v = v.getParent() instanceof View ? (View) v.getParent() : null; }
        tap("Restaurants");
        System.out.println("TITLE " + title());
        try { java.lang.reflect.Field f = Offline.class.getDeclaredField("mIsBusy"); f.setAccessible(true); System.out.println("BUSY " + f.get(Offline.DATA));
        java.lang.reflect.Field l = Offline.class.getDeclaredField("mLock"); l.setAccessible(true); System.out.println("LOCK " + l.get(Offline.DATA)); } catch (Exception e) { throw new RuntimeException(e); }
        waitUntil("restaurants", () -> title().startsWith("Restaurants"));
        System.out.println("TITLE " + title());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        dump(activity.getWindow().getDecorView(), "");
        tap("Autour de moi");
        waitUntil("autour", () -> title().startsWith("Autour de moi"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        for (androidx_fragment f : new androidx_fragment[0]) {}
        dumpFragments(activity.getSupportFragmentManager(), "");
        System.out.println("TILE " + (OfflineMap.DATA.getTileData("demo", 4130, 2985, 13) == null));
    }

    interface androidx_fragment {}

    public static void dumpFragments(android.support.v4.app.FragmentManager fm, String ind) {
        for (android.support.v4.app.Fragment f : fm.getFragments()) {
            if (f == null) continue;
            System.out.println(ind + f.getClass().getName() + " " + f.getTag() + (f instanceof com.google.android.gms.maps.SupportMapFragment ? " TYPE=" + ((com.google.android.gms.maps.SupportMapFragment) f).getMap().getMapType() : ""));
            dumpFragments(f.getChildFragmentManager(), ind + "  ");
        }
    }

    public static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) System.out.println(ind + ((android.widget.TextView) v).getText());
        if (v instanceof android.widget.ImageView) System.out.println(ind + "IMG " + ((android.widget.ImageView) v).getDrawable());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
    }

    private void installThroughStartupOffer() {
        launch();
        tapIn(dialogWith(R.id.ok), R.id.ok);
        waitUntil("the download", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The dialog on top once it shows a view with this id. */
    private static Dialog dialogWith(int id) {
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void tapIn(Dialog dialog, int id) {
        final View view = dialog.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
