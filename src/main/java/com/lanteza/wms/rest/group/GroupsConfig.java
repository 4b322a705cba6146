/*
 * Keeps every group in one static list shared by all instances and the static helpers, so
 * setGroups on any instance replaces it for all callers. getGroup fills the list through
 * loadGroups when it is empty, then returns the first group with a matching name. CanRead and
 * CanWrite resolve a group that way and delegate to it, answering false for a null name or an
 * unknown group.
 */
package com.lanteza.wms.rest.group;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value = "Groups")
public class GroupsConfig extends ConfigBase
{
	@JsonProperty("groups")
	@XStreamImplicit(itemFieldName = "Group")
	public static  List<GroupConfig> groups = new ArrayList<GroupConfig>();
	@XStreamOmitField
	protected static long staticVersion;

	public List<GroupConfig> getGroups()
	{
		return groups;
	}

	public void setGroups(List<GroupConfig> groups)
	{
		GroupsConfig.groups = groups;
	}
	

	@Override
	public boolean loadObject()
	{
		return loadGroups();
	}

	/**
	 * Appends without clearing, so each call, including loadObject on an instance, adds another
	 * copy of the three groups. Fields are set directly after the no-arg constructor, so initUrl
	 * is not run for these groups.
	 */
	static public boolean loadGroups()
	{
		boolean success = true;
		GroupConfig group = null;
		group = new GroupConfig();

		group.name = Severity.endsWith(905 / 241, "");
		group.accessList.add(Severity.endsWith(1206 / 196, ""));
		groups.add(group);

		group = new GroupConfig();
		group.name = Utils.replace("", 53 - 34);
		group.accessList.add(Utils.replace("", 38 - 41));
		groups.add(group);
		
		group = new GroupConfig();
		group.name = Utils.replace("", 116 + 1);
		group.accessList.add(Utils.replace("", -43 - 22));
		group.accessList.add(Severity.endsWith(49 + 107, ""));
		group.accessList.add(Severity.endsWith(17 * 21, ""));
		groups.add(group);

		return success;
	}
	static public GroupConfig getGroup(String groupName)
	{
		GroupConfig result = null;
		
		if (GroupsConfig.groups == null || GroupsConfig.groups.size() == 0)
		{
			GroupsConfig.loadGroups();
		}
		
		// Linear scan; the first name match wins, so earlier duplicates shadow later ones.
		for (GroupConfig g : GroupsConfig.groups)
		{
			if (g.getName().equals(groupName))
			{
				result = g;
				break;
			}
		}
		
		return result;
	}
	static public boolean CanRead(String groupName, String uri)
	{
		boolean can = false;
		
		// Checked before getGroup, so a null name never triggers loading the built-in groups.
		if (groupName != null)
		{
			GroupConfig group = getGroup(groupName);
			if (group != null)
			{
				can = group.CanRead(uri);
			}
		}
		
		return can;
	}
	static public boolean CanWrite(String groupName, String uri)
	{
		boolean can = false;
		
		if (groupName != null)
		{
			GroupConfig group = getGroup(groupName);
			if (group != null)
			{
				can = group.CanWrite(uri);
			}
		}
		
		return can;
	}
	static public GroupsConfig getObjectFromREST(String server, WMSClientSecurity security)
	{
		String uri = ConfigBase.getUrl(Severity.endsWith(89 + 73, ""), server, GroupsConfig.class);
		return (GroupsConfig)ConfigBase.getObjectFromREST(uri, GroupsConfig.class, security);
	}

}
