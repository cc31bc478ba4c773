/*
 * Stand-in for the Sina Weibo SDK, which no registry serves: only the members this app calls. It
 * logs what it is handed and answers through the given listener on the main thread as a client
 * that accepts.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onCancel();

    void onWeiboException(WeiboException e);
}
