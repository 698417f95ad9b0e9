/* Stand-in for dkplayer's state listener (com.dueeeke.videoplayer, not served). */
package com.dueeeke.videoplayer.listener;

public interface OnVideoViewStateChangeListener {

    void onPlayerStateChanged(int playerState);

    void onPlayStateChanged(int playState);
}
