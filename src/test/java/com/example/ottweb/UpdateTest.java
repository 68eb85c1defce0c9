package com.example.ottweb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private MainActivity a;

    @Before
    public void setUp() {
        WebHost.root();
        System.setProperty("portal.version", "2.0");
    }

    @After
    public void tearDown() {
        System.clearProperty("portal.version");
    }

    private AlertDialog open(Intent i) {
        a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        WebHost.serve((WebView) a.findViewById(R.id.webview));
        WebHost.settle(() -> WebHost.idle(3000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog d, int button) {
        WebHost.settle(() -> d.getButton(button).performClick());
    }

    @Test
    public void newVersionDownloadsWithProgressAndRejectsUnsignedApk() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        AlertDialog d = open(new Intent());
        assertEquals("有新版本更新：V2.0", shadowOf(d).getTitle().toString());
        click(d, AlertDialog.BUTTON_POSITIVE);
        Dialog p = ShadowDialog.getLatestDialog();
        assertEquals("更新版本", shadowOf(p).getTitle().toString());
        assertFalse(p.isShowing());
        assertTrue(a.getFileStreamPath("ottweb.apk").exists());
        assertEquals("更新失败,请退出重试...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameVersionShowsNoDialog() {
        System.clearProperty("portal.version");
        assertNull(open(new Intent()));
    }

    @Test
    public void openedWithParamAsksOnceAndLowStorageDownloadsNothing() {
        AlertDialog d = open(new Intent().putExtra("param", "abc"));
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(x -> x instanceof AlertDialog).count());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("您的内部存储空间小于30M，请及时清理！", ShadowToast.getTextOfLatestToast());
        assertFalse(a.getFileStreamPath("ottweb.apk").exists());
    }
}
