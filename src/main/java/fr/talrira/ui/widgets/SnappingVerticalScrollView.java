package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.core.NotNull;

/**
 * An enhanced NotifyingScrollView, that supports snapping on certain Y values.
 */
public class SnappingVerticalScrollView extends NotifyingScrollView {

	/* Constants */

	private static final long	SETTLING_DELAY = 100;											// the delay (in ms) before settling to the nearest child after any scroll event
	
	/* Attributes */
	
	private boolean				mDown = false;													// whether the user is currently touching the view
	/**
	 * Posted once scrolling goes quiet. smoothScrollTo changes the scroll again, which reposts
	 * this until the position already equals a snap point.
	 */
	private Runnable			mSettlingCallback = new Runnable() {							// the Runnable to effectively snap to the nearest child
		@Override
		public void run() {
			snapToNearestChild();
		} };
		
	/* Constructor */
	
	public SnappingVerticalScrollView(@NotNull Context context) {
		super(context);
	}

	public SnappingVerticalScrollView(@NotNull Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SnappingVerticalScrollView(@NotNull Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	/* Scrolling and touch management: in order to snap to Y values, we have to track scrolling, and settle once the user has finished. */
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// Every scroll change restarts the delay, so the snap runs only once scrolling, including
		// a fling, has been still for SETTLING_DELAY ms with no finger down.
		removeCallbacks(mSettlingCallback);
		
		if (!mDown) {
			postDelayed(mSettlingCallback, SETTLING_DELAY);
		}
	}
	
	@Override
	public boolean onTouchEvent(@NotNull MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDown = true;
			// Re-enters onScrollChanged with unchanged values to cancel a pending snap as the
			// finger lands.
			onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDown = false;
			// Schedules a snap on release even when the release produces no further scroll.
			onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
			break;
		}
		
		return super.onTouchEvent(ev);
	}
	

	private void snapToNearestChild() {
		int ny = getScrollY();

		// Only a single child is handled, and it must be a ViewGroup or the cast throws.
		if (getChildCount() == 1) {
			ViewGroup mainView = (ViewGroup)getChildAt(0);
			
			assert mainView != null;
			
			int numseps = mainView.getChildCount();
			// Candidates are the top of each group's first child and the bottom of every child,
			// compared by squared distance; a tie keeps the earlier one. With no candidates oy
			// stays 0 and the view scrolls to the top.
			int nydist = Integer.MAX_VALUE;
			int oy = 0;
			
			for (int i = 0 ; i < numseps ; i++) {
				View v = mainView.getChildAt(i);
				
				if (v != null) {
					if ( i == 0) {
						int dt = v.getTop();
						
						if (((dt - ny)*(dt - ny)) < nydist) {
							nydist = (dt - ny)*(dt - ny);
							oy = dt;
						}
					}
					
					int db = v.getBottom();
					
					if (((db - ny)*(db - ny)) < nydist) {
						nydist = (db - ny)*(db - ny);
						oy = db;
					}
				}
				
				if (v instanceof ViewGroup) {
					ViewGroup vv = (ViewGroup)v;
					int nv = vv.getChildCount(); 
					
					for (int j = 0 ; j < nv ; j++) {
						View vvv = vv.getChildAt(j);
						
						if (vvv != null) {
							if ( j == 0) {
								int dt = vv.getTop() + vvv.getTop();
								
								if (((dt - ny)*(dt - ny)) < nydist) {
									nydist = (dt - ny)*(dt - ny);
									oy = dt;
								}
							}
							
							int db = vv.getTop() + vvv.getBottom();
							
							if (((db - ny)*(db - ny)) < nydist) {
								nydist = (db - ny)*(db - ny);
								oy = db;
							}
						}						
					}
				}
			}

			if (oy != ny) {
				smoothScrollTo(getScrollX(), oy);
			}
		}
	}
}
