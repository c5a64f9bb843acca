/*
 * Feeds a ListView with ReviewBookSelectListItem rows. Each row gets the item info for its
 * position, the shared click listener and a list view reference set through setDisListView. Rows
 * are reused from convertView when the list view offers one.
 */
package com.zalravan.hssb.student.standard.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zalravan.hssb.student.standard.ui.data.ReviewBookSelectListItem;

import java.util.ArrayList;

public class ReviewBookSelectListAdapter extends BaseAdapter {
	private Context mContext = null;
	private ArrayList<ReviewBookSelectListItem.ItemInfo> mItemInfoList = null;
	private ReviewBookSelectListItem.OnItemClickListener mClickListener = null;
	private ListView mDisListView = null;

	public ReviewBookSelectListAdapter(Context context, ArrayList<ReviewBookSelectListItem.ItemInfo> itemInfoList,
		ReviewBookSelectListItem.OnItemClickListener clickListener) {
		mContext = context;
		mItemInfoList = itemInfoList;
		mClickListener = clickListener;
	}

	/**
	 * Swaps the backing list without notifying observers, so the caller must call
	 * notifyDataSetChanged for the list view to redraw.
	 */
	public  void setItemInfoList(ArrayList<ReviewBookSelectListItem.ItemInfo> itemInfoList) {
		mItemInfoList = itemInfoList;
	}

	public void setDisListView(ListView listView) {
		mDisListView = listView;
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
			ReviewBookSelectListItem itemView;
			
			if(convertView == null) {
				itemView = new ReviewBookSelectListItem( mContext );
			}
			else {
				itemView = (ReviewBookSelectListItem)convertView;
			}

			// The list view and the listener are set before the item info, so both are in place
			// when setItemInfo runs. If setDisListView was never called, null is passed on.
			itemView.setDisListView(mDisListView);
			itemView.setOnItemClickListener(mClickListener);
			itemView.setItemInfo(mItemInfoList.get(position));

			return itemView;
		}
		else {
			return null;
		}
	}
}
