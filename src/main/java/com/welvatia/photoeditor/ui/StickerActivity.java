/*
 * Shows sticker packages as a list on the left and, on the right, a scrolling column with a row of
 * group buttons and a thumbnail grid for each package. The packages come from the application's
 * config and are stored in parallel arrays indexed by package position. The UI is built only after
 * the first layout, because cell sizes come from the measured width. A 300 ms poll notices when
 * scrolling has stopped, then loads images for rows that came into view and releases rows that
 * left it. Tapping a sticker returns its file with result code 6, downloading it first if it is
 * not stored yet.
 */
package com.welvatia.photoeditor.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.welvatia.photoeditor.PEApplication;
import com.welvatia.photoeditor.PEConfig;
import com.welvatia.photoeditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import util.FileRequest;
import util.ViewUtil;

public class StickerActivity extends AppCompatActivity implements
        AsyncLoadImageListViewAdapter.OnGetViewListener, MyScrollView.ScrollViewListener,
        AsyncLoadImageGridViewAdapter.OnInitListener {
    /**
     * Keys of each pkgListData row map, also passed to the list adapter as its "from" names.
     */
    static final String sListImg = "img";
    static final String sListText = "text";
    /**
     * Also fixes the row height: the grid width divided by 3, so cells are square.
     */
    static final int sGridViewsPerLine = 3;
    static final int sGridViewsSpacing = 10;
    static final int sGridViewsLessNumber = 9;//未展开时最多显示9个
    /**
     * The group-button area width is split into 5 equal slots, whatever the number of groups.
     */
    static final int sGrpNumbers = 5;//每行按钮宽度按5个组别计算

    private PEApplication mApp;
    private FrameLayout mCoverLayout;
    private FrameLayout mProgressBar;
    private ImageButton mBtnBack;
    private ListView mPkgListView;
    private MyScrollView mThumbList;
    private LinearLayout mThumbLayout;
    /**
     * Holds the package-list icons; it gets a much smaller share of memory than the grid cache
     * below.
     */
    private FileDrawableLru<File, Drawable> mListMemoryCache;
    private FileDrawableLru<File, Drawable> mMemoryCache;


    //下面是重要数据
    private RequestQueue mQueue;
    /**
     * One row per package that has a group map; its icon is the first sticker of the first group
     * iterated.
     */
    private ArrayList<HashMap<String, Object>> pkgListData;
    private ArrayList<Map.Entry<String, HashMap<String, JSONObject[]>>> mConfig;

    /**
     * Index of the group currently shown for each package, used by getThumbs, the height maths and
     * range lookups.
     */
    private int[] mCurrentGrpsPos;//每个包中当前的组别
    private boolean[] mIsAllShow;//每组中是否显示全部(超过9个)//开始默认显示9个
    /**
     * Title height plus rows times row height; the running sum of these serves as each package's
     * scroll offset.
     */
    private int[] mGrpsHeight;//每组的高度(随着行变多而变大)
    private int mTitleHeight;//每个选项高度(包含选项和组别)
    private int mGridViewHeight;//每个引擎的高度(无间距)
    private MyGridView[] mGridViews;//引擎组(可能很少)
    private AsyncLoadImageGridViewAdapter[] mAdapters;//引擎适配器组
    /**
     * The file a tap is waiting for. The response handler matches it by path, the timeout by
     * reference.
     */
    private File mDownloadingFile = null;//检查正在下载的文件

    private RadioButtonManager[] mBtnManager;
    private String[] mPkgListName;//包名列表
    private HashMap<String, HashMap<String, JSONObject[]>> mDetails;//详细引擎对象
    private HashMap<String, String[]> mGrpListName;//每个包的组别列表名称

    private Handler mLoopHandler;
    private Runnable mLoopRunnable;

    /**
     * Package highlighted in the list; OnGetView compares each row position with it.
     */
    private int mPkgSelectPos = 0;
    /**
     * Scroll position seen at the last poll tick; the poll treats an unchanged value as scrolling
     * having stopped.
     */
    private int mCurrentY = 0;
    /**
     * Scroll position where the current scroll began. The value -height-1 means idle. The starting
     * value -height lets the first poll load the initial viewport.
     */
    private int mOldY;

    private long mPreCheckScrollTime = System.currentTimeMillis();

    /**
     * Handed to the grid adapters through GetMore and GetBackground.
     */
    private BitmapDrawable mMore, mBackground;

    /**
     * Set in thumbListListener before showGrpUI runs, since the group buttons are sized from these
     * values.
     */
    private int mGrpBtnWidth;
    private int mGrpBtnHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker);
        mApp = (PEApplication) getApplication();
        // Kept one above the idle value so the first poll replays a scroll from -height to 0;
        // hiding ignores negative tops, and showing loads the band from 0 to the view height.
        mOldY = -mApp.getmHeight();
        mCoverLayout = (FrameLayout) findViewById(R.id.cover_layout);
        mProgressBar = (FrameLayout) findViewById(R.id.download_progress_bar);
        mBtnBack = (ImageButton) findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(backOnClick);
        mPkgListView = (ListView) findViewById(R.id.pkg_list);
        mThumbList = (MyScrollView) findViewById(R.id.thumb_list);
        mThumbLayout = (LinearLayout) findViewById(R.id.thumb_layout);

        mQueue = Volley.newRequestQueue(this);
        mApp = (PEApplication) getApplication();
        mMore = (BitmapDrawable) getResources().getDrawable(R.drawable.button04);
        mBackground = (BitmapDrawable) getResources().getDrawable(R.drawable.background01);

        mThumbList.setScrollViewListener(this);
        // Both listeners run once after layout; they need mPkgListName and other data that
        // loadConfig fills below, which happens before the first layout.
        mThumbList.getViewTreeObserver().addOnGlobalLayoutListener(thumbListListener);
        mPkgListView.getViewTreeObserver().addOnGlobalLayoutListener(pkgListListener);

        loadConfig();

        // Max available VM memory in bytes.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory());
        // Use 1/4th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 4;
        // For example, with a 256 MiB limit this grid cache gets 67108864 and the list cache gets
        // 268435456/36 = 7456540.
        mMemoryCache = new FileDrawableLru<File, Drawable>(cacheSize);

        final int listCacheSize = maxMemory / 36;
        mListMemoryCache = new FileDrawableLru<File, Drawable>(listCacheSize);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Caches are kept while the activity is only stopped and are emptied only when it is
        // really finishing.
        if (isFinishing()) {
            mMemoryCache.evictAll();
            mListMemoryCache.evictAll();
            System.gc();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scroll poll and the request queue's threads end with the activity.
        if (mLoopHandler != null) {
            mLoopHandler.removeCallbacks(mLoopRunnable);
        }
        mQueue.stop();
    }

    View.OnClickListener backOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * Removes itself first, so the title rows and grids are added to mThumbLayout only once. For
     * example, a width of 720 gives rows of 240.
     */
    ViewTreeObserver.OnGlobalLayoutListener thumbListListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            mThumbList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            int w = mThumbList.getMeasuredWidth();
            mGridViewHeight = w / sGridViewsPerLine;
            mTitleHeight = mApp.getRealHeight(getResources().getInteger(
                    R.integer.sticker_title_height));
            mGrpBtnWidth = mApp.getRealWidth(getResources().getInteger(
                    R.integer.sticker_right_center))
                    / sGrpNumbers;
            mGrpBtnHeight = mApp.getRealHeight(getResources()
                    .getInteger(R.integer.sticker_right_horizontal_view_height));
            for (int i = 0; i < mPkgListName.length; i++) {
                LinearLayout titleLayout = (LinearLayout) LayoutInflater.from(
                        StickerActivity.this).inflate(R.layout.sticker_title,
                        mThumbLayout, false);

                // Each package adds a title row, then its grid, so mThumbLayout alternates title
                // and grid.
                ViewUtil.changeViewHeight(titleLayout, mTitleHeight);
                mThumbLayout.addView(titleLayout);

                LinearLayout grpLayout = (LinearLayout) titleLayout
                        .findViewById(R.id.group_layout);

                showGrpUI(i, grpLayout);

                // A collapsed group of 7 gives min(9,7)=7 thumbs, (7+2)/3 = 3 rows, so 3*240 plus
                // the title height.
                mGrpsHeight[i] = computeGrpHeight(i, 0, mIsAllShow[i]);
                MyGridView gridView = new MyGridView(StickerActivity.this);
                gridView.setNumColumns(sGridViewsPerLine);
                gridView.setHorizontalSpacing(sGridViewsSpacing);
                gridView.setVerticalSpacing(sGridViewsSpacing);
                gridView.setStretchMode(MyGridView.STRETCH_COLUMN_WIDTH); // 设置拉伸方式

                mGridViews[i] = gridView;
                mThumbLayout.addView(gridView);
                // isForceRefresh is false here, so building the grids replays no scroll change.
                setGridViewsAdapter(i, 0, mIsAllShow[i], false);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, mGrpsHeight[i]);
                lp.topMargin = 10;
                gridView.setLayoutParams(lp);
                // The package index is read back from this tag in onItemClick, since one listener
                // class serves every grid.
                gridView.setTag(i);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        showCoverLayout();
                        int pkg = (Integer) parent.getTag();
                        AsyncLoadImageGridViewAdapter adp = (AsyncLoadImageGridViewAdapter) parent
                                .getAdapter();
                        int count = adp.getmMaxCount();
                        // On a collapsed grid, a tap on the adapter's last counted slot (or beyond
                        // it) expands the package to all its thumbs instead of picking a sticker.
                        if (count > 0 && position >= (count - 1)) {
                            mIsAllShow[pkg] = true;
                            showThumbs(pkg, mCurrentGrpsPos[pkg], true);
                        } else {
                            JSONObject[] jsonObjs = getThumbs(pkg,
                                    mCurrentGrpsPos[pkg]);
                            JSONObject obj = jsonObjs[position];
                            String imageFileName = PEConfig
                                    .getImageFileName(obj);
                            // The sticker name from PEConfig is looked up among the app's private
                            // files; if a file is already there, it is returned at once.
                            File file = getFileStreamPath(imageFileName);
                            if (!file.exists()) {
                                // A new File object is used so the timeout below can tell this tap
                                // apart from a later one for the same path.
                                final File downloading = new File(file.getAbsolutePath());
                                mDownloadingFile = downloading;
                                mProgressBar.setVisibility(View.VISIBLE);

                                // Gives the download 10 seconds. If it is still the awaited one
                                // and the bar is still up, the failure is reported and the
                                // awaited file is cleared, so a late response does nothing.
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mDownloadingFile == downloading && mProgressBar.getVisibility() == View.VISIBLE) {
                                            Toast.makeText(
                                                    StickerActivity.this,
                                                    StickerActivity.this.getResources()
                                                            .getString(R.string.download_fail), Toast.LENGTH_LONG).show();
                                            mProgressBar.setVisibility(View.GONE);
                                            mDownloadingFile = null;
                                        }
                                    }
                                }, 10000);

                                FileRequest req = new FileRequest(
                                        PEConfig.getImageURL(obj),
                                        new Response.Listener<File>() {

                                            @Override
                                            public void onResponse(
                                                    File response) {
                                                // A response whose path no longer matches the
                                                // awaited file is ignored, for example one that
                                                // arrives after the timeout cleared
                                                // mDownloadingFile.
                                                if (mDownloadingFile != null
                                                        && mDownloadingFile
                                                        .getAbsolutePath()
                                                        .equals(response
                                                                .getAbsolutePath())) {
                                                    mProgressBar
                                                            .setVisibility(View.GONE);
                                                    backToEditor(response);
                                                    mDownloadingFile = null;
                                                }
                                            }

                                        },
                                        new Response.ErrorListener() {

                                            @Override
                                            public void onErrorResponse(
                                                    VolleyError error) {
                                                // Errors are only logged. The bar stays up until the
                                                // 10-second timeout reports the failure.
                                                Log.e("TAG", error.getMessage(), error);
                                            }
                                        }, file);
                                mQueue.add(req);
                            } else {
                                backToEditor(file);
                            }
                        }
                    }
                });
            }
            // Starts only after the grids exist, because showGridChange reads their adapters and
            // heights.
            mLoopHandler = new Handler();
            mLoopRunnable = new Runnable() {

                @Override
                public void run() {
                    // Reschedules itself before doing any work, so it keeps running every 300 ms
                    // until onDestroy removes it.
                    mLoopHandler.postDelayed(this, 300);
                    // A scroll is in progress (start position recorded) and the position has not
                    // moved since the last tick, so the whole move is replayed once and the state
                    // goes back to idle.
                    if (mOldY >= -mApp.getmHeight()
                            && mThumbList.getScrollY() == mCurrentY) {
                        showGridChange(mOldY, mCurrentY);
                        mOldY = -mApp.getmHeight() - 1;
                    } else {
                        mCurrentY = mThumbList.getScrollY();
                    }
                }
            };
            mLoopHandler.postDelayed(mLoopRunnable, 200);
        }
    };

    /**
     * Puts the chosen File into the launching intent under "CompFile" and finishes with result
     * code 6.
     */
    private void backToEditor(File file) {
        Intent i = getIntent();
        i.putExtra("CompFile", file);
        setResult(6, i);
        StickerActivity.this.finish();
    }

    ViewTreeObserver.OnGlobalLayoutListener pkgListListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            mPkgListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            String[] from = {sListImg, sListText};
            int[] to = {R.id.list_image, R.id.list_text};
            // Passes this activity as the OnGetViewListener, so each list row's background follows
            // mPkgSelectPos.
            mPkgListAdapter = new AsyncLoadImageListViewAdapter(
                    StickerActivity.this, mQueue, mPkgListView,
                    StickerActivity.this, pkgListData, R.layout.pkg_list, from,
                    to, mListMemoryCache);
            mPkgListView.setAdapter(mPkgListAdapter);
            mPkgListView.setSelection(0);
            mPkgListView
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int position, long id) {
                            Log.e("onItemSelected", position + "");
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            Log.e("onNothingSelected", "");
                        }
                    });
            mPkgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    showCoverLayout();
                    Log.e("onItemClick",
                            String.valueOf(pkgListData.get(position).get(sListText)));
                    // Tapping the package that is already selected does nothing. Otherwise the
                    // list highlight moves, the column scrolls to the sum of the earlier package
                    // heights, and the grid is rebuilt.
                    if (mPkgSelectPos != position) {
                        showPkg(position);
                        int y = getScrollOffset(position);
                        mThumbList.scrollTo(0, y);
                        showThumbs(position, mCurrentGrpsPos[position], mIsAllShow[position]);
                    }
                }
            });
        }
    };

    /**
     * Fills every per-package array from the application's config in config order. Only entries
     * with a group map fill their slots and add a list row.
     */
    private void loadConfig() {
        mConfig = mApp.getConfigComps();
        mDetails = new HashMap<String, HashMap<String, JSONObject[]>>();
        mPkgListName = new String[mConfig.size()];
        mGrpListName = new HashMap<String, String[]>();
        pkgListData = new ArrayList<HashMap<String, Object>>();

        mGrpsHeight = new int[mConfig.size()];
        mGridViews = new MyGridView[mConfig.size()];//(可能很多)
        mAdapters = new AsyncLoadImageGridViewAdapter[mConfig.size()];

        mCurrentGrpsPos = new int[mConfig.size()];//默认都是第一个
        mIsAllShow = new boolean[mConfig.size()];//默认都不显示所有//开始默认显示9个
        mBtnManager = new RadioButtonManager[mConfig.size()];
        for (int i = 0; i < mConfig.size(); i++) {
            String pkgName = mConfig.get(i).getKey();
            HashMap<String, JSONObject[]> grpsHashMap = mConfig.get(i).getValue();
            if (grpsHashMap != null) {
                mDetails.put(pkgName, grpsHashMap);
                mCurrentGrpsPos[i] = 0;
                mIsAllShow[i] = false;
                mPkgListName[i] = pkgName;
                mBtnManager[i] = new RadioButtonManager();

                String[] itemNames = new String[grpsHashMap.size()];

                HashMap<String, Object> item = new HashMap<String, Object>();

                // Group order is the HashMap iteration order; it fixes the index that the buttons,
                // mCurrentGrpsPos and getThumbs share.
                Iterator<Map.Entry<String, JSONObject[]>> it = grpsHashMap.entrySet().iterator();
                int index = 0;
                while (it.hasNext()) {
                    Map.Entry<String, JSONObject[]> pairs = it.next();
                    String grpName = pairs.getKey();
                    itemNames[index] = grpName;

                    JSONObject[] list = pairs.getValue();
                    // The icon is set only if the first group has stickers; otherwise the row map
                    // stays empty.
                    if (index == 0 && list.length > 0) {
                        item.put(sListImg, list[0]);//用作列表的图标
                        item.put(sListText, pkgName);
                    }
                    index++;
                }
                pkgListData.add(item);
                mGrpListName.put(pkgName, itemNames);
            }
        }
    }

    /**
     * Records the height change in mDiffHeight before storing the new height. Expanding a 20-thumb
     * group with 240-pixel rows goes from 3 rows to 7, so the difference is -960.
     */
    private void showThumbs(int pkgPos, int grpPos, boolean isAll) {
        int grpHeight = computeGrpHeight(pkgPos, grpPos, isAll);
        mDiffHeight = mGrpsHeight[pkgPos] - grpHeight;
        mGrpsHeight[pkgPos] = grpHeight;
        GridView gridView = mGridViews[pkgPos];
        ViewUtil.changeViewHeight(gridView, mGrpsHeight[pkgPos]);

        setGridViewsAdapter(pkgPos, grpPos, isAll, true);
    }

    /**
     * For example, heights 500, 800 and 620 give an offset of 1300 for package 2.
     */
    private int getScrollOffset(int pkgPos) {
        int y = 0;
        for (int i = 0; i < pkgPos; i++) {
            y += mGrpsHeight[i];
        }
        return y;
    }

    private AsyncLoadImageListViewAdapter mPkgListAdapter;

    private void showPkg(int pkgPos) {
        if (mPkgSelectPos != pkgPos) {
            mPkgSelectPos = pkgPos;
            // Rebuilding the rows calls OnGetView again, which repaints the highlight on the new
            // package.
            mPkgListAdapter.notifyDataSetChanged();
        }

    }

    View.OnClickListener grpBtnOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showCoverLayout();
            // The tag is the (package, group) pair set in showGrpUI.
            Pair<Integer, Integer> pkgAndGrp = (Pair<Integer, Integer>) v
                    .getTag();
            int pkgPos = pkgAndGrp.first;
            int grpPos = pkgAndGrp.second;
            // Reselecting the current group is ignored. Switching groups collapses the grid again.
            // mCurrentGrpsPos is updated before showThumbs, so range lookups made during that
            // refresh see the new group for this package.
            if (mCurrentGrpsPos[pkgPos] != grpPos) {
                mIsAllShow[pkgPos] = false;
                mCurrentGrpsPos[pkgPos] = grpPos;
                showThumbs(pkgPos, grpPos, mIsAllShow[pkgPos]);
                mBtnManager[pkgPos].select(v);
            }
        }
    };

    /**
     * Blocks taps for one second. Each call posts its own hide, so if calls overlap, the earlier
     * timer hides the overlay sooner.
     */
    private void showCoverLayout() {
        mCoverLayout.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mCoverLayout.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Rebuilds one button per group in the stored order, each tagged with (package, group) and
     * registered with that package's button manager; the button at the current group index is
     * selected.
     */
    private Button showGrpUI(int pkgPos, LinearLayout groupLayout) {
        String[] grps = mGrpListName.get(mPkgListName[pkgPos]);
        groupLayout.removeAllViews();
        Button selected = null;
        RadioButtonManager manager = mBtnManager[pkgPos];
        for (int i = 0; i < grps.length; i++) {
            String grpName = grps[i];
            Button btn = new Button(StickerActivity.this);
            btn.setText(grpName);
            btn.setTextSize(10);
            btn.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mGrpBtnWidth, mGrpBtnHeight);
            btn.setLayoutParams(lp);
            btn.setTag(new Pair<Integer, Integer>(pkgPos, i));
            btn.setBackgroundResource(R.drawable.button01_u);
            groupLayout.addView(btn);
            manager.addButton(btn, R.drawable.button01_u,
                    R.drawable.button01_d, getResources().getColor(R.color.black),
                    getResources().getColor(R.color.red)
            );
            btn.setOnClickListener(grpBtnOnClick);
            if (i == mCurrentGrpsPos[pkgPos]) {
                selected = btn;
            }
        }
        manager.select(selected);
        return selected;
    }

    /**
     * A null view is skipped; otherwise the selected package gets button03_d and the others get
     * button03_u.
     */
    private void showPkgSelectedUI(View view, boolean isSelect) {
        if (view != null) {
            view.setBackgroundDrawable(isSelect ? getResources().getDrawable(
                    R.drawable.button03_d) : getResources().getDrawable(
                    R.drawable.button03_u));

        }
    }

    private int computeGrpHeight(int pkgPos, int grpPos, boolean isAll) {
        int thumbsNumber = getThumbsNumber(pkgPos, grpPos, isAll);
        // Rounds up to whole rows: 9 thumbs give 3 rows, 10 give 4.
        int lines = ((thumbsNumber + sGridViewsPerLine - 1) / sGridViewsPerLine);
        return mGridViewHeight * lines + mTitleHeight;
    }

    private int getThumbsNumber(int pkgPos, int grpPos, boolean isAll) {
        JSONObject[] list = getThumbs(pkgPos, grpPos);
        // Collapsed groups show at most 9 thumbs; expanded groups show all of them.
        return isAll ? list.length : Math.min(sGridViewsLessNumber, list.length);
    }

    /**
     * Written by showThumbs and read by the forced refresh in setGridViewsAdapter; it stays 0
     * until a refresh happens.
     */
    int mDiffHeight = 0;

    /**
     * Clears the package's previous adapter and installs a new one with square cells of row height
     * minus spacing, for example 240-10 = 230.
     */
    private void setGridViewsAdapter(int pkgPos, int grpPos, boolean isAll, boolean isForceRefresh) {
        MyGridView gridView = mGridViews[pkgPos];
        JSONObject[] list = getThumbs(pkgPos, grpPos);

        if (mAdapters[pkgPos] != null) {
            mAdapters[pkgPos].clear();
        }
        // -1 is passed as the count when every thumb is shown; otherwise the capped number is
        // passed.
        int count = isAll ? -1 : getThumbsNumber(pkgPos, grpPos, isAll);
        AsyncLoadImageGridViewAdapter adapter = new AsyncLoadImageGridViewAdapter(
                StickerActivity.this, gridView, mQueue, list,
                StickerActivity.this, mGridViewHeight - sGridViewsSpacing,
                mGridViewHeight - sGridViewsSpacing, count, false/*isFreeSize*/,
                mMemoryCache);
        mAdapters[pkgPos] = adapter;
        gridView.setAdapter(adapter);
        adapter.setIsForceRefresh(isForceRefresh);
        adapter.notifyDataSetChanged();
        if (isForceRefresh) {
            Log.e("mDiffHeight", "mDiffHeight : " + mDiffHeight);
            // Replays the height change as a scroll ending at the current position, e.g. a grid
            // 300 shorter moves the rows below it up, as a move from y-300 to y does.
            showGridChange(mCurrentY - mDiffHeight, mCurrentY);
        }
    }

    /**
     * Resolves the package and group indexes to names, then to that group's stickers in mDetails.
     */
    private JSONObject[] getThumbs(int pkgPos, int grpPos) {
        String pkgName = mPkgListName[pkgPos];
        String grpName = mGrpListName.get(pkgName)[grpPos];
        return mDetails.get(pkgName).get(grpName);
    }

    @Override
    public void OnGetView(int position, View view) {
        showPkgSelectedUI(view, position == mPkgSelectPos);
    }

    /**
     * Records the start of a scroll only while idle, so one gesture keeps its first starting
     * position until the poll replays it.
     */
    @Override
    public void onScrollChanged(MyScrollView scrollView, int x, int y,
                                int oldx, int oldy) {
        Log.e("dsadsad", y + " " + mOldY);
        if (mOldY == -mApp.getmHeight() - 1) {
            mOldY = oldy;
        }
    }

    /**
     * Computes the band that left the viewport and the band that entered it. With a height of 1000
     * and a move from 0 to 300: hide 0..300, show 1000..1300. With a jump from 0 to 2500: hide
     * 0..1000, show 2500..3500.
     */
    private void showGridChange(int oldy, int y) {
        if (oldy != y) {
            int height = mThumbList.getHeight();
            int[] hide = new int[2];
            int[] show = new int[2];
            if (oldy < y) {//往下拉,上隐藏,下显示
                hide[0] = oldy;
                hide[1] = Math.min(y, oldy + height);

                show[0] = Math.max(y, oldy + height);
                show[1] = y + height;

            } else {//往上拉,下隐藏,上显示
                // Moving up from 1300 to 1000 with a height of 1000 shows 1000..1300 and hides
                // 2000..2300.
                show[0] = y;
                show[1] = Math.min(oldy, y + height);

                hide[0] = Math.max(oldy, y + height);
                hide[1] = oldy + height;
            }
            hidePictures(hide[0], hide[1]);
            showPictures(show[0], show[1]);
        }
    }

    /**
     * Each entry is (package, first index, end index); the adapter gets the start and a count of
     * end minus start.
     */
    private void showPictures(int top, int bottom) {
        ArrayList<int[]> pos = getGridViewPostionByScope(top, bottom, true);
        for (int i = 0; i < pos.size(); i++) {
            int[] t = pos.get(i);
            int pkgPos = t[0];
            int start = t[1];
            int end = t[2];
            mAdapters[pkgPos].loadPictures(start, end - start);
            Log.e("showList", pkgPos + " " + start + " " + end);
        }
    }

    private void hidePictures(int top, int bottom) {
        ArrayList<int[]> pos = getGridViewPostionByScope(top, bottom, false);
        for (int i = 0; i < pos.size(); i++) {
            int[] t = pos.get(i);
            int pkgPos = t[0];
            int start = t[1];
            int end = t[2];
            mAdapters[pkgPos].releasePictures(start, end - start);
            Log.e("hideList", pkgPos + " " + start + " " + end);
        }
    }

    /**
     * Turns a vertical band into thumb index ranges for each package it crosses. A negative top or
     * bottom gives an empty list.
     */
    private ArrayList<int[]> getGridViewPostionByScope(int top, int bottom, boolean showOperator) {
        ArrayList<int[]> ret = new ArrayList<int[]>();
        if (top >= 0 && bottom >= 0) {
            int[] topGrp = getGridViewPostionByPoint(top, true, showOperator);
            int[] bottomGrp = getGridViewPostionByPoint(bottom, false, showOperator);
            // A window reaching past the end covers the packages up to the end of the last one;
            // a window wholly past the end covers nothing.
            if (bottomGrp[0] < 0) bottomGrp[0] = mGrpsHeight.length - 1;
            // If top lies past the last package, topGrp[0] is -1 and the loop does not run.
            for (int i = topGrp[0]; topGrp[0] >= 0 && i < bottomGrp[0] + 1; i++) {
                int start = 0;
                int end = getThumbsNumber(i, mCurrentGrpsPos[i], mIsAllShow[i]);
                if (i == topGrp[0]) start = topGrp[1];
                // A bottom found inside a package ends the range there; otherwise the package's
                // whole visible count is used.
                if (i == bottomGrp[0] && bottomGrp[1] >= 0) end = bottomGrp[1];
                int[] t = new int[]{
                        i, start, end
                };
                ret.add(t);
            }
        }
        return ret;
    }

    //因为显示范围会和(根据显示程度而有所修改)Grid对应,所以有显示和隐藏
    private int[] getGridViewPostionByPoint(int y, boolean byTop, boolean showOperator) {
        // Finds the first package whose cumulative bottom reaches y. It subtracts that package's
        // top and the title height, clamps at 0, and turns the offset into a row index times 3. If
        // no package reaches y, it returns -1, -1.
        int[] holder = new int[]{
                -1, -1
        };
        int dist = 0;
        for (int i = 0; i < mGrpsHeight.length; i++) {
            dist += mGrpsHeight[i];
            int gridViewPos;
            if (dist >= y) {
                holder[0] = i;
                gridViewPos = y - (dist - mGrpsHeight[i]) - mTitleHeight;
                gridViewPos = Math.max(0, gridViewPos);
                // Showing rounds outward and hiding rounds inward. With rows of 240 and an offset
                // of 500: a show top gives 2*3 = 6 and a show bottom gives 740/240 = 3, so 9; for
                // hiding it is the reverse, so only rows wholly out of view are released.
                if (showOperator) {
                    if (byTop) {
                        holder[1] = (gridViewPos) / mGridViewHeight * sGridViewsPerLine;
                    } else {
                        holder[1] = (mGridViewHeight + gridViewPos) / mGridViewHeight * sGridViewsPerLine;
                    }
                } else {
                    if (byTop) {
                        holder[1] = (mGridViewHeight + gridViewPos) / mGridViewHeight * sGridViewsPerLine;
                    } else {
                        holder[1] = (gridViewPos) / mGridViewHeight * sGridViewsPerLine;
                    }
                }
                break;
            }
        }
        return holder;

    }

    @Override
    public void OnInit(AsyncLoadImageGridViewAdapter adapter) {
        // Only the adapter in the last slot starts the first load, which covers the band from 0 to
        // the scroll view's height.
        if (adapter == mAdapters[mAdapters.length - 1]) {
            showPictures(0, mThumbList.getHeight());
        }
    }

    @Override
    public Drawable GetMore() {
        // The button04 drawable decoded once in onCreate and shared by every grid adapter.
        return mMore;
    }

    @Override
    public Drawable GetBackground() {
        return mBackground;
    }
}
