/*
 * Singleton exposing a ServiceConnection for the song-ordering service. The binder is stored on
 * connect and cleared on disconnect, so it stays null until the system calls back.
 */
package com.example.ottweb.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * 点歌插件服务的连接；服务可能一直不应答，此时binder为null
 */
public class OrderHelper {
    private static OrderHelper sInstance;
    private IBinder mBinder;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Logging the component name shows whether the service ever connected.
            Log.d("OrderHelper", "connected " + name);
            mBinder = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
        }
    };

    public static synchronized OrderHelper getInstance() {
        if (sInstance == null) {
            sInstance = new OrderHelper();
        }
        return sInstance;
    }

    public ServiceConnection getServiceConnection() {
        return mConnection;
    }
}
