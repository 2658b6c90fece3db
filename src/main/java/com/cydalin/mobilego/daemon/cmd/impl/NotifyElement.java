package com.cydalin.mobilego.daemon.cmd.impl;

import com.cydalin.mobilego.daemon.target.ITarget;

/**
 * Namespace for a notification, pairing the reported Action with the ITarget it concerns. Both
 * stay null until set.
 */
public class NotifyElement extends NSElement
{
	protected Action notifyAction;
	protected ITarget target;
	
	/**
	 * Gets the notify action
	 * @return the notify action
	 */
	public Action getNotifyAction()
	{
		return notifyAction;
	}
	
	/**
	 * Sets the notify action
	 * @param notifyAction
	 */
	public void setNotifyAction(Action notifyAction)
	{
		this.notifyAction = notifyAction;
	}
	
	/**
	 * Gets the ${ms:ITarget} in the notification
	 * @return the target 
	 */
	public ITarget getTarget()
	{
		return target;
	}
	
	/**
	 * Sets the ITarget for the notification
	 * @param target 
	 */
	public void setTarget(ITarget target)
	{
		this.target = target;
	}
}
