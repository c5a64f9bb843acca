package com.zalravan.hssb.student.standard.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.ui.base.BaseStudyActivity;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;

import java.io.File;

/**
 * Screen for word re-study: each review word (one the last unit's word exam found wrong) is heard
 * from its mp3 and read, and its meaning chosen among the four of its mDistractorList, the answer
 * being the 1-based position. The answers are the review's word results (R31 at the start, R32
 * keeps them); after the result screen the review goes on to its sentences, or back to the day's
 * steps as the other review screens do.
 */
public class WordReStudyActivity extends BaseStudyActivity implements View.OnClickListener {

	/**
	 * The order numbers the answers: the option at index i shows item i of mDistractorList and
	 * answers i + 1.
	 */
	private static final int[] OPTION_IDS = {
			R.id.word_restudy_option_1, R.id.word_restudy_option_2, R.id.word_restudy_option_3, R.id.word_restudy_option_4 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.word_restudy_main);

		mStudyData = StudyData.getInstance();

		// As in the sentence review, invalid data leaves the screen with no widgets bound.
		if (!checkValidStudyData()) {
			return;
		}

		for (int id : OPTION_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.word_restudy_listen_btn).setOnClickListener(this);
		findViewById(R.id.word_restudy_next_btn).setOnClickListener(this);
		showTitlebarSettingMenu(this);

		// R01 is kept only when the review starts here, with no text to listen to first.
		StudyDataUtil.setCurrentStudyStatus(this, "R01");
		// R31 follows R01 at once: the word review is under way.
		StudyDataUtil.setCurrentStudyStatus(this, "R31");

		mTotalStudyCount = mStudyData.mReviewWordQuestion.size();
		setStudy();
		// Set only after the first word is shown; until then, and always when the data is invalid,
		// onClick ignores taps.
		mIsStudyStart = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		((TextView) findViewById(R.id.product_name)).setText(mStudyData.mReviewProductName);
		((TextView) findViewById(R.id.status_name)).setText("단어 보충");
	}

	/**
	 * Leaving the screen for any reason other than finishing ends the review of the words: with
	 * mIsReStart set, the answers are cleared and the title paper opens again at target 1.
	 */
	@Override
	protected void onPause() {
		if (!isFinishing()) {
			if (mIsReStart) {
				StudyDataUtil.clearReviewWordResult();
				startActivity(new Intent(this, ReStudyTitlePaperActivity.class).putExtra("MuteGuideMessage", true).putExtra(
						"targetActivity", 1));
			}
			setFinish();
			finish();
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if (!mIsStudyStart || singleProcessChecker()) {
			return;
		}

		int id = v.getId();
		for (int i = 0; i < OPTION_IDS.length; i++) {
			if (id == OPTION_IDS[i]) {
				answer(i + 1);
				return;
			}
		}

		if (id == R.id.word_restudy_listen_btn) {
			playWord();
		} else if (id == R.id.word_restudy_next_btn) {
			goNextStatus();
		} else if (id == R.id.setting_base) {
			// The answers are dropped, and the title paper opens again at target 1, going on to
			// the settings.
			StudyDataUtil.clearReviewWordResult();
			startActivity(new Intent(this, ReStudyTitlePaperActivity.class).putExtra("GoSetting", true).putExtra(
					"MuteGuideMessage", true).putExtra("targetActivity", 1));
			setFinish();
			finish();
		}
	}

	/** Valid only when there is at least one review word and every one has its mp3. */
	private boolean checkValidStudyData() {
		// An empty list is invalid.
		boolean isValid = !mStudyData.mReviewWordQuestion.isEmpty();
		for (StudyData.WordQuestion word : mStudyData.mReviewWordQuestion) {
			// &= goes on through every word; one missing mp3 makes the whole set invalid.
			isValid &= new File(word.mSoundFile).exists();
		}

		if (!isValid) {
			Toast.makeText(this, getString(R.string.string_common_study_data_error), Toast.LENGTH_SHORT).show();
			CommonUtil.sendLog(mContext, mLogger, "WordReStudy 학습 데이터를 확인하시기 바랍니다.");
		}
		return isValid;
	}

	private void setStudy() {
		StudyData.WordQuestion word = mStudyData.mReviewWordQuestion.get(mCurStudyIndex);

		((TextView) findViewById(R.id.word_restudy_count_text)).setText((mCurStudyIndex + 1) + "/" + mTotalStudyCount);
		((TextView) findViewById(R.id.word_restudy_question_text)).setText(word.mQuestion);
		// Each review word needs at least four distractors, as get(i) throws otherwise; a fifth
		// and any later ones are never shown.
		for (int i = 0; i < OPTION_IDS.length; i++) {
			((TextView) findViewById(OPTION_IDS[i])).setText(word.mDistractorList.get(i));
		}
		playWord();
	}

	private void playWord() {
		// The last sound is released first, so two never play at once.
		playerEnd();
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(mStudyData.mReviewWordQuestion.get(mCurStudyIndex).mSoundFile);
			// Prepared on the main thread from a file that checkValidStudyData found; a failure is
			// logged and the word stays silent.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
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

	/** Results are added in question order: addWordResult takes the word at the count of results so far. */
	private void answer(int customerAnswer) {
		StudyDataUtil.addWordResult(customerAnswer, true);

		mCurStudyIndex = mCurStudyIndex + 1;
		if (mCurStudyIndex < mTotalStudyCount) {
			setStudy();
		} else {
			setWordResult();
		}
	}

	private void setWordResult() {
		playerEnd();
		findViewById(R.id.word_restudy_study_layout).setVisibility(View.GONE);
		findViewById(R.id.word_restudy_result_layout).setVisibility(View.VISIBLE);

		// Read only after the last answer has been added.
		int wrongCount = mStudyData.mWrongReviewWordQuestion.size();
		ImageView trophyImage = (ImageView) findViewById(R.id.word_restudy_result_img);
		TextView resultView = (TextView) findViewById(R.id.word_restudy_result_text);
		// As in the sentence review: 1, 2 and 3 or more wrong pick trophies 02, 03 and 04; none
		// wrong picks trophy 01 and another guide sound.
		if (wrongCount > 0) {
			guidePlay(R.raw.b_40);
			trophyImage.setImageResource(wrongCount == 1 ? R.drawable.img_trophy_02
					: wrongCount == 2 ? R.drawable.img_trophy_03 : R.drawable.img_trophy_04);
			StringBuilder text = new StringBuilder(getString(R.string.string_restudy_word_result, wrongCount));
			for (StudyData.WordQuestion word : mStudyData.mWrongReviewWordQuestion) {
				// Each wrong word goes on its own line as "question - meaning".
				text.append('\n').append(word.mQuestion).append(" - ").append(word.mMeaning);
			}
			resultView.setText(text);
		} else {
			guidePlay(R.raw.b_15);
			trophyImage.setImageResource(R.drawable.img_trophy_01);
			resultView.setText(R.string.string_study_result_all_correct);
		}
	}

	/**
	 * R32 keeps the results. As in the audio review, the sentences' title paper comes next when
	 * there are review sentences; otherwise the review ends and the day's study goes on as the
	 * sentence review takes it.
	 */
	private void goNextStatus() {
		// Guards against a double advance.
		if (mIsStudyComplete) {
			return;
		}
		mIsStudyComplete = true;

		// Kept before any next screen opens.
		StudyDataUtil.setCurrentStudyStatus(this, "R32");

		// Review sentences come first: their title paper opens at target 2.
		if (mStudyData.mReviewSentenceQuestion.size() > 0) {
			startActivity(new Intent(this, ReStudyTitlePaperActivity.class).putExtra("targetActivity", 2));
		} else if (mStudyData.mIsAudioExist) {
			StudyDataUtil.setCurrentStudyStatus(this, "RFN");
			startActivity(new Intent(this, SmartStudyTitlePaperActivity.class));
		} else {
			StudyDataUtil.setCurrentStudyStatus(this, "S01");
			if (mStudyData.mWordQuestion.size() > 0 || mStudyData.mSentenceQuestion.size() > 0
					|| (mStudyData.mIsParagraph && mStudyData.mVanishingQuestion.size() > 0)) {
				startActivity(new Intent(this, ExamPreparingTitlePaperActivity.class));
			} else if (mStudyData.mIsDictation && mStudyData.mDictation.size() > 0) {
				startActivity(new Intent(this, DictationTitlePaperActivity.class));
			} else if (mStudyData.mIsMovieExist) {
				startActivity(new Intent(this, MovieReviewTitlePaperActivity.class));
			} else {
				startActivity(new Intent(this, StudyOutcomeActivity.class));
			}
		}
		finish();
	}
}
