/*
 * Async image view whose loaded bitmaps are shown as a circle on a white ring. Overriding
 * setImageBitmap catches the call the base class makes when a load succeeds and wraps the bitmap
 * in a drawable that does the circular drawing.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import fr.talrira.core.NotNull;

public class RoundedRequestFixedWidthImageView extends RequestFixedWidthImageView {

    public RoundedRequestFixedWidthImageView(@NotNull final Context context) {
        super(context);
    }

    public RoundedRequestFixedWidthImageView(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedRequestFixedWidthImageView(@NotNull final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(final Bitmap bm) {
        // Every bitmap set on this view, including the base class's loaded result, is replaced by
        // a round drawable.
        setImageDrawable(new RoundedBitmapDrawable(bm));
    }

    /**
     * Draws the bitmap as a circle centred in its own bounds, scaled to the drawable's bounds with
     * the aspect ratio kept.
     */
    private static class RoundedBitmapDrawable extends Drawable {

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final RectF mRect = new RectF();

        private final Matrix mMatrix = new Matrix();

        private final Shader mShader;

        private final int mW, mH;

        public RoundedBitmapDrawable(@NotNull final Bitmap bitmap) {
            super();
            mW = bitmap.getWidth();
            mH = bitmap.getHeight();
            mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Source rectangle in bitmap pixels, mapped onto the drawable's bounds at each draw.
            mRect.set(0, 0, mW, mH);
        }

        @Override
        public int getIntrinsicWidth() {
            return mW;
        }

        @Override
        public int getIntrinsicHeight() {
            return mH;
        }

        /**
         * Alpha and color filters are not applied; the paint is left unchanged.
         */
        @Override
        public void setAlpha(final int alpha) {
        }

        @Override
        public void setColorFilter(final ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // Translucent because the area outside the circle is left transparent.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void draw(@NotNull final Canvas canvas) {
            final Rect bounds = getBounds();
            final RectF rect = new RectF(0, 0, bounds.width(), bounds.height());
            // CENTER keeps the aspect ratio and centres the result. Example: a 200x100 bitmap in
            // 100x100 bounds is scaled by 0.5 and shifted down 25 px.
            mMatrix.setRectToRect(mRect, rect, Matrix.ScaleToFit.CENTER);
            // The matrix is undone by restoreToCount, so it does not affect later drawing on the
            // same canvas.
            final int s = canvas.save();
            canvas.concat(mMatrix);
            // White ring behind the circular bitmap
            mPaint.setShader(null);
            mPaint.setColor(Color.WHITE);
            // The ring is drawn in bitmap coordinates with a radius 10% larger than the image
            // circle: for a 100x100 bitmap, 55 against 50, leaving a 5 px white ring before
            // scaling.
            canvas.drawCircle(0.5f * mW, 0.5f * mH, 0.55f * Math.min(mW, mH), mPaint);
            // The shader fills the circle with the bitmap's own pixels at their matching
            // positions.
            mPaint.setShader(mShader);
            canvas.drawCircle(0.5f * mW, 0.5f * mH, 0.5f * Math.min(mW, mH), mPaint);
            canvas.restoreToCount(s);
        }
    }
}
