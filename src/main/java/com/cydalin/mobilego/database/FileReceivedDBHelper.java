/*
 * Keeps a record of received file paths and whether each has been clicked, in the
 * file_received_data table of appinfo.db through DatabaseOpenHelper. insertData adds a path with
 * the click flag cleared unless isExistData already finds it, updateData sets the flag, and
 * deleteData and clearData remove rows. getAllData lists records newest first as FileReceivedInfo
 * objects, drops rows whose files no longer exist, and attaches audio or video thumbnails. On
 * success each database method closes the database before returning, so no connection is held
 * between calls.
 */
package com.cydalin.mobilego.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.cydalin.mobilego.daemon.target.android.MediaThumbnail;
import com.cydalin.mobilego.daemon.util.MediaFileUtil;
import com.cydalin.mobilego.process.bean.FileReceivedInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileReceivedDBHelper {
	private static final String TABLE_NAME = "file_received_data";

	private Context context;
	private DatabaseOpenHelper dbHelper;
	private static FileReceivedDBHelper instance;
	/**
	 * Thumbnail source used by creatMediaThumb.
	 */
	MediaThumbnail media;
	private FileReceivedDBHelper() {
	}

	private FileReceivedDBHelper(Context context) {
		this.context = context;
		this.dbHelper = new DatabaseOpenHelper(context);
		media = new MediaThumbnail(context);
	}

	/**
	 * 获取实例
	 */
	public static FileReceivedDBHelper getInstance(Context ctx) {
		// The first caller's context is kept for all later calls.
		if (instance == null) {
			instance = new FileReceivedDBHelper(ctx);
		}
		return instance;
	}
    
	/**
	 * Returns records in descending _id order, so the most recently inserted path comes first. A
	 * row whose file is missing is skipped and its row removed afterwards; on a query error the
	 * records gathered so far are returned.
	 */
	public List<FileReceivedInfo> getAllData(){
		FileReceivedInfo fri = null ;
		boolean isclick = false;
		List<FileReceivedInfo> frilist = new ArrayList<FileReceivedInfo>();
		// Missing paths are collected rather than deleted inside the loop, because deleteData
		// closes the database that the open cursor is reading from.
		List<String> gone = new ArrayList<String>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			String sql = String.format("select * from %s order by _id desc", TABLE_NAME);
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				fri = new FileReceivedInfo();
				String fullname = cursor.getString(cursor.getColumnIndex("path")) ;
				File file = new File(fullname) ;
				if(!file.exists()){
					gone.add(fullname) ;
					continue;
				}
				// Any non-zero isclick value counts as clicked.
				if(cursor.getInt(cursor.getColumnIndex("isclick"))==0){
					isclick = false ;
				}else{
					isclick = true ;
				}
				fri.setFile(file) ;
				fri.setClick(isclick) ;
				creatMediaThumb(fri) ;
				frilist.add(fri);
			}
	        
		} catch (Exception e){
			e.printStackTrace() ;
		}finally{
			if(cursor != null){
				cursor.close();
			}
			if (db != null){
				db.close() ;
			}
		}
		// rows of files that are gone are deleted once the cursor is closed
		for (String path : gone) {
			deleteData(path) ;
		}
		return frilist;
	}
	
	/**
	 * Marks every row with this path as clicked by setting isclick to 1. The count of updated rows
	 * is not checked, so an unknown path still returns true; false means a SQLException was
	 * raised.
	 */
	public boolean updateData(String file){
		boolean result = true ;
		SQLiteDatabase db = null ;
		try{
			ContentValues values = new ContentValues() ;
			values.put("path", file) ;
			values.put("isclick", 1) ;
			db = dbHelper.getWritableDatabase() ;
			db.update(TABLE_NAME, values, "path =?", new String[]{file}) ;
		}catch(SQLException e){
			e.printStackTrace() ;
			result = false ;
		}finally{
			if(db != null){
				db.close() ;
			}
		}
		return result ;
	}
	
	/**
	 * Skips the insert and returns true when the path is already recorded, so repeated calls leave
	 * one row; a new row starts unclicked.
	 */
	public boolean insertData(String fullname){
		boolean result = true ;
		if(isExistData(fullname) == true){
			return result;
		} 
		SQLiteDatabase db = null ;
		try{
			ContentValues values = new ContentValues() ;
			values.put("path", fullname) ;
			values.put("isclick", 0) ;
			db = dbHelper.getWritableDatabase() ;
			db.insert(TABLE_NAME, null, values) ;
		}catch(SQLException e){
			e.printStackTrace() ;
			result = false ;
		}finally{
			if(db != null){
				db.close() ;
			}
		}
		return result;
	}
	
	/**
	 * Removes all rows for the path using a bound parameter; true means the statement ran, even
	 * when no row matched.
	 */
	public boolean deleteData(String path){
		boolean result = false ;
		try{
			SQLiteDatabase db = dbHelper.getWritableDatabase() ;
			String sql = String.format("delete from %s where path=?", TABLE_NAME) ;
			db.execSQL(sql, new Object[]{path}) ;
			db.close();
			result = true ;
		}catch(SQLException e){
			e.printStackTrace() ;
		}
		return result ;
	}
	
	/**
	 * Empties the table but keeps its schema; true once the statement ran.
	 */
	public boolean clearData(){
		boolean result = false ;
		try{
			SQLiteDatabase db = dbHelper.getWritableDatabase() ;
			String sql = String.format("delete from %s", TABLE_NAME) ;
			db.execSQL(sql) ;
			db.close();
			result = true ;
		}catch(SQLException e){
			e.printStackTrace() ;
		}
		return result ;
	}
	/**
	 * Synchronized on this instance; true when at least one row has this path. Any exception, not
	 * only SQL errors, yields false.
	 */
	public synchronized boolean isExistData(String fullname){
		boolean result = false ;
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int count = 0 ;
		try {
			db = dbHelper.getReadableDatabase();
			String sql = String.format("select * from %s where path=?", TABLE_NAME);
			cursor = db.rawQuery(sql, new String[]{fullname});
			count = cursor.getCount() ;
			if(count > 0){
				 result = true ;
			}
		} catch (Exception e){
			e.printStackTrace() ;
		}finally{
			if(cursor != null){
				cursor.close() ;
			}
			if(db != null){
				db.close() ;
			}
		}
		 
		return result ;
	}
	
	/**
	 * Sets a bitmap only for paths that MediaFileUtil classes as audio or video; other files get
	 * no bitmap. Errors are printed and swallowed, so one bad file does not stop the list built by
	 * getAllData.
	 */
	public void creatMediaThumb(FileReceivedInfo fileInfo) {
		try {
			String path = fileInfo.getFile().getAbsolutePath();
			if (MediaFileUtil.isAudioFileType(path)) {
				Bitmap bitmap = media.getAudioThumbnail(path) ;
				fileInfo.setBitmap(bitmap);
			} else if (MediaFileUtil.isVideoFileType(path)) {
				Bitmap bitmap = media.getVideoThumbnail(path) ;
				fileInfo.setBitmap(bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
