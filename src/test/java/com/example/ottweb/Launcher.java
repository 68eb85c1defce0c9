package com.example.ottweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.cmcc.media.Micphone;
import com.example.ottweb.activity.VideoPlayActivity;
import com.example.ottweb.activity.WelComeActivity;
import com.example.ottweb.entity.SongInfo;
import com.example.ottweb.manager.PlayManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: runs the app on Robolectric as the box would, against the stub portal. Options
 * (system properties): mic=true registers the box's microphone service, sings into it and records that;
 * portal.version=V makes the portal offer another version; steps="click:text;key:DPAD_UP;
 * press:text;type:text;wait:seconds" clicks a link on the shown page, presses a remote key,
 * presses the control or button showing that text, types into the input box, or lets time pass.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Launcher {
    private final List<ActivityController<?>> stack = new ArrayList<>();
    private final Map<WebView, String> lastUrls = new HashMap<>();
    private int toasts;
    private final ByteArrayOutputStream sung = new ByteArrayOutputStream();

    @Test
    public void run() throws Exception {
        System.out.println("portal: " + WebHost.root());
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("mic")) {
            shadowOf(app).setSystemService("Micphone", new Micphone());
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                private long t;

                @Override
                public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    for (int i = 0; i < size; i++, t++) {
                        a[offset + i] = (short) (12000 * Math.sin(t / 20.0) * (1 + Math.sin(t / 90000.0)) / 2);
                        synchronized (sung) {
                            sung.write(a[offset + i]);
                            sung.write(a[offset + i] >> 8);
                        }
                    }
                    return size;
                }
            });
        }
        WebHost.loads = url -> System.out.println("webview <- " + url);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        start(Robolectric.buildActivity(WelComeActivity.class, launch));
        passTime(3);
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) {
                continue;
            }
            System.out.println("> " + step);
            String arg = step.substring(step.indexOf(':') + 1);
            if (step.startsWith("click:")) {
                WebHost.click(topWebView(), arg);
            } else if (step.startsWith("key:")) {
                key(KeyEvent.keyCodeFromString("KEYCODE_" + arg));
            } else if (step.startsWith("press:")) {
                press(arg);
            } else if (step.startsWith("type:")) {
                ((TextView) top().getWindow().getDecorView().findFocus()).append(arg);
            } else if (step.startsWith("wait:")) {
                passTime(Double.parseDouble(arg));
                continue;
            }
            passTime(1);
        }
        print();
    }

    private Activity top() {
        return (Activity) stack.get(stack.size() - 1).get();
    }

    private PopupWindow popup() {
        Object popup = top() instanceof VideoPlayActivity ? ReflectionHelpers.getField(top(), "mWebPopupWindow") : null;
        return popup instanceof PopupWindow && ((PopupWindow) popup).isShowing() ? (PopupWindow) popup : null;
    }

    private WebView topWebView() {
        return (popup() != null ? popup().getContentView() : top().getWindow().getDecorView()).findViewById(R.id.webview);
    }

    private void key(int code) {
        View target = popup() != null ? popup().getContentView().findViewById(R.id.btn_focus) : null;
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            KeyEvent event = new KeyEvent(action, code);
            if (target != null) {
                target.dispatchKeyEvent(event);
            } else {
                top().dispatchKeyEvent(event);
            }
        }
    }

    private void press(String text) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View v = find(root, text);
            if (v != null) {
                while (!v.isClickable() && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                v.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("nothing shows '" + text + "'");
    }

    private View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void start(ActivityController<?> controller) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(controller.setup());
        System.out.println("started: " + controller.get().getClass().getSimpleName());
    }

    /** Lets the clock run, as the box plays the WebView and opens and closes activities meanwhile. */
    private void passTime(double seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(10);
            WebHost.idle(100);
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    System.out.println("started: " + next);
                } else {
                    start(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next));
                }
            }
            for (int j = stack.size() - 1; j >= 0; j--) {
                ActivityController<?> c = stack.get(j);
                if (c.get().isFinishing()) {
                    boolean wasTop = j == stack.size() - 1;
                    (wasTop ? c.pause().stop() : c).destroy();
                    stack.remove(j);
                    System.out.println("closed: " + c.get().getClass().getSimpleName());
                    if (wasTop && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                }
            }
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (stack.isEmpty()) {
                return;
            }
            recordSung();
            for (WebView w : new WebView[] { top().findViewById(R.id.webview), topWebView() }) {
                if (w != null) {
                    WebHost.serve(w);
                    String url = shadowOf(w).getLastLoadedUrl();
                    if (url != null && !url.equals(lastUrls.put(w, url)) && url.startsWith("javascript:")) {
                        System.out.println("webview <- " + url);
                    }
                }
            }
        }
    }

    /** Writes what was sung into the app's recording while it records, as the box's recorder does. */
    private void recordSung() throws Exception {
        Object recorder = top() instanceof VideoPlayActivity ? ReflectionHelpers.getField(top(), "mMediarecorder") : null;
        synchronized (sung) {
            if (recorder != null && shadowOf((MediaRecorder) recorder).getState() == ShadowMediaRecorder.STATE_RECORDING) {
                try (FileOutputStream out = new FileOutputStream(shadowOf((MediaRecorder) recorder).getOutputPath(), true)) {
                    sung.writeTo(out);
                }
            }
            sung.reset();
        }
    }

    private void print() throws Exception {
        System.out.println("== screen ==");
        if (stack.isEmpty()) {
            System.out.println("the app has closed");
            return;
        }
        System.out.println("activity: " + top().getClass().getSimpleName());
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        Bitmap shot = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        for (View root : roots) {
            StringBuilder texts = new StringBuilder();
            collect(root, texts);
            System.out.println("window: " + texts);
            canvas.save();
            canvas.translate(Math.max(0, (1280 - root.getWidth()) / 2), Math.max(0, (720 - root.getHeight()) / 2));
            root.draw(canvas);
            canvas.restore();
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        StringBuilder queue = new StringBuilder();
        for (SongInfo s : PlayManager.getInstance().getSongList()) {
            queue.append(s.code).append(' ');
        }
        System.out.println("queue: " + queue);
        File db = RuntimeEnvironment.getApplication().getDatabasePath("litepal.db");
        if (db.exists()) {
            SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor tables = d.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite%' AND name != 'android_metadata'", null);
            while (tables.moveToNext()) {
                Cursor rows = d.query(tables.getString(0), null, null, null, null, null, null);
                while (rows.moveToNext()) {
                    StringBuilder row = new StringBuilder(tables.getString(0) + ":");
                    for (int i = 0; i < rows.getColumnCount(); i++) {
                        row.append(' ').append(rows.getColumnName(i)).append('=').append(rows.getString(i));
                    }
                    System.out.println(row);
                }
                rows.close();
            }
            tables.close();
            d.close();
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private void collect(View v, StringBuilder texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.append('[').append(((TextView) v).getText()).append("] ");
        }
        if (v instanceof VideoView) {
            int[] xy = new int[2];
            v.getLocationOnScreen(xy);
            texts.append("[video: ").append(shadowOf((VideoView) v).getVideoURIString()).append(" at ").append(xy[0])
                    .append(',').append(xy[1]).append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append("] ");
        }
        if (v instanceof WebView) {
            texts.append("[web: ").append(WebHost.served((WebView) v)[0]).append("] ");
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
