/*
 * Shows a quiz as a scrollable dialog and records the user's answers in the default shared
 * preferences. onCreateView reads the quiz, question count and point total from the saved state or
 * the arguments, and builds one view per question with a view per answer. Each question's stored
 * answer decides whether its answers can still be clicked or are shown locked. A click writes the
 * answer and updates the per-source answered count, score and maximum. A preference listener
 * created in onCreateView, registered in onStart and unregistered in onStop, refreshes the score
 * headers whenever the answered count changes. A scroll listener hides the overlay header once a
 * threshold view comes into sight.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Quiz;
import fr.talrira.ui.R;

/**
 * The dialog fragment displaying a quiz and the user's score.
 */
public class QuizFragment extends DialogFragment {

    /**
     * The tag corresponding to this fragment.
     */
    public final static String TAG = "QUIZ_DIALOG";

    /**
     * The {@link fr.talrira.core.types.Quiz.Detailed} object to display.
     */
    private Quiz.Detailed mQuiz = null;
    /**
     * Total points passed in with the quiz, shown as the maximum score and saved again in
     * onSaveInstanceState.
     */
    private int mMax = 0;
    /**
     * Total number of questions passed in with the quiz, used as the denominator of the answered
     * count.
     */
    private int mCount = 0;

    /**
     * Required empty public constructor.
     */
    public QuizFragment() {
        // Set in the constructor so the style is in place before onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Quiz);
    }

    /**
     * The shared preference listener which updates the views displaying the score.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mListener = null;

    @Override
    public View onCreateView(final @NotNull LayoutInflater inflater, final @NotNull ViewGroup container, final Bundle savedInstanceState) {
        // A non-null saved state wins over the arguments; onSaveInstanceState writes the same
        // three keys that saveToBundle writes into the arguments, so either bundle can be read.
        final Quiz.Detailed quiz = bundleToQuiz(savedInstanceState == null ? getArguments() : savedInstanceState);
        mQuiz = quiz;
        final int count = bundleToCount(savedInstanceState == null ? getArguments() : savedInstanceState);
        mCount = count;
        final int max = bundleToMax(savedInstanceState == null ? getArguments() : savedInstanceState);
        mMax = max;
        // The inflater's context may be the activity or a wrapper around it; the branches below
        // resolve the activity and an inflater bound to it.
        final Context context = inflater.getContext();

        /* <editor-fold desc="Access to the activity context"> */
        final Activity activity;
        final LayoutInflater activityInflater;
        if (context instanceof Activity) {
            activity = (Activity) context;
            activityInflater = inflater;
        } else if (context instanceof ContextWrapper) {
            // A wrapper's base context is cast straight to Activity, and a context that is not a
            // ContextWrapper stops creation with a RuntimeException.
            activity = (Activity) ((ContextWrapper) context).getBaseContext();
            activityInflater = LayoutInflater.from(activity);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }
        /* </editor-fold> */

        /* <editor-fold desc="Inflate the layout of this fragment"> */
        @SuppressWarnings("UnnecessaryLocalVariable") final ViewGroup parent = container;
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        final View fragment = activityInflater.inflate(R.layout.fragment_quiz, parent, false);
        assert fragment != null;
        /* </editor-fold> */

        final Resources resources = getResources();
        assert resources != null;

        /* <editor-fold desc="Set the Views into the layout"> */
        final ViewGroup questionsLayout = (ViewGroup) fragment.findViewById(R.id.quiz_questions);
        assert questionsLayout != null;
        /* </editor-fold> */

        /* <editor-fold desc="Retrieve the preferences"> */
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assert prefs != null;
        final String source = quiz.getSource();
        final String quizId = quiz.getFullId();
        final int slashIndex = quizId.lastIndexOf('/');
        assert slashIndex != -1;
        final int lastSlashIndex = quizId.lastIndexOf('/', slashIndex - 1) + 1;
        assert lastSlashIndex != 0 && lastSlashIndex < quizId.length();
        // The score, maximum and answered-count keys depend only on the source, not on the quiz,
        // so every quiz of one source adds to the same three totals.
        final String scoreKey = source + ":quiz::score";
        final String maxKey = source + ":quiz::max";
        final String countKey = source + ":quiz:answered";
        /* </editor-fold> */

        /* <editor-fold desc="Create the Views representing the questions"> */
        int question_number = 1;
        // Used as the denominator of the "Question n / total" label; with three questions the
        // first label reads "Question 1 / 3".
        final int questions_count = quiz.getQuestions().length;
        // All three colors have alpha 127, about half opacity.
        final int red_transparent = Color.argb(127, 255, 0, 0);
        final int green_transparent = Color.argb(127, 0, 255, 0);
        final int unanswered_color = Color.argb(127, 170, 170, 170);
        for (final Quiz.Question question : quiz.getQuestions()) {
            // Per-question key; source "s" with question key "q3" gives "s:quiz:q3". Its stored
            // value is "true" for a right answer or the chosen answer's key for a wrong one, and
            // null means the question is unanswered.
            final String key = source + ":quiz:" + question.getKey();
            final String answer = prefs.getString(key, null);
            final View questionLayout = activityInflater.inflate(R.layout.quiz_question, questionsLayout, false);
            assert questionLayout != null;
            final TextView infoView = (TextView) questionLayout.findViewById(R.id.quiz_question_number);
            assert infoView != null;
            // question_number is post-incremented, so labels run 1, 2, 3 in the order getQuestions
            // returns them.
            infoView.setText(resources.getString(R.string.question) + " " + (question_number++) + " / " + questions_count);
            final TextView stateView = (TextView) questionLayout.findViewById(R.id.quiz_question_info);
            assert stateView != null;
            final int points = question.getPoints();
            stateView.setText(question.getDifficulty().getString(context) + " (" + resources.getQuantityString(R.plurals.number_of_points, points, points) + ")");
            final TextView textView = (TextView) questionLayout.findViewById(R.id.quiz_question_text);
            assert textView != null;
            textView.setText(question.getText());
            final TextView scoreView = (TextView) questionLayout.findViewById(R.id.quiz_question_score);
            assert scoreView != null;
            // A stored "true" shows the question's full points on green; an unanswered question
            // shows zero points on grey; a stored wrong key shows zero points on red.
            if ("true".equals(answer)) {
                scoreView.setBackgroundColor(green_transparent);
                scoreView.setText(resources.getQuantityString(R.plurals.number_of_points, points, points));
            } else {
                scoreView.setBackgroundColor(answer == null ? unanswered_color : red_transparent);
                scoreView.setText(resources.getQuantityString(R.plurals.number_of_points, 0, 0));
            }
            final ViewGroup answersLayout = (ViewGroup) questionLayout.findViewById(R.id.quiz_question_answers);
            assert answersLayout != null;
            // Answer views are added to answersLayout in the same order as getAnswers, so a
            // child's index matches its answer's index, which the locking step below relies on.
            for (final Quiz.Answer a : question.getAnswers()) {
                final View answerLayout = activityInflater.inflate(R.layout.quiz_answer, answersLayout, false);
                assert answerLayout != null;
                final RadioButton radioButton = (RadioButton) answerLayout.findViewById(R.id.radiobutton);
                assert radioButton != null;
                final TextView answerTextView = (TextView) answerLayout.findViewById(R.id.text);
                assert answerTextView != null;
                answerTextView.setText(a.getText());
                final ImageView answerState = (ImageView) answerLayout.findViewById(R.id.answer_state);
                assert answerState != null;
                // Click handlers are installed only for unanswered questions; once an answer is
                // stored, a rebuild shows it read-only.
                if (answer == null) {
                    answerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final @NotNull View v) {
                            radioButton.setChecked(true);
                            // A right answer adds the question's points to both the score and the
                            // maximum; a wrong one adds them only to the maximum. For a 3-point
                            // question with score 5 and maximum 8, a right answer gives 8/11 and a
                            // wrong one 5/11.
                            if (a.isRight()) {
                                int count = prefs.getInt(countKey, 0);
                                count += 1;
                                int score = prefs.getInt(scoreKey, 0);
                                score += points;
                                int max = prefs.getInt(maxKey, 0);
                                max += points;
                                prefs.edit().putString(key, "true").putInt(scoreKey, score).putInt(maxKey, max).apply();
                                // The answered count is written in a second edit after the first
                                // has applied. The preference listener reacts only to the count
                                // key, and by then the new score and maximum are already in place
                                // for it to read.
                                prefs.edit().putInt(countKey, count).apply();
                                scoreView.setBackgroundColor(green_transparent);
                                scoreView.setText(resources.getQuantityString(R.plurals.number_of_points, points, points));
                            } else {
                                int count = prefs.getInt(countKey, 0);
                                count += 1;
                                int max = prefs.getInt(maxKey, 0);
                                max += points;
                                // A wrong answer stores the chosen answer's key instead of "true",
                                // so a later rebuild can mark that same answer as wrong.
                                prefs.edit().putString(key, a.getKey()).putInt(maxKey, max).apply();
                                prefs.edit().putInt(countKey, count).apply();
                                answerState.setImageResource(R.drawable.ic_wrong_answer);
                                scoreView.setBackgroundColor(red_transparent);
                                scoreView.setText(resources.getQuantityString(R.plurals.number_of_points, 0, 0));
                            }
                            // Lock the answers and mark the right one.
                            int index = 0;
                            for (final Quiz.Answer answer : question.getAnswers()) {
                                if (answer.isRight()) {
                                    break;
                                }
                                ++index;
                            }
                            // Clearing every child's click listener locks the question so only one
                            // answer per question is ever counted.
                            for (int i = 0, n = answersLayout.getChildCount(); i < n; i++) {
                                final View child = answersLayout.getChildAt(i);
                                assert child != null;
                                child.setOnClickListener(null);
                                if (i == index) {
                                    final ImageView state = (ImageView) child.findViewById(R.id.answer_state);
                                    state.setImageResource(R.drawable.ic_right_answer);
                                }
                            }
                        }
                    });
                } else {
                    // In the read-only view, a stored "true" checks the right answer, and a stored
                    // key checks the matching wrong answer with the wrong-answer icon. The right
                    // answer is not marked in that second case.
                    if ("true".equals(answer) && a.isRight()) {
                        radioButton.setChecked(true);
                        answerState.setImageResource(R.drawable.ic_right_answer);
                    } else if (answer.equals(a.getKey())) {
                        radioButton.setChecked(true);
                        answerState.setImageResource(R.drawable.ic_wrong_answer);
                    }
                }
                answersLayout.addView(answerLayout);
            }
            questionsLayout.addView(questionLayout);
        }
        /* </editor-fold> */

        /* <editor-fold desc="Prepare the overlay showing while scrolling"> */
        final ScrollView scrollView = (ScrollView) fragment.findViewById(R.id.quiz);
        assert scrollView != null;
        final View child = scrollView.getChildAt(0);
        assert child != null;
        final View threshold = child.findViewById(R.id.overlay_threshold);
        assert threshold != null;
        final View mainHeader = fragment.findViewById(R.id.quiz_score);
        assert mainHeader != null;
        final View overlayHeader = fragment.findViewById(R.id.quiz_score_overlay);
        assert overlayHeader != null;
        // Both headers take the source's main color so the overlay matches the header it stands in
        // for.
        final int mainColor = App.Colors.MAIN.getColor(source);
        mainHeader.setBackgroundColor(mainColor);
        overlayHeader.setBackgroundColor(mainColor);
        final TextView score = (TextView) mainHeader.findViewById(R.id.quiz_my_score);
        assert score != null;
        final TextView score2 = (TextView) overlayHeader.findViewById(R.id.quiz_my_score_overlay);
        assert score2 != null;
        final TextView answered = (TextView) mainHeader.findViewById(R.id.quiz_answered_questions);
        assert answered != null;
        final TextView maxScore = (TextView) mainHeader.findViewById(R.id.quiz_max_score);
        assert maxScore != null;
        // The maximum score shown is the TOTAL_POINTS value from the bundle, not the stored
        // per-source maximum shown in the score text.
        maxScore.setText(String.valueOf(max));
        final ViewTreeObserver treeObserver = scrollView.getViewTreeObserver();
        assert treeObserver != null;
        final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int offset = 0;
                // The tops are summed from the threshold up to the scroll view's direct child,
                // giving the threshold's y inside the scrolled content. This needs the threshold
                // to sit inside that child.
                for (View view = threshold; view != child; view = (View) view.getParent()) {
                    offset += view.getTop();
                    assert view.getParent() != null;
                }
                // Subtracting the scroll position and the viewport height gives the distance from
                // the viewport's bottom edge to the threshold. A threshold at 900 with a scroll of
                // 200 and a height of 600 leaves 100, so the overlay is visible; at a scroll of
                // 400 it is -100, so it is gone.
                offset -= scrollView.getScrollY();
                offset -= scrollView.getHeight();
                final int visibility = offset < 0 ? View.GONE : View.VISIBLE;
                overlayHeader.setVisibility(visibility);
            }
        };
        treeObserver.addOnScrollChangedListener(scrollListener);
        // The scroll listener does not fire before the first scroll, so this one-shot pre-draw
        // listener runs it once after layout to set the initial overlay state, then removes
        // itself.
        treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                final ViewTreeObserver observer = scrollView.getViewTreeObserver();
                assert observer != null;
                observer.removeOnPreDrawListener(this);
                scrollListener.onScrollChanged();
                return true;
            }
        });
        /* </editor-fold> */

        /* <editor-fold desc="Save the shared preference listener"> */
        mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @SuppressWarnings("NullableProblems")
            @Override
            public void onSharedPreferenceChanged(final @NotNull SharedPreferences sharedPreferences, final @NotNull String key) {
                // Only changes to the answered-count key refresh the headers; score and maximum
                // changes are read at that moment instead.
                if (countKey.equals(key)) {
                    final int answeredCount = sharedPreferences.getInt(countKey, 0);
                    // count is the TOTAL_COUNT from the bundle, while answeredCount is the
                    // per-source stored count.
                    answered.setText(answeredCount + " / " + count);
                    final int scoreValue = sharedPreferences.getInt(scoreKey, 0);
                    final int maxValue = sharedPreferences.getInt(maxKey, 0);
                    // The score text is the same in the main header and the overlay so both stay
                    // in step.
                    score.setText(scoreValue + " / " + maxValue);
                    score2.setText(scoreValue + " / " + maxValue);
                }
            }
        };
        /* </editor-fold> */

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SharedPreferences.OnSharedPreferenceChangeListener listener = mListener;
        /* <editor-fold desc="Register the callback to shared preferences changes"> */
        if (listener != null) {
            // Registration here pairs with the removal in onStop, so the headers receive updates
            // only while the fragment is started.
            prefs.registerOnSharedPreferenceChangeListener(listener);
            final String countKey = mQuiz.getSource() + ":quiz:answered";
            // Calling the listener by hand with the count key fills the headers right away, before
            // any preference changes. The key is built the same way as in onCreateView.
            listener.onSharedPreferenceChanged(prefs, countKey);
        }
        /* </editor-fold> */

        /* <editor-fold desc="Set the window parameters"> */
        final Dialog dialog = getDialog();
        assert dialog != null;
        final Window window = dialog.getWindow();
        assert window != null;
        // Only a floating dialog window is resized, to a width of 480 dp; at density 2.0 that is
        // 960 pixels, with the height wrapping the content.
        if (window.isFloating()) {
            final Resources resources = getResources();
            assert resources != null;
            final float density = resources.getDisplayMetrics().density;
            final int minWidth = Math.round(480.f * density);
            //noinspection ConstantConditions
            getDialog().getWindow().setLayout(minWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        /* </editor-fold> */
    }

    @Override
    public void onStop() {
        super.onStop();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SharedPreferences.OnSharedPreferenceChangeListener listener = mListener;
        /* <editor-fold desc="Unregister the callback to shared preferences changes"> */
        if (listener != null) {
            // Unregistering in onStop matches the registration in onStart, so a stopped fragment
            // no longer updates its views.
            prefs.unregisterOnSharedPreferenceChangeListener(listener);
        }
        /* </editor-fold> */
    }

    @Override
    public @NotNull Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The dialog closes on an outside tap or the back key; answers already given are already
        // stored.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Extract a {@link Quiz.Detailed} object from a {@link Bundle} object.
     *
     * @param bundle the bundle to extract from.
     * @return the extracted {@link Quiz.Detailed} object.
     */
    private static @NotNull
    Quiz.Detailed bundleToQuiz(final @NotNull Bundle bundle) {
        // The quiz is nested under "QUIZ" as its own bundle and rebuilt by Bundleable.Extractor,
        // then cast to Quiz.Detailed.
        final Bundle data = bundle.getBundle("QUIZ");
        assert data != null;
        return (Quiz.Detailed) Bundleable.Extractor.fromBundle(data);
    }

    /**
     * Extract the total number of questions from a {@link Bundle} object.
     *
     * @param bundle the bundle to extract from.
     * @return the extracted count.
     */
    private static int bundleToCount(final @NotNull Bundle bundle) {
        // Defaults to 0 when the key is missing.
        return bundle.getInt("TOTAL_COUNT", 0);
    }

    /**
     * Extract the total number of points from a {@link Bundle} object.
     *
     * @param bundle the bundle to extract from.
     * @return the extracted maximum score.
     */
    private static int bundleToMax(final @NotNull Bundle bundle) {
        // Defaults to 0 when the key is missing.
        return bundle.getInt("TOTAL_POINTS", 0);
    }

    /**
     * Insert a {@link Quiz.Detailed} object into a {@link Bundle} object.
     *
     * @param bundle the bundle to insert into.
     * @param quiz   the {@link Quiz.Detailed} object to insert.
     * @param count  the total number of questions.
     * @param max    the total number of points.
     */
    public static void saveToBundle(final @NotNull Bundle bundle, final @NotNull Quiz.Detailed quiz, final int count, final int max) {
        // Writes the same three keys that bundleToQuiz, bundleToCount and bundleToMax read, so it
        // can fill both the fragment's arguments and its saved state.
        bundle.putBundle("QUIZ", quiz.toBundle());
        bundle.putInt("TOTAL_COUNT", count);
        bundle.putInt("TOTAL_POINTS", max);
    }

    @Override
    public void onSaveInstanceState(final @NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        final Quiz.Detailed quiz = mQuiz;
        final int count = mCount;
        final int max = mMax;
        // Nothing is saved before onCreateView has set mQuiz.
        if (quiz != null) {
            saveToBundle(outState, quiz, count, max);
        }
    }

}
