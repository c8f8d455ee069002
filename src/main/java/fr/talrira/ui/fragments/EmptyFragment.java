/*
 * Fragment with no view of its own that, each time it starts while attached, locks the right
 * drawer closed and takes the options button out of the layout; the drawer view must be a
 * MainDrawerLayout for the cast to succeed.
 */
package fr.talrira.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import fr.talrira.ui.R;
import fr.talrira.ui.widgets.MainDrawerLayout;

/**
 * Empty fragment locking the right drawer and hiding the options button.
 */
public class EmptyFragment extends Fragment {

    /**
     * Fragment tag.
     */
    public static final String TAG = "FRAGMENT_EMPTY";

    @Override
    public void onStart() {
        // getActivity is null while detached; the drawer and button changes are then skipped, but
        // super.onStart still runs.
        final FragmentActivity activity = getActivity();
        if(activity != null) {
            final MainDrawerLayout drawer = (MainDrawerLayout)activity.findViewById(R.id.drawer);
            assert drawer != null;
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
            final View optionsButton = activity.findViewById(R.id.options_button);
            assert optionsButton != null;
            optionsButton.setVisibility(View.GONE);
        }
        super.onStart();
    }
}
