/*
 * Builds ProcessInfo records for installed packages and APK files through PackageManager, then
 * sorts them into groups: user, system and game apps, the speed, white and black lists kept by
 * AppDBHelper, and apps with enabled or disabled broadcast receivers. Most methods start from
 * getInstalledPackages or getPackageArchiveInfo and turn each PackageInfo into a record through
 * getSingleInfoByPackage. They then filter with the flag checks, getLunchActivity and database
 * lookups. getAppInfos, getExsitsWhiteAppInfos and getCanDisableAndDisableApps each replace the
 * shared appInfos field with a fresh list. The context is static and set by every constructor
 * call.
 */
package com.cydalin.mobilego.process.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.cydalin.mobilego.daemon.util.TLog;
import com.cydalin.mobilego.database.AppDBHelper;
import com.cydalin.mobilego.process.bean.ProcessInfo;
import com.cydalin.mobilego.process.parser.GameMemoryParser;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handed out as a lazily created singleton through getInstance, though the constructor is public
 * as well.
 */
public class AppManager {
	/**
	 * Set once by getInstance and never replaced, so contexts passed to later getInstance calls
	 * are ignored.
	 */
	private static AppManager appManager;
	private PackageManager pckManager;
	/**
	 * Static and overwritten by each constructor call, so every instance reads the context given
	 * to the most recent construction.
	 */
	private static Context mContext;
	/**
	 * Result of the last call to getAppInfos, getExsitsWhiteAppInfos or
	 * getCanDisableAndDisableApps; each call assigns a new list rather than clearing the old one.
	 */
	private List<ProcessInfo> appInfos;
	private int mHasAppType;
	/**
	 * Broadcast actions whose receivers getBackApp collects; a receiver registered for several of
	 * them is returned once per action.
	 */
	private static final String[] actionList = new String[] {
			"android.intent.action.BOOT_COMPLETED",
			"android.intent.action.PACKAGE_ADDED",
			"android.intent.action.PACKAGE_REPLACED",
			"android.intent.action.PACKAGE_REMOVED",
			"android.intent.action.PACKAGE_CHANGED",
			"android.net.conn.CONNECTIVITY_CHANGE",
			"android.intent.action.ANY_DATA_STATE",
			"android.intent.action.NEW_OUTGOING_CALL",
			"android.intent.action.PHONE_STATE", "android.net.wifi.STATE_CHANGE",
			"android.net.wifi.WIFI_STATE_CHANGED",
			"android.intent.action.USER_PRESENT",
			"android.intent.action.TIME_SET",
			"android.intent.action.ACTION_POWER_CONNECTED",
			"android.intent.action.ACTION_POWER_DISCONNECTED",
			"android.bluetooth.adapter.action.STATE_CHANGED",
			"android.location.PROVIDERS_CHANGED",
			"android.provider.Telephony.SMS_RECEIVED" };

	public AppManager(Context mContext) {
		super();
		AppManager.mContext = mContext;
		// Cached PackageManager used by the archive, receiver and label queries below.
		pckManager = mContext.getPackageManager();
		getLunchActivity("com.cydalin.mobilego");
	}

	/**
	 * Synchronized so two threads calling first at once cannot create two instances; the context
	 * only matters on the first call.
	 */
	public static synchronized AppManager getInstance(Context context) {
		if (appManager == null)
			appManager = new AppManager(context);
		return appManager;
	}

	/**
	 * 获取所有有启动界面的程序
	 * 
	 * @return
	 */
	public List<ProcessInfo> getAppInfos() {
		appInfos = new ArrayList<ProcessInfo>();
		PackageManager manager = mContext.getPackageManager();
		List<PackageInfo> packageInfos = manager.getInstalledPackages(0);
		for (PackageInfo packageInfo : packageInfos) {
			if (isMyself(packageInfo.packageName)) // 排除自己
				continue;
			// 必须有启动界面
			boolean hasActivity = getLunchActivity(packageInfo.packageName);
			// Packages without a launch intent are left out entirely, so background-only apps
			// never appear in this list.
			if (hasActivity) {
				ProcessInfo info = getSingleInfoByPackage(packageInfo);
				// One GAME_DB lookup per package; the flag lets getExistSpeedList and
				// getGameInfosAndExistSpeedList pick the package out later.
				boolean isExistSpeedList = AppDBHelper.getInstance(mContext)
						.isExistData(packageInfo.packageName,
								AppDBHelper.GAME_DB);
				info.setExistSpeedList(isExistSpeedList);
				// Type codes: 3 for a non-system package that GameMemoryParser knows as a game, 1
				// for other non-system packages, 2 for system packages; getAppInfosForType filters
				// on these codes.
				if (!ProcessManager.getInstance(mContext).isSystemApp(
						packageInfo.applicationInfo.flags)) {
					if (GameMemoryParser.getInstance(mContext)
							.hasGamePackage(packageInfo.packageName)) {
						info.setAppType(3);
					} else {

						info.setAppType(1);
					}
				} else {
					if (ProcessManager.getInstance(mContext).isSystemApp(
							packageInfo.applicationInfo.flags))
						info.setAppType(2);
				}
				appInfos.add(info);
			}

		}
		return appInfos;
	}

	/**
	 * 存储用户程序到数据库
	 */
	public void insertUserApp() {
		PackageManager manager = mContext.getPackageManager();
		List<PackageInfo> packageInfos = manager.getInstalledPackages(0);
		// Uses this class's isSystemApp, which also counts updated system apps as system, and
		// unlike getAppInfos does not require a launch activity.
		for (PackageInfo packageInfo : packageInfos) {
			if (isMyself(packageInfo.packageName)) // 排除自己
				continue;
			// 用户程序
			if (!isSystemApp(packageInfo.applicationInfo.flags)) {
				ProcessInfo info = getSingleInfoByPackage(packageInfo);
				info.setAppType(1);
				AppDBHelper.getInstance(mContext).insertData(info,
						AppDBHelper.USER_APP_DB);
			}
		}
	}

	/**
	 * 获取程序图标
	 * 
	 * @param packageName
	 * @return
	 */
	public Drawable getIconForPackageName(String packageName) {
		try {
			PackageManager pm = mContext.getPackageManager();
			// A package that is not installed throws NameNotFoundException, which becomes a null
			// icon.
			ApplicationInfo appInfo = pm.getPackageInfo(packageName, 0).applicationInfo;
			return appInfo.loadIcon(pm);
		} catch (PackageManager.NameNotFoundException packageManagerCantGetIcon) {
			TLog.v("not fount icon");
			return null;
		}
	}

	// 获取未安装APK的图标
	public Drawable getIconUninstall(String apkPath) {
		PackageInfo info = pckManager.getPackageArchiveInfo(apkPath,
				PackageManager.GET_ACTIVITIES);
		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;

			// loadIcon reads resources through these paths, so both are pointed at the archive
			// file itself.
			appInfo.sourceDir = apkPath;
			appInfo.publicSourceDir = apkPath;
			return appInfo.loadIcon(pckManager);
		}
		return null;

	}

	/**
	 * 查找SpeedupBoost 数据获取，查找游戏加速列表
	 * 
	 * @return
	 */
	public List<ProcessInfo> getAppBoostLists() {
		List<ProcessInfo> infos = AppDBHelper.getInstance(mContext)
				.getAllData(AppDBHelper.GAME_DB);
		// A null or empty database result gives null, not an empty list, so callers must check for
		// null.
		if (infos != null && infos.size() > 0) {
			// 游戏加速列表都属于游戏
			for (ProcessInfo processInfo : infos) {
				// Every GAME_DB row belongs on the speed list, so the flag is set without another
				// lookup.
				processInfo.setExistSpeedList(true);
			}
			return infos;

		} else {
			return null;

		}

	}

	/**
	 * 获取Systme/User/游戏
	 * 
	 * @param list
	 * @param type
	 * @return
	 */
	public List<ProcessInfo> getAppInfosForType(List<ProcessInfo> list,
			int type) {
		return getAppInfosForTypeBus(list, type);
	}

	public List<ProcessInfo> getAppInfosForType(List<ProcessInfo> list,
			int type, int secondType) {
		return getAppInfosForTypeBus(list, type, secondType);
	}

	private List<ProcessInfo> getAppInfosForTypeBus(List<ProcessInfo> list,
			int type) {
		// 3333 is passed as a second type that none of the codes this class assigns (1, 2, 3)
		// equal, so for lists built here only entries of the given type match.
		return getAppInfosForTypeBus(list, type, 3333);
	}

	private List<ProcessInfo> getAppInfosForTypeBus(List<ProcessInfo> list,
			int type, int secondType) {
		List<ProcessInfo> singleList = null;
		// Returns null for null or empty input, otherwise a new list in the same order, possibly
		// empty. Example: types [1, 3, 2, 3] with type 3 and secondType 1 keep the first, second
		// and fourth entries.
		if (list != null && list.size() > 0) {
			singleList = new ArrayList<ProcessInfo>();
			for (int i = 0; i < list.size(); i++) {
				ProcessInfo info = list.get(i);
				if (info.getAppType() == type
						|| info.getAppType() == secondType) {
					singleList.add(info);
				}
			}
		}
		return singleList;
	}

	/**
	 * 获取游戏列表,系统加速列表
	 * 
	 * @param list
	 * @param type
	 * @return
	 */
	public List<ProcessInfo> getGameInfosAndExistSpeedList(
			List<ProcessInfo> list, int type) {
		List<ProcessInfo> singleList = null;
		if (list != null && list.size() > 0) {
			singleList = new ArrayList<ProcessInfo>();
			for (int i = 0; i < list.size(); i++) {
				ProcessInfo info = list.get(i);
				// 需要去掉黑名单程序
				boolean isBlackApp = AppDBHelper.getInstance(mContext)
						.isExistData(info.getPackageName(),
								AppDBHelper.BLACK_APP_DB);
				if (!isBlackApp) {
					// Kept when the type matches or the speed list flag is set; for example, type
					// 3 keeps games plus any other app on the speed list.
					if (info.getAppType() == type || info.isExistSpeedList()) {
						singleList.add(info);
					}
				}

			}
		}
		return singleList;
	}

	/**
	 * 获取系统加速列表
	 * 
	 * @param list
	 * @return
	 */
	public List<ProcessInfo> getExistSpeedList(List<ProcessInfo> list) {
		List<ProcessInfo> singleList = null;
		// Null for null or empty input; otherwise only entries flagged as on the speed list, in
		// their original order.
		if (list != null && list.size() > 0) {
			singleList = new ArrayList<ProcessInfo>();
			for (int i = 0; i < list.size(); i++) {
				ProcessInfo info = list.get(i);
				if (info.isExistSpeedList()) {
					singleList.add(info);
				}
			}
		}
		return singleList;
	}

	/**
	 * 根据包名获取程序信息
	 * 
	 * @param packageName
	 * @return
	 */
	public ProcessInfo getAppInfo(String packageName) {
		ProcessInfo info = null;
		try {
			// A package that is not installed logs the exception and yields null.
			PackageInfo packageInfo = pckManager.getPackageInfo(packageName, 0);
			info = getSingleInfoByPackage(packageInfo);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * 获取白名单进程信息
	 * 
	 * @return
	 */
	public List<ProcessInfo> getExsitsWhiteAppInfos() {
		appInfos = new ArrayList<ProcessInfo>();
		PackageManager manager = mContext.getPackageManager();
		List<PackageInfo> packageInfos = manager.getInstalledPackages(0);

		ProcessInfo info = null;
		List<String> allData = new ArrayList<String>();
		// Package names from WHITE_APP_DB; isCanKillApp judges each installed package against this
		// list, and only packages it accepts are returned.
		allData = AppDBHelper.getInstance(mContext).getAllPackageName(
				AppDBHelper.WHITE_APP_DB);
		for (PackageInfo packageInfo : packageInfos) {
			boolean canKill = ProcessManager.getInstance(mContext)
					.isCanKillApp(packageInfo.packageName, allData);

			if (canKill) {
				info = ProcessManager.getInstance(mContext)
						.getSingleProcessInfos(packageInfo.packageName);
				// Process type 2 marks a system package and 1 a user package, as judged by
				// ProcessManager's flag check.
				if (ProcessManager.getInstance(mContext).isSystemApp(
						packageInfo.applicationInfo.flags))
					info.setProcessType(2);
				else
					info.setProcessType(1);
			} else
				continue;
			appInfos.add(info);
		}

		return appInfos;
	}

	public boolean isInstall(String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			// GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept, so
			// those count as installed here.
			mContext.getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

	}

	/**
	 * 判断指定的Activity是否存在
	 * 
	 * @param packageName
	 * @param className
	 * @return
	 */
	public boolean activityIsexist(String packageName, String className) {
		Intent intent = new Intent();
		intent.setClassName(packageName, className);
		PackageManager pm = mContext.getPackageManager();

		// Resolving this explicit intent gives null when no activity matches the package and
		// class.
		ResolveInfo info = pm.resolveActivity(intent, 0);
		if (info == null)
			return false;

		return true;
	}

	/**
	 * 获取路径上APK的信息
	 * 
	 * @param path
	 * @return
	 */
	public List<ProcessInfo> getProcessInfoByPath(List<String> path) {
		List<ProcessInfo> infos = new ArrayList<ProcessInfo>();

		PackageInfo info = null;
		// A path that does not parse as an archive is left out.
		for (String apkPath : path) {
			info = pckManager.getPackageArchiveInfo(apkPath,
					PackageManager.GET_ACTIVITIES);
			if (info == null)
				continue;
			// getPackageArchiveInfo may leave sourceDir unset (see getIconUninstall), and
			// getSingleInfoByPackage reads the archive's path and size from it.
			info.applicationInfo.sourceDir = apkPath;
			ProcessInfo singleInfo = getSingleInfoByPackage(info);
			// Installed state is looked up by the archive's package name only, whatever its
			// version.
			singleInfo.setInstalled(isInstall(singleInfo.getPackageName()));
			infos.add(singleInfo);
		}
		return infos;
	}

	public PackageInfo getPkgInfoByPath(String path) {
		return pckManager.getPackageArchiveInfo(path,
				PackageManager.GET_ACTIVITIES);
	}

	public String getApkPath(List<String> paths, ProcessInfo info) {
		// Matches the package name ignoring case and the version code exactly. The first matching
		// path wins, unparsable paths are skipped, and null means no match.
		for (String apkPath : paths) {
			TLog.d("apkpath=" + apkPath);
			PackageInfo packageInfo = pckManager.getPackageArchiveInfo(apkPath,
					PackageManager.GET_ACTIVITIES);
			if (packageInfo == null)
				continue;
			if (packageInfo.packageName
					.equalsIgnoreCase(info.getPackageName()))
				if (packageInfo.versionCode == info.getVersionCode())
					return apkPath;
		}
		return null;
	}

	/**
	 * 判断程序是否有界面
	 * 
	 * @param packageName
	 * @return
	 */
	public boolean getLunchActivity(String packageName) {
		boolean hasActivity = false;
		try {
			// getLaunchIntentForPackage returns null for packages without a launcher entry; the
			// NullPointerException that follows is what turns that case into false.
			Intent startIntent = mContext.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			String startActivityName = startIntent.getComponent()
					.getClassName();
			if (startActivityName != null) {
				hasActivity = true;
			}
		} catch (NullPointerException e) {
			hasActivity = false;
		}
		return hasActivity;
	}

	/**
	 * 判断是否为自身
	 * 
	 * @param packageName
	 * @return
	 */
	public boolean isMyself(String packageName) {
		String myPackageName = mContext.getPackageName();

		// packageName must be non-null, since equals is called on it.
		if (packageName.equals(myPackageName))
			return true;
		return false;
	}

	/**
	 * 根据PACKAGEINFO 获取单个进程信息
	 * 
	 * @param packageInfo
	 * @return
	 */
	public ProcessInfo getSingleInfoByPackage(PackageInfo packageInfo) {
		ProcessInfo info;
		info = new ProcessInfo();
		info.setAppName(packageInfo.applicationInfo.loadLabel(pckManager)
				.toString());
		info.setPackageName(packageInfo.packageName);
		info.setVersionCode(packageInfo.versionCode);
		info.setVersionName(packageInfo.versionName);
		// firstInstallTime exists from API 9, hence the check above FROYO (API 8); older devices
		// leave the date unset.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
			info.setFirstInstalledDate(packageInfo.firstInstallTime);
		info.setAppPath(packageInfo.applicationInfo.sourceDir);
		String sourceDir = packageInfo.applicationInfo.sourceDir;
		// sourceDir must be non-null, since new File(null) throws; getProcessInfoByPath sets it
		// for archives.
		File file = new File(sourceDir);
		if (file.exists()) {
			// Size is the APK's length in bytes as a decimal string, e.g. "5242880" for a 5 MB
			// file; it is left unset when the file is missing.
			info.setCodesize(String.valueOf(file.length()));
		}
		return info;
	}

	public List<ProcessInfo> getCanDisableAndDisableApps() {
		appInfos = new ArrayList<ProcessInfo>();
		try {
			List<PackageInfo> packages = pckManager.getInstalledPackages(0);
			for (PackageInfo packageInfo : packages) {
				ProcessInfo info = getSingleInfoByPackage(packageInfo);
				// A package that can be disabled is listed as enabled. Otherwise a package already
				// disabled by the user is listed with its ApplicationInfo kept, and all others are
				// skipped. Any exception during the scan discards the partial list and returns
				// null.
				if (isCanDisableApp(packageInfo.applicationInfo)) {
					info.setDisabled(false);
					appInfos.add(info);
				} else if (isDisabledApp(packageInfo.applicationInfo)) {
					info.setaInfo(packageInfo.applicationInfo);
					info.setDisabled(true);
					appInfos.add(info);
				}
			}
		} catch (Exception e) {
			Log.i("llc", "Package manager has died");
			return null;
		}

		return appInfos;

	}

	public boolean isCanDisableApp(ApplicationInfo info) {
		// All must hold: system flag set, not persistent, not built for factory test, has a launch
		// activity, currently enabled, and not the Settings package.
		return ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
				&& ((info.flags & ApplicationInfo.FLAG_PERSISTENT) == 0)
				&& ((info.flags & ApplicationInfo.FLAG_FACTORY_TEST) == 0)
				&& getLunchActivity(info.packageName) && info.enabled
				&& !(info.packageName).equals("com.android.settings");
	}

	public boolean isDisabledApp(ApplicationInfo info) {

		if (info == null)
			return false;
		// Both values are read by reflection through getEnabledState; if either is missing or
		// unreadable, the result is false.
		Object enable = getEnabledState(info, "enabled");
		Object enableSetting = getEnabledState(info, "enabledSetting");

		if (enable == null) {
			return false;
		} else {
			if (enableSetting == null) {
				return false;
			} else {
				// Disabled only when enabled is false and enabledSetting equals
				// COMPONENT_ENABLED_STATE_DISABLED_USER; a package turned off in any other way
				// returns false.
				return !(Boolean) enable
						&& (Integer) enableSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
			}
		}

	}

	public Object getEnabledState(Object object, String fieldName) {
		try {
			// getDeclaredField searches only the object's own runtime class, not its superclasses.
			// A missing field, an access failure or a null object all yield null.
			Field fieldobj = object.getClass().getDeclaredField(fieldName);
			fieldobj.setAccessible(true);
			return fieldobj.get(object);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取注册了后台广播接收器的APP，按启用/禁用分组
	 * 
	 * @return
	 */
	public HashMap<String, List<ProcessInfo>> getBackApp() {
		HashMap<String, List<ProcessInfo>> map = new HashMap<String, List<ProcessInfo>>();
		List<ResolveInfo> list = new ArrayList<ResolveInfo>();
		for (String action : actionList) {
			Intent intent = new Intent(action);
			List<ResolveInfo> actionReceivers = pckManager.queryBroadcastReceivers(
					intent, PackageManager.GET_DISABLED_COMPONENTS);
			list.addAll(actionReceivers);
		}
		// No receivers for any action gives null rather than an empty map.
		if (list.size() == 0) {
			return null;
		}
		ProcessInfo info;
		List<ProcessInfo> enableList = new ArrayList<ProcessInfo>();
		List<ProcessInfo> disableList = new ArrayList<ProcessInfo>();
		Map<String, List<String>> enableReceiverMap = new HashMap<String, List<String>>();
		Map<String, List<String>> disableReceiverMap = new HashMap<String, List<String>>();
		// Boot receivers split by enabled state; used below to tell boot-only packages from those
		// that also start on other broadcasts.
		HashMap<String, List<String>> bootEnable = getBootApp(true);
		HashMap<String, List<String>> bootDisable = getBootApp(false);

		for (ResolveInfo resInfo : list) {
			ApplicationInfo appInfo = resInfo.activityInfo.applicationInfo;
			String pkg = appInfo.packageName;
			String cls = resInfo.activityInfo.name;
			boolean enable = true;
			ComponentName component = new ComponentName(pkg, cls);
			int state = pckManager.getComponentEnabledSetting(component);
			// Only COMPONENT_ENABLED_STATE_DISABLED counts as disabled; default, enabled and other
			// states are treated as enabled.
			if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
				enable = false;
			}
			// System packages, including updated system apps, and this app are skipped. Each
			// remaining receiver class is filed under its package in the enabled or the disabled
			// map.
			if (!isSystemApp(appInfo.flags)
					&& !getInstance(mContext).isMyself(pkg)) {
				if (enable) {
					if (enableReceiverMap.containsKey(pkg)
							&& !enableReceiverMap.get(pkg).contains(cls)) {
						enableReceiverMap.get(pkg).add(cls);
					} else if (!enableReceiverMap.containsKey(pkg)) {
						List<String> clsList1 = new ArrayList<String>();
						clsList1.add(cls);
						enableReceiverMap.put(pkg, clsList1);
					}
				} else {
					if (disableReceiverMap.containsKey(pkg)
							&& !disableReceiverMap.get(pkg).contains(cls)) {
						disableReceiverMap.get(pkg).add(cls);
					} else if (!disableReceiverMap.containsKey(pkg)) {
						List<String> clsList2 = new ArrayList<String>();
						clsList2.add(cls);
						disableReceiverMap.put(pkg, clsList2);
					}
				}
			}
		}

		for (Map.Entry<String, List<String>> entry : enableReceiverMap.entrySet()) {
			String packageName = entry.getKey();
			List<String> clsList = entry.getValue();
			// getAppInfo reads the installed package again to build the record.
			info = getAppInfo(packageName);
			// BOOT when the package's enabled boot receivers match its collected receivers in
			// count; BOOT_BACK when it also has others or has only disabled boot receivers; BACK
			// with no boot receiver. Example: receiver A for BOOT_COMPLETED and B for
			// PACKAGE_ADDED give 1 boot against 2 collected, so BOOT_BACK.
			if (bootEnable.containsKey(packageName)
					|| bootDisable.containsKey(packageName)) {
				if (bootEnable.containsKey(packageName)) {
					List<String> boots = bootEnable.get(packageName);
					if (boots.size() == clsList.size()) {
						info.setStatType(ProcessInfo.StartType.BOOT);
					} else {
						info.setStatType(ProcessInfo.StartType.BOOT_BACK);
					}
				} else {
					info.setStatType(ProcessInfo.StartType.BOOT_BACK);
				}
			} else {
				info.setStatType(ProcessInfo.StartType.BACK);
			}
			info.setReceiver(clsList);
			info.setEnable(true);
			enableList.add(info);
		}

		for (Map.Entry<String, List<String>> entry : disableReceiverMap.entrySet()) {
			String packageName = entry.getKey();
			// A package with both enabled and disabled receivers is reported only in the enabled
			// list.
			if (enableReceiverMap.containsKey(packageName))
				continue;
			List<String> clsList = entry.getValue();
			info = getAppInfo(packageName);
			// Same count comparison as above, made against the disabled boot receivers only.
			if (bootDisable.containsKey(packageName)) {
				List<String> boots = bootDisable.get(packageName);
				if (boots.size() == clsList.size()) {
					info.setStatType(ProcessInfo.StartType.BOOT);
				} else {
					info.setStatType(ProcessInfo.StartType.BOOT_BACK);
				}
			} else {
				info.setStatType(ProcessInfo.StartType.BACK);
			}
			info.setReceiver(clsList);
			info.setEnable(false);
			disableList.add(info);
		}
		// Each key is present only when its list is non-empty, so an empty map can be returned.
		if (enableList.size() > 0) {
			map.put("advanced_enable_app", enableList);
		}
		if (disableList.size() > 0) {
			map.put("advanced_disable_app", disableList);
		}
		return map;
	}

	public HashMap<String, List<String>> getBootApp(boolean enable) {
		// Null when nothing receives BOOT_COMPLETED. Otherwise the map goes from package name to
		// receiver classes, holding only receivers whose enabled state equals enable; only
		// COMPONENT_ENABLED_STATE_DISABLED counts as disabled.
		Intent intent = new Intent("android.intent.action.BOOT_COMPLETED");
		List<ResolveInfo> list = pckManager.queryBroadcastReceivers(intent,
				PackageManager.GET_DISABLED_COMPONENTS);
		if (list.size() == 0) {
			return null;
		}
		HashMap<String, List<String>> map = new HashMap<String, List<String>>();
		for (ResolveInfo resInfo : list) {
			ApplicationInfo appInfo = resInfo.activityInfo.applicationInfo;
			String pkg = appInfo.packageName;
			String cls = resInfo.activityInfo.name;
			ComponentName component = new ComponentName(pkg, cls);
			boolean state = (pckManager.getComponentEnabledSetting(component) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
			// Excludes system packages and this app with the same test getBackApp uses, so the
			// counts compared there cover the same packages.
			if (isSystemApp(appInfo.flags)
					|| getInstance(mContext).isMyself(pkg)) {
				continue;
			}
			if (enable != state)
				continue;
			if (map.containsKey(pkg) && !map.get(pkg).contains(cls)) {
				map.get(pkg).add(cls);
			} else {
				List<String> clsList1 = new ArrayList<String>();
				clsList1.add(cls);
				map.put(pkg, clsList1);
			}
		}
		return map;
	}

	/**
	 * 获取安装包信息
	 * 
	 * @param apkPath
	 * @return
	 */
	public ProcessInfo getApkFileInfo(String apkPath) {
		long startTime = System.currentTimeMillis();
		File filepath = new File(apkPath);
		// Rejects a missing file or a name that does not end in .apk, in any letter case.
		if (!filepath.exists() || !apkPath.toLowerCase().endsWith(".apk")) {
			System.out.println("文件路径不正确");
			return null;
		}
		try {
			/* 准备要添加的数据层 */
			String pkgname = "";
			PackageManager pm = mContext.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_ACTIVITIES);
			pkgname = info.packageName;
			String appname = "";
			ProcessInfo infoProcess = new ProcessInfo();
			// An installed package takes its icon from the installed copy and its label from the
			// archive's ApplicationInfo; otherwise both come from the file itself.
			if (pkgname != null && isInstall(pkgname)) {
				infoProcess.setInstalled(true);
				infoProcess.setAppIcon(getIconForPackageName(pkgname));
				appname = info.applicationInfo.loadLabel(pm).toString();
			} else {
				infoProcess.setInstalled(false);
				infoProcess.setAppIcon(getIconUninstall(apkPath));

				appname = getApkName(apkPath);
			}
			// The fallback name is the file name up to its last dot, e.g. game.v2.apk becomes
			// game.v2.
			if (appname == null) {
				File myapkfile = new File(apkPath);
				String fullname = myapkfile.getName();
				appname = fullname
						.substring(0, fullname.lastIndexOf("."));
			}
			if (!TextUtils.isEmpty(appname)) {
				infoProcess.setAppName(appname);
			} else {
				File myapkfile = new File(apkPath);
				String fullname = myapkfile.getName();
				appname = fullname
						.substring(0, fullname.lastIndexOf("."));
				infoProcess.setAppName(appname);
			}
			infoProcess.setPackageName(pkgname);
			String version = info.versionName;
			if (version != null) {
				infoProcess.setVersionName(version);
			} else {
				infoProcess.setVersionName("1.0");
			}
			String fileLength = String.valueOf(new File(apkPath).length());
			infoProcess.setCodesize(fileLength);
			long endTime = System.currentTimeMillis();
			System.out.println(endTime - startTime);
			return infoProcess;
		} catch (Exception e) {
			// Any exception, such as from a file PackageManager cannot parse, yields null.
			e.printStackTrace();

		}
		return null;
	}

	public String getApkName(String path) {
		Class<?> parserClass;
		String appName = null;
		try {

			// Uses the platform PackageParser through reflection, so it works only where the
			// String constructor and the four-argument parsePackage exist; any failure returns
			// null.
			parserClass = Class.forName("android.content.pm.PackageParser");

			Constructor<?> mConstruct = parserClass.getConstructor(String.class);
			Object packageParser = mConstruct.newInstance(path);
			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();
			Method parseMethod = parserClass.getDeclaredMethod("parsePackage",
					File.class, String.class, DisplayMetrics.class, int.class);
			Object parsedPackage = parseMethod.invoke(packageParser, new File(path), path,
					metrics, 0);
			if (parsedPackage == null) {
				return null;
			}

			Field appInfoField = parsedPackage.getClass().getDeclaredField("applicationInfo");
			if (appInfoField.get(parsedPackage) == null) {
				return null;
			}

			ApplicationInfo mAppInfo = (ApplicationInfo) appInfoField.get(parsedPackage);
			// An AssetManager pointed at the APK lets labelRes resolve against the archive's own
			// resources rather than this app's.
			Class<?> assetManagerClass = Class.forName("android.content.res.AssetManager");
			Object assetManager = assetManagerClass.newInstance();
			Method addAssetPath = assetManagerClass.getDeclaredMethod("addAssetPath",
					String.class);
			addAssetPath.invoke(assetManager, path);

			// Resources are built with this app's display metrics and configuration, so the label
			// is resolved for the device's current configuration.
			Class<Resources> class_resource = Resources.class;
			Resources mRes = mContext.getResources();

			/* construct the resource with the AssetManager */
			Resources tmpRes = class_resource.getConstructor(
					assetManager.getClass(),
					mRes.getDisplayMetrics().getClass(),
					mRes.getConfiguration().getClass())
					.newInstance(assetManager, mRes.getDisplayMetrics(),
							mRes.getConfiguration());

			if (mAppInfo != null) {
				// A labelRes of 0 means no label resource, so the file name up to its last dot is
				// used instead.
				if (mAppInfo.labelRes != 0) {
					appName = (String) tmpRes.getText(mAppInfo.labelRes);

				} else {
					File myapkfile = new File(path);
					String fullname = myapkfile.getName();
					appName = fullname
							.substring(0, fullname.lastIndexOf("."));
				}
			}
			return appName;
		} catch (Exception e) {

			e.printStackTrace();
			return null;

		}
	}

	public boolean isSystemApp(int flags) {
		// System when either FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is set; for example, flags
		// with only FLAG_UPDATED_SYSTEM_APP still give true, and flags of 0 give false.
		if (((flags & ApplicationInfo.FLAG_SYSTEM) == 0)
				&& ((flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)) {
			return false;
		} else {
			return true;
		}
	}
}
