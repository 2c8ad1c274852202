package util;

import android.os.SystemClock;

public class ClickUtils {

    public static final long DOUBLE_CLICK_TIME = 2000;
    private static long lastClick;

    /** True when the previous call was less than DOUBLE_CLICK_TIME ago. */
    public static boolean isOnDoubleClick() {
        long now = SystemClock.uptimeMillis();
        boolean twice = lastClick != 0 && now - lastClick < DOUBLE_CLICK_TIME;
        // A detected double click resets the timer, so a third quick call starts a new pair.
        lastClick = twice ? 0 : now;
        return twice;
    }
}
