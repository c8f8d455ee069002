// Part of the replacement server: a stand-in for the app's back-end servers, which cannot be had
// here. The demo data set (a made-up seaside resort) read from stubs/server/data, plus what the
// app posts (comments, photos). Tests may read and tweak it.
package replacement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DemoData {

    private static final Pattern TODAY = Pattern.compile("today([+-]\\d+)?");

    private final File mDir;
    private JSONObject mDocuments;
    private final Map<String, JSONObject> mSheets = new LinkedHashMap<>();
    private final Map<String, byte[]> mUploads = new HashMap<>();
    private JSONObject mOffline;
    private JSONObject mNotifications;
    private JSONObject mBeacons;

    DemoData(File dir) {
        mDir = dir;
        reset();
    }

    /** Reloads the data set from disk, dropping every tweak and everything posted. */
    public synchronized void reset() {
        try {
            mDocuments = new JSONObject(read("documents.json"));
            JSONObject sheets = new JSONObject(read("sheets.json"));
            mSheets.clear();
            JSONArray list = sheets.getJSONArray("sheets");
            for (int i = 0; i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                mSheets.put(s.getString("id"), s);
            }
            generate(sheets.getJSONObject("generated"));
            mOffline = new JSONObject(read("offline.json"));
            mNotifications = new JSONObject(read("notifications.json"));
            mBeacons = new JSONObject(read("beacons.json"));
            mUploads.clear();
        } catch (JSONException | IOException e) {
            throw new RuntimeException("bad data set in " + mDir, e);
        }
    }

    /** Sheets built from a template: id, name, place and dates follow from the number n. */
    private void generate(JSONObject t) throws JSONException {
        JSONArray themes = t.getJSONArray("themes");
        JSONArray center = t.getJSONArray("center");
        int first = t.getInt("first_id");
        for (int n = 1; n <= t.getInt("count"); n++) {
            JSONObject theme = themes.getJSONObject((n - 1) % themes.length());
            String name = theme.getString("name") + " n°" + n;
            JSONObject s = new JSONObject();
            s.put("id", String.valueOf(first + n - 1));
            s.put("type", "sheet");
            s.put("name", name);
            s.put("bordereau", t.getString("bordereau"));
            s.put("city", t.getString("city"));
            s.put("theme", theme.getString("key"));
            s.put("description", t.getString("description").replace("{name}", name).replace("{n}", String.valueOf(n)));
            s.put("img", new JSONObject().put("url", t.getString("img").replace("{theme}", theme.getString("key"))));
            s.put("geolocation", new JSONObject()
                    .put("latitude", center.getDouble(0) + 0.003 * ((n * 7) % 11 - 5))
                    .put("longitude", center.getDouble(1) + 0.004 * ((n * 5) % 9 - 4)));
            int day = (n - 1) % 30;
            s.put("start_date", "today+" + day);
            s.put("end_date", "today+" + (day + n % 3));
            s.put("price", (n % 4) * 5);
            if (n % 2 == 0) {
                s.put("zone", t.getString("zone"));
            }
            mSheets.put(s.getString("id"), s);
        }
    }

    /** The app's source (the data set's own name for itself). */
    public String appSource() {
        return mOffline.optString("app", "demo");
    }

    /** The stored document under that key ("/", "/home", "port:/"...), live: edits show at once. */
    public synchronized JSONObject document(String key) {
        return mDocuments.optJSONObject(key);
    }

    /** Adds or replaces a document ("src:/path" for one source only, "/path" for all). */
    public synchronized void putDocument(String key, JSONObject doc) {
        try {
            mDocuments.put(key, doc);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized void removeDocument(String key) {
        mDocuments.remove(key);
    }

    /**
     * A copy of the document for that source and path: "src:/path" first, then "/path". A
     * document with "$extends": key starts from a copy of that document.
     */
    public synchronized JSONObject resolve(String source, String path) {
        String key = mDocuments.has(source + ":" + path) ? source + ":" + path : path;
        return mDocuments.has(key) ? expand(key, 0) : null;
    }

    private JSONObject expand(String key, int depth) {
        try {
            JSONObject doc = copy(mDocuments.getJSONObject(key));
            String base = (String) doc.remove("$extends");
            if (base == null || depth > 4 || !mDocuments.has(base)) {
                return doc;
            }
            JSONObject result = expand(base, depth + 1);
            for (Iterator<String> it = doc.keys(); it.hasNext(); ) {
                String k = it.next();
                result.put(k, doc.get(k));
            }
            return result;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** The sheet with that id ("101"), live: edits show at once. */
    public synchronized JSONObject sheet(String id) {
        return mSheets.get(id);
    }

    /** Every sheet, in data order (base sheets, then the generated ones). */
    public synchronized List<JSONObject> sheets() {
        return new ArrayList<>(mSheets.values());
    }

    /**
     * Appends to an array of a sheet ("comments", "pictures"), or else of the document under that
     * key; false if there is neither.
     */
    public synchronized boolean append(String sheetId, String key, JSONObject value) {
        JSONObject s = mSheets.containsKey(sheetId) ? mSheets.get(sheetId) : mDocuments.optJSONObject(sheetId);
        if (s == null) {
            return false;
        }
        try {
            JSONArray a = s.optJSONArray(key);
            if (a == null) {
                s.put(key, a = new JSONArray());
            }
            a.put(value);
            return true;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Keeps posted bytes; returns their media name ("uploads/3.jpg"). */
    public synchronized String addUpload(String ext, byte[] bytes) {
        String name = "uploads/" + (mUploads.size() + 1) + "." + ext;
        mUploads.put(name, bytes);
        return name;
    }

    /** The bytes of /media/<name>: an upload, a file of data/media, or a generated placeholder. */
    public byte[] media(String name) {
        synchronized (this) {
            if (mUploads.containsKey(name)) {
                return mUploads.get(name);
            }
        }
        File f = new File(new File(mDir, "media"), name);
        if (!name.contains("..") && f.isFile()) {
            try {
                return Files.readAllBytes(f.toPath());
            } catch (IOException e) {
                return null;
            }
        }
        return Images.placeholder(name);
    }

    /** The text of data/pages/<name>, or null. */
    public String page(String name) {
        File f = new File(new File(mDir, "pages"), name);
        try {
            return name.contains("..") || !f.isFile() ? null : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** offline.json: package versions and map dates by source. */
    public synchronized JSONObject offline() {
        return mOffline;
    }

    /** notifications.json: notification lists by source. */
    public synchronized JSONObject notifications() {
        return mNotifications;
    }

    /** beacons.json: the beacon API's accounts (login to password) and its beacons with their actions. */
    public synchronized JSONObject beacons() {
        return mBeacons;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(mDir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** "today", "today+3", "today-1" as yyyy-MM-dd; any other text unchanged. */
    public static String date(String s) {
        Matcher m = s == null ? null : TODAY.matcher(s);
        if (m == null || !m.matches()) {
            return s;
        }
        return LocalDate.now().plusDays(m.group(1) == null ? 0 : Long.parseLong(m.group(1).replace("+", ""))).toString();
    }

    /** Replaces every "today[+-n]" string in a JSON tree, in place. */
    static Object resolveDates(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = o.get(k);
                o.put(k, v instanceof String ? date((String) v) : resolveDates(v));
            }
        } else if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            for (int i = 0; i < a.length(); i++) {
                Object v = a.get(i);
                a.put(i, v instanceof String ? date((String) v) : resolveDates(v));
            }
        }
        return json;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
