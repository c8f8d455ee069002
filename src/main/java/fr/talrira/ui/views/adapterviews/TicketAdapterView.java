/*
 * Binds a Ticket.Overview to a grid or list layout, showing the name, the event day in the long
 * local date format and the event time; list rows also get a striped background. inflate must run
 * before doLink, which finds each field by id.
 */
package fr.talrira.ui.views.adapterviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Ticket;
import fr.talrira.ui.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

@SuppressLint("ViewConstructor")
@SuppressWarnings("WeakerAccess")
public class TicketAdapterView extends ItemAdapterView<Ticket.Overview> {

    public TicketAdapterView(@NotNull Context context, boolean landscape, boolean fixedRowHeights) {
        super(context, landscape, fixedRowHeights);
    }

    @Override
    public TicketAdapterView inflate() {
        inflate(getContext(), mGrid ? R.layout.listing_grid_ticket : R.layout.listing_list_ticket, this);
        return this;
    }

    /**
     * Returns an empty array, so no label ratings are given for any item.
     */
    @NotNull
    protected Item.LabelRating[] getLabelRatings(@NotNull Pdf.Overview item) {
        return new Item.LabelRating[0];
    }

    @Override
    protected void doLink(@NotNull Ticket.Overview item, int position, boolean highlight, boolean fixedRowHeight) {
        String source = item.getSource();

        TextView nameTextView = (TextView) findViewById(R.id.title);
        assert nameTextView != null;
        nameTextView.setText(getName(item));

        TextView dayTextView = (TextView) findViewById(R.id.day);
        assert dayTextView != null;
        // The day string is parsed with the planning day format and shown in the default locale's
        // long date style; a string that does not parse hides the day view instead of showing raw
        // text.
        try {
            Date day = Plannings.PlanningActivityOverview.DAY_FORMAT.parse(item.getEventDay());
            dayTextView.setText(DateFormat.getDateInstance(DateFormat.LONG).format(day));
            dayTextView.setVisibility(VISIBLE);
        } catch (ParseException ignored) {
            dayTextView.setVisibility(GONE);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time);
        assert timeTextView != null;
        // Strips one trailing ":00", so "20:30:00" becomes "20:30" and "20:00" becomes "20".
        timeTextView.setText(item.getEventTime().replaceFirst(":00$", ""));

        // Same striping as the route rows: highlight first, then odd positions take the source's
        // alternate color and even positions white.
        if (!mGrid) {
            if (highlight) {
                setBackgroundColor(-723724);
            } else if (position % 2 != 0) {
                setBackgroundColor(App.Colors.ALTERNATE.getColor(source));
            } else {
                setBackgroundColor(Color.WHITE);
            }
        }

    }

}
