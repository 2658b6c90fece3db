package com.cydalin.mobilego.daemon.cmd.impl;

import com.cydalin.mobilego.daemon.cmd.CmdManager;

/************************************
 * The listener which can get the MobileGo cmd
 *
 */
public interface ICmdListener
{
	/**
	 * Sets the CmdManager the listener works with.
	 * @param manager the CmdManger the listener works with 
	 */
	public void setCmdManager(CmdManager manager);
	
	/**
	 * Handles a MobileGo cmd.
	 * @param cmd the target to be checked
	 * @return whether the cmd has listened ,If yes, true, otherwise false
	 */
	boolean listen(ICmd cmd);
	
	/**
	 * Called when the listener is not used any longer.
	 */
	void close();
}
