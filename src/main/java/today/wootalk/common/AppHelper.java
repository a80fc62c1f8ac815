package today.wootalk.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import today.wootalk.mobile.WootalkApplication;

/**
 * Small helpers shared by the screens and services: names for new files, bitmap sizing, toasts and
 * the device identifiers sent at registration.
 */
public class AppHelper {
    private static final AtomicInteger counter = new AtomicInteger();

    public static String timestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /**
     * Differs on every call in this process, so two names made in the same millisecond differ.
     */
    public static String getUniqueSuffix() {
        return "-" + counter.incrementAndGet();
    }

    /**
     * Scales the bitmap down so that its longer side is at most maxSize pixels, keeping its
     * aspect ratio; a smaller bitmap is returned as it is.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxSize) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(WootalkApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getSerialId() {
        return Build.SERIAL;
    }

    public static String getAppVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }
}
