package com.zalravan.hssb.student.standard.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import java.util.ArrayList;

public class DatabaseUtil {

    private SQLiteDatabase mDb = null;

    private boolean mIsBeginTransaction = false;


    /**
     * 업로드되지 않은 학습 결과가 남아 있는지 확인
     */
    public boolean isRemindUploadSyncStudydata() {
        StudyData studyData = StudyData.getInstance();

        Cursor cursor = null;

        try {
            // Only finished results (study_status 'SFN') still flagged 'C' or 'R' in crud count as
            // pending. An exception here is logged and the method goes on to the detail tables
            // instead of returning.
            cursor = mDb.rawQuery("SELECT count(*) FROM sbm_study_result WHERE study_status = 'SFN'  AND (crud = 'C' OR crud='R')", null);

            // The count comes back as a single row. A row holding zero, or no row at all, falls
            // through to the next table.
            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) != 0) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "isRemindUploadSyncStudydata Error : " + e);

        } finally {
            if (cursor != null)
                cursor.close();
        }

        // 현재 학습 중인 차시는 제외한다.
        String wordSql = String.format("SELECT count(*) FROM sbm_study_word_detail WHERE (crud = 'C' OR crud = 'R')  AND NOT(customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d)",
                studyData.mCustomerNo, studyData.mProductNo, quote(studyData.mStudyUnitCode), studyData.mReStudyCnt);

        try {
            cursor = mDb.rawQuery(wordSql, null);

            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) != 0) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "isRemindUploadSyncStudydata Error : " + e);

        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Same exclusion as the word query, applied to sentence details. The method returns false
        // only when all three counts are zero or their queries failed.
        String sentenceSql = String.format("SELECT count(*) FROM sbm_study_sentence_detail WHERE (crud = 'C' OR crud = 'R')  AND NOT(customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d)",
                studyData.mCustomerNo, studyData.mProductNo, quote(studyData.mStudyUnitCode), studyData.mReStudyCnt);

        try {
            cursor = mDb.rawQuery(sentenceSql, null);

            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) != 0) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "isRemindUploadSyncStudydata Error : " + e);

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return false;
    }

    public ArrayList<DatabaseData.DownloadContent> selectDownloadContent() {
        ArrayList<DatabaseData.DownloadContent> contentlist = new ArrayList<>();

        Cursor cursor = null;

        try {
            // Grouping by study_unit_id gives one entry per unit, ordered by priority descending.
            // Any nonzero priority reads as true. The priority value a grouped row carries comes
            // from one row of its group.
            cursor = mDb.rawQuery("SELECT study_unit_id, priority " +
                    "FROM download_content GROUP BY study_unit_id order by priority desc ", null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DatabaseData.DownloadContent content = new DatabaseData.DownloadContent(cursor.getInt(0), intToBoolean(cursor.getInt(1)));
                    contentlist.add(content);
                } while (cursor.moveToNext());
            }

            // The first cursor is closed here because the variable is reassigned. The finally
            // block closes only the last cursor.
            if (cursor != null)
                cursor.close();

            // The second pass attaches every file row to the entry that has the same
            // study_unit_id. Building the entries first lets files be added in any row order. The
            // inner loop is linear, so the total cost is units times files.
            cursor = mDb.rawQuery("SELECT study_unit_id, download_id, download_url, save_path FROM download_content", null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int study_unit_id = cursor.getInt(0);

                    DatabaseData.DownloadContent.UnitFile unitFile = new DatabaseData.DownloadContent.UnitFile(cursor.getInt(1), cursor.getString(2), cursor.getString(3));

                    for (int inx = 0; inx < contentlist.size(); inx++) {
                        DatabaseData.DownloadContent content = contentlist.get(inx);

                        if (content.getStudyUnitId() == study_unit_id) {
                            content.addStudyUnit(unitFile);
                        }
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "selectDownloadContent Error : " + e);

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return contentlist;
    }

    public boolean deleteDownloadContent(int download_id) {
        try {
            execSQL(String.format("DELETE FROM download_content WHERE download_id = %d;", download_id));
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "deleteDownloadContent Error : " + e);
        }

        return false;
    }

    public void updateDownloadContentNoPriority() {
        try {
            execSQL("UPDATE download_content SET priority=0");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "updateDownloadContentNoPriority Error : " + e);
        }
    }

    public void insertDownloadContent(int study_unit_id, String download_url, String save_path, boolean isPriority) {
        String filename = "";

        // The filename is the text after the last slash. A path with no slash, or with its only
        // slash at index 0 (for example "/a.mp3"), stores an empty filename. A null save_path
        // throws here, before the try block.
        int idx = save_path.lastIndexOf("/");
        if (idx > 0) {
            filename = save_path.substring(idx + 1);
        }

        try {
            // INSERT OR REPLACE overwrites any row that clashes on a unique key of
            // download_content.
            execSQL(String.format("INSERT OR REPLACE INTO download_content (" +
                            "study_unit_id, filename, download_url, save_path, priority) " +
                            " VALUES (%d, %s, %s, %s, %d);",
                    study_unit_id, quote(filename), quote(download_url), quote(save_path), booleanToInt(isPriority)));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "insertDownloadContent Error : " + e);
        }
    }

    /**
     * 본사 동기화 관련 시간 가져오기
     */
    public String selectSyncInfo() {
        Cursor cursor = null;

        // The current time is the default. It is returned when sync_info is empty or the query
        // fails, so callers cannot tell "never synced" from "synced now".
        String result = CommonUtil.getCurrentDateTime();

        try {
            cursor = mDb.rawQuery("SELECT last_sync_dt FROM sync_info", null);

            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "selectSyncInfo Error : " + e);

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * 본사 동기화 관련 시간 저장하기
     */
    public void insertSyncInfo() {
        String result = CommonUtil.getCurrentDateTime();

        try {
            // The fixed first value 1 makes the replace keep a single sync_info row, assuming that
            // column is the key.
            execSQL(String.format("INSERT OR REPLACE INTO sync_info VALUES (1, %s)", quote(result)));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "insertSyncInfo Error : " + e);
        }
    }

    public void deleteNetworkUsed(String udid, String ymd, String networkKind) {

        try {
            execSQL(String.format("DELETE FROM sbm_network_used " +
                    "WHERE udid = %s AND ymd = %s AND network_kind = %s", quote(udid), quote(ymd), quote(networkKind)));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "deleteNetworkUsed Error : " + e);
        }

    }


    public boolean addNetworkUsed(int customer_no) {
        return addNetworkUsed(customer_no, true);
    }

    /**
     * 트랜잭션 중이면 false, 아니면 true를 돌려준다. 사용량은 기록하지 않는다.
     */
    public boolean addNetworkUsed(int customer_no, boolean isWifi) {

        // While a transaction is open this returns false. Otherwise it returns true. Either way
        // nothing is written.
        if (this.mIsBeginTransaction) {
            return false;
        }

        // The return value of this call is discarded.
        CommonUtil.getCurrentYYYYMMDD2();

        return true;
    }


    public static String quote(String s) {
        // Doubles every embedded double quote and wraps the text in double quotes, e.g. a"b
        // becomes "a""b". SQLite reads a double-quoted token as a string literal only when it
        // names no column, so a value that equals a column name such as crud would be read as that
        // column. A null argument becomes the text "null" through String.valueOf.
        return "\"" + String.valueOf(s).replace("\"", "\"\"") + "\"";
    }

    public static String singleQuote(String s) {
        // Single-quote form of quote(): it doubles embedded apostrophes, so it's becomes 'it''s'.
        // SQLite always reads this as a string literal, never as a column name.
        return "'" + String.valueOf(s).replace("'", "''") + "'";
    }

    public ArrayList<DatabaseData.ReviewStudyBook> selectReviewBookList(int customer_no) {
        Cursor cursor = null;

        ArrayList<DatabaseData.ReviewStudyBook> list = new ArrayList<>();

        try {

            // Only results whose finish date, taken as its first 10 characters, is later than the
            // date 30 days before now are kept. The comparison is plain string order, so it
            // assumes study_finish_dt starts with a YYYY-MM-DD date. Only units with is_cdn_b_file
            // = 1 are joined.
            String sql = String.format(
            "SELECT \t\t\t\t\t\t\t\t\t\t\t\t\t\t \tA.product_no, A.study_unit_code, \twye_befly_study_unit.study_order, \t\t\t\t\t\t\twye_befly_study_unit.series_no,\twye_befly_study_unit.series_name,\twye_befly_study_unit.item_no,\twye_befly_study_unit.book_constitution_start,\twye_befly_study_unit.book_constitution_last,\twye_befly_study_unit.real_book_no \t\t\t\t\t\t\tFROM \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t( \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSELECT \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tproduct_no,study_unit_code,study_finish_dt \t\t\t\t\t\tFROM \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tsbm_study_result \t\t\t\t\t\t\t\t\t\t\tWHERE \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSUBSTR(study_finish_dt,1,10) > SUBSTR(DATETIME('NOW', '-30 day'), 1 , 10)\tAND \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tcustomer_no = %d ) AS A, wye_befly_study_unit \t\t\t\t\t\t\t\t\tWHERE \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tA.product_no = wye_befly_study_unit.product_no \t\t\t\tAND \tA.study_unit_code = wye_befly_study_unit.study_unit_code AND  \t\twye_befly_study_unit.is_cdn_b_file = 1\t\t\t\t\t\tORDER BY \tA.study_finish_dt desc ",
            customer_no);

            cursor = mDb.rawQuery(sql, null);

            if (cursor != null && cursor.moveToFirst()) {

                // 같은 교재(product_no)의 차시는 하나의 교재 항목으로 묶는다.
                do {
                    DatabaseData.ReviewStudyBook book = new DatabaseData.ReviewStudyBook();

                    book.mProductNo = cursor.getInt(0);
                    book.mSeriesNo = cursor.getInt(3);
                    book.mSeriesName = cursor.getString(4);
                    book.mBookNo = cursor.getInt(5);
                    book.mBookConstitutionStart = cursor.getInt(6);
                    book.mBookConstitutionLast = cursor.getInt(7);
                    book.mRealBookNo = cursor.getInt(8);

                    boolean bFind = false;

                    int nCnt = list.size();

                    // Because rows arrive newest first, each book keeps the series and book fields
                    // from its most recent unit. Later rows only add units.
                    for (int inx = 0; inx < nCnt; inx++) {

                        DatabaseData.ReviewStudyBook findbook = list.get(inx);

                        if (book.mProductNo == findbook.mProductNo) {
                            bFind = true;
                            // When the book already exists, the freshly built object is dropped
                            // and the unit goes into the existing book's unit list.
                            book = findbook;
                            break;
                        }
                    }

                    DatabaseData.ReviewStudyBookUnit unit = new DatabaseData.ReviewStudyBookUnit();

                    unit.mStudyUnitCode = cursor.getString(1);
                    unit.mStudyUnitNo = cursor.getInt(2);

                    // The real book number is stored on each unit too, because units of one
                    // product may carry different values while the book keeps only the first one.
                    unit.mRealBookNo = cursor.getInt(8);

                    book.mUnitList.add(unit);

                    if (!bFind) {
                        list.add(book);
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "selectReviewUnit Error : " + e);

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return list;
    }

    public ArrayList<DatabaseData.ReviewStudyAudio> selectReviewStudyBookList(int customer_no) {
        Cursor cursor = null;

        ArrayList<DatabaseData.ReviewStudyAudio> list = new ArrayList<>();

        try {

            // The LEFT OUTER JOIN keeps results that have no review row. For those rows the review
            // columns are NULL, and getInt is expected to read them as 0. Only units with
            // is_cdn_audio_file = 1 are joined.
            String strSql = String.format(
                    "SELECT \t\t\t\t\t\t\t\t\t\t\t\t\t\t \tA.product_no, A.study_unit_code, \twye_befly_study_unit.study_order, \t\t\t\t\t\t\twye_befly_study_unit.series_no,\twye_befly_study_unit.series_name,\twye_befly_study_unit.item_no, \t\t\t\t\t\t\t\tA.audio_play_time, \t\t\t\t\t\t\t\tA.review_time, \t\t\t\t\t\t\t\tA.use_time, \t\t\t\t\t\t\t\tA.use_cnt, \t\t\t\t\t\t\t\tA.re_study_cnt, \t\t\t\t\t\t\t\twye_befly_study_unit.book_constitution_start, \t\t    \t\twye_befly_study_unit.book_constitution_last, \t\t\t\t\twye_befly_study_unit.real_book_no, \t\t\t\t\t\t\t\twye_befly_study_unit.is_exam_zip \t\t\t\t\t\t\tFROM \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t( \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSELECT \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tsbm_study_result.product_no,\t\tsbm_study_result.study_unit_code,\t\tsbm_study_result.study_finish_dt,\t\tsbm_study_result_review.audio_play_time, \t\tsbm_study_result_review.review_time, \t\tsbm_study_result_review.use_time, \t\tsbm_study_result_review.use_cnt,  \t\t\t\t\t\t\tsbm_study_result.re_study_cnt  \t\t\t\t\t\tFROM \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tsbm_study_result \t\tLEFT OUTER JOIN\t\t\t\t\t\tsbm_study_result_review\t\t\t\tON\t\t\tsbm_study_result.product_no = sbm_study_result_review.product_no \tAND \t\t\tsbm_study_result.study_unit_code = sbm_study_result_review.study_unit_code \t\t\tAND\t\t\t\t\tsbm_study_result.re_study_cnt = sbm_study_result_review.re_study_cnt\t\t\t\tAND \t\t\t\tsbm_study_result.customer_no = sbm_study_result_review.customer_no\t\t\t\t\t\t\tWHERE \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSUBSTR(study_finish_dt,1,10) > SUBSTR(DATETIME('NOW', '-30 day'), 1 , 10)\tAND \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tsbm_study_result.customer_no = %d ) AS A, wye_befly_study_unit \t\t\t\t\t\t\t\t\tWHERE \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tA.product_no = wye_befly_study_unit.product_no \t\t\t\tAND \tA.study_unit_code = wye_befly_study_unit.study_unit_code AND \twye_befly_study_unit.is_cdn_audio_file = 1 \t\t\t\t\tORDER BY \tA.study_finish_dt desc ",
                    customer_no);

            cursor = mDb.rawQuery(strSql, null);

            if (cursor != null && cursor.moveToFirst()) {

                // 같은 교재(product_no)의 차시는 하나의 교재 항목으로 묶는다.
                do {
                    DatabaseData.ReviewStudyAudio book = new DatabaseData.ReviewStudyAudio();

                    book.mProductNo = cursor.getInt(0);
                    book.mSeriesNo = cursor.getInt(3);
                    book.mSeriesName = cursor.getString(4);
                    book.mBookNo = cursor.getInt(5);
                    // mRestudyCnt comes from the newest row of each product only. The units added
                    // later may have different re_study_cnt values.
                    book.mRestudyCnt = cursor.getInt(10);
                    book.mBookConstitutionStart = cursor.getInt(11);
                    book.mBookConstitutionLast = cursor.getInt(12);
                    book.mRealBookNo = cursor.getInt(13);

                    boolean bFind = false;

                    int nCnt = list.size();

                    for (int inx = 0; inx < nCnt; inx++) {
                        DatabaseData.ReviewStudyAudio findbook = list.get(inx);

                        if (book.mProductNo == findbook.mProductNo) {
                            bFind = true;
                            book = findbook;
                            break;
                        }
                    }

                    DatabaseData.ReviewStudyAudioUnit unit = new DatabaseData.ReviewStudyAudioUnit();

                    unit.mStudyUnitCode = cursor.getString(1);
                    unit.mStudyUnitNo = cursor.getInt(2);
                    unit.mRealBookNo = cursor.getInt(13);
                    unit.mAudioPlayTime = cursor.getInt(6);
                    unit.mReviewTime = cursor.getInt(7);
                    unit.mUseTime = cursor.getInt(8);
                    unit.mUseCnt = cursor.getInt(9);

                    unit.mIsCdnZip = intToBoolean(cursor.getInt(14));

                    book.mUnitList.add(unit);

                    if (!bFind) {
                        list.add(book);
                    }

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "selectReviewUnit Error : " + e);

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return list;
    }

    public void insertReviewStudyResult(int customer_no, int product_no, String study_unit_code,
                                        int re_study_cnt, int audio_play_time, int review_time, int use_time, int use_cnt) {

        // Each customer, product, unit and re_study_cnt key keeps only its latest review figures,
        // assuming those columns form the table's unique key.
        String strSql = String.format(
                "INSERT OR REPLACE INTO sbm_study_result_review " +
                        " (customer_no, product_no, study_unit_code, re_study_cnt, " +
                        "\taudio_play_time, review_time, use_time, use_cnt) " +
                        "VALUES (%d, %d, %s, %d, %d, %d, %d, %d);",
                customer_no, product_no, quote(study_unit_code), re_study_cnt, audio_play_time, review_time, use_time, use_cnt);

        try {
            execSQL(strSql);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "insertReviewStudyResult Error : " + e);
        }
    }
}
