// Part of the replacement server: a stand-in for the app's content server (prod.server.example,
// preprod.server.example), which cannot be had here. Answers /<src>/<lang>/<device><path> with
// the {status,result} envelope (protocol.md 2.1 and 3): listings filtered by search, facets and
// esTermFilter, ordered by distance and paged; sheets with the comments and photos posted to them;
// /allsheets; and the media and web pages the documents point to.
package replacement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ContentHandler implements Handler {

    static final Pattern DETAIL = Pattern.compile(".*/detail/([^/]+)");
    private static final String[] OVERVIEW_KEYS = {"type", "name", "img", "city", "neighborhood", "geolocation",
            "bordereau", "description", "start_date", "end_date", "has_coupon", "coupon_name", "subtheme"};

    /** The parameters of one content request (multipart fields, protocol.md 2.1). */
    static final class Query {
        Double lat, lng;
        String search;
        JSONObject facets = new JSONObject();
        List<JSONObject> filters = new ArrayList<>();
        int start = 0, limit = 80;
        boolean geolocAlso, all;
        String name;
        JSONArray idsSheets;

        /** No paging, no location: what the offline package holds. */
        static Query all() {
            Query q = new Query();
            q.all = true;
            return q;
        }
    }

    private final DemoData mData;

    ContentHandler(DemoData data) {
        mData = data;
    }

    @Override
    public void handle(Exchange e) throws Exception {
        String path = e.path();
        if (path.startsWith("/media/")) {
            byte[] bytes = mData.media(path.substring(7));
            if (bytes != null) {
                e.bytes(Images.contentType(path), bytes);
            }
            return;
        }
        if (path.startsWith("/pages/")) {
            String html = mData.page(path.substring(7));
            if (html != null) {
                e.text(200, "text/html; charset=UTF-8", html);
            }
            return;
        }
        String[] seg = path.split("/", 5);
        if (seg.length < 4) {
            return;
        }
        String itemPath = "/" + (seg.length > 4 ? seg[4] : "");
        if (itemPath.length() > 1 && itemPath.endsWith("/")) {
            itemPath = itemPath.substring(0, itemPath.length() - 1);
        }
        String action = e.field("action");
        if (action != null) {
            submit(e, itemPath, action);
            return;
        }
        JSONObject result = item(seg[1], itemPath, query(e));
        if (result == null) {
            e.json(404, "{\"status\":{\"success\":false,\"message\":\"no such item\"}}");
        } else {
            e.json(envelope(result));
        }
    }

    static JSONObject envelope(JSONObject result) throws JSONException {
        return new JSONObject().put("status", new JSONObject().put("success", true)).put("result", result);
    }

    private static Query query(Exchange e) throws JSONException {
        Query q = new Query();
        try {
            q.lat = e.field("lat") == null ? null : Double.valueOf(e.field("lat").trim());
            q.lng = e.field("lng") == null ? null : Double.valueOf(e.field("lng").trim());
        } catch (NumberFormatException ignore) {
            q.lat = q.lng = null;
        }
        q.search = e.b64Field("search");
        if (e.field("facets") != null && !e.field("facets").isEmpty()) {
            q.facets = new JSONObject(e.b64Field("facets"));
        }
        for (String f : e.fields("esTermFilter")) {
            q.filters.add(new JSONObject(Exchange.b64(f)));
        }
        q.start = e.field("start") == null ? 0 : Integer.parseInt(e.field("start").trim());
        q.limit = e.field("limit") == null ? 80 : Integer.parseInt(e.field("limit").trim());
        q.geolocAlso = "true".equals(e.field("geolocAlso"));
        q.name = e.b64Field("name");
        if (e.field("idsSheets") != null) {
            q.idsSheets = new JSONArray(e.b64Field("idsSheets"));
        }
        return q;
    }

    /** The result object for that source and path, or null if there is none. */
    JSONObject item(String src, String path, Query q) throws JSONException {
        Matcher m = DETAIL.matcher(path);
        JSONObject doc;
        if (m.matches()) {
            doc = sheetDetail(path, m.group(1));
        } else if ("/allsheets".equals(path)) {
            doc = allSheets(q);
        } else {
            doc = mData.resolve(src, path);
            if (doc == null && (doc = child(src, path)) == null) {
                return null;
            }
            if (!doc.has("id")) {
                doc.put("id", path);
            }
            String type = doc.optString("type");
            if ("list".equals(type) || "search".equals(type) || "closable_list".equals(type) || "aroundme".equals(type)) {
                listing(src, path, doc, q);
            } else if (doc.has("select")) {
                List<JSONObject> items = select(doc.remove("select"), q.filters);
                doc.put("content", overviews(items, "/allsheets", 0, items.size()));
            }
        }
        return doc == null ? null : (JSONObject) DemoData.resolveDates(doc);
    }

    /** An entry of its parent document's content, by id ("/settings/user_terms"), or null. */
    private JSONObject child(String src, String path) throws JSONException {
        int slash = path.lastIndexOf('/');
        String id = path.substring(slash + 1);
        JSONObject parent = slash > 0 ? mData.resolve(src, path.substring(0, slash)) : null;
        JSONArray content = parent == null ? null : parent.optJSONArray("content");
        for (int i = 0; content != null && i < content.length(); i++) {
            JSONObject c = content.optJSONObject(i);
            if (c != null && id.equals(c.optString("id"))) {
                return c.put("id", path);
            }
        }
        return null;
    }

    private JSONObject sheetDetail(String path, String id) throws JSONException {
        JSONObject s = mData.sheet(id);
        if (s == null) {
            return null;
        }
        JSONObject doc = DemoData.copy(s);
        doc.put("id", path);
        if (!doc.has("type")) {
            doc.put("type", "sheet");
        }
        summary(doc, doc);
        return doc;
    }

    private JSONObject allSheets(Query q) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; q.idsSheets != null && i < q.idsSheets.length(); i++) {
            JSONObject s = mData.sheet(q.idsSheets.optString(i));
            if (s != null) {
                items.add(s);
            }
        }
        return new JSONObject().put("id", "/allsheets").put("type", "list")
                .put("name", q.name == null ? "Sélection" : q.name).put("count", items.size())
                .put("options", new JSONArray().put("list").put("map"))
                .put("content", overviews(items, "/allsheets", 0, items.size()));
    }

    /** Fills count, content (one page), facet counts and geolocs of a listing or search. */
    private void listing(String src, String path, JSONObject doc, Query q) throws JSONException {
        int pageSize = doc.optInt("page_size", 0);
        doc.remove("page_size");
        List<JSONObject> items = select(doc.remove("select"), q.filters);
        if ("search".equals(doc.optString("type"))) {
            String search = q.search == null ? "" : q.search;
            doc.put("search", search);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject s : items) {
                if (matchesText(s, search)) {
                    found.add(s);
                }
            }
            items = found;
        }
        double[] from = q.lat != null && q.lng != null ? new double[]{q.lat, q.lng} : center(src);
        JSONArray facets = doc.optJSONArray("facets");
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject s : items) {
            boolean ok = true;
            for (int i = 0; facets != null && ok && i < facets.length(); i++) {
                JSONObject def = facets.getJSONObject(i);
                JSONObject value = q.facets.optJSONObject(def.optString("id"));
                ok = value == null || matchesFacet(def, value, s, from);
            }
            if (ok) {
                kept.add(s);
            }
        }
        for (int i = 0; facets != null && i < facets.length(); i++) {
            countChoices(facets.getJSONObject(i), items);
        }
        if (q.lat != null && q.lng != null) {
            kept.sort(Comparator.comparingDouble(s -> distance(s, from)));
        }
        int start = Math.max(0, Math.min(q.start, kept.size()));
        int limit = q.all ? kept.size() : pageSize > 0 ? Math.min(q.limit, pageSize) : q.limit;
        doc.put("count", kept.size());
        doc.put("content", overviews(kept, path, start, Math.min(kept.size(), start + limit)));
        if (q.geolocAlso || q.all) {
            JSONArray geolocs = new JSONArray();
            for (JSONObject s : kept) {
                JSONObject g = s.optJSONObject("geolocation");
                if (g != null) {
                    geolocs.put(new JSONObject().put("id", s.getString("id"))
                            .put("lat", g.getDouble("latitude")).put("lng", g.getDouble("longitude")));
                }
            }
            doc.put("geolocs", geolocs);
        }
    }

    /** Sheets matching a {"field":[values]} selection (all sheets if null) and the esTermFilters. */
    private List<JSONObject> select(Object selection, List<JSONObject> filters) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject s : mData.sheets()) {
            boolean ok = true;
            if (selection instanceof JSONObject) {
                JSONObject sel = (JSONObject) selection;
                for (Iterator<String> it = sel.keys(); ok && it.hasNext(); ) {
                    String field = it.next();
                    ok = has(s, field, strings(sel.getJSONArray(field)));
                }
            }
            for (JSONObject f : filters) {
                ok &= has(s, f.optString("field"), strings(f.optJSONArray("values")));
            }
            if (ok) {
                items.add(s);
            }
        }
        return items;
    }

    private JSONArray overviews(List<JSONObject> items, String base, int from, int to) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject s : items.subList(from, to)) {
            JSONObject copy = DemoData.copy(s);
            JSONObject o = new JSONObject().put("id", base + "/detail/" + s.getString("id"));
            for (String k : OVERVIEW_KEYS) {
                if (copy.has(k)) {
                    o.put(k, copy.get(k));
                }
            }
            if (!o.has("type")) {
                o.put("type", "sheet");
            }
            summary(copy, o);
            a.put(o);
        }
        return a;
    }

    /** comment_summary from the comments the sheet holds. */
    private static void summary(JSONObject sheet, JSONObject out) throws JSONException {
        JSONArray comments = sheet.optJSONArray("comments");
        if (comments != null && comments.length() > 0) {
            int sum = 0;
            for (int i = 0; i < comments.length(); i++) {
                sum += comments.getJSONObject(i).optInt("score", 0);
            }
            out.put("comment_summary", new JSONObject().put("count", comments.length())
                    .put("average", Math.round((float) sum / comments.length())));
        }
    }

    private static boolean matchesText(JSONObject s, String search) {
        String hay = norm(s.optString("name") + " " + s.optString("description"));
        for (String term : norm(search).trim().split("\\s+")) {
            if (!term.isEmpty() && !hay.contains(term)) {
                return false;
            }
        }
        return true;
    }

    private static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** Whether a sheet passes one facet value as the app writes it (ListingBuilder writeValue). */
    private static boolean matchesFacet(JSONObject def, JSONObject value, JSONObject s, double[] from) throws JSONException {
        String type = def.optString("type");
        String field = def.optString("field", def.optString("id"));
        boolean distance = "distance".equals(def.optString("displayAs"));
        Object v = value.opt("values");
        switch (type) {
            case "checkboxes":
            case "check":
            case "avis_checkboxes":
            case "radio":
                return !(v instanceof JSONArray) || has(s, field, strings((JSONArray) v));
            case "expandable_checkboxes": {
                if (v instanceof JSONArray && !has(s, field, strings((JSONArray) v))) {
                    return false;
                }
                JSONObject subValues = value.optJSONObject("subValues");
                JSONObject sub = subValues == null ? null : subValues.optJSONObject(String.valueOf(s.opt(field)));
                JSONObject subDef = sub == null ? null : subFacet(def, String.valueOf(s.opt(field)));
                JSONObject subValue = subDef == null ? null : sub.optJSONObject(subDef.optString("id"));
                return subValue == null || matchesFacet(subDef, subValue, s, from);
            }
            case "daterange":
            case "date_range": {
                JSONObject r = value.optJSONObject("values");
                String start = DemoData.date(s.optString("start_date", null));
                String end = DemoData.date(s.optString("end_date", start));
                return r == null || start != null && start.compareTo(r.optString("end", "9999")) <= 0
                        && end.compareTo(r.optString("start", "0000")) >= 0;
            }
            default: {
                double n = distance ? distance(s, from) : s.optDouble(field, Double.NaN);
                if (v instanceof JSONObject) {
                    JSONObject r = (JSONObject) v;
                    return !Double.isNaN(n) && n >= r.optDouble("min", Double.NEGATIVE_INFINITY)
                            && n <= r.optDouble("max", Double.POSITIVE_INFINITY);
                }
                return !(v instanceof Number) || !Double.isNaN(n) && n <= ((Number) v).doubleValue();
            }
        }
    }

    private static JSONObject subFacet(JSONObject def, String key) {
        JSONArray choices = def.optJSONArray("choices");
        for (int i = 0; choices != null && i < choices.length(); i++) {
            JSONObject c = choices.optJSONObject(i);
            if (c != null && key.equals(c.optString("key")) && c.optJSONArray("subValues") != null) {
                return c.optJSONArray("subValues").optJSONObject(0);
            }
        }
        return null;
    }

    /** Sets each choice's count to the number of sheets holding its key. */
    private static void countChoices(JSONObject def, List<JSONObject> items) throws JSONException {
        JSONArray choices = def.optJSONArray("choices");
        String field = def.optString("field", def.optString("id"));
        for (int i = 0; choices != null && i < choices.length(); i++) {
            JSONObject c = choices.getJSONObject(i);
            List<JSONObject> with = new ArrayList<>();
            for (JSONObject s : items) {
                if (has(s, field, Collections.singleton(c.optString("key")))) {
                    with.add(s);
                }
            }
            c.put("count", with.size());
            JSONArray sub = c.optJSONArray("subValues");
            if (sub != null && sub.optJSONObject(0) != null) {
                countChoices(sub.getJSONObject(0), with);
            }
        }
    }

    /** Whether the sheet's field (a value or an array of values) holds one of the values. */
    static boolean has(JSONObject s, String field, Collection<String> values) {
        Object v = s.opt(field);
        if (v instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                if (values.contains(((JSONArray) v).optString(i))) {
                    return true;
                }
            }
            return false;
        }
        return v != null && values.contains(String.valueOf(v));
    }

    private static Set<String> strings(JSONArray a) {
        Set<String> set = new HashSet<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            set.add(a.optString(i));
        }
        return set;
    }

    /** The app's centre (root metadata.app.geolocation), for distances without a request location. */
    private double[] center(String src) {
        JSONObject root = mData.resolve(mData.appSource(), "/");
        JSONObject app = root == null || root.optJSONObject("metadata") == null ? null : root.optJSONObject("metadata").optJSONObject("app");
        JSONObject g = app == null ? null : app.optJSONObject("geolocation");
        return g == null ? null : new double[]{g.optDouble("latitude"), g.optDouble("longitude")};
    }

    /** Metres from a point to the sheet; sheets without a place are infinitely far. */
    static double distance(JSONObject s, double[] from) {
        JSONObject g = s.optJSONObject("geolocation");
        if (g == null || from == null) {
            return Double.POSITIVE_INFINITY;
        }
        double la1 = Math.toRadians(from[0]), la2 = Math.toRadians(g.optDouble("latitude"));
        double dla = la2 - la1, dlo = Math.toRadians(g.optDouble("longitude") - from[1]);
        double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** postComment, postAudioComment, postPhoto: kept on the sheet (or route), shown by later reads. */
    private void submit(Exchange e, String path, String action) throws Exception {
        Matcher m = DETAIL.matcher(path);
        String id = e.field("sheet_id") != null ? e.b64Field("sheet_id") : m.matches() ? m.group(1) : null;
        boolean ok = false;
        // A route is no sheet: comments on it are kept on its document.
        String target = id == null || mData.sheet(id) != null ? id : mData.document(path) != null ? path : null;
        if (target != null) {
            if ("postComment".equals(action) || "postAudioComment".equals(action)) {
                JSONObject c = new JSONObject()
                        .put("date", e.field("date") == null ? DemoData.date("today") : e.b64Field("date"))
                        .put("title", e.b64Field("title")).put("author", e.b64Field("author"))
                        .put("score", Integer.parseInt(e.field("score") == null ? "0" : e.b64Field("score").trim()));
                if ("postComment".equals(action)) {
                    c.put("message", e.b64Field("comment"));
                } else if (e.bytesField("audio") != null) {
                    c.put("urlAudio", "http://" + e.host() + "/media/" + mData.addUpload("aif", e.bytesField("audio")));
                }
                ok = mData.append(target, "comments", c);
            } else if ("postPhoto".equals(action) && mData.sheet(target) != null && e.bytesField("photo") != null) {
                JSONObject s = mData.sheet(id);
                synchronized (mData) {
                    if (s.optJSONArray("pictures") == null && s.optJSONObject("img") != null) {
                        mData.append(id, "pictures", new JSONObject().put("url", s.getJSONObject("img").getString("url")));
                    }
                }
                String url = "http://" + e.host() + "/media/" + mData.addUpload("jpg", e.bytesField("photo"));
                ok = mData.append(id, "pictures", new JSONObject().put("url", url).put("author", e.b64Field("author")));
            }
        }
        e.json(new JSONObject().put("status", new JSONObject().put("success", ok)).put("result", new JSONObject()));
    }
}
