/*
 * Stand-in for the WeChat SDK, which no registry serves: only the members this app calls. It logs
 * what it is handed and answers as a client that accepts.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    /**
     * Turns an answer intent (extras errCode, errStr, transaction) into a BaseResp for handler.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
