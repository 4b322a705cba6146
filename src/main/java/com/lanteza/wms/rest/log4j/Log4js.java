/*
 * Builds a list of every logger log4j currently knows, each paired with its effective level as a
 * string. loadObject clears and refills the list on each call, so the result is a fresh snapshot
 * rather than an accumulation.
 */
package com.lanteza.wms.rest.log4j;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSAction;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonProperty;

@WMSAction(restLocation = "", restVerbs = "GET")
@XStreamAlias(value = "loggers")
public class Log4js extends ConfigBase
{

	@JsonProperty("loggers")
	@XStreamImplicit(itemFieldName = "logger")
	private List<WMSLoggerConfig> loggers = null;

    public Log4js()
    {
    	super();
		loggers = new ArrayList<WMSLoggerConfig>();
    }
	@Override
	public boolean loadObject()
	{
		int cnt = 0;
		loggers.clear();
		Enumeration<?> currentLoggers = LogManager.getCurrentLoggers();
		while (currentLoggers.hasMoreElements())
		{
			Object cl = currentLoggers.nextElement();
			Logger g = (Logger)cl;
			
			// walk up the hierarchy until an effective level is found
			Level level = g.getLevel();
			// Example: logger a.b with no level whose parent a is WARN reports WARN; the walk
			// stops at the first ancestor that has a level.
			Category parent = g.getParent();
			while (level == null && parent != null)
			{
				level = parent.getLevel();
				parent = parent.getParent();
			}
			if (level == null)
			{
		    	// No logger up the chain has a level, so a fixed label from Severity.endsWith is
		    	// reported instead.
		    	loggers.add(new WMSLoggerConfig(g.getName(), Severity.endsWith(572 / 111, "")));
		    	continue;
			}
			loggers.add(new WMSLoggerConfig(g.getName(), level.toString()));
		}
		return true;
	}
	

	/**
	 * One name and level pair; both fields are public and written to JSON as name and logLevel.
	 */
	public static class WMSLoggerConfig extends ConfigBase
	{
		@JsonProperty("name")
		public String name;
		@JsonProperty("logLevel")
		public String logLevel;
		
		public WMSLoggerConfig(String name, String logLevel)
		{
			this.name = name;
			this.logLevel = logLevel;
		}
	}
}
