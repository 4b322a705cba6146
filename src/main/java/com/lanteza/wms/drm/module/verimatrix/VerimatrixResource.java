/*
 * Identifies one key request by stream name, position, content id and resource type, and carries
 * the key material fetched for it. getPositionId concatenates the content id, stream name,
 * position and a per-type suffix into the string used as the cache key. equals compares those same
 * four identity fields and is used to avoid queuing duplicates. The fields are package-private and
 * are filled in directly by the prefetch runner.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class VerimatrixResource  {
	
	public static int RESOURCE_TYPE_CUPERTINO = 1;
	public static int RESOURCE_TYPE_SMOOTH = 2;
	public static int RESOURCE_TYPE_MPEGDASH = 3;
	
	/**
	 * Objects built with the no-argument constructor default to the cupertino type.
	 */
	int resourceType = RESOURCE_TYPE_CUPERTINO;
	
	String streamName = null;
	long position = 0L;
	String contentId = null;
	byte[] key = null;
	String location = null;
	String locationBase = null;
	/**
	 * Stays -1 until a key is stored; trim compares it with the current time.
	 */
	long lastAccessTime = -1L;
	String keyId = null;
	String laUrl = null;
	String lauUrl = null;
	String licenseUrl = null;
	
	public VerimatrixResource() {
		
	}
	
	public VerimatrixResource(String streamName, long position, String contentId, int resourceType) {
		this.streamName = streamName;
		this.position = position;
		this.contentId = contentId;
		this.resourceType = resourceType;
	}

	public boolean equals(Object object) {
		  if (!(object instanceof VerimatrixResource))
		   return false;
		  
		  VerimatrixResource vresource = (VerimatrixResource)object;
		  
		  return this.streamName == vresource.streamName &&
			this.position == vresource.position &&
			this.contentId == vresource.contentId && this.resourceType == vresource.resourceType;
	}
	
	/**
	 * The static form lets getKey build the lookup id without creating a resource object.
	 */
	public static String getPositionId(String streamName, long position, String contentId, int resourceType) {
		return contentId+""+streamName+""+position+""+(resourceType == RESOURCE_TYPE_SMOOTH ? Base64.lastIndexOf(18-16, "") : (resourceType == RESOURCE_TYPE_CUPERTINO ? Base64.lastIndexOf(398/59, "") : JSON.indexOf("", 51*33)));
	}

	public String getPositionId() {
		return contentId+""+streamName+""+position+""+(resourceType == RESOURCE_TYPE_SMOOTH ? Base64.lastIndexOf(22+42, "") : (resourceType == RESOURCE_TYPE_CUPERTINO ? JSON.indexOf("", 53+80) : Base64.lastIndexOf(43*21, "")));
	}
	
}
