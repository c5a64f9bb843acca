/*
 * Holds the state of the current study session in one lazily created instance: options, plan and
 * book identifiers, content file paths, question lists, answer results and the parallel review
 * data. Callers read and write the public fields directly through getInstance(). clear() discards
 * all of it, so the next getInstance() builds a fresh instance with the defaults and a new start
 * time. The nested classes are plain records for questions, results, page entries and pop-quiz
 * entries, and they fill the list fields.
 */
package com.zalravan.hssb.student.standard.data;

import java.util.ArrayList;

public class StudyData {

	private static final String TAG = "[StudyData]";

	private static StudyData mStudyData;

	/**
	 * Set once, to the wall-clock time in milliseconds at which getInstance() creates the
	 * instance; it is not refreshed while the instance lives, only after clear().
	 */
	public long mStudyStartTime = 0;

	// 학습 옵션
	public boolean mIsAutoArtt = false;
	public boolean mIsCaption = false;
	public boolean mIsStudyGuide = true;
	public boolean mIsFastRewind = true;
	public boolean mIsDictation = false;
	/**
	 * Main and review practice counts both start at 3 and are independent fields.
	 */
	public int mPracticeCnt = 3;
	public int mReviewPracticeCnt = 3;
	public boolean mIsAudioRecordUpload = false;
	public boolean mIsParagraph = true;
	public boolean mIsVIPSkip = true;
	public boolean mIsWpTimeLimit = true;

	// 학습계획 정보
	// WebSB : 학생 학습계획
	public boolean mIsPrevious = false;
	public int mCustomerNo = 0;
	public String mStudyPlanYmd = "";
	public String mRecordFileYmd = "";
	public int mProductNo = 0;
	public String mStudyUnitCode = "";
	public int mReStudyCnt = 0;
	public int mStudyUnitNo = 0;

	// WebSB : 제품마스터
	public String mProductName = "";

	// WebSB : 책 시리즈
	public int mSeriesNo = 0;
	public String mSeriesName = "";
	public String mSeriesContraction = "";

	// WebSB : 책 정보
	public int mBookNo = 0;
	/**
	 * Kept apart from mBookNo; both are 0 until assigned.
	 */
	public int mRealBookNo= 0;

	public String mAudioTagFile = "";
	public String mAudioSoundFile = "";
	
	public String mPopupStudyPath = "";

	// WebSB : 콘텐츠, 동영상
	public ArrayList<String> mVideoFile = new ArrayList<String>();

	// WebSB : 콘텐츠, 음원
	public int mAudioTotalMin = 0;
	
	public String mAudioRecordPath = "";
	public int mAudioRecordIndex = 0;
	public String mAudioRecordFilePath = "";
	
	public boolean mIsVoiceRecoginition = false;
	
	public int mAudioStudyTime = 0;
	public int mRTagRepeatCnt = 1;

	// 문제 정보
	// WebSB : 단어문제
	public ArrayList<WordQuestion> mWordQuestion = new ArrayList<WordQuestion>();

		//WebSB : 단어문제파일
		public ArrayList<PageInfo> mPageInfo = new ArrayList<PageInfo>();

	// WebSB : 문장문제 및 타이핑문제 통합
	public ArrayList<SentenceQuestion> mSentenceQuestion = new ArrayList<SentenceQuestion>();
	
	/**
	 * Every list field here starts as an empty ArrayList, so callers can add to it or iterate it
	 * without a null check.
	 */
	public ArrayList<String> mDictation = new ArrayList<String>();

	// WebSB : 단어문제목록
	public ArrayList<WordResult> mWordResult = new ArrayList<WordResult>();

	// WebSB : 문장문제목록
	public ArrayList<SentenceResult> mSentenceResult = new ArrayList<SentenceResult>();

	// 오답 문제
	// WebSB : 단어문제목록
	public ArrayList<WordQuestion> mWrongWordQuestion = new ArrayList<WordQuestion>();

	// WebSB : 문장문제목록
	public ArrayList<SentenceQuestion> mWrongSentenceQuestion = new ArrayList<SentenceQuestion>();

	// 진단테스트 팝퀴즈
	public ArrayList<String> mAniTalk = new ArrayList<String>();

	// 파일 존재여부
	public boolean mIsMovieExist = false;
	/**
	 * Existence flags all start false, so content counts as absent until something sets a flag.
	 */
	public boolean mIsAudioExist = false;
	public boolean mIsZipExist = false;

	// 파일 정보
	public String mMovieFile = "";

	/**
	 * Each entry is a PopquizSkipInfo pairing a pop-quiz order with its type.
	 */
	public ArrayList<PopquizSkipInfo> mPopquizSkip = new ArrayList<PopquizSkipInfo>();

	// 학습 결과 정보
	// WebSB : 사라지는 단어문제목록
	public ArrayList<VanishingQuestion> mVanishingQuestion = new ArrayList<VanishingQuestion>();
	public ArrayList<VanishingResult> mVanishingResult = new ArrayList<VanishingResult>();
	public ArrayList<ExamResult> mExamResult = new ArrayList<ExamResult>();
	/**
	 * Empty string until a status is assigned.
	 */
	public String mCurrentStatus = "";

	// 복습 정보
	public boolean mIsReviewExist = false;
	// WebSB : 학생 학습계획
	public String mReviewStudyPlanYmd = "";
	public int mReviewProductNo = 0;
	public String mReviewStudyUnitCode = "";
	public int mReviewReStudyCnt = 0;
	public int mReviewStudyUnitNo = 0;

	// WebSB : 제품마스터
	public String mReviewProductName = "";
	public int mReviewSeriesNo =0;
	public String mReviewSeriesName = "";

	// WebSB : 책 정보
	public int mReviewBookNo = 0;
	// 리뷰 파일 정보
	public boolean mReviewIsBodyExist = false;
	public boolean mReviewISBodyVideoExist = false;
	public String mReviewBodySoundFile = "";
	public String mReviewBodyVideoFile = "";
	public boolean mIsReviewVoiceRecoginition = false;
	// 리뷰 문제 정보
	public ArrayList<WordQuestion> mReviewWordQuestion = new ArrayList<WordQuestion>();
	public ArrayList<SentenceQuestion> mReviewSentenceQuestion = new ArrayList<SentenceQuestion>();
	// WebSB : 단어문제목록
	public ArrayList<WordResult> mReviewWordResult = new ArrayList<WordResult>();
	// WebSB : 문장문제목록
	public ArrayList<SentenceResult> mReviewSentenceResult = new ArrayList<SentenceResult>();

	// 오답 문제
	// WebSB : 단어문제목록
	public ArrayList<WordQuestion> mWrongReviewWordQuestion = new ArrayList<WordQuestion>();
	// WebSB : 문장문제목록
	public ArrayList<SentenceQuestion> mWrongReviewSentenceQuestion = new ArrayList<SentenceQuestion>();

	/**
	 * Creates the shared instance on the first call and stamps its start time; later calls return
	 * the same object until clear() is called.
	 */
	public static StudyData getInstance() {

		if (mStudyData == null) {
			mStudyData = new StudyData();

			mStudyData.mStudyStartTime = System.currentTimeMillis();
		}
		return mStudyData;
	}

	/**
	 * Later getInstance() callers get a new instance, but code still holding the old reference
	 * keeps seeing its values.
	 */
	public static void clear() {
		mStudyData = null;
	}

	// WebSB
	// 문장문제 및 타이핑 문제 통합
	public static class SentenceQuestion {

		/**
		 * Shared by sentence questions and typing questions; the main, wrong and review sentence
		 * lists all hold this type.
		 */
		public int mSentenceQuestionNo = 0;
		public int mQuestionOrder = 0;
		public String mSentence = "";
		public String mTextSentence = "";
		
		public String mSoundFile = "";
    	public String mRecordFile = "";
	}

	// 개인고객 TB_*_*_CUSTOMER_WORDQUESTION_INFO
	public static class WordQuestion {
		/**
		 * mAnswer is an int while the choices are strings in mDistractorList; WordResult likewise
		 * keeps both of its answers as ints.
		 */
		public int mWordQuestionNo = 0;
		public int mQuestionOrder = 0;
		public String mQuestion = "";
		public String mMeaning = "";
		public int mAnswer = 0;
		public String mSoundFile = "";
		
		public ArrayList<String> mDistractorList = new ArrayList<String>();
	}

	// WebSB
	public static class PageInfo {
		/**
		 * A new entry starts with mIsUsed true, and the other fields start zero or empty.
		 */
		public String mType = "";
		public int mPageOrder = 0;
		public int mPageNo = 0;
		public String mText = "";
		public int mTagTime = 0;
		
		public boolean mIsUsed = true;
	}

	// WebSB
	public static class PopquizSkipInfo {

		/**
		 * Both values are plain ints, 0 until assigned.
		 */
		public int mPopquizOrder = 0;
		public int mPopquizType = 0;
	}

	// WebSB
	public static class SentenceResult {

		/**
		 * mIsCorrect is an int here and in VanishingResult and ExamResult, but a boolean in
		 * WordResult, so code that compares results must handle both forms.
		 */
		public int mQuestionOrder = 0;
		public int mIsCorrect = 0;
		public String mCorrectAnswer = "";
		public String mCustomerAnswer = "";
		public int mSentenceQuestionNo = 0;
		
		public String mSoundFile = "";
	}

	public static class VanishingResult {

		/**
		 * Adds mRetryCnt to the sentence-result fields, matching the retry count carried by
		 * VanishingQuestion.
		 */
		public int mQuestionOrder = 0;
		public int mIsCorrect = 0;
		public String mCorrectAnswer = "";
		public String mCustomerAnswer = "";
		public int mRetryCnt = 0;
		public int mVanishingQuestionNo = 0;
        public String mSoundFile = "";
	}

	public static class ExamResult {

		public int mStudyOrder = 0;
		public int mIsCorrect = 0;
		public int mTagType = 0;
		public int mQuestionOrder = 0;
		/**
		 * mQuestionNo is a string here, while the other records use int question numbers.
		 */
		public String mQuestionNo = "";
		public String mCustomerAnswer = "";
		public int mMaxRecTime = 0;
	}

	public static class StudyResult {
		/**
		 * Holds a total and a correct count for each of words, sentences and vanishing questions,
		 * plus the total study time.
		 */
		public String mProductName = "";
		public int mWordTotal = 0;
		public int mWordCorrect = 0;
		public int mSentenceTotal = 0;
		public int mSentenceCorrect = 0;
		public int mStudyTotalTime = 0;
		public int mVanishingTotal = 0;
		public int mVanishingCorrect = 0;
	}

	// WebSB
	// 사라지는 문장문제
	public static class VanishingQuestion {
		public int mVanishingQuestionNo = 0;
		public int mQuestionOrder = 0;
		public String mSentence = "";
		public String mTextSentence = "";
		public String mSoundFile = "";

		/**
		 * Has no initializer, but as an int field it still starts at 0.
		 */
		public int mRetryCnt;
		public String mRecordFile = "";
	}

	// WebSB
	public static class WordResult {

		public int mQuestionOrder = 0;
		public boolean mIsCorrect = false;
		public int mCorrectAnswer = 0;
		public int mCustomerAnswer = 0;
		public int mWordQuestionNo = 0;
		
		public String mMeaning = "";
		public String mSoundFile = "";
	}
}
