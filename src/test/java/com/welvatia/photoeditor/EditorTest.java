/*
 * Drives PictureEditActivity end to end under Robolectric. openEditor writes a JPEG and launches
 * the editor on it. useTool plays each tool activity's part by clicking its button and feeding
 * back a chosen result, and the touch helpers send raw MotionEvents through the decor view to
 * move, scale, mirror and delete comps. The tests then check how the loaded picture fits, how tool
 * results replace the picture or add comps, and that comps stay clamped to their container. They
 * also check what save produces for still and animated edits, and the dialogs around saving and
 * leaving.
 */
package com.welvatia.photoeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.welvatia.photoeditor.thirdpart.Giffle;
import com.welvatia.photoeditor.ui.CompLayout;
import com.welvatia.photoeditor.ui.CompsContainer;
import com.welvatia.photoeditor.ui.PaintActivity;
import com.welvatia.photoeditor.ui.PictureEditActivity;
import com.welvatia.photoeditor.ui.StickerActivity;
import com.welvatia.photoeditor.ui.TailorActivity;
import com.welvatia.photoeditor.ui.TextActivity;
import com.welvatia.photoeditor.ui.TransparentActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import util.MediaUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditorTest extends AppTest {

    /**
     * Kept so tests can pause and resume the editor around a tool result; editor is the activity
     * it controls.
     */
    private ActivityController<PictureEditActivity> controller;
    private PictureEditActivity editor;

    private void openEditor(int width, int height) throws Exception {
        File picture = writeJpeg(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "p.jpg"), width, height);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureEditActivity.class).putExtra("ImagePath", picture.getPath());
        // setup runs create, start and resume. The idle after it lets posted layout and loading
        // work finish before tests measure views.
        controller = Robolectric.buildActivity(PictureEditActivity.class, intent).setup();
        editor = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap picture() {
        // The bitmap currently shown as the edited picture. The cast fails if that view holds a
        // drawable that is not a bitmap.
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.back_picture_view)).getDrawable()).getBitmap();
    }

    private CompsContainer comps() {
        return editor.findViewById(R.id.layout_comps);
    }

    /**
     * Clicks the tool button, then answers the tool's request as the tool would and resumes.
     */
    private Intent useTool(int button, Class<? extends Activity> tool, int resultCode, Intent result) {
        editor.findViewById(button).performClick();
        Intent request = shadowOf(editor).getNextStartedActivity();
        // Fails unless the click started the expected tool activity as the next intent.
        assertEquals(tool.getName(), request.getComponent().getClassName());
        // The editor is paused before the result and resumed after it, as happens when a started
        // activity returns. A null result only cycles the lifecycle, which lets tests inspect the
        // request extras without answering them.
        controller.pause();
        if (result != null) {
            shadowOf(editor).receiveResult(request, resultCode, result);
        }
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    private File filesCopy(String art, String name) throws Exception {
        File file = RuntimeEnvironment.getApplication().getFileStreamPath(name);
        // Copies art from the ResourceServer folder named by the stubs.dir system property into
        // the app's private files. Files.copy throws if the target already exists, so each name
        // can be used only once per test.
        Files.copy(new File(System.getProperty("stubs.dir"), "server/art/" + art).toPath(), file.toPath());
        return file;
    }

    private CompLayout addSticker(String art, String name) throws Exception {
        useTool(R.id.btn_sticker, StickerActivity.class, 6, new Intent().putExtra("CompFile", filesCopy(art, name)));
        // The newest comp is the last child of the container.
        return (CompLayout) comps().getChildAt(comps().getChildCount() - 1);
    }

    private static void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are in window space because events enter through the decor view. Idling
        // after each event lets posted handlers run before the next event arrives.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float[] center(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        // Screen centre of the view. For a view at (10, 20) that is 100 by 40, this gives (60,
        // 40).
        return new float[]{xy[0] + view.getWidth() / 2f, xy[1] + view.getHeight() / 2f};
    }

    private void tap(View view) {
        View root = editor.getWindow().getDecorView();
        float[] c = center(view);
        touch(root, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(root, MotionEvent.ACTION_UP, c[0], c[1]);
    }

    private void drag(View from, float dx, float dy) {
        drag(center(from), dx, dy);
    }

    private void drag(float[] c, float dx, float dy) {
        View root = editor.getWindow().getDecorView();
        touch(root, MotionEvent.ACTION_DOWN, c[0], c[1]);
        // A halfway move followed by the full move, so the gesture arrives as two steps of dx/2,
        // dy/2 instead of one jump.
        touch(root, MotionEvent.ACTION_MOVE, c[0] + dx / 2, c[1] + dy / 2);
        touch(root, MotionEvent.ACTION_MOVE, c[0] + dx, c[1] + dy);
        touch(root, MotionEvent.ACTION_UP, c[0] + dx, c[1] + dy);
    }

    private File save() throws Exception {
        editor.findViewById(R.id.btn_complete).performClick();
        // Saving finishes when the progress bar hides. The resulting file is read from a private
        // field by reflection.
        idleUntil(() -> editor.findViewById(R.id.save_progress_bar).getVisibility() == View.GONE);
        return (File) org.robolectric.util.ReflectionHelpers.getField(editor, "mCompositeFile");
    }

    @Test
    public void editorLoadsPictureAndAppliesToolResultsAndCompTouches() throws Exception {
        openEditor(1000, 800);
        View center = editor.findViewById(R.id.layout_center);
        Bitmap loaded = picture();
        // The loaded picture fits inside layout_center yet is wider than half of it. So a 1000x800
        // source is scaled to fit the area, not shown at a small fixed size.
        assertTrue(loaded.getWidth() <= center.getWidth() && loaded.getHeight() <= center.getHeight());
        assertTrue(loaded.getWidth() > center.getWidth() / 2);
        // The editor also caches the loaded picture as UnfinishedPicture.png, at the scaled width.
        File cached = MediaUtil.getInternalCacheFileName(editor, "UnfinishedPicture.png");
        assertEquals(loaded.getWidth(), BitmapFactory.decodeFile(cached.getPath()).getWidth());

        // crop: a new picture comes back and replaces the old one, every layer takes its size
        MediaUtil.savePNGImageToCache(editor, picture(240, 180), "UnfinishedPicture.png");
        // The cache was first overwritten with a 240x180 picture, because a result carrying
        // IsRefreshBackPicture makes the editor reload from that cache. The picture, the comps
        // container and back_layout then all take 240x180, and the request itself carried the
        // centre area's width.
        Intent request = useTool(R.id.btn_tailor, TailorActivity.class, 1, new Intent().putExtra("IsRefreshBackPicture", true));
        assertEquals(center.getWidth(), request.getIntExtra("CenterWidth", 0));
        assertEquals(240, picture().getWidth());
        assertEquals(240, comps().getLayoutParams().width);
        assertEquals(180, editor.findViewById(R.id.back_layout).getLayoutParams().height);

        // background from the transparency tool shows behind the picture with its transform
        File rain = filesCopy("bg/rain.gif", "i_rain.gif");
        // A result with code 3 carries a GIF background plus scale 1.5 and rotation 30, which end
        // up on back_view as its scaleX and rotation.
        useTool(R.id.btn_transparent, TransparentActivity.class, 3, new Intent().putExtra("BackFile", rain)
                .putExtra("BackPictureScale", 1.5f).putExtra("BackPictureRotation", 30));
        GifImageView back = editor.findViewById(R.id.back_view);
        assertTrue(back.getDrawable() instanceof GifDrawable);
        assertEquals(1.5f, back.getScaleX(), 0.001);
        assertEquals(30f, back.getRotation(), 0.001);
        // The paint tool is opened without answering, only to check that the editor passes the
        // current background file and rotation on to it.
        Intent paint = useTool(R.id.btn_painter, PaintActivity.class, 3, null);
        assertEquals(rain, paint.getSerializableExtra("BackFile"));
        assertEquals(30, paint.getIntExtra("BackPictureRotation", 0));

        // a text result adds a text comp; the same tag again reloads it
        Intent text = useTool(R.id.btn_text, TextActivity.class, 0, null);
        // The first text request is tagged "0". Answering with that tag and IsLoadText adds one
        // comp whose image comes from Temp_0.jpg in the cache.
        assertEquals("0", text.getStringExtra("TextCompTag"));
        MediaUtil.savePNGImageToCache(editor, picture(160, 40), "Temp_0.jpg");
        useTool(R.id.btn_text, TextActivity.class, 2, new Intent().putExtra("IsLoadText", true)
                .putExtra("TextCompTag", "0").putExtra("TextViewAttr", "-1;13;0.0;true;-16777216;-16777216;hi"));
        assertEquals(1, comps().getChildCount());
        CompLayout textComp = (CompLayout) comps().findViewWithTag("0");
        MediaUtil.savePNGImageToCache(editor, picture(200, 60), "Temp_0.jpg");
        // The same tag "0" again updates the existing comp in place. The count stays 1, the
        // attribute string is replaced, and the width follows the new 200x60 image.
        useTool(R.id.btn_text, TextActivity.class, 2, new Intent().putExtra("IsLoadText", true)
                .putExtra("TextCompTag", "0").putExtra("TextViewAttr", "-1;16;0.0;true;-16777216;-16777216;hi!"));
        assertEquals(1, comps().getChildCount());
        assertEquals("-1;16;0.0;true;-16777216;-16777216;hi!", textComp.getmAttr());
        assertEquals(200, textComp.getLayoutParams().width);

        // a GIF sticker becomes a focused, animated comp
        CompLayout sticker = addSticker("stickers/s03.gif", "i_s03.gif");
        // The new sticker takes focus: its delete button shows while the text comp's delete button
        // is hidden.
        assertEquals(2, comps().getChildCount());
        assertTrue(((ImageView) sticker.findViewById(R.id.image_view)).getDrawable() instanceof GifDrawable);
        assertEquals(View.VISIBLE, sticker.findViewById(R.id.btn_delete).getVisibility());
        assertEquals(View.INVISIBLE, textComp.findViewById(R.id.btn_delete).getVisibility());

        // drag moves it, the scale/rotate handle scales and turns it, mirror flips, delete removes
        float x = sticker.getTranslationX();
        float[] middle = center(comps());
        float[] at = center(sticker);
        // The drag ends with the sticker centre 30 px right of the container centre. Translation
        // grows by exactly the drag distance, within half a pixel.
        drag(sticker, middle[0] - at[0] + 30, middle[1] - at[1]);
        assertEquals(x + middle[0] - at[0] + 30, sticker.getTranslationX(), 0.5);
        float scale = sticker.getScaleX();
        View handle = sticker.findViewById(R.id.btn_scale_rotate);
        float[] c = center(sticker);
        float[] h = center(handle);
        // The handle moves 30% of its offset from the sticker centre, outward in x and inward in
        // y. This changes the angle around the centre as well as the distance, so both scale and
        // rotation must change.
        drag(handle, (h[0] - c[0]) * 0.3f, (c[1] - h[1]) * 0.3f);
        assertNotEquals(scale, sticker.getScaleX(), 0.01);
        assertNotEquals(0f, sticker.getRotation(), 0.5);
        tap(sticker.findViewById(R.id.btn_mirror));
        // Mirroring flips the inner image_view, so the comp's own transform stays as it was.
        assertEquals(-1f, sticker.findViewById(R.id.image_view).getScaleX(), 0.001);
        tap(sticker.findViewById(R.id.btn_delete));
        assertEquals(1, comps().getChildCount());

        // a tap focuses the text comp, a second tap reopens the text editor with its attributes
        tap(textComp);
        // The first tap on an unfocused comp only focuses it. The second tap on the focused text
        // comp starts TextActivity with its tag and current attribute string.
        assertEquals(View.VISIBLE, textComp.findViewById(R.id.btn_delete).getVisibility());
        tap(textComp);
        Intent reopen = shadowOf(editor).getNextStartedActivity();
        assertEquals(TextActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals("0", reopen.getStringExtra("TextCompTag"));
        assertEquals("-1;16;0.0;true;-16777216;-16777216;hi!", reopen.getStringExtra("TextViewAttr"));

        // a smaller cut picture: comps keep their place in proportion
        float tx = textComp.getTranslationX();
        // Cropping to 120x90, half of the previous 240 width, halves the text comp's translation
        // so it keeps its relative place.
        MediaUtil.savePNGImageToCache(editor, picture(120, 90), "UnfinishedPicture.png");
        useTool(R.id.btn_tailor, TailorActivity.class, 1, new Intent().putExtra("IsRefreshBackPicture", true));
        assertEquals(120, comps().getWidth());
        assertEquals(tx / 2, textComp.getTranslationX(), 0.5);
    }

    @Test
    public void editorWithoutAPictureFinishes() throws Exception {
        // Covers three ways the editor gives up: a path that does not decode as an image, a
        // non-new editor with no cached picture, and a reload result after the cache was deleted.
        File text = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "not-a-picture.jpg");
        Files.write(text.toPath(), new byte[]{1, 2, 3});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureEditActivity.class);
        assertTrue(Robolectric.buildActivity(PictureEditActivity.class, new Intent(intent).putExtra("ImagePath", text.getPath()))
                .setup().get().isFinishing());
        MediaUtil.getInternalCacheFileName(RuntimeEnvironment.getApplication(), "UnfinishedPicture.png").delete();
        // Without ImagePath and with IsNewEditor false, the cache is the only source for the
        // picture; with the cache deleted, the editor finishes.
        assertTrue(Robolectric.buildActivity(PictureEditActivity.class, new Intent(intent).putExtra("IsNewEditor", false))
                .setup().get().isFinishing());
        // a tool's result comes back but the cached picture is gone
        openEditor(300, 200);
        MediaUtil.getInternalCacheFileName(RuntimeEnvironment.getApplication(), "UnfinishedPicture.png").delete();
        useTool(R.id.btn_tailor, TailorActivity.class, 1, new Intent().putExtra("IsRefreshBackPicture", true));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void compsStayInsideTheContainer() throws Exception {
        openEditor(1000, 800);
        CompLayout sticker = addSticker("stickers/s01.png", "i_s01.png");
        // The bound is 20 dp converted to pixels. A comp may be pushed out until only that much of
        // it remains inside the container.
        float bound = 20 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        drag(sticker, 2000, 2000);
        // After a huge drag down and right, the comp's top-left stops bound px before the
        // container's right and bottom edges.
        assertEquals(comps().getWidth() - bound, sticker.getTranslationX(), 0.5);
        assertEquals(comps().getHeight() - bound, sticker.getTranslationY(), 0.5);
        int[] corner = new int[2];
        sticker.getLocationOnScreen(corner);
        // Grabs the comp 5 px inside its top-left corner, the part still over the container after
        // the first clamp. Pushing up and left then stops with bound px of the comp's right side
        // still inside.
        drag(new float[]{corner[0] + 5, corner[1] + 5}, -4000, -4000);
        assertEquals(bound - sticker.getWidth(), sticker.getTranslationX(), 0.5);
    }

    @Test
    public void stillSaveWritesJpegIntoMediaStoreWithWhiteUnderTransparency() throws Exception {
        openEditor(1000, 800);
        // the picture is lower than the sticker, which is scaled down to fit
        Bitmap clear = picture(200, 80);
        clear.eraseColor(Color.TRANSPARENT);
        // The picture becomes fully transparent at 200x80 and is reloaded through the paint tool's
        // result. Saved pixels there therefore show only what save puts under transparency.
        MediaUtil.savePNGImageToCache(editor, clear, "UnfinishedPicture.png");
        useTool(R.id.btn_painter, PaintActivity.class, 3, new Intent().putExtra("IsRefreshBackPicture", true));
        // a red|blue sticker, moved and mirrored: saved as blue|red where it stands
        File twoColours = MediaUtil.savePNGImageToCache(editor, picture(96, 96), "i_two.png");
        useTool(R.id.btn_sticker, StickerActivity.class, 6, new Intent().putExtra("CompFile", twoColours));
        CompLayout sticker = (CompLayout) comps().getChildAt(0);
        // Translation (100, 0) places the sticker within the 200x80 picture before saving.
        sticker.setTranslationX(100);
        sticker.setTranslationY(0);
        sticker.findViewById(R.id.btn_mirror).performClick();

        File saved = save();
        assertTrue(saved.exists());
        Bitmap out = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(200, out.getWidth());
        assertEquals(80, out.getHeight());
        // The 96 px sticker is scaled to 80/96 to fit the 80 px height.
        assertEquals(80 / 96f, sticker.getScaleX(), 0.01);
        int corner = out.getPixel(199, 79);
        // The bottom-right corner lies outside the sticker, over transparency, and comes out near
        // white.
        assertTrue(Color.red(corner) > 240 && Color.green(corner) > 240 && Color.blue(corner) > 240);
        // The view spans 100..196, and scaling by 80/96 about its centre 148 gives 108..188.
        // Mirrored, 108..148 is blue and 148..188 is red, so x 118 and x 178 sample one half each.
        int left = out.getPixel(118, 40);
        int right = out.getPixel(178, 40);
        assertTrue(Color.blue(left) > 200 && Color.red(left) < 50 && Color.green(left) < 50);
        assertTrue(Color.red(right) > 200 && Color.blue(right) < 50 && Color.green(right) < 50);
        // The still JPEG is inserted into MediaStore, so exactly one image row exists afterwards.
        try (Cursor cursor = editor.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button of the dialog shown after saving closes the editor.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void animatedSaveWritesGifIntoAppAlbum() throws Exception {
        openEditor(300, 200);
        File rain = filesCopy("bg/rain.gif", "i_rain.gif");
        // A GIF background plus a GIF sticker makes the edit animated. Save then writes a GIF into
        // the app album folder, as wide as the edited picture.
        useTool(R.id.btn_transparent, TransparentActivity.class, 3, new Intent().putExtra("BackFile", rain));
        addSticker("stickers/s03.gif", "i_s03.gif");

        File saved = save();
        assertEquals(MediaUtil.getAppAlbumFolder(editor), saved.getParentFile());
        GifDrawable gif = new GifDrawable(saved);
        assertEquals(3, gif.getNumberOfFrames());
        assertEquals(80, gif.getFrameDuration(0));
        assertEquals(((BitmapDrawable) ((ImageView) editor.findViewById(R.id.back_picture_view)).getDrawable()).getBitmap().getWidth(),
                gif.getIntrinsicWidth());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Here the positive button keeps the editor open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isFinishing());
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp-xhdpi")
    public void animatedSaveCapsFramesAndPixels() throws Exception {
        // On a 600x1000 dp xhdpi screen the loaded picture exceeds 250000 pixels, so the animated
        // save's pixel cap applies.
        openEditor(1000, 800);
        Bitmap loaded = picture();
        assertTrue(loaded.getWidth() * loaded.getHeight() > 250000);
        File ten = RuntimeEnvironment.getApplication().getFileStreamPath("i_ten.gif");
        // Builds a 10-frame 20x20 GIF sticker with Giffle. Frame i is one flat red shade of i*25,
        // so the frames differ.
        Giffle giffle = new Giffle();
        giffle.Init(ten.getPath(), 20, 20, 256, 100, 50);
        for (int i = 0; i < 10; i++) {
            int[] pixels = new int[400];
            java.util.Arrays.fill(pixels, Color.rgb(i * 25, 0, 0));
            giffle.AddFrame(pixels);
        }
        giffle.Close();
        useTool(R.id.btn_sticker, StickerActivity.class, 6, new Intent().putExtra("CompFile", ten));

        GifDrawable gif = new GifDrawable(save());
        // Ten sticker frames come out as 8. The output is scaled to between 240000 and 250000
        // pixels and keeps the picture's aspect ratio within 0.01.
        assertEquals(8, gif.getNumberOfFrames());
        int pixels = gif.getIntrinsicWidth() * gif.getIntrinsicHeight();
        assertTrue(pixels <= 250000 && pixels > 240000);
        assertEquals(loaded.getWidth() / (float) loaded.getHeight(), gif.getIntrinsicWidth() / (float) gif.getIntrinsicHeight(), 0.01);
    }

    @Test
    public void saveFailureShowsFailedDialog() throws Exception {
        openEditor(300, 200);
        // A plain file takes the album folder's path under Pictures, so the animated save cannot
        // write there.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PictureEditor");
        album.getParentFile().mkdirs();
        assertTrue(album.createNewFile());
        addSticker("stickers/s03.gif", "i_s03.gif");
        File saved = save();
        // mCompositeFile still names the intended output, but no file exists at it.
        assertFalse(saved.exists());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("保存图片失败!", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void backPromptSavesOrLeaves() throws Exception {
        openEditor(300, 200);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back asks whether to save first. The positive answer runs a save, whose end is again
        // marked by the progress bar hiding.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(() -> editor.findViewById(R.id.save_progress_bar).getVisibility() == View.GONE);
        assertNotNull(org.robolectric.util.ReflectionHelpers.getField(editor, "mCompositeFile"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button on the dialog after the save clears mCompositeFile.
        assertNull(org.robolectric.util.ReflectionHelpers.getField(editor, "mCompositeFile"));

        // Back again, and the negative answer leaves without saving.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
    }
}
