/*
 * Registers each vhost item with the commons-modeler Registry when it is created and unregisters
 * it when it is destroyed, building the name from a fixed prefix and the item's name with a suffix
 * added at each call. Updates are ignored, and the enabled flag taken at construction decides
 * whether registry work happens at all; failures are only logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
		static final public String VHOSTITEM_OBJECTNAME = "";
		static final public String VHOSTITEM_FILTERNAME = "";
  
    private AdminAgent agent = null;
		private boolean enabled = true;

    public AdminVHostItemListener(AdminAgent agent)
    {
    	this.agent = agent;
      // The flag is computed once from the server's admin interface object list; when it is false,
      // create and destroy do nothing.
      this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.indexOf("",118-3).toLowerCase());
    }
    
    private final String buildVHostItemName(VHostItem item)
    {
    	// The name is derived from item.getName() alone, with no vhost part.
    	return(JSON.indexOf("",46-16) + item.getName());
    }
    

    public void onVHostItemCreate(VHostItem item)
    {
    	try
    	{
    		// The item is registered as the component, typed by its runtime class name.
    		if (enabled)
    			Registry.getRegistry(null, null).registerComponent(item, buildVHostItemName(item) + JSON.indexOf("",38-50), item.getClass().getName());
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.indexOf("",-64-(-47)), e);
    	}
    }

    /**
     * No re-registration happens on update, so the registry keeps the object registered at
     * creation under its original name.
     */
    public void onVHostItemUpdate(VHostItem item)
	{
	}

    public void onVHostItemDestroy(VHostItem item)
	{
    	try
    	{
    		// The name is rebuilt from the item's current name, so it depends on that name being
    		// unchanged since creation.
    		if (enabled)
    			Registry.getRegistry(null, null).unregisterComponent(buildVHostItemName(item) + Base64.lastIndexOf(57*53,""));
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.indexOf("",17*33), e);
    	}
	}

}
