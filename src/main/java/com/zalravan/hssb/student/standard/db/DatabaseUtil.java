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

public class DatabaseUtil 
{
	private static DatabaseUtil mDatabaseUtil; 
	
	private Context mContext = null;
	private SQLiteDatabase mDb = null;
	private boolean mIsBeginTransaction = false;
	
	private static final int DATABASE_VERSION = 12;

	static final String TAG = "[DatabaseUtil]";

	public DatabaseUtil(Context context) 
	{
		mContext = context.getApplicationContext();

		CommonUtil.makeDirs(ServiceCommon.CONTENTS_PATH);

		if(ServiceCommon.IS_EXP)
		{
			OpenExpHelper oh = new OpenExpHelper(mContext);
			try{
				mDb = oh.getWritableDatabase();

			}catch (Exception e){
				e.printStackTrace();
			}
		}
		else
		{
			File f = new File(ServiceCommon.DB_PATH);
			
			// In experiences mode the asset copy overwrites the database on every construction.
			if(!f.exists() || ServiceCommon.IS_EXPERIENCES)
			{
				CommonUtil.copyAssetsToSDCard(mContext, ServiceCommon.DB_FILE, ServiceCommon.DB_PATH);
			}
	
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
				deleteDatabase(new File(ServiceCommon.DB_PATH));
				
				CommonUtil.copyAssetsToSDCard(mContext, ServiceCommon.DB_FILE, ServiceCommon.DB_PATH);
				
				// The handle opened on the replaced file is closed before a new helper opens the
				// fresh copy.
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
	
	public static DatabaseUtil getInstance(Context context) 
	{
		// The context is used only when the first instance is created; later calls ignore it.
		if (mDatabaseUtil == null) 
		{
			mDatabaseUtil = new DatabaseUtil(context);
		}
		return mDatabaseUtil;
	}
	
	/**
	 * Returns null until getInstance(Context) has been called, or after closeInstance().
	 */
	public static DatabaseUtil getInstance()
	{
		if(mDatabaseUtil == null)
		{
			Log.e(TAG, "error DatabaseUtil is not instance, call getInstance(Context context)");
		}
		
		return mDatabaseUtil;
	}
	
	public static void closeInstance()
	{
		if(mDatabaseUtil != null)
		{
			if(mDatabaseUtil.mDb != null && mDatabaseUtil.mDb.isOpen())
			{
				mDatabaseUtil.mDb.close();				
			}
			// Clearing the field makes the next getInstance(Context) open the database again.
			mDatabaseUtil = null;
		}
	}
	
	/**
	 * Backs the database file up, then deletes it together with its journal files.
	 */
	public boolean deleteDatabase(File file) {
		if (file == null) {
			throw new IllegalArgumentException("file must not be null");
		}
		boolean deleted = false;
		
		CommonUtil.makeDirs(ServiceCommon.DB_BACK_UP_PATH);
		// The file name must contain a dot. For example, "study.db" is backed up as "study_" plus
		// a 14-digit yyyyMMddHHmmss stamp plus ".db" in DB_BACK_UP_PATH.
		File newFile = new File(ServiceCommon.DB_BACK_UP_PATH + file.getName().substring(0, file.getName().lastIndexOf(".")) + "_" + now2Str2()+ ".db");
		
		Log.infoWithTag("devlog01", "move file : " + newFile.toString());
		
		// The copy is made before any delete, so the backup holds the last state of the file.
		copyFile(file, newFile.getPath());
		
		// The result is true if at least one of the database or journal files was removed.
		deleted |= file.delete();
		deleted |= new File(file.getPath() + "-journal").delete();
		deleted |= new File(file.getPath() + "-shm").delete();
		deleted |= new File(file.getPath() + "-wal").delete();

		File dir = file.getParentFile();
		if (dir != null) {
			// SQLite master journals are named "<db>-mj" followed by a suffix, so they are matched
			// by prefix.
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
	
	private String now2Str2() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
		return sdf.format(cal.getTime());
	}
	
	public void deleteCompletedStudyResult() {
		// The first statement removes a product's results once its count of 'SFN' results equals
		// its number of tb_studyplan entries for that itemcode. For example, 5 plan entries and 5
		// finished results delete all 5. The remaining statements then drop detail rows whose
		// product_no no longer appears in sbm_study_result.
		String queries[] = {
				"DELETE FROM sbm_study_result WHERE product_no IN (SELECT b.product_no FROM       (SELECT itemcode, count(*) AS item_cnt FROM tb_studyplan GROUP BY itemcode) a      ,(SELECT product_no , count(*) AS item_cnt FROM sbm_study_result WHERE study_status = 'SFN' GROUP BY product_no) b      WHERE a.itemcode = b.product_no AND a.item_cnt = b.item_cnt)",
				"DELETE FROM sbm_study_word_detail WHERE product_no NOT IN (SELECT product_no FROM sbm_study_result)",
				"DELETE FROM sbm_study_sentence_detail WHERE product_no NOT IN (SELECT product_no FROM sbm_study_result)",
				"DELETE FROM sbm_study_pa_sentence_detail WHERE product_no NOT IN (SELECT product_no FROM sbm_study_result)"
		};
		
		for (String query : queries) {
			try {
				execSQL(query);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "deleteCompletedStudyResult Error : " + e);
				// A failure stops the loop, so later detail cleanups are skipped for this call.
				break;
			}
		}
	}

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

	public void beginTransaction()
	{
		mDb.beginTransaction();
		// The flag tracks whether a transaction opened by this class is pending.
		mIsBeginTransaction = true;
	}
	
	public void endTransaction(boolean setSuccessful)
	{
		// Without setSuccessful the transaction is rolled back when it ends.
		if(setSuccessful)
		{
			mDb.setTransactionSuccessful();
		}
		
		mDb.endTransaction();
		mIsBeginTransaction = false;
	}
	
	public void execSQL(String sql)
	{
		// Which statements reach the database depends on the mode. In review mode only statements
		// mentioning download_content run. Experiences mode runs everything. Contents-test mode
		// drops the rest, except statements that touch sbm_customer.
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
					if(!sql.contains("sbm_customer"))
						return;
				}
			}
		}
		
		mDb.execSQL(sql);
	}
	
	public void insertOrUpdateSyncData(String tableName, JSONArray jArray) throws JSONException, SQLException
	{	
		ArrayList<String> valuesArr = new ArrayList<String>();
		// Customer rows become an UPDATE keyed on customer_no instead of an insert, so a customer
		// row that does not exist yet is never created here.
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

			valuesArr.clear();

			Iterator<String> keys = jObject.keys();
			String key = null;
			
			while(keys.hasNext())
			{
				key = keys.next();
				
				tempColumn = key;
				
				Object temp = jObject.opt(key);
				
				if(temp instanceof String)
				{
					String strTemp = (String)temp;
					
					// The literal string "null" from the server is stored as an empty string, not
					// as SQL NULL.
					if(strTemp.equals("null"))
					{
						strTemp = "";
					}
					
					tempValue = DatabaseUtils.sqlEscapeString(strTemp);
				}else{
					// A JSON null also becomes ''. Numbers and booleans are written unquoted, and
					// anything else is escaped as a string literal.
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
					
					// A comma is added only while more keys follow, so each column list lines up
					// with its value list.
					if(keys.hasNext())
					{
						sColumns += ",";
						sValues += ",";
					}
				}else{
					if(tempColumn.equals("customer_no"))
					{
						sCustomerNo = tempValue;
					}
					
					// is_studyguide is never written into the customer UPDATE.
					if(!tempColumn.equals("is_studyguide")) {
						sCustomer += quoteIdentifier(tempColumn) + " = "+tempValue;
						
						if(keys.hasNext())
						{
							sCustomer += ",";
						}
					}
				}
			}
			
			String query;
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
			
			execSQL(query);
		}
	}
	
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Builds an insert that keeps the row's existing crud flag (and, for study results, its book check date).
	 */
	private String AddCrud(String tableName, String sColumns, String sValues, ArrayList<String> valuesArr) {
		String query = "";
		// Index i in sColumns matches index i in valuesArr. Names are compared in their quoted
		// form, e.g. "customer_no" including the double quotes.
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
		// The crud value already stored for the same customer, product, unit and re-study count is
		// carried over. With no matching row it is ''.
		if(!getStudyResultCRUD(customerNo, productNo, studyUnitCode, reStudyCnt).equals("")) 
			crudValue = getStudyResultCRUD(customerNo, productNo, studyUnitCode, reStudyCnt);

		if(tableName.equals("sbm_study_result")) {
			String bookCheckDt = getStudyResultBookCheckDt(customerNo, productNo, studyUnitCode, reStudyCnt);
			// The book check date is kept only when the existing row has a non-empty one.
			// Otherwise only crud is appended.
			if(bookCheckDt != null && bookCheckDt.length() > 0) {
				sColumns += "," + "book_check_dt";
				sValues += "," + DatabaseUtils.sqlEscapeString(bookCheckDt);
				sColumns += "," + crud_string;
				sValues += "," + DatabaseUtils.sqlEscapeString(crudValue);
				query = String.format("INSERT OR REPLACE INTO %s (%s) values(%s)", tableName, sColumns, sValues);
				return query;
			} 
		}
		sColumns += "," + crud_string;
		sValues += "," + DatabaseUtils.sqlEscapeString(crudValue);
		query = String.format("INSERT OR REPLACE INTO %s (%s) values(%s)", tableName, sColumns, sValues);
		return query;
	}
	
	private String getStudyResultCRUD(String customerNo, String productNo, String studyUnitCode, String reStudyCnt) {	
		String crudValue = "";
		String query = String.format("select crud from sbm_study_result where customer_no = %s and product_no = %s and study_unit_code = %s and re_study_cnt = %s", customerNo, productNo, studyUnitCode, reStudyCnt);
		Cursor cursor = null;
		
		try
		{
			cursor = mDb.rawQuery(query, null);
			if(cursor != null && cursor.moveToFirst())
			{
				// When several rows match, the last row's value wins.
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
	
	private String getStudyResultBookCheckDt(String customerNo, String productNo, String studyUnitCode, String reStudyCnt) {
		String bookCheckDt = ""; 
		String query = String.format("select book_check_dt from sbm_study_result where customer_no = %s and product_no = %s and study_unit_code = %s and re_study_cnt = %s", customerNo, productNo, studyUnitCode, reStudyCnt);
		Cursor cursor = null;
		
		try
		{
			cursor = mDb.rawQuery(query, null);
			if(cursor != null && cursor.moveToFirst())
			{
				// When several rows match, the last row's value wins.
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
						// Null columns are returned as "" so callers never see null values.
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
	
	public ArrayList<ArrayList<DatabaseDefine.ColValue>> selectSyncStudyResult(String tableName)
	{
		// Only rows flagged 'C' or 'R' are returned for syncing.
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
	
	public void deleteOldStudyPlan(int customerNo) {
		
		// studyplanymd is compared as a 'YYYY-MM-DD' string. SUBSTR 1..10 cuts the time off
		// DATETIME, so rows dated more than 180 days ago are removed for this mcode.
		String query = String.format("DELETE FROM tb_studyplan WHERE studyplanymd < "
				+ "SUBSTR(DATETIME('NOW', '-180 day'), 1 , 10) AND mcode = %d", customerNo);

		try{
			execSQL(query);
		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG, "deleteOldStudyPlan Error : " + e);
		}
	}
	
	public void deleteRecentStudyPlan(int customerNo) {
		
		// This removes plan rows from 30 days ago onward for this mcode, including any dated in
		// the future.
		String query = String.format("DELETE FROM tb_studyplan WHERE studyplanymd >= "
				+ "SUBSTR(DATETIME('NOW', '-30 day'), 1 , 10) AND mcode = %d", customerNo);

		try{
			execSQL(query);
		}catch(Exception e){
			e.printStackTrace();

			Log.e(TAG, "deleteRecentStudyPlan Error : " + e);
		}
	}
	
	public String selectLastUpdateDt(String tableName) {
		// IFNULL turns an empty table into '' rather than null.
		String query = String.format("SELECT IFNULL(MAX(last_update_dt), '') FROM %s", tableName);
		
		if(tableName.equals("sbm_study_result")) {
			// For study results only finished ('SFN') rows of the current customer count toward
			// the last update time.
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
					
					// Rows with is_used other than 1 are dropped; the rest keep page_order order.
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
		// The statements run in order, and a failure stops the remaining deletes, leaving later
		// tables untouched.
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
				// A failure is logged under the deleteCustomer label.
				execSQL(String.format(query, customerNo));
			}catch(Exception e){
				e.printStackTrace();
				Log.e(TAG, "deleteCustomer Error : " + e);
				break;
			}
		}
	}

	public void deleteStudyResult(int customerNo) {		
		String[] queries = new String[]{
			"DELETE FROM sbm_study_result WHERE customer_no = %d",
			"DELETE FROM sbm_study_word_detail WHERE customer_no = %d",
			"DELETE FROM sbm_study_sentence_detail WHERE customer_no = %d"
		};
		
		for(String query : queries)
		{
			try{
				// A failure stops the remaining deletes for this customer.
				execSQL(String.format(query, customerNo));
			}catch(Exception e){
				e.printStackTrace();
				Log.e(TAG, "deleteStudyResult Error : " + e);
				break;
			}
		}	
	}
}
