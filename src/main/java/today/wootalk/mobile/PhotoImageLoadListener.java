package today.wootalk.mobile;

import android.view.View;
import android.widget.ProgressBar;

/**
 * Hides a photo's progress bar when loading reports back.
 */
class PhotoImageLoadListener implements com.d.a.l {

    final PhotoViewActivity.PhotoPagerAdapter owner;
    final ProgressBar progressBar;

    PhotoImageLoadListener(PhotoViewActivity.PhotoPagerAdapter in,
                           ProgressBar in2) {
        super();
        owner = in;
        progressBar = in2;
    }

    @Override
    public void a() {
        // The bar is hidden only here; b() leaves it showing.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void b() {
    }
}
