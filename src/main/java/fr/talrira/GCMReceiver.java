/*
 * Handles Google Cloud Messaging broadcasts and dispatches on the "type" extra. A "chat" message
 * addressed to the signed-in user either updates the open conversation through Events.DATA or
 * shows a chat notification, and a menu event is posted in both cases. A "test" message opens a
 * link notification. A "position" message reports the current location while the main activity
 * runs. Any other type becomes a generic push notification that opens MainActivity. The "destId"
 * preferences file written by GeoLocationService provides the destination ID for location reports.
 */
package fr.talrira;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.SignificantLocationChanges;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Chat;
import fr.talrira.core.types.People;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.widgets.MenuEventTextView;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(@fr.talrira.core.NotNull Context context, @fr.talrira.core.NotNull Intent intent) {
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        final String messageType = gcm.getMessageType(intent);
        // Only ordinary messages are handled; every message type still reaches the final
        // setResultCode.
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            final String type = intent.getStringExtra("type");
            if ("chat".equals(type)) {
                final String from = intent.getStringExtra("user_from");
                final String to = intent.getStringExtra("user_to");
                final String message = intent.getStringExtra("message");
                try {
                    // Sender details come from a JSON string. Missing avatar, first name or last
                    // name fields become empty strings rather than null.
                    final JSONObject person = new JSONObject(intent.getStringExtra("parameters_user"));
                    final String avatar = person.optString("avatar");
                    final String first = person.optString("firstname", "");
                    final String last = person.optString("lastname", "");
                    final Account.User user = Account.Connection.MANAGER.getUser();
                    // Messages are ignored unless a user is signed in and the message is addressed
                    // to that user's id.
                    if (user != null && user.id.equals(to)) {
                        // The preference holds the id of the person whose chat is open, or null
                        // when no chat is open.
                        final String inProgressId = PreferenceManager.getDefaultSharedPreferences(context).getString("CHAT_IN_PROGRESS", null);
                        if (from.equals(inProgressId)) {
                            // Chat.Data.MANAGER is registered on the bus before posting, so it can
                            // receive the update.
                            if (!Events.DATA.isRegistered(Chat.Data.MANAGER)) {
                                Events.DATA.register(Chat.Data.MANAGER);
                            }
                            Events.DATA.post(new Chat.UpdateEvent(user, People.Data.MANAGER.getPerson(from, first, last, avatar)));
                        } else {
                            showChatNotification(context, first, last, message, avatar, from);
                        }
                        // This menu event is posted for every accepted chat message, whether the
                        // chat is open or a notification was shown.
                        Events.DATA.post(new MenuEventTextView.Event("MENU_CHAT_EVENT_KEY", (short) -1));
                    }
                } catch (JSONException e) {
                    // A malformed "parameters_user" value is rethrown unchecked, so onReceive does
                    // not finish normally.
                    throw new RuntimeException(e);
                }
            } else if ("test".equals(type)) {
                final String link = intent.getStringExtra("link");
                showTestNotification(context, link);
            } else if ("position".equals(type)) {
                // Location is reported only while the application is a Talrira whose main activity
                // is flagged as running.
                if (App.get() instanceof Talrira && ((Talrira) App.get()).isMainActivityRunning()) {
                    // Passes the current time in milliseconds and 3600000 ms, which is one hour.
                    final Location location = Locations.LISTENER.getLocation(new Date().getTime(), 3600000L);
                    if (location != null) {
                        final SharedPreferences prefs = context.getSharedPreferences("destId", 0);
                        // Uses the destination ID cached by GeoLocationService, falling back to
                        // the configured ID for this app source.
                        final String destId = prefs.getString("DEST_ID", App.API.DESTINATION_ID.get(App.get().getSource()));
                        SignificantLocationChanges.update((float) location.getLatitude(), (float) location.getLongitude(), destId);
                    }
                }
            } else {
                final String title = intent.getStringExtra("title");
                final String message = intent.getStringExtra("message");
                String id = intent.getStringExtra("url");
                String zone = intent.getStringExtra("zone");
                // A missing "url" extra is replaced by an empty ID before it is turned into the
                // notification's data URI.
                if (id == null) {
                    id = "";
                }
                final String fullId = NotificationService.fullId(context, id, zone);
                showPushNotification(context, title, message, fullId);
            }
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        }
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Uses userId.hashCode() as the notification ID, so each sender keeps one notification that
     * later messages replace. setGroup(userId) groups that sender's notifications.
     */
    private void showChatNotification(@fr.talrira.core.NotNull Context context, String first, String last, @fr.talrira.core.NotNull String message, String avatarUrl, @fr.talrira.core.NotNull String userId) {
        final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setAutoCancel(true).setOnlyAlertOnce(true).setGroup(userId);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setColor(0xffE79C18);
        final android.net.Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(sound);
        final Intent intent = new Intent(context, MainActivity.class);
        // Builds a URI with scheme chat, the sender's id as authority, and name and avatar query
        // parameters. Tapping the notification delivers it to MainActivity.
        final Uri.Builder uri = new Uri.Builder().scheme("chat").authority(userId);
        if (avatarUrl != null) {
            uri.appendQueryParameter("avatar", avatarUrl);
        }
        if (first != null) {
            uri.appendQueryParameter("firstname", first);
        }
        if (last != null) {
            uri.appendQueryParameter("lastname", last);
        }
        intent.setData(uri.build());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT cancels any matching pending intent first, so the new data and
        // extras are the ones delivered.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);
        // Blank name parts are trimmed away. First "Ana" with last "" gives "Ana:", and both empty
        // gives ":".
        final String title = (first + " " + last).trim() + ":";
        builder.setContentTitle(title);
        final Notification notification = builder.build();
        manager.notify(userId.hashCode(), notification);
    }

    /**
     * Tapping opens the given link with ACTION_VIEW. The fixed ID 2 means each new test
     * notification replaces the previous one.
     */
    private void showTestNotification(@fr.talrira.core.NotNull Context context, @fr.talrira.core.NotNull String link) {
        final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setAutoCancel(true).setOnlyAlertOnce(true);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setColor(0xffE79C18);
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);
        // Uses the app name configured for this source, or the string resource when none is
        // configured.
        String appTitle = App.Names.APP_NAME.get(App.get().getSource());
        if (appTitle == null) {
            appTitle = context.getString(R.string.app_name);
        }
        builder.setContentTitle(appTitle);
        final Notification notification = builder.build();
        manager.notify(2, notification);
    }

    /**
     * The fixed ID 1 means each generic push replaces the previous one. fullId becomes the
     * intent's data URI, and the message is also passed as the "NOTIFICATION_MESSAGE" extra.
     */
    private void showPushNotification(@fr.talrira.core.NotNull Context context, String title, String message,  @fr.talrira.core.NotNull String fullId) {
        final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        if (message != null) {
            builder.setContentText(message);
        }
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setAutoCancel(true).setOnlyAlertOnce(true);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setColor(0xffE79C18);
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setData(Uri.parse(fullId));
        if (message != null) {
            intent.putExtra("NOTIFICATION_MESSAGE", message);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);
        final Notification notification;
        // A null or whitespace-only title falls back to the configured app name, and then to the
        // app_name resource.
        if (title != null && title.trim().length() > 0) {
            builder.setContentTitle(title);
            notification = builder.build();
        } else {
            String appTitle = App.Names.APP_NAME.get(App.get().getSource());
            if (appTitle == null) {
                appTitle = context.getString(R.string.app_name);
            }
            builder.setContentTitle(appTitle);
            notification = builder.build();
        }
        manager.notify(1, notification);
    }
}
