/*
 * Player contract whose control methods mirror the signatures of android.media.MediaPlayer, so a
 * MediaPlayer subclass such as DefalutMediaPlayer implements them without new code. The nested
 * listener types take an IMediaPlayer instead of the platform player, which lets callers handle
 * events without knowing the concrete player.
 */
package com.example.ottweb.player;

import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 播放器接口，每个回调都把播放器自身交给监听者
 */
public interface IMediaPlayer {

    void reset();

    void setDisplay(SurfaceHolder sh);

    /**
     * The declared exceptions match MediaPlayer.setDataSource(String), so the inherited method
     * satisfies this declaration.
     */
    void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException,
            IllegalStateException;

    void prepareAsync() throws IllegalStateException;

    void start() throws IllegalStateException;

    void pause() throws IllegalStateException;

    void stop() throws IllegalStateException;

    void release();

    void seekTo(int msec) throws IllegalStateException;

    boolean isPlaying();

    int getDuration();

    int getCurrentPosition();

    void setVolume(float leftVolume, float rightVolume);

    void setScreenOnWhilePlaying(boolean screenOn);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    interface OnBufferingUpdateListener {
        /**
         * extra has no platform counterpart; DefalutMediaPlayer always passes 0.
         */
        void onBufferingUpdate(IMediaPlayer mp, int percent, int extra);
    }

    interface OnVideoSizeChangedListener {
        /**
         * DefalutMediaPlayer always passes 1 for both sarNum and sarDen.
         */
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        /**
         * DefalutMediaPlayer hands this result to the platform player, where true marks the error
         * handled and false makes it call the completion listener.
         */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }
}
