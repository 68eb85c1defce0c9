/*
 * Event carrying a string tag, fixed at construction, that subscribers compare to tell messages
 * apart.
 */
package com.example.ottweb.entity;

/**
 * 以字符串标记区分的EventBus消息
 */
public class EventBusStringTagEntry extends EventBusBaseEntry {
    private final String mTag;

    public EventBusStringTagEntry(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }
}
