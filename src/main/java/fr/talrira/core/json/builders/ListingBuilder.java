/*
 * Turns listing JSON into Listing objects. The enum maps each listing kind to its implementation
 * class. Overview reads only a count and a playlist id. Detailed assembles pages of item
 * overviews, search facets, a request location, an optional coordinate table and the view flags;
 * it is built either from fresh JSON, where offline content is sorted by distance and 'periods'
 * facets can be dropped, or from a saved attachment list whose lists are sorted back into fields
 * by the type of their first element. Each facet keeps a working value and a committed value:
 * setValue edits the working one, commitValue saves it, revertValue restores it, and writeValue
 * derives the request JSON from it. When a new result arrives, replacePages swaps in its pages and
 * facets, and syncFacets carries over any selection whose key still exists.
 */
package fr.talrira.core.json.builders;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builder for both listing flavours; each constant only records which nested class implements it,
 * so callers can use getItemClass to choose the type to build.
 */
public enum ListingBuilder implements Builder<Listing>
{
    /**
     * OVERVIEW is backed by the light Overview class and DETAILED by the full Detailed class
     * defined below.
     */
    OVERVIEW(Overview.class), DETAILED(Detailed.class);

    /**
     * Set once by the constructor and only read through getItemClass.
     */
    private Class<? extends Listing> mClass;

    ListingBuilder(Class<? extends Listing> cls)
    {
        mClass = cls;
    }

    /**
     * Returns the class that was given to this constant's constructor; it carries no other state.
     */
    @Override
    public @NotNull Class<? extends Listing> getItemClass()
    {
        return mClass;
    }

    /**
     * Light listing summary that adds two JSON fields to the generic overview and has no pages or
     * facets.
     */
    static class Overview extends GenericBuilder.Overview implements Listing.Overview
    {
        private final int mCount;
        private final String mPlaylistId;

        Overview(String id, String src, @NotNull JSONObject json)
        {
            super(id, src, json);
            // A missing "count" gives -1 here, while Detailed defaults the same key to 0, so
            // callers can tell "unknown" from "empty" only on overviews.
            mCount = intValue(json, "count", -1);
            mPlaylistId = stringValue(json, "id_playlist", null);
        }

        @Override
        public int getCount()
        {
            return mCount;
        }

        @Override
        public String getPlaylistId()
        {
            return mPlaylistId;
        }
    }

    /**
     * Full listing: it owns the loaded pages, the facets shown for filtering, the location the
     * request was made from, an optional id-to-coordinates table and the flags that say which
     * views may be shown.
     */
    static class Detailed extends GenericBuilder.Detailed implements Listing.Detailed
    {
        /**
         * Each attachment list is kept as a field so the second constructor can rebuild it from
         * saved attachments; replacePages and syncFacets mutate these lists in place.
         */
        private final Bundleable.AttachmentList<FacetImpl> mFacets;
        private final Bundleable.AttachmentList<PageImpl> mPages;
        /**
         * Holds zero or one AllCoordinates entry; getAllCoordinates only reads index 0.
         */
        private final Bundleable.AttachmentList<AllCoordinates> mCoordinates;
        /**
         * The JSON constructor always puts exactly one entry here, which getRequestLocation relies
         * on when it reads index 0.
         */
        private Bundleable.AttachmentList<LocationAttachment> mLocations;
        private final String mPlaylistId;
        /**
         * mSinglePage comes straight from the options, while the other four are derived together
         * in the constructors, so they must be set as a group.
         */
        private final boolean mGrid, mSinglePage, mList, mMap, mAugmentedReality;
        /**
         * Stays null unless "default_view" names a view whose flag ended up true.
         */
        protected final Display mDefaultDisplay;
        private final boolean mDisplaySelectionByDefault;
        /**
         * Total number of results reported by the server; not final because replacePages
         * overwrites it with the new total.
         */
        private int mCount;

        /**
         * Builds a listing from a fresh server response; loc is the device position the request
         * was made from and may be null.
         */
        Detailed(@NotNull String id, @NotNull String src, @NotNull JSONObject json, Location loc)
        {
            super(id, src, json);
            mPlaylistId = stringValue(json, "id_playlist", null);
            // The position is stored as a small JSON object so it can travel through the same
            // attachment machinery as the other parts; with a null loc the object stays empty and
            // LocationAttachment turns it into a null Location.
            JSONObject locJson = new JSONObject();
            if(loc != null)
            {
                try
                {
                    locJson.put("lat", loc.getLatitude());
                    locJson.put("lng", loc.getLongitude());
                    locJson.put("src", loc.getProvider());
                }
                catch(Exception e){}
            }
            // Capacity 1 because this constructor adds exactly one location entry.
            mLocations = new Bundleable.AttachmentList<>(1);
            mLocations.add(new LocationAttachment(id, src, locJson, null));

            mPages = new Bundleable.AttachmentList<>(1);
            // Defaults to 0 when "count" is absent, so isSinglePage treats such a listing as a
            // single page.
            mCount = intValue(json, "count", 0);

            JSONArray ja;
            // Offline content is sorted by distance from the current location before it becomes
            // the first page; online content keeps the server order.
            if(booleanValue(json, "offline", false))
            {
                List<JSONObject> list = new ArrayList<>();
                JSONArray jaa = arrayValue(json, "content");
                JSONObject o;
                for(int i = 0; i < jaa.length(); ++i)
                {
                    if((o = jaa.optJSONObject(i)) != null)
                        list.add(o);
                }
                // The comparator built with no arguments reads the current location when it is
                // created, so the ordering reflects where the device is at construction time.
                Collections.sort(list, new DistanceComparator());
                // Non-object entries were skipped above, so an offline page can hold fewer entries
                // than the source "content" array.
                ja = new JSONArray(list);
            }
            else
                ja = arrayValue(json, "content");
            // The first page is always created, even when "content" yields an empty array; later
            // pages arrive through addPage.
            mPages.add(new PageImpl(id, getFullId(), ja, null));

            mFacets = new Bundleable.AttachmentList<>();

            // An absent "facets" array falls back to an empty one, so both loops below simply run
            // zero times.
            JSONArray facetsJson = arrayValue(json, "facets", new JSONArray());
            int len = facetsJson.length();
            JSONObject facetJson;
            String key;

            // Cas particulier : si une facette 'daterange' est présente, les facettes 'periods' sont ignorées
            boolean mustSkipElement = false;
            // A first full pass is needed because the 'daterange' facet can appear after the
            // 'periods' one in the array; deciding in a single pass would keep a 'periods' facet
            // that comes earlier.
            for(int i = 0; i < len; ++i)
            {
                if((facetJson = facetsJson.optJSONObject(i)) != null)
                {
                    key = stringValue(facetJson, "facetName", null);
                    if(!mustSkipElement && "daterange".equals(key))
                        mustSkipElement = true;
                }
            }

            for(int i = 0; i < len; ++i)
            {
                if((facetJson = facetsJson.optJSONObject(i)) != null)
                {
                    key = stringValue(facetJson, "facetName", null);
                    // Every facet is kept unless a 'daterange' was found and this one is named
                    // 'periods'; a facet with no "facetName" gives a null key and is kept.
                    if(!mustSkipElement || !"periods".equals(key))
                    {
                        try
                        {
                            // newFacet returns null for an unknown "type", and such facets are
                            // dropped; a facet whose JSON makes its constructor throw is logged
                            // and skipped so the other facets still load.
                            FacetImpl f = FacetImpl.newFacet(id, getFullId(), facetJson);
                            if(f != null)
                                mFacets.add(f);
                        }
                        catch(Exception e)
                        {
                            Log.e("Talrira", "Failed to create facet.", e);
                        }
                    }
                }
            }

            // Coordinates come from an optional "geolocs" array; when it is absent the list stays
            // empty and getAllCoordinates falls back to the page content.
            mCoordinates = new Bundleable.AttachmentList<>();
            ja = arrayValue(json, "geolocs", null);
            if(ja != null)
                mCoordinates.add(new AllCoordinates(id, getFullId(), ja, null));

            //Récupération des données d'affichage des listing
            JSONArray view;
            // Starting values: single page, no explicit grid, list, map or augmented-reality
            // request.
            boolean grid = false, sp = true, list = false;
            boolean map = false , ar = false;
            // "options" is a list of view words; when it is missing, the defaults above are used
            // as they stand.
            if((view = arrayValue(json, "options", null)) != null)
            {
                String type;
                len = view.length();
                for(int i = 0; i < len; ++i)
                {
                    type = view.optString(i, null);
                    // Each recognised word sets a flag: "pageable" turns paging on by clearing sp,
                    // and "search" asks for both list and map at once. Unknown words and null
                    // entries fall through all branches and change nothing.
                    if("pageable".equals(type))
                        sp = false;
                    else if("grid".equals(type)) grid = true;
                    else if("list".equals(type)) list = true;
                    else if("map".equals(type)) map = true;
                    else if("ar".equals(type)) ar = false;
                    else if("search".equals(type)){ list = true; map = true;}
                }
            }
            // Only the "pageable" option can clear this; isSinglePage also answers true whenever
            // the total is below 40.
            mSinglePage = sp;

            //Ni liste ni grille demandée sur un appareil autre que "android" : affichage tablette
            boolean tab = !list && !grid && !"android".equals(App.get().getDeviceSelector());

            //On applique les listings récupérés par défaut
            mList = list || (!grid && !map && !ar && !tab);
            // Together with the line above, the fallback picks exactly one view when nothing else
            // was asked. Example: no options on an "android" device gives tab false, so mList is
            // true and mGrid false; the same on another device gives tab true, so mGrid is true
            // and mList false; options ["map"] on any device leaves both false and only the map
            // on.
            mGrid = grid || (!list && !map && !ar && tab);
            mMap = map;
            mAugmentedReality = ar;

            //Puis on applique la resctrictions suivant le configuration
            String def = stringValue(json, "default_view", null);
            // The requested default view only counts if that view is actually enabled; e.g.
            // "default_view":"map" with no map option gives null, leaving the choice to the
            // caller.
            if("grid".equals(def) && mGrid) mDefaultDisplay = Display.GRID;
            else if("list".equals(def) && mList) mDefaultDisplay = Display.LIST;
            else if("map".equals(def) && mMap) mDefaultDisplay = Display.MAP;
            else mDefaultDisplay = null;

            // Read from its own key; it does not depend on the view flags.
            mDisplaySelectionByDefault = booleanValue(json, "display_poi_stages_by_default", false);
        }

        /**
         * Rebuilds a listing from attachments saved earlier, for example after a restore, instead
         * of from raw content; the view flags are derived from json exactly as in the other
         * constructor.
         */
        Detailed(@NotNull String id, @NotNull String src, @NotNull JSONObject json,
                 @NotNull List<Bundleable.Attachment> realattachements)
        {
            super(id, src, json);
            mPlaylistId = stringValue(json, "id_playlist", null);

            // Four lists are expected, one each for pages, facets, locations and coordinates; the
            // assertion only runs when assertions are enabled.
            assert realattachements.size() >= 4;

            Bundleable.AttachmentList<PageImpl> pages = null;
            Bundleable.AttachmentList<FacetImpl> facets = null;
            Bundleable.AttachmentList<LocationAttachment> locations = null;
            Bundleable.AttachmentList<AllCoordinates> coords = null;
            // Lists carry no tag, so each one is recognised by the class of its first element; an
            // empty list cannot be recognised and is skipped, and if two lists hold the same type
            // the later one wins.
            for(Bundleable.Attachment att: realattachements)
            {
                if(att instanceof Bundleable.AttachmentList && !((Bundleable.AttachmentList) att).isEmpty())
                {
                    Object o = ((Bundleable.AttachmentList) att).get(0);
                    if(o instanceof PageImpl) pages = (Bundleable.AttachmentList<PageImpl>) att;
                    else if(o instanceof FacetImpl) facets = (Bundleable.AttachmentList<FacetImpl>) att;
                    else if(o instanceof LocationAttachment) locations = (Bundleable.AttachmentList<LocationAttachment>) att;
                    else if(o instanceof AllCoordinates) coords = (Bundleable.AttachmentList<AllCoordinates>) att;
                }
            }
            // Any list that was not found becomes a new empty list, so the fields are never null.
            // With no location list, getRequestLocation would fail on index 0.
            mPages = pages == null ? new Bundleable.AttachmentList<PageImpl>(0) : pages;
            mFacets = facets == null ? new Bundleable.AttachmentList<FacetImpl>(0) : facets;
            mLocations = locations == null ? new Bundleable.AttachmentList<LocationAttachment>(0) : locations;
            mCoordinates = coords == null ? new Bundleable.AttachmentList<AllCoordinates>(0) : coords;

            // Same default of 0 as the JSON constructor.
            mCount = intValue(json, "count", 0);

            //Récupération des données d'affichage des listing
            JSONArray view;
            boolean grid = false, sp = true, list = false;
            boolean map = false , ar = false;
            // This block and the flag logic after it repeat the JSON constructor step for step, so
            // a change to one must be copied to the other or the two build paths will disagree.
            if((view = arrayValue(json, "options", null)) != null)
            {
                String type;
                int len = view.length();
                for(int i = 0; i < len; ++i)
                {
                    type = view.optString(i, null);
                    if("pageable".equals(type))
                        sp = false;
                    else if("grid".equals(type)) grid = true;
                    else if("list".equals(type)) list = true;
                    else if("map".equals(type)) map = true;
                    else if("ar".equals(type)) ar = false;
                    else if("search".equals(type)){ list = true; map = true;}
                }
            }
            // See the JSON constructor for how these flags combine; the rules are identical here.
            mSinglePage = sp;

            //Ni liste ni grille demandée sur un appareil autre que "android" : affichage tablette
            boolean tab = !list && !grid && !"android".equals(App.get().getDeviceSelector());

            //On applique les listings récupérés par défaut
            mList = list || (!grid && !map && !ar && !tab);
            // Grid fallback is the tablet case: neither list nor grid was asked, the device is not
            // "android", and map and augmented reality are off.
            mGrid = grid || (!list && !map && !ar && tab);
            mMap = map;
            mAugmentedReality = ar;

            //Puis on applique la resctrictions suivant le configuration
            String def = stringValue(json, "default_view", null);
            // A default view is kept only when its flag is on; otherwise it is null.
            if("grid".equals(def) && mGrid) mDefaultDisplay = Display.GRID;
            else if("list".equals(def) && mList) mDefaultDisplay = Display.LIST;
            else if("map".equals(def) && mMap) mDefaultDisplay = Display.MAP;
            else mDefaultDisplay = null;

            mDisplaySelectionByDefault = booleanValue(json, "display_poi_stages_by_default", false);
        }

        /**
         * Prefers the table parsed from "geolocs"; without one it derives the table from the
         * loaded items, but only when everything is already on one page, since partial data would
         * give an incomplete map.
         */
        @Override
        public @NotNull Map<String, Locations.Coordinates> getAllCoordinates()
        {
            if(mCoordinates.isEmpty())
            {
                List<Page> pl = getPages();
                // With zero or several pages the content cannot be trusted to be complete, so an
                // empty map is returned.
                if(pl.size() != 1)
                    return Collections.emptyMap();

                Page page = pl.get(0);
                int total = getCount();

                // Example: total 120 but the page holds 40 entries, so the map would be partial
                // and is not built.
                if(page.getCount() < total)
                    return Collections.emptyMap();

                // Sized for the reported total, which this branch has just checked is not above
                // the page's entry count.
                Map<String, Locations.Coordinates> result = new HashMap<>(total);
                float lat, lng;
                String fullid, id;
                int pos;

                // Items are matched to coordinates by the id that follows "/detail/" in their full
                // id.
                for(Item.Overview io: page.getContent())
                {
                    lat = io.getLatitude();
                    lng = io.getLongitude();
                    // Items without a position are left out instead of being stored with NaN
                    // coordinates.
                    if(Float.isNaN(lat) || Float.isNaN(lng)) continue;

                    fullid = io.getFullId();
                    // Only full ids containing "/detail/" are used; e.g. "x/detail/42" gives the
                    // key "42", and an id without the marker is skipped.
                    pos = fullid.indexOf("/detail/");
                    if(pos == -1) continue;

                    id = fullid.substring(pos + "/detail/".length());
                    result.put(id, new Locations.Coordinates(lat, lng));
                }
                return result;
            }
            // A listing built with "geolocs" returns that table directly, and it is the
            // attachment's own map, not a copy.
            return mCoordinates.get(0).getCoordinates();
        }

        @Override
        public String getPlaylistId()
        {
            return mPlaylistId;
        }

        /**
         * Reads the single location entry; the value is null when the request was made without a
         * position.
         */
        @Override
        public Location getRequestLocation()
        {
            return mLocations.get(0).getLocation();
        }

        @Override
        public Display getDefaultDisplay()
        {
            return mDefaultDisplay;
        }

        @Override
        public boolean displayList()
        {
            return mList;
        }

        @Override
        public boolean displayGrid()
        {
            return mGrid;
        }

        @Override
        public boolean displayMap()
        {
            return mMap;
        }

        @Override
        public boolean displayAugmentedReality()
        {
            return mAugmentedReality;
        }

        @Override
        public boolean displaySelectionByDefault()
        {
            return mDisplaySelectionByDefault;
        }

        @Override
        public int getCount()
        {
            return mCount;
        }

        /**
         * Reports whether more results remain to be fetched. Single-page listings never have more;
         * otherwise the entry counts of all loaded pages are subtracted from the total.
         */
        @Override
        public boolean hasMore()
        {
            if(isSinglePage())
                return false;
                
            // Example: total 100 with two pages of 40 entries leaves 20, so more results remain;
            // page counts include entries that failed to parse, so they still count as loaded.
            int remains = mCount;
            for(Page p: mPages)
                remains -= p.getCount();
            return remains > 0;
        }

        /**
         * A read-only view over the live page list, so pages added later through addPage or
         * replacePages show up in it.
         */
        @Override
        public @NotNull List<Page> getPages()
        {
            return Collections.unmodifiableList(mPages);
        }

        /**
         * Small results are always treated as one page: a total of 25 is single-page even when the
         * "pageable" option was given.
         */
        @Override
        public boolean isSinglePage()
        {
            return mSinglePage || mCount < 40;
        }

        /**
         * Only pages created by this builder are accepted; any other Page implementation fails the
         * cast with a ClassCastException.
         */
        @Override
        public void addPage(@NotNull Page p)
        {
            mPages.add((PageImpl) p);
        }

        /**
         * Replaces the loaded content with that of a freshly fetched listing, e.g. after the
         * filters change, while keeping this object; the pages of added must be PageImpl instances
         * for the casts to succeed.
         */
        @Override
        public void replacePages(int newCount, @NotNull Listing.Detailed added)
        {
            mCount = newCount;
            // The old pages are dropped before the new ones are copied in, so hasMore starts again
            // from the new total.
            mPages.clear();
            for(Page p: added.getPages())
                mPages.add((PageImpl) p);
            // Coordinates are only taken over from another Detailed of this builder; for any other
            // implementation the current coordinate table is left as it was.
            if (added instanceof ListingBuilder.Detailed) {
                mCoordinates.clear();
                ListingBuilder.Detailed other = (ListingBuilder.Detailed) added;
                if (!other.mCoordinates.isEmpty())
                    mCoordinates.add(other.mCoordinates.get(0));
            }
            // Facets are merged last so selections on the existing facets can be carried into the
            // new facet set.
            syncFacets(added.getFacets());
        }

        /**
         * Read-only view over the live facet list; syncFacets can change its contents later.
         */
        @Override
        public @NotNull List<Facet> getFacets()
        {
            return Collections.unmodifiableList(mFacets);
        }

        /**
         * Rebuilds the facet list from facets, in their order, and copies into each new facet the
         * selection of the old facet that had the same key.
         */
        private void syncFacets(@NotNull List<Facet> facets)
        {
            // Old facets are indexed by key before the list is cleared, since the clear would
            // otherwise lose them.
            Map<String, Facet> current = new HashMap<>(mFacets.size());
            Facet f;
            for(Facet fc: mFacets)
                current.put(fc.getKey(), fc);
            mFacets.clear();
            for(Facet fc: facets)
            {
                f = current.get(fc.getKey());
                // A facet's sync ignores an old facet of a different kind and drops selected keys
                // the new facet no longer offers, so a changed facet type simply starts
                // unselected.
                if(f != null)
                    fc.sync(f);
                // Only facets built by this builder are kept; any other Facet implementation is
                // left out of the list.
                if(fc instanceof FacetImpl)
                    mFacets.add((FacetImpl) fc);
            }
        }

        /**
         * Throws away uncommitted edits on every facet by calling each one's revertValue.
         */
        @Override
        public void revertFacets()
        {
            for(Facet f: mFacets)
                f.revertValue();
        }

        /**
         * Orders content JSON objects by straight-line distance from a reference point, nearest
         * first; entries with no usable "geolocation" come before all located ones.
         */
        public static class DistanceComparator implements Comparator<JSONObject>
        {
            /**
             * One scratch array is reused by every compare call, so a single instance must not be
             * shared between threads sorting at the same time.
             */
            private final float[] mRes = new float[1];
            private final float mLat, mLng;

            /**
             * Uses the location returned by Locations.LISTENER.getLocationOrOverride() at
             * construction time as the reference point.
             */
            public DistanceComparator()
            {
                Location l = Locations.LISTENER.getLocationOrOverride();
                mLat = (float)l.getLatitude();
                mLng = (float)l.getLongitude();
            }

            public DistanceComparator(float latitude, float longitude)
            {
                mLat = latitude;
                mLng = longitude;
            }

            /**
             * Double coordinates are narrowed to float, which is also the type passed to the
             * distance computation.
             */
            public DistanceComparator(double latitude, double longitude)
            {
                this((float) latitude, (float) longitude);
            }

            /**
             * Reads "latitude" and "longitude" from each object's "geolocation" member; a missing
             * member or field becomes NaN.
             */
            @Override
            public int compare(@NotNull JSONObject lhs, @NotNull JSONObject rhs)
            {
                JSONObject lGeo = objectValue(lhs, "geolocation", null),
                        rGeo = objectValue(rhs, "geolocation", null);

                float llat = lGeo == null ? Float.NaN : floatValue(lGeo, "latitude", Float.NaN),
                        llng = lGeo == null ? Float.NaN : floatValue(lGeo, "longitude", Float.NaN),
                        rlat = rGeo == null ? Float.NaN : floatValue(rGeo, "latitude", Float.NaN),
                        rlng = rGeo == null ? Float.NaN : floatValue(rGeo, "longitude", Float.NaN);

                boolean llatnan = Float.isNaN(llat), llngnan = Float.isNaN(llng),
                        rlatnan = Float.isNaN(rlat), rlngnan = Float.isNaN(rlng);

                // Two entries without coordinates compare as equal, so a stable sort keeps their
                // original order; an entry without coordinates is ranked before one with
                // coordinates.
                if(llatnan || llngnan)
                    return (rlatnan || rlngnan) ? 0 : -1;
                // The mirror case: a located left entry goes after an unlocated right one, keeping
                // the rule symmetric.
                if(rlatnan || rlngnan)
                    return 1;

                // Location.distanceBetween writes the distance in metres into index 0 of the
                // result array, which is read out before the array is reused for the second call.
                Location.distanceBetween(mLat, mLng, llat, llng, mRes);
                float l = mRes[0];
                Location.distanceBetween(mLat, mLng, rlat, rlng, mRes);
                float r = mRes[0];
                float d = l - r;

                // Only the sign of the difference matters; e.g. 120 m versus 300 m gives -1, so
                // the nearer entry comes first.
                return (d == 0) ? 0 :
                        (d < 0 ? -1 : 1);
            }
        }

        /**
         * Carries the request position as an attachment; it is rebuilt from a JSON object with
         * "lat", "lng" and "src".
         */
        private static class LocationAttachment extends GenericBuilder.ObjectAttachment
        {
            private final Location mLocation;

            LocationAttachment(@NotNull String id, @NotNull String src, @NotNull JSONObject json, Location l)
            {
                super(id, src, json);
                double lat = json.optDouble("lat", Double.NaN),
                        lon = json.optDouble("lng", Double.NaN);
                String source = json.optString("src", null);

                // If either coordinate is missing the location is null, which is what
                // getRequestLocation then returns.
                if(Double.isNaN(lat) || Double.isNaN(lon))
                    mLocation = null;
                else
                {
                    mLocation = new Location(source);
                    mLocation.setLatitude(lat);
                    mLocation.setLongitude(lon);
                }
            }

            public Location getLocation()
            {
                return mLocation;
            }
        }

        /**
         * One page of listing results: item overviews built from the JSON array, plus the array
         * length as the page's count.
         */
        protected static class PageImpl extends GenericBuilder.ArrayAttachment implements Page
        {
            private final int mCount;
            private List<Item.Overview> mContent;

            PageImpl(@NotNull String id, @NotNull String src, @NotNull JSONArray json, Location l)
            {
                super(id, src, json);
                JSONObject o;
                // The count is the raw array length, so it includes entries that are not objects
                // or failed to build; getContent can therefore hold fewer items than getCount
                // reports.
                mCount = json.length();
                mContent = new ArrayList<>(mCount);
                for(int i = 0; i < mCount; ++i)
                {
                    // Non-object entries are skipped without logging.
                    if((o = json.optJSONObject(i)) != null)
                    {
                        try
                        {
                            // Items that throw while being built are logged and left out, so one
                            // bad entry does not lose the whole page.
                            mContent.add(Builder.Helper.buildOverview(id, src, o));
                        }
                        catch(Exception e)
                        {
                            Log.e("Talrira", e.getMessage(), e);
                        }
                    }
                }
            }

            /**
             * Read-only view over the items that were built successfully.
             */
            @Override
            public @NotNull List<? extends Item.Overview> getContent()
            {
                return Collections.unmodifiableList(mContent);
            }

            @Override
            public int getCount()
            {
                return mCount;
            }
        }

        /**
         * Common base of all facets: reads the display "name" and the "id" used as the facet key,
         * which is both the sync match key and the top-level key in request JSON.
         */
        private static abstract class FacetImpl extends GenericBuilder.ObjectAttachment implements Facet
        {
            final String mName;
            final String mKey;

            FacetImpl(@NotNull String id, @NotNull String src, @NotNull JSONObject json, Location l)
            {
                super(id, src, json);
                mName = stringValue(json, "name", null);
                // Unlike the name, the key is read without a default, so it comes from the facet's
                // "id" member.
                mKey = stringValue(json, "id");
            }

            @Override
            public String getName()
            {
                return mName;
            }

            @Override
            public @NotNull String getKey()
            {
                return mKey;
            }

            /**
             * Chooses the facet implementation from the "type" member and returns null for any
             * type it does not recognise.
             */
            public static FacetImpl newFacet(@NotNull String id, @NotNull String src, @NotNull JSONObject json)
            {
                FacetImpl result = null;
                String key = stringValue(json, "type");

                // Order matters: a "slider" whose "displayAs" is "distance" must be caught before
                // the general branch, since every other "slider" becomes a number range.
                if("checkboxes".equals(key) || "check".equals(key))
                    result = new CheckBoxesFacetImpl(id, src, json, null);
                else if("avis_checkboxes".equals(key))
                    result = new CheckBoxesHorizontalFacetImpl(id, src, json, null);
                else if("expandable_checkboxes".equals(key))
                    result = new ExpandableCheckBoxesFacetImpl(id, src, json, null);
                else if("radio".equals(key))
                    result = new RadioButtonsFacetImpl(id, src, json, null);
                else if("slider".equals(key) && "distance".equals(stringValue(json, "displayAs", null)))
                    result = new SliderFacetImpl(id, src, json, null);
                else if("numberrange".equals(key) || "number_range".equals(key) || "range_slider".equals(key)
                        || "slider".equals(key))
                    result = new NumberRangeFacetImpl(id, src, json, null);
                else if("daterange".equals(key) || "date_range".equals(key))
                    result = new DateRangePeriodFacetImpl(id, src, json, null);

                // Null here makes the JSON constructor drop the facet.
                return result;
            }
        }

        /**
         * Multi-choice facet: the value is the set of selected choice keys.
         */
        private static class CheckBoxesFacetImpl extends FacetImpl implements CheckBoxesFacet
        {
            private final List<Choice> mChoices;
            /**
             * mValue is the working selection that getValue returns by reference; mCommited is a
             * separate copy made by commitValue and restored by revertValue.
             */
            private Set<String> mValue = new HashSet<>(4), mCommited = new HashSet<>(4);

            /**
             * Parses "choices" into Choice objects; a choice without a "key" or a "name" is
             * skipped, and a missing "count" becomes -1.
             */
            CheckBoxesFacetImpl(@NotNull String id, @NotNull String src, @NotNull JSONObject json, Location l)
            {
                super(id, src, json, l);
                JSONObject o;
                JSONArray ja = arrayValue(json, "choices");
                int len = ja.length();
                mChoices = new ArrayList<>(len);

                for(int i = 0; i < len; ++i)
                {
                    if((o = ja.optJSONObject(i)) != null)
                    {
                        final String k = stringValue(o, "key", null);
                        final String n = stringValue(o, "name", null);
                        final int count = intValue(o, "count", -1);
                        if(k != null && n != null)
                            mChoices.add(new Choice()
                            {
                                @Override
                                public @NotNull String getName()
                                {
                                    return n;
                                }

                                @Override
                                public @NotNull String getKey()
                                {
                                    return k;
                                }

                                @Override
                                public int getCount()
                                {
                                    return count;
                                }
                            });
                    }
                }
            }

            /**
             * Stores the working selection, not the committed one, under "FACET_VALUE".
             */
            @Override
            public @NotNull Bundle toBundle()
            {
                Bundle b = super.toBundle();
                b.putStringArray("FACET_VALUE", mValue.toArray(new String[mValue.size()]));
                return b;
            }

            /**
             * Restores a facet from a bundle and commits the stored selection, so a later
             * revertValue comes back to that state.
             */
            public static @NotNull CheckBoxesFacetImpl fromBundle(@NotNull Bundle b)
            {
                CheckBoxesFacetImpl result = (CheckBoxesFacetImpl) Serializer.unpack(b);
                String[] ss = b.getStringArray("FACET_VALUE");
                assert ss != null;
                result.setValue(ss);
                result.commitValue();
                return result;
            }

            @Override
            public @NotNull List<Choice> getChoices()
            {
                return mChoices;
            }

            /**
             * Takes over the selection of a facet of the same kind, keeping only keys that exist
             * among this facet's choices, and commits it.
             */
            @Override
            public void sync(@NotNull Facet f)
            {
                if(f instanceof CheckBoxesFacet)
                {
                    Set<String> keys = new HashSet<>(((CheckBoxesFacet) f).getValue());
                    boolean ok;
                    // Keys are copied into a new set first, so removing unknown keys does not
                    // touch the other facet's value.
                    for(Iterator<String> it = keys.iterator(); it.hasNext();)
                    {
                        String k = it.next();
                        ok = false;
                        for(Choice c: mChoices)
                        {
                            if(c.getKey().equals(k))
                            {
                                ok = true;
                                break;
                            }
                        }
                        if(!ok)
                            it.remove();
                    }
                    // Committing right away makes the carried-over selection the new revert point.
                    setValue(keys);
                    commitValue();
                }
            }

            @Override
            public void resetValue()
            {
                mValue.clear();
            }

            @Override
            public void setValue(@NotNull String key, boolean active)
            {
                if(active)
                    mValue.add(key);
                else
                    mValue.remove(key);
            }

            /**
             * Used by fromBundle; duplicates in the array collapse into the set.
             */
            private void setValue(@NotNull String[] keys)
            {
                mValue.clear();
                mValue.addAll(Arrays.asList(keys));
            }

            @Override
            public void setValue(@NotNull Set<String> keys)
            {
                mValue.clear();
                mValue.addAll(keys);
            }

            /**
             * The live set is returned, so callers that change it change this facet's working
             * selection.
             */
            @Override
            public @NotNull Set<String> getValue()
            {
                return mValue;
            }

            /**
             * Writes {key: {"values": [selected keys]}} into json; an empty selection writes
             * nothing, so the request carries no filter for this facet.
             */
            @Override
            public void writeValue(@NotNull JSONObject json)
            {
                Set<String> values = mValue;
                if(values.size() > 0)
                {
                    JSONObject o;
                    try
                    {
                        o = new JSONObject();
                        o.put("values", new JSONArray(values));
                        json.put(getKey(), o);
                    }
                    catch(JSONException e){}
                }
            }

            /**
             * Restores a copy so later edits to the working set cannot alter the committed one.
             */
            @Override
            public void revertValue()
            {
                mValue = new HashSet<>(mCommited);
            }

            /**
             * Copies the working set, so later edits do not reach the committed state.
             */
            @Override
            public void commitValue()
            {
                mCommited = new HashSet<>(mValue);
            }
        }

        /**
         * Same behaviour and JSON shapes as CheckBoxesFacetImpl, exposed through the horizontal
         * checkbox interface.
         */
        private static class CheckBoxesHorizontalFacetImpl extends FacetImpl implements CheckBoxesHorizontalFacet
        {
            private final List<Choice> mChoices;
            /**
             * Working and committed selections, handled the same way as in CheckBoxesFacetImpl.
             */
            private Set<String> mValue = new HashSet<>(4), mCommited = new HashSet<>(4);

            /**
             * Choices without both "key" and "name" are skipped; a missing "count" becomes -1.
             */
            CheckBoxesHorizontalFacetImpl(@NotNull String id, @NotNull String src, @NotNull JSONObject json, Location l)
            {
                super(id, src, json, l);
                JSONObject o;
                JSONArray ja = arrayValue(json, "choices");
                int len = ja.length();
                mChoices = new ArrayList<>(len);
                for(int i = 0; i < len; ++i)
                {
                    if((o = ja.optJSONObject(i)) != null)
                    {
                        final String k = stringValue(o, "key", null);
                        final String n = stringValue(o, "name", null);
                        final int count = intValue(o, "count", -1);
                        if(k != null && n != null)
                            mChoices.add(new Choice()
                            {
                                @Override
                                public @NotNull String getName()
                                {
                                    return n;
                                }

                                @Override
                                public @NotNull String getKey()
                                {
                                    return k;
                                }

                                @Override
                                public int getCount()
                                {
                                    return count;
                                }
                            });
                    }
                }
            }

            @Override
            public @NotNull Bundle toBundle()
            {
                Bundle b = super.toBundle();
                b.putStringArray("FACET_VALUE", mValue.toArray(new String[mValue.size()]));
                return b;
            }

            /**
             * Restores the stored selection and commits it.
             */
            public static @NotNull CheckBoxesHorizontalFacetImpl fromBundle(@NotNull Bundle b)
            {
                CheckBoxesHorizontalFacetImpl result = (CheckBoxesHorizontalFacetImpl) Serializer.unpack(b);
                String[] ss = b.getStringArray("FACET_VALUE");
                assert ss != null;
                result.setValue(ss);
                result.commitValue();
                return result;
            }

            @Override
            public @NotNull List<Choice> getChoices()
            {
                return mChoices;
            }

            /**
             * Only a facet of the horizontal kind is synced; unknown keys are dropped before the
             * selection is committed.
             */
            @Override
            public void sync(@NotNull Facet f)
            {
                if(f instanceof CheckBoxesHorizontalFacet)
                {
                    Set<String> keys = new HashSet<>(((CheckBoxesHorizontalFacet) f).getValue());
                    boolean ok;
                    for(Iterator<String> it = keys.iterator(); it.hasNext();)
                    {
                        String k = it.next();
                        ok = false;
                        for(Choice c: mChoices)
                        {
                            if(c.getKey().equals(k))
                            {
                                ok = true;
                                break;
                            }
                        }
                        if(!ok)
                            it.remove();
                    }
                    setValue(keys);
                    commitValue();
                }
            }

            @Override
            public void resetValue()
            {
                mValue.clear();
            }

            @Override
            public void setValue(@NotNull String key, boolean active)
            {
                if(active)
                    mValue.add(key);
                else
                    mValue.remove(key);
            }

            private void setValue(@NotNull String[] keys)
            {
                mValue.clear();
                mValue.addAll(Arrays.asList(keys));
            }

            @Override
            public void setValue(@NotNull Set<String> keys)
            {
                mValue.clear();
                mValue.addAll(keys);
            }

            @Override
            public @NotNull Set<String> getValue()
            {
                return mValue;
            }

            /**
             * Writes {key: {"values": [keys]}}, or nothing when no key is selected.
             */
            @Override
            public void writeValue(@NotNull JSONObject json)
            {
                Set<String> values = mValue;
                if(values.size() > 0)
                {
                    JSONObject o;
                    try
                    {
                        o = new JSONObject();
                        o.put("values", new JSONArray(values));
                        json.put(getKey(), o);
                    }
                    catch(JSONException e){}
                }
            }

            /**
             * Restores a copy of the committed set.
             */
            @Override
            public void revertValue()
            {
                mValue = new HashSet<>(mCommited);
            }

            @Override
            public void commitValue()
            {
                mCommited = new HashSet<>(mValue);
            }
        }

        /**
         * Single-choice facet: the value is one choice key or null for no choice.
         */
        private static class RadioButtonsFacetImpl extends FacetImpl implements RadioButtonsFacet
        {
            private final List<Choice> mChoices;
            /**
             * Strings are immutable, so plain assignment is enough for commit and revert.
             */
            private String mValue = null, mCommited = null;

            /**
             * Parses choices exactly like the checkbox facets, skipping those without a key or a
             * name.
             */
            RadioButtonsFacetImpl(@NotNull String id, @NotNull String src, @NotNull JSONObject json, Location l)
            {
                super(id, src, json, l);
                JSONObject o;
                JSONArray ja = arrayValue(json, "choices");
                int len = ja.length();
                mChoices = new ArrayList<>(len);
                for(int i = 0; i < len; ++i)
                {
                    if((o = ja.optJSONObject(i)) != null)
                    {
                        final String k = stringValue(o, "key", null);
                        final String n = stringValue(o, "name", null);
                        final int count = intValue(o, "count", -1);
                        if(k != null && n != null)
                            mChoices.add(new Choice()
                            {
                                @Override
                                public @NotNull String getName()
                                {
                                    return n;
                                }

                                @Override
                                public @NotNull String getKey()
                                {
                                    return k;
                                }

                                @Override
                                public int getCount()
                                {
                                    return count;
                                }
                            });
                    }
                }
            }

            @Override
            public @NotNull Bundle toBundle()
            {
                Bundle b = super.toBundle();
                b.putString("FACET_VALUE", mValue);
                return b;
            }

            public static @NotNull RadioButtonsFacetImpl fromBundle(@NotNull Bundle b)
            {
                RadioButtonsFacetImpl result = (RadioButtonsFacetImpl) Serializer.unpack(b);
                result.setValue(b.getString("FACET_VALUE"));
                result.commitValue();
                return result;
            }

            @Override
            public @NotNull List<Choice> getChoices()
            {
                return mChoices;
            }

            /**
             * Takes the other facet's choice only when this facet still offers it; otherwise the
             * current value and commit state are kept as they are.
             */
            @Override
            public void sync(@NotNull Facet f)
            {
                if(f instanceof RadioButtonsFacet)
                {
                    String k = ((RadioButtonsFacet) f).getValue();
                    boolean ok = false;
                    for(Choice c: mChoices)
                    {
                        if(c.getKey().equals(k))
                        {
                            ok = true;
                            break;
                        }
                    }
                    // A null value never matches a choice key, so syncing from a facet with no
                    // choice leaves this one unchanged.
                    if(ok)
                    {
                        setValue(k);
                        commitValue();
                    }
                }
            }

            @Override
            public void resetValue()
            {
                mValue = null;
            }

            /**
             * No check against the choices is made here; only sync filters keys.
             */
            @Override
            public void setValue(String key)
            {
                mValue = key;
            }

            @Override
            public String getValue()
            {
                return mValue;
            }

            /**
             * Sent in the same {"values": [...]} form as the checkbox facets, with a one-element
             * array, so the request side sees a uniform shape.
             */
            @Override
            public void writeValue(@NotNull JSONObject json)
            {
                String k = mValue;
                if(k != null)
                {
                    Set<String> set = new HashSet<>(1);
                    set.add(k);
                    JSONObject o;
                    try
                    {
                        o = new JSONObject();
                        o.put("values", new JSONArray(set));
                        json.put(getKey(), o);
                    }
                    catch(JSONException e){}
                }
            }

            @Override
            public void revertValue()
            {
                mValue = mCommited;
            }

            @Override
            public void commitValue()
            {
                mCommited = mValue;
            }
        }

        /**
         * Two-level facet: each choice carries its own checkbox sub-facet, and the value maps each
         * active choice key to a bundle of that choice's state, including an "expanded" flag.
         */
        private static class ExpandableCheckBoxesFacetImpl extends FacetImpl implements ExpandableCheckBoxesFacet
        {
            private final List<Choice> mChoices;
            /**
             * Working and committed maps, keyed by active choice key.
             */
            private Map<String, Bundle> mValue = new HashMap<>(4), mCommited = new HashMap<>(4);

            ExpandableCheckBoxesFacetImpl(@NotNull String id, @NotNull String src, @NotNull JSONObject json, Location l)
            {
                super(id, src, json, l);
                JSONObject o, sub;
                JSONArray ja = arrayValue(json, "choices"), ja2;
                int len = ja.length();
                mChoices = new ArrayList<>(len);
                for(int i = 0; i < len; ++i)
                {
                    if((o = ja.optJSONObject(i)) != null)
                    {
                        final String k = stringValue(o, "key", null);
                        final String n = stringValue(o, "name", null);
                        final int count = intValue(o, "count", -1);
                        // A choice is kept only when it has a key, a name and a "subValues" array
                        // holding exactly one object, which becomes its sub-facet.
                        if(k != null && n != null &&
                                (ja2 = arrayValue(o, "subValues", null)) != null &&
                                ja2.length() == 1 &&
                                (sub = ja2.optJSONObject(0)) != null)
                        {
                            // The sub-facet is built with the same id and src as the parent facet.
                            final CheckBoxesFacet subfacet = new CheckBoxesFacetImpl(id, src, sub, l);
                            mChoices.add(new ExpandableCheckBoxesFacet.Choice()
                            {
                                @Override
                                public @NotNull String getName()
                                {
                                    return n;
                                }

                                @Override
                                public @NotNull String getKey()
                                {
                                    return k;
                                }

                                @Override
                                public int getCount()
                                {
                                    return count;
                                }

                                @Override
                                public @NotNull CheckBoxesFacet getFacet()
                                {
                                    return subfacet;
                                }
                            });
                        }
                    }
                }
            }

            /**
             * Saves the active choice keys, then the sub-facet of every choice, active or not,
             * under "FACET_VALUE_" plus the choice key.
             */
            @Override
            public @NotNull Bundle toBundle()
            {
                Bundle b = super.toBundle();
                b.putStringArray("FACET_VALUE", mValue.keySet().toArray(new String[mValue.size()]));
                // Sub-facet bundles come from the sub-facets themselves, not from the bundles held
                // in mValue.
                for(Choice c: mChoices)
                {
                    CheckBoxesFacet cbf = c.getFacet();
                    b.putBundle("FACET_VALUE_" + c.getKey(), cbf.toBundle());
                }
                return b;
            }

            /**
             * Rebuilds the value map from the saved keys and their per-choice bundles, then
             * commits it; a key with no stored bundle maps to null.
             */
            public static @NotNull ExpandableCheckBoxesFacetImpl fromBundle(@NotNull Bundle b)
            {
                ExpandableCheckBoxesFacetImpl result = (ExpandableCheckBoxesFacetImpl) Serializer.unpack(b);
                String[] ss = b.getStringArray("FACET_VALUE");
                assert ss != null;
                Map<String, Bundle> map = new HashMap<>(ss.length);
                Bundle b2;
                for(String s: ss)
                {
                    b2 = b.getBundle("FACET_VALUE_" + s);
                    map.put(s, b2);
                }
                result.setValue(map);
                result.commitValue();
                return result;
            }

            @Override
            public @NotNull List<Choice> getChoices()
            {
                return mChoices;
            }

            /**
             * Carries over the other facet's active choices that this facet still offers, then
             * syncs each matching sub-facet from the other facet's sub-facet, and commits both
             * levels.
             */
            @Override
            public void sync(@NotNull Facet f)
            {
                if(f instanceof ExpandableCheckBoxesFacet)
                {
                    // Copied so that dropping unknown keys leaves the other facet untouched.
                    Map<String, Bundle> map = new HashMap<>(((ExpandableCheckBoxesFacet) f).getValue());
                    boolean ok;
                    for(Iterator<Map.Entry<String, Bundle>> it = map.entrySet().iterator(); it.hasNext();)
                    {
                        Map.Entry<String, Bundle> e = it.next();
                        String k = e.getKey();
                        ok = false;
                        for(Choice c: mChoices)
                        {
                            if(c.getKey().equals(k))
                            {
                                ok = true;
                                break;
                            }
                        }
                        if(!ok)
                            it.remove();
                    }
                    // setValue also keeps the "expanded" flags already recorded here for those
                    // keys.
                    setValue(map);

                    // The other facet's sub-facets are looked up by choice key so each local
                    // choice can be paired with the same key there.
                    Map<String, CheckBoxesFacet> cbfmap = new HashMap<>(map.size());
                    for(Choice c: ((ExpandableCheckBoxesFacet) f).getChoices())
                    {
                        if(map.containsKey(c.getKey()))
                            cbfmap.put(c.getKey(), c.getFacet());
                    }
                    // Each matching sub-facet syncs from its counterpart; a key that is active but
                    // was missing from the other facet's choices would pass null here.
                    for(Choice c: mChoices)
                    {
                        if(map.containsKey(c.getKey()))
                            c.getFacet().sync(cbfmap.get(c.getKey()));
                    }

                    // This commits the map and, through commitValue, every sub-facet.
                    commitValue();
                }
            }

            /**
             * Clears the active choices and every sub-facet's selection.
             */
            @Override
            public void resetValue()
            {
                mValue.clear();
                for(Choice c: mChoices)
                    c.getFacet().resetValue();
            }

            /**
             * Activating a key stores a fresh bundle of that choice's sub-facet with the expanded
             * flag; a key matching no choice is ignored, while deactivating simply removes the
             * entry.
             */
            @Override
            public void setValue(@NotNull String key, boolean active, boolean expanded)
            {
                if(active)
                {
                    for(Choice c: mChoices)
                    {
                        if(key.equals(c.getKey()))
                        {
                            Bundle b = c.getFacet().toBundle();
                            b.putBoolean("expanded", expanded);
                            mValue.put(key, b);
                            break;
                        }
                    }
                }
                else
                    mValue.remove(key);
            }

            /**
             * Replaces the value map, keeping each key's previous "expanded" flag, then pushes
             * each choice's bundle into its sub-facet.
             */
            @Override
            public void setValue(@NotNull Map<String, Bundle> values)
            {
                // The old map is copied before clearing, since the expanded flags are read from
                // it.
                Map<String, Bundle> previous = new HashMap<>(mValue);
                mValue.clear();
                Bundle b1, b2;
                String k;
                boolean expanded;
                for(Iterator<String> it = values.keySet().iterator(); it.hasNext();)
                {
                    k = it.next();
                    b1 = values.get(k);
                    b2 = previous.get(k);
                    // Keys that were not active before get no expanded flag carried over.
                    if(b2 != null)
                    {
                        expanded = b2.getBoolean("expanded");
                        // A null bundle for a key that was expanded is replaced in the caller's
                        // map by a bundle holding only expanded=true; mValue still receives the
                        // null read earlier.
                        if(b1 == null)
                        {
                            if(expanded)
                            {
                                Bundle b = new Bundle();
                                b.putBoolean("expanded", true);
                                values.put(k, b);
                            }
                        }
                        else
                            b1.putBoolean("expanded", expanded);
                    }
                    mValue.put(k, b1);
                }

                // Each choice is reset unless its bundle holds a "values" entry, in which case the
                // bundle is unpacked and its selection copied into the sub-facet.
                for(Choice c: mChoices)
                {
                    b1 = values.get(c.getKey());
                    if(b1 == null || !b1.containsKey("values"))
                        c.getFacet().resetValue();
                    else
                    {
                        CheckBoxesFacet cbf = CheckBoxesFacetImpl.fromBundle(b1);
                        c.getFacet().setValue(cbf.getValue());
                    }
                }
            }

            @Override
            public @NotNull Map<String, Bundle> getValue()
            {
                return mValue;
            }

            /**
             * Writes {key: {"values": [active keys], "subValues": {choiceKey: sub-facet JSON}}};
             * nothing is written when no choice is active.
             */
            @Override
            public void writeValue(@NotNull JSONObject json)
            {
                Map<String, Bundle> values = mValue;
                int len = values.size();
                JSONObject o;
                try
                {
                    if(len > 0)
                    {
                        o = new JSONObject();
                        o.put("values", new JSONArray(values.keySet()));

                        JSONObject o2 = new JSONObject();
                        for(Choice c: mChoices)
                        {
                            if(values.containsKey(c.getKey()))
                            {
                                JSONObject o3 = new JSONObject();
                                c.getFacet().writeValue(o3);
                                // An active choice whose sub-facet has nothing selected adds no
                                // entry.
                                if(o3.length() > 0)
                                    o2.put(c.getKey(), o3);
                            }
                        }

                        // "subValues" is omitted entirely when no active choice has a
                        // sub-selection.
                        if(o2.length() > 0)
                            o.put("subValues", o2);
                        json.put(getKey(), o);
                    }
                }
                catch(JSONException e){}
            }

            /**
             * Reverts the map to a copy of the committed one and every sub-facet to its own
             * committed state.
             */
            @Override
            public void revertValue()
            {
                mValue = new HashMap<>(mCommited);
                for(Choice c: mChoices)
                    c.getFacet().revertValue();
            }

            /**
             * Commits both levels together so revertValue restores a consistent parent and child
             * state.
             */
            @Override
            public void commitValue()
            {
                mCommited = new HashMap<>(mValue);
                for(Choice c: mChoices)
                    c.getFacet().commitValue();
            }
        }

        /**
         * Single-value slider bounded by a minimum and maximum; newFacet only creates it for
         * distance sliders.
         */
        private static class SliderFacetImpl extends FacetImpl implements SliderFacet
        {
            /**
             * -1 means no value; both the working and committed values start unset.
             */
            private int mValue = -1, mCommited = -1;
            private final int mMin, mMax;
            private final String mDisplayAs;

            /**
             * Without a "config" object the range is 0 to 100 and the display mode is null.
             */
            SliderFacetImpl(@NotNull String id, @NotNull String src, @NotNull JSONObject json, Location l)
            {
                super(id, src, json, l);
                JSONObject o;
                o = objectValue(json, "config", null);
                // Each bound falls back to the same default when missing inside "config"; e.g. a
                // config with only "max":50 gives 0 to 50.
                mMin = o == null ? 0 : intValue(o, "min", 0);
                mMax = o == null ? 100 : intValue(o, "max", 100);
                mDisplayAs = o == null ? null : stringValue(json, "displayAs", null);
            }

            @Override
            public boolean isDistance()
            {
                return "distance".equals(mDisplayAs);
            }

            @Override
            public @NotNull Bundle toBundle()
            {
                // Unlike the checkbox facets, this stores the committed value, so uncommitted
                // edits are not saved.
                Bundle b = super.toBundle();
                b.putInt("FACET_VALUE", mCommited);
                return b;
            }

            /**
             * The stored value goes back through setValue, so it is clamped to the current range
             * before being committed.
             */
            public static @NotNull SliderFacetImpl fromBundle(@NotNull Bundle b)
            {
                SliderFacetImpl result = (SliderFacetImpl) Serializer.unpack(b);
                result.setValue(b.getInt("FACET_VALUE", -1));
                result.commitValue();
                return result;
            }

            /**
             * Copies the other slider's value, clamped to this range, and commits it.
             */
            @Override
            public void sync(@NotNull Facet f)
            {
                if(f instanceof SliderFacet)
                {
                    setValue(((SliderFacet) f).getValue());
                    commitValue();
                }
            }

            @Override
            public void resetValue()
            {
                mValue = -1;
            }

            @Override
            public int getMin()
            {
                return mMin;
            }

            @Override
            public int getMax()
            {
                return mMax;
            }

            @Override
            public void setValue(int value)
            {
                // -1 stays as "unset". Any other value is clamped to [min, max]: with 0..100, 150
                // gives 100 and -5 gives 0.
                mValue = value == -1 ? -1 : Math.max(Math.min(value, mMax), mMin);
            }

            @Override
            public int getValue()
            {
                return mValue;
            }

            /**
             * Writes nothing when unset; distance sliders send {"values": {"max": v}}, others send
             * {"values": v}.
             */
            @Override
            public void writeValue(@NotNull JSONObject json)
            {
                int v = mValue;
                JSONObject o;
                try
                {
                    if(v != -1)
                    {
                        o = new JSONObject();
                        // For a distance slider the value is sent as an upper bound; e.g. 500
                        // gives {"values":{"max":500}}.
                        if(isDistance())
                        {
                            JSONObject o2 = new JSONObject();
                            o2.put("max", mValue);
                            o.put("values", o2);
                        }
                        else
                            o.put("values", v);
                        json.put(getKey(), o);
                    }
                }
                catch(JSONException e){}
            }

            @Override
            public void revertValue()
            {
                mValue = mCommited;
            }

            @Override
            public void commitValue()
            {
                mCommited = mValue;
            }
        }

        /**
         * Range facet with a low and a high value between configured bounds, plus a step and an
         * optional unit.
         */
        private static class NumberRangeFacetImpl extends FacetImpl implements NumberRangeFacet
        {
            private final int mMin, mMax;
            /**
             * -1 marks an unset bound for both working and committed values; mStep is replaced in
             * the constructor.
             */
            private int mValueMin = -1, mValueMax = -1, mCommitedMin = -1, mCommitedMax = -1, mStep = -1;
            private String mUnit = null;

            /**
             * Without "config" both bounds are -1, the step comes from defaultStep and no unit is
             * set.
             */
            NumberRangeFacetImpl(@NotNull String id, @NotNull String src, @NotNull JSONObject json, Location l)
            {
                super(id, src, json, l);
                JSONObject o;
                o = objectValue(json, "config", null);
                mMin = o == null ? -1 : intValue(o, "min", -1);
                mMax = o == null ? -1 : intValue(o, "max", -1);
                // mMin and mMax are assigned first, so defaultStep sees the real range.
                mStep = o == null ? defaultStep() : intValue(o, "step", defaultStep());
                String type = o == null ? null : stringValue(json, "displayAs", null);

                // The unit depends on "displayAs": "currency" takes "unit" with no fallback,
                // "euros" falls back to the euro sign, "minutes" to "mins", and "distance" is
                // always "m"; "displayAs" is only read when "config" exists.
                if("currency".equals(type))
                    mUnit = stringValue(json, "unit", null);
                else if("euros".equals(type))
                    mUnit = stringValue(json, "unit", "\u20ac");
                else if("minutes".equals(type))
                    mUnit = stringValue(json, "unit", "mins");
                else if("distance".equals(type))
                    mUnit = "m";
            }

            /**
             * Coarser steps for wide ranges: 0 to 200 gives 5, 0 to 50 gives 1, and with no config
             * the range is 0, so the step is 1.
             */
            private int defaultStep()
            {
                return (mMax - mMin) > 50 ? 5 : 1;
            }

            @Override
            public int getStep()
            {
                return mStep;
            }

            @Override
            public String getUnit()
            {
                return mUnit;
            }

            /**
             * Only the committed bounds are saved.
             */
            @Override
            public @NotNull Bundle toBundle()
            {
                Bundle b = super.toBundle();
                b.putInt("FACET_VALUE_MIN", mCommitedMin);
                b.putInt("FACET_VALUE_MAX", mCommitedMax);
                return b;
            }

            /**
             * The stored bounds are clamped by setValue and then committed.
             */
            public static @NotNull NumberRangeFacetImpl fromBundle(@NotNull Bundle b)
            {
                NumberRangeFacetImpl result = (NumberRangeFacetImpl) Serializer.unpack(b);
                result.setValue(b.getInt("FACET_VALUE_MIN", -1), b.getInt("FACET_VALUE_MAX", -1));
                result.commitValue();
                return result;
            }

            @Override
            public int getMin()
            {
                return mMin;
            }

            @Override
            public int getMax()
            {
                return mMax;
            }

            /**
             * Takes the other range's low and high values, clamped to this facet's bounds, and
             * commits them.
             */
            @Override
            public void sync(@NotNull Facet f)
            {
                if(f instanceof NumberRangeFacet)
                {
                    setValue(((NumberRangeFacet) f).getLowValue(), ((NumberRangeFacet) f).getHighValue());
                    commitValue();
                }
            }

            @Override
            public void resetValue()
            {
                mValueMin = mValueMax = -1;
            }

            /**
             * Each side is clamped on one end only: the low value is raised to the minimum and the
             * high value lowered to the maximum. With bounds 0..500, (-20, 800) gives (0, 500),
             * while -1 keeps a side unset.
             */
            @Override
            public void setValue(int min, int max)
            {
                mValueMin = min == -1 ? -1 : Math.max(mMin, min);
                mValueMax = max == -1 ? -1 : Math.min(mMax, max);
            }

            @Override
            public int getLowValue()
            {
                return mValueMin;
            }

            @Override
            public int getHighValue()
            {
                return mValueMax;
            }

            /**
             * Writes {key: {"values": {"min", "max", "unit"?}}} when at least one side is set.
             */
            @Override
            public void writeValue(@NotNull JSONObject json)
            {
                int min = mValueMin, max = mValueMax;
                JSONObject o;
                try
                {
                    if(min != -1 || max != -1)
                    {
                        o = new JSONObject();
                        // An unset side is filled from the facet's bound; e.g. bounds 0..500 with
                        // only high=200 set sends min 0, max 200.
                        o.put("min", min == -1 ? mMin : min);
                        o.put("max", max == -1 ? mMax : max);
                        if(mUnit != null)
                            o.put("unit", mUnit);
                        JSONObject o2 = new JSONObject();
                        o2.put("values", o);
                        json.put(getKey(), o2);
                    }
                }
                catch(JSONException e){}
            }

            /**
             * Both bounds are restored together from the committed pair.
             */
            @Override
            public void revertValue()
            {
                mValueMin = mCommitedMin;
                mValueMax = mCommitedMax;
            }

            @Override
            public void commitValue()
            {
                mCommitedMin = mValueMin;
                mCommitedMax = mValueMax;
            }
        }

        /**
         * Date range facet that also has a server-given default period; this is the type newFacet
         * creates for "daterange" and "date_range".
         */
        private static class DateRangePeriodFacetImpl extends FacetImpl implements DateRangePeriodFacet
        {
            /**
             * mMin and mMax bound any selection; the defaults come from an optional "default"
             * object and stand in when the selection is incomplete.
             */
            private final Date mMin, mMax, mDefaultMin, mDefaultMax;
            private Date mValueMin = null, mValueMax = null, mCommitedMin = null, mCommitedMax = null;

            DateRangePeriodFacetImpl(@NotNull String id, @NotNull String src, @NotNull JSONObject json, Location l)
            {
                super(id, src, json, l);
                JSONObject o;
                // "config" is read without a fallback, and "min" and "max" are read from it the
                // same way.
                o = objectValue(json, "config");
                mMin = dateValue(o, "min");
                mMax = dateValue(o, "max");

                // Without a "default" object both defaults are null.
                o = objectValue(json, "default", null);
                mDefaultMin = o == null ? null : dateValue(o, "start");
                mDefaultMax = o == null ? null : dateValue(o, "end");
            }

            /**
             * Committed dates are saved as epoch milliseconds, with 0 standing for no date.
             */
            @Override
            public @NotNull Bundle toBundle()
            {
                Bundle b = super.toBundle();
                b.putLong("FACET_VALUE_MIN", mCommitedMin == null ? 0 : mCommitedMin.getTime());
                b.putLong("FACET_VALUE_MAX", mCommitedMax == null ? 0 : mCommitedMax.getTime());
                return b;
            }

            /**
             * A stored 0 reads back as no date; others go through setValue, so they are clamped
             * before being committed.
             */
            public static @NotNull DateRangePeriodFacetImpl fromBundle(@NotNull Bundle b)
            {
                DateRangePeriodFacetImpl result = (DateRangePeriodFacetImpl) Serializer.unpack(b);

                long min = b.getLong("FACET_VALUE_MIN", 0), max = b.getLong("FACET_VALUE_MAX", 0);
                result.setValue(min == 0 ? null : new Date(min), max == 0 ? null : new Date(max));
                result.commitValue();
                return result;
            }

            @Override
            public Date getMin()
            {
                return mMin;
            }

            @Override
            public Date getMax()
            {
                return mMax;
            }

            @Override
            public Date getDefaultMinValue()
            {
                return mDefaultMin;
            }

            @Override
            public Date getDefaultMaxValue()
            {
                return mDefaultMax;
            }

            /**
             * Copies the other facet's dates, clamped to this facet's range, and commits them.
             */
            @Override
            public void sync(@NotNull Facet f)
            {
                if(f instanceof DateRangePeriodFacet)
                {
                    setValue(((DateRangePeriodFacet) f).getMinValue(), ((DateRangePeriodFacet) f).getMaxValue());
                    commitValue();
                }
            }

            @Override
            public void resetValue()
            {
                mValueMax = mValueMin = null;
            }

            /**
             * Dates are clamped and always copied into new Date objects, so a selected value is
             * never the same object as a default.
             */
            @Override
            public void setValue(Date min, Date max)
            {
                mValueMin = min == null ? null : new Date(Math.max(mMin.getTime(), min.getTime()));
                mValueMax = max == null ? null : new Date(Math.min(mMax.getTime(), max.getTime()));
            }

            @Override
            public Date getMinValue()
            {
                return mValueMin;
            }

            @Override
            public Date getMaxValue()
            {
                return mValueMax;
            }

            /**
             * Sends the selection only when both ends are set, otherwise the default period;
             * nothing is written when neither is available.
             */
            @Override
            public void writeValue(@NotNull JSONObject json)
            {
                // Example: only a start date chosen means the default start and end are sent
                // instead.
                Date min = mValueMin != null && mValueMax != null ? mValueMin : mDefaultMin,
                        max = mValueMin != null && mValueMax != null ? mValueMax : mDefaultMax;
                JSONObject o;
                if(min != null || max != null)
                {
                    // The reference check holds only when the default end is being used, since
                    // setValue always makes new Date objects; a default period reaching beyond two
                    // months from now is not sent at all.
                    if(max == mDefaultMax && max != null)
                    {
                        //On ne sélectionne que si cela concerne les 2 prochains mois
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.MONTH, 2);
                        if(max.getTime() > cal.getTimeInMillis())
                            return;
                    }

                    // A missing end is filled from the facet's range bound before formatting.
                    try
                    {
                        o = new JSONObject();
                        o.put("start", Dates.format(min == null ? mMin : min));
                        o.put("end", Dates.format(max == null ? mMax : max));
                        JSONObject o2 = new JSONObject();
                        o2.put("values", o);
                        json.put(getKey(), o2);
                    }
                    catch(JSONException e){}
                }
            }

            @Override
            public void revertValue()
            {
                mValueMin = mCommitedMin;
                mValueMax = mCommitedMax;
            }

            @Override
            public void commitValue()
            {
                mCommitedMin = mValueMin;
                mCommitedMax = mValueMax;
            }
        }

        /**
         * Plain date range facet with bounds and a selection but no default period.
         */
        private static class DateRangeFacetImpl extends FacetImpl implements DateRangeFacet
        {
            private final Date mMin, mMax;
            private Date mValueMin = null, mValueMax = null, mCommitedMin = null, mCommitedMax = null;

            /**
             * Bounds come from "config" without defaults; there is no "default" object here.
             */
            DateRangeFacetImpl(@NotNull String id, @NotNull String src, @NotNull JSONObject json, Location l)
            {
                super(id, src, json, l);
                JSONObject o;
                o = objectValue(json, "config");
                mMin = dateValue(o, "min");
                mMax = dateValue(o, "max");
            }

            /**
             * Committed dates are saved as epoch milliseconds, 0 meaning unset.
             */
            @Override
            public @NotNull Bundle toBundle()
            {
                Bundle b = super.toBundle();
                b.putLong("FACET_VALUE_MIN", mCommitedMin == null ? 0 : mCommitedMin.getTime());
                b.putLong("FACET_VALUE_MAX", mCommitedMax == null ? 0 : mCommitedMax.getTime());
                return b;
            }

            /**
             * A stored 0 becomes null; other values are clamped through setValue and committed.
             */
            public static @NotNull DateRangeFacetImpl fromBundle(@NotNull Bundle b)
            {
                DateRangeFacetImpl result = (DateRangeFacetImpl) Serializer.unpack(b);

                long min = b.getLong("FACET_VALUE_MIN", 0), max = b.getLong("FACET_VALUE_MAX", 0);
                result.setValue(min == 0 ? null : new Date(min), max == 0 ? null : new Date(max));
                result.commitValue();
                return result;
            }

            @Override
            public Date getMin()
            {
                return mMin;
            }

            @Override
            public Date getMax()
            {
                return mMax;
            }

            /**
             * Copies the other facet's dates, clamped to this range, then commits them.
             */
            @Override
            public void sync(@NotNull Facet f)
            {
                if(f instanceof DateRangeFacet)
                {
                    setValue(((DateRangeFacet) f).getMinValue(), ((DateRangeFacet) f).getMaxValue());
                    commitValue();
                }
            }

            @Override
            public void resetValue()
            {
                mValueMax = mValueMin = null;
            }

            /**
             * Each end is clamped on one side only: the start cannot fall before mMin and the end
             * cannot go past mMax.
             */
            @Override
            public void setValue(Date min, Date max)
            {
                mValueMin = min == null ? null : new Date(Math.max(mMin.getTime(), min.getTime()));
                mValueMax = max == null ? null : new Date(Math.min(mMax.getTime(), max.getTime()));
            }

            @Override
            public Date getMinValue()
            {
                return mValueMin;
            }

            @Override
            public Date getMaxValue()
            {
                return mValueMax;
            }

            /**
             * Writes {key: {"values": {"start", "end"}}} when either end is set, filling a missing
             * end from the facet's bounds.
             */
            @Override
            public void writeValue(@NotNull JSONObject json)
            {
                Date min = mValueMin, max = mValueMax;
                JSONObject o;
                try
                {
                    if(min != null || max != null)
                    {
                        o = new JSONObject();
                        o.put("start", Dates.format(min == null ? mMin : min));
                        o.put("end", Dates.format(max == null ? mMax : max));
                        JSONObject o2 = new JSONObject();
                        o2.put("values", o);
                        json.put(getKey(), o2);
                    }
                }
                catch(JSONException e){}
            }

            /**
             * Restores both dates from the committed pair.
             */
            @Override
            public void revertValue()
            {
                mValueMin = mCommitedMin;
                mValueMax = mCommitedMax;
            }

            @Override
            public void commitValue()
            {
                mCommitedMin = mValueMin;
                mCommitedMax = mValueMax;
            }
        }

        /**
         * Table from item id to coordinates, parsed from the listing's "geolocs" array.
         */
        private static class AllCoordinates extends GenericBuilder.ArrayAttachment
        {
            private final Map<String, Locations.Coordinates> mCoordinates;

            protected AllCoordinates(@NotNull String id, @NotNull String src, @NotNull JSONArray json, Location l)
            {
                super(id, src, json);
                mCoordinates = new HashMap<>(json.length());

                String id2;
                double lat, lng;
                int n = json.length();
                JSONObject current;
                for(int i = 0; i < n; ++i)
                {
                    if((current = json.optJSONObject(i)) != null)
                    {
                        id2 = current.optString("id", null);
                        lat = current.optDouble("lat", Double.NaN);
                        lng = current.optDouble("lng", Double.NaN);

                        // Entries need a non-empty "id" and numeric "lat" and "lng"; others are
                        // skipped, and a repeated id keeps the last entry.
                        if(id2 != null && id2.length() > 0 && !Double.isNaN(lat) && !Double.isNaN(lng))
                        {
                            mCoordinates.put(id2, new Locations.Coordinates(lat, lng));
                        }
                    }
                }
            }

            /**
             * Returns the internal map itself; getAllCoordinates passes it on unchanged.
             */
            public Map<String, Locations.Coordinates> getCoordinates()
            {
                return mCoordinates;
            }
        }
    }
}
