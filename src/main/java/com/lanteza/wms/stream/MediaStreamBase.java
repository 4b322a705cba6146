/*
 * Holds static values shared across the process: the product name, a non-final field that starts
 * with it, and one map.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public abstract class MediaStreamBase
{
	public static final String PRODUCT_NAME = "Lanteza Media Server";
	public static String p = PRODUCT_NAME;

	// licence info; nothing here fills it
	public static final Map<String, Object> sinfo = new HashMap<String, Object>();
}
