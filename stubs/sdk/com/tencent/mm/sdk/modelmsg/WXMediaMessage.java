/*
 * Stand-in for the WeChat SDK, which no registry serves: only the members this app calls. It logs
 * what it is handed and answers as a client that accepts.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {
    public WXImageObject mediaObject;
    public String description;
    public Bitmap thumb;

    public void setThumbImage(Bitmap bitmap) {
        thumb = bitmap;
    }

    @Override
    public String toString() {
        return mediaObject + " thumb=" + (thumb == null ? "none" : thumb.getWidth() + "x" + thumb.getHeight())
                + " description=" + description;
    }
}
