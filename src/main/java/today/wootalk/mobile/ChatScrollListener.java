package today.wootalk.mobile;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class ChatScrollListener extends RecyclerView.OnScrollListener {
    final ChatFragment fragment;

    ChatScrollListener(ChatFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int flag) {
        super.onScrollStateChanged(recyclerView, flag);
        this.fragment.scrollOffset = flag;
    }

    /**
     * Hides the new-message hint once layoutManager.findLastVisibleItemPosition() reaches the last adapter position, i.e.
     * whenever that value equals getItemCount() - 1.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int i, int i2) {
        super.onScrolled(recyclerView, i, i2);
        if (this.fragment.layoutManager.findLastVisibleItemPosition() == this.fragment.adapter.getItemCount() - 1) {
            this.fragment.newMessageHint.setVisibility(View.GONE);
        }
    }
}
