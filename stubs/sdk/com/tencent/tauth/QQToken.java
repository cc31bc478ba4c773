/*
 * Stand-in for the Tencent open SDK (QQ, QZone, Tencent Weibo), which no registry serves: only the
 * members this app calls. It logs what it is handed and answers through the given listener on the
 * main thread as a client that accepts.
 */
package com.tencent.tauth;

public class QQToken {
    public final String appId;
    public final String accessToken;
    public final String openId;

    QQToken(String appId, String accessToken, String openId) {
        this.appId = appId;
        this.accessToken = accessToken;
        this.openId = openId;
    }
}
