/*
 * Two-thumb slider that selects an integer sub-range low..high inside min..max. A touch within
 * half a thumb's size of a thumb centre grabs that thumb. Each move turns the touch x into a track
 * fraction with positionToCoord, scales it into the value range and clamps it so that low never
 * passes high. The listener hears the result only when the finger lifts. onDraw maps the values
 * back to pixels with coordToPosition to draw a grey track, a coloured segment between the thumbs
 * and both thumb drawables, using the pressed image for the grabbed thumb. SavedState carries the
 * four values across recreation.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

public class RangeSliderBar extends ImageView {

    private final Paint mPaint;
    /**
     * Reused by onDraw, first for the track and then for the selected segment.
     */
    private final RectF mRect;

    private int mMin = 0;
    private int mMax = 100;
    private int mLow = mMin;
    private int mHigh = mMax;

    /**
     * Intrinsic height of the normal thumb drawable. It serves as the thumb's width and height,
     * and the track is inset by half of it at each end.
     */
    private final float mThumbSize;
    private int mBarColor1 = Color.parseColor("#ff808080");
    private int mBarColor2 = Color.parseColor("#ff33b5e5");

    private final Drawable mThumbNormal;
    private final Drawable mThumbPressed;

    /**
     * X of the last ACTION_DOWN, checked against the touch slop in ACTION_MOVE; NaN before any
     * touch.
     */
    private float mDownMotionX = Float.NaN;
    private boolean mIsDragging = false;
    /**
     * The thumb grabbed by the current gesture. It is null between gestures and when a touch
     * missed both thumbs.
     */
    private Thumb mThumb = null;

    private OnRangeSliderChangeListener mListener = null;
    private int mScaledTouchSlop;

    public interface OnRangeSliderChangeListener {
        void onRangeSliderValuesChanged(@NotNull RangeSliderBar source, int low, int high);
    }

    private enum Thumb {
        LOW, HIGH
    }

    public RangeSliderBar(@NotNull Context context, @NotNull AttributeSet attrs) {
        super(context, attrs);

        setFocusable(true);
        setFocusableInTouchMode(true);

        final ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        mScaledTouchSlop = viewConfiguration.getScaledTouchSlop();

        Resources resources = getResources();
        assert resources != null;

        mThumbNormal = resources.getDrawable(R.drawable.seek_thumb_normal);
        assert mThumbNormal != null;

        mThumbPressed = resources.getDrawable(R.drawable.seek_thumb_pressed);
        assert mThumbPressed != null;

        mThumbSize = (float) mThumbNormal.getIntrinsicHeight();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);

        mRect = new RectF();
    }

    /**
     * Each check is followed by an assignment before the next check runs. If low is below min, min
     * and max have already changed when the exception is thrown, and if high exceeds max, low has
     * changed too. Requiring max above min keeps the range divisor in getThumbInRange and onDraw
     * non-zero.
     */
    public void setValues(int min, int max, int low, int high) {
        if (max <= min)
            throw new IllegalArgumentException();

        mMin = min;
        mMax = max;

        if (low < min)
            throw new IllegalArgumentException();

        mLow = low;

        if (high > max)
            throw new IllegalArgumentException();

        mHigh = high;
        requestLayout();
    }

    public int getMin() {
        return mMin;
    }

    public int getMax() {
        return mMax;
    }

    public int getLow() {
        return mLow;
    }

    public int getHigh() {
        return mHigh;
    }

    public void setOnRangeSliderChangeListener(OnRangeSliderChangeListener listener) {
        mListener = listener;
    }

    /**
     * Turns a pixel x into a track fraction, where 0 is the centre of a thumb at the left end and
     * 1 at the right end. With a 300-pixel view, no padding and a 20-pixel thumb, width is 280 and
     * offset is 10, so x 150 gives 0.5. The result is not limited to 0..1: x 0 gives about -0.036,
     * which trackTouchEvent clamps.
     */
    private float positionToCoord(float position) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        float width = (float)getWidth() - mThumbSize - (paddingLeft + paddingRight);
        float offset = paddingLeft + (mThumbSize / 2.0f);
        return (position - offset) / width;
    }

    /**
     * Fraction to pixel x, the inverse of positionToCoord. With the numbers above, 0.5 gives 10 +
     * 140 = 150.
     */
    private float coordToPosition(float coord) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        float width = (float)getWidth() - mThumbSize - (paddingLeft + paddingRight);
        float offset = paddingLeft + (mThumbSize / 2.0f);
        return offset + coord * width;
    }

    /**
     * Hit test against both thumb centres within half a thumb. When both thumbs are hit, LOW wins
     * if lowPos + highPos exceeds 1, that is, when the pair sits in the right half. Both at 0.9
     * pick LOW and both at 0.1 pick HIGH. Returns null when neither thumb is hit.
     */
    private Thumb getThumbInRange(float x) {
        final float range = mMax - mMin;
        final float lowPos = (mLow - mMin) / range;
        final float highPos = (mHigh - mMin) / range;
        final float lowX = coordToPosition(lowPos);
        final float highX = coordToPosition(highPos);
        final float radius = mThumbSize / 2.0f;
        final float inlowRange = Math.abs(x - lowX);
        final float inhighRange = Math.abs(x - highX);

        return (inlowRange < radius) ?
                (inhighRange < radius) ?
                        (lowPos > 1 - highPos) ? Thumb.LOW : Thumb.HIGH
                        : Thumb.LOW
                : (inhighRange < radius) ? Thumb.HIGH : null;
    }

    @Override
    public boolean onTouchEvent(@NotNull MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                mDownMotionX = event.getX();
                mThumb = getThumbInRange(mDownMotionX);

                // A touch that misses both thumbs is left to ImageView's own handling.
                if (null == mThumb)
                    return super.onTouchEvent(event);

                setPressed(true);
                invalidate();
                mIsDragging = true;

                // Changed our value already if needed.
                trackTouchEvent(event);

                // Keeps a scrolling parent from taking over the gesture while a thumb is dragged.
                final ViewParent parent = getParent();
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_MOVE:
                if (null == mThumb)
                    // This can happen if the touch started outside the thumbs.
                    break;

                if (!mIsDragging) {
                    final float x = event.getX();

                    if (Math.abs(x - mDownMotionX) > mScaledTouchSlop) {
                        setPressed(true);
                        invalidate();
                        mIsDragging = true;

                        trackTouchEvent(event);

                        final ViewParent parent2 = getParent();
                        if (parent2 != null)
                            parent2.requestDisallowInterceptTouchEvent(true);
                    }
                } else {
                    trackTouchEvent(event);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    trackTouchEvent(event);
                    mIsDragging = false;
                    setPressed(false);
                } else {
                    // Not dragging yet: track this single touch once.
                    mIsDragging = true;
                    trackTouchEvent(event);
                    mIsDragging = false;
                }
                mThumb = null;
                invalidate();

                // The listener fires only here, once per release, with the final values; moves
                // only redraw.
                if (null != mListener)
                    mListener.onRangeSliderValuesChanged(this, getLow(), getHigh());
                break;

            // A cancelled gesture keeps the values the drag already set but does not notify the
            // listener.
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    mIsDragging = false;
                    setPressed(false);
                }
                mThumb = null;
                invalidate();
                break;
        }

        return true;
    }

    /**
     * mThumb must be set before this is called, because a switch on a null enum throws
     * NullPointerException.
     */
    private void trackTouchEvent(@NotNull MotionEvent event) {
        float x = event.getX();
        final int range = mMax - mMin;

        switch (mThumb) {

            case LOW:
                // Rounded and clamped to min..high, e.g. min 0, high 100 and a fraction of 0.504
                // give 50.
                mLow = Math.min(mHigh, Math.max(mMin, Math.round(mMin + range * positionToCoord(x))));
                break;

            // High is clamped to low..max. With 0..100, a fraction of 1.05 gives 105, which ends
            // as 100.
            case HIGH:
                mHigh = Math.min(mMax, Math.max(mLow, Math.round(mMin + range * positionToCoord(x))));
                break;

            default:
                break;
        }

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // An unspecified width asks for eleven thumb sizes plus padding. Height is one thumb plus
        // padding unless exact, capped under AT_MOST. A 20-pixel thumb with no padding asks for
        // 220 by 20.
        if (widthMode == MeasureSpec.UNSPECIFIED)
            width = getPaddingLeft() + getPaddingRight() + (int) Math.ceil(mThumbSize * 11.f);
        else
            width = widthSize;

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(mThumbSize);

            if (heightMode == MeasureSpec.AT_MOST)
                height = Math.min(heightSize, height);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(@NotNull Canvas canvas) {
        super.onDraw(canvas);

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final float left = paddingLeft + (mThumbSize / 2.0f);
        final float right = getWidth() - paddingRight - (mThumbSize / 2.0f);
        // top holds the content height, and the track, segment and thumbs are centred vertically
        // within it.
        final float top = getHeight() - paddingTop - paddingBottom;
        // The band's thickness and corner radius are a quarter thumb. Height 40, no padding and a
        // 20-pixel thumb give a band from y 17.5 to 22.5 and thumb bounds from 10 to 30.
        final float radius = mThumbSize / 4.f;

        mRect.set(left, paddingTop + (top - radius) / 2.0f, right, paddingTop + (top + radius) / 2.0f);

        mPaint.setColor(mBarColor1);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);

        final float range = mMax - mMin;
        final float lowPos = (mLow - mMin) / range;
        final float highPos = (mHigh - mMin) / range;

        // The rectangle keeps its band height and takes the thumb centres as its ends. The thumb
        // bounds below read these edges, so this step must come first.
        mRect.left = coordToPosition(lowPos);
        mRect.right = coordToPosition(highPos);

        mPaint.setColor(mBarColor2);
        canvas.drawRect(mRect, mPaint);

        Drawable thumb1 = (mThumb == Thumb.LOW) ? mThumbPressed : mThumbNormal;
        thumb1.setBounds(Math.round(mRect.left - mThumbSize / 2.f), paddingTop + Math.round((top - mThumbSize) / 2.0f), Math.round(mRect.left + mThumbSize / 2.f), paddingTop + Math.round((top + mThumbSize) / 2.0f));
        thumb1.draw(canvas);

        Drawable thumb2 = (mThumb == Thumb.HIGH) ? mThumbPressed : mThumbNormal;
        thumb2.setBounds(Math.round(mRect.right - mThumbSize / 2.f), paddingTop + Math.round((top - mThumbSize) / 2.0f), Math.round(mRect.right + mThumbSize / 2.f), paddingTop + Math.round((top + mThumbSize) / 2.0f));
        thumb2.draw(canvas);
    }

    @Override
    @NotNull
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, mMin, mMax, mLow, mHigh);
    }

    @Override
    public void onRestoreInstanceState(@NotNull Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restoring goes through setValues, so the saved values are checked again and a layout is
        // requested.
        setValues(ss.min, ss.max, ss.low, ss.high);
    }

    public static class SavedState extends BaseSavedState {

        private final int min;

        private final int max;

        private final int low;

        private final int high;

        public SavedState(Parcelable superState, int min, int max, int low, int high) {
            super(superState);
            this.min = min;
            this.max = max;
            this.low = low;
            this.high = high;
        }

        @Override
        public void writeToParcel(@NotNull Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The write order must match the read order in the Parcel constructor: min, max, low,
            // high.
            out.writeInt(min);
            out.writeInt(max);
            out.writeInt(low);
            out.writeInt(high);
        }

        /**
         * Parcelable requires this CREATOR to rebuild SavedState from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(@NotNull Parcel in) {
                return new SavedState(in);
            }

            @NotNull
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(@NotNull Parcel in) {
            super(in);
            min = in.readInt();
            max = in.readInt();
            low = in.readInt();
            high = in.readInt();
        }
    }

}
