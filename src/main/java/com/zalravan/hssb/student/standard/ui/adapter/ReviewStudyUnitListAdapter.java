/*
 * Feeds a ListView with ReviewStudyUnitListItem rows, reusing convertView when offered and filling
 * each row from the item info at its position.
 */
package com.zalravan.hssb.student.standard.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalravan.hssb.student.standard.ui.data.ReviewStudyUnitListItem;

import java.util.ArrayList;

public class ReviewStudyUnitListAdapter extends BaseAdapter {
	private Context mContext = null;
	/**
	 * Stays null until setItemInfoList is called, and getCount dereferences it, so the list must
	 * be set before the adapter is attached.
	 */
	private ArrayList <ReviewStudyUnitListItem.ItemInfo > mItemInfoList = null;

	public ReviewStudyUnitListAdapter(Context context) {
		mContext = context;
	}

	public void setItemInfoList(ArrayList<ReviewStudyUnitListItem.ItemInfo> itemInfoList) {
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
			ReviewStudyUnitListItem itemView;
			
			if(convertView == null) {
				itemView = new ReviewStudyUnitListItem( mContext );
			}
			else {
				// The cast assumes this list view recycles only rows that this adapter made.
				itemView = (ReviewStudyUnitListItem)convertView;
			}

			itemView.setItemInfo(mItemInfoList.get(position));
			
			return itemView;
		}
		else {
			return null;
		}
	}
}
