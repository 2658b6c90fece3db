package com.cydalin.mobilego;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.Log;

import com.cydalin.mobilego.connector.R;
import com.cydalin.mobilego.daemon.MGCDaemon;
import com.cydalin.mobilego.daemon.util.TLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Starts DaemonService with the server numbers from its intent, holds a wake lock while open, and
 * runs a permission request loop through the app settings screen.
 */
public class AndroidDaemon extends Activity {
	final int REQUEST_All = 101;
	final int REQUEST_SETTING = 102;
	private String[] needrequest = {
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			android.Manifest.permission.WRITE_CALENDAR,
			android.Manifest.permission.READ_SMS,
			android.Manifest.permission.WRITE_CONTACTS,
			android.Manifest.permission.READ_CONTACTS,
			android.Manifest.permission.READ_PHONE_STATE };

	/**
	 * Keys must match needrequest; a permission missing here appears as "null" in the dialog text.
	 */
	private HashMap<String, String> mPermMap = new HashMap<String, String>() {
		{
			put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					"WRITE EXTERNAL STORAGE");
			put(android.Manifest.permission.WRITE_CALENDAR, "WRITE CALENDAR");
			put(android.Manifest.permission.READ_SMS, "READ SMS");
			put(android.Manifest.permission.WRITE_CONTACTS, "WRITE CONTACTS");
			put(android.Manifest.permission.READ_CONTACTS, "READ CONTACTS");
			put(android.Manifest.permission.READ_PHONE_STATE,
					"READ PHONE STATE");
		}
	};
	PowerManager.WakeLock wakeLock;

	private String TAG = AndroidDaemon.class.getSimpleName(); 
	List<String> needshowrequset = new LinkedList<>();
	private int mNumRequestPerm = 0;
	private boolean isAllPermGranted = true;
	/**
	 * Result code sent back to the caller, with a boolean "REQUESTRESULT" extra saying whether all
	 * permissions are granted.
	 */
	final int REQUESTRESULT = 10011;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TLog.v("AndroidDaemon:MobileGo start service");
		try {
			PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
			// Turns the screen on while this activity lives. It is released in onDestroy. If
			// acquiring fails, the error is only printed and wakeLock stays null.
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "screen on");
			wakeLock.acquire();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mNumRequestPerm = 0;
		isAllPermGranted = true;
		try {
			Intent localIntent = getIntent();
			// Missing extras set both values to -1; an exception leaves the earlier static values
			// in place.
			MGCDaemon.LocalServerFileNumber = localIntent.getIntExtra("LocalServerNumber", -1);
			MGCDaemon.NetworkServerPort = localIntent.getIntExtra("NetworkPort", -1);
		} catch(Exception e) {
		}
		startService(new Intent(this,DaemonService.class));
		// isAllPermGranted was just set to true, so onCreate always finishes right after starting
		// the service.
		if (isAllPermGranted) {
			
			finish();
		}
		


	}


	
	boolean CheckSinglePermissions(String perm) {
		Boolean resu = (PermissionChecker.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED);
		TLog.d("permission:" + perm + " : " + resu);
		return resu;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Every permission is checked again instead of reading grantResults.
		if (requestCode == REQUEST_All) {
			needshowrequset.clear();
			for (String strRequir : needrequest) {
				if (!CheckSinglePermissions(strRequir)) {
					needshowrequset.add(strRequir);
				}
			}
			if (needshowrequset.size() > 0) {
				boolean isdeinid = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// From API 23, a missing rationale for the first denied permission counts as
					// permanently denied. Below 23 this stays false and the caller receives a
					// false result.
					isdeinid = !shouldShowRequestPermissionRationale(needshowrequset.get(0));
				}
				if (isdeinid) {
					// The settings dialog is shown at most three times. On the fourth permanent
					// denial the activity finishes without setting a result.
					mNumRequestPerm++;
					if (mNumRequestPerm < 4) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this, R.style.MyAlertDialogStyle);
						builder.setTitle("Permissions Settings");

						builder.setMessage(
								"Click SETTINGS to Manually allow all permissions:"
										+ getPermissionName(needshowrequset))
								.setCancelable(false)
								.setPositiveButton(
										"Settings",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												Intent intent = new Intent(
														Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
												Uri uri = Uri.fromParts(
														"package",
														getPackageName(), null);
												intent.setData(uri);
												startActivityForResult(intent,
														REQUEST_SETTING);
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						TLog.d("permission mNumRequestPerm:"+mNumRequestPerm);
						finish();
					}

				} else {
					Intent mintent = new Intent();
					mintent.putExtra("REQUESTRESULT", false);
					setResult(REQUESTRESULT, mintent);
					finish();
				}
			} else {
				Intent mintent = new Intent();
				mintent.putExtra("REQUESTRESULT", true);
				setResult(REQUESTRESULT, mintent);
				finish();
			}
		} else
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On return from settings, the first missing permission triggers a new request for all of
		// them, handled in onRequestPermissionsResult. Otherwise, or on an exception, the activity
		// finishes.
		if (requestCode == REQUEST_SETTING) {
			try {
				for (String strRequir : needrequest) {
					if (!CheckSinglePermissions(strRequir)) {
						isAllPermGranted = false;
						ActivityCompat.requestPermissions(AndroidDaemon.this,
								needrequest, REQUEST_All);
						return;
					}
				}
			} catch (Exception e) {
				android.util.Log.d(TAG, e.toString());
			}
		}
		finish();

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wakeLock != null) {
			wakeLock.release();
		}
	}



	@SuppressWarnings("unused")
	private void obtainPhoneMessage()
	{
		ContentResolver cr = this.getContentResolver();
		String[] projection = { "_id", "address", "person", "body", "date",
				"type" };

		Cursor cur = cr.query(SMS_INBOX, projection, null, null, "date desc");

		if (null == cur)
		{
			TLog.e("************cur == null");
			return;
		}

		while (cur.moveToNext())
		{
			String number = cur.getString(cur.getColumnIndex("address"));
			String body = cur.getString(cur.getColumnIndex("body"));
			
			TLog.e("number:" + number + " body:" + body);
		}
	}



    /**
     * Joins display names with commas; for example, READ_SMS and READ_CONTACTS give "READ SMS,READ
     * CONTACTS". The substring drops the trailing comma, and a null or empty list gives "".
     */
    private String getPermissionName(List<String> perms){
    	String resu = "";
    	if (null!=perms && perms.size()>0) {
    		StringBuilder strBuilder = new StringBuilder();
    		for (String perm : perms) {
    			strBuilder.append(mPermMap.get(perm)).append(",");
    		}
    		resu = strBuilder.toString();
    		resu = resu.substring(0,resu.length()-1);
    	}
    	return resu;
    }
    /*get the package name of the default sms application*/
	public String getDefaultSmsApp()
	{
		// Below KITKAT this returns null. Otherwise the secure setting is tried first, then the
		// activity that resolves an smsto: view intent; null when there is neither.
		String packageName = null;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			Log.d(TAG, "packageName:" + packageName);
			if (TextUtils.isEmpty(packageName)) {
				packageName = Settings.Secure.getString(getContentResolver(), "sms_default_application");
			}
			Log.d(TAG, "packageName:" + packageName);
			if (TextUtils.isEmpty(packageName)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("smsto:"));
				intent.setType("vnd.android-dir/mms-sms");
				ResolveInfo resolveInfo = getPackageManager()
						.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (resolveInfo != null) {
					packageName = resolveInfo.activityInfo.packageName;
				}
			}
		}
		Log.d(TAG, "packageName:" + packageName);
		return packageName;
	}

	/**
	 * From Q onward this asks for the SMS role and ignores packageName. KITKAT through P pass
	 * packageName to ACTION_CHANGE_DEFAULT, and earlier versions do nothing. Always returns 0,
	 * whatever the user chooses.
	 */
	public int setSmsDefaultApp(String packageName){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Intent intent = new Intent(this, ChangeDefaultSMSActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra("package", packageName); //the package to become the default sms app
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		return 0;
	}

	private Uri SMS_INBOX = Uri.parse("content://sms/");

	public static Activity currentActivity;

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public static Activity getCurrentActivity(Activity activity) {
		return currentActivity;
	}

}
