/*
 * Shows a dialog titled with the app name for the current source, with the message from the
 * arguments under NOTIFICATION_MESSAGE. The back and OK buttons only dismiss it, and nothing else
 * can close it. The message is saved under the same key, so it survives recreation.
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
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

public class NotificationFragment extends DialogFragment
{
    public static final String TAG =  "NOTIFICATION_DIALOG";

    private String mMessage = null;

    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater, @NotNull final ViewGroup container, final Bundle savedInstanceState)
    {
        Context context = inflater.getContext();
        LayoutInflater inflater2 = inflater;
        if (context instanceof Activity); // the given inflater is already bound to the activity
        else if (context instanceof ContextWrapper)
            inflater2 = LayoutInflater.from(((ContextWrapper)context).getBaseContext());
        else
            throw new RuntimeException("Could not get activity context.");

        // Saved state wins over arguments. A missing key gives an empty message, but the fragment
        // must have arguments on first creation, because bundle is used right away.
        final Bundle bundle = (savedInstanceState == null) ? getArguments() : savedInstanceState;
        mMessage = bundle.getString("NOTIFICATION_MESSAGE", "");

        final View rootView = inflater2.inflate(R.layout.fragment_notification, container, false);
        assert rootView != null;

        final String source = App.get().getSource();
        final int titleColor = App.Colors.NAVIGATION_FOREGROUND.getColor(source);

        final TextView textView = (TextView)rootView.findViewById(R.id.dialog_bar_title);
        assert textView != null;
        textView.setTextColor(titleColor);
        textView.setText(App.Names.APP_NAME.get(source));

        final TextView messageView = (TextView)rootView.findViewById(R.id.notification_message);
        assert messageView != null;
        messageView.setText(mMessage);

        final View backButton = rootView.findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull final View v) {
                    NotificationFragment.this.dismiss();
                }
            });
        }

        final View okButton = rootView.findViewById(R.id.ok);
        assert okButton != null;
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull final View v) {
                NotificationFragment.this.dismiss();
            }
        });
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only the buttons close this dialog: touches outside and the back key are ignored.
        // setCancelable is called on the fragment, which DialogFragment applies to the dialog it
        // shows.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        return dialog;
    }

    public NotificationFragment()
    {
        super();
        // The style is set in the constructor because DialogFragment must have it before
        // onCreateDialog runs.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Notification);
    }

    @Override
    public void onSaveInstanceState(@NotNull final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Uses the key onCreateView reads first, so the recreated dialog shows the same text.
        outState.putString("NOTIFICATION_MESSAGE", mMessage);
    }
}
