/*
 * Maps picture JSON to Picture items, and each enum constant names the class that getItemClass
 * reports. Overview resolves the image URL from a nested object, while Detailed keeps only the
 * generic fields.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Picture;
import fr.talrira.core.types.Web;

import org.json.JSONObject;

public enum PictureBuilder implements Builder<Picture> {
    OVERVIEW(Overview.class),
    DETAILED(Detailed.class);

    private Class<? extends Picture> mClass;

    PictureBuilder(Class<? extends Picture> cls) {
        mClass = cls;
    }

    @Override
    @NotNull
    public Class<? extends Picture> getItemClass() {
        return mClass;
    }

    static class Detailed extends GenericBuilder.Detailed implements Picture.Detailed {
        Detailed(@NotNull String source, String sourceUrl, @NotNull JSONObject json, Location location) {
            super(source, sourceUrl, json);
        }
    }

    static class Overview extends GenericBuilder.Overview implements Picture.Overview {
        private final String mUrl;

        Overview(String source, String sourceUrl, @NotNull JSONObject json) {
            super(source, sourceUrl, json);

            // The "picture" object wins; the "img" object is looked up first as the fallback, so
            // JSON that has only "img" still yields a URL.
            JSONObject obj = objectValue(json, "picture",
                                         objectValue(json, "img"));
            // This is checked only with assertions enabled; with neither key present and
            // assertions off, null reaches stringValue.
            assert obj != null;

            mUrl = Web.Utils.fixEncode(stringValue(obj, "url"));
        }

        @Override
        @NotNull
        public String getPictureUrl() {
            return mUrl;
        }
    }
}
