package com.zalravan.hssb.student.standard.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.util.Log;

public class DatabaseUtil {

	/**
	 * Helper for the database file at ServiceCommon.EXP_DB_PATH. It holds the schema and builds
	 * missing tables each time the file is opened.
	 */
	private static class OpenExpHelper extends SQLiteOpenHelper {
		private static String DATABASE_NAME = ServiceCommon.EXP_DB_PATH;

		/**
		 * Raising this number makes the next open of an older file call onUpgrade, which only sets
		 * mIsUpgrade. Lowering it below the file's stored version makes SQLiteOpenHelper call
		 * onDowngrade, whose default throws.
		 */
		private static final int DATABASE_VERSION = 12;

		public OpenExpHelper(Context context) {
			// Opens the database at its absolute path instead of the app's private database folder
			super(new ContextWrapper(context) {
				@Override
				public SQLiteDatabase openOrCreateDatabase(String name, int mode,
						SQLiteDatabase.CursorFactory factory) {
					// CREATE_IF_NECESSARY lets the first call create an empty file at that path.
					// The containing directory must already exist, or the open fails and
					// getWritableDatabase throws.
					return SQLiteDatabase.openDatabase(DATABASE_NAME, null,
							SQLiteDatabase.CREATE_IF_NECESSARY);
				}
			}, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the file's stored version is 0, which means a newly created file.
			// onOpen runs createTable again right after, and that second run does nothing because
			// every table already exists.
			createTable(db);
			Log.e("ss99km01", "onCreate");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade does not alter or drop any table here; it only raises this flag. After
			// the call returns, SQLiteOpenHelper records DATABASE_VERSION as the file's version,
			// so the flag is true only for the helper instance that did the upgrade, and only once
			// per file.
			mIsUpgrade = true;
		}

		/**
		 * Starts false and becomes true only through onUpgrade. It is never reset on this
		 * instance.
		 */
		public boolean mIsUpgrade = false;

		/**
		 * Builds every table this database needs. Each statement is idempotent, so calling this
		 * more than once on the same file is harmless. Tables with a UNIQUE clause reject a second
		 * row with the same key; INSERT OR REPLACE or a conflict clause decides whether the new
		 * row replaces the old one.
		 */
		public void createTable(SQLiteDatabase db) {
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_localquery " + " (func_name TEXT, "
							+ " seq_no INTEGER, " + " query TEXT, " + " argument TEXT, "
							+ " last_update_dt TEXT, " + " UNIQUE(func_name, seq_no)) ");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sync_info " + " (no INTEGER, "
							+ "last_sync_dt TEXT, " + "UNIQUE(no)) ");

			// customer_no is INTEGER PRIMARY KEY, so it is the rowid. If an insert leaves it null,
			// SQLite assigns the next free number instead of storing null.
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_customer " + " (customer_no INTEGER PRIMARY KEY, "
							+ " udid TEXT, " + " gcm_id TEXT, " + " os_version TEXT, "
							+ " device_model TEXT, " + " is_only_wifi INTEGER, "
							+ " status INTEGER, " + " study_start_dt TEXT, "
							+ " is_studyguide INTEGER DEFAULT 1, " + " is_auto_artt INTEGER, "
							+ " is_caption INTEGER, " + " is_fast_rewind INTEGER, "
							+ " is_review_book INTEGER DEFAULT 1, " + " repeat_cnt INTEGER DEFAULT 1, "
							+ " user_id TEXT, " + " user_password TEXT, "
							+ " customer_name TEXT, " + " sex INTEGER, " + " school TEXT, "
							+ " school_year INTEGER, " + " zip_code TEXT, "
							+ " sido TEXT, " + " gugun TEXT, " + " dong TEXT, "
							+ " remain_address TEXT, " + " phone TEXT, "
							+ " mobile_phone TEXT, " + " email TEXT, "
							+ " en_nick_name TEXT, " + " real_birthday TEXT, " + " birth_ymd TEXT, "
							+ " agency_no INTEGER, " + " agency_name TEXT, "	+ "is_dictation TEXT, "
							+ " one_type INTEGER, "+ " three_type INTEGER, "
							+ " last_login_dt TEXT) ");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_customer_config " + " (customer_no INTEGER, "
							+ " conf_name TEXT, " + " conf_value INTEGER, "
							+ " UNIQUE(customer_no, conf_name)) ");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_study_day_config " + " (teacher_no INTEGER, "
							+ " customer_no INTEGER, " + " weekday INTEGER, "
							+ " reserve_time TEXT, " + " last_update_dt TEXT, "
							+ " UNIQUE(teacher_no, customer_no, weekday)) ");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_study_result " + " (customer_no INTEGER, "
							+ " product_no INTEGER, " + " study_unit_code TEXT, "
							+ " re_study_cnt INTEGER, " + " study_result_no INTEGER, "
							+ " review_study_result_no INTEGER, "
							+ " last_update_dt TEXT, " + " study_status TEXT, "
							+ " book_start_dt TEXT, " + " book_end_dt TEXT, "
							+ " word_exam_start_dt TEXT, " + " word_exam_end_dt TEXT, "
							+ " word_cnt INTEGER, " + " word_incorrect_cnt INTEGER, "
							+ " is_voice_recoginition INTEGER, "
							+ " sentence_start_dt TEXT, " + " sentence_end_dt TEXT, "
							+ " sentence_cnt INTEGER, " + " sentence_incorrect_cnt INTEGER, "
							+ " paragraph_start_dt TEXT, " + " paragraph_end_dt TEXT, "
							+ " dictation_start_dt TEXT, " + " dictation_end_dt TEXT, "
							+ " study_finish_dt TEXT, " + " review_status TEXT, "
							+ " review_book_start_dt TEXT, " + " review_book_end_dt TEXT, "
							+ " review_word_exam_start_dt TEXT, "
							+ " review_word_exam_end_dt TEXT, "
							+ " review_word_cnt INTEGER, "
							+ " review_word_incorrect_cnt INTEGER, "
							+ " is_review_voice_recoginition INTEGER, "
							+ " review_sentence_start_dt TEXT, "
							+ " review_sentence_end_dt TEXT, "
							+ " review_sentence_cnt INTEGER, "
							+ " review_sentence_incorrect_cnt INTEGER, "
							+ " review_finish_dt TEXT, "
							+ " exam_ready_start_dt TEXT, "
							+ " exam_ready_end_dt TEXT, "
							+ " book_check_status_end INTEGER, "
							+ " is_auto_artt INTEGER, "
							+ " is_caption INTEGER, "
							+ " book_audio_totalmin INTEGER, "
							+ " review_product_no INTEGER, "
							+ " review_study_unit_code TEXT, "
							+ " review_re_study_cnt INTEGER, "
							+ " record_file_ymd TEXT, "
							+ " book_check_dt TEXT, "
							+ " study_movie_start_dt TEXT, "
							+ " study_movie_end_dt TEXT, "
							+ " crud TEXT, "
							+ " UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt)) ");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_study_result_review " + " (customer_no INTEGER, "
							+ " product_no INTEGER, " + " study_unit_code TEXT, "
							+ " re_study_cnt INTEGER, " + " audio_play_time INTEGER, "
							+ " review_time INTEGER, " + " use_time INTEGER, " + " use_cnt INTEGER, "
							+ " UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt));");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_study_review " + " (customer_no INTEGER, "
							+ " product_no INTEGER, " + " study_unit_code TEXT, "
							+ " re_study_cnt INTEGER, " + " review INTEGER, "
							+ " last_update_dt TEXT, "+ "crud TEXT, "
							+ "UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt));");

			// book_check_status is part of the key, so one study attempt can hold one row for each
			// distinct status.
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_study_book_warning " + " (customer_no INTEGER, "
							+ " product_no INTEGER, " + " study_unit_code TEXT, "
							+ " re_study_cnt INTEGER, " + " book_check_status INTEGER, "
							+ " book_check_dt TEXT, " + " crud TEXT, "
							+ " UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt, book_check_status)) ");


			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_study_word_detail " + " (customer_no INTEGER, "
							+ " product_no INTEGER, " + " study_unit_code TEXT, "
							+ " re_study_cnt INTEGER, " + " study_kind INTEGER, "
							+ " study_order INTEGER, " + " is_correct INTEGER, "
							+ " correct_answer TEXT, " + " customer_answer TEXT, "
							+ " last_update_dt TEXT, " + " word_question_no INTEGER, "
							+ " crud TEXT, "
							+ " UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order)) ");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_study_sentence_detail "
							+ " (customer_no INTEGER, "
							+ " product_no INTEGER, " + " study_unit_code TEXT, "
							+ " re_study_cnt INTEGER, " + " study_kind INTEGER, "
							+ " study_order INTEGER, " + " is_correct INTEGER, "
							+ " correct_answer TEXT, " + " customer_answer TEXT, "
							+ " is_upload INTEGER, " + " sentence_question_no INTEGER, "
							+ " last_update_dt TEXT, " + " crud TEXT, "
							+ " UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order)) ");

			// The key includes question_no and question_order, so one study step can hold many
			// answer rows, one for each question.
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_study_exam_detail " + " (customer_no INTEGER, "
							+ " product_no INTEGER, " + " study_unit_code TEXT, "
							+ " re_study_cnt INTEGER, " + " study_kind INTEGER, "
							+ " study_order INTEGER, " + " tag_type INTEGER, "
							+ " is_correct INTEGER, " + " is_upload INTEGER, "
							+ " last_update_dt TEXT, " + " question_order TEXT, "
							+ " question_no TEXT, " + " customer_answer TEXT, " + " crud TEXT, "
							+ " UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order, question_no, question_order)) ");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_study_pa_sentence_detail "
							+ " (customer_no INTEGER, "
							+ " product_no INTEGER, " + " study_unit_code TEXT, "
							+ " re_study_cnt INTEGER, " + " study_kind INTEGER, "
							+ " study_order INTEGER, " + " is_correct INTEGER, "
							+ " correct_answer TEXT, " + " customer_answer TEXT, "
							+ " is_upload INTEGER, " + " retry_cnt INTEGER, "
							+ " sentence_question_no INTEGER, " + " last_update_dt TEXT, "
							+ " crud TEXT, "
							+ " UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order)) ");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_study_record_detail " + " (customer_no INTEGER, "
							+ " product_no INTEGER, " + " study_unit_code TEXT, "
							+ " re_study_cnt INTEGER, " + " study_kind INTEGER, "
							+ " study_order INTEGER, " + " start_tag_name TEXT, "
							+ " start_tag_time TEXT, " + " is_upload INTEGER, "
							+ " crud TEXT, "
							+ " UNIQUE(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order)) ");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS wye_befly_study_unit " + " (product_no INTEGER, "
							+ " study_unit_code TEXT, " + " study_order INTEGER, "
							+ " text_start_page INTEGER, " + " text_end_page INTEGER, "
							+ " seriesstudy_goal TEXT, " + " is_end_of_book INTEGER, "
							+ " is_divided_book INTEGER, " + " real_book_no INTEGER, "
							+ " item_no INTEGER, " + " subtext_start_page INTEGER, "
							+ " subtext_end_page INTEGER, " + " last_update_dt TEXT, "
							+ " study_goal TEXT, " + " befl_note_start_page INTEGER, "
							+ " product_name TEXT, " + " product_kind INTEGER, "
							+ " product_type INTEGER, " + " audio_constitution INTEGER, "
							+ " book_constitution_start INTEGER, "
							+ " book_constitution_last INTEGER, " + " is_study_plan INTEGER, "
							+ " is_step_eval INTEGER, " + " finish_product_kind INTEGER, "
							+ " series_name TEXT, " + " series_no INTEGER, "
							+ " series_contraction TEXT, " + " school_year_grade INTEGER, "
							+ " kind INTEGER, " + " total_book_no INTEGER, "
							+ " repeat_count TEXT, " + " dictation_cnt INTEGER, "
							+ " is_cdn_b_file INTEGER, " + " debate_cnt INTEGER, "
							+ " movie_cnt INTEGER, " + " restudy_movie_cnt INTEGER, "
							+ " is_cdn_audio_file INTEGER, " + " is_exam_zip INTEGER, "
							+ " UNIQUE(product_no, study_unit_code)) ");

			// The question number is the rowid, so inserting a row with an existing number fails
			// unless a conflict clause is used.
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS yfs_sm_word_question " + " (sm_word_question_no INTEGER PRIMARY KEY, "
							+ " question_order INTEGER, " + " question TEXT, "
							+ " meaning TEXT, " + " answer TEXT, "
							+ " distractor_1 TEXT, " + " distractor_2 TEXT, "
							+ " distractor_3 TEXT, " + " distractor_4 TEXT, "
							+ " product_no INTEGER, " + " study_unit_code TEXT, "
							+ " last_update_dt TEXT) ");


			db.execSQL(
					"CREATE TABLE IF NOT EXISTS yfs_sm_sentence_question "
							+ " (sm_sentence_question_no INTEGER PRIMARY KEY, "
							+ " question_order INTEGER, " + " sentence TEXT, "
							+ " text_sentence TEXT, " + " product_no INTEGER, "
							+ " study_unit_code TEXT," + " last_update_dt TEXT) ");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS yfs_sm_pa_sentence_question "
							+ " (sm_pa_sentence_question_no INTEGER PRIMARY KEY, "
							+ " question_order INTEGER, " + " sentence TEXT, "
							+ " text_sentence TEXT, " + " product_no INTEGER, "
							+ " study_unit_code TEXT," + " last_update_dt TEXT) ");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_study_past_history " + " (customer_no INTEGER, "
							+ " product_no INTEGER, " + " study_unit_code TEXT, "
							+ " past_start_dt TEXT, " + " past_end_dt TEXT, "
							+ " last_update_dt TEXT, "
							+ " UNIQUE(customer_no, product_no, study_unit_code, past_start_dt)) ");

			// table_name is a TEXT primary key, so each table name can be listed only once.
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_sync_tables " + " (table_name TEXT PRIMARY KEY, "
							+ " sync_kind INTEGER, " + " maxdt_column TEXT, "
							+ " term INTEGER, " + " key_column TEXT, " + " description TEXT, "
							+ " last_update_dt TEXT) ");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS tb_studyplan " + " (mcode INTEGER, "
							+ " studyplanymd TEXT, " + " itemcode INTEGER, "
							+ " studyunitcode TEXT, " + " restudycnt INTEGER, "
							+ " endofbook INTEGER, " + " teststate TEXT, " + " studyconfirm TEXT, "
							+ " acode INTEGER, " + " tcode INTEGER, " + " telmanymd TEXT, "
							+ " studyexamyn INTEGER, " + " procdate TEXT, " + " st_code INTEGER, "
							+ " UNIQUE(mcode, studyplanymd, itemcode, studyunitcode, restudycnt)) ");

			// AUTOINCREMENT never reuses an id, even one freed by deleting the largest row. SQLite
			// keeps the high-water mark in sqlite_sequence.
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS download_content " + " (download_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, "
							+ " study_unit_id INTEGER, " + " filename TEXT, "
							+ " download_url TEXT, " + " save_path TEXT, " + " priority INTEGER, "
							+ " UNIQUE(study_unit_id, filename)) ");

			// Rows here have no key or uniqueness rule; every insert adds a new row.
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_study_log " + " (customer_no INTEGER, "
							+ " product_no INTEGER, " + " study_unit_code TEXT, "
							+ " study_order INTEGER, " + " re_study_cnt INTEGER, "
							+ " study_status TEXT, "
							+ " log_time TEXT, " + " study_duration INTEGER, "
							+ " audio_time INTEGER, "
							+ " play_time INTEGER, " + " key_code TEXT, "
							+ " total_repeat_count INTEGER, " + " cur_repeat_count INTEGER, "
							+ " popup_study_index INTEGER, " + " wp_index INTEGER, "
							+ " sp_index INTEGER, " + " vip_index INTEGER, "
							+ " record_index INTEGER) ");

			// This table has no key or UNIQUE clause, so nothing stops repeated rows with the same
			// udid, ymd and network_kind.
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_network_used " + " (udid TEXT, "
							+ " ymd TEXT, " + " network_kind TEXT, " + " used INTEGER) ");

			// calendarymd is the key, so there is one row per date string. holidayyn is 0 when an
			// insert does not set it.
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_calendar " + " (calendarymd TEXT PRIMARY KEY, "
							+ " weekday INTEGER, " + " week INTEGER, "
							+ " holidayyn INTEGER DEFAULT 0, "
							+ " holidaytxt TEXT, " + " last_update_dt TEXT) ");

			// type is the first column of the key, so the same book page position can hold one row
			// for each type.
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_page " + " (series_no INTEGER, "
							+ " real_book_no INTEGER, " + " study_order INTEGER, " + " type TEXT, "
							+ " page_order INTEGER, " + " page_no INTEGER, " + " is_used INTEGER, "
							+ " text TEXT, " + " last_update_dt TEXT, "
							+ " UNIQUE(type, real_book_no, page_order, series_no, study_order)) ");

			// This table has no key either, so the same product, unit and order can be stored more
			// than once.
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS popquiz_skip " + " (product_no INTEGER, "
							+ " study_unit_code TEXT, " + " pop_quiz_order INTEGER, "
							+ " pop_quiz_type INTEGER) ");
		}

		/**
		 * Tables are made before super.onOpen runs, so they already exist by the time onOpen
		 * returns.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			// createTable runs on every open, not only on first creation. Because every statement
			// uses CREATE TABLE IF NOT EXISTS, a table added to createTable later also appears in
			// databases built by an earlier schema, even though onUpgrade itself creates nothing.
			// Columns added to a table that already exists are not applied this way.
			createTable(db);
			super.onOpen(db);
		}
	}
}
