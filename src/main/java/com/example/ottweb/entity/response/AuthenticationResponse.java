/*
 * Authentication fields exposed only through getters. There is no constructor or setter, so values
 * arrive by reflection-based filling, and each getter returns null until then.
 */
package com.example.ottweb.entity.response;

/**
 * 鉴权结果
 */
public class AuthenticationResponse {
    private String RESULT;
    private String CLIENTID;
    private String ACCOUNT;
    private String USERTOKEN;
    private String PRODUCTLIST;
    private String AREA;

    public String getRESULT() {
        return RESULT;
    }

    public String getCLIENTID() {
        return CLIENTID;
    }

    public String getACCOUNT() {
        return ACCOUNT;
    }

    public String getUSERTOKEN() {
        return USERTOKEN;
    }

    public String getPRODUCTLIST() {
        return PRODUCTLIST;
    }

    public String getAREA() {
        return AREA;
    }
}
