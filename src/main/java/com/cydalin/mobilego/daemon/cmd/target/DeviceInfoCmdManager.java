/*
 * Answers deviceinfo queries and also pushes battery and screen notifications of its own accord.
 * The constructor registers two broadcast receivers on the given context, and close unregisters
 * both before calling the superclass close. A get is dispatched on the exe action. The length
 * action counts every data kind, maclength counts only apps and media, root writes a root result
 * of 1, and screen returns the display rotation. Any other action, and any exception in those
 * branches, falls back to the full device info. A set does nothing.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.WindowManager;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ExeActionElement;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.android.UtilsFun;

/**
 * 设备信息命令管理类
 *
 */
public class DeviceInfoCmdManager extends TargetCmdManager
{		
	/**
	 * Both receivers are kept so close can unregister them; close then nulls them, so a second
	 * close skips them.
	 */
	private BroadcastReceiver batteryLowReceiver = null;
	private BroadcastReceiver screenReceiver=null;
	/**
	 * Holds the last percentage string computed by the battery receiver.
	 */
	private String batteryLevel = null;
	private Context context;
	private WindowManager win;
	
	/**
	 * 构造函数
	 * @param ctx 上下文
	 */
	public DeviceInfoCmdManager(Context ctx)
	{
		super(ctx);
		this.context = ctx; 
		UtilsFun.setContext(ctx);
		this.win = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE); 
		batteryLowReceiver = new BroadcastReceiver() 
		{			
			  // Holds the last level this receiver reported, starting at 1; a notification goes
			  // out only when the level differs from it.
			  int oldlevel = 1;
	          public void onReceive(Context context, Intent intent) 
	          {
	        	   // batterystate stays unset when the action matches none of the three battery
	        	   // actions.
	        	   ITarget.TDeviceInfo dinfo = new ITarget.TDeviceInfo();
 	        	   if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW))
	        		    dinfo.batterystate = ITarget.BatteryState.low;
	        	   else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY))
		        		dinfo.batterystate = ITarget.BatteryState.ok;
	        	   else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
		        		dinfo.batterystate = ITarget.BatteryState.normal;
				   // A missing or zero level is replaced by one below the last level, then clamped
				   // at 0. For example, with oldlevel 1 a zero level becomes 0 and is reported
				   // once; the next zero gives -1, which is clamped to 0, equals oldlevel and is
				   // dropped.
				   int level = intent.getIntExtra("level", 0);         		   
	        	   if (level==0)
	        		   level = oldlevel-1;
				   level = level >= 0?level : 0; 
	        	   // A repeated broadcast with an unchanged level sends nothing.
	        	   if (level == oldlevel)
	        		   return;
	        	   oldlevel = level;
		           int scale = intent.getIntExtra("scale", 100); 		         
		           dinfo.batteryStatus  = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN); 
		           //计算百分比  
		           batteryLevel = String.valueOf(level*100/scale)+"%"; 		     
				   dinfo.batterylevel = batteryLevel;
				   // A FULL status with any percentage other than "100%" is dropped, but oldlevel
				   // is already updated, so that level is not reported again until it changes.
				   if((dinfo.batteryStatus==BatteryManager.BATTERY_STATUS_FULL)
						   && (!batteryLevel.equals("100%"))){
				       return;
				   }
				   // Exceptions from writerNotify are swallowed so they do not leave onReceive.
				   try{
					   getCmdManager().writerNotify(null, TargetType.battery, dinfo, null);
				   }catch(Exception e){				  
				   }	
	          }
	    };  
	    
	    screenReceiver=new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent) {
				String action=intent.getAction();
				ITarget.TDeviceInfo dinfo = new ITarget.TDeviceInfo();
			    // Actions are compared case-insensitively to the literal action strings;
			    // USER_PRESENT maps to ScreenState.percent, and any other action sends nothing.
			    if(action.equalsIgnoreCase("android.intent.action.SCREEN_ON")){			    	
					dinfo.screenstate = ITarget.ScreenState.on;					
					getCmdManager().writerNotify(null, TargetType.screen, dinfo, null);
				}else if(action.equalsIgnoreCase("android.intent.action.SCREEN_OFF")){				
					dinfo.screenstate = ITarget.ScreenState.off;
					getCmdManager().writerNotify(null, TargetType.screen, dinfo, null);
				}else if(action.equalsIgnoreCase("android.intent.action.USER_PRESENT")){
					dinfo.screenstate = ITarget.ScreenState.percent;
					getCmdManager().writerNotify(null, TargetType.screen, dinfo, null);
				}
				
			}
			
		};
	    
	    IntentFilter intentFilter = new IntentFilter();  
	    intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
	    intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
	    intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        // Registered without a handler, so Android delivers onReceive on the main thread of the
        // process.
        ctx.registerReceiver(batteryLowReceiver, intentFilter);
        IntentFilter filter=new IntentFilter();
         	filter.addAction(Intent.ACTION_SCREEN_ON);
        	filter.addAction(Intent.ACTION_SCREEN_OFF);
        	filter.addAction(Intent.ACTION_USER_PRESENT);
        ctx.registerReceiver(screenReceiver, filter);		
	}

	/**
	 * 获取目标类型
	 * @return
	 */
	protected TargetType getTargetType() {
		return TargetType.deviceinfo;
	}
	
	/**
	 * 请求获取目标数据
	 */
	protected void reponseGet(ICmd tmpCmd) throws Exception 
	{		
		// The try covers only the special actions; an exception there is printed, and the default
		// device info below is still sent, so the command always gets a reply.
		try
		{
			QueryElement query =(QueryElement) tmpCmd.getNS();
			Action exeAction = query.getExeAction();		
			// Contact, sms, mms, mms size, call log, event and group counts are turned into
			// strings; the app and media counts are stored as returned.
			if(exeAction==Action.length )
			{			
				ITarget.TDeviceCount dinfo = new ITarget.TDeviceCount();				
				dinfo.contact = String.valueOf(targetProvider.getContactProvider().getCount());							
				dinfo.sms  = String.valueOf(targetProvider.getSMSProvider().getCount());
				dinfo.mms = String.valueOf(targetProvider.getSMSProvider().getMMSCount());
				dinfo.mmssize = String.valueOf(targetProvider.getSMSProvider().getMMSSize());
				dinfo.calllog = String.valueOf(targetProvider.getCallLogProvider().getCount());
				dinfo.event = String.valueOf(targetProvider.getCalendarProvider().getCount());
				dinfo.contactgroup= String.valueOf(targetProvider.getContactGroupProvider().getCount());
				dinfo.userApp = targetProvider.getInstalledAppInfoProvider().getAppCount(true);
				dinfo.allApp = targetProvider.getInstalledAppInfoProvider().getAppCount(false);
				dinfo.image = targetProvider.getImageProvider().getCount();
				dinfo.audio = targetProvider.getAudioProvider().getCount();
				dinfo.video = targetProvider.getVideoProvider().getCount();
				responseGet(tmpCmd, getTargetType(), dinfo);
				return;
			}else if(exeAction==Action.maclength){
				ITarget.TDeviceCount dinfo = new ITarget.TDeviceCount();				
				dinfo.userApp = targetProvider.getInstalledAppInfoProvider().getAppCount(true);
				dinfo.allApp = targetProvider.getInstalledAppInfoProvider().getAppCount(false);
				dinfo.image = targetProvider.getImageProvider().getCount();
				dinfo.audio = targetProvider.getAudioProvider().getCount();
				dinfo.video = targetProvider.getVideoProvider().getCount();
				responseGet(tmpCmd, getTargetType(), dinfo);
				return;
			}else if(exeAction==Action.root){
				// run is called directly, so the root reply is written on the calling thread
				// before the return.
				new Runnable(){	
					public void run(){
						responseRoot(tmpCmd,getTargetType(),null,1);
					}
				}.run();
				return;
			}else if(exeAction==Action.screen){
				// getRotation returns one of the Surface.ROTATION_* constants, from 0 to 3.
				int rotation = this.win.getDefaultDisplay().getRotation();  
				ITarget.TScreenInfo dinfo = new ITarget.TScreenInfo();
				dinfo.screenRotation = rotation;
				responseGet(tmpCmd, getTargetType(), dinfo);
				return;
			}
		}catch (Exception e)	{
		   e.printStackTrace();	
		}
		// Reached for any action not handled above, or after an exception in those branches.
		ITarget.TDeviceInfo res = targetProvider.getDeviceInfoProvider().getDeviceInfo(); 
		responseGet(tmpCmd, getTargetType(), res);
	}

	/**
	 * 请求设置数据
	 */
	protected void reponseSet(ICmd tmpCmd,QueryElement query,Action exeAction) throws Exception 
	{
		    
		//not support
	}
		
	/**析构函数
	 * 
	 */
	public void close() 
	{
		// Each receiver is unregistered only while its field is non-null, so close can run twice
		// without a second unregister.
		if (batteryLowReceiver != null) 
	    {   
		    context.unregisterReceiver(batteryLowReceiver);  
		    batteryLowReceiver = null;
	    }	
		
		 if (screenReceiver != null) 
		 {   
			    context.unregisterReceiver(screenReceiver);  
			    screenReceiver = null;
		 }	
		super.close();
	}
	
	/**
	 * The count is written as a string in the root result of an ExeActionElement.
	 */
	private void responseRoot(ICmd cmd, TargetType target,String param,long count)
	{	
		
		ExeActionElement res  = new ExeActionElement();
		res.setRootRes(String.valueOf(count));
		getCmdManager().writerResponse(cmd, target,param, res, null);
	}

	
}
