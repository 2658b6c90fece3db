/*
 * Keeps the screen awake and dims it while mirroring, then puts the user's settings back.
 * setScreenWakeLock holds one full wake lock until it is switched off. adjustScreenBrightness
 * saves brightness and mode on its first enable, forces manual mode at level 2, and restores both
 * on disable. Every brightness change is written to system settings and also passed to
 * AdjustLightActivity as a 0..1 fraction.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.cydalin.mobilego.AdjustLightActivity;
import com.cydalin.mobilego.daemon.target.ITargetAction;

public class MirrorManager implements ITargetAction.IMirrorAction {
    private static final String TAG = "MobileGoMirror";
    private PowerManager.WakeLock mWakeLock;
	/**
	 * Set by the first enable and cleared by disable; it guards the saved values so repeated
	 * enables keep the user's original settings.
	 */
	private boolean mBrightnessAdjust = false;
	private int mOldBrightnessMode = 0;
	private int mOldBrightness = 0;
	private Context mContext = null;
    public MirrorManager(Context ctx) {
    	mContext = ctx;
    }
    
    /**
     * 保持屏幕长亮
     */
    @Override
    public void setScreenWakeLock(boolean lock) {
        if(lock){
            Log.v(TAG, "MirrorManager.setScreenWakeLock:enable screen wake lock");
            // Only one lock exists while mWakeLock is set, so repeated enables do not stack; it
            // has no timeout and stays held until a disable call.
            if(mWakeLock == null){
                PowerManager pm =  (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MobileGoMirror_screen_wake_lock");
            	if(!wakeLock.isHeld())
                {
                	Log.v(TAG, "MirrorManager.setScreenWakeLock:acquire");
                    wakeLock.acquire(); 
                }
            	mWakeLock = wakeLock;
            }  
        }else{
            // A disable with no prior enable, or a second disable in a row, does nothing.
            if(mWakeLock != null && mWakeLock.isHeld()){
               Log.v(TAG, "MirrorManager.setScreenWakeLock:release");
               mWakeLock.release();
               mWakeLock = null;
            }
        }
    }

	@Override
	public void adjustScreenBrightness(boolean enable) {
		
		if (enable) {
			// Only the first enable saves the user's settings; a second one would save the dimmed ones.
			if (!mBrightnessAdjust)
				mOldBrightnessMode = Settings.System.getInt(mContext.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
			// Manual mode is forced so the dim level written next is the one the screen uses.
			if(mOldBrightnessMode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
				Settings.System.putInt(mContext.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}
			
			if (!mBrightnessAdjust)
				mOldBrightness = getScreenBrightness();
			// 2 is on the 0 to 255 scale of SCREEN_BRIGHTNESS, near the dimmest level.
			setScreenBrightness(2);
			mBrightnessAdjust = true;

		} else {
			if(mBrightnessAdjust) {
				setScreenBrightness(mOldBrightness);
				// Automatic mode is re-enabled only if it was the saved mode.
				if(mOldBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
					Settings.System.putInt(mContext.getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
				}
				mBrightnessAdjust = false;
			}
		}
	}

	private int getScreenBrightness() {
		int nowBrightnessValue = 0;
		ContentResolver resolver = mContext.getContentResolver();
		try {
			nowBrightnessValue = android.provider.Settings.System.getInt(
					resolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nowBrightnessValue;
	}

	private void setScreenBrightness(int value) {
		Uri uri = android.provider.Settings.System
		.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		ContentResolver resolver = mContext.getContentResolver();
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS,
				value);
		// Observers of the setting are notified, then AdjustLightActivity is started; NEW_TASK is
		// needed because the context need not be an activity.
		resolver.notifyChange(uri, null);
		try {
			Intent intent = new Intent();
			intent.setClass(mContext, AdjustLightActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle b = new Bundle();
			// The level becomes a fraction: 2 gives about 0.0078, 255 gives 1.0.
			b.putFloat("brightness", value / 255f);
			intent.putExtras(b);
			Log.v(TAG, "MirrorManager.setScreenBrightness = "+value);
			mContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
