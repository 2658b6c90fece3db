package com.cydalin.mobilego.daemon.cmd.impl;

import com.cydalin.mobilego.daemon.cmd.target.TargetType;

/****************************
 * The Namespace information of MobileGo Cmd
 *
 */
public class NSElement 
{
	protected TargetType targetType;
	protected String errorType;
		
	/**
	 * Sets the NS type
	 * @param targetType
	 */
	public void setTargetType(TargetType targetType)
	{
		this.targetType = targetType;
		// Clearing errorType lets a valid type override an earlier unrecognised name.
		this.errorType = null;
	}
	
	/**
	 * Sets the NS type by name. When it is not defined in the enum ${ms:TargetType},
	 * it is kept as the error type.
	 * @param targetType
	 */
	public void setTargetType(String targetType) {
		// Null is ignored. An unknown name leaves targetType unchanged and is stored as errorType.
		if (targetType != null) {
			try {
				setTargetType(TargetType.valueOf(targetType));
			}
			catch (RuntimeException e) {
				this.errorType = targetType;
			}
		}
	}
	
	/**
	 * Gets the NS type
	 * @return the NS type
	 */
	public TargetType getTargetType()
	{
		return targetType;
	}
}
