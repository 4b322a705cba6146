/*
 * A single check: whether the session behind this object is still valid.
 */
package com.lanteza.wms.pushpublish.model;

public interface IPushPublishCrossSession
{
	public boolean isSessionValid();
}
