/*
 * Logs in, opens an entry of the account's features and checks the screen it shows: a planning's
 * days, activities and map pins, and a ticket whose PDF is downloaded and handed to a viewer.
 * open() taps the account name and then the entry's label, and waits for a view of the given class
 * in the window. The expected dates are today and tomorrow in the default long date format.
 */
package fr.talrira.core.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.views.PlanningView;
import fr.talrira.ui.views.PlanningsView;
import fr.talrira.ui.views.TicketsView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Plannings, tickets. */
public class PlanningsTicketsTest extends AppTestBase {

    private <T extends View> T open(int entry, Class<T> view) {
        launch();
        logIn(activity, "marie@demo.example", "marie2015");
        tap("Marie Roux");
        tap(activity.getString(entry));
        waitUntil(view.getSimpleName(), () -> find(activity.getWindow().getDecorView(), view) != null);
        return find(activity.getWindow().getDecorView(), view);
    }

    @Test
    public void planningShowsItsDaysActivitiesAndMap() {
        final PlanningsView plannings = open(R.string.account_plannings, PlanningsView.class);
        waitUntil("the planning", () -> findText(plannings, "Week-end au port") != null);
        tap("Week-end au port");
        waitUntil("the planning's view", () -> find(activity.getWindow().getDecorView(), PlanningView.class) != null);
        final PlanningView planning = find(activity.getWindow().getDecorView(), PlanningView.class);
        final Calendar day = Calendar.getInstance();
        final String today = DateFormat.getDateInstance(DateFormat.LONG).format(day.getTime());
        // Adds one day to the same Calendar; the end of a month or year rolls over.
        day.add(Calendar.DAY_OF_MONTH, 1);
        final String tomorrow = DateFormat.getDateInstance(DateFormat.LONG).format(day.getTime());
        waitUntil("days and activities", () -> findText(planning, today) != null && findText(planning, tomorrow) != null
                && findText(planning, "Phare de la Pointe Ondine") != null && findText(planning, "La Criée d'Ondine") != null);
        final List<String> pins = new ArrayList<>();
        // The map may be null and markers appear over time, so the list is rebuilt on each poll
        // and only visible markers count.
        waitUntil("the activities' pins", () -> {
            pins.clear();
            final GoogleMap map = map(activity, planning);
            for (Marker marker : map == null ? new ArrayList<Marker>() : map.getMarkers()) {
                if (marker.isVisible()) {
                    pins.add(marker.getTitle());
                }
            }
            // The wait stops at three pins, and the check below then demands exactly four.
            return pins.size() >= 3;
        });
        assertEquals(4, pins.size());
        // Each pin's title starts with an activity id and a bar, e.g. "101|", and each of the four
        // ids needs a pin.
        for (String id : new String[]{"112|", "106|", "101|", "120|"}) {
            assertTrue(id, pins.stream().anyMatch(pin -> pin.startsWith(id)));
        }
    }

    @Test
    public void openingATicketDownloadsItsPdfAndOpensIt() throws Exception {
        final TicketsView tickets = open(R.string.account_tickets, TicketsView.class);
        waitUntil("the tickets", () -> findText(tickets, "Fête de la Mer") != null);
        tapIn(tickets, "Fête de la Mer");
        final Intent[] viewer = new Intent[1];
        // Each poll takes the next started activity, and the assignment keeps it for the checks
        // below. The wait passes only for an intent whose data path ends in .pdf.
        waitUntil("the PDF viewer", () -> (viewer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && viewer[0].getData() != null && viewer[0].getData().getPath().endsWith(".pdf"));
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        final File pdf = new File(viewer[0].getData().getPath());
        // The PDF is saved in a directory named Tickets.
        assertEquals("Tickets", pdf.getParentFile().getName());
        // ISO-8859-1 maps each byte to one char, so the binary file reads without decoding errors
        // and its header and text can be searched.
        final String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(text.startsWith("%PDF"));
        assertTrue(text.contains("Billet T-0001"));
    }
}
