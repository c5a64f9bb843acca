package com.zalravan.hssb.student.standard.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalravan.hssb.student.standard.ui.data.FamilyAppListItem;

import java.util.ArrayList;

/**
 * ListView adapter for family apps that caches one item view per position in mViewList instead of
 * reusing convertView.
 */
public class FamilyAppListAdapter extends BaseAdapter {
	private Context mContext = null;
	private ArrayList<FamilyAppListItem.ItemInfo> mItemInfoList = null;
	private FamilyAppListItem.OnAppItemClickListener mItemClickListener = null;
	private ArrayList<View> mViewList = new ArrayList<View>();



	public FamilyAppListAdapter(Context context, FamilyAppListItem.OnAppItemClickListener clickListener,
			ArrayList<FamilyAppListItem.ItemInfo> itemInfoList) {
		mContext = context;
		mItemClickListener = clickListener;
		mItemInfoList = itemInfoList;
	}

	public void setItemInfoList(ArrayList<FamilyAppListItem.ItemInfo> itemInfoList) {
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

	/**
	 * Returns null for positions past the list end, which can happen after setItemInfoList shrinks
	 * the list without a refresh.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position < mItemInfoList.size()) {
			FamilyAppListItem itemView = null;

			if(convertView == null) {
				itemView = new FamilyAppListItem( mContext );
				// The cache slot at position is replaced; the list grows with empty slots as needed,
				// so views may be created in any order.
				putCachedView(position, itemView);
			}
			else {
				try {
					// The recycled convertView is ignored; the cached view for this position is
					// used, and an out-of-range index or empty slot falls through to creating a new one.
					itemView = (FamilyAppListItem)mViewList.get(position);
				}
				catch (Exception e) {
					itemView = null;
				}
				if(itemView == null) {
					itemView = new FamilyAppListItem( mContext );
					putCachedView(position, itemView);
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

	private void putCachedView(int position, View view) {
		while(mViewList.size() <= position) {
			mViewList.add(null);
		}
		mViewList.set(position, view);
	}
}
