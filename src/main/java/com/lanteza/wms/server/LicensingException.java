package com.lanteza.wms.server;

/** Thrown where a licence does not allow what is asked. */
public class LicensingException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
