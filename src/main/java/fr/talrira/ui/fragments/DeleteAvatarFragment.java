/*
 * Shows a title-less dialog with cancel, ok and edit buttons for an avatar, and reports the chosen
 * action to a listener supplied from outside. onCreateView inflates the layout through an
 * activity-bound inflater and wires each button. Every button dismisses the dialog first; ok then
 * calls the listener's remove and edit calls its edit. setAvatarListener must be called before ok
 * or edit is tapped, because the listener starts as null. Back or a touch outside closes the
 * dialog without telling the listener.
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

public class DeleteAvatarFragment extends DialogFragment {
    public static final String TAG = "DELETE_AVATAR_DIALOG";

    /**
     * Held only by this instance, so any new instance of the fragment needs setAvatarListener
     * called again.
     */
    private AvatarListener mAvatarListener = null;

    public interface AvatarListener {
        void edit();

        void remove();
    }

    public DeleteAvatarFragment() {
        super();
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Delete);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final LayoutInflater activityInflater;
        // The inflater is used as is when its context is already an Activity. Otherwise the
        // wrapper's base context is cast to Activity, which throws ClassCastException if that base
        // is not an Activity.
        if (context instanceof Activity)
            activityInflater = inflater;
        else if (context instanceof ContextWrapper) {
            final Activity activity = (Activity) ((ContextWrapper) context).getBaseContext();
            activityInflater = LayoutInflater.from(activity);
        } else
            throw new RuntimeException("Could not get activity context.");
        final View rootView = activityInflater.inflate(R.layout.fragment_delete_avatar, container, false);
        assert rootView != null;

        final View cancel = rootView.findViewById(R.id.cancel);
        assert cancel != null;
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View view) {
                dismiss();
            }
        });

        final View ok = rootView.findViewById(R.id.ok);
        assert ok != null;
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View view) {
                // With no listener set, the calls below throw NullPointerException after the
                // dialog has been dismissed.
                dismiss();
                mAvatarListener.remove();
            }
        });

        final View edit = rootView.findViewById(R.id.edit);
        assert edit != null;
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mAvatarListener.edit();
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Outside touches and back both cancel; neither path reaches mAvatarListener.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    public void setAvatarListener(AvatarListener listener) {
        mAvatarListener = listener;
    }
}
