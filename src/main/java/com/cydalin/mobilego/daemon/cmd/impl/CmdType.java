package com.cydalin.mobilego.daemon.cmd.impl;

/**
 * The type attribute of an iq or msg cmd; the names are the attribute's text.
 */
public enum CmdType
{
	get, set, response, error, chat, notify
}
