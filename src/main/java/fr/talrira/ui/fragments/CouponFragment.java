/*
 * Shows one deal as a dialog ticket and runs a live countdown until it stops being valid. Callers
 * fill a Bundle with saveToBundle and pass it as arguments. onCreateView rebuilds the deal, label
 * ratings, item name, source and address from that Bundle, or from saved state after recreation,
 * stores them in fields and fills the layout. onStart posts a Runnable on the root view that
 * reschedules itself to update the day, hour, minute and second fields, and onStop removes it, so
 * the two must pair up. onSaveInstanceState writes the fields back under the same keys that the
 * bundleTo* methods read.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;

import java.util.Date;

/**
 * Dialog user interface to display a coupon.
 */
public class CouponFragment extends DialogFragment
{
    public static final String TAG = "COUPON_DIALOG";

    /**
     * Filled only in onCreateView. onStart reads mCoupon, and onSaveInstanceState saves the fields
     * only once they are non-null, that is, after the view has been built. mItemAddress may stay
     * null, which hides the location line.
     */
    private Item.Deal mCoupon        = null;
    private Item.LabelRating[] mRatings     = null;
    private String mItemName        = null;
    private String mSource          = null;
    private String mItemAddress     = null;

    /**
     * The countdown Runnable posted in onStart, kept so that onStop can pass this same instance to
     * removeCallbacks and end the 250 ms loop.
     */
    private Runnable mCallback = null;

    public CouponFragment()
    {
        // No title bar on the dialog; the layout brings its own bar, dialog_bar_title.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Coupon);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState)
    {
        // After recreation the saved state holds the keys written by onSaveInstanceState, so it
        // takes precedence over the original arguments; on first creation the arguments from
        // saveToBundle are used.
        final Bundle bundle = (savedInstanceState == null) ? getArguments() : savedInstanceState;

        mCoupon         = bundleToCoupon(bundle);
        mRatings        = bundleToRatings(bundle);
        mItemName       = bundleToItemName(bundle);
        mItemAddress    = bundleToItemAddress(bundle);
        mSource         = bundleToItemSource(bundle);


        // Get an inflater bound to the activity context.
        final Context context = inflater.getContext();
        // An inflater whose context is not an Activity is replaced by one built from the base
        // context of a ContextWrapper, one level deep; any other context stops creation with an
        // exception.
        if(!(context instanceof Activity))
        {
            if(context instanceof ContextWrapper)
            {
                final Activity activity = (Activity)((ContextWrapper)context).getBaseContext();
                inflater = LayoutInflater.from(activity);
            }
            else throw new RuntimeException("Could not get activity context.");
        }

        final Resources resources = getResources();
        assert resources != null;
        // Both colours are looked up by the item's source string, so the banners, the icon tint
        // and both titles follow that source's colour scheme.
        final int mainColor = App.Colors.MAIN.getColor(mSource);
        final int titleColor = App.Colors.NAVIGATION_FOREGROUND.getColor(mSource);

        // Inflate root view.
        final View root = inflater.inflate(R.layout.fragment_coupon, container, false);
        assert root != null;
        final TextView dialogTitleView = (TextView)root.findViewById(R.id.dialog_bar_title);
        assert dialogTitleView != null;
        dialogTitleView.setTextColor(titleColor);
        dialogTitleView.setText(R.string.deals);


        // From here on, views are looked up inside the ticket view rather than the root.
        final View tickets = root.findViewById(R.id.coupon);
        assert tickets != null;


        final View top = tickets.findViewById(R.id.top_banner);
        assert top != null;
        top.setBackgroundColor(mainColor);

        final View bottom = tickets.findViewById(R.id.bottom_banner);
        assert bottom != null;
        bottom.setBackgroundColor(mainColor);

        final ImageView bottomIcon = (ImageView)tickets.findViewById(R.id.bottom_banner_image);
        assert bottomIcon != null;
        bottomIcon.setColorFilter(mainColor);


        final TextView titleView = (TextView)tickets.findViewById(R.id.title);
        assert titleView != null;
        titleView.setText(mItemName);

        final TextView locationView = (TextView)tickets.findViewById(R.id.location);
        assert locationView != null;
        // The address is optional: saveToBundle accepts null and bundleToItemAddress returns null
        // when absent, which hides this line instead of showing empty text.
        if(mItemAddress == null)
        {
            locationView.setVisibility(View.GONE);
        }
        else
        {
            locationView.setVisibility(View.VISIBLE);
            locationView.setText(mItemAddress);
        }


        final TextView labelRatingsView = (TextView)tickets.findViewById(R.id.label_ratings);
        assert labelRatingsView != null;
        labelRatingsView.setText(null);

        // When RATING_COUNT is absent or zero, the array is empty and the label is hidden.
        if(mRatings.length == 0)
        {
            labelRatingsView.setVisibility(View.GONE);
        }
        else
        {
            labelRatingsView.setVisibility(View.VISIBLE);

            // Each rating adds its image character repeated as many times as its score, so ratings
            // (a, 2) and (b, 1) give "aab". A score of zero or less adds nothing.
            final StringBuilder buffer = new StringBuilder();
            for(final Item.LabelRating r : mRatings)
            {
                final char drawable = r.getImageChar();
                final int  count = r.getRating();
                for(int i = 0; i < count; ++i) buffer.append(drawable);

                // The text is set after every rating, so once the loop ends the view holds the
                // whole string.
                labelRatingsView.setText(buffer.toString());
            }
        }


        final TextView nameView = (TextView)tickets.findViewById(R.id.deal_name);
        assert nameView != null;
        nameView.setTextColor(titleColor);
        nameView.setText(mCoupon.getName());

        final TextView periodView = (TextView)tickets.findViewById(R.id.deal_period);
        assert periodView != null;
        final long startTime = mCoupon.getStartTime();
        final long endTime = mCoupon.getEndTime();

        // A deal that starts and ends on the same day shows one date with valid_on; otherwise both
        // dates are formatted into valid_from_to.
        if(Dates.isSameDay(startTime, endTime))
        {
            periodView.setText(
                String.format(resources.getString(R.string.valid_on),
                    Dates.format(context, new Date(startTime))
                )
            );
        }
        else
        {
            periodView.setText(
                String.format(resources.getString(R.string.valid_from_to),
                    Dates.format(context, new Date(startTime)),
                    Dates.format(context, new Date(endTime))
                )
            );
        }

        final TextView referenceView = (TextView)tickets.findViewById(R.id.deal_reference);
        assert referenceView != null;
        referenceView.setText(mCoupon.getReferenceCode());

        final TextView descriptionView = (TextView)tickets.findViewById(R.id.deal_description);
        assert descriptionView != null;
        // The long description is parsed as HTML, so its markup is rendered rather than shown as
        // text.
        descriptionView.setText(Html.fromHtml(mCoupon.getLongDescription()));


        // Set up OK button (not all layouts have it)
        final View okButton = root.findViewById(R.id.ok);
        // Both buttons only dismiss the dialog; each is wired only when the inflated layout
        // contains it.
        if(okButton != null)
            okButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(@NotNull View v)
                    {
                        CouponFragment.this.dismiss();
                    }
                }
            );

        // Set up back button (not all layouts have it)
        final View backButton = root.findViewById(R.id.back_button);
        if(backButton != null)
            backButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(@NotNull View v)
                    {
                        CouponFragment.this.dismiss();
                    }
                }
            );



        return root;
    }

    /**
     * Pads countdown values to two digits: 7 gives "07" and 12 gives "12"; values of 100 or more
     * are left as they are.
     */
    @NotNull
    private static String twoDigits(final int n)
    {
        final StringBuilder b = new StringBuilder(2);
        if(n < 10) b.append(0);
        b.append(n);
        return b.toString();
    }

    @Override
    public void onStart()
    {
        // The countdown is set up here rather than in onCreateView, so it restarts each time the
        // dialog starts, matching the removal in onStop.
        super.onStart();

        // Configure countdown
        final View view = getView();
        assert view != null;


        final Item.Deal coupon = mCoupon;
        assert coupon != null;

        final View expiredView = view.findViewById(R.id.deal_expired);
        assert expiredView != null;
        final View countdownView = view.findViewById(R.id.deal_countdown);
        assert countdownView != null;

        final TextView daysView = (TextView)view.findViewById(R.id.countdown_days);
        assert daysView != null;
        final TextView hoursView = (TextView)view.findViewById(R.id.countdown_hours);
        assert hoursView != null;
        final TextView minsView = (TextView)view.findViewById(R.id.countdown_mins);
        assert minsView != null;
        final TextView secsView = (TextView)view.findViewById(R.id.countdown_secs);
        assert secsView != null;

        // Coupons stay active for 24h after their ending time.
        final long end = coupon.getEndTime() + DateUtils.DAY_IN_MILLIS;
        // For an end time of 10:00 on one day, the deal stays active until 10:00 the next day, and
        // only then does the expired view appear.
        final boolean active = (System.currentTimeMillis() < end);

        // Exactly one of the two views is shown. The first choice is made here, and the Runnable
        // switches them if the deadline passes while the dialog is open.
        expiredView.setVisibility(active ? View.GONE : View.VISIBLE);
        countdownView.setVisibility(active ? View.VISIBLE : View.GONE);

        mCallback = new Runnable()
        {
            @Override
            public void run()
            {
                // Each run reads the clock afresh instead of counting ticks, so late posts never
                // make the display drift.
                final long t = System.currentTimeMillis();
                if(t < end)
                {
                    // The remaining whole seconds are split into days, hours, minutes and seconds.
                    // For example, 90061 s gives 1 day with 3661 left, then 1 hour with 61 left,
                    // then 1 minute and 1 second, shown as "1", "01", "01", "01".
                    int dt = (int)((end - t)/DateUtils.SECOND_IN_MILLIS);
                    final int days = dt/86400;  dt = dt%86400;
                    final int hours = dt/3600;  dt = dt%3600;
                    final int mins = dt/60;
                    final int secs = dt%60;

                    daysView.setText(String.valueOf(days));
                    hoursView.setText(twoDigits(hours));
                    minsView.setText(twoDigits(mins));
                    secsView.setText(twoDigits(secs));

                    // Reposts itself every 250 ms, so the seconds field changes at most a quarter
                    // second late. The loop ends only here at expiry or when onStop removes it.
                    view.postDelayed(this, 250L);
                }
                else
                {
                    expiredView.setVisibility(View.VISIBLE);
                    countdownView.setVisibility(View.GONE);
                }
            }
        };

        // For a deal that has already expired, the Runnable is never posted, so the expired view
        // set above stays.
        if(active)
            view.post(mCallback);
    }

    @Override
    public void onStop()
    {
        final View view = getView();
        // getView is null when no view exists. The field is cleared so that a second onStop does
        // nothing.
        if(view != null & mCallback != null)
        {
            view.removeCallbacks(mCallback);
            mCallback = null;
        }

        super.onStop();
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Dialog d = super.onCreateDialog(savedInstanceState);
        // A back press and a touch outside both close the coupon.
        d.setCanceledOnTouchOutside(true);
        d.setCancelable(true);
        return d;
    }

    /**
     * Rebuilds the deal as an anonymous Item.Deal holding values read once from the Bundle; the
     * two times default to 0 when their keys are absent.
     */
    @NotNull
    private static Item.Deal bundleToCoupon(@NotNull final Bundle bundle)
    {
        final String name = bundle.getString("COUPON_NAME");
        assert name != null;

        final String shortDescription = bundle.getString("COUPON_SHORT_DESCR");
        assert shortDescription != null;

        final String longDescription = bundle.getString("COUPON_LONG_DESCR");
        assert longDescription != null;

        final String reference = bundle.getString("COUPON_REFERENCE");
        assert reference != null;

        final long start = bundle.getLong("COUPON_START_TIME");
        final long end = bundle.getLong("COUPON_END_TIME");


        return new Item.Deal()
        {
            @Override
            public @NotNull String getName()
            {
                return name;
            }

            @Override
            public @NotNull String getShortDescription()
            {
                return shortDescription;
            }

            @Override
            public @NotNull String getLongDescription()
            {
                return longDescription;
            }

            @Override
            public @NotNull String getReferenceCode()
            {
                return reference;
            }

            @Override
            public long getStartTime()
            {
                return start;
            }

            @Override
            public long getEndTime()
            {
                return end;
            }
        };
    }

    @NotNull
    private static Item.LabelRating[] bundleToRatings(@NotNull final Bundle bundle)
    {
        // Keys are numbered from 1 (RATING_1_SCORE, RATING_1_CHAR, and so on), matching
        // saveToBundle, while ratings[i - 1] keeps the array zero-based. A missing character falls
        // back to a space.
        final int n = bundle.getInt("RATING_COUNT");
        final Item.LabelRating[] ratings = new Item.LabelRating[n];

        for(int i = 1; i <= n; ++i)
        {
            final int score = bundle.getInt("RATING_" + String.valueOf(i) + "_SCORE");
            final char c = bundle.getChar("RATING_" + String.valueOf(i) + "_CHAR", ' ');


            ratings[i - 1] = new Item.LabelRating()
            {
                @Override
                public int getRating()
                {
                    return score;
                }

                @Override
                public @NotNull char getImageChar()
                {
                    return c;
                }
            };
        }

        return ratings;
    }

    @NotNull
    private static String bundleToItemName(@NotNull final Bundle bundle)
    {
        final String name = bundle.getString("COUPON_ITEM_NAME");
        assert name != null;
        return name;
    }

    @NotNull
    private static String bundleToItemSource(@NotNull final Bundle bundle)
    {
        final String name = bundle.getString("COUPON_ITEM_SOURCE");
        assert name != null;
        return name;
    }

    /**
     * Unlike name and source, this has no assertion: the address is the one optional value, and
     * null is a valid result.
     */
    private static String bundleToItemAddress(@NotNull final Bundle bundle)
    {
        return bundle.getString("COUPON_ITEM_ADDRESS", null);
    }

    /**
     * Writes everything the dialog needs under the fixed keys that the bundleTo* methods read
     * back; onSaveInstanceState uses it too. A null itemAddress is stored as null, and ratings are
     * written with 1-based numbered keys.
     */
    public static void saveToBundle(
        @NotNull final Bundle bundle,
        @NotNull final String itemName,
        @NotNull final String itemSource,
        final String itemAddress,
        @NotNull final Item.LabelRating[] ratings,
        @NotNull final Item.Deal coupon
        )
    {
            bundle.putString("COUPON_NAME", coupon.getName());
            bundle.putString("COUPON_SHORT_DESCR", coupon.getShortDescription());
            bundle.putString("COUPON_LONG_DESCR", coupon.getLongDescription());
            bundle.putString("COUPON_REFERENCE", coupon.getReferenceCode());
            bundle.putLong("COUPON_START_TIME", coupon.getStartTime());
            bundle.putLong("COUPON_END_TIME", coupon.getEndTime());
            bundle.putString("COUPON_ITEM_NAME", itemName);
            bundle.putString("COUPON_ITEM_SOURCE", itemSource);
            bundle.putString("COUPON_ITEM_ADDRESS", itemAddress);
            final int n = ratings.length;
            bundle.putInt("RATING_COUNT", n);
            for(int i = 1; i <= n; ++i)
            {
                final Item.LabelRating rating = ratings[i - 1];
                assert rating != null;
                bundle.putInt("RATING_" + String.valueOf(i) + "_SCORE", rating.getRating());
                bundle.putChar("RATING_" + String.valueOf(i) + "_CHAR", rating.getImageChar());
            }
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        final Item.Deal coupon = mCoupon;
        final Item.LabelRating[] ratings = mRatings;
        final String itemName = mItemName;
        final String itemSource = mSource;
        final String itemAddress = mItemAddress;
        // Writes nothing while any of these fields is still null, as before onCreateView has run;
        // only the address may be null when saving.
        if(coupon != null & ratings != null & itemName != null & itemSource != null)
            saveToBundle(bundle, itemName, itemSource, itemAddress, ratings, coupon);

    }
}
