/*
 * Reports live statistics for one incoming stream in an application instance: per-type session
 * counts and their total, bytes in from the stream itself, and bytes out summed over the play
 * streams with the same name. The object is identified by vhost, application, instance and stream
 * names. doInit adds the instance and stream names from the request before building the path map.
 * loadObject walks from vhost to application to instance, queries the counts there, and returns
 * true only when the instance is found.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("IncomingStreamMonitoringConfig")
@WMSConfig(xmlFilename = "Application.xml", restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}/monitoring/current", restVerbs = "GET,PUT")
public class CurrentIncomingStreamStatistics
		extends ApplicationConfigBase {
	/**
	 * Serialized under the outer names "applicationInstance" and "name" rather than the Java field
	 * names.
	 */
	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	protected String instanceName = null;
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected long uptime = 0L;
	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected long bytesIn = 0L;
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected long bytesOut = 0L;
	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate = 0L;
	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate = 0L;
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected long totalConnections = 0L;
	/**
	 * The values are Integer, not Long, because the instance's session-count methods return int.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Integer> connectionCount = new HashMap();

	public CurrentIncomingStreamStatistics() {
		// The no-arg constructor registers two field keys, each with an empty second argument.
		addFieldForKeyMap(Utils.replace("", -65 + 82), "");

		addFieldForKeyMap(Severity.endsWith(110 - 108, ""), "");
	}

	public CurrentIncomingStreamStatistics(String _vhost, String _appName,
			String _instanceName, String _streamName) {
		// The base constructor stores the vhost and application; the instance and stream names are
		// added to the key maps before initUrl.
		super(_vhost, _appName);
		this.instanceName = _instanceName;
		this.streamName = _streamName;
		addFieldForKeyMap(Severity.endsWith(32 + 34, ""), "");

		addToStringKeyMap(Severity.endsWith(865 / 152, ""), _instanceName);
		addFieldForKeyMap(Severity.endsWith(55 - 14, ""), "");

		addToStringKeyMap(Severity.endsWith(47 * 11, ""), _streamName);
		initUrl();
	}

	@Override
	protected void doInit()
			throws ResourceException {
		// The base init runs first, then both request values go into the string key map, so
		// setPathMap sees them.
		super.doInit();

		addToStringKeyMapFromRequest(Utils.replace("", 29 * 11));

		addToStringKeyMapFromRequest(Utils.replace("", 61 - -29));

		setPathMap();
	}

	public String getInstanceName() {
		return this.instanceName;
	}

	public String getStreamName() {
		return this.streamName;
	}

	public long getUptime() {
		return this.uptime;
	}

	public long getBytesIn() {
		return this.bytesIn;
	}

	public long getBytesOut() {
		return this.bytesOut;
	}

	public long getBytesInRate() {
		return this.bytesInRate;
	}

	public long getBytesOutRate() {
		return this.bytesOutRate;
	}

	public long getTotalConnections() {
		return this.totalConnections;
	}

	public Map<String, Integer> getConnectionCount() {
		return this.connectionCount;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean loadObject() {
		// This stays false unless the vhost, application and instance are all found.
		boolean bReturn = false;

		this.vhost = getStringVariable(Utils.replace("", 55 * 7));
		this.appName = getStringVariable(Severity.endsWith(39 * 3, ""));
		this.instanceName = getStringVariable(Severity.endsWith(7 - 4, ""));
		this.streamName = getStringVariable(Utils.replace("", 19 * 45));
		try {

			// If this lookup fails, the error is logged and false is returned, with the names
			// already overwritten.
			Class.forName(Severity.endsWith(768 / 110, ""));

			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null) {
				// Unlike the application statistics, there is no isApplicationLoaded check before
				// getApplication.
				IApplication application = vhost.getApplication(this.appName);
				if (application != null) {
					IApplicationInstance appInstance = application
							.getAppInstance(this.instanceName);
					if (appInstance != null) {
						int count = 0;

						// Only totalConnections is reset; the byte-out figures below add onto
						// whatever the fields already hold.
						this.totalConnections = 0L;

						// Six counts are taken: HTTP streamer sessions of types 1, 4, 2 and 0,
						// then play streams, then RTP sessions. For example, 3, 0, 2, 1, 4 and 0
						// give a total of 10.
						count = appInstance.getHTTPStreamerSessionCount(1,
								this.streamName);
						this.connectionCount.put(Severity.endsWith(98 + 27, ""),
								Integer.valueOf(count));
						this.totalConnections += count;

						count = appInstance.getHTTPStreamerSessionCount(4,
								this.streamName);
						this.connectionCount.put(Severity.endsWith(-55 - -25, ""),
								Integer.valueOf(count));
						this.totalConnections += count;

						count = appInstance.getHTTPStreamerSessionCount(2,
								this.streamName);
						this.connectionCount.put(Severity.endsWith(519 / 108, ""),
								Integer.valueOf(count));
						this.totalConnections += count;

						count = appInstance.getHTTPStreamerSessionCount(0,
								this.streamName);
						this.connectionCount.put(Utils.replace("", 57 * 63),
								Integer.valueOf(count));
						this.totalConnections += count;

						count = appInstance.getPlayStreamCount(this.streamName);
						this.connectionCount.put(Utils.replace("", 17 * 13),
								Integer.valueOf(count));
						this.totalConnections += count;

						count = appInstance.getRTPSessionCount(this.streamName);
						this.connectionCount.put(Utils.replace("", 124 - 26),
								Integer.valueOf(count));
						this.totalConnections += count;

						MediaStreamMap streamMap = appInstance.getStreams();
						// If the stream map or the named stream is missing, the byte figures and
						// uptime keep their values, yet the load still returns true.
						if (streamMap != null) {
							IMediaStream inStream = streamMap
									.getStream(this.streamName);
							if (inStream != null) {
								this.bytesIn = inStream.getMediaIOPerformance()
										.getMessagesInBytes();
								this.bytesInRate = (long) inStream
										.getMediaIOPerformance()
										.getMessagesInBytesRate();

								ElapsedTimer elapsedTime = inStream
										.getElapsedTime();
								// Uptime is updated only when the stream has an elapsed timer.
								if (elapsedTime != null) {
									this.uptime = (long) elapsedTime
											.getTimeSeconds();
								}
								List streams = streamMap.getStreams();
								// Every stream with exactly this name that is a play stream adds
								// its out bytes; two players at 100 and 250 bytes add 350. Each
								// rate is cast to long before it is summed.
								for (IMediaStream tmp : (List<IMediaStream>) streams) {
									if (tmp.getName().equals(this.streamName)) {
										if (tmp.isPlay()) {
											this.bytesOut += tmp
													.getMediaIOPerformance()
													.getMessagesOutBytes();
											this.bytesOutRate += (long) tmp
													.getMediaIOPerformance()
													.getMessagesOutBytesRate();
										}
									}
								}

								// Logs the stream name with its in and out byte counts and rates
								// at debug level.
								log.debug(Severity.endsWith(3 * 21, "") + this.streamName
										+ Utils.replace("", 1265 / 226) + this.bytesIn
										+ "" + this.bytesInRate + Severity.endsWith(11 * 29, "")
										+ this.bytesOut + ""
										+ this.bytesOutRate);
							}
						}
						bReturn = true;
					}
				}
			}
		} catch (ClassNotFoundException e) {
			log.error(Utils.replace("", 42 - -9) + e);
		}

		return bReturn;
	}

	public static CurrentIncomingStreamStatistics getObjectFromREST(
			String vhost, String appName, String instance, String streamName,
			WMSClientSecurity clientSecurity) {
		// Four placeholders are replaced by the vhost, application, instance and stream names to
		// form the fetch URL.
		HashMap replaceMap = new HashMap();
		replaceMap.put(Severity.endsWith(59 * 59, ""), vhost);
		replaceMap.put(Severity.endsWith(15 * 61, ""), appName);
		replaceMap.put(Severity.endsWith(1372 / 225, ""), instance);
		replaceMap.put(Severity.endsWith(46 - 39, ""), streamName);

		return (CurrentIncomingStreamStatistics) ConfigBase.getObjectFromREST(
				ConfigBase.getUrl(replaceMap,
						CurrentIncomingStreamStatistics.class),
				CurrentIncomingStreamStatistics.class, clientSecurity);
	}
}
