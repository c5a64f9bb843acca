package com.zalravan.hssb.student.standard.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import java.util.ArrayList;

public class DatabaseUtil {

	private SQLiteDatabase mDb = null;

	/**
	 * Builds one entry per product from the customer's results, pairing the product with the
	 * highest study_order among the units they have results for. The customer number is formatted
	 * in with %d, so only an int value reaches the SQL text.
	 */
	public ArrayList<DatabaseData.StudyResultUnitMax> selectStudyResultMaxStudyUnitNo(int customerNo)
	{
		Cursor cursor = null;
		
		String sql = String.format(
					" SELECT  s_result.product_no" +
					"                                                               , MAX(s_unit.study_order), s_result.re_study_cnt" +
					"\t\t\t\t\t\t\t\t      FROM sbm_study_result s_result                                                       " +
					"\tJOIN wye_befly_study_unit s_unit ON s_unit.product_no = s_result.product_no             " +
					"\tAND s_unit.study_unit_code = s_result.study_unit_code                       " +
					"\t\t\tAND s_result.customer_no = %d" +
					"\t\t\t\t\t\t\t\t\t\t\t\t   GROUP BY s_unit.product_no                                                        "
		, customerNo);

		ArrayList<DatabaseData.StudyResultUnitMax> studyResultUnitMaxList = new ArrayList<DatabaseData.StudyResultUnitMax>();

		try
		{
			// Any query or read failure is caught below, and the method then returns whatever the
			// list holds at that point.
			cursor = mDb.rawQuery(sql, null);
			if( cursor != null && cursor.moveToFirst() )
			{
				do
				{
					DatabaseData.StudyResultUnitMax data = new DatabaseData.StudyResultUnitMax();
					// Only the product number and the MAX(study_order) column are read;
					// re_study_cnt in column 2 is not used here.
					data.mProductNo = cursor.getInt(0);
					data.mStudyUnitNo = cursor.getInt(1);
				}
				while( cursor.moveToNext() );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "selectStudyResultMaxStudyUnitNo Error : " + e);
		}
		finally
		{
			if( cursor != null ) {
				cursor.close();
			}
		}

		return studyResultUnitMaxList;
	}

	/**
	 * Finds the units finished ('SFN') at this customer's latest study_finish_dt and joins them to
	 * their unit details. Never returns null: if no row matches or the query fails, the result is
	 * a freshly constructed StudyUnit with whatever defaults that class sets.
	 */
	public DatabaseData.StudyUnit selectRecentNoReviewUnit(int customerNo) {
		Cursor cursor = null;
		// customerNo is used twice, once in the finished-row filter and once in the
		// MAX(study_finish_dt) subquery. The subquery is not limited to 'SFN' rows, so a later
		// unfinished row can make the match come back empty.
		String sql = String.format(
				" \tSELECT review.product_no," +
				"                                                review.study_unit_code," +
				"                                            unit.study_order," +
				"                                                  review.re_study_cnt," +
				"                                               unit.series_no," +
				"                                                    unit.series_name," +
				"                                                  unit.item_no book_no," +
				"                                              unit.is_cdn_b_file," +
				"                                                unit.movie_cnt," +
				"                                        \t         review.record_file_ymd," +
				"                                             unit.restudy_movie_cnt," +
				"                                             unit.real_book_no\t" +
				"                                          FROM   wye_befly_study_unit unit," +
				"                                         (SELECT product_no," +
				"                                                        study_unit_code," +
				"                                                   re_study_cnt," +
				"                                                      record_file_ymd," +
				"                                                   study_finish_dt" +
				"                                             FROM   sbm_study_result" +
				"                                            WHERE  customer_no = %d" +
				"                                                   AND study_status = 'SFN'" +
				"                                    GROUP  BY study_finish_dt" +
				"                                          HAVING study_finish_dt = (SELECT MAX(study_finish_dt)" +
				"                                        FROM   sbm_study_result\t\t \t\t\t\t\t\t\t\t\t" +
				"WHERE customer_no=%d)) review\t" +
				"  WHERE  unit.product_no = review.product_no" +
				"                                AND unit.study_unit_code = review.study_unit_code;         "
		, customerNo, customerNo );

		DatabaseData.StudyUnit reviewData = new DatabaseData.StudyUnit();

		try
		{
			cursor = mDb.rawQuery(sql, null);
			if( cursor != null && cursor.moveToFirst() )
			{
				// Every row writes the same object, so when several units share the latest finish
				// time, the last row returned wins.
				do
				{
					reviewData.mProductNo = cursor.getInt(0);
					reviewData.mStudyUnitCode = cursor.getString(1);
					reviewData.mStudyUnitNo = cursor.getInt(2);
					reviewData.mReStudyCnt = cursor.getInt(3);
					reviewData.mSeriesNo = cursor.getInt(4);
					reviewData.mSeriesName = cursor.getString(5);
					reviewData.mBookNo = cursor.getInt(6);
					reviewData.mIsCdnBFile = intToBoolean(cursor.getInt(7));
					// movie_cnt and restudy_movie_cnt are counts here but are reduced to flags
					// through intToBoolean.
					reviewData.mIsMovie = intToBoolean(cursor.getInt(8));
					// mStudyPlanYmd is filled from record_file_ymd, not from a plan date column.
					reviewData.mStudyPlanYmd = cursor.getString(9);
					reviewData.mIsCdnVideoFile = intToBoolean(cursor.getInt(10));
					reviewData.mRealBookNo = cursor.getInt(11);

				}
				while( cursor.moveToNext() );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "selectRecentNoReview Error : " + e);
		}
		finally
		{
			if( cursor != null ) {
				cursor.close();
			}
		}

		return reviewData;
	}

	/**
	 * Returns every unit of every product, grouped into one ReviewStudyBook per product_no. Books
	 * appear in the order their first unit appears when rows are sorted by series_name and then
	 * study_order.
	 */
	public ArrayList<DatabaseData.ReviewStudyBook> selectReviewUnit() {
		Cursor cursor = null;
		String sql = "SELECT product_no, study_unit_code, study_order, series_no, series_name, item_no, real_book_no, series_contraction "
				+ " FROM wye_befly_study_unit ORDER BY series_name, study_order";

		ArrayList<DatabaseData.ReviewStudyBook> reviewDataList = new ArrayList<DatabaseData.ReviewStudyBook>();

		try
		{
			cursor = mDb.rawQuery(sql, null);
			if( cursor != null && cursor.moveToFirst() )
			{
				// Because rows come sorted by study_order within a series, each book's mUnitList
				// is filled in ascending study order.
				do
				{
					DatabaseData.ReviewStudyBook reviewBookData = new DatabaseData.ReviewStudyBook();
					reviewBookData.mProductNo = cursor.getInt(0);
					reviewBookData.mSeriesNo = cursor.getInt(3);
					reviewBookData.mSeriesName = cursor.getString(4);
					reviewBookData.mBookNo = cursor.getInt(5);
					reviewBookData.mRealBookNo = cursor.getInt(6);
					reviewBookData.mSeriesContraction = cursor.getString(7);

					// Units of the same product are grouped under one book entry
					boolean isExist = false;
					// A linear scan over the books collected so far, so the cost grows with books
					// times units. The book-level fields come from the first row seen for a
					// product; later rows for that product only add units.
					for (int i = 0; i < reviewDataList.size(); i++) {
						DatabaseData.ReviewStudyBook bookData = reviewDataList.get(i);
						if (reviewBookData.mProductNo == bookData.mProductNo) {
							isExist = true;
							reviewBookData = bookData;
							break;
						}
					}

					// real_book_no is stored on both the book and each unit, since units of one
					// product may carry different values.
					DatabaseData.ReviewStudyBookUnit reviewData = new DatabaseData.ReviewStudyBookUnit();
					reviewData.mStudyUnitCode = cursor.getString(1);
					reviewData.mStudyUnitNo = cursor.getInt(2);
					reviewData.mRealBookNo = cursor.getInt(6);
					reviewBookData.mUnitList.add(reviewData);

					if(!isExist)
						reviewDataList.add(reviewBookData);
				}
				while( cursor.moveToNext() );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "selectReviewUnit Error : " + e);
		}
		finally
		{
			if( cursor != null ) {
				cursor.close();
			}
		}

		return reviewDataList;
	}

	/**
	 * When isExist is true, returns only the word questions this customer got wrong (is_correct =
	 * 0) in the study_kind 1 record for the given re_study_cnt. Otherwise it returns all word
	 * questions of the unit. Both paths order by question_order.
	 */
	public ArrayList<StudyData.WordQuestion> selectWordQuestion(int customerNo, int productNo, String studyUnitCode
			, int reStudyCnt, boolean isExist)
	{
		Cursor cursor = null;
		String sql = "";

		if( isExist )
		{
			sql = String.format(
					"\tSELECT                                              " +
							"\t   word_question_no,                                " +
							"\t   question_order,                                  " +
							"\t   question,                                        " +
							"\t   meaning,                                         " +
							"\t   answer,                                          " +
							"\t   distractor_1,                                    " +
							"\t   distractor_2,                                    " +
							"\t   distractor_3,                                    " +
							"\t   distractor_4                                     " +
							"\tFROM                                                " +
							"\t   yfs_sm_word_question question ,                  " +
							"\t   (   SELECT                                       " +
							"\t      word_question_no                              " +
							"\t   FROM                                             " +
							"\t      sbm_study_word_detail                         " +
							"\t   WHERE                                            " +
							"\t      customer_no = %d                        " +
							"\t\t\t      AND product_no = %d                        " +
							"\t\t      AND study_unit_code = %s                   " +
							"\t\t\t  AND re_study_cnt = %d " +
							"\t\t\t\t\t            AND study_kind = 1" +
							"\t\t\t\t\t\t    " +
							"\t      AND is_correct = 0)  result                   " +
							"\tWHERE                                               " +
							"\t   question.sm_word_question_no = word_question_no  " +
							"\torder by                                            " +
							"\t   question_order                                   "
					, customerNo, productNo, quote(studyUnitCode), reStudyCnt );
		}
		else
		{
			// The alias word_question_no keeps column 0 in the same position and with the same
			// meaning as the retry query, so one reader handles both.
			sql = String.format(
					"\tSELECT                                              " +
							"\t   sm_word_question_no word_question_no,            " +
							"\t   question_order,                                  " +
							"\t   question,                                        " +
							"\t   meaning,                                         " +
							"\t   answer,                                          " +
							"\t   distractor_1,                                    " +
							"\t   distractor_2,                                    " +
							"\t   distractor_3,                                    " +
							"\t   distractor_4                                     " +
							"\tFROM                                                " +
							"\t   yfs_sm_word_question                             " +
							"\tWHERE                                               " +
							"\t   product_no = %d                                  " +
							"\t   AND study_unit_code = %s                         " +
							"\tORDER BY                                            " +
							"\t   question_order                                   "
					, productNo, quote(studyUnitCode) );
		}
		
		ArrayList<StudyData.WordQuestion> wordQuestionList = new ArrayList<StudyData.WordQuestion>();

		try
		{
			cursor = mDb.rawQuery(sql, null);
			if( cursor != null && cursor.moveToFirst() )
			{
				do
				{
					StudyData.WordQuestion data = new StudyData.WordQuestion();
					data.mWordQuestionNo = cursor.getInt(0);
					data.mQuestionOrder = cursor.getInt(1);
					data.mQuestion = cursor.getString(2);
					data.mMeaning = cursor.getString(3);
					// The answer column is text parsed as an int. A non-numeric value throws
					// NumberFormatException, which the catch absorbs, so the list then ends before
					// that question.
					data.mAnswer = Integer.valueOf(cursor.getString(4));
					// Always adds exactly four distractors per question, in distractor_1..4 order;
					// a SQL NULL is added as null.
					data.mDistractorList.add(cursor.getString(5));
					data.mDistractorList.add(cursor.getString(6));
					data.mDistractorList.add(cursor.getString(7));
					data.mDistractorList.add(cursor.getString(8));

					wordQuestionList.add(data);
				}
				while( cursor.moveToNext() );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "selectWordQuestion Error : " + e);
		}
		finally
		{
			if( cursor != null ) {
				cursor.close();
			}
		}

		return wordQuestionList;
	}

	/**
	 * When isExist is true, selects sentence questions from the customer's study_kind 1 record for
	 * this re_study_cnt whose is_correct is below 3. Otherwise selects all sentence questions of
	 * the unit, ordered by question_order.
	 */
	public ArrayList<StudyData.SentenceQuestion> selectSentenceQuestion(int customerNo, int productNo, String studyUnitCode
			, int reStudyCnt, boolean isExist)
	{
		Cursor cursor = null;
		String sql = "";
		
		if( isExist )
		{
			sql = String.format(
					"\tSELECT                                                        " +
							"\t   sentence_question_no,                                      " +
							"\t   question_order,                                            " +
							"\t   sentence,                                                  " +
							"\t   text_sentence                                              " +
							"\tFROM                                                          " +
							"\t   yfs_sm_sentence_question question ,                        " +
							"\t   (   SELECT                                                 " +
							"\t      sentence_question_no                                    " +
							"\t   FROM                                                       " +
							"\t      sbm_study_sentence_detail                               " +
							"\t   WHERE                                                      " +
							"\t      customer_no = %d                                        " +
							"\t      AND product_no = %d                                     " +
							"\t      AND study_unit_code = %s                                " +
							"\t\t  AND re_study_cnt = %d " +
							"\t\t\t\t\t\t\t\t          AND study_kind = 1" +
							"\t\t\t\t\t\t\t\t\t  " +
							"\t      AND is_correct < 3) result                              " +
							"\tWHERE                                                         " +
							"\t   question.sm_sentence_question_no = sentence_question_no    " +
							"\tORDER BY                                                      " +
							"\t   question_order\t\t\t                                  "
					, customerNo, productNo, quote(studyUnitCode), reStudyCnt );
		}
		else
		{
			sql = String.format(
					"\tSELECT                                                  " +
							"\t   sm_sentence_question_no sentence_question_no,        " +
							"\t   question_order,                                      " +
							"\t   sentence,                                            " +
							"\t   text_sentence                                        " +
							"\tFROM                                                    " +
							"\t   yfs_sm_sentence_question                             " +
							"\t                                                        " +
							"\t   WHERE                                                " +
							"\t      product_no = %d                                " +
							"\t      AND study_unit_code = %s                       " +
							"\t  order by                                              " +
							"\t   question_order                                       "
					, productNo, quote(studyUnitCode) );
		}

		ArrayList<StudyData.SentenceQuestion> sentenceQuestionList = new ArrayList<StudyData.SentenceQuestion>();

		try
		{
			cursor = mDb.rawQuery(sql, null);
			if( cursor != null && cursor.moveToFirst() )
			{
				do
				{
					StudyData.SentenceQuestion data = new StudyData.SentenceQuestion();
					data.mSentenceQuestionNo = cursor.getInt(0);
					data.mQuestionOrder = cursor.getInt(1);
					// Backticks are turned back into apostrophes. A NULL sentence column makes
					// replaceAll throw, which ends the list early through the catch.
					data.mSentence = cursor.getString(2).replaceAll("`", "'");
					data.mTextSentence = cursor.getString(3).replaceAll("`", "'");

					sentenceQuestionList.add(data);
				}
				while( cursor.moveToNext() );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "selectSentenceQuestion Error : " + e);
		}
		finally
		{
			if( cursor != null ) {
				cursor.close();
			}
		}

		return sentenceQuestionList;
	}

    /**
     * Vanishing questions have no per-customer retry filter; customerNo and reStudyCnt are not
     * used in the query.
     */
    public ArrayList<StudyData.VanishingQuestion> selectVanishingQuestion(int customerNo, int productNo, String studyUnitCode
            , int reStudyCnt)
    {
        Cursor cursor = null;
        String sql = "";
        
        sql = String.format(
                    "\tSELECT                                                  " +
                    "\t   sm_pa_sentence_question_no sentence_question_no,        " +
                    "\t   question_order,                                      " +
                    "\t   sentence,                                            " +
                    "\t   text_sentence                                        " +
                    "\tFROM                                                    " +
                    "\t   yfs_sm_pa_sentence_question                             " +
                    "\t                                                        " +
                    "\t   WHERE                                                " +
                    "\t      product_no = %d                                " +
                    "\t      AND study_unit_code = %s                       " +
                    "\t  order by                                              " +
                    "\t   question_order                                       "
            , productNo, quote(studyUnitCode) );

        ArrayList<StudyData.VanishingQuestion> vanishingQuestionList = new ArrayList<StudyData.VanishingQuestion>();

        try
        {
            cursor = mDb.rawQuery(sql, null);
            if( cursor != null && cursor.moveToFirst() )
            {
                do
                {
                    StudyData.VanishingQuestion data = new StudyData.VanishingQuestion();
                    data.mVanishingQuestionNo = cursor.getInt(0);
                    data.mQuestionOrder = cursor.getInt(1);
                    data.mSentence = cursor.getString(2).replaceAll("`", "'");
                    // The "</s>" marker becomes a line break after the backtick replacement, so
                    // the displayed sentence is split into lines.
                    data.mSentence = data.mSentence.replaceAll("</s>", "\n");
                    data.mTextSentence = cursor.getString(3).replaceAll("`", "'");

                    vanishingQuestionList.add(data);
                }
                while( cursor.moveToNext() );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "selectSentenceQuestion Error : " + e);
        }
        finally
        {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return vanishingQuestionList;
    }
	
	/**
	 * Returns one display word per question of the unit. When the question text is Korean or
	 * numeric, the meaning is listed instead, so the list holds the other-language side.
	 */
	public ArrayList<String> selectWordQuestionWordList(int productNo, String studyUnitCode)
	{
		ArrayList<String> wordList = new ArrayList<String>();

        String sql = String.format("SELECT question, meaning FROM yfs_sm_word_question WHERE product_no = %d AND study_unit_code = %s"
				, productNo, quote(studyUnitCode));

		Cursor cursor = null;

		try
		{
			cursor = mDb.rawQuery(sql, null);

			if( cursor != null && cursor.moveToFirst() )
			{
				do
				{
					String question = cursor.getString(0);
					String meaning = cursor.getString(1);
					// Example: a question "사과" with meaning "apple" contributes "apple", and a
					// question "apple" contributes "apple" as well.
					if (CommonUtil.isKorean(question) || CommonUtil.isNum(question))
						wordList.add(meaning);
					else
						wordList.add(question);
				}
				while (cursor.moveToNext());
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "selectWordQuestion Error : " + e);
		}
		finally
		{
			if( cursor != null )
			{
				cursor.close();
			}
		}

		return wordList;
	}
	
	/**
	 * Returns 0 both when the unit has no sentence questions and when the query fails, so callers
	 * cannot tell these cases apart.
	 */
	public int selectSentenceQuestionCount(int productNo, String studyUnitCode) {
		Cursor cursor = null;
		int returnValue = 0;

		String sql = String.format("SELECT count(*) FROM yfs_sm_sentence_question WHERE product_no = %d AND study_unit_code = %s"
				, productNo, quote(studyUnitCode));

		try {
			cursor = mDb.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					returnValue = cursor.getInt(0);
				}
				while (cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "selectSentenceQuestionCount Error : " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return returnValue;
	}

    /**
     * Rows come ordered by pop_quiz_order, and the list keeps that order. An empty list means no
     * skip rows, or a query failure.
     */
    public ArrayList<StudyData.PopquizSkipInfo> selectPopquizSkip(int productNo, String studyUnitCode) {

        String sql = String.format(
                "SELECT pop_quiz_order, pop_quiz_type FROM popquiz_skip WHERE product_no = %d and study_unit_code = %s order by pop_quiz_order;"
                , productNo, quote(studyUnitCode) );

        ArrayList<StudyData.PopquizSkipInfo> wordQuestionList = new ArrayList<StudyData.PopquizSkipInfo>();

        Cursor cursor = null;
        try
        {
            cursor = mDb.rawQuery(sql, null);
            if( cursor != null && cursor.moveToFirst() )
            {
                do
                {
                    StudyData.PopquizSkipInfo data = new StudyData.PopquizSkipInfo();
                    data.mPopquizOrder = cursor.getInt(0);
                    data.mPopquizType = cursor.getInt(1);
                    wordQuestionList.add(data);
                }
                while( cursor.moveToNext() );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "selectPopquizSkip Error : " + e);
        }
        finally
        {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return wordQuestionList;
    }
    
    /**
     * Same 0-on-empty-or-error rule as selectSentenceQuestionCount, counted over the
     * vanishing-question table.
     */
    public int selectVanishingQuestionCount(int productNo, String studyUnitCode) {
    	Cursor cursor = null;
		int returnValue = 0;

       String sql = String.format("SELECT count(*) FROM yfs_sm_pa_sentence_question WHERE product_no = %d AND study_unit_code = %s"
				, productNo, quote(studyUnitCode));

		try {
			cursor = mDb.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					returnValue = cursor.getInt(0);
				}
				while (cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "selectSentenceQuestionCount Error : " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return returnValue;
	}

	/**
	 * If several unit rows match, the value from the last row is returned; if none match, or the
	 * query fails, the result is 0.
	 */
	public int selectDictationCount(int productNo, String studyUnitCode) {
		Cursor cursor = null;
		int returnValue = 0;

		String sql = String.format("SELECT dictation_cnt FROM wye_befly_study_unit WHERE product_no = %d AND study_unit_code = %s"
				, productNo, quote(studyUnitCode));

		try {
			cursor = mDb.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					returnValue = cursor.getInt(0);
				}
				while (cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "selectDictationCount Error : " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return returnValue;
	}
}
