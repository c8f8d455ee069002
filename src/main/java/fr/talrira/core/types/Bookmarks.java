/*
 * Keeps the signed-in user's bookmarks in two SharedPreferences stores and reconciles them with
 * the server through events on the MAIN and DATA buses. The Data singleton keeps, per item slug, a
 * comma-separated history of timestamped add/remove actions in "bookmarks", and a URL-safe Base64
 * parcel of the item's bundle in "bookmarks_overviews". A RequestEvent reads both stores into a
 * BookmarksDetailed listing. Syncing runs as a chain of handlers: sync gathers pending actions and
 * commits them, or goes straight to update. The commit result rewrites local entries, update
 * fetches the server's ids, IdsReceivedEvent requests their listing, and BookmarkEvent rebuilds
 * both stores while keeping the pending actions; all writes happen under mLock.
 */
package fr.talrira.core.types;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Bundleable;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.json.requests.SpecialRequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public interface Bookmarks extends Listing, Account.Feature
{
	public interface Overview extends Bookmarks, Item.Overview
	{}
	public interface Detailed extends Bookmarks, Listing.Detailed
	{}
	/**
	 * A single-page listing over one mutable list of overviews, which it shows as a list or as a
	 * grid; it also keeps coordinates keyed by the numeric id at the end of each item's full id.
	 */
	static class BookmarksDetailed implements Bookmarks.Detailed
	{
		private final String mSource;
		private final String mFullId;
		private final String mName;
		private final boolean mList;
		private final List<Item.Overview> mOverviews;
		private final Map<String, Locations.Coordinates> mCoordinates;

		/**
		 * The page returns mOverviews itself, so whatever addPage or replacePages puts into the
		 * list shows up in this page too.
		 */
		private final Page mPage = new Page()
		{
			@NotNull
			@Override
			public List<? extends Item.Overview> getContent()
			{ return mOverviews; }
			@Override
			public int getCount()
			{ return mOverviews.size(); }
		};
		private final List<Page> mPages = new ArrayList<>();

		private BookmarksDetailed(@NotNull String source, @NotNull String fullId, @NotNull String name, boolean list,
		                          @NotNull List<Item.Overview> overviews)
		{
			mSource = source;
			mFullId = fullId;
			mName = name;
			mList = list;
			mOverviews = overviews;
			mPages.add(mPage);
			mCoordinates = new HashMap<>(mPage.getCount());
			// Only full ids ending in "detail/" followed by digits get a coordinate; for example
			// ".../detail/1234" is stored under the key "1234". Null overviews and items with a
			// NaN latitude or longitude are skipped.
			Pattern pattern = Pattern.compile("detail/([0-9]+)$");
			for (Item.Overview overview : overviews)
			{
				if (overview == null)
					continue;
				float latitude = overview.getLatitude();
				float longitude = overview.getLongitude();
				if (Float.isNaN(latitude) || Float.isNaN(longitude))
					continue;
				String fullId2 = overview.getFullId();
				Matcher matcher = pattern.matcher(fullId2);
				if (matcher.find())
				{
					String id = matcher.group(1);
					mCoordinates.put(id, new Locations.Coordinates(latitude, longitude));
				}
			}
		}

		@Override
		public Location getRequestLocation()
		{ return null; }
		@Override
		public Display getDefaultDisplay()
		{ return null; }
		@Override
		public boolean displayList()
		{ return mList; }
		@Override
		public boolean displayGrid()
		{ return !mList; }
		@Override
		public boolean displayMap()
		{ return true; }
		@Override
		public boolean displayAugmentedReality()
		{ return false; }
		@Override
		public boolean displaySelectionByDefault()
		{ return false; }
		@Override
		public int getCount()
		{ return mOverviews.size(); }
		@Override
		public boolean isSinglePage()
		{ return true; }
		@NotNull
		@Override
		public List<Page> getPages()
		{ return mPages; }
		@Override
		public void addPage(@NotNull Page page)
		{
			// Appends to the shared list, which must be modifiable, but leaves mCoordinates
			// unchanged, so items added here have no coordinates.
			mOverviews.addAll(page.getContent());
		}
		@Override
		public void replacePages(int count, @NotNull Listing.Detailed listing)
		{
			mOverviews.clear();
			mCoordinates.clear();
			mCoordinates.putAll(listing.getAllCoordinates());

			for (Page page : listing.getPages())
			{
				mOverviews.addAll(page.getContent());
			}
		}
		@Override
		public boolean hasMore()
		{ return false; }
		@NotNull
		@Override
		public List<Facet> getFacets()
		{ return Collections.emptyList(); }
		@Override
		public void revertFacets()
		{ }
		@NotNull
		@Override
		public Item.Comment[] getComments()
		{ return new Item.Comment[0]; }
		@NotNull
		@Override
		public Item.Deal[] getDeals()
		{ return new Item.Deal[0]; }
		@Override
		public String getPlaylistId()
		{ return null; }
		@NotNull
		@Override
		public String getType()
		{ return "bookmarks"; }
		@NotNull
		@Override
		public String getName()
		{ return mName; }
		@NotNull
		@Override
		public String getFullId()
		{ return mFullId; }
		@NotNull
		@Override
		public String getSource()
		{ return mSource; }
		@Override
		public String getParentId()
		{ return null; }
		@NotNull
		@Override
		public Map<String, Locations.Coordinates> getAllCoordinates()
		{ return mCoordinates; }
		@Override
		public void update()
		{
			// Posts on MAIN only when a user is logged in; Data listens on MAIN and starts a sync
			// with requestId 0.
			Account.User user = Account.Connection.MANAGER.getUser();
			if (user != null)
			{
				Events.MAIN.post(new Bookmarks.UpdateEvent(user));
			}
		}
		@NotNull
		@Override
		public Bundle toBundle()
		{
			Bundle bundle = new Bundle();
			// Items go under "ITEM_0" up to "ITEM_{SIZE-1}"; three overviews give ITEM_0, ITEM_1
			// and ITEM_2, and fromBundle reads them back in the same order.
			bundle.putString("CLASSNAME", BookmarksDetailed.class.getName());

			bundle.putString("SOURCE", mSource);
			bundle.putString("FULLID", mFullId);
			bundle.putString("NAME", mName);

			bundle.putBoolean("LIST", mList);

			int n = mOverviews.size();
			bundle.putInt("SIZE", n);
			for (int i = 0; i < n; i++)
			{
				Item.Overview overview = mOverviews.get(i);
				Bundle overviewBundle = overview.toBundle();
				bundle.putBundle("ITEM_" + i, overviewBundle);
			}

			return bundle;
		}
		@NotNull
		public static BookmarksDetailed fromBundle(@NotNull Bundle bundle)
		{
			String source = bundle.getString("SOURCE");
			assert source != null;
			String fullId = bundle.getString("FULLID");
			assert fullId != null;
			String name = bundle.getString("NAME");
			assert name != null;

			boolean list = bundle.getBoolean("LIST");

			List<Item.Overview> overviews;
			{
				int n = bundle.getInt("SIZE");
				overviews = new ArrayList<>(n);
				for (int i = 0; i < n; i++)
				{
					Bundle overviewBundle = bundle.getBundle("ITEM_" + i);
					assert overviewBundle != null;
					Item.Overview overview = (Item.Overview) Bundleable.Extractor.fromBundle(overviewBundle);
					overviews.add(overview);
				}
			}

			return new BookmarksDetailed(source, fullId, name, list, overviews);
		}
	}

	/**
	 * Handled asynchronously by Data, which records an add action and stores a snapshot of the
	 * item.
	 */
	class AddBookmarkEvent implements Events.Event
	{
		public final Account.User user;
		public final Item.Overview item;
		public AddBookmarkEvent(@NotNull Account.User user, @NotNull Item.Overview item)
		{
			this.user = user;
			this.item = item;
		}
	}
	/**
	 * Carries only the full id, since removing a bookmark does not need the item's snapshot.
	 */
	class RemoveBookmarkEvent implements Events.Event
	{
		public final Account.User user;
		public final String fullId;
		public RemoveBookmarkEvent(@NotNull Account.User user, @NotNull String fullId)
		{
			this.user = user;
			this.fullId = fullId;
		}
	}
	/**
	 * Posted on DATA after local adds and removes, a clear, or a rebuild from the server listing.
	 */
	enum BookmarksEvent implements Events.Event
	{
		CHANGED
	}

	/**
	 * Singleton whose fields are set when MANAGER is first touched, so App.get() and App.API must
	 * be ready by then; the constructor registers it on both buses.
	 */
	enum Data
	{
		MANAGER;

		private final String SOURCE = App.get().getSource();
		private final String SERVER = App.API.getServer();
		private final String EVENTS_URL = SERVER+"/myaccount/events/bookmark/actions/add";

		/**
		 * Maps slug to a history such as "a:100,r:200". An empty string means the bookmark is in
		 * sync with the server and has no pending action.
		 */
		private SharedPreferences mPrefs = App.get().getSharedPreferences("bookmarks", 0);
		/**
		 * Maps slug to the Base64 parcel of the item's overview bundle; entries are read back when
		 * a listing is built.
		 */
		private SharedPreferences mPrefs2 = App.get().getSharedPreferences("bookmarks_overviews", 0);

		/**
		 * Serializes the read-modify-write sequences of the async handlers on both stores.
		 */
		private Lock mLock = new ReentrantLock();

		Data()
		{
			Events.MAIN.register(this);
			Events.DATA.register(this);
		}
		/**
		 * Has no body; calling it only forces the enum to initialize, which registers the
		 * handlers.
		 */
		void start()
		{}

		public boolean isBookmarked(@NotNull String itemFullId)
		{
			// The slug is the text after "/detail/" (8 characters); "x/detail/42" gives "42".
			final int index = itemFullId.indexOf("/detail/");
			assert index != -1;
			final String slug = itemFullId.substring(index + 8);

			// No entry means not bookmarked and an empty entry means a synced bookmark; otherwise
			// the last action decides, so "a:100,r:200" ends with a remove and gives false.
			final String pref = mPrefs.getString(slug, null);
			if (pref == null)
				return false;
			if (pref.isEmpty())
				return true;
			{
				final String[] actions = pref.split(",");
				final ActionType type = ActionType.fromAbbrev(actions[actions.length - 1].charAt(0));
				switch (type)
				{
					case ADD:
						return true;
					case REMOVE:
						return false;
					default:
						throw new AssertionError();
				}
			}
		}
		public int request(@NotNull String source, @NotNull String fullId, @NotNull String name, boolean update,
		                   @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator)
		{
			// The id comes from the ALLSHEETS counter and is returned at once; the listing arrives
			// later as the event built by evtCreator, posted on DATA with the same id.
			int requestId = SpecialRequests.ALLSHEETS.nextRequestId();
			Events.DATA.post(new RequestEvent(source, fullId, name, update, requestId, evtCreator));
			return requestId;
		}

		/*****************************************************************************
		 *                         Requests Event Handling                           *
		 *****************************************************************************/

		@NotNull private BookmarkAction[] getPendingActions()
		{ throw new RuntimeException(); }

		public void onEvent(@NotNull Account.GetUserInfoEvent e)
		{
			// Reposted on DATA so that the sync runs in Data's UpdateEvent handler.
			Events.DATA.post(new UpdateEvent(e.user));
		}
		public void onEvent(@NotNull Account.NeedLoginEvent e)
		{
			// Losing the login wipes both stores asynchronously through ClearEvent.
			Events.DATA.post(ClearEvent.INSTANCE);
		}
		public void onEvent(@NotNull Account.DisconnectionEvent e)
		{
			Events.DATA.post(ClearEvent.INSTANCE);
		}
		public void onEventAsync(@NotNull ClearEvent e)
		{
			clear();
		}
		public void onEvent(@NotNull UpdateEvent e)
		{
			sync(e.user, 0);
		}
		@SuppressLint("CommitPrefEdits")
		public void onEventAsync(@NotNull AddBookmarkEvent e)
		{
			// Appends "a:<now>" to the slug's history; a history of "r:100" becomes "r:100,a:250".
			mLock.lock();
			try
			{
				Item.Overview overview = e.item;

				String itemFullId = overview.getFullId();
				int index = itemFullId.indexOf("/detail/");
				assert index != -1;
				String slug = itemFullId.substring(index + 8);

				String previous = mPrefs.getString(slug, "");
				String action = ActionType.ADD.abbrev +":" +System.currentTimeMillis();
				String merged = previous.isEmpty() ? action : previous +","+ action;

				// A snapshot is written only if none exists; later server listings overwrite it in
				// the BookmarkEvent handler.
				if (mPrefs2.getString(slug, null) == null)
				{
					Bundle bundle = overview.toBundle();

					Parcel parcel = Parcel.obtain();
					parcel.writeBundle(bundle);

					byte[] bytes = parcel.marshall();
					String b64 = B64.URL_SAFE.encode(bytes);

					parcel.recycle();

					mPrefs2.edit().putString(slug, b64).commit();
				}
				mPrefs.edit().putString(slug, merged).commit();
			}
			finally
			{
				mLock.unlock();
			}

			// The change is announced and the sync started after the lock is released, since sync
			// takes the same lock.
			Events.DATA.post(BookmarksEvent.CHANGED);
			sync(e.user, 0);
		}
		@SuppressLint("CommitPrefEdits")
		public void onEventAsync(@NotNull RemoveBookmarkEvent e)
		{
			// Only the history changes; the snapshot stays until a commit result or a server
			// rebuild drops it, and listings leave the item out meanwhile because its last action
			// is a remove.
			mLock.lock();
			try
			{
				String itemFullId = e.fullId;
				int index = itemFullId.indexOf("/detail/");
				assert index != -1;
				String slug = itemFullId.substring(index + 8);

				String previous = mPrefs.getString(slug, "");
				String action = ActionType.REMOVE.abbrev +":" +System.currentTimeMillis();
				String merged = previous.isEmpty() ? action : previous +","+ action;

				mPrefs.edit().putString(slug, merged).commit();
			}
			finally
			{
				mLock.unlock();
			}

			Events.DATA.post(BookmarksEvent.CHANGED);
			sync(e.user, 0);
		}
		public void onEventAsync(@NotNull RequestEvent e)
		{
			{
				Account.User user = Account.Connection.MANAGER.getUser();
				// sync only starts network work here, so the listing below shows the local state
				// at this moment; sync posts SyncingEvent only when the id passed is 0.
				if (user != null && e.update)
				{
					sync(user, e.requestId);
				}
			}

			mLock.lock();
			try
			{
				List<Item.Overview> overviews = new ArrayList<>();

				// Synced (empty) entries are kept, entries whose last action is a remove are
				// skipped, and so are slugs without a snapshot.
				Map<String, ?> map = mPrefs.getAll();
				if (map != null)
				for (Map.Entry<String, ?> entry : map.entrySet())
				{
					Object value2 = entry.getValue();
					if (!(value2 instanceof String))
						continue;
					{
						String action = (String) entry.getValue();
						if (action.length() > 0)
						{
							String[] actions = action.split(",");
							ActionType actionType = ActionType.fromAbbrev(actions[actions.length - 1].charAt(0));
							if (actionType == ActionType.REMOVE)
								continue;
						}
					}

					String slug = entry.getKey();
					String b64 = mPrefs2.getString(slug, null);
					if (b64 == null)
						continue;

					try
					{
						byte[] bytes = B64.URL_SAFE.decodeToBytes(b64);

						Parcel parcel = Parcel.obtain();
						parcel.unmarshall(bytes, 0, bytes.length);
						parcel.setDataPosition(0);

						Bundle bundle = parcel.readBundle();
						parcel.recycle();

						if (bundle != null)
						{
							Item.Overview overview = (Item.Overview) Bundleable.Extractor.fromBundle(bundle);
							overviews.add(overview);
						}
					}
					catch (Exception ex)
					{
						Log.e("Talrira", "Failed to read stored value.", ex);
					}
				}

				// The display is a list when the device selector is "android", and a grid
				// otherwise.
				boolean list = App.get().getDeviceSelector().equals("android");
				Listing.Detailed listing = new BookmarksDetailed(e.source, e.fullId, e.name, list, overviews);
				Events.DATA.post(e.eventCreator.success(e.requestId, listing));
			}
			catch (Exception ex)
			{
				Events.DATA.post(e.eventCreator.failure(e.requestId));
			}
			finally
			{
				mLock.unlock();
			}
		}
		public void onEventAsync(@NotNull IdsReceivedEvent e)
		{
			// Connectivity is checked again because the ids request may have finished after the
			// connection dropped.
			if (!ConnectivityReceiver.Connectivity.MANAGER.isConnected())
			{
				Events.DATA.post(NoUpdateEvent.OFFLINE);
				return;
			}

			// Asks for the listing of the server's ids; on success it becomes a BookmarkEvent
			// carrying the pending actions from this sync.
			Online.DATA.requestListing(SOURCE, "Bookmarks", e.ids, new Requests.ItemEventCreator<Listing.Detailed>()
			{
				@NotNull
				@Override
				public BookmarkEvent success(int requestId, @NotNull Listing.Detailed item)
				{ return new BookmarkEvent(item, e.pendingActions); }
				@NotNull
				@Override
				public NoUpdateEvent failure(int requestId)
				{ return NoUpdateEvent.FAILED_LISTING; }
			});
		}
		@SuppressLint("CommitPrefEdits")
		public void onEventAsync(@NotNull BookmarkEvent e)
		{
			mLock.lock();
			try
			{
				mPrefs.edit().clear().commit();
				boolean clearedPrefs2 = e.pendingActions.isEmpty();
				if (clearedPrefs2)
				{
					mPrefs2.edit().clear().commit();
				}

				// Null only when clearedPrefs2 is true; that path always hits the continue below
				// before active would be used.
				Set<String> active = clearedPrefs2 ? null : new HashSet<String>();

				Listing.Detailed detailed = e.item;

				SharedPreferences.Editor editor1 = mPrefs.edit();
				SharedPreferences.Editor editor2 = mPrefs2.edit();
				for (Listing.Detailed.Page page : detailed.getPages())
				{
					for (Item.Overview overview : page.getContent())
					{
						Bundle bundle = overview.toBundle();
						Parcel parcel = Parcel.obtain();
						parcel.writeBundle(bundle);
						byte[] bytes = parcel.marshall();
						String b64 = B64.URL_SAFE.encode(bytes);
						parcel.recycle();

						String itemFullId = overview.getFullId();
						int index = itemFullId.indexOf("/detail/");
						assert index != -1;
						String slug = itemFullId.substring(index + 8);

						editor2.putString(slug, b64);

						if (clearedPrefs2)
						{
							editor1.putString(slug, "");
							continue;
						}

						active.add(slug);

						// Keeps the order of the pending actions, so the last one still decides
						// the bookmark state.
						List<String> matching = new ArrayList<>(8);
						for (BookmarkAction action : e.pendingActions)
						{
							if (action.objectId.equals(slug))
							{
								matching.add(action.mString);
							}
						}
						if (matching.size() > 0)
						{
							String merged = TextUtils.join(",", matching);
							editor1.putString(slug, merged);
						}
						else
						{
							editor1.putString(slug, "");
						}
					}
				}

				if (!clearedPrefs2)
				{
					// Pending actions for slugs missing from the server listing are written back
					// too, so the next sync commits them again.
					Map<String, List<String>> others = new HashMap<>();
					for (BookmarkAction action : e.pendingActions)
					{
						if (active.contains(action.objectId))
							continue;
						List<String> matching = others.get(action.objectId);
						if (matching == null)
						{
							matching = new ArrayList<>(8);
							others.put(action.objectId, matching);
						}
						matching.add(action.mString);
					}
					for (Map.Entry<String, List<String>> entry : others.entrySet())
					{
						editor1.putString(entry.getKey(), TextUtils.join(",", entry.getValue()));
					}
					// Pending slugs count as active so that their snapshots survive even when the
					// server listing lacks them, for example a fresh add.
					for (BookmarkAction action : e.pendingActions)
					{
						active.add(action.objectId);
					}
					// clear mPrefs2 for slugs that are no longer active
					Map<String, ?> map = mPrefs2.getAll();
					if (map != null)
					{
						for (String slug : map.keySet())
						{
							if (!active.contains(slug))
							{
								editor2.remove(slug);
							}
						}
					}
				}

				editor1.commit();
				editor2.commit();
			}
			finally
			{
				mLock.unlock();
			}

			Events.DATA.post(BookmarksEvent.CHANGED);
		}
		@SuppressLint("CommitPrefEdits")
		public void onEventAsync(@NotNull Account.Connection.CommitResultEvent<BookmarkAction> e)
		{
			final List<BookmarkAction> actions = e.uncommitedActions;
			mLock.lock();
			try
			{
				Map<String, ?> map = mPrefs.getAll();
				if (map != null)
				{
					SharedPreferences.Editor editor = mPrefs.edit();
					SharedPreferences.Editor editor2 = mPrefs2.edit();
					// When the list is empty, the per-slug scan of the leftovers is skipped and
					// only the last stored action counts.
					boolean noPendingActions = actions.isEmpty();
					for (Map.Entry<String, ?> entry : map.entrySet())
					{
						Object value2 = entry.getValue();
						if (!(value2 instanceof String))
							continue;
						String action = (String) value2;
						if (action.length() <= 0)
							continue;
						String slug = entry.getKey();

						if (!noPendingActions)
						{
							{
								List<String> matching = new ArrayList<>(8);
								for (BookmarkAction action2 : actions)
								{
									if (action2.objectId.equals(slug))
									{
										matching.add(action2.mString);
									}
								}
								if (matching.size() > 0)
								{
									String merged = TextUtils.join(",", matching);
									editor.putString(slug, merged);
									continue;
								}
							}

							String[] actions1 = action.split(",");
							ActionType actionType = ActionType.fromAbbrev(actions1[actions1.length - 1].charAt(0));
							switch (actionType)
							{
								case ADD:
									editor.putString(slug, "");
									continue;
								case REMOVE:
									editor.remove(slug);
									editor2.remove(slug);
									continue;
								default:
									continue;
							}
						}
						else
						{
							String[] actions1 = action.split(",");
							ActionType actionType = ActionType.fromAbbrev(actions1[actions1.length - 1].charAt(0));
							switch (actionType)
							{
								case ADD:
									editor.putString(slug, "");
									continue;
								case REMOVE:
									editor.remove(slug);
									editor2.remove(slug);
									continue;
								default:
									continue;
							}
						}
					}
					editor.commit();
					editor2.commit();
				}
			}
			finally
			{
				mLock.unlock();
			}

			// fetch the server's bookmark ids, keeping the uncommitted actions pending
			update(e.user, actions);
		}
		@SuppressLint("CommitPrefEdits")
		private void clear()
		{
			mLock.lock();
			try
			{
				mPrefs.edit().clear().commit();
				mPrefs2.edit().clear().commit();
			}
			finally
			{
				mLock.unlock();
			}

			Events.DATA.post(BookmarksEvent.CHANGED);
		}
		private void sync(@NotNull final Account.User user, int requestId)
		{
			if (requestId == 0)
			{
				Events.DATA.post(SyncingEvent.INSTANCE);
			}

			if (!ConnectivityReceiver.Connectivity.MANAGER.isConnected())
			{
				Events.DATA.post(NoUpdateEvent.OFFLINE);
				return;
			}

			final List<BookmarkAction> actions = new ArrayList<>();

			mLock.lock();
			try
			{
				Map<String, ?> map = mPrefs.getAll();
				if (map != null)
				for (Map.Entry<String, ?> entry : map.entrySet())
				{
					Object value2 = entry.getValue();
					if (!(value2 instanceof String))
						continue;
					String action = (String) value2;
					if (action.length() <= 0)
						continue;

					String slug = entry.getKey();
					String[] actions1 = action.split(",");
					// Each stored item splits into type and timestamp; "a:100,r:200" for slug 42
					// gives an add at 100 and a remove at 200, both for 42.
					for (String action2 : actions1)
					{
						final ActionType actionType = ActionType.fromAbbrev(action2.charAt(0));
						// substring(2) skips the one-letter abbreviation and the colon.
						long timestamp = Long.parseLong(action2.substring(2));
						actions.add(new BookmarkAction(slug, timestamp, actionType));
					}
				}
			}
			finally
			{
				mLock.unlock();
			}

			// Pending actions go to the server first, and the commit result then continues with
			// update; with none pending, the server's ids are fetched at once.
			if (actions.size() > 0)
			{
				Account.Connection.MANAGER.commit(user, actions);
			}
			else
			{
				update(user, actions);
			}
		}
		private void update(@NotNull final Account.User user, @NotNull final List<BookmarkAction> pendingActions)
		{
			if (!ConnectivityReceiver.Connectivity.MANAGER.isConnected())
			{
				Events.DATA.post(NoUpdateEvent.OFFLINE);
				return;
			}

			String destinationId = App.API.DESTINATION_ID.get(SOURCE);
			assert destinationId != null;
			NetworkRequests.NOT_CACHED.getJSON(EVENTS_URL, null, null, user.auth, new JSONParser<String[]>()
			{
				@NotNull
				@Override
				public String[] parse(@NotNull JSONObject json, int statusCode)
				{
					// A missing "array" gives no ids. An entry is kept only if its destination_id
					// matches this source's destination, its user_id matches the user, and it has
					// a non-empty object_id.
					JSONArray array = json.optJSONArray("array");
					int n = array == null ? 0 : array.length();
					List<String> ids = new ArrayList<>(n);
					for (int i = 0; i < n; i++)
					{
						JSONObject object = array.optJSONObject(i);
						if (object == null)
							continue;
						String destinationId2 = object.optString("destination_id", null);
						String userId2 = object.optString("user_id", null);
						String id = object.optString("object_id", null);
						if (destinationId.equals(destinationId2) && user.id.equals(userId2) && id != null && id.length() > 0)
						{
							ids.add(id);
						}
					}
					return ids.toArray(new String[ids.size()]);
				}
			}, new Requests.EventCreator<String[]>()
			{
				@NotNull
				@Override
				public IdsReceivedEvent success(int requestId, @NotNull String[] ids)
				{ return new IdsReceivedEvent(ids, pendingActions); }
				@NotNull
				@Override
				public NoUpdateEvent failure(int requestId)
				{ return NoUpdateEvent.FAILED_IDS; }
			}, 0);
		}

		/**
		 * Private, so only Data's own handlers post it; clearing then runs asynchronously.
		 */
		private enum ClearEvent implements Events.Event
		{
			INSTANCE
		}
		/**
		 * Carries the arguments of request to the async handler, including the creator used to
		 * build the success or failure event.
		 */
		private static class RequestEvent implements Events.Event
		{
			public final String source;
			public final String fullId;
			public final String name;
			public final boolean update;
			public final int requestId;
			public final Requests.ItemEventCreator<Listing.Detailed> eventCreator;

			private RequestEvent(@NotNull String source, @NotNull String fullId, @NotNull String name, boolean update,
			                     int requestId, @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator)
			{
				this.source = source;
				this.fullId = fullId;
				this.name = name;
				this.update = update;
				this.requestId = requestId;
				this.eventCreator = evtCreator;
			}
		}
		/**
		 * Keeps the leftover pending actions with the ids, so the rebuild at the end of the chain
		 * can write them back.
		 */
		private static class IdsReceivedEvent implements Events.Event
		{
			public final String[] ids;
			public final List<BookmarkAction> pendingActions;

			private IdsReceivedEvent(@NotNull String[] ids, @NotNull List<BookmarkAction> pendingActions)
			{
				this.ids = ids;
				this.pendingActions = pendingActions;
			}
		}
		/**
		 * Last step of the sync chain: the server listing plus the pending actions to merge back
		 * into the stores.
		 */
		private static class BookmarkEvent implements Events.Event
		{
			public final Listing.Detailed item;
			public final List<BookmarkAction> pendingActions;

			private BookmarkEvent(@NotNull Listing.Detailed item, @NotNull List<BookmarkAction> pendingActions)
			{
				this.item = item;
				this.pendingActions = pendingActions;
			}
		}

		/**
		 * mString has the same "a:<millis>" form as the stored history, so rebuilding a history
		 * from actions gives the same strings. Equality uses the slug and mString; the precomputed
		 * hash of "42->a:100" matches that rule.
		 */
		static class BookmarkAction extends Account.Action
		{
			private final String mString;

			private final int mHash;

			private BookmarkAction(@NotNull String objectId, long timeInMillis, @NotNull ActionType actionType)
			{
				super("bookmark", actionType.key, "sheet", objectId, timeInMillis);
				mString = actionType.abbrev +":"+ timeInMillis;
				mHash = (objectId +"->"+ mString).hashCode();
			}

			@Override
			public boolean equals(Object obj)
			{
				if (!(obj instanceof BookmarkAction))
					return false;
				BookmarkAction action = (BookmarkAction) obj;
				return action.mString.equals(mString) && action.objectId.equals(objectId);
			}

			@Override
			public int hashCode()
			{
				return mHash;
			}
		}
		/**
		 * key is the name passed to Account.Action; abbrev is the letter stored in the history
		 * strings.
		 */
		enum ActionType
		{
			ADD("add", 'a'),
			REMOVE("delete", 'r');

			final String key;
			final char abbrev;

			ActionType(@NotNull String key, char abbrev)
			{
				this.key = key;
				this.abbrev = abbrev;
			}

			@NotNull
			static ActionType fromAbbrev(char abbrev)
			{
				for (ActionType actionType : values())
					if (actionType.abbrev == abbrev)
						return actionType;
				throw new IllegalArgumentException(); // not supposed to happen
			}
		}
	}

	/*****************************************************************************
	 *                                  Events                                   *
	 *****************************************************************************/

	class UpdateEvent implements Events.Event
	{
		public final Account.User user;

		/**
		 * Handled by Data on either bus, starting a sync with requestId 0.
		 */
		public UpdateEvent(@NotNull Account.User user)
		{
			this.user = user;
		}
	}
	/**
	 * Posted when a sync with requestId 0 starts.
	 */
	enum SyncingEvent implements Events.Event
	{
		INSTANCE
	}
	/**
	 * OFFLINE when sync, update or the ids step finds no connection; FAILED_IDS when the events
	 * request fails; FAILED_LISTING when the listing request fails.
	 */
	enum NoUpdateEvent implements Events.Event
	{
		OFFLINE,
		FAILED_IDS,
		FAILED_LISTING
	}
}
