/*
 * Holds the fixed name each subclass passes in; getName returns it.
 */
package com.example.ottweb.webapi;

/**
 * 网页可调用的api：页面以 internal://js/名字/方法/参数 调用其public方法(String)
 */
public abstract class BaseApi {
    private final String mName;

    protected BaseApi(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
