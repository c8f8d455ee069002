/*
 * Horizontal slider that draws a rounded track, a highlighted segment and a thumb drawable, and
 * maps touches along x to an integer value between a minimum and a maximum. On ACTION_DOWN the
 * touch handler decides whether the press hit the thumb. trackTouchEvent then turns each drag
 * position into a value, and the listener is told only when the finger lifts. positionToCoord and
 * coordToPosition convert between view x and a 0..1 fraction of the track, and hit testing, touch
 * tracking and onDraw all use them. SavedState carries min, max and value through instance state.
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

public class SliderBar extends ImageView {
	
	/* Interface */
	
	public interface OnSliderChangeListener {
		public void onSliderValueChanged(@NotNull SliderBar view, int value);
	}

	/**  Constructors /**/
	
	public SliderBar(@NotNull final Context context, AttributeSet attrs) {
		super(context, attrs);

        setFocusable(true);
        setFocusableInTouchMode(true);

        // A move must go further than this slop before a press that did not start on the thumb
        // becomes a drag.
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        Resources res = getResources();

        assert res != null;

        mThumbNormal = res.getDrawable(R.drawable.seek_thumb_normal);

        assert mThumbNormal != null;

        mThumbPressed = res.getDrawable(R.drawable.seek_thumb_pressed);

        assert mThumbPressed != null;
        
        // The thumb's intrinsic height also serves as its width. It sets the inset at each end of
        // the track, the hit area and the default height in onMeasure.
        mThumbSize = mThumbNormal.getIntrinsicHeight();

        mPaint.setStyle(Paint.Style.FILL);
	}
	
	/**  Attributes /**/

	private final RectF					mRect = new RectF();
    private final Paint					mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float					mThumbSize;
    private final Drawable 				mThumbNormal;
    private final Drawable				mThumbPressed;

    private int							mMin = 0;
    private int							mMax = 100;
    /**
     * setValues accepts -1 without range checks, and hit testing and drawing then place the thumb
     * at mMax.
     */
    private int							mValue = mMax;
    private int							mBarColor1 = Color.parseColor("#ff808080");
    private int							mBarColor2 = Color.parseColor("#ff33b5e5");
    
    /**
     * The x of the last ACTION_DOWN, compared with later move positions to detect the slop.
     */
    private float						mDownMotionX = Float.NaN;
    private boolean						mIsDragging = false;
    /**
     * True while the current gesture began on the thumb; onDraw uses it to pick the pressed
     * drawable.
     */
    private boolean						mThumb = false;
    
    /*
     * Callbacks
     */

	private OnSliderChangeListener		mListener = null;					// The current value changed listener.

	private int							mScaledTouchSlop;
	
    /**  Setters & Getters /**/
    
	public void setValues(int min, int max, int value) {
		// max must be strictly greater than min, which keeps the (max - min) divisions in hit
		// testing and drawing away from zero. Any value other than -1 must lie within [min, max].
		// The listener is not notified from here.
		if(max <= min)
			throw new IllegalArgumentException();
		
		mMin = min;
		mMax = max;
		if (value != -1) {
			if (value < min)
				throw new IllegalArgumentException();
			if (value > max)
				throw new IllegalArgumentException();
		}
		mValue = value;
		
		requestLayout();
	}

	public int getMin() {
		return mMin;
	}
	
	public int getMax() {
		return mMax;
	}
	
	public int getValue() {
		return mValue;
	}

    public void setOnSliderChangeListener(OnSliderChangeListener listener) {
        mListener = listener;
    }
    
    /**  Sliding /**/
    
    // Convert an x coordinate (in the view) to a coordinate based on the full seekbar as 0, 1
    private float positionToCoord(float position) {
        final int padding = getPaddingLeft() + getPaddingRight();
        // This is the width the thumb centre can travel: the inner width less one thumb size,
        // since the centre stops half a thumb from each padded edge. Example: width 300, no
        // padding and a 40 px thumb give a range of 260, and x = 150 maps to (150 - 20) / 260 =
        // 0.5.
        final float range = getWidth() - mThumbSize - padding;
        return (position - (getPaddingLeft() + mThumbSize / 2)) / range;
    }
    
    private float coordToPosition(float coord) {
        final int padding = getPaddingLeft() + getPaddingRight();
        final float range = getWidth() - mThumbSize - padding;
        // This is the inverse of positionToCoord: with the same numbers, 0.5 maps back to 20 + 0.5
        // * 260 = 150.
        return (getPaddingLeft() + mThumbSize / 2) + coord * range;
    }
    
    private boolean isThumbInRange(float eventX) {
    	final float range = mMax - mMin;
    	// A press counts as on the thumb only when its x is less than half a thumb size from the
    	// thumb centre. y is not checked.
    	final float thumbPos = coordToPosition((((mValue == -1) ? mMax : mValue) - mMin) / range);
    	final float rangeMax = mThumbSize / 2;
    	return Math.abs(eventX - thumbPos) < rangeMax;
    }

    @Override
    public boolean onTouchEvent(@NotNull MotionEvent event) {

        if (!isEnabled()) {
            return false;
        }

        // Masking drops the pointer index bits, so pointer down and pointer up actions match no
        // case and are consumed by returning true.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
            	mDownMotionX = event.getX();
            	mThumb = isThumbInRange(mDownMotionX);

            	if (mThumb) {
                    setPressed(true);
                    invalidate();

                    // Set the dragging flag and process the event
                    mIsDragging = true;
                    // The value jumps to the press position at once rather than waiting for the
                    // first move.
                    trackTouchEvent(event);

                    // Do not allow the parent element to intercept the event stream
	            	ViewParent parent = getParent();
	            	if (parent != null) {
	            		parent.requestDisallowInterceptTouchEvent(true);
	            	}
            	} else {
                    // Presses off the thumb go to ImageView's own handling. Its return value
                    // decides whether this view receives the rest of the gesture.
                    return super.onTouchEvent(event);
            	}
            	
            	break;

            case MotionEvent.ACTION_MOVE:
            	// Moves only matter while a drag is running or when the press began off the thumb.
            	// A press on the thumb has already started dragging at ACTION_DOWN.
            	if (!mThumb || mIsDragging) {
	                if (mIsDragging) {
	                    trackTouchEvent(event);
	                } else {
	                    // Start dragging once the motion exceeds the touch slop
	                    final float x = event.getX();

	                    if (Math.abs(x - mDownMotionX) > mScaledTouchSlop) {
	                        setPressed(true);
	                        invalidate();
	                        mIsDragging = true;
	                        trackTouchEvent(event);

	                        // Do not allow the parent element to intercept the event stream
	    	            	ViewParent parent = getParent();
	    	            	if (parent != null) {
	    	            		parent.requestDisallowInterceptTouchEvent(true);
	    	            	}
	                    }
	                }
            	}
                break;

                
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    // The final position is applied before the flag is cleared, so the value stays
                    // where the finger lifted.
                    trackTouchEvent(event);
                    mIsDragging = false;
                    setPressed(false);
                } else {
                    // A simple tap: apply the tapped position as well.
                    mIsDragging = true;
                    trackTouchEvent(event);
                    mIsDragging = false;
                }
                mThumb = false;
                invalidate();

                // The listener is called once per completed gesture, including taps, even when the
                // value did not change. ACTION_CANCEL keeps the dragged value but does not call
                // it.
                if (mListener != null) {
                    mListener.onSliderValueChanged(this, getValue());
                }
                
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    mIsDragging = false;
                    setPressed(false);
                }
                mThumb = false;
                invalidate();
                break;

        }
        return true;
    }

    private void trackTouchEvent(@NotNull MotionEvent event) {
        final float posX = event.getX();
        final int range = mMax - mMin;
        // Example: min 0, max 100 and a coord of 0.5 give round(50) = 50. An x before the track
        // start gives a negative coord, and the next line clamps the result to mMin.
        int mNewValue = Math.round(mMin + range * positionToCoord(posX));
        mValue = Math.min(mMax, Math.max(mMin, mNewValue));
        invalidate();
    }

	/**  Drawing  /**/

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int width;
		int height;
		
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			// With no width constraint the slider asks for eleven thumb sizes plus padding, for
			// example 440 px for a 40 px thumb.
			width = (int)Math.ceil(mThumbSize * 11.0f) + getPaddingLeft() + getPaddingRight();
		} else {
			width = widthSize;
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			// The height fits the thumb plus vertical padding, capped by the parent's limit under
			// AT_MOST.
			height = (int)Math.ceil(mThumbSize) + getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(heightSize, height);
			}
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
		final float startX = paddingLeft + mThumbSize / 2;
		final float endX =  getWidth() - paddingRight - mThumbSize / 2;
		float barHeight = getHeight() - paddingTop - paddingBottom;
		// The track thickness and its corner radius are a quarter of the thumb size, for example
		// 10 px for a 40 px thumb. The track is centred vertically in the content area.
		float barPadding = mThumbSize / 4;
		
		mRect.set(startX, (barHeight - barPadding) / 2 + paddingTop, endX, (barHeight + barPadding) / 2 + paddingTop);
		mPaint.setColor(mBarColor1);
		canvas.drawRoundRect(mRect, barPadding, barPadding, mPaint);

    	final float range = mMax - mMin;
    	final float coord = (((mValue == -1) ? mMax : mValue) - mMin) / range;
    	
		// The highlighted segment reuses the track rect. It runs from the thumb centre to the
		// right end of the track and is drawn as a plain rect over the rounded track.
		mRect.left = coordToPosition(coord);
		mPaint.setColor(mBarColor2);
		canvas.drawRect(mRect, mPaint);

		final Drawable thumb = mThumb ? mThumbPressed : mThumbNormal;
		
		// The thumb is a square of side mThumbSize, centred on the thumb position horizontally and
		// on the content area vertically.
		thumb.setBounds(
				Math.round(mRect.left - mThumbSize / 2),
				Math.round((barHeight - mThumbSize) / 2) + paddingTop,
				Math.round(mRect.left + mThumbSize / 2),
				Math.round((barHeight + mThumbSize) / 2) + paddingTop
		);
		
		thumb.draw(canvas);
	}

    /** Saving instance state    /**/

    public static class SavedState extends BaseSavedState {
        private final int min;
        private final int max;
        private final int value;

        public SavedState(Parcelable superState, int min, int max, int value) {
            super(superState);
            this.min = min;
            this.max = max;
            this.value = value;
        }

        @Override
        public void writeToParcel(@NotNull Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The fields are written in the order min, max, value, and the Parcel constructor must
            // read them back in that same order.
            out.writeInt(min);
            out.writeInt(max);
            out.writeInt(value);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(@NotNull Parcel in) {
                return new SavedState(in);
            }

            @Override
            @NotNull
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(@NotNull Parcel in) {
            super(in);
            min = in.readInt();
            max = in.readInt();
            value = in.readInt();
        }
    }

	@Override
	@NotNull
	public Parcelable onSaveInstanceState() {
	    final Parcelable superState = super.onSaveInstanceState();
	    return new SavedState(superState, mMin, mMax, mValue);
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
	    if(!(state instanceof SavedState)) {
	        super.onRestoreInstanceState(state);
	    } else {
	        final SavedState ss = (SavedState) state;
	        super.onRestoreInstanceState(ss.getSuperState());
	        // Restoring goes through setValues, so the saved values are checked again and a layout
	        // is requested. The listener is not called.
	        setValues(ss.min, ss.max, ss.value);
	    }
	}
	
}
