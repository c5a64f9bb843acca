package com.zalravan.hssb.student.standard.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.ui.data.ExpStudyListItem;
import com.zalravan.hssb.student.standard.util.Log;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DatabaseUtil {

    private static class OpenHelper extends SQLiteOpenHelper {

        /**
         * The same value is used as the helper's name and as the real path opened by the wrapper,
         * so it must be a usable file path.
         */
        private static final String DATABASE_NAME = ServiceCommon.DB_PATH;
        /**
         * Raising this number makes onUpgrade run once on each existing file. Because onUpgrade
         * only sets the flag, a bump by itself changes no schema.
         */
        private static final int DATABASE_VERSION = 12;
        /**
         * Set only by onUpgrade. It stays false on a fresh file and on a file already at this
         * version.
         */
        public boolean mIsUpgrade = false;

        public OpenHelper(final Context context) {
            // The wrapper replaces openOrCreateDatabase so the helper opens DATABASE_NAME as a
            // full file path instead of a name under the app's own database folder. The requested
            // name, mode and factory are ignored, and CREATE_IF_NECESSARY creates the file when it
            // is missing.
            super(new ContextWrapper(context) {
                // Always opens the fixed database path, whatever name is requested
                @Override
                public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                        SQLiteDatabase.CursorFactory factory) {
                    SQLiteDatabase result = SQLiteDatabase.openDatabase(
                            DATABASE_NAME, null,
                            SQLiteDatabase.CREATE_IF_NECESSARY);
                    return result;
                }
            }, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        /**
         * No migration is done here. The only effect is the mIsUpgrade flag, so existing tables
         * keep their old columns after a version bump. New tables still appear because onOpen
         * recreates any that are missing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            mIsUpgrade = true;
        }

        public void createTable(SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();

            sb.append("CREATE TABLE IF NOT EXISTS sbm_localquery ");
            sb.append(" (func_name TEXT, ");
            sb.append(" seq_no INTEGER, ");
            sb.append(" query TEXT, ");
            sb.append(" argument TEXT, ");
            sb.append(" last_update_dt TEXT, ");
            // UNIQUE(func_name, seq_no) allows many queries per function name, but only one per
            // sequence number.
            sb.append(" UNIQUE(func_name, seq_no)) ");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sync_info ");
            sb.append(" (no INTEGER, ");
            sb.append("last_sync_dt TEXT, ");
            sb.append("UNIQUE(no)) ");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_customer ");
            sb.append(" (customer_no INTEGER PRIMARY KEY, ");
            sb.append(" udid TEXT, ");
            sb.append(" gcm_id TEXT, ");
            sb.append(" os_version TEXT, ");
            sb.append(" device_model TEXT, ");
            sb.append(" is_only_wifi INTEGER, ");
            sb.append(" status INTEGER, ");
            sb.append(" study_start_dt TEXT, ");
            // New customer rows start with the study guide, review book and a repeat count of 1
            // unless the insert sets them.
            sb.append(" is_studyguide INTEGER DEFAULT 1, ");
            sb.append(" is_auto_artt INTEGER, ");
            sb.append(" is_caption INTEGER, ");
            sb.append(" is_fast_rewind INTEGER, ");
            sb.append(" is_review_book INTEGER DEFAULT 1, ");
            sb.append(" repeat_cnt INTEGER DEFAULT 1, ");
            sb.append(" user_id TEXT, ");
            sb.append(" user_password TEXT, ");
            sb.append(" customer_name TEXT, ");
            sb.append(" sex INTEGER, ");
            sb.append(" school TEXT, ");
            sb.append(" school_year INTEGER, ");
            sb.append(" zip_code TEXT, ");
            sb.append(" sido TEXT, ");
            sb.append(" gugun TEXT, ");
            sb.append(" dong TEXT, ");
            sb.append(" remain_address TEXT, ");
            sb.append(" phone TEXT, ");
            sb.append(" mobile_phone TEXT, ");
            sb.append(" email TEXT, ");
            sb.append(" en_nick_name TEXT, ");
            sb.append(" real_birthday TEXT, ");
            sb.append(" birth_ymd TEXT, ");
            sb.append(" agency_no INTEGER, ");
            sb.append(" agency_name TEXT, ");
            sb.append("is_dictation TEXT, ");
            sb.append(" one_type INTEGER, ");
            sb.append(" three_type INTEGER, ");
            sb.append(" last_login_dt TEXT) ");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_customer_config ");
            sb.append(" (customer_no INTEGER, ");
            sb.append(" conf_name TEXT, ");
            sb.append(" conf_value INTEGER, ");
            sb.append(" UNIQUE(customer_no, conf_name)) ");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_study_day_config ");
            sb.append(" (teacher_no INTEGER, ");
            sb.append(" customer_no INTEGER, ");
            sb.append(" weekday INTEGER, ");
            sb.append(" reserve_time TEXT, ");
            sb.append(" last_update_dt TEXT, ");
            sb.append(" UNIQUE(teacher_no, customer_no, weekday)) ");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_study_result ");
            sb.append(" (customer_no INTEGER, ");
            sb.append(" product_no INTEGER, ");
            sb.append(" study_unit_code TEXT, ");
            sb.append(" re_study_cnt INTEGER, ");
            sb.append(" study_result_no INTEGER, ");
            sb.append(" review_study_result_no INTEGER, ");
            sb.append(" last_update_dt TEXT, ");
            sb.append(" study_status TEXT, ");
            sb.append(" book_start_dt TEXT, ");
            sb.append(" book_end_dt TEXT, ");
            sb.append(" word_exam_start_dt TEXT, ");
            sb.append(" word_exam_end_dt TEXT, ");
            sb.append(" word_cnt INTEGER, ");
            sb.append(" word_incorrect_cnt INTEGER, ");
            sb.append(" is_voice_recoginition INTEGER, ");
            sb.append(" sentence_start_dt TEXT, ");
            sb.append(" sentence_end_dt TEXT, ");
            sb.append(" sentence_cnt INTEGER, ");
            sb.append(" sentence_incorrect_cnt INTEGER, ");
            sb.append(" paragraph_start_dt TEXT, ");
            sb.append(" paragraph_end_dt TEXT, ");
            sb.append(" dictation_start_dt TEXT, ");
            sb.append(" dictation_end_dt TEXT, ");
            sb.append(" study_finish_dt TEXT, ");
            sb.append(" review_status TEXT, ");
            sb.append(" review_book_start_dt TEXT, ");
            sb.append(" review_book_end_dt TEXT, ");
            sb.append(" review_word_exam_start_dt TEXT, ");
            sb.append(" review_word_exam_end_dt TEXT, ");
            sb.append(" review_word_cnt INTEGER, ");
            sb.append(" review_word_incorrect_cnt INTEGER, ");
            sb.append(" is_review_voice_recoginition INTEGER, ");
            sb.append(" review_sentence_start_dt TEXT, ");
            sb.append(" review_sentence_end_dt TEXT, ");
            sb.append(" review_sentence_cnt INTEGER, ");
            sb.append(" review_sentence_incorrect_cnt INTEGER, ");
            sb.append(" review_finish_dt TEXT, ");
            sb.append(" exam_ready_start_dt TEXT, ");
            sb.append(" exam_ready_end_dt TEXT, ");
            sb.append(" book_check_status_end INTEGER, ");
            sb.append(" is_auto_artt INTEGER, ");
            sb.append(" is_caption INTEGER, ");
            sb.append(" book_audio_totalmin INTEGER, ");
            sb.append(" review_product_no INTEGER, ");
            sb.append(" review_study_unit_code TEXT, ");
            sb.append(" review_re_study_cnt INTEGER, ");
            sb.append(" record_file_ymd TEXT, ");
            sb.append(" book_check_dt TEXT, ");
            sb.append(" study_movie_start_dt TEXT, ");
            sb.append(" study_movie_end_dt TEXT, ");
            sb.append(" crud TEXT, ");
            // UNIQUE on customer, product, unit and re_study_cnt means one row per attempt.
            // Inserting a duplicate key fails unless the insert uses a conflict clause.
            sb.append(" UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt)) ");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_study_result_review ");
            sb.append(" (customer_no INTEGER, ");
            sb.append(" product_no INTEGER, ");
            sb.append(" study_unit_code TEXT, ");
            sb.append(" re_study_cnt INTEGER, ");
            /* 오디오 재생 시간 */
            sb.append(" audio_play_time INTEGER, ");
            /* 리뷰 소요 시간 */
            sb.append(" review_time INTEGER, ");
            /* 리뷰 유효 소요 시간 */
            sb.append(" use_time INTEGER, ");
            sb.append(" use_cnt INTEGER, ");
            // The four key columns match those of sbm_study_result, so each study attempt has at
            // most one review-time row.
            sb.append(" UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt));");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_study_review ");
            sb.append(" (customer_no INTEGER, ");
            sb.append(" product_no INTEGER, ");
            sb.append(" study_unit_code TEXT, ");
            sb.append(" re_study_cnt INTEGER, ");
            sb.append(" review INTEGER, ");
            sb.append(" last_update_dt TEXT, ");
            sb.append("crud TEXT, ");
            sb.append("UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt));");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_study_book_warning ");
            sb.append(" (customer_no INTEGER, ");
            sb.append(" product_no INTEGER, ");
            sb.append(" study_unit_code TEXT, ");
            sb.append(" re_study_cnt INTEGER, ");
            sb.append(" book_check_status INTEGER, ");
            sb.append(" book_check_dt TEXT, ");
            sb.append(" crud TEXT, ");
            // book_check_status is part of the key, so the same attempt can hold one row for each
            // status value.
            sb.append(" UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt, book_check_status)) ");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_study_word_detail ");
            sb.append(" (customer_no INTEGER, ");
            sb.append(" product_no INTEGER, ");
            sb.append(" study_unit_code TEXT, ");
            sb.append(" re_study_cnt INTEGER, ");
            sb.append(" study_kind INTEGER, ");
            sb.append(" study_order INTEGER, ");
            sb.append(" is_correct INTEGER, ");
            sb.append(" correct_answer TEXT, ");
            sb.append(" customer_answer TEXT, ");
            sb.append(" last_update_dt TEXT, ");
            sb.append(" word_question_no INTEGER, ");
            sb.append(" crud TEXT, ");
            sb.append(" UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order)) ");

            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_study_sentence_detail ");
            sb.append(" (customer_no INTEGER, ");
            sb.append(" product_no INTEGER, ");
            sb.append(" study_unit_code TEXT, ");
            sb.append(" re_study_cnt INTEGER, ");
            sb.append(" study_kind INTEGER, ");
            sb.append(" study_order INTEGER, ");
            sb.append(" is_correct INTEGER, ");
            sb.append(" correct_answer TEXT, ");
            sb.append(" customer_answer TEXT, ");
            sb.append(" is_upload INTEGER, ");
            sb.append(" sentence_question_no INTEGER, ");
            sb.append(" last_update_dt TEXT, ");
            sb.append(" crud TEXT, ");
            sb.append(" UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order)) ");

            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_study_exam_detail ");
            sb.append(" (customer_no INTEGER, ");
            sb.append(" product_no INTEGER, ");
            sb.append(" study_unit_code TEXT, ");
            sb.append(" re_study_cnt INTEGER, ");
            sb.append(" study_kind INTEGER, ");
            sb.append(" study_order INTEGER, ");
            sb.append(" tag_type INTEGER, ");
            sb.append(" is_correct INTEGER, ");
            sb.append(" is_upload INTEGER, ");
            sb.append(" last_update_dt TEXT, ");
            sb.append(" question_order TEXT, ");
            sb.append(" question_no TEXT, ");
            sb.append(" customer_answer TEXT, ");
            sb.append(" crud TEXT, ");
            // question_no and question_order are both in the key, so one study step can hold a row
            // per question.
            sb.append(" UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order, question_no, question_order)) ");

            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_study_pa_sentence_detail ");
            sb.append(" (customer_no INTEGER, ");
            sb.append(" product_no INTEGER, ");
            sb.append(" study_unit_code TEXT, ");
            sb.append(" re_study_cnt INTEGER, ");
            sb.append(" study_kind INTEGER, ");
            sb.append(" study_order INTEGER, ");
            sb.append(" is_correct INTEGER, ");
            sb.append(" correct_answer TEXT, ");
            sb.append(" customer_answer TEXT, ");
            sb.append(" is_upload INTEGER, ");
            sb.append(" retry_cnt INTEGER, ");
            sb.append(" sentence_question_no INTEGER, ");
            sb.append(" last_update_dt TEXT, ");
            sb.append(" crud TEXT, ");
            sb.append(" UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order)) ");

            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_study_record_detail ");
            sb.append(" (customer_no INTEGER, ");
            sb.append(" product_no INTEGER, ");
            sb.append(" study_unit_code TEXT, ");
            sb.append(" re_study_cnt INTEGER, ");
            sb.append(" study_kind INTEGER, ");
            sb.append(" study_order INTEGER, ");
            sb.append(" start_tag_name TEXT, ");
            sb.append(" start_tag_time TEXT, ");
            sb.append(" is_upload INTEGER, ");
            sb.append(" crud TEXT, ");
            sb.append(" UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order)) ");

            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS wye_befly_study_unit ");
            sb.append(" (product_no INTEGER, ");
            sb.append(" study_unit_code TEXT, ");
            sb.append(" study_order INTEGER, ");
            sb.append(" text_start_page INTEGER, ");
            sb.append(" text_end_page INTEGER, ");
            sb.append(" seriesstudy_goal TEXT, ");
            sb.append(" is_end_of_book INTEGER, ");
            sb.append(" is_divided_book INTEGER, ");
            sb.append(" real_book_no INTEGER, ");
            sb.append(" item_no INTEGER, ");
            sb.append(" subtext_start_page INTEGER, ");
            sb.append(" subtext_end_page INTEGER, ");
            sb.append(" last_update_dt TEXT, ");
            sb.append(" study_goal TEXT, ");
            sb.append(" befl_note_start_page INTEGER, ");
            sb.append(" product_name TEXT, ");
            sb.append(" product_kind INTEGER, ");
            sb.append(" product_type INTEGER, ");
            sb.append(" audio_constitution INTEGER, ");
            sb.append(" book_constitution_start INTEGER, ");
            sb.append(" book_constitution_last INTEGER, ");
            sb.append(" is_study_plan INTEGER, ");
            sb.append(" is_step_eval INTEGER, ");
            sb.append(" finish_product_kind INTEGER, ");
            sb.append(" series_name TEXT, ");
            sb.append(" series_no INTEGER, ");
            sb.append(" series_contraction TEXT, ");
            sb.append(" school_year_grade INTEGER, ");
            sb.append(" kind INTEGER, ");
            sb.append(" total_book_no INTEGER, ");
            sb.append(" repeat_count TEXT, ");
            sb.append(" dictation_cnt INTEGER, ");
            sb.append(" is_cdn_b_file INTEGER, ");
            sb.append(" debate_cnt INTEGER, ");
            sb.append(" movie_cnt INTEGER, ");
            sb.append(" restudy_movie_cnt INTEGER, ");
            sb.append(" is_cdn_audio_file INTEGER, ");
            sb.append(" is_exam_zip INTEGER, ");
            sb.append(" UNIQUE(product_no, study_unit_code)) ");

            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS yfs_sm_word_question ");
            sb.append(" (sm_word_question_no INTEGER PRIMARY KEY, ");
            sb.append(" question_order INTEGER, ");
            sb.append(" question TEXT, ");
            sb.append(" meaning TEXT, ");
            sb.append(" answer TEXT, ");
            sb.append(" distractor_1 TEXT, ");
            sb.append(" distractor_2 TEXT, ");
            sb.append(" distractor_3 TEXT, ");
            sb.append(" distractor_4 TEXT, ");
            sb.append(" product_no INTEGER, ");
            sb.append(" study_unit_code TEXT, ");
            sb.append(" last_update_dt TEXT) ");

            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS yfs_sm_sentence_question ");
            sb.append(" (sm_sentence_question_no INTEGER PRIMARY KEY, ");
            sb.append(" question_order INTEGER, ");
            sb.append(" sentence TEXT, ");
            sb.append(" text_sentence TEXT, ");
            sb.append(" product_no INTEGER, ");
            sb.append(" study_unit_code TEXT, ");
            sb.append("last_update_dt TEXT) ");

            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS yfs_sm_pa_sentence_question ");
            sb.append(" (sm_pa_sentence_question_no INTEGER PRIMARY KEY, ");
            sb.append(" question_order INTEGER, ");
            sb.append(" sentence TEXT, ");
            sb.append(" text_sentence TEXT, ");
            sb.append(" product_no INTEGER, ");
            sb.append(" study_unit_code TEXT, ");
            sb.append("last_update_dt TEXT) ");

            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_study_past_history ");
            sb.append(" (customer_no INTEGER, ");
            sb.append(" product_no INTEGER, ");
            sb.append(" study_unit_code TEXT, ");
            sb.append(" past_start_dt TEXT, ");
            sb.append(" past_end_dt TEXT, ");
            sb.append(" last_update_dt TEXT, ");
            sb.append(" UNIQUE(customer_no, product_no, study_unit_code, past_start_dt)) ");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_sync_tables ");
            // table_name is the primary key, so each table has at most one sync setting row.
            sb.append(" (table_name TEXT PRIMARY KEY, ");
            sb.append(" sync_kind INTEGER, ");
            sb.append(" maxdt_column TEXT, ");
            sb.append(" term INTEGER, ");
            sb.append(" key_column TEXT, ");
            sb.append(" description TEXT, ");
            sb.append(" last_update_dt TEXT) ");

            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS tb_studyplan ");
            sb.append(" (mcode INTEGER, ");
            sb.append(" studyplanymd TEXT, ");
            sb.append(" itemcode INTEGER, ");
            sb.append(" studyunitcode TEXT, ");
            sb.append(" restudycnt INTEGER, ");
            sb.append(" endofbook INTEGER, ");
            sb.append(" teststate TEXT, ");
            sb.append(" studyconfirm TEXT, ");
            sb.append(" acode INTEGER, ");
            sb.append(" tcode INTEGER, ");
            sb.append(" telmanymd TEXT, ");
            sb.append(" studyexamyn INTEGER, ");
            sb.append(" procdate TEXT, ");
            sb.append(" st_code INTEGER, ");
            sb.append(" UNIQUE(mcode, studyplanymd, itemcode, studyunitcode, restudycnt)) ");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS download_content ");
            // AUTOINCREMENT means download_id values are never reused, even after rows are
            // deleted. UNIQUE(study_unit_id, filename) stops the same file being queued twice for
            // one unit.
            sb.append(" (download_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, ");
            sb.append(" study_unit_id INTEGER, ");
            sb.append(" filename TEXT, ");
            sb.append(" download_url TEXT, ");
            sb.append(" save_path TEXT, ");
            sb.append(" priority INTEGER, ");
            sb.append(" UNIQUE(study_unit_id, filename)) ");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_study_log ");
            sb.append(" (customer_no INTEGER, ");
            sb.append(" product_no INTEGER, ");
            sb.append(" study_unit_code TEXT, ");
            sb.append(" study_order INTEGER, ");
            sb.append(" re_study_cnt INTEGER, ");
            sb.append(" study_status TEXT, ");
            sb.append(" log_time TEXT, ");
            sb.append(" study_duration INTEGER, ");
            sb.append(" audio_time INTEGER, ");
            sb.append(" play_time INTEGER, ");
            sb.append(" key_code TEXT, ");
            sb.append(" total_repeat_count INTEGER, ");
            sb.append(" cur_repeat_count INTEGER, ");
            sb.append(" popup_study_index INTEGER, ");
            sb.append(" wp_index INTEGER, ");
            sb.append(" sp_index INTEGER, ");
            sb.append(" vip_index INTEGER, ");
            sb.append(" record_index INTEGER) ");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_network_used ");
            sb.append(" (udid TEXT, ");
            sb.append(" ymd TEXT, ");
            sb.append(" network_kind TEXT, ");
            sb.append(" used INTEGER) ");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_calendar ");
            sb.append(" (calendarymd TEXT PRIMARY KEY, ");
            sb.append(" weekday INTEGER, ");
            sb.append(" week INTEGER, ");
            // Calendar days count as non-holidays unless holidayyn is set.
            sb.append(" holidayyn INTEGER DEFAULT 0, ");
            sb.append(" holidaytxt TEXT, ");
            sb.append(" last_update_dt TEXT) ");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS sbm_page ");
            sb.append(" (series_no INTEGER, ");
            sb.append(" real_book_no INTEGER, ");
            sb.append(" study_order INTEGER, ");
            sb.append(" type TEXT, ");
            sb.append(" page_order INTEGER, ");
            sb.append(" page_no INTEGER, ");
            sb.append(" is_used INTEGER, ");
            sb.append(" text TEXT, ");
            sb.append(" last_update_dt TEXT, ");
            // The key includes type and series_no along with book and order, so the same page
            // order can appear once per type.
            sb.append(" UNIQUE(type, real_book_no, page_order, series_no, study_order)) ");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS popquiz_skip ");
            sb.append(" (product_no INTEGER, ");
            sb.append(" study_unit_code TEXT, ");
            sb.append(" pop_quiz_order INTEGER, ");
            sb.append(" pop_quiz_type INTEGER) ");
            db.execSQL(sb.toString());
        }

        /**
         * createTable runs on every open, not only on first creation. Every statement uses IF NOT
         * EXISTS, so repeating it on an existing file leaves existing tables and data alone. This
         * is also how a table added to createTable reaches a database file that already exists.
         * Columns added to an existing table do not reach old files this way, because the whole
         * CREATE is skipped once the table exists.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            // Tables are ensured before super.onOpen, so anything that runs after the open can
            // assume every table here exists.
            createTable(db);
            super.onOpen(db);
        }
    }

    /**
     * The select methods read mDb directly, so it must be open before they are called.
     */
    private SQLiteDatabase mDb = null;

    public void updateReviewStudyResult(int customer_no, int product_no, String study_unit_code, int re_study_cnt, int use_time, int use_cnt) {
        // The numbers are placed with %d, and study_unit_code goes through quote() before being
        // inserted into the SQL text. If no row matches the four key columns, nothing changes and
        // no error is raised.
        String sql = String.format("UPDATE sbm_study_result_review SET use_time =%d, use_cnt = %d "
                + " WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d",
                use_time,
                use_cnt,
                customer_no,
                product_no,
                quote(study_unit_code),
                re_study_cnt);
        // Failures are only logged. The caller cannot tell whether the update happened.
        try {
            execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "updateReviewStudyResult Error : " + e);
        }
    }

    public void updateTbStudyPlanSetNow() {

        // There is no WHERE clause, so every row in tb_studyplan gets today's local date in
        // yyyy-MM-dd form. This can merge rows that differ only in studyplanymd into one UNIQUE
        // key, and the update then fails on the duplicate key.
        String sql = String.format("UPDATE tb_studyplan SET studyplanymd = '%s'",
                now2Str());

        try {
            execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "updateDownloadContentNoPriority Error : " + e);
        }
    }

    public void deleteOldStudyLog() {

        // Both sides are cut to their first 10 characters, so only the date part is compared as
        // text. Text order matches date order only when log_time begins with a zero-padded
        // year-month-day in the same layout as DATETIME. For example, a row whose first 10
        // characters are an earlier day than "now minus 30 days" is deleted. A row logged on
        // exactly that day is kept, because the test is strictly less than. DATETIME('NOW') is in
        // UTC, so the cut-off can differ by a day from a local-time log_time near midnight.
        String sql = String.format("DELETE FROM sbm_study_log WHERE SUBSTR(log_time, 1, 10) < SUBSTR(DATETIME('NOW', '-30 day'), 1 , 10)");

        try {
            execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "deleteOldStudyLog Error : " + e);
        }
    }

    public void deleteStudyResultAll() {

        String sql = "DELETE FROM sbm_study_result ";

        try {
            execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "deleteOldStudyPlan Error : " + e);
        }
    }

    public void deleteStudyWordDetailAll() {

        String sql = "DELETE FROM sbm_study_word_detail";

        try {
            execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "deleteOldStudyPlan Error : " + e);
        }
    }

    public void deleteStudySentenceDetailAll() {

        String sql = "DELETE FROM sbm_study_sentence_detail";

        try {
            execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "deleteOldStudyPlan Error : " + e);
        }
    }

    public void deleteStudyVanishingDetailAll() {

        String sql = "DELETE FROM sbm_study_pa_sentence_detail";

        try {
            execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "deleteOldStudyPlan Error : " + e);
        }
    }

    public String now2Str() {
        Calendar now = Calendar.getInstance();
        // Calendar.getInstance uses the device's default time zone, so "today" is the local date.
        // The yyyy-MM-dd pattern gives a 10-character date such as four-digit year, two-digit
        // month, two-digit day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
        return dateFormat.format(now.getTime());
    }

    public void insertStudyLog(int customer_no, int product_no, String study_unit_code, int study_order, int re_study_cnt, String study_status, String log_time,
            int study_duration, int audio_time, int play_time, String key_code, int total_repeat_count, int cur_repeat_count, int popup_study_index, int wp_index, int sp_index, int vip_index, int record_index) {

    }

    /**
     * All config rows for the customer are scanned, and only IS_VID_SPEED is used.
     * UNIQUE(customer_no, conf_name) allows at most one such row. The result is false when the row
     * is missing, when the query fails, or when the stored value is 0. Any non-zero value means
     * true.
     */
    public boolean isVidSpeed(int customer_no) {
        boolean vid = false;
        Cursor cursor = null;
        String sql = String.format("SELECT conf_name, conf_value FROM sbm_customer_config WHERE customer_no = %d", customer_no);

        try {
            cursor = mDb.rawQuery(sql, null);
            if (cursor == null) {
                return vid;
            }
            if (cursor.moveToFirst()) {
                do {
                    // A null conf_name throws here. The catch block handles it, and the result
                    // keeps its value from earlier rows.
                    if (cursor.getString(0).equals("IS_VID_SPEED")) {
                        vid = intToBoolean(cursor.getInt(1));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "isExperienceCustomer Error : " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return vid;
    }

    /**
     * Fields are read by position 0, 1 and 2 of SELECT *, so they depend on the column order of
     * sbm_exp_package. An empty table or a failed query returns an empty list, never null.
     */
    public ArrayList<ExpStudyListItem> selectExpPackageInfo() {
        ArrayList<ExpStudyListItem> Custom = new ArrayList<ExpStudyListItem>();
        Cursor cursor = null;
        String sql = String.format("select * from sbm_exp_package");

        try {
            cursor = mDb.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ExpStudyListItem exppackage = new ExpStudyListItem();

                        exppackage.setProgram_index(cursor.getInt(0));
                        exppackage.setProgram_name(cursor.getString(1));
                        exppackage.setThumbnail_url(cursor.getString(2));
                        Custom.add(exppackage);

                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "selectExpPackageInfo Error : " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return Custom;
    }

    /**
     * Each row overwrites the result, so the first column of the last row is returned. An empty
     * table or an error returns "".
     */
    public String selectTrialURL() {

        String TrialURL = "";

        Cursor cursor = null;
        String sql = String.format("select * from sbm_exp_option");

        try {
            cursor = mDb.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        TrialURL = cursor.getString(0);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "TrialURL Error : " + e);
            return TrialURL;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return TrialURL;
    }

    public int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Any non-zero value counts as true, so 1, 2 and -1 all map to true. This mirrors
     * booleanToInt, which writes only 1 or 0.
     */
    public boolean intToBoolean(int value) {
        return value != 0;
    }

}
