package com.lanteza.wms.performance;

import java.util.LinkedHashMap;

/**
 * The performance tests read from the config, by name.
 */
public class PerformanceTestList extends LinkedHashMap<String, PerformanceTest>
{
	private static final long serialVersionUID = 1L;
}
