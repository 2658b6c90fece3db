/*
 * Reports free and total space of the data partition, plus the paths and space of up to two
 * external storage volumes. getStorageInfo always measures the data directory. On API levels above
 * Jelly Bean it takes the first two mounted paths from StorageManager's hidden getVolumePaths,
 * called by reflection. On older levels it combines the primary external directory's state with a
 * secondary card found through SDCardExt, whose mount state it checks through a reflected mount
 * service. All sizes come from getDirSize.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.IMountService;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class StorageInfoManager implements ITargetAction.IStorageInfoAction {

	/**
	 * Used only to get StorageManager, in getVolumePathList and in isMount.
	 */
	private Context ctx;

	public StorageInfoManager(Context ctx) {
		this.ctx = ctx;
	}

    /**
     * Finds storage directories from process environment variables whose names look like storage
     * mount variables.
     */
    public static class SDCardExt {
        private final String SD_Start = "EXTERNAL_";//环境变量名的前缀
        private final String SD_End = "_STORAGE";//环境变量名的后缀
        private final String SD_Sec_Start = "SECONDARY_";//第二存储的环境变量名前缀
        private final String SD_Internal = "INTERNAL_STORAGE";//内部存储
        private final String SD_External = "EXTERNAL_STORAGE";//外部存储
        private final String SD_Prefix = "EXTERNAL_STORAGE";

        public SDCardExt() {
        }

        /**
         * A key is accepted, after upper-casing, when it is EXTERNAL_STORAGE or INTERNAL_STORAGE,
         * when it starts with EXTERNAL_ or SECONDARY_ and ends with _STORAGE, or when it starts
         * with EXTERNAL_STORAGE. Values follow the unspecified order of the environment map, and
         * duplicates are kept.
         */
        public List<String> find() {
            List<String> sdlist = new ArrayList<String>();
            Map<String, String> map = System.getenv();

            Iterator iterator;
            if(map != null) {
                iterator = map.entrySet().iterator();

                // The nested do-whiles act as continue statements: the innermost skips null keys,
                // the middle one skips names that fail the filter, and the outer one skips
                // /storage/usb. Only the iterator running out returns.
                while(true) {
                    String key;
                    String value;
                    do {
                        do {
                            Entry entry;
                            do {
                                if(!iterator.hasNext()) {
                                    return sdlist;
                                }

                                entry = (Entry)iterator.next();
                                key = (String)entry.getKey();
                                value = (String)entry.getValue();
                            } while(key == null);

                            key = key.toUpperCase();
                        } while(!"EXTERNAL_STORAGE".equals(key) && !"INTERNAL_STORAGE".equals(key) && (!(key.startsWith("EXTERNAL_") || key.startsWith("SECONDARY_"))
                                || !key.endsWith("_STORAGE")) && !key.startsWith("EXTERNAL_STORAGE"));

                        // The value is cut at its first colon, so "/mnt/sdcard:/mnt/ext" yields
                        // "/mnt/sdcard".
                        int split_index = value.indexOf(":");
                        if(split_index != -1) {
                            value = value.substring(0, split_index);
                        }
                    } while(value.equalsIgnoreCase("/storage/usb"));

                    sdlist.add(value);
                }
            } else {
                return sdlist;
            }
        }

        /**
         * Returns the first accepted directory that differs from parentDir, using the same name
         * filter and colon cut as find(). That directory is returned without an existence check;
         * the callers in getStorageInfo test exists() themselves. With no such variable it tries
         * three fixed directories in order and returns the first that exists, or null.
         */
        public File find(File parentDir) {
            File extSDCard = null;
            Map<String, String> map = System.getenv();
            if(map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    if(key == null) {
                        continue;
                    }

                    key = key.toUpperCase();
                    if(!"EXTERNAL_STORAGE".equals(key) && !"INTERNAL_STORAGE".equals(key) && (!(key.startsWith("EXTERNAL_") || key.startsWith("SECONDARY_"))
                            || !key.endsWith("_STORAGE")) && !key.startsWith("EXTERNAL_STORAGE")) {
                        continue;
                    }

                    String value = entry.getValue();
                    int split_index = value.indexOf(":");
                    if(split_index != -1) {
                        value = value.substring(0, split_index);
                    }

                    if(value.equalsIgnoreCase("/storage/usb")) {
                        continue;
                    }

                    File dir = new File(value);
                    // File.equals compares path strings, so /sdcard and /mnt/sdcard count as
                    // different directories even when they are the same storage.
                    if(!dir.equals(parentDir)) {
                        extSDCard = dir;
                        break;
                    }
                }

                if(extSDCard == null) {
                    File dir = new File("/mnt/sdcard2");
                    if(dir.exists()) {
                        extSDCard = dir;
                    }
                }

                if(extSDCard == null) {
                    File dir = new File("/mnt/sdcard/external_sd");
                    if(dir.exists()) {
                        extSDCard = dir;
                    }
                }

                if(extSDCard == null) {
                    File dir = new File("/storage/ext_sd");
                    if(dir.exists()) {
                        return dir;
                    }
                }

                return extSDCard;
            } else {
                return extSDCard;
            }
        }
    }

	/**
	 * memAvailable and memTotal always come from the data directory. Above Jelly Bean, mounted is
	 * set to 2 when the first volume fills the sd fields and to 1 when a second one fills the
	 * sdext fields. An empty volume list leaves every sd field untouched.
	 */
	@Override
	public ITarget.TStorageInfo getStorageInfo() {
		ITarget.TStorageInfo mStorageInfo = new ITarget.TStorageInfo();

		File data_dir = Environment.getDataDirectory();
		DirSize data_size = getDirSize(data_dir);
		mStorageInfo.memAvailable = data_size.freeSize;
		mStorageInfo.memTotal = data_size.totalSize;

		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN) {
			List<String> lstVolPath = getVolumePathList();
			// iCnt is the index of the last mounted volume, so a value above zero means a second
			// volume exists at index 1. Volumes past index 1 are ignored.
			int iCnt = lstVolPath.size()-1;
			if(lstVolPath.size() > 0) {
				String strVolPath = lstVolPath.get(0);
				if (strVolPath != null || strVolPath.equalsIgnoreCase("/storage/emulated/legacy")) {
					// /storage/emulated/legacy is replaced by the primary external directory's
					// absolute path when that directory exists; otherwise the legacy path is
					// measured as is.
					if(strVolPath.equalsIgnoreCase("/storage/emulated/legacy")) {
						String realPath = null;
						if(Environment.getExternalStorageDirectory().exists()) {
							realPath = Environment.getExternalStorageDirectory().getAbsolutePath();
						}
						if (!TextUtils.isEmpty(realPath)) {
							strVolPath = realPath;
						}
					}
					File dir = new File(strVolPath);
					DirSize dir_size = getDirSize(dir);
					mStorageInfo.sdAvailable = dir_size.freeSize;
					mStorageInfo.sdTotal = dir_size.totalSize;
					mStorageInfo.sdPath = dir.getPath();
					mStorageInfo.mounted = 2;
				}
			}
			if(iCnt>0) {
				String strVolPath = lstVolPath.get(1);
				if (strVolPath != null || strVolPath.equalsIgnoreCase("/storage/emulated/legacy")) {
					if(strVolPath.equalsIgnoreCase("/storage/emulated/legacy")) {
						String realPath = null;
						if(Environment.getExternalStorageDirectory().exists()) {
							realPath = Environment.getExternalStorageDirectory().getAbsolutePath();
						}
						if (!TextUtils.isEmpty(realPath)) {
							strVolPath = realPath;
						}
					}
					File dir = new File(strVolPath);
					// The second volume goes to the sd fields only when the first one left sdPath
					// null; otherwise it fills the sdext fields.
					if(mStorageInfo.sdPath==null) {
						DirSize dir_size = getDirSize(dir);
						mStorageInfo.sdAvailable = dir_size.freeSize;
						mStorageInfo.sdTotal = dir_size.totalSize;
						mStorageInfo.sdPath = dir.getPath();
						mStorageInfo.mounted = 2;
					}else {
						DirSize dir_size = getDirSize(dir);
						mStorageInfo.sdextAvailable = dir_size.freeSize;
						mStorageInfo.sdextTotal = dir_size.totalSize;
						mStorageInfo.sdextPath = dir.getPath();
						mStorageInfo.mounted = 1;
					}
				}
			}
		}else {
			mStorageInfo.mounted = 0;
			File sd_dir = Environment.getExternalStorageDirectory();
			String state = Environment.getExternalStorageState();
			File ext_dir;
			SDCardExt sdcard_ext = new SDCardExt();
			// The secondary card is looked up even when the primary is mounted. It is any
			// environment-listed directory other than the primary, or one of SDCardExt's fixed
			// fallbacks.
			ext_dir = sdcard_ext.find(sd_dir);

			boolean mounted = false;
			if(Environment.MEDIA_MOUNTED.equals(state)) {
				mStorageInfo.mounted = 1;
				mounted = true;
			} else {
				// A primary directory that StatFs reports with a nonzero total size counts as
				// usable even when the state is not MEDIA_MOUNTED, and sets mounted to 2.
				if(sd_dir != null && sd_dir.isDirectory() && isValidDir(sd_dir)) {
					mounted = true;
				}
				if(mounted) {
					mStorageInfo.mounted = 2;
				}
			}
			// This reduces to !mounted, because MEDIA_MOUNTED always sets mounted. Shared storage
			// reports sizes of 0 and no storage reports -1. An existing secondary card takes the
			// sd fields with mounted set to 1.
			if(!mounted && !Environment.MEDIA_MOUNTED.equals(state)) {
				if(Environment.MEDIA_SHARED.equals(state)) {
					mStorageInfo.sdAvailable = 0;
					mStorageInfo.sdTotal = 0;
				}else if(ext_dir != null && ext_dir.exists()) {
					mStorageInfo.mounted = 1;
					mStorageInfo.sdPath = ext_dir.getPath();
					DirSize dir_size = getDirSize(ext_dir);
					mStorageInfo.sdAvailable = dir_size.freeSize;
					mStorageInfo.sdTotal = dir_size.totalSize;
				}else {
					mStorageInfo.sdAvailable = -1;
					mStorageInfo.sdTotal = -1;
				}
			}else {
				// The primary's sizes go to the sd fields. The secondary card is added only if the
				// mount service reports it as MEDIA_MOUNTED.
				mStorageInfo.sdPath = sd_dir.getAbsolutePath();
				DirSize dir_size = getDirSize(sd_dir);
				mStorageInfo.sdAvailable = dir_size.freeSize;
				mStorageInfo.sdTotal = dir_size.totalSize;
				if(ext_dir != null && ext_dir.exists()) {
					if(isMount(ext_dir.getPath())) {
						dir_size = getDirSize(ext_dir);
						mStorageInfo.sdextPath = ext_dir.getPath();
						mStorageInfo.sdextAvailable = dir_size.freeSize;
						mStorageInfo.sdextTotal = dir_size.totalSize;
					}
				}
			}
		}
		return mStorageInfo;
	}

	/**
	 * Returns false for a missing path or whenever the reflection fails. From ICS on, the mount
	 * service is read from StorageManager's private mMountService field. Before that,
	 * getExternalStorageState is called only for its side effect, and then Environment's static
	 * mMntSvc field is read.
	 */
	private boolean isMount(String path) {
		File dir = new File(path);
		if(!dir.exists()) {
			return false;
		}
		boolean ret = false;
		try {
			Object mountService = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				StorageManager mStorageManager = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
				Class<?> storageManagerClazz = mStorageManager.getClass();
				Field field = storageManagerClazz.getDeclaredField("mMountService");
				field.setAccessible(true);
				mountService = field.get(mStorageManager);
			}else {
				Environment.getExternalStorageState();
				Field field = Environment.class.getDeclaredField("mMntSvc");
				field.setAccessible(true);
				mountService = field.get(null);
			}
			// A null field value or an object of another type gives false instead of a cast
			// failure.
			if (mountService == null || !(mountService instanceof IMountService)) {
				return false;
			}
			String absPath = dir.getAbsolutePath();
			String state = ((IMountService) mountService).getVolumeState(absPath);
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Calls StorageManager's hidden getVolumePaths and getVolumeState by reflection and keeps, in
	 * the order returned, only paths whose state is MEDIA_MOUNTED. Any exception ends the loop and
	 * returns the paths collected so far, possibly none.
	 */
	private List<String> getVolumePathList(){
		List<String> lstPath = new ArrayList<String>();
		String[] paths = null;
		StorageManager mStorageManager = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
		try {
			Method getVolumePaths = mStorageManager.getClass().getMethod("getVolumePaths");
			paths = (String[])getVolumePaths.invoke(mStorageManager);
			for (int i=0; i<paths.length; i++){
				Class<?>[] paramTypes = new Class<?>[1];
				paramTypes[0] = String.class;
				Method getVolumeState = mStorageManager.getClass().getMethod("getVolumeState", paramTypes);
				String state = (String)getVolumeState.invoke(mStorageManager, paths[i]);
				Log.v("StorageInfoManager","path["+i+"]:"+paths[i]);
				if (state.equals(android.os.Environment.MEDIA_MOUNTED)){
					Log.v("StorageInfoManager","mounted path["+i+"]"+paths[i]);
					lstPath.add(paths[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lstPath;
	}

	/**
	 * Checks only that the filesystem's total size, block size times block count, is above zero;
	 * free space plays no part.
	 */
	private boolean isValidDir(File dir) {
		StatFs data_fs = new StatFs(dir.getPath());
		long block_size = data_fs.getBlockSize();
		long total = block_size * data_fs.getBlockCount();
		return total > 0;
	}
	/**
	 * Both fields stay 0 when getDirSize cannot stat the directory.
	 */
	private class DirSize {
		public long freeSize;
		public long totalSize;
	}

	/**
	 * Sizes are block counts times block size in bytes, computed as long. For example, 1,000,000
	 * available blocks of 4096 bytes give a freeSize of 4,096,000,000. getAvailableBlocks counts
	 * only blocks open to ordinary apps. Any StatFs failure is swallowed and yields zeros.
	 */
	private DirSize getDirSize(File dir) {
		DirSize ds = new DirSize();
		try {
			StatFs fs = new StatFs(dir.getPath());
			long blockSize = fs.getBlockSize();
			long freeBlocks = fs.getAvailableBlocks();
			long totalBlocks = fs.getBlockCount();
			ds.freeSize = freeBlocks * blockSize;
			ds.totalSize = totalBlocks * blockSize;
		} catch(Exception e) {
		}
		return ds;
	}
}
