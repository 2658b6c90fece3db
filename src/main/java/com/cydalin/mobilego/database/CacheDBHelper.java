/*
 * Reads cached cleanup entries from a cache1 table for a list of installed packages and returns
 * them as CacheInfo objects along with their file paths. Both query methods turn each package name
 * into a hashed key with MD5Util.MD5Pck and keep a map from hash to name. They put the quoted keys
 * into an SQL IN list, then map each returned row's stored key back to the readable package name.
 * getAllData reads through the shared CacheDatabaseOpenHelper, while getAllDataByFile opens a
 * database file by path and can pick localized item names.
 */
package com.cydalin.mobilego.database;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cydalin.mobilego.daemon.util.MD5Util;
import com.cydalin.mobilego.daemon.util.TLog;
import com.cydalin.mobilego.process.bean.CacheInfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CacheDBHelper {

    private Context context;
    private CacheDatabaseOpenHelper dbHelper;
    /**
     * Set on the first getInstance call and never reset, so the context passed first is the one
     * used for every later call.
     */
    private static CacheDBHelper instance;

    private CacheDBHelper() {
    }

    private CacheDBHelper(Context context) {
        this.context = context;
        this.dbHelper = new CacheDatabaseOpenHelper(context);
    }

    /**
     * 获取实例
     */
    public static CacheDBHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new CacheDBHelper(ctx);
        }
        return instance;
    }

    /**
     * Returns a map with key "path" holding each row's file path and key "cache" holding the
     * matching CacheInfo at the same index, so the two lists stay parallel. If anything in the
     * query fails, the exception is printed and the map comes back without those keys.
     */
    public HashMap<String, List<Object>> getAllData(List<PackageInfo> packageInfos){
        HashMap<String,String> names=new HashMap<String, String>();
        HashMap<String, List<Object>> datas = new HashMap<String, List<Object>>();
        List<Object> caches = new ArrayList<Object>();
        List<Object> paths=new ArrayList<Object>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        StringBuilder builder=new StringBuilder();
        for (PackageInfo app:packageInfos){
            // The table stores hashed names, so each name is hashed and the map records which real
            // name produced each hash for the reverse lookup while reading rows.
            String pkg=MD5Util.MD5Pck(app.packageName);
            names.put(pkg,app.packageName);
            builder.append("'"+pkg+"',");
        }
        try {
            db = dbHelper.getReadableDatabase();
            // substring drops the trailing comma: for packages a and b hashed to h1 and h2 the
            // builder holds 'h1','h2', and the IN list becomes 'h1','h2'. With an empty package
            // list the end index is -1, substring throws, and the catch leaves the map empty.
            String sql = String.format("select * from cache1 where pkgname in (%s)", builder.substring(0,builder.length()-1));
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                CacheInfo cit = new CacheInfo();
                // Stores the readable package name, not the hash read from the row.
                cit.setPkgname(names.get(cursor.getString(cursor.getColumnIndex("pkgname"))));
                cit.setSrsid(cursor.getString(cursor.getColumnIndex("srsid")));
                cit.setItemname(cursor.getString(cursor
                        .getColumnIndex("itemname")));
                cit.setIsdeletedir(cursor.getString(cursor
                        .getColumnIndex("isdeletedir")));
                cit.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
                cit.setContenttype(cursor.getInt(cursor
                        .getColumnIndex("contenttype")));
                cit.setAlertinfo(cursor.getString(cursor
                        .getColumnIndex("alertinfo")));
                cit.setFilepath(cursor.getString(cursor
                        .getColumnIndex("filepath")));
                cit.setItemid(cursor.getInt(cursor.getColumnIndex("itemid")));
                paths.add(cit.getFilepath());
                caches.add(cit);
               TLog.d("p="+cit.getPkgname()+"   p1="+cursor.getString(cursor.getColumnIndex("pkgname")));
            }
            datas.put("path",paths);
            datas.put("cache", caches);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                // The helper's database is closed after every call; the next call reopens it
                // through getReadableDatabase.
                db.close();
            }
        }

        return datas;
    }

    /**
     * Same result shape as getAllData, but read from the database file at path and filtered by
     * content type: type 0 keeps rows with contenttype 0, and any other type keeps rows with
     * non-zero contenttype. desc and alertinfo are not read, and itemid is -1 for every entry.
     */
    public HashMap<String, List<Object>> getAllDataByFile(List<PackageInfo> packageInfos,String path,int type){
        HashMap<String,String> names=new HashMap<String, String>();
        HashMap<String, List<Object>> datas = new HashMap<String, List<Object>>();
        // Opened before the try block, so a failure to open the file reaches the caller instead of
        // being caught.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        List<Object> caches = new ArrayList<Object>();
        List<Object> paths=new ArrayList<Object>();
        Cursor cursor = null;
        StringBuilder builder=new StringBuilder();
        for (PackageInfo app:packageInfos){
            String pkgmd5=MD5Util.MD5Pck(app.packageName);
            names.put(pkgmd5,app.packageName);
            builder.append("'"+pkgmd5+"',");
        }
        try {
            if(type == 0){
                String sql = String.format("select * from cache1 where pkgname in (%s) AND contenttype=0", builder.substring(0,builder.length()-1));
                cursor = db.rawQuery(sql, null);
            }else {
                String sql = String.format("select * from cache1 where pkgname in (%s) AND contenttype!=0", builder.substring(0,builder.length()-1));
                cursor = db.rawQuery(sql, null);
            }
            while (cursor.moveToNext()) {
                CacheInfo cit = new CacheInfo();
                cit.setPkgname(names.get(cursor.getString(cursor.getColumnIndex("pkgname"))));
                String srsid=cursor.getString(cursor.getColumnIndex("srsid"));
                cit.setSrsid(srsid);
                // When the device language ends in zh, the item name comes from cache1_itemname by
                // the row's srsid. If no such row exists, the item name stays unset rather than
                // falling back to the itemname column.
                if(context.getResources().getConfiguration().locale.getLanguage().endsWith("zh")){
                    Cursor cu=db.rawQuery(String.format("select value from cache1_itemname where id=%s",srsid),null);
                    if(cu.getCount()>0){
                        cu.moveToFirst();
                        String str=cu.getString(cu.getColumnIndex("value"));
                        cit.setItemname(str);
                    }
                    cu.close();
                }else
                cit.setItemname(cursor.getString(cursor
                        .getColumnIndex("itemname")));
                cit.setIsdeletedir(cursor.getString(cursor
                        .getColumnIndex("isdeletedir")));
                cit.setContenttype(cursor.getInt(cursor
                        .getColumnIndex("contenttype")));
                cit.setFilepath(cursor.getString(cursor
                        .getColumnIndex("filepath")));
                cit.setItemid(-1);
                paths.add(cit.getFilepath());
                caches.add(cit);
                TLog.d("p="+cit.getPkgname()+"   p1="+cursor.getString(cursor.getColumnIndex("pkgname")));
            }
            datas.put("path",paths);
            datas.put("cache", caches);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return datas;
    }

    /**
     * Returns the hex MD5 of the name followed by a fixed suffix. BigInteger with signum 1 treats
     * the digest as positive, and toString(16) drops leading zero digits, so a digest starting
     * with byte 0x0A gives a 31-character string. Returns null only if MD5 is unavailable.
     */
    public String getPackageName(String pck){
        try {
            MessageDigest m= MessageDigest.getInstance("MD5");
            m.update((pck+"ijinshan").getBytes());
            String pkg=new BigInteger(1, m.digest()).toString(16);
            Log.d("MainActivity", "pkg="+pkg+"   pck="+pck);
            return pkg;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

}
