/*
 * Client for DaemonService: bindService starts the service if it is not running and binds to it,
 * and the IBinder handed to the ServiceConnection is kept in mBinder. getConnectionMode,
 * isDaemonRunning and stopDaemon each send one transaction code through doTranact, which returns
 * -1 while no binder is held, so queries succeed only between onServiceConnected and
 * onServiceDisconnected.
 */
package com.cydalin.mobilego;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.cydalin.mobilego.daemon.MobileGoGlobal;
import com.cydalin.mobilego.daemon.MogileGoDaemonBinder;
import com.cydalin.mobilego.daemon.util.TLog;

import java.util.List;

public class DaemonBinderProxy
{
	private IBinder mBinder = null;
	private Context mContext = null;
	
	public DaemonBinderProxy(Context cxt)
	{
		mContext = cxt;
	}
	
	private ServiceConnection mCon = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{	
			TLog.v("DaemonBinderProxy::onServiceConnected");
			mBinder = service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			TLog.v("DaemonBinderProxy::onServiceDisconnected");
			mBinder = null;
		}
	};

	/*
	 * @Description: bind daemon service.
	 */
	public void bindService()
	{
		try
		{
			Intent intent = new Intent(mContext, DaemonService.class);
			intent.setPackage(mContext.getPackageName());
			// Starting before binding keeps the service alive as a started service after
			// unbinding, rather than only while it is bound.
			if (!isServiceRunning())
				mContext.startService(intent);
			
			TLog.v("DaemonBinderProxy::bindService");
			// Binding is asynchronous: true only means the request was accepted, and the binder
			// arrives later in onServiceConnected.
			boolean flag = mContext.bindService(intent, mCon, Context.BIND_AUTO_CREATE);
			if (!flag)
			{
				TLog.e("DaemonBinderProxy::bindService failed.");
			}
		} 
		catch (Exception e)
		{
			TLog.e("DaemonBinderProxy::bindService", e);
		}
	}

	/*
	 * @Description: unbindservice
	 */
	public void unBindService()
	{
		if (mCon != null)
		{
			try
			{
				TLog.v("DaemonBinderProxy::unbindService");
                mContext.unbindService(mCon);
			} catch (Exception e)
			{
				TLog.e("DaemonBinderProxy::unbindService", e);
			}
		}

		mCon = null;
	}

	/*
	 * Description: get current connectmode
	 */
	public MobileGoGlobal.ConnectModeType getConnectionMode()
	{
		MobileGoGlobal.ConnectModeType mode = MobileGoGlobal.ConnectModeType.unknown;
		Parcel data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
        if (doTranact(MogileGoDaemonBinder.MOGILEGO_DAEMON_BINDER_CODE_GET_CONNECT_MODE, data, _reply) >= 0)
        {
        	int value = _reply.readInt();
        	// The reply int is taken as the ConnectModeType ordinal, so the daemon must send a
        	// value in range; a failed transaction leaves the mode as unknown.
        	mode = MobileGoGlobal.ConnectModeType.values()[value];
        }
		
		return mode;
	}

	public boolean isDaemonRunning()
	{
		boolean flag = false;
		Parcel data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		if (doTranact(MogileGoDaemonBinder.MOBILEGO_DAEMON_BINDER_CODE_IS_CONNECTED, data, _reply) >= 0)
		{
			int value = _reply.readInt();
			// Only a reply of exactly 1 counts as running; a failed transaction also gives false.
			flag = (value == 1);
		}
		
		return flag;
	}
	
	public int stopDaemon()
	{
		Parcel data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
        // Returns 0 when the transaction succeeds and -1 otherwise, as doTranact reports it.
        return doTranact(MogileGoDaemonBinder.MOBILEGO_DAEMON_BINDER_CODE_STOP_CONNECT, data, _reply);
	}

	private int doTranact(int code, Parcel data, Parcel reply)
	{
		// Read once into a local so the null check and transact use the same reference even if a
		// callback clears mBinder meanwhile.
		IBinder binder = mBinder;
		int ret = -1;
		if (binder == null)
		{
			TLog.e("DaemonBinderProxy::doTranact, binder is null");
			return ret;
		}
		
		try
		{
			// Flag 0 makes a blocking call that waits for the reply; a false return leaves ret at
			// -1.
			boolean flag = binder.transact(code, data, reply, 0);
			if (flag)
			{
				ret = 0;
			}
		}
		catch (RemoteException e)
		{
			TLog.e("DaemonBinderProxy::doTranact", e);
		}
		
		return ret;
	}

	/*
	 * return:true:service is running
	 */
	public boolean isServiceRunning()
	{
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running services are examined, and matching is by the fully qualified
		// class name string.
		List<ActivityManager.RunningServiceInfo> infos = am.getRunningServices(100);
		for (ActivityManager.RunningServiceInfo info : infos)
		{
			if (info.service.getClassName().equals("com.cydalin.mobilego.DaemonService"))
				return true;
		}
		return false;
	}
}
