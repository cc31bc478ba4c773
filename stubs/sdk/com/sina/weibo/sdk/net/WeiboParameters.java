/*
 * Stand-in for the Sina Weibo SDK, which no registry serves: only the members this app calls. It
 * logs what it is handed and answers through the given listener on the main thread as a client
 * that accepts.
 */
package com.sina.weibo.sdk.net;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
    private final String mAppKey;
    private final LinkedHashMap<String, Object> mParams = new LinkedHashMap<String, Object>();

    public WeiboParameters(String appKey) {
        mAppKey = appKey;
    }

    public void put(String key, String value) {
        mParams.put(key, value);
    }

    public void put(String key, Bitmap value) {
        mParams.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("appKey=" + mAppKey);
        for (Map.Entry<String, Object> e : mParams.entrySet()) {
            Object v = e.getValue();
            sb.append(' ').append(e.getKey()).append('=').append(v instanceof Bitmap
                    ? "bitmap " + ((Bitmap) v).getWidth() + "x" + ((Bitmap) v).getHeight() : v);
        }
        return sb.toString();
    }
}
