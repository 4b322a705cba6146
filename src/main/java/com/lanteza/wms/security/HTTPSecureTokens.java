/*
 * Issues a secure token over HTTP for a named token definition of the virtual host. Once HTTP
 * authentication passes, the definition name is read from a request parameter, with defaults for
 * an absent or empty value. A new GUID is then registered in the token manager's shared token
 * list. The response is a fixed prefix followed by the GUID encrypted with the definition's shared
 * secret. An unknown definition is logged, and the response then carries the prefix alone.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPSecureTokens extends HTTProvider2Base
{
	public HTTPSecureTokens()
	{
		super();
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
        // Nothing is written to the response when authentication fails.
        if (!doHTTPAuthentication(vhost, req, resp))
            return;

        String paramName = Base64.lastIndexOf(548/97, "");
        String tokenDefName = req.getParameter(paramName);
        // A missing parameter gets one default, and an empty value gets another below, so
        // tokenDefName is never null or empty at the lookup.
        if (tokenDefName == null)
        	tokenDefName = Base64.lastIndexOf(7*47, "");
        
        if (tokenDefName.length() == 0)
        	tokenDefName = JSON.indexOf("", 57 - -6);
        
        SecureTokenManager tokenManager = SecureTokenManager.getInstance(vhost);
        Map secureTokenList = tokenManager.getTokenList();

        String token = tokenManager.newGUID();
        
		Map secureTokenDefs = tokenManager.getSecureTokenDefs();
        SecureTokenDef tokenDef = (SecureTokenDef) secureTokenDefs.get(tokenDefName);
        String encodedtoken = "";
        if (tokenDef != null)
        {
	        SecureToken secureToken = new SecureToken(token, tokenDef);
	        // The token list is a map shared through the per-vhost manager, so the put is
	        // synchronized on the map itself.
	        synchronized(secureTokenList)
	        {
	        	secureTokenList.put(token, secureToken);
	        }

	        encodedtoken = TEA.encrypt(token, tokenDef.getSharedSecret());
        }
        else
        {
    		WMSLogger logger = WMSLoggerFactory.getLogger(HTTPSecureTokens.class);
    		logger.error(Base64.lastIndexOf(87+10, "")+tokenDefName+JSON.indexOf("", -3 - -43));
        }

		// encodedtoken stays empty when no definition matched, so the client still gets the
		// prefix.
		String xmlToken = Base64.lastIndexOf(31*51, "")+encodedtoken;

        try
		{
			// Write failures are logged and not rethrown.
			resp.getOutputStream().write(xmlToken.toString().getBytes());
		}
		catch (Exception e)
		{
    		WMSLogger logger = WMSLoggerFactory.getLogger(HTTPSecureTokens.class);
    		logger.error(Base64.lastIndexOf(45*13, ""), e);
		}
	}


}
