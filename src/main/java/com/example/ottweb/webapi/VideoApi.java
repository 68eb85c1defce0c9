/*
 * Page-callable api named video that feeds PlayManager's queue and relays UI requests to a
 * handler: message 0 carries the small-video JSON, 1 closes and 2 cuts the song. setHandler must
 * be called before smallVideo, close or cutSong, which use mHandler directly.
 */
package com.example.ottweb.webapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.example.ottweb.activity.VideoPlayActivity;
import com.example.ottweb.entity.SongInfo;
import com.example.ottweb.manager.PlayManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点歌、小视频和播放器弹窗的api
 */
public class VideoApi extends BaseApi {
    private final Activity mActivity;
    private Handler mHandler;
    private boolean mIsPlay;

    public VideoApi(Activity activity) {
        super("video");
        mActivity = activity;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** 为true时已在播放器中：点歌只加入队列 */
    public void setIsPlay(boolean isPlay) {
        mIsPlay = isPlay;
    }

    /** {'isPlay':'true','code':'…'}：isPlay为true时放到队首并打开播放器，否则加入队列 */
    public void addSong(String json) {
        try {
            JSONObject o = new JSONObject(json);
            SongInfo song = new SongInfo();
            song.code = o.getString("code");
            // Outside the player, {'isPlay':'true','code':'A'} puts A at index 0, making it
            // PlayManager's playing song, and opens the player. Inside the player, or when isPlay
            // is missing or not the string true, the song is appended.
            if (!mIsPlay && "true".equals(o.optString("isPlay"))) {
                PlayManager.getInstance().getSongList().add(0, song);
                mActivity.startActivity(new Intent(mActivity, VideoPlayActivity.class));
            } else {
                PlayManager.getInstance().getSongList().add(song);
            }
        } catch (JSONException e) {
            Log.e("VideoApi", "bad song " + json, e);
        }
    }

    /** 小视频的大小、位置和歌曲列表 {width,height,top,left,list} */
    public void smallVideo(String json) {
        mHandler.obtainMessage(0, json).sendToTarget();
    }

    /** 关闭弹窗 */
    public void close(String param) {
        mHandler.sendEmptyMessage(1);
    }

    /** 切歌 */
    public void cutSong(String param) {
        mHandler.sendEmptyMessage(2);
    }
}
