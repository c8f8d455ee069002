/*
 * Turns app items into slash-separated screen paths and reports them, along with named actions, to
 * Google Analytics. Callers go through an AnalyticsTracker, whose GooglePlayServicesTracker
 * implementation hands path building to the static Helper methods and then sends screen or event
 * hits tagged with the current user id. That user id is state set and cleared by account event
 * handlers, so hits sent while no user is known carry the fixed "Aucun" value. When no usable
 * analytics id is configured, each hit is written to the error log instead of being sent.
 */
package fr.talrira.core;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import fr.talrira.core.types.Account;
import fr.talrira.core.types.Alerts;
import fr.talrira.core.types.Bookmarks;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Profile;
import fr.talrira.core.types.Tickets;

import org.jetbrains.annotations.NotNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface AnalyticsTracker {
    void postTrack(@NotNull String source, @NotNull String track);

    void postEvent(@NotNull String category, App.Analytics.Action action);

    void postEvent(@NotNull Item item, App.Analytics.Action action);

    void postEvent(@NotNull String type, @NotNull String view, App.Analytics.Action action);

    void track(@NotNull Item item, Item.Detailed parent);

    class Helper {
        /**
         * Builds a screen path from the item's full id, stripping the trailing segment. For
         * example "x:agenda/detail/42" becomes "x:agenda/42", the prefix "x:agenda" gives source
         * "x", and the posted track is "agenda/" plus track(item). The prefix before the first ':'
         * is the source, so that prefix must contain a ':'. A full id with no '/' posts nothing.
         */
        static void track(AnalyticsTracker tracker, @NotNull Item item, Item.Detailed parent) {
            // The item's own custom track wins over its parent's; if the item implements
            // CustomTrack but returns null, nothing is posted and the parent is not consulted.
            if (item instanceof CustomTrack) {
		        String track = ((CustomTrack) item).getCustomTrack();
		        if (track != null) {
			        tracker.postTrack(item.getSource(), track);
		        }
		        return;
	        } else if (parent instanceof CustomTrack) {
		        String parentTrack = ((CustomTrack) parent).getCustomTrack();
		        if (parentTrack != null) {
			        tracker.postTrack(item.getSource(), parentTrack + "/" + track(item));
			        return;
                }
	        }
            // These rewrites run before splitting, so a "/detail/" segment is dropped from the
            // path, while track(item) below still sees the unmodified full id and can match its
            // detail pattern.
            String fullId = item.getFullId().replaceFirst("/detail/", "/").replaceFirst("/allsheets/", "/mon_compte/");
            String elements[] = fullId.split("/");
            int size = elements.length;
            if (size > 1) {
                String[] elementsAbs = new String[size - 1];
                System.arraycopy(elements, 0, elementsAbs, 0, size - 1);
                // When the id minus its last segment equals the parent's id, e.g. "x:agenda/5/7"
                // under parent "x:agenda/5", two segments are stripped and the parent's label is
                // inserted, giving "agenda/" + track(parent) + "/" + track(item).
                if (size > 2 && parent != null && TextUtils.join("/", elementsAbs).equals(parent.getFullId())) {
                    elementsAbs = new String[size - 2];
                    System.arraycopy(elements, 0, elementsAbs, 0, size - 2);
                    String appfull = TextUtils.join("/", elementsAbs);
                    int pos = appfull.indexOf(':');
                    assert pos != -1;
                    String source = appfull.substring(0, pos);
                    tracker.postTrack(source, appfull.substring(pos + 1) + "/" + track(parent) + "/" + track(item));
                } else {
                    String appfull = TextUtils.join("/", elementsAbs);
                    int pos = appfull.indexOf(':');
                    assert pos != -1;
                    String source = appfull.substring(0, pos);
                    tracker.postTrack(source, appfull.substring(pos + 1) + "/" + track(item));
                }
            }
        }

        @NotNull
        public static String track(@NotNull Item item) {
            String detail;
            if (item instanceof Plannings) {
                detail = "mon_compte/plannings";
            } else if (item instanceof Tickets) {
                detail = "mon_compte/tickets";
            } else if (item instanceof Bookmarks) {
                detail = "mon_compte/bookmarks";
            } else if (item instanceof Alerts) {
                detail = "mon_compte/alertes";
            } else if (item instanceof People) {
                detail = "mon_compte/utilisateurs_a_proximite";
            } else if (item instanceof Profile) {
                detail = "mon_compte/profil";
            } else if (item instanceof Item.Selector) {
                detail = "selection";
            } else if (item instanceof Listing) {
                String playlistId = ((Listing) item).getPlaylistId();
                if (playlistId == null) {
                    String fullId = item.getFullId();
                    int pos = fullId.lastIndexOf('/');
                    detail = fullId.substring(pos + 1);
                } else {
                    detail = substituteAccents(item.getName()) + "|" + playlistId;
                }
            } else {
                detail = track(item.getFullId(), item.getName());
            }
            return detail;
        }

        /**
         * Matches a numeric id that ends the full id right after "detail/".
         */
        private static final Pattern DETAIL_ID_PATTERN = Pattern.compile("detail/([0-9]+)$");

        @NotNull
        static String track(@NotNull String fullId, @NotNull String name) {
            Matcher matcher = DETAIL_ID_PATTERN.matcher(fullId);
            if (matcher.find()) {
                String id = matcher.group(1);
                name = substituteAccents(name);
                return name + "|" + id;
            } else {
                int pos = fullId.lastIndexOf('/');
                return fullId.substring(pos + 1);
            }
        }

        @NotNull
        public static String substituteAccents(@NotNull String text) {
            text = text.replace('é', 'e')
                    .replace('è', 'e')
                    .replace('ê', 'e')
                    .replace('ë', 'e')
                    .replace('à', 'a')
                    .replace('â', 'a')
                    .replace('î', 'i')
                    .replace('ï', 'i')
                    .replace('ù', 'u')
                    .replace('û', 'u')
                    .replace('ü', 'u')
                    .replace('ô', 'o')
                    .replace('ç', 'c')
                    .replaceAll("æ", "ae")
                    .replaceAll("œ", "oe")
                    .replace('É', 'E')
                    .replace('È', 'E')
                    .replace('Ê', 'E')
                    .replace('Ë', 'E')
                    .replace('À', 'A')
                    .replace('Â', 'A')
                    .replace('Î', 'I')
                    .replace('Ï', 'I')
                    .replace('Ù', 'U')
                    .replace('Û', 'U')
                    .replace('Ü', 'U')
                    .replace('Ô', 'O')
                    .replace('Ç', 'C')
                    .replaceAll("Æ", "AE")
                    .replaceAll("Œ", "OE")
                    .replace('«', '"')
                    .replace('»', '"')
                    .replaceAll("°", "deg")
                    .replace('§', '-') // section sign
                    .replace('¤', '-') // generic currency
                    .replaceAll("²", "^2") // superscript 2
                    .replace('€', 'e') // euro
                    .replace('£', 'l') // pound
            ;
            text = text.replaceAll("\\s", "_");
            return text;
        }

    }

    /**
     * Items or parents implementing this supply their own track string and bypass the id-based
     * path building in Helper.
     */
    interface CustomTrack {
	    /**
	     * @return The detail view id for this item or {@code null} if there is no custom track.
	     */
	    String getCustomTrack();
    }

    class GooglePlayServicesTracker implements AnalyticsTracker {
		/**
		 * Null when analytics is disabled; every send method checks it and falls back to logging.
		 */
		private final Tracker mTracker;
        /**
         * Written only by the account event handlers below; null means no user is known.
         */
        private String mUser = null;


        public GooglePlayServicesTracker() {
			final App app = App.get();
            final Resources res = app.getResources();
            assert res != null;
            String key = null;
            // The id is looked up by resource name, so a build without an "analytics_id" string
            // gets 0 here and leaves analytics disabled.
            int key_id = res.getIdentifier("analytics_id", "string", app.getPackageName());
            if (key_id != 0) {
                key = res.getString(key_id);
                // placeholder id: analytics disabled
                if (key.equals("UA-00000000-0")) {
                    key = null;
                }
            }
            if (key != null) {
	            GoogleAnalytics ga = GoogleAnalytics.getInstance(app);
	            boolean testing = app.isTesting();
	            // In testing builds, dry run keeps hits from being sent and the logger becomes
	            // verbose; otherwise only errors are logged.
	            ga.setDryRun(testing);
	            ga.getLogger().setLogLevel(testing ? Logger.LogLevel.VERBOSE : Logger.LogLevel.ERROR);
	            mTracker = ga.newTracker(key);
	            mTracker.setAnonymizeIp(true);
            } else {
	            mTracker = null;
            }
            // Registered with Events.MAIN so the onEventMainThread handlers can update mUser.
            Events.MAIN.register(this);
        }

	    @NotNull
		protected String getUserId() {
			String id = mUser;
			if (id == null) {
				id = "Aucun";
			}
			return id;
        }

	    /**
	     * Login being required and disconnection both clear the user, so later hits are tagged
	     * "Aucun" until user info arrives again.
	     */
	    public void onEventMainThread(@NotNull Account.NeedLoginEvent event) {
		    mUser = null;
        }
        public void onEventMainThread(@NotNull Account.DisconnectionEvent event) {
            mUser = null;
        }
        public void onEventMainThread(@NotNull Account.GetUserInfoEvent event) {
            mUser = event.user.id;
        }

	    @Override
	    public void postTrack(@NotNull String source, @NotNull String track) {
		    if (mTracker == null) {
			    Log.e("Talrira", "AppView: " + track);
		    } else {
			    // The screen name is set on the shared tracker only for this one hit and reset to
			    // null afterwards, so later hits sent on it do not inherit it.
			    mTracker.setScreenName(track);
			    String username = getUserId();
			    // Custom dimension 1 carries the user id on both screen and event hits.
			    mTracker.send(new HitBuilders.AppViewBuilder().setCustomDimension(1, username).build());
			    mTracker.setScreenName(null);
		    }
	    }

	    @Override
        public void postEvent(@NotNull String category, App.Analytics.Action action) {
            Tracker mTracker = this.mTracker;
            // The action's name becomes the event label, and the category is the caller's string
            // or a track label built by Helper.
            final String label = action.getName();
            if (mTracker == null) {
                Log.e("Talrira", "AppEvent: " + category  + "/" + label);
            } else {
                String userId = getUserId();
                mTracker.send(new HitBuilders.EventBuilder(category, label).setCustomDimension(1, userId).build());
            }
        }

        @Override
        public void postEvent(@NotNull Item item, App.Analytics.Action action) {
            // The category is the item's short label, such as "mon_compte/tickets" or "name|id",
            // not its full screen path.
            postEvent(Helper.track(item), action);
        }

	    @Override
        public void postEvent(@NotNull String type, @NotNull String view, App.Analytics.Action action) {
            // The type is treated as a full id and the view as a display name, so a type ending in
            // "detail/<digits>" yields "view|digits".
            postEvent(Helper.track(type, view), action);
        }

	    @Override
        public void track(@NotNull Item item, Item.Detailed parent) {
	        // Screen tracking is entirely delegated to Helper, which calls back into postTrack.
	        Helper.track(this, item, parent);
        }

    }
}
