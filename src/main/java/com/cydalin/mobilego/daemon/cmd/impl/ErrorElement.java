package com.cydalin.mobilego.daemon.cmd.impl;

/**
 * Namespace of an error reply: the error code and its text.
 */
public class ErrorElement extends NSElement
{
	protected String code;
	protected String content;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}
}
