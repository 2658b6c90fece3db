package com.cydalin.mobilego.process.bean;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * Common app entry: names, type, APK size and path, version and install date. appType is 1 for a
 * user app, 2 for a system app and 3 for a game (AppManager).
 */
public class AppInfo implements Serializable {

	protected String appName;

	protected String packageName;

	private int appType;

	/**
	 * The APK's byte length as a decimal string.
	 */
	private String codesize;

	private int versionCode;

	private String versionName;

	/**
	 * A Drawable cannot be serialized.
	 */
	private transient Drawable appIcon;

	private String appPath;

	private long firstInstalledDate;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getAppType() {
		return appType;
	}

	public void setAppType(int appType) {
		this.appType = appType;
	}

	public String getCodesize() {
		return codesize;
	}

	public void setCodesize(String codesize) {
		this.codesize = codesize;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public void setAppPath(String appPath) {
		this.appPath = appPath;
	}

	public void setFirstInstalledDate(long firstInstalledDate) {
		this.firstInstalledDate = firstInstalledDate;
	}
}
