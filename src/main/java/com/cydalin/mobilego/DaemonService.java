/*
 * Android service that hosts the connection daemon: onCreate builds an MGCDaemon, hands it a
 * connection listener and runs its init on a background thread, stopping the service if init
 * returns a negative value. onBind returns the daemon's binder, which clients such as
 * DaemonBinderProxy use for transactions. Each start turns off USB mass storage if it is on,
 * optionally takes a Wi-Fi lock and registers shutdown and USB-mass-storage-disconnect receivers;
 * onDestroy stops the daemon and undoes the receivers and locks.
 */
package com.cydalin.mobilego;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.storage.IMountService;
import android.os.storage.StorageManager;

import com.cydalin.mobilego.connector.R;
import com.cydalin.mobilego.daemon.MGCDaemon;
import com.cydalin.mobilego.daemon.MobileGoDaemonBase;
import com.cydalin.mobilego.daemon.MobileGoGlobal;
import com.cydalin.mobilego.daemon.util.TLog;

import java.lang.reflect.Field;

public class DaemonService extends Service
{
	/*****************************wifi notify const********************************/
	public static final String WifiConnect = "WifiConnect";
	private final int C_Notification_ID = 1;

	private MobileGoDaemonBase mDaemon;

	@Override
	public void onCreate()
	{
		super.onCreate();
		TLog.v("DaemonService::onCreate()");
		MountSdCard();
		// create daemon
		mDaemon = new MGCDaemon(this);
		// set connection listener
		setConnectionListener();
		Runnable initRunnable = new Runnable() {
			@Override
			public void run() {
				if(mDaemon.init()<0)
				{
					TLog.v("DaemonService::onCreate, Daemon init failed.");
					DaemonService.this.stopSelf();
				}
			}
		};
		// Runs init off the main thread so onCreate returns at once; setDaemon(true) means this
		// thread alone does not keep the JVM alive.
		Thread initThread = new Thread(initRunnable, "CmdInit");
		initThread.setDaemon(true);
		initThread.start();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		TLog.v("DaemonService::onStart()");
		MountSdCard();
		if (intent == null)
			TLog.v("DaemonService::onStart(), intent is null.");

		// The WifiConnect extra must be true to take the Wi-Fi lock; a null intent skips it.
		if (intent != null && intent.getBooleanExtra(WifiConnect, false)) {
			setWifiLockEnable(true);
		}
		// Both register methods return early if their receiver already exists, so repeated starts
		// register each receiver only once.
		RegisterPoweroffReciver();
		registerDmsDisMountReciver();
	}

	@Override
	public void onLowMemory() {
		TLog.v("DaemonService::onLowMemory()");
		super.onLowMemory();
	}

	private BroadcastReceiver receiver = null;
	private void registerDmsDisMountReciver()
	{
		if(receiver != null) return;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(Intent.ACTION_UMS_DISCONNECTED))
				{
					TLog.v("DaemonService:registerDmsDisMountReciver, receive Broadcast Action: The device has exited USB Mass Storage mode.");
					// Only a daemon in USB mode stops the service when USB mass storage mode ends.
					if(mDaemon.getConnectMode()== MobileGoGlobal.ConnectModeType.USB){
						Intent stoped = new Intent(getBaseContext(), DaemonService.class);
						context.stopService(stoped);
					}


				}
			}
		};
		IntentFilter dmsFilter = new IntentFilter(Intent.ACTION_UMS_DISCONNECTED);
		registerReceiver(receiver, dmsFilter);
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		TLog.v("DaemonService::onBind()");
		// mDaemon is set in onCreate, which runs before onBind, so it is not null here.
		return mDaemon.getBinder();
	}

	@Override
	public void onDestroy()
	{
		TLog.v("DaemonService::onDestroy()");
		// Teardown order: leave foreground, stop the daemon, unregister both receivers and clear
		// their fields, then release the Wi-Fi and wake locks.
		stopForeground(true);
		if (mDaemon != null)
			mDaemon.Stop();

		if(receiver!=null)
		{
			unregisterReceiver(receiver);
			receiver = null;
		}

		if(shutdownReceiver!=null)
		{
			unregisterReceiver(shutdownReceiver);
			shutdownReceiver = null;
		}

		setWifiLockEnable(false);

		getPowerLock(false);
		super.onDestroy();
	}

	private BroadcastReceiver shutdownReceiver = null;
	private void RegisterPoweroffReciver()
	{
		if(shutdownReceiver!=null)
			return;

		shutdownReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(Intent.ACTION_SHUTDOWN))
				{
					// A device shutdown broadcast stops the service, which leads to onDestroy and
					// its cleanup.
					stopSelf();
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SHUTDOWN);
		registerReceiver(shutdownReceiver, intentFilter);
	}

	private void MountSdCardAndroid4() {
		try {
			String state = Environment.getExternalStorageState();
			if(state != null)
				TLog.v("DaemonService:MountSdCard, external storage state:" + state);

			
			  android.os.storage.StorageManager mStorageManager = null;  
			  mStorageManager =  (StorageManager) getSystemService(Context.STORAGE_SERVICE);
			  if (mStorageManager == null) {
			  	TLog.e("DaemonService:MountSdCard, get storageMgr failed.");
			  	return;
			  }
			  // Reads the private mMountService field of StorageManager by reflection; any
			  // failure, including a missing field, is caught below and only logged.
			  Field mfield = mStorageManager.getClass().getDeclaredField("mMountService");
			  if(mfield == null) {
			  	TLog.e("DaemonService:MountSdCard, get field failed.");
			  	return;
			  }
			  mfield.setAccessible(true);
			  android.os.storage.IMountService mIMountService = (android.os.storage.IMountService) mfield.get(mStorageManager);
			  if (mIMountService == null) {
			  	TLog.e("DaemonService:MountSdCard, get field value failed.");
			  	return;
			  }
			 
			  // Turns USB mass storage off when it is on and leaves the state alone otherwise.
			  if (mIMountService.isUsbMassStorageEnabled() == true)
			  {
				  TLog.v("DaemonService:MountSdCard, setUsbMassStorageEnabled false " );			  
				  mIMountService.setUsbMassStorageEnabled(false);
				  
			  }else {
				  TLog.v("DaemonService:MountSdCard, isUsbMassStorageEnabled: false " );	
			  }
		} catch (Exception e) {
			TLog.e("DaemonService:MountSdCard exception:",e);
		} 
	
	}

	/*
	 * @Description: check sdcard state, if usbenabled is true, set it as false
	 */
	private void MountSdCard()
	{
		TLog.v("DaemonService:MountSdCard, android os: " + Build.VERSION.SDK);
		// From Ice Cream Sandwich on, the mount service is reached through StorageManager; older
		// releases read the static mMntSvc field of Environment instead.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			MountSdCardAndroid4();
			return;
		}
        
		try {
			Environment.getExternalStorageState();
			Field field = Environment.class.getDeclaredField("mMntSvc");
			field.setAccessible(true);
			Object obj = field.get(null);
			if (obj != null && obj instanceof IMountService) {
				IMountService mntSvc = (IMountService) obj;
				if (mntSvc.isUsbMassStorageEnabled()) {
					mntSvc.setUsbMassStorageEnabled(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
    }

	WifiManager.WifiLock wifiLock;

	/**
	 * use Lock wifi to keep on , that kind may be cause battery to consume more
	 */
	public void setWifiLockEnable(boolean enable) {
		if (enable) {
			// Created and acquired only once; a second enable call while the lock exists does
			// nothing.
			if(wifiLock==null) {
				WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wifiLock=wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mobilego_wifi_lock");
				wifiLock.acquire();
			}
		} else {
			// Releases only a held lock, then drops it so the next enable creates a new one.
			if(wifiLock != null && wifiLock.isHeld()){
				wifiLock.release();
				wifiLock = null;
			}
		}
	}

	/**
	 * get wake lock, that may be consume more power
	 */
	private PowerManager.WakeLock mWakeLock = null;
	private void getPowerLock(boolean enable)
	{
		PowerManager pm;
		if(enable)
		{
			TLog.v("DaemonService:enable power wake lock");
			// A partial wake lock keeps the CPU running with the screen off; it is created once
			// and kept in mWakeLock until disabled.
			if(mWakeLock==null)
			{
				pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock pml = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mobilego_power_lock");
				if(!pml.isHeld())
					pml.acquire();
				mWakeLock = pml;
			}

		}else
		{
			TLog.v("DaemonService:disenable power wake lock");
			if(mWakeLock!=null && mWakeLock.isHeld())
			{
				mWakeLock.release();
				mWakeLock = null;
			}
		}
	}

	/****************************set notify**************************/
	private void setConnectionListener()
	{
		// The daemon reports a connection with its mode and device serial number through this
		// listener.
		MobileGoDaemonBase.IConnectionListener listener = new MobileGoDaemonBase.IConnectionListener()
		{
			@Override
			public void onConnect(MobileGoGlobal.ConnectModeType mode, String deviceSN)
			{
				setServiceForground(mode, deviceSN);
			}

		};

		mDaemon.setConnectionListener(listener);
	}

	private void setServiceForground(MobileGoGlobal.ConnectModeType mode, String deviceSN)
	{
	}

	private String getNotifyText(MobileGoGlobal.ConnectModeType mode)
	{
		// The result is the wifi_notify_text string with "PC" appended; mode does not change it.
		String notifyText = getResources().getString(R.string.wifi_notify_text);
		notifyText += "PC";
		return notifyText;
	}
	
	/****************************set notify**************************/
}
