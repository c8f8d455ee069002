// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. Builds hits as maps of
// Measurement Protocol parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> mParams = new HashMap<>();

        protected HitBuilder() {
        }

        @SuppressWarnings("unchecked")
        final T set(String name, String value) {
            mParams.put(name, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder(String category, String action) {
            set("&t", "event");
            set("&ec", category);
            set("&ea", action);
        }
    }
}
