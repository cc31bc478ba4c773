/*
 * Shows a picture being edited and merges it with its layers into one saved image or animated GIF.
 * The base picture is loaded once the centre layout has been measured, and its size is copied to
 * the layer views so screen and output coordinates match. Tool screens are opened for results and
 * report back through onActivityResult; changes they request are applied in onResume. Saving runs
 * compositeImages on a worker thread, which stores mCompositeFile, and PEHandler then shows the
 * result dialog on the main thread. mShareId decides whether that dialog hands the file on to
 * mShareLayout or only confirms the save.
 */
package com.welvatia.photoeditor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvatia.photoeditor.PEConfig;
import com.welvatia.photoeditor.R;
import com.welvatia.photoeditor.thirdpart.Giffle;
import com.welvatia.photoeditor.thirdpart.TencentLoginUiListener;
import com.welvatia.photoeditor.thirdpart.TencentShareUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import util.EnvUtil;
import util.FileUtil;
import util.MediaUtil;
import util.ViewUtil;

/**
 * The base picture is held as mBackPicture and drawn by mBackPictureView. A second, movable
 * background in mBackView is placed with the scale, rotation and translate fields, and CompLayout
 * layers sit in mCompsContainer above both.
 */
public class PictureEditActivity extends AppCompatActivity {
    /**
     * Holds the activity through a WeakReference so queued messages do not keep a finished
     * activity alive; once it has been collected, messages are ignored.
     */
    static class PEHandler extends Handler {
        WeakReference<PictureEditActivity> mActivity;
        PEHandler(PictureEditActivity activity) {
            mActivity = new WeakReference<PictureEditActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() == null) {
                return;
            }
            PictureEditActivity activity = mActivity.get();
            switch (msg.what) {
                // Message 0 carries the chosen share id and starts a composite; that id later
                // tells message 1 to forward the saved file.
                case 0: {
                    activity.mShareId = msg.getData().getInt("HBKeySharedShareId", 0);
                    activity.beginComposite();
                    break;
                }
                // Message 1 is sent by beginComposite's worker once mCompositeFile has been set,
                // so the progress overlay is hidden before any dialog.
                case 1: {
                    activity.mProgressBar.setVisibility(View.GONE);
                    Log.e("cxzcxzc", "activity.mProgressBar.setVisibility(View.GONE);");
                    // A null file, or one that does not exist, means the composite failed and
                    // leads to the error dialog further down.
                    if (mActivity.get().mCompositeFile != null && mActivity.get().mCompositeFile.exists()) {
                        if (mActivity.get().mShareId > 0) {
                            // Sharing case: confirming passes the saved path to mShareLayout's
                            // handler, using the share id as the message code.
                            new AlertDialog.Builder(activity).setMessage(activity.mIsGif ? "动图保存在首页的“动图相册”中，可在那边进行分享给基友们" : "已保存到系统相册").setTitle("提示").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    if (PEHandler.this.mActivity.get().mShareId > 0) {
                                        Bundle b = new Bundle();
                                        b.putString("HBKeySharedFilePath", PEHandler.this.mActivity.get().mCompositeFile.getAbsolutePath());
                                        Message msg = new Message();
                                        msg.setData(b);
                                        msg.what = PEHandler.this.mActivity.get().mShareId;
                                        PEHandler.this.mActivity.get().mShareLayout.getmHandler().sendMessage(msg);
                                    } else
                                        PEHandler.this.mActivity.get().finish();
                                }
                            }).create().show();
                        } else {
                            // Plain save: the positive button keeps the editor open, and the
                            // negative button closes the activity.
                            new AlertDialog.Builder(activity).setMessage(activity.mIsGif ? "动图保存在首页的“动图相册”中，可在那边进行分享给基友们" : "已保存到系统相册").setTitle("提示").setPositiveButton("继续编辑", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // Clearing the result means a later save starts from no file
                                    // rather than showing the old one.
                                    PEHandler.this.mActivity.get().mCompositeFile = null;
                                }
                            }).setNegativeButton("返回", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    PEHandler.this.mActivity.get().finish();
                                }
                            }).create().show();
                        }
                    } else
                        new AlertDialog.Builder(activity).setMessage("保存图片失败!").setTitle("提示").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // On failure, the share panel is hidden only if a share started
                                // this save.
                                if (PEHandler.this.mActivity.get().mShareId > 0) {
                                    PEHandler.this.mActivity.get().mShareLayout.setVisibility(View.GONE);
                                }
                            }
                        }).create().show();
                    break;
                }
            }
        }
    }

    private ImageButton mBtnShare;
    private ImageView mBackPictureView;
    private FrameLayout mBackLayout;
    private GifImageView mBackView;
    private CompsContainer mCompsContainer;
    private FrameLayout mCenterLayout;
    private FrameLayout mProgressBar;
    private ShareLayout mShareLayout;
    /**
     * Created in onCreate on the main thread, so its messages run on the main looper even when
     * sent from the composite worker.
     */
    PEHandler mHandler;

    /**
     * The editable base bitmap; its size fixes the size of every layer view and of the composite
     * output.
     */
    private Bitmap mBackPicture = null;
    /**
     * Set by compositeImages when more than one frame is produced, and read by the result dialog.
     */
    private boolean mIsGif = false;
    /**
     * Post-incremented for each text tool launch, so text layers get tags "0", "1", "2" and so on.
     */
    private int mNextTextTag = 0;
    /**
     * Set in onActivityResult and handled in onResume, which then reloads the base picture from
     * the cache.
     */
    private Boolean mIsRefreshPicture = false;
    private Boolean mIsRefreshBack = false;
    private File mBackFile = null;
    /**
     * Background picked by the transparent tool, loaded in onResume when mIsRefreshBack is set.
     */
    private File mNewBackFile = null;
    private File mCompositeFile = null;
    /**
     * Zero means a plain save; any other value is the share id from message 0 and also picks the
     * SDK callback in onActivityResult.
     */
    private int mShareId = 0;

    /**
     * This transform is applied to mBackView as view properties in loadBack, and rebuilt as
     * mBackMatrix in compositeImages, so screen and output agree.
     */
    private float mBackScale = 1.0f;
    private int mBackTranslateX = 0;
    private int mBackTranslateY = 0;
    private int mBackRotation = 0;
    private Matrix mBackMatrix = new Matrix();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Memory", Runtime.getRuntime().freeMemory()+"");
        setContentView(R.layout.activity_picture_edit);
        // The progress overlay's visibility also works as the "saving" flag that onKeyDown checks.
        mProgressBar = (FrameLayout) findViewById(R.id.save_progress_bar);
        ((TextView) mProgressBar.findViewById(R.id.progressbar_tv)).setText(getResources().getString(R.string.saving));
        mCenterLayout = (FrameLayout) findViewById(R.id.layout_center);
        mShareLayout = (ShareLayout) findViewById(R.id.share_layout);
        mBtnShare = (ImageButton) findViewById(R.id.btn_share);
        mBtnShare.setOnClickListener(shareOnClick);
        mBackLayout = (FrameLayout) findViewById(R.id.back_layout);
        mBackView = (GifImageView) findViewById(R.id.back_view);
        mCompsContainer = (CompsContainer) findViewById(R.id.layout_comps);
        mBackPictureView = (ImageView) findViewById(R.id.back_picture_view);
        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(backOnClick);
        ((ImageButton) findViewById(R.id.btn_complete)).setOnClickListener(completeOnClick);
        ((ImageButton) findViewById(R.id.btn_tailor)).setOnClickListener(tailorOnClick);
        ((ImageButton) findViewById(R.id.btn_sticker)).setOnClickListener(stickerOnClick);
        ((ImageButton) findViewById(R.id.btn_transparent)).setOnClickListener(transparentOnClick);
        ((ImageButton) findViewById(R.id.btn_text)).setOnClickListener(textOnClick);
        ((ImageButton) findViewById(R.id.btn_painter)).setOnClickListener(painterOnClick);
        // The base picture is scaled to the centre layout's measured size, so loading waits for
        // the first global layout.
        ViewTreeObserver vto = mCenterLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(initListener);
        mHandler = new PEHandler(this);
        // Gives mShareLayout this handler; message 0 above is how a share request comes back to
        // start a composite.
        mShareLayout.setmActivityHandler(mHandler);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Bitmaps and layers are released only when the activity is really finishing, not when it
        // is just stopped behind a tool screen.
        if (isFinishing()) {
            MediaUtil.recycleImageView(mBackView);
            MediaUtil.recycleImageView(mBackPictureView);
            mCompsContainer.clear();
            System.gc();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Memory", Runtime.getRuntime().freeMemory()+"");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so reloads it requests happen here once the
        // activity is visible again.
        if (mIsRefreshPicture) {
            loadBackPicture();
            mIsRefreshPicture = false;
        }
        if (mIsRefreshBack) {
            loadBack(mNewBackFile);
            mIsRefreshBack = false;
        }
    }

    /**
     * Runs once: removing itself first stops later layouts, such as the resizes below, from
     * loading the picture again.
     */
    ViewTreeObserver.OnGlobalLayoutListener initListener =  new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            mCenterLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            int height = mCenterLayout.getMeasuredHeight();
            int width = mCenterLayout.getMeasuredWidth();
            try {
                // When the extra is missing, it defaults to true, so a fresh edit from ImagePath
                // is assumed.
                Boolean isNewEditor = getIntent().getBooleanExtra("IsNewEditor", true);
                if (!isNewEditor) {
                    // Resuming an earlier edit reloads the cached picture; if that cache is
                    // missing, the activity closes.
                    mBackPicture = MediaUtil.loadImageFromCache(PictureEditActivity.this, "UnfinishedPicture.png");
                    if (mBackPicture == null) {
                        finish();
                        return;
                    }
                    mBackPicture.setHasAlpha(true);
                }
                else {
                    String imagePath = getIntent().getStringExtra("ImagePath");
                    if (imagePath == null) {
                        finish();
                        return;
                    }
                    // The picture is loaded scaled against the centre layout's width and height,
                    // then cached so tool screens and a resumed edit can reload it.
                    mBackPicture = MediaUtil.loadSelfScalePicture(imagePath, width, height);
                    if (mBackPicture == null) {
                        finish();
                        return;
                    }
                    mBackPicture.setHasAlpha(true);
                    MediaUtil.savePNGImageToCache(PictureEditActivity.this, mBackPicture, "UnfinishedPicture.png");
                }
            } catch (Exception e) {
                e.printStackTrace();
                finish();
                return;
            }

            // All four views take the bitmap's exact size, so layer matrices and the composite
            // share one pixel coordinate space.
            ViewUtil.changeViewSize(mBackLayout, mBackPicture.getWidth(), mBackPicture.getHeight());
            ViewUtil.changeViewSize(mBackView, mBackPicture.getWidth(), mBackPicture.getHeight());
            ViewUtil.changeViewSize(mCompsContainer, mBackPicture.getWidth(), mBackPicture.getHeight());
            ViewUtil.changeViewSize(mBackPictureView, mBackPicture.getWidth(), mBackPicture.getHeight());
            mBackPictureView.setImageBitmap(mBackPicture);
        }
    };

    View.OnClickListener shareOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mShareLayout.getVisibility() == View.GONE)
                mShareLayout.setVisibility(View.VISIBLE);
        }
    };
    View.OnClickListener backOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveTips();
        }
    };
    View.OnClickListener completeOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A plain save: a share target chosen before does not apply to it.
            mShareId = 0;
            beginComposite();
        }
    };
    View.OnClickListener tailorOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(PictureEditActivity.this, TailorActivity.class);
            // Each tool gets the current background file and its transform so it can draw the same
            // scene.
            intent.putExtra("BackFile", mBackFile);
            intent.putExtra("CenterWidth", mCenterLayout.getMeasuredWidth());
            intent.putExtra("CenterHeight", mCenterLayout.getMeasuredHeight());
            intent.putExtra("BackPictureScale", mBackScale);
            intent.putExtra("BackPictureTraslateX", mBackTranslateX);
            intent.putExtra("BackPictureTraslateY", mBackTranslateY);
            intent.putExtra("BackPictureRotation", mBackRotation);
            startActivityForResult(intent, PEConfig.OpenTailor);
        }
    };

    View.OnClickListener stickerOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(PictureEditActivity.this, StickerActivity.class);
            startActivityForResult(intent, PEConfig.OpenSticker);
        }
    };
    View.OnClickListener transparentOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(PictureEditActivity.this, TransparentActivity.class);
            intent.putExtra("BackFile", mBackFile);
            intent.putExtra("BackPictureScale", mBackScale);
            intent.putExtra("BackPictureTraslateX", mBackTranslateX);
            intent.putExtra("BackPictureTraslateY", mBackTranslateY);
            intent.putExtra("BackPictureRotation", mBackRotation);
            startActivityForResult(intent, PEConfig.OpenTransparent);

        }
    };

    View.OnClickListener textOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(PictureEditActivity.this, TextActivity.class);
            // The tag is a unique layer id; onActivityResult uses it to tell an edited text layer
            // from a new one.
            intent.putExtra("TextCompTag", String.valueOf(mNextTextTag++));
            intent.putExtra("BackFile", mBackFile);
            intent.putExtra("BackPictureScale", mBackScale);
            intent.putExtra("BackPictureTraslateX", mBackTranslateX);
            intent.putExtra("BackPictureTraslateY", mBackTranslateY);
            intent.putExtra("BackPictureRotation", mBackRotation);
            startActivityForResult(intent, PEConfig.OpenTextEditor);
        }
    };
    View.OnClickListener painterOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(PictureEditActivity.this, PaintActivity.class);
            intent.putExtra("BackFile", mBackFile);
            intent.putExtra("BackPictureScale", mBackScale);
            intent.putExtra("BackPictureTraslateX", mBackTranslateX);
            intent.putExtra("BackPictureTraslateY", mBackTranslateY);
            intent.putExtra("BackPictureRotation", mBackRotation);
            startActivityForResult(intent, PEConfig.OpenPainter);
        }
    };
    /**
     * Draws every layer into full-size frame bitmaps and writes them out as a GIF or a JPEG in the
     * media store. Slot 0 is mBackView, slot 1 is the base picture, and slot i+2 is layer i.
     * Returns the file, or null if the media path cannot be turned into a File.
     */
    private File compositeImages() {
        int compsNumber = mCompsContainer.getChildCount();
        int[] frameNumbers = new int[compsNumber + 2];
        int maxFrameNumbers = 1;
        Drawable backDrawable = null;
        // Starts high and drops to the shortest frame duration across all GIF layers; for example,
        // frames of 100, 40 and 80 with another GIF at 50 give 40. It is used only as the GIF
        // frame delay.
        int minDuring = 60000;
        Drawable[] drawables = new Drawable[compsNumber + 2];
        Matrix[] matrixes = new Matrix[compsNumber + 2];
        backDrawable = mBackView.getDrawable();
        if (backDrawable != null) {
            if (backDrawable instanceof GifDrawable) {
                drawables[0] = backDrawable;
                frameNumbers[0] = ((GifDrawable) backDrawable).getNumberOfFrames();

                // The background's frame count seeds the maximum, so an animated background alone
                // makes the output animated.
                maxFrameNumbers = frameNumbers[0];
                for (int j = 0; j < frameNumbers[0]; j++) {
                    if (minDuring > ((GifDrawable) backDrawable).getFrameDuration(j))
                        minDuring = ((GifDrawable) backDrawable).getFrameDuration(j);
                }
            } else {
                drawables[0] = mBackView.getDrawable();
                frameNumbers[0] = 1;
            }
            Bitmap bitmap = (backDrawable instanceof GifDrawable) ? ((GifDrawable) backDrawable).seekToFrameAndGet(0)
                    : ((BitmapDrawable) backDrawable).getBitmap();
            // Scale and rotation pivot on the bitmap centre, and transX/transY centre it in the
            // view. A 400x300 bitmap in an 800x600 view gives transX 200 and transY 150, matching
            // how the view shows it before its own transform.
            Point center = new Point(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            float scale = MediaUtil.getAdjustScale(bitmap.getWidth(), bitmap.getHeight(), mBackLayout.getWidth(), mBackLayout.getHeight());
            int transX = (mBackView.getWidth() - bitmap.getWidth()) / 2;
            int transY = (mBackView.getHeight() - bitmap.getHeight()) / 2;
            // A BitmapDrawable's bitmap is still drawn below, so only the GIF frame is released here
            if (backDrawable instanceof GifDrawable)
                bitmap.recycle();
            mBackMatrix.reset();
            // Post-order is scale, then rotate, then translate; this is the same order view
            // properties use, so the output matches what is on screen.
            mBackMatrix.postScale(mBackScale * scale, mBackScale * scale, center.x, center.y);
            mBackMatrix.postRotate(mBackRotation, center.x, center.y);
            mBackMatrix.postTranslate(mBackTranslateX + transX, mBackTranslateY + transY);
            matrixes[0] = mBackMatrix;
        }
        // The base picture is drawn with the identity matrix because every view was sized to it.
        drawables[1] = mBackPictureView.getDrawable();
        frameNumbers[1] = 1;
        matrixes[1] = new Matrix();
        int i;
        for (i = 0; i < compsNumber; i++) {
            View view = mCompsContainer.getChildAt(i);
            if (view instanceof CompLayout) {
                View gifView = view.findViewById(R.id.image_view);
                // Layers without a GifImageView keep null slots, and null slots are skipped when
                // drawing.
                if (gifView != null && gifView instanceof GifImageView) {
                    Drawable drawable = ((GifImageView) gifView).getDrawable();
                    drawables[i + 2] = drawable;
                    if (drawable == null)
                        frameNumbers[i + 2] = 0;
                    if (drawable instanceof GifDrawable) {
                        GifDrawable gifDrawable = (GifDrawable) drawable;
                        frameNumbers[i + 2] = gifDrawable.getNumberOfFrames();
                        for (int j = 0; j < frameNumbers[i + 2]; j++) {
                            if (minDuring > gifDrawable.getFrameDuration(j))
                                minDuring = gifDrawable.getFrameDuration(j);
                        }
                    }
                    else
                        frameNumbers[i + 2] = 1;
                    if (maxFrameNumbers < frameNumbers[i + 2])
                        maxFrameNumbers = frameNumbers[i + 2];
                    // Each layer brings its own matrix, which places it in the container's pixel
                    // space.
                    matrixes[i + 2] = ((CompLayout)view).getCompMatrix();
                }
            } else {
                frameNumbers[i + 2] = 0;
                drawables[i + 2] = null;
                matrixes[i + 2] = null;
            }
        }
        // Capping the frame count limits how many full-size bitmaps are held at once.
        if (maxFrameNumbers > PEConfig.MaxGifFrameNumbers)
            maxFrameNumbers = PEConfig.MaxGifFrameNumbers;
        mIsGif = (maxFrameNumbers > 1);
        int backPicWidth = mBackPicture.getWidth();
        int backPicHeight = mBackPicture.getHeight();
        float scale;
        if (mIsGif)
            scale = MediaUtil.getAdjustScaleByPixel(mBackPicture, PEConfig.MaxGifPixels);
        else
            scale = 1;
        Bitmap[] bitmaps = new Bitmap[maxFrameNumbers];
        for (i = 0; i < maxFrameNumbers; i++) {
            Bitmap backPicture = Bitmap.createBitmap(mBackPicture.getWidth(), mBackPicture.getHeight(), mBackPicture.getConfig());
            backPicture.setHasAlpha(true);
            Canvas canvas = new Canvas(backPicture);
            // White is painted first so transparent areas come out white in both JPEG and GIF.
            canvas.drawColor(getResources().getColor(R.color.white));
            Paint paint = new Paint();
            for (int j = 0; j < drawables.length; j++) {
                if (drawables[j] != null) {
                    int frames = frameNumbers[j];
                    if (drawables[j] instanceof  ColorDrawable)
                        canvas.drawColor(((ColorDrawable) drawables[j]).getColor(), PorterDuff.Mode.SRC);
                    else {
                        Matrix matrix = matrixes[j];
                        // Shorter animations loop by taking frame i modulo their frame count; with
                        // 10 output frames, a 4-frame layer plays 0,1,2,3,0,1,2,3,0,1. A still
                        // layer always has a frame count of 1.
                        canvas.drawBitmap((drawables[j] instanceof GifDrawable) ? (((GifDrawable) drawables[j]).seekToFrameAndGet(i % frames))
                                : ((BitmapDrawable) drawables[j]).getBitmap(), matrix, paint);
                    }
                }
            }
            if (mIsGif) {
                Bitmap tmp = backPicture;
                // The full-size frame is recycled right after scaling, so only scaled frames are
                // kept.
                backPicture = adjustScalePicture(tmp, scale);
                tmp.recycle();
            }
            bitmaps[i] = backPicture;
        }
        // For example, 800x600 at scale 0.5 gives 400x300 GIF frames and a pixel buffer of 120000
        // ints.
        int gifWidth = (int) (backPicWidth * scale);
        int gifHeight = (int) (backPicHeight * scale);
        File file = null;
        if (mIsGif) {
            file = MediaUtil.getAppAlbumFile(this, System.currentTimeMillis() + ".gif");
            Giffle giffle = new Giffle();
            // A non-zero Init result is only logged, and frames are still added.
            if (giffle.Init(file.getAbsolutePath(), gifWidth, gifHeight, 256, 100, minDuring) != 0) {
                Log.e("giffle", "Init fail");
            }
            int[] pixel = new int[gifWidth * gifHeight];
            for (Bitmap bitmap : bitmaps) {
                bitmap.getPixels(pixel, 0, gifWidth, 0, 0, gifWidth, gifHeight);
                giffle.AddFrame(pixel);
            }
            giffle.Close();
            Log.e("name", file.getAbsolutePath());
        } else {
            // A still image is first saved to the cache, then added to the media store. The media
            // path replaces the cache file when it can be resolved, and otherwise the cache file
            // is returned.
            file = MediaUtil.saveJPEGImageToCache(this, bitmaps[0], "TempPicture.jpg");
            String url = MediaUtil.insertMediaImage(this, file.getAbsolutePath());
            String mediaPath = MediaUtil.getPath(this, Uri.parse(url));
            if (mediaPath != null) {
                try {
                    file = new File(mediaPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    file = null;
                }
            }
            Log.e("url", url);
        }
        // Every frame is recycled before returning; only the written file remains.
        for (Bitmap bitmap : bitmaps) {
            bitmap.recycle();
        }
        return file;
    }
    private void addGifImageView(File file) {
        // Stickers are added with no text attributes and no tag, so onActivityResult's tag lookup
        // cannot find them as text layers.
        mCompsContainer.addComp(file.getAbsolutePath(), null, null);
    }
    /**
     * Reloads the cached base picture after a tool changes it, and recycles the old bitmap first.
     * If the cache is missing, the activity closes.
     */
    private void loadBackPicture() {
        int oldWidth = mBackPicture.getWidth();
        int oldHeight = mBackPicture.getHeight();
        mBackPicture.recycle();
        mBackPicture = MediaUtil.loadImageFromCache(this, "UnfinishedPicture.png");
        if (mBackPicture == null) {
            finish();
            return;
        }
        ViewUtil.changeViewSize(mCompsContainer, mBackPicture.getWidth(), mBackPicture.getHeight());
        ViewUtil.changeViewSize(mBackPictureView, mBackPicture.getWidth(), mBackPicture.getHeight());
        ViewUtil.changeViewSize(mBackView, mBackPicture.getWidth(), mBackPicture.getHeight());
        ViewUtil.changeViewSize(mBackLayout, mBackPicture.getWidth(), mBackPicture.getHeight());
        mBackPictureView.setImageBitmap(mBackPicture);
        int newWidth = mBackPicture.getWidth();
        int newHeight = mBackPicture.getHeight();
        // For example, if a crop turns 800x600 into 600x600, each CompLayout is told about the new
        // container size after the next layout, once the resize has taken effect.
        if (oldWidth != newWidth || oldHeight != newHeight) {
            ViewTreeObserver vto = mCompsContainer.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    mCompsContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    for (int i = 0; i < mCompsContainer.getChildCount(); i++) {
                        View comp = mCompsContainer.getChildAt(i);
                        if (comp instanceof CompLayout) {
                            ((CompLayout) comp).changeParentSize();
                        }
                    }
                }
            });
        }
    }

    /**
     * Reloads the drawable unless file is the very same File object as mBackFile; a different File
     * with an equal path still reloads. Either way, the stored transform is applied at the end.
     */
    private void loadBack(File file) {
        if (file == null || mBackFile == null || mBackFile != file || !mBackFile.getAbsolutePath().equals(file.getAbsolutePath())) {
            MediaUtil.recycleImageView(mBackView);
            // The view transform is reset before resizing, so the new drawable is measured without
            // the old scale or rotation.
            mBackMatrix.reset();
            mBackView.setScaleX(1.0f);
            mBackView.setScaleY(1.0f);
            mBackView.setRotation(0.0f);
            mBackView.setTranslationX(0.0f);
            mBackView.setTranslationY(0.0f);
            ViewUtil.changeViewSize(mBackView, mBackLayout.getWidth(), mBackLayout.getHeight());
            if (file != null) {
                Drawable d = null;
                // The suffix match decides the decoder: "gif" gives an animated GifDrawable, and
                // anything else is decoded as a bitmap.
                if (( FileUtil.getFileSuffix(file)).equals("gif")) {
                    try {
                        d = new GifDrawable(file);
                        mBackView.setImageDrawable(d);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else
                    d = new BitmapDrawable(getResources(), file.getAbsolutePath());
                // A GIF that fails to open returns here, leaving mBackFile and the view transform
                // unchanged.
                if (d == null)
                    return;
                mBackView.setImageDrawable(d);
            }
        }
        // A null file leaves the view empty and clears mBackFile, so later composites have no slot
        // 0.
        mBackFile = file;
        mBackView.setScaleX(mBackScale);
        mBackView.setScaleY(mBackScale);
        mBackView.setRotation(mBackRotation);
        mBackView.setTranslationX(mBackTranslateX);
        mBackView.setTranslationY(mBackTranslateY);
    }

    /**
     * Returns a new filtered bitmap scaled by the factor, for example 0.5 on 800x600 gives
     * 400x300. The caller must recycle the source.
     */
    private Bitmap adjustScalePicture(Bitmap source, float scale) {
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Share SDK results are routed by the share id in progress. Request code 11101 goes to the
        // login listener and any other code to the share listener.
        switch (mShareId) {
            case R.id.share_qq:
            case R.id.share_tencentwb:
            case R.id.share_qzone: {
                if (requestCode == 11101)
                    Tencent.onActivityResultData(requestCode, resultCode, data, new TencentLoginUiListener(mShareLayout));
                else
                    Tencent.onActivityResultData(requestCode, resultCode, data, new TencentShareUiListener(mShareLayout));
                break;
            }
            case R.id.share_sinawb: {
                mShareLayout.mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are the PEConfig.Open* code of the launching click.
        switch(requestCode) {
            case PEConfig.OpenTailor: {
                if (data != null)
                    mIsRefreshPicture = data.getBooleanExtra("IsRefreshBackPicture", false);
                break;
            }
            case PEConfig.OpenTextEditor: {
                if (data != null) {
                    boolean isLoadText = data.getBooleanExtra("IsLoadText", false);
                    if (isLoadText) {
                        String tag = data.getStringExtra("TextCompTag");
                        String attr = data.getStringExtra("TextViewAttr");
                        // Finding a view with the returned tag means an existing text layer was
                        // edited; otherwise a new layer is built from the tag's text file.
                        View view = mCompsContainer.findViewWithTag(tag);
                        if (view != null && view instanceof CompLayout)
                            ((CompLayout)view).reloadText(attr);
                        else
                            mCompsContainer.addComp(EnvUtil.getTextFile(tag), attr, tag);
                    }
                }
                // falls through to also pick up the back picture refresh flag
            }
            case PEConfig.OpenPainter: {
                if (data != null)
                    mIsRefreshPicture = data.getBooleanExtra("IsRefreshBackPicture", false);
                break;
            }
            case PEConfig.OpenTransparent: {
                if (data != null) {
                    mIsRefreshPicture = data.getBooleanExtra("IsRefreshBackPicture", false);
                    mNewBackFile = (File)data.getSerializableExtra("BackFile");
                    // The background is swapped only when a file comes back. The transform fields
                    // are overwritten every time, falling back to identity values when extras are
                    // missing.
                    mIsRefreshBack = (mNewBackFile != null);
                    mBackScale = data.getFloatExtra("BackPictureScale", 1.0f);
                    mBackTranslateX = data.getIntExtra("BackPictureTraslateX", 0);
                    mBackTranslateY = data.getIntExtra("BackPictureTraslateY", 0);
                    mBackRotation = data.getIntExtra("BackPictureRotation", 0);
                }
                break;
            }
            case PEConfig.OpenSticker: {
                if (data != null) {
                    File file = (File) data.getSerializableExtra("CompFile");
                    // Stickers whose file is missing on disk are ignored.
                    if (file != null && file.exists()) {
                        addGifImageView(file);
                    }
                }
                break;
            }
        }
    }
    /**
     * Back and the back button both come here; saving leaves closing to the result dialog, and
     * declining closes at once.
     */
    private void saveTips() {
        new AlertDialog.Builder(this).setMessage("保存图片吗?").setTitle("提示").setPositiveButton("保存", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                beginComposite();
                dialog.dismiss();
            }
        }).setNegativeButton("不保存", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finish();
            }
        }).create().show();
    }
    /**
     * The worker stores its result in mCompositeFile before posting message 1, so the handler
     * reads the finished value. The overlay stays visible until then.
     */
    private void beginComposite() {
        mProgressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                mCompositeFile = compositeImages();
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }).start();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;

        // Back while saving, or a repeated back press, skips the prompt and goes to default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getRepeatCount() == 0 && mProgressBar.getVisibility() == View.GONE) {
            saveTips();
            ret = true;
        } else
            ret = super.onKeyDown(keyCode, event);
        return ret;
    }
}
