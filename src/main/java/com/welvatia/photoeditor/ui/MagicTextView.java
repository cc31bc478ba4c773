package com.welvatia.photoeditor.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that can draw an outline of its text in another colour under the normal fill.
 */
public class MagicTextView extends TextView {

    private float mStrokeWidth;
    private Integer mStrokeColor;
    private Paint.Join mStrokeJoin;
    private float mStrokeMiter;
    private boolean mFrozen;

    public MagicTextView(Context context) {
        super(context);
    }

    public MagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MagicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Removes the shadow drawn around the text.
     */
    public void clearOuterShadows() {
        setShadowLayer(0, 0, 0, 0);
    }

    /**
     * width is in dp; a null colour or a width of 0 draws no outline.
     */
    public void setStroke(float width, Integer color, Paint.Join join, float miter) {
        mStrokeWidth = width;
        mStrokeColor = color;
        mStrokeJoin = join;
        mStrokeMiter = miter;
        invalidate();
    }

    @Override
    public void invalidate() {
        // Swapping the text colour while drawing would otherwise ask for another draw.
        if (!mFrozen) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mStrokeColor != null && mStrokeWidth > 0) {
            mFrozen = true;
            ColorStateList fill = getTextColors();
            TextPaint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(mStrokeJoin);
            paint.setStrokeMiter(mStrokeMiter);
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mStrokeWidth,
                    getResources().getDisplayMetrics()));
            setTextColor(mStrokeColor);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            setTextColor(fill);
            mFrozen = false;
        }
        super.onDraw(canvas);
    }
}
