// Example (test host only): calls each job of the phone-side library once on the phone stand-in
// and prints what it returns, a line or more per part (memory, apps, search, clipboard, ...). Run:
// mvn -q -DskipTests test-compile exec:exec -Dmain=com.cydalin.mobilego.host.LibraryExample
package com.cydalin.mobilego.host;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cydalin.mobilego.CrashApphandler;
import com.cydalin.mobilego.WifiScan;
import com.cydalin.mobilego.daemon.util.MD5Util;
import com.cydalin.mobilego.database.AppDBHelper;
import com.cydalin.mobilego.database.CacheDBHelper;
import com.cydalin.mobilego.database.CacheDatabaseOpenHelper;
import com.cydalin.mobilego.database.FileReceivedDBHelper;
import com.cydalin.mobilego.process.bean.CleanDataEnum.PrivacyType;
import com.cydalin.mobilego.process.bean.ProcessInfo;
import com.cydalin.mobilego.process.logic.AppManager;
import com.cydalin.mobilego.process.logic.CleanManager;
import com.cydalin.mobilego.process.logic.ProcessManager;
import com.cydalin.mobilego.process.logic.SearchFileTask;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(LibraryExample.class).wasSuccessful() ? 0 : 1);
    }

    private static File file(File f, long bytes) throws Exception {
        f.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.setLength(bytes);
        }
        return f;
    }

    private static List<String> names(List<ProcessInfo> infos) {
        List<String> names = new ArrayList<>();
        for (ProcessInfo i : infos)
            names.add(i.getPackageName() + " (type " + Math.max(i.getAppType(), i.getProcessType()) + ")");
        return names;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pkm = app.getPackageManager();
        SystemProvider.install();
        // the phone's input: running apps with launchers (a game, a system app), a boot receiver, free memory
        List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<>();
        String[] pkgs = { "com.example.notes", "com.king.candycrushsaga", "com.example.system", "com.whatsapp" };
        for (int i = 0; i < pkgs.length; i++) {
            PackageInfo p = new PackageInfo();
            p.packageName = pkgs[i];
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = pkgs[i];
            p.applicationInfo.flags = i == 2 ? ApplicationInfo.FLAG_SYSTEM : 0;
            p.applicationInfo.sourceDir = file(new File(app.getFilesDir(), "app/" + pkgs[i] + ".apk"), 1000).getPath();
            shadowOf(pkm).installPackage(p);
            ComponentName main = new ComponentName(pkgs[i], pkgs[i] + ".Main");
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pkm).addActivityIfNotPresent(main);
            shadowOf(pkm).addIntentFilterForActivity(main, launcher);
            procs.add(new ActivityManager.RunningAppProcessInfo(pkgs[i], 100 + i, new String[] { pkgs[i] }));
        }
        ComponentName boot = new ComponentName(pkgs[0], pkgs[0] + ".Boot");
        shadowOf(pkm).addReceiverIfNotPresent(boot);
        shadowOf(pkm).addIntentFilterForReceiver(boot, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(procs);
        ProcessManager pm = ProcessManager.getInstance(app);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        mem.availMem = pm.getTotalMemory() / 4 * 1024;
        shadowOf(am).setMemoryInfo(mem);

        pm.saveDefaultAppToWhiteList();
        AppDBHelper db = AppDBHelper.getInstance(app);
        System.out.println("memory available " + pm.getSystemAvaialbeMemorySize() + " KB of " + pm.getTotalMemory()
                + " KB, used " + pm.getProcessPropo() + "%, white list " + db.getAllPackageName(AppDBHelper.WHITE_APP_DB)
                + ", running and killable " + names(pm.getProcessInfos(false)) + ", after clearing "
                + pm.getClearPercent() + "% (last killed " + shadowOf(am).getBackgroundPackage() + ")");

        AppManager apps = AppManager.getInstance(app);
        File apk = file(new File(app.getFilesDir(), "sd/Download/daemon.apk"), 0);
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ProcessInfo apkInfo = apps.getApkFileInfo(apk.getPath());
        db.insertData(apps.getAppInfo(pkgs[0]), AppDBHelper.BLACK_APP_DB);
        apps.insertUserApp();
        List<ProcessInfo> back = apps.getBackApp().get("advanced_enable_app");
        System.out.println("apps " + names(apps.getAppInfos()) + ", black list " + db.getAllPackageName(AppDBHelper.BLACK_APP_DB)
                + ", user list " + db.getAllPackageName(AppDBHelper.USER_APP_DB) + ", boot/background "
                + back.get(0).getPackageName() + " " + back.get(0).getStatType() + ", " + apk.getName() + ": "
                + apkInfo.getPackageName() + " " + apkInfo.getCodesize() + " bytes, installed " + apkInfo.isInstalled());

        // a folder with an APK (above), a large file, an empty folder and the cache folder of a rule
        File root = new File(app.getFilesDir(), "sd");
        file(new File(root, "movie.mp4"), SearchFileTask.FILE_LARGE_SIZE + 1);
        new File(root, "empty").mkdirs();
        file(new File(root, "Notes/cache/c.tmp"), 20);
        ContentValues rule = new ContentValues();
        rule.put("pkgname", MD5Util.MD5Pck(pkgs[0]));
        rule.put("filepath", MD5Util.MD5Path("notes") + "+" + MD5Util.MD5Path("cache"));
        new CacheDatabaseOpenHelper(app).getWritableDatabase().insert("cache1", null, rule);
        java.util.HashMap<String, List<Object>> rules = CacheDBHelper.getInstance(app).getAllData(pkm.getInstalledPackages(0));
        SearchFileTask task = new SearchFileTask(root.getPath());
        task.setMd5PathList(rules.get("path"));
        task.setCacheList(rules.get("cache"));
        task.setListener((f, type, info) -> System.out.println("search " + type + " " + f.getPath().substring(root.getPath().length())
                + (info == null ? "" : " of " + info.getPkgname() + ", " + info.getSize() + " bytes")));
        task.startSearch();
        task.release();

        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setText("secret");
        CleanManager cm = CleanManager.getInstance(app);
        int before = cm.getDataAction(PrivacyType.CLIPBOARD, clip);
        cm.clearDataAction(PrivacyType.CLIPBOARD, clip);
        System.out.println("clipboard " + before + " item(s), after cleaning " + cm.getDataAction(PrivacyType.CLIPBOARD, clip));

        FileReceivedDBHelper received = FileReceivedDBHelper.getInstance(app);
        received.insertData(file(new File(root, "in/a.txt"), 1).getPath());
        received.insertData(file(new File(root, "in/b.txt"), 1).getPath());
        System.out.println("received files, newest first: " + received.getAllData().get(0).getFile().getName()
                + ", " + received.getAllData().get(1).getFile().getName());

        int[] ports = new int[2];
        for (int i = 0; i < 2; i++)
            try (DatagramSocket s = new DatagramSocket(0)) {
                ports[i] = s.getLocalPort();
            }
        LinkedBlockingQueue<WifiScan.ScanItem> got = new LinkedBlockingQueue<>();
        WifiScan.ScanUdp[] udp = new WifiScan.ScanUdp[2];
        for (int i = 0; i < 2; i++)
            udp[i] = new WifiScan.ScanUdp(ports[i]) {
                public void OnError(Exception e) { }
                public void receiveClient(WifiScan.ScanItem item) { got.add(item); }
                public void sendCompleted(WifiScan.ScanItem item) { System.out.println("wifi scan sent " + item.getString(null)); }
            };
        udp[1].ClientPort = ports[0];
        udp[0].startReceive();
        WifiScan.ScanItem item = new WifiScan.ScanItem(InetAddress.getByName("127.0.0.1"));
        item.name = "desktop";
        item.sysType = WifiScan.SysType.win;
        item.state = WifiScan.ScanState.scanning;
        udp[1].startSend(item, null);
        WifiScan.ScanItem in = got.poll(10, TimeUnit.SECONDS);
        System.out.println("wifi scan received from " + in.getAddress() + ": " + in.name + " " + in.sysType + " " + in.state);
        udp[1].close();
        udp[0].close();

        System.out.println("crash handler installed at app start: "
                + (Thread.getDefaultUncaughtExceptionHandler() == CrashApphandler.getInstance()));
        System.out.println("wrappers " + com.garvario.itransfer.SplashActivity.class.getSimpleName() + " and "
                + mono.com.cydalin.mobilego.process.logic.SearchFileTask_ISearchFileListenerImplementor.class.getSimpleName()
                + " compile; their bodies call the absent C# side");
    }
}
