/*
 * Lets the user compose a text caption over a cached picture. It styles the caption's font, size,
 * colour, outline and horizontal or vertical layout, then returns it to the caller as a PNG plus a
 * serialized attribute string. onCreate reads the caller's tag and attributes, binds the buttons
 * and registers layout listeners. Those listeners size the picture views once and keep resizing
 * the top bar while the soft keyboard shows or hides. Edits change mAttr first and then push it to
 * the MagicTextView. confirmOnClick renders that view into the file keyed by the tag and reports
 * the outcome with result code 2.
 */
package com.welvatia.photoeditor.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvatia.photoeditor.PEApplication;
import com.welvatia.photoeditor.R;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import util.EnvUtil;
import util.FileUtil;
import util.MediaUtil;
import util.ViewUtil;

public class TextActivity extends AppCompatActivity {

    private LinearLayout mTopLayout;
    private LinearLayout mEditTextLayout;
    private LinearLayout mEditBoundLayout;
    private ImageView mBackgroundImageView;
    private Bitmap mBackgroundImage;
    private GifImageView mBackView;
    private File mBackFile;

    private FrameLayout mRootView;
    private ImageButton mBtnCancel;
    private ImageButton mBtnConfirm;
    private ImageButton mBtnEditText;
    private ImageButton mBtnEditBound;
    private ImageButton mBtnChangeTypeFace;
    private ImageButton mBtnEnlargeText;
    private ImageButton mBtnReduceText;
    private ImageButton mBtnChangeDirection;
    private ImageButton mBtnEnlargeBound;
    private ImageButton mBtnReduceBound;
    private ImageButton mBtnChangeLine;
    private ImageButton mBtnUseIt;
    private MagicTextView mTextView;
    private EditText mEditText;
    private TextView mTextNumber;
    private String[] mFontName;
    private String mTag;

    /**
     * Whether the soft keyboard is believed visible; it starts true because onCreate forces the
     * keyboard open.
     */
    private boolean mIsShow = true;
    /**
     * Set when mIsShow flips, so rootListener reapplies the top margin and text-area height only
     * once per keyboard change.
     */
    private boolean mIsChange = false;
    private boolean mIsInit = false;
    /**
     * False until rootListener has seen the root's screen offset stop growing; reset on every
     * keyboard change.
     */
    private boolean mIsGetTopY = false;
    /**
     * Largest root screen offset seen since the last change, used as the top margin while the
     * keyboard is shown; zeroed after each apply.
     */
    private int mTopY = 0;

    /**
     * Transform for the optional backing picture, read from intent extras and applied to mBackView
     * unchanged.
     */
    private float mBackScale = 1f;
    private int mBackTranslateX = 0;
    private int mBackTranslateY = 0;
    private int mBackRotation = 0;

    private TextEditorAttr mAttr;
    private FrameLayout mTextViewLayout;
    private FrameLayout mBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Memory", "" + Runtime.getRuntime().freeMemory());
        setContentView(R.layout.activity_text);
        // The tag names the output file through EnvUtil.getTextFile and is required for the editor
        // to run.
        mTag = getIntent().getStringExtra("TextCompTag");
        if (null == mTag) {
            finish();
        }
        // When no serialized attributes are passed, defaults from the no-argument TextEditorAttr
        // are used.
        String attrString = getIntent().getStringExtra("TextViewAttr");
        if (null == attrString) {
            mAttr = new TextEditorAttr();
        } else {
            mAttr = new TextEditorAttr(attrString);
        }

        mBackLayout = (FrameLayout) findViewById(R.id.back_layout);
        mRootView = (FrameLayout) findViewById(R.id.root_view);
        mTextViewLayout = (FrameLayout) findViewById(R.id.text_view_layout);
        mTopLayout = (LinearLayout) findViewById(R.id.top_layout);
        mEditTextLayout = (LinearLayout) findViewById(R.id.edit_text_layout);
        mEditBoundLayout = (LinearLayout) findViewById(R.id.edit_bound_layout);
        mBackgroundImageView = (ImageView) findViewById(R.id.background_view);
        mBackView = (GifImageView) findViewById(R.id.back_view);

        mBtnCancel = (ImageButton) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(cancelOnClick);
        mBtnConfirm = (ImageButton) findViewById(R.id.btn_confirm);
        mBtnConfirm.setOnClickListener(confirmOnClick);
        mBtnEditText = (ImageButton) findViewById(R.id.btn_edit_text);
        mBtnEditText.setOnClickListener(editTextOnClick);
        mBtnEditBound = (ImageButton) findViewById(R.id.btn_edit_bound);
        mBtnEditBound.setOnClickListener(editBoundOnClick);
        mBtnChangeTypeFace = (ImageButton) findViewById(R.id.btn_change_typeface);
        mBtnChangeTypeFace.setOnClickListener(changeTypeFaceOnClick);
        mBtnEnlargeText = (ImageButton) findViewById(R.id.btn_enlarge_text);
        mBtnEnlargeText.setOnClickListener(enlargeTextOnClick);
        mBtnReduceText = (ImageButton) findViewById(R.id.btn_reduce_text);
        mBtnReduceText.setOnClickListener(reduceTextOnClick);
        mBtnChangeDirection = (ImageButton) findViewById(R.id.btn_change_direction);
        mBtnChangeDirection.setOnClickListener(changeDirectionOnClick);
        mBtnEnlargeBound = (ImageButton) findViewById(R.id.btn_enlarge_bound);
        mBtnEnlargeBound.setOnClickListener(enlargeBoundOnClick);
        mBtnReduceBound = (ImageButton) findViewById(R.id.btn_reduce_bound);
        mBtnReduceBound.setOnClickListener(reduceBoundOnClick);
        mBtnChangeLine = (ImageButton) findViewById(R.id.btn_change_line);
        mBtnChangeLine.setOnClickListener(changeLineOnClick);
        mBtnUseIt = (ImageButton) findViewById(R.id.btn_use_it);
        mBtnUseIt.setOnClickListener(useItOnClick);
        mTextView = (MagicTextView) findViewById(R.id.text_view);
        mEditText = (EditText) findViewById(R.id.edit_text);
        mTextNumber = (TextView) findViewById(R.id.text_number);
        //开启滚动
        findViewById(R.id.text_title).setSelected(true);

        // The picture being edited comes from the app cache; without it nothing can be sized or
        // scaled, so the activity closes.
        mBackgroundImage = MediaUtil.loadImageFromCache(this, "UnfinishedPicture.png");
        if (null == mBackgroundImage) {
            finish();
            return;
        }
        mBackgroundImage.setHasAlpha(true);
        mBackgroundImageView.setImageBitmap(mBackgroundImage);
        // Each font file name under assets/fonts maps to a non-negative mAttr.textType index; an
        // unreadable folder leaves an empty list, so only the default typeface is used.
        try {
            mFontName = getAssets().list("fonts");
        } catch (IOException e) {
            e.printStackTrace();
            mFontName = new String[0];
        }

        // Each of these one-shot listeners resizes its view to the bitmap's pixel size after the
        // first layout, when sizes become meaningful.
        mBackgroundImageView.getViewTreeObserver().addOnGlobalLayoutListener(backimageviewOnGlobalListener);
        mBackView.getViewTreeObserver().addOnGlobalLayoutListener(backviewOnGlobalListener);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // rootListener stays registered for the whole activity because it must react to every
        // keyboard show and hide.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(rootListener);

        // init needs the text view laid out before it applies the saved attributes.
        mTextView.getViewTreeObserver().addOnGlobalLayoutListener(textLoadListener);
        mTopLayout.getViewTreeObserver().addOnGlobalLayoutListener(topListener);
        mBackLayout.getViewTreeObserver().addOnGlobalLayoutListener(backLayoutOnGlobalListener);
        //监听EditText的文字变化
        mEditText.addTextChangedListener(textWatcher);
    }

    /**
     * Bitmaps are released only when the activity is really finishing, so a stop that returns to
     * the editor keeps them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isFinishing()) {
            MediaUtil.recycleImageView(mBackgroundImageView);
            mBackgroundImage = null;
            MediaUtil.recycleImageView(mBackView);
            System.gc();
        }
    }

    /**
     * Handler for the colour swatches; it relies on each swatch's background being a ColorDrawable
     * and applies the colour to whichever panel is visible, the text fill or the outline.
     */
    public void colorOnClick(View v) {
        if (v instanceof ImageButton) {
            ColorDrawable colorDrawable = (ColorDrawable) v.getBackground();
            int color = colorDrawable.getColor();
            if (mEditTextLayout.getVisibility() == View.VISIBLE) {
                mAttr.textColor = color;
                mTextView.setTextColor(color);
            } else if (mEditBoundLayout.getVisibility() == View.VISIBLE) {
                mAttr.boundColor = color;
                setBound();
            }
        }
    }

    public void colorOnClick(int textColor) {
    }

    /**
     * Returns to the caller without attributes and with IsLoadText false, so nothing new is
     * loaded.
     */
    View.OnClickListener cancelOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = getIntent();
            intent.putExtra("IsLoadText", false);
            setResult(2, intent);
            finish();
        }
    };

    /**
     * Renders the text view through its drawing cache and writes it as a PNG under the tag's text
     * file. Any exception skips the write. The attribute string is returned either way, so styling
     * survives even when no image was produced.
     */
    View.OnClickListener confirmOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isLoadText = true;
            try {
                mTextView.setDrawingCacheEnabled(true);
                mTextView.buildDrawingCache();
                Bitmap bm = mTextView.getDrawingCache();
                //防止生成时图片过大会重新生成
                float scale = MediaUtil.getAdjustScale(bm, mBackgroundImage.getWidth(), mBackgroundImage.getHeight());
                if (scale < 1f) {
                    bm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * scale), (int) (bm.getHeight() * scale), true);
                }
                // Alpha is kept so the area outside the glyphs stays transparent in the PNG.
                bm.setHasAlpha(true);
                MediaUtil.savePNGImageToCache(TextActivity.this, bm, EnvUtil.getTextFile(mTag));
                mTextView.setDrawingCacheEnabled(false);
                bm.recycle();
            } catch (Exception e) {
                e.printStackTrace();
                // no text image was written, so the editor gets none to load
                isLoadText = false;
            }
            Intent intent = getIntent();
            intent.putExtra("IsLoadText", isLoadText);
            intent.putExtra("TextViewAttr", mAttr.toString());
            setResult(2, intent);
            finish();
        }
    };

    /**
     * These two handlers swap the pressed and unpressed icons and show exactly one of the two
     * option panels; colorOnClick relies on this to pick its target.
     */
    View.OnClickListener editTextOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBtnEditText.setImageResource(R.drawable.button32_d);
            mBtnEditBound.setImageResource(R.drawable.button33_u);
            mEditTextLayout.setVisibility(View.VISIBLE);
            mEditBoundLayout.setVisibility(View.INVISIBLE);
        }
    };

    View.OnClickListener editBoundOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBtnEditText.setImageResource(R.drawable.button32_u);
            mBtnEditBound.setImageResource(R.drawable.button33_d);
            mEditTextLayout.setVisibility(View.INVISIBLE);
            mEditBoundLayout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Cycles through the asset fonts. After the last index it wraps to sNormalType, and
     * setTypeFace treats any negative index as the default typeface.
     */
    View.OnClickListener changeTypeFaceOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAttr.textType == mFontName.length - 1) {
                mAttr.textType = TextEditorAttr.sNormalType;
            } else {
                mAttr.textType++;
            }
            setTypeFace();
        }
    };

    /**
     * Grows text by 3 sp per tap, clamped to sMaxTextSize; for example, 58 with a maximum of 60
     * becomes 60, and a further tap does nothing.
     */
    View.OnClickListener enlargeTextOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAttr.textSize < TextEditorAttr.sMaxTextSize) {
                mAttr.textSize = Math.min(mAttr.textSize + 3, TextEditorAttr.sMaxTextSize);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mAttr.textSize);
            }
        }
    };

    /**
     * Shrinks text by 3 sp per tap, clamped to sMinTextSize.
     */
    View.OnClickListener reduceTextOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAttr.textSize > TextEditorAttr.sMinTextSize) {
                mAttr.textSize = Math.max(mAttr.textSize - 3, TextEditorAttr.sMinTextSize);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mAttr.textSize);
            }
        }
    };

    /**
     * Toggles the orientation and redraws, because vertical layout is produced by rebuilding the
     * displayed string.
     */
    View.OnClickListener changeDirectionOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAttr.isHorizontal)
                mAttr.isHorizontal = false;
            else
                mAttr.isHorizontal = true;
            showText();
        }
    };

    /**
     * The outline width moves in steps of 0.4 within sMinBoundSize..sMaxBoundSize; both handlers
     * return early at a limit, so no redundant restyle happens.
     */
    View.OnClickListener enlargeBoundOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAttr.boundSize >= TextEditorAttr.sMaxBoundSize)
                return;
            mAttr.boundSize = Math.min(mAttr.boundSize + 0.4f, TextEditorAttr.sMaxBoundSize);
            setBound();
        }
    };

    View.OnClickListener reduceBoundOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAttr.boundSize <= TextEditorAttr.sMinBoundSize)
                return;
            mAttr.boundSize = Math.max(mAttr.boundSize - 0.4f, TextEditorAttr.sMinBoundSize);
            setBound();
        }
    };

    /**
     * Inserts a newline at the cursor, replacing any selection, while the text is below the
     * configured character limit. For example, "abcd" with the cursor at 2 becomes "ab\ncd" with
     * the cursor at 3.
     */
    View.OnClickListener changeLineOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String text = mEditText.getText().toString();
            if (text.length() < TextActivity.this.getResources().getInteger(R.integer.text_editor_max_text_number)) {
                int begin = mEditText.getSelectionStart();
                int end = mEditText.getSelectionEnd();
                Log.e("cursor", "" + begin + " " + end);
                if (begin > text.length()) {
                    text += '\n';
                } else {
                    StringBuffer sb = new StringBuffer(text);
                    sb.replace(begin, end, "\n");
                    text = sb.toString();
                }
                mEditText.setText(text);
                mEditText.setSelection(begin + 1);
            }
        }
    };

    /**
     * Typing only updates the counter; the preview and mAttr.text change only when this button
     * copies the edit box and redraws.
     */
    View.OnClickListener useItOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mAttr.text = mEditText.getText().toString();
            showText();
        }
    };

    /**
     * Sizes the background view to the bitmap's pixel dimensions once, then unregisters so the
     * resize cannot retrigger itself.
     */
    ViewTreeObserver.OnGlobalLayoutListener backimageviewOnGlobalListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            mBackgroundImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            ViewUtil.changeViewSize(mBackgroundImageView, mBackgroundImage.getWidth(), mBackgroundImage.getHeight());

        }
    };

    /**
     * After sizing the back view like the background, it loads the optional backing file and
     * reapplies the caller's scale, rotation and translation, so the text is composed over the
     * same framing. Extra keys are used exactly as spelled.
     */
    ViewTreeObserver.OnGlobalLayoutListener backviewOnGlobalListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            mBackView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            ViewUtil.changeViewSize(mBackView, mBackgroundImage.getWidth(), mBackgroundImage.getHeight());
            mBackFile = (File) getIntent().getSerializableExtra("BackFile");
            if (mBackFile != null) {
                showBg();
                Intent data = getIntent();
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

    /**
     * GIF files are shown animated through GifDrawable and other files as a bitmap drawable from
     * the path. A failed GIF load is only logged and leaves the view without that picture.
     */
    public void showBg() {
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

    /**
     * Detects the keyboard by comparing the root height with the visible window frame. A gap above
     * 100 px counts as shown.
     */
    ViewTreeObserver.OnGlobalLayoutListener rootListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            mRootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = mRootView.getHeight();
            // For example, a root of 1800 px with a visible frame of 1000 px gives 800, so the
            // keyboard is treated as open.
            int heightDifference = screenHeight - (r.bottom - r.top);
            if (mIsShow && heightDifference < 100) {
                mIsShow = false;
                mIsChange = true;
                mIsGetTopY = false;
            } else if (!mIsShow && heightDifference > 100) {
                mIsShow = true;
                mIsChange = true;
                mIsGetTopY = false;
            }
            // While shown, this polls the root's on-screen offset. Each requestLayout triggers
            // another layout pass and another call, until the offset is at least 10 and no larger
            // than the stored value.
            if (mIsShow && !mIsGetTopY) {
                int y[] = {0, 0};
                mRootView.getLocationOnScreen(y);
                //获取不到正确的y，监听继续自循环
                Log.e("e", y[1] + "");
                // For example, a first read of 300 stores mTopY = 300 and polls again; a second
                // read of 300 is not larger, so the value is accepted.
                int topY = Math.abs(y[1]);
                if (topY < 10) {
                    mTopLayout.requestLayout();
                    return;
                }
                //获取到的topY偏小，赋值，监听继续自循环
                if (mTopY < topY) {
                    mTopY = topY;
                    mTopLayout.requestLayout();
                    return;
                }
                mIsGetTopY = true;
            }
            // Layout changes are applied only after a keyboard flip, not on every layout pass.
            if (!mIsChange)
                return;
            // Pushes the top bar down by the measured offset while typing and back to 0 otherwise;
            // the text area loses the same height, so it stays visible.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mTopLayout.getLayoutParams());
            layoutParams.topMargin = mIsShow ? mTopY : 0;
            mTopLayout.setLayoutParams(layoutParams);
            //调整text显示高度
            ViewGroup.LayoutParams lp = mTextViewLayout.getLayoutParams();
            FrameLayout backLayout = (FrameLayout) findViewById(R.id.background);
            int height = backLayout.getMeasuredHeight();
            if (mIsShow)
                height -= mTopY;
            lp.height = height;
            mTextViewLayout.setLayoutParams(lp);
            // Clearing mTopY makes the next keyboard show measure its offset from scratch.
            mTopY = 0;
            mIsChange = false;
        }
    };

    /**
     * Runs init once, after the text view first has a size.
     */
    ViewTreeObserver.OnGlobalLayoutListener textLoadListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            mTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            init();
        }
    };

    /**
     * Gives the backing layout the background bitmap's pixel size so the back picture's
     * translations match the editor's frame.
     */
    ViewTreeObserver.OnGlobalLayoutListener backLayoutOnGlobalListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            mBackLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            ViewUtil.changeViewSize(mBackLayout, mBackgroundImage.getWidth(), mBackgroundImage.getHeight());
        }
    };

    /**
     * Sets the top bar height to the same share of the screen height as editor_top is of
     * full_screen_height, using integer math. For example, 1920 * 200 / 1280 gives 300 px.
     */
    ViewTreeObserver.OnGlobalLayoutListener topListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            mTopLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            int screenHeight = ((PEApplication) getApplication()).getmHeight();
            int full = getResources().getInteger(R.integer.full_screen_height);
            int value = getResources().getInteger(R.integer.editor_top);
            int topYValue = screenHeight * value / full;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topYValue);
            layoutParams.topMargin = 0;
            mTopLayout.setLayoutParams(layoutParams);
        }
    };

    /**
     * Applies every saved attribute to the views in one pass: the edit box, the font, the size in
     * sp, the colour and the outline, then the displayed text and the character counter.
     */
    private void init() {
        mEditText.setText(mAttr.text);
        setTypeFace();
        mTextView.setTextSize(mAttr.textSize);
        mTextView.setTextColor(mAttr.textColor);
        setBound();
        showText();
        mTextNumber.setText(mAttr.text.length() + "/" + getResources().getInteger(R.integer.text_editor_max_text_number));
    }

    /**
     * Loads the font asset named at mAttr.textType, or the default typeface when the index is
     * negative. Re-setting the same text forces the view to remeasure with the new font.
     */
    private void setTypeFace() {
        Log.e("settypeFace", mAttr.textType + "");
        if (mAttr.textType < 0) {
            mTextView.setTypeface(null);
        } else {
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + mFontName[mAttr.textType]);
            mTextView.setTypeface(typeface);
        }
        Log.e("setTypeFace1", "" + Runtime.getRuntime().freeMemory());
        //清理内存
        System.gc();
        Log.e("setTypeFace2", "" + Runtime.getRuntime().freeMemory());
        mTextView.setText(mTextView.getText());
    }

    /**
     * Shadows are cleared before restyling so repeated taps do not stack effects. A zero size
     * passes a null colour so no outline is drawn.
     */
    private void setBound() {
        mTextView.clearOuterShadows();
        if (mAttr.boundSize > 0f) {
            mTextView.setStroke(mAttr.boundSize, mAttr.boundColor, Paint.Join.MITER, mAttr.boundSize);
        } else {
            mTextView.setStroke(mAttr.boundSize, null, Paint.Join.MITER, mAttr.boundSize);
        }
    }

    /**
     * Horizontal mode shows the text as is. Vertical mode transposes it: each source line becomes
     * a column, and the first line is placed rightmost.
     */
    private void showText() {
        if (mAttr.isHorizontal) {
            mTextView.setText(mAttr.text);
        } else {
            StringBuffer buffer = new StringBuffer();
            // maxLines is the longest line's length, which gives the number of output rows.
            String[] strs = mAttr.text.split("\n");
            int maxLines = 0;
            for (int i = 0; i < strs.length; i++) {
                if (maxLines < strs[i].length()) {
                    maxLines = strs[i].length();
                }
            }
            // Widths come from a new Paint with default settings, so padding is computed from that
            // Paint's metrics.
            Paint paint = new Paint();
            float chWidth = paint.measureText("汉");
            float enWidth = paint.measureText(" ");
            Log.e("width", chWidth + " " + enWidth);
            // emptyNumber is how many spaces fill one CJK-width cell; a blank cell is padded with
            // all of them.
            int emptyNumber = (int) (chWidth / enWidth);
            StringBuffer emptySB = new StringBuffer(emptyNumber);
            for (int i = 0; i < emptyNumber; i++) {
                emptySB.append(" ");
            }
            String emptyStr = emptySB.toString();
            // For "ab\ncd", row 0 appends 'c' then 'a' and row 1 appends 'd' then 'b'. So "ab"
            // reads downward in the right column and "cd" in the left.
            for (int i = 0; i < maxLines; i++) {
                for (int j = strs.length - 1; j >= 0; j--) {
                    String str = strs[j];
                    if (str.length() > i) {
                        float width = paint.measureText(str.substring(i, i + 1));
                        // Narrower characters get enough leading spaces to fill a full CJK-width
                        // cell, keeping the columns roughly aligned.
                        int needBlank = (int) ((chWidth - width) / enWidth);
                        buffer.append(emptyStr, 0, needBlank);
                        buffer.append(str.charAt(i));
                    } else {
                        buffer.append(emptyStr);
                    }
                }
                buffer.append("\n");
            }
            mTextView.setText(buffer.toString());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only afterTextChanged is used, to refresh the count against the configured character limit.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            mTextNumber.setText(s.toString().length() + "/" + getResources().getInteger(R.integer.text_editor_max_text_number));
        }
    };
}
