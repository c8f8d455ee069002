/*
 * Text view whose only addition is returning AssetsTypeface.LabelRatings.INSTANCE from
 * getAssetsTypeface. Its three constructors pass their arguments unchanged to
 * AssetsTypefaceTextView.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.core.NotNull;
import fr.talrira.ui.AssetsTypeface;

public final class LabelRatingsTextView extends AssetsTypefaceTextView {
    public LabelRatingsTextView(final @NotNull Context context) {
        super(context);

    }

    public LabelRatingsTextView(final @NotNull Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LabelRatingsTextView(final @NotNull Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final @NotNull AssetsTypeface getAssetsTypeface() {
        return AssetsTypeface.LabelRatings.INSTANCE;
    }
}
