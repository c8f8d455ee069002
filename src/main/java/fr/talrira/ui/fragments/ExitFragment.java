/*
 * Cancelable exit confirmation dialog. The cancel button only dismisses it, while the ok button
 * dismisses it and then finishes the activity behind the inflater context. onCreateView resolves
 * that activity, unwrapping one ContextWrapper level when needed, inflates the layout with it, and
 * keeps it for the ok listener.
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

/**
 * Exit confirmation modal fragment.
 */
public class ExitFragment extends DialogFragment {

    /**
     * Fragment tag.
     */
    public static final String TAG = "EXIT_DIALOG";

    public ExitFragment() {
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Exit);
    }

    @NotNull
    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater, @NotNull final ViewGroup container, final Bundle savedInstanceState) {

        // Get activity layout inflater
        final Context context = inflater.getContext();
        LayoutInflater activityInflater = inflater;
		Activity activity;
        if(context instanceof Activity) {
            activity = (Activity)context;
        } else {
            // Get activity context from DialogFragment inflater context wrapper
            if(context instanceof ContextWrapper) {
                // The wrapper's base context is cast to Activity, so any other base context fails
                // here with a ClassCastException.
                activity = (Activity)((ContextWrapper) context).getBaseContext();
                activityInflater = LayoutInflater.from(activity);
            } else {
                throw new RuntimeException("Could not get activity context.");
            }
        }

        // Inflate view
        final View rootView = activityInflater.inflate(
                R.layout.fragment_exit,
                container,
                false
        );
        assert rootView != null;

        // Cancel
        final View cancel = rootView.findViewById(R.id.cancel);
        assert cancel != null;
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull final View v) {
                dismiss();
            }
        });

        // Ok
        final View ok = rootView.findViewById(R.id.ok);
        assert ok != null;
		// activity is assigned in two branches and so is not effectively final; this final copy
		// lets the anonymous listener capture it.
		final Activity activity1 = activity;
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull final View v) {
                dismiss();
		        activity1.finish();
            }
        });
		
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Both an outside touch and the back key dismiss this dialog without finishing the
        // activity; only the ok button finishes it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }
}
