/*
 * Logs in as different demo accounts and drives the people listing and its chat dialogs: unread
 * counts and distances in rows, history and sending, the visibility question for a hidden account,
 * and block and report. people() fixes the device position before launch. It waits until the
 * login's sync has written the contacts to shared preferences and until the listing shows the
 * expected text, and openChat builds on it. Two tests swap the api.example handler to delay or
 * alter the contacts answer. Each restores the account handler in a finally block, so later tests
 * see the normal server.
 */
package fr.talrira.core.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.BlockReportConfirmFragment;
import fr.talrira.ui.fragments.ChatFragment;
import fr.talrira.ui.fragments.ChatMenuFragment;
import fr.talrira.ui.fragments.ChatVisibleFragment;
import fr.talrira.ui.views.ListingView;
import fr.talrira.ui.views.adapterviews.PersonAdapterView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** People and chat: contacts, the visibility question, history and sending, block and report. */
public class PeopleChatTest extends AppTestBase {

    /** Logs in, opens the people listing and returns it once that person is listed. */
    private ListingView people(String email, String password, String person) {
        // The device stands where Marie is.
        fix(43.182, 2.999);
        // The position is set before launch, so the distances shown in rows are measured from it.
        launch();
        logIn(activity, email, password);
        // The listing shows the contacts stored by the sync that the login starts.
        waitUntil("the contacts stored", () -> activity.getSharedPreferences("people", 0).contains("PEPOLES"));
        tap("Rencontres");
        // The listing is looked up again on each poll. The wait passes only once a ListingView is
        // attached and contains a view with that text.
        waitUntil("the people", () -> find(activity.getWindow().getDecorView(), ListingView.class) != null
                && findText(find(activity.getWindow().getDecorView(), ListingView.class), person) != null);
        return find(activity.getWindow().getDecorView(), ListingView.class);
    }

    /** The row of the listed person showing that name. */
    private static View row(View list, String name) {
        View view = findText(list, name);
        // Climbs from the matched text to its enclosing PersonAdapterView. Precondition: the text
        // must lie inside such a row.
        while (!(view instanceof PersonAdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private View openChat(String email, String password, String person) {
        final ListingView list = people(email, password, person);
        tapIn(list, person);
        return waitForDialog(activity, ChatFragment.TAG).getView();
    }

    @Test
    public void contactsShowDistanceAndUnreadAndTheChatSendsAMessage() {
        final ListingView list = people("marie@demo.example", "marie2015", "Paul Mercier");
        final View paul = row(list, "Paul Mercier");
        // The badge must both read "1" and be shown; the text alone could sit in a hidden view.
        waitUntil("the unread count", () -> "1".contentEquals(((TextView) paul.findViewById(R.id.chat_unread_count)).getText())
                && paul.findViewById(R.id.chat_unread_count).isShown());
        // The expected text is built from the app's own distance_away format with "700 m", so only
        // the measured distance is tested.
        assertEquals(activity.getString(R.string.distance_away, "700 m"), ((TextView) paul.findViewById(R.id.location)).getText().toString());
        // Léa does not share her position: no distance.
        assertEquals(View.GONE, row(list, "Léa Garnier").findViewById(R.id.location).getVisibility());

        tapIn(list, "Paul Mercier");
        final View chat = waitForDialog(activity, ChatFragment.TAG).getView();
        waitUntil("the history", () -> findText(chat, "Rendez-vous devant la capitainerie.") != null
                && findText(chat, "Merci, j'y serai !") != null);
        ((TextView) chat.findViewById(R.id.chat_message_text)).setText("  J'arrive dans dix minutes.  ");
        chat.findViewById(R.id.chat_message_send).performClick();
        waitUntil("the message on the server", () -> stored(server, "messages", "message", "J'arrive dans dix minutes.") != null);
        final JSONObject sent = stored(server, "messages", "message", "J'arrive dans dix minutes.");
        // from is the logged-in account's id and to is the contact's.
        assertEquals("1001", sent.optString("from"));
        assertEquals("1002", sent.optString("to"));
        waitUntil("the message in the chat", () -> findText(chat, "J'arrive dans dix minutes.") != null);
    }

    @Test
    public void contactsArrivingAfterTheListingOpensShowInIt() throws Exception {
        // The account API holds the contacts until the listing shows.
        final CountDownLatch shown = new CountDownLatch(1);
        // Contacts requests wait on the latch for up to 20 s, then go to the account handler like
        // every other path.
        server.register("api.example", e -> {
            if (e.path().equals("/myaccount/chat/contacts")) {
                shown.await(20, TimeUnit.SECONDS);
            }
            server.account().handle(e);
        });
        try {
            fix(43.182, 2.999);
            launch();
            logIn(activity, "lea@demo.example", "lea2015");
            tap("Rencontres");
            waitUntil("the people listing", () -> find(activity.getWindow().getDecorView(), ListingView.class) != null);
            final ListingView list = find(activity.getWindow().getDecorView(), ListingView.class);
            // The contact must be absent while its request is held, so its later appearance proves
            // the listing updates after opening.
            assertNull(findText(list, "Paul Mercier"));
            // Releases the held contacts request.
            shown.countDown();
            waitUntil("the contacts in the listing", () -> findText(list, "Paul Mercier") != null);
        } finally {
            // Restores the default handler even when an assertion above fails.
            server.register("api.example", server.account());
        }
    }

    @Test
    public void aContactWithoutALastnameIsListedByItsFirstname() {
        // The account API answers the contacts with Léa's profile lacking its lastname.
        server.register("api.example", e -> {
            if (e.path().equals("/myaccount/chat/contacts")) {
                // Only the contacts path gets this answer, whose profile has no lastname key;
                // every other request goes to the account handler.
                e.json("[{\"profile\": {\"id\": \"1003\", \"firstname\": \"Léa\", \"avatar\": \"\", \"last_activity\": \"\"},"
                        + " \"social_status\": {\"uuid\": \"s-1003\", \"status\": \"Cherche un partenaire de voile\", \"visibility\": true}}]");
            } else {
                server.account().handle(e);
            }
        });
        try {
            // The row is found by its status text, so the title can be checked on its own.
            final ListingView list = people("marie@demo.example", "marie2015", "Cherche un partenaire de voile");
            final View lea = row(list, "Cherche un partenaire de voile");
            // After trimming, the title must be the firstname alone.
            assertEquals("Léa", ((TextView) lea.findViewById(R.id.title)).getText().toString().trim());
        } finally {
            server.register("api.example", server.account());
        }
    }

    @Test
    public void aHiddenUserIsAskedToBecomeVisibleFirst() {
        final ListingView list = people("hugo@demo.example", "hugo2015", "Paul Mercier");
        tapIn(list, "Paul Mercier");
        // A hidden account gets the visibility question instead of the chat.
        final View question = waitForDialog(activity, ChatVisibleFragment.TAG).getView();
        assertNull("no chat yet", dialog(activity, ChatFragment.TAG));
        question.findViewById(R.id.ok).performClick();
        // The server keeps the flag under the user's social object.
        waitUntil("visible on the server", () -> stored(server, "users", "id", "1004").optJSONObject("social").optBoolean("visibility"));
        waitUntil("visible on the device", () -> SocialStatus.Data.MANAGER.get().isVisibleToOthers());
        // The second tap comes after visibility holds on both the server and the device, and must
        // open the chat directly.
        tapIn(list, "Paul Mercier");
        assertNotNull(waitForDialog(activity, ChatFragment.TAG).getView());
    }

    @Test
    public void blockAndReportThenUnblock() {
        final View chat = openChat("marie@demo.example", "marie2015", "Paul Mercier");
        chat.findViewById(R.id.report_btn).performClick();
        // Item 1 leads to the block-and-report confirmation. Item 0, tapped later, unblocks.
        menu().getListView().performItemClick(null, 1, 1);
        final View confirm = waitForDialog(activity, BlockReportConfirmFragment.TAG).getView();
        confirm.findViewById(R.id.block).performClick();
        // Blocking adds the contact's id to the logged-in user's blacklist on the server.
        waitUntil("blocked on the server", () -> stored(server, "users", "id", "1001").optJSONArray("blacklist").toString().contains("1002"));
        waitUntil("reported", () -> stored(server, "reports", "userToBan", "1002") != null);
        waitUntil("the blocked notice", () -> chat.findViewById(R.id.message_blocked).getVisibility() == View.VISIBLE);
        // While blocked, the message input is hidden.
        assertEquals(View.GONE, chat.findViewById(R.id.new_message_container).getVisibility());

        chat.findViewById(R.id.report_btn).performClick();
        menu().getListView().performItemClick(null, 0, 0);
        // Unblocking empties the blacklist.
        waitUntil("unblocked on the server", () -> stored(server, "users", "id", "1001").optJSONArray("blacklist").length() == 0);
        waitUntil("the input back", () -> chat.findViewById(R.id.new_message_container).getVisibility() == View.VISIBLE);
    }

    private AlertDialog menu() {
        waitUntil("the chat menu", () -> dialog(activity, ChatMenuFragment.TAG) != null);
        // The menu fragment's dialog is an AlertDialog, and its list view takes the simulated item
        // clicks.
        return (AlertDialog) dialog(activity, ChatMenuFragment.TAG).getDialog();
    }
}
