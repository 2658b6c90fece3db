// Stand-in: the hidden platform interface android.os.storage.IMountService, removed from the platform and not served by any registry; compile-time only.
package android.os.storage;

import android.os.RemoteException;

public interface IMountService {
	boolean isUsbMassStorageEnabled() throws RemoteException;

	void setUsbMassStorageEnabled(boolean enable) throws RemoteException;

	String getVolumeState(String mountPoint) throws RemoteException;
}
