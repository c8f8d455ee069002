/*
 * Draws an update indicator on a custom background drawable whose appearance depends on mStartTime
 * and on the drawable's level. While the pulse runs it fills the bar and draws expanding white and
 * coloured circles each frame, reposting an invalidate callback. Otherwise a level below 10000
 * draws a centred circle sized by the level, and the first draw at full level starts the pulse and
 * posts a StartEvent on Events.MAIN. start enters the pulse at once without the level phase or the
 * event, stop ends it, and isRunning reports it. All three constructors build the same drawable.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;

/**
 * Marker of the progress for the listing update
 */
public class ListingUpdateBar extends View
{

    /**
     * Main colour, or plain red when shown in a layout editor, where isInEditMode is true.
     */
    private final int mColor;

    /**
     * Zero while idle; otherwise the System.currentTimeMillis value at which the pulse began,
     * tested by draw and isRunning.
     */
    private long mStartTime;

    /**
     * Kept so start and stop can invalidate it or reset its level.
     */
    private Drawable mDrawable;

    public ListingUpdateBar(@NotNull final Context context)
    {
        super(context);
        @NotNull final Resources resources = getResources();
        assert resources != null;
        // The edit-mode branch picks a fixed colour instead of calling into App.
        if (isInEditMode())
        {
            mColor = Color.RED;
        } else
        {
            mColor = App.Colors.MAIN.getColor(App.get().getSource());
        }
        mStartTime = 0;
        mDrawable = new Drawable()
        {

            // Each run invalidates the drawable; draw posts it again while the pulse lasts, so the
            // redraws follow the animation frames.
            private final Runnable mAnimationCallback = new Runnable()
            {
                @Override
                public void run()
                {
                    invalidateSelf();
                }
            };

            // White paint drawn over the coloured fill to form the expanding hole.
            private final Paint mClearPaint;

            private final Paint mPaint;

            {
                mClearPaint = new Paint();
                mClearPaint.setColor(Color.WHITE);
                mPaint = new Paint();
                mPaint.setColor(mColor);
            }

            // Alpha and colour filter requests are ignored.
            @Override
            public void setAlpha(final int alpha)
            {
            }

            @Override
            public void setColorFilter(final ColorFilter cf)
            {
            }

            @Override
            public int getOpacity()
            {
                return PixelFormat.TRANSLUCENT;
            }

            // Redraws on every level change so a caller only needs to set the level.
            @Override
            protected boolean onLevelChange(final int level)
            {
                invalidateSelf();
                return super.onLevelChange(level);
            }

            @Override
            public void draw(@NotNull final Canvas canvas)
            {
                @SuppressWarnings("ConstantConditions") final int lvl = getLevel();
                // Width and height come from the enclosing view's position in its parent; Drawable
                // itself has no getLeft.
                final int left = getLeft();
                final int right = getRight();
                final int top = getTop();
                final int bottom = getBottom();
                final int width = right - left;
                final int height = bottom - top;
                // The pulse branch is tested first, so once started the level no longer changes
                // what is drawn.
                if (mStartTime > 0)
                {
                    final int centerX = width / 2;
                    final int centerY = height / 2;
                    // Elapsed milliseconds modulo 1000 repeat the pulse each second; after 2500
                    // ms, time is 500.
                    final float time = (System.currentTimeMillis() - mStartTime) % 1000f;
                    canvas.drawRect(0, 0, width, height, mPaint);
                    // With width 400 and time 500 the white radius is 400 * 500 / 2000 = 100.
                    canvas.drawCircle(centerX, centerY, ((float) width) * time / 2000f, mClearPaint);
                    if (time > 333f)
                    {
                        // The coloured circle appears after 333 ms; at width 400 and time 500 its
                        // radius is 400 * 167 / 1500, about 45.
                        canvas.drawCircle(centerX, centerY, ((float) width) * (time - 333f) / 1500f, mPaint);
                    }
                    // Posting here keeps the loop alive until mStartTime is set back to 0.
                    ViewCompat.postOnAnimation(ListingUpdateBar.this, mAnimationCallback);
                } else if (lvl < 10000)
                {
                    final int centerX = width / 2;
                    final int centerY = height / 2;
                    // Radius is width * level / 20000, so a full level of 10000 spans the whole
                    // width; width 400 at level 7500 gives 150.
                    canvas.drawCircle(centerX, centerY, width * lvl / 20000, mPaint);
                } else if (lvl > 0)
                {
                    // Recording the start time moves later frames to the pulse branch, so the
                    // event below goes out once per start.
                    mStartTime = System.currentTimeMillis();
                    canvas.drawRect(0, 0, width, height, mPaint);
                    ViewCompat.postOnAnimation(ListingUpdateBar.this, mAnimationCallback);
                    Events.MAIN.post(new StartEvent(ListingUpdateBar.this));
                }
            }
        };
        // As background, the drawable has this view as its callback, so invalidateSelf reaches the
        // view.
        setBackgroundDrawable(mDrawable);
    }

    /**
     * XML constructor; same set-up as the one-argument form.
     */
    public ListingUpdateBar(@NotNull final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        @NotNull final Resources resources = getResources();
        assert resources != null;
        if (isInEditMode())
        {
            mColor = Color.RED;
        } else
        {
            mColor = App.Colors.MAIN.getColor(App.get().getSource());
        }
        mStartTime = 0;
        // A copy of the first drawable; animation changes have to be repeated in every
        // constructor.
        mDrawable = new Drawable()
        {

            private final Runnable mAnimationCallback = new Runnable()
            {
                @Override
                public void run()
                {
                    invalidateSelf();
                }
            };

            private final Paint mClearPaint;

            private final Paint mPaint;

            {
                mClearPaint = new Paint();
                mClearPaint.setColor(Color.WHITE);
                mPaint = new Paint();
                mPaint.setColor(mColor);
            }

            @Override
            public void setAlpha(final int alpha)
            {
            }

            @Override
            public void setColorFilter(final ColorFilter cf)
            {
            }

            @Override
            public int getOpacity()
            {
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            protected boolean onLevelChange(final int level)
            {
                invalidateSelf();
                return super.onLevelChange(level);
            }

            @Override
            public void draw(@NotNull final Canvas canvas)
            {
                @SuppressWarnings("ConstantConditions") final int lvl = getLevel();
                final int left = getLeft();
                final int right = getRight();
                final int top = getTop();
                final int bottom = getBottom();
                final int width = right - left;
                final int height = bottom - top;
                if (mStartTime > 0)
                {
                    final int centerX = width / 2;
                    final int centerY = height / 2;
                    final float time = (System.currentTimeMillis() - mStartTime) % 1000f;
                    canvas.drawRect(0, 0, width, height, mPaint);
                    canvas.drawCircle(centerX, centerY, ((float) width) * time / 2000f, mClearPaint);
                    if (time > 333f)
                    {
                        canvas.drawCircle(centerX, centerY, ((float) width) * (time - 333f) / 1500f, mPaint);
                    }
                    ViewCompat.postOnAnimation(ListingUpdateBar.this, mAnimationCallback);
                } else if (lvl < 10000)
                {
                    final int centerX = width / 2;
                    final int centerY = height / 2;
                    // Integer math: width 200 at level 1000 gives a radius of 10.
                    canvas.drawCircle(centerX, centerY, width * lvl / 20000, mPaint);
                } else if (lvl > 0)
                {
                    mStartTime = System.currentTimeMillis();
                    canvas.drawRect(0, 0, width, height, mPaint);
                    ViewCompat.postOnAnimation(ListingUpdateBar.this, mAnimationCallback);
                    // The event reaches subscribers from inside the draw of the first full-level
                    // frame.
                    Events.MAIN.post(new StartEvent(ListingUpdateBar.this));
                }
            }
        };
        setBackgroundDrawable(mDrawable);
    }

    /**
     * Takes a default style attribute; otherwise as the other constructors.
     */
    public ListingUpdateBar(@NotNull final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        @NotNull final Resources resources = getResources();
        assert resources != null;
        if (isInEditMode())
        {
            mColor = Color.RED;
        } else
        {
            mColor = App.Colors.MAIN.getColor(App.get().getSource());
        }
        mStartTime = 0;
        // Third copy of the same drawable and phases.
        mDrawable = new Drawable()
        {


            private final Runnable mAnimationCallback = new Runnable()
            {
                @Override
                public void run()
                {
                    invalidateSelf();
                }
            };

            private final Paint mClearPaint;

            private final Paint mPaint;

            {
                mClearPaint = new Paint();
                mClearPaint.setColor(Color.WHITE);
                mPaint = new Paint();
                mPaint.setColor(mColor);
            }

            @Override
            public void setAlpha(final int alpha)
            {
            }

            @Override
            public void setColorFilter(final ColorFilter cf)
            {
            }

            @Override
            public int getOpacity()
            {
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            protected boolean onLevelChange(final int level)
            {
                invalidateSelf();
                return super.onLevelChange(level);
            }

            @Override
            public void draw(@NotNull final Canvas canvas)
            {
                @SuppressWarnings("ConstantConditions") final int lvl = getLevel();
                final int left = getLeft();
                final int right = getRight();
                final int top = getTop();
                final int bottom = getBottom();
                final int width = right - left;
                final int height = bottom - top;
                if (mStartTime > 0)
                {
                    final int centerX = width / 2;
                    final int centerY = height / 2;
                    final float time = (System.currentTimeMillis() - mStartTime) % 1000f;
                    canvas.drawRect(0, 0, width, height, mPaint);
                    canvas.drawCircle(centerX, centerY, ((float) width) * time / 2000f, mClearPaint);
                    if (time > 333f)
                    {
                        canvas.drawCircle(centerX, centerY, ((float) width) * (time - 333f) / 1500f, mPaint);
                    }
                    ViewCompat.postOnAnimation(ListingUpdateBar.this, mAnimationCallback);
                } else if (lvl < 10000)
                {
                    final int centerX = width / 2;
                    final int centerY = height / 2;
                    canvas.drawCircle(centerX, centerY, width * lvl / 20000, mPaint);
                } else if (lvl > 0)
                {
                    mStartTime = System.currentTimeMillis();
                    canvas.drawRect(0, 0, width, height, mPaint);
                    ViewCompat.postOnAnimation(ListingUpdateBar.this, mAnimationCallback);
                    Events.MAIN.post(new StartEvent(ListingUpdateBar.this));
                }
            }
        };
        setBackgroundDrawable(mDrawable);
    }

    /**
     * Starts the ListingUpdateBar refresh drawing
     */
    public void start()
    {
        // Starting directly skips the level circle and posts no StartEvent, unlike reaching a full
        // level.
        mStartTime = System.currentTimeMillis();
        // The invalidate draws the first pulse frame, which then keeps reposting itself.
        mDrawable.invalidateSelf();
    }

    /**
     * Stops the ListingUpdateBar refresh drawing
     */
    public void stop()
    {
        // Clears the start time. A full level is reset to zero, so the already posted frame does
        // not restart the pulse or post a StartEvent.
        mStartTime = 0;
        // A level below full is kept, so after stop the level circle of that size is drawn again.
        if (mDrawable.getLevel() >= 10000)
        {
            mDrawable.setLevel(0);
        }
    }

    /**
     * Indicates if the view is currently animating
     *
     * @return true if the view is currently animating
     */
    public boolean isRunning()
    {
        // True only between a start, whether by start or by a full level, and the next stop.
        return mStartTime > 0;
    }

    /**
     * Start event sent on view refresh start
     */
    public static final class StartEvent implements Events.Event
    {

        /**
         * Update bar that initiated the event
         */
        public final ListingUpdateBar updateBar;

        /**
         * Private, so only this bar's drawable builds the event; it carries the bar that started.
         */
        private StartEvent(@NotNull final ListingUpdateBar updateBar)
        {
            this.updateBar = updateBar;
        }
    }
}
