package com.cydalin.mobilego.daemon.converter;

import android.text.TextUtils;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget;

import java.util.Arrays;

public class InstalledAppInfoConverter extends BaseConverter {
	/**
	 * Only permissions in this list are reported, and only for a single app.
	 */
	public final String reportedPermissions[] = { 
			"android.permission.CALL_PHONE",
			"android.permission.SEND_SMS", 
			"android.permission.READ_CONTACTS",
			"android.permission.READ_SMS", 
			"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.READ_CALENDAR",
			"com.android.browser.permission.READ_HISTORY_BOOKMARKS", 
			"android.permission.RECEIVE_BOOT_COMPLETED",
			"android.permission.BRICK" };

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		ITarget.TInstalledAppInfo app = (ITarget.TInstalledAppInfo) source;
		writer.startNode("installedappinfo");
		// A null type leaves "installedappinfo" empty.
		if (app.type != null) {
			// pic writes packagename and icon, packagename writes packagename only, and the other
			// types go on below.
			if (app.type == ITarget.TInstalledAppInfo.Type.pic) {
				insertNode("packagename", app.packageName, writer);
				insertNode("icon", app.iconToBase64(), writer);
			} else if (app.type == ITarget.TInstalledAppInfo.Type.packagename) {
				insertNode("packagename", app.packageName,writer);
			} else if (app.type == ITarget.TInstalledAppInfo.Type.runningapp) {
				// runningapp writes appname only.
				insertNode("appname", app.appName, writer);
			} else {
				insertNode("packagename", app.packageName,writer);
				insertNode("versionname", app.versionName,writer);
				insertNode("versioncode", app.versionCode,writer);
				insertNode("appname", app.appName, writer);
				insertNode("issystem", String.valueOf(app.isSystem),writer);
				insertNode("isrunning", app.isRunning, writer);
				insertNode("memory", app.memory, writer);
				insertNode("installdate",String.valueOf(app.installDate), writer);
				insertNode("isextstorage", String.valueOf(app.isExtStorage),writer);
				insertNode("uid", app.uid, writer);
				// Cache size, data size and permissions are added only for single, and each only
				// when present.
				if (app.type == ITarget.TInstalledAppInfo.Type.single) {
					if (app.cacheSize != null) {
						insertNode("cachesize", app.cacheSize, writer);
					}
					if (app.dataSize != null) {
						insertNode("datasize", app.dataSize, writer);
					}
					if (!app.permissions.isEmpty()) {
						// binarySearch needs a sorted array. Sorting in place before each search
						// keeps that true.
						Arrays.sort(reportedPermissions);
						String joined = "";
						for (String permission : app.permissions) {
							if (Arrays.binarySearch(reportedPermissions, permission) >= 0) {
								// Matches are joined in app.permissions order, each followed by
								// ";". Example:
								// "android.permission.READ_SMS;android.permission.SEND_SMS;".
								joined +=  permission + ";";
							}
						}
						// When nothing matches, no permissions element is written.
						if (!TextUtils.isEmpty(joined)) {
							insertNode("permissions", joined, writer);
						}
					}
				}
				insertNode("sourcedir", app.sourceDir, writer);
				insertNode("size", String.valueOf(app.size), writer);
				insertNode("iscanmove", String.valueOf(app.isCanMove), writer);
			}
		}
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		// Only package name, source dir and location are read. Other children are ignored.
		ITarget.TInstalledAppInfo info = new ITarget.TInstalledAppInfo();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String name = reader.getNodeName();
			String value = reader.getValue();
			if ("packagename".equals(name)) {
				info.packageName = value;
			} else if ("sourcedir".equals(name)) {
				info.sourceDir = value;
			} else if ("location".equals(name)) {
				info.location = value;
			}
			reader.moveUp();
		}
		return info;
	}

	@Override
	public boolean canConvert(Class type) {
		return ITarget.TInstalledAppInfo.class.isAssignableFrom(type);
	}

}
