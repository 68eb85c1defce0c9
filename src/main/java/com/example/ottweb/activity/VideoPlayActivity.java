/*
 * Plays a karaoke music video for the song PlayManager currently holds, and while it plays records
 * the microphone and shows a running score. playVideo resets the per-song state and asks the
 * server for the song's detail; onHttpRespondContent builds the play URL and calls openMusicVideo,
 * which creates a player, binds it to the SurfaceView and prepares it asynchronously, and the
 * prepared callback starts playback, recording and the timed handler messages. Three handlers
 * share the work: mVideoHandler refreshes progress every 500 ms, hides the panel and replays after
 * a server death; mScoreHandler samples a volume value every 2 s into a running average; mHandler
 * takes close and skip requests from the web popup. When a song ends, is skipped or is backed out
 * of and mHasCMCC is true, an end dialog shows the average and a rank among saved recordings, and
 * its buttons save, skip or leave. playNext advances the shared play list and finishes the
 * activity once that list is empty.
 */
package com.example.ottweb.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcc.media.MediaPlayerEx;
import com.cmcc.media.MediaRecorderEx;
import com.cmcc.media.Micphone;
import com.example.ottweb.R;
import com.example.ottweb.entity.HistorySongDBEntity;
import com.example.ottweb.entity.Mp3RecordDBEntity;
import com.example.ottweb.entity.SongFavDBEntity;
import com.example.ottweb.entity.SongInfo;
import com.example.ottweb.manager.PlayManager;
import com.example.ottweb.player.DefalutMediaPlayer;
import com.example.ottweb.player.EosPlayer;
import com.example.ottweb.player.IMediaPlayer;
import com.example.ottweb.utils.AndroidUtils;
import com.example.ottweb.utils.CommUtils;
import com.example.ottweb.utils.DeviceUtils;
import com.example.ottweb.utils.MP3Recorder;
import com.example.ottweb.utils.SharedPreferencesUtil;
import com.example.ottweb.utils.StorageUtils;
import com.example.ottweb.utils.http.HttpComm;
import com.example.ottweb.utils.http.HttpContains;
import com.example.ottweb.utils.http.OnHttpPostListener;
import com.example.ottweb.view.CommonDialog;
import com.example.ottweb.view.PointView;
import com.example.ottweb.webapi.VideoApi;
import com.example.ottweb.webapi.WebApiManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 视频播放页面
 */
public class VideoPlayActivity extends BaseActivity implements OnHttpPostListener, View.OnClickListener {
    private static final String TAG = "VideoPlayActivity";

    /**
     * Both intervals are milliseconds passed to sendEmptyMessageDelayed; the progress tick
     * reschedules itself at this rate until its message is removed.
     */
    private static final int REFRESH_DURATION = 500;// 刷新时间
    /**
     * The score sample and the average refresh both repeat at this interval, so the shown average
     * can trail the newest sample by up to one tick.
     */
    private static final int REFRESH_SCORE = 2000;// 打分间隔
    private static final int HIDE_PANEL_TIME = 10000;// 隐藏面板的时间

    // 消息
    private static final int MSG_REFRESH_VIDEO = 11;// 刷新歌曲播放时间
    /**
     * MSG_GET_SCORE and MSG_REFRESH_SCORE are posted to mScoreHandler; the other three go to
     * mVideoHandler, so removeMessages must be called on the matching handler to take effect.
     */
    private static final int MSG_GET_SCORE = 12;// 获取分数
    private static final int MSG_REFRESH_SCORE = 13;// 刷新平均分
    private static final int MSG_HIDE_PANEL = 14;// 隐藏控制面板
    private static final int MSG_REPLAY_VIDEO = 15;// 重新播放视频

    private RelativeLayout mRlProgressLoading; // 播放视频缓冲的装载条
    /**
     * Restored from SharedPreferences key "current_chanel" in onCreate and written back by
     * changeChannel; setPlayerChannel maps 0 to volumes (0, 1) and 1 to (1, 0).
     */
    private int mCurrChanel = 0; // 当前播放的音轨0原唱，1伴唱
    /**
     * Set by pauseVideo and cleared by resumeVideo; it lets the progress tick keep reading the
     * position while paused, when isPlaying returns false.
     */
    private boolean mPlayerPause = false;// 播放器是否已暂停
    /**
     * Written only by mSurfaceCallback; while it is false checkPlayerHolder registers that
     * callback so surfaceCreated can open the song.
     */
    private boolean mIsSurfacePrepared = false;// SurfaceView是否可创建
    /**
     * Set in onCompletion and reset on each open; showEndDialog uses it to label the cancel button
     * "返回" after a full play and "取消" otherwise.
     */
    private boolean mIsCompletion = false;// 歌曲是否播放完全了
    private boolean mIsVideoReady2Play = false;// 视频可准备播放
    private TextView mTxtChannel;// 通道显示文本
    private LinearLayout mRlPanel;// 控制面板
    private TextView mTxtSongName;// 歌曲名称
    private TextView mTxtSingerName;// 歌手名称
    /**
     * Rebuilt on each showEndDialog call; any popup still showing is dismissed first so only one
     * end dialog is on screen.
     */
    private PopupWindow mEndPopupWindow = null;
    private TextView mBtnFav;// 收藏
    private ImageView mIvPlay;
    private ImageView mIvArrow;
    private ImageView mIvBoom;// 打板效果
    private View mEndView;
    private TextView mTxtAvScore;// 平均分
    private TextView mTxtCurScore;// 当前分数
    private LinearLayout mLlChannel;// 选择声道按钮
    private AnimationDrawable mAnimBoom;// 打板的动画效果
    private ProgressBar mProgressBar;// 进度条
    private TextView mTxtProgress;// 进度文本
    private MediaRecorder mMediarecorder;
    /**
     * Its getVolume value is read on every score tick; mScoreHandler treats -1 as no reading.
     */
    private MP3Recorder mScoreRecorder;// 打分方式录音
    /**
     * Points at the AAC file named from the recording start time; save reads its size and
     * existence from here.
     */
    private String mRecoredPath;// 录音保存的路径
    /**
     * Built in openMediaRecorder and set to null in releaseMediaRecorder; save treats null as a
     * failed recording and writes nothing.
     */
    private Mp3RecordDBEntity mMP3EntityDb;
    /**
     * Integer average of the counted samples, e.g. samples 85, 90 and 78 give 253 / 3 = 84.
     */
    private int mAvScore;// 平均分
    private int mScoreTotal;// 分数总和
    private SurfaceView mSurfaceView;
    private PointView mPoint1View;// 渲染的对象
    private ImageView mIvMusicJump;
    private ImageView mIvNoScore;
    private RelativeLayout mFlSlide;
    private RelativeLayout mRlScore;
    private RelativeLayout mLlScore;// 打分面板上按钮
    private LinearLayout mLlScorePanel;// 打分面板下的按钮
    /**
     * The panel's on-screen Y, taken just before toggleMenu slides the panel away and used to
     * bring it back.
     */
    private float mPanelY;
    /**
     * Starts true because the panel is visible when the activity opens; toggleMenu flips it on
     * each call.
     */
    private boolean mIsMenuShow = true;
    /**
     * Cleared in playVideo so that only the first player error of each song opens a dialog.
     */
    private boolean mIsShowError = false;// 是否已经显示了错误提示了
    private int mScoreCount;// 打分数量

    /**
     * Set by MSG_REPLAY_VIDEO before reopening; openMusicVideo and onPrepared then keep the
     * current recorder instead of starting a new one, and onPrepared clears it.
     */
    private boolean mIsErrorForDie = false;// 是否因播放服务异常而重新播放，据此判断是否需要重新录音
    /**
     * Updated on every progress tick; onPrepared seeks back to it when above zero, and save stores
     * it as the recording's data time.
     */
    private int mCurPosition;// 当前播放位置
    private WebApiManager mWebApiManager;
    private WebPopupWindow mWebPopupWindow;
    /**
     * Stays true only when the "Micphone" system service is found; it gates recording, the score
     * panel, the end dialog and the choice of player.
     */
    private boolean mHasCMCC = true;
    private Micphone micphone;

    /**
     * Replaced by a new EosPlayer or DefalutMediaPlayer each time openMusicVideo runs.
     */
    private IMediaPlayer mMediaPlayer;

    /**
     * Holds a positive duration once probed; -2 marks a probe already started so each progress
     * tick does not begin another one.
     */
    private Map<String, Integer> mUrlDuration = new HashMap<String, Integer>();// 缓存视频地址对应的时长

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 去除标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title request sits before setContentView, which Android requires for window
        // features.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Restores the track chosen in the previous session so the label and volumes start from
        // it.
        mCurrChanel = SharedPreferencesUtil.getInt("current_chanel", 0);

        // When the service exists it is initialised, started and set to volume 100; a null result
        // sets mHasCMCC false, which turns off recording and scoring for the whole session.
        micphone = (Micphone) getSystemService("Micphone");
        if (micphone != null) {
            micphone.initial();
            micphone.start();

            micphone.setVolume(100);
            Log.d(TAG, "getMicNumber"+micphone.getMicNumber());
        } else {
            mHasCMCC = false;
        }

        // Views must be bound before playVideo runs, since it writes the song name and panel
        // visibility.
        init();

        // The first song is started 500 ms later through mVideoHandler's queue rather than inside
        // onCreate.
        mVideoHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                playVideo();
            }
        }, 500);

        // Screen width and height are only logged.
        WindowManager wm = this.getWindowManager();

        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        Log.e("DD", "width=" + width + ",height=" + height);
    }

    /**
     * 初始化控件
     */
    @SuppressLint("NewApi")
    private void init() {
        mRlProgressLoading = (RelativeLayout) findViewById(R.id.rl_loading);

        mTxtSongName = (TextView) findViewById(R.id.txt_song_name);
        mTxtSingerName = (TextView) findViewById(R.id.txt_singer_name);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_bar);
        mTxtProgress = (TextView) findViewById(R.id.txt_time);

        mTxtCurScore = (TextView) findViewById(R.id.txt_cur_score);
        mTxtAvScore = (TextView) findViewById(R.id.txt_av_score);
        mPoint1View = (PointView) findViewById(R.id.point_view);
        mRlScore = (RelativeLayout) findViewById(R.id.rl_score_panel);
        mIvNoScore = (ImageView) findViewById(R.id.iv_score_none);
        mLlScore = (RelativeLayout) findViewById(R.id.ll_score);
        mIvPlay = (ImageView) findViewById(R.id.iv_play);
        mRlPanel = (LinearLayout) findViewById(R.id.rl_panel);
        mIvMusicJump = (ImageView) findViewById(R.id.iv_music_jump);
        mTxtChannel = (TextView) findViewById(R.id.btn_channel);
        mFlSlide = (RelativeLayout) findViewById(R.id.fl_slide);
        mIvBoom = (ImageView) findViewById(R.id.iv_boom);
        // The cast requires iv_boom's drawable to be an AnimationDrawable; playBoom starts and
        // stops this same instance.
        mAnimBoom = (AnimationDrawable) mIvBoom.getDrawable();
        mIvArrow = (ImageView) findViewById(R.id.iv_arrow);
        mBtnFav = (TextView) findViewById(R.id.btn_favorite);

        mLlScorePanel = (LinearLayout) findViewById(R.id.ll_panel_score);
        mLlChannel = (LinearLayout) findViewById(R.id.ll_channel);

        // Every control button routes to this activity's onClick switch by view id.
        findViewById(R.id.ll_re_play).setOnClickListener(this);
        findViewById(R.id.ll_next).setOnClickListener(this);
        findViewById(R.id.ll_channel).setOnClickListener(this);
        findViewById(R.id.ll_favorite).setOnClickListener(this);
        findViewById(R.id.ll_get_song).setOnClickListener(this);
        findViewById(R.id.ll_song_list).setOnClickListener(this);
        findViewById(R.id.ll_panel_score).setOnClickListener(this);
        findViewById(R.id.ll_play).setOnClickListener(this);
        mFlSlide.setOnClickListener(this);
        if (mCurrChanel == 0) {
            mTxtChannel.setText("原唱");
        } else {
            mTxtChannel.setText("伴唱");
        }
        // refreshFav reads PlayManager's playing song, because mCurSong is still null at this
        // point.
        refreshFav();
        // toggleMenu overwrites this value with the panel's current Y each time it hides the
        // panel, and restores from that.
        mPanelY = mRlPanel.getY();
    }

    /**
     * 播放当前歌曲
     */
    public void playVideo() {
        // Both recorder and player are torn down first; releaseMediaRecorder also removes pending
        // score messages, so no tick reads a stopped recorder.
        releaseMediaRecorder();
        releasePlayer();
        // 清除播放消息
        mVideoHandler.removeMessages(MSG_REFRESH_VIDEO);
        // Per-song flags and score totals are reset so the error dialog and the average start
        // fresh for this song.
        mIsShowError = false;
        mIsErrorForDie = false;
        // 每首歌重新计分
        mScoreTotal = 0;
        mScoreCount = 0;
        mAvScore = 0;

        // A null playing song means there is nothing to play, so the activity closes.
        SongInfo song = PlayManager.getInstance().getPlayingSong();
        if (song == null) {
            showToast("没有播放歌曲");
            finish();
            return;
        } else {
            mCurSong = song;
        }

        // The list entry's name is shown at once; the detail response later replaces mCurSong with
        // a freshly built SongInfo.
        updateToolBarView(song);
        // The request is asynchronous; its reply arrives in onHttpRespondContent under request id
        // 279, or in onException on failure.
        querySongDetail(song);
        mRlPanel.setVisibility(View.VISIBLE);
        // Zero here keeps onPrepared from seeking, so the new song starts from the beginning.
        mCurPosition = 0;
    }

    // 当前播放的歌曲
    private SongInfo mCurSong;

    /**
     * Reached from the detail response, from surfaceCreated and from MSG_REPLAY_VIDEO; an empty
     * URL skips straight to the next song.
     */
    private void openMusicVideo() {
        if (TextUtils.isEmpty(mCurSong.fileUrl)) {
            showToast("获取歌曲视频失败，播放下一首");
            playNext();
        } else {

            if ((mWebPopupWindow != null) && (mWebPopupWindow.isShowing())) {
                mWebPopupWindow.dismiss();
            }

            // Deleting rows with the same code before saving keeps one history row per song,
            // carrying the latest play time.
            if (mCurSong != null && mCurSong.code != null) {
                // 添加进历史歌曲
                DataSupport.deleteAll(HistorySongDBEntity.class, "code=?", mCurSong.code);
                HistorySongDBEntity hisSong = new HistorySongDBEntity();
                hisSong.setCode(mCurSong.code);
                hisSong.setPlayTime(System.currentTimeMillis());
                hisSong.setSinger(mCurSong.singer_name);
                hisSong.setSongID(mCurSong.songID);
                hisSong.setSongName(mCurSong.song_name);
                hisSong.save();
            }
            // 开始播放
            try {
                // Any earlier player is released here, so a second call, e.g. from surfaceCreated,
                // replaces the first player.
                if (mMediaPlayer != null) {
                    try {
                        mMediaPlayer.release();
                    } catch (Exception e) {
                    }
                }

                // The jumping-note animation is started only if not already running, so repeated
                // opens do not restart it.
                AnimationDrawable draw = (AnimationDrawable) mIvMusicJump.getDrawable();
                if (!draw.isRunning()) {
                    draw.start();
                    Log.e("DD", "run");
                }

                updateToolBarView(mCurSong);

                // EosPlayer is used only when mHasCMCC is false and DeviceUtils.isSuppotEos
                // returns true; every other case gets DefalutMediaPlayer.
                if (mHasCMCC == false && DeviceUtils.isSuppotEos()) {
                    mMediaPlayer = new EosPlayer();
                    Log.e("DD", "use eos player");
                } else {
                    mMediaPlayer = new DefalutMediaPlayer();
                    Log.e("DD", "use defalut player");
                }
                mMediaPlayer.reset();

                // 如果SurfaceView没有准备好，就等待准备好时再调用此方法
                checkPlayerHolder();
                // During a replay after a server death the running recording is kept so the take
                // continues across the restart.
                if (mIsErrorForDie == false) {
                    releaseMediaRecorder();
                }
                mIsCompletion = false;

                mMediaPlayer.setDisplay(mSurfaceView.getHolder());
                mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
                mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
                mMediaPlayer.setOnErrorListener(mOnErrorListener);
                mMediaPlayer.setOnInfoListener(mOnInfoListener);
                mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
                mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
                mMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangeListener);

                Log.e("DD", "play realy url=" + mCurSong.fileUrl);
                // The loading overlay stays up until onPrepared hides it; if an exception below is
                // caught, nothing hides it.
                mRlProgressLoading.setVisibility(View.VISIBLE);
                Log.e("DD", "video play url=" + mCurSong.fileUrl);
                mMediaPlayer.setDataSource(mCurSong.fileUrl);
                mMediaPlayer.setScreenOnWhilePlaying(true);
                // prepareAsync returns at once; playback, recording and the timers begin only in
                // mOnPreparedListener.
                mMediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置原伴唱
     */
    private void setPlayerChannel() {
        // Volumes are (left, right): channel 0 silences the left side, channel 1 the right. A new
        // player starts with default volumes, so onPrepared calls this again.
        if (mMediaPlayer != null) {
            Log.d(TAG, "切换声道");
            if (mCurrChanel == 0) {
                mMediaPlayer.setVolume(0f, 1f);
            } else {
                mMediaPlayer.setVolume(1f, 0f);
            }
        } else {
            Log.d(TAG, "切换声道失败");
        }

    }

    /**
     * 检测播放的SurfaceView是否已准备好
     */
    private boolean checkPlayerHolder() {
        // The SurfaceView is looked up on every call, and the callback is only added while no
        // surface has been reported created.
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        if (mSurfaceView != null && mIsSurfacePrepared == false) {
            // mSurfaceCallback会在SurfaceView创建好的时候回调
            mSurfaceView.getHolder().addCallback(mSurfaceCallback);
        }
        return mIsSurfacePrepared;
    }

    /**
     * 释放播放器
     */
    private void releasePlayer() {
        // Stop, reset and release run in that order; an exception at any step is swallowed.
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 释放录音机
     */
    private void releaseMediaRecorder() {
        // 关闭打分线程
        if (mScoreRecorder != null) {
            // Stops the scoring recorder and drops it; the score messages removed at the end keep
            // mScoreHandler from reading it afterwards.
            mScoreRecorder.stop();
            mScoreRecorder = null;
        }
        if (mMediarecorder != null) {
            // A recorder already stopped by the end dialog, save or onStop throws here; it is
            // released all the same.
            try {
                mMediarecorder.stop();
            } catch (Exception e) {
            }
            mMediarecorder.release();
            mMediarecorder = null;
            // Dropping the entity means a later save reports failure instead of writing a row for
            // a released recording.
            mMP3EntityDb = null;
        }

        mScoreHandler.removeMessages(MSG_GET_SCORE);
        mScoreHandler.removeMessages(MSG_REFRESH_SCORE);
    }

    /**
     * 打开录音机录音
     */
    private void openMediaRecorder() {
        // 關閉之前的实例
        if (mScoreRecorder != null) {
            // The previous scoring recorder is stopped before a new one replaces it.
            mScoreRecorder.stop();
        }
        mScoreRecorder = new MP3Recorder();
        mMediarecorder = new MediaRecorder();
        // 第一步：设置录入媒体源为麦克风
        if (mHasCMCC) {
            // The audio source depends on mHasCMCC; the microphone source is used otherwise.
            mMediarecorder.setAudioSource(1001);
        } else {
            mMediarecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        // 第二步：设置输出格式为AAC
        mMediarecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        // 第三步：设置音频编码为AAC
        mMediarecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 第四步：自定义设置一些录入音频的参数
        // 采样频率
        mMediarecorder.setAudioSamplingRate(44100);
        // 编码速率
        mMediarecorder.setAudioEncodingBitRate(64000);
        // 设置录音的声道，1为单声道，2为立体声
        mMediarecorder.setAudioChannels(2);

        // 设置录入音频的路径和命名 音频格式aac
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // One Date feeds both the file name and the entity's create time, so they agree.
        final Date date = new Date();
        final String timeStr = format.format(date);
        // The file name is the 14-digit yyyyMMddHHmmss time plus ".aac", placed in the app cache
        // directory; parent folders are created if missing.
        String recordPath = StorageUtils.getCacheDirectory(getApplicationContext()) + timeStr + ".aac";
        mRecoredPath = recordPath;
        File f = new File(recordPath);
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        mMediarecorder.setOutputFile(recordPath);

        // The scoring recorder starts here, apart from the AAC recorder, which startRecord starts;
        // a failure here is only logged.
        try {
            mScoreRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only path, time, file name and code are set now; save fills in song, singer, position,
        // size and average.
        mMP3EntityDb = new Mp3RecordDBEntity();
        mMP3EntityDb.setFilePath(recordPath);
        mMP3EntityDb.setCreateTime(date.getTime());
        mMP3EntityDb.setFileName(new File(recordPath).getName());
        mMP3EntityDb.setCode(mCurSong.code);

        // 每两秒获取一次分数
        mScoreHandler.removeMessages(MSG_GET_SCORE);
        mScoreHandler.sendEmptyMessage(MSG_GET_SCORE);

        mScoreHandler.removeMessages(MSG_REFRESH_SCORE);
        mScoreHandler.sendEmptyMessage(MSG_REFRESH_SCORE);
    }

    /**
     * Must follow openMediaRecorder, which configures the recorder; prepare and start happen here.
     * Only the generic failure shows the "cannot record" toast; IllegalStateException and
     * IOException are just logged.
     */
    private void startRecord() {
        try {
            if (mMediarecorder != null) {
                mMediarecorder.prepare();
                // 开始录音
                mMediarecorder.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            showToast("当前盒子不能录音");
            Log.e(TAG, "open record error", e);
        }
    }

    /**
     * 更新上方的工具条：更新歌曲名字，歌手名字，重置播放进度
     *
     * @param song
     */
    private void updateToolBarView(SongInfo song) {

        mTxtSongName.setText(song.song_name);
        // The song name takes focus each time a song is shown.
        mTxtSongName.requestFocus();
        mTxtSingerName.setText(song.singer_name);
        mProgressBar.setProgress(0);
    }

    /**
     * 获取歌曲的播放地址
     *
     * @param song
     */
    private void querySongDetail(SongInfo song) {
        try {
            List<NameValuePair> nameValuepairs = new ArrayList<NameValuePair>();
            // The request carries only songCode; 279 is the id the response switch matches on.
            nameValuepairs.add(new BasicNameValuePair("songCode", song.code));

            HttpComm httpComm = new HttpComm();
            httpComm.postHttp(279, HttpContains.GET_SONG_DETAIL, null,
                    nameValuepairs, this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHttpRespondContent(int what, int code, String result) {
        // A reply after the activity began finishing still dismisses the progress indicator before
        // returning.
        closeProgress();
        // A detail that arrives after the activity finished opens no player.
        if (isFinishing()) {
            return;
        }

        Log.e("DD", "result=" + result);
        switch (what) {
            case 279:
                // The new SongInfo gets only the fields read below; on a failed reply, bad JSON or
                // success false its fileUrl stays unset, which the empty check below treats as a
                // failure.
                SongInfo s = new SongInfo();
                try {

                    JSONObject o = new JSONObject(result);
                    boolean isSuccess = o.optBoolean("success");

                    if (isSuccess) {
                        JSONObject songO = new JSONObject(o.optString("message"));

                        String playUrl = songO.optString("playUrl");
                        // An empty URL or one starting with "rtsp:" is blanked, causing a skip; a
                        // URL not starting with "http" is appended to the fixed base address, e.g.
                        // "abc.ts" becomes base + "abc.ts"; any other URL is used as is.
                        if (TextUtils.isEmpty(playUrl) || (playUrl.indexOf("rtsp:") == 0)) {
                            s.fileUrl = "";
                        } else {
                            if (playUrl.indexOf("http") != 0) {
                                s.fileUrl = "http://mv.video.example/mv/" + playUrl;
                            } else {
                                s.fileUrl = playUrl;
                            }

                        }

                        s.songID = songO.optString("id");
                        s.code = songO.optString("code");
                        s.song_name = songO.optString("name");
                        s.singer_name = songO.optString("player");
                    }
                } catch (JSONException e) {
                }

                // A missing URL shows a toast and moves to the next song; otherwise the detailed
                // song replaces mCurSong and is opened.
                if (TextUtils.isEmpty(s.fileUrl)) {
                    showToast("获取歌曲信息失败");
                    playNext();
                } else {
                    mCurSong = s;
                    openMusicVideo();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onException(int what, Exception ex) {
        // Any transport failure of the detail request skips to the next song.
        showToast("获取歌曲信息失败，播放下一首");
        playNext();
        Log.e("DD", "error,e");
    }

    IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer arg0, int arg1, int arg2) {
        }
    };

    IMediaPlayer.OnCompletionListener mOnCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // All progress and score ticks are stopped first so the end dialog shows final values.
            mIsCompletion = true;
            mVideoHandler.removeMessages(MSG_REFRESH_VIDEO);
            mScoreHandler.removeMessages(MSG_GET_SCORE);
            mScoreHandler.removeMessages(MSG_REFRESH_SCORE);

            try {

                // With mHasCMCC the end dialog lets the user save the take; otherwise the next
                // song starts directly.
                if (mHasCMCC) {
                    // 显示最终结果
                    showEndDialog();
                } else {
                    playNext();
                }
            } catch (Exception e) {
            }
        }
    };

    IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            // mIsShowError is cleared when a new song starts in playVideo, so only the first error
            // of each song is handled here. Later errors, and what == -38, are returned as
            // handled without any dialog.
            if (mIsShowError || what == -38) {
                return true;
            }

            mIsShowError = true;

            // On server death the player is released and the activity paused with the loading
            // overlay; two seconds later MSG_REPLAY_VIDEO reopens the same URL, onPrepared seeks
            // back to mCurPosition and the current recording continues.
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                mMediaPlayer.release();
                pauseVideo(true);
                mVideoHandler.sendEmptyMessageDelayed(MSG_REPLAY_VIDEO, 2000);
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayActivity.this);
                builder.setMessage("只是一个提示页面die");
                builder.setTitle("提示");

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                };

                builder.setPositiveButton("确定", listener);
                builder.create().show();

                return true;
            }

            Log.e("DD", "error");
            Log.e(TAG, "play onError,what=" + what + ",extra=" + extra);

            // Any other first error stops the player and shows a dialog whose OK button moves to
            // the next song; the ticks are removed so progress and score freeze meanwhile.
            try {
                mMediaPlayer.stop();
            } catch (Exception e) {
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayActivity.this);
            builder.setMessage("网络故障,请按“确定”退出播放器！");
            builder.setTitle("提示");

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    playNext();
                }
            };

            builder.setPositiveButton("确定", listener);
            builder.create().show();

            mIsShowError = true;
            mVideoHandler.removeMessages(MSG_REFRESH_VIDEO);
            mScoreHandler.removeMessages(MSG_GET_SCORE);
            mScoreHandler.removeMessages(MSG_REFRESH_SCORE);
            return true;
        }
    };

    IMediaPlayer.OnInfoListener mOnInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // Buffering start pauses with the loading overlay, buffering end resumes; returning
            // false leaves other info codes unhandled.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                pauseVideo(true);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                resumeVideo();
            }
            return false;
        }
    };

    IMediaPlayer.OnPreparedListener mOnPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mRlProgressLoading.setVisibility(View.GONE);
            mIsVideoReady2Play = true;
            mp.start();
            // Non-zero only when reopening after a server death, so the video continues where it
            // broke off.
            if (mCurPosition > 0) {
                mp.seekTo(mCurPosition);
            }
            // The chosen track is reapplied because each prepared player starts with default
            // volumes.
            setPlayerChannel();

            // 打开录音机采集; after a server-died reopen the running recording goes on
            if (mHasCMCC && !mIsErrorForDie) {
                openMediaRecorder();
                startRecord();
            }
            // 开始播放视频
            mVideoHandler.removeMessages(MSG_REFRESH_VIDEO);
            mVideoHandler.sendEmptyMessage(MSG_REFRESH_VIDEO);
            // 10s后隐藏控制面板
            mVideoHandler.sendEmptyMessageDelayed(MSG_HIDE_PANEL, HIDE_PANEL_TIME);

            mIsErrorForDie = false;
        }
    };

    IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            Log.d(TAG, "onSeekComplete");
        }
    };

    IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangeListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer arg0, int arg1, int arg2, int arg3, int arg4) {
        }
    };

    @SuppressLint("NewApi")
    private void playBoom(Point p) {
        // Centres the effect on p.x and lifts its bottom to p.y, offset by mLlScore's top plus 30
        // px. With p=(200,50), size 80x60 and top 100 this gives x=160, y=50-60+100+30=120.
        mIvBoom.setX(p.x - mIvBoom.getMeasuredWidth() / 2);
        mIvBoom.setY(p.y - mIvBoom.getMeasuredHeight() + mLlScore.getTop() + 30);
        Log.e("DD", "top=" + mLlScore.getTop());
        mIvBoom.setVisibility(View.VISIBLE);
        mAnimBoom.start();
        int duration = 0;
        // The frame durations are summed so the effect is hidden exactly when one pass of the
        // animation ends.
        for (int i = 0; i < mAnimBoom.getNumberOfFrames(); i++) {
            duration += mAnimBoom.getDuration(i);
        }
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mAnimBoom.stop();
                mIvBoom.setVisibility(View.GONE);
            }
        }, duration);
    }

    /**
     * 刷新视频播放进度
     */
    Handler mVideoHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_VIDEO:
                    try {
                        // Progress is read while playing or paused; with no player or a stopped
                        // one the bar shows 0/0.
                        if (mMediaPlayer != null && (mMediaPlayer.isPlaying() || mPlayerPause)) {
                            long duration = mMediaPlayer.getDuration();
                            long curtime = mMediaPlayer.getCurrentPosition();
                            // When the position advances but the player reports no duration, the
                            // cached value is used. First tick: no key, so -2 is stored and one
                            // probe starts; later ticks see -2 and wait; a stored positive value
                            // is then used. A stored zero or negative result starts a new probe.
                            if (curtime > 0 && duration <= 0) {
                                if (mUrlDuration.containsKey(mCurSong.fileUrl)) {
                                    long d = mUrlDuration.get(mCurSong.fileUrl);
                                    if (d > 0) {
                                        duration = d;
                                    } else if (d != -2) {
                                        mUrlDuration.put(mCurSong.fileUrl, -2);
                                        refreshDuration();
                                    }
                                } else {
                                    mUrlDuration.put(mCurSong.fileUrl, -2);
                                    refreshDuration();
                                }
                            }

                            // Both values are milliseconds; refreshProgress turns them into
                            // seconds for the text.
                            refreshProgress((int) curtime, (int) duration);

                            mCurPosition = mMediaPlayer.getCurrentPosition();
                        } else {
                            refreshProgress(0, 0);
                        }

                    } catch (Exception e) {
                        Log.e("DD", "e", e);
                    }

                    // The tick reschedules even after a caught exception, so it runs until one of
                    // the removeMessages calls stops it.
                    mVideoHandler.sendEmptyMessageDelayed(MSG_REFRESH_VIDEO, REFRESH_DURATION);
                    break;
                // 隐藏控制面板
                case MSG_HIDE_PANEL:
                    if (mIsMenuShow) {
                        toggleMenu();
                    }
                    break;
                // 重新播放视频
                case MSG_REPLAY_VIDEO:
                    // The flag makes openMusicVideo and onPrepared keep the recording running
                    // while the same song is reopened.
                    mIsErrorForDie = true;
                    openMusicVideo();
                default:
                    break;
            }
        }
    };

    /**
     * 打分Handler
     */
    private Handler mScoreHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_SCORE:
                    // The volume value is the score sample; -1 means no reading and is neither
                    // shown nor counted.
                    int temp = mScoreRecorder.getVolume();

                    Log.e("DD", "tempScore=" + temp);

                    // A non-null point from PointView triggers the burst effect at that position.
                    Point p = mPoint1View.setScore(temp);
                    if (p != null) {
                        playBoom(p);
                    }

                    try {
                        // Samples count only while the player is playing, so paused or buffering
                        // time does not lower the average.
                        if (mMediaPlayer.isPlaying() && temp != -1) {
                            mScoreTotal += temp;
                            mScoreCount++;
                        }
                    } catch (Exception e) {
                    }

                    if (temp != -1) {
                        mTxtCurScore.setText("" + temp);
                    }

                    // The message is removed before rescheduling so exactly one score tick stays
                    // queued.
                    mScoreHandler.removeMessages(MSG_GET_SCORE);
                    mScoreHandler.sendEmptyMessageDelayed(MSG_GET_SCORE, REFRESH_SCORE);
                    break;
                case MSG_REFRESH_SCORE:
                    // No average is shown until at least one sample is counted, which also avoids
                    // dividing by zero.
                    if (mScoreCount != 0) {
                        mAvScore = mScoreTotal / mScoreCount;
                        mTxtAvScore.setText("" + mAvScore);
                    }
                    mScoreHandler.removeMessages(MSG_REFRESH_SCORE);
                    mScoreHandler.sendEmptyMessageDelayed(MSG_REFRESH_SCORE, REFRESH_SCORE);
                    break;
            }
        }
    };

    /**
     * 唱完之后的点击事件，保存，取消，再来一首
     */
    private View.OnClickListener mDialogClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The pressed button is disabled so a second press cannot run the same action twice.
            v.setEnabled(false);
            switch (v.getId()) {
                // 下一首
                case R.id.btn_final_next:
                    playNext();
                    break;
                // 保存
                case R.id.btn_final_save:
                    // Saving needs mHasCMCC; in either case the next song follows.
                    if (mHasCMCC == true) {
                        save();
                    } else {
                        showToast("没有混音无法保存");
                    }

                    playNext();

                    break;
                // 取消
                case R.id.btn_final_cancel:
                    // Cancel dismisses the dialog, releases recorder and player and finishes, then
                    // still advances the play list through playNext.
                    if ((mEndPopupWindow != null) && (mEndPopupWindow.isShowing())) {
                        mEndPopupWindow.dismiss();
                    }
                    releaseMediaRecorder();
                    releasePlayer();
                    finish();

                    playNext();
                    break;
            }

            // Whatever button was pressed, the end dialog is closed afterwards.
            if ((mEndPopupWindow != null) && (mEndPopupWindow.isShowing())) {
                mEndPopupWindow.dismiss();
            }

        }
    };

    /**
     * 播放下一首
     */
    private void playNext() {
        // PlayManager advances its own pointer; an empty list afterwards closes the activity,
        // otherwise the new current song is played.
        PlayManager.getInstance().playNext();
        if (PlayManager.getInstance().getSongList().size() > 0) {
            playVideo();
        } else {
            finish();
        }
    }

    /**
     * 保存录音到数据库
     */
    private void save() {
        try {
            // Stopping completes the AAC file; an exception from an already stopped recorder is
            // ignored.
            mMediarecorder.stop();
        } catch (Exception e) {
        }

        // 保存到数据库
        if (mMP3EntityDb == null) {
            showToast("保存文件失败，请查看是否连接了麦克风或者内存是否已满");
            return;
        }
        mMP3EntityDb.setSongID(mCurSong.songID);
        mMP3EntityDb.setSongName(mCurSong.song_name);
        mMP3EntityDb.setSinger(mCurSong.singer_name);
        // The last playback position in milliseconds is stored as the recording's data time.
        mMP3EntityDb.setDataTime(mCurPosition);
        mMP3EntityDb.setFilePath(mRecoredPath);
        mMP3EntityDb.setSize(new File(mRecoredPath).length());
        // Integer average as on screen, e.g. total 253 over 3 samples stores 84; with no samples
        // the score is not set.
        if (mScoreCount > 0) {
            mMP3EntityDb.setAvScore(mScoreTotal / mScoreCount);
        }

        File file = new File(mMP3EntityDb.getFilePath());

        // A missing or empty file means nothing was captured, so a toast is shown and no row is
        // written.
        if (!file.exists() || file.length() <= 0) {
            showToast("保存文件失败，请查看是否连接了麦克风或者内存是否已满");
            return;
        }

        if (mMP3EntityDb.save()) {
            Log.e("DD", "保存成功");
        }
    }

    /**
     * 显示最终分数
     */
    private void showEndDialog() {
        // Both popups are dismissed and all ticks removed before the recorder is stopped and the
        // player paused.
        if ((mWebPopupWindow != null) && (mWebPopupWindow.isShowing())) {
            mWebPopupWindow.dismiss();
        }
        if ((mEndPopupWindow != null) && (mEndPopupWindow.isShowing())) {
            mEndPopupWindow.dismiss();
        }

        mVideoHandler.removeMessages(MSG_REFRESH_VIDEO);
        mScoreHandler.removeMessages(MSG_GET_SCORE);
        mScoreHandler.removeMessages(MSG_REFRESH_SCORE);

        try {
            mMediarecorder.stop();
        } catch (Exception e) {
        }
        mMediaPlayer.pause();
        mEndView = View.inflate(getApplicationContext(), R.layout.dialog_end, null);

        TextView mTxtTotalTitle = (TextView) mEndView.findViewById(R.id.count_title);
        TextView finalCount = (TextView) mEndView.findViewById(R.id.final_count_info);
        Button btnNext = (Button) mEndView.findViewById(R.id.btn_final_next);
        Button btnCancel = (Button) mEndView.findViewById(R.id.btn_final_cancel);
        Button btnSave = (Button) mEndView.findViewById(R.id.btn_final_save);
        btnNext.setOnClickListener(mDialogClick);
        btnCancel.setOnClickListener(mDialogClick);
        btnSave.setOnClickListener(mDialogClick);

        // With no samples the rank uses 0, so every saved recording with a positive average counts
        // as higher.
        int avCount = 0;
        if (mScoreCount > 0) {
            avCount = mAvScore;
            mTxtTotalTitle.setText("" + mAvScore);
        }

        // 统计历史中分数更高的录音，得出本次排名
        List<Mp3RecordDBEntity> mp3List = DataSupport.where("avScore>?", "" + avCount).find(
                Mp3RecordDBEntity.class);
        // Rank is one more than the number of saved recordings with a strictly higher average,
        // e.g. three higher gives rank 4; equal scores do not push the rank down.
        int s;
        if (mp3List != null && !mp3List.isEmpty()) {
            s = mp3List.size() + 1;
        } else {
            s = 1;
        }

        finalCount.setText(String.format("你太棒了，这次排进了个人历史第%1$d名！", s));

        if (mIsCompletion) {
            btnCancel.setText("返回");
        } else {
            btnCancel.setText("取消");
        }

        // Width comes from a dimension resource; focusable lets remote-control keys reach the
        // buttons.
        mEndPopupWindow = new PopupWindow(mEndView, (int) getResources().getDimension(R.dimen.layx640),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // need focus
        mEndPopupWindow.setFocusable(true);
        mEndPopupWindow.showAtLocation((View) findViewById(R.id.root), Gravity.CENTER, 0, 0);
    }

    /**
     * 暂停播放
     *
     * @param isProgress 是否显示缓冲装载条
     */
    private void pauseVideo(boolean isProgress) {
        // True means buffering: the loading overlay shows and the play icon is left alone. False
        // means a user pause, which shows the play icon.
        if (isProgress) {
            mRlProgressLoading.setVisibility(View.VISIBLE);
        } else {
            mIvPlay.setImageResource(R.drawable.icon_big_play);
        }
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
                mPlayerPause = true;
            }
            // pause recorder
            pauseRecord();

        } catch (Exception e) {
        }
    }

    /**
     * 恢复播放
     */
    private void resumeVideo() {
        // Hides the overlay, shows the pause icon and restarts player and recorder; a player start
        // failure is ignored.
        mRlProgressLoading.setVisibility(View.GONE);
        mIvPlay.setImageResource(R.drawable.icon_big_pause);
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.start();
            } catch (Exception e) {
            }
            mPlayerPause = false;
        }

        resumeRecord();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_play:
                try {
                    // Toggles pause and resume; an exception, such as with no player, is
                    // swallowed.
                    if (mMediaPlayer.isPlaying()) {
                        pauseVideo(false);
                    } else {
                        resumeVideo();
                    }
                } catch (Exception e) {
                }

                break;
            case R.id.ll_next:
                // With a microphone, skipping a playing song first shows the score dialog so the
                // recording can be saved.
                if (mHasCMCC && mMediaPlayer != null) {
                    showEndDialog();
                } else {
                    playNext();
                }

                break;
            // Replay restarts through playVideo, which fetches the song detail again and starts a
            // new recording.
            case R.id.ll_re_play:
                playVideo();
                break;
            case R.id.ll_channel:
                changeChannel();
                break;
            case R.id.ll_favorite:
                if (mCurSong == null) {
                    showToast("当前无播放歌曲收藏");
                } else {
                    // Favourites are matched by song code: an existing row is deleted, otherwise a
                    // new one is saved; refreshFav then updates the button.
                    int songType = CommUtils.tranMvVersion2SongType(mCurSong.mv_version);

                    // 判断是否收藏了
                    List<SongFavDBEntity> songs = DataSupport.where("code=?", mCurSong.code).find(
                            SongFavDBEntity.class);
                    if (songs != null && !songs.isEmpty()) {
                        // 已经收藏了就取消收藏
                        SongFavDBEntity song = songs.get(0);
                        song.delete();
                    } else {
                        // 没有收藏就收藏
                        SongFavDBEntity song = new SongFavDBEntity();
                        song.setSongID(mCurSong.songID);
                        song.setSongName(mCurSong.song_name);
                        song.setCode(mCurSong.code);
                        song.setSinger(mCurSong.singer_name);
                        song.setSongType(songType);
                        song.save();
                    }
                    refreshFav();
                }
                break;
            case R.id.ll_get_song:
                // The web dialog's address is the order-song base with the song code and "#"
                // appended.
                showUrlDialog(HttpContains.ORDER_SONG_DIALOG + mCurSong.code + "#");
                break;
            case R.id.ll_song_list:
                // The queue length is passed to the song-list page; a null list sends 0.
                int count = 0;
                List<SongInfo> l = PlayManager.getInstance().getSongList();
                if (l != null)
                    count = l.size();
                showUrlDialog(HttpContains.SONG_LIST_DIALOG + mCurSong.code + "&count=" + count);
                break;
            case R.id.ll_panel_score:
                // With mHasCMCC the score panel toggles; otherwise a "no score" image is shown or
                // hidden instead.
                if (mHasCMCC) {
                    toggleScore();
                } else {
                    if (mIvNoScore.getVisibility() == View.VISIBLE) {
                        mIvNoScore.setVisibility(View.GONE);
                    } else {
                        mIvNoScore.setVisibility(View.VISIBLE);
                    }
                }

                break;
            case R.id.fl_slide:
                toggleMenu();
                break;
            default:
                break;
        }
    }

    /**
     * 显示或者隐藏分数面板
     */
    private void toggleScore() {
        // Hiding the score panel restarts the panel auto-hide timer; showing it cancels the timer
        // so the panel stays while scores are visible.
        if (mRlScore.getVisibility() == View.VISIBLE) {
            mRlScore.setVisibility(View.GONE);
            mRlPanel.setVisibility(View.VISIBLE);

            // With the menu slid away, focus goes to the slider so the remote can reopen it.
            if (mIsMenuShow == false) {
                mFlSlide.requestFocus();
            }

            mVideoHandler.removeMessages(MSG_HIDE_PANEL);
            mVideoHandler.sendEmptyMessageDelayed(MSG_HIDE_PANEL, HIDE_PANEL_TIME);
        } else {
            mRlScore.setVisibility(View.VISIBLE);
            mRlPanel.setVisibility(View.VISIBLE);

            mVideoHandler.removeMessages(MSG_HIDE_PANEL);
            if (mCurrChanel == 0) {
                mTxtChannel.setText("原唱");
            } else {
                mTxtChannel.setText("伴唱");
            }
        }
    }

    /**
     * 切换声道
     */
    private void changeChannel() {
        // Does nothing without a player; otherwise the track flips, the volumes and label follow
        // and the choice is saved for later sessions.
        if (mMediaPlayer != null) {
            if (mCurrChanel == 0) {
                mCurrChanel = 1;
            } else {
                mCurrChanel = 0;
            }
            setPlayerChannel();
            if (mCurrChanel == 0) {
                mTxtChannel.setText("原唱");
            } else {
                mTxtChannel.setText("伴唱");
            }
            SharedPreferencesUtil.saveInt("current_chanel", mCurrChanel);
        }
    }

    @SuppressLint("NewApi")
    private void toggleMenu() {
        // 关闭
        if (mIsMenuShow) {
            mVideoHandler.removeMessages(MSG_HIDE_PANEL);
            mPanelY = mRlPanel.getY();
            // 底部
            mFlSlide.setY(mRlPanel.getBottom() - mFlSlide.getMeasuredHeight());
            mRlPanel.setY(mRlPanel.getBottom());
            mIvArrow.setImageResource(R.drawable.icon_arrow_up);
            // Focus moves to the slider only when the score panel is not showing.
            if (mRlScore.getVisibility() != View.VISIBLE) {
                mFlSlide.requestFocus();
            }
            if (mIvNoScore.getVisibility() == View.VISIBLE) {
                mIvNoScore.setVisibility(View.GONE);
            }
        } else {
            mRlPanel.setY(mPanelY);
            mFlSlide.setY(mPanelY - mFlSlide.getMeasuredHeight());
            mIvArrow.setImageResource(R.drawable.icon_arrow_down);
            // Reopening restarts the auto-hide timer so the panel slides away again after
            // HIDE_PANEL_TIME.
            mVideoHandler.removeMessages(MSG_HIDE_PANEL);
            mVideoHandler.sendEmptyMessageDelayed(MSG_HIDE_PANEL, HIDE_PANEL_TIME);
        }
        mIsMenuShow = !mIsMenuShow;

    }

    private void refreshFav() {
        // 设置收藏

        SongInfo song = PlayManager.getInstance().getPlayingSong();
        // The button is selected when a favourite row with this code exists; with no playing song
        // it is left as it was.
        if (song != null) {
            // 判断是否收藏了
            List<SongFavDBEntity> songs = DataSupport.where("code=?", song.code).find(SongFavDBEntity.class);
            if (songs != null && !songs.isEmpty()) {
                mBtnFav.setSelected(true);
            } else {
                mBtnFav.setSelected(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Backgrounding only pauses the player and stops both recorders, ignoring failures;
        // releasing them is left to onDestroy.
        try {
            mMediaPlayer.pause();
        } catch (Exception e) {
        }

        try {
            mMediarecorder.stop();
        } catch (Exception e) {
        }

        if (mScoreRecorder != null) {
            mScoreRecorder.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recorder and player are released and all ticks removed before the Micphone service is
        // stopped and released.
        releaseMediaRecorder();
        releasePlayer();
        // 清除播放消息
        mVideoHandler.removeMessages(MSG_REFRESH_VIDEO);
        mScoreHandler.removeMessages(MSG_GET_SCORE);
        mScoreHandler.removeMessages(MSG_REFRESH_SCORE);

        if (micphone != null) {
            micphone.stop();
            micphone.release();
        }
    }

    /**
     * Progress and max are milliseconds; the text divides each by 1000, e.g. 75500 and 240000
     * become 75 and 240 seconds for makeTimeString.
     */
    private void refreshProgress(int progress, int max) {
        if (mProgressBar != null) {
            mProgressBar.setMax(max);
            mProgressBar.setProgress(progress);
        }

        mTxtProgress.setText(String.format("%s/%s", AndroidUtils.makeTimeString(progress / 1000),
                AndroidUtils.makeTimeString(max / 1000)));
    }

    /**
     * SurfaceCallback
     */
    SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clearing the flag lets the next checkPlayerHolder register the callback again.
            mIsSurfacePrepared = false;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Each newly created surface reopens mCurSong; a non-zero mCurPosition makes
            // onPrepared seek back to it.
            mIsSurfacePrepared = true;
            openMusicVideo();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key only brings the panel back, and is always consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!mIsMenuShow) {
                toggleMenu();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mMediaPlayer != null) {
                if (mIvNoScore.getVisibility() == View.VISIBLE) {
                    mIvNoScore.setVisibility(View.GONE);
                    return true;
                } else if (mRlScore.getVisibility() == View.VISIBLE) {
                    toggleScore();
                    return true;
                } else if (mIsMenuShow) {
                    toggleMenu();
                    return true;
                } else {
                    if (mHasCMCC) {
                        showEndDialog();
                    } else {
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                pauseVideo(false);
                                finish();

                                playNext();

                            }
                        }, 500);
                    }
                    return true;
                }
            } else {
                // Without a player back finishes and the key still goes to the superclass.
                finish();
            }
        } else {
            // Any other key restarts the auto-hide timer while the panel shows and the score panel
            // does not.
            if (mRlPanel.getVisibility() == View.VISIBLE && mRlScore.getVisibility() != View.VISIBLE) {
                mVideoHandler.removeMessages(MSG_HIDE_PANEL);
                mVideoHandler.sendEmptyMessageDelayed(MSG_HIDE_PANEL, HIDE_PANEL_TIME);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showUrlDialog(String url) {
        if ((mWebPopupWindow != null) && (mWebPopupWindow.isShowing())) {
            mWebPopupWindow.dismiss();
        }

        // The popup and WebApiManager are created once and reused; the "video" API gets mHandler
        // so the page can send 1 to close the popup or 2 to skip the song.
        if (mWebPopupWindow == null) {
            mWebPopupWindow = new WebPopupWindow(this);
            if (mWebApiManager == null) {
                mWebApiManager = new WebApiManager(this, mWebPopupWindow.getWebView());
                VideoApi video = (VideoApi) mWebApiManager.getApiByName("video");
                video.setHandler(mHandler);
                video.setIsPlay(true);
            }
            mWebPopupWindow.setWebManager(mWebApiManager);
        }

        Log.e("DD", "------------url=" + url);

        mWebPopupWindow.showUrl(url, findViewById(R.id.root));
    }

    /**
     * Takes messages from the web page's video API; also runs the delayed burst hide and the
     * delayed back-key exit.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 关闭网页弹窗
                case 1:
                    if ((mWebPopupWindow != null) && (mWebPopupWindow.isShowing())) {
                        mWebPopupWindow.dismiss();
                    }
                    break;
                // 切歌
                case 2:
                    playNext();
                    break;
            }
        }
    };

    public void onSwitchChannelClick(MediaPlayerEx.CHANNEL channel) {
    }

    /**
     * Pausing acts only when the recorder is a MediaRecorderEx; otherwise recording continues
     * during a pause.
     */
    private void pauseRecord() {
        if (mMediarecorder != null && mMediarecorder instanceof MediaRecorderEx) {
            ((MediaRecorderEx) mMediarecorder).pause();
        }
    }

    private void resumeRecord() {
        if (mMediarecorder != null && mMediarecorder instanceof MediaRecorderEx) {
            ((MediaRecorderEx) mMediarecorder).resume();
        }
    }

    private void showBackDialog() {
        // Confirming, type 1, releases the player, finishes and advances the list; any other
        // choice resumes playback.
        CommonDialog dialog = new CommonDialog(this);

        dialog.setInfo("是否退出播放", "确认", "取消", new CommonDialog.OnClickListener() {

            @Override
            public void onClick(int type) {
                if (type == 1) {
                    releasePlayer();
                    finish();

                    playNext();
                } else {
                    resumeVideo();
                }
            }
        });
        dialog.show();
    }

    private void refreshDuration() {
        // A separate MediaPlayer is prepared only to read the duration, then stopped and released.
        MediaPlayer mp = new MediaPlayer();
        // The URL is captured at call time, so a late result is cached under the song that asked
        // for it.
        final String url = mCurSong.fileUrl;
        try {
            mp.setDataSource(url);
            mp.setScreenOnWhilePlaying(true);
            mp.prepareAsync();
            mp.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.e("DD", "dddddddddddddddddddddddddd" + mp.getDuration());
                    mUrlDuration.put(url, mp.getDuration());
                    try {
                        mp.stop();
                        mp.release();
                    } catch (Exception e) {

                    }

                }
            });
        } catch (IllegalArgumentException e1) {
            // A failed probe leaves the -2 marker in place, so the progress tick starts no further
            // probes for that URL.
            e1.printStackTrace();
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

}
