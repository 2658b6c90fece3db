/*
 * Serves PC requests about installed applications. It counts and lists apps (in one reply or in
 * batches), reads single apps and icons, and answers device queries: whether unknown sources are
 * allowed, whether an app exists, and the default SMS, running, boot, cache and browser apps,
 * browser history count and process figures. Set requests install, uninstall, kill, clear, jump to
 * or change apps through the installed-app provider, and each result code becomes a success reply
 * or an error report. A receiver registered in the constructor pushes add and remove notifications
 * when packages change, until close() unregisters it.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ExeActionElement;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;
import com.cydalin.mobilego.daemon.target.android.UtilsFun;
import com.cydalin.mobilego.daemon.util.TLog;
import com.cydalin.mobilego.process.logic.ProcessManager;

/**
 * 已安装应用信息 操作
 */
public class InstalledAppInfoCmdManager extends TargetCmdManager {

	public InstalledAppInfoCmdManager(Context context) {
		super(context);
		this.context = context;

		// The receiver is created inside the constructor, after super() has run, so
		// getCmdManager() is used only when a broadcast arrives.
		installReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 获取数据
				String dataString = intent.getDataString();
				if (dataString != null) {
					ITarget.TInstalledAppInfo appInfo = new ITarget.TInstalledAppInfo();
					// With the "package" data scheme the data string looks like
					// "package:com.example.app". Taking the text after the last ':' gives
					// "com.example.app".
					appInfo.packageName = dataString.substring(1 + dataString.lastIndexOf(":"));
					try {
						if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())) {
							appInfo.isAdd = true;
							getCmdManager().writerNotify(null, TargetType.packageadd, appInfo, null);
						} else if ("android.intent.action.PACKAGE_REMOVED".equals(intent.getAction())) {
							appInfo.isAdd = false;
							getCmdManager().writerNotify(null, TargetType.packageremove, appInfo, null);
						}
					} catch (Exception e) {
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PACKAGE_ADDED");
		filter.addAction("android.intent.action.PACKAGE_REMOVED");
		// Without this data scheme, the package broadcasts, which carry package: URIs, would not
		// match the filter.
		filter.addDataScheme("package");
		context.registerReceiver(installReceiver, filter);

	}

	/**
	 * This initializer runs before the constructor body, so it does not erase the receiver
	 * assigned there.
	 */
	private BroadcastReceiver installReceiver = null;

	private Context context;

	@Override
	protected TargetType getTargetType() {
		return TargetType.installedappinfo;
	}

	private ITargetAction.IInstalledAppInfoAction getTargetMgr() {
		return targetProvider.getInstalledAppInfoProvider();
	}

	@Override
	public void close() {
		if (installReceiver != null) {
			context.unregisterReceiver(installReceiver);
			installReceiver = null;
		}
		super.close();
	}

	@Override
	protected void reponseGet(ICmd cmd) throws Exception {

		ITargetAction.IInstalledAppInfoAction targetMgr = getTargetMgr();

		QueryElement qe = (QueryElement) cmd.getNS();
		ExeActionElement eae =  qe.getExeActionElement();
		// A request with no exe-action element leaves action null. Then none of the action
		// branches match, and the request falls through to the target-based lookup below.
		Action action = eae==null?null : eae.getExeAction();
		ITarget.TInstalledAppInfo keyEntity = (ITarget.TInstalledAppInfo) qe.getFirstTarget();


		if (action == Action.length) {
			// getAppCount is passed true here; the returned count and total size become the length
			// reply.
			ITarget.TSizeCount result = targetMgr.getAppCount(true);
			responseLength(cmd, getTargetType(), result.count, result.totalSize);
			return;
		} else if (action == Action.prop) {
			boolean result = targetMgr.isAllowUnMarketInstall(true);
			// If unknown sources are not allowed, the screen is turned on before the reply, then
			// "true" or "false" is sent as text.
			if (!result) {
				// 点亮屏幕
				UtilsFun.setScreenOn();
			}
			responseAllowUnMarket(cmd, result);
			return;
		} else if (action == Action.exist) {
			// keyEntity must be present for this action. When the app is absent, no exist reply is
			// written here, and control continues to the per-target lookup below.
			boolean result = targetMgr.isAppExist(keyEntity.packageName);
			if (result) {
				responseAppExist(cmd, result);
				return;
			}
		} else if (action == Action.smsapp) {
			ITarget.TInstalledAppInfo defaultSmsApp = targetMgr.getDefaultSmsApp();
			responseGet(cmd, getTargetType(), defaultSmsApp);
			return;
		} else if (action == Action.runningapp) {
			ITarget.TInstalledAppInfo runningApp = targetMgr.getRunningApp();
			responseGet(cmd, getTargetType(), runningApp);
			return;
		} else if (action == Action.bootapp) {
			ITarget.TInstalledAppInfo[] ret = targetMgr.getBootApp();
			responseGet(cmd, getTargetType(), ret);
			return;
		} else if (action == Action.cacheapp) {
			ITarget.TInstalledAppInfo[] ret = targetMgr.getAllCacheInfoSync();
			responseGet(cmd, getTargetType(), ret);
			return;
		} else if (action == Action.browserhistory) {
			// The browser history count is converted to a string because the reply element stores
			// it as text.
			int ret = targetMgr.getBrowserhistoryCount();
			responseBrowserHistoryCount(cmd, String.valueOf(ret));
			return;
		} else if (action == Action.process) {
			// process and killprocess both read from ProcessManager rather than the provider, and
			// both replies go through responseProcessPropo.
			String ret = ProcessManager.getInstance(context).getProcessPropo();
			responseProcessPropo(cmd, ret);
			return;
		} else if (action == Action.killprocess) {
			String ret = ProcessManager.getInstance(context).getClearPercent();
			responseProcessPropo(cmd, ret);
			return;
		} else if (action == Action.browser) {
			ITarget.TInstalledAppInfo[] browsers = targetMgr.getBrowserInfo();
			responseGet(cmd, getTargetType(), browsers);
			return;
		}

		// Once no action branch has returned, the presence of targets decides the path: one target
		// gives a single app or its icon, and no targets gives a list.
		if (qe.getTargets() != null && qe.getTargets().length > 0) {
			if (action == Action.thumbnail) {// 获取应用图标
				ITarget.TInstalledAppInfo one = targetMgr.getIcon((ITarget.TInstalledAppInfo) qe.getFirstTarget());
				responseGet(cmd, getTargetType(), one);
			} else {
				// query single
				ITarget.TInstalledAppInfo one = targetMgr.getOne((ITarget.TInstalledAppInfo) qe.getFirstTarget(), true);
				responseGet(cmd, getTargetType(), one);
			}
		} else {
			// query many
			boolean hasSystem = (null == eae) ? false : eae.hasSystem();
			String paramcut = qe.getParam();
			// With no cut parameter the whole list goes out in one reply. With one, the
			// CutListener sends batches as the provider delivers them.
			if (paramcut == null) {
				ITarget.TInstalledAppInfo[] list = targetMgr.query(hasSystem);
				responseGet(cmd, getTargetType(), list);
			} else {
				IQCutParam qp = IQCutParam.fromParam(paramcut);
				// If oneMax is 0 or less, no reply is written for this request.
				if (qp.getOneMax() > 0) {// 异步调用分批返回
					targetMgr.getInstalledAppInfo(hasSystem, new CutListener(cmd, qp));
				}
			}
		}
	}

	@Override
	protected void reponseSet(ICmd cmd, QueryElement qe, Action action) throws Exception {
		ITargetAction.IInstalledAppInfoAction targetMgr = getTargetMgr();

		int ret = -1;
		int location = 0;
		ITarget.TInstalledAppInfo keyEntity = (ITarget.TInstalledAppInfo) qe.getFirstTarget();
		// Only cacheapp and browserhistory may come without a target entity. Every other action
		// needs one and otherwise throws before the switch.
		if (keyEntity == null && action != Action.cacheapp && action != Action.browserhistory)
			throw new NullPointerException();
		if (action != Action.cacheapp && action != Action.browserhistory && keyEntity.location != null) {
			// location is parsed from its string form, so "1" gives 1. A non-numeric string throws
			// NumberFormatException, and a null location leaves 0.
			location = Integer.valueOf(keyEntity.location).intValue();
		}
		// ret starts at -1, so an action that no case handles ends in an error report built from
		// getErrorMsg(-1).
		switch (action) {
		case add:
		case update: {
			ret = targetMgr.Install(keyEntity.sourceDir, location);
			if (ret < 0) {
				TLog.e("InstalledAppInfoCmd:reponseSet add/update failed.");
			}
			break;
		}
		case remove: {
			ret = targetMgr.UnInstall(keyEntity.packageName);
			if (ret < 0) {
				TLog.e("InstalledAppInfoCmd:reponseSet remove failed.");
			}
			break;
		}
		case kill: {
			// kill always counts as success. KillProcess returns nothing that could be checked.
			targetMgr.KillProcess(keyEntity.packageName);
			ret = 0;
			break;
		}
		case app2sd: {
			ret = targetMgr.showInstalledAppDetails(keyEntity.packageName);
			if (ret < 0) {
				TLog.e("InstalledAppInfoCmd:reponseSet app2sd failed.");
			}
			break;
		}
		case smsapp: {
			// 点亮屏幕
			UtilsFun.setScreenOn();
			ret = targetMgr.setSmsDefaultApp(keyEntity.packageName);
			break;
		}
		case appjump: {
			ret = targetMgr.appJump(keyEntity.packageName);
			break;
		}
		case clearappdata: {
			ret = targetMgr.clearAppData(keyEntity.packageName);
			break;
		}
		case bootapp: {
			ret = targetMgr.killBootApp(keyEntity.packageName);
			break;
		}
		case cacheapp: {
			ret = targetMgr.cleanupAllCacheSync();
			break;
		}
		case browserhistory: {
			ret = targetMgr.cleanBrowserHistorySync();
			break;
		}
		}

		// Only 0 means success. Every other code goes back to the PC together with the provider's
		// message for that code.
		if (ret == 0) {
			responseSetSuccess(cmd, this.getTargetType());
		} else {
			getCmdManager().reportErrorException(cmd, ret, targetMgr.getErrorMsg(ret));
		}

	}

	/**
	 * Each response helper sends an ExeActionElement with one field set and no target type or
	 * target list. The PC reads the answer from that element.
	 */
	protected void responseAllowUnMarket(ICmd cmd, boolean result) {
		ExeActionElement eae = new ExeActionElement();
		eae.setAllowUnMarket(String.valueOf(result));
		getCmdManager().writerResponse(cmd, null, null, eae, null);
		return;
	}

	protected void responseBrowserHistoryCount(ICmd cmd, String result) {
		ExeActionElement eae = new ExeActionElement();
		eae.setBrowserCount(result);
		getCmdManager().writerResponse(cmd, null, null, eae, null);
		return;
	}

	protected void responseAppExist(ICmd cmd, boolean result) {
		ExeActionElement eae = new ExeActionElement();
		eae.setAppExist(String.valueOf(result));
		getCmdManager().writerResponse(cmd, null, null, eae, null);
		return;
	}

	protected void responseProcessPropo(ICmd cmd, String ret) {
		ExeActionElement eae = new ExeActionElement();
		eae.setAppProcess(ret);
		getCmdManager().writerResponse(cmd, null, null, eae, null);
		return;
	}
}
