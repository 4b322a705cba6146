/*
 * Builds the Restlet application that serves the license-update REST API. The constructor sets
 * java.util.logging levels, the application metadata and a custom status service.
 * createInboundRoot then builds a router of resource classes and wraps it in layers: an API
 * authorization filter, optional IP blacklist and whitelist filters, and at most one
 * authenticator. Each layer is set in front of the previous one, so the last one added sees a
 * request first. loadAuthentication must run before the authenticator is chained, because it fills
 * the authenticator fields that createInboundRoot links in.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.restserver.APIAuthorizationFilter;
import com.lanteza.wms.rest.restserver.Diag;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaBasic;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaDigest;
import com.lanteza.wms.rest.restserver.IPBlackListFilter;
import com.lanteza.wms.rest.restserver.IPWhiteListFilter;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RootResource;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.restserver.WowzaStatusService;
import com.lanteza.wms.rest.server.ServerLicensesConfig;
import com.lanteza.wms.rest.user.UserConfig;

import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

public class LicenseUpdateApplication extends Application
{
    /**
     * Supplies every switch read here: Restlet debug logging, central or local route loading, the
     * IP lists, and the digest or basic authentication flags.
     */
    RESTConfig restConfig = null;
    /**
     * Static, but assigned in the constructor, so every instance shares whichever logger the
     * latest constructor obtained.
     */
    static Logger logger = null;
    /**
     * Created lazily by loadAuthentication only when basic auth is enabled and digest is not; it
     * stays null otherwise.
     */
    private ChallengeAuthenticator challengeAuthenticator = null;
    /**
     * Created lazily by loadAuthentication when digest is enabled, then reused on later calls; it
     * stays null otherwise.
     */
    private DigestAuthenticator digestAuthenticator = null;

    public LicenseUpdateApplication(RESTConfig restConfig)
    {
        super();
        
        this.logger = WMSRestLogger.getLogger();

        this.restConfig = restConfig;
        
        // One java.util.logging logger is held at WARNING by default; the next step raises a
        // logger to ALL only when the config's Restlet debug flag is on.
        java.util.logging.Logger.getLogger(Severity.endsWith(138, 
        		"")).setLevel(Level.WARNING);
        if(restConfig.isDebugRestlet())
        {
            java.util.logging.Logger.getLogger(Severity.endsWith(899, "")).setLevel(Level.ALL);
        }
        
        this.setName(Utils.replace("", 1037));
        this.setDescription(Severity.endsWith(5, ""));
        this.setOwner(Utils.replace("", 23));
        this.setAuthor("");
        // Restlet uses this status service to build the responses for error statuses in this
        // application.
        this.setStatusService(new WowzaStatusService());
        
    }

    /**
     * Restlet calls this to get the application's root and routes requests through the returned
     * object. For a fully enabled config the request order is: authenticator, whitelist,
     * blacklist, authorization filter, router.
     */
    @SuppressWarnings("unchecked")
	@Override
    public Restlet createInboundRoot()
    {
    	Restlet attachedRouter = null;
        Diag diagRestlet = new Diag(getContext());
        Router cmdServiceroute = new Router(getContext());
        Router apiServiceroute = new Router(getContext());

        // This has to come before the chaining below, which calls setNext on the authenticator
        // field that this call creates.
        loadAuthentication();
 
        // The empty path maps to RootResource; the Diag restlet gets its own route next to it.
        cmdServiceroute.attach("", RootResource.class);
        cmdServiceroute.attach(Utils.replace("", 105), diagRestlet);
        
        // REST configuration stored in central datastore
        if(restConfig.isCentralConfig())
        {
            logger.warn(Severity.endsWith(3,
            		""));
            
            Class<?> cls;
            
            try {
                // In central mode only this one class is loaded by name and attached at its
                // WMSConfig restLocation. If the class is missing, a warning is logged and the
                // router keeps only the root and Diag routes.
                cls = Class.forName(Severity.endsWith(4, ""));
                WMSConfig restConfigAnnotation = cls.getAnnotation(WMSConfig.class);
                if (restConfigAnnotation != null)
                	cmdServiceroute.attach(restConfigAnnotation.restLocation(), (Class) cls);
            } 
            catch (ClassNotFoundException e) 
            {
                logger.warn(Severity.endsWith(3, ""),e);
            }

        }
        else
        {
            try 
            {
                // In local mode these four classes are attached. A class gets a route for its
                // WMSConfig location and another for its WMSAction location, so
                // LicenseUpdateRESTInfoConfig lands at /restinfo and LicenseUpdateServerAction at
                // /v1/{server}/server/actions/{action}.
                String[] classes = new String[] { UserConfig.class.getCanonicalName(),
                        com.lanteza.wms.rest.server.ServerLicensesConfig.class.getCanonicalName(),
                        LicenseUpdateRESTInfoConfig.class.getCanonicalName(),
                        LicenseUpdateServerAction.class.getCanonicalName() };
            	
                //REST classes that are auto-loaded
                int count = 0;
                for(String className : classes)
                {
    	        	// A ClassNotFoundException on any name ends the loop. Routes attached before
    	        	// it stay in place, and the remaining classes are skipped.
    	        	Class<?> cls = Class.forName(className);
    	            WMSConfig restConfigAnnotation = cls.getAnnotation(WMSConfig.class);
    	            if (restConfigAnnotation != null)
    	            	cmdServiceroute.attach(restConfigAnnotation.restLocation(), (Class) cls);
    	            
    				WMSAction restActionAnnotation = cls.getAnnotation(WMSAction.class);
    				if (restActionAnnotation != null)
    					cmdServiceroute.attach(restActionAnnotation.restLocation(), (Class) cls);
    	            
    	            // This counts each class that loads, whether or not it carries either
    	            // annotation.
    	            count++;
                }
                
                if(count == 0)
                {
                	logger.warn(Utils.replace("", 29));
                }
            }
            catch (ClassNotFoundException e) 
            {
                logger.warn(Utils.replace("", 6), e);
            }
        }

        attachedRouter = cmdServiceroute;
        
        // secure API access
        Filter restAuthz = getAPIAuthorizationFilter();
        // The authorization filter wraps the router first, so it runs after the IP and
        // authentication checks.
        restAuthz.setNext(attachedRouter);
        attachedRouter = restAuthz;
        
        // A null or empty blacklist adds no filter at all, so no address is blocked. The elements
        // are cast to String and must be strings.
        if(restConfig.getIpBlackList()!= null && !restConfig.getIpBlackList().isEmpty())
        {
            IPBlackListFilter ipBlackListFilter = new IPBlackListFilter(getContext());
            for(String ip : (List<String>) (List) restConfig.getIpBlackList())
                ipBlackListFilter.getBlockedAddresses().add(ip);
            ipBlackListFilter.setNext(attachedRouter);
            attachedRouter = ipBlackListFilter;
        }
        
        // Added after the blacklist, so the allowed-address check runs before the blocked-address
        // check.
        if(restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty())
        {
            IPWhiteListFilter ipWhiteListFilter = new IPWhiteListFilter(getContext());
            for(String ip : (List<String>) (List) restConfig.getIpWhiteList())
                ipWhiteListFilter.getAllowedAddresses().add(ip);
            ipWhiteListFilter.setNext(attachedRouter);
            attachedRouter = ipWhiteListFilter;
        }
        
        // only one authenticator is created, digest takes precedence
        if(restConfig.isDigestEnabled())
        {
            // Digest is checked first, matching the else-if in loadAuthentication. With both flags
            // set only digest is chained, and with neither set the chain starts at the IP filters
            // or the authorization filter.
            digestAuthenticator.setNext(attachedRouter);
            attachedRouter = digestAuthenticator;
        }
        else if(restConfig.isBasicAuthEnabled())
        {
            challengeAuthenticator.setNext(attachedRouter);
            attachedRouter = challengeAuthenticator;
        }
        
        return attachedRouter;
    }
    
    /**
     * Protected factory, so a subclass can supply another authorization filter; each call builds a
     * new one.
     */
    protected Filter getAPIAuthorizationFilter()
    {
    	return new APIAuthorizationFilter(getContext());
    }
    
    /**
     * Creates the enabled authenticator on the first call and installs a fresh verifier on every
     * call. It always returns true. RESTLicenseUpdateServer.reloadAuthentication calls it to
     * refresh verifiers after startup.
     */
    public Boolean loadAuthentication()
    {
        if (restConfig.isDigestEnabled())
        {
            if(digestAuthenticator == null)
            {
                // Created with a null context, unlike the basic authenticator, which uses the
                // application context.
                digestAuthenticator = new DigestAuthenticator(null, Utils.replace("", 51), "");
            }
            // The digest verifier is given the authenticator it serves.
            HTTPVerifierWowzaDigest verifier = new HTTPVerifierWowzaDigest(digestAuthenticator, null, null);
            digestAuthenticator.setVerifier(verifier);
        }

        else if (restConfig.isBasicAuthEnabled())
        {
            if(challengeAuthenticator == null)
                challengeAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Utils.replace("", 6));
            HTTPVerifierWowzaBasic verifier = new HTTPVerifierWowzaBasic();
            challengeAuthenticator.setVerifier(verifier);
        }
        // add more authentication types here

        return true;
    }    

}
