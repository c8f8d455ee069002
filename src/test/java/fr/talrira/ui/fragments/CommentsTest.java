/*
 * Tests leaving comments from a place's sheet and from a route. The text form is refused while
 * empty. Once filled, the test checks each field of the recorded post. Clearing the in-memory
 * cache and reopening then shows the comment. For audio, a fake microphone feeds AudioRecord, the
 * recording is posted as an AIFF part, and a listed audio comment plays through Audio. post()
 * finds the latest comment request in the server log, whether text or audio.
 */
package fr.talrira.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import fr.talrira.AppTestBase;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.ui.R;
import fr.talrira.ui.io.Audio;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import replacement.Exchange;

public class CommentsTest extends AppTestBase {
    @Test
    public void textCommentIsSentThenListed() {
        // The rating button pressed sets the score posted; the fourth button leads to score 4.
        openSheet().findViewById(R.id.new_comment_rating_4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog form = ShadowDialog.getLatestDialog();

        // Nothing filled in: refused, the form stays.
        form.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isShowing());
        // With nothing sent yet, post() finds no comment request and gives null.
        assertNull(post());

        type(form, R.id.comment_title, "Calme et lumineux");
        type(form, R.id.comment_text, "Réveil face aux bateaux.");
        type(form, R.id.comment_author, "Marie");
        type(form, R.id.comment_email, "marie@demo.example");
        ((ViewGroup) form.findViewById(R.id.comment_user_profile)).getChildAt(2).performClick();
        form.findViewById(R.id.sheet_switch).performClick();
        form.findViewById(R.id.comment_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The month of the stay: January.
        final AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0)).setValue(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        waitUntil("the thank-you toast", () -> "Thank you, your comment was sent".equals(ShadowToast.getTextOfLatestToast()));
        final Exchange.Record post = post();
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "-01-01", post.b64Field("date"));
        assertEquals("4", post.b64Field("score"));
        assertEquals("Marie", post.b64Field("author"));
        assertEquals("2", post.b64Field("user_profile"));
        assertEquals("true", post.b64Field("accept_mail_sheet"));
        assertEquals("false", post.b64Field("accept_mail_client"));

        // Once the cache is cleared (as Settings does), the sheet lists it.
        NetworkRequests.CACHED_IN_MEMORY.clearCache();
        // Going back and reopening the hotel makes the sheet ask again for its comments. The cache
        // was cleared, so they are fetched anew.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        tap("Hôtel des Embruns");
        tap("See all comments (3)");
        final Dialog all = ShadowDialog.getLatestDialog();
        assertNotNull(findText(all.getWindow().getDecorView(), "Réveil face aux bateaux."));
        // The list shows the new comment next to the replies already in the test data.
        assertNotNull(findText(all.getWindow().getDecorView(), "Merci Camille, à bientôt !"));
    }

    @Test
    public void aRouteCommentIsKeptOnTheRoute() {
        launch();
        tap("Sentier du littoral");
        // The route view is added asynchronously, so the rating button can only be clicked once it
        // exists.
        waitUntil("the route", () -> activity.findViewById(R.id.route) != null);
        activity.findViewById(R.id.new_comment_rating_5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog form = ShadowDialog.getLatestDialog();
        type(form, R.id.comment_title, "Superbe balade");
        type(form, R.id.comment_text, "Les criques valent le détour.");
        type(form, R.id.comment_author, "Paul");
        type(form, R.id.comment_email, "paul@demo.example");
        form.findViewById(R.id.ok).performClick();
        waitUntil("the thank-you toast", () -> "Thank you, your comment was sent".equals(ShadowToast.getTextOfLatestToast()));

        // Without clearing the cache, reopening the route would show its list from before the
        // comment.
        NetworkRequests.CACHED_IN_MEMORY.clearCache();
        activity.onBackPressed();
        tap("Sentier du littoral");
        waitUntil("the comment on the route", () -> findText("Les criques valent le détour.") != null);
    }

    @Test
    public void audioCommentIsRecordedSentAndPlayed() throws Exception {
        final String url = "http://prod.server.example/media/101-message.wav";
        // The inherited data helper gives item 101 an extra comment with an audio URL and an
        // answer. That comment is played at the end of the test.
        data("append", "101", "comments", new JSONObject().put("date", "2024-07-01").put("title", "Message du matin")
                .put("author", "Paul").put("score", 5).put("urlAudio", url).put("answer_message", "Merci Paul !").put("answer_date", "2024-07-02"));
        // The microphone: 10 ms of silence at a time, at 8 kHz in 16 bits.
        final AtomicInteger recorded = new AtomicInteger();
        // Each read sleeps 10 ms and returns at most 160 bytes. That is 80 16-bit samples, 10 ms
        // of sound at 8 kHz, so recording keeps pace with simulated real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Interruption is rethrown unchecked, since readInByteArray declares no
                    // checked exceptions.
                    throw new RuntimeException(e);
                }
                final int n = Math.min(size, 160);
                recorded.addAndGet(n);
                return n;
            }
        });
        final View sheet = openSheet();
        sheet.findViewById(R.id.new_comment_rating_5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog form = ShadowDialog.getLatestDialog();
        // The talk button puts the form in audio mode; the record button then starts recording,
        // and a second click stops it.
        form.findViewById(R.id.comment_talk).performClick();
        form.findViewById(R.id.comment_record_audio).performClick();
        // 16000 bytes is one second at 8000 samples per second and 2 bytes per sample.
        waitUntil("a second recorded", () -> recorded.get() > 16000);
        form.findViewById(R.id.comment_record_audio).performClick();
        waitUntil("the recording ready to play", () -> form.findViewById(R.id.audio_bar).getVisibility() == View.VISIBLE);
        type(form, R.id.comment_title, "Bonjour du port");
        type(form, R.id.comment_author, "Marie");
        type(form, R.id.comment_email, "marie@demo.example");
        form.findViewById(R.id.ok).performClick();
        waitUntil("the thank-you toast", () -> "Thank you, your comment was sent".equals(ShadowToast.getTextOfLatestToast()));
        final Exchange.Record post = post();
        assertEquals("postAudioComment", post.field("action"));
        byte[] audio = null;
        for (Exchange.Part part : post.parts) {
            audio = "audio".equals(part.name) ? part.value : audio;
        }
        // Bytes 8 to 11 of an AIFF file hold its form type. Being longer than 16000 bytes shows
        // the file holds at least the second of sound recorded.
        assertEquals("AIFF", new String(audio, 8, 4, StandardCharsets.US_ASCII));
        assertTrue(audio.length > 16000);

        // The audio comments of the sheet play through the app's player.
        tapIn(sheet, "See all comments (3)");
        final Dialog all = ShadowDialog.getLatestDialog();
        assertNotNull(findText(all.getWindow().getDecorView(), "Merci Paul !"));
        // ShadowMediaPlayer plays only sources it knows. This one lasts 2000 ms and is prepared
        // with no delay, so playback can start and then end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        all.findViewById(R.id.comment_audio_button).performClick();
        waitUntil("the message playing", () -> Audio.INSTANCE.isPlayingUrl(url));
        // Waiting for playback to stop shows that the app's player notices the end of the
        // simulated 2000 ms.
        waitUntil("the message ending", () -> !Audio.INSTANCE.isPlayingUrl(url));
    }

    private Exchange.Record post() {
        Exchange.Record post = null;
        for (Exchange.Record r : server.requests()) {
            // Keeps the last request that posts a comment, text or audio; gives null when there is
            // none.
            post = "postComment".equals(r.field("action")) || "postAudioComment".equals(r.field("action")) ? r : post;
        }
        return post;
    }

    /**
     * Sets the text directly, without key events, which is enough for the form to read the field
     * when OK is pressed.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private View openSheet() {
        launch();
        tap("Hébergements");
        tap("Hôtel des Embruns");
        return sheet(activity, "Hôtel des Embruns");
    }
}
