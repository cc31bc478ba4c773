/*
 * Shows one movable sticker on an editing canvas: a picture loaded from a file path (GIF or
 * bitmap) or, when an attribute string is given, a text image taken from cache. Delete, mirror and
 * scale-rotate buttons appear only while the sticker has focus. init loads the image, sizes the
 * view to it, shrinks it to fit the parent and places it near the parent's centre; a one-shot
 * layout pass then fixes the scale limits. A touch listener drives dragging, pinching and
 * button-drag scale/rotation through the view's own translation, scale and rotation, and keeps
 * mCenter (the sticker centre relative to the root view) in step. Focus, click and delete requests
 * go to the OnCallbackListener, which decides focus and calls setFocus back.
 */
package com.welvatia.photoeditor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.welvatia.photoeditor.PEApplication;
import com.welvatia.photoeditor.R;

import java.io.IOException;
import java.util.Random;

import pl.droidsonroids.gif.GifDrawable;

import util.FileUtil;
import util.MediaUtil;
import util.ViewUtil;

/**
 * Expects to be inflated with children whose ids are image_view, btn_delete, btn_mirror and
 * btn_scale_rotate; init looks them up and calls methods on them, so each must exist.
 */
public class CompLayout extends FrameLayout {
	private Context mContext;
	// 用户操作事件监听器，用于返回结果
	private OnCallbackListener mListener;
	// 该Layout的图片控件
	private ImageView mImgView;
	// 该Layout删除按钮
	private ImageButton mBtnDelete;
	// 该Layout镜像翻转按钮
	private ImageButton mBtnMirror;
	// 该Layout缩放旋转按钮
	private ImageButton mBtnScaleRotate;
	// 容器大小
	private int mContainerWidth;
	/**
	 * Parent size in pixels, read in loadPicture and changeParentSize; translation clamping and
	 * the maximum scale are measured against it.
	 */
	private int mContainerHeight;
	// 组件移动状态管理常量
	private int mMode = 0;
	/**
	 * Set once a finger has travelled more than 3 px during a gesture; a focused sticker then
	 * treats the release as the end of a drag, not a tap. Reset on ACTION_UP.
	 */
	private boolean mMoved = false;
	// 组件点击事件状态管理
	private boolean mClickDown = false;
	/**
	 * mClickDown and mClickUp record whether this view has already seen the current gesture's
	 * press or release; CompsContainer reads them so it hands each event over only once.
	 */
	private boolean mClickUp = false;
	// 组件移动点
	private PointF mTouchStart = new PointF(0, 0);
	/**
	 * Finger spacing at the last pinch step; each move scales by the ratio to it and then stores
	 * the new spacing, so scaling is applied step by step.
	 */
	private float mMultiTouchStartDis = 0;
	/**
	 * Positions of the two fingers at the last pinch step, in view-local event coordinates; only
	 * the angle of the line between them is used.
	 */
	private PointF mMultiTouchPoint1 = new PointF(0, 0);
	private PointF mMultiTouchPoint2 = new PointF(0, 0);
	// 该Layout转置的中心点
	private PointF mCenter = new PointF(0, 0);
	// 该Layout标志是否已初始化
	private boolean mIsInit = false;
	// 最大最小的缩放率
	private float mMinScale;
	// no cap until the first layout has measured the comp (loadPicture may scale it before)
	private float mMaxScale = Float.MAX_VALUE;
	//参数-Attr
	private static final String sAttrParam = "attr";
	//参数-Path
	private static final String sPathParam = "path";
	// 该Layout的参数
	private String mAttr;
	/**
	 * A null mAttr marks a picture sticker loaded from mPath; a non-null one marks a text sticker
	 * whose image comes from the cache under mPath, which hides the mirror button and enables the
	 * edit click.
	 */
	private String mPath;
	// 该Layout的根视图左上角坐标
	private PointF mRootXY = new PointF();
	// 该Layout的焦点状态
	private boolean mIsFocus;
	

	public CompLayout(Context context) {
		super(context);
		mContext = context;
	}

	public CompLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public CompLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
	}

	/**
	 * 初始化
	 * @param container
	 * @param path
	 * @param attr
	 */
	public void init(OnCallbackListener container, String path, String attr, String tag) {
		// Must run after the view has been added to its parent: loadPicture reads the parent's
		// measured size and screen position. mRootXY, the origin of all touch coordinates, is
		// fixed from the root's screen position at this moment.
		mPath = path;
		mAttr = attr;
		// 回调监听器
		mListener = container;
		setTag(tag);
		mImgView = (ImageView) findViewById(R.id.image_view);
		mBtnDelete = (ImageButton) findViewById(R.id.btn_delete);
		mBtnDelete.setOnClickListener(deleteOnclick);
		mBtnMirror = (ImageButton) findViewById(R.id.btn_mirror);
		mBtnMirror.setOnClickListener(mirrorOnclick);
		mBtnScaleRotate = (ImageButton) findViewById(R.id.btn_scale_rotate);
		mRootXY = getTopLeftOnScreen(getRootView());
		loadPicture((ViewGroup) getParent(), true);
		// Applies the stored focus flag (false for a new instance), so the buttons start hidden;
		// CompsContainer focuses the sticker once mIsInit is set.
		setFocus(mIsFocus);
		// 标志以初始化
		mIsInit = true;
		setOnClickListener(rootOnclick);
	}

	/**
	 * 清除内存
	 */
	public void clearMemory() {
		MediaUtil.recycleImageView(mImgView);
	}

	/**
	 * 加载图片
	 */
	private void loadPicture(ViewGroup container, boolean init) {
		// With init true, also places the sticker at a random spot near the parent's centre;
		// reloads pass false and keep the current position. An IOException is only printed, and
		// the listeners are installed anyway.
		try {
			int imgWidth, imgHeight;
			if(mAttr == null) {
				if(FileUtil.getFileSuffix(mPath).equals("gif")) {
					GifDrawable drawable = new GifDrawable(mPath);
					mImgView.setImageDrawable(drawable);
					imgWidth = drawable.getIntrinsicWidth();
					imgHeight = drawable.getIntrinsicHeight();
				}
				else {
					Bitmap bm = MediaUtil.loadPicture(mPath, 1);
					// Marks the bitmap as having alpha, so transparent pixels of the picture are
					// drawn as transparent.
					bm.setHasAlpha(true);
					mImgView.setImageBitmap(bm);
					imgWidth = bm.getWidth();
					imgHeight = bm.getHeight();
				}
			} else {
				Bitmap bm = MediaUtil.loadImageFromCache(mContext, mPath);
				mImgView.setImageBitmap(bm);
				imgWidth = bm.getWidth();
				imgHeight = bm.getHeight();
				// Text stickers are never mirrored, so their mirror button is hidden.
				mBtnMirror.setVisibility(View.INVISIBLE);
			}
			// 图片容器与图片大小一致
			ViewUtil.changeViewSize(mImgView, imgWidth, imgHeight);
			ViewUtil.changeViewSize(this, imgWidth, imgHeight);
			// 获取父容器相关的信息
			mContainerWidth = container.getMeasuredWidth();
			mContainerHeight = container.getMeasuredHeight();
			PointF pointF = getTopLeftOnScreen(container);
			// 得到图片框的中心位置
			mCenter.set(pointF.x - mRootXY.x + imgWidth / 2, pointF.y - mRootXY.y + imgHeight / 2);
			PointF parentCenter = new PointF(pointF.x + mContainerWidth / 2, pointF.y + mContainerHeight / 2);
			// 当容器大小小于图片大小时，缩小图片
			if(mContainerWidth < imgWidth || mContainerHeight < imgHeight) {
				float rateX = (float) mContainerWidth / imgWidth;
				float rateY = (float) mContainerHeight / imgHeight;
				float rate = Math.min(rateX, rateY);
				imgWidth = (int) (imgWidth * rate);
				imgHeight = (int) (imgHeight * rate);
				setCompScale(rate);
			}
			// 随机分布
			if(init) {
				// 随机偏移量
				int randomWidth = Math.abs(Math.min((mContainerWidth - imgWidth) / 2, imgWidth / 2)) + 1;
				int randomHeight = Math.abs(Math.min((mContainerHeight - imgHeight) / 2, imgHeight / 2)) + 1;
				Random random = new Random(System.currentTimeMillis());
				int offsetCenterX = random.nextInt(randomWidth * 2) - randomWidth;
				int offsetCenterY = random.nextInt(randomHeight * 2) - randomHeight;
				// The translation is the gap from mCenter to the parent centre plus the offset;
				// setCompTranslation clamps it and moves mCenter by the amount actually applied.
				setCompTranslation(parentCenter.x - mCenter.x + offsetCenterX, 
						parentCenter.y - mCenter.y + offsetCenterY);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		setOnTouchListener(touchListener);
		ViewTreeObserver vto = getViewTreeObserver();
		// Removes itself on the first layout pass, once the sticker and its buttons are measured,
		// and fixes the limits used by setCompScale. Measured sizes ignore the view's scale, so
		// both limits refer to the unscaled sticker.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int rootWidth = getMeasuredWidth();
				int rootHeight = getMeasuredHeight();
				int btnWidth = mBtnDelete.getMeasuredWidth();
				int btnHeight = mBtnDelete.getMeasuredHeight();
				// 防止界面过小的缩放率
				float minScaleX = (btnWidth * 1.5f) / rootWidth;
				float minScaleY = (btnHeight * 1.5f) / rootHeight;
				mMinScale = Math.min(Math.min(minScaleX, minScaleY), 1);
				// 防止超出图片空间的过大的缩放率
				float maxScaleX = (float) mContainerWidth / rootWidth;
				float maxScaleY = (float) mContainerHeight / rootHeight;
				mMaxScale = Math.max(maxScaleX, maxScaleY);
			}
		});
	}

	/**
	 * 改变父容器时作出相应的调整
	 */
	public void changeParentSize() {
		// Call after the parent has been resized. Translations stretch in proportion, so
		// translationX 100 becomes 200 when the width goes from 500 to 1000. The previous size is
		// the divisor and must be nonzero. No clamping is applied here.
		float oldWidth = mContainerWidth;
		float oldHeight = mContainerHeight;
		ViewGroup container = (ViewGroup) getParent();
		mContainerWidth = container.getWidth();
		mContainerHeight = container.getHeight();
		float oldX = getTranslationX();
		float newX = mContainerWidth * oldX / oldWidth;
		setTranslationX(newX);
		float oldY = getTranslationY();
		float newY = mContainerHeight * oldY / oldHeight;
		setTranslationY(newY);
		PointF pointF = getTopLeftOnScreen(container);
		// mCenter is rebuilt by mapping the local centre through the view's transform matrix and
		// shifting the result into root-view coordinates.
		float [] centerPoints = {getWidth() / 2, getHeight() / 2};
		getMatrix().mapPoints(centerPoints);
		mCenter.x = centerPoints[0] + pointF.x - mRootXY.x;
		mCenter.y = centerPoints[1] + pointF.y - mRootXY.y;
	}

	/**
	 * 设置焦点状态
	 * @param isFocus
	 */
	public void setFocus(boolean isFocus) {
		// Updates only the flag and the buttons and does not notify the listener, so the container
		// can call it without starting a callback loop.
		mIsFocus = isFocus;
		// 设置删除按钮是否可见
		if (isFocus) {
			showBtn();
		} else {
			hideBtn();
		}
	}
	
	/**
	 * 向容器发送焦点事件
	 * @param isFocus
	 */
	private void notifyFocus(boolean isFocus) {
		// Focus is requested, not set: the listener decides and calls setFocus back. false sends
		// null, meaning no sticker holds focus.
		if(mListener != null) {
			if(isFocus)
				mListener.onSetFocus(this);
			else 
				mListener.onSetFocus(null);
		}
	}
	
	/**
	 * 向容器发送点击事件
	 */
	private void clickRootView() {
		// Only text stickers report clicks, passing their attribute string on.
		if(mListener != null) {
			// 非图片能进入编辑模式
			if(mAttr != null)
				mListener.onClickComp(this, mAttr);
		}
	}

	/**
	 * 向容器发送删除事件
	 */
	private void NotifyDelete() {
		if(mListener != null) {
			mListener.onDelete(this);
		}
	}

	/**
	 * 显示按钮
	 */
	private void showBtn() {
		mBtnDelete.setVisibility(View.VISIBLE);
		// Mirror is shown only for picture stickers, matching loadPicture hiding it for text.
		if(mAttr == null)
			mBtnMirror.setVisibility(View.VISIBLE);
		mBtnScaleRotate.setVisibility(View.VISIBLE);
		setBackgroundDrawable(getResources().getDrawable(R.drawable.fragment_comp_bg));
	}

	/**
	 * 隐藏按钮
	 */
	private void hideBtn() {
		mBtnDelete.setVisibility(View.INVISIBLE);
		mBtnMirror.setVisibility(View.INVISIBLE);
		mBtnScaleRotate.setVisibility(View.INVISIBLE);
		setBackgroundDrawable(null);
	}

	/**
	 * 设置组件与内部按钮的旋转角度
	 * @param degrees
	 */
	public void setCompRotation(float degrees) {
		// Rotation is relative: degrees is added to the current angle. Each button gets the
		// opposite amount, so combined with the sticker's rotation it stays upright on screen.
		Log.e("setCompRotation", degrees + " ");
		setCompRotation(this, degrees);
		// 按钮逆向旋转
		setCompRotation(mBtnDelete, -degrees);
		setCompRotation(mBtnMirror, -degrees);
		setCompRotation(mBtnScaleRotate, -degrees);
	}

	/**
	 * 设置UI组件旋转角度
	 * @param v
	 * @param degrees
	 */
	private void setCompRotation(View v, float degrees) {
		float oldDegrees = v.getRotation();
		v.setRotation(oldDegrees + degrees);
	}

	/**
	 * 通过起始点与当前点设置组件与内部按钮的平移量
	 * @param from
	 * @param to
	 */
	private void setCompTranslation(PointF from, PointF to) {
		float changeX = to.x - from.x;
		float changeY = to.y - from.y;
		setCompTranslation(changeX, changeY);
	}
	
	/**
	 * 设置组件与内部按钮的平移量
	 * @param changeX
	 * @param changeY
	 */
	private void setCompTranslation(float changeX, float changeY) {
		// 得到偏移量
		float oldX = getTranslationX();
		float oldY = getTranslationY();
		float newX = oldX + changeX;
		// Keeps at least bound px (20 density units) of the unscaled sticker inside the parent on
		// each axis. At density 2, with parent width 1000 and sticker width 300, translationX
		// stays within [-260, 960].
		float bound = 20 * PEApplication.getMyApplication().getmDensity();
		if(newX > mContainerWidth - bound) {
			newX = mContainerWidth - bound;
		} else if(newX < bound - getWidth()) {
			newX = bound - getWidth();
		}
		float newY = oldY + changeY;
		if(newY > mContainerHeight - bound) {
			newY = mContainerHeight - bound;
		} else if(newY < bound - getHeight()) {
			newY = bound - getHeight();
		}
		float dx = newX - oldX, dy = newY - oldY;
		Log.e("change", dx + " " + dy);
		// A change under 1 px on both axes is dropped and touches neither the translation nor
		// mCenter.
		if(Math.abs(dx) < 1 && Math.abs(dy) < 1) {
			return ;
		}
		setTranslationX(newX);
		setTranslationY(newY);
		// mCenter moves by the clamped delta, so rotation and corner-drag scaling keep pivoting on
		// the sticker's real centre.
		mCenter.x += dx;
		mCenter.y += dy;
	}
	
	/**
	 * 设置UI组件图片镜像翻转
	 */
	private void setImgMirror() {
		// Only the image view is flipped, so the frame and buttons are unaffected; each call
		// negates scaleX, so a second tap restores the original.
		float oldScaleX = mImgView.getScaleX();
		float oldScaleY = mImgView.getScaleY();
		mImgView.setScaleX(-oldScaleX);
		mImgView.setScaleY(oldScaleY);
	}

	/**
	 * 设置组件与内部按钮的缩放比例
	 * @param scale
	 */
	private void setCompScale(float scale) {
		// Scale is relative: the factor multiplies the current scaleX, and the result is clamped
		// to [mMinScale, mMaxScale]. Current 2 and factor 1.5 give 3; with mMaxScale 2.5 that
		// becomes 2.5, and the buttons get 1/2.5 = 0.4 so they keep their size on screen.
		float oldScale = getScaleX();
		float newScale = oldScale * scale;
		Log.e("setCompScale", scale + " " + oldScale + " " + newScale);
		if(newScale < mMinScale) {
			newScale = mMinScale;
		} else if(newScale > mMaxScale) {
			newScale = mMaxScale;
		}
		setCompScale(this, newScale);
		float btnScale = 1 / newScale;
		// 按钮逆向缩放
		setCompScale(mBtnDelete, btnScale);
		setCompScale(mBtnScaleRotate, btnScale);
		setCompScale(mBtnMirror, btnScale);
	}

	/**
	 * 设置UI组件缩放比例
	 * @param v
	 * @param scale
	 */
	private void setCompScale(View v, float scale) {
		v.setScaleX(scale);
		v.setScaleY(scale);
	}
	
	/**
	 * 判断是否在组件的UI目标上点击
	 * @param v 目标UI组件
	 * @param x 点击位置
	 * @param y
	 * @return 是否在目标上点击
	 */
	private boolean isTouchOnView(View v, float x, float y) {
		// x and y are relative to the root view's top-left, the same origin as the rect from
		// getGlobalVisibleRect. A null view means the sticker itself.
		if(v == null) {
			v = this;
		}
		Rect rect = new Rect();
		v.getGlobalVisibleRect(rect);
		// 扩大按钮点击范围
		if(v instanceof ImageButton) {
			// Each button's rect grows by a third of its width on every side, vertically too: a 60
			// px wide button grows by 20 px each way. The branches widen the rect whichever way
			// its edges are ordered.
			int addWidth = rect.width() / 3;
			int addHeight = rect.width() / 3;
			if(rect.left < rect.right) {
				rect.left -= addWidth;
				rect.right += addWidth;
			} else {
				rect.left += addWidth;
				rect.right -= addWidth;
			}
			if(rect.top < rect.bottom) {
				rect.top -= addHeight;
				rect.bottom += addHeight;
			} else {
				rect.top += addHeight;
				rect.bottom -= addHeight;
			}
		}
		return rect.contains((int)x, (int)y);
	}

	/**
	 * 得到组件在屏幕上的位置
	 * @param v
	 * @return 图片在屏幕上的PointF
	 */
	private PointF getTopLeftOnScreen(View v) {
		int [] location = {0, 0};
		v.getLocationOnScreen(location);
		return new PointF(location[0], location[1]);
	}
	
	/**
	 * 得到组件点击状态
	 * @return 点击状态
	 */
	public boolean getClickDown() {
		return mClickDown;
	}
	
	/**
	 * 得到组件转置状态
	 * @return 组件完整转置
	 */
	public Matrix getCompMatrix() {
		// The image view's transform (the mirror flip) first, then the view's own, on a copy that
		// leaves the view's matrix as it is.
		Matrix matrix = new Matrix(getMatrix());
		matrix.preConcat(mImgView.getMatrix());
		return matrix;
	}
	
	/**
	 * 得到组件点击状态
	 * @return 点击状态
	 */
	public boolean getClickUp() {
		return mClickUp;
	}

	/**
	 * 重新加载文字组件
	 * @param attr
	 */
	public void reloadText(String attr) {
		// Reloads only when the attribute changed, keeping the current position. mAttr must be
		// non-null, so this applies to text stickers. Any shrink-to-fit factor multiplies the
		// current scale.
		if(!mAttr.equals(attr)) {
			mAttr = attr;
			loadPicture((ViewGroup) getParent(), false);
		}
	}
	
	public String getmAttr() {
		return mAttr;
	}

	public String getmPath() {
		return mPath;
	}
	
	public boolean getmIsInit() {
		return mIsInit;
	}
	
	/**
	 * 返回结果的接口
	 */
	public interface OnCallbackListener {
		/**
		 * 对Layout操作时触发
		 * 用于返回Layout焦点得到还是失去
		 * @param comp 获得焦点的组件，失去焦点时为null
		 */
		public void onSetFocus(CompLayout comp);
		
		/**
		 * 点击Layout触发
		 * @param attr 文字组件的参数
		 */
		public void onClickComp(CompLayout comp, String attr);
		
		/**
		 * 删除按钮触发
		 */
		public void onDelete(CompLayout comp);
	}

	/***************************************************************************************/
	/**
	 * 触摸监听器
	 */
	OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = true;
			// Modes: 0 idle, 1 one-finger drag, 2 two-finger pinch/rotate, 3 drag from the
			// scale-rotate button. Points are raw screen coordinates minus mRootXY, so they stay
			// valid while the sticker itself moves and rotates. Every event is consumed.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mTouchStart.set(event.getRawX() - mRootXY.x, event.getRawY() - mRootXY.y);
				if (mIsFocus) {
					// A press on the scale-rotate button, with its enlarged hit area, starts mode
					// 3; anywhere else starts a drag. An unfocused sticker keeps mode 0 and only
					// records the start point.
					if (isTouchOnView(mBtnScaleRotate, event.getRawX() - mRootXY.x, event.getRawY() - mRootXY.y))
						mMode = 3;
					else
						mMode = 1;
					mMoved = false;
				}
				mClickDown = true;
				mClickUp = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mMultiTouchStartDis = ViewUtil.spacingMultiTouch(event);
				// A pinch starts only when the fingers are more than 10 px apart, so the later
				// distance ratio never divides by a tiny spacing.
				if (mMultiTouchStartDis > 10f) {
					mMode = 2;
					mMultiTouchPoint1.set(event.getX(0), event.getY(0));
					mMultiTouchPoint2.set(event.getX(1), event.getY(1));
				}
				break;
			case MotionEvent.ACTION_MOVE:
				//当移动距离大于一定距离才视为拖动
				if(ViewUtil.spacing(mTouchStart.x, mTouchStart.y, event.getRawX() - mRootXY.x,  
						event.getRawY() - mRootXY.y) > 3)
					mMoved = true;
				// Nothing moves until the finger has travelled over 3 px, so a tap never nudges
				// the sticker. mMoved stays true afterwards, even though modes 1 and 3 advance
				// mTouchStart on every move.
				if (mIsFocus && mMoved) {
					if (mMode == 2) {
						float newDist = ViewUtil.spacingMultiTouch(event);
						if (newDist > 10f) {
							// Spacing going from 100 to 120 gives scale 1.2. The +360 on both
							// angles cancels in the difference, so the rotation is the change in
							// angle of the line between the fingers. The stored points make the
							// next step relative.
							float scale = newDist / mMultiTouchStartDis;
							setCompScale(scale);
							mMultiTouchStartDis = newDist;
							double startAngle = Math.atan2(mMultiTouchPoint1.y - mMultiTouchPoint2.y, 
									mMultiTouchPoint1.x - mMultiTouchPoint2.x);
							double endAngle = Math.atan2(event.getY(0) - event.getY(1),
									event.getX(0) - event.getX(1));
							float startDegrees = (float) Math.toDegrees(startAngle) + 360;
							float endDegrees = (float) Math.toDegrees(endAngle) + 360;
							setCompRotation(endDegrees - startDegrees);
							mMultiTouchPoint1.set(event.getX(0), event.getY(0));
							mMultiTouchPoint2.set(event.getX(1), event.getY(1));
						}
					} else if (mMode == 1) {
						PointF end = new PointF(event.getRawX() - mRootXY.x, event.getRawY() - mRootXY.y);
						setCompTranslation(mTouchStart, end);
						mTouchStart.x = end.x;
						mTouchStart.y = end.y;
					} else if (mMode == 3) {
						mMoved = true;
						PointF end = new PointF(event.getRawX() - mRootXY.x, event.getRawY() - mRootXY.y);
						// Scale is the ratio of the distances from mCenter to the old and new
						// finger positions. It is skipped while either distance is within half the
						// unscaled width times mMinScale, so a finger near the centre cannot blow
						// up the ratio. Rotation is the finger's change in angle around mCenter.
						float oldDis = ViewUtil.spacing(mCenter, mTouchStart);
						float newDis = ViewUtil.spacing(mCenter, end);
						if(oldDis > getWidth() / 2 * mMinScale && newDis > getWidth() / 2 * mMinScale) {
							float scale = newDis / oldDis;
							setCompScale(scale);
						}
						double startAngle = Math.atan2(mTouchStart.y - mCenter.y, mTouchStart.x - mCenter.x);
						double endAngle = Math.atan2(end.y - mCenter.y, end.x - mCenter.x);
						float startDegrees = (float) Math.toDegrees(startAngle) + 360;
						float endDegrees = (float) Math.toDegrees(endAngle) + 360;
						setCompRotation(endDegrees - startDegrees);
						mTouchStart.x = end.x;
						mTouchStart.y = end.y;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if(mIsFocus) {
					//拖动过或点在缩放旋转按钮上时，不算作点击
					if(mMode == 0 || mMoved) {
						
					} else if (isTouchOnView(mBtnDelete, event.getRawX() - mRootXY.x, event.getRawY() - mRootXY.y)) {
						// Buttons are checked before the body because they lie over it. A release
						// on the scale-rotate button does nothing, one on the body goes to
						// clickRootView, and one outside drops focus. Mode 0 also covers a focused
						// pinch ended by ACTION_POINTER_UP, so such a release is ignored.
						deleteOnclick.onClick(mBtnDelete);
					} else if (isTouchOnView(mBtnMirror, event.getRawX() - mRootXY.x, event.getRawY() - mRootXY.y)) {
						mirrorOnclick.onClick(mBtnMirror);
					} else if (isTouchOnView(mBtnScaleRotate, event.getRawX() - mRootXY.x, event.getRawY() - mRootXY.y)) {
						
					} else if (isTouchOnView(null, event.getRawX() - mRootXY.x, event.getRawY() - mRootXY.y)) {
						clickRootView();
					} else {
						// Releasing outside the focused sticker gives up focus; CompsContainer
						// forwards such events to it so this case is reached.
						notifyFocus(false);
					}
				} else {
					//若当前并不取得焦点，且在该页中没拖动过，则取得焦点
					if(ViewUtil.spacing(mTouchStart.x, mTouchStart.y, event.getRawX() - mRootXY.x,  
							event.getRawY() - mRootXY.y) < 10) {
						// An unfocused sticker takes focus only when released within 10 px of
						// where it was pressed.
						rootOnclick.onClick(null);
					}
				}
				// mClickUp tells CompsContainer that this sticker saw the release; the remaining
				// state resets for the next gesture.
				mClickDown = false;
				mClickUp = true;
				mMoved = false;
				mMode = 0;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one of two fingers ends the pinch, and the remaining finger does not
				// resume dragging.
				mMode = 0;
				break;
			}
			return result;
		}
	};

	/**
	 * 焦点监听事件
	 */
	OnClickListener rootOnclick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Serves both as the view's click listener and as a direct call from ACTION_UP with a
			// null view.
			if(!mIsFocus)
				notifyFocus(true);
		}
	};
	
	/**
	 * 删除按钮监听事件
	 */
	OnClickListener deleteOnclick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The container removes the view first; the null focus request then lets it unfocus
			// this sticker before the image is released.
			NotifyDelete();
			notifyFocus(false);
			MediaUtil.recycleImageView(mImgView);
		}
	};

	/**
	 * 镜像按钮监听事件
	 */
	OnClickListener mirrorOnclick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setImgMirror();
		}
	};

}
