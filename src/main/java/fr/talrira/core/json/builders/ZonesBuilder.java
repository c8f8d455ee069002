/*
 * Builds the zones menu from side-menu data: a root entry with id "/" and type "zones", and one
 * entry of type "zone" per configured zone. createZonesDetailed records each loaded side menu's
 * first content id in the JSON under a "<source>_first" key. The Detailed constructor reads those
 * keys back and pairs them with the zone list from App.Sources.ZONES. The zone labels at
 * construction time must therefore match the sources that wrote the keys. Each entry's display
 * name comes from the zone whose label equals its source, or else from the global zone name.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.SideMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public enum ZonesBuilder implements Builder<Item> {

    OVERVIEW(Overview.class),
    DETAILED(Detailed.class);

    /**
     * Root entry for the menu, named after the side menu's source. Example: for source "x" and a
     * zone labelled "x" named "X", the entry is named "X".
     */
    public static Overview createZonesOverview(@NotNull SideMenu.Detailed sideMenu, SideMenu.Zone[] zones) {
        final String source = sideMenu.getSource();
        String name = null;
        // The loop has no break, so if several zones share the label, the last one's name wins.
        for (SideMenu.Zone zone : zones) {
            if (source.equals(zone.label)) {
                name = zone.name;
            }
        }
        if (name == null) {
            name = App.Sources.ZONES.getGlobalZoneName();
        }
        final JSONObject json = new JSONObject();
        try {
            json.put("id", "/");
            json.put("name", name);
            json.put("type", "zones");
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return new Overview(source, null, json);
    }

    /**
     * Packs each side menu's first content id into the JSON so Detailed can rebuild the zone
     * entries. Side menus that are Item.Missing are skipped, so their key stays absent. Every
     * other side menu needs at least one content item, since get(0) on an empty list throws.
     */
    public static Detailed createZonesDetailed(@NotNull SideMenu.Detailed sideMenu, @NotNull List<SideMenu.Detailed> sideMenus) {
        final String source = App.get().getSource();
        final JSONObject json = new JSONObject();
        try {
            json.put("id", "/");
            json.put("name", App.Sources.ZONES.getGlobalZoneName());
            json.put("type", "zones");
            for(SideMenu.Detailed it : sideMenus) {
                if (!(it instanceof Item.Missing)) {
                    // Example: a side menu with source "north" whose first item has full id "/n/1"
                    // adds "north_first": "/n/1".
                    json.put(it.getSource() + "_first", it.getContent().get(0).getFullId());
                }
            }
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return new Detailed(source, null, json, null);
    }

    /**
     * Zone entry for one side menu, named from the current zone list. get(0) requires the menu to
     * have at least one content item.
     */
    public static ZoneBuilder.Overview createZoneOverview(@NotNull SideMenu.Detailed sideMenu) {
        final String firstId = sideMenu.getContent().get(0).getFullId();
        final String source = sideMenu.getSource();
        final SideMenu.Zone[] zones = App.Sources.ZONES.get();
        return createZoneOverview(source, firstId, zones);
    }

    /**
     * Resolves the display name as createZonesOverview does, then picks the class from firstId. A
     * null firstId gives id "/missing" and a ZoneBuilder.Missing; otherwise the id is firstId and
     * the result is a plain ZoneBuilder.Overview. Example: source "south" with a null firstId
     * gives a Missing entry with id "/missing".
     */
    private static ZoneBuilder.Overview createZoneOverview(@NotNull String source, String firstId, SideMenu.Zone[] zones) {
        String name = null;
        for (SideMenu.Zone zone : zones) {
            if (source.equals(zone.label)) {
                name = zone.name;
            }
        }
        if (name == null) {
            name = App.Sources.ZONES.getGlobalZoneName();
        }
        final JSONObject json = new JSONObject();
        try {
            json.put("id", firstId != null ? firstId : "/missing");
            json.put("name", name);
            json.put("type", "zone");
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return firstId == null ? new ZoneBuilder.Missing(source, null, json) : new ZoneBuilder.Overview(source, null, json);
    }

    public interface Zones {
    }

    /**
     * Item for the root zones entry; like ZoneBuilder.Overview, it has no image, rating, deals,
     * position or time range.
     */
    static class Overview extends GenericBuilder.Overview implements Zones {

        public Overview(String source, String parentId, @NotNull JSONObject json) {
            super(source, parentId, json);
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return true;
        }

        @Override
        public boolean isAvailableOffline() {
            return true;
        }

        @Override
        public int getRatingCount() {
            return 0;
        }

        @Override
        public int getRating() {
            return -1;
        }

        @Override
        @NotNull
        public Item.LabelRating[] getLabelRatings() {
            return new Item.LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public float getLatitude() {
            return Float.NaN;
        }

        @Override
        public float getLongitude() {
            return Float.NaN;
        }

        @Override
        public long getStartTime() {
            return 0;
        }

        @Override
        public long getEndTime() {
            return 0;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @Override
        public String getParentId() {
            return null;
        }

    }

    /**
     * Detailed view of the zones root, holding exactly one page whose content is built once in the
     * constructor.
     */
    static class Detailed extends GenericBuilder.Detailed implements Listing.Detailed, Zones {

        private final Page mPage;

        public Detailed(@NotNull String source, String parentId, @NotNull JSONObject json, Location location) {
            super(source, parentId, json);
            // The zone list is read here rather than passed in, so the entries reflect
            // App.Sources.ZONES at construction time.
            final SideMenu.Zone[] zones = App.Sources.ZONES.get();
            // One slot for the listing's own source plus one per zone.
            final List<ZoneBuilder.Overview> list = new ArrayList<>(zones.length + 1);
            // The first entry is for the listing's own source. Example: source "a" with zones
            // labelled "a" and "b" yields three entries, "a", "a" and "b".
            list.add(createZoneOverview(source, stringValue(json, source + "_first"), zones));
            for (SideMenu.Zone zone : zones) {
                // Zone entries use null as the third argument to stringValue; a null firstId turns
                // that entry into a Missing one.
                list.add(createZoneOverview(zone.label, stringValue(json, zone.label + "_first", null), zones));
            }
            this.mPage = new Page() {
                @Override
                @NotNull
                public List<? extends Item.Overview> getContent() {
                    return list;
                }

                @Override
                public int getCount() {
                    return list.size();
                }
            };
        }

        @Override
        public Location getRequestLocation() {
            return null;
        }

        @Override
        public Display getDefaultDisplay() {
            return null;
        }

        @Override
        public boolean displayList() {
            return false;
        }

        @Override
        public boolean displayGrid() {
            return false;
        }

        @Override
        public boolean displayMap() {
            return false;
        }

        @Override
        public boolean displayAugmentedReality() {
            return false;
        }

        @Override
        public boolean displaySelectionByDefault() {
            return false;
        }

        @Override
        public boolean isSinglePage() {
            return true;
        }

        /**
         * Pages are fixed at construction, so adding or replacing pages has no effect, in line
         * with isSinglePage and hasMore.
         */
        @Override
        public void addPage(@NotNull Page page) {
        }

        @Override
        public void replacePages(int count, @NotNull Listing.Detailed listing) {
        }

        @Override
        public boolean hasMore() {
            return false;
        }

        @Override
        @NotNull
        public List<Facet> getFacets() {
            return Collections.emptyList();
        }

        @Override
        public void revertFacets() {
        }

        @Override
        @NotNull
        public Item.Comment[] getComments() {
            return new Item.Comment[0];
        }

        @Override
        @NotNull
        public Item.Deal[] getDeals() {
            return new Item.Deal[0];
        }

        @Override
        public String getPlaylistId() {
            return null;
        }

        /**
         * Builds a new one-element list on each call, so callers who change it do not alter mPage.
         */
        @NotNull
        @Override
        public List<Page> getPages() {
            final List<Page> pages = new ArrayList<>(1);
            pages.add(mPage);
            return pages;
        }

        @Override
        public int getCount() {
            return mPage.getCount();
        }

        @Override
        public Map<String, Locations.Coordinates> getAllCoordinates() {
            return Collections.emptyMap();
        }

    }

    /**
     * Item class for each constant, set by the constructor and returned by getItemClass.
     */
    private Class<? extends Item> mClass;

    @NotNull
    @Override
    public Class<? extends Item> getItemClass() {
        return mClass;
    }

    ZonesBuilder(Class<? extends Item> clazz) {
        mClass = clazz;
    }

}
