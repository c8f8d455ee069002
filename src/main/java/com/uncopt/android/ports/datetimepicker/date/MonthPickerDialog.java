/*
 * Lets the user pick a month and a year with two number pickers side by side in an alert dialog.
 * newInstance stores the initial values and the year range in the arguments, and onCreateDialog
 * rebuilds both pickers from them each time the dialog is created. OK reports the current picker
 * values to the callback, and Cancel only closes the dialog.
 */
package com.uncopt.android.ports.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import org.jetbrains.annotations.NotNull;

import java.text.DateFormatSymbols;
import java.util.Arrays;

/**
 * Month and year picker dialog fragment. Months are 0-based; a year bound of -1 means none, and
 * then the date picker's own bounds, 1900 and 2100, apply.
 */
public class MonthPickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(@NotNull MonthPickerDialog dialog, int year, int month);
    }

    private OnDateSetListener mCallBack;

    public MonthPickerDialog() {
    }

    @NotNull
    public static MonthPickerDialog newInstance(OnDateSetListener callBack, int year, int month, int minYear, int maxYear) {
        final MonthPickerDialog dialog = new MonthPickerDialog();
        dialog.mCallBack = callBack;
        final Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        // -1 is replaced here, so the arguments always hold a concrete range. For example, minYear
        // -1 and maxYear 2030 are stored as 1900 and 2030.
        args.putInt("minYear", minYear == -1 ? 1900 : minYear);
        args.putInt("maxYear", maxYear == -1 ? 2100 : maxYear);
        dialog.setArguments(args);
        return dialog;
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        final NumberPicker monthPicker = new NumberPicker(getActivity());
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        // getShortMonths returns 13 entries, the last one for calendars with a thirteenth month.
        // Keeping 12 gives exactly one label per value from 0 to 11, which setDisplayedValues
        // requires.
        monthPicker.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12));
        monthPicker.setValue(args.getInt("month"));

        final NumberPicker yearPicker = new NumberPicker(getActivity());
        yearPicker.setMinValue(args.getInt("minYear"));
        yearPicker.setMaxValue(args.getInt("maxYear"));
        // Wrapping is off, so scrolling stops at the bounds instead of jumping from maxYear back
        // to minYear.
        yearPicker.setWrapSelectorWheel(false);
        // Called after the bounds and the wrap setting, so a year outside the range is clamped.
        // With the default bounds, 1850 shows as 1900.
        yearPicker.setValue(args.getInt("year"));

        final LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 for each picker splits the row into two equal halves.
        layout.addView(monthPicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(yearPicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is not kept across a recreation of the fragment.
                        if (mCallBack != null) {
                            // The values are read when OK is tapped, so they are whatever the
                            // wheels show at that moment. The year comes first, then the 0-based
                            // month.
                            mCallBack.onDateSet(MonthPickerDialog.this, yearPicker.getValue(), monthPicker.getValue());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
