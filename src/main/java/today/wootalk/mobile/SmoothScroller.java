package today.wootalk.mobile;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import today.wootalk.common.Dimensions;

/**
 * Smooth scroller whose speed comes from the layout manager.
 */
class SmoothScroller extends LinearSmoothScroller {

    final ScrollingLinearLayoutManager manager;

    SmoothScroller(ScrollingLinearLayoutManager in, Context context) {
        super(context);
        manager = in;
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        // The vector ignores targetPosition; it always points along y.
        return new PointF(0, Dimensions.SCROLL_VECTOR_Y);
    }

    // This returns the milliseconds it takes to scroll one pixel.
    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        final int scrollTimeMs = 60;
        final float scrollDistanceDp = 20f;
        float scrollDistancePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrollDistanceDp, displayMetrics);

        // Example: at density 2, 20dp is 40 px, so 60 / 40 = 1.5 ms per pixel, then divided by
        // ScrollingLinearLayoutManager.speed; a higher speed scrolls faster.
        return scrollTimeMs / scrollDistancePx / ScrollingLinearLayoutManager.speed;
    }

}
