/*
 * Turns a minute count into short duration text. It gives either exact hours and minutes, or a
 * coarser form that rounds minutes down to the quarter hour and switches to days beyond 48 hours.
 * Day words come from the app's string resources.
 */
package fr.talrira.core.formatters;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.core.R;

public class Times {

    @NotNull
    public static String formatDuration(int minutes) {

        // e.g. 90 gives 1 h and 30, shown as "1 h 30"; 45 gives "45 min"; 120 gives "2 h".
        int hours = minutes / 60;
        minutes = minutes % 60;

        String duration = "";

        if (hours == 0) {

            // Minutes only
            duration = minutes + " min";

        } else if (minutes == 0) {

            // Hours only
            duration = hours + " h";

        } else {

            // Hours and minutes
            duration = hours + " h " + minutes;
        }

        return duration;
    }

    /**
     * Above 48 hours, shows a day count instead of hours.
     * Minutes are rounded down to the quarter hour.
     */
    @NotNull
    public static String formatDurationRound(int minutes){

        int hours = minutes / 60;
        minutes = minutes % 60;

        String duration;

        if (hours == 0){

            duration=minutes+ " min";

        } else if (minutes == 0){

            // Days replace hours only above 48 whole hours, e.g. 3000 minutes is 50 h, shown as 2
            // days by integer division.
            if (hours>48) {

                int days = hours / 24;

                if (days == 1){

                    duration = "1 " + App.get().getString(R.string.day);

                } else {

                    duration = days + " " + App.get().getString(R.string.days);
                }

            } else {

                duration=hours+ " h";
            }

        } else {

            if (hours>48){

                int days = hours / 24;

                if (days == 1){

                    duration = "1 " + App.get().getString(R.string.day);

                } else {

                    duration = days + " " + App.get().getString(R.string.days);
                }

            } else {

                // Round minutes down to the quarter hour
                minutes = minutes/15 * 15;

                // e.g. 100 minutes is 1 h 40, rounded down to "1 h 30 mins".
                duration=hours+ " h "+ minutes + " mins";
            }
        }

        return duration;
    }
}
