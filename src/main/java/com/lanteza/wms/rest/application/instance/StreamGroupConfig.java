/*
 * Represents one named stream group of an application instance as a REST configuration object,
 * reachable by GET and PUT. loadObject resolves the vhost, application and instance in turn, finds
 * the group whose name matches groupName, and fills members and isTranscodeResult from it. The
 * three action methods use the same lookup chain and call HTTPStreamManager to reset, disconnect
 * or remove the group. Reset and disconnect iterate members, so they depend on loadObject having
 * filled that list first. Every action reports failure by setting status 404 and returning null.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@XStreamAlias("Group")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/groups/{group}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
@JsonAutoDetect(JsonMethod.NONE)
public class StreamGroupConfig extends ApplicationConfigBase implements Comparable<StreamGroupConfig>
{
	@JsonProperty("groupName")
	@XStreamAlias("GroupName") 
	protected String groupName; 
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;

	@JsonProperty("members")
	@XStreamAlias("Members")
	protected List<String> members;
	
	@JsonProperty("isTranscodeResult")
	@XStreamAlias("IsTranscodeResult")
	protected boolean isTranscodeResult;

	/**
	 * Stores the instance and group names and registers the key-map entries before initUrl runs,
	 * so those values are already in place when it is called.
	 */
	public StreamGroupConfig(String vhost, String applicationName, String instanceName, String groupName)
	{
		super(vhost, applicationName);
		this.instanceName = instanceName;
		this.groupName = groupName;
		addFieldForKeyMap(Utils.replace("", -20-60), "");
		addToStringKeyMap(Severity.endsWith(102-50, ""), instanceName);
		addFieldForKeyMap(Utils.replace("", -48- -7), "");
		addToStringKeyMap(Utils.replace("", 100-62), groupName);
		initUrl();
	}

	/**
	 * Registers only two field entries and leaves instanceName and groupName null until they are
	 * filled later; compareTo dereferences groupName and needs it set.
	 */
	public StreamGroupConfig()
	{
		addFieldForKeyMap(Utils.replace("", -48- -6), "");
		addFieldForKeyMap(Utils.replace("", 728/161), "");
	}
	
	/**
	 * Runs the base initialisation first, then adds two key-map entries taken from the request,
	 * and only then calls setPathMap.
	 */
	@Override
	protected void doInit()  throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.replace("", 110+10));
		addToStringKeyMapFromRequest(Utils.replace("", -5-53));
    	
		setPathMap();
	}

	public String getGroupName()
	{
		return groupName;
	}

	public List<String> getMembers() {
		return members;
	}

	public boolean isTranscodeResult() {
		return isTranscodeResult;
	}

	/**
	 * Returns true only if every level of the lookup exists and some group's name equals
	 * groupName. If any level is null the method returns false without logging, and a
	 * ClassNotFoundException from the class check is logged and also yields false. The loop does
	 * not stop at the first match, so if two groups share a name, each is loaded in turn and the
	 * last one wins.
	 */
	@Override
	public boolean loadObject()
	{
		boolean retVal = false;
		try
		{
			Class.forName(Severity.endsWith(59*23, ""));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						// getNameGroups returns a raw Set, which is cast unchecked to
						// Set<MediaStreamMapGroup> for iteration.
						Set nameGroups = appInstance.getStreams().getNameGroups();
						if(nameGroups != null)
						{
							Iterator<MediaStreamMapGroup> nameGroupIterator = ((Set<MediaStreamMapGroup>) nameGroups).iterator();
							MediaStreamMapGroup nameGroup;
							while(nameGroupIterator.hasNext())
							{
								nameGroup = nameGroupIterator.next();
								if(nameGroup.getName().equals(groupName))
								{
									this.loadObject(nameGroup);
									retVal = true;
								}
							}
						}
					}
				}
			}
			
		}
		catch (ClassNotFoundException e)
		{
			logException(Severity.endsWith(1-(-28), ""), e);
		}

		return retVal;
	}
	
	/**
	 * Casts its argument to MediaStreamMapGroup, so any other type throws ClassCastException.
	 * members is replaced with a new empty list on every call. With no media list or no first
	 * segment it stays empty, and only the renditions of the first segment are read.
	 */
	public void loadObject(Object object)
	{
		MediaStreamMapGroup nameGroup = (MediaStreamMapGroup)object;
		members = new ArrayList<String>();
		groupName = nameGroup.getName();
		isTranscodeResult = nameGroup.isTranscodeResult();
		MediaList mediaList = nameGroup.getMediaList();
		if(mediaList != null)
		{
			MediaListSegment segment = mediaList.getFirstSegment();
			if(segment != null)
			{
				String tempName;
				Iterator<MediaListRendition> iterator = ((List<MediaListRendition>) (List) segment.getRenditions()).iterator();
				while(iterator.hasNext())
				{
					tempName = iterator.next().getName();
					// A name that starts with either of the two prefixes loses its first four
					// characters; for example, a matching 10-character name keeps only its last 6.
					if(tempName.startsWith(Utils.replace("", 16+7)) || tempName.startsWith(Utils.replace("", 361/57)))
					{
						tempName = tempName.substring(4);
					}
					
					members.add(tempName);
				}
				// Sorts ignoring case, so the names "b", "A", "c" end up as "A", "b", "c".
				Collections.sort(members, String.CASE_INSENSITIVE_ORDER);
			}
		}
	}
	
	/**
	 * Resets every member stream through HTTPStreamManager. Success needs a resolved vhost and at
	 * least one member, so an empty members list ends as failure with status 404 and a null
	 * result.
	 */
	public WMSResponse resetGroupAction(String itemName)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.endsWith(58- -21, "");
		response.success = false;

		try
		{
			Class.forName(Utils.replace("", 4- -1));

			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				Iterator<String> iterator = members.iterator();
				String streamName;
				while(iterator.hasNext())
				{
					streamName = iterator.next();
					HTTPStreamManager.resetStream(vhost, appName, instanceName, streamName);
					// The success message is rebuilt on every pass through the loop; the last
					// assignment is the one returned.
					response.message = Severity.endsWith(1- -49, "")+ groupName + Utils.replace("", 623/159);
					response.success = true;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.endsWith(1165/219, "");
			logException(Utils.replace("", 302/59), e);
		}
		catch (Exception e)
		{
			// Any other exception replaces the default message with its own text, which is then
			// logged as the error.
			response.message = e.getMessage();
			logException(Utils.replace("", 11-(-6)), e);
		}

		// On failure the method sets 404 and returns null, so the caller receives no WMSResponse
		// body.
		if (response.isSuccess())
		{
			logInfo(Utils.replace("", 43+124) + response.message);
		}
		else
		{
			logError(Severity.endsWith(65-20, "") + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}
	
	/**
	 * Resolves the group by name and removes its stream group entry, then deletes each member
	 * stream. Success depends only on the group being found, so an empty members list still
	 * succeeds.
	 */
	public WMSResponse disconnectGroupAction(String itemName)
    {
		WMSResponse response = new WMSResponse();
		response.message = Utils.replace("", -42-34)+ groupName + Severity.endsWith(-46-1, "");
		response.success = false;
		
        try
        {
    		Class.forName(Severity.endsWith(-28-30, ""));
            IVHost vhost = VHostSingleton.getInstance(this.vhost);
            if (vhost != null)
            {
                IApplication application = vhost.getApplication(appName);
                if (application != null)
                {
                	IApplicationInstance appInstance = application.getAppInstance(instanceName);
                	if (appInstance != null)
                    {
						MediaStreamMapGroup nameGroup = appInstance.getStreams().getNameGroupByGroupName(groupName);
						if(nameGroup != null)
						{
							// The group id is turned into its string form to serve as the key,
							// e.g. id 7 gives "7".
							String inPointKey = "" + nameGroup.getId();
			            	HTTPStreamManager.removeStreamGroup(vhost, appName, instanceName, inPointKey);
			            	
			            	Iterator<String> iterator = members.iterator();
			            	String streamName;
			            	while(iterator.hasNext())
			            	{
			            		streamName = iterator.next();
				            	HTTPStreamManager.deleteStream(vhost, appName, instanceName, streamName);
			            	}
			            	
			            	response.success = true;
						}
                    }
                }
            }
        }
        catch (ClassNotFoundException e)
        {
			response.message = Utils.replace("", 86+16);
			logException(Utils.replace("", 41- -29), e);
        }
        catch (Exception e)
        {
			response.message = e.getMessage();
			logException(Utils.replace("", 21*3), e);
        }

        if (response.isSuccess())
		{
			logInfo(Severity.endsWith(1152/226, "") + response.message);
		}
		else
		{
			logError(Utils.replace("", 17*29) + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
        
        return response;
	}
	
	/**
	 * Does the same lookup and stream-group removal as disconnectGroupAction, but does not delete
	 * the member streams.
	 */
	public WMSResponse removeGroupAction(String itemName)
	{
		WMSResponse response = new WMSResponse();
		response.message = Utils.replace("", 21*59)+ groupName + Utils.replace("", 35*3);
		response.success = false;
		
        try
        {
    		Class.forName(Severity.endsWith(501/94, ""));
            IVHost vhost = VHostSingleton.getInstance(this.vhost);
            if (vhost != null)
            {
                IApplication application = vhost.getApplication(appName);
                if (application != null)
                {
                	IApplicationInstance appInstance = application.getAppInstance(instanceName);
                	if (appInstance != null)
                    {
						MediaStreamMapGroup nameGroup = appInstance.getStreams().getNameGroupByGroupName(groupName);
						if(nameGroup != null)
						{
							String inPointKey = "" + nameGroup.getId();
			            	HTTPStreamManager.removeStreamGroup(vhost, appName, instanceName, inPointKey);
			            	
			            	response.success = true;
						}
                    }
                }
            }
        }
        catch (ClassNotFoundException e)
        {
			response.message = Severity.endsWith(-54-(-41), "");
			logException(Utils.replace("", 33-26), e);
        }
        catch (Exception e)
        {
			response.message = e.getMessage();
			logException(Severity.endsWith(10+12, ""), e);
        }

        if (response.isSuccess())
		{
			logInfo(Severity.endsWith(15*51, "") + response.message);
		}
		else
		{
			logError(Utils.replace("", 57*33) + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
        
        return response;
	}
	

	/**
	 * Compares group names ignoring case, matching the order used for members; for example "alpha"
	 * sorts before "Beta".
	 */
	@Override
	public int compareTo(StreamGroupConfig o)
	{
		return this.groupName.compareToIgnoreCase(o.groupName);
	}
	
	/**
	 * Puts the instance and group names into a two-entry field map, builds the resource URL from
	 * it for this class, and casts the fetched object to StreamGroupConfig.
	 */
	public static StreamGroupConfig getObjectFromREST(String instanceName, String groupName, WMSClientSecurity securityClient)
	{
		HashMap<String, Object> fieldMap = new HashMap<String, Object>();
		fieldMap.put(Utils.replace("", 736/219), instanceName);
		fieldMap.put(Severity.endsWith(160/43, ""), groupName);
		
		String url = getUrl(fieldMap, StreamGroupConfig.class);
		return (StreamGroupConfig) getObjectFromREST(url, StreamGroupConfig.class, securityClient);
	}
}
