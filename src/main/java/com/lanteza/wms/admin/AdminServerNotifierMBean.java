/*
 * An empty management interface that declares no operations or attributes.
 */
package com.lanteza.wms.admin;

public interface AdminServerNotifierMBean
{
}
