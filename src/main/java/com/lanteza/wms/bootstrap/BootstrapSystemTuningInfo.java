package com.lanteza.wms.bootstrap;

/** What the machine and this JVM offer: processor cores and heap memory (megabytes). */
public class BootstrapSystemTuningInfo
{
	private int cores = 1;
	private long heapMemory = 0;

	public static BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		BootstrapSystemTuningInfo info = new BootstrapSystemTuningInfo();
		info.cores = Runtime.getRuntime().availableProcessors();
		info.heapMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024);
		return info;
	}

	public int getCores()
	{
		return cores;
	}

	public long getHeapMemory()
	{
		return heapMemory;
	}
}
