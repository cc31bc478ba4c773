package com.welvatia.photoeditor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.welvatia.photoeditor.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.ResourceServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: the resource server stand-in, the real
 * PEApplication and MainActivity. After the splash it writes a PNG of the main screen under target/.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("resource server: " + ResourceServer.start());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishSplash(activity);
        System.out.println("main screen: " + screenshot(activity, "main-screen"));
    }

    /**
     * Lets Volley deliver the version, config and main page on the main looper (up to 10 s of real
     * time), then moves the looper clock past the splash, background and bottom bar animations.
     */
    public static void finishSplash(MainActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !((Boolean) ReflectionHelpers.getField(activity, "mIsLoadBg")
                && (Boolean) ReflectionHelpers.getField(activity, "mIsLoadConfig")
                && (Boolean) ReflectionHelpers.getField(activity, "mIsLoadVersion"))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /**
     * Draws the activity's decor view into target/NAME.png and returns that file.
     */
    public static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
