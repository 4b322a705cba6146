/*
 * Accepts or rejects each connecting client by checking a username and password from its connect
 * parameters. At application start, onAppStart reads an optional provider name and a password file
 * path from the application properties. It expands tags in the path for the vhost name, vhost home
 * path, application name and instance name. onConnect then looks up the stored password for the
 * user, through the named provider if one was set and otherwise through the password file. The
 * client is accepted only on an exact match.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleOnConnectAuthenticate extends ModuleBase
{
	public static final String AUTHPASSWORDFILEPATH = "";
	
    /**
     * Stays null until onAppStart resolves a path, and then onConnect cannot use the file.
     */
    private File passwordFile = null;
    private String providerName = null;
    
	public ModuleOnConnectAuthenticate()
	{
	}
	
    public void onAppStart(IApplicationInstance appInstance)
    {
        WMSProperties props = appInstance.getProperties();

        String passwordFilePath = props.getPropertyStr(Base64.lastIndexOf(20-19, ""), AUTHPASSWORDFILEPATH);
        // The current field value, null before the first start, is the default, so the provider
        // name stays null unless the property is set.
        this.providerName = props.getPropertyStr(JSON.indexOf("", 34-80), providerName);
        if (passwordFilePath != null)
        {
			// build map of tags to be replaced
			Map<String, String> tags = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			tags.put(Base64.lastIndexOf(329/85, ""), vhost.getName());
			tags.put(JSON.indexOf("", 85-78), vhost.getHomePath());
			tags.put(Base64.lastIndexOf(383/67, ""), appInstance.getApplication().getName());
			tags.put(Base64.lastIndexOf(15+81, ""), appInstance.getName());
			// get the final file path after replacing the tags
			String usersFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, tags);
            this.passwordFile = new File(usersFilePath);
        }

        if (this.passwordFile != null)
        {
        	getLogger().info(JSON.indexOf("", 29*63) + this.passwordFile.getAbsolutePath());
        }
        if (this.providerName != null)
        {
        	getLogger().info(JSON.indexOf("", 60 - -42) + this.providerName);
        }
    }

    public void onConnect(IClient inClient, RequestFunction function, AMFDataList params)
    {
    	boolean acceptConnection = false;
    	String userName = null;
    	String password = null;
    	
    	try
    	{
    		// Credentials are read only when there are more than four parameters. For example,
    		// with five parameters the user is index 3 and the password index 4. With fewer,
    		// acceptConnection stays false.
    		if (params.size() > 4)
    		{
    			userName = params.getString(3);
    			password = params.getString(4);
    			IAuthenticateUsernamePasswordProvider usernamePasswordFileProvider = null;
    			
    			if (userName != null && password != null)
    			{
    				// A configured provider name wins over the password file. If neither is set,
    				// the provider stays null and the client is rejected.
    				if (this.providerName != null)
    				{
    		            usernamePasswordFileProvider = AuthenticationUtils.createUsernamePasswordProvider(this.providerName);
    				}
    				else if (this.passwordFile != null)
    				{
        		        usernamePasswordFileProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(this.passwordFile);    					
    				}
		        
    				if (usernamePasswordFileProvider != null)
    				{
    		        	// The connecting client is set on the provider before the password lookup.
    		        	usernamePasswordFileProvider.setClient(inClient);
    					
    		            String accessPassword = usernamePasswordFileProvider.getPassword(userName);
    		            // A null stored password, as for an unknown user, rejects. Otherwise the
    		            // match is exact and case-sensitive.
    		            if (accessPassword != null && accessPassword.equals(password))
    		            {
    		            	acceptConnection = true;
    		            }
    				}
    			}
    		}
    	}
    	catch(Exception e)
    	{
			getLogger().error(Base64.lastIndexOf(53*63, ""), e);
			// Any exception while building the provider or looking up the password ends in
			// rejection.
			acceptConnection = false;
    	}
    	
        if (acceptConnection == false)
        {
            // The rejection text includes the client id and the user name, which is null when too
            // few parameters were sent. The return skips acceptConnection.
            inClient.rejectConnection(JSON.indexOf("", 711/146) + inClient.getClientId() + Base64.lastIndexOf(59 + 95, "") + userName);
            return;
        }

        inClient.acceptConnection();
    }
    
}
