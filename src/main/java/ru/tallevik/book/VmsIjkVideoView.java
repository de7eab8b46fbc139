/*
 * Wraps an IjkMediaPlayer and a SurfaceView in one FrameLayout. setVideoPath builds a fresh player
 * and prepares it asynchronously. onPrepared sets mPrepared, relayouts and starts playback if
 * start() came first. The SurfaceHolder callbacks attach or detach the display as the surface
 * comes and goes, so the path may be set before the surface exists. The MediaPlayerControl methods
 * act only once prepared and report neutral values before that.
 */
package ru.tallevik.book;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays one video file on a SurfaceView. Aspect ratio 0 fits the whole frame in the view, 1 makes
 * the frame fill the view.
 */
public class VmsIjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl,
        SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnVideoSizeChangedListener {
    /**
     * The only child; onMeasure sizes it to the scaled video, and the FrameLayout centers it.
     */
    private final SurfaceView mSurfaceView;
    private IjkMediaPlayer mPlayer;
    // Set only while mPlayer is prepared, so it implies mPlayer != null.
    private boolean mPrepared;
    /**
     * A start request that stays pending until the player is prepared.
     */
    private boolean mStartWhenPrepared;
    /**
     * 0 fits the frame inside the view (letterbox); any other value fills the view and crops.
     */
    private int mAspectRatio;
    private MediaController mMediaController;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;

    public VmsIjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setVideoPath(String path) {
        // false keeps a pending start() request, so start() called before setVideoPath still plays
        // the new file.
        release(false);
        mPlayer = new IjkMediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        SurfaceHolder holder = mSurfaceView.getHolder();
        // Without a valid surface yet, surfaceCreated attaches it later.
        if (holder.getSurface() != null && holder.getSurface().isValid())
            mPlayer.setDisplay(holder);
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Drops the broken player so mPlayer and mPrepared stay consistent.
            release(false);
        }
    }

    @Override
    public void start() {
        // Before the player is prepared, playback starts once it is.
        if (mPrepared)
            mPlayer.start();
        else
            mStartWhenPrepared = true;
    }

    public void stopPlayback() {
        // stop() is called only on a prepared player; release(true) also cancels a pending start.
        if (mPrepared)
            mPlayer.stop();
        release(true);
    }

    public void release(boolean clearTargetState) {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
        if (clearTargetState)
            mStartWhenPrepared = false;
    }

    // Playback never goes on in the background here.
    public void stopBackgroundPlay() {
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setMediaController(MediaController controller) {
        mMediaController = controller;
        controller.setMediaPlayer(this);
        controller.setAnchorView(this);
    }

    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Before preparation the size is treated as 0, and the surface keeps the plain FrameLayout
        // measure.
        int videoWidth = mPrepared ? mPlayer.getVideoWidth() : 0;
        int videoHeight = mPrepared ? mPlayer.getVideoHeight() : 0;
        if (videoWidth <= 0 || videoHeight <= 0)
            return;
        float scaleX = getMeasuredWidth() / (float) videoWidth;
        float scaleY = getMeasuredHeight() / (float) videoHeight;
        // Example: a 400 x 400 view and a 200 x 100 video give scaleX 2 and scaleY 4; ratio 0 uses
        // 2 (400 x 200), and ratio 1 uses 4 (800 x 400, cropped).
        float scale = mAspectRatio == 0 ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        mSurfaceView.measure(MeasureSpec.makeMeasureSpec(Math.round(videoWidth * scale), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(videoHeight * scale), MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMediaController != null && mPrepared && event.getAction() == MotionEvent.ACTION_DOWN)
            mMediaController.show();
        // Consumes every touch so the view keeps getting the gesture's events; only ACTION_DOWN
        // shows the controller.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        // The video size is known only now, so onMeasure must run again.
        requestLayout();
        if (mStartWhenPrepared)
            mPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mOnCompletionListener != null)
            mOnCompletionListener.onCompletion(mPlayer);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        requestLayout();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mPlayer != null)
            mPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mPlayer != null)
            mPlayer.setDisplay(null);
    }

    @Override
    public void pause() {
        if (mPrepared)
            mPlayer.pause();
        // Also cancels a pending start, so a pause before preparation keeps the video from
        // starting later.
        mStartWhenPrepared = false;
    }

    @Override
    public int getDuration() {
        // -1 while unprepared; getCurrentPosition gives 0 instead.
        return mPrepared ? mPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (mPrepared)
            mPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 100;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mPlayer != null ? mPlayer.getAudioSessionId() : 0;
    }
}
