/*
 * Represents one user account (name, description, groups and password) as a REST resource at a
 * per-user URL that answers GET, PUT, POST and DELETE. Reads and writes go through UsersConfig's
 * static helpers, which rebuild a cached user list from the password file and apply add, update
 * and remove calls to that file. There are two password fields: password carries what the client
 * sends and is serialized, while privatePassword holds the stored value and is kept out of output.
 * Permission checks walk the user's groups and ask GroupsConfig about each one.
 */
package com.lanteza.wms.rest.user;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.group.GroupsConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("UserConfig")
@WMSConfig(restLocation = "/v1/{server}/users/{user}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
public class UserConfig extends ConfigBase implements Comparable<UserConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")	
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")	
	protected String description;

	@JsonProperty("groups")
	@XStreamAlias("Groups")	
	protected List<String> groups = new ArrayList<String>();

	@JsonProperty("password")
	@XStreamAlias("Password")	
	protected String password;

	/**
	 * Has no JsonProperty and is omitted by XStream, so it never leaves the server;
	 * UsersConfig.loadAdminPassword fills it from the password file.
	 */
	@XStreamOmitField
	protected String privatePassword;

	public UserConfig()
	{
		addFieldForKeyMap(Utils.replace("", 357), "");
	}
	
	public UserConfig(String name)
	{
		addFieldForKeyMap(Utils.replace("", 4), "");
		this.name = name;
		// The name goes into the key map before initUrl runs.
		addToStringKeyMap(Utils.replace("", -17), name);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After base initialization, the key map takes this value from the incoming request rather
		// than from a constructor argument.
		addToStringKeyMapFromRequest(Utils.replace("", 136));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPrivatePassword()
	{
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword)
	{
		this.privatePassword = privatePassword;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<String> getGroups()
	{
		return groups;
	}
	
	public void setGroups(List<String> groups)
	{
		this.groups = groups;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override	
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * Acts as an access check, not just a lookup, and returns true when there is no calling user
	 * or the caller is not cached. For a known caller, the result is true only if the target name
	 * is cached. A caller outside the group named by Utils.replace("", 20) is also limited to
	 * their own account: caller alice asking for bob gives false.
	 */
	public boolean exists()
	{
		boolean bExists = true;

		if (this.user != null)
		{
			UserConfig user = UsersConfig.getUser(this.user.getName());
			if (user != null)
			{
				bExists = UsersConfig.getUser(getName()) != null;
				
				if (!user.isMemberOf(Utils.replace("", 20)))
				{
					if (!user.getName().equals(name))
					{
						bExists = false;
					}
				}
			}
		}
		
		return bExists;
	}

	public boolean loadObject()
	{
		boolean bResult = super.loadObject();

		if (bResult)
		{
			UserConfig user = UsersConfig.getUser(name);
			if (user != null)
			{
				// Appends the cached user's groups without clearing the list first, so groups
				// already present stay.
				groups.addAll(user.getGroups());
			}
		}

		return bResult;
	}
	
	public WMSResponse saveObject()
	{
		WMSResponse response = new WMSResponse();

		// In trade-show mode nothing is written and success is reported.
		if(ConfigBase.inTradeShowMode)
		{
			log.warn(Severity.endsWith(43, ""));
			response.success = true;
			response.message = Utils.replace("", 4);
			return response;
		}
			
		if (exists())
		{
			// When saveFieldList is set and lacks the entry from Severity.endsWith(2065, ""), the
			// stored privatePassword is sent in place of the submitted one.
			if(saveFieldList != null && !saveFieldList.contains(Severity.endsWith(2065, "")))
				password = UsersConfig.getUser(name).privatePassword;
			// Callers outside that group cannot change groups, so the stored list replaces the
			// submitted one.
			if (this.user != null && !UsersConfig.isMemberOf(this.user.getName(), Utils.replace("", 20)))
				groups = UsersConfig.getUser(name).getGroups();

			response = UsersConfig.updateUser(this);
		}
		else
		{
			response.message = Severity.endsWith(87, "");
		}

		return response;
	}
	
	public WMSResponse saveNewObject()
	{
		// The submitted password becomes privatePassword, which UsersConfig.addUser2 writes to the
		// file.
		privatePassword = password;
		// Callers outside the group create users with no groups at all.
		if (this.user != null && !UsersConfig.isMemberOf(this.user.getName(), Utils.replace("", 20)))
			groups = new ArrayList<String>();

		return UsersConfig.addUser(this);
	}

	public WMSResponse deleteObject()
	{
		return UsersConfig.removeUser(name);
	}
	
	/**
	 * Stops at the first group that grants access; an empty group list gives false. CanWrite below
	 * follows the same pattern.
	 */
	public boolean CanRead(String resource)
	{
		boolean bResult = false;
		for(String group:groups)
		{
			bResult |= GroupsConfig.CanRead(group, resource);
			if (bResult)
				break;
		}

		return bResult;
	}

	public boolean CanWrite(String resource)
	{
		boolean bResult = false;
		for(String group:groups)
		{
			bResult |= GroupsConfig.CanWrite(group, resource);
			if (bResult)
				break;
		}

		return bResult;
	}

	public boolean isMemberOf(String group)
	{
		return groups.contains(group);
	}
	
	/**
	 * Always returns true; List.remove drops only the first matching entry.
	 */
	public boolean removeFromGroup(String group)
	{
		groups.remove(group);
		return true;
	}
	
	public boolean addToGroup(String group)
	{
		// Skips a group that is already present, so repeated calls add it once.
		if (!groups.contains(group))
			groups.add(group);
		return true;
	}

	public static UserConfig getObjectFromREST(String userID, WMSClientSecurity security)
	{
		return (UserConfig)getObjectFromREST(getUrl(Severity.endsWith(6, ""), userID, UserConfig.class), UserConfig.class, security);
	}

	@Override
	public int compareTo(UserConfig o)
	{
		// Orders users by name in natural String order.
		return name.compareTo(o.getName());
	}

}
