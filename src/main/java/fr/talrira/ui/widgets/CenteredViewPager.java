/*
 * Wraps a ViewPagerCopy adapter to show pages centered, with neighbors visible at the sides, and
 * to fade pages by distance from the current one. The wrapper reports every page at full width and
 * keeps each instantiated view by position. On the first pre-draw with an adapter, the delegate's
 * page width is applied as equal left and right padding with clipping off, so neighbors show in
 * the padding. setPrimaryItem sets the resting alphas and onPageScrolled cross-fades during a
 * drag. Delegate data changes are forwarded with the current position of the saved item.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import fr.talrira.core.NotNull;

public class CenteredViewPager extends ViewPagerCopy {

    // Item whose position is restored when the data set changes
    private Object mSelection = null;

    public CenteredViewPager(@NotNull Context context) {
        super(context);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPreDrawListener();
    }

    public CenteredViewPager(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPreDrawListener();
    }

    /**
     * Records the item whose position is looked up on later data changes, after moving to the
     * given index.
     */
    public void setCurrentItem(int item, Object savedItem) {
        super.setCurrentItem(item);
        mSelection = savedItem;
    }

    @Override
    public void setAdapter(@NotNull PagerAdapter adapter) {
        // Every adapter is wrapped; the casts in onPageScrolled and onPreDraw rely on that.
        super.setAdapter(new WrapperAdapter(adapter));
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);

        WrapperAdapter adapter = (WrapperAdapter) getAdapter();
        if (adapter != null) {
            // Shifted by one when the wrapper's mAddItems flag is set, so positions match the keys
            // in mViews.
            position += adapter.mAddItems ? 1 : 0;
            View view = adapter.mViews.get(position);
            View neighbor;
            float neighborOffset;

            if (offset < 0) {
                neighbor = adapter.mViews.get(position - 1);
                // Example: offset 0.4 gives neighborOffset 0.2, so the current page goes to alpha
                // 0.8 and its neighbor to 0.7.
                neighborOffset = -offset / 2;
            } else {
                neighbor = adapter.mViews.get(position + 1);
                neighborOffset = offset / 2;
            }

            if (view != null) {
                view.setAlpha(1 - neighborOffset);
            }
            if (neighbor != null) {
                // Starts from the 0.5 that setPrimaryItem gives non-current pages, so the
                // cross-fade joins the resting state.
                neighbor.setAlpha(0.5f + neighborOffset);
            }
        }
    }

    /**
     * Adds a pre-draw listener that waits until an adapter is set, then pads the pager so pages
     * appear at the delegate's page width.
     */
    private void setPreDrawListener() {
        ViewTreeObserver observer = getViewTreeObserver();
        assert (observer != null);
        // Runs once, before the first draw with an adapter set, when the measured width is known.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ViewTreeObserver o = getViewTreeObserver();
                assert (o != null);

                WrapperAdapter adapter = (WrapperAdapter) getAdapter();
                if (adapter != null) {
                    // Removed as soon as an adapter exists, so the padding is computed once from
                    // the first adapter.
                    o.removeOnPreDrawListener(this);
                    int width = getMeasuredWidth();
                    float pageWidth = adapter.mPageWidth;

                    if (pageWidth != 1) {
                        setClipToPadding(false);
                        // Example: width 1000 and page width 0.8 give padding round(1000 × 0.2 /
                        // 2) = 100 on each side.
                        int padding = Math.round(width * (1 - pageWidth) / 2);
                        setPadding(padding, 0, padding, 0);
                    }
                }

                // Once applied, returning false cancels this frame so the next pass draws with the
                // new padding.
                return adapter == null;
            }
        });
    }


    /**
     * Lets callers reach the adapter given to setAdapter, since getAdapter returns the wrapper.
     */
    public interface Wrapped {

        @NotNull
        PagerAdapter getDelegate();

    }

    /**
     * Delegates paging calls to the given adapter, records each page view by position, and sets
     * the alpha of pager children.
     */
    private class WrapperAdapter extends PagerAdapter implements Wrapped {

        private final PagerAdapter mDelegate;
        /**
         * Read once from page 0 when the adapter is wrapped; an empty delegate gives 1.0, meaning
         * no padding.
         */
        private final float mPageWidth;
        /**
         * Position to view, filled by instantiateItem and cleared by destroyItem; only pages
         * currently instantiated are present.
         */
        private SparseArray<View> mViews = new SparseArray<>();
        private boolean mAddItems;

        private WrapperAdapter(@NotNull PagerAdapter delegate) {
            mDelegate = delegate;
            mPageWidth = delegate.getCount() == 0 ? 1.0f : delegate.getPageWidth(0);
            // On each delegate change, looks up the saved selection through the delegate's
            // getItemPosition and hands that position to dataSetChanged.
            delegate.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    dataSetChanged(getItemPosition(mSelection));
                }
            });
        }

        @NotNull
        @Override
        public PagerAdapter getDelegate() {
            return mDelegate;
        }

        @Override
        public int getCount() {
            return mDelegate.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return mDelegate.isViewFromObject(view, o);
        }

        @Override
        public Object instantiateItem(@NotNull ViewGroup container, int position) {
            // The delegate must return Views as its page objects; anything else fails this cast.
            View view = (View) mDelegate.instantiateItem(container, position);
            mViews.put(position, view);
            return view;
        }

        @Override
        public void destroyItem(@NotNull ViewGroup container, int position, Object object) {
            // Removed before delegating, so mViews never holds a view the delegate has destroyed.
            mViews.remove(position);
            mDelegate.destroyItem(container, position, object);
        }

        @Override
        public void setPrimaryItem(@NotNull ViewGroup container, int position, Object object) {
            View view = mViews.get(position);
            for (int i = 0, max = container.getChildCount(); i < max; ++i) {
                View child = container.getChildAt(i);
                if (child != null) {
                    // The primary page is fully opaque and every other child is half transparent,
                    // the resting state onPageScrolled fades from.
                    child.setAlpha((view == child) ? 1 : 0.5f);
                }
            }
            mDelegate.setPrimaryItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            return mDelegate.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mDelegate.getPageTitle(position);
        }

        @Override
        public float getPageWidth(int i) {
            // Always full width; the narrower look comes from the padding set in onPreDraw, not
            // from the pager's page width.
            return 1.0f;
        }

        @Override
        public void startUpdate(@NotNull ViewGroup container) {
            mDelegate.startUpdate(container);
        }

        @Override
        public void finishUpdate(@NotNull ViewGroup container) {
            mDelegate.finishUpdate(container);
        }
    }

}
