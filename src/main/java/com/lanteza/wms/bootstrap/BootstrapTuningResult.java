package com.lanteza.wms.bootstrap;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

/** The heap size (megabytes) and garbage collector a tuning config comes to on this machine. */
public class BootstrapTuningResult
{
	private long heapSize = 0;
	private String gcStr = null;

	/** An "auto" heap is the heap this JVM runs with; no GC options name the collectors this JVM runs. */
	public static BootstrapTuningResult calculateTuning(BootstrapSystemTuningInfo info, BootstrapTuningConfig config)
	{
		BootstrapTuningResult result = new BootstrapTuningResult();
		String heap = config.getHeapSize() == null ? "" : config.getHeapSize().trim().toUpperCase();
		if (heap.length() == 0 || heap.equals("AUTO"))
			result.heapSize = info.getHeapMemory();
		else
		{
			char unit = heap.charAt(heap.length() - 1);
			long value = Long.parseLong(Character.isDigit(unit) ? heap : heap.substring(0, heap.length() - 1));
			if (unit == 'G')
				result.heapSize = value * 1024;
			else if (unit == 'K')
				result.heapSize = value / 1024;
			else if (unit == 'M')
				result.heapSize = value;
			else
				result.heapSize = value / (1024 * 1024);
		}

		if (config.getGCStr() != null && config.getGCStr().trim().length() > 0)
			result.gcStr = config.getGCStr().trim();
		else
		{
			StringBuilder names = new StringBuilder();
			for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
				names.append(names.length() > 0 ? ", " : "").append(gc.getName());
			result.gcStr = names.toString();
		}
		return result;
	}

	public long getHeapSize()
	{
		return heapSize;
	}

	public String getGCStr()
	{
		return gcStr;
	}
}
