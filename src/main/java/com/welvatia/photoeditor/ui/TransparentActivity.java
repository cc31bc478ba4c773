/*
 * Lets the user edit a cached image: erase areas to transparency with a scalable brush, paint
 * original pixels back, and place a static or animated background behind it that can be dragged,
 * pinch-scaled and rotated. Strokes are drawn on mCanvasImage, a bitmap made from the untouched
 * mImage. Each stroke is also recorded as a list of Operator segments. store, undo and redo keep a
 * capped history, and undo rebuilds the picture by replaying that history from mImage. Background
 * thumbnails come from config JSON, and missing files are downloaded through a Volley queue.
 * Confirm writes the edited bitmap back under the same cache name and returns the background
 * transform in the result intent.
 */
package com.welvatia.photoeditor.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.welvatia.photoeditor.PEApplication;
import com.welvatia.photoeditor.PEConfig;
import com.welvatia.photoeditor.R;
import com.welvatia.photoeditor.thirdpart.HorizontalListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import util.FileRequest;
import util.FileUtil;
import util.MathUtil;
import util.MediaUtil;
import util.ViewUtil;

/**
 * Views are looked up in initView before initData wires bitmaps and listeners to them, so that
 * order in onCreate matters.
 */
public class TransparentActivity extends AppCompatActivity{

	/**
	 * Key for each adapter row map and the single "from" column bound to the thumbnail view.
	 */
	static final String sListImg="img";
	private FrameLayout mBackLayout;
	private FrameLayout mCoverLayout;

	private GifImageView mBackView;
	private LinearLayout mLayoutTop;
	private LinearLayout mPreviewLayout;
	private LinearLayout mSeekbarLayout;

	private HorizontalListView mBgListView;

	private ImageButton mBtnCancel;
	private ImageButton mBtnConfirm;
	private ImageButton mBtnUndo;
	private ImageButton mBtnRedo;
	private ImageButton mBtnTransparent;
	private ImageButton mBtnClear;
	private ImageButton mBtnStatic;
	private ImageButton mBtnDynamic;

	private ImageView mPreview;
	private SeekBar mSeekbar;

	private RequestQueue mQueue;

	private FrameLayout mProgressBar;

	/**
	 * Config entries for backgrounds; a clicked list position indexes the array that matches the
	 * current mode.
	 */
	private JSONObject[] mStaticFiles;
	private JSONObject[] mDynamicFiles;

	/**
	 * Thumbnail cache handed to each list adapter; evicted only when the activity is finishing.
	 */
	private FileDrawableLru<File,Drawable> mMemoryCache;

	private PEApplication mApp;

	/**
	 * mCanvas draws into mCanvasImage, while mImage stays unchanged as the replay base and as the
	 * pixel source for clear.
	 */
	private Canvas mCanvas;
	private Paint mPaint;
	private Bitmap mClearBitmap;
	private ImageView mImageView;
	private Bitmap mCanvasImage;
	private RadioButtonManager mButtonManager;

	/**
	 * Mutable ARGB_8888 copy of the cached picture; its size bounds brush rects and background
	 * translation.
	 */
	private Bitmap mImage;

	/**透明模式**/
	private final int mModeTransparent=0;
	/**清除模式**/
	private final int mModeClear=1;
	/**静态背景**/
	private final int mModeStatic=2;
	/**动态背景**/
	private final int mModeDynamic=3;

	/**
	 * Modes 0 and 1 make touches edit pixels and record history; modes 2 and 3 make touches move
	 * the background.
	 */
	private int mMode=mModeTransparent;

	/**清除时笔刷的放大/缩小比**/
	private float mMaxScale=1;
	/**
	 * Brush scale range mapped to and from seek bar progress; mScale is what strokes use and what
	 * each Operator records.
	 */
	private float mMinScale=0.3f;
	private float mDefaultScale=0.5f;
	private float mScale=mDefaultScale;

	/**笔刷清除模式的大小**/
	private int mRadius=40;

	/**背景view的缩放范围**/
	private final float mDefaultMaxBackScale=2f;
	private final float mDefaultMinBackScale=0.3f;
	/**
	 * Background scale bounds; showBg widens them beyond the defaults when a picked image needs a
	 * larger or smaller fit.
	 */
	private float mMaxBackScale=mDefaultMaxBackScale;
	private float mMinBackScale=mDefaultMinBackScale;

	private int mBlockSize=30;
	private Random mRandom=new Random(System.currentTimeMillis());

	/**存储修改步骤的最大数**/
	private final int mMaxStore=10;
	/**
	 * Each entry is one finished stroke; mCurrentIndex is the last applied entry, -1 meaning none
	 * is applied.
	 */
	private LinkedList<ArrayList<Operator>> mStoredOPT=new LinkedList<ArrayList<Operator>>();
	private ArrayList<Operator> mOptList;
	private int mCurrentIndex=-1;

	private int mScrollHeight=0;

	/**
	 * mBackFile is the background on show, or null; background gestures are ignored while it is
	 * null.
	 */
	private File mBackFile=null;
	private File mDownloadingFile=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transparent);
	 	mApp=(PEApplication)getApplication();
		initView();
		initData();
	}

	private void initView(){
		mBackLayout=(FrameLayout)findViewById(R.id.back_layout);
		mCoverLayout=(FrameLayout)findViewById(R.id.cover_layout);

		mProgressBar=(FrameLayout)findViewById(R.id.download_progress_bar);
		mLayoutTop=(LinearLayout)findViewById(R.id.layout_top);
		mPreviewLayout=(LinearLayout)findViewById(R.id.preview_layout);

		mBgListView=(HorizontalListView)findViewById(R.id.bg_list);

		mBtnCancel=(ImageButton)findViewById(R.id.btn_cancel);
		mBtnCancel.setOnClickListener(cancelOnClick);

		mBtnConfirm=(ImageButton)findViewById(R.id.btn_confirm);
		mBtnConfirm.setOnClickListener(confirmOnClick);

		mBtnTransparent=(ImageButton)findViewById(R.id.btn_transparent);
		mBtnTransparent.setOnClickListener(transparentOnClick);

		mBtnClear=(ImageButton)findViewById(R.id.btn_clear);
		mBtnClear.setOnClickListener(clearOnClick);

		mBtnStatic=(ImageButton)findViewById(R.id.btn_static);
		mBtnStatic.setOnClickListener(staticOnClick);

		mBtnDynamic=(ImageButton)findViewById(R.id.btn_dynamic);
		mBtnDynamic.setOnClickListener(dynamicOnClick);

		mBtnUndo=(ImageButton)findViewById(R.id.btn_up);
		mBtnUndo.setOnClickListener(backOnClick);
		mBtnRedo=(ImageButton)findViewById(R.id.btn_forward);
		mBtnRedo.setOnClickListener(forwardOnClick);

		findViewById(R.id.transparent_title).setSelected(true);
		mButtonManager=new RadioButtonManager(this);
		mButtonManager.addButton(mBtnTransparent,R.drawable.button15_u,R.drawable.button15_d);
		mButtonManager.addButton(mBtnClear,R.drawable.button16_u,R.drawable.button16_d);
		mButtonManager.addButton(mBtnStatic,R.drawable.button97_u,R.drawable.button97_d);
		mButtonManager.addButton(mBtnDynamic,R.drawable.button96_u,R.drawable.button96_d);
		mButtonManager.select(mBtnTransparent);

		mImageView=(ImageView)findViewById(R.id.image);

		mPreview=(ImageView)findViewById(R.id.preview_view);
		mSeekbarLayout=(LinearLayout)findViewById(R.id.seek_bar_layout);

		mSeekbar=(SeekBar)findViewById(R.id.seek_bar);

	}

	private void initData(){
	   mQueue=Volley.newRequestQueue(this);
		mImage= MediaUtil.loadImageFromCache(this,"UnfinishedPicture.png");
		if(mImage==null) {
			finish();
			return;
		}
		// Converts to a mutable ARGB_8888 bitmap with alpha, so that DST_OUT strokes can make
		// pixels transparent.
		mImage=mImage.copy(Bitmap.Config.ARGB_8888,true);
		mImage.setHasAlpha(true);
		mCanvasImage=Bitmap.createBitmap(mImage);
		mPaint=new Paint();
		mCanvas = new Canvas(mCanvasImage);
		// Adds anti-aliasing and bitmap filtering to every draw on mCanvas, including replays.
		mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));

		mImageView.setImageBitmap(mCanvasImage);
		mBackView=(GifImageView)findViewById(R.id.back_view);
		// Both listeners remove themselves on the first layout, because they need measured view
		// sizes.
		mBackView.getViewTreeObserver().addOnGlobalLayoutListener(backviewOnGlobalListener);
		mBackLayout.getViewTreeObserver().addOnGlobalLayoutListener(backLayoutOnGlobalListener);

		mClearBitmap= BitmapFactory.decodeResource(getResources(), R.drawable.beijingbichu);

		mStaticFiles=mApp.getConfigBgs(false);
		mDynamicFiles=mApp.getConfigBgs(true);
	 	//init mMemoryCache;
		int maxMemory = (int) Runtime.getRuntime().maxMemory() ;
	 	int cacheSize = maxMemory / 4;
		mMemoryCache = new FileDrawableLru<File, Drawable>(cacheSize);

		mImageView.setOnTouchListener(imageTouchListener);
		mSeekbar.setOnSeekBarChangeListener(seekBarChangeListener);
		mBgListView.getViewTreeObserver().addOnGlobalLayoutListener(scrollOnGlobalListener);
		setSeekBarDefault();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The request queue's threads end with the activity.
		mQueue.stop();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Bitmaps are released only when the activity is really finishing, not when it merely goes
		// to the background.
		if(isFinishing()){
			mMemoryCache.evictAll();
			mBgListView.setAdapter(null);
			MediaUtil.recycleImageView(mPreview);
			// Detaches the canvas before its bitmap is recycled.
			mCanvas.setBitmap(null);
	  		MediaUtil.recycleBitmap(mClearBitmap);
			MediaUtil.recycleImageView(mBackView);
			MediaUtil.recycleImageView(mImageView);
	 		MediaUtil.recycleBitmap(mCanvasImage);
			MediaUtil.recycleBitmap(mImage);

			System.gc();
		}
	}

	/**
	 * Shows the cover for one second; the posted runnable hides it again.
	 */
	private void showCoverLayout(){
		mCoverLayout.setVisibility(View.VISIBLE);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mCoverLayout.setVisibility(View.GONE);
			}
		},1 * 1000);
	}

	private void transparent(float startX,float startY,float endX,float endY){
		transparent(startX,startY,endX,endY,mScale,true);
	}

	/**
	 * DST_OUT makes the brush's alpha remove destination alpha. The stroke gets count stamps along
	 * the line: with a brush 80 px wide and scale 0.5, radius is 20, and a 40 px stroke gives
	 * 40/20*5+1 = 11 stamps spaced about 3.6 px apart. A new scaled brush is made and recycled for
	 * each stamp.
	 */
	private void transparent(float startX,float startY,float endX,float endY,float scale,boolean refresh){
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.DST_OUT));
		float radius= mClearBitmap.getWidth() / 2 * scale;
		float dx=endX-startX;
		float dy=endY-startY;
		int count=(int) (Math.sqrt(dx*dx+dy*dy)/radius*5) +1;
		float sx=dx/count;
		float sy=dy/count;
		for(int i=0;i<count;i++) {
			// Stamp bounds are clipped to the image. Unclipped, the rect is 2*radius wide, so dstX
			// below equals startX-radius and the scaled brush is centred on the point.
			Rect rect=new Rect((int) Math.max(startX - radius, 0),(int) Math.max(startY - radius,0),(int) Math.min(startX + radius, mImage.getWidth()),(int) Math.min(startY + radius,mImage.getHeight()));
			startX+=sx;
			startY+=sy;
			Bitmap image=Bitmap.createScaledBitmap( mClearBitmap,(int)( mClearBitmap.getWidth() * scale),(int)(mClearBitmap.getHeight() * scale),false).copy(Bitmap.Config.ARGB_8888,true);
			float dstX=rect.left + (rect.width() / scale - mClearBitmap.getWidth()) / 2;
			float dstY=rect.top + (rect.height() / scale - mClearBitmap.getHeight()) / 2;
			mCanvas.drawBitmap(image,dstX,dstY,mPaint);
			image.recycle();
		}
		// Replays pass refresh=false and set the image view once after all segments are drawn.
		if(refresh){
			mImageView.setImageBitmap(mCanvasImage);
		}
	}

	private void clear(float startX,float startY,float endX,float endY){
		clear(startX, startY, endX, endY, mScale, true);
	}

	/**
	 * Restores original pixels. The brush's alpha shape is filled with mImage's colours by SRC_IN,
	 * then drawn over the canvas with SRC_OVER. Stamps are sparser than in transparent: the factor
	 * is 2, so the 40 px, radius 20 stroke gives 5 stamps.
	 */
	private void clear(float startX,float startY,float endX,float endY,float scale,boolean refresh){
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.SRC_OVER));
		float radius=mClearBitmap.getWidth() / 2 * scale;
		float dx=endX-startX;
		float dy=endY-startY;
		int count=(int) (Math.sqrt(dx*dx+dy*dy)/radius*2) +1;
		float sx=dx/count;
		float sy=dy/count;
		for(int i=0;i<count;i++) {
			Rect rect=new Rect((int) Math.max(startX - radius, 0),(int) Math.max(startY - radius,0),(int) Math.min(startX + radius, mImage.getWidth()),(int) Math.min(startY + radius,mImage.getHeight()));
			startX+=sx;
			startY+=sy;
			Bitmap image=Bitmap.createScaledBitmap(mClearBitmap,( int)(mClearBitmap.getWidth() * scale),( int)(mClearBitmap.getHeight() * scale),false).copy(Bitmap.Config.ARGB_8888,true);
			image.setHasAlpha(true);
			Canvas brushCanvas = new Canvas(image);
			Paint brushPaint = new Paint();
			brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			// Offsets mImage so the rect centre lands on the brush centre: for a brush 40 wide and
			// a centre at x=100, mImage is drawn at 20-100=-80.
			brushCanvas.drawBitmap(mImage,image.getWidth()/2-rect.centerX(),image.getHeight()/2-rect.centerY(),brushPaint);
			mCanvas.drawBitmap(image,rect.centerX()-image.getWidth()/2,rect.centerY()-image.getHeight()/2,mPaint);
			image.recycle();
		}
		if(refresh){
			mImageView.setImageBitmap(mCanvasImage);
		}
	}

	/**
	 * Gives the list's height to or from mLayoutTop by rescaling its weight. For example, a height
	 * of 1000, a list of 200 and a total weight of 1 pass 0.8 to changeWeight when showing the
	 * list.
	 */
	private void changeScrollVisible(boolean show){
		if(show){
			if(mBgListView.getVisibility()==View.INVISIBLE) {
				int height = mBgListView.getMeasuredHeight();
				float totalWeight = ViewUtil.getWeight(mLayoutTop);
				ViewUtil.changeWeight(mLayoutTop, (mLayoutTop.getHeight() - height) * totalWeight / mLayoutTop.getHeight());
				mBgListView.setVisibility(View.VISIBLE);
			}
			// The list content follows the current mode, so the mode must already be set before
			// this call.
			if(mMode==mModeStatic) {
				setAdapter(mStaticFiles);
			}
			else{
				setAdapter(mDynamicFiles);
			}
		}
		else{
			if(mBgListView.getVisibility()==View.VISIBLE) {
				int height = mBgListView.getMeasuredHeight();
				float totalWeight = ViewUtil.getWeight(mLayoutTop);
				ViewUtil.changeWeight(mLayoutTop, (mLayoutTop.getHeight() + height) * totalWeight / mLayoutTop.getHeight());
				mBgListView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void setAdapter(JSONObject[]files){
		AsyncLoadImageListViewAdapter adt=(AsyncLoadImageListViewAdapter)mBgListView.getAdapter();
		if(adt != null){
			 // Keeps an adapter whose tag equals the current mode; otherwise its pending tasks are
			 // cleared before it is replaced.
			 if(adt.getTag()!=null&&(Integer)adt.getTag()==mMode){
				 return;
			 }
			else{
				adt.clearTasks();
			}
		}
		ArrayList<HashMap<String,JSONObject>> data = new ArrayList<HashMap<String, JSONObject>>();
		for (int i=0;i<files.length;i++) {
			HashMap<String, JSONObject> item = new HashMap<String, JSONObject>();
			item.put(sListImg, files[i]);
			data.add(item);
		}

		String [] from ={sListImg};
		int [] to = {R.id.thumb_image};
		AsyncLoadImageListViewAdapter adapter = new AsyncLoadImageListViewAdapter(this, mQueue, mBgListView, null, data, R.layout.thumb, from, to,mMemoryCache);
		mBgListView.setAdapter(adapter);
		adapter.notifyDataSetInvalidated();
		mBgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				JSONObject obj=null;
				if(mMode==mModeStatic){
					obj=mStaticFiles[position];
				}
				else{
					obj=mDynamicFiles[position];
				}
				if(obj!=null) {
					String fileName = PEConfig.getImageFileName(obj);
					File file = getFileStreamPath(fileName);
					// The reference check only skips the same File object; showBg also compares by
					// FileUtil.isEqual.
					if(file==mBackFile) return;
					if(!file.exists()){
						// mDownloadingFile marks the pending download. A later click replaces it, and
						// its own 10 s timeout clears it, so a response for any other path is ignored.
						final File downloading=new File(file.getAbsolutePath());
						mDownloadingFile=downloading;
						mProgressBar.setVisibility(View.VISIBLE);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if(mDownloadingFile==downloading && mProgressBar.getVisibility()==ImageView.VISIBLE) {
									Toast.makeText(TransparentActivity.this, getResources().getString(R.string.download_fail), Toast.LENGTH_LONG).show();
									mProgressBar.setVisibility(ImageView.GONE);
									mDownloadingFile=null;
								}
							}
						}, 10 * 1000);
						// Volley writes the download to file; the error listener only logs, so the
						// bar stays up until the 10 s timeout hides it.
						FileRequest request = new FileRequest(PEConfig.getImageURL(obj),
								new Response.Listener<File>() {
									@Override
									public void onResponse(File response) {
										if (mDownloadingFile != null && mDownloadingFile.getAbsolutePath().equals(response.getAbsolutePath())) {
											mProgressBar.setVisibility(ImageView.GONE);
											showBg(response, true);
											mDownloadingFile = null;
										}
									}
								}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Log.e("TAG", error.getMessage(), error);
							}

						}, file);
						mQueue.add(request);
					}
					else{
						showBg(file,true);
					}

				}
			}
		});
	}

	/**
	 * Re-picking the same file does nothing. Otherwise the old drawable is recycled and the
	 * transform reset, and a gif suffix selects GifDrawable while anything else is decoded as a
	 * bitmap.
	 */
	private void showBg(File file,boolean computeScale){
		if(FileUtil.isEqual(mBackFile, file))return;
		mBackFile=file;
		if(file.exists()) {
	 		MediaUtil.recycleImageView(mBackView);
			initBackViewSize();
			Drawable drawable=null;
			if(FileUtil.getFileSuffix(file).equals("gif")){
				try {
					drawable=new GifDrawable(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {

				drawable = new BitmapDrawable(getResources(), file.getAbsolutePath());
			}
			if(drawable!=null){
				mBackView.setImageDrawable(drawable);
				Log.e("mBackView", mBackView.getWidth() + " " + mBackView.getHeight());
				if(computeScale) {
					// With computeScale set, the view is fitted by fill/adjust. For example, a
					// scale of 3 widens the bounds to max(2,6)=6 and min(0.3,0.9)=0.3, while 0.5
					// gives 2 and 0.15. Restores from the intent pass false and apply a saved
					// scale instead.
					float scale = MediaUtil.getFillScale(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), mBackView.getWidth(), mBackView.getHeight());
					float adjustScale = MediaUtil.getAdjustScale(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), mBackView.getWidth(), mBackView.getHeight());
					scale /= adjustScale;
					mMaxBackScale = Math.max(mDefaultMaxBackScale, mDefaultMaxBackScale * scale);
					mMinBackScale = Math.min(mDefaultMinBackScale, mDefaultMinBackScale * scale);
					setCompScale(scale);
				}
			}
		}
	}

	/**
	 * Undoes the current transform through the same setters, applying 1/scale, negated translation
	 * and negated rotation, so their clamps also apply.
	 */
	private void initBackViewSize(){
		setCompScale(1 / mBackView.getScaleX());
		setCompTranslation(-mBackView.getTranslationX(), -mBackView.getTranslationY());
		setCompRotation(-mBackView.getRotation());
	}

	/**
	 * mScale follows through onProgressChanged and does not change here directly.
	 */
	private void setSeekBarDefault(){
		int progress=MathUtil.valueToProgress(mDefaultScale,mMinScale,mMaxScale);
		mSeekbar.setProgress(progress);
		mSeekbarLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Redo entries after mCurrentIndex are dropped first, then the history is capped at mMaxStore.
	 * When full, the oldest entry joins the next one, so undo still replays it, and the index stays
	 * put. For example, index 9 with size 10 stays at index 9 with size 10.
	 */
	private void store(){
		if(mStoredOPT.size()>mCurrentIndex+1) {
			// drop every step after the current one
			while (mStoredOPT.size() > mCurrentIndex + 1) {
				mStoredOPT.removeLast();
			}
		}
		// With history at mMaxStore, the oldest stroke's operators are prepended to the next
		// entry, so replay still draws them in their original order.
		if(mStoredOPT.size()>=mMaxStore){
			ArrayList<Operator> oldest=mStoredOPT.remove(0);
			mStoredOPT.get(0).addAll(0,oldest);
			mStoredOPT.add(mOptList);
		}
		else{
			mStoredOPT.add(mOptList);
			mCurrentIndex++;
		}
	}

	/**
	 * Rebuilds from mImage and replays entries 0 to mCurrentIndex-1, then decrements. For example,
	 * index 2 replays entries 0 and 1 and ends at 1, while index 0 replays nothing and ends at -1
	 * with the untouched image.
	 */
	private boolean undo(){
		boolean result=false;
		if(mCurrentIndex>=0){
			// The canvas is detached before its old bitmap is recycled and then reattached to the
			// fresh copy.
			mCanvas.setBitmap(null);
			mCanvasImage.recycle();
			mCanvasImage = Bitmap.createBitmap(mImage);
			mCanvas.setBitmap(mCanvasImage);
			for(int i=0;i<mCurrentIndex;i++) {
				ArrayList<Operator> optList = mStoredOPT.get(i);
				for (int j = 0; j < optList.size(); j++) {
					Operator opt = optList.get(j);
					Log.e("move",opt.start.x+" "+opt.start.y+" - "+opt.end.x+" "+opt.end.y);
					if(opt.mode==mModeTransparent) {
						transparent(opt.start.x, opt.start.y, opt.end.x, opt.end.y,opt.scale,false);
					}
					else if(opt.mode==mModeClear){
						clear(opt.start.x, opt.start.y, opt.end.x, opt.end.y,opt.scale,false);
					}
				}
			}
			mImageView.setImageBitmap(mCanvasImage);
			mCurrentIndex--;

			result=true;
		}
		return result;
	}

	/**
	 * No rebuild is needed: the canvas already holds entries up to mCurrentIndex, so only entry
	 * mCurrentIndex+1 is drawn on top.
	 */
	private boolean redo(){
		boolean result=false;
		if(mCurrentIndex+1<mStoredOPT.size()) {
			ArrayList<Operator> optList = mStoredOPT.get(mCurrentIndex+1);
			for (int j = 0; j < optList.size(); j++) {
				Operator opt = optList.get(j);
				Log.e("redo",mTouchStart.x+" "+mTouchStart.y);
				if(opt.mode==mModeTransparent) {
					transparent(opt.start.x, opt.start.y, opt.end.x, opt.end.y,opt.scale,false);
				}
				else if(opt.mode==mModeClear){
					clear(opt.start.x, opt.start.y, opt.end.x, opt.end.y,opt.scale,false);
				}
			}
			mImageView.setImageBitmap(mCanvasImage);
			mCurrentIndex++;
			result=true;
		}

		return result;
	}

	/**
	 * mMoved true means a one-finger background drag; a second finger clears it and switches MOVE
	 * to pinch scaling and rotation.
	 */
	private float mMultiTouchStartDis=0f;
	private PointF mMultiTouchPoint1=new PointF(0,0);
	private PointF mMultiTouchPoint2=new PointF(0,0);
	private PointF mRootXY=new PointF();
	private PointF mTouchStart=new PointF();
	private boolean mMoved=false;

	private void setCompTranslation(PointF startPoint,PointF endPoint){
		float changeX=endPoint.x-startPoint.x;
		float changeY=endPoint.y-startPoint.y;
		setCompTranslation(changeX, changeY);
	}

	/**
	 * Clamps translation to plus or minus (image size - limit). With density 2 and an image 500
	 * wide, limit is 40 and X stays within [-460, 460]. A change under 1 px on both axes is not
	 * applied.
	 */
	private void setCompTranslation(float changeX,float changeY){
		float startX=mBackView.getTranslationX();
		float startY=mBackView.getTranslationY();
		startX+=changeX;
		float limit= 20 * PEApplication.getMyApplication().getmDensity();
		if(startX>=mImage.getWidth()-limit) {
			startX=mImage.getWidth()-limit;
		}
		else if(startX <= limit-mImage.getWidth()){
			startX=limit-mImage.getWidth();
		}
		startY+=changeY;
		if(startY>=mImage.getHeight()-limit) {
			startY=mImage.getHeight()-limit;
		}
		else if(startY <= limit-mImage.getHeight()){
			startY=limit-mImage.getHeight();
		}
		changeX=startX-mBackView.getTranslationX();
		changeY=startY-mBackView.getTranslationY();
		Log.e("change",changeX+" "+changeY);
		if(!(Math.abs(changeX)<1&&Math.abs(changeY)<1)) {
			mBackView.setTranslationX(startX);
			mBackView.setTranslationY(startY);
		}
	}

	/**
	 * Further shrinking is refused once below the minimum, and further growing once above the
	 * maximum, but one step may overshoot: with a max of 2, an old scale of 1.9 and compScale 1.2,
	 * 2.28 is applied and the next growth is refused.
	 */
	private void setCompScale(float compScale){
		float oldScale = mBackView.getScaleX();
		//限制缩小/放大范围
		if(oldScale < mMinBackScale && compScale < 1)//缩小
		{
			return;
		}
		else if(oldScale > mMaxBackScale && compScale > 1){//放大
			return;
		}
		float scale = oldScale * compScale;

		Log.e("setCompScale",compScale+" "+oldScale+" "+scale);
		mBackView.setScaleX(scale);
		mBackView.setScaleY(scale);
	}
	/**
	 * Rotation is relative and is added to the view's current angle.
	 */
	public void setCompRotation(float degrees){
		Log.e("setCompRotation",degrees+" ");
		float oldDegrees=mBackView.getRotation();
		mBackView.setRotation(oldDegrees+degrees);
	}

	View.OnTouchListener imageTouchListener=new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()&MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// The first stamp is drawn at the press point, so a tap without movement still
					// changes pixels.
					if (mMode == mModeTransparent) {
						transparent(event.getX(),event.getY(),event.getX(),event.getY());
					}
					else if (mMode == mModeClear) {
						clear(event.getX(),event.getY(),event.getX(),event.getY());
					} else {
						if (mBackFile == null) break;
						mMoved = true;
					}
					mTouchStart.set(event.getX(), event.getY());
					// Each press starts a new operator list holding a zero-length segment, so
					// replay reproduces that first stamp.
					if(mMode == mModeTransparent||mMode == mModeClear) {
						mOptList = new ArrayList<Operator>();
						Operator optDown = new Operator();
						optDown.start.set(event.getX(), event.getY());
						optDown.end.set(event.getX(), event.getY());
						optDown.mode = mMode;
						optDown.scale = mScale;
						mOptList.add(optDown);
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					mMultiTouchStartDis = ViewUtil.spacingMultiTouch(event);
					// Pinch needs fingers more than 10 px apart; closer starts leave the saved
					// distance unused.
					if (mMultiTouchStartDis > 10f) {
						mMultiTouchPoint1.set(event.getX(0), event.getY(0));
						mMultiTouchPoint2.set(event.getX(1), event.getY(1));
						mMoved = false;
					}
					break;
				case MotionEvent.ACTION_UP:
					if(mMode==mModeTransparent||mMode ==mModeClear){
						// Only editing modes commit history; the redo icon is reset because store
						// drops redo entries.
						store();
						mBtnRedo.setImageResource(R.drawable.button23_u);
						mBtnUndo.setImageResource(R.drawable.button22_d);
					}
					mMoved = false;
					break;
				case MotionEvent.ACTION_MOVE:
					Log.e("spacing",event.getPointerCount()+"");
					// Every segment runs from the last point to the current one and is recorded
					// with the scale in effect, so replay redraws identical stamps.
					if (mMode == mModeTransparent || mMode == mModeClear) {
						Operator optMove = new Operator();
						optMove.start.set(mTouchStart.x, mTouchStart.y);
						optMove.end.set(event.getX(), event.getY());
						optMove.mode = mMode;
						optMove.scale = mScale;
						mOptList.add(optMove);
					}
					if (mMode == mModeTransparent) {
						transparent(mTouchStart.x, mTouchStart.y, event.getX(), event.getY());
						mTouchStart.set(event.getX(), event.getY());
					} else if (mMode == mModeClear) {
						clear(mTouchStart.x, mTouchStart.y, event.getX(), event.getY());
						mTouchStart.set(event.getX(), event.getY());
					} else if (mMode == mModeStatic || mMode == mModeDynamic) {
						if (mBackFile == null) break;
						if (mMoved) {
							// Drag needs more than 3 px; mTouchStart only moves when a step is
							// applied, so small moves add up to the threshold.
							float dx = ViewUtil.spacing(mTouchStart.x, mTouchStart.y, event.getX(), event.getY());
							if (dx>3) {
								PointF newPointF = new PointF(event.getX(), event.getY());
								setCompTranslation(mTouchStart, newPointF);
								mTouchStart.set(event.getX(), event.getY());
							}
						}
						else{
							if(event.getPointerCount()>=2){
								Log.e("spacing",event.getX(0)+" "+event.getY(0)+"  "+event.getX(1)+" "+event.getY(1));
								float desMultiTouch=ViewUtil.spacingMultiTouch(event);
								if (desMultiTouch>10f)
								{
									// Scale is the ratio to the previous distance: 100 px to 110
									// px gives 1.1. The distance is then updated, so steps
									// compound.
									float compScale=desMultiTouch/mMultiTouchStartDis;
									setCompScale(compScale);

									//旋转操作
									mMultiTouchStartDis=desMultiTouch;
									//计算orientationValue
									double slope1 = Math.atan2(mMultiTouchPoint1.y - mMultiTouchPoint2.y,mMultiTouchPoint1.x - mMultiTouchPoint2.x);
									double slope2 = Math.atan2(event.getY(0) - event.getY(1),event.getX(0) - event.getX(1));
									// The +360 on both angles cancels in the difference; for
									// example, a finger line turning from 30° to 40° rotates the
									// view by +10.
									float orientationValue = (float) Math.toDegrees(slope1) + 360;
									float newOrientationValue = (float) Math.toDegrees(slope2)+ 360;

									setCompRotation(newOrientationValue-orientationValue);

									mMultiTouchPoint1.set(event.getX(0), event.getY(0));
									mMultiTouchPoint2.set(event.getX(1), event.getY(1));
								}
							}
						}
					}
					break;
			}
			// All events are consumed, so MOVE and UP keep arriving after DOWN.
			return true;
		}
	};

	ViewTreeObserver.OnGlobalLayoutListener backLayoutOnGlobalListener=new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			mBackLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			// Sizes the background container to the image's pixel dimensions.
			ViewUtil.changeViewSize(mBackLayout, mImage.getWidth(), mImage.getHeight());
		}
	};

	ViewTreeObserver.OnGlobalLayoutListener backviewOnGlobalListener=new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			mBackView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			File file=(File) getIntent().getSerializableExtra("BackFile");
			if(file!=null) {
				// Restores a background passed in by the caller after layout, when the view has a
				// size. After showBg's reset, the saved translation, then scale, then rotation are
				// applied as absolute values.
				showBg(file, false);
				Intent intent=getIntent();
				float backPictureScale = intent.getFloatExtra("BackPictureScale",
						1);
				int backPictureTraslateX = intent.getIntExtra(
						"BackPictureTraslateX", 0);
				int backPictureTraslateY = intent.getIntExtra(
						"BackPictureTraslateY", 0);
				int backPictureRotation = intent.getIntExtra(
						"BackPictureRotation", 0);
				setCompTranslation(backPictureTraslateX,backPictureTraslateY);
				setCompScale(backPictureScale);
				setCompRotation(backPictureRotation);
			}
		}
	};

	ViewTreeObserver.OnGlobalLayoutListener scrollOnGlobalListener=new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			mBgListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			mScrollHeight=mBgListView.getMeasuredHeight();
			// Hides the list after its first measure, so the weight arithmetic in
			// changeScrollVisible has a real height.
			changeScrollVisible(false);
		}
	};


	View.OnClickListener cancelOnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent=getIntent();
			// Returns the incoming intent with result code 3 and without saving the bitmap.
			intent.putExtra("IsRefreshBackPicture",false);
			setResult(3, intent);
			finish();
		}
	};

	View.OnClickListener confirmOnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MediaUtil.savePNGImageToCache(TransparentActivity.this, mCanvasImage, "UnfinishedPicture.png");
			Intent intent=getIntent();
			// True when the history has any entry, even if every stroke has been undone.
			intent.putExtra("IsRefreshBackPicture",!mStoredOPT.isEmpty());
			if (mBackFile != null) {
				intent.putExtra("BackFile",mBackFile);
				intent.putExtra("BackPictureScale",mBackView.getScaleX());
				// Translation and rotation are truncated to int here, matching the getIntExtra
				// reads in backviewOnGlobalListener.
				intent.putExtra("BackPictureTraslateX",(int) mBackView.getTranslationX());
				intent.putExtra("BackPictureTraslateY",(int) mBackView.getTranslationY() );
				intent.putExtra("BackPictureRotation",(int) mBackView.getRotation());
			}
			setResult(3, intent);
			finish();
		}
	};

	View.OnClickListener transparentOnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Editing modes hide the background list and reset the brush scale; the click does
			// nothing if the mode is already active.
			if(mMode!=mModeTransparent) {
				mButtonManager.select(mBtnTransparent);
				mMode = mModeTransparent;
				changeScrollVisible(false);
				setSeekBarDefault();
			}
		}
	};

	View.OnClickListener clearOnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mMode!=mModeClear){
				mButtonManager.select(mBtnClear);
				mMode=mModeClear;
				changeScrollVisible(false);
				setSeekBarDefault();
			}
		}
	};

	View.OnClickListener staticOnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mMode!=mModeStatic){
				// Background modes briefly show the cover, show the list for the mode and hide the
				// brush seek bar.
				showCoverLayout();
				mButtonManager.select(mBtnStatic);
				mMode=mModeStatic;
				changeScrollVisible(true);
				mSeekbarLayout.setVisibility(View.INVISIBLE);
			}
		}
	};

	View.OnClickListener dynamicOnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mMode!=mModeDynamic){
				showCoverLayout();
				mButtonManager.select(mBtnDynamic);
				mMode=mModeDynamic;
				changeScrollVisible(true);
				mSeekbarLayout.setVisibility(View.INVISIBLE);
			}
		}
	};

	View.OnClickListener backOnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The redo icon is activated after any undo; the undo icon is reset only when nothing
			// is left applied.
			if (undo()) {
				mBtnRedo.setImageResource(R.drawable.button23_d);
				if (mCurrentIndex < 0) {
					mBtnUndo.setImageResource(R.drawable.button22_u);
				}
			}
		}
	};

	View.OnClickListener forwardOnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(redo()){
				mBtnUndo.setImageResource(R.drawable.button22_d);
				// The redo icon is reset once no entry remains after mCurrentIndex.
				if(mCurrentIndex+1>=mStoredOPT.size()){
					mBtnRedo.setImageResource(R.drawable.button23_u);
				}
			}
		}
	};

	SeekBar.OnSeekBarChangeListener seekBarChangeListener=new SeekBar.OnSeekBarChangeListener()

	{

		@Override
		public void onProgressChanged(SeekBar seekBar,
				int progress, boolean fromUser) {
			// Progress maps into [mMinScale, mMaxScale], here 0.3 to 1, and the preview is scaled
			// to show the brush size.
			float value=MathUtil.progressToValue(progress,
					mMinScale,mMaxScale);
			 mScale=value;
			mPreview.setScaleX(value);
			mPreview.setScaleY(value);
		}

		@Override
		public void onStartTrackingTouch(SeekBar sb) {
			mPreviewLayout.setVisibility(View.VISIBLE);
			mPreview.setImageBitmap(mClearBitmap);
			float value=MathUtil.progressToValue(sb.getProgress(),
					mMinScale,mMaxScale);
			mScale=value;
			mPreview.setScaleX(value);
			mPreview.setScaleY(value);
		}

		@Override
		public void onStopTrackingTouch(SeekBar sb) {
			mPreviewLayout.setVisibility(View.INVISIBLE);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts as cancel unless the download bar is shown (visibility not GONE), in which
		// case default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0&&mProgressBar.getVisibility()==View.GONE)
		{
			cancelOnClick.onClick(mBtnCancel);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}


	/**
	 * One recorded stroke segment with its mode and brush scale, replayed by undo and redo.
	 */
	class Operator{
		PointF start=new PointF();
		PointF end=new PointF();
		int mode;

		float scale;
		float degrees;
	}
}
