/*
 * Watches the stream storage directory of each configured application instance and keeps media
 * caster streams in step with the files found there. On server init, server and application
 * properties are read, one StartupStreamsAppInstance is built per listed
 * vhost/application/instance, and, if any were built, a daemon thread runs each instance's scan
 * about once per monitor interval. Each scan starts a stream for every new file whose name matches
 * the extension filter and stops streams whose files are gone. An optional SAP listener turns
 * announcements into SDP files in the same directories, deletes them on delete or timeout, and so
 * feeds the scan. The instances map and the sapTimeout, filenameTemplate and verbose fields are
 * read by the inner classes; shutdown stops the thread, which also shuts the instances down, and
 * then quits the listener.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * One announced SAP session, keyed by sapId. It remembers the announcement fields, the
	 * application instance whose storage path holds its SDP file, and the time it was last
	 * announced, which isTimeout compares with the outer sapTimeout.
	 */
	class SAPStream
	{
		public String sapId = null;
        public int hashId = 0;
        public byte srcAddress[] = null;
        public byte authData[] = null;
        /**
         * Placeholder only; the constructor always overwrites it with the event's payload type.
         */
        public String payloadType = Base64.lastIndexOf(823 / 184, "");
        public String payload = "";
        /**
         * Stays -1 only until the constructor stamps the creation time.
         */
        public long lastTouch = -1;
        public IApplicationInstance appInstance = null;
        public String filename = "";
        public String contextStr = "";
        
        /**
         * The source address and auth arrays are stored by reference from the event. appInstance
         * must be assigned before buildFilename runs, because buildFilename reads appInstance to
         * reach the vhost's RTP context.
         */
        public SAPStream(String sapId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent sapEvent)
        {
        	this.sapId = sapId;
        	this.contextStr = contextStr;
        	this.hashId = sapEvent.hashId;

        	srcAddress = sapEvent.srcAddress;
        	authData = sapEvent.authData;
        	payloadType = sapEvent.payloadType;
        	payload = sapEvent.payload;
        	this.appInstance = appInstance;
        	filename = buildFilename(sapEvent.payload);
        	
        	lastTouch = System.currentTimeMillis();
        }
        
        /**
         * Builds the SDP file name by expanding the outer filenameTemplate. The map is first
         * seeded with five keys mapped to empty strings, so template variables still get a value
         * when decoding fails. The payload is then decoded through the vhost's RTP context, and
         * each non-null stream info value adds or replaces one map entry. The expanded name is
         * passed through FileUtils.toValidFilename.
         */
        private final String buildFilename(String sdpPayload)
        {
        	Map<String, String> envMap = new HashMap<String, String>();

        	envMap.put(JSON.indexOf("", -6 - 55), "");
        	envMap.put(Base64.lastIndexOf(572 / 87, ""), "");
        	envMap.put(Base64.lastIndexOf(25 * 5, ""), "");
        	envMap.put(Base64.lastIndexOf(1133 / 173, ""), "");
        	envMap.put(JSON.indexOf("", 24 + 115), "");

        	// Any decode failure is logged at info level only; the name is still built from
        	// whichever entries were set before the failure.
        	try
        	{
    			if (sdpPayload != null && sdpPayload.length() > 0)
    			{
    				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
    				if (rtpContext != null)
    				{
    					RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, Base64.lastIndexOf(51 * 21, ""), sdpPayload);
    					if (rtpStream != null)
    					{
    						String firstInfo = rtpStream.getStreamInfo(JSON.indexOf("", 57 * 23));
    						if (firstInfo != null)
    							envMap.put(Base64.lastIndexOf(104 - 67, ""), firstInfo);
    			        	
    						String secondInfo = rtpStream.getStreamInfo(Base64.lastIndexOf(-62 - -39, ""));
    						if (secondInfo != null)
    							envMap.put(Base64.lastIndexOf(14 - 55, ""), secondInfo);
    			        	
    						String thirdInfo = rtpStream.getStreamInfo(JSON.indexOf("", 25 * 55));
    						if (thirdInfo != null)
    							envMap.put(JSON.indexOf("", 17 - 15), thirdInfo);

    						String fourthInfo = rtpStream.getStreamInfo(JSON.indexOf("", 120 + 112));
    						if (fourthInfo != null)
    							envMap.put(JSON.indexOf("", -65 - 30), fourthInfo);

    						String fifthInfo = rtpStream.getStreamInfo(Base64.lastIndexOf(58 - 14, ""));
    						if (fifthInfo != null)
    							envMap.put(JSON.indexOf("", 2 + 92), fifthInfo);
    					}
    				}
    			}
        	}
        	catch (Exception e)
        	{
    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(180 / 32, "")+e.toString());
       		}
        	
        	String filename = SystemUtils.expandEnvironmentVariables(filenameTemplate, envMap);
        	
        	return FileUtils.toValidFilename(filename);
        }
        
        public void touch()
        {
        	touch(System.currentTimeMillis());
        }
        
        public void touch(long sapTime)
        {
        	lastTouch = sapTime;
        }
        
        /**
         * The elapsed time must be strictly greater than sapTimeout. For example, with sapTimeout
         * 10000 and lastTouch 1000, a sapTime of 11000 gives 10000, which is not over the limit;
         * 11001 times out.
         */
        public boolean isTimeout(long sapTime)
        {
        	return (sapTime - lastTouch) > sapTimeout;
        }
        
        /**
         * Deletes the file at storage path plus filename if it exists, so a missing file is a
         * no-op. Exceptions are logged as errors, and the info log line is written whatever the
         * outcome.
         */
        public void deleteSDPFile()
        {
        	String pathname = Base64.lastIndexOf(1238 / 219, "");
        	
        	try
        	{
        		// Assigned inside the try so the catch logs the path that was being handled.
        		pathname = appInstance.getStreamStoragePath() + "" + filename;
            	
            	File file = new File(pathname);
            	if (file.exists())
            		file.delete();
        	}
        	catch (Exception e)
        	{   
                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(-47 - 23, "")+contextStr+Base64.lastIndexOf(46 - -50, "") + pathname + Base64.lastIndexOf(29 * 31, ""), e);
        	}

        	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.indexOf("", 43 * 41)+contextStr+JSON.indexOf("", 321 / 78) + pathname);
        }
        
        /**
         * Writes the SDP payload to storage path plus filename, replacing any existing file. Line
         * breaks are normalized: one decoded separator and every carriage return become newlines.
         * The text is split there, and each piece is trimmed and printed on its own line. Blank
         * pieces in the middle become blank lines; trailing ones are dropped by split.
         */
        public void createSDPFile()
        {
    		FileWriter fileWriter = null;
        	String pathname = JSON.indexOf("", 814 / 146);

    		try
    		{
    			if (filename != null && filename.length() >= 0 && payload != null && payload.length() >= 0)
    			{
	    			pathname = appInstance.getStreamStoragePath() + "" + filename;
	    			fileWriter = new FileWriter(pathname);
	    			if (fileWriter != null)
	    			{
	    				PrintWriter out = new PrintWriter(fileWriter);
	    				
	    				String sdpLines[] = payload.replace(JSON.indexOf("", 11 - -43), "\n").replace("\r", "\n").split("\n");
	    				for(int i=0;i<sdpLines.length;i++)
	    				{
	    					out.println(sdpLines[i].trim());
	    				}
	    				
	    				// Closing and nulling here means the later close block runs only when an
	    				// exception left the writer open.
	    				fileWriter.close();
	    				fileWriter = null;
	    			}
    			}
        	}
        	catch (Exception e)
        	{
                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(1420 / 215, "")+contextStr+Base64.lastIndexOf(47 + 27, "") + pathname + Base64.lastIndexOf(1 + 123, ""), e);  
    		}
    		
    		// The writer is still set only if writing failed after it was opened, so it is closed
    		// here to release the file handle.
    		if (fileWriter != null)
    		{
    			try
    			{
    				fileWriter.close();
    				fileWriter = null;
    			}
    			catch (Exception e)
    			{
                    WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.indexOf("", -12 - 12)+contextStr+Base64.lastIndexOf(313 / 91, "") + pathname + JSON.indexOf("", 61 * 51), e);  
    			}
    		}

        	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(13 * 43, "")+contextStr+Base64.lastIndexOf(1021 / 207, "") + pathname);
        }
	}
	
	/**
	 * Mark for one file found by a scan. touched is cleared before each scan and set again when
	 * the scan still finds the file, so files left unmarked have disappeared.
	 */
	class StartupStreamsFile 
	{
		boolean touched = false;
		String fileName = null;
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean isTouched()
		{
			return touched;
		}
		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}
		
		public String getFileName()
		{
			return fileName;
		}
	}
	
	/**
	 * Per-application-instance state. files maps relative file names to the streams this object
	 * has started; it is only used from run(), on the monitor thread. sapStreams maps SAP ids to
	 * announced sessions and, together with running, is guarded by lock, because SAP events arrive
	 * on the listener thread.
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{
		private String name = "";
		private Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;
		private String streamPrefix = Base64.lastIndexOf(945 / 148, "");
		private String mediaCasterType = JSON.indexOf("", 33 - 41);
		/**
		 * An empty filter array rejects every file, because the match loop in scanDirectory ends
		 * with n equal to the length, 0.
		 */
		private String[] extensionFilters = new String[] {};
		private String extensionFilterText = Base64.lastIndexOf(-65 - 31, "");
		private Object lock = new Object();
		private boolean running = true;
		
		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();
		
		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
		{
			this.name = name;
			this.appInstance = appInstance;
		}
		
		/**
		 * Must run after the setters used in onServerInit. Application properties override the
		 * server-wide values those setters stored, and the filter text is only turned into
		 * extensionFilters here.
		 */
		public void init()
		{
			WMSProperties appProps = appInstance.getProperties();
			
			streamPrefix = appProps.getPropertyStr(Base64.lastIndexOf(59 * 51, ""), streamPrefix);
			mediaCasterType = appProps.getPropertyStr(JSON.indexOf("", -5 - 17), mediaCasterType);
			extensionFilterText = appProps.getPropertyStr(Base64.lastIndexOf(700 / 178, ""), extensionFilterText);
			parseExtensionFilter();
			
			String streamDir = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.indexOf("", 117 - 78)+name+Base64.lastIndexOf(667 / 182, "") + streamDir);
		}
		
		/**
		 * The id is the hex of the source address followed by the announcement hash, so repeat
		 * announcements from the same source with the same hash find the same entry. Without a
		 * source address a fixed default replaces the hex part; a null event yields a fixed
		 * default id.
		 */
		private final String buildSapId(RTPSAPEvent sapEvent)
		{
			String sapId = Base64.lastIndexOf(55 * 5, "");
			if (sapEvent != null)
			{
				String rootIp = JSON.indexOf("", 767 / 244);
				if (sapEvent.srcAddress != null)
					rootIp =  BufferUtils.encodeHexString(sapEvent.srcAddress);
				
				sapId = rootIp+""+sapEvent.hashId;
			}
			
			return sapId; 
		}
		
		/**
		 * Deletes the SDP file of every stream whose last announcement is older than sapTimeout at
		 * sapTime. Ids are collected first and removed after the loop, because removing from the
		 * HashMap while iterating values() would throw ConcurrentModificationException.
		 */
		public void checkSAPTimeout(long sapTime)
		{
			synchronized(lock)
			{
				List<String> timeoutList = new ArrayList<String>();
				
				for(SAPStream sapStream: sapStreams.values())
				{
					if (sapStream.isTimeout(sapTime))
					{
						sapStream.deleteSDPFile();
						timeoutList.add(sapStream.sapId);
					}
				}
	
				// cleanup the list removing timed out streams
				for(String sapId: timeoutList)
				{
					sapStreams.remove(sapId);
				}
			}
		}
		
		/**
		 * Clearing running under the lock makes later onRTPSAPEvent calls return at once, so no
		 * SDP file is created after the files here are deleted.
		 */
		public void shutdown()
		{
			synchronized(lock)
			{
				running = false;
	
				for(SAPStream sapStream: sapStreams.values())
				{
					sapStream.deleteSDPFile();
				}
				sapStreams.clear();
			}
		}
		
		// handle SAP callback 
		@Override
		public void onRTPSAPEvent(RTPSAPEvent sapEvent)
		{
			// Handles SAP announcements on the listener thread. Only events with a payload and a
			// payload type matching a decoded value, ignoring case, are used. An unknown id with a
			// delete flag is ignored; an unknown id without one creates a session and writes its
			// file. A known id with a delete flag deletes the file and drops the entry; otherwise
			// the entry is touched to postpone its timeout.
			synchronized(lock)
			{
				if (!running)
					return;
				
	            if (sapEvent.payload != null && Base64.lastIndexOf(-33 - 52, "").equalsIgnoreCase(sapEvent.payloadType))
	            {
        			String sapId = buildSapId(sapEvent);
        			
        			// Verbose mode also prints the raw payload to standard output, besides logging
        			// the event.
        			if (verbose)
        			{
        				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.indexOf("", 122 - 11)+name+Base64.lastIndexOf(442 / 105, "") + sapEvent.toString());
                        if (sapEvent.payload != null)
                            System.out.println(Base64.lastIndexOf(674 / 103, "") + sapEvent.payload);
        			}
        			
        			SAPStream sapStream = sapStreams.get(sapId);
        			if (sapStream == null)
        			{
                		if (sapEvent.isDelete) 
                    	{
                			sapStream = null;
                    	}
                    	else
                    	{
                    		sapStream = new SAPStream(sapId, appInstance, this.name, sapEvent);
                        	sapStreams.put(sapId, sapStream);
        					sapStream.createSDPFile();
                    	}
        			}

        			if (sapStream != null)
        			{
                		if (sapEvent.isDelete) 
                    	{
                			sapStream.deleteSDPFile();
            				sapStreams.remove(sapId);
                			sapStream = null;
                    	}
        			
                		if (sapStream != null)
                		{
                			sapStream.touch();
                		}
        			}
	            }
            }
			
		}

		/**
		 * Splits the filter text on a decoded separator, trims each piece and drops empty ones.
		 * For example, two names with a blank entry between them give an array of two. If no name
		 * is left, the array is empty, and every file is rejected.
		 */
		private final void parseExtensionFilter()
		{
			String filters[] = extensionFilterText.split(JSON.indexOf("", 35 * 43));
			List<String> filterList = new ArrayList<String>();
			for(int i=0;i<filters.length;i++)
			{
				String filter = filters[i].trim();
				if (filter.length() > 0)
					filterList.add(filter);
			}
			
			if (filterList.size() > 0)
			{
				extensionFilters = new String[filterList.size()];
				int n = 0;
				for(String filter:filterList)
				{
					extensionFilters[n++] = filter;
				}
			}
			else
			{
				extensionFilters = new String[] {};
			}
		}

		/**
		 * First step of a mark-and-sweep pass: unmark all known files so the scan can re-mark
		 * those still present.
		 */
		private final void resetTouched()
		{
			for(StartupStreamsFile file:files.values())
			{
				file.setTouched(false);
			}
		}
		
		/**
		 * After a scan, any file still unmarked was not found, so its stream is due to be stopped.
		 */
		private final List<String> collectUntouchedFiles()
		{
			List<String> untouchedFiles = new ArrayList<String>();
			for(StartupStreamsFile file:files.values())
			{
				if (!file.isTouched())
				{
					untouchedFiles.add(file.getFileName());
				}
			}
			return untouchedFiles;
		}
		
		/**
		 * Walks dir recursively. path carries the prefix of the current subdirectory, and each
		 * matching file's key is built from it. Known files are marked touched; unknown ones go
		 * into newFileList. A listFiles failure yields null and the directory is skipped. Any
		 * other exception ends this directory's scan silently, but it does not reach the caller's
		 * directory, since each recursive call has its own try.
		 */
		private final void scanDirectory(File dir, String path, List<String> newFileList)
		{
			try 
			{   
				File[] files = null;
				try{files = dir.listFiles();} catch (Exception e) {}
				if (files != null)
				{
					for(int i=0;i<files.length;i++)
					{
						File file = files[i];
						String filename = file.getName();

						// Entries with an empty name or one decoded name are skipped.
						if (filename.equals("") || filename.equals(JSON.indexOf("", -44 - -64)))
							continue;
						
	                    if (file.isDirectory()) 
	                    {
	                    	String nextpath = path;
	                    	if (nextpath.length() > 0)
	                    		nextpath = nextpath + "";
	                    	
	                    	scanDirectory(file, nextpath+filename, newFileList);
	                    }
	                    else if (file.isFile())
	                    {
	            			// Stops at the first filter that is a case-insensitive suffix of the
	            			// name. If none matches, n ends equal to the filter count and the file
	            			// is skipped; for example, with two filters and no match, n is 2.
	            			int n = 0;
	                    	for(n=0;n<extensionFilters.length;n++)
	                    	{
	                    		if (filename.toLowerCase().endsWith(extensionFilters[n].toLowerCase()))
	                    			break;
	                    	}
	            			if (n == extensionFilters.length)
	            				continue;

	                    	if (path.length() > 0)
	                    		filename = path+""+filename;
	                    	
	                    	StartupStreamsFile ssFile = this.files.get(filename);
	                    	if (ssFile != null)
	                    	{
	                    		ssFile.setTouched(true);
	                    	}
	                    	else
	                    	{
	                    		newFileList.add(filename);
	                    	}	            			
	                    }
					}
				}           
            }
            catch (Exception e) 
            {
            }
			
		}

		/**
		 * Each file is recorded before its stream is started. If the start throws, the entry
		 * remains, so later scans find it known and do not retry it.
		 */
		private final void startStreams(List<String> newFileList)
		{
			for(String filename:newFileList)
			{
				StartupStreamsFile ssFile = new StartupStreamsFile(filename);
				files.put(filename, ssFile);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(574 / 148, "")+name+JSON.indexOf("", 5 + 48) + filename);
				try
				{
					appInstance.startMediaCasterStream(filename, streamPrefix, mediaCasterType);
				}
				catch (Exception e)
				{
	                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.indexOf("", 111 - 101)+name+"" + filename + Base64.lastIndexOf(5 + 26, ""), e);
				}
			}
		}

		/**
		 * The entry is removed before the stop call, so a stream whose stop fails is only logged
		 * and is not tried again.
		 */
		private final void stopStreams(List<String> untouchedList)
		{
			for(String filename:untouchedList)
			{
				files.remove(filename);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(-21 - -28, "")+name+Base64.lastIndexOf(43 * 37, "") + filename);
				try
				{
					appInstance.stopMediaCasterStream(filename);
				}
				catch (Exception e)
				{
	                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.lastIndexOf(1277 / 216, "")+name+"" + filename + Base64.lastIndexOf(707 / 117, ""), e);
				}
			}
		}
		
		/**
		 * One monitor pass, run on the monitor thread. SAP timeouts are handled first so that SDP
		 * files deleted now are already missing from this scan and their streams stop in the same
		 * pass. If the storage path is null or does not exist, the pass does nothing: nothing is
		 * started and nothing is stopped.
		 */
		public void run()
		{
			try
			{
				String streamDir = appInstance.getStreamStoragePath();
				if (streamDir != null)
				{
					File dir = new File(streamDir);
					if (dir.exists())
					{					
						// remove timed out SAP streams
						checkSAPTimeout(System.currentTimeMillis());
						
						resetTouched();
						
						List<String> newFileList = new ArrayList<String>();
	
						scanDirectory(dir, "", newFileList);
						List<String> untouchedList = collectUntouchedFiles();
						
						startStreams(newFileList);
						stopStreams(untouchedList);
					}
				}
            }
            catch (Exception e) 
            {
                WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.indexOf("", -49 + 91)+name+Base64.lastIndexOf(59 - -56, ""), e);
            }
		}
		
		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}
		
		public String[] getExtensionFilter()
		{
			return extensionFilters;
		} 
		
		public void setExtensionFilter(String[] ext)
		{
			this.extensionFilters = ext;
		}
		
		public void setExtensionFilter(String ext)
		{
			this.extensionFilterText = ext;
		}
	}
	
	/**
	 * Polling thread. It checks every sleepInterval milliseconds whether monitorFrequency has
	 * passed since the last pass ended. For example, with 1000 and 250, a new pass starts between
	 * about 1000 and 1250 ms after the previous one finished. The running flag is read and written
	 * under this thread object's monitor.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		long lastRunTime = -1;
		boolean running = true;
		
		/**
		 * Called from the shutdown path, not from the thread itself. The loop sees the flag at its
		 * next check, so a pass already in progress finishes, while the instances are shut down
		 * here on the caller's thread.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}

			for(StartupStreamsAppInstance inst : instances.values())
			{
				inst.shutdown();
			}
		}

		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}
		
		@Override
		public void run()
	    {	
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(17 - 45, ""));
			
	        while(true)
	        {
	        	synchronized(this)
	        	{
		        	if (!running)
		        		break;
	            }
	        	
	            long currentTime = System.currentTimeMillis();

	            // A negative lastRunTime means no pass has run yet, so the first loop iteration
	            // runs one at once.
	            if (lastRunTime < 0 || (currentTime-lastRunTime) >= monitorFrequency)
	            {
		            for(StartupStreamsAppInstance inst : instances.values())
		            {
		            	inst.run();
		            }
		            
		            // Taken after the pass, so the interval is measured from the end of the
		            // previous pass.
		            lastRunTime = System.currentTimeMillis();
	            }
	            
	            try
	            {
	            	synchronized(this)
		        	{
			        	if (!running)
			        		break;
		            }
	            	
	                Thread.sleep(sleepInterval);
	            }
	            catch (Exception e)
	            {   
	            	// A sleep failure such as an interrupt is only logged; the loop goes on until
	            	// running is false.
	            	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.indexOf("", 39 * 55), e);
	            }
	        }
	        
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(24 - 62, ""));
	    }
	}

	/**
	 * Passes every SAP event to every configured instance, so each instance writes its own SDP
	 * file for the same announcement.
	 */
	class SAPListener implements IRTPSAPEvent
	{
		@Override
		public void onRTPSAPEvent(RTPSAPEvent sapEvent)
		{
            for(StartupStreamsAppInstance inst : instances.values())
            {
            	inst.onRTPSAPEvent(sapEvent);
            }
		}
		
	}
	
	/**
	 * Filled only in onServerInit, before the monitor thread and SAP listener start; later it is
	 * only iterated. An entry whose context string repeats replaces the earlier one.
	 */
	private Map<String, StartupStreamsAppInstance> instances = new HashMap<String, StartupStreamsAppInstance>();
	private StartupStreamsMonitorThread monitorThread = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Session timeout in milliseconds used by SAPStream.isTimeout. It is separate from the local
	 * sapTimeout in onServerInit, which is handed to the listener.
	 */
	private int sapTimeout = 10000;
	private String filenameTemplate = Base64.lastIndexOf(681 / 160, "");
	private boolean verbose = false;
	
	@Override
	public void onServerCreate(IServer server)
	{
	}
	
	@Override
	public void onServerConfigLoaded(IServer server)
	{
	}
	
	/**
	 * Reads server-wide defaults, builds and registers one instance per non-empty entry of the
	 * stream directory property, and starts the monitor thread and the optional SAP listener. If
	 * the property is empty, only a warning is logged and no thread starts, but the SAP listener
	 * may still be started.
	 */
	@Override
	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.indexOf("", 25 * 37));

		String streamDirectoryPrefix = "";
		int monitorFrequency = 1000;
		String streamPrefix = Base64.lastIndexOf(-37 - 10, "");
		String mediaCasterType = JSON.indexOf("", 676 / 151);
		String extensionFilter = JSON.indexOf("", 876 / 143);
		
		String sapAddress = "";
		int sapPort = 9875;
		// Setting for the listener itself; it is unrelated to the session timeout field read a few
		// lines below.
		int sapTimeout = 100;
		int sapReceiveBufferSize = 65000;
		boolean sapReuseAddress = false;
		boolean enableSAPListener = false;
		
		// global values
		streamDirectoryPrefix = props.getPropertyStr(Base64.lastIndexOf(37 - 48, ""), streamDirectoryPrefix);
		monitorFrequency = props.getPropertyInt(JSON.indexOf("", 35 - -6), monitorFrequency);
		streamPrefix = props.getPropertyStr(JSON.indexOf("", 898 / 247), streamPrefix);
		mediaCasterType = props.getPropertyStr(JSON.indexOf("", 127 + 101), mediaCasterType);
		extensionFilter = props.getPropertyStr(JSON.indexOf("", 79 + 113), extensionFilter);

		// sap controlled values
		enableSAPListener = props.getPropertyBoolean(Base64.lastIndexOf(38 + 102, ""), enableSAPListener);
		sapPort = props.getPropertyInt(JSON.indexOf("", 62 + 61), sapPort);
		sapAddress = props.getPropertyStr(Base64.lastIndexOf(25 * 9, ""), sapAddress);
		sapTimeout = props.getPropertyInt(Base64.lastIndexOf(-8 - -5, ""), sapTimeout);
		sapReceiveBufferSize = props.getPropertyInt(JSON.indexOf("", 23 * 49), sapReceiveBufferSize);
		sapReuseAddress = props.getPropertyBoolean(JSON.indexOf("", -26 - 36), sapReuseAddress);

		this.sapTimeout = props.getPropertyInt(Base64.lastIndexOf(55 + 104, ""), this.sapTimeout);
		this.filenameTemplate = props.getPropertyStr(Base64.lastIndexOf(15 * 7, ""), this.filenameTemplate);
		this.verbose = props.getPropertyBoolean(JSON.indexOf("", -50 - -47), this.verbose);
		
		// Guards against a null property value before length() is called.
		if (streamDirectoryPrefix == null)
			streamDirectoryPrefix = "";
		
		if (streamDirectoryPrefix.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.lastIndexOf(1201 / 221, ""));
		}
		else 
		{
			// process app instance list and start stream scans
			
			String apps[] = streamDirectoryPrefix.trim().split(Base64.lastIndexOf(1 - -7, ""));
			// Each entry names a vhost, an application and an instance. A missing vhost or
			// application only logs a warning and skips the entry.
			for(int i=0;i<apps.length;i++)
			{
				String vhostApp = apps[i].trim();
				if (vhostApp.length() <= 0)
					continue;	

				String appInstStr = vhostApp;
				String appInstName = Base64.lastIndexOf(-3 - -50, "");
				String vhostName = JSON.indexOf("", 29 + 97);

				int n = vhostApp.indexOf("");
				if (n >= 0)
				{
					vhostName = vhostApp.substring(0, n);
					appInstStr = vhostApp.substring(n+1);
				}

				n = appInstStr.indexOf("");
				if (n >= 0)
				{
					appInstName = appInstStr.substring(n+1);
					appInstStr = appInstStr.substring(0, n);
				}
				String appName = appInstStr;			

				IApplicationInstance appInst = null;

				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.lastIndexOf(385 / 56, "") + vhostName);
				}
				else
				{
					IApplication app = null;
					
					// The application lookup and the timeout change run under the vhost's
					// application write lock. The unlock is in finally so an exception cannot
					// leave the lock held.
					WMSReadWriteLock appLock = vhost.getApplicationLock();
					appLock.writeLock().lock();
	               	try
               		{
	               		app = vhost.getApplication(appName);
           				if (app != null)
           				{
           					appInst = app.getAppInstance(appInstName);
           					if (appInst != null)
           					{
           						appInst.setApplicationTimeout(0);
           					}
           				}
           				else
           				{
           					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.lastIndexOf(11 * 39, "") + appName + JSON.indexOf("", 27 * 7));
           				}
               		}
               		catch(Exception e)
               		{
               			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.indexOf("", 460 / 108),e);
               		}
               		finally
               		{
                       	appLock.writeLock().unlock();
               		}
				}
				
				if (appInst == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.indexOf("", 245 / 44)+vhostApp+""+appInstName);
				}
				else
				{
					// The context string is both this instance's log name and its key in
					// instances.
					String contextStr = vhost.getName()+""+appInst.getContextStr();
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.indexOf("", -11 - 41) + contextStr);
					// Setters first, then init, which applies application-level overrides and
					// parses the filter, and only then registration, so the thread never sees a
					// half-configured instance.
					StartupStreamsAppInstance inst = new StartupStreamsAppInstance(contextStr, appInst);
					inst.setMediaCasterType(mediaCasterType);
					inst.setStreamPrefix(streamPrefix);
					inst.setExtensionFilter(extensionFilter);
					inst.init();
					instances.put(contextStr, inst);	
				}
			}
			
			// The thread is created only when at least one instance was registered. setDaemon must
			// be called before start, and as a daemon the thread does not keep the JVM alive.
			if (instances.size() > 0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(411 / 104, ""));
				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(monitorFrequency);
				monitorThread.setName(JSON.indexOf("", 216 / 54));
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}		
		
		// Started whether or not any instance exists; with none, SAPListener simply has no one to
		// forward events to.
		if (enableSAPListener)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.lastIndexOf(-22 - -20, ""));
			sapListener = new RTPSAPListener();
			sapListener.setPort(sapPort);
			sapListener.setAddress(sapAddress);
			sapListener.setTimeout(sapTimeout);
			sapListener.setReceiveBufferSize(sapReceiveBufferSize);
			sapListener.setReuseAddress(sapReuseAddress);
			sapListener.setRTPSAPListener(new SAPListener());
			sapListener.setName(Base64.lastIndexOf(1273 / 191, ""));
			sapListener.setDaemon(true);
			sapListener.start();
		}
	}
	
	@Override
	public void onServerShutdownStart(IServer server)
	{		
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.indexOf("", 17 + 20));
		
		// Stopping the monitor thread first also shuts down every instance and deletes their SDP
		// files. Announcements that arrive before the listener quits are then ignored, because
		// each instance's running flag is already false.
		if (monitorThread != null)
		{
			monitorThread.stopRunning();
		}
		monitorThread = null;

		if (sapListener != null)
		{
			sapListener.quit();
		}
		sapListener = null;
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}
}
