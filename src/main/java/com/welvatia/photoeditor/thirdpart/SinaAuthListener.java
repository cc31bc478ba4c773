/*
 * Adapts Weibo SDK authorization callbacks to the app's OnCompleteListener: a successful result is
 * parsed into an access token, kept in mAccessToken and passed on, while cancel and error events
 * are forwarded as they are. With no listener given, every callback does nothing beyond this.
 */
package com.welvatia.photoeditor.thirdpart;

import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SinaAuthListener implements WeiboAuthListener {

    OnCompleteListener mListener;
    Oauth2AccessToken  mAccessToken;

    public SinaAuthListener(OnCompleteListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onComplete(Bundle values)
    {
        // The token is built from the bundle the SDK returns and is stored before the listener
        // sees it.
        mAccessToken = Oauth2AccessToken.parseAccessToken(values);
        mAccessToken.getPhoneNum();
        if (mAccessToken.isSessionValid()) {
        }

        if (mListener != null)
        {
            mListener.OnSinaComplete(mAccessToken);
        }
    }

    public interface OnCompleteListener
    {
        void OnSinaError(WeiboException e);
        void OnSinaComplete(Oauth2AccessToken token);
        void OnSinaCancel();
    }

    @Override
    public void onCancel()
    {
        if (mListener != null)
        {
            mListener.OnSinaCancel();
        }
    }

    @Override
    public void onWeiboException(WeiboException e)
    {
        if (mListener != null)
        {
            mListener.OnSinaError(e);
        }
    }
}
