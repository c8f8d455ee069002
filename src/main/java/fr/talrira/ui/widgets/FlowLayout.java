/*
 * Arranges visible children in wrapping rows inside the padding. onMeasure and onLayout walk the
 * children with the same wrapping rule, so a change to one must be mirrored in the other, or
 * children would be placed where they were not measured. The layout-params overrides make every
 * child carry MarginLayoutParams, which both passes cast to. GONE children take no space.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.core.NotNull;

/**
 * Lays its children out left to right, starting a new row when the next child does not fit in
 * the width. Children's margins are honoured; a row is as tall as its tallest child.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(@NotNull Context context) {
        super(context);
    }

    public FlowLayout(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(@NotNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingH = getPaddingLeft() + getPaddingRight();
        // With an UNSPECIFIED width there is no limit, so every child stays on the first row.
        final int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        int x = 0, y = 0, rowHeight = 0, width = 0;
        for (int i = 0, n = getChildCount(); i < n; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            final int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            final int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // A new row starts only when the current row already holds something. A child wider
            // than maxWidth therefore gets a row of its own instead of leaving an empty row behind
            // it. With maxWidth 100 and children 60 and 50 wide, the second child starts a new row
            // at x 0.
            if (x > 0 && x + w > maxWidth) {
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += w;
            // The widest row sets the measured width. The last row's height is added after the
            // loop.
            width = Math.max(width, x);
            rowHeight = Math.max(rowHeight, h);
        }
        setMeasuredDimension(resolveSize(width + paddingH, widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int left = getPaddingLeft();
        // Rows wrap against the final width the parent gave, which can differ from the width spec
        // used while measuring.
        final int maxWidth = r - l - left - getPaddingRight();
        int x = 0, y = getPaddingTop(), rowHeight = 0;
        for (int i = 0, n = getChildCount(); i < n; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            final int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            final int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (x > 0 && x + w > maxWidth) {
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            // The child sits inside its margins, because its slot width w already includes them.
            final int cl = left + x + lp.leftMargin;
            final int ct = y + lp.topMargin;
            child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // ViewGroup replaces params that fail this check through
        // generateLayoutParams(LayoutParams), which keeps the casts in both passes valid.
        return p instanceof MarginLayoutParams;
    }
}
