package fr.talrira.ui.animations;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import fr.talrira.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The startup flip turns one way on its first run and the other way on the next. */
public class ReversingRotationYAnimationTest extends AppTestBase {

    @Test
    public void eachStartTurnsTheOtherWay() {
        final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        final View child = new View(RuntimeEnvironment.getApplication());
        parent.addView(child, 10, 10);
        parent.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 10, 10);
        final Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        final ReversingRotationYAnimation flip = new ReversingRotationYAnimation(0f, 90f, 5f, 5f, true);

        // Drawing the parent initialises the child's animation, as a frame does.
        child.startAnimation(flip);
        parent.draw(canvas);
        assertEquals(-45f, flip.rotationY(0.5f), 0f);
        child.startAnimation(flip);
        parent.draw(canvas);
        assertEquals(45f, flip.rotationY(0.5f), 0f);
    }
}
