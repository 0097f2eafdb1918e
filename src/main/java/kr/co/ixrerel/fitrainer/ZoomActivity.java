/*
 * Creates a pager with one zoomable page per image URL. The adapter builds each page only when the
 * pager asks for it and removes it when it falls out of range. Images load asynchronously through
 * the shared ImageLoader.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import kr.co.ixrerel.fitrainer.library.TouchImageView;

/**
 * Full-screen images, one per page, each zoomable with two fingers. Extras are "url_array"
 * (ArrayList of image URLs) and "index" (the page to open, default 0).
 */
public class ZoomActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zoom);

		// The extra must be present, because the adapter calls size() on this list.
		ArrayList<String> urls = getIntent().getStringArrayListExtra("url_array");
		int index = getIntent().getIntExtra("index", 0);

		ViewPager pager = (ViewPager) findViewById(R.id.zoom_pager);
		pager.setAdapter(new ZoomPagerAdapter(this, urls));
		// ViewPager clamps an index past the last page to the last page.
		pager.setCurrentItem(index);
	}

	private class ZoomPagerAdapter extends PagerAdapter {
		private Context context;
		private ArrayList<String> urls;

		public ZoomPagerAdapter(Context context, ArrayList<String> urls) {
			this.context = context;
			this.urls = urls;
		}

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's view is itself the key object returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TouchImageView imageView = new TouchImageView(context);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Loads asynchronously, and the page shows empty until the image arrives.
			ImageLoader.getInstance().displayImage(urls.get(position), imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages that go out of range are removed, so only the current page and its neighbours
			// stay in memory.
			container.removeView((View) object);
		}
	}
}
