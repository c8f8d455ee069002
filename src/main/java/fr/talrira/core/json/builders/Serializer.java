/*
 * Saves Bundleable items into Android Bundles and rebuilds them by reflection. pack records the
 * item's class name, its constructor arguments under numbered ARG keys, an OVERVIEW flag, and one
 * bundle for each attachment field. String arguments are expected in the tagged form that the
 * string pack methods make, "json:" or "string:", so unpack can turn them back into JSON values or
 * plain strings. unpack then picks the declared constructor whose parameter types match the
 * restored values, with a trailing Location or attachment List added, and the counts under ARGS
 * and ATTACHMENTS tell it how many keys to read.
 */
package fr.talrira.core.json.builders;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;

import fr.talrira.core.Bundleable;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Serializer {
    /**
     * These are key prefixes: argument and attachment keys get a 1-based index appended, as in
     * ARG1 or ATTACHMENT2, while ARGS and ATTACHMENTS hold the counts.
     */
    private static final String ARG = "ARG";
    private static final String ARGS = "ARGS";
    private static final String ATTACHMENT = "ATTACHMENT";
    private static final String ATTACHMENTS = "ATTACHMENTS";

    @NotNull
    public static <T extends Bundleable> T unpack(@NotNull Bundle bundle) {
        String className = bundle.getString("CLASSNAME");
        assert className != null;

        try {
            Class<?> klass = Class.forName(className);

            Bundleable item;
            boolean overview = bundle.getBoolean("OVERVIEW", false);
            int argCount = bundle.getInt(ARGS);
            // -1 means there is no ATTACHMENTS key, which pack writes only when it found at least
            // one attachment field, and this value selects the branch below.
            int attachmentCount = bundle.getInt(ATTACHMENTS, -1);

            if (attachmentCount == -1) {
                // detailed items take a trailing Location argument
                Object[] values = new Object[overview ? argCount : (argCount + 1)];
                Class<?>[] types = new Class[overview ? argCount : (argCount + 1)];
                for (int i = 0; i < argCount; ++i) {
                    values[i] = bundle.get(ARG + (i + 1));

                    // Each String read must carry a type prefix: "json:{...}" becomes a JSONObject
                    // and "string:x" becomes "x", and a string without a colon throws.
                    if (values[i] instanceof String) {
                        values[i] = unpack((String) values[i]);
                    }

                    // getDeclaredConstructor needs exact parameter types, so the runtime class of
                    // each value, such as JSONObject or String, decides which constructor matches.
                    types[i] = values[i].getClass();
                }

                if (!overview) {
                    types[argCount] = Location.class;
                    values[argCount] = null;
                }

                try {
                    Constructor<?> ctor = klass.getDeclaredConstructor(types);
                    // setAccessible lets package-private constructors, such as those of the
                    // builder classes, be called from here.
                    ctor.setAccessible(true);

                    item = (Bundleable) ctor.newInstance(values);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                // items with attachments take them as a trailing List argument
                Object[] values = new Object[argCount + 1];
                Class<?>[] types = new Class[argCount + 1];
                for (int i = 0; i < argCount; ++i) {
                    values[i] = bundle.get(ARG + (i + 1));

                    if (values[i] instanceof String) {
                        values[i] = unpack((String) values[i]);
                    }

                    types[i] = values[i].getClass();
                }

                // Constructors that take attachments have no Location, and their trailing
                // parameter is declared as List, so List.class is used rather than ArrayList's own
                // class.
                types[argCount] = List.class;
                List<Bundleable.Attachment> attachments = new ArrayList<>(attachmentCount);
                values[argCount] = attachments;

                for (int i = 0; i < attachmentCount; ++i) {
                    // Attachments are read in index order, which is the order pack wrote them in.
                    Bundle bb = bundle.getBundle(ATTACHMENT + (i + 1));
                    assert bb != null;

                    attachments.add(Bundleable.Extractor.fromBundle(bb));
                }

                try {
                    Constructor<?> ctor = klass.getDeclaredConstructor(types);
                    ctor.setAccessible(true);

                    item = (Bundleable) ctor.newInstance(values);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }


            @SuppressWarnings("unchecked")
            T t = (T) item;
            return t;
        } catch (Exception e) {
            // Any failure, such as an unknown class name, no matching constructor or a bad packed
            // string, surfaces as a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * The single-argument form is marked as an overview, so unpack looks for a one-parameter
     * constructor with no Location, and value should already be a tagged string.
     */
    static Bundle pack(@NotNull Bundleable target, @NotNull String value) {
        Bundle bundle = new Bundle(3);

        bundle.putString("CLASSNAME", target.getClass().getName());
        bundle.putInt(ARGS, 1);
        bundle.putString(ARG + 1, value);
        bundle.putBoolean("OVERVIEW", true);

        return bundle;
    }

    static Bundle pack(@NotNull Bundleable target,
                       @NotNull String source,
                       String sourceUrl,
                       @NotNull String json) {
        Bundle bundle = new Bundle(5);

        bundle.putString("CLASSNAME", target.getClass().getName());
        bundle.putInt(ARGS, 3);
        bundle.putString(ARG + 1, source);
        bundle.putString(ARG + 2, sourceUrl);
        bundle.putString(ARG + 3, json);

        // Prebuilt overviews are left unmarked, so when they have no attachments unpack treats
        // them like detailed items and expects a trailing Location parameter.
        if (target instanceof Item.Overview && !(target instanceof Item.Prebuilt)) {
            bundle.putBoolean("OVERVIEW", true);
        }

        // every attachment field, including inherited ones, is stored in its own bundle
        int attachCount = 0;
        // Walks from the item's class up through every superclass, so attachment fields declared
        // in a parent class are saved as well.
        Class<?> cur = target.getClass();
        while (cur != null) {
            for (Field f : cur.getDeclaredFields()) {
                if (Bundleable.Attachment.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    try {
                        Bundleable.Attachment a = (Bundleable.Attachment) f.get(target);
                        attachCount++;
                        bundle.putBundle(ATTACHMENT + attachCount, a.toBundle());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            cur = cur.getSuperclass();
        }

        // ATTACHMENTS is written only when some attachments were found; otherwise unpack stays on
        // its branch without attachments.
        if (attachCount > 0) {
            bundle.putInt(ATTACHMENTS, attachCount);
        }

        return bundle;
    }

    static String pack(@NotNull JSONObject json) {
        // The "json:" tag is shared with arrays, and unpack tells the two apart by a leading '['.
        return "json:" + json.toString();
    }

    static String pack(@NotNull JSONArray json) {
        return "json:" + json.toString();
    }

    static String pack(@NotNull String str) {
        return "string:" + str;
    }

    @SuppressLint("Assert")
    static Object unpack(@NotNull String str) {
        // Only the first colon splits the string, so "string:a:b" yields "a:b" and the value may
        // itself contain colons.
        int column = str.indexOf(':');
        if (column == -1) {
            throw new RuntimeException("Malformed packed string.");
        }

        String type = str.substring(0, column);
        String value = str.substring(column + 1);

        Object res = value;
        if ("json".equals(type)) {
            // This is checked only with assertions enabled; the shortest JSON text expected here
            // would be "{}" or "[]".
            assert value.length() > 1;
            // Anything not starting with '[' goes to the object parser, so "json:[1,2]" gives a
            // JSONArray and "json:{}" gives a JSONObject.
            if (value.charAt(0) == '[') {
                try {
                    res = new JSONArray(value);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            } else {
                try {
                    res = new JSONObject(value);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        } else if (!"string".equals(type)) {
            throw new RuntimeException("Unknown pack type: \"" + type + "\"");
        }

        return res;
    }
}
