/*
 * Stand-in for the WeChat SDK, which no registry serves: only the members this app calls. It logs
 * what it is handed and answers as a client that accepts.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
