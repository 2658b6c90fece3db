package com.cydalin.mobilego.daemon.cmd.impl;

import com.cydalin.mobilego.daemon.target.ITarget;

/**
 * Namespace of a chat msg: the sender, the receivers (comma separated) and the message.
 */
public class ChatElement extends NSElement
{
	protected String from;
	protected String to;
	protected ITarget target;

	public void setFrom(String from)
	{
		this.from = from;
	}

	public String getTo()
	{
		return to;
	}

	public void setTo(String to)
	{
		this.to = to;
	}

	public ITarget getTarget()
	{
		return target;
	}

	public void setTarget(ITarget target)
	{
		this.target = target;
	}
}
