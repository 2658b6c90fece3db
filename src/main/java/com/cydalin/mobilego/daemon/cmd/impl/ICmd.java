package com.cydalin.mobilego.daemon.cmd.impl;

/*********************************
 * The interface for MobileGo cmd
 *
 */
public interface ICmd
{
	/**
	 * Gets the type of MobileGo cmd
	 */
	CmdType getType();
	
	/**
	 * Sets the type of MobileGo cmd
	 * @param type of MobileGo cmd
	 */
	void setType(CmdType type);
	
	/**
	 * Sets the type of MobileGo cmd. When the type passed into the function
	 * is not defined in the ${ms:CmdType}, it is kept as the error type.
	 * @param type of MobileGo cmd
	 */
	void setType(String type);
	
	/**
	 * Gets the id of MobileGo cmd
	 * @return the id of MobileGo cmd
	 */
	String getId();
	
	/**
	 * Sets the id of MobileGo cmd
	 * @param id the ID of MobileGo cmd
	 */
	void setId(String id);
	
	/**
	 * Gets the namespace${ms:NSElement}
	 * @return the namespace
	 */
	NSElement getNS();
	
	/**
	 * Sets the namespace
	 * @param ns the namespace
	 */
	void setNS(NSElement ns);
}
