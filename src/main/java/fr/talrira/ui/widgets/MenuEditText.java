/*
 * Text field that uses the menu font from the assets, keeps that font against later style-based
 * typeface changes, and is drawn at half opacity while disabled.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import fr.talrira.core.NotNull;
import fr.talrira.ui.AssetsTypeface;

public class MenuEditText extends AttachDetachEditText {
    public MenuEditText(final @NotNull Context context) {
        super(context);
        initTypeface();
    }

    public MenuEditText(final @NotNull Context context, final AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public MenuEditText(final @NotNull Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    @Override
    public void setTypeface(final Typeface tf, final int style) {}

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * If the asset font is unavailable (null), the field keeps its default typeface.
     */
    private void initTypeface() {
        final Typeface customFont = AssetsTypeface.Menu.INSTANCE.getTypeface();
        if (customFont != null) {
            super.setTypeface(customFont);
        }
    }
}
