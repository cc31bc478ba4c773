/*
 * Receives Tencent share UI events, logs each at error level and forwards it to an optional
 * OnCompleteListener. It mirrors the login listener, so when created without a listener it only
 * logs.
 */
package com.welvatia.photoeditor.thirdpart;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class TencentShareUiListener implements IUiListener
{
    OnCompleteListener mListener = null;

    public TencentShareUiListener()
    {

    }

    public TencentShareUiListener(OnCompleteListener listener)
    {
        mListener = listener;
    }

    public interface OnCompleteListener
    {
        void OnTencentShareError(UiError uiError);
        void OnTencentShareComplete(Object response);
        void OnTencentShareCancel();
    }

    @Override
    public void onComplete(Object o)
    {
        // The response must be non-null here, because its toString is logged before the listener
        // is called.
        Log.e("onComplete:", o.toString());
        if (mListener != null)
        {
            mListener.OnTencentShareComplete(o);
        }
    }

    @Override
    public void onError(UiError uiError)
    {
        // Error code, message and detail go to one log line, then the UiError is handed on
        // unchanged.
        Log.e("onError:", "code:" + uiError.errorCode +
                ", msg:"+ uiError.errorMessage+
                ", detail:" + uiError.errorDetail);
        if (mListener != null)
        {
            mListener.OnTencentShareError(uiError);
        }
    }

    @Override
    public void onCancel()
    {
        Log.e("OnTencentShareCancel", " OnTencentShareCancel");
        if (mListener != null)
        {
            mListener.OnTencentShareCancel();
        }
    }

}
