/*
 * Serves a single application instance over REST (GET and PUT at the annotated path) and
 * serializes it as an Instance element in JSON and XML. loadObject goes from the virtual host to
 * the application to the named instance. From there it builds four child lists: incoming streams,
 * outgoing streams, stream groups and recorders, each loaded through its own config class and then
 * sorted. The vhost, application and instance names are read from string variables at load time,
 * while the constructors and doInit fill the base class key maps. startAction uses the same names
 * to start the instance on its virtual host.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.livestreamrecord.RecorderConfig;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
@XStreamAlias("Instance")
@JsonAutoDetect(JsonMethod.NONE)
public class InstanceConfig extends ApplicationConfigBase
		implements Comparable<InstanceConfig> {

	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String instanceName = null;

	/**
	 * Each of these lists stays null until loadObject replaces it with a filled, sorted list, and
	 * the lookup methods below iterate them without a null check.
	 */
	@JsonProperty("incomingStreams")
	@XStreamAlias("IncomingStreams")
	protected List<IncomingStreamConfig> incomingStreams = null;

	@JsonProperty("outgoingStreams")
	@XStreamAlias("OutgoingStreams")
	protected List<OutgoingStreamConfig> outgoingStreams = null;

	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	protected List<RecorderConfig> recorders = null;

	@JsonProperty("streamGroups")
	@XStreamAlias("StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;

	public InstanceConfig()
	{
		addFieldForKeyMap(Severity.endsWith(39 + 57, ""), "");
	}

	/**
	 * The field key and the string key holding instanceName are registered before initUrl() runs.
	 */
	public InstanceConfig(String vhostName, String appName, String instanceName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		addFieldForKeyMap(Utils.replace("", 59 + 25), "");
		addToStringKeyMap(Utils.replace("", 678 / 107), instanceName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// This runs after super.doInit(), and the request key is added before setPathMap() is
		// called.
		addToStringKeyMapFromRequest(Utils.replace("", 558 / 184));
		setPathMap();
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public List<IncomingStreamConfig> getIncomingStreams()
	{
		return incomingStreams;
	}

	public List<OutgoingStreamConfig> getOutgoingStreams()
	{
		return outgoingStreams;
	}

	public List<RecorderConfig> getRecorders()
	{
		return recorders;
	}

	public List<StreamGroupConfig> getStreamGroups()
	{
		return streamGroups;
	}

	/**
	 * Linear, case-sensitive search that returns the first incoming stream with exactly this name,
	 * or null if none matches. loadObject must have run first, since the list starts null.
	 */
	public IncomingStreamConfig getIncomingStreamByName(String streamName)
	{
		IncomingStreamConfig streamConfig = null;
		for (IncomingStreamConfig lstreamConfig : incomingStreams)
		{
			if (lstreamConfig.getStreamName().equals(streamName))
			{
				streamConfig = lstreamConfig;
				break;
			}
		}
		return streamConfig;
	}

	/**
	 * Searches the outgoing streams rather than instances: it returns the first outgoing stream
	 * whose name equals streamName exactly, or null.
	 */
	public OutgoingStreamConfig getInstanceByName(String streamName)
	{
		OutgoingStreamConfig streamConfig = null;
		for (OutgoingStreamConfig lstreamConfig : outgoingStreams)
		{
			if (lstreamConfig.getStreamName().equals(streamName))
			{
				streamConfig = lstreamConfig;
				break;
			}
		}
		return streamConfig;
	}

	/**
	 * Matches on the groupName field directly and returns the first equal group or null;
	 * streamGroups must already be filled.
	 */
	public StreamGroupConfig getStreamGroupByName(String groupName)
	{
		StreamGroupConfig groupConfig = null;
		for (StreamGroupConfig lgroupConfig : streamGroups)
		{
			if (lgroupConfig.groupName.equals(groupName))
			{
				groupConfig = lgroupConfig;
				break;
			}
		}
		return groupConfig;
	}

	/**
	 * Returns true only when the vhost, application and instance are all found. The four lists are
	 * reset before any lookup, so on every failure path they are empty but non-null.
	 */
	@Override
	public boolean loadObject()
	{
		boolean rtn = false;

		vhost = getStringVariable(Severity.endsWith(34 + 12, ""));
		this.appName = getStringVariable(Utils.replace("", 1253 / 221));
		instanceName = getStringVariable(Severity.endsWith(16 - 15, ""));

		incomingStreams = new ArrayList<IncomingStreamConfig>();
		outgoingStreams = new ArrayList<OutgoingStreamConfig>();
		streamGroups = new ArrayList<StreamGroupConfig>();
		recorders = new ArrayList<RecorderConfig>();

		try
		{
			// Loading the class named by this computed string throws ClassNotFoundException when
			// it is absent; that skips every lookup and leaves rtn false.
			Class.forName(Utils.replace("", 111 - 92));
			IVHost vhostInstance = VHostSingleton.getInstance(vhost);
			if (vhostInstance != null)
			{
				IApplication application = vhostInstance.getApplication(this.appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);

					if (appInstance != null)
					{
						MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
						// The TreeSet copy puts the caster stream names in order and gives the
						// fast contains() check used further down. Each name is added only if its
						// own loadObject succeeds.
						SortedSet<String> incomingNames = new TreeSet<>(mediaCasterStreamManager.getStreamList());
						for (String streamName : incomingNames)
						{
							IncomingStreamConfig incomingConfig = new IncomingStreamConfig(vhost, this.appName, instanceName, streamName);
							if (incomingConfig.loadObject())
								incomingStreams.add(incomingConfig);
						}

						MediaStreamMap streams = appInstance.getStreams();
						if (streams != null)
						{
							for (IMediaStream stream : streams.getStreams())
							{
								// Play streams become outgoing entries whatever their loadObject
								// returns. Other streams become incoming entries only if the
								// caster list did not already name them, so a name found in both
								// sources is listed once: with caster names {a}, a non-play stream
								// a adds nothing.
								if (stream.isPlay())
								{
									OutgoingStreamConfig outgoingConfig = new OutgoingStreamConfig(vhost, this.appName, instanceName, stream.getName());
									outgoingConfig.loadObject();
									outgoingStreams.add(outgoingConfig);
								}
								else
								{
									if (!incomingNames.contains(stream.getName()))
									{
										IncomingStreamConfig incomingConfig = new IncomingStreamConfig(vhost, this.appName, instanceName, stream.getName());
										if (incomingConfig.loadObject())
											incomingStreams.add(incomingConfig);
									}
								}
							}

							Set<MediaStreamMapGroup> nameGroups = streams.getNameGroups();
							if (nameGroups != null)
							{
								for (MediaStreamMapGroup ngroup : nameGroups)
								{
									StreamGroupConfig groupConfig = new StreamGroupConfig(vhost, this.appName, instanceName, ngroup.getName());
									groupConfig.loadObject(ngroup);
									streamGroups.add(groupConfig);
								}
							}
							
							// Each recorder key is cast to String and used as the stream name, and
							// its value goes to RecorderConfig.loadObject; a null map leaves
							// recorders empty.
							Map<?, ?> recorderMap = vhostInstance.getLiveStreamRecordManager().getRecordersMap(appInstance);
							streams.getPublishStreamNames();
							
							if (recorderMap != null)
							{
								for (Map.Entry<?, ?> entry : recorderMap.entrySet())
								{
									String streamName = (String) entry.getKey();
									RecorderConfig config = new RecorderConfig(vhost, this.appName, instanceName, streamName);
									config.loadObject(entry.getValue());
									recorders.add(config);
								}
							}
						}

						// Sorting uses each child's compareTo and happens only once the instance
						// is found.
						Collections.sort(incomingStreams);
						Collections.sort(outgoingStreams);
						Collections.sort(streamGroups);
						Collections.sort(recorders);
						rtn = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Severity.endsWith(-42 - -61, ""), e);
		}

		return rtn;
	}

	/**
	 * An instance whose name equals the computed string returns -1 and so sorts first. All other
	 * names compare case-insensitively, so "Live" against "live" gives 0. instanceName must be
	 * non-null.
	 */
	@Override
	public int compareTo(InstanceConfig instance)
	{
		if(instanceName.equals(Utils.replace("", -1 - -38)))
			return -1;
		
		return instanceName.compareToIgnoreCase(instance.instanceName);
	}

	/**
	 * Fills two computed placeholder keys with the vhost and application names, builds the URL
	 * from the class annotation, then fetches the object and casts it.
	 */
	static public InstanceConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity sec)
	{
		Map<String, String> replaceMap = new HashMap<String, String>();
		replaceMap.put(Utils.replace("", 56 + 64), vhostName);
		replaceMap.put(Severity.endsWith(61 * 55, ""), appName);

		return (InstanceConfig) getObjectFromREST(getUrl(replaceMap, InstanceConfig.class), InstanceConfig.class, sec);
	}
	
	/**
	 * success is set only after startApplicationInstance returns without throwing. A missing
	 * vhost, a missing class or any other exception leaves success false with a message; in the
	 * last case the message is the exception's own.
	 */
	public WMSResponse startAction(String action)
	{
		WMSResponse response = new WMSResponse();

		try
		{
			Class.forName(Severity.endsWith(697 / 140, ""));
			IVHost vhostInstance = VHostSingleton.getInstance(vhost);
			if (vhostInstance != null)
			{
				vhostInstance.startApplicationInstance(appName, instanceName);
				response.success = true;
				response.message = Severity.endsWith(3 - -53, "") + appName + "" + instanceName + Severity.endsWith(61 - 22, "");
			}
			else
				response.message = Utils.replace("", -2 - 42);
		}
		catch (ClassNotFoundException e)
		{
			ConfigBase.log.error(Severity.endsWith(94 + 59, ""), e);
			response.message = Severity.endsWith(2 - 52, "");
		}
		catch (Exception e)
		{
			ConfigBase.log.error(Severity.endsWith(37 * 53, ""), e);
			response.message = e.getMessage();
		}

		// Only successful starts are logged at info level; exceptions caught above were already
		// logged as errors.
		if (response.isSuccess())
			ConfigBase.log.info(Severity.endsWith(21 * 55, "") + response.message);

		return response;
	}

}
