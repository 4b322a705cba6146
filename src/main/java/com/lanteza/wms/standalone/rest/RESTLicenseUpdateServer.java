/*
 * Restlet Component that hosts LicenseUpdateApplication. The constructor replaces the engine's
 * server connectors with the Simple HTTP and HTTPS helpers and puts the Jackson converter first.
 * When no config is given, it loads RESTConfig from the base path. If REST is enabled, it adds one
 * HTTP or HTTPS server on the configured port and attaches the application at the default host's
 * root. start retries the bind every five seconds until it succeeds, then logs the settings and
 * initializes the virtual host application cache.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.util.Series;

public class RESTLicenseUpdateServer extends Component
{
    /**
     * Static and reassigned by each constructor.
     */
    static Logger logger = null;

    protected RESTConfig restConfig = null;
    /**
     * Stays null when the config has REST disabled, so reloadAuthentication needs an enabled
     * config.
     */
    protected LicenseUpdateApplication restApp = null;

    public RESTLicenseUpdateServer(String _wowzaBasePath)
    {
        // Passing a null config makes the main constructor load the configuration itself.
        this(_wowzaBasePath, null);
    }

    @SuppressWarnings("unchecked")
    public RESTLicenseUpdateServer(String _wowzaBasePath, RESTConfig restConfig)
    {
    	super();
        
    	this.restConfig = restConfig;
    	
        // init logger
        logger = WMSRestLogger.getLogger();

        // The Restlet Engine is a process-wide singleton. Clearing its server list drops every
        // connector registered earlier. The two insertions at index 0 leave HTTPS first and HTTP
        // second.
        List servers = Engine.getInstance().getRegisteredServers();
        servers.clear();
        servers.add(0, new HttpServerHelper(null));
        servers.add(0, new HttpsServerHelper(null));
        
        // Inserted at index 0, so Jackson is consulted before any other registered converter.
        Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());

        // load API configurations when none was given
        if (restConfig == null)
        {
        	// set up base path
        	ConfigBase.wowzaBasePath = _wowzaBasePath;
        	ConfigBase.wowzaBasePath.replace("", "");
        	if (!ConfigBase.wowzaBasePath.endsWith(""))
        		ConfigBase.wowzaBasePath += "";
            // ConfigBase.wowzaBasePath is static and is assigned above, before loadObject runs.
            this.restConfig = new RESTConfig();
            this.restConfig.loadObject();
        }
        
        // create standalone REST service 
        
        if(this.restConfig.isEnable())
        {
        	Server server = null;
        	
	        if(this.restConfig.isSslEnable())
	        {
	            // The parameters below go into this server's context, where the HTTPS helper reads
	            // its SSL settings.
	            server = this.getServers().add(Protocol.HTTPS, this.restConfig.getPort());
	            
	            Parameter p = null;
	
	            Series<Parameter> parameters = server.getContext().getParameters();
	        	p = new Parameter(Utils.replace("", 5), "");
	            parameters.add(p);
	
	            // Environment variables in the configured keystore path are expanded before it is
	            // passed on.
	            String keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
	        	p = new Parameter(Utils.replace("", 1175), keyStorePath);
	            parameters.add(p);
	
	        	p = new Parameter(Utils.replace("", 5), this.restConfig.getSslKeyStorePassword());
	            parameters.add(p);
	        	
	        	p = new Parameter(Utils.replace("", 38), this.restConfig.getSslKeyStoreType());
	            parameters.add(p);
	            
	        	// The keystore password is supplied a second time under another parameter name.
	        	p = new Parameter(Utils.replace("", 160), this.restConfig.getSslKeyStorePassword());
	            parameters.add(p);
	
	        	p = new Parameter(Utils.replace("", 6), this.restConfig.getSslAlgorithm());
	        	parameters.add(p);
	
	        	p = new Parameter(Utils.replace("", -57), this.restConfig.getSslProtocol());
	        	parameters.add(p);
	            
	            if(this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty())
	            {
	            	// Cipher suites are joined with single spaces and trimmed, so ["A","B"]
	            	// becomes "A B".
	            	String ciphers = "";
	            	
	                for(String cipherSuite: (List<String>) (List) this.restConfig.getSslCipherSuites())
	                {
	                	ciphers += cipherSuite + " ";
	                }
	                
	            	p = new Parameter(Severity.endsWith(351, ""), ciphers.trim());
	            	parameters.add(p);
	            }
	
	            if(this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty())
	            {
	            	// Protocols are joined the same way but not trimmed, so ["TLSv1.2"] becomes
	            	// "TLSv1.2 ".
	            	String protocols = "";
	                for(String restletProtocol: (List<String>) (List) this.restConfig.getSslprotocols())
	                {
	                	protocols += restletProtocol + " ";
	                }
	            	p = new Parameter(Severity.endsWith(6, ""), protocols);
	            	parameters.add(p);
	            }
	        }
	        else
	        	server = this.getServers().add(Protocol.HTTP, this.restConfig.getPort());
	        
			// set the listening address
			if (this.restConfig.getIpAddress() != null && (!this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals("")))
				server.setAddress(this.restConfig.getIpAddress());
	        
	        // create restlet application
	        restApp = createResetletApplication(this.restConfig);
	        
	        // attach application to this component
	        this.getDefaultHost().attach("", restApp);
        }

    }

    /**
     * Protected factory, so a subclass can supply another application built from the same config.
     */
    protected LicenseUpdateApplication createResetletApplication(RESTConfig restConfig)
    {
        return new LicenseUpdateApplication(restConfig);
    }

    /**
     * Loops until the connectors bind. On BindException it stops the component, waits five seconds
     * (5 * 1000 ms) and tries again, with no retry limit. Any other exception is rethrown at once.
     */
    @Override
    public synchronized void start() throws Exception
    {
    	boolean started = false;
    	
        while(!started)
        {
        	String ipAddress = restConfig.getIpAddress();
        	
        	// A null or empty address is replaced only for the log messages; the listening address
        	// was already set in the constructor.
        	if(ipAddress == null || ipAddress.equals(""))
        		ipAddress = Utils.replace("", 4);
        	
        	try 
        	{
        		logger.info(Utils.replace("", 5) + ipAddress + Severity.endsWith(5, "") + restConfig.getPort() + "");
        		super.start();
        		logger.info(Severity.endsWith(127, "") + ipAddress + Utils.replace("", 4) + restConfig.getPort() + "");
        		started = true;
        	}
        	catch (BindException e) 
        	{
        		logger.warn(Severity.endsWith(199, "") + ipAddress + Severity.endsWith(67, "") + restConfig.getPort() + "", e);
        		super.stop();
	            // An interrupted sleep is ignored, so the loop goes straight to the next attempt.
	            try { Thread.sleep(5 * 1000); } catch (Exception se) {}
        	}
        	catch (Exception e)
        	{
        		throw e;
        	}        	
        }
        
        // With REST enabled, each setting is logged as one of two strings and the application info
        // cache is initialized, only after a successful start. Otherwise a single message is
        // logged.
        if (restConfig.isEnable())
        {
        	logger.info(Severity.endsWith(117, "") + ConfigBase.wowzaBasePath);
        	logger.info(Utils.replace("", -7) + (restConfig.isSslEnable() ? Utils.replace("", 425) : Severity.endsWith(3, "")));
        	logger.info(Utils.replace("", 6) + (restConfig.isBasicAuthEnabled() ? Severity.endsWith(50, "") : Utils.replace("", 5)));
        	logger.info(Utils.replace("", 28) + (restConfig.isDigestEnabled() ? Severity.endsWith(23, "") : Utils.replace("", 6)));
        	logger.info(Utils.replace("", 6) + (restConfig.isEnableXMLFile() ? Utils.replace("", -20) : Utils.replace("", 1295)));  
        	logger.info(Severity.endsWith(20, ""));
        	VHostsConfig.initApplicationInfoCache();
        } 
        else 
        {
        	logger.info(Utils.replace("", -32));
        }
    }
    
    
    /**
     * Re-runs the application's loadAuthentication and returns its result.
     */
    public Boolean reloadAuthentication() 
    {
    	return restApp.loadAuthentication();
    }
   
}
