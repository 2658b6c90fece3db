// Stand-in for the phone (test host only): does what Android does when the desktop runs
// `am start -n com.cydalin.mobilego/.AndroidDaemon --ei NetworkPort P`, with Robolectric as the
// Android host, and keeps the main looper running until the daemon stops its service.
package com.cydalin.mobilego.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;


import com.android.internal.telephony.ISms;
import com.cydalin.mobilego.AndroidDaemon;
import com.cydalin.mobilego.DaemonService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** java ... com.cydalin.mobilego.host.Phone [port] */
    public static void main(String[] args) {
        // a system property, since run() is in Robolectric's own class loader
        if (args.length > 0)
            System.setProperty("phone.port", args[0]);
        Result result = new JUnitCore().run(Phone.class);
        for (org.junit.runner.notification.Failure f : result.getFailures())
            System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        int port = Integer.getInteger("phone.port", 8373);
        ServiceController<DaemonService> service = start(port);
        System.out.println("PORT " + port);
        System.out.println("STORAGE " + Environment.getExternalStorageDirectory().getAbsolutePath());
        System.out.flush();
        while (!serve(service))
            Thread.sleep(10);
        System.out.println("STOPPED");
    }

    /** The SMS service of a phone with a SIM: SmsManager asks it for the subscription (0). */
    public static class SmsService {
        private final Binder binder = new Binder();

        public IBinder asBinder() {
            return binder;
        }
    }

    /**
     * Registers the system providers, gives the storage its figures and the phone its SMS app and
     * settings, launches AndroidDaemon with the port extra and starts the DaemonService it asked for.
     */
    public static ServiceController<DaemonService> start(int port) throws java.io.IOException {
        SystemProvider.install();
        // Robolectric's phone has no SMS service: SmsManager.divideMessage would throw
        ShadowServiceManager.addBinderService("isms", ISms.class,
                ReflectionHelpers.createDelegatingProxy(ISms.class, new SmsService()));
        Application app = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        // the storage root is the phone's mounted primary volume
        shadowOf(app.getSystemService(android.os.storage.StorageManager.class)).addStorageVolume(
                new org.robolectric.shadows.StorageVolumeBuilder("primary", root, "Internal storage",
                        android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        // the storage's figures (in 4 KiB blocks) are those of the host file system that holds its
        // folder; the phone's data partition is the same file system, as the storage lives on it
        for (File dir : new File[] { root, Environment.getDataDirectory() })
            ShadowStatFs.registerStats(dir, (int) (root.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (root.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (root.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 1048576, 0, 0);
        // one account, as a phone has
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        // a messaging app (an APK beside the app's data) that is the default SMS app, apps from
        // anywhere allowed (as since Android 8), and the screen's brightness
        PackageInfo messaging = new PackageInfo();
        messaging.packageName = "com.android.messaging";
        messaging.applicationInfo = new ApplicationInfo();
        messaging.applicationInfo.packageName = messaging.packageName;
        messaging.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        File apk = new File(new File(app.getApplicationInfo().dataDir).getParentFile(), "Messaging.apk");
        apk.createNewFile();
        messaging.applicationInfo.sourceDir = messaging.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(messaging);
        Settings.Secure.putString(app.getContentResolver(), "sms_default_application", messaging.packageName);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        // a phone has a wallpaper on its home and lock screens
        Bitmap wallpaper = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.BLUE);
        try {
            WallpaperManager.getInstance(app).setBitmap(wallpaper, null, true,
                    WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        Intent launch = new Intent(app, AndroidDaemon.class).putExtra("NetworkPort", port);
        Robolectric.buildActivity(AndroidDaemon.class, launch).create().start().resume();
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<DaemonService> service = Robolectric.buildService(DaemonService.class, started).create();
        // a client that binds the running service gets its onBind binder
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DaemonService.class),
                service.get().onBind(started));
        return service.startCommand(0, 1);
    }

    /**
     * Runs what is posted to the main looper; true once the service was stopped (and then
     * destroys it, as Android does).
     */
    public static boolean serve(ServiceController<DaemonService> service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = shadowOf(app).getNextStoppedService();
        if (stopped == null && !shadowOf(service.get()).isStoppedBySelf())
            return false;
        service.destroy();
        return true;
    }
}
