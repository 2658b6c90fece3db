/*
 * Wraps a native directory scanner from the cleanmgr library, which reports each file it
 * classifies by calling the static callback with one of four type codes. callback forwards APK,
 * large and empty hits straight to the listener. Cache hits are matched first: the path is turned
 * into a hashed relative path, found in mMd5PathList, and the same index is read from mCacheList,
 * so both lists must be index-aligned. Path, lists and listener are static, shared by all
 * instances, with the last setter winning. Lists and listener must be set before startSearch, and
 * release frees the native handle.
 */
package com.cydalin.mobilego.process.logic;

import com.cydalin.mobilego.daemon.util.MD5Util;
import com.cydalin.mobilego.process.bean.CacheInfo;
import com.cydalin.mobilego.process.bean.CleanDataEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchFileTask {
	/**
	 * Handle from nativeCreate; 0 means none, and stopSearch and release skip native calls then.
	 */
	private int mInstance = 0;
	private static String mPath;
	private static List<Object> mCacheList;
	private static ArrayList<String> mMd5PathList;
	private static ISearchFileListener mListener;
	private native int nativeCreate();
	private native void nativeStartSearch(int instance, String path, ArrayList<String> md5PathList);
	private native void nativeStopSearch(int instance);
	private native void nativeRelease(int instance);
	static {
		System.loadLibrary("cleanmgr");
	}

	public static final int FILE_TYPE_CACHE = 1;
	public static final int FILE_TYPE_APK = 2;
	public static final int FILE_TYPE_LARAGE = 3;
	public static final int FILE_TYPE_EMPTEY = 4;
	/**
	 * 10 MB, that is 10,485,760 bytes; not read in this class.
	 */
	public static long FILE_LARGE_SIZE = 10 * 1024 * 1024;

	public SearchFileTask(String path) {
		this.mInstance = nativeCreate();
		mPath = path;
	}

	public void setPath(String path) {
		this.mPath = path;
	}

	/**
	 * Copies the elements into a String list, so they must all be Strings; a null or empty
	 * argument keeps the previous list.
	 */
	public void setMd5PathList(List<Object> md5PathList) {
		try {
			if (md5PathList != null && md5PathList.size() > 0) {
				String[] s = md5PathList.toArray(new String[0]);
				this.mMd5PathList = new ArrayList<String>();
				for (int i = 0; i < s.length; i++) {
					this.mMd5PathList.add(s[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setCacheList(List<Object> cacheList) {
		this.mCacheList = cacheList;
	}

	public void startSearch() {
		nativeStartSearch(mInstance, mPath, mMd5PathList);
	}

	public void stopSearch() {
		if (mInstance != 0) {
			nativeStopSearch(mInstance);
		}
	}

	public void release() {
		if (mInstance != 0) {
			nativeRelease(mInstance);
		}
		// Clears the shared static path, cache list and listener too, which also affects any other
		// instance.
		mInstance = 0;
		mPath = null;
		mCacheList = null;
		mListener = null;
	}

	/**
	 * jni callback
	 */
	public static void callback(int type, String path, int childSize) {
		try {
			if (mListener == null) {
				return;
			}
			switch (type) {
			case FILE_TYPE_APK:
				mListener.onFileFinish(new File(path), CleanDataEnum.FileType.APK, null);
				break;
			case FILE_TYPE_LARAGE:
				mListener.onFileFinish(new File(path), CleanDataEnum.FileType.LARAGE, null);
				break;
			case FILE_TYPE_EMPTEY:
				mListener.onFileFinish(new File(path), CleanDataEnum.FileType.EMPTEY, null);
				break;
			case FILE_TYPE_CACHE:
				String md5Path = md5Path(path);
				if (md5Path == null || md5Path == "") {
					break;
				}
				// The same index is used in both lists, so the hashed path at position i must
				// describe the CacheInfo at position i.
				int index = mMd5PathList.indexOf(md5Path);
				if (index >= 0 && index < mCacheList.size()) {
					CacheInfo info = ((CacheInfo) mCacheList.get(index));
					info.setFilepath(path);
					info.setSize(childSize);
					mListener.onFileFinish(new File(path), CleanDataEnum.FileType.CACHE, info);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Strips the root path and its separator, hashes each segment with MD5Util.MD5Path and joins
	 * them with '+'; with root /sdcard, /sdcard/a/b becomes MD5Path("a")+"+"+MD5Path("b").
	 */
	private static String md5Path(String path) {
		String relativePath = path.substring(mPath.length() + 1);
		String[] mPaths = relativePath.split(File.separator);
		StringBuilder mBuilder = new StringBuilder();
		for (int i = 0, length = mPaths.length; i < length; i++) {
			String hashed = MD5Util.MD5Path(mPaths[i]) + "+";
			mBuilder.append(hashed);
		}
		String rePath = mBuilder.toString();
		// Removes the trailing '+' left by the loop.
		return rePath.substring(0, rePath.length() - 1);
	}

	public void setListener(ISearchFileListener listener) {
		this.mListener = listener;
	}

	public interface ISearchFileListener {
		public void onFileFinish(File file, CleanDataEnum.FileType type, CacheInfo cInfo);
	}
}
