package com.cydalin.mobilego.daemon.cmd.impl;

import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.util.ActionNotFoundException;

/****************************
 * The information of querying MobileGo Cmd
 *
 */
public class QueryElement extends NSElement 
{
	protected ITarget[] targets;
	protected ExeActionElement eae;
	protected String param;
	/**
	 * Sets targets to the query
	 * @param targets of the querying namespace, which will include a target
	 * and children if have
	 */
	public void setTargets(ITarget[] targets)
	{
		// The array reference is stored as given, so later changes by the caller show through.
		this.targets = targets;
	}
	
	/**
	 * Gets the targets of the querying NS
	 * @return the targets of the querying NS
	 */
	public ITarget[] getTargets()
	{
		return this.targets;
	}
	
	/**
	 * Gets the first target of the querying NS
	 * @return the first target
	 */
	public ITarget getFirstTarget() {
		// A null or empty array gives null rather than an exception.
		if (this.targets == null || this.targets.length == 0) {
			return null;
		}
		return this.targets[0];
	}
	
	/**
	 * Gets the ${ms:ExeActionElement} of this querying
	 * @return the ${ms:ExeActionElement}
	 */
	public ExeActionElement getExeActionElement() 
	{
		return eae;
	}

	/**
	 * Sets the ${ms:ExeActionElement} to the querying ns 
	 * @param eae the ${ms:ExeActionElement}
	 */
	public void setExeActionElement(ExeActionElement eae) 
	{
		this.eae = eae;
	}
	
	/**
	 * Gets the action of this querying ns, for example, the "read", the "write"
	 * @return the action
	 */
	public Action getExeAction() throws ActionNotFoundException
	{
		// Never returns null. A missing ExeActionElement, an absent action name or a name not in
		// Action all throw ActionNotFoundException.
		Action action = null;
		if (this.eae != null) {
			action = this.eae.getExeAction();
			if (action != null) {
				return action;
			}
		}
		throw new ActionNotFoundException();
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
