/*
 * Maps quiz JSON to Quiz items, and each enum constant names the class that getItemClass reports.
 * Detailed filters the "questions" array, keeping a question only when its id, text, points,
 * difficulty and answers are all usable. QuestionImpl then reads that question's answers into
 * AnswerImpl objects, dropping any answer that lacks an id or a text while keeping the question.
 * Overview keeps only the generic fields.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Quiz;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public enum QuizBuilder implements Builder<Quiz> {
    OVERVIEW(Overview.class),
    DETAILED(Detailed.class);

    private Class<? extends Quiz> mClass;

    QuizBuilder(Class<? extends Quiz> cls) {
        mClass = cls;
    }

    @Override
    @NotNull
    public Class<? extends Quiz> getItemClass() {
        return mClass;
    }

    static class Detailed extends GenericBuilder.Detailed implements Quiz.Detailed {
        private final Quiz.Question[] mQuestions;

        Detailed(@NotNull String source, String sourceUrl, @NotNull JSONObject json, Location location) {
            super(source, sourceUrl, json);

            // A missing "questions" key gives an empty array.
            JSONArray ary = arrayValue(json, "questions", null);
            if (ary == null) {
                mQuestions = new Quiz.Question[0];
            } else {
                int n = ary.length();
                ArrayList<Quiz.Question> questions = new ArrayList<>(n);
                for (int i = 0; i < n; ++i) {
                    // Entries that are not objects are skipped rather than failing the whole quiz.
                    JSONObject question = ary.optJSONObject(i);
                    if (question != null) {
                        String id = question.optString("id", null);
                        String text = question.optString("text", null);
                        // Points default to 0 when absent, which the check below rejects.
                        int points = question.optInt("points", 0);

                        // Whatever parse returns, a null difficulty drops the question in the
                        // check below.
                        Quiz.Difficulty difficulty = Quiz.Difficulty.parse(question.optString("difficulty",
                                                                                              null));

                        JSONArray answers = question.optJSONArray("answers");
                        // Every condition must hold, so a question worth 2 points with an empty
                        // answers array is dropped, and so is one worth 0 points.
                        if (points > 0 &&
                            id != null && id.length() > 0 &&
                            text != null && text.length() > 0 &&
                            difficulty != null &&
                            answers != null && answers.length() > 0) {
                            questions.add(new QuestionImpl(id, text, points, difficulty, answers));
                        }
                    }
                }

                // Kept questions stay in JSON order, so their indexes can differ from the source
                // array when some were dropped.
                mQuestions = questions.toArray(new Quiz.Question[questions.size()]);
            }
        }

        @Override
        @NotNull
        public Quiz.Question[] getQuestions() {
            return mQuestions;
        }
    }

    static class Overview extends GenericBuilder.Overview implements Quiz.Overview {
        Overview(String source, String sourceUrl, @NotNull JSONObject json) {
            super(source, sourceUrl, json);
        }
    }

    /**
     * One answer choice: its key, its text and whether it is a right answer, all fixed when it is
     * built.
     */
    private static class AnswerImpl implements Quiz.Answer {
        private final String mKey;
        private final String mText;
        private final boolean mRightAnswer;

        public AnswerImpl(@NotNull String key, @NotNull String text, boolean rightAnswer) {
            mKey = key;
            mText = text;
            mRightAnswer = rightAnswer;
        }

        @NotNull
        @Override
        public String getKey() {
            return mKey;
        }

        @NotNull
        @Override
        public String getText() {
            return mText;
        }

        @Override
        public boolean isRight() {
            return mRightAnswer;
        }
    }

    /**
     * One validated question: the caller has already checked its key, text, points, difficulty and
     * a non-empty answers array.
     */
    private static class QuestionImpl implements Quiz.Question {
        private final String mKey;
        private final String mText;
        private final int mPoints;
        private final Quiz.Difficulty mDifficulty;
        private final Quiz.Answer[] mAnswers;

        public QuestionImpl(@NotNull String key,
                            @NotNull String text,
                            int points,
                            Quiz.Difficulty difficulty,
                            @NotNull JSONArray answers) {
            mKey = key;
            mText = text;
            mPoints = points;
            mDifficulty = difficulty;

            int n = answers.length();
            // This is guaranteed by the caller's length check.
            assert n > 0;
            ArrayList<Quiz.Answer> list = new ArrayList<>(n);
            // should always be found
            boolean rightFound = false;

            for (int i = 0; i < n; ++i) {
                JSONObject obj = answers.optJSONObject(i);
                // The caller checks only the array length, so each entry here is assumed to be an
                // object.
                assert obj != null;

                String id = obj.optString("id", null);
                String text1 = obj.optString("text", null);

                // An answer with a missing or empty id or text is dropped, not the whole question.
                if (id != null && id.length() > 0 && text1 != null && text1.length() > 0) {
                    boolean rightAnswer = obj.optBoolean("rightAnswer", false);
                    // More than one answer may be right; each keeps its own flag, and rightFound
                    // only records that at least one was seen.
                    if (!rightFound && rightAnswer) {
                        rightFound = true;
                    }

                    list.add(new AnswerImpl(id, text1, rightAnswer));
                }
            }

            // should always be found !
            assert rightFound;
            // a question offering a single choice is malformed
            assert list.size() > 1;

            // mAnswers may hold fewer choices than the JSON array, and the checks above for a
            // right answer and for more than one choice run only when assertions are enabled.
            mAnswers = list.toArray(new Quiz.Answer[list.size()]);
        }

        @NotNull
        @Override
        public String getKey() {
            return mKey;
        }

        @NotNull
        @Override
        public String getText() {
            return mText;
        }

        @Override
        public int getPoints() {
            return mPoints;
        }

        @NotNull
        @Override
        public Quiz.Difficulty getDifficulty() {
            return mDifficulty;
        }

        @NotNull
        @Override
        public Quiz.Answer[] getAnswers() {
            return mAnswers;
        }
    }
}
