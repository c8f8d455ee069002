/*
 * Offers to start a download in a dialog that back and outside touches cannot close, so the user
 * has to pick a button. Cancel writes DOWNLOAD_USER_DISCARD as true to the default shared
 * preferences and dismisses. Ok shows a DownloadingFragment under the tag DOWNLOADING_DIALOG,
 * passes it this fragment's own arguments Bundle unchanged, and then dismisses. Whatever the
 * caller put in this fragment's arguments is exactly what the downloading dialog receives.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

public class DownloadFragment extends DialogFragment {
    public static final String TAG = "DOWNLOAD_DIALOG";

    public DownloadFragment() {
        super();
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Download);
    }

    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater, @NotNull final ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final LayoutInflater activityInflater;
        if (context instanceof Activity)
            activityInflater = inflater;
        else if (context instanceof ContextWrapper)
            activityInflater = LayoutInflater.from(((ContextWrapper) context).getBaseContext());
        else
            throw new RuntimeException("Could not get activity context.");
        final View rootView = activityInflater.inflate(R.layout.fragment_download, container, false);
        assert rootView != null;

        final View cancel = rootView.findViewById(R.id.cancel);
        assert cancel != null;
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View view) {
                // context is the inflater's context captured in onCreateView, and apply stores the
                // flag asynchronously.
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                prefs.edit().putBoolean("DOWNLOAD_USER_DISCARD", true).apply();
                dismiss();
            }
        });

        final View ok = rootView.findViewById(R.id.ok);
        assert ok != null;
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View view) {
                final DownloadingFragment downloading = new DownloadingFragment();
                downloading.setArguments(getArguments());
                // The new dialog is shown through the same fragment manager before this one
                // dismisses itself.
                downloading.show(getFragmentManager(), "DOWNLOADING_DIALOG");
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        // This is the fragment's setCancelable rather than the dialog's, and it is what blocks
        // back; with the outside-touch setting, only the buttons can close the dialog.
        setCancelable(false);
        return dialog;
    }
}
