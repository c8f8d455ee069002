/*
 * Shows a PDF entry. In grid mode it uses the picture grid layout and binds only the title and the
 * image. In list mode it uses the generic item layout and the base binding, where its null
 * subtitle and empty label ratings make that binding hide both of those views.
 */
package fr.talrira.ui.views.adapterviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Pdf;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

@SuppressLint("ViewConstructor")
public class PdfAdapterView extends ItemAdapterView<Pdf.Overview> {

    public PdfAdapterView(@NotNull Context context, boolean grid, boolean fixedRowHeight) {
        super(context, grid, fixedRowHeight);
    }

    @Override
    public PdfAdapterView inflate() {
        inflate(getContext(), mGrid ? R.layout.listing_grid_picture : R.layout.listing_list_item, this);
        return this;
    }

    @Override
    protected String getSubtitle(@NotNull Pdf.Overview item) {
        return null;
    }

    @Override
    protected float getSubtitleAlpha() {
        return 1f;
    }

    @Override
    @NotNull
    protected Item.LabelRating[] getLabelRatings(@NotNull Pdf.Overview item) {
        return new Item.LabelRating[0];
    }

    @Override
    protected void doLink(@NotNull Pdf.Overview item, int position, boolean pager, boolean fixedRowHeight) {
        // The grid branch never calls the base doLink, so rating, location, deals and background
        // are left untouched. The image rule matches loadImage: a null, empty or slash-ending URL
        // falls back to the default image.
        if (mGrid) {
            item.getSource();

            final TextView title = (TextView) findViewById(R.id.title);
            assert title != null;
            title.setText(getName(item));

            final RequestFixedWidthImageView image = (RequestFixedWidthImageView) findViewById(R.id.image);
            assert image != null;
            final String imageUrl = item.getImageUrl();
            image.setImageDrawable(null);
            if (imageUrl == null || imageUrl.length() == 0 || imageUrl.endsWith("/")) {
                image.setBitmapAsync(App.Images.DEFAULT.getUrl(), false);
            } else {
                image.setBitmapAsync(imageUrl, true);
            }
        } else {
            super.doLink(item, position, pager, fixedRowHeight);
        }
    }
}
