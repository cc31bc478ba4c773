/*
 * Previews the picture whose path arrives in the "ImagePath" extra and lets the user retake or
 * keep it. Retake returns to CameraActivity and finishes this screen; choose forwards the same
 * path to PictureEditActivity. Any exception while loading the preview finishes the activity, and
 * the loaded bitmap is recycled when the activity stops for good.
 */
package com.welvatia.photoeditor.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.welvatia.photoeditor.R;

import util.MediaUtil;

public class PictureConfirmActivity extends AppCompatActivity {

    private String mBitMapPath;
    private ImageButton mBtnChoose;
    private ImageButton mBtnRetake;
    private Bitmap mBitMap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_confirm);
        mBtnRetake = (ImageButton) findViewById(R.id.btn_retake);
        mBtnRetake.setOnClickListener( retakeOnClick );
        mBtnChoose = (ImageButton) findViewById(R.id.btn_choose);
        mBtnChoose.setOnClickListener( chooseOnClick );
        initialize();
    }

    private void initialize() {
        ImageView preview = (ImageView) findViewById(R.id.back_picture_view);
        try {
            mBitMapPath = getIntent().getStringExtra("ImagePath");
            // The bitmap is kept in a field so that onStop can release it.
            mBitMap = MediaUtil.loadPicture(mBitMapPath, 1);
            preview.setImageBitmap(mBitMap);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Recycling only when finishing matters because a merely stopped activity can come back
        // and still display this bitmap.
        if (isFinishing() && mBitMap != null) {
            mBitMap.recycle();
        }
    }

    View.OnClickListener retakeOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // CLEAR_TOP reuses a CameraActivity already in the task and removes the activities
            // above it; finish() also closes this screen.
            startActivity(new Intent(PictureConfirmActivity.this, CameraActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            PictureConfirmActivity.this.finish();
        }
    };

    View.OnClickListener chooseOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent =new Intent(PictureConfirmActivity.this, PictureEditActivity.class);
            intent.putExtra("ImagePath",mBitMapPath);
            // REORDER_TO_FRONT brings an existing PictureEditActivity forward instead of stacking
            // a new one, and this screen stays in the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    };
}
