package com.cydalin.mobilego.process.bean;

import android.content.pm.ApplicationInfo;

import java.io.Serializable;
import java.util.List;

/**
 * App entry with memory use, its processes and pids, start type, and check, selection and running
 * flags.
 */
public class ProcessInfo extends AppInfo implements Serializable {

	public enum StartType {
		BOOT, BACK, BOOT_BACK
	};

	private double memory;

	/**
	 * processName and pid are separate lists; nothing here keeps them the same length or in
	 * matching order.
	 */
	private List<String> processName;

	private List<Integer> pid;

	private boolean isChecked;

	private boolean isExistSpeedList;

	private boolean isSelected;

	private boolean isExistData;

	private boolean loadingFlag = false;

	private int processType;

	protected List<String> receiver;

	/**
	 * The field is named statType but holds a StartType value.
	 */
	private StartType statType;

	private boolean isEnable;

	private boolean isDisabled;

	private boolean isInstalled;

	private boolean isRunning = false;

	/**
	 * Package-private, unlike the other fields.
	 */
	ApplicationInfo aInfo;

	public boolean isLoadingFlag() {
		return loadingFlag;
	}

	public void setLoadingFlag(boolean loadingFlag) {
		this.loadingFlag = loadingFlag;
	}

	public ApplicationInfo getaInfo() {
		return aInfo;
	}

	public void setaInfo(ApplicationInfo aInfo) {
		this.aInfo = aInfo;
	}

	public boolean isDisabled() {
		return isDisabled;
	}

	public void setDisabled(boolean isDisabled) {
		this.isDisabled = isDisabled;
	}

	public boolean isEnable() {
		return isEnable;
	}

	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	public StartType getStatType() {
		return statType;
	}

	public void setStatType(StartType statType) {
		this.statType = statType;
	}

	public List<String> getReceiver() {
		return receiver;
	}

	public void setReceiver(List<String> receiver) {
		this.receiver = receiver;
	}

	public boolean isInstalled() {
		return isInstalled;
	}

	public void setInstalled(boolean isInstalled) {
		this.isInstalled = isInstalled;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public boolean isExistSpeedList() {
		return isExistSpeedList;
	}

	public void setExistSpeedList(boolean isExistSpeedList) {
		this.isExistSpeedList = isExistSpeedList;
	}

	public double getMemory() {
		return memory;
	}

	public void setMemory(double memory) {
		this.memory = memory;
	}

	public List<String> getProcessName() {
		return processName;
	}

	public void setProcessName(List<String> processName) {
		this.processName = processName;
	}

	public List<Integer> getPid() {
		return pid;
	}

	public void setPid(List<Integer> pid) {
		this.pid = pid;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public int getProcessType() {
		return processType;
	}

	public void setProcessType(int processType) {
		this.processType = processType;
	}

	public boolean isExistData() {
		return isExistData;
	}

	public void setExistData(boolean isExistData) {
		this.isExistData = isExistData;
	}

	@Override
	public String toString() {
		// Only name, memory, package, processes, pids and type are printed; appName and
		// packageName come from AppInfo.
		return "ProcessInfo [appName=" + appName + ", memory=" + memory
				+ ", packageName=" + packageName + ", processName="
				+ processName + ", pid=" + pid + ", processType=" + processType
				+ "]";
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
}
