/*
 * Keeps the signed-in user's social status (status text, visibility, location sharing and the
 * pro-advisor flag) in a private preferences store and keeps that store in step with the server. A
 * local edit arrives as a SocialStatusChangeEvent. It is saved together with a TIME stamp, and
 * commit() then sends it with a POST or a PUT. A successful send leads to an UpdateEvent, which
 * runs sync(); sync fetches the server list and hands the chosen entry to the
 * SocialStatusDataEvent handler, which merges it into the store. TIME marks an unsent edit until
 * an upload resets it to 0, and regaining connectivity retries the upload. Losing the login clears
 * the store.
 */
package fr.talrira.core.types;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SocialStatus is a simple object that represents a status (visibility of the trippeur; location sharing; a status message and the last update date/time).
 */
public interface SocialStatus {
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Interface
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	String getStatus();
	/**
	 * In the implementation this is the server's updated time in epoch milliseconds; get() reports
	 * -1 when nothing has been stored.
	 */
	long getLastUpdate();
	boolean isVisibleToOthers();
	boolean isShareLocation();
	boolean isProAdvisor();
	@Nullable
	String getConversationKey();

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Events
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	enum SocialStatusEvent implements Events.Event {
		/**
		 * Posted on DATA after the store has been rewritten by a merge or wiped by clear().
		 */
		CHANGED,
	}

	/**
	 * Posted on DATA when sync() starts with requestId 0, which is the only value the calls shown
	 * here pass.
	 */
	enum SyncingEvent implements Events.Event {
		INSTANCE,
	}

	/**
	 * OFFLINE is posted when sync() finds no connectivity and sends no request; FAILED is the
	 * result of a failed GET of the status list.
	 */
	enum NoUpdateEvent implements Events.Event {
		OFFLINE,
		FAILED,
	}

	/**
	 * Handled by onEvent(UpdateEvent), which runs sync() for the carried user. It is posted after
	 * login info arrives and after a successful status upload.
	 */
	class UpdateEvent implements Events.Event {
		//////////////////////////////////////////////////////////////////////////////////////////////////////////
		// Public fields
		//////////////////////////////////////////////////////////////////////////////////////////////////////////

		public final Account.User user;

		//////////////////////////////////////////////////////////////////////////////////////////////////////////
		// Constructors
		//////////////////////////////////////////////////////////////////////////////////////////////////////////

		public UpdateEvent(@NotNull Account.User user) {
			this.user = user;
		}
	}

	/**
	 * Request to change the local status, handled by onEventAsync. success runs once the values
	 * are saved locally, before the server has answered; failure runs only when no user is signed
	 * in.
	 */
	class SocialStatusChangeEvent implements Events.Event {
		//////////////////////////////////////////////////////////////////////////////////////////////////////////
		// Public fields
		//////////////////////////////////////////////////////////////////////////////////////////////////////////

		public final boolean visible;
		public final String status;
		public final Runnable success;
		public final Runnable failure;
		public final boolean shareLocation;

		//////////////////////////////////////////////////////////////////////////////////////////////////////////
		// Constructors
		//////////////////////////////////////////////////////////////////////////////////////////////////////////

		public SocialStatusChangeEvent(@NotNull boolean visible, @NotNull boolean shareLocation, @NotNull String status) {
			// Both callbacks are null, so the handler posts nothing back to MAIN.
			this(visible, shareLocation, status, null, null);
		}

		public SocialStatusChangeEvent(@NotNull boolean visible, @NotNull boolean shareLocation, @NotNull String status, Runnable success, Runnable failure) {
			this.visible = visible;
			this.status = status;
			this.success = success;
			this.failure = failure;
			this.shareLocation = shareLocation;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Implementations
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	enum Data {
		/**
		 * Single instance. Its constructor registers it on both MAIN and DATA, so every handler
		 * below is live from the first time MANAGER is touched.
		 */
		MANAGER;

		//////////////////////////////////////////////////////////////////////////////////////////////////////////
		// Const
		//////////////////////////////////////////////////////////////////////////////////////////////////////////

		private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");

		/**
		 * Both wrappers are static synchronized because SimpleDateFormat keeps mutable
		 * parse/format state, and commit() and the sync parser may use it from different threads.
		 */
		private static synchronized String formatDate(Date date) {
			return DATE_FORMAT.format(date);
		}

		private static synchronized Date parseDate(String value) throws ParseException {
			return DATE_FORMAT.parse(value);
		}

		//////////////////////////////////////////////////////////////////////////////////////////////////////////
		// Private fields
		//////////////////////////////////////////////////////////////////////////////////////////////////////////
		private final String SOURCE = App.get().getSource();
		/**
		 * URLs are built once when MANAGER is created. An existing status is updated by appending
		 * "/" plus its uuid to SOCIAL_STATUS_URL.
		 */
		private final String SERVER = App.API.getServer();
		private final String SOCIAL_STATUS_URL = SERVER + "/myaccount/objecttypes/socialStatus/objects";
		private final String USER_URL = SERVER + "/myaccount/user";
		private final String UPLOAD_AVATAR_URL = USER_URL + "/upload/avatar";

		/**
		 * Keys: STATUS, VISIBLE, SHARE_LOCATION, PRO_ADVISOR, UUID, LAST_UPDATE (server time in
		 * ms) and TIME (local edit time in ms, 0 when nothing is waiting to be sent).
		 */
		private SharedPreferences mPrefs;
		/**
		 * Guards get(), clear() and the merge handler, so a reader never sees the store half
		 * rewritten.
		 */
		private Lock mLock;

		//////////////////////////////////////////////////////////////////////////////////////////////////////////
		// Constructors
		//////////////////////////////////////////////////////////////////////////////////////////////////////////

		Data() {
			mPrefs = App.get().getSharedPreferences("socialstatus", Context.MODE_PRIVATE);
			mLock = new ReentrantLock();
			Events.MAIN.register(this);
			Events.DATA.register(this);
		}

		//////////////////////////////////////////////////////////////////////////////////////////////////////////
		// Interface
		//////////////////////////////////////////////////////////////////////////////////////////////////////////

		@NotNull
		public SocialStatus get() {
			// Builds a fresh snapshot under the lock. On an empty store it yields false flags, a
			// null status and uuid, and lastUpdate -1; the conversation key is always null here.
			mLock.lock();
			try {
				final SharedPreferences prefs = mPrefs;
				final boolean visible = prefs.getBoolean("VISIBLE", false);
				final boolean shareLocation = prefs.getBoolean("SHARE_LOCATION", false);
				final boolean proAdvisor = prefs.getBoolean("PRO_ADVISOR", false);
				final String status = prefs.getString("STATUS", null);
				final long lastUpdate = prefs.getLong("LAST_UPDATE", -1);
				final String uuid = prefs.getString("UUID", null);
				return new SocialStatusImpl(uuid, visible, shareLocation, status, lastUpdate, proAdvisor, null);
			} finally {
				mLock.unlock();
			}
		}

		/**
		 * Does nothing when no user is signed in. The image is decoded twice, once for its size
		 * and once scaled. It is then re-encoded as JPEG at quality 80 and wrapped in a hand-built
		 * multipart body whose boundary string is also passed to postJSON.
		 */
		public void uploadAvatar(byte[] imgSrc) {
			if (Account.Connection.MANAGER.getUser() != null) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// With inJustDecodeBounds set, only outWidth/outHeight are filled and no pixels
				// are allocated.
				options.inJustDecodeBounds = true;
				Bitmap bitmap = BitmapFactory.decodeByteArray(imgSrc, 0, imgSrc.length, options);

				int width = options.outWidth;
				int height = options.outHeight;

				if (width > 512 || height > 512) {
					final int dimMax = Math.max(width, height);
					// Integer division, for example 2000x1500 gives 2000 / 512 = 3 as the
					// requested sample size, while 800x600 gives 1, so no downsampling.
					final int scala = dimMax / 512;
					options.inSampleSize = scala;
				}

				// Must be cleared before the second decode, or it would again return no bitmap.
				options.inJustDecodeBounds = false;

				bitmap = BitmapFactory.decodeByteArray(imgSrc, 0, imgSrc.length, options);

				final ByteArrayOutputStream streamBmp = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, streamBmp);
				final byte[] newAvatar = streamBmp.toByteArray();

				final ByteArrayOutputStream stream = new ByteArrayOutputStream();
				try {
					// Body layout: boundary, part header, blank line, JPEG bytes, newline,
					// boundary.
					stream.write("--~~~B*O*U*N*D*A*R*Y*~~~~".getBytes());
					stream.write(("\nContent-Disposition: form-data;Content-Type: application/octet-stream;Content-Transfer-Encoding: binary;id=\"avatarUpload\";name=\"avatarUpload\";filename=\"avatarUpload.jpg\"\n\n").getBytes());
					stream.write(newAvatar);
					stream.write(("\n").getBytes());
					stream.write("--~~~B*O*U*N*D*A*R*Y*~~~~".getBytes());
				} catch (IOException err) {
					// ByteArrayOutputStream works in memory, so this wrapping only turns the
					// checked exception into an unchecked one.
					throw new RuntimeException(err);
				} finally {
					try {
						stream.close();
					} catch (IOException err) {
						// Do nothing.
					}
				}
				// Reading after close() is fine, because closing a ByteArrayOutputStream has no
				// effect on its contents.
				final byte[] formData = stream.toByteArray();
				NetworkRequests.NOT_CACHED
						.postJSON(UPLOAD_AVATAR_URL, formData, "~~~B*O*U*N*D*A*R*Y*~~~~", null, Account.Connection.MANAGER.getUser().auth,
								new JSONParser<Boolean>() {
									@NotNull
									@Override
									public Boolean parse(@NotNull JSONObject object, int code) {
										return true;
									}
								},
								new Requests.EventCreator<Boolean>() {
									@SuppressLint("CommitPrefEdits")
									@NotNull
									@Override
									public Events.Event success(int requestId, @NotNull Boolean item) {
										// Refreshes the account before the update event is built,
										// so the event carries the user as returned by getUser()
										// after check().
										Account.Connection.MANAGER.check();
										return new Account.UserUpdateEvent(Account.Connection.MANAGER.getUser());
									}

									@NotNull
									@Override
									public Events.Event failure(int requestId) {
										// DummyEvent has no handler in this class, so a failed
										// upload is silently dropped.
										return DummyEvent.INSTANCE;
									}
								},
								0,
								true);
			}
		}


		/**
		 * This method remove the avatar for the current user.
		 */
		public void removeAvatar() {
			// Clears the avatar by PUTting an empty "avatar" value to the user URL. A success
			// refreshes the account just as an upload does, and JSON or encoding errors are only
			// printed.
			if (Account.Connection.MANAGER.getUser() != null) {
				try {
					final JSONObject object = new JSONObject();
					object.put("avatar", "");
					NetworkRequests.NOT_CACHED
							.putJSON(USER_URL, null, null, object.toString().getBytes("UTF-8"), Account.Connection.MANAGER.getUser().auth,
									new JSONParser<Boolean>() {
										@NotNull
										@Override
										public Boolean parse(@NotNull JSONObject object, int code) {
											return true;
										}
									},
									new Requests.EventCreator<Boolean>() {
										@SuppressLint("CommitPrefEdits")
										@NotNull
										@Override
										public Events.Event success(int requestId, @NotNull Boolean item) {
											Account.Connection.MANAGER.check();
											return new Account.UserUpdateEvent(Account.Connection.MANAGER.getUser());
										}

										@NotNull
										@Override
										public Events.Event failure(int requestId) {
											return DummyEvent.INSTANCE;
										}
									},
									0,
									true);
				} catch (JSONException err) {
					err.printStackTrace();
				} catch (UnsupportedEncodingException err) {
					err.printStackTrace();
				}
			}
		}

		//////////////////////////////////////////////////////////////////////////////////////////////////////////
		// Event handlers
		//////////////////////////////////////////////////////////////////////////////////////////////////////////

		public void onEventMainThread(@NotNull CallbackEvent event) {
			// Runs a success or failure Runnable that the change handler wrapped and posted on
			// MAIN.
			event.callback.run();
		}

		@SuppressLint("CommitPrefEdits")
		public void onEventAsync(@NotNull SocialStatusChangeEvent event) {
			// TIME is written with the new values, so commit() sees LAST_UPDATE < TIME and sends
			// them.
			Account.User user = Account.Connection.MANAGER.getUser();
			if (user != null) {
				SharedPreferences prefs = mPrefs;
				// commit() writes synchronously, so the commit(user) call below reads the values
				// just stored.
				prefs.edit()
					 .putLong("TIME", System.currentTimeMillis())
					 .putString("STATUS", event.status)
					 .putBoolean("VISIBLE", event.visible)
					 .putBoolean("SHARE_LOCATION", event.shareLocation)
					 .commit();
				if (event.success != null) {
					Events.MAIN.post(new CallbackEvent(event.success));
				}
				// Runs on the same thread after success has been posted, so success does not wait
				// for the server.
				commit(user);
			} else if (event.failure != null) {
				// With no user, nothing is stored and only failure is posted.
				Events.MAIN.post(new CallbackEvent(event.failure));
			}
		}

		/**
		 * Wraps a Runnable so it can travel over MAIN to onEventMainThread.
		 */
		private static class CallbackEvent implements Events.Event {
			//////////////////////////////////////////////////////////////////////////////////////////////////////////
			// Public fields
			//////////////////////////////////////////////////////////////////////////////////////////////////////////

			public final Runnable callback;

			//////////////////////////////////////////////////////////////////////////////////////////////////////////
			// Constructors
			//////////////////////////////////////////////////////////////////////////////////////////////////////////

			public CallbackEvent(@NotNull Runnable callback) {
				this.callback = callback;
			}
		}

		/**
		 * Empty body; calling it only forces MANAGER to be created, which registers its handlers.
		 */
		void start() {
		}

		public void onEvent(@NotNull Account.GetUserInfoEvent e) {
			// Starts a sync through onEvent(UpdateEvent) once user info is known.
			Events.DATA.post(new UpdateEvent(e.user));
		}

		public void onEvent(@NotNull Account.NeedLoginEvent e) {

			// Loss of login, like a disconnection, clears the store through the async ClearEvent
			// handler.
			Events.DATA.post(ClearEvent.INSTANCE);
		}

		public void onEvent(@NotNull Account.DisconnectionEvent e) {
			Events.DATA.post(ClearEvent.INSTANCE);
		}

		public void onEvent(@NotNull ConnectivityReceiver.ConnectivityRestoredEvent event) {
			// Retries an unsent edit. On an empty store TIME 0 > lastUpdate -1 passes here, but
			// commit() reads LAST_UPDATE with default 0, and 0 < 0 fails, so nothing is sent.
			SocialStatus socialStatus = this.get();
			final SharedPreferences prefs = mPrefs;
			long time = prefs.getLong("TIME", 0L);
			if (time > socialStatus.getLastUpdate()) {
				Account.User user = Account.Connection.MANAGER.getUser();
				if (user != null) {
					commit(user);
				}
			}
		}

		/**
		 * Sends the stored values only when TIME is newer than LAST_UPDATE. Without a uuid it
		 * POSTs a new object under a freshly generated uuid, which is not saved locally and is
		 * learned back through sync(); with a uuid it PUTs to that object. Any exception is
		 * rethrown unchecked.
		 */
		private void commit(@NotNull Account.User user) {
			try {
				final SharedPreferences prefs = mPrefs;
				long lastUpdate = prefs.getLong("LAST_UPDATE", 0L);
				long time = prefs.getLong("TIME", 0L);
				String uuid = prefs.getString("UUID", null);
				// For example LAST_UPDATE 1000 and TIME 5000 sends. A success sets TIME to 0, so
				// the same edit is not resent.
				if (lastUpdate < time) {
					if (uuid == null || uuid.length() <= 0) {
						JSONObject object = new JSONObject();
						object.put("uuid", UUID.randomUUID().toString());
						String status = prefs.getString("STATUS", null);
						if (status != null) {
							object.put("status", status);
						}
						object.put("visibility", prefs.getBoolean("VISIBLE", false));
						object.put("share_location", prefs.getBoolean("SHARE_LOCATION", false));
						// The server's "updated" field carries the local edit time, not the send
						// time.
						object.put("updated", formatDate(new Date(time)));

						// Coordinates are attached only when the helper returns a location.
						JSONObject coordsObj = Account.Helper.createUserLocation();
						if (coordsObj != null) {
							object.put("coordinates", coordsObj);
						}

						NetworkRequests.NOT_CACHED
								.postJSON(SOCIAL_STATUS_URL, null, null, object.toString().getBytes("UTF-8"), user.auth,
										new JSONParser<Boolean>() {
											@NotNull
											@Override
											public Boolean parse(@NotNull JSONObject object, int code) {
												return true;
											}
										},
										new Requests.EventCreator<Boolean>() {
											@SuppressLint("CommitPrefEdits")
											@NotNull
											@Override
											public Events.Event success(int requestId, @NotNull Boolean item) {
												// Marks the edit as sent; the UpdateEvent then
												// re-downloads, so UUID and LAST_UPDATE come from
												// the server.
												prefs.edit().putLong("TIME", 0L).commit();
												return new UpdateEvent(user);
											}

											@NotNull
											@Override
											public Events.Event failure(int requestId) {
												return DummyEvent.INSTANCE;
											}
										},
										0,
										false);
					} else {
						JSONObject object = new JSONObject();
						String status = prefs.getString("STATUS", null);
						if (status != null) {
							object.put("status", status);
						}
						object.put("visibility", prefs.getBoolean("VISIBLE", false));
						object.put("share_location", prefs.getBoolean("SHARE_LOCATION", false));
						object.put("updated", formatDate(new Date(time)));

						JSONObject coordsObj = Account.Helper.createUserLocation();
						if (coordsObj != null) {
							object.put("coordinates", coordsObj);
						}

						NetworkRequests.NOT_CACHED
								.putJSON(SOCIAL_STATUS_URL + "/" + uuid, null, null, object.toString().getBytes("UTF-8"), user.auth,
										new JSONParser<Boolean>() {
											@NotNull
											@Override
											public Boolean parse(@NotNull JSONObject object, int code) {
												return true;
											}
										},
										new Requests.EventCreator<Boolean>() {
											@SuppressLint("CommitPrefEdits")
											@NotNull
											@Override
											public Events.Event success(int requestId, @NotNull Boolean item) {
												// Same follow-up as the POST path: TIME becomes 0
												// and a sync re-reads the server copy.
												prefs.edit().putLong("TIME", 0L).commit();
												return new UpdateEvent(user);
											}

											@NotNull
											@Override
											public Events.Event failure(int requestId) {
												return DummyEvent.INSTANCE;
											}
										},
										0,
										true);
					}
				}
			} catch (Exception err) {
				throw new RuntimeException(err);
			}
		}

		private enum ClearEvent implements Events.Event {
			INSTANCE,
		}

		private enum DummyEvent implements Events.Event {
			INSTANCE,
		}

		public void onEventAsync(@NotNull ClearEvent event) {
			// Runs off the posting thread through the async handler.
			clear();
		}

		public void onEvent(@NotNull UpdateEvent event) {
			// requestId 0 makes sync() announce itself with SyncingEvent.
			sync(event.user, 0);
		}

		@SuppressLint("CommitPrefEdits")
		private void clear() {
			mLock.lock();
			try {
				// Removes every key, TIME included, so an unsent edit is dropped.
				mPrefs.edit().clear().commit();
			} finally {
				mLock.unlock();
			}
			// Posted after unlocking, so listeners that call get() can take the lock.
			Events.DATA.post(SocialStatusEvent.CHANGED);
		}

		/**
		 * Carries the entry chosen by the sync parser to the merge handler.
		 */
		private static class SocialStatusDataEvent implements Events.Event {
			//////////////////////////////////////////////////////////////////////////////////////////////////////////
			// Public fields
			//////////////////////////////////////////////////////////////////////////////////////////////////////////

			public final SocialStatusImpl data;

			//////////////////////////////////////////////////////////////////////////////////////////////////////////
			// Constructors
			//////////////////////////////////////////////////////////////////////////////////////////////////////////

			public SocialStatusDataEvent(@NotNull SocialStatusImpl data) {
				this.data = data;
			}
		}

		@SuppressLint("CommitPrefEdits")
		public void onEventAsync(@NotNull SocialStatusDataEvent event) {
			mLock.lock();
			try {
				final SocialStatusImpl socialStatus = event.data;
				final long time = mPrefs.getLong("TIME", 0L);
				final boolean pending = time > 0L && time > socialStatus.getLastUpdate();
				final String status = pending ? mPrefs.getString("STATUS", null) : socialStatus.getStatus();
				final boolean visible = pending ? mPrefs.getBoolean("VISIBLE", false) : socialStatus.isVisibleToOthers();
				final boolean shareLocation = pending ? mPrefs.getBoolean("SHARE_LOCATION", false) : socialStatus.isShareLocation();
				// The store is wiped and then rewritten as two commits, but both happen under the
				// lock, so get() never sees the empty state.
				mPrefs.edit().clear().commit();
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString("UUID", socialStatus.getUUID());
				editor.putString("STATUS", status);
				editor.putLong("LAST_UPDATE", socialStatus.getLastUpdate());
				editor.putBoolean("VISIBLE", visible);
				editor.putBoolean("SHARE_LOCATION", shareLocation);
				editor.putBoolean("PRO_ADVISOR", socialStatus.isProAdvisor());
				editor.putLong("TIME", pending ? time : 0L);
				editor.commit();
			} finally {
				mLock.unlock();
			}
			Events.DATA.post(SocialStatusEvent.CHANGED);
		}

		/**
		 * Offline it posts OFFLINE and sends no request. Online it GETs the list; the parser
		 * returns the first entry that is present and not deleted, belongs to this user, has a
		 * non-empty uuid and a non-null "updated".
		 */
		private void sync(@NotNull Account.User user, int requestId) {
			if (requestId == 0) {
				Events.DATA.post(SyncingEvent.INSTANCE);
			}
			if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
				NetworkRequests.NOT_CACHED
						.getJSON(SOCIAL_STATUS_URL, null, null, user.auth, new JSONParser<SocialStatusImpl>() {
									@NotNull
									@Override
									public SocialStatusImpl parse(@NotNull JSONObject json, int code) {
										final JSONArray array = json.optJSONArray("array");
										final int n = array == null ? 0 : array.length();
										for (int i = 0; i < n; ++i) {
											JSONObject o = array.optJSONObject(i);
											try {
												if (o == null) continue;
												if (o.optBoolean("is_deleted",
														false)) continue;
												final String userId = o.optString("user_id", null);
												// An entry with no user_id is accepted as the user's
												// own.
												if (userId != null && !userId.equals(user.id)) continue;
												final String uuid = o.optString("uuid", null);
												if (uuid == null || uuid.length() == 0) continue;
												final String updated = o.optString("updated", null);
												final String status = o.optString("status", null);
												final boolean visible = o.optBoolean("visibility", false);
												final boolean sharelocation = o.optBoolean("share_location", false);
												final boolean proAdvisor = o.optBoolean("pro_advisor", false);
												if (updated == null) continue;
												// An empty "updated" counts as time 0. A date that
												// fails to parse skips to the next entry through the
												// catch below.
												long update = updated.isEmpty() ? 0L : parseDate(updated).getTime();
												return new SocialStatusImpl(uuid, visible, sharelocation, status, update, proAdvisor, null);
											} catch (ParseException err) {
												// Check next social status.
											}
										}
										// No match yields an empty status with null uuid and
										// lastUpdate -1, so the merge keeps any pending local
										// edit.
										return new SocialStatusImpl(null, false, false, null, -1L, false, null);
									}
								},
								new Requests.EventCreator<SocialStatusImpl>() {
									@NotNull
									@Override
									public Events.Event success(int requestId, @NotNull SocialStatusImpl item) {
										return new SocialStatusDataEvent(item);
									}

									@NotNull
									@Override
									public NoUpdateEvent failure(int requestId) {
										return NoUpdateEvent.FAILED;
									}
								}, 0);
			} else {
				Events.DATA.post(NoUpdateEvent.OFFLINE);
			}
		}

		/**
		 * Plain value holder set once in the constructor. getUUID is not part of SocialStatus and
		 * is read by the merge handler to store the server uuid.
		 */
		private static class SocialStatusImpl implements SocialStatus {
			public SocialStatusImpl(String uuid, boolean visible, boolean shareLocation, String status, long lastUpdate, boolean proAdvisor, String conversationKey) {
				mUUID = uuid;
				mVisible = visible;

				mStatus = status;
				mLastUpdate = lastUpdate;
				mShareLocation = shareLocation;
				mProAdvisor = proAdvisor;
				mConversationKey = conversationKey;
			}

			@Override
			public boolean isProAdvisor() {
				return mProAdvisor;
			}

			@Override
			public boolean isShareLocation() {
				return mShareLocation;
			}

			@Override
			public boolean isVisibleToOthers() {
				return mVisible;
			}

			@Override
			public String getStatus() {
				return mStatus;
			}

			@Override
			public long getLastUpdate() {
				return mLastUpdate;
			}

			@Override
			@Nullable
			public String getConversationKey() {
				return mConversationKey;
			}

			public String getUUID() {
				return this.mUUID;
			}

			//////////////////////////////////////////////////////////////////////////////////////////////////////////
			// Private fields
			//////////////////////////////////////////////////////////////////////////////////////////////////////////

			private String mUUID;
			private boolean mVisible;
			private String mStatus;
			private long mLastUpdate;
			private boolean mShareLocation;
			private boolean mProAdvisor;
			private String mConversationKey;
		}
	}
}
