package com.lanteza.wms.mediawriter;

/** The outcome of one write of a media writer: success, or the exception it failed with. */
public class MediaWriterStatus
{
	private boolean success = true;
	private Exception exception = null;

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception exception)
	{
		this.exception = exception;
	}
}
