package today.wootalk.common;

import android.util.Log;

/**
 * Log output, switched on by WootalkApplication in debuggable builds. A tag is a String or the
 * calling object, whose class name is then used.
 */
public class Logger {
    public static boolean enabled = false;

    public static void log(Object tag, String message) {
        if (enabled) {
            Log.d(tagOf(tag), String.valueOf(message));
        }
    }

    public static void error(Object tag, String message) {
        if (enabled) {
            Log.e(tagOf(tag), String.valueOf(message));
        }
    }

    private static String tagOf(Object tag) {
        return tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
    }
}
