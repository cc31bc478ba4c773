/*
 * Lets the user retouch a cached picture with brush tools and writes the result back to the same
 * cache file. onCreate loads "UnfinishedPicture.png" into mImage, draws every stroke through
 * mCanvas onto the separate bitmap mCanvasImage, and shows that bitmap in mImageView over an
 * optional background picture named in the intent. The touch listener calls the blur, mosaic,
 * transparent or clear routine for each event and records the call as an Operator. On finger up,
 * the gesture's list is pushed onto a bounded undo history. Undo rebuilds the canvas from mImage
 * and replays older gestures, while redo replays one gesture on top, so both rely on replay
 * repeating the original calls in order.
 */
package com.welvatia.photoeditor.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.welvatia.photoeditor.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import util.FileUtil;
import util.MathUtil;
import util.MediaUtil;
import util.ViewUtil;

/**
 * Both exit buttons finish with result code 3 and set the boolean extra IsRefreshBackPicture on
 * the launching intent, true only after the picture was saved.
 */
public class PaintActivity extends AppCompatActivity {

    private File mBackFile;
    private FrameLayout mBackLayout;
    private LinearLayout mLayoutTop;
    private LinearLayout mPreviewLayout;
    private HorizontalScrollView mScroll;
    private ImageButton mBtnCancel;
    private ImageButton mBtnConfirm;
    private ImageButton mBtnBlur;
    private ImageButton mBtnMosaic;
    private ImageButton mBtnClear;
    private ImageButton mBtnBack;
    private ImageButton mBtnForward;
    private RadioButtonManager mButtonManager;
    private ImageView mImageView;
    private ImageView mPreview;
    private ImageView mBackView;
    /**
     * Shared by all brush routines, each of which resets it before configuring its own mode.
     */
    private Paint mPaint;
    /**
     * Always draws into mCanvasImage; undo replaces that bitmap and re-points this canvas at the
     * new one, so the two must stay paired.
     */
    private Canvas mCanvas;
    private Bitmap mCanvasImage;
    /**
     * Mutable ARGB_8888 copy of the loaded picture; the base that undo rebuilds from and that
     * clear copies pixels back from.
     */
    private Bitmap mImage;
    /**
     * Stamp shape for blur; its height also sets the transparent brush radius.
     */
    private Bitmap mBlurBitmap;
    /**
     * Its width sets the mosaic and clear radius, and it is the shape for transparent and clear.
     */
    private Bitmap mClearBitmap;
    private SeekBar mSeekbar;

    /**
     * Mode ids stored in Operator.mode and compared in the touch, undo and redo dispatch.
     */
    private final int mModeBlur = 0;
    private final int mModeMosaic = 1;
    private final int mModeTransparent = 2;
    private final int mModeClear = 3;

    private int mMode = mModeBlur;

    /**
     * Range of the brush scale driven by the slider; mScale is saved into each Operator so replay
     * uses the size in effect when the stroke was drawn.
     */
    private float mMaxScale = 1.0f;
    private float mMinScale = 0.3f;
    private float mDefaultScale = 0.5f;
    private float mScale = mDefaultScale;

    /**
     * Edge length in bitmap pixels of a mosaic cell; cells are aligned to a grid starting at the
     * origin.
     */
    private int mBlockSize = 20;

    /**
     * Previous point of the current gesture; each move stroke runs from here to the new point,
     * after which it advances.
     */
    private PointF mTouchStart = new PointF();

    /**
     * Only chooses the first blur angle on touch down; that angle is stored so replay never draws
     * from it again.
     */
    private Random mRandom = new Random(System.currentTimeMillis());

    private final int mMaxStore = 10;

    /**
     * Undo history: one list of Operators per finished gesture, oldest first, capped at mMaxStore
     * entries.
     */
    private LinkedList<ArrayList<Operator>> mStoredOPT = new LinkedList<>();

    /**
     * Index of the last gesture currently painted on the canvas; -1 means none. Entries after it
     * are redo steps.
     */
    private int mCurrentIndex = -1;

    /**
     * Operators of the gesture in progress, created on ACTION_DOWN and handed to store() on
     * ACTION_UP, after which the history holds the list.
     */
    private ArrayList<Operator> mOptList;

    /**
     * Background picture transform read from the intent and applied to mBackView as view
     * properties: translation in pixels, rotation in degrees.
     */
    private float mBackScale = 1.0f;
    private int mBackTranslateX = 0;
    private int mBackTranslateY = 0;
    private int mBackRotation = 0;

    /**
     * One recorded brush call: start and end are bitmap points, scale is the brush scale at the
     * time, degrees is used only by blur, and mode picks the routine that replay calls.
     */
    class Operator {
        PointF start = new PointF();
        PointF end = new PointF();
        float scale;
        float degrees;
        int mode;
    }

    /**
     * Runs once after the first layout, removing itself first. Sizes the background view to the
     * picture's pixel dimensions, then, if the intent carries a BackFile, shows it and applies the
     * stored scale, rotation and translation.
     */
    ViewTreeObserver.OnGlobalLayoutListener backviewOnGlobalListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            mBackView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            ViewUtil.changeViewSize(mBackView, mImage.getWidth(), mImage.getHeight());
            mBackFile = (File) getIntent().getSerializableExtra("BackFile");
            if (mBackFile != null) {
                showBg();

                Intent data = getIntent();
                // Keys are read as spelled; absent extras fall back to identity values (scale 1,
                // no shift, no rotation).
                mBackScale = data.getFloatExtra("BackPictureScale", 1.0f);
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

    /**
     * Touch coordinates are used directly as bitmap coordinates. Returning true for every event
     * keeps the rest of the gesture coming to this view.
     */
    View.OnTouchListener imageTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking drops the pointer index, so second-finger down and up events fall to default
            // and are ignored.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mOptList = new ArrayList<>();
                Operator optDown = new Operator();
                if (mMode == mModeBlur) {
                    // Random angle from 0 to 359 for the first blur stamp; it is saved in
                    // optDown.degrees because replay has no other way to reproduce it.
                    int degrees = mRandom.nextInt(360);
                    optDown.degrees = degrees;
                    blur(event.getX(), event.getY(), degrees);
                } else if (mMode == mModeMosaic) {
                    // On down the stroke has zero length, so mosaic, transparent and clear each
                    // stamp once at the touch point.
                    mosaic(event.getX(), event.getY(), event.getX(), event.getY());
                } else if (mMode == mModeTransparent) {
                    transparent(event.getX(), event.getY(), event.getX(), event.getY());
                } else if (mMode == mModeClear) {
                    clear(event.getX(), event.getY(), event.getX(), event.getY());
                }

                mTouchStart.set(event.getX(), event.getY());
                optDown.start.set(event.getX(), event.getY());
                optDown.end.set(event.getX(), event.getY());
                optDown.mode = mMode;
                optDown.scale = mScale;
                mOptList.add(optDown);

                break;
            case MotionEvent.ACTION_MOVE:
                Operator optMove = new Operator();
                // Angle of the segment from the previous point to the first pointer's position, in
                // radians from -π to π.
                double angle  = Math.atan2(event.getY(0) - mTouchStart.y, event.getX(0) - mTouchStart.x);

                if (mMode == mModeBlur) {
                    // Converted to degrees and shifted by 360, giving 180 to 540, which the
                    // rotation treats as the same angle modulo 360. Example: moving left from
                    // (100, 50) to (80, 50) gives atan2(0, -20) = π, so 180 + 360 = 540. Blur
                    // stamps only at the new point, turned along the motion, while the other modes
                    // sweep the whole segment.
                    float degrees = (float) Math.toDegrees(angle) + 360.0f;
                    optMove.degrees = degrees;
                    blur(event.getX(), event.getY(), degrees);
                } else if (mMode == mModeMosaic) {
                    mosaic(mTouchStart.x, mTouchStart.y, event.getX(), event.getY());
                } else if (mMode == mModeTransparent) {
                    transparent(mTouchStart.x, mTouchStart.y, event.getX(), event.getY());
                } else if (mMode == mModeClear) {
                    clear(mTouchStart.x, mTouchStart.y, event.getX(), event.getY());
                }
                // Each move Operator keeps the segment it was drawn from, so replay produces the
                // same stamps.
                optMove.start.set(mTouchStart.x, mTouchStart.y);
                optMove.end.set(event.getX(), event.getY());
                optMove.mode = mMode;
                optMove.scale = mScale;
                mOptList.add(optMove);

                Log.e("move", mTouchStart.x + " " + mTouchStart.y + " - " + event.getX() + " " + event.getY());
                // Advancing the start point makes consecutive move segments join end to end.
                mTouchStart.set(event.getX(), event.getY());

                break;
            case MotionEvent.ACTION_UP:
                store();
                // After a new gesture, redo is gone and undo is possible; the two button images
                // are set to match.
                mBtnForward.setImageResource(R.drawable.button23_u);
                mBtnBack.setImageResource(R.drawable.button22_d);
                break;

            default:
                break;
            }
            return true;
        }
    };

    /**
     * Hides the tool scroll strip once after the first layout, when heights are known, because
     * changeScrollVisible divides by the top layout's height.
     */
    ViewTreeObserver.OnGlobalLayoutListener scrollOnGlobalListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            mScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            changeScrollVisible(false);
        }
    };

    View.OnClickListener cancelOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Leaves without saving; the false extra tells the caller not to reload the picture.
            Intent intent = getIntent();
            intent.putExtra("IsRefreshBackPicture", false);
            setResult(3, intent);
            finish();
        }
    };

    View.OnClickListener confirmOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The image view's background must be a ColorDrawable here, or the cast throws.
            ColorDrawable d = (ColorDrawable) mImageView.getBackground();
            Bitmap tmp = Bitmap.createBitmap(mImage.getWidth(), mImage.getHeight(), mImage.getConfig());
            Canvas canvas = new Canvas(tmp);
            Paint paint = new Paint();

            // SRC fills every pixel with the chosen color; the default SRC_OVER draw then lets it
            // show wherever strokes left transparency.
            canvas.drawColor(d.getColor(), PorterDuff.Mode.SRC);
            canvas.drawBitmap(mCanvasImage, 0, 0, paint);
            // Overwrites the same cache file that onCreate loaded.
            MediaUtil.savePNGImageToCache(PaintActivity.this, tmp, "UnfinishedPicture.png");

            // Detach the canvas before recycling its bitmap.
            canvas.setBitmap(null);
            tmp.recycle();

            Intent intent = getIntent();
            intent.putExtra("IsRefreshBackPicture", true);
            setResult(3, intent);
            finish();
        }
    };

    View.OnClickListener blurOnClick =new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each tool button acts only when it changes the mode: it selects the button, hides
            // the scroll strip and resets the size slider to the default scale.
            if (mMode != mModeBlur) {
                mButtonManager.select(mBtnBlur);
                mMode = mModeBlur;
                changeScrollVisible(false);
                setSeekBarDefault();
            }
        }
    };

    View.OnClickListener mosaicOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mMode != mModeMosaic) {
                mButtonManager.select(mBtnMosaic);
                mMode = mModeMosaic;
                changeScrollVisible(false);
                setSeekBarDefault();
            }
        }
    };

    View.OnClickListener clearOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mMode != mModeClear) {
                mButtonManager.select(mBtnClear);
                mMode = mModeClear;
                changeScrollVisible(false);
                setSeekBarDefault();
            }
        }
    };

    View.OnClickListener backOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Button images follow availability: after an undo, redo is possible, and the back
            // image changes only once no gesture is left applied.
            if (undo()) {
                mBtnForward.setImageResource(R.drawable.button23_d);
                if (mCurrentIndex < 0) {
                    mBtnBack.setImageResource(R.drawable.button22_u);
                }
            }
        }
    };

    View.OnClickListener forwardOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // After a redo, undo is possible; the forward image changes only when no redo entry
            // remains.
            if (redo()) {
                mBtnBack.setImageResource(R.drawable.button22_d);
                if (mCurrentIndex + 1 >= mStoredOPT.size()) {
                    mBtnForward.setImageResource(R.drawable.button23_u);
                }
            }
        }
    };

    /**
     * Runs once after the first layout, sizing the layout that holds the image to the picture's
     * pixel size.
     */
    ViewTreeObserver.OnGlobalLayoutListener backLayoutOnGlobalListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            mBackLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            ViewUtil.changeViewSize(mBackLayout, mImage.getWidth(), mImage.getHeight());
        }
    };

    /**
     * The slider sets the brush scale through MathUtil within mMinScale to mMaxScale, and while it
     * is dragged a preview of the brush shape is shown at that scale.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mPreviewLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mPreviewLayout.setVisibility(View.VISIBLE);
            // The preview shows mBlurBitmap in blur mode and mClearBitmap in every other mode.
            Bitmap bm = (mMode == mModeBlur) ? mBlurBitmap : mClearBitmap;
            mPreview.setImageBitmap(bm);
            // Applied on touch-down too, so the preview opens at the current size before any
            // progress change.
            float value = MathUtil.progressToValue(seekBar.getProgress(), mMinScale, mMaxScale);
            mScale = value;
            mPreview.setScaleX(value);
            mPreview.setScaleY(value);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float value = MathUtil.progressToValue(progress, mMinScale, mMaxScale);
            mScale = value;
            mPreview.setScaleX(value);
            mPreview.setScaleY(value);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing cached picture ends the activity before any listener that reads mImage is
        // registered.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paint);

        mBackLayout = (FrameLayout) findViewById(R.id.back_layout);
        mLayoutTop = (LinearLayout) findViewById(R.id.layout_top);
        mPreviewLayout = (LinearLayout) findViewById(R.id.preview_layout);
        mScroll = (HorizontalScrollView) findViewById(R.id.horizontal_scroll);

        mBtnCancel = (ImageButton) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(cancelOnClick);
        mBtnConfirm = (ImageButton) findViewById(R.id.btn_confirm);
        mBtnConfirm.setOnClickListener(confirmOnClick);
        mBtnBlur = (ImageButton) findViewById(R.id.btn_blur);
        mBtnBlur.setOnClickListener(blurOnClick);
        mBtnMosaic = (ImageButton) findViewById(R.id.btn_mosaic);
        mBtnMosaic.setOnClickListener(mosaicOnClick);
        mBtnClear = (ImageButton) findViewById(R.id.btn_clear);
        mBtnClear.setOnClickListener(clearOnClick);
        mBtnBack = (ImageButton) findViewById(R.id.btn_up);
        mBtnBack.setOnClickListener(backOnClick);
        mBtnForward = (ImageButton) findViewById(R.id.btn_forward);
        mBtnForward.setOnClickListener(forwardOnClick);

        mButtonManager = new RadioButtonManager();
        mButtonManager.addButton(mBtnBlur, R.drawable.button13_u, R.drawable.button13_d);
        mButtonManager.addButton(mBtnMosaic, R.drawable.button14_u, R.drawable.button14_d);
        mButtonManager.addButton(mBtnClear, R.drawable.button16_u, R.drawable.button16_d);
        mButtonManager.select(mBtnBlur);

        mImageView = (ImageView) findViewById(R.id.image);
        mPreview = (ImageView) findViewById(R.id.preview_view);
        mSeekbar = (SeekBar) findViewById(R.id.seek_bar);

        mImage = MediaUtil.loadImageFromCache(this, "UnfinishedPicture.png");
        if (mImage == null) {
            finish();
            return;
        }
        // Mutable ARGB_8888 copy with alpha enabled, so strokes can be drawn and can leave
        // transparent pixels.
        mImage = mImage.copy(Bitmap.Config.ARGB_8888, true);
        mImage.setHasAlpha(true);
        // Strokes go onto this separate bitmap, leaving mImage as the base for clear and undo.
        mCanvasImage = Bitmap.createBitmap(mImage);

        mPaint = new Paint();
        mCanvas = new Canvas(mCanvasImage);
        // The draw filter turns on anti-aliasing and bitmap filtering for every draw on this
        // canvas.
        mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        mImageView.setImageBitmap(mCanvasImage);

        mBlurBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blur);
        mClearBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.beijingbichu);

        mBackView = (GifImageView) findViewById(R.id.back_view);
        mBackView.getViewTreeObserver().addOnGlobalLayoutListener(backviewOnGlobalListener);

        mImageView.setOnTouchListener(imageTouchListener);
        mScroll.getViewTreeObserver().addOnGlobalLayoutListener(scrollOnGlobalListener);
        mSeekbar.setOnSeekBarChangeListener(seekBarChangeListener);
        mBackLayout.getViewTreeObserver().addOnGlobalLayoutListener(backLayoutOnGlobalListener);

        // mScale already starts at mDefaultScale; this puts the slider at the matching position.
        setSeekBarDefault();
    }

    @Override
    protected void onStop() {
        // Bitmaps are freed only when finishing, since a merely stopped activity may return and
        // still needs them.
        super.onStop();

        if (isFinishing()) {
            mCanvas.setBitmap(null);

            MediaUtil.recycleBitmap(mCanvasImage);
            MediaUtil.recycleBitmap(mImage);
            MediaUtil.recycleBitmap(mBlurBitmap);
            MediaUtil.recycleBitmap(mClearBitmap);

            MediaUtil.recycleImageView(mImageView);
            MediaUtil.recycleImageView(mBackView);

            System.gc();
        }
    }

    /**
     * Shows the file as a GifDrawable when its suffix is gif and as a bitmap otherwise. A missing
     * file leaves the view as it was, and a gif that fails to open leaves it empty.
     */
    public void showBg() {
        //显示背景图像
        if (mBackFile.exists()) {
            mBackView.setImageDrawable(null);
            if (FileUtil.getFileSuffix(mBackFile).equals("gif")) {
                try {
                    mBackView.setImageDrawable(new GifDrawable(mBackFile));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                mBackView.setImageDrawable(new BitmapDrawable(getResources(), mBackFile.getAbsolutePath()));
            }
        }
    }

    /**
     * Live overload: uses the slider's current scale and refreshes the image view.
     */
    private void blur(float x, float y, float degrees) {
        blur(x, y, degrees, mScale, true);
    }

    /**
     * Stamps mBlurBitmap once, tinted with the canvas color under the point, rotated by degrees
     * and scaled about its center, with its center placed on (x, y).
     */
    private void blur(float x, float y, float degrees, float scale, boolean isShow) {
        // Clamps so getPixel stays inside the bitmap; the stamp itself may still reach past the
        // edges.
        if (x < 0) {
            x = 0;
        } else if (x >= mCanvasImage.getWidth()) {
            x = mCanvasImage.getWidth() - 1;
        }
        if (y < 0) {
            y = 0;
        } else if (y >= mCanvasImage.getHeight()) {
            y = mCanvasImage.getHeight() - 1;
        }

        mPaint.reset();
        mPaint.setAntiAlias(true);
        // Reads from the canvas being drawn on, so each stamp picks up colors left by earlier
        // ones, and replay must keep the same order.
        int color = mCanvasImage.getPixel((int) x, (int) y);
        // Masking the top byte with 0xaf caps the tint's alpha, so an opaque pixel gives alpha
        // 0xaf. SRC_IN then paints the stamp in that color with its own alpha multiplied in.
        color = color & 0xafffffff;
        mPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

        // Integer center of the brush. The matrix rotates about it, scales about it, then moves it
        // to (x, y). Example: a 100x100 brush at scale 0.5 stamped at (300, 200) covers 275 to 325
        // by 175 to 225.
        PointF center = new PointF(mBlurBitmap.getWidth() / 2, mBlurBitmap.getHeight() / 2);
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, center.x, center.y);
        matrix.postScale(scale, scale, center.x, center.y);
        matrix.postTranslate(x - center.x, y - center.y);

        mCanvas.drawBitmap(mBlurBitmap, matrix, mPaint);
        if (isShow) {
            mImageView.setImageBitmap(mCanvasImage);
        }
    }

    private void mosaic(float fromX, float fromY, float toX, float toY) {
        mosaic(fromX, fromY, toX, toY, mScale, true);
    }

    /**
     * Walks from (fromX, fromY) toward (toX, toY) in points spaced at most one radius apart. At
     * each point, it fills every grid cell touching a square of half-side radius with the color at
     * that cell's center.
     */
    private void mosaic(float fromX, float fromY, float toX, float toY, float scale, boolean isShow) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        // SRC writes the color and its alpha without blending, so each cell ends up uniform even
        // over transparent pixels.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // The width is halved with integer division before scaling: width 101 at scale 0.5 gives
        // 50 * 0.5 = 25. A 100 px stroke then gives step = 100 / 25 + 1 = 5 points, 20 px apart,
        // starting at the from point. The to point is left for the next stroke, which starts
        // there.
        float radius = mClearBitmap.getWidth() / 2 * scale;
        float disX = toX - fromX;
        float disY = toY - fromY;
        int step = (int) (Math.sqrt(disX * disX + disY * disY) / radius) + 1;
        float stepX = disX / step;
        float stepY = disY / step;
        for (int i = 0; i < step; i++) {
            RectF rectf = new RectF(Math.max(fromX - radius, 0), Math.max(fromY - radius, 0),
                    Math.min(fromX + radius, mImage.getWidth()), Math.min(fromY + radius, mImage.getHeight()));
            // Expands the clipped square outward to whole cells: floor for the low edges, ceil for
            // the high edges.
            int left = (int) Math.floor(rectf.left / mBlockSize);
            int right = (int) Math.ceil(rectf.right / mBlockSize);
            int top = (int) Math.floor(rectf.top / mBlockSize);
            int bottom = (int) Math.ceil(rectf.bottom / mBlockSize);
            for (int p = left; p < right; p++) {
                for (int q = top; q < bottom; q++) {
                    // Cells sit on a fixed grid, so a cell always covers the same pixels; the last
                    // row and column are cut to the picture size.
                    RectF rect = new RectF(p * mBlockSize, q * mBlockSize, (p + 1) * mBlockSize, (q + 1) * mBlockSize);
                    if (rect.right > mImage.getWidth()) {
                        rect.right = mImage.getWidth();
                    }
                    if (rect.bottom > mImage.getHeight()) {
                        rect.bottom = mImage.getHeight();
                    }
                    // Center pixel as currently drawn. Once a cell is filled, its center already
                    // holds that color, so passing over it again in the same stroke leaves it
                    // unchanged.
                    int color = mCanvasImage.getPixel((int)rect.centerX(), (int)rect.centerY());
                    mPaint.setColor(color);
                    mCanvas.drawRect(rect, mPaint);
                }
            }
            fromX += stepX;
            fromY += stepY;
        }
        if (isShow) {
            mImageView.setImageBitmap(mCanvasImage);
        }
    }

    private void transparent(float fromX, float fromY, float toX, float toY) {
        transparent(fromX, fromY, toX, toY, mScale, true);
    }

    /**
     * Like mosaic, but points are spaced at most a fifth of a radius apart. At each point
     * mClearBitmap is stretched into the clipped square with XOR, which clears canvas pixels where
     * both brush and canvas are opaque.
     */
    private void transparent(float fromX, float fromY, float toX, float toY, float scale, boolean isShow) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        // Radius here comes from the blur brush height. Squares cut by the picture edge squeeze
        // the brush into them.
        float radius = mBlurBitmap.getHeight() / 2 * scale;
        float disX = toX - fromX;
        float disY = toY - fromY;
        // Example: radius 25 and a 100 px stroke give 100 / 25 * 5 + 1 = 21 points, about 4.8 px
        // apart.
        int step = (int) (Math.sqrt(disX * disX + disY * disY) / radius * 5) + 1;
        float stepX = disX / step;
        float stepY = disY / step;
        for (int i = 0; i < step; i++) {
            Rect rect = new Rect((int)Math.max(fromX - radius, 0), (int)Math.max(fromY - radius, 0),
                    (int)Math.min(fromX + radius, mImage.getWidth()), (int)Math.min(fromY + radius, mImage.getHeight()));
            Rect r = new Rect(0, 0, mClearBitmap.getWidth(), mClearBitmap.getHeight());
            mCanvas.drawBitmap(mClearBitmap, r, rect, mPaint);
            fromX += stepX;
            fromY += stepY;
        }
        if (isShow) {
            mImageView.setImageBitmap(mCanvasImage);
        }
    }

    private void clear(float fromX, float fromY, float toX, float toY) {
        clear(fromX, fromY, toX, toY, mScale, true);
    }

    /**
     * Paints pixels of mImage back through the mClearBitmap shape along the stroke, with points at
     * most half a radius apart.
     */
    private void clear(float fromX, float fromY, float toX, float toY, float scale, boolean isShow) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        float radius = mClearBitmap.getWidth() / 2 * scale;
        float disX = toX - fromX;
        float disY = toY - fromY;
        // Example: radius 25 and a 100 px stroke give 100 / 25 * 2 + 1 = 9 points.
        int step = (int) (Math.sqrt(disX * disX + disY * disY) / radius * 2) + 1;
        float stepX = disX / step;
        float stepY = disY / step;
        for (int i = 0; i < step; i++) {
            Rect rect = new Rect((int)Math.max(fromX - radius, 0), (int)Math.max(fromY - radius, 0),
                    (int)Math.min(fromX + radius, mImage.getWidth()), (int)Math.min(fromY + radius, mImage.getHeight()));
            // A fresh mutable scaled brush is built for each point and recycled after use.
            Bitmap b = Bitmap.createScaledBitmap(mClearBitmap, (int) (mClearBitmap.getWidth() * scale),
                    (int) (mClearBitmap.getHeight() * scale), false).copy(Bitmap.Config.ARGB_8888, true);
            b.setHasAlpha(true);
            Canvas brushCanvas = new Canvas(b);
            Paint brushPaint = new Paint();
            brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // SRC_IN keeps the brush's alpha but takes colors from mImage, offset so the brush
            // center samples the rect center. Example: brush 50 px wide, rect centerX 200: mImage
            // is drawn at x = -175, so brush columns 0 to 49 hold picture columns 175 to 224.
            brushCanvas.drawBitmap(mImage, b.getWidth() / 2 - rect.centerX(), b.getHeight() / 2 - rect.centerY(), brushPaint);
            // Placed at the same offset (200 - 25 = 175 in the example), so the pixels land where
            // they came from; SRC_OVER blends the brush's soft edges over the current canvas.
            mCanvas.drawBitmap(b, rect.centerX() - b.getWidth() / 2, rect.centerY() - b.getHeight() / 2, mPaint);
            b.recycle();
            fromX += stepX;
            fromY += stepY;
        }
        if (isShow) {
            mImageView.setImageBitmap(mCanvasImage);
        }
    }

    /**
     * Copies the clicked view's background color onto the image view, which confirm later flattens
     * under the picture; the clicked view's background must be a ColorDrawable.
     */
    public void backColorOnClick(View v) {
        ColorDrawable drawable = (ColorDrawable) v.getBackground();
        int color = drawable.getColor();
        mImageView.setBackgroundColor(color);
    }

    /**
     * Shows or hides the strip and rescales mLayoutTop's weight so the top layout gives up or
     * takes back the strip's height. Example: weight 1, top height 800, strip 100: hiding sets 1 *
     * 900 / 800 = 1.125, and showing sets 1 * 700 / 800 = 0.875. A call that would not switch
     * between VISIBLE and INVISIBLE does nothing, so the weight is not rescaled twice. It needs a
     * laid-out top layout.
     */
    private void changeScrollVisible(boolean isVisible) {
        if (isVisible) {
            if (mScroll.getVisibility() == View.INVISIBLE) {
                int height = mScroll.getMeasuredHeight();
                float weight = ViewUtil.getWeight(mLayoutTop);
                ViewUtil.changeWeight(mLayoutTop, weight * (mLayoutTop.getHeight() - height) / mLayoutTop.getHeight());
                mScroll.setVisibility(View.VISIBLE);
            }
        } else {
            if (mScroll.getVisibility() == View.VISIBLE) {
                int height = mScroll.getMeasuredHeight();
                float weight = ViewUtil.getWeight(mLayoutTop);
                ViewUtil.changeWeight(mLayoutTop, weight * (mLayoutTop.getHeight() + height) / mLayoutTop.getHeight());
                mScroll.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setSeekBarDefault() {
        // The slider's change callback then copies the mapped value into mScale.
        int progress = MathUtil.valueToProgress(mDefaultScale, mMinScale, mMaxScale);
        mSeekbar.setProgress(progress);
    }

    private void store() {
        // drop every redo entry after the current position
        if (mStoredOPT.size() > mCurrentIndex + 1) {
            // Removes from the end down to mCurrentIndex + 1. Example: size 5 and index 2 remove
            // entries 4 and 3, leaving 3.
            for (int i = mStoredOPT.size() - 1; i > mCurrentIndex; i--) {
                mStoredOPT.remove(i);
            }
        }

        // At mMaxStore entries the oldest joins the next one before adding, so undo still replays
        // it. The count stays at 10, and mCurrentIndex, already 9, again points at the new last
        // entry.
        if (mStoredOPT.size() >= mMaxStore) {
            ArrayList<Operator> oldest = mStoredOPT.remove(0);
            mStoredOPT.get(0).addAll(0, oldest);
            mStoredOPT.add(mOptList);
        } else {
            mStoredOPT.add(mOptList);
            // Below the cap the new entry lands at size - 1, which is the old index plus one
            // because the redo entries were just dropped.
            ++mCurrentIndex;
        }
    }

    /**
     * Rebuilds from mImage and replays entries 0 to mCurrentIndex - 1, leaving out the current
     * one. Example: index 2 replays entries 0 and 1 and ends at 1; index 0 replays nothing, shows
     * the bare picture and ends at -1.
     */
    private boolean undo() {
        if (mCurrentIndex < 0) {
            return false;
        }

        // Detaches the canvas and recycles the old bitmap, then points the canvas at a fresh
        // bitmap made from mImage; the view is switched to the new bitmap after replay.
        mCanvas.setBitmap(null);
        mCanvasImage.recycle();
        mCanvasImage = Bitmap.createBitmap(mImage);
        mCanvas.setBitmap(mCanvasImage);
        for (int i = 0; i < mCurrentIndex; i++) {
            ArrayList<Operator> optList = mStoredOPT.get(i);
            for (int j = 0; j < optList.size(); j++) {
                Operator opt = optList.get(j);
                Log.e("move", opt.start.x + " " + opt.start.y + " - " + opt.end.x + " " + opt.end.y);
                // Replay passes isShow false so the view refreshes once at the end. Blur uses the
                // stored end point and angle, and the others use the stored segment and scale.
                if (opt.mode == mModeBlur) {
                    blur(opt.end.x, opt.end.y, opt.degrees, opt.scale, false);
                } else if (opt.mode == mModeMosaic) {
                    mosaic(opt.start.x, opt.start.y, opt.end.x, opt.end.y, opt.scale, false);
                } else if (opt.mode == mModeTransparent) {
                    transparent(opt.start.x, opt.start.y, opt.end.x, opt.end.y, opt.scale, false);
                } else if (opt.mode == mModeClear) {
                    clear(opt.start.x, opt.start.y, opt.end.x, opt.end.y, opt.scale, false);
                }
            }
        }

        mImageView.setImageBitmap(mCanvasImage);
        --mCurrentIndex;

        return true;
    }

    private boolean redo() {
        if (mCurrentIndex + 1 >= mStoredOPT.size()) {
            return false;
        }

        // Draws only the next gesture on the current canvas, which already holds every gesture up
        // to mCurrentIndex, so no rebuild is needed.
        ArrayList<Operator> optList = mStoredOPT.get(mCurrentIndex + 1);
        for (int j = 0; j < optList.size(); j++) {
            Operator opt = optList.get(j);
            Log.e("redo", mTouchStart.x + " " + mTouchStart.y);
            if (opt.mode == mModeBlur) {
                blur(opt.end.x, opt.end.y, opt.degrees, opt.scale, false);
            } else if (opt.mode == mModeMosaic) {
                mosaic(opt.start.x, opt.start.y, opt.end.x, opt.end.y, opt.scale, false);
            } else if (opt.mode == mModeTransparent) {
                transparent(opt.start.x, opt.start.y, opt.end.x, opt.end.y, opt.scale, false);
            } else if (opt.mode == mModeClear) {
                clear(opt.start.x, opt.start.y, opt.end.x, opt.end.y, opt.scale, false);
            }
        }

        mImageView.setImageBitmap(mCanvasImage);
        ++mCurrentIndex;

        return true;
    }
}
