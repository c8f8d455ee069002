/*
 * Draws a radar-style dial: a dashed circle, a faint 90-degree sector opening upwards from its
 * centre, a short red mark above the centre, and one dot per bearing just outside the circle.
 * setOrientations supplies the heading and the bearings, and each dot is placed at its bearing
 * minus that heading, so the dots turn as the heading changes. The circle and sector paths are
 * cached between draws; onSizeChanged drops them so that the next onDraw rebuilds them for the new
 * size.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.core.NotNull;

public class RadarView extends View {

    private final Paint mFrontPaint;
    private final Paint mCursorPaint;
    /**
     * Dashed stroke for the circle. Its width and dash effect depend on screen density and are set
     * in onDraw when the circle path is rebuilt.
     */
    private final Paint mPaint;
    private final Paint mDotPaint;

    /**
     * Heading in degrees, subtracted from every bearing in onDraw.
     */
    private float mOrientation = 0.f;

    /**
     * Bearings in degrees, one dot each. The empty default means no dots are drawn until
     * setOrientations is called.
     */
    @NotNull
    private float[] mOrientations = new float[0];

    private Path mPath;
    private Path mFront;

    /**
     * All three constructors build the same four paints, so a change to one paint has to be made
     * in each of them.
     */
    public RadarView(@NotNull Context context) {
        super(context);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xFFCCCCCC);
        mPaint.setAlpha(0x7F);
        mPaint.setStyle(Paint.Style.STROKE);

        mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCursorPaint.setColor(0xFFFF0000);
        mCursorPaint.setStyle(Paint.Style.FILL);

        mFrontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFrontPaint.setColor(0xFFCCCCCC);
        mFrontPaint.setAlpha(0x32);
        mFrontPaint.setStyle(Paint.Style.FILL);

        mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaint.setColor(0xFFCCCCCC);
        mDotPaint.setStyle(Paint.Style.FILL);
    }

    public RadarView(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xFFCCCCCC);
        mPaint.setAlpha(0x7F);
        mPaint.setStyle(Paint.Style.STROKE);

        mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCursorPaint.setColor(0xFFFF0000);
        mCursorPaint.setStyle(Paint.Style.FILL);

        mFrontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFrontPaint.setColor(0xFFCCCCCC);
        mFrontPaint.setAlpha(0x32);
        mFrontPaint.setStyle(Paint.Style.FILL);

        mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaint.setColor(0xFFCCCCCC);
        mDotPaint.setStyle(Paint.Style.FILL);
    }

    public RadarView(@NotNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xFFCCCCCC);
        mPaint.setAlpha(0x7F);
        mPaint.setStyle(Paint.Style.STROKE);

        mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCursorPaint.setColor(0xFFFF0000);
        mCursorPaint.setStyle(Paint.Style.FILL);

        mFrontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFrontPaint.setColor(0xFFCCCCCC);
        mFrontPaint.setAlpha(0x32);
        mFrontPaint.setStyle(Paint.Style.FILL);

        mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaint.setColor(0xFFCCCCCC);
        mDotPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The array is kept by reference on every call, so later writes by the caller show on the next
     * draw. A redraw is posted only when the heading differs in tenths: 12.34 and 12.38 both
     * truncate to 123 and post nothing, while 12.41 gives 124 and posts one. Truncation is toward
     * zero, so -0.05 and 0.05 both map to 0.
     */
    public void setOrientations(float orientation, @NotNull float[] orientations) {
        mOrientations = orientations;

        if ((int) (mOrientation * 10.f) != (int) (orientation * 10.f)) {
            mOrientation = orientation;

            // postInvalidateOnAnimation exists from Jelly Bean on; older versions fall back to a
            // delayed invalidate of 20 ms.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                postInvalidateDelayed(20L);
            else
                postInvalidateOnAnimation();
        }
    }

    /**
     * An unspecified width gets only the padding. The height defaults to one sixteenth of the
     * offered content width plus padding, capped under AT_MOST: an offered width of 320 with no
     * padding asks for a height of 20.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode;
        int size;
        int w, h;

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        mode = MeasureSpec.getMode(widthMeasureSpec);
        size = MeasureSpec.getSize(widthMeasureSpec);
        final int widthSize = size;

        switch (mode) {
            case MeasureSpec.UNSPECIFIED:
                w = paddingLeft + paddingRight;
                break;

            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
            default:
                w = size;
                break;
        }

        mode = MeasureSpec.getMode(heightMeasureSpec);
        size = MeasureSpec.getSize(heightMeasureSpec);

        switch (mode) {
            case MeasureSpec.UNSPECIFIED:
                h = paddingTop + paddingBottom + (widthSize - paddingLeft - paddingRight) / 16;
                break;

            case MeasureSpec.AT_MOST:
                h = Math.min(size, paddingTop + paddingBottom + (widthSize - paddingLeft - paddingRight) / 16);
                break;

            case MeasureSpec.EXACTLY:
            default:
                h = size;
                break;
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPath = null;
        mFront = null;
    }

    @Override
    protected void onDraw(@NotNull Canvas canvas) {
        super.onDraw(canvas);

        final Path path = mPath;
        final Path front = mFront;

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        final int w = getWidth() - paddingLeft - paddingRight;
        final int h = getHeight() - paddingTop - paddingBottom;
        // The radius is three eighths of the smaller content side, and the centre sits that far
        // above the content bottom so the circle touches it. For 400x200 with no padding, size is
        // 75, cx is 200 and cy is 125, so the circle spans y 50 to 200.
        final int size = (3 * Math.min(w, h)) / 8;
        final int cx = paddingLeft + w / 2;
        final int cy = paddingTop + h - size;

        // The circle and sector are built on the first draw after a size change with that draw's
        // geometry and then reused until the size changes again.
        if (null == path) {
            Path path2 = new Path();
            path2.addCircle(cx, cy, size, Path.Direction.CW);

            final Resources resources = getResources();
            assert resources != null;

            final float density = resources.getDisplayMetrics().density;
            mPaint.setStrokeWidth(6 * density);
            DashPathEffect dashPathEffect = new DashPathEffect(new float[] {2.5f * density, 4.0f * density}, 0.0f);
            mPaint.setPathEffect(dashPathEffect);

            mPath = path2;
            canvas.drawPath(path2, mPaint);
        } else {
            canvas.drawPath(path, mPaint);
        }

        if (null == front) {
            Path path2 = new Path();

            // The sector's radius is half of sizef, which is 1.25 times the circle radius. 0.353
            // is 0.5 times cos 45 degrees, so the wedge runs from 45 degrees left of up to 45
            // degrees right. The contour is left open, and the fill closes it back to the centre.
            float sizef = size * 2.5f;

            // Field-of-view sector pointing upwards
            path2.moveTo(cx, cy);
            path2.lineTo(cx - 0.353f * sizef, cy - 0.353f * sizef);
            path2.cubicTo(cx - 0.263f * sizef, cy - 0.444f * sizef, cx - 0.138f * sizef, cy - 0.5f * sizef, cx, cy - 0.5f * sizef);
            path2.cubicTo(cx + 0.138f * sizef, cy - 0.5f * sizef, cx + 0.263f * sizef, cy - 0.444f * sizef, cx + 0.353f * sizef, cy - 0.354f * sizef);
            path2.moveTo(cx, cy);

            mFront = path2;
            canvas.drawPath(path2, mFrontPaint);
        } else {
            canvas.drawPath(front, mFrontPaint);
        }

        // A 4-pixel red mark running from the sector's rim down to 0.9 radius above the centre.
        // With size 75 and cy 125 it spans y 31.25 to 57.5.
        canvas.drawRect(cx - 2, cy - size * 1.25f, cx + 2, cy - size * 0.9f, mCursorPaint);

        float orientation = mOrientation;

        for (float bearing : mOrientations) {
            // Screen y grows downwards, so angles turn clockwise, and the -90 puts a relative
            // bearing of 0 straight up. For example, bearing 90 with heading 0 gives 0 degrees, so
            // the dot sits right of centre.
            float bearing_rad = (float) (Math.PI / 180.0 * (-90.f + bearing - orientation));
            float dx = (float)Math.cos(bearing_rad);
            float dy = (float)Math.sin(bearing_rad);

            float r = size * 1.1f;
            float x = cx + r * dx;
            float y = cy + r * dy;

            // Dots lie on a ring at 1.1 times the radius. The dot radius is size/8 in integer
            // division, so size 75 gives 9.
            canvas.drawCircle(x, y, size / 8, mDotPaint);
        }
    }

}
