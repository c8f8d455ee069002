/*
 * Rotates a view around the Y axis about the pivot (mX, mY) while it animates. The angle is
 * interpolated from mFrom to mTo, and the view is scaled down as it turns edge-on.
 * applyTransformation takes the angle from rotationY, which subclasses can override to change the
 * angle, and sets the camera rotation plus a pivot-centred scale in the frame's matrix.
 */
package fr.talrira.ui.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import fr.talrira.core.NotNull;

public class RotationYAnimation extends Animation {

    private Camera mCamera = new Camera();

    protected final float mFrom;
    protected final float mTo;
    protected final float mX;
    protected final float mY;

    public RotationYAnimation(float from, float to, float cx, float cy) {
        super();
        mFrom = from;
        mTo = to;
        mX = cx;
        mY = cy;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, @NotNull Transformation t) {
        final float rotation = rotationY(interpolatedTime);
        final Matrix matrix = t.getMatrix();
        final Camera camera = mCamera;
        camera.save();
        camera.rotateY(rotation);
        camera.getMatrix(matrix);
        camera.restore();
        // The pre and post translations move the camera's origin to the pivot, so the rotation
        // turns about (mX, mY).
        matrix.preTranslate(-mX, -mY);
        matrix.postTranslate(mX, mY);
        // scale XY
        float scale = scaleXY(rotation);
        matrix.preScale(scale, scale, mX, mY);
    }

    protected float rotationY(float interpolatedTime) {
        return mFrom + ((mTo - mFrom) * interpolatedTime);
    }

    private float scaleXY(float rotation) {
        // rotation times its sign is its absolute value. Examples: 0 or 180 degrees give t = -90
        // and a scale of 1.0, and 90 degrees gives t = 0 and a scale of 0.8, the smallest.
        float t = rotation * Math.signum(rotation) % 180.0f - 90.0f;
        return 0.8f + 0.2f * Math.signum(t) * t / 90.0f;
    }
}
