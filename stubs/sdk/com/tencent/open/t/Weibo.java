/*
 * Stand-in for the Tencent open SDK (QQ, QZone, Tencent Weibo), which no registry serves: only the
 * members this app calls. It logs what it is handed and answers through the given listener on the
 * main thread as a client that accepts.
 */
package com.tencent.open.t;

import android.content.Context;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.QQToken;
import com.tencent.tauth.Tencent;

public class Weibo {
    private final QQToken mToken;

    public Weibo(Context context, QQToken token) {
        mToken = token;
    }

    public void sendPicText(String text, String picturePath, final IUiListener listener) {
        Log.i("TencentStandIn", "sendPicText openid=" + mToken.openId + " text=" + text + " pic=" + picturePath);
        Tencent.answer(listener, Tencent.ok());
    }
}
