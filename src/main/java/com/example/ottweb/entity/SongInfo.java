/*
 * Public, mutable song fields with no defaults; VideoApi.addSong fills only code.
 */
package com.example.ottweb.entity;

/**
 * 歌曲信息
 */
public class SongInfo {
    public String code;
    public String songID;
    public String song_name;
    public String singer_name;
    public String fileUrl;
    public String mv_version;
}
