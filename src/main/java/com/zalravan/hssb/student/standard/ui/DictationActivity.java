/*
 * Plays a list of dictation audio files one at a time, with prev, next and play/pause driven by
 * on-screen buttons and media keys, and a progress strip that marks each item as current, played
 * or not yet played. onCreate builds the DictationInfo list and lays out the strip. It then either
 * starts at once in contents-test mode or first requests a server time sync with ID 1001, whose
 * reply or failure reaches readyStudy, which posts a delayed MSG_START_PLAY. Each startPlay marks
 * the item played, redraws the strip and builds a fresh MediaPlayer, so playerEnd must release the
 * old one first. When the last item is reached with every item played, next asks for confirmation;
 * a yes syncs time with ID 1002 and goNextStatus opens the next screen.
 */
package com.zalravan.hssb.student.standard.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.network.HttpJSONRequest;
import com.zalravan.hssb.student.standard.ui.base.BaseDialog;
import com.zalravan.hssb.student.standard.ui.base.BaseStudyActivity;
import com.zalravan.hssb.student.standard.ui.control.StepStatusBar;
import com.zalravan.hssb.student.standard.ui.popup.MessageBox;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DictationActivity extends BaseStudyActivity implements View.OnClickListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener
		, BaseDialog.OnDialogDismissListener {
	
	/**
	 * mHandler handles this code by starting playback of the item at mCursor; readyStudy sends it
	 * one second after the study becomes ready.
	 */
	public static final int MSG_START_PLAY = 0x80;
	
	private StepStatusBar mStepStatusBar = null;

	private ImageView mBtnPrev = null;
	private ImageView mBtnNext = null;
	private ImageView mBtnPlayPause = null;
	private TextView mTooltip = null;

	/**
	 * Index into mDictation; prev and next wrap it around within 0..mTotCnt-1.
	 */
	private int mCursor = 0;
	private int mTotCnt = 0;	
	/**
	 * mItemW is the width of one progress cell and mCursorW the width of the cursor icon; the two
	 * margins split their difference. setCursor applies them negated, so an icon mCursorW wide
	 * advances by mCursorW - mMarginLeft - mMarginRight = mItemW.
	 */
	private int mItemW = 0;
	private int mCursorW = 0;
	private int mMarginLeft = 0;
	private int mMarginRight = 0;
	
	/**
	 * Rows are indexed by the status setCursor computes: 0 current, 1 played, 2 not played.
	 * Columns hold the backgrounds for the first cell, a middle cell and the last cell.
	 */
	private int[][] mArrBG = {
		{ R.drawable.red_01, R.drawable.red_02, R.drawable.red_03 },
		{ R.drawable.blue_01, R.drawable.blue_02, R.drawable.blue_03 },
		{ R.drawable.white_01, R.drawable.white_02, R.drawable.white_03 },
	};
	/**
	 * Holds one entry per file, in study-data order; the wasStudy flags drive the strip's colors
	 * and the finish condition.
	 */
	private ArrayList<DictationInfo> mDictation = new ArrayList<>();
	
	/**
	 * Each item gets its own player from setPlayer; playerEnd releases it and sets the field to
	 * null, and the callbacks check for null because of that.
	 */
	private MediaPlayer mPlayer = null;
	private boolean mStarted = false;

	private AnimationDrawable mAnimationDrawable = null;

	/**
	 * An index past the end yields an empty path instead of throwing; getWasStudy and setWasStudy
	 * likewise ignore such indexes.
	 */
	private String getFileName(int index) {
		if (mDictation != null && index < mDictation.size())
			return mDictation.get(index).fileName;
		return "";
	}

	private boolean getWasStudy(int index) {
		if (mDictation != null && index < mDictation.size())
			return mDictation.get(index).wasStudy;
		return false;
	}
	
	private void setWasStudy(int index) {
		if (mDictation != null && index < mDictation.size())
			mDictation.get(index).wasStudy = true;
	}
	
	/**
	 * True only when every item has been played at least once; with an empty list the loop never
	 * runs and the result is true.
	 */
	private boolean isFinishedStudy() {
		if (mDictation == null)
			return false;
		
		for (DictationInfo info : mDictation)
			if (info.wasStudy == false)
				return false;
		
		return true;
	}
	
	
	// 전화상태 체크 리스너	
	private PhoneStateCheckListener phoneCheckListener = null;
	/**
	 * Only a ringing call does anything. If the activity is not already finishing, it reopens the
	 * title paper when mIsReStart holds and then finishes, matching what onPause does.
	 */
	public class PhoneStateCheckListener extends PhoneStateListener {
		
		DictationActivity mainActivity;
		PhoneStateCheckListener(DictationActivity mainActivity) {
			this.mainActivity = mainActivity;
		}
		public void onCallStateChanged(int state, String incomingNumber) {
			
			switch(state) {
				case TelephonyManager.CALL_STATE_IDLE:
					//대기
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					//통화하는중
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					//전화오는중

					if(!isFinishing()) {
						if( mIsReStart ) {
							startActivity(new Intent(mContext, DictationTitlePaperActivity.class)
									.putExtra("MuteGuideMessage", true));
						}
						finish();
					}
					break;
				default :
					break;
			}
		}
	}; 


	LinearLayout mStudentNameLayout = null;
	TextView mTvStudentName = null;

	/**
	 * Delayed start requests land here; the isFinishing check drops a start that arrives after
	 * closing began, and onDestroy clears any pending message.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage( Message msg )
		{
			if (msg.what == MSG_START_PLAY && !isFinishing()) {
				startPlay();
			}
			super.handleMessage(msg) ;

		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dictation);

		mStudyData = StudyData.getInstance();

		mTotCnt = mStudyData.mDictation.size();
		for (String file : mStudyData.mDictation)
			mDictation.add(new DictationInfo(file));
		
		((TextView)findViewById(R.id.status_name)).setText("Dictation");
		((TextView)findViewById(R.id.status_detail_name)).setText("문장을 잘 듣고 받아 써 보세요.");
		
		// The speaker animation runs from creation; startPlay restarts it and playPause stops or
		// resumes it along with the audio.
		ImageView speaker = (ImageView)findViewById(R.id.dictation_speaker); 
		mAnimationDrawable = (AnimationDrawable)speaker.getDrawable();
		mAnimationDrawable.start();


		showTitlebarSettingMenu(this);
		setPreferencesCallback();


		((TextView)findViewById(R.id.dictation_study_question_count_text)).setText("1/" + mTotCnt);
		
		mStepStatusBar = (StepStatusBar)findViewById(R.id.setp_statusbar);
		if (mStepStatusBar != null)
			mStepStatusBar.setHighlights(StepStatusBar.STATUS_DICTATION);
		
		
		mBtnPrev = (ImageView)findViewById(R.id.btn_prev);
		mBtnPrev.setOnClickListener(this);
		
		mBtnNext = (ImageView)findViewById(R.id.btn_next);
		mBtnNext.setOnClickListener(this);
		
		mBtnPlayPause = (ImageView)findViewById(R.id.btn_play_pause);
		mBtnPlayPause.setOnClickListener(this);
		
		mTooltip = (TextView)findViewById(R.id.tooltip_text);
		mTooltip.setVisibility(View.INVISIBLE);
		mTooltip.setText("종료하시려면 다음 버튼을 누르세요.");
		// Posting waits for layout, so getLocationInWindow returns real coordinates; measure(0, 0)
		// asks for each view's unconstrained natural size.
		mBtnNext.post(new Runnable() {
          public void run() {
        	  int [] xy = new int[2];
        	  
        	  mBtnNext.getLocationInWindow(xy);
        	  int x = xy[0];
        	  int y = xy[1];
        	  
			mTooltip.measure(0, 0);
			mBtnNext.measure(0, 0);

			int height = mTooltip.getMeasuredHeight();
			int buttonHeight = mBtnNext.getMeasuredHeight();

			// 툴팁을 다음 버튼 위에 배치
			float fX = x - 16;
			// On large screens the tooltip sits two button heights above the button's top.
			// Otherwise it sits two tooltip heights plus 60 px above, e.g. y 600 and height 40
			// give 600 - 80 - 60 = 460.
			float fY = CommonUtil.isLargerThan9Inches(DictationActivity.this)? y - (buttonHeight *2) : y - (height *2) - 60;

			mTooltip.setX(fX);
			mTooltip.setY(fY);
          }
        });
		
		mCursorW = getResources().getDimensionPixelSize(R.dimen.dimen_50);
		// Integer division drops leftover pixels; e.g. a 552 px total over 5 items gives 110 px
		// cells and leaves 2 px unused.
		mItemW = getResources().getDimensionPixelSize(R.dimen.dimen_552) / mTotCnt;
		
		// With an odd difference the extra pixel goes to the right margin, e.g. 21 splits into 10
		// left and 11 right. A negative difference, meaning cells wider than the icon, splits as
		// -10 and -11, so the negated margins become gaps. Left plus right always equals the
		// difference.
		mMarginRight = mMarginLeft = (mCursorW - mItemW) / 2;
		if ((mCursorW - mItemW) % 2 != 0)
			mMarginRight += ((mCursorW - mItemW) % 2);
		
		// First draw: the cursor is on item 0 and nothing is played yet.
		setCursor(mCursor, mTotCnt);

		// Test mode skips the server sync; otherwise request ID 1001 makes the network reply call
		// readyStudy.
		if( ServiceCommon.IS_CONTENTS_TEST )
			readyStudy();
		else
			requestServerTimeSync( 1001 );

		FirebaseCrashlytics.getInstance().log( getString( R.string.string_crash_DictationActivity ) );

		// 전화상태 체크 리스너 생성
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		phoneCheckListener = new PhoneStateCheckListener(this);
		// The listener stays registered until onDestroy sets LISTEN_NONE.
		telephonyManager.listen(phoneCheckListener, PhoneStateListener.LISTEN_CALL_STATE);


		/*학생 이름 표시 하기*/
		mStudentNameLayout = findViewById(R.id.student_name_layout);
		mTvStudentName = findViewById(R.id.tv_student_name);
		initStudentName();

	}

	/*학생 이름표시 하기 */
	private void initStudentName(){

		String studentName = ServiceCommon.CUSTOMER_NAME;

		// A null or empty name leaves the name layout as the XML declares it.
		if(studentName!=null && ! studentName.isEmpty()){
			if(mStudentNameLayout!=null && mTvStudentName!=null ){

				mStudentNameLayout.setVisibility(View.VISIBLE);
				SpannableStringBuilder textBuilder = new SpannableStringBuilder();
				textBuilder.append("Hi, ");

				int startIndex;
				int endIndex;
				SpannableStringBuilder nameBuilder = new SpannableStringBuilder(studentName);

				// 색상 변경
				startIndex = 0;
				endIndex = studentName.length();
				// The span covers only the name's characters, so "Hi, " and "!" keep the default
				// color.
				nameBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#00b3c0")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				textBuilder.append(nameBuilder);
				textBuilder.append("!");

				// 설정된 spannableStringBuilder를 TextView에 적용합니다.
				mTvStudentName.setText(textBuilder);
			}

		}
	}
	/**
	 * arg1 echoes the request ID: 1001 continues to readyStudy and 1002 to goNextStatus. Code 200
	 * first parses out1 and syncs the clock. Resetting mIsRequestEnd re-enables
	 * requestServerTimeSync.
	 */
	private Handler mNetworkHandler = new Handler( ) {

		public void handleMessage(Message msg ) {

			switch (msg.what) {
				case 200: {

					if (msg.arg1 == 1001) {
						Log.infoWithTag("wusi12", "--- S51 -----------");
						Log.infoWithTag("wusi12", "Server Time : " + msg.obj.toString());

						JSONObject result = (JSONObject) msg.obj;
						try {
							String out1 = result.getString("out1");
							CommonUtil.syncServerTime(out1, DictationActivity.this);

						} catch( JSONException e ) {
							CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
							e.printStackTrace();

						} catch (ParseException e) {
							CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
							e.printStackTrace();

						}finally {
							// Because this sits in finally, study starts even when out1 is missing
							// or cannot be parsed.
							readyStudy();
							mIsRequestEnd = true;
							Log.infoWithTag("wusi12", "--------------------");
						}

					} else if( msg.arg1 == 1002 ) {
						Log.infoWithTag("wusi12", "-------S52-----------");
						Log.infoWithTag("wusi12", "Server Time : " + msg.obj.toString());

						JSONObject result = (JSONObject)msg.obj ;
						try {
							String out1 = result.getString("out1");
							CommonUtil.syncServerTime( out1 , DictationActivity.this);

						} catch (JSONException e) {
							CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
							e.printStackTrace();

						} catch (ParseException e) {
							CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
							e.printStackTrace();

						}finally {
							goNextStatus();
							mIsRequestEnd = true;
							Log.infoWithTag("wusi12", "--------------------");
						}
					}

					break;
				}

				case 201: {
					// 요청 실패 시에도 학습을 계속 진행
					if (msg.arg1 == 1001) {
						readyStudy();
						mIsRequestEnd = true;
					} else if (msg.arg1 == 1002) {
						goNextStatus();
						mIsRequestEnd = true;
					}

					break;
				}
				default: {
					super.handleMessage(msg);
					break;
				}
			}
		}
	};


	/**
	 * While a request is outstanding, mIsRequestEnd is false and further calls send nothing, so a
	 * second tap cannot start a second sync.
	 */
	private void requestServerTimeSync(int msgID ){
		if( mIsRequestEnd ) {
			mIsRequestEnd = false;
			(new HttpJSONRequest(mContext)).requestServerTimeSync( mNetworkHandler, msgID) ;
		}
	}

	/**
	 * Records status S51, then starts the first item after one second via MSG_START_PLAY.
	 */
	private void readyStudy() {

		StudyDataUtil.setCurrentStudyStatus(this, "S51");

		mStarted = true;
		mHandler.sendEmptyMessageDelayed(MSG_START_PLAY,1000);
	}
	
	/**
	 * Only the icon at cursor is visible. The others are INVISIBLE, so they still take space and
	 * the visible icon lands over its cell. Both loops stop at the smaller of totCnt and the child
	 * count, so extra children in the layout are left untouched.
	 */
	public void setCursor(int cursor, int totCnt) {
		LinearLayout list = (LinearLayout)findViewById(R.id.step_icon_list);
		int childCount = list.getChildCount();
		for (int i = 0; i < totCnt && i < childCount; ++i) {
			ImageView view = (ImageView)list.getChildAt(i); 
			if (view != null) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
				params.leftMargin = (i == 0 ? 0 : -mMarginLeft); 
				params.rightMargin = (i == (totCnt - 1) ? 0 : -mMarginRight);
				view.setLayoutParams(params);
				view.setVisibility(i == cursor ? View.VISIBLE : View.INVISIBLE);
			}
		}

		list = (LinearLayout)findViewById(R.id.step_progress_list);
		childCount = list.getChildCount();
		for (int i = 0; i < totCnt && i < childCount; ++i) {
			TextView view = (TextView)list.getChildAt(i); 
			if (view != null) {
				// E.g. with cursor 2, played item 0 takes row 1 and unplayed item 3 takes row 2.
				int status = (i == cursor ? 0 : getWasStudy(i) ? 1 : 2);
				// With a single item, i == 0 wins, so it uses the first-cell background.
				view.setBackgroundResource(i == 0 ? mArrBG[status][0] : (i == (mTotCnt - 1) ? mArrBG[status][2] : mArrBG[status][1]));
				
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
				params.width = mItemW * 1;
				view.setLayoutParams(params);

				view.setVisibility(View.VISIBLE);
			}
		}		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Key down only shows the matching button as pressed; the action runs on key up.
		int correctKeyCode = getCorrectKeyCode(keyCode);
		switch (correctKeyCode) {
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				mBtnPrev.setPressed(true);
			return false;
			
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				mBtnNext.setPressed(true);
			return false;
			
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				mBtnPlayPause.setPressed(true);
			return false;
		
			default:
			return super.onKeyDown(correctKeyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		int correctKeyCode = getCorrectKeyCode(keyCode);
		switch (correctKeyCode) {
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				mBtnPrev.setPressed(false);
				prev();
			return false;
			
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				mBtnNext.setPressed(false);
				// Same rule as the next button: the last item with everything played asks to
				// finish, otherwise next wraps from the last item to the first.
				if (mCursor >= (mTotCnt - 1) && isFinishedStudy())
					showFinishConfirm();
				else
					next();
			return false;
			
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				mBtnPlayPause.setPressed(false);
				playPause();
			return false;
		
			default:
			return super.onKeyUp(correctKeyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_prev:
			prev();
			break;
			
		case R.id.btn_play_pause:
			playPause();
			break;
			
		case R.id.btn_next:
			if (mCursor >= (mTotCnt - 1) && isFinishedStudy())
				showFinishConfirm();
			else
				next();
			break;
			
		case R.id.setting_base:
			// The title paper opened here replaces the one onPause would open.
			mIsReStart = false;
			startActivity(new Intent(this, DictationTitlePaperActivity.class)
									.putExtra("GoSetting", true)
									.putExtra("MuteGuideMessage", true));
			break;
			
		default:
			break;
		}
	}

	/**
	 * Audio stops before the sync, and request ID 1002 makes the reply call goNextStatus.
	 */
	private void onOk(){
		playerEnd();

		if( ServiceCommon.IS_CONTENTS_TEST )
			goNextStatus();
		else
			requestServerTimeSync( 1002 );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears pending start messages and the delayed rewind runnable, both queued on mHandler,
		// so neither runs after destruction.
		mHandler.removeCallbacksAndMessages(null);
		playerEnd();
		if (phoneCheckListener != null) {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			telephonyManager.listen(phoneCheckListener, PhoneStateListener.LISTEN_NONE);
			phoneCheckListener = null;
		}
	}
	
	/**
	 * Releases the current player before startPlay replaces mPlayer. Stepping back from 0 goes to
	 * the last item, e.g. 0 becomes 3 with 4 items.
	 */
	private synchronized void prev() {
		playerEnd();
		--mCursor;
		if (mCursor < 0)
			mCursor = mTotCnt - 1;
		
		startPlay();
		((TextView)findViewById(R.id.dictation_study_question_count_text)).setText((mCursor + 1) + "/" + mTotCnt);
	}
	
	private synchronized void next() {		
		playerEnd();
		++mCursor;
		if (mCursor >= mTotCnt)
			mCursor = 0;
		
		startPlay();
		((TextView)findViewById(R.id.dictation_study_question_count_text)).setText((mCursor + 1) + "/" + mTotCnt);
	}
	
	/**
	 * The item is marked played before the redraw, so the current item counts toward the finish
	 * condition. The tooltip appears under the same condition that makes next ask to finish.
	 */
	private synchronized void startPlay() {
		if (mDictation == null || mDictation.size() <= 0)
			return;
		
		setWasStudy(mCursor);
		setCursor(mCursor, mTotCnt);
		setPlayer(getFileName(mCursor));
		
		if (mAnimationDrawable != null)
			mAnimationDrawable.start();
		
		mTooltip.setVisibility((mCursor >= (mTotCnt - 1) && isFinishedStudy()) ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Leaving the screen for any reason ends this activity. When mIsReStart holds, the title paper
	 * opens first, so study restarts from it.
	 */
	@Override
	protected void onPause() {
		
		playerEnd();

		if( !isFinishing() ) 
		{
			if( mIsReStart ) {
				startActivity(new Intent(this, DictationTitlePaperActivity.class).putExtra("MuteGuideMessage", true));
			}
			finish();
		}
		
		super.onPause();
	}
	
	/**
	 * Runs once prepareAsync completes; playback starts immediately and the button switches to its
	 * pause image.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mPlayer != null) {
			mPlayer.start();
			mBtnPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.selector_gray_circle_pause_bg));
		}
	}

	/**
	 * Playback loops with a gap: pause, wait 2 s, seek to 0, and onSeekComplete starts again. The
	 * null check inside the runnable covers a release during the wait.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mPlayer != null) {
			mPlayer.pause();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mPlayer != null)
						mPlayer.seekTo(0);
				}
			}, 2 * 1000);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mPlayer != null)
			mPlayer.start();
	}

	/**
	 * Does nothing without a player; otherwise it toggles audio, animation and button image
	 * together.
	 */
	protected void playPause() {
		if (mPlayer == null)
			return;
		
		if (mPlayer.isPlaying()) {
			if (mAnimationDrawable != null)
				mAnimationDrawable.stop();
			mPlayer.pause();
			mBtnPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.selector_gray_circle_play_bg));
		}
		else {
			if (mAnimationDrawable != null)
				mAnimationDrawable.start();
			mPlayer.start();
			mBtnPlayPause.setImageDrawable(getResources().getDrawable(R.drawable.selector_gray_circle_pause_bg));	
		}
	}
		
	/**
	 * Builds a new player on every call, so callers release the old one first, as prev, next and
	 * onOk do through playerEnd. A failure in setDataSource is logged and that item does not play.
	 */
	private synchronized void setPlayer(String path)  
	{
		try {
			mPlayer = new MediaPlayer();
			mPlayer.reset();
			mPlayer.setDataSource(path);
			mPlayer.setOnSeekCompleteListener(this);
	        mPlayer.setOnCompletionListener(this);
	        mPlayer.setOnPreparedListener(this);
			mPlayer.prepareAsync();

		} catch( Exception e ) {
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * stop is called only while playing, and release always runs; once the field is null, repeat
	 * calls do nothing.
	 */
	private synchronized void playerEnd() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying() == true)
				mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	/**
	 * Does nothing if a message box is already open. The dialog's dismissal is routed to
	 * onDialogDismiss.
	 */
	private void showFinishConfirm() {
		
		if (isShowingMsgBox())
			return;
		
		playerEnd();
		mMsgBox = new MessageBox(this, 0, R.string.string_dictation_finish_message);
		mMsgBox.setConfirmText(R.string.string_common_yes);	
		mMsgBox.setCancelText(R.string.string_common_no);		
		mMsgBox.setOnDialogDismissListener(this);
		mMsgBox.show();
	}

	@Override
	public void onDialogDismiss(int dialogResult, int id) {
		// A cancel result (the "no" button) continues studying from the first item through next().
		// Any other result completes the step.
		if (BaseDialog.DIALOG_CANCEL == dialogResult)
			next();
		else
			onOk();
	}
	
	
	/**
	 * mIsStudyComplete makes the status update and the next activity happen only once, even if a
	 * later reply arrives.
	 */
	private void goNextStatus() {

		if (mIsStudyComplete == true)
			return;
		mIsStudyComplete = true;
		
		StudyDataUtil.setCurrentStudyStatus(this, "S52");
		if (StudyData.getInstance().mIsMovieExist)
			startActivity(new Intent(DictationActivity.this, MovieReviewTitlePaperActivity.class));
		else
			startActivity(new Intent(DictationActivity.this, StudyOutcomeActivity.class));
		finish();
	}

	/**
	 * Pairs a file path with a flag set once the item has started playing.
	 */
	public class DictationInfo {
		public String fileName;
		public boolean wasStudy;
		
		public DictationInfo() {
			this.fileName = "";
			this.wasStudy = false;
		}
		public DictationInfo(String fileName) {
			this.wasStudy = false;
			this.fileName = fileName;
		}
		public DictationInfo(String fileName, boolean wasStudy) {
			this.fileName = fileName;
			this.wasStudy = wasStudy;
		}
	}
}
