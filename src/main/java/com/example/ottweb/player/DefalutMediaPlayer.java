/*
 * Adapts the platform MediaPlayer to IMediaPlayer. The interface's control methods have the same
 * signatures as MediaPlayer's, so inheritance satisfies them and only the listener setters are
 * written here. Each setter registers a platform listener that forwards the event to the
 * IMediaPlayer listener. It passes this player instead of the platform instance and fills in
 * values the platform callback lacks.
 */
package com.example.ottweb.player;

import android.media.MediaPlayer;

/**
 * 基于系统MediaPlayer的播放器
 */
public class DefalutMediaPlayer extends MediaPlayer implements IMediaPlayer {

    @Override
    public void setOnBufferingUpdateListener(final IMediaPlayer.OnBufferingUpdateListener listener) {
        // MediaPlayer keeps one listener per event, so each call replaces the wrapper registered
        // before it.
        super.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // The platform buffering callback has no extra value, so 0 is passed.
                listener.onBufferingUpdate(DefalutMediaPlayer.this, percent, 0);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final IMediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(DefalutMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnErrorListener(final IMediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The listener's boolean goes back to the platform unchanged, so the IMediaPlayer
                // listener decides whether the error counts as handled.
                return listener.onError(DefalutMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public void setOnInfoListener(final IMediaPlayer.OnInfoListener listener) {
        super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return listener.onInfo(DefalutMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public void setOnPreparedListener(final IMediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(DefalutMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnSeekCompleteListener(final IMediaPlayer.OnSeekCompleteListener listener) {
        super.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                listener.onSeekComplete(DefalutMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnVideoSizeChangedListener(final IMediaPlayer.OnVideoSizeChangedListener listener) {
        super.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // The platform callback supplies only width and height, so 1 is passed for both
                // sarNum and sarDen.
                listener.onVideoSizeChanged(DefalutMediaPlayer.this, width, height, 1, 1);
            }
        });
    }
}
