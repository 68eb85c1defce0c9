/*
 * Posts an event tagged finish_activity on the default EventBus to its subscribers.
 */
package com.example.ottweb.entity;

import de.greenrobot.event.EventBus;

public class EventBusUtil {

    /** 通知欢迎页关闭 */
    public static void postFinishActivity() {
        EventBus.getDefault().post(new EventBusStringTagEntry("finish_activity"));
    }
}
