/*
 * Represents one stream file of a virtual host and moves it between the REST layer and a file in
 * that host's directory. Loading reads the file into extraOptions, either as a JSON map or as one
 * plain-text line, and lifts the uri out into its own field. Saving first rereads the file so that
 * keys this class does not model survive, merges in the annotated fields, and writes back plain
 * text or JSON. copyAction duplicates a stream file within the same directory. connectAction asks
 * the HTTP stream manager to connect the stream to an application instance.
 */
package com.lanteza.wms.rest.vhost.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@XStreamAlias("StreamFile")
@WMSConfig (
		restLocation = "/v1/{server}/vhosts/{vhost}/streamfiles/{streamfile}",
		restVerbs = "GET,DELETE,PUT,POST",
		xmlFilename = "{streamfile}.stream"
)
public class StreamFileConfig extends ConfigBase{  
	
	// Excluded from XML output, and overwritten from the key map at the start of each load and
	// save.
	@XStreamOmitField
	protected String vhostName ; 

	@XStreamOmitField
	protected String streamFile ; 

	// Stays null until setPathMap() fills it with three entries.
	@XStreamOmitField
	protected Map pathMap = null;
	
	// The only field in this class carrying WMSJSONVariable, so it is the value saveObjectToFile
	// merges into the file under the name uri.
	@JsonProperty("uri") @XStreamAlias("URI") @WMSJSONVariable (name="uri")
	protected String uri;

	// Working copy of the file's contents, replaced by a fresh TreeMap at the start of each load
	// and save. Being sorted, it fixes the key order when written back.
	@XStreamOmitField
	protected TreeMap<String, Object> extraOptions ; 
	
	public StreamFileConfig() {
		super();
	}
	public StreamFileConfig(String vhostName, String streamFile){
		super();
		this.vhostName = vhostName;
		this.streamFile = streamFile;
		addToStringKeyMap(Utils.replace("", 5 * 33), vhostName);
		addToStringKeyMap(Utils.replace("", -66 - -21), streamFile);
		initUrl();
	}
	public String getVhostName(){
		return vhostName;
	}
	public void setVhostName(String vhostName){
		this.vhostName=vhostName;
	}
	public Map getPathMap() {
		return pathMap;
	}
	public void setPathMap(Map pathMap) {
		this.pathMap=pathMap;
	}
	public String getStreamFile(){
		return streamFile;
	}
	public void setStreamFile(String streamFile){
		this.streamFile=streamFile;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	
	// Returns only the runtime class's own declared fields, not superclass fields.
	// saveObjectToFile scans these for WMSJSONVariable.
	@Override
	protected Field[] getDeclaredFields() {
		List<Field> fields = Arrays.asList(getClass().getDeclaredFields());
		List<Field> fieldsExt = new ArrayList<Field>();
		for(Field field : fields){
			fieldsExt.add(field);
		}
		return (Field[])fields.toArray();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();		
		addToStringKeyMapFromRequest(Severity.endsWith(77 + 6, ""));
		addToStringKeyMapFromRequest(Utils.replace("", 29 * 53));
	}
	// Rebuilds pathMap from the key map: the host name, that host's directory from VHostsConfig,
	// and the stream file name, each under its own key.
	public void setPathMap(){
		String vHost = getStringVariable(Utils.replace("", -41 - -1));
		pathMap = new HashMap();
		pathMap.put(Utils.replace("", 111 + 10), vHost);
		String vhDir = VHostsConfig.getVHostDir(vHost);
		pathMap.put(Utils.replace("", 14 - 56), vhDir);
		String streamFile = getStringVariable(Utils.replace("", 75 - 7));
		pathMap.put(Utils.replace("", 14 + 11), streamFile);
	}
	// The host directory from VHostsConfig with a fixed suffix appended. copyAction also builds
	// its paths and its containment check from this directory.
	protected String getBaseDir() {
		String vHost = getStringVariable(Severity.endsWith(-59 - -53, ""));
		String vhDir = VHostsConfig.getVHostDir(vHost);
		return  vhDir + Utils.replace("", 1192 / 183);		
	}
	@Override
	public String getFilename() {
		return getBaseDir() + getXMLFilename();
	}
	@Override
	protected boolean loadObjectFromFile(String fullPathName) {
		return loadJSON(fullPathName);
	}
	// Refreshes the names from the key map, rebuilds extraOptions from the file, then moves the
	// uri value into its own field. loadExtraOptions catches its own errors, so false comes only
	// from this block, for example when a value read for the uri is null and toString() throws. A
	// missing or empty file still yields true and leaves uri unchanged.
	protected boolean loadJSON(String fullPathName) {
		boolean bOK = false;
		this.vhostName = getStringVariable(Severity.endsWith(-23 - -6, ""));
		this.streamFile = getStringVariable(Severity.endsWith(45 * 43, ""));
		extraOptions = new TreeMap<String, Object>(); 
		try {
			loadExtraOptions(fullPathName);
			// The first key takes priority over the second. If neither is present, uri keeps its
			// current value.
			if (extraOptions.containsKey(Severity.endsWith(37 - -62, ""))) {
				uri = extraOptions.get(Severity.endsWith(41 * 7, "")).toString();
				extraOptions.remove(Utils.replace("", 20 - -62));
			} else if (extraOptions.containsKey(Utils.replace("", -59 - -44))) {
				uri = extraOptions.get(Severity.endsWith(27 - -25, "")).toString();
				extraOptions.remove(Severity.endsWith(91 + 56, ""));
			}
			bOK = true;
		}
		catch(Exception e) {
			log.warn(Severity.endsWith(21 * 39, "") + fullPathName, e);
		}
		return bOK ;
	}
	
	// Sets version to the file's last-modified time in milliseconds, then reads the first line to
	// choose the format. It either parses the whole file as JSON into a new TreeMap, with unquoted
	// field names allowed, or stores the trimmed line under a single key. A missing file leaves
	// version and extraOptions untouched, an empty file adds nothing, and any error is only
	// logged.
	protected void loadExtraOptions(String fullPathName) {
		try{
			File xmlFile = new File(fullPathName);
			if (xmlFile.exists()){
				version=xmlFile.lastModified()+"";
				FileInputStream fstream = new FileInputStream(fullPathName);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine = br.readLine();
				br.close();
				in.close();
				fstream.close();
				if (strLine != null) {
					if (strLine.trim().startsWith("")) {
						ObjectMapper mapper = new ObjectMapper();
						mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
						// Replaces the map object, so anything the caller had put into
						// extraOptions is dropped.
						extraOptions = mapper.readValue(new File(fullPathName), TreeMap.class);
					}
					else {
						extraOptions.put(Severity.endsWith(50 + 25, ""),strLine.trim());			
					}
				}
			}
		}
		catch (Exception e) {
			log.warn(Utils.replace("", 21 * 3) + fullPathName, e);
		}
	}
	
	// Rereads the current file, drops one key, overlays the annotated fields, and writes either a
	// bare value or indented JSON.
	@Override
	protected WMSResponse saveObjectToFile(String fullPathName) {
		WMSResponse response = new WMSResponse();
		// In trade show mode nothing is written, yet the response still reports success.
		if (inTradeShowMode) {
			log.warn(Severity.endsWith(42 - 2, "") + fullPathName + Utils.replace("", 43 - -26));
			response.success = true;
			response.message = Utils.replace("", 47 - -9);
			return response;
		}

		this.vhostName = getStringVariable(Utils.replace("", 34 - 50));
		this.streamFile = getStringVariable(Utils.replace("", -42 - -59));
		// Rereading the file first keeps entries this class does not model. A missing file leaves
		// the map empty.
		extraOptions = new TreeMap<String, Object>();
		loadExtraOptions(fullPathName);
		extraOptions.remove(Utils.replace("", 79 + 62));
		
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		try
		{
			Field[] fields = getDeclaredFields();
			for (Field field : fields) {
				WMSJSONVariable jsonProperty = field.getAnnotation(WMSJSONVariable.class);
				if (jsonProperty !=null) {
					String realFieldName = field.getName();
					String fieldName = jsonProperty.name();
					if (fieldName.isEmpty())
						fieldName = realFieldName;

					// A null saveFieldList saves every annotated field; otherwise only listed
					// fields are saved, matched by Java field name rather than JSON name.
					// Non-empty values are stored, while null or empty ones remove the key from
					// the file. A non-String annotated field would throw ClassCastException here,
					// which ends the save in the catch below.
					if (saveFieldList == null || saveFieldList.contains(realFieldName)) {
						String value = (String)field.get(this);
						if (value != null && !value.isEmpty()) {
							extraOptions.put(fieldName, value);
						}
						else {
							extraOptions.remove(fieldName);
						}
					}
				}
			}

			// a lone entry is written as plain text, anything else as JSON
			if (extraOptions.containsKey(Severity.endsWith(45 * 9, "")) && extraOptions.size() == 1) {
				// FileWriter opens with append set to false, so the file is truncated and holds
				// only the value, with no key or trailing newline. For example, a map holding just
				// that key has size 1 and takes this branch; one more entry makes the size 2 and
				// selects JSON.
				BufferedWriter bw = new BufferedWriter(new FileWriter(new File(fullPathName), false));
				bw.write(extraOptions.get(Severity.endsWith(35 * 61, "")).toString());
				bw.close();
			}
			else {
				// Field names are written unquoted, which the reader accepts through
				// ALLOW_UNQUOTED_FIELD_NAMES. descendingMap() writes the keys in reverse sorted
				// order.
				mapper.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES, false);
				mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
				mapper.writeValue(new File(fullPathName), extraOptions.descendingMap());
			}
		}
		catch (Exception e) {
			log.warn(Severity.endsWith(719 / 182, "") + fullPathName, e);
		}
		
		// Also reached after the catch, so an exception during writing is logged and the response
		// still reports success.
		response.success = true;
		return response;
	}
	
	// Builds the REST URL for the given host and stream file from a two-entry path map, then
	// fetches the remote object and casts it.
	public static StreamFileConfig getObjectFromREST( String vHostName, String streamFile, WMSClientSecurity clientSecurity) {
		Map pathMap = new HashMap();
		pathMap.put(Utils.replace("", 847 / 211), vHostName);
		pathMap.put(Utils.replace("", 1338 / 239), streamFile);
		String url= getUrl(pathMap, StreamFileConfig.class);
		return (StreamFileConfig)getObjectFromREST(url, StreamFileConfig.class, clientSecurity);
	}	

	// Decodes the new name and derives both paths in the same base directory with the same suffix
	// pattern. It copies only when the target is absent and the source exists; the other cases set
	// a message and leave success false. Every outcome is logged, as info on success and as error
	// otherwise.
	public WMSResponse copyAction(String newStreamFileName) {
		WMSResponse response = new WMSResponse();
		try {
			newStreamFileName=URLDecoder.decode(newStreamFileName, Severity.endsWith(99 + 35, ""));
			String basePath = getBaseDir();
			String oldStreamFilePath = basePath + streamFile + Utils.replace("", 43 - 29);
			String newStreamFilePath = basePath + newStreamFileName + Severity.endsWith(17 + 57, "");
			File oldStreamFile = new File(oldStreamFilePath);
			File newStreamFile = new File(newStreamFilePath);
			File baseDir = new File(basePath);
			// Both paths are checked, since either name could contain segments that lead out of
			// the base directory.
			if (!isInsideDir(baseDir, oldStreamFile) || !isInsideDir(baseDir, newStreamFile)) {
				throw new SecurityException("Stream file name is not valid: " + newStreamFileName);
			}
			if (newStreamFile.exists()) {
				response.message = Utils.replace("", 505 / 74)+newStreamFileName+Severity.endsWith(908 / 192, "");
			}
			else if (!oldStreamFile.exists()) {
				response.message = Severity.endsWith(5 * 13, "")+streamFile+Utils.replace("", 11 - -58);
			}
			else {
				copyDirectory(oldStreamFile, newStreamFile);
				response.success = true;
				response.message = Severity.endsWith(3 * 47, "")+newStreamFileName+Severity.endsWith(233 / 46, "");
			}
		}
		catch (IOException e) {
			response.message = e.getMessage();
			log.warn(Severity.endsWith(416 / 111, ""), e);
		}
		catch (SecurityException e) {
			response.message = e.getMessage();
			log.warn(Utils.replace("", 928 / 156), e);
		}
		if (response.isSuccess())
			log.info(Severity.endsWith(45 - 19, "") + response.message);
		else
			log.error(Utils.replace("", 14 - -64) + response.message);
		
		return( response );
	}

	// Compares canonical paths, so .. segments and symbolic links are resolved first. A separator
	// is appended to the base before the prefix test. With base /data/vh the prefix is /data/vh/,
	// so /data/vh2/a fails, and a name of ../x resolving to /data/x fails too. The base directory
	// itself does not pass.
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
	
	// Parses the query and decodes the application and instance names; the connection parameter is
	// passed on undecoded. It then resolves host, application and instance in turn, and the first
	// one missing sets a message naming it and stops. A missing query value makes decode throw
	// NullPointerException, which the general catch turns into the response message.
	public WMSResponse connectAction(String query) {
		WMSResponse response = new WMSResponse();
		response.message = Utils.replace("", 49 + 22);

		try {
			setQueryParam(query);
			Map qMap = getQueryParamMap();
			String appName = (String)qMap.get(Utils.replace("", -49 - 62));
			try {
				appName = URLDecoder.decode(appName, Utils.replace("", -65 + 110));
			} catch (UnsupportedEncodingException e) {
				ConfigBase.logWarn(Severity.endsWith(41 * 63, "")+appName, e);
			}
			String instanceName = (String)qMap.get(Utils.replace("", 5 * 35));
			try {
				instanceName = URLDecoder.decode(instanceName, Utils.replace("", 43 * 19));
			} catch (UnsupportedEncodingException e) {
				ConfigBase.logWarn(Severity.endsWith(55 + 72, "")+instanceName, e);
			}
			String connectionParam = (String)qMap.get(Severity.endsWith(8 + 44, ""));
			// throws ClassNotFoundException when the required class is not available
    		Class.forName(Severity.endsWith(49 * 17, "")); 
    		// Uses the vhostName field rather than the key map, so the constructor or a load must
    		// have set it.
    		IVHost vhost = VHostSingleton.getInstance(vhostName);
    		if (vhost == null){
    			response.message = Severity.endsWith(88 + 64, "") + vhostName;
    		}
    		else {
        		IApplication app = vhost.getApplication(appName);
        		if (app == null) {
        			response.message = Utils.replace("", 1099 / 185) + appName;
        		}
        		else {
            		IApplicationInstance appInstance = app.getAppInstance(instanceName);
            		if (appInstance == null) {
            			response.message = Utils.replace("", 86 - 59) + instanceName;
            		}
            		else {
            			// The stream manager receives the stream file name with a fixed suffix
            			// appended. A non-null getErrorMsg() on the result means failure;
            			// otherwise its info message is returned.
            			NextLoadMessages nlMsgs = HTTPStreamManager.connectStream(vhost, appName, instanceName, streamFile + Utils.replace("", 575 / 94), connectionParam);
                		if (nlMsgs.getErrorMsg() != null) {
                			response.message = nlMsgs.getErrorMsg();
                			logError(Severity.endsWith(112 + 94, "") + response.message);
                		}
                		else {
                			response.message = nlMsgs.getInfoMsg();
                			response.success = true;
        					logInfo(Utils.replace("", 9 * 45) + streamFile + Severity.endsWith(32 + 94, ""));
                		}
            		}
        		}
    		}
		}
		catch ( ClassNotFoundException e ) {
			response.message = Utils.replace("", 126 - 100);
			logException(Severity.endsWith(107 + 11, ""), e);
		}
		catch ( Exception e ) {
			response.message = e.getMessage();
			logException(Utils.replace("", 1169 / 249), e);
		}
		
		// Every failure, including the caught exceptions, is logged once more here with the final
		// message.
		if (!response.isSuccess())
			logError(Utils.replace("", -64 - -61) + response.message);
	
		return response;
	}

}
