package com.vallatia.whitebeam.cordova.obmelia;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Collection of general helper functions used by the plugin.
 */
public class Tools {

    /**
     * Verifies that an object is non-null
     * @param param The parameter name (eg. "length") for the exception message
     * @param object The object to check
     */
    public static void checkNotNull(final String param, final Object object) {
        if (object == null) {
            throw new NullPointerException(param);
        }
    }

    /**
     * Converts playback duration from milliseconds to hours:minutes:seconds format.
     *
     * @param millis The playback duration in milliseconds
     * @return The duration in H:MM:SS format
     */
    public static String formatDuration(long millis) {
        // Integer division drops leftover milliseconds: 3723999 ms becomes 3723 s and formats as
        // "1:02:03". Hours are not wrapped at 24.
        long totalSeconds = millis / 1000L;
        long seconds = totalSeconds % SecondsAndMinutesToMillisMultiplier;
        long minutes = totalSeconds / SecondsAndMinutesToMillisMultiplier;
        long hours = minutes / SecondsAndMinutesToMillisMultiplier;
        minutes = minutes % SecondsAndMinutesToMillisMultiplier;

        return hours + ":" + padTwoDigits(minutes) + ":"
                + padTwoDigits(seconds);
    }

    /**
     * Sixty seconds per minute and sixty minutes per hour, used both as divisor and as modulus.
     */
    private static final int SecondsAndMinutesToMillisMultiplier = 60;

    private static String padTwoDigits(long value) {
        // Values 0..9 gain a leading zero; 10..59 pass through unchanged.
        return value <= 9 ? "0" + value : String.valueOf(value);
    }

    /**
     * Returns the current time in GMT, formatted with a 'GMT' suffix.
     */
    public static String formatCurrentGmtDate() {
        final Date currentDate = new Date();
        // The 'GMT' is literal text and the formatter is set to the GMT zone. English locale keeps
        // day and month names fixed on any device. A new formatter per call avoids sharing
        // SimpleDateFormat, which is not thread-safe.
        final String pattern = "EEE, d MMM yyyy HH:mm:ss 'GMT'";
        final Locale locale = Locale.ENGLISH;
        final SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(currentDate);
    }
}
