/*
 * Stand-in for the Sina Weibo SDK, which no registry serves: only the members this app calls. It
 * logs what it is handed and answers through the given listener on the main thread as a client
 * that accepts.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {
    private String mToken;
    private String mPhoneNum;
    private long mExpiresTime;

    /**
     * Reads access_token, expires_in (seconds from now) and phone_num.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.mToken = values.getString("access_token");
        token.mPhoneNum = values.getString("phone_num", "");
        String expiresIn = values.getString("expires_in");
        if (expiresIn != null) {
            token.mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
        }
        return token;
    }

    public String getToken() {
        return mToken;
    }

    public String getPhoneNum() {
        return mPhoneNum;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }

    public boolean isSessionValid() {
        return mToken != null && mToken.length() > 0 && mExpiresTime > System.currentTimeMillis();
    }
}
