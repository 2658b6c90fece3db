package com.cydalin.mobilego.daemon.cmd.impl;

/**
 * Parameters of an action, kept as raw strings. The numeric and boolean getters parse on every
 * call, so malformed text fails when read, not when set.
 */
public class ExeActionElement 
{
	//action name
	protected String exeAction;
	//path from mobile phone
	protected String path;
	//use to stop file transfer
	protected String option;
	//file id
	protected String uid;
	//the file search string
	protected String searchValue;
	
	protected String mediaId;
	protected String mediaType;
	protected String thumbnailScaleWidth;
	protected String thumbnailScaleHeight;
	
	/*for call and sms' trap appName*/
	protected String port;  // call number or sms
	/********/
	
	//Information to determine whether there is a root permission，segmentId=1
	protected String rootRes;
	//ft parameter
	//the date length from mobilego
	protected String length;
	//App Jump	
	protected String appProcess;
	//File transfer progress
	protected String process;
	//Checking used for connecting to browser 1.whether do exist 2. if do exist, giving their number
	protected String browserCount;
	//Checking used for connecting to tc 1.whether do exist 2. if do exist, giving their number
	protected String count;
	//Whether has additional child node
	protected String hasChild;
	//Whether it has the system
	protected boolean hasSystem;
	//Whether is directory
	protected String isDir;
	//Downloading APP parameters
	protected String allowUnMarket;
	//Adding parameter before app install, MobileGo determines whether to install according to this parameter
	//such as: 0:new install;1:cover install;2:upgrade install
	protected String isExist;
	
	//seg 1-->the new name of the file after rename	
	protected String newName;
	
	//use by ModifyFile
	protected String size;
	
	//use by reflect sync file
	public String md5;
	
	public String retCode;
	
	protected String operation;
	protected boolean isrunning;
	
	public String getUid()
	{
		return uid;
	}

	public void setUid(String uid) 
	{
		this.uid = uid;
	}

	public String getSearchValue() 
	{
		return searchValue;
	}

	public void setSearchValue(String searchValue) 
	{
		this.searchValue = searchValue;
	}

	public Action getExeAction() 
	{
		// A null name, an unknown name or one in a different case yields null rather than an
		// exception; QueryElement.getExeAction turns that null into ActionNotFoundException.
		if (exeAction != null) {
			try {
				return Action.valueOf(exeAction);
			}
			catch (RuntimeException e) {
			}
		}
		return null;
	}

	public void setExeAction(String exeActionName) 
	{
		this.exeAction = exeActionName;
	}
	
	public String getPath() 
	{
		return path;
	}
	
	public void setPath(String path) 
	{
		this.path = path;
	}
	
	public long getLength()
	{
		// Null or blank gives -1. Other text goes to Long.valueOf untrimmed, so " 12" or "abc"
		// throws NumberFormatException.
		if(length != null && length.trim().length() > 0)
		{
			return Long.valueOf(length);
		}
		
		return -1;
	}

	public void setLength(String length)
	{
		this.length = length;
	}

	public long getAppProcess() 
	{
		// Parsed like getLength: -1 when null or blank.
		if(appProcess != null && appProcess.trim().length() > 0)
		{
			return Long.valueOf(appProcess);
		}
		return -1;
	}

	public void setAppProcess(String appProcess) 
	{
		this.appProcess = appProcess;
	}

	public long getProcess()
	{
		// Parsed like getLength: -1 when null or blank.
		if(process != null && process.trim().length() > 0)
		{
			return Long.valueOf(process);
		}
		
		return -1;
	}
	
	public void setProcess(String process)
	{
		this.process = process;
	}

	public long getBrowserCount() 
	{
		// Parsed like getLength: -1 when null or blank.
		if(browserCount != null && browserCount.trim().length() > 0)
		{
			return Long.valueOf(browserCount);
		}
		
		return -1;
	}

	public void setBrowserCount(String browserCount) 
	{
		this.browserCount = browserCount;
	}
	
	public long getCount() 
	{
		// Parsed like getLength: -1 when null or blank.
		if(count != null && count.trim().length() > 0)
		{
			return Long.valueOf(count);
		}
		
		return -1;
	}

	public void setCount(String count) 
	{
		this.count = count;
	}

	public void setRootRes(String rootRes)
	{
		this.rootRes = rootRes;
	}

	public long getRootRes() 
	{
		// Parsed like getLength: -1 when null or blank.
		if(rootRes != null && rootRes.trim().length() > 0)
		{
			return Long.valueOf(rootRes);
		}
		
		return -1;
	}
	
	public int getPort() 
	{
		// Parsed as an int, so non-numeric text and values outside int range both throw
		// NumberFormatException; -1 when null or blank.
		if (port != null && port.trim().length() > 0)
			return Integer.valueOf(port);
		else
			return -1;
	}

	public void setPort(String port) 
	{
		this.port = port;
	}
	
	public String getNewName() 
	{
		return newName;
	}

	public void setNewName(String newName) 
	{
		this.newName = newName;
	}

	public boolean isDir() 
	{
		// Boolean.valueOf gives true only for "true", ignoring case; "1" or "yes" give false.
		if(isDir != null && isDir.trim().length() > 0)	
		{
			return Boolean.valueOf(isDir);
		}
		return false;
	}
	
	public void setIsDir(String isDir) 
	{
		this.isDir = isDir;
	}
	
	public Action getOperation()
	{
		// Unlike getExeAction, matching here ignores case, and only read and write are recognised.
		// Any other value returns null.
		if(operation != null)
		{
			if(operation.equalsIgnoreCase(Action.read.name()))
			{
				return Action.read;
			}
			else if(operation.equalsIgnoreCase(Action.write.name()))
			{
				return Action.write;
			}
		}
		return null;
	}
	
	public void setOperation(String operation)
	{
		this.operation = operation;
	}
	
	public boolean hasSystem()
	{
		return hasSystem;
	}
	
	public void setHasSystem(boolean hasSystem) 
	{
		this.hasSystem = hasSystem;
	}

	public String getHasChild() {
		return hasChild;
	}

	public void setHasChild(String hasChild) {
		this.hasChild = hasChild;
	}

	public String getOption()
	{
		return option;
	}

	public void setOption(String option)
	{
		this.option = option;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getThumbnailScaleWidth() {
		return thumbnailScaleWidth;
	}

	public void setThumbnailScaleWidth(String thumbnailScaleWidth) {
		this.thumbnailScaleWidth = thumbnailScaleWidth;
	}

	public String getThumbnailScaleHeight() {
		return thumbnailScaleHeight;
	}

	public void setThumbnailScaleHeight(String thumbnailScaleHeight) {
		this.thumbnailScaleHeight = thumbnailScaleHeight;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getAllowUnMarket() {
		return allowUnMarket;
	}

	public void setAllowUnMarket(String allowUnMarket) {
		this.allowUnMarket = allowUnMarket;
	}

	public String getAppExist() {
		return isExist;
	}

	public void setAppExist(String isExist) {
		this.isExist = isExist;
	}

	/**
	 * False until setIsrunning is called.
	 */
	public boolean isRunning() {
		return isrunning;
	}

	public void setIsrunning(boolean isrunning) {
		this.isrunning = isrunning;
	}

}
