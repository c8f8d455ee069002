/*
 * Shows the platform date picker inside a support DialogFragment, so the fragment manager handles
 * the dialog. newInstance puts the initial date into the arguments, onCreateDialog builds the
 * platform dialog from them with this fragment as its listener, and onDateSet passes the user's
 * choice on to the callback.
 */
package com.uncopt.android.ports.datetimepicker.date;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import org.jetbrains.annotations.NotNull;

/**
 * Date picker dialog fragment, wrapping the platform date picker dialog. Months are 0-based.
 */
public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

    public interface OnDateSetListener {
        void onDateSet(@NotNull DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener mCallBack;

    public DatePickerDialog() {
    }

    @NotNull
    public static DatePickerDialog newInstance(@NotNull Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        final DatePickerDialog dialog = new DatePickerDialog();
        dialog.mCallBack = callBack;
        final Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", monthOfYear);
        args.putInt("day", dayOfMonth);
        dialog.setArguments(args);
        return dialog;
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new android.app.DatePickerDialog(getActivity(), this, args.getInt("year"), args.getInt("month"), args.getInt("day"));
    }

    @Override
    public void onDateSet(@NotNull DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The listener is not kept across a recreation of the fragment.
        if (mCallBack != null) {
            // The fragment itself is passed, not the platform DatePicker, so one listener can tell
            // apart the dialogs it serves.
            mCallBack.onDateSet(this, year, monthOfYear, dayOfMonth);
        }
    }
}
