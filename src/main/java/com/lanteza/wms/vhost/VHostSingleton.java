/*
 * Keeps a static registry of virtual hosts keyed by name and broadcasts their lifecycle events to
 * registered listeners. getInstance with create true builds a VHost, stores it, reports it to the
 * server if setServer was called, and fires the create event. init then configures the host, sets
 * up its logging and fires the init event. shutdown fires the start event, shuts the host down,
 * removes it from the map and fires the complete event. Each notify method copies the listener
 * list under its lock and calls the listeners outside it, so a listener may add or remove
 * listeners during a callback.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{

	/**
	 * Maps a name to its VHost. Entries are added only by getInstance with create true, and
	 * removed by shutdown or remove.
	 */
	static private Map vhostsByName = new HashMap();        
    /**
     * Guarded by its own monitor, both in add/remove and while the notify methods take their
     * snapshot.
     */
    static private List vhostListeners = new ArrayList();
    /**
     * Stays null until setServer is called; while it is null, new hosts are not reported to a
     * server.
     */
    private static IServer server = null;

    public static IVHost getInstance(String name)
    {
    	return getInstance(name, false);    	
    }

    /**
     * Returns null for an unknown name when create is false. A repeated call for an existing name
     * returns the stored host and fires no events.
     */
    public static IVHost getInstance(String name, boolean create)
    {
        if (vhostsByName.get(name) == null && create)
        {
            VHost vhost = new VHost(name);            
            vhostsByName.put(name, vhost);            
            // setServer accepts any IServer, but this cast requires the stored object to be a
            // Server.
            if(server != null)
            	((Server)server).onNewVHost(vhost);
            notifyVHostCreate(vhost);
        }
        return (IVHost) vhostsByName.get(name);
    }

	/**
	 * Does nothing for a name that is not registered, so it must follow getInstance(name, true).
	 */
	public static void init(String name, String configDir)
	{
		IVHost vhost = ((IVHost)vhostsByName.get(name));
		if (vhost != null)
		{
			vhost.init(configDir);
			// The logging context is set up before the start message goes out through the host's
			// own logger.
			WMSLoggerFactory.initContextLogging(vhost);
		    WMSLoggerFactory.getLoggerObj(vhost).info(null, null, JSON.indexOf("3.(;=", 21 * 17), "vhost-start", 200, new Object[] { name });
			notifyVHostInit(vhost);
		}
	}
	
	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}
	
	/**
	 * Also runs for an unknown name: the message goes to the class logger, both events receive a
	 * null host, and the map removal is a no-op.
	 */
	public static void shutdown(String vhostName)
	{    		        
        IVHost vhost = ((IVHost) vhostsByName.get(vhostName));
		if (vhost != null)
		{
            WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.lastIndexOf(249 / 61, "rmit|"), "vhost-stop", 200, new Object[] { vhostName });
        }
        else
        {
            WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.lastIndexOf(25 - 51, ""), "vhost-stop", 200, new Object[] { vhostName });
        }

        notifyVHostShutdownStart(vhost);

		if (vhost != null)
		{
			vhost.shutdown();
		}
        // Removal comes after vhost.shutdown(), so a lookup by name made during teardown still
        // finds the host.
        vhostsByName.remove(vhostName);
        notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames()
	{
		// Returns a copy, so the caller can iterate it while hosts are added or removed.
		return new ArrayList(vhostsByName.keySet());
	}

	public static void remove(String vhostName)
	{
		// Drops the entry without calling shutdown and without notifying listeners.
		vhostsByName.remove(vhostName);
	}
	
    public static void addVHostListener(IVHostNotify listener)
    {
        synchronized(vhostListeners)
        {
            vhostListeners.add(listener);
        }
    }

    /**
     * Removes a listener from the same vhost listener list that addVHostListener fills.
     */
    public static void removeApplicationListener(IVHostNotify listener)
    {
        synchronized(vhostListeners)
        {
            vhostListeners.remove(listener);
        }
    }

    public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
    {
        ArrayList<IVHostNotify> tempListeners = null;

        synchronized(vhostListeners)
        {
            // Listeners are called on this snapshot, so listeners registered during the loop are
            // only reached on later events.
            tempListeners = new ArrayList(vhostListeners);
        }

        for(IVHostNotify listener : tempListeners)
        {
            listener.onVHostClientConnect(vhost, client, function, params);
        }
    }

    public static void notifyVHostCreate(IVHost vhost)
    {
        ArrayList<IVHostNotify> tempListeners = null;

        synchronized(vhostListeners)
        {
            tempListeners = new ArrayList(vhostListeners);
        }

        for(IVHostNotify listener : tempListeners)
        {
            listener.onVHostCreate(vhost);
        }
    }

    public static void notifyVHostInit(IVHost vhost)
    {
        ArrayList<IVHostNotify> tempListeners = null;

        synchronized(vhostListeners)
        {
            tempListeners = new ArrayList(vhostListeners);
        }

        for(IVHostNotify listener : tempListeners)
        {
            listener.onVHostInit(vhost);
        }
    }

    public static void notifyVHostShutdownStart(IVHost vhost)
    {
        ArrayList<IVHostNotify> tempListeners = null;

        synchronized(vhostListeners)
        {
            tempListeners = new ArrayList(vhostListeners);
        }

        for(IVHostNotify listener : tempListeners)
        {
            listener.onVHostShutdownStart(vhost);
        }
    }

    public static void notifyVHostShutdownComplete(IVHost vhost)
    {
        ArrayList<IVHostNotify> tempListeners = null;

        synchronized(vhostListeners)
        {
            tempListeners = new ArrayList(vhostListeners);
        }

        for(IVHostNotify listener : tempListeners)
        {
            listener.onVHostShutdownComplete(vhost);
        }
    }
}
