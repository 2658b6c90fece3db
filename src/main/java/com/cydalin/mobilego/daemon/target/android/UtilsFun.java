/*
 * Keeps a process-wide Context and, on request, wakes the screen from a background thread. If the
 * screen is off, the thread plays the default notification tone, then holds a full wake lock that
 * turns the display on for 20 seconds before releasing it. setContext must be called first;
 * without it the thread exits silently.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;

public class UtilsFun {
	/**
	 * Read inside the thread when it runs, so a setContext call after setScreenOn but before the
	 * thread starts is still seen.
	 */
	static Context context;
	public static void setContext(Context context){
		UtilsFun.context = context;
	}
    public static void  setScreenOn(){

            Runnable runnable=new Runnable(){
            public void run(){
                try{


                    if (context==null) return;

                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if(!pm.isScreenOn()){
                        Uri uri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(context, uri);
                        r.play();
                    }


                    @SuppressWarnings("deprecation")
                    PowerManager.WakeLock wakeLock = pm.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP,"screen on");
                    wakeLock.acquire();
                    Thread.sleep(20 * 1000);
                    wakeLock.release();
                }catch (Exception e){
                e.printStackTrace();
                }

            }
        };
        // A new thread per call keeps the 20-second sleep off the caller's thread.
        new Thread(runnable).start();



    }

}
