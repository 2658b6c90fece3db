/*
 * Stores package lists in five tables, selected by an int type code that getDBName maps to a table
 * name. Each method opens a connection from DatabaseOpenHelper, runs one statement and closes the
 * connection again. The list reads also prune the table: packages that AppManager reports as not
 * installed are collected and then removed through deleteData after the cursor and database are
 * closed. One shared instance is handed out by getInstance.
 */
package com.cydalin.mobilego.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.cydalin.mobilego.daemon.util.TLog;
import com.cydalin.mobilego.process.bean.ProcessInfo;
import com.cydalin.mobilego.process.logic.AppManager;
import com.cydalin.mobilego.process.logic.ProcessManager;

import java.util.ArrayList;
import java.util.List;

public class AppDBHelper {

	private static String TYPE = "type";
	
	/**
	 * Not initialised, so it holds the int default 0, and type 0 selects the game table.
	 */
	public static int GAME_DB;
	public static int WHITE_APP_DB = 1;
	public static int BLACK_APP_DB = 2;
	public static int USER_APP_DB = 3;
	public static int ADVANCED_APP_DB = 4;
	
	private static String GAME_DB_NAME = "app_game";
	private static String WHITE_APP_DB_NAME = "app_white_list";
	private static String BLACK_DB_NAME = "app_black_list";
	private static String USER_APP_DB_NAME = "app_user";
	private static String ADVANCED_APP_DB_NAME = "app_advanced";
	
	
	private static String APP_NAME = "app_name";
	private static String APP_SIZE = "app_size";
	private static String PN = "pn";
	
	private static String IS_SYSTEM = "is_system";
	
	private DatabaseOpenHelper dbHelper;
	private AppManager am;
	private Context context;
	/**
	 * Any type outside the five codes gives null, so the formatted SQL then names a table called
	 * null.
	 */
	public String getDBName(int type){
		if(type == GAME_DB) return GAME_DB_NAME;
		if(type == WHITE_APP_DB) return WHITE_APP_DB_NAME;
		if(type == BLACK_APP_DB) return BLACK_DB_NAME;
		if(type == USER_APP_DB) return USER_APP_DB_NAME;
		if(type == ADVANCED_APP_DB) return ADVANCED_APP_DB_NAME;
		return null;
	}
	public AppDBHelper(Context ctx){
		this.context = ctx;
		am = AppManager.getInstance(this.context);
		dbHelper = new DatabaseOpenHelper(ctx);
	}
	
	private static AppDBHelper instance;
	/**
	 * Creates the instance lazily without synchronisation; once it exists, the ctx argument of
	 * later calls is ignored.
	 */
	public static AppDBHelper getInstance(Context ctx){
		if(instance == null){
			instance = new AppDBHelper(ctx);
		}
		return instance;
	}
	
	/**
	 * Rows whose package is null or no longer installed are deleted after all rows are read. Kept
	 * entries are rebuilt from ProcessManager, not from the stored columns.
	 */
	public List<ProcessInfo> getAllData(int type){
		List<ProcessInfo> list = new ArrayList<ProcessInfo>();
		List<String> gone = new ArrayList<String>();
		
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
			// The table name is formatted into the SQL because table names cannot be bound as
			// parameters; getDBName is its only source.
			cursor = db.rawQuery(String.format("select * from %s",getDBName(type)), null);
			while (cursor.moveToNext()) {
				ProcessInfo info = new ProcessInfo();
				info.setPackageName(cursor.getString(cursor.getColumnIndex(PN)));
				// Rows to remove are only collected here, because deleteData opens and closes its
				// own connection and must not run while this cursor is open.
				if(info.getPackageName() == null || !am.isInstall(info.getPackageName())){
					gone.add(info.getPackageName());
				}else{
					list.add(ProcessManager.getInstance(this.context).getSingleProcessInfos(info.getPackageName()));
				}				
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			if(cursor != null){
				cursor.close();
			}
			if(db != null){
				db.close();
			}						
		}		
		// Runs after the read connection is closed, so every deleteData call uses a fresh writable
		// connection.
		for (String pn : gone) {
			this.deleteData(pn, type);
		}
		
		return list;
	}
	
	public List<String> getAllPackageName(int type){
		List<String> list = new ArrayList<String>();		
		List<String> gone = new ArrayList<String>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(String.format("select pn from %s",getDBName(type)), null);
			while (cursor.moveToNext()) {
				String pn = cursor.getString(cursor.getColumnIndex(PN));
				TLog.v("是否已安装--->"+am.isInstall(pn));
				if(am.isInstall(pn)){
					list.add(pn);
				}else{
					gone.add(pn);
				}				
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			if(cursor != null){
				cursor.close();
			}
			if(db != null){
				db.close();
			}						
		}		
		for (String pn : gone) {
			this.deleteData(pn, type);
		}
		return list;
	}
	
	/**
	 * Counts raw rows without the install check, so stale packages are included; any error gives
	 * 0.
	 */
	public int getAllCount(int type){
		Cursor cursor = null;
		SQLiteDatabase db = null;
		int count = 0;
		try {
			db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(String.format("select pn from %s",getDBName(type)), null);
			count = cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(cursor != null)
				cursor.close();
			if(db != null)
				db.close();
		}
		return count;
	}
	
	public synchronized boolean isExistData(String pn, int type){
		boolean isExist = false;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
			// pn is bound as a parameter, and String.valueOf turns a null pn into the text null.
			cursor = db.rawQuery(String.format("select * from %s where pn=?",getDBName(type)), new String[]{String.valueOf(pn)});
			if(cursor.getCount()>0) isExist = true;			
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			if(cursor != null){
				cursor.close();
			}
			if(db != null){
				db.close();
			}						
		}
		return isExist;
	}
	
	/**
	 * Returns an empty ProcessInfo when no row matches; if several rows match, the last one read
	 * sets the fields.
	 */
	public synchronized ProcessInfo getSingleData(String pn, int type){
		ProcessInfo info = new ProcessInfo();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(String.format("select * from %s where pn=?",getDBName(type)), new String[]{String.valueOf(pn)});
			while (cursor.moveToNext()) {
				String appName = cursor.getString(cursor.getColumnIndex(APP_NAME));
				String appSize = cursor.getString(cursor.getColumnIndex(APP_SIZE));
				info.setPackageName(pn);
				info.setAppName(appName);
				info.setCodesize(appSize);
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			if(cursor != null){
				cursor.close();
			}
			if(db != null){
				db.close();
			}						
		}
		return info;
	}
	
	public boolean insertData(ProcessInfo info, int type){
		boolean flag = true;
		SQLiteDatabase db_w = null;
		try {
			// Skips the insert and reports success when the package is already stored, so repeated
			// calls add no duplicate rows for a non-null package.
			if(info.getPackageName() != null && isExistData(info.getPackageName(), type)){
				return true;
			}
			ContentValues cv = new ContentValues();
			cv.put(PN, info.getPackageName());
			cv.put(APP_NAME, info.getAppName());
			cv.put(APP_SIZE, info.getCodesize());
			// The app type value is stored in the is_system column.
			cv.put(IS_SYSTEM, info.getAppType());
			db_w = dbHelper.getWritableDatabase();
			// The return value of insert is not checked, so flag becomes false only when a
			// SQLException reaches this method.
			db_w.insert(getDBName(type), null, cv);
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
		} finally {
			if(db_w != null)
				db_w.close();
		}
		return flag;
	}
	
	/**
	 * Returns true once the statement runs, even when no row matched pn.
	 */
	public boolean deleteData(String pn, int type){
		SQLiteDatabase db = null;
		boolean re = false;
		try {
			db = dbHelper.getWritableDatabase();
			String sql = String.format("delete from %s where pn=?", getDBName(type));
			db.execSQL(sql, new Object[]{String.valueOf(pn)});
			db.close();
			re = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return re;
	}
	
	/**
	 * Removes every row of the table for type, and returns true once the statement has run.
	 */
	public boolean clearData(int type){
		SQLiteDatabase db = null;
		boolean re = false;
		try {
			db = dbHelper.getWritableDatabase();
			String sql = String.format("delete from %s", getDBName(type));
			db.execSQL(sql);
			db.close();
			re = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return re;
	}
}
