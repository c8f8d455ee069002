/*
 * Robolectric tests of the picture gallery reached from a place's sheet, and of sending a new
 * picture. The first test pages through the gallery and zooms the first picture by double tap. It
 * then checks that the gallery's last page starts the submission activity for the sheet's item.
 * The second test picks a picture from a fake gallery provider and gives an author. It then checks
 * the upload the test server recorded: the author field and the photo part, byte for byte. start()
 * hands each activity the intent the app asked for, after pausing MainActivity as the system
 * would.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;

import replacement.Exchange;

public class PicturesActivityTest extends AppTestBase {
    @Test
    public void galleryPagesZoomsAndEndsOnSubmission() {
        final View sheet = openSheet();
        sheet.findViewById(R.id.photo_pager).performClick();
        // start() also asserts that the click asked for PicturesActivity and no other activity.
        final Activity pictures = start(PicturesActivity.class);

        final View first = findText(pictures.getWindow().getDecorView(), "Office de tourisme");
        assertNotNull(findText((View) first.getParent(), "Port-Ondine"));
        // The caption and the credit share a parent whose first child is the zoomable picture, so
        // the picture is found through the text.
        final ImageView zoom = (ImageView) ((ViewGroup) first.getParent()).getChildAt(0);
        // The picture loads asynchronously; until then the view holds no BitmapDrawable and its
        // matrix scale means nothing.
        waitUntil("the picture", () -> zoom.getDrawable() instanceof BitmapDrawable);
        // This unzoomed horizontal scale is the baseline the double tap must exceed.
        final float scale = scale(zoom);
        // Each tap is a DOWN and an UP 50 ms apart. Idling 100 ms between taps advances the clock
        // so the second DOWN comes about 100 ms after the first, inside the platform's double-tap
        // timeout.
        for (int tap = 0; tap < 2; tap++) {
            final long t = SystemClock.uptimeMillis();
            zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The zoom is animated, so the test waits for the scale to pass 1.5 times the baseline
        // rather than asserting at once.
        waitUntil("the picture zoomed in by a double tap", () -> scale(zoom) > scale * 1.5f);

        final ViewPager pager = pictures.findViewById(R.id.photo_pager);
        // Later pages are filled only when the pager reaches them, so the test waits for the
        // second page's credit before moving on.
        pager.setCurrentItem(1);
        waitUntil("the second picture", () -> findText(pictures.getWindow().getDecorView(), "M. Pellerin") != null);
        // Index 2 is the gallery's last page, which offers to submit a picture. Clicking the
        // parent of its label is what starts the submission.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        final View submit = findText(pictures.getWindow().getDecorView(), "My picture");
        ((View) submit.getParent()).performClick();
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SubmitPictureActivity.class.getName(), intent.getComponent().getClassName());
        // The extra names the sheet's item, so the submission is tied to the place whose gallery
        // was open.
        assertEquals("demo:/hebergements/detail/101", intent.getStringExtra("FULLID"));
    }

    @Test
    public void pictureFromTheGallerySentWithItsAuthor() throws Exception {
        final byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9};
        // Gallery.openFile serves this file, so it must be written before the provider is read.
        // Reading Gallery.FILE here first initialises the class, which needs the Robolectric
        // application to exist.
        Files.write(Gallery.FILE.toPath(), jpeg);
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        // Its streams too: closing the provider's own needs java.io opened to Robolectric.
        final Uri picked = Uri.parse("content://gallery.test/1");
        // The supplier builds a new stream on each call, so every read of the picked URI starts
        // from the first byte.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg));

        // The sheet's own photo pager ends on a page for submitting a picture.
        final ViewPager photos = openSheet().findViewById(R.id.photo_pager);
        // The sheet's pager goes to its submission page before the click, so this test, unlike the
        // first, reaches SubmitPictureActivity straight from the sheet.
        photos.setCurrentItem(2);
        photos.performClick();
        final Activity submit = start(SubmitPictureActivity.class);
        // SubmitPictureActivity shows its form as a dialog; the latest dialog Robolectric saw is
        // that form.
        final Dialog dialog = ShadowDialog.getLatestDialog();

        // Neither a picture nor an author yet: refused, the dialog stays.
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.picture_from_gallery).performClick();
        // Robolectric records the gallery request instead of running it. receiveResult then hands
        // back RESULT_OK with the picked URI, as the gallery app would.
        final Intent pick = shadowOf(submit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(submit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ((TextView) dialog.findViewById(R.id.picture_author)).setText("Léa Marin");
        // The server answers once MainActivity has resumed, as a device's network does: a reply
        // that comes while MainActivity is paused, off the buses, reaches no one.
        synchronized (server.data()) {
            dialog.findViewById(R.id.ok).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Pressing OK ends the submission screen while the server is still held. That is why
            // MainActivity can be resumed before any reply arrives.
            assertTrue(submit.isFinishing());
            controller.resume();
        }

        waitUntil("the thank-you toast", () -> "Thank you, your picture was sent".equals(ShadowToast.getTextOfLatestToast()));
        // Only the last request whose action is postPhoto is kept; earlier requests of other kinds
        // are skipped.
        Exchange.Record post = null;
        for (Exchange.Record r : server.requests()) {
            post = "postPhoto".equals(r.field("action")) ? r : post;
        }
        assertEquals("Léa Marin", post.b64Field("author"));
        byte[] photo = null;
        // If several parts were named photo, the last would win. Comparing it with the served
        // bytes shows the upload sends the picked file unchanged.
        for (Exchange.Part part : post.parts) {
            photo = "photo".equals(part.name) ? part.value : photo;
        }
        assertArrayEquals(jpeg, photo);
    }

    /** The gallery app: serves the picture the user picks. */
    public static class Gallery extends ContentProvider {
        /**
         * The file lives in the app's cache folder and is resolved when the class loads, through
         * the Robolectric application.
         */
        static final File FILE = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI and the mode are ignored: every request opens the one file, read-only.
            return ParcelFileDescriptor.open(FILE, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded, which Robolectric's setup expects.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The form only reads the stream, so every query, insert, delete and update is
            // answered with null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a JPEG picture.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Reads the horizontal scale factor from the view's 3×3 image matrix: 1.0 when unscaled, 2.0
     * when shown at twice its size.
     */
    private static float scale(ImageView view) {
        final float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private View openSheet() {
        launch();
        tap("Hébergements");
        tap("Hôtel des Embruns");
        return sheet(activity, "Hôtel des Embruns");
    }

    /** Starts the activity the app asked for, as the system would: MainActivity pauses first. */
    private <T extends Activity> T start(Class<T> type) {
        // Idling first lets the app's posted startActivity run, so the intent is queued before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // MainActivity is paused before the new activity is built, in the order the system uses.
        // Replies meant for MainActivity therefore see it paused.
        controller.pause();
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }
}
