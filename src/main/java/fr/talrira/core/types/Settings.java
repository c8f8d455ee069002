/*
 * Declares the item types that hold an app's settings. The detailed form lists its entries as
 * Elements constants and links to web pages for credits, privacy policy and user terms. Each
 * Elements constant acts as a list item whose ids are built from the app source. That source is
 * read from App once, when the enum is first used, so App must be ready by then.
 */
package fr.talrira.core.types;

import android.os.Bundle;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;

import java.util.Collection;

/**
 * Items encapsulating the settings of an app.
 */
public interface Settings extends Item {

    interface Overview extends Settings, Item.Overview {}

    interface Detailed extends Settings, Item.Detailed {
        @NotNull Collection<Elements> getContent();
        Web.Detailed getCredits();
        Web.Detailed getPrivacyPolicy();
        Web.Detailed getUserTerms();
    }

    /**
     * The constants are the settings entries; each one gives an id string and whether it can be
     * used offline.
     */
    enum Elements implements Item.Overview {
        LOCATE_ME("locate_me", true),
        OFFLINE("offline_mode", false),
        SOCIAL("social", false),
        ADVANCED("advanced", true);

        private final String mId;
        private final String mSource;
        private final boolean mAvailableOffline;

        /**
         * This runs once per constant when the enum class is initialised, so every constant keeps
         * the source read at that moment and does not follow later changes.
         */
        Elements(@NotNull String id, boolean availableOffline) {
            mSource = App.get().getSource();
            mId = id;
            mAvailableOffline = availableOffline;
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return false;
        }

        @Override
        public boolean isAvailableOffline() {
            return mAvailableOffline;
        }

        @Override
        public int getRatingCount() {
            return 0;
        }

        @Override
        public int getRating() {
            return 0;
        }

        @Override
        @NotNull
        public Item.LabelRating[] getLabelRatings() {
            return new LabelRating[0];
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
            // NaN marks the absence of a position. Every comparison with NaN is false, so callers
            // need Float.isNaN to detect it.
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
        @NotNull
        public String getName() {
            // Returns the raw id, such as "offline_mode", not a display label.
            return mId;
        }

        @Override
        @NotNull
        public String getType() {
            return "settings_element";
        }

        @Override
        @NotNull
        public String getFullId() {
            // For example, a source "demo" with OFFLINE gives "demo:/settings/offline_mode", and
            // its parent id is "demo:/settings".
            return getSource() + ":/settings/" + mId;
        }

        @Override
        @NotNull
        public String getSource() {
            return mSource;
        }

        @Override
        public String getParentId() {
            return getSource() + ":/settings";
        }

        @Override
        @NotNull
        public Bundle toBundle() {
            // Always throws, so these entries cannot be turned into a Bundle, including as items
            // nested inside another Bundle.
            throw new UnsupportedOperationException();
        }
    }

}
