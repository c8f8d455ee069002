/*
 * Edit text that uses the RobotoBold assets typeface from construction on and ignores later
 * two-argument typeface changes. It also dims itself to half opacity while disabled.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import fr.talrira.core.NotNull;
import fr.talrira.ui.AssetsTypeface;

public class RobotoBoldEditText extends AttachDetachEditText {

    public RobotoBoldEditText(@NotNull final Context context) {
        super(context);
        initTypeface();
    }

    public RobotoBoldEditText(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public RobotoBoldEditText(@NotNull final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }


    /**
     * Ignoring this overload keeps the typeface set by initTypeface, which bypasses it by calling
     * the one-argument super method.
     */
    @Override
    public void setTypeface(final Typeface tf, final int style) {
        /* Disabled, the typeface set at init is kept */
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        // Disabled fields are drawn at half opacity; enabling restores full opacity.
        setAlpha(enabled ? 1.f : 0.5f);
    }

    private void initTypeface() {

        final Typeface typeface = AssetsTypeface.RobotoBold.INSTANCE.getTypeface();
        // If the asset typeface is not available, the platform default typeface stays in place.
        if (typeface != null) {
            super.setTypeface(typeface);
        }
    }


}
