/*
 * Reports this app's own version name and code by reading its PackageInfo through the
 * PackageManager and package name captured at construction.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

public class DaemonManager implements ITargetAction.IDaemonAction {
    private PackageManager packageManager;
    private String packageName;

	public DaemonManager(Context context) {
		this.packageManager = context.getPackageManager();
		this.packageName = context.getPackageName();
	}

	@Override
	public ITarget.TDaemon getVersionInfo() {
		ITarget.TDaemon tInfo = null;
		PackageInfo info = null;
        // A NameNotFoundException is swallowed and null is returned, so callers must handle a
        // missing result; versionCode is turned into a decimal string.
        try {
        	info=packageManager.getPackageInfo(packageName, 0);
        	tInfo = new ITarget.TDaemon();
        	tInfo.versionName = info.versionName;
        	tInfo.versionCode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        return tInfo;
	}

}
