/*
 * Turns a home JSON object into Home items, and each enum constant names the class that
 * getItemClass reports. Detailed reads an optional postcard frames URL and an optional list of
 * blocks, each with a URL and a height. It also reads a "content" array, building each object in
 * it into an item overview through Builder.Helper.buildOverview. Malformed blocks and content
 * entries are dropped one at a time, so a partly broken home still loads, while Overview keeps
 * only the generic overview fields.
 */
package fr.talrira.core.json.builders;

import android.location.Location;
import android.util.Log;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Home;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum HomeBuilder implements Builder<Home> {
    OVERVIEW(Overview.class),
    DETAILED(Detailed.class);

    /**
     * Set once per constant and returned by getItemClass: OVERVIEW maps to Overview and DETAILED
     * to Detailed.
     */
    private Class<? extends Home> mClass;

    HomeBuilder(Class<? extends Home> cls) {
        mClass = cls;
    }

    @Override
    @NotNull
    public Class<? extends Home> getItemClass() {
        return mClass;
    }

    static final class Detailed extends GenericBuilder.Detailed implements Home.Detailed {
        private final String mPostcardFramesUrl;
        private final List<Home.Detailed.Block> mBlocks;
        private List<Item.Overview> mContent;

        Detailed(String source, String sourceUrl, @NotNull JSONObject json, Location location) {
            super(source, sourceUrl, json);
            // A null default is passed so that a missing key can leave the field null; hasPostcard
            // and getPostcardFramesUrl both test the field against null.
            mPostcardFramesUrl = Web.Utils.fixEncode(stringValue(json, "postcard_frames_url", null));

            JSONArray blocksArray = arrayValue(json, "blocks", null);
            if (blocksArray == null) {
                // A missing "blocks" key gives an empty list rather than an error.
                mBlocks = Collections.emptyList();
            } else {
                int l = blocksArray.length();
                List<Home.Detailed.Block> blocks = new ArrayList<>(l);
                for (int i = 0; i < l; i++) {
                    try {
                        // getJSONObject throws JSONException for an entry that is not an object,
                        // so [{"url":"u","height":10}, 5] gives a list with one block.
                        JSONObject jo = blocksArray.getJSONObject(i);
                        blocks.add(new BlockImpl(jo));
                    } catch (JSONException e) {
                        // malformed blocks are skipped
                    }
                }
                mBlocks = Collections.unmodifiableList(blocks);
            }

            JSONArray ary = arrayValue(json, "content");
            int len = ary.length();
            mContent = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                // Entries that are not objects are skipped silently; only failures while building
                // an object entry are logged.
                JSONObject item = ary.optJSONObject(i);
                if (item != null) {
                    try {
                        mContent.add(Builder.Helper.buildOverview(source, sourceUrl, item));
                    } catch (Exception e) {
                        Log.e("Talrira", e.getMessage(), e);
                    }
                }
            }
        }

        @Override
        @NotNull
        public List<? extends Item.Overview> getContent() {
            // A read-only view is wrapped on every call, so callers cannot add to mContent through
            // it.
            return Collections.unmodifiableList(mContent);
        }

        @Override
        public boolean hasPostcard() {
            return mPostcardFramesUrl != null;
        }

        @Override
        @NotNull
        public String getPostcardFramesUrl() {
            // Throws when the JSON had no postcard, so callers check hasPostcard first.
            if (mPostcardFramesUrl == null) {
                throw new IllegalArgumentException();
            }
            return mPostcardFramesUrl;
        }

        @Override
        @NotNull
        public List<Home.Detailed.Block> getBlocks() {
            return mBlocks;
        }

        private static class BlockImpl implements Home.Detailed.Block {
            private final String mUrl;
            private final int mHeight;

            public BlockImpl(@NotNull JSONObject json) {
                mUrl = Web.Utils.fixEncode(GenericBuilder.Detailed.stringValue(json, "url"));
                mHeight = GenericBuilder.Detailed.intValue(json, "height");
            }

            @Override
            @NotNull
            public String getUrl() {
                return mUrl;
            }

            @Override
            public int getHeight() {
                return mHeight;
            }
        }
    }

    static final class Overview extends GenericBuilder.Overview implements Home.Overview {
        Overview(String source, String sourceUrl, @NotNull JSONObject json) {
            super(source, sourceUrl, json);
        }
    }
}
