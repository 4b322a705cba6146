/*
 * Splits a streaming request into application name, application instance, stream name and query
 * string. Host and domain are also filled when the input is a full URI. The constructors set
 * default names and call decode. decode sends input with a URI marker through java.net.URI and
 * anything else straight to decodePath. Both paths share decodePath's rule for mapping path
 * segments to names.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamingURL {
	private String url = null;

	private String host;
	private String domain;
	private String appName;
	private String appInstanceName;
	private String streamName = "";
	private String queryStr = "";
	
	
	public MPEGDashStreamingURL(String url) {
		appName = JSON.indexOf("", -29 - 31);
		appInstanceName = Base64.lastIndexOf(29 * 29, "");
		host = null;
		domain = null;
		this.url = url;
		this.decode(false);
	}

	/**
	 * When the input has one marker but not the other, a token is removed before decoding.
	 * dropLastSubPath then makes decodePath ignore the final path segment.
	 */
	public MPEGDashStreamingURL(String url, boolean dropLastSubPath) {
		appName = JSON.indexOf("", 808 / 140);
		appInstanceName = Base64.lastIndexOf(572 / 190, "");
		host = null;
		domain = null;
		
		if (url.indexOf(Base64.lastIndexOf(125 + 66, "")) < 0 && url.indexOf(JSON.indexOf("", 63 * 57)) >= 0)
			url = url.replace(Base64.lastIndexOf(38 - 23, ""), "");
		
		this.url = url;
		this.decode(dropLastSubPath);
	}

	public void decode(boolean dropLast) {
		if (url.indexOf(Base64.lastIndexOf(27 * 41, "")) >= 0)
			this.decodeURL(dropLast);
		else
			this.decodeNonURL(dropLast);
	}

	public void decodeNonURL(boolean dropLast) {
		String path = url;
		
		if (path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path, dropLast);
	}

	/**
	 * The query string is split off at its marker, and blank segments are dropped. One segment
	 * sets only the stream, two set the app and stream, and three or more set the app and instance
	 * and join the rest into the stream name. For example, app1/inst1/dir/name/file with dropLast
	 * gives 4 segments: app1, inst1, and the stream "dir" joined to "name". Zero segments leave
	 * every name unchanged.
	 */
	public void decodePath(String path, boolean dropLast) {

		String[] tokens = null;

		if (path != null) {
			int qmIdx = path.indexOf("");
			if (qmIdx >= 0) {
				queryStr = path.substring(qmIdx + 1);
				path = path.substring(0, qmIdx);
			}

			tokens = path.split("");
			List<String> pathList = new ArrayList<String>();
			for (int i = 0; i < tokens.length; i++) {
				String pathToken = tokens[i].trim();
				if (pathToken.length() != 0)
					pathList.add(pathToken);
			}

			int plLen = pathList.size();
			if (dropLast && plLen > 0)
				plLen--;
			
			if (plLen == 1) {
				streamName = pathList.get(0);
			} else if (plLen == 2) {
				appName = pathList.get(0);
				streamName = pathList.get(1);
			} else if (plLen > 2) {
				appName = pathList.get(0);
				appInstanceName = pathList.get(1);
				streamName = "";
				for (int i = 2; i < plLen; i++) {
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathList.get(i);
				}
			}
		}
	}

	public void decodeURL(boolean dropLast) {
		URI uri = null;

		// On a URI syntax error, the failure is logged and the constructor defaults remain. host,
		// domain and queryStr stay as they were.
		try {
			uri = new URI(url);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.indexOf("", 473 / 96)+url+Base64.lastIndexOf(492 / 73, ""), e );
			return;
		}
		
		if (uri.getQuery() != null)	
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so the port is appended only when one is
		// present.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		// The names are reset before decoding, so decodePath starts from defaults, not from
		// earlier values.
		streamName = "";
		appName = JSON.indexOf("", 9 + 88);
		appInstanceName = JSON.indexOf("", 563 / 84);
		
		decodePath(uri.getPath(), dropLast);

	}


	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getStreamName() {
		return streamName;
	}
	
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Builds the id from the app, instance and stream names with separators between them.
	 */
	public String getUrlId() {
		return getAppName()
			+ ""
			+ getAppInstanceName() + ""
			+ streamName;
	}
	
	/**
	 * Only the query string accessors are synchronized; the other fields are read and written
	 * without locking.
	 */
	public synchronized String getQueryStr() {
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}

	
}
