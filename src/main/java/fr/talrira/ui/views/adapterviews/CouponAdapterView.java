/*
 * Shows a coupon with its offer as the title and its name, upper-cased and drawn at 75% opacity,
 * as the subtitle. Label ratings are always empty, so the base binding hides that row. Everything
 * else, including distance, rating and image, comes from the inherited doLink.
 */
package fr.talrira.ui.views.adapterviews;

import android.annotation.SuppressLint;
import android.content.Context;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Coupon;
import fr.talrira.core.types.Item;

@SuppressLint("ViewConstructor")
public class CouponAdapterView extends ItemAdapterView<Coupon.Overview> {

    public CouponAdapterView(@NotNull Context context, boolean grid, boolean fixedRowHeight) {
        super(context, grid, fixedRowHeight);
    }

    @Override
    @NotNull
    protected String getName(@NotNull Coupon.Overview item) {
        return item.getOffer();
    }

    @Override
    @NotNull
    protected String getSubtitle(@NotNull Coupon.Overview item) {
        return item.getName().toUpperCase();
    }

    @Override
    protected float getSubtitleAlpha() {
        return 0.75f;
    }

    @Override
    @NotNull
    protected Item.LabelRating[] getLabelRatings(@NotNull Coupon.Overview item) {
        return new Item.LabelRating[0];
    }
}
