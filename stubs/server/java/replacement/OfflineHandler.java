// Part of the replacement server: a stand-in for the app's offline package and map servers
// (offline.<content host>, carto.<content host>), which cannot be had here. latest.php publishes a
// package built from the data set (protocol.md 2.3: data/<b64(path)> entries holding the content
// envelopes, medias/<b64(url)> entries holding the pictures), with a diff from the version before
// it, or an MBTiles map; /files/<name> serves it with its exact size and honours Range requests.
package replacement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class OfflineHandler implements Handler {

    /** The sheet field the zone esTermFilter names (R.string.zone_filter_id). */
    static final String ZONE_FIELD = "zone";

    private static final Pattern ZIP = Pattern.compile("(.+)_[a-z]{2}_\\d+\\.zip");
    private static final Pattern MAP = Pattern.compile("(.+)_[0-9-]+\\.mbtiles");

    private final DemoData mData;
    private final ContentHandler mContent;
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();

    OfflineHandler(DemoData data, ContentHandler content) {
        mData = data;
        mContent = content;
    }

    @Override
    public void handle(Exchange e) throws Exception {
        boolean carto = e.host().startsWith("carto.");
        if (e.path().endsWith("/latest.php")) {
            String apps = e.query("app") == null ? "" : e.query("app");
            String lang = e.query("lang") == null ? "fr" : e.query("lang");
            JSONObject reply = new JSONObject();
            for (String src : apps.split(",")) {
                if (!src.isEmpty()) {
                    reply.put(src, carto ? publishMap(e.host(), src) : publishPackage(e.host(), src, lang));
                }
            }
            e.json(reply);
        } else if (e.path().startsWith("/files/")) {
            String name = e.path().substring(7);
            byte[] file = mFiles.get(name);
            Matcher z = ZIP.matcher(name), m = MAP.matcher(name);
            if (file == null && (carto ? m.matches() : z.matches())) {
                file = carto ? map() : zip(z.group(1));
                mFiles.put(name, file);
            }
            if (file != null) {
                e.bytes(Images.contentType(name), file);
            }
        }
    }

    /** {"version","url","size","diffs"} for a source; version 0 when the data set has no package for it. */
    private JSONObject publishPackage(String host, String src, String lang) throws Exception {
        JSONObject p = mData.offline().getJSONObject("packages").optJSONObject(src);
        if (p == null) {
            return new JSONObject().put("version", 0).put("url", "").put("size", 0).put("diffs", new JSONArray());
        }
        String name = src + "_" + lang + "_" + p.getInt("version") + ".zip";
        byte[] zip = zip(src);
        mFiles.put(name, zip);
        JSONArray diffs = new JSONArray();
        int to = p.getInt("version");
        if (to > 1) {
            // The data set keeps no history, so the diff carries every entry; the app lays its
            // entries over those of the older archive.
            String diff = src + "_" + lang + "_diff_" + (to - 1) + "_" + to + ".zip";
            mFiles.put(diff, zip);
            diffs.put(new JSONObject().put("from", to - 1).put("to", to).put("url", "http://" + host + "/files/" + diff).put("size", zip.length));
        }
        return new JSONObject().put("version", to).put("url", "http://" + host + "/files/" + name)
                .put("size", zip.length).put("diffs", diffs);
    }

    /** {"url","size","date"} for a source; an empty url when the data set has no map for it. */
    private JSONObject publishMap(String host, String src) throws Exception {
        String date = mData.offline().getJSONObject("maps").optString(src, "");
        if (date.isEmpty()) {
            return new JSONObject().put("url", "").put("size", 0).put("date", "");
        }
        String name = src + "_" + date + ".mbtiles";
        byte[] map = map();
        mFiles.put(name, map);
        return new JSONObject().put("url", "http://" + host + "/files/" + name).put("size", map.length).put("date", date);
    }

    private JSONObject app() {
        JSONObject root = mData.resolve(mData.appSource(), "/");
        return root.optJSONObject("metadata").optJSONObject("app");
    }

    /** The map of the app's area (geolocation +- geoextent / 2). */
    private byte[] map() {
        JSONObject app = app();
        JSONObject g = app.optJSONObject("geolocation"), x = app.optJSONObject("geoextent");
        double lat = g.optDouble("latitude"), lng = g.optDouble("longitude");
        double dlat = x.optDouble("delta_latitude") / 2, dlng = x.optDouble("delta_longitude") / 2;
        int min = mData.offline().optInt("map_min_zoom", 10), max = mData.offline().optInt("map_max_zoom", 13);
        Map<String, String> meta = new LinkedHashMap<>();
        meta.put("name", app.optString("app_name"));
        meta.put("type", "baselayer");
        meta.put("version", "1");
        meta.put("description", "Demo map");
        meta.put("format", "png");
        meta.put("bounds", (lng - dlng) + "," + (lat - dlat) + "," + (lng + dlng) + "," + (lat + dlat));
        meta.put("minzoom", String.valueOf(min));
        meta.put("maxzoom", String.valueOf(max));
        return MbTiles.build(lat - dlat, lng - dlng, lat + dlat, lng + dlng, min, max, meta);
    }

    /** Every item reachable from the source's root, whole (no paging), and the media they name. */
    byte[] zip(String src) throws Exception {
        ContentHandler.Query q = ContentHandler.Query.all();
        JSONArray zones = app().optJSONArray("zones");
        for (int i = 0; zones != null && i < zones.length(); i++) {
            JSONObject zone = zones.getJSONObject(i);
            if (src.equals(zone.optString("label")) && zone.has("esTermValue")) {
                q.filters.add(new JSONObject().put("field", ZONE_FIELD).put("values", new JSONArray().put(zone.getString("esTermValue"))));
            }
        }
        Map<String, JSONObject> docs = new LinkedHashMap<>();
        Deque<String> todo = new ArrayDeque<>();
        todo.add("/");
        while (!todo.isEmpty()) {
            String path = todo.poll();
            JSONObject doc = docs.containsKey(path) ? null : mContent.item(src, path, q);
            if (doc != null) {
                docs.put(path, doc);
                // Search needs the network in the app; its results are not followed.
                if (!"search".equals(doc.optString("type"))) {
                    links(doc, todo);
                }
            }
        }
        Set<String> urls = new TreeSet<>();
        for (JSONObject doc : docs.values()) {
            urls(doc, urls);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            for (Map.Entry<String, JSONObject> d : docs.entrySet()) {
                String name = "/".equals(d.getKey()) ? "root" : d.getKey().substring(1);
                put(zip, "data/" + Exchange.b64Encode(name), ContentHandler.envelope(d.getValue()).toString().getBytes(StandardCharsets.UTF_8));
            }
            for (String url : urls) {
                String path = new URI(url).getPath();
                byte[] bytes = path.startsWith("/media/") ? mData.media(path.substring(7))
                        : mData.page(path.substring(7)) == null ? null : mData.page(path.substring(7)).getBytes(StandardCharsets.UTF_8);
                if (bytes != null) {
                    put(zip, "medias/" + Exchange.b64Encode(url), bytes);
                }
            }
        }
        return bos.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(1704067200000L);
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }

    /** Item ids under "content" arrays, and route media ids (as /allsheets/detail/<id>). */
    private static void links(Object json, Deque<String> todo) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONArray a = o.optJSONArray(k);
                for (int i = 0; a != null && i < a.length(); i++) {
                    String id = a.optJSONObject(i) == null ? "" : a.getJSONObject(i).optString("id");
                    if ("content".equals(k) && id.startsWith("/")) {
                        todo.add(id);
                    } else if ("medias".equals(k) && !id.isEmpty() && !id.contains("/")) {
                        todo.add("/allsheets/detail/" + id);
                    }
                }
                links(o.get(k), todo);
            }
        } else if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                links(((JSONArray) json).get(i), todo);
            }
        }
    }

    /** The http URLs of /media/ and /pages/ files named anywhere in a document. */
    private static void urls(Object json, Set<String> out) throws JSONException {
        if (json instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) json).keys(); it.hasNext(); ) {
                urls(((JSONObject) json).get(it.next()), out);
            }
        } else if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                urls(((JSONArray) json).get(i), out);
            }
        } else if (json instanceof String && ((String) json).matches("http://[^/]+/(media|pages)/.+")) {
            out.add((String) json);
        }
    }
}
