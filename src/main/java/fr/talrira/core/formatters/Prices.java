/*
 * Formats price ranges into localized text from whichever bounds are present, and declares each
 * currency's format resource, conversion rate and sign.
 */
package fr.talrira.core.formatters;

import android.content.res.Resources;

import fr.talrira.core.NotNull;
import fr.talrira.core.R;

public class Prices {

    /**
     * Prices arrive as ready-made text. Maximum only gives to_price, minimum only gives
     * from_price, both give from_price_to_price, and neither gives the empty string.
     */
    @NotNull
    public static String format(@NotNull Resources resources, String minimumPrice, String maximumPrice) {

        String formatted = "";

        if (minimumPrice == null) {

            if (maximumPrice != null) {

                formatted = resources.getString(R.string.to_price, maximumPrice);
            }

        } else if (maximumPrice == null) {

            formatted = resources.getString(R.string.from_price, minimumPrice);

        } else {

            formatted = resources.getString(R.string.from_price_to_price, minimumPrice, maximumPrice);
        }

        return formatted;
    }

    /**
     * Each currency carries a format string resource, a rate relative to the base price (1 for
     * EURO) and its display sign.
     */
    public enum Currency {

        EURO(R.string.currency_format, 1f, "\u20AC");

        public final float conversionRate;
        public final int resId;
        public final String sign;

        Currency(int resId, float conversionRate, @NotNull String sign) {

            this.conversionRate = conversionRate;
            this.resId = resId;
            this.sign = sign;
        }
    }
}
