/*
 * Aims the device at a named target and shows the way to it over a live camera preview. The
 * activity takes a label and latitude and longitude from the launch intent, or from saved state.
 * It finishes if any of the three is missing, and otherwise inflates the compass layout.
 * CompassFragment reads those fields straight from its activity, cast to CompassActivity. In
 * onResume the fragment opens the camera on its TextureView, starts active location updates and
 * registers a rotation-vector listener. onPause undoes all three. Each sensor event turns device
 * rotation into an azimuth and compares it with the bearing from the current location to the
 * target. The result moves the scale, marker, radar, title and turn arrows.
 */
package fr.talrira.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.GraduatedView;
import fr.talrira.ui.widgets.MarkerView;
import fr.talrira.ui.widgets.RadarView;

import java.io.IOException;

public class CompassActivity extends AbstractActivity {

    private String mLabel;

    /**
     * NaN marks a missing coordinate, and onCreate finishes when either one is NaN.
     */
    private float mLat, mLng;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extract label and coordinates from intent.
        final Intent intent = getIntent();
        // Intent extras win over saved state, and all three extras must be present to be used.
        if (intent != null && intent.hasExtra("label") && intent.hasExtra("lat") && intent.hasExtra("lng")) {
            mLabel = intent.getStringExtra("label");
            mLat = intent.getFloatExtra("lat", Float.NaN);
            mLng = intent.getFloatExtra("lng", Float.NaN);
        } else if (savedInstanceState == null) {
            mLabel = null;
            mLng = Float.NaN;
            mLat = Float.NaN;
        } else {
            mLabel = savedInstanceState.getString("label");
            mLat = savedInstanceState.getFloat("lat", Float.NaN);
            mLng = savedInstanceState.getFloat("lng", Float.NaN);
        }
        // Returning before setContentView means the compass layout is never inflated for an
        // incomplete target.
        if (mLabel == null || Float.isNaN(mLat) || Float.isNaN(mLng)) {
            finish();
            return;
        }
        /* Layout */
        setContentView(R.layout.compass);
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back by onCreate when the intent does not carry all three extras.
        outState.putString("label", mLabel);
        outState.putFloat("lat", mLat);
        outState.putFloat("lng", mLng);
    }


    public static class CompassFragment extends Fragment {

        private final SensorManager mSensorManager = (SensorManager)App.get().getSystemService(Context.SENSOR_SERVICE);
        private final Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        private SensorEventListener mSensorListener;

        private TextureView mTextureView;
        private TextureListener mTextureListener;


        @Override
        public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState) {
            final View layout = inflater.inflate(R.layout.fragment_compass, container, /*attachToRoot*/false);
            assert layout != null;

            // The listener is also kept in a field, so onResume and onPause can open and release
            // the camera themselves.
            TextureView textureView = (TextureView)layout.findViewById(R.id.texture);
            TextureListener textureListener = new TextureListener();
            textureView.setSurfaceTextureListener(textureListener);
            mTextureView = textureView;
            mTextureListener = textureListener;

            ViewGroup overlay = (ViewGroup)layout.findViewById(R.id.overlay);
            assert overlay != null;

            return layout;
        }

        @Override
        public void onResume() {
            super.onResume();

            Locations.LISTENER.registerActive();

            // After a pause the texture can still be available, so its availability callback does
            // not fire again. It is called by hand here to reopen the camera that onPause
            // released.
            if (mTextureView.isAvailable() && mTextureListener.mCamera == null) {
                mTextureListener.onSurfaceTextureAvailable(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
            }

            final View root = getView();
            assert root != null;

            final CompassActivity activity = (CompassActivity) getActivity();
            assert activity != null;

            final TextView titleView = (TextView) root.findViewById(R.id.title);
            assert titleView != null;
            titleView.setText(activity.mLabel);

            final GraduatedView graduatedView = (GraduatedView) root.findViewById(R.id.angle_graduations);
            assert graduatedView != null;

            final MarkerView markerView = (MarkerView) root.findViewById(R.id.marker);
            assert markerView != null;

            final View leftArrowView = root.findViewById(R.id.left_arrow);
            assert leftArrowView != null;
            final View rightArrowView = root.findViewById(R.id.right_arrow);
            assert rightArrowView != null;

            final RadarView radarView = (RadarView) root.findViewById(R.id.radar);
            assert radarView != null;

            // The display rotation in degrees is added to the sensor azimuth below. For example,
            // ROTATION_90 adds 90.
            final int rotationOffset;
            switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    rotationOffset = 90;
                    break;
                case Surface.ROTATION_180:
                    rotationOffset =180;
                    break;
                case Surface.ROTATION_270:
                    rotationOffset = 270;
                    break;
                default:
                    rotationOffset = 0;
                    break;
            }

            // A new listener is built on each resume because it captures this resume's views and
            // rotation offset.
            mSensorListener = new SensorEventListener() {
                // Cleared by onAccuracyChanged while the rotation sensor reports unreliable
                // accuracy, and events are dropped until it is set again.
                private boolean mAccurate = true;
                // The rotation matrix is reused across events instead of being allocated for every
                // sample.
                private final float[] mMat = new float[9];

                @Override
                public void onSensorChanged(@NotNull SensorEvent event) {
                    if (mAccurate) {
                        // Get rotation matrix.
                        final float[] values = event.values;
                        assert values != null;
                        SensorManager.getRotationMatrixFromVector(mMat, values);
                        if (rotationOffset == 0) {
                            SensorManager.remapCoordinateSystem(mMat, SensorManager.AXIS_X, SensorManager.AXIS_Y, mMat);
                        }

                        // Get orientations.
                        SensorManager.getOrientation(mMat, values);
                        // Convert radian (-pi,pi) to degrees (-180°,180°)
                        float az = (float)Math.round(values[0] * 180f / Math.PI);
                        // Azimuth angle (0°,360°)
                        float azimuth = (rotationOffset + az + 360f) % 360f;
                        // getOrientation writes radians back into the event's own array, and they
                        // are rounded to whole degrees. Adding 360 before the modulo keeps the
                        // result non-negative. Example: values[0] = -0.5236 gives az = -30, and
                        // with rotationOffset 90 the azimuth is (90 - 30 + 360) % 360 = 60.
                        graduatedView.setOrientation(azimuth);

                        final Location myLoc = Locations.LISTENER.getLocation();
                        final double myLat = myLoc.getLatitude();
                        final double myLng = myLoc.getLongitude();
                        // Distance and bearing are computed only when both current coordinates are
                        // numbers. Otherwise the else branch clears the target display.
                        if (! Double.isNaN(myLat) && ! Double.isNaN(myLng)) {
                            final float[] res = new float[2];
                            // res[0] receives the distance in meters, and res[1] the initial
                            // bearing in degrees, from -180 to 180.
                            Location.distanceBetween(myLat, myLng, activity.mLat, activity.mLng, res);
                            final float dist = res[0];
                            final float bearing = res[1];
                            radarView.setOrientations(azimuth, new float[]{bearing});

                            // A null result is treated as the target being off the scale: the
                            // marker gets a NaN anchor and the title is hidden. Otherwise the
                            // third element decides visibility, and only values above 0.75 show
                            // the title and hide the arrows.
                            final float[] orientations = graduatedView.getXY(bearing);
                            final boolean visible;
                            if (orientations != null) {
                                // The y position is shifted by the scale view's own top, so the
                                // marker is anchored in the parent's coordinates.
                                orientations[1] += graduatedView.getY();
                                markerView.setAnchor(orientations[0], orientations[1], orientations[2]);
                                titleView.setText(activity.mLabel + "\n(" + Locations.formatDistance(dist) + ")");
                                visible = orientations[2] > 0.75;
                                titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
                                titleView.setAlpha(visible ? 1.0f : 0.5f);
                            } else {
                                visible = false;
                                markerView.setAnchor(Float.NaN, Float.NaN, 1f);
                                titleView.setVisibility(View.GONE);
                            }

                            if (visible) {
                                leftArrowView.setVisibility(View.GONE);
                                rightArrowView.setVisibility(View.GONE);
                            } else {
                                // The sine of the angle difference picks the side, and it also
                                // copes with the wrap at 0/360. Azimuth 90 and bearing 0 give sin
                                // 90° > 0, so the left arrow shows. Azimuth 350 and bearing 10
                                // give sin 340° < 0, so the right arrow shows.
                                final float diff = azimuth - bearing;
                                if (Math.sin(diff * Math.PI / 180.0) > 0.0) {
                                    leftArrowView.setVisibility(View.VISIBLE);
                                    rightArrowView.setVisibility(View.GONE);
                                } else {
                                    rightArrowView.setVisibility(View.VISIBLE);
                                    leftArrowView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // With no usable location the scale still turns, but the radar gets no
                            // targets and the marker, title and arrows are hidden.
                            markerView.setAnchor(Float.NaN, Float.NaN, 1f);
                            radarView.setOrientations(azimuth, new float[0]);
                            titleView.setVisibility(View.GONE);
                            leftArrowView.setVisibility(View.GONE);
                            rightArrowView.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(@NotNull Sensor sensor, int accuracy) {
                    // Only the rotation-vector sensor's accuracy counts.
                    if (sensor == mSensor) {
                        mAccurate = accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE;
                    }
                }
            };

            // Events arrive at the game rate and update the views directly from onSensorChanged.
            mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
        }

        @Override
        public void onPause() {
            // Stops the active location updates started in onResume.
            Locations.LISTENER.unregisterActive();

            // The camera is released only if one is open, by calling the destroy callback
            // directly.
            if (mTextureListener.mCamera != null) {
                mTextureListener.onSurfaceTextureDestroyed(mTextureView.getSurfaceTexture());
            }

            // The listener is unregistered before the field is cleared, and a new one is made on
            // the next resume.
            mSensorManager.unregisterListener(mSensorListener, mSensor);
            mSensorListener = null;

            super.onPause();
        }


        private class TextureListener implements TextureView.SurfaceTextureListener {

            /**
             * Null while no camera is open. onResume and onPause test it to decide whether to open
             * or release.
             */
            private Camera mCamera;

            @Override
            public void onSurfaceTextureAvailable(@NotNull SurfaceTexture surface, int width, int height) {
                // Camera.open or the preview setup can throw. The error is logged and the preview
                // stays dark while the compass keeps working.
                try {
                    // Open hardware camera and start preview.
                    mCamera = Camera.open(0);
                    mCamera.setDisplayOrientation(0);
                    mCamera.setPreviewTexture(surface);
                    mCamera.startPreview();
                } catch (RuntimeException e) {
                    Log.e("Camera", "Failed to start camera preview. (no permission)", e);
                }
                catch (IOException e) {
                    Log.e("Camera", "Failed to start camera preview.", e);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NotNull SurfaceTexture surface) {
                // Failures while stopping or releasing are swallowed, so mCamera always ends up
                // null. Returning true lets the TextureView release the surface texture itself.
                try {
                    // Stops preview and release camera.
                    mCamera.stopPreview();
                } catch (Exception e) {
                /* no-op */
                } finally {
                    try {
                        mCamera.release();
                    } catch (Exception e) {
                    /* no-op */
                    }
                }
                mCamera = null;
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NotNull SurfaceTexture surface, int width, int height) {
                // no-op
            }

            @Override
            public void onSurfaceTextureUpdated(@NotNull SurfaceTexture surface) {
                // no-op
            }
        }
    }
}
