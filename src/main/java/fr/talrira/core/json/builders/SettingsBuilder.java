/*
 * Builds Settings items from JSON. OVERVIEW keeps only the generic fields. DETAILED also maps the
 * "elements" string array onto known Settings.Elements constants and picks up to three named web
 * pages out of the "content" array. Each enum constant holds the implementation class it stands
 * for and returns it through getItemClass. Each page found is built through
 * Builder.Helper.buildDetailed and cast to Web.Detailed.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Settings;
import fr.talrira.core.types.Web;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public enum SettingsBuilder implements Builder<Settings> {
    OVERVIEW(Overview.class),
    DETAILED(Detailed.class);

    /**
     * Implementation class for this constant, set once by the constructor and returned by
     * getItemClass.
     */
    private Class<? extends Settings> mClass;

    SettingsBuilder(Class<? extends Settings> clazz) {
        mClass = clazz;
    }

    @Override
    @NotNull
    public Class<? extends Settings> getItemClass() {
        return mClass;
    }

    static class Detailed extends GenericBuilder.Detailed implements Settings.Detailed {
        private Collection<Settings.Elements> mContent;
        private Web.Detailed mCredits;
        private Web.Detailed mPrivacyPolicy;
        private Web.Detailed mUserTerms;

        Detailed(@NotNull String source, String parentId, @NotNull JSONObject json, Location realCurrentLocation) {
            super(source, parentId, json);

            // Elements.

            JSONArray    elements = arrayValue(json, "elements", null);
            // A missing "elements" array gives a count of zero, so the loop below is skipped and
            // the content set stays empty.
            final int elementCount = elements == null ? 0 : elements.length();
            // Named features.

            JSONArray    content = arrayValue(json, "content", null);
            final int contentCount = content == null ? 0 : content.length();

            // A HashSet keeps an element listed twice only once, and unknown names are dropped
            // because getElement returns null for them.
            mContent = new HashSet<Settings.Elements>(elementCount);

            Settings.Elements cur;

            for (int i = 0; i != elementCount; ++i) {
                cur = getElement(elements.optString(i));
                if (cur != null) {
                    mContent.add(cur);
                }
            }

            assert (content != null && contentCount > 0);

            JSONObject credits       = null;
            JSONObject privatePolicy = null;
            JSONObject userTerms     = null;
            JSONObject contentJson;

            // Named features.

            for (int i = 0; i != contentCount; ++i) {
                // Each content entry is matched on its "id" string. If an id appears more than
                // once, the later entry wins: with two entries whose id is "user_terms", the
                // second one is kept.
                contentJson = content.optJSONObject(i);
                if ("eula".equals(contentJson.optString("id"))) {
                    credits = contentJson;
                }
                else if ("private_policy".equals(contentJson.optString("id"))) {
                    privatePolicy = contentJson;
                }
                else if ("user_terms".equals(contentJson.optString("id"))) {
                    userTerms = contentJson;
                }
            }

            // A page whose id was not found stays null, so all three getters may return null. The
            // realCurrentLocation argument is not passed on to the page builder.
            mCredits       = credits       == null ? null : (Web.Detailed) Builder.Helper.buildDetailed(source, parentId, credits, null);
            mPrivacyPolicy = privatePolicy == null ? null : (Web.Detailed) Builder.Helper.buildDetailed(source, parentId, privatePolicy, null);
            mUserTerms     = userTerms     == null ? null : (Web.Detailed) Builder.Helper.buildDetailed(source, parentId, userTerms, null);
        }

        @Override
        @NotNull
        public Collection<Settings.Elements> getContent() {
            // Read-only view over the builder's own set: callers cannot add or remove elements
            // through it.
            return Collections.unmodifiableCollection(mContent);
        }

        @Override
        public Web.Detailed getCredits() {
            return mCredits;
        }

        @Override
        public Web.Detailed getPrivacyPolicy() {
            return mPrivacyPolicy;
        }

        @Override
        public Web.Detailed getUserTerms() {
            return mUserTerms;
        }

        /**
         * Linear search that compares id with getName() of each Settings.Elements constant. It
         * returns null for a null id or when no constant matches.
         */
        private Settings.Elements getElement(String id) {
            if (id != null) {
                for (Settings.Elements elements : Settings.Elements.values()) {
                    if (id.equals(elements.getName())) {
                        return elements;
                    }
                }
            }
            return null;
        }
    }

    static class Overview extends GenericBuilder.Overview implements Settings.Overview {
        Overview(String source, String parentId, @NotNull JSONObject json) {
            super(source, parentId, json);
        }
    }
}
