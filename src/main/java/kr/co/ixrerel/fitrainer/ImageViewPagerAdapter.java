/*
 * Feeds a ViewPager one full-size, center-cropped ImageView per image of a post, loading each
 * image's thumbUrl through the shared ImageLoader. Tapping any page opens
 * HealthVillageDetailActivity with the whole post, so the context passed in must be an Activity.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.ixrerel.fitrainer.datatype.ContentData;
import kr.co.ixrerel.fitrainer.datatype.HLImageData;

public class ImageViewPagerAdapter extends PagerAdapter {

	private Context context;
	private ContentData data;

	public ImageViewPagerAdapter(Context context, ContentData data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		// A post without an images list shows zero pages rather than failing.
		return (data.images != null ? data.images.size() : 0);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are the ImageViews themselves, so the view returned by instantiateItem is also its
		// key.
		return (view == (ImageView)object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		imageView.setPadding(0, 0, 0, 0);
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		HLImageData imageData = data.images.get(position);
		ImageLoader.getInstance().displayImage(imageData.thumbUrl, imageView);

		((ViewPager)container).addView(imageView, 0);

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, HealthVillageDetailActivity.class);
				intent.putExtra("content_data", data);
				((Activity) context).startActivityForResult(intent, 0);
			}
		});

		imageView.invalidate();
		imageView.requestLayout();
		return imageView;
	}

	/**
	 * Removes the same ImageView that instantiateItem returned as the page key.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager)container).removeView((ImageView) object);
	}
}
