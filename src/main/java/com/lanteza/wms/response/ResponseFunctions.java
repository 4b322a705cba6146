package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages queued for one client or net connection, written out in order on its next response.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return functions.size() > 0;
	}

	/**
	 * Writes the queued messages; a message marked doBreak ends this output, the rest wait for the next.
	 * Returns the number of bytes written.
	 */
	public int output(OutputStream out, int chunkSize)
	{
		int written = 0;
		while (true)
		{
			ResponseFunction function = null;
			synchronized (this)
			{
				if (functions.size() == 0)
					break;
				function = functions.remove(0);
			}
			written += function.write(out, chunkSize);
			if (function.doBreak)
				break;
		}
		return written;
	}
}
