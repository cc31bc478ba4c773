/*
 * Stand-in for the WeChat SDK, which no registry serves: only the members this app calls. It logs
 * what it is handed and answers as a client that accepts.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Builds an IWXAPI that only logs its calls and reports success, without contacting WeChat.
 */
public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                Log.i("WeChatStandIn", "registerApp " + id);
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                // Always true in this stub, unlike WeChat's SDK, which checks whether the WeChat
                // app is installed.
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Log.i("WeChatStandIn", "sendReq " + req);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("errCode")) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_OK);
                resp.errStr = intent.getStringExtra("errStr");
                resp.transaction = intent.getStringExtra("transaction");
                Log.i("WeChatStandIn", "handleIntent errCode=" + resp.errCode);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
