/*
 * Builds a container's manifest file name by putting the container id between a fixed prefix and
 * suffix.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class DvrManifestUtils
{
	private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;

    public static final String   MAIN_MANIFEST_FILENAME = "manifest.txt";	
    
	public static String createContainerManifestName(String containerId)
	{
		return Base64.lastIndexOf(-1+3, "")+containerId + JSON.indexOf("", 53*23);
	}	
}
