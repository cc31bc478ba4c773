/*
 * Weibo app key, OAuth redirect address and requested permission scope, shared as interface
 * constants.
 */
package com.welvatia.photoeditor.thirdpart;

public interface SinaConstants
{
    // 替换为开发者的appkey
    String APP_KEY = "YOUR_SINA_APP_KEY";
    // 应用的回调地址
    String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    // 授权的权限范围
    String SCOPE = "";
}
