/*
 * Plays a video from a URL inside a layout wrapper and drives a custom controller made of a played
 * bar, a buffered bar, a draggable thumb, elapsed and total time, and a fullscreen button.
 * showVideo binds the views and player listeners. The prepared listener then supplies the
 * MediaPlayer and duration, which seeking and progress updates need. While playing, a
 * ProgressThread posts a message every 100 ms to a static Handler, which calls updateVideoProgress
 * on the instance held in the static self, so only the activity that last set self is updated.
 * Taps on the play button or the video toggle start and pause, and the controller hides itself 3
 * seconds after it is shown.
 */
package kr.co.ixrerel.fitrainer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Locale;

import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

/**
 * 동영상 플레이어 활용하기 위한 기본 클래스
 */
public class BaseVideoViewActivity extends BaseActivity {
    /**
     * Source passed to Uri.parse in showVideo and again after an error, so setVideoUrl must run
     * before showVideo.
     */
    protected String videoUrl;
    private boolean isFullScreen;
    /**
     * Total length in milliseconds from the prepared player. It stays 0 until onPrepared, which
     * sets mediaPlayer at the same time, and the seek and progress code only divides by it when
     * mediaPlayer is non-null.
     */
    protected int duration;
    protected ImageView preview, playButton;
    protected VideoView videoView;
    /**
     * Player handed over by onPrepared. It is null before preparation and after completion, and
     * the touch and progress code checks it before using it.
     */
    protected MediaPlayer mediaPlayer;
    protected ProgressBar progress;
    protected View viewController;
    protected View viewProgressBar;
    protected View viewPlayed;
    protected View viewThumb;
    protected View viewFullScreen;
    protected View viewBuffering;
    /**
     * Ticker that drives updateVideoProgress. It is null when stopped, and startProgressThread
     * then builds a fresh instance, since a finished Thread cannot be started again.
     */
    protected ProgressThread progressThread;
    /**
     * Position recorded at the last start or pause; updateVideoProgress keeps the loading spinner
     * visible until playback moves past it.
     */
    private int prevPos;
    /**
     * Static so that the static mHandler can reach an activity. It is set in onCreate and
     * showVideo, and cleared in onDestroy only if it still points to that instance.
     */
    private static BaseVideoViewActivity self;
    protected TextView textPlayingTime, textRunningTime;
    /**
     * A no-argument Handler binds to the looper of the thread that initializes this class, so
     * handleMessage runs there and not on the ProgressThread.
     */
    protected static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A tick posted just before the last activity's destroy finds self cleared.
            if (self != null)
                self.updateVideoProgress();
        }
    };
    /**
     * Latest buffered percentage, 0 to 100, reported by the buffering listener.
     */
    protected int buffering;

    /**
     * Kept so that a later showController, or a thumb drag, can cancel the pending auto-hide
     * before it fires.
     */
    protected Handler controllerHandler;
    protected Runnable controllerRunnable;
    /**
     * True from the first start until completion; decides whether a play tap starts playback fresh
     * or toggles pause.
     */
    protected boolean videoStarted;
    /**
     * Set by the error listener. The next play tap reloads the URI, the fade-out in start leaves
     * the play button visible, and completion skips rerunning showVideo.
     */
    protected boolean errorOccurred;
    /**
     * True while the thumb is dragged, so progress ticks do not move the thumb away from the
     * finger.
     */
    private boolean positionTrackingDisabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        self = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The progress thread and the static self would otherwise outlive the activity.
        stopProgressThread();
        // Another activity of this type, such as the fullscreen one started on top, may already
        // have replaced self; clearing it here would stop that activity's progress updates.
        if (self == this)
            self = null;
        super.onDestroy();
    }

    /**
     * 영상 url을 설정한다.
     */
    protected void setVideoUrl(String url) {
        this.videoUrl = url;
    }

    /**
     * 전체화면 모드 설정
     */
    protected void setFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
    }

    @SuppressLint("NewApi")
    protected void showVideo() {
        // Reasserted so that the static handler updates whichever activity last showed its video.
        self = this;
        View videoWrapper = findViewById(R.id.hl_video_wrapper);

        // An already bound VideoView is kept. The other views are looked up on every call, and
        // completionListener relies on that when it calls showVideo again.
        if (videoView == null)
            videoView = (VideoView) findViewById(R.id.hl_video);

        preview = (ImageView) videoWrapper.findViewById(R.id.preview);
        playButton = (ImageView) videoWrapper.findViewById(R.id.hl_video_play);
        progress = (ProgressBar) findViewById(R.id.progress);
        viewController = findViewById(R.id.hl_video_controller);
        viewProgressBar = findViewById(R.id.hl_video_controller_bar);
        viewBuffering = findViewById(R.id.hl_video_controller_buffering);
        viewPlayed = findViewById(R.id.hl_video_controller_played);
        viewThumb = findViewById(R.id.hl_video_controller_thumb);
        viewFullScreen = findViewById(R.id.hl_video_controller_fullscreen);
        textPlayingTime = (TextView) findViewById(R.id.hl_video_controller_time);
        textRunningTime = (TextView) findViewById(R.id.hl_video_controller_runningtime);

        findViewById(R.id.hl_video_progress_wrapper).setOnTouchListener(onTouchProgress);

        // Both bars restart at zero width with a 4 dp height; their widths later grow as a
        // fraction of the full bar's width.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewBuffering.getLayoutParams();
        lp.width = 0;
        lp.height = Util.dipToPixels(self, 4);
        viewBuffering.setLayoutParams(lp);

        RelativeLayout.LayoutParams playedLp = (RelativeLayout.LayoutParams) viewPlayed.getLayoutParams();
        playedLp.width = 0;
        playedLp.height = Util.dipToPixels(self, 4);
        viewPlayed.setLayoutParams(playedLp);
        // The thumb returns to the left edge, matching position 0.
        viewThumb.setX(0);
        viewThumb.setOnTouchListener(onTouchThumb);

        playButton.setOnClickListener(playClickListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnTouchListener(onTouchVideo);
        if (preview != null) {
            preview.setOnTouchListener(onTouchVideo);
        }
        // Setting the URI starts asynchronous preparation; preparedListener later supplies the
        // MediaPlayer and duration.
        videoView.setVideoURI(Uri.parse(videoUrl));
        videoView.setZOrderMediaOverlay(true);
        videoWrapper.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);

        // In the inline view the fullscreen button stays disabled until onPrepared enables it.
        if (!isFullScreen) {
            textPlayingTime.setText("00:00");
            viewController.setVisibility(View.GONE);
            viewFullScreen.setEnabled(false);
        }

        viewFullScreen.setOnClickListener(fullScreenClickListener);
        // The info listener, which handles buffering end and the first rendered frame, is only
        // registered from JELLY_BEAN_MR1 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(infoListener);
        }
    }

    protected View.OnTouchListener onTouchProgress = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Seeks only on release, in proportion to the tap's x on the bar, once the player is
            // prepared.
            if (event.getAction() == MotionEvent.ACTION_UP && mediaPlayer != null) {
                // For example, a tap at x = 150 on a 600 px bar of a 120000 ms video gives f =
                // 0.25 and seeks to 30000 ms. The x is taken from the touched wrapper but divided
                // by the bar's width.
                int width = viewProgressBar.getWidth();
                float f = event.getX() / width;
                int pos = (int) (duration * f);
                mediaPlayer.seekTo(pos);
            }
            return true;
        }
    };

    protected View.OnTouchListener onTouchThumb = new View.OnTouchListener() {
        // Thumb x at the last event, carried from DOWN through each MOVE.
        float startX;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.i("event=" + event.toString());
            int thumbWidth = viewThumb.getWidth();
            if (mediaPlayer != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // v is the thumb, so this is its current x shifted left by half its width.
                    startX = v.getX() - thumbWidth / 2;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Cancels the pending auto-hide so the controller stays up during the drag;
                    // ACTION_UP shows it again with a fresh timeout.
                    controllerHandler.removeCallbacks(controllerRunnable);
                    positionTrackingDisabled = true;
                    int width = viewProgressBar.getWidth();

                    // event.getX() is relative to the thumb, so adding it to the last x moves the
                    // thumb by the finger's offset, less half the thumb width so the finger stays
                    // at its centre.
                    float x = startX + event.getX() - thumbWidth / 2;
                    // Clamped to [0, width]. For example, x = 100 on a 400 px bar of a 10000 ms
                    // video seeks to 2500 ms.
                    if (x < 0) x = 0;
                    else if (x > width) x = width;
                    v.setX(x);
                    startX = x;
                    int pos = (int) (duration * (x / width));
                    Log.i("width=" + width + " x=" + x + " pos=" + pos);
                    mediaPlayer.seekTo(pos);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Tracking resumes and ticking restarts, so the next tick snaps the thumb to
                    // the player's actual position.
                    positionTrackingDisabled = false;
                    startProgressThread();
                    showController();
                }
            }
            return true;
        }
    };

    private View.OnClickListener fullScreenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleFullScreen();
        }
    };

    /**
     * The fullscreen VideoViewActivity returns the current position and playing state to its
     * caller and finishes. Any other activity launches VideoViewActivity with the URL, the
     * position and, once prepared, the width-to-height ratio. Ticking stops first in both cases,
     * because self moves to the other activity.
     */
    protected void toggleFullScreen() {
        int curr = videoView.getCurrentPosition();
        Log.i("curr=" + curr);
        stopProgressThread();
        if (this instanceof VideoViewActivity) {
            Intent intent = self.getIntent();
            intent.putExtra("from", curr);
            intent.putExtra("is_playing", videoView.isPlaying());
            // RESULT_EXIT_FULLSCREEN and the extras let the caller resume at the same spot;
            // stopPlayback ends playback before finishing.
            setResult(BaseActivity.RESULT_EXIT_FULLSCREEN, intent);
            videoView.stopPlayback();
            finish();
        } else {
            Intent intent = new Intent(self, VideoViewActivity.class);
            intent.putExtra("url", videoUrl);
            intent.putExtra("from", curr);
            // Before preparation there is no player, so the ratio extra is left out.
            if (mediaPlayer != null)
                intent.putExtra("ratio", (double) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight());
            startActivityForResult(intent, BaseActivity.REQUEST_FULL_SCREEN);
        }
    }

    protected MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // The player is reset and the play button shown, so the next tap goes through
            // playClickListener and reloads the URI. Returning false leaves VideoView's own error
            // handling in place.
            Log.w("ERROR Occurred");
            errorOccurred = true;
            progress.setVisibility(View.GONE);
            stopProgressThread();
            playButton.setImageResource(R.drawable.button_play);
            playButton.setVisibility(View.VISIBLE);
            mp.reset();
            return false;
        }
    };

    protected MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Log.d("onInfo what=" + what);
            // BUFFERING_START does nothing here. The spinner is driven by the position check in
            // updateVideoProgress and hidden here when buffering ends.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                progress.setVisibility(View.GONE);
            } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                videoView.setVisibility(View.VISIBLE);
            }
            return false;
        }
    };

    protected MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            progress.setVisibility(View.GONE);
            // mediaPlayer is only non-null from this point, which allows seeking, progress updates
            // and the fullscreen button.
            mediaPlayer = mp;
            viewFullScreen.setEnabled(true);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            duration = mp.getDuration();

            // For example, 125000 ms gives 125 s and shows 02:05. Minutes are not capped, so
            // 3600000 ms shows 60:00.
            int secs = duration / 1000;
            int min = secs / 60;
            secs = secs % 60;
            textRunningTime.setText(String.format(Locale.US, "%02d:%02d", min, secs));
        }
    };

    protected MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            buffering = percent;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewBuffering.getLayoutParams();
            int width = viewProgressBar.getWidth();
            // percent is 0..100
            lp.width = buffering * width / 100;
            lp.height = Util.dipToPixels(self, 4);
            viewBuffering.setLayoutParams(lp);
        }
    };

    protected View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The error listener reset the player, so the source must be set again before
            // starting.
            if (errorOccurred) {
                errorOccurred = false;
                videoView.setVideoURI(Uri.parse(videoUrl));
            }

            // The first tap starts playback, hides the button and shows the controller; later taps
            // toggle between pause and resume.
            if (!videoStarted) {
                start();
                videoStarted = true;
                v.setVisibility(View.GONE);
                startProgressThread();
                showController();
            } else {
                if (videoView.isPlaying()) {
                    pause();
                } else {
                    startProgressThread();
                    start();
                }
            }
        }
    };

    /**
     * Starts playback and records the position, so updateVideoProgress shows the spinner until it
     * advances. The play icon then fades over 500 ms and is hidden at the end only if no error
     * occurred meanwhile. startProgressThread starts a thread only when none is alive, so the
     * repeated calls from callers start at most one thread.
     */
    private void start() {
        videoView.start();
        prevPos = videoView.getCurrentPosition();
        progress.setVisibility(View.VISIBLE);
        startProgressThread();
        playButton.setImageResource(R.drawable.button_play);
        playButton.setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(500);
        anim.setRepeatCount(0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!errorOccurred) {
                    playButton.setVisibility(View.GONE);
                    playButton.setAlpha(1f);
                }
            }
        });
        playButton.startAnimation(anim);
    }

    /**
     * Stops ticking before reading the position, then flashes the pause icon and fades it over 500
     * ms. At the end it restores the play image and hides it, with alpha back at 1 for the next
     * time it is shown.
     */
    private void pause() {
        videoView.pause();
        stopProgressThread();
        prevPos = videoView.getCurrentPosition();
        playButton.setImageResource(R.drawable.button_pause);
        playButton.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(500);
        anim.setRepeatCount(0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                playButton.setImageResource(R.drawable.button_play);
                playButton.setVisibility(View.GONE);
                playButton.setAlpha(1f);
            }
        });
        playButton.startAnimation(anim);
    }

    /**
     * Replaces any pending hide with a new one, so each call restarts the 3000 ms timeout.
     */
    protected void showController() {
        viewController.setVisibility(View.VISIBLE);

        if (controllerHandler != null && controllerRunnable != null)
            controllerHandler.removeCallbacks(controllerRunnable);

        controllerHandler = new Handler();
        controllerRunnable = new Runnable() {
            @Override
            public void run() {
                hideController();
            }
        };
        controllerHandler.postDelayed(controllerRunnable, 3000);
    }

    protected void hideController() {
        viewController.setVisibility(View.GONE);
    }

    /**
     * Returns to the initial state. It resets the player and drops the thread and player
     * references. Unless an error occurred, it reruns showVideo to reload the URI and show the
     * play button, and the preview image comes back only in the inline view.
     */
    protected MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.i("onCompletion");
            videoStarted = false;
            if (mp != null) {
                mp.reset();
            }
            stopProgressThread();
            progressThread = null;
            mediaPlayer = null;
            if (!errorOccurred)
                showVideo();
            if (!isFullScreen && preview != null)
                preview.setVisibility(View.VISIBLE);
        }
    };

    /**
     * During playback, a tap while the controller is hidden only reveals it. Otherwise a tap
     * pauses if playing, resumes if started but paused, or starts for the first time once
     * prepared, and then shows the controller.
     */
    protected View.OnTouchListener onTouchVideo = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.i("event=" + event.toString());
            try {
                if (event.getAction() == MotionEvent.ACTION_UP && mediaPlayer != null) {
                    if (videoStarted && viewController.getVisibility() == View.GONE) {
                        showController();
                    } else {
                        if (mediaPlayer.isPlaying()) {
                            pause();
                        } else if (videoStarted && !mediaPlayer.isPlaying()) {
                            start();
                        } else {
                            Log.i("!!! start ");
                            start();
                            videoStarted = true;
                            if (playButton != null)
                                playButton.setVisibility(View.GONE);
                            startProgressThread();
                        }
                        showController();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    /**
     * Runs on each tick. It sets the played bar and the thumb to curr / duration of the bar width
     * and updates the elapsed time. For example, 30000 ms of a 120000 ms video on a 600 px bar
     * gives f = 0.25, a 150 px played bar and 00:30.
     */
    protected void updateVideoProgress() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        float f;
        try {
            if (mediaPlayer != null) {
                int curr = this.mediaPlayer.getCurrentPosition();
                f = (float) curr / duration;
                // prevPos only changes on start and pause, so the spinner stays hidden once
                // playback passes it, and a seek back to or below it shows the spinner again.
                if (curr > prevPos)
                    progress.setVisibility(View.GONE);
                else progress.setVisibility(View.VISIBLE);
                // The preview image goes away once any position past zero is reached.
                if (curr > 0 && preview != null)
                    preview.setVisibility(View.GONE);

                int width = viewProgressBar.getWidth();
                if (!positionTrackingDisabled)
                    viewThumb.setX(width * f);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewPlayed.getLayoutParams();
                lp.width = (int) (width * f);
                lp.height = Util.dipToPixels(self, 4);
                viewPlayed.setLayoutParams(lp);

                int secs = curr / 1000;
                int min = secs / 60;
                secs = secs % 60;
                textPlayingTime.setText(String.format(Locale.US, "%02d:%02d", min, secs));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts an empty message every 100 ms until interrupted. An interrupt during sleep clears the
     * flag and throws, so the catch must break out of the loop.
     */
    protected class ProgressThread extends Thread {
        @Override
        public void run() {
            while (!Thread.interrupted()) {
                mHandler.sendEmptyMessage(0);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * A Thread can be started only once. A live thread is reused, and stopProgressThread clears
     * the field so that the next call builds a new one.
     */
    protected void startProgressThread() {
        if (progressThread == null) {
            progressThread = new ProgressThread();
        }
        if (!progressThread.isAlive())
            progressThread.start();
    }

    /**
     * interrupt ends the loop at its next check or sleep; the field is cleared even if interrupt
     * throws.
     */
    protected void stopProgressThread() {
        try {
            if (progressThread != null)
                progressThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressThread = null;
    }
}
