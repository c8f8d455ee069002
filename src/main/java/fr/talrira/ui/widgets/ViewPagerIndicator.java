/*
 * Draws a row of dots, one per adapter page of a ViewPager, with the selected page's dot drawn
 * larger and opaque, and centres the row inside the padding. attach reads the page count and
 * current item from the pager and registers this view as the pager's page change listener, so
 * onPageSelected then moves the highlight. onMeasure and onDraw both give each dot a slot three
 * selected radii wide. Only the current page goes into instance state; the page count comes only
 * from attach.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

public class ViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {
	
	/* Constructors */
	
	public ViewPagerIndicator(@NotNull Context context) {
		super(context, null);
		
		mPaint.setColor(Color.WHITE);
		mPageCount = 0;
		// Both constructors set the same defaults; the two radii come from dimension resources in
		// pixels.
		mRadius = context.getResources().getDimensionPixelSize(R.dimen.indicator_radius);
		mSelRadius = context.getResources().getDimensionPixelSize(R.dimen.indicator_selected_radius);
	}

	public ViewPagerIndicator(@NotNull Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaint.setColor(Color.WHITE);
		mPageCount = 0;
		mRadius = context.getResources().getDimensionPixelSize(R.dimen.indicator_radius);
		mSelRadius = context.getResources().getDimensionPixelSize(R.dimen.indicator_selected_radius);
	}
	
	/* Setters and getters */
	
	public void setColor(int color) {
		// Any alpha in this colour is overwritten in onDraw, which sets the alpha for each dot.
		mPaint.setColor(color);
	}
	
	/* Drawing */

	private final Paint				mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int						mPageCount;
	private int						mCurrentPage;
	private int						mSelRadius;
	private int						mRadius;
	
	@Override
	protected void onDraw(@NotNull Canvas canvas) {
		super.onDraw(canvas);
		
		if (mPageCount > 0) {
			// The row is n dots of diameter 2 * mSelRadius plus n - 1 gaps of mSelRadius, that is
			// mSelRadius * (3n - 1). For 3 pages and a radius of 4 that is 32 px, plus padding.
			int rw = mSelRadius * (mPageCount * 3 - 1) + getPaddingLeft() + getPaddingRight();
			int rcx = getWidth();
			int rcy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
			// The left padding plus half the width left over after the padded row centres the dots
			// horizontally.
			int rdx = getPaddingLeft() + (rcx - rw) / 2;
			int dsel = mCurrentPage;
			mPaint.setAlpha(127);

			for (int i = 0 ; i < mPageCount ; i++) {
				if (dsel == i) {
					// The selected dot is fully opaque; every other dot is drawn at half alpha.
					mPaint.setAlpha(255);
					canvas.drawCircle(rdx + mSelRadius, rcy, mSelRadius, mPaint);
					mPaint.setAlpha(127);
				} else {
					// Unselected dots use mRadius but keep the same centres as a selected dot, so
					// the spacing between them does not change.
					canvas.drawCircle(rdx + mSelRadius, rcy, mRadius, mPaint);
				}

				rdx += mSelRadius * 3;
			}
		}
	}

	/* Actual setup */
	
	public void attach(@NotNull ViewPager ip) {
		final PagerAdapter padp = ip.getAdapter();

		if (padp == null) {
			throw new IllegalStateException("attach should be called after ViewPager.setAdapter().");
		}
		
		// The count is read only here, so later adapter changes show up only when attach is called
		// again.
		mPageCount = padp.getCount();
		mCurrentPage = ip.getCurrentItem();	
		
		// setOnPageChangeListener replaces any listener already set on the pager.
		ip.setOnPageChangeListener(this);
		invalidate();
	}

	/* Page change */
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int index) {
		mCurrentPage = index;
		invalidate();
	}

	/* Measure */
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mh, mw, h, w;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int sw = MeasureSpec.getSize(widthMeasureSpec);
		int sh = MeasureSpec.getSize(heightMeasureSpec);
		
		if (heightMode == MeasureSpec.EXACTLY) {
			h = sh;
		} else {
			// With no pages the wanted height is the vertical padding alone.
			mh = (mPageCount == 0 ? 0 : mSelRadius * 2) + getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				h = Math.min(sh, mh);
			} else {
				h = mh;
			}
		}

		if (widthMode == MeasureSpec.EXACTLY) {
			w = sw;
		} else {
			mw = (mPageCount == 0 ? 0 : mSelRadius * (mPageCount * 3 - 1)) + getPaddingLeft() + getPaddingRight();
			if (widthMode == MeasureSpec.AT_MOST) {
				w = Math.min(sw, mw);
			} else {
				w = mw;
			}
		}

        setMeasuredDimension(w, h);
	}

	/* Saving instance state */
	
    public static class SavedState extends BaseSavedState {
        private final int 	currentPage;

        public SavedState(Parcelable superState, int currentPage) {
            super(superState);
            this.currentPage = currentPage;
        }

        @Override
        public void writeToParcel(@NotNull Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(currentPage);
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
            currentPage = in.readInt();
        }
    }

    /* Saving instance state */
    
	@Override
	public void onRestoreInstanceState(Parcelable state) {
	    if(!(state instanceof SavedState)) {
	        super.onRestoreInstanceState(state);
	    } else {
	        final SavedState ss = (SavedState) state;
	        // The restored page stays highlighted until the pager reports another selection.
	        mCurrentPage = ss.currentPage;
	        super.onRestoreInstanceState(ss.getSuperState());
	        requestLayout();
	    }
	}

	@NotNull
	@Override
	public Parcelable onSaveInstanceState() {
	    final Parcelable superState = super.onSaveInstanceState();
	    return new SavedState(superState, mCurrentPage);
	}

}
