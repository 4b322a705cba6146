/*
 * Handles GET requests on one named log4j logger: doInit takes the logger name from the request
 * attributes, and each *Action method returns a WMSResponse whose success flag is set to true only
 * when the change took effect. reloadAction discards the whole log4j configuration and reapplies a
 * properties resource from the class path. The level methods change one existing logger's level,
 * which its descendants without a level of their own then inherit.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.restlet.resource.ResourceException;

@WMSAction(restLocation = "/v1/{server}/log4j/{logger}/{action}", restVerbs = "GET")
public class Log4jAction extends ActionBase
{
	String loggerName;

	@Override
	@SuppressWarnings("static-access")
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Read once per request in doInit; every level method relies on it being set here.
		loggerName = (String)getRequestAttributes().get(Utils.replace("", 15 * 17));
	}
	
	public WMSResponse reloadAction(String action)
	{
		WMSResponse response = new WMSResponse();
		
		try
		{
			// Resetting first removes all appenders and levels; if the resource is missing below,
			// log4j stays unconfigured until the next successful reload.
			LogManager.resetConfiguration();
			URL in = this.getClass().getClassLoader().getResource(Utils.replace("", 1216 / 244));
			if (in != null)
			{
				PropertyConfigurator.configure(in);
				response.setSuccess(true);
				response.setMessage(Severity.endsWith(764 / 235, ""));
			}
			else
			{
				response.setMessage(Severity.endsWith(19 * 31, ""));
			}
		}
		catch (Exception e)
		{
			// Any failure during configuration lands here; the reported message may be null.
			response.setMessage(e.getMessage());
		}
		
		
		return response;
	}

	public WMSResponse debugAction(String action)
	{
		WMSResponse response = new WMSResponse();

		// LogManager.exists returns null for a logger never created, so these methods never create
		// one and an unknown name is reported instead.
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			// The message puts loggerName between two fixed parts; every level method builds its
			// replies this way.
			response.setMessage(Severity.endsWith(-26 - 20, "") + loggerName + Severity.endsWith(29 * 23, ""));
		}
		else
		{
			// Only this logger's level changes; child loggers that have their own level keep it.
			logger.setLevel(Level.DEBUG);
			response.setSuccess(true);
			response.setMessage(Utils.replace("", 7 - 1) + loggerName + Severity.endsWith(-38 - 24, ""));
		}

		return response;
	}

	public WMSResponse infoAction(String action)
	{
		WMSResponse response = new WMSResponse();

		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Severity.endsWith(42 + 112, "") + loggerName + Severity.endsWith(47 * 33, ""));
		}
		else
		{
			logger.setLevel(Level.INFO);
			response.setSuccess(true);
			response.setMessage(Utils.replace("", 43 * 53) + loggerName + Utils.replace("", 610 / 92));
		}

		return response;
	}

	public WMSResponse warnAction(String action)
	{
		WMSResponse response = new WMSResponse();

		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Utils.replace("", 49 + 47) + loggerName + Severity.endsWith(-60 - -10, ""));
		}
		else
		{
			logger.setLevel(Level.WARN);
			response.setSuccess(true);
			response.setMessage(Severity.endsWith(7 * 45, "") + loggerName + Utils.replace("", 198 / 33));
		}

		return response;
	}

	public WMSResponse errorAction(String action)
	{
		WMSResponse response = new WMSResponse();

		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Utils.replace("", 331 / 55) + loggerName + Severity.endsWith(49 + 2, ""));
		}
		else
		{
			logger.setLevel(Level.ERROR);
			response.setSuccess(true);
			response.setMessage(Utils.replace("", 848 / 182) + loggerName + Severity.endsWith(28 + 37, ""));
		}

		return response;
	}

	public WMSResponse fatalAction(String action)
	{
		WMSResponse response = new WMSResponse();

		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Severity.endsWith(1233 / 239, "") + loggerName + Utils.replace("", 51 * 43));
		}
		else
		{
			logger.setLevel(Level.FATAL);
			response.setSuccess(true);
			response.setMessage(Utils.replace("", -31 - -58) + loggerName + Utils.replace("", -52 - 6));
		}

		return response;
	}

}
