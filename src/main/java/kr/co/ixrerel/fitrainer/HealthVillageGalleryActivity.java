/*
 * Pages through a post's images in a ViewPager, one page per entry of the images list in the
 * ContentData passed as the "content_data" extra. The adapter builds each page's image view from
 * the image's thumbnail URL and removes it when the pager lets the page go. The page indicator is
 * attached only when there are two or more images.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kr.co.ixrerel.fitrainer.datatype.ContentData;
import kr.co.ixrerel.fitrainer.datatype.HLImageData;
import kr.co.ixrerel.fitrainer.library.SimpleViewPagerIndicator;
import kr.co.ixrerel.fitrainer.util.Util;

// 헬스빌리지 포스트의 이미지 확인 페이지
public class HealthVillageGalleryActivity extends BaseActivity {

    ViewPager mediaView;
    ImageViewPagerAdapter adapter;
    SimpleViewPagerIndicator pageIndicator;

    ContentData data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_healthvillage_gallery);
        setTitle(getString(R.string.health_life));
        ImageView back = (ImageView)findViewById(R.id.titlebar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });

        data = (ContentData) getIntent().getSerializableExtra("content_data");
        mediaView = (ViewPager)findViewById(R.id.hl_image_pager);
        adapter = new ImageViewPagerAdapter(this, data);
        mediaView.setAdapter(adapter);

        // With zero or one image the indicator is never bound to the pager.
        if (data.images != null && data.images.size() > 1) {
            pageIndicator = (SimpleViewPagerIndicator) findViewById(R.id.page_indicator);
            pageIndicator.setViewPager(mediaView);
            pageIndicator.notifyDataSetChanged();
        }
    }
    public class ImageViewPagerAdapter extends PagerAdapter {

        private Context context;
        private ContentData data;

        public ImageViewPagerAdapter(Context context, ContentData data) {
            this.context = context;
            this.data = data;
        }

        /**
         * A null images list gives zero pages instead of failing.
         */
        @Override
        public int getCount() {
            return data.images != null ? data.images.size(): 0 ;
        }

        /**
         * Each page object is the image view itself, so an identity check ties a view to its page.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((ImageView) object);
        }

        /**
         * Builds a new full-size view for the page at position, loads that image's thumbUrl into
         * it, and adds it to the pager at child index 0.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RoundedImageView imageView = new RoundedImageView(context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            imageView.setPadding(0, 0, 0, 0);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            HLImageData imageData = data.images.get(position);
            Util.showProfileImage(imageData.thumbUrl, imageView);
            ((ViewPager) container).addView(imageView, 0);
            return imageView;

        }
        /**
         * Removes the view that instantiateItem created for this page.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);

        }
    }
}
