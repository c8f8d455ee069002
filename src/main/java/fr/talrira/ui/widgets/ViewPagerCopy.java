package fr.talrira.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import fr.talrira.core.NotNull;

/**
 * ViewPager whose subclasses can re-sync it after their adapter's data changed without the
 * adapter being notified itself.
 */
public class ViewPagerCopy extends ViewPager {

    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public ViewPagerCopy(@NotNull Context context) {
        super(context);
    }

    public ViewPagerCopy(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Re-reads the adapter, then moves to position when it is a real one (not POSITION_UNCHANGED
     * or POSITION_NONE).
     */
    protected void dataSetChanged(int position) {
        getAdapter().notifyDataSetChanged();
        if (position >= 0) {
            setCurrentItem(position, false);
        }
    }
}
