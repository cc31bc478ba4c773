/*
 * Shows a swipeable gallery of the GIF files passed in the launching intent. Each file is decoded
 * into a GifDrawable held in a memory-weighted FileDrawableLru, which is emptied when the activity
 * finishes. The selected index in mPosition drives both sharing and deletion. When ShareLayout
 * messages GPHandler, the handler records the chosen share id and answers with the current file's
 * path; that id later decides which login or share callback onActivityResult feeds. Deleting hands
 * the chosen file back to the caller as a result and closes the screen.
 */
package com.welvatia.photoeditor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.welvatia.photoeditor.R;
import com.welvatia.photoeditor.thirdpart.TencentLoginUiListener;
import com.welvatia.photoeditor.thirdpart.TencentShareUiListener;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifPreviewActivity extends AppCompatActivity implements IWXAPIEventHandler{
	
	ImageButton mBtnBack;
	Button mBtnShared;
	Button mBtnDelete;
	Gallery mGallery;
	ShareLayout mShareLayout;
	File[] mFiles;
	int mPosition;
	/**
	 * Share target from the last share message; until one arrives, 0 matches no case in
	 * onActivityResult.
	 */
	int mShareId = 0;
	
	private FileDrawableLru<File, GifDrawable> mMemoryCache;
	
	GPHandler mHandler;
	
	public static class GPHandler extends Handler{
		/**
		 * Held weakly so queued messages don't keep a finished activity alive; messages arriving
		 * after it is collected are dropped.
		 */
		WeakReference<GifPreviewActivity> mActivity;
		
		GPHandler(GifPreviewActivity activity){
			mActivity = new WeakReference<GifPreviewActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(mActivity.get()!=null){
				GifPreviewActivity activity = mActivity.get();
				switch(msg.what){
				// A share request from ShareLayout: remember the target so onActivityResult can
				// route its callback, then reply on ShareLayout's own handler with the current
				// file path, using the share id as the reply's what.
				case 0:
					activity.mShareId = msg.getData().getInt("HBKeySharedShareId", 0);
					Bundle rb = new Bundle();
					rb.putString("HBKeySharedFilePath", activity.mFiles[activity.mPosition].getAbsolutePath());
					Message rmsg = new Message();
					rmsg.setData(rb);
					rmsg.what = activity.mShareId;
					activity.mShareLayout.getmHandler().sendMessage(rmsg);
					break;
				}
			}
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gif_preview);
		
		// The extra is read as an Object array and each element is cast to File; a missing or
		// empty list leaves nothing to show.
		Object[] objs = (Object[])getIntent().getSerializableExtra("PreviewFiles");
		if(objs==null || objs.length==0){
			finish();
			return;
		}
		mFiles = new File[objs.length];
		for(int i=0;i<objs.length;i++){
			mFiles[i] = (File)objs[i];
		}
		
		// A position at or past the end of the list falls back to the first file.
		mPosition = getIntent().getIntExtra("Position", 0);
		if(mPosition>=mFiles.length)
			mPosition = 0;
		
		mShareLayout = (ShareLayout) findViewById(R.id.share_layout);
		mBtnBack = (ImageButton)findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(backOnClick);
		mBtnShared = (Button)findViewById(R.id.btn_share);
		mBtnShared.setOnClickListener(shareOnClick);
		mBtnDelete = (Button)findViewById(R.id.btn_delete);
		mBtnDelete.setOnClickListener(deleteOnClick);
		mGallery = (Gallery) findViewById(R.id.gallery);
		
		// The limit is in bytes, matching the cache's sizeOf, so a 256 MB heap gives a 32 MB
		// cache.
		final int maxMemory = (int) Runtime.getRuntime().maxMemory();
		final int cacheSize = maxMemory / 8;
		mMemoryCache = new FileDrawableLru<File, GifDrawable>(cacheSize);
		
		GalleryAdapterGif adapter = new GalleryAdapterGif();
		mGallery.setAdapter(adapter);
		mGallery.setSelection(mPosition);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Tracks the centered item so share and delete act on the file in view.
				mPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// ShareLayout sends its share messages to this handler.
		mHandler = new GPHandler(this);
		mShareLayout.setmActivityHandler(mHandler);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The cache is cleared only on finish, which recycles every cached GIF through
		// entryRemoved; a plain stop keeps them for the return.
		if(isFinishing()){
			mMemoryCache.evictAll();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("xxxx", requestCode+" "+resultCode);
		// The branch follows the share target recorded by GPHandler, not the request code.
		switch(mShareId){
		case R.id.share_qq:
		case R.id.share_tencentwb:
		case R.id.share_qzone:
			// 11101 is the Tencent login request code
			if (requestCode == 11101) {
				Tencent.onActivityResultData(requestCode, resultCode, data,
						new TencentLoginUiListener(mShareLayout));
			} else {
				Tencent.onActivityResultData(requestCode, resultCode, data,
						new TencentShareUiListener(mShareLayout));
			}
			break;
		case R.id.share_sinawb:
			// The sinawb target hands the result to ShareLayout's SSO handler.
			mShareLayout.mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	View.OnClickListener backOnClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			finish();
		}
		
	};
	
	View.OnClickListener shareOnClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(mShareLayout.getVisibility() == View.GONE)
				mShareLayout.setVisibility(View.VISIBLE);
		}
	};
	
	View.OnClickListener deleteOnClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(GifPreviewActivity.this)
			.setMessage("\u786e\u8ba4\u5220\u9664\u5417?")
			.setTitle("\u63d0\u793a")
			.setPositiveButton("\u786e\u8ba4", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = getIntent();
					// The file at the current position goes back in the extra; this screen does
					// not delete it itself.
					intent.putExtra("PreviewDeleteFile", mFiles[mPosition]);
					// result code 4 reports the deleted preview file to the caller
					setResult(4, intent);
					dialog.dismiss();
					GifPreviewActivity.this.finish();
				}
			})
			.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create()
			.show();
		}
		
	};
	
	public class GalleryAdapterGif extends BaseAdapter{

		@Override
		public int getCount() {
			return mFiles.length;
		}

		@Override
		public File getItem(int position) {
			return mFiles[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv;
			if(convertView==null){
				FrameLayout view = new FrameLayout(GifPreviewActivity.this);
				// New cells are one pixel smaller than the gallery in each dimension, on a black
				// background, with a GifImageView as the only child.
				view.setLayoutParams(new Gallery.LayoutParams(mGallery.getWidth()-1, mGallery.getHeight()-1));
				view.setBackgroundColor(Color.BLACK);
				iv = new GifImageView(GifPreviewActivity.this);
				view.addView(iv);
				convertView = view;
			}else{
				iv = (ImageView)((FrameLayout)convertView).getChildAt(-1);
				if(iv==null){
					iv = new GifImageView(GifPreviewActivity.this);
					((FrameLayout)convertView).addView(iv,99);
				}
			}
			
			// Reuse the cached drawable when it is still live; otherwise decode the file and cache
			// the new one.
			GifDrawable drawable = getCacheDrawable(getItem(position));
			if(drawable==null){
				try {
					drawable = new GifDrawable(getItem(position));
					putCacheDrawable(getItem(position), drawable);
				} catch (IOException e) {
					// An unreadable file leaves its cell empty.
					e.printStackTrace();
				}
			}
			// A null drawable from a failed decode clears the cell's image.
			iv.setImageDrawable(drawable);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			return convertView;
		}
		
	}
	
	private GifDrawable getCacheDrawable(File file){
		GifDrawable d = mMemoryCache.get(file);
		// A recycled GIF counts as a miss, so getView decodes the file again.
		if(d!=null && (!d.isRecycled()));
		else
		{
			d = null;
		}
		return d;
	}
	
	private void putCacheDrawable(File file, GifDrawable drawable){
		mMemoryCache.put(file, drawable);
	}

	/**
	 * Both IWXAPIEventHandler callbacks only log.
	 */
	@Override
	public void onReq(BaseReq req) {
		Log.e("onReq", "onReq");
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e("onResp", "onResp");
	}
}
