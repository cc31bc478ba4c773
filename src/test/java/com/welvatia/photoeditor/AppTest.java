/*
 * Shared Robolectric base for the app's tests. A class-level hook starts ResourceServer once
 * before any test in a subclass runs, and a per-test hook marks external storage as mounted.
 * Static helpers let tests pump the main looper until a condition holds, and build a two-colour
 * picture either as a Bitmap or written out as a JPEG file.
 */
package com.welvatia.photoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ResourceServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the resource server stand-in runs before PEConfig is loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() throws IOException {
        ResourceServer.start();
    }

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Idles the main looper in real time (network and worker threads deliver there) until done.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Fifteen-second wall-clock budget. The assert fails the test instead of looping forever
        // when done never becomes true.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // A real sleep gives background threads time to post their results before the next
            // idle runs what is queued.
            Thread.sleep(10);
        }
        // One last idle drains anything posted together with the work that made done true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A picture of the given size: left half red, right half blue.
     */
    public static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        // Clipping to the left half means the second fill turns only columns below width/2 red.
        // For width 240, columns 0..119 are red and 120..239 blue.
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.RED);
        return bitmap;
    }

    public static File writeJpeg(File file, int width, int height) throws IOException {
        // Missing parent folders are created first. Quality 95 keeps the pixels close to the two
        // solid fills.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture(width, height).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
