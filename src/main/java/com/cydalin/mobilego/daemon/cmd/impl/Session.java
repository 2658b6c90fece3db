package com.cydalin.mobilego.daemon.cmd.impl;

/**
 * The session element in login
 * 
 *
 */
public class Session 
{
	/**
	 * Both fields are plain public strings; nothing here parses or checks them.
	 */
	public String cmdPort;
	public String connectMode; //usb or wifi
}
