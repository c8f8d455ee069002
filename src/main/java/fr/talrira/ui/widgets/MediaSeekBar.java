/*
 * Shows playback progress for a timed media clip as a bar that grows from left to right over a
 * grey background, and mirrors the elapsed time as m:ss in an optional TextView. All drawing
 * happens in the inner drawable, which reads the shared fields mStartTime and mDuration on each
 * frame and schedules the next frame itself while a run is in progress. Callers must give a
 * duration (setDuration or resume) before start(), because a zero duration draws no bar. One
 * second after the duration is reached, the run ends on its own and the onStop callback runs.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.NotNull;

public class MediaSeekBar extends ImageView {
    /**
     * Length of a run in whole seconds; it stays 0 until setDuration accepts a value of at least
     * 1.
     */
    private int mDuration      = 0;
    /**
     * Wall-clock millisecond time at which the run began, or -1 when no run is active; draw()
     * resets it to -1 when a run ends.
     */
    private long mStartTime    = -1;
    private TextView mTextView = null;
    private Runnable mOnStop   = null;
    private int mColor         = 0xFFFF0000;

    private final Paint mPaint = new Paint();

    /**
     * Installed as the view's image in every constructor, so the view's normal redraw drives the
     * progress animation.
     */
    final Drawable mDrawable = new Drawable() {
        private final Paint mClearPaint = new Paint();
        
        {
            mClearPaint.setColor(0xFFCCCCCC);
        }

        // Posted on each animation frame during a run; invalidating the drawable leads to another
        // draw(), which posts it again, keeping the loop going.
        private final Runnable mAnimationCallback = new Runnable() {
            @Override
            public void run() {
                invalidateSelf();
            }
        };

        // Alpha and color filters are ignored; only mPaint and mClearPaint decide the colors.
        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(final ColorFilter cf) {}

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        protected boolean onLevelChange(final int level) {
            invalidateSelf();
            return super.onLevelChange(level);
        }

        @Override
        public void draw(final @NotNull Canvas canvas) {
            // The size comes from the owning view's bounds rather than the drawable's own bounds.
            final int left   = MediaSeekBar.this.getLeft();
            final int right  = MediaSeekBar.this.getRight();
            final int top    = MediaSeekBar.this.getTop();
            final int bottom = MediaSeekBar.this.getBottom();
            final int width  = right  - left;
            final int height = bottom - top;
            canvas.drawRect(0, 0, width, height, mClearPaint);

            final long t        = mStartTime;
            final int  duration = mDuration;
            if ((t > -1) && (duration > 0)) {
                // Elapsed time in fractional seconds, e.g. 2500 ms gives 2.5.
                final float n = (int)(System.currentTimeMillis() - t) / 1000.0f;
                // Past duration + 1 seconds the run ends: the start time is cleared and onStop
                // runs; the repost below still triggers one more draw, which takes the idle branch
                // and shows the total time.
                if (n > (duration + 1)) {
                    mStartTime = -1L;
                    if (mOnStop != null) {
                        mOnStop.run();
                    }
                }
                else if (n > duration) {
                    canvas.drawRect(0, 0, width, height, mPaint);
                    final int mins = duration / 60;
                    final int secs = duration % 60;
                    mTextView.setText(mins + ":" + (secs < 10 ? "0" + secs : secs));
                }
                else {
                    // Bar width is in proportion to elapsed time, e.g. width 200, n 2.5, duration
                    // 10 gives round(50.0) = 50 pixels.
                    final int w = Math.round((width * n) / duration);
                    canvas.drawRect(0, 0, w, height, mPaint);

                    // Seconds are truncated and split as m:ss with zero padding, e.g. 65.4 s gives
                    // "1:05".
                    final int mins = (int) n / 60;
                    final int secs = (int) n % 60;
                    mTextView.setText(mins + ":" + (secs < 10 ? "0" + secs : secs));
                }
                ViewCompat.postOnAnimation(MediaSeekBar.this, mAnimationCallback);
            }
            else if (mTextView != null) {
                final int mins = duration / 60;
                final int secs = duration % 60;
                mTextView.setText(mins + ":" + (secs < 10 ? "0" + secs : secs));
            }
        }
    };

    public MediaSeekBar(final @NotNull Context context) {
        super(context);
        mPaint.setColor(mColor);
        setImageDrawable(mDrawable);
    }

    public MediaSeekBar(final @NotNull Context context, final AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(mColor);
        setImageDrawable(mDrawable);
    }

    public MediaSeekBar(final @NotNull Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setColor(mColor);
        setImageDrawable(mDrawable);
    }

    /**
     * Rejects durations below one second, which would otherwise divide by zero in the bar width.
     * The TextView and callback replace any earlier ones.
     */
    public void setDuration(final int duration, final TextView textView, final Runnable onStop) {
        if (duration < 1) {
            throw new IllegalArgumentException();
        }
        mDuration = duration;
        mTextView = textView;
        mOnStop = onStop;
        mDrawable.invalidateSelf();
    }

    /**
     * Changes only the bar color; it shows up on the next draw.
     */
    public void setColor(final int argb) {
        mPaint.setColor(argb);
    }

    /**
     * Starts timing from now and triggers the first draw, which then keeps the animation loop
     * going.
     */
    public void start() {
        mStartTime = System.currentTimeMillis();
        mDrawable.setVisible(true, true);
        mDrawable.invalidateSelf();
    }

    /**
     * Resumes a run that began earlier. start() sets the start time to now, and the next line
     * overwrites it with startTime, so elapsed time is measured from the given moment.
     */
    public void resume(final long startTime, final int duration, final TextView textView,
            final Runnable onStop) {
        setDuration(duration, textView, onStop);
        start();
        mStartTime = startTime;
    }

    /**
     * Clearing the start time ends the animation loop on the next draw, which then shows the total
     * duration.
     */
    public void stop() {
        mStartTime = -1;
        mDrawable.setVisible(false, false);
        mDrawable.invalidateSelf();
    }
}
