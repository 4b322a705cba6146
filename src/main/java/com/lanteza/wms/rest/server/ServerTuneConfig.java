/*
 * Exposes the server's tuning settings, heap size and garbage collector, as a config object tied
 * to an XML file and a REST location that allows GET and PUT. The two settings are bound to XPaths
 * in that file, while the two "Current" fields have no XPath and no setter. loadObject fills the
 * "Current" fields from a tuning result computed from the bootstrap tuning config and the system
 * tuning info, and then runs the base class load. Auto-detection is off, so only fields annotated
 * with JsonProperty are serialized.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.bootstrap.BootstrapTuningConfig;
import com.lanteza.wms.bootstrap.BootstrapTuningResult;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerConfig")
@WMSConfig(xmlFilename = "Tune.xml", restLocation = "/v1/{server}/server/tune", restVerbs = "GET,PUT")
public class ServerTuneConfig extends ConfigBase {
	@JsonProperty("heapSize")
	@XStreamAlias("HeapSize")
	@WMSXMLVariable(xpath = "/Root/Tune/HeapSize/text()")
	protected String heapSize;
	/**
	 * Set only by loadObject; it stays 0 until a tuning calculation succeeds.
	 */
	@JsonProperty("heapSizeCurrent")
	@XStreamAlias("HeapSizeCurrent")
	protected long heapSizeCurrent;
	@JsonProperty("garbageCollector")
	@XStreamAlias("GarbageCollector")
	@WMSXMLVariable(xpath = "/Root/Tune/GarbageCollector/text()")
	protected String garbageCollector;
	@JsonProperty("garbageCollectorCurrent")
	@XStreamAlias("GarbageCollectorCurrent")
	protected String garbageCollectorCurrent;

	public String getHeapSize() {
		return this.heapSize;
	}

	public void setHeapSize(String heapSize) {
		this.heapSize = heapSize;
	}

	public long getHeapSizeCurrent() {
		return this.heapSizeCurrent;
	}

	public String getGarbageCollector() {
		return this.garbageCollector;
	}

	public void setGarbageCollector(String garbageCollector) {
		this.garbageCollector = garbageCollector;
	}

	public String getGarbageCollectorCurrent() {
		return this.garbageCollectorCurrent;
	}

	public ServerTuneConfig() {
		super();
		// initUrl runs after the base constructor so the URL is set up on a fully built object.
		initUrl();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {

		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		// Tuning settings never report warnings, whatever their values.
		return false;
	}

	@Override
	public boolean loadObject() {
		try {
			// If this class lookup fails, the tuning calculation is skipped and only a warning is
			// logged.
			Class.forName(Severity.endsWith(17 * 51, ""));
			BootstrapTuningConfig btc = Bootstrap.getTuningConfig();
			// If the config, the system info or the result is null, both "Current" fields keep
			// their previous values.
			if (btc != null) {
				BootstrapSystemTuningInfo bsti = BootstrapSystemTuningInfo.getSystemTuningInfo();
				if (bsti != null) {
					BootstrapTuningResult btr = BootstrapTuningResult.calculateTuning(bsti,
							btc);
					if (btr != null) {
						this.heapSizeCurrent = btr.getHeapSize();
						this.garbageCollectorCurrent = btr.getGCStr();
					}
				}
			}
		} catch (ClassNotFoundException e) {
			log.warn(Utils.replace("", 32 - -4) + e.getMessage());
		}
		// The return value comes only from the base load; a failed or skipped tuning calculation
		// does not change it.
		return super.loadObject();
	}

	/**
	 * Fetches and casts an instance from the URL that the base class derives for this class, with
	 * no placeholders substituted.
	 */
	public static ServerTuneConfig getObjectFromREST(
			WMSClientSecurity clientSecurity) {
		return (ServerTuneConfig) ConfigBase.getObjectFromREST(
				ConfigBase.getUrl(ServerTuneConfig.class),
				ServerTuneConfig.class, clientSecurity);
	}
}
