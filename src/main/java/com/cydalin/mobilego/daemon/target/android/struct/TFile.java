/*
 * Carries the state of one file operation through the IFile interface: paths, names, attributes, a
 * byte payload with its position and count, and optional open handles. Numeric and boolean
 * attributes are accepted in their native types but stored as strings via String.valueOf, so
 * getters return text such as "1024" or "true", while isDir stays a boolean. Nothing here opens,
 * reads or closes files; callers set the RandomAccessFile and FileChannel and own their lifetime.
 */
package com.cydalin.mobilego.daemon.target.android.struct;

import com.cydalin.mobilego.daemon.target.IFile;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class TFile implements IFile {
	private File fileHandle;
	private String srcPath;
	private String destPath;
	private String id;
	private String path;
	private String name;
	private String newName;
	/**
	 * Existence, readability and writability are held as "true"/"false" text and remain null until
	 * their setters are called, so a null result means the setter never ran.
	 */
	private String isExists;
	private String lastModified;
	private String length;
	private String canRead;
	private String canWrite;
	private boolean isDir;
	private String hasChild;
	private byte[] data;
	/**
	 * Byte count and position start as the string "0", so their getters do not return null before
	 * a setter runs, unlike most other string attributes.
	 */
	private String byteCount = "0";
	private String position = "0";
	private String mode;
	private String origin;
	private RandomAccessFile accessFile;
	private FileChannel fileChannel;
	private String freeSize;
	private String totalSize;
	private String shortcutPath;
	
	private int port;
	private boolean isBase64 = false;

	@Override
	public void setLastModified(long v) {
		// Stores the long as its decimal text, for example 42L becomes "42"; no formatting is
		// applied.
		this.lastModified = String.valueOf(v);
	}

	@Override
	public void setIsDir(boolean v) {
		this.isDir = v;
	}

	@Override
	public void setLength(long v) {
		this.length = String.valueOf(v);
	}

	@Override
	public void setName(String v) {
		this.name = v;
	}

	@Override
	public void setNewName(String v) {
		this.newName = v;
	}

	@Override
	public void setPath(String v) {
		this.path = v;
	}

	public String getHasChild() {
		return this.hasChild;
	}

	public String getIsExists() {
		return this.isExists;
	}

	@Override
	public void setHasChild(boolean has) {
		this.hasChild = String.valueOf(has);
	}

	@Override
	public void setIsExists(boolean v) {
		this.isExists = String.valueOf(v);
	}

	@Override
	public String getLastModified() {
		return this.lastModified;
	}

	@Override
	public String getLength() {
		return this.length;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getNewName() {
		return this.newName;
	}

	@Override
	public String getPath() {
		return this.path;
	}

	@Override
	public boolean isDir() {
		return this.isDir;
	}

	@Override
	public void setCanRead(boolean b) {
		this.canRead = String.valueOf(b);
	}

	@Override
	public String canRead() {
		return this.canRead;
	}

	@Override
	public void setCanWrite(boolean b) {
		this.canWrite = String.valueOf(b);
	}

	@Override
	public String canWrite() {
		return this.canWrite;
	}

	@Override
	public String getPosition() {
		return this.position;
	}

	@Override
	public void setPosition(String v) {
		this.position = v;
	}

	@Override
	public String getByteCount() {
		return this.byteCount;
	}

	@Override
	public void setByteCount(String v) {
		this.byteCount = v;
	}

	@Override
	public byte[] getData() {
		return this.data;
	}

	@Override
	public void setData(byte[] v) {
		this.data = v;
	}

	@Override
	public void setFileHandle(File v) {
		this.fileHandle = v;
	}

	@Override
	public File getFileHandle() {
		return this.fileHandle;
	}

	@Override
	public void setId(String v) {
		this.id = v;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void setRandomAccessFile(RandomAccessFile v) {
		this.accessFile = v;
	}

	@Override
	public RandomAccessFile getRandomAccessFile() {
		return this.accessFile;
	}

	@Override
	public void setFileChannel(FileChannel v) {
		this.fileChannel = v;
	}

	@Override
	public FileChannel getFileChannel() {
		return this.fileChannel;
	}

	@Override
	public void setOrigin(String v) {
		this.origin = v;
	}

	@Override
	public String getOrigin() {
		return this.origin;
	}

	@Override
	public void setMode(String v) {
		this.mode = v;
	}

	@Override
	public String getMode() {
		return this.mode;
	}

	@Override
	public void setSrcPath(String path) {
		this.srcPath = path;
	}

	@Override
	public String getSrcPath() {
		return this.srcPath;
	}

	@Override
	public void setDestPath(String path) {
		this.destPath = path;
	}

	@Override
	public String getDestPath() {
		return this.destPath;
	}

	public String getFreeSize() {
		return freeSize;
	}
	/**
	 * Stores the size as decimal text, so getFreeSize returns "2048" for 2048L; setTotalSize
	 * follows the same rule.
	 */
	public void setFreeSize(long size) {
		this.freeSize = String.valueOf(size);
	}
	
	public String getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(long size) {
		this.totalSize = String.valueOf(size);
	}
	
	public String getShortCutPath() {
		return shortcutPath;
	}
	public void setShortCutPath(String path) {
		shortcutPath = path;
	}
	
	@Override
	public void setPort(int port){
		this.port = port;
	}
	
	@Override
	public int getPort(){
		return this.port;
	}
	
	@Override
	public void setIsBase64(boolean isbase64){
		this.isBase64 = isbase64;
	}
	
	@Override
	public boolean getIsBase64(){
		return this.isBase64;
	}
	
}
