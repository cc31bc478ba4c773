/*
 * Stand-in for the WeChat SDK, which no registry serves: only the members this app calls. It logs
 * what it is handed and answers as a client that accepts.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXImageObject {
    public final int width;
    public final int height;

    public WXImageObject(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    @Override
    public String toString() {
        return "image=" + width + "x" + height;
    }
}
