/*
 * Menu of review steps for the current book: each button is shown only when the shared StudyData
 * has matching content, and tapping it opens that step's screen. initLayout looks up the buttons,
 * registers this activity as their click listener, writes the book heading and sets each button's
 * visibility. onClick maps button ids to activities, and back presses simply finish the menu.
 */
package com.zalravan.hssb.student.standard.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.ui.base.BaseActivity;
import com.zalravan.hssb.student.standard.vanishing.VanishingTitlePaperActivity;

public class ReviewStepSelectActivity extends BaseActivity {
	private static final String TAG = "[ReviewStepSelectActivity]";
	
	private Button mAudioBtn = null;
	private Button mWordExamBtn = null;
	private Button mSentenceExamBtn = null;
	private Button mVanishingExamBtn = null;
	private Button mDictationBtn = null;
	private Button mMovieReviewBtn = null;
	private Button mAudioRestudyBtn = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.review_step_select);

		// The registered back callback finishes the activity rather than doing any other back
		// handling.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				finish();
			}
		});

		// The layout is set and wired before super.onCreate runs.
		initLayout();
		super.onCreate(savedInstanceState);
	}

	private void initLayout() {
		((TextView)findViewById(R.id.titlebar_text)).setText("단계 선택");

		mAudioBtn = (Button) findViewById(R.id.audio_btn);
		mWordExamBtn = (Button) findViewById(R.id.word_exam_btn);
		mSentenceExamBtn = (Button) findViewById(R.id.sentence_exam_btn);
		mVanishingExamBtn = (Button) findViewById(R.id.vanishing_exam_btn);
		mDictationBtn = (Button) findViewById(R.id.dictation_btn);
		mMovieReviewBtn = (Button) findViewById(R.id.moviereview_btn);
		mAudioRestudyBtn = (Button) findViewById(R.id.audio_restudy_btn);

		TextView reviewStepName = (TextView) findViewById(R.id.review_step_name);

		mAudioBtn.setOnClickListener(this);
		mWordExamBtn.setOnClickListener(this);
		mSentenceExamBtn.setOnClickListener(this);
		mVanishingExamBtn.setOnClickListener(this);
		mDictationBtn.setOnClickListener(this);
		mMovieReviewBtn.setOnClickListener(this);
		mAudioRestudyBtn.setOnClickListener(this);
		
		StudyData data = StudyData.getInstance();
		// Heading joins the series name, the real book number with a volume suffix, and the study
		// unit code, separated by " - ".
		reviewStepName.setText(data.mSeriesName + " " + data.mRealBookNo+"권" + " - " + data.mStudyUnitCode);
		
		// Audio and movie buttons follow their existence flags; the question-based buttons hide
		// when their list is empty.
		mAudioBtn.setVisibility(data.mIsAudioExist ? View.VISIBLE : View.GONE);
		mWordExamBtn.setVisibility(data.mWordQuestion.size() == 0 ? View.GONE : View.VISIBLE);
		mSentenceExamBtn.setVisibility(data.mSentenceQuestion.size() == 0 ? View.GONE : View.VISIBLE);
		mVanishingExamBtn.setVisibility(data.mVanishingQuestion.size() == 0 ? View.GONE : View.VISIBLE);
		mDictationBtn.setVisibility(data.mDictation.size() == 0 ? View.GONE : View.VISIBLE);

		mMovieReviewBtn.setVisibility(data.mIsMovieExist ? View.VISIBLE : View.GONE);
		
		// Body restudy is offered when either body text or body video exists for review.
		if(data.mReviewIsBodyExist || data.mReviewISBodyVideoExist) {
			mAudioRestudyBtn.setVisibility(View.VISIBLE);
		} else {
			mAudioRestudyBtn.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each step opens its title screen first, except audio restudy, which goes straight to its
		// activity.
		switch(v.getId()) {
		case R.id.audio_btn:
			Intent intent = new Intent(this, SmartStudyTitlePaperActivity.class);
			startActivity(intent);
			break;
		case R.id.word_exam_btn:
			intent = new Intent(this, WordTitlePaperActivity.class);
			startActivity(intent);
			break;
		case R.id.sentence_exam_btn:
			intent = new Intent(this, SentenceTitlePaperActivity.class);
			startActivity(intent);
			break;
		case R.id.vanishing_exam_btn:
			intent = new Intent(this, VanishingTitlePaperActivity.class);
			startActivity(intent);
			break;
		case R.id.dictation_btn:
			intent = new Intent(this, DictationTitlePaperActivity.class);
			startActivity(intent);
			break;
		case R.id.moviereview_btn:
			intent = new Intent(this, MovieReviewTitlePaperActivity.class);
			startActivity(intent);
			break;
		case R.id.audio_restudy_btn:
			intent = new Intent(this, AudioReStudyActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
