package today.wootalk.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Darkens the part of a bubble given by a progress of 0 to 100: from the left edge in direction 0,
 * from the top edge in direction 1.
 */
public class MaskView extends View {
    private final Paint paint = new Paint();
    private int progress = 0;
    private int direction = 0;

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x66000000);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setDirection(int direction) {
        this.direction = direction;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (direction == 0) {
            canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
        } else {
            canvas.drawRect(0, 0, getWidth(), getHeight() * progress / 100f, paint);
        }
    }
}
