/*
 * Maps the audio overview and detailed variants to the classes that parse them from JSON.
 * Builder.Helper instantiates such classes reflectively, so each nested class must keep the
 * constructor signature Helper looks up. The detailed variant adds a stream url and a duration to
 * the generic fields.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Audio;
import fr.talrira.core.types.Web;

import org.json.JSONObject;

public enum AudioBuilder implements Builder<Audio> {

    OVERVIEW(Overview.class),
    DETAILED(Detailed.class);

    private Class<? extends Audio> mClass;

    AudioBuilder(Class<? extends Audio> clazz) {

        mClass = clazz;
    }

    @Override
    @NotNull
    public Class<? extends Audio> getItemClass() {

        return mClass;
    }

    /**
     * Adds nothing to the generic overview; its constructor matches the (String, String,
     * JSONObject) signature Builder.Helper looks up for overviews.
     */
    static class Overview extends GenericBuilder.Overview implements Audio.Overview {

        Overview(String source, String parentId, @NotNull JSONObject json) {

            super(source, parentId, json);
        }
    }

    static class Detailed extends GenericBuilder.Detailed implements Audio.Detailed {

        private final String mUrl;
        private final int mDuration;

        /**
         * The four-argument signature is the one Builder.Helper looks up for detailed items; the
         * url passes through Web.Utils.fixEncode and -1 is given as the duration fallback.
         */
        Detailed(@NotNull String source, String parentId, @NotNull JSONObject json, Location location) {

            super(source, parentId, json);
            mUrl = Web.Utils.fixEncode(stringValue(json, "url"));
            mDuration = intValue(json, "duration", -1);
        }

        @NotNull
        @Override
        public String getUrl() {

            return mUrl;
        }

        @Override
        public int getDuration() {
            return mDuration;
        }
    }
}
