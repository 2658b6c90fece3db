/*
 * Keeps a registry of open files for callers that then refer to each file only by an id. bindFile
 * opens a path, assigns a numeric string id, and records the file in two maps: path to id, and id
 * to IFile. setSeek and getProperty change the stored IFile's position and byte-count strings
 * without touching the open channel, and getFilePort returns the port saved at bind time.
 * closeFile closes the handles and drops both map entries. Ids come from a static counter, so they
 * keep rising across every instance in the process.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.content.Context;

import com.cydalin.mobilego.daemon.target.IFile;
import com.cydalin.mobilego.daemon.target.ITargetAction;
import com.cydalin.mobilego.daemon.target.android.struct.TFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class FileOffsetManager implements ITargetAction.IFileOffsetAction {
	/**
	 * Constant names must match the mode strings callers send, because bindFile converts them with
	 * valueOf.
	 */
	enum bindMode
	{
		read,
		write,
		create
	}

	enum seekEnum
	{
		set,
		cur,
		end
	}

	private static long fileId = 1;
	private HashMap<String, String> pathIdHash;
	private HashMap<String, IFile> idFileHash;
	
	public FileOffsetManager(Context context) {
		pathIdHash = new HashMap<String, String>();
		idFileHash = new HashMap<String, IFile>();
	}

	@Override
	public IFile bindFile(IFile file) {
		String path = file.getPath();
		String mode = file.getMode();
        File fileHandle;
        RandomAccessFile raFile;
        FileChannel raFileChannel;

		try {
			fileHandle = new File(path);
			
			// Mode only matters for a missing file: create makes an empty file, while read and
			// write return null. An unknown mode string makes valueOf throw
			// IllegalArgumentException, which the IOException catch does not handle.
			if (!fileHandle.exists()) {
				bindMode amode = bindMode.valueOf(mode);
				switch (amode) {
					case create:
						fileHandle.createNewFile();
						break;
					case read:
					case write:
						return null;
					default:
						break;
				}
			}

			// opened after the existence check, since "rw" creates missing files; a file bound
			// for reading that cannot be written is opened read-only
			raFile = new RandomAccessFile(fileHandle, bindMode.read.name().equals(mode) && !fileHandle.canWrite() ? "r" : "rw");
			raFileChannel = raFile.getChannel();
			
			// Ids count up from 1: the first bind gives "1" and the next gives "2".
			String id = String.format("%d", fileId++);
			IFile targetFile = new TFile();
			targetFile.setPort(file.getPort());
			targetFile.setFileHandle(fileHandle);
			targetFile.setRandomAccessFile(raFile);
			targetFile.setFileChannel(raFileChannel);
			targetFile.setId(id);
			targetFile.setPath(file.getPath());
			targetFile.setPosition("0");
			targetFile.setLength(fileHandle.length());

			// 建立索引
			pathIdHash.put(path, id);
			// Binding the same path again points its path entry at the new id, while the older id
			// stays in idFileHash until it is closed.
			idFileHash.put(id, targetFile);

			return targetFile;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public long getFileLength(IFile file) {
		File f = null;
		long size = 0;
        String path = file.getPath();
        // Reads the size straight from disk by path, not from the bound entry, and returns 0 for
        // an empty path or a missing file.
        if (!path.isEmpty()) {
            f = new File(path);
            if (f.exists()) {
            	size = f.length();
            }
        }

		return size;
	}

	@Override
	public IFile getProperty(IFile file) {
		IFile target = null;
        String id = file.getId();

		if (idFileHash.containsKey(id)) {
			target = idFileHash.get(id);
			// The shared entry itself is modified and returned; an unknown id gives null.
			target.setByteCount("");
		}

		return target;
	}

	@Override
	public void closeFile(IFile file) {
		String id = file.getId();
		// 删除索引
        if (pathIdHash.containsValue(id)) {
            for (Map.Entry<String, String> entry: pathIdHash.entrySet()) {
                String key = entry.getKey();
                if (id.equalsIgnoreCase(entry.getValue())) {
                    // 删除对象并关闭文件
                    try {
                        pathIdHash.remove(key);
                        idFileHash.get(id).getRandomAccessFile().close();
                        idFileHash.get(id).getFileChannel().close();
                        idFileHash.remove(id);
                    } catch (Exception e) {
                    }

                    // Leaving the loop right after remove stops iteration over a map that has just
                    // changed, which would throw ConcurrentModificationException.
                    break;
                }
            }
        }
	}

	@Override
	public IFile setSeek(IFile file) {
		String id = file.getId();
		IFile target = null;

		if (idFileHash.containsKey(id)) {
			target = idFileHash.get(id);
	        long seekPosition = 0;
			// cur adds the offset to the stored position, and end adds it to the stored length:
			// position "100" with cur and "-20" gives 80, and length 500 with end and "-10" gives
			// 490. The result is not range-checked.
			seekEnum aseek = seekEnum.valueOf(file.getOrigin());
			switch (aseek) {
				case cur:
					seekPosition = Long.valueOf(target.getPosition()) + Long.valueOf(file.getPosition());
					break;
				case end:
					seekPosition = Long.parseLong(target.getLength()) + Long.valueOf(file.getPosition());
					break;
				case set:
					seekPosition = Long.valueOf(file.getPosition());
					break;
				default:
					break;

			}

			target.setPosition(String.valueOf(seekPosition));
			target.setByteCount("");
		}

		return target;
	}

	@Override
	public int getFilePort(IFile file) {
        String id = file.getId();
        int port = 0;
        // An unknown id gives port 0.
        IFile targetFile = idFileHash.get(id);
        if (targetFile != null) {
        	port = targetFile.getPort();
        }

		return port;
	}

	@Override
	public HashMap<String, String> getPathIdHash() {
		// Returns the live map, so changes made by callers affect this manager's lookups.
		return pathIdHash;
	}

	@Override
	public HashMap<String, IFile> getIdFileHash() {
		return idFileHash;
	}

}
