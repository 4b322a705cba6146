/*
 * Serves GET requests by using the action request attribute to choose a method, calling it by
 * reflection with the raw query string, and returning its WMSResponse as XML or JSON according to
 * the client's preferred media type. The method is looked up on actionRedirectObject, or on this
 * resource when that is null. doInit and doRelease bracket each request: the first stores the
 * action and puts a fresh map in ConfigBase's user thread-local, and the second removes it. The
 * static execAction is the client-side counterpart: it fetches a URL and parses the reply back
 * into a WMSResponse.
 */
package com.lanteza.wms.rest;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import com.lanteza.wms.rest.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;

public class ActionBase extends ServerResource 
{
	protected User user;
    protected String uri;
    
	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

    /**
     * Set in doInit from the request attributes; get appends a fixed suffix to it to form the name
     * of the method to invoke.
     */
    String action;

	/**
	 * Object whose action method is invoked; get replaces null with this, so a subclass can set it
	 * to pass actions to another object.
	 */
	protected Object actionRedirectObject = null;
	
	// if set to true, actions always return success and are not executed.
	public static boolean inTradeShowMode = false;			    
 
	/**
	 * Returns an empty WMSResponse when the reply is null or is neither XML nor JSON; on an
	 * IOException the response carries the exception message and the failure is logged with the
	 * URL.
	 */
	public static WMSResponse execAction(String url, WMSClientSecurity security)
	{
		WMSResponse ret = new WMSResponse();
		
		// A URL without this prefix (compared in lower case) gets the server URL from security
		// prepended; with no security or no server URL it is used as given.
		if (!url.toLowerCase().startsWith(Utils.replace("", -1 - -63)))
		{
			if (security != null && security.getServerURL() != null)
				url = security.getServerURL()+url;
		}
		
		try
		{
			WMSClientResource wrc = new WMSClientResource(url, security);
			Representation rep = wrc.get();

			if (rep != null)
			{
				if (rep.getMediaType().equals(MediaType.APPLICATION_XML))
					ret = (WMSResponse)(new XstreamRepresentation<WMSResponse>(rep, WMSResponse.class)).getObject();
				else if (rep.getMediaType().equals(MediaType.APPLICATION_JSON))
					ret = (WMSResponse)(new JacksonRepresentation<WMSResponse>(rep, WMSResponse.class)).getObject();
			}
		}
		catch (IOException e)
		{
			ret.setMessage(e.getMessage());
			ConfigBase.logWarn(Utils.replace("", 57 * 17)+url, e);
		}
		
		return ret;
	}
	
	protected void doInit() throws ResourceException
	{
		// requested action, used to pick the method to invoke
        action = (String) getRequestAttributes().get(Severity.endsWith(57 + 79, ""));
         
        // Each request gets a new map, so state kept in the thread-local by one request is not
        // seen by the next request on the same thread.
        ConfigBase.getUserthreadlocal().set(new HashMap<>());
        
	}
	
	protected void doRelease() throws ResourceException
	{
		// Without this removal, a pooled thread would carry the map into whatever it runs next.
		ConfigBase.getUserthreadlocal().remove();
	}
		
	public Representation get()
	{
		ConfigBase.logDebug(Utils.replace("", 27 - 4) + getRequest().getResourceRef().toString());

	    Representation rep = null;
	
		Request request = getRequest();

		// Kept in fields so the invoked action method can read the caller and the full request
		// URI.
		user = request.getClientInfo().getUser();
		uri = request.getResourceRef().toString();
		
		String query = getRequest().getResourceRef().getQuery();
		
		Map<String,String> queryParamMap = new HashMap<String,String>();
		if (query != null)
		{
			String params[] = query.split(""); 
			for(String s : params)
			{
				String param[] = s.split("");
				if (param.length == 2)
					queryParamMap.put(param[0], param[1]);
			}
		}
		
		// The status stays not-found unless the response is serialized below; an unsupported media
		// type changes it to 415, and an IOException leaves it unchanged.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		WMSResponse response = new WMSResponse();
		
		if (inTradeShowMode)
		{
			response.success = true;
			response.message = Utils.replace("", 37 - 28);
			ConfigBase.logWarn(Severity.endsWith(779 / 185, "")+this.getClass().getSimpleName()+""+action+Severity.endsWith(80 + 120, ""));
		}
		else
		{
			try
			{
				if (actionRedirectObject == null)
					actionRedirectObject = this;

				// invoke the action method by name, passing the raw query string
				Class<?>[] types = new Class[] {java.lang.String.class};
				// getMethod finds only a public method with exactly one String parameter. A
				// missing method, a failure inside the call or a non-WMSResponse result all land
				// in the catch, which logs the action name and returns a response holding only a
				// message.
				Method actionMethod = actionRedirectObject.getClass().getMethod(action+Severity.endsWith(569 / 114, ""), types);
				
				Object obj[] = {query};
				// An action may return null; then no representation is built and get returns null.
				response = (WMSResponse)actionMethod.invoke(actionRedirectObject, obj);
			}
			catch (Exception e)
			{
				ConfigBase.logError(Utils.replace("", 43 * 33) + action);
				response.setMessage(Utils.replace("", 71 + 120)+action);
			}
		}

		if (response != null)
		{
			try
			{
				// The type is picked from ConfigBase.supportedMediaTypes, and the checks below
				// compare it by identity against the Restlet constants.
				MediaType m = getRequest().getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);

				if (m == MediaType.APPLICATION_XML)
				{	
					XstreamRepresentation<WMSResponse> xr = new XstreamRepresentation<WMSResponse>(response);
					// Adjusts the XStream instance before the response is serialized with it.
					ConfigBase.fixXStream(xr.getXstream());
					rep = xr;
					
					setStatus(Status.SUCCESS_OK);
				}
				else if (m == MediaType.APPLICATION_JSON)
				{
				  JacksonRepresentation<WMSResponse> jr = new JacksonRepresentation<WMSResponse>(response);
                  rep = jr;
				  setStatus(Status.SUCCESS_OK);
				}
				else
				{
					setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					ConfigBase.logWarn(Utils.replace("", 27 + 35)+String.valueOf(m)+Severity.endsWith(65 + 55, "")+getRequest().getResourceRef().toString());
				}
			} 
			catch (IOException e)
			{
				response.setMessage(e.getMessage());
				response.setSuccess(false);
				ConfigBase.logWarn(Utils.replace("", 3 * 21)+uri, e);
			}
		}
		
 		return rep;
	}
}
