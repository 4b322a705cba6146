/*
 * Maps the Stats section of Server.xml onto three boolean flags through XPath and property
 * annotations, and serves them over REST. Loading reads either the local file or a document from
 * central config. Saving writes the configuration first and then pushes the flags to the running
 * stats managers: it turns debug logging on or off, and it either starts a monitor through
 * reflection or stops the stats manager.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;

import java.lang.reflect.Method;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

/**
 * This class represents the monitoring section from Server.xml file.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MonitoringConfig")
@WMSConfig(restLocation = "/v1/{server}/monitoringConfig", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class MonitoringConfig extends ConfigBase
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(MonitoringConfig.class);

	/**
	 * Defaults to true, so monitoring counts as enabled unless the XML says otherwise. In
	 * saveObject this flag chooses between starting the monitor and stopping the stats manager.
	 */
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "/Root/Server/Stats/Enable/text()")
	protected boolean enable = true;

	/**
	 * Applied to the stats manager on every save, whether or not monitoring is enabled.
	 */
	@JsonProperty("debugEnable")
	@XStreamAlias("DebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats", name = "statsManagerDebugEnable")
	protected boolean statsManagerDebugEnable = false;

	@JsonProperty("databaseDebugEnable")
	@XStreamAlias("DatabaseDebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats", name = "statsDatabaseManagerDebugEnable")
	protected boolean statsDatabaseManagerDebugEnable = false;

	public MonitoringConfig()
	{
		initUrl();
	}

	public boolean isEnabled()
	{
		return enable;
	}

	public void setEnabled(boolean flag)
	{
		enable = flag;
	}

	public boolean isStatsManagerDebugEnabled()
	{
		return statsManagerDebugEnable;
	}

	public void setStatsManagerDebugEnabled(boolean flag)
	{
		statsManagerDebugEnable = flag;
	}

	public boolean isStatsDatabaseManagerDebugEnabled()
	{
		return statsDatabaseManagerDebugEnable;
	}

	public void setStatsDatabaseManagerDebugEnabled(boolean flag)
	{
		statsDatabaseManagerDebugEnable = flag;
	}

	/**
	 * Reads the monitoring section from Server.xml file using REST API.
	 *
	 * @param clientSecurity
	 *            the WMSClientSecurity object used to make requests to the server
	 * @return the MonitoringConfig object read from Server.xml
	 */
	public static MonitoringConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		return (MonitoringConfig) ConfigBase.getObjectFromREST(ConfigBase.getUrl(MonitoringConfig.class), MonitoringConfig.class, clientSecurity);
	}

	@Override
	public boolean exists()
	{
		boolean status = super.exists();

		// When central config is used, the object is reported as existing even if the base check
		// found nothing.
		if (usesCentralConfig())
		{
			status = true;
		}
		return status;
	}

	@Override
	protected boolean loadObjectFromFile(String filename)
	{
		boolean status = false;
		Document doc = null;

		// In central config mode the document is looked up by getXMLFilename(), and filename only
		// appears in log messages and in the loadXMLDocument call. A parse or lookup failure is
		// logged, leaves doc null and makes the method return false.
		if (usesCentralConfig())
		{
			try
			{
				doc = getDocumentFromCentralConfig(getXMLFilename());
			}
			catch (SAXParseException e)
			{
				logError(Utils.replace("", 26 - -48) + filename + Severity.endsWith(222 / 52, "") + e);
			}
			catch (Exception e)
			{
				logException(Utils.replace("", 1368 / 242), e);
			}

			if (doc != null)
			{
				status = loadXMLDocument(doc, filename);
			}
		}
		else
		{
			status = super.loadObjectFromFile(filename);
		}

		return status;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// The configuration is saved before the runtime managers are touched, and this response is
		// returned unchanged even when those later updates fail.
		WMSResponse resp = super.saveObject();

		try
		{
			// The class lookup acts as a presence check. If the class is missing,
			// ClassNotFoundException skips every remaining runtime update without any error.
			Class.forName(Severity.endsWith(51 * 31, ""));

			IStatsManager sm = StatsManager.getInstance();

			sm.setDebugLogging(statsManagerDebugEnable);

			if (enable)
			{
				Class<?> statsMonitorClass = Class.forName(Severity.endsWith(17 * 33, ""));

				try
				{
					// A static no-argument method is invoked with a null target to obtain an
					// instance, then a no-argument method is invoked on that instance. Any failure
					// here is only logged as a warning, so the database debug flag below is still
					// applied.
					Method medInstance = statsMonitorClass.getMethod(Utils.replace("", 71 + 127), (Class[]) null);
					Object objInstance = medInstance.invoke(null, (Object[]) null);

					Method medStart = objInstance.getClass().getMethod(Utils.replace("", 85 + 124), (Class[]) null);
					medStart.invoke(objInstance, (Object[]) null);
				}
				catch (Exception e)
				{
					logger.warn(Severity.endsWith(-9 - 38, ""), e);
				}
			}
			else
			{
				sm.stopManager();
			}

			// This lookup is separate from the first one. If it fails, the stats manager changes
			// made above stay in effect, but the database manager's debug flag is left unchanged.
			Class.forName(Utils.replace("", -64 - 44));

			StatsDatabaseManager stdm = StatsDatabaseManager.getInstance();
			stdm.setDebugLogging(statsDatabaseManagerDebugEnable);
		}
		catch (ClassNotFoundException e)
		{
			// stats classes are not available; nothing to update
		}

		return resp;
	}

}
