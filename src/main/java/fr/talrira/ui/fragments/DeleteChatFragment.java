/*
 * Shows a title-less, alert-styled dialog for deleting a chat; its only wired button is cancel,
 * which dismisses it. The layout is inflated through an activity inflater, resolved as in the
 * other dialogs: the given inflater when its context is an Activity, otherwise one built from the
 * wrapper's base context cast to Activity.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

public class DeleteChatFragment extends DialogFragment {
    public static final String TAG = "DELETE_CHAT_FRAGMENT";

    public DeleteChatFragment() {
        super();
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Alert);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final LayoutInflater activityInflater;
        if (context instanceof Activity)
            activityInflater = inflater;
        else if (context instanceof ContextWrapper) {
            final Activity activity = (Activity) ((ContextWrapper) context).getBaseContext();
            activityInflater = LayoutInflater.from(activity);
        } else
            throw new RuntimeException("Could not get activity context.");
        // Passing parent with attachToRoot false lets layout params come from parent while the
        // fragment adds the view itself.
        final View rootView = activityInflater.inflate(R.layout.fragment_delete_chat, parent, false);
        assert rootView != null;
        final TextView cancel = (TextView) rootView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return rootView;
    }
}
