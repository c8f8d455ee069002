/*
 * Declares the quiz item type. A detailed quiz holds questions, each with a key, text, points, an
 * optional difficulty and answers flagged right or wrong. Difficulty parses lowercase strings and
 * maps each level to a localized string resource.
 */
package fr.talrira.core.types;

import android.content.Context;

import fr.talrira.core.NotNull;
import fr.talrira.core.R;

public interface Quiz extends Item {

    enum Difficulty {
        EASY, MEDIUM, HARD;

        /**
         * Matching is exact and case-sensitive. Null or any other text, such as "Easy", returns
         * null, so a question's difficulty can be null.
         */
        public static Difficulty parse(String difficulty) {
            Difficulty result = null;
            if (difficulty != null) {
                if ("easy".equals(difficulty)) {
                    result = EASY;
                } else if ("medium".equals(difficulty)) {
                    result = MEDIUM;
                } else if ("hard".equals(difficulty)) {
                    result = HARD;
                }
            }
            return result;
        }

        public String getString(@NotNull Context context) {
            switch (this) {
                case EASY: return context.getString(R.string.easy);
                case MEDIUM: return context.getString(R.string.medium);
                case HARD: return context.getString(R.string.hard);
                // Never reached for the three constants. The compiler needs this branch because a
                // switch statement over an enum is not treated as exhaustive.
                default: throw new RuntimeException();
            }
        }
    }

    interface Answer {
        @NotNull
        String getKey();

        @NotNull
        String getText();

        boolean isRight();
    }

    interface Question {
        @NotNull
        String getKey();

        Difficulty getDifficulty();

        @NotNull
        String getText();

        int getPoints();

        @NotNull
        Answer[] getAnswers();
    }

    interface Overview extends Quiz, Item.Overview {
    }

    interface Detailed extends Quiz, Item.Detailed {
        @NotNull
        Question[] getQuestions();
    }
}
