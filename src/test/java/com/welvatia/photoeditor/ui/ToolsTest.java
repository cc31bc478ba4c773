/*
 * Opens each editing tool (tailor, text, paint, transparency) on a picture cached as
 * UnfinishedPicture.png and drives it with clicks and synthesized touches. The checks cover the
 * tool's private state read by reflection, the picture it writes back to the same cache name and
 * the extras in its result intent. A confirm sets IsRefreshBackPicture and overwrites the cached
 * picture; a cancel returns false and leaves the cache alone. near allows colour drift from
 * scaling, blurring and JPEG. Background pictures come from ResourceServer, which two tests stop
 * to force the download timeout.
 */
package com.welvatia.photoeditor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvatia.photoeditor.AppTest;
import com.welvatia.photoeditor.PEApplication;
import com.welvatia.photoeditor.R;
import com.welvatia.photoeditor.thirdpart.HorizontalListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import standin.ResourceServer;
import util.MediaUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ToolsTest extends AppTest {

    /**
     * The picture is cached under the name every tool reads before the activity is built; the idle
     * then runs the layout work posted during setup, so views have sizes before touches.
     */
    private <T extends Activity> T open(Class<T> tool, Bitmap picture, Intent extras) {
        MediaUtil.savePNGImageToCache(RuntimeEnvironment.getApplication(), picture, "UnfinishedPicture.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), tool).putExtras(extras);
        T activity = Robolectric.buildActivity(tool, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Bitmap cached() {
        return MediaUtil.loadImageFromCache(RuntimeEnvironment.getApplication(), "UnfinishedPicture.png");
    }

    /**
     * Takes x,y pairs; pointer i gets id i and the coordinates xy[2i] and xy[2i+1], so four floats
     * make a two-pointer event.
     */
    private static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The fixed arguments set meta and button state to 0, both precisions to 1, and device,
        // edge flags, source and flags to 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once the view has handled it.
        event.recycle();
    }

    /**
     * A single down and up at one spot is one brush stroke.
     */
    private static void stroke(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Pointer 0 stays at (50,50) while pointer 1 moves from `from` px to `to` px to its right, so
     * the spread changes by to/from, e.g. 20 to 2000 asks for 100 times.
     */
    private static void pinch(View view, float from, float to) {
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        // The pointer index goes into the action bits, so index 1 marks the second pointer going
        // down.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 50, 50 + from, 50);
        touch(view, MotionEvent.ACTION_MOVE, 50, 50, 50 + to, 50);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 50, 50 + to, 50);
        touch(view, MotionEvent.ACTION_UP, 50, 50);
    }

    private static int resId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Each channel, alpha included, may differ by less than 20.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 20 && Math.abs(Color.green(expected) - Color.green(actual)) < 20
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 20 && Math.abs(Color.alpha(expected) - Color.alpha(actual)) < 20;
    }

    @Test
    public void tailorCutsTheChosenFrameWithRotationAndMirror() throws Exception {
        // CenterWidth 160 sets the width of the cut, and the cut keeps the chosen frame's ratio.
        TailorActivity tailor = open(TailorActivity.class, picture(300, 200),
                new Intent().putExtra("CenterWidth", 160).putExtra("CenterHeight", 1000));
        ImageView image = tailor.findViewById(R.id.image_view);
        int width = image.getWidth();
        // 300x200 is closest to 4:3
        assertEquals(R.drawable.cut_4_3_d, resId(tailor.findViewById(R.id.btn_4_3)));
        // This LayoutParams object is read again after later clicks, so the ratio buttons must
        // change it in place.
        ViewGroup.LayoutParams frame = tailor.findViewById(R.id.center_cover).getLayoutParams();
        assertEquals(width, frame.width);
        // Example: a 320 px wide image gives a frame 240 px tall.
        assertEquals(width * 3 / 4, frame.height);
        tailor.findViewById(R.id.btn_1_1).performClick();
        assertEquals(R.drawable.cut_1_1_d, resId(tailor.findViewById(R.id.btn_1_1)));
        // The deselected 4:3 button goes back to its tailor_4_3 drawable.
        assertEquals(R.drawable.tailor_4_3, resId(tailor.findViewById(R.id.btn_4_3)));
        assertEquals(frame.width, frame.height);
        tailor.findViewById(R.id.btn_16_9).performClick();
        // 16:9 on a 320 px width gives a frame 180 px tall.
        assertEquals(width * 9 / 16, frame.height);

        tailor.findViewById(R.id.btn_rotate).performClick();
        // Rotate opens the sub bar that holds the turn and mirror buttons.
        assertEquals(View.VISIBLE, tailor.findViewById(R.id.rotate_sub_bottom).getVisibility());
        tailor.findViewById(R.id.btn_clockwise).performClick();
        tailor.findViewById(R.id.btn_vertical_mirror).performClick();
        tailor.findViewById(R.id.btn_confirm).performClick();
        assertTrue(tailor.isFinishing());
        // Result code 1 together with the refresh flag tells the editor to reload its background.
        assertEquals(1, shadowOf(tailor).getResultCode());
        assertTrue(shadowOf(tailor).getResultIntent().getBooleanExtra("IsRefreshBackPicture", false));
        // 16:9 frame scaled toward the 160 wide centre; the turned picture (red on top) is mirrored
        // top to bottom, and stands upright in the middle with empty sides
        Bitmap cut = cached();
        assertEquals(160, cut.getWidth());
        // A 16:9 cut scaled to 160 wide gives 160x90.
        assertEquals(90, cut.getHeight());
        assertTrue(near(Color.BLUE, cut.getPixel(80, 20)));
        assertTrue(near(Color.RED, cut.getPixel(80, 70)));
        // The sides outside the turned picture stay fully transparent.
        assertEquals(0, Color.alpha(cut.getPixel(5, 45)));
    }

    @Test
    public void toolsWithoutTheCachedPictureFinish() {
        MediaUtil.getInternalCacheFileName(RuntimeEnvironment.getApplication(), "UnfinishedPicture.png").delete();
        // Only create runs, so each tool finishes in onCreate when the cached picture is missing.
        assertTrue(Robolectric.buildActivity(PaintActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(TransparentActivity.class).create().get().isFinishing());
    }

    @Test
    public void tailorScaleIsClampedAndCancelKeepsThePicture() throws Exception {
        TailorActivity tailor = open(TailorActivity.class, picture(300, 200), new Intent());
        View image = tailor.findViewById(R.id.image_view);
        // A 100 times spread is held at the upper bound of 3.
        pinch(image, 20, 2000);
        assertEquals(3f, (float) ReflectionHelpers.getField(tailor, "mScale"), 0.001);
        // The reverse pinch from 3 would reach 0.03 and is held at 0.3.
        pinch(image, 2000, 20);
        assertEquals(0.3f, (float) ReflectionHelpers.getField(tailor, "mScale"), 0.001);
        float[] before = new float[9];
        ((ImageView) image).getImageMatrix().getValues(before);
        touch(image, MotionEvent.ACTION_DOWN, 10, 10);
        touch(image, MotionEvent.ACTION_MOVE, 40, 30);
        touch(image, MotionEvent.ACTION_UP, 40, 30);
        float[] after = new float[9];
        ((ImageView) image).getImageMatrix().getValues(after);
        // Matrix values 2 and 5 are the x and y translation; a drag of (30,20) moves them by
        // exactly that.
        assertEquals(30, after[2] - before[2], 0.01);
        assertEquals(20, after[5] - before[5], 0.01);
        tailor.findViewById(R.id.btn_cancel).performClick();
        assertFalse(shadowOf(tailor).getResultIntent().getBooleanExtra("IsRefreshBackPicture", true));
        // After cancel, the cache still holds the 300 px wide original.
        assertEquals(300, cached().getWidth());
    }

    @Test
    public void textEditsAttributesAndRendersStrokedText() throws Exception {
        // TextCompTag "3" names the rendered file Temp_3.jpg, read at the end of the test.
        TextActivity text = open(TextActivity.class, picture(300, 200), new Intent().putExtra("TextCompTag", "3"));
        EditText edit = text.findViewById(R.id.edit_text);
        TextView count = text.findViewById(R.id.text_number);
        MagicTextView view = text.findViewById(R.id.text_view);
        // The counter shows length/30 and updates as the text changes.
        assertEquals("0/30", count.getText().toString());
        edit.setText("ab");
        assertEquals("2/30", count.getText().toString());
        // The change-line button inserts a newline at the cursor, here between a and b.
        edit.setSelection(1);
        text.findViewById(R.id.btn_change_line).performClick();
        assertEquals("a\nb", edit.getText().toString());
        // Use-it copies the edit text into the preview view.
        text.findViewById(R.id.btn_use_it).performClick();
        assertEquals("a\nb", view.getText().toString());

        // The eight enlarge clicks end at text size 30 in the result.
        for (int i = 0; i < 8; i++) {
            text.findViewById(R.id.btn_enlarge_text).performClick();
        }
        // The swatch rows are reached from the bound button's grandparent; the last row holds the
        // colours.
        ViewGroup swatches = (ViewGroup) text.findViewById(R.id.btn_edit_bound).getParent().getParent();
        ViewGroup colors = (ViewGroup) swatches.getChildAt(swatches.getChildCount() - 1);
        // Colour 2 goes to the text while the bound editor is closed, giving #E53935.
        colors.getChildAt(2).performClick();
        assertEquals(((android.graphics.drawable.ColorDrawable) colors.getChildAt(2).getBackground()).getColor(), view.getCurrentTextColor());
        text.findViewById(R.id.btn_edit_bound).performClick();
        assertEquals(View.VISIBLE, text.findViewById(R.id.edit_bound_layout).getVisibility());
        // In bound mode, six enlarge clicks give bound size 2 and colour 5 becomes the bound
        // colour #1E88E5.
        for (int i = 0; i < 6; i++) {
            text.findViewById(R.id.btn_enlarge_bound).performClick();
        }
        colors.getChildAt(5).performClick();
        text.findViewById(R.id.btn_change_typeface).performClick();
        assertTrue(view.getTypeface() != null);

        shadowOf(Looper.getMainLooper()).idle();
        text.findViewById(R.id.btn_confirm).performClick();
        Intent result = shadowOf(text).getResultIntent();
        assertTrue(result.getBooleanExtra("IsLoadText", false));
        // The result carries the attributes as one string, parsed back here.
        TextEditorAttr attr = new TextEditorAttr(result.getStringExtra("TextViewAttr"));
        assertEquals(30, attr.textSize);
        assertEquals(2f, attr.boundSize, 0.0001);
        assertEquals(0, attr.textType);
        assertEquals(Color.parseColor("#E53935"), attr.textColor);
        assertEquals(Color.parseColor("#1E88E5"), attr.boundColor);
        assertEquals("a\nb", attr.text);
        Bitmap rendered = MediaUtil.loadImageFromCache(text, "Temp_3.jpg");
        boolean stroke = false, fill = false;
        // Every pixel is scanned for one near the bound colour and one near the text colour, so
        // both the stroke and the fill were drawn.
        for (int x = 0; x < rendered.getWidth(); x++) {
            for (int y = 0; y < rendered.getHeight(); y++) {
                stroke |= near(attr.boundColor, rendered.getPixel(x, y));
                fill |= near(attr.textColor, rendered.getPixel(x, y));
            }
        }
        assertTrue(stroke && fill);
    }

    @Test
    public void textClampsSizeStrokeAndCyclesTypefaceAndDirection() throws Exception {
        TextActivity text = open(TextActivity.class, picture(300, 200), new Intent().putExtra("TextCompTag", "1")
                .putExtra("TextViewAttr", "0;10;0.4;true;-16777216;-16777216;ab"));
        MagicTextView view = text.findViewById(R.id.text_view);
        assertEquals("ab", view.getText().toString());
        // Two reduce clicks take size 10 to 8, and two bound reduces take 0.4 down to 0, where it
        // stops.
        text.findViewById(R.id.btn_reduce_text).performClick();
        text.findViewById(R.id.btn_reduce_text).performClick();
        text.findViewById(R.id.btn_edit_bound).performClick();
        text.findViewById(R.id.btn_reduce_bound).performClick();
        text.findViewById(R.id.btn_reduce_bound).performClick();
        text.findViewById(R.id.btn_change_typeface).performClick();
        // Vertical direction puts each character on its own line; a second click restores the row.
        text.findViewById(R.id.btn_change_direction).performClick();
        String vertical = view.getText().toString();
        assertEquals(2, vertical.split("\n").length);
        assertEquals("a", vertical.split("\n")[0].trim());
        assertEquals("b", vertical.split("\n")[1].trim());
        text.findViewById(R.id.btn_change_direction).performClick();
        assertEquals("ab", view.getText().toString());

        EditText edit = text.findViewById(R.id.edit_text);
        // The text is already at the 30-character limit, so change-line adds nothing.
        edit.setText("012345678901234567890123456789");
        text.findViewById(R.id.btn_change_line).performClick();
        assertEquals(30, edit.getText().length());

        // mAttr is read directly because a cancel returns no attributes.
        TextEditorAttr attr = (TextEditorAttr) ReflectionHelpers.getField(text, "mAttr");
        assertEquals(8, attr.textSize);
        assertEquals(0f, attr.boundSize, 0.0001);
        // One typeface click moves type 0 to -1.
        assertEquals(-1, attr.textType);
        text.findViewById(R.id.btn_cancel).performClick();
        assertFalse(shadowOf(text).getResultIntent().getBooleanExtra("IsLoadText", true));
    }

    @Test
    public void textAttrRoundTripKeepsSemicolonsInText() {
        // The text is everything after the sixth semicolon, so semicolons inside it, empty pieces
        // included, survive and toString reproduces the input.
        TextEditorAttr attr = new TextEditorAttr("2;20;0.8;false;-65536;-16776961;a;b;;c");
        assertEquals("a;b;;c", attr.text);
        assertFalse(attr.isHorizontal);
        assertEquals(-16776961, attr.boundColor);
        assertEquals("2;20;0.8;false;-65536;-16776961;a;b;;c", attr.toString());
        // A default attribute round-trips to empty text.
        assertEquals("", new TextEditorAttr(new TextEditorAttr().toString()).text);
    }

    @Test
    public void paintBlursMosaicsRestoresAndFillsBackground() throws Exception {
        Bitmap half = picture(100, 80);
        // A transparent pixel gives the background fill colour something to show through.
        half.setPixel(90, 70, Color.TRANSPARENT);
        PaintActivity paint = open(PaintActivity.class, half, new Intent());
        View image = paint.findViewById(R.id.image);
        // The view is laid out at the picture's 100 px width, so touch points are picture pixels.
        assertEquals(100, image.getWidth());
        stroke(image, 45, 20);
        Bitmap canvas = (Bitmap) ReflectionHelpers.getField(paint, "mCanvasImage");
        // The default brush blurs: after a stroke at (45,20), (55,20) has a red channel above 60.
        assertTrue(Color.red(canvas.getPixel(55, 20)) > 60);

        paint.findViewById(R.id.btn_mosaic).performClick();
        stroke(image, 45, 50);
        canvas = (Bitmap) ReflectionHelpers.getField(paint, "mCanvasImage");
        // the 20 px cell 40..60 takes the colour at its centre (50, 50): blue
        assertTrue(near(Color.BLUE, canvas.getPixel(42, 45)));
        // Clear switches to the restore brush, which brings back the original colour under the
        // stroke.
        paint.findViewById(R.id.btn_clear).performClick();
        stroke(image, 45, 50);
        assertTrue(near(Color.RED, canvas.getPixel(45, 50)));

        SeekBar seek = paint.findViewById(R.id.seek_bar);
        // Seek progress 0 maps to scale 0.3 and 100 maps to 1.
        seek.setProgress(0);
        assertEquals(0.3f, (float) ReflectionHelpers.getField(paint, "mScale"), 0.001);
        seek.setProgress(100);
        assertEquals(1f, (float) ReflectionHelpers.getField(paint, "mScale"), 0.001);

        ViewGroup swatches = (ViewGroup) ((ViewGroup) paint.findViewById(R.id.horizontal_scroll)).getChildAt(0);
        // Swatch 3 fills the background; on confirm, the transparent pixel becomes #FFEB3B while
        // opaque pixels keep their colour.
        swatches.getChildAt(3).performClick();
        paint.findViewById(R.id.btn_confirm).performClick();
        assertTrue(shadowOf(paint).getResultIntent().getBooleanExtra("IsRefreshBackPicture", false));
        Bitmap saved = cached();
        assertEquals(Color.parseColor("#FFEB3B"), saved.getPixel(90, 70));
        assertTrue(near(Color.RED, saved.getPixel(10, 70)));
    }

    @Test
    public void paintHistoryKeepsTenStrokesAndCancelLeavesPicture() throws Exception {
        PaintActivity paint = open(PaintActivity.class, picture(100, 80), new Intent());
        View image = paint.findViewById(R.id.image);
        paint.findViewById(R.id.btn_mosaic).performClick();
        // Twelve mosaic strokes down the picture at y 5, 11, …, 71, two more than the history
        // keeps.
        for (int i = 0; i < 12; i++) {
            stroke(image, 45, 5 + 6 * i);
        }
        ImageButton undo = paint.findViewById(R.id.btn_up);
        ImageButton redo = paint.findViewById(R.id.btn_forward);
        for (int i = 0; i < 10; i++) {
            undo.performClick();
        }
        // After ten undos the history is used up: index -1, the undo icon switches to button22_u
        // and the canvas is the opened picture again.
        assertEquals(R.drawable.button22_u, resId(undo));
        Bitmap canvas = (Bitmap) ReflectionHelpers.getField(paint, "mCanvasImage");
        assertTrue(near(Color.RED, canvas.getPixel(42, 5)));
        assertEquals(-1, (int) ReflectionHelpers.getField(paint, "mCurrentIndex"));
        // One redo moves to entry 0 and switches the undo icon back.
        redo.performClick();
        assertEquals(R.drawable.button22_d, resId(undo));
        assertEquals(0, (int) ReflectionHelpers.getField(paint, "mCurrentIndex"));
        canvas = (Bitmap) ReflectionHelpers.getField(paint, "mCanvasImage");
        // the first entry holds the strokes that left the history, up to the third one (y 17): its
        // cell 40..60 x 0..20 turns blue
        assertTrue(near(Color.BLUE, canvas.getPixel(42, 15)));

        paint.findViewById(R.id.btn_cancel).performClick();
        assertFalse(shadowOf(paint).getResultIntent().getBooleanExtra("IsRefreshBackPicture", true));
        // The cancel left the cached picture unmosaicked.
        assertTrue(near(Color.RED, cached().getPixel(42, 15)));
    }

    /**
     * The transparency tool's background lists need this config on the application.
     */
    private void storeConfig() throws Exception {
        ((PEApplication) RuntimeEnvironment.getApplication()).setmConfig(new JSONObject(new String(Files.readAllBytes(
                new File(System.getProperty("stubs.dir"), "server/res/config.json").toPath()), StandardCharsets.UTF_8)));
    }

    @Test
    public void transparencyErasesRestoresAndPicksMovesBackgrounds() throws Exception {
        storeConfig();
        TransparentActivity tool = open(TransparentActivity.class, picture(100, 80), new Intent());
        View image = tool.findViewById(R.id.image);
        stroke(image, 20, 40);
        Bitmap canvas = (Bitmap) ReflectionHelpers.getField(tool, "mCanvasImage");
        // The default brush erases to alpha 0; clear switches to restoring, and undo takes the
        // restore back.
        assertEquals(0, Color.alpha(canvas.getPixel(20, 40)));
        tool.findViewById(R.id.btn_clear).performClick();
        stroke(image, 20, 40);
        assertTrue(near(Color.RED, canvas.getPixel(20, 40)));
        tool.findViewById(R.id.btn_up).performClick();
        canvas = (Bitmap) ReflectionHelpers.getField(tool, "mCanvasImage");
        assertEquals(0, Color.alpha(canvas.getPixel(20, 40)));

        HorizontalListView list = tool.findViewById(R.id.bg_list);
        // The background list stays hidden until the static or dynamic tab is picked.
        assertEquals(View.INVISIBLE, list.getVisibility());
        tool.findViewById(R.id.btn_static).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        idleUntil(() -> list.getChildCount() == 2
                && ((GifImageView) list.getChildAt(1).findViewById(R.id.thumb_image)).getDrawable() instanceof BitmapDrawable);
        View progress = tool.findViewById(R.id.download_progress_bar);
        // The pick shows progress until the download ends, then the 300 px wide picture becomes
        // the backdrop.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, progress.getVisibility());
        GifImageView back = tool.findViewById(R.id.back_view);
        idleUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(300, back.getDrawable().getIntrinsicWidth());

        // The dynamic tab lists GIFs; item 1 becomes the animated backdrop, later returned as
        // i_snow.gif.
        tool.findViewById(R.id.btn_dynamic).performClick();
        idleUntil(() -> list.getChildCount() == 2
                && ((GifImageView) list.getChildAt(0).findViewById(R.id.thumb_image)).getDrawable() instanceof GifDrawable);
        list.performItemClick(list.getChildAt(1), 1, 1);
        idleUntil(() -> back.getDrawable() instanceof GifDrawable);

        float scale = back.getScaleX();
        touch(image, MotionEvent.ACTION_DOWN, 30, 30);
        touch(image, MotionEvent.ACTION_MOVE, 45, 40);
        touch(image, MotionEvent.ACTION_UP, 45, 40);
        // A one-finger drag of (15,10) moves the background by the same amount.
        assertEquals(15, back.getTranslationX(), 0.5);
        assertEquals(10, back.getTranslationY(), 0.5);
        touch(image, MotionEvent.ACTION_DOWN, 20, 20);
        // The second pointer goes from (60,20) to (20,100): the spread from the first pointer
        // grows from 40 to 80 and turns from 0° to 90°, so scale doubles and rotation is 90.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 20, 60, 20);
        touch(image, MotionEvent.ACTION_MOVE, 20, 20, 20, 100);
        touch(image, MotionEvent.ACTION_UP, 20, 20);
        assertEquals(scale * 2, back.getScaleX(), 0.01);
        // Adding 360 and taking the remainder also accepts a rotation reported as -270.
        assertEquals(90, (back.getRotation() + 360) % 360, 0.5);

        tool.findViewById(R.id.btn_confirm).performClick();
        Intent result = shadowOf(tool).getResultIntent();
        assertTrue(result.getBooleanExtra("IsRefreshBackPicture", false));
        // The result extras carry the backdrop file, scale, x shift and rotation, and the cache
        // keeps the erased pixel.
        assertEquals(RuntimeEnvironment.getApplication().getFileStreamPath("i_snow.gif"), result.getSerializableExtra("BackFile"));
        assertEquals(scale * 2, result.getFloatExtra("BackPictureScale", 0), 0.01);
        assertEquals(15, result.getIntExtra("BackPictureTraslateX", 0));
        assertEquals(90, (result.getIntExtra("BackPictureRotation", 0) + 360) % 360);
        assertEquals(0, Color.alpha(cached().getPixel(20, 40)));
    }

    @Test
    public void transparencyUndoAfterAFullHistoryTakesBackOneStroke() throws Exception {
        TransparentActivity tool = open(TransparentActivity.class, picture(100, 80), new Intent());
        View image = tool.findViewById(R.id.image);
        // One erase at (10,10), then ten at (90,70), fill the history.
        stroke(image, 10, 10);
        for (int i = 0; i < 10; i++) {
            stroke(image, 90, 70);
        }
        // A single undo takes back only the last stroke, so both spots stay erased.
        tool.findViewById(R.id.btn_up).performClick();
        Bitmap canvas = (Bitmap) ReflectionHelpers.getField(tool, "mCanvasImage");
        assertEquals(0, Color.alpha(canvas.getPixel(10, 10)));
        assertEquals(0, Color.alpha(canvas.getPixel(90, 70)));
    }

    @Test
    public void transparencyDownloadTimesOutAndCancelReturnsNoRefresh() throws Exception {
        storeConfig();
        TransparentActivity tool = open(TransparentActivity.class, picture(100, 80), new Intent());
        tool.findViewById(R.id.btn_static).performClick();
        HorizontalListView list = tool.findViewById(R.id.bg_list);
        // The idle lets the list lay out its items before one is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        ResourceServer.stop();
        try {
            list.performItemClick(list.getChildAt(1), 1, 1);
            View progress = tool.findViewById(R.id.download_progress_bar);
            assertEquals(View.VISIBLE, progress.getVisibility());
            // a second pick waits its own 10 s, past the first one's
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            list.performItemClick(list.getChildAt(0), 0, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(View.VISIBLE, progress.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(View.GONE, progress.getVisibility());
            assertEquals(tool.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
            // The failure toast is a long one.
            assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        } finally {
            ResourceServer.start();
        }
        // After the server restarts, cancel still reports no refresh and finishes the tool.
        tool.findViewById(R.id.btn_cancel).performClick();
        assertFalse(shadowOf(tool).getResultIntent().getBooleanExtra("IsRefreshBackPicture", true));
        assertTrue(tool.isFinishing());
    }
}
