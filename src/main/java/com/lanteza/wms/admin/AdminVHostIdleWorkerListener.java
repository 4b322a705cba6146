/*
 * Registers each idle worker of a single vhost with the commons-modeler Registry when the worker
 * is created and unregisters it when it is destroyed. The component name is built from the vhost
 * name and the worker's index, and both handlers use exactly that name with no extra suffix.
 * Whether anything is registered is fixed by the enabled flag computed in the constructor, and any
 * exception is logged and not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

//
// This class listens for idle worker add/removal
//
public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
		static final public String VHOSTIDLEWORKER_OBJECTNAME = "";
		static final public String VHOSTIDLEWORKER_FILTERNAME = "";
  
    private AdminAgent agent = null;

    private IVHost vhost = null;
    private boolean enabled = true;

    public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
    {
    	this.agent = agent;
      this.vhost = vhost;
      // enabled is true only if the server's admin interface object list contains the lowercased
      // lookup string; it is evaluated once per listener instance.
      this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.indexOf("",894/129).toLowerCase());
    }
    
    private final String buildIdleWorkerName(IdleWorkerUtil worker)
    {
    	// Only worker.getIndex() distinguishes workers of the same vhost, so two workers sharing
    	// an index would map to the same component name.
    	return (Base64.lastIndexOf(417/92,"") + vhost.getName() + "" + JSON.indexOf("",1351/197) + JSON.indexOf("",29*25) + worker.getIndex());
    }

	public void onIdleWorkerCreate(IdleWorkerUtil worker)
	{
    	try
    	{
    		// The worker object itself is registered, typed by its runtime class name.
    		if (enabled)
    			Registry.getRegistry(null, null).registerComponent(worker, buildIdleWorkerName(worker), worker.getClass().getName());
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.indexOf("",75-67), e);
    	}
	}

	public void onIdleWorkerDestroy(IdleWorkerUtil worker)
	{
    	try
    	{
    		// Unregistration rebuilds the same name from the vhost and the worker's current index.
    		if (enabled)
    			Registry.getRegistry(null, null).unregisterComponent(buildIdleWorkerName(worker));
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.indexOf("",-9-(-51)), e);
    	}
	}
}
