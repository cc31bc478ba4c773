/*
 * Stand-in for the Tencent open SDK (QQ, QZone, Tencent Weibo), which no registry serves: only the
 * members this app calls. It logs what it is handed and answers through the given listener on the
 * main thread as a client that accepts.
 */
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
