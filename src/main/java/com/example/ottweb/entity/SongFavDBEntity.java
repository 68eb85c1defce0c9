/*
 * LitePal model for one favourite song, holding the song's identity fields and an integer
 * songType. DataSupport maps the private fields to columns, and the class defines only setters.
 */
package com.example.ottweb.entity;

import org.litepal.crud.DataSupport;

/**
 * 收藏的歌曲
 */
public class SongFavDBEntity extends DataSupport {
    private String code;
    private String songID;
    private String songName;
    private String singer;
    private int songType;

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

    public void setSongType(int songType) {
        this.songType = songType;
    }
}
