package fr.talrira.core.json.requests;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Version;
import fr.talrira.core.types.SideMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Keeps one read-only MBTiles database per source name, with its version, byte size and zoom
 * range. All files live in filesDir/v77/offline/map, and every method rebuilds that same path, so
 * a change to it must be made everywhere. The instance registers itself on Events.MAIN when it is
 * constructed.
 */
public enum OfflineMap {
	DATA;

	public static class DownloadMapEvent implements Events.Event {
		public final String[] urls;
		public final long[] sizes;
		public final int[] versions;
		public final Updater.ProgressCallback progressCallback;

		public DownloadMapEvent(@NotNull String[] urls, long[] sizes, int[] versions, Updater.ProgressCallback cb) {
			this.progressCallback = cb;
			this.urls = urls;
			this.sizes = sizes;
			this.versions = versions;
		}
	}

	public static class ClearEvent implements Events.Event {
		public final String soure;

		public ClearEvent(@NotNull String soure) {
			this.soure = soure;
		}
	}

	public enum DeleteOfflineMapEvent implements Events.Event {
		INSTANCE
	}

	public enum DownloadMapFailedEvent implements Events.Event {
		INSTANCE
	}

	public enum DownloadMapDoneEvent implements Events.Event {
		INSTANCE
	}

	public enum AbortDownloadMapEvent implements Events.Event {
		INSTANCE
	}

	/**
	 * Group 1 is the source name, group 2 a version of 4+2+2 digits with optional dashes, and
	 * group 3 the extension. For example, "city_1234-56-78.mbtiles.tmp" gives "city", "1234-56-78"
	 * and "mbtiles.tmp".
	 */
	private Pattern mNamePattern = Pattern.compile("^([a-zA-Z0-9-_]+)_([0-9]{4}-?[0-9]{2}-?[0-9]{2})\\.(mbtiles(?:\\.tmp)?)$");
	private AtomicBoolean mIsBusy = new AtomicBoolean(false);
	private final Lock mLock = new ReentrantLock();
	private Map<String, SQLiteDatabase> mDatabases = new HashMap<>(8);
	private Map<String, Integer> mVersions = new HashMap<>(8);
	private Map<String, Long> mBytes = new HashMap<>(8);
	public Map<String, int[]> mZooms = new HashMap<>(8);

	OfflineMap() {
		// Register event handlers
		Events.MAIN.register(this);
	}

	public boolean isAvailable() {
		mLock.lock();
		try {
			// we have an offline map unless there is no open database
			for (SQLiteDatabase db : mDatabases.values()) {
				if (db != null)
					return true;
			}
			return false;
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Returns -1 both for unknown sources and for sources whose scan found no matching file.
	 */
	public int getArchiveVersion(@NotNull String source) {
		Integer version;
		mLock.lock();
		try {
			version = mVersions.get(source);
		}
		finally {
			mLock.unlock();
		}
		return (version == null) ? -1 : version;
	}

	/**
	 * A source whose file could not be read counts as 0 bytes.
	 */
	public long getSize() {
		long size = 0;
		mLock.lock();
		try {
			for (long val : mBytes.values())
				size += val;
		}
		finally {
			mLock.unlock();
		}
		return size;
	}

	void clear() {
		while (mIsBusy.compareAndSet(false, true)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// ignore
			}
		}

		// Get offline map directory
		App app = App.get();
		File sdcard = app.getFilesDir();
		File jsondir = new File(sdcard, "v" + 77 + "/");
		File offlineDir = new File(jsondir, "offline");
		File offlineFile = new File(offlineDir, "map");

		mLock.lock();
		try {
			mVersions.clear();
			mBytes.clear();
			mZooms.clear();
			Iterator<Map.Entry<String, SQLiteDatabase>> iter = mDatabases.entrySet().iterator();
			while (iter.hasNext()) {
				SQLiteDatabase db = iter.next().getValue();
				if (db != null) {
					try {
						db.close();
					} catch (Exception e) {
						// the call to close might have thrown an exception, but
						// we don't care whether it worked or not
					}
				}
				// The entry is removed even if close threw, so no handle stays in the map.
				iter.remove();
			}
		} finally {
			mLock.unlock();
		}

		if (offlineFile.exists()) {
			removeFiles(offlineFile);
		}

		mIsBusy.set(false);
	}

	/**
	 * Only direct children are deleted, and the result of each delete is ignored.
	 */
	private void removeFiles(@NotNull File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file != null)
					file.delete();
			}
		}
	}

	public void onEventMainThread(@NotNull OfflineMap.ClearEvent evt) {
		// Clear offline map for the given source
		while (mIsBusy.compareAndSet(false, true)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// ignore
			}
		}

		try {
			mLock.lock();
			try {
				// Get offline map directory
				App app = App.get();
				File sdcard = app.getFilesDir();
				File jsondir = new File(sdcard, "v" + 77 + "/");
				File offlineDir = new File(jsondir, "offline");
				File offlineFile = new File(offlineDir, "map");

				if (offlineFile.exists()) {
					File[] files = offlineFile.listFiles();
					if (files != null) {
						// The source is put into the pattern unescaped, so it must not contain
						// regex metacharacters. Only the first matching file is handed off for
						// deletion.
						Pattern pattern = Pattern.compile("^" + evt.soure + "_([0-9-]+)\\.mbtiles$");
						for (File file : files) {
							String filename = file.getName();
							Matcher matcher = pattern.matcher(filename);
							if (matcher.find()) {
								Events.MAIN.post(new Version.DeleteFileRequestEvent(file));
								break;
							}
						}

						// update() takes mLock again while it is already held here; this works
						// only because the lock is reentrant.
						update();
					}
				}
			} finally {
				mLock.unlock();
			}
		} finally {
			mIsBusy.set(false);
		}
	}

	/**
	 * Loads only the app's own source. Zones are not scanned and no file is deleted.
	 */
	public void start() {
		// Get offline map directory
		App app = App.get();
		File sdcard = app.getFilesDir();
		File jsondir = new File(sdcard, "v" + 77 + "/");
		File offlineDir = new File(jsondir, "offline");
		File offlineFile = new File(offlineDir, "map");

		if (offlineFile.exists()) {
			File[] files = offlineFile.listFiles();
			if (files != null && files.length > 0) {
				update(files, app.getSource());
			}
		}
	}

	public void update() {
		// Refresh offline map for all sources and zones
		update(App.Sources.ZONES.get());
	}

	public void update(@NotNull SideMenu.Zone[] zones) {
		// Refresh offline map for all sources in zones
		while (mIsBusy.compareAndSet(false, true)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// ignore
			}
		}

		try {
			mLock.lock();
			try {
				for (SQLiteDatabase db : mDatabases.values()) {
					if (db != null) {
						try {
							db.close();
						} catch (Exception e) {
							// ignore
						}
					}
				}
				mDatabases.clear();
				mVersions.clear();
				mBytes.clear();
				mZooms.clear();
			} finally {
				mLock.unlock();
			}

			// Get offline map directory
			Context app = App.get();
			File sdcard = app.getFilesDir();
			File jsondir = new File(sdcard, "v" + 77 + "/");
			File offlineDir = new File(jsondir, "offline");
			File offlineFile = new File(offlineDir, "map");

			if (offlineFile.exists()) {
				File[] files = offlineFile.listFiles();
				if (files != null && files.length > 0) {
					// Find which files to keep
					Set<File> tilesFiles = new HashSet<>();

					// Handle current source
					File tilesFile = update(files, App.get().getSource());
					if (tilesFile != null)
						tilesFiles.add(tilesFile);

					// Proceed with zones
					for (SideMenu.Zone zone : zones) {
						// A file is kept if it is the newest readable map of the current source or
						// of any zone.
						tilesFile = update(files, zone.label);
						if (tilesFile != null)
							tilesFiles.add(tilesFile);
					}

					// Remove other files, keeping partial downloads
					for (File file : files) {
						// .tmp files are kept so downloadFile can resume them with a Range
						// request.
						if (file != null && !tilesFiles.contains(file) && !file.getName().endsWith(".tmp")) {
							if (!file.delete()) {
								// Ask for deletion of files that could not be removed here
								Events.MAIN.post(new Version.DeleteFileRequestEvent(file));
							}
						}
					}
				}
			}
		} finally {
			mIsBusy.set(false);
		}
	}

	/**
	 * Find the latest offline map for the given source among the given files
	 *
	 * @param files  The files to check
	 * @param source The source to filter
	 * @return The latest map for the given source, or null if none could be read
	 */
	private File update(@NotNull File[] files, @NotNull String source) {
		// For each offline file, match the source
		// Records the most recent version file
		File tilesFile = null;

		// Most recent version
		int version = -1, curVersion;
		// Only finished ".mbtiles" files match; ".tmp" partials are never opened.
		final Pattern pattern = Pattern.compile("^" + source + "_([0-9-]+)\\.mbtiles$");
		for (File file : files) {
			if (file == null)
				continue;

			String filename = file.getName();
			final Matcher matcher = pattern.matcher(filename);
			if (matcher.find()) {
				// Get version number
				curVersion = Integer.valueOf(matcher.group(1).replaceAll("-", ""));
				// The comparison is strict, so among equal versions the first file in listing
				// order wins.
				if (curVersion > version) {
					version = curVersion;
					tilesFile = file;
				}
			}
		}
		SQLiteDatabase db = null;
		long size = 0;
		int[] zooms = null;
		if (tilesFile != null) {
			try {
				db = SQLiteDatabase.openDatabase(tilesFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
				// Get min/max zoom levels in database
				int min = Integer.valueOf(DatabaseUtils.stringForQuery(db, "SELECT MIN(zoom_level) FROM tiles", null));
				int max = Integer.valueOf(DatabaseUtils.stringForQuery(db, "SELECT MAX(zoom_level) FROM tiles", null));
				zooms = new int[]{min, max};
				size = tilesFile.length();
			} catch (Exception e) {
				// ignore
				if (db != null) {
					try {
						db.close();
					} catch (Exception ex) {
						// Ignore
					}
					db = null;
				}
			}
		}

		mLock.lock();
		try {
			// An entry is stored even when nothing matched (null db, version -1, size 0).
			mDatabases.put(source, db);
			mVersions.put(source, version);
			mBytes.put(source, size);
			mZooms.put(source, zooms);
		} finally {
			mLock.unlock();
		}

		// Returns null for unreadable or empty files, so update(zones) deletes them as unkept.
		return (size <= 0) ? null : tilesFile;
	}

	/**
	 * Read tile data from source
	 *
	 * @param source The source to search the tile in
	 * @param col    The x-coordinate
	 * @param row    The y-coordinate
	 * @param zoom   The zoom level
	 * @return The tile data
	 */
	public byte[] getTileData(@NotNull String source, int col, int row, int zoom) {
		// if there is a map for the currently selected source, use that. Else use main source
		final String mainSource = App.get().getSource();
		mLock.lock();
		try {
			SQLiteDatabase db = mDatabases.get(source);
			byte[] data = null;
			if (db != null) {
				data = getTileData(db, col, row, zoom);
				if (data != null)
					return data;
			}

			// Falls back to the main source when this source has no database or lacks the tile.
			if (!mainSource.equals(source) && (db = mDatabases.get(mainSource)) != null)
				data = getTileData(db, col, row, zoom);

			return data;
		} finally {
			mLock.unlock();
		}
	}

	private byte[] getTileData(@NotNull SQLiteDatabase db, int col, int row, int zoom) {
		// MBTiles rows count from the bottom, so the row is flipped: y = 2^zoom - 1 - row. For
		// example, zoom 3 and row 2 give y = 5.
		int y = (int) (Math.pow(2, zoom) - row) - 1;
		Cursor curs = db.rawQuery("SELECT tile_data FROM tiles WHERE tile_column = ? AND tile_row = ? AND zoom_level = ? LIMIT 1",
				new String[]{String.valueOf(col), String.valueOf(y), String.valueOf(zoom)});

		if (curs == null)
			return null;
		try {
			return curs.moveToFirst() ? curs.getBlob(0) : null;
		} finally {
			curs.close();
		}
	}

	/**
	 * Get min/max zoom levels for given source
	 *
	 * @param source The source to return the zoom levels for
	 * @return A table with two integers for min and max zoom levels.
	 */
	public @NotNull int[] getZooms(@NotNull String source) {
		final int[] zooms;
		mLock.lock();
		try {
			zooms = mZooms.get(source);
		}
		finally {
			mLock.unlock();
		}
		// Falls back to zooms 0 to 17 when no range was read for the source.
		return (zooms == null) ? new int[]{0, 17} : zooms;
	}

	/**
	 * Downloads to "<source>_<version>.mbtiles.tmp" and renames the file only when it is complete.
	 * The last path segment before any query must match mNamePattern; otherwise group(1) throws
	 * IllegalStateException, because the assert normally does not run. Returns false when the URI
	 * has no '/'.
	 */
	private boolean downloadFile(@NotNull HttpClient client, @NotNull String uri, long size, int version, Updater.ProgressCallback progressCallback) {
		while (mIsBusy.compareAndSet(false, true)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// ignore
			}
		}

		boolean result = false;
		String filename;
		int pos = uri.indexOf('?');
		int start = uri.lastIndexOf('/', (pos == -1) ? uri.length() : pos);
		if (start != -1) {
			filename = uri.substring(start + 1, (pos == -1) ? uri.length() : pos);

			// Get source name from filename
			final Matcher matcher = mNamePattern.matcher(filename);
			boolean matches = matcher.find();
			assert matches;
			String soure = matcher.group(1);

			// Create target filename
			String targetFilename = soure + "_" + version + ".mbtiles";

			// Create request
			HttpUriRequest request = new HttpGet(uri);
			HttpParams httpParameters = request.getParams();
			// Set the timeout in milliseconds until a connection is established
			HttpConnectionParams.setConnectionTimeout(httpParameters, 0);
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds which
			// is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, 0);

			// Get offline map directory
			Context app = App.get();
			File sdcard = app.getFilesDir();
			File jsondir = new File(sdcard, "v" + 77 + "/");
			File offlineDir = new File(jsondir, "offline");
			File offlineFile = new File(offlineDir, "map");
			if (offlineFile.exists() || offlineFile.mkdirs()) {
				filename = targetFilename + ".tmp";
				File targetFile = new File(offlineFile, filename);
				final long saved = targetFile.length();
				// Only do resume on map file > 4K
				final boolean resume = (targetFile.exists() && saved > 4 * 1024);
				if (resume) {
					request.addHeader("Range", "bytes=" + saved + "-");
				}

				InputStream content = null;
				try {
					HttpResponse response = client.execute(request);
					// Check that we're actually downloading a valid content (not an error page)
					final StatusLine status = response.getStatusLine();
					// Only status codes below 300 are written, so an error page never ends up in
					// the file.
					if (status != null && status.getStatusCode() < 300) {
						final HttpEntity entity = response.getEntity();
						if (entity != null) {
							content = entity.getContent();
							// Only a 206 answer continues the saved part; any other success
							// restarts the file from the start.
							final boolean append = resume && status.getStatusCode() == 206;
							FileOutputStream fos = new FileOutputStream(targetFile, append);
							byte[] buffer = new byte[1024 * 64];
							int curlen, lastCallback = 0;
							// Progress counts bytes already on disk, so reports are cumulative
							// across resumes.
							int done = append ? (int) saved : 0;
							try {
								while ((curlen = content.read(buffer)) >= 0) {
									fos.write(buffer, 0, curlen);
									done += curlen;
									if (progressCallback != null) {
										// Report progress every 256 KiB
										int callback = done / (1024 * 256);
										if (callback > lastCallback) {
											lastCallback = callback;
											progressCallback.onProgressUpdate(uri, done);
										}
									}
								}

								fos.close();
								// A size of -1 skips the length check. On a mismatch the .tmp file
								// stays for a later resume.
								result = ((size == -1 || targetFile.length() == size) && targetFile.renameTo(new File(offlineFile, targetFilename)));
							} catch (IOException e) {
								fos.close();
							}
						}
					}
				} catch (Exception e) {
					Log.e("TourApp", "Failed to download file", e);
				}

				if (content != null) {
					try {
						content.close();
					} catch (Exception e) {
						// ignore, we no longer care
					}
				}

				mIsBusy.set(false);
			}
		}

		return result;
	}

	public void onEventAsync(@NotNull DeleteOfflineMapEvent evt) {
		this.clear();
	}

	/**
	 * urls, versions and sizes are parallel arrays indexed together. There are three passes:
	 * report existing partials, download in order and stop at the first failure, then report final
	 * sizes and rescan.
	 */
	public void onEventAsync(@NotNull final OfflineMap.DownloadMapEvent evt) {
		// Download each file
		App app = App.get();
		// The user agent has the form "tourapp/<source>/android/<versionName>".
		String agent = "tourapp/" + app.getSource() + "/android/" + app.getVersionName();

		// Get offline map directory
		File sdcard = app.getFilesDir();
		File jsondir = new File(sdcard, "v" + 77 + "/");
		File offlineDir = new File(jsondir, "offline");
		File offlineFile = new File(offlineDir, "map");
		if (offlineFile.exists() || offlineFile.mkdirs()) {
			AndroidHttpClient client = AndroidHttpClient.newInstance(agent);
			String filename;

			// Listen to abort requests
			final AndroidHttpClient finalClient = client;
			// Closing the client from another thread makes the blocking read in downloadFile fail,
			// so the download ends as a failure.
			final Object listener = new Object() {
				@SuppressWarnings("UnusedDeclaration")
				public void onEvent(@NotNull AbortDownloadMapEvent evt) {
					finalClient.close();
				}
			};
			Events.MAIN.register(listener);

			// Include previous download part for report
			int start;
			for (int i = 0; i < evt.urls.length; ++i) {
				final String url = evt.urls[i];
				final int version = evt.versions[i];
				// A null URL fails the whole batch before anything is downloaded.
				if (url == null) {
					Events.MAIN.post(DownloadMapFailedEvent.INSTANCE);

					Events.MAIN.unregister(listener);
					finalClient.close();
					return;
				}
				if (evt.progressCallback != null) {
					// We need to report that we already have a part of the file download
					int pos = url.indexOf('?');
					start = url.lastIndexOf('/', (pos == -1) ? url.length() : pos) + 1;
					filename = url.substring(start, (pos == -1) ? url.length() : pos);

					// Get source name from filename
					final Matcher matcher = mNamePattern.matcher(filename);
					boolean matches = matcher.find();
					assert matches;
					String soure = matcher.group(1);

					// Create target filename
					String targetFilename = soure + "_" + version + ".mbtiles";
					filename = targetFilename + ".tmp";
					File targetFile = new File(offlineFile, filename);
					if (targetFile.exists())
						// Report partial file download
						evt.progressCallback.onProgressUpdate(url, targetFile.length());
				}
			}

			for (int i = 0; i < evt.urls.length; i++) {
				String url = evt.urls[i];
				long size = evt.sizes[i];
				int version = evt.versions[i];
				if (!downloadFile(finalClient, url, size, version, evt.progressCallback)) {
					// The download failed, cleanup (i.e. remove partial/corrupted file)
					File[] files = offlineFile.listFiles();
					if (files != null) {
						int pos = url.indexOf('?');
						start = url.lastIndexOf('/', (pos == -1) ? url.length() : pos) + 1;
						filename = url.substring(start, (pos == -1) ? url.length() : pos);

						// Get source name from filename
						final Matcher matcher = mNamePattern.matcher(filename);
						boolean matches = matcher.find();
						assert matches;
						String soure = matcher.group(1);

						// Create target filename
						String targetFilename = soure + "_" + version + ".mbtiles";
						filename = targetFilename + ".tmp";
						for (File file : files) {
							// A partial file larger than its expected size cannot be resumed, so
							// it is removed. For example, with size 1000 a 1200-byte .tmp file is
							// deleted.
							boolean forceDelete = (file.getName().equals(filename) && size > 0 && file.length() > size);
							if (file != null && (!file.getName().equals(filename) && file.getName().endsWith("\\.mbtiles") || forceDelete)) {
								file.delete();
							}
						}
					}

					Events.MAIN.post(DownloadMapFailedEvent.INSTANCE);

					Events.MAIN.unregister(listener);
					finalClient.close();
					return;
				}
			}

			// Remove abort listener
			Events.MAIN.unregister(listener);
			finalClient.close();

			// Report full file size
			for (int i = 0; i < evt.urls.length; i++) {
				if (evt.progressCallback != null) {
					String url = evt.urls[i];
					int version = evt.versions[i];
					int pos = url.indexOf('?');
					start = url.lastIndexOf('/', (pos == -1) ? url.length() : pos) + 1;
					filename = url.substring(start, (pos == -1) ? url.length() : pos);

					// Get source name from filename
					final Matcher matcher = mNamePattern.matcher(filename);
					boolean matches = matcher.find();
					assert matches;
					String soure = matcher.group(1);

					// Create target filename
					String targetFilename = soure + "_" + version + ".mbtiles";
					File file = new File(offlineFile, targetFilename);
					// Report the downloaded file size
					evt.progressCallback.onProgressUpdate(url, file.length());
				}
			}

			// Update offline map with downloaded map
			this.update();

			Events.MAIN.post(DownloadMapDoneEvent.INSTANCE);
		} else
			Events.MAIN.post(DownloadMapFailedEvent.INSTANCE);
	}
}
