/*
 * Checks app start and the main screen against ResourceServer. One part covers what application
 * start sets up: screen size, version, bundled fonts and the stored version. Another covers the
 * config download, pruning of cached art, the main page background, the update prompt, the
 * navigation buttons and the double-back exit. Other tests feed hand-built config JSON through
 * setmConfig to check how getConfigComps and getConfigBgs read packages, groups and background
 * types, and how a stopped server still ends the splash with the bundled background.
 */
package com.welvatia.photoeditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.welvatia.photoeditor.ui.AppAlbumActivity;
import com.welvatia.photoeditor.ui.CameraActivity;
import com.welvatia.photoeditor.ui.MainActivity;
import com.welvatia.photoeditor.ui.SystemAlbumActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ResourceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private PEApplication app() {
        return (PEApplication) RuntimeEnvironment.getApplication();
    }

    private MainActivity startMain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // AppStart.finishSplash drives the splash to its end before the test reads the main
        // screen.
        AppStart.finishSplash(activity);
        return activity;
    }

    @Test
    public void startLoadsConfigAndShowsMainScreen() throws Exception {
        PEApplication app = app();
        assertTrue(app.getmWidth() > 0 && app.getmHeight() > 0);
        // getRealWidth scales a design width by screen width over 768. On a 1080 px screen, 100
        // becomes about 140.6.
        assertEquals(app.getmWidth() / 768f * 100, app.getRealWidth(100), 1);
        assertEquals("1.0", app.getmVersion());
        // Application start copies bundled fonts into files/fonts and records version 1.0 in the
        // default shared preferences.
        assertTrue(new File(app.getFilesDir(), "fonts/DejaVuSerif.ttf").isFile());
        assertEquals("1.0", util.SharedPreferencesUtil.getStringValue(app, PEConfig.DefaultSharedFile, PEConfig.CurrentVersion, ""));

        MainActivity activity = startMain();

        // The downloaded config is stored under PEConfig.ConfigFileName. Both sides are parsed and
        // serialised again, so only the JSON content is compared, not its whitespace.
        String served = new String(Files.readAllBytes(new File(System.getProperty("stubs.dir"), "server/res/config.json").toPath()), StandardCharsets.UTF_8);
        assertEquals(new JSONObject(served).toString(), new JSONObject(new String(Files.readAllBytes(
                app.getFileStreamPath(PEConfig.ConfigFileName).toPath()), StandardCharsets.UTF_8)).toString());
        // The served config has two comp packages. The main page art is downloaded and shown 360
        // px wide, the bottom bar is visible and the logo is gone.
        assertEquals(2, app.getConfigComps().size());
        assertTrue(app.getFileStreamPath("mainpage.jpg").isFile());
        ImageView bg = activity.findViewById(R.id.img_bg);
        assertEquals(View.VISIBLE, bg.getVisibility());
        assertEquals(360, ((BitmapDrawable) bg.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.img_logo).getVisibility());

        // the server's version 1.1 differs from 1.0: update opens the download page
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The server reports 1.1 against the stored 1.0, so the update dialog shows. Accepting it
        // starts an ACTION_VIEW for PEConfig.AppUrl from the application context.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PEConfig.AppUrl, view.getDataString());

        activity.findViewById(R.id.btn_camera).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_open_system_album).performClick();
        assertEquals(SystemAlbumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_open_app_album).performClick();
        assertEquals(AppAlbumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows a toast and keeps the activity; the second finishes it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出图片编辑器", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void assetsAreCopiedAgainOnlyForANewVersion() throws Exception {
        File font = new File(app().getFilesDir(), "fonts/DejaVuSerif.ttf");
        // A one-byte font survives a restart while the stored version is unchanged. It is
        // overwritten once the stored version is set to 0.9, after which 1.0 is stored again.
        Files.write(font.toPath(), new byte[]{1});
        app().onCreate();
        assertEquals(1, font.length());
        util.SharedPreferencesUtil.setStringValue(app(), PEConfig.DefaultSharedFile, PEConfig.CurrentVersion, "0.9");
        app().onCreate();
        assertTrue(font.length() > 1);
        assertEquals("1.0", util.SharedPreferencesUtil.getStringValue(app(), PEConfig.DefaultSharedFile, PEConfig.CurrentVersion, ""));
    }

    @Test
    public void updateDialogCanBeDeclined() throws Exception {
        startMain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void changedItemsLoseTheirCachedArtAndUnchangedKeepIt() throws Exception {
        JSONObject old = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("stubs.dir"),
                "server/res/config.json").toPath()), StandardCharsets.UTF_8));
        JSONArray stickers = old.getJSONArray("comps").getJSONObject(0).getJSONArray("data").getJSONObject(0).getJSONArray("data");
        // Three items get version 0 so they differ from the served config. An item named gone is
        // added that the server no longer lists.
        stickers.getJSONObject(0).put("version", "0");          // s01 changed on the server
        old.getJSONArray("bgs").getJSONObject(1).getJSONArray("data").getJSONObject(0).put("version", "0"); // rain
        old.getJSONObject("mainpage").put("version", "0");
        old.getJSONArray("bgs").getJSONObject(0).getJSONArray("data").put(new JSONObject()
                .put("name", "gone").put("suffix", ".jpg").put("version", "1")); // no longer served
        app().setmConfig(old);
        // The first six files belong to the changed s01 and rain items and the removed gone.
        // mainpage.jpg is index 6, and the last three belong to s02 and sky, which are unchanged.
        String[] files = {"t_s01.png", "i_s01.png", "t_rain.gif", "i_rain.gif", "t_gone.jpg", "i_gone.jpg",
                "mainpage.jpg", "t_s02.png", "i_s02.png", "i_sky.jpg"};
        for (String name : files) {
            Files.write(app().getFileStreamPath(name).toPath(), new byte[]{1});
        }

        startMain();

        // Changed or removed items lose both of their files.
        for (int i = 0; i < 6; i++) {
            assertFalse(files[i], app().getFileStreamPath(files[i]).exists());
        }
        // the main page was deleted, then downloaded again
        assertEquals(new File(System.getProperty("stubs.dir"), "server/art/mainpage.jpg").length(),
                app().getFileStreamPath("mainpage.jpg").length());
        // Starts at 7 to skip mainpage.jpg, which is checked by its length above.
        for (int i = 7; i < files.length; i++) {
            assertTrue(files[i], app().getFileStreamPath(files[i]).exists());
        }
        // The stored config takes the main page version from the server.
        assertEquals("1", app().getmConfig().getJSONObject("mainpage").getString("version"));
    }

    @Test
    public void serverDownStillEndsSplashWithBundledBackground() throws Exception {
        // With the server stopped, building the activity still returns within 4 s. finishSplash
        // then returns only after at least 4 s in total, showing the bundled main_bg, no update
        // dialog, and no comps because no config arrived.
        ResourceServer.stop();
        try {
            long start = System.currentTimeMillis();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // the logo animation ends while the main page is still missing: the UI thread goes on
            assertTrue(System.currentTimeMillis() - start < 4000);
            AppStart.finishSplash(activity);
            ImageView bg = activity.findViewById(R.id.img_bg);
            assertEquals(R.drawable.main_bg, shadowOf(bg.getDrawable()).getCreatedFromResId());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom).getVisibility());
            assertTrue(System.currentTimeMillis() - start >= 4000);
            assertEquals(null, ShadowDialog.getLatestDialog());
            assertEquals(0, app().getConfigComps().size());
        } finally {
            // Restarted in finally so later tests find the server running.
            ResourceServer.start();
        }
    }

    @Test
    public void configCompsSkipEmptyPackagesAndReadBothGroupForms() throws Exception {
        JSONObject item = new JSONObject().put("name", "a").put("suffix", ".png");
        // The package with an empty pkg and the package with empty data are both skipped. Under p,
        // a data entry may be an object with grp and data, or a bare array. Both ungrouped forms
        // share the empty-string key, which ends up holding one item, so the map has only g and
        // the empty key.
        app().setmConfig(new JSONObject().put("comps", new JSONArray()
                .put(new JSONObject().put("pkg", "").put("data", new JSONArray().put(new JSONArray().put(item))))
                .put(new JSONObject().put("pkg", "empty").put("data", new JSONArray()))
                .put(new JSONObject().put("pkg", "p").put("data", new JSONArray()
                        .put(new JSONObject().put("grp", "g").put("data", new JSONArray().put(item).put(item)))
                        .put(new JSONArray().put(item))
                        .put(new JSONObject().put("data", new JSONArray().put(item)))))));
        assertEquals(1, app().getConfigComps().size());
        assertEquals("p", app().getConfigComps().get(0).getKey());
        assertEquals(2, app().getConfigComps().get(0).getValue().get("g").length);
        assertEquals(1, app().getConfigComps().get(0).getValue().get("").length);
        assertEquals(2, app().getConfigComps().get(0).getValue().size());
        // setmConfig drops the cached list
        app().setmConfig(new JSONObject());
        assertEquals(0, app().getConfigComps().size());
    }

    @Test
    public void configBgsPickGifOrJpgEntries() throws Exception {
        JSONObject jpg = new JSONObject().put("name", "j");
        JSONObject gif = new JSONObject().put("name", "g");
        app().setmConfig(new JSONObject().put("bgs", new JSONArray()
                .put(new JSONObject().put("type", "gif").put("data", new JSONArray().put(gif)))
                .put(new JSONObject().put("type", "jpg").put("data", new JSONArray().put(jpg).put(jpg)))));
        // true picks the data under the gif-typed entry, and false picks the data under the
        // jpg-typed entry.
        assertEquals("g", app().getConfigBgs(true)[0].getString("name"));
        assertEquals(1, app().getConfigBgs(true).length);
        assertEquals(2, app().getConfigBgs(false).length);
        assertEquals("j", app().getConfigBgs(false)[1].getString("name"));
        app().setmConfig(new JSONObject());
        // Without bgs, the gif side gives an empty array and the jpg side is still not null.
        assertEquals(0, app().getConfigBgs(true).length);
        assertNotEquals(null, app().getConfigBgs(false));
    }
}
