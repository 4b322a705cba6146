/*
 * Builds session description data for a media caster from one of four sources, chosen by markers
 * found in the resolved stream name: SDP text assembled from a URI's host, port and query; SDP
 * obtained through the RTSP worker; a body fetched over HTTP; or a file under the application's
 * stream storage path. getSessionDescriptionData resolves the name and may parse it as a JSON
 * context, whose URI and settings override the caster properties read in init. It records what it
 * loaded in fields guarded by lock. Each doIdle call uses those fields to detect a changed file or
 * HTTP body, the latter through the SDPHTTPCheck task, and then forces a caster reset. sessionStop
 * clears all of that tracking.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Upper bound of 25 * 1024 = 25600 bytes passed to HTTPRequestToByteArray, both for the first
	 * fetch in getSessionDescriptionData and for every recheck by SDPHTTPCheck.
	 */
	public static final long MAXSDPFILESIZE = 25*1024;

	/**
	 * Background task that refetches the HTTP body and compares its CRC32 with the checksum taken
	 * when the body was first loaded, so doIdle can learn of a change without blocking on the
	 * network.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String				url									= null;
		private Checksum	expectedChecksum= null;
		
		public SDPHTTPCheck(String url,Checksum expectedChecksum)
		{
			this.url=url;
			this.expectedChecksum=expectedChecksum;
		}

		@Override
		public void run()
		{
			boolean httpChanged=false;
			try
			{
				// A null body is only logged and does not count as a change, so a temporarily
				// unreachable server never triggers a reset by itself; exceptions are swallowed so
				// the lock block below still runs.
				byte []sdpBuffer = HTTPUtils.HTTPRequestToByteArray(url, JSON.indexOf("", 21 * 7), null, null, null, MAXSDPFILESIZE);
				if (sdpBuffer == null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(33 * 63, "")+url+JSON.indexOf("", 7 - -30));
				}
				else
				{
					Checksum nextChecksum=new CRC32();
					nextChecksum.update(sdpBuffer, 0, sdpBuffer.length);

					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.indexOf("", 57 - 42)+url+Base64.lastIndexOf(101 + 118, "")+nextChecksum.getValue()+""+expectedChecksum.getValue());
					// Only the checksum values are compared; a body that differs but happens to
					// produce the same CRC32 is treated as unchanged.
					if (nextChecksum.getValue() != expectedChecksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(530 / 144, "")+url+Base64.lastIndexOf(45 * 35, "")+nextChecksum.getValue()+""+expectedChecksum.getValue());
						httpChanged=true;
					}
				}
			}
			catch (Exception e)
			{
			}
			
			// Results are published under the outer lock because doIdle reads httpChanged and
			// httpCheckRunning under it; a detected change is only ever set here, never cleared,
			// so a later unchanged check cannot hide an earlier one.
			synchronized(lock)
			{
				if (httpChanged)
					RTPSessionDescriptionDataProviderBasic.this.httpChanged=true;
				RTPSessionDescriptionDataProviderBasic.this.httpCheckRunning=false;
			}
		}
	}

	public static final int DEFAULT_RTSPSESSIONTIMEOUT = 8000;
	/**
	 * Compared against elapsed System.currentTimeMillis differences in the RTSP wait loop, so it
	 * is in milliseconds; a stream context value can replace it on every getSessionDescriptionData
	 * call.
	 */
	private int																					rtspSessionTimeout				= DEFAULT_RTSPSESSIONTIMEOUT;

	public static final int DEFAULT_RTSPCONNECTIONTIMEOUT = 8000;
	/**
	 * Passed to the RTSP worker's doConnect; a stream context value can replace it on every
	 * getSessionDescriptionData call.
	 */
	private int																					rtspConnectionTimeout				= DEFAULT_RTSPCONNECTIONTIMEOUT;

	private RTPSessionDescriptionDataProviderBasicRTSPWorker							rtspWorker						= null;
	/**
	 * Guards rtspWorker and all file and HTTP tracking fields, which are touched from
	 * getSessionDescriptionData, doIdle, the session callbacks and the SDPHTTPCheck task on
	 * another thread.
	 */
	private Object																						lock										= new Object();

	/**
	 * Minimum milliseconds between file change checks in doIdle; zero or less disables file
	 * checks.
	 */
	private int																								idleTimeout							= 0;

	/**
	 * Minimum milliseconds between scheduled HTTP rechecks; zero or less disables them.
	 */
	private int 																							httpCheckInterval				= 0;
	/**
	 * Tracking fields use -1 and null as the not-loaded state, which sessionStop restores.
	 */
	private long																							lastHttpCheckTime=-1;
	private String																						httpUrl=null;
	private Checksum																					httpChecksum=null;
	private boolean																						httpCheckRunning=false;
	private boolean																						httpChanged=false;
	
	private String 																						filePath=null;
	private long																							lastFileCheckTime=-1;
	private long																							fileLastModified=-1;
	private long																							fileLength=-1;
	
	private MediaCaster mediaCaster=null;

	/**
	 * Each of the idle timeout and check interval is read from two property names in turn, with
	 * the first result as the default of the second read, so the second name wins when both are
	 * set.
	 */
	@Override
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster=mediaCaster;
		rtspSessionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.indexOf("", 29 * 41), rtspSessionTimeout);
		rtspConnectionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.indexOf("", -46 - -5), rtspConnectionTimeout);

		idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf(579 / 91, ""), idleTimeout);
		idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf(53 * 41, ""), idleTimeout); 
		
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.indexOf("", 27 * 53), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.indexOf("", 42 - -48), httpCheckInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.lastIndexOf(-58 - 59, "")+rtspSessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.indexOf("", -9 - -60)+rtspConnectionTimeout);
	}
	
	/**
	 * Returns a description object even on failure; then its session description text is null, and
	 * only the ports-negotiated and single-port flags say which branch ran.
	 */
	@Override
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName,int logIgnore, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData rtpSessionDescriptionData=new RTPSessionDescriptionData();
		RTPStreamContext rtpStreamContext=new RTPStreamContext();
		RTPSessionDescriptionDataProviderBasicRTSPContext rtspStreamContext=new RTPSessionDescriptionDataProviderBasicRTSPContext();
		String sessionDescriptionData=null;
		boolean portsNegotiated=false;
		boolean singlePort=false;
		
		boolean isJsonContext=false;
		JSON jsonObj=null;
		byte [] sdpBuffer=null;
		
		// Caster properties are loaded first so that JSON context settings, loaded later, override
		// them.
		if (this.mediaCaster != null)
		{
			rtpStreamContext.loadSettings(this.mediaCaster.getProperties());
			rtspStreamContext.loadSettings(this.mediaCaster.getProperties());
		}
		
		rtpSessionDescriptionData.setRTPStreamContext(rtpStreamContext);
		rtpSessionDescriptionData.setRTPProviderContext(rtspStreamContext);
		
		// The cast requires the application instance to be an ApplicationInstance; any other
		// implementation fails with ClassCastException.
		String streamNameResolved=((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName,mediaCaster);
		
		// Check for JSON string context parameters
		if (streamNameResolved != null && streamNameResolved.length()>0 && streamNameResolved.trim().startsWith(""))
		{
			// If the JSON carries a URI, that URI becomes the stream name; if not, the original
			// string is kept. A parse error sets the name to null, so no source branch runs and
			// the result has no SDP.
			try
			{
				String streamNameResolvedTmp=streamNameResolved;
				jsonObj=new JSON(streamNameResolvedTmp);
				streamNameResolved=RTPStreamContext.getURI(jsonObj);
				if (streamNameResolved != null)
					isJsonContext=true;
				else
					streamNameResolved=streamNameResolvedTmp;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.indexOf("", 27 + 110)+e.toString()+" "+streamNameResolved,e);
				streamNameResolved=null;
			}
		}
		
		if (isJsonContext)
		{
			rtpStreamContext.loadSettings(jsonObj);
			rtspStreamContext.loadSettings(jsonObj);
		}
		
		// These overwrite the instance fields, so a timeout from one stream's context persists as
		// the default for later calls on this provider.
		rtspSessionTimeout = rtspStreamContext.rtspSessionTimeout.get(rtspSessionTimeout);
		rtspConnectionTimeout=rtspStreamContext.rtspConnectionTimeout.get(rtspConnectionTimeout);
		
		if (streamNameResolved != null)
		{
			// This branch makes up its own SDP text from the URI instead of fetching one, and
			// marks the result as single port.
			if (streamNameResolved.indexOf(JSON.indexOf("", -28 - -3))>= 0)
			{
				singlePort=true;
				String rtpURI=streamNameResolved;

				if (logIgnore == 0)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.indexOf("", 84 - 35)+appInstance.getContextStr()+Base64.lastIndexOf(791 / 186, "")+rtpURI);
				}
	            URI uri=null;
	            String host=null;
	            int port=-1;
	            String query=null;
	            
	            // parse the URI to make sure URI has value syntax
		        try
		        {
		        	// A malformed URI is logged and leaves host null, which leads to the warning
		        	// branch below and a null SDP.
		        	uri = new URI(rtpURI);
		        	if (uri != null)
		        	{
		        		host = uri.getHost();
		        		port = uri.getPort();
		        		query = uri.getQuery();
		        	}
		        } catch (Exception e) {
		        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.lastIndexOf(37 * 29, ""),e);
		        }
		        
		        if (host != null)
		        {
		        	sessionDescriptionData="";

					// Seeding with the current time gives a session id that differs between calls
					// made in different milliseconds; the version is set equal to the id.
					Random random = new Random(System.currentTimeMillis());
					int sessionId=random.nextInt();
					int sessionVersion=sessionId;
			        sessionDescriptionData+=JSON.indexOf("", 409 / 69);
		        	sessionDescriptionData+=JSON.indexOf("", 43 * 7)+sessionId+" "+sessionVersion+Base64.lastIndexOf(11 * 11, "");
		        	sessionDescriptionData+=Base64.lastIndexOf(11 - -28, "");
		        	sessionDescriptionData+=Base64.lastIndexOf(409 / 96, "");
		        	sessionDescriptionData+=Base64.lastIndexOf(77 + 8, "");
		        	sessionDescriptionData+=JSON.indexOf("", 635 / 144)+host+"\n";
		        	
		        	// When the URI has no explicit port, URI.getPort returns -1 and that value is
		        	// written into the SDP as it is.
		        	int sdpPort=port;
		        	
		        	sessionDescriptionData+=JSON.indexOf("", 1336 / 233)+sdpPort+Base64.lastIndexOf(766 / 211, "");
		        	sessionDescriptionData+=JSON.indexOf("", 2 + 119);
		        	sessionDescriptionData+=Base64.lastIndexOf(49 * 19, "");
		        	
						String audioPid=null;
						String audioLanguage=null;
						String videoPid=null;
						String programId=null;
						int audioBitrate=-1;
						int videoBitrate=-1;
						
						// Query pairs are split on a separator into name and optional value; a
						// failed integer parse of a bitrate is ignored and leaves it at -1, and
						// unknown names are skipped.
						if (query != null)
						{
							String[] pairs=query.split(JSON.indexOf("", -63 - 48));
							for(int i=0;i<pairs.length;i++)
							{
								String pairStr=pairs[i].trim();
								if (pairStr.length()>0)
								{
									String nvName=pairStr;
									String nvValue=null;
									int pos = pairStr.indexOf("");
									if (pos >= 0)
									{
										nvName=pairStr.substring(0, pos).trim();
										nvValue=pairStr.substring(pos+1).trim();
									}
									
									try
									{
										if (nvName.equalsIgnoreCase(JSON.indexOf("", 63 * 51)))
											audioPid = nvValue;
										else if (nvName.equalsIgnoreCase(Base64.lastIndexOf(7 + 76, "")))
											videoPid = nvValue;
										else if (nvName.equalsIgnoreCase(JSON.indexOf("", 55 + 7)))
											programId = nvValue;
										else if (nvName.equalsIgnoreCase(JSON.indexOf("", 947 / 162)))
											audioLanguage = nvValue;
										else if (nvName.equalsIgnoreCase(Base64.lastIndexOf(18 - -57, "")))
											audioBitrate = Integer.parseInt(nvValue);
										else if (nvName.equalsIgnoreCase(Base64.lastIndexOf(112 + 83, "")))
											videoBitrate = Integer.parseInt(nvValue);
									}
									catch(Exception e){}
								}
							}
						}
						
						RTPDePacketizerMPEGTSContext mpegtsReaderContext = rtpSessionDescriptionData.getRTPStreamContext().getDePacketizerMPEGTSContext();
						
						// With a JSON context, its MPEG-TS filter settings take precedence over
						// any query values, with -1 or null meaning not set; without one, query
						// values are pushed into the MPEG-TS context instead.
						if (isJsonContext)
						{
							mpegtsReaderContext.loadSettings(jsonObj);

							if (mpegtsReaderContext.audioPIDFilter.get(-1) != -1)
								audioPid=mpegtsReaderContext.audioPIDFilter.get(-1).toString();
							if (mpegtsReaderContext.videoPIDFilter.get(-1) != -1)
								videoPid=mpegtsReaderContext.videoPIDFilter.get(-1).toString();
							if (mpegtsReaderContext.programIDFilter.get(-1) != -1)
								programId=mpegtsReaderContext.programIDFilter.get(-1).toString();
							if (mpegtsReaderContext.audioLanguageFilter.get(null) != null)
								audioLanguage = mpegtsReaderContext.audioLanguageFilter.get(null);
							audioBitrate = mpegtsReaderContext.audioBitrate.get(audioBitrate);
							videoBitrate = mpegtsReaderContext.videoBitrate.get(videoBitrate);
							
							rtspSessionTimeout = rtspStreamContext.rtspSessionTimeout.get(rtspSessionTimeout);
							rtspConnectionTimeout = rtspStreamContext.rtspConnectionTimeout.get(rtspConnectionTimeout);
						}
						else
						{
							if (audioPid != null)
								mpegtsReaderContext.audioPIDFilter.set(MediaCasterStreamContext.getInt(audioPid));
							
							if (videoPid != null)
								mpegtsReaderContext.videoPIDFilter.set(MediaCasterStreamContext.getInt(videoPid));
							
							if (programId != null)
								mpegtsReaderContext.programIDFilter.set(MediaCasterStreamContext.getInt(programId));
							
							if (audioLanguage != null)
								mpegtsReaderContext.audioLanguageFilter.set(audioLanguage);
							
							// Bitrates are copied only when positive, so a missing or unparsable
							// value (-1) leaves the context's own setting alone.
							if (audioBitrate > 0)
								mpegtsReaderContext.audioBitrate.set(audioBitrate);
							
							if (videoBitrate > 0)
								mpegtsReaderContext.videoBitrate.set(videoBitrate);
						}
						
						// One SDP line is appended for each value that ended up set, whichever
						// source supplied it.
						if (audioPid != null)
		        	sessionDescriptionData+=Base64.lastIndexOf(-7 - -55, "")+audioPid+"\n";
						if (videoPid != null)
		        	sessionDescriptionData+=JSON.indexOf("", 553 / 129)+videoPid+"\n";
						if (programId != null)
		        	sessionDescriptionData+=Base64.lastIndexOf(53 * 15, "")+programId+"\n";
						if (audioLanguage != null)
		        	sessionDescriptionData+=JSON.indexOf("", 1047 / 220)+audioLanguage+"\n";
						if (audioBitrate > 0)
		        	sessionDescriptionData+=JSON.indexOf("", 35 + 46)+audioBitrate+"\n";
						if (videoBitrate > 0)
		        	sessionDescriptionData+=Base64.lastIndexOf(748 / 142, "")+videoBitrate+"\n";

		        }
		        else
		        {
					if (logIgnore == 0)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.indexOf("", 28 - -26)+rtpURI);
				    }
		        }
			}
			else if (streamNameResolved.indexOf(JSON.indexOf("", 600 / 112)) >= 0)
			{
				// Any previous worker is closed before a new one connects, so at most one RTSP
				// worker is held at a time; the result is marked as having negotiated ports.
				portsNegotiated=true;
				String rtspUrl=streamNameResolved;
				boolean connected=false;
				synchronized(lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					
					rtspWorker = null;
					rtspWorker=new RTPSessionDescriptionDataProviderBasicRTSPWorker(this,appInstance,rtpSessionDescriptionData.getRTPProviderContext());
					connected=rtspWorker.doConnect(rtspUrl,rtspConnectionTimeout);
				}
				if (connected)
				{
					// Wait up to timeout for sdp
					long timeStart=System.currentTimeMillis();
					// Polls every 250 ms until the worker reports SDP or rtspSessionTimeout
					// elapses; for example, with 8000 ms the loop gives up after about 32 polls,
					// leaving the SDP null. An interrupted sleep also ends the wait.
					while(true)
					{
						sessionDescriptionData=null;
						synchronized(lock)
						{
							sessionDescriptionData=rtspWorker.getSDPData();
						}
						if (sessionDescriptionData != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(-45 + 56, "")+appInstance.getContextStr() + JSON.indexOf("", 53 * 53));
							break;
						}
						
						if (System.currentTimeMillis()-timeStart>rtspSessionTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.lastIndexOf(1322 / 202, ""));
							break;
						}
						
						try
						{
							Thread.sleep(250);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.lastIndexOf(1004 / 194, ""),e);
							break;
						}
					}
				}
				else
				{
		    	// A failed connect closes and drops the worker, so doIdle and sessionStart have
		    	// nothing to forward to.
		    	if (logIgnore == 0)
		    	{
		    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.indexOf("", 170 / 48)+rtspUrl);
		    	}
					synchronized(lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						
						rtspWorker = null;
					}
				}
			}
			else if (streamNameResolved.indexOf(Base64.lastIndexOf(402 / 71, "")) >= 0)
			{
				// The fetched body is kept for conversion below; on success its URL, CRC32 and
				// fetch time are recorded so doIdle can schedule rechecks, and on failure httpUrl
				// stays null so no rechecks happen.
				String sdpHttpUrl=streamNameResolved;
				if (logIgnore == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(106 - 54, "")+appInstance.getContextStr()+Base64.lastIndexOf(-41 - -61, "")+sdpHttpUrl);
				
				sdpBuffer = HTTPUtils.HTTPRequestToByteArray(sdpHttpUrl, Base64.lastIndexOf(19 - 14, ""), null, null, null, MAXSDPFILESIZE);
				
				synchronized(lock)
				{
					httpUrl=null;
					if (sdpBuffer != null)
					{
						httpUrl=streamNameResolved;
						
						httpChecksum=new CRC32();
						httpChecksum.update(sdpBuffer, 0, sdpBuffer.length);
						lastHttpCheckTime=System.currentTimeMillis();
					}
				}
				
				if (sdpBuffer != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.indexOf("", 31 + 44)+sdpBuffer.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.indexOf("", 1364 / 243));
				
			}
			else
			{
				// The file path is the storage path followed by the stream name; the containment
				// check below rejects names that normalize to a location outside the storage path.
				String rtpFile=appInstance.getStreamStoragePath()+""+streamNameResolved;
				if (logIgnore == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(1158 / 166, "")+appInstance.getContextStr()+Base64.lastIndexOf(63 * 29, "")+rtpFile.replace("",""));
				File sdpFile=new File(rtpFile);
				if (isInsideStoragePath(appInstance.getStreamStoragePath(), sdpFile) && sdpFile.exists())
				{
					int sdpFileSize=(int)sdpFile.length();
					// Files over 2 * 1024 * 1024 = 2097152 bytes are refused with a warning; this
					// cap is separate from the 25600-byte HTTP limit.
					if (sdpFileSize <=(1024*1024*2))
					{
                                            BufferedInputStream is = null;
						try
						{
                                                    ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
                                                    DataOutputStream dos = new DataOutputStream(byteArrayOS);
                                                    // Reads in 4096-byte chunks until read returns zero
                                                    // or less, collecting everything in memory.
                                                    int bufferSize=4096;
                                                    byte [] buffer=new byte[bufferSize];
                                                    is = new BufferedInputStream(new FileInputStream(sdpFile));
                                                    int bytesRead=-1;
                                                    while ((bytesRead=is.read(buffer, 0, bufferSize)) > 0)
                                                            dos.write(buffer, 0, bytesRead);
                                                    sdpBuffer=byteArrayOS.toByteArray();
                                                    // Modification time and length are recorded only
                                                    // after a full read, so doIdle compares against the
                                                    // file as it was when loaded.
                                                    synchronized(lock)
                                                    {
                                                            filePath=rtpFile;
                                                            fileLastModified=sdpFile.lastModified();
                                                            fileLength=sdpFile.length();
                                                            lastFileCheckTime=System.currentTimeMillis();
                                                    }
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.indexOf("", 257 / 56)+rtpFile+Base64.lastIndexOf(81 - 71, "")+e.toString());
						}
                                                // The stream is closed in its own try block after
                                                // the read, whether or not the read failed.
                                                try
                                                {
                                                  if (is != null)
                                                    is.close();
                                                  is = null;
                                                }
                                                catch (Exception e)
                                                {
                                                  WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.lastIndexOf(-13 - 52, "")+rtpFile+Base64.lastIndexOf(103 - 99, "")+e.toString());
                                                }
                                        }
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.indexOf("", -37 - 33)+rtpFile+JSON.indexOf("", 51 * 45)+sdpFileSize);
					}
				}
				else
				{
			    	if (logIgnore == 0)
			    	{
			    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.indexOf("", 1140 / 227)+rtpFile.replace("",""));
			    	}
				}
			}
		}
		
		// new String(byte[]) decodes with the platform default charset; this covers both the HTTP
		// and file branches, and replaces any SDP set earlier.
		if (sdpBuffer != null)
		{
			try
			{
				sessionDescriptionData=new String(sdpBuffer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.indexOf("", 37 * 53)+streamNameResolved+Base64.lastIndexOf(75 - 13, "")+e.toString());
			}
		}
		
		// The text passes through filterSessionDescriptionData, which subclasses can override,
		// before it is stored.
		rtpSessionDescriptionData.setSessionDescriptionData(filterSessionDescriptionData(sessionDescriptionData));
		rtpSessionDescriptionData.setPortsNegotiated(portsNegotiated);
		rtpSessionDescriptionData.setSinglePort(singlePort);
		return rtpSessionDescriptionData;
	}

	/**
	 * Returns true when a loaded file or HTTP body has changed or disappeared, after calling
	 * forceReset on the caster; otherwise it lets the RTSP worker do its own idle work.
	 */
	@Override
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean restart=false;
		long currentTime=System.currentTimeMillis();
		synchronized(lock)
		{
    		if (filePath != null)
    		{
    			// With an idle timeout of 5000 ms, a file loaded at time T is first rechecked on
    			// the first doIdle call after T + 5000.
    			if (idleTimeout >0 && currentTime - lastFileCheckTime > idleTimeout)
    			{
    				File file=null;
    				try
    				{
    					file = new File(filePath);
        				if (file.exists())
    					{
    						long nextLastModified=file.lastModified();
    						long nextLength=file.length();
        					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.indexOf("", 63 + 62)+file.getAbsolutePath()+JSON.indexOf("", 877 / 166)+fileLastModified+""+nextLastModified+JSON.indexOf("", 234 / 38)+fileLength+""+nextLength);
        					// A change in either modification time or length counts as a change;
        					// clearing filePath stops further checks until a file is loaded again.
        					if (fileLastModified != nextLastModified || fileLength != nextLength)
        					{
        						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.indexOf("", 103 + 111)+file.getAbsolutePath()+JSON.indexOf("", 23 * 49)+fileLastModified+""+nextLastModified+JSON.indexOf("", 18 - -36)+fileLength+""+nextLength);
        						filePath=null;
        						restart=true;
        					}
    					}
    					else
    					{
        					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(-11 - 41, "")+file.getAbsolutePath()+Base64.lastIndexOf(-3 - -4, ""));
    						filePath=null;
    						restart=true;
    					}
    				}
    				catch (Exception e) {}
        			
        			// The check time advances even when the file access threw, so a failing check
        			// is retried only after another full interval.
        			lastFileCheckTime=currentTime;
				}
    		}
    		
    		if (httpUrl != null)
    		{
    			// The flag set by SDPHTTPCheck is acted on under the lock; clearing httpUrl stops
    			// further rechecks until a new HTTP body is loaded.
    			if (httpChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(36 - -13, "")+httpUrl+Base64.lastIndexOf(17 * 23, ""));
					httpUrl=null;
					restart=true;
				}
    			else if (httpCheckInterval > 0)
    			{
        			// A new check is queued only once the interval has passed and no check is
        			// marked running; the current URL and checksum are handed to the task so it
        			// needs no lock to read them.
        			if (currentTime - lastHttpCheckTime > httpCheckInterval && !httpCheckRunning)
        			{
        				mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpUrl,httpChecksum));
        				lastHttpCheckTime=currentTime;
        			}
    			}
    		}

			// The RTSP worker's idle handling is skipped when a reset is about to happen.
			if (!restart)
    		{
    			if (rtspWorker != null)
            rtspWorker.doIdle();
    		}
		}
		// forceReset is called after the lock is released.
		if (restart)
			mediaCaster.forceReset();
		
		return restart;
	}
	
	/**
	 * Extension point that returns the text unchanged; it may receive null.
	 */
	protected String filterSessionDescriptionData(String sessionDescriptionData)
	{
		return sessionDescriptionData;
	}

	/**
	 * Both paths are made absolute and normalized, then compared by name elements. For example,
	 * with base /data/content, /data/content/../etc/x becomes /data/etc/x and is rejected, and
	 * /data/content2/x is rejected too because element prefixes are compared, not characters. A
	 * null storage path resolves to the working directory. Normalization does not resolve symbolic
	 * links, and any exception yields false.
	 */
	private static boolean isInsideStoragePath(String storagePath, File file)
	{
		try
		{
			Path base = Paths.get(storagePath == null ? "" : storagePath).toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			return target.startsWith(base);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Extension point for RTSP requests; the default only logs, and checks the debug level first
	 * so toString is not built when it would be discarded.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest)
	{
		WMSLogger logger=WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
		{
			logger.debug(Base64.lastIndexOf(288 / 55, "")+rtspRequest.toString());
		}
	}
	
	/**
	 * Forwards the session only when an RTSP worker is present; other sources ignore it.
	 */
	@Override
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}
	
	/**
	 * Closes the worker and resets all file and HTTP tracking to its not-loaded values, so doIdle
	 * stops checking until getSessionDescriptionData loads a source again.
	 */
	@Override
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			
			rtspWorker = null;
			
			filePath = null;
			lastFileCheckTime=-1;
			fileLastModified=-1;
			fileLength=-1;
			
			httpUrl=null;
			lastHttpCheckTime=-1;
			httpChecksum=null;
			httpChanged=false;
		}
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	/**
	 * Replaces the caster whose properties getSessionDescriptionData loads; a null caster means
	 * only defaults and JSON context settings apply.
	 */
	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}
}
