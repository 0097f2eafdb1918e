/*
 * Supplies ad banner pages to a ViewPager. Each page is an ImageView that first shows a default
 * drawable, then loads the ad image from its URL through the shared ImageLoader, and opens the
 * ad's link in a browser when tapped. The list comes from the constructor or from setData. The
 * pager creates pages with instantiateItem and removes them with destroyItem, and isViewFromObject
 * matches a page to its object by identity.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;

import kr.co.ixrerel.fitrainer.datatype.AdData;

public class AdViewPagerAdapter extends PagerAdapter {
    private Context            context;
    private ArrayList<AdData>  data;

    public AdViewPagerAdapter(Context context, ArrayList<AdData> data) {
        super();
        this.context = context;
        this.data = data;
    }
    public AdViewPagerAdapter(Context context) {
        super();
        this.context = context;
    }

    public void setData(ArrayList<AdData> data) {
        this.data = data;
    }

    public int getCount() {
        // With no list set, the pager still reports 3 pages.
        return data != null ? data.size() : 3;
    }

    public boolean isViewFromObject(View v, Object ob) {
        return v == (ImageView) ob;
    }

    /**
     * ssPosition must lie within data. When data is unset or its entry at that position is null,
     * nothing is added and null is returned.
     */
    public Object instantiateItem(ViewGroup ssContainer, int ssPosition) {
        ImageView ssImageView = null;

        if (data != null && data.get(ssPosition) != null) {
            ssImageView = new ImageView(context);
            LinearLayout.LayoutParams ssImageParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ssImageView.setLayoutParams(ssImageParam);
            ssImageView.setPadding(0, 0, 0, 0);
            ssImageView.setAdjustViewBounds(true);
            ssImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // 원본 사진의 URL
            final String imgUrl = data.get(ssPosition).imgUrl;
            final String linkUrl = data.get(ssPosition).linkUrl;
            // 기본 이미지 설정
            ssImageView.setImageResource(R.drawable.area_photo_default);
            ImageLoader.getInstance().displayImage(imgUrl, ssImageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });

            // Index 0 inserts the new page before the container's existing children.
            ssContainer.addView(ssImageView, 0);
            ssImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The context is cast to Activity here, so the adapter must be built with an
                    // Activity. Each page captures its own linkUrl.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                    ((Activity) context).startActivity(browserIntent);
                }
            });

            ssImageView.invalidate();
            ssImageView.requestLayout();
        }

        return ssImageView;
    }

    public void destroyItem(ViewGroup ssContainer, int ssPosition, Object ssObject) {
        // Removes the same ImageView instance that instantiateItem returned for this position.
        ssContainer.removeView((ImageView) ssObject);
    }
}
