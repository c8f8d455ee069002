package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

/**
 * Horizontal compass scale centred on the current orientation. It spans FIELD_OF_VIEW degrees
 * across its width, with a tick every 5 degrees, longer ones every 15 and a cardinal label every
 * 45.
 */
public class GraduatedView extends View {

    private static final float FIELD_OF_VIEW = 60f;

    private static final int[] LABELS = {R.string.n, R.string.ne, R.string.e, R.string.se, R.string.s, R.string.sw, R.string.w, R.string.nw};

    private final String[] mLabels = new String[LABELS.length];

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mOrientation = 0f;

    public GraduatedView(@NotNull Context context) {
        super(context);
        init();
    }

    public GraduatedView(@NotNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraduatedView(@NotNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final Resources resources = getResources();
        for (int i = 0; i < LABELS.length; i++) {
            mLabels[i] = resources.getString(LABELS[i]);
        }
        final float density = resources.getDisplayMetrics().density;
        mPaint.setColor(0xffffffff);
        mPaint.setStrokeWidth(2 * density);
        mPaint.setTextSize(14 * resources.getDisplayMetrics().scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the azimuth, in degrees, shown at the centre of the scale.
     */
    public void setOrientation(float orientation) {
        if (mOrientation != orientation) {
            mOrientation = orientation;
            // postInvalidateOnAnimation needs API 16. Older versions redraw after 20 ms instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                postInvalidateDelayed(20L);
            else
                postInvalidateOnAnimation();
        }
    }

    /**
     * Where a bearing falls on the scale: {x, y, alpha} in this view's coordinates, y being its top
     * edge. Alpha is 1 at the centre and falls to 0 at the sides. Returns null when the bearing is
     * off the scale.
     */
    public float[] getXY(float bearing) {
        // Signed angle from the orientation, in [-180, 180).
        final float diff = ((bearing - mOrientation) % 360f + 540f) % 360f - 180f;
        final float half = FIELD_OF_VIEW / 2;
        if (Math.abs(diff) > half) {
            return null;
        }
        return new float[]{getWidth() / 2f + diff * getWidth() / FIELD_OF_VIEW, 0f, 1f - Math.abs(diff) / half};
    }

    @Override
    protected void onDraw(@NotNull Canvas canvas) {
        super.onDraw(canvas);

        final int w = getWidth();
        final int h = getHeight();
        final float orientation = mOrientation;
        final float half = FIELD_OF_VIEW / 2;
        // Ticks hang from the top edge: 1/6 of the height, 1/3 every 15 degrees, 1/2 every 45
        // with the label underneath.
        for (int deg = 5 * (int) Math.ceil((orientation - half) / 5); deg <= orientation + half; deg += 5) {
            final float x = w / 2f + (deg - orientation) * w / FIELD_OF_VIEW;
            final int mod = ((deg % 360) + 360) % 360;
            final float length = mod % 45 == 0 ? h / 2f : mod % 15 == 0 ? h / 3f : h / 6f;
            canvas.drawLine(x, 0, x, length, mPaint);
            if (mod % 45 == 0) {
                canvas.drawText(mLabels[mod / 45], x, h - mPaint.descent(), mPaint);
            }
        }
    }
}
