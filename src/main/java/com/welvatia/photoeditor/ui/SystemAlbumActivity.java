/*
 * Shows the device's images grouped by album: a list of albums, and a grid of one album's
 * thumbnails that opens the chosen image in PictureEditActivity. loadData queries MediaStore into
 * a flat path array plus one map per album, and the grid and list are built from slices of that
 * data. Thumbnails go through a shared LruCache. List rows fill it on the UI thread, and grid
 * cells fill it through AsyncTasks once scrolling settles. Grid cells track their load state in
 * the ImageView tag: -1 waiting, 0 queued, 1 shown.
 */
package com.welvatia.photoeditor.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.welvatia.photoeditor.PEApplication;
import com.welvatia.photoeditor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.MediaUtil;

public class SystemAlbumActivity extends AppCompatActivity {
    ImageButton mBack;
    Button mChangeAlbum;
    GridView mGridView;

    FrameLayout mListBg;
    ListView mListView;
    /**
     * Side of a square grid cell in pixels, set in onCreate; list icons are decoded at this same
     * width.
     */
    private int mGridViewItemWidth;
    private int mGridViewItemHeight;
    /**
     * Shared by both adapters and the worker tasks, keyed by image path and bounded in bytes
     * through sizeOf.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Every image path in cursor order, so one album's paths form a contiguous run that starts at
     * the sum of the counts of the albums before it.
     */
    private String[] mThumbPaths;
    /**
     * Paths of the shown album in reverse cursor order; grid positions index into it.
     */
    private String[] mCurrentThumbPaths;
    /**
     * One holder per grid position, parallel to mCurrentThumbPaths and created empty each time an
     * album is shown.
     */
    private ViewHolder[] mCurrentViewHoldersList;
    /**
     * One map per album with keys sAlbumName, sListImgPath (its first image, used as list icon),
     * sNumber, sListText and sTitleText.
     */
    private ArrayList<HashMap<String, String>> mListItems;
    /**
     * Empty while the list is current; onRestart uses it to reopen the same album.
     */
    private String mCurrentAlbumName = "";

    static final String sNumber = "number";
    static final String sListImgPath = "img_path";
    static final String sAlbumName = "name";
    static final String sListText = "text";
    static final String sTitleText = "title";
    /**
     * Set once an image is opened in the editor, so the next onStop empties and recycles the cache
     * even though the activity is not finishing; onStop resets it.
     */
    boolean isClear = false;


    // Image views shown at position 0 that still wait for their thumbnail
    HashSet<ImageView> mGridViewZero = new HashSet<ImageView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_album);

        mBack = (ImageButton) this.findViewById(R.id.btn_back);
        mBack.setOnClickListener(backOnClick);
        mChangeAlbum = (Button) this.findViewById(R.id.btn_change_album);
        mChangeAlbum.setOnClickListener(changeAlbumOnClick);

        mListBg = (FrameLayout) this.findViewById(R.id.list_bg);
        mListView = (ListView) this.findViewById(R.id.list_view);
        mGridView = (GridView) this.findViewById(R.id.grid_view);

        PEApplication pe = (PEApplication) getApplication();
        int columnNumber = getResources().getInteger(R.integer.gridview_column_number);
        // Square cells: with a reported width of 1080 and 3 columns, each cell is 360 by 360.
        mGridViewItemWidth = mGridViewItemHeight = pe.getmWidth() / columnNumber;

        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // maxMemory is in bytes, as is sizeOf below, so the cache holds a quarter of the heap
        // limit, for example 64 MB of pixels under a 256 MB limit.
        int cacheSize = maxMemory / 4;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counts the bitmap's pixel bytes to match the byte budget above.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // Only the whole cache dropped by onStop is recycled; a bitmap trimmed while the
                // album is shown may still be drawn by a cell or a list row.
                if (newValue == null && oldValue != null && !oldValue.isRecycled() && (isFinishing() || isClear)) {
                    oldValue.recycle();
                }
            }
        };


        // Must run before showGridView, which reads mListItems and mThumbPaths.
        loadData();

        // Opens the album named Camera; if no such album exists, showGridView falls back to the
        // album list.
        showGridView("Camera");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isFinishing() || isClear) {
            // evictAll passes each entry to entryRemoved with a null new value, and with the same
            // flags true those bitmaps are recycled there.
            mMemoryCache.evictAll();
            System.gc();
            // Reset so that a later stop without an opened image keeps the cache.
            isClear = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-queries because images may have changed while stopped; mCurrentAlbumName then reopens
        // the same album, or the list if that album is gone.
        loadData();
        if (mGridView.getVisibility() == View.VISIBLE)
            showGridView(mCurrentAlbumName);
        else
            showList();
    }


    /**
     * Loads the image paths and builds the album list entries.
     *
     * @return always true
     */
    public boolean loadData() {

        String[] projection = {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = MediaStore.Images.Media.query(
                this.getContentResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null);

        // Sized to all rows so index i matches cursor row i; with no rows, mListItems stays empty
        // and any album lookup falls back to the empty list.
        mThumbPaths = new String[cursor.getCount()];
        mListItems = new ArrayList<HashMap<String, String>>();

        // Albums are found as runs of equal bucket names in cursor order, so there is one entry
        // per album only when the provider returns an album's rows together; a bucket whose rows
        // are split gets one entry per run.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int bucketDisplayNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            String path = cursor.getString(dataColumn);
            String bucketName = cursor.getString(bucketDisplayNameColumn);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(sAlbumName, bucketName);
            map.put(sListImgPath, path);
            mListItems.add(map);
            // Counts the rows of the current run; on the first loop pass row 0 is compared with
            // itself, so it is only counted.
            int number = 0;

            for (int i = 0; i < cursor.getCount(); i++) {
                path = cursor.getString(dataColumn);
                // A new bucket name closes the previous entry with its count and opens one whose
                // list image is this row's path. Example: rows A, A, B give A with 2 and B with 1.
                if (!bucketName.equals(cursor.getString(bucketDisplayNameColumn))) {
                    map.put(sNumber, String.valueOf(number));
                    bucketName = cursor.getString(bucketDisplayNameColumn);
                    map = new HashMap<String, String>();
                    map.put(sAlbumName, bucketName);
                    map.put(sListImgPath, path);
                    mListItems.add(map);
                    number = 0;
                }

                number++;
                mThumbPaths[i] = path;
                cursor.moveToNext();
            }
            // Closes the last run, which no name change inside the loop reaches.
            map.put(sNumber, String.valueOf(number));

            int maxListName = getResources().getInteger(R.integer.album_max_list_name);
            int maxTitleName = getResources().getInteger(R.integer.album_max_title_name);
            for (int i = 0; i < mListItems.size(); i++) {
                HashMap<String, String> item = mListItems.get(i);
                String albumName = item.get(sAlbumName);
                String listName = albumName;
                // Long names are cut to the configured length plus an ellipsis; the list text and
                // the title use separate limits.
                if (albumName.length() > maxListName)
                    listName = albumName.substring(0, maxListName) + "...";
                String s = getResources().getString(R.string.album_general, listName, item.get(sNumber));
                item.put(sListText, s);

                String titleName = albumName;
                if (albumName.length() > maxTitleName)
                    titleName = albumName.substring(0, maxTitleName) + "...";
                item.put(sTitleText, titleName);
            }

        }
        cursor.close();

        return true;
    }


    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored for a path; another one for the same key is not put.
        if (getBitmapFormMemoryCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFormMemoryCache(String key) {
        return mMemoryCache.get(key);
    }

    private void showList() {
        // Clearing the name marks the list as current for onRestart.
        mCurrentAlbumName = "";
        // Animates only when the list is hidden; the grid turns invisible when the slide-in ends,
        // so it stays behind the list while it animates.
        if (mListView.getVisibility() == View.GONE) {
            AlphaAnimation am = new AlphaAnimation(0, 1);
            am.setDuration(500L);
            mListBg.startAnimation(am);

            AnimationSet animationset = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.system_album_list_show);
            mListView.startAnimation(animationset);

            animationset.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mGridView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mListView.setVisibility(View.VISIBLE);
            mListBg.setVisibility(View.VISIBLE);
        } else {
            // List already showing: only hide the grid, with no animation.
            mGridView.setVisibility(View.INVISIBLE);
        }

        mChangeAlbum.setText(getResources().getString(R.string.album));
        String[] from = {sListImgPath, sListText};
        // Built anew each time so it reflects mListItems after loadData; each row binds the
        // album's first image path and its text.
        AlbumListAdapter adapter = new AlbumListAdapter(this,
                mListItems, R.layout.album_list, from, new int[]{R.id.list_image, R.id.list_text});
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The row position is the index into mListItems because the adapter is built
                    // on that list.
                    HashMap<String, String> map = mListItems.get(position);
                    showGridView(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * The list is set GONE at once while its hide animation plays; the grid becomes visible only
     * when the animation ends.
     */
    private void hideListView() {
        if (mListView.getVisibility() == View.VISIBLE) {
            AlphaAnimation am = new AlphaAnimation(1, 0);
            am.setDuration(500);
            mListBg.startAnimation(am);

            AnimationSet animationset = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.system_album_list_hide);
            mListView.startAnimation(animationset);
            animationset.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mGridView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            mListView.setVisibility(View.GONE);
            mListBg.setVisibility(View.GONE);
        }
    }


    /**
     * @param name The album's name;
     */
    private void showGridView(String name) {
        // Linear search by album name; the first entry with that name wins.
        HashMap<String, String> map = null;
        boolean isExistAlubm = false;
        for (int i = 0; i < mListItems.size(); i++) {
            HashMap<String, String> item = mListItems.get(i);
            if (name.equals(item.get(sAlbumName))) {
                isExistAlubm = true;
                map = item;
                break;
            }
        }
        // Unknown or vanished album, such as Camera on a device without one: show the album list
        // instead.
        if (!isExistAlubm) {
            showList();
        } else {
            showGridView(map);
        }
    }

    private void showGridView(HashMap<String, String> map) {

        // Kept to choose between a change and an invalidate notification below.
        String oldAlbumName = mCurrentAlbumName;
        mCurrentAlbumName = map.get(sAlbumName);
        hideListView();

        mChangeAlbum.setText(map.get(sTitleText));
        int length = Integer.parseInt(map.get(sNumber));
        mCurrentThumbPaths = new String[length];
        mCurrentViewHoldersList = new ViewHolder[length];
        // Start of this album's run in mThumbPaths, the sum of the counts of the entries before
        // it; the comparison is by identity, so map must be an entry of mListItems.
        int indx = 0;
        for (int i = 0; i < mListItems.size(); i++) {
            if (mListItems.get(i) != map)
                indx += Integer.parseInt(mListItems.get(i).get(sNumber));
            else
                break;
        }

        for (int i = 0; i < length; i++) {
            // Reversed so the album's last cursor row comes first. Example: counts 3 and 2, second
            // album: indx 3, length 2, so position 0 gets mThumbPaths[4] and position 1 gets
            // mThumbPaths[3].
            mCurrentThumbPaths[i] = mThumbPaths[indx + length - i - 1];
        }

        // The adapter registers itself as the grid's scroll listener, replacing the previous
        // adapter's.
        PhotoWallAdapter gridViewAdapter = new PhotoWallAdapter(this, R.layout.thumb, mCurrentThumbPaths, mGridView);
        mGridView.setAdapter(gridViewAdapter);
        if (oldAlbumName.equals(mCurrentAlbumName))
            gridViewAdapter.notifyDataSetChanged();
        else
            gridViewAdapter.notifyDataSetInvalidated();
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String path = mCurrentThumbPaths[position];
                    Intent intent = new Intent(SystemAlbumActivity.this, PictureEditActivity.class);
                    intent.putExtra("ImagePath", path);
                    // REORDER_TO_FRONT brings an existing editor instance forward instead of
                    // stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    SystemAlbumActivity.this.startActivity(intent);
                    // Marks the cache for clearing when this activity stops behind the editor.
                    isClear = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Returns to MainActivity and finishes, so onStop sees isFinishing and clears the cache;
     * onKeyDown does the same for the back key.
     */
    View.OnClickListener backOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SystemAlbumActivity.this.startActivity(new Intent(SystemAlbumActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            SystemAlbumActivity.this.finish();
        }
    };

    View.OnClickListener changeAlbumOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Toggles the album list; GONE means it is hidden.
            if (mListView.getVisibility() == View.GONE) {
                showList();
            } else {
                hideListView();
            }
        }
    };


    class AlbumListAdapter extends SimpleAdapter {
        public AlbumListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
                                int[] to) {
            super(context, data, resource, from, to);
        }

        /**
         * SimpleAdapter calls this for an ImageView target bound to a String, here the album's
         * first image path. On a cache miss the thumbnail is decoded synchronously on the UI
         * thread, using the cell width for both sides; a null result leaves the view without a
         * bitmap.
         */
        @Override
        public void setViewImage(ImageView v, String value) {

            Bitmap bm = getBitmapFormMemoryCache(value);
            if (bm == null) {
                bm = MediaUtil.loadThumb(value, mGridViewItemWidth
                        , mGridViewItemWidth);
                if (bm != null)
                    addBitmapToMemoryCache(value, bm);
            }
            v.setImageBitmap(bm);

        }
    }

    /**
     * Binds cached thumbnails at once and queues the rest for background decoding when the grid
     * stops scrolling.
     */
    class PhotoWallAdapter extends ArrayAdapter<String> implements AbsListView.OnScrollListener {
        private GridView mPhotoWall;
        /**
         * Tasks started but not yet posted; each removes itself in onPostExecute.
         */
        private Set<BitmapWorkerTask> taskCollection;
        /**
         * Visible range from the latest onScroll; tasks read it to skip cells that scrolled away.
         */
        private int mFirstVisibleItem;
        private int mVisibleItemCount;
        /**
         * Stays true until an onScroll queues at least one decode, because no idle scroll-state
         * change arrives before the user scrolls.
         */
        private boolean isFirstEnter = true;

        public PhotoWallAdapter(Context context, int resourseId, String[] objects, GridView photoWall) {
            super(context, resourseId, objects);
            mPhotoWall = photoWall;
            taskCollection = new HashSet<BitmapWorkerTask>();
            mPhotoWall.setOnScrollListener(this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.thumb, null);

            // Holders are kept per position, not per view, so iv is rebound to whichever ImageView
            // last displayed this position.
            ViewHolder viewHolder = mCurrentViewHoldersList[position];
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.path = mCurrentThumbPaths[position];
                viewHolder.position = position;
                mCurrentViewHoldersList[position] = viewHolder;
            }
            viewHolder.iv = (ImageView) convertView.findViewById(R.id.thumb_image);

            setImageView(viewHolder.path, viewHolder.iv, position);

            return convertView;
        }

        private void setImageView(String imagePath, ImageView iv, int position) {
            if (iv != null) {
                Bitmap bitmap = getBitmapFormMemoryCache(imagePath);
                if (bitmap != null) {
                    iv.setImageBitmap(bitmap);
                    iv.setTag(1);
                } else {
                    // The placeholder with tag -1 marks the cell as needing a load in loadBitmaps.
                    iv.setImageResource(R.drawable.background01);
                    iv.setTag(-1);
                    // Position 0 can be bound to more than one view, while a task updates only the
                    // holder's latest iv, so every such view is kept for onPostExecute.
                    if (position == 0) {
                        mGridViewZero.add(iv);
                    }
                }
            }

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Loads only once the grid settles, using the range saved by onScroll.
            if (scrollState == SCROLL_STATE_IDLE)
                loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            mFirstVisibleItem = firstVisibleItem;
            mVisibleItemCount = visibleItemCount;

            // Initial load; isFirstEnter stays set when everything visible was already cached and
            // k is 0.
            if (isFirstEnter && visibleItemCount > 0
                    && totalItemCount > 0)
                if (loadBitmaps(firstVisibleItem, visibleItemCount) > 0)
                    isFirstEnter = false;
        }

        /**
         * Returns how many cells were queued. A cell whose tag is below 0 gets its cached bitmap
         * at once or is tagged 0 and queued, so later calls skip a queued cell. The scan stops at
         * the album end.
         */
        private int loadBitmaps(int firstVisibleItem, int visibleItemCount) {
            int k = 0;
            try {
                ViewHolder[] items = new ViewHolder[visibleItemCount];
                for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
                    if (i < mCurrentThumbPaths.length) {
                        String imagePath = mCurrentThumbPaths[i];
                        ViewHolder viewHolder = mCurrentViewHoldersList[i];
                        if (viewHolder != null) {
                            if ((int) viewHolder.iv.getTag() < 0) {
                                Bitmap bitmap = getBitmapFormMemoryCache(imagePath);
                                if (bitmap == null) {
                                    items[k++] = viewHolder;
                                    viewHolder.iv.setTag(0);
                                } else {
                                    if (viewHolder.iv != null) {
                                        viewHolder.iv.setImageBitmap(bitmap);
                                        viewHolder.iv.setTag(1);
                                    }
                                }
                            }
                        }
                    } else
                        break;
                }
                if (k > 0) {
                    // Spread the pending thumbnails over tasks of at most three each
                    int perThreadNumber = 3;
                    // Ceiling division: 7 pending cells give (7 + 2) / 3 = 3 tasks.
                    int tasks = (k + perThreadNumber - 1) / perThreadNumber;
                    ViewHolder[][] arrays = new ViewHolder[tasks][];
                    for (int i = 0; i < tasks; i++)
                        arrays[i] = new ViewHolder[perThreadNumber];
                    // Round robin: cell i goes to task i % tasks at slot i / tasks. With k = 7,
                    // task 0 gets cells 0, 3 and 6, task 1 gets 1 and 4, task 2 gets 2 and 5;
                    // slots left null are skipped by the task.
                    for (int i = 0; i < k; i++) {
                        ViewHolder[] taskHolders = arrays[i % tasks];
                        if (items[i] != null) {
                            taskHolders[i / tasks] = items[i];
                        }
                    }
                    for (int i = 0; i < tasks; i++) {
                        BitmapWorkerTask task = new BitmapWorkerTask();
                        taskCollection.add(task);
                        // From Honeycomb on, execute runs tasks one after another, so the thread
                        // pool is requested to decode them in parallel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arrays[i]);
                        else
                            task.execute(arrays[i]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return k;
        }

        public void cancelAllTasks() {
            if (taskCollection != null) {
                for (BitmapWorkerTask task : taskCollection) {
                    // cancel(false) lets a running decode finish, and per AsyncTask a cancelled
                    // task gets onCancelled instead of onPostExecute, so nothing is drawn.
                    task.cancel(false);
                }
            }
        }

        /**
         * Decodes up to three cells off the UI thread and sets the results on it.
         */
        class BitmapWorkerTask extends AsyncTask<ViewHolder[], Void, Bitmap[]> {
            private ViewHolder mHolders[];

            @Override
            protected Bitmap[] doInBackground(ViewHolder[]... params) {
                // Kept for onPostExecute, which matches results to holders by index.
                mHolders = params[0];
                Bitmap[] bitmaps = new Bitmap[mHolders.length];
                for (int i = 0; i < mHolders.length; i++) {
                    // Cells that left the visible range since being queued are not decoded.
                    if (mHolders[i] != null && isPositionValid(mHolders[i])) {
                        Bitmap bitmap = decodeBitmap(mHolders[i].path);
                        if (bitmap != null) {
                            addBitmapToMemoryCache(mHolders[i].path, bitmap);
                            bitmaps[i] = bitmap;
                        }
                    }
                }
                return bitmaps;

            }

            /**
             * Compares against the range last recorded by onScroll; called on the worker thread
             * and on the UI thread.
             */
            boolean isPositionValid(ViewHolder holder) {
                if (holder.position >= mFirstVisibleItem
                        && holder.position < mFirstVisibleItem + mVisibleItemCount) {
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Bitmap[] value) {
                for (int i = 0; i < mHolders.length; i++) {
                    // A null result covers empty slots, skipped cells and failed decodes.
                    if (value[i] != null) {
                        // Checked again because the grid may have scrolled while decoding; a
                        // bitmap for a scrolled-out cell is only cached.
                        if (mHolders[i].iv != null && isPositionValid(mHolders[i])) {
                            mHolders[i].iv.setImageBitmap(value[i]);
                            mHolders[i].iv.setTag(1);

                            // Every extra view waiting on position 0 gets the same bitmap, then
                            // the set is emptied.
                            if (mHolders[i].position == 0) {
                                for (ImageView iv : mGridViewZero) {
                                    iv.setImageBitmap(value[i]);
                                    iv.setTag(1);
                                }
                                mGridViewZero.clear();
                            }

                        }
                    }
                }
                taskCollection.remove(this);
            }

            /**
             * Stores the result itself, so the addBitmapToMemoryCache call that follows finds the
             * key present and does nothing.
             */
            private Bitmap decodeBitmap(String path) {
                Bitmap bitmap = MediaUtil.loadThumb(path, mGridViewItemWidth
                        , mGridViewItemHeight);
                if (bitmap != null) {
                    mMemoryCache.put(path, bitmap);
                }
                return bitmap;
            }
        }

    }

    /**
     * Path and position are fixed when the holder is created; iv changes on each bind.
     */
    static class ViewHolder {
        String path;
        ImageView iv;
        int position;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same as the back button: bring MainActivity forward and finish; returning true consumes
        // the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
