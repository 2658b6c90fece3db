package com.cydalin.mobilego.daemon.target.android;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;

import com.cydalin.mobilego.daemon.cmd.CmdManager;
import com.cydalin.mobilego.daemon.cmd.rootMgr;
import com.cydalin.mobilego.daemon.target.IFile;
import com.cydalin.mobilego.daemon.target.IFileAction;
import com.cydalin.mobilego.daemon.target.android.struct.TFile;
import com.cydalin.mobilego.daemon.util.StorageUtil;
import com.cydalin.mobilego.daemon.util.TLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the file commands on the phone's file system: listing, search, properties, md5, create,
 * delete, rename, owner change through su, and the wipe of the free space.
 */
public class FileManager extends TargetAction implements IFileAction {

	/** Temp files made by wipeData; MGCDaemon.Stop deletes those still here. */
	public static List<File> pathList = new CopyOnWriteArrayList<File>();

	/** True while wipeData runs; stopwipedata sets it false, which ends the wipe. */
	public static volatile boolean IS_CLEAR_DATA = false;

	// directories first, then by name
	private static final Comparator<File> ORDER = new Comparator<File>() {
		@Override
		public int compare(File a, File b) {
			if (a.isDirectory() != b.isDirectory())
				return a.isDirectory() ? -1 : 1;
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};

	public FileManager(Context context, CmdManager cmdMgr) {
		super(context);
	}

	/**
	 * The entries of the directory path, null when it is not a directory. request fills haschild.
	 * Every entry is listed: the option (sdcard, "all" by default) does not filter.
	 */
	@Override
	public IFile[] getOptionFiles(String path, boolean request, String sdcard) {
		List<IFile> list = listFiles(path, request);
		return list == null ? null : list.toArray(new IFile[list.size()]);
	}

	@Override
	public void getOptionFilesForCut(String path, boolean request, String sdcard,
			ICutListener listener) {
		if (path == null) {
			listener.responseErrorException(FILE_PATH_NULL);
			return;
		}
		List<IFile> list = listFiles(path, request);
		if (list == null) {
			listener.responseErrorException(FILE_NO_EXIST);
			return;
		}
		sendCut(listener, list);
	}

	/**
	 * Every file and directory under path (links not followed) whose name holds key, case ignored.
	 */
	@Override
	public void searchFile(String path, String key, ICutListener listener) {
		if (path == null) {
			listener.responseErrorException(FILE_PATH_NULL);
			return;
		}
		File dir = new File(path);
		if (!dir.isDirectory()) {
			listener.responseErrorException(FILE_NO_EXIST);
			return;
		}
		List<IFile> list = new ArrayList<IFile>();
		if (key != null && key.length() > 0)
			search(dir, key.toLowerCase(Locale.US), list);
		sendCut(listener, list);
	}

	private void search(File dir, String key, List<IFile> out) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files, ORDER);
		for (File f : files) {
			if (f.getName().toLowerCase(Locale.US).contains(key))
				out.add(toTFile(f, false));
			if (f.isDirectory() && !Files.isSymbolicLink(f.toPath()))
				search(f, key, out);
		}
	}

	/**
	 * Never null: a missing file comes back with isexists false. A directory also gets the free
	 * and total size of its volume.
	 */
	@Override
	public IFile getFileProp(String path) {
		if (path == null) {
			TFile t = new TFile();
			t.setIsExists(false);
			return t;
		}
		File f = new File(path);
		TFile t = toTFile(f, false);
		if (f.isDirectory()) {
			t.setFreeSize(f.getUsableSpace());
			t.setTotalSize(f.getTotalSpace());
		}
		return t;
	}

	/**
	 * As getFileProp, with haschild filled, for an entry that a search found.
	 */
	@Override
	public IFile getSearchFileProp(String fileName) {
		IFile t = getFileProp(fileName);
		if (fileName != null)
			t.setHasChild(hasChild(new File(fileName)));
		return t;
	}

	/**
	 * The md5 of the file's content as 32 lower-case hex digits, null when it cannot be read.
	 */
	@Override
	public String getFileMd5(String path) {
		if (path == null || !new File(path).isFile())
			return null;
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) > 0)
				md.update(buf, 0, n);
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			TLog.e("FileManager getFileMd5 " + path, e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Makes the directory (with its parents) when isDir, else an empty file (parents made too).
	 */
	@Override
	public int createFile(String src, boolean isDir) throws IOException {
		if (src == null || src.length() == 0)
			return FILE_PATH_NULL;
		File f = new File(src);
		if (f.exists())
			return FILE_ALREADY_EXIST;
		if (isDir)
			return f.mkdirs() ? SUCCEED : FILE_CREATE_DIRECTORY_FAILED;
		File parent = f.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		return f.createNewFile() ? SUCCEED : FILE_CREATE_FILE_FAILED;
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	@Override
	public int delFile(String src) {
		if (src == null || src.length() == 0)
			return FILE_PATH_NULL;
		File f = new File(src);
		if (!f.exists() && !Files.isSymbolicLink(f.toPath()))
			return FILE_NO_EXIST;
		boolean dir = f.isDirectory();
		if (deleteAll(f))
			return SUCCEED;
		return dir ? FILE_DELETE_DIRECTORY_FAILED : FILE_DELETE_FILE_FAILED;
	}

	// a link is deleted itself, not what it points to
	private static boolean deleteAll(File f) {
		if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
			File[] files = f.listFiles();
			if (files != null) {
				for (File c : files)
					deleteAll(c);
			}
		}
		return f.delete();
	}

	/**
	 * Renames fSrc to fDest: a name in the same directory, or a whole path when it holds a '/'.
	 */
	@Override
	public int renameFileTo(String fSrc, String fDest) {
		if (fSrc == null || fSrc.length() == 0 || fDest == null || fDest.length() == 0)
			return FILE_PATH_NULL;
		File src = new File(fSrc);
		if (!src.exists())
			return FILE_NO_EXIST;
		File dest = fDest.indexOf('/') >= 0 ? new File(fDest) : new File(src.getParentFile(), fDest);
		if (dest.exists())
			return FILE_ALREADY_EXIST;
		return src.renameTo(dest) ? SUCCEED : FILE_RENAME_FAILED;
	}

	/**
	 * Gives fSrc and everything in it to the user and group fDest (a uid), through su.
	 */
	@Override
	public int updateFileId(String fSrc, String fDest) {
		if (fSrc == null || fSrc.length() == 0)
			return FILE_PATH_NULL;
		if (fDest == null || fDest.length() == 0 || !rootMgr.isPhoneRooted())
			return FILE_UPDATE_UID_FAILED;
		String cmd = "chown -R " + quote(fDest + ":" + fDest) + " " + quote(fSrc);
		int ret = rootMgr.runCommand(rootMgr.getRootSu(), cmd);
		TLog.v("FileManager updateFileId: " + cmd + " -> " + ret);
		return ret == 0 ? SUCCEED : FILE_UPDATE_UID_FAILED;
	}

	private static String quote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Starts overwriting the free space of every storage volume with zeros, so that deleted data
	 * cannot be read back, and returns at once. The wipe runs until the volumes are full or
	 * stopwipedata clears IS_CLEAR_DATA; its temp files are deleted at the end.
	 */
	@Override
	public int wipeData() {
		if (IS_CLEAR_DATA)
			return SUCCEED; // a wipe is running already
		final List<String> roots = new ArrayList<String>();
		try {
			roots.addAll(StorageUtil.getPaths(context));
		} catch (Exception e) {
			TLog.e("FileManager wipeData paths", e);
		}
		if (roots.isEmpty())
			roots.add(Environment.getExternalStorageDirectory().getPath());
		IS_CLEAR_DATA = true;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				for (String root : roots) {
					if (!IS_CLEAR_DATA)
						break;
					fillFreeSpace(new File(root));
				}
				IS_CLEAR_DATA = false;
				TLog.v("FileManager wipeData done");
			}
		}, "wipeData");
		t.setDaemon(true);
		t.start();
		return SUCCEED;
	}

	private static void fillFreeSpace(File dir) {
		File tmp = null;
		FileOutputStream out = null;
		try {
			tmp = File.createTempFile("wipe", ".tmp", dir);
			pathList.add(tmp);
			out = new FileOutputStream(tmp);
			byte[] buf = new byte[1024 * 1024];
			// tmp.exists(): MGCDaemon.Stop deleted it, so stop writing
			while (IS_CLEAR_DATA && dir.getUsableSpace() > buf.length && tmp.exists())
				out.write(buf);
			out.getFD().sync();
		} catch (IOException e) {
			// the volume is full or cannot be written
			TLog.e("FileManager wipeData " + dir, e);
		} finally {
			close(out);
			if (tmp != null) {
				tmp.delete();
				pathList.remove(tmp);
			}
		}
	}

	@Override
	public String getErrorMsg(int errorCode) {
		switch (errorCode) {
			case SUCCEED:
				return "success";
			case FILE_PATH_NULL:
				return "file path is empty or null";
			case FILE_ALREADY_EXIST:
				return "file is exist";
			case FILE_CREATE_DIRECTORY_FAILED:
				return "created directory failed";
			case FILE_CREATE_FILE_FAILED:
				return "created file failed";
			case FILE_MOUNT_SYSTEM_BLOCK_FAILED:
				return "mount system/block error";
			case FILE_MODIFY_ATTRIBUTE_FAILED:
				return "modify attribute of file failed";
			case FILE_DELETE_FILE_FAILED:
				return "delete file failed";
			case FILE_DELETE_DIRECTORY_FAILED:
				return "delete directory failed";
			case FILE_NO_EXIST:
				return "file is no exist";
			case FILE_RENAME_FAILED:
				return "rename failed";
			case NOT_ENOUGH_SPACE:
				return "not enough space occupied";
			case FILE_UPDATE_UID_FAILED:
				return "update file id failed";
			default:
				return "unknown failed";
		}
	}

	/**
	 * Sets the length of file to the bytes of everything under its path (links not followed).
	 */
	@Override
	public boolean getDirSize(IFile file) {
		if (file == null || file.getPath() == null)
			return false;
		file.setLength(sizeOf(new File(file.getPath())));
		return true;
	}

	private static long sizeOf(File f) {
		if (!f.isDirectory() || Files.isSymbolicLink(f.toPath()))
			return f.length();
		long size = 0;
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files)
				size += sizeOf(c);
		}
		return size;
	}

	/**
	 * True when the volume of saveLocation (or of its nearest existing parent) has sz bytes free.
	 */
	@Override
	public boolean hasEnoughSpace(String saveLocation, long sz) {
		if (saveLocation == null)
			return false;
		File f = new File(saveLocation);
		while (f != null && !f.exists())
			f = f.getParentFile();
		return f != null && f.getUsableSpace() >= sz;
	}

	// the entries of path in ORDER, or null when path is not a directory
	private static List<IFile> listFiles(String path, boolean request) {
		if (path == null)
			return null;
		File[] files = new File(path).listFiles();
		if (files == null)
			return null;
		Arrays.sort(files, ORDER);
		List<IFile> list = new ArrayList<IFile>(files.length);
		for (File f : files)
			list.add(toTFile(f, request));
		return list;
	}

	private static TFile toTFile(File f, boolean request) {
		TFile t = new TFile();
		t.setName(f.getName());
		t.setPath(f.getAbsolutePath());
		t.setIsExists(f.exists());
		t.setIsDir(f.isDirectory());
		t.setLength(f.length());
		t.setLastModified(f.lastModified());
		t.setCanRead(f.canRead());
		t.setCanWrite(f.canWrite());
		if (request)
			t.setHasChild(hasChild(f));
		// a link: shortcutpath is where it points
		if (Files.isSymbolicLink(f.toPath())) {
			try {
				t.setShortCutPath(f.getCanonicalPath());
			} catch (IOException e) {
			}
		}
		return t;
	}

	private static boolean hasChild(File f) {
		String[] names = f.list();
		return names != null && names.length > 0;
	}

	/**
	 * Sends the list in chunks through TargetAction.querySingle, then the closing empty response.
	 */
	private static void sendCut(ICutListener cut, final List<IFile> list) {
		final MatrixCursor rows = new MatrixCursor(new String[] { "_id" }, list.size());
		for (int i = 0; i < list.size(); i++)
			rows.addRow(new Object[] { i });
		querySingle(cut, new ICutQueryListener<IFile>() {
			@Override
			public Cursor getSingleCursor() {
				return rows;
			}

			@Override
			public IFile fill(Cursor cursor) {
				return list.get(cursor.getPosition());
			}
		}, new IFile[0]);
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
