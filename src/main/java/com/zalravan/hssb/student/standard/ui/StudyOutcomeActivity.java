/*
 * Shows the result of a finished study session and then syncs the session with the server.
 * onCreate fills the product name, total time, word and sentence counts and the optional vanishing
 * area from StudyDataUtil and StudyData, deletes the session's ogg files and picks a sync path.
 * Sync runs through mHandler: message 240 opens UploadActivity, a result other than
 * RESULT_CANCELED sends 222 to start the DatabaseSync upload, and 210, 211 or 221 end the sync.
 * Media keys act only after mIsSyncEnd is set. The quit and 4skill buttons may first show a review
 * dialog once, and goNextStatus clears StudyData before opening the next screen.
 */
package com.zalravan.hssb.student.standard.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.EtcData;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.db.DatabaseSync;
import com.zalravan.hssb.student.standard.network.HttpJSONRequest;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.ui.popup.LoadingDialog;
import com.zalravan.hssb.student.standard.ui.popup.StudyReviewDialog;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.ContentsUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Preferences;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;

import java.util.IllegalFormatException;

import org.json.JSONException;
import org.json.JSONObject;

public class StudyOutcomeActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "[StudyOutcomeActivity]";

	/**
	 * Passed with the experience end-time request and matched against msg.arg1 when message 200
	 * arrives.
	 */
	private static final int REQUEST_ID_EXPERIENCE_TIME = 105;
	/**
	 * Request code for UploadActivity; onActivityResult uses it to either finish or start the DB
	 * upload.
	 */
	private static final int REQUESTCODE_UPLOAD = 128;

	private TextView mStudyContent = null;
	private TextView mWordTotalCnt = null;
	private TextView mWordRightCnt = null;
	private TextView mSentenceTotalCnt = null;
	private TextView mSentenceRightCnt = null;
	private TextView mRunningTime = null;
	private TextView m4SkillText = null;
	private TextView mNoStudylText = null;
	private LinearLayout mWordArea = null;
	private LinearLayout mSentenceArea = null;
	private LinearLayout mDurationArea = null;
	private TextView mTitleText = null;
	private LinearLayout mVanishingArea = null;

	private LoadingDialog mProgressDialog = null;
	private StudyReviewDialog mStudyReview = null;

	/**
	 * Set by sync-end messages 210, 211 or 221, by the contents-test, offline and experience paths,
	 * and gates the media-key handlers.
	 */
	private boolean mIsSyncEnd = false;
	/**
	 * Chosen before the review dialog opens: true makes its dismissal continue to goNextStatus,
	 * false makes the dismissal do nothing, so the 4skill button must be pressed again.
	 */
	private boolean mIsNextStudy = false;
	/**
	 * Set when the review dialog is shown, so the dialog appears at most once per screen.
	 */
	private boolean mReviewComplete = false;
	/**
	 * The review dialog is shown only while this is false.
	 */
	private boolean mReviewPass = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.study_outcome);
        setPreferencesCallback();

		mStudyContent = (TextView)findViewById(R.id.study_content);

		mWordTotalCnt = (TextView)findViewById(R.id.word_total_cnt);
		mWordRightCnt = (TextView)findViewById(R.id.word_right_cnt);
		
		mSentenceTotalCnt = (TextView)findViewById(R.id.sentence_total_cnt);
		mSentenceRightCnt = (TextView)findViewById(R.id.sentence_right_cnt);

		mRunningTime = (TextView)findViewById(R.id.running_time);
		m4SkillText = (TextView) findViewById(R.id.fourskill_befly_text);
		mNoStudylText = (TextView)findViewById(R.id.outcome_nostudy_text);

		findViewById(R.id.btn_quit).setOnClickListener(this);
		findViewById(R.id.btn_4skill).setOnClickListener(this);

		mSentenceArea = (LinearLayout)findViewById(R.id.outcome_sentence_area);
		mWordArea = (LinearLayout)findViewById(R.id.outcome_word_area);
		mDurationArea = (LinearLayout)findViewById(R.id.outcome_duration_area);
		mVanishingArea = (LinearLayout)findViewById(R.id.outcome_vanishing_area);

		mTitleText = (TextView)findViewById(R.id.study_outcome_title);


		StudyDataUtil.setCurrentStudyStatus(this, "SFN");

		// 체험인 경우 종료 시간 요청
		if (ServiceCommon.IS_EXP) {
			// The reply comes back as message 200 with arg1 REQUEST_ID_EXPERIENCE_TIME and is only
			// logged.
			requestExperienceEndTime();
		}
		StudyData.StudyResult studyResult = StudyDataUtil.getStudyResult();

		mStudyContent.setText(studyResult.mProductName);
		mRunningTime.setText(getValue(studyResult.mStudyTotalTime));
		// The duration block starts at weight 50 and is raised to 150 below when there are no
		// questions but audio exists.
		LinearLayout.LayoutParams durationParams = (LinearLayout.LayoutParams) findViewById(R.id.outcome_duration_layout).getLayoutParams();
		durationParams.weight = 50;

		StudyData studyData = StudyData.getInstance();

		if(studyData != null) {
			// Each count area is shown only when its question list is non-empty.
			if( studyData.mWordQuestion.size() > 0) {
				mWordTotalCnt.setText(getValue(studyResult.mWordTotal));
				mWordRightCnt.setText(getValue(studyResult.mWordCorrect));
				mWordArea.setVisibility(View.VISIBLE);
			}
			if( studyData.mSentenceQuestion.size() > 0) {
				mSentenceTotalCnt.setText(getValue(studyResult.mSentenceTotal));
				mSentenceRightCnt.setText(getValue(studyResult.mSentenceCorrect));
				mSentenceArea.setVisibility(View.VISIBLE);
			}

			// The vanishing area needs paragraph study with vanishing questions. It always shows
			// for captions or a unit code containing "V", otherwise only below 50% sentence
			// accuracy: 3 of 7 gives 300 / 7 = 42 and shows, 4 of 8 gives exactly 50 and does not.
			// The mSentenceTotal > 0 check avoids division by zero.
			if (studyData.mVanishingQuestion.size() > 0
					&& studyData.mIsParagraph) {

				if (studyData.mIsCaption || studyData.mStudyUnitCode.contains("V")) {
					mVanishingArea.setVisibility(View.VISIBLE);
				} else {
					if (studyResult.mSentenceTotal > 0
							&& studyResult.mSentenceCorrect * 100 / studyResult.mSentenceTotal < 50) {
						mVanishingArea.setVisibility(View.VISIBLE);
					}
				}
			}

			// With no questions of any kind, audio widens the duration block. Without audio, the
			// duration and 4skill text are hidden and the no-study text is shown.
			if(studyData.mWordQuestion.size() == 0 && studyData.mSentenceQuestion.size() == 0 && studyData.mVanishingQuestion.size() == 0) {
				if (studyData.mIsAudioExist) {
					LinearLayout.LayoutParams durationParamsSentence = (LinearLayout.LayoutParams) findViewById(R.id.outcome_duration_layout).getLayoutParams();
					durationParamsSentence.weight = 150;
				} else {
					mDurationArea.setVisibility(View.INVISIBLE);
					m4SkillText.setVisibility(View.INVISIBLE);
					mNoStudylText.setVisibility(View.VISIBLE);
				}
			}
		}

		deleteOggFile();

		// Contents-test mode finishes at once without syncing. When the first network check
		// passes, message 240 opens the upload screen. When only the second check passes, message
		// 222 uploads directly. With no network, the sync counts as ended at once, and the offline
		// study count grows if offline mode is set.
		if(!ServiceCommon.IS_EXP) {
			if(ServiceCommon.IS_CONTENTS_TEST) {
				mIsSyncEnd = true;
				finish();
			} else if(CommonUtil.isAvailableNetwork(this, true)) {
				mHandler.sendEmptyMessage(240);
				Log.e(TAG, "UploadStart");
				showProgressDialog(true);
			} else if (CommonUtil.isAvailableNetwork(this, false)) {
				mHandler.sendEmptyMessage(222);
				showProgressDialog(true);
			} else {
				if(EtcData.getInstance().mIsOffline) {
					int cnt = Preferences.getOfflineStudyCnt(mContext);
					// Message 222 resets this counter to 0 when an upload starts.
					Preferences.setOfflineStudyCnt(mContext, cnt + 1);
				}
				mIsSyncEnd = true;
			}
		} else {
			mIsSyncEnd = true;
		}

		setGuideMsg(R.raw.b_28);
		FirebaseCrashlytics.getInstance().log(getString(R.string.string_crash_StudyOutcomeActivity));

		// Key-driven focus is turned on when Bluetooth is enabled or on the YS25 device.
		boolean useFocus = false;
		if(CommonUtil.isBluetoothEnabled(this)) {
			useFocus = true;
		} else {
			if(CommonUtil.isYS25Device()) {
				useFocus = true;
			}
		}
		useFocus(useFocus);
		initStudentName();

	}
	/**
	 * Shows the customer name in colour #00b3c0 followed by the Korean suffix. A null or empty
	 * name leaves the layout's title unchanged.
	 */
	private void initStudentName() {
		// 학생 이름을 제목에 표시
		String customerName =  ServiceCommon.CUSTOMER_NAME;
		if(customerName != null && !customerName.isEmpty()) {
			SpannableStringBuilder name = new SpannableStringBuilder();
			SpannableStringBuilder blue = new SpannableStringBuilder(customerName);
			blue.setSpan(new ForegroundColorSpan(Color.parseColor("#00b3c0")), 0, customerName.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			name.append(blue);
			name.append("의 학습결과");
			mTitleText.setText(name);
		}
	}

	/**
	 * String.valueOf of an int always returns its decimal text, so the "0" fallback and the
	 * logging catches only matter if it throws.
	 */
	private String getValue(int value) {
		String result = "0";
		try {
			result = String.valueOf(value);
		} catch (NullPointerException e) {
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
		} catch (IllegalFormatException e) {
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Play or pause only marks the focused button as pressed, and only after sync has ended. Its
	 * action runs on key up. Returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				if(mIsSyncEnd) {
					View focus = getCurrentFocus();
					if(focus != null) {
						if(R.id.btn_quit == focus.getId()) {
							findViewById(R.id.btn_quit).setPressed(true);
						} else if(R.id.btn_4skill == focus.getId()) {
							findViewById(R.id.btn_4skill).setPressed(true);
						}
					}
				}
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		keyCode = getCorrectKeyCode(keyCode);
		switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				// Rewind and fast forward move focus to the next view on the right.
				nextFocus();
				return false;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				// Releases the pressed state and runs the focused button's action. Unlike onClick,
				// this path does not check for the review dialog.
				if(mIsSyncEnd) {
					View focus = getCurrentFocus();
					if(focus != null) {
						if(R.id.btn_quit == focus.getId()) {
							findViewById(R.id.btn_quit).setPressed(false);
							goNextStatus();
						} else if(R.id.btn_4skill == focus.getId()) {
							findViewById(R.id.btn_4skill).setPressed(false);
							start4Skill();
						}
					}
				}
				return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Returns early when the base class's singleProcessChecker reports true.
		if (singleProcessChecker()) {
			return;
		}
		switch (v.getId()) {
			case R.id.btn_4skill:
				// The review dialog is shown once, and only when the review is not passed outside
				// contents-test and experience modes. After that, mReviewComplete lets a second
				// press go through.
				if (!mReviewPass && !mReviewComplete && !ServiceCommon.IS_CONTENTS_TEST && !ServiceCommon.IS_EXP) {
					mIsNextStudy = false;
					mReviewComplete = true;
					showStudyReviewDialog();
					return;
				}
				start4Skill();
				break;
			case R.id.btn_quit:
				if (!mReviewPass && !mReviewComplete && !ServiceCommon.IS_CONTENTS_TEST && !ServiceCommon.IS_EXP) {
					mIsNextStudy = true;
					mReviewComplete = true;
					showStudyReviewDialog();
					return;
				}
				goNextStatus();
				break;
		}
	}

	/**
	 * On dismiss, the dialog continues to goNextStatus only when quit opened it.
	 */
	private void showStudyReviewDialog() {
		mStudyReview = new StudyReviewDialog(this);
		mStudyReview.setOnDialogDismissListener(new BaseDialog.OnDialogDismissListener() {
			@Override
			public void onDialogDismiss(int dialogResult, int id) {
				if (mIsNextStudy) {
					goNextStatus();
				}
			}
		});
		mStudyReview.setConfirmText("제출하기");
		mStudyReview.show();
	}

	/**
	 * Clears the studying flag and StudyData. It then opens the family-app screen when that list
	 * is non-empty and the network is available, otherwise the home screen, which clears the top
	 * of the stack in experience mode. Finally it finishes this screen.
	 */
	private void goNextStatus() {
		Preferences.setStudying(mContext, false);
		StudyData.clear();

		if (EtcData.getInstance().mFamilyApp.size() > 0 && CommonUtil.isAvailableNetwork(this, false)) {
			startActivity(new Intent(this, NewFamilyAppActivity.class));
		} else {
			if (ServiceCommon.IS_EXP) {
				startActivity(new Intent(this, NewHomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			} else {
				startActivity(new Intent(this, NewHomeActivity.class));
			}
		}

		finish();
	}

	/**
	 * Deletes ogg files for the studied unit and, when a review exists, for the review unit too.
	 */
	public void deleteOggFile() {
		StudyData data = StudyData.getInstance();
		ContentsUtil.deleteOggFile(data.mSeriesNo, data.mBookNo, data.mStudyUnitNo);
		if(data.mIsReviewExist) {
			ContentsUtil.deleteOggFile(data.mReviewSeriesNo, data.mReviewBookNo, data.mReviewStudyUnitNo);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(REQUESTCODE_UPLOAD == requestCode) {
			Log.i("" ,"resultCode:" + resultCode);
			// RESULT_CANCELED closes this screen. Any other result continues with the DB upload.
			if(resultCode == Activity.RESULT_CANCELED ) {
				this.finish();
			}else {
				mHandler.sendEmptyMessage(222);
			}
		}
	}

	/**
	 * DB업로드를 실행한다.<br>
	 */
	public void syncUploadDatabaseTable() {
		// DatabaseSync receives mHandler, whose cases 210, 211 and 221 end the sync. Without a
		// network only the dialog closes, and mIsSyncEnd stays false, so the media keys stay
		// inactive.
		if (CommonUtil.isAvailableNetwork(mContext, false)) {
			DatabaseSync mDatabaseSync = new DatabaseSync(this);
			mDatabaseSync.uploadSyncStart(mHandler, true, true);
		} else {
			Log.e(TAG, "SyncEnd syncUploadDatabaseTable");
			showProgressDialog(false);
		}
	}

	/**
	 * DB다운로드를 실행한다.<br>
	 */
	public void syncDownloadDatabaseTable() {
		// Like the upload, this reports back through mHandler. Message 220 triggers it.
		if (CommonUtil.isAvailableNetwork(mContext, false)) {
			DatabaseSync mDatabaseSync = new DatabaseSync(this);
			mDatabaseSync.downloadSyncStart(mHandler, Preferences.getCustomerNo(this));
		} else {
			Log.e(TAG, "SyncEnd syncDownloadDatabaseTable");
			showProgressDialog(false);
		}
	}

	/**
	 * 진행바를 보여줍니다.<br>
	 */
	  public void showProgressDialog(boolean show) {
		  // Showing replaces the stored reference, so hiding only dismisses the most recently
		  // shown dialog.
		  if(show) {
			  mProgressDialog = LoadingDialog.show(mContext);
		  } else {
			  if (mProgressDialog != null && mProgressDialog.isShowing()) {
				  dismissWithCheck(mProgressDialog);
			  }
		  }
	}

	public void dismissWithCheck(LoadingDialog dialog) {
		if (dialog != null && dialog.isShowing()) {

			// Dismissing is skipped when the dialog's base context is an Activity that is
			// finishing.
			Context context = ((ContextWrapper) dialog.getContext())
					.getBaseContext();

			if (context instanceof Activity) {
				if (!((Activity) context).isFinishing()) {
					dismissWithTryCatch(dialog);
				}
			} else {
				dismissWithTryCatch(dialog);
			}
		}
	}

	public void dismissWithTryCatch(LoadingDialog dialog) {
		try {
			dialog.dismiss();
		} catch (Exception e) {
			// dismiss 실패는 무시한다
		}
	}

	/**
	 * Message codes: 220 download, 222 upload, 210, 211 and 221 sync end, 240 upload screen, 200
	 * server reply.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 220: // DB 다운로드 시작
				syncDownloadDatabaseTable();
				break;

			case 222: // DB 업로드 시작
				// The offline study count is reset before the upload starts.
				Preferences.setOfflineStudyCnt(mContext, 0);
				syncUploadDatabaseTable();
				break;

			case 210:
			case 211:
			case 221: // 동기화 종료
				Log.e(TAG, "SyncEnd " + msg.what);
				showProgressDialog(false);
				mIsSyncEnd = true;
				break;

			case 240: // 업로드 화면 시작
				startActivityForResult(new Intent(mContext, UploadActivity.class), REQUESTCODE_UPLOAD);
				break;

			// Only the experience end-time reply is handled. A missing "result" or "error" key
			// throws a JSONException, which is caught.
			case 200: // 서버 응답 수신
				switch (msg.arg1) {
					case REQUEST_ID_EXPERIENCE_TIME:
						try {
							JSONObject response = (JSONObject) msg.obj;
							String result = response.getString("result");
							String error = response.getString("error");

							if("OK".equals(result)){
								Log.e(TAG, "REQUEST_ID_EXPERIENCE_TIME OK");
							}else {
								Log.e(TAG, "REQUEST_ID_EXPERIENCE_TIME NG error = " + error);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					break;
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Calls the base class's start4SkillLogin, then sends the logout event only when that package
	 * is installed.
	 */
	private void start4Skill() {
		start4SkillLogin();
		
		if(CommonUtil.checkInstalledPackage(mContext, "com.zalravan.fourskillbefly")) {
			sendLogOutEvent2();
		}
	}

	/**
	 * Sends the experience code, the current date and time, and the product number and name. Any
	 * exception is printed and the screen carries on.
	 */
	private void requestExperienceEndTime() {
		StudyData studyData = StudyData.getInstance();
		try {
			new HttpJSONRequest(mContext).requestExperienceTime(
					mHandler, false, ServiceCommon.EXPERIENCE_CODE, CommonUtil.getCurrentDateTime(),
					String.valueOf(studyData.mProductNo), studyData.mProductName ,REQUEST_ID_EXPERIENCE_TIME);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no view has focus or no focusable view lies to the right.
	 */
	private void nextFocus() {
		View focus = getCurrentFocus();
		if(focus != null) {
			focus = focus.focusSearch(View.FOCUS_RIGHT);
			if(focus != null) {
				focus.requestFocus();
			}
		}
	}

	/**
	 * Makes both buttons focusable, including in touch mode, or makes them not focusable. Either
	 * way the 4skill button is asked to take focus.
	 */
	private void useFocus(boolean useFocus) {
		TextView quit = (TextView)findViewById(R.id.btn_quit);
		TextView skill = (TextView)findViewById(R.id.btn_4skill);
		
		if(useFocus) {
			quit.setFocusable(true);
			quit.setFocusableInTouchMode(true);
			skill.setFocusable(true);
			skill.setFocusableInTouchMode(true);
			skill.requestFocus();
		}else {
			quit.setFocusable(false);
			skill.setFocusable(false);
			skill.requestFocus();
		}
	}
}
