// Stand-in (test host only): Robolectric's package manager never answers a request to free the
// apps' caches; the phone's deletes the cache folders of the installed apps and calls the observer
// back with the outcome.
package com.cydalin.mobilego.host;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PhonePackageManager extends ShadowApplicationPackageManager {
    // Robolectric's shadow of PackageManager answers this one with nothing instead of the
    // platform's call of the three-argument one, so it is made here
    @Implementation
    protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
        freeStorageAndNotify(null, freeStorageSize, observer);
    }

    @Implementation
    protected void freeStorageAndNotify(String volumeUuid, long freeStorageSize, IPackageDataObserver observer) {
        boolean freed = true;
        for (PackageInfo info : getInstalledPackages(0))
            if (info.applicationInfo != null && info.applicationInfo.dataDir != null)
                freed &= delete(new File(info.applicationInfo.dataDir, "cache"));
        try {
            if (observer != null)
                observer.onRemoveCompleted(null, freed);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /** Deletes f and what it holds; true when nothing of it is left. */
    private static boolean delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        return f.delete() || !f.exists();
    }
}
