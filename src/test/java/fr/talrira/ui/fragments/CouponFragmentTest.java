package fr.talrira.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import android.view.View;
import android.widget.TextView;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CouponFragmentTest extends AppTestBase {

    @Test
    public void dealCountsDownToItsEnd() {
        final Dialog coupon = openDeal("-10 % sur la deuxième nuit");
        assertEquals(View.GONE, coupon.findViewById(R.id.deal_expired).getVisibility());
        // It ends at the start of the 60th day from now, and stays open one more day.
        assertEquals("60", text(coupon, R.id.countdown_days));
        final String secs = text(coupon, R.id.countdown_secs);
        waitUntil("the countdown ticking", () -> !secs.equals(text(coupon, R.id.countdown_secs)));
    }

    @Test
    public void dealExpiresADayAfterItsEnd() throws Exception {
        for (String end : new String[]{"today", "today-1"}) {
            data("append", "105", "coupons", new JSONObject().put("name", "Fin " + end).put("ref", "FIN")
                    .put("description_preview", "Bientôt fini").put("description", "Bientôt fini.").put("start_date", "today-30").put("end_date", end));
        }
        final Dialog today = openDeal("Fin today");
        assertEquals(View.VISIBLE, today.findViewById(R.id.deal_countdown).getVisibility());
        assertEquals("0", text(today, R.id.countdown_days));
        today.dismiss();
        final Dialog yesterday = openDeal("Fin today-1");
        assertEquals(View.VISIBLE, yesterday.findViewById(R.id.deal_expired).getVisibility());
        assertEquals(View.GONE, yesterday.findViewById(R.id.deal_countdown).getVisibility());
    }

    /** Opens the coupon of a deal of the inn's sheet, reached from the accommodation listing. */
    private Dialog openDeal(String name) {
        if (activity == null) {
            // Standing at the inn, it comes first in the listing.
            fix(43.1903, 2.9815);
            launch();
            tap("Hébergements");
            // Rows with a coupon show the name in capitals.
            tap("AUBERGE DU GOÉLAND");
        }
        View deal = findText(sheet(activity, "Auberge du Goéland"), name);
        while (deal.findViewById(R.id.deal_button) == null) {
            deal = (View) deal.getParent();
        }
        deal.findViewById(R.id.deal_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
