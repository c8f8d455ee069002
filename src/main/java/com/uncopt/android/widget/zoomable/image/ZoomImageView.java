/*
 * Extends ImageView so a drawable can be panned, pinch-zoomed, double-tap-zoomed, flung and turned
 * in quarter steps, by composing two matrices. mBaseMatrix fits the drawable into the padded view
 * for the chosen scale type, and mMatrix collects the user's transforms on top of it.
 * getDrawMatrix joins them after checkBounds shifts mMatrix so the image stays aligned or covers
 * the view, and the result goes to setImageMatrix. Touches reach an inner GestureDetector through
 * a listener installed on attach; it drives drags, pinches, Flinger momentum scrolls and Scaler
 * zoom animations, and rebuilds the base matrix when layout bounds change. mDisplayRect, mValues
 * and mScales are scratch fields shared by many methods, so each result must be read before the
 * next call.
 */
package com.uncopt.android.widget.zoomable.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.OverScroller;
import org.jetbrains.annotations.NotNull;

/**
 * 支持缩放、移动及旋转的ImageView
 */
public class ZoomImageView extends ImageView {

    /**
     * Base lower zoom factor: setupBaseMatrix multiplies or divides it by the fit ratios to get
     * mMinScale, and before any setup it is the lower limit directly.
     */
    private static final float RMIN = 0.5f;//缩放的倍数
    /**
     * Base upper zoom factor, turned into mMaxScale by setupBaseMatrix using the fit ratios and
     * getSampleSize.
     */
    private static final float RMAX = 3.0f;//缩放的倍数
    /**
     * Mask and shift that pull the pointer index out of a packed action code; see getPointerIndex.
     */
    private static int ACTION_POINTER_INDEX_MASK = 0xff00;
    private static int ACTION_POINTER_INDEX_SHIFT = 8;
    /**
     * Scale type the caller asked for, never MATRIX (that maps to FIT_CENTER); while a drawable is
     * shown the superclass is set to MATRIX, so this field alone picks the fitting in
     * setupBaseMatrix and checkBounds.
     */
    private ImageView.ScaleType mScaleType;
    private float mMinScale = RMIN;
    private float mMaxScale = RMAX;
    /**
     * Last view bounds seen by onGlobalLayout, kept so an unchanged layout does not rebuild the
     * base matrix.
     */
    private int mLeft = 0;
    private int mRight = 0;
    private int mTop = 0;
    private int mBottom = 0;
    /**
     * Null until onAttachedToWindow, which is why the scroll and touch paths test it first.
     */
    private GestureDetector mGestureDetector = null;
    /**
     * Output of mapRect: drawable bounds in content coordinates, overwritten by every mapRect
     * call.
     */
    protected final RectF mDisplayRect = new RectF();
    /**
     * Fits the drawable to the padded view; rebuilt only by setupBaseMatrix.
     */
    protected final Matrix mBaseMatrix = new Matrix();
    /**
     * Base matrix followed by mMatrix; getDrawMatrix recomputes it, so it is never up to date
     * between calls.
     */
    protected final Matrix mDrawMatrix = new Matrix();
    /**
     * User pan, zoom and rotation, post-concatenated after the base, so its pivots and offsets are
     * in view content coordinates and it survives base matrix rebuilds.
     */
    protected final Matrix mMatrix = new Matrix();
    /**
     * Scratch arrays; getScales returns mScales itself, so its two values change on the next call.
     */
    protected final float[] mValues = new float[9];
    protected final float[] mScales = new float[2];
    /**
     * Angle tracked by rotate, cycling 0, 90, 180, -90 (the same orientation as 270).
     */
    protected float mRotation = 0;
    /**
     * Pixels moved per unit of scroll axis; a field initializer runs after the superclass
     * constructor, so getContext already has a value here.
     */
    private final float MOUSE_SCROLL_DISTANCE = ViewConfiguration.get(getContext()).getScaledPagingTouchSlop();

    /**
     * Each constructor ends in init, which runs after the superclass constructor and the field
     * initializers.
     */
    public ZoomImageView(@NotNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ZoomImageView(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomImageView(@NotNull Context context) {
        super(context);
        init();
    }

    /**
     * Hook run after every matrix change; animating is true for drags, pinches, flings and zoom
     * animations, and false for layout, rotation and scale type changes.
     */
    protected void onBoundsChanged(boolean animating) {}

    /**
     * Limits are relative to the base matrix, that is, compared with getScale, which reads mMatrix
     * only.
     */
    protected float getMinScale() {
        return mMinScale;
    }

    protected float getMaxScale() {
        return mMaxScale;
    }

    /**
     * Null is ignored, and MATRIX is stored as FIT_CENTER because the view itself needs the
     * superclass in MATRIX mode. With a drawable, the base matrix is rebuilt at once only if the
     * view is already laid out (width and height above zero); otherwise onGlobalLayout does it
     * later. Without a drawable the requested type, even MATRIX, goes straight to the superclass.
     */
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != null) {
            mScaleType = scaleType == ScaleType.MATRIX ? ScaleType.FIT_CENTER : scaleType;
            if (zoomableDrawable() != null) {
                super.setScaleType(ScaleType.MATRIX);
                int w = getWidth();
                int h = getHeight();
                if (w > 0 && h > 0) {
                    setupBaseMatrix(w, h);
                    setImageMatrix(getDrawMatrix());
                    onBoundsChanged(false);
                }
            } else {
                super.setScaleType(scaleType);
            }
        }
    }

    /**
     * Saves view state and, if no scale type has been stored yet, adopts the superclass's current
     * one so the switches on mScaleType always have a value after construction.
     */
    private void init() {
        setSaveEnabled(true);
        if (mScaleType == null) setScaleType(getScaleType());
    }

    /**
     * Each call adds a quarter turn about the centre of the image as drawn.
     * mapRect(getDrawMatrix()) runs first so the pivot reflects the bounds-corrected position.
     * From 180 the matrix gets -270, the same turn as +90, while the tracked angle wraps to -90 so
     * it stays in -90..180; any other stored angle just gains 90. The final getDrawMatrix
     * re-centres the turned image.
     */
    public void rotate() {
        final float oldRotation = mRotation;
        mapRect(getDrawMatrix());
        final RectF displayRect = mDisplayRect;
        if (oldRotation == 180) {
            mRotation = -90;
            mMatrix.postRotate(-270, displayRect.centerX(), displayRect.centerY());
        } else if (oldRotation == 90) {
            mRotation = 180;
            mMatrix.postRotate(90, displayRect.centerX(), displayRect.centerY());
        } else if (oldRotation == 0) {
            mRotation = 90;
            mMatrix.postRotate(90, displayRect.centerX(), displayRect.centerY());
        } else if (oldRotation == -90) {
            mRotation = 0;
            mMatrix.postRotate(90, displayRect.centerX(), displayRect.centerY());
        } else {
            mRotation += 90;
            mMatrix.postRotate(90, displayRect.centerX(), displayRect.centerY());
        }
        setImageMatrix(getDrawMatrix());
        onBoundsChanged(false);
    }

    /**
     * Re-applying the stored scale type rebuilds the base matrix for the new drawable's size;
     * mMatrix is not reset here, so the current zoom, pan and rotation carry over.
     */
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setScaleType(mScaleType);
    }

    /**
     * Reads only the two diagonal entries of the given matrix into the shared mScales array.
     */
    private float[] getScales(@NotNull final Matrix matrix) {
        matrix.getValues(mValues);
        mScales[0] = mValues[Matrix.MSCALE_X];
        mScales[1] = mValues[Matrix.MSCALE_Y];
        return mScales;
    }

    /**
     * After a quarter turn a uniform scale s moves into the skew entries: scale 2 turned 90
     * degrees gives MSCALE_X 0 and MSKEW_X -2, so the absolute skew returns 2. At 0 or 180 the
     * diagonal holds s or -s, which abs also maps to s; -90 % 180 is -90, so that angle uses the
     * skew entry as well.
     */
    private float getScale() {
        mMatrix.getValues(mValues);
        return Math.abs(mValues[(mRotation % 180) == 0f ? Matrix.MSCALE_X : Matrix.MSKEW_X]);
    }

    /**
     * Mouse-wheel or trackpad scrolling pans through the same onDrag path as a touch drag, each
     * axis unit moving MOUSE_SCROLL_DISTANCE pixels; other generic events, or any before attach,
     * go to the superclass.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public boolean onGenericMotionEvent(@NotNull MotionEvent event) {
        boolean handled;
        if ((mGestureDetector != null) && (event.getAction() == MotionEvent.ACTION_SCROLL)) {
            float dx = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
            float dy = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            mGestureDetector.onDrag(dx * MOUSE_SCROLL_DISTANCE, dy * MOUSE_SCROLL_DISTANCE);
            handled = true;
        } else {
            handled = super.onGenericMotionEvent(event);
        }
        return handled;
    }

    @NotNull
    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    /*Implement all gestures*/
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final Context context = getContext();
        assert context != null;
        mGestureDetector = new GestureDetector(context);
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(@NotNull View v, @NotNull MotionEvent event) {
                boolean handled = zoomableDrawable() != null && mGestureDetector != null;
                if (handled) {
                    handled = mGestureDetector.onTouchEvent(event);
                }
                return handled;
            }
        });
        ViewTreeObserver observer = getViewTreeObserver();
        assert observer != null;
        observer.addOnGlobalLayoutListener(mGestureDetector);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters the layout callback only while the observer is alive, then stops animations
        // and frees the velocity tracker; the detector object stays but is not reused, since the
        // next attach builds a new one.
        ViewTreeObserver observer = getViewTreeObserver();
        if ((observer != null) && observer.isAlive()) {
            observer.removeGlobalOnLayoutListener(mGestureDetector);
        }
        mGestureDetector.recycle();
        super.onDetachedFromWindow();
    }

    /**
     * Hook for subclasses: the intrinsic size of whatever drawable this returns drives all
     * fitting, bounds and fling geometry, and null disables touch handling.
     */
    protected Drawable zoomableDrawable() {
        return getDrawable();
    }

    /**
     * Multiplier on the upper zoom limit in every fitting case; a subclass returning 2 doubles
     * mMaxScale.
     */
    protected int getSampleSize() {
        return 1;
    }

    /**
     * w and h include padding, so the inner size is derived first. rw and rh are the per-axis
     * ratios of view to drawable; min fits the whole drawable, max fills the view. Example: a
     * 1000x500 view with a 500x500 drawable gives rw 2, rh 1, min 1, max 2. Each case sets the
     * base transform and derives limits for mMatrix by dividing by the base scale, since mMatrix
     * scales on top of it.
     */
    private void setupBaseMatrix(float w, float h) {
        mBaseMatrix.reset();
        Drawable d = zoomableDrawable();
        if (d != null) {
            float vw = w - getPaddingLeft() - getPaddingRight();
            float vh = h - getPaddingTop() - getPaddingBottom();
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            float rw = vw / dw;
            float rh = vh / dh;
            float min = Math.min(rw, rh);
            float max = Math.max(rw, rh);
            int sample = getSampleSize();
            switch (mScaleType) {
                // No scaling, only centring; in the example the limits become 0.5 (min is not
                // below 1) and 3*2*1 = 6.
                case CENTER:
                    mBaseMatrix.postTranslate((vw - dw) / 2, (vh - dh) / 2);
                    mMinScale = (min < 1.0) ? ((RMIN * min)) : (RMIN);
                    mMaxScale = (max > 1.0f) ? (RMAX * max * sample) : (RMAX * sample);
                    break;
                // Scales by max to cover the view; in the example base 2 with offset (0, -250),
                // mMinScale 0.5/2 = 0.25 and mMaxScale 3, so the overall range is 0.5x to 6x of
                // intrinsic size.
                case CENTER_CROP:
                    mBaseMatrix.postScale(max, max);
                    mBaseMatrix.postTranslate((vw - (dw * max)) / 2, (vh - (dh * max)) / 2);
                    mMinScale = (min < 1.0) ? ((RMIN * min) / max) : (RMIN / max);
                    mMaxScale = (max > 1.0f) ? (RMAX * sample) : (RMAX * sample / max);
                    break;
                // Scales by min to show the whole drawable, even when min exceeds 1; in the
                // example base 1 with offset (250, 0), limits 0.5 and 3*2/1 = 6.
                case CENTER_INSIDE:
                    mBaseMatrix.postScale(min, min);
                    mBaseMatrix.postTranslate((vw - (dw * min)) / 2, (vh - (dh * min)) / 2);
                    mMinScale = (min < 1.0f) ? (RMIN) : (RMIN / min);
                    mMaxScale = (max > 1.0f) ? (RMAX * max * sample / min) : (RMAX * sample / min);
                    break;
                // FILL stretches each axis separately, so the smaller and larger base scales
                // divide the limits; in the example scales 2 and 1 give limits 0.5/1 = 0.5 and
                // 3*2/2 = 3.
                case FIT_XY:
                    @NotNull final RectF drawableRect = new RectF(0, 0, dw, dh);
                    @NotNull final RectF viewRect = new RectF(0, 0, vw, vh);
                    mBaseMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.FILL);
                    mBaseMatrix.getValues(mValues);
                    final float scalex = mValues[Matrix.MSCALE_X];
                    final float scaley = mValues[Matrix.MSCALE_Y];
                    final float minScale = Math.min(scalex, scaley);
                    final float maxScale = Math.max(scalex, scaley);
                    mMinScale = (min < 1.0f) ? (RMIN * min / minScale) : (RMIN / minScale);
                    mMaxScale = (max > 1.0f) ? (RMAX * max * sample / maxScale) : (RMAX * sample / maxScale);
                    break;
                // Same limit rule as FIT_XY, with uniform scaling aligned to the top-left.
                case FIT_START:
                    @NotNull final RectF drawableRect1 = new RectF(0, 0, dw, dh);
                    @NotNull final RectF viewRect1 = new RectF(0, 0, vw, vh);
                    mBaseMatrix.setRectToRect(drawableRect1, viewRect1, Matrix.ScaleToFit.START);
                    mBaseMatrix.getValues(mValues);
                    final float scalex1 = mValues[Matrix.MSCALE_X];
                    final float scaley1 = mValues[Matrix.MSCALE_Y];
                    final float minScale1 = Math.min(scalex1, scaley1);
                    final float maxScale1 = Math.max(scalex1, scaley1);
                    mMinScale = (min < 1.0f) ? (RMIN * min / minScale1) : (RMIN / minScale1);
                    mMaxScale = (max > 1.0f) ? (RMAX * max * sample / maxScale1) : (RMAX * sample / maxScale1);
                    break;
                // Same limit rule, with uniform scaling aligned to the bottom-right.
                case FIT_END:
                    @NotNull final RectF drawableRect2 = new RectF(0, 0, dw, dh);
                    @NotNull final RectF viewRect2 = new RectF(0, 0, vw, vh);
                    mBaseMatrix.setRectToRect(drawableRect2, viewRect2, Matrix.ScaleToFit.END);
                    mBaseMatrix.getValues(mValues);
                    final float scalex2 = mValues[Matrix.MSCALE_X];
                    final float scaley2 = mValues[Matrix.MSCALE_Y];
                    final float minScale2 = Math.min(scalex2, scaley2);
                    final float maxScale2 = Math.max(scalex2, scaley2);
                    mMinScale = (min < 1.0f) ? (RMIN * min / minScale2) : (RMIN / minScale2);
                    mMaxScale = (max > 1.0f) ? (RMAX * max * sample / maxScale2) : (RMAX * sample / maxScale2);
                    break;
                // Same limit rule, with uniform centred scaling; in the example scale 1 gives
                // limits 0.5 and 6.
                case FIT_CENTER:
                    @NotNull final RectF drawableRect3 = new RectF(0, 0, dw, dh);
                    @NotNull final RectF viewRect3 = new RectF(0, 0, vw, vh);
                    mBaseMatrix.setRectToRect(drawableRect3, viewRect3, Matrix.ScaleToFit.CENTER);
                    mBaseMatrix.getValues(mValues);
                    final float scalex3 = mValues[Matrix.MSCALE_X];
                    final float scaley3 = mValues[Matrix.MSCALE_Y];
                    final float minScale3 = Math.min(scalex3, scaley3);
                    final float maxScale3 = Math.max(scalex3, scaley3);
                    mMinScale = (min < 1.0f) ? (RMIN * min / minScale3) : (RMIN / minScale3);
                    mMaxScale = (max > 1.0f) ? (RMAX * max * sample / maxScale3) : (RMAX * sample / maxScale3);
                    break;
            }
        }
    }

    /**
     * Maps the drawable's intrinsic bounds through the matrix into mDisplayRect; with no drawable
     * it maps a zero-size rectangle at the origin.
     */
    private void mapRect(@NotNull Matrix matrix) {
        final Drawable d = zoomableDrawable();
        if (d == null) {
            mDisplayRect.set(0f, 0f, 0f, 0f);
        } else {
            mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
        matrix.mapRect(mDisplayRect);
    }

    /**
     * Works in the padded content area, where ImageView applies the image matrix. On each axis an
     * image no larger than the view is aligned (top or left for FIT_START, bottom or right for
     * FIT_END, centred otherwise); a larger image loses any gap at either edge. Examples on a
     * 500-high view: height 300 at top 50 centres with deltaY 50; height 800 at top 20 gets -20;
     * top -400 with bottom 400 gets 100. The shift goes into mMatrix so it persists.
     */
    private void checkBounds() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mMatrix);
        mapRect(mDrawMatrix);
        final RectF rect = mDisplayRect;
        final float height = rect.height();
        final float width = rect.width();
        float deltaX = 0, deltaY = 0;
        final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (viewHeight >= height) {
            switch (mScaleType) {
                case FIT_START:
                    deltaY = -rect.top;
                    break;
                case FIT_END:
                    deltaY = viewHeight - height - rect.top;
                    break;
                default:
                    deltaY = ((viewHeight - height) / 2) - rect.top;
                    break;
            }
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }
        final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (viewWidth >= width) {
            switch (mScaleType) {
                case FIT_START:
                    deltaX = -rect.left;
                    break;
                case FIT_END:
                    deltaX = viewWidth - width - rect.left;
                    break;
                default:
                    deltaX = ((viewWidth - width) / 2) - rect.left;
                    break;
            }
        } else if (rect.left > 0) {
            deltaX = -rect.left;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
        }
        if ((deltaX != 0) || (deltaY != 0)) {
            mMatrix.postTranslate(deltaX, deltaY);
        }
    }

    /**
     * checkBounds may shift mMatrix after building its own draw matrix, so it is rebuilt here;
     * callers get the shared field, not a copy.
     */
    public Matrix getDrawMatrix() {
        checkBounds();
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mMatrix);
        return mDrawMatrix;
    }

    /**
     * Example: ACTION_POINTER_UP for the second pointer is 0x0106, and (0x0106 & 0xff00) >> 8
     * gives index 1.
     */
    private static int getPointerIndex(int action) {
        return (action & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
    }

    /**
     * Momentum scroll driven by OverScroller in scroll-offset space, where the offset is
     * -rect.left and -rect.top; each frame moves mMatrix by the change in offset, so growing
     * offsets move the image left or up.
     */
    private class Flinger implements Runnable {

        private final OverScroller mScroller;
        private int mCurrentX;
        private int mCurrentY;
        private boolean mFirstScroll;
        private final boolean mPostOnAnimation;

        public Flinger(@NotNull Context context) {
            mScroller = new OverScroller(context);
            // Below Honeycomb the first frame makes an extra computeScrollOffset call before the
            // one whose result is used.
            mFirstScroll = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
            // postOnAnimation is used above ICS MR1; older builds fall back to 20 ms delays.
            mPostOnAnimation = Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
        }

        public boolean computeScrollOffset() {
            if (mFirstScroll) {
                mFirstScroll = false;
                mScroller.computeScrollOffset();
            }
            return mScroller.computeScrollOffset();
        }

        public void stopFling() {
            mScroller.forceFinished(true);
        }

        /**
         * Parameters are the content-area size. On an axis where the image is larger the offset
         * may range from 0 to size minus view; otherwise min and max equal the start, pinning that
         * axis. Example: width 1500, view 1000, left -200 gives start 200 and range 0..500. Any
         * running fling is cut first, and nothing starts when neither axis can move.
         */
        public void fling(float __viewWidth, float __viewHeight, float velocityX, float velocityY) {
            mScroller.forceFinished(true);
            mFirstScroll = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
            mapRect(getDrawMatrix());
            final RectF rect = mDisplayRect;
            final float width = rect.width();
            final float height = rect.height();
            float startY, minY, endY, startX, minX, endX;
            boolean canFlingX, canFlingY;
            startX = -rect.left;
            if (width > __viewWidth) {
                canFlingX = true;
                minX = 0;
                endX = width - __viewWidth;
            } else {
                canFlingX = false;
                minX = endX = startX;
            }
            startY = -rect.top;
            if (height > __viewHeight) {
                canFlingY = true;
                minY = 0;
                endY = height - __viewHeight;
            } else {
                canFlingY = false;
                minY = endY = startY;
            }
            mCurrentX = (int) startX;
            mCurrentY = (int) startY;
            if (canFlingX || canFlingY) {
                mScroller.fling(mCurrentX, mCurrentY, (int) velocityX, (int) velocityY, (int) minX, (int)
                  endX, (int) minY, (int) endY, 0, 0);
                post();
            }
        }

        /**
         * Stops once the scroller has finished; stopFling forces that, so a pending frame does
         * nothing after detach. Otherwise it moves by old offset minus new offset and re-posts
         * itself.
         */
        public void run() {
            if (mScroller.isFinished() || !computeScrollOffset()) return;
            int newX = mScroller.getCurrX();
            int newY = mScroller.getCurrY();
            mMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
            setImageMatrix(getDrawMatrix());
            onBoundsChanged(true);
            mCurrentX = newX;
            mCurrentY = newY;
            post();
        }

        private void post() {
            if (mPostOnAnimation) {
                ZoomImageView.this.postOnAnimation(this);
            } else {
                ZoomImageView.this.postDelayed(this, 20);
            }
        }
    }

    /**
     * Animates mMatrix from the current getScale to target scales over mDuration ms by linear
     * interpolation. mStartTime 0 means idle. Targets are absolute, and each frame posts only the
     * ratio to the current scale: going 1 to 2, at 150 ms the target is 1.5, and if the current
     * scale is 1.2 the frame posts 1.25.
     */
    private class Scaler implements Runnable {
        private float mPivotX;
        private float mPivotY;
        private float mScaleX;
        private float mScaleY;
        private float mStartScaleX;
        private float mStartScaleY;
        private float mEndScaleX;
        private float mEndScaleY;
        private final int mDuration = 300;
        private long mStartTime = 0;
        private final boolean mPostOnAnimation;

        public Scaler() {
            mPostOnAnimation = Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
        }

        public void stopScale() {
            mStartTime = 0;
        }

        /**
         * X and Y targets may differ (FIT_XY double tap), but both start from the single getScale
         * value. A target equal to the current scale returns before a start time is set, so
         * nothing animates. The pivot is in content coordinates.
         */
        public void scale(float endScaleX, float endScaleY, float __x, float __y) {
            stopScale();
            final float startScale = ZoomImageView.this.getScale();
            mStartScaleX = startScale;
            mStartScaleY = startScale;
            mEndScaleX = endScaleX;
            mEndScaleY = endScaleY;
            if ((endScaleX == mStartScaleX) && (endScaleY == mStartScaleY)) return;
            mStartTime = System.currentTimeMillis();
            mPivotX = __x;
            mPivotY = __y;
            post();
        }

        public void run() {
            // Returns when idle, which ends the re-posting loop.
            if (!computeScale()) return;
            final float currentScale = ZoomImageView.this.getScale();
            final float deltaScaleX = mScaleX / currentScale;
            final float deltaScaleY = mScaleY / currentScale;
            mMatrix.postScale(deltaScaleX, deltaScaleY, mPivotX, mPivotY);
            setImageMatrix(getDrawMatrix());
            onBoundsChanged(true);
            post();
        }

        /**
         * Once the duration has passed, the exact end scale is used and the start time cleared, so
         * this last frame lands on the target and the next run stops. Example: start 1, end 3, 150
         * of 300 ms gives 2.
         */
        private boolean computeScale() {
            boolean inProgress;
            if (mStartTime == 0) {
                inProgress = false;
            } else {
                long currentTime = System.currentTimeMillis();
                float elapsedTime = currentTime - mStartTime;
                if (elapsedTime >= mDuration) {
                    mStartTime = 0;
                    mScaleX = mEndScaleX;
                    mScaleY = mEndScaleY;
                } else {
                    mScaleX = (mStartScaleX + ((elapsedTime / mDuration) * (mEndScaleX - mStartScaleX)));
                    mScaleY = (mStartScaleY + ((elapsedTime / mDuration) * (mEndScaleY - mStartScaleY)));
                }
                inProgress = true;

            }
            return inProgress;
        }

        private void post() {
            if (mPostOnAnimation) {
                ZoomImageView.this.postOnAnimation(this);
            } else {
                ZoomImageView.this.postDelayed(this, 20);
            }
        }
    }

    /**
     * Android's ScaleGestureDetector for pinches plus its own drag, tap and fling tracking; it
     * also gets global layout callbacks to rebuild the base matrix when bounds change.
     */
    private class GestureDetector implements ViewTreeObserver.OnGlobalLayoutListener {
        private final ScaleGestureDetector mScaleDetector;
        private float mLastTouchX;
        private float mLastTouchY;
        private VelocityTracker mVelocityTracker = VelocityTracker.obtain();
        private boolean mIsDragging = false;
        private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
        private int mActivePointerIndex = 0;
        private long mLastUpTime = 0;
        private int mTapCounter = 0;
        private long mDoubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        private final float mTouchSlopSquare;
        private final float mMinimumVelocitySquare;
        private Flinger mFlinger;
        private Scaler mScaler;

        public GestureDetector(@NotNull Context context) {
            @NotNull final ViewConfiguration config = ViewConfiguration.get(context);
            final float touchSlop = config.getScaledTouchSlop();
            // Slop and minimum velocity are squared once so later checks compare per-axis squares
            // without square roots.
            mTouchSlopSquare = touchSlop * touchSlop;
            final float minimumVelocity = config.getScaledMinimumFlingVelocity();
            mMinimumVelocitySquare = minimumVelocity * minimumVelocity;
            mFlinger = new Flinger(context);
            mScaler = new Scaler();
            mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(@NotNull ScaleGestureDetector __detector) {
                    return GestureDetector.this.onScale(__detector.getScaleFactor(), __detector.getFocusX
                      (), __detector.getFocusY());
                }
            });
        }

        @Override
        public void onGlobalLayout() {
            int left = ZoomImageView.this.getLeft();
            int right = ZoomImageView.this.getRight();
            int top = ZoomImageView.this.getTop();
            int bottom = ZoomImageView.this.getBottom();
            if ((mLeft == left) && (mRight == right) && (mTop == top) && (mBottom == bottom)) return;
            mLeft = left;
            mRight = right;
            mTop = top;
            mBottom = bottom;
            int w = right - left;
            int h = bottom - top;
            setupBaseMatrix(w, h);
            setImageMatrix(getDrawMatrix());
            onBoundsChanged(false);
        }

        /**
         * Ends both animations and releases the velocity tracker, after which this detector must
         * not handle events again.
         */
        public void recycle() {
            mScaler.stopScale();
            mFlinger.stopFling();
            mVelocityTracker.recycle();
        }

        /**
         * Normalises the angle to 0 or 90 (-90 becomes 90, 180 becomes 0) and skips angles that
         * are not quarter turns; at 90 the drawable's sides swap. rw and rh are the mMatrix scales
         * that make each axis fill the view. Example: 1000x500 view, 500x500 drawable, FIT_CENTER
         * base 1 gives mn 1, mx 2. A scale over 1 percent below mn zooms to mn; one not within 1
         * percent of mx zooms to mx; otherwise it returns to mn, so taps toggle 1 and 2. FIT_XY
         * scales each axis to its own fill value.
         */
        public void onDoubleTap() {
            final Drawable drawable = zoomableDrawable();
            if (drawable == null) return;
            @NotNull final float viewWidth = ZoomImageView.this.getWidth() - ZoomImageView.this.getPaddingLeft() - ZoomImageView.this.getPaddingRight();
            @NotNull final float viewHeight = ZoomImageView.this.getHeight() - ZoomImageView.this.getPaddingTop() - ZoomImageView.this.getPaddingBottom();
            final float rotation = (mRotation + 180) % 180;
            if ((rotation % 90) != 0) return;
            final boolean flipped = (rotation == 90);
            final float drawableWidth = flipped ? drawable.getIntrinsicHeight() : drawable.getIntrinsicWidth();
            final float drawableHeight = flipped ? drawable.getIntrinsicWidth() : drawable.getIntrinsicHeight();

            //Calculate scales.
            final float[] baseScales = getScales(mBaseMatrix);
            final float rw = viewWidth / drawableWidth / ((flipped) ? baseScales[1] : baseScales[0]);
            final float rh = viewHeight / drawableHeight / ((flipped) ? baseScales[0] : baseScales[1]);
            final float mn = Math.min(rw, rh);
            final float mx = Math.max(rw, rh);

            //calculate the scale pivots.
            mapRect(getDrawMatrix());
            final RectF _rect = mDisplayRect;
            @NotNull final float px = _rect.centerX();
            @NotNull final float py = _rect.centerY();
            if (mScaleType == ScaleType.FIT_XY) {
                mScaler.scale(rw, rh, px, py);
            } else {
                final float ts = getScale();
                if (((ts - mn) / mn) < -0.01) {
                    mScaler.scale(mn, mn, px, py);
                } else if ((Math.abs(ts - mx) / mx) > 0.01) {
                    mScaler.scale(mx, mx, px, py);
                } else {
                    mScaler.scale(mn, mn, px, py);
                }
            }
        }

        /**
         * The offset is not clamped here; getDrawMatrix runs checkBounds, which pulls the image
         * back, so a drag stops at the edges.
         */
        public void onDrag(float dx, float dy) {
            mMatrix.postTranslate(dx, dy);
            setImageMatrix(getDrawMatrix());
            onBoundsChanged(true);
        }

        /**
         * Velocities arrive already negated by onTouchEvent to match Flinger's offset direction.
         */
        public void onFling(float velocityX, float velocityY) {
            final float _viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            final float _viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            mFlinger.fling(_viewWidth, _viewHeight, velocityX, velocityY);
        }

        /**
         * Zooming in is allowed only below the upper limit, and zooming out always; the last step
         * can overshoot, e.g. 2.9 times 1.1 gives 3.19 against a limit of 3. There is no lower
         * limit during the pinch, since ACTION_UP animates back to the minimum. Returning false
         * leaves the event unhandled, so ScaleGestureDetector keeps accumulating the factor.
         */
        public boolean onScale(float scaleFactor, float focusX, float focusY) {
            boolean _rc = false;
            // The assignment inside the condition sets the result to true only when the scale is
            // applied.
            if (!((getScale() < getMaxScale() || scaleFactor < 1.0f) && (_rc = true)))
                return _rc;
            mMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            setImageMatrix(getDrawMatrix());
            onBoundsChanged(true);
            return _rc;
        }

        /**
         * Index -1 means no tracked pointer, so the event's primary coordinates are used.
         */
        private float getActiveX(@NotNull final MotionEvent ev) {
            return (mActivePointerIndex == -1) ? ev.getX() : ev.getX(mActivePointerIndex);
        }

        private float getActiveY(@NotNull final MotionEvent ev) {
            return (mActivePointerIndex == -1) ? ev.getY() : ev.getY(mActivePointerIndex);
        }

        /**
         * Every event reaches the scale detector first, so pinching and dragging can run together;
         * returning true keeps the rest of the gesture coming to this view.
         */
        public boolean onTouchEvent(@NotNull MotionEvent event) {
            //---detect scales---//
            mScaleDetector.onTouchEvent(event);

            //---detect translations---//
            float currentX, currentY;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    // A down arriving later than the double-tap timeout after the last counted up
                    // starts the tap count over.
                    if ((event.getEventTime() - mLastUpTime) > mDoubleTapTimeout) {
                        mLastUpTime = 0;
                        mTapCounter = 0;
                    }
                    // The first finger down becomes the tracked pointer.
                    mActivePointerId = event.getPointerId(0);
                    mActivePointerIndex = (mActivePointerId == -1) ? -1 : event.findPointerIndex
                      (mActivePointerId);
                    mVelocityTracker.clear();
                    mVelocityTracker.addMovement(event);
                    mLastTouchX = getActiveX(event);
                    mLastTouchY = getActiveY(event);
                    mIsDragging = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    mActivePointerIndex = (mActivePointerId == -1) ? -1 : event.findPointerIndex
                      (mActivePointerId);
                    currentX = getActiveX(event);
                    currentY = getActiveY(event);
                    final float dx = currentX - mLastTouchX;
                    final float dy = currentY - mLastTouchY;
                    // Dragging starts once either axis passes the slop and stays on until the next
                    // down; the last touch point is held at the down position until then, so the
                    // first drag step includes the whole slop distance.
                    if (!mIsDragging) mIsDragging = (dx * dx) > mTouchSlopSquare || (dy * dy) >
                      mTouchSlopSquare;
                    if (mIsDragging) {
                        mTapCounter = 0;
                        mVelocityTracker.addMovement(event);
                        onDrag(dx, dy);
                        mLastTouchX = currentX;
                        mLastTouchY = currentY;
                    }
                    break;

                // When the tracked finger lifts, tracking moves to the other of the first two
                // indexes, and the last touch point is reset so the image does not jump.
                case MotionEvent.ACTION_POINTER_UP:
                    final int _pi = getPointerIndex(event.getAction());
                    final int _id = event.getPointerId(_pi);
                    if (_id == mActivePointerId) {
                        final int nidx = (_pi == 0) ? 1 : 0;
                        mActivePointerIndex = nidx;
                        mActivePointerId = event.getPointerId(nidx);
                        mLastTouchX = getActiveX(event);
                        mLastTouchY = getActiveY(event);
                    }
                    break;

                // Index -1 makes the active coordinates use the event's primary pointer.
                case MotionEvent.ACTION_UP:
                    mActivePointerIndex = -1;
                    mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                    if (mIsDragging) {
                        currentX = getActiveX(event);
                        currentY = getActiveY(event);
                        mLastTouchX = currentX;
                        mLastTouchY = currentY;
                        mVelocityTracker.addMovement(event);
                        // Velocity is in pixels per second; a fling starts only if either axis
                        // beats the minimum, with signs flipped for Flinger.
                        mVelocityTracker.computeCurrentVelocity(1000);
                        final float vX = mVelocityTracker.getXVelocity(), vY = mVelocityTracker
                          .getYVelocity();
                        if (((vX * vX) > mMinimumVelocitySquare) || ((vY * vY) > mMinimumVelocitySquare)) {
                            onFling(-vX, -vY);
                        }
                    } else {
                        // A tap counts only if its press lasted under the double-tap timeout; a
                        // longer press clears the count, and the second quick tap triggers the
                        // double tap.
                        final long uptime = event.getEventTime() - event.getDownTime();
                        if (uptime < mDoubleTapTimeout) {
                            mTapCounter++;
                            mLastUpTime = event.getEventTime();
                        } else {
                            mTapCounter = 0;
                        }
                        if (mTapCounter == 2) onDoubleTap();
                    }
                    mVelocityTracker.clear();
                    // If the gesture left the image below the minimum scale, it animates back to
                    // the minimum about the image centre.
                    final float mnscl = getMinScale();
                    if (getScale() < mnscl) {
                        mapRect(getDrawMatrix());
                        final RectF _rect = mDisplayRect;
                        mScaler.scale(mnscl, mnscl, _rect.centerX(), _rect.centerY());
                    }
                    break;

                // Same cleanup and snap-back as ACTION_UP, without fling or tap handling.
                case MotionEvent.ACTION_CANCEL:
                    mActivePointerIndex = -1;
                    mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                    mVelocityTracker.clear();
                    final float mscl = getMinScale();
                    if (getScale() < mscl) {
                        mapRect(getDrawMatrix());
                        final RectF _rect = mDisplayRect;
                        mScaler.scale(mscl, mscl, _rect.centerX(), _rect.centerY());
                    }
                    break;
            }
            return true;
        }
    }

    static {
        // Runs once when the class loads and assigns the mask and shift used by getPointerIndex.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            ACTION_POINTER_INDEX_MASK = 0xff00;
            ACTION_POINTER_INDEX_SHIFT = 8;
        } else {
            ACTION_POINTER_INDEX_MASK = 0xff00;
            ACTION_POINTER_INDEX_SHIFT = 8;
        }
    }
}
