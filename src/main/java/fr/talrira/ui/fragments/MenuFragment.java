/*
 * Displays one side-menu zone as a SideMenuView, or no view at all while the zone is still an
 * Item.Missing placeholder. MenusFragment creates one of these per pager page and replaces the
 * placeholder once the real zone arrives.
 */
package fr.talrira.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.SideMenu;
import fr.talrira.ui.views.SideMenuView;

/**
 * A fragment displaying a side menu.
 */
public class MenuFragment extends ItemFragment<SideMenu.Detailed> {

    /**
     * The tag associated to a MenuFragment.
     */
    public static final String TAG = "FRAGMENT_MENU";

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@NotNull final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater,
            @NotNull final ViewGroup container, final Bundle savedInstanceState) {
        // A null view leaves the page empty until the pager rebuilds it with the loaded zone.
        return mItem instanceof Item.Missing ? null : new SideMenuView(getActivity(), mItem, this);
    }
}
