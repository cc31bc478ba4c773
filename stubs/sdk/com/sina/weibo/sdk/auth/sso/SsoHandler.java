/*
 * Stand-in for the Sina Weibo SDK, which no registry serves: only the members this app calls. It
 * logs what it is handed and answers through the given listener on the main thread as a client
 * that accepts.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
    private final AuthInfo mAuthInfo;
    private WeiboAuthListener mListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mAuthInfo = authInfo;
    }

    /**
     * Signs in at once with a locally made token valid for a day.
     */
    public void authorize(WeiboAuthListener listener) {
        mListener = listener;
        Log.i("SinaStandIn", "authorize appKey=" + mAuthInfo.appKey);
        final Bundle values = new Bundle();
        values.putString("access_token", "local-" + System.currentTimeMillis());
        values.putString("expires_in", "86400");
        values.putString("uid", "local-uid");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onComplete(values);
            }
        });
    }

    /**
     * An activity result with extras after authorize hands them to its listener.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (mListener != null && data != null && data.getExtras() != null) {
            mListener.onComplete(data.getExtras());
        }
    }
}
