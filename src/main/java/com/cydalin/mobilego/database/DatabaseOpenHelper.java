/*
 * Creates and upgrades the appinfo.db SQLite schema: five package lists sharing the same columns
 * (package name, app name, size, system flag) and a table of received file paths with a click
 * flag. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is
 * below VERSION.
 */
package com.cydalin.mobilego.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    private static final String DBNAME = "appinfo.db";
    /**
     * onUpgrade has cases only for old versions 0 to 3, so a database already above version 3 gets
     * no schema change when this is raised.
     */
    private static final int VERSION = 4;

    public DatabaseOpenHelper(Context context) {
        super(context, DBNAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS app_white_list (_id integer primary key autoincrement, pn text, app_name text, app_size INTEGER, is_system INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS app_game (_id integer primary key autoincrement, pn text, app_name text, app_size INTEGER,is_system INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS app_black_list (_id integer primary key autoincrement, pn text, app_name text, app_size INTEGER,is_system INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS app_user (_id integer primary key autoincrement, pn text, app_name text, app_size INTEGER,is_system INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS app_advanced (_id integer primary key autoincrement, pn text, app_name text, app_size INTEGER,is_system INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS file_received_data (_id integer primary key autoincrement, path text,isclick INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases 0 through 2 fall through to one branch that drops every table and rebuilds it,
        // losing stored lists. From version 3, only the received-files table is added, so existing
        // lists survive. For example, an upgrade from 2 to 4 empties all tables, while 3 to 4
        // keeps them.
        switch (oldVersion){
            case 0:
            case 1:
            case 2:
                db.execSQL("DROP TABLE IF EXISTS app_white_list");
                db.execSQL("DROP TABLE IF EXISTS app_game");
                db.execSQL("DROP TABLE IF EXISTS app_black_list");
                db.execSQL("DROP TABLE IF EXISTS app_user");
                db.execSQL("DROP TABLE IF EXISTS app_advanced");
                db.execSQL("DROP TABLE IF EXISTS file_received_data");
                onCreate(db);
                break;
            case 3:
                db.execSQL("CREATE TABLE IF NOT EXISTS file_received_data (_id integer primary key autoincrement, path text,isclick INTEGER)");
                break;
        }
    }

}
