/*
 * Shows a detailed item by asking Selector for a view built for the item's runtime class. If none
 * is found, it walks up the superclasses that are still Item.Detailed types until one yields a
 * view. Once the view exists, the fragment posts a navigation event for the item and its parent on
 * the MAIN bus.
 */
package fr.talrira.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.ui.views.HomeView;
import fr.talrira.ui.views.helpers.Selector;

/**
 * A fragment describing a full item.
 */
public class MainFragment extends ItemFragment<Item.Detailed> {

    /**
     * The tag associated to a MainFragment.
     */
    public static final String TAG = "FRAGMENT_MAIN";

    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater,
            @NotNull final ViewGroup container, final Bundle savedInstanceState) {
        // Views are looked up by class within the package that holds HomeView.
        final String fullPackageName = HomeView.class.getPackage().getName();
        Class<? extends Item.Detailed> clazz = mItem.getClass();
        // For example, for an item of class X whose superclass P is also a Detailed type, X is
        // tried first and then P. The loop ends when the next superclass is not Detailed or no
        // superclass is left. If none of them yields a view, null is returned.
        while(clazz != null) {
            final View view = Selector.getView(getActivity(), mItem, this, fullPackageName, clazz);

            // We got the first match - that's our best guess.
            if(view != null) {
                return view;
            }

            // Otherwise try again with the closest detailed superclass.
            final Class<?> superclass = clazz.getSuperclass();
            if(superclass != null && Item.Detailed.class.isAssignableFrom(superclass)) {
                clazz = superclass.asSubclass(Item.Detailed.class);
            } else {
                clazz = null;
            }
        }

        // Fail.
        return null;
    }

    @Override
    public void onViewCreated(@NotNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The event is posted only after the view exists, so receivers such as MenusFragment can
        // switch to the zone that owns this item.
        Events.MAIN.post(new Item.NavigationEvent(mItem, mParent));
    }

    @NotNull
    public String getTitle() {
        return mItem.getName();
    }
}
