/*
 * Builds postcard overview items only: the single OVERVIEW constant names the class, which keeps
 * the generic fields plus the postcard frames URL.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Postcard;

import org.json.JSONObject;

public enum PostcardBuilder implements Builder<Postcard> {
    OVERVIEW(Overview.class);

    private Class<? extends Postcard> mClass;

    PostcardBuilder(Class<? extends Postcard> cls) {
        mClass = cls;
    }

    @Override
    @NotNull
    public Class<? extends Postcard> getItemClass() {
        return mClass;
    }

    static class Overview extends GenericBuilder.Overview implements Postcard.Overview {
        private final String mFramesUrl;

        Overview(String source, String sourceUrl, @NotNull JSONObject json) {
            super(source, sourceUrl, json);

            // optString without a fallback returns an empty string for a missing key, so
            // getPostcardFramesUrl does not return null for it.
            mFramesUrl = json.optString("postcard_frames_url");
        }

        @NotNull
        @Override
        public String getPostcardFramesUrl() {
            return mFramesUrl;
        }
    }
}
