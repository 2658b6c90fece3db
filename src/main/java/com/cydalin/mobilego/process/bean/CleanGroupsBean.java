package com.cydalin.mobilego.process.bean;

import java.util.List;

public class CleanGroupsBean extends CleanBase {
	
	private CleanDataEnum.Type type;
	
	/**
	 * Stored on its own; nothing here keeps it equal to the size of cleanFiles.
	 */
	private int length;

	private List<CleanChildFile> cleanFiles;

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public CleanDataEnum.Type getType() {
		return type;
	}

	public void setType(CleanDataEnum.Type type) {
		this.type = type;
	}

	public List<CleanChildFile> getCleanFiles() {
		return cleanFiles;
	}

	public void setCleanFiles(List<CleanChildFile> cleanFiles) {
		this.cleanFiles = cleanFiles;
	}
}
