/*
 * Keeps one shared SQLite connection for the student app's study data. It opens or restores the
 * database file, creates any tables it lacks, and offers reads and writes for customers, study
 * plans, study results with their per-question detail rows, download queues, review statistics and
 * network usage. Most writes are built as SQL text and pass through execSQL, whose ServiceCommon
 * mode flags can drop them without an error; a few parameterized statements call the connection
 * directly and skip those flags. Rows changed locally are marked crud 'C': selectSyncStudyResult
 * and isRemindUploadSyncStudydata look for those marks, the two CrudClear methods reset them, and
 * insertOrUpdateSyncData carries a result row's local mark into the server copy it writes. Callers
 * must create the instance with getInstance(Context) before anything else, and
 * StudyData.getInstance() supplies the current study key to the status, detail and exam-result
 * methods.
 */
package com.zalravan.hssb.student.standard.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalravan.hssb.student.standard.ServiceCommon;
import com.zalravan.hssb.student.standard.data.StudyData;
import com.zalravan.hssb.student.standard.util.CommonUtil;
import com.zalravan.hssb.student.standard.util.Log;
import com.zalravan.hssb.student.standard.util.Preferences;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteOpenHelper;
import com.zalravan.hssb.student.standard.ui.data.ExpStudyListItem;
import com.zalravan.hssb.student.standard.util.StudyDataUtil;
import java.util.Date;

public class DatabaseUtil 
{
	/**
	 * Shared instance returned by both getInstance overloads. closeInstance sets it back to null,
	 * so the next getInstance(Context) runs the constructor again, including the asset copy and
	 * the upgrade check.
	 */
	private static DatabaseUtil mDatabaseUtil; 
	
	/**
	 * Application context taken from whatever context the first caller passes. Later calls to
	 * getInstance(Context) never replace it. addNetworkUsed uses it for the device id and
	 * selectLastUpdateDt uses it for the current customer number.
	 */
	private Context mContext = null;
	/**
	 * The single connection every query and write in this class uses. If opening fails in the
	 * constructor it stays null, and every later call that touches it throws.
	 */
	private SQLiteDatabase mDb = null;
	/**
	 * True between beginTransaction and endTransaction. Only addNetworkUsed reads it, and it
	 * writes nothing while the flag is set.
	 */
	private boolean mIsBeginTransaction = false;
	
	/**
	 * Same value as the DATABASE_VERSION both helper classes pass to SQLiteOpenHelper. A file
	 * whose stored schema version is lower than this makes the helper report an upgrade.
	 */
	private static final int DATABASE_VERSION = 12;

	static final String TAG = "[DatabaseUtil]";

	/**
	 * Opens the connection once for each instance. When ServiceCommon.IS_EXP is set, the
	 * OpenExpHelper database is opened as it is and no asset is copied. Otherwise the bundled
	 * asset is copied to DB_PATH first, the file is opened with OpenHelper, and it is swapped for
	 * a fresh asset copy when the helper reports an older schema version. An open failure is only
	 * printed, which leaves mDb null.
	 */
	public DatabaseUtil(Context context) 
	{
		mContext = context.getApplicationContext();

		// The contents folder is created before any database file is opened or copied.
		CommonUtil.makeDirs(ServiceCommon.CONTENTS_PATH);

		if(ServiceCommon.IS_EXP)
		{
			OpenExpHelper oh = new OpenExpHelper(mContext);
			try{
				// getWritableDatabase runs the helper's onCreate or onUpgrade, as the file's
				// stored version requires, and then onOpen, which creates any missing tables.
				mDb = oh.getWritableDatabase();

			}catch (Exception e){
				e.printStackTrace();
			}
		}
		else
		{
			File f = new File(ServiceCommon.DB_PATH);
			
			// A copy is requested either when no file exists at DB_PATH or, with IS_EXPERIENCES
			// set, on every construction even when a file is already there.
			if(!f.exists() || ServiceCommon.IS_EXPERIENCES)
			{
				CommonUtil.copyAssetsToSDCard(mContext, ServiceCommon.DB_FILE, ServiceCommon.DB_PATH);
			}
	
			// OpenHelper opens DB_PATH. Its onUpgrade only sets mIsUpgrade and leaves the file as
			// it is, so the replacement happens in the block below, after the open has finished.
			OpenHelper oh = new OpenHelper(mContext);
			try
			{
				mDb = oh.getWritableDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A schema upgrade replaces the database with a fresh copy from the assets
			if(oh.mIsUpgrade)
			{
				// deleteDatabase first copies the old file into DB_BACK_UP_PATH under a
				// timestamped name, so the data being replaced still exists as a backup.
				deleteDatabase(new File(ServiceCommon.DB_PATH));
				
				CommonUtil.copyAssetsToSDCard(mContext, ServiceCommon.DB_FILE, ServiceCommon.DB_PATH);
				
				// The connection to the deleted file is closed before a new helper opens the fresh
				// copy. That helper's getWritableDatabase checks the new file's version again and
				// runs onOpen on it.
				mDb.close();
				
				oh = new OpenHelper(mContext);
				try
				{
					mDb = oh.getWritableDatabase();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Creates the shared instance on the first call and returns it unchanged on later calls. Only
	 * the first caller's context decides the application context.
	 */
	public static DatabaseUtil getInstance(Context context) 
	{
		if (mDatabaseUtil == null) 
		{
			mDatabaseUtil = new DatabaseUtil(context);
		}
		return mDatabaseUtil;
	}
	
	/**
	 * Returns the shared instance without creating it. Before any getInstance(Context) call it
	 * logs an error and returns null, and a caller that chains a method onto the result then gets
	 * a NullPointerException.
	 */
	public static DatabaseUtil getInstance()
	{
		if(mDatabaseUtil == null)
		{
			Log.e(TAG, "error DatabaseUtil is not instance, call getInstance(Context context)");
		}
		
		return mDatabaseUtil;
	}
	
	/**
	 * Closes the connection if it is open and drops the shared instance. The next
	 * getInstance(Context) reopens the database and runs the copy and upgrade logic again.
	 */
	public static void closeInstance()
	{
		if(mDatabaseUtil != null)
		{
			if(mDatabaseUtil.mDb != null && mDatabaseUtil.mDb.isOpen())
			{
				mDatabaseUtil.mDb.close();				
			}
			mDatabaseUtil = null;
		}
	}
	
	/**
	 * Backs the database file up, then deletes it together with its journal files.
	 */
	public boolean deleteDatabase(File file) {
		// A null file is rejected at once with IllegalArgumentException, before any folder is
		// created or anything is copied.
		if (file == null) {
			throw new IllegalArgumentException("file must not be null");
		}
		boolean deleted = false;
		
		CommonUtil.makeDirs(ServiceCommon.DB_BACK_UP_PATH);
		// The backup name is the file name up to its last dot, then an underscore, a
		// yyyyMMddHHmmss stamp and .db. It is placed directly after DB_BACK_UP_PATH, so that path
		// must end with a separator. Example: a file named study.db gives DB_BACK_UP_PATH + study_
		// + fourteen digits + .db. A name with no dot makes substring(0, -1) throw.
		File newFile = new File(ServiceCommon.DB_BACK_UP_PATH + file.getName().substring(0, file.getName().lastIndexOf(".")) + "_" + now2Str2()+ ".db");
		
		Log.infoWithTag("devlog01", "move file : " + newFile.toString());
		
		// Deletion does not depend on the backup: it goes ahead whatever copyFile returns.
		copyFile(file, newFile.getPath());
		
		// The result is true when at least one deletion succeeds. The candidates are the main
		// file, the rollback journal, the WAL shared-memory file, the WAL file and any master
		// journals.
		deleted |= file.delete();
		deleted |= new File(file.getPath() + "-journal").delete();
		deleted |= new File(file.getPath() + "-shm").delete();
		deleted |= new File(file.getPath() + "-wal").delete();

		File dir = file.getParentFile();
		if (dir != null) {
			// SQLite names a master journal after the database file followed by -mj and a random
			// suffix, so these files are found by that prefix in the same folder.
			final String prefix = file.getName() + "-mj";
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File candidate) {
					return candidate.getName().startsWith(prefix);
				}
			});
			for (File masterJournal : files) {
				deleted |= masterJournal.delete();
			}
		}
		return deleted;
	}
	
	/**
	 * Local-time stamp in yyyyMMddHHmmss form, used only for backup file names. Two backups made
	 * within the same second get the same name.
	 */
	private String now2Str2() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
		return sdf.format(cal.getTime());
	}
	
	/**
	 * Removes the results of products whose plan rows are all matched by finished rows, then
	 * removes detail rows left without any result of their product. Example: with 3 plan rows and
	 * 3 SFN result rows for product 100, every sbm_study_result row of product 100 is deleted,
	 * whatever its status or customer. With only 2 SFN rows, nothing of product 100 is deleted.
	 */
	public void deleteCompletedStudyResult() {
		// Subquery a counts plan rows per itemcode across all customers, and subquery b counts SFN
		// result rows per product_no. A product qualifies only when both counts exist and are
		// equal.
		String queries[] = {
				"DELETE FROM sbm_study_result WHERE product_no IN (SELECT b.product_no FROM       (SELECT itemcode, count(*) AS item_cnt FROM tb_studyplan GROUP BY itemcode) a      ,(SELECT product_no , count(*) AS item_cnt FROM sbm_study_result WHERE study_status = 'SFN' GROUP BY product_no) b      WHERE a.itemcode = b.product_no AND a.item_cnt = b.item_cnt)",
				"DELETE FROM sbm_study_word_detail WHERE product_no NOT IN (SELECT product_no FROM sbm_study_result)",
				"DELETE FROM sbm_study_sentence_detail WHERE product_no NOT IN (SELECT product_no FROM sbm_study_result)",
				"DELETE FROM sbm_study_pa_sentence_detail WHERE product_no NOT IN (SELECT product_no FROM sbm_study_result)"
		};
		
		// Statements run in order and stop at the first failure, so a failed result delete leaves
		// all three detail tables untouched. There is no transaction, so deletions already made by
		// earlier statements remain.
		for (String query : queries) {
			try {
				execSQL(query);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "deleteCompletedStudyResult Error : " + e);
				break;
			}
		}
	}

	/**
	 * Copies inputFile to the outputFile path in 1 KB chunks, writing over any file already there.
	 * Returns false only when the source is null or does not exist.
	 */
	private boolean copyFile(File inputFile, String outputFile) {
		if(inputFile != null && inputFile.exists()) {
			try {
				FileInputStream input = new FileInputStream(inputFile);
				FileOutputStream output = new FileOutputStream(outputFile);
	 
				byte[] buffer = new byte[1024];
				int nLength = 0;
 
				while ((nLength = input.read(buffer, 0, 1024)) != -1) {
					output.write(buffer, 0, nLength);
				}
	 
				output.close();
				input.close();
	 
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Starts a transaction on the shared connection. Android ties a transaction to the calling
	 * thread, so endTransaction must be called on that same thread. Until then, addNetworkUsed
	 * refuses to write.
	 */
	public void beginTransaction()
	{
		mDb.beginTransaction();
		mIsBeginTransaction = true;
	}
	
	/**
	 * Commits when setSuccessful is true; otherwise all work since beginTransaction is rolled back
	 * when the transaction ends. Calling this without a matching beginTransaction makes
	 * SQLiteDatabase throw.
	 */
	public void endTransaction(boolean setSuccessful)
	{
		if(setSuccessful)
		{
			mDb.setTransactionSuccessful();
		}
		
		mDb.endTransaction();
		mIsBeginTransaction = false;
	}
	
	/**
	 * Gate for most writes in this class, driven by ServiceCommon flags and checked in this order.
	 * With IS_REVIEW, only SQL containing download_content runs. With IS_EXPERIENCES, everything
	 * runs. With IS_CONTENTS_TEST, SQL without download_content is logged as skipped and dropped,
	 * unless it mentions sbm_customer, in which case it still runs. Example under
	 * IS_CONTENTS_TEST: an UPDATE of sbm_customer logs the skip line and executes, while an INSERT
	 * into sbm_study_result is only logged. A dropped statement raises no error.
	 */
	public void execSQL(String sql)
	{
		if(ServiceCommon.IS_REVIEW && !sql.contains("download_content"))
		{
			return;			
		}else{
			if(ServiceCommon.IS_EXPERIENCES)
			{
				mDb.execSQL(sql);
				return;
			}else{
				if(ServiceCommon.IS_CONTENTS_TEST && !sql.contains("download_content"))
				{
					Log.i(TAG, "IS_CONTENTS_TEST execSQL skip...");
					// The substring test matches anywhere in the text, so any statement that
					// merely mentions sbm_customer, such as a join or subquery, also goes through.
					if(!sql.contains("sbm_customer"))
						return;
				}
			}
		}
		
		mDb.execSQL(sql);
	}
	
	/**
	 * Writes each JSON object in jArray as one row of tableName, using the object's keys as column
	 * names. sbm_customer rows become an UPDATE of the existing customer. The eight study tables
	 * listed below go through AddCrud so a local crud value is kept. Every other table uses INSERT
	 * OR REPLACE. Rows run one at a time through execSQL with no transaction, so an exception on
	 * one row leaves the earlier rows written. An element that is not an object throws
	 * ClassCastException.
	 */
	public void insertOrUpdateSyncData(String tableName, JSONArray jArray) throws JSONException, SQLException
	{	
		ArrayList<String> valuesArr = new ArrayList<String>();
		// Decided once for the whole call, so every row in the array takes the same branch.
		boolean isCustomer = tableName.equals("sbm_customer");

		for(int i = 0; i < jArray.length(); i++)
		{
			JSONObject jObject = (JSONObject) jArray.get(i);
			
			String sValues = "";
			String sColumns = "";
			String sCustomer = "";
			String sCustomerNo = "";
			
			String tempColumn = "";
			String tempValue = "";

			// valuesArr holds this row's SQL literals in key order, so AddCrud can find a value by
			// column position. The list is reused for each row, hence the clear.
			valuesArr.clear();

			Iterator<String> keys = jObject.keys();
			String key = null;
			
			while(keys.hasNext())
			{
				key = keys.next();
				
				tempColumn = key;
				
				Object temp = jObject.opt(key);
				
				// A text value equal to the literal null is stored as empty text. Any other string
				// is escaped by sqlEscapeString, which wraps it in single quotes and doubles inner
				// single quotes. Example: "null" becomes '' and It's becomes 'It''s'.
				if(temp instanceof String)
				{
					String strTemp = (String)temp;
					
					if(strTemp.equals("null"))
					{
						strTemp = "";
					}
					
					tempValue = DatabaseUtils.sqlEscapeString(strTemp);
				}else{
					// For non-strings, JSONObject.NULL prints as null and is stored as empty text.
					// Numbers and booleans go in unquoted, as printed. Anything else, such as a
					// nested array or object, is stored as its escaped JSON text. Example: 42
					// stays 42, true stays true, and a nested object becomes its JSON text in
					// single quotes.
					tempValue = String.valueOf(temp); 
					
					if(tempValue.equals("null"))
					{
						tempValue = DatabaseUtils.sqlEscapeString("");
					}
					else if(!(temp instanceof Number) && !(temp instanceof Boolean))
					{
						tempValue = DatabaseUtils.sqlEscapeString(tempValue);
					}
				}
				
				if(!isCustomer)
				{
					sColumns += quoteIdentifier(tempColumn);
					valuesArr.add(tempValue);
					sValues += tempValue;
					
					// A comma is added only while more keys follow, so neither list ends with a
					// separator. Every key adds to both lists, so column i always matches value i.
					if(keys.hasNext())
					{
						sColumns += ",";
						sValues += ",";
					}
				}else{
					// The literal for customer_no is saved for the WHERE clause. It also stays in
					// the SET list, which writes the same value back.
					if(tempColumn.equals("customer_no"))
					{
						sCustomerNo = tempValue;
					}
					
					// is_studyguide is never taken from the server for sbm_customer, so the value
					// set by updateLoginCustomerIsStudyGuide survives a sync.
					if(!tempColumn.equals("is_studyguide")) {
						if(sCustomer.length() > 0)
						{
							sCustomer += ",";
						}
						sCustomer += quoteIdentifier(tempColumn) + " = "+tempValue;
					}
				}
			}
			
			String query;
			// Example for sbm_customer with keys customer_no 7 and customer_name A, in the
			// object's key order: UPDATE sbm_customer SET "customer_no" = 7,"customer_name" = 'A'
			// WHERE customer_no = 7. When the customer row does not exist, the UPDATE changes
			// nothing and adds no row.
			if(isCustomer)
				query = String.format("UPDATE %s SET %s WHERE customer_no = %s", tableName, sCustomer, sCustomerNo);
			else if(tableName.equals("sbm_study_review") 
					|| tableName.equals("sbm_study_result")
					|| tableName.equals("sbm_study_word_detail")
					|| tableName.equals("sbm_study_sentence_detail")
					|| tableName.equals("sbm_study_pa_sentence_detail")
					|| tableName.equals("sbm_study_exam_detail")
					|| tableName.equals("sbm_study_record_detail")
					|| tableName.equals("sbm_study_book_warning")
			)
				query = AddCrud(tableName, sColumns, sValues, valuesArr);
			else
				query = String.format("INSERT OR REPLACE INTO %s (%s) values(%s)", tableName, sColumns, sValues);
			
			// Goes through execSQL, so the mode flags described there can drop any of these rows.
			execSQL(query);
		}
	}
	
	/**
	 * Wraps a column name in double quotes and doubles any inner double quote, so keys that are
	 * SQL keywords or contain spaces still work as identifiers. Example: order becomes "order",
	 * and a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Builds an insert that keeps the row's existing crud flag (and, for study results, its book check date).
	 */
	private String AddCrud(String tableName, String sColumns, String sValues, ArrayList<String> valuesArr) {
		String query = "";
		// The columns are recovered by splitting the joined list on commas. Index i then matches
		// valuesArr because both lists were filled in the same key order. The four key values are
		// already SQL literals, so they go straight into the lookup queries.
		String[] strings = sColumns.split(",");
		String crud_string = "crud";
		
		String customerNo = "";
		String productNo = "";
		String studyUnitCode = "";
		String reStudyCnt = "";
		
		for(int i = 0; i < strings.length; i ++) 
		{
			if(strings[i].equals(quoteIdentifier("customer_no")))
				customerNo = valuesArr.get(i);
			if(strings[i].equals(quoteIdentifier("product_no")))
				productNo = valuesArr.get(i);
			if(strings[i].equals(quoteIdentifier("re_study_cnt")))
				reStudyCnt = valuesArr.get(i);
			if(strings[i].equals(quoteIdentifier("study_unit_code")))
				studyUnitCode = valuesArr.get(i);
		}
		
		String crudValue = "";
		// The crud value comes from the sbm_study_result row with the same four key values,
		// whichever of the listed tables is being written. When no such row exists it is empty
		// text. Example: a local result marked 'C' keeps 'C' after the server copy replaces it, so
		// the row still counts as pending for selectSyncStudyResult.
		if(!getStudyResultCRUD(customerNo, productNo, studyUnitCode, reStudyCnt).equals("")) 
			crudValue = getStudyResultCRUD(customerNo, productNo, studyUnitCode, reStudyCnt);

		// For sbm_study_result only, a non-empty local book_check_dt, which
		// updateStudyResultAudioPlayTime writes, is appended as an extra column so the replacement
		// row keeps it.
		if(tableName.equals("sbm_study_result")) {
			String bookCheckDt = getStudyResultBookCheckDt(customerNo, productNo, studyUnitCode, reStudyCnt);
			if(bookCheckDt != null && bookCheckDt.length() > 0) {
				sColumns += "," + "book_check_dt";
				sValues += "," + DatabaseUtils.sqlEscapeString(bookCheckDt);
				sColumns += "," + crud_string;
				sValues += "," + DatabaseUtils.sqlEscapeString(crudValue);
				query = String.format("INSERT OR REPLACE INTO %s (%s) values(%s)", tableName, sColumns, sValues);
				return query;
			} 
		}
		// Every other case appends only crud. Example: columns "product_no","re_study_cnt" with
		// values 5,0 and a local crud of C give INSERT OR REPLACE INTO t
		// ("product_no","re_study_cnt",crud) values(5,0,'C').
		sColumns += "," + crud_string;
		sValues += "," + DatabaseUtils.sqlEscapeString(crudValue);
		query = String.format("INSERT OR REPLACE INTO %s (%s) values(%s)", tableName, sColumns, sValues);
		return query;
	}
	
	/**
	 * Returns the crud text of the matching sbm_study_result row, or empty text when no row
	 * matches or the query throws. All four arguments must already be SQL literals, because they
	 * are formatted straight into the WHERE clause.
	 */
	private String getStudyResultCRUD(String customerNo, String productNo, String studyUnitCode, String reStudyCnt) {	
		String crudValue = "";
		String query = String.format("select crud from sbm_study_result where customer_no = %s and product_no = %s and study_unit_code = %s and re_study_cnt = %s", customerNo, productNo, studyUnitCode, reStudyCnt);
		Cursor cursor = null;
		
		try
		{
			cursor = mDb.rawQuery(query, null);
			// With several matching rows the loop keeps the last one read; the table's UNIQUE key
			// on these four columns normally allows only one.
			if(cursor != null && cursor.moveToFirst())
			{
				do
				{
					crudValue = cursor.getString(0);
				} while(cursor.moveToNext());
			}
		}
		catch(Exception e)
		{
			Log.e("CRUD", e.toString());
		} finally {
			if(cursor != null)
				cursor.close();
		}
		
		return crudValue;
	}
	
	/**
	 * Same lookup for book_check_dt. Returns empty text when there is no row or the query fails,
	 * and null when the column is NULL; AddCrud treats null the same as empty.
	 */
	private String getStudyResultBookCheckDt(String customerNo, String productNo, String studyUnitCode, String reStudyCnt) {
		String bookCheckDt = ""; 
		String query = String.format("select book_check_dt from sbm_study_result where customer_no = %s and product_no = %s and study_unit_code = %s and re_study_cnt = %s", customerNo, productNo, studyUnitCode, reStudyCnt);
		Cursor cursor = null;
		
		try
		{
			cursor = mDb.rawQuery(query, null);
			if(cursor != null && cursor.moveToFirst())
			{
				do
				{
					bookCheckDt = cursor.getString(0);
				} while(cursor.moveToNext());
			}
		}
		catch(Exception e)
		{
			Log.e("BookCheckDt", e.toString());
		} finally {
			if(cursor != null)
				cursor.close();
		}
		
		return bookCheckDt;
	}
		
	/**
	 * Drops result rows whose study_status was never set. This includes rows that so far carry
	 * only a review status: an R01 insert by updateStudyResultStatus sets review_status and leaves
	 * study_status NULL.
	 */
	public void deleteInvalidResult()
	{
		String query = "";
		
	    try
	    {
		    query = "DELETE FROM sbm_study_result WHERE study_status IS NULL OR length(study_status) = 0 ";	
		    execSQL(query);

	    }catch(Exception e){
	    	e.printStackTrace();
	    	Log.e(TAG, "deleteInvalidResult Error : " + e);
	    }
	}
	
	/**
	 * Returns every sbm_network_used row as a list of column/value pairs in table column order,
	 * with NULL values turned into empty text. If an error occurs, the rows read before it are
	 * returned.
	 */
	public ArrayList<ArrayList<DatabaseDefine.ColValue>> selectNetworkUsed()
	{
		String query = "SELECT * FROM sbm_network_used";
		ArrayList<ArrayList<DatabaseDefine.ColValue>> result = new ArrayList<ArrayList<DatabaseDefine.ColValue>>();
		Cursor cursor = null;

		try
		{
			cursor = mDb.rawQuery(query, null);

			if(cursor != null && cursor.moveToFirst())
			{	
				do
				{
					ArrayList<DatabaseDefine.ColValue> arr = new ArrayList<DatabaseDefine.ColValue>();
					
					for(int i = 0; i < cursor.getColumnCount(); i++)
					{
						DatabaseDefine.ColValue colvalue = new DatabaseDefine.ColValue();
						String value = cursor.getString(i);
						
						colvalue.mColumn = cursor.getColumnName(i);
						colvalue.mValue = value == null ? "" : value;
						arr.add(colvalue);
					}
					
					result.add(arr);
				}while(cursor.moveToNext());
			}

		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG, "selectNetworkUsed Error : " + e);
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return result;
	}
	
	/**
	 * Same row shape, for the rows of tableName still marked crud C or R. tableName is placed into
	 * the SQL exactly as given.
	 */
	public ArrayList<ArrayList<DatabaseDefine.ColValue>> selectSyncStudyResult(String tableName)
	{
		String query = String.format("SELECT * FROM %s WHERE crud = 'C' OR crud='R'", tableName);
		
		ArrayList<ArrayList<DatabaseDefine.ColValue>> result = new ArrayList<ArrayList<DatabaseDefine.ColValue>>();
		Cursor cursor = null;
		
		try
		{
			cursor = mDb.rawQuery(query, null);

			if(cursor != null && cursor.moveToFirst())
			{	
				do
				{
					ArrayList<DatabaseDefine.ColValue> arr = new ArrayList<DatabaseDefine.ColValue>();
					
					for(int i = 0; i < cursor.getColumnCount(); i++)
					{
						DatabaseDefine.ColValue colvalue = new DatabaseDefine.ColValue();
						String value = cursor.getString(i);
						
						colvalue.mColumn = cursor.getColumnName(i);
						colvalue.mValue = value == null ? "" : value;
						arr.add(colvalue);
					}
					
					result.add(arr);
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG, "selectSyncStudyResult Error : " + e);
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Deletes this customer's plan rows dated more than 180 days back. DATETIME('NOW', '-180 day')
	 * gives UTC time, and SUBSTR keeps its first 10 characters, the YYYY-MM-DD date. The text
	 * comparison orders dates correctly only when studyplanymd uses the same YYYY-MM-DD form.
	 */
	public void deleteOldStudyPlan(int customerNo) {
		
		String query = String.format("DELETE FROM tb_studyplan WHERE studyplanymd < "
				+ "SUBSTR(DATETIME('NOW', '-180 day'), 1 , 10) AND mcode = %d", customerNo);

		try{
			execSQL(query);
		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG, "deleteOldStudyPlan Error : " + e);
		}
	}
	
	/**
	 * Deletes this customer's plan rows from 30 days back onward, including every future date,
	 * using the same UTC date cut as deleteOldStudyPlan. Rows dated between the two cut-offs are
	 * removed by neither method.
	 */
	public void deleteRecentStudyPlan(int customerNo) {
		
		String query = String.format("DELETE FROM tb_studyplan WHERE studyplanymd >= "
				+ "SUBSTR(DATETIME('NOW', '-30 day'), 1 , 10) AND mcode = %d", customerNo);

		try{
			execSQL(query);
		}catch(Exception e){
			e.printStackTrace();

			Log.e(TAG, "deleteRecentStudyPlan Error : " + e);
		}
	}
	
	/**
	 * Returns the newest last_update_dt of tableName as text, or empty text when no row matches
	 * (through IFNULL) or the query fails. For sbm_study_result only SFN rows of the customer from
	 * Preferences count, and the four detail tables listed count only that customer's rows; every
	 * other table uses all its rows. MAX compares text, so it finds the latest time only for a
	 * format that sorts the same as time.
	 */
	public String selectLastUpdateDt(String tableName) {
		String query = String.format("SELECT IFNULL(MAX(last_update_dt), '') FROM %s", tableName);
		
		if(tableName.equals("sbm_study_result")) {
			query = String.format(
					"SELECT IFNULL(MAX(last_update_dt), '') FROM sbm_study_result WHERE study_status = 'SFN' AND customer_no = %d", 
					Preferences.getCustomerNo(mContext));
		} else if(tableName.equals("sbm_study_word_detail") || tableName.equals("sbm_study_sentence_detail") 
				|| tableName.equals("sbm_study_pa_sentence_detail") || tableName.equals("sbm_study_exam_detail")) {
			query = String.format("SELECT IFNULL(MAX(last_update_dt), '') FROM %s WHERE customer_no = %d", tableName, Preferences.getCustomerNo(mContext));			
		}
		
		Cursor cursor = null;
		String result = "";
		
		try
		{
			cursor = mDb.rawQuery(query, null);

			if(cursor != null && cursor.moveToFirst())
			{	
				result = cursor.getString(0);
			}

		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG, "selectLastUpdateDt Error : " + e);
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Page rows of one study unit in page_order order. Only rows whose is_used is exactly 1 are
	 * kept; any other value, including 2 or NULL (read as 0), is dropped.
	 */
	public ArrayList<StudyData.PageInfo> selectPageInfo(int seriesNo, int realBookNo, int studyOrder) {
		String query = String.format("SELECT type, page_order, page_no, is_used, text FROM sbm_page "
				+ "WHERE series_no = %d and real_book_no = %d and study_order = %d order by page_order;"
				, seriesNo, realBookNo, studyOrder);

		Log.i("", "realBookNo => " + realBookNo);
		
		ArrayList<StudyData.PageInfo> result = new ArrayList<StudyData.PageInfo>();
		Cursor cursor = null;
		
		try{
			cursor = mDb.rawQuery(query, null);
			
			if(cursor != null && cursor.moveToFirst())
			{	
				do
				{
					StudyData.PageInfo pageInfo = new StudyData.PageInfo();
					
					String tempType = cursor.getString(0);
					pageInfo.mType = tempType;
					
					int tempPageOrder = cursor.getInt(1);
					pageInfo.mPageOrder = tempPageOrder;
					
					int tempPageNo = cursor.getInt(2);
					pageInfo.mPageNo = tempPageNo;
					
					int is_used = cursor.getInt(3);
					pageInfo.mIsUsed = is_used == 1? true : false;
					
					String tempText = cursor.getString(4);
					pageInfo.mText = tempText;
					
					if(pageInfo.mIsUsed)
					{
						result.add(pageInfo);
					}
				}
				while(cursor.moveToNext());
			}
		} catch(Exception e){
			e.printStackTrace();
			
			android.util.Log.e("[DatabaseUtil]", "selectPageInfo Error : " + e);
		} finally{
			if(cursor != null)
				cursor.close();
		}
		
		return result;
	}

	/**
	 * Deletes the customer together with their study results, settings and study plan.
	 */
	public void deleteCustomer(int customerNo)
	{
		// Runs in this order and stops at the first failure, so tables after the failing one keep
		// this customer's rows. Plan rows are matched by mcode, the customer column of
		// tb_studyplan.
		String[] queries = new String[]{
			"DELETE FROM sbm_customer WHERE customer_no = %d",
			"DELETE FROM sbm_study_result WHERE customer_no = %d",
			"DELETE FROM sbm_customer_config WHERE customer_no = %d",
			"DELETE FROM sbm_study_day_config WHERE customer_no = %d",
			"DELETE FROM sbm_study_word_detail WHERE customer_no = %d",
			"DELETE FROM sbm_study_sentence_detail WHERE customer_no = %d",
			"DELETE FROM tb_studyplan WHERE mcode = %d"
		};
		
		for(String query : queries)
		{
			try{
				execSQL(String.format(query, customerNo));
			}catch(Exception e){
				e.printStackTrace();
				Log.e(TAG, "deleteCustomer Error : " + e);
				break;
			}
		}
	}
	
	/**
	 * Deletes only the customer row, keeping their study data.
	 */
	public void deleteCustomerOnly(int customerNo)
	{
		String[] queries = new String[]{
			"DELETE FROM sbm_customer WHERE customer_no = %d"
		};
		
		for(String query : queries)
		{
			try{
				execSQL(String.format(query, customerNo));
			}catch(Exception e){
				e.printStackTrace();
				Log.e(TAG, "deleteCustomer Error : " + e);
				break;
			}
		}
	}

	/**
	 * Deletes the customer's results, then word detail and sentence detail rows, stopping at the
	 * first failure. Plan and settings rows are left in place.
	 */
	public void deleteStudyResult(int customerNo) {		
		String[] queries = new String[]{
			"DELETE FROM sbm_study_result WHERE customer_no = %d",
			"DELETE FROM sbm_study_word_detail WHERE customer_no = %d",
			"DELETE FROM sbm_study_sentence_detail WHERE customer_no = %d"
		};
		
		for(String query : queries)
		{
			try{
				execSQL(String.format(query, customerNo));
			}catch(Exception e){
				e.printStackTrace();
				Log.e(TAG, "deleteStudyResult Error : " + e);
				break;
			}
		}	
	}


	/**
	 * INSERT OR REPLACE replaces the whole sbm_customer row for customer_no, so columns not listed
	 * here, such as is_studyguide and last_login_dt, go back to their defaults or NULL. Text
	 * values go through singleQuote, so a null argument is stored as the text null.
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

	/**
	 * Changes only the id, password and name of an existing row; all other columns keep their
	 * values. When the customer row does not exist, nothing changes.
	 */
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
	 * Returns reserve_time for this customer and today's weekday number from
	 * CommonUtil.getWeekday, or empty text when there is no row or the query fails. When several
	 * teacher rows exist for the same weekday, the first one returned is used; a NULL column comes
	 * back as null.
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
	 * Builds the result summary of the current study from StudyData. It counts the first-study
	 * (study_kind 1) word, sentence and pa sentence detail rows with their correct answers, then
	 * computes the minutes between the recorded start time and study_finish_dt. Each query has its
	 * own try, so a failure leaves only that query's counts at zero and the rest still run.
	 */
	public StudyData.StudyResult getStudyExamResult(){

		Cursor cursor = null;
		StudyData.StudyResult studyResult = new StudyData.StudyResult();
		StudyData studyData = StudyData.getInstance();

		studyResult.mProductName = studyData.mProductName;

		// All three detail queries filter on the same four StudyData keys and study_kind 1, so
		// review answers, which are written with study_kind 2, are never counted here.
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
					// A word counts as correct only when is_correct is exactly 1.
					if (cursor.getInt(0) == 1) {
						studyResult.mWordCorrect++;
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
					// Sentence and pa sentence rows count as correct when is_correct is 3 or more.
					// selectSentenceQuestion uses the same line, is_correct < 3, to pick sentences
					// to retry.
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

		// Reads the start columns and study_finish_dt from the result row with the same four keys.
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
					// Columns 2 to 6, in query order, are book_start_dt, word_exam_start_dt,
					// sentence_start_dt, paragraph_start_dt and dictation_start_dt. When all of
					// them are empty, the loop ends holding the last one, and the parse below
					// fails.
					for(int i=2; i < 7; i++){
						studyStartDt = cursor.getString(i);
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

		// Both times must match yyyy-MM-dd HH:mm:ss; a null or differently formatted value throws,
		// is printed, and mStudyTotalTime keeps its default. The difference is cut to whole
		// minutes: start and end 25 min 30 s apart give 1,530,000 ms, then 1530 s, then 25.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date study_start = format.parse(studyStartDt);
			Date study_end = format.parse(studyEndDt);

			long study_millis = study_end.getTime() - study_start.getTime();

			studyResult.mStudyTotalTime = (int)(study_millis / 1000 / 60);

		} catch (Exception e) {

			e.printStackTrace();

		}
		return studyResult;
	}

	/**
	 * Stores the play time as quoted text in the book_check_dt column of the current study's
	 * result row and marks the row crud C. When a server copy later replaces that row, AddCrud
	 * carries this value over.
	 */
	public void updateStudyResultAudioPlayTime(int study_audio_play_time){
		StudyData studyData = StudyData.getInstance();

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


	/**
	 * Clears the crud mark of one uploaded row and optionally stamps last_update_dt. The WHERE
	 * clause grows with the table. sbm_study_result uses the four study keys.
	 * sbm_study_exam_detail adds study_kind, study_order, question_no and question_order; the last
	 * two are inserted exactly as given, so callers pass them as SQL literals. Every other table
	 * adds study_kind and study_order. Example: sbm_study_word_detail with kind 1 and order 4 ends
	 * in AND study_kind = 1 AND study_order = 4.
	 */
	public void updateStudyResultCrudClear(String table,
										   int customer_no, int product_no, String study_unit_code, int re_study_cnt,
										   int study_kind, int study_order,
										   String question_no, String question_order,
										   String last_update_dt){
		String sql = "";
		String field_last_update_dt = "";

		// The field starts with a comma so it can follow crud='' directly, giving SET crud=''
		// ,last_update_dt="...". An empty or null date leaves last_update_dt unchanged.
		if(last_update_dt != null && !last_update_dt.isEmpty())
			field_last_update_dt = ",last_update_dt="+quote(last_update_dt);
		else
			field_last_update_dt = "";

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
			// A failed clear sets ServiceCommon.isEndApp in addition to logging.
			ServiceCommon.isEndApp = true;
		}
	}

	/**
	 * Same clear, keyed only by the four study keys and always stamped with the current time.
	 * table is placed into the SQL exactly as given.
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
	 * Records one study step for the current StudyData key. When no result row exists, one is
	 * inserted first, but only for S01 (plain) or R01 (carrying the review key). A single UPDATE
	 * then sets the status column, last_update_dt, the columns tied to that step, and crud 'C'.
	 * Steps that end a quiz write their detail rows before the UPDATE, so those inserts stand even
	 * if the UPDATE later fails.
	 */
	public void updateStudyResultStatus(String type){
		StudyData studyData = StudyData.getInstance();
		String sql = "";

		String cur_date_time = CommonUtil.getCurrentDateTime();
		String field = "";

		// The keys are copied from StudyData once, so every statement in this call uses the same
		// study and review key.
		String RECORD_FILE_YMD 	= studyData.mRecordFileYmd;
		int CUSTOMER_NO 		= studyData.mCustomerNo;
		int PRODUCT_NO 	 		= studyData.mProductNo;
		String STUDY_UNIT_CODE	= studyData.mStudyUnitCode;
		int RE_STUDY_CNT 		= studyData.mReStudyCnt;
		int REVIEW_PRODUCT_NO 	= studyData.mReviewProductNo;
		String REVIEW_STUDY_UNIT_CODE	= studyData.mReviewStudyUnitCode;
		int REVIEW_RE_STUDY_CNT 		= studyData.mReviewReStudyCnt;

		if(isExistStudyResult(CUSTOMER_NO, PRODUCT_NO, STUDY_UNIT_CODE, RE_STUDY_CNT) == false){
			try{
				// A new row starts with crud C and record_file_ymd from StudyData. R01 also links
				// the review product, unit code and restudy count.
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
				// If the insert fails, the status update is skipped too.
				return;
			}
		}

		// Uses contains rather than startsWith: SFN contains an S and sets study_status, while RFN
		// contains none and sets review_status.
		if(type.contains("S"))
			field = "study_status = "+quote(type);
		else
			field = "review_status = "+quote(type);

		field += ", last_update_dt = "+quote(cur_date_time);

		// Example for S01 with auto ARTT on and captions off: SET study_status = "S01",
		// last_update_dt = "...", is_auto_artt = 1, is_caption = 2, crud = 'C'. Captions are
		// stored as 1 for on and 2 for off, never 0.
		if(type.equals("S01")){
			field += ", is_auto_artt = "+booleanToInt(studyData.mIsAutoArtt);
			field += ", is_caption = "+(studyData.mIsCaption?"1":"2");
		}else
		if(type.equals("S11")) {
			// S11 stores the book start time and total audio minutes. getBookCheckStatus reads
			// both at S12, so S11 must have run for this key before S12.
			field += ", book_start_dt = "+quote(cur_date_time);
			field += ", book_audio_totalmin = " + String.valueOf(studyData.mAudioTotalMin);

		}else if(type.equals("S12")){
			field += ", book_end_dt = "+quote(cur_date_time);
			field += ", book_check_status_end = "+String.valueOf(getBookCheckStatus(cur_date_time));
			insertExamDetail();
		}else if(type.equals("S21")){
			field += ", exam_ready_start_dt = "+quote(cur_date_time);
		}else if(type.equals("S22")){
			field += ", exam_ready_end_dt = "+quote(cur_date_time);
		}else if(type.equals("S31")){
			field += ", word_exam_start_dt = "+quote(cur_date_time);
		}else if(type.equals("S32")){
			field += ", word_exam_end_dt = "+quote(cur_date_time);
			// The counts come from the in-memory question lists: all word questions and the
			// wrongly answered ones.
			field += ", word_cnt = "+String.valueOf(studyData.mWordQuestion.size());
			field += ", word_incorrect_cnt = "+String.valueOf(studyData.mWrongWordQuestion.size());
			insertWordDetail(false);
		}else if(type.equals("S41")){
			field += ", sentence_start_dt = "+quote(cur_date_time);
		}else if(type.equals("S42")){
			field += ", sentence_end_dt = "+quote(cur_date_time);
			// S42 writes the voice recognition flag and the sentence counts, then
			// insertSentenceDetail(false) writes one row per sentence.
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
			// SFN is the status the other queries in this class test for finished units.
			// study_finish_dt is the column the review, recent-unit and path queries sort and
			// filter on.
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
			// Review word results are written under the review key with study_kind 2.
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
			// R72 writes pa sentence rows through insertVanishingDetail, which always uses the
			// main study key and study_kind 1, not the review key.
			insertVanishingDetail();
		}else if(type.equals("RFN")){
			field += ", review_finish_dt = "+quote(cur_date_time);
		}

		// Every status change marks the row crud C, so it is pending for upload again even after
		// an earlier clear.
		field += ", crud = 'C'";

		// Example for S31: UPDATE sbm_study_result SET study_status = "S31", last_update_dt =
		// "...", word_exam_start_dt = "...", crud = 'C', filtered by the four study keys.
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
	 * Plain INSERT of a review score with crud C. A second call with the same four keys violates
	 * the table's UNIQUE constraint, and the error is only logged.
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
	 * Passes the stored book_start_dt and book_audio_totalmin of the current study, together with
	 * endDt, to StudyDataUtil.getAudioStudySpeed. With no result row it passes empty text and 0;
	 * if the query fails it returns 0 without calling the helper. A NULL book_start_dt reaches the
	 * helper as null.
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
		return StudyDataUtil.getAudioStudySpeed(startDt, endDt, audioTotalMin);
	}



	/**
	 * 어휘 상세 정보를 저장한다.
	 */
	public void insertWordDetail(boolean pIsReview) {
		int i;
		StudyData mStudyData = StudyData.getInstance();

		// 현재 시간
		String mCurrentDate = CommonUtil.getCurrentDateTime();

		try {
			// Review answers are written under the review product, unit and restudy count with
			// study_kind 2; first-study answers use the main key with study_kind 1. study_order is
			// the question order, so under the table's UNIQUE key a retake of the same unit
			// replaces the earlier rows instead of adding more.
			if (pIsReview) {
				for (i = 0; i < mStudyData.mReviewWordResult.size(); i++) {
					StudyData.WordResult mWordResult = mStudyData.mReviewWordResult.get(i);

					// A customer answer of 0 is written as SQL NULL; other answers and the correct
					// answer are stored as quoted text. One failing row ends the loop, and rows
					// written before it stay.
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
		// Sentence rows always start with is_upload 0. updateSentenceDetailIsUpload sets it once
		// the matching recording file has been uploaded.
		Integer mIsUpload = 0;

		try {

			// Review answers use the review key with study_kind 2, and first-study answers the
			// main key with kind 1, as in insertWordDetail. is_correct is written as the integer
			// score held in the result.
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

			// Rows go under the main study key with study_kind 1 for both S72 and R72, with
			// is_upload 0 and the retry count taken from each result.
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
				// Results with a recording time are written without the crud column; under INSERT
				// OR REPLACE the row then has crud NULL until updateExamDetailIsUpload sets 'C'
				// after the file upload. Results without a recording time are marked 'C' at once.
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
		// True when at least one result row has all four keys. False when none does or when the
		// query throws.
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
		// Routes by substrings of the uploaded file name, checked in this order: SA or RA go to
		// insertRecordDetail, then VC, then PU, and any other name goes to the sentence update. A
		// name containing both SA and VC takes the record-detail path.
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
		
			
				// The base name must split on underscores into exactly 9 parts. Part 0 is not
				// read. Parts 1 to 4 are customer, product, unit code and restudy count. Part 5
				// decides study_kind: 1 when it contains SA, else 2. Parts 6 to 8 fill
				// study_order, start_tag_name and start_tag_time. Example:
				// X_12_345_U01_0_SA_3_T1_15.mp3 gives customer 12, product 345, unit U01, count 0,
				// kind 1, order 3, tag T1, time 15.
				String[] mStrArray = mFileName.split("_");
	
				if (mStrArray.length != 9) {
					Log.e("[DatabaseUtil]", "insertRecordDetail Error : fileName invalid " + mFileName);
					return;
				}

				query = "INSERT OR REPLACE INTO sbm_study_record_detail(customer_no, product_no, study_unit_code, re_study_cnt, study_kind, study_order, start_tag_name, start_tag_time, is_upload, crud) values(?, ?, ?, ?, ?, ?, ?, ?, ?, 'C')";
				// is_upload is 2 under ServiceCommon.IS_BLOB and 1 otherwise. The numeric parts
				// are bound as text and stored according to each column's type affinity.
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
				// Bound arguments go straight to the connection and skip execSQL's mode flags, so
				// this row is written in every mode.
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
		// Expects 7 underscore parts. Parts 1 to 4 are the study key, part 5 gives study_kind (1
		// when it contains SS, else 2), and part 6 gives study_order. Example:
		// X_12_345_U01_0_SS_4.wav updates the kind 1, order 4 row of that key.
		String[] mStrArray = mFileName.split("_");

		if (mStrArray.length != 7) {
			Log.e("[DatabaseUtil]", "updateSentenceDetailUpload Error : fileName invalid " + mFileName);
			return;
		}

		query = "UPDATE sbm_study_sentence_detail SET is_upload = ?, last_update_dt = ?, crud = 'C' WHERE customer_no = ? AND product_no = ? AND study_unit_code = ? AND re_study_cnt = ? AND study_kind = ? AND study_order = ?";
		// is_upload becomes 2 under ServiceCommon.IS_BLOB and 1 otherwise, and the row is marked
		// crud C, which puts it back among the pending rows.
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
			// Direct parameterized call that skips execSQL's flags. A key with no matching row
			// updates nothing and raises no error.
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
		// Same 7-part layout; part 5 gives kind 1 when it contains VC. updateRecordFileUpload
		// sends only names containing VC here, so kind 2 occurs only when VC appears outside part
		// 5.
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
		// Only .mp3 is stripped here. The name must have 9 parts: the study key in parts 1 to 4,
		// the kind from part 5 (1 when it contains PU), then study_order, question_no and
		// question_order in parts 6 to 8. Together these match the eight-column UNIQUE key of
		// sbm_study_exam_detail.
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
		// insertOrUpdateSyncData skips this column for sbm_customer, so the value set here
		// survives a sync. insertCustomer's replace resets it to the column default.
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
			// Counts every customer row stored on the device.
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
		// Returns one row per sbm_calendar day between pStartDate and pEndDate, both ends
		// included, given as YYYY-MM-DD text. DIS_WD joins the weekday name for WEEKDAY 1 (SUN) to
		// 7 (SAT) with strftime' %d' of the date, for example MON 05. STUDY_UNIT_CNT counts
		// distinct units finished (SFN) that day, plus units finished before their planned day,
		// counted on that planned day. WEEK_STUDY_CNT counts the customer's plan rows for the day;
		// with none the subquery is NULL and is read as 0.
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
					// substring(8) keeps what follows YYYY-MM-, the two-digit day of the month.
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

	//DB 객체
	/**
	 *	sbm_customer 테이블에서 데이터 가져오기
	 *	
	 * @return 로그인 유저 리스트
	 */
	public ArrayList<DatabaseData.LoginCustomer> selectLoginCustomer() {
		ArrayList<DatabaseData.LoginCustomer> customerList = new ArrayList<DatabaseData.LoginCustomer>();
		Cursor c = null;
		
		try {
			// Newest login first. A customer who has never logged in has a NULL last_login_dt, and
			// SQLite's DESC ordering puts such rows last.
			String query = "SELECT customer_no, user_id, user_password, customer_name, last_login_dt, is_studyguide FROM sbm_customer order by last_login_dt DESC";
			
			c = mDb.rawQuery(query, null);

			DatabaseData.LoginCustomer customer;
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
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "selectLoginCustomer Error : " + e);
		} finally {
			if(c != null) c.close();
		}
		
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
            // Union of two sets for this customer. The first holds planned units not yet SFN
            // (units with no result row count as not finished through IFNULL) whose plan date is
            // no later than 14 days from now in UTC; their priority is 1 when the plan date is
            // today or earlier in local time, else 0. The second holds the unit whose
            // study_finish_dt equals the customer's latest, with priority fixed at 1. UNION
            // removes rows that are identical in all 14 columns.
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

			c = mDb.rawQuery(query, null);
			
			DatabaseData.DownloadStudyUnit unit;
			// Each row triggers three more queries, for the word list and the sentence and pa
			// sentence question counts, so the cost grows with the number of units returned.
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
					// movie_cnt and restudy_movie_cnt are counts read as flags: any nonzero value
					// is true.
					unit.mIsMovie = intToBoolean(c.getInt(9));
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

					unit.mIsCdnZip = intToBoolean(c.getInt(13));

					downloadUnitList.add(unit);
				} while(c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("[DatabaseUtil]", "selectTodayDownloadStudyUnit Error : " + e);
		} finally {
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
			// Same union as selectTodayDownloadStudyUnit, with the planned set narrowed to
			// productNo and the unit whose study_order is studyOrder; the latest-finished set is
			// not narrowed. Format arguments follow the order of the %d placeholders: customer,
			// product, study order, then customer twice.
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
			String query = "";

			// Three query variants return the same first 18 columns and differ in the 19th and in
			// their filters. Outside IS_EXP, they list this customer's planned units not yet SFN.
			// With isLocalTime, a unit is due when its earliest plan date is today or earlier in
			// local time; otherwise when that date is no later than 7 days from now in UTC. The
			// IS_EXP variant narrows plans to ServiceCommon.EXP_PROGRAM_INDEX, uses local time,
			// and also orders by study_idx and exp_name.
			if(!ServiceCommon.IS_EXP) {
				if (isLocalTime) {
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
				    unit.mIsCdnVideoFile = intToBoolean(c.getInt(13));
					unit.mIsCdnAudio = intToBoolean(c.getInt(14));

					unit.mIsCdnZip = intToBoolean(c.getInt(15));
					unit.mRealBookNo = c.getInt(16);
					unit.mSeriesContraction = c.getString(17);

					// Column 18 is exp_name in IS_EXP mode and is_end_of_book otherwise. Both this
					// branch and the query choice read ServiceCommon.IS_EXP, so they agree.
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
		
	 	return studyUnitList;
	}



	public ArrayList<DatabaseData.StudyResultUnitMax> selectStudyResultMaxStudyUnitNo(int customerNo)
	{
		Cursor cursor = null;
		
		// The query joins this customer's results to their units, groups by product, and yields
		// each product's highest study_order with a restudy count.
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
			cursor = mDb.rawQuery(sql, null);
			if( cursor != null && cursor.moveToFirst() )
			{
				do
				{
					DatabaseData.StudyResultUnitMax data = new DatabaseData.StudyResultUnitMax();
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

	public DatabaseData.StudyUnit selectRecentNoReviewUnit(int customerNo) {
		Cursor cursor = null;
		// Finds the unit the customer finished last: SFN rows grouped by study_finish_dt, kept
		// where that time equals the customer's latest, then joined to unit data. When several
		// rows come back, each overwrites the previous; with none, a StudyUnit with default fields
		// is returned, never null.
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
					reviewData.mIsMovie = intToBoolean(cursor.getInt(8));
					// mStudyPlanYmd is filled from record_file_ymd (column 9), and mIsCdnVideoFile
					// from restudy_movie_cnt (column 10).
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

	public ArrayList<DatabaseData.ReviewStudyBook> selectReviewUnit() {
		Cursor cursor = null;
		// Returns every unit in wye_befly_study_unit, sorted by series name and then study order,
		// grouped into one ReviewStudyBook per product_no. Book-level fields come from the first
		// row seen for each product.
		String sql = "SELECT product_no, study_unit_code, study_order, series_no, series_name, item_no, real_book_no, series_contraction "
				+ " FROM wye_befly_study_unit ORDER BY series_name, study_order";

		ArrayList<DatabaseData.ReviewStudyBook> reviewDataList = new ArrayList<DatabaseData.ReviewStudyBook>();

		try
		{
			cursor = mDb.rawQuery(sql, null);
			if( cursor != null && cursor.moveToFirst() )
			{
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
					// Linear search of the books collected so far. On a match the new book object
					// is discarded and the unit is added to the existing book, so the work grows
					// with rows times products.
					for (int i = 0; i < reviewDataList.size(); i++) {
						DatabaseData.ReviewStudyBook bookData = reviewDataList.get(i);
						if (reviewBookData.mProductNo == bookData.mProductNo) {
							isExist = true;
							reviewBookData = bookData;
							break;
						}
					}

					DatabaseData.ReviewStudyBookUnit reviewData = new DatabaseData.ReviewStudyBookUnit();
					reviewData.mStudyUnitCode = cursor.getString(1);
					reviewData.mStudyUnitNo = cursor.getInt(2);
					reviewData.mRealBookNo = cursor.getInt(6);
					reviewBookData.mUnitList.add(reviewData);

					// A product's book is appended only on its first row, so the book order
					// follows where each product first appears in the sorted rows.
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

	public ArrayList<StudyData.WordQuestion> selectWordQuestion(int customerNo, int productNo, String studyUnitCode
			, int reStudyCnt, boolean isExist)
	{
		Cursor cursor = null;
		String sql = "";

		// With isExist true, only the questions whose first-study detail row for this key has
		// is_correct 0 are returned: the retry set. Otherwise every question of the product and
		// unit is returned. Both lists are ordered by question_order.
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
					// answer is stored as text and parsed as an integer. A non-numeric value
					// throws, the catch logs it, and only the questions read before it are
					// returned.
					data.mAnswer = Integer.valueOf(cursor.getString(4));
					// All four distractors are always added, as null when the column is NULL.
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

	public ArrayList<StudyData.SentenceQuestion> selectSentenceQuestion(int customerNo, int productNo, String studyUnitCode
			, int reStudyCnt, boolean isExist)
	{
		Cursor cursor = null;
		String sql = "";
		
		// With isExist true, returns the sentences whose first-study row scored below 3, the same
		// line getStudyExamResult uses for correct; otherwise every sentence of the unit.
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
					// Backticks in the stored text become apostrophes. A NULL sentence throws on
					// replaceAll and ends the list at that row.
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

    public ArrayList<StudyData.VanishingQuestion> selectVanishingQuestion(int customerNo, int productNo, String studyUnitCode
            , int reStudyCnt)
    {
        Cursor cursor = null;
        String sql = "";
        
        // Lists every pa sentence question of the product and unit by question_order; the query
        // filters only on those two values.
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
                    // </s> markers in the sentence become newline characters. text_sentence has
                    // only its backticks changed.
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
					// For each question, meaning is listed when CommonUtil.isKorean or
					// CommonUtil.isNum accepts the question text; otherwise the question text
					// itself is listed. There is no ORDER BY, so the order is whatever the table
					// returns.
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
	
	public int selectSentenceQuestionCount(int productNo, String studyUnitCode) {
		Cursor cursor = null;
		int returnValue = 0;

		String sql = String.format("SELECT count(*) FROM yfs_sm_sentence_question WHERE product_no = %d AND study_unit_code = %s"
				, productNo, quote(studyUnitCode));

		try {
			cursor = mDb.rawQuery(sql, null);
			// count(*) always returns exactly one row, so the loop runs once. A result of 0 means
			// either no sentence questions or a failed query.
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

    public ArrayList<StudyData.PopquizSkipInfo> selectPopquizSkip(int productNo, String studyUnitCode) {

        // Skip entries of one unit in pop_quiz_order order; an empty list means the unit has none.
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
     * Same single-row count as selectSentenceQuestionCount, taken from the pa sentence question
     * table.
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
	 * wye_befly_study_unit is UNIQUE on product and unit code, so at most one row matches. Returns
	 * 0 when the unit is absent or the query fails.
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



    /*
    * 애니톡 횟수 :: 1이상 애니톡 (O) , 0이면 애니톡 (X)
    * */
    public int selectAniTalkCount(int productNo, String studyUnitCode) {
        int ret = 0;
        String sql = String.format("SELECT debate_cnt "
                + "FROM wye_befly_study_unit "
                + "WHERE product_no = %d AND study_unit_code = %s", productNo, quote(studyUnitCode));

        Cursor c = null;
        try {
            c = mDb.rawQuery(sql, null);

            // Returns 0 early when no unit row matches.
            if (c == null || !c.moveToFirst()) {
                return ret;
            }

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
     * Any nonzero movie_cnt counts as true. Returns false when the unit row is absent or the query
     * fails.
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
     * True when is_cdn_audio_file is nonzero; false when it is zero or NULL, when the unit is
     * absent, or on error.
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
     * True when is_exam_zip is nonzero; false when it is zero, when the unit is absent, or on
     * error.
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
     * True when is_cdn_b_file is nonzero; false when it is zero, when the unit is absent, or on
     * error.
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
     * Reads restudy_movie_cnt as a flag, so any nonzero count is true; false when it is zero, when
     * the unit is absent, or on error.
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
     * Fills the options from the customer's sbm_customer row, then sets four flags from
     * sbm_customer_config by conf_name. A name that is not present leaves that StudyOption field
     * at its default, and so does a missing customer row for the first group.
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

            if (c != null && c.moveToFirst()) {
                do {
                    studyOption.mIsAutoArtt = intToBoolean(c.getInt(0));
                    // Captions are on only for the value 1; 0 and 2 both mean off. The
                    // intToBoolean flags differ: there, 2 reads as on.
                    studyOption.mIsCaption = c.getInt(1) == 1;
                    studyOption.mIsFastRewind = intToBoolean(c.getInt(2));
                    studyOption.mIsStudyGuide = intToBoolean(c.getInt(3));
                    studyOption.mIsDictation = intToBoolean(c.getInt(4));
                    // one_type fills the middle-school repeat count and three_type the elementary
                    // repeat count.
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

        // The cursor variable is reused here; the first cursor was already closed in the previous
        // finally.
        try {
            c = mDb.rawQuery(sql, null);

            if (c != null && c.moveToFirst()) {
                do {
                    String confName = c.getString(0);

                    // conf_value is read as an integer, and any nonzero value means on.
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
        // Scans all of the customer's config rows and keeps the IS_EXPERIENCE value. Returns false
        // when the name is absent or on error.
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
            // Builds content folder paths of finished units in study_finish_dt order. It skips the
            // unit now in StudyData and its review unit, then drops the last path kept, the most
            // recently finished of the rest. Path format is STUDY_CONTENT_PATH followed by
            // series/book/order; for example, series 3, book 12, order 5 gives STUDY_CONTENT_PATH
            // + 3/12/5.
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

        // Every path is logged at error level.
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
            // Same as selectStudyFinishedUnitPath with one more condition: the unit must have a
            // plan row dated 30 or more days back, by UTC date.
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

                // As in selectStudyFinishedUnitPath, the last kept path is dropped here.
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

    public ArrayList<String> selectValidUnitPath() {
        ArrayList<String> validUnitPathList = new ArrayList<String>();

        // Paths of every unit that still has a plan row, for any customer, plus the unit whose
        // finish time equals the latest finish time in the results table. UNION removes
        // duplicates, and the result is sorted by series, book and order.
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
     * Returns empty text when there is no row or the query fails, and null when book_start_dt is
     * NULL.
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
            return "";
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return bookStartDt;
    }

    /**
     * Removes the recording row identified by all six key columns; nothing happens when none
     * matches.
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

    /**
     * Removes only the warning with this book_check_status; warnings with other statuses for the
     * same study stay.
     */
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
     * Warnings are keyed by the four study keys plus book_check_status, so a repeat with the same
     * status replaces the row and marks it crud C again.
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





    /**
     * 업로드되지 않은 학습 결과가 남아 있는지 확인
     */
    public boolean isRemindUploadSyncStudydata() {
        StudyData studyData = StudyData.getInstance();

        Cursor cursor = null;

        try {
            // Returns true at the first check that finds pending rows. It checks SFN results
            // marked C or R, then word detail rows, then sentence detail rows marked C or R that
            // belong to any study other than the current one in StudyData. A failed query counts
            // as nothing pending for that check.
            cursor = mDb.rawQuery("SELECT count(*) FROM sbm_study_result WHERE study_status = 'SFN'  AND (crud = 'C' OR crud='R')", null);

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

        // Reached only when all three checks found nothing or failed.
        return false;
    }

    public ArrayList<DatabaseData.DownloadContent> selectDownloadContent() {
        ArrayList<DatabaseData.DownloadContent> contentlist = new ArrayList<>();

        Cursor cursor = null;

        try {
            // Works in two passes. The first creates one DownloadContent per study_unit_id,
            // highest priority first, with any nonzero priority read as true. The second attaches
            // each file row to every entry with the same study_unit_id.
            cursor = mDb.rawQuery("SELECT study_unit_id, priority " +
                    "FROM download_content GROUP BY study_unit_id order by priority desc ", null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DatabaseData.DownloadContent content = new DatabaseData.DownloadContent(cursor.getInt(0), intToBoolean(cursor.getInt(1)));
                    contentlist.add(content);
                } while (cursor.moveToNext());
            }

            // The first cursor is closed here before the variable is reused; the finally block
            // closes only the second.
            if (cursor != null)
                cursor.close();

            cursor = mDb.rawQuery("SELECT study_unit_id, download_id, download_url, save_path FROM download_content", null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int study_unit_id = cursor.getInt(0);

                    DatabaseData.DownloadContent.UnitFile unitFile = new DatabaseData.DownloadContent.UnitFile(cursor.getInt(1), cursor.getString(2), cursor.getString(3));

                    // Linear scan for each file row, so the cost grows with units times files.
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
            // The statement contains download_content, so execSQL runs it in every mode. Returns
            // true whether or not a row matched, and false only when execSQL throws.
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
            // Clears the priority of every queued download; no row is deleted.
            execSQL("UPDATE download_content SET priority=0");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "updateDownloadContentNoPriority Error : " + e);
        }
    }

    public void insertDownloadContent(int study_unit_id, String download_url, String save_path, boolean isPriority) {
        String filename = "";

        // filename is the part after the last slash. With no slash, or only one at index 0, it
        // stays empty text. Example: /a/b/c.zip gives c.zip. With study_unit_id it forms the
        // UNIQUE key, so adding the same file again replaces its row, and the replacement row gets
        // a new download_id.
        int idx = save_path.lastIndexOf("/");
        if (idx > 0) {
            filename = save_path.substring(idx + 1);
        }

        try {
            // The statement mentions download_content, so execSQL runs it even under IS_REVIEW or
            // IS_CONTENTS_TEST.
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

        // Falls back to the current time when sync_info has no row or the query fails, so a first
        // run reports the present moment.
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
            // Always uses row number 1, so the table keeps a single row whose time is overwritten.
            // The two-value VALUES form relies on sync_info's two columns being in this order.
            execSQL(String.format("INSERT OR REPLACE INTO sync_info VALUES (1, %s)", quote(result)));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "insertSyncInfo Error : " + e);
        }
    }

    /**
     * Removes the usage row for one device, day and network kind; the three values are quoted
     * text.
     */
    public void deleteNetworkUsed(String udid, String ymd, String networkKind) {

        try {
            execSQL(String.format("DELETE FROM sbm_network_used " +
                    "WHERE udid = %s AND ymd = %s AND network_kind = %s", quote(udid), quote(ymd), quote(networkKind)));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "deleteNetworkUsed Error : " + e);
        }

    }


    public boolean addNetworkUsed(int used) {
        return addNetworkUsed(used, true);
    }

    /**
     * Adds the bytes used to today's row of this device, of the mobile ("M") or the whole ("A")
     * use. While a transaction is open nothing is written and false is returned.
     */
    public boolean addNetworkUsed(int used, boolean isMobile) {

        if (this.mIsBeginTransaction) {
            return false;
        }

        // The key is the device id, today's date from CommonUtil.getCurrentYYYYMMDD2, and the kind
        // letter. sbm_network_used has no UNIQUE key, so the NOT EXISTS insert below is what keeps
        // one row per key.
        String[] key = {CommonUtil.getDeviceId(mContext), CommonUtil.getCurrentYYYYMMDD2(), isMobile ? "M" : "A"};
        try {
            // First creates the row with 0 if it is missing, then adds to it. Example: two calls
            // with 2048 on the same day leave used at 4096. Both statements use bound arguments
            // and skip execSQL's flags.
            mDb.execSQL("INSERT INTO sbm_network_used SELECT ?, ?, ?, 0 WHERE NOT EXISTS (SELECT 1 FROM sbm_network_used"
                    + " WHERE udid = ? AND ymd = ? AND network_kind = ?)", new Object[] {key[0], key[1], key[2], key[0], key[1], key[2]});
            mDb.execSQL("UPDATE sbm_network_used SET used = used + ? WHERE udid = ? AND ymd = ? AND network_kind = ?",
                    new Object[] {used, key[0], key[1], key[2]});
        } catch (Exception e) {
            Log.e("[DatabaseUtil]", "addNetworkUsed Error : " + e);
            return false;
        }
        return true;
    }


    /**
     * Wraps text in double quotes, doubling inner double quotes; the SQL in this class uses it for
     * text values. A null argument becomes the four-letter text null inside the quotes. Example:
     * a"b becomes "a""b".
     */
    public static String quote(String s) {
        return "\"" + String.valueOf(s).replace("\"", "\"\"") + "\"";
    }

    /**
     * SQL string literal form: single quotes, with inner single quotes doubled. Example: it's
     * becomes 'it''s', and null becomes 'null'.
     */
    public static String singleQuote(String s) {
        return "'" + String.valueOf(s).replace("'", "''") + "'";
    }

    public ArrayList<DatabaseData.ReviewStudyBook> selectReviewBookList(int customer_no) {
        Cursor cursor = null;

        ArrayList<DatabaseData.ReviewStudyBook> list = new ArrayList<>();

        try {

            // Units this customer finished after the UTC date 30 days back, whatever their status,
            // whose unit has is_cdn_b_file 1. Rows are newest first and grouped per product as in
            // selectReviewUnit, so the book order follows each product's newest finish.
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

                    // Same grouping as selectReviewUnit: a unit joins the existing book of its
                    // product, and only a new product's book is appended.
                    for (int inx = 0; inx < nCnt; inx++) {

                        DatabaseData.ReviewStudyBook findbook = list.get(inx);

                        if (book.mProductNo == findbook.mProductNo) {
                            bFind = true;
                            book = findbook;
                            break;
                        }
                    }

                    DatabaseData.ReviewStudyBookUnit unit = new DatabaseData.ReviewStudyBookUnit();

                    unit.mStudyUnitCode = cursor.getString(1);
                    unit.mStudyUnitNo = cursor.getInt(2);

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

            // Like selectReviewBookList, but requires is_cdn_audio_file 1 and adds each result's
            // review statistics through a LEFT OUTER JOIN on the four keys. A result with no
            // review row reads its four statistics as 0.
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
                    // A book's restudy count comes from its first, newest row; later units of the
                    // same product keep their own statistics but do not change it.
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

        // Replaces the whole review statistics row for the four keys. updateReviewStudyResult
        // instead changes only use_time and use_cnt of an existing row.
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


    /**
     * Helper for the main database at ServiceCommon.DB_PATH. onUpgrade only sets mIsUpgrade, which
     * the DatabaseUtil constructor reads to replace the file. Every open runs createTable, so
     * tables listed there appear in older copies, but existing tables keep their columns because
     * CREATE TABLE IF NOT EXISTS never alters them.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = ServiceCommon.DB_PATH;
        private static final int DATABASE_VERSION = 12;
        /**
         * Set during getWritableDatabase when the file's stored version is below 12, and read by
         * the constructor right after that call.
         */
        public boolean mIsUpgrade = false;

        public OpenHelper(final Context context) {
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
            // SQLiteOpenHelper calls onCreate when the file reports schema version 0, as a newly
            // created file does.
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            mIsUpgrade = true;
        }

        /**
         * Each statement uses IF NOT EXISTS, so running this on every open leaves existing tables
         * and their data as they are.
         */
        public void createTable(SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();

            sb.append("CREATE TABLE IF NOT EXISTS sbm_localquery ");
            sb.append(" (func_name TEXT, ");
            sb.append(" seq_no INTEGER, ");
            sb.append(" query TEXT, ");
            sb.append(" argument TEXT, ");
            sb.append(" last_update_dt TEXT, ");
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
            // This four-column UNIQUE key is what lets the INSERT OR REPLACE writes, the crud
            // lookups and the status updates address exactly one result row.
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
            // The detail tables' UNIQUE keys end in study_kind and study_order, so writing an
            // answer for the same question position replaces the earlier row.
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
            // Exam rows also key on question_no and question_order, so several questions can share
            // one study_order.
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
            // The UNIQUE key includes the plan date, so the same unit can be planned on several
            // days; the today queries use the earliest date per unit.
            sb.append(" UNIQUE(mcode, studyplanymd, itemcode, studyunitcode, restudycnt)) ");
            db.execSQL(sb.toString());

            sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS download_content ");
            sb.append(" (download_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, ");
            sb.append(" study_unit_id INTEGER, ");
            sb.append(" filename TEXT, ");
            sb.append(" download_url TEXT, ");
            sb.append(" save_path TEXT, ");
            sb.append(" priority INTEGER, ");
            // The UNIQUE(study_unit_id, filename) key makes insertDownloadContent replace a file
            // entry rather than add a duplicate.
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

        @Override
        public void onOpen(SQLiteDatabase db) {
            // onOpen runs on every open after any onCreate or onUpgrade, so missing tables are
            // created even in a database copied from the assets.
            createTable(db);
            super.onOpen(db);
        }
    }


    /**
     * Changes use_time and use_cnt of an existing review row only; when no row matches, nothing
     * changes.
     */
    public void updateReviewStudyResult(int customer_no, int product_no, String study_unit_code, int re_study_cnt, int use_time, int use_cnt) {
        String sql = String.format("UPDATE sbm_study_result_review SET use_time =%d, use_cnt = %d "
                + " WHERE customer_no = %d AND product_no = %d AND study_unit_code = %s AND re_study_cnt = %d",
                use_time,
                use_cnt,
                customer_no,
                product_no,
                quote(study_unit_code),
                re_study_cnt);
        try {
            execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "updateReviewStudyResult Error : " + e);
        }
    }

    public void updateTbStudyPlanSetNow() {

        // Sets the plan date of every plan row, for every customer, to today's local date in
        // yyyy-MM-dd form, so all planned units count as due in the local-time today query.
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

        // Keeps study log rows whose log_time date falls within the last 30 days, using a UTC
        // cut-off; log_time must start with a YYYY-MM-DD date.
        String sql = String.format("DELETE FROM sbm_study_log WHERE SUBSTR(log_time, 1, 10) < SUBSTR(DATETIME('NOW', '-30 day'), 1 , 10)");

        try {
            execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "deleteOldStudyLog Error : " + e);
        }
    }

    /**
     * Deletes the results of every customer on the device; detail tables are cleared by the
     * methods below.
     */
    public void deleteStudyResultAll() {

        String sql = "DELETE FROM sbm_study_result ";

        try {
            execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "deleteOldStudyPlan Error : " + e);
        }
    }

    /**
     * Deletes the word detail rows of every customer on the device.
     */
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

    /**
     * Local date as yyyy-MM-dd, the same form that studyplanymd is compared in.
     */
    public String now2Str() {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
        return dateFormat.format(now.getTime());
    }

    /**
     * Appends one log row with bound arguments in the listed column order. It skips execSQL's
     * flags, so logs are written in every mode.
     */
    public void insertStudyLog(int customer_no, int product_no, String study_unit_code, int study_order, int re_study_cnt, String study_status, String log_time,
            int study_duration, int audio_time, int play_time, String key_code, int total_repeat_count, int cur_repeat_count, int popup_study_index, int wp_index, int sp_index, int vip_index, int record_index) {
        String sql = "INSERT INTO sbm_study_log(customer_no, product_no, study_unit_code, study_order, re_study_cnt, study_status, log_time, "
                + "study_duration, audio_time, play_time, key_code, total_repeat_count, cur_repeat_count, popup_study_index, wp_index, sp_index, vip_index, record_index) "
                + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            mDb.execSQL(sql, new Object[] {customer_no, product_no, study_unit_code, study_order, re_study_cnt, study_status, log_time,
                    study_duration, audio_time, play_time, key_code, total_repeat_count, cur_repeat_count, popup_study_index, wp_index, sp_index, vip_index, record_index});
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[DatabaseUtil]", "insertStudyLog Error : " + e);
        }
    }

    /**
     * Scans the customer's config rows for IS_VID_SPEED. Returns false when the name is absent or
     * on error.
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
     * Reads sbm_exp_package by column position, so its first three columns must be the program
     * index, name and thumbnail URL, in that order.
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
     * Returns column 0 of the last row in sbm_exp_option, or empty text when the table is empty or
     * the query fails.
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
     * Any nonzero value is true, so a stored flag of 2 reads as on.
     */
    public boolean intToBoolean(int value) {
        return value != 0;
    }


	/**
	 * Creates the same set of tables as OpenHelper, at ServiceCommon.EXP_DB_PATH. The DatabaseUtil
	 * constructor uses it only when IS_EXP is set and never copies an asset for it.
	 */
	private static class OpenExpHelper extends SQLiteOpenHelper {
		/**
		 * Static but not final; its value is read when the helper is constructed.
		 */
		private static String DATABASE_NAME = ServiceCommon.EXP_DB_PATH;

		private static final int DATABASE_VERSION = 12;

		public OpenExpHelper(Context context) {
			// Opens the database at its absolute path instead of the app's private database folder
			super(new ContextWrapper(context) {
				@Override
				public SQLiteDatabase openOrCreateDatabase(String name, int mode,
						SQLiteDatabase.CursorFactory factory) {
					return SQLiteDatabase.openDatabase(DATABASE_NAME, null,
							SQLiteDatabase.CREATE_IF_NECESSARY);
				}
			}, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
			Log.e("ss99km01", "onCreate");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			mIsUpgrade = true;
		}

		public boolean mIsUpgrade = false;

		public void createTable(SQLiteDatabase db) {
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_localquery " + " (func_name TEXT, "
							+ " seq_no INTEGER, " + " query TEXT, " + " argument TEXT, "
							+ " last_update_dt TEXT, " + " UNIQUE(func_name, seq_no)) ");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sync_info " + " (no INTEGER, "
							+ "last_sync_dt TEXT, " + "UNIQUE(no)) ");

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

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS download_content " + " (download_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, "
							+ " study_unit_id INTEGER, " + " filename TEXT, "
							+ " download_url TEXT, " + " save_path TEXT, " + " priority INTEGER, "
							+ " UNIQUE(study_unit_id, filename)) ");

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

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_network_used " + " (udid TEXT, "
							+ " ymd TEXT, " + " network_kind TEXT, " + " used INTEGER) ");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_calendar " + " (calendarymd TEXT PRIMARY KEY, "
							+ " weekday INTEGER, " + " week INTEGER, "
							+ " holidayyn INTEGER DEFAULT 0, "
							+ " holidaytxt TEXT, " + " last_update_dt TEXT) ");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS sbm_page " + " (series_no INTEGER, "
							+ " real_book_no INTEGER, " + " study_order INTEGER, " + " type TEXT, "
							+ " page_order INTEGER, " + " page_no INTEGER, " + " is_used INTEGER, "
							+ " text TEXT, " + " last_update_dt TEXT, "
							+ " UNIQUE(type, real_book_no, page_order, series_no, study_order)) ");

			db.execSQL(
					"CREATE TABLE IF NOT EXISTS popquiz_skip " + " (product_no INTEGER, "
							+ " study_unit_code TEXT, " + " pop_quiz_order INTEGER, "
							+ " pop_quiz_type INTEGER) ");
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// As in OpenHelper, missing tables are created on every open before the base onOpen
			// runs.
			createTable(db);
			super.onOpen(db);
		}
	}
}
