package com.cmcc.media;

import android.util.Log;

/**
 * Stand-in for the box's microphone service, which the box's system hands out from
 * getSystemService("Micphone"). It keeps its state and logs; the sound itself comes from the
 * ordinary microphone (AudioRecord).
 */
public class Micphone {
    private static final String TAG = "Micphone";
    private boolean mInitialized;
    private boolean mStarted;

    public void initial() {
        mInitialized = true;
        Log.d(TAG, "initial");
    }

    public void start() {
        mStarted = mInitialized;
        Log.d(TAG, "start " + mStarted);
    }

    public void setVolume(int volume) {
        Log.d(TAG, "volume " + volume);
    }

    public int getMicNumber() {
        return mStarted ? 1 : 0;
    }

    public void stop() {
        mStarted = false;
        Log.d(TAG, "stop");
    }

    public void release() {
        mInitialized = false;
        Log.d(TAG, "release");
    }
}
