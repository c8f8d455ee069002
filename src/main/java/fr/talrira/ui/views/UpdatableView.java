/*
 * Lets a view rebuild its layout for a new detailed item of type T within its fragment.
 */
package fr.talrira.ui.views;

import android.content.Context;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.ui.fragments.ItemFragment;

interface UpdatableView<T extends Item.Detailed> {

    void updateLayout(@NotNull final Context context, @NotNull final T item, @NotNull final ItemFragment<?> fragment);

}
