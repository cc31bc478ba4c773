/*
 * Opens the sticker picker and checks its behaviour in a scroll view whose children alternate
 * between a header and a grid for each package. Cell pictures load only while a cell is inside the
 * scroll window and are released when it scrolls out. A group shows at most nine cells, the ninth
 * being a tile that expands the grid, and a picked sticker is downloaded and returned as a file to
 * the editor. The activity does its work through posted and delayed tasks, so tests advance the
 * paused main looper by fixed spans or poll with idleUntil. ResourceServer serves the files;
 * stopping it makes downloads time out.
 */
package com.welvatia.photoeditor;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvatia.photoeditor.ui.AsyncLoadImageGridViewAdapter;
import com.welvatia.photoeditor.ui.CompsContainer;
import com.welvatia.photoeditor.ui.MyScrollView;
import com.welvatia.photoeditor.ui.PictureEditActivity;
import com.welvatia.photoeditor.ui.StickerActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pl.droidsonroids.gif.GifDrawable;
import standin.ResourceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A short 300 dp window keeps the second package below the visible part until scrolled to.
 */
@Config(qualifiers = "w320dp-h300dp")
public class StickerTest extends AppTest {

    /**
     * Set by open; each call replaces it, so a test that reopens the picker works on the new
     * activity.
     */
    private StickerActivity stickers;

    /**
     * Loads config.json from stubs.dir into the application before each test, ahead of any
     * activity being built.
     */
    @Before
    public void openStickers() throws Exception {
        ((PEApplication) RuntimeEnvironment.getApplication()).setmConfig(new JSONObject(new String(Files.readAllBytes(
                new File(System.getProperty("stubs.dir"), "server/res/config.json").toPath()), StandardCharsets.UTF_8)));
    }

    private void open(Intent intent) {
        stickers = Robolectric.buildActivity(StickerActivity.class, intent).setup().get();
        // Waiting 700 ms runs delayed startup work; idle alone runs only the tasks that are due
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /**
     * Package pkg's grid is child 2*pkg+1 of thumb_layout, e.g. package 1's grid is child 3.
     */
    private GridView grid(int pkg) {
        return (GridView) ((ViewGroup) stickers.findViewById(R.id.thumb_layout)).getChildAt(2 * pkg + 1);
    }

    /**
     * Group buttons sit in the header, child 2*pkg, just above the grid.
     */
    private ViewGroup groups(int pkg) {
        return ((ViewGroup) stickers.findViewById(R.id.thumb_layout)).getChildAt(2 * pkg).findViewById(R.id.group_layout);
    }

    /**
     * The resource a background was inflated from tells a selected button (_d) from an unselected
     * one (_u).
     */
    private static int resId(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Finds a group by its label: the first button if its text matches, otherwise the second, so
     * it relies on package 0 having exactly two groups.
     */
    private Button group(String name) {
        Button first = (Button) groups(0).getChildAt(0);
        return (Button) (name.equals(first.getText().toString()) ? first : groups(0).getChildAt(1));
    }

    private void tapAndSettle(Runnable tap) throws Exception {
        settle(tap);
        idleUntil(this::cellsOnScreenLoaded);
    }

    private void settle(Runnable tap) {
        tap.run();
        // 1200 ms covers the delayed relayout and loading a tap starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    }

    /**
     * Every cell that shows inside the scroll window has its picture (or the "more" tile).
     */
    private boolean cellsOnScreenLoaded() {
        for (int pkg = 0; pkg < 2; pkg++) {
            GridView grid = grid(pkg);
            // An empty grid fails here instead of passing as fully loaded.
            assertTrue(grid.getChildCount() > 0);
            for (int i = 0; i < grid.getChildCount(); i++) {
                ImageView cell = (ImageView) grid.getChildAt(i);
                // getGlobalVisibleRect returns false for cells outside the scroll window, and only
                // visible cells must have a picture.
                if (cell.getGlobalVisibleRect(new Rect()) && cell.getDrawable() == null) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void pickedStickerBecomesACompInTheEditor() throws Exception {
        File picture = writeJpeg(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "p.jpg"), 300, 200);
        ActivityController<PictureEditActivity> editor = Robolectric.buildActivity(PictureEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PictureEditActivity.class).putExtra("ImagePath", picture.getPath())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        editor.get().findViewById(R.id.btn_sticker).performClick();
        // The picker was started for a result; the same request intent is used to open it and
        // later to deliver its result.
        Intent request = shadowOf(editor.get()).getNextStartedActivity();
        open(request);

        ListView packages = stickers.findViewById(R.id.pkg_list);
        assertEquals(2, packages.getAdapter().getCount());
        assertEquals("表情", ((TextView) packages.getChildAt(0).findViewById(R.id.list_text)).getText().toString());
        assertEquals("装饰", ((TextView) packages.getChildAt(1).findViewById(R.id.list_text)).getText().toString());
        // Package icons are downloaded and cached in the files dir, such as t_s16.png.
        idleUntil(() -> ((ImageView) packages.getChildAt(1).findViewById(R.id.list_image)).getDrawable() instanceof BitmapDrawable);
        assertTrue(stickers.getFileStreamPath("t_s16.png").isFile());

        // the second package lies below the visible part: scrolling there loads its cells
        GridView decor = grid(1);
        // Before scrolling, the first cell of package 1 is still empty.
        assertNull(((ImageView) decor.getChildAt(0)).getDrawable());
        ((MyScrollView) stickers.findViewById(R.id.thumb_list)).scrollTo(0, 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A PNG sticker shows as a BitmapDrawable, an animated one as a GifDrawable.
        idleUntil(() -> ((ImageView) decor.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                && ((ImageView) decor.getChildAt(1)).getDrawable() instanceof GifDrawable);
        assertTrue(stickers.getFileStreamPath("t_s17.gif").isFile());
        // The full sticker isn't on disk yet, so the tap shows the progress bar and finishes only
        // after i_s16.png arrives, with result code 6 and the file in CompFile.
        decor.performItemClick(decor.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, stickers.findViewById(R.id.download_progress_bar).getVisibility());
        idleUntil(stickers::isFinishing);
        assertEquals(6, shadowOf(stickers).getResultCode());
        File comp = (File) shadowOf(stickers).getResultIntent().getSerializableExtra("CompFile");
        assertEquals(stickers.getFileStreamPath("i_s16.png"), comp);

        // Handing the result back to the editor adds exactly one comp.
        shadowOf(editor.get()).receiveResult(request, 6, shadowOf(stickers).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        CompsContainer comps = editor.get().findViewById(R.id.layout_comps);
        assertEquals(1, comps.getChildCount());

        // a sticker already downloaded comes back at once
        open(request);
        // No idle follows: an already downloaded sticker finishes the picker synchronously with
        // the same file.
        grid(1).performItemClick(grid(1).getChildAt(0), 0, 0);
        assertTrue(stickers.isFinishing());
        assertEquals(comp, shadowOf(stickers).getResultIntent().getSerializableExtra("CompFile"));
    }

    @Test
    public void gridsCollapseToNineExpandAndSwitchGroups() throws Exception {
        open(new Intent());
        GridView faces = grid(0);
        Button first = (Button) groups(0).getChildAt(0);
        Button second = (Button) groups(0).getChildAt(1);
        assertEquals(2, groups(0).getChildCount());
        // At open, the first group is selected and the second is not.
        assertEquals(R.drawable.button01_d, resId(first.getBackground()));
        assertEquals(R.drawable.button01_u, resId(second.getBackground()));
        Button cute = group("可爱");
        // The group order isn't fixed, so "可爱" is clicked only when it isn't already the selected
        // first button.
        if (cute != first) {
            cute.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        }
        AsyncLoadImageGridViewAdapter adapter = (AsyncLoadImageGridViewAdapter) faces.getAdapter();
        assertEquals(9, adapter.getCount());
        // The collapsed grid shows 9 of the group's 12 items, the ninth being the expand tile.
        assertEquals(12, adapter.getDataSize());
        shadowOf(Looper.getMainLooper()).idle();
        // The collapsed height, to compare after expanding and after switching groups.
        int height = faces.getLayoutParams().height;

        // the ninth cell is the "more" tile: it expands the grid
        faces.performItemClick(faces.getChildAt(8), 8, 8);
        // Expanding installs a new adapter, so it is fetched again; it shows all 12 and has max
        // count -1.
        adapter = (AsyncLoadImageGridViewAdapter) faces.getAdapter();
        assertEquals(12, adapter.getCount());
        assertEquals(-1, adapter.getmMaxCount());
        assertTrue(faces.getLayoutParams().height > height);
        // The expand tile picks nothing, so the picker stays open.
        assertFalse(stickers.isFinishing());

        // the other group collapses again
        Button funny = group("搞笑");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        funny.performClick();
        assertEquals(R.drawable.button01_d, resId(funny.getBackground()));
        assertEquals(R.drawable.button01_u, resId(cute.getBackground()));
        adapter = (AsyncLoadImageGridViewAdapter) faces.getAdapter();
        // The other group has 3 stickers, under nine, so its grid is shorter than the collapsed
        // nine-cell grid.
        assertEquals(3, adapter.getCount());
        assertTrue(faces.getLayoutParams().height < height);
    }

    @Test
    public void scrollingReleasesAndReloadsCellsAndListTapScrollsToPackage() throws Exception {
        open(new Intent());
        GridView faces = grid(0);
        Button cute = group("可爱");
        cute.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        faces.performItemClick(faces.getChildAt(8), 8, 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // Cell 4 of the expanded grid, watched through a scroll out and back.
        final ImageView cell = (ImageView) faces.getChildAt(4);
        idleUntil(() -> cell.getDrawable() != null);

        MyScrollView scroll = stickers.findViewById(R.id.thumb_list);
        // The target is far past the end; the view clamps it, so scrollY only has to be positive.
        scroll.scrollTo(0, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(scroll.getScrollY() > 0);
        // A cell scrolled out of the window loses its picture and carries tag -2.
        assertNull(cell.getDrawable());
        assertEquals(-2, cell.getTag());
        scroll.scrollTo(0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Scrolling back loads the same cell again.
        idleUntil(() -> cell.getDrawable() != null);

        ListView packages = stickers.findViewById(R.id.pkg_list);
        // Tapping package 1 in the list highlights it and scrolls to it.
        packages.performItemClick(packages.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.button03_d, resId(packages.getChildAt(1).getBackground()));
        assertEquals(R.drawable.button03_u, resId(packages.getChildAt(0).getBackground()));
        // The expected scroll is package 0's grid height, limited to the largest possible scroll
        // (content height minus window height).
        assertEquals(Math.min(faces.getLayoutParams().height, scroll.getChildAt(0).getHeight() - scroll.getHeight()), scroll.getScrollY());
    }

    @Test
    public void leavingEndsTheScrollPoll() throws Exception {
        ActivityController<StickerActivity> controller = Robolectric.buildActivity(StickerActivity.class, new Intent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        controller.get().findViewById(R.id.btn_back).performClick();
        // The back button is followed by the full teardown, so the scroll poll sees the activity
        // leave.
        controller.pause().stop().destroy();
        // one-shot posts run out; a poll that posts itself again would not
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // ZERO means nothing is left on the main looper's queue.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void failedDownloadTimesOutAndStays() throws Exception {
        open(new Intent());
        // Stopping the server makes downloads fail; finally restarts it because the server is
        // shared by later tests.
        ResourceServer.stop();
        try {
            // Cell 1 of package 1 has no downloaded file, so tapping it starts a download.
            grid(1).performItemClick(grid(1).getChildAt(1), 1, 1);
            View progress = stickers.findViewById(R.id.download_progress_bar);
            assertEquals(View.VISIBLE, progress.getVisibility());
            // 11 s runs past the download timeout; the bar hides, the failure toast shows and the
            // picker stays open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals(View.GONE, progress.getVisibility());
            assertEquals(stickers.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
            assertFalse(stickers.isFinishing());
        } finally {
            ResourceServer.start();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void tallScreenLoadsEveryCellAtOpenAndAfterGroupSwitches() throws Exception {
        // On this tall screen every cell fits, so all load at open and after each switch or
        // expand.
        open(new Intent());
        idleUntil(this::cellsOnScreenLoaded);
        tapAndSettle(() -> group("搞笑").performClick());
        tapAndSettle(() -> group("可爱").performClick());
        tapAndSettle(() -> grid(0).performItemClick(grid(0).getChildAt(8), 8, 8));
        // After expanding, the grid holds all 12 cells, and the other group shows 3.
        assertEquals(12, grid(0).getChildCount());
        tapAndSettle(() -> group("搞笑").performClick());
        assertEquals(3, grid(0).getChildCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void groupSwitchesAndDragsToTheBottomKeepEveryCellOnScreenLoaded() throws Exception {
        // On this 400 dp screen, group switches, an expand and a drag past the end must all leave
        // every visible cell loaded.
        open(new Intent());
        idleUntil(this::cellsOnScreenLoaded);
        settle(() -> group("可爱").performClick());
        settle(() -> group("搞笑").performClick());
        settle(() -> group("可爱").performClick());
        settle(() -> grid(0).performItemClick(grid(0).getChildAt(8), 8, 8));
        MyScrollView scroll = stickers.findViewById(R.id.thumb_list);
        settle(() -> scroll.scrollTo(0, 10000));
        // the list ends where the screen's arithmetic puts the end of the last package
        assertEquals(grid(0).getLayoutParams().height + grid(1).getLayoutParams().height - scroll.getHeight(), scroll.getScrollY());
        idleUntil(this::cellsOnScreenLoaded);
        // A 30 px move up from the bottom must still load every cell that comes into view.
        settle(() -> scroll.scrollTo(0, scroll.getScrollY() - 30));
        idleUntil(this::cellsOnScreenLoaded);
        settle(() -> group("搞笑").performClick());
        settle(() -> group("可爱").performClick());
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void rowsMovingUpIntoViewAfterAGroupSwitchLoad() throws Exception {
        open(new Intent());
        idleUntil(this::cellsOnScreenLoaded);
        // The two switches follow back to back, with no settle in between.
        group("可爱").performClick();
        settle(() -> group("搞笑").performClick());
        // Shrinking package 0 moves package 1's rows up into view, so all 4 of its cells must end
        // up with pictures.
        idleUntil(() -> {
            for (int i = 0; i < grid(1).getChildCount(); i++) {
                if (((ImageView) grid(1).getChildAt(i)).getDrawable() == null) return false;
            }
            return grid(1).getChildCount() == 4;
        });
    }
}
