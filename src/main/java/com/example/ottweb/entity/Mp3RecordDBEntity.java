/*
 * LitePal model for one saved recording: song identity, file name and path, creation time, size,
 * dataTime and avScore. Extending DataSupport maps each private field to a column and supplies the
 * save and query methods.
 */
package com.example.ottweb.entity;

import org.litepal.crud.DataSupport;

/**
 * 保存的录音
 */
public class Mp3RecordDBEntity extends DataSupport {
    private String code;
    private String songID;
    private String songName;
    private String singer;
    private String fileName;
    private String filePath;
    private long createTime;
    private long size;
    private int dataTime;
    private int avScore;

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

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * This is the only getter in the class, so filePath is the one field a loaded row exposes
     * through it.
     */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDataTime(int dataTime) {
        this.dataTime = dataTime;
    }

    public void setAvScore(int avScore) {
        this.avScore = avScore;
    }
}
