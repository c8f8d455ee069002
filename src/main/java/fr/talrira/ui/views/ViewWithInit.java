/*
 * Gives a view a second setup step that receives its owning fragment.
 */
package fr.talrira.ui.views;

import fr.talrira.core.NotNull;
import fr.talrira.ui.fragments.ItemFragment;

public interface ViewWithInit {

    void init(@NotNull final ItemFragment fragment);

}
