/*
 * Stand-in for the Tencent open SDK (QQ, QZone, Tencent Weibo), which no registry serves: only the
 * members this app calls. It logs what it is handed and answers through the given listener on the
 * main thread as a client that accepts.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
