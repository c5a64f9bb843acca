/*
 * Shows a full-screen popup where the student rates the current study unit as liked or disliked,
 * then confirms or closes it. The constructor builds the views from the shared StudyData singleton
 * and starts a thumbnail download. onCreate then stretches the window and decides whether
 * hardware-key focus navigation is on. Touch clicks and media keys both end in onConfirm or
 * onCancel, which notify mDismissListener and then dismiss. Only confirm writes the rating, using
 * mIsLike as last set by onSelect, so confirming without tapping either icon records 0.
 */
package com.zalravan.hssb.student.standard.ui.popup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseUtil;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.util.CommonUtil;

public class StudyReviewDialog extends BaseDialog implements View.OnClickListener, View.OnTouchListener {

	private TextView mTitle = null;
	private TextView mBook = null;
	private TextView mConfirm = null;
	private ImageView mThumbnail = null;
	private ImageView mLike = null;
	private ImageView mHate = null;
	private ImageView mClose = null;
	private LinearLayout mButtonsLayout = null;
	private LinearLayout mAllLayout = null;
	private LinearLayout mFocusLayout = null;
	/**
	 * Holds the view that had focus when key focus was switched off, so switching it back on can
	 * restore it.
	 */
	private View mPrevFocus = null;
	/**
	 * Starts false and is changed only by onSelect; onConfirm stores it as 1 or 0.
	 */
	private boolean mIsLike = false;

	public StudyReviewDialog(Context context) {
		super(context, R.style.NoAnimationDialog);
		mContext = context;

		// init runs here, before onCreate, because useFocus in onCreate reads mConfirm and
		// mFocusLayout, which init looks up.
		init(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 현재 보여지는 화면에 따라서, 팝업창의 가로/세로 길이를 다시 구성합니다.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
		this.setCanceledOnTouchOutside(false);

		// Key focus is enabled when Bluetooth is on or isYS25Device returns true; otherwise focus
		// is parked on the button container.
		useFocus(CommonUtil.isBluetoothEnabled(getContext()) || CommonUtil.isYS25Device());
	}

	private void useFocus(boolean isFocus) {
		if (isFocus) {
			mConfirm.setFocusable(true);
			mConfirm.setFocusableInTouchMode(true);

			// The confirm button is the default target when nothing was saved, or when the saved
			// view was only the parking container.
			if (null == mPrevFocus || mPrevFocus == mFocusLayout) {
				mPrevFocus = mConfirm;
			}

			mPrevFocus.requestFocus();

		} else {
			// Saved before confirm loses focusability, so a later useFocus(true) can put focus
			// back on it.
			mPrevFocus = getCurrentFocus();

			mConfirm.setFocusable(false);
			mFocusLayout.requestFocus();
		}
	}

	private void init(Context context) {
		setContentView(R.layout.study_review);

		StudyData studyData = StudyData.getInstance();
		// For example, series "ABC", book 3 and unit "12" give "ABC 3권 12차시".
		String bookText =
				String.format("%s %d권 %s차시", studyData.mSeriesContraction, studyData.mRealBookNo, studyData.mStudyUnitCode);
		String titleText = mContext.getString(R.string.string_study_review_title_start) + mContext.getString(R.string.string_study_review_title_end);

		mTitle = findViewById(R.id.study_review_title);
		mBook = findViewById(R.id.study_review_book_name);

		mTitle.setText(titleText);
		mBook.setText(bookText);
		mTitle.setSelected(true);	// 마퀴 기능을 설정함.

		mButtonsLayout = findViewById(R.id.buttons_area);
		mAllLayout = findViewById(R.id.study_review_layout);
		mFocusLayout = findViewById(R.id.btn_layout);

		mConfirm = findViewById(R.id.btn_confirm);
		mThumbnail = findViewById(R.id.thumbnail);
		mLike = findViewById(R.id.btn_like);
		mHate = findViewById(R.id.btn_hate);
		mClose = findViewById(R.id.popup_close);

		mLike.setOnClickListener(this);
		mHate.setOnClickListener(this);
		mConfirm.setOnTouchListener(this);
		mConfirm.setOnClickListener(this);
		mClose.setOnClickListener(this);

		// 학습 콘텐츠의 썸네일 이미지를 다운로드 합니다.
		CommonUtil.downloadImage(mContext, ServiceCommon.TODAY_STUDY_THUMNAIL, mThumbnail,
				R.drawable.book_thumbnail_default, false, false);
	}

	public void setConfirmText(String buttonText) {
		// Null or empty text leaves the button's text and visibility unchanged.
		if (buttonText == null || buttonText.length() <= 0) {
			return;
		}

		mConfirm.setText(buttonText);
		mConfirm.setVisibility(View.VISIBLE);
	}

	public void setConfirmText(int buttonTextId) {
		// Zero or negative ids are ignored rather than looked up as strings.
		if (buttonTextId <= 0) {
			return;
		}

		setConfirmText(mContext.getString(buttonTextId));
	}

	public void setCancelText(String buttonText) {
		if (null == buttonText || buttonText.length() <= 0) {
			return;
		}
	}

	public void setCancelText(int buttonTextId) {
		if (buttonTextId <= 0) {
			return;
		}

		setCancelText(mContext.getString(buttonTextId));
	}

	public void setCancelVisibility(int visibility) {
	}

	public void setConfirmVisibility(int visibility) {
		mConfirm.setVisibility(visibility);
	}

	/**
	 * Caller data kept by setTag and returned by getTag; the dialog itself never reads it.
	 */
	private Object mObject;

	public void setTag(Object object) {
		mObject = object;
	}

	public Object getTag() {
		return mObject;
	}

	@Override
	public void show() {
		// mContext must be an Activity for this cast; nothing is shown while that Activity is
		// finishing.
		if (null == mContext || ((Activity) mContext).isFinishing()) {
			return;
		}

		super.show();

		// The button row follows the confirm button's visibility, set earlier by setConfirmText or
		// setConfirmVisibility; without the row, the whole layout gets this dialog as its click
		// listener.
		if (mConfirm.getVisibility() == View.VISIBLE) {
			mButtonsLayout.setVisibility(View.VISIBLE);
		} else {
			mButtonsLayout.setVisibility(View.GONE);
			mAllLayout.setOnClickListener(this);
		}
	}

	/**
	 * When isQ7Device is true, KEYCODE_UNKNOWN is read as fast forward, so that key moves focus in
	 * onKeyUp; every other code passes through unchanged.
	 */
	private int getCorrectKeyCode(int keyCode) {
		if (CommonUtil.isQ7Device()) {
			if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
				keyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
			}
		}
		return keyCode;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		keyCode = getCorrectKeyCode(keyCode);
		// Key-down only shows the pressed state; the action fires on key-up.
		if ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) || (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
			View currentView = getCurrentFocus();
			if (null != currentView) {
				if (currentView.getVisibility() == View.VISIBLE) {
					if (!currentView.isPressed()) {
						currentView.setPressed(true);
					}
				}
			}
			// super is not called for play or pause, so the key-up below is the only place they
			// act.
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		keyCode = getCorrectKeyCode(keyCode);
		// Rewind and fast forward both move focus to the right.
		if ((keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) || (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
			// Both keys step focus rightward through nextFocus; the key-up is not passed to super.
			nextFocus();
			return false;

		} else if ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) || (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
			View currentView = getCurrentFocus();
			if (null == currentView) {
				return false;
			}

			if (currentView.getVisibility() == View.VISIBLE) {
				if (!currentView.isPressed()) {
					currentView.setPressed(false);
				}
			}

			// Any focused view other than confirm counts as cancel for play or pause.
			if (R.id.btn_confirm == currentView.getId()) {
				onConfirm();
			} else {
				onCancel();
			}
			return false;
		}

		return super.onKeyUp(keyCode, event);
	}

	private void nextFocus() {
		View currentView = getCurrentFocus();
		if (null != currentView) {
			// focusSearch returns null when no view lies to the right, and focus then stays where
			// it is.
			View nextView = currentView.focusSearch(View.FOCUS_RIGHT);
			if (null != nextView) {
				nextView.requestFocus();
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the finger lift is handled; down and move events get the view's normal handling.
		if (MotionEvent.ACTION_UP != event.getAction()) {
			return false;
		}

		// In touch focus mode the first tap on an unfocused view would only give it focus.
		// Clicking on that first release makes one tap enough, and returning true stops a second
		// click.
		if (v.isFocusable() && v.isFocusableInTouchMode()) {
			if (v.isPressed() && !v.isFocused()) {
				v.performClick();
				return true;
			}
		}

		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			onConfirm();
			break;

			// The cancel and close ids share one path and send DIALOG_CANCEL.
			case R.id.btn_cancel:
			case R.id.popup_close:
				onCancel();
				break;

			case R.id.btn_like:
				onSelect(true);
				break;

			case R.id.btn_hate:
				onSelect(false);
				break;
		}
	}

	private void onConfirm() {
		StudyData studyData = StudyData.getInstance();

		// 좋아요/싫어요 선택 결과를 저장합니다.
		DatabaseUtil.getInstance(mContext).insertStudyReivew(studyData.mCustomerNo,
				studyData.mProductNo, studyData.mStudyUnitCode, studyData.mReStudyCnt,
				mIsLike ? 1 : 0);

		// The listener is called before dismiss.
		if (null != mDismissListener) {
			mDismissListener.onDialogDismiss(DIALOG_CONFIRM, getId());
		}

		dismiss();
	}

	private void onCancel() {
		if (null != mDismissListener) {
			mDismissListener.onDialogDismiss(DIALOG_CANCEL, getId());
		}

		dismiss();
	}

	/**
	 * Swaps the on and off icons so only the chosen one looks selected; choosing the same side
	 * again just sets the same images.
	 */
	private void onSelect(boolean isLike) {
		if (isLike) {
			mIsLike = true;
			mLike.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_good_on_n));
			mHate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_bad_off_n));

		} else {
			mIsLike = false;
			mHate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_bad_on_n));
			mLike.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_good_off_n));
		}
	}
}
