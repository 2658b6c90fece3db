package com.cydalin.mobilego.daemon.cmd.impl;

/********************************
 * The information of msg cmd
 * 
 *
 */
public class MsgCmd extends Cmd
{	
	/**
	 * Public no-arg constructor, needed because Cmd's own constructor is protected.
	 */
	public MsgCmd()
	{
		
	}
}
