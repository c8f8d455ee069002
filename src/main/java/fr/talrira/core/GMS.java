/*
 * Runs Google Play services setup at launch. It checks whether the services are usable and reports
 * any failure as a sticky event on MAIN. Otherwise it makes sure a GCM registration id is stored
 * and sent to the app's server, and in either case it then sets up location listening. A stored id
 * is reused while it is fresh; otherwise a background thread registers again with retries, posts
 * the id as a multipart form, and on success saves the id with its build, version and timestamp in
 * default shared preferences.
 */
package fr.talrira.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.talrira.core.Events.Event;
import fr.talrira.core.Events.Sticky;
import fr.talrira.core.Requests.EventCreator;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import static fr.talrira.core.Preferences.GCM_REGISTRATION_ID;
import static fr.talrira.core.Preferences.GCM_REGISTRATION_INCREMENTAL;
import static fr.talrira.core.Preferences.GCM_REGISTRATION_TIME;
import static fr.talrira.core.Preferences.GCM_REGISTRATION_VERSION;

public enum GMS {
	INSTANCE;
	
	private static final int LAST_GCM_VERSION_COMPATIBLE = 20160616;
	/**
	 * Fifteen days in milliseconds: 15*24*60*60*1000 = 1,296,000,000.
	 */
	private static final long FIFTEEN_DAYS = 15L * 24 * 60 * 60 * 1000;
	/**
	 * This build-specific string is compared with the stored one, so a system update forces a new
	 * registration.
	 */
	private static final String ANDROID_VERSION_INCREMENTAL = Build.VERSION.INCREMENTAL;
		
	private enum GCMRegistrationEvent implements Events.Event {INSTANCE}

	public void start(boolean playServicesRequired) {
		// When the services are not required, the presence of a location class decides; if that
		// class loads, the services are checked anyway.
		if (!playServicesRequired) {
			boolean hasGooglePlayServices = true;
			try {
				Class.forName("com.google.android.gms.location.LocationRequest");
			} catch (ClassNotFoundException e) {
				hasGooglePlayServices = false;
			}
			playServicesRequired = hasGooglePlayServices;
		}
		App app = App.get();
		if (playServicesRequired) {			
			int error = GooglePlayServicesUtil.isGooglePlayServicesAvailable(app);
			Sticky.GooglePlayServicesErrorEvent gmsError = null;
			switch(error) {
			case ConnectionResult.SUCCESS:
				break;
			case ConnectionResult.SERVICE_MISSING:
				gmsError = Sticky.GooglePlayServicesErrorEvent.MISSING;
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				gmsError = Sticky.GooglePlayServicesErrorEvent.OUT_OF_DATE;
				break;
			case ConnectionResult.SERVICE_DISABLED:
				gmsError = Sticky.GooglePlayServicesErrorEvent.DISABLED;
				break;
			// Any other result code, including ones not listed here, maps to INVALID.
			default:
				gmsError = Sticky.GooglePlayServicesErrorEvent.INVALID;
				break;
			}
			if (gmsError != null) {
				Events.MAIN.post(gmsError);
			} else {
				String senderID = App.get().getGCMSenderId();
				String url = App.get().getGCMRegistrationUrl();
				// Registration is skipped when the app supplies no sender id or no URL; the
				// preference cleanup below still runs.
				if (senderID != null && url != null) {
					setupGCM(app, senderID, url);
				}
				PreferenceManager.getDefaultSharedPreferences(app).edit().remove("CHAT_IN_PROGRESS").apply();
			}
		}
		setupLocations(app);
	}
	
	public String getRegistrationId() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
		String id = prefs.getString(GCM_REGISTRATION_ID.key, null);
		return id;
	}
	
	private void setupLocations(@NotNull Context context) {
		Locations.LISTENER.setup(context);		
	}

	private void setupGCM(@NotNull Context context, @NotNull final String senderID, @NotNull final String registrationUrl) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String incremental = prefs.getString(GCM_REGISTRATION_INCREMENTAL.key, null);
		final int version = prefs.getInt(GCM_REGISTRATION_VERSION.key, -1);
		long time = prefs.getLong(GCM_REGISTRATION_TIME.key, 0);
		final String id = prefs.getString(GCM_REGISTRATION_ID.key, null);
		final boolean print = context.getResources().getBoolean(R.bool.print_gms_id);
		// All four conditions must hold for the stored id to be reused. A missing timestamp reads
		// as 0, which is far older than fifteen days, so it also triggers a new registration.
		if (id != null && version >= LAST_GCM_VERSION_COMPATIBLE && ANDROID_VERSION_INCREMENTAL.equals(incremental) && System.currentTimeMillis()-time <= FIFTEEN_DAYS) {
			if (print) {
				Log.e("GMS_REGISTRATION_ID", id);
			}
		} else {
			requestNewGCMRegistrationId(context, senderID, registrationUrl, id, prefs, print);
		}
	}
	
	private void requestNewGCMRegistrationId(@NotNull final Context context, @NotNull final String senderID, @NotNull final String registrationUrl, final String oldId, @NotNull final SharedPreferences prefs, final boolean print) {
		// When offline, nothing is requested here.
		if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
			new Thread() {
				public void run() {				
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);	
					String regId = null;
					int attempt = 0;
					while (regId == null) {
						try {
							regId = gcm.register(senderID);
						} catch (IOException e) {
							// At most eight register calls are made, and the eighth failure
							// aborts. Between failures the delay is 2000*2^(attempt+0.5*r) ms with
							// r in [0,1): from 4000 to about 5657 ms after the first failure, and
							// from 256000 to about 362039 ms after the seventh.
							if (++attempt == 8) {
								throw new RuntimeException(e);
							}
							Thread.sleep(Math.round(2000*Math.pow(2, attempt+0.5*Math.random())));
						}
					}
					final String id = regId;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					try {
						final String boundary = "~~~B*O*U*N*D*A*R*Y*~~~~";
						// Each form part is preceded by -- plus the boundary; oldRegId is added
						// only when a non-empty previous id exists.
						bos.write(("--"+boundary).getBytes());
						bos.write(("\nContent-Disposition: form-data;name=\"idApp\"\n\n"+App.get().getSource()+"\n").getBytes());
						bos.write(("--"+boundary).getBytes());
						bos.write(("\nContent-Disposition: form-data;name=\"regId\"\n\n"+id+"\n").getBytes());
						bos.write(("--"+boundary).getBytes());
						if (oldId != null && oldId.length() > 0) {
							bos.write(("\nContent-Disposition: form-data;name=\"oldRegId\"\n\n"+oldId+"\n").getBytes());
							bos.write(("--"+boundary).getBytes());
						}
					} catch(IOException e) {
						throw new RuntimeException(e);
					} finally {
						try {
							bos.close();
						} catch (IOException e) {}
					}
					byte[] data = bos.toByteArray();
					// The boundary literal passed here must match the one written into the body
					// above. The parser ignores the response JSON and returns the new id, which
					// success then saves.
					NetworkRequests.NOT_CACHED.postJSON(registrationUrl, data, "~~~B*O*U*N*D*A*R*Y*~~~~", null, null, new JSONParser<String>() {							
						@Override
						public @NotNull String parse(@NotNull JSONObject json, int flags) {
							return id;
						}							
					}, new EventCreator<String>() {
						@Override
						public @NotNull Event success(int flags, @NotNull String result) {
							try {
								long time = System.currentTimeMillis();
								// All four values are stored together so the next start can run
								// the freshness check on them.
								prefs.edit().putString(GCM_REGISTRATION_INCREMENTAL.key, ANDROID_VERSION_INCREMENTAL)
								.putInt(GCM_REGISTRATION_VERSION.key, LAST_GCM_VERSION_COMPATIBLE)
								.putLong(GCM_REGISTRATION_TIME.key, time)
								.putString(GCM_REGISTRATION_ID.key, result).apply();
								if (print) {
									Log.e("GMS_REGISTRATION_ID", result);
								}
								return GCMRegistrationEvent.INSTANCE;
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
						@Override
						public @NotNull Event failure(int flags) {
							// Failure saves nothing, so the stored values stay stale and the next
							// start registers again.
							return GCMRegistrationEvent.INSTANCE;
						}
					}, 0, false);
				} catch(Exception e) {
					// Any failure in the thread, including exhausted retries, is only logged.
					Log.e("Talrira", "Failed to register gcm",e);
				}
				}
			}.start();
		}
	}
	
}
