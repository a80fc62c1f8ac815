/*
 * Image-load callback for one photo page; it hides that page's progress bar once the image has
 * loaded.
 */
package today.wootalk.mobile;

import android.view.View;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;

class PhotoImageLoadListener implements Callback {

    final PhotoViewActivity.PhotoPagerAdapter owner;
    final ProgressBar progressBar;

    PhotoImageLoadListener(PhotoViewActivity.PhotoPagerAdapter owner,
                           ProgressBar progressBar) {
        super();
        this.owner = owner;
        this.progressBar = progressBar;
    }

    @Override
    public void onSuccess() {
        // The bar is hidden only here; onError() leaves it showing.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onError() {
    }
}
