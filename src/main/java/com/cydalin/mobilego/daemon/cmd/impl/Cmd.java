package com.cydalin.mobilego.daemon.cmd.impl;

/***************************
 * The information of MobileGo cmd
 *
 */
public class Cmd implements ICmd
{
	protected CmdType type;
	protected String errorType;
	protected String id;
	protected NSElement ns;
	
	/**
	 * Protected so that instances are only made through subclasses such as IqCmd and MsgCmd, or
	 * from within this package.
	 */
	protected Cmd()
	{
		
	}
	
	/**
	 * Gets the type of MobileGo cmd
	 */
	public CmdType getType()
	{
		return type;
	}

	/**
	 * Sets the type of MobileGo cmd
	 */
	public void setType(CmdType type)
	{
		this.type = type;
		// Clearing errorType keeps the two fields exclusive: a valid type wipes out any earlier
		// unrecognised name.
		this.errorType = null;
	}
	
	/**
	 * Sets the type of MobileGo cmd. When the type passed into the function
	 * is not defined in the ${ms:CmdType}, it is kept as the error type.
	 * @param type of MobileGo cmd
	 */
	public void setType(String type) {
		// A null name is ignored, and both type and errorType keep their previous values.
		if (type != null) {
			try {
				setType(CmdType.valueOf(type));
			}
			catch (RuntimeException e) {
				// valueOf rejected the name, so the previous type stays as it was and only the raw
				// text is recorded.
				this.errorType = type;
			}
		}
	}
	
	/**
	 * Gets the id of MobileGo cmd
	 * @return the id of MobileGo cmd
	 */
	public String getId()
	{
		return id;
	}
	
	/**
	 * Sets the id of MobileGo cmd
	 * @param id the ID of MobileGo cmd
	 */
	public void setId(String id)
	{
		this.id = id;
	}
	
	/**
	 * Gets the namespace${ms:NSElement}
	 * @return the namespace
	 */
	public NSElement getNS()
	{
		return ns;
	}
	
	/**
	 * Sets the namespace
	 * @param ns the namespace
	 */
	public void setNS(NSElement ns)
	{
		this.ns = ns;
	}
}
