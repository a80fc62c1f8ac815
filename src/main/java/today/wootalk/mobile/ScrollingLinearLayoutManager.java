package today.wootalk.mobile;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSmoothScroller;

public class ScrollingLinearLayoutManager extends LinearLayoutManager {
    /**
     * Defaults to 1; setSpeed affects scrollers created after the call. Static, because
     * LinearSmoothScroller's constructor asks SmoothScroller for its speed before its manager is set.
     */
    static int speed = 1;
    private Context context;
    public ScrollingLinearLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller linearSmoothScroller = new SmoothScroller(this, context);
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
