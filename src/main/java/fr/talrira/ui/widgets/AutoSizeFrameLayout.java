/*
 * Measures a FrameLayout so that its height is RATIO times its width, deriving the missing or
 * looser side from the measure specs. The result is then passed to FrameLayout as two EXACTLY
 * specs, so children are laid out in that final box. Both sides UNSPECIFIED is rejected with
 * IllegalStateException.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import fr.talrira.core.NotNull;

public class AutoSizeFrameLayout extends FrameLayout {

    /**
     * Height divided by width; 0.8 gives a 5:4 landscape box.
     */
    private static final float RATIO = 0.8f;


    public AutoSizeFrameLayout(@NotNull Context context) {
        super(context);
    }

    public AutoSizeFrameLayout(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSizeFrameLayout(@NotNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthSpecMode == MeasureSpec.UNSPECIFIED && heightSpecMode == MeasureSpec.UNSPECIFIED) {
            throw new IllegalStateException();
        }

        int width;
        int height;
        // Example: width UNSPECIFIED, height 400 gives width 400 / 0.8 = 500.
        if (widthSpecMode == MeasureSpec.UNSPECIFIED) {
            height = heightSpecSize;
            width = (int) (heightSpecSize / RATIO);
        } else if (heightSpecMode == MeasureSpec.UNSPECIFIED) {
            width = widthSpecSize;
            // Example: width 500 gives height 400, whatever the height mode or size.
            height = (int) (widthSpecSize * RATIO);
        } else {
            if (widthSpecMode == MeasureSpec.EXACTLY) {
                if (heightSpecMode == MeasureSpec.EXACTLY) {
                    // Both sides fixed by the parent: the ratio is not applied.
                    width = widthSpecSize;
                    height = heightSpecSize;
                } else {
                    width = widthSpecSize;
                    // Example: width EXACTLY 500, height AT_MOST 300 gives height min(400, 300) =
                    // 300, breaking the ratio rather than the bound.
                    height = Math.min((int)(width * RATIO), heightSpecSize);
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                height = heightSpecSize;
                // Example: height EXACTLY 400, width AT_MOST 450 gives width min(500, 450) = 450.
                width = Math.min((int)(height / RATIO), widthSpecSize);
            } else {
                // With both sides AT_MOST the result is the largest size with the ratio that fits
                // within both bounds.
                width = Math.min(widthSpecSize, (int)(heightSpecSize / RATIO));
                // Example: bounds 500 by 300 give width min(500, 375) = 375 and height 300.
                height = (int)(width * RATIO);
            }
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

}
