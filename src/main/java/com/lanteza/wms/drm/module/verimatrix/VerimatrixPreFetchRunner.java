/*
 * Caches Verimatrix keys by position id and fetches missing ones from the key server chosen by
 * resource type. getKey serves a caller directly, fetching synchronously on a miss. preFetchKey
 * queues work and schedules this runnable on the shared thread pool. run drains the queue and
 * stores good keys in the same map. trim evicts entries that have not been touched for trimTimeout
 * milliseconds. One lock guards the queue, the map and the isRunning and active flags, and
 * deactivate stops both scheduling and draining.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable {

	/**
	 * True from the moment runIfNeeded submits this runnable until run finds no more work, so at
	 * most one drain task exists per runner.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	
	protected ThreadPool threadPool = null;	
	protected ModuleDRMVerimatrix module = null;
	
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	/**
	 * Idle time in milliseconds before trim evicts an entry; 600000 is ten minutes.
	 */
	protected int trimTimeout = 600000;
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module) {
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * Returns the cached resource or fetches one synchronously, using that type's request timeout.
	 * It returns null when the server is reported unavailable, the key is not good, or the request
	 * throws. A cache hit does not change lastAccessTime; only preFetchKey refreshes an existing
	 * entry.
	 */
	public VerimatrixResource getKey(String streamName, long position, String contentId, int resourceType) {
		VerimatrixResource resource = null;
		
		String positionId = VerimatrixResource.getPositionId(streamName, position, contentId, resourceType);
		
		if (resource == null) {
			synchronized(lock) {
				resource = resourceList.get(positionId);
			}
			if (resource != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.lastIndexOf(27-58, "")+positionId);
		}

		
		if (resource == null)
		{
			try {
				
				if (module.isServerAvailable(resourceType))
				{
					// contact key server
					VerimatrixKeyResponse response = null;
					
					// Any type other than smooth or cupertino uses the MPEG-DASH server settings.
					if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						response = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.smoothRequestTimeout, module.smoothKeyServerSecure, streamName, contentId, position, resourceType);
					else if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
						response = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.cupertinoRequestTimeout, module.cupertinoKeyServerSecure, streamName, contentId, position, resourceType);
					else
						response = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.mpegdashRequestTimeout, module.mpegdashKeyServerSecure, streamName, contentId, position, resourceType);
					
					if (response.isGoodKey())
					{					
						resource = new VerimatrixResource(streamName, position, contentId, resourceType);
	                	resource.key = response.key;
	                	resource.location = response.location;
	                	resource.locationBase = response.locationBase;
	                	resource.lastAccessTime = System.currentTimeMillis();
	                	// Only smooth responses have their key id and license URLs copied onto the
	                	// resource.
	                	if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH) {
		                	resource.keyId = response.keyId;
		                	resource.laUrl = response.laurl;
		                	resource.lauUrl = response.lauurl;
	                	}
	                	// Two callers that miss at the same time can both fetch; the later put
	                	// replaces the earlier entry.
	                	synchronized(lock) {
		                	resourceList.put(positionId, resource);
	                	}
					}
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.lastIndexOf(30+57, ""), e);
			}
			if (resource != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.indexOf("", 19-5)+positionId+
							JSON.indexOf("",632/162)+BufferUtils.encodeHexString(resource.key));
    	}
		
		if (resource == null && module.debugLog)
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.indexOf("", 6+111)+positionId);
    	
		return resource;		
	}
	
	public void preFetchKey(String streamName, long position, String contentId, int resourceType) {
		preFetchKey(new VerimatrixResource(streamName, position, contentId, resourceType));
	}
	
	/**
	 * If the key is already cached, only its access time is refreshed, which keeps it from being
	 * trimmed. Otherwise the resource is queued unless an equal one (by VerimatrixResource.equals)
	 * is already waiting. runIfNeeded is called while still holding the lock, so the queue cannot
	 * change between adding and scheduling.
	 */
	public void preFetchKey(VerimatrixResource resource) {
		
		String positionId = resource.getPositionId();
		
		long nowts = System.currentTimeMillis();
		
		synchronized(lock) {
			VerimatrixResource vresource = resourceList.get(positionId);
			if (vresource != null) {
				vresource.lastAccessTime = nowts;
			}
			else {
				if (!fetchQueue.contains(resource)) {
					fetchQueue.add(resource);
				}
			}

			runIfNeeded();
		}		
	}
	
	/**
	 * Empties only the cache; queued prefetches stay and will repopulate it.
	 */
	public void clearCache() {
		synchronized(lock) {
			resourceList.clear();
		}			
	}

	public int getTrimTimeout() {
		return trimTimeout;
	}
	
	public void setTrimTimeout(int trimTimeout) {
		this.trimTimeout = trimTimeout;
	}
	
	public boolean isRunning() {
		synchronized(lock) {
			return isRunning;
		}	
	}
	
	/**
	 * isRunning is set before execute so that a second preFetchKey cannot submit another task
	 * while this one is pending.
	 */
	protected void runIfNeeded() {
		synchronized(lock) {
			if (active && !isRunning && isWorkWaiting()) {
				isRunning = true;
				threadPool.execute(this);
			}				
		}
	}
	
	public boolean isWorkWaiting() {
		boolean result = false;
		synchronized(lock) {
			result = fetchQueue.size() > 0;
		}	
		return result;
	}
	
	public void deactivate() {
		synchronized(lock) {
			active = false;
		}		
	}
	
	/**
	 * Copies the values under the lock, then checks each entry under its own short lock, so
	 * callers are not blocked for the whole scan. One timestamp is used for every entry. For
	 * example, with the default timeout, an entry last touched at 0 is removed when now is 600001.
	 * The scan stops as soon as the runner is deactivated.
	 */
	public void trim() {
		long nowts;
		
		List<VerimatrixResource> vList = new ArrayList<VerimatrixResource>();
		
		synchronized(lock) {
			if (!active)
				return;
			
			vList.addAll(resourceList.values());
		}			

		nowts = System.currentTimeMillis();
		
		String positionId;
		VerimatrixResource resource;
		
		boolean wasFound;
		for (int i = 0; i < vList.size(); i++) {
			resource = vList.get(i);
			positionId = resource.getPositionId();
			wasFound = false;
			synchronized(lock) {
				if (nowts-resource.lastAccessTime > trimTimeout) {
    				resourceList.remove(positionId);
    				wasFound = true;
				}
				if (!active)
					return;
			}
			if (wasFound && module.debugLog)			
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.indexOf("", 277/43)+positionId);
		}				
	}

	/**
	 * The first pass has no resource yet, so it goes straight to dequeuing. Each later pass
	 * fetches the resource taken on the previous pass and then takes the next one.
	 */
	public void run() {
		VerimatrixResource resource = null;
		
		while (true)
		{
			try
			{
				
				if (resource != null && module.isServerAvailable(resource.resourceType))
				{

					// contact key server
					VerimatrixKeyResponse response = null;
					
					if (resource.resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						response = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.pingTimeout, module.smoothKeyServerSecure, resource.streamName, resource.contentId, resource.position, resource.resourceType);
					else if(resource.resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
						response = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.pingTimeout, module.cupertinoKeyServerSecure, resource.streamName, resource.contentId, resource.position, resource.resourceType);
					else
						response = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.pingTimeout, module.mpegdashKeyServerSecure, resource.streamName, resource.contentId, resource.position, resource.resourceType);
					
					if (response.isGoodKey())
					{	  
						String positionId = resource.getPositionId();

						// The fetched key is stored on the queued object itself, which then
						// becomes the cache entry.
						resource.key = response.key;
						resource.location = response.location;
						resource.locationBase = response.locationBase;
						resource.lastAccessTime = System.currentTimeMillis();
						synchronized(lock) {
		                	resourceList.put(positionId, resource);
	                	}
					}
				}
			}
			catch(Exception e)
			{
				// A failed fetch is logged and the loop moves on to the next queued item.
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(JSON.indexOf("", 1377/250), e);
			}
			
			// see if any more work in the queue
			boolean isLastRun = false;
			
        	// Clearing isRunning in the same locked block that sees the empty queue means any
        	// preFetchKey that arrives afterwards finds isRunning false and schedules a new run.
        	synchronized(lock) {
	        	if (active && fetchQueue.size() > 0)
	        		resource = fetchQueue.remove(0);
	        	else {
	        		isRunning = false;
	        		isLastRun = true;
	        	}
        	}
			
			if (isLastRun)
				break;
		}
	}

}
