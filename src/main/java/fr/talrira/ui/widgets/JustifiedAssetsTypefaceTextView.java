/*
 * Abstract justified text view that applies a typeface from assets in each of its constructors.
 * Subclasses supply the typeface through getAssetsTypeface, and the two-argument setTypeface
 * overload is disabled, so other calls through it cannot replace the asset typeface.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.uncopt.android.widget.text.justify.JustifiedTextView;

import fr.talrira.core.NotNull;
import fr.talrira.ui.AssetsTypeface;

public abstract class JustifiedAssetsTypefaceTextView extends JustifiedTextView {
    public JustifiedAssetsTypefaceTextView(final @NotNull Context context) {
        super(context);
        initTypeface();
    }

    public JustifiedAssetsTypefaceTextView(final @NotNull Context context, final AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public JustifiedAssetsTypefaceTextView(final @NotNull Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
    }

    /**
     * Called during construction, so getAssetsTypeface must not rely on subclass fields. A null
     * typeface leaves the default in place.
     */
    private void initTypeface() {
        final Typeface tf = getAssetsTypeface().getTypeface();
        if (tf != null) {
            super.setTypeface(tf);
        }
    }

    protected abstract @NotNull AssetsTypeface getAssetsTypeface();
}
