/*
 * Asks once whether to turn on Bluetooth. Both the OK and cancel buttons record BLUETOOTH_ALREADY
 * = true in the default shared preferences, and OK also enables the default adapter if it is off.
 * The optional Callback set with setCallback is told in onDestroyView, so it fires whenever the
 * dialog's view goes away, whatever closed it.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

public class BluetoothDialogFragment extends DialogFragment {

    /*
    Subclasses
     */

    public interface Callback {
        void onDialogClose();
    }

    /*
    Fields
     */

    @NotNull public static final String TAG = "BLUETOOTH_DIALOG_FRAGMENT";
    /**
     * Optional and set only through setCallback; it is not kept in arguments or saved state.
     */
    private Callback mCallback;

    public BluetoothDialogFragment() {
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_StoreRating);
    }

    public void setCallback(final Callback callback) {
        mCallback = callback;
    }

    /*
    Android view construction
     */

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState) {

        // Local resources
        LayoutInflater layoutInflater;
        final Context context = inflater.getContext();
        if(context instanceof Activity) {
            layoutInflater = inflater;
        } else if (context instanceof ContextWrapper) {
            // For a wrapped context, the base context is cast to Activity to get an inflater; any
            // other base fails the cast.
            final Activity activity = (Activity) ((ContextWrapper) context).getBaseContext();
            layoutInflater = LayoutInflater.from(activity);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }

        // Load layout
        final View v = layoutInflater.inflate(R.layout.fragment_bluetooth, container, false); assert v != null;

        // Default preferences are per app, so the wrapped context gives the same file the activity
        // would.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final TextView vBtnOk = (TextView) v.findViewById(R.id.ok);
        vBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set first, so the question counts as answered whether or not
                // enabling succeeds; apply writes it in the background.
                prefs.edit().putBoolean("BLUETOOTH_ALREADY", true).apply();
                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // enable() starts the switch and returns at once, so the adapter may still be off
                // when the dialog closes.
                if (!bluetoothAdapter.isEnabled())
                    bluetoothAdapter.enable();
                BluetoothDialogFragment.this.dismiss();
            }
        });

        final TextView vBtnCancel = (TextView) v.findViewById(R.id.cancel);
        vBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel records the same flag without touching the adapter.
                prefs.edit().putBoolean("BLUETOOTH_ALREADY", true).apply();
                BluetoothDialogFragment.this.dismiss();
            }
        });

        // Return the layout
        return v;
    }

    @Override
    public void onDestroyView()
    {
        // Runs on every teardown of the view, not only after a button press, so the callback also
        // sees a dismissal by the back key.
        if(mCallback != null) mCallback.onDialogClose();
        super.onDestroyView();
    }

}
