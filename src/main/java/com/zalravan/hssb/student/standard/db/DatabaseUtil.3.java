package com.zalravan.hssb.student.standard.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import java.util.ArrayList;

public class DatabaseUtil {

	private SQLiteDatabase mDb = null;

	/**
	 * 어휘 상세 정보를 저장한다.
	 */
	public void insertWordDetail(boolean pIsReview) {
		int i;
		StudyData mStudyData = StudyData.getInstance();

		// 현재 시간
		String mCurrentDate = CommonUtil.getCurrentDateTime();

		try {
			if (pIsReview) {
				for (i = 0; i < mStudyData.mReviewWordResult.size(); i++) {
					StudyData.WordResult mWordResult = mStudyData.mReviewWordResult.get(i);

					execSQL(String.format("INSERT OR REPLACE INTO sbm_study_word_detail(customer_no, product_no, study_unit_code, re_study_cnt,  study_kind, study_order, is_correct, correct_answer, customer_answer, last_update_dt, word_question_no, crud) values(%d, %d, %s, %d, %d, %d, %d, %s, %s, %s, %d, %s)",
							mStudyData.mCustomerNo,
							mStudyData.mReviewProductNo,
							quote(mStudyData.mReviewStudyUnitCode),
							mStudyData.mReviewReStudyCnt,
							2,
							mWordResult.mQuestionOrder,
							booleanToInt(mWordResult.mIsCorrect),
							quote(String.valueOf(mWordResult.mCorrectAnswer)),
							mWordResult.mCustomerAnswer == 0 ? "null" : quote(String.valueOf(mWordResult.mCustomerAnswer)),
							quote(mCurrentDate),
							mWordResult.mWordQuestionNo,
							quote("C")));
				}
			}
			else {
				for (i = 0; i < mStudyData.mWordResult.size(); i++) {
					StudyData.WordResult mWordResult = mStudyData.mWordResult.get(i);

					execSQL(String.format("INSERT OR REPLACE INTO sbm_study_word_detail(customer_no, product_no, study_unit_code, re_study_cnt,  study_kind, study_order, is_correct, correct_answer, customer_answer, last_update_dt, word_question_no, crud) values(%d, %d, %s, %d, %d, %d, %d, %s, %s, %s, %d, %s)",
							mStudyData.mCustomerNo,
							mStudyData.mProductNo,
							quote(mStudyData.mStudyUnitCode),
							mStudyData.mReStudyCnt,
							1,
							mWordResult.mQuestionOrder,
							booleanToInt(mWordResult.mIsCorrect),
							quote(String.valueOf(mWordResult.mCorrectAnswer)),
							mWordResult.mCustomerAnswer == 0 ? "null" : quote(String.valueOf(mWordResult.mCustomerAnswer)),
							quote(mCurrentDate),
							mWordResult.mWordQuestionNo,
							quote("C")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "insertWordDetail Error : " + e);
		}
	}

	/**
	 * 문장 상세 정보를 저장한다.
	 */
	public void insertSentenceDetail(boolean pIsReview) {
		int i;
		StudyData mStudyData = StudyData.getInstance();

		// 현재 시간
		String mCurrentDate = CommonUtil.getCurrentDateTime();
		Integer mIsUpload = 0;

		try {

			if (pIsReview) {
				for (i = 0; i < mStudyData.mReviewSentenceResult.size(); i++) {
					StudyData.SentenceResult mSentenceResult = mStudyData.mReviewSentenceResult.get(i);
					execSQL(String.format("INSERT OR REPLACE INTO sbm_study_sentence_detail(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order, is_correct, correct_answer, customer_answer, is_upload, sentence_question_no, last_update_dt, crud) values(%d, %d, %s, %d, %d, %d, %d, %s, %s, %d, %d, %s, %s)",
							mStudyData.mCustomerNo,
							mStudyData.mReviewProductNo,
							quote(mStudyData.mReviewStudyUnitCode),
							mStudyData.mReviewReStudyCnt,
							2,
							mSentenceResult.mQuestionOrder,
							mSentenceResult.mIsCorrect,
							quote(mSentenceResult.mCorrectAnswer.replace("\"", "\"\"")),
							quote(mSentenceResult.mCustomerAnswer.replace("\"", "\"\"")),
							mIsUpload,
							mSentenceResult.mSentenceQuestionNo,
							quote(mCurrentDate),
							quote("C")));
				}
			}
			else {
				for (i = 0; i < mStudyData.mSentenceResult.size(); i++) {
					StudyData.SentenceResult mSentenceResult = mStudyData.mSentenceResult.get(i);
					execSQL(String.format("INSERT OR REPLACE INTO sbm_study_sentence_detail(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order, is_correct, correct_answer, customer_answer, is_upload, sentence_question_no, last_update_dt, crud) values(%d, %d, %s, %d, %d, %d, %d, %s, %s, %d, %d, %s, %s)",
							mStudyData.mCustomerNo,
							mStudyData.mProductNo,
							quote(mStudyData.mStudyUnitCode),
							mStudyData.mReStudyCnt,
							1,
							mSentenceResult.mQuestionOrder,
							mSentenceResult.mIsCorrect,
							quote(mSentenceResult.mCorrectAnswer.replace("\"", "\"\"")),
							quote(mSentenceResult.mCustomerAnswer.replace("\"", "\"\"")),
							mIsUpload,
							mSentenceResult.mSentenceQuestionNo,
							quote(mCurrentDate),
							quote("C")));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "insertSentenceDetail Error : " + e);
		}
	}

	/**
	 * pa 문장 상세 정보를 저장한다.
	 */
	public void insertVanishingDetail() {
		int i;
		StudyData mStudyData = StudyData.getInstance();

		// 현재 시간
		String mCurrentDate = CommonUtil.getCurrentDateTime();

		try {

			for (i = 0; i < mStudyData.mVanishingResult.size(); i++) {
				StudyData.VanishingResult mVanishingResult = mStudyData.mVanishingResult.get(i);
				execSQL(String.format("INSERT OR REPLACE INTO sbm_study_pa_sentence_detail(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order, is_correct, correct_answer, customer_answer, is_upload, retry_cnt ,sentence_question_no, last_update_dt, crud) values(%d, %d, %s, %d, %d, %d, %d, %s, %s, %d, %d, %d,%s, %s)",
						mStudyData.mCustomerNo,
						mStudyData.mProductNo,
						quote(mStudyData.mStudyUnitCode),
						mStudyData.mReStudyCnt,
						1,
						mVanishingResult.mQuestionOrder,
						mVanishingResult.mIsCorrect,
						quote(mVanishingResult.mCorrectAnswer.replace("\"", "\"\"")),
						quote(mVanishingResult.mCustomerAnswer.replace("\"", "\"\"")),
						0,
						mVanishingResult.mRetryCnt,
						mVanishingResult.mVanishingQuestionNo,
						quote(mCurrentDate),
						quote("C")));
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "insertVanishingDetail Error : " + e);
		}
	}

	/**
	 * 시험 상세 정보를 저장한다.
	 */
	public void insertExamDetail() {
		int i;
		StudyData mStudyData = StudyData.getInstance();

		// 현재 시간
		String mCurrentDate = CommonUtil.getCurrentDateTime();
		Integer mIsUpload = 0;
		String query;

		try {

			for (i = 0; i < mStudyData.mExamResult.size(); i++) {
				StudyData.ExamResult mExamResult = mStudyData.mExamResult.get(i);
				if (mExamResult.mMaxRecTime != 0)
					query = String.format("INSERT OR REPLACE INTO sbm_study_exam_detail(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order, tag_type, is_correct, is_upload, last_update_dt, question_order, question_no, customer_answer) values(%d, %d, %s, %d, %d, %d, %d, %d, %d, %s, %s, %s, %s)",
							mStudyData.mCustomerNo,
							mStudyData.mProductNo,
							quote(mStudyData.mStudyUnitCode),
							mStudyData.mReStudyCnt,
							1,
							mExamResult.mStudyOrder,
							mExamResult.mTagType,
							mExamResult.mIsCorrect,
							mIsUpload,
							quote(mCurrentDate),
							mExamResult.mQuestionOrder,
							quote(mExamResult.mQuestionNo),
							quote(mExamResult.mCustomerAnswer));
				else
					query = String.format("INSERT OR REPLACE INTO sbm_study_exam_detail(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order, tag_type, is_correct, is_upload, last_update_dt, question_order, question_no, customer_answer, crud) values(%d, %d, %s, %d, %d, %d, %d, %d, %d, %s, %s, %s, %s, %s)",
							mStudyData.mCustomerNo,
							mStudyData.mProductNo,
							quote(mStudyData.mStudyUnitCode),
							mStudyData.mReStudyCnt,
							1,
							mExamResult.mStudyOrder,
							mExamResult.mTagType,
							mExamResult.mIsCorrect,
							mIsUpload,
							quote(mCurrentDate),
							mExamResult.mQuestionOrder,
							quote(mExamResult.mQuestionNo),
							quote(mExamResult.mCustomerAnswer),
							quote("C"));
				execSQL(query);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "insertExamDetail Error : " + e);
		}
	}

	/**
	 * 해당 학습 정보가 결과 테이블에 있는지 체크
	 */
	public boolean isExistStudyResult(int pCustomerNo, int pProductNo, String pStudyUnitCode, int pReStudyCnt) {
		Cursor mDbCursor = null;

		boolean isExist = false;
		String query = String.format("SELECT COUNT(*) FROM sbm_study_result WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d", pCustomerNo, pProductNo, quote(pStudyUnitCode), pReStudyCnt);

		try {

			mDbCursor = mDb.rawQuery(query, null);

			if (mDbCursor != null && mDbCursor.moveToFirst()) {
				if (mDbCursor.getInt(0) != 0) {
					mDbCursor.close();
					mDbCursor = null;
					isExist = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "isExistStudyResult Error : " + e);
		} finally {
			if (mDbCursor != null) {
				mDbCursor.close();
				mDbCursor = null;
			}
		}

		return isExist;
	}

	/**
	 * 녹음 파일 업로드 완료 후 상세 정보 업데이트
	 */
	public void updateRecordFileUpload(String pFileName) {
		if (pFileName.contains("SA") || pFileName.contains("RA"))
			insertRecordDetail(pFileName);
		else
		{
			if (pFileName.contains("VC"))
				updateVanishingDetailIsUpload(pFileName);
			else if (pFileName.contains("PU"))
				updateExamDetailIsUpload(pFileName);
			else
				updateSentenceDetailIsUpload(pFileName);

		}
	}

	/**
	 * 업로드 완료 후 녹음 상세 정보를 Insert한다.
	 */
	public void insertRecordDetail(String pFileName) {
		String mFileName = pFileName.replaceAll(".wav", "").replaceAll(".mp3", "");
		String query;
		
			
				String[] mStrArray = mFileName.split("_");
	
				if (mStrArray.length != 9) {
					Log.e("[DatabaseUtil]", "insertRecordDetail Error : fileName invalid " + mFileName);
					return;
				}

				query = "INSERT OR REPLACE INTO sbm_study_record_detail(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order, start_tag_name, start_tag_time, is_upload, crud) values(?, ?, ?, ?, ?, ?, ?, ?, ?, 'C')";
				Object[] mArgs = new Object[] {
						mStrArray[1],
						mStrArray[2],
						mStrArray[3],
						mStrArray[4],
						mStrArray[5].contains("SA") ? 1 : 2,
						mStrArray[6],
						mStrArray[7],
						mStrArray[8],
						ServiceCommon.IS_BLOB ? 2 : 1 };
			try {
				Log.i("[DatabaseUtil]", "insertRecordDetail localFileName : " + pFileName + " query : " + query);
				mDb.execSQL(query, mArgs);

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("[DatabaseUtil]", "insertRecordDetail Error : " + e);
			}
	}

	/**
	 * 업로드 완료 후 문장 상세 정보의 업로드 여부를 수정
	 */
	public void updateSentenceDetailIsUpload(String pFileName) {
		String mFileName = pFileName.replaceAll(".wav", "").replaceAll(".mp3", "");
		String query;
		String[] mStrArray = mFileName.split("_");

		if (mStrArray.length != 7) {
			Log.e("[DatabaseUtil]", "updateSentenceDetailUpload Error : fileName invalid " + mFileName);
			return;
		}

		query = "UPDATE sbm_study_sentence_detail SET is_upload = ?, last_update_dt = ?, crud = 'C' WHERE customer_no = ? AND product_no = ? AND study_unit_code = ? AND re_study_cnt = ? AND study_kind = ? AND study_order = ?";
		Object[] mArgs = new Object[] {
						ServiceCommon.IS_BLOB ? 2 : 1,
						CommonUtil.getCurrentDateTime(),
						mStrArray[1], 
						mStrArray[2], 
						mStrArray[3], 
						mStrArray[4],
						mStrArray[5].contains("SS") ? 1 : 2, 
						mStrArray[6] };
		try {
			mDb.execSQL(query, mArgs);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "updateSentenceDetailIsUpload Error : " + e);
		}
	}

	/**
	 * VC 업로드 완료 후 pa 문장 상세 정보의 업로드 여부를 수정
	 */
	public void updateVanishingDetailIsUpload(String pFileName) {
		String mFileName = pFileName.replaceAll(".wav", "").replaceAll(".mp3", "");
		String query;
		String[] mStrArray = mFileName.split("_");

		if (mStrArray.length != 7) {
			Log.e("[DatabaseUtil]", "updateVanishingDetailUpload Error : fileName invalid " + mFileName);
			return;
		}

		query = "UPDATE sbm_study_pa_sentence_detail SET is_upload = ?, last_update_dt = ?, crud = 'C' WHERE customer_no = ? AND product_no = ? AND study_unit_code = ? AND re_study_cnt = ? AND study_kind = ? AND study_order = ?";
		Object[] mArgs = new Object[] {
						ServiceCommon.IS_BLOB ? 2 : 1,
						CommonUtil.getCurrentDateTime(),
						mStrArray[1], 
						mStrArray[2], 
						mStrArray[3], 
						mStrArray[4],
						mStrArray[5].contains("VC") ? 1 : 2, 
						mStrArray[6] };
		try {
			mDb.execSQL(query, mArgs);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "updateVanishingDetailIsUpload Error : " + e);
		}
	}

	/**
	 * PU 업로드 완료 후 시험 상세 정보의 업로드 여부를 수정
	 */
	public void updateExamDetailIsUpload(String pFileName) {
		String mFileName = pFileName.replaceAll(".mp3", "");
		String query;
		String[] mStrArray = mFileName.split("_");

		if (mStrArray.length != 9) {
			Log.e("[DatabaseUtil]", "updateExamDetailUpload Error : fileName invalid " + mFileName);
			return;
		}

		query = "UPDATE sbm_study_exam_detail SET is_upload = ?, last_update_dt = ?, crud = 'C' WHERE customer_no = ? AND product_no = ? AND study_unit_code = ? AND re_study_cnt = ? AND study_kind = ? AND study_order = ? AND question_no = ? AND question_order = ?";
		Object[] mArgs = new Object[] {
						ServiceCommon.IS_BLOB ? 2 : 1,
						CommonUtil.getCurrentDateTime(),
						mStrArray[1], 
						mStrArray[2], 
						mStrArray[3], 
						mStrArray[4],
						mStrArray[5].contains("PU") ? 1 : 2, 
						mStrArray[6], 
						mStrArray[7],
						mStrArray[8] };
		try {
			mDb.execSQL(query, mArgs);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "updateExamDetailIsUpload Error : " + e);
		}
	}

	/**
	 * sbm_customer에 가이드 정보를 저장한다.
	 */
	public void updateLoginCustomerIsStudyGuide(int pCustomerNo, boolean isStudyGuide) {
		String query = String.format("UPDATE sbm_customer SET is_studyguide = %d WHERE customer_no = %d", booleanToInt(isStudyGuide), pCustomerNo);
		try {

			execSQL(query);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "updateLoginCustomerIsStudyGuide Error : " + e);
		}
	}

	/**
	 * 로그인 회원정보 테이블 카운트를 구한다.
	 */
	public int selectLoginCustomerCount() {
		Cursor mDbCursor = null;
		int mCount = 0;
		try {
			mDbCursor = mDb.rawQuery("SELECT count(*) FROM sbm_customer", null);
			if (mDbCursor != null && mDbCursor.moveToFirst()) {
				mCount = mDbCursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "selectLoginCustomerCount Error : " + e);
		} finally {
			if (mDbCursor != null) {
				mDbCursor.close();
				mDbCursor = null;
			}
		}
		return mCount;
	}

	/**
	 * 주간 학습 달력의 일별 학습 유닛 정보를 조회한다.
	 * 날짜, 화면표시 멘트, 학습 유닛 카운트, 학습 계획 카운트를 리턴한다.
	 *
	 * @return ArrayList<DatabaseData.WeekCalendarUnit> 리스트
	 */
	public ArrayList<DatabaseData.WeekCalendarUnit> selectWeekCalendarUnit(int pCustomerNo, String pStartDate, String pEndDate){
		Cursor mDbCursor = null;
		ArrayList<DatabaseData.WeekCalendarUnit> mWeekCalendarArrayList = new ArrayList<DatabaseData.WeekCalendarUnit>();
		String query = "SELECT C.CALENDARYMD," +
				"  CASE C.WEEKDAY WHEN 1 THEN 'SUN'" +
				" WHEN 2 THEN 'MON' WHEN 3 THEN 'TUE' WHEN 4 THEN 'WED' WHEN 5 THEN 'THU' WHEN 6 THEN 'FRI' WHEN 7 THEN 'SAT' END || strftime(' %d',C.CALENDARYMD) AS DIS_WD," +
				" WEEKDAY," +
				" COUNT(DISTINCT SR.STUDY_UNIT_CODE) AS STUDY_UNIT_CNT," +
				" (" +
				"    SELECT COUNT(studyplanymd)" +
				"      FROM tb_studyplan" +
				"     WHERE studyplanymd BETWEEN '"+pStartDate+"' AND '"+pEndDate+"'" +
				"       AND studyplanymd = C.CALENDARYMD" +
				"       AND mcode = " + pCustomerNo +
				"     GROUP BY studyplanymd" +
				" )" +
				" AS WEEK_STUDY_CNT" +
				" FROM sbm_calendar C" +
				" LEFT JOIN (" +
				"    SELECT SUBSTR(STUDY_FINISH_DT, 1, 10) as event_date, STUDY_UNIT_CODE, PRODUCT_NO, CUSTOMER_NO" +
				"    FROM sbm_STUDY_RESULT" +
				"    WHERE STUDY_STATUS = 'SFN'" +
				"    UNION" +
				"    SELECT P.studyplanymd as event_date, R.STUDY_UNIT_CODE, R.PRODUCT_NO, R.CUSTOMER_NO" +
				"    FROM tb_studyplan P" +
				"    JOIN sbm_STUDY_RESULT R ON P.mcode = R.CUSTOMER_NO AND P.itemcode = R.PRODUCT_NO AND P.studyunitcode = R.STUDY_UNIT_CODE AND P.restudycnt = R.RE_STUDY_CNT" +
				"    WHERE R.STUDY_STATUS = 'SFN' AND SUBSTR(R.STUDY_FINISH_DT, 1, 10) < P.studyplanymd" +
				" ) SR ON C.CALENDARYMD = SR.event_date AND SR.CUSTOMER_NO = " + pCustomerNo +
				" LEFT JOIN tb_studyplan CC ON CC.mcode = " + pCustomerNo +
				" WHERE C.CALENDARYMD BETWEEN '"+pStartDate+"' AND '"+pEndDate+"'" +
				" GROUP BY WEEKDAY, C.calendarymd order by calendarymd asc";
		android.util.Log.d("calad",query);
		try{
			mDbCursor = mDb.rawQuery(query, null);
			if(mDbCursor != null && mDbCursor.moveToFirst()){
				do{
					DatabaseData.WeekCalendarUnit mWeekCalendarUnit = new DatabaseData.WeekCalendarUnit();
					mWeekCalendarUnit.mDate = mDbCursor.getString(0).substring(8);
					mWeekCalendarUnit.mDisplayText = mDbCursor.getString(1);
					mWeekCalendarUnit.mWeekDay = mDbCursor.getInt(2);
					mWeekCalendarUnit.mStudyUnitCnt = mDbCursor.getInt(3);
					mWeekCalendarUnit.mWeekStudyCnt = mDbCursor.getInt(4);

					mWeekCalendarArrayList.add(mWeekCalendarUnit);
				}while(mDbCursor.moveToNext());
			}
		}catch (Exception e){
			e.printStackTrace();
			android.util.Log.e("[DatabaseUtil]", "selectWeekCalendarUnit Error : " + e);
		}finally{
			if(mDbCursor != null){
				mDbCursor.close();
				mDbCursor = null;
			}
		}

		return mWeekCalendarArrayList;
	}
}
