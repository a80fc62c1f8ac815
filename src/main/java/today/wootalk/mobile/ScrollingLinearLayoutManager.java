package today.wootalk.mobile;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.bh;

public class ScrollingLinearLayoutManager extends LinearLayoutManager {
    /**
     * Defaults to 1; setSpeed affects scrollers created after the call.
     */
    int speed = 1;
    private Context context;
    public ScrollingLinearLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    @Override
    public void a(RecyclerView recyclerView, RecyclerView.s state, int position) {
        bh linearSmoothScroller = new SpeedSmoothScroller(this, context);
        linearSmoothScroller.d(position);
        a(linearSmoothScroller);
    }
}
