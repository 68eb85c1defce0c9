package com.cmcc.media;

import android.media.MediaPlayer;

/** Stand-in for the box's extended media player: only its channel choice is used here. */
public class MediaPlayerEx extends MediaPlayer {
    public enum CHANNEL {
        LEFT, RIGHT, STEREO
    }
}
