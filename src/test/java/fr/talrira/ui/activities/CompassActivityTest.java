/*
 * Checks that the compass screen, opened from a place's map, keeps the chosen place under the
 * centre of its angle scale and names it in the title while the phone faces it. When the phone
 * turns away, the scale drops the place and an arrow points back. The test adds a rotation-vector
 * sensor before launching so the activity finds one. It then drives the heading only by sending
 * sensor events through turnTo.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.GraduatedView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class CompassActivityTest extends AppTestBase {
    @Test
    public void scaleAndTargetFollowThePhoneTurning() {
        final Context context = RuntimeEnvironment.getApplication();
        final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The sensor must be added to the shadow manager before the activity starts, since the
        // activity looks up its sensors when it is set up.
        final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);

        launch();
        tap("Hébergements");
        tap("Hôtel des Embruns");
        ((ViewGroup) sheet(activity, "Hôtel des Embruns").findViewById(R.id.sheet_map_container)).getChildAt(0).performClick();
        // The click only asks for an activity; building CompassActivity from that same intent
        // gives it the place the map passed.
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final CompassActivity compass = Robolectric.buildActivity(CompassActivity.class, intent).setup().visible().get();

        // The phone stands 240 m due south of the hotel.
        fix(43.1790, 3.0021);
        final float[] result = new float[2];
        // With a result array of length two, Location.distanceBetween stores the distance in
        // result[0] and the initial bearing in result[1]. Here both points share a longitude and
        // the place lies north, so the bearing is about 0°.
        Location.distanceBetween(43.1790, 3.0021, 43.1812f, 3.0021f, result);

        final GraduatedView scale = compass.findViewById(R.id.angle_graduations);
        final TextView title = compass.findViewById(R.id.title);
        // Math.round turns the bearing of about 0° into a heading of 0. The phone then points
        // straight at the place, so the scale should draw it at its horizontal middle, within 2
        // px.
        turnTo(sensors, rotation, Math.round(result[1]));
        assertEquals(scale.getWidth() / 2f, scale.getXY(result[1])[0], 2f);
        assertTrue(title.getText().toString(), title.getText().toString().startsWith("Hôtel des Embruns\n("));
        assertEquals(View.VISIBLE, title.getVisibility());

        // Facing east, the hotel is off to the left.
        turnTo(sensors, rotation, 90);
        // At heading 90 the place lies 90° to the left, outside the scale's span, so getXY gives
        // null instead of a position.
        assertNull(scale.getXY(result[1]));
        assertEquals(View.VISIBLE, compass.findViewById(R.id.left_arrow).getVisibility());
        assertEquals(View.GONE, title.getVisibility());
    }

    /** A rotation-vector reading of the phone held flat, its top towards that azimuth. */
    private static void turnTo(SensorManager sensors, Sensor rotation, float azimuth) {
        // A flat phone turning about the vertical axis gives the quaternion (0, 0, sin(θ/2),
        // cos(θ/2)). The angle is negated because azimuth grows clockwise seen from above, while
        // rotation about z grows anticlockwise. For 90° the half angle is -π/4, sent as {0, 0,
        // -0.707, 0.707}.
        final double half = -Math.toRadians(azimuth) / 2;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0f, 0f, (float) Math.sin(half), (float) Math.cos(half)}).build());
        // Idling the main looper runs whatever the activity posted in answer to the reading, so
        // the views are updated before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
