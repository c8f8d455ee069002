/*
 * Renders a byte count in mebibytes with at most one decimal, followed by " M" and a localized
 * byte abbreviation.
 */
package fr.talrira.core.formatters;

import android.content.res.Resources;

import fr.talrira.core.NotNull;
import fr.talrira.core.R;

import java.text.DecimalFormat;

public class Sizes {

    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.#");

    @NotNull
    public static String format(@NotNull Resources resources, long value) {

        // Divides by 1024 twice, e.g. 1572864 bytes gives 1.5, printed with the default locale's
        // decimal separator.
        float mbs = (float) value / 1024f / 1024f;
        StringBuilder builder = new StringBuilder();
        builder.append(DECIMAL_FORMAT.format(mbs))
                .append(" M")
                .append(resources.getString(R.string.byte_abbrev));
        return builder.toString();
    }
}
