/*
 * Stand-in for the Tencent open SDK (QQ, QZone, Tencent Weibo), which no registry serves: only the
 * members this app calls. It logs what it is handed and answers through the given listener on the
 * main thread as a client that accepts.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private final String mAppId;
    private String mAccessToken;
    private long mExpiresAt;
    private String mOpenId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * Completes listener on the main thread, as the SDK answers after its own screens.
     */
    public static void answer(final IUiListener listener, final JSONObject response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }

    public static JSONObject ok() {
        try {
            return new JSONObject().put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Log.i("TencentStandIn", "shareToQQ cflag=" + params.getInt("cflag") + " imageLocalUrl="
                + params.getString("imageLocalUrl"));
        answer(listener, ok());
    }

    /**
     * Logs in at once with a locally made session valid for a day.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        Log.i("TencentStandIn", "login scope=" + scope);
        try {
            answer(listener, new JSONObject().put("access_token", "local-" + System.currentTimeMillis())
                    .put("expires_in", "86400").put("openid", "local-openid").put("ret", 0));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }

    public boolean isSessionValid() {
        return mAccessToken != null && mOpenId != null && System.currentTimeMillis() < mExpiresAt;
    }

    public void setAccessToken(String token, String expiresInSeconds) {
        mAccessToken = token;
        mExpiresAt = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public QQToken getQQToken() {
        return new QQToken(mAppId, mAccessToken, mOpenId);
    }

    /**
     * An activity result carrying a "response" extra (JSON text) completes the listener.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (data == null || data.getStringExtra("response") == null) {
            return false;
        }
        try {
            listener.onComplete(new JSONObject(data.getStringExtra("response")));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad response", e.getMessage()));
        }
        return true;
    }
}
