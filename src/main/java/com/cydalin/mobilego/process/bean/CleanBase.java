package com.cydalin.mobilego.process.bean;

/**
 * Common size, count and selection counters for clean entries; nothing here keeps selected values
 * within their totals.
 */
public class CleanBase {

	/**
	 * Plain long with no unit enforced here.
	 */
	protected long size;
	
	protected CleanDataEnum.IsFlag isFlag;
	
	protected long totalSize;
	
	protected long selectedSize;
	
	protected int count;
	
	protected int selectedCount;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public CleanDataEnum.IsFlag getIsFlag() {
		return isFlag;
	}

	public void setIsFlag(CleanDataEnum.IsFlag isFlag) {
		this.isFlag = isFlag;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getSelectedSize() {
		return selectedSize;
	}

	public void setSelectedSize(long selectedSize) {
		this.selectedSize = selectedSize;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getSelectedCount() {
		return selectedCount;
	}

	public void setSelectedCount(int selectedCount) {
		this.selectedCount = selectedCount;
	}
}
