/*
 * Single-method callback through which an integer result is delivered to its implementer.
 */
package com.welvatia.photoeditor.thirdpart;

public interface WeiXinCallBack
{
	void weixinOnResp(int result);
}
