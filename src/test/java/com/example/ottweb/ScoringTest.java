package com.example.ottweb;

import static com.example.ottweb.PlayerTest.*;
import static com.example.ottweb.WebHost.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cmcc.media.Micphone;
import com.example.ottweb.entity.Mp3RecordDBEntity;
import com.example.ottweb.manager.PlayManager;
import com.example.ottweb.utils.MP3Recorder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScoringTest {
    private final Micphone mic = new Micphone();
    private volatile short level;

    @Before
    public void setUp() {
        WebHost.root();
        PlayManager.getInstance().getSongList().clear();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService("Micphone", mic);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(b, off, off + n, level);
                return level == 0 ? 0 : n;
            }
        });
    }

    @After
    public void tearDown() {
        MP3Recorder r = a == null ? null : field("mScoreRecorder");
        if (r != null) {
            r.stop();
        }
    }

    private void sing(int l, int score) {
        level = (short) l;
        assertTrue(WebHost.waitFor(() -> PlayerTest.<MP3Recorder>field("mScoreRecorder").getVolume() == score));
        idle(2000);
    }

    private View end(String cancel, int button) {
        PopupWindow p = field("mEndPopupWindow");
        assertTrue(p.isShowing());
        View v = p.getContentView();
        assertEquals(cancel, ((TextView) v.findViewById(R.id.btn_final_cancel)).getText().toString());
        v.findViewById(button).performClick();
        assertFalse(p.isShowing());
        return v;
    }

    private void record(int score) {
        Mp3RecordDBEntity e = new Mp3RecordDBEntity();
        e.setAvScore(score);
        e.save();
    }

    @Test
    public void scoresEveryTwoSecondsWithBoomAndRanksAtSkip() {
        record(99);
        record(98);
        record(10);
        start("1001", "1002");
        playing("月光小路");
        sing(20000, 95);
        assertEquals("95", text(R.id.txt_cur_score));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_boom).getVisibility());
        assertEquals("95", text(R.id.txt_av_score));
        sing(100, 44);
        assertEquals("44", text(R.id.txt_cur_score));
        assertEquals(View.GONE, a.findViewById(R.id.iv_boom).getVisibility());
        assertEquals("69", text(R.id.txt_av_score));

        a.findViewById(R.id.ll_next).performClick();
        View v = PlayerTest.<PopupWindow>field("mEndPopupWindow").getContentView();
        assertEquals("69", ((TextView) v.findViewById(R.id.count_title)).getText().toString());
        assertEquals("你太棒了，这次排进了个人历史第3名！", ((TextView) v.findViewById(R.id.final_count_info)).getText().toString());
        WebHost.settle(() -> end("取消", R.id.btn_final_cancel));
        assertTrue(a.isFinishing());
        assertNull(mp()); // the next song opens no player on the finished screen
    }

    @Test
    public void endDialogSavesOnlyRecordedFileAndGoesOn() throws Exception {
        String failed = "保存文件失败，请查看是否连接了麦克风或者内存是否已满";
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200000, 1000));
        start("1001", "1002", "1003", "1004");
        assertTrue(WebHost.waitFor(() -> mp() != null)); // still preparing: nothing recorded yet
        a.findViewById(R.id.ll_next).performClick();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        end("取消", R.id.btn_final_save);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        playing("海边的风");
        sing(20000, 95);
        idle(200000);
        level = 0;
        end("返回", R.id.btn_final_save);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertEquals(0, DataSupport.where("code=?", "1002").find(Mp3RecordDBEntity.class).size());
        playing("红灯笼");
        sing(100, 44);
        a.findViewById(R.id.ll_next).performClick();
        Files.write(Paths.get(PlayerTest.<String>field("mRecoredPath")), new byte[] { 1, 2, 3 });
        end("取消", R.id.btn_final_save);
        assertEquals(44, (int) ReflectionHelpers.getField(
                DataSupport.where("code=?", "1003").find(Mp3RecordDBEntity.class).get(0), "avScore"));
        a.findViewById(R.id.ll_next).performClick(); // 1004's details still loading: no dialog, on
        assertTrue(a.isFinishing());
    }

    @Test
    public void deadServerReopensWithTheSameRecordingAndANewSongRecordsAfresh() {
        start("1001", "1002", "1003");
        playing("月光小路");
        Object recorder = field("mMediarecorder");
        assertNotNull(recorder);
        shadowOf(mp()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idle(2100);
        playing("月光小路");
        assertSame(recorder, field("mMediarecorder"));

        a.findViewById(R.id.ll_next).performClick();
        end("取消", R.id.btn_final_next);
        playing("海边的风");
        recorder = field("mMediarecorder");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200000, 1000));
        shadowOf(mp()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idle(2100); // reopened, still preparing: cut now
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        a.findViewById(R.id.ll_next).performClick();
        end("取消", R.id.btn_final_next);
        playing("红灯笼");
        assertNotNull(field("mMediarecorder"));
        assertNotSame(recorder, field("mMediarecorder"));
    }
}
