/*
 * Inflates a deal card without attaching it to the parent. It fills in the name in the highlighted
 * color, the reference code, the short description and the validity period, then tints the booking
 * button's background with the given color. The caller must add the returned view to a container.
 */
package fr.talrira.ui.views.helpers;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;

import java.util.Date;

public class DealView {

    @NotNull
    public static View createDealView(@NotNull Item.Deal item, @NotNull LayoutInflater layoutInflater, @NotNull ViewGroup viewGroup, @NotNull Resources resources, int color, int highlightedColor) {
        View result = layoutInflater.inflate(R.layout.deal, viewGroup, false);
        assert result != null;
        TextView nameTextView = (TextView) result.findViewById(R.id.deal_name);
        assert nameTextView != null;
        nameTextView.setTextColor(highlightedColor);
        nameTextView.setText(item.getName());
        TextView referenceTextView = (TextView) result.findViewById(R.id.deal_reference);
        assert referenceTextView != null;
        referenceTextView.setText(item.getReferenceCode());
        TextView descriptionTextView = (TextView) result.findViewById(R.id.deal_description);
        assert descriptionTextView != null;
        descriptionTextView.setText(item.getShortDescription());
        TextView dateRangeTextView = (TextView) result.findViewById(R.id.deal_period);
        assert dateRangeTextView != null;
        long startTime = item.getStartTime();
        long endTime = item.getEndTime();
        // A deal that starts and ends on the same day shows one date with valid_on; otherwise both
        // dates go into valid_from_to, each formatted with the inflater's context.
        if (Dates.isSameDay(startTime, endTime)) {
            dateRangeTextView.setText(String.format(resources.getString(R.string.valid_on), Dates.format(layoutInflater.getContext(), new Date(startTime))));
        } else {
            dateRangeTextView.setText(String.format(resources.getString(R.string.valid_from_to), Dates.format(layoutInflater.getContext(), new Date(startTime)), Dates.format(layoutInflater.getContext(), new Date(endTime))));
        }
        View bookingButton = result.findViewById(R.id.deal_button);
        assert bookingButton != null;
        Drawable drawable = bookingButton.getBackground();
        assert drawable != null;
        // SRC_ATOP paints the color only over the drawable's non-transparent pixels, so the button
        // keeps its shape while taking the color.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        return result;
    }

}
