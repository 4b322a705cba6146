/*
 * Reloads the whole log4j configuration on GET /v1/{server}/log4j/{action}, trying a class path
 * resource first and then a file under the base path held by ConfigBase. Success is set only when
 * one of them was applied.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

@WMSAction(restLocation = "/v1/{server}/log4j/{action}", restVerbs = "GET")
public class Log4jsAction extends ActionBase
{
	public WMSResponse reloadAction(String action)
	{
		WMSResponse response = new WMSResponse();
		
		try
		{
			// The reset happens before either source is found, so a failed reload leaves log4j
			// with no appenders.
			LogManager.resetConfiguration();
			URL in = this.getClass().getClassLoader().getResource(Severity.endsWith(56 + 20, ""));
			if (in != null)
			{
				PropertyConfigurator.configure(in);
				response.setSuccess(true);
				response.setMessage(Severity.endsWith(9 * 11, ""));
			}
			else
			{
				// fall back to the configuration file below the install path
				String log4jPath = ConfigBase.wowzaBasePath + Utils.replace("", 116 + 70);
				File log4jFile = new File(log4jPath);
				if (log4jFile.exists())
				{
					PropertyConfigurator.configure(log4jPath);
					response.setSuccess(true);
					response.setMessage(Severity.endsWith(93 + 94, ""));
				}
				else
				{
					// The reply ends with the file path that was tried.
					response.setMessage(Utils.replace("", 111 + 55)+log4jPath);
				}
			}
		}
		catch (Exception e)
		{
			response.setMessage(e.getMessage());
		}
		
		
		return response;
	}

}
