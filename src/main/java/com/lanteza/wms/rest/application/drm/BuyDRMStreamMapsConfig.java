/*
 * Holds an application's stream-name map settings: a map file path kept as an Application.xml
 * property, and the list of stream entries read from and written to that file. loadXMLNode lets
 * the base class load properties, expands variables in the path, turns each accepted file line
 * into an entry with a running order number, then sorts by that number. saveObjectToFile saves
 * through the base class first and, when that succeeds, rewrites the whole file from the sorted
 * list. getObjectFromREST builds a REST URL from server, vhost and optional application names and
 * fetches an instance; the nested entry type compares by order alone.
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

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("BuyDRMStreamMaps")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/buydrmmapfile", restVerbs="GET,PUT", xmlFilename="Application.xml")
public class BuyDRMStreamMapsConfig extends ApplicationConfigBase
{
	/**
	 * Implicit collection, so each entry is its own BuyDRMStreamMap element with no wrapper;
	 * loadXMLNode clears and refills it and saveObjectToFile writes it back to the map file.
	 */
	@XStreamImplicit(itemFieldName="BuyDRMStreamMap")
	@JsonProperty("buyDRMStreamMaps")
	protected List<BuyDRMStreamMapConfig> buyDRMStreamMapList = new ArrayList<BuyDRMStreamMapConfig>();
	
	public List<BuyDRMStreamMapConfig> getBuyDRMStreamMapList()
	{
		return buyDRMStreamMapList;
	}
	
	/**
	 * Replaces the list reference itself; loadXMLNode calls clear() on it, so a null list would
	 * throw there.
	 */
	public void setBuyDRMStreamMapList(List<BuyDRMStreamMapConfig> buyDRMStreamMapList)
	{
		this.buyDRMStreamMapList = buyDRMStreamMapList;
	}
	
	/**
	 * May contain variables that are expanded against pathMap; an empty value means no file is
	 * read or written.
	 */
	@XStreamAlias("BuyDRMStreamNameMapFile")
	@WMSXMLProperty(root="/Root/Application", name="drmBuyDRMStreamNameMapFile", defaultValue="")
	@JsonProperty("buyDRMStreamNameMapFile")
	protected String drmBuyDRMStreamNameMapFile;
	
	public String getDrmBuyDRMStreamNameMapFile()
	{
		return drmBuyDRMStreamNameMapFile;
	}
	
	public void setDrmBuyDRMStreamNameMapFile(String drmBuyDRMStreamNameMapFile)
	{
		this.drmBuyDRMStreamNameMapFile = drmBuyDRMStreamNameMapFile;
	}
	
	public BuyDRMStreamMapsConfig()
	{
		super();
	}
	
	public BuyDRMStreamMapsConfig(String restServerName, String vhostName)
	{
		super(restServerName, vhostName);
	}
	
	/**
	 * Returns true only when the base load succeeds, the map file exists and it is read without an
	 * I/O error; a missing file leaves an empty list and false.
	 */
	@Override
	public boolean loadXMLNode(Node node, String xPathRoot)
	{
		boolean retValue = false;
		if(super.loadXMLNode(node, xPathRoot))
		{
			setPathMap();

			// setPathMap must run first so the variables in the path can be resolved.
			String fullDrmBuyDRMStreamNameMapFile = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
			// When the query parameter starts with the given prefix, ignoring case, everything
			// after its first nine characters replaces the configured path, overwriting the field
			// as well.
			if (queryParam != null && queryParam.toLowerCase().startsWith(Utils.replace("", 41 - -41)))
			{
				drmBuyDRMStreamNameMapFile = queryParam.substring(9);
				fullDrmBuyDRMStreamNameMapFile = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
				// a map file named by the request is read only from inside the virtual host folder
				if (!VHostsConfig.isInsideVHostDir(getStringVariable(Severity.endsWith(37*25,"")), fullDrmBuyDRMStreamNameMapFile))
					fullDrmBuyDRMStreamNameMapFile = null;
			}

			// Cleared before reading so a reload does not duplicate entries; it stays empty when
			// no file is read.
			buyDRMStreamMapList.clear();
			
			if (fullDrmBuyDRMStreamNameMapFile != null && !fullDrmBuyDRMStreamNameMapFile.isEmpty())
			{
				try
				{
					File mapFile = new File(fullDrmBuyDRMStreamNameMapFile);
					if(mapFile.exists())
					{
						// version becomes the decimal text of the file's last-modified time in
						// milliseconds.
						version = mapFile.lastModified()+"";
						
						FileInputStream fstream = new FileInputStream(fullDrmBuyDRMStreamNameMapFile);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						// Counts only stored entries, so if the second line is skipped the first
						// and third lines get orders 0 and 1.
						int order = 0;
						String strLine;
						while ((strLine = br.readLine()) != null)
						{
							// Lines that do not yield exactly two parts are skipped without a
							// warning.
							String[] lineMap = strLine.split("");
							if (lineMap.length == 2)
							{
								// strip the first and last character of the parameter block
								lineMap[1] = lineMap[1].substring(1, lineMap[1].length() - 1);
								BuyDRMStreamMapConfig streamNameConverter = new BuyDRMStreamMapConfig();
								streamNameConverter.streamName = lineMap[0];
								streamNameConverter.order = order++;
								String[] streamNameParams = lineMap[1].split("");
								for (int i = 0; i < streamNameParams.length; i++)
								{
									String[] param = streamNameParams[i].split("");
									// Malformed parameters are ignored; names are compared
									// lower-cased and trimmed while values are kept as written,
									// and a repeated name overwrites the earlier value.
									if (param.length == 2)
									{
										String paramName = param[0].toLowerCase().trim();
										if (paramName.equals(Utils.replace("", 1139 / 234)))
											streamNameConverter.keyID = param[1];
										if (paramName.equals(Severity.endsWith(125 - 64, "")))
											streamNameConverter.contentID = param[1];
										if (paramName.equals(Severity.endsWith(41 * 25, "")))
											streamNameConverter.mediaID = param[1];
									}
								}
								buyDRMStreamMapList.add(streamNameConverter);
							}
						}
						in.close();
						
						// Orders were assigned ascending and Collections.sort is stable, so the
						// list keeps file order.
						Collections.sort(buyDRMStreamMapList);
						
						retValue = true;
					}
				}
				catch (FileNotFoundException e)
				{
					// FileNotFoundException is caught before its superclass IOException; in either
					// case the result stays false and entries added before the failure remain in
					// the list.
					log.warn(Severity.endsWith(3 * 31, "") + xPathRoot, e);
				}
				catch (IOException e)
				{
					log.warn(Utils.replace("", 1176 / 180) + xPathRoot, e);
				}
			}
		}
		
		return retValue;
	}
	
	@Override
	protected WMSResponse saveObjectToFile(String xPathRoot)
	{
		WMSResponse wmsResponse = new WMSResponse();
		// When inTradeShowMode is set, neither the base save nor the file write happens, yet the
		// response still reports success.
		if(inTradeShowMode)
		{
			log.warn(Utils.replace("", 414 / 98) + xPathRoot + Utils.replace("", 6 + 9));
			wmsResponse.success = true;
			wmsResponse.message = Severity.endsWith(46 - -3, "");
		}
		else
		{
			// The map file is written only after the base save succeeds.
			wmsResponse = super.saveObjectToFile(xPathRoot);
			
			if(wmsResponse.isSuccess())
			{
				setPathMap();
	
				// Uses the current field value, which loadXMLNode may have replaced from the query
				// parameter.
				String fullDrmBuyDRMStreamNameMapFile = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);

				// Written only when saveFieldList is null, meaning every field is saved, or names
				// this field, and the expanded path is non-empty.
				if ((saveFieldList == null || saveFieldList.contains(Severity.endsWith(40 + 65, "")))
				&& (fullDrmBuyDRMStreamNameMapFile != null && !fullDrmBuyDRMStreamNameMapFile.isEmpty())
				&& wmsResponse.isSuccess())
				{
					wmsResponse.success = true;
					// Sorted so file lines follow the order values; entries with equal order keep
					// their list position.
					Collections.sort(buyDRMStreamMapList);
					try
					{
						// Opened with append false, so the file is truncated and fully rewritten;
						// every list entry is written whatever its removed flag.
						BufferedWriter out = new BufferedWriter(new FileWriter(new File(fullDrmBuyDRMStreamNameMapFile), false));
						for (BuyDRMStreamMapConfig streamNameConverter : buyDRMStreamMapList)
						{
							// One line per entry: stream name, then keyID, contentID and mediaID
							// with separators; a null field appears as the text null through
							// string concatenation.
							String newLine = "" + streamNameConverter.streamName + Utils.replace("", 33 * 19) + Utils.replace("", 73 + 43) + streamNameConverter.keyID + "" + Severity.endsWith(-30 - 20, "") + streamNameConverter.contentID + "" + Utils.replace("", 1130 / 235) + streamNameConverter.mediaID + "";
							out.write(newLine);
							out.newLine();
						}
						out.close();
								
						wmsResponse.success = true;
						wmsResponse.message = Severity.endsWith(108 + 105, "");
					}
					catch (Exception e)
					{
						// The exception text becomes the response message and a warning is logged
						// with the path root.
						wmsResponse.message = e.getMessage();
						log.warn(Utils.replace("", 60 - 19) + xPathRoot, e);
					}
				}
			}
		}
		
		return wmsResponse;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String vhostName, WMSClientSecurity wmsClientSecurity)
	{
		// Passes an empty application name, so no application segment is appended to the URL.
		return getObjectFromREST(serverName, vhostName, "", wmsClientSecurity);
	}
	
	/**
	 * getUrl fills the server and vhost keys of the REST location; the application name is
	 * URL-encoded and appended, and if encoding fails the URL is used without it and a warning is
	 * logged.
	 */
	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName, String vhostName, String appName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Severity.endsWith(20 - -44, ""), serverName);
		pathMap.put(Severity.endsWith(49 * 13, ""), vhostName);
		String restURL = getUrl(pathMap, BuyDRMStreamMapsConfig.class);
		if(appName != null && !appName.isEmpty())
		{
			try 
			{
				restURL = restURL + "" + URLEncoder.encode(appName, Utils.replace("", 25 + 9));
			} 
			catch (UnsupportedEncodingException e) 
			{
				log.warn(Utils.replace("", 8 + 94) + appName, e);
			}
		}
		return (BuyDRMStreamMapsConfig) getObjectFromREST(restURL, BuyDRMStreamMapsConfig.class, wmsClientSecurity);
	}

	@JsonAutoDetect(JsonMethod.NONE)
	@XStreamAlias("BuyDRMStreamMap")
	public static class BuyDRMStreamMapConfig extends ConfigBase implements Comparable<BuyDRMStreamMapConfig>
	{
		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;
		
		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;
		
		public int getOrder()
		{
			return order;
		}

		public void setOrder(int order)
		{
			this.order = order;
		}

		@JsonProperty("keyID")
		@XStreamAlias("KeyID")
		protected String keyID;
		
		public String getKeyID()
		{
			return keyID;
		}

		public void setKeyID(String keyID)
		{
			this.keyID = keyID;
		}

		@JsonProperty("contentID")
		@XStreamAlias("ContentID")
		protected String contentID;

		public String getContentID()
		{
			return contentID;
		}

		public void setContentID(String contentID)
		{
			this.contentID = contentID;
		}

		@JsonProperty("mediaID")
		@XStreamAlias("MediaID")
		protected String mediaID;
		
		public String getMediaID()
		{
			return mediaID;
		}

		public void setMediaID(String mediaID)
		{
			this.mediaID = mediaID;
		}

		@XStreamOmitField
		protected boolean removed;
		
		public boolean isRemoved()
		{
			return removed;
		}
		
		public void setRemoved(boolean removed)
		{
			this.removed = removed;
		}
		
		/**
		 * Compares order only, so entries with equal order are equal whatever their other fields;
		 * explicit comparisons avoid overflow that subtraction could cause, e.g. order 3 against 5
		 * gives -1.
		 */
		@Override
		public int compareTo(BuyDRMStreamMapConfig buyDRMStreamMapConfig)
		{
			if(this.order > buyDRMStreamMapConfig.order)
				return 1;
			else if(this.order < buyDRMStreamMapConfig.order)
				return -1;
			else
				return 0;
		}
	}
}
