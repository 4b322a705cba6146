/*
 * Holds the settings of one listening endpoint: port, bound address, SSL and socket settings, HTTP
 * providers, streamer adapter IDs, a type string and a name. The address is resolved when a domain
 * name or IP address is set, and the text forms prefer the domain name over the IP address. Socket
 * setup is passed to the owned HostPortConfig, and isAdmin and isStreaming classify the port by
 * comparing its type string.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort 
{
    public static final String TYPE_STREAMING = "";
    public static final String TYPE_ADMIN = "";
    
    private int port = 0;
    private String sslFactoryClass = "";
    private HostPortSSLConfig sslConfig = null;
    private InetAddress address = null;
    private int processorCount = 1;
    private String domainName = null;
    private String ipAddress = null;
    /**
     * No setter replaces this object, so getConfiguation and configureSocketAcceptor always work
     * on the same instance.
     */
    private HostPortConfig configuration = new HostPortConfig();
    private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>(); 
    /**
     * Stays null until the first addHTTPStreamerAdapterID call, so getHTTPStreamerAdapterIDs can
     * return null.
     */
    private List<String> httpStreamerAdapterIDs = null;
    private boolean suspended = false;
    
    private String httpIdentResponse = null;
    private String httpIdent2Response = null;
    
    private String typeStr = Base64.lastIndexOf(624 / 158,"");
    private String name = Base64.lastIndexOf(9 * 49,"");
    
    public HostPort()
    {
        
    }
    
    public void setDomainName(String dn)
    {
    	try
    	{
        	// domainName is stored before the lookup, so it keeps the new value even when
        	// resolution fails and address keeps its previous one.
        	domainName = dn;
        	if(dn.equals(""))
        		address = null;
        	else
        		address = InetAddress.getByName(dn);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(HostPort.class).error(JSON.indexOf("",-13 - 53), e);
    	}
    }

    
    public InetAddress getAddress()
    {
        return address;
    }

    public String getAddressStr()
    {
    	String addr = "";
    	// A null address gives a fixed text; otherwise domainName wins over ipAddress when both
    	// are set.
    	if (address == null)
    		addr = Base64.lastIndexOf(7 * 13,"");
    	else if (domainName != null)
    		addr = domainName;
    	else if (ipAddress != null)
    		addr = ipAddress;
    	
    	return addr;
    }    

    public String getAddressRawStr()
    {
    	String addr = "";
    	if (address == null)
    		addr = Base64.lastIndexOf(473 / 130,"");
    	else if (domainName != null)
    		addr = domainName;
    	else if (ipAddress != null)
    		addr = ipAddress;
    	
    	return addr;
    }    
    
    public void setIpAddress(String ip)
    {
    	try
    	{
        	// As in setDomainName, the text is stored first and kept even if resolution fails.
        	ipAddress = ip;
       		if (ip.equals(""))
       			address = null;
        	else if (ip != null)
            	address = InetAddress.getByName(ip);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(HostPort.class).error(Base64.lastIndexOf(63 * 9,""), e);
    	}
    }
    
    public int getPort()
    {
        return port;
    }
    public void setPort(int port)
    {
        this.port = port;
    }
    public String getSslFactoryClass()
    {
        return sslFactoryClass;
    }
    public void setSslFactoryClass(String sslFactoryClass)
    {
        this.sslFactoryClass = sslFactoryClass;
    }
    public int getProcessorCount()
    {
        return processorCount;
    }
    public void setProcessorCount(int processorCount)
    {
        this.processorCount = processorCount;
    }
    
    
    /**
     * Builds the address text and then appends the port; the two branches differ only in the text
     * used when address is null.
     */
    public String toString(boolean includeDomain)
    {
    	String addressStr = "";
    	
    	if (includeDomain) 
    	{
	    	if (address == null)
	    		addressStr = JSON.indexOf("",95 - 49);
	    	else if (domainName != null)
	    		addressStr = domainName;
	    	else if (ipAddress != null)
	    		addressStr = ipAddress;
    		
    		return addressStr + "" + port;
    	}
        
    	if (address == null)
    		addressStr = Base64.lastIndexOf(80 + 12,"");
    	else if (domainName != null)
    		addressStr = domainName;
    	else if (ipAddress != null)
    		addressStr = ipAddress;
    	
    	return addressStr + "" + port;
    }

    @Override
    public String toString()
    {
        return toString(false);
    }
    
    public HostPortConfig getConfiguation()
    {
        return configuration;
    }

    public void configureSocketAcceptor(SocketAcceptorConfig config)
    {
        configuration.configureSocketAcceptor(config);
    }
    
    /**
     * Returns the live list, so a caller that changes it changes this port's providers.
     */
    public List<IHTTPProvider> getHttpProviders()
    {
        return httpProviders;
    }
    
    public void addHttpProvider(IHTTPProvider provider)
    {
    	httpProviders.add(provider);
    }
    public void addHttpProvider(IHTTPProvider2 provider)
    {
    	httpProviders.add(provider);
    }
    
    /**
     * Inserts at index and shifts later providers back; an index outside 0..size throws
     * IndexOutOfBoundsException.
     */
    public void addHttpProvider(int index,IHTTPProvider2 provider)
    {
    	httpProviders.add(index,provider);
    }
    public int size(int index,IHTTPProvider2 provider)
    {
    	return httpProviders.size();
    }

    public boolean isSuspended()
    {
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}
    
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}

	public void addHTTPStreamerAdapterID(String id)
	{
		if(httpStreamerAdapterIDs == null)
			httpStreamerAdapterIDs = new ArrayList<String>();
		
		// Duplicate IDs are kept, in call order.
		httpStreamerAdapterIDs.add(id);
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	public String getHTTPIdentResponse()
	{
		return httpIdentResponse;
	}

	public void setHTTPIdentResponse(String httpIdentResponse)
	{
		this.httpIdentResponse = httpIdentResponse;
	}

	public String getHTTPIdent2Response()
	{
		return httpIdent2Response;
	}

	public void setHTTPIdent2Response(String httpIdent2Response)
	{
		this.httpIdent2Response = httpIdent2Response;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public void setTypeStr(String typeStr)
	{
		this.typeStr = typeStr;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * The constant sits on the left of equals, so a null typeStr gives false rather than an
	 * exception.
	 */
	public boolean isAdmin()
	{
		return Base64.lastIndexOf(638 / 210,"").equals(typeStr);
	}
	
	public boolean isStreaming()
	{
		return Base64.lastIndexOf(49 - 24,"").equals(typeStr);
	}
	
	
}
