/*
 * Checks the dialog of a route's points of interest: its pictures, video, quiz, audio guide and
 * linked sheets, and the quiz scoring. Tests may change the route document before launch;
 * openPoint() then goes through the side menu and the route's list and waits for the fragment's
 * view before returning it. Audio is checked on the shared Audio.INSTANCE by the URL it plays, and
 * the video thumbnail by looking through the recorded server requests with resized(). setUp()
 * gives every media source a duration so playback can start under Robolectric.
 */
package fr.talrira.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import fr.talrira.AppTestBase;
import fr.talrira.core.B64;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.PicturesActivity;
import fr.talrira.ui.io.Audio;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import replacement.Exchange;

public class PointOfInterestFragmentTest extends AppTestBase {
    /**
     * Added as the belvedere's video below and expected as the data of the started VIEW intent.
     */
    private static final String VIDEO = "http://vimeo.com/4242";
    /**
     * Expected to be playing after the lighthouse's audio button is tapped.
     */
    private static final String GUIDE = "http://prod.server.example/media/sentier-gardien.wav";

    /**
     * MediaInfo(1000, 0) means a 1000 ms duration and no preparation delay.
     */
    @Before
    public void setUp() {
        // Robolectric's media player plays any source, for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void pointOpensItsPicturesVideoQuizAudioAndSheets() throws Exception {
        // The demo route has no video: the belvedere gets one.
        final JSONObject route = document("/routes/sentier");
        // The new video goes to the end of the medias of the point at index 1, and is written back
        // before launch.
        route.getJSONArray("pois").getJSONObject(1).getJSONArray("medias").put(new JSONObject()
                .put("type", "video").put("name", "Le belvédère vu du ciel").put("url", VIDEO).put("source", "vimeo").put("externalId", "4242"));
        putDocument("/routes/sentier", route);
        final PointOfInterestFragment poi = openPoint("Belvédère des Coquillages");
        assertNotNull(findText(poi.getView(), "Les coquillages de la plage viennent des herbiers au large."));

        tapIn(poi.getView(), "Pictures");
        // getNextStartedActivity() consumes the intent, so the later call reads the video's intent
        // and not this one.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PicturesActivity.class.getName(), started.getComponent().getClassName());
        // assertArrayEquals also checks that the pictures come in this order.
        assertArrayEquals(new String[] {"http://prod.server.example/media/belvedere-1.jpg", "http://prod.server.example/media/belvedere-2.jpg"},
                started.getStringArrayExtra("URLS"));

        // The video shows the thumbnail its host names, and opens in a player.
        waitUntil("the video's thumbnail", () -> resized("http://i.vimeocdn.com/video/4242"));
        ((View) poi.getView().findViewById(R.id.video_thumbnail).getParent()).performClick();
        // Runs the main looper's pending work so the video intent has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(VIDEO, started.getDataString());

        tapIn(poi.getView(), "Quiz");
        waitUntil("the quiz", () -> find(QuizFragment.class) != null);
        assertNotNull(findText(find(QuizFragment.class).getView(), "Combien de marches compte le phare ?"));
        // The quiz is dismissed so that the pager underneath can be used.
        find(QuizFragment.class).dismiss();

        // A swipe to the lighthouse: its guide plays from its button.
        final ViewPager pager = poi.getView().findViewById(R.id.poi_pager);
        pager.setCurrentItem(0);
        // Idling lets the pager lay out the new page, which page() needs, as it only looks at
        // current children.
        shadowOf(Looper.getMainLooper()).idle();
        page(pager, "Le phare").findViewById(R.id.poi_audio_button).performClick();
        waitUntil("the keeper's story playing", () -> Audio.INSTANCE.isPlayingUrl(GUIDE));

        // A swipe to the cove: its sheet opens on the main screen.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        tapIn(page(pager, "La crique"), "Crique du Corsaire");
        waitUntil("the sheet", () -> "Crique du Corsaire".equals(title()));
    }

    @Test
    public void dismissingThePointStopsItsAudio() throws Exception {
        final PointOfInterestFragment poi = openPoint("Le phare");
        final View play = poi.getView().findViewById(R.id.poi_audio_button);
        play.performClick();
        // The button's selected state is also awaited so that both the player and the UI agree
        // before the dismiss.
        waitUntil("the keeper's story playing", () -> Audio.INSTANCE.isPlayingUrl(GUIDE) && play.isSelected());
        poi.dismiss();
        waitUntil("the story stopped", () -> !Audio.INSTANCE.isPlayingUrl(GUIDE));
    }

    @Test
    public void quizCountsTheScoreOfTheAnsweredQuestions() throws Exception {
        final QuizFragment quiz = openQuiz();
        // Three questions worth 10 each make the maximum 30; a score of 20 means two of these
        // three taps were right.
        tapIn(quiz.getView(), "180");
        tapIn(quiz.getView(), "Le héron");
        tapIn(quiz.getView(), "XVIIe");
        assertEquals("20 / 30", text(quiz, R.id.quiz_my_score));
        assertEquals("3 / 3", text(quiz, R.id.quiz_answered_questions));
        assertEquals("30", text(quiz, R.id.quiz_max_score));
    }

    @Test
    public void anAnsweredQuestionStaysAnswered() throws Exception {
        QuizFragment quiz = openQuiz();
        tapIn(quiz.getView(), "95");
        // A second tap on the same question changes nothing: the score and the count of answered
        // questions stay as after "95".
        tapIn(quiz.getView(), "180");
        assertEquals("0 / 10", text(quiz, R.id.quiz_my_score));
        assertEquals("1 / 3", text(quiz, R.id.quiz_answered_questions));

        quiz.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The point's dialog is still open under the quiz, so the quiz is reopened from it.
        tapIn(find(PointOfInterestFragment.class).getView(), "Quiz");
        waitUntil("the quiz again", () -> find(QuizFragment.class) != null && find(QuizFragment.class).getView() != null);
        quiz = find(QuizFragment.class);
        // The earlier answer is shown again and the later tap did not replace it.
        assertTrue(radio(quiz, "95").isChecked());
        assertFalse(radio(quiz, "180").isChecked());
        tapIn(quiz.getView(), "180");
        assertEquals("0 / 10", text(quiz, R.id.quiz_my_score));
        assertEquals("1 / 3", text(quiz, R.id.quiz_answered_questions));
    }

    /** Opens the route from the side menu, then the point from its list. */
    private PointOfInterestFragment openPoint(String name) {
        launch();
        tap("Sentier du littoral");
        waitUntil("the route", () -> activity.findViewById(R.id.route) != null);
        tap(name);
        waitUntil("the point's dialog", () -> find(PointOfInterestFragment.class) != null && find(PointOfInterestFragment.class).getView() != null);
        return find(PointOfInterestFragment.class);
    }

    private QuizFragment openQuiz() {
        tapIn(openPoint("Belvédère des Coquillages").getView(), "Quiz");
        waitUntil("the quiz", () -> find(QuizFragment.class) != null && find(QuizFragment.class).getView() != null);
        return find(QuizFragment.class);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** The radio button of the answer showing that text. */
    private static RadioButton radio(Fragment quiz, String answer) {
        // The answer's text and its radio button must share a parent for this lookup to work.
        return ((View) findText(quiz.getView(), answer).getParent()).findViewById(R.id.radiobutton);
    }

    /** The pager's page of the point of that name. */
    private static View page(ViewPager pager, String name) {
        // Pages not yet created by the pager are not children, and end in the AssertionError
        // below.
        for (int i = 0; i < pager.getChildCount(); i++) {
            final TextView title = pager.getChildAt(i).findViewById(R.id.poi_name);
            if (title != null && name.contentEquals(title.getText())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page for " + name);
    }

    /** Whether the app asked the image resizer for a picture whose address starts so. */
    private boolean resized(String url) {
        for (Exchange.Record r : server.requests()) {
            // The leading "/" gives an empty first element, so length 8 means seven segments, and
            // the sixth of them holds the picture's address in URL-safe Base64.
            final String[] path = r.path.split("/");
            // startsWith lets the resizer's address carry more after the prefix being checked.
            if (r.host.equals("api.images.example") && path.length == 8 && B64.URL_SAFE.decode(path[6]).startsWith(url)) {
                return true;
            }
        }
        return false;
    }
}
