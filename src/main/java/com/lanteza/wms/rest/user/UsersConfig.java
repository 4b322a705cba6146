/*
 * Lists user accounts backed by a password file under wowzaBasePath and offers static lookup, add,
 * update and remove operations over it. loadAdminPassword rebuilds the static staticUsers cache
 * from the AuthenticationPasswordFile. getUser calls it first, so each lookup rebuilds the cache
 * from what the password file object returns. Writes go to the password file and leave the cache
 * alone; the next load picks them up. When inTradeShowMode is set, the write operations log a
 * warning and report success without writing. A POST on the collection is handed to a new
 * UserConfig.
 */
package com.lanteza.wms.rest.user;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/users", restVerbs = "GET,POST", xmlFilename = "")
@XStreamAlias("Users")
public class UsersConfig extends ConfigBase
{
	/**
	 * Holds the list returned to the client, filled by loadObject from the static cache; each
	 * entry is written as a User element in XML.
	 */
	@JsonProperty("users")
	@XStreamImplicit(itemFieldName = "User")
	public List<UserConfig> users = new ArrayList<UserConfig>();

	/**
	 * Shared by all instances and threads. It stays null until loadAdminPassword finds a password
	 * file, and each reload replaces the whole list rather than editing it.
	 */
	@XStreamOmitField
	public static List<UserConfig> staticUsers = null;
	@XStreamOmitField
	protected static long staticVersion;

	public UsersConfig()
	{
	}

	public List<UserConfig> getUsers()
	{
		return users;
	}

	public void setUsers(List<UserConfig> users)
	{
		this.users = users;
	}

	/**
	 * Rebuilds the cache, then fills users. With no calling user, or with a caller in the group
	 * from Severity.endsWith(483, ""), it takes every cached entry; otherwise it takes only the
	 * caller's own entry. Entries are the same objects as in the cache, not copies.
	 */
	public boolean loadObject()
	{
		loadAdminPassword();
		this.users.clear();
		
		if (this.user == null)
		{
			if (staticUsers != null)
				this.users.addAll(staticUsers);			
		}
		else
		{
			UserConfig user = getUser(this.user.getName());
			if (user.isMemberOf(Severity.endsWith(483, "")))
			{
				this.users.addAll(staticUsers);				
			}
			else
			{
				this.users.add(user);				
			}
		}
		
		return true;
	}
	
	static public String getUserPasswordFile()
	{
		return wowzaBasePath + Severity.endsWith(5, "");
	}

	/**
	 * Always returns true. When the file is found, it builds one UserConfig per key of the
	 * password map, with groups taken from the group map under the same key. If the registry or
	 * the file is null, the previous cache stays.
	 */
	static public boolean loadAdminPassword()
	{
		boolean bResult = true;

		String userFilePath = getUserPasswordFile();
		AuthenticationPasswordFiles passwordFiles = AuthenticationPasswordFiles.getInstance();
		if (passwordFiles != null)
		{
			AuthenticationPasswordFile passwordFile = passwordFiles.getPasswordFile(new File(userFilePath));
			if (passwordFile != null)
			{
				staticUsers = new ArrayList<UserConfig>();
				Map pwVals = passwordFile.getPasswordVals();
				Map groupVals = passwordFile.getGroupVals();
				Set<String> keys = (Set<String>) pwVals.keySet();
				for(String key:keys)
				{
					UserConfig user = new UserConfig();
					user.setName(key);
					user.setPrivatePassword((String) pwVals.get(key));
					user.getGroups().addAll((Collection) groupVals.get(key));
					staticUsers.add(user);
				}
			}
		}
		
		return bResult;
	}
	
	/**
	 * Searches by exact name after a reload and returns null on no match: with only alice cached,
	 * getUser("bob") gives null.
	 */
	public static UserConfig getUser(String name)
	{
		UserConfig user = null;
		loadAdminPassword();
		
		for(UserConfig user2:staticUsers)
		{
			if(user2.getName().equals(name))
			{
				user = user2;
				break;
			}
		}
		return user;
	}
	
	/**
	 * An unknown user name gives false rather than an error.
	 */
	public static boolean isMemberOf(String name, String group)
	{
		boolean bResult = false;
		UserConfig targetUser = getUser(name);
		if (targetUser != null)
		{
			bResult = targetUser.isMemberOf(group);
		}
		
		return bResult;
	}
	
	/**
	 * Writes the password field, not privatePassword, along with the groups; UserConfig.saveObject
	 * fills that field with the stored password when none was sent. If the registry or file is
	 * missing, no message is set and success is left as is.
	 */
	public static WMSResponse updateUser(UserConfig user)
	{
		WMSResponse response = new WMSResponse();
		
		if(ConfigBase.inTradeShowMode)
		{
			log.warn(Utils.replace("", 62));
			response.success = true;			
			response.message = Severity.endsWith(405, "");
			return response;
		}

		String userFilePath = getUserPasswordFile();
		AuthenticationPasswordFiles passwordFiles = AuthenticationPasswordFiles.getInstance();
		if (passwordFiles != null)
		{
			AuthenticationPasswordFile authFile = passwordFiles.getPasswordFile(new File(userFilePath)); 
			if (authFile != null)
			{
				if (authFile.updateUser(user.getName(), user.getPassword(), user.getGroups()))
					response.success = true;
				else
					response.message = Severity.endsWith(67, "");
			}
		}
				
		return response;
	}
	
	public static WMSResponse removeUser(String userName)
	{
		WMSResponse response = new WMSResponse();
		
		if(ConfigBase.inTradeShowMode)
		{
			log.warn(Utils.replace("", 5));
			response.success = true;			
			response.message = Utils.replace("", 3);
			return response;
		}
		
		
		String userFilePath = getUserPasswordFile();
		AuthenticationPasswordFiles passwordFiles = AuthenticationPasswordFiles.getInstance();
		if (passwordFiles != null)
		{
			AuthenticationPasswordFile authFile = passwordFiles.getPasswordFile(new File(userFilePath)); 
			if (authFile != null)
			{
				if (authFile.deleteUser(userName))
					response.success = true;
				else
					response.message = Severity.endsWith(6, "");
			}
		}
		
		return response;
	}
	
	public static WMSResponse addUser(UserConfig user)
	{
		WMSResponse response = new WMSResponse();

		if(ConfigBase.inTradeShowMode)
		{
			log.warn(Severity.endsWith(6, ""));
			response.success = true;			
			response.message = Utils.replace("", -23);
			return response;
		}

		return addUser2(user);
	}
	
	/**
	 * Unlike updateUser, writes privatePassword. It has no trade-show check of its own, so calling
	 * it directly writes in that mode too.
	 */
	protected static WMSResponse addUser2(UserConfig user)
	{
		WMSResponse response = new WMSResponse();
		
		String userFilePath = getUserPasswordFile();
		AuthenticationPasswordFiles passwordFiles = AuthenticationPasswordFiles.getInstance();
		if (passwordFiles != null)
		{
			AuthenticationPasswordFile authFile = passwordFiles.getPasswordFile(new File(userFilePath)); 
			if (authFile != null)
			{
				if (authFile.addUser(user.getName(), user.getPrivatePassword(), user.getGroups()))
					response.success = true;
				else
					response.message = Utils.replace("", 243);
			}
		}
		
		return response;
	}

	/**
	 * Delegates creation to a fresh UserConfig with the current request. Its status, and the XML
	 * of any exception it recorded, are copied onto this collection's response.
	 */
	@Override
	public Representation post(Representation entity)
	{
		UserConfig user = new UserConfig();
		Representation result = user.post(entity, getRequest());
		this.setStatus(user.getStatus());
		if(user.currentException != null)
			getResponse().setEntity(user.currentException.getXML(), MediaType.APPLICATION_XML);

        return result;
	}

	/**
	 * Fetches the user list from the collection URL using the given security settings.
	 */
	public static UsersConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (UsersConfig)getObjectFromREST(getUrl(UsersConfig.class), UsersConfig.class, security);
	}
}
