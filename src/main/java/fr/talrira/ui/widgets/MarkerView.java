/*
 * View that draws one translucent white pin, with a round hole, at an anchor point given to
 * setAnchor. The pin outline is built once in 1000-unit coordinates with its tip near the origin;
 * onDraw copies it, scales it by the view height and the alpha value, and moves the tip to the
 * anchor. Nothing is drawn until both anchor coordinates are numbers.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.core.NotNull;

public class MarkerView extends View {

    private final Matrix mMatrix = new Matrix();

    private final Path mPath;

    private final Paint mPaint;

    /**
     * NaN coordinates hide the marker; alpha is expected in 0..1 and sets the pin's size as well
     * as its opacity.
     */
    private float mX = Float.NaN, mY = Float.NaN, mAlpha = 1f;

    public MarkerView(@NotNull final Context context) {
        super(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xffffffff);
        mPaint.setStyle(Paint.Style.FILL);
        mPath = new Path();
        // EVEN_ODD makes the circle added last cut a hole in the pin instead of filling over it.
        mPath.setFillType(Path.FillType.EVEN_ODD);
        // The outline runs from the top at (0, -1000) right to (364, -636), down to the tip near
        // (0, -2), up to (-364, -636) and back to the top.
        mPath.moveTo(0, -1000f);
        mPath.rCubicTo(201f, 0, 364f, 163f, 364f, 364f);
        mPath.rCubicTo(0, 201f, -151f, 421, -364f, 634);
        mPath.rCubicTo(-230f, -230f, -364f, -433f, -364f, -634f);
        mPath.cubicTo(-364f, -835f, -201f, -1000f, 0, -1000f);
        mPath.close();
        // Circle of radius 130 centred 620 units above the tip, inside the head of the pin.
        mPath.addCircle(0, -620f, 130f, Path.Direction.CCW);
    }

    public MarkerView(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xffffffff);
        mPaint.setStyle(Paint.Style.FILL);
        mPath = new Path();
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.moveTo(0, -1000f);
        mPath.rCubicTo(201f, 0, 364f, 163f, 364f, 364f);
        mPath.rCubicTo(0, 201f, -151f, 421, -364f, 634);
        mPath.rCubicTo(-230f, -230f, -364f, -433f, -364f, -634f);
        mPath.cubicTo(-364f, -835f, -201f, -1000f, 0, -1000f);
        mPath.close();
        mPath.addCircle(0, -620f, 130f, Path.Direction.CCW);
    }

    @SuppressWarnings("unused")
    public MarkerView(@NotNull final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Builds the same paint and pin path as the one-argument constructor.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xffffffff);
        mPaint.setStyle(Paint.Style.FILL);
        mPath = new Path();
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.moveTo(0, -1000f);
        mPath.rCubicTo(201f, 0, 364f, 163f, 364f, 364f);
        mPath.rCubicTo(0, 201f, -151f, 421, -364f, 634);
        mPath.rCubicTo(-230f, -230f, -364f, -433f, -364f, -634f);
        mPath.cubicTo(-364f, -835f, -201f, -1000f, 0, -1000f);
        mPath.close();
        mPath.addCircle(0, -620f, 130f, Path.Direction.CCW);
    }

    @Override
    protected void onDraw(@NotNull final Canvas canvas) {
        super.onDraw(canvas);
        if (!Float.isNaN(mX) && !Float.isNaN(mY)) {
            // Scales the 1000-unit pin to between one and two sixths of the height: with height
            // 600, size is 100, so alpha 0 gives a 100 px pin and alpha 1 a 200 px pin.
            final int size = getHeight() / 6;
            // A fresh copy is transformed on each draw, so mPath keeps its original coordinates.
            final Path path = new Path();
            path.addPath(mPath);
            mMatrix.setScale(size * (mAlpha + 1) / 1000, size * (mAlpha + 1) / 1000);
            mMatrix.postTranslate(mX, mY);
            path.transform(mMatrix);
            // Paint alpha runs from 127 at alpha 0 to 254 at alpha 1.
            mPaint.setAlpha((int) (mAlpha * 127) + 127);
            canvas.drawPath(path, mPaint);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Outside the layout editor both dimensions must be EXACTLY, and other modes throw; the
        // view never sizes itself from content.
        if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
            if (!isInEditMode())
                throw new IllegalStateException();
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    public void setAnchor(final float x, final float y, final float alpha) {
        final float pX = mX, pY = mY, pAlpha = mAlpha;
        // Redraws only on a change; since NaN never equals itself, a NaN coordinate always
        // triggers a redraw.
        if (pX != x || pY != y || pAlpha != alpha) {
            mX = x;
            mY = y;
            mAlpha = alpha;
            // postInvalidateOnAnimation exists from API 16; older versions get a 20 ms delayed
            // invalidate.
            if (Build.VERSION.SDK_INT < 16)
                postInvalidateDelayed(20);
            else
                postInvalidateOnAnimation();
        }
    }
}
