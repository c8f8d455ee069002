/*
 * A frame layout that inflates the missing layout and shows it as its single child, filling the
 * whole frame.
 */
package fr.talrira.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;

/**
 * The only constructor takes custom arguments, so this view cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class MissingView extends FrameLayout {

    public MissingView(@NotNull Context context, Item.Detailed content, @NotNull ItemFragment<?> fragment) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.missing, this, false);
        assert view != null;
        // Minus one is MATCH_PARENT, so the child fills both width and height.
        addView(view, new ViewGroup.LayoutParams(-1, -1));
    }

}
