/*
 * Maps message JSON to Message items, and each enum constant names the class that getItemClass
 * reports. Detailed takes the generic fields plus a Location argument and keeps the "description"
 * string as its text, while Overview keeps only the generic fields.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Message;

import org.json.JSONObject;

public enum MessageBuilder implements Builder<Message> {
    OVERVIEW(Overview.class),
    DETAILED(Detailed.class);

    private Class<? extends Message> mClass;

    MessageBuilder(Class<? extends Message> cls) {
        mClass = cls;
    }

    @Override
    @NotNull
    public Class<? extends Message> getItemClass() {
        return mClass;
    }

    static class Detailed extends GenericBuilder.Detailed implements Message.Detailed {
        private final String mText;

        Detailed(@NotNull String source, String sourceUrl, @NotNull JSONObject json, Location location) {
            super(source, sourceUrl, json);
            // The message text comes from the "description" key, and getText returns it exactly as
            // read.
            mText = stringValue(json, "description");
        }

        @Override
        @NotNull
        public String getText() {
            return mText;
        }
    }

    static class Overview extends GenericBuilder.Overview implements Message.Overview {
        Overview(String source, String sourceUrl, @NotNull JSONObject json) {
            super(source, sourceUrl, json);
        }
    }
}
