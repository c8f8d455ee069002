/*
 * Fragment with no view of its own that, each time it starts while attached, locks the left drawer
 * closed and hides the app button; the drawer view must be a MainDrawerLayout for the cast to
 * succeed.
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
 * Empty menu fragment locking the left drawer and hiding the app button.
 */
public class EmptyMenuFragment extends Fragment {

    /**
     * Fragment tag.
     */
    public static final String TAG = "MENU_FRAGMENT_EMPTY";

    @Override
    public void onStart() {
        final FragmentActivity activity = getActivity();
        if(activity != null) {
            final MainDrawerLayout drawer = (MainDrawerLayout)activity.findViewById(R.id.drawer);
            assert drawer != null;
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
            final View appButton = activity.findViewById(R.id.app_button);
            assert appButton != null;
            // INVISIBLE keeps the app button's space in the layout, unlike the GONE used for the
            // options button in EmptyFragment.
            appButton.setVisibility(View.INVISIBLE);
        }
        super.onStart();
    }
}
