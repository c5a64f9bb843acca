package com.zalravan.hssb.student.standard.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.util.Log;
import java.util.ArrayList;

public class DatabaseUtil {

    private SQLiteDatabase mDb = null;

    /*
    * 애니톡 횟수 :: 1이상 애니톡 (O) , 0이면 애니톡 (X)
    * */
    public int selectAniTalkCount(int productNo, String studyUnitCode) {
        int ret = 0;
        // Values are placed into the SQL with String.format. The %d fields need int arguments, and
        // string values go through quote() before they are inserted.
        String sql = String.format("SELECT debate_cnt "
                + "FROM wye_befly_study_unit "
                + "WHERE product_no = %d AND study_unit_code = %s", productNo, quote(studyUnitCode));

        Cursor c = null;
        try {
            c = mDb.rawQuery(sql, null);

            // No matching row returns 0, which means no AniTalk. A query error also returns 0.
            if (c == null || !c.moveToFirst()) {
                return ret;
            }

            // When several rows match the product and unit, the value from the last row read is
            // returned.
            do {
                ret = c.getInt(0);
            } while (c.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "selectAniTalkCount Error : " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ret;
    }

    /**
     * Returns false when there is no row or the query fails. Otherwise it returns movie_cnt mapped
     * through intToBoolean.
     */
    public boolean isExistMovie(int productNo, String studyUnitCode) {
        boolean ret = false;
        String sql = String.format("SELECT movie_cnt "
                + "FROM wye_befly_study_unit "
                + "WHERE product_no = %d AND study_unit_code = %s", productNo, quote(studyUnitCode));

        Cursor c = null;
        try {
            c = mDb.rawQuery(sql, null);

            if (c == null || !c.moveToFirst()) {
                return ret;
            }

            do {
                ret = intToBoolean(c.getInt(0));
            } while (c.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "isExistMovie Error : " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ret;
    }

    /**
     * Reads is_cdn_audio_file for the unit. A missing row or an error returns false.
     */
    public boolean isExistAudio(int productNo, String studyUnitCode) {
        boolean ret = false;
        String sql = String.format("SELECT is_cdn_audio_file "
                + "FROM wye_befly_study_unit "
                + "WHERE product_no = %d AND study_unit_code = %s", productNo, quote(studyUnitCode));

        Cursor c = null;
        try {
            c = mDb.rawQuery(sql, null);

            if (c == null || !c.moveToFirst()) {
                return ret;
            }

            do {
                boolean is_cdn_audio_file = intToBoolean(c.getInt(0));
                ret = is_cdn_audio_file;
            } while (c.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "isExistAudio Error : " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ret;
    }

    /**
     * Reads is_exam_zip for the unit. A missing row or an error returns false.
     */
    public boolean isExistZip(int productNo, String studyUnitCode) {
        boolean ret = false;
        String sql = String.format("SELECT is_exam_zip "
                + "FROM wye_befly_study_unit "
                + "WHERE product_no = %d AND study_unit_code = %s", productNo, quote(studyUnitCode));

        Cursor c = null;
        try {
            c = mDb.rawQuery(sql, null);

            if (c == null || !c.moveToFirst()) {
                return ret;
            }

            do {
                boolean is_exam_zip = intToBoolean(c.getInt(0));
                ret = is_exam_zip;
            } while (c.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "isExistZip Error : " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ret;
    }

    /**
     * Reads is_cdn_b_file for the unit. A missing row or an error returns false.
     */
    public boolean isExistBody(int productNo, String studyUnitCode) {
        boolean ret = false;
        String sql = String.format("SELECT is_cdn_b_file "
                + "FROM wye_befly_study_unit "
                + "WHERE product_no = %d AND study_unit_code = %s", productNo, quote(studyUnitCode));

        Cursor c = null;
        try {
            c = mDb.rawQuery(sql, null);

            if (c == null || !c.moveToFirst()) {
                return ret;
            }

            do {
                boolean is_cdn_b_file = intToBoolean(c.getInt(0));
                ret = is_cdn_b_file;
            } while (c.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "isExistBody Error : " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ret;
    }

    /**
     * Reads restudy_movie_cnt through intToBoolean. A missing row or an error returns false.
     */
    public boolean isExistBodyVideo(int productNo,String studyUnitCode){
        boolean ret = false;
        String sql = String.format("SELECT restudy_movie_cnt "
                +"FROM wye_befly_study_unit "
                +"WHERE product_no = %d AND study_unit_code = %s", productNo, quote(studyUnitCode));
        Cursor c = null;
        try{
            c = mDb.rawQuery(sql,null);
            if(c ==null || !c.moveToFirst()) {
                return ret;
            }
            do{
                boolean restudy_movie_cnt = intToBoolean(c.getInt(0));
                ret = restudy_movie_cnt;
            }while(c.moveToNext());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // The log tag says isExistBody, so errors from this method are logged under that name.
            Log.e("[DatabaseUtil]", "isExistBody Error : " +e);
        }
        finally
        {
            if(c!=null)
                c.close();
        }
        return ret;
    }

    /**
     * Builds the options from the sbm_customer row, then overlays the flags found in
     * sbm_customer_config. If no rows are found or an error occurs, the StudyOption keeps the
     * defaults from its constructor, and the result is never null.
     */
    public DatabaseData.StudyOption selectStudyOption(int customerNo) {
        String sql = String.format("SELECT is_auto_artt, is_caption, is_fast_rewind, "
                + " is_studyguide, is_dictation, one_type, three_type, "
                + " is_review_book, repeat_cnt "
                + "FROM sbm_customer "
                + "WHERE customer_no = %d", customerNo);


        DatabaseData.StudyOption studyOption = new DatabaseData.StudyOption();

        Cursor c = null;
        try {
            c = mDb.rawQuery(sql, null);

            // If several rows match, the last row's values are the ones kept.
            if (c != null && c.moveToFirst()) {
                do {
                    studyOption.mIsAutoArtt = intToBoolean(c.getInt(0));
                    // Only an exact 1 turns captions on. The other flags go through intToBoolean
                    // instead.
                    studyOption.mIsCaption = c.getInt(1) == 1;
                    studyOption.mIsFastRewind = intToBoolean(c.getInt(2));
                    studyOption.mIsStudyGuide = intToBoolean(c.getInt(3));
                    studyOption.mIsDictation = intToBoolean(c.getInt(4));
                    studyOption.mMiddleRepeatCnt = c.getInt(5);
                    studyOption.mElementarytRepeatCnt = c.getInt(6);
                    studyOption.mIsReviewBook = intToBoolean(c.getInt(7));
                    studyOption.mRepeatCnt = c.getInt(8);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "selectStudyOption Error : " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Study Config Check
        sql = String.format("SELECT conf_name, conf_value "
                + "FROM sbm_customer_config "
                + "WHERE customer_no = %d", customerNo);

        // Reuses the cursor variable. The first cursor is already closed in the finally above, and
        // this one is closed in its own finally.
        try {
            c = mDb.rawQuery(sql, null);

            if (c != null && c.moveToFirst()) {
                do {
                    // Options are matched by exact, case-sensitive name, and unknown names are
                    // ignored. A null conf_name throws inside the loop, and the catch stops
                    // reading the remaining rows.
                    String confName = c.getString(0);

                    if (confName.equals("IS_RECORD_UPLOAD")) {
                        studyOption.isRecordUpload = intToBoolean(c.getInt(1));
                    }
                    if (confName.equals("IS_PARAGRAPH")) {
                        studyOption.isParagraph = intToBoolean(c.getInt(1));
                    }
                    if (confName.equals("IS_VIPSKIP")) {
                        studyOption.isVIPSkip = intToBoolean(c.getInt(1));
                    }
                    if (confName.equals("IS_WP_TIME_LIMIT")) {
                        studyOption.isWPTimeLimit = intToBoolean(c.getInt(1));
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "selectStudyOption Error : " + e);
        } finally {
            if (c != null)
                c.close();
        }

        return studyOption;
    }

    /*
     * 고객 설정 중 IS_EXPERIENCE 값 조회
     * */
    public boolean isExperienceCustomer(int customerNo) {
        boolean isExperience = false;
        String sql = String.format("SELECT conf_name, conf_value " +
                "FROM sbm_customer_config " +
                "WHERE customer_no = %d", customerNo);

        Cursor c = null;
        try {
            c = mDb.rawQuery(sql, null);
            if (c == null || !c.moveToFirst())
                return isExperience;
            do {
                String confName = c.getString(0);
                // A null conf_name throws, and the flag keeps whatever value was read before that
                // row.
                if (confName.equals("IS_EXPERIENCE")) {
                    isExperience = intToBoolean(c.getInt(1));
                }
            }
            while (c.moveToNext());

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "isExperienceCustomer Error : " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return isExperience;
    }

    /**
     * Studied List
     */
    public ArrayList<String> selectStudyFinishedUnitPath() {
        ArrayList<String> studiedUnitPathList = new ArrayList<String>();
        StudyData studyData = StudyData.getInstance();
        // 완학처리된 학습기
        String sql = "SELECT DISTINCT u.series_no, u.item_no, u.study_order "
                + "FROM  wye_befly_study_unit u , sbm_study_result  r  "
                + "WHERE u.product_no = r.product_no AND "
                + "u.study_unit_code = r.study_unit_code AND "
                + "r.study_status = 'SFN' "
                + "ORDER BY study_finish_dt";

        Cursor c = null;
        try {
            c = mDb.rawQuery(sql, null);

            if (c != null && c.moveToFirst()) {
                do {
                    int seriesNo = c.getInt(0);
                    int bookNo = c.getInt(1);
                    int studyOrder = c.getInt(2);

                    // Units matching the current study position or the review position are never
                    // added, so their content paths stay out of the returned list. Skipped rows
                    // also do not count toward the final removal below.
                    if ((seriesNo == studyData.mSeriesNo && bookNo == studyData.mBookNo && studyOrder == studyData.mStudyUnitNo)
                            || (seriesNo == studyData.mReviewSeriesNo && bookNo == studyData.mReviewBookNo && studyOrder == studyData.mReviewStudyUnitNo)) {
                        continue;
                    }

                    // The path is STUDY_CONTENT_PATH followed by series/book/order. For series 3,
                    // book 12, order 5 the suffix is "3/12/5".
                    String path = String.format(ServiceCommon.STUDY_CONTENT_PATH + "%d/%d/%d", seriesNo, bookNo, studyOrder);

                    studiedUnitPathList.add(path);
                } while (c.moveToNext());

                // Drops the last path collected, which is the unit finished most recently that is
                // not the current or review unit, given the ORDER BY study_finish_dt. Only runs
                // when the cursor had at least one row. If every row was skipped by the check
                // above, the list is empty and size() - 1 is -1, so remove throws; the catch logs
                // it and an empty list is returned.
                studiedUnitPathList.remove(studiedUnitPathList.size() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "selectStudyFinishUnitPath Error : " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Every resulting path is logged at error level.
        for (int i = 0; i < studiedUnitPathList.size(); i++) {
            Log.e("[DatabaseUtil]", "studyFinishUnitPath : " + studiedUnitPathList.get(i));
        }

        return studiedUnitPathList;
    }

    // 완학 + 학습계획일이 30일 이상 지난 학습기
    public ArrayList<String> selectStudyFinished30DaysUnitPath(){
        ArrayList<String> studiedUnitPathList = new ArrayList<String>();
        StudyData studyData = StudyData.getInstance();
        // 완학처리된 학습기
        String sql = "SELECT DISTINCT u.series_no, u.item_no, u.study_order "
                +"FROM  wye_befly_study_unit u , sbm_study_result  r , tb_studyplan p  "
                +"WHERE u.product_no = r.product_no AND "
                +"u.study_unit_code = r.study_unit_code AND "
                +"r.study_status = 'SFN'"
                +"AND p.itemcode = u.product_no "
                +"AND p.studyunitcode = u.study_unit_code "
                +"AND p.studyplanymd <= SUBSTR(DATETIME('NOW', '-30 day'), 1 , 10) "
                +"ORDER BY study_finish_dt";

        Cursor c = null;
        try {
            c = mDb.rawQuery(sql, null);

            if (c != null && c.moveToFirst()) {
                do {
                    int seriesNo = c.getInt(0);
                    int bookNo = c.getInt(1);
                    int studyOrder = c.getInt(2);

                    if ((seriesNo == studyData.mSeriesNo && bookNo == studyData.mBookNo && studyOrder == studyData.mStudyUnitNo)
                            || (seriesNo == studyData.mReviewSeriesNo && bookNo == studyData.mReviewBookNo && studyOrder == studyData.mReviewStudyUnitNo)) {
                        continue;
                    }

                    String path = String.format(ServiceCommon.STUDY_CONTENT_PATH + "%d/%d/%d", seriesNo, bookNo, studyOrder);

                    studiedUnitPathList.add(path);
                } while (c.moveToNext());

                // Same rule as the finished-unit list: the last kept path, the latest finished by
                // study_finish_dt, is dropped. An empty list makes remove(-1) throw, and the catch
                // leaves the list empty.
                studiedUnitPathList.remove(studiedUnitPathList.size() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "selectStudyFinishUnitPath Error : " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        for (int i = 0; i < studiedUnitPathList.size(); i++) {
            Log.e("[DatabaseUtil]", "studyFinishUnitPath : " + studiedUnitPathList.get(i));
        }

        return studiedUnitPathList;
    }

    /**
     * Unlike the finished-unit lists, nothing is skipped or removed here. On a query error the
     * paths collected before the failure are returned.
     */
    public ArrayList<String> selectValidUnitPath() {
        ArrayList<String> validUnitPathList = new ArrayList<String>();

        // The union of every unit that has a study plan and the units finished at the latest
        // study_finish_dt in sbm_study_result. UNION removes duplicates. Rows are ordered by
        // series, book, then study order, and each becomes a content path.
        String sql = "" +
                "   SELECT series_no," +
                "						                            book_no," +
                "                                                                                             study_order " +

                "                                                   FROM   (SELECT u.series_no series_no," +
                "                                                                                       u.item_no   book_no," +
                "                                                                                         u.study_order " +
                "                                                                             FROM   wye_befly_study_unit u," +
                "                                                                                      tb_studyplan p" +
                "                                                                          WHERE  p.itemcode = u.product_no" +
                "                                                                                    AND p.studyunitcode = u.study_unit_code" +
                "                                                                UNION" +
                "                                                                      SELECT unit.series_no series_no," +
                "                                                                                          unit.item_no   book_no," +
                "                                                                                        unit.study_order " +
                "                                                                                  FROM   wye_befly_study_unit unit," +
                "                                                                                            (SELECT product_no," +
                "                                                                                                                               study_unit_code " +
                "                                                                                                                      FROM   sbm_study_result " +
                "                                                                                      WHERE  study_status = 'SFN' " +
                "                                                                      GROUP  BY study_finish_dt" +
                "                                                    HAVING study_finish_dt = (SELECT Max(study_finish_dt)" +
                "                                                                  FROM   sbm_study_result)) review" +
                "                                                                                    WHERE  unit.product_no = review.product_no" +
                "                                                                                                  AND unit.study_unit_code = review.study_unit_code) e" +
                "                                                        ORDER  BY series_no," +
                "                                                                                      book_no," +
                "                                                                                      study_order" +

                "                                                                             ";

        Cursor c = null;

        try {
            c = mDb.rawQuery(sql, null);

            if (c != null && c.moveToFirst()) {
                do {
                    String path = String.format(ServiceCommon.STUDY_CONTENT_PATH + "%d/%d/%d", c.getInt(0), c.getInt(1), c.getInt(2));
                    validUnitPathList.add(path);

                } while (c.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "selectCurrentValidUnitPath Error : " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return validUnitPathList;
    }

    /**
     * Returns the book_start_dt of the first matching row. It returns "" when nothing matches or
     * the query fails. The column value itself may be null.
     */
    public String selectBookStartDt(int customerNo, int productNo, String studyUnitCode, int reStudyCnt) {
        String bookStartDt = "";
        String sql = String.format("SELECT book_start_dt "
                + "FROM sbm_study_result "
                + "WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d", customerNo, productNo, quote(studyUnitCode), reStudyCnt);

        Cursor c = null;
        try {
            c = mDb.rawQuery(sql, null);

            if (c != null && c.moveToFirst()) {
                bookStartDt = c.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "selectBookStartDt Error : " + e);
            // Returns before the finally block runs, but the cursor is still closed there.
            return "";
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return bookStartDt;
    }

    /**
     * Errors are logged and swallowed, so callers cannot tell whether any row was deleted.
     */
    public void deleteStudyRecordDetail(int customerNo, int productNo, String studyUnitCode, int reStudyCnt, int studyKind, int studyOrder) {
        String sql = String.format("DELETE FROM sbm_study_record_detail "
                + "WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d AND study_kind = %d AND study_order = %d ", customerNo, productNo, quote(studyUnitCode), reStudyCnt, studyKind, studyOrder);

        try {
            execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "deleteStudyRecordDetail Error : " + e);
        }
    }

    public void deleteStudyBookWarning(int customerNo, int productNo, String studyUnitCode, int reStudyCnt, int bookCheckStatus) {
        String sql = String.format("DELETE FROM sbm_study_book_warning "
                + "WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d AND book_check_status = %d", customerNo, productNo, quote(studyUnitCode), reStudyCnt, bookCheckStatus);

        try {
            execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "deleteStudyBookWarning Error : " + e);
        }
    }

    /**
     * INSERT OR REPLACE overwrites any row that conflicts on a unique key of the table. The row is
     * marked with crud 'C'.
     */
    public void insertStudyBookWarning(int customerNo, int productNo, String studyUnitCode, int reStudyCnt, int bookCheckStatus, String bookCheckDt) {
        String sql = String.format("INSERT OR REPLACE INTO sbm_study_book_warning "
                        + " (customer_no, product_no, study_unit_code, re_study_cnt, "
                        + " book_check_status, book_check_dt, crud) "
                        + " VALUES (%d, %d, %s, %d, %d, %s, 'C');",
                customerNo, productNo, quote(studyUnitCode), reStudyCnt, bookCheckStatus, quote(bookCheckDt));

        try {
            execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "insertStudyBookWarning Error : " + e);
        }
    }
}
