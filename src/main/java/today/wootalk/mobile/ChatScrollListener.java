/*
 * Records the chat list's scroll state on the fragment and hides the new-message hint once the
 * user reaches the end of the list.
 */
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
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Stores the latest RecyclerView scroll state (idle, dragging or settling) in
        // fragment.scrollState for the fragment to read.
        this.fragment.scrollState = newState;
    }

    /**
     * Hides the new-message hint once layoutManager.findLastVisibleItemPosition() reaches the last adapter position, i.e.
     * whenever that value equals getItemCount() - 1.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (this.fragment.layoutManager.findLastVisibleItemPosition() == this.fragment.adapter.getItemCount() - 1) {
            this.fragment.newMessageHint.setVisibility(View.GONE);
        }
    }
}
