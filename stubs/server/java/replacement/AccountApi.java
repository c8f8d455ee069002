// Part of the replacement server: a stand-in for the app's account API (api.example,
// api.staging.example), which cannot be had here. Written from the app's callers (notes/protocol.md
// 2.5): the sign-in web forms and their session cookie, the user and avatar, bookmark and analytics
// events, location events, plannings, tickets and their PDF files, alerts, social status, chat
// contacts, blacklist, reports and messages, weather. State is held in memory, seeded from
// stubs/server/data/account/seed.json; app calls need the side menu's api_login/api_password as
// Basic auth, user calls also the session cookie (403 without a valid one).
package replacement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AccountApi implements Handler {

    /** The session cookie the sign-in forms set. */
    static final String SESSION = "session";
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ";
    private static final Pattern SEED_DATE = Pattern.compile("today([+-]\\d+)? (\\d\\d):(\\d\\d)");
    private static final Pattern TICKET_FILE = Pattern.compile("/myaccount/files/centrals/([^/]+)/tickets/([^/]+)");
    private static final String OBJECTS = "/myaccount/objecttypes/";
    private static final String SOCIAL = OBJECTS + "socialStatus/objects";
    private static final List<String> ALERT_TYPES = List.of("safety", "signage", "positioning", "roadwork");

    private final DemoData mData;
    private JSONObject mState;
    private final Map<String, String> mSessions = new HashMap<>();
    private final Map<String, byte[]> mAvatars = new HashMap<>();
    private final Map<String, JSONObject> mDownloads = new HashMap<>();

    AccountApi(DemoData data) {
        mData = data;
        reset();
    }

    /** Reloads the seed, dropping sessions and everything received. */
    public synchronized void reset() {
        try {
            mState = new JSONObject(new String(Files.readAllBytes(new File(ReplacementServer.dataDir(), "account/seed.json").toPath()), StandardCharsets.UTF_8));
            resolve(mState, center());
        } catch (JSONException | IOException e) {
            throw new RuntimeException("bad account seed", e);
        }
        mSessions.clear();
        mAvatars.clear();
        mDownloads.clear();
    }

    /** For tests: copies of what is held under kind: users, alerts, messages, events, reports, registrations, posts. */
    public synchronized List<JSONObject> stored(String kind) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = mState.optJSONArray(kind);
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(DemoData.copy(a.optJSONObject(i)));
        }
        return list;
    }

    /** Appends to a kind, first dropping the entries whose key holds one of the replaced values. */
    synchronized void store(String kind, JSONObject o, String key, String... replaced) {
        JSONArray a = mState.optJSONArray(kind);
        for (int i = a.length() - 1; i >= 0; i--) {
            if (Arrays.asList(replaced).contains(a.optJSONObject(i).optString(key, null))) {
                a.remove(i);
            }
        }
        a.put(o);
    }

    synchronized JSONObject seed() {
        return mState;
    }

    /** The user with that e-mail address and password, or null. */
    synchronized JSONObject login(String email, String password) {
        JSONObject u = find("email", email);
        return u != null && u.optString("password").equals(password) ? u : null;
    }

    /** The app's centre: the side menu's geolocation, else the seed's. */
    synchronized double[] center() {
        JSONObject g = app() == null ? null : app().optJSONObject("geolocation");
        if (g != null && g.has("latitude")) {
            return new double[]{g.optDouble("latitude"), g.optDouble("longitude")};
        }
        JSONArray c = mState.optJSONArray("center");
        return new double[]{c.optDouble(0), c.optDouble(1)};
    }

    /** The side menu's metadata.app of the app's own source, which holds the api_* values. */
    private JSONObject app() {
        JSONObject root = mData.resolve(mData.appSource(), "/");
        JSONObject meta = root == null ? null : root.optJSONObject("metadata");
        return meta == null ? null : meta.optJSONObject("app");
    }

    @Override
    public synchronized void handle(Exchange e) throws Exception {
        String p = e.path(), m = e.method();
        if (p.startsWith("/myaccount/forms/offline/") || p.matches("/myaccount/(activate|recovery|confirmation|login_success)")) {
            forms(e, p.substring(p.lastIndexOf('/') + 1));
            return;
        }
        if (p.startsWith("/myaccount/files/avatars/")) {
            String name = p.substring(p.lastIndexOf('/') + 1);
            e.bytes("image/jpeg", mAvatars.containsKey(name) ? mAvatars.get(name) : mData.media("avatars/" + name));
            return;
        }
        if (p.startsWith("/myaccount/files/download/")) {
            JSONObject t = mDownloads.get(p.substring(p.lastIndexOf('/') + 1).replace(".pdf", ""));
            if (t != null) {
                String when = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(time(t.optString("show_datetime"))));
                e.bytes("application/pdf", pdf(t.optString("name"), when, "Billet " + t.optString("ticket_id") + " - " + t.optString("price", "0") + " EUR"));
            }
            return;
        }
        String auth = app() == null ? null : app().optString("api_login") + ":" + app().optString("api_password");
        if (auth == null || !("Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8))).equals(e.header("Authorization"))) {
            e.json(401, error("bad API credentials"));
            return;
        }
        Object json;
        try {
            json = e.body().length == 0 || e.parts().size() > 0 ? new JSONObject() : new JSONTokener(new String(e.body(), StandardCharsets.UTF_8)).nextValue();
        } catch (JSONException ex) {
            e.json(400, error("bad JSON"));
            return;
        }
        JSONObject b = json instanceof JSONObject ? (JSONObject) json : new JSONObject();
        JSONObject u = user(e);
        if (p.startsWith("/content/meteos/langs/") && "GET".equals(m)) {
            weather(e, p.substring(22));
        } else if (p.equals(OBJECTS + "alert/objects") && "GET".equals(m)) {
            JSONArray list = new JSONArray();
            JSONArray alerts = mState.getJSONArray("alerts");
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject a = DemoData.copy(alerts.getJSONObject(i));
                a.remove("close_requests");
                JSONObject by = find("id", a.optString("user_id"));
                a.put("parameters_user", by == null ? new JSONObject() : new JSONObject().put("firstname", by.optString("firstname"))
                        .put("lastname", by.optString("lastname")).put("avatar", avatar(by, e)));
                list.put(a);
            }
            e.json(list);
        } else if (p.equals("/myaccount/events") && "POST".equals(m)) {
            if (!"LOCATION".equals(b.optString("event_type")) || b.optJSONObject("coordinates") == null) {
                e.json(400, error("LOCATION event with coordinates expected"));
                return;
            }
            if (u != null && u.getString("id").equals(b.optString("user_id"))) {
                u.put("coordinates", b.getJSONObject("coordinates"));
            }
            mState.getJSONArray("events").put(b.put("received", now()));
            e.json(new JSONObject());
        } else if (p.equals("/myaccount/bulks/events") && "POST".equals(m)) {
            bulk(e, json, u);
        } else if (p.startsWith("/myaccount/")) {
            if (u == null) {
                e.json(403, error("no valid session"));
                return;
            }
            u.put("last_activity", now());
            if (b.optJSONObject("coordinates") != null) {
                u.put("coordinates", b.getJSONObject("coordinates"));
            }
            userCall(e, m, p, b, u);
        }
    }

    private void userCall(Exchange e, String m, String p, JSONObject b, JSONObject u) throws Exception {
        String id = u.getString("id");
        Matcher ticket = TICKET_FILE.matcher(p);
        if (p.equals("/myaccount/user") && "POST".equals(m)) {
            u.put("device", new JSONObject().put("device_uuid", b.optString("device_uuid")).put("device_type", b.optString("device_type"))
                    .put("push_uuid", b.optString("push_uuid")));
            e.json(profile(u, e));
        } else if (p.equals("/myaccount/user") && "PUT".equals(m)) {
            JSONObject other = find("email", b.optString("email", null));
            if (b.has("id") && !id.equals(b.optString("id")) || other != null && other != u) {
                e.json(409, error("id or e-mail address of another user"));
                return;
            }
            for (String k : new String[]{"firstname", "lastname", "email"}) {
                if (b.optString(k, null) != null) {
                    u.put(k, b.getString(k));
                }
            }
            if (b.has("avatar")) {
                u.put("avatar", "");
            }
            u.put("updated", time(b.optString("updated")) > 0 ? b.getString("updated") : now());
            e.json(profile(u, e));
        } else if (p.equals("/myaccount/signout") && "POST".equals(m)) {
            mSessions.remove(e.cookies().get(SESSION));
            e.json(new JSONObject());
        } else if (p.equals("/myaccount/user/upload/avatar") && "POST".equals(m)) {
            byte[] image = e.bytesField("avatarUpload");
            if (image == null || image.length == 0) {
                e.json(400, error("avatarUpload part expected"));
                return;
            }
            String name = id + "-" + (mAvatars.size() + 1) + ".jpg";
            mAvatars.put(name, image);
            e.json(profile(u.put("avatar", name).put("updated", now()), e));
        } else if (p.equals("/myaccount/events/bookmark/actions/add") && "GET".equals(m)) {
            JSONArray list = new JSONArray(), ids = u.getJSONArray("bookmarks");
            for (int i = 0; i < ids.length(); i++) {
                list.put(new JSONObject().put("destination_id", app().optString("api_destination_id")).put("user_id", id)
                        .put("event_type", "bookmark").put("action", "add").put("object_type", "sheet").put("object_id", ids.getString(i)));
            }
            e.json(list);
        } else if (p.equals(OBJECTS + "planning/objects") && "GET".equals(m)) {
            e.json(u.getJSONArray("plannings"));
        } else if (p.equals(OBJECTS + "ticket/objects") && "GET".equals(m)) {
            e.json(u.getJSONArray("tickets"));
        } else if (ticket.matches() && "GET".equals(m)) {
            JSONArray tickets = u.getJSONArray("tickets");
            for (int i = 0; i < tickets.length(); i++) {
                JSONObject t = tickets.getJSONObject(i);
                if (t.optString("central").equals(ticket.group(1)) && t.optString("ticket_id").equals(ticket.group(2))) {
                    String token = UUID.randomUUID().toString();
                    mDownloads.put(token, t);
                    e.json(new JSONObject().put("downloadUrl", "http://" + e.host() + "/myaccount/files/download/" + token + ".pdf"));
                    return;
                }
            }
        } else if (p.equals(OBJECTS + "alert/objects") && "POST".equals(m)) {
            JSONObject at = b.optJSONObject("alert_coordinates");
            if (b.optString("uuid").isEmpty() || b.optString("message").trim().isEmpty() || !ALERT_TYPES.contains(b.optString("alert_type"))
                    || at == null || !at.has("latitude") || !at.has("longitude")) {
                e.json(400, error("uuid, message, alert_type and alert_coordinates expected"));
            } else if (find("alerts", "uuid", b.getString("uuid")) != null) {
                e.json(409, error("alert exists"));
            } else {
                JSONObject a = new JSONObject().put("uuid", b.getString("uuid")).put("user_id", id).put("message", b.getString("message"))
                        .put("alert_type", b.getString("alert_type")).put("published", b.optBoolean("published", true))
                        .put("created", now()).put("alert_coordinates", at);
                mState.getJSONArray("alerts").put(a);
                e.json(new JSONObject().put("uuid", a.getString("uuid")));
            }
        } else if (p.equals(OBJECTS + "alert/moderate") && "POST".equals(m)) {
            e.json(new JSONObject().put("result", moderate(find("alerts", "uuid", b.optString("uuid")), id, b.optString("action"))));
        } else if (p.equals(SOCIAL) && "GET".equals(m)) {
            JSONObject s = u.optJSONObject("social");
            e.json(s == null ? new JSONArray() : new JSONArray().put(DemoData.copy(s).put("user_id", id).put("is_deleted", false)));
        } else if (p.equals(SOCIAL) && "POST".equals(m) || p.startsWith(SOCIAL + "/") && "PUT".equals(m)) {
            JSONObject s = u.optJSONObject("social");
            if ("POST".equals(m)) {
                if (b.optString("uuid").isEmpty()) {
                    e.json(400, error("uuid expected"));
                    return;
                }
                s = new JSONObject().put("uuid", b.getString("uuid")).put("status", "").put("pro_advisor", s != null && s.optBoolean("pro_advisor"));
            } else if (s == null || !p.equals(SOCIAL + "/" + s.optString("uuid"))) {
                return;
            }
            s.put("status", b.optString("status", s.optString("status"))).put("visibility", b.optBoolean("visibility", s.optBoolean("visibility")))
                    .put("share_location", b.optBoolean("share_location", s.optBoolean("share_location")))
                    .put("updated", time(b.optString("updated")) > 0 ? b.getString("updated") : now());
            u.put("social", s);
            e.json(DemoData.copy(s).put("user_id", id));
        } else if (p.equals("/myaccount/chat/contacts") && "POST".equals(m)) {
            contacts(e, b, u);
        } else if (p.startsWith("/myaccount/user/blacklist/") && ("POST".equals(m) || "DELETE".equals(m))) {
            String other = p.substring(26);
            if (find("id", other) != null && !other.equals(id)) {
                JSONArray list = u.getJSONArray("blacklist");
                for (int i = list.length() - 1; i >= 0; i--) {
                    if (other.equals(list.getString(i))) {
                        list.remove(i);
                    }
                }
                if ("POST".equals(m)) {
                    list.put(other);
                }
                e.json(new JSONObject());
            }
        } else if (p.equals(OBJECTS + "userReport/objects") && "POST".equals(m)) {
            if (find("id", b.optString("userToBan")) != null) {
                mState.getJSONArray("reports").put(new JSONObject().put("user_id", id).put("userToBan", b.getString("userToBan")).put("created", now()));
                e.json(new JSONObject());
            }
        } else if (p.equals("/myaccount/chat/messages") && "POST".equals(m)) {
            JSONObject to = find("id", b.optString("to"));
            if (to == null || b.optString("message").trim().isEmpty()) {
                e.json(400, error("to and message expected"));
            } else if (contains(to.getJSONArray("blacklist"), id)) {
                e.json(403, error("blocked by the recipient"));
            } else {
                String key = key(id, to.getString("id"));
                mState.getJSONArray("messages").put(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("conversation_key", key)
                        .put("from", id).put("to", to.getString("id")).put("message", b.getString("message")).put("created", now()).put("read", false));
                e.json(new JSONObject().put("conversation_key", key));
            }
        } else if (p.equals(OBJECTS + "message/objects/history") && "POST".equals(m)) {
            String other = b.optString("user_to");
            if (find("id", other) == null) {
                e.json(400, error("user_to expected"));
                return;
            }
            JSONArray list = new JSONArray(), messages = mState.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject msg = messages.getJSONObject(i);
                if (key(id, other).equals(key(msg.optString("from"), msg.optString("to")))) {
                    if (id.equals(msg.optString("to"))) {
                        msg.put("read", true);
                    }
                    list.put(new JSONObject().put("user_id", id).put("from", msg.optString("from")).put("to", msg.optString("to"))
                            .put("message", msg.optString("message")).put("is_deleted", msg.optBoolean("is_deleted")).put("created", msg.optString("created"))
                            .put("conversation_key", key(id, other)));
                }
            }
            e.json(list);
        }
    }

    /** Bookmark (user session) and analytics (Basic only) events; a non-empty code refuses one. */
    private void bulk(Exchange e, Object json, JSONObject u) throws Exception {
        if (!(json instanceof JSONArray)) {
            e.json(400, error("array expected"));
            return;
        }
        List<JSONObject> actions = new ArrayList<>();
        boolean bookmarks = false;
        for (int i = 0; i < ((JSONArray) json).length(); i++) {
            JSONObject o = ((JSONArray) json).optJSONObject(i);
            if (o != null && o.has("uuid")) {
                actions.add(o);
                bookmarks |= "bookmark".equals(o.optString("event_type"));
            } else if (o != null && o.optJSONObject("coordinates") != null && u != null) {
                u.put("coordinates", o.getJSONObject("coordinates"));
            }
        }
        if (bookmarks && u == null) {
            e.json(403, error("no valid session"));
            return;
        }
        actions.sort(Comparator.comparingLong(o -> time(o.optString("date"))));
        JSONArray out = new JSONArray();
        for (JSONObject o : actions) {
            String code = "", action = o.optString("action");
            if (o.optString("event_type").isEmpty() || action.isEmpty() || o.optString("object_id").isEmpty()) {
                code = "missing_field";
            } else if (time(o.optString("date")) <= 0) {
                code = "bad_date";
            } else if ("bookmark".equals(o.optString("event_type"))) {
                JSONArray ids = u.getJSONArray("bookmarks");
                boolean had = contains(ids, o.getString("object_id"));
                if ("add".equals(action) && !had) {
                    ids.put(o.getString("object_id"));
                } else if ("delete".equals(action)) {
                    for (int i = ids.length() - 1; i >= 0; i--) {
                        if (o.getString("object_id").equals(ids.getString(i))) {
                            ids.remove(i);
                        }
                    }
                } else if (!"add".equals(action)) {
                    code = "unknown_action";
                }
            }
            if (code.isEmpty()) {
                mState.getJSONArray("events").put(DemoData.copy(o).put("received", now()));
            }
            out.put(new JSONObject().put("uuid", o.getString("uuid")).put("code", code));
        }
        e.json(out);
    }

    /** The author closes at once; others ask, and close_votes distinct askers close it. */
    private String moderate(JSONObject a, String id, String action) throws JSONException {
        if (a == null || !"unpublish".equals(action)) {
            return "failed";
        }
        JSONArray asked = a.optJSONArray("close_requests");
        if (asked == null) {
            a.put("close_requests", asked = new JSONArray());
        }
        if (!a.optBoolean("published", true) || id.equals(a.optString("user_id"))) {
            a.put("published", false);
            return "closed";
        } else if (contains(asked, id)) {
            return "already_requested";
        }
        asked.put(id);
        if (asked.length() >= mState.optInt("close_votes", 2)) {
            a.put("published", false);
            return "closed";
        }
        return "pending_confirmation";
    }

    /** Visible users and the ones the user talks with, nearest to latitude/longitude first (maxDistance in metres, 0: any). */
    private void contacts(Exchange e, JSONObject b, JSONObject u) throws Exception {
        double[] from = {b.optDouble("latitude", center()[0]), b.optDouble("longitude", center()[1])};
        double max = b.optDouble("maxDistance", 0);
        String id = u.getString("id");
        List<JSONObject> list = new ArrayList<>();
        JSONArray users = mState.getJSONArray("users"), messages = mState.getJSONArray("messages");
        for (int i = 0; i < users.length(); i++) {
            JSONObject o = users.getJSONObject(i), s = o.optJSONObject("social");
            String key = key(id, o.getString("id"));
            int unread = 0;
            boolean talk = false;
            for (int j = 0; j < messages.length(); j++) {
                JSONObject msg = messages.getJSONObject(j);
                if (key.equals(key(msg.optString("from"), msg.optString("to")))) {
                    talk = true;
                    unread += id.equals(msg.optString("to")) && !msg.optBoolean("read") ? 1 : 0;
                }
            }
            JSONObject at = o.optJSONObject("coordinates");
            double d = ContentHandler.distance(new JSONObject().put("geolocation", at), from);
            if (o == u || s == null || !talk && (!s.optBoolean("visibility") || max > 0 && d > max)) {
                continue;
            }
            JSONObject entry = new JSONObject().put("profile", new JSONObject().put("id", o.getString("id")).put("firstname", o.optString("firstname"))
                    .put("lastname", o.optString("lastname")).put("avatar", avatar(o, e)).put("last_activity", o.optString("last_activity")))
                    .put("social_status", DemoData.copy(s)).put("blacklisted", contains(u.getJSONArray("blacklist"), o.getString("id")))
                    .put("unread_count", unread).put("distance", Double.isInfinite(d) ? null : Math.round(d));
            if (talk) {
                entry.put("conversation_key", key);
            }
            if (s.optBoolean("share_location") && at != null) {
                entry.put("coordinates", at);
            }
            list.add(entry);
        }
        list.sort(Comparator.comparingLong(o -> o.optLong("distance", Long.MAX_VALUE)));
        e.json(new JSONArray(list));
    }

    /** Hourly weather from 12 h ago to 12 h ahead: colder northwards, a daily curve, a sky by day. */
    private void weather(Exchange e, String lang) throws Exception {
        double lat;
        try {
            lat = Double.parseDouble(e.query("latitude"));
            Double.parseDouble(e.query("longitude"));
        } catch (RuntimeException ex) {
            e.json(400, error("latitude and longitude expected"));
            return;
        }
        JSONObject w = mState.getJSONObject("weather");
        JSONArray days = w.getJSONArray("days"), list = new JSONArray();
        double base = w.getDouble("base") + w.getDouble("per_degree") * (lat - center()[0]);
        ZonedDateTime hour = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS);
        for (int h = -12; h <= 12; h++) {
            ZonedDateTime t = hour.plusHours(h);
            JSONArray sky = days.getJSONArray((int) (t.toLocalDate().toEpochDay() % days.length()));
            list.put(new JSONObject().put("time", t.toInstant().toEpochMilli())
                    .put("temperature", Math.round(base + w.getDouble("amplitude") * Math.cos((t.getHour() - 15) * Math.PI / 12)))
                    .put("icon", sky.getString(t.getHour() >= 7 && t.getHour() < 21 ? 0 : 1)));
        }
        e.json(new JSONObject().put("lang", lang).put("data", new JSONObject().put("meteos", list)));
    }

    /** The sign-in web pages (GET shows, POST checks); a good sign-in sets the cookie and goes to login_success. */
    private void forms(Exchange e, String page) throws Exception {
        boolean post = "POST".equals(e.method());
        String app = e.query("host") == null ? "" : e.query("host");
        String links = "<p><a href=\"" + esc(app) + "/register\">Créer un compte</a> · <a href=\"" + esc(app) + "/recovery\">Mot de passe oublié</a> · <a href=\""
                + esc(app) + "/cgu\">Conditions d'utilisation</a></p>";
        String back = "<p><a href=\"" + esc(app) + "/login\">Se connecter</a></p>";
        if ("login".equals(page)) {
            JSONObject u = post ? login(e.field("email"), e.field("password")) : null;
            if (u != null) {
                signIn(e, u);
            } else {
                page(e, "Connexion", form(e, post ? "Adresse e-mail ou mot de passe incorrect." : null,
                        "email:email:Adresse e-mail", "password:password:Mot de passe") + links);
            }
        } else if ("register".equals(page)) {
            String email = e.field("email") == null ? "" : e.field("email").trim(), password = e.field("password");
            String error = !post ? null : !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Adresse e-mail invalide."
                    : password == null || password.length() < 6 ? "Le mot de passe doit avoir 6 caractères au moins."
                    : e.field("firstname") == null || e.field("firstname").trim().isEmpty() || e.field("lastname") == null || e.field("lastname").trim().isEmpty() ? "Prénom et nom requis."
                    : e.field("cgu") == null ? "Les conditions d'utilisation doivent être acceptées."
                    : find("email", email) != null ? "Cette adresse a déjà un compte." : null;
            if (post && error == null) {
                int id = 0;
                JSONArray users = mState.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    id = Math.max(id, users.getJSONObject(i).optInt("id"));
                }
                JSONObject u = new JSONObject().put("id", String.valueOf(id + 1)).put("email", email).put("password", password)
                        .put("firstname", e.field("firstname").trim()).put("lastname", e.field("lastname").trim()).put("avatar", "").put("last_login", "")
                        .put("updated", now()).put("providers", new JSONArray().put("email")).put("last_activity", now()).put("bookmarks", new JSONArray())
                        .put("blacklist", new JSONArray()).put("plannings", new JSONArray()).put("tickets", new JSONArray());
                users.put(u);
                signIn(e, u);
            } else {
                page(e, "Créer un compte", form(e, error, "email:email:Adresse e-mail", "password:password:Mot de passe", "firstname:text:Prénom",
                        "lastname:text:Nom", "cgu:checkbox:J'accepte les conditions d'utilisation") + back);
            }
        } else if ("recovery".equals(page)) {
            JSONObject u = post ? find("email", e.field("email")) : null;
            page(e, "Mot de passe oublié", u != null ? "<p>Un lien pour changer de mot de passe a été envoyé à " + esc(u.optString("email")) + ".</p>" + back
                    : form(e, post ? "Aucun compte pour cette adresse." : null, "email:email:Adresse e-mail") + back);
        } else if ("cgu".equals(page)) {
            page(e, "Conditions d'utilisation", "<p>Le compte sert à garder favoris, séjours, billets, alertes et messages. Les données restent sur ce serveur "
                    + "de démonstration et disparaissent à son arrêt.</p>" + back);
        } else if ("activate".equals(page) || "confirmation".equals(page)) {
            page(e, "activate".equals(page) ? "Compte activé" : "Confirmation", "<p>Votre compte est prêt.</p>" + back);
        } else if ("login_success".equals(page)) {
            JSONObject u = user(e);
            page(e, "Connecté", "<p>" + (u == null ? "" : esc(u.optString("firstname"))) + "</p>");
        }
    }

    private void signIn(Exchange e, JSONObject u) throws Exception {
        String token = UUID.randomUUID().toString();
        mSessions.put(token, u.getString("id"));
        u.put("last_login", now());
        e.setCookie(SESSION, token);
        e.addHeader("Location", "http://" + e.host() + "/myaccount/login_success?user=" + u.getString("id"));
        e.status(302);
    }

    /** A form posting to the page's own URL; fields are "name:type:label". */
    private static String form(Exchange e, String error, String... fields) {
        StringBuilder self = new StringBuilder(e.path());
        for (Map.Entry<String, String> q : e.query().entrySet()) {
            self.append(self.indexOf("?") == -1 ? '?' : '&').append(URLEncoder.encode(q.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(q.getValue(), StandardCharsets.UTF_8));
        }
        StringBuilder sb = new StringBuilder(error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>");
        sb.append("<form method=\"post\" action=\"").append(esc(self.toString())).append("\">");
        for (String f : fields) {
            String[] x = f.split(":", 3);
            String value = "checkbox".equals(x[1]) ? "1" : "password".equals(x[1]) || e.field(x[0]) == null ? "" : e.field(x[0]);
            sb.append("<p><label>").append(esc(x[2])).append(" <input type=\"").append(x[1]).append("\" name=\"").append(x[0])
                    .append("\" value=\"").append(esc(value)).append("\"></label></p>");
        }
        return sb.append("<p><button type=\"submit\">Valider</button></p></form>").toString();
    }

    static void page(Exchange e, String title, String body) throws IOException {
        e.text(200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private JSONObject user(Exchange e) {
        String id = mSessions.get(e.cookies().get(SESSION));
        return id == null ? null : find("id", id);
    }

    private JSONObject find(String key, String value) {
        return find("users", key, value);
    }

    private JSONObject find(String kind, String key, String value) {
        JSONArray a = mState.optJSONArray(kind);
        for (int i = 0; value != null && i < a.length(); i++) {
            if (value.equalsIgnoreCase(a.optJSONObject(i).optString(key))) {
                return a.optJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject profile(JSONObject u, Exchange e) throws JSONException {
        JSONArray providers = new JSONArray(), types = u.optJSONArray("providers");
        for (int i = 0; types != null && i < types.length(); i++) {
            providers.put(new JSONObject().put("type", types.getString(i)));
        }
        return new JSONObject().put("id", u.getString("id")).put("firstname", u.optString("firstname")).put("lastname", u.optString("lastname"))
                .put("email", u.optString("email")).put("avatar", avatar(u, e)).put("last_login", u.optString("last_login"))
                .put("updated", u.optString("updated")).put("identity_providers", providers);
    }

    private static String avatar(JSONObject u, Exchange e) {
        String name = u.optString("avatar");
        return name.isEmpty() ? "" : "http://" + e.host() + "/myaccount/files/avatars/" + name;
    }

    /** One key per pair of users, whoever writes first. */
    private static String key(String a, String b) {
        return a.compareTo(b) < 0 ? "conv-" + a + "-" + b : "conv-" + b + "-" + a;
    }

    private static boolean contains(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) {
            if (value.equals(a.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", message);
    }

    static String now() {
        return new SimpleDateFormat(FORMAT).format(new Date());
    }

    /** Milliseconds of a date in the app's format, 0 if it does not parse. */
    static long time(String s) {
        try {
            return new SimpleDateFormat(FORMAT).parse(s).getTime();
        } catch (ParseException | RuntimeException e) {
            return 0;
        }
    }

    /** Seed values in place: "today+n HH:mm" to the app's date format, [dlat, dlng] coordinates from the centre. */
    private static void resolve(Object json, double[] center) throws JSONException {
        if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                resolve(((JSONArray) json).get(i), center);
            }
        } else if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = o.get(k);
                Matcher m = v instanceof String ? SEED_DATE.matcher((String) v) : null;
                if (m != null && m.matches()) {
                    LocalDate day = LocalDate.now().plusDays(m.group(1) == null ? 0 : Long.parseLong(m.group(1).replace("+", "")));
                    o.put(k, new SimpleDateFormat(FORMAT).format(Date.from(day.atTime(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))
                            .atZone(ZoneId.systemDefault()).toInstant())));
                } else if (v instanceof JSONArray && (k.equals("coordinates") || k.equals("alert_coordinates"))) {
                    o.put(k, new JSONObject().put("latitude", center[0] + ((JSONArray) v).getDouble(0)).put("longitude", center[1] + ((JSONArray) v).getDouble(1)));
                } else {
                    resolve(v, center);
                }
            }
        }
    }

    /** A one-page PDF showing the lines (Latin-1 text, Helvetica). */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 16 Tf 24 110 Td");
        for (int i = 0; i < lines.length; i++) {
            StringBuilder line = new StringBuilder();
            for (char c : lines[i].toCharArray()) {
                line.append(c > 255 ? "?" : c == '(' || c == ')' || c == '\\' ? "\\" + c : String.valueOf(c));
            }
            text.append(i == 0 ? "" : " 0 -28 Td").append(" (").append(line).append(") Tj");
        }
        text.append(" ET");
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 360 150]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
