/*
 * Draws a loading indicator in two phases on a custom background drawable, driven by the
 * drawable's level and by mStartTime. Below level 10000 it fills a centred circle whose radius
 * grows with the level. The first draw at level 10000 or more records the start time, fills the
 * bar, posts a StartEvent on Events.MAIN and enters the pulse phase. In that phase each frame
 * fills the bar, draws a white circle and a second coloured circle from the elapsed time, and
 * posts a callback that invalidates the drawable, repeating until stop clears the start time. All
 * three constructors build the same drawable.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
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
 * A progress bar for the listing loading
 */
public class ListingLoadBar extends View
{

    /**
     * Colour for the fill and circles, read once at construction; it must be assigned before the
     * drawable below is built, since the drawable's initializer copies it into its paint.
     */
    private final int mColor;

    /**
     * Zero means the pulse phase is off; otherwise it holds the System.currentTimeMillis value at
     * which the pulse began.
     */
    private long mStartTime;

    /**
     * Kept so stop can reset the level after the drawable is installed as background.
     */
    private Drawable mDrawable;

    public ListingLoadBar(@NotNull final Context context)
    {
        super(context);
        mColor = App.Colors.MAIN.getColor(App.get().getSource());
        mStartTime = 0;
        mDrawable = new Drawable()
        {


            // Each run invalidates the drawable, and the resulting draw posts this again, giving
            // one redraw per animation frame while the pulse lasts.
            private final Runnable mAnimationCallback = new Runnable()
            {
                @Override
                public void run()
                {
                    invalidateSelf();
                }
            };

            // Plain white paint; drawn over the coloured fill, it gives the expanding hole of the
            // pulse.
            private final Paint mClearPaint;

            private final Paint mPaint;

            {
                mClearPaint = new Paint();
                mClearPaint.setColor(Color.WHITE);
                mPaint = new Paint();
                mPaint.setColor(mColor);
            }

            // Alpha and colour filter are ignored; the bar always draws with its own two paints.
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

            // Every level change asks for a redraw, so callers only have to set the level to grow
            // the circle.
            @Override
            protected boolean onLevelChange(final int level)
            {
                invalidateSelf();
                return super.onLevelChange(level);
            }

            @Override
            public void draw(@NotNull final Canvas canvas)
            {
                // The coordinates below come from the enclosing view, not from the drawable's
                // bounds, since Drawable has no getLeft; only their differences are used, as width
                // and height.
                @SuppressWarnings("ConstantConditions") final int lvl = getLevel();
                if (mStartTime > 0)
                {
                    final int left = getLeft();
                    final int right = getRight();
                    final int top = getTop();
                    final int bottom = getBottom();
                    final int width = right - left;
                    final int height = bottom - top;
                    final int centerX = width / 2;
                    final int centerY = height / 2;
                    // Elapsed time wraps every second, so the pulse repeats with a one second
                    // period.
                    final float time = (System.currentTimeMillis() - mStartTime) % 1000f;
                    canvas.drawRect(0, 0, width, height, mPaint);
                    // The white circle grows from nothing to half the width over each second; with
                    // width 300 and time 600 its radius is 90.
                    canvas.drawCircle(centerX, centerY, ((float) width) * time / 2000f, mClearPaint);
                    // The coloured circle starts a third of a second later and grows more slowly;
                    // at width 300 and time 600 its radius is 300 * 267 / 1500, about 53.
                    if (time > 333f)
                    {
                        canvas.drawCircle(centerX, centerY, ((float) width) * (time - 333f) / 1500f, mPaint);
                    }
                    // Reposting on every pulse frame keeps the loop going until mStartTime is 0
                    // again.
                    ViewCompat.postOnAnimation(ListingLoadBar.this, mAnimationCallback);
                } else
                {
                    // Level phase: level 0 gives radius 0, and with width 400 a level of 5000
                    // gives 400 * 5000 / 20000 = 100, so level 10000 reaches half the width.
                    if (lvl < 10000)
                    {
                        final int left = getLeft();
                        final int right = getRight();
                        final int top = getTop();
                        final int bottom = getBottom();
                        final int width = right - left;
                        final int height = bottom - top;
                        final int centerX = width / 2;
                        final int centerY = height / 2;
                        canvas.drawCircle(centerX, centerY, width * lvl / 20000, mPaint);
                    } else if (lvl > 0)
                    {
                        // Setting the start time here sends the next frame down the pulse branch,
                        // so the StartEvent below is posted once per start.
                        mStartTime = System.currentTimeMillis();
                        final int left = getLeft();
                        final int right = getRight();
                        final int top = getTop();
                        final int bottom = getBottom();
                        final int width = right - left;
                        final int height = bottom - top;
                        canvas.drawRect(0, 0, width, height, mPaint);
                        ViewCompat.postOnAnimation(ListingLoadBar.this, mAnimationCallback);
                        Events.MAIN.post(new StartEvent(ListingLoadBar.this));
                    }
                }
            }
        };
        // Installing it as background makes this view the drawable's callback, which is what lets
        // invalidateSelf redraw the view.
        setBackgroundDrawable(mDrawable);
    }

    /**
     * Same set-up as the one-argument constructor, for inflation from XML attributes.
     */
    public ListingLoadBar(@NotNull final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        mColor = App.Colors.MAIN.getColor(App.get().getSource());
        mStartTime = 0;
        // A copy of the drawable above; a change to the animation has to be made in every
        // constructor to keep them alike.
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
                if (mStartTime > 0)
                {
                    final int left = getLeft();
                    final int right = getRight();
                    final int top = getTop();
                    final int bottom = getBottom();
                    final int width = right - left;
                    final int height = bottom - top;
                    final int centerX = width / 2;
                    final int centerY = height / 2;
                    // Pulse math matches the first constructor: at time 900 with width 200, the
                    // white radius is 90 and the coloured one about 76.
                    final float time = (System.currentTimeMillis() - mStartTime) % 1000f;
                    canvas.drawRect(0, 0, width, height, mPaint);
                    canvas.drawCircle(centerX, centerY, ((float) width) * time / 2000f, mClearPaint);
                    if (time > 333f)
                    {
                        canvas.drawCircle(centerX, centerY, ((float) width) * (time - 333f) / 1500f, mPaint);
                    }
                    ViewCompat.postOnAnimation(ListingLoadBar.this, mAnimationCallback);
                } else
                {
                    if (lvl < 10000)
                    {
                        final int left = getLeft();
                        final int right = getRight();
                        final int top = getTop();
                        final int bottom = getBottom();
                        final int width = right - left;
                        final int height = bottom - top;
                        final int centerX = width / 2;
                        final int centerY = height / 2;
                        // With width 200 and level 2500, integer division gives a radius of 25.
                        canvas.drawCircle(centerX, centerY, width * lvl / 20000, mPaint);
                    } else if (lvl > 0)
                    {
                        mStartTime = System.currentTimeMillis();
                        final int left = getLeft();
                        final int right = getRight();
                        final int top = getTop();
                        final int bottom = getBottom();
                        final int width = right - left;
                        final int height = bottom - top;
                        canvas.drawRect(0, 0, width, height, mPaint);
                        ViewCompat.postOnAnimation(ListingLoadBar.this, mAnimationCallback);
                        // Posted during the draw of the first full-level frame.
                        Events.MAIN.post(new StartEvent(ListingLoadBar.this));
                    }
                }
            }
        };
        setBackgroundDrawable(mDrawable);
    }

    /**
     * Takes a default style attribute; the rest matches the other two constructors.
     */
    public ListingLoadBar(@NotNull final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        mColor = App.Colors.MAIN.getColor(App.get().getSource());
        mStartTime = 0;
        // Third copy of the drawable; its level and pulse phases behave as described for the
        // first.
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
                if (mStartTime > 0)
                {
                    final int left = getLeft();
                    final int right = getRight();
                    final int top = getTop();
                    final int bottom = getBottom();
                    final int width = right - left;
                    final int height = bottom - top;
                    final int centerX = width / 2;
                    final int centerY = height / 2;
                    final float time = (System.currentTimeMillis() - mStartTime) % 1000f;
                    canvas.drawRect(0, 0, width, height, mPaint);
                    canvas.drawCircle(centerX, centerY, ((float) width) * time / 2000f, mClearPaint);
                    if (time > 333f)
                    {
                        canvas.drawCircle(centerX, centerY, ((float) width) * (time - 333f) / 1500f, mPaint);
                    }
                    ViewCompat.postOnAnimation(ListingLoadBar.this, mAnimationCallback);
                } else
                {
                    if (lvl < 10000)
                    {
                        final int left = getLeft();
                        final int right = getRight();
                        final int top = getTop();
                        final int bottom = getBottom();
                        final int width = right - left;
                        final int height = bottom - top;
                        final int centerX = width / 2;
                        final int centerY = height / 2;
                        canvas.drawCircle(centerX, centerY, width * lvl / 20000, mPaint);
                    } else if (lvl > 0)
                    {
                        // From here the pulse runs until stop; setting the level again does not
                        // leave it, since the pulse branch is tested first.
                        mStartTime = System.currentTimeMillis();
                        final int left = getLeft();
                        final int right = getRight();
                        final int top = getTop();
                        final int bottom = getBottom();
                        final int width = right - left;
                        final int height = bottom - top;
                        canvas.drawRect(0, 0, width, height, mPaint);
                        ViewCompat.postOnAnimation(ListingLoadBar.this, mAnimationCallback);
                        Events.MAIN.post(new StartEvent(ListingLoadBar.this));
                    }
                }
            }
        };
        setBackgroundDrawable(mDrawable);
    }

    /**
     * Stops the loading bar refresh drawing
     */
    public void stop()
    {
        // Clears the start time and resets the level, so the frame already posted redraws an empty
        // bar and does not start the pulse again.
        mStartTime = 0;
        mDrawable.setLevel(0);
    }

    /**
     * An event sent when the bar starts
     */
    public static final class StartEvent implements Events.Event
    {
        /**
         * Loading bar
         */
        public final ListingLoadBar loadBar;

        /**
         * Private, so only the bar's own drawable creates it; it carries the bar so a subscriber
         * can tell which instance started.
         */
        private StartEvent(@NotNull final ListingLoadBar loadBar)
        {
            this.loadBar = loadBar;
        }
    }
}
