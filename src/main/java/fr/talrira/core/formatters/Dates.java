/*
 * Converts between epoch milliseconds, Date objects and text: the yyyy-MM-dd form for parsing and
 * printing, and resource-driven labels for display. Day arithmetic rests on days(). It round-trips
 * a time through the yyyy-MM-dd form to reach local midnight, then divides by the millis in a day.
 * Each "today" or "tomorrow" test compares day numbers built that same way. The public period
 * formatters all lead into one private format. That method picks an all-year, open "from",
 * bounded, this-week, this-weekend or open "until" label relative to the current clock, using the
 * default time zone and locale.
 */
package fr.talrira.core.formatters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import fr.talrira.core.NotNull;
import fr.talrira.core.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Dates {

    /**
     * Shared formatter used both to parse and to print the date-only form; parsing its text yields
     * local midnight of that day.
     */
    @SuppressLint("SimpleDateFormat")
    private static final DateFormat SQL_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Dividing a local-midnight time by this gives the day number used in every day comparison
     * here.
     */
    private static final int MILLIS_IN_A_DAY = 86400000;

    /**
     * Full month name and year with no day, in the default locale; its output is capitalized by
     * formatMonthAndYear.
     */
    @SuppressLint("SimpleDateFormat")
    private static final DateFormat NO_DAY_FORMAT = new SimpleDateFormat("MMMM yyyy");

    /**
     * Any exception while parsing yields 0, which the other methods here treat as an unset time.
     */
    public static long longValue(@NotNull String dateString) {

        long result = 0;

        try {
            result = SQL_FORMAT.parse(dateString).getTime();
        }
        catch (Exception e) {
            // Swallowed
        }

        return result;
    }

    /**
     * Same parse as longValue, but returns the Date, or null when the text does not parse; callers
     * that chain getTime() pass text produced by format(long).
     */
    public static Date dateValue(@NotNull String dateString) {

        Date result = null;

        try {
            result = SQL_FORMAT.parse(dateString);
        }
        catch (Exception e) {
            // Swallowed
        }

        return result;
    }

    @NotNull
    public static String format(@NotNull Date date) {
        return SQL_FORMAT.format(date);
    }

    /**
     * Rejects 0 with IllegalArgumentException, so callers test for a positive time first, as
     * days() and allyear() do.
     */
    @NotNull
    public static String format(long time) {
        if(time != 0) {
            return SQL_FORMAT.format(new Date(time));
        } else {
            throw new IllegalArgumentException();
        }
    }

    @NotNull
    public static String formatMonthAndYear(@NotNull Date date) {
        String text = NO_DAY_FORMAT.format(date);
        // Upper-cases only the first character, e.g. a month text starting "mars" becomes "Mars";
        // the rest keeps the locale's casing.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }


    @NotNull
    public static String format(@NotNull Context context, @NotNull Date date) {
        // Uses Android's medium date format for the context's locale settings rather than a
        // pattern resource.
        return android.text.format.DateFormat.getMediumDateFormat(context).format(date);
    }

    /**
     * Labels one day relative to now: TODAY or TOMORROW in upper case, otherwise the on_date text
     * filled with a medium date that includes the year.
     */
    public static String format(@NotNull Resources resources, long start) {

        DateFormat mediumDateFormat = getMediumDateFormat(resources, true);
        long startDays = days(start);
        // Today's day number is built exactly as days() builds one, so any two times on the same
        // local day compare equal.
        long todayDays = dateValue(format(System.currentTimeMillis())).getTime() / MILLIS_IN_A_DAY;

        if (startDays == todayDays)

            return resources.getString(R.string.today).toUpperCase();

        else if (startDays == todayDays + 1)

            return resources.getString(R.string.tomorrow).toUpperCase();

        else {

            return resources.getString(R.string.on_date,
                    mediumDateFormat.format(new Date(start)));
        }
    }

    /**
     * Same today/tomorrow logic as the two-argument format, but any other day is returned as the
     * bare medium date without the on_date wrapper.
     */
    public static String format2(@NotNull Resources resources, long start) {

        DateFormat mediumDateFormat = getMediumDateFormat(resources, true);
        long startDays = days(start);
        long todayDays = dateValue(format(System.currentTimeMillis())).getTime() / MILLIS_IN_A_DAY;

        if (startDays == todayDays)

            return resources.getString(R.string.today).toUpperCase();

        else if (startDays == todayDays + 1)

            return resources.getString(R.string.tomorrow).toUpperCase();

        else {

            return mediumDateFormat.format(new Date(start));
        }
    }


    public static boolean isSameDay(long time1, long time2) {
        // Both times must be positive; 08:00 and 23:59 on the same local day match because days()
        // drops the time of day.
        return time1 > 0 && time2 > 0 && days(time1) == days(time2);
    }

    /**
     * Single-line period text that turns null once expired; format2 below is the variant that uses
     * the _2 resources and dates with the year.
     */
    public static String format(@NotNull Resources resources, long start, long end) {
        return format(resources, start, end, true);
    }

    public static String format2(@NotNull Resources resources, long start, long end) {
        return format(resources, start, end, true, false);
    }

    /**
     * @return the period as text, or null if it has expired
     */
    public static String format(@NotNull Resources resources, long start, long end, boolean nullIfExpired) {
        return format(resources, start, end, nullIfExpired, true);
    }

    /**
     * Zero and negative times are returned unchanged, so they stay non-positive and the period
     * logic reads them as unset.
     */
    private static long days(long time) {

        if (time > 0) {

            String date = format(time);
            Date dateValue = dateValue(date);

            assert dateValue != null;

            time = dateValue.getTime() / MILLIS_IN_A_DAY;
        }

        return time;
    }

    /**
     * True only when both bounds are set and start falls on 1 January and end on 31 December of
     * the current year, compared as yyyy-MM-dd text; a full span of another year does not match.
     */
    private static boolean allyear(long start, long end) {

        boolean result = false;

        if (start > 0 && end > 0) {

            String today = format(System.currentTimeMillis());
            // The year is the first four characters of today's yyyy-MM-dd text.
            String currentYearText = today.substring(0, 4);
            String start1stOfTheYear = currentYearText + "-01-01";
            String end31stDecember = currentYearText + "-12-31";
            String dateStart = format(start);
            if (dateStart.equals(start1stOfTheYear)) {

                String dateEnd = format(end);
                result = dateEnd.equals(end31stDecember);
            }
        }

        return result;
    }

    /**
     * Returns null when no branch applies: start is unset, or past while nullIfExpired holds, and
     * end is unset or already past.
     */
    private static String format(@NotNull Resources resources, long start, long end, boolean nullIfExpired, boolean singleLine) {

        String period = null;

        if (allyear(start, end)) {

            // All year
            period = resources.getString(R.string.all_year);

        } else {

            // Reset time to midnight
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(start));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            // A start of 0 resets to midnight of the local day holding the epoch, which is at or
            // before 0, so it still reads as unset below.
            long startReset = calendar.getTimeInMillis();
            calendar.setTime(new Date(end));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            long endReset = calendar.getTimeInMillis();

            long startDays = days(startReset);
            long endDays = days(endReset);
            long todayDays = dateValue(format(System.currentTimeMillis())).getTime() / MILLIS_IN_A_DAY;

            // A known start enters here if it is today or later, or at any date when nullIfExpired
            // is false; a past start with nullIfExpired true drops to the until branch.
            if ((startDays > 0) && (startDays >= todayDays || !nullIfExpired)) {

                if (endDays <= 0) {

                    if (startDays == todayDays) {

                        // from today
                        period = resources.getString(singleLine ? R.string.from_today : R.string.from_today_2);

                    } else if (startDays == todayDays + 1) {

                        // from tomorrow
                        period = resources.getString(singleLine ? R.string.from_tomorrow : R.string.from_tomorrow_2);

                    } else {

                        // Single-line text omits the year from dates; the two-line variants
                        // include it.
                        DateFormat mediumDateFormat = getMediumDateFormat(resources, !singleLine);

                        // from <start date>
                        period = resources.getString(singleLine ? R.string.from_date : R.string.from_date_2, mediumDateFormat.format(new Date(startReset)));
                    }

                } else {

                    if (startDays == todayDays) {

                        // Starts today
                        if (endDays == todayDays) {

                            period = resources.getString(R.string.today).toUpperCase();

                        } else if (endDays == todayDays + 1) {

                            // from today until tomorrow
                            period = resources.getString(singleLine ? R.string.from_today_until_tomorrow : R.string.from_today_until_tomorrow_2);

                        } else {

                            // A span from today to the last day of the current week reads as this
                            // week instead of naming an end date.
                            if (isThisWeek(startReset, endReset)) {

                                period = resources.getString(R.string.this_week);

                            } else {

                                DateFormat mediumDateFormat = getMediumDateFormat(resources, !singleLine);

                                // from today until <end date>
                                period = resources.getString(singleLine ? R.string.from_today_until_date : R.string.from_today_until_date_2, mediumDateFormat.format(new Date(endReset)));
                            }
                        }
                    } else if (startDays == todayDays + 1) {

                        // Starts tomorrow
                        if (endDays == todayDays + 1) {

                            period = resources.getString(R.string.tomorrow).toUpperCase();

                        } else {

                            DateFormat mediumDateFormat = getMediumDateFormat(resources, !singleLine);

                            // from tomorrow until <end date>
                            period = resources.getString(singleLine ? R.string.from_tomorrow_until_date : R.string.from_tomorrow_until_date_2, mediumDateFormat.format(new Date(endReset)));
                        }

                    } else {

                        DateFormat mediumDateFormat = getMediumDateFormat(resources, !singleLine);

                        // A one-day span shows a single date; a longer one is tested against the
                        // current weekend before falling back to a start-until-end range.
                        if (startDays == endDays) {

                            // Starts and ends on the same day
                            period = resources.getString(singleLine ? R.string.on_date : R.string.on_date_2, mediumDateFormat.format(new Date(startReset)));

                        } else {

                            // Weekend
                            boolean weekend = false;
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.clear(Calendar.MINUTE);
                            cal.clear(Calendar.SECOND);
                            cal.clear(Calendar.MILLISECOND);
                            // Start must equal midnight five days after the week's first day and
                            // end six days after it; with Monday as first day these are Saturday
                            // and Sunday.
                            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                            cal.add(Calendar.DATE, 5);

                            if (startReset == (cal.getTimeInMillis())) {

                                cal.add(Calendar.DATE, 1);

                                if (endReset == (cal.getTimeInMillis())) {

                                    weekend = true;
                                }
                            }

                            if (weekend) {

                                period = resources.getString(R.string.this_weekend);

                            } else {

                                // <start date> until <end date>
                                period = resources.getString(singleLine ? R.string.from_date_until_date : R.string.from_date_until_date_2, mediumDateFormat.format(new Date(startReset)), mediumDateFormat.format(new Date(endReset)));
                            }
                        }
                    }
                }

            } else if (endDays > 0 && endDays >= todayDays) {

                // Reached when start is unset, or past under nullIfExpired; end must be today or
                // later.
                if (endDays == todayDays) {

                    // until today
                    period = resources.getString(singleLine ? R.string.until_today : R.string.until_today_2);

                } else if (endDays == todayDays + 1) {

                    // until tomorrow
                    period = resources.getString(singleLine ? R.string.until_tomorrow : R.string.until_tomorrow_2);

                } else {

                    // isThisWeek also accepts a start on the week's first day, so a span that
                    // began then and ends on the week's last day reads as this week.
                    if (isThisWeek(startReset, endReset)) {

                        period = resources.getString(R.string.this_week);

                    } else {

                        DateFormat mediumDateFormat = getMediumDateFormat(resources, !singleLine);

                        // until <end date>
                        period = resources.getString(singleLine ? R.string.until_date : R.string.until_date_2, mediumDateFormat.format(new Date(endReset)));
                    }
                }
            }
        }

        return period;
    }

    /**
     * True when end is midnight of the current week's last day (first day plus six) and start is
     * today or midnight of the week's first day. The equality tests need both times already reset
     * to midnight. The first day follows the default locale's Calendar setting.
     */
    private static boolean isThisWeek(long start, long end) {

        long startDays = days(start);
        long todayDays = dateValue(format(System.currentTimeMillis())).getTime() / MILLIS_IN_A_DAY;

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        long firstDayOfTheWeek = cal.getTimeInMillis();
        cal.add(Calendar.DATE, 6);
        long lastDayOfTheWeek = cal.getTimeInMillis();
        return ((startDays == todayDays || start == firstDayOfTheWeek) && end == lastDayOfTheWeek);
    }

    @SuppressLint("SimpleDateFormat")
    private static DateFormat getMediumDateFormat(Resources resources, boolean withYear) {
        // Builds a new formatter on each call from a localized pattern resource, with or without
        // the year.
        return new SimpleDateFormat(resources.getString(withYear ? R.string.medium_date_format_with_year : R.string.medium_date_format));
    }
}
