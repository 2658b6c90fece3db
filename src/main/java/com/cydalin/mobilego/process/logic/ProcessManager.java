/*
 * Measures memory use, lists running apps for a cleaner, and kills the background processes of
 * apps that pass a kill filter. getProcessInfos groups running processes under each package they
 * host, drops packages rejected by isCanKillApp, then joins the rest with installed applications
 * and builds one ProcessInfo per package through getAppInfo. getAppInfo gets its memory figure by
 * summing PSS in getProcessMemory. The usage percentage compares available memory from
 * ActivityManager with MemTotal from /proc/meminfo, both in KB. clearProcess kills every package
 * that getProcessInfos(true) returns, and getClearPercent measures usage around that call.
 */
package com.cydalin.mobilego.process.logic;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Debug;

import com.cydalin.mobilego.daemon.util.UnitUtil;
import com.cydalin.mobilego.database.AppDBHelper;
import com.cydalin.mobilego.process.bean.ProcessInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessManager {
    /**
     * Public and also exposed by a getter and setter; nothing else in this class reads or writes
     * it.
     */
    public long processMemorySizeForType;
    private static ProcessManager processManager;
    /**
     * Both hold the last values computed by getProcessPropo, in KB.
     */
    private long memorySize;
    private long totalMemory;
    private ActivityManager activityManager;
    private Context mContext;

    /**
     * Stores the context and the ActivityManager that the memory queries and clearProcess use.
     */
    public ProcessManager(Context context) {
        this.mContext = context;

        activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
    }

    public synchronized static ProcessManager getInstance(Context context) {
        if (processManager == null) {
            processManager = new ProcessManager(context);
        }
        return processManager;
    }

    // available memory in KB
    public long getSystemAvaialbeMemorySize() {
        MemoryInfo memoryInfo = new MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // availMem is in bytes, so dividing by 1024 gives KB to match MemTotal; 2,147,483,648
        // bytes becomes 2,097,152 KB.
        return memoryInfo.availMem / 1024;
    }

    /**
     * Reads only the first line of /proc/meminfo and keeps its digits as the total in KB; an
     * IOException leaves the result at 0.
     */
    public long getTotalMemory() {
        long mTotal = 0;
        String path = "/proc/meminfo";
        String firstLine = null;
        int totalLine = 0;
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 2048);
            firstLine = bufferedReader.readLine();
            totalLine = firstLine.indexOf("MemTotal:");
            bufferedReader.close();
            String subMemoryLine = firstLine.substring(totalLine);
            // Every run of non-digits is removed, so "MemTotal:  3891234 kB" becomes 3891234.
            mTotal = Long.parseLong(subMemoryLine.replaceAll("\\D+", ""));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mTotal;
    }

    // get processinfo which process type is selected
    public List<ProcessInfo> getProcessInfosForType(
            List<ProcessInfo> processInfos, int type) {
        // Type 0 returns the input list unfiltered; any other value keeps entries with that
        // process type (1 for non-system, 2 for system, as getAppInfo sets them).
        if (type == 0) {
            return processInfos;
        }

        List<ProcessInfo> processList = new ArrayList<ProcessInfo>();
        for (ProcessInfo info : processInfos) {
            if (info.getProcessType() == type) {
                processList.add(info);
            }
        }
        return processList;
    }

    // get Memory percent
    public String getProcessPropo() {
        memorySize = getSystemAvaialbeMemorySize();
        totalMemory = getTotalMemory();
        // Used memory is total minus available, both in KB, passed on as a percentage of the
        // total.
        return formatProp(totalMemory - memorySize, totalMemory);
    }

    /**
     * Returns null if either value is 0; otherwise the percentage rounded to a whole number, so
     * 1,500,000 used of 3,000,000 gives "50".
     */
    public static String formatProp(long used, long total) {
        String prop = null;
        if (used == 0 || total == 0) {
            return prop;
        }
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(0);
        prop = numberFormat.format((float) used / (float) total * 100);
        return prop;
    }

    /**
     * With isThird true each ProcessInfo carries only memory and package name, which is all
     * clearProcess needs; with false the label, process names, pids, running flag and type are
     * filled as well.
     */
    public List<ProcessInfo> getProcessInfos(boolean isThird) {
        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> installedApplications = pm
                .getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

        List<String> whiteNames = AppDBHelper.getInstance(mContext).getAllPackageName(AppDBHelper.WHITE_APP_DB);
        Map<String, List<RunningAppProcessInfo>> maps = new HashMap<String, List<RunningAppProcessInfo>>();
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> mProcessInfos = activityManager.getRunningAppProcesses();
        // A process can host several packages through pkgList, so it is added to the list of each
        // one; a process with two packages appears under both keys.
        for (RunningAppProcessInfo processInfo : mProcessInfos) {
            String[] packageList = processInfo.pkgList;
            for (int i = 0; i < packageList.length; i++) {
                String packageName = packageList[i];
                // Filtering here means whitelisted, system-prefixed, launcher and self packages
                // never reach the result.
                if (isCanKillApp(packageName,whiteNames)) {
                    if (maps.containsKey(packageName)) {
                        maps.get(packageName).add(processInfo);
                    } else {
                        List<RunningAppProcessInfo> runningAppProcessInfos = new ArrayList<RunningAppProcessInfo>();
                        runningAppProcessInfos.add(processInfo);
                        maps.put(packageName, runningAppProcessInfos);
                    }
                }
            }
        }
        List<ProcessInfo> mList = new ArrayList<ProcessInfo>();
        // Walking installed applications fixes the output order and drops any running package that
        // has no ApplicationInfo.
        for (ApplicationInfo info : installedApplications) {
            if (maps.containsKey(info.packageName)) {
                ProcessInfo processInfo = getAppInfo(info, maps.get(info.packageName), isThird, pm);
                mList.add(processInfo);
            }
        }
        maps.clear();
        return mList;
    }

    /**
     * Memory and package name are set before the isThird check, so the short form still carries
     * both.
     */
    private ProcessInfo getAppInfo(ApplicationInfo info, List<RunningAppProcessInfo> runningAppProcessInfos, boolean isThird, PackageManager pm) {
        ProcessInfo processInfo = new ProcessInfo();
        List<String> processNames = new ArrayList<String>();
        List<Integer> pids = new ArrayList<Integer>();
        for (RunningAppProcessInfo runningProcess : runningAppProcessInfos) {
            processNames.add(runningProcess.processName);
            pids.add(runningProcess.pid);
        }
        processInfo.setMemory(getProcessMemory(pids));
        processInfo.setPackageName(info.packageName);
        if (!isThird) {
            processInfo.setAppName((String) info.loadLabel(pm));
            processInfo.setMemory(getProcessMemory(pids)); // memory M
            processInfo.setPackageName(info.packageName);
            processInfo.setProcessName(processNames);
            processInfo.setPid(pids);
            processInfo.setRunning(true);
            boolean isSystem = isSystemApp(info.flags);
            if (!isSystem) {
                // 1 marks a non-system app and 2 a system or updated system app, per isSystemApp.
                processInfo.setProcessType(1);
            } else {
                processInfo.setProcessType(2);
            }
        }
        return processInfo;
    }

    /**
     * Looks up one package without the isCanKillApp filter. A running package gets full details
     * from getAppInfo, a non-running one gets only type, label and package name, and an unknown
     * package returns an empty ProcessInfo after the NameNotFoundException is caught.
     */
    public ProcessInfo getSingleProcessInfos(String packageName) {
        ProcessInfo processInfo = new ProcessInfo();
        boolean isThird = false;

        ApplicationInfo info = null;
        PackageManager pm = mContext.getPackageManager();
        try {
            info = pm.getPackageInfo(packageName, 0).applicationInfo;

            Map<String, List<RunningAppProcessInfo>> maps = new HashMap<String, List<RunningAppProcessInfo>>();
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> mProcessInfos = activityManager.getRunningAppProcesses();
            for (RunningAppProcessInfo processInfo2 : mProcessInfos) {
                String[] packageList = processInfo2.pkgList;
                for (int i = 0; i < packageList.length; i++) {
                    String packageName2 = packageList[i];
                    if (maps.containsKey(packageName2)) {
                        maps.get(packageName2).add(processInfo2);
                    } else {
                        List<RunningAppProcessInfo> runningAppProcessInfos = new ArrayList<RunningAppProcessInfo>();
                        runningAppProcessInfos.add(processInfo2);
                        maps.put(packageName2, runningAppProcessInfos);
                    }
                }
            }
            if (maps.containsKey(packageName)) {
                processInfo = getAppInfo(info, maps.get(packageName), isThird, pm);
            } else {
                // Tests FLAG_SYSTEM alone, whereas isSystemApp also counts
                // FLAG_UPDATED_SYSTEM_APP.
                boolean notSystem = (info.flags & ApplicationInfo.FLAG_SYSTEM) <= 0;
                if (notSystem) {
                    processInfo.setProcessType(1);
                } else {
                    processInfo.setProcessType(2);
                }
                processInfo.setAppName((String) info.loadLabel(pm));
                processInfo.setPackageName(info.packageName);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return processInfo;
    }

    /**
     * getTotalPss is in KB, so each value is divided by 1024 and summed in MB; PSS of 30720 and
     * 10240 KB gives 40.0 before UnitUtil.saveDouble is applied with 2. Any exception leaves 0.
     */
    private double getProcessMemory(List<Integer> pids) {
        double memory = 0;
        int[] pidArray = null;
        try {
            pidArray = new int[pids.size()];
            for (int i = 0; i < pids.size(); i++) {
                pidArray[i] = pids.get(i);
            }
            Debug.MemoryInfo[] mInfos = activityManager.getProcessMemoryInfo(pidArray);
            double mTotal = 0;
            for (int i = 0; i < mInfos.length; i++) {
                mTotal = mTotal + (mInfos[i].getTotalPss() / (double) 1024);
            }
            memory = UnitUtil.saveDouble(mTotal, 2);
        } catch (Exception e) {
        }
        return memory;
    }

    public long getProcessMemorySizeForType() {
        return processMemorySizeForType;
    }

    public void setProcessMemorySizeForType(long processMemorySizeForType) {
        this.processMemorySizeForType = processMemorySizeForType;
    }

    /**
     * Rejects names starting with com.android, com.google.android or android, names containing
     * launcher anywhere, whitelisted names and this app's own package; everything else may be
     * killed.
     */
    public boolean isCanKillApp(String packageName,List<String> whiteNames) {
        boolean flag = true;
        if (packageName.startsWith("com.android")||
        		packageName.startsWith("com.google.android")||
        		packageName.startsWith("android")||
        		whiteNames.contains(packageName)||
        		isMyself(packageName)||
        		packageName.contains("launcher")) {
			flag = false;
		}
        return flag;
    }

    public boolean isMyself(String packageName) {
        boolean flag = false;
        if (packageName.equals(mContext.getPackageName())) {
            flag = true;
        }
        return flag;
    }

    /**
     * Adds only the listed packages that are not already whitelisted. A failed insert is ignored
     * and the next package is tried. A package that is not installed gets an entry with only its
     * package name.
     */
    public void saveDefaultAppToWhiteList() {
        String[] appPkgs = {"com.whatsapp", "com.facebook.katana", "com.twitter.android"};
        for (String appPkg : Arrays.asList(appPkgs)) {
            if (!AppDBHelper.getInstance(mContext).isExistData(appPkg, AppDBHelper.WHITE_APP_DB)) {
                // Supplies the label and type when the package is installed.
                ProcessInfo processInfo = getSingleProcessInfos(appPkg);
                processInfo.setPackageName(appPkg);
                processInfo.setExistData(true);
                try {
                    AppDBHelper.getInstance(mContext).insertData(processInfo, AppDBHelper.WHITE_APP_DB);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission; NoSuchMethodError is
     * caught per package so the loop goes on with the rest.
     */
    public void clearProcess() {
        List<ProcessInfo> processInfos = getProcessInfos(true);

        for (ProcessInfo info : processInfos) {
            try {

                activityManager.killBackgroundProcesses(info.getPackageName());
            } catch (NoSuchMethodError e) {
                System.out.println("KillProcess NoSuchMethodError");
            }
        }
    }
    
    /**
     * Returns the smaller of the before and after percentages: 72 then 58 gives "58", and 72 then
     * 75 gives "72". A null from getProcessPropo makes Integer.parseInt throw.
     */
    public String getClearPercent() {
        int propBefore = Integer.parseInt(getProcessPropo());
        clearProcess();
        int propAfter = Integer.parseInt(getProcessPropo());
        int realProp = propBefore > propAfter ? propAfter : propBefore;
        return String.valueOf(realProp);
    }
    
    /**
     * An app counts as system if either FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is set.
     */
    public boolean isSystemApp(int flags){
        boolean isSystem = true;
        if ((flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)==0
        		&&(flags & ApplicationInfo.FLAG_SYSTEM ) == 0) {
            isSystem = false;
        }
        return isSystem;
    }
}
