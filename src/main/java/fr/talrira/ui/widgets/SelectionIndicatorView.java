/*
 * View that draws a filled triangle pointing right, in a color set through setIndicatorColor. The
 * path is rebuilt on each layout from the view's size and drawn unchanged in onDraw.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.core.NotNull;

public class SelectionIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public SelectionIndicatorView(@NotNull final Context context) {
        super(context);
    }

    public SelectionIndicatorView(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectionIndicatorView(@NotNull final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Triangle pointing right
        path.reset();
        path.moveTo(0f, 0f);
        // Integer division: the tip is at a third of the width and half the height, so a 30x20
        // view has its tip at (10, 10).
        path.lineTo((right - left) / 3, (bottom - top) / 2);
        path.lineTo(0f, bottom - top);
        path.close();
    }

    @Override
    protected void onDraw(@NotNull final Canvas canvas) {
        super.onDraw(canvas);
        // Until setIndicatorColor is called, the paint keeps Paint's default color, black.
        canvas.drawPath(path, paint);
    }

    public void setIndicatorColor(final int color) {
        paint.setColor(color);
        // Redraws so the new color shows at once.
        invalidate();
    }
}
