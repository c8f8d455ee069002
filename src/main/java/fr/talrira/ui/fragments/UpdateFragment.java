/*
 * Shows an update prompt that back and outside touches cannot close. Its cancel button dismisses
 * it. Its OK button opens a DownloadingFragment with the same arguments under the tag
 * DOWNLOADING_DIALOG and then dismisses itself.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

public class UpdateFragment extends DialogFragment {
    public static final String TAG = "UPDATE_DIALOG";

    public UpdateFragment() {
        super();
        this.setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Download);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater0, @NotNull ViewGroup container, Bundle savedInstanceState) {
        // Uses the inflater directly for an Activity context, otherwise builds one from the
        // ContextWrapper's base context; any other context throws.
        Context context = inflater0.getContext();
        final LayoutInflater inflater;
        if (context instanceof Activity) {
            inflater = inflater0;
        } else if (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            inflater = LayoutInflater.from(context);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }

        final View view = inflater.inflate(R.layout.fragment_update, container, false);
        assert view != null;

        final View cancelButton = view.findViewById(R.id.cancel);
        assert cancelButton != null;
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                dismiss();
            }
        });

        final View okButton = view.findViewById(R.id.ok);
        assert okButton != null;
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                final DownloadingFragment downloadingFragment = new DownloadingFragment();
                // The arguments are handed on unchanged, so whatever the caller set for this
                // dialog reaches the download dialog.
                downloadingFragment.setArguments(getArguments());
                // The download dialog is shown on the same fragment manager before this one is
                // dismissed.
                downloadingFragment.show(getFragmentManager(), "DOWNLOADING_DIALOG");
                UpdateFragment.this.dismiss();
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only the two buttons can close this dialog.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        return dialog;
    }
}
