// Stand-in (test host only): Robolectric's package manager never answers a request to free the
// apps' caches; the phone's frees them and calls the observer back.
package com.cydalin.mobilego.host;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDataObserver;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PhonePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
        freeStorageAndNotify(null, freeStorageSize, observer);
    }

    @Implementation
    protected void freeStorageAndNotify(String volumeUuid, long freeStorageSize, IPackageDataObserver observer) {
        try {
            if (observer != null)
                observer.onRemoveCompleted(null, true);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}
