/*
 * Runs a four-page guide in a ViewFlipper that is paged by horizontal swipes on the parent layout.
 * mIndex tracks the current page (0 to 3), and setNavi updates the four dots and highlights parts
 * of some info texts. The skip button finishes the screen; with the "fromsetting" extra set, the
 * checkbox is hidden and the button is relabelled. If the checkbox is checked when the activity is
 * destroyed, Preferences is told not to show the guide again.
 */
package com.zalravan.hssb.student.standard.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.util.Preferences;
import com.zalravan.hssb.student.standard.util.TranslateUtil;

public class NewGuideActivity extends BaseActivity {

	/**
	 * Minimum horizontal movement, in the pixel units of MotionEvent.getX, between press and
	 * release for a swipe to turn the page.
	 */
	private static final int FLIP_RANGE = 200; // 페이지 넘김시 손으로 밀어야 되는 범위.

	/**
	 * X position at ACTION_DOWN, compared with the X position at ACTION_UP.
	 */
	private float mX = 0.0f;
	private ViewFlipper mViewFlipper = null;
	private Button mSkip = null;
	private CheckBox mDontShow = null;
	/**
	 * Current page, held between 0 and 3 by prevPage and nextPage.
	 */
	private int mIndex = 0;
	private boolean mIsFromSetting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBackKeyDoublePress(false);
		setContentView(R.layout.guide);

		mSkip = (Button) findViewById(R.id.btn_skip);
		mDontShow = (CheckBox) findViewById(R.id.cb_show);

		mIsFromSetting = getIntent().getBooleanExtra("fromsetting", false);
		if (mIsFromSetting) {
			mDontShow.setVisibility(View.INVISIBLE);
			mSkip.setText("닫기");
		}

		mSkip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mViewFlipper = (ViewFlipper) findViewById(R.id.flipper);
		LinearLayout parent = (LinearLayout) findViewById(R.id.user_guide_parent_layout);
		// Returning true consumes ACTION_DOWN, so ACTION_UP still arrives. Example: down at 500
		// and up at 750 gives 750 > 700, so prevPage runs. Up at 250 gives 250 < 300, so nextPage
		// runs. Up at 600 does nothing.
		parent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mX = event.getX();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					float x = event.getX();

					if (mX + FLIP_RANGE < x) {
						prevPage();
					} else if (mX - FLIP_RANGE > x) {
						nextPage();
					}
				}
				return true;
			}
		});
		setNavi();
	}

	/**
	 * Colours the characters in [start, end) with #ff6f61. The offsets must lie within the text,
	 * or setSpan throws an exception.
	 */
	private void setInfoColor(TextView view, String text, int start, int end) {
		Spannable name = new SpannableString(text);
		name.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6f61")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(name);
	}

	/**
	 * Same as the single-range version, with two independently coloured ranges.
	 */
	private void setInfoColor(TextView view, String text, int start, int end, int start2, int end2) {
		Spannable name = new SpannableString(text);
		name.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6f61")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		name.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6f61")), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(name);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the checkbox state at destroy time counts. In settings mode the box is invisible
		// but is still read here.
		if (mDontShow.isChecked()) {
			Preferences.setShowGuide(this, false);
		}
	}

	private void setNavi() {
		// The highlight offsets are fixed and assume the layout's text. Page 2 only updates the
		// dots.
		switch (mIndex) {
		case 0: {
			((ImageView) findViewById(R.id.first_dot)).setImageDrawable(getResources().getDrawable(R.drawable.img_guide_navi_on));
			((ImageView) findViewById(R.id.second_dot)).setImageDrawable(getResources().getDrawable(R.drawable.img_guide_navi_off));
			((ImageView) findViewById(R.id.third_dot)).setImageDrawable(getResources().getDrawable(R.drawable.img_guide_navi_off));
			((ImageView) findViewById(R.id.forth_dot)).setImageDrawable(getResources().getDrawable(R.drawable.img_guide_navi_off));

			setInfoColor((TextView) findViewById(R.id.info1), ((TextView) findViewById(R.id.info1)).getText().toString(), 4, 14);
		}
			break;
		case 1: {
			((ImageView) findViewById(R.id.first_dot)).setImageDrawable(getResources().getDrawable(R.drawable.img_guide_navi_off));
			((ImageView) findViewById(R.id.second_dot)).setImageDrawable(getResources().getDrawable(R.drawable.img_guide_navi_on));
			((ImageView) findViewById(R.id.third_dot)).setImageDrawable(getResources().getDrawable(R.drawable.img_guide_navi_off));
			((ImageView) findViewById(R.id.forth_dot)).setImageDrawable(getResources().getDrawable(R.drawable.img_guide_navi_off));
			// Two ranges: characters 23 to 26 and 47 to 50 of the text.
			setInfoColor((TextView) findViewById(R.id.info2), ((TextView) findViewById(R.id.info2)).getText().toString(), 23, 27, 47, 51);
		}
			break;
		case 2: {
			((ImageView) findViewById(R.id.first_dot)).setImageDrawable(getResources().getDrawable(R.drawable.img_guide_navi_off));
			((ImageView) findViewById(R.id.second_dot)).setImageDrawable(getResources().getDrawable(R.drawable.img_guide_navi_off));
			((ImageView) findViewById(R.id.third_dot)).setImageDrawable(getResources().getDrawable(R.drawable.img_guide_navi_on));
			((ImageView) findViewById(R.id.forth_dot)).setImageDrawable(getResources().getDrawable(R.drawable.img_guide_navi_off));
		}
			break;
		case 3: {
			((ImageView) findViewById(R.id.first_dot)).setImageDrawable(getResources().getDrawable(R.drawable.img_guide_navi_off));
			((ImageView) findViewById(R.id.second_dot)).setImageDrawable(getResources().getDrawable(R.drawable.img_guide_navi_off));
			((ImageView) findViewById(R.id.third_dot)).setImageDrawable(getResources().getDrawable(R.drawable.img_guide_navi_off));
			((ImageView) findViewById(R.id.forth_dot)).setImageDrawable(getResources().getDrawable(R.drawable.img_guide_navi_on));

			setInfoColor((TextView) findViewById(R.id.info4), ((TextView) findViewById(R.id.info4)).getText().toString(), 26, 36);
		}
			break;
		}
	}

	public void prevPage() {

		// At page 0, the index is clamped back to 0 and no flip is scheduled. setNavi still runs.
		mIndex = mIndex - 1;
		if (mIndex < 0)
			mIndex = 0;
		else {
			mViewFlipper.setInAnimation(TranslateUtil.inFromLeftAnimation());
			mViewFlipper.setOutAnimation(TranslateUtil.outToRightAnimation());
			// The flip is posted 100 ms later, while setNavi below updates the dots immediately,
			// so the dots change before the page moves.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mViewFlipper.showPrevious();
				}
			}, 100);
		}
		setNavi();

	}

	public void nextPage() {
		// Mirrors prevPage: on page 3, the index is clamped to 3 and no flip occurs. Otherwise the
		// view flips forward after 100 ms.
		mIndex = mIndex + 1;
		if (mIndex > 3)
			mIndex = 3;
		else {
			mViewFlipper.setInAnimation(TranslateUtil.inFromRightAnimation());
			mViewFlipper.setOutAnimation(TranslateUtil.outToLeftAnimation());
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {

					mViewFlipper.showNext();

				}
			}, 100);
		}
		setNavi();
	}
}
