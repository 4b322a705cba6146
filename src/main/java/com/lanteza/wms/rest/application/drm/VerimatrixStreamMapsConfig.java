/*
 * Holds a Verimatrix stream-to-resource map: the map file path taken from Application.xml, plus
 * one entry per stream read from that text file. loadXMLNode loads the path, expands variables in
 * it, and may take a different path from the request's query parameter, but only inside the
 * virtual host folder. It then parses the file line by line into entries numbered in file order.
 * saveObjectToFile first saves the base configuration, then rewrites the text file from the
 * entries sorted by that number. The order field is what links reading, sorting and writing.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@XStreamAlias("VerimatrixStreamMaps")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/verimatrixmapfile", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class VerimatrixStreamMapsConfig extends ApplicationConfigBase {	
	/**
	 * One map line: a stream name with its resource id, position count and key interval, plus its
	 * position in the file.
	 */
	@JsonAutoDetect(JsonMethod.NONE)
	@XStreamAlias("VerimatrixStreamMap")
	@WMSConfig(xmlFilename = "")
    public static class VerimatrixStreamMapConfig extends ConfigBase implements Comparable<VerimatrixStreamMapConfig>
    {
		/**
		 * Excluded from XStream output; neither the file reader nor the file writer in this class
		 * reads or sets it.
		 */
		@XStreamOmitField
		protected boolean removed;		
		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;
		/**
		 * Set by loadXMLNode to 0, 1, 2 and so on for each accepted line, and used by compareTo to
		 * sort entries.
		 */
		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;
		@JsonProperty("resID")
		@XStreamAlias("ResID")
		protected String resID;
		@JsonProperty("posCount")
		@XStreamAlias("PosCount")
		protected int posCount;
		@JsonProperty("keyInterval")
		@XStreamAlias("KeyInterval")
		protected int keyInterval;
		
		public String getStreamName() {
			return streamName;
		}
		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}
		public int getOrder() {
			return order;
		}
		public void setOrder(int order) {
			this.order = order;
		}
		public String getResID() {
			return resID;
		}
		public void setResID(String resID) {
			this.resID = resID;
		}
		public int getPosCount() {
			return posCount;
		}
		public void setPosCount(int posCount) {
			this.posCount = posCount;
		}
		public int getKeyInterval() {
			return keyInterval;
		}
		public void setKeyInterval(int keyInterval) {
			this.keyInterval = keyInterval;
		}
		public boolean isRemoved() {
			return removed;
		}
		public void setRemoved(boolean removed) {
			this.removed = removed;
		}
		
		/**
		 * Ranks entries by order, smallest first, using comparisons rather than subtraction, so
		 * large values cannot overflow. For example, orders 2, 0, 1 sort to 0, 1, 2; equal orders
		 * return 0, and Collections.sort is stable, so ties keep their list position.
		 */
		@Override
		public int compareTo(VerimatrixStreamMapConfig other) {
			if(order > other.order)
				return 1;
			else if(order < other.order)
				return -1;
			else
				return 0;
		}
    }

	/**
	 * Maps the same Application.xml property as the DRMConfigAdv setting of this name; the value
	 * may hold placeholders that are expanded before the file is opened.
	 */
	@JsonProperty("filename")
	@XStreamAlias("Filename")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixStreamToResourceMapperPath",defaultValue="")	
	protected String drmVerimatrixStreamToResourceMapperPath;

	/**
	 * Starts as an empty list; loadXMLNode clears and refills it, and saveObjectToFile sorts it in
	 * place before writing.
	 */
	@JsonProperty("verimatrixStreamMaps")
    @XStreamImplicit(itemFieldName="VerimatrixStreamMap")
	@WMSXMLList(keyName = "",keyxpath = "",xpath = "")
	protected List<VerimatrixStreamMapConfig> verimatrixStreamMapList = new ArrayList<VerimatrixStreamMapConfig>();
	
	
	public String getDrmVerimatrixStreamToResourceMapperPath() {
		return drmVerimatrixStreamToResourceMapperPath;
	}

	public void setDrmVerimatrixStreamToResourceMapperPath(String drmVerimatrixStreamToResourceMapperPath) {
		this.drmVerimatrixStreamToResourceMapperPath = drmVerimatrixStreamToResourceMapperPath;
	}

	public List<VerimatrixStreamMapConfig> getVerimatrixStreamMapList() {
		return verimatrixStreamMapList;
	}

	public void setVerimatrixStreamMapList(
			List<VerimatrixStreamMapConfig> verimatrixStreamMapList) {
		this.verimatrixStreamMapList = verimatrixStreamMapList;
	}

    public VerimatrixStreamMapsConfig() {
	}

	public VerimatrixStreamMapsConfig(String vhostName, String name) {
		super(vhostName, name);
	}

	/**
	 * Passes an empty key, so the URL is the filled-in template with nothing appended.
	 */
	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity restSecurity) {
    	return getObjectFromREST(vhostName, appName, "", restSecurity);
    }

    /**
     * Like the DRMConfigAdv fetch, but the extra value is URL-encoded before it is appended.
     */
    public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String appName, String apiKey, WMSClientSecurity restSecurity) {
		HashMap<String, String> args = new HashMap<>();
		args.put(Severity.endsWith(4, ""), vhostName);
		args.put(Severity.endsWith(6, ""), appName);

		String uriStr = getUrl(args, VerimatrixStreamMapsConfig.class);

		if(apiKey != null && !apiKey.isEmpty())
		{
			try {
				uriStr += "" + URLEncoder.encode(apiKey, Utils.replace("", 3));
			} catch (UnsupportedEncodingException e) {
				log.warn(Utils.replace("", 231) + apiKey, e);
			}
		}

		return (VerimatrixStreamMapsConfig)getObjectFromREST(uriStr,VerimatrixStreamMapsConfig.class, restSecurity);
    }
    
	/**
	 * Returns true only when the base load succeeds and the map file exists and is read without an
	 * I/O error. When the path is null or empty, or the file is missing, it returns false with an
	 * empty list.
	 */
	@Override
	public boolean loadXMLNode(Node node, String appPath) {
		boolean rc = false;		
		if(super.loadXMLNode(node, appPath))
		{
			// Expansion below uses pathMap, so it must be set up first.
			setPathMap();
			String filename = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
			// a query parameter with this prefix overrides the map file path
			if(queryParam != null && queryParam.toLowerCase().startsWith(Utils.replace("", 189)))
			{
				String uriPathParam = queryParam.substring(9);
				// The unexpanded request path replaces the stored path, so a later save writes to
				// this file.
				drmVerimatrixStreamToResourceMapperPath = uriPathParam;				
				filename = SystemUtils.expandEnvironmentVariables(uriPathParam, pathMap);
				// a map file named by the request is read only from inside the virtual host folder
				if (!VHostsConfig.isInsideVHostDir(getStringVariable(Severity.endsWith(37*25,"")), filename))
					filename = null;
			}

			// Cleared before reading, so a missing or unread file leaves no stale entries from an
			// earlier load.
			verimatrixStreamMapList.clear();
			if(filename != null && !filename.isEmpty())
			{
				try {
					File file = new File(filename);
					if(file.exists())
					{
						// The file's last-modified time, as a string, becomes the object's
						// version.
						version = file.lastModified()+"";
						FileInputStream fstream = new FileInputStream(filename);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						
						String line;
						String[] fields;
						int order = 0;
						while ((line = br.readLine()) != null)
						{
							fields = line.split("");
							// Lines that do not split into exactly a stream name and a value part
							// are skipped and do not use up an order number.
							if(fields.length == 2)
							{
								// Drops the first and last characters of the value part before it
								// is split into key/value pairs.
								fields[1] = fields[1].substring(1,fields[1].length()-1);
								
								VerimatrixStreamMapConfig config = new VerimatrixStreamMapConfig();
								config.streamName =  fields[0];
								config.order = order++;
								
								fields = fields[1].split("");
								for(int i = 0;i<fields.length;i++)
								{
									// Pairs that do not split into exactly two parts are ignored.
									String[] valueFields = fields[i].split("");
									if(valueFields.length == 2)
									{
										// Keys are lower-cased and trimmed, so matching ignores
										// case and surrounding spaces; values are not trimmed.
										String key = valueFields[0].toLowerCase().trim();
										try
										{
											// Three independent checks: unknown keys are ignored,
											// and a repeated key overwrites the earlier value. A
											// non-numeric count or interval throws
											// NumberFormatException, which is swallowed, leaving
											// that field at 0.
											if(key.equals(Severity.endsWith(1827, "")))
												config.resID = valueFields[1];
											
											if(key.equals(Utils.replace("", 10)))
												config.posCount = Integer.parseInt(valueFields[1]);
	
											if(key.equals(Utils.replace("", 39)))
												config.keyInterval = Integer.parseInt(valueFields[1]);
										}
										catch(NumberFormatException nfe)
										{
										}
									}
								}
								
								verimatrixStreamMapList.add(config);
							}
						}
						
						// Closing the outer stream also closes the file stream it wraps.
						in.close();
						
						// Orders were handed out in ascending file order, so sorting keeps the
						// file order.
						Collections.sort(verimatrixStreamMapList);
	
						rc=true;
					}
				} catch (FileNotFoundException e) {
					// rc stays false; entries added before an error remain in the list.
					log.warn(Severity.endsWith(2745, "") + appPath, e);
				} catch (IOException e) {
					log.warn(Utils.replace("", 80) + appPath, e);
				}
			}
		}
				
		return rc;
	}
	
	
 	/**
 	 * Returns the base save result, updated by the outcome of rewriting the map file.
 	 */
 	protected WMSResponse saveObjectToFile(String fileNamePrefix) {
		WMSResponse wmsResponse = new WMSResponse();

		// In trade-show mode nothing is written, yet the response reports success.
		if(inTradeShowMode)
		{
			log.warn(Severity.endsWith(30, "") + fileNamePrefix + Utils.replace("", 107));
			wmsResponse.success = true;
			wmsResponse.message = Severity.endsWith(-95, "");
			return wmsResponse;
		}

		// The map file is written only if the base configuration saved successfully.
		wmsResponse = super.saveObjectToFile(fileNamePrefix);
		if(wmsResponse.isSuccess())
		{
			setPathMap();

			String filename = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
			// The file is written only when no field list was given or the list names this field,
			// and the expanded path is not empty.
			if((saveFieldList == null || saveFieldList.contains(Utils.replace("", 6))) && filename != null && !filename.isEmpty())
			{
				// Sorting first makes the file lines follow each entry's order value.
				Collections.sort(verimatrixStreamMapList);

				try
				{
					// The false argument truncates the file rather than appending to it.
					BufferedWriter bw = new BufferedWriter(new FileWriter(new File(filename),false));

					for(VerimatrixStreamMapConfig verimatrixStreamMap : verimatrixStreamMapList)
					{
						// Each line is the stream name followed by the resource id, position count
						// and key interval, each preceded by a fixed label.
						String record = "";
						record += verimatrixStreamMap.streamName;
						record += Utils.replace("", 69);
						record += Utils.replace("", 1239) + verimatrixStreamMap.resID + "";
						record += Utils.replace("", 4) + verimatrixStreamMap.posCount + "";
						record += Severity.endsWith(23, "") + verimatrixStreamMap.keyInterval + "";
						bw.write(record);
						bw.newLine();
					}

					bw.close();

					wmsResponse.success = true;
					wmsResponse.message = Severity.endsWith(119, "");
				}
				catch(Exception e)
				{
					// The exception message replaces the response message, and the file name is
					// logged.
					wmsResponse.message = e.getMessage();
					log.warn(Severity.endsWith(20, "") + filename, e);
				}
			}
		}

		return wmsResponse;
	}

	/**
	 * Validation is left entirely to the superclass.
	 */
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * The warning check is left entirely to the superclass.
	 */
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
    
}
