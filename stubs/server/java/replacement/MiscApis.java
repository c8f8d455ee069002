// Part of the replacement server: a stand-in for the other outside services the app calls, which
// cannot be had here: the sign-in proxy (auth.example/facebook/*.php), push registration
// (push.server.example/register.php), the video thumbnail APIs and their images (vimeo.com,
// i.vimeocdn.com, api.dailymotion.com, img.youtube.com) and the reverse geocoder
// (maps.googleapis.com). Written from the callers (notes/protocol.md 2.6, core/video/Thumbnails.java,
// LocateMeFragment, NewAlertFragment); accounts, streets and what is received live in AccountApi.
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MiscApis implements Handler {

    private static final Pattern VIMEO = Pattern.compile("/api/v2/video/(\\d+)\\.json");
    private static final Pattern DAILYMOTION = Pattern.compile("/video/([a-zA-Z0-9]+)[^/]*");
    private static final Pattern IMAGE = Pattern.compile("/(vi/[^/]+/\\w+\\.jpg|video/[\\w-]+\\.jpg|thumbnail/video/\\w+)");

    private final AccountApi mAccount;
    private final DemoData mData;
    /** Sign-in proxy: the app's uuid to the signed-in user id. */
    private final Map<String, String> mSignedIn = new HashMap<>();

    MiscApis(AccountApi account, DemoData data) {
        mAccount = account;
        mData = data;
    }

    @Override
    public void handle(Exchange e) throws Exception {
        String p = e.path();
        Matcher m;
        if ("auth.example".equals(e.host()) && p.startsWith("/facebook/")) {
            signInProxy(e, p.substring(10));
        } else if ("push.server.example".equals(e.host()) && "/register.php".equals(p) && "POST".equals(e.method())) {
            String app = e.field("idApp"), id = e.field("regId"), old = e.field("oldRegId");
            if (app == null || app.isEmpty() || id == null || id.isEmpty()) {
                e.json(400, new JSONObject().put("error", "idApp and regId expected"));
                return;
            }
            mAccount.store("registrations", new JSONObject().put("idApp", app).put("regId", id).put("oldRegId", old).put("created", AccountApi.now()),
                    "regId", id, old);
            e.json(new JSONObject());
        } else if ("maps.googleapis.com".equals(e.host()) && "/maps/api/geocode/json".equals(p)) {
            geocode(e);
        } else if ("vimeo.com".equals(e.host()) && (m = VIMEO.matcher(p)).matches()) {
            String url = "http://i.vimeocdn.com/video/" + m.group(1);
            // A bare object is sent, with only the id, the title and the three thumbnail URLs,
            // whereas Vimeo's v2 video API answers with a JSON array holding one object with many
            // more fields.
            e.json(new JSONObject().put("id", Long.parseLong(m.group(1))).put("title", "Vidéo " + m.group(1)).put("thumbnail_small", url + "_100x75.jpg")
                    .put("thumbnail_medium", url + "_200x150.jpg").put("thumbnail_large", url + "_640.jpg"));
        } else if ("api.dailymotion.com".equals(e.host()) && (m = DAILYMOTION.matcher(p)).matches()) {
            String url = "http://api.dailymotion.com/thumbnail/video/" + m.group(1);
            JSONObject all = new JSONObject().put("id", m.group(1)).put("title", "Vidéo " + m.group(1)).put("thumbnail_url", url).put("thumbnail_480_url", url);
            JSONObject some = new JSONObject();
            for (String f : (e.query("fields") == null ? "id,title" : e.query("fields")).split(",")) {
                some.putOpt(f, all.opt(f));
            }
            e.json(some);
        } else if (List.of("img.youtube.com", "i.vimeocdn.com", "api.dailymotion.com").contains(e.host()) && IMAGE.matcher(p).matches()) {
            e.bytes("image/jpeg", mData.media("thumbnails/" + e.host() + p.replace('/', '-') + (p.endsWith(".jpg") ? "" : ".jpg")));
        }
    }

    /** credentials.php, logout.php, post.php (JSON) and the login.php page, by the app's uuid. */
    private synchronized void signInProxy(Exchange e, String page) throws Exception {
        String uuid = e.query("uuid");
        if (uuid == null || uuid.isEmpty()) {
            e.json(400, new JSONObject().put("error", "uuid expected"));
        } else if ("credentials.php".equals(page)) {
            e.json(new JSONObject().put("is_logged", mSignedIn.containsKey(uuid) ? "TRUE" : "FALSE"));
        } else if ("logout.php".equals(page)) {
            mSignedIn.remove(uuid);
            e.json(new JSONObject());
        } else if ("post.php".equals(page)) {
            String user = mSignedIn.get(uuid), path = e.b64Field("path");
            if (user == null || !"postSheet".equals(e.field("action")) || path == null) {
                e.json(new JSONObject().put("is_posted", false).put("fb_return", user == null ? "not signed in" : "postSheet with a path expected"));
                return;
            }
            String id = "post-" + (mAccount.stored("posts").size() + 1);
            mAccount.store("posts", new JSONObject().put("id", id).put("user_id", user).put("path", path).put("link_url", e.b64Field("link_url"))
                    .put("version", e.field("version")).put("created", AccountApi.now()), "id");
            e.json(new JSONObject().put("is_posted", true).put("fb_return", id));
        } else if ("login.php".equals(page) && "POST".equals(e.method())) {
            JSONObject u = e.field("cancel") != null ? null : mAccount.login(e.field("email"), e.field("password"));
            if (u != null) {
                mSignedIn.put(uuid, u.getString("id"));
            }
            e.addHeader("Location", "http://www.tourguide.example/" + (u != null ? "ok" : "ko"));
            e.status(302);
        } else if ("login.php".equals(page)) {
            AccountApi.page(e, "Connexion", "<form method=\"post\" action=\"/facebook/login.php?uuid=" + AccountApi.esc(uuid) + "\">"
                    + "<p><label>Adresse e-mail <input type=\"email\" name=\"email\"></label></p><p><label>Mot de passe <input type=\"password\" name=\"password\">"
                    + "</label></p><p><button type=\"submit\">Se connecter</button> <button type=\"submit\" name=\"cancel\" value=\"1\">Annuler</button></p></form>");
        }
    }

    /** The nearest demo street (within 2 km) to latlng, with a house number along it. */
    private void geocode(Exchange e) throws Exception {
        double lat, lng;
        try {
            // Only latlng is read, so the key, language and result_type parameters are ignored and
            // no key is needed, unlike the Google Geocoding API, which answers REQUEST_DENIED
            // without a valid key.
            String[] ll = e.query("latlng").split(",");
            lat = Double.parseDouble(ll[0]);
            lng = Double.parseDouble(ll[1]);
        } catch (RuntimeException ex) {
            e.json(new JSONObject().put("results", new JSONArray()).put("status", "INVALID_REQUEST"));
            return;
        }
        JSONObject seed = mAccount.seed(), best = null;
        double[] c = mAccount.center();
        double kx = 111320 * Math.cos(Math.toRadians(lat)), ky = 110540, bestD = 2000, bestT = 0, bestLen = 0;
        JSONArray streets = seed.getJSONArray("streets");
        for (int i = 0; i < streets.length(); i++) {
            JSONObject s = streets.getJSONObject(i);
            JSONArray a = s.getJSONArray("from"), b = s.getJSONArray("to");
            // Metres in a local plane, from the street's start.
            double ax = (c[1] + a.getDouble(1)) * kx, ay = (c[0] + a.getDouble(0)) * ky;
            double vx = (b.getDouble(1) - a.getDouble(1)) * kx, vy = (b.getDouble(0) - a.getDouble(0)) * ky;
            double px = lng * kx - ax, py = lat * ky - ay, len2 = vx * vx + vy * vy;
            double t = Math.max(0, Math.min(1, (px * vx + py * vy) / len2));
            double d = Math.hypot(px - t * vx, py - t * vy);
            if (d < bestD) {
                best = s;
                bestD = d;
                bestT = t;
                bestLen = Math.sqrt(len2);
            }
        }
        if (best == null) {
            e.json(new JSONObject().put("results", new JSONArray()).put("status", "ZERO_RESULTS"));
            return;
        }
        String number = String.valueOf(1 + 2 * Math.round(bestT * bestLen / 20));
        String name = best.getString("name"), city = seed.getString("city"), postcode = seed.getString("postcode");
        JSONArray a = best.getJSONArray("from"), b = best.getJSONArray("to");
        JSONArray parts = new JSONArray().put(part(number, "street_number")).put(part(name, "route")).put(part(city, "locality"))
                .put(part(postcode, "postal_code")).put(part("France", "country").put("short_name", "FR"));
        JSONObject at = new JSONObject().put("lat", c[0] + a.getDouble(0) + bestT * (b.getDouble(0) - a.getDouble(0)))
                .put("lng", c[1] + a.getDouble(1) + bestT * (b.getDouble(1) - a.getDouble(1)));
        // At most one result is sent, and its country is always France, whereas the real reverse
        // geocoder usually lists several results, from the street address up to the country.
        e.json(new JSONObject().put("status", "OK").put("results", new JSONArray().put(new JSONObject()
                .put("formatted_address", number + " " + name + ", " + postcode + " " + city + ", France").put("address_components", parts)
                .put("geometry", new JSONObject().put("location", at).put("location_type", "RANGE_INTERPOLATED")).put("types", new JSONArray().put("street_address")))));
    }

    private static JSONObject part(String name, String type) throws Exception {
        return new JSONObject().put("long_name", name).put("short_name", name).put("types", new JSONArray().put(type));
    }
}
