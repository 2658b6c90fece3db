/*
 * Gathers a snapshot of device facts into a TDeviceInfo: build constants, system properties,
 * telephony identifiers, CPU and memory figures, screen size, locale, battery state, root status,
 * the first com.google account and an id from the gservices provider. getDeviceInfo drives
 * everything. getCpuInfo, getMemTotal and getMemFree each run cat on a /proc file through
 * runExecute and scan the text it prints. Battery data arrives through a receiver that is
 * registered only for the duration of the call; it writes the batteryLevel and mBatteryStatus
 * fields, which getDeviceInfo polls and then copies, so these two fields are shared by every call
 * on the instance.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.cydalin.mobilego.daemon.cmd.rootMgr;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;
import com.cydalin.mobilego.daemon.util.TLog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceInfoManager implements ITargetAction.IDeviceInfoAction {
    final String TAG = DeviceInfoManager.class.getSimpleName();

	private Context context;
	
	public DeviceInfoManager(Context context) {
		this.context = context;
	}

	/**
	 * Queries the gservices provider with android_id as the selection argument, then converts the
	 * second column of the first row from a decimal string to uppercase hex: 1234567890 becomes
	 * 499602D2. Any failure, including a missing provider or a non-numeric value, leaves the
	 * result null.
	 */
	private String getDeviceId()  {
    	Cursor c = null;
    	String id = null;
    	
        try {
	        final String SERVICES_AUTHORITY = "com.google.android.gsf.gservices";
	        final String ANDROID_ID_TO_REGISTER_KEY = "android_id";
	        final Uri URI = Uri.parse("content://" + SERVICES_AUTHORITY);
	
	
	        String[] params = {
	            ANDROID_ID_TO_REGISTER_KEY
	        };
	        c = context.getContentResolver().query(URI, null, null, params, null);
	        if (c != null && c.moveToFirst() && c.getColumnCount() >= 2) {
	        	id = Long.toHexString(Long.parseLong(c.getString(1))).toUpperCase();
	        }

        } catch  (Exception ex) {
            TLog.e("getDeviceId Exception :" + ex.toString());
        }
        
        // The cursor is closed outside the try, so it is released even when parsing throws.
        if (c != null) {
        	c.close();
        }

        return id;
    }
    
    /**
     * Returns the name of the first account whose type equals com.google, ignoring case, or an
     * empty string when there is none or the lookup throws.
     */
    private String getGoogleAccount() {
    	String account = "";
    	
    	try {
	    	AccountManager accountManager = AccountManager.get(context);
	    	Account[] arrayAccount = accountManager.getAccounts();
	    	if (arrayAccount.length <= 0)
	    		TLog.e("getGoogleAccount, account list is empty");
	    	
	    	for (Account item : arrayAccount) {
	    		TLog.e("account: " + item.name);
				if (item.type.equalsIgnoreCase("com.google")) {
					account = item.name;
					break;
				}
			}	  	
    	} catch (Exception ex) {
    		TLog.e("getGoogleAccount Exception :" + ex.toString());
    	}
    	return account;
    }

	public ITarget.TDeviceInfo getDeviceInfo() {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
  
		ITarget.TDeviceInfo target = new ITarget.TDeviceInfo();
		// 制造商
        target.manufacturer = android.os.Build.MANUFACTURER;

		// Phone型号
        target.model = android.os.Build.MODEL;

		// 品牌
        target.brand = android.os.Build.BRAND;
	    
		// BootLoader版本
	    target.bootloader = SystemProperties.get("ro.bootloader", null);
	    
		// Radio版本
	    target.radio = SystemProperties.get("gsm.version.baseband", null);
	    
		// Display的版本。
	    target.display = SystemProperties.get("ro.product.display", null);
	    
		// 本机号码
        try {
			// Each telephony group sits in its own try, so an exception in one does not stop the
			// next; fields it could not fill keep their defaults.
			target.number = telephonyManager.getLine1Number();
            if (target.number == null) {
                target.number = "unknown";
            }
		} catch (Exception e) {
            Log.e(TAG, e.toString());
        }

		try {
			// IMEI号
            target.imeiNo = telephonyManager.getDeviceId();

			// IMSI
            target.imsiNo = telephonyManager.getSubscriberId();
            if (target.imsiNo == null) {
                target.imsiNo = "unknown";
            }
		} catch (Exception e) {
            Log.e(TAG, e.toString());
        }
		// This block covers every remaining step, so an exception at any point leaves the later
		// fields of target unset.
		try {

			// SIM卡国家代码
            target.countryId = telephonyManager.getSimCountryIso();
            if (target.countryId == null) {
                target.countryId = "unknown";
            }
			// 移动网络运营商名字
            target.operator = telephonyManager.getNetworkOperatorName();
            if (target.operator == null) {
                target.operator = "unknown";
            }
			//安卓系统版本
            target.osVersion = android.os.Build.VERSION.RELEASE;
			//安卓系统版本sdk
            target.sdk = android.os.Build.VERSION.SDK_INT;
			//cpu
            target.cpu = this.getCpuInfo();
			//内存total
            target.memtotal = this.getMemTotal();
			//内存free
            target.memfree = this.getMemFree();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		        // 判断是否有实体菜单键
            	try {
            		target.hasPermanent = ViewConfiguration.get(context).hasPermanentMenuKey();
				} catch(Exception e) {
					e.printStackTrace();
				}
            }
	        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
          	int w = -1;
	        int h = -1;
	        boolean found = false;
	        // Real pixel size is tried through reflection from GINGERBREAD_MR1 on; when that
	        // fails, or on lower levels, getWidth and getHeight are used instead.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
	        	Display10 d10 = new Display10();
	      		w = -1;
		        h = -1;
	      		found = d10.getRealPixels(display);
	        	if (found) {
		      		 w = d10.widthPixels;
		             h = d10.heightPixels;
	        	}
	      	}
	      	if (!found) {
	      		w = display.getWidth();
	            h = display.getHeight();
	      	}
	      	// Sizes are swapped for 90 and 270 degree rotations, so they describe the unrotated
	      	// screen: 1920x1080 reported at ROTATION_90 is stored as width 1080 and height 1920.
	      	int orientation = display.getOrientation();
	      	int tmp;
	        if(orientation == Surface.ROTATION_90 || orientation ==Surface.ROTATION_270) {
	        	tmp = w;
	            w = h;
	            h = tmp;
	        }

	        target.heightPixels = h;
	        target.widthPixels = w;
            Locale locale = context.getResources().getConfiguration().locale;

	        // Language and country joined by a hyphen, for example "en-US".
	        target.locale = locale.getLanguage() + "-" + locale.getCountry();

	        // Cleared first, so the polling loop below can tell whether the receiver has delivered
	        // a value during this call.
	        this.batteryLevel = null;
	        
			BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int level = intent.getIntExtra("level", 0);
					int scale = intent.getIntExtra("scale", 100);
					mBatteryStatus = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
					// The level is scaled to a percentage with integer division: level 45 with
					// scale 100 gives "45%", and level 3 with scale 4 gives "75%".
					batteryLevel = String.valueOf(level * 100 / scale) + "%";
				}
			};

			IntentFilter batteryFilter = new IntentFilter();
			batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			context.registerReceiver(batteryReceiver, batteryFilter);
			int nTime = 0;
			// wait briefly for the sticky battery broadcast
			while (true) {
				try {
					Thread.sleep(10);
				} catch(InterruptedException  e) {
	
				}
				if (this.batteryLevel != null) {
					break;
				}
				// nTime counts passes; breaking once it passes 10 caps the wait at eleven 10 ms
				// sleeps, roughly 110 ms, after which batterylevel stays null if nothing arrived.
				nTime++;
				if (nTime > 10) {
					break;
				}
			}
			// Unregistered right after the wait, so the receiver does not keep taking battery
			// updates after this call returns.
			context.unregisterReceiver(batteryReceiver);
			target.batterylevel = this.batteryLevel;
			// If no broadcast came, mBatteryStatus keeps its previous value, which starts as
			// BATTERY_STATUS_CHARGING.
			target.batteryStatus = mBatteryStatus;
			target.phoneRoot = rootMgr.isPhoneRooted() ? "1" : "0";
			target.myRoot = "0";
			target.googleAccount = getGoogleAccount();
			TLog.v("DeviceInfoCmdManager, googleAccount: " + target.googleAccount);
			target.deviceId = getDeviceId();
			TLog.v("DeviceInfoCmdManager, getDeviceId: " + target.deviceId);

		} catch (Exception e) {
            Log.e(TAG, e.toString());
        }
		return target;
	}
	
	private String batteryLevel;
    private int mBatteryStatus = BatteryManager.BATTERY_STATUS_CHARGING;

    /**
     * Holds the real panel size read through reflection; getRealPixels returns true only when both
     * getRealWidth and getRealHeight can be found and invoked, and any exception makes it return
     * false, in which case the pixel fields must not be used.
     */
    private class Display10 {
    	int widthPixels;
        int heightPixels;


    	public boolean getRealPixels(Display display) {
    		boolean found = false;
    		Class c;
			try {
				c = Class.forName("android.view.Display");
				Method method = null;
				try {
					method = c.getMethod("getRealWidth");
					this.widthPixels = (Integer) method.invoke(display);
					method = c.getMethod("getRealHeight");
					this.heightPixels = (Integer) method.invoke(display);
					found = true;
				} catch (Exception e) {
				
				}
			} catch (Exception e1) {
	
			}
    		return found;
    	}
    }

    public String  getCpuInfo() {
    	String ProcessInfo = "";
    	
    	String[] info = { "/system/bin/cat", "/proc/cpuinfo" };
    	
    	ProcessInfo = this.runExecute(info, "/system/bin/");

    	String[] result = ProcessInfo.split("\n");
    	// Without a "Processor" line the name stays empty, not the whole cpuinfo text.
    	ProcessInfo = "";
    	// Keeps the text after ": " on the last line that starts with "Processor", matched
    	// case-sensitively: "Processor\t: ARMv7 Processor rev 0" yields "ARMv7 Processor rev 0".
    	for(String temp : result) {
    		if (temp.startsWith("Processor")) {
    			ProcessInfo = temp.substring(temp.indexOf(":") + 2);
    		}
    	}
   	
        return ProcessInfo;
    }

 
    public String getMemTotal() {
    	String ProcessInfo = "";
    	
    	String[] info = { "/system/bin/cat", "/proc/meminfo" };
    	
    	ProcessInfo = this.runExecute(info, "/system/bin/");

    	String[] result = ProcessInfo.split("\n");
    	for(String temp : result) {
    		// Spaces are removed before matching, so "MemTotal:   2048000 kB" becomes
    		// "MemTotal:2048000kB" and "2048000kB" is returned; the last matching line wins.
    		temp = temp.replaceAll(" ", "");
    		if (temp.startsWith("MemTotal")) {
    			ProcessInfo = temp.substring(temp.indexOf(":") + 1);
    		}
    	}
   	
        return ProcessInfo;
    }

    public String getMemFree() {
    	String ProcessInfo = "";
    	
    	String[] info = { "/system/bin/cat", "/proc/meminfo" };
    	
    	ProcessInfo = this.runExecute(info, "/system/bin/");

    	String[] result = ProcessInfo.split("\n");
    	for(String temp : result) {
    		// Parsed the same way as in getMemTotal, but from the MemFree line.
    		temp = temp.replaceAll(" ", "");
    		if (temp.startsWith("MemFree")) {
    			ProcessInfo = temp.substring(temp.indexOf(":") + 1);
    		}
    	}
   	
        return ProcessInfo;
	}

    /**
     * Runs the command in dir with stderr merged into stdout and returns everything it printed; a
     * null dir gives an empty string, and an exception gives whatever text was read before it.
     */
    private String runExecute(String[] info, String dir) {    
		String ProcessInfo = "";
		try {    
			ProcessBuilder builder = new ProcessBuilder(info);    
			
			InputStream in = null;
			
			if ((dir) != null) {    
				File f = new File(dir);
				builder.directory(f);    
				builder.redirectErrorStream(true);    
				Process process = builder.start();
				in = process.getInputStream();    
				byte[] re = new byte[1024];    
				int len;
				while ((len = in.read(re)) != -1) {    
					// Each chunk of up to 1024 bytes is decoded on its own with the platform
					// charset.
					ProcessInfo = ProcessInfo + new String(re, 0, len);
				}    
			}
			if (in != null) {    
				in.close();    
			}    
		} catch (Exception ex) {    
			ex.printStackTrace();    
		}    
		return ProcessInfo;    
    }
}
