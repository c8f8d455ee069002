/*
 * Robolectric tests that drive the main activity through account flows against the base class's
 * fake server. They cover logging in from the menu entry or from a login-required item, a refused
 * password, registration through the login web view, logout, the session check on the next start,
 * and profile edits. Each test calls launch(), usually logs in, acts by tapping visible text, then
 * polls with waitUntil until the screen or the server's stored JSON shows the expected state.
 * openProfile and editAvatar chain those steps, so later tests can start from the profile or the
 * picture picker. restart() destroys the running activity before launching again, so only what the
 * app persisted or the server kept carries over.
 */
package fr.talrira.core.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.SelectPictureActivity;
import fr.talrira.ui.fragments.DeleteAvatarFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import replacement.Exchange;

/** Login and register, logout, profile. */
public class AccountJobsTest extends AppTestBase {

    /**
     * Reads the server's own record of user 1001, the account these tests log in with, so
     * assertions check what was saved rather than what the screen shows.
     */
    private JSONObject marie() {
        return stored(server, "users", "id", "1001");
    }

    private void openProfile() {
        // Login has to come first: the menu entry tapped next carries the logged-in user's display
        // name, and the profile item sits under it.
        launch();
        logIn(activity, "marie@demo.example", "marie2015");
        tap("Marie Roux");
        tap(activity.getString(R.string.account_profile));
        waitUntil("the profile", () -> activity.findViewById(R.id.profile) != null);
    }

    @Test
    public void logInFromTheAccountEntryStoresTheUser() {
        launch();
        logIn(activity, "marie@demo.example", "marie2015");
        // The stored user is asserted as soon as logIn returns, while the dialog closing and the
        // menu update are awaited separately because they follow on the UI afterwards.
        assertEquals("1001", Account.Connection.MANAGER.getUser().id);
        waitUntil("the dialog closes", () -> dialog(activity) == null);
        waitUntil("the user's name in the menu", () -> findText("Marie Roux") != null);
    }

    @Test
    public void loginRequiredOpensTheRequestedItemOnceLoggedIn() {
        launch();
        // This entry requires a login, so tapping it logged out brings up the login form; after a
        // successful submit (non-null result) the requested listing opens without another tap.
        tap("Rencontres");
        assertNotNull(submit(activity, "email", "marie@demo.example", "password", "marie2015"));
        waitUntil("the people listing", () -> title().startsWith(activity.getString(R.string.account_people)));
        assertEquals("1001", Account.Connection.MANAGER.getUser().id);
    }

    @Test
    public void wrongPasswordLeavesTheUserLoggedOut() {
        launch();
        tap(activity.getString(R.string.account_login));
        assertNull(submit(activity, "email", "marie@demo.example", "password", "wrong"));
        // A refused login gives no state change to poll for, so the looper runs for two seconds
        // and the test then checks that nothing was stored and the dialog is still up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(Account.Connection.MANAGER.getUser());
        assertNotNull("the dialog stays", dialog(activity));
    }

    @Test
    public void registerLinkOpensTheFormAndTheNewUserIsConnected() {
        launch();
        tap(activity.getString(R.string.account_login));
        final WebView web = webView(activity);
        // Simulates the login page following a link on the app's package host; the web view client
        // turns it into the register form and carries the email over URL-encoded, so the @ becomes
        // %40.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://" + activity.getPackageName() + "/register?email=zoe@demo.example");
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/myaccount/forms/offline/register?"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("email=zoe%40demo.example"));
        assertNotNull(submit(activity, "email", "zoe@demo.example", "password", "zoe2015", "firstname", "Zoé", "lastname", "Petit", "cgu", "1"));
        // The new user is awaited rather than asserted at once, because it is stored only after
        // the register response arrives.
        waitUntil("the stored user", () -> Account.Connection.MANAGER.getUser() != null);
        assertEquals("zoe@demo.example", Account.Connection.MANAGER.getUser().email);
    }

    @Test
    public void logoutSignsOutAndClearsTheUserAndTheChatBadge() {
        launch();
        logIn(activity, "marie@demo.example", "marie2015");
        // The contacts preference is written after login; restarting only once it exists gives the
        // next start contacts whose unread messages the badge can count.
        waitUntil("the contacts stored", () -> activity.getSharedPreferences("people", 0).contains("PEPOLES"));
        // The badge counts the stored contacts' unread messages: it shows on the next start.
        restart();
        final TextView badge = activity.findViewById(R.id.menu_chat_unread_count);
        waitUntil("the unread count", () -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));
        // The cookie is read now because logout clears the user and its auth headers, and the
        // sign-out request must be matched against this value.
        final String cookie = Account.Connection.MANAGER.getUser().auth.get("Cookie");
        tap("Marie Roux");
        tap(activity.getString(R.string.account_logout));
        waitUntil("the sign-out", () -> server.requests().stream().anyMatch(r -> r.path.equals("/myaccount/signout")));
        assertNull(Account.Connection.MANAGER.getUser());
        waitUntil("the badge hides", () -> badge.getVisibility() == View.GONE);
        waitUntil("the login entry", () -> findText(activity.getString(R.string.account_login)) != null);
        // Signed out on the server with the session's cookie.
        final Exchange.Record signout = server.requests().stream().filter(r -> r.path.equals("/myaccount/signout")).findFirst().get();
        // The recorded request is read with a lower-case "cookie" key, while the user's auth map
        // uses "Cookie".
        assertEquals(cookie, signout.headers.get("cookie"));
    }

    @Test
    public void onTheNextStartAFailedCheckKeepsTheUserAndARefusedSessionDropsIt() {
        launch();
        logIn(activity, "marie@demo.example", "marie2015");
        // A 500 on the user endpoint makes the next start's session check fail; the stored user
        // must then survive and stay shown in the menu.
        server.setFailure("api.example/myaccount/user", 500);
        restart();
        waitUntil("the failed check", () -> server.requests().stream().anyMatch(r -> r.path.equals("/myaccount/user") && r.status == 500));
        waitUntil("the user's name in the menu", () -> findText("Marie Roux") != null);
        assertEquals("1001", Account.Connection.MANAGER.getUser().id);

        server.clearFailures();
        // After the reset the check on the next start gets a 403, and that refusal, unlike the 500
        // above, drops the user and brings back the login entry.
        server.account().reset();
        restart();
        waitUntil("the refused check", () -> server.requests().stream().anyMatch(r -> r.path.equals("/myaccount/user") && r.status == 403));
        waitUntil("the user dropped", () -> Account.Connection.MANAGER.getUser() == null);
        assertNotNull(findText(activity.getString(R.string.account_login)));
    }

    @Test
    public void profileNameChangeIsSavedOnTheServer() {
        openProfile();
        final TextView firstname = activity.findViewById(R.id.account_firstname);
        assertEquals("Marie", firstname.getText().toString());
        firstname.requestFocus();
        // The padded value shows the name is trimmed before saving: the server must end up with
        // "Marion" without spaces.
        firstname.setText(" Marion ");
        // Moving focus away from the first-name field is what sends the change; no save button is
        // pressed.
        activity.findViewById(R.id.account_lastname).requestFocus();
        waitUntil("the new name on the server", () -> "Marion".equals(marie().optString("firstname")));
        waitUntil("the new name in the menu", () -> findText("Marion Roux") != null);
    }

    @Test
    public void avatarChosenInTheGalleryIsUploaded() throws IOException {
        final Intent started = editAvatar();
        assertEquals(SelectPictureActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric records the started intent without running it, so the picker is built by
        // hand from that intent.
        final SelectPictureActivity picker = Robolectric.buildActivity(SelectPictureActivity.class, started).setup().get();
        waitForDialog(picker, "SELECT_PICTURE_DIALOG").getView().findViewById(R.id.picture_from_gallery).performClick();
        final Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        final Uri uri = Uri.parse("content://media/external/images/media/7");
        // The stream is registered before the result is delivered, so the picker can read the JPEG
        // bytes as soon as it receives the picked URI.
        shadowOf(picker.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg()));
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // A stored avatar name that starts with the user's id and a dash shows the upload reached
        // the server; the picker then finishes.
        waitUntil("the uploaded avatar", () -> marie().optString("avatar").startsWith("1001-"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void picturePickerRotatedKeepsItsDialog() {
        final ActivityController<SelectPictureActivity> picker = Robolectric.buildActivity(SelectPictureActivity.class, editAvatar()).setup();
        waitForDialog(picker.get(), "SELECT_PICTURE_DIALOG");
        // The device is rotated: the picker is recreated with its dialog.
        picker.recreate();
        assertFalse(picker.get().isFinishing());
        assertNotNull(waitForDialog(picker.get(), "SELECT_PICTURE_DIALOG").getView().findViewById(R.id.picture_from_gallery));
    }

    /** Opens the profile and taps Edit on Marie's avatar; returns the picker's intent. */
    private Intent editAvatar() {
        openProfile();
        final ImageView avatar = activity.findViewById(R.id.account_avatar);
        // Waits for the avatar image to load before clicking it, since the edit-or-remove dialog
        // relies on an existing avatar.
        waitUntil("the avatar", () -> avatar.getDrawable() != null);
        avatar.performClick();
        // Marie has an avatar: the dialog offers to edit or remove it.
        findText(waitForDialog(activity, DeleteAvatarFragment.TAG).getView(), "Edit").performClick();
        // The picker's intent is read from the application's shadow, meaning it is started through
        // the application context rather than the activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void avatarRemovedThroughTheDeleteDialog() {
        openProfile();
        final ImageView avatar = activity.findViewById(R.id.account_avatar);
        waitUntil("the avatar", () -> avatar.getDrawable() != null);
        avatar.performClick();
        findText(waitForDialog(activity, DeleteAvatarFragment.TAG).getView(), "Remove").performClick();
        // An empty avatar field on the server means the picture was removed; on screen, the tag
        // "noImg" marks the placeholder.
        waitUntil("no avatar on the server", () -> marie().optString("avatar").isEmpty());
        waitUntil("the placeholder", () -> "noImg".equals(activity.findViewById(R.id.account_avatar).getTag()));
    }

    @Test
    public void visibilityShareAndStatusAreSavedOnTheServer() {
        openProfile();
        // Share position is switched off first because hiding the profile afterwards disables that
        // switch, as asserted below.
        activity.findViewById(R.id.account_share_position_switch).performClick();
        waitUntil("share-position off on the server", () -> !marie().optJSONObject("social").optBoolean("share_location"));
        activity.findViewById(R.id.account_visibility_switch).performClick();
        waitUntil("hidden on the server", () -> !marie().optJSONObject("social").optBoolean("visibility"));
        assertFalse(activity.findViewById(R.id.account_share_position_switch).isEnabled());
        ((TextView) activity.findViewById(R.id.account_status)).setText("Au marché");
        waitUntil("the status on the server", () -> "Au marché".equals(marie().optJSONObject("social").optString("status")));
    }

    /** MainActivity closed and started again. */
    private void restart() {
        // Driving the controller through destroy before launch() gives a fresh activity, so only
        // persisted state such as the stored user carries over.
        controller.pause().stop().destroy();
        launch();
    }

    private static byte[] jpeg() throws IOException {
        // A blank 64 by 48 RGB image encoded as JPEG gives the picker real, decodable picture
        // bytes; its content does not matter.
        final BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
