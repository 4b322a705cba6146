/*
 * Declares what an application offers: its named instances, which can be looked up, counted, shut
 * down or removed, its paths, config text and properties, listeners for instance events, and
 * connection and I/O counters, both overall and per transport id.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	void shutdown(boolean immediate);
	void shutdownAppInstance(String instance);
	List<String> getAppInstanceNames();
	int getInstanceCount();
	void removeAppInstance(IApplicationInstance appInstance);
	String getApplicationPath();
	String getConfigPath();
	boolean isAppInstanceLoaded(String instance);
	IApplicationInstance getAppInstance(String instance);
	String getName();
	void setName(String name);
	IVHost getVHost();
	WMSProperties getProperties();
	void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	ConnectionCounter getConnectionCounter();
	ConnectionCounterSimple getConnectionCounter(int transportId);
	String getDateStarted();
	String getTimeRunning();
	double getTimeRunningSeconds();
	IOPerformanceCounter getIoPerformanceCounter();
	IOPerformanceCounter getIoPerformanceCounter(int transportId);
	String readAppConfig(String docType);
	boolean writeAppConfig(String docETag, String configXML);
	/**
	 * Reports protocol use by filling an array the caller supplies rather than returning one.
	 */
	void getProtocolUsage(boolean[] usesProtocol);
	boolean isRunning();
}
