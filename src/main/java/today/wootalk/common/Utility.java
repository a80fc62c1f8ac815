package today.wootalk.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utility {

    /**
     * Formats a time in milliseconds with a SimpleDateFormat pattern, such as "HH:mm".
     */
    public static String formatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Puts the text on the clipboard and says so with the given message.
     */
    public static void copyText(Context context, String text, String successMessage) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        AppHelper.showToast(context, successMessage);
    }
}
