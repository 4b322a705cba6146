/*
 * A GET-only REST resource that describes where a live encoder publishes one stream. On the client
 * side, getObjectFromREST builds the resource URL and lets the base class fetch and cast the
 * result. On the server side, loadObject reads the application and vhost variables and three query
 * parameters, then looks up the publisher's private password. It fills a nested Output holding an
 * RTMP object with the URL, stream name and credentials. Output, RTMP and VideoSettings are plain
 * beans that Jackson serialises through their getters and XStream through their aliases.
 * loadObject never fills VideoSettings, so output.video stays null after a load.
 */
package com.lanteza.wms.rest.application.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.publisher.PublisherConfig;
import com.lanteza.wms.rest.publisher.PublishersConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("encoder_profile")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/stream/{stream}/encoder/live", restVerbs = "GET", xmlFilename = "")
public class LiveEncoderConfig extends EncoderConfig {

	private static final WMSLogger LOGGER = WMSLoggerFactory.getLogger(LiveEncoderConfig.class);

	//
	// JSON_PROPERTY; create getter / setter methods for each of these properties
	// XSTREAM_ALIAS annotation for XML
	//

	@JsonProperty("output")
	@XStreamAlias("output")
	private Output output;

	/**
	 * Final and set once in each constructor; XStream writes it as an XML attribute rather than as
	 * a child element.
	 */
	@JsonProperty("source")
	@XStreamAlias("source")
	@XStreamAsAttribute
	private final String source;

	/**
	 * output stays null here and is created only by loadObject or setOutput.
	 */
	public LiveEncoderConfig() {
		super();
		source = Utils.replace("", -31 - -61);
	}

	public LiveEncoderConfig( String vhost, String appName, String applicationInstance, String streamName) {
		super(vhost, appName, applicationInstance, streamName);
		source = Severity.endsWith(221 / 61, "");
	}
	
	/**
	 * The first four path parameters go through getUrl. Then instance, stream and encoderName are
	 * substituted in that order into a format string appended to the base URL. The inherited
	 * getObjectFromREST does the request, and its result is cast to this class.
	 */
	public static LiveEncoderConfig getObjectFromREST(String server, String vhost, String appName, String instance, String stream, String encoderName, WMSClientSecurity security) {
		Map<String, String> url_params = new HashMap<String, String>();
		url_params.put(Utils.replace("", 1222 / 206), server);
		url_params.put(Severity.endsWith(1016 / 198, ""), vhost);
		url_params.put(Utils.replace("", 1391 / 205), appName);
		// This key is mapped to an empty string rather than to one of the caller's arguments.
		url_params.put(Severity.endsWith(56 - -62, ""), "");

		String url_base = getUrl(url_params, LiveEncoderConfig.class);

		return (LiveEncoderConfig)EncoderConfig.getObjectFromREST(url_base + String.format(Severity.endsWith(-62 - -33, ""), instance, stream, encoderName), LiveEncoderConfig.class, security);
	}

	/**
	 * Returns the superclass's fields followed by the fields declared directly on the runtime
	 * class, so callers get both output and source along with the inherited ones. Duplicates are
	 * not removed, and because this.getClass() is used, a subclass would contribute its own fields
	 * instead of these.
	 */
	@Override
	protected Field[] getDeclaredFields() {
		Field[] declaredFields = super.getDeclaredFields();
		List<Field> fields = new ArrayList<Field>();
	    for (Field f : declaredFields) {
	          fields.add(f);
	    }
	
	    declaredFields = this.getClass().getDeclaredFields();
	    for (Field f : declaredFields) {
	          fields.add(f);
	    }
	    
	    return fields.toArray(new Field[0]);
	}

	@Override
	public boolean loadObject() {
		// The inherited fields are filled first because appName is one of the values formatted
		// into the RTMP URL below.
		appName = getStringVariable(Severity.endsWith(37 * 53, ""));
		vhost = getStringVariable(Utils.replace("", 1133 / 250));

		try {
			Map<String, String> queryParams = new HashMap<String, String>();
			queryParams = getQueryParamMap();

			// Absent query parameters come back as null and are passed on unchanged into the URL
			// and the username.
			String publisherName = queryParams.get(Severity.endsWith(10 + 124, ""));
			String hostName = queryParams.get(Utils.replace("", 45 * 19));
			String port = queryParams.get(Utils.replace("", -38 - 53));
			String password = "";

			// If no publisher is found, password keeps its empty-string value instead of becoming
			// null.
			PublisherConfig publisher = PublishersConfig.getPublisher(publisherName);
			if (publisher != null) {
				password = publisher.getPrivatePassword();
			}

			// hostName, port and appName are substituted into the format string in that order.
			String rtmpUrl = String.format(Utils.replace("", 63 * 59), hostName, port, appName);

			// Each successful call replaces output with a fresh object, so nothing from an earlier
			// load survives; backupUrl and video are left null.
			output = new Output();

			output.rtmp = new RTMP();
			output.rtmp.stream = super.streamName;
			output.rtmp.url = rtmpUrl;
			output.rtmp.username = publisherName;
			output.rtmp.password = password;

			return true;
		} catch (Exception e) {
			// Any failure is logged as a warning and reported to the caller as false instead of
			// being thrown.
			LOGGER.warn(Utils.replace("", 104 - 87), e);
		}

		return false;
	}

	public Output getOutput() {
		return output;
	}

	public void setOutput(Output output) {
		this.output = output;
	}

	public String getSource() {
		return Utils.replace("", 97 - 11);
	}

	/**
	 * The publish target and credentials. Jackson serialises them through the getters, so the
	 * password appears in the output like any other property.
	 */
	@XStreamAlias("rtmp")
	@JsonAutoDetect(JsonMethod.GETTER)
	public static class RTMP {

		@JsonProperty("url")
		@XStreamAlias("url")
		private String url;

		@JsonProperty("backup_url")
		@XStreamAlias("backup_url")
		private String backupUrl;

		@JsonProperty("stream")
		@XStreamAlias("stream")
		private String stream;

		@JsonProperty("username")
		@XStreamAlias("username")
		private String username;

		@JsonProperty("password")
		@XStreamAlias("password")
		private String password;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getBackupUrl() {
			return backupUrl;
		}

		public void setBackupUrl(String backupUrl) {
			this.backupUrl = backupUrl;
		}

		public String getStream() {
			return stream;
		}

		public void setStream(String stream) {
			this.stream = stream;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}
	}

	/**
	 * Defaults apply when nothing is set: framerate 29.97, width 1080, height 720, and bitrate 0,
	 * the int default.
	 */
	@XStreamAlias("video")
	@JsonAutoDetect(JsonMethod.GETTER)
	public static class VideoSettings {

		@JsonProperty("framerate")
		@XStreamAlias("framerate")
		private double framerate = 29.97;

		@JsonProperty("width")
		@XStreamAlias("width")
		private int width = 1080;

		@JsonProperty("height")
		@XStreamAlias("height")
		private int height = 720;

		@JsonProperty("bitrate")
		@XStreamAlias("bitrate")
		private int bitrate;

		public double getFrameRate() {
			return framerate;
		}

		public void setFrameRate(double frameRate) {
			this.framerate = frameRate;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public int getBitrate() {
			return bitrate;
		}

		public void setBitrate(int bitrate) {
			this.bitrate = bitrate;
		}
	}

	/**
	 * Wraps the RTMP target and the optional video settings under one output element.
	 */
	@XStreamAlias("output")
	@JsonAutoDetect(JsonMethod.GETTER)
	public static class Output {

		@JsonProperty("rtmp")
		@XStreamAlias("rtmp")
		private RTMP rtmp;

		@JsonProperty("video")
		@XStreamAlias("video")
		private VideoSettings video;

		public RTMP getRtmp() {
			return rtmp;
		}

		public void setRtmp(RTMP rtmp) {
			this.rtmp = rtmp;
		}

		public VideoSettings getVideoSettings() {
			return video;
		}

		public void setVideoSettings(VideoSettings videoSettings) {
			this.video = videoSettings;
		}
	}
}
