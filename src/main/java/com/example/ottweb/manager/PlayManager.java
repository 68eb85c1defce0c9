/*
 * Holds the queue of requested songs as one process-wide instance. getSongList returns the live
 * list, so entries that callers such as VideoApi add are the ones getPlayingSong and playNext see.
 * Only getInstance is synchronized.
 */
package com.example.ottweb.manager;

import com.example.ottweb.entity.SongInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 已点歌曲队列，队首为正在播放的歌曲
 */
public class PlayManager {
    private static PlayManager sInstance;
    private final List<SongInfo> mSongList = new ArrayList<SongInfo>();

    public static synchronized PlayManager getInstance() {
        if (sInstance == null) {
            sInstance = new PlayManager();
        }
        return sInstance;
    }

    public List<SongInfo> getSongList() {
        return mSongList;
    }

    /** 正在播放的歌曲，队列为空时为null */
    public SongInfo getPlayingSong() {
        return mSongList.isEmpty() ? null : mSongList.get(0);
    }

    /** 播放下一首：去掉队首 */
    public void playNext() {
        // The guard makes playNext a no-op on an empty queue, where remove(0) would throw.
        if (!mSongList.isEmpty()) {
            mSongList.remove(0);
        }
    }
}
