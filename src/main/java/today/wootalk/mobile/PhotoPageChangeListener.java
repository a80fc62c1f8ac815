package today.wootalk.mobile;

import android.support.v4.view.ViewPager;

/**
 * Keeps the activity's current page and counter text in step with the pager.
 */
class PhotoPageChangeListener implements ViewPager.f {

    final PhotoViewActivity activity;

    PhotoPageChangeListener(PhotoViewActivity in) {
        super();
        activity = in;
    }

    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void a(int position) {
        activity.currentIndex = position;
        // The counter is one-based: page index 0 shows "1 / " followed by the adapter's a().
        activity.pageCountView.setText((activity.currentIndex + 1) + " / " + activity.adapter.a());

    }

    @Override
    public void b(int state) {

    }
}
