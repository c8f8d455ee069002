/*
 * Draws a load indicator as the view's background drawable in two modes. While mStartTime is zero,
 * the drawable's level (0–10000) sets the radius of a growing black circle. Once mStartTime is
 * set, a repeating ring animation runs, and each frame posts another invalidation. The animation
 * starts through onAttached when the view reaches the window. It stops when the view leaves the
 * window, or when instance state is saved. In the save case, a window focus listener restarts it
 * when the activity's window regains focus. mAttached makes sure onAttached and onDetached
 * alternate.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.core.NotNull;
import fr.talrira.ui.activities.AbstractActivity;

public class IntermediateLoadBar extends View {
    private final int mColor = Color.BLACK;
    /**
     * Zero means not animating; any other value is the time in milliseconds that the current
     * animation cycle started from.
     */
    private long mStartTime = 0;

    private Drawable mDrawable = new Drawable() {
        private final Paint mPaint;
        private final Paint mClearPaint = new Paint();

        private final Runnable mAnimationCallback = new Runnable() {
            @Override
            public void run() {
                invalidateSelf();
            }
        };


        {
            // Runs after the View constructor, so any plain-colour background from attrs sets the
            // clearing colour; otherwise it is white.
            final Drawable bg = getBackground();
            if (bg instanceof ColorDrawable) {
                mClearPaint.setColor(((ColorDrawable) bg).getColor());
            }
            else {
                mClearPaint.setColor(Color.WHITE);
            }
            mPaint = new Paint();
            mPaint.setColor(mColor);
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        protected boolean onLevelChange(int level) {
            invalidateSelf();
            return super.onLevelChange(level);
        }

        @Override
        public void draw(final @NotNull Canvas canvas) {
            final int level = getLevel();
            if (mStartTime > 0) {
                final int left = getLeft();
                final int right = getRight();
                final int top = getTop();
                final int bottom = getBottom();
                final int width = right - left;
                final int height = bottom - top;
                final int x = width / 2;
                final int y = height / 2;

                final float half = 1000;
                // k cycles 0–999 ms. At k = 500 the cleared circle has a radius of width/4. Past k
                // = 333 an inner black circle grows; at k = 999 its radius is width·666/1500,
                // about 0.44·width.
                final float k = (System.currentTimeMillis() - mStartTime) % half;
                canvas.drawRect(0, 0, width, height, mPaint);
                canvas.drawCircle(x, y, width * k / (half * 2), mClearPaint);
                if (k > 666 / 2) {
                    canvas.drawCircle(x, y, width * (k - 666 / 2) / (half * 1.5f), mPaint);
                }
                // Re-posting every frame keeps the animation going until stop() sets mStartTime to
                // zero.
                ViewCompat.postOnAnimation(IntermediateLoadBar.this, mAnimationCallback);
            }
            else if (level < 10000) {
                final int left = getLeft();
                final int right = getRight();
                final int top = getTop();
                final int bottom = getBottom();
                final int width = right - left;
                final int height = bottom - top;
                final int x = width / 2;
                final int y = height / 2;

                // Radius grows with level; at level 5000 it is width/4, reaching width/2 near
                // 10000.
                canvas.drawCircle(x, y, width * level / 20000, mPaint);
            }
            else if (level > 0) {
                // When the level reaches full and mStartTime is zero, the level mode hands over to
                // the animation. The next frame then takes the first branch.
                mStartTime = System.currentTimeMillis();

                final int left = getLeft();
                final int right = getRight();
                final int top = getTop();
                final int bottom = getBottom();
                final int width = right - left;
                final int height = bottom - top;

                canvas.drawRect(0, 0, width, height, mPaint);
                ViewCompat.postOnAnimation(IntermediateLoadBar.this, mAnimationCallback);
            }
        }
    };

    public IntermediateLoadBar(final @NotNull Context context) {
        super(context);
        setBackgroundDrawable(mDrawable);
    }

    public IntermediateLoadBar(final @NotNull Context context, final AttributeSet attrs) {
        super(context, attrs);
        setBackgroundDrawable(mDrawable);
    }

    public IntermediateLoadBar(final @NotNull Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundDrawable(mDrawable);
    }

    private void start() {
        mStartTime = System.currentTimeMillis();
        mDrawable.invalidateSelf();
    }

    private void stop() {
        mStartTime = 0;
    }

    protected void onAttached() {
        start();
    }

    protected void onDetached() {
        stop();
    }

    private boolean mAttached = false;

    protected final boolean isAttached() {
        return mAttached;
    }

    /**
     * Removes itself on the first focus gain so that onAttached runs just once per save/restore
     * round.
     */
    private AbstractActivity.WindowFocusListener mListener = new AbstractActivity.WindowFocusListener() {
        @Override
        public void onWindowFocusChanged(final boolean hasFocus) {
            if (hasFocus) {
                getActivity().removeWindowFocusListener(this);
                if (!mAttached) {
                    mAttached = true;
                    onAttached();
                }
            }
        }
    };

    /**
     * Only one level of ContextWrapper is unwrapped; any other kind of context throws.
     */
    private @NotNull AbstractActivity getActivity() {
        Context context = getContext();
        if (context instanceof AbstractActivity) {
            context = (AbstractActivity) context;
        }
        else if (context instanceof ContextWrapper) {
            context = (AbstractActivity) ((ContextWrapper) context).getBaseContext();
        }
        else {
            throw new RuntimeException();
        }
        return (AbstractActivity) context;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable result = super.onSaveInstanceState();
        // Edit mode skips the activity lookup, which throws for contexts that are not activities.
        // Saving state pauses the animation until the window regains focus.
        if (!isInEditMode()) {
            if (mAttached) {
                mAttached = false;
                onDetached();
                getActivity().addWindowFocusListener(mListener);
            }
        }
        return result;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            // Unregistering first means a pending focus listener cannot restart the animation
            // after the view has left the window.
            getActivity().removeWindowFocusListener(mListener);
            if (mAttached) {
                mAttached = false;
                onDetached();
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttached && !isInEditMode()) {
            // Clears any pending focus listener, because reattachment already restarts the
            // animation.
            getActivity().removeWindowFocusListener(mListener);
            mAttached = true;
            onAttached();
        }
    }
}
