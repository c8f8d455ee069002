/*
 * Text view that draws in the RobotoBold assets typeface, supplying it to the
 * AssetsTypefaceTextView base through getAssetsTypeface.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.core.NotNull;
import fr.talrira.ui.AssetsTypeface;

public final class RobotoBoldTextView extends AssetsTypefaceTextView {

    public RobotoBoldTextView(@NotNull final Context context) {
        super(context);
    }

    public RobotoBoldTextView(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RobotoBoldTextView(@NotNull final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @NotNull
    protected final AssetsTypeface getAssetsTypeface() {
        // Returns the shared singleton instance, so every view of this class uses the same
        // typeface object.
        return AssetsTypeface.RobotoBold.INSTANCE;
    }
}
