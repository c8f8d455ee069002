/*
 * Checks whether newer map archives and offline data exist for the main source and each zone, in
 * two chained requests. A CheckForUpdateEvent makes the first request to the "carto." host, and
 * its result arrives as a DownloadMapWithUrlEvent. The handler for that event makes the second
 * request to the "offline." host and chooses, per source, either a full archive or one or two diff
 * files. The combined outcome is wrapped in a RelayEvent, which onEvent unwraps and reposts on the
 * MAIN bus. Both handlers build the sources array in the same order (main source first, then zone
 * labels), and every parsed array is indexed to match it.
 */
package fr.talrira.core.json.requests;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.NotNull;
import fr.talrira.core.Preferences;
import fr.talrira.core.Requests;
import fr.talrira.core.types.SideMenu;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ResultOfMethodCallIgnored")
public enum Updater {
	INSTANCE;


	/**
	 * The constant is built on its first use, and only then does it register on both buses;
	 * calling the empty start() method is enough to trigger that.
	 */
	private Updater() {
		Events.MAIN.register(this);
		Events.DATA.register(this);
	}


	public void start() {}


	/**
	 * Only posts clear requests for the folder to the offline data store and the map store; the
	 * stores do the clearing when they handle the events.
	 */
	public void clear(@NotNull final String folder) {
		Events.MAIN.post(new Offline.ClearEvent(folder));
		Events.MAIN.post(new OfflineMap.ClearEvent(folder));
	}


	@SuppressWarnings("unused")
	public void onEvent(@NotNull final RelayEvent e) {
		// Whichever bus delivers the wrapper, the inner result is always reposted on MAIN, so
		// listeners receive it there.
		Events.MAIN.post(e.event);
	}


	@SuppressWarnings("unused")
	public void onEventMainThread(@NotNull final CheckForUpdateEvent e) {

		// Kept so that every reply, including failures, comes back in the STARTUP or SETTINGS
		// variant that matches the request.
		final boolean isStartup = (e == CheckForUpdateEvent.STARTUP);

		// With no connection, the handler reports failure straight away and makes no request.
		if (!ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
			Events.MAIN.post(isStartup ? CheckForUpdateFailedEvent.STARTUP : CheckForUpdateFailedEvent.SETTINGS);
		}
		else {
			final App context = App.get();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			prefs.getBoolean(Preferences.TESTING.key, context.isTesting());

			final String source = context.getSource();
			final String device = context.getDeviceSelector();

			final SideMenu.Zone[] zones = App.Sources.ZONES.get();

			// Slot 0 is the app's own source and the zones follow in order. For example, source
			// "a" with zones "b" and "c" gives {a, b, c}, which is sent as app=a,b,c.
			final String[] sources = new String[1 + zones.length];
			int i = 0;

			sources[i++] = source;

			for (SideMenu.Zone z : zones) {
				sources[i++] = z.label;
			}

			final String server = Online.DATA.mJSONServer.server;
			final String url = "http://carto." + server + "/latest.php?version=77&lang=" + Locales.toCode() + "&app=" + TextUtils.join(",", sources) + "&device=" + device;

			final int requestId = JSONRequests.RequestsId.nextRequestId();

			NetworkRequests.NOT_CACHED.postJSON(url, null, null, null, null, new JSONParser<UrlWithSizeAndVersion[]>() {
				@Override @NotNull public UrlWithSizeAndVersion[] parse(@NotNull JSONObject object, int httpCode) {
					try {
						// Built index by index in the same order as sources, because the success
						// step pairs value[i] with sources[i].
						final UrlWithSizeAndVersion[] value = new UrlWithSizeAndVersion[1 + zones.length];

						int i = 0;

						for (String s : sources) {

							String url = null;
							long size = 0;
							int version = -1;
							boolean update = false;

							// If the reply has no object for a source, getJSONObject throws
							// JSONException, which is rethrown unchecked below.
							final JSONObject zone = object.getJSONObject(s);

							url = zone.optString("url", null);

							// A source with no URL, or with a zero size below, gets the empty
							// form: url is null and update is false.
							if ((url == null) || (url.length() == 0)) {
								value[i++] = new UrlWithSizeAndVersion();
							}
							else {

								size = zone.optLong("size", 0);

								if (size == 0) {
									value[i++] = new UrlWithSizeAndVersion();
								}
								else {

									// the server date (yyyy-mm-dd) is used as the map version
									version = Integer.parseInt(zone.getString("date").replaceAll("-", ""));

									// If the local map archive's version is above 0, an archive is
									// already installed, so this download counts as an update
									// rather than a first install.
									final int archiveVersion = OfflineMap.DATA.getArchiveVersion(s);

									update = (archiveVersion > 0);

									// Skipped when the server gives no version or the local
									// archive is already at least as new, so up-to-date sources
									// never reach the download maps.
									if ((version == 0) || (archiveVersion >= version)) {

										value[i++] = new UrlWithSizeAndVersion();
									}
									else {
										value[i++] = new UrlWithSizeAndVersion(update, url, size, version);
									}
								}
							}
						}
						return value;
					}
					catch (JSONException e) {
						throw new RuntimeException(e);
					}
				}
			}, new Requests.EventCreator<UrlWithSizeAndVersion[]>() {
				@Override @NotNull public Events.Event success(int requestId, @NotNull UrlWithSizeAndVersion[] value) {

					final Map<String, String> urls = new HashMap<>(8);
					final Map<String, Long> sizes = new HashMap<>(8);
					final Map<String, Integer> versions = new HashMap<>(8);

					boolean update = true;
					boolean updateAny = false;

					// Only sources with a non-null URL go into the three maps. updateAny becomes
					// true if any kept entry replaces an archive that is already installed.
					for (int i = 0; i < sources.length; i++) {

						if (value[i].url != null) {
							urls.put(sources[i], value[i].url);
							sizes.put(sources[i], value[i].size);
							versions.put(sources[i], value[i].version);
						}
						else {
							if (update) {
								update = false;
							}
						}
						if (!updateAny && value[i].update) {
							updateAny = true;
						}
					}
					return new DownloadMapWithUrlEvent(urls, sizes, versions, isStartup, updateAny);
				}

				@Override @NotNull public Events.Event failure(int requestId) {
					// A failed map check still produces a DownloadMapWithUrlEvent with empty maps,
					// so the offline data check below runs anyway.
					return new DownloadMapWithUrlEvent(Collections.<String, String>emptyMap(), Collections.<String, Long>emptyMap(), Collections.<String, Integer>emptyMap(), isStartup, false);
				}
			}, requestId, false);
		}
	}


	@SuppressWarnings("unused")
	public void onEventMainThread(@NotNull final DownloadMapWithUrlEvent event) {

		final App context = App.get();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		prefs.getBoolean(Preferences.TESTING.key, context.isTesting());

		final String source = context.getSource();
		final String device = context.getDeviceSelector();

		final SideMenu.Zone[] zones = App.Sources.ZONES.get();

		final String[] sources = new String[1 + zones.length];
		int i = 0;

		sources[i++] = source;

		for (SideMenu.Zone z : zones) {
			sources[i++] = z.label;
		}

		final String server = Online.DATA.mJSONServer.server;
		// Same source list and query string as the map check, but sent to the "offline." host.
		final String url = "http://offline." + server + "/latest.php?version=77&lang=" + Locales.toCode() + "&app=" + TextUtils.join(",", sources) + "&device=" + device;

		final int requestId = JSONRequests.RequestsId.nextRequestId();

		NetworkRequests.NOT_CACHED.postJSON(url, null, null, null, null, new JSONParser<UrlsWithSizes[]>() {
			@Override @NotNull public UrlsWithSizes[] parse(@NotNull JSONObject object, int httpCode) {
				try {
					final UrlsWithSizes[] value = new UrlsWithSizes[1 + zones.length];

					int i = 0;

					for (String s : sources) {

						String[] urls = null;
						long[] sizes = null;

						final JSONObject zone = object.getJSONObject(s);

						// optInt gives 0 when "version" is missing, and 0 marks the source as
						// having nothing to download.
						final int zoneLatestVersion = zone.optInt("version");
						// The installed version and the base version it was built from decide
						// whether diffs can be used.
						final int zoneOfflineVersion = Offline.DATA.getArchiveVersion(s);
						final int zoneBaseVersion = Offline.DATA.getBaseVersion(s);

						final boolean update = (zoneOfflineVersion > 0);

						boolean nope = false;

						if ((zoneLatestVersion == 0) || (zoneOfflineVersion >= zoneLatestVersion)) {
							nope = true;
						}
						else {

							// check updates validity
							final JSONArray diffs = zone.optJSONArray("diffs");
							final int nbDiffs = (diffs == null) ? 0 : diffs.length();

							// Example: base 10, installed 12, latest 14 gives 12-10=2 and 14-12=2,
							// so diffs are tried; with latest 15 the gap is 3, so the full archive
							// is taken.
							if ((nbDiffs == 0) || ((zoneOfflineVersion - zoneBaseVersion) > 5) || ((zoneLatestVersion - zoneOfflineVersion) > 2)) {
								// no usable diffs: download the full archive
								urls = new String[]{ zone.getString("url") };
								sizes = new long[]{ zone.getLong("size") };
							}
							else {

								// Diffs are keyed by "from:to", so the exact step needed can be
								// looked up directly.
								final Map<String, JSONObject> map = new HashMap<>(nbDiffs);

								for (int j = 0; j < nbDiffs; j++) {
									final JSONObject diff = diffs.optJSONObject(j);
									if (diff != null) {
										final int from = diff.getInt("from");
										final int to = diff.getInt("to");
										map.put(from + ":" + to, diff);
									}
								}

								// The first choice is a single diff from the installed version
								// straight to the latest one.
								final JSONObject oneShotDiff = map.get(zoneOfflineVersion + ":" + zoneLatestVersion);

								if (oneShotDiff != null) {

									urls = new String[]{ oneShotDiff.getString("url") };
									sizes = new long[]{ oneShotDiff.getLong("size") };
								}
								else if ((zoneLatestVersion - zoneOfflineVersion) > 1) {

									// The earlier check capped the gap at 2, so here it is exactly
									// 2. Two chained diffs cover it, for example 12:13 then 13:14.
									// If either diff is missing, the full archive is used.
									final JSONObject firstDiff = map.get(zoneOfflineVersion + ":" + (zoneOfflineVersion + 1));
									final JSONObject lastDiff = map.get((zoneLatestVersion - 1) + ":" + zoneLatestVersion);

									if ((firstDiff == null) || (lastDiff == null)) {
										urls = new String[]{ zone.getString("url") };
										sizes = new long[]{ zone.getLong("size") };
									}
									else {
										urls = new String[]{ firstDiff.getString("url"), lastDiff.getString("url") };
										sizes = new long[]{ firstDiff.getLong("size"), lastDiff.getLong("size") };
									}
								}
								else {
									// A gap of 1 with no direct diff falls back to the full
									// archive.
									urls = new String[]{ zone.getString("url") };
									sizes = new long[]{ zone.getLong("size") };
								}
							}
						}

						if (nope) {
							// An up-to-date source still gets an entry, with empty arrays and
							// update false, so the indices stay aligned.
							value[i++] = new UrlsWithSizes();
						}
						else {
							value[i++] = new UrlsWithSizes(update, urls, sizes);
						}
					}

					return value;
				}
				catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		}, new Requests.EventCreator<UrlsWithSizes[]>() {
			@Override @NotNull public Events.Event success(int requestId, @NotNull UrlsWithSizes[] value) {

				final Map<String, String[]> urls = new HashMap<>(8);
				final Map<String, long[]> sizes = new HashMap<>(8);

				// Starts true only when the map check found nothing, and turns false as soon as
				// any source has offline files. So it stays true only if there is nothing at all
				// to download.
				boolean update = event.urls.isEmpty();
				// Starts from the map check's flag, so an update of either kind counts.
				boolean updateAny = event.update;

				// collect data urls and sizes
				for (int i = 0; i < sources.length; i++) {

					urls.put(sources[i], value[i].urls);
					sizes.put(sources[i], value[i].sizes);

					if (update && (value[i].urls.length > 0)) {
						update = false;
					}
					if (!updateAny && value[i].update) {
						updateAny = true;
					}
				}

				final boolean startup = event.isStartup;

				// An update is reported if either offline files or map archives are pending. The
				// map results are passed through unchanged next to the offline ones.
				if (!update) {
					return new RelayEvent(new UpdateAvailableEvent(startup, updateAny, urls, sizes, event.urls, event.sizes, event.versions));
				}
				else if (event.urls.size() > 0) {
					return new RelayEvent(new UpdateAvailableEvent(startup, updateAny, urls, sizes, event.urls, event.sizes, event.versions));
				}
				else {
					// NoUpdateAvailableEvent is reported only when neither request produced
					// anything to download.
					return new RelayEvent(startup ? NoUpdateAvailableEvent.STARTUP : NoUpdateAvailableEvent.SETTINGS);
				}
			}

			@Override @NotNull public Events.Event failure(int requestId) {
				// If the offline request fails, the whole check is reported as failed, even when
				// the map check found updates.
				return new RelayEvent(event.isStartup ? CheckForUpdateFailedEvent.STARTUP : CheckForUpdateFailedEvent.SETTINGS);
			}
		}, requestId, false);
	}


	@SuppressWarnings("unused")
	public void onEventAsync(@NotNull final DeleteAllDataEvent event) {
		// Both stores are cleared before a SETTINGS check is posted, so the check sees nothing
		// installed and every source with server data gets a full download.
		Offline.DATA.clear();
		OfflineMap.DATA.clear();
		Events.MAIN.post(CheckForUpdateEvent.SETTINGS);
	}


	/**
	 * Carries a result event from the request callbacks to onEvent, which posts the inner event on
	 * MAIN.
	 */
	private static class RelayEvent implements Events.Event {
		@NotNull private final Events.Event event;


		public RelayEvent(@NotNull final Events.Event e) {
			this.event = e;
		}
	}


	/**
	 * Passes the map check's results to the offline data step. update is true when any map entry
	 * replaces an installed archive.
	 */
	private static class DownloadMapWithUrlEvent implements Events.Event {


		public final Map<String, String> urls;
		public final Map<String, Long> sizes;
		public final Map<String, Integer> versions;
		public final boolean isStartup;
		public final boolean update;


		public DownloadMapWithUrlEvent(final Map<String, String> urls, final Map<String, Long> sizes, final Map<String, Integer> versions, final boolean isStartup, final boolean update) {
			this.urls = urls;
			this.sizes = sizes;
			this.versions = versions;
			this.isStartup = isStartup;
			this.update = update;
		}
	}


	/**
	 * One map check result per source. A null url means nothing to download, and the empty form
	 * leaves update false.
	 */
	private static class UrlWithSizeAndVersion {
		public boolean update;
		public final String url;
		public final long size;
		public final int version;


		public UrlWithSizeAndVersion(final boolean update, @NotNull final String url, final long size, final int version) {
			this.update = update;
			this.url = url;
			this.size = size;
			this.version = version;
		}


		public UrlWithSizeAndVersion() {
			this.url = null;
			this.size = 0;
			this.version = -1;
		}
	}


	/**
	 * One offline data result per source, holding one or two files. The empty form uses
	 * zero-length arrays rather than null, because the success step reads their length.
	 */
	private static class UrlsWithSizes {
		public boolean update;
		@NotNull public final String[] urls;
		@NotNull public final long[] sizes;


		public UrlsWithSizes(final boolean update, @NotNull final String[] urls, @NotNull final long[] sizes) {
			this.update = update;
			this.urls = urls;
			this.sizes = sizes;
		}


		public UrlsWithSizes() {
			this.urls = new String[]{};
			this.sizes = new long[]{};
		}
	}


	public enum DeleteAllDataEvent implements Events.Event {
		INSTANCE
	}


	public static enum CheckForUpdateEvent implements Events.Event {
		STARTUP, SETTINGS
	}


	public static enum CheckForUpdateFailedEvent implements Events.Event {
		STARTUP, SETTINGS
	}


	public static enum NoUpdateAvailableEvent implements Events.Event {
		STARTUP, SETTINGS
	}


	/**
	 * urls and sizes hold, for every source, zero, one or two offline files in download order. The
	 * map fields hold only sources with a newer map archive. update is true when anything replaces
	 * installed data.
	 */
	public static final class UpdateAvailableEvent implements Events.Event {
		public final boolean startup, update;
		public final Map<String, long[]> sizes;
		public final Map<String, String[]> urls;
		public final Map<String, String> mapUrls;
		public final Map<String, Long> mapSizes;
		public final Map<String, Integer> mapVersions;


		public UpdateAvailableEvent(final boolean startup, final boolean update, final Map<String, String[]> urls, @NotNull final Map<String, long[]> sizes, @NotNull final Map<String, String> mapUrls, @NotNull final Map<String, Long> mapSizes, @NotNull final Map<String, Integer> mapVersions) {
			this.startup = startup;
			this.update = update;
			this.sizes = sizes;
			this.urls = urls;
			this.mapUrls = mapUrls;
			this.mapSizes = mapSizes;
			this.mapVersions = mapVersions;
		}
	}


	public static interface ProgressCallback {
		public void onProgressUpdate(@NotNull String unit, long progress);
	}
}
