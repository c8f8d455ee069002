/*
 * Turns JSON objects from a source into immutable item, comment, deal and label-rating objects,
 * and keeps each item's raw JSON packed so the item can be carried in an Android Bundle. The
 * enum's single constant ties the builder to the Overview class. Overview and Detailed read their
 * fields in their constructors through typed lookup helpers, which come in a strict form that
 * throws when a key is absent and a lenient form that returns a fallback. Both item classes
 * resolve ids with fullId into the form source, colon, slash-separated path, and Overview also
 * derives its parent with parentId. The attachment classes pack raw arrays, objects and strings
 * the same way.
 */
package fr.talrira.core.json.builders;

import android.graphics.Color;
import android.os.Bundle;

import fr.talrira.core.Bundleable;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Web;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum GenericBuilder implements Builder<Item> {
    /**
     * The only constant: items built through this builder report Overview as their class.
     */
    OVERVIEW(Overview.class);

    /**
     * Shared by both dateValue overloads. DateFormat.parse(String) reads from the start of the
     * text, so a value such as 2020-01-02T10:00 still parses from its date part.
     */
    private static final DateFormat JSON_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Set once by the constructor and returned unchanged by getItemClass.
     */
    private Class<? extends Item> mClass;

    GenericBuilder(@NotNull Class<? extends Item> cls) {
        mClass = cls;
    }

    @NotNull
    @Override
    public Class<? extends Item> getItemClass() {
        return mClass;
    }

    /**
     * Resolves a possibly relative id against the caller's source and parent into a full id. An id
     * with a colon followed later by a slash is returned as is: "a:/b" gives "a:/b". A leading
     * slash is rooted at the parent's prefix up to its colon, or at the source when there is no
     * parent: "/x" with parent "p:/a/b" gives "p:/x", and with no parent and source "src" gives
     * "src:/x". Any other id is appended to the parent, "x" under "p:/a" giving "p:/a/x", or
     * rooted at the source, giving "src:/x". An empty id throws IllegalArgumentException.
     */
    @NotNull
    static String fullId(@NotNull final String source, final String parentId, @NotNull String id) {
        if (id.isEmpty()) {
            throw new IllegalArgumentException("id should not be empty.");
        }

        // A colon with no slash after it, as in "a:b", does not count as full, so it falls through
        // and is treated as relative.
        int idDots = id.indexOf(':');
        if (-1 != idDots && id.indexOf('/') > idDots) {
            return id; // full id already
        }

        if (id.charAt(0) == '/') {
            // A null parent and an empty parent are handled the same way, because bundled items
            // store a missing parent as an empty string.
            if (parentId == null || parentId.isEmpty()) {
                return source + ':' + id;
            } else {
                int parentDots = parentId.indexOf(':');
                // A rooted id needs the parent's prefix, so a parent without a colon is rejected
                // here instead of producing a malformed id.
                if (-1 == parentDots) {
                    throw new IllegalArgumentException("parentId should be a full id.");
                }
                return parentId.substring(0, parentDots + 1) + id;
            }
        } else {
            if (parentId == null || parentId.isEmpty()) {
                return source + ":/" + id;
            } else {
                return parentId + '/' + id;
            }
        }
    }

    /**
     * Computes the parent of an id by cutting its full form at the last slash and removing a
     * trailing "/detail" segment. Full ids keep everything before the last slash: "p:/a/b/c" gives
     * "p:/a/b". When that slash is the one right after the colon, the parent is the source root,
     * such as "src:/". Rooted ids are first made full: "/a/b" with source "src" and no parent
     * gives "src:/a", and "/a" gives "src:/". Relative ids, with no leading slash, return the
     * given parentId unchanged, which may be null. An empty id throws.
     */
    static String parentId(@NotNull String source, final String parentId, @NotNull String id) {
        if (id.isEmpty()) {
            throw new IllegalArgumentException("id should not be empty.");
        }

        int idDots = id.indexOf(':');
        if (-1 != idDots && id.indexOf('/') > idDots) {
            // For a top-level full id, the root is named after the parent's prefix or, if there is
            // none, the source, not after the id's own prefix.
            String s;
            if (parentId == null) {
                s = source;
            } else {
                int parentDots = parentId.indexOf(':');
                s = parentDots == -1 ? source : parentId.substring(0, parentDots);
            }
            int lastSlash = id.lastIndexOf('/');
            // idDots + 1 is the slash right after the colon, so a match means the id sits directly
            // under its root.
            return lastSlash == idDots + 1 ? s + ":/" : removeDetailSuffix(id.substring(0, lastSlash));
        }

        if (id.charAt(0) == '/') {
            if (parentId == null || parentId.isEmpty()) {
                String s = source + ':' + id;
                int lastSlash = s.lastIndexOf('/');
                // source.length() + 1 is the position of the slash after "source:", so "src:/a"
                // gives lastSlash 4, which equals 3 + 1, and the result is the root "src:/".
                return lastSlash == source.length() + 1 ? source + ":/" : removeDetailSuffix(s.substring(0, lastSlash));
            } else {
                int parentDots = parentId.indexOf(':');
                if (-1 == parentDots) {
                    throw new IllegalArgumentException("parentId should be a full id.");
                }
                String s = parentId.substring(0, parentDots) + ':' + id;
                int lastSlash = s.lastIndexOf('/');
                // In the root case s.substring(0, lastSlash + 1) keeps the colon and slash: with
                // parent "p:/q" and id "/a", s is "p:/a" and the result is "p:/".
                return lastSlash == parentDots + 1 ? s.substring(0, lastSlash + 1) : removeDetailSuffix(s.substring(0, lastSlash));
            }
        }
        // A relative id keeps the caller's parent.
        return parentId;
    }

    /**
     * Removes a single trailing "/detail" segment, whose seven characters are dropped:
     * "src:/a/detail" gives "src:/a". Ids without that suffix are returned unchanged.
     */
    @NotNull
    static String removeDetailSuffix(@NotNull String id) {
        return id.endsWith("/detail") ? id.substring(0, id.length() - 7) : id;
    }

    /**
     * Strict int read: a numeric string is parsed and a JSON number is truncated with intValue().
     * A missing key surfaces as a RuntimeException wrapping the JSONException, any other type
     * throws, and an unparsable string lets NumberFormatException through unwrapped.
     */
    private static int intValue(@NotNull JSONObject json, @NotNull String key) {
        try {
            Object value = json.get(key);
            if (value instanceof String) {
                return Integer.parseInt(((String) value));
            } else if (value instanceof Number) {
                return ((Number) value).intValue();
            } else {
                throw new RuntimeException("Value for key \"" + key + "\" is not an int: \"" + value + "\".");
            }
        } catch(JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lenient int read: a missing key, a non-numeric string or any other type yields
     * valueIfMissing, so "12" gives 12, 3.7 gives 3 and "abc" gives the fallback.
     */
    private static int intValue(@NotNull JSONObject json, @NotNull String key, int valueIfMissing) {
        Object value = json.opt(key);
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value));
            } catch (NumberFormatException ignore) { }
        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return valueIfMissing;
    }

    /**
     * Strict long read with the same rules as the strict int read, widening numbers with
     * longValue().
     */
    private static long longValue(@NotNull JSONObject json, @NotNull String key) {
        try {
            Object value = json.get(key);
            if (value instanceof String) {
                return Long.parseLong(((String) value));
            } else if (value instanceof Number) {
                return ((Number) value).longValue();
            } else {
                throw new RuntimeException("Value for key \"" + key + "\" is not a long: \"" + value + "\".");
            }
        } catch(JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lenient long read: parse failures and non-numeric types fall back to valueIfMissing.
     */
    private static long longValue(@NotNull JSONObject json, @NotNull String key, long valueIfMissing) {
        Object value = json.opt(key);
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value));
            } catch (NumberFormatException ignore) { }
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return valueIfMissing;
    }

    /**
     * Strict float read: numeric strings are parsed with Float.parseFloat and numbers are narrowed
     * with floatValue(). Missing keys and other types throw RuntimeException.
     */
    private static float floatValue(@NotNull JSONObject json, @NotNull String key) {
        try {
            Object value = json.get(key);
            if (value instanceof String) {
                return Float.parseFloat(((String) value));
            } else if (value instanceof Number) {
                return ((Number) value).floatValue();
            } else {
                throw new RuntimeException("Value for key \"" + key + "\" is not a float: \"" + value + "\".");
            }
        } catch(JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lenient float read: parse failures and non-numeric types fall back to valueIfMissing.
     */
    private static float floatValue(@NotNull JSONObject json, @NotNull String key, float valueIfMissing) {
        Object value = json.opt(key);
        if (value instanceof String) {
            try {
                return Float.parseFloat(((String) value));
            } catch (NumberFormatException ignore) { }
        } else if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        return valueIfMissing;
    }

    /**
     * Strict double read with the same rules as the strict float read.
     */
    private static double doubleValue(@NotNull JSONObject json, @NotNull String key) {
        try {
            Object value = json.get(key);
            if (value instanceof String) {
                return Double.parseDouble(((String) value));
            } else if (value instanceof Number) {
                return ((Number) value).doubleValue();
            } else {
                throw new RuntimeException("Value for key \"" + key + "\" is not a long: \"" + value + "\".");
            }
        } catch(JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lenient double read: parse failures and non-numeric types fall back to valueIfMissing.
     */
    private static double doubleValue(@NotNull JSONObject json, @NotNull String key, double valueIfMissing) {
        Object value = json.opt(key);
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value));
            } catch (NumberFormatException ignore) { }
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return valueIfMissing;
    }

    /**
     * Strict string read: any present value, numbers and objects included, is turned into text
     * with toString(). Only a missing key throws.
     */
    private static String stringValue(@NotNull JSONObject json, @NotNull String key) {
        try {
            return json.get(key).toString();
        } catch(JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lenient string read: an absent key gives valueIfMissing, and any present value is returned
     * in its text form.
     */
    private static String stringValue(@NotNull JSONObject json, @NotNull String key, String valueIfMissing) {
        Object value = json.opt(key);
        return value != null ? value.toString() : valueIfMissing;
    }

    /**
     * Strict boolean read: a JSON boolean, or a string equal to true, yes, false or no in any
     * case, is accepted. Numbers and any other string throw RuntimeException.
     */
    private static boolean booleanValue(@NotNull JSONObject json, @NotNull String key) {
        try {
            Object value = json.get(key);
            if (value instanceof String) {
                String s = ((String) value);
                if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
                    return true;
                } else if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
                    return false;
                }
            } else if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            } else {
                throw new RuntimeException("Value for key \"" + key + "\" is not a boolean: \"" + value + "\".");
            }
            // Reached only by a string that matched none of the four accepted words.
            throw new RuntimeException("Value for key \"" + key + "\" is not a boolean: \"" + value + "\".");
        } catch(JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lenient boolean read: unrecognised strings, numbers and absent keys all yield
     * valueIfMissing.
     */
    private static boolean booleanValue(@NotNull JSONObject json, @NotNull String key, boolean valueIfMissing) {
        Object value = json.opt(key);
        if (value instanceof String) {
            String s = ((String) value);
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
                return true;
            } else if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
                return false;
            }
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return valueIfMissing;
    }

    /**
     * Strict date read: only a string is accepted, parsed with JSON_DATE_FORMAT. Parse failures
     * and other types become RuntimeException.
     */
    private static Date dateValue(@NotNull JSONObject json, @NotNull String key) {
        try {
            Object value = json.get(key);
            if (value instanceof String) {
                return JSON_DATE_FORMAT.parse((String) value);
            }
            throw new RuntimeException("Value for key \"" + key + "\" is not a date: \"" + value + "\".");
        } catch(JSONException e) {
            throw new RuntimeException(e);
        } catch(ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lenient date read: a non-string or an unparsable string yields valueIfMissing.
     */
    private static Date dateValue(@NotNull JSONObject json, @NotNull String key, Date valueIfMissing) {
        Object value = json.opt(key);
        if (value instanceof String) {
            try {
                return JSON_DATE_FORMAT.parse((String) value);
            } catch(ParseException ignore) {

            }
        }
        return valueIfMissing;
    }

    /**
     * Strict color read through Color.parseColor, returning the packed color int. An unknown color
     * string lets its IllegalArgumentException through, and a non-string throws RuntimeException.
     */
    private static int colorValue(@NotNull JSONObject json, @NotNull String key) {
        try {
            Object value = json.get(key);
            if (value instanceof String) {
                return Color.parseColor((String) value);
            }
            throw new RuntimeException("Value for key \"" + key + "\" is not a color: \"" + value + "\".");
        } catch(JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lenient color read: strings that Color.parseColor rejects and non-string values yield
     * valueIfMissing.
     */
    private static int colorValue(@NotNull JSONObject json, @NotNull String key, int valueIfMissing) {
        Object value = json.opt(key);
        if (value instanceof String) {
            try {
                return Color.parseColor((String) value);
            } catch(IllegalArgumentException ignore) {

            }
        }
        return valueIfMissing;
    }

    /**
     * Strict array read: a missing key or a value that is not an array becomes a RuntimeException.
     */
    private static JSONArray arrayValue(@NotNull JSONObject json, @NotNull String key) {
        try {
            return json.getJSONArray(key);
        } catch(JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lenient array read: optJSONArray gives null both for a missing key and for a value of
     * another type, and either case yields valueIfMissing.
     */
    private static JSONArray arrayValue(@NotNull JSONObject json, @NotNull String key, JSONArray valueIfMissing) {
        JSONArray arr = json.optJSONArray(key);
        return arr != null ? arr : valueIfMissing;
    }

    /**
     * Strict object read: a missing key or a non-object value becomes a RuntimeException.
     */
    private static JSONObject objectValue(@NotNull JSONObject json, @NotNull String key) {
        try {
            return json.getJSONObject(key);
        } catch(JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lenient object read: a missing key or a value of another type yields valueIfMissing.
     */
    private static JSONObject objectValue(@NotNull JSONObject json, @NotNull String key, JSONObject valueIfMissing) {
        JSONObject obj = json.optJSONObject(key);
        return obj != null ? obj : valueIfMissing;
    }

    /**
     * Detail-level item built from one JSON object. Id, type and name are required and throw when
     * absent, while comments and coupons are optional and filtered entry by entry. The raw JSON
     * stays packed so subclasses can read further fields through getJSON and the protected helper
     * wrappers.
     */
    static class Detailed implements Item.Detailed {

        private final String mSource;
        private final String mParentId;
        /**
         * Packed form of the constructor's JSON. getJSON unpacks it on each call and toBundle
         * passes it on as is.
         */
        private final String mJSON_;

        private final String mId;
        private final String mType;
        private final String mName;

        private final Item.Comment[] mComments;
        private final Item.Deal[] mDeals;

        /**
         * The JSON is packed before anything else, and the id is resolved with fullId against the
         * given source and parent. The parent is stored exactly as passed, unlike Overview, which
         * derives its own.
         */
        protected Detailed(@NotNull String source, final String parentId, @NotNull JSONObject json) {
            mSource = source;
            mParentId = parentId;
            mJSON_ = Serializer.pack(json);

            mId = fullId(source, parentId, stringValue(json, "id"));
            mType = stringValue(json, "type");
            mName = stringValue(json, "name");

            JSONArray arr = arrayValue(json, "comments", null);
            // With no "comments" array, or a value that is not an array, the item gets an empty
            // array rather than null.
            if (arr == null) {
                mComments = new Item.Comment[0];
            } else {
                int length = arr.length();
                ArrayList<Item.Comment> comments = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    // Entries that are not objects are skipped.
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj != null) {
                        String date = obj.optString("date", null);
                        String title = obj.optString("title", null);
                        String auth = obj.optString("author", null);
                        String message = obj.optString("message", null);
                        String audio = obj.optString("urlAudio", null);
                        int score = obj.optInt("score", 0);
                        // A comment is kept only with a positive score, a date longer than four
                        // characters, a non-empty title, an author and at least one of a non-empty
                        // message or audio URL. For example, score 4, date "2021-03-04", title
                        // "Nice", author "A" and message "ok" passes, while the same entry with
                        // score 0 is dropped.
                        if (score > 0 && date != null && date.length() > 4 && title != null && title.length() > 0 && auth != null && ((message != null && message.length() > 0) || (audio != null && audio.length() > 0))) {
                            long time = Dates.longValue(date);
                            // A date that Dates.longValue turns into zero or less also drops the
                            // comment.
                            if (time > 0) {
                                String replyText = obj.optString("answer_message", null);
                                String replyDate = obj.optString("answer_date", null);
                                // The reply time stays 0 unless the reply text is non-empty and
                                // the reply date is longer than four characters. The reply text is
                                // then kept only when that time is positive, so a reply never has
                                // text without a date.
                                long replyTime = replyText == null || replyText.length() == 0 || replyDate == null || replyDate.length() <= 4 ? 0 : Dates.longValue(replyDate);
                                // text comments take precedence over audio ones
                                if (message != null && message.length() > 0) {
                                    comments.add(CommentImpl.fromText(time, score, auth, title, message, replyTime, replyTime <= 0 ? null : replyText));
                                } else {
                                    comments.add(CommentImpl.fromAudio(time, score, auth, title, audio, replyTime, replyTime <= 0 ? null : replyText));
                                }
                            }
                        }
                    }
                }
                // Only accepted comments are stored, so the array can be shorter than the JSON
                // array.
                mComments = comments.toArray(new Item.Comment[comments.size()]);
            }
            arr = arrayValue(json, "coupons", null);
            if (arr == null) {
                // As with comments, a missing or non-array "coupons" value gives an empty array.
                mDeals = new Item.Deal[0];
            } else {
                int length = arr.length();
                ArrayList<Item.Deal> deals = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj != null) {
                        String name = obj.optString("name", null);
                        String ref = obj.optString("ref", null);
                        String start = obj.optString("start_date", null);
                        String end = obj.optString("end_date", null);
                        String descr = obj.optString("description", null);
                        String descPrev = obj.optString("description_preview", null);
                        // A coupon needs a non-empty name, previews and descriptions that are
                        // non-empty, and start and end dates longer than four characters. The
                        // reference only has to be present and may be empty.
                        if (name != null && name.length() > 0
                                && ref != null
                                && descPrev != null && descPrev.length() > 0
                                && descr != null && descr.length() > 0
                                && start != null && start.length() > 4
                                && end != null && end.length() > 4) {
                            long startTime = Dates.longValue(start);
                            long endTime = Dates.longValue(end);
                            // Both dates must convert to positive times, otherwise the coupon is
                            // dropped.
                            if (startTime > 0 && endTime > 0) {
                                // The preview becomes the deal's short description and the full
                                // description becomes its long one.
                                deals.add(new DealImpl(name, ref, descPrev, descr, startTime, endTime));
                            }
                        }
                    }
                }
                mDeals = deals.toArray(new Item.Deal[deals.size()]);
            }
        }

        /**
         * Unpacks the stored JSON again on each call, so callers get a fresh object and cannot
         * change the item's saved copy.
         */
        @NotNull
        protected JSONObject getJSON() {
            return (JSONObject) Serializer.unpack(mJSON_);
        }

        /**
         * Bundles the item with its packed source, its parent (a null parent is stored as "") and
         * the packed JSON, in that order.
         */
        @NotNull
        @Override
        public final Bundle toBundle() {
            return Serializer.pack(
                    this,
                    Serializer.pack(mSource),
                    Serializer.pack(mParentId == null ? "" : mParentId),
                    mJSON_
            );
        }

        /**
         * Unchecked cast: the caller's type parameter has to match the class that was bundled,
         * otherwise a ClassCastException follows at the call site.
         */
        @NotNull
        public static <T extends Item.Detailed> T fromBundle(@NotNull final Bundle in) {
            return (T) Serializer.unpack(in);
        }

        @NotNull
        @Override
        public final String getType() {
            return mType;
        }

        @NotNull
        @Override
        public String getName() {
            return mName;
        }

        @NotNull
        @Override
        public String getSource() {
            return mSource;
        }

        @Override
        public String getParentId() {
            return mParentId;
        }

        @NotNull
        @Override
        public String getFullId() {
            return mId;
        }

        @NotNull
        @Override
        public Item.Comment[] getComments() {
            return mComments;
        }

        @NotNull
        @Override
        public Item.Deal[] getDeals() {
            return mDeals;
        }

        /**
         * The protected wrappers from here down expose the outer class's private typed readers,
         * with the same strict and fallback rules, to subclasses reading extra fields.
         */
        protected static int intValue(@NotNull JSONObject json, @NotNull String key) {
            return GenericBuilder.intValue(json, key);
        }

        protected static int intValue(@NotNull JSONObject json, @NotNull String key, int valueIfMissing) {
            return GenericBuilder.intValue(json, key, valueIfMissing);
        }

        protected static long longValue(@NotNull JSONObject json, @NotNull String key) {
            return GenericBuilder.longValue(json, key);
        }

        protected static long longValue(@NotNull JSONObject json, @NotNull String key, long valueIfMissing) {
            return GenericBuilder.longValue(json, key, valueIfMissing);
        }

        protected static float floatValue(@NotNull JSONObject json, @NotNull String key) {
            return GenericBuilder.floatValue(json, key);
        }

        protected static float floatValue(@NotNull JSONObject json, @NotNull String key, float valueIfMissing) {
            return GenericBuilder.floatValue(json, key, valueIfMissing);
        }

        protected static double doubleValue(@NotNull JSONObject json, @NotNull String key) {
            return GenericBuilder.doubleValue(json, key);
        }

        protected static double doubleValue(@NotNull JSONObject json, @NotNull String key, double valueIfMissing) {
            return GenericBuilder.doubleValue(json, key, valueIfMissing);
        }

        protected static String stringValue(@NotNull JSONObject json, @NotNull String key) {
            return GenericBuilder.stringValue(json, key);
        }

        protected static String stringValue(@NotNull JSONObject json, @NotNull String key, String valueIfMissing) {
            return GenericBuilder.stringValue(json, key, valueIfMissing);
        }

        protected static boolean booleanValue(@NotNull JSONObject json, @NotNull String key) {
            return GenericBuilder.booleanValue(json, key);
        }

        protected static boolean booleanValue(@NotNull JSONObject json, @NotNull String key, boolean valueIfMissing) {
            return GenericBuilder.booleanValue(json, key, valueIfMissing);
        }

        protected static Date dateValue(@NotNull JSONObject json, @NotNull String key) {
            return GenericBuilder.dateValue(json, key);
        }

        protected static Date dateValue(@NotNull JSONObject json, @NotNull String key, Date valueIfMissing) {
            return GenericBuilder.dateValue(json, key, valueIfMissing);
        }

        protected static int colorValue(@NotNull JSONObject json, @NotNull String key) {
            return GenericBuilder.colorValue(json, key);
        }

        protected static int colorValue(@NotNull JSONObject json, @NotNull String key, int valueIfMissing) {
            return GenericBuilder.colorValue(json, key, valueIfMissing);
        }

        protected static JSONObject objectValue(@NotNull JSONObject json, @NotNull String key) {
            return GenericBuilder.objectValue(json, key);
        }

        protected static JSONObject objectValue(@NotNull JSONObject json, @NotNull String key, JSONObject valueIfMissing) {
            return GenericBuilder.objectValue(json, key, valueIfMissing);
        }

        protected static JSONArray arrayValue(@NotNull JSONObject json, @NotNull String key) {
            return GenericBuilder.arrayValue(json, key);
        }

        protected static JSONArray arrayValue(@NotNull JSONObject json, @NotNull String key, JSONArray valueIfMissing) {
            return GenericBuilder.arrayValue(json, key, valueIfMissing);
        }
    }



    /**
     * List-level item built from one JSON object. Id, type and name are required, and every other
     * field is optional with a fixed default. All values are read once in the constructor and kept
     * in final fields, alongside the packed raw JSON used by toBundle.
     */
    static class Overview implements Item.Overview {

        private final String mSource;
        private final String mJSON_;

        private final String mType;
        private final String mId;
        /**
         * Derived by parentId() from the id, not copied from the constructor argument.
         */
        private final String mParentId;
        private final String mName;
        private final String mImageUrl;
        private final String mLocation;

        /**
         * Start and end times are 0 when the JSON has no date for them.
         */
        private final long mStart;
        private final long mEnd;

        /**
         * Latitude and longitude are NaN when no position is given, so callers need Float.isNaN
         * rather than a comparison with zero.
         */
        private final float mLatitude;
        private final float mLongitude;

        private final boolean mCanDisplayAsMenu;
        private final boolean mIsAvailableOffline;

        /**
         * Reflects only the "has_coupon" flag. The coupons themselves are parsed by Detailed.
         */
        private final boolean mDeals;

        private final int mRatingCount;
        private final int mRating;

        private final Item.LabelRating[] mLabelRatings;

        /**
         * The base overview has no sticker and reports resource id 0.
         */
        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        /**
         * The id is resolved twice from the same raw value: fullId for the item itself and
         * parentId() for its parent. A relative id therefore keeps the caller's parentId, while a
         * rooted or full id gets a parent cut from its own path.
         */
        protected Overview(@NotNull final String source, final String parentId, @NotNull JSONObject json) {
            mSource = source;
            mJSON_ = Serializer.pack(json);

            mType = stringValue(json, "type");
            mName = stringValue(json, "name");

            String id = stringValue(json, "id");
            mId = fullId(source, parentId, id);
            mParentId = parentId(source, parentId, id);

            JSONObject img = objectValue(json, "img", null);
            // The image URL is read from the nested "img" object and passed through
            // Web.Utils.fixEncode. Without an "img" object it stays null.
            mImageUrl = img == null ? null : Web.Utils.fixEncode(stringValue(img, "url", null));
            // "neighborhood" wins over "city". The city lookup runs first as the fallback
            // argument, and the result is null when both are absent.
            mLocation = stringValue(json, "neighborhood", stringValue(json, "city", null));

            String dt = stringValue(json, "start_date", null);
            mStart = dt == null ? 0L : Dates.longValue(dt);
            dt = stringValue(json, "end_date", null);
            mEnd = dt == null ? 0L : Dates.longValue(dt);

            JSONObject loc = objectValue(json, "geolocation", null);
            // optDouble gives NaN for a missing or non-numeric coordinate, so a "geolocation"
            // object with only a latitude still leaves the longitude NaN. The double is then
            // narrowed to float.
            mLatitude = loc == null ? Float.NaN : (float) loc.optDouble("latitude", Double.NaN);
            mLongitude = loc == null ? Float.NaN : (float) loc.optDouble("longitude", Double.NaN);

            // Without an explicit flag, only instances that also implement Listing default to
            // being displayable as a menu.
            mCanDisplayAsMenu = booleanValue(json, "can_display_as_menu", this instanceof Listing);
            // Items count as available offline unless the JSON says otherwise, while the coupon
            // flag defaults to false.
            mIsAvailableOffline = booleanValue(json, "available_offline", true);
            mDeals = booleanValue(json, "has_coupon", false);

            JSONObject rating = objectValue(json, "comment_summary", null);
            // Count and average come from "comment_summary" and are 0 when that object or its
            // fields are missing.
            mRatingCount = rating == null ? 0 : rating.optInt("count", 0);
            mRating = rating == null ? 0 : rating.optInt("average", 0);

            JSONArray lblratings = arrayValue(json, "ratings", null);
            if (lblratings == null) {
                mLabelRatings = new Item.LabelRating[0];
            } else {
                int length = lblratings.length();
                ArrayList<Item.LabelRating> ratings = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    final JSONObject obj = lblratings.optJSONObject(i);
                    if (obj != null) {
                        int score = obj.optInt("score", 0);
                        String type = obj.optString("type", null);
                        // A label rating is kept only with a positive score and a non-empty type.
                        // For example, {"score":3,"type":"star"} is kept and
                        // {"score":0,"type":"star"} is dropped.
                        if (score > 0 && type != null && type.length() != 0) {
                            ratings.add(new LblRating(score, type));
                        }
                    }
                }
                mLabelRatings = ratings.toArray(new Item.LabelRating[ratings.size()]);
            }
        }

        @NotNull
        @Override
        public final String getType() {
            return mType;
        }

        /**
         * Bundles the derived parent id, not the one passed to the constructor. A null parent is
         * stored as "".
         */
        @NotNull
        @Override
        public final Bundle toBundle() {
            return Serializer.pack(
                    this,
                    Serializer.pack(mSource),
                    Serializer.pack(mParentId == null ? "" : mParentId),
                    mJSON_
            );
        }

        /**
         * Unchecked cast of the unpacked object to the type the caller asks for.
         */
        @NotNull
        public static <T extends Item.Overview> T fromBundle(@NotNull final Bundle in) {
            return (T) Serializer.unpack(in);
        }

        @NotNull
        @Override
        public String getName() {
            return mName;
        }

        @NotNull
        @Override
        public String getSource() {
            return mSource;
        }

        @Override
        public String getParentId() {
            return mParentId;
        }

        @NotNull
        @Override
        public String getFullId() {
            return mId;
        }

        @Override
        public String getImageUrl() {
            return mImageUrl;
        }

        @Override
        public String getLocationName() {
            return mLocation;
        }

        @Override
        public long getStartTime() {
            return mStart;
        }

        @Override
        public long getEndTime() {
            return mEnd;
        }

        @Override
        public float getLatitude() {
            return mLatitude;
        }

        @Override
        public float getLongitude() {
            return mLongitude;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return mCanDisplayAsMenu;
        }

        @Override
        public boolean isAvailableOffline() {
            return mIsAvailableOffline;
        }

        @Override
        public boolean hasDeals() {
            return mDeals;
        }

        @Override
        public int getRatingCount() {
            return mRatingCount;
        }

        @Override
        public int getRating() {
            return mRating;
        }

        @NotNull
        @Override
        public Item.LabelRating[] getLabelRatings() {
            return mLabelRatings;
        }

        /**
         * Protected passthroughs to the outer private readers, a smaller set than Detailed offers:
         * there are no long, double, date or color readers here.
         */
        protected static int intValue(@NotNull JSONObject json, @NotNull String key) {
            return GenericBuilder.intValue(json, key);
        }

        protected static int intValue(@NotNull JSONObject json, @NotNull String key, int valueIfMissing) {
            return GenericBuilder.intValue(json, key, valueIfMissing);
        }

        protected static float floatValue(@NotNull JSONObject json, @NotNull String key) {
            return GenericBuilder.floatValue(json, key);
        }

        protected static float floatValue(@NotNull JSONObject json, @NotNull String key, float valueIfMissing) {
            return GenericBuilder.floatValue(json, key, valueIfMissing);
        }

        protected static String stringValue(@NotNull JSONObject json, @NotNull String key) {
            return GenericBuilder.stringValue(json, key);
        }

        protected static String stringValue(@NotNull JSONObject json, @NotNull String key, String valueIfMissing) {
            return GenericBuilder.stringValue(json, key, valueIfMissing);
        }

        protected static boolean booleanValue(@NotNull JSONObject json, @NotNull String key) {
            return GenericBuilder.booleanValue(json, key);
        }

        protected static boolean booleanValue(@NotNull JSONObject json, @NotNull String key, boolean valueIfMissing) {
            return GenericBuilder.booleanValue(json, key, valueIfMissing);
        }

        protected static JSONObject objectValue(@NotNull JSONObject json, @NotNull String key) {
            return GenericBuilder.objectValue(json, key);
        }

        protected static JSONObject objectValue(@NotNull JSONObject json, @NotNull String key, JSONObject valueIfMissing) {
            return GenericBuilder.objectValue(json, key, valueIfMissing);
        }

        protected static JSONArray arrayValue(@NotNull JSONObject json, @NotNull String key) {
            return GenericBuilder.arrayValue(json, key);
        }

        protected static JSONArray arrayValue(@NotNull JSONObject json, @NotNull String key, JSONArray valueIfMissing) {
            return GenericBuilder.arrayValue(json, key, valueIfMissing);
        }
    }


    /**
     * Immutable deal built by Detailed after its field and date checks. Start and end are the
     * positive times produced by Dates.longValue.
     */
    private static class DealImpl implements Item.Deal {

        private final String mName;
        private final String mRef;
        private final String mShortDescr;
        private final String mLongDescr;
        private final long mStartDate;
        private final long mEndDate;

        public DealImpl(@NotNull final String name,
                        @NotNull final String ref,
                        @NotNull final String shortDescr,
                        @NotNull final String longDescr,
                        final long start,
                        final long end) {
            mName = name;
            mRef = ref;
            mShortDescr = shortDescr;
            mLongDescr = longDescr;
            mStartDate = start;
            mEndDate = end;
        }

        @NotNull
        @Override
        public String getName() {
            return mName;
        }

        @NotNull
        @Override
        public String getShortDescription() {
            return mShortDescr;
        }

        @NotNull
        @Override
        public String getLongDescription() {
            return mLongDescr;
        }

        @NotNull
        @Override
        public String getReferenceCode() {
            return mRef;
        }

        @Override
        public long getStartTime() {
            return mStartDate;
        }

        @Override
        public long getEndTime() {
            return mEndDate;
        }
    }

    /**
     * Immutable comment holding either a text message or an audio URL. The two factories set
     * exactly one of them, and the other stays null.
     */
    private static class CommentImpl implements Item.Comment {

        private final long mDate;
        private final int mScore;
        private final String mAuthor;
        private final String mTitle;
        private final String mText;
        private final String mAudioUrl;

        /**
         * Zero means no reply, and getReplyDate turns it into null.
         */
        private final long mReplyDate;
        private final String mReplyText;

        /**
         * Private so that comments are made only through fromText or fromAudio. The audio URL,
         * when present, is passed through Web.Utils.fixEncode.
         */
        private CommentImpl(final long date,
                            final int score,
                            @NotNull final String author,
                            @NotNull String title,
                            String message,
                            String url,
                            long replyDate,
                            String replyText) {
            mDate = date;
            mScore = score;
            mAuthor = author;
            mTitle = title;
            mText = message;
            mAudioUrl = url == null ? null : Web.Utils.fixEncode(url);
            mReplyDate = replyDate;
            mReplyText = replyText;
        }
        /**
         * Text comment: the audio URL is left null.
         */
        public static Item.Comment fromText(final long date,
                                            final int score,
                                            @NotNull final String author,
                                            @NotNull String title,
                                            @NotNull String message,
                                            long replyDate,
                                            String replyText) {
            return new CommentImpl(date, score, author, title, message, null, replyDate, replyText);
        }
        /**
         * Audio comment: the text message is left null and the URL is re-encoded by the
         * constructor.
         */
        public static Item.Comment fromAudio(final long date,
                                             final int score,
                                             @NotNull final String author,
                                             @NotNull String title,
                                             @NotNull String url,
                                             long replyDate,
                                             String replyText) {
            return new CommentImpl(date, score, author, title, null, url, replyDate, replyText);
        }

        /**
         * Builds a new Date on each call from the stored time, so changing the returned object
         * does not affect the comment.
         */
        @NotNull
        @Override
        public Date getDate() {
            return new Date(mDate);
        }
        @Override
        public long getTime() {
            return mDate;
        }

        @Override
        public int getRating() {
            return mScore;
        }
        @NotNull
        @Override
        public String getAuthorName() {
            return mAuthor;
        }

        @NotNull
        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getTextMessage() {
            return mText;
        }

        @Override
        public String getAudioUrl() {
            return mAudioUrl;
        }

        /**
         * A reply time of 0 is reported as no reply date at all.
         */
        @Override
        public Date getReplyDate() {
            return mReplyDate == 0 ? null : new Date(mReplyDate);
        }

        @Override
        public long getReplyTime() {
            return mReplyDate;
        }

        @Override
        public String getReplyTextMessage() {
            return mReplyText;
        }

        /**
         * Comments parsed from this JSON carry no e-mail, no user profile and no permission for
         * item or client e-mails.
         */
        @Override
        public String getAuthorEmail() {
            return null;
        }
        @Override
        public UserProfile getAuthorUserProfile() {
            return null;
        }
        @Override
        public boolean allowItemEmails() {
            return false;
        }
        @Override
        public boolean allowClientEmails() {
            return false;
        }
    }

    /**
     * A typed score from the "ratings" array. The count passed in is the entry's score.
     */
    private static class LblRating implements Item.LabelRating {

        private final int mCount;
        private final String mType;

        public LblRating(final int count, @NotNull String name) {
            mCount = count;
            mType = name;
        }

        @Override
        public int getRating() {
            return mCount;
        }

        /**
         * Maps the four known type names to fixed glyph characters and any other type to a space.
         */
        @NotNull
        @Override
        public char getImageChar() {
            return "star".equals(mType) ? (char) 0xe651 :
                    "key".equals(mType) ? (char) 0xe650 :
                            "ear".equals(mType) ? (char) 0xe64e :
                                    "flower".equals(mType) ? (char) 0xe64f : ' ';
        }
    }

    /**
     * Base for attachments carrying a JSON array. Source, parent and array are packed once in the
     * constructor, so toBundle only hands over the stored strings.
     */
    abstract static class ArrayAttachment implements Bundleable.Attachment {
        private String mSource_;
        private String mParentId_;
        private String mJSON_;

        protected ArrayAttachment(@NotNull final String source,
                                  final String parentId,
                                  @NotNull JSONArray json) {
            mSource_ = Serializer.pack(source);
            // A null parent is packed as an empty string, matching how the item classes bundle a
            // missing parent.
            mParentId_ = Serializer.pack(parentId != null ? parentId : "");
            mJSON_ = Serializer.pack(json);
        }

        @NotNull
        @Override
        public final Bundle toBundle() {
            return Serializer.pack(
                    this,
                    mSource_,
                    mParentId_,
                    mJSON_
            );
        }

        @NotNull
        public static <T extends ArrayAttachment> T fromBundle(@NotNull final Bundle in) {
            return (T) Serializer.unpack(in);
        }
    }

    /**
     * Same packing scheme as ArrayAttachment, for a single JSON object. Here toBundle is not
     * final, so subclasses may override it.
     */
    abstract static class ObjectAttachment implements Bundleable.Attachment {
        private String mSource_;
        private String mParentId_;
        private String mJSON_;

        protected ObjectAttachment(@NotNull final String source,
                                   final String parentId,
                                   @NotNull JSONObject json) {
            mSource_ = Serializer.pack(source);
            mParentId_ = Serializer.pack(parentId != null ? parentId : "");
            mJSON_ = Serializer.pack(json);
        }

        @NotNull
        @Override
        public Bundle toBundle() {
            return Serializer.pack(
                    this,
                    mSource_,
                    mParentId_,
                    mJSON_
            );
        }

        @NotNull
        public static <T extends ObjectAttachment> T fromBundle(@NotNull final Bundle in) {
            return (T) Serializer.unpack(in);
        }
    }

    /**
     * Attachment around a single public, mutable string, which is packed only when toBundle runs.
     * Any change made to value before that call is what ends up in the bundle.
     */
    abstract static class StringAttachment implements Bundleable.Attachment {
        public String value;

        protected StringAttachment(@NotNull String value) {
            this.value = value;
        }

        @NotNull
        @Override
        public Bundle toBundle() {
            return Serializer.pack(
                    this,
                    Serializer.pack(value)
            );
        }
        /**
         * Unchecked cast to the attachment type the caller expects.
         */
        @NotNull
        public static <T extends StringAttachment> T fromBundle(@NotNull final Bundle in) {
            return (T) Serializer.unpack(in);
        }
    }
}
