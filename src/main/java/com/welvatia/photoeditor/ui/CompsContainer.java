/*
 * Hosts stickers (CompLayout views) on the editing canvas, tracks the one focused sticker and acts
 * as their OnCallbackListener. addComp inflates, attaches and initialises a sticker, then focuses
 * it; focus requests come back through onSetFocus into setCurrentComp. Touch dispatch lets the
 * focused sticker see every gesture, even one that starts outside it.
 */
package com.welvatia.photoeditor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.welvatia.photoeditor.PEConfig;
import com.welvatia.photoeditor.R;

import java.io.File;

public class CompsContainer extends RelativeLayout implements CompLayout.OnCallbackListener{
	private Context mContext;
	// 当前CompLayout
	private CompLayout mCompLayout;

	public CompsContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public CompsContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public CompsContainer(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * 添加图片
	 */
	public void addComp(String path, String attr, String tag) {
		// Added before init because init reads the parent's measured size and position; inflating
		// against this container without attaching supplies the layout params.
		CompLayout compLayout = (CompLayout) LayoutInflater.from(mContext).inflate(R.layout.fragment_comp, this, false);
		addView(compLayout);
		compLayout.init(this, path, attr, tag);
		setCurrentComp(compLayout);
	}

	/**
	 * 设置获得焦点的图片
	 * @param comp 图片对象
	 */
	public void setCurrentComp(CompLayout comp) {
		if (mCompLayout != comp) {
			if(mCompLayout != null) 
				mCompLayout.setFocus(false);
			// A sticker not yet initialised is recorded but not focused, since setFocus uses its
			// buttons.
			if(comp != null && comp.getmIsInit())
				comp.setFocus(true);
			mCompLayout = comp;
		}
	}

	/**
	 * 容器清空内存
	 */
	public void clear() {
		int count = getChildCount();
		for(int i = 0; i < count; i ++) {
			// Every child is cast to CompLayout, so only stickers may be added here.
			CompLayout comp = (CompLayout) getChildAt(i);
			comp.clearMemory();
		}
		removeAllViews();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result;
		if(mCompLayout == null) {
			result = super.dispatchTouchEvent(ev);
		} else {
			// The action is not masked, so pointer down/up events fall to the default branch.
			switch(ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					result = super.dispatchTouchEvent(ev);
					// If normal dispatch did not reach the focused sticker, its click flag is
					// still unset and it gets the event directly, e.g. a press outside it that
					// later lets it drop focus on release.
					if(mCompLayout != null && !mCompLayout.getClickDown()) {
						if(mCompLayout.dispatchTouchEvent(ev))
							result = true;
					}
					break;
				case MotionEvent.ACTION_UP:
					result = super.dispatchTouchEvent(ev);
					if(mCompLayout != null && !mCompLayout.getClickUp()) {
						if(mCompLayout.dispatchTouchEvent(ev))
							result = true;
					}
					break;
				default:
					// Moves and other events go only to the focused sticker.
					result = mCompLayout.dispatchTouchEvent(ev);
					break;
			}
		}
		return result;
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onSetFocus(CompLayout comp) {
		// Focusing a text sticker deletes the app-private file named after the last part of its
		// path.
		if(comp != null && comp.getmAttr() != null) {
			File file = new File(comp.getmPath());
			mContext.deleteFile(file.getName());
		}
		setCurrentComp(comp);
	}

	@Override
	public void onClickComp(CompLayout comp, String attr) {
		if(attr != null) {
			// Opens TextActivity for a result with the sticker's tag and attribute; mContext must
			// be an Activity for the cast below.
			Intent intent = new Intent(mContext, TextActivity.class);
			intent.putExtra("TextCompTag", (String) comp.getTag());
			intent.putExtra("TextViewAttr", attr);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			((Activity) mContext).startActivityForResult(intent, PEConfig.OpenTextEditor);
		}
	}
	
	@Override
	public void onDelete(CompLayout comp) {
		removeView(comp);
	}

}
