/*
 * Upper-cases the first character of a string, leaving empty strings and strings that already
 * start upper-case unchanged.
 */
package fr.talrira.core.formatters;

import fr.talrira.core.NotNull;

public class Text {


    @NotNull
    public static String capitalizeFirstLetter(@NotNull String text) {

        if (!text.isEmpty()) {

            char firstCharacter = text.charAt(0);

            if (!Character.isUpperCase(firstCharacter)) {

                text = Character.toUpperCase(firstCharacter) + text.substring(1);
            }
        }

        return text;
    }
}
