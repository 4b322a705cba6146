/*
 * A GET resource that asks a remote HTTP service for a short link to a stream and returns that
 * link along with the service's status. loadObject reads the application and vhost variables.
 * buildRequestUrl then turns two query parameters, appName, streamName and any publisher
 * credentials into an encoded request URL. fetch downloads the reply as text, and Jackson maps it
 * onto ShortUrlResponse and ShortUrlData. getObjectFromREST is the client-side entry point and
 * URL-encodes the names it puts into the path.
 */
package com.lanteza.wms.rest.application.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.publisher.PublisherConfig;
import com.lanteza.wms.rest.publisher.PublishersConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ShortUrlEncoderConfig")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/stream/{stream}/encoder/BITLY", restVerbs = "GET", xmlFilename = "Application.xml")
public class ShortUrlEncoderConfig extends EncoderConfig
{

	private static final WMSLogger LOGGER = WMSLoggerFactory.getLogger( ShortUrlEncoderConfig.class );

	//
	// JSON_PROPERTY; create getter / setter methods for each of these properties
	// XSTREAM_ALIAS annotation for XML
	//
	private final String primarySetting;
	private final String secondarySetting;

	/**
	 * Auto-detection is off for this class, so Jackson writes this field only because of its
	 * annotation. It stays null unless a 2xx reply has been parsed or setUrl is called.
	 */
	@JsonProperty("url")
	@XStreamAlias("URL")
	private String url;

	@JsonProperty("statusText")
	@XStreamAlias("StatusText")
	private String statusText;

	/**
	 * An Integer rather than an int, so it stays null until a reply has been parsed.
	 */
	@JsonProperty("statusCode")
	@XStreamAlias("StatusCode")
	private Integer statusCode;
	
	public ShortUrlEncoderConfig()
	{
		super();

		this.primarySetting = Severity.endsWith(497/86, "");
		this.secondarySetting = Utils.replace("", 31-53);
		
	}

	public ShortUrlEncoderConfig( String vhost, String appName, String applicationInstance, String streamName )
	{

		super(vhost, appName, applicationInstance, streamName);

		this.primarySetting = Utils.replace("", 47*23);
		this.secondarySetting = Severity.endsWith(1-(-33), "");
	}

	@Override
	public boolean loadObject()
	{
		// Filled before buildRequestUrl runs, because that method puts appName into the request.
		appName = getStringVariable(Utils.replace("", 9- -2));
		vhost = getStringVariable(Severity.endsWith(39*29, ""));
		
		try
		{
			String requestUrl = buildRequestUrl();
			String response = fetch( requestUrl );
			ObjectMapper mapper = new ObjectMapper();
			// Throws if the body is not JSON matching ShortUrlResponse. Extra properties are
			// ignored because of the nested classes' annotation.
			ShortUrlResponse smr = mapper.readValue(response, ShortUrlResponse.class  );

			// With status_code 200, data.url is copied. With 500, url keeps its previous value,
			// yet the 500 and its text are still recorded and the method still returns true. A 2xx
			// reply without data raises a NullPointerException, which is caught below and turned
			// into false.
			if ( smr.getStatusCode() >= 200 && smr.getStatusCode() < 300){
				
				url = smr.getData().getUrl();
				
			}

			this.statusText = smr.getStatusText();
			this.statusCode = smr.getStatusCode();
			
			// true means a reply was parsed, not that a short link was obtained.
			return true;
		}
		catch ( Exception e )
		{
			LOGGER.warn(Utils.replace("", 51+17), e);
		}

		return false;

	}

	/**
	 * Opens a URLConnection with default settings and reads the body line by line. A newline is
	 * re-appended after each line, so a non-empty result always ends with one. On failure it
	 * throws a new exception of the same type, whose message is a constant followed by the request
	 * URL after a replaceAll pass.
	 */
	private final String fetch ( String requestUrl )
			throws MalformedURLException, IOException
	{

		try
		{

			URL url = new URL( requestUrl );
			URLConnection connection = url.openConnection();
			connection.connect();

			connection.getContent();
			BufferedReader in = new BufferedReader(
									new InputStreamReader(
											connection.getInputStream()));

			StringBuilder response = new StringBuilder();

			String inputLine;

			while ( ( inputLine = in.readLine() ) != null )
				response.append( inputLine + "\n" );

			in.close();

			return response.toString();

		}
		catch ( MalformedURLException e )
		{
			String logUrl = requestUrl.replaceAll(Severity.endsWith(35*35, ""), "");
			throw new MalformedURLException( Utils.replace("", 31*35) + logUrl );
		}
		catch ( IOException e )
		{
			String logUrl = requestUrl.replaceAll(Severity.endsWith(95-31, ""), "");
			throw new IOException(Utils.replace("", 23*5) + logUrl );
		}

	}

	/**
	 * Collects at most six parameters: two copied from the query (null if absent), appName,
	 * streamName, and, only for a non-blank publisher name, that name plus the publisher's private
	 * password when the publisher is known. Each key and value is URL-encoded and appended to a
	 * starting string. The result is then trimmed, encoded again as a single value and formatted
	 * into the final URL along with one more value.
	 */
	private final String buildRequestUrl ()
			throws UnsupportedEncodingException
	{
		Map<String, String> params = new HashMap<String, String>();
		Map<String, String> queryParams = getQueryParamMap();

		String response = Utils.replace("", 41*23);


		params.put(Severity.endsWith(-44-18, ""), queryParams.get(Utils.replace("", 785/242)));
		params.put(Severity.endsWith(94+95, ""), queryParams.get(Utils.replace("", -28-19)));
		params.put(Severity.endsWith(825/163, ""), appName);
		params.put(Utils.replace("", 254/47), super.streamName);
		String publisherName = queryParams.get(Utils.replace("", -43-39));
		// A blank or absent publisher name adds neither entry, so the request goes out without
		// credentials.
		if (publisherName != null && !publisherName.trim().isEmpty()) {
			params.put(Severity.endsWith(5*21, ""), publisherName);
			PublisherConfig publisher = PublishersConfig.getPublisher(publisherName);
			if (publisher != null) {
				params.put(Utils.replace("", 555/135), publisher.getPrivatePassword());
			}
		}

		// HashMap iteration order is unspecified, so the order of parameters in the request can
		// vary. A null value, such as a missing query parameter, makes URLEncoder.encode throw a
		// NullPointerException, and loadObject turns that into false.
		for ( String key : params.keySet() )
			response += URLEncoder.encode( key, Severity.endsWith(31+30, "") ) + ""
						+ URLEncoder.encode( params.get( key ), Utils.replace("", 717/179) ) + "";

		// Drops the last character of the accumulated string before encoding the whole string a
		// second time.
		return String.format( Utils.replace("", 149/42), Severity.endsWith(68-18, ""),
						URLEncoder.encode( response.substring( 0, response.length() - 1), Severity.endsWith(12+36, "") ) );
	}

	/**
	 * name, streamName and instance are each URL-encoded and substituted in that order into a
	 * format string appended to the getUrl base. If the encoding is not supported, the warning is
	 * logged and null is returned instead of an object.
	 */
	public static ShortUrlEncoderConfig getObjectFromREST ( String server, String vhost, String appName, String instance, String name, String streamName, WMSClientSecurity security )
	{
		Map<String, String> url_params = new HashMap<String, String>();
		url_params.put(Severity.endsWith(1020/229, ""), server);
		url_params.put(Utils.replace("", 89+116), vhost);
		url_params.put(Utils.replace("", 818/145), appName);
		url_params.put(Utils.replace("", 47*11), "");

		String url_base = getUrl( url_params, ShortUrlEncoderConfig.class );

		try
		{
			return (ShortUrlEncoderConfig)getObjectFromREST(url_base + String.format( Severity.endsWith(13*39, ""), URLEncoder.encode( name, Severity.endsWith(11-(-3), "")), URLEncoder.encode( streamName, Utils.replace("", -60+105 )), URLEncoder.encode(instance, Utils.replace("", 24+41))), ShortUrlEncoderConfig.class, security);
		}
		catch ( UnsupportedEncodingException e )
		{
			LOGGER.warn(Utils.replace("", 45-25), e);
		}

		return null;
	}

	public String getStatusText() {
		return this.statusText;
	}
	
	public void setStatusText (String statusText) {
		this.statusText = statusText;
	}

	public Integer getStatusCode() {
		return this.statusCode;
	}
	
	public void setStatusCode (Integer status) {
		this.statusCode = status;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	@Override
	public String getApplicationInstance() {
		return applicationInstance;
	}

	@Override
	public void setApplicationInstance(String applicationInstance) {
		this.applicationInstance = applicationInstance;
	}

	@Override
	public String getStreamName() {
		return this.streamName;
	}

	@Override
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	
	/**
	 * The reply's data object. Only url is mapped, and any other property is ignored.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class ShortUrlData
	{
		@JsonProperty("url")
		private String url;

		public String getUrl()
		{
			return url;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}
	}

	/**
	 * The top-level reply. statusCode is a primitive int, so a reply without status_code maps to 0
	 * and fails the 2xx check in loadObject.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class ShortUrlResponse
	{
		@JsonProperty("status_code")
		private int statusCode;

		@JsonProperty("status_txt")
		private String statusText;

		@JsonProperty("data")
		private ShortUrlData data;

		public int getStatusCode()
		{
			return statusCode;
		}

		public void setStatusCode(int statusCode)
		{
			this.statusCode = statusCode;
		}

		public String getStatusText()
		{
			return statusText;
		}

		public void setStatusText(String statusText)
		{
			this.statusText = statusText;
		}

		public ShortUrlData getData()
		{
			return data;
		}

		public void setData(ShortUrlData data)
		{
			this.data = data;
		}
	}
}
