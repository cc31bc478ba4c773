/*
 * Receives Tencent login UI events, logs each one at error level with its details, and forwards it
 * to an optional OnCompleteListener. With the no-argument constructor the listener stays null, so
 * events are only logged.
 */
package com.welvatia.photoeditor.thirdpart;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class TencentLoginUiListener implements IUiListener
{
    OnCompleteListener mListener = null;

    public TencentLoginUiListener()
    {

    }

    public TencentLoginUiListener(OnCompleteListener listener)
    {
        mListener = listener;
    }

    public interface OnCompleteListener
    {
        void OnTencentLoginError(UiError uiError);
        void OnTencentLoginComplete(Object response);
        void OnTencentLoginCancel();
    }

    @Override
    public void onComplete(Object o)
    {
        // onComplete expects a non-null response, since its toString is logged before it is
        // forwarded.
        Log.e("onComplete:", o.toString());
        if (mListener != null)
        {
            mListener.OnTencentLoginComplete(o);
        }
    }

    @Override
    public void onError(UiError uiError)
    {
        // Error code, message and detail are joined into one log line before the error is
        // forwarded.
        Log.e("onError:", "code:" + uiError.errorCode +
                ", msg:"+ uiError.errorMessage+
                ", detail:" + uiError.errorDetail);
        if (mListener != null)
        {
            mListener.OnTencentLoginError(uiError);
        }
    }

    @Override
    public void onCancel()
    {
        Log.e("onCancel", " onCancel");
        if (mListener != null)
        {
            mListener.OnTencentLoginCancel();
        }
    }

}
