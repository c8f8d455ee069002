/*
 * Shows a picture-selection dialog as the activity's whole content, passes the launching intent's
 * extras to it as arguments, and finishes once the dialog is dismissed. SelectPictureEvent pairs a
 * request id with picture bytes.
 */
package fr.talrira.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.ui.fragments.SelectPictureFragment;

public class SelectPictureActivity extends AbstractActivity {

    public static class SelectPictureEvent implements Events.Event {

        public final int requestId;
        public final byte[] bytes;

        public SelectPictureEvent(final int requestId, final @NotNull byte[] bytes) {
            this.requestId = requestId;
            this.bytes = bytes;
        }
    }

    /**
     * Finishes the activity as soon as the dialog is dismissed. A named public static class, as the
     * support library refuses anonymous fragments.
     */
    public static class FinishingSelectPictureFragment extends SelectPictureFragment {
        @Override
        public void onDismiss(final @NotNull DialogInterface dialog) {
            super.onDismiss(dialog);
            // A dismissal during a configuration change does not finish, so the activity is
            // recreated together with its dialog.
            if (getActivity() != null && !getActivity().isChangingConfigurations()) {
                getActivity().finish();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing dialog, so one is shown only on
        // first creation.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            final Bundle args = intent.getExtras();
            final FragmentManager manager = getSupportFragmentManager();
            final SelectPictureFragment fragment = new FinishingSelectPictureFragment();
            fragment.setArguments(args);
            fragment.show(manager, "SELECT_PICTURE_DIALOG");
        }
    }
}
