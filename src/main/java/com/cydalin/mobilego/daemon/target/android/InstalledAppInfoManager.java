/*
 * Reports on and acts on the apps installed on an Android device. It lists apps with size, version
 * and storage details, and fills in cache and data sizes on request. It installs, uninstalls and
 * moves apps, clears caches and app data, lists and disables boot-time receivers, and reports the
 * default SMS app, browsers and the foreground package. The listing calls query, getAppCount and
 * getInstalledAppInfo first rebuild mInstalledAppList from launcher activities, which
 * isAppInInstalledList then uses to filter system packages, and toInstalledAppInfo turns each
 * PackageInfo into the transfer record. Privileged actions try pm commands through mRootMgr with
 * shellQuote-quoted arguments, and many fall back to a system screen that asks the user to
 * confirm; getErrorMsg maps the numeric results to text. Calls that wait on package observers
 * block the calling thread on a CountDownLatch until the system answers.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.cydalin.mobilego.ChangeDefaultSMSActivity;
import com.cydalin.mobilego.daemon.cmd.CmdManager;
import com.cydalin.mobilego.daemon.cmd.rootMgr;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;
import com.cydalin.mobilego.daemon.util.TLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class InstalledAppInfoManager implements ITargetAction.IInstalledAppInfoAction {

    /**
     * Broadcast action names covering package changes, connectivity, calls, wifi, unlock, time,
     * power, bluetooth, location providers and incoming SMS, kept as one static array.
     */
    private static final String[] actionList = {"android.intent.action.PACKAGE_ADDED",
            "android.intent.action.PACKAGE_REPLACED", "android.intent.action.PACKAGE_REMOVED",
            "android.intent.action.PACKAGE_CHANGED", "android.net.conn.CONNECTIVITY_CHANGE",
            "android.intent.action.ANY_DATA_STATE", "android.intent.action.NEW_OUTGOING_CALL",
            "android.intent.action.PHONE_STATE", "android.net.wifi.STATE_CHANGE", "android.net.wifi.WIFI_STATE_CHANGED",
            "android.intent.action.USER_PRESENT", "android.intent.action.TIME_SET",
            "android.intent.action.ACTION_POWER_CONNECTED", "android.intent.action.ACTION_POWER_DISCONNECTED",
            "android.bluetooth.adapter.action.STATE_CHANGED", "android.location.PROVIDERS_CHANGED",
            "android.provider.Telephony.SMS_RECEIVED"};

    private PackageManager packageManager;

    private Context context;

    private rootMgr mRootMgr;

    private ActivityManager am;

    /**
     * Package name to summed total PSS of the processes that host it. getherAppRunningInfo builds
     * it, and getAppRunningInfo reads it, so the map must be built before any per-app lookup.
     */
    private Map<String, Integer> mRunningApp;

    /**
     * Package names of launcher activities, replaced on each getInstalledAppList call. A package
     * with several launcher activities appears once per activity. While this is null,
     * isAppInInstalledList accepts every package.
     */
    private List<String> mInstalledAppList;


    /**
     * Compared case-insensitively in query so that this app's own record is placed first in the
     * result.
     */
    private final String myPackageName;

    /**
     * mRootMgr is set only when a CmdManager is given. The root paths below call it directly, so
     * they assume one was passed.
     */
    public InstalledAppInfoManager(final Context context, CmdManager cmdMgr) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.myPackageName = context.getPackageName();
        this.am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (cmdMgr != null)
            mRootMgr = cmdMgr.rootMgr();
    }

    /**
     * Keeps only activities that match MAIN plus LAUNCHER, the entries shown in the app drawer.
     * The list then decides which system packages the listing calls report.
     */
    private void getInstalledAppList() {
        mInstalledAppList = new ArrayList<String>();
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(i, 0);
        final int N = resolveInfoList.size();
        for (int j = 0; j < N; ++j) {
            ResolveInfo ri = resolveInfoList.get(j);
            mInstalledAppList.add(ri.activityInfo.packageName);

        }
    }

    /**
     * Accepts non-system packages outright. A system or updated-system package is accepted only if
     * the launcher list has not been built yet or contains its name, ignoring case. For example, a
     * preinstalled app with a drawer icon is kept, while a system package with no launcher
     * activity is dropped. A failed lookup also falls through to the launcher-list check.
     */
    private boolean isAppInInstalledList(String packagename) {
        try {
            PackageManager localPackageManager = context.getPackageManager();
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(packagename, 0);
            // A package with neither flag is accepted without looking at the launcher list. System
            // packages, and any whose lookup throws, fall through to the checks below.
            if (!((ApplicationInfo.FLAG_UPDATED_SYSTEM_APP & localApplicationInfo.flags) != 0 || (ApplicationInfo.FLAG_SYSTEM & localApplicationInfo.flags) != 0)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mInstalledAppList == null)
            return true;


        // A null name can never match an entry, so it is rejected once the list exists.
        if (packagename == null)
            return false;

        // Linear scan with equalsIgnoreCase, so the cost grows with the number of launcher
        // activities for each package checked.
        final int N = mInstalledAppList.size();
        for (int i = 0; i < N; ++i) {
            if (mInstalledAppList.get(i).equalsIgnoreCase(packagename))
                return true;
        }
        return false;
    }

    @Override
    public ITarget.TSizeCount getAppCount(boolean notShowSystemApp) {
        getInstalledAppList();
        ITarget.TSizeCount appSize = new ITarget.TSizeCount();
        List<PackageInfo> list = this.packageManager.getInstalledPackages(0);
        if (list == null)
            return appSize;
        for (PackageInfo packageInfo : list) {
            if (!isAppInInstalledList(packageInfo.packageName))
                continue;
            if (isSystemApp(packageInfo.applicationInfo.flags) && notShowSystemApp) {
                continue;
            }

            if (packageInfo.packageName.equals(context.getPackageName())) {
                continue;
            }

            // publicSourceDir is the APK path readable by other apps, so the file's length is the
            // installed package size without data or cache.
            File file = new File(packageInfo.applicationInfo.publicSourceDir);
            if (file.exists()) {
                appSize.totalSize += file.length();
            }
            // File.length() is 0 for a missing file, so an app whose APK is gone adds nothing to
            // either the size or the count.
            if (file.length() != 0) {
                appSize.count++;
            }
        }
        return appSize;

    }

    @Override
    public ITarget.TInstalledAppInfo[] query(boolean notShowSystemApp) {
        getInstalledAppList();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);

        if (packageInfoList == null)
            return null;
        final int N = packageInfoList.size();
        List<ITarget.TInstalledAppInfo> appInfoList = new ArrayList<ITarget.TInstalledAppInfo>();
        for (int i = 0; i < N; ++i) {
            PackageInfo packageInfo = packageInfoList.get(i);
            if (!isAppInInstalledList(packageInfo.packageName))
                continue;
            ITarget.TInstalledAppInfo appInfo = toInstalledAppInfo(packageInfo, notShowSystemApp);
            if (appInfo != null) {
                // Marks each record as a list entry, as opposed to the single, pic, packagename or
                // runningapp types set elsewhere.
                appInfo.type = ITarget.TInstalledAppInfo.Type.list;
                // Inserting at index 0 keeps this app's own record at the head of the array
                // whatever order the package manager used.
                if (appInfo.packageName.equalsIgnoreCase(myPackageName))
                    appInfoList.add(0, appInfo);
                else
                    appInfoList.add(appInfo);
            }


        }

        return appInfoList.toArray(new ITarget.TInstalledAppInfo[0]);
    }

    @Override
    public void getInstalledAppInfo(boolean notShowSystemApp, ITargetAction.ICutListener cutListener) {

        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        if (packageInfoList == null) {
            cutListener.responseSubGet(0, 0, null);
            return;
        }
        getInstalledAppList();


        List<ITarget.TInstalledAppInfo> appInfoList = new ArrayList<ITarget.TInstalledAppInfo>();

        for (PackageInfo packageInfo : packageInfoList) {
            if (!isAppInInstalledList(packageInfo.packageName) || packageInfo.packageName.startsWith("com.cydalin"))
                continue;


            ITarget.TInstalledAppInfo appInfo = toInstalledAppInfo(packageInfo, notShowSystemApp);
            if (appInfo != null) {
                appInfo.type = ITarget.TInstalledAppInfo.Type.list;
                appInfoList.add(appInfo);
            }

        }

        // totalCount comes from the listener, not from a division done here. The paging below
        // relies on it matching the number of pages nPage produces.
        final int totalCount = cutListener.getTimeCount(appInfoList.size());
        final int nPage = cutListener.getOneMax();

        int index = 0;

        boolean callBack = false;
        List<ITarget.TInstalledAppInfo> subInfo = new ArrayList<ITarget.TInstalledAppInfo>();
        // Sends each full page with an increasing index. For example, with 25 records, nPage 10
        // and totalCount 3, pages 0 and 1 carry ten records each. The five left over are sent
        // after the loop as page totalCount - 1 = 2. The loop stops once index reaches totalCount.
        for (ITarget.TInstalledAppInfo info : appInfoList) {
            subInfo.add(info);
            if (subInfo.size() >= nPage) {
                cutListener.responseSubGet(index, totalCount, subInfo.toArray(new ITarget.TInstalledAppInfo[0]));
                subInfo.clear();
                callBack = true;
                index++;
                if (index >= totalCount) break;
            }

        }
        // A leftover partial page is always labelled as the last page, totalCount - 1, rather than
        // with the running index.
        if (subInfo.size() > 0) {
            cutListener.responseSubGet(totalCount - 1, totalCount, subInfo.toArray(new ITarget.TInstalledAppInfo[0]));
            appInfoList.clear();
            callBack = true;
        }
        // Reached only when no page was sent, for example with zero records. The listener still
        // gets one empty page 0, so it always sees a reply.
        if (!callBack) {
            cutListener.responseSubGet(0, totalCount, subInfo.toArray(new ITarget.TInstalledAppInfo[0]));
            appInfoList.clear();
        }


    }

    @Override
    public ITarget.TInstalledAppInfo getOne(ITarget.TInstalledAppInfo appInfo, boolean isHaveCache) {

        // Starting from an empty record means a NameNotFoundException thrown before the
        // reassignment returns this empty object.
        ITarget.TInstalledAppInfo tmp = new ITarget.TInstalledAppInfo();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(appInfo.packageName, 0);
            tmp = toInstalledAppInfo(packageInfo, true);
            // an app whose APK is gone answers as one that is not installed
            if (tmp == null)
                return new ITarget.TInstalledAppInfo();
            if (isHaveCache)
                tmp = getAppCache(tmp);
            else tmp.type = ITarget.TInstalledAppInfo.Type.list;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        return tmp;

    }


    /**
     * Fills permissions, uid, cacheSize and dataSize in place and returns the same object. Below
     * API 26 it blocks the calling thread until the stats observer runs.
     */
    public ITarget.TInstalledAppInfo getAppCache(final ITarget.TInstalledAppInfo appInfo) {


        try {
            // The second lookup with GET_PERMISSIONS is what fills requestedPermissions. If the
            // package requests none, the permissions field keeps whatever it held before.
            PackageInfo info = packageManager.getPackageInfo(appInfo.packageName, 0);

            PackageInfo packageInfo = packageManager.getPackageInfo(info.packageName, PackageManager.GET_PERMISSIONS);

            if (packageInfo.requestedPermissions != null) {
                appInfo.permissions = Arrays.asList(packageInfo.requestedPermissions);
            }


            // Marks the record as a single-app detail reply even if the size lookups below fail.
            appInfo.type = ITarget.TInstalledAppInfo.Type.single;

            int uid = packageInfo.applicationInfo.uid;
            appInfo.uid = uid;
            // From API 26 apps get sizes from StorageStatsManager; the hidden call below throws there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                StorageStats stats = ((StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE))
                        .queryStatsForPackage(StorageManager.UUID_DEFAULT, appInfo.packageName, android.os.Process.myUserHandle());
                // Sizes are set only when positive, so a zero size leaves the field null.
                // getBrowserInfo and getAllCacheInfoSync rely on this and treat null as "nothing
                // to report".
                if (stats.getCacheBytes() > 0)
                    appInfo.cacheSize = String.valueOf(stats.getCacheBytes());
                if (stats.getDataBytes() > 0)
                    appInfo.dataSize = String.valueOf(stats.getDataBytes());
                return appInfo;
            }
            // Count of one: the observer releases it once, letting the await below return only
            // after the sizes have been written into appInfo.
            final CountDownLatch latch = new CountDownLatch(1);
            // getPackageSizeInfo is not public API, so it is found by reflection on the runtime
            // PackageManager class. If the method is missing or the invoke fails, the outer catch
            // logs it and appInfo comes back with no sizes.
            Method getPackageSizeInfo = packageManager.getClass().getMethod(
                    "getPackageSizeInfo", String.class,
                    IPackageStatsObserver.class);

            getPackageSizeInfo.invoke(packageManager, appInfo.packageName,
                    new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(
                                PackageStats packageStats, boolean succeeded)
                                throws RemoteException {
                            if (packageStats.cacheSize > 0)
                                appInfo.cacheSize = String.valueOf(packageStats.cacheSize);

                            if (packageStats.dataSize > 0)
                                appInfo.dataSize = String.valueOf(packageStats.dataSize);

                            latch.countDown();
                        }
                    });
            try {
                // The wait has no timeout, so the thread stays here until the system calls
                // onGetStatsCompleted.
                latch.await();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return appInfo;
    }

    /**
     * With includeSystem false, system apps give null. The result is also null when
     * the APK at publicSourceDir is missing, and callers drop null entries.
     */
    private ITarget.TInstalledAppInfo toInstalledAppInfo(PackageInfo packageInfo, boolean includeSystem) {
        // The system test includes updated system apps, so an updated preinstalled app is also
        // excluded when includeSystem is false.
        final boolean isSystemApp = isSystemApp(packageInfo.applicationInfo.flags);
        if (isSystemApp && !includeSystem)
            return null;

        ITarget.TInstalledAppInfo appInfo = new ITarget.TInstalledAppInfo();
        // loadLabel gives the user-visible name and may fall back to the package name when the app
        // has no label.
        appInfo.appName = packageInfo.applicationInfo.loadLabel(this.packageManager).toString();
        appInfo.packageName = packageInfo.packageName;
        appInfo.versionName = packageInfo.versionName;
        // versionCode is sent as a decimal string, for example 1203 becomes "1203".
        appInfo.versionCode = String.valueOf(packageInfo.versionCode);
        appInfo.isSystem = isSystemApp ? 1 : 0;
        // sourceDir also drives the file checks below, so a record is built only for packages
        // whose APK path is readable on disk.
        appInfo.sourceDir = packageInfo.applicationInfo.publicSourceDir;

        appInfo.uid = packageInfo.applicationInfo.uid;

        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
            appInfo.isExtStorage = 1;
        } else {
            appInfo.isExtStorage = 0;
        }

        final File file = new File(appInfo.sourceDir);
        if (file.exists()) {
            // installDate is the APK file's last-modified time in milliseconds, not a value
            // reported by the package manager.
            appInfo.size = file.length();
            appInfo.installDate = file.lastModified();

            if (isAppcanMove(packageInfo))
                appInfo.isCanMove = 1;
            else
                appInfo.isCanMove = 0;
        } else {
            return null;
        }


        return appInfo;
    }


    //Install
    /**
     * Default - let the system decide
     */
    private static final int INSTALL_LOCATION_UNSPECIFIED = -1;
    /**
     * Default install location
     */
    private static final int INSTALL_LOCATION_AUTO = 0;
    /**
     * Install on sdcard
     */
    private static final int INSTALL_LOCATION_PREFER_EXTERNAL = 2;

    /**
     * The fixed location
     */
    private static final int APP_INSTALL_EXTERNAL = 2;

    /**
     * app forward lock
     */
    private static final int FLAG_FORWARD_LOCK = 1<<29;


    /**
     * Decides in order. An app already on external storage is movable. A system or forward-locked
     * app (bit 29) is not. Otherwise the installLocation value read by reflection decides: auto
     * (0), preferExternal (2) and unspecified (-1) are movable, and any other value, such as 1, is
     * not. If the reflection fails, the answer is true on API 8 and later and false below it.
     */
    public boolean isAppcanMove(PackageInfo packageInfo) {
        try {
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                return true;
            }

            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || ((packageInfo.applicationInfo.flags & FLAG_FORWARD_LOCK) != 0)) {
                return false;
            }

            // installLocation is read through reflection, so its absence shows up as an exception
            // handled by the catch below, not as a compile error.
            Field installLocationField = ApplicationInfo.class.getField("installLocation");
            int nDefaultInstallLoc = installLocationField.getInt(packageInfo.applicationInfo);

            switch (nDefaultInstallLoc) {
                case INSTALL_LOCATION_AUTO:
                case INSTALL_LOCATION_PREFER_EXTERNAL:
                    return true;
                case INSTALL_LOCATION_UNSPECIFIED:
                    TLog.v(packageInfo.packageName + "install location is  unspecified.");
                    return true;

                default:
                    return false;
            }
        } catch (Exception e) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                return true;
        }
        return false;
    }


    /**
     * Rebuilds mRunningApp from the running process list with one memory query per pid. A process
     * hosting several packages adds its whole PSS to each of them, and a package spread over
     * processes gets the sum. For example, process A (20000) hosting x and y plus process B (5000)
     * hosting x gives x = 25000 and y = 20000. Returns early, leaving the old map, when there is
     * no ActivityManager.
     */
    private void getherAppRunningInfo() {
        if (am == null) {
            return;
        }
        mRunningApp = new HashMap<String, Integer>();

        List<ActivityManager.RunningAppProcessInfo> appProcessList = am.getRunningAppProcesses();
        int size = appProcessList.size();
        for (int i = 0; i < size; i++) {
            ActivityManager.RunningAppProcessInfo appProcess = appProcessList.get(i);
            int pid = appProcess.pid;
            Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(new int[]{pid});
            String[] pkgList = appProcess.pkgList;
            int pkgListSize = pkgList.length;
            for (int j = 0; j < pkgListSize; j++) {
                // getTotalPss is in kilobytes and is read once per package entry of the same
                // process, so every package in pkgList gets the same figure.
                int memSize = memoryInfoArray[0].getTotalPss();
                if (mRunningApp.containsKey(pkgList[j])) {
                    memSize += mRunningApp.get(pkgList[j]);
                }
                mRunningApp.put(pkgList[j], memSize);
            }
        }
    }

    /**
     * Needs getherAppRunningInfo to have built mRunningApp first. It writes "0" or "1" into
     * isRunning and, for running apps, the summed PSS as a decimal string.
     */
    private void getAppRunningInfo(PackageInfo packageInfo, ITarget.TInstalledAppInfo appInfo) {
        appInfo.isRunning = "0";
        if (mRunningApp.containsKey(packageInfo.packageName)) {
            appInfo.isRunning = "1";
            appInfo.memory = String.valueOf(mRunningApp.get(packageInfo.packageName));
        }

    }

    /**
     * Exact, case-sensitive match over every installed package, system ones included, unlike the
     * launcher-filtered listings.
     */
    @Override
    public boolean isAppExist(String packageName) {
        PackageManager pkManager = context.getPackageManager();
        List<PackageInfo> list = pkManager.getInstalledPackages(0);
        List<String> packageList = new ArrayList<String>();
        for (PackageInfo pkg : list) {
            packageList.add(pkg.packageName);
        }

        return packageList.contains(packageName);
    }


    /**
     * Draws the drawable onto a bitmap at its intrinsic size and returns the bitmap as PNG bytes.
     * Opaque icons use RGB_565 and all others use ARGB_8888 so that transparency survives. The
     * quality argument 100 has no effect for PNG, which is lossless.
     */
    private byte[] drawableToByte(Drawable icon) {

        Bitmap bitmap = null;
        int opacity = icon.getOpacity();
        int width = icon.getIntrinsicWidth();
        int height = icon.getIntrinsicHeight();

        bitmap = Bitmap.createBitmap(
                width,
                height,
                opacity != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // setBounds must come before draw, or the drawable renders into whatever bounds it had,
        // which may be empty.
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bs = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
        }
        return bs;
    }


    /**
     * Root-only install. It returns -1 when non-market installs are off, when the path contains
     * androiddaemon.apk, when the device is not rooted, or when the root command fails, and it has
     * no fallback to the system installer. Flag 0 runs a plain pm install, 1 adds -f for internal
     * storage, 2 adds -s for the sdcard, and any other value behaves like 0. A command that ran is
     * scored by getCommandErrorCode from the output mRootMgr kept.
     */
    public int InstallAPK(String path, int flag) {
        if (!isAllowUnMarketInstall(false))
            return -1;
        File apkFile = new File(path);
        String dataDir = apkFile.getParent();

        // An APK in this app's private cache directory gets read permission for other uids (705 on
        // the directory, 604 on the file), so that an installer running outside this app can open
        // it.
        if (dataDir.equalsIgnoreCase(context.getCacheDir().getPath())) {
            exec(new String[]{"chmod", "705", dataDir});
            exec(new String[]{"chmod", "604", path});
        }

        if (path.toLowerCase().contains("androiddaemon.apk"))
            return -1;

        if (rootMgr.isPhoneRooted()) {
            boolean ret;
            if (flag == 0) {
                ret = mRootMgr.runRootCommand("pm install " + shellQuote(path));
            } else if (flag == 1) {
                ret = mRootMgr.runRootCommand("pm install -f " + shellQuote(path));
            } else if (flag == 2) {
                ret = mRootMgr.runRootCommand("pm install -s " + shellQuote(path));
            } else {
                ret = mRootMgr.runRootCommand("pm install " + shellQuote(path));
            }
            if (ret) {
                return getCommandErrorCode(mRootMgr.getExecRes());

            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }



    /**
     * Same checks and flag mapping as InstallAPK, but it falls back to the system installer screen
     * instead of failing. The fallback is used when the device is not rooted, when the root
     * command fails, and always for a path containing androiddaemon.apk. It returns 1 from that
     * screen, or a getCommandErrorCode result from the root path. Passing false means a disabled
     * non-market setting returns -1 without opening settings.
     */
    @Override
    public int Install(String path, int flag) {
        if (!isAllowUnMarketInstall(false))
            return -1;

        File apkFile = new File(path);
        String dataDir = apkFile.getParent();
        if (dataDir.equalsIgnoreCase(context.getCacheDir().getPath())) {
            exec(new String[]{"chmod", "705", dataDir});
            exec(new String[]{"chmod", "604", path});
        }

        if (path.toLowerCase().contains("androiddaemon.apk"))
            return normalInstallApk(path);


        if (rootMgr.isPhoneRooted()) {
            boolean ret;
            if (flag == 0) {
                ret = mRootMgr.runRootCommand("pm install " + shellQuote(path));
            } else if (flag == 1) {
                ret = mRootMgr.runRootCommand("pm install -f " + shellQuote(path));
            } else if (flag == 2) {
                ret = mRootMgr.runRootCommand("pm install -s " + shellQuote(path));
            } else {
                ret = mRootMgr.runRootCommand("pm install " + shellQuote(path));
            }
            if (!ret) {
                return normalInstallApk(path);

            } else {
                return getCommandErrorCode(mRootMgr.getExecRes());
            }
        } else {
            return normalInstallApk(path);

        }
    }

    /**
     * Turns pm output into a numeric code. Null or empty text gives 0, and each known failure
     * name, compared ignoring case, gives the code that getErrorMsg later turns back into the same
     * text. For example, "INSTALL_FAILED_OLDER_SDK" gives 8. Any other text, whatever it says,
     * gives -1.
     */
    private int getCommandErrorCode(String error) {
        TLog.e("install apk errorCode = " + error);
        if ((error == null) || (error.length() == 0))
            return 0;

        int errorCode = -1;

        if (error.equalsIgnoreCase("install_failed_invalid_apk")) {
            errorCode = 4;
        } else if (error.equalsIgnoreCase("install_failed_insufficient_storage")) {
            errorCode = 5;
        } else if (error.equalsIgnoreCase("install_failed_missing_shared_library")) {
            errorCode = 6;
        } else if (error.equalsIgnoreCase("install_failed_container_error")) {
            errorCode = 7;
        } else if (error.equalsIgnoreCase("install_failed_older_sdk")) {
            errorCode = 8;
        } else if (error.equalsIgnoreCase("install_failed_shared_user_incompatible")) {
            errorCode = 9;
        } else if (error.equalsIgnoreCase("install_failed_update_incompatible")) {
            errorCode = 10;
        } else if (error.equalsIgnoreCase("install_failed_dexopt")) {
            errorCode = 11;
        } else if (error.equalsIgnoreCase("install_failed_already_exists")) {
            errorCode = 12;
        } else if (error.equalsIgnoreCase("install_failed_conflicting_provider")) {
            errorCode = 13;
        } else if (error.equalsIgnoreCase("install_parse_failed_inconsistent_certificates")) {
            errorCode = 14;
        } else if (error.equalsIgnoreCase("install_parse_failed_manifest_malformed")) {
            errorCode = 15;
        } else if (error.equalsIgnoreCase("install_parse_failed_unexpected_exception")) {
            errorCode = 16;
        } else if (error.equalsIgnoreCase("install_parse_failed_no_certificates")) {
            errorCode = 17;
        } else if (error.equalsIgnoreCase("install_failed_media_unavailable")) {
            errorCode = 30;
        }

        return errorCode;
    }

    /**
     * Opens the system package installer for the file through ACTION_VIEW with the APK MIME type.
     * It returns 1 right after starting the activity; getErrorMsg reports 1 as waiting for
     * confirmation on the phone. The install outcome is not observed.
     */
    public int normalInstallApk(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + path),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
        return 1;
    }


    /**
     * Removes a system APK and its sibling .odex, found by replacing the extension. For example,
     * /system/app/Foo.apk pairs with /system/app/Foo.odex. /system is remounted first when it is
     * not writable, and a failed remount returns false. The .odex is removed before the APK, and
     * any failed rm returns false at once. If neither file exists, the result is the remount's
     * true, or false when /system was already writable.
     */
    private boolean deleteSystemApkFile(String sourcePath) {
        String path = sourcePath.substring(0, sourcePath.lastIndexOf("."));
        String odexPath = path + ".odex";
        boolean result = false;
        if (!new File("/system").canWrite()) {
            result = mRootMgr.mountSystem(false);
            if (!result) {
                return false;
            }
        }

        if (new File(odexPath).exists()) {
            mRootMgr.runRootCommand("chmod 777 " + shellQuote(odexPath));
            result = mRootMgr.runRootCommand("rm " + shellQuote(odexPath));
            if (!result)
                return false;
        }


        if (new File(sourcePath).exists()) {
            mRootMgr.runRootCommand("chmod 777 " + shellQuote(sourcePath));
            result = mRootMgr.runRootCommand("rm " + shellQuote(sourcePath));
            if (!result)
                return false;
        }
        return result;

    }

    /**
     * Chooses the removal by where the APK lives. Under /system/app it deletes the files (19 on
     * failure). Under /data/cust/app it remounts the cust_backup block (20 on failure), then
     * deletes the APK (19 on failure). Under /data/app, where updated system apps sit, it uses pm
     * uninstall and falls back to the uninstall screen (2). Any other path gives -1, and success
     * gives 0.
     */
    private int uninstallSystemApp(PackageInfo packageInfo) {
        String srcPath = packageInfo.applicationInfo.publicSourceDir;

        if (srcPath.startsWith("/system/app")) {
            if (!deleteSystemApkFile(srcPath)) {
                return 19;
            }

        } else if (srcPath.startsWith("/data/cust/app")) {
            if (!mRootMgr.runRootCommand("mount -o,remount -t yaffs2 /dev/block/mtdblock0 /cust_backup")) {
                return 20;
            }

            if (new File(srcPath).exists()) {
                mRootMgr.runRootCommand("chmod 777 " + shellQuote(srcPath));
                if (!mRootMgr.runRootCommand("rm " + shellQuote(srcPath)))
                    return 19;
            }
        } else if (srcPath.startsWith("/data/app")) {
            if (!mRootMgr.runRootCommand("pm uninstall " + shellQuote(packageInfo.packageName))) {
                return normalUninstallApk(packageInfo.packageName);
            }
        } else {
            return -1;
        }

        return 0;
    }

    /**
     * Result codes: 0 for root success, 2 when the system uninstall screen was opened, 18 for a
     * system app on an unrooted device, 19 or 20 from uninstallSystemApp, and -1 for an unknown
     * path or any exception, including an unknown package name.
     */
    @Override
    public int UnInstall(String packageName) {
        int errorCode = 0;
        try {
            PackageManager pm = context.getPackageManager();
            boolean isSystemApp = false;
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                isSystemApp = isSystemApp(packageInfo.applicationInfo.flags);
            }

            if (rootMgr.isPhoneRooted()) {
                if (isSystemApp) {
                    errorCode = uninstallSystemApp(packageInfo);
                } else {
                    // A failed root uninstall of a user app falls back to the confirmation screen,
                    // so the caller sees 2 instead of an error.
                    if (!mRootMgr.runRootCommand("pm uninstall " + shellQuote(packageName))) {
                        errorCode = normalUninstallApk(packageName);
                    }
                }
            } else {
                if (isSystemApp) {
                    errorCode = 18;
                } else {
                    errorCode = normalUninstallApk(packageName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = -1;
        }
        return errorCode;
    }

    /**
     * Starts ACTION_DELETE on a package: URI, for example "package:com.example.app", and returns 2
     * without waiting for the user's choice.
     */
    private int normalUninstallApk(String packageName) {
        String packageURI = "package:" + packageName;
        Uri uri = Uri.parse(packageURI);
        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return 2;
    }


    /**
     * Wraps the argument in single quotes so the shell treats it as one word. Each embedded quote
     * becomes '\'' to close, escape and reopen the quoting. For example, a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Runs the command directly through ProcessBuilder, without a shell. It gathers all of stderr,
     * then a newline, then all of stdout, and returns them as one string, or "" if starting or
     * reading fails. The finally block closes both streams and destroys the process on every path.
     */
    private String exec(String[] command) {
        ProcessBuilder builder = new ProcessBuilder(command);
        InputStream in = null;
        InputStream err = null;
        Process process = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            process = builder.start();
            err = process.getErrorStream();
            int i;
            while ((i = err.read()) != -1) {
                bos.write(i);
            }
            bos.write("\n".getBytes());
            in = process.getInputStream();
            while ((i = in.read()) != -1) {
                bos.write(i);
            }
            return new String(bos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (err != null) err.close();
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) process.destroy();
        }
        return "";
    }

    @Override
    public boolean isAllowUnMarketInstall(boolean isShowSet) {
        // The secure setting defaults to 0 when absent, so a missing value counts as non-market
        // installs not allowed.
        boolean isAllow = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) != 0;

        Log.i("llc", "isAllow==" + isAllow + ";isShowSet==" + isShowSet);
        // Opens the settings screen only when installs are blocked and the caller asked for it;
        // the install methods pass false.
        if ((!isAllow) && (isShowSet)) {
            ApkInstallationSettings();
        }

        return isAllow;
    }

    /**
     * Opens application settings below API 14 and security settings from API 14 on, with CLEAR_TOP
     * and NEW_TASK because the context may not be an activity.
     */
    private void ApkInstallationSettings() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
        } else {
            intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    @Override
    public void KillProcess(String pName) {
        if (pName.equals("com.cydalin.mobilego"))
            return;
        am.killBackgroundProcesses(pName);
    }

    /**
     * Moves the installed app between internal storage and sdcard.
     *
     * @param path package name of the app
     */
    @Override
    public int showInstalledAppDetails(String path) {
        // The parameter is used as a package name for the lookup and the settings fallback. A
        // lookup failure leaves errorCode at -1.
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        boolean getAppInfo = true;
        int errorCode = -1;
        try {
            packageInfo = pm.getPackageInfo(path, 0);
        } catch (Exception e) {
            getAppInfo = false;
            errorCode = -1;
            TLog.e("InstalledAppInfoManager::showInstalledAppDetails, getPackageInfo exception: " + e.toString());
        }


        if (getAppInfo && packageInfo != null) {
            if (!isAppcanMove(packageInfo)) {
                TLog.e("InstalledAppInfoManager::app can Not move, packageName: " + path);
                errorCode = -1;
            } else {
                if (rootMgr.isPhoneRooted()) {
                    // On a rooted device the move is a reinstall of the same APK with -r. An app
                    // now on external storage (FLAG_EXTERNAL_STORAGE) gets -f to bring it back
                    // inside, and any other gets -s to send it to the sdcard. The result is scored
                    // by getCommandErrorCode.
                    String moveCmd = "pm install -r -s ";
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                        moveCmd = "pm install -r -f ";
                        // app exists in the extranal sdcard
                    }
                    boolean ret = mRootMgr.runRootCommand(moveCmd + shellQuote(packageInfo.applicationInfo.publicSourceDir));
                    if (ret) {
                        errorCode = getCommandErrorCode(mRootMgr.getExecRes());
                    } else {
                        errorCode = -1;
                    }
                } else {
                    errorCode = normalApp2SDcard(path);
                }
            }
        }

        return errorCode;
    }


    /**
     * Opens the system app details screen, where the user can move the app, and returns 3 for
     * "confirm on phone". From API 9 it uses ACTION_APPLICATION_DETAILS_SETTINGS with a package:
     * URI. Older versions target the Settings InstalledAppDetails activity with extra key "pkg" on
     * API 8 and "com.android.settings.ApplicationPkgName" below it.
     */
    private int normalApp2SDcard(String path) {
        Intent intent = new Intent();
        String PKG = "pkg";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts("package", path, null);
            intent.setData(uri);
        } else {
            String strInterPackage = "com.android.settings.ApplicationPkgName";
            {

                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO)
                    PKG = "pkg";
                else
                    PKG = strInterPackage;
            }
            intent.setAction("android.intent.action.VIEW");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(PKG, path);
        }

        context.startActivity(intent);
        return 3;
    }

    @Override
    public String getErrorMsg(int errorCode) {
        String errorMsg = "unknow failed";
        switch (errorCode) {
            case 1:
                UtilsFun.setScreenOn();
                errorMsg = "app install confirm on phone";
                break;
            case 2:
                UtilsFun.setScreenOn();
                errorMsg = "app uninstall confirm on phone";
                break;
            case 3:
                UtilsFun.setScreenOn();
                errorMsg = "app move confirm on phone";
                break;
            case -1:
                errorMsg = "unknow failed";
                break;
            case 0:
                errorMsg = "unknow failed";
                break;
            case 4:
                errorMsg = "install_failed_invalid_apk";
                break;

            case 5:
                errorMsg = "install_failed_insufficient_storage";
                break;
            case 6:
                errorMsg = "install_failed_missing_shared_library";
                break;
            case 7:
                errorMsg = "install_failed_container_error";
                break;
            case 8:
                errorMsg = "install_failed_older_sdk";
                break;
            case 9:
                errorMsg = "install_failed_shared_user_incompatible";
                break;
            case 10:
                errorMsg = "install_failed_update_incompatible";
                break;
            case 11:
                errorMsg = "install_failed_dexopt";
                break;
            case 12:
                errorMsg = "install_failed_already_exists";
                break;
            case 13:
                errorMsg = "install_failed_conflicting_provider";
                break;
            case 14:
                errorMsg = "install_parse_failed_inconsistent_certificates";
                break;
            case 15:
                errorMsg = "install_parse_failed_manifest_malformed";
                break;
            case 16:
                errorMsg = "install_parse_failed_unexpected_exception";
                break;
            case 17:
                errorMsg = "install_parse_failed_no_certificates";
                break;
            case 18:
                errorMsg = "uninstall system app for unroot";
                break;
            case 19:
                errorMsg = "delete system file failed";
                break;
            case 20:
                errorMsg = "remount block failed";
                break;
            case 30:
                errorMsg = "install_failed_media_unavailable";
                break;
            default:
                break;
        }
        return errorMsg;
    }

    @Override
    public int clearAppData(String path) {
        if (mRootMgr.runRootCommand("pm clear " + shellQuote(path)))
            return 0;
        else {
            if (rootMgr.runCommand(rootMgr.getRootSu(), "pm clear " + shellQuote(path)) == 0)
                return 0;
            else
                return -1;
        }
    }

    @Override
    public ITarget.TInstalledAppInfo getIcon(ITarget.TInstalledAppInfo appInfo) {
        try {

            PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.packageName, 0);
            appInfo.icon = drawableToByte(packageInfo.applicationInfo.loadIcon(packageManager));
            appInfo.type = ITarget.TInstalledAppInfo.Type.pic;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appInfo;

    }

    @Override
    public ITarget.TInstalledAppInfo getDefaultSmsApp() {

        String packageNameSms = null;
        String packageNameSecure = "Secure";

        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.KITKAT) {
            packageNameSms = Settings.Secure.getString(context.getContentResolver(), "sms_default_application");
            if (TextUtils.isEmpty(packageNameSms)) {
                try {
                    packageNameSms = Settings.Secure.getString(context.getContentResolver(), "sms_default_application");
                    packageNameSecure = packageNameSms;
                } catch (Exception e) {
                    TLog.d("e:" + e.toString());
                    e.printStackTrace();
                }
            }
            if (TextUtils.isEmpty(packageNameSms)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse("smsto:");
                intent.setData(uri);
                intent.setType("vnd.android-dir/mms-sms");
                ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                packageNameSms = resolveInfo == null ? null : resolveInfo.activityInfo.packageName;  // 默认短信应用的包名
            }
            TLog.d("getDefaultSmsApp:" + packageNameSms + " packageNameSms: Sms packageNameSecure: " + packageNameSecure);

            ITarget.TInstalledAppInfo appInfo = new ITarget.TInstalledAppInfo();
            appInfo.packageName = packageNameSms;
            appInfo.type = ITarget.TInstalledAppInfo.Type.single;
            return appInfo;
        }
        return null;
    }

    @Override
    public int setSmsDefaultApp(String packageName) {

        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(context, ChangeDefaultSMSActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return 0;
        } else if (version >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return 0;
    }

    @Override
    public int appJump(String path) {
        try {
            Intent intent = new Intent();
            intent = packageManager.getLaunchIntentForPackage(path);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public ITarget.TInstalledAppInfo[] getBootApp() {
        Intent intent = new Intent("android.intent.action.BOOT_COMPLETED");
        PackageManager pm = context.getPackageManager();
        // GET_DISABLED_COMPONENTS returns disabled receivers too. That is why they are filtered
        // explicitly below.
        List<ResolveInfo> list = pm.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);
        if (list.size() == 0) return null;
        List<ITarget.TInstalledAppInfo> bootAppList = new ArrayList<ITarget.TInstalledAppInfo>();
        for (ResolveInfo info : list) {
            ComponentName name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            ApplicationInfo applicationInfo = info.activityInfo.applicationInfo;

            if (isSystemApp(applicationInfo.flags)) continue;

            // getComponentEnabledSetting reports the explicit setting only. A receiver left at its
            // default state is kept even if its manifest turns it off.
            if (pm.getComponentEnabledSetting(name) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) continue;
            ITarget.TInstalledAppInfo app = new ITarget.TInstalledAppInfo();
            app.packageName = applicationInfo.packageName;
            app.type = ITarget.TInstalledAppInfo.Type.packagename;
            if (bootAppList.contains(app)) continue;
            bootAppList.add(app);
        }

        return bootAppList.toArray(new ITarget.TInstalledAppInfo[0]);

    }

    @Override
    public int killBootApp(String appPackageName) {
        try {
            Intent intent = new Intent("android.intent.action.BOOT_COMPLETED");

            PackageManager pm = context.getPackageManager();

            List<ResolveInfo> list = pm.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);

            List<String> classNameList = new ArrayList<String>();
            for (ResolveInfo info : list) {
                if (info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(appPackageName)) {
                    ComponentName name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                    if (pm.getComponentEnabledSetting(name) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                        classNameList.add(name.getClassName());

                }
            }
            if (classNameList.size() > 0) {

                for (String className : classNameList) {
                    if (!mRootMgr.runRootCommand("pm disable " + shellQuote(appPackageName + "/" + className)))
                        if (rootMgr.runCommand(rootMgr.getRootSu(), "pm disable " + shellQuote(appPackageName + "/" + className)) != 0)
                            return -1;

                }
            }

            return 0;
        } catch (Exception e) {
            return -1;
        }

    }

    @Override
    public int cleanBrowserHistorySync() {
        try {
            Uri uri = Uri.parse("content://browser/bookmarks");
            context.getContentResolver().delete(uri, "bookmark = 0", null);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int getBrowserhistoryCount() {
        int count = 0;
        Uri uri = Uri.parse("content://browser/bookmarks");
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, "bookmark = 0", null, null);
            count = cursor.getCount();
        } catch (Exception e) {
            return count;
        }
        return count;
    }

    @Override
    public ITarget.TInstalledAppInfo[] getBrowserInfo() {
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse("http://www.baidu.com"));

        intent.setComponent(null);
        PackageManager pm = context.getPackageManager();
        List list = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        List<ITarget.TInstalledAppInfo> browserList = new ArrayList<ITarget.TInstalledAppInfo>();
        for (Object object : list) {
            ResolveInfo resolveInfo = (ResolveInfo) object;
            ITarget.TInstalledAppInfo app = new ITarget.TInstalledAppInfo();
            app.packageName = resolveInfo.activityInfo.packageName;
            ITarget.TInstalledAppInfo browser = getOne(app, true);
            TLog.d("browser=" + browser.packageName);
            if (browser.dataSize != null) {
                browserList.add(browser);
            }
        }
        return browserList.toArray(new ITarget.TInstalledAppInfo[0]);
    }

    @Override
    public ITarget.TInstalledAppInfo[] getAllCacheInfoSync() {
        PackageManager pm = context.getPackageManager();
        List<ITarget.TInstalledAppInfo> cacheAppList = new ArrayList<ITarget.TInstalledAppInfo>();
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        int length = packageInfoList.size();
        for (int i = 0; i < length; i++) {
            PackageInfo pkg = packageInfoList.get(i);
            ITarget.TInstalledAppInfo app = new ITarget.TInstalledAppInfo();
            app.packageName = pkg.packageName;
            ITarget.TInstalledAppInfo tmp = getOne(app, true);
            if (tmp.cacheSize != null) {
                cacheAppList.add(tmp);
                long size = Long.parseLong(tmp.cacheSize);
                TLog.d("package=" + tmp.packageName + "  size=" + tmp.cacheSize);
            }
        }
        return cacheAppList.toArray(new ITarget.TInstalledAppInfo[0]);
    }

    /**
     * Calls the hidden deleteApplicationCacheFiles through reflection and waits, with no timeout,
     * until the observer reports completion. If the method cannot be found or invoked, the
     * exception is logged and the call returns at once.
     */
    public void cleanSingleAppCache(String packageName){
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            Method mClearCache = packageManager.getClass().getMethod("deleteApplicationCacheFiles",String.class,IPackageDataObserver.class);
            mClearCache.invoke(packageManager, packageName, new IPackageDataObserver.Stub() {
                        @Override
                        public void onRemoveCompleted(String packageName, boolean succeeded )
                               throws RemoteException {
                            latch.countDown();
                            TLog.d("name="+packageName+" issuceed="+ succeeded);
                        }
                    });
            latch.await();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int cleanupAllCacheSync() {

        final CountDownLatch latch = new CountDownLatch(1);
        try {
            Method mClearCache = packageManager.getClass().getMethod("freeStorageAndNotify",long.class,IPackageDataObserver.class);
            mClearCache.invoke(packageManager, Long.MAX_VALUE, new IPackageDataObserver.Stub() {
                                  @Override
                                  public void onRemoveCompleted(String packageName, boolean succeeded )
                                          throws RemoteException {
                                      latch.countDown();
                                  }
                              });

            // wait for observer to be called
            latch.await();

            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public ITarget.TInstalledAppInfo getRunningApp() {
        ITarget.TInstalledAppInfo info = new ITarget.TInstalledAppInfo();
        info.appName = getTopPackageName();
        info.type = ITarget.TInstalledAppInfo.Type.runningapp;
        return info;
    }

    /**
     * The method depends on the API level. Below 21 it takes the top task's package. On 21 it
     * returns the first running process that hosts exactly one package, in the order the list
     * gives. From 22 it needs usage access and picks the package with the latest lastTimeUsed in
     * the last 10 seconds; for example, A at 1000 and B at 1500 gives B. It returns null when no
     * stats fall in that window, and "" without usage access.
     */
    private String getTopPackageName() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ComponentName top =am.getRunningTasks(1).get(0).topActivity;
            return top.getPackageName();
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            List <ActivityManager.RunningAppProcessInfo> appList =am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo app :appList) {
                if (app.pkgList.length == 1) {
                    return app.pkgList[0];
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("ACC", "-----------------------");
            boolean isHasPermission = isStatAccessPermissionSet(context);
            if (isHasPermission) {
                List<UsageStats> lists = getUsageStateList(context);
                if (null == lists || lists.size() == 0) {
                    return null;
                }
                UsageStats recentStats = null;
                for (UsageStats usageStats :lists) {
                    if (recentStats == null || recentStats.getLastTimeUsed() < usageStats.getLastTimeUsed()) {
                        recentStats = usageStats;
                    }
                }
                return recentStats.getPackageName();
            }
        }
        return "";
    }


    /**
     * Queries usage stats for the 10 000 ms ending now with INTERVAL_BEST. It returns an empty
     * list when the usage stats service is unavailable.
     */
    public static List<UsageStats> getUsageStateList(Context context) {
        Object statsObject =context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (statsObject != null) {
            UsageStatsManager statsManager = (UsageStatsManager)statsObject;
            long endTime = System.currentTimeMillis();
            long beginTime = endTime - 10000;
            return statsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, beginTime, endTime);
        }
        return Collections.emptyList();
    }


    /**
     * Checks the usage-access app op for this app's own uid and package. Only MODE_ALLOWED counts,
     * and any exception gives false.
     */
    public static boolean isStatAccessPermissionSet(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo =packageManager.getApplicationInfo(context.getPackageName(), 0);
            final AppOpsManager appOpsManager =(AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            return (mode == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            return false;
        }
    }


    private boolean isSystemApp(int flags) {
        // An updated system app also counts as system.
        if (((flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) || ((flags & ApplicationInfo.FLAG_SYSTEM) != 0))
            return true;
        else
            return false;
    }

    /**
     * Size observer that holds a record and a latch. On completion it writes positive cache and
     * data sizes into the record as decimal strings, the same rule the inline observer in
     * getAppCache follows.
     */
    class PkgSizeObserver extends IPackageStatsObserver.Stub {

        private ITarget.TInstalledAppInfo appInfo;
        private CountDownLatch latch;

        public PkgSizeObserver(ITarget.TInstalledAppInfo appInfo, CountDownLatch latch) {
            this.appInfo = appInfo;
            this.latch = latch;
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
            if (pStats.cacheSize > 0)
                appInfo.cacheSize = String.valueOf(pStats.cacheSize);

            if (pStats.dataSize > 0)
                appInfo.dataSize = String.valueOf(pStats.dataSize);


        }
    }

}
