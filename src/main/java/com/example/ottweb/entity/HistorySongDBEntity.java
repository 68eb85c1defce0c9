/*
 * LitePal model for one played song. Extending DataSupport maps each private field to a column,
 * and rows are stored through the inherited methods. Only setters are defined here, so this class
 * does not read the values back.
 */
package com.example.ottweb.entity;

import org.litepal.crud.DataSupport;

/**
 * 历史播放歌曲
 */
public class HistorySongDBEntity extends DataSupport {
    private String code;
    private String songID;
    private String songName;
    private String singer;
    private long playTime;

    public void setCode(String code) {
        this.code = code;
    }

    public void setSongID(String songID) {
        this.songID = songID;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }
}
