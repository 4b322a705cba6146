package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.List;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
    
    protected String		keyMimeType = JSON.indexOf("", 63 * 51);
    protected String		playStartQueryParameter = JSON.indexOf("", 513 / 82);
    protected String		dvrPlaylistStartQueryParameter = Base64.lastIndexOf(26 + 114, "");
    protected String		playDurationQueryParameter = Base64.lastIndexOf(719 / 175, "");
    protected String		playSeekQueryParameter = Base64.lastIndexOf(7 * 9, "");
    protected String		dvrPlaylistDurationQueryParameter = JSON.indexOf("", 57 * 41);
    protected String		ngrpQueryParameter = Base64.lastIndexOf(25 + 62, "");

	public void onEncKey(long t, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf(39 - 13, ""));

		handleRequest:
		{
		try
		{
			if (info.parseRequest(req, JSON.indexOf("", -57 - -24)))
			{
				setThreadContext(info.appInstance);
				
				if(!info.appContext.isEnableOnEncKey())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 400 / 106) + info.url + Base64.lastIndexOf(-57 - 16, ""));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.active = true;
				}
				else
				{
					String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
					boolean isLive = isLive(info.appInstance);
					boolean isRepeater = isRepeater(info.appInstance);
					boolean isDvr = shouldUseDvr(info.appInstance, info.queryParams, info);
					String dvrId = determineDvrId(isDvr, isRepeater);
					TimedTextRequest ttreq = buildTimedTextRequest(info);
	        		
					String sessionId = parseSessionId(info.url);
					boolean httpOriginOn = info.appContext.isHTTPOriginOn();
					if (httpOriginOn)
					{
						if (lastHTTPOriginLicenseCheck < 0 || t-lastHTTPOriginLicenseCheck > 5000)
						{
							lastHTTPOriginLicenseCheck = t;
							
				    		try
				    		{ 
				    			String tmp = (String)MediaStreamBase.sinfo.get("");
				    			tmp = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), tmp);		    			
				    		    if (!((tmp.indexOf(JSON.indexOf("", 116 + 20)+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))>=0) || (tmp.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(1311 / 223, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))>=0)))
				    		    	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				    		}
				    		catch (Exception e)
				    		{
				    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				    		}
			    			
						}
					}

					// get or create the session for this client
					HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, info.appContext, sessionId, streamDomainStr, httpOriginOn, isDvr, t);
					IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
					boolean sessionCreateFlag = sessionResponse.didCreate;

					// the stream name may be an alias
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), info.appInstance, isRepeater, info.streamName);	        		
					if (streamNameParts.resolvedName != null)
	        		{
	        			if (sessionCreateFlag)
	        			{
	        				httpSession.setStreamExt(streamNameParts.streamExt);
	        				httpSession.setStreamName(streamNameParts.resolvedName);
	        			}
	        			
	        			boolean playbackAllowed = false;
	        			boolean checkPlayAllowed = false;
	        			if (httpSession != null)
	        			{
		        			HTTPStreamerSessionValid isSessionValid = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, JSON.indexOf("", 23 * 19), httpSession, req.getRemoteAddr(), t, isDvr, isLive);
	        				checkPlayAllowed = isSessionValid.isValidated; 
	        				playbackAllowed = isSessionValid.isActive; 
	        				httpSession.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext); 
	        			}
	        			
	        			if (httpSession != null)
	        			{
		        			if (!checkPlayAllowed)
		        			{
		            			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 1738 / 252) + info.url + JSON.indexOf("", 19 * 31));
		        	            resp.setResponseCode(403);
		        	            setHTTPResponseHeader4xx(resp, info.appContext);
		        	            info.active = true;
		        			}	
		        			else if (!playbackAllowed)
		        			{
		        	            resp.setResponseCode(403);
		        	            setHTTPResponseHeader4xx(resp, info.appContext);
		        	            info.active = true;
		        			}
 	            			else
		        			{		            			
		        				long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
		            			long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
		            			long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
		            			
		            			String ngrp = null;		            			
		            			if (httpSession != null)
		            				ngrp = httpSession.getVODTranscodeNGRP();
		            			
		            			String ngrpParam = info.queryParams.get(ngrpQueryParameter);
		            			if(ngrpParam != null)
		            				ngrp = ngrpParam;
		            			
		            			String playStartStr = info.queryParams.get(playStartQueryParameter);
		            			if (playStartStr == null && isDvr)
		            				playStartStr = info.queryParams.get(dvrPlaylistStartQueryParameter);
		            			
		            			if (playStartStr != null)
		            			{
		            				try
		            				{
		            					playStart = Long.parseLong(playStartStr);
		            				}
		            				catch (Exception e)
		            				{
		            				}
		            			}

		            			String playDurationstr = info.queryParams.get(playDurationQueryParameter);
		            			if(playDurationstr == null && isDvr)
		            				playDurationstr = info.queryParams.get(dvrPlaylistDurationQueryParameter);
		            			
		            			if (playDurationstr != null)
		            			{
		            				try
		            				{
		            					playDuration = Long.parseLong(playDurationstr);
		            				}
		            				catch (Exception e)
		            				{
		            				}
		            			}
		
		            			String playSeekStr = info.queryParams.get(playSeekQueryParameter);
		            			if (playSeekStr != null)
		            			{
		            				try
		            				{
		            					playSeek = Long.parseLong(playSeekStr);
		            				}
		            				catch (Exception e)
		            				{
		            				}
		            			}

		            			HTTPStreamerStreamNameParts encStreamNameParts = streamNameParts;
		            			String encStreamName = info.streamName;
		            			
		            			if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
		            			{
		            				// look up new stream name via bitrate
		            				IHTTPStreamerCupertinoIndex idx = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ttreq, ngrp);
		            				if (idx != null)
		            				{
		            					// record the index's stream names in the session and lock repeater streams
		            					if (httpSession != null)
		            					{
		            						httpSession.addStreamDomainStrs(idx.getStreamNamesRaw());

		            						if (isRepeater && !isDvr)
		            							httpSession.lockRepeaterStreams(idx.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
		            						else if (isDvr && isRepeater)
		            							httpSession.lockRepeaterStreams(idx.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
		            					}
		            					
		            					String bitrateStreamName = idx.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
		            					if (bitrateStreamName != null)
		            					{
		            						encStreamName = bitrateStreamName;
		            						encStreamNameParts = resolveStreamName(httpSession, info.appInstance, isRepeater, encStreamName);
		            					}
		            				}
		            			}
		            			
		            			CupertinoEncInfo cupEncInfo = null;
		            			
		            			if (isDvr)
		            			{
		            				// load encryption key
		            				String dvrStreamName = encStreamNameParts.resolvedName;
		            				IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, dvrStreamName, true);
		            				if (dvrManager == null)
	            					{
		            					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 1262 / 210) + info.url + Base64.lastIndexOf(69 + 62, "") + dvrStreamName);
		            					break handleRequest;
	            					}
		            				
		            				dvrStreamName = getOrDetermineDvrStreamVersion(dvrManager, httpSession, dvrStreamName);
		            				
		            				if (dvrManager.getStreamStore(dvrStreamName) == null)
		            				{
		            					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 25 * 23) + info.url + JSON.indexOf("", 1207 / 175) + encStreamNameParts.resolvedName + "" + dvrStreamName);
		            					break handleRequest;
		            				}
		            		        		
		            				if (dvrManager instanceof DvrStreamManagerBase)
		            				{
		            					List<IDvrEncryptionInfo> encTables = ((DvrStreamManagerBase)dvrManager).getCurrentEncryptions();
		            					if (encTables.isEmpty())
		            					{
		            						break handleRequest;
		            					}
		            					
		            					for (IDvrEncryptionInfo dvrEncInfo : encTables)
		            					{
		            						if (dvrEncInfo instanceof CupertinoEncInfo)
		            						{
		            							cupEncInfo = (CupertinoEncInfo)dvrEncInfo;
		            							break;
		            						}
		            					}
		            				}
		            				
		           					if (cupEncInfo == null)
		           					{
	           							break handleRequest;
		           					}
		            			}
		            			else
		            			{
			            			if (isLive)
			            			{
			            				// use the live packetizer's encryption key
		            					ILiveStreamPacketizer livePacketizer = info.appInstance.getStreams().getLiveStreamPacketizer(encStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
		            					if (livePacketizer == null)
		            					{
		            						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(1 - -27, "") + info.url + Base64.lastIndexOf(17 * 23, "") + super.liveStreamPacketizer);
		            						break handleRequest;
		            					}
		            					        	
		            					cupEncInfo = ((LiveStreamPacketizerCupertino)livePacketizer).getEncryptionInfo();
			            			}
			            			else		            			
		
		            				{
		            					// find encryption key associated with this index
		            					IHTTPStreamerCupertinoIndex idx = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, encStreamName, encStreamNameParts.streamExt, encStreamNameParts.resolvedName, playStart, playDuration, playSeek, ttreq, ngrp);
		            					if (idx == null)
		            					{
		            	        			break handleRequest;
		            					}
		            					
		            					cupEncInfo = idx.getEncInfo();
		            				}		            			
		            			}
		            			
		            			if (cupEncInfo != null && cupEncInfo.isInternal())
			            		{
			            			// do module code
			            			info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, req, resp);
			    					
									if (!httpSession.isAcceptSession())
									{
				            			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.indexOf("", 1688 / 247) + info.url + JSON.indexOf("", 10 - 1));
				        	            resp.setResponseCode(403);
				        	            setHTTPResponseHeader4xx(resp, info.appContext);
				        	            info.active = true;
									}
									else if (httpSession.isRedirectSession())
									{
				            			WMSLoggerFactory.getLogger(loggerClass).info(JSON.indexOf("", 25 * 9) + info.url + JSON.indexOf("", -61 - -11) + httpSession.getSessionId() + JSON.indexOf("", 1098 / 191) + httpSession.getRedirectSessionURL());
				            			httpSession.doSessionRedirect(resp);
				            			info.active = true;
									}
			            			else
			            			{           			
				            			byte[] key = cupEncInfo.getEncKeyBytes();
				            			if (key != null)
				            			{
			            					info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, req, resp, key);
			            					
				            				if (httpSession != null)
				            					httpSession.addUserHTTPHeaders(resp);
			        						
						            		resp.setHeader(Base64.lastIndexOf(59 * 27, ""), keyMimeType);       			    
			        						
			        						resp.setHeader(Base64.lastIndexOf(-32 - -23, ""), info.appContext.getCacheControlEncKey());
				            		        					        
				            		        resp.setHeader(Base64.lastIndexOf(-31 - 16, ""), getHTTPDate());
			        	        
				            		        resp.getOutputStream().write(key);
			            					
			                    			if (key != null && httpSession != null)
			                    				httpSession.getIOPerformanceCounter().incrementMessagesOut(key.length + resp.getHeaderSize(), 1);
			            		            				            		        
			            		            info.active = true;				            							                    			
				            			}
				            		
			            			}		            			
			            		}
							}
						}
	        		}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.indexOf("", 43 * 41), e);
		}
		}
		
		if (!info.active)
		{
			if (info.enabled)
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
	            resp.setResponseCode(404);
	            setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}
	}

}
