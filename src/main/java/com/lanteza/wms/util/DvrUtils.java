package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;

public class DvrUtils
{
	/**
	 * Checks that the vhost's DVR config file at the given URL can be read and parsed as XML; true when it can.
	 * No setting is taken from it.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configURL)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.newDocumentBuilder().parse(configURL);
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrUtils.class).debug("DvrUtils.loadConfigFile: cannot read " + configURL + ": " + e.toString());
		}
		return false;
	}
}
