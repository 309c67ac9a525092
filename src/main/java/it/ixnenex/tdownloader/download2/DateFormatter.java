/*
 * Formats epoch milliseconds for display or file names, and turns ISO UTC strings into the display
 * form. A new SimpleDateFormat is built on every call, because instances are not thread-safe and
 * none are kept between calls.
 */
package it.ixnenex.tdownloader.download2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the app shows them ("dd/MM/yyyy" in the device's time zone), and as they go into file
 * names ("yyyyMMdd_HHmmss").
 */
public class DateFormatter {

    /**
     * Tried in order, with fractional seconds first; 'Z' is a quoted literal, so neither pattern
     * reads a zone offset.
     */
    private static final String[] ISO_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"
    };

    public static String formatDate(long millis) {
        // Uses the device's default locale and time zone.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * An ISO 8601 UTC time as the cloud services give it (e.g. "2020-05-12T15:50:38Z"); null gives
     * "" and a text in another form is returned as it is.
     */
    public static String formatDate(String isoDate) {
        if (isoDate == null) {
            return "";
        }
        for (String pattern : ISO_FORMATS) {
            // Locale.US keeps digit and symbol parsing the same on every device.
            SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
            // Needed because the quoted Z sets no zone. Example: 2020-05-12T23:30:00Z fails the
            // first pattern, matches the second, and in UTC+2 shows as 13/05/2020.
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return formatDate(parser.parse(isoDate).getTime());
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return isoDate;
    }

    public static String formatTimestamp(long millis) {
        // Locale.US keeps the digits ASCII for file names; the time is still in the device's time
        // zone.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(millis));
    }
}
