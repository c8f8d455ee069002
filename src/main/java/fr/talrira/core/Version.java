/*
 * Chooses which request backend the app uses and forwards the Requests interface to it, starting
 * with Offline.DATA. After start() registers it on Events.MAIN, an OfflineStartedEvent selects
 * online, offline or none, then posts that choice followed by a StartupEvent. The choice swaps the
 * delegate and marks it ready. The startup pass deletes old version directories on the first
 * launch of this version. Until the delegate is ready, requestItem is deferred through an event
 * that waits; the other request methods go straight to whichever delegate is current.
 */
package fr.talrira.core;

import android.graphics.Bitmap;
import android.location.Location;

import fr.talrira.core.json.builders.WebBuilder;
import fr.talrira.core.json.requests.None;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Web;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public enum Version implements Requests {
    /**
     * The number names the per-version directory under the app's files directory, here v77.
     */
    CURRENT(77);

    public final int number;
    /**
     * Set once the first data source choice has been applied, and never cleared afterward.
     */
    private AtomicBoolean mReady = new AtomicBoolean(false);

    private Requests mRequests = Offline.DATA;

    Version(int number) { this.number = number; }

    @NotNull public Requests getDelegate() { return mRequests; }

    public void start() {
        // A second registration is refused, so each event reaches this instance only once.
        if (Events.MAIN.isRegistered(this)) throw new IllegalStateException("Already started.");
        Events.MAIN.register(this);
    }

    public Web.Prebuilt createWeb(@NotNull String source, String parentId, @NotNull String id,
                                  @NotNull String name, @NotNull String url, boolean needsAccount) {
        // Fixed flags mark the item as web content that is not shown as a menu and is not
        // available offline. A JSONException from put is rethrown as an unchecked exception.
        JSONObject obj = new JSONObject();
        try {
            obj.put("can_display_as_menu", "NO");
            obj.put("available_offline", "NO");
            obj.put("name", name);
            obj.put("type", "web");
            obj.put("needs_account", needsAccount);
            obj.put("id", id);
            obj.put("url", url);
        } catch (JSONException e) { throw new RuntimeException(e); }
        return new WebBuilder.Prebuilt(source, parentId, obj, null);
    }

    @Override public void cancelAllRequests() { mRequests.cancelAllRequests(); }

    @Override public void cancelRequest(int requestId) { mRequests.cancelRequest(requestId); }

    @Override public <T extends Item.Detailed> int requestItem(@NotNull String source, String parentId,
            @NotNull String childId, @NotNull ItemEventCreator<T> evtCreator) {
        // Before a source is chosen, the request is queued as an event and 0 is returned in place
        // of a request id.
        if (mReady.get()) {
            return mRequests.requestItem(source, parentId, childId, evtCreator);
        } else {
            Events.MAIN.post(new RequestItemWhenReadyEvent<>(source, parentId, childId, evtCreator));
            return 0;
        }
    }

    /**
     * Unlike requestItem, this method and the ones below forward to the current delegate even
     * before a source is chosen.
     */
    @Override public int requestFilteredListing(@NotNull String source, String parentId,
                                                 @NotNull String childId, @NotNull JSONObject filters,
                                                 @NotNull ItemEventCreator<Listing.Detailed> evtCreator) {
        return mRequests.requestFilteredListing(source, parentId, childId, filters, evtCreator);
    }

    @Override public int requestPage(@NotNull String source, String parentId, @NotNull String childId,
            int start, @NotNull JSONObject filters, Location location, Runnable callback) {
        return mRequests.requestPage(source, parentId, childId, start, filters, location, callback);
    }

    @Override public int requestSearchListing(@NotNull String source, String parentId, @NotNull String childId,
                                               @NotNull String query,
                                               @NotNull ItemEventCreator<Listing.Detailed> evtCreator) {
        return mRequests.requestSearchListing(source, parentId, childId, query, evtCreator);
    }

    @Override public int requestFilteredSearchListing(@NotNull String source, String parentId,
                                                       @NotNull String childId, @NotNull String query,
                                                       @NotNull JSONObject filters,
                                                       @NotNull ItemEventCreator<Listing.Detailed> evtCreator) {
        return mRequests.requestFilteredSearchListing(source, parentId, childId, query, filters, evtCreator);
    }

    @Override public int requestSearchPage(@NotNull String source, String parentId, @NotNull String childId,
            @NotNull String query, int start, @NotNull JSONObject filters, Location location, Runnable callback) {
        return mRequests.requestSearchPage(source, parentId, childId, query, start, filters, location, callback);
    }

    @Override public int requestWebBitmap(@NotNull String url, int w, int h, boolean crop) {
        return mRequests.requestWebBitmap(url, w, h, crop);
    }

    @Override public int requestWebBitmap(@NotNull String url, int w, int h, boolean crop,
                                          @NotNull Events eventBus,
                                          @NotNull EventCreator<Bitmap> evtCreator) {
        return mRequests.requestWebBitmap(url, w, h, crop, eventBus, evtCreator);
    }

    @Override public int submitComment(@NotNull String fullId, @NotNull Item.Comment comment) {
        return mRequests.submitComment(fullId, comment);
    }

    @Override public int submitPicture(@NotNull String fullId, @NotNull String itemName,
                                       @NotNull String author, @NotNull byte[] data) {
        return mRequests.submitPicture(fullId, itemName, author, data);
    }

    private boolean firstLaunch() {
        File filesDir = App.get().getFilesDir();
        assert filesDir != null;
        // For number 77 this path is files/v77. Its absence marks the first launch of this
        // version.
        File currentVersionDir = new File(filesDir, "v" + number + "/");
        return !currentVersionDir.exists();
    }

    private void cleanupOnFirstLaunch() {
        File filesDir = App.get().getFilesDir();
        assert filesDir != null;
        // Each writable directory named v followed by one to six digits is queued for deletion.
        // For example, v76 and v5 match, but v1234567 and v76a do not.
        File[] versionDirs = filesDir.listFiles();
        assert versionDirs != null;
        for (File next : versionDirs) {
            if (next != null && next.isDirectory() && next.canWrite()
                    && next.getName().matches("v[0-9]{1,6}")) {
                Events.MAIN.post(new DeleteFileRequestEvent(next));
            }
        }
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete does not remove a
     * non-empty directory. Failed deletions are not reported.
     */
    private void delete(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                assert files != null;
                for (File next : files) {
                    delete(next);
                }
            }
            file.delete();
        }
    }

    public enum OfflineStartedEvent implements Events.Event { INSTANCE }

    /**
     * Online wins only when the online source is available and the device is connected. Otherwise
     * offline is chosen if available, else none. StartupEvent is posted after the choice.
     */
    public void onEventBackgroundThread(@SuppressWarnings("UnusedParameters") @NotNull OfflineStartedEvent evt) {
        if (Online.DATA.isAvailable() && ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.ONLINE);
        } else if (Offline.DATA.isAvailable()) {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.OFFLINE);
        } else {
            Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.NONE);
        }
        Events.MAIN.post(StartupEvent.INSTANCE);
    }

    public enum StartupEvent implements Events.Event { INSTANCE }

    public void onEventAsync(@SuppressWarnings("UnusedParameters") @NotNull StartupEvent evt) {
        boolean firstLaunch = firstLaunch();
        if (firstLaunch) cleanupOnFirstLaunch();
    }

    @SuppressWarnings("UnusedParameters")
    public void onEventMainThread(@NotNull Events.Sticky.DataSourceSelectionEvent evt) {
        // Removes the sticky event so it is not delivered again, then cancels the old delegate's
        // requests before switching.
        Events.MAIN.remove(evt);
        mRequests.cancelAllRequests();
        switch (evt) {
            case ONLINE: mRequests = Online.DATA; break;
            case OFFLINE: mRequests = Offline.DATA; break;
            case NONE: mRequests = None.DATA; break;
        }
        // Ready is set only after mRequests is assigned, so deferred requests go to the chosen
        // source.
        mReady.set(true);
    }

    public static final class DeleteFileRequestEvent implements Events.Event {
        public final File file;
        public DeleteFileRequestEvent(File f) { this.file = f; }
    }

    public void onEventAsync(@NotNull DeleteFileRequestEvent evt) { delete(evt.file); }

    /**
     * Polls every 250 ms. An interrupt is ignored and the loop keeps waiting.
     */
    private void waitUntilReady() {
        while (!mReady.get()) {
            try {  Thread.sleep(250); } catch (InterruptedException ignored) {}
        }
    }

    /**
     * Holds the arguments of a requestItem call made before a source was chosen.
     */
    private static class RequestItemWhenReadyEvent<T extends Item.Detailed> implements Events.Event {
        public final String source, parentId, id;
        public final ItemEventCreator<T> evtCreator;

        public RequestItemWhenReadyEvent(@NotNull String source, String parentId, @NotNull String id,
                                         @NotNull ItemEventCreator<T> evtCreator) {
            this.source = source;
            this.parentId = parentId;
            this.id = id;
            this.evtCreator = evtCreator;
        }
    }

    /**
     * Blocks its delivery thread until the delegate is ready, then issues the request on it. The
     * new request id is discarded.
     */
    public void onEventAsync(@NotNull RequestItemWhenReadyEvent<? extends Item.Detailed> evt) {
        waitUntilReady();
        mRequests.requestItem(evt.source, evt.parentId, evt.id, evt.evtCreator);
    }
}
