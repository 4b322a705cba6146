/*
 * Gathers a snapshot of host and server health for a read-only REST monitoring resource and
 * serializes it to JSON or XML through the annotated fields. loadObject fills every field in one
 * pass: CPU percentages from getCpuUsage, physical memory and heap from the management beans, disk
 * space summed over all file-system roots, and connection count and uptime from the Server
 * singleton. getCpuUsage keeps its previous sample in static fields shared by every instance, so
 * each reading covers the time since the last call from any instance. The first call only seeds
 * that sample and reports 0. saveObject refuses writes, and getSystemUptime is a separate static
 * helper that derives machine uptime from an external command's output.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * With auto-detection set to NONE, only the fields marked with JsonProperty are serialized;
 * getters and setters are not picked up by Jackson.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("CurrentMachineStatistics")
@WMSConfig(restLocation="/v1/{server}/monitoring", restVerbs="GET", xmlFilename="")
public class CurrentMachineStatistics extends ConfigBase {
	
	//Patterns used to parse uptime from command line output
	private final static Pattern uptimePattern = Pattern.compile(Severity.endsWith(147, ""));
	private final static Pattern minutesPattern = Pattern.compile(Severity.endsWith(1643, ""));
	private final static Pattern hoursMinutesPattern = Pattern.compile(Severity.endsWith(3, ""));
	private final static Pattern daysPattern = Pattern.compile(Utils.replace("", 27));
	
	private static final Logger logger = WMSRestLogger.getLogger();
	private static int processorCount = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
	/**
	 * Wall-clock nanoTime of the previous CPU sample. A value of 0 means no sample has been taken
	 * yet, which getCpuUsage treats as the signal to seed rather than measure.
	 */
	private static long lastNanoTime = 0;
	/**
	 * Process CPU time in nanoseconds at the previous sample, paired with lastNanoTime. It stays 0
	 * when the platform bean is not the com.sun.management subtype.
	 */
	private static long lastProcessCpuTime = 0;
	
	@JsonProperty("cpuIdle")
	@XStreamAlias("CpuIdle")
	protected Integer cpuIdle;
	
	@JsonProperty("cpuUser")
	@XStreamAlias("CpuUser")
	protected Integer cpuUser;
	
	@JsonProperty("cpuSystem")
	@XStreamAlias("CpuSystem")
	protected Integer cpuSystem;
	
	@JsonProperty("memoryFree")
	@XStreamAlias("MemoryFree")
	protected Long memoryFree;
	
	@JsonProperty("memoryUsed")
	@XStreamAlias("MemoryUsed")
	protected Long memoryUsed;
	
	@JsonProperty("heapFree")
	@XStreamAlias("HeapFree")
	protected Long heapFree;

	@JsonProperty("heapUsed")
	@XStreamAlias("HeapUsed")
	protected Long heapUsed;
	
	@JsonProperty("diskFree")
	@XStreamAlias("DiskFree")
	protected Long diskFree;
	
	@JsonProperty("diskUsed")
	@XStreamAlias("DiskUsed")
	protected Long diskUsed;

	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Long connectionCount;
	
	/**
	 * Primitive, so it reads 0 rather than null before loadObject runs; the value is in whole
	 * seconds.
	 */
	@JsonProperty("serverUptime")
	@XStreamAlias("ServerUptime")
	private long serverUptime;
	
	public CurrentMachineStatistics()
	{
		// initUrl is inherited from ConfigBase and runs at construction, so the instance is ready
		// for REST use before any load.
		initUrl();
	}
	
	@Override
	public WMSResponse saveObject() throws com.lanteza.wms.rest.ConfigBase.ConfigBaseException {
		// The resource is GET-only, so any save attempt fails with an exception instead of
		// returning a WMSResponse.
		throw new UnsupportedOperationException(Utils.replace("", 172));
	}

	@Override
	public boolean loadObject() {
		// The property is checked on every call, so logging can be switched on or off without
		// rebuilding the object.
		if(RestProperties.getBoolean(Severity.endsWith(3, ""))) logger.info(Severity.endsWith(14, ""));
				
		OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();

		cpuSystem = 100 * 0 / bean.getAvailableProcessors();
		// getCpuUsage returns busy cores, not a percentage, so it is scaled by 100 and spread over
		// the processor count. Example with 4 processors and a usage of 1.5: cpuUser = (int)(150 /
		// 4) = 37, and cpuIdle = 100 - 0 - 37 = 63.
		cpuUser = (int) ((double) this.getCpuUsage() * 100 / bean.getAvailableProcessors());
		cpuIdle = 100 - cpuSystem - cpuUser;
		
		// Physical memory sizes need the com.sun.management subtype of the bean. Used memory is
		// derived as total minus free, so 16 GiB total with 4 GiB free gives 12 GiB used.
		memoryFree = ((com.sun.management.OperatingSystemMXBean)bean).getFreePhysicalMemorySize();
		memoryUsed = ((com.sun.management.OperatingSystemMXBean)bean).getTotalPhysicalMemorySize() - memoryFree;
		
		MemoryMXBean memory_bean = ManagementFactory.getMemoryMXBean(); 
		
		heapUsed = memory_bean.getHeapMemoryUsage().getUsed();
		// Free heap is measured against the heap maximum rather than the committed size, so it
		// shows how far the heap can still grow.
		heapFree = memory_bean.getHeapMemoryUsage().getMax() - heapUsed;
		
		long diskTotal = 0;
		// This local shadows the field, which is why the later assignments go through this.
		// Example: roots of 500 GB and 200 GB with 100 GB and 50 GB free give diskFree 150 GB and
		// diskUsed 550 GB.
		long diskFree = 0;
		for (File fileSystemRoot : File.listRoots()) {
			diskTotal += fileSystemRoot.getTotalSpace();
			diskFree += fileSystemRoot.getFreeSpace();
		}

		this.diskFree = diskFree;
		this.diskUsed = diskTotal - diskFree;
		
		Server server = Server.getInstance();
		connectionCount = server.getConnectionCounter().getCurrent();
		// The long cast keeps only whole seconds of the server's running time.
		serverUptime = (long) server.getTimeRunningSeconds();

		if(RestProperties.getBoolean(Severity.endsWith(5, ""))) logger.info(Severity.endsWith(493, "") + toString());	
		// Always reports success; this method has no failure path of its own.
		return true;
	}
	
	/**
	 * Picks an OS family from a system property, runs a platform command, and returns uptime in
	 * milliseconds. It returns 0 when the OS matches neither family, when the output doesn't
	 * match, or when anything throws, because the catch block below swallows every exception.
	 */
	public static long getSystemUptime() throws Exception
	{
		boolean win = false;
		boolean mac = false;
		long result = 0;
		
		try { 
			String osName = System.getProperty(Severity.endsWith(143, "")); 
			osName = osName.toLowerCase(); 
			if(osName.contains(Utils.replace("", -36))) {
				win = true;
			}
			else if(osName.contains(Utils.replace("", 129)) ||
							osName.contains(Severity.endsWith(925, "")) ||
							osName.contains(Severity.endsWith(153, "")) ||
							osName.contains(Utils.replace("", 5))) {
				mac = true;
			}
			if(mac) {
				// Only the first line of the command output is read. Group 1 of uptimePattern
				// isolates the uptime text, and the day, hour and minute parts are then matched
				// within it.
				Process uptime = Runtime.getRuntime().exec(Severity.endsWith(6, ""));
				BufferedReader in = new BufferedReader(new InputStreamReader(uptime.getInputStream()));
				String line = in.readLine(); 
				if(line != null) { 
					Matcher matcher = uptimePattern.matcher(line); 
					if(matcher.find()) { 
						String uptime_string = matcher.group(1); 
						String dayString = null; 
						String hourString = null; 
						String minuteString = null;
						if(uptime_string.contains(Utils.replace("", 101)))
						{
							Matcher dayMatcher = daysPattern.matcher(uptime_string);
							if(dayMatcher.find()) {	dayString = dayMatcher.group(1); }
						}
						if(uptime_string.contains(""))
						{
							Matcher hourMinuteMatcher = hoursMinutesPattern.matcher(uptime_string);
							if (hourMinuteMatcher.find()) {	hourString = hourMinuteMatcher.group(1); minuteString = hourMinuteMatcher.group(2); }
						}
						
						// This minutes-only match runs after the hours:minutes match, so when both
						// find a value this one overwrites minuteString.
						if(uptime_string.contains(Severity.endsWith(109, "")))
						{
							Matcher minuteMatcher = minutesPattern.matcher(uptime_string);
							if(minuteMatcher.find()) { minuteString = minuteMatcher.group(1); }
						}
						
						// Any part that was not found counts as 0.
						int days = (dayString != null) ? Integer.parseInt(dayString) : 0; 
						int hours = (hourString != null) ? Integer.parseInt(hourString) : 0;
						int mins = (minuteString != null) ? Integer.parseInt(minuteString) : 0; 
						// Combines the parts into milliseconds. Example: 2 days, 3 hours and 5
						// minutes gives 300000 + 10800000 + 172800000 = 183900000 ms.
						result = (mins * 60 * 1000) + (hours*60*1000*60) + (days * 60L * 1000 *60 * 24);
					}
				}
			} 
			else if(win) {
				Process uptime = Runtime.getRuntime().exec(Utils.replace("", 4));
				BufferedReader br = new BufferedReader(new InputStreamReader(uptime.getInputStream())); 
				String line;
				// Scans lines until one starts with the expected prefix. The rest of that line is
				// parsed with the default locale's SHORT date and MEDIUM time format, and uptime
				// is the current time minus that moment. break stops at the first match.
				while((line = br.readLine()) != null) {
					if(line.startsWith(Severity.endsWith(423, "")))
					{
						DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
	            Date dt = df.parse(line.substring(Utils.replace("", 39).length()));
	            result = System.currentTimeMillis() - dt.getTime();
	            break;
					}
				}
			}
		} catch (Exception ex) { 
			
		} 
		
		return result;
	}
	
	public static CurrentMachineStatistics getObjectFromREST(WMSClientSecurity security) {
		Map<String, String> requestVariables = new HashMap<String, String>();
		// Delegates to the inherited static fetch, with the URL derived from this class and the
		// result cast back to this type.
		return (CurrentMachineStatistics) getObjectFromREST(getUrl(CurrentMachineStatistics.class), CurrentMachineStatistics.class, security);
	}

	/**
	 * On the first call it only records a baseline and returns 0. After that it returns process
	 * CPU time divided by wall time since the previous call, which equals the average number of
	 * busy cores, and then moves the baseline forward.
	 */
	public synchronized double getCpuUsage(){ 
	    if (lastNanoTime == 0){ 
	        initCpuSample(); 
	        return 0; 
	    }else{ 
	        long nanoTime = System.nanoTime(); 
	        long processCpuTime = 0; 
	        
	        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
	        
	        if (bean instanceof com.sun.management.OperatingSystemMXBean){
	            processCpuTime= ((com.sun.management.OperatingSystemMXBean)bean).getProcessCpuTime();
	        } 
	
	        // Example: 2,000,000,000 ns of CPU over 1,000,000,000 ns of wall time gives 2.0,
	        // meaning two cores were busy on average.
	        double cpuUsage = (double)(processCpuTime-lastProcessCpuTime)/(nanoTime-lastNanoTime); 
	
	        // Storing the current sample makes the next call measure only the interval that starts
	        // here.
	        lastNanoTime = nanoTime; 
	        lastProcessCpuTime = processCpuTime; 
	
	        return cpuUsage; 
	    } 
	} 
	
	private final void initCpuSample() 
	{ 
	    // Sets the baseline pair read by getCpuUsage. Because lastNanoTime becomes non-zero, later
	    // calls take the measuring branch.
	    lastNanoTime = System.nanoTime(); 
	    OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
	    if (bean instanceof com.sun.management.OperatingSystemMXBean){
	        lastProcessCpuTime = ((com.sun.management.OperatingSystemMXBean)bean).getProcessCpuTime();
	    } 
	} 
	
	public Integer getCpuIdle() {
		return cpuIdle;
	}

	public Integer getCpuUser() {
		return cpuUser;
	}

	public Integer getCpuSystem() {
		return cpuSystem;
	}

	public Long getMemoryFree() {
		return memoryFree;
	}

	public Long getMemoryUsed() {
		return memoryUsed;
	}

	public Long getDiskFree() {
		return diskFree;
	}

	public Long getDiskUsed() {
		return diskUsed;
	}

	public void setCpuIdle(Integer newIdle) {
		cpuIdle = newIdle;
	}

	public void setCpuUser(Integer newUser) {
		cpuUser = newUser;
	}

	public void setCpuSystem(Integer newSystem) {
		cpuSystem = newSystem;
	}

	public void setMemoryFree(Long newFree) {
		memoryFree = newFree;
	}

	public void setMemoryUsed(Long newUsed) {
		memoryUsed = newUsed;
	}

	public void setDiskFree(Long newFree) {
		diskFree = newFree;
	}

	public void setDiskUsed(Long newUsed) {
		diskUsed = newUsed;
	}

	public Long getConnectionCount() {
		return connectionCount;
	}

	public void setConnectionCount(Long newCount) {
		connectionCount = newCount;
	}

	public Long getHeapFree() {
		return heapFree;
	}

	public Long getHeapUsed() {
		return heapUsed;
	}

	public void setHeapFree(Long heapFree) {
		this.heapFree = heapFree;
	}

	public void setHeapUsed(Long heapUsed) {
		this.heapUsed = heapUsed;
	}
	
	public long getServerUptime() {
		return serverUptime;
	}
	
	public void setServerUptime(long newUptime) {
		serverUptime = newUptime;
	}
	
	/**
	 * Builds the log line written at the end of loadObject by joining labels and field values; any
	 * field that was never loaded prints as null.
	 */
	public String toString() {
		return Severity.endsWith(167, "") + serverUptime + Utils.replace("", 154) + cpuIdle +
				  Severity.endsWith(3, "") + cpuUser + Severity.endsWith(-12, "") + memoryFree + 
				  Utils.replace("", 6) + memoryUsed + Utils.replace("", 6) + heapFree + 
				  Severity.endsWith(2135, "") + heapUsed + Severity.endsWith(51, "") +
				  diskFree + Utils.replace("", 175) + diskUsed + Severity.endsWith(94, "") +
				  connectionCount + "";
	}
}
