/*
 * Static logging wrappers that use one fixed tag for every message and prefix each message with
 * the local time from getCurrentTime.
 */
package com.cydalin.mobilego.daemon.util;

import android.text.format.Time;
import android.util.Log;

public class TLog{
    private static final String TAG = "MobileGo";

    public static void i(String s){
        Log.i(TAG, getCurrentTime() + " " + s);
    }

    public static void d(String s){
        log(Log.DEBUG, getCurrentTime() + " " + s);
    }
    
    public static void v(String s){
        Log.v(TAG, getCurrentTime() + " " + s);
    }
    
    public static void e(String s){
        Log.e(TAG, getCurrentTime() + " " + s);
    }
    public static void w(String s){
        Log.w(TAG, getCurrentTime() + " " + s);
    }
    
    /**
     * Appends the exception's simple class name and message after a colon, e.g.
     * "read:IOException-<message>".
     */
    public static void e(String s,Exception e){
        log(Log.ERROR, getCurrentTime() + " " + s + ":" + e.getClass().getSimpleName() + "-" + e.getMessage());
    }

    // every level is written at debug level
    private static void log(int level, String s){
        Log.d(TAG, getCurrentTime() + " " + s);
    }

    /**
     * Time counts months from zero, hence the +1; the date parts are unpadded while the time is
     * zero-padded, so 9:05:03 becomes "09:05:03".
     */
    private static String getCurrentTime(){
        Time t = new Time();
        t.setToNow();
        return String.format("%d:%d:%d %02d:%02d:%02d ", t.year, t.month + 1, t.monthDay, t.hour, t.minute, t.second);
    }
}
