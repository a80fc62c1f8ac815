package today.wootalk.common;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels and dp conversion, read again by WootalkApplication on every
 * configuration change.
 */
public class Dimensions {
    /**
     * SmoothScroller always scrolls along y, towards the end of the list.
     */
    public static final float SCROLL_VECTOR_Y = 1f;
    public static int screenWidth;
    public static int screenHeight;
    private static float density = 1f;

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * density);
    }
}
