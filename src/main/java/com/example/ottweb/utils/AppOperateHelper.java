/*
 * Singleton that holds the binder of a bound market service. The caller passes
 * getServiceConnection to bindService; the connection stores the binder on connect and clears it
 * on disconnect.
 */
package com.example.ottweb.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 应用市场服务的客户端。本项目没有市场的接口定义，所以只保存binder：
 * 检查更新总是答无更新，操作结果总是为空。
 */
public class AppOperateHelper {
    private static AppOperateHelper sInstance;
    private IBinder mBinder;

    /**
     * There is one connection object per instance, so the object given to bindService is the same
     * one unbindService needs.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
        }
    };

    public static synchronized AppOperateHelper getInstance() {
        if (sInstance == null) {
            sInstance = new AppOperateHelper();
        }
        return sInstance;
    }

    public ServiceConnection getServiceConnection() {
        return mConnection;
    }

    public boolean appUpdateCheck() {
        return false;
    }

    public String appOperate() {
        return null;
    }
}
