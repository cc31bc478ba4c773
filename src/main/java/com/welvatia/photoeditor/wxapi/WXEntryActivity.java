/*
 * Hands each intent it receives to the application's WeChat API, which answers through onReq or
 * onResp. The activity finishes at once when the API is missing or doesn't handle the intent, and
 * after either callback.
 */
package com.welvatia.photoeditor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.welvatia.photoeditor.PEApplication;

/**
 * WeChat answers a share through this activity; the answer goes on to the ShareLayout that
 * registered itself as PEApplication.mWeiXinCallBack.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private PEApplication mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (PEApplication) getApplication();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the one being handled.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (mApp.mWeChatApi == null || !mApp.mWeChatApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only the error code is passed on; with no callback registered the answer is dropped.
        if (mApp.mWeiXinCallBack != null) {
            mApp.mWeiXinCallBack.weixinOnResp(resp.errCode);
        }
        finish();
    }
}
