package fr.talrira.core.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.views.PlanningView;
import fr.talrira.ui.views.PlanningsView;
import fr.talrira.ui.views.SheetViewTest;
import fr.talrira.ui.views.TicketsView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** J30 plannings, J31 tickets. */
public class PlanningsTicketsTest extends AppTestBase {

    @Before
    public void setClock() {
        Login.clockToNow();
    }

    private <T extends View> T open(int entry, Class<T> view) {
        launch();
        Login.logIn(activity, "marie@demo.example", "marie2015");
        tap("Marie Roux");
        tap(activity.getString(entry));
        waitUntil(view.getSimpleName(), () -> Login.find(activity.getWindow().getDecorView(), view) != null);
        return Login.find(activity.getWindow().getDecorView(), view);
    }

    @Test
    public void planningShowsItsDaysActivitiesAndMap() {
        final PlanningsView plannings = open(R.string.account_plannings, PlanningsView.class);
        waitUntil("the planning", () -> findText(plannings, "Week-end au port") != null);
        tap("Week-end au port");
        waitUntil("the planning's view", () -> Login.find(activity.getWindow().getDecorView(), PlanningView.class) != null);
        final PlanningView planning = Login.find(activity.getWindow().getDecorView(), PlanningView.class);
        final Calendar day = Calendar.getInstance();
        final String today = DateFormat.getDateInstance(DateFormat.LONG).format(day.getTime());
        day.add(Calendar.DAY_OF_MONTH, 1);
        final String tomorrow = DateFormat.getDateInstance(DateFormat.LONG).format(day.getTime());
        waitUntil("days and activities", () -> findText(planning, today) != null && findText(planning, tomorrow) != null
                && findText(planning, "Phare de la Pointe Ondine") != null && findText(planning, "La Criée d'Ondine") != null);
        final List<String> pins = new ArrayList<>();
        waitUntil("the activities' pins", () -> {
            pins.clear();
            final GoogleMap map = map(activity.getSupportFragmentManager(), planning);
            for (Marker marker : map == null ? new ArrayList<Marker>() : map.getMarkers()) {
                if (marker.isVisible()) {
                    pins.add(marker.getTitle());
                }
            }
            return pins.size() >= 3;
        });
        System.out.println("DBG pins " + pins);
    }

    @Test
    public void openingATicketDownloadsItsPdfAndOpensIt() throws Exception {
        final TicketsView tickets = open(R.string.account_tickets, TicketsView.class);
        waitUntil("the tickets", () -> findText(tickets, "Fête de la Mer") != null);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("DBG tapping");
        View dv = findText(tickets, "Fête de la Mer");
        while (dv != null) { System.out.println("DBG chain " + dv.getClass().getName() + " clickable=" + dv.isClickable()); dv = dv.getParent() instanceof View ? (View) dv.getParent() : null; if (dv == tickets) break; }
        SheetViewTest.tapIn(tickets, "Fête de la Mer");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Intent in;
        while ((in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) System.out.println("DBG started " + in);
        System.out.println("DBG downloading " + Tickets.Data.MANAGER.isDownloadingTickets() + " title " + title());
        System.out.println("DBG files " + java.util.Arrays.toString(new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "Tickets").list()));
        final Intent[] viewer = new Intent[1];
        waitUntil("the PDF viewer", () -> (viewer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && "application/pdf".equals(viewer[0].getType()));
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        final File pdf = new File(viewer[0].getData().getPath());
        assertEquals("Tickets", pdf.getParentFile().getName());
        final String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(text.startsWith("%PDF"));
        assertTrue(text.contains("Billet T-0001"));
    }

    /** The map of the map fragment shown inside view, or null. */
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
