/*
 * Tests the postcard screen: a frame page in a WebView over a camera preview, a shutter that waits
 * for autofocus, reset, switching between back and front cameras, and saving and sharing the
 * result as a JPEG. Cameras are registered with ShadowCamera before the activity starts. open()
 * then gives the preview a surface, which the camera needs before it starts. takePicture()
 * completes the autofocus the shutter waits for, so a picture is taken only after both steps.
 * Without a frame page URL the activity closes at once.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaActionSound;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

public class PostcardActivityTest extends AppTestBase {
    /**
     * The frame page the menu entry is expected to pass; the second test passes it directly as the
     * url extra.
     */
    private static final String FRAMES = "http://prod.server.example/pages/cadres.html";

    @Test
    public void postcardIsTakenWithItsFrameSavedAndShared() throws Exception {
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        launch();
        tap("Carte postale");
        final Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostcardActivity.class.getName(), start.getComponent().getClassName());
        // Opening the very intent the menu started keeps its extras, which is how the WebView gets
        // the frame page checked next.
        final PostcardActivity postcard = open(start);
        assertEquals(FRAMES, shadowOf((WebView) postcard.findViewById(R.id.web)).getLastLoadedUrl());

        takePicture(postcard);
        // Robolectric counts shutter sounds; one sound here marks one picture taken.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        assertEquals(View.VISIBLE, postcard.findViewById(R.id.postcard_reset_button).getVisibility());
        postcard.findViewById(R.id.postcard_action_button).performClick();
        // Saving the picture is asynchronous, so the share intent is waited for rather than read
        // at once.
        waitUntil("the share request", () -> shadowOf(postcard).peekNextStartedActivity() != null);
        final Intent share = shadowOf(postcard).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The shared stream is a file URI; its path leads back to the saved file, kept in a folder
        // named Postcards.
        final File saved = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Postcards", saved.getParentFile().getName());
        final byte[] jpeg = Files.readAllBytes(saved.toPath());
        // The saved file must be more than two bytes long and begin with the JPEG start-of-image
        // marker.
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);
    }

    @Test
    public void resetTakesAnotherPictureAndTheSwitchTurnsToTheFrontCameraMirrored() throws Exception {
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
        // The intent is built by hand with the url extra, so this test opens the screen without
        // going through the menu.
        final PostcardActivity postcard = open(new Intent(RuntimeEnvironment.getApplication(), PostcardActivity.class).putExtra("url", FRAMES));
        final View texture = postcard.findViewById(R.id.texture);
        final View switcher = postcard.findViewById(R.id.postcard_switch_button);
        assertEquals(View.VISIBLE, switcher.getVisibility());
        switcher.performClick();
        // addCamera gives each camera the next free id. The back camera is added first and gets 0,
        // the front one gets 1, so a switch from the back must open id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The preview is turned 180° for the front camera and back to 0° for the back one, as
        // these two assertions show.
        assertEquals(180f, texture.getRotation(), 0f);
        switcher.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0f, texture.getRotation(), 0f);

        takePicture(postcard);
        // Once a picture is taken the switch is hidden; reset shows it again and hides itself.
        assertEquals(View.GONE, switcher.getVisibility());
        postcard.findViewById(R.id.postcard_reset_button).performClick();
        assertEquals(View.VISIBLE, switcher.getVisibility());
        assertEquals(View.GONE, postcard.findViewById(R.id.postcard_reset_button).getVisibility());
        takePicture(postcard);
        // The count covers both pictures of this test: one before the reset and one after.
        assertEquals(2, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void withoutAFramePageThePostcardCloses() {
        final PostcardActivity postcard = Robolectric.buildActivity(PostcardActivity.class).setup().get();
        // Built with no intent extras, so there is no frame page; the activity finishes while
        // being set up.
        assertTrue(postcard.isFinishing());
    }

    private static void addCamera(int facing, int orientation) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Camera.getNumberOfCameras counts the cameras added so far, so each call registers the
        // next id: 0, then 1.
        ShadowCamera.addCameraInfo(Camera.getNumberOfCameras(), info);
    }

    /**
     * Starts the activity as the system does for this intent; then, as a device's renderer does,
     * gives the preview its surface (Robolectric's TextureView has none of its own).
     */
    private static PostcardActivity open(Intent intent) {
        // The preview's listener reacts only to a surface; Robolectric's TextureView never creates
        // one. So the test sets a SurfaceTexture and calls onSurfaceTextureAvailable itself with
        // the view's size.
        final PostcardActivity postcard = Robolectric.buildActivity(PostcardActivity.class, intent).setup().visible().get();
        final TextureView texture = postcard.findViewById(R.id.texture);
        final SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        // Idling lets the camera start that the surface set off, before the caller clicks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        return postcard;
    }

    /** Presses the shutter; the camera the preview holds focuses. */
    private static void takePicture(PostcardActivity postcard) throws ReflectiveOperationException {
        postcard.findViewById(R.id.postcard_action_button).performClick();
        // The surface listener is the preview object. Its private mCamera field is read by
        // reflection, so renaming that field breaks this helper.
        final Object preview = ((TextureView) postcard.findViewById(R.id.texture)).getSurfaceTextureListener();
        final Field field = preview.getClass().getDeclaredField("mCamera");
        field.setAccessible(true);
        final Camera camera = (Camera) field.get(preview);
        // Reporting a successful focus is what lets the capture go on; idling then runs the steps
        // that follow the capture.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
