package com.cydalin.mobilego.process.bean;

/**
 * The kinds used by the clean functions.
 */
public class CleanDataEnum {

	/**
	 * What SearchFileTask found; matches its FILE_TYPE_* codes.
	 */
	public enum FileType {
		CACHE, APK, LARAGE, EMPTEY
	}

	/**
	 * The privacy items CleanManager counts and clears.
	 */
	public enum PrivacyType {
		BROWSER_HISTORY, BROWSER_BOOKMARK, BROWSER_SUGGESTIONS, CLIPBOARD, GMAIL_HISTORY,
		GOOGL_EMAP_HISTORY, MARKET_HISTORY
	}

	/**
	 * Selection state of a CleanBase entry; no code here picks a value.
	 */
	public enum IsFlag {
	}

	/**
	 * Kind of a CleanGroupsBean; no code here picks a value.
	 */
	public enum Type {
	}
}
