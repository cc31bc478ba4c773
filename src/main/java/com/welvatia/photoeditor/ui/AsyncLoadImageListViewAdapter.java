/*
 * Binds rows of key/value maps to inflated row layouts: each key in mFrom fills the view whose id
 * is at the same index in mTo, with text for TextViews and a thumbnail picture for GifImageViews.
 * Each row's thumbnail file is worked out once from the row's JSONObject, and pictures load
 * through a tag state kept on each image view: -1 means it needs loading, 0 means a load is
 * running, and 1 means the picture is shown. For an AbsListView, loading runs for the visible
 * window when scrolling stops, with one extra pass on first entry; for other adapter views, each
 * getView call loads its own row. Files that are missing are downloaded with Volley first, then
 * decoded off the UI thread by WorkerTask, which places the drawable and sets the tag to 1. Row 0
 * is special: several image views may show it at once, so they are tracked in mZeroViews, and a
 * row-0 GIF is opened once per view and never cached.
 */
package com.welvatia.photoeditor.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvatia.photoeditor.PEConfig;
import com.welvatia.photoeditor.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import util.FileRequest;
import util.FileUtil;
import util.MediaUtil;

public class AsyncLoadImageListViewAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener {

	private Context mContext;
	private RequestQueue mQueue;
	private AdapterView<ListAdapter> mAbsListView;
	private List<? extends Map<String, ?>> mData;
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
	private int mFirstVisibleItem = 0;
	private int mVisibleItemCount = 0;
	private OnGetViewListener mListener;
	private FileDrawableLru<File, Drawable> mCache;
	/**
	 * True when mAbsListView is an AbsListView, so loading is driven by scroll events; otherwise
	 * getView starts each row's load.
	 */
	private boolean isBatch;
	/**
	 * Thumbnail file for each row, held in the app's private files directory; the array is indexed
	 * by row position, like mRootViews and mViews.
	 */
	private File[] mFiles;
	private View[] mRootViews;
	/**
	 * Last image view bound to each row; its tag holds that row's load state (-1, 0 or 1).
	 */
	private GifImageView[] mViews;
	/**
	 * Set to false once the first onScroll pass has started at least one load.
	 */
	private boolean isFirstEnter = true;
	private Object mTag;
	/**
	 * Running decode tasks, so clearTasks can cancel them; each task removes itself in
	 * onPostExecute.
	 */
	private Set<WorkerTask> mTasks = new HashSet<WorkerTask>();
	/**
	 * Image views bound to row 0 that still wait for its picture; readSource makes one GIF per
	 * entry.
	 */
	HashSet<GifImageView> mZeroViews = new HashSet<GifImageView>();

	public AsyncLoadImageListViewAdapter(Context context, RequestQueue queue,
			AdapterView<ListAdapter> listView, OnGetViewListener listener,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, FileDrawableLru<File, Drawable> cache) {
		super();
		this.mContext = context;
		this.mQueue = queue;
		this.mAbsListView = listView;
		this.mData = data;
		this.mResource = resource;
		this.mFrom = from;
		this.mTo = to;
		mListener = listener;
		mCache = cache;
		if (mAbsListView instanceof AbsListView) {
			((AbsListView) mAbsListView).setOnScrollListener(this);
			isBatch = true;
		} else {
			isBatch = false;
		}
		// These arrays are sized once, from the data as it is at construction.
		mRootViews = new View[mData.size()];
		mViews = new GifImageView[mData.size()];
		mFiles = new File[mData.size()];
		for (int i = 0; i < mData.size(); i++) {
			JSONObject object = getJSONObjectByPosition(i);
			String f = PEConfig.getThumbFileName(object);
			mFiles[i] = context.getFileStreamPath(f);
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Map<String, ?> getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The parent is not attached here; layout params are set just below or come from the
			// adapter view.
			convertView = LayoutInflater.from(mContext).inflate(mResource,
					mAbsListView, false);
			
			if(mResource == R.layout.pkg_list){
				// pkg_list rows keep a 140:180 width-to-height ratio, e.g. a parent 280 px wide
				// gives rows 360 px high.
				final AbsListView.LayoutParams lp = new AbsListView.LayoutParams( parent.getWidth(),  parent.getWidth() * 180 / 140 );
				convertView.setLayoutParams(lp);
			}
		}
		// WorkerTask checks this root's tag in non-batch mode to see whether the row is still on
		// screen.
		mRootViews[position] = convertView;
		// The root's tag is the row it is bound to; when it already matches, rebinding is skipped.
		if (convertView.getTag() == null
				|| (Integer) convertView.getTag() != position) {
			for (int i = 0; i < mTo.length; i++) {
				View v = convertView.findViewById(mTo[i]);
				if (v instanceof TextView) {
					((TextView) v).setText((String) mData.get(position).get(
							mFrom[i]));
				} else if (v instanceof GifImageView) {
					GifImageView gif = (GifImageView) v;
					// The view last showed row 0, whose GIF is never cached, so it is recycled
					// before reuse.
					if (convertView.getTag() != null
							&& (Integer) convertView.getTag() == 0
							&& gif.getDrawable() instanceof GifDrawable) {
						MediaUtil.recycleImageView(gif);

					}
					Drawable d = getCacheDrawable(mFiles[position]);
					if (position == 0) {
						// A row-0 bitmap gets its own copy from the shared constant state; a row-0
						// GIF is opened again for each waiting view.
						if (d != null && !(d instanceof GifDrawable)) {
							gif.setImageDrawable(d.getConstantState()
									.newDrawable());

							gif.setTag(1);
						} else {
							gif.setTag(-1);
							mZeroViews.add(gif);
						}
					} else {
						// A view that showed row 0 no longer waits for row 0's picture.
						mZeroViews.remove(gif);
						if (d != null) {

							gif.setImageDrawable(d);
							gif.setTag(1);
						} else {
							gif.setTag(-1);
						}
					}

					mViews[position] = gif;
				}
			}
			convertView.setTag(position);
		}
		if (mListener != null) {
			mListener.OnGetView(position, convertView);
		}
		if (!isBatch) {
			loadPictures(position, 1);
		}
		
		return convertView;
	}

	public interface OnGetViewListener {
		public void OnGetView(int position, View view);
	}

	/**
	 * Cancels every tracked decode task with interrupt, then forgets them.
	 */
	public void clearTasks() {
		Iterator<WorkerTask> iterator = mTasks.iterator();
		while (iterator.hasNext()) {
			iterator.next().cancel(true);
		}
		mTasks.clear();
	}

	public Object getTag() {
		return mTag;
	}

	public void setmTag(Object tag) {
		this.mTag = tag;
	}

	/**
	 * With no cache, every lookup misses and every picture is read from its file.
	 */
	private Drawable getCacheDrawable(File file) {
		return mCache == null ? null : mCache.getCacheDrawable(file);
	}

	private void putCacheDrawable(File file, Drawable drawable) {
		if (mCache != null) {
			mCache.put(file, drawable);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		switch (scrollState) {

		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {

			// Loads only once scrolling stops; fling and touch scrolling start no work.
			loadPictures(mFirstVisibleItem, mVisibleItemCount);
		}
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {

		}
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {

		}
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.mFirstVisibleItem = firstVisibleItem;
		this.mVisibleItemCount = visibleItemCount;
		// 下载的任务应该由onScrollStateChanged里调用，但首次进入程序时onScrollStateChanged并不会调用，
		// 因此在这里为首次进入程序开启下载任务。
		if (isFirstEnter && visibleItemCount > 0 && totalItemCount > 0) {
			if (loadPictures(mFirstVisibleItem, mVisibleItemCount) > 0) {
				isFirstEnter = false;
			}
		}
	}

	/**
	 * Returns the first JSONObject value found under the mFrom keys, or null if there is none.
	 */
	private JSONObject getJSONObjectByPosition(int position) {
		for (int j = 0; j < mFrom.length; j++) {
			Object temp = getItem(position).get(mFrom[j]);
			if (temp instanceof JSONObject) {
				return (JSONObject) temp;
			}

		}
		return null;
	}

	/**
	 * Matches by file name only and returns the first match, or -1 when no row uses that name.
	 */
	private int getPositionByFile(File file) {
		for (int i = 0; i < mFiles.length; i++) {
			if (file.getName().equals(mFiles[i].getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns how many loads were started, including any started before an exception stopped the
	 * loop.
	 */
	private int loadPictures(int firstVisibleItem, int visibleItemCount) {
		int loadCount = 0;
		try {
			// The window is clipped to the data, e.g. first=8, count=5 with 10 rows visits rows 8
			// and 9.
			for (int i = firstVisibleItem; i < firstVisibleItem
					+ visibleItemCount && i < mData.size(); i++) {
				Log.e("--", i + " " + mAbsListView.getHeight());
				GifImageView view = mViews[i];
				// Skips unbound views and views already loading (0) or loaded (1); only -1 starts
				// a load.
				if (view == null || view.getTag() == null
						|| (Integer) view.getTag() >= 0) {
					continue;
				}
				// Every view waiting for row 0 is marked as loading, because one task fills all of
				// them.
				if (i == 0) {
					for (GifImageView g : mZeroViews) {
						g.setTag(0);
					}
				} else {
					view.setTag(0);
				}

				File file = mFiles[i];
				// The download writes to the row's file, and the listener then finds the row again
				// by that file's name.
				if (!file.exists()) {

					FileRequest request = new FileRequest(
							PEConfig.getThumbURL(getJSONObjectByPosition(i)),
							new Response.Listener<File>() {

								@Override
								public void onResponse(File response) {
									int position = getPositionByFile(response);
									WorkerTask task = new WorkerTask();
									mTasks.add(task);
									task.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											position);
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									Log.e("TAG", error.getMessage(), error);
									// The row needs loading again, so a later pass retries it.
									view.setTag(-1);
								}
							}, file);
					mQueue.add(request);
				} else {
					WorkerTask task = new WorkerTask();
					mTasks.add(task);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i);
				}
				loadCount++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loadCount;
	}

	/**
	 * Returns one drawable per waiting view for a row-0 GIF; otherwise returns a single cached or
	 * decoded drawable, which may be null.
	 */
	private Drawable[] readSource(int position) {
		Drawable[] result;
		File file = mFiles[position];
		if (position == 0 && FileUtil.getFileSuffix(file).equals("gif")) {
			// A GIF that fails to open leaves a null entry, and its view stays in mZeroViews.
			GifDrawable[] gifs = new GifDrawable[mZeroViews.size()];
			result = gifs;
			for (int i = 0; i < result.length; i++) {
				GifDrawable d = null;
				try {
					d = new GifDrawable(file);
					gifs[i] = d;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			Drawable[] drawables = new Drawable[1];
			Drawable d = getCacheDrawable(file);
			if (d != null) {
				drawables[0] = d;
			} else {
				if (file.exists()) {
					// The type is chosen by the file suffix: "gif" opens a GifDrawable, and
					// anything else is decoded as a bitmap.
					if (FileUtil.getFileSuffix(file).equals("gif")) {
						try {
							d = new GifDrawable(file);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						d = new BitmapDrawable(mContext.getResources(),
								file.getAbsolutePath());
					}
				}
				if (d != null && !(d instanceof GifDrawable && position == 0)) {// 第一个GIF图片不做缓存
					putCacheDrawable(file, d);
				}
				drawables[0] = d;
			}
			result = drawables;
		}
		return result;
	}

	class WorkerTask extends AsyncTask<Integer, Void, Drawable[]> {
		int mPosition;

		/**
		 * In batch mode, a row is valid while it is inside the last scroll window, e.g. first=5,
		 * count=4 accepts rows 5 to 8; otherwise the row's root must still carry this position as
		 * its tag.
		 */
		boolean isPositionValid() {
			boolean isVisible = true;
			if (isBatch) {
				isVisible = (mPosition >= mFirstVisibleItem && mPosition < (mFirstVisibleItem + mVisibleItemCount));
			} else {
				View root = mRootViews[mPosition];
				isVisible = root != null && (Integer) root.getTag() == mPosition;
			}
			return isVisible;
		}

		@Override
		protected Drawable[] doInBackground(Integer... params) {
			mPosition = params[0];
			// A row that has scrolled away yields null, so onPostExecute resets its view to -1 for
			// a later retry.
			return !isPositionValid() ? null : readSource(mPosition);
		}

		@Override
		protected void onPostExecute(Drawable[] results) {
			if (results != null && results[0] != null) {
				if (mPosition == 0) {
					Iterator<GifImageView> iterator = mZeroViews.iterator();
					ArrayList<GifImageView> removelist = new ArrayList<GifImageView>();
					if (results[0] instanceof GifDrawable) {
						int i = 0;
						while (iterator.hasNext()) {
							GifImageView g = iterator.next();
							// GIFs are paired with views in set iteration order; views given no
							// drawable stay waiting.
							if (results.length > i && results[i] != null) {
								g.setImageDrawable(results[i]);
								removelist.add(g);
							}
							i++;
						}
					} else {
						while (iterator.hasNext()) {
							GifImageView g = iterator.next();
							setDrawable(
									mPosition,
									results[0].getConstantState()
											.newDrawable(), g);
							removelist.add(g);
						}
					}
					// Views are removed after the loop, so the set is not changed while it is
					// being iterated.
					for (int i = 0; i < removelist.size(); i++) {
						mZeroViews.remove(removelist.get(i));
					}
				} else {
					// Rows other than 0 go only to the view last bound to them in getView.
					setDrawable(mPosition, results[0], mViews[mPosition]);
				}

				mTasks.remove(this);
				this.cancel(true);
			}else{
				// A row left unloaded needs loading again, so a later pass retries it.
				if ((Integer) mViews[mPosition].getTag() == 0) {
					mViews[mPosition].setTag(-1);
				}
				mTasks.remove(this);
				this.cancel(true);
			}
		}

		private void setDrawable(int position, Drawable d, GifImageView v) {
			v.setImageDrawable(d);
			v.setTag(1);
		}
	}
}
