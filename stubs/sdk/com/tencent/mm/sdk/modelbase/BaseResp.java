/*
 * Stand-in for the WeChat SDK, which no registry serves: only the members this app calls. It logs
 * what it is handed and answers as a client that accepts.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;
    public String errStr;
    public String transaction;
}
