package com.example.ottweb;

import static com.example.ottweb.WebHost.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.ottweb.activity.VideoPlayActivity;
import com.example.ottweb.activity.WebPopupWindow;
import com.example.ottweb.entity.HistorySongDBEntity;
import com.example.ottweb.entity.SongFavDBEntity;
import com.example.ottweb.entity.SongInfo;
import com.example.ottweb.manager.PlayManager;
import com.example.ottweb.player.EosPlayer;
import com.example.ottweb.utils.SharedPreferencesUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    static VideoPlayActivity a;

    @Before
    public void setUp() {
        WebHost.root();
        PlayManager.getInstance().getSongList().clear();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(200000, 0));
    }

    /** Queues the songs and opens the player as VideoApi does; playVideo runs 500 ms later. */
    static void start(String... codes) {
        for (String c : codes) {
            SongInfo s = new SongInfo();
            s.code = c;
            PlayManager.getInstance().getSongList().add(s);
        }
        a = Robolectric.buildActivity(VideoPlayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class)).setup().get();
        idle(600);
    }

    static <T> T field(String name) {
        return ReflectionHelpers.getField(a, name);
    }

    static MediaPlayer mp() {
        return field("mMediaPlayer");
    }

    static String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void playing(String name) {
        assertTrue(WebHost.waitFor(() -> mp() != null && mp().isPlaying() && name.equals(text(R.id.txt_song_name))));
    }

    static void click(int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int favs() {
        return DataSupport.where("code=?", "1001").find(SongFavDBEntity.class).size();
    }

    @Test
    public void queuedSongPlaysWithHistoryProgressAndNextOnCompletion() {
        start("1001", "1002");
        playing("月光小路");
        assertEquals(DataSource.toDataSource(WebHost.root() + "/mv/s1001.mp4"), shadowOf(mp()).getDataSource());
        assertEquals("林小雨", text(R.id.txt_singer_name));
        assertEquals(1, DataSupport.where("code=?", "1001").find(HistorySongDBEntity.class).size());
        idle(3400);
        assertEquals("00:03/03:20", text(R.id.txt_time));
        idle(200000);
        playing("海边的风");
        assertEquals("陈大海", text(R.id.txt_singer_name));
    }

    @Test
    public void panelHidesMenuShowsAndControlsPlayReplayNextAndEmptyQueue() {
        start("1001", "1002");
        playing("月光小路");
        idle(9900);
        assertEquals(R.drawable.icon_arrow_down, icon(R.id.iv_arrow));
        idle(200);
        assertEquals(R.drawable.icon_arrow_up, icon(R.id.iv_arrow));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(R.drawable.icon_arrow_down, icon(R.id.iv_arrow));
        click(R.id.ll_play);
        assertEquals(R.drawable.icon_big_play, icon(R.id.iv_play));
        assertFalse(mp().isPlaying());
        click(R.id.ll_play);
        assertEquals(R.drawable.icon_big_pause, icon(R.id.iv_play));
        assertTrue(mp().isPlaying());

        MediaPlayer first = mp();
        click(R.id.ll_re_play);
        playing("月光小路");
        assertNotSame(first, mp());
        idle(1400);
        assertEquals("00:01/03:20", text(R.id.txt_time));
        click(R.id.ll_next);
        playing("海边的风");
        click(R.id.ll_next);
        assertTrue(a.isFinishing());
        start();
        assertEquals("没有播放歌曲", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void channelSwitchesSideAndIsKeptForNextPlayer() {
        start("1001");
        playing("月光小路");
        assertEquals("原唱", text(R.id.btn_channel));
        assertEquals(0f, shadowOf(mp()).getLeftVolume(), 0);
        assertEquals(1f, shadowOf(mp()).getRightVolume(), 0);
        click(R.id.ll_channel);
        assertEquals("伴唱", text(R.id.btn_channel));
        assertEquals(1f, shadowOf(mp()).getLeftVolume(), 0);
        assertEquals(0f, shadowOf(mp()).getRightVolume(), 0);
        assertEquals(1, SharedPreferencesUtil.getInt("current_chanel", 0));
        start();
        playing("月光小路");
        assertEquals("伴唱", text(R.id.btn_channel));
        assertEquals(0f, shadowOf(mp()).getRightVolume(), 0);
    }

    @Test
    public void favoriteTogglesRowAndButton() {
        start("1001");
        playing("月光小路");
        assertFalse(a.findViewById(R.id.btn_favorite).isSelected());
        click(R.id.ll_favorite);
        assertEquals(1, favs());
        assertTrue(a.findViewById(R.id.btn_favorite).isSelected());
        click(R.id.ll_favorite);
        assertEquals(0, favs());
        assertFalse(a.findViewById(R.id.btn_favorite).isSelected());
    }

    @Test
    public void withoutMicrophoneNoScoringAndCompletionPlaysNextOnEosPlayer() {
        ShadowBuild.setModel("Box EOS 2");
        start("1001", "1002", "1003");
        playing("月光小路");
        assertTrue(mp() instanceof EosPlayer);
        assertNull(field("mScoreRecorder"));
        assertNull(field("mMediarecorder"));
        click(R.id.ll_panel_score);
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_score_none).getVisibility());
        click(R.id.ll_panel_score);
        assertEquals(View.GONE, a.findViewById(R.id.iv_score_none).getVisibility());
        idle(200000);
        playing("海边的风");
        assertNull(field("mEndPopupWindow"));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        WebHost.settle(() -> idle(600));
        assertTrue(a.isFinishing());
        assertNull(mp()); // the next song opens no player on the finished screen
    }

    @Test
    public void popupsOrderListCloseAndCut() {
        start("1001");
        playing("月光小路");
        click(R.id.ll_get_song);
        WebPopupWindow p = field("mWebPopupWindow");
        WebView w = p.getWebView();
        assertTrue(p.isShowing());
        assertEquals(WebHost.root() + "/order.jsp?code=1001#", shadowOf(w).getLastLoadedUrl());
        WebHost.serve(w);
        p.getContentView().findViewById(R.id.btn_focus).dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("javascript:moveDir('up')", shadowOf(w).getLastLoadedUrl());
        WebHost.click(w, "点 海边的风");
        List<SongInfo> q = PlayManager.getInstance().getSongList();
        assertEquals(2, q.size());
        assertEquals("1002", q.get(1).code);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        WebHost.click(w, "关闭");
        assertFalse(p.isShowing());
        assertEquals("file:///android_asset/default.html", shadowOf(w).getLastLoadedUrl());

        click(R.id.ll_song_list);
        assertTrue(p.isShowing());
        assertEquals(WebHost.root() + "/songlist.jsp?code=1001&count=2", shadowOf(w).getLastLoadedUrl());
        WebHost.serve(w);
        WebHost.click(w, "切歌");
        playing("海边的风");
        assertFalse(p.isShowing());
    }

    @Test
    public void failedDetailsSkipWithMessage() {
        start("9999", "1004", "1005", "1001");
        playing("月光小路");
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("获取歌曲信息失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, PlayManager.getInstance().getSongList().size());
    }

    @Test
    public void mediaErrorShowsDialogForEachSongAndOkPlaysNext() {
        start("1001", "1002", "1003");
        playing("月光小路");
        AlertDialog d = null;
        for (String next : new String[] { "海边的风", "红灯笼" }) {
            shadowOf(mp()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            assertNotSame(d, ShadowAlertDialog.getLatestAlertDialog());
            d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(d.isShowing());
            assertEquals("网络故障,请按“确定”退出播放器！", shadowOf(d).getMessage().toString());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            playing(next);
        }
    }

    @Test
    public void bufferingPausesAndDeadServerReopensAtSamePosition() {
        start("1001");
        playing("月光小路");
        View loading = a.findViewById(R.id.rl_loading);
        shadowOf(mp()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertFalse(mp().isPlaying());
        shadowOf(mp()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(mp().isPlaying());

        idle(3400);
        MediaPlayer old = mp();
        int at = old.getCurrentPosition();
        shadowOf(old).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(View.VISIBLE, loading.getVisibility());
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 60 && mp() == old; i++) {
            idle(50);
        }
        assertEquals(2000, SystemClock.uptimeMillis() - t, 100);
        assertTrue(mp().isPlaying());
        assertEquals(at, mp().getCurrentPosition(), 500);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void streamWithoutDurationUsesProbedDuration() {
        AtomicInteger n = new AtomicInteger();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            if (n.getAndIncrement() > 0) {
                return new MediaInfo(200000, 0);
            }
            MediaInfo m = new MediaInfo(-1, 0);
            m.events.clear();
            m.scheduleEventAtOffset(300000, (p, s) -> { });
            return m;
        });
        start("1001");
        playing("月光小路");
        idle(2400);
        assertEquals(200000, ((ProgressBar) a.findViewById(R.id.pb_bar)).getMax());
        assertEquals("00:02/03:20", text(R.id.txt_time));
    }
}
