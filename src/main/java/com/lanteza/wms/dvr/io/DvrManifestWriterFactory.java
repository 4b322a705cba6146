/*
 * Builds a manifest persister by reflection from a class name and initialises it with the
 * application, file system and stream store. It returns null when the class cannot be loaded or
 * instantiated, or does not implement IDvrManifestPersister.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> loggerClass = DvrManifestWriterFactory.class;

	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, IDvrStreamStore dvrStore)
	{
		IDvrManifestPersister dvrManifestPersister = null;
		
		try
		{
			Object obj = Class.forName(className).newInstance();
			// A class of the wrong type is logged and replaced by null, so the cast below yields
			// null instead of throwing.
			if (!(obj instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", -36 - -35)+className+JSON.indexOf("", 54 + 109));
				obj=null;
			}
			dvrManifestPersister = (IDvrManifestPersister)obj;
			
			if (dvrManifestPersister != null)
				dvrManifestPersister.init(appInstance,fileSystem,dvrStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 472 / 97), e);
		}

		return dvrManifestPersister;
	}
}
