/*
 * Samples the microphone on a background thread and keeps the latest loudness as a score. start
 * opens a mono 16-bit AudioRecord and spawns the reading thread. stop clears the volatile flag,
 * which ends that loop, and the thread then stops and releases the recorder. getVolume may be
 * polled from any thread.
 */
package com.example.ottweb.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * 读取麦克风，把当前音量换算为0到100的分数
 */
public class MP3Recorder {
    private static final int SAMPLE_RATE = 44100;
    private volatile boolean mRecording;
    private volatile int mVolume = -1;

    public void start() throws IOException {
        if (mRecording) {
            return;
        }
        final int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IOException("microphone not available");
        }
        mRecording = true;
        record.startRecording();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // size is in bytes and each 16-bit sample takes two bytes, so size / 2 shorts fill
                // the buffer.
                short[] buffer = new short[size / 2];
                while (mRecording) {
                    int read = record.read(buffer, 0, buffer.length);
                    // Checking mRecording again keeps a read that finishes after stop from
                    // overwriting the -1 that stop set.
                    if (read > 0 && mRecording) {
                        mVolume = toScore(buffer, read);
                    }
                }
                record.stop();
                record.release();
            }
        }, "MP3Recorder").start();
    }

    /** 音量分贝（0到约90）换算为0到100分 */
    private static int toScore(short[] buffer, int length) {
        double sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (double) buffer[i] * buffer[i];
        }
        double rms = Math.sqrt(sum / length);
        // An RMS of 1000 gives 60 dB, and 60 * 100 / 90 = 66. Full scale, 32767, gives about 90.3
        // dB, which is capped at 100. An RMS below 1 gives 0.
        double db = rms < 1 ? 0 : 20 * Math.log10(rms);
        return (int) Math.min(100, db * 100 / 90);
    }

    /** 当前分数，没有读数时为-1 */
    public int getVolume() {
        return mVolume;
    }

    public void stop() {
        mRecording = false;
        mVolume = -1;
    }
}
