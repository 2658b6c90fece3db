/*
 * Robolectric tests that drive the phone-side service through a Desktop client and check its XML
 * answers. Each test sets up state on the Robolectric application: fake packages, settings rows,
 * files, storage stats or broadcasts. It then opens a session, sends get or set iq requests whose
 * bodies are built by q, and matches the replies or the notify messages that await returns. The
 * helpers install packages into the shadow package manager with a real 100-byte APK on external
 * storage and register activities with intent filters. They also drain the started-activity queue
 * to find the intent a set command launched. Every test opens its own Desktop in
 * try-with-resources, so the connection is closed even when an assertion fails.
 */
package com.cydalin.mobilego;

import android.app.Application;
import android.app.WallpaperManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.cydalin.mobilego.daemon.cmd.target.TargetType;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.util.History;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static com.cydalin.mobilego.MediaTest.q;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** F3-F9: installed apps, device info, wallpaper, sounds, statistics and the PC history. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Body naming the one test package. It is reused both as the argument of per-app actions and
     * as the fragment expected back in replies.
     */
    static final String APP = "<installedappinfo><packagename>org.x.app</packagename></installedappinfo>";
    /**
     * The application whose package manager, content resolver, shared preferences and broadcast
     * queue the tests prepare and inspect. The tests rely on the service working against this same
     * application.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Wraps a name as the action element that picks the operation within an ns.
     */
    static String a(String action) {
        return "<action>" + action + "</action>";
    }

    /**
     * Sends a set iq in the installedappinfo ns and returns the reply. The id comes from the
     * body's hash, so different bodies within one session usually get different ids, while equal
     * bodies repeat the same id.
     */
    static String set(Desktop d, String body) throws Exception {
        return d.iq("set", "s" + body.hashCode(), q("installedappinfo", body));
    }

    /**
     * Shadow of the app's package manager. Packages, activities and receivers added through it are
     * what the queries in these tests are expected to find.
     */
    ShadowPackageManager pm() {
        return shadowOf(app.getPackageManager());
    }

    /** Installs pkg with a 100-byte APK, and a launcher activity when asked. */
    void install(String pkg, int flags, boolean launcher) throws Exception {
        // The APK is a real file, so length queries see 100 bytes and deleting it later models an
        // installed app whose APK is gone.
        File apk = new File(Environment.getExternalStorageDirectory(), pkg + ".apk");
        try (FileOutputStream o = new FileOutputStream(apk)) {
            o.write(new byte[100]);
        }
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        // The details reply is expected to list READ_SMS followed by a semicolon, so the
        // permission order here matters to that regex.
        pi.requestedPermissions = new String[] { "android.permission.INTERNET", "android.permission.READ_SMS" };
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.flags = flags;
        // Both source paths point at the written file, so the app's location and size come from
        // it.
        pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apk.getPath();
        pm().installPackage(pi);
        // Adds pkg.Main under MAIN and LAUNCHER. appjump starts this activity, and in the
        // system-app listing only the system app that has one shows up.
        if (launcher)
            activity(pkg + ".Main", new IntentFilter(Intent.ACTION_MAIN), Intent.CATEGORY_LAUNCHER);
    }

    void activity(String name, IntentFilter f, String category) {
        // The package is everything before the last dot, so "org.x.app.Web" belongs to
        // "org.x.app". A name with no dot makes lastIndexOf return -1 and substring throw.
        ComponentName cn = new ComponentName(name.substring(0, name.lastIndexOf('.')), name);
        f.addCategory(category);
        pm().addActivityIfNotPresent(cn);
        pm().addIntentFilterForActivity(cn, f);
    }

    /** The next activity the phone was asked to start with this action or class (null when none). */
    Intent started(String what) {
        Intent i;
        // getNextStartedActivity removes each intent it returns, so non-matching intents are
        // consumed and lost. A later call only sees intents started after the match. When the
        // queue empties with no match the result is null, which callers then fail on.
        while ((i = shadowOf(app).getNextStartedActivity()) != null)
            if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName()))
                return i;
        return null;
    }

    @Test
    public void installedAppQueries() throws Exception {
        // One app gets a boot receiver, an http VIEW activity, storage stats of 30 cache and 70
        // data bytes, and a browser visit row, so that every query kind below has something to
        // report.
        try (Desktop d = new Desktop()) {
            install("org.x.app", 0, true);
            ComponentName boot = new ComponentName("org.x.app", "org.x.app.Boot");
            pm().addReceiverIfNotPresent(boot);
            pm().addIntentFilterForReceiver(boot, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
            IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
            web.addDataScheme("http");
            activity("org.x.app.Web", web, Intent.CATEGORY_DEFAULT);
            StorageStats stats = new StorageStats();
            // StorageStats has no public setters, so reflection fills the fields that the reply's
            // cachesize and datasize are expected to show.
            ReflectionHelpers.setField(stats, "cacheBytes", 30L);
            ReflectionHelpers.setField(stats, "dataBytes", 70L);
            shadowOf(app.getSystemService(StorageStatsManager.class)).addStorageStats(StorageManager.UUID_DEFAULT,
                    "org.x.app", android.os.Process.myUserHandle(), stats);
            ContentResolver cr = app.getContentResolver();
            ContentValues visit = new ContentValues();
            // A row with bookmark 0, which browserhistory is expected to count as one entry.
            visit.put("bookmark", 0);
            cr.insert(Uri.parse("content://browser/bookmarks"), visit);
            d.session();
            // Pairs of request body and reply regex: even slots hold bodies and odd slots hold
            // patterns. The empty body lists apps, and runningapp is expected to answer an empty
            // installedappinfo element.
            String[] expect = { "", "<packagename>org.x.app</packagename>",
                    APP, "<cachesize>30</cachesize>\\s*<datasize>70</datasize>\\s*<permissions>android.permission.READ_SMS;<",
                    a("thumbnail") + APP, "<icon>iVBOR", a("length"), "<length size=\"100\">1</length>",
                    a("prop"), "<unmarket>true<", a("exist") + APP, "<exist>true<", a("smsapp"), "<packagename>com.android.messaging<",
                    a("runningapp"), "<installedappinfo/>", a("bootapp"), "<packagename>org.x.app<",
                    a("cacheapp"), "<cachesize>30<", a("browser"), "<datasize>70<", a("browserhistory"), "<count>1<",
                    a("process"), "<process>", a("killprocess"), "<process>" };
            // Steps two at a time over the pairs. The index also serves as the iq id, giving ids
            // 0, 2, 4 and so on.
            for (int i = 0; i < expect.length; i += 2) {
                String r = d.iq("get", "" + i, q("installedappinfo", expect[i]));
                // (?s) lets .* cross the line breaks of formatted XML, and the reply itself is the
                // failure message.
                assertTrue(r, r.matches("(?s).*" + expect[i + 1] + ".*"));
            }
            // A query with param 1 is answered with param 40101 together with the app.
            String page = d.iq("get", "p", "<query ns=\"installedappinfo\" param=\"1\"/>");
            assertTrue(page, page.contains("param=\"40101\"") && page.contains("<packagename>org.x.app</packagename>"));
        }
    }

    /** The icon and the boot apps answer with the package name (and the icon) alone. */
    @Test
    public void iconAndBootAppsCarryThePackageNameOnly() throws Exception {
        // The patterns allow only whitespace between packagename, icon and the closing tag, so any
        // extra child element makes the match fail.
        try (Desktop d = new Desktop()) {
            install("org.x.app", 0, true);
            ComponentName boot = new ComponentName("org.x.app", "org.x.app.Boot");
            pm().addReceiverIfNotPresent(boot);
            pm().addIntentFilterForReceiver(boot, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
            d.session();
            String icon = d.iq("get", "1", q("installedappinfo", a("thumbnail") + APP));
            assertTrue(icon, icon.matches("(?s).*<installedappinfo>\\s*<packagename>org.x.app</packagename>\\s*<icon>[^<]+</icon>\\s*</installedappinfo>.*"));
            String boots = d.iq("get", "2", q("installedappinfo", a("bootapp")));
            assertTrue(boots, boots.matches("(?s).*<installedappinfo>\\s*<packagename>org.x.app</packagename>\\s*</installedappinfo>.*"));
        }
    }

    @Test
    public void installedAppSetsOpenPhoneScreensAndPackageNotifies() throws Exception {
        try (Desktop d = new Desktop()) {
            install("org.x.app", 0, true);
            // The file is made before the session so that the cacheapp set can be seen to delete
            // it.
            File cached = new File(app.getCacheDir(), "x.tmp");
            assertTrue(cached.createNewFile());
            d.session();
            String apk = Environment.getExternalStorageDirectory() + "/org.x.app.apk";
            // A set that needs the user to confirm on the phone answers with its own code and
            // message and launches an intent, which started() then checks.
            assertTrue(set(d, a("add") + "<installedappinfo><sourcedir>" + apk + "</sourcedir></installedappinfo>")
                    .contains("code=\"1\">app install confirm on phone"));
            assertEquals("file://" + apk, started(Intent.ACTION_VIEW).getDataString());
            assertTrue(set(d, a("remove") + APP).contains("code=\"2\">app uninstall confirm"));
            assertEquals("package:org.x.app", started(Intent.ACTION_DELETE).getDataString());
            assertTrue(set(d, a("app2sd") + APP).contains("code=\"3\">app move confirm"));
            assertNotNull(started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
            assertTrue(set(d, a("smsapp") + APP).contains("type=\"response\""));
            assertNotNull(started(ChangeDefaultSMSActivity.class.getName()));
            assertTrue(set(d, a("appjump") + APP).contains("type=\"response\""));
            assertEquals("org.x.app", started(Intent.ACTION_MAIN).getComponent().getPackageName());
            assertTrue(set(d, a("kill") + APP).contains("type=\"response\""));
            assertTrue(set(d, a("browserhistory")).contains("type=\"response\""));
            assertTrue(set(d, a("cacheapp")).contains("type=\"response\""));
            // cacheapp deleted the file in this app's cache dir.
            assertFalse(cached.exists());
            // without root the phone cannot clear an app's data
            assertTrue(set(d, a("clearappdata") + APP).contains("code=\"-1\""));

            // Package broadcasts on the app come back as notify msgs that carry the package name.
            // await returns the next msg.
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.y")));
            assertTrue(d.await("<msg .*?</msg>").matches("(?s).*ns=\"packageadd\">\\s*<packageadd>\\s*<name>org.y</name>.*"));
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.y")));
            assertTrue(d.await("<msg .*?</msg>").contains("<packageremove>"));
        }
    }

    @Test
    public void appWhoseApkIsGoneAnswersAsNoAppInDetailsCachesAndBrowsers() throws Exception {
        // The package stays registered while its APK is deleted, so details, cacheapp and browser
        // must each answer without naming it.
        try (Desktop d = new Desktop()) {
            install("org.x.app", 0, true);
            IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
            web.addDataScheme("http");
            activity("org.x.app.Web", web, Intent.CATEGORY_DEFAULT);
            assertTrue(new File(Environment.getExternalStorageDirectory(), "org.x.app.apk").delete());
            d.session();
            for (String body : new String[] { APP, a("cacheapp"), a("browser") }) {
                String r = d.iq("get", "" + body.hashCode(), q("installedappinfo", body));
                assertTrue(r, r.contains("type=\"response\"") && !r.contains("org.x.app"));
            }
        }
    }

    @Test
    public void smsAppWithoutDefaultOrMessagingAppAnswersNone() throws Exception {
        try (Desktop d = new Desktop()) {
            // The default SMS setting is cleared and no messaging package is installed in this
            // test, so the reply must carry no packagename.
            Settings.Secure.putString(app.getContentResolver(), "sms_default_application", null);
            d.session();
            String r = d.iq("get", "1", q("installedappinfo", a("smsapp")));
            assertTrue(r, r.contains("type=\"response\"") && !r.contains("<packagename>"));
        }
    }

    @Test
    public void deviceInfoWithoutPhoneStatePermissionStillGivesTheRest() throws Exception {
        try (Desktop d = new Desktop()) {
            // With the phone-state permission denied, the reply must still carry locale and
            // account fields.
            shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
            d.session();
            String r = d.iq("get", "1", q("deviceinfo", ""));
            assertTrue(r, r.contains("<locale>en-US</locale>") && r.contains("<googleaccount>user@example.com<"));
        }
    }

    @Test
    public void appListsLeaveOutSystemAppsUnlessAskedAndThenThoseWithoutLauncher() throws Exception {
        try (Desktop d = new Desktop()) {
            // The three apps are a user app without a launcher, a system app with one, and an
            // updated system app without one.
            install("org.x.app", 0, false);
            install("org.sys.a", ApplicationInfo.FLAG_SYSTEM, true);
            install("org.sys.b", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, false);
            d.session();
            String user = d.iq("get", "1", q("installedappinfo", ""));
            // all plus issystem true adds system apps. org.sys.b, which has no launcher, is still
            // left out, while the user app without a launcher is kept.
            String all = d.iq("get", "2", q("installedappinfo", a("all") + "<issystem>true</issystem>"));
            assertTrue(user, user.contains("org.x.app") && !user.contains("org.sys"));
            assertTrue(all, all.contains("org.x.app") && all.contains("org.sys.a") && !all.contains("org.sys.b"));
            // maclength counts both lists: 1 user app (org.x.app) and 2 in the full list
            // (org.x.app and org.sys.a).
            assertTrue(d.iq("get", "3", q("deviceinfo", a("maclength")))
                    .matches("(?s).*<installedappinfo>\\s*<length>1<.*<allinstalledappinfo>\\s*<length>2<.*"));
        }
    }

    @Test
    public void deviceInfoCountsRootAndScreen() throws Exception {
        try (Desktop d = new Desktop()) {
            // One 20-byte image row, so the length query shows an image count of 1 and size 20,
            // and a contact count of 0.
            MediaTest.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/x.jpg", 20);
            d.session();
            assertTrue(d.iq("get", "1", q("deviceinfo", "")).contains("<sdk>35</sdk>"));
            assertTrue(d.iq("get", "2", q("deviceinfo", a("length")))
                    .matches("(?s).*<contact>\\s*<length>0<.*<image>\\s*<length>1</length>\\s*<size>20<.*"));
            // root is expected to answer myroot 1 on this host.
            assertTrue(d.iq("get", "3", q("deviceinfo", a("root"))).contains("<myroot>1</myroot>"));
            assertTrue(d.iq("get", "4", q("deviceinfo", a("screen"))).contains("<rotation>0</rotation>"));
        }
    }

    @Test
    public void batteryNotifiesOnlyNewLevelsAndScreenItsState() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // Status 2 (charging in BatteryManager) at level 50 is expected to report batterystate
            // 1 and batterystatus 2.
            Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("status", 2);
            app.sendBroadcast(battery);
            assertTrue(d.await("<msg .*?</msg>").matches("(?s).*<batterylevel>50%</batterylevel>\\s*"
                    + "<batterystate>1</batterystate>\\s*<batterystatus>2</batterystatus>.*"));
            // the same level again, or a full battery (status 5) below 100%, says nothing
            app.sendBroadcast(new Intent(battery).setAction(Intent.ACTION_BATTERY_LOW));
            app.sendBroadcast(new Intent(battery).putExtra("level", 90).putExtra("status", 5));
            // Level 100 arrives through BATTERY_OKAY. It is the next new level, so this is the
            // next msg, with batterystate 2.
            app.sendBroadcast(new Intent(battery).setAction(Intent.ACTION_BATTERY_OKAY).putExtra("level", 100));
            // Because await takes the next msg, this match also shows that the two broadcasts
            // before it sent nothing.
            assertTrue(d.await("<msg .*?</msg>").matches("(?s).*<batterylevel>100%</batterylevel>\\s*<batterystate>2<.*"));
            // Screen off is expected to report screenstate 0 and user present screenstate 2, in
            // that order.
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            assertTrue(d.await("<msg .*?</msg>").matches("(?s).*ns=\"screen\">\\s*<screeninfo>\\s*<screenstate>0<.*"));
            assertTrue(d.await("<msg .*?</msg>").contains("<screenstate>2</screenstate>"));
        }
    }

    @Test
    public void wallpaperReadGivesBothImagesAndUpdateSetsThem() throws Exception {
        try (Desktop d = new Desktop()) {
            File png = new File(Environment.getExternalStorageDirectory(), "red.png");
            // A 4x4 all-red image, so pixel (0,0) tells which file a wallpaper came from.
            Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            try (FileOutputStream o = new FileOutputStream(png)) {
                red.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            d.session();
            // a lock image set apart is read apart from the home one
            d.iq("set", "1", q("wallpaper", a("update") + "<wallpaper><lockscreenwallpaper>" + png + "</lockscreenwallpaper></wallpaper>"));
            String read = d.iq("get", "2", q("wallpaper", a("read")));
            for (String screen : new String[] { "home", "lock" }) {
                // Pulls the Base64 text of homescreendata or lockscreendata out of the reply,
                // decodes it into a bitmap and checks its first pixel.
                byte[] image = Base64.decode(read.replaceAll("(?s).*<" + screen + "screendata>([^<]+)<.*", "$1"), Base64.DEFAULT);
                int pixel = BitmapFactory.decodeByteArray(image, 0, image.length).getPixel(0, 0);
                assertEquals(read, screen.equals("lock") ? Color.RED : Color.BLUE, pixel);
            }
            assertTrue(d.iq("set", "3", q("wallpaper", a("update") + "<wallpaper><homescreenwallpaper>" + png
                    + "</homescreenwallpaper></wallpaper>")).contains("type=\"response\""));
            // After the home update, the WallpaperManager's drawable is the red file.
            Bitmap home = ((BitmapDrawable) WallpaperManager.getInstance(app).getDrawable()).getBitmap();
            assertEquals(Color.RED, home.getPixel(0, 0));
            // the image file is closed again once read
            for (File fd : new File("/proc/self/fd").listFiles())
                assertNotEquals(png.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void soundsFromTheMediaStoreOrRegisteredAnew() throws Exception {
        try (Desktop d = new Desktop()) {
            // A 7-byte audio row, whose file name is used as the call ringtone below.
            File ring = MediaTest.media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/ring.mp3", 7);
            d.session();
            // With nothing set, the reply is an empty soundsetting element.
            assertTrue(d.iq("get", "1", q("soundsetting", "")).contains("<soundsetting/>"));
            // The call tone names a known media file and the SMS tone a path with no media row.
            // The alarm tone is empty and must not appear in the next get.
            d.iq("set", "2", q("soundsetting", a("update") + "<soundsetting><callringtone>ring.mp3</callringtone>"
                    + "<smsringtone>" + ring.getParent() + "/new.mp3</smsringtone><alarmringtone/></soundsetting>"));
            String get = d.iq("get", "3", q("soundsetting", ""));
            // a known sound is copied into a new media row; an unknown file is registered (internal on this host)
            assertTrue(get, get.contains("<callringtone>content://media/external/audio/media/2</callringtone>")
                    && get.contains("<smsringtone>content://media/internal/audio/media/1</smsringtone>")
                    && !get.contains("alarmringtone"));
            // The new external row 2 holds the same 7 bytes as the source.
            assertEquals(7, app.getContentResolver().openInputStream(Uri.parse("content://media/external/audio/media/2")).available());
        }
    }

    @Test
    public void soundWhoseFileIsGoneIsNotCopiedIntoAnEmptyDefault() throws Exception {
        try (Desktop d = new Desktop()) {
            // The media row remains while its file is deleted, so copying it has nothing to read.
            MediaTest.media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/gone.mp3", 7).delete();
            d.session();
            d.iq("set", "1", q("soundsetting", a("update") + "<soundsetting><callringtone>gone.mp3</callringtone>"
                    + "<smsringtone/><alarmringtone/></soundsetting>"));
            // the copy fails: no empty row is made the default or left in the media store
            String get = d.iq("get", "2", q("soundsetting", ""));
            assertFalse(get, get.contains("callringtone"));
            // The audio count is still 1, so the failed copy left no new row.
            assertTrue(d.iq("get", "3", q("audio", a("length"))).contains(">1</length>"));
        }
    }

    @Test
    public void recommendBroadcastNotifiesTheCountAndResetsIt() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // A stored count of 4: the broadcast is expected to notify 5 and then reset the count
            // to 0.
            app.getSharedPreferences("statistics", 0).edit().putInt("recommend", 4).commit();
            app.sendBroadcast(new Intent("com.cydalin.statistics.recommend"));
            assertTrue(d.await("<msg .*?</msg>").matches("(?s).*ns=\"statistics\">\\s*<recommend>5</recommend>.*"));
            assertEquals(0, app.getSharedPreferences("statistics", 0).getInt("recommend", -1));
        }
    }

    @Test
    public void pcInfoIsSavedFromSetAndNotifyUnlessItHasNoKey() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            // Saved by a set with unique key u1 and name pc.
            assertTrue(d.iq("set", "1", q("pcinfo", a("add") + "<pcinfo><ip>1.2.3.4</ip><name>pc</name>"
                    + "<unique>u1</unique><type>1</type></pcinfo>")).contains("type=\"response\""));
            // Saved from a notify msg with key u2. The wait on id 2 makes sure it was handled
            // before the next step.
            d.write("<msg type=\"notify\" id=\"2\"><body ns=\"pcinfo\"><pcinfo><ip>5.6.7.8</ip><unique>u2</unique>"
                    + "<type>1</type></pcinfo></body></msg>");
            d.await("id=\"2\".*?</iq>");
            // This entry has no unique key and is not saved, so the list stays at two.
            d.iq("set", "3", q("pcinfo", a("add") + "<pcinfo><ip>9.9.9.9</ip><type>1</type></pcinfo>"));
            // The history is read back directly. The newer u2 entry comes first, ahead of the u1
            // entry named pc.
            List<ITarget.PCInfo> list = new History(app).getList();
            assertEquals(2, list.size());
            assertEquals("5.6.7.8", list.get(0).ip);
            assertEquals("pc", list.get(1).name);
        }
    }

    /**
     * A phone turns the file URI check on for apps that target N or later (ActivityThread) and runs it
     * as an intent leaves the app: the install's file:// URI must pass it to reach the installer.
     */
    @Test
    public void installHandsItsFileUriToTheInstaller() throws Exception {
        try (Desktop d = new Desktop()) {
            d.session();
            set(d, a("add") + "<installedappinfo><sourcedir>/sdcard/x.apk</sourcedir></installedappinfo>");
            Intent install = started(Intent.ACTION_VIEW);
            // The check is switched on only for an app that targets N or later, as a phone would.
            if (app.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N)
                StrictMode.enableDeathOnFileUriExposure();
            try {
                install.prepareToLeaveProcess(app);
            } finally {
                // StrictMode's policy is process-wide, so it is reset in finally to keep it from
                // leaking into later tests.
                StrictMode.disableDeathOnFileUriExposure();
            }
        }
    }
}
