package com.zalravan.hssb.student.standard.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * [DatabaseUtil]
 * 설명 : sqlite db 관리용 class
 */

public class DatabaseUtil {
	private SQLiteDatabase mDb = null;


	/**
	 * INSERT OR REPLACE overwrites an existing row that has the same key, so repeated logins do
	 * not fail on a duplicate.
	 */
	public void insertCustomer(int customer_no, String userId, String userPassword, String customerName) {
		try{
			String sql = String.format("INSERT OR REPLACE INTO sbm_customer(customer_no, user_id, user_password, customer_name) values(%d, %s, %s, %s)",
					customer_no, singleQuote(userId), singleQuote(userPassword), singleQuote(customerName));
			execSQL(sql);
		}catch (Exception e){
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "insertCustomer Error : "+e);
		}
	}

	public void updateCustomer(int customer_no, String userId, String userPassword, String customerName) {
		try{
			String sql = String.format("UPDATE sbm_customer SET user_id = %s, user_password= %s , customer_name = %s WHERE customer_no = %d",
					singleQuote(userId), singleQuote(userPassword), singleQuote(customerName), customer_no);
			execSQL(sql);
		}catch(Exception e){
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "updateCustomer Error : "+e);
		}
	}


	/**
	 * Looks up the reserve time for today's weekday. Returns "" when no row exists or the query
	 * fails.
	 */
	public String selectStudyDayConfig(int customer_no){
		String reserveTime = "";
		Cursor cursor = null;
		String sql = String.format("SELECT reserve_time FROM sbm_study_day_config WHERE customer_no = %d AND weekday = %d",
				customer_no, CommonUtil.getWeekday());
		try{
			cursor = mDb.rawQuery(sql, null);
			if(cursor != null && cursor.moveToFirst()){
				reserveTime = cursor.getString(0);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			Log.e("[DatabaseUtil]", "selectStudyDayConfig Error : "+ex);
			return "";
		}finally {
			if(cursor != null)
				cursor.close();
		}
		return reserveTime;
	}

	/**
	 * Builds the exam summary for the current StudyData unit from four separate queries. A failure
	 * in one query is logged and leaves only that part at its default.
	 */
	public StudyData.StudyResult getStudyExamResult(){

		Cursor cursor = null;
		StudyData.StudyResult studyResult = new StudyData.StudyResult();
		StudyData studyData = StudyData.getInstance();

		studyResult.mProductName = studyData.mProductName;

		String sql = String.format("SELECT is_correct FROM sbm_study_word_detail WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d AND study_kind = 1",
				studyData.mCustomerNo,
				studyData.mProductNo,
				quote(studyData.mStudyUnitCode),
				studyData.mReStudyCnt);

		try{
			cursor = mDb.rawQuery(sql, null);

			if(cursor != null && cursor.moveToFirst()){
				do {
					studyResult.mWordTotal++;
					// A word counts as correct only when is_correct is exactly 1. Sentences and
					// vanishing items below use a threshold of 3 instead.
					if (cursor.getInt(0) == 1) {
						studyResult.mWordCorrect++;
					}
				}while(cursor.moveToNext());

			}

		}catch (Exception ex){
			ex.printStackTrace();
			Log.e("[DatabaseUtil]", "getStudyExamResult Error : "+ex);
		}finally {
			// Each query closes its cursor before the variable is reused for the next query.
			if(cursor != null)
				cursor.close();
		}

		sql = String.format("SELECT is_correct FROM sbm_study_sentence_detail WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d AND study_kind = 1",
				studyData.mCustomerNo,
				studyData.mProductNo,
				quote(studyData.mStudyUnitCode),
				studyData.mReStudyCnt);

		try{
			cursor = mDb.rawQuery(sql, null);

			if(cursor != null && cursor.moveToFirst()){
				do {
					studyResult.mSentenceTotal++;
					// Sentence rows count as correct when is_correct is 3 or more.
					if(cursor.getInt(0) >= 3) {
						studyResult.mSentenceCorrect++;
					}
				}while(cursor.moveToNext());
			}

		}catch (Exception ex){
			ex.printStackTrace();
			Log.e("[DatabaseUtil]", "getStudyExamResult Error : "+ex);
		}finally {
			if(cursor != null)
				cursor.close();
		}

		sql = String.format("SELECT is_correct FROM sbm_study_pa_sentence_detail WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d AND study_kind = 1",
				studyData.mCustomerNo,
				studyData.mProductNo,
				quote(studyData.mStudyUnitCode),
				studyData.mReStudyCnt);

		try{
			cursor = mDb.rawQuery(sql, null);

			if(cursor != null && cursor.moveToFirst()){
				do {
					studyResult.mVanishingTotal++;
					if(cursor.getInt(0) >= 3)
						studyResult.mVanishingCorrect++;
				}while(cursor.moveToNext());

			}

		}catch (Exception ex){
			ex.printStackTrace();
			Log.e("[DatabaseUtil]", "getStudyExamResult Error : "+ex);
		}finally {
			if(cursor != null)
				cursor.close();
		}


		String studyStartDt = "";
		String studyEndDt = "";

		sql = String.format("SELECT review_book_start_dt, study_finish_dt, book_start_dt, word_exam_start_dt, sentence_start_dt, paragraph_start_dt, dictation_start_dt FROM sbm_study_result WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d",
				studyData.mCustomerNo,
				studyData.mProductNo,
				quote(studyData.mStudyUnitCode),
				studyData.mReStudyCnt);

		try{
			cursor = mDb.rawQuery(sql, null);

			if(cursor != null && cursor.moveToFirst()){
				studyStartDt = cursor.getString(0);
				studyEndDt = cursor.getString(1);

				// no review start time: take the first start time recorded for the study steps
				if(studyStartDt == null || studyStartDt.length() < 10){
					for(int i=2; i < 7; i++){
						studyStartDt = cursor.getString(i);
						// Takes the first non-empty step start time in column order: book, word
						// exam, sentence, paragraph, dictation. If all five are empty, the last
						// value read is kept, so parsing later fails.
						if(studyStartDt == null || "".equals(studyStartDt))
							continue;
						else
							break;
					}
				}

			}

		}catch (Exception ex){
			ex.printStackTrace();
			Log.e("[DatabaseUtil]", "getStudyExamResult Error : "+ex);
		}finally {
			if(cursor != null)
				cursor.close();
		}

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Both times must be "yyyy-MM-dd HH:mm:ss". A null or unparsable value lands in the
			// catch, and mStudyTotalTime keeps its default.
			Date study_start = format.parse(studyStartDt);
			Date study_end = format.parse(studyEndDt);

			long study_millis = study_end.getTime() - study_start.getTime();

			// Truncates to whole minutes. For example, 150000 ms / 1000 / 60 = 2. If the end time
			// is earlier than the start time, the result is negative.
			studyResult.mStudyTotalTime = (int)(study_millis / 1000 / 60);

		} catch (Exception e) {

			e.printStackTrace();

		}
		return studyResult;
	}

	public void updateStudyResultAudioPlayTime(int study_audio_play_time){
		StudyData studyData = StudyData.getInstance();

		// The play time is stored as a quoted string in book_check_dt and marks the row with crud
		// 'C'.
		String sql = String.format("UPDATE sbm_study_result SET book_check_dt = %s, crud='C' WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d",
				quote(String.valueOf(study_audio_play_time)),
				studyData.mCustomerNo,
				studyData.mProductNo,
				quote(studyData.mStudyUnitCode),
				studyData.mReStudyCnt);

		try{
			execSQL(sql);
		}catch (Exception e){
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "updateStudyResultAudioPlayTime Error : "+e);
		}
	}


	public void updateStudyResultCrudClear(String table,
										   int customer_no, int product_no, String study_unit_code, int re_study_cnt,
										   int study_kind, int study_order,
										   String question_no, String question_order,
										   String last_update_dt){
		String sql = "";
		String field_last_update_dt = "";

		// The fragment starts with a comma so it can follow "crud=''" directly in the SET list. It
		// is omitted when the date is null or empty.
		if(last_update_dt != null && !last_update_dt.isEmpty())
			field_last_update_dt = ",last_update_dt="+quote(last_update_dt);
		else
			field_last_update_dt = "";

		// The table name decides which key columns identify the row. "sbm_study_result" uses only
		// the unit key, "sbm_study_exam_detail" also uses the question columns, and every other
		// table uses study_kind and study_order.
		if(table.equals("sbm_study_result")){
			sql = String.format("UPDATE %s SET crud='' %s WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d",
					table,
					field_last_update_dt,
					customer_no,
					product_no,
					quote(study_unit_code),
					re_study_cnt);
		}else
		if(table.equals("sbm_study_exam_detail")){
			// question_no and question_order are inserted into the SQL as given, without quote().
			sql = String.format("UPDATE %s SET crud='' %s WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d AND study_kind = %d AND study_order = %d AND question_no = %s AND question_order = %s",
					table,
					field_last_update_dt,
					customer_no,
					product_no,
					quote(study_unit_code),
					re_study_cnt,
					study_kind,
					study_order,
					question_no,
					question_order);
		}else{
			sql = String.format("UPDATE %s SET crud='' %s WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d AND study_kind = %d AND study_order = %d",
					table,
					field_last_update_dt,
					customer_no,
					product_no,
					quote(study_unit_code),
					re_study_cnt,
					study_kind,
					study_order);
		}

		try{
			execSQL(sql);
		}catch (Exception e){
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "updateStudyResultCrudClear Error : "+e);
			// A failure here flags the app to end, unlike the other writers, which only log.
			ServiceCommon.isEndApp = true;
		}
	}

	/**
	 * Same as the sbm_study_result branch above, but always stamps the current time as
	 * last_update_dt.
	 */
	public void updateStudyReviewCrudClear(String table, int customer_no, int product_no, String study_unit_code, int re_study_cnt){
		String last_update_dt = CommonUtil.getCurrentDateTime();
		String field_last_update_dt = "";

		if(last_update_dt != null && !last_update_dt.isEmpty())
			field_last_update_dt = ",last_update_dt="+quote(last_update_dt);
		else
			field_last_update_dt = "";

		String sql = String.format("UPDATE %s SET crud='' %s WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d",
				table,
				field_last_update_dt,
				customer_no,
				product_no,
				quote(study_unit_code),
				re_study_cnt);

		try{
			execSQL(sql);
		}catch (Exception e){
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "updateStudyReviewCrudClear Error : "+e);
		}
	}


	/**
	 * Records a study or review step for the current StudyData unit. It creates the result row if
	 * needed and then updates it with the step's columns.
	 */
	public void updateStudyResultStatus(String type){
		StudyData studyData = StudyData.getInstance();
		String sql = "";

		String cur_date_time = CommonUtil.getCurrentDateTime();
		String field = "";

		String RECORD_FILE_YMD 	= studyData.mRecordFileYmd;
		int CUSTOMER_NO 		= studyData.mCustomerNo;
		int PRODUCT_NO 	 		= studyData.mProductNo;
		String STUDY_UNIT_CODE	= studyData.mStudyUnitCode;
		int RE_STUDY_CNT 		= studyData.mReStudyCnt;
		int REVIEW_PRODUCT_NO 	= studyData.mReviewProductNo;
		String REVIEW_STUDY_UNIT_CODE	= studyData.mReviewStudyUnitCode;
		int REVIEW_RE_STUDY_CNT 		= studyData.mReviewReStudyCnt;

		// The result row must exist before the status UPDATE below. Only "S01" and "R01" build an
		// insert statement. If the insert throws, the method returns without updating.
		if(isExistStudyResult(CUSTOMER_NO, PRODUCT_NO, STUDY_UNIT_CODE, RE_STUDY_CNT) == false){
			try{
				if(type.equals("S01")) {
					sql = String.format("INSERT INTO sbm_study_result(" +
									"customer_no," +
									" product_no," +
									" study_unit_code," +
									" re_study_cnt," +
									" last_update_dt," +
									" record_file_ymd," +
									" crud) values (%d, %d, %s, %d, %s, %s, %s)",
							CUSTOMER_NO,
							PRODUCT_NO,
							quote(STUDY_UNIT_CODE),
							RE_STUDY_CNT,
							quote(cur_date_time),
							quote(RECORD_FILE_YMD),
							quote("C"));
				}else
				if(type.equals("R01"))
					sql = String.format("INSERT INTO sbm_study_result(" +
									"customer_no," +
									" product_no," +
									" study_unit_code," +
									" re_study_cnt," +
									" last_update_dt," +
									" record_file_ymd," +
									" crud," +
									" review_product_no," +
									" review_study_unit_code," +
									" review_re_study_cnt"+
									") values (%d, %d, %s, %d, %s, %s, %s, %d, %s, %d)",
							CUSTOMER_NO,
							PRODUCT_NO,
							quote(STUDY_UNIT_CODE),
							RE_STUDY_CNT,
							quote(cur_date_time),
							quote(RECORD_FILE_YMD),
							quote("C"),
							REVIEW_PRODUCT_NO,
							quote(REVIEW_STUDY_UNIT_CODE),
							REVIEW_RE_STUDY_CNT);

				execSQL(sql);
			}catch(Exception e){
				e.printStackTrace();
				return;
			}
		}

		// Any type containing "S", including "SFN", writes study_status. All other types write
		// review_status.
		if(type.contains("S"))
			field = "study_status = "+quote(type);
		else
			field = "review_status = "+quote(type);

		field += ", last_update_dt = "+quote(cur_date_time);

		// Each step code adds its own timestamp and count columns to the same single UPDATE.
		if(type.equals("S01")){
			field += ", is_auto_artt = "+booleanToInt(studyData.mIsAutoArtt);
			// Caption is stored as 1 for on and 2 for off, not as 0/1 like booleanToInt.
			field += ", is_caption = "+(studyData.mIsCaption?"1":"2");
		}else
		if(type.equals("S11")) {
			field += ", book_start_dt = "+quote(cur_date_time);
			field += ", book_audio_totalmin = " + String.valueOf(studyData.mAudioTotalMin);

		}else if(type.equals("S12")){
			field += ", book_end_dt = "+quote(cur_date_time);
			// Reads book_start_dt and book_audio_totalmin as already stored. "S11" must have
			// written them earlier for this to be meaningful.
			field += ", book_check_status_end = "+String.valueOf(getBookCheckStatus(cur_date_time));
			// The detail rows are inserted before the result row's UPDATE runs.
			insertExamDetail();
		}else if(type.equals("S21")){
			field += ", exam_ready_start_dt = "+quote(cur_date_time);
		}else if(type.equals("S22")){
			field += ", exam_ready_end_dt = "+quote(cur_date_time);
		}else if(type.equals("S31")){
			field += ", word_exam_start_dt = "+quote(cur_date_time);
		}else if(type.equals("S32")){
			field += ", word_exam_end_dt = "+quote(cur_date_time);
			field += ", word_cnt = "+String.valueOf(studyData.mWordQuestion.size());
			field += ", word_incorrect_cnt = "+String.valueOf(studyData.mWrongWordQuestion.size());
			insertWordDetail(false);
		}else if(type.equals("S41")){
			field += ", sentence_start_dt = "+quote(cur_date_time);
		}else if(type.equals("S42")){
			field += ", sentence_end_dt = "+quote(cur_date_time);
			field += ", is_voice_recoginition = "+booleanToInt(studyData.mIsVoiceRecoginition);
			field += ", sentence_cnt = "+String.valueOf(studyData.mSentenceQuestion.size());
			field += ", sentence_incorrect_cnt = "+String.valueOf(studyData.mWrongSentenceQuestion.size());
			insertSentenceDetail(false);
		}else if(type.equals("S71")){
			field += ", paragraph_start_dt = "+quote(cur_date_time);
		}else if(type.equals("S72")){
			field += ", paragraph_end_dt = "+quote(cur_date_time);
			insertVanishingDetail();
		}else if(type.equals("S51")){
			field += ", dictation_start_dt = "+quote(cur_date_time);
		}else if(type.equals("S52")){
			field += ", dictation_end_dt = "+quote(cur_date_time);
		}else if(type.equals("S61")){
			field += ", study_movie_start_dt = "+quote(cur_date_time);
		}else if(type.equals("S62")){
			field += ", study_movie_end_dt = "+quote(cur_date_time);
		}else if(type.equals("SFN")){
			field += ", study_finish_dt = "+quote(cur_date_time);
		}else if(type.equals("R01")){

		}else if(type.equals("R11")){
			field += ", review_book_start_dt = "+quote(cur_date_time);
		}else if(type.equals("R12")){
			field += ", review_book_end_dt = "+quote(cur_date_time);

		}else if(type.equals("R31")){
			field += ", review_word_exam_start_dt = "+quote(cur_date_time);
		}else if(type.equals("R32")){
			field += ", review_word_exam_end_dt = "+quote(cur_date_time);
			field += ", review_word_cnt = "+String.valueOf(studyData.mReviewWordQuestion.size());
			field += ", review_word_incorrect_cnt = "+String.valueOf(studyData.mWrongReviewWordQuestion.size());
			insertWordDetail(true);
		}else if(type.equals("R41")){
			field += ", review_sentence_start_dt = "+quote(cur_date_time);
		}else if(type.equals("R42")){
			field += ", review_sentence_end_dt = "+quote(cur_date_time);
			field += ", is_review_voice_recoginition = "+booleanToInt(studyData.mIsReviewVoiceRecoginition);
			field += ", review_sentence_cnt = "+String.valueOf(studyData.mReviewSentenceQuestion.size());
			field += ", review_sentence_incorrect_cnt = "+String.valueOf(studyData.mWrongReviewSentenceQuestion.size());
			insertSentenceDetail(true);
		}else if(type.equals("R71")){
		}else if(type.equals("R72")){
			insertVanishingDetail();
		}else if(type.equals("RFN")){
			field += ", review_finish_dt = "+quote(cur_date_time);
		}

		// Every status change marks the row with crud 'C'. The CrudClear methods below reset it to
		// ''.
		field += ", crud = 'C'";

		sql = String.format("UPDATE sbm_study_result SET %s WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d",
				field,
				CUSTOMER_NO,
				PRODUCT_NO,
				quote(STUDY_UNIT_CODE),
				RE_STUDY_CNT);

		try{
			if(type.equals("R71") && type.equals("R72"))
				return;

			execSQL(sql);

		}catch (Exception ex){
			ex.printStackTrace();
			Log.e("[DatabaseUtil]", "updateStudyResultStatus Error : "+ex);
		}
	}

	/**
	 * Adds a review row for the given unit, stamped with the current time and crud 'C'.
	 */
	public void insertStudyReivew(int customer_no, int product_no, String study_unit_code, int re_study_cnt, int review){
		String cur_date_time = CommonUtil.getCurrentDateTime();

		try{
			String sql = String.format("INSERT INTO sbm_study_review(customer_no, product_no, study_unit_code, re_study_cnt, review, last_update_dt, crud) values (%d, %d, %s, %d, %d, %s, %s)",
					customer_no,
					product_no,
					quote(study_unit_code),
					re_study_cnt,
					review,
					quote(cur_date_time),
					quote("C"));
			execSQL(sql);
		}catch (Exception ex){
			ex.printStackTrace();
			Log.e("[DatabaseUtil]", "insertStudyReview Error : "+ex);
		}
	}


	/**
	 * Computes the book check status from the stored book start time, the given end time and the
	 * total audio minutes. Returns 0 if the query fails. If no row exists, it passes an empty
	 * start time and 0 minutes.
	 */
	public int getBookCheckStatus(String endDt){

		Cursor cursor = null;
		String startDt = "";
		int audioTotalMin = 0;
		StudyData studyData = StudyData.getInstance();

		String sql = String.format("SELECT book_start_dt, book_audio_totalmin FROM sbm_study_result WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d",
					studyData.mCustomerNo,
					studyData.mProductNo,
					quote(studyData.mStudyUnitCode),
					studyData.mReStudyCnt);


		try{
			cursor = mDb.rawQuery(sql, null);

			if(cursor != null && cursor.moveToFirst()){
					startDt = cursor.getString(0);
					audioTotalMin = cursor.getInt(1);

			}
		}catch (Exception ex){
			ex.printStackTrace();
			Log.e("[DatabaseUtil]", "isExistStudyResult Error : "+ex);
			return 0;
		}finally {
			if(cursor != null)
				cursor.close();
		}
		// The status value comes entirely from StudyDataUtil.getAudioStudySpeed.
		return StudyDataUtil.getAudioStudySpeed(startDt, endDt, audioTotalMin);
	}

}
