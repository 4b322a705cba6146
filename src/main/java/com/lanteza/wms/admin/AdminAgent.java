/*
 * Exposes the server's objects as JMX MBeans through the Commons Modeler registry, and can publish
 * that MBean server to remote JMX clients over RMI. A constructor stores the server and optional
 * virtual-host list, registers the server, its performance counters, connection counters, thread
 * pools and a notifier bean under names built from getDomainPrefix, and adds virtual-host
 * listeners. start then optionally builds an RMI registry and a JMX connector server from a
 * JMXRemoteConfig. shutdown reverses both steps. The static getMBeanValue helpers read attributes
 * from the same MBean server and fall back to a default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

/**
 * Responsible for managing all registered components in the administrative console.
 * When a component is registered it is automatically added to the administrative console
 * and made available to view its attributes and statistics and to control it through its operations.
 */
public class AdminAgent 
{
	private final String getDomainPrefix()
	{
		// The prefix is rebuilt on each call, and every registered and unregistered name starts
		// with it.
		return JSON.indexOf("", 403 / 116);
	}

	public final static String AGENT_DOMAINNAME = "";
	
	private JMXRemoteConfig jmxRemoteConfig = null;
	private IServer server = null;
	private VHostList vhostList = null;
	/**
	 * Kept so stopJmxServer can stop the connector that startJmxServer created.
	 */
	private JMXConnectorServer jmxConnectorServer = null;
	/**
	 * Kept so stopJmxServer can unexport the registry that startJmxServer created on
	 * rmiRegistryPort.
	 */
	private Registry rmiRegistry = null;

	/**
	 * Creates an administration agent.
	 * 
	 */
	public AdminAgent()
	{
		// No server is set here, so registerComponents registers no MBeans and only adds the
		// virtual-host listener.
		registerComponents();
	}

	/**
	 * Creates an administration agent.
	 * 
	 * @param server Stores the IServer instance.
	 */
	public AdminAgent(IServer server)
	{
		this.server = server;
		registerComponents();
	}

	/**
	 * Creates an administration agent.
	 * 
	 * @param server Stores the IServer instance.
	 * @param vhostList Stores the list of virtual hosts, which include instances of IVHost.
	 */
	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		registerComponents();
	}

	public static MBeanServer getMBeanServer()
	{
		// Passing null for both registry arguments gives the default Modeler registry, so every
		// helper in this class works on the same MBean server.
		return(org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer());
	}

	public static Object getMBeanValue(String beanName, String attributeName)
	{
		// Stays null if the name is malformed, the MBean or attribute is missing, or the read
		// throws.
		Object ret = null;
		
		try
		{
			ObjectName name = new ObjectName(beanName);
			ret = org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(name, attributeName);
		}
		catch(Exception e) {}
		
		return ret;
	}
	
	public static String getMBeanValueStr(String beanName, String attributeName, String valueDefault)
	{
		// Any exception leaves valueDefault, including a ClassCastException when the attribute is
		// not a String.
		String ret = valueDefault;
		
		try
		{
			ObjectName name = new ObjectName(beanName);
			ret = (String)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(name, attributeName);
		}
		catch(Exception e) {}
		
		return ret;
	}

	public static boolean isMBeanServerRunning()
	{
		// this should fail if the server is not started
		boolean ret = false;
		// True only when the registry hands back a non-null MBean server; an exception while
		// fetching it leaves false.
		try{ret = (org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer() != null);}catch(Exception e){}
		return ret;
	}

	public static long getMBeanValueLong(String beanName, String attributeName, long valueDefault)
	{
		// Unboxing a null attribute throws NullPointerException, and a non-Long attribute throws
		// ClassCastException; both are caught, so the default is returned.
		long ret = valueDefault;
		
		try
		{
			ObjectName name = new ObjectName(beanName);
			ret = (Long)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(name, attributeName);
		}
		catch(Exception e) {}
		
		return ret;
	}
	
	public static int getMBeanValueInteger(String beanName, String attributeName, int valueDefault)
	{
		// The cast needs an Integer attribute; a Long or a null value makes the exception path
		// return valueDefault.
		int ret = valueDefault;
		
		try
		{
			ObjectName name = new ObjectName(beanName);
			ret = (Integer)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(name, attributeName);
		}
		catch(Exception e) {}
		
		return ret;
	}
	
	public static double getMBeanValueDouble(String beanName, String attributeName, double valueDefault)
	{
		// The cast needs a Double attribute; a Float, Integer or null value falls back to
		// valueDefault.
		double ret = valueDefault;
		
		try
		{
			ObjectName name = new ObjectName(beanName);
			ret = (Double)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(name, attributeName);
		}
		catch(Exception e) {}

		return ret;
	}

	public static float getMBeanValueFloat(String beanName, String attributeName, float valueDefault)
	{
		// The cast needs a Float attribute; any other type or a null value falls back to
		// valueDefault.
		float ret = valueDefault;
		
		try
		{
			ObjectName name = new ObjectName(beanName);
			ret = (Float)org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().getAttribute(name, attributeName);
		}
		catch(Exception e) {}

		return ret;
	}

	private final void registerComponents()
	{
		// All registrations share one try block, so the first failure skips every later
		// registration and only logs the error.
		try
		{
			if (server != null)
			{
				String prefix = getDomainPrefix();
				// Each object is registered under the prefix plus its own suffix, with its runtime
				// class name as the type.
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server, prefix+Base64.lastIndexOf(42 - -50,""), server.getClass().getName());
				// The parameterless counter is registered first, then indices 0, 1, 2, 4 and 3, in
				// that order; the same pattern is used for the connection counters below.
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(), prefix+Base64.lastIndexOf(-16 - -11,""), server.getIoPerformanceCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(0), prefix+JSON.indexOf("",17 - 42), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(1), prefix+JSON.indexOf("",7 * 21), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(2), prefix+JSON.indexOf("",818 / 120), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(4), prefix+Base64.lastIndexOf(91 - 37,""), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getIoPerformanceCounter(3), prefix+Base64.lastIndexOf(71 - 25,""), server.getIoPerformanceCounter(3).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(), prefix+Base64.lastIndexOf(43 - -49,""), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(0), prefix+JSON.indexOf("",1304 / 221), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(1), prefix+Base64.lastIndexOf(82 + 76,""), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(2), prefix+JSON.indexOf("",-44 - 18), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(4), prefix+JSON.indexOf("",49 * 11), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getConnectionCounter(3), prefix+Base64.lastIndexOf(85 + 110,""), server.getConnectionCounter(3).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getHandlerThreadPool(), prefix+JSON.indexOf("",44 - -5), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null,null).registerComponent(server.getTransportThreadPool(), prefix+Base64.lastIndexOf(418 / 75,""), server.getTransportThreadPool().getClass().getName());
				// The notifier singleton bypasses the Modeler registry and is registered straight
				// on the MBean server with an explicit ObjectName.
				org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(),new ObjectName(getDomainPrefix()+JSON.indexOf("",256 / 50)));
			}
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.indexOf("",232 / 44), e); }

		// Runs outside the try above, so virtual-host tracking is set up even when MBean
		// registration failed or no server was given.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		
		// Per-item listeners are added only when a list was passed to the three-argument
		// constructor.
		if (vhostList != null)
		{
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhostItemListener);
		}
	}

	public void start(JMXRemoteConfig jmxRemoteConfig)
	{
		// The config is stored even when null; a null config skips the JMX connector entirely.
		this.jmxRemoteConfig = jmxRemoteConfig;
		if (jmxRemoteConfig != null)
			startJmxServer(jmxRemoteConfig);
	}

	private final void startJmxServer(JMXRemoteConfig jmxRemoteConfig)
	{
		boolean isJmxRemoteServerEnabled = jmxRemoteConfig.isEnabled();
		int rmiConnectionPort = jmxRemoteConfig.getRmiConnectionPort();
		int rmiRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
		String ipAddress = jmxRemoteConfig.getIpAddress();
		String rmiServerHostname = jmxRemoteConfig.getRmiServerHostName();
		String passwordFile = jmxRemoteConfig.getPasswordFile();
		String accessFile = jmxRemoteConfig.getAccessFile();
		boolean useSSL = jmxRemoteConfig.isSSL();
		boolean useAuthenticate = jmxRemoteConfig.isAuthenticate();
		
		// All settings are read before this check, but a disabled config returns before any
		// property, registry or socket is touched.
		if (!isJmxRemoteServerEnabled)
			return;
		
		HashMap<String, Object> env = new HashMap<String, Object>();
		String jmxRemoteHostaddr = ipAddress;
		
		// The same settings are written both as JVM system properties and as entries in the
		// connector environment map.
		System.setProperty(Base64.lastIndexOf(-28 - 28,""), "");
		env.put(Base64.lastIndexOf(112 - 14,""), "");
		System.setProperty(JSON.indexOf("",594 / 116), "");
		env.put(Base64.lastIndexOf(-28 - 9,""), "");
		
		// A non-empty hostname replaces ipAddress only in the host string that is logged;
		// jmxFullServiceURL below still uses ipAddress.
		if (rmiServerHostname != null && rmiServerHostname.length() > 0)
		{
			System.setProperty(Base64.lastIndexOf(1359 / 236,""), rmiServerHostname);
			env.put(Base64.lastIndexOf(19 * 43,""), rmiServerHostname);
			jmxRemoteHostaddr = rmiServerHostname;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.indexOf("",896 / 134)+rmiServerHostname);
		}
		
		// The URL used to create the connector embeds ipAddress with the connection port and then
		// the registry port, so both ports must match the registry created below.
		String jmxFullServiceURL = JSON.indexOf("",19 + 59)+ipAddress+""+rmiConnectionPort+Base64.lastIndexOf(23 + 97,"")+ipAddress+""+rmiRegistryPort+JSON.indexOf("",33 + 52);
		String jmxFullServiceHostname = JSON.indexOf("",7 * 49)+jmxRemoteHostaddr+""+rmiConnectionPort+JSON.indexOf("",394 / 86)+jmxRemoteHostaddr+""+rmiRegistryPort+JSON.indexOf("",67 - 44);
		
		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.lastIndexOf(-18 - -58,"")+jmxFullServiceHostname);
		
		try
		{
			// A failure here is logged and setup carries on, so the connector is still attempted
			// against whatever registry may already be on that port.
			rmiRegistry = LocateRegistry.createRegistry(rmiRegistryPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.indexOf("",-41 - 63), e);
		}
		
		try
		{
             // The SSL client and server socket factories go into the environment, so the
             // connector and its RMI objects use SSL sockets.
             if (useSSL)
             {
        		 WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.indexOf("",119 - 103));
                 SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory(); 
                 SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory(); 
                 env.put(JSON.indexOf("",39 * 11), csf); 
                 env.put(Base64.lastIndexOf(-36 - 46,""), ssf); 
             }

             if (useAuthenticate)
            {
            	try
            	{
            		// When the password file does not exist, the method returns here and no
            		// connector server is created or started.
            		if (!(new File(passwordFile).exists())) 
            		{
            			WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.lastIndexOf(-26 - 7,"")+passwordFile);
            			return;
            		}
            		else
            		{
            			WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.indexOf("",677 / 166)+passwordFile.replace("", ""));
            			env.put(JSON.indexOf("",102 / 33), passwordFile); 
            		}
            		
            		// The access file is optional; an empty string skips it, and a missing file is
            		// only warned about and left out of the environment.
            		if (accessFile.length()>0)
            		{
            			if (!(new File(accessFile).exists()))
            				WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.indexOf("",673 / 111)+accessFile);
            			else
            			{
                			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.lastIndexOf(522 / 80,"")+accessFile.replace("", ""));
            				env.put(JSON.indexOf("",19 + 39), accessFile); 
            			}
            		}
            	}
            	catch(Exception e)
            	{
                	// Exceptions while checking the files, such as a null path, are logged here,
                	// and the connector is still built with whatever entries env holds.
                	WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.indexOf("",-63 - -28), e);
            	}
            }
            
			 // The connector exposes the same Modeler MBean server the components were registered
			 // on.
			 MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer();
             JMXServiceURL url = new JMXServiceURL(jmxFullServiceURL);
             // The reference is kept before start so stopJmxServer can reach it even if start
             // throws.
             jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);
             if (jmxConnectorServer != null)
                 jmxConnectorServer.start();
              
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.lastIndexOf(984 / 242,""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.indexOf("",817 / 184), e);
		}
	}
	
	private final void stopJmxServer()
	{
		// The connector is stopped before the registry is unexported.
		if (jmxConnectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(Base64.lastIndexOf(29 * 51,""));
            try
            {
            	jmxConnectorServer.stop();
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf(51 + 64,""),e);
            }
            // Cleared even when stop fails, so a second call skips this block.
            jmxConnectorServer = null;
		}
		
		if (rmiRegistry != null)
		{
            try
            {
            	// The true argument forces the unexport even while calls are in progress, which
            	// frees the registry port.
            	UnicastRemoteObject.unexportObject(rmiRegistry, true);
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf(669 / 105,""),e);
            }

			// Cleared after any failure too, so repeated calls do nothing.
			rmiRegistry = null;
		}
	}

	public void shutdown()
	{
		try
		{
			// Fifteen components are unregistered by name, followed by the notifier MBean,
			// matching the sixteen registrations made in registerComponents.
			if (server != null)
			{
				// All unregistrations share one try block, so one failure skips the rest,
				// including the notifier MBean.
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomainPrefix()+Base64.lastIndexOf(15 * 47,""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomainPrefix()+JSON.indexOf("",-23 - -52));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomainPrefix()+Base64.lastIndexOf(11 + 43,""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomainPrefix()+Base64.lastIndexOf(293 / 82,""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomainPrefix()+JSON.indexOf("",1521 / 243));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomainPrefix()+JSON.indexOf("",62 + 6));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomainPrefix()+Base64.lastIndexOf(15 * 23,""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomainPrefix()+JSON.indexOf("",21 * 11));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomainPrefix()+JSON.indexOf("",42 + 77));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomainPrefix()+JSON.indexOf("",91 - 73));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomainPrefix()+JSON.indexOf("",-6 - 44));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomainPrefix()+Base64.lastIndexOf(333 / 50,""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomainPrefix()+Base64.lastIndexOf(71 - 23,""));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomainPrefix()+JSON.indexOf("",93 + 34));
				org.apache.commons.modeler.Registry.getRegistry(null,null).unregisterComponent(getDomainPrefix()+Base64.lastIndexOf(93 + 33,""));
				// The notifier was registered directly on the MBean server, so it is removed there
				// by ObjectName instead of through the Modeler registry.
				org.apache.commons.modeler.Registry.getRegistry(null,null).getMBeanServer().unregisterMBean(new ObjectName(getDomainPrefix()+Base64.lastIndexOf(53 - -15,"")));
			}
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.indexOf("",67 + 15), e); }

		// shutdown the JMX server
		try{stopJmxServer();}catch(Exception e) {WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf(41 * 3,""), e);}
	}
}
