package com.welvatia.photoeditor.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * GridView for use inside a ScrollView: it takes the height set in its layout params and lays out
 * all of its rows, instead of the single row a GridView gets under an unspecified height.
 */
public class MyGridView extends GridView {

    public MyGridView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        int height = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, height);
    }
}
