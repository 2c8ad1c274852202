package store;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /** Pattern 11 is the day, yyyy-MM-dd; any other is day and time. */
    public static String format(int pattern, Date date) {
        // Builds a new formatter for each call. Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(pattern == 11 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
