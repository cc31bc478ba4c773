/*
 * Static helpers that open the image picker, publish a file to the gallery, save bitmaps, load and
 * downscale images, compute view scales and free bitmap memory. Save methods compress at quality
 * 100 either into the app's private files directory, which the loadInternalPicture, loadThumb and
 * loadSelfScalePicture overloads taking a Context read back by name, or into the cache directory,
 * which loadImageFromCache reads. The scaled loaders first decode only the image bounds and pick
 * an inSampleSize from them before the real decode. Many failures are printed and turned into a
 * null result rather than thrown. The recycle helpers return null so a caller can clear its own
 * reference in the same assignment.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import pl.droidsonroids.gif.GifDrawable;

public class MediaUtil {

    /**
     * 打开相册的Intent
     */
    public static Intent openAlbumIntent() {
        // The picker returns the chosen image's content URI to the calling activity, which
        // loadPicture(Context, Uri) or getPath can then read.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        return intent;
    }

    /**
     * 向MediaStore添加一张图片,这样才能在相册中显示出来
     */
    public static String insertMediaImage(Context context, String path) {
        String uriString = null;
        try {
            // insertImage copies the image at path into MediaStore, titled with the current time
            // in milliseconds plus ".png", and returns its content URI string, or null when the
            // insert fails.
            uriString = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    path, System.currentTimeMillis() + ".png", null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The scan broadcast is skipped and null is returned.
            return uriString;
        }
        // 最后通知图库更新
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + path)));
        return uriString;
    }

    public static void savePNGImageToInternalFile(Context context, Bitmap bitmap, String fileName) {
        // MODE_PRIVATE replaces any existing file with this name in the private files directory,
        // the same directory getFileStreamPath resolves in the load methods.
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // PNG is lossless, so the quality value 100 has no effect here; failures are only
            // printed.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveJPEGImageToInternalFile(Context context, Bitmap bitmap, String fileName) {
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // JPEG keeps no transparency, so any alpha in the bitmap is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static File saveJPEGImageToCache(Context context, Bitmap bitmap, String fileName) {
        // The file is returned even if writing failed, so a caller may get a missing or partly
        // written file.
        File file = getInternalCacheFileName(context, fileName);
        try (FileOutputStream fs = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fs);
            fs.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    public static File savePNGImageToCache(Context context, Bitmap bitmap, String fileName) {
        File file = getInternalCacheFileName(context, fileName);
        try (FileOutputStream fs = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fs);
            fs.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    public static Bitmap loadImageFromCache(Context context, String fileName) {
        File file = getInternalCacheFileName(context, fileName);
        // A sample size of 1 decodes at full resolution; a missing or unreadable file yields null.
        return loadPicture(file.getAbsolutePath(), 1);
    }

    /**
     * 加载图片
     */
    public static Bitmap loadPicture(String filePath, int sampleSize) {
        Bitmap bitMap = null;
        try {
            // 根据特定sampleSize进行加载图片
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes a quarter of the width and height; values of 1 or less
            // mean full size.
            options.inSampleSize = sampleSize;
            bitMap = BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitMap;
    }

    /**
     * 加载内部生成图片
     */
    public static Bitmap loadInternalPicture(Context context, String fileName, int sampleSize) {
        Bitmap bitMap = null;
        try {
            // Resolves the name in the private files directory used by the save*ToInternalFile
            // methods; a missing file returns null without decoding.
            File file = context.getFileStreamPath(fileName);
            //根据原图片地址去加载图片
            if (file.exists()) {
                // 根据特定sampleSize进行加载图片
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                bitMap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitMap;
    }

    /**
     * 从uri加载图片
     * @param context
     * @param uri
     * @return
     */
    public static Bitmap loadPicture(Context context, Uri uri) {
        Bitmap bitMap = null;
        try {
            // The image is decoded at full size with no sampling; any failure returns null.
            bitMap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitMap;
    }

    /**
     * 根据像素获取缩放比例
     * @param bm
     * @return
     */
    public static float getAdjustScaleByPixel(Bitmap bm, int pixels) {
        if (bm == null) {
            return 1.0f;
        }
        int currPixels = bm.getWidth() * bm.getHeight();
        // The square root turns a pixel ratio into a per-side scale, capped at 1 so images are
        // never enlarged: 4000 by 3000 (12,000,000 pixels) with a target of 3,000,000 gives
        // sqrt(0.25) = 0.5.
        double scale = Math.min(Math.sqrt(pixels / (double)currPixels), 1);
        return (float)scale;
    }

    public static float getAdjustScale(Bitmap bm, float width, float height) {
        return getAdjustScale(bm.getWidth(), bm.getHeight(), width, height);
    }

    /**
     * 获取适合屏幕的缩放比例
     * @param w
     * @param h
     * @param width
     * @param height
     * @return
     */
    public static float getAdjustScale(float w, float h, float width, float height) {
        // The smaller ratio makes the whole image fit inside the box: 2000 by 1000 into 1000 by
        // 1000 gives min(0.5, 1.0) = 0.5.
        float scaleWidth = width / w;
        float scaleHeight = height / h;
        scaleWidth = Math.min(scaleWidth, scaleHeight);
        return scaleWidth;
    }

    public static float getFillScale(Bitmap bm, float width, float height) {
        return getFillScale(bm.getWidth(), bm.getHeight(), width, height);
    }

    public static float getFillScale(float w, float h, float width, float height) {
        // The larger ratio makes the image cover the box, overflowing along one side: 2000 by 1000
        // into 1000 by 1000 gives max(0.5, 1.0) = 1.0.
        float scaleWidth = width / w;
        float scaleHeight = height / h;
        scaleWidth = Math.max(scaleWidth, scaleHeight);
        return scaleWidth;
    }

    /**
     * 获取预览图片
     * @param context
     * @param fileName
     * @param viewWidth  预览的宽
     * @param viewHeight 预览的高度
     * @return
     */
    public static Bitmap loadThumb(Context context, String fileName, int viewWidth, int viewHeight) {
        Bitmap bitmap = null;
        try {
            File file = context.getFileStreamPath(fileName);
            bitmap = loadThumb(file, viewWidth, viewHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 获取预览图片
     * @param filePath
     * @param viewWidth  预览的宽
     * @param viewHeight 预览的高度
     * @return
     */
    public static Bitmap loadThumb(String filePath, int viewWidth, int viewHeight) {
        Bitmap bitmap = null;
        try {
            File file = new File(filePath);
            bitmap = loadThumb(file, viewWidth, viewHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private static Bitmap loadThumb(File file, int viewWidth, int viewHeight) {
        Bitmap bitmap = null;
        try {
            // Unlike the other loaders, failures here are dropped without printing and give null.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the dimensions into outWidth and outHeight and allocates
            // no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // Calculate inSampleSize
            int heightRatio = Math.round((float) options.outHeight
                    / (float) viewHeight);
            int widthRatio = Math.round((float) options.outWidth
                    / (float) viewWidth);
            int inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            // Decode bitmap with inSampleSize set
            options.inSampleSize = inSampleSize;
            // Must be reset, or the second decode would again return no bitmap.
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * 加载图片,智能缩放
     * 
     * @param w
     *            控件宽
     * @param h
     *            空间高
     */
    public static Bitmap loadSelfScalePicture(Context context, String fileName,
            int w, int h) {
        Bitmap bitMap = null;
        try {
            File file = context.getFileStreamPath(fileName);
            bitMap = loadSelfScalePicture(file, w, h);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitMap;
    }

    public static Bitmap loadSelfScalePicture(String filePath, int w, int h) {
        Bitmap bitMap = null;
        try {
            File file = new File(filePath);
            bitMap = loadSelfScalePicture(file, w, h);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitMap;
    }

    public static Bitmap loadSelfScalePicture(File file, int w, int h) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A missing file is only logged and null is returned.
            if (!file.exists()) {
                Log.e("loadSelfScalePicture",
                        "file is not exits : " + file.getPath());
            } else {
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                // Ratios stay unrounded and the larger one is kept so the result fits inside w by
                // h.
                float hRatio = options.outHeight / (float) h;
                float wRatio = options.outWidth / (float) w;

                // Calculate inSampleSize
                float ratio = hRatio > wRatio ? hRatio : wRatio;
                int inSampleSize = Math.round(ratio);
                // Decode bitmap with inSampleSize set
                options.inSampleSize = inSampleSize;

                options.inJustDecodeBounds = false;
                // outWidth and outHeight still hold the original size from the bounds pass, so
                // dividing by the exact ratio gives the fitted size, with 10 more pixels taken off
                // the height: 3000 by 2000 into 1000 by 1000 gives ratio 3, currW 1000 and currH
                // 666 - 10 = 656. A smaller image is enlarged: 500 by 400 into 1000 by 1000 gives
                // ratio 0.5 and 1000 by 790.
                int currW = (int) (options.outWidth / ratio);
                int currH = (int) (options.outHeight / ratio) - 10;
                Bitmap srcBitmap = BitmapFactory.decodeFile(
                        file.getAbsolutePath(), options);
                // 让图片显示尽量最大
                if (currH != options.outHeight || currW != options.outWidth) {
                    // The source is recycled only in this branch, where the scaled bitmap is a
                    // separate object because the sizes differ; a null decode makes
                    // createScaledBitmap throw, and the method returns null.
                    bitmap = Bitmap.createScaledBitmap(srcBitmap, currW, currH,
                            true);
                    srcBitmap.recycle();
                } else {
                    bitmap = srcBitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static File getInternalCacheFolder(Context context) {
        // The application context's cache directory is shared by save*ToCache and
        // loadImageFromCache, so the same name reaches the same file.
        return context.getApplicationContext().getCacheDir();
    }

    public static File getInternalCacheFileName(Context context, String fileName) {
        File folder = getInternalCacheFolder(context);
        return new File(folder, fileName);
    }

    public static File getAppAlbumFolder(Context context) {
        File folder;
        // With external storage mounted, images go to a "PictureEditor" folder under the public
        // Pictures directory; otherwise the internal cache directory is used.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "PictureEditor");
        } else {
            folder = context.getApplicationContext().getCacheDir();
        }
        if (!folder.exists()) {
            // Creates the folder and any missing parents on first use.
            folder.mkdirs();
        }
        return folder;
    }

    public static File getAppAlbumFile(Context context, String fileName) {
        File folder = getAppAlbumFolder(context);
        return new File(folder, fileName);
    }

    public static String getPath(Context context, Uri contentUri) {
        String filePath = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        // Asks only for the DATA column, which holds a file path for MediaStore image URIs; the
        // query may return null.
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            // Only the first row's file path is read. A null or empty cursor returns null.
            try {
                // A cursor without the DATA column throws IllegalArgumentException here, after
                // which finally still closes the cursor.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) filePath = cursor.getString(column_index);
            } finally {
                cursor.close();
            }
        }
        return filePath;
    }

    public static void recycleImageView(ImageView v) {
        Drawable d = v.getDrawable();
        if (d != null) {
            // The image is freed by kind: GIF drawables are recycled directly, bitmap drawables
            // through their bitmap, and any other drawable is only detached.
            if (d instanceof GifDrawable) {
                recycleGifDrawable((GifDrawable)d);
            } else if (d instanceof BitmapDrawable) {
                recycleBitmapDrawable((BitmapDrawable)d);
            }
            // Detaching keeps the view from drawing a recycled bitmap, which would throw.
            v.setImageDrawable(null);
        }
    }

    public static void recycleViewBackground(View v) {
        Drawable d = v.getBackground();
        if (d != null) {
            if (d instanceof GifDrawable) {
                recycleGifDrawable((GifDrawable)d);
            } else if (d instanceof BitmapDrawable) {
                recycleBitmapDrawable((BitmapDrawable)d);
            }
            // Same steps as recycleImageView, applied to the background drawable.
            v.setBackgroundDrawable(null);
        }
    }

    public static Bitmap recycleBitmap(Bitmap bitmap) {
        // The isRecycled check makes a second call on the same bitmap a no-op; returning null lets
        // callers write bm = recycleBitmap(bm).
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return null;
    }

    public static Drawable recycleDrawable(Drawable d) {
        // A null or other drawable is left alone and null is returned.
        if (d instanceof GifDrawable) {
            return recycleGifDrawable((GifDrawable)d);
        } else if (d instanceof BitmapDrawable) {
            return recycleBitmapDrawable((BitmapDrawable)d);
        }
        return null;
    }

    public static GifDrawable recycleGifDrawable(GifDrawable d) {
        if (d != null && !d.isRecycled()) {
            d.recycle();
        }
        return null;
    }

    public static BitmapDrawable recycleBitmapDrawable(BitmapDrawable d) {
        if (d != null) {
            // A drawable with no bitmap reaches recycleBitmap as null and is ignored.
            Bitmap bm = d.getBitmap();
            recycleBitmap(bm);
        }
        return null;
    }
}
