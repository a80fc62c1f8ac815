/*
 * Full-screen image viewer that pages through a list of image URLs passed in the intent, starting
 * at the one that matches the target link. Each page loads its image with Picasso into a
 * PhotoView. A label shows the current position and is kept up to date by a page change listener.
 * The current page index is saved with the instance state, so a recreated activity reopens on the
 * same page.
 */
package today.wootalk.mobile;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewActivity extends AppCompatActivity {

    private ViewPager viewPager;
    int currentIndex;
    PhotoPagerAdapter adapter;
    TextView pageCountView;
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the pager's live position rather than currentIndex, which is only set in onCreate.
        outState.putInt("target_link_index", viewPager.getCurrentItem());

        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.black);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_view);
        ArrayList<String> linkUrls = getIntent().getStringArrayListExtra("all_links");
        String targetLink = getIntent().getStringExtra("target_link");
        currentIndex = 0;
        // A saved index takes priority over the target link, so a recreated activity keeps the
        // page the user swiped to. If the target link matches no URL the index stays 0, and with
        // duplicate URLs the first match is used.
        if (savedInstanceState != null && savedInstanceState.containsKey("target_link_index")) {
            currentIndex = savedInstanceState.getInt("target_link_index");
        } else {
            String linkUrl;
            for (int i = 0; i < linkUrls.size(); i++) {
                linkUrl = linkUrls.get(i);
                if (linkUrl.equals(targetLink)) {
                    currentIndex = i;
                    break;
                }
            }
        }

        viewPager = (HackyViewPager) findViewById(R.id.view_pager);
        pageCountView = (TextView) findViewById(R.id.page_count);
        adapter = new PhotoPagerAdapter(linkUrls);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex);
        // Positions are shown one-based, so index 2 of 7 URLs reads "3 / 7".
        pageCountView.setText((currentIndex + 1) + " / " + adapter.getCount());
        viewPager.addOnPageChangeListener(new PhotoPageChangeListener(this));
    }

    static class PhotoPagerAdapter extends PagerAdapter {

        private ArrayList<String> urls;

        PhotoPagerAdapter(ArrayList<String> urls) {
            this.urls = urls;
        }

        @Override
        public int getCount() {
            // A null URL list counts as zero pages.
            return urls == null ? 0 : urls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            return createPageView(collection, position);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the page key, so comparing identity
            // is enough here.
            return view == object;
        }

        public View createPageView(ViewGroup collection, int position) {
            String url = urls.get(position);
            View pageView = LayoutInflater.from(collection.getContext()).inflate(R.layout.photo_page, null);
            PhotoView photoView = (PhotoView) pageView.findViewById(R.id.photo_view);
            final ProgressBar progressBar = (ProgressBar) pageView.findViewById(R.id.progressbar);
            // The view was inflated without a parent, so it takes these params.
            collection.addView(pageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // fit() scales the image to the laid-out size of the PhotoView and centerInside keeps
            // it whole inside that size. The progress bar is handed to the listener that handles
            // the outcome of the load.
            Picasso.with(WootalkApplication.getInstance())
                    .load(url)
                    .fit()
                    .centerInside()
                    .noFade()
                    .into(photoView, new PhotoImageLoadListener(this, progressBar));
            return pageView;
        }
    }
}
