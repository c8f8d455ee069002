/*
 * Builds PDF overview items only: the single OVERVIEW constant names the class, which reads the
 * PDF URL and its size from the nested "document" object.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.Web;

import org.json.JSONObject;

public enum PdfBuilder implements Builder<Pdf> {
    OVERVIEW(Overview.class);

    private Class<? extends Pdf> mClass;

    PdfBuilder(Class<? extends Pdf> cls) {
        mClass = cls;
    }

    @Override
    @NotNull
    public Class<? extends Pdf> getItemClass() {
        return mClass;
    }

    static class Overview extends GenericBuilder.Overview implements Pdf.Overview {
        private final String mUrl;
        private final long mSize;

        Overview(String source, String sourceUrl, @NotNull JSONObject json) {
            super(source, sourceUrl, json);

            JSONObject obj = objectValue(json, "document");
            // This holds only when assertions are enabled; otherwise a missing "document" passes
            // null on to stringValue.
            assert obj != null;

            mUrl = Web.Utils.fixEncode(stringValue(obj, "url"));
            // The size is read as an int and widened, so a size above the int range cannot be held
            // here.
            mSize = intValue(obj, "size");

        }

        @Override
        @NotNull
        public String getPdfUrl() {
            return mUrl;
        }

        @Override
        public long getSize() {
            return mSize;
        }
    }
}
