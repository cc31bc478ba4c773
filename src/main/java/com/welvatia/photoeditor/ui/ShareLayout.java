/*
 * Shows a row of share buttons and sends an image file to WeChat chat or Moments, QQ, QZone,
 * Tencent Weibo or Sina Weibo. A click does not share at once: it posts the button's view id to
 * the handler the host activity supplied. A share starts only when a message reaches this view's
 * own handler, with a button id as what and the file path in its data; that handler stores the
 * path in mPath, which each share method reads. Expired Sina or Tencent Weibo sessions trigger a
 * login whose success callback calls the same share method again.
 */
package com.welvatia.photoeditor.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvatia.photoeditor.PEApplication;
import com.welvatia.photoeditor.PEConfig;
import com.welvatia.photoeditor.R;
import com.welvatia.photoeditor.thirdpart.SinaAuthListener;
import com.welvatia.photoeditor.thirdpart.SinaConstants;
import com.welvatia.photoeditor.thirdpart.TencentLoginUiListener;
import com.welvatia.photoeditor.thirdpart.TencentShareUiListener;
import com.welvatia.photoeditor.thirdpart.WeiXinCallBack;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.open.t.Weibo;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

import util.FileUtil;
import util.MediaUtil;

/**
 * Implements the four SDK listener interfaces itself, so every listener object created below
 * reports its login, share or WeChat result back to this view.
 */
public class ShareLayout extends LinearLayout implements TencentLoginUiListener.OnCompleteListener,TencentShareUiListener.OnCompleteListener,SinaAuthListener.OnCompleteListener, WeiXinCallBack {

	ImageButton mWeixin;
	ImageButton mQQ;
	ImageButton mFriend;
	ImageButton mSinawb;
	ImageButton mTecentwb;
	ImageButton mQzone;

	/**
	 * Must be an Activity: it is cast to Activity for the SDK calls and for finish() in the
	 * completion callbacks.
	 */
	Context mContext;
	/**
	 * Written only by ShareHandle just before each dispatch; becomes an empty string when the
	 * message carries no path.
	 */
	String mPath;
	Handler mHandler;
	/**
	 * While this is null, every share button click is dropped.
	 */
	Handler mActivityHandler = null;
	PEApplication mApp;
	AuthInfo mAuthInfo;
	SsoHandler mSsoHandler;
	/**
	 * Overlay shown while a Tencent Weibo or Sina Weibo upload runs; only clear() hides it again.
	 */
	FrameLayout mProgressBar ;
	
	/**
	 * Handler that starts a share: senders set what to one of the share button ids and put the
	 * file path under "HBKeySharedFilePath".
	 */
	public Handler getmHandler() {
		return mHandler;
	}

	/**
	 * Receives a message on every share button click; see sendActivityHandlerMsg.
	 */
	public void setmActivityHandler(Handler mActivityHandler) {
		this.mActivityHandler = mActivityHandler;
	}

	public ShareLayout(Context context) {
		this(context,null);
	}

	public ShareLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Inflates the buttons directly into this layout; the setup below is skipped in edit mode,
		// where no PEApplication is available.
		LayoutInflater.from(context).inflate(R.layout.share, this, true);
		
		if(!isInEditMode()){
		    mProgressBar= (FrameLayout) findViewById(R.id.share_progress_bar) ;
		    TextView tv = (TextView) mProgressBar.findViewById(R.id.progressbar_tv);
		    tv.setText(getResources().getString(R.string.sharing));
			mContext = context;
			// The cast requires an Activity context; the SDK instances are kept on the application
			// object rather than on this view.
			mApp = (PEApplication)((Activity)context).getApplication();
			mHandler = new ShareHandle(this);
			//创建腾讯分享实例
			if(mApp.mTencent ==null){
				// The Tencent instance is created once and reused, while the WeChat API below is
				// created and registered again for every ShareLayout.
				mApp.mTencent = Tencent.createInstance(PEConfig.TencentAppId, context.getApplicationContext());
			}
			//创建微信分享实例
			mApp.mWeChatApi =WXAPIFactory.createWXAPI(mContext, PEConfig.WeChatAppId);
			mApp.mWeChatApi.registerApp(PEConfig.WeChatAppId);
			// Makes this view the receiver of WeChat responses in weixinOnResp; a later
			// ShareLayout replaces it.
			mApp.mWeiXinCallBack=this;
		}
	}
	
	
	
	/**
	 * Finds the buttons of the inflated share layout and binds a listener to each; cancel only
	 * hides this view and leaves the activity open.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mWeixin = (ImageButton) findViewById(R.id.share_weixin);
		mWeixin.setOnClickListener(weixinClick);
		mQQ = (ImageButton) findViewById(R.id.share_qq);
		mQQ.setOnClickListener(qqClick);
		mFriend = (ImageButton) findViewById(R.id.share_friend);
		mFriend.setOnClickListener(friendClick);
		mSinawb = (ImageButton) findViewById(R.id.share_sinawb);
		mSinawb.setOnClickListener(sinawbClick);
		mTecentwb = (ImageButton) findViewById(R.id.share_tencentwb);
		mTecentwb.setOnClickListener(tecentwbClick);
		mQzone = (ImageButton) findViewById(R.id.share_qzone);
		mQzone.setOnClickListener(qzoneClick);
		findViewById(R.id.share_cancel).setOnClickListener(cancelClick);
	}

	/**
	 * Forwards the click only when the WeChat API exists and the WeChat app is installed;
	 * otherwise it shows a toast and sends nothing.
	 */
	OnClickListener weixinClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mApp.mWeChatApi!=null&&mApp.mWeChatApi.isWXAppInstalled()){
				sendActivityHandlerMsg(v);
			}
			else{
				Toast.makeText(mContext, "没有安装微博!", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * These listeners forward the click unchanged, with no installation check.
	 */
	OnClickListener qqClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			sendActivityHandlerMsg(v);
		}
	};

	OnClickListener friendClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			sendActivityHandlerMsg(v);
		}
	};

	OnClickListener sinawbClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			sendActivityHandlerMsg(v);
		}
	};

	OnClickListener tecentwbClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			sendActivityHandlerMsg(v);
		}
	};

	OnClickListener qzoneClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			sendActivityHandlerMsg(v);
		}
	};
	
	OnClickListener cancelClick =new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			setVisibility(View.GONE);
		}
	};

	/**
	 * Sends what 0 with the clicked view id under "HBKeySharedShareId"; that id is the value
	 * ShareHandle later expects as what.
	 */
	private void sendActivityHandlerMsg(View v) {
		if (mActivityHandler != null) {
			int vid = v.getId();
			Bundle bundle = new Bundle();
			bundle.putInt("HBKeySharedShareId", vid);			
			Message message = new Message();
			message.what = 0;
			message.setData(bundle);
			mActivityHandler.sendMessage(message);
		}
	}
	/**
	 * 分享到QQ或Q空间
	 * @param type 1-Q空间;2-QQ
	 */
	private void onClickShareToQQ(int type) {
		Log.e("onClickShareToQQ path",mPath);
		Bundle params = new Bundle();
		params.putInt("req_type", 5);
		params.putString("imageLocalUrl", mPath);
		params.putString("appName", "Aoao");
		params.putInt("cflag",type);
		// type arrives from ShareHandle as 2 for QQ or 1 for QZone; the result reaches the
		// OnTencentShare callbacks, which finish the activity.
		mApp.mTencent.shareToQQ((Activity) mContext, params,
				new TencentShareUiListener(this));
	}
	
	/**
	 *以下是腾讯微博相关分享
	 *
	 */
    private void shareTQQ() {

        // Without a valid session this logs in instead; OnTencentLoginComplete calls shareTQQ
        // again, so the upload happens on that second pass, and only then is the overlay shown.
        if (!mApp.mTencent.isSessionValid()) {
            loginTecent();
        }else{
            Weibo weibo = new Weibo(mContext, mApp.mTencent.getQQToken());
            weibo.sendPicText("来自AOAO", mPath, new TencentShareUiListener(this));
            mProgressBar.setVisibility(View.VISIBLE);
        }
	}
	private void loginTecent() {
		// Requests the "add_pic_t" scope; the outcome reaches the OnTencentLogin callbacks.
		mApp.mTencent.login((Activity)mContext, "add_pic_t", new TencentLoginUiListener(this));
	}

	/**
	 *以下是新浪微博微博分享与登陆相关
	 *
	 */
	private void onClickShareToWeibo() {
		// Shares only if a token is cached and expires at least 600000 ms (ten minutes) from now;
		// an expiry 300000 ms away fails, so the token is dropped and a login starts whose
		// OnSinaComplete calls this method again.
		if(mApp.mSinaToken !=null && (mApp.mSinaToken.getExpiresTime()-System.currentTimeMillis())>=600000){
		    
		    File f = new File(mPath);
            
            if (f.exists()) {
                
                // GIF files send their first frame, other files are decoded whole; the result
                // stays in the drawable and bitmap fields so clear() can recycle it. A missing
                // file or failed decode sends nothing and shows no message.
                if (FileUtil.getFileSuffix(mPath).equals("gif")) {
                    try {
                        drawable = new GifDrawable(f);
                        bitmap = ((GifDrawable) drawable).seekToFrameAndGet(0);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    drawable = new BitmapDrawable(mContext.getResources(), mPath);
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                }
                
                if (null != bitmap) {
    			WeiboParameters params = new WeiboParameters(SinaConstants.APP_KEY);
    	        params.put("access_token", mApp.mSinaToken.getToken());
    	        params.put("status", "来自AOAO");
    	        params.put("visible", "0");
    	        params.put("list_id", "");
    	        params.put("pic", bitmap);
    	        params.put("lat", "14.5");
    	        params.put("long", "23.0");
    	        params.put("annotations", "");
    	        // Shown just before the asynchronous POST; both callbacks end in clear(), which
    	        // hides it and finishes the activity.
    	        mProgressBar.setVisibility(View.VISIBLE);
    	        new AsyncWeiboRunner(mContext).requestAsync("https://api.weibo.com/2/statuses/upload.json", params, "POST",new RequestListener() {
    	        	@Override
    				public void onComplete(String response) {
    	        		Toast.makeText(mContext, "分享成功!", Toast.LENGTH_LONG).show();
    	        		clear();
    				}
    				@Override
    				public void onWeiboException(WeiboException exception) {
    					Log.e("exception", exception.getMessage());
    					Toast.makeText(mContext, "分享失败!错误:"+exception.getMessage(), Toast.LENGTH_LONG).show();
    					clear();
    				}
    			});
                }
            }
		}else{
		    // Dropping the token means any later share logs in again, even if this login fails.
		    mApp.mSinaToken =null;
			loginWeibo();
		}
    }
	
	private void loginWeibo() {
		// Runs SSO authorization; the outcome reaches OnSinaComplete, OnSinaError or OnSinaCancel.
		mAuthInfo = new AuthInfo(mContext, SinaConstants.APP_KEY, SinaConstants.REDIRECT_URL, SinaConstants.SCOPE);
		//SSO 授权
        mSsoHandler = new SsoHandler((Activity)mContext, mAuthInfo);
        mSsoHandler.authorize(new SinaAuthListener(this));
	}
	
	/**
	 *以下是微信分享相关
	 *
	 */
	private void  shareToWeChat(final boolean toWXCircle){
	    // toWXCircle is true for the Moments button and false for a chat; a missing file or failed
	    // decode sends nothing.
	    File f = new File(mPath);
        Bitmap bmp  =null;
        if (f.exists()) {
            
            if (FileUtil.getFileSuffix(mPath).equals("gif")) {
                try {
                    GifDrawable drawable =new GifDrawable(f);
                    bmp = drawable.seekToFrameAndGet(0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), mPath);
                bmp = drawable.getBitmap();
            }
		
        if(bmp !=null){
		WXImageObject imgObj = new WXImageObject(bmp);
		WXMediaMessage weMsg = new WXMediaMessage();
		weMsg.mediaObject = imgObj;
		weMsg.description="来自AoAo";
		// Scaling each side by 32000/(w*h) gives a thumbnail of 32000/h by 32000/w pixels: a
		// 400x320 image yields 100x80, a 100x100 image yields 320x320.
		float size = 32000.0F/(bmp.getWidth()*bmp.getHeight());
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()*size),(int)(bmp.getHeight()*size), true);
		// The full bitmap is recycled once the thumbnail exists and must not be used after this
		// line.
		bmp.recycle();
		weMsg.setThumbImage(thumbBmp);
		SendMessageToWX.Req  req =new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction string; WeChat's answer
		// arrives in weixinOnResp.
		req.transaction =String.valueOf(System.currentTimeMillis());
		req.message = weMsg;
		req.scene = toWXCircle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		mApp.mWeChatApi.sendReq(req);
        }
        }
	}
	
	/**
	 * Login failure and cancel both show a toast and finish the activity.
	 */
	@Override
	public void OnSinaError(WeiboException e) {
		Log.e("OnSinaError",e.getMessage());
		Toast.makeText(mContext, "微博分享错误!请检查客户端.", Toast.LENGTH_LONG).show();
		((Activity) mContext).finish();
	}
	@Override
	public void OnSinaCancel() {
		 Log.e("OnSinaCancel","cancel");
		 Toast.makeText(mContext, "用户取消", Toast.LENGTH_LONG).show();
		 ((Activity) mContext).finish();
	}
	
	/**
	 * Ends a Sina upload: hides the overlay, recycles the decoded image, drops the bitmap
	 * reference and finishes the activity; only the Sina path calls it.
	 */
	private void clear(){
	    mProgressBar.setVisibility(View.GONE);
	    if(drawable!=null){
            MediaUtil.recycleDrawable(drawable);
        }
	    bitmap=null;
        ((Activity) mContext).finish();
	}

	/**
	 * The result must be a JSONObject with access_token, expires_in and openid; a missing key
	 * throws, is caught and finishes the activity. The token is stored only when all three are
	 * non-empty, yet shareTQQ runs either way and logs in again if the session is still invalid.
	 */
	@Override
	public void OnTencentLoginComplete(Object result) {
		Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
		JSONObject response = (JSONObject) result;
        try {
        String  token = response.getString("access_token");
        String  expires = response.getString("expires_in");
        String  openId =response.getString("openid");
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                && !TextUtils.isEmpty(openId)) {
            mApp.mTencent.setAccessToken(token, expires);
            mApp.mTencent.setOpenId(openId);
            }
        shareTQQ();
        } catch(Exception e) {
            Log.e("qq error", "tencent login error : invalid response");
            ((Activity) mContext).finish();
        }
		
	}

	/**
	 * Login error and cancel finish the activity without a toast.
	 */
	@Override
	public void OnTencentLoginError(UiError e) {
		 Log.e("qq error", "tencent login error : "+e.errorCode+" "+e.errorMessage);
		 ((Activity) mContext).finish();
	}

	@Override
	public void OnTencentLoginCancel() {
		 Log.e("OnTencentLoginCancel", "OnTencentLoginCancel");
		 ((Activity) mContext).finish();
	}

	/**
	 * Every share outcome finishes the activity; only success and error show a toast.
	 */
	@Override
	public void OnTencentShareComplete(Object result) {
		Log.e("OnTencentShareComplete:", result.toString());
		Toast.makeText(mContext, "分享成功!", Toast.LENGTH_LONG).show();
        ((Activity) mContext).finish();
	}

	@Override
	public void OnTencentShareError(UiError e) {
		Log.e("OnTencentShareError:", "code:" + e.errorCode + ", msg:"
                + e.errorMessage + ", detail:" + e.errorDetail);
        Toast.makeText(mContext, "QQ分享失败!请检查客户端", Toast.LENGTH_LONG).show();
        ((Activity) mContext).finish();
	}

	@Override
	public void OnTencentShareCancel() {
		Log.e("OnTencentShareCancel", "OnTencentShareCancel");
		((Activity) mContext).finish();
	}

	/**
	 * A token that is not session-valid is ignored and the activity stays open; a valid one is
	 * cached on the application and the share retried.
	 */
	@Override
	public void OnSinaComplete(Oauth2AccessToken token) {
		Log.e("OnSinaComplete","token received");
		if(token.isSessionValid()){
			mApp.mSinaToken =token;
			onClickShareToWeibo();
		}
	}
	
	/**
	 * Holds the layout weakly so queued messages do not keep a discarded view alive; messages
	 * arriving after it is collected are dropped.
	 */
	static class ShareHandle extends Handler{
		
	    WeakReference<ShareLayout> mLayout;
        
        ShareHandle(ShareLayout layout){
            mLayout =new WeakReference<ShareLayout>(layout);
        }

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if(mLayout.get()==null ||bundle ==null){
				return;
			}
			// The path is read before the switch, so a message with an unknown what still
			// overwrites mPath.
			mLayout.get().mPath =bundle.getString("HBKeySharedFilePath", "");
			// Button ids map to targets: QQ uses cflag 2, QZone 1, the WeChat button a chat and
			// the friend button Moments.
			switch (msg.what) {
			case R.id.share_weixin: {
				Log.e("aa", "share_weixin");
				mLayout.get().shareToWeChat(false);
				break;
			}
			case R.id.share_qq: {
				Log.e("aa", "share_qq");
				mLayout.get().onClickShareToQQ(2);
				break;
			}
			case R.id.share_friend: {
				Log.e("aa", "share_friend");
				mLayout.get().shareToWeChat(true);
				break;
			}
			case R.id.share_sinawb: {
			    mLayout.get().onClickShareToWeibo();
				Log.e("aa", "share_sinawb");
				break;
			}
			case R.id.share_tencentwb: {
				Log.e("aa", "share_tencentwb");
			    mLayout.get().shareTQQ();
				break;
			}
			case R.id.share_qzone: {
				Log.e("aa", "share_qzone");
				mLayout.get().onClickShareToQQ(1);
				break;
			}
            default:
                Log.e("aa", "other ");
            }
		}
	}

	/**
	 * Code 0 counts as success and any other value as failure; either way the activity finishes.
	 */
	@Override
	public void weixinOnResp(int code) {
		if(code ==0){
			Toast.makeText(mContext, "分享成功", Toast.LENGTH_LONG).show();
		}
		else{
			Toast.makeText(mContext, "分享失败", Toast.LENGTH_LONG).show();
		}
		((Activity) mContext).finish();
	}
	
	/**
	 * Decoded image of the current Sina upload, kept from onClickShareToWeibo until clear()
	 * releases it.
	 */
	Drawable drawable;
	Bitmap bitmap;
}
