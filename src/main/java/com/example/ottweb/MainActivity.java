/*
 * Hosts a full-screen WebView portal whose address carries a device id, and turns remote-control
 * keys into JavaScript moveDir calls inside the page. "js/..." links from the page are intercepted
 * and routed to WebApiManager instead of being loaded. A welcome overlay stays up until a portal
 * page has finished loading and at least SHOW_TIME ms have passed since the window gained focus.
 * If that never happens, a delayed MSG_TIMEOUT message finishes the activity. After the overlay
 * closes, a small VideoView cycles through song codes received by mVideoHandler, and failure
 * counts per URL are used to skip broken streams. Each dismissal also asks the server for its
 * version and can download, signature-check and install a new APK.
 */
package com.example.ottweb;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.cmcc.media.Micphone;
import com.example.ottweb.activity.BaseActivity;
import com.example.ottweb.dialog.AuthenticationResultDialog;
import com.example.ottweb.dialog.VersionUpdateConfirmDialog;
import com.example.ottweb.entity.EventBusUtil;
import com.example.ottweb.entity.response.AuthenticationResponse;
import com.example.ottweb.utils.AppFileDownUtils;
import com.example.ottweb.utils.AppOperateHelper;
import com.example.ottweb.utils.ApplicationManager;
import com.example.ottweb.utils.CommUtils;
import com.example.ottweb.utils.CommonUI;
import com.example.ottweb.utils.DeviceUtils;
import com.example.ottweb.utils.OrderHelper;
import com.example.ottweb.utils.http.HttpComm;
import com.example.ottweb.utils.http.HttpContains;
import com.example.ottweb.utils.http.OnHttpPostListener;
import com.example.ottweb.webapi.ErrorApi;
import com.example.ottweb.webapi.VideoApi;
import com.example.ottweb.webapi.WebApiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Length in ms of the welcome animation, and also the shortest time the overlay stays up
     * before startMain may run.
     */
    private static final int SHOW_TIME = 3000;
    private WebView mWebView;
    private ImageView mIvLogo;
    private ProgressBar mPb;
    private ImageView mIvBG;
    private VideoView mVideoSmall;
    private String mCurPlayUrl;
    private RelativeLayout mRlWelcome;
    private ImageView mIvWelcome;
    /**
     * Wall-clock time at which the welcome animation started. onPageFinished subtracts it from the
     * current time to work out how much longer to wait. If it is still 0 because focus never
     * arrived, the difference is huge and startMain runs at once.
     */
    private long mShowTime;
    private TextView mTxtVersion;
    /**
     * Playback error count per small-video URL. Every navigation clears it in
     * shouldOverrideUrlLoading, so counts last only while the page stays the same. More than 3
     * errors moves on to the next code, and more than 5 makes the URL skipped.
     */
    private Map<String,Integer>mErrorUrl = new HashMap<String, Integer>();
    /**
     * Resolved play URL per song code, filled when playback starts, so the skip loop can check
     * error counts without asking the server again.
     */
    private Map<String,String>mSmallVideoUrl = new HashMap<String, String>();
    /**
     * True while the welcome overlay is meant to be showing. While it is true, onPageStarted shows
     * no progress indicator.
     */
    private boolean mIsShowWelcome = true;
    private boolean mVideoPlayError = false;
    /**
     * Format template. init replaces %s with the device id and may append a sourcethird parameter.
     */
    private String mMusicUrl = HttpContains.WEB_ROOT+"/index.jsp?userid=%s";
    private int mPlayIndex = 0;
    private List<String> mPlayUrlList = new ArrayList<String>();
    private int mScreenWidth;
    /**
     * Position in mCodeList. playSmallNext can push it past the end, and playSmallVideo brings it
     * back in range with a modulo.
     */
    private int mPlaySmallIndex = 0;
    /**
     * Song codes for the small video. Only mVideoHandler assigns this list, replacing it on each
     * message.
     */
    private List<String>mCodeList;
    /**
     * Stays 0 until the first portal page finishes loading, and BACK in onKeyUp exits the process
     * while it is 0. Later portal loads check it to decide whether to dismiss the welcome. The
     * third-party entry path sets it to 10.
     */
    private int mFirctCount =0;
    /**
     * Set when the page's main/click link queued the current small-video song to the main player.
     * onResume uses it to restart the small video.
     */
    private boolean mIsMainPlay = false;
    /**
     * Set by onPause and onStop and cleared by onResume. playSmallVideo refuses to play while it
     * is true.
     */
    private boolean mIsActivityPause = false;
    /**
     * Records that playSmallVideo was asked to play but its preconditions failed. startMain and
     * onResume retry the playback when it is set.
     */
    private boolean mIsWaitPlaySmallVideo = false;
    private boolean mHasUpdate = false;
    private EditText mEt;
    private WebApiManager mWebManager;
    private AuthenticationResponse mAuthenticationResponse = null;
    private Runnable mCheckUpdateRunnable = new Runnable() {

        @Override
        public void run() {
            mHasUpdate = AppOperateHelper.getInstance().appUpdateCheck();
            if (mHasUpdate) {
                showVersionUpdateDialog();
            }
            try {
                mHandler.removeCallbacks(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private AuthenticationResultDialog mAuthenticationDialog = null;
    private boolean mIsOtherEnter;
    /**
     * What-code of the startup timeout message. Only mHandler handles it.
     */
    private static final int MSG_TIMEOUT = 22;
    private static final int TIMEOUT_DURATION = 60000;
    /**
     * Created while the activity is constructed on the main thread, so it runs on the UI thread.
     * It carries the startup timeout and all the delayed startMain runnables.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMEOUT:
                    showToast("请求超时，请重试");
                    // Reached only when startMain has not removed the message within
                    // TIMEOUT_DURATION, meaning the welcome overlay was never dismissed.
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    private void appOperate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                final String result = AppOperateHelper.getInstance().appOperate();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String resultString;
                        try {
                            if (StringUtils.isEmpty(result)) {
                                resultString = result;
                            } else {
                                JSONObject json = new JSONObject(result);
                                resultString = json.getString("description");
                            }
                            Toast.makeText(MainActivity.this, "版本更新结果:" + resultString, Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call has to stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
        // Arms the startup timeout. startMain cancels it, so the activity finishes only if the
        // overlay is still up when the delay ends.
        mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_DURATION);//60秒
        Log.e("DD","mac="+DeviceUtils.getVersion(this)+",model="+Build.MODEL);
        // getSystemService returns null for a service name the device does not provide, so mHasMic
        // records whether this service exists.
        Micphone mic = (Micphone) getSystemService("Micphone");
        HttpContains.mHasMic = (mic != null);
    }

    private void bindService() {
        bindService(new Intent("com.ott.plugin.service.IMyService"), OrderHelper.getInstance().getServiceConnection(), Context.BIND_AUTO_CREATE);
        bindService(new Intent("com.ihome.android.market2.aidl.AppOperateAidl"),
                AppOperateHelper.getInstance().getServiceConnection(), Context.BIND_AUTO_CREATE);

    }

    /**
     * 显示版本更新
     */
    private void showVersionUpdateDialog() {
        new VersionUpdateConfirmDialog(this, new VersionUpdateConfirmDialog.ConfirmListener() {

            @Override
            public void versionUpdate() {
                appOperate();
            }

            @Override
            public void cancleUpdate() {
            }
        }).show();
    }

    @SuppressLint("JavascriptInterface")
    private void init() {
        mPb = (ProgressBar) findViewById(R.id.pb);
        mIvLogo = (ImageView) findViewById(R.id.iv_logo);
        mIvWelcome = (ImageView) findViewById(R.id.iv_welcome);
        mRlWelcome = (RelativeLayout) findViewById(R.id.rl_welcome);
        mTxtVersion = (TextView) findViewById(R.id.txt_version);
        mEt = (EditText) findViewById(R.id.et);
        mIvBG = (ImageView) findViewById(R.id.iv_bg);
        mVideoSmall = (VideoView) findViewById(R.id.video_small);
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setBackgroundColor(Color.BLACK);// 设置背景色
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Picks the device id in this order: the busybox MAC with colons removed, then
        // "DEVICE_ID_" followed by the device id, then a fixed literal. For example,
        // "00:11:22:33:44:55" becomes "001122334455".
        String mac = getMacAddress();
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.replaceAll(":", "");
        } else {
            String dID = DeviceUtils.getDevideId(this);
            if (TextUtils.isEmpty(dID)) {
                mac = "2009121602";
            } else {
                mac = "DEVICE_ID_" + dID;
            }
        }
        // With the id "001122334455", the template becomes WEB_ROOT +
        // "/index.jsp?userid=001122334455".
        mMusicUrl = String.format(mMusicUrl, mac);
        Intent i = getIntent();
        if (i != null) {
            // A non-empty "param" extra is appended as sourcethird. It also sets mIsOtherEnter,
            // which sends the first finished load down the third-party path in onPageFinished.
            String code = i.getStringExtra("param");
            if (!TextUtils.isEmpty(code)) {
                mMusicUrl += "&sourcethird=" + code;
                mIsOtherEnter = true;
            }
        }
        EventBusUtil.postFinishActivity();
        Log.e("DD","load url ="+mMusicUrl);
        mWebView.loadUrl(mMusicUrl);
        // This listener only sees keys while the WebView itself has focus. The activity's onKeyUp
        // handles the rest.
        mWebView.setOnKeyListener(new WebViewOnKeyListener());
        mWebView.setWebViewClient(new MyWebViewClient()); // 设置WebViewClient类
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

        });
        WindowManager vm = this.getWindowManager();
        Display defaultDisplay = vm.getDefaultDisplay();
        mScreenWidth = defaultDisplay.getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        initScale();
        mWebManager = new WebApiManager(this, mWebView);
        mWebManager.setInWebView(mWebView);
        mWebManager.setEditText(mEt );
        // Hands mVideoHandler to the API registered as "video". The handler expects msg.obj to be
        // JSON with width, height, top, left and a list of song codes.
        VideoApi api = (VideoApi) mWebManager.getApiByName("video");
        api.setHandler(mVideoHandler);
        // Keeps focus on btn instead of the page. The same call is repeated after page loads,
        // after small-video starts and after mEt is hidden.
        findViewById(R.id.btn).requestFocusFromTouch();
        // Counts consecutive layout passes in which mEt is visible, and any pass with it hidden
        // resets the count. After three visible passes in a row (etVi goes 1, 2, 3 and 3 > 2), mEt
        // is hidden and focus returns to btn.
        findViewById(R.id.root).getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if(mEt.getVisibility() == View.VISIBLE){
                    etVi++;
                }else{
                    etVi = 0;
                }
                if(etVi>2){
                    mEt.setVisibility(View.GONE);
                    findViewById(R.id.btn).requestFocusFromTouch();
                }     
            }
        });
        mTxtVersion.setText("版本号："+DeviceUtils.getVersion(this));
    }

    private String getAuthenticationParams(){
        StringBuilder result = new StringBuilder();
        if(mAuthenticationResponse==null){
            return result.toString();
        }
        if(mAuthenticationResponse!=null&&"0".equals(mAuthenticationResponse.getRESULT())){
            result.append("&result="+mAuthenticationResponse.getRESULT());
            result.append("&clientid="+mAuthenticationResponse.getCLIENTID());
            result.append("&account="+mAuthenticationResponse.getACCOUNT());
            result.append("&usertoken="+mAuthenticationResponse.getUSERTOKEN());
            result.append("&productlist="+mAuthenticationResponse.getPRODUCTLIST());
            result.append("&area="+mAuthenticationResponse.getAREA());
        } else {
            mAuthenticationDialog = new AuthenticationResultDialog(this, mAuthenticationResponse,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mAuthenticationDialog.cancel();
                            ApplicationManager.getInstance().exitApplication(MainActivity.this);
                        }
                    });
            mAuthenticationDialog.show();
        }
        return result.toString();
    }

    @SuppressLint("NewApi")
    private void initScale() {
        // Settings are applied in order, so a later call overrides an earlier one for the same
        // property.
        WebSettings webSettings = mWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 设置支持弹出新窗口（关键）；
        webSettings.setUseWideViewPort(true); // 将图片调整到适合webview的大小
        webSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN); // 支持内容重新布局

        webSettings.setDisplayZoomControls(false); // 隐藏缩放按钮

        webSettings.setJavaScriptEnabled(true); // 支持js；
        webSettings.setAllowFileAccess(true); // 允许访问文件；
        webSettings.setBuiltInZoomControls(true); // 支持缩放,...
        webSettings.setSupportZoom(true); // 支持缩放；
        webSettings.setLoadWithOverviewMode(true);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Maps screen density to the default zoom: 120 gives CLOSE, 160 gives MEDIUM, 213, 240 and
        // 320 give FAR, and any other value gives MEDIUM. A 213 dpi box therefore opens pages at
        // FAR.
        int mDensity = metrics.densityDpi;
        Log.d("maomao", "densityDpi = " + mDensity);
        if (mDensity == 240) {
            webSettings.setDefaultZoom(ZoomDensity.FAR);
        } else if (mDensity == 160) {
            webSettings.setDefaultZoom(ZoomDensity.MEDIUM);// 默认webview的放大比例
        } else if (mDensity == 120) {
            webSettings.setDefaultZoom(ZoomDensity.CLOSE);
        } else if (mDensity == 320) {
            webSettings.setDefaultZoom(ZoomDensity.FAR);
        } else if (mDensity == 213) {
            webSettings.setDefaultZoom(ZoomDensity.FAR);
        } else {
            webSettings.setDefaultZoom(ZoomDensity.MEDIUM);
        }

        // The last layout call wins, so pages are laid out with NARROW_COLUMNS and the
        // SINGLE_COLUMN setting above does not stay in effect.
        webSettings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
    }


    /**
     * Receives key-ups that the focused view did not consume. Arrow, centre, enter and MOVE_END
     * keys become moveDir calls in the page, and enter, centre and MOVE_END all send 'enter'.
     * Handled keys return true. All other keys go to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_DPAD_UP");
            mWebView.loadUrl("javascript:moveDir('up')");
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_DPAD_DOWN");
            mWebView.loadUrl("javascript:moveDir('down')");
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_DPAD_LEFT");
            mWebView.loadUrl("javascript:moveDir('left')");
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_DPAD_RIGHT");
            mWebView.loadUrl("javascript:moveDir('right')");
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_DPAD_CENTER");
            mWebView.loadUrl("javascript:moveDir('enter')");
        } else if (keyCode == KeyEvent.KEYCODE_MOVE_END) {
            Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_MOVE_END");
            mWebView.loadUrl("javascript:moveDir('enter')");
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // mFirctCount is still 0 until the first portal page finishes, so BACK during startup
            // ends the whole process instead of reaching the page.
            if(mFirctCount==0){
                System.exit(0);
            }else{
                Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_MOVE_BACK");

                // Hides the background image before the page handles 'back'.
                if (mIvBG.getVisibility() == View.VISIBLE) {
                    mIvBG.setVisibility(View.GONE);
                }

                mWebView.loadUrl("javascript:moveDir('back')");
            }

        } else {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /**
     * Closes the welcome overlay and clears mIsShowWelcome, so later page loads show progress. It
     * then starts any small video that was waiting and requests the server version. It runs again
     * for every later portal load, so each of those repeats the version request.
     */
    private void startMain() {
        mRlWelcome.setVisibility(View.GONE);
        mHandler.removeMessages(MSG_TIMEOUT);//显示欢迎图片就不算超时
        mIsShowWelcome = false;
        if(mIsWaitPlaySmallVideo){
            playSmallVideo();
            mIsWaitPlaySmallVideo = false;
        }
        checkVersion();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only reacts while the overlay is visible, and each time focus returns the animation
        // restarts and mShowTime is reset. The welcome image slides right by its own measured
        // width while fading from transparent to opaque over SHOW_TIME. fillAfter keeps it in its
        // final position.
        if (hasFocus && mRlWelcome.getVisibility()==View.VISIBLE) {
            mIsShowWelcome = true;
            mShowTime = System.currentTimeMillis();
            int[] loc = new int[2];
            mIvWelcome.getLocationInWindow(loc);
            AnimationSet set = new AnimationSet(true);
            TranslateAnimation t = new TranslateAnimation(0.0f, mIvWelcome.getMeasuredWidth(), 0.0f, 0.0f);
            t.setDuration(SHOW_TIME);
            t.setFillAfter(true);
            AlphaAnimation alp = new AlphaAnimation(0, 1);
            alp.setDuration(SHOW_TIME);
            alp.setFillAfter(true);
            set.addAnimation(t);
            set.addAnimation(alp);
            set.setFillAfter(true);
            mIvWelcome.startAnimation(set);
        }

    }

    /**
     * Number of consecutive global layout passes in which mEt was visible. Only the listener
     * registered in init reads or changes it.
     */
    private int etVi = 0;

    @Override
    public void onBackPressed() {
        // Steps back through WebView history, and finishes the activity once there is nothing left
        // to go back to.
        if(mWebView!=null){
            if (mWebView.canGoBack()) {
                Log.e("DD","goBack");
                mWebView.goBack();
            }else{
                finish();
            }
        } 
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("DD", "onConfiguration");
    }

    final class PlayMusicJavaScript {

        public PlayMusicJavaScript() {

        }
        @SuppressWarnings("unused")
        public void clickOnAndroid() {
            Toast.makeText(getApplicationContext(), "打开页面", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps every navigation inside the WebView and turns "js/" links into native API calls. It
     * also drives the welcome overlay and progress display from page load events.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) { // 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
            // Every navigation starts by hiding and stopping the small video and clearing the
            // error counts. After that, the small video plays again only after a new request to
            // play.
            Log.e("DD", "load url=" + url);
            if (mVideoSmall != null) {
                if (mVideoSmall.getVisibility() == View.VISIBLE) {
                    mVideoSmall.setVisibility(View.GONE);
                    if (mVideoSmall.isPlaying()) {
                        mVideoSmall.pause();
                        mVideoSmall.stopPlayback();
                    }
                }
            }
            mErrorUrl.clear();
            // Returning false lets the WebView load the player page on its own. onResume later
            // steps back off this page.
            if(url.contains("media_player.jsp")){
                return false;
            }

            if (!TextUtils.isEmpty(url)) {
                if (url.indexOf("internal://") == 0) {
                    url = url.substring("internal://".length());
                }
                if (url.startsWith("js")) {
                    url = URLDecoder.decode(url);
                }

                Log.e("DD", "decoder url=" + url);

                // Expected form is js/<api>/<method>/<argument>. When the argument has its own
                // slashes, it is rebuilt from the raw URL. For "js/video/play/a/b", the search
                // starts at 2+5+2 = 9 and finds "play" at 9. The substring from 9+4+1 = 14 gives
                // "a/b". Slashes inside the argument are therefore kept.
                String[] urlJs = url.split("/");
                if (urlJs[0].equals("js")) {
                    if (urlJs.length > 4) {
                        int pIndex = url.indexOf(urlJs[2], urlJs[0].length() + urlJs[1].length() + 2);
                        urlJs[3] = url.substring(pIndex + urlJs[2].length() + 1);
                    }

                    // js/main/click queues the song currently showing in the small video to the
                    // main player. It needs a code list with an entry at mPlaySmallIndex.
                    // Otherwise nothing happens, but the link is still consumed.
                    if ("main".equals(urlJs[1]) && "click".equals(urlJs[2])) {
                        if (mCodeList != null && mCodeList.size() > mPlaySmallIndex) {
                            String code = mCodeList.get(mPlaySmallIndex);
                            VideoApi api = (VideoApi) mWebManager.getApiByName("video");
                            api.addSong("{'isPlay':'true', 'code':'" + code + "'}");
                            mIsMainPlay = true;
                        }
                    } else {

                        // "js/api/method" passes an empty argument. "js/api" with no method calls
                        // nothing but still returns true.
                        if (urlJs.length > 3) {
                            mWebManager.optMether(urlJs[1], urlJs[2], urlJs[3]);
                        } else if (urlJs.length > 2) {
                            mWebManager.optMether(urlJs[1], urlJs[2], "");
                        }
                    }
                    return true;
                }
            }

            // Any other URL is loaded into the same view, so links never open an outside browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) { // 设置程序开始加载这个页面是显示进度条
            super.onPageStarted(view, url, favicon);
            // While the welcome overlay is up, loads run silently behind it.
            if (!mIsShowWelcome) {
                showProgress();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.e("DD","error");
            closeProgress();
            // Registers an ErrorApi built from this view and the failing URL with mWebManager,
            // then replaces the page with the error.html bundled in the app's assets.
            ErrorApi api = new ErrorApi(view, failingUrl);
            mWebManager.addApi(api);
            String url = "file:///android_asset/error.html";
            view.loadUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) { // 在这个事件里面关闭加载的进度条
            super.onPageFinished(view, url);

            closeProgress();
            // Third-party entry runs only once. One second after the load, startMain runs if
            // SHOW_TIME has passed since mShowTime; otherwise it waits out the rest. For example,
            // if the animation started at t and the page finished at t+500, the check runs at
            // t+1500 and finds 1500 ms. It then waits 1500 more, and startMain runs at t+3000.
            // Setting mFirctCount to 10 makes BACK go to the page instead of exiting.
            if(mIsOtherEnter){
                mIsOtherEnter = false;
                mHandler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        long delayed = System.currentTimeMillis()-mShowTime;
                        if(delayed>SHOW_TIME){
                            startMain();
                            mFirctCount = 10;
                        }else{
                            mHandler.postDelayed(new Runnable() {
                                
                                @Override
                                public void run() {
                                    startMain();
                                    mFirctCount = 10;
                                }
                            }, SHOW_TIME-delayed);
                        }
                    }
                }, 1000);
            }else{
                // Only page URLs containing "portal" count here. The first one only raises
                // mFirctCount from 0 to 1 and leaves the overlay up. Each later one schedules
                // startMain with the same one-second and SHOW_TIME timing as the entry path.
                if(url.contains("portal")){
                    if(mFirctCount>0){
                        Log.e("DD", "count="+mFirctCount);
                        mHandler.postDelayed(new Runnable() {
                            
                            @Override
                            public void run() {
                                long delayed = System.currentTimeMillis()-mShowTime;
                                if(delayed>SHOW_TIME){
                                    Log.e("DD", "count enter");
                                    startMain();
                                }else{
                                    mHandler.postDelayed(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            Log.e("DD","delayed");
                                            startMain();
                                        }
                                    }, SHOW_TIME-delayed);
                                }
                            }
                        }, 1000);
                    }else{
                        mFirctCount++;
                        Log.e("DD", "count++,count="+mFirctCount);
                    }
                }
            }

            // Focus goes back to btn after every finished load.
            View v = findViewById(R.id.btn);
            v.requestFocusFromTouch();

        }
    }

    /**
     * Scales a length from a 1280-pixel-wide layout to the real screen width. Because density
     * equals densityDpi/160, those factors cancel and the result is px × widthPixels / 1280,
     * truncated to an int. The arithmetic is all floating point, because pxValue is a float and is
     * evaluated left to right. For example, at 1920 pixels wide and 240 dpi, 100 gives 100/1.5 ×
     * 1920 / 1280 × 240 / 160 = 150.
     */
    public int px2dip(float pxValue){
        DisplayMetrics xyDisplayMetrics = getResources().getDisplayMetrics();
        float density = getResources().getDisplayMetrics().density;
        pxValue = pxValue / density * xyDisplayMetrics.widthPixels/1280*xyDisplayMetrics.densityDpi/160;
        return (int)pxValue;
    }

    private void playSmallVideo() {
        // Plays only when the view exists, the activity is not paused, the overlay is hidden and
        // codes are known. Otherwise it sets mIsWaitPlaySmallVideo so startMain or onResume try
        // again later. The modulo wraps an index past the end, so with 3 codes index 3 becomes 0.
        if (mVideoSmall != null&&!mIsActivityPause&&mRlWelcome.getVisibility()!=View.VISIBLE&&!mCodeList.isEmpty()) {
            Log.e("DD", "playSmall");
            mPlaySmallIndex = mPlaySmallIndex % mCodeList.size();
            mVideoSmall.setVisibility(View.VISIBLE);
            final String code = mCodeList.get(mPlaySmallIndex);
            List<NameValuePair> nameValuepairs = new ArrayList<NameValuePair>();
            nameValuepairs.add(new BasicNameValuePair("songCode",code));
            // Asks the server for the song details. A successful reply carries a JSON "message"
            // string whose "playUrl" gives the stream.
            new HttpComm().postHttp(279, HttpContains.GET_SONG_DETAIL, null, nameValuepairs, new OnHttpPostListener() {

                @Override
                public void onHttpRespondContent(int what, int status, String respond) {
                    try {
                        JSONObject songO = null;
                        JSONObject o = new JSONObject(respond);
                        boolean isSuccess = o.optBoolean("success");
                        if(isSuccess){
                            songO = new JSONObject(o.optString("message"));
                            String url = songO.optString("playUrl");
                            // An empty or rtsp: address becomes "", and then nothing plays and the
                            // index does not advance. A relative path is prefixed with the fixed
                            // media base address.
                            if (TextUtils.isEmpty(url) || url.indexOf("rtsp:") == 0) {
                                url = "";
                            } else if (url.indexOf("http://") != 0) {
                                url = "http://media-host.example/mv/"+songO.optString("playUrl");
                            }

                            // skip songs whose url already failed too often
                            if(mErrorUrl.containsKey(url)&&mErrorUrl.get(url)>5){
                                // Walks forward from the next code and restarts with the first one
                                // whose cached URL is unknown or has 5 or fewer errors. It never
                                // wraps, so reaching the end of the list stops playback.
                                for(;;){
                                    if(mPlaySmallIndex+1<mCodeList.size()){
                                        mPlaySmallIndex = mPlaySmallIndex + 1;
                                        String c = mCodeList.get(mPlaySmallIndex);
                                        String uStr = mSmallVideoUrl.get(c);
                                        if(TextUtils.isEmpty(uStr)){
                                            playSmallVideo();
                                            return;
                                        }else{
                                            if(!mErrorUrl.containsKey(uStr)||mErrorUrl.get(uStr)<=5){
                                                playSmallVideo();
                                                return;
                                            }
                                        }
                                    }else{
                                        return;
                                    }
                                }
                            }
                            if (mVideoSmall != null && mVideoSmall.getVisibility() == View.VISIBLE) {
                                if (!TextUtils.isEmpty(url)) {
                                    mCurPlayUrl = url;
                                    mSmallVideoUrl.put(code, url);
                                    // Counts an error against the current URL. The first three
                                    // errors retry the same code, and playSmallVideo fetches its
                                    // details again. The fourth moves to the next code. Returning
                                    // true marks the error as handled, which keeps MediaPlayer
                                    // from also calling the completion listener.
                                    mVideoSmall.setOnErrorListener(new OnErrorListener() {
                                        @Override
                                        public boolean onError(MediaPlayer mp, int what, int extra) {
                                            Log.e("DD","small error,what="+what+",extra="+extra);
                                            if (!TextUtils.isEmpty(mCurPlayUrl)) {
                                                if (mErrorUrl.containsKey(mCurPlayUrl)) {
                                                    mErrorUrl.put(mCurPlayUrl, mErrorUrl.get(mCurPlayUrl)+1);
                                                }else{
                                                    mErrorUrl.put(mCurPlayUrl, 1);
                                                }
                                            }
                                            if (mErrorUrl.get(mCurPlayUrl)>3) {
                                                playSmallNext();
                                            } else {
                                                playSmallVideo();
                                            }
                                            return true;
                                        }
                                    });
                                    Log.e("DD", "play small url=" + url);
                                    mVideoSmall.setVideoURI(Uri.parse(url));
                                    mVideoSmall.start();
                                    findViewById(R.id.btn).requestFocusFromTouch();
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                }

                @Override
                public void onException(int what, Exception exception) {
                }
            });
            // Registered at once, before the detail reply arrives. When playback ends, the next
            // code plays.
            mVideoSmall.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playSmallNext();
                }
            });
        }else{
            Log.e("DD", "no play small");
            mIsWaitPlaySmallVideo = true;
        }
    }

    private void playSmallNext() {
        // The index grows without an upper bound, and playSmallVideo wraps it by the list size.
        mPlaySmallIndex++;
        playSmallVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaving the activity from the player page and coming back steps the WebView back to the
        // page before it.
        if (mWebView != null && !TextUtils.isEmpty(mWebView.getUrl())&&mWebView.getUrl().contains("media_player.jsp")) {
            mWebView.goBack();
        }
        // This runs while mIsActivityPause is still true, so playSmallVideo only sets the wait
        // flag. The block below then sees the flag and retries one second later, after the pause
        // flag has been cleared.
        if(mIsMainPlay){
            playSmallVideo();
        }
        mIsMainPlay = false;
        mIsActivityPause = false;
        if(mIsWaitPlaySmallVideo){
            mHandler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    playSmallVideo();   
                }
            }, 1000);
            
        }
        mIsWaitPlaySmallVideo = false;
    }

    @Override
    protected void onStop() {
        Log.e("DD","stop");
        // Only the flag is set here, so playSmallVideo stops starting new clips. A clip that is
        // already playing is not stopped here.
        mIsActivityPause = true;
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.e("DD","pause");
        mIsActivityPause = true;
        super.onPause();
    }

    /**
     * Extracts the hardware address from the busybox ifconfig line that contains "HWaddr". It
     * takes the text after that word, drops the final character, lowercases the result if it is
     * longer than one character, and trims it. The result is "" when no such line exists or the
     * command fails, and init then falls back to the device id.
     */
    public String getMacAddress() {
        String mac = callCmd("busybox ifconfig", "HWaddr");

        if (mac == null) {
            return "";
        }
        if (mac.length() > 0 && mac.contains("HWaddr")) {
            String Mac = mac.substring(mac.indexOf("HWaddr") + 6, mac.length() - 1);
            if (Mac.length() > 1) {
                mac = Mac.toLowerCase();
            }
        }

        return mac.trim();
    }

    class WebChromeClienta extends WebChromeClient {
    }


    /**
     * Runs the command and reads its output line by line until a line contains filter. Lines
     * before the match are only logged. It returns the first matching line, null when the output
     * ends without a match, or "" if anything throws.
     */
    public String callCmd(String cmd, String filter) {
        String result = "";
        String line = "";
        try {
            Process proc = Runtime.getRuntime().exec(cmd);
            InputStreamReader is = new InputStreamReader(proc.getInputStream());
            BufferedReader br = new BufferedReader(is);
            while ((line = br.readLine()) != null && line.contains(filter) == false) {
                Log.i("test", "line: " + line);
            }
            br.close();
            proc.destroy();
            result = line;
            Log.i("test", "result: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Handles key-downs while the WebView has focus. Arrows, MOVE_END and BACK become moveDir
     * calls and are consumed, with MOVE_END sending 'enter'. BACK here always goes to the page,
     * whatever the value of mFirctCount. Centre and enter, and every key-up, return false and fall
     * through to the default handling.
     */
    private class WebViewOnKeyListener implements OnKeyListener {
        @Override
        public boolean onKey(View v, int keycode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keycode == KeyEvent.KEYCODE_DPAD_UP) {
                    Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_DPAD_UP");
                    mWebView.loadUrl("javascript:moveDir('up')");
                    return true;
                } else if (keycode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_DPAD_DOWN");
                    mWebView.loadUrl("javascript:moveDir('down')");
                    return true;
                } else if (keycode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_DPAD_LEFT");
                    mWebView.loadUrl("javascript:moveDir('left')");
                    return true;
                } else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_DPAD_RIGHT");
                    mWebView.loadUrl("javascript:moveDir('right')");
                    return true;
                } else if (keycode == KeyEvent.KEYCODE_MOVE_END) {
                    Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_MOVE_END");
                    mWebView.loadUrl("javascript:moveDir('enter')");
                    return true;
                } else if (keycode == KeyEvent.KEYCODE_BACK) {
                    Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_MOVE_BACK");
                    mWebView.loadUrl("javascript:moveDir('back')");
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Positions the small video and loads its code list from JSON in msg.obj. Missing numbers read
     * as 0, and the code list is replaced while the index is kept. The size is padded by 6 and 10
     * before px2dip scaling. On a 1920-pixel screen, width 400 and height 300 give 609 by 465.
     * Playback starts only when the width is at least 30; narrower messages just move or resize
     * the view.
     */
    private Handler mVideoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                try {
                    JSONObject json = new JSONObject(String.valueOf(msg.obj));
                    int w = json.optInt("width");
                    int h = json.optInt("height");
                    int top = json.optInt("top");
                    int left = json.optInt("left");
                    JSONArray list = json.optJSONArray("list");
                    mCodeList = new ArrayList<String>();
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            mCodeList.add(list.optString(i));
                        }
                    }
                    LayoutParams lp = new LayoutParams(px2dip(w+6), px2dip(h+10));
                    lp.leftMargin = px2dip(left);
                    lp.topMargin = px2dip(top);
                    mVideoSmall.setLayoutParams(lp);
                    if(w>=30){
                        playSmallVideo();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /*************** 版本更新 start *******************/
    private AppFileDownUtils downUtils;
    /**
     * Progress dialog for the APK download. It is replaced on each showDownProgress call and set
     * to null when hidden.
     */
    private ProgressDialog m_dialogProgress;
    private AlertDialog updateDialog;

    private void checkVersion() {
        // Compares the server's "version" with the installed one as plain strings. Any difference
        // shows the update dialog, including a missing field, which reads as "".
        new HttpComm().getHttp(3333, HttpContains.GET_VERSION, null, "", new OnHttpPostListener() {

            @Override
            public void onHttpRespondContent(int what, int status, String respond) {
                Log.e("DD", "sss=" + respond);
                try {
                    JSONObject o = new JSONObject(respond);
                    String version = o.optString("version");
                    String url = o.optString("downloadURL");
                    if (!TextUtils.equals(version, DeviceUtils.getVersion(MainActivity.this))) {
                        showUpdateDialog(version, url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }
            }

            @Override
            public void onException(int what, Exception exception) {
            }
        });
    }

    private void showUpdateDialog(String version, final String downUrl) {
        Builder builder = new AlertDialog.Builder(this);
        // "Download" starts updateVersion with the server URL and "Cancel" only closes the dialog.
        // Each call replaces updateDialog.
        updateDialog = builder.setTitle("有新版本更新：V" + version).setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateVersion(downUrl);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogDismiss();
            }
        }).create();
        if (!isFinishing()) {
            updateDialog.show();
        }
    }

    private void dialogDismiss() {
        // Does nothing while the activity is finishing or when no dialog is showing.
        if (isFinishing()) {
            return;
        }
        if (updateDialog != null) {
            if (updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
        }
    }

    /** 更新应用 */
    private void updateVersion(String downUrl) {
        // An empty URL, or the literal string "null", ends the update silently.
        if(TextUtils.isEmpty(downUrl)||downUrl.equals("null")){
            return;
        }
        // 31457280 bytes is 30 × 1024 × 1024, the 30 MB the message refers to.
        if (CommUtils.getAvailableInternalMemorySize() < 31457280L) {
            CommonUI.showMessage(MainActivity.this, "您的内部存储空间小于30M，请及时清理！");
            return;
        }

        dialogDismiss();

        showDownProgress();
        Uri uri = Uri.parse(downUrl);
        // The saved file name comes from the URL's last path segment, with ".apk" added if it is
        // missing. For example, a path ending in /files/client saves as client.apk. A URL with no
        // path segment uses ottweb.apk.
        String segmetUrl = uri.getLastPathSegment();
        if (TextUtils.isEmpty(segmetUrl)) {
            segmetUrl = "ottweb.apk";
        } else {
            if (!segmetUrl.endsWith(".apk")) {
                segmetUrl = segmetUrl + ".apk";
            }
        }
        downUtils = new AppFileDownUtils(MainActivity.this, mDownHandler, downUrl, segmetUrl);
        downUtils.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("OrderHelper","unbindService");
    }

    /**
     * Receives download events as message codes. Code 1 carries progress in arg1, and 0 is
     * ignored. Code 2 carries the saved file name, code 3 hides the progress dialog, and all other
     * codes are ignored.
     */
    Handler mDownHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.arg1 != 0) {
                        onProgressChange(msg.arg1);
                    }
                    break;

                case 2:
                    String filepath = msg.obj.toString();

                    if (filepath != null && !"".equals(filepath)) {
                        // The name is resolved in the app's private files directory. The install
                        // intent is sent only if that file exists and is signed like this app.
                        File f = getFileStreamPath(filepath);

                        Log.v("Storage", f.getAbsolutePath());

                        if (f.exists() == false || !hasMatchingSignature(f)) {
                            hideProgress();
                            CommonUI.showMessage(MainActivity.this, "更新失败,请退出重试...");
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // NEW_TASK lets the package installer start in its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                        MainActivity.this.startActivity(intent);
                        hideProgress();
                    } else {
                        hideProgress();
                        CommonUI.showMessage(MainActivity.this, "更新失败,请退出重试...");
                    }

                    break;

                case 3:
                    hideProgress();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Accepts the archive only if it declares this app's package name and its signature array
     * equals the installed one. Arrays.equals compares element by element and in order. Missing
     * package info, missing signatures or any exception gives false.
     */
    private boolean hasMatchingSignature(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed == null || installed.signatures == null) {
                return false;
            }
            if (!getPackageName().equals(archive.packageName)) {
                return false;
            }
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** 显示进度条 */
    public void showDownProgress() {
        // Shows a horizontal 0-100 progress dialog that the user cannot cancel. It is built but
        // not shown if the activity is already finishing.
        m_dialogProgress = new ProgressDialog(this);
        m_dialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_dialogProgress.setTitle("更新版本");
        m_dialogProgress.setMessage("正在为您更新,请稍后...");
        m_dialogProgress.setMax(100);
        m_dialogProgress.setProgress(0);
        m_dialogProgress.setIndeterminate(false);
        m_dialogProgress.setCancelable(false);
        if (!isFinishing()) {
            m_dialogProgress.show();
        }
    }

    /** 隐藏进度条 */
    public void hideProgress() {
        // Clearing the field also makes onProgressChange ignore any progress messages that arrive
        // afterwards.
        if (m_dialogProgress != null) {
            m_dialogProgress.dismiss();
            m_dialogProgress = null;
        }
    }

    /** 更新进度条 */
    @SuppressWarnings("deprecation")
    public void onProgressChange(int position) {
        // Updates only a dialog that is currently showing. The position is used directly as a
        // value out of 100.
        if (m_dialogProgress != null && m_dialogProgress.isShowing()) {
            m_dialogProgress.setMax(100);
            m_dialogProgress.setProgress(position);
        }
    }

    /*************** 版本更新 end *******************/
}
