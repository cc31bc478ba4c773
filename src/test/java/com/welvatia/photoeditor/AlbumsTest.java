/*
 * Robolectric tests that walk the photo flows from screen to screen: a camera shot through
 * confirmation into the editor, the system album built from media-store buckets, the app album's
 * mark-and-delete mode, and the GIF preview's delete, share and back actions. Each test builds an
 * activity with setup(), drives it by clicking views or items, and checks the activities it starts
 * through the shadow's queue of started intents. Media comes either from rows inserted into the
 * media store with JPEGs written at their paths, or from two stub GIFs copied into the app album
 * folder.
 */
package com.welvatia.photoeditor;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvatia.photoeditor.ui.AppAlbumActivity;
import com.welvatia.photoeditor.ui.CameraActivity;
import com.welvatia.photoeditor.ui.GifPreviewActivity;
import com.welvatia.photoeditor.ui.MainActivity;
import com.welvatia.photoeditor.ui.PictureConfirmActivity;
import com.welvatia.photoeditor.ui.PictureEditActivity;
import com.welvatia.photoeditor.ui.SystemAlbumActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import util.MediaUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlbumsTest extends AppTest {

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each call sees the next
     * start.
     */
    private static String next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirmation before the test checks
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraShotIsSavedShownAndOpenedInEditor() throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The test expects the picture callback to have run, and the confirm activity to be
        // started, by the time the click returns.
        camera.findViewById(R.id.btn_shutter).performClick();
        Intent confirmIntent = shadowOf(camera).getNextStartedActivity();
        assertEquals(PictureConfirmActivity.class.getName(), confirmIntent.getComponent().getClassName());
        File shot = new File(confirmIntent.getStringExtra("ImagePath"));
        // DCIM/Camera matches only while the app's camera bucket name is Camera.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"),
                shot.getParentFile());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the header is decoded, which gives the type and size without making a bitmap.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shot.getPath(), size);
        assertEquals("image/jpeg", size.outMimeType);

        PictureConfirmActivity confirm = Robolectric.buildActivity(PictureConfirmActivity.class, confirmIntent).setup().get();
        ImageView preview = confirm.findViewById(R.id.back_picture_view);
        // The preview's bitmap must be as wide as the file, so confirm shows it without
        // downsampling.
        assertEquals(size.outWidth, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        confirm.findViewById(R.id.btn_choose).performClick();
        Intent edit = shadowOf(confirm).getNextStartedActivity();
        assertEquals(PictureEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(shot.getPath(), edit.getStringExtra("ImagePath"));
        // The earlier edit intent was already taken off the queue, so next now returns the
        // retake's start.
        confirm.findViewById(R.id.btn_retake).performClick();
        assertEquals(CameraActivity.class.getName(), next(confirm));
        assertTrue(confirm.isFinishing());
    }

    /**
     * Adds a JPEG to the media store in folder (its bucket is the folder's last part).
     */
    private String addMedia(String folder, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        // The insert sets name, type and relative folder; the bucket name is written in a second
        // update, e.g. DCIM/Camera gives Camera.
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        values.clear();
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, new File(folder).getName());
        RuntimeEnvironment.getApplication().getContentResolver().update(uri, values, null, null);
        String path = MediaUtil.getPath(RuntimeEnvironment.getApplication(), uri);
        // Real JPEG bytes at the row's path let the thumbnail load decode it; the 90 here is the
        // width the thumbnail check later expects.
        writeJpeg(new File(path), 90, 60);
        return path;
    }

    @Test
    public void systemAlbumShowsCameraBucketAndSwitchesAlbums() throws Exception {
        String shot = addMedia("Pictures/Screenshots", "a.jpg");
        String c1 = addMedia("DCIM/Camera", "c1.jpg");
        String c2 = addMedia("DCIM/Camera", "c2.jpg");
        // Two buckets exist: Screenshots with one image and Camera with two.
        SystemAlbumActivity activity = Robolectric.buildActivity(SystemAlbumActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.grid_view);
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("Camera", ((Button) activity.findViewById(R.id.btn_change_album)).getText().toString());
        assertEquals(2, grid.getAdapter().getCount());
        // c2, inserted last, is expected first.
        assertEquals(c2, grid.getAdapter().getItem(0));
        assertEquals(c1, grid.getAdapter().getItem(1));
        final ImageView thumb = grid.getChildAt(0).findViewById(R.id.thumb_image);
        // The test waits for the thumbnail view's tag to become 1 before reading its bitmap.
        idleUntil(() -> Integer.valueOf(1).equals(thumb.getTag()));
        assertEquals(90, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

        activity.findViewById(R.id.btn_change_album).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        java.util.List<String> albums = new java.util.ArrayList<>();
        for (int i = 0; i < 2; i++) {
            albums.add(((TextView) list.getChildAt(i).findViewById(R.id.list_text)).getText().toString());
        }
        // The order of buckets in the list is not fixed, so labels are looked up rather than read
        // by index; each label is the bucket name with its count in full-width parentheses.
        assertTrue(albums.containsAll(java.util.Arrays.asList("Screenshots（1张）", "Camera（2张）")));
        int screenshots = albums.indexOf("Screenshots（1张）");
        // Picking a bucket should switch the grid to it and close the list.
        list.performItemClick(list.getChildAt(screenshots), screenshots, screenshots);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(shot, grid.getAdapter().getItem(0));

        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(shot, edit.getStringExtra("ImagePath"));

        // Back leaves to MainActivity and finishes, rather than only closing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemAlbumWithoutCameraBucketOpensTheList() throws Exception {
        // Only a Download bucket exists, so no Camera bucket can be preselected.
        addMedia("Download", "d.jpg");
        SystemAlbumActivity activity = Robolectric.buildActivity(SystemAlbumActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_view).getVisibility());
        // The button then shows the generic title instead of a bucket name.
        assertEquals("相册", ((Button) activity.findViewById(R.id.btn_change_album)).getText().toString());
    }

    /**
     * Copies the stub rain and snow GIFs into the app album folder as 1.gif and 2.gif and returns
     * them in that order.
     */
    private File[] albumGifs() throws Exception {
        File folder = MediaUtil.getAppAlbumFolder(RuntimeEnvironment.getApplication());
        File art = new File(System.getProperty("stubs.dir"), "server/art/bg");
        File a = new File(folder, "1.gif");
        File b = new File(folder, "2.gif");
        Files.copy(new File(art, "rain.gif").toPath(), a.toPath());
        Files.copy(new File(art, "snow.gif").toPath(), b.toPath());
        return new File[]{a, b};
    }

    @Test
    public void appAlbumMarksDeletesAndOpensPreview() throws Exception {
        File[] gifs = albumGifs();
        AppAlbumActivity activity = Robolectric.buildActivity(AppAlbumActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.grid_view);
        assertEquals(2, grid.getAdapter().getCount());
        // The grid's order is not assumed; the frame-count check below works out which GIF is
        // second.
        File first = (File) grid.getAdapter().getItem(0);
        File second = (File) grid.getAdapter().getItem(1);
        final GifImageView thumb = grid.getChildAt(1).findViewById(R.id.thumb_image);
        idleUntil(() -> thumb.getDrawable() instanceof GifDrawable);
        // Per this assertion, the rain GIF has 3 frames and the snow GIF has 2.
        assertEquals(second.equals(gifs[0]) ? 3 : 2, ((GifDrawable) thumb.getDrawable()).getNumberOfFrames());

        View delete = activity.findViewById(R.id.btn_delete);
        // Delete stays invisible, not gone, until edit mode is on.
        assertEquals(View.INVISIBLE, delete.getVisibility());
        activity.findViewById(R.id.btn_edit).performClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        View mark0 = grid.getChildAt(0).findViewById(R.id.selected);
        // In edit mode a tap toggles the cell's mark: cell 0 is marked, and cell 1 is marked and
        // then unmarked, so only first is deleted.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(View.VISIBLE, mark0.getVisibility());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.selected).getVisibility());
        delete.performClick();
        confirmDialog();
        // Idling again lets any work posted after the confirmation run before the files and the
        // grid are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(1, grid.getAdapter().getCount());

        // leaving edit mode hides the marks and forgets them
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        View mark = grid.getChildAt(0).findViewById(R.id.selected);
        assertEquals(View.VISIBLE, mark.getVisibility());
        activity.findViewById(R.id.btn_edit).performClick();
        assertEquals(View.GONE, mark.getVisibility());
        assertEquals(View.INVISIBLE, delete.getVisibility());

        // Out of edit mode a tap opens the preview with the remaining files and the tapped
        // position.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(GifPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertArrayEquals(new File[]{second}, (Object[]) preview.getSerializableExtra("PreviewFiles"));
        assertEquals(0, preview.getIntExtra("Position", -1));
    }

    @Test
    public void appAlbumMarksFollowTheirFilesWhenCellsAreReused() throws Exception {
        File folder = MediaUtil.getAppAlbumFolder(RuntimeEnvironment.getApplication());
        // Thirty copies give enough cells that a 250-pixel scroll moves the first visible position
        // past 0.
        for (int i = 0; i < 30; i++) {
            Files.copy(new File(System.getProperty("stubs.dir"), "server/art/bg/rain.gif").toPath(), new File(folder, i + ".gif").toPath());
        }
        AppAlbumActivity activity = Robolectric.buildActivity(AppAlbumActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.grid_view);
        File marked = (File) grid.getAdapter().getItem(0);
        activity.findViewById(R.id.btn_edit).performClick();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.scrollListBy(250); // the marked cell's view is reused for another file
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.getFirstVisiblePosition() > 0);
        // No visible cell may show a mark, although one of them reuses the marked cell's view.
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertEquals(View.GONE, grid.getChildAt(i).findViewById(R.id.selected).getVisibility());
        }
        grid.scrollListBy(-250);
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolling back must restore the mark, so marks are kept per file, not per view.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.selected).getVisibility());
        // Edit mode is still on, so delete acts on the one marked file.
        activity.findViewById(R.id.btn_delete).performClick();
        confirmDialog();
        assertFalse(marked.exists());
        assertEquals(29, folder.list().length);
    }

    @Test
    public void appAlbumWithEmptyFolderShowsEmptyGrid() {
        AppAlbumActivity activity = Robolectric.buildActivity(AppAlbumActivity.class).setup().get();
        assertEquals(0, ((GridView) activity.findViewById(R.id.grid_view)).getAdapter().getCount());
    }

    @Test
    public void previewDeletesSharesAndGoesBack() throws Exception {
        albumGifs();
        ActivityController<AppAlbumActivity> album = Robolectric.buildActivity(AppAlbumActivity.class).setup();
        GridView grid = album.get().findViewById(R.id.grid_view);
        // Tapping outside edit mode opens the preview at position 1.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent intent = shadowOf(album.get()).getNextStartedActivity();
        GifPreviewActivity preview = Robolectric.buildActivity(GifPreviewActivity.class, intent).setup().get();
        assertEquals(1, ((Gallery) preview.findViewById(R.id.gallery)).getSelectedItemPosition());

        View share = preview.findViewById(R.id.share_layout);
        assertEquals(View.GONE, share.getVisibility());
        preview.findViewById(R.id.btn_share).performClick();
        assertEquals(View.VISIBLE, share.getVisibility());

        preview.findViewById(R.id.btn_delete).performClick();
        confirmDialog();
        assertTrue(preview.isFinishing());
        // Result code 4 and the PreviewDeleteFile extra carry the deleted file back to the album.
        assertEquals(4, shadowOf(preview).getResultCode());
        Intent result = shadowOf(preview).getResultIntent();
        File shown = (File) ((Object[]) intent.getSerializableExtra("PreviewFiles"))[1];
        assertEquals(shown, result.getSerializableExtra("PreviewDeleteFile"));
        // The result is handed to the album directly; afterwards the file is gone and the grid
        // shrinks to one cell.
        shadowOf(album.get()).receiveResult(intent, 4, result);
        assertFalse(shown.exists());
        assertEquals(1, ((GridView) album.get().findViewById(R.id.grid_view)).getAdapter().getCount());
    }

    @Test
    public void previewOfAnUnreadableFileShowsAnEmptyCell() throws Exception {
        File[] gifs = albumGifs();
        // Three arbitrary bytes replace the first GIF so that it can't be decoded.
        Files.write(gifs[0].toPath(), new byte[]{1, 2, 3});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifPreviewActivity.class)
                .putExtra("PreviewFiles", gifs).putExtra("Position", 0);
        GifPreviewActivity preview = Robolectric.buildActivity(GifPreviewActivity.class, intent).setup().get();
        Gallery gallery = preview.findViewById(R.id.gallery);
        // The cell shows an empty image instead of the activity failing.
        assertEquals(null, ((ImageView) ((android.view.ViewGroup) gallery.getSelectedView()).getChildAt(0)).getDrawable());
    }

    @Test
    public void previewPositionPastTheEndShowsTheFirst() throws Exception {
        // Position 5 is past the end of the two files.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifPreviewActivity.class)
                .putExtra("PreviewFiles", albumGifs()).putExtra("Position", 5);
        GifPreviewActivity preview = Robolectric.buildActivity(GifPreviewActivity.class, intent).setup().get();
        assertEquals(0, ((Gallery) preview.findViewById(R.id.gallery)).getSelectedItemPosition());
        preview.findViewById(R.id.btn_back).performClick();
        assertTrue(preview.isFinishing());
    }
}
