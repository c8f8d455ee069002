/*
 * Provides the coupon overview: the generic overview fields plus an offer name read from
 * "coupon_name", and deals always reported; Builder.Helper selects it for the sheet_with_coupon
 * type when no coupon extension class exists.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Coupon;

import org.json.JSONObject;

public enum CouponBuilder implements Builder<Coupon> {

    OVERVIEW(Overview.class);

    private Class<? extends Coupon> mClass;

    CouponBuilder(Class<? extends Coupon> clazz) {

        mClass = clazz;
    }

    @Override
    @NotNull
    public Class<? extends Coupon> getItemClass() {

        return mClass;
    }

    static class Overview extends GenericBuilder.Overview implements Coupon.Overview {

        private final String mOffer;

        /**
         * Matches the three-argument signature Builder.Helper looks up; "" is given as the
         * fallback when coupon_name is absent.
         */
        Overview(String source, String parentId, @NotNull JSONObject json) {

            super(source, parentId, json);
            mOffer = stringValue(json, "coupon_name", "");
        }

        @Override
        public boolean hasDeals() {

            return true;
        }

        @NotNull
        @Override
        public String getOffer() {
            return mOffer;
        }
    }
}
