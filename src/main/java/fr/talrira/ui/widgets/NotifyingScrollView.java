/*
 * Forwards each scroll position change to at most one listener, after the ScrollView's own
 * handling, and passes the view along with the change. setOnScrollListener replaces any earlier
 * listener, and null turns the forwarding off.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import fr.talrira.core.NotNull;

/**
 * ScrollView that tells its listener about every scroll change.
 */
public class NotifyingScrollView extends ScrollView {

    /**
     * l and t are the new horizontal and vertical scroll offsets, and oldl and oldt are the
     * previous ones.
     */
    public interface OnScrollListener {
        void onScrollChanged(@NotNull ScrollView view, int l, int t, int oldl, int oldt);
    }

    private OnScrollListener mOnScrollListener = null;

    public NotifyingScrollView(@NotNull Context context) {
        super(context);
    }

    public NotifyingScrollView(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotifyingScrollView(@NotNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
