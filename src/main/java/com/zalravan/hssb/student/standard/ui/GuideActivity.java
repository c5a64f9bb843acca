/*
 * Runs a paged image guide whose pages are PNG files in the asset folder "guide", named by page
 * number. It first scans that folder for the highest page number and closes itself if none is
 * found. Page turns post a message to a Handler. The handler loads the target page into the
 * off-screen child of a two-view ViewSwitcher, then slides it in. The current page number is
 * shared state kept in step with the prev/next button visibility. A skip button closes the guide,
 * and a checkbox stores whether it should show again.
 */
package com.zalravan.hssb.student.standard.ui;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ViewSwitcher;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.control.ImageViewTouch;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Preferences;
import com.zalravan.hssb.student.standard.util.TranslateUtil;

import java.io.IOException;

public class GuideActivity extends BaseActivity implements Handler.Callback, View.OnClickListener {

	private static final String TAG = "[ViewActivity]";

	private static final int PRE_PAGE = 100;
	private static final int NEXT_PAGE = 101;

	/**
	 * Highest page number found in the assets, not a file count: files 1.png, 2.png and 5.png give
	 * 5.
	 */
	private int mTotalPage = 0;

	/**
	 * One-based number of the page on screen or being switched to.
	 */
	private int mPage = 1;
	private ViewSwitcher mSwitcher = null;
	/**
	 * The switcher's two children swap roles as current and off-screen view on every transition.
	 */
	private ImageViewTouch mView = null;
	private ImageViewTouch mView2 = null;

	private ImageButton mPreviewPage = null;
	private ImageButton mNextPage = null;

	private ImageButton mSkip = null;
	private CheckBox mCheck = null;

	/**
	 * Page turns go through this handler so that clicks only post a message.
	 */
	private Handler mHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_pages);
		mHandler = new Handler(this);
		mSwitcher = (ViewSwitcher) findViewById(R.id.guide_switcher);
		mView = (ImageViewTouch) mSwitcher.getCurrentView();
		mView2 = (ImageViewTouch) mSwitcher.getNextView();
		mPreviewPage = (ImageButton) findViewById(R.id.guide_prev);
		mNextPage = (ImageButton) findViewById(R.id.guide_next);
		mSkip = (ImageButton) findViewById(R.id.btn_skip);
		mCheck = (CheckBox) findViewById(R.id.cb_show);
		for (View view : new View[] { mPreviewPage, mNextPage, mSkip, mCheck }) {
			view.setOnClickListener(this);
		}
		// With no numbered page files there is nothing to show, so the activity ends at once.
		if (initGuideFile()) {
			setPage(1);
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		super.overridePendingTransition(0, 0);
	}

	public boolean initGuideFile() {
		AssetManager mgr = getResources().getAssets(); // 파일 이름은 페이지 번호.png
		String[] pageList = null;
		int maxPage = 0;

		try {
			pageList = mgr.list("guide");
		} catch (IOException e) {
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
			return false;
		}

		if (pageList != null) {
			for (int i = 0; i < pageList.length; i++) {
				// A name such as "3.png" becomes "3". A name that does not parse is logged and
				// skipped rather than failing the scan.
				String page = pageList[i].replace(".png", "");
				try {
					int iPage = Integer.valueOf(page);
					if (iPage > maxPage) {
						maxPage = iPage;
					}
				} catch (Exception e) {
					CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
					e.printStackTrace();
				}

			}
		}
		if (maxPage != 0) {
			mTotalPage = maxPage;
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Loads a page into the view that was current when the activity was created, so it is used for
	 * the first page only.
	 */
	public boolean setPage(int nPage) {
		Log.e(TAG, "setPage = " + nPage);
		mPage = nPage;
		setTitle();

		if (nPage == 1) {
			mPreviewPage.setVisibility(android.view.View.INVISIBLE);// 이전
		}

		return mView.setPage(mPage, getImageFile(nPage));
	}

	/**
	 * Same as the method above, but into a given view, which is the off-screen view during a
	 * transition.
	 */
	public boolean setPage(ImageViewTouch view, int nPage) {
		Log.e(TAG, "setPage = " + nPage);
		mPage = nPage;
		setTitle();
		return view.setPage(mPage, getImageFile(nPage));
	}

	public void setTitle() {

	}

	public String getImageFile(int page) {
		// Page 3 gives "guide/3.png", the asset path read by the view.
		String fname = String.format("guide/%d.png", page);
		return fname;
	}

	public void prevPage() {
		mSwitcher.setInAnimation(TranslateUtil.inFromLeftAnimation());
		mSwitcher.setOutAnimation(TranslateUtil.outToRightAnimation());
		mSwitcher.showPrevious();
	}

	public void nextPage() {
		mSwitcher.setInAnimation(TranslateUtil.inFromRightAnimation());
		mSwitcher.setOutAnimation(TranslateUtil.outToLeftAnimation());
		mSwitcher.showNext();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case PRE_PAGE:
			if (prepareViewForTransition(PRE_PAGE)) {
				prevPage();
			}
			break;
		case NEXT_PAGE:
			if (prepareViewForTransition(NEXT_PAGE)) {
				nextPage();
			}
			break;
		}
		// The message is always reported as handled, even for an unknown code.
		return true;

	}

	/**
	 * Moves the page number one step and fixes both buttons' visibility, then loads the page into
	 * the off-screen view. It returns false and leaves everything unchanged at either end, so no
	 * animation runs. With mPage 2 and PRE_PAGE, mPage becomes 1 and the prev button is hidden.
	 */
	public boolean prepareViewForTransition(int type) {
		// Named cur, but this is the off-screen view that the switcher will bring in.
		ImageViewTouch cur = (ImageViewTouch) mSwitcher.getNextView();

		if (type == PRE_PAGE) {
			if (mPage - 1 <= 0) {
				return false;
			} else {
				mPage--;
			}
			if (mPage == 1) {
				mPreviewPage.setVisibility(android.view.View.INVISIBLE);// 이전//INVISIBLE
				mNextPage.setVisibility(android.view.View.VISIBLE);

			} else {
				mPreviewPage.setVisibility(android.view.View.VISIBLE);// 이전//보임
				mNextPage.setVisibility(android.view.View.VISIBLE);
			}
		} else {
			if (mPage + 1 > mTotalPage) {
				return false;
			} else {
				mPage++;

			}
			if (mPage == mTotalPage) {
				mPreviewPage.setVisibility(android.view.View.VISIBLE);// 이전//보임
				mNextPage.setVisibility(android.view.View.INVISIBLE);

			} else {
				mPreviewPage.setVisibility(android.view.View.VISIBLE);// 이전//보임
				mNextPage.setVisibility(android.view.View.VISIBLE);
			}
		}
		((ImageViewTouch) mSwitcher.getNextView()).clearBitmap();
		return setPage(cur, mPage);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.guide_prev:
			mHandler.sendEmptyMessage(PRE_PAGE);
			break;
		case R.id.guide_next:
			mHandler.sendEmptyMessage(NEXT_PAGE);
			break;
		case R.id.btn_skip:
			finish();
			break;
		case R.id.cb_show:
			// A checked box means the guide should not be shown again, so the stored flag is the
			// inverse of the checkbox state.
			if (mCheck.isChecked()) {
				Preferences.setShowGuide(mContext, false);
			} else {
				Preferences.setShowGuide(mContext, true);
			}
			break;
		}

	}

}
