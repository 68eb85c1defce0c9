package com.example.ottweb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.example.ottweb.R;
import com.example.ottweb.webapi.WebApiManager;

public class WebPopupWindow extends PopupWindow {
	private Activity mContext;
	/**
	 * Gets focus each time the popup is shown, so remote keys reach its listener rather than the
	 * page.
	 */
	private Button mBtnFocus;
	/**
	 * Null until setWebManager is called; MyWebViewClient dereferences it for every js/ URL with
	 * at least three parts.
	 */
	private WebApiManager mWebManager;
	private WebView mWebView;
	/**
	 * Loading indicator, visible from onPageStarted until onPageFinished.
	 */
	private ProgressBar mPb;

	public WebPopupWindow(Activity context) {
		this.mContext = context;
		View contentView = View.inflate(mContext, R.layout.popupwindow_web,
				null);
		mPb = (ProgressBar) contentView.findViewById(R.id.pb);
		mWebView = (WebView) contentView.findViewById(R.id.webview);
		// initScale reads the display metrics of mContext, so mContext must already be assigned.
		initScale();
		mBtnFocus = (Button) contentView.findViewById(R.id.btn_focus);
		this.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimBottom);
		// ColorDrawable(0) is fully transparent, so only the page content is seen.
		ColorDrawable dw = new ColorDrawable(0);
		this.setBackgroundDrawable(dw);

		configWeb();
		this.setContentView(contentView);

		mBtnFocus.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is translated; the matching ACTION_UP falls through to return
				// false.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// 按下
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_DPAD_UP");
					    mWebView.loadUrl("javascript:moveDir('up')");
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_DPAD_DOWN");
						mWebView.loadUrl("javascript:moveDir('down')");
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_DPAD_LEFT");
						mWebView.loadUrl("javascript:moveDir('left')");
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_DPAD_RIGHT");
						mWebView.loadUrl("javascript:moveDir('right')");
						return true;
					}else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
							|| keyCode == KeyEvent.KEYCODE_ENTER) {
						 Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_DPAD_CENTER");
						 mWebView.loadUrl("javascript:moveDir('enter')");
						 return true;
					}
					else if (keyCode == KeyEvent.KEYCODE_MOVE_END) {
						 Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_MOVE_END");
						 mWebView.loadUrl("javascript:moveDir('enter')");
						 return true;
					}
					else if (keyCode == KeyEvent.KEYCODE_BACK) {
						 Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_MOVE_BACK");
						 mWebView.loadUrl("javascript:moveDir('back')");
						 return true;
					}
				}
				// Other keys, and every key-up, return false so default handling continues.
				return false;
			}

		});

		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {

				// Loading a local page on dismiss replaces the previous page before the next
				// showUrl.
				if (mWebView != null)
					mWebView.loadUrl("file:///android_asset/default.html");
			
			}

		});

	}

	/**
	 * 配置WebView，加载网页调用
	 */

	@SuppressLint("SetJavaScriptEnabled")
	private void configWeb() {
		// 设置支持Javascript
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Used when the WebView itself has focus; unlike the button listener it has no DPAD_CENTER
		// or ENTER case, so those keys get WebView's default handling.
		mWebView.setOnKeyListener(new WebViewOnKeyListener());
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setBackgroundColor(Color.TRANSPARENT);

	}

	/**
	 * 对webapi进行配置，为web做api提供服务
	 * 
	 * @param webManager
	 */
	public void setWebManager(WebApiManager webManager) {
		// The manager receives the WebView so it can answer into the page; webManager must be
		// non-null, as it is dereferenced here.
		this.mWebManager = webManager;
		this.mWebManager.setInWebView(mWebView);
	}

	public WebView getWebView() {
		return mWebView;
	}

	/**
	 * 在固定位置显示Url,使用了popwindow
	 * 
	 * @param url
	 */
	public void showUrl(String url, View parent) {
		// The load starts before the popup appears; showAtLocation then moves focus to mBtnFocus.
		mWebView.loadUrl(url);
		showAtLocation(parent, Gravity.CENTER, 0, 0);
		
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		// Focus on the button routes D-pad keys through its listener instead of the WebView's.
		mBtnFocus.requestFocus();
		
	}

	private class WebViewOnKeyListener implements OnKeyListener {
		// 网页所有按键消息，包括事件，到这个方法里做分发

		@Override
		public boolean onKey(View v, int keycode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// 按下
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
				} 
				else if (keycode == KeyEvent.KEYCODE_MOVE_END) {
					 Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_MOVE_END");
					 	 mWebView.loadUrl("javascript:moveDir('enter')");
					 return true;
				}
				else if (keycode == KeyEvent.KEYCODE_BACK) {
					 Log.v("setOnKeyListener", "setOnKeyListener is : KEYCODE_MOVE_BACK");
					 	 mWebView.loadUrl("javascript:moveDir('back')");
					 return true;
				}
			}
			return false;
		}

	}

	/**
	 * 添加MyWebViewClient，来处理Url的重定向显示问题
	 * 

	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("DD", "load url=" + url);
			// An empty URL returns false and is left to the WebView.
			if (TextUtils.isEmpty(url)) {
				return false;
			}
			if (url.indexOf("internal://") == 0) {
				url = url.substring("internal://".length());
			}
			// 形如 js/<id>/<方法>/<参数> 的地址交给WebApiManager处理
			String[] urlArr = url.split("/");
			if (urlArr[0].equals("js")) {
				if (urlArr.length > 4) {
					// Rebuilds the argument as everything after js/<id>/<method>/, keeping its
					// slashes: for js/7/play/a/b the search for play starts at 2+1+2=5, finds it
					// at 5, and 5+4+1=10 gives a/b.
					urlArr[3] = url.substring(url.indexOf(urlArr[2], urlArr[0].length() + urlArr[1].length() + 2)
							+ urlArr[2].length() + 1);
				}
				// Four or more parts call optMether with the argument, exactly three call it with
				// an empty argument, and js or js/<id> alone are consumed without a call.
				if (urlArr.length > 3) {
					mWebManager.optMether(urlArr[1], urlArr[2], urlArr[3]);
					return true;
				} else if (urlArr.length > 2) {
					mWebManager.optMether(urlArr[1], urlArr[2], "");
				}

				return true;
			} else {
				// Any URL not starting with js is loaded normally by the WebView.
				return false;
			}

		}

		/**
		 * Start time of the current load, used only for the duration logged in onPageFinished.
		 */
		long time;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			time = System.currentTimeMillis();
			Log.e("DD", "start");
			mPb.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.e("DD", "finish,time="+(System.currentTimeMillis()-time)+",load url=" + url);
			mPb.setVisibility(View.GONE);
		}

	}

	@SuppressLint("NewApi")
	private void initScale() {
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUseWideViewPort(true);

		// This SINGLE_COLUMN setting is overridden by NARROW_COLUMNS at the end of the method.
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// Built-in zoom is enabled below, but its on-screen controls stay hidden.
		webSettings.setDisplayZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);

		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		// Wide viewport with overview mode lets a page wider than the screen be zoomed out to fit.
		webSettings.setLoadWithOverviewMode(true);

		// 按屏幕密度选择默认缩放
		DisplayMetrics metrics = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int mDensity = metrics.densityDpi;
		Log.d("zoomtrace", "densityDpi = " + mDensity);
		// Maps screen density to default zoom: 120 dpi gives CLOSE, 160 gives MEDIUM, 213, 240 and
		// 320 give FAR, and any other density gives MEDIUM.
		if (mDensity == 240)

		{
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

		} else if (mDensity == 160)

		{
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		} else if (mDensity == 120)

		{
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		} else if (mDensity == 320)

		{
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		} else if (mDensity == 213)

		{
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		} else

		{
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		}
		// Set last, so NARROW_COLUMNS is the layout algorithm that takes effect.
		webSettings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);

	}

}
