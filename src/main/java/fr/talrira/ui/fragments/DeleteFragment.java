/*
 * Asks the user to confirm deleting all offline data, and shows the combined size of the Offline
 * and OfflineMap stores. onCreateView inflates the layout through an activity inflater and fills
 * in the size text. Cancel just dismisses; ok posts Updater.DeleteAllDataEvent.INSTANCE on
 * Events.MAIN and then dismisses. The dialog deletes nothing itself and keeps no state, and back
 * or an outside touch closes it.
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

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Sizes;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.json.requests.Updater;
import fr.talrira.ui.R;

public class DeleteFragment extends DialogFragment {
    public static final String TAG = "DELETE_DIALOG";

    public DeleteFragment() {
        super();
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Delete);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final LayoutInflater activityInflater;
        if (context instanceof Activity)
            activityInflater = inflater;
        else if (context instanceof ContextWrapper) {
            final Activity activity = (Activity) ((ContextWrapper) context).getBaseContext();
            activityInflater = LayoutInflater.from(activity);
        } else
            throw new RuntimeException("Could not get activity context.");
        final View rootView = activityInflater.inflate(R.layout.fragment_delete, container, false);
        assert rootView != null;

        final TextView dataSize = (TextView) rootView.findViewById(R.id.data_size);
        assert dataSize != null;
        // The two sizes are summed once when the view is built, so the text does not change while
        // the dialog stays open.
        dataSize.setText(Sizes.format(getResources(), Offline.DATA.getSize() + OfflineMap.DATA.getSize()));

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
                // The event is posted before dismiss, so it goes out even though the fragment is
                // closing; each tap posts the same singleton instance.
                Events.MAIN.post(Updater.DeleteAllDataEvent.INSTANCE);
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Closing by outside touch or back has the same effect as cancel: no event is posted.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }
}
