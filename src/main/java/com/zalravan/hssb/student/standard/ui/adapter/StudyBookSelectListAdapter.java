/*
 * Feeds a ListView with StudyBookSelectListItem rows and keeps one view per position in mViewList.
 * Scrolling back to a position therefore returns the same row object rather than the recycled one.
 * Each returned row gets the current item info and the shared book click listener.
 */
package com.zalravan.hssb.student.standard.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalravan.hssb.student.standard.ui.data.StudyBookSelectListItem;

import java.util.ArrayList;

public class StudyBookSelectListAdapter extends BaseAdapter {
	private Context mContext = null;
	private ArrayList<StudyBookSelectListItem.ItemInfo> mItemInfoList = null;
	private StudyBookSelectListItem.OnBookItemClickListener mItemClickListener = null;
	/**
	 * Index-aligned with positions; a slot holds null until a row for that position is created.
	 */
	private ArrayList<View> mViewList = new ArrayList<View>();
	
	public StudyBookSelectListAdapter(Context context, StudyBookSelectListItem.OnBookItemClickListener clickListener,
			ArrayList<StudyBookSelectListItem.ItemInfo> itemInfoList) {
		mContext = context;
		mItemClickListener = clickListener;
		mItemInfoList = itemInfoList;
	}

	/**
	 * Swaps the data only; cached rows stay and are refilled with the new item info on their next
	 * getView.
	 */
	public void setItemInfoList(ArrayList<StudyBookSelectListItem.ItemInfo> itemInfoList) {
		mItemInfoList = itemInfoList;
	}

	public int getCount() {
		return mItemInfoList.size();
	}

	public Object getItem(int position) {
		return mItemInfoList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if(position < mItemInfoList.size()) {
			StudyBookSelectListItem itemView = null;
			
			if(convertView == null) {
				itemView = new StudyBookSelectListItem( mContext );
				// Stores the view at its own position, padding the cache so positions stay aligned.
				cacheView(position, itemView);
			}
			else {
				try {
					// Ignores convertView and takes the cached view; an IndexOutOfBounds or an
					// empty slot here creates and caches a fresh row instead.
					itemView = (StudyBookSelectListItem)mViewList.get(position);
					if(itemView == null) {
						itemView = new StudyBookSelectListItem( mContext );
						cacheView(position, itemView);
					}
				}
				catch (Exception e) {
					itemView = new StudyBookSelectListItem( mContext );
					cacheView(position, itemView);
				}
			}

			itemView.setItemInfo(mItemInfoList.get(position));
			itemView.setOnItemClickListener(mItemClickListener);
			
			return itemView;
		}
		else {
			return null;
		}
	}

	/**
	 * Pads with nulls up to the position, then stores the view there; for an empty cache and
	 * position 2, it adds three nulls and sets index 2.
	 */
	private void cacheView(int position, View view) {
		while(mViewList.size() <= position) {
			mViewList.add(null);
		}
		mViewList.set(position, view);
	}
}
