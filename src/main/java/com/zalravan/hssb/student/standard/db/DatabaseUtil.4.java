package com.zalravan.hssb.student.standard.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.util.Log;
import java.util.ArrayList;

/**
 * Each select method returns a fresh list and closes its own cursor. A failing query is only
 * logged, so callers get an empty or partly filled list, never an exception.
 */
public class DatabaseUtil {
	//DB 객체
	private SQLiteDatabase mDb = null;
	/**
	 *	sbm_customer 테이블에서 데이터 가져오기
	 *	
	 * @return 로그인 유저 리스트
	 */
	public ArrayList<DatabaseData.LoginCustomer> selectLoginCustomer() {
		ArrayList<DatabaseData.LoginCustomer> customerList = new ArrayList<DatabaseData.LoginCustomer>();
		Cursor c = null;
		
		try {
			// Rows are ordered by last_login_dt descending, so the most recently logged-in
			// customer is at index 0. The getter indexes below follow this column order.
			String query = "SELECT customer_no, user_id, user_password, customer_name, last_login_dt, is_studyguide FROM sbm_customer order by last_login_dt DESC";
			
			c = mDb.rawQuery(query, null);

			DatabaseData.LoginCustomer customer;
			// moveToFirst() returns false on an empty result, so an empty table yields an empty
			// list rather than one blank customer.
			if(c != null && c.moveToFirst()) {
				do {
					customer = new DatabaseData.LoginCustomer();
					customer.mCustomerNo = c.getInt(0);
					customer.mUserId = c.getString(1);
					customer.mUserPassword = c.getString(2);
					customer.mCustomerName = c.getString(3);
					customer.mLastLogin = c.getString(4);
					customer.mIsStudyGuide = intToBoolean(c.getInt(5));
					customerList.add(customer);
				} while(c.moveToNext());
			}
		} catch (Exception e) {
			// Any failure while reading rows leaves the customers read so far in the list. The
			// list is still returned after the cursor is closed.
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "selectLoginCustomer Error : " + e);
		} finally {
			// The cursor is closed on both the normal and the error path.
			if(c != null) c.close();
		}
		
	 	// The list is never null, even when the query fails.
	 	return customerList;
	}

	/**
	 *	당일 다운로드 학습 유닛 가져오기
	 *	
	 * @return 다운로드 학습 유닛 리스트
	 */
	public ArrayList<DatabaseData.DownloadStudyUnit> selectTodayDownloadStudyUnit(int customerNo) {
		ArrayList<DatabaseData.DownloadStudyUnit> downloadUnitList = new ArrayList<DatabaseData.DownloadStudyUnit>();
		Cursor c = null;
		
		try {
            // The first UNION branch takes planned units dated up to 14 days ahead that are not
            // finished ('SFN'). IFNULL turns a missing result row into '', so never-started units
            // pass the <> 'SFN' test; a NULL status would drop them. The second branch adds the
            // units finished at the customer's latest study_finish_dt and marks them priority 1
            // for review. UNION then drops rows that are identical across both branches.
            String query = String.format(" SELECT itemcode, series_no, item_no, real_book_no, study_order, studyunitcode, " +
											"dictation_cnt, is_cdn_b_file, debate_cnt, movie_cnt, is_download_prority," +
											" restudy_movie_cnt, is_cdn_audio_file, is_exam_zip " +
											"FROM   (SELECT * " +
											"FROM  (SELECT p.studyplanymd, " +
											"p.itemcode, " +
											"p.studyunitcode, " +
											"p.restudycnt, " +
											"Ifnull(r.study_status, '') study_status, " +

											"case WHEN p.studyplanymd <= SUBSTR(DATETIME('NOW', 'LOCALTIME'), 1 , 10) " +
													"THEN 1 " +
													"ELSE 0 " +
													"END is_download_prority " +

											"FROM   tb_studyplan AS p " +
											"LEFT JOIN sbm_study_result r " +
											"ON p.mcode = r.customer_no " +
											"AND p.itemcode = r.product_no " +
											"AND p.studyunitcode = r.study_unit_code " +
											"AND p.restudycnt = r.re_study_cnt " +
											
											"WHERE  p.studyplanymd <= SUBSTR(DATETIME('NOW', '+14 day'), 1 , 10) " +
												"AND p.mcode = %d)" +
											" WHERE  study_status <> 'SFN') pl, " +
											"wye_befly_study_unit unit " +
											"WHERE  pl.itemcode = unit.product_no " +
											"AND pl.studyunitcode = unit.study_unit_code " +
										 "UNION " +
											"SELECT review.product_no itemcode, unit.series_no series_no, unit.item_no item_no, real_book_no, " +
											"        unit.study_order,  review.study_unit_code studyunitcode, dictation_cnt, " +
												" is_cdn_b_file, debate_cnt, movie_cnt, 1 , restudy_movie_cnt, is_cdn_audio_file, is_exam_zip " +
												"	     FROM wye_befly_study_unit unit, " +
											"(SELECT product_no, " +
											"study_unit_code, " +
											"re_study_cnt, " +
											"record_file_ymd, " +
											"study_finish_dt " +

											"FROM   sbm_study_result " +
											"WHERE  customer_no = %d " +
											"AND study_status = 'SFN' " +
											"GROUP  BY study_finish_dt " +

											"HAVING study_finish_dt = " +
													"(SELECT MAX(study_finish_dt) " +
														"FROM   sbm_study_result " +
														"WHERE customer_no = %d )) review " +

											"WHERE  unit.product_no = review.product_no " +
											"AND unit.study_unit_code = review.study_unit_code " +
										"",  customerNo, customerNo, customerNo);

			// The query string already carries its arguments, so no selection arguments are
			// passed.
			c = mDb.rawQuery(query, null);
			
			DatabaseData.DownloadStudyUnit unit;
			// Without a first row, the loop body would read from an invalid position, so an empty
			// result skips it.
			if(c != null && c.moveToFirst()) {
				do {
					unit = new DatabaseData.DownloadStudyUnit();
					// Each getter index must match the position of its column in the SELECT list
					// above. Adding or reordering a column shifts every later index.
					unit.mProductNo = c.getInt(0);
					unit.mSeriesNo = c.getInt(1);
					unit.mBookNo = c.getInt(2);
					unit.mRealBookNo = c.getInt(3);
					unit.mStudyUnitNo = c.getInt(4);
					unit.mStudyUnitCode = c.getString(5);

					unit.mDictationCnt = c.getInt(6);
					unit.mIsCdnBFile = intToBoolean(c.getInt(7));
					unit.mAniTalkCnt = c.getInt(8);
					unit.mIsMovie = intToBoolean(c.getInt(9));
					// Column 10 comes from is_download_prority. For review rows it is always the
					// literal 1.
					unit.mIsPriority = intToBoolean(c.getInt(10));
					unit.mIsCdnVideoFile = intToBoolean(c.getInt(11));

					// 단어 사전학습 문제
					unit.mWordQuestionList = selectWordQuestionWordList(unit.mProductNo, unit.mStudyUnitCode);

					// 문장 사전학습 문제
					unit.mSentenceQuestionCnt = selectSentenceQuestionCount(unit.mProductNo, unit.mStudyUnitCode);

					// 사라지는 예문 사전학습 문제
					unit.mVanishingQuestionCnt = selectVanishingQuestionCount(unit.mProductNo, unit.mStudyUnitCode);

					// 음원 압축파일
					unit.mIsCdnAudio = intToBoolean(c.getInt(12));

					// Column 13 is is_exam_zip, the last column in the select list.
					unit.mIsCdnZip = intToBoolean(c.getInt(13));

					downloadUnitList.add(unit);
				} while(c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "selectTodayDownloadStudyUnit Error : " + e);
		} finally {
			// The nested helper queries manage their own cursors. Only the outer cursor is closed
			// here.
			if(c != null) c.close();
		}
		
	 	return downloadUnitList;
	}

	/**
	 *	체험 당일 다운로드 학습 유닛 가져오기
	 *
	 * @return 다운로드 학습 유닛 리스트
	 */
	public ArrayList<DatabaseData.DownloadStudyUnit> selectExpDownloadStudyUnit(int customerNo, int productNo, int studyOrder) {
		ArrayList<DatabaseData.DownloadStudyUnit> downloadUnitList = new ArrayList<DatabaseData.DownloadStudyUnit>();
		Cursor c = null;

		try {
			// This is the same query as the daily download list, but the planned branch is
			// narrowed to one productNo and study_order. The review UNION branch is not narrowed,
			// so the latest finished units are returned for any product.
			String query = String.format(" SELECT itemcode, series_no, item_no, real_book_no, study_order, studyunitcode, " +
					"dictation_cnt, is_cdn_b_file, debate_cnt, movie_cnt, is_download_prority," +
					" restudy_movie_cnt, is_cdn_audio_file, is_exam_zip " +
					"FROM   (SELECT * " +
					"FROM  (SELECT p.studyplanymd, " +
					"p.itemcode, " +
					"p.studyunitcode, " +
					"p.restudycnt, " +
					"Ifnull(r.study_status, '') study_status, " +

					"case WHEN p.studyplanymd <= SUBSTR(DATETIME('NOW', 'LOCALTIME'), 1 , 10) " +
					"THEN 1 " +
					"ELSE 0 " +
					"END is_download_prority " +

					"FROM   tb_studyplan AS p " +
					"LEFT JOIN sbm_study_result r " +
					"ON p.mcode = r.customer_no " +
					"AND p.itemcode = r.product_no " +
					"AND p.studyunitcode = r.study_unit_code " +
					"AND p.restudycnt = r.re_study_cnt " +

					"WHERE  p.studyplanymd <= SUBSTR(DATETIME('NOW', '+14 day'), 1 , 10) " +
					"AND p.mcode = %d)" +
					" WHERE  study_status <> 'SFN') pl, " +
					"wye_befly_study_unit unit " +
					"WHERE  pl.itemcode = unit.product_no " +
					"AND pl.studyunitcode = unit.study_unit_code " +
					"AND pl.itemcode = %d" +
					"\t\t\t\t\t\t " +
					"AND unit.study_order = %d" +
					"\t\t\t\t\t\t " +
					"UNION " +
					"SELECT review.product_no itemcode, unit.series_no series_no, unit.item_no item_no, real_book_no, " +
					"        unit.study_order,  review.study_unit_code studyunitcode, dictation_cnt, " +
					" is_cdn_b_file, debate_cnt, movie_cnt, 1 , restudy_movie_cnt, is_cdn_audio_file, is_exam_zip " +
					"	     FROM wye_befly_study_unit unit, " +
					"(SELECT product_no, " +
					"study_unit_code, " +
					"re_study_cnt, " +
					"record_file_ymd, " +
					"study_finish_dt " +

					"FROM   sbm_study_result " +
					"WHERE  customer_no = %d " +
					"AND study_status = 'SFN' " +
					"GROUP  BY study_finish_dt " +

					"HAVING study_finish_dt = " +
					"(SELECT MAX(study_finish_dt) " +
					"FROM   sbm_study_result " +
					"WHERE customer_no = %d )) review " +

					"WHERE  unit.product_no = review.product_no " +
					"AND unit.study_unit_code = review.study_unit_code " +
					"", customerNo, productNo, studyOrder, customerNo, customerNo);

			// The result is read with the same column indexes as selectTodayDownloadStudyUnit. The
			// two SELECT lists must stay identical.
			c = mDb.rawQuery(query, null);

			DatabaseData.DownloadStudyUnit unit;
			if(c != null && c.moveToFirst()) {
				do {
					unit = new DatabaseData.DownloadStudyUnit();
					unit.mProductNo = c.getInt(0);
					unit.mSeriesNo = c.getInt(1);
					unit.mBookNo = c.getInt(2);
					unit.mRealBookNo = c.getInt(3);
					unit.mStudyUnitNo = c.getInt(4);
					unit.mStudyUnitCode = c.getString(5);

					unit.mDictationCnt = c.getInt(6);
					unit.mIsCdnBFile = intToBoolean(c.getInt(7));
					unit.mAniTalkCnt = c.getInt(8);
					unit.mIsMovie = intToBoolean(c.getInt(9));
					// Column 10 comes from is_download_prority, and review rows always carry 1.
					unit.mIsPriority = intToBoolean(c.getInt(10));
					unit.mIsCdnVideoFile = intToBoolean(c.getInt(11));

					// 단어 사전학습 문제
					unit.mWordQuestionList = selectWordQuestionWordList(unit.mProductNo, unit.mStudyUnitCode);

					// 문장 사전학습 문제
					unit.mSentenceQuestionCnt = selectSentenceQuestionCount(unit.mProductNo, unit.mStudyUnitCode);

					// 사라지는 예문 사전학습 문제
					unit.mVanishingQuestionCnt = selectVanishingQuestionCount(unit.mProductNo, unit.mStudyUnitCode);

					// 음원 압축파일
					unit.mIsCdnAudio = intToBoolean(c.getInt(12));

					// Column 13 is is_exam_zip.
					unit.mIsCdnZip = intToBoolean(c.getInt(13));

					downloadUnitList.add(unit);
				} while(c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "selectExpDownloadStudyUnit Error : " + e);
		} finally {
			if(c != null) c.close();
		}

		// An empty list means nothing is planned or reviewable for this product and order, or that
		// the query failed.
		return downloadUnitList;
	}
	/**
	 * 당일 공부할 교재 유닛 가져오기 
	 * 
	 * @return 당일 공부할 교재 유닛 리스트
	 */
	public ArrayList<DatabaseData.TodayStudyUnit> selectTodayStudyUnit(int customerNo, boolean isLocalTime) {
		ArrayList<DatabaseData.TodayStudyUnit> studyUnitList = new ArrayList<DatabaseData.TodayStudyUnit>();
		Cursor c = null;
		
		try {
			// Exactly one of the three branches below always assigns the query, so the empty
			// starting value is never run.
			String query = "";

			// The IS_EXP build selects exp_name and study_idx in place of is_end_of_book. This
			// changes what column 18 holds.
			if(!ServiceCommon.IS_EXP) {
				if (isLocalTime) {
					// A unit counts for today when its earliest plan date for the same item, unit
					// code, customer and restudy count is on or before the local date. Finished
					// ('SFN') units are excluded; IFNULL keeps units that have no result row.
					query = String.format("	SELECT itemcode,  series_no, series_name, item_no, study_order, studyunitcode,  " +
						"		study_status, restudycnt, studyplanymd, is_cdn_b_file, movie_cnt,  " +
						"		book_check_dt, record_file_ymd, restudy_movie_cnt, is_cdn_audio_file, is_exam_zip " +
						",real_book_no, series_contraction, is_end_of_book " +
						"	FROM   (SELECT p.studyplanymd,                                                  " +
						"	               p.itemcode,                                                      " +
						"	               p.studyunitcode,                                                 " +
						"	               p.restudycnt,                                                    " +
						"	               Ifnull(r.study_status, '') study_status,                         " +
						"	               p.studyplanymd,                                                  " +
						"				   ifnull(r.book_check_dt, '') book_check_dt,      " +
						"								   ifnull(r.record_file_ymd, '') record_file_ymd" +
						
						"	        FROM   tb_studyplan AS p                                                " +
						"	               LEFT JOIN sbm_study_result r                                     " +
						"	                      ON p.mcode = r.customer_no                                " +
						"	                         AND p.itemcode = r.product_no                          " +
						"	                         AND p.studyunitcode = r.study_unit_code                " +
						"	                         AND p.restudycnt = r.re_study_cnt                      " +
						"	        WHERE  p.mcode = %d) pl                                         " +
						"\t\t\t       JOIN wye_befly_study_unit unit                                           " +
						"	         ON unit.product_no = pl.itemcode                                       " +
						"	            AND unit.study_unit_code = pl.studyunitcode                         " +
						"	WHERE  study_status <> 'SFN'                                                    " +
						"	       AND (SELECT Min(studyplanymd)                                            " +
						"	            FROM   tb_studyplan s_plan                                          " +
						"	            WHERE  pl.itemcode = s_plan.itemcode " +
						"								                   AND pl.studyunitcode = s_plan.studyunitcode " +
						"								                   AND s_plan.mcode = %d " +
						"                                                                            	   AND pl.restudycnt = s_plan.restudycnt) <= SUBSTR(       " +
						"			           Datetime('NOW', 'LOCALTIME'), 1, 10)                                 " +
						"	ORDER BY studyplanymd, restudycnt, itemcode, study_order    " +
						"								",
						customerNo, customerNo);
				} else {
					// Without local time, the window reaches 7 days past the current date in 'NOW'
					// time. This subquery also omits the studyunitcode match, so the minimum is
					// taken over every unit of the item with the same restudy count.
					query = String.format("  SELECT itemcode,  series_no, series_name, item_no, study_order, studyunitcode,  " +
							"study_status, restudycnt, studyplanymd, is_cdn_b_file, movie_cnt, " +
							"	book_check_dt, record_file_ymd, restudy_movie_cnt, is_cdn_audio_file, is_exam_zip " +
							",real_book_no, series_contraction, is_end_of_book " +
							" FROM   (SELECT p.studyplanymd,                                                                " +
							"                p.itemcode,                                                                    " +
							"                p.studyunitcode,                                                               " +
							"                p.restudycnt,                                                                  " +
							"                Ifnull(r.study_status, '') study_status,                                       " +
							"                p.studyplanymd,                                                  " +
							"			   	    ifnull(r.book_check_dt, '') book_check_dt,      				" +
							"					   	   		   ifnull(r.record_file_ymd, '') record_file_ymd" +
							"                        FROM   tb_studyplan AS p                                                               " +
							"                               LEFT JOIN sbm_study_result r                                                           " +
							"                                      ON p.mcode = r.customer_no                                                         " +
							"                                         AND p.itemcode = r.product_no                                                   " +
							"                                         AND p.studyunitcode = r.study_unit_code                                         " +
							"                                         AND p.restudycnt = r.re_study_cnt                                               " +
							"                              WHERE  p.mcode = %d) pl                                                           " +
							"		          JOIN wye_befly_study_unit unit                                                    " +
							"                         ON unit.product_no = pl.itemcode                                                   " +
							"                            AND unit.study_unit_code = pl.studyunitcode                                     " +
							"                 WHERE  study_status <> 'SFN'                                                           " +
								"							                   AND (SELECT Min(studyplanymd)                                                      	   " +
									"                                           FROM   tb_studyplan s_plan                                                         " +
										"                                                          WHERE  pl.itemcode = s_plan.itemcode							   	 " +
											"                                                           " +
											"								                   AND s_plan.mcode = %d " +
										"														  AND pl.restudycnt = s_plan.restudycnt) <= SUBSTR(									" +
											"			         DATETIME('NOW', '+7 day'), 1, 10)                                         " +
											"                                                                                          " +
											"                                ORDER BY studyplanymd, restudycnt, itemcode, study_order                                   " +
											"							 ",
				customerNo, customerNo);
				}
			} else {
				// The trial plan is limited to ServiceCommon.EXP_PROGRAM_INDEX. Its minimum-date
				// subquery matches only item and restudy count, not unit code or customer.
				query = String.format("	SELECT itemcode,  series_no, series_name, item_no, study_order, studyunitcode,  " +
					"		study_status, restudycnt, studyplanymd, is_cdn_b_file, movie_cnt,  " +
					"		book_check_dt, record_file_ymd, restudy_movie_cnt, is_cdn_audio_file, is_exam_zip " +
						",real_book_no, series_contraction, exp_name, study_idx " +
					"	FROM   (SELECT p.studyplanymd,                                                  " +
					"	               p.itemcode,                                                      " +
					"	               p.studyunitcode,                                                 " +
					"	               p.restudycnt,                                                    " +
					"	               Ifnull(r.study_status, '') study_status,                         " +
					"	               p.studyplanymd,                                                  " +
					"				   ifnull(r.book_check_dt, '') book_check_dt,      " +
					"								   ifnull(r.record_file_ymd, '') record_file_ymd, p.exp_name, p.study_idx" +
					"	        FROM   tb_studyplan AS p                                                " +
					"	               LEFT JOIN sbm_study_result r                                     " +
					"	                      ON p.mcode = r.customer_no                                " +
					"	                         AND p.itemcode = r.product_no                          " +
					"	                         AND p.studyunitcode = r.study_unit_code                " +
					"	                         AND p.restudycnt = r.re_study_cnt                      " +
					"	        WHERE  p.mcode = %d and p.program_index = %d) pl                        " +

					"\t\t\t       JOIN wye_befly_study_unit unit                                           " +
					"	         ON unit.product_no = pl.itemcode                                       " +
					"	            AND unit.study_unit_code = pl.studyunitcode                         " +
					"	WHERE  study_status <> 'SFN'                                                    " +
					"	       AND (SELECT Min(studyplanymd)                                            " +
					"	            FROM   tb_studyplan s_plan                                          " +
					"	            WHERE  pl.itemcode = s_plan.itemcode " +
						"                                                                            	   AND pl.restudycnt = s_plan.restudycnt) <= SUBSTR(       " +
					"			           Datetime('NOW', 'LOCALTIME'), 1, 10)                                 " +
					"	ORDER BY studyplanymd, study_idx, exp_name, restudycnt, itemcode, study_order",
					customerNo, ServiceCommon.EXP_PROGRAM_INDEX);
			}

			// The SELECT list is identical up to column 17 in all three branches. Only column 18
			// differs.
			c = mDb.rawQuery(query, null);

			DatabaseData.TodayStudyUnit unit;
			if(c != null && c.moveToFirst()) {
				do {
					unit = new DatabaseData.TodayStudyUnit();
					unit.mProductNo = c.getInt(0);
					unit.mSeriesNo = c.getInt(1);
					unit.mSeriesName = c.getString(2);
					unit.mBookNo = c.getInt(3);
					unit.mStudyUnitNo = c.getInt(4);
					unit.mStudyUnitCode = c.getString(5);
					unit.mStudyStatus = c.getString(6);
					unit.mReStudyCnt = c.getInt(7);
					unit.mStudyPlanYmd = c.getString(8);
					unit.mIsCdnBFile = intToBoolean(c.getInt(9));
					unit.mIsMovie = intToBoolean(c.getInt(10));
					unit.mBookCheckDt = c.getString(11);
					unit.mRecordFileYmd = c.getString(12);
				    // Column 13 is restudy_movie_cnt in the select list.
				    unit.mIsCdnVideoFile = intToBoolean(c.getInt(13));
					unit.mIsCdnAudio = intToBoolean(c.getInt(14));

					// Column 15 is is_exam_zip and column 16 is real_book_no.
					unit.mIsCdnZip = intToBoolean(c.getInt(15));
					unit.mRealBookNo = c.getInt(16);
					unit.mSeriesContraction = c.getString(17);

					// This test must use the same flag that chose the query. Otherwise column 18
					// is read as the wrong type. Column 19 (study_idx) is used only for ordering
					// and is never read.
					if(ServiceCommon.IS_EXP)
						unit.mExpName = c.getString(18);
					else
						unit.mIsEndOfBook = intToBoolean(c.getInt(18));

					studyUnitList.add(unit);
				} while(c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "selectTodayStudyUnit Error : " + e);
		} finally {
			if(c != null) c.close();
		}
		
	 	// The order of the list is the query's ORDER BY order, which callers receive unchanged.
	 	return studyUnitList;
	}
}
