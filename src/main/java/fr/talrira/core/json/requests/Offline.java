/*
 * Serves the app's offline content from downloaded zip archives kept in the app's private files
 * directory, implementing JSONRequests as a single enum instance. Indexing scans the data
 * directory, takes each source's highest-numbered full archive, maps its decoded entry ids to zip
 * entries, then layers diff archives in version order; the resulting maps are guarded by mLock.
 * Item, bitmap and data requests are posted as events and answered by onEventAsync handlers, which
 * wait while mIsBusy is set and then read the indexed entry under the lock. DownloadEvent fetches
 * archives with resumable range requests into .tmp files, renames them, and rebuilds the index;
 * search, listing, page and submit requests fail at once.
 */
package fr.talrira.core.json.requests;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.SideMenu;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public enum Offline implements JSONRequests {
	
	/**
	 * The one instance; its constructor registers it on the MAIN, DATA and IMAGE buses so the
	 * events this class posts can reach its handler methods.
	 */
	DATA;

	/**
	 * Busy flag claimed with a spinning compareAndSet by clear, update, the ClearEvent handler and
	 * downloadFile, while readers sleep in 50 ms steps as long as it is set. It is not reentrant:
	 * code holding it must not call another method that claims it, or the loop never ends.
	 */
	private AtomicBoolean mIsBusy = new AtomicBoolean(false);
	/**
	 * Guards every index map and mArchives; readers keep it held while streaming a zip entry so
	 * closeArchives cannot close that archive mid-read.
	 */
	private Lock mLock = new ReentrantLock();
	
	/**
	 * Per source, the version number of the full archive the index started from, before any diff
	 * was applied.
	 */
	private Map<String, Integer> mBaseVersions = new HashMap<>(8);
	/**
	 * Per source, the version reached after the diff chain; getArchiveVersion reports -1 for
	 * sources absent here.
	 */
	private Map<String, Integer> mVersions = new HashMap<>(8);
	/**
	 * Per source, the summed length of every archive file the index uses; getSize adds these up.
	 */
	private Map<String, Long> mBytes = new HashMap<>(8);
	/**
	 * Source name to its map of "source:id" keys, each pointing at the zip entry holding that
	 * item's JSON.
	 */
	private Map<String, Map<String, Entry>> mEntries = new HashMap<>(8);
	/**
	 * URL-keyed media entries from full archives, shared by all sources, so a later source
	 * replaces an earlier one's entry for the same URL.
	 */
	private Map<String, Entry> mWebEntries = new HashMap<>(1024);
	/**
	 * Archives kept open because Entry objects stream from them later; only closeArchives closes
	 * them.
	 */
	private Set<ZipFile> mArchives = new HashSet<>();
	
	/**
	 * Read once at construction; when true, requestItem and requestData first look for a matching
	 * file in the "test" asset folder.
	 */
	private final boolean mUseAssets;
	
	private Offline() {
		Events.MAIN.register(this);
		Events.DATA.register(this);
		Events.IMAGE.register(this);
		
		App app = App.get();
		mUseAssets = app.lookupDataInAssets();
	}
	
	/**
	 * Claims the busy flag, empties the index under the lock, then deletes the archive files after
	 * the lock is released; readers still wait on the busy flag until the end.
	 */
	void clear() {
		while (!mIsBusy.compareAndSet(false, true)) {
			try { Thread.sleep(100L); }
			catch (InterruptedException e) { }
		}
		
		Context context = App.get();
		File files = context.getFilesDir();
		File versiondir = new File(files, "v"+77+"/");
		File offlinedir = new File(versiondir, "offline");
		File datadir = new File(offlinedir, "data");
		
		mLock.lock();
		try {
			closeArchives();
			mEntries.clear();
			mWebEntries.clear();
			mVersions.clear();
			mBaseVersions.clear();
			mBytes.clear();
		}
		finally {
			mLock.unlock();
		}
		
		if (datadir.exists())
			removeFiles(datadir);
		
		mIsBusy.set(false);
	}
	
    /**
     * Deletes only the direct children of the directory; File.delete removes a directory only when
     * it is empty, and every result is ignored.
     */
    private void removeFiles(@NotNull  File dir) {
    	File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file != null) {
					file.delete();
				}
			}
		}
    }
	
	/**
	 * Closes every archive opened for the index. Called with the lock held, before the maps are
	 * cleared.
	 */
	private void closeArchives() {
		for (ZipFile zip : mArchives) {
			try { zip.close(); }
			catch (IOException e) { }
		}
		mArchives.clear();
	}
	
	/**
	 * Indexes only the app's own source, without claiming the busy flag or clearing earlier maps,
	 * then announces that offline data has started.
	 */
	public void start() {
		App app = App.get();
		File files = app.getFilesDir();
		File versiondir = new File(files, "v"+77+"/");
		File offlinedir = new File(versiondir, "offline");
		File datadir = new File(offlinedir, "data");
		
		if (datadir.exists()) {
			File[] files2 = datadir.listFiles();
			if (files2 != null)
				update(files2, app.getSource());
		}
		
		Events.MAIN.post(Version.OfflineStartedEvent.INSTANCE);
	}
	
	/**
	 * Rebuilds the index for the app source plus every zone currently known to App.Sources.ZONES.
	 */
	public void update() {
		update(App.Sources.ZONES.get());
	}

	/**
	 * Claims the busy flag, empties the index, re-indexes the app source and each zone label, and
	 * collects the archive files actually used. Every other file in the data directory is deleted,
	 * except names ending in .tmp; when deletion fails, the file is handed on in a
	 * DeleteFileRequestEvent.
	 */
	public void update(@NotNull SideMenu.Zone[] zones) {
		while (!mIsBusy.compareAndSet(false, true)) {
			try { Thread.sleep(100L); }
			catch (InterruptedException e) { }
		}
		
		try {
			mLock.lock();
			try {
				closeArchives();
				mEntries.clear();
				mWebEntries.clear();
				mVersions.clear();
				mBaseVersions.clear();
				mBytes.clear();
			}
			finally {
				mLock.unlock();
			}
			
			Context context = App.get();
			File files = context.getFilesDir();
			File versiondir = new File(files, "v"+77+"/");
			File offlinedir = new File(versiondir, "offline");
			File datadir = new File(offlinedir, "data");
			
			if (datadir.exists()) {
				File[] files2 = datadir.listFiles();
				if (files2 != null) {
					Set<File> keep = new HashSet<>();
					keep.addAll(update(files2, App.get().getSource()));
					
					for (SideMenu.Zone zone : zones)
						keep.addAll(update(files2, zone.label));
					
					for (File file : files2) {
						// Partial downloads end in .tmp and must survive, because downloadFile
						// resumes from their current length.
						if (file != null && !keep.contains(file) && !file.getName().endsWith(".tmp")) {
							if (!file.delete()) {
								Events.MAIN.post(new Version.DeleteFileRequestEvent(file));
							}
						}
					}
				}
			}
		}
		finally {
			mIsBusy.set(false);
		}
	}
	
	/**
	 * Builds one source's index from the file list and returns the files it used. Example for
	 * source "abc": with abc_fr_3.zip, abc_fr_5.zip, abc_fr_diff_5_6.zip and abc_fr_diff_6_8.zip,
	 * the base is 5, diffs bring the version to 6 then 8, and the three files other than
	 * abc_fr_3.zip are returned, so the caller deletes the older full archive.
	 */
	private Set<File> update(@NotNull File[] items, @NotNull String source) {
		int version = -1;
		int baseVersion = -1;
		long bytes = 0L;
		// Matches the source name, an underscore, two lowercase letters, another underscore and a
		// version number before .zip, anchored at both ends.
		String fullTourVersionPrefix = "^"+source+"_[a-z]{2}_([0-9]+)\\.zip$";
		Pattern fullTourVersionPattern = Pattern.compile(fullTourVersionPrefix);
		File tourAsset = null;
		
		for (File item : items) {
			if (item == null)
				continue;
			
			String name = item.getName();
			Matcher matcher = fullTourVersionPattern.matcher(name);
		
			if (matcher.find()) {
				int tmpVersion = Integer.valueOf(matcher.group(1));
				// The strictly greater test means that among equal versions the first file in
				// listing order wins.
				if (tmpVersion > version) {
					version = tmpVersion;
					tourAsset = item;
				}
			}
		}
		
		// Start as empty maps so that, when no archive matches or it cannot be opened, nothing is
		// published below.
		Map<String, Entry> entries = new HashMap<>();
		Map<String, Entry> webEntries = new HashMap<>();
		Set<File> used = new HashSet<>();
		Set<ZipFile> opened = new HashSet<>();
		if (tourAsset != null) {
			try {
				ZipFile zip = new ZipFile(tourAsset);
				opened.add(zip);
				entries = new HashMap<>(1024);
				webEntries = new HashMap<>(1024);
				
				Enumeration<? extends ZipEntry> zipItems = zip.entries();
				
				while (zipItems.hasMoreElements()) {
					ZipEntry zipEntry = zipItems.nextElement();
					
					String encodedId = zipEntry.getName();
					String id = null;
					// Names under data/ carry the URL-safe base64 of an item id after the prefix;
					// the id "root" becomes "/", and every other id gets a leading slash.
					if (encodedId.startsWith("data/")) {
						id = B64.URL_SAFE.decode(encodedId.substring(5));
						if ("root".equals(id)) {
							id = "/";
						}
						else {
							// Ids containing "/detail/" are also registered under an "/allsheets"
							// alias. For the id "events/detail/42", the last slash is the one
							// ending "/detail/", so the else branch gives the key
							// "source:/allsheets/detail/42".
							int detailPos = id.indexOf("/detail/");
							if (detailPos != -1) {
								String schedulesId;
								if (id.lastIndexOf('/') == detailPos + "/detail/".length()) {
									schedulesId = "/allsheets"+id.substring(detailPos);
								}
								else {
									schedulesId = "/allsheets/detail/"+id.substring(id.lastIndexOf('/')+1);
								}
								entries.put(""+source+":"+schedulesId,
										new Entry(zip, zipEntry));
							}
							
							id = "/"+id;
						}
					}
					else if (encodedId.startsWith("medias/")) {
						// Media names have '+' and '/' swapped for '-' and '_' before the URL-safe
						// decode.
						id = B64.URL_SAFE.decode(encodedId.substring(7).replace("+", "-").replace("/", "_"));
					}
					else
						continue;
					
					// http and https ids are stored by URL alone in the shared web map; every
					// other id is prefixed with "source:" in the per-source map.
					boolean web = id.startsWith("http://") || id.startsWith("https://");
					
					String fullId = web ? id : ""+source+":"+id;
					
					if (web)
						webEntries.put(fullId, new Entry(zip, zipEntry));
					else
						entries.put(fullId, new Entry(zip, zipEntry));
				}
				
				used.add(tourAsset);
				bytes += tourAsset.length();
				// The full archive's version is kept as the base, while version moves forward as
				// diffs are applied.
				baseVersion = version;
				
				/* Apply the chain of diff archives starting from the current version */
				Pattern diffVersionPattern = Pattern.compile("^"+source+"_[a-z]{2}_diff_([0-9]+)_([0-9]+)\\.zip");
				int applied;
				
				// Each pass applies the first diff whose from-version equals the current version,
				// then restarts the scan. From version 5, pass one applies 5→6, pass two applies
				// 6→8, and pass three finds nothing, so the loop stops.
				do {
					applied = 0;
					
					for (File item : items) {
						if (item == null)
							continue;
						
						String name = item.getName();
						Matcher matcher = diffVersionPattern.matcher(name);
					
						if (matcher.find()) {
							int fromVersion = Integer.valueOf(matcher.group(1));
							int newVersion = Integer.valueOf(matcher.group(2));
							
							// A diff that fails to open is skipped, so the scan goes on to any
							// other file with the same from-version.
							if (fromVersion == version) {
								try {
									@NotNull ZipFile diffZip = new ZipFile(item);
									opened.add(diffZip);
									Map<String, Entry> tmpEntries = new HashMap<>(1024);
									
									Enumeration<? extends ZipEntry> diffItems = diffZip.entries();
									while (diffItems.hasMoreElements()) {
										ZipEntry zipEntry = diffItems.nextElement();
										
										String encodedId = zipEntry.getName();
										String id = null;
										if (encodedId.startsWith("data/")) {
											id = B64.URL_SAFE.decode(encodedId.substring(5));
											if ("root".equals(id)) {
												id = "/";
											}
											else {
												id = "/"+id;
											}
										}
										else if (encodedId.startsWith("medias/")) {
											id = B64.URL_SAFE.decode(encodedId.substring(7).replace("+", "-").replace("/", "_"));
										}
										else
											continue;
										
										String fullId = id.startsWith("http://") ? id : ""+source+":"+id;
										
										tmpEntries.put(fullId, new Entry(diffZip, zipEntry));
									}
									
									bytes += item.length();
									used.add(item);
									// The whole diff is read before merging, so its entries
									// replace same-key entries of earlier archives in one step.
									entries.putAll(tmpEntries);
									version = newVersion;
									applied++;
									break;
								}
								catch (IOException e) { }
							}
						}
					}
				}
				while (applied > 0);
			}
			catch (IOException e) { }
		}
		
		// The index is published under the lock only when something was indexed; otherwise the
		// archives opened here are closed, because nothing else would ever close them.
		mLock.lock();
		try {
			if (entries.size() > 0) {
				mEntries.put(source, entries);
				mWebEntries.putAll(webEntries);
				mVersions.put(source, version);
				mBaseVersions.put(source, baseVersion);
				mBytes.put(source, bytes);
				mArchives.addAll(opened);
			}
			else {
				for (ZipFile unused : opened) {
					try { unused.close(); }
					catch (IOException e) { }
				}
			}
		}
		finally {
			mLock.unlock();
		}
		
		return used;
	}
	
	/**
	 * Under the busy flag and the lock, looks for a full or diff archive of e.source and requests
	 * deletion of the first one found. It rebuilds with update() only after releasing the busy
	 * flag, because update claims that flag itself and would spin forever.
	 */
	public void onEventMainThread(@NotNull ClearEvent e) {
		while (!mIsBusy.compareAndSet(false, true)) {
			try { Thread.sleep(100L); }
			catch (InterruptedException ex) { }
		}
		boolean rebuild = false;
		
		try {
			mLock.lock();
			try {
				Context context = App.get();
				File files = context.getFilesDir();
				File versiondir = new File(files, "v"+77+"/");
				File offlinedir = new File(versiondir, "offline");
				File datadir = new File(offlinedir, "data");
				
				if (datadir.exists()) {
					File[] files2 = datadir.listFiles();
					if (files2 != null) {
						String fullTourVersionPrefix = "^"+e.source+"_[a-z]{2}_([0-9]+)\\.zip$";
						Pattern fullTourVersionPattern = Pattern.compile(fullTourVersionPrefix);
						String version = "^"+e.source+"_[a-z]{2}_diff_([0-9]+)_([0-9]+)\\.zip";
						Pattern diffVersionPattern = Pattern.compile(version);
						
						for (File file : files2) {
							String name = file.getName();
							Matcher matcher = fullTourVersionPattern.matcher(name);
							Matcher matcher2 = diffVersionPattern.matcher(name);
						
							if (matcher.find() || matcher2.find()) {
								Events.MAIN.post(new Version.DeleteFileRequestEvent(file));
								break;
							}
						}
						
						rebuild = true;
					}
				}
			}
			finally {
				mLock.unlock();
			}
		}
		finally {
			mIsBusy.set(false);
		}
		
		if (rebuild)
			update();
	}
	
	/**
	 * Sum of the archive bytes used by every indexed source, read under the lock.
	 */
	public long getSize() {
		long ret = 0L;
		mLock.lock();
		try {
			for (long bytes : mBytes.values()) {
				ret += bytes;
			}
		}
		finally {
			mLock.unlock();
		}
		return ret;
	}
	
	/**
	 * True once any source has a non-empty index.
	 */
	public boolean isAvailable() {
		mLock.lock();
		try {
			return mEntries.size() > 0;
		}
		finally {
			mLock.unlock();
		}
	}
	
	/**
	 * A source counts as available only when a version was recorded for it by indexing.
	 */
	public boolean isAvailable(@NotNull String source) {
		return getArchiveVersion(source) > -1;
	}
	
	public int getArchiveVersion(@NotNull String source) {
		Integer ret;
		mLock.lock();
		try {
			ret = mVersions.get(source);
		}
		finally {
			mLock.unlock();
		}
		return ret == null ? -1 : ret;
	}
	
	/**
	 * Version of the full archive a source's index started from, or -1 when the source is not
	 * indexed.
	 */
	int getBaseVersion(@NotNull String source) {
		Integer ret;
		mLock.lock();
		try {
			ret = mBaseVersions.get(source);
		}
		finally {
			mLock.unlock();
		}
		return ret == null ? -1 : ret;
	}
	
	/* Unimplemented methods */
	@Override
	public void cancelAllRequests() { }
	
	@Override
	public void cancelRequest(int requestId) { }
	
	/* Available methods */
	@Override
	public <T extends Item.Detailed> int requestItem(@NotNull final String source,
			final String parent, @NotNull String id, @NotNull Requests.ItemEventCreator<T> evtCreator) {
		
		// The id is returned at once; the result arrives later as an event carrying the same id.
		int requestId = RequestsId.nextRequestId();
		
		if (mUseAssets)
		{
			final String fullId;
			// Same rule as fullId: the id is kept when its first ':' comes before a '/', otherwise
			// the source is prefixed. "abc:/x" stays as is, while "/x:y" becomes "source:/x:y".
			int index = id.indexOf(':');
			if (index != -1) {
				int index2 = id.indexOf('/');
				if (index2 > index)
					fullId = id;
				else
					fullId = source+":"+id;
			}
			else
				fullId = source+":"+id;
			
			try {
				final AssetManager assets = App.get().getAssets();
				
				// Asset names are base64 of the full id; the first match is read on a new thread,
				// and the method returns before that thread posts its result.
				for (final String asset : App.get().getAssets().list("test")) {
					String decId = B64.URL_SAFE.decode(asset);
					if (decId.equals(fullId)) {
						new Thread() {
							@Override
							public void run() {
								try {
									InputStreamReader in = new InputStreamReader(
											assets.open("test/"+asset));
									StringBuilder sb = new StringBuilder();
									
									try {
										char[] buf = new char[4096];
										int len = 0;
										while ((len = in.read(buf)) >= 0) {
											sb.append(buf, 0, len);
										}
									}
									finally {
										in.close();
									}
									
									String str = sb.toString();
									
									// The asset holds a response with a status.success flag and a
									// result object; the item is built with the current or
									// overridden location, unlike the offline handler, which
									// passes null.
									JSONObject json = new JSONObject(str);
									JSONObject status = json.getJSONObject("status");
									boolean success = status.getBoolean("success");
									if (success) {
										json = json.getJSONObject("result");
										final Location location = Locations.LISTENER.getLocationOrOverride();
										JSONParser<T> jsonParser = new JSONParser<T>() {
											@Override
											@NotNull
											public T parse(@NotNull JSONObject item, int code) {
												T ret = Builder.Helper.buildDetailed(source, parent, item, location);
												
												return ret;
											}
										};
										
										T item = jsonParser.parse(json, 200);
										Events.DATA.post(evtCreator.success(requestId, item));
									}
									else {
										Log.e("TALRIRA", "Request failed: \""+status.toString()+"\"");
										Events.DATA.post(evtCreator.failure(requestId));
									}
								}
			        			catch (Exception e) {
			        				Log.e("TALRIRA", "Failed to parse item", e);
			        				Events.DATA.post(evtCreator.failure(requestId));
			        			}
							}
						}.start();
						
						return requestId;
					}
				}
			} catch (Exception e) {
				// We cannot read assets. Fall back to event.
			}
		}
		
		// Reached when assets are not used, cannot be listed, or have no match; the onEventAsync
		// handler for this event then answers from the archive index.
		Events.DATA.post(new RequestOfflineItemEvent<T>(source, parent, id, evtCreator, requestId));
		
		return requestId;
	}
	
	/**
	 * Works like requestItem, but returns raw bytes keyed by URL; the asset path posts its result
	 * on DATA, while the archive fallback's handler posts on MAIN.
	 */
	public int requestData(@NotNull String url, @NotNull Requests.EventCreator<byte[]> evtCreator) {
		int requestId = RequestsId.nextRequestId();
		
		if (mUseAssets)
		{
			try {
				final AssetManager assets = App.get().getAssets();
				
				for (final String asset : App.get().getAssets().list("test")) {
					String decUrl = B64.URL_SAFE.decode(asset);
					if (decUrl.equals(url)) {
						new Thread() {
							@Override
							public void run() {
								try {
									InputStream in = assets.open("test/"+asset);
									ByteArrayOutputStream bos = new ByteArrayOutputStream();
									
									byte[] buf = new byte[4096];
									int len = 0;
									
									while ((len = in.read(buf)) >= 0) {
										bos.write(buf, 0, len);
									}
									
									in.close();
									
									Events.DATA.post(evtCreator.success(requestId, bos.toByteArray()));
								} catch (Exception e) {
									Log.e("TALRIRA", "Failed to parse string", e);
									Events.DATA.post(evtCreator.failure(requestId));
								}
							}
						}.start();
						
						return requestId;
					}
				}
			} catch (Exception e) {
				// We cannot read assets. Fall back to event.
			}
		}
		
		Events.DATA.post(new RequestOfflineDataEvent(url, evtCreator, requestId));
		
		return requestId;
	}
	
	/* Not available offline: always fail */
	@Override
	public int requestSearchListing(@NotNull String source,
			String parent, @NotNull String id, @NotNull String search,
			@NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
		int requestId = RequestsId.nextRequestId();
		
		Events.DATA.post(evtCreator.failure(requestId));
		
		return requestId;
	}
	
	@Override
	public int requestFilteredListing(@NotNull String source,
			String parent, @NotNull String id, @NotNull JSONObject discriminants,
			@NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
		int requestId = RequestsId.nextRequestId();
		
		Events.DATA.post(evtCreator.failure(requestId));
		
		return requestId;
	}
	
	@Override
	public int requestPage(@NotNull String source, String parent,
			@NotNull String id, int depth, @NotNull JSONObject discriminants,
			Location myLocation, Runnable endCallback) {
		int requestId = RequestsId.nextRequestId();

		// Fails like the other unsupported requests, but through PageEvent, so the caller's
		// endCallback is passed along with the failure.
		Events.DATA.post(Requests.PageEvent.failure(requestId, endCallback));

		return requestId;
	}

	@Override
	public int requestFilteredSearchListing(@NotNull String source,
			String parent, @NotNull String id, @NotNull String search,
			@NotNull JSONObject discriminants,
			@NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
		int requestId = RequestsId.nextRequestId();

		Events.DATA.post(evtCreator.failure(requestId));

		return requestId;
	}

	@Override
	public int requestSearchPage(@NotNull String source, String parent,
			@NotNull String id, @NotNull String search, int depth,
			@NotNull JSONObject discriminants, Location myLocation,
			Runnable endCallback) {
		int requestId = RequestsId.nextRequestId();
		
		Events.DATA.post(Requests.PageEvent.failure(requestId, endCallback));
		
		return requestId;
	}
	
	@Override
	public int requestWebBitmap(@NotNull String url, int maxWidth, int maxHeight,
			boolean allowDistort) {
		int requestId = RequestsId.nextRequestId();
		
		// With no bus and no creator, the handler answers with a plain BitmapEvent on the IMAGE
		// bus; allowDistort travels as the event's crop flag.
		Events.IMAGE.post(new RequestOfflineBitmapEvent(url, maxWidth, maxHeight,
				allowDistort, null, null, requestId));
		
		return requestId;
	}
	
	@Override
	public int requestWebBitmap(@NotNull String url, int maxWidth, int maxHeight,
			boolean allowDistort, @NotNull Events bus, @NotNull Requests.EventCreator<Bitmap> evtCreator) {
		int requestId = RequestsId.nextRequestId();
		
		// With a bus and a creator, the handler posts the result through the creator onto the
		// caller's bus.
		Events.IMAGE.post(new RequestOfflineBitmapEvent(url, maxWidth, maxHeight,
				allowDistort, bus, evtCreator, requestId));
		
		return requestId;
	}
	
	@Override
	public int submitComment(@NotNull String id, @NotNull Item.Comment comment) {
		int requestId = RequestsId.nextRequestId();
		
		Events.DATA.post(Requests.SubmitEvent.failure(requestId, false));
		
		return requestId;
	}
	
	@Override
	public int submitPicture(@NotNull String id, @NotNull String filename, @NotNull String description,
			@NotNull byte[] data) {
		int requestId = RequestsId.nextRequestId();
		
		Events.DATA.post(Requests.SubmitEvent.failure(requestId, true));
		
		return requestId;
	}
	
	/**
	 * Prefixes the source unless the id already has a ':' before its first '/'. "42" becomes
	 * "source:42", "other:/a" stays as is, and "/x:y" becomes "source:/x:y".
	 */
	private String fullId(@NotNull String source, @NotNull String id) {
		int index = id.indexOf(':');
		int index2 = id.indexOf('/');
		if (index == -1 || index >= index2) {
			id = source+":"+id;
		}
		
		return id;
	}
	
	/* Update mechanics */
	public void onEventAsync(@NotNull DeleteOfflineDataEvent e) {
		clear();
	}
	
	/**
	 * Downloads every URL of the batch in order and rebuilds the index on success. It posts
	 * DownloadFailedEvent on the first failure, or DownloadDoneEvent after update() succeeds; the
	 * HTTP client is closed on every exit path.
	 */
	public void onEventAsync(@NotNull DownloadEvent e) {
		
		App app = App.get();
		
		final String userAgent = "talrira/"+app.getSource()+"/android/"+app.getVersionName();
		File files = app.getFilesDir();
		File versiondir = new File(files, "v"+77+"/");
		File offlinedir = new File(versiondir, "offline");
		File datadir = new File(offlinedir, "data");
		
		// The directory must exist before any .tmp file is written; without it the whole batch
		// fails at once.
		if (!datadir.exists() && !datadir.mkdirs())
		{
			Events.MAIN.post(DownloadFailedEvent.INSTANCE);
			return;
		}
		
		@NotNull AndroidHttpClient client = AndroidHttpClient.newInstance(userAgent);
		
		// An abort closes the client from another thread, which makes a blocked execute or read in
		// downloadFile fail and ends the batch as a failure.
		Object abortEventListener = new Object() {
			@SuppressWarnings("unused")
			public void onEvent(@NotNull AbortDownloadEvent e2) {
				client.close();
			}
		};
		
		Events.MAIN.register(abortEventListener);
		
		// First pass: rejects null URLs before anything is downloaded and reports each file's
		// existing .tmp length as its starting progress.
		for (String url : e.urls) {
			if (url == null) {
				Events.MAIN.post(DownloadFailedEvent.INSTANCE);
				Events.MAIN.unregister(abortEventListener);
				client.close();
				return;
			}
			if (e.progressCallback != null) {
				String name;
				// The file name is the text between the last '/' before any query and the '?'. A
				// path ending in /abc_fr_7.zip?t=1 gives abc_fr_7.zip, with the partial file
				// abc_fr_7.zip.tmp.
				int index = url.indexOf('?');
				int lastSlash = -1;
				
				lastSlash = url.lastIndexOf('/', (index == -1 ? url.length() : index));
				
				if (lastSlash == -1)
				{
					name = null;
				}
				else
				{
					name = url.substring(lastSlash+1, (index == -1 ? url.length() : index));
				}
				
				File dest = name == null ? null : new File(datadir, name+".tmp");
				e.progressCallback.onProgressUpdate(url, (dest == null ? 0L : dest.length()));
			}
		}
		
		for (int i = 0; i < e.urls.length; i++)
		{
			String url = e.urls[i];
			// urls and sizes are parallel arrays; a size of -1 disables the length check in
			// downloadFile.
			long size = e.sizes[i];
			
			if (!downloadFile(client, url, size, e.progressCallback))
			{
				// Cleans up the archives of this batch; those of other sources stay.
				File[] files2 = datadir.listFiles();
				if (files2 != null)
				{
					String name;
					int index = url.indexOf('?');
					int lastSlash = -1;
					
					lastSlash = url.lastIndexOf('/', (index == -1 ? url.length() : index));
					
					if (lastSlash == -1)
					{
						name = null;
					}
					else
					{
						name = url.substring(lastSlash+1, (index == -1 ? url.length() : index));
					}
					for (File file : files2) {
						boolean inBatch = false;
						for (String batchUrl : e.urls)
							inBatch |= batchUrl.split("\\?")[0].endsWith("/" + file.getName());
						// Only finished .zip files of this batch are removed, so .tmp partials,
						// including the failed one, stay behind and a retry can resume them.
						if (file != null && (name == null || !file.getName().equals(name)) &&
								file.getName().endsWith(".zip") && inBatch)
							file.delete();
					}
				}
				Events.MAIN.post(DownloadFailedEvent.INSTANCE);
				Events.MAIN.unregister(abortEventListener);
				client.close();
				return;
			}
		}
		
		Events.MAIN.unregister(abortEventListener);
		client.close();
		
		// After success the .tmp files were renamed, so the final progress reports use the
		// completed files' lengths.
		for (String url : e.urls) {
			if (e.progressCallback != null) {
				String name;
				int index = url.indexOf('?');
				int lastSlash = -1;
				
				lastSlash = url.lastIndexOf('/', (index == -1 ? url.length() : index));
				
				if (lastSlash == -1)
				{
					name = null;
				}
				else
				{
					name = url.substring(lastSlash+1, (index == -1 ? url.length() : index));
				}
				
				File dest = name == null ? null : new File(datadir, name);
				e.progressCallback.onProgressUpdate(url, (dest == null ? 0L : dest.length()));
			}
		}
		
		// Rebuilding keeps the new archives and deletes any file the new index no longer uses.
		update();
		
		Events.MAIN.post(DownloadDoneEvent.INSTANCE);
	}
	
	/**
	 * Downloads one URL into name.tmp and renames it to name when complete, returning true only
	 * then. The busy flag is held for the whole transfer, so index readers wait; the
	 * do-while(false) lets every break reach the single flag release.
	 */
	private boolean downloadFile(@NotNull HttpClient client, @NotNull String url, long size,
			Updater.ProgressCallback progressCallback) {
		
		boolean ret = false;
		
		while (!mIsBusy.compareAndSet(false, true)) {
			try { Thread.sleep(100L); }
			catch (InterruptedException e) { }
		}
		
		String name;
		int index = url.indexOf('?');
		int lastSlash = -1;
		
		lastSlash = url.lastIndexOf('/', (index == -1 ? url.length() : index));
		
		if (lastSlash == -1)
		{
			name = null;
		}
		else
		{
			name = url.substring(lastSlash+1, (index == -1 ? url.length() : index));
		}
		
		do
		{
			if (name == null)
			{
				ret = false;
				break;
			}
			
			//Get file to start from (if any)
			HttpUriRequest request = new HttpGet(url+"");
			HttpParams params = request.getParams();
			// A timeout of 0 means the connection and socket reads never time out, so only an
			// abort or a network error stops a stalled transfer.
			HttpConnectionParams.setConnectionTimeout(params, 0);
			HttpConnectionParams.setSoTimeout(params, 0);
			
			Context context = App.get();
			File files = context.getFilesDir();
			File versiondir = new File(files, "v"+77+"/");
			File offlinedir = new File(versiondir, "offline");
			File datadir = new File(offlinedir, "data");
			
			if (datadir.exists() || datadir.mkdirs()) {
				File dest = new File(datadir, name+".tmp");
				
				long offset = dest.length();
				
				// A resume is attempted only when more than 4096 bytes are already on disk.
				boolean doAppend = dest.exists() && offset > 4096;
				if (doAppend)
				{
					request.addHeader("Range", "bytes="+offset+"-");
				}
				
				try
				{
					HttpResponse response = client.execute(request);
					StatusLine sl = response.getStatusLine();
					if (sl == null || sl.getStatusCode() >= 300)
					{
						ret = false;
						break;
					}
					
					// A server that ignores the Range header answers with a full body instead of
					// 206, so the file is rewritten from the start instead of appended.
					if (doAppend && sl.getStatusCode() != 206)
					{
						doAppend = false;
						offset = 0L;
					}
					HttpEntity entity = response.getEntity();
					
					if (entity == null)
					{
						ret = false;
						break;
					}
					
					InputStream inputStream = entity.getContent();
					FileOutputStream outputStream = new FileOutputStream(dest, doAppend);
					
					byte[] buffer = new byte[65536];
					int len = 0;
					int progress = (int)offset;
					int lastProgress = 0;
					
					/* Copy asset to file */
					try {
						while ((len = inputStream.read(buffer)) >= 0) {
							outputStream.write(buffer, 0, len);
							progress += len;
							
							if (progressCallback != null) {
								// Progress is reported each time a new 256 KiB boundary is
								// crossed: starting from 0, the first report comes once the total
								// reaches 262144 bytes, the next at 524288.
								int tmpProgress = (progress / (1 << 18)); //256 k
								if (tmpProgress > lastProgress) {
									lastProgress = tmpProgress;
									progressCallback.onProgressUpdate(url, progress);
								}
							}
						}
						outputStream.close();
						
						// The download counts as complete only when no size was given (-1) or the
						// file length equals it exactly; otherwise the .tmp file stays for a later
						// resume.
						ret = (size == -1L || dest.length() == size);
						
						File dest2 = new File(datadir, name);
						if (ret && dest.renameTo(dest2))
						{
							ret = true;
						}
						else
						{
							ret = false;
							break;
						}
					}
					catch (IOException e) {
						// On a read or write error the output is closed and ret keeps false, so
						// the caller treats the file as failed.
						outputStream.close();
					}
					finally {
						try {
							inputStream.close();
						}
						catch (Exception e) { }
					}
				}
				catch (Exception e)
				{
					Log.e("Talrira", "Failed to download file", e);
					ret = false;
				}
			}
			else
			{
				ret = false;
			}
		}
		while (false);
		
		mIsBusy.set(false);
		
		return ret;
	}
	
	/* Requests mechanics */
	public <T extends Item.Detailed> void onEventAsync(@NotNull RequestOfflineItemEvent<T> e) {
		
		while (mIsBusy.get()) {
			try { Thread.sleep(50L); }
			catch (InterruptedException ex) { }
		}
		
		String source = e.source;
		String parent = e.parentId;
		String id = e.id;
		id = fullId(source, id);
		
		mLock.lock();
		try {
			Map<String, Entry> entries = mEntries.get(source);
			Entry tmp = entries == null ? null : entries.get(id);
			if (tmp == null) {
				Events.DATA.post(e.eventCreator.failure(e.requestId));
				return;
			}
			
			try {
				StringBuilder sb = new StringBuilder();
				Reader is = new BufferedReader(new InputStreamReader(tmp.zip.getInputStream(tmp.entry)));
				try {
					char[] data = new char[1024];
				
					int len = 0;
					while ((len = is.read(data)) >= 0) {
						sb.append(data, 0, len);
					}
				}
				finally {
					is.close();
				}
				String str = sb.toString();
				
				final JSONObject json = new JSONObject(str);
				
				try {
					JSONObject status = json.getJSONObject("status");
					boolean success = status.getBoolean("success");
					if (success)
					{
						JSONObject item = json.getJSONObject("result");
						// Marks the result as served offline before building it; no location is
						// passed to the builder.
						item.put("offline", true);
						
						T ret = Builder.Helper.buildDetailed(source, parent, item, null);
						Events.DATA.post(e.eventCreator.success(e.requestId, ret));
					}
					else
					{
						Log.e("TALRIRA", "Request failed: \""+status.toString()+"\"");
						Events.DATA.post(e.eventCreator.failure(e.requestId));
					}
				} catch (Exception ex) {
					Log.e("TALRIRA", "Failed to parse item", ex);
					Events.DATA.post(e.eventCreator.failure(e.requestId));
				}
			}
			catch (IOException ex) {
				Log.e("Talrira", "Failed to get entry: \""+id+"\".", ex);
				Events.DATA.post(e.eventCreator.failure(e.requestId));
			}
			catch (JSONException ex) {
				Log.e("Talrira", "Failed to parse entry: \""+id+"\".", ex);
				Events.DATA.post(e.eventCreator.failure(e.requestId));
			}
		}
		finally {
			mLock.unlock();
		}
	}
	
	/**
	 * Decodes an indexed image and draws it into a transparent bitmap of exactly width by height.
	 * With crop, a centered region matching the target's aspect ratio is cut out; without it, the
	 * whole image is fitted and centered. A failure is posted on IMAGE when there is no creator,
	 * or on the given bus otherwise; with a creator but no bus, nothing is posted.
	 */
	public void onEventAsync(@NotNull RequestOfflineBitmapEvent e) {
		
		while (mIsBusy.get()) {
			try { Thread.sleep(50L); }
			catch (InterruptedException ex) { }
		}
		
		Requests.EventCreator<Bitmap> evtCreator = e.evtCreator;
		Events bus = e.eventBus;
		
		String url = e.url;
		int width = e.width;
		int height = e.height;
		boolean crop = e.crop;
		
		mLock.lock();
		try {
			Entry tmp = mWebEntries == null ? null : mWebEntries.get(url);
			if (tmp == null) {
				if (evtCreator == null) {
					Events.IMAGE.post(Requests.BitmapEvent.failure(e.requestId));
				}
				else if (bus != null) {
					bus.post(evtCreator.failure(e.requestId));
				}
				return;
			}
			
			try {
				InputStream is = tmp.zip.getInputStream(tmp.entry);
				// The entry's recorded size is used as the initial buffer capacity so the image is
				// read into memory without regrowing.
				ByteArrayOutputStream bos = new ByteArrayOutputStream((int)tmp.entry.getSize());
				
				try {
					byte[] buf = new byte[4096];
					
					int len = 0;
					while ((len = is.read(buf)) >= 0) {
						bos.write(buf, 0, len);
					}
					
					bos.close();
				}
				finally {
					is.close();
					bos.close();
				}
				
				byte[] data = bos.toByteArray();
				
				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(data, 0, data.length, false);
				if (decoder == null) {
					if (evtCreator == null) {
						Events.IMAGE.post(Requests.BitmapEvent.failure(e.requestId));
					}
					else if (bus != null) {
						bus.post(evtCreator.failure(e.requestId));
					}
					return;
				}
				
				int w = decoder.getWidth();
				int h = decoder.getHeight();
				float scaleX = ((float)w) / width;
				float scaleY = ((float)h) / height;
				
				Rect rec;
				int inSampleSize;
				
				/* Cropping / Scaling logic */
				if (crop) {
					if (scaleX > scaleY) {
						inSampleSize = powerOfTwo(Math.round(scaleY));
						
						// Keep the horizontal center of the image
						int dx = (w - width * h / height) / 2;
						
						rec = new Rect(dx, 0, w - dx, h);
					}
					else {
						inSampleSize = powerOfTwo(Math.round(scaleX));
						
						// Keep the vertical center of the image
						int dy = (h - height * w / width) / 2;
						
						rec = new Rect(0, dy, w, h - dy);
					}
				}
				else
				{
					inSampleSize = powerOfTwo(Math.round(Math.min(scaleX, scaleY)));
					
					rec = new Rect(0, 0, w, h);
				}
				
				final BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = inSampleSize;
				
				try {
					Bitmap decoded = decoder.decodeRegion(rec, opts);
					if (decoded == null) { // Decoder failure
						if (evtCreator == null) {
							Events.IMAGE.post(Requests.BitmapEvent.failure(e.requestId));
						}
						else if (bus != null) {
							bus.post(evtCreator.failure(e.requestId));
						}
					} else {
					
						Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						
						Canvas canvas = new Canvas(bitmap);
						// The bitmap is cleared to fully transparent, so the margins left by a
						// CENTER fit stay transparent.
						canvas.drawARGB(0, 0, 0, 0);
						
						// The source rectangle is the size of the sampled region as decoded, and
						// the matrix scales it to fit within the target while keeping its aspect
						// ratio.
						RectF from = new RectF(0f, 0f, rec.width()/inSampleSize, rec.height()/inSampleSize);
						RectF to = new RectF(0f, 0f, width, height);
						
						Matrix mat = new Matrix();
						mat.setRectToRect(from, to, Matrix.ScaleToFit.CENTER);
						
						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
						
						canvas.drawBitmap(decoded, mat, paint);
						
						// The intermediate bitmap has been drawn onto the target, so its pixels
						// are released at once.
						decoded.recycle();
						
						if (evtCreator == null) {
							Events.IMAGE.post(Requests.BitmapEvent.success(e.requestId, bitmap));
						}
						else if (bus != null) {
							bus.post(evtCreator.success(e.requestId, bitmap));
						}
					}
				} catch (IllegalArgumentException ex) {
					// Wrong bounds
					if (evtCreator == null) {
						Events.IMAGE.post(Requests.BitmapEvent.failure(e.requestId));
					}
					else if (bus != null) {
						bus.post(evtCreator.failure(e.requestId));
					}
				}
			}
			catch (IOException ex) {
				Log.e("TALRIRA", "Failed to get entry: \""+url+"\".", ex);
				if (evtCreator == null) {
					Events.IMAGE.post(Requests.BitmapEvent.failure(e.requestId));
				}
				else if (bus != null) {
					bus.post(evtCreator.failure(e.requestId));
				}
			}
		}
		finally {
			mLock.unlock();
		}
	}
	
	/**
	 * Returns an indexed media file's raw bytes for a queued data request, posting success or
	 * failure on the MAIN bus under the same wait-then-lock pattern.
	 */
	public void onEventAsync(@NotNull RequestOfflineDataEvent e) {
		
		while (mIsBusy.get()) {
			try { Thread.sleep(50L); }
			catch (InterruptedException ex) { }
		}
		
		String url = e.url;
		
		mLock.lock();
		try {
			Entry tmp = mWebEntries == null ? null : mWebEntries.get(url);
			if (tmp == null) {
				Events.MAIN.post(e.creator.failure(e.requestId));
				return;
			}
			
			try {
				InputStream is = tmp.zip.getInputStream(tmp.entry);
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream((int)tmp.entry.getSize());
				
				try {
					byte[] buf = new byte[4096];
					
					int len = 0;
					while ((len = is.read(buf)) >= 0) {
						bos.write(buf, 0, len);
					}
					
					bos.close();
				}
				finally {
					is.close();
					bos.close();
				}
				
				byte[] data = bos.toByteArray();
				
				Events.MAIN.post(e.creator.success(e.requestId, data));
			}
			catch (IOException ex) {
				Log.e("TALRIRA", "Failed to get entry: \""+url+"\".", ex);
				Events.MAIN.post(e.creator.failure(e.requestId));
			}
		}
		finally {
			mLock.unlock();
		}
	}
	
	/**
	 * Synchronous form of the data lookup: it blocks while the busy flag is set and returns null
	 * when the URL is not indexed or the entry cannot be read.
	 */
	public byte[] getData(@NotNull String url) {
		
		while (mIsBusy.get()) {
			try { Thread.sleep(50L); }
			catch (InterruptedException ex) { }
		}
		
		mLock.lock();
		try {
			Entry tmp = mWebEntries == null ? null : mWebEntries.get(url);
			if (tmp == null) {
				return null;
			}
			
			try {
				InputStream is = tmp.zip.getInputStream(tmp.entry);
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream((int)tmp.entry.getSize());
				
				try {
					byte[] buf = new byte[4096];
					
					int len = 0;
					while ((len = is.read(buf)) >= 0) {
						bos.write(buf, 0, len);
					}
					
					bos.close();
				}
				finally {
					is.close();
					bos.close();
				}
				
				return bos.toByteArray();
			}
			catch (IOException ex) {
				Log.e("TALRIRA", "Failed to get entry: \""+url+"\".", ex);
			}
		}
		finally {
			mLock.unlock();
		}
		
		return null;
	}
	
	/**
	 * Largest power of two not above val, used as a decoder sample size; values below 2, including
	 * zero and negatives, give 1. For example 3 gives 2, 5 gives 4, and 12 gives 8.
	 */
	private static int powerOfTwo(int val) {
		
		if (val < 2) {
			return 1;
		}
		
		return val < 4 ? 2 : (int)Math.pow(2d, Math.floor(Math.log(val) / Math.log(2)));
	}
	
	/**
	 * Names the source whose archives the MAIN-thread handler deletes before rebuilding the index.
	 */
	public static class ClearEvent implements Events.Event {
		public final String source;
		
		public ClearEvent(@NotNull String hoste) {
			source = hoste;
		}
	}
	
	public static enum DeleteOfflineDataEvent implements Events.Event {INSTANCE}
	
	/**
	 * urls and sizes must be parallel, with sizes at least as long as urls; progressCallback may
	 * be null, and then no progress is reported.
	 */
	public static class DownloadEvent implements Events.Event {
		public final String[] urls;
		public final long[] sizes;
		final Updater.ProgressCallback progressCallback;
		
		public DownloadEvent(@NotNull String[] urlz, long[] szz, Updater.ProgressCallback progressCallback2) {
			urls = urlz;
			sizes = szz;
			progressCallback = progressCallback2;
		}
	}
	
	/**
	 * Posted on MAIN while a download runs to close its HTTP client and make the batch fail.
	 */
	public static enum AbortDownloadEvent implements Events.Event {INSTANCE}
	
	public static enum DownloadDoneEvent implements Events.Event {INSTANCE}
	
	public static enum DownloadFailedEvent implements Events.Event {INSTANCE}
	
	/**
	 * Pairs an open archive with one of its entries; it is valid only until closeArchives closes
	 * that archive during a clear or rebuild.
	 */
	private class Entry {
		public final ZipFile zip;
		public final ZipEntry entry;
		
		public Entry(@NotNull ZipFile zipFile, @NotNull ZipEntry zipEntry) {
			zip = zipFile;
			entry = zipEntry;
		}
	}
	
	/**
	 * Carries a requestItem call to its async handler, with the request id already returned to the
	 * caller.
	 */
	private static class RequestOfflineItemEvent<T extends Item.Detailed>
	implements Events.Event {
		public final String source;
		public final String parentId;
		public final String id;
		public final Requests.ItemEventCreator<T> eventCreator;
		public final int requestId;
		
		public RequestOfflineItemEvent(@NotNull String source, String parent, @NotNull String id,
				@NotNull Requests.ItemEventCreator<T> evtCreator, int requestId) {
			this.requestId = requestId;
			this.source = source;
			this.parentId = parent;
			this.id = id;
			this.eventCreator = evtCreator;
		}
	}
	
	/**
	 * Both bus and evtCreator are null for the plain requestWebBitmap, so the handler answers with
	 * a BitmapEvent on IMAGE.
	 */
	private class RequestOfflineBitmapEvent implements Events.Event {
		public final String url;
		public final int width;
		public final int height;
		public final boolean crop;
		public final int requestId;
		public final Events eventBus;
		public final Requests.EventCreator<Bitmap> evtCreator;
		
		public RequestOfflineBitmapEvent(@NotNull String url, int width, int height, boolean crop,
				Events bus, Requests.EventCreator<Bitmap> evtCreator, int requestId) {
			this.url = url;
			this.width = width;
			this.height = height;
			this.crop = crop;
			this.requestId = requestId;
			eventBus = bus;
			this.evtCreator = evtCreator;
		}
	}
	
	/**
	 * Carries a requestData call whose asset lookup did not answer, so the handler can serve it
	 * from the web-entry map.
	 */
	private static class RequestOfflineDataEvent implements Events.Event {
		public final String url;
		public final Requests.EventCreator<byte[]> creator;
		public final int requestId;
		
		public RequestOfflineDataEvent(@NotNull String url, @NotNull Requests.EventCreator<byte[]> creator, int requestId) {
			this.url = url;
			this.requestId = requestId;
			this.creator = creator;
		}
	}
}
