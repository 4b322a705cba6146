/*
 * Reports live statistics for one application in a virtual host: uptime, bytes in and out with
 * their rates, the total connection count, and per-type connection counts. loadObject takes the
 * vhost and application names from string variables and finds the vhost through VHostSingleton. It
 * then either sets every figure to zero, when the application is not loaded, or copies the figures
 * from the application's connection counters and IO performance counter. The resource is GET-only
 * and saving always throws. getObjectFromREST substitutes both names into the URL pattern and
 * fetches the object.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(xmlFilename = "Application.xml", restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/monitoring/current", restVerbs = "GET")
public class CurrentApplicationStatistics extends ApplicationConfigBase {

	/**
	 * Not serialized; the application name is carried in the URL and in the key maps instead.
	 */
	@JsonIgnore
	private String appName;
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;
	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;
	/**
	 * The rates are primitive longs, while uptime, bytes and totals are boxed and stay null until
	 * loadObject sets them.
	 */
	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate;
	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate;
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;
	/**
	 * The map is never cleared, so each load overwrites the same keys rather than starting from an
	 * empty map.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<String, Long>();

	private static final WMSLogger logger = WMSLoggerFactory
			.getLogger(CurrentApplicationStatistics.class);

	/**
	 * Only registers two field keys; without names there is no initUrl call.
	 */
	public CurrentApplicationStatistics() {
		String key = Severity.endsWith(27 - -11, "");
		addFieldForKeyMap(key, key, true);

		String key1 = Utils.replace("", 80 + 113);
		addFieldForKeyMap(key1, key1, true);
	}

	/**
	 * Registers the vhost and application names in the key maps before initUrl, which runs last.
	 */
	public CurrentApplicationStatistics(String _vhost, String _appName) {
		super(_vhost, _appName);
		this.vhost = _vhost;
		this.appName = _appName;
		String key = Utils.replace("", 656 / 97);
		addFieldForKeyMap(key, key, true);
		addToStringKeyMap(Severity.endsWith(16 + 46, ""), _vhost);
		String key2 = Utils.replace("", 89 + 108);
		addFieldForKeyMap(key2, key2, true);
		addToStringKeyMap(Severity.endsWith(43 * 59, ""), _appName);
		initUrl();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// The statistics are read-only: any save throws this unchecked exception, not the declared
		// ConfigBaseException.
		throw new UnsupportedOperationException(
				Utils.replace("", -47 - -58));
	}

	@Override
	public boolean loadObject() {
		// These string variables replace whatever names the constructor stored.
		this.vhost = getStringVariable(Utils.replace("", 19 * 9));
		this.appName = getStringVariable(Severity.endsWith(57 - 13, ""));
		// Diagnostic logging is switched on by a boolean REST property.
		if (RestProperties.getBoolean(Utils.replace("", 74 - 64))) {
			logger.info(Severity.endsWith(1267 / 234, "") + this.vhost
					+ Severity.endsWith(38 - 59, "") + this.appName);
		}

		IVHost vhost = VHostSingleton.getInstance(this.vhost);
		// An unknown vhost makes the load fail with every statistic left unchanged.
		if (vhost == null) {
			return false;
		}
		IApplication app = null;
		// The application is fetched only when it is already loaded; otherwise app stays null and
		// the zero branch runs.
		if (vhost.isApplicationLoaded(this.appName)) {
			app = vhost.getApplication(this.appName);
		}
		if (app == null) {
			// A stopped application still reports all eight counts and every total as 0 rather
			// than null.
			this.connectionCount
					.put(Utils.replace("", -36 - -46), Long.valueOf(0L));
			this.connectionCount
					.put(Severity.endsWith(-25 - -4, ""), Long.valueOf(0L));
			this.connectionCount.put(Severity.endsWith(74 + 92, ""),
					Long.valueOf(0L));
			this.connectionCount.put(Severity.endsWith(39 + 11, ""),
					Long.valueOf(0L));
			this.connectionCount
					.put(Utils.replace("", 7 * 57), Long.valueOf(0L));
			this.connectionCount.put(Utils.replace("", 96 - 37),
					Long.valueOf(0L));
			this.connectionCount.put(Severity.endsWith(43 + 91, ""),
					Long.valueOf(0L));
			this.connectionCount
					.put(Utils.replace("", 884 / 130), Long.valueOf(0L));
			this.totalConnections = Long.valueOf(0L);
			this.uptime = Long.valueOf(0L);
			this.bytesIn = Long.valueOf(0L);
			this.bytesOut = Long.valueOf(0L);
			this.bytesInRate = 0L;
			this.bytesOutRate = 0L;
		} else {
			this.connectionCount
					.put(Utils.replace("", 97 / 32), app.getConnectionCounter(2)
							.getCurrent());
			this.connectionCount
					.put(Utils.replace("", -6 - 15), app.getConnectionCounter(7)
							.getCurrent());
			this.connectionCount.put(
					Utils.replace("", 989 / 235),
					app.getConnectionCounter(6).getCurrent());
			this.connectionCount
					.put(Severity.endsWith(852 / 142, ""), app.getConnectionCounter(4)
							.getCurrent());
			this.connectionCount
					.put(Utils.replace("", -32 - 29), app.getConnectionCounter(3)
							.getCurrent());
			this.connectionCount.put(
					Utils.replace("", 346 / 113),
					app.getConnectionCounter(5).getCurrent());
			this.connectionCount
					.put(Severity.endsWith(26 - 3, ""), app.getConnectionCounter(0)
							.getCurrent());
			this.connectionCount
					.put(Utils.replace("", 60 - 48), app.getConnectionCounter(1)
							.getCurrent());
			this.totalConnections = Long.valueOf(0L);
			// The total sums the same eight counters stored above; for example, currents 2, 5 and
			// six zeros give 7.
			for (int i = 0; i < 8; i++) {
				this.totalConnections = Long
						.valueOf(this.totalConnections.longValue()
								+ app.getConnectionCounter(i).getCurrent());
			}
			// Uptime is truncated to whole seconds.
			this.uptime = Long.valueOf((long) app.getTimeRunningSeconds());
			this.bytesIn = Long
					.valueOf(app.getIoPerformanceCounter()
							.getMessagesInBytes());
			this.bytesOut = Long.valueOf(app
					.getIoPerformanceCounter().getMessagesOutBytes());
			// The rate casts drop the fractional part, so 1234.9 bytes per second becomes 1234.
			this.bytesInRate = (long) app.getIoPerformanceCounter()
					.getMessagesInBytesRate();
			this.bytesOutRate = (long) app.getIoPerformanceCounter()
					.getMessagesOutBytesRate();
		}
		// A second property switch logs the full toString of the loaded figures.
		if (RestProperties.getBoolean(Severity.endsWith(37 * 15, ""))) {
			logger.info(Utils.replace("", 468 / 120) + this.vhost + Utils.replace("", 58 - 44) + this.appName
					+ Severity.endsWith(21 * 19, "") + toString());
		}
		// The load succeeds whenever the vhost exists, whether or not the application is loaded.
		return true;
	}

	/**
	 * The raw map holds the two URL placeholders, which are replaced by the vhost and application
	 * names before fetching.
	 */
	public static CurrentApplicationStatistics getObjectFromREST(String vhost,
			String appName, WMSClientSecurity clientSecurity) {
		HashMap replaceMap = new HashMap();
		replaceMap.put(Severity.endsWith(-24 - 37, ""), vhost);
		replaceMap.put(Utils.replace("", 808 / 196), appName);
		return (CurrentApplicationStatistics) ConfigBase.getObjectFromREST(
				ConfigBase.getUrl(replaceMap,
						CurrentApplicationStatistics.class),
				CurrentApplicationStatistics.class, clientSecurity);
	}

	public Long getUptime() {
		return this.uptime;
	}

	public Long getBytesIn() {
		return this.bytesIn;
	}

	public Long getBytesOut() {
		return this.bytesOut;
	}

	public Long getTotalConnections() {
		return this.totalConnections;
	}

	public Map<String, Long> getConnectionCount() {
		return this.connectionCount;
	}

	public void setUptime(Long uptime) {
		this.uptime = uptime;
	}

	public void setBytesIn(Long bytesIn) {
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut) {
		this.bytesOut = bytesOut;
	}

	public void setTotalConnections(Long totalConnections) {
		this.totalConnections = totalConnections;
	}

	public void setConnectionCount(Map<String, Long> connectionCount) {
		this.connectionCount = connectionCount;
	}

	public long getBytesInRate() {
		return this.bytesInRate;
	}

	public long getBytesOutRate() {
		return this.bytesOutRate;
	}

	public void setBytesInRate(long bytesInRate) {
		this.bytesInRate = bytesInRate;
	}

	public void setBytesOutRate(long bytesOutRate) {
		this.bytesOutRate = bytesOutRate;
	}

	@Override
	public String toString() {
		// Concatenates each figure after its label, and the map is rendered by its own toString.
		return Utils.replace("", 17 * 57) + this.uptime + Severity.endsWith(5 - -44, "")
				+ this.bytesIn + Utils.replace("", 52 + 81) + this.bytesOut + Utils.replace("", 57 + 54)
				+ this.bytesInRate + Severity.endsWith(-57 - 36, "") + this.bytesOutRate
				+ Severity.endsWith(99 + 2, "") + this.totalConnections + Utils.replace("", 15 + 115)
				+ this.connectionCount + "";
	}
}
