/*
 * Drives sharing through the sign-in proxy from login to logout and reads each result from the
 * events an Outcomes listener collects on the main bus. launchAndListen launches the activity
 * before registering that listener. A check that asks for a login opens the login dialog, and the
 * test submits the form inside its WebView. Each later step passes next() the number of outcomes
 * already consumed, 0 then 1, 2 and 3. A post's result is checked twice: by the toast text and by
 * the record the server stored.
 */
package fr.talrira.core.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import fr.talrira.AppTestBase;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.json.requests.Facebook;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.FacebookLoginFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Sharing through the sign-in proxy. Nothing in the app calls Facebook's credential check,
 * post or logout (latent), so the test calls them as a share action would; the app itself shows
 * FacebookLoginFragment on the NeedCredentialEvent and reports posts with a toast.
 */
public class FacebookTest extends AppTestBase {

    /** What the proxy calls report on the MAIN bus. */
    public static class Outcomes {
        /**
         * Outcome labels in arrival order. Every access goes through synchronized methods, so the
         * polling in waitUntil reads a consistent list while events are appended.
         */
        final List<String> seen = new ArrayList<>();

        public synchronized void onEvent(Facebook.ConnectedEvent e) {
            seen.add("connected");
        }

        public synchronized void onEvent(Facebook.NotConnectedEvent e) {
            seen.add("not connected");
        }

        public synchronized void onEvent(Facebook.CancelEvent e) {
            seen.add("cancelled");
        }

        public synchronized void onEvent(Facebook.DisconnectedEvent e) {
            // One event type covers both logout results, and its flag picks the label.
            seen.add(e.isDisconnected ? "disconnected" : "not disconnected");
        }

        synchronized String last() {
            // Null while nothing has arrived. next only calls this after the size has grown, so
            // there it always gets a label.
            return seen.isEmpty() ? null : seen.get(seen.size() - 1);
        }

        synchronized int size() {
            return seen.size();
        }
    }

    private final Outcomes mOutcomes = new Outcomes();

    private void launchAndListen() {
        launch();
        Events.MAIN.register(mOutcomes);
    }

    /** Waits for the next outcome and returns it. */
    private String next(int before) {
        // before is the count already consumed. After one "connected", next(1) waits for a second
        // entry, so a repeated identical label still counts as new.
        waitUntil("an outcome", () -> mOutcomes.size() > before);
        return mOutcomes.last();
    }

    /** The login page of the dialog shown for a check that wants a login. */
    private WebView loginPage() {
        // Passing true asks for a login, which shows FacebookLoginFragment. The assertion then
        // requires its WebView to have loaded exactly the proxy's login URI.
        Facebook.VIA_FLUX.checkCredentials(activity, true, null);
        final WebView web = find(waitForDialog(activity, FacebookLoginFragment.TAG).getView(), WebView.class);
        assertTrue(Facebook.VIA_FLUX.getLoginUri(), Facebook.VIA_FLUX.getLoginUri().equals(org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl()));
        return web;
    }

    /** Sheet 101 as the app builds it. */
    private Sheet.Detailed sheet() {
        // A one-element array lets the anonymous callback hand the item out of its scope. Both
        // callbacks return empty events, since the test reads only the array.
        final Sheet.Detailed[] sheet = new Sheet.Detailed[1];
        Version.CURRENT.requestItem("demo", "demo:/hebergements", "demo:/hebergements/detail/101", new Requests.ItemEventCreator<Sheet.Detailed>() {
            @Override
            public Events.Event success(int requestId, Sheet.Detailed item) {
                sheet[0] = item;
                return new Events.Event() { };
            }

            @Override
            public Events.Event failure(int requestId) {
                return new Events.Event() { };
            }
        });
        waitUntil("the sheet", () -> sheet[0] != null);
        return sheet[0];
    }

    @Test
    public void loginOnTheProxyThenPostAndLogout() {
        launchAndListen();
        final WebView web = loginPage();
        assertNotNull(submit(web, "email", "paul@demo.example", "password", "paul2015"));
        assertEquals("connected", next(0));
        waitUntil("the dialog closes", () -> dialog(activity, FacebookLoginFragment.TAG) == null);

        // Without a login request, the session opened above answers with a second "connected".
        Facebook.VIA_FLUX.checkCredentials(activity, false, null);
        assertEquals("connected", next(1));

        Facebook.VIA_FLUX.post(activity, sheet());
        waitUntil("the post toast", () -> activity.getString(R.string.facebook_post_success).equals(ShadowToast.getTextOfLatestToast()));
        final JSONObject post = stored(server, "posts", "user_id", "1002");
        assertTrue(post.optString("path"), post.optString("path").endsWith("/hebergements/detail/101"));

        Facebook.VIA_FLUX.logout(activity);
        assertEquals("disconnected", next(2));
        // The same check that answered "connected" before the logout must now report "not
        // connected", the fourth outcome.
        Facebook.VIA_FLUX.checkCredentials(activity, false, null);
        assertEquals("not connected", next(3));
    }

    @Test
    public void cancelledLoginLeavesPostsRefused() {
        launchAndListen();
        final WebView web = loginPage();
        // Submitting the form's cancel field instead of credentials makes the proxy report a
        // cancel.
        assertNotNull(submit(web, "cancel", "1"));
        assertEquals("cancelled", next(0));

        Facebook.VIA_FLUX.post(activity, sheet());
        waitUntil("the failure toast", () -> activity.getString(R.string.facebook_post_failure).equals(ShadowToast.getTextOfLatestToast()));
        // The refused post leaves the server's posts empty.
        assertEquals(0, server.account().stored("posts").size());
    }
}
