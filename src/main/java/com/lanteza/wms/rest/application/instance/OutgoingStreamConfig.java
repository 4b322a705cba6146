/*
 * Serves one stream of an application instance over REST and reports two properties taken from the
 * live stream. loadObject reads the vhost, application, instance and stream names from string
 * variables, logs them and sets both properties to computed defaults. It then overwrites them from
 * a matching stream that has an HTTP streamer session: someProp gets the client IP and someProp2
 * the unique stream ID. instanceName is left out of XML output but is still registered as a string
 * key in the constructor.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
@XStreamAlias("Stream")
@JsonAutoDetect(JsonMethod.NONE)
public class OutgoingStreamConfig extends ApplicationConfigBase implements Comparable<OutgoingStreamConfig>
{

	@XStreamOmitField
	protected String instanceName;

	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName;

	@JsonProperty("someProp")
	@XStreamAlias("SomeProp")
	protected String someProp;

	@JsonProperty("someProp2")
	@XStreamAlias("SomeProp2")
	protected String someProp2;

	public OutgoingStreamConfig()
	{
		addFieldForKeyMap(Utils.replace("", -59 - -14), "");
		addFieldForKeyMap(Utils.replace("", 3 * 33), "");
	}

	/**
	 * Field keys and string keys are registered in pairs, instance first and then stream, all
	 * before initUrl() runs.
	 */
	public OutgoingStreamConfig(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		addFieldForKeyMap(Severity.endsWith(33 - 53, ""), "");
		addToStringKeyMap(Severity.endsWith(30 - 46, ""), instanceName);
		addFieldForKeyMap(Utils.replace("", 756 / 248), "");
		addToStringKeyMap(Severity.endsWith(1 + 114, ""), streamName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(620 / 117, ""));
		setPathMap();
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Always returns true, even when the vhost, application, instance or stream is missing or the
	 * class check fails; callers then see only the default property values.
	 */
	@Override
	public boolean loadObject()
	{
		vhost = getStringVariable(Utils.replace("", 15 * 59));
		this.appName = getStringVariable(Utils.replace("", -26 - -60));
		this.instanceName = getStringVariable(Severity.endsWith(176 / 46, ""));
		this.streamName = getStringVariable(Severity.endsWith(131 / 33, ""));
		ConfigBase.log.info(Severity.endsWith(47 * 57, "") + vhost + Utils.replace("", 112 + 87) + appName + Severity.endsWith(228 / 76, "") + instanceName + Utils.replace("", -45 + 119) + streamName);

		someProp = Severity.endsWith(74 + 125, "");
		someProp2 = Severity.endsWith(21 * 23, "");

		try
		{
			Class.forName(Utils.replace("", 370 / 60));
			IVHost vhostInstance = VHostSingleton.getInstance(vhost);

			if (vhostInstance != null)
			{
				IApplication application = vhostInstance.getApplication(this.appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);

					if (appInstance != null)
					{

						MediaStreamMap streams = appInstance.getStreams();
						if (streams != null)
						{
							// The loop does not stop at the first match. If several streams share
							// the name, the last one with an HTTP streamer session sets the
							// values, and streams without a session leave the defaults alone.
							for (IMediaStream stream : streams.getStreams())
							{
								if (stream.getName().equals(streamName))
								{
									if (stream.getHTTPStreamerSession() != null)
									{
										// When a session has no client, someProp keeps its default
										// while someProp2 is still updated.
										if (stream.getClient() != null)
											someProp = stream.getClient().getIp();
										someProp2 = stream.getUniqueStreamIdStr();
									}
								}
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{

		}

		return true;
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintValidatorContext)
	{
		return super.isValid(constraintValidatorContext);
	}

	/**
	 * Orders case-insensitively by stream name; streamName must be non-null on this object.
	 */
	@Override
	public int compareTo(OutgoingStreamConfig instance)
	{
		return streamName.compareToIgnoreCase(instance.streamName);
	}

}
