/*
 * Plays the video from the "url" extra in full screen, starting at the "from" position, and sizes
 * the view from the "ratio" extra, which is width divided by height. It works through fields and
 * helpers of BaseVideoViewActivity: videoView, mediaPlayer, duration, the progress thread and the
 * controller. The first prepare fills in the running time and then hands later prepares to the
 * base preparedListener. A configuration change re-fits the view to the new screen.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.View;

import java.util.Locale;

import kr.co.ixrerel.fitrainer.util.Log;

public class VideoViewActivity extends BaseVideoViewActivity {
    private VideoViewActivity self;

    private RotatableVideoView rotatableVideoView;
    private double videoRatio ;

    /**
     * Runs only on the first prepare and then swaps itself for preparedListener; for example, a
     * duration of 125000 ms shows as "02:05".
     */
    protected MediaPlayer.OnPreparedListener initialPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mediaPlayer = mp;
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            duration = mp.getDuration();
            int secs = duration / 1000;
            int min = secs / 60;
            int sec = secs % 60;
            textRunningTime.setText(String.format(Locale.US, "%02d:%02d", min, sec));
            playButton.setVisibility(View.GONE);
            rotatableVideoView.setOnPreparedListener(preparedListener);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoview);
        Log.w("VideoViewActivity onCreate");
        self = this;
        setFullScreen(true);
        rotatableVideoView = (RotatableVideoView) findViewById(R.id.videoview);
        // The base class drives playback through videoView, so it must point to the same view.
        videoView = rotatableVideoView;

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        int position = intent.getIntExtra("from", 0);
        // Without a "ratio" extra the video is treated as square.
        videoRatio = intent.getDoubleExtra("ratio", 1);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayWidth = size.x;
        // The view is as wide as the screen, and its height is capped at the screen height; for
        // example, a width of 1080 with a ratio of 16/9 gives a height of 607.
        int displayHeight = (int) Math.min(size.y, displayWidth / videoRatio);

        rotatableVideoView.setDimensions(displayWidth, displayHeight);
        setVideoUrl(url);
        showVideo();
        // Set before start() so that the first prepare reaches initialPreparedListener.
        rotatableVideoView.setOnPreparedListener(initialPreparedListener);
        // Playback resumes at the "from" offset, or at 0 when that extra is absent.
        rotatableVideoView.seekTo(position);
        rotatableVideoView.start();
        startProgressThread();
        videoStarted = true;
        playButton.setVisibility(View.GONE);

        showController();
    }

    @Override
    public void onBackPressed() {
        // Full screen is toggled off before the base class handles Back.
        toggleFullScreen();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        // Stops the progress thread that onCreate started.
        stopProgressThread();
        super.onStop();
    }

    // 화면 회전 시 비율에 맞게 비디오 크기 재조정
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayWidth = size.x;
        int displayHeight = size.y;
        Log.d("newConfig.orientation="+newConfig.orientation);
        int width, height;
        width = displayWidth;
        // The view first fills the screen width; if that makes it too tall, the height is capped
        // and the width follows. For example, on a 1920x1080 screen with a ratio of 1.0, the
        // height would be 1920, so the view becomes 1080x1080.
        height = (int) (displayWidth / videoRatio);
        if (height > displayHeight) {
            height = displayHeight;
            width = (int) (height * videoRatio);
        }
        rotatableVideoView.setDimensions(width, height);
        // The surface buffer is fixed to the same size as the view.
        rotatableVideoView.getHolder().setFixedSize(width, height);
    }
}
