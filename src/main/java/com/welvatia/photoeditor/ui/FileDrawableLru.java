/*
 * Caches drawables keyed by file in an LruCache that weighs entries by pixel memory rather than by
 * count. When an entry leaves the cache, its GIF or bitmap is recycled. getCacheDrawable hides
 * entries that are already recycled, so a null result tells the caller to decode the file again
 * and put it back.
 */
package com.welvatia.photoeditor.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;

public class FileDrawableLru<K extends File, V extends Drawable> extends LruCache<K, V> {

	public FileDrawableLru(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(K key, V value) {
		if(value instanceof GifDrawable){
			return ((GifDrawable)value).getFrameByteCount();
		}else{
			Bitmap bm = ((BitmapDrawable)value).getBitmap();
			if(bm!=null){
				// Weight is the bitmap's bytes, like a GIF's frame bytes, so a 100x50 ARGB bitmap
				// counts as 20000; a null bitmap still counts as 1.
				return bm.getRowBytes()*bm.getHeight();
			}else{
				return 1;
			}
		}
	}
	
	@Override
	protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
		// A null newValue means the entry was evicted or removed; when put replaces a value, the
		// old drawable is not recycled here.
		if(newValue==null && oldValue!=null){
			if(oldValue instanceof GifDrawable && !((GifDrawable)oldValue).isRecycled()){
				((GifDrawable)oldValue).recycle();
			}else if(oldValue instanceof BitmapDrawable){
				Bitmap bm = ((BitmapDrawable)oldValue).getBitmap();
				if(bm!=null && !bm.isRecycled())
					bm.recycle();
			}
		}
	}
	
	public Drawable getCacheDrawable(K file){
		Drawable d = get(file);
		// The empty statement keeps d only when its GIF or bitmap is still live; a miss or a
		// recycled drawable yields null.
		if(d!=null && ((d instanceof GifDrawable) && !((GifDrawable)d).isRecycled() || 
				(d instanceof BitmapDrawable) && ((BitmapDrawable)d).getBitmap() != null && !((BitmapDrawable)d).getBitmap().isRecycled()));
		else
		{
			d = null;
		}
		return d;
	}
	
	public void putCacheDrawable(K file, V drawable){
		put(file, drawable);
	}
}
