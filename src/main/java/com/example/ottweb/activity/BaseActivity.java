/*
 * Base activity that registers each instance with ApplicationManager in onCreate and removes it in
 * onDestroy, subscribes it to the default EventBus for the same span, and gives subclasses a short
 * Toast helper and a progress dialog helper.
 */
package com.example.ottweb.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.example.ottweb.R;
import com.example.ottweb.entity.EventBusBaseEntry;
import com.example.ottweb.utils.ApplicationManager;
import com.example.ottweb.view.ComProgressDialog;

import de.greenrobot.event.EventBus;

/**
 * 基础Activity：进度框、Toast及EventBus注册
 */
public class BaseActivity extends Activity {

	private ProgressDialog mProgressDialog;

	private ComProgressDialog mComProgressDialog;

	public void showToast(String info) {
		Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationManager.getInstance().pushActivity(this);
		// Guarded so a second registration of the same instance is skipped.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
		
	}

	public void showProgress() {
		// After closeProgress the old dialog is no longer showing, so the check below builds a new
		// ComProgressDialog on every call and at most one is visible.
		closeProgress();
		if (mComProgressDialog == null || !mComProgressDialog.isShowing()) {
			mComProgressDialog = new ComProgressDialog(this, R.style.dialog);
		}

		// A dialog is not shown while the activity is finishing, because its window is going away.
		if (!isFinishing()) {
			mComProgressDialog.show();
		}
	}

	public void closeProgress() {
		if (mComProgressDialog != null && mComProgressDialog.isShowing()) {
			mComProgressDialog.dismiss();
		}
	}

	/**
	 * Empty default that subclasses override to receive EventBusBaseEntry events on the main
	 * thread; it also gives every subclass an onEvent method for the register call in onCreate.
	 */
	public void onEventMainThread(EventBusBaseEntry entry) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ApplicationManager.getInstance().finishActivity(this);
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
	}

}
