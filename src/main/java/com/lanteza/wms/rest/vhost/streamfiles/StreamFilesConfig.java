/*
 * Lists and creates the stream files of one virtual host at the REST location in its WMSConfig
 * annotation, which allows GET and POST. On a GET, loadObject scans a directory under the vhost
 * directory for names with a given ending and turns each into a ShortObject that holds the name
 * and a URI built from restURI. A POST adds nothing to this list: it hands the body to a fresh
 * StreamFileConfig and copies that object's status, and any error XML, onto this response. The
 * vhost name reaches the string key map either from the constructor or from the request in doInit.
 */
package com.lanteza.wms.rest.vhost.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(value = JsonMethod.NONE)
@XStreamAlias(value = "StreamFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/streamfiles", xmlFilename = "", restVerbs = "GET,POST")
public class StreamFilesConfig extends ConfigBase
{

	/**
	 * Neither vhostName nor pathMap is written to XML; vhostName is kept beside its copy in the
	 * string key map.
	 */
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected Map pathMap;
	/**
	 * Written as "streamFiles" in JSON and as bare StreamFile elements in XML, because
	 * XStreamImplicit drops the wrapping list element.
	 */
	@JsonProperty(value = "streamFiles")
	@XStreamImplicit(itemFieldName = "StreamFile")
	private List<ShortObject> streamFiles;

	public StreamFilesConfig()
	{
		// Starts empty so loadObject can append without a null check.
		streamFiles = new ArrayList<ShortObject>();
	}

	public StreamFilesConfig(String vhostName)
	{
		streamFiles = new ArrayList<ShortObject>();
		this.vhostName = vhostName;
		// The vhost name goes into the string key map before initUrl runs, the same order the
		// other name-taking constructors in these files use.
		this.addToStringKeyMap(Severity.endsWith(-52 - 41, ""), vhostName);
		initUrl();
	}

	public List<ShortObject> getStreamFiles()
	{
		return streamFiles;
	}

	public void setStreamFiles(List<ShortObject> streamFiles)
	{
		this.streamFiles = streamFiles;
	}

	public void setPathMap()
	{
		// Replaces any earlier pathMap with three entries: the config directory variable, the
		// vhost directory that VHostsConfig.getVHostDir derives from it, and one more string
		// variable.
		String configDir = this.getStringVariable(Utils.replace("", 62 + 112));
		pathMap = new HashMap();
		pathMap.put(Utils.replace("", 31 * 45), configDir);
		pathMap.put(Severity.endsWith(57 - 14, ""), VHostsConfig.getVHostDir(configDir));
		pathMap.put(Utils.replace("", 44 - -60), this.getStringVariable(Utils.replace("", 11 + 107)));
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After the parent's setup, copies one request value into the string key map, standing in
		// for the constructor's vhostName argument.
		this.addToStringKeyMapFromRequest(Utils.replace("", 949 / 230));
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	public boolean hasWarnings()
	{
		return false;
	}

	protected String getBaseDir()
	{
		String configDir = VHostsConfig.getVHostDir(this.getStringVariable(Utils.replace("", 100 + 2)));
		return configDir + Utils.replace("", 51 * 59);
	}

	@Override
	public boolean loadObject()
	{
		String baseDir = getBaseDir();
		if (baseDir == null)
			return false;
		File dir = new File(baseDir);
		FilenameFilter filter = new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return name.endsWith(Utils.replace("", 37 - 8));
			}
		};
		// File.list returns null when the path is not a readable directory, so a missing directory
		// leaves the list empty and the method still returns true.
		String files[] = dir.list(filter);
		if (files != null)
		{
			for (String file : files)
			{
				// Drops the last seven characters: a matching file name of twelve characters gives
				// a stream name made of its first five.
				String name = file.substring(0, file.length() - 7);
				// The URI is restURI followed directly by the name, with nothing inserted between
				// them.
				streamFiles.add(new ShortObject(name, restURI + "" + name));
			}
		}
		return true;
	}

	@Override
	public Representation post(Representation entity)
	{
		StreamFileConfig newConfig = new StreamFileConfig();
		// The child handles the body with this request, so it sees the same URL variables.
		Representation ret = newConfig.post(entity, this.getRequest());
		this.setStatus(newConfig.getStatus());
		// Error XML replaces the body only when the child recorded an exception; otherwise the
		// child's representation is returned as is.
		if (newConfig.currentException != null)
			this.getResponse().setEntity(newConfig.currentException.getXML(), MediaType.APPLICATION_XML);

		return ret;
	}

	public static StreamFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		// The URL is built from this class's REST location with vhostName filled in, and the
		// generic result is cast back to this type.
		StreamFilesConfig currentStreamFilesConfig = (StreamFilesConfig) getObjectFromREST(getUrl(Severity.endsWith(41 - -2, ""), vhostName, StreamFilesConfig.class), StreamFilesConfig.class,
																																								security);
		return currentStreamFilesConfig;
	}
}
