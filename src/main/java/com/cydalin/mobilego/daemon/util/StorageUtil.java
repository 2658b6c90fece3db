/*
 * Static helpers for finding storage volumes and measuring their size. getPaths reads the paths
 * from StorageInfoManager, getVolumnPaths asks StorageManager through reflection, and the two size
 * methods query StatFs for a given path.
 */
package com.cydalin.mobilego.daemon.util;

import android.app.Activity;
import android.content.Context;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.android.StorageInfoManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {
	
	/**
	 * Returns the primary SD path and then the external one, leaving out either one when it is
	 * null or empty, so the list may be empty.
	 */
	public static List<String> getPaths(Context context)
	{
		List<String> paths = new ArrayList<String>();
		StorageInfoManager storageInfoManager = new StorageInfoManager(context);
		ITarget.TStorageInfo storageInfo = storageInfoManager.getStorageInfo();
		if (!TextUtils.isEmpty(storageInfo.sdPath)) {
			paths.add(storageInfo.sdPath);
		}
		if (!TextUtils.isEmpty(storageInfo.sdextPath)) {
			paths.add(storageInfo.sdextPath);
		}
		
		return paths;
	}
	
	public static String[] getVolumnPaths(Activity activity)
	{
		StorageManager storageManager = (StorageManager) activity.getSystemService(Activity.STORAGE_SERVICE);
		try {
			// getVolumePaths is looked up by reflection; any reflective failure is printed and the
			// method returns null.
			Method method = storageManager.getClass().getMethod("getVolumePaths");
			return (String[]) method.invoke(storageManager);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public  static long getTotalSize(String path) 
	{
		StatFs statFs = new StatFs(path);
		// Holding both factors as long keeps the product from overflowing int: 4096-byte blocks
		// times 1,000,000 blocks is 4,096,000,000 bytes.
		long byteSize = statFs.getBlockSize();
		long countSize = statFs.getBlockCount();
		return byteSize * countSize;
	}
	
	public static long getFreeSize(String path)
	{
		StatFs statFs = new StatFs(path);
		long byteSize = statFs.getBlockSize();
		// Counts only the blocks available to applications, so the result can be lower than the
		// total free space.
		long countSize = statFs.getAvailableBlocks();
		return byteSize * countSize;
	}
}
