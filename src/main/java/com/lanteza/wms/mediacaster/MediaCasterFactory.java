/*
 * Creates media casters by reflection from the class name in a MediaCasterItem, initializes them,
 * and logs failures rather than throwing.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	/**
	 * loads the Mediacaster as defined by the parameters and caller settings
	 * @return The initialized instance, or null if it could not be created
	 */

	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef,IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;
		try
		{
			// The class named by getBaseClass must implement IMediaCaster and have an accessible
			// no-argument constructor, or the cast or newInstance throws.
			Class c = Class.forName(mediaCasterDef.getBaseClass());
			if (c == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.indexOf("", 595 / 113) + mediaCasterDef.getBaseClass());
			}
			else
			{
				mediaCaster = (IMediaCaster)c.newInstance();
				if (mediaCaster == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(103 - 89, "") + mediaCasterDef.getBaseClass());
				}
				else
				{
					mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception from lookup, instantiation, the cast or init is logged with the
			// definition name. If init throws, the instance already created is still returned
			// rather than null.
			WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.lastIndexOf(1439 / 243, "") + mediaCasterDef.getName() + "", e);
		}

		return mediaCaster;
	}

}
