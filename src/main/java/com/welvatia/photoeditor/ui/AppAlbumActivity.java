/*
 * Shows the files of the app's album folder as a grid of GIF thumbnails, decoding each animation
 * on a background task only for cells visible once scrolling stops, and caching decoded drawables
 * by file. mThumbFiles holds the current listing, and mGifViewsList, sized to match, records which
 * view shows each position. loadData must run before showGridView rebuilds both with a new
 * adapter. In edit mode taps toggle a checkmark and collect files in mDeleteArray, which the
 * delete button removes after confirmation; otherwise a tap opens a preview whose result may name
 * a file to delete. Each change to the files reloads the listing and rebuilds the grid.
 */
package com.welvatia.photoeditor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.welvatia.photoeditor.PEConfig;
import com.welvatia.photoeditor.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import util.MediaUtil;

public class AppAlbumActivity extends AppCompatActivity
{
    GridView mGridView;
    ListView mListView;

    /**
     * True while taps select files for deletion instead of opening the preview; the edit button
     * toggles it.
     */
    boolean mIsEdit = false;
    ImageButton mBtnBack;
    ImageButton mBtnEdit;
    ImageButton mBtnDelete;
    /**
     * Files picked for deletion, matched by File equality, so a second tap on the same cell
     * removes the entry.
     */
    LinkedList<File> mDeleteArray = new LinkedList<>();
    /**
     * Checkmark views currently shown, kept so that leaving edit mode can hide each of them;
     * getView adds re-shown ones without duplicates.
     */
    LinkedList<View> mDeleteTag = new LinkedList<>();

    /**
     * Placeholder image; each cell gets its own copy from its constant state.
     */
    BitmapDrawable mBackground;

    /**
     * Current folder listing; grid positions index into it.
     */
    private File[] mThumbFiles;
    /**
     * Parallel to mThumbFiles: the view most recently bound to each position, so loads can reach
     * it by index.
     */
    private GifImageView[] mGifViewsList;
    /**
     * Decoded animations keyed by file, shared by getView and the background loads.
     */
    private FileDrawableLru<File, GifDrawable> mMemoryCache;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_album);

        mBtnBack = (ImageButton)findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(backOnClick);
        mBtnEdit = (ImageButton)findViewById(R.id.btn_edit);
        mBtnEdit.setOnClickListener(editOnClick);
        mBtnDelete = (ImageButton)findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(deleteOnClick);
        mListView = (ListView) findViewById(R.id.list_view);
        mGridView = (GridView) findViewById(R.id.grid_view);

        mBackground = (BitmapDrawable)getResources().getDrawable(R.drawable.background01);

        // 获取应用程序最大可用内存

        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // A quarter of the runtime's maximum heap in bytes; for example, a 256 MiB limit gives
        // 67108864, the size passed to the cache.
        int cacheSize = maxMemory / 4;
        // 设置图片缓存大小为程序最大可用内存的1/4
        mMemoryCache = new FileDrawableLru<File, GifDrawable>( cacheSize);

        // The listing must be loaded first, since showGridView sizes its arrays from it.
        loadData();
        showGridView();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Decoded animations are released only when the activity is really leaving; a stop on the
        // way to the preview keeps the cache for the return.
        if (isFinishing())
        {
            mMemoryCache.evictAll();
            System.gc();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Reloads on return so that files changed while another screen was in front appear before
        // the grid is rebuilt.
        loadData();
        showGridView();
    }

    public boolean loadData()
    {
        File savePath = MediaUtil.getAppAlbumFolder(this);

        // Every entry of the folder becomes a grid cell; listFiles returns entries in no
        // guaranteed order.
        mThumbFiles = savePath.listFiles();

        return true;
    }

    /**
     * Brings an existing main screen forward instead of stacking a new one, then closes the album;
     * the back key does the same in onKeyDown.
     */
    View.OnClickListener backOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppAlbumActivity.this.startActivity(new Intent(AppAlbumActivity.this, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish();
        }
    };

    View.OnClickListener editOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Leaving edit mode drops every pending selection and hides its checkmark and the
            // delete button.
            if (mIsEdit)
            {
                for (int i = 0; i < mDeleteTag.size(); i++)
                {

                    mDeleteTag.get(i).setVisibility(View.GONE);
                }
                mDeleteTag.clear();
                mDeleteArray.clear();
                mIsEdit = false;
                mBtnDelete.setVisibility(View.INVISIBLE);
            }
            else
            {
                // Entering edit mode only reveals the delete button; selections are made by
                // tapping cells.
                mIsEdit = true;
                mBtnDelete.setVisibility(View.VISIBLE);
            }
        }
    };

    View.OnClickListener deleteOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // With nothing selected the button does nothing; otherwise deletion waits for
            // confirmation in a dialog.
            if (!mDeleteArray.isEmpty())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(AppAlbumActivity.this);
                builder.setMessage("确认删除吗?")
                        .setTitle("提示")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                                for (int i = 0; i < mDeleteArray.size(); i++)
                                {
                                    File file = mDeleteArray.get(i);
                                    // Entries that vanished or are not regular files are skipped,
                                    // and delete results are not checked.
                                    if (file.exists() && file.isFile())
                                    {
                                        file.delete();
                                    }
                                }
                                // The listing is reread and the grid rebuilt, so removed files
                                // disappear and positions match the new array.
                                mDeleteArray.clear();
                                loadData();
                                showGridView();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        }
    };

    private void showGridView()
    {
        // The previous grid's tasks are cancelled, since they index the arrays that are replaced
        // here.
        if (mGridView.getAdapter() != null)
        {
            ((PhotoWallAdapter) mGridView.getAdapter()).cancelAllTasks();
        }
        // Rebuilt with the listing so each position has a slot; views from the old grid are no
        // longer referenced.
        mGifViewsList = new GifImageView[mThumbFiles.length];
        PhotoWallAdapter listAdapter = new PhotoWallAdapter(this, R.layout.thumb, mThumbFiles, mGridView);
        mGridView.setAdapter(listAdapter);

        listAdapter.notifyDataSetChanged();
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // In edit mode a tap toggles the cell's checkmark and keeps mDeleteArray and
                // mDeleteTag in step with it.
                if (mIsEdit)
                {
                    ImageView iv = (ImageView)view.findViewById(R.id.selected);
                    if (iv != null)
                    {
                        if (iv.getVisibility() == View.GONE)
                        {
                            iv.setVisibility(View.VISIBLE);
                            mDeleteArray.add(mThumbFiles[position]);
                            mDeleteTag.add(iv);
                        }
                        else
                        {
                            iv.setVisibility(View.GONE);
                            // Removal is by value: File equality compares paths, so the entry
                            // added for this position is found.
                            mDeleteArray.remove(mThumbFiles[position]);
                            mDeleteTag.remove(iv);
                        }
                    }
                }
                else
                {
                    // Outside edit mode, the whole listing and the tapped index go to the preview
                    // so it can start from that file.
                    Intent intent = new Intent(AppAlbumActivity.this, GifPreviewActivity.class);
                    // The request code must match the case handled in onActivityResult.
                    intent.putExtra("PreviewFiles", mThumbFiles);
                    intent.putExtra("Position", position);
                    startActivityForResult(intent, PEConfig.OpenGifPreview);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;
        switch (keyCode)
        {
            // Back returns to the main screen the same way as the back button, and the key is
            // consumed.
            case KeyEvent.KEYCODE_BACK:
            {
                AppAlbumActivity.this.startActivity(new Intent(AppAlbumActivity.this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();
                ret = true;
                break;
            }
            default:
            {
                ret = super.onKeyDown(keyCode, event);
            }
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // The preview may report one file to delete; it is deleted here, and the grid is
            // rebuilt only if that file still existed.
            case PEConfig.OpenGifPreview:
            {
                if (null != data)
                {
                    File file = (File) data.getSerializableExtra("PreviewDeleteFile");
                    if (null != file && file.exists())
                    {
                        file.delete();
                        loadData();
                        showGridView();
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the cached animation for a file, or null, which callers treat as not yet loaded.
     */
    private GifDrawable getCacheDrawable(File file)
    {
        // 如果缓存过就从缓存中取出图片
        return mMemoryCache.get(file);
    }


    /**
     * Caches a decoded animation under its file so later bindings and loads can reuse it.
     */
    private void putCacheDrawable(File file, GifDrawable drawable)
    {
        // 将图片放入缓存
        mMemoryCache.put(file, drawable);
    }

    /**
     * Adapter over the listing that also listens to the grid's scrolling. Cells first show the
     * placeholder, and when scrolling stops, the visible cells still showing it are decoded on
     * background tasks. Each view's Integer tag tracks its state: -1 means placeholder awaiting a
     * load, 0 means a load has started, and 1 means a cached drawable is shown.
     */
    class PhotoWallAdapter extends ArrayAdapter<File> implements AbsListView.OnScrollListener
    {
        /**
         * Visible range from the last onScroll call, read by loadBitmaps and by tasks checking
         * that their cell is still on screen.
         */
        private int mFirstVisibleItem;
        private int mVisibleItemCount;

        // 记录所有正在加载或等待加载的任务。
        private Set<BitmapWorkerTask> taskCollection;

        private GridView mPhotoWall;

        // GridViews首次进入的标记
        private boolean isFirstEnter = true;

        /**
         * Every view that was given the placeholder for position 0; more than one view can be
         * bound to that position, so its load fills all of them.
         */
        HashSet<GifImageView> mGridViewZero = new HashSet<>();

        public PhotoWallAdapter(Context context, int resourseId, File[] objects, GridView photoWall)
        {
            super(context, resourseId, objects);
            mPhotoWall = photoWall;
            taskCollection = new HashSet<>();
            // Registers itself so the grid reports scroll state and visible range to this adapter.
            mPhotoWall.setOnScrollListener(this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.thumb, null);
            }

            // Records the view now showing this position; with recycled views the same view can
            // sit at several indexes, and a later binding overwrites an earlier one.
            mGifViewsList[position] = (GifImageView)convertView.findViewById(R.id.thumb_image);
            // The checkmark follows the file, not the view: a reused view shows it only for a
            // selected file, and is then hidden with the others when edit mode ends.
            View selected = convertView.findViewById(R.id.selected);
            selected.setVisibility(mDeleteArray.contains(mThumbFiles[position]) ? View.VISIBLE : View.GONE);
            // A shown checkmark is registered once, so leaving edit mode hides it too.
            if (selected.getVisibility() == View.VISIBLE && !mDeleteTag.contains(selected))
            {
                mDeleteTag.add(selected);
            }

            // 未缓存时给GifView设置一个Tag("-1")，表示GifView显示一个固定的图片
            setImageView(mThumbFiles[position], mGifViewsList[position], position);
            return convertView;
        }

        private void setImageView(File file, GifImageView imageView, int position)
        {
            if (imageView != null)
            {
                GifDrawable drawable = null;
                // Position 0 never reads the cache here; it always starts as a placeholder and is
                // filled by its own task.
                if (position > 0)
                {
                    drawable = getCacheDrawable(file);
                }
                if (drawable != null)
                {
                    imageView.setImageDrawable(drawable);
                    // Tag 1 tells loadBitmaps to skip this view, because it already shows a
                    // decoded animation.
                    imageView.setTag(1);
                }
                else
                {
                    imageView.setTag(-1);
                    // A fresh drawable per view from the shared constant state, so cells don't
                    // share one drawable instance.
                    imageView.setImageDrawable(mBackground.getConstantState().newDrawable());
                    if (position == 0)
                    {
                        // Collected so that the position-0 task can fill each such view once its
                        // decodes finish.
                        mGridViewZero.add(imageView);
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // 仅当GridView静止时才去加载图片
            if (scrollState == SCROLL_STATE_IDLE)
            {
                // Loads for the last visible range reported by onScroll.
                loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            mFirstVisibleItem = firstVisibleItem;
            mVisibleItemCount = visibleItemCount;
            // 加载任务应该由onScrollStateChanged里调用，但首次进入程序时onScrollStateChanged并不会调用，
            // 因此在这里为首次进入程序开启加载任务。
            if (isFirstEnter && visibleItemCount > 0 && totalItemCount > 0)
            {
                // Started only once the grid reports a non-empty visible range, so that there are
                // bound views to load.
                int loadCount = loadBitmaps(firstVisibleItem, visibleItemCount);
                if (loadCount > 0) isFirstEnter = false;
            }
        }

        /**
         * 加载GifDrawable对象。此方法会检查所有屏幕中可见且显示固定图片的GifImageView，
         * 为其开启异步线程去加载图片。
         *
         * @param firstVisibleItem
         * 第一个可见的ImageView的下标
         * @param visibleItemCount
         * 屏幕中总共可见的元素数
         * @return 0
         */
        private int loadBitmaps(int firstVisibleItem, int visibleItemCount)
        {
            int ret = 0;
            try
            {
                // Walks the visible window; for example, first 6 and count 9 check positions 6 to
                // 14, skipping any past the end of the listing.
                for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++)
                {
                    if (i >= mThumbFiles.length)
                    {
                        continue;
                    }

                    GifImageView iv = mGifViewsList[i];
                    // 跳过空视图以及已加载或正在加载的视图
                    if (null == iv ||
                            (Integer)iv.getTag() >= 0)
                    {
                        continue;
                    }

                    // Marking the view as loading before its task starts keeps later calls from
                    // queueing it again.
                    iv.setTag(0);
                    // For position 0 every collected view is marked, since one task fills all of
                    // them.
                    if (i == 0)
                    {
                        Iterator<GifImageView> it = mGridViewZero.iterator();
                        while (it.hasNext())
                        {
                            GifImageView ivZero = it.next();
                            ivZero.setTag(0);
                        }
                    }

                    BitmapWorkerTask task = new BitmapWorkerTask();
                    taskCollection.add(task);

                    // The thread pool lets several cells decode at once instead of waiting in line
                    // on the serial default executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return ret;
        }

        /**
         * 取消所有正在加载或等待加载的任务。
         */
        public void cancelAllTasks()
        {
            // cancel(false) lets a running decode finish, but onPostExecute is not called for a
            // cancelled task, so its drawables never reach the views.
            if (taskCollection != null)
            {
                for (BitmapWorkerTask task : taskCollection)
                {
                    task.cancel(false);
                }
            }
        }

        class BitmapWorkerTask extends AsyncTask<Integer, Void, GifDrawable[]>
        {
            /**
             * Grid position this task loads, set from its single parameter.
             */
            private int mPosition;

            @Override
            protected GifDrawable[] doInBackground(Integer... params)
            {
                mPosition = params[0];

                // Skips the decode when the cell scrolled off before the task ran; onPostExecute
                // then discards the null result.
                if (!isPositionValid())
                {
                    return null;
                }

                GifDrawable[] drawables;
                // Position 0 gets one decode per collected view so each view receives its own
                // drawable; any other position needs only one.
                if (mPosition == 0)
                {
                    drawables = new GifDrawable[mGridViewZero.size()];
                }
                else
                {
                    drawables = new GifDrawable[1];
                }

                for (int i = 0; i < drawables.length; i++)
                {
                    GifDrawable drawable = null;
                    try
                    {
                        // Other positions reuse a drawable cached since getView's check, for
                        // example by another task; position 0 always decodes anew and caches the
                        // result, so the cache keeps the last one.
                        if (mPosition > 0)
                        {
                            drawable = getCacheDrawable(getItem(mPosition));
                        }
                        else
                        {
                            drawable = new GifDrawable(getItem(mPosition));
                        }

                        if (mPosition == 0 && drawable != null)
                        {
                            AppAlbumActivity.this.putCacheDrawable(getItem(mPosition), drawable);
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    // A cache miss or a failed first decode leads to one more decode here, whose
                    // result is cached; if that also throws, the slot stays null.
                    if (drawable == null)
                    {
                        try
                        {
                            drawable = new GifDrawable(getItem(mPosition));
                            AppAlbumActivity.this.putCacheDrawable(getItem(mPosition), drawable);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    drawables[i] = drawable;
                }

                return drawables;
            }

            @Override
            protected void onPostExecute(GifDrawable[] drawables)
            {
                // A result for a cell that is no longer on screen is dropped, and the task removes
                // itself from the pending set.
                if (!isPositionValid() || drawables == null)
                {
                    cancel(true);
                    taskCollection.remove(this);
                    return;
                }

                if (mPosition == 0)
                {
                    // Drawables are matched to the collected views in iteration order; the length
                    // check covers views added after the array was sized.
                    int i = 0;
                    Iterator<GifImageView> it = mGridViewZero.iterator();
                    ArrayList<GifImageView> removelist = new ArrayList<>();
                    while (it.hasNext())
                    {
                        GifImageView ivZero = it.next();
                        if (drawables.length > i && drawables[i] != null)
                        {
                            ivZero.setImageDrawable(drawables[i]);
                            removelist.add(ivZero);
                        }
                        ++i;
                    }

                    // Filled views are removed only after the iteration, since removing from the
                    // set while iterating over it would throw ConcurrentModificationException.
                    for (int j = 0; j < removelist.size(); ++j)
                    {
                        mGridViewZero.remove(removelist.get(j));
                    }
                }
                else if (drawables[0] != null)
                {
                    // The view recorded for this position at completion receives the drawable, and
                    // it may differ from the one bound when the task started.
                    mGifViewsList[mPosition].setImageDrawable(drawables[0]);
                }

                cancel(true);
                taskCollection.remove(this);
            }

            boolean isPositionValid()
            {
                // A position counts as visible when mFirstVisibleItem <= mPosition <
                // mFirstVisibleItem + mVisibleItemCount; with 6 and 9, positions 6 to 14 pass.
                return mPosition >= mFirstVisibleItem &&
                        mPosition < (mFirstVisibleItem + mVisibleItemCount);
            }
        }
    }
}
