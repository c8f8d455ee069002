/*
 * Text view that gets the menu font by handing the menu typeface to its AssetsTypefaceTextView
 * base class.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.core.NotNull;
import fr.talrira.ui.AssetsTypeface;

public final class MenuTextView extends AssetsTypefaceTextView {
    public MenuTextView(final @NotNull Context context) {
        super(context);
    }

    public MenuTextView(final @NotNull Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuTextView(final @NotNull Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @NotNull protected final AssetsTypeface getAssetsTypeface() {
        return AssetsTypeface.Menu.INSTANCE;
    }
}
