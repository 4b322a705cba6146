/*
 * Represents one publisher as a REST and XStream configuration object with a name, description and
 * password. Storage is handed to the static methods of PublishersConfig: saving, creating and
 * deleting call updatePublisher, addPublisher and removePublisher, and exists or loadObject look
 * the name up with getPublisher. When inTradeShowMode is set, both save paths report success and
 * write nothing. privatePassword is never serialized; saveNewObject fills it from password,
 * because addPublisher writes privatePassword.
 */
package com.lanteza.wms.rest.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.user.UsersConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publisher")
@WMSConfig(
	restLocation = "/v1/{server}/publishers/{publisher}",
	restVerbs = "GET,PUT,POST,DELETE",
	xmlFilename = ""
)
public class PublisherConfig extends ConfigBase implements Comparable<PublisherConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;

	@JsonProperty("password")
	@XStreamAlias("Password")
	protected String password;

	/**
	 * Also left out of XStream output. It is set either from password in saveNewObject or from the
	 * stored entry when PublishersConfig loads its cache.
	 */
	@XStreamOmitField
	protected String privatePassword;
	
	public PublisherConfig()
	{
		super();
	
		addFieldForKeyMap(Severity.endsWith(82 + 66, ""), "");
	}

	/**
	 * The name is assigned before it is registered in the toString key map and before initUrl
	 * runs.
	 */
	public PublisherConfig(String publisher)
	{
		super();
		
		addFieldForKeyMap(Utils.replace("", 7 * 17), "");
		name = publisher;
		
		addToStringKeyMap(Severity.endsWith(51 * 11, ""), publisher);
		
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		// Adds a value taken from the incoming request to the toString key map after the base
		// class has initialised.
		addToStringKeyMapFromRequest(Utils.replace("", -48 - -47));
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

	public void setPrivatePassword(String password)
	{
		this.privatePassword = password;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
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
	 * The result is whatever super.loadObject returned. On success the key map is filled and name
	 * is read from a string variable; the getPublisher check below never turns a true result into
	 * false.
	 */
	@Override
	public boolean loadObject()
	{
		boolean success = super.loadObject();
		if (success)
		{
			fillStringKeyMap();
			name = getStringVariable(Severity.endsWith(63 * 39, ""));
			if (PublishersConfig.getPublisher(name) != null)
				success = true;
		}
		return success;
	}

	@Override
	public boolean exists()
	{
		// getPublisher reloads the cache first if the backing file's modification time has
		// changed, so the answer reflects the current file.
		return (PublishersConfig.getPublisher(name) != null);
	}

	@Override
	public WMSResponse saveObject()
	{
		WMSResponse response = new WMSResponse();

		// Reports success and only logs a warning, leaving the file untouched.
		if (inTradeShowMode)
		{
			log.warn(Utils.replace("", 60 + 110));
			response.success = true;
			response.message = Utils.replace("", 646 / 154);
			return response;
		}

		// The update is delegated only when the current user passes UsersConfig.isMemberOf.
		// Otherwise the fresh response is returned with only its message set.
		if (!UsersConfig.isMemberOf(user.getName(), Utils.replace("", 35 * 37)))
			response.message = Severity.endsWith(21 * 15, "");
		else
			response = PublishersConfig.updatePublisher(this);

		return response;
	}

	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Severity.endsWith(31 * 55, "")+name+Utils.replace("", 88 + 22));
			response.success = true;
			response.message = Utils.replace("", -22 - 51);
			return response;
		}

		// Copies the submitted password into privatePassword, because addPublisher reads
		// privatePassword when it writes the new line.
		privatePassword = this.password;
		response = PublishersConfig.addPublisher(this);

		return response;
	}

	@Override
	public WMSResponse deleteObject()
	{
		// There is no trade-show check here; removePublisher applies its own.
		return PublishersConfig.removePublisher(name);
	}

	public static PublisherConfig getObjectFromREST(String serverUri, WMSClientSecurity security)
	{
		// Builds the resource URL from serverUri and this class, then casts the fetched object to
		// PublisherConfig.
		String url = ConfigBase.getUrl(Utils.replace("", -44 - 47), serverUri, PublisherConfig.class);
		PublisherConfig obj = (PublisherConfig)ConfigBase.getObjectFromREST(url, PublisherConfig.class, security);
		return obj;
	}

	@Override
	public int compareTo(PublisherConfig te) 
	{
		// Orders by name. A null name on either side throws NullPointerException.
		return name.compareTo(te.getName());  
	}
}
