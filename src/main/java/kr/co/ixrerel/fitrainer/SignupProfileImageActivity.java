/*
 * Runs the crop screen for a profile photo. The fragment loads the image named by the "file"
 * extra, or a fixed sample image when that extra is absent, pads it onto a taller black canvas and
 * shows it in a zoomable TouchImageView beneath a circular mask. Save cuts the square around the
 * mask out of the view's drawing cache, turns it into a JPEG file name and returns that as
 * "filename" with RESULT_OK. Cancel returns RESULT_CANCELED. As in the profile screen, the static
 * fragment reaches this activity through self.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import kr.co.ixrerel.fitrainer.library.TouchImageView;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

public class SignupProfileImageActivity extends  BaseActivity {
    /**
     * Gives the static fragment access to the current instance's imageView.
     */
    private static SignupProfileImageActivity self;

    private int SELECT_PICTURE = 100;
    private ImageView profileImage;
    private TouchImageView imageView;
    /**
     * Mask radius in pixels for a 1080-pixel-wide screen; onClickSave scales it to the real width.
     */
    private int maskRadius= 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_profile_image);

        self = this;
        initListeners();
        setTitle(R.string.signup_title);

        // The loader is set up only when it has not been set up yet, because the fragment's
        // fallback path calls loadImageSync on it.
        if (!ImageLoader.getInstance().isInited()) {
            // UIL 초기화
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisc(true).build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    getApplicationContext()).defaultDisplayImageOptions(defaultOptions).build();
            ImageLoader.getInstance().init(config);
        }
        if (null == savedInstanceState) {
            getFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void onClickCancel(View view) {
        Intent intent = getIntent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public void onClickSave(View view) {
        View mask = findViewById(R.id.signup_profile_mask);
        Log.d("mask x, y=" + mask.getX() + "," + mask.getY());
        Log.d("mask width, height=" + mask.getWidth() + "," + mask.getHeight());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The compound assignment truncates to an int; for example, on a 720-pixel-wide screen the
        // multiplier is about 0.667 and the radius becomes 200.
        float multiplier = metrics.widthPixels/1080f;
        maskRadius *= multiplier;

        // draw on canvas and save
        int width = mask.getWidth();
        // The crop square is centred on the mask: with a width of 720 and a radius of 200, x1 is
        // 160 and the side is 400. These mask coordinates are used as offsets into the image
        // view's cache, so both views must share the same origin and scale.
        int x1 = (width / 2) - maskRadius;
        int y1 = (int)(mask.getY() + (mask.getHeight() / 2) - maskRadius);

        // retrieve the original imagview and get bitmap from it
        imageView.buildDrawingCache();
        // The drawing cache holds the view as shown, with its current zoom and pan, so the crop
        // matches what the user sees.
        Bitmap orgBitmap = imageView.getDrawingCache();
        Log.d("bitmap width=" + orgBitmap.getWidth());

        Log.d("x1="+x1 + ",y1="+y1 + ",width="+ maskRadius);

        // cut the square around the mask circle
        Bitmap b = Bitmap.createBitmap(orgBitmap, x1, y1, maskRadius*2, maskRadius*2);

        // build image to file and send back to caller
        String tempFile = Util.getJpegFileName(this, b);

        Intent intent = getIntent();
        // The caller reads this "filename" extra in its REQUEST_CROP_IMAGE result.
        intent.putExtra("filename", tempFile);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends BaseFragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_signup_profile_image, container, false);
            self.imageView = (TouchImageView) rootView.findViewById(R.id.signup_profile_image);
            String imageFile = getActivity().getIntent().getStringExtra("file");
            Bitmap bitmap;
            // Without a "file" extra, a fixed sample image is loaded synchronously on this thread.
            if (imageFile == null) {
                bitmap = ImageLoader.getInstance().loadImageSync("http://media.example/samples/3.jpg");
            } else {
                bitmap = Util.getCorrectlyOrientedImage(self, new File(imageFile));
            }
            if (bitmap != null) {
                Log.d("bitmap size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
                int margin = 100;
                // Images wider than 1000 pixels are scaled down in proportion; for example,
                // 2000x1500 becomes 1000x750.
                if (bitmap.getWidth() > 1000) {
                    float scale = 1000f / bitmap.getWidth();
                    bitmap= Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale),
                            (int)(bitmap.getHeight() * scale), true);
                }
                // The canvas adds 100 pixels of margin at the sides and half the image height plus
                // 100 above and below; for a 1000x750 image it is 1200x1700 with the image at
                // y=475, so the picture can be panned fully under the mask.
                Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth() + margin*2, bitmap.getHeight() * 2 + margin*2, bitmap.getConfig());
                bmOverlay.eraseColor(Color.BLACK);
                Canvas canvas = new Canvas(bmOverlay);
                canvas.drawBitmap(bitmap, margin, bitmap.getHeight() / 2 + margin, null);
                self.imageView.setImageBitmap(bmOverlay);
                // Zoom is limited to 1x through 3x of the padded canvas.
                self.imageView.setMaxZoom(3.0f);
                self.imageView.setMinZoom(1.0f);
            }

            return rootView;
        }
    }

    @Override
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }
}
