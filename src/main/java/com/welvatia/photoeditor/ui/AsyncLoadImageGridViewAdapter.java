/*
 * Binds an array of JSON item descriptions to a grid of GifImageView cells and fills the visible
 * cells with thumbnails loaded in the background. Each position has a thumbnail file in the app's
 * private file directory. Scroll events report the visible range, and loadPictures then either
 * downloads a missing file with Volley or hands an existing one to a WorkerTask; at most two tasks
 * decode at once while further positions wait in mTaskList. A cell's tag holds its state: -2 waits
 * for a load, -1 is loading, and a position number means the cell shows that position's picture or
 * the "more" image. Several cells may be bound to position 0, so they are tracked together and
 * filled by one task.
 */
package com.welvatia.photoeditor.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvatia.photoeditor.PEConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import util.FileRequest;
import util.FileUtil;
import util.MediaUtil;
import util.ViewUtil;

public class AsyncLoadImageGridViewAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    private Context mContext;

    private RequestQueue mQueue;

    /**
     * Last cell handed out by getView for each position, indexed like mObjects; loads and releases
     * reach cells through it.
     */
    private GifImageView[] mViews;

    private JSONObject[] mObjects;

    /**
     * Thumbnail file for each position, resolved once in the constructor; it is both the download
     * target and the decode source.
     */
    private File[] mFiles;

    private AbsListView mAbsListView;

    private int mWidth;

    private int mHeight;

    /**
     * Visible range from the last onScroll, reused when scrolling stops.
     */
    private int mFirstVisibleItem = 0;

    private int mVisibleItemCount = 0;

    /**
     * When true, scrolling loads the visible range; otherwise loads come only from loadPictures
     * calls or a forced refresh.
     */
    private boolean mAuto;

    /**
     * A positive value caps the cell count; zero or less shows every item.
     */
    private int mMaxCount;

    /**
     * Cleared on the first onScroll that reports visible items, so OnInit fires once.
     */
    private boolean isFirstEnter = true;

    /**
     * Makes onScroll load even when mAuto is false, until some call starts at least one load.
     */
    private boolean isForceRefresh = false;

    /**
     * Running decode tasks keyed by position; its size keeps at most two tasks going at once.
     */
    private HashMap<Integer, WorkerTask> taskCollection = new HashMap<Integer, WorkerTask>();

    /**
     * Cells bound to position 0 that still wait for its picture; a finished position-0 task fills
     * and removes them.
     */
    HashSet<GifImageView> mGridViewZero = new HashSet<GifImageView>();

    /**
     * Positions waiting for a free task slot; each finishing task starts one of them.
     */
    HashSet<Integer> mTaskList = new HashSet<Integer>();

    /**
     * Positions in a requested range; synchronized because doInBackground reads it on a worker
     * thread, and a position removed by a release makes its task give up.
     */
    Set<Integer> mLoadedPictures = Collections.synchronizedSet(new HashSet<Integer>());

    Drawable mBackground;

    Drawable mMore;

    private OnInitListener mListener;

    /**
     * Optional; when null the two helpers below skip caching.
     */
    FileDrawableLru<File, Drawable> mCache;

    private Drawable getCacheDrawable(File key) {
        return mCache == null ? null : mCache.get(key);
    }

    private void putCacheDrawable(File key, Drawable drawable) {
        if (mCache != null) {
            mCache.put(key, drawable);
        }
    }


    public AsyncLoadImageGridViewAdapter(Context context, AbsListView absListView,
                                         RequestQueue queue, JSONObject[] objects, OnInitListener listener,
                                         int width, int height, int maxCount, boolean auto, FileDrawableLru<File, Drawable> cache) {
        mContext = context;
        mQueue = queue;

        mObjects = objects;
        mAbsListView = absListView;

        mWidth = width;
        mHeight = height;

        mAuto = auto;

        mMaxCount = maxCount;

        mListener = listener;

        mCache = cache;

        // Registers for scroll events, replacing any listener set before, so the visible range
        // reaches loadPictures.
        mAbsListView.setOnScrollListener(this);

        mViews = new GifImageView[mObjects.length];

        mFiles = new File[mObjects.length];
        for (int i = 0; i < mObjects.length; i++) {
            String fileName = PEConfig.getThumbFileName(mObjects[i]);
            mFiles[i] = context.getFileStreamPath(fileName);
        }

        // Without a listener mBackground and mMore stay null, yet getView uses mBackground for
        // each new cell and mMore for the capped last cell.
        if (mListener != null) {
            mBackground = mListener.GetBackground();
            mMore = mListener.GetMore();
        }
    }

    public int getCount() {
        // With 30 items and mMaxCount 12 the grid shows 12 cells; with mMaxCount 0 or 40 it shows
        // all 30.
        return mMaxCount > 0 ? Math.min(mObjects.length, mMaxCount) : mObjects.length;
    }

    public JSONObject getItem(int position) {
        return mObjects[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            GifImageView image = new GifImageView(mContext);
            image.setScaleType(GifImageView.ScaleType.FIT_CENTER);
            // Each cell gets its own drawable built from the background's constant state rather
            // than sharing one instance.
            image.setBackgroundDrawable(mBackground.getConstantState().newDrawable());
            image.setLayoutParams(new AbsListView.LayoutParams(mWidth, mHeight));
            convertView = image;
        }

        // With 30 items and mMaxCount 12, position 11 is the last cell and shows the more image;
        // tagging it with its position makes loads skip it.
        if (mMaxCount > 0 && mMaxCount < mFiles.length && position >= mMaxCount - 1) {
            ((GifImageView) convertView).setImageDrawable(mMore.getConstantState().newDrawable());
            convertView.setTag(position);
        } else if (!(convertView == mViews[position] && convertView.getTag() != null && (Integer) convertView.getTag() == position)) {
            // A reused cell that showed the animated picture of position 0 is passed to
            // MediaUtil.recycleImageView first.
            if (convertView.getTag() != null && (Integer) convertView.getTag() == 0
                    && ((GifImageView) convertView).getDrawable() instanceof GifDrawable) {
                MediaUtil.recycleImageView((GifImageView) convertView);
            }
            // Each cell bound to position 0 joins mGridViewZero so one task can fill all of them.
            if (position == 0) {
                convertView.setTag(-2);
                mGridViewZero.add((GifImageView) convertView);
            } else {
                convertView.setTag(-2);
            }
        }
        mViews[position] = (GifImageView) convertView;
        return convertView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // In auto mode the range saved by onScroll is loaded once scrolling stops.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (mAuto) {
                loadPictures(mFirstVisibleItem, mVisibleItemCount);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mFirstVisibleItem = firstVisibleItem;
        mVisibleItemCount = visibleItemCount;

        if (isFirstEnter && visibleItemCount > 0 && totalItemCount > 0) {
            isFirstEnter = false;

            if (mListener != null) {
                mListener.OnInit(this);
            }
        }

        // isForceRefresh stays set while loadPictures returns 0, for example before any cell
        // exists, so a later scroll event retries.
        if (isForceRefresh || (mAuto && visibleItemCount > 0 && totalItemCount > 0)) {
            int count = loadPictures(firstVisibleItem, visibleItemCount);
            if (count > 0) {
                isForceRefresh = false;
            }
        }
    }

    /**
     * Maps a downloaded file back to its position by comparing names with mFiles; returns -1 when
     * no name matches.
     */
    private int getPositionByFile(File file) {
        int position = -1;
        for (int i = 0; i < mFiles.length; i++) {
            if (file.getName().equals(mFiles[i].getName())) {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Load pictures between firstVisibleItem and firstVisibleItem + visibleItemCount.
     *
     * @return The number of pictures whose loading was started.
     */
    public int loadPictures(int firstVisibleItem, int visibleItemCount) {
        int k = 0;
        try {
            // The range is clipped to the item count: first 28 and count 6 over 30 items visits
            // only 28 and 29.
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount
                    && i < mObjects.length; i++) {
                // Marking the position first lets its WorkerTask proceed; a later release removes
                // it and the task gives up.
                mLoadedPictures.add(i);
                GifImageView imageView = mViews[i];
                // Only cells tagged -2 start a load; loading or finished cells are skipped, so
                // repeated scroll calls start no duplicate work.
                if (imageView != null
                        && imageView.getTag() != null
                        && (Integer) imageView.getTag() < -1) {
                    if (mMaxCount > 0 && mMaxCount < mFiles.length && i >= mMaxCount - 1) {
                        imageView.setImageDrawable(mMore.getConstantState().newDrawable());
                        imageView.setTag(i);
                    } else {
                        // Every cell bound to position 0 is marked loading together.
                        if (i == 0) {
                            // The view now bound to position 0 waits too, also when no getView
                            // call has registered it since a release.
                            mGridViewZero.add(imageView);
                            Iterator<GifImageView> it = mGridViewZero.iterator();
                            while (it.hasNext()) {
                                GifImageView image = it.next();
                                image.setTag(-1);
                            }
                        } else {
                            imageView.setTag(-1);
                        }

                        final File file = mFiles[i];
                        Log.e("--", i + " " + file.getPath());
                        // A missing thumbnail is first downloaded into its file; the Volley
                        // response then starts or queues decoding.
                        if (!file.exists()) {
                            FileRequest request = new FileRequest(PEConfig.getThumbURL(mObjects[i]),
                                    new Response.Listener<File>() {

                                        @Override
                                        public void onResponse(File response) {
                                            // The position is found again from the name of the
                                            // delivered file.
                                            int position = getPositionByFile(response);
                                            // If two tasks are busy, the position waits in
                                            // mTaskList, and a finishing task starts it later.
                                            if (taskCollection.size() < 2) {
                                                WorkerTask task = new WorkerTask();
                                                taskCollection.put(position, task);
                                                // THREAD_POOL_EXECUTOR lets the two tasks run in
                                                // parallel instead of on AsyncTask's serial default
                                                // executor.
                                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
                                                mTaskList.remove(position);
                                            } else
                                                mTaskList.add(position);
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e("TAG", error.getMessage(), error);
                                    // The cell waits again, so a later load retries it.
                                    imageView.setTag(-2);
                                }
                            }, file);
                            mQueue.add(request);
                        } else {
                            // Only a position whose file is there waits for a finishing task.
                            mTaskList.add(i);
                            // Started at once when fewer than two tasks run, and then taken back
                            // out of the waiting set.
                            if (taskCollection.size() < 2) {
                                WorkerTask task = new WorkerTask();
                                taskCollection.put(i, task);
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i);
                                mTaskList.remove(i);
                            }
                        }
                        // k counts each started load, downloads included, but not the more cell.
                        k++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return k;
    }

    /**
     * Release pictures between firstVisibleItem and firstVisibleItem + visibleItemCount.
     *
     * @return The number of pictures released.
     */
    public int releasePictures(int firstVisibleItem, int visibleItemCount) {
        int k = 0;
        for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount
                && i < mObjects.length; i++) {
            // Removing the position first makes a task queued for it cancel itself in
            // doInBackground.
            mLoadedPictures.remove(i);
            GifImageView imageView = mViews[i];
            // Loading or finished cells lose their drawable and go back to waiting; a task running
            // for the position is removed and cancelled so its slot frees.
            if (imageView != null
                    && imageView.getTag() != null
                    && (Integer) imageView.getTag() >= -1) {
                imageView.setImageDrawable(null);
                imageView.setTag(-2);
                WorkerTask wt = taskCollection.get(i);
                if (wt != null) {
                    taskCollection.remove(i);
                    wt.cancel(true);
                }
                k++;
            }
        }

        // Asks the VM to collect the drawables just dropped.
        System.gc();
        return k;
    }

    /**
     * Cancels every task, forgets waiting positions and position-0 cells, and removes the
     * drawables of requested positions.
     */
    public void clear() {
        mTaskList.clear();
        Iterator<WorkerTask> it = taskCollection.values().iterator();
        while (it.hasNext()) {
            WorkerTask task = it.next();
            task.cancel(true);
        }
        taskCollection.clear();

        mGridViewZero.clear();

        Iterator<Integer> pictures = mLoadedPictures.iterator();
        while (pictures.hasNext()) {
            GifImageView v = mViews[pictures.next()];
            if (v != null) {
                v.setImageDrawable(null);
            }
        }
        mLoadedPictures.clear();
    }

    /**
     * Decodes one position, passed as its single parameter, on a pool thread, applies the result
     * on the main thread and then starts a waiting position.
     */
    class WorkerTask extends AsyncTask<Integer, Void, Drawable[]> {

        Integer mPosition;

        boolean isPositionInvalid(int position) {
            return !mLoadedPictures.contains(position);
        }

        @Override
        protected Drawable[] doInBackground(Integer... params) {
            mPosition = params[0];

            // A position released before the task ran is dropped; cancelling makes AsyncTask
            // deliver onCancelled instead of onPostExecute.
            if (isPositionInvalid(mPosition)) {
                cancel(true);
                return null;
            }
            return readSource(mPosition);
        }

        @Override
        protected void onCancelled(Drawable[] drawables) {
            // A task that found its position released frees its slot like a failed one, unless
            // releasePictures or clear has already taken it out.
            if (mPosition != null && taskCollection.get(mPosition) == this) {
                // An array whose first entry is null takes the failure branch below.
                onPostExecute(new Drawable[1]);
            }
        }

        @Override
        protected void onPostExecute(Drawable[] drawables) {
            // A null first drawable means the file was missing or could not be decoded. The task
            // slot is freed, the cell waits again for a later load, and a waiting position is
            // started.
            if (drawables[0] == null) {
                taskCollection.remove(mPosition);
                mViews[mPosition].setTag(-2);

                cancel(true);
            } else {
                // Position 0 fills every registered cell, not only the one in mViews.
                if (mPosition == 0) {
                    Iterator<GifImageView> it = mGridViewZero.iterator();
                    ArrayList<GifImageView> removelist = new ArrayList<GifImageView>();
                    // An animated result holds one GifDrawable per registered cell, paired in the
                    // set's iteration order; with 3 cells and 2 drawables the third cell stays
                    // registered for a later load.
                    if (drawables[0] instanceof GifDrawable) {
                        int i = 0;
                        while (it.hasNext()) {
                            GifImageView v = it.next();

                            if (drawables.length > i && drawables[i] != null) {
                                setDrawable(mPosition, drawables[i], v);
                                removelist.add(v);
                            }

                            i++;
                        }
                    } else {
                        // A still picture is copied from its constant state for each cell.
                        while (it.hasNext()) {
                            GifImageView v = it.next();
                            setDrawable(mPosition, drawables[0].getConstantState().newDrawable(), v);
                            removelist.add(v);
                        }
                    }
                    // Removal happens after iterating, since removing inside the loop over the set
                    // would throw ConcurrentModificationException.
                    for (int i = 0; i < removelist.size(); i++) {
                        mGridViewZero.remove(removelist.get(i));
                    }
                } else {
                    setDrawable(mPosition, drawables[0], mViews[mPosition]);
                }

                taskCollection.remove(mPosition);

                cancel(true);
            }
            // Runs after success and failure alike, so a waiting position starts whenever a slot
            // frees.
            if (!mTaskList.isEmpty()) {
                int position = mTaskList.iterator().next();
                WorkerTask task = new WorkerTask();
                taskCollection.put(position, task);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
                mTaskList.remove(position);
            }
        }

    }

    public int getDataSize() {
        return mObjects.length;
    }

    public int getmMaxCount() {
        return mMaxCount;
    }

    /**
     * Runs on a worker thread; a null first entry in the returned array signals a missing or
     * undecodable file.
     */
    private Drawable[] readSource(int position) {
        Drawable ds[];
        File file = mFiles[position];
        // An animated position 0 gets a separate GifDrawable for each cell registered at this
        // moment, none of them cached; a decode error leaves that entry null.
        if (position == 0 && FileUtil.getFileSuffix(file).equals("gif") ) {
            ds = new GifDrawable[mGridViewZero.size()];
            for (int i = 0; i < ds.length; i++) {
                try {
                    GifDrawable drawable = new GifDrawable(file);
                    ds[i] = drawable;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            ds = new Drawable[1];
            // Other positions reuse the cached drawable for the same file when there is one.
            Drawable drawable = getCacheDrawable(file);
            if(drawable!= null){
                ds[0] = drawable;
            }else{
                // A missing file leaves the drawable null.
                if (file.exists()) {
                    if (FileUtil.getFileSuffix(file).equals("gif")) {
                        try {
                            drawable = new GifDrawable(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        drawable = new BitmapDrawable(mContext.getResources(), file.getAbsolutePath());
                    }
                }

                if (drawable != null && !(drawable instanceof GifDrawable && position == 0)) {
                    putCacheDrawable(file, drawable);
                }

                ds[0] = drawable;
            }
        }

        return ds;
    }

    /**
     * Tagging the cell with its position marks it finished, so loadPictures skips it and getView
     * keeps it when the same view returns for this position.
     */
    private void setDrawable(int position, Drawable drawable, GifImageView v) {
        v.setImageDrawable(drawable);
        v.setTag(position);

        // The cell is resized only when both configured sizes are positive.
        if (mWidth > 0 && mHeight > 0) {
            ViewUtil.changeViewSize(v, mWidth, mHeight);
        }
    }

    /**
     * Takes effect on the next onScroll call.
     */
    public void setIsForceRefresh(boolean isForceRefresh) {
        this.isForceRefresh = isForceRefresh;
    }

    /**
     * OnInit is called once the grid first shows items; the two getters are read once, in the
     * constructor, for the cell background and the more image.
     */
    public interface OnInitListener {
        public void OnInit(AsyncLoadImageGridViewAdapter adapter);

        public Drawable GetBackground();

        public Drawable GetMore();
    }

}
