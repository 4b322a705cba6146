package com.lanteza.wms.http.streammanager;

/** The warning and info texts that one stream manager action leaves for the next page load. */
public class NextLoadMessages
{
	public String warning = null;
	public String info = null;

	public void addWarning(String msg)
	{
		warning = warning == null ? msg : warning + "\n" + msg;
	}

	public void addInfo(String msg)
	{
		info = info == null ? msg : info + "\n" + msg;
	}

	public String getErrorMsg()
	{
		return warning;
	}

	public String getInfoMsg()
	{
		return info;
	}
}
