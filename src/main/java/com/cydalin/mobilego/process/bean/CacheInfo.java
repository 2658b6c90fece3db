package com.cydalin.mobilego.process.bean;

/**
 * Cache entry describing a cleanable item by package, file path and display texts, on top of the
 * shared sizes in CleanBase.
 */
public class CacheInfo extends CleanBase{

	private String id;
	private int itemid;
	private String itemname;
	private String pkgname;
	private String filepath;
	private String alertinfo;
	private String srsid;
	private String desc;
	/**
	 * Kept as a String, not a boolean.
	 */
	private String isdeletedir;
	private int contenttype;


	public int getItemid() {
		return itemid;
	}
	public void setItemid(int itemid) {
		this.itemid = itemid;
	}
	/**
	 * Reads and writes the count field inherited from CleanBase, the same as the base methods do.
	 */
	@Override
	public int getCount() {
		return count;
	}
	@Override
	public void setCount(int count) {
		this.count = count;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getItemname() {
		return itemname;
	}
	public void setItemname(String itemname) {
		this.itemname = itemname;
	}
	public String getPkgname() {
		return pkgname;
	}
	public void setPkgname(String pkgname) {
		this.pkgname = pkgname;
	}
	public String getFilepath() {
		return filepath;
	}
	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getAlertinfo() {
		return alertinfo;
	}
	public void setAlertinfo(String alertinfo) {
		this.alertinfo = alertinfo;
	}
	public String getSrsid() {
		return srsid;
	}
	public void setSrsid(String srsid) {
		this.srsid = srsid;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getIsdeletedir() {
		return isdeletedir;
	}
	public void setIsdeletedir(String isdeletedir) {
		this.isdeletedir = isdeletedir;
	}
	public int getContenttype() {
		return contenttype;
	}
	public void setContenttype(int contenttype) {
		this.contenttype = contenttype;
	}
}
