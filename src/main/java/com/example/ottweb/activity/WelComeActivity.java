/*
 * Launch screen that binds the plugin service through OrderHelper's shared connection, then starts
 * MainActivity, forwarding the 'param' string extra from its own launch intent. It finishes itself
 * when a 'finish_activity' string-tag event arrives over EventBus, and unbinds the service in
 * onDestroy.
 */
package com.example.ottweb.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.ottweb.MainActivity;
import com.example.ottweb.R;
import com.example.ottweb.entity.EventBusBaseEntry;
import com.example.ottweb.entity.EventBusStringTagEntry;
import com.example.ottweb.utils.OrderHelper;

public class WelComeActivity extends BaseActivity {
	public static int WINDOW_WIDTH;
	public static int WINDOW_HEIGHT;
	private final String TAG = "WelcomeActivity";
	private RelativeLayout fatherLayout;
	private TextView versionName;

	/**
	 * Handler with no message handling, used only to post the gotoHome runnable.
	 */
	private Handler mHandler = new Handler() {

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		// The same OrderHelper connection object is passed to unbindService in onDestroy, which
		// needs that exact instance.
		bindService(new Intent(
				"com.ott.plugin.service.IMyService"), 
				OrderHelper.getInstance().getServiceConnection(), BIND_AUTO_CREATE);
		// A delay of 0 still defers gotoHome until onCreate has returned, through the main
		// thread's message queue.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				gotoHome();
			}
		}, 0);

	}

	private void gotoHome() {
		Log.e("DD","goHome");
		Intent i = getIntent();
		Intent r = new Intent(this, MainActivity.class);
		if(i!=null){
			// getStringExtra returns null when the extra is absent, so 'param' may be forwarded as
			// null.
			r.putExtra("param", i.getStringExtra("param"));
		}
		startActivity(r);
	}


	/**
	 * 得到应用版本名字
	 * 
	 * @return
	 */
	protected String getVersionName() {
		// Stays null, and is returned as null, if the package lookup fails.
		String version = null;
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = getPackageManager();
			// getPackageName()是你当前类的包名，0代表是获取版本信息
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			version = packInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	@Override
	public void onEventMainThread(EventBusBaseEntry entry) {
		if (entry instanceof EventBusStringTagEntry) {
			EventBusStringTagEntry tagEntry = (EventBusStringTagEntry) entry;
			String tag = tagEntry.getTag();
			// Any other tag or entry type is ignored.
			if ("finish_activity".equals(tag)) {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		android.util.Log.d("OrderHelper", "unbindService");
		unbindService(OrderHelper.getInstance().getServiceConnection());
	}
}
