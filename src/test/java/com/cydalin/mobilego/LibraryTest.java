/*
 * Robolectric tests that call the phone-side library classes directly: the process and app
 * managers, the app-list, cache and received-file databases, the file search, the privacy cleaner,
 * the UDP scan exchange and the crash handler. Before each test, newPhone clears the library's
 * singleton fields, so every getInstance call builds a new object on that test's Application. The
 * helpers install, component and write set up a fake package manager and files of exact sizes.
 * by() turns result lists into sorted package-to-value strings, so the checks do not depend on
 * list order.
 */
package com.cydalin.mobilego;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.cydalin.mobilego.WifiScan.ScanItem;
import com.cydalin.mobilego.WifiScan.ScanState;
import com.cydalin.mobilego.WifiScan.SysType;
import com.cydalin.mobilego.daemon.util.MD5Util;
import com.cydalin.mobilego.database.AppDBHelper;
import com.cydalin.mobilego.database.CacheDBHelper;
import com.cydalin.mobilego.database.CacheDatabaseOpenHelper;
import com.cydalin.mobilego.database.DatabaseOpenHelper;
import com.cydalin.mobilego.database.FileReceivedDBHelper;
import com.cydalin.mobilego.host.SystemProvider;
import com.cydalin.mobilego.process.bean.CacheInfo;
import com.cydalin.mobilego.process.bean.CleanDataEnum.PrivacyType;
import com.cydalin.mobilego.process.bean.FileReceivedInfo;
import com.cydalin.mobilego.process.bean.ProcessInfo;
import com.cydalin.mobilego.process.logic.AppManager;
import com.cydalin.mobilego.process.logic.CleanManager;
import com.cydalin.mobilego.process.logic.ProcessManager;
import com.cydalin.mobilego.process.logic.SearchFileTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** G: the phone-side library, called as the absent C# half calls it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The current test's Application and its package manager, set anew in newPhone.
     */
    private Application app;
    private PackageManager pm;

    /** The library's singletons keep their first Context; each test has a new phone. */
    @Before
    public void newPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        // Only a static field whose declared type is exactly the class itself is cleared, since
        // that is the singleton slot. Other static fields keep their values between tests.
        for (Class<?> c : new Class<?>[] { AppManager.class, AppDBHelper.class, ProcessManager.class,
                CacheDBHelper.class, FileReceivedDBHelper.class, CleanManager.class })
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
    }

    /** Installs an app whose APK (sourceDir) holds 10 bytes. */
    private PackageInfo install(String pkg, int flags, boolean launcher) throws Exception {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.flags = flags;
        // The APK path lies under the files folder in app/<pkg>.apk, so size checks see a real
        // file.
        p.applicationInfo.sourceDir = write(new File(app.getFilesDir(), "app/" + pkg + ".apk"), 10).getPath();
        shadowOf(pm).installPackage(p);
        // With launcher set, the app gets an activity <pkg>.Main with a MAIN/LAUNCHER filter. Apps
        // without one are missing from the launcher-based app lists.
        if (launcher)
            component(pkg + ".Main", Intent.ACTION_MAIN, true);
        return p;
    }

    /** An activity (MAIN: the launcher) or receiver with one action. */
    private void component(String cls, String action, boolean enabled) {
        // The package is the class name up to its last dot: "com.example.boot.Boot" belongs to
        // package "com.example.boot".
        ComponentName c = new ComponentName(cls.substring(0, cls.lastIndexOf('.')), cls);
        IntentFilter f = new IntentFilter(action);
        if (action.equals(Intent.ACTION_MAIN)) {
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addActivityIfNotPresent(c);
            shadowOf(pm).addIntentFilterForActivity(c, f);
            // The launcher branch returns early, so enabled is ignored for activities and only
            // receivers can be disabled.
            return;
        }
        shadowOf(pm).addReceiverIfNotPresent(c);
        shadowOf(pm).addIntentFilterForReceiver(c, f);
        if (!enabled)
            pm.setComponentEnabledSetting(c, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    private static String by(List<ProcessInfo> infos, Function<ProcessInfo, Object> value) {
        // A TreeMap sorts by package name, so the string is stable, such as "{a=1, b=2}". A
        // package listed twice keeps its last value.
        Map<String, Object> m = new TreeMap<>();
        for (ProcessInfo i : infos)
            m.put(i.getPackageName(), value.apply(i));
        return m.toString();
    }

    private static ProcessInfo info(String pkg, String name) {
        ProcessInfo i = new ProcessInfo();
        i.setPackageName(pkg);
        i.setAppName(name);
        return i;
    }

    private static File write(File f, long bytes) throws Exception {
        f.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            // setLength gives the file exactly that many bytes without writing content. It also
            // truncates a longer file that already exists.
            out.setLength(bytes);
        }
        return f;
    }

    // G1
    @Test
    public void processManagerMemoryRunningAppsAndClearing() throws Exception {
        String[] running = { "com.example.sys", "com.example.user", "com.example.white", "com.example.launcher", "com.android.phone" };
        List<RunningAppProcessInfo> procs = new ArrayList<>();
        for (int i = 0; i < running.length; i++) {
            // Index 0 and index 4 are system apps. Each process is named <pkg>:main with pid 100 +
            // i.
            install(running[i], i == 0 || i == 4 ? ApplicationInfo.FLAG_SYSTEM : 0, false);
            procs.add(new RunningAppProcessInfo(running[i] + ":main", 100 + i, new String[] { running[i] }));
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(procs);
        ProcessManager p = ProcessManager.getInstance(app);
        long total = p.getTotalMemory();
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // availMem is set 1024 times the wanted figure, and getSystemAvaialbeMemorySize returns
        // total / 4. The library's figure is therefore availMem divided by 1024.
        mem.availMem = total / 4 * 1024;
        shadowOf(am).setMemoryInfo(mem);
        assertEquals(total / 4, p.getSystemAvaialbeMemorySize());
        // With a quarter of memory free, the used proportion is (total − total/4) / total, given
        // as "75".
        assertEquals("75", p.getProcessPropo());

        AppDBHelper.getInstance(app).insertData(info("com.example.white", "White"), AppDBHelper.WHITE_APP_DB);
        List<ProcessInfo> apps = p.getProcessInfos(false);
        // Only the system app (type 2) and the plain user app (type 1) are listed. The
        // white-listed, launcher and phone packages are left out.
        assertEquals("{com.example.sys=2, com.example.user=1}", by(apps, ProcessInfo::getProcessType));
        assertEquals("{com.example.user=1}", by(p.getProcessInfosForType(apps, 1), ProcessInfo::getProcessType));
        // A white-listed package is still found by name, with its process name <pkg>:main.
        assertEquals("[com.example.white:main]", p.getSingleProcessInfos("com.example.white").getProcessName().toString());

        assertEquals("75", p.getClearPercent());
        // The shadow records the package last passed to killBackgroundProcesses, so clearing ended
        // with the plain user app.
        assertEquals("com.example.user", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void killRulesAndTheDefaultWhiteList() throws Exception {
        ProcessManager p = ProcessManager.getInstance(app);
        List<String> white = Arrays.asList("com.example.white");
        // None of these may be killed: the phone and mail packages, "android", the white-listed
        // app, the program's own package and a launcher.
        for (String pkg : new String[] { "com.android.phone", "com.google.android.gm", "android",
                "com.example.white", "com.cydalin.mobilego", "com.example.launcher3" })
            assertFalse(pkg, p.isCanKillApp(pkg, white));
        assertTrue(p.isCanKillApp("com.example.user", white));
        // FLAG_UPDATED_SYSTEM_APP alone is enough for an app to count as a system app.
        assertTrue(p.isSystemApp(ApplicationInfo.FLAG_UPDATED_SYSTEM_APP));

        install("com.whatsapp", 0, false);
        // Saving twice leaves exactly one row, so the default list does not duplicate. Only the
        // installed default package is stored.
        p.saveDefaultAppToWhiteList();
        p.saveDefaultAppToWhiteList();
        AppDBHelper db = AppDBHelper.getInstance(app);
        assertEquals("[com.whatsapp]", db.getAllPackageName(AppDBHelper.WHITE_APP_DB).toString());
        assertEquals(1, db.getAllCount(AppDBHelper.WHITE_APP_DB));
    }

    // G2
    @Test
    public void appManagerAppTypesSpeedListAndApkInfo() throws Exception {
        install("com.example.user", 0, true);
        install("com.king.candycrushsaga", 0, true);
        install("com.example.sys", ApplicationInfo.FLAG_SYSTEM, true);
        install("com.example.nolauncher", 0, false);
        AppManager am = AppManager.getInstance(app);
        List<ProcessInfo> apps = am.getAppInfos();
        // Apps without a launcher activity are absent. The game package is typed 3, the user app 1
        // and the system app 2.
        assertEquals("{com.example.sys=2, com.example.user=1, com.king.candycrushsaga=3}", by(apps, ProcessInfo::getAppType));
        assertEquals(2, am.getAppInfosForType(apps, 1, 3).size());

        AppDBHelper db = AppDBHelper.getInstance(app);
        db.insertData(am.getAppInfo("com.example.user"), AppDBHelper.GAME_DB);
        db.insertData(am.getAppInfo("com.king.candycrushsaga"), AppDBHelper.BLACK_APP_DB);
        // With the user app in the game list and the game package in the black list, only the user
        // app comes back, with its speed-list flag set.
        assertEquals("{com.example.user=true}", by(am.getGameInfosAndExistSpeedList(am.getAppInfos(), 3), ProcessInfo::isExistSpeedList));
        am.insertUserApp();
        // insertUserApp stores every non-system app, including the one without a launcher, each
        // with process type 1.
        assertEquals("{com.example.nolauncher=1, com.example.user=1, com.king.candycrushsaga=1}",
                by(db.getAllData(AppDBHelper.USER_APP_DB), ProcessInfo::getProcessType));

        File apk = new File(app.getFilesDir(), "daemon.apk");
        // The test build's packaged resources form a real APK whose package is the program's own.
        // That package is installed under Robolectric, so isInstalled is true and codesize equals
        // the file length.
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        ProcessInfo info = am.getApkFileInfo(apk.getPath());
        assertEquals("com.cydalin.mobilego " + apk.length() + " true", info.getPackageName() + " " + info.getCodesize() + " " + info.isInstalled());
        // A 3-byte zero file is not an APK, so no info comes back.
        assertNull(am.getApkFileInfo(write(new File(app.getFilesDir(), "a.zip"), 3).getPath()));
    }

    @Test
    public void listTypesAreStoredApartAndDropUninstalledApps() throws Exception {
        AppDBHelper db = AppDBHelper.getInstance(app);
        int[] types = { AppDBHelper.GAME_DB, AppDBHelper.WHITE_APP_DB, AppDBHelper.BLACK_APP_DB,
                AppDBHelper.USER_APP_DB, AppDBHelper.ADVANCED_APP_DB };
        for (int t : types) {
            install("com.example.t" + t, 0, false);
            assertTrue(db.insertData(info("com.example.t" + t, "App " + t), t));
            // A second insert of the same package also returns true, but the first app name is
            // kept, as the loop below checks.
            assertTrue(db.insertData(info("com.example.t" + t, "again"), t));
        }
        for (int t : types) {
            assertEquals("[com.example.t" + t + "]", db.getAllPackageName(t).toString());
            assertEquals("App " + t, db.getSingleData("com.example.t" + t, t).getAppName());
        }
        db.insertData(info("com.example.gone", "Gone"), AppDBHelper.WHITE_APP_DB);
        assertEquals(2, db.getAllCount(AppDBHelper.WHITE_APP_DB));
        // getAllData skips the row of an uninstalled package and also deletes it, so the count
        // drops from 2 to 1 afterwards.
        assertEquals(1, db.getAllData(AppDBHelper.WHITE_APP_DB).size());
        assertEquals(1, db.getAllCount(AppDBHelper.WHITE_APP_DB));
        db.deleteData("com.example.t1", AppDBHelper.WHITE_APP_DB);
        db.clearData(AppDBHelper.GAME_DB);
        assertEquals(0, db.getAllCount(AppDBHelper.WHITE_APP_DB) + db.getAllCount(AppDBHelper.GAME_DB));
    }

    /**
     * The list reads on past its cursor's first window after an uninstalled app's row (or a gone
     * file's) is dropped.
     * A phone's window holds thousands of rows; a small one stands for a long list here.
     */
    @Test
    public void listsLongerThanACursorWindowKeepTheirLaterApps() throws Exception {
        Object size = ReflectionHelpers.getStaticField(CursorWindow.class, "sCursorWindowSize");
        // A 1024-byte window makes 60 rows span several windows. The old size is restored in
        // finally, so later tests in the same JVM keep the default.
        ReflectionHelpers.setStaticField(CursorWindow.class, "sCursorWindowSize", 1024);
        try {
            AppDBHelper db = AppDBHelper.getInstance(app);
            db.insertData(info("com.example.gone", "Gone"), AppDBHelper.WHITE_APP_DB);
            db.insertData(info("com.example.gone", "Gone"), AppDBHelper.USER_APP_DB);
            for (int i = 0; i < 60; i++) {
                install("com.example.app" + i, 0, false);
                db.insertData(info("com.example.app" + i, "App " + i), AppDBHelper.WHITE_APP_DB);
                db.insertData(info("com.example.app" + i, "App " + i), AppDBHelper.USER_APP_DB);
            }
            assertEquals(60, db.getAllPackageName(AppDBHelper.WHITE_APP_DB).size());
            assertEquals(60, db.getAllData(AppDBHelper.USER_APP_DB).size());
            // Each table held 61 rows; 120 rows remaining means the row of the uninstalled package
            // was dropped from both.
            assertEquals(120, db.getAllCount(AppDBHelper.WHITE_APP_DB) + db.getAllCount(AppDBHelper.USER_APP_DB));
            // the received files read on past a file that is gone, which comes first (newest)
            FileReceivedDBHelper files = FileReceivedDBHelper.getInstance(app);
            for (int i = 0; i < 60; i++)
                files.insertData(write(new File(app.getFilesDir(), "in/file" + i + ".txt"), 1).getPath());
            files.insertData(new File(app.getFilesDir(), "in/gone.txt").getPath());
            assertEquals(60, files.getAllData().size());
        } finally {
            ReflectionHelpers.setStaticField(CursorWindow.class, "sCursorWindowSize", size);
        }
    }

    @Test
    public void apkListLeavesOutAPartlyDownloadedApk() throws Exception {
        File apk = new File(app.getFilesDir(), "daemon.apk");
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        File part = new File(app.getFilesDir(), "part.apk");
        // The partial file holds the first half of the APK's bytes.
        Files.write(part.toPath(), Arrays.copyOf(Files.readAllBytes(apk.toPath()), (int) apk.length() / 2));
        List<ProcessInfo> infos = AppManager.getInstance(app).getProcessInfoByPath(Arrays.asList(part.getPath(), apk.getPath()));
        // Only the complete APK is listed, keyed by its package with its full length.
        assertEquals("{com.cydalin.mobilego=" + apk.length() + "}", by(infos, ProcessInfo::getCodesize));
    }

    @Test
    public void bootBackgroundAndDisabledApps() throws Exception {
        String boot = Intent.ACTION_BOOT_COMPLETED, net = "android.net.conn.CONNECTIVITY_CHANGE";
        for (String pkg : new String[] { "com.example.boot", "com.example.both", "com.example.back", "com.example.off" })
            install(pkg, 0, false);
        component("com.example.boot.Boot", boot, true);
        component("com.example.both.Boot", boot, true);
        component("com.example.both.Net", net, true);
        component("com.example.back.Net", net, true);
        component("com.example.off.Boot", boot, false);
        AppManager am = AppManager.getInstance(app);
        Map<String, List<ProcessInfo>> back = am.getBackApp();
        // An app with only a boot receiver is BOOT, only a connectivity receiver is BACK, and both
        // together are BOOT_BACK.
        assertEquals("{com.example.back=BACK, com.example.boot=BOOT, com.example.both=BOOT_BACK}",
                by(back.get("advanced_enable_app"), ProcessInfo::getStatType));
        // The app whose only receiver is disabled appears only in the disabled list, with isEnable
        // false.
        assertEquals("{com.example.off=false}", by(back.get("advanced_disable_app"), ProcessInfo::isEnable));

        install("com.example.sysapp", ApplicationInfo.FLAG_SYSTEM, true);
        PackageInfo off = install("com.example.userdisabled", 0, false);
        off.applicationInfo.enabled = false;
        // what the phone's package manager reports for an app the user disabled
        ApplicationInfo.class.getDeclaredField("enabledSetting").setInt(off.applicationInfo,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);
        // Installing the changed PackageInfo again replaces the earlier entry, so the manager sees
        // the user-disabled state.
        shadowOf(pm).installPackage(off);
        assertEquals("{com.example.sysapp=false, com.example.userdisabled=true}",
                by(am.getCanDisableAndDisableApps(), ProcessInfo::isDisabled));
    }

    // G3
    @Test
    public void searchFindsApkLargeEmptyAndCacheFoldersByMd5Path() throws Exception {
        File root = new File(app.getFilesDir(), "sd");
        write(new File(root, "a.apk"), 3);
        // One byte over FILE_LARGE_SIZE makes the file count as large. The 5-byte text file below
        // is not reported at all.
        write(new File(root, "big.bin"), SearchFileTask.FILE_LARGE_SIZE + 1);
        new File(root, "empty").mkdirs();
        write(new File(root, "docs/small.txt"), 5);
        File cache = new File(root, "Tencent/MicroMsg");
        write(new File(cache, "in.apk"), 7);
        install("com.tencent.mm", 0, false);
        SQLiteDatabase w = new CacheDatabaseOpenHelper(app).getWritableDatabase();
        ContentValues rule = new ContentValues();
        rule.put("pkgname", MD5Util.MD5Pck("com.tencent.mm"));
        // The rule's folder names are hashed in lower case and joined by '+', yet they match the
        // mixed-case folder on disk.
        rule.put("filepath", MD5Util.MD5Path("tencent") + "+" + MD5Util.MD5Path("micromsg"));
        w.insert("cache1", null, rule);
        w.close();
        // Rules are read for the installed packages; the "path" and "cache" lists feed the search
        // task.
        Map<String, List<Object>> rules = CacheDBHelper.getInstance(app).getAllData(pm.getInstalledPackages(0));

        SearchFileTask task = new SearchFileTask(root.getPath());
        task.setMd5PathList(rules.get("path"));
        task.setCacheList(rules.get("cache"));
        Map<String, Object> found = new TreeMap<>();
        // Keys are paths relative to root. The value is the type, or for a cache hit its package,
        // folder and size.
        task.setListener((file, type, c) -> found.put(file.getPath().substring(root.getPath().length() + 1),
                c == null ? type : c.getPkgname() + " " + c.getFilepath() + " " + c.getSize()));
        task.startSearch();
        // The cache folder is reported once, with the 7 bytes it holds, and the APK inside it is
        // not reported separately.
        assertEquals("{Tencent/MicroMsg=com.tencent.mm " + cache + " 7, a.apk=APK, big.bin=LARAGE, empty=EMPTEY}", found.toString());

        found.clear();
        task.setListener((file, type, c) -> {
            found.put(file.getName(), type);
            // Calling stopSearch from inside the listener ends the search after the first hit.
            task.stopSearch();
        });
        task.startSearch();
        assertEquals(1, found.size());
        task.release();
    }

    // G4
    @Test
    public void privacyItemsAreCountedAndCleaned() throws Exception {
        SystemProvider.install();
        ContentResolver cr = app.getContentResolver();
        // Two rows with bookmark 0 and one with bookmark 1 give history a count of 2 and bookmarks
        // a count of 1.
        for (int mark : new int[] { 0, 0, 1 }) {
            ContentValues v = new ContentValues();
            v.put("url", "http://example.com/" + mark);
            v.put("bookmark", mark);
            cr.insert(Uri.parse("content://browser/bookmarks"), v);
        }
        ContentValues s = new ContentValues();
        s.put("search", "weather");
        cr.insert(Uri.parse("content://browser/suggestions"), s);
        File thumb = write(new File(app.getFilesDir(), "thumb.jpg"), 100);
        ContentValues t = new ContentValues();
        t.put("_data", thumb.getPath());
        cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, t);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setText("secret");

        CleanManager cm = CleanManager.getInstance(app);
        PrivacyType[] types = { PrivacyType.BROWSER_HISTORY, PrivacyType.BROWSER_BOOKMARK,
                PrivacyType.BROWSER_SUGGESTIONS, PrivacyType.CLIPBOARD, PrivacyType.GMAIL_HISTORY };
        int[] counts = { 2, 1, 1, 1, 0 };
        for (int i = 0; i < types.length; i++)
            assertEquals(types[i].name(), counts[i], cm.getDataAction(types[i], clip));
        List<String> thumbs = cm.getThumbnailPath();
        assertEquals(Arrays.asList(thumb.getPath()), thumbs);
        assertEquals(100, cm.getThumbnailSize(thumbs));

        cm.clearDataAction(PrivacyType.BROWSER_HISTORY, clip);
        // Clearing history leaves the bookmarked row, which still counts.
        assertEquals(1, cm.getDataAction(PrivacyType.BROWSER_BOOKMARK, clip));
        for (int i = 0; i < 4; i++) {
            cm.clearDataAction(types[i], clip);
            // The first four types each count 0 after they are cleared; mail history already
            // counted 0.
            assertEquals(types[i].name(), 0, cm.getDataAction(types[i], clip));
        }
        cm.cleanThumbnail();
        assertEquals(0, cm.getThumbnailCount());
    }

    /** The search history of an app, kept as apps keep it (SearchRecentSuggestionsProvider). */
    public static class Searches extends SearchRecentSuggestionsProvider {
        @Override
        public void attachInfo(Context context, ProviderInfo info) {
            // setupSuggestions must come before super.attachInfo. attachInfo calls onCreate, which
            // throws if the authority and mode are not yet set.
            setupSuggestions(info.authority, DATABASE_MODE_QUERIES);
            super.attachInfo(context, info);
        }
    }

    @Test
    public void mapMarketAndGmailSearchHistoryAreCleared() throws Exception {
        PrivacyType[] types = { PrivacyType.GOOGL_EMAP_HISTORY, PrivacyType.MARKET_HISTORY, PrivacyType.GMAIL_HISTORY };
        String[] authorities = { "com.google.android.maps.SearchHistoryProvider",
                "com.google.android.finsky.RecentSuggestionsProvider", "com.google.android.gmail.SuggestionProvider" };
        CleanManager cm = CleanManager.getInstance(app);
        for (int i = 0; i < types.length; i++) {
            // Each authority gets its own provider instance holding one query row.
            Robolectric.buildContentProvider(Searches.class).create(authorities[i]);
            Uri searches = Uri.parse("content://" + authorities[i] + "/suggestions");
            ContentValues v = new ContentValues();
            v.put("query", "weather");
            v.put("date", 1L);
            app.getContentResolver().insert(searches, v);
            // A null clipboard is passed, since these types do not use it.
            cm.clearDataAction(types[i], null);
            try (Cursor c = app.getContentResolver().query(searches, null, null, null, null)) {
                assertEquals(types[i].name(), 0, c.getCount());
            }
        }
    }

    // G5
    @Test
    public void receivedFilesNewestFirstClickedAndCleanedUp() throws Exception {
        File first = write(new File(app.getFilesDir(), "in/first.txt"), 1);
        File second = write(new File(app.getFilesDir(), "in/second.jpg"), 1);
        try (Desktop d = new Desktop()) {
            d.session();
            // receivefile through the daemon is what records the first file in the received-files
            // table.
            String r = d.iq("set", "1", "<query ns=\"file\"><action>receivefile</action><path>" + first + "</path></query>");
            assertTrue(r, r.contains("type=\"response\""));
        }
        FileReceivedDBHelper db = FileReceivedDBHelper.getInstance(app);
        db.insertData(second.getPath());
        // Inserting the second file twice still lists it once, ahead of the older first file.
        db.insertData(second.getPath());
        List<FileReceivedInfo> files = db.getAllData();
        assertEquals(second + " " + first, files.get(0).getFile() + " " + files.get(1).getFile());

        db.updateData(first.getPath());
        try (Cursor c = new DatabaseOpenHelper(app).getReadableDatabase()
                .rawQuery("select isclick from file_received_data where path=?", new String[] { first.getPath() })) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
        db.deleteData(second.getPath());
        assertEquals(first, db.getAllData().get(0).getFile());
        first.delete();
        // Once the file is removed from disk, the list comes back empty and isExistData answers
        // false.
        assertTrue(db.getAllData().isEmpty());
        assertFalse(db.isExistData(first.getPath()));
    }

    // G6
    private static WifiScan.ScanUdp udp(int port, int peer, BlockingQueue<ScanItem> got) {
        // Errors are dropped, and both received items and send completions go to the same queue.
        WifiScan.ScanUdp u = new WifiScan.ScanUdp(port) {
            public void OnError(Exception e) { }
            public void receiveClient(ScanItem item) { got.add(item); }
            public void sendCompleted(ScanItem item) { got.add(item); }
        };
        // ClientPort is set before startReceive, so sends go to the peer's port from the start.
        u.ClientPort = peer;
        u.startReceive();
        return u;
    }

    @Test
    public void scanItemExchangeOnLoopback() throws Exception {
        int[] ports = new int[2];
        // Each port is taken from a throwaway socket bound to port 0, then released for ScanUdp to
        // bind.
        for (int i = 0; i < 2; i++)
            try (DatagramSocket s = new DatagramSocket(0)) {
                ports[i] = s.getLocalPort();
            }
        BlockingQueue<ScanItem> atReceiver = new LinkedBlockingQueue<>(), atSender = new LinkedBlockingQueue<>();
        WifiScan.ScanUdp receiver = udp(ports[0], ports[1], atReceiver), sender = udp(ports[1], ports[0], atSender);
        ScanItem item = new ScanItem(InetAddress.getByName("127.0.0.1"));
        item.name = "desk";
        item.sysType = SysType.win;
        item.state = ScanState.scanning;
        item.type = ScanItem.Type_Manual;
        sender.startSend(item, null);
        // The sender's completion callback returns the very same item object.
        assertSame(item, atSender.poll(10, TimeUnit.SECONDS));
        ScanItem got = atReceiver.poll(10, TimeUnit.SECONDS);
        // Type_Manual prints as 1, and the address comes back as the loopback 127.0.0.1.
        assertEquals("desk win scanning 1 127.0.0.1", got.name + " " + got.sysType + " " + got.state + " " + got.type + " " + got.getAddress());

        ScanItem reply = new ScanItem(got.ipAddr);
        reply.name = "phone";
        reply.sysType = SysType.android;
        reply.state = ScanState.connect_ok;
        receiver.sendBack(reply);
        ScanItem back = atSender.poll(10, TimeUnit.SECONDS);
        assertEquals("phone connect_ok", back.name + " " + back.state);
        // a mac goes into the message, and an item without a system type is sent too
        assertEquals("aa:bb:cc:dd:ee:ff", new JSONObject(item.getString("aa:bb:cc:dd:ee:ff")).optString("mac"));
        item.sysType = null;
        sender.sendBack(item);
        got = atReceiver.poll(10, TimeUnit.SECONDS);
        // An item whose system type is null still arrives, with a null system type.
        assertEquals("desk null", got.name + " " + got.sysType);
        // The receiver is closed on a second thread while the sender closes; join waits until the
        // receiver's close returns.
        Thread closing = new Thread(receiver::close);
        closing.start();
        sender.close();
        closing.join();
    }

    // G7
    @Test
    public void crashHandlerIsInstalled() {
        // Nothing in this test installs the handler, so the application's startup must already
        // have made it the default.
        assertSame(CrashApphandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    // G3
    @Test
    public void searchMatchesACacheFolderWithANonAsciiNameByItsRule() throws Exception {
        File root = new File(app.getFilesDir(), "sd");
        write(new File(root, "Über/x.bin"), 7);
        SearchFileTask task = new SearchFileTask(root.getPath());
        // The path list holds only the hash of the non-ASCII name "Über", with one empty CacheInfo
        // beside it.
        task.setMd5PathList(Arrays.asList((Object) MD5Util.MD5Path("Über")));
        task.setCacheList(Arrays.asList((Object) new CacheInfo()));
        List<String> found = new ArrayList<>();
        task.setListener((file, type, c) -> found.add(file.getName() + " " + type + " " + (c == null ? null : c.getSize())));
        task.startSearch();
        task.release();
        // The folder is reported as CACHE with the 7 bytes of the file it holds.
        assertEquals("[Über CACHE 7]", found.toString());
    }
}
