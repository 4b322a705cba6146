/*
 * Connects the admin layer to the vhost lifecycle. On create it attaches an idle worker listener;
 * on init it registers the vhost and its watchdog thread, IO scheduler, thread pools, IO
 * performance counters, properties, connection counters and each stream type with its properties
 * in the commons-modeler Registry under a prefix from the vhost name, then attaches application
 * and acceptor listeners. On shutdown complete it unregisters those names and detaches all three
 * listeners. Three HashMaps keyed by vhost hold the listener instances for removal and are
 * accessed only inside synchronized(this). The enabled flag gates only the registry calls, not the
 * listener attach and detach.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

//
// This class listens for vhost add/removal
//
public class AdminVHostListener implements IVHostNotify
{
		static final public String VHOST_OBJECTNAME = "";
		static final public String VHOST_FILTERNAME = "";
  
    private AdminAgent agent = null;
    /**
     * Keyed by vhost; HashMap.put replaces an existing entry, so a second init for the same vhost
     * keeps only the newest listener here for later removal.
     */
    private Map applicationListeners = new HashMap();
    private Map acceptorListeners = new HashMap();
    private Map idleWorkerListeners = new HashMap();
		private boolean enabled = true;

    public AdminVHostListener(AdminAgent agent)
    {
    	this.agent = agent;
      this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf(37*33,"").toLowerCase());
    }
    
    private final String buildVHostName(IVHost vhost)
    {
    	return(JSON.indexOf("",90+101) + vhost.getName());
    }

    /**
     * The idle worker listener is attached even when enabled is false; that listener checks its
     * own enabled flag before touching the registry.
     */
    public void onVHostCreate(IVHost vhost)
    {
    	try
    	{
    		// The maps are plain HashMaps shared with onVHostInit and onVHostShutdownComplete, so
    		// every access is under this object's monitor.
    		synchronized(this)
    		{
		    	// add idle worker create/destroy listener
		    	AdminVHostIdleWorkerListener application_listener = new AdminVHostIdleWorkerListener(agent, vhost);
		    	// Storing the listener is what lets onVHostShutdownComplete find and detach it
		    	// later.
		    	idleWorkerListeners.put(vhost, application_listener);
		    	vhost.addIdleWorkerListener(application_listener);
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.indexOf("",-51-11), e);
    	}
	}

  public void onVHostInit(IVHost vhost)
	{
  	try
  	{
      // Everything in this block sits in one try, so the first registry call that throws skips all
      // remaining registrations and the listener attach below.
      if (enabled)
      {
        // register the vhost
        String prefix = buildVHostName(vhost);
        Registry.getRegistry(null, null).registerComponent(vhost, prefix + Base64.lastIndexOf(-56-(-51),""), vhost.getClass().getName());
        
        // The cast to VHost throws ClassCastException for any other IVHost implementation, which
        // the catch below logs, leaving the rest of init undone.
        Registry.getRegistry(null, null).registerComponent(((VHost) vhost).getWatchDogThread(), prefix + Base64.lastIndexOf(77+60,""), ((VHost)vhost).getWatchDogThread().getClass().getName());

        // register vhost io scheduler
        Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), prefix + JSON.indexOf("",46+113), vhost.getIOScheduler().getClass().getName());

        // register vhost services
        Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), prefix + JSON.indexOf("",1079/186), vhost.getHandlerThreadPool().getClass().getName());
        Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), prefix + Base64.lastIndexOf(689/108,""), vhost.getTransportThreadPool().getClass().getName());

        // register performance counters
        Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), prefix + JSON.indexOf("",1210/189), vhost.getIoPerformanceCounter().getClass().getName());
        // Counter indexes are registered in the order 0, 1, 2, 4, 3, each under its own suffix
        // after the aggregate counter registered above.
        Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), prefix + JSON.indexOf("",62-7), vhost.getIoPerformanceCounter(0).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), prefix + Base64.lastIndexOf(25*23,""), vhost.getIoPerformanceCounter(1).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), prefix + Base64.lastIndexOf(29+55,""), vhost.getIoPerformanceCounter(2).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), prefix + JSON.indexOf("",116-54), vhost.getIoPerformanceCounter(4).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), prefix + Base64.lastIndexOf(-18-(-11),""), vhost.getIoPerformanceCounter(3).getClass().getName());

        // register vhost properties object
        Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), prefix + Base64.lastIndexOf(727/165,""), vhost.getProperties().getClass().getName());
              
        // connection counters
        Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), prefix + Base64.lastIndexOf(73+80,""), vhost.getConnectionCounter().getClass().getName());
        Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), prefix + Base64.lastIndexOf(51-(-18),""), vhost.getConnectionCounter(0).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), prefix + JSON.indexOf("",629/169), vhost.getConnectionCounter(1).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), prefix + Base64.lastIndexOf(43-16,""), vhost.getConnectionCounter(2).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), prefix + JSON.indexOf("",59*47), vhost.getConnectionCounter(4).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), prefix + Base64.lastIndexOf(119+123,""), vhost.getConnectionCounter(3).getClass().getName());
        
        // register stream counters and properties
        StreamList streamTypes = vhost.getStreamTypes();
				// With no stream type list, no per-type components are registered.
				if (streamTypes != null)
				{
					List names = streamTypes.getStreamTypeNames();
			  		Iterator i = names.iterator();
			  		while(i.hasNext())
			  		{
			  			String streamTypeName = (String) i.next();
			  			StreamItem streamTypeItem = streamTypes.getStreamDef(streamTypeName);

			  			// register stream type object
			  			Registry.getRegistry(null, null).registerComponent(streamTypeItem, prefix + Base64.lastIndexOf(15*15,"") + streamTypeName + JSON.indexOf("",-23-45), streamTypeItem.getClass().getName());
			        
	            // register stream type properties
	            Registry.getRegistry(null, null).registerComponent(streamTypeItem.getProperties(), prefix + Base64.lastIndexOf(-23-10,"") + streamTypeName + JSON.indexOf("",59-54), streamTypeItem.getProperties().getClass().getName());
			  		}
				}
      }
      
      // Reached only if registration above completed or was skipped; when a registration throws,
      // this vhost gets no application or acceptor listener and the maps keep no entry for it.
      synchronized(this)
      {
		  	// add application create/destroy listener
		  	AdminApplicationListener application_listener = new AdminApplicationListener(agent, vhost);
		  	applicationListeners.put(vhost, application_listener);
		  	vhost.addApplicationListener(application_listener);

		  	// add acceptor create/destroy listener
		  	AdminAcceptorListener acceptor_listener = new AdminAcceptorListener(agent, vhost);
		  	acceptorListeners.put(vhost, acceptor_listener);
		  	// The acceptor listener follows the same store-then-attach order as the application
		  	// listener.
		  	vhost.addAcceptorListener(acceptor_listener);
      }
  	}
  	catch (Exception e)
  	{
  		WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.indexOf("",43*29), e);
  	}
	}

  public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}

	public void onVHostShutdownStart(IVHost vhost)
	{
	}

  public void onVHostShutdownComplete(IVHost vhost)
	{
  	try
  	{
  		// unregister vhost related mbeans
  		if (enabled)
  		{
	  		// Eighteen fixed names are unregistered, matching the count of fixed registrations in
	  		// onVHostInit; like init, one throwing call skips the rest, including listener
	  		// removal.
	  		String prefix = buildVHostName(vhost);
  			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.indexOf("",-16-(-39)));
  			Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.lastIndexOf(97+115,""));
	  		Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.indexOf("",17-(-32)));
  			Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.lastIndexOf(61*29,""));
  			Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.lastIndexOf(121-66,""));
  			Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.lastIndexOf(2-(-34),""));
  			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.indexOf("",378/64));
  			Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.lastIndexOf(61*25,""));
  			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.indexOf("",-4-32));
  			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.indexOf("",98-73));
  			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.indexOf("",-12+119));
  			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.indexOf("",89-69));
  			Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.lastIndexOf(85-55,""));
  			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.indexOf("",432/102));
  			Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.lastIndexOf(7*47,""));
  			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.indexOf("",31-25));
  			Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.lastIndexOf(841/127,""));
  			Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.lastIndexOf(9*51,""));

	        // remove stream properties
          StreamList streamTypes = vhost.getStreamTypes();
					// The stream type names are read again from the vhost at shutdown rather than
					// remembered from init.
					if (streamTypes != null)
					{
						List names = streamTypes.getStreamTypeNames();
				  		Iterator i = names.iterator();
				  		while(i.hasNext())
				  		{
				  			String streamTypeName = (String) i.next();
				  			
			            // remove stream type object
			  				Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.indexOf("",792/183) + streamTypeName + Base64.lastIndexOf(43-29,""));

			            // remove stream properties
			  				Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.indexOf("",907/168) + streamTypeName + Base64.lastIndexOf(3*19,""));
				  		}
					}
  		}
  		
  		// remove application create/destroy listener
  		AdminApplicationListener application_listener = null;
	  	// remove acceptor create/destroy listener
  		AdminAcceptorListener acceptor_listener = null;
  		AdminVHostIdleWorkerListener idleWorker_listener = null;
    	// Entries are removed under the lock, and the vhost remove calls run after it is released.
    	synchronized(this)
    	{
    		application_listener = (AdminApplicationListener) applicationListeners.remove(vhost);
  	  	acceptor_listener = (AdminAcceptorListener) acceptorListeners.remove(vhost);
  	  	idleWorker_listener = (AdminVHostIdleWorkerListener) idleWorkerListeners.remove(vhost);
    	}
    	
    	// Each listener is null when no entry was stored, for example when init failed before the
    	// attach block, and the matching removal is then skipped.
    	if (application_listener != null)
    		vhost.removeApplicationListener(application_listener);
    	
    	if (acceptor_listener != null)
    		vhost.removeAcceptorListener(acceptor_listener);
    	
    	// The idle worker listener added in onVHostCreate is detached last, whether or not enabled
    	// is set.
    	if (idleWorker_listener != null)
      		vhost.removeIdleWorkerListener(idleWorker_listener);
  	}
  	catch (Exception e)
  	{
  		WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.indexOf("",48+45), e);
  	}
	}
}
