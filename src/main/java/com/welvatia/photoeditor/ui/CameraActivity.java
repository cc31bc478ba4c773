/*
 * Opens the device camera while the activity is resumed and shows its preview on the layout's
 * surface. On the shutter it saves the returned JPEG to a new file in the DCIM bucket folder, then
 * opens PictureConfirmActivity with that file's path. The camera is released in onPause and the
 * field is set back to null, so the surface and shutter callbacks, which all check for null, do
 * nothing while it is closed.
 */
package com.welvatia.photoeditor.ui;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.welvatia.photoeditor.PEConfig;
import com.welvatia.photoeditor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera preview with a shutter. The shot is written as a new JPEG into the public DCIM/Camera
 * folder and shown by PictureConfirmActivity.
 */
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    private Camera mCamera;
    private SurfaceHolder mHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        mHolder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        mHolder.addCallback(this);
        findViewById(R.id.btn_shutter).setOnClickListener(shutterOnClick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // If the camera can't be opened, the activity finishes instead of showing an empty
            // preview.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e("CameraActivity", "camera unavailable", e);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                // The preview starts only if the camera was already open when the surface
                // appeared.
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (IOException e) {
                Log.e("CameraActivity", "preview failed", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // Only the preview stops here; the camera itself is released in onPause.
            mCamera.stopPreview();
        }
    }

    View.OnClickListener shutterOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCamera != null) {
                // Only the JPEG callback is given; no shutter or raw callback is used.
                mCamera.takePicture(null, null, jpegCallback);
            }
        }
    };

    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    PEConfig.CameraMediaBucketName);
            folder.mkdirs();
            // The file is named after the current time in milliseconds.
            File file = new File(folder, System.currentTimeMillis() + ".jpg");
            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(data);
                fos.close();
            } catch (IOException e) {
                Log.e("CameraActivity", "save failed", e);
                // On a failed write the error is only logged and the confirm screen is not opened.
                return;
            }
            Intent intent = new Intent(CameraActivity.this, PictureConfirmActivity.class);
            intent.putExtra("ImagePath", file.getAbsolutePath());
            startActivity(intent);
        }
    };
}
