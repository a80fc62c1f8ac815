/*
 * Keeps PhotoViewActivity's current index and page counter in step with the page the pager
 * selects; the scroll callbacks do nothing.
 */
package today.wootalk.mobile;

import android.support.v4.view.ViewPager;

class PhotoPageChangeListener implements ViewPager.OnPageChangeListener {

    final PhotoViewActivity activity;

    PhotoPageChangeListener(PhotoViewActivity in) {
        super();
        activity = in;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // currentIndex is updated first because the counter text is built from it.
        activity.currentIndex = position;
        // The counter is one-based: page index 0 shows "1 / " followed by the adapter's getCount().
        activity.pageCountView.setText((activity.currentIndex + 1) + " / " + activity.adapter.getCount());

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
