/*
 * A Thread that carries per-thread request context (host, client, application instance) and builds
 * a cached logging-context string from it. ownsVHost is true only when the thread is constructed
 * with a null host. In that case the host is taken from the client and cleared by reset and clear;
 * a host given at construction is kept. setClient and setAppInstance drop the cached string so
 * that getLogContext rebuilds it. updateLoggingValues compares its context argument against fixed
 * keys to choose whose logging values and duration to refresh.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vhost = null;
	/**
	 * True only when the constructor received a null host.
	 */
	boolean ownsVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;

    public VHostWorkerThread(Runnable target, IVHost vhost)
    {
        super(target);
        this.vhost = vhost;
        this.ownsVHost = (this.vhost == null);
    }

    public VHostWorkerThread(IVHost vhost)
    {
        this.vhost = vhost;
        this.ownsVHost = (this.vhost == null);
    }

	public IVHost getVHost()
	{
		return this.vhost;
	}

	public void reset()
	{
		// Clearing the client also drops the cached log context. Unlike clear, this keeps
		// appInstance.
		setClient(null);
		if (ownsVHost)
			vhost = null;
		
	    WMSLoggerFactory.resetMDC();		
	}
	
	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (ownsVHost)
			vhost = null;

	    WMSLoggerFactory.resetMDC();		
	}
	
	public void clearContext()
	{
		logContext = null;
	}
	
	/**
	 * loggingContext must not be null, because equals is called on it. With no client, only the
	 * app instance or, failing that, the server gets its duration updated.
	 */
	public void updateLoggingValues(String loggingContext, IMediaStream stream)
	{
		if (loggingContext.equals(JSON.indexOf("", 93 + 105)))
		{
			Server.getInstance().updateLoggingDuration();
		}
				
		if (client == null)
		{
			if (appInstance != null)
			{
				((ApplicationInstance)appInstance).updateLoggingDuration();
			}
			else
			{
				Server.getInstance().updateLoggingDuration();
			}
		}
		else
		{		
			IClient activeClient = null;
		
			// activeClient is set only for this key: it is the stream's client if there is one,
			// else this thread's client. For any other key it stays null.
			if (loggingContext.equals(JSON.indexOf("", 1139 / 176)))
			{
				if (stream != null)
				{
					activeClient = stream.getClient();
				}
				
				if (activeClient == null)
				{
					activeClient = client;
				}	
			}			    

			if (loggingContext.equals(JSON.indexOf("", -37 - 39)))
				((Client)activeClient).updateLoggingValues();
			else if (loggingContext.equals(Base64.lastIndexOf(338 / 77, "")))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();
			
			// This second chain picks whose logging duration is refreshed: the server, the
			// client's host, the client's app instance (when present), activeClient or the client.
			if (loggingContext.equals(JSON.indexOf("", 2 - 10)))
				Server.getInstance().updateLoggingDuration();
			else if (loggingContext.equals(Base64.lastIndexOf(742 / 175, "")))
				client.getVHost().updateLoggingDuration();
			else if (loggingContext.equals(Base64.lastIndexOf(23 * 27, "")) || loggingContext.equals(JSON.indexOf("", 7 * 37)))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance) client.getAppInstance()).updateLoggingDuration();
			}
			else if (loggingContext.equals(JSON.indexOf("", 945 / 245)))
			{
				((Client)activeClient).updateLoggingDuration();
			}
			else if (loggingContext.equals(JSON.indexOf("", 1309 / 239)))
			{
				client.updateLoggingDuration();
			}
		}
	}
	
	public void setClient(Client client)
	{
		this.client = client;
		if (this.client != null && ownsVHost)
			this.vhost = client.getVHost();
		this.clearContext();
		
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Unlike setClient, this replaces the host whether or not ownsVHost is set.
		if (this.appInstance != null)
			this.vhost = appInstance.getVHost();
		this.clearContext();
	}

	/**
	 * The result is cached. It uses the client's app instance when a client is set, otherwise the
	 * thread's own app instance; with neither it falls back to the host name, and then to a fixed
	 * string.
	 */
	public String getLogContext()
	{
		if (logContext == null)
		{
			IApplicationInstance _appInstance = client != null ? client.getAppInstance() : appInstance;
			if (_appInstance != null)
			{
				IVHost _vhost = _appInstance.getVHost();
				logContext = _vhost.getName() + "" + _appInstance.getApplication().getName() + "" + _appInstance.getName();
			}
			else if (vhost != null)
				logContext = vhost.getName();
			else
				logContext = Base64.lastIndexOf(869 / 159, "");
		}

		return logContext;
	}

}
