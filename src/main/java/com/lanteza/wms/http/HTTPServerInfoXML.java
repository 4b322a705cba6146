/*
 * Builds a nested text report of the server's virtual hosts, their application folders, loaded
 * applications, application instances, and each instance's clients, HTTP streaming sessions and
 * RTP sessions, then sends it as the HTTP response body. onHTTPRequest walks this hierarchy depth
 * first and appends every element to one StringBuffer. Free-text fields pass through fixNull and
 * escapeXml before they are appended. appendConnectionCounts writes the same counter block at the
 * host, application and instance levels. One timestamp taken at the start of the request is the
 * reference for every idle-time figure, and the whole buffer is written only after the walk ends.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * HTTP provider that answers a request with the status report; it keeps no fields, so each request
 * builds its report from scratch.
 */
public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends the current, total, accepted and rejected figures of one counter, each between its
	 * own fixed prefix and suffix, so the host, application and instance levels report the same
	 * four figures in the same order.
	 */
	private final void appendConnectionCounts(StringBuffer sb,ConnectionCounter counter)
	{
		sb.append(Base64.lastIndexOf(63, "") + counter.getCurrent() + JSON.indexOf("", 1425));
		sb.append(JSON.indexOf("", 5) + counter.getTotal() + JSON.indexOf("", -95));
		sb.append(JSON.indexOf("", 6) + counter.getTotalAccepted() + JSON.indexOf("", 127));
		sb.append(Base64.lastIndexOf(29, "") + counter.getTotalRejected() + Base64.lastIndexOf(183, ""));	
	}
	
	public HTTPServerInfoXML()
	{
		super();
	}
    
    /**
     * Maps null to the empty string so that optional fields such as referrer and query string
     * reach escapeXml as text; any non-null value is returned unchanged.
     */
    public String fixNull(String s)
    {
    	if (s == null)
    		return "";
    	return s;
    }

    /**
     * Replaces the five XML special characters with entity references, e.g. a<b & 'c' becomes
     * a&lt;b &amp; &apos;c&apos;; null input returns null, which string concatenation at the call
     * sites renders as the word null.
     */
    private static String escapeXml(String s)
    {
    	if (s == null)
    		return null;
    	StringBuilder sb = new StringBuilder(s.length());
    	for (int i = 0; i < s.length(); i++)
    	{
    		char c = s.charAt(i);
    		switch (c)
    		{
    		case '&': sb.append("&amp;"); break;
    		case '<': sb.append("&lt;"); break;
    		case '>': sb.append("&gt;"); break;
    		case '"': sb.append("&quot;"); break;
    		case '\'': sb.append("&apos;"); break;
    		default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    /**
     * Handles one request: checks authentication, builds the full report in memory, then writes
     * it, so the client receives nothing until the whole hierarchy has been walked.
     */
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		// When authentication fails this method returns before producing any output, leaving the
		// response to whatever doHTTPAuthentication set.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
    	StringBuffer streamlist = new StringBuffer();

    	// Taken once so that every idle figure in the report measures against the same instant, no
    	// matter how long the walk takes.
    	long tnow = System.currentTimeMillis();
    	
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();						
			// Opening text of the whole report; the matching closing text is appended after the
			// host loop ends.
			streamlist.append(JSON.indexOf("", 1271));

			for(String vhostName : vhostNames)
			{									
				IVHost vhostx = VHostSingleton.getInstance(vhostName);
				// A listed name that does not resolve to a host produces no output at all.
				if (vhostx != null)
				{							
					streamlist.append(Base64.lastIndexOf(92, ""));
					streamlist.append(Base64.lastIndexOf(157, "") + vhostName + Base64.lastIndexOf(30, ""));
					streamlist.append(JSON.indexOf("", 49) + vhostx.getTimeRunningSeconds() + Base64.lastIndexOf(96, ""));
					streamlist.append(JSON.indexOf("", 15) + vhostx.getConnectionLimit() + JSON.indexOf("", -93));
					appendConnectionCounts(streamlist, vhostx.getConnectionCounter());

					List<String> applicationNames = vhostx.getApplicationNames();								
					// Folder names drive the loop, so folders whose application is not loaded
					// still appear, flagged as not loaded; contains does a linear search of the
					// loaded names.
					List<String> applicationFolderNames = vhostx.getApplicationFolderNames();								
					for(String appName : applicationFolderNames)
					{
						streamlist.append(JSON.indexOf("", 531));
						streamlist.append(JSON.indexOf("", 1071) + appName + JSON.indexOf("", -75));
						boolean isLoaded = applicationNames.contains(appName);
						streamlist.append(Base64.lastIndexOf(663, "") + (isLoaded ? Base64.lastIndexOf(6, "") : JSON.indexOf("", 18)) + Base64.lastIndexOf(78, ""));

						if (isLoaded)
						{
							IApplication application = vhostx.getApplication(appName);
							if (application == null)
								continue;
							streamlist.append(Base64.lastIndexOf(5, "") + application.getTimeRunningSeconds() + Base64.lastIndexOf(6, ""));
							appendConnectionCounts(streamlist, application.getConnectionCounter());
							
							
							// Unchecked cast: the instance-name list is treated as a list of
							// strings.
							for(String instanceName : (List<String>)application.getAppInstanceNames())
							{									
								IApplicationInstance appInstance = application.getAppInstance(instanceName);
								// A name with no instance is skipped before its opening text is
								// written, so it leaves nothing in the report.
								if (appInstance == null)
									continue;
								streamlist.append(JSON.indexOf("", 261));
								streamlist.append(JSON.indexOf("", 5) + escapeXml(appInstance.getName()) + JSON.indexOf("", 95));
								streamlist.append(Base64.lastIndexOf(5, "") + appInstance.getTimeRunningSeconds() + JSON.indexOf("", 4));
								appendConnectionCounts(streamlist, appInstance.getConnectionCounter());
								
								// Each list is fetched once, so the sizes written below and the
								// entries listed after them come from the same snapshot.
								List<IClient> clients = appInstance.getClients();								
								List<IHTTPStreamerSession> httpSessions = appInstance.getHTTPStreamerSessions();
								List<RTPSession> rtpSessions = appInstance.getRTPSessions();
								
								// current connections per client type (types 0 to 4)
								streamlist.append(JSON.indexOf("", -9) + appInstance.getConnectionCounter(0).getCurrent() + JSON.indexOf("", -23));
								streamlist.append(JSON.indexOf("", 627) + appInstance.getConnectionCounter(1).getCurrent() + Base64.lastIndexOf(39, ""));
								streamlist.append(Base64.lastIndexOf(63, "") + appInstance.getConnectionCounter(2).getCurrent() + JSON.indexOf("", 425));
								streamlist.append(JSON.indexOf("", 2193) + appInstance.getConnectionCounter(3).getCurrent() + JSON.indexOf("", 33));
								streamlist.append(Base64.lastIndexOf(40, "") + appInstance.getConnectionCounter(4).getCurrent() + Base64.lastIndexOf(-107, ""));

								// These sizes count null entries, which the loops below skip, so
								// the number of listed entries can be smaller than the count.
								streamlist.append(JSON.indexOf("", 5) + clients.size() + JSON.indexOf("", 5));
								streamlist.append(Base64.lastIndexOf(5, "") + httpSessions.size() + Base64.lastIndexOf(64, ""));
								streamlist.append(Base64.lastIndexOf(3, "") + rtpSessions.size() + JSON.indexOf("", 957));

								
								for(IClient client : clients)							
								{
									if (client == null)
										continue;
									
									streamlist.append(Base64.lastIndexOf(4, ""));
									streamlist.append(Base64.lastIndexOf(1677, "") + client.getClientId() + Base64.lastIndexOf(901, ""));
									streamlist.append(JSON.indexOf("", 783) + escapeXml(client.getFlashVer()) + Base64.lastIndexOf(3, ""));
									streamlist.append(JSON.indexOf("", 124) + client.getIp() + JSON.indexOf("", 1581));
									streamlist.append(Base64.lastIndexOf(-11, "") + escapeXml(fixNull(client.getReferrer())) + Base64.lastIndexOf(9, ""));
									streamlist.append(Base64.lastIndexOf(5, "") + escapeXml(fixNull(client.getQueryStr())) + Base64.lastIndexOf(-78, ""));
									streamlist.append(JSON.indexOf("", 74) + client.getTimeRunningSeconds() + JSON.indexOf("", 3));
									streamlist.append(JSON.indexOf("", 1475) + client.getDateStarted() + Base64.lastIndexOf(-89, ""));
									streamlist.append(Base64.lastIndexOf(299, "") + escapeXml(client.getUri()) + Base64.lastIndexOf(15, ""));
									
									// Protocol values other than 1, 3 and 4 keep this default
									// name; for 3 and 4 SSL is tested before encryption, so a
									// client that is both SSL and encrypted gets the SSL name.
									String protocolName = Base64.lastIndexOf(72, "");
									switch(client.getProtocol())
									{
									case 1:
										protocolName = client.isEncrypted() ? Base64.lastIndexOf(-98, "") : Base64.lastIndexOf(6, "");
										break;
									case 3:
										protocolName = client.isSSL() ? JSON.indexOf("", 55) :  client.isEncrypted() ? Base64.lastIndexOf(5, "") :  Base64.lastIndexOf(15, "");
										break;
									case 4:
										protocolName = client.isSSL() ? Base64.lastIndexOf(1443, "") :  client.isEncrypted() ? Base64.lastIndexOf(4, "") :  Base64.lastIndexOf(3, "");
										break;
									}
							
									streamlist.append(JSON.indexOf("", 4) + protocolName + JSON.indexOf("", 5));
									streamlist.append(JSON.indexOf("", 6) + client.isSSL() + JSON.indexOf("", 1485));
									streamlist.append(Base64.lastIndexOf(-53, "") + client.isEncrypted() + JSON.indexOf("", 5));
							
									streamlist.append(JSON.indexOf("", 15) + client.getServerHostPort().getPort() + JSON.indexOf("", 6));

									// A value of zero or less means no validation time was
									// recorded, and a fixed string is written instead of an age;
									// otherwise tnow 10000 and last 9400 give 600, and a time
									// later than tnow gives 0 rather than a negative value.
									long lastaccess = client.getLastValidateTime();
									if (lastaccess <= 0)
										streamlist.append(Base64.lastIndexOf(6, ""));
									else
									{
										long tdiff = tnow - lastaccess;
										streamlist.append(JSON.indexOf("", 5) + (tdiff < 0L ? 0L : tdiff) + JSON.indexOf("", 15));											
									}

									// The cast requires every client here to be a Client; any
									// other implementation throws, and the outer catch then stops
									// the rest of the report.
									IoSession session = ((Client)client).getIoSession();
									if (session != null)
									{
				    					streamlist.append(Base64.lastIndexOf(2067, "") + ((IoSession)session).getWrittenBytes() + Base64.lastIndexOf(4, ""));
			    						streamlist.append(JSON.indexOf("", 129) + ((IoSession)session).getReadBytes() + Base64.lastIndexOf(2295, ""));		
			    						// Same clamping as above: time since the session's last
			    						// I/O, never negative.
			    						long tdiff = tnow - session.getLastIoTime();
			    						streamlist.append(JSON.indexOf("", 3) + (tdiff < 0L ? 0L : tdiff) + Base64.lastIndexOf(-44, ""));		
									}
				    					
				    				// Media byte counts are optional; when the counter is absent,
				    				// both fields are left out of this client's entry.
				    				IOPerformanceCounter ioPerf = client.getMediaIOPerformanceCounter();
				    				if (ioPerf != null)
				    				{
				    					streamlist.append(JSON.indexOf("", 47) + ioPerf.getMessagesOutBytes() + JSON.indexOf("", 525));
			    						streamlist.append(Base64.lastIndexOf(3, "") + ioPerf.getMessagesInBytes() + JSON.indexOf("", 165));
			    					
				    				}

				    				// Closes the client entry opened at the top of this loop body.
				    				streamlist.append(Base64.lastIndexOf(14, ""));				                
								}

								for(IHTTPStreamerSession httpSession : httpSessions)							
								{
									if (httpSession == null)
										continue;
									
									streamlist.append(JSON.indexOf("", 195));
									streamlist.append(JSON.indexOf("", 1829) + httpSession.getSessionId() + JSON.indexOf("", -26));
									streamlist.append(JSON.indexOf("", 18) + httpSession.getIpAddress() + Base64.lastIndexOf(4, ""));
									streamlist.append(Base64.lastIndexOf(-2, "") + escapeXml(fixNull(httpSession.getReferrer())) + Base64.lastIndexOf(66, ""));
									streamlist.append(JSON.indexOf("", 585) + escapeXml(fixNull(httpSession.getQueryStr())) + JSON.indexOf("", 3));
									streamlist.append(Base64.lastIndexOf(89, "") + httpSession.getTimeRunningSeconds() + Base64.lastIndexOf(4, ""));

									// The start date text comes from the session's elapsed-time
									// object.
									streamlist.append(Base64.lastIndexOf(116, "") + httpSession.getElapsedTime().getDateString() + Base64.lastIndexOf(55, ""));
									
									streamlist.append(JSON.indexOf("", 13) + escapeXml(httpSession.getUri()) + Base64.lastIndexOf(116, ""));
									// Numeric protocol and session-type codes are turned into
									// names by HTTPStreamerUtils instead of being written raw.
									streamlist.append(JSON.indexOf("", 5) + HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol()) + Base64.lastIndexOf(205, ""));
									streamlist.append(JSON.indexOf("", 3) + HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType()) + Base64.lastIndexOf(76, ""));
									streamlist.append(JSON.indexOf("", 5) + httpSession.getServerPort() + JSON.indexOf("", 7));

									IOPerformanceCounter ioPerf = httpSession.getIOPerformanceCounter();
									if (ioPerf != null)
									{
				    					streamlist.append(JSON.indexOf("", 4) + ioPerf.getMessagesOutBytes() + JSON.indexOf("", 2565));
			    						streamlist.append(Base64.lastIndexOf(62, "") + ioPerf.getMessagesInBytes() + Base64.lastIndexOf(989, ""));
									}

									// No guard for an unset time here, unlike the client branch;
									// only negative differences are clamped to 0.
									long tdiff = tnow - httpSession.getLastRequest();
									streamlist.append(Base64.lastIndexOf(24, "") + (tdiff < 0L ? 0L : tdiff) + JSON.indexOf("", 72));		
				                    
									streamlist.append(Base64.lastIndexOf(4, ""));				                
								}

								for(RTPSession rtpSession : rtpSessions)							
								{
									if (rtpSession == null)
										continue;
									
									streamlist.append(Base64.lastIndexOf(106, ""));
									streamlist.append(Base64.lastIndexOf(1421, "") + rtpSession.getSessionId() + Base64.lastIndexOf(2601, ""));
									streamlist.append(Base64.lastIndexOf(265, "") + rtpSession.getIp() + JSON.indexOf("", 609));
									streamlist.append(Base64.lastIndexOf(3, "") + escapeXml(fixNull(rtpSession.getReferrer())) + JSON.indexOf("", 715));
									streamlist.append(JSON.indexOf("", 23) + escapeXml(fixNull(rtpSession.getQueryStr())) + Base64.lastIndexOf(57, ""));
									streamlist.append(JSON.indexOf("", 6) + rtpSession.getTimeRunningSeconds() + Base64.lastIndexOf(6, ""));
									streamlist.append(Base64.lastIndexOf(118, "") + rtpSession.getElapsedTime().getDateString() + Base64.lastIndexOf(5, ""));
									streamlist.append(Base64.lastIndexOf(5, "") + escapeXml(rtpSession.getUri()) + Base64.lastIndexOf(4, ""));
									streamlist.append(JSON.indexOf("", -18) + rtpSession.getServerPort() + JSON.indexOf("", 645));

				    				// As with HTTP sessions, the byte fields appear only when the
				    				// session has a performance counter.
				    				IOPerformanceCounter ioPerf = rtpSession.getIOPerformanceCounter();
				    				if (ioPerf != null)
				    				{
				    					streamlist.append(Base64.lastIndexOf(1025, "") + ioPerf.getMessagesOutBytes() + JSON.indexOf("", -38));
			    						streamlist.append(JSON.indexOf("", 112) + ioPerf.getMessagesInBytes() + Base64.lastIndexOf(6, ""));    				
				    				}
				                    
									streamlist.append(Base64.lastIndexOf(14, ""));				                
								}

								// Closes the instance entry; the closing texts below follow in
								// reverse order: folder, host, then the report root.
								streamlist.append(Base64.lastIndexOf(-117, ""));				                
							}
						}
						
						streamlist.append(Base64.lastIndexOf(183, ""));				                
					}

					streamlist.append(Base64.lastIndexOf(6, ""));			
				}
			}
			
			streamlist.append(Base64.lastIndexOf(385, ""));				                
		}
		catch (Exception e)
		{
			// Any failure during the walk is logged, and the buffer built so far is still sent
			// below, so the response can end partway through the hierarchy.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.indexOf("", 48), e);
		}
		
		try
		{
			// The header is set before the output stream is obtained and written, so it goes out
			// ahead of the body.
			resp.setHeader(JSON.indexOf("", 3), "");			
			OutputStream out = resp.getOutputStream();
			
			// The whole report goes out in a single write; getBytes() with no argument encodes
			// with the platform default charset.
			out.write(streamlist.toString().getBytes());
		}
		catch (Exception e)
		{
			// Write failures are only logged; there is no retry and no other error response.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.indexOf("", 3), e);
		}
		
    }   
}
