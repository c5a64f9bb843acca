/*
 * Base screen shown before each study stage. initTitlePaper reads the shared StudyData to decide
 * which stage icons to show. Icons for stages up to the current type get the complete image, and
 * the first of them becomes mFirstId. Later stages get the normal image and set mLastId. After the
 * window gains focus, the progress bars are sized between those icons. The OK button or a media
 * key calls goActivity to open the next screen, with a network check for some types. The back
 * button asks for confirmation and reopens the previous stage's screen. onCreate starts a database
 * upload sync and checks that a customer and product are set.
 */
package com.zalravan.hssb.student.standard.ui.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseSync;
import com.zalravan.hssb.student.standard.ui.DictationActivity;
import com.zalravan.hssb.student.standard.ui.DictationTitlePaperActivity;
import com.zalravan.hssb.student.standard.ui.MovieReviewActivity;
import com.zalravan.hssb.student.standard.ui.MovieReviewTitlePaperActivity;
import com.zalravan.hssb.student.standard.ui.NewSettingActivity;
import com.zalravan.hssb.student.standard.ui.SentenceExamActivity;
import com.zalravan.hssb.student.standard.ui.SentenceTitlePaperActivity;
import com.zalravan.hssb.student.standard.ui.SmartStudyActivity;
import com.zalravan.hssb.student.standard.ui.SmartStudyTitlePaperActivity;
import com.zalravan.hssb.student.standard.ui.StudyOutcomeActivity;
import com.zalravan.hssb.student.standard.ui.WordExamActivity;
import com.zalravan.hssb.student.standard.ui.WordTitlePaperActivity;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.vanishing.VanishingExamActivity;
import com.zalravan.hssb.student.standard.vanishing.VanishingTitlePaperActivity;

public class TitlePaperBaseActivity extends BaseActivity implements View.OnClickListener, BaseDialog.OnDialogDismissListener
{
	private static final String TAG = "[TitlePaperBaseActivity]";

	/**
	 * The numeric order of these types is the stage order; initTitlePaper compares mTpType with
	 * them using "<", so reordering the values changes which icons count as done.
	 */
	protected final int TP_TYPE_RESTUDY = 0;
	protected final int TP_TYPE_SMART_STUDY = 1;
	protected final int TP_TYPE_EXAM_PREPARING = 2;
	protected final int TP_TYPE_WORD = 3;
	protected final int TP_TYPE_SENTENCE = 4;
	protected final int TP_TYPE_VANISHING = 5;
	protected final int TP_TYPE_DICTATION = 6;
	protected final int TP_TYPE_MOVIE_REVIEW = 7;

	protected int mTpType = TP_TYPE_SMART_STUDY;
	/**
	 * View ids of the first done icon and the last upcoming icon; -1 means none was found yet, and
	 * initTitlePaper falls back to R.id.befly_moving.
	 */
	private int mLastId = -1;
	private int mFirstId = -1;
	/**
	 * Number of stage icons left visible; when it stays zero, both progress bars are hidden.
	 */
	private int mStateCnt = 0;

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus == false) {
			return;
		}

		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		// The layout work is posted with a 100 ms delay so that getLocationInWindow and getWidth
		// read laid-out positions rather than zeros.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				int[] point = new int[2];

				View studyLenght = findViewById(R.id.study_length);
				View firstIcon = (mFirstId >= 0) ? findViewById(mFirstId) : null;
				View lastIcon = (mLastId >= 0) ? findViewById(mLastId) : null;
				View currentHere = findViewById(R.id.current_here);
				View whiteLine = findViewById(R.id.white_line);
				View balloonText = findViewById(R.id.befly_talk);
				View balloonImage = findViewById(R.id.befly_bubble);
				View imageView = findViewById(R.id.befly_moving);

				// balloonImage is not part of this check; only the views the bar layout needs must
				// exist.
				if (studyLenght == null || firstIcon == null || lastIcon == null || currentHere == null ||
					whiteLine == null || imageView == null)
					return;

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) studyLenght.getLayoutParams();
				firstIcon.getLocationInWindow(point);
				// With no stage icons the first id is the moving figure, so the bar starts at its
				// left edge; otherwise it starts at the icon's centre.
				if (mFirstId == imageView.getId()) params.leftMargin = point[0];
				else params.leftMargin = point[0] + (firstIcon.getWidth() / 2);
				currentHere.getLocationInWindow(point);
				// Stretches the progress bar to the current-position marker, plus half an icon.
				// Example: icon at x=100, width 40 gives leftMargin 120; a marker at x=400 gives
				// width 400-120+20 = 300.
				params.width = point[0] - params.leftMargin + (firstIcon.getWidth() / 2);
				android.util.Log.d("point : ", point[0]+"");

				studyLenght.setLayoutParams(params);

				firstIcon.getLocationInWindow(point);
				params = (RelativeLayout.LayoutParams) whiteLine.getLayoutParams();
				// The white line spans from the centre of the first icon to the centre of the last
				// icon, so it covers every visible stage, while study_length stops at the current
				// one.
				params.leftMargin = point[0] + (firstIcon.getWidth() / 2);
				lastIcon.getLocationInWindow(point);
				params.width = point[0] - params.leftMargin + (lastIcon.getWidth() / 2);

				params.rightMargin = 0;
				whiteLine.setLayoutParams(params);

				// 말풍선이 없는 레이아웃이면 위치 조정 생략
				boolean isTablet = (balloonText == null || imageView == null) ? true : false;
				if (isTablet)	return;

				// From here the speech balloon is placed to the left of the moving figure.
				imageView.getLocationInWindow(point);

				RelativeLayout.LayoutParams paramText = (RelativeLayout.LayoutParams) balloonText.getLayoutParams();
				RelativeLayout.LayoutParams paramImage = (RelativeLayout.LayoutParams) balloonImage.getLayoutParams();

				int screenLayout = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
				if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
					// Example: if dimen_172 is 172 px, a large screen gives a text width of 206
					// (172*1.2 = 206.4, truncated), and the image is then 247.
					paramText.width = (int)(getResources().getDimensionPixelSize(R.dimen.dimen_172) * 1.2f);
				} else {
					paramText.width = getResources().getDimensionPixelSize(R.dimen.dimen_172);
				}
				paramImage.width = (int)(paramText.width * 1.2f);

				// Both balloons end at the figure's left edge. Example: figure at x=500 with an
				// image width of 206 gives an image margin of 294 and a text margin of 334, the
				// text sitting 40 px inside the image.
				paramText.leftMargin = point[0] - paramImage.width + 40;
				paramImage.leftMargin = point[0] - paramImage.width;

				balloonText.setLayoutParams(paramText);
				balloonImage.setLayoutParams(paramImage);
			}
		}, 100);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				// Mirrors the media key on the OK button's pressed state; the action itself
				// happens on key up.
				findViewById(R.id.btn_ok).setPressed(true);
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}

		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				findViewById(R.id.btn_ok).setPressed(false);
				// Calls goActivity directly, so this path does not pass through onClick's
				// mOKButtonComplete and singleProcessChecker checks.
				goActivity();
				break;
			default:
				return super.onKeyUp(keyCode, event);
		}

		return false;
	}

	/**
	 * Set once OK has been handled so repeated taps do nothing; only the Wi-Fi settings choice in
	 * onDialogDismiss resets it.
	 */
	private boolean mOKButtonComplete = false;

	@Override
	public void onClick(View v) {
		if (mOKButtonComplete) return;

		// Returns early whenever singleProcessChecker reports true.
		if ( singleProcessChecker() ) return;

		int id = v.getId();

		StudyData studyData = StudyData.getInstance();

		if (R.id.btn_ok == id) {
			// mIsPrevious is set by a back press on a later stage. The stage being re-entered then
			// clears its earlier results before starting again.
			if (studyData.mIsPrevious) {
				int titleId = getTitlePaperTitle();
				switch (titleId) {
					case R.string.string_common_smart_study:
						studyData.mIsFastRewind = true;
						studyData.mAudioStudyTime = 0;
						break;
					case R.string.string_common_sp_study:
						studyData.mSentenceResult.clear();
						studyData.mWrongSentenceQuestion.clear();
						break;
					case R.string.string_common_vanishing_exam:
						studyData.mVanishingResult.clear();
						break;
					case R.string.string_common_wp_study:
						studyData.mWordResult.clear();
						studyData.mWrongWordQuestion.clear();
						break;
					default:
						break;
				}
				studyData.mIsPrevious = false;

				// The guard flag is set before goActivity here and after it in the other branch;
				// either way a second tap is ignored, even when goActivity only shows the network
				// dialog without finishing, until the network settings choice clears it.
				mOKButtonComplete = true;
				goActivity();
				return;
			} else {
				goActivity();
				mOKButtonComplete = true;
				return;
			}
		} else if (R.id.title_back_btn == id) {
			// Set before the confirmation is shown, so the earlier screen sees it when its own OK
			// is pressed.
			studyData.mIsPrevious = true;

			mMsgBox = new MessageBox(this, 0, R.string.string_msg_previous_btn_press);
			mMsgBox.setConfirmText(R.string.string_common_move);
			mMsgBox.setCancelText(R.string.string_common_cancel);
			// Id 100 makes onDialogDismiss treat this box as the back confirmation rather than the
			// network notice.
			mMsgBox.setId(100);
			mMsgBox.setOnDialogDismissListener(this);
			mMsgBox.show();
		}

	}

	private void setProductName(String name) {
		TextView proName = (TextView) findViewById(R.id.book_name);
		if (proName == null || name == null)    return;
		proName.setText(name);
	}

	/**
	 * Message 222 starts an upload, and 220 and 221 only log the outcome. onCreate sends 222, and
	 * syncUploadDatabaseTable passes this handler to DatabaseSync.
	 */
	public Handler mSyncHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 222:
					syncUploadDatabaseTable();
					break;
				case 220:
					Log.e(TAG, "MSG_DATABASE_UPLOAD_SYNC_SUCCESS");
					break;
				case 221:
					Log.e(TAG, "MSG_DATABASE_UPLOAD_SYNC_FAIL");
					break;

			}
			super.handleMessage(msg);
		}
	};

	protected void initTitlePaper(int type)
	{
		mTpType = type;

		StudyData studyData = StudyData.getInstance();

		if (studyData != null) {
			// In the exam-preparing screen with no audio, it moves on at once instead of building
			// the screen.
			if (!studyData.mIsAudioExist && mTpType == TP_TYPE_EXAM_PREPARING) {
				goActivity();
				return;
			}

			if (studyData.mProductName != null)
				setProductName(studyData.mProductName);
		}

		if (ServiceCommon.IS_REVIEW == true) {
			((TextView)findViewById(R.id.today_study)).setText("복습(Review)");
		}

		// Only the word, sentence, dictation and vanishing screens get a back click handler;
		// visibility is decided separately below.
		if ( getTitlePaperTitle() == R.string.string_common_wp_study || getTitlePaperTitle() == R.string.string_common_sp_study ||
			 getTitlePaperTitle() == R.string.string_common_dictation || getTitlePaperTitle() == R.string.string_common_vanishing_exam )
		{
			findViewById(R.id.title_back_btn).setOnClickListener(this);
		}

		findViewById(R.id.btn_ok).setOnClickListener(this);

		mStateCnt = 0;

		if ( findViewById(R.id.title_back_btn) != null )
		{
			// A zero from getPreviousTitle means no earlier stage has content, so the button is
			// hidden.
			if( getPreviousTitle() == 0 )
			{
				findViewById(R.id.title_back_btn).setVisibility(View.GONE);
			}
			else
			{
				findViewById(R.id.title_back_btn).setVisibility(View.VISIBLE);
			}
		}

		if (findViewById(R.id.iv_restudy_point) != null)
		{
			// The restudy icon, when present, always counts as done and is the earliest possible
			// first icon.
			if (studyData.mIsReviewExist)
			{
				mFirstId = R.id.iv_restudy_point;
				mStateCnt++;
				((ImageView)findViewById(R.id.iv_restudy_point)).setImageDrawable(getResources().getDrawable(R.drawable.img_cover_chapter_complete));
			}
			else
			{
				((LinearLayout) findViewById(R.id.iv_restudy_point).getParent().getParent()).setVisibility(View.GONE);
			}
		}

		if (findViewById(R.id.iv_smart_point) != null)
		{
			// Each block below follows one pattern. If the current type is earlier than this
			// stage, the icon is normal and it overwrites mLastId, so the last such stage wins.
			// Otherwise it is complete and sets mFirstId only if still unset.
			if( mTpType < TP_TYPE_SMART_STUDY )
			{
				if (studyData.mIsAudioExist)
				{
					mLastId = R.id.iv_smart_point;
					mStateCnt++;
					((ImageView)findViewById(R.id.iv_smart_point)).setImageDrawable(getResources().getDrawable(R.drawable.img_cover_chapter_normal));
				}
				else
				{
					((LinearLayout) findViewById(R.id.iv_smart_point).getParent().getParent()).setVisibility(View.GONE);
				}
			}
			else
			{
				if (studyData.mIsAudioExist)
				{
					mStateCnt++;
					if (mFirstId == -1)
						mFirstId = R.id.iv_smart_point;
					((ImageView)findViewById(R.id.iv_smart_point)).setImageDrawable(getResources().getDrawable(R.drawable.img_cover_chapter_complete));
				}
				else
				{
					((LinearLayout) findViewById(R.id.iv_smart_point).getParent().getParent()).setVisibility(View.GONE);
				}
			}
		}

		if (findViewById(R.id.iv_ready_point) != null)
		{
			if (mTpType < TP_TYPE_EXAM_PREPARING)
			{
				// The exam-preparing stage shows only when there is audio and at least one exam
				// type has questions; the dictation and vanishing lists count only when their
				// flags are set.
				if (studyData.mIsAudioExist && (studyData.mWordQuestion.size() > 0
												|| studyData.mSentenceQuestion.size() > 0
												|| (studyData.mIsParagraph && studyData.mVanishingQuestion.size() > 0)
					|| (studyData.mIsDictation && studyData.mDictation.size() > 0)))
				{
					mLastId = R.id.iv_ready_point;
					mStateCnt++;
					((ImageView)findViewById(R.id.iv_ready_point)).setImageDrawable(getResources().getDrawable(R.drawable.img_cover_chapter_normal));
				}
				else
				{
					((LinearLayout) findViewById(R.id.iv_ready_point).getParent().getParent()).setVisibility(View.GONE);
				}
			}
			else
			{
				if (studyData.mIsAudioExist && (studyData.mWordQuestion.size() > 0
												|| studyData.mSentenceQuestion.size() > 0
												|| (studyData.mIsParagraph && studyData.mVanishingQuestion.size() > 0)
					|| (studyData.mIsDictation && studyData.mDictation.size() > 0)))
				{
					mStateCnt++;
					if (mFirstId == -1)
					{
						mFirstId = R.id.iv_ready_point;
					}
					((ImageView)findViewById(R.id.iv_ready_point)).setImageDrawable(getResources().getDrawable(R.drawable.img_cover_chapter_complete));
				}
				else
				{
					((LinearLayout) findViewById(R.id.iv_ready_point).getParent().getParent()).setVisibility(View.GONE);
				}
			}
		}

		if (findViewById(R.id.iv_wp_point) != null)
		{
			if (mTpType < TP_TYPE_WORD)
			{
				if (studyData.mWordQuestion.size() > 0)
				{
					mLastId = R.id.iv_wp_point;
					mStateCnt++;
					((ImageView)findViewById(R.id.iv_wp_point)).setImageDrawable(getResources().getDrawable(R.drawable.img_cover_chapter_normal));
				}
				else
				{
					((LinearLayout) findViewById(R.id.iv_wp_point).getParent().getParent()).setVisibility(View.GONE);
				}
			}
			else
			{
				if (studyData.mWordQuestion.size() > 0)
				{
					mStateCnt++;
					if (mFirstId == -1)
						mFirstId = R.id.iv_wp_point;
					((ImageView)findViewById(R.id.iv_wp_point)).setImageDrawable(getResources().getDrawable(R.drawable.img_cover_chapter_complete));
				}
				else
				{
					((LinearLayout) findViewById(R.id.iv_wp_point).getParent().getParent()).setVisibility(View.GONE);
				}
			}
		}

		if (findViewById(R.id.iv_sp_point) != null)
		{
			if (mTpType < TP_TYPE_SENTENCE)
			{
				if (studyData.mSentenceQuestion.size() > 0)
				{
					mLastId = R.id.iv_sp_point;
					mStateCnt++;
					((ImageView)findViewById(R.id.iv_sp_point)).setImageDrawable(getResources().getDrawable(R.drawable.img_cover_chapter_normal));
				}
				else
				{
					((LinearLayout) findViewById(R.id.iv_sp_point).getParent().getParent()).setVisibility(View.GONE);
				}
			}
			else
			{
				if (studyData.mSentenceQuestion.size() > 0)
				{
					mStateCnt++;
					if (mFirstId == -1)
						mFirstId = R.id.iv_sp_point;
					((ImageView)findViewById(R.id.iv_sp_point)).setImageDrawable(getResources().getDrawable(R.drawable.img_cover_chapter_complete));
				}
				else
				{
					((LinearLayout) findViewById(R.id.iv_sp_point).getParent().getParent()).setVisibility(View.GONE);
				}
			}
		}

		if (findViewById(R.id.iv_vip_point) != null)
		{
			if (mTpType < TP_TYPE_VANISHING)
			{
				if (studyData.mIsParagraph && studyData.mVanishingQuestion.size() > 0)
				{
					mLastId = R.id.iv_vip_point;
					mStateCnt++;
					((ImageView)findViewById(R.id.iv_vip_point)).setImageDrawable(getResources().getDrawable(R.drawable.img_cover_chapter_normal));
				}
				else
				{
					((LinearLayout) findViewById(R.id.iv_vip_point).getParent().getParent()).setVisibility(View.GONE);
				}
			}
			else
			{
				if (studyData.mIsParagraph && studyData.mVanishingQuestion.size() > 0)
				{
					mStateCnt++;
					if (mFirstId == -1)
						mFirstId = R.id.iv_vip_point;
					((ImageView)findViewById(R.id.iv_vip_point)).setImageDrawable(getResources().getDrawable(R.drawable.img_cover_chapter_complete));
				}
				else
				{
					((LinearLayout) findViewById(R.id.iv_vip_point).getParent().getParent()).setVisibility(View.GONE);
				}
			}
		}

		if (findViewById(R.id.iv_dict_point) != null)
		{
			// Dictation has only the upcoming case: on the dictation and movie review screens this
			// icon is left as the layout defines it.
			if (mTpType < TP_TYPE_DICTATION)
			{
				if (studyData.mIsDictation && studyData.mDictation.size() > 0)
				{
					mLastId = R.id.iv_dict_point;
					mStateCnt++;
					((ImageView)findViewById(R.id.iv_dict_point)).setImageDrawable(getResources().getDrawable(R.drawable.img_cover_chapter_normal));
				}
				else
				{
					((LinearLayout) findViewById(R.id.iv_dict_point).getParent().getParent()).setVisibility(View.GONE);
				}
			}
		}

		// With no icons at all, both ends fall back to the moving figure, and onWindowFocusChanged
		// then starts the bar at its left edge.
		if (mFirstId == -1)
		{
			mFirstId = R.id.befly_moving;
		}

		if (mLastId == -1)
		{
			mLastId = R.id.befly_moving;
		}

		if (mStateCnt == 0)
		{
			if (findViewById(R.id.study_length) != null)
				findViewById(R.id.study_length).setVisibility(View.GONE);

			if (findViewById(R.id.white_line) != null)
				findViewById(R.id.white_line).setVisibility(View.GONE);
		}

		Intent intent = getIntent();
		// Callers can pass MuteGuideMessage to skip the audio guide; the default plays it.
		boolean muteMessage = intent.getBooleanExtra("MuteGuideMessage", false);

		if( muteMessage == false )
		{
			playGuideMessage();
		}
	}

	/**
	 * Walks backward through the stage order (dictation, vanishing, sentence, word, smart study)
	 * and returns the nearest earlier stage with content. Example: on dictation with no vanishing
	 * questions but some sentences, it returns the sentence title. It returns 0 for other screens
	 * or when nothing qualifies.
	 */
	private int getPreviousTitle() {
		StudyData studyData = StudyData.getInstance();

		int titleId = getTitlePaperTitle();
		switch (titleId) {
			case R.string.string_common_wp_study:
				if (studyData.mIsAudioExist)
					return R.string.string_common_smart_study;
				break;
			case R.string.string_common_sp_study:
				if (studyData.mWordQuestion.size() > 0)
					return R.string.string_common_wp_study;
				else if (studyData.mIsAudioExist)
					return R.string.string_common_smart_study;
				break;
			case R.string.string_common_vanishing_exam:
				if (studyData.mSentenceQuestion.size() > 0)
					return R.string.string_common_sp_study;
				else if (studyData.mWordQuestion.size() > 0)
					return R.string.string_common_wp_study;
				else if (studyData.mIsAudioExist)
					return R.string.string_common_smart_study;
				break;
			case R.string.string_common_dictation:
				if (studyData.mVanishingQuestion.size() > 0)
					return R.string.string_common_vanishing_exam;
				else if (studyData.mSentenceQuestion.size() > 0)
					return R.string.string_common_sp_study;
				else if (studyData.mWordQuestion.size() > 0)
					return R.string.string_common_wp_study;
				else if (studyData.mIsAudioExist)
					return R.string.string_common_smart_study;
				break;
			default:
				break;
		}

		return 0;
	}

	/**
	 * Hook for subclasses; setTitlePaper calls it only for the vanishing type.
	 */
	protected void setTitlePaperImage()
	{
	}

	/**
	 * Hook for subclasses; setTitlePaper calls it for every type except vanishing.
	 */
	protected void setTitlePaperTitle()
	{
	}

	/**
	 * Subclasses return the view id of their icon; the default 0 matches no view, so
	 * setTitlePaperIcon does nothing.
	 */
	protected int getGanjiIconId()
	{
		return 0;
	}

	/**
	 * Maps mTpType to the title string that onClick and getPreviousTitle switch on; restudy and
	 * unknown types share the smart study title.
	 */
	private int getTitlePaperTitle()
	{
		int result = 0;

		switch (mTpType) {
			case TP_TYPE_DICTATION:
				result = R.string.string_common_dictation;
				break;
			case TP_TYPE_EXAM_PREPARING:
				result = R.string.string_common_exam_preparing;
				break;
			case TP_TYPE_MOVIE_REVIEW:
				result = R.string.string_common_movie_review;
				break;
			case TP_TYPE_RESTUDY:
			case TP_TYPE_SMART_STUDY:
				result = R.string.string_common_smart_study;
				break;
			case TP_TYPE_SENTENCE:
				result = R.string.string_common_sp_study;
				break;
			case TP_TYPE_VANISHING:
				result = R.string.string_common_vanishing_exam;
				break;
			case TP_TYPE_WORD:
				result = R.string.string_common_wp_study;
				break;
			default:
				result = R.string.string_common_smart_study;
				break;
		}

		return result;
	}

	private int getDeviceOnlyGuideText()
	{
		// -1 marks types with no device-only guide; only dictation, word and smart study have one.
		int result = -1;

		switch( mTpType )
		{
			case TP_TYPE_DICTATION:
				result = R.string.string_device_only_dictation_message;
				break;

			case TP_TYPE_WORD:
				result = R.string.string_device_only_word_message;
				break;

			case TP_TYPE_SMART_STUDY:
				result = R.string.string_device_only_smart_restudy_message;
				break;
		}

		return result;
	}

	protected void setTitlePaper()
	{
		if( mTpType == TP_TYPE_VANISHING )
		{
			setTitlePaperImage();
		}
		else
		{
			setTitlePaperTitle();
		}

		// The device-only guide text is shown only when CommonUtil.isSMT330Device reports true and
		// the type has a text.
		if( CommonUtil.isSMT330Device() == true )
		{
			int textId = getDeviceOnlyGuideText();

			if( textId != -1 )
			{
				TextView text = (TextView)findViewById(R.id.text_guide);
				text.setText(textId);
				text.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void setTitlePaperIcon()
	{
		ImageView image = (ImageView)findViewById( getGanjiIconId() );
		if( image == null )
		{
			return;
		}

		image.setVisibility(View.VISIBLE);
	}

	protected void playGuideMessage()
	{
		// Restudy and movie review have no guide audio and play nothing.
		switch (mTpType)
		{
			case TP_TYPE_WORD:
				setGuideMsg(R.raw.b_25);
				break;
			case TP_TYPE_SENTENCE:
				setGuideMsg(R.raw.b_26);
				break;
			case TP_TYPE_SMART_STUDY:
				setGuideMsg(R.raw.b_23);
				break;
			case TP_TYPE_EXAM_PREPARING:
				setGuideMsg(R.raw.b_24);
				break;
			case TP_TYPE_VANISHING:
				setGuideMsg(R.raw.b_32);
				break;
			case TP_TYPE_DICTATION:
				setGuideMsg(R.raw.b_27);
				break;
			default:
				break;
		}
	}

	protected void showNetworkNotiDialog()
	{
		// Sentence and vanishing offer two choices, offline study (confirm) or network settings
		// (cancel). Other types only get a confirm button. No id is set here, so onDialogDismiss
		// handles the box in its non-100 branch.
		if( mTpType != TP_TYPE_SENTENCE && mTpType != TP_TYPE_VANISHING )
		{
			mMsgBox = new MessageBox(this, 0, R.string.string_msg_movie_review_title_paper_network_noti);
			mMsgBox.setConfirmText(R.string.string_common_confirm);
		}
		else
		{
			mMsgBox = new MessageBox(this, 0, R.string.string_msg_please_using_network_noti);
			mMsgBox.setConfirmText(R.string.string_offline_study);
			mMsgBox.setCancelText(R.string.string_network_setting);
		}
		mMsgBox.setOnDialogDismissListener(this);
		mMsgBox.show();
	}

	@Override
	public void onDialogDismiss(int button, int id)
	{
		if( id == 100 )
		{
			if (button == BaseDialog.DIALOG_CONFIRM)
			{
				// Note that the vanishing case opens the exam screen directly rather than a title
				// screen. This screen finishes even when no case matches.
				switch (getPreviousTitle()) {
					case R.string.string_common_wp_study:
						startActivity(new Intent(this, WordTitlePaperActivity.class));
						break;
					case R.string.string_common_sp_study:
						startActivity(new Intent(this, SentenceTitlePaperActivity.class));
						break;
					case R.string.string_common_smart_study:
						startActivity(new Intent(this, SmartStudyTitlePaperActivity.class));
						break;
					case R.string.string_common_vanishing_exam:
						startActivity(new Intent(this, VanishingExamActivity.class));
						break;
					case R.string.string_common_dictation:
						startActivity(new Intent(this, DictationTitlePaperActivity.class));
						break;
					default:
						break;
				}

				finish();
			}
		}
		else
		{
			if( button == BaseDialog.DIALOG_CANCEL )
			{
				// Clearing mOKButtonComplete lets OK be pressed again after returning from the
				// Wi-Fi settings screen.
				mExitInBackground = false;
				mOKButtonComplete = false;
				Intent intent = new Intent("android.settings.WIFI_SETTINGS");
				// These extras ask the Wi-Fi settings screen for a button bar with an empty next
				// label and a close label for back.
				intent.putExtra("extra_prefs_show_button_bar", true);
				intent.putExtra("extra_prefs_set_next_text", "");
				intent.putExtra("extra_prefs_set_back_text", getString(R.string.string_common_close));
				startActivity(intent);
			}
			else
			{
				if( mTpType == TP_TYPE_SENTENCE )
				{
					// Offline study: sentence and vanishing go to their exams anyway. Other types,
					// including movie review, go straight to the outcome screen.
					goActivity( new Intent(this, SentenceExamActivity.class) );
				}
				else if( mTpType == TP_TYPE_VANISHING )
				{
					goActivity( new Intent(this, VanishingExamActivity.class) );
				}
				else
				{
					goActivity( new Intent(this, StudyOutcomeActivity.class) );
				}
			}
		}
	}

	protected void goActivity() {
		switch (mTpType) {
			case TP_TYPE_WORD:
				startActivity(new Intent(this, WordExamActivity.class));
				break;
			case TP_TYPE_SENTENCE:
				// Without a network, the notice is shown and this returns before finish, so the
				// user stays on this screen.
				if( CommonUtil.isAvailableNetwork( this, false ) == false )
				{
					showNetworkNotiDialog();
					return;
				}
				else
				{
					startActivity(new Intent(this, SentenceExamActivity.class));
				}
				break;
			case TP_TYPE_SMART_STUDY:
				startActivity(new Intent(this, SmartStudyActivity.class));
				break;
			case TP_TYPE_EXAM_PREPARING:
				StudyData studyData = StudyData.getInstance();

				// Picks the first stage that has content, in the order word, sentence, vanishing,
				// dictation, then movie. With none, it goes to the outcome screen.
				if (studyData.mWordQuestion.size() > 0)
					startActivity(new Intent(this, WordTitlePaperActivity.class));
				else if (studyData.mSentenceQuestion.size() > 0)
					startActivity(new Intent(this, SentenceTitlePaperActivity.class));
				else if (studyData.mIsParagraph && (studyData.mVanishingQuestion.size() > 0))
					startActivity(new Intent(this, VanishingTitlePaperActivity.class));
				else if (studyData.mIsDictation && (studyData.mDictation.size() > 0))
					startActivity(new Intent(this, DictationTitlePaperActivity.class));
				else if( studyData.mIsMovieExist == true )
				{
					startActivity(new Intent(this, MovieReviewTitlePaperActivity.class));
				}
				else
					startActivity(new Intent(this, StudyOutcomeActivity.class));

				break;
			case TP_TYPE_MOVIE_REVIEW:
			{
				if( CommonUtil.isAvailableNetwork( this, false ) == false )
				{
					showNetworkNotiDialog();
					return;
				}
				else
				{
					startActivity(new Intent(this, MovieReviewActivity.class));
				}
			}
				break;
			case TP_TYPE_VANISHING:
				if( CommonUtil.isAvailableNetwork( this, false ) == false )
				{
					showNetworkNotiDialog();
					return;
				}
				else
				{
					startActivity(new Intent(this, VanishingExamActivity.class));
				}
				break;
			case TP_TYPE_DICTATION:
				startActivity(new Intent(this, DictationActivity.class));
				break;
			default:
				break;
		}

		// Reached for every type that does not return early, including unknown types, which finish
		// without starting anything.
		finish();
	}

	protected void goActivity(Intent intent)
	{
		startActivity(intent);
		finish();
	}

	/******************************** Activity Life Cycle ********************************/

	private void checkValidStatus()
	{
		StudyData studyData = StudyData.getInstance();
		// A missing StudyData or a zero customer or product number means the session cannot
		// continue.
		if( studyData == null || studyData.mCustomerNo == 0 || studyData.mProductNo == 0 )
		{
			showInvaliddDialog();
		}
	}

	protected void showInvaliddDialog()
	{
		mMsgBox = new MessageBox(this, 0, getString(R.string.string_msg_invalid_close_app));
		mMsgBox.setConfirmText(R.string.string_common_confirm);
		// Not cancelable, so the only way out is the confirm button, whose dismissal sends the
		// logout event.
		mMsgBox.setCancelable(false);
		mMsgBox.setOnDialogDismissListener(new BaseDialog.OnDialogDismissListener()
		{
			@Override
			public void onDialogDismiss(int button, int id)
			{
				sendLogOutEvent2();
			}
		});
		mMsgBox.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// Reapplies the immersive flags whenever system UI visibility changes, so the navigation
		// bar hides again after being revealed.
		decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		});

		// With GoSetting set, the settings screen opens on top of this one right after creation.
		if (getIntent().getBooleanExtra("GoSetting", false)) {
			startActivity(new Intent(this, NewSettingActivity.class));
		}

//		로컬 DB 동기화 데이터 업로드 요청
		mSyncHandler.sendEmptyMessage( 222 );

		// Runs after the sync request is queued; the dialog appears only when the session data is
		// invalid.
		checkValidStatus();
	}


	public void syncUploadDatabaseTable()
	{
		//		로컬 DB 동기화 데이터 업로드 요청
		if ( CommonUtil.isAvailableNetwork(mContext, false) ) {
			DatabaseSync databaseSync = new DatabaseSync(this);
			// The upload starts only when a network is available; otherwise nothing is sent and
			// nothing is logged.
			databaseSync.uploadSyncStart( mSyncHandler, true, false );
		}
	}

}
