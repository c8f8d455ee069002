/*
 * Shows a title-less dialog asking the user to rate the app, with three buttons that each record a
 * choice in the default shared preferences before dismissing. Ok sets RATING_ALREADY and opens the
 * app's store listing. Cancel sets RATING_COOLDOWN to 20. The never-show button only sets
 * RATING_ALREADY.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

public class RatingStoreFragment extends DialogFragment {

    /**
     * The tag corresponding to this fragment.
     */
    public final static String TAG = "RATING_STORE_FRAGMENT";

    /**
     * Required empty public constructor.
     */
    public RatingStoreFragment() {
        // The no-title style is set in the constructor, before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_StoreRating);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent, Bundle savedInstanceState) {
        // The branches below resolve the activity and an inflater bound to it, whether the
        // inflater's context is the activity or a wrapper around it.
        final Context context = inflater.getContext();

        /* <editor-fold desc="Access to the activity context"> */
        final Activity activity;
        final LayoutInflater activityInflater;
        if (context instanceof Activity) {
            activity = (Activity) context;
            activityInflater = inflater;
        } else if (context instanceof ContextWrapper) {
            activity = (Activity) ((ContextWrapper) context).getBaseContext();
            activityInflater = LayoutInflater.from(activity);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }
        /* </editor-fold> */

        /* <editor-fold desc="Inflate the layout of this fragment"> */
        final View fragment = activityInflater.inflate(R.layout.fragment_rating_store, parent, false);
        assert fragment != null;
        /* </editor-fold> */

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        TextView btnOk = (TextView) fragment.findViewById(R.id.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored before the store is opened, so it is recorded even if neither
                // store intent can be started.
                prefs.edit().putBoolean("RATING_ALREADY", true).apply();

                // Start Play store:
                final String packageName = context.getPackageName().endsWith(".debug") ? context.getPackageName().substring(0, context.getPackageName().length() - 6) : context.getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }

                dismiss();
            }
        });

        TextView cancel = (TextView) fragment.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel does not set RATING_ALREADY; it stores a cooldown value of 20.
                prefs.edit().putInt("RATING_COOLDOWN", 20).apply();
                dismiss();
            }
        });

        TextView neverDisplay = (TextView) fragment.findViewById(R.id.never_show);
        neverDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the same flag as ok but opens nothing.
                prefs.edit().putBoolean("RATING_ALREADY", true).apply();
                dismiss();
            }
        });

        return fragment;
    }

}
