/*
 * Fades the layout out about eight seconds after it is constructed. A Runnable is posted through
 * postDelayed from each constructor, and it starts a fade-out through AnimationHelper only if the
 * view is not already gone or fading out. The timeout is counted from construction, not from
 * attachment or from any later show.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import fr.talrira.core.NotNull;
import fr.talrira.ui.animations.AnimationHelper;

public class ExpiringLayout extends FrameLayout {

    /**
     * Eight seconds in milliseconds, as DateUtils defines the second.
     */
    private final long          mTimeout = DateUtils.SECOND_IN_MILLIS * 8;
    private final Runnable      mRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the animation when another fade-out or a hide already happened.
            if (!AnimationHelper.isGoneOrFadingOut(ExpiringLayout.this)) {
                AnimationHelper.fadeOut(ExpiringLayout.this);
            }
        }
    };


    public ExpiringLayout(@NotNull Context context) {
        super(context);
        postDelayed(mRunnable, mTimeout);
    }

    public ExpiringLayout(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
        postDelayed(mRunnable, mTimeout);
    }

    public ExpiringLayout(@NotNull Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        postDelayed(mRunnable, mTimeout);
    }

}
