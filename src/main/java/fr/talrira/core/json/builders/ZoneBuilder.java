/*
 * Describes a single zone as a menu entry built from a small JSON object. The enum's one constant
 * hands out the Overview class through getItemClass. Overview fills every display property with
 * fixed placeholder values, and Missing marks a zone that has no first content item. ZonesBuilder
 * creates the instances and supplies their JSON.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;

import org.json.JSONObject;

public enum ZoneBuilder implements Builder<Item> {

    OVERVIEW(Overview.class);

    public interface ZoneOverview extends Item.Overview {
    }

    static class Overview extends GenericBuilder.Overview implements ZoneOverview {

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

        /**
         * NaN coordinates mean the zone has no position; any comparison with NaN is false, so
         * range checks on these values never pass.
         */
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
     * ZonesBuilder.createZoneOverview picks this class when no first id exists. Its JSON then
     * holds the id "/missing", and the Item.Missing marker lets callers tell it apart.
     */
    static class Missing extends Overview implements Item.Missing {

        public Missing(String source, String parentId, @NotNull JSONObject jsonObject) {
            super(source, parentId, jsonObject);
        }

    }

    /**
     * Item class returned by getItemClass, fixed for each constant by the constructor.
     */
    private Class<? extends Item> mClass;

    @NotNull
    @Override
    public Class<? extends Item> getItemClass() {
        return mClass;
    }

    ZoneBuilder(Class<? extends Item> clazz) {
        mClass = clazz;
    }

}
