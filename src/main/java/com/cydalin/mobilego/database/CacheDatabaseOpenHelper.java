package com.cydalin.mobilego.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns cache.db, the cache rules CacheDBHelper reads. cache1 holds one rule per row: pkgname is
 * MD5Util.MD5Pck of the package and filepath the MD5Util.MD5Path form of the folder (segments
 * joined by "+"); cache1_itemname holds the localized item names by srsid. The tables ship empty.
 */
public class CacheDatabaseOpenHelper extends SQLiteOpenHelper {

    private static final String DBNAME = "cache.db";
    private static final int VERSION = 1;

    public CacheDatabaseOpenHelper(Context context) {
        super(context, DBNAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS cache1 (_id integer primary key autoincrement, pkgname text, srsid text, itemname text, isdeletedir text, desc text, contenttype INTEGER, alertinfo text, filepath text, itemid INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS cache1_itemname (id INTEGER, value text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
