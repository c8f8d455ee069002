/*
 * Lets the user pick a date period and reports it as a SelectDatePeriodEvent on Events.MAIN when
 * the dialog closes. The shortcut, Cancel and OK buttons set mStart and mEnd and then dismiss; the
 * two date fields open a date picker that sets one side. onDismiss turns the two fields into at
 * most one event, tagged with the request key from the arguments. Cancel resets both to 0, which
 * posts nothing, while "No date" uses -1 to post 0 and 0. onDestroyView raises mTearingDown first,
 * so a dismissal caused by view teardown posts nothing.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.uncopt.android.ports.datetimepicker.date.DatePickerDialog;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Dates;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.EventTextView;

import java.util.Calendar;
import java.util.Date;

public class DatePeriodPickerFragment extends DialogFragment
{
    public static final String TAG = "DATE_PERIOD_FACET_DIALOG";

    /**
     * Result posted when the dialog closes. start and end are in milliseconds; 0 leaves that side
     * open, and 0 on both sides is the "No date" choice. getKey returns the request key taken from
     * the arguments.
     */
    public static class SelectDatePeriodEvent implements EventTextView.Event
    {
        private final @NotNull String mRequestKey;
        public    final long   start;
        public    final long   end;

        public SelectDatePeriodEvent(@NotNull String requestKey, long start, long end)
        {
            mRequestKey = requestKey;

            this.start = start;
            this.end = end;
        }

        @Override
        public @NotNull String getKey()
        {
            return mRequestKey;
        }
    }

    /*
     * States:
     * start > 0 && end > 0: period between both times (in any order).
     * start == 0 && end > 0: valid from /until time "end".
     * start > 0 && end == 0: valid from /until time "start".
     * start == 0 && end == 0: unset.
     * start == -1 && end == -1 event filter for "no date".
     */

    private String mRequestKey = null;
    /**
     * The working selection, in the states listed above. It is read from the arguments or saved
     * state in onCreateView and saved under the same keys by onSaveInstanceState.
     */
    private long mStart          = 0;
    private long mEnd            = 0;
    /**
     * Set in onDestroyView before the superclass dismisses the dialog, so onDismiss can tell
     * teardown from a choice by the user; reset in onCreateView when the view is rebuilt.
     */
    private boolean mTearingDown = false;



    public DatePeriodPickerFragment()
    {
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_DatePeriodPicker);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState)
    {
        // Get an inflater bound to the activity context.
        final Context context = inflater.getContext();
        if(!(context instanceof Activity))
        {
            if(context instanceof ContextWrapper)
            {
                final Activity activity = (Activity)((ContextWrapper)context).getBaseContext();
                inflater = LayoutInflater.from(activity);
            }
            else throw new RuntimeException("Could not get activity context.");
        }

        // Restore view state.
        final Bundle bundle = (savedInstanceState == null) ? getArguments() : savedInstanceState;

        mRequestKey = bundle.getString("REQUEST_KEY");
        // Both times default to 0, meaning unset, when absent, so arguments holding only
        // REQUEST_KEY open with no period.
        mStart      = bundle.getLong("START_TIME", 0);
        mEnd        = bundle.getLong("END_TIME", 0);
        mTearingDown = false;


        // Inflate view.
        final View root = inflater.inflate(R.layout.fragment_period, container, false);
        assert root != null;

        // "No date"
        final View reset = root.findViewById(R.id.reset);
        assert reset != null;
        reset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(@NotNull View v)
            {
                // -1 on both sides marks "no date"; onDismiss posts it as start 0 and end 0.
                mStart = -1;
                mEnd = -1;

                dismiss();
            }
        });

        // "Today"
        final View now = root.findViewById(R.id.today);
        assert now != null;
        now.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(@NotNull View v)
            {
                // The same instant on both sides; onDismiss sees both as positive and posts that
                // instant as both start and end.
                mStart = mEnd = System.currentTimeMillis();
                dismiss();
            }
        });

        // "Tomorrow"
        final View tomorrow = root.findViewById(R.id.tomorrow);
        assert tomorrow != null;
        tomorrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // From midnight tomorrow to the last millisecond of that day. The end is taken
                // from the calendar, so days of other lengths are covered too.
                final Calendar val = Calendar.getInstance();
                val.set(Calendar.HOUR_OF_DAY, 0);
                val.clear(Calendar.MINUTE);
                val.clear(Calendar.SECOND);
                val.clear(Calendar.MILLISECOND);

                // Example: tapped at 15:30 on the 3rd, the calendar goes to 00:00 on the 3rd, the
                // start becomes 00:00 on the 4th, and the end becomes 00:00 on the 5th minus 1 ms.
                val.add(Calendar.DAY_OF_MONTH, 1);
                mStart = val.getTimeInMillis();
                val.add(Calendar.DAY_OF_MONTH, 1);
                mEnd = val.getTimeInMillis() - 1;


                dismiss();
            }
        });

        // "This week"
        final View nextWeek = root.findViewById(R.id.this_week);
        assert nextWeek != null;
        nextWeek.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mStart = System.currentTimeMillis();
                final Calendar val = Calendar.getInstance();
                // Day-of-week 1 is Calendar.SUNDAY. Setting it moves within the calendar's current
                // week and keeps the current time of day. If that instant has already passed, the
                // end moves seven days on, while the start stays at now.
                val.set(Calendar.DAY_OF_WEEK, 1);
                if(val.getTimeInMillis() < mStart)
                    val.add(Calendar.DAY_OF_MONTH, 7); // Next week.
                mEnd = val.getTimeInMillis();

                dismiss();
            }
        });


        // "This week end"
        final View nextWeekEnd = root.findViewById(R.id.this_week_end);
        assert nextWeekEnd != null;
        nextWeekEnd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final long now = System.currentTimeMillis();

                final Calendar val = Calendar.getInstance();
                // Day-of-week 7 is Calendar.SATURDAY, kept at the current time of day; if it has
                // passed, the next Saturday is used. The end is one day later, at the same time on
                // the Sunday.
                val.set(Calendar.DAY_OF_WEEK, 7);
                if(val.getTimeInMillis() < now)
                    val.add(Calendar.DAY_OF_MONTH, 7); // Next week end.
                mStart = val.getTimeInMillis();

                val.add(Calendar.DAY_OF_MONTH, 1);
                mEnd = val.getTimeInMillis();

                dismiss();
            }
        });




        final TextView fromText = (TextView)root.findViewById(R.id.from_text);
        assert fromText != null;
        // Only a positive time is shown; 0 (unset) and -1 leave the layout's own text.
        if(mStart > 0) fromText.setText(Dates.format2(getResources(), mStart));

        final TextView toText = (TextView)root.findViewById(R.id.to_text);
        assert toText != null;
        if(mEnd > 0) toText.setText(Dates.format2(getResources(), mEnd));

        fromText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(@NotNull View v)
            {
                // The picker opens on the current selection, or on today when none is set.
                final Calendar val = Calendar.getInstance();
                if(mStart > 0) val.setTime(new Date(mStart));
                final DatePickerDialog p = DatePickerDialog.newInstance(
                    getActivity(),
                    new DatePickerDialog.OnDateSetListener()
                    {
                        @Override
                        public void onDateSet(@NotNull DatePickerDialog datePickerDialog, int y, int m, int d)
                        {
                            // A fresh calendar keeps the current time of day, so the picked date
                            // carries the clock time of the moment it was set. The month goes back
                            // into Calendar.MONTH unchanged, in the same form it was passed to
                            // newInstance.
                            final Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.YEAR, y);
                            calendar.set(Calendar.MONTH, m);
                            calendar.set(Calendar.DAY_OF_MONTH, d);

                            mStart = calendar.getTime().getTime();

                            fromText.setText(Dates.format2(getResources(), mStart));
                        }
                    },
                    val.get(Calendar.YEAR), val.get(Calendar.MONTH), val.get(Calendar.DAY_OF_MONTH)
                );

                p.show(getChildFragmentManager(), "DATE_PICKER");
            }
        });

        toText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(@NotNull View v)
            {
                final Calendar val = Calendar.getInstance();
                if(mEnd > 0) val.setTime(new Date(mEnd));
                final DatePickerDialog p = DatePickerDialog.newInstance(
                    getActivity(),
                    new DatePickerDialog.OnDateSetListener()
                    {
                        @Override
                        public void onDateSet(@NotNull DatePickerDialog datePickerDialog, int y, int m, int d)
                        {
                            final Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.YEAR, y);
                            calendar.set(Calendar.MONTH, m);
                            calendar.set(Calendar.DAY_OF_MONTH, d);

                            mEnd = calendar.getTime().getTime();

                            toText.setText(Dates.format2(getResources(), mEnd));
                        }
                    },
                    val.get(Calendar.YEAR), val.get(Calendar.MONTH), val.get(Calendar.DAY_OF_MONTH)
                );

                p.show(getChildFragmentManager(), "DATE_PICKER");
            }
        });


        // Set up buttons.

        // "Cancel" button.
        final View cancelButton = root.findViewById(R.id.cancel);
        assert cancelButton != null;
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(@NotNull View v)
            {
                // Zero on both sides matches no branch in onDismiss, so cancelling posts no event.
                mStart = 0;
                mEnd = 0;

                DatePeriodPickerFragment.this.dismiss();
            }
        });

        // "OK" button.
        final View okButton = root.findViewById(R.id.ok);
        assert okButton != null;
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(@NotNull View v)
            {
                // OK keeps the current selection, which onDismiss then posts.
                DatePeriodPickerFragment.this.dismiss();
            }
        });





        return root;
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved under the same keys that onCreateView reads, so a recreated dialog keeps a
        // half-edited period.
        outState.putString("REQUEST_KEY", mRequestKey);

        outState.putLong("START_TIME",        mStart);
        outState.putLong("END_TIME",          mEnd);
    }

    @Override
    public void onDismiss(@NotNull DialogInterface dialog)
    {
        // Branch order matters: -1/-1 is checked before the positive tests, and both-positive
        // before the one-sided cases. Two positive times are posted in ascending order whichever
        // was picked first; for example, from 20 and to 10 posts 10 and 20.
        if(mTearingDown)
        {
            // View teardown, not a user dismissal: nothing to post.
        }
        else if(mStart == -1 && mEnd == -1)
        {
            Events.MAIN.post(new SelectDatePeriodEvent(mRequestKey, 0, 0));
        }
        else if(mStart > 0 && mEnd > 0)
        {
            Events.MAIN.post(new SelectDatePeriodEvent(mRequestKey, Math.min(mStart, mEnd), Math.max(mStart, mEnd)));
        }
        else if(mStart > 0)
        {
            Events.MAIN.post(new SelectDatePeriodEvent(mRequestKey, mStart, 0));
        }
        else if(mEnd > 0)
        {
            Events.MAIN.post(new SelectDatePeriodEvent(mRequestKey, 0, mEnd));
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView()
    {
        // Set before super.onDestroyView, which dismisses the dialog and so calls onDismiss.
        mTearingDown = true;
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Dialog d = super.onCreateDialog(savedInstanceState);
        // A touch outside and a back press both dismiss, which runs onDismiss and posts the
        // current selection just as OK does.
        d.setCanceledOnTouchOutside(true);
        d.setCancelable(true);
        return d;
    }
}
