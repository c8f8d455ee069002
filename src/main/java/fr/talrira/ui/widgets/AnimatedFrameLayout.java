/*
 * Lets an animation change this frame's height and later restore it. setLayoutParams records the
 * declared height, setLayoutHeight writes a temporary pixel height into the same params, and
 * resetLayoutHeightChanges puts the recorded one back. getLayoutHeight turns the recorded height
 * into pixels, and for WRAP_CONTENT it measures the content itself when no measure has run since
 * the last layout request.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fr.talrira.core.NotNull;

public class AnimatedFrameLayout extends FrameLayout {

	/**
	 * Set only by setLayoutParams; setLayoutHeight edits the params object in place, so this
	 * baseline stays as it was.
	 */
	private int mParamsHeight = 0;
	private boolean mMeasured = false;

	public AnimatedFrameLayout(@NotNull Context context) {
		super(context);
	}

	public AnimatedFrameLayout(@NotNull Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedFrameLayout(@NotNull Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void forceLayout() {
		// Any layout request makes the last measurement stale.
		mMeasured = false;
		super.forceLayout();
	}

	@Override
	public void requestLayout() {
		mMeasured = false;
		super.requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mMeasured = true;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
		super.setLayoutParams(layoutParams);
		mParamsHeight = layoutParams.height;
	}

	public void resetLayoutHeightChanges() {
		int height = mParamsHeight;

		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams == null) {
			throw new IllegalStateException();
		}
		// A layout pass is requested only when the height actually differs.
		if (layoutParams.height != height) {
			layoutParams.height = height;
			requestLayout();
		}
	}

	public void setLayoutHeight(int height) {
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams == null) {
			throw new IllegalStateException();
		}
		layoutParams.height = height;
		requestLayout();
	}

	public int getLayoutHeight() {
		int height;

		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams == null) {
			throw new IllegalStateException();
		}

		height = mParamsHeight;
		// MATCH_PARENT resolves to the parent's height, which must already be laid out, since zero
		// throws.
		if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
			ViewGroup parent = (ViewGroup) getParent();
			if (parent == null) {
				throw new IllegalStateException();
			}
			height = parent.getHeight();
			if (height == 0) {
				throw new IllegalStateException();
			}
		} else if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			if (!mMeasured) {
				ViewGroup parent = (ViewGroup) getParent();
				if (parent == null) {
					throw new IllegalStateException();
				}
				// The width spec mirrors the params: a fixed width is used EXACTLY (300 gives
				// EXACTLY 300), MATCH_PARENT becomes the parent width EXACTLY, and WRAP_CONTENT
				// becomes at most the parent width. The height is UNSPECIFIED, so the content's
				// natural height comes out.
				int width = layoutParams.width;
				int widthMode = View.MeasureSpec.EXACTLY;
				if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
					width = parent.getWidth();
					if (width == 0) {
						throw new IllegalStateException();
					}
				} else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
					width = parent.getWidth();
					if (width == 0) {
						throw new IllegalStateException();
					}
					widthMode = View.MeasureSpec.AT_MOST;
				}
				measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			}
			height = getMeasuredHeight();
		}

		return height;
	}

}
