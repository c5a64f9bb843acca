/*
 * Groups plain record types: download jobs, study options, upcoming and today's study units,
 * review books and audio, customer settings, login details and week-calendar cells. Only
 * DownloadContent has behavior: it collects the files to fetch for one study unit, tagged with a
 * priority flag. The other types are public-field holders with defaults, and several carry the
 * same product, series and book numbers, so values can be copied between them field by field.
 */
package com.zalravan.hssb.student.standard.db;

import java.util.ArrayList;

public class DatabaseData {
	public static class DownloadContent {
		private static final String TAG = "DownloadContent";

		/**
		 * Set by the constructor along with the study unit id; mUnitFileList starts empty and
		 * grows only through addStudyUnit.
		 */
		public boolean mPriority = false;
		public int mStudyUnitId = 0;
		public ArrayList<UnitFile> mUnitFileList = new ArrayList<UnitFile>();

		public static class UnitFile {
			/**
			 * These fields have no defaults; the constructor stores the id, URL and save path
			 * exactly as given.
			 */
			public int mDownloadId;
			public String mDownloadUrl;
			public String mSavePath;

			public UnitFile(int downloadId, String downloadUrl, String savePath) {
				mDownloadId = downloadId;
				mDownloadUrl = downloadUrl;
				mSavePath = savePath;
			}
		}

		public DownloadContent(int studyUnitId, boolean priority) {
			mStudyUnitId = studyUnitId;
			mPriority = priority;
		}

		/**
		 * Appends with no check for duplicates or null, so adding the same UnitFile twice lists it
		 * twice.
		 */
		public void addStudyUnit(UnitFile unitFile) {
			mUnitFileList.add(unitFile);
		}

		public int getStudyUnitId() {
			return mStudyUnitId;
		}
	}

	// WebSB
	public static class StudyOption {
		public boolean mIsAutoArtt = false;
		public boolean mIsCaption = false;
		public boolean mIsStudyGuide = true;
		public boolean mIsFastRewind = true;
		/**
		 * Defaults to true here, while StudyData.mIsDictation defaults to false.
		 */
		public boolean mIsDictation = true;
		public int mMiddleRepeatCnt = 1;
		public int mElementarytRepeatCnt = 3;
		public boolean mIsReviewBook = true;
		public int mRepeatCnt = 1;
		/**
		 * The last four flags drop the m prefix used by the other fields, so they are referenced
		 * as isRecordUpload, isParagraph, isVIPSkip and isWPTimeLimit.
		 */
		public boolean isRecordUpload = false;
		public boolean isParagraph = true;
		public boolean isVIPSkip = true;
		public boolean isWPTimeLimit = true;
	}

	// WebSB
	public static class DownloadStudyUnit {
		public int mProductNo = 0;
		public int mSeriesNo = 0;
		public int mBookNo = 0;
		public int mRealBookNo = 0;
		public int mStudyUnitNo = 0;
		public String mStudyUnitCode = "";

		public int mDictationCnt = 0;

		public boolean mIsCdnBFile = false;
		public boolean mIsCdnVideoFile = false;
		public boolean mIsCdnAudio = false;
		public boolean mIsCdnZip = false;

		/**
		 * Word questions are carried as a list of strings, while sentence, vanishing and
		 * mAniTalkCnt content is carried only as counts.
		 */
		public ArrayList<String> mWordQuestionList = new ArrayList<String>();
		public int mSentenceQuestionCnt = 0;
		public int mVanishingQuestionCnt = 0;

		public int mAniTalkCnt = 0;

		public boolean mIsMovie = false;

		public boolean mIsPriority = false;
	}

	// 개인고객 TB_*_*_STUDYPLAN_FUTURE_BOOK (진행 및 예정 교재 학습계획)
	public static class StudyUnit {
		public String mStudyPlanYmd = "";
		public int mProductNo = 0;
		public String mStudyUnitCode = "";
		public int mStudyUnitNo = 0;
		public int mReStudyCnt = 0;

		public int mSeriesNo = 0;
		public String mSeriesName = "";
		public String mSeriesContraction = "";
		public int mBookNo = 0;
		public int mRealBookNo = 0;

		public boolean mIsCdnBFile = false;
		public boolean mIsCdnVideoFile = false;
		public boolean mIsCdnAudio = false;
		public boolean mIsCdnZip = false;

		public boolean mIsMovie = false;
		/**
		 * Defaults to false and is the one StudyUnit field that toString leaves out.
		 */
		public boolean mIsEndOfBook = false;

		@Override
		public String toString() {
			// Quotes the string fields and prints the rest bare. TodayStudyUnit inherits this
			// method, so its own four fields never appear in the output.
			return "StudyUnit{" + "mStudyPlanYmd='" + mStudyPlanYmd + '\''
					+ ", mProductNo=" + mProductNo + ", mStudyUnitCode='"
					+ mStudyUnitCode + '\'' + ", mStudyUnitNo=" + mStudyUnitNo
					+ ", mReStudyCnt=" + mReStudyCnt + ", mSeriesNo="
					+ mSeriesNo + ", mSeriesName='" + mSeriesName + '\''
					+ ", mSeriesContraction='" + mSeriesContraction + '\''
					+ ", mBookNo=" + mBookNo + ", mRealBookNo=" + mRealBookNo
					+ ", mIsCdnBFile=" + mIsCdnBFile + ", mIsCdnVideoFile="
					+ mIsCdnVideoFile + ", mIsCdnAudio=" + mIsCdnAudio
					+ ", mIsCdnZip=" + mIsCdnZip + ", mIsMovie=" + mIsMovie
					+ '}';
		}

	}

	// 개인고객 TB_*_*_STUDYPLAN_BOOK (오늘 할 학습 교재)
	// 개인고객 TB_*_BOOK_INFO(PART)
	public static class TodayStudyUnit extends StudyUnit {
		/**
		 * Adds four strings to the inherited StudyUnit plan, book and CDN fields, all empty until
		 * assigned.
		 */
		public String mStudyStatus = "";
		public String mBookCheckDt = "";

		public String mRecordFileYmd = "";
		public String mExpName = "";
	}

	public static class StudyResultUnitMax {
		/**
		 * Pairs a product number with a study unit number, both 0 until assigned.
		 */
		public int mProductNo = 0;
		public int mStudyUnitNo = 0;
	}

	// 개인고객 TB_ASSIGN_REVIEWUNIT
	public static class ReviewStudyBookUnit {
		public String mStudyUnitCode = "";
		public int mStudyUnitNo = 0;
		public int mRealBookNo = 0;
	}

	// 개인고객 TB_ASSIGN_REVIEWUNIT
	public static class ReviewStudyBook {

		/**
		 * Has no initializer, so as a boolean field it starts false; ReviewStudyAudio's isExpand
		 * behaves the same way.
		 */
		public boolean isExpand;

		public int mProductNo = 0;
		public int mSeriesNo = 0;
		public String mSeriesName = "";
		public int mBookNo = 0;
		public int mRealBookNo = 0;
		public String mSeriesContraction = "";

		/**
		 * The start and last constitution numbers bound the book's range; mUnitList holds its
		 * units and starts empty.
		 */
		public int mBookConstitutionStart = 0;
		public int mBookConstitutionLast = 0;

		public ArrayList<ReviewStudyBookUnit> mUnitList = new ArrayList<DatabaseData.ReviewStudyBookUnit>();
	}

	public static class ReviewStudyAudioUnit {
		public String mStudyUnitCode = "";
		public int mStudyUnitNo = 0;
		public int mRealBookNo = 0;
		/**
		 * The play, review and use times and the use count all start at 0.
		 */
		public int mAudioPlayTime = 0;
		public int mReviewTime = 0;
		public int mUseTime = 0;
		public int mUseCnt = 0;

		public boolean mIsCdnZip = false;
	}

	public static class ReviewStudyAudio {

		public boolean isExpand;

		public int mProductNo = 0;
		public int mSeriesNo = 0;
		public String mSeriesName = "";
		public int mBookNo = 0;
		public int mRealBookNo = 0;
		public int mBookConstitutionStart = 0;
		public int mBookConstitutionLast = 0;
		public int mRestudyCnt = 0;
		public ArrayList<ReviewStudyAudioUnit> mUnitList = new ArrayList<DatabaseData.ReviewStudyAudioUnit>();
	}

	// 개인고객 TB_RECORD_STUDENTONOFF
	public static class CustomerConfig {
		public boolean mIsPhonics = false;
		public boolean mIsSpeaking = true;
		/**
		 * The seven weekday flags all default to true; mStudyCnt starts at 0 and mAlarmTime as an
		 * empty string.
		 */
		public boolean mSun = true;
		public boolean mMon = true;
		public boolean mTue = true;
		public boolean mWed = true;
		public boolean mThu = true;
		public boolean mFri = true;
		public boolean mSat = true;
		public int mStudyCnt = 0;
		public String mAlarmTime = "";
	}

	// 개인고객 TB_LOGIN_INFO (학생 정보)
	public static class LoginCustomer {
		/**
		 * mCustomerNo and mSBCustomerNo are separate numbers, and both are 0 until assigned.
		 */
		public int mCustomerNo = 0;
		public String mUserId = "";
		public String mUserPassword = "";
		public String mCustomerName = "";
		public String mLastLogin = "";

		public boolean mIsStudyGuide = true;

		public int mSBCustomerNo = 0;
	}

	public static class WeekCalendarUnit {
		/**
		 * One day in a week view: its date string, display text, weekday number and two study
		 * counts, all empty or zero until filled.
		 */
		public String mDate = "";
		public String mDisplayText = "";
		public int mWeekDay = 0;

		public int mStudyUnitCnt = 0;
		public int mWeekStudyCnt = 0;
	}

}
