/*
 * A list row for one study unit: the constructor inflates its layout into this row and keeps its
 * views, and setItemInfo fills them from an ItemInfo, so one row can be refilled for another unit.
 */
package com.zalravan.hssb.student.standard.ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.util.CommonUtil;

/**
 * One unit in a book's row of the content check list: its number, whether it was studied, and how
 * much of its content is downloaded.
 */
public class ReviewStudyUnitListItem extends LinearLayout {
	private TextView mUnitNumber = null;
	private TextView mDownloadPercent = null;
	private View mStudiedIcon = null;

	public static class ItemInfo {
		public int mStudyUnitNumber = 0;
		public boolean mIsStudied = false;
		public boolean mIsPossibleStudy = true;
		public int mContentDownloadPercent = 0;
	}

	public ReviewStudyUnitListItem(Context context) {
		super(context);
		// attachToRoot true makes the layout's views children of this row, so findViewById below
		// finds them.
		LayoutInflater.from(context).inflate(R.layout.layout_review_study_unit_item, this, true);
		mUnitNumber = (TextView) findViewById(R.id.unit_number);
		mDownloadPercent = (TextView) findViewById(R.id.unit_download_percent);
		mStudiedIcon = findViewById(R.id.unit_studied_icon);
		CommonUtil.setGlobalFont(context, this);
	}

	public void setItemInfo(ItemInfo itemInfo) {
		mUnitNumber.setText(String.valueOf(itemInfo.mStudyUnitNumber));
		mDownloadPercent.setText(itemInfo.mContentDownloadPercent + "%");
		// INVISIBLE rather than GONE keeps the icon's space, so rows with and without it line up.
		mStudiedIcon.setVisibility(itemInfo.mIsStudied ? View.VISIBLE : View.INVISIBLE);
		setEnabled(itemInfo.mIsPossibleStudy);
		// A unit that can't be studied is disabled and drawn at 40% opacity.
		setAlpha(itemInfo.mIsPossibleStudy ? 1.0f : 0.4f);
	}
}
