/*
 * Serves a vhost's crossdomain policy file and caches its bytes. The path comes from the
 * crossdomainPath property. Otherwise it is conf/crossdomain.xml under the vhost home, or under
 * the working directory when there is no home. A missing, empty or unreadable file answers 404.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.file.Files;

/** Serves the vhost's crossdomain policy file, read again at most every few seconds. */
public class HTTPCrossdomainHandler
{
	public static final int READ_FREQUENCY = 5000;

	private IVHost vhost = null;
	private String crossdomainPath = null;
	private byte[] crossdomainBytes = null;
	private long lastRead = -1;

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void setProperties(WMSProperties props)
	{
		if (props != null)
			crossdomainPath = props.getPropertyStr("crossdomainPath", crossdomainPath);
	}

	public File getCrossdomainFile()
	{
		if (crossdomainPath != null)
			return new File(crossdomainPath);
		String home = vhost == null ? null : vhost.getHomePath();
		return new File(home == null ? "conf" : home + File.separator + "conf", "crossdomain.xml");
	}

	public synchronized byte[] getCrossdomainBytes()
	{
		long now = System.currentTimeMillis();
		// The bytes are read again when none are cached or when more than READ_FREQUENCY ms (5000)
		// have passed. A missing file leaves null, so every request then tries the disk again.
		if (crossdomainBytes == null || now - lastRead > READ_FREQUENCY)
		{
			File file = getCrossdomainFile();
			try
			{
				crossdomainBytes = file.exists() ? Files.readAllBytes(file.toPath()) : null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error("HTTPCrossdomainHandler: " + file, e);
				crossdomainBytes = null;
			}
			lastRead = now;
		}
		return crossdomainBytes;
	}

	public void handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// A vhost set by setVHost wins; otherwise the first request's vhost is kept and decides
		// the file location from then on.
		if (this.vhost == null)
			this.vhost = vhost;
		byte[] body = getCrossdomainBytes();
		if (body == null || body.length == 0)
		{
			resp.setResponseCode(404);
			return;
		}
		try
		{
			resp.setHeader("Content-Type", "text/xml");
			// A HEAD response gets the header only.
			if (!resp.isHeadResponse())
				resp.getOutputStream().write(body);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error("HTTPCrossdomainHandler.handleCrossdomainRequest", e);
		}
	}
}
