package com.cydalin.mobilego.daemon.cmd.impl;

import com.cydalin.mobilego.daemon.target.ITarget;

/******************************
 * The information of filling MobileGo Cmd
 * 
 *
 */
public class ResponseElement extends NSElement 
{	
	/**
	 * Same fields as QueryElement, but with no getFirstTarget or getExeAction; callers read
	 * targets and eae directly and must handle null.
	 */
	protected ITarget[] targets;	
	protected ExeActionElement eae;
	protected String param;

	/**
	 * Sets targets to the response
	 * @param targets of the response cmd
	 */
	public void setTargets(ITarget[] targets)
	{
		// The array reference is stored as given, not copied.
		this.targets = targets;
	}

	/**
	 * Gets targets of the response cmd
	 * @return the targets of the response
	 */
	public ITarget[] getTargets()
	{
		return targets;
	}
	
	/**
	 * Gets the ${ms:ExeActionElement} of this response
	 * @return the ${ms:ExeActionElement}
	 */
	public ExeActionElement getExeActionElement() 
	{
		return eae;
	}

	/**
	 * Sets the ${ms:ExeActionElement} to the response ns 
	 * @param eae the ${ms:ExeActionElement}
	 */
	public void setExeActionElement(ExeActionElement eae)
	{
		this.eae = eae;
	}
	
	public String getParam()
	{
		return param;
	}
	
	public void setParam(String param)
	{
		this.param = param;
	}
	
}
