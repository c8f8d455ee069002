/*
 * Maps picture-set JSON to Pictures items, and each enum constant names the class that
 * getItemClass reports. Detailed collects the "url" of each usable object in the "pictures" array
 * into an array, passing each one through fixEncode. Overview keeps only the generic fields.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Web;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public enum PicturesBuilder implements Builder<Pictures> {
    OVERVIEW(Overview.class),
    DETAILED(Detailed.class);

    private Class<? extends Pictures> mClass;

    PicturesBuilder(Class<? extends Pictures> cls) {
        mClass = cls;
    }

    @Override
    @NotNull
    public Class<? extends Pictures> getItemClass() {
        return mClass;
    }

    static class Detailed extends GenericBuilder.Detailed implements Pictures.Detailed {
        private final String[] mPictureUrls;

        Detailed(@NotNull String source, String sourceUrl, @NotNull JSONObject json, Location location) {
            super(source, sourceUrl, json);

            // The null default lets a missing "pictures" key give an empty array instead of an
            // error.
            JSONArray ary = arrayValue(json, "pictures", null);
            if (ary == null) {
                mPictureUrls = new String[0];
            } else {
                int l = ary.length();
                List<String> list = new ArrayList<>(l);
                for (int i = 0; i < l; ++i) {
                    // Entries that are not objects, and objects without a non-empty url, are
                    // skipped, so [{"url":"a"},{},"x"] yields one URL.
                    JSONObject obj = ary.optJSONObject(i);
                    if (obj != null) {
                        // The null fallback keeps a missing key apart from an empty string, and
                        // the next check rejects both.
                        String url = obj.optString("url", null);
                        if (url != null && url.length() > 0) {
                            list.add(Web.Utils.fixEncode(url));
                        }
                    }
                }

                // The list is copied into an array of exact size, so its length equals the number
                // of URLs kept.
                mPictureUrls = list.toArray(new String[list.size()]);
            }
        }

        @Override
        @NotNull
        public String[] getPictureUrls() {
            return mPictureUrls;
        }
    }

    static class Overview extends GenericBuilder.Overview implements Pictures.Overview {
        Overview(String source, String sourceUrl, @NotNull JSONObject json) {
            super(source, sourceUrl, json);
        }
    }
}
