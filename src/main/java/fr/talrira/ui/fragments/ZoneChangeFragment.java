/*
 * Asks the user to confirm a switch from one zone source to another, and on OK posts a
 * ZoneChangeEvent with the new source on Events.MAIN. The two sources travel in a Bundle under
 * PREV_SOURCE and NEW_SOURCE. Callers fill the arguments with saveToBundle, onCreateView reads
 * them from saved state or arguments, and onSaveInstanceState writes them back. The first message
 * depends on which of the two sources matches the app's current source.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.SideMenu;
import fr.talrira.ui.R;

public class ZoneChangeFragment extends DialogFragment {
    public static final String TAG = "ZONE_CHANGE_DIALOG";

    /**
     * Source keys from the Bundle; both are set in onCreateView before any button can be pressed.
     */
    private String mPrevSource = null;
    private String mNewSource = null;

    public ZoneChangeFragment() {
        super();
        this.setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Zone);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater0, @NotNull ViewGroup container, Bundle savedInstanceState) {
        // Saved state is used when present; on first creation the arguments must hold both keys.
        if (savedInstanceState == null) {
            savedInstanceState = this.getArguments();
        }

        mPrevSource = bundleToPrevSource(savedInstanceState);
        mNewSource = bundleToNewSource(savedInstanceState);

        Context context = inflater0.getContext();
        final LayoutInflater inflater;
        if (context instanceof Activity) {
            inflater = inflater0;
        } else if (context instanceof ContextWrapper) {
            // The base context is cast to Activity, so a wrapper around anything else throws
            // ClassCastException here.
            context = (Activity) ((ContextWrapper) context).getBaseContext();
            inflater = LayoutInflater.from(context);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }

        final View view = inflater.inflate(R.layout.fragment_zone_change, container, false);
        assert view != null;

        final TextView text1 = (TextView) view.findViewById(R.id.text1);
        assert text1 != null;
        final TextView text2 = (TextView) view.findViewById(R.id.text2);
        assert text2 != null;

        final Resources resources = getResources();
        assert resources != null;

        // A source missing from ZONES is shown under the global zone name.
        final String oldSA = App.get().getSource();
        final SideMenu.Zone newZI = App.Sources.ZONES.get(mNewSource);
        final SideMenu.Zone oldZI = App.Sources.ZONES.get(mPrevSource);
        final String newSA = newZI == null ? App.Sources.ZONES.getGlobalZoneName() : newZI.name;
        final String oldSA2 = oldZI == null ? App.Sources.ZONES.getGlobalZoneName() : oldZI.name;

        // Example: prev a, new b. If the app is already on b, the exit text names a's zone; if it
        // is on a, the enter text names b's zone; otherwise both zones are named.
        if (oldSA.equals(mNewSource)) {
            text1.setText(resources.getString(R.string.zone_exit_format, oldSA2));
        } else if (oldSA.equals(mPrevSource)) {
            text1.setText(resources.getString(R.string.zone_enter_format, newSA));
        } else {
            text1.setText(resources.getString(R.string.zone_change_format, newSA, oldSA2));
        }
        // The second line always names the new zone.
        text2.setText(resources.getString(R.string.show_zone_format, newSA));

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
                // The switch itself is left to whatever handles ZoneChangeEvent on Events.MAIN;
                // cancel closes without posting anything.
                Events.MAIN.post(new App.Sources.ZoneChangeEvent(mNewSource));
                dismiss();
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @NotNull
    private static String bundleToPrevSource(@NotNull Bundle args) {
        final String source = args.getString("PREV_SOURCE");
        assert source != null;
        return source;
    }

    @NotNull
    private static String bundleToNewSource(@NotNull Bundle args) {
        final String source = args.getString("NEW_SOURCE");
        assert source != null;
        return source;
    }

    /**
     * Callers use this to fill the arguments before showing the dialog; the keys must match the
     * ones read by the two readers above.
     */
    public static void saveToBundle(@NotNull Bundle bundle, @NotNull String prev, @NotNull String newSource) {
        bundle.putString("PREV_SOURCE", prev);
        bundle.putString("NEW_SOURCE", newSource);
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        final String newSource = mNewSource;
        final String prev = mPrevSource;
        // Both keys are written or neither is, so a restore never sees only one of them.
        if (newSource != null && prev != null) {
            saveToBundle(bundle, prev, newSource);
        }
    }
}
