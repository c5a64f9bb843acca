package com.zalravan.hssb.student.standard.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.ui.adapter.StudyResultsWordAdapter;
import com.zalravan.hssb.student.standard.ui.base.BaseStudyActivity;
import com.zalravan.hssb.student.standard.ui.control.StepStatusBar;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;
import com.zalravan.hssb.student.standard.vanishing.VanishingTitlePaperActivity;

import java.util.ArrayList;

/**
 * The word exam (S31/S32): each word of the unit is heard (its mp3) and read, and its meaning is
 * chosen among the four of its mDistractorList, the answer being the 1-based position. After the
 * last word the results are shown; the wrong words may be taken again, their results replaced,
 * until the next step is chosen.
 */
public class WordExamActivity extends BaseStudyActivity implements View.OnClickListener {

	/**
	 * The order numbers the answers: the option at index i shows item i of mDistractorList and
	 * answers i + 1.
	 */
	private static final int[] OPTION_IDS = {
		R.id.word_exam_option_1, R.id.word_exam_option_2, R.id.word_exam_option_3, R.id.word_exam_option_4 };

	private TextView mQuestionView = null;
	private TextView mCountView = null;
	private TextView mResultView = null;

	/** The wrong words are being taken again: answers replace their results. */
	private boolean mIsRetry = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.word_exam_main);

		mStudyData = StudyData.getInstance();

		// Without words the screen stays open with no widgets bound and nothing started.
		if (mStudyData.mWordQuestion.isEmpty()) {
			Toast.makeText(this, R.string.string_common_study_data_error, Toast.LENGTH_SHORT).show();
			CommonUtil.sendLog(mContext, mLogger, "WordExam 학습 데이터를 확인하시기 바랍니다.");
			return;
		}

		mQuestionView = (TextView) findViewById(R.id.word_exam_question_text);
		mCountView = (TextView) findViewById(R.id.word_exam_count_text);
		mResultView = (TextView) findViewById(R.id.word_exam_result_text);
		for (int id : OPTION_IDS)
			findViewById(id).setOnClickListener(this);
		findViewById(R.id.word_exam_listen_btn).setOnClickListener(this);
		findViewById(R.id.word_exam_retry_btn).setOnClickListener(this);
		findViewById(R.id.word_exam_next_btn).setOnClickListener(this);

		setTitlebarText(mStudyData.mProductName);
		showTitlebarSettingMenu(this);
		setPreferencesCallback();
		((StepStatusBar) findViewById(R.id.setp_statusbar)).setHighlights(StepStatusBar.STATUS_WORD_EXAM);

		StudyDataUtil.setCurrentStudyStatus(this, "S31");

		// The first round takes every word; readyWrongStudy resets both counters for the wrong
		// ones.
		mTotalStudyCount = mStudyData.mWordQuestion.size();
		mCurStudyIndex = 0;
		setStudy();
	}

	/** The words being taken: all of them, or the wrong ones again. */
	private ArrayList<StudyData.WordQuestion> getQuestions() {
		// mCurStudyIndex and mTotalStudyCount always refer to the list returned here.
		return mIsRetry ? mStudyData.mWrongWordQuestion : mStudyData.mWordQuestion;
	}

	private void setStudy() {
		StudyData.WordQuestion question = getQuestions().get(mCurStudyIndex);

		mQuestionView.setText(question.mQuestion);
		mCountView.setText((mCurStudyIndex + 1) + "/" + mTotalStudyCount);
		for (int i = 0; i < OPTION_IDS.length; i++) {
			// Fewer than four distractors leave the remaining options blank; a fifth and any later
			// ones are never shown.
			String option = i < question.mDistractorList.size() ? question.mDistractorList.get(i) : null;
			((TextView) findViewById(OPTION_IDS[i])).setText(option == null ? "" : option);
		}

		playWord(question.mSoundFile);
	}

	private void playWord(String path) {
		// The last sound is released first, so a new word or the listen button never plays two at
		// once.
		playerEnd();
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// Prepared without blocking the screen and started once ready; a failure is logged and
			// the word stays silent.
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			CommonUtil.sendLog(mContext, mLogger, e.fillInStackTrace().toString());
		}
	}

	private void playerEnd() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/** Keeps the answer (1-4) of the current word, then goes on to the next word or the results. */
	private void answer(int customerAnswer) {
		// In the retry, mCurStudyIndex is the position in mWrongWordQuestion; the first round adds
		// results in question order.
		if (mIsRetry)
			StudyDataUtil.updateWordResult(mCurStudyIndex, customerAnswer);
		else
			StudyDataUtil.addWordResult(customerAnswer);

		mCurStudyIndex++;
		if (mCurStudyIndex < mTotalStudyCount)
			setStudy();
		else
			setWordResult();
	}

	/** After a second round the wrong words are those still wrong. */
	private void setWordResult() {
		playerEnd();
		if (mIsRetry)
			StudyDataUtil.updateWrongWordQuestion();

		// Since retries replace results, total counts every word once and total - wrong are the
		// right ones: 10 words with 3 wrong shows 10 and 7.
		int total = mStudyData.mWordResult.size();
		int wrong = mStudyData.mWrongWordQuestion.size();

		findViewById(R.id.word_exam_study_layout).setVisibility(View.GONE);
		findViewById(R.id.word_exam_result_layout).setVisibility(View.VISIBLE);
		// A retry is offered only while wrong words remain.
		findViewById(R.id.word_exam_retry_btn).setVisibility(wrong > 0 ? View.VISIBLE : View.GONE);
		mResultView.setText(wrong == 0 ? getString(R.string.string_study_result_all_correct)
				: getString(R.string.string_word_exam_result, total, total - wrong));

		RecyclerView list = (RecyclerView) findViewById(R.id.word_exam_result_list);
		list.setLayoutManager(new GridLayoutManager(this, 2));
		list.setAdapter(new StudyResultsWordAdapter(mStudyData.mWordQuestion, mStudyData.mWordResult, this));
	}

	private void readyWrongStudy() {
		// Set before setStudy, so getQuestions returns the wrong words.
		mIsRetry = true;
		mCurStudyIndex = 0;
		mTotalStudyCount = mStudyData.mWrongWordQuestion.size();

		findViewById(R.id.word_exam_result_layout).setVisibility(View.GONE);
		findViewById(R.id.word_exam_study_layout).setVisibility(View.VISIBLE);
		setStudy();
	}

	@Override
	public void onClick(View v) {
		if (singleProcessChecker())
			return;

		int id = v.getId();
		for (int i = 0; i < OPTION_IDS.length; i++) {
			if (id == OPTION_IDS[i]) {
				answer(i + 1);
				return;
			}
		}

		if (id == R.id.word_exam_listen_btn) {
			playWord(getQuestions().get(mCurStudyIndex).mSoundFile);
		} else if (id == R.id.word_exam_retry_btn) {
			readyWrongStudy();
		} else if (id == R.id.word_exam_next_btn) {
			goNextStatus();
		} else if (id == R.id.setting_base) {
			// The results are dropped, and the exam starts again from its title paper, which opens
			// the settings.
			StudyDataUtil.clearWordResult();
			startActivity(new Intent(this, WordTitlePaperActivity.class)
					.putExtra("GoSetting", true).putExtra("MuteGuideMessage", true));
			setFinish();
			finish();
		}
	}

	/**
	 * Leaving the screen ends the exam: with mIsReStart set, the results are cleared and the title
	 * paper opens again.
	 */
	@Override
	protected void onPause() {
		if (!isFinishing()) {
			if (mIsReStart) {
				StudyDataUtil.clearWordResult();
				startActivity(new Intent(this, WordTitlePaperActivity.class).putExtra("MuteGuideMessage", true));
			}
			setFinish();
			finish();
		}
		super.onPause();
	}

	/** The next step in the order of the steps: sentence, vanishing, dictation, movie, outcome. */
	private void goNextStatus() {
		if (mIsStudyComplete)
			return;
		// Set before leaving, so a second tap on next does nothing.
		mIsStudyComplete = true;

		Class<?> cls = StudyOutcomeActivity.class;
		// A step is taken only when it has questions (and, for vanishing and dictation, its flag
		// is set); when none does, the outcome comes next.
		if (mStudyData.mSentenceQuestion.size() > 0)
			cls = SentenceTitlePaperActivity.class;
		else if (mStudyData.mIsParagraph && mStudyData.mVanishingQuestion.size() > 0)
			cls = VanishingTitlePaperActivity.class;
		else if (mStudyData.mIsDictation && mStudyData.mDictation.size() > 0)
			cls = DictationTitlePaperActivity.class;
		else if (mStudyData.mIsMovieExist)
			cls = MovieReviewTitlePaperActivity.class;

		startActivity(new Intent(this, cls));

		// S32 saves the word results (sbm_study_word_detail) and the counts of words and wrong words.
		StudyDataUtil.setCurrentStudyStatus(this, "S32");

		finish();
	}
}
