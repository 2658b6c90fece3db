package com.cydalin.mobilego.daemon.cmd.impl;

/****************************
 * The information of iq cmd
 *
 */
public class IqCmd extends Cmd 
{
	/**
	 * Public no-arg constructor, needed because Cmd's own constructor is protected.
	 */
	public IqCmd()
	{
		
	}
}
