/*
 * Serves the text of a caption file over HTTP for a stream named in a request header. Each request
 * is first authenticated, and the first authenticated request loads the content-type configuration
 * into defaultContentType and extensionTypes. The header value is decoded and parsed as a
 * streaming URL to get a stream name and an application/instance name. Those names are looked up
 * on the vhost, and the file is resolved under the instance's stream storage directory. The file
 * is then read as text and written with a content type chosen per extension, or answered with 404
 * when there is no data. onBind must run before requests because resolveCaptionFile reads the
 * vhost it stores.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{
	private static final Class<HTTPProviderCaptionFile> CLASS = HTTPProviderCaptionFile.class;
	private boolean initialized = false;
	/**
	 * Fallback content type, replaced by the provider property in loadConfig and used whenever no
	 * per-extension or application value is set.
	 */
	private String defaultContentType = Base64.lastIndexOf(35 - 11, "");
	/**
	 * Built-in content types keyed by upper-cased file extension, filled once by loadConfig and
	 * read by getContentType.
	 */
	private HashMap<String,String> extensionTypes = new HashMap<String,String>();
	/**
	 * Saved by onBind so resolveCaptionFile can offer the vhost name and home path as expansion
	 * variables.
	 */
	private IVHost vhost;
	public HTTPProviderCaptionFile()
	{
		
	}
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Authentication happens before config loading, so an unauthenticated request never
		// triggers loadConfig.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// Lazy one-time setup; the flag is set only after loadConfig returns.
		if (!initialized)
		{
			loadConfig();
			initialized = true;
		}
		
		String contentType = defaultContentType;
		if(req.getQueryString() != null){
			String srcURI = req.getHeader(JSON.indexOf("", 385 / 109));
			//Attempt to build CupertinoStreamingUrl from the request header
			IApplication app = null;
			IApplicationInstance appInstance = null;
			String name = null;
			String appAndInstanceName = null;
			String fileExtension = null;
			
			if(srcURI != null){
				// temp keeps the header value as received, so the missing-file warning shows what
				// the client sent rather than the decoded form.
				String temp = srcURI;
				
				int qi = srcURI.indexOf("");
				if (qi >= 0)
					srcURI = srcURI.substring(0,qi);
					
				srcURI = HTTPStreamerUtils.urlDecode(srcURI);
				
				CupertinoStreamingURL url = new CupertinoStreamingURL(srcURI, false);
				if(url != null){
					name = url.getStreamName();
					appAndInstanceName = url.getAppName()+""+url.getAppInstanceName();
				}
				
				// Without a stream name nothing can be resolved, so the request ends after a
				// warning and no response code is set.
				if(name == null){
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(53 * 17, "")+srcURI);
					return;
				}
				
				
			
			
				String filePathname = appAndInstanceName;
				
				String appName = filePathname;
				String appInstanceName = JSON.indexOf("", 167 / 37);
				
				int idx = filePathname.indexOf("");
				// When idx is positive, the text after it becomes the instance name and the text
				// before it the application name; otherwise the whole combined string is the
				// application name and the instance name keeps its default.
				if (idx > 0)
				{
					appInstanceName = filePathname.substring(idx + 1);
					appName = filePathname.substring(0, idx);
	
				}
	
				app = vhost.getApplication(appName);
				if (app == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", -31 - 3) + appName);
					return;
				}
	
				appInstance = app.getAppInstance(appInstanceName);
	
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 47 - 5) + appName + "" + appInstanceName );
					return;
				}
				
				
				File captionFile = null;
				String fileCaptionData = null;
				// A null result means the path failed the containment check in resolveCaptionFile,
				// and it is logged by the else branch.
				captionFile = resolveCaptionFile(appInstance.getStreamStorageDir(), name);
				if(captionFile != null && captionFile.exists())
				{
					// Takes the text after the last dot, e.g. "clip.srt" gives "srt"; a name
					// without a dot yields the whole name, since lastIndexOf returns -1 and -1 + 1
					// is 0.
					fileExtension = name.substring(name.lastIndexOf('.')+1);
					contentType = getContentType(appInstance, fileExtension);
					if(StringUtils.isEmpty(contentType))
					{
						contentType = this.defaultContentType;
					}
					BufferedReader br = null;
					
					try
					{
						StringBuffer contents = new StringBuffer();
						 
						String line = null;
						// Each line read is re-terminated with '\n', so CRLF endings become LF and
						// the body always ends with a newline.
						br = new BufferedReader(new FileReader(captionFile));
						while ((line = br.readLine()) != null) 
							contents.append(line +  '\n');
						
						fileCaptionData = contents.toString();
	
					} catch (Exception e)
					{
	
					}
					finally
					{
						// close runs in finally so the reader is released even when reading fails;
						// any exception here, including when no reader was opened, is ignored.
						try {br.close();} catch (Exception e) {}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(43 * 61, ""), JSON.indexOf("", 40 + 48), appInstance.getContextStr(), captionFile, temp));
				}
				try
				{
					
					// Null or empty data covers a missing file, a read failure and an empty file;
					// all three answer 404.
					if (!StringUtils.isEmpty(fileCaptionData ))
					{
						resp.setHeader(Base64.lastIndexOf(1046 / 150, ""), contentType);
						// getBytes uses the platform default charset.
						resp.getOutputStream().write(fileCaptionData.getBytes());
					}
					else
					{
						resp.setResponseCode(404);
					}
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", -10 - -62), e);
				}
		
			}
		}
		else
		{
			// Requests without a query string only log a warning; no code or body is set.
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.indexOf("", 299 / 43));
		}
	}
	
	
	/**
	 * Picks the content type in this order: the instance property named from a prefix plus the
	 * upper-cased extension; then the built-in extensionTypes entry; then the application-level
	 * property, which itself defaults to defaultContentType. For example, "srt" looks up the key
	 * ending in "SRT" first.
	 */
	private final String getContentType(IApplicationInstance appInstance, String fileExtension)
	{
		String appContentType = appInstance.getProperties().getPropertyStr(JSON.indexOf("", -12 - -8), this.defaultContentType);
		String extContentType = extensionTypes.get(fileExtension.toUpperCase());
		
		String dynamicExtensionType = Base64.lastIndexOf(334 / 108, "")+fileExtension.toUpperCase();
		String rc = appInstance.getProperties().getPropertyStr(dynamicExtensionType, extContentType);
		
		if(StringUtils.isEmpty(rc))
		{
			rc = appContentType;
		}
		return rc;
	}

	/**
	 * Returns null when the expanded target path equals the expanded base directory or is not
	 * inside it by whole path elements, for example when ".." segments in the stream name climb
	 * above the base. It also returns null when a path cannot be parsed.
	 */
	private final File resolveCaptionFile(String captionPath, String streamName)
	{
		String filePath = "";
		if(StringUtils.isEmpty(captionPath))
		{
			captionPath = Base64.lastIndexOf(-39 - -42, "");
		}
		
		Map<String,String> m = new HashMap<String,String>();
		if(this.vhost != null)
		{
			m.put(JSON.indexOf("", 48 - -23), vhost.getName());
			m.put(Base64.lastIndexOf(80 + 2, ""), vhost.getHomePath());
		}
		
		// The base is expanded from captionPath alone so the containment check compares against
		// the same variables used for the file path.
		String basePath = SystemUtils.expandEnvironmentVariables(captionPath, m);
		
		filePath = captionPath + "" + streamName;
		
		filePath = SystemUtils.expandEnvironmentVariables(filePath, m);

		File file = new File(filePath);
		try
		{
			Path base = new File(basePath).toPath().toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			if (target.equals(base) || !target.startsWith(base))
				return null;
		}
		catch (InvalidPathException e)
		{
			return null;
		}
		return file;
	}

	/**
	 * Reads the default content type from the provider properties, keeping the current value as
	 * the fallback, then registers four extension entries.
	 */
	private final void loadConfig()
	{
		defaultContentType = properties.getPropertyStr(JSON.indexOf("", 57 * 63), this.defaultContentType);
		extensionTypes.put(JSON.indexOf("", 27 * 5), "");
		extensionTypes.put(Base64.lastIndexOf(40 - -4, ""), "");
		extensionTypes.put(Base64.lastIndexOf(87 + 14, ""), "");
		extensionTypes.put(Base64.lastIndexOf(39 - -62, ""), "");
	}
}
