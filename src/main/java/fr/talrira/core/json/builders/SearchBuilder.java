/*
 * Maps search JSON to Search items, and each enum constant names the class that getItemClass
 * reports. Detailed is a listing whose query string sits in a QueryAttachment inside an
 * attachment-list field. Serializer.pack therefore saves the query along with the other attachment
 * fields, and the constructor that takes attachments can restore it. Overview keeps its query in a
 * plain field that starts empty.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.Bundleable;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Search;

import java.util.List;

import org.json.JSONObject;

public enum SearchBuilder implements Builder<Search> {
    OVERVIEW(Overview.class),
    DETAILED(Detailed.class);

    private Class<? extends Search> mClass;

    SearchBuilder(Class<? extends Search> cls) {
        mClass = cls;
    }

    @Override
    @NotNull
    public Class<? extends Search> getItemClass() {
        return mClass;
    }

    static class Detailed extends ListingBuilder.Detailed implements Search.Detailed {
        /**
         * After either constructor the list holds exactly one QueryAttachment, which getParam and
         * setParam reach at index 0.
         */
        private final Bundleable.AttachmentList<QueryAttachment> mList = new Bundleable.AttachmentList<>();

        Detailed(@NotNull String source,
                 String sourceUrl,
                 @NotNull JSONObject json,
                 Location location) {
            super(source, sourceUrl, json, location);

            // A fresh item takes its query from the JSON "search" value.
            mList.add(new QueryAttachment(stringValue(json, "search")));
        }

        /**
         * This is the restoring constructor, which Serializer.unpack matches when a bundle carries
         * attachments, because its last parameter type is List.
         */
        Detailed(@NotNull String source,
                 String sourceUrl,
                 @NotNull JSONObject json,
                 @NotNull List<Bundleable.Attachment> attachments) {
            super(source, sourceUrl, json, attachments);

            // The restored attachments go to the superclass. The query is taken from the restored
            // QueryAttachment, or read again from the JSON "search" value if none was saved.
            QueryAttachment query = null;
            for (Bundleable.Attachment attachment : attachments) {
                // The first non-empty attachment list whose first element is a QueryAttachment
                // supplies the query, and any later match is ignored.
                if (attachment instanceof Bundleable.AttachmentList
                        && !((Bundleable.AttachmentList) attachment).isEmpty()
                        && ((Bundleable.AttachmentList) attachment).get(0) instanceof QueryAttachment) {
                    query = (QueryAttachment) ((Bundleable.AttachmentList) attachment).get(0);
                    break;
                }
            }
            mList.add(query != null ? query : new QueryAttachment(stringValue(json, "search")));
        }

        @NotNull
        @Override
        public String getParam() {
            return mList.get(0).value;
        }

        @Override
        public void setParam(@NotNull String value) {
            // The value is changed in place on the attachment held in mList, so a later pack saves
            // the new query.
            mList.get(0).value = value;
        }

        @Override
        public void replacePages(int index, @NotNull Listing.Detailed page) {
            // A search page brings its own query, which is adopted before the listing pages are
            // replaced so that getParam matches the new pages.
            if (page instanceof Search.Detailed) {
                setParam(((Search.Detailed) page).getParam());
            }
            super.replacePages(index, page);
        }

        /**
         * A distinct subtype lets the restoring constructor tell the query apart from other string
         * attachments.
         */
        static class QueryAttachment extends GenericBuilder.StringAttachment {
            protected QueryAttachment(@NotNull String value) {
                super(value);
            }
        }
    }

    static class Overview extends GenericBuilder.Overview implements Search.Overview {
        /**
         * Not read from the JSON and, because it is not an attachment, not saved by
         * Serializer.pack.
         */
        private String mParam = "";

        Overview(String source, String sourceUrl, @NotNull JSONObject json) {
            super(source, sourceUrl, json);
        }

        @Override
        @NotNull
        public String getParam() {
            return mParam;
        }

        @Override
        public void setParam(@NotNull String value) {
            mParam = value;
        }

        @Override
        public String getPlaylistId() {
            return null;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return false;
        }
    }
}
