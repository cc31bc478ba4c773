/*
 * Stand-in for the Sina Weibo SDK, which no registry serves: only the members this app calls. It
 * logs what it is handed and answers through the given listener on the main thread as a client
 * that accepts.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    public final String appKey;
    public final String redirectUrl;
    public final String scope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }
}
