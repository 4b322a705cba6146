package com.lanteza.wms.bootstrap;

/** The tuning asked for the server's JVM: heap size ("auto" or a size such as 2048M or 4G) and garbage collector options (empty: the JVM's own). */
public class BootstrapTuningConfig
{
	private String heapSize = "auto";
	private String gcStr = "";

	public String getHeapSize()
	{
		return heapSize;
	}

	public void setHeapSize(String heapSize)
	{
		this.heapSize = heapSize;
	}

	public String getGCStr()
	{
		return gcStr;
	}

	public void setGCStr(String gcStr)
	{
		this.gcStr = gcStr;
	}
}
