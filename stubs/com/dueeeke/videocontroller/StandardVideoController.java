/*
 * Stand-in for dkplayer's StandardVideoController (com.dueeeke.videocontroller, not served): the
 * title and a play/pause button over the VideoView; with orientation enabled, a full-screen button
 * turns the screen to landscape and back.
 */
package com.dueeeke.videocontroller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dueeeke.videoplayer.listener.OnVideoViewStateChangeListener;
import com.dueeeke.videoplayer.player.VideoView;

public class StandardVideoController extends LinearLayout implements OnVideoViewStateChangeListener {

    private final TextView mTitle;
    private final Button mPlayButton;
    private final Button mFullScreenButton;
    private VideoView mVideoView;

    public StandardVideoController(Context context) {
        super(context);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_VERTICAL);
        mPlayButton = new Button(context);
        mPlayButton.setText("播放");
        mPlayButton.setOnClickListener(v -> {
            if (mVideoView.getCurrentPlayState() == VideoView.STATE_PLAYING) mVideoView.pause();
            else mVideoView.start();
        });
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mFullScreenButton = new Button(context);
        mFullScreenButton.setText("全屏");
        mFullScreenButton.setVisibility(GONE);
        // Only flips the activity's requested orientation in this stub; dkplayer's button calls
        // the VideoView's full-screen methods, which also make the player fill the window.
        mFullScreenButton.setOnClickListener(v -> {
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            ((Activity) getContext()).setRequestedOrientation(landscape
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        });
        addView(mPlayButton);
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mFullScreenButton);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setEnableOrientation(boolean enableOrientation) {
        mFullScreenButton.setVisibility(enableOrientation ? VISIBLE : GONE);
    }

    public void setMediaPlayer(VideoView videoView) {
        mVideoView = videoView;
        videoView.addOnVideoViewStateChangeListener(this);
    }

    /**
     * Ignored here, unlike dkplayer's controller, which changes its layout for full screen.
     */
    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void onPlayStateChanged(int playState) {
        mPlayButton.setText(playState == VideoView.STATE_PLAYING ? "暂停" : "播放");
    }
}
