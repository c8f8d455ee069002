/*
 * Shows a title-less dialog with a cancel button and an ok button. Cancel only dismisses it. Ok
 * dismisses it and posts an overview event on Events.DATA that describes a "web" item under the
 * current source's settings/user_terms path. Creating the view also calls
 * App.get().updateViewDateUserTerms(). Touching outside the dialog or pressing back closes it.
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

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;

/**
 * A dialog fragment whose layout is rebuilt in onCreateView on each creation. It keeps no fields
 * of its own, so nothing has to be saved across recreation.
 */
public class PolicyChangeFragment extends DialogFragment {

    /**
     * The tag corresponding to this fragment.
     */
    public final static String TAG = "POLICY_CHANGE_DIALOG";

    /**
     * Required empty public constructor.
     */
    public PolicyChangeFragment() {
        // The style is applied in the constructor so it is in place before onCreateDialog builds
        // the dialog; STYLE_NO_TITLE removes the dialog's title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_BlockReport);
    }

    @Override
    public View onCreateView(final @NotNull LayoutInflater inflater, final @NotNull ViewGroup container, final Bundle savedInstanceState) {
        // The inflater may be bound to the activity itself or to a wrapper around it, so the
        // activity and a matching inflater are resolved from that context.
        final Context context = inflater.getContext();

        /* <editor-fold desc="Access to the activity context"> */
        final Activity activity;
        final LayoutInflater activityInflater;
        if (context instanceof Activity) {
            activity = (Activity) context;
            activityInflater = inflater;
        } else if (context instanceof ContextWrapper) {
            // A wrapper's base context is cast straight to Activity. Any context that is not a
            // ContextWrapper at all stops creation with a RuntimeException.
            activity = (Activity) ((ContextWrapper) context).getBaseContext();
            activityInflater = LayoutInflater.from(activity);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }
        /* </editor-fold> */

        /* <editor-fold desc="Inflate the layout of this fragment"> */
        @SuppressWarnings("UnnecessaryLocalVariable") final ViewGroup parent = container;
        // Inflating with attachToRoot false uses the container only for layout parameters; the
        // dialog fragment attaches the returned view itself.
        final View fragment = activityInflater.inflate(R.layout.fragment_policy_change, parent, false);
        assert fragment != null;
        /* </editor-fold> */

        /* <editor-fold desc="Set the buttons callbacks"> */
        final View cancel = fragment.findViewById(R.id.cancel);
        assert cancel != null;
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final @NotNull View v) {
                // Closes the dialog and posts nothing.
                dismiss();
            }
        });

        final View ok = fragment.findViewById(R.id.ok);
        assert ok != null;
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final @NotNull View v) {
                // The dialog is dismissed before the event is posted, so whatever reacts to the
                // event does not open on top of this dialog.
                dismiss();
                // The event carries an anonymous overview built only to reach one page. Most
                // getters return null, zero, false or an empty array because it has no name,
                // image, rating, location or times to show, and no parent menu.
                Events.DATA.post(new Item.OverviewEvent(new Item.Overview() {
                    @Override
                    public Bundle toBundle() {
                        return null;
                    }

                    @Override
                    public String getType() {
                        // The "web" type is what marks this item as a page rather than listed
                        // content.
                        return "web";
                    }

                    @Override
                    public String getName() {
                        return null; // No content display.
                    }

                    @Override
                    public String getFullId() {
                        // The id is the app's current source followed by ":/settings/user_terms",
                        // so a source "s" gives "s:/settings/user_terms".
                        return App.get().getSource() + ":/settings/user_terms";
                    }

                    @Override
                    public String getSource() {
                        // Returns the same source that prefixes getFullId, so the two always
                        // agree.
                        return App.get().getSource();
                    }

                    @Override
                    public String getParentId() {
                        return null; // Not a child of any sub-menu.
                    }

                    @Override
                    public String getImageUrl() {
                        return null; // No content display.
                    }

                    @Override
                    public boolean canDisplayAsMenu() {
                        return false; // Doesn't have a submenu.
                    }

                    @Override
                    public boolean isAvailableOffline() {
                        return false; // Doesn't have content to save.
                    }

                    @Override
                    public int getRatingCount() {
                        return 0; // No content display.
                    }

                    @Override
                    public int getRating() {
                        return 0; // No content display.
                    }

                    @Override
                    public Item.LabelRating[] getLabelRatings() {
                        return new Item.LabelRating[0];  // No content display.
                    }

                    @Override
                    public boolean hasDeals() {
                        return false; // No content display.
                    }

                    @Override
                    public String getLocationName() {
                        return null;
                    }

                    @Override
                    public float getLatitude() {
                        return 0.f;
                    }

                    @Override
                    public float getLongitude() {
                        return 0.f;
                    }

                    @Override
                    public long getStartTime() {
                        return 0;
                    }

                    @Override
                    public long getEndTime() {
                        return 0;
                    }

                    @Override
                    public int getStickerImageResourceId() {
                        return 0; // Nothing showed for this item.
                    }
                }, null));
            }
        });
        /* </editor-fold> */

        App.get().updateViewDateUserTerms();

        // updateViewDateUserTerms runs on each view creation, including a recreation after a
        // configuration change, and always before the layout is returned.
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Both flags are set so a tap outside the dialog or the back key closes it the same way
        // the cancel button does.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

}
