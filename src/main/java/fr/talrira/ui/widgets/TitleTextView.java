/*
 * Text view whose typeface is AssetsTypeface.Title.INSTANCE, handed to the AssetsTypefaceTextView
 * base through the getAssetsTypeface override; the constructors only forward to the base.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.core.NotNull;
import fr.talrira.ui.AssetsTypeface;

public final class TitleTextView extends AssetsTypefaceTextView {
	
	public TitleTextView(@NotNull Context context) {
		super(context);
	}

	public TitleTextView(@NotNull Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TitleTextView(@NotNull Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	@NotNull
	protected final AssetsTypeface getAssetsTypeface() {
		return AssetsTypeface.Title.INSTANCE;
	}

}
