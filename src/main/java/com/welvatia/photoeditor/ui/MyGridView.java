package com.welvatia.photoeditor.ui;

import android.content.Context;
import android.widget.GridView;

/**
 * GridView for use inside a ScrollView: it lays out all of its rows at their own height, whatever
 * height its layout params give, instead of the single row a GridView gets under an unspecified
 * height.
 */
public class MyGridView extends GridView {

    public MyGridView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
