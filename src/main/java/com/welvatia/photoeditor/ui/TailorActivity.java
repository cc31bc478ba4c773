/*
 * Lets the user crop and reorient the picture cached as "UnfinishedPicture.png". The picture is
 * shown through an ImageView matrix that can be dragged, pinch-scaled, turned in 90-degree steps
 * and mirrored, behind cover strips that frame a centered cut area of one of five aspect ratios.
 * Once the image view is laid out, each ratio's largest fitting size is computed, the ratio
 * nearest the bitmap's proportions is preselected, and the matrix is reset to fit the picture into
 * the cut area. Rotate, mirror and ratio changes re-fit and re-center through setImgCenter, while
 * drags and pinches edit the matrix step by step and keep mImageCenter and mScale in step with it.
 * Confirm renders the view, crops the cut area, optionally rescales it, overwrites the cached file
 * and returns result code 1 with IsRefreshBackPicture true; cancel returns the same code with the
 * flag false.
 */
package com.welvatia.photoeditor.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvatia.photoeditor.R;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import util.FileUtil;
import util.MediaUtil;
import util.ViewUtil;

public class TailorActivity extends AppCompatActivity {
    private RadioButtonManager mTypeManager;
    private RadioButtonManager mCutManager;

    private FrameLayout mBackLayout;
    private ImageButton mBtnCancel;
    private ImageButton mBtnConfirm;
    private ImageButton mBtnCut;
    private ImageButton mBtnRotate;

    /**
     * Five cut ratios; the sScaletype constants index mCutMeasure, mCutTypeButtons and the button
     * order in mCutManager alike, so they must stay 0 to 4.
     */
    private static final int sCutMeasureNumber = 5;
    private static final int sScaletype9To16 = 0;
    private static final int sScaletype3To4 = 1;
    private static final int sScaletype1To1 = 2;
    private static final int sScaletype4To3 = 3;
    private static final int sScaletype16To9 = 4;
    /**
     * Largest size of each ratio that fits the image view; entries stay null until the image
     * view's first layout pass fills them.
     */
    private ViewUtil.Size[] mCutMeasure = new ViewUtil.Size[sCutMeasureNumber];

    private ImageButton[] mCutTypeButtons = new ImageButton[sCutMeasureNumber];
    private ImageButton mBtnCurrentTailor;

    private Bitmap mBitmap;

    /**
     * Single transform from bitmap to view coordinates; gestures and buttons post-concatenate onto
     * it, and only setImgResetCenter clears it.
     */
    private Matrix mMatrix = new Matrix();
    private float[] mMatrixParam = new float[9];

    /**
     * Size of the chosen cut area, replaced by setCoverView; confirm crops exactly this size from
     * the view's center.
     */
    private ViewUtil.Size mCutAreaSize = new ViewUtil.Size();
    private PointF mImgViewCenter = new PointF();
    /**
     * Bitmap center mapped through mMatrix, in view coordinates; it is the pivot for scale, rotate
     * and mirror, which therefore leave it fixed, and it is recomputed after each translation.
     */
    private PointF mImageCenter = new PointF();

    private ImageView mImgView;
    private GifImageView mBackView;
    private LinearLayout mCoverLayout;
    private FrameLayout mFirstCoverLayout;
    private FrameLayout mCenterCoverLayout;
    private FrameLayout mSecondCoverLayout;

    private LinearLayout mCutSubBottom;
    private LinearLayout mRotateSubBottom;

    private ImageButton mBtnClockwise;
    private ImageButton mBtnCounterClockwise;
    private ImageButton mBtnHorizantalMirror;
    private ImageButton mBtnVerticalMirror;

    /**
     * Absolute scale currently in mMatrix, kept between sMinScale and sMaxScale so
     * setImgOriginalScale can turn a target scale into a relative factor.
     */
    float mScale = 1f;
    /**
     * Rotation from the buttons, kept in 0 to 359 in steps of 90; mirroring leaves it unchanged.
     */
    int mDegrees = 0;

    /**
     * Touch mode: 0 idle, 1 one-finger drag, 2 two-finger pinch.
     */
    private int mMode = 0;//初始状态
    private PointF mTouchStart = new PointF();
    /**
     * Finger distance at the previous pinch step, updated after each applied step so each step
     * only scales by its own change.
     */
    private float mTouchStartDis = 0f;

    /**
     * Target size for the saved result; -1 when the extra is absent, which skips the final rescale
     * in confirm.
     */
    private int mCenterWidth;
    private int mCenterHeight;

    /**
     * Background file and its view transform, read from the intent once the back view is laid out.
     */
    private File mBackFile;
    private float mBackScale = 1f;
    private int mBackTranslateX = 0;
    private int mBackTranslateY = 0;
    private int mBackRotation = 0;

    private static final float sMinScale = 0.3f;
    private static final float sMaxScale = 3f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tailor);

        mCenterWidth = getIntent().getIntExtra("CenterWidth", -1);
        mCenterHeight = getIntent().getIntExtra("CenterHeight", -1);

        mBackLayout = (FrameLayout) findViewById(R.id.back_layout);
        mBtnCancel = (ImageButton) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(cancelOnClick);
        mBtnConfirm = (ImageButton) findViewById(R.id.btn_confirm);
        mBtnConfirm.setOnClickListener(confirmOnClick);
        mBtnCut = (ImageButton) findViewById(R.id.btn_cut);
        mBtnCut.setOnClickListener(cutOnClick);
        mBtnRotate = (ImageButton) findViewById(R.id.btn_rotate);
        mBtnRotate.setOnClickListener(rotateOnClick);
        mTypeManager = new RadioButtonManager();
        mTypeManager.addButton(mBtnCut, R.drawable.button08_u, R.drawable.button08_d);
        mTypeManager.addButton(mBtnRotate, R.drawable.button17_u, R.drawable.button17_d);
        mTypeManager.select(mBtnCut);

        mCutTypeButtons[sScaletype9To16] = (ImageButton) findViewById(R.id.btn_9_16);
        mCutTypeButtons[sScaletype9To16].setOnClickListener(cut9to16OnClick);
        mCutTypeButtons[sScaletype3To4] = (ImageButton) findViewById(R.id.btn_3_4);
        mCutTypeButtons[sScaletype3To4].setOnClickListener(cut3to4OnClick);
        mCutTypeButtons[sScaletype1To1] = (ImageButton) findViewById(R.id.btn_1_1);
        mCutTypeButtons[sScaletype1To1].setOnClickListener(cut1to1OnClick);
        mCutTypeButtons[sScaletype4To3] = (ImageButton) findViewById(R.id.btn_4_3);
        mCutTypeButtons[sScaletype4To3].setOnClickListener(cut4to3OnClick);
        mCutTypeButtons[sScaletype16To9] = (ImageButton) findViewById(R.id.btn_16_9);
        mCutTypeButtons[sScaletype16To9].setOnClickListener(cut16to9OnClick);
        mCutManager = new RadioButtonManager();
        mCutManager.addButton(mCutTypeButtons[sScaletype9To16], R.drawable.tailor_9_16, R.drawable.cut_9_16_d);
        mCutManager.addButton(mCutTypeButtons[sScaletype3To4], R.drawable.tailor_3_4, R.drawable.cut_3_4_d);
        mCutManager.addButton(mCutTypeButtons[sScaletype1To1], R.drawable.tailor_1_1, R.drawable.cut_1_1_d);
        mCutManager.addButton(mCutTypeButtons[sScaletype4To3], R.drawable.tailor_4_3, R.drawable.cut_4_3_d);
        mCutManager.addButton(mCutTypeButtons[sScaletype16To9], R.drawable.tailor_16_9, R.drawable.cut_16_9_d);

        mBtnClockwise = (ImageButton) findViewById(R.id.btn_clockwise);
        mBtnClockwise.setOnClickListener(clockwiseOnClick);
        mBtnCounterClockwise = (ImageButton) findViewById(R.id.btn_counterclockwise);
        mBtnCounterClockwise.setOnClickListener(counterClockwiseOnClick);
        mBtnHorizantalMirror = (ImageButton) findViewById(R.id.btn_horizontal_mirror);
        mBtnHorizantalMirror.setOnClickListener(horizontalMirrorOnClick);
        mBtnVerticalMirror = (ImageButton) findViewById(R.id.btn_vertical_mirror);
        mBtnVerticalMirror.setOnClickListener(verticalMirrorOnClick);

        mImgView = (ImageView) findViewById(R.id.image_view);
        mCoverLayout = (LinearLayout) findViewById(R.id.cover_layout);
        mFirstCoverLayout = (FrameLayout) findViewById(R.id.first_cover);
        mCenterCoverLayout = (FrameLayout) findViewById(R.id.center_cover);
        mSecondCoverLayout = (FrameLayout) findViewById(R.id.second_cover);
        mBackView = (GifImageView) findViewById(R.id.back_view);

        mCutSubBottom = (LinearLayout) findViewById(R.id.cut_sub_bottom);
        mRotateSubBottom = (LinearLayout) findViewById(R.id.rotate_sub_bottom);

        // Without the cached picture there is nothing to edit, so the activity closes before any
        // listener that reads mBitmap is registered.
        mBitmap = MediaUtil.loadImageFromCache(this, "UnfinishedPicture.png");
        if (mBitmap == null) {
            finish();
            return;
        }
        mBitmap.setHasAlpha(true);
        // With an identity matrix the mapped center is half the bitmap size; setImgResetCenter
        // recomputes it after layout anyway.
        mImageCenter.set(mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f);
        mImgView.setImageBitmap(mBitmap);

        mBackView.getViewTreeObserver().addOnGlobalLayoutListener(backviewOnGlobalListener);

        ViewTreeObserver vto = mImgView.getViewTreeObserver();
        // Measured sizes exist only after layout, so the ratio sizes, preselected cut and initial
        // fit are computed here; the listener removes itself so this runs once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mImgView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int height = mImgView.getMeasuredHeight();
                int width = mImgView.getMeasuredWidth();
                mImgViewCenter.set(width / 2f, height / 2f);
                // Example: a 1080x1500 view gives 843x1500 for 9:16 and 1080x607 for 16:9.
                mCutMeasure[sScaletype9To16] = computeScaleSize(9, 16, width, height);
                mCutMeasure[sScaletype3To4] = computeScaleSize(3, 4, width, height);
                mCutMeasure[sScaletype1To1] = computeScaleSize(1, 1, width, height);
                mCutMeasure[sScaletype4To3] = computeScaleSize(4, 3, width, height);
                mCutMeasure[sScaletype16To9] = computeScaleSize(16, 9, width, height);
                // Must follow filling mCutMeasure, because the selection divides by those sizes.
                int scaleType = computeBitmapScaleType();
                mCutManager.select(mCutTypeButtons[scaleType]);
                setCoverView(scaleType, width, height);
                setImgResetCenter();
            }
        });

        mImgView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        mTouchStart.set(event.getX(), event.getY());
                        mMode = 1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mMode == 1) {
                            PointF end = new PointF(event.getX(), event.getY());
                            setImgTranslate(mTouchStart, end);
                            // Moving the start to the end point makes each move event translate
                            // only by its own delta.
                            mTouchStart.x = end.x;
                            mTouchStart.y = end.y;
                            mImgView.setImageMatrix(mMatrix);
                        } else if (mMode == 2) {
                            float newDist = spacing(event);
                            if (newDist > 10f) {
                                // Ratio to the previous step, e.g. fingers going from 200 to 220
                                // pixels apart give 1.1, which setImgChangeScale multiplies into
                                // mScale.
                                float scale = newDist / mTouchStartDis;
                                setImgChangeScale(scale);
                                mTouchStartDis = newDist;
                                mImgView.setImageMatrix(mMatrix);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    // Lifting any finger ends the gesture; a remaining finger does nothing until a
                    // new down event.
                    case MotionEvent.ACTION_POINTER_UP:
                        mMode = 0;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A pinch starts only when the fingers are over 10 pixels apart, so a
                        // near-zero start distance can't give a huge first ratio; otherwise the
                        // mode stays as it was.
                        mTouchStartDis = spacing(event);
                        if (mTouchStartDis > 10f) {
                            mMode = 2;
                        }
                        break;
                }
                // Returning true claims the gesture, so the later move and up events keep
                // arriving.
                return true;
            }

            // Straight-line distance between the first two pointers; called only while at least
            // two pointers are down.
            private float spacing(MotionEvent event) {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return (float) Math.sqrt(x * x + y * y);
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Images and the bitmap are released only when the activity is really closing, not when it
        // is merely hidden.
        if (isFinishing()) {
            MediaUtil.recycleImageView(mImgView);
            MediaUtil.recycleImageView(mBackView);
            MediaUtil.recycleBitmap(mBitmap);
            System.gc();
        }
    }

    ViewTreeObserver.OnGlobalLayoutListener backviewOnGlobalListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mBackView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            // Sizes the back view to the bitmap's pixel size before the caller's transform is
            // applied.
            ViewUtil.changeViewSize(mBackView, mBitmap.getWidth(), mBitmap.getHeight());

            Intent intent = getIntent();
            mBackFile = (File) intent.getSerializableExtra("BackFile");
            if (mBackFile != null) {
                showBg();
                Intent data = getIntent();
                // The stored scale, rotation and translation are applied as view properties after
                // showBg sets the drawable, with identity defaults for any missing extra.
                mBackScale = data.getFloatExtra("BackPictureScale", 1f);
                mBackTranslateX = data.getIntExtra("BackPictureTraslateX", 0);
                mBackTranslateY = data.getIntExtra("BackPictureTraslateY", 0);
                mBackRotation = data.getIntExtra("BackPictureRotation", 0);
                mBackView.setScaleX(mBackScale);
                mBackView.setScaleY(mBackScale);
                mBackView.setRotation(mBackRotation);
                mBackView.setTranslationX(mBackTranslateX);
                mBackView.setTranslationY(mBackTranslateY);
            }
        }
    };

    // Picks the cut ratio whose size fits the bitmap's proportions most closely.
    private int computeBitmapScaleType() {
        int result = 0;
        if (mBitmap != null) {
            int width = mBitmap.getWidth();
            int height = mBitmap.getHeight();
            float minDifference = Float.MAX_VALUE;
            for (int i = 0; i < sCutMeasureNumber; i++) {
                // Equal quotients mean the bitmap has the ratio's proportions, e.g. 3000x4000
                // against a 3:4 size of 1080x1440 gives matching 3000/1080 and 4000/1440; the
                // strict comparison keeps the lower index on ties, and a null bitmap yields 0, the
                // 9:16 ratio.
                float difference = Math.abs((width / mCutMeasure[i].width)
                        - (height / mCutMeasure[i].height));
                if (difference < minDifference) {
                    minDifference = difference;
                    result = i;
                }
            }
        }
        return result;
    }

    /**
     * Returns the largest widthScale:heightScale size inside width x height, in integer
     * arithmetic, so one side always equals the full view side, which setCoverView relies on; e.g.
     * 1080x1500 at 1:1 compares 1080 with 1500 and gives 1080x1080.
     */
    private ViewUtil.Size computeScaleSize(int widthScale, int heightScale, int width, int height) {
        if (width / widthScale < height / heightScale) {
            return new ViewUtil.Size(width, width * heightScale / widthScale);
        } else {
            return new ViewUtil.Size(height * widthScale / heightScale, height);
        }
    }

    View.OnClickListener cancelOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent data = getIntent();
            // Both cancel and confirm return result code 1, so the caller tells them apart by this
            // flag.
            data.putExtra("IsRefreshBackPicture", false);
            setResult(1, data);
            finish();
        }
    };

    View.OnClickListener confirmOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Rendering the whole view captures the matrix transform exactly as shown; areas
            // outside the picture stay transparent in ARGB_8888.
            Bitmap temp = Bitmap.createBitmap(mImgView.getWidth(), mImgView.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(temp);
            mImgView.draw(canvas);
            // The cut area is centered in the view, e.g. an 843x1500 cut in a 1080x1500 view gives
            // x 118 and y 0.
            int x = (mImgView.getWidth() - (int) mCutAreaSize.width) / 2;
            int y = (mImgView.getHeight() - (int) mCutAreaSize.height) / 2;
            Bitmap bitmap = Bitmap.createBitmap(temp, x, y, (int) mCutAreaSize.width,
                    (int) mCutAreaSize.height);
            temp.recycle();

            Bitmap dst = bitmap;
            // The rescale happens only when the caller passed a positive center size.
            if (mCenterWidth > 0 && mCenterHeight > 0) {
                float scale = MediaUtil.getAdjustScale((int) mCutAreaSize.width,
                        (int) mCutAreaSize.height, mCenterWidth, mCenterHeight);
                dst = Bitmap.createScaledBitmap(bitmap,
                        (int) (mCutAreaSize.width * scale), (int) (mCutAreaSize.height * scale), true);
                // At scale 1 the same bitmap comes back, and it is still to be saved.
                if (dst != bitmap) {
                    bitmap.recycle();
                }
            }
            // Overwrites the same cache file this activity loaded, so the caller finds the result
            // there.
            MediaUtil.savePNGImageToCache(TailorActivity.this, dst, "UnfinishedPicture.png");
            dst.recycle();


            Intent data = getIntent();
            data.putExtra("IsRefreshBackPicture", true);
            setResult(1, data);
            finish();
        }
    };

    View.OnClickListener cutOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cut and rotate each show their own sub bar and hide the other.
            mCutSubBottom.setVisibility(View.VISIBLE);
            mRotateSubBottom.setVisibility(View.INVISIBLE);
            mTypeManager.select(view);
        }
    };

    View.OnClickListener rotateOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mCutSubBottom.setVisibility(View.INVISIBLE);
            mRotateSubBottom.setVisibility(View.VISIBLE);
            mTypeManager.select(view);
        }
    };

    View.OnClickListener cut9to16OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicking the ratio already chosen is ignored, so the user's positioning survives;
            // otherwise covers, cut size and fit are rebuilt and the matrix is reset.
            if (mCutManager.getmSelected() != view) {
                mCutManager.select(view);
                setCoverView(sScaletype9To16, mImgView.getWidth(), mImgView.getHeight());
                setImgResetCenter();
            }
        }
    };

    View.OnClickListener cut3to4OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mCutManager.getmSelected() != view) {
                mCutManager.select(view);
                setCoverView(sScaletype3To4, mImgView.getWidth(), mImgView.getHeight());
                setImgResetCenter();
            }
        }
    };

    View.OnClickListener cut1to1OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mCutManager.getmSelected() != view) {
                mCutManager.select(view);
                setCoverView(sScaletype1To1, mImgView.getWidth(), mImgView.getHeight());
                setImgResetCenter();
            }
        }
    };

    View.OnClickListener cut4to3OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mCutManager.getmSelected() != view) {
                mCutManager.select(view);
                setCoverView(sScaletype4To3, mImgView.getWidth(), mImgView.getHeight());
                setImgResetCenter();
            }
        }
    };

    View.OnClickListener cut16to9OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mCutManager.getmSelected() != view) {
                mCutManager.select(view);
                setCoverView(sScaletype16To9, mImgView.getWidth(), mImgView.getHeight());
                setImgResetCenter();
            }
        }
    };

    /**
     * Builds three strips around the cut area: when the cut fills the full height the strips sit
     * left and right, otherwise top and bottom; e.g. an 843x1500 cut in a 1080x1500 view gets two
     * 118-pixel side strips.
     */
    private void setCoverView(int scaleType, float maxWidth, float maxHeight){
        // Exact equality holds when computeScaleSize took its height-filling branch.
        if (mCutMeasure[scaleType].height == maxHeight) {
            mCoverLayout.setOrientation(LinearLayout.HORIZONTAL);
            int sidesWidth = (int) ((maxWidth - mCutMeasure[scaleType].width) / 2);
            ViewUtil.changeViewSize(mFirstCoverLayout, sidesWidth, (int) maxHeight);
            ViewUtil.changeViewSize(mSecondCoverLayout, sidesWidth, (int) maxHeight);
            ViewUtil.changeViewSize(mCenterCoverLayout, (int) mCutMeasure[scaleType].width,
                    (int) mCutMeasure[scaleType].height);
        } else {
            mCoverLayout.setOrientation(LinearLayout.VERTICAL);
            int sidesHeight = (int) ((maxHeight - mCutMeasure[scaleType].height) / 2);
            ViewUtil.changeViewSize(mFirstCoverLayout, (int) maxWidth, sidesHeight);
            ViewUtil.changeViewSize(mSecondCoverLayout, (int) maxWidth, sidesHeight);
            ViewUtil.changeViewSize(mCenterCoverLayout, (int) mCutMeasure[scaleType].width,
                    (int) mCutMeasure[scaleType].height);
        }
        // Later fits and the confirm crop use this size; the back view is also resized to it.
        mCutAreaSize = mCutMeasure[scaleType];
        ViewUtil.changeViewSize(mBackView, (int) mCutAreaSize.width, (int) mCutAreaSize.height);
    }

    View.OnClickListener clockwiseOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setImgRotate(90);
        }
    };

    View.OnClickListener counterClockwiseOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setImgRotate(-90);
        }
    };

    View.OnClickListener horizontalMirrorOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 0 mirrors horizontally and 1 vertically in setImgMirror.
            setImgMirror(0);
        }
    };

    View.OnClickListener verticalMirrorOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setImgMirror(1);
        }
    };

    /**
     * Translation is the only step here that moves the pivot, so the image center is remapped
     * after it.
     */
    private void setImgTranslate(PointF from, PointF to) {
        mMatrix.postTranslate(to.x - from.x, to.y - from.y);
        refreshBitmapCenter();
    }

    /**
     * Turns a relative pinch factor into an absolute target, e.g. mScale 2.5 and factor 1.5 give
     * 3.75, clamped to 3 and applied as 1.2.
     */
    private void setImgChangeScale(float changeScale) {
        float scale = changeScale * mScale;
        setImgOriginalScale(scale);
    }

    private void setImgOriginalScale(float scale) {
        if (scale < sMinScale) {
            scale = sMinScale;
        } else if (scale > sMaxScale) {
            scale = sMaxScale;
        }
        // Dividing by the current scale makes the posted factor land exactly on the target;
        // scaling about the image center keeps that center fixed, so no refresh is needed.
        float changeScale = scale / mScale;
        if(changeScale > 0){
            mMatrix.postScale(changeScale, changeScale, mImageCenter.x, mImageCenter.y);
            mScale = scale;
        }
    }

    private void setImgRotate(int degrees) {
        mMatrix.postRotate(degrees, mImageCenter.x, mImageCenter.y);
        // Adding 360 keeps the remainder non-negative, e.g. 0 minus 90 gives 270 and 270 plus 90
        // gives 0.
        mDegrees = (mDegrees + degrees + 360) % 360;
        setImgCenter();
    }

    /**
     * Mirrors about the image center; any other direction value only re-fits.
     */
    private void setImgMirror(int direction) {
        if (direction == 0) {
            Log.e("aaa", "水平");
            mMatrix.postScale(-1, 1, mImageCenter.x, mImageCenter.y);
        } else if (direction == 1) {
            Log.e("aaa", "垂直");
            mMatrix.postScale(1, -1, mImageCenter.x, mImageCenter.y);
        }
        setImgCenter();
    }

    /**
     * Fits the turned picture into the cut area, swapping width and height at 90 or 270 degrees;
     * the scale from getAdjustScale is treated as absolute and clamped, and the picture is
     * re-centered, so earlier drags and pinches are discarded.
     */
    private void setImgCenter() {
        int width;
        if (mDegrees % 180 == 0) {
            width = mBitmap.getWidth();
        } else {
            width = mBitmap.getHeight();
        }
        float scale = MediaUtil.getAdjustScale(width, mDegrees % 180 == 0 ? mBitmap.getHeight()
                : mBitmap.getWidth(), mCutAreaSize.width, mCutAreaSize.height);
        setImgOriginalScale(scale);
        // After this translation refreshBitmapCenter puts mImageCenter on mImgViewCenter.
        setImgTranslate(mImageCenter, mImgViewCenter);
        mImgView.setImageMatrix(mMatrix);
    }

    /**
     * Order matters: the center is refreshed after the reset so it is the bitmap's own center, and
     * mScale and mDegrees are set to match the identity matrix before setImgCenter computes its
     * relative factor.
     */
    private void setImgResetCenter() {
        mMatrix.reset();
        refreshBitmapCenter();
        mScale = 1;
        mDegrees = 0;
        setImgCenter();
    }

    private void refreshBitmapCenter() {
        // Maps the bitmap bounds through the matrix; with only 90-degree turns, mirrors, scale and
        // translation, the center of the mapped rectangle is the image center.
        RectF rectf = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(rectf);
        mImageCenter.set(rectf.centerX(), rectf.centerY());
    }

    private void showBg() {
        // Only an exact "gif" suffix is decoded as an animated GifDrawable; if that throws, the
        // trace is printed and the back view is left unchanged. Other files are decoded as a
        // bitmap from their path.
        if (FileUtil.getFileSuffix(mBackFile).equals("gif")) {
            GifDrawable gifFromFile = null;
            try {
                gifFromFile = new GifDrawable(mBackFile);
                mBackView.setImageDrawable(gifFromFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            mBackView.setImageDrawable(new BitmapDrawable(getResources(), mBackFile.getAbsolutePath()));
        }
    }
}
