/*
 * Describes a file or directory target that carries both metadata and open handles: the path,
 * name, sizes and permissions, and for reading or writing a RandomAccessFile, its FileChannel, a
 * File handle, a position, a byte count and a data buffer that may be Base64. Several values are
 * set as numbers or booleans but read back as strings.
 */
package com.cydalin.mobilego.daemon.target;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * IFile is extends the ITarget interface.
 * it is define the field of IFile
 */
public interface IFile extends ITarget {
    public void setFileChannel(FileChannel channel);

    public FileChannel getFileChannel();

    public boolean isDir();

    public void setIsDir(boolean isDir);

    public String getPath();

    public void setPath(String path);

    public String getName();

    public void setName(String name);

    /**
     * Set as a long, but getLength below returns a String.
     */
    public void setLength(long length);

    // for mobile browser.
    public int getPort();

    public void setPort(int port);

    public String getShortCutPath();

    public void setShortCutPath(String localPath);

    public byte[] getData();

    public void setData(byte[] data);

    public String getLength();

    public void setLastModified(long last);

    public String getLastModified();

    /**
     * Read as a String although setHasChild takes a boolean; isExists, canWrite and canRead follow
     * the same pattern.
     */
    public String getHasChild();

    public void setHasChild(boolean hasChild);

    public String getDestPath();

    public void setDestPath(String path);

    public void setFreeSize(long freeSize);

    public String getTotalSize();

    public void setTotalSize(long totalSize);

    public String getFreeSize();

    public String getIsExists();

    public void setIsExists(boolean isExists);

    /**
     * Unlike those flags, the Base64 flag is both set and read as a boolean.
     */
    public boolean getIsBase64();

    public void setIsBase64(boolean isBase64);

    public String getByteCount();

    public void setByteCount(String byteCount);

    /**
     * Position and byte count are strings in both directions, not numbers.
     */
    public String getPosition();

    public void setPosition(String position);

    public RandomAccessFile getRandomAccessFile();

    public void setRandomAccessFile(RandomAccessFile randomAccessFile);

    public File getFileHandle();

    public void setFileHandle(File fileHandle);

    public String canWrite();

    public void setCanWrite(boolean canWrite);

    public String canRead();

    public void setCanRead(boolean canRead);

    public String getOrigin();

    public void setOrigin(String origin);

    public String getMode();

    public void setMode(String mode);

    public String getSrcPath();

    public void setSrcPath(String srcPath);

    public String getNewName();

    public void setNewName(String newName);

    public String getId();

    public void setId(String id);
}
