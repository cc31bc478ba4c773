/*
 * Stand-in for the WeChat SDK, which no registry serves: only the members this app calls. It logs
 * what it is handed and answers as a client that accepts.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public String toString() {
            return "scene=" + (scene == WXSceneTimeline ? "timeline" : "session") + " transaction=" + transaction
                    + " " + message;
        }
    }
}
