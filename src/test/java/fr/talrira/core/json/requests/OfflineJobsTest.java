/*
 * Drives the offline data jobs end to end. These are the startup offer, the download chosen from
 * the settings, updates, resumed and failed downloads, offline use and deletion. The replacement
 * server publishes archive and map files, and the test steers it with failures, swapped handlers
 * and published versions. Updates listens on both event buses to learn when checks and downloads
 * end, and the results are read from the v77/offline folder and from Offline.DATA and
 * OfflineMap.DATA. awaitDownload waits both for the dialog to close and for two map-download
 * events, because the map download runs a second time once the data is in.
 */
package fr.talrira.core.json.requests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import fr.talrira.AppTestBase;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.Version;
import fr.talrira.core.formatters.Sizes;
import fr.talrira.ui.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import replacement.DemoData;
import replacement.Exchange;

public class OfflineJobsTest extends AppTestBase {

    /**
     * Base URL of the archive files; a file's URL is this plus its name.
     */
    private static final String FILES = "http://offline.prod.server.example/files/";

    @Test
    public void startupCheckOffersTheDownloadAndRemembersARefusal() {
        launch();
        waitForDialog(activity, "DOWNLOAD_DIALOG");
        for (String host : new String[]{"carto.prod.server.example", "offline.prod.server.example"}) {
            // Both update checks carry the app's own source and the zone, joined by a comma.
            assertEquals("demo,port", request(host + "/latest.php").query.get("app"));
        }
        tapIn(waitForDialog(activity, "DOWNLOAD_DIALOG").getDialog(), R.id.cancel);
        waitUntil("the offer to close", () -> dialog(activity, "DOWNLOAD_DIALOG") == null);
        // Cancelling the offer stores the refusal, and that refusal blocks the offer on later
        // starts.
        assertTrue(prefs().getBoolean("DOWNLOAD_USER_DISCARD", false));

        // Started again, the app checks again but offers nothing.
        final Updates updates = new Updates();
        controller.pause().stop().destroy();
        server.clearRequests();
        launch();
        waitUntil("the check", () -> updates.available.size() == 1);
        // Drains the main looper so that any dialog the check would open has already appeared.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(activity, "DOWNLOAD_DIALOG"));
        assertNull(dialog(activity, "UPDATE_DIALOG"));
        assertFalse(new File(offlineDir(), "data").exists());
    }

    @Test
    public void theChosenSourcesAreDownloadedWithProgressAndInstalled() {
        // The stored refusal keeps the startup offer away, so the settings are the only way to
        // start the download.
        prefs().edit().putBoolean("DOWNLOAD_USER_DISCARD", true).commit();
        launch();
        tap("Paramètres");
        waitUntil("the settings", () -> title().equals("Paramètres"));
        final TextView notice = activity.findViewById(R.id.data_state);
        waitUntil("the data notice", () -> notice.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.state_download), notice.getText().toString());
        notice.performClick();

        // The app's own source cannot be left out; the zone is left out here.
        final Dialog selection = waitForDialog(activity, "DOWNLOAD_SELECTION_DIALOG").getDialog();
        assertNotNull(findText(selection.getWindow().getDecorView(), "Toute la station"));
        final View zone = findText(selection.getWindow().getDecorView(), "Le port");
        ((View) zone.getParent().getParent()).findViewById(R.id.download_switch).performClick();
        assertFalse(prefs().getBoolean("UPDATE_port", true));
        final Updates updates = new Updates();
        tapIn(selection, R.id.ok);

        // The progress view is taken while the dialog is open, because the download may close it
        // soon after.
        final TextView progress = waitForDialog(activity, "DOWNLOADING_DIALOG").getDialog().findViewById(R.id.progress_text);
        awaitDownload(updates);
        assertTrue(progress.getText().toString().endsWith("100 %"));

        final String lang = Locales.toCode();
        // The data archive is named after the source, the language code and the version, here 3;
        // the map is named after the source and its version.
        final File zip = new File(offlineDir(), "data/demo_" + lang + "_3.zip");
        final File map = new File(offlineDir(), "map/demo_20240601.mbtiles");
        assertArrayEquals(new String[]{zip.getName()}, new File(offlineDir(), "data").list());
        assertArrayEquals(new String[]{map.getName()}, new File(offlineDir(), "map").list());
        assertEquals(3, Offline.DATA.getArchiveVersion("demo"));
        // -1 marks a source with no archive; the zone was left out.
        assertEquals(-1, Offline.DATA.getArchiveVersion("port"));
        assertEquals(20240601, OfflineMap.DATA.getArchiveVersion("demo"));
        assertArrayEquals(new int[]{10, 13}, OfflineMap.DATA.getZooms("demo"));
        // The reported sizes must add up to the bytes on disk.
        assertEquals(zip.length() + map.length(), Offline.DATA.getSize() + OfflineMap.DATA.getSize());
        waitUntil("the notice to go", () -> notice.getVisibility() == View.GONE);
    }

    @Test
    public void anUpdateTakesTheDiffWhenCloseAndTheFullArchiveWhenFar() throws Exception {
        installThroughStartupOffer();
        final Updates updates = new Updates();
        Events.MAIN.post(Updater.CheckForUpdateEvent.SETTINGS);
        // The settings check finds nothing newer than what was just installed.
        waitUntil("the check", () -> updates.none.contains(Updater.NoUpdateAvailableEvent.SETTINGS));

        // Started again with a newer version on the server: the update is offered at once.
        publish("demo", 4);
        controller.pause().stop().destroy();
        launch();
        tapIn(waitForDialog(activity, "UPDATE_DIALOG").getDialog(), R.id.ok);
        awaitDownload(updates);
        final String lang = Locales.toCode();
        assertEquals(4, Offline.DATA.getArchiveVersion("demo"));
        // After taking the diff from 3 to 4, the base stays at 3 and the archive is at 4.
        assertEquals(3, Offline.DATA.getBaseVersion("demo"));
        assertTrue(new File(offlineDir(), "data/demo_" + lang + "_diff_3_4.zip").exists());

        publish("demo", 7);
        updates.available.clear();
        Events.MAIN.post(Updater.CheckForUpdateEvent.SETTINGS);
        waitUntil("the check", () -> updates.available.size() == 1);
        final Updater.UpdateAvailableEvent update = updates.available.get(0);
        assertTrue(update.update);
        // From the installed 4 to 7, the full archive for version 7 is offered instead of a diff;
        // the zone gets no URLs and the map has none.
        assertArrayEquals(new String[]{FILES + "demo_" + lang + "_7.zip"}, update.urls.get("demo"));
        assertEquals(0, update.urls.get("port").length);
        assertTrue(update.mapUrls.isEmpty());
    }

    @Test
    public void anInterruptedDownloadGoesOnFromWhereItStopped() throws Exception {
        launch();
        waitForDialog(activity, "DOWNLOAD_DIALOG");
        final String name = "demo_" + Locales.toCode() + "_3.zip";
        final byte[] zip = fetch(FILES + name);
        final File part = new File(offlineDir(), "data/" + name + ".tmp");
        assertTrue(part.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(part)) {
            // The first 5000 bytes, written as a .tmp part, stand for an interrupted download.
            out.write(zip, 0, 5000);
        }
        final Updates updates = new Updates();
        tapIn(waitForDialog(activity, "DOWNLOAD_DIALOG").getDialog(), R.id.ok);
        awaitDownload(updates);
        final Exchange.Record get = request("offline.prod.server.example/files/" + name);
        // The app resumes from the part's length, and a 206 answer shows the server served only
        // the rest.
        assertEquals("bytes=5000-", get.headers.get("range"));
        assertEquals(206, get.status);
        assertEquals(zip.length, new File(offlineDir(), "data/" + name).length());
        assertEquals(3, Offline.DATA.getArchiveVersion("demo"));
    }

    @Test
    public void anInterruptedDownloadStartsOverWhenTheServerIgnoresTheRange() throws Exception {
        launch();
        final String name = "demo_" + Locales.toCode() + "_3.zip";
        final Map<String, byte[]> files = new HashMap<>();
        for (String url : waitForDialog(activity, "DOWNLOAD_DIALOG").getArguments().getStringArray("URLS")) {
            files.put(new URL(url).getPath(), fetch(url));
        }
        final byte[] zip = files.get("/files/" + name);
        final File part = new File(offlineDir(), "data/" + name + ".tmp");
        assertTrue(part.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(zip, 0, 5000);
        }
        // The archives' server answers every request with the whole file.
        server.register("offline.prod.server.example", e -> e.send(200, "application/zip", files.get(e.path())));
        try {
            final Updates updates = new Updates();
            tapIn(waitForDialog(activity, "DOWNLOAD_DIALOG").getDialog(), R.id.ok);
            // Served whole from memory, the download may end before its dialog is seen.
            waitUntil("the download", () -> updates.failed || updates.maps == 2);
        } finally {
            server.register("offline.prod.server.example", null); // back to the "offline." handler
        }
        final Exchange.Record get = request("offline.prod.server.example/files/" + name);
        assertEquals("bytes=5000-", get.headers.get("range"));
        assertEquals(200, get.status);
        // The final file has exactly the archive's length, so the 5000 old bytes were dropped and
        // not prepended.
        assertEquals(zip.length, new File(offlineDir(), "data/" + name).length());
        assertEquals(3, Offline.DATA.getArchiveVersion("demo"));
    }

    @Test
    public void aFileOfAnotherSizeIsKeptAsAPartAndNotInstalled() throws Exception {
        prefs().edit().putBoolean("DOWNLOAD_USER_DISCARD", true).commit();
        launch();
        final String name = "demo_" + Locales.toCode() + "_3.zip";
        final int size = fetch(FILES + name).length;
        final Updates updates = new Updates();
        // Declares one byte more than the file has, so the size check fails.
        Events.MAIN.post(new Offline.DownloadEvent(new String[]{FILES + name}, new long[]{size + 1}, null));
        waitUntil("the failure", () -> updates.failed);
        assertFalse(new File(offlineDir(), "data/" + name).exists());
        // The whole file stays as a .tmp part and is neither renamed nor installed.
        assertEquals(size, new File(offlineDir(), "data/" + name + ".tmp").length());
        assertFalse(Offline.DATA.isAvailable());
    }

    @Test
    public void aRefusedDownloadClosesItsDialogAndWritesNothing() {
        launch();
        final Bundle offer = waitForDialog(activity, "DOWNLOAD_DIALOG").getArguments();
        final String[] urls = offer.getStringArray("URLS");
        // Only the second data archive and the first map fail with 404; the first archive is
        // served.
        final String second = urls[1].substring(urls[1].lastIndexOf('/'));
        final String map = offer.getStringArray("MAP_URLS")[0];
        server.setFailure("/files" + second, 404);
        server.setFailure(map.substring(map.indexOf("/files/")), 404);
        tapIn(waitForDialog(activity, "DOWNLOAD_DIALOG").getDialog(), R.id.ok);
        waitForDialog(activity, "DOWNLOADING_DIALOG");
        waitUntil("the dialog to close by itself", () -> dialog(activity, "DOWNLOADING_DIALOG") == null);
        // The archive downloaded before the refusal is not left behind.
        final String first = urls[0].substring(urls[0].lastIndexOf('/'));
        assertEquals(200, request("offline.prod.server.example/files" + first).status);
        // The archive that arrived before the refusal is removed along with everything else.
        assertArrayEquals(new String[0], new File(offlineDir(), "data").list());
        assertArrayEquals(new String[0], new File(offlineDir(), "map").list());
        assertFalse(Offline.DATA.isAvailable());
    }

    @Test
    public void aFailedDownloadLeavesTheArchivesOfOtherBatches() {
        installThroughStartupOffer();
        final String[] installed = new File(offlineDir(), "data").list();
        final Updates updates = new Updates();
        // A download of version 9 declared at 100 bytes, which is expected to fail.
        Events.MAIN.post(new Offline.DownloadEvent(new String[]{FILES + "demo_" + Locales.toCode() + "_9.zip"}, new long[]{100}, null));
        waitUntil("the failure", () -> updates.failed);
        for (String name : installed) {
            // Every archive installed earlier must still be present after the failure.
            assertTrue(name, new File(offlineDir(), "data/" + name).exists());
        }
    }

    @Test
    public void withoutAConnectionContentMediaAndTilesComeFromTheDownload() {
        installThroughStartupOffer();
        // Every request to these hosts fails, so only the downloaded files can supply content.
        server.setFailure("prod.server.example", 500);
        server.setFailure("api.images.example", 500);
        goOffline();
        waitUntil("the offline data", () -> Version.CURRENT.getDelegate() == Offline.DATA);

        tap("Restaurants");
        waitUntil("the listing", () -> title().equals("Restaurants (6)"));
        final GoogleMap map = map();
        // MAP_TYPE_NONE hides the base map, so what the map shows comes from the offline tiles.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        tap("Crêperie du Môle");
        waitUntil("the sheet", () -> title().equals("Crêperie du Môle"));

        // The tile of the app's centre at zoom 12, as the offline tile overlay asks for it.
        final double lat = Math.toRadians(43.18);
        // Web-mercator tile numbers at zoom 12, with 4096 tiles per side: x is (3 + 180) / 360 *
        // 4096, which truncates to 2082; y for 43.18° comes to about 1502.
        final int x = (int) ((3.0 + 180) / 360 * 4096);
        final int y = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * 4096);
        final byte[] tile = OfflineMap.DATA.getTileData("demo", x, y, 12);
        assertNotNull(tile);
        // Bytes 1 to 3 of a PNG file's signature read PNG.
        assertEquals("PNG", new String(tile, 1, 3));
        // Forty tiles east lies outside the downloaded area, so no tile data is found.
        assertNull(OfflineMap.DATA.getTileData("demo", x + 40, y, 12));

        // Searching needs the network: the search fails and the sheet stays.
        final TextView search = hinted(activity.getWindow().getDecorView(), "Rechercher");
        search.setText("crêpes");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The failed search can only be seen in the TALRIRA log.
        waitUntil("the failed search", () -> ShadowLog.getLogsForTag("TALRIRA").stream()
                .anyMatch(l -> l.msg.startsWith("Failed to get item") && l.msg.contains("/search")));
        assertEquals("Crêperie du Môle", title());
    }

    @Test
    public void deleteRemovesTheOfflineDataAndOffersItAgain() {
        installThroughStartupOffer();
        // Read before deletion, for comparison with the size that the confirm dialog shows.
        final long size = Offline.DATA.getSize() + OfflineMap.DATA.getSize();
        tap("Paramètres");
        waitUntil("the settings", () -> title().equals("Paramètres"));
        tap("Delete offline data");
        final Dialog delete = waitForDialog(activity, "DELETE_DIALOG").getDialog();
        assertEquals(Sizes.format(activity.getResources(), size), ((TextView) delete.findViewById(R.id.data_size)).getText().toString());
        tapIn(delete, R.id.ok);
        final TextView notice = activity.findViewById(R.id.data_state);
        waitUntil("the data notice and the maps deleted", () -> notice.getVisibility() == View.VISIBLE && new File(offlineDir(), "map").list().length == 0);
        assertEquals(activity.getString(R.string.state_download), notice.getText().toString());
        assertFalse(Offline.DATA.isAvailable());
        assertEquals(-1, OfflineMap.DATA.getArchiveVersion("demo"));
        assertEquals(0, new File(offlineDir(), "data").list().length);
        assertEquals(0, new File(offlineDir(), "map").list().length);
        // After deletion, content comes from the network again.
        assertEquals(Online.DATA, Version.CURRENT.getDelegate());
    }

    private static TextView hinted(View view, String hint) {
        // String.valueOf turns a null hint into the text null, which never equals the hints
        // searched for.
        if (view instanceof TextView && hint.contentEquals(String.valueOf(((TextView) view).getHint()))) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final TextView found = hinted(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Records what the update check and the downloads post. */
    public static final class Updates {
        /**
         * Filled by main-thread deliveries, so plain lists are enough.
         */
        public final List<Updater.UpdateAvailableEvent> available = new ArrayList<>();
        public final List<Updater.NoUpdateAvailableEvent> none = new ArrayList<>();
        /**
         * Written from the data bus's deliveries and polled by the test thread, hence volatile;
         * the map counter's increments are also synchronized.
         */
        public volatile boolean failed = false;
        public volatile int maps = 0;

        Updates() {
            Events.MAIN.register(this);
            Events.DATA.register(this);
        }

        public void onEventMainThread(Updater.UpdateAvailableEvent e) {
            available.add(e);
        }

        public void onEventMainThread(Updater.NoUpdateAvailableEvent e) {
            none.add(e);
        }

        public void onEvent(Offline.DownloadFailedEvent e) {
            failed = true;
        }

        /**
         * A finished and a failed map download both count, so two events mean both runs have
         * ended.
         */
        public synchronized void onEvent(OfflineMap.DownloadMapDoneEvent e) {
            maps++;
        }

        public synchronized void onEvent(OfflineMap.DownloadMapFailedEvent e) {
            maps++;
        }
    }

    private void installThroughStartupOffer() {
        launch();
        final Updates updates = new Updates();
        tapIn(waitForDialog(activity, "DOWNLOAD_DIALOG").getDialog(), R.id.ok);
        awaitDownload(updates);
        assertTrue(Offline.DATA.isAvailable());
        // Unregistering keeps these events out of the Updates objects that later steps create.
        Events.MAIN.unregister(updates);
        Events.DATA.unregister(updates);
    }

    /**
     * Waits until the download dialog has closed and both runs of the map download it starts (the
     * second once the data is in) have ended. A short download can open and close the dialog
     * between two polls, so its opening is not awaited.
     */
    private void awaitDownload(Updates updates) {
        waitUntil("the download", () -> dialog(activity, "DOWNLOADING_DIALOG") == null && updates.maps == 2);
    }

    private static void goOffline() {
        final Context app = RuntimeEnvironment.getApplication();
        // Clearing the active network and broadcasting the change tells the app it is offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static File offlineDir() {
        // The data-version folder v77 under the app's files directory.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "v77/offline");
    }

    /** Makes the server publish this version of a source's data (its org.json lies outside the sandbox). */
    private void publish(String source, int version) throws Exception {
        // Follows offline().packages[source] on the server's data and sets its version field, so
        // the next check sees that version.
        final Object offline = DemoData.class.getMethod("offline").invoke(server.data());
        final Object packages = offline.getClass().getMethod("getJSONObject", String.class).invoke(offline, "packages");
        final Object data = packages.getClass().getMethod("getJSONObject", String.class).invoke(packages, source);
        data.getClass().getMethod("put", String.class, int.class).invoke(data, "version", version);
    }

    /** The last request the server received for host + path, or null. */
    private Exchange.Record request(String where) {
        Exchange.Record last = null;
        for (Exchange.Record r : server.requests()) {
            // Keeps overwriting on each match, so the last matching request wins.
            if ((r.host + r.path).equals(where)) {
                last = r;
            }
        }
        return last;
    }

    /** A file of the server, fetched as the app's downloads do (through the proxy). */
    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The map the main screen shows. */
    private GoogleMap map() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only a map whose view sits in the activity's own window counts, not one in a dialog.
            if (f instanceof SupportMapFragment && f.getView() != null && f.getView().getRootView() == activity.getWindow().getDecorView()) {
                return ((SupportMapFragment) f).getMap();
            }
        }
        return null;
    }

    private static void tapIn(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Runs what the click posts to the main thread before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
