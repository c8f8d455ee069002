/*
 * Builds multipart form bodies for data requests and submissions and hands them to
 * NetworkRequests, which posts them and later raises success or failure events. Each public
 * request method takes a fresh id from RequestsId, resolves its URL through the JSONServer picked
 * once in the constructor, writes form parts separated by one fixed boundary, and returns the id
 * so callers can match events or cancel. Listing, item and page requests derive a cache key from
 * URL, rounded coordinates, selected route section and facets, and may add term filters from
 * resources and the current selection. Picture and comment submissions go uncached and only check
 * the response status.
 */
package fr.talrira.core.json.requests;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.ApplicationContext;
import fr.talrira.core.B64;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Preferences;
import fr.talrira.core.R;
import fr.talrira.core.Requests;
import fr.talrira.core.Selection;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.SideMenu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DATA is the only constant, so the class acts as one shared instance. Its server and asset flag
 * are fixed when the enum is first initialised, and a later change to the testing preference does
 * not switch servers for this instance.
 */
public enum Online implements JSONRequests {
    DATA;

    /**
     * Server used for every URL built here. It is set only in the constructor and is
     * package-visible.
     */
    final JSONServer mJSONServer;

    /**
     * When true, requestItem first looks for a matching JSON file under the test assets folder
     * before going to the network.
     */
    private final boolean mUseAssets;

    /**
     * Runs once, on enum initialisation. A true testing flag selects the pre-production server and
     * a false one the production server.
     */
    Online() {
        ApplicationContext app = App.getI();
        final boolean testing;
        //noinspection ConstantConditions
        if (app instanceof Context) {
            Context ctx = (Context) app;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            // The stored preference is read only when the application object is a Context, with
            // app.isTesting() as the default, so the stored value wins only once it has been set;
            // otherwise app.isTesting() decides alone.
            testing = preferences.getBoolean(Preferences.TESTING.key, app.isTesting());
        } else {
            testing = app.isTesting();
        }
        mUseAssets = app.lookupDataInAssets();
        mJSONServer = testing ? JSONServer.PRE_PRODUCTION_SERVER : JSONServer.PRODUCTION_SERVER;
    }

    /**
     * Always reports true, since this source has no availability check of its own.
     */
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void cancelAllRequests() {
        // Both cancel methods delegate to NetworkRequests; the ids they take are the ones returned
        // by the request methods in this class.
        NetworkRequests.cancelAll();
    }

    @Override
    public void cancelRequest(int requestId) {
        NetworkRequests.cancel(requestId);
    }

    /**
     * Requests the entries for the given ids from the source's /allsheets endpoint. The body
     * carries start 0, a limit equal to the id count, recent coordinates when known, the encoded
     * name and the encoded id array, and the result is posted uncached. The id is returned
     * immediately and the outcome arrives later through evtCreator.
     */
    public int requestListing(@NotNull final String source, @NotNull String name, @NotNull String[] ids, @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
        int requestId = RequestsId.nextRequestId();

        // "/allsheets" has a '/' but no ':', so idToUrl keeps the given source. For example,
        // source "tours" yields a URL ending in /tours/<locale code>/<device>/allsheets plus the
        // version query.
        String url = mJSONServer.idToUrl(source, "/allsheets");

        final JSONParser<Listing.Detailed> parser = new JSONParser<Listing.Detailed>() {
            @NotNull
            @Override
            public Listing.Detailed parse(@NotNull JSONObject jObject, int code) {
                // Listings are built with no parent and no location, unlike item requests, which
                // pass the location captured at request time.
                return Builder.Helper.buildDetailed(source, null, jObject, null);
            }
        };

        // The same boundary string is written before every part and also passed to postJSON, so
        // the two must stay identical.
        final String boundary = "~~~B*O*U*N*D*A*R*Y*~~~~";

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            // Each part is a boundary followed by a newline, a Content-Disposition line, an empty
            // line and the value. The body therefore always ends with a boundary before the next
            // part is appended.
            outStream.write(("--" + boundary).getBytes());

            outStream.write("\nContent-Disposition: form-data;name=\"start\"\n\n0\n".getBytes());

            outStream.write(("--" + boundary).getBytes());
            // The limit equals the number of ids, so an empty array asks for zero entries and also
            // skips the idsSheets part below.
            outStream.write(("\nContent-Disposition: form-data;name=\"limit\"\n\n" + ids.length + "\n").getBytes());

            outStream.write(("--" + boundary).getBytes());

            // Writes lat and lng parts only when a recent location exists. Either way the stream
            // still ends with a boundary, so the name part can follow directly.
            outStream = createUserLocation(outStream, boundary);

            // The name is sent encoded with B64.URL_SAFE rather than as raw text.
            String sName = B64.URL_SAFE.encode(name);
            outStream.write(("\nContent-Disposition: form-data;name=\"name\"\n\n" + sName + "\n").getBytes());

            outStream.write(("--" + boundary).getBytes());

            if (ids.length > 0) {
                // Builds a JSON string array by joining with quote-comma-quote: ids a and b give
                // ["a","b"]. That text is then encoded with B64.URL_SAFE.
                String ideSheets = '"' + TextUtils.join("\",\"", ids) + '"';
                String sIdsSheets = '[' + ideSheets + ']';
                String sEncIdsSheets = B64.URL_SAFE.encode(sIdsSheets);
                outStream.write(("\nContent-Disposition: form-data;name=\"idsSheets\"\n\n" + sEncIdsSheets + "\n").getBytes());
                outStream.write(("--" + boundary).getBytes());
            }
        } catch (IOException exc) {
            // ByteArrayOutputStream writes only to memory, so an IOException is rethrown unchecked
            // rather than declared.
            throw new RuntimeException(exc);
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                // returns everything written.
                outStream.close();
            } catch (IOException ignored) {}
        }

        byte[] data = outStream.toByteArray();

        // The key is the URL plus coordinates rounded by roundLatitude and roundLongitude, so
        // nearby positions share one key. The uuid added to the posted URL is left out of it.
        String cacheId = url + '@' + roundLatitude(Locations.LISTENER.getLocationOrOverride()) + ',' + roundLongitude(Locations.LISTENER.getLocationOrOverride());

        // Posted through NOT_CACHED. The id argument is given in full-id form, for example
        // "tours:/allsheets".
        NetworkRequests.NOT_CACHED.postJSON(url + "&uuid=" + App.getI().getUuid(), cacheId, source + ":/allsheets", data, boundary, null, parser, evtCreator, requestId);

        return requestId;
    }

    @Override
    public <T extends Item.Detailed> int requestItem(@NotNull String source, String parentId, @NotNull String id, @NotNull Requests.ItemEventCreator<T> evtCreator) {
        return requestItem(source, parentId, id, null, evtCreator);
    }

    @Override
    public int requestFilteredListing(@NotNull String source, String parentId, @NotNull String id, @NotNull JSONObject facets, @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
        return requestItem(source, parentId, id, facets, evtCreator);
    }

    /**
     * Shared body of requestItem and requestFilteredListing. When mUseAssets is set it may answer
     * from a bundled test asset on a background thread. Otherwise it posts location, optional
     * facets, paging, and route-section and zone filters, and caches the result in memory under a
     * key that tells location, section and facets apart.
     */
    private <T extends Item.Detailed> int requestItem(@NotNull final String source, final String parentId, @NotNull final String id, final JSONObject facets, @NotNull final Requests.ItemEventCreator<T> evtCreator) {
        int requestId = RequestsId.nextRequestId();

        // Captured once, so the parser and the cache key use the same location even if the current
        // one changes before the response arrives.
        final Location location = Locations.LISTENER.getLocationOrOverride();

        String url = mJSONServer.idToUrl(source, id);

        // The cast is unchecked because of erasure, so T must match what Builder.Helper builds for
        // this JSON. Otherwise the error only appears where the caller uses the item.
        final JSONParser<T> parser = new JSONParser<T>() {
            @NotNull
            @Override
            public T parse(@NotNull JSONObject jObject, int code) {
                //noinspection unchecked
                return (T) Builder.Helper.buildDetailed(source, parentId, jObject, location);
            }
        };

        if (mUseAssets) {
            // Normalises the id to full form. An id without ':' such as "/cat/42" becomes
            // "tours:/cat/42", and "tours:/cat/42" is kept as is because its first '/' follows the
            // ':'. An id whose ':' comes after its first '/', or that has no '/', also gets the
            // source prefixed.
            int i = id.indexOf(':');
            String fullId;
            if (i == -1) {
                fullId = source + ':' + id;
            }  else {
                int j = id.indexOf('/');
                if (j > i) {
                    fullId = id;
                } else {
                    fullId = source + ':' + id;
                }
            }
            try {
                final AssetManager assets = App.get().getAssets();
                // Asset names are compared after decoding with B64.URL_SAFE, and the first name
                // that decodes to fullId is served.
                for (String file: App.get().getAssets().list("test")) {
                    if (B64.URL_SAFE.decode(file).equals(fullId)) {
                        final String asset = file;
                        // The asset is read and parsed on a new thread, so the caller gets the
                        // request id back before any result. Results are delivered only through
                        // Events.DATA.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // Reads the whole file in 4096-char chunks until read returns
                                    // -1. Because no charset is given, the platform default
                                    // charset is used.
                                    InputStreamReader r = new InputStreamReader(assets.open("test/" + asset));
                                    StringBuilder data = new StringBuilder();
                                    char[] buf = new char[4096];
                                    while (true) {
                                        int d = r.read(buf);
                                        if (d < 0) {
                                            break;
                                        }
                                        data.append(buf, 0, d);
                                    }
                                    r.close();
                                    JSONObject jObj = new JSONObject(data.toString());

                                    // The file must have the same shape the network responses are
                                    // parsed from: a status object with a boolean success and, on
                                    // success, a result object.
                                    JSONObject jStatus = jObj.getJSONObject("status");

                                    boolean success = jStatus.getBoolean("success");

                                    if (success) {
                                        JSONObject jResult = jObj.getJSONObject("result");
                                        // Only the result object reaches the parser, together with
                                        // code 200.
                                        T item = parser.parse(jResult, 200);
                                        Events.DATA.post(evtCreator.success(requestId, item));
                                    } else {
                                        // A false status is logged and reported as a failure. Any
                                        // exception, including a missing key, leads to the same
                                        // failure event in the catch below.
                                        Log.e("TALRIRA", "Request failed: \"" + jStatus.toString() + "\"");
                                        Events.DATA.post(evtCreator.failure(requestId));
                                    }
                                } catch (Exception exc) {
                                    Log.e("TALRIRA", "Failed to parse item", exc);
                                    Events.DATA.post(evtCreator.failure(requestId));
                                }
                            }
                        }.start();
                        // Returns without any network request once a matching asset is found. If
                        // none matches, or listing or decoding throws, the exception is ignored
                        // and the network path below runs.
                        return requestId;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        final String boundary = "~~~B*O*U*N*D*A*R*Y*~~~~";

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        String selectedSection;

        try {
            outStream.write(("--" + boundary).getBytes());

            // Location parts go right after the opening boundary. Without a recent location
            // nothing is written, and the next part follows that boundary.
            outStream = createUserLocation(outStream, boundary);

            // Null and empty facets are treated alike: neither writes a facets part nor changes
            // the cache key.
            if (facets != null && facets.length() > 0) {
                String sFacets = facets.toString();
                String sEncFacets = B64.URL_SAFE.encode(sFacets);
                outStream.write(("\nContent-Disposition: form-data;name=\"facets\"\n\n" + sEncFacets + "\n").getBytes());

                outStream.write(("--" + boundary).getBytes());
            }

            // Item and search listings always send start 0 and limit 80 with geolocAlso true; only
            // the page methods vary start.
            outStream.write("\nContent-Disposition: form-data;name=\"start\"\n\n0\n".getBytes());

            outStream.write(("--" + boundary).getBytes());
            outStream.write("\nContent-Disposition: form-data;name=\"limit\"\n\n80\n".getBytes());

            outStream.write(("--" + boundary).getBytes());
            outStream.write("\nContent-Disposition: form-data;name=\"geolocAlso\"\n\ntrue\n".getBytes());

            outStream.write(("--" + boundary).getBytes());

            final App app = App.get();
            final Resources res = app.getResources();
            assert res != null;

            // getIdentifier returns 0 when the application defines no string named
            // route_section_filter_id. The section filter therefore applies only in apps that
            // declare it, and only while Selection.MANAGER holds a route section.
            int routeSectionFilterId = res.getIdentifier("route_section_filter_id", "string", app.getPackageName());
            Route.Section routeSection;
            if (routeSectionFilterId != 0 && (routeSection = Selection.MANAGER.getRouteSection()) != null) {
                String sectionFullId = routeSection.getFullId();
                // Takes the last path segment before "/selection". For
                // "tours:/routes/north/selection", i is 5, sectionPath is "/routes/north" and
                // selectedSection is "north". The asserts state that ":/", "/selection" and a
                // further '/' must all be present.
                int i = sectionFullId.indexOf(":/");
                assert i != -1;
                int j = sectionFullId.lastIndexOf("/selection");
                assert j != -1;
                String sectionPath = sectionFullId.substring(i + 1, j);
                j = sectionPath.lastIndexOf('/');
                assert j != -1;
                selectedSection = sectionPath.substring(j + 1);

                // The filter holds the field name from the resource and a one-element values
                // array, giving {"field":<resource value>,"values":["north"]} for the example
                // above. A JSONException from put is rethrown unchecked.
                JSONObject jsectionFilter = new JSONObject();
                try {
                    jsectionFilter.put("field", res.getString(routeSectionFilterId));
                    jsectionFilter.put("values", new JSONArray(Collections.singletonList(selectedSection)));
                } catch (JSONException exc) {
                    throw new RuntimeException(exc);
                }

                String sectionFilter = jsectionFilter.toString();
                String sEncSectionFilter = B64.URL_SAFE.encode(sectionFilter);
                outStream.write(("\nContent-Disposition: form-data;name=\"esTermFilter\"\n\n" + sEncSectionFilter + "\n").getBytes());

                outStream.write(("--" + boundary).getBytes());
            } else {
                selectedSection = null;
            }

            // A zone filter is added only when the request targets a source other than the app's
            // own. It can follow the section filter as a second part with the same esTermFilter
            // name.
            if (!source.equals(app.getSource())) {
                int zoneFilterId = R.string.zone_filter_id;
                String zoneFilterField = res.getString(zoneFilterId);
                SideMenu.Zone zone = App.Sources.ZONES.get(source);
                // A source with no ZONES entry, or a zone without a term value, adds no zone
                // filter.
                String zoneFilterValue = zone == null ? null : zone.esTermValue;
                if (zoneFilterValue != null) {
                    JSONObject jZoneFilter = new JSONObject();
                    try {
                        jZoneFilter.put("field", zoneFilterField);
                        jZoneFilter.put("values", new JSONArray(Collections.singletonList(zoneFilterValue)));
                    } catch (JSONException exc) {
                        throw new RuntimeException(exc);
                    }
                    String zoneFilter = jZoneFilter.toString();
                    String sEncZoneFilter = B64.URL_SAFE.encode(zoneFilter);
                    outStream.write(("\nContent-Disposition: form-data;name=\"esTermFilter\"\n\n" + sEncZoneFilter + "\n").getBytes());

                    outStream.write(("--" + boundary).getBytes());
                }
            }
        } catch (IOException exc) {
            throw new RuntimeException(exc);
        } finally {
            try {
                outStream.close();
            } catch (IOException ignored) {}
        }
        byte[] data = outStream.toByteArray();

        String cacheId = url + '@' + roundLatitude(location) + ',' + roundLongitude(location);
        if (facets != null && facets.length() != 0) {
            if (selectedSection == null) {
                cacheId += facets.toString();
            } else {
                cacheId += "," + selectedSection + facets.toString();
            }
        } else if (selectedSection != null) {
            cacheId += "," + selectedSection;
        }

        // Cached in memory under cacheId. Every URL from idToUrl ends with a version query, so the
        // uuid is appended with '&'.
        NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cacheId, id, data, boundary, null, parser, evtCreator, requestId);

        return requestId;
    }

    /**
     * Shared body of the two search listing methods. It sends the same parts as requestItem plus
     * an encoded search part, and puts the raw query in brackets in the cache key so each query is
     * cached separately.
     */
    private int requestSearchListing(@NotNull final String source, final String parentId, @NotNull final String id, @NotNull String query, final JSONObject facets, @NotNull final Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
        int requestId = RequestsId.nextRequestId();

        final Location location = Locations.LISTENER.getLocationOrOverride();

        String url = mJSONServer.idToUrl(source, id);

        final JSONParser<Listing.Detailed> parser = new JSONParser<Listing.Detailed>() {
            @NotNull
            @Override
            public Listing.Detailed parse(@NotNull JSONObject jObject, int code) {
                //noinspection ConstantConditions
                return (Listing.Detailed) Builder.Helper.buildDetailed(source, parentId, jObject, location);
            }
        };

        float lat = (float) location.getLatitude();
        float lng = (float) location.getLongitude();

        final String boundary = "~~~B*O*U*N*D*A*R*Y*~~~~";

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        String selectedSection;

        try {
            outStream.write(("--" + boundary).getBytes());

            outStream = createUserLocation(outStream, boundary);

            // The query is sent encoded with B64.URL_SAFE, after the location parts and before the
            // optional facets.
            String sEncQuery = B64.URL_SAFE.encode(query);
            outStream.write(("\nContent-Disposition: form-data;name=\"search\"\n\n" + sEncQuery + "\n").getBytes());

            outStream.write(("--" + boundary).getBytes());

            if (facets != null && facets.length() > 0) {
                String sFacets = facets.toString();
                String sEncFacets = B64.URL_SAFE.encode(sFacets);
                outStream.write(("\nContent-Disposition: form-data;name=\"facets\"\n\n" + sEncFacets + "\n").getBytes());

                outStream.write(("--" + boundary).getBytes());
            }

            outStream.write("\nContent-Disposition: form-data;name=\"start\"\n\n0\n".getBytes());

            outStream.write(("--" + boundary).getBytes());
            outStream.write("\nContent-Disposition: form-data;name=\"limit\"\n\n80\n".getBytes());

            outStream.write(("--" + boundary).getBytes());
            outStream.write("\nContent-Disposition: form-data;name=\"geolocAlso\"\n\ntrue\n".getBytes());

            outStream.write(("--" + boundary).getBytes());

            final App app = App.get();
            final Resources res = app.getResources();
            assert res != null;

            int routeSectionFilterId = res.getIdentifier("route_section_filter_id", "string", app.getPackageName());
            Route.Section routeSection;
            if (routeSectionFilterId != 0 && (routeSection = Selection.MANAGER.getRouteSection()) != null) {
                String sectionFullId = routeSection.getFullId();
                int i = sectionFullId.indexOf(":/");
                assert i != -1;
                int j = sectionFullId.lastIndexOf("/selection");
                assert j != -1;
                String sectionPath = sectionFullId.substring(i + 1, j);
                j = sectionPath.lastIndexOf('/');
                assert j != -1;
                selectedSection = sectionPath.substring(j + 1);

                JSONObject jsectionFilter = new JSONObject();
                try {
                    jsectionFilter.put("field", res.getString(routeSectionFilterId));
                    jsectionFilter.put("values", new JSONArray(Collections.singletonList(selectedSection)));
                } catch (JSONException exc) {
                    throw new RuntimeException(exc);
                }

                String sectionFilter = jsectionFilter.toString();
                String sEncSectionFilter = B64.URL_SAFE.encode(sectionFilter);
                outStream.write(("\nContent-Disposition: form-data;name=\"esTermFilter\"\n\n" + sEncSectionFilter + "\n").getBytes());

                outStream.write(("--" + boundary).getBytes());
            } else {
                selectedSection = null;
            }

            // The zone filter follows the same rule as in requestItem.
            if (!source.equals(app.getSource())) {
                int zoneFilterId = R.string.zone_filter_id;
                String zoneFilterField = res.getString(zoneFilterId);
                SideMenu.Zone zone = App.Sources.ZONES.get(source);
                String zoneFilterValue = zone == null ? null : zone.esTermValue;
                if (zoneFilterValue != null) {
                    JSONObject jZoneFilter = new JSONObject();
                    try {
                        jZoneFilter.put("field", zoneFilterField);
                        jZoneFilter.put("values", new JSONArray(Collections.singletonList(zoneFilterValue)));
                    } catch (JSONException exc) {
                        throw new RuntimeException(exc);
                    }
                    String zoneFilter = jZoneFilter.toString();
                    String sEncZoneFilter = B64.URL_SAFE.encode(zoneFilter);
                    outStream.write(("\nContent-Disposition: form-data;name=\"esTermFilter\"\n\n" + sEncZoneFilter + "\n").getBytes());

                    outStream.write(("--" + boundary).getBytes());
                }
            }
        } catch (IOException exc) {
            throw new RuntimeException(exc);
        } finally {
            try {
                outStream.close();
            } catch (IOException ignored) {}
        }

        byte[] data = outStream.toByteArray();

        // For query "castle" the key is the URL, ["castle"], '@' and the rounded coordinates,
        // followed by the same section and facets suffix as item keys.
        String cacheId = url + '[' + '"' + query + '"' + ']' + '@' + roundLatitude(location) + ',' + roundLongitude(location);
        if (facets != null && facets.length() != 0) {
            if (selectedSection == null) {
                cacheId += facets.toString();
            } else {
                cacheId += "," + selectedSection + facets.toString();
            }
        } else if (selectedSection != null) {
            cacheId += "," + selectedSection;
        }

        NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cacheId, id, data, boundary, null, parser, evtCreator, requestId);

        return requestId;
    }

    /**
     * Requests one page of a listing with start pageNum and limit 20. Facets must be non-null, and
     * an empty object means none. The location argument may be null and feeds only the parser and
     * the cache key, while the body takes coordinates from createUserLocation. The callback goes
     * into the page event on both success and failure.
     */
    @Override
    public int requestPage(@NotNull final String source, final String parentId, @NotNull String itemId, int pageNum, @NotNull final JSONObject facets, final Location location, final Runnable callback) {
        int requestId = RequestsId.nextRequestId();

        String url = mJSONServer.idToUrl(source, itemId);

        final JSONParser<Listing.Detailed> parser = new JSONParser<Listing.Detailed>() {
            @NotNull
            @Override
            public Listing.Detailed parse(@NotNull JSONObject jObject, int code) {
                //noinspection ConstantConditions
                return (Listing.Detailed) Builder.Helper.buildDetailed(source, parentId, jObject, location);
            }
        };

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        String selectedSection;

        try {
            // Unlike the listing requests, start and limit come first and the location parts
            // follow them.
            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            outStream.write(("\nContent-Disposition: form-data;name=\"start\"\n\n" + pageNum + "\n").getBytes());

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            outStream.write("\nContent-Disposition: form-data;name=\"limit\"\n\n20\n".getBytes());

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            outStream = createUserLocation(outStream, "~~~B*O*U*N*D*A*R*Y*~~~~");

            // Because facets is required here, only its length decides whether a facets part is
            // written.
            if (facets.length() > 0) {
                String sFacets = facets.toString();
                String sEncFacets = B64.URL_SAFE.encode(sFacets);
                outStream.write(("\nContent-Disposition: form-data;name=\"facets\"\n\n" + sEncFacets + "\n").getBytes());

                outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            }

            final App app = App.get();
            final Resources res = app.getResources();
            assert res != null;

            int routeSectionFilterId = res.getIdentifier("route_section_filter_id", "string", app.getPackageName());
            Route.Section routeSection;
            if (routeSectionFilterId != 0 && (routeSection = Selection.MANAGER.getRouteSection()) != null) {
                String sectionFullId = routeSection.getFullId();
                int i = sectionFullId.indexOf(":/");
                assert i != -1;
                int j = sectionFullId.lastIndexOf("/selection");
                assert j != -1;
                String sectionPath = sectionFullId.substring(i + 1, j);
                j = sectionPath.lastIndexOf('/');
                assert j != -1;
                selectedSection = sectionPath.substring(j + 1);

                JSONObject jsectionFilter = new JSONObject();
                try {
                    jsectionFilter.put("field", res.getString(routeSectionFilterId));
                    jsectionFilter.put("values", new JSONArray(Collections.singletonList(selectedSection)));
                } catch (JSONException exc) {
                    throw new RuntimeException(exc);
                }

                String sectionFilter = jsectionFilter.toString();
                String sEncSectionFilter = B64.URL_SAFE.encode(sectionFilter);
                outStream.write(("\nContent-Disposition: form-data;name=\"esTermFilter\"\n\n" + sEncSectionFilter + "\n").getBytes());

                outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            } else {
                selectedSection = null;
            }

            if (!source.equals(app.getSource())) {
                int zoneFilterId = R.string.zone_filter_id;
                String zoneFilterField = res.getString(zoneFilterId);
                SideMenu.Zone zone = App.Sources.ZONES.get(source);
                String zoneFilterValue = zone == null ? null : zone.esTermValue;
                if (zoneFilterValue != null) {
                    JSONObject jZoneFilter = new JSONObject();
                    try {
                        jZoneFilter.put("field", zoneFilterField);
                        jZoneFilter.put("values", new JSONArray(Collections.singletonList(zoneFilterValue)));
                    } catch (JSONException exc) {
                        throw new RuntimeException(exc);
                    }
                    String zoneFilter = jZoneFilter.toString();
                    String sEncZoneFilter = B64.URL_SAFE.encode(zoneFilter);
                    outStream.write(("\nContent-Disposition: form-data;name=\"esTermFilter\"\n\n" + sEncZoneFilter + "\n").getBytes());

                    outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
                }
            }
        } catch (IOException exc) {
            throw new RuntimeException(exc);
        } finally {
            try {
                outStream.close();
            } catch (IOException ignored) {
            }
        }

        String cacheId;
        // Without a location the key holds only page start and size, for example url + "@40,20".
        // With a location the rounded coordinates follow, as in url + "@40,20,48.855,2.35".
        if (location == null) {
            cacheId = url + '@' + pageNum + "," + 20;
        } else {
            cacheId = url + '@' + pageNum + "," + 20 + ',' + roundLatitude(location) + ',' + roundLongitude(location);
        }
        // Same suffix rule as the listing keys: the section after a comma, then the facets JSON
        // appended directly.
        if (facets.length() == 0) {
            if (selectedSection != null) {
                cacheId += "," + selectedSection;
            }
        } else {
            if (selectedSection == null) {
                cacheId += facets.toString();
            } else {
                cacheId += "," + selectedSection + facets.toString();
            }
        }

        // An inline creator replaces the caller's creator and turns the parsed listing into a
        // PageEvent.
        NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cacheId, itemId, outStream.toByteArray(), "~~~B*O*U*N*D*A*R*Y*~~~~", null, parser, new Requests.EventCreator<Listing.Detailed>() {
            @NotNull
            @Override
            public <D extends Listing.Detailed> Events.Event success(int requestId, @NotNull D item) {
                // get(0) needs at least one page in the parsed listing, and only that first page
                // is passed on.
                return Requests.PageEvent.success(requestId, item.getPages().get(0), callback);
            }

            @NotNull
            @Override
            public Events.Event failure(int requestId) {
                return Requests.PageEvent.failure(requestId, callback);
            }
        }, requestId);

        return requestId;
    }

    /**
     * Plain search: delegates with null facets, so no facets part or key suffix is added.
     */
    @Override
    public int requestSearchListing(@NotNull String source, String parentId, @NotNull String id, @NotNull String query, @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
        return requestSearchListing(source, parentId, id, query, null, evtCreator);
    }

    /**
     * Filtered search: identical to the plain search except that the facets are sent and added to
     * the key.
     */
    @Override
    public int requestFilteredSearchListing(@NotNull String source, String parentId, @NotNull String id, @NotNull String query, @NotNull JSONObject facets, @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
        return requestSearchListing(source, parentId, id, query, facets, evtCreator);
    }

    /**
     * Search variant of requestPage. It adds the encoded query, and writes lat and lng from the
     * given location instead of calling createUserLocation, skipping both when the location is
     * null.
     */
    @Override
    public int requestSearchPage(@NotNull final String source, final String parentId, @NotNull final String id, @NotNull String query, int pageNum, @NotNull final JSONObject facets, final Location location, final Runnable callback) {
        int requestId = RequestsId.nextRequestId();

        String url = mJSONServer.idToUrl(source, id);

        final JSONParser<Listing.Detailed> parser = new JSONParser<Listing.Detailed>() {
            @NotNull
            @Override
            public Listing.Detailed parse(@NotNull JSONObject jObject, int code) {
                //noinspection ConstantConditions
                return (Listing.Detailed) Builder.Helper.buildDetailed(source, parentId, jObject, location);
            }
        };

        final String boundary = "~~~B*O*U*N*D*A*R*Y*~~~~";

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        String selectedSection;

        try {
            outStream.write(("--" + boundary).getBytes());
            outStream.write(("\nContent-Disposition: form-data;name=\"start\"\n\n" + pageNum + "\n").getBytes());

            outStream.write(("--" + boundary).getBytes());
            outStream.write("\nContent-Disposition: form-data;name=\"limit\"\n\n20\n".getBytes());

            outStream.write(("--" + boundary).getBytes());
            // Coordinates are the caller's location cast to float, which keeps about seven
            // significant digits.
            if (location != null) {
                float lat = (float) location.getLatitude();
                float lng = (float) location.getLongitude();

                outStream.write(("\nContent-Disposition: form-data;name=\"lat\"\n\n" + lat + "\n").getBytes());
                outStream.write(("--" + boundary).getBytes());
                outStream.write(("\nContent-Disposition: form-data;name=\"lng\"\n\n" + lng + "\n").getBytes());
                outStream.write(("--" + boundary).getBytes());
            }

            String sEncQuery = B64.URL_SAFE.encode(query);
            outStream.write(("\nContent-Disposition: form-data;name=\"search\"\n\n" + sEncQuery + "\n").getBytes());

            outStream.write(("--" + boundary).getBytes());

            if (facets.length() > 0) {
                String sFacets = facets.toString();
                String sEncFacets = B64.URL_SAFE.encode(sFacets);
                outStream.write(("\nContent-Disposition: form-data;name=\"facets\"\n\n" + sEncFacets + "\n").getBytes());

                outStream.write(("--" + boundary).getBytes());
            }

            final App app = App.get();
            final Resources res = app.getResources();
            assert res != null;

            int routeSectionFilterId = res.getIdentifier("route_section_filter_id", "string", app.getPackageName());
            Route.Section routeSection;
            if (routeSectionFilterId != 0 && (routeSection = Selection.MANAGER.getRouteSection()) != null) {
                String sectionFullId = routeSection.getFullId();
                int i = sectionFullId.indexOf(":/");
                assert i != -1;
                int j = sectionFullId.lastIndexOf("/selection");
                assert j != -1;
                String sectionPath = sectionFullId.substring(i + 1, j);
                j = sectionPath.lastIndexOf('/');
                assert j != -1;
                selectedSection = sectionPath.substring(j + 1);

                JSONObject jsectionFilter = new JSONObject();
                try {
                    jsectionFilter.put("field", res.getString(routeSectionFilterId));
                    jsectionFilter.put("values", new JSONArray(Collections.singletonList(selectedSection)));
                } catch (JSONException exc) {
                    throw new RuntimeException(exc);
                }

                String sectionFilter = jsectionFilter.toString();
                String sEncSectionFilter = B64.URL_SAFE.encode(sectionFilter);
                outStream.write(("\nContent-Disposition: form-data;name=\"esTermFilter\"\n\n" + sEncSectionFilter + "\n").getBytes());

                outStream.write(("--" + boundary).getBytes());
            } else {
                selectedSection = null;
            }

            if (!source.equals(app.getSource())) {
                int zoneFilterId = R.string.zone_filter_id;
                String zoneFilterField = res.getString(zoneFilterId);
                SideMenu.Zone zone = App.Sources.ZONES.get(source);
                String zoneFilterValue = zone == null ? null : zone.esTermValue;
                if (zoneFilterValue != null) {
                    JSONObject jZoneFilter = new JSONObject();
                    try {
                        jZoneFilter.put("field", zoneFilterField);
                        jZoneFilter.put("values", new JSONArray(Collections.singletonList(zoneFilterValue)));
                    } catch (JSONException exc) {
                        throw new RuntimeException(exc);
                    }
                    String zoneFilter = jZoneFilter.toString();
                    String sEncZoneFilter = B64.URL_SAFE.encode(zoneFilter);
                    outStream.write(("\nContent-Disposition: form-data;name=\"esTermFilter\"\n\n" + sEncZoneFilter + "\n").getBytes());

                    outStream.write(("--" + boundary).getBytes());
                }
            }
        } catch (IOException exc) {
            throw new RuntimeException(exc);
        } finally {
            try {
                outStream.close();
            } catch (IOException ignored) {}
        }

        String cacheId;
        if (location == null) {
            // Keys combine query and page, for example url + ["castle"] + "@40,20", with
            // coordinates appended when a location is given.
            cacheId = url + '[' + '"' + query + '"' + ']' + '@' + pageNum + "," + 20;
        } else {
            cacheId = url + '[' + '"' + query + '"' + ']' + '@' + pageNum + "," + 20 + ',' + roundLatitude(location) + ',' + roundLongitude(location);
        }
        if (facets.length() == 0) {
            if (selectedSection != null) {
                cacheId += "," + selectedSection;
            }
        } else {
            if (selectedSection == null) {
                cacheId += facets.toString();
            } else {
                cacheId += "," + selectedSection + facets.toString();
            }

        }

        NetworkRequests.CACHED_IN_MEMORY.postJSON(url + "&uuid=" + App.getI().getUuid(), cacheId, id, outStream.toByteArray(), boundary, null, parser, new Requests.EventCreator<Listing.Detailed>() {
            @NotNull
            @Override
            public <D extends Listing.Detailed> Events.Event success(int requestId, @NotNull D item) {
                return Requests.PageEvent.success(requestId, item.getPages().get(0), callback);
            }

            @NotNull
            @Override
            public Events.Event failure(int requestId) {
                return Requests.PageEvent.failure(requestId, callback);
            }
        }, requestId);

        return requestId;
    }

    /**
     * Asks an image resize service for a scaled copy of a web image and caches it on disk. This
     * overload leaves event delivery to NetworkRequests.
     */
    @Override
    public int requestWebBitmap(@NotNull String url, int width, int height, boolean ratio) {
        int requestId = RequestsId.nextRequestId();

        // The service path holds crop or clip depending on ratio, then the width and height, a
        // fixed 67, the source URL encoded with B64.URL_SAFE, and an extension. The extension is
        // .png when the URL ends in png in any letter case, and .jpg otherwise.
        String httpUrl = "http://api.images.example/resize/" + (ratio ? "crop/" : "clip/") + width + "/" + height + "/67/" + B64.URL_SAFE.encode(url) + "/image" + (url.matches("^.*\\.[pP][nN][gG]$") ? ".png" : ".jpg");

        // The disk key uses the original URL and geometry, for example url + "@crop(300,200)", so
        // each size and mode of the same image is cached separately.
        NetworkRequests.CACHED_ON_DISK.requestBitmap(httpUrl, url + '@' + (ratio ? "crop(" : "clip(") + width + "," + height + ")", requestId);

        return requestId;
    }

    /**
     * Builds the URL and key exactly as the overload above, but delivers on the given evtBus
     * through evtCreator.
     */
    @Override
    public int requestWebBitmap(@NotNull String url, int width, int height, boolean ratio, @NotNull Events evtBus, @NotNull Requests.EventCreator<Bitmap> evtCreator) {
        int requestId = RequestsId.nextRequestId();

        String httpUrl = "http://api.images.example/resize/" + (ratio ? "crop/" : "clip/") + width + "/" + height + "/67/" + B64.URL_SAFE.encode(url) + "/image" + (url.matches("^.*\\.[pP][nN][gG]$") ? ".png" : ".jpg");

        NetworkRequests.CACHED_ON_DISK.requestBitmap(httpUrl, url + '@' + (ratio ? "crop(" : "clip(") + width + "," + height + ")", evtBus, evtCreator, requestId);

        return requestId;
    }

    /**
     * Uploads image bytes as a photo for the item named by fullId and posts a SubmitEvent flagged
     * true when done. The post is uncached, and only the response status is checked.
     */
    @Override
    public int submitPicture(@NotNull String fullId, @NotNull String itemName, @NotNull String authorName, @NotNull byte[] data) {
        int requestId = RequestsId.nextRequestId();

        // The one-argument idToUrl throws unless fullId starts with a source followed by ":/".
        String url = mJSONServer.idToUrl(fullId);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        try {
            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            // Sends 77 as the version part, the same number idToUrl puts in every URL's query.
            outStream.write(("\nContent-Disposition: form-data;name=\"version\"\n\n" + 77 + "\n").getBytes());

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            outStream.write(("\nContent-Disposition: form-data;name=\"name_item\"\n\n" + B64.URL_SAFE.encode(itemName) + "\n").getBytes());

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            outStream.write(("\nContent-Disposition: form-data;name=\"author\"\n\n" + B64.URL_SAFE.encode(authorName) + "\n").getBytes());

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            outStream.write(("\nContent-Disposition: form-data;name=\"action\"\n\n" + "postPhoto" + "\n").getBytes());

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            // The binary part declares its type and file name on the disposition line, and the raw
            // bytes follow the empty line.
            outStream.write(("\nContent-Disposition: form-data;Content-Type: image/jpg;Content-Transfer-Encoding: binary;name=\"photo\";filename=\"picture.jpg\"\n\n").getBytes());

            outStream.write(data);

            // A newline ends the binary payload before the final boundary.
            outStream.write("\n".getBytes());

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
        } catch (IOException exc) {
            throw new RuntimeException(exc);
        } finally {
            try {
                outStream.close();
            } catch (IOException ignored) {}
        }

        byte[] buffer = outStream.toByteArray();

        NetworkRequests.NOT_CACHED.postJSON(url + "&uuid=" + App.getI().getUuid(), buffer, "~~~B*O*U*N*D*A*R*Y*~~~~", null, null, new JSONParser<Object>() {
            @NotNull
            @Override
            public Object parse(@NotNull JSONObject jObject, int code) {
                try {
                    // The parser throws when status.success is false or result is missing, and
                    // returns true otherwise. Its JSONException is rethrown as an unchecked
                    // exception with the same message.
                    JSONObject jStatus = jObject.getJSONObject("status");

                    boolean success = jStatus.getBoolean("success");

                    if (!success) {
                        throw new RuntimeException("Failed to post picture.");
                    }

                    @SuppressWarnings({"UnusedDeclaration", "UnusedAssignment"})
                    JSONObject jResult = jObject.getJSONObject("result");
                } catch (JSONException exc) {
                    throw new RuntimeException("Failed to post picture.", exc);
                }

                return true;
            }
        }, new Requests.EventCreator<Object>() {
            // SubmitEvent gets true here and false in submitComment, so listeners can tell picture
            // submissions from comment submissions.
            @NotNull
            @Override
            public Events.Event success(int requestId, @NotNull Object item) {
                return Requests.SubmitEvent.success(requestId, true);
            }

            @NotNull
            @Override
            public Events.Event failure(int requestId) {
                return Requests.SubmitEvent.failure(requestId, true);
            }
        }, requestId, false);

        return requestId;
    }

    /**
     * Posts a text or audio comment with rating, date, identity, optional coordinates and email
     * consents. Every scalar field is sent as a string encoded with B64.URL_SAFE. Text comments
     * use action postComment; a null text switches to postAudioComment with a binary audio part.
     */
    @Override
    public int submitComment(@NotNull String fullId, @NotNull Item.Comment comment) {
        int requestId = RequestsId.nextRequestId();

        String url = mJSONServer.idToUrl(fullId);

        int userProfile;
        // Profiles map to 0 to 4 in the order of the cases, and any other value becomes -1.
        switch (comment.getAuthorUserProfile()) {

            case ALONE:
                userProfile = 0;
                break;
            case WITH_PARTNER:
                userProfile = 1;
                break;
            case WITH_FAMILY:
                userProfile = 2;
                break;
            case AS_A_GROUP:
                userProfile = 3;
                break;
            case ON_BUSINESS:
                userProfile = 4;
                break;
            default:
                userProfile = -1;
        }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        try {
            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            outStream.write(("\nContent-Disposition: form-data;name=\"version\"\n\n" + 77 + "\n").getBytes());

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            // The rating is turned into its decimal string before encoding.
            outStream.write(("\nContent-Disposition: form-data;name=\"score\"\n\n" + B64.URL_SAFE.encode(String.valueOf(comment.getRating())) + "\n").getBytes());

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            // The date is formatted by Dates.format before encoding.
            outStream.write(("\nContent-Disposition: form-data;name=\"date\"\n\n" + B64.URL_SAFE.encode(Dates.format(comment.getDate())) + "\n").getBytes());

            // user_id is written only for a signed-in user; anonymous comments omit that part.
            Account.User user = Account.Connection.MANAGER.getUser();
            if (user != null) {
                outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
                outStream.write(("\nContent-Disposition: form-data;name=\"user_id\"\n\n" + B64.URL_SAFE.encode(user.id) + "\n").getBytes());
            }

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            // mobile_uid carries the device uuid, the same value the other requests append to
            // their URL.
            outStream.write(("\nContent-Disposition: form-data;name=\"mobile_uid\"\n\n" + B64.URL_SAFE.encode(App.get().getUuid()) + "\n").getBytes());

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            // sheet_id is the last path segment of fullId, so "tours:/cat/42" gives "42".
            outStream.write(("\nContent-Disposition: form-data;name=\"sheet_id\"\n\n" + B64.URL_SAFE.encode(fullId.substring(fullId.lastIndexOf("/") + 1)) + "\n").getBytes());

            Location location = Locations.LISTENER.getLocation();
            // Coordinates are sent only for a real position. Null is excluded, and so is the
            // default location, which is compared by reference.
            if (location != null && location != Locations.LISTENER.getDefaultLocation()) {
                outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
                outStream.write(("\nContent-Disposition: form-data;name=\"latitude\"\n\n" + B64.URL_SAFE.encode(String.valueOf(location.getLatitude())) + "\n").getBytes());

                outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
                outStream.write(("\nContent-Disposition: form-data;name=\"longitude\"\n\n" + B64.URL_SAFE.encode(String.valueOf(location.getLongitude())) + "\n").getBytes());
            }

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            outStream.write(("\nContent-Disposition: form-data;name=\"title\"\n\n" + B64.URL_SAFE.encode(comment.getTitle()) + "\n").getBytes());

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            outStream.write(("\nContent-Disposition: form-data;name=\"author\"\n\n" + B64.URL_SAFE.encode(comment.getAuthorName()) + "\n").getBytes());

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            outStream.write(("\nContent-Disposition: form-data;name=\"email\"\n\n" + B64.URL_SAFE.encode(comment.getAuthorEmail()) + "\n").getBytes());

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            outStream.write(("\nContent-Disposition: form-data;name=\"user_profile\"\n\n" + B64.URL_SAFE.encode(String.valueOf(userProfile)) + "\n").getBytes());

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            outStream.write(("\nContent-Disposition: form-data;name=\"accept_mail_sheet\"\n\n" + B64.URL_SAFE.encode(String.valueOf(comment.allowItemEmails())) + "\n").getBytes());

            outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            outStream.write(("\nContent-Disposition: form-data;name=\"accept_mail_client\"\n\n" + B64.URL_SAFE.encode(String.valueOf(comment.allowClientEmails())) + "\n").getBytes());

            // A null text marks an audio comment. getAudioUrl must then return an AIFF base64 data
            // URL, or a RuntimeException stops the submission before anything is posted.
            String textMessage = comment.getTextMessage();
            if (textMessage == null) {
                String audio = comment.getAudioUrl();
                if (!audio.startsWith("data:audio/x-aiff;base64,")) {
                    throw new RuntimeException("Invalid data url.");
                }
                audio = audio.substring("data:audio/x-aiff;base64,".length());
                // The payload after the prefix is decoded with B64.NORMAL, not the URL-safe
                // variant used for the form fields.
                byte[] audioData = B64.NORMAL.decodeToBytes(audio);

                outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
                outStream.write(("\nContent-Disposition: form-data;name=\"action\"\n\n" + "postAudioComment" + "\n").getBytes());

                outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
                outStream.write(("\nContent-Disposition: form-data;Content-Type: audio/x-aiff;Content-Transfer-Encoding: binary;name=\"audio\";filename=\"audio.aif\"\n\n").getBytes());

                outStream.write(audioData);

                outStream.write("\n".getBytes());

                outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            } else {
                // Text path: the action part comes first, then the encoded comment, each closed by
                // a boundary.
                outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
                outStream.write(("\nContent-Disposition: form-data;name=\"action\"\n\n" + "postComment" + "\n").getBytes());
                outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());

                outStream.write(("\nContent-Disposition: form-data;name=\"comment\"\n\n" + B64.URL_SAFE.encode(textMessage) + "\n").getBytes());
                outStream.write(("--" + "~~~B*O*U*N*D*A*R*Y*~~~~").getBytes());
            }
        } catch (IOException exc) {
            throw new RuntimeException(exc);
        } finally {
            try {
                outStream.close();
            } catch (IOException ignored) {}
        }

        byte[] buffer = outStream.toByteArray();

        // Same uncached post as submitPicture, with the same status check in the parser.
        NetworkRequests.NOT_CACHED.postJSON(url + "&uuid=" + App.getI().getUuid(), buffer, "~~~B*O*U*N*D*A*R*Y*~~~~", null, null, new JSONParser<Boolean>() {
            @NotNull
            @Override
            public Boolean parse(@NotNull JSONObject jObject, int code) {
                try {
                    JSONObject jStatus = jObject.getJSONObject("status");

                    boolean success = jStatus.getBoolean("success");

                    if (!success) {
                        throw new RuntimeException("Failed to post comment.");
                    }

                    @SuppressWarnings({"UnusedDeclaration", "UnusedAssignment"})
                    JSONObject jResult = jObject.getJSONObject("result");
                } catch (JSONException exc) {
                    throw new RuntimeException("Failed to post comment.", exc);
                }
                
                return true;
            }
        }, new Requests.EventCreator<Boolean>() {
            @NotNull
            @Override
            public Events.Event success(int requestId, @NotNull Boolean item) {
                return Requests.SubmitEvent.success(requestId, false);
            }

            @NotNull
            @Override
            public Events.Event failure(int requestId) {
                return Requests.SubmitEvent.failure(requestId, false);
            }
        }, requestId, false);

        return requestId;
    }

    /**
     * Snaps latitude to steps of 1/200 degree. For 48.8566, 48.8566 × 200 = 9771.32, which rounds
     * to 9771, and 9771 / 200 gives 48.855.
     */
    private static float roundLatitude(Location location) {
        return Math.round(location.getLatitude() * 200.0) / 200.0f;
    }

    /**
     * Snaps longitude to steps of 1/100 degree: 2.3522 × 100 = 235.22 rounds to 235, giving 2.35.
     * Both rounded values are used only in cache keys, never in a request body.
     */
    private static float roundLongitude(Location location) {
        return Math.round(location.getLongitude() * 100.0) / 100.0f;
    }

    /**
     * Expects the stream to end with a boundary. It asks Locations for a position using the
     * current time and a span of 3600000 ms, which is one hour. If one comes back, it writes lat
     * and lng as floats, each followed by a boundary, so the stream still ends with a boundary. It
     * returns the same stream it was given.
     */
    private static ByteArrayOutputStream createUserLocation(ByteArrayOutputStream outStream, String boundary) throws IOException {
        final long date = new Date().getTime();
        //noinspection ConstantConditions
        final Location location = Locations.LISTENER.getLocation(date, 3600000L);
        if (location != null) {
            float lat = (float) location.getLatitude();
            float lng = (float) location.getLongitude();

            outStream.write(("\nContent-Disposition: form-data;name=\"lat\"\n\n" + lat + "\n").getBytes());
            outStream.write(("--" + boundary).getBytes());
            outStream.write(("\nContent-Disposition: form-data;name=\"lng\"\n\n" + lng + "\n").getBytes());

            outStream.write(("--" + boundary).getBytes());
        }
        return outStream;
    }

    /**
     * Target servers. Each one builds URLs as the server, then the source, locale code, device
     * selector and item path, ending with a version query.
     */
    public enum JSONServer {
        PRODUCTION_SERVER("prod.server.example", 80, "/"),
        PRE_PRODUCTION_SERVER("preprod.server.example", 80, "/");

        final String server;
        private final int port;
        private final String path;
        private final String device;

        /**
         * The device selector is read from the application once, when the enum is initialised, and
         * is reused in every URL.
         */
        JSONServer(@NotNull String server, int port, @NotNull String path) {
            this.server = server;
            this.port = port;
            this.path = path;
            ApplicationContext app = App.getI();
            device = app.getDeviceSelector();
        }

        /**
         * Splits id into source and path. "tours:/cat/42" yields source tours and path /cat/42,
         * and "/cat/42" keeps the given source. "tours:cat/42" throws because the ':' must be
         * followed directly by '/'. An id with no '/' at all throws as missing its source.
         */
        @NotNull
        public String idToUrl(@NotNull String source, @NotNull String id) {
            int i = id.indexOf(':');
            int j = id.indexOf('/');

            String itemSource;
            String itemId;

            if (i != -1 && i < j) {
                if (j != i + 1) {
                    throw new RuntimeException("Invalid id: \"" + id + "\"");
                }
                itemSource = id.substring(0, i);
                itemId = id.substring(i + 1);
            } else {
                if (j == -1) {
                    throw new RuntimeException("missing source in id: \"" + id + "\"");
                }
                itemSource = source;
                itemId = id;
            }

            StringBuilder uri = new StringBuilder(128);
            uri.append("http://").append(server);
            // Both constants use port 80, so no port is written for them.
            if (port != 80) {
                uri.append(':').append(port);
            }
            uri.append(path).append(itemSource);
            uri.append('/').append(Locales.toCode());
            // The device selector is followed directly by the item path, which starts with '/'
            // whenever the id was in full form.
            uri.append('/').append(device).append(itemId);
            uri.append("?version=").append(77);

            return uri.toString();
        }

        /**
         * Strict variant for full ids. A ':' followed immediately by '/' must come before any
         * other '/', otherwise it throws; for example "/cat/42" and "tours:cat/42" are both
         * rejected.
         */
        @NotNull
        public String idToUrl(@NotNull String id) {
            int i = id.indexOf(':');
            int j = id.indexOf('/');

            if (i == -1 || i >= j) {
                throw new RuntimeException("Missing source in full id: \"" + id + "\"");
            }
            if (j != i + 1) {
                throw new RuntimeException("Invalid full id: \"" + id + "\"");
            }

            String itemSource = id.substring(0, i);
            String itemId = id.substring(i + 1);

            StringBuilder uri = new StringBuilder(128);
            uri.append("http://").append(server);
            if (port != 80) {
                uri.append(':').append(port);
            }
            uri.append(path).append(itemSource);
            uri.append('/').append(Locales.toCode());
            uri.append('/').append(device).append(itemId);
            uri.append("?version=").append(77);

            return uri.toString();
        }

        /**
         * Builds a search URL with the query encoded by B64.URL_SAFE after /rechercher/. Unlike
         * idToUrl, it appends the uuid itself, so the returned URL already carries it.
         */
        @NotNull
        public String searchToUrl(@NotNull String source, @NotNull String query) {
            StringBuilder uri = new StringBuilder(128);
            uri.append("http://").append(server);
            if (port != 80) {
                uri.append(':').append(port);
            }
            uri.append(path).append(source);
            uri.append('/').append(Locales.toCode());
            uri.append('/').append(device).append("/rechercher/").append(B64.URL_SAFE.encode(query));
            uri.append("?version=").append(77);
            uri.append("&uuid=").append(App.getI().getUuid());

            return uri.toString();
        }
    }
}
