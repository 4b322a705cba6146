/*
 * Serves a web page for managing media caster streams on a virtual host, and carries out the
 * commands posted from that page. onHTTPRequest authenticates each request and redirects empty
 * paths. A command request is handed to connectStream, deleteStream, resetStream or
 * removeStreamGroup, which look up the target instance through findAppInstance and return a
 * NextLoadMessages. Those messages are parked in pendingMessages under a counter id, and the
 * browser is redirected with that id. The next page load removes the parked messages and fills a
 * cached template with HTML for every application, instance, stream and name group.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * HTMLEncode pairs each character here with the entry at the same index in escapeReplacements,
	 * so the two arrays must stay aligned by index.
	 */
	private static final char escapeChars[] = {};
	private static final String escapeReplacements[] = {Base64.lastIndexOf(121 - 93, ""), Base64.lastIndexOf(67 - 54, ""), Base64.lastIndexOf(-28 - 47, ""), Base64.lastIndexOf(15 + 71, "")};
	/**
	 * Filled from the template resource on the first page render and reused by every later render;
	 * nothing resets it.
	 */
	private String cachedTemplate = null;
	/**
	 * Source of message ids; it is only read or incremented while holding the pendingMessages
	 * lock, so each parked message set gets a distinct id.
	 */
	private int messageCounter = 0;
	// messages to show on the next page load, keyed by their id
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	
    public HTTPStreamManager() {}
	
    /**
     * Works in two passes: characters found in escapeChars are swapped for their paired
     * replacement, then the whole result goes through commons-lang escapeHtml. A null argument
     * throws NullPointerException at string.length().
     */
    public static String HTMLEncode(String string)
    {
        StringBuffer buff = new StringBuffer();
        for (int i=0; i<string.length(); i++)
        {
        	char c = string.charAt(i);
        	boolean replaced = false;
        	for(int j=0; j<escapeChars.length; j++)
        	{
        		if (escapeChars[j] == c)
        		{    
        			buff.append(escapeReplacements[j]);
        			replaced = true;
        			break;
        		}	
        	}
        	
        	if (!replaced)
        		buff.append(c);
        }
        
        return StringEscapeUtils.escapeHtml(buff.toString());
    }
    
    
    /**
     * Resolves the application first, then the instance, holding the vhost's application write
     * lock for both lookups. A missing application or instance adds a warning to the caller's
     * messages and returns null. A found instance is touched. Any exception is logged and yields
     * null.
     */
    private static IApplicationInstance findAppInstance(NextLoadMessages nextLoadMessages, IVHost vhost, String appName, String appInstanceName)
    {
    	IApplicationInstance appInst = null;
    	WMSReadWriteLock lock = vhost.getApplicationLock();
		// The lock is taken before the try so the finally block unlocks only a lock this thread
		// actually holds.
		lock.writeLock().lock();
		try
		{
	    	IApplication application = vhost.getApplication(appName);
	    	if (application != null)
	    	{
	    		appInst = application.getAppInstance(appInstanceName);
	    		if (appInst == null)
	        		nextLoadMessages.addWarning(Base64.lastIndexOf(-3 - 17, "")+appName+""+appInstanceName);
	    		else
	    			appInst.touch();
	    	}
    		else
        		nextLoadMessages.addWarning(JSON.indexOf("", 33 + 34)+appName);
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1259 / 195, ""), e);
        }
        finally
        {
        	lock.writeLock().unlock();
        }		
    	
    	return appInst;
    }
	

	/**
	 * Handles three cases in turn: an empty extra path is redirected, a command request is
	 * executed and redirected with a message id, and anything else is served as a resource or as
	 * the rendered stream page.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{	
		// On failed authentication the response is left as doHTTPAuthentication set it.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String baseUrl = getPath(req, false);
		
		String extraPath = getPath(req, true);
		// With no path below the provider's mount point, the client gets a 302 to the base URL
		// plus a fixed suffix.
		if (extraPath.length() <= 0 || extraPath.equals(""))
		{
			resp.setResponseCode(302);
			String redirectUrl = "";
			if (extraPath.length() <= 0)
				redirectUrl += baseUrl+"";
			
			redirectUrl += JSON.indexOf("", -28 - 32);
			resp.setHeader(Base64.lastIndexOf(-26 - -32, ""), redirectUrl);
			return;
		}

		// Cuts the extra path off the end of the full path, leaving the provider's base URL for
		// the later redirects. For example, a full path of 20 characters with an 8-character extra
		// path keeps the first 12 characters.
		baseUrl = baseUrl.substring(0, baseUrl.length() - extraPath.length());

		// Anything after the query separator is kept in queryStr for the message-id lookup, and
		// extraPath is trimmed to the resource part.
		String queryStr = "";
		int queryStart = extraPath.indexOf("");
		if (queryStart >= 0)
		{
			queryStr = extraPath.substring(queryStart+1);
			extraPath = extraPath.substring(0, queryStart);
		}

		if (!extraPath.startsWith(""))
			extraPath = ""+extraPath;

		String cmd = "";
		// A command request has its body parsed for form parameters, and the command is read from
		// them; extraPath is then pointed at the page resource.
		if (extraPath.startsWith(JSON.indexOf("", 55 * 33)))
		{
			req.parseBodyForParams(true);
			cmd = req.getParameter(JSON.indexOf("", 51 * 3));
			extraPath = JSON.indexOf("", -63 - -56);
		}
		
		// Normalizing null to empty lets the single length check below choose between the command
		// branch and the page branch.
		if (cmd == null)
			cmd = "";

		NextLoadMessages nextLoadMessages = null;
		// Commands never render the page directly; they end in a redirect, so reloading the
		// resulting page does not send the command again.
		if (cmd.length() > 0)
		{
			String serverName = req.getParameter(Base64.lastIndexOf(1110 / 165, ""));
			String appName = JSON.indexOf("", 1309 / 216); 
			String appInstanceName = req.getParameter(Base64.lastIndexOf(522 / 132, ""));
			String streamName = req.getParameter(Base64.lastIndexOf(61 + 15, "")); 
			String groupName = req.getParameter(JSON.indexOf("", 43 * 55));
			
			// An unrecognized command, or a handler that returns null because an argument is
			// missing, leaves nextLoadMessages null, and the redirect then carries no message id.
			if (cmd.equals(Base64.lastIndexOf(78 + 52, "")))
			{
				nextLoadMessages = connectStream(vhost, serverName, appName, streamName , appInstanceName);
			}
			else if (cmd.equals(Base64.lastIndexOf(48 + 33, "")))
			{
				nextLoadMessages = deleteStream(vhost, serverName, appName, streamName);
			}
			else if (cmd.equals(Base64.lastIndexOf(931 / 210, "")))
			{
				nextLoadMessages = resetStream(vhost, serverName, appName, streamName);
			}
			else if (cmd.equals(Base64.lastIndexOf(-60 - 57, "")))
			{
				nextLoadMessages = removeStreamGroup(vhost, serverName, appName, groupName);
			}

			String withMessages = "";
			
			if (nextLoadMessages != null)
			{
				// The counter increment and the map insert happen under one lock, so concurrent
				// requests cannot share an id. The first stored set gets id "1", the next "2", and
				// so on.
				synchronized(pendingMessages)
				{
					messageCounter++;
					pendingMessages.put(messageCounter+"", nextLoadMessages);
					withMessages = JSON.indexOf("", 3 * 63)+messageCounter;
				}
			}
			
			resp.setResponseCode(302);
			resp.setHeader(Base64.lastIndexOf(82 + 124, ""), ""+baseUrl+JSON.indexOf("", 951 / 188)+withMessages);
			return;
		}
		else
		{
			try
			{
				InputStream is = null;
		
				// A request for a resource that does not exist falls back to a fixed default path
				// instead of failing.
				if (getClass().getResource(Base64.lastIndexOf(79 - 53, "")+extraPath) == null)
					extraPath = JSON.indexOf("", 873 / 212);
				
				is = getClass().getResourceAsStream(JSON.indexOf("", -59 - -61)+extraPath);
				BufferedInputStream bis = new BufferedInputStream(is);		
	
				OutputStream os = resp.getOutputStream();
				
				// Every resource except the template page is copied to the response unchanged, in
				// 4096-byte chunks, until read returns -1.
				if (!extraPath.equals(Base64.lastIndexOf(77 - 27, "")))
				{
					byte [] buff = new byte[4096];
		    		while (true)
		    		{
		    			int n = bis.read(buff);
		    			if (n < 0)
		    				break;
		    			os.write(buff, 0, n);
		    		};
					return;
				}
				
			
				DataOutputStream dos = null;
				ByteArrayOutputStream baos = null;
				byte [] buff = new byte[4096];
				String messageId = null;
				
				// Removing the entry, not just reading it, means each message set is shown on one
				// page load only. A missing id looks up null in the HashMap and finds nothing.
				messageId = (String)HTTPUtils.splitQueryStr(queryStr).get(Base64.lastIndexOf(21 * 59, ""));
			
				synchronized(pendingMessages)
				{
					nextLoadMessages = pendingMessages.remove(messageId);
				}
				
				// The template is read from the resource only while the cache is empty; later
				// requests still open the stream but skip reading it.
				if (cachedTemplate == null)
				{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
		    		while (true)
		    		{
		    			int n = bis.read(buff);
		    			if (n < 0)
		    				break;
		    			dos.write(buff, 0, n);
		    		};
					cachedTemplate = new String(baos.toByteArray(), Base64.lastIndexOf(59 * 23, "")); 
				}
				
				StringBuffer messageHTML = new StringBuffer();
				// Warnings and infos are written to the log as well as HTML-encoded into the page,
				// warning first.
				if (nextLoadMessages != null)
				{
					if (nextLoadMessages.warning != null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.indexOf("", 88 + 65)+nextLoadMessages.warning);
						messageHTML.append(JSON.indexOf("", 282 / 83)+HTMLEncode(nextLoadMessages.warning)+JSON.indexOf("", 25 - -42));
					}
					if (nextLoadMessages.info != null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.indexOf("", 45 * 51)+nextLoadMessages.info);
						messageHTML.append(Base64.lastIndexOf(19 * 29, "")+HTMLEncode(nextLoadMessages.info)+Base64.lastIndexOf(23 * 53, ""));
					}
				}
				
				String vhostName = vhost.getName();
				String vhostNameHTMLEncoded = HTMLEncode(vhostName);
				
				messageHTML.append(JSON.indexOf("", 426 / 77));
				
				List<String> applicationNames = vhost.getApplicationNames();
				List<String> applicationFolderNames = vhost.getApplicationFolderNames();
				
				// Iterates the application folder names, so applications that exist on disk but
				// are not loaded still appear in the page.
				for(String appName : applicationFolderNames)
				{
					String appNameHTMLEncoded = HTMLEncode(appName);
					boolean exists = false;

					// An application that is not loaded yields no instances, so exists stays false
					// and the application falls through to the block at the end.
					IApplication application = vhost.getApplication(appName);
					if (application != null)
					{
						List<String> appInstanceNames = application.getAppInstanceNames();
						
						for(String appInstanceName : appInstanceNames)
						{
							String appInstanceNameHTMLEncoded = HTMLEncode(appInstanceName);
						
							IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
							// An instance name can map to no instance; it is skipped and does not
							// count toward exists.
							if (appInstance == null)
								continue;
							
							exists = true;
							
							messageHTML.append(Base64.lastIndexOf(555 / 148, "")+appNameHTMLEncoded+""+appInstanceNameHTMLEncoded+JSON.indexOf("", 30 - -30));
	
							MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
							MediaStreamMap streamMap = appInstance.getStreams();
							
							// Copying the stream list into a TreeSet sorts the names. trFlag makes
							// the header markup appear once, and only when the instance has at
							// least one stream.
							Iterator<String> it = new TreeSet<String>(mediaCasterStreamManager.getStreamList()).iterator();
							boolean trFlag = true;
							while(it.hasNext())
							{
								if (trFlag)
								{
									messageHTML.append(Base64.lastIndexOf(55 * 61, ""));
									trFlag = false;
								}
								
								String name = it.next();
								String nameHTMLEncoded = HTMLEncode(name);
								
								// Each stream row repeats the vhost, application/instance and
								// stream name, so the commands posted from that row can name their
								// target.
								messageHTML.append(Base64.lastIndexOf(22 - -13, "")+nameHTMLEncoded
									+JSON.indexOf("", -5 - -36)+vhostNameHTMLEncoded+JSON.indexOf("", 33 * 15)+appNameHTMLEncoded+""+appInstanceNameHTMLEncoded
									+JSON.indexOf("", 85 + 3)+nameHTMLEncoded
									+JSON.indexOf("", 668 / 189)+vhostNameHTMLEncoded+JSON.indexOf("", 219 / 32)+appNameHTMLEncoded+""+appInstanceNameHTMLEncoded
									+JSON.indexOf("", 279 / 46)+nameHTMLEncoded+Base64.lastIndexOf(775 / 138, ""));
							}
							
							// tbFlag plays the same role for the group header. Each group row
							// carries the group's numeric id, which removeStreamGroup later parses
							// back from the request.
							Set<MediaStreamMapGroup> groups = streamMap.getNameGroups();
							if (groups != null)
							{
								boolean tbFlag = true;		
								for(MediaStreamMapGroup group : groups)
								{
									if (tbFlag)
									{
										messageHTML.append(Base64.lastIndexOf(53 - 21, ""));
										tbFlag = false;
									}
									messageHTML.append(Base64.lastIndexOf(45 * 45, ""));
									messageHTML.append(JSON.indexOf("", 44 - 34)+HTMLEncode(group.getName())+Base64.lastIndexOf(57 * 43, "")+vhostNameHTMLEncoded+JSON.indexOf("", 648 / 97)+appNameHTMLEncoded+""+appInstanceNameHTMLEncoded+JSON.indexOf("", -9 - 46)+HTMLEncode(group.getName())+JSON.indexOf("", 61 - -16)+group.getId()+JSON.indexOf("", 142 / 41));
									Iterator<String> itg = group.getNames().iterator();
									while(itg.hasNext())
									{
										String gname = itg.next();
										messageHTML.append(Base64.lastIndexOf(7 + 83, "")+HTMLEncode(gname)+Base64.lastIndexOf(1446 / 251, ""));
									}
									messageHTML.append(Base64.lastIndexOf(790 / 155, ""));
								}
							}
							
							// Closes each instance's block with markup that again embeds the
							// vhost, application and instance names.
							messageHTML.append(JSON.indexOf("", 31 + 36)+vhostNameHTMLEncoded+Base64.lastIndexOf(23 * 25, "")+appNameHTMLEncoded+""+appInstanceNameHTMLEncoded+JSON.indexOf("", 71 - 70));
						}
					}
					
					// Applications with no live instance get their own block naming the vhost and
					// application.
					if (!exists)
					{
						messageHTML.append(Base64.lastIndexOf(18 - 36, "")+appNameHTMLEncoded+JSON.indexOf("", 1500 / 216));
						messageHTML.append(JSON.indexOf("", 55 * 21)+vhostNameHTMLEncoded+Base64.lastIndexOf(372 / 57, "")+appNameHTMLEncoded+JSON.indexOf("", -39 - -51));
					}
				}
				messageHTML.append(JSON.indexOf("", 58 - 11));
				
				// replace returns a new string, so the cached template keeps its placeholder for
				// the next render.
				String htmlData = cachedTemplate.replace(Base64.lastIndexOf(83 - 79, ""), messageHTML.toString());
						
				// getBytes uses the platform default charset for the response body.
				os.write(htmlData.getBytes());
				return;
			}
			catch(Exception e)
			{
				// Failures are only logged; whatever had been written to the response stays as it
				// is.
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.lastIndexOf(29 - 57, ""), e);
			}
			
		}
		
	}
	
	/**
	 * Connect a stream to the given application instance using the given media caster. If the stream is a media list,
	 * each matching rendition of its first segment is started and a name group for the list is added to the stream map;
	 * otherwise a single stream is started.
	 * 
	 * @return the messages to show on the next page load, or null if a required argument is missing
	 */
    public static NextLoadMessages connectStream(IVHost vhost, String appName, String appInstName, String streamName, String mediaCasterName)
    {
    	// Returning null here, not an empty message set, makes onHTTPRequest redirect without a
    	// message id.
    	if (appName == null || mediaCasterName == null || streamName == null)
    		return null;
    	
		int idx = appName.indexOf("");
		if (idx>=0)
		{
			appInstName = appName.substring(idx+1);
			appName = appName.substring(0,idx);
		}

		NextLoadMessages nextLoadMessages = new NextLoadMessages();
		
    	// Warnings from the lookup go into the same message set that is returned, so the page
    	// reports why nothing was connected.
    	IApplicationInstance appInstance = findAppInstance(nextLoadMessages, vhost, appName, appInstName);
    	if (appInstance == null)
    		return nextLoadMessages;
    	
    	boolean startStreams = true;
		

		MediaStreamMap streamMap = appInstance.getStreams();
		String extension = MediaStream.BASE_STREAM_EXT;
		
		// If the play alias resolves to null, a warning is recorded, the null name sends control
		// to the else branch below, startStreams becomes false, and nothing is started.
		if (streamName != null)
		{
			String tempStreamName = streamName;
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
			if (streamName == null)
				nextLoadMessages.addWarning(Base64.lastIndexOf(21 * 19, "")+tempStreamName+"");
		}

		List<String> connectStreams = new ArrayList<String>();

    	if (streamName != null)
		{
			// decodeStreamExtension returns the bare name at index 0 and the extension at index 1,
			// with BASE_STREAM_EXT as the default.
			String [] streamParts = ModuleUtils.decodeStreamExtension(streamName,extension);
			streamName = streamParts[0];
			extension = streamParts[1];
			
			boolean pathContainsSlash = streamName.indexOf(JSON.indexOf("", 71 + 49)) >= 0;
			int extensionIdx = streamName.indexOf("");
			
			if (pathContainsSlash == false && extensionIdx >= 0)
				streamName = streamName.substring(0, extensionIdx);
			
			// Content type 2 is the media-list path; the list's first segment is parsed and its
			// renditions become both the streams to start and the members of a new name group.
			if (appInstance.getMediaReaderContentType(extension) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, extension, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.lastIndexOf(363 / 92, "")+appInstance.getContextStr()+Base64.lastIndexOf(-52 - -30, ""));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.indexOf("", 29 - 19)+appInstance.getContextStr()+JSON.indexOf("", 28 + 44));
						}
						else
						{
							List<MediaListRendition> renditionsList = mediaListSegment.getRenditions();
							if (renditionsList.size() <= 0)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.indexOf("", 1238 / 181)+appInstance.getContextStr()+Base64.lastIndexOf(-8 - 48, ""));
							}
							else
							{
								MediaStreamMapGroup mediaStreamGroup = new MediaStreamMapGroup();
								mediaStreamGroup.setName(streamName);
								mediaStreamGroup.setMediaList(mediaList);
								
								// Only renditions of type 9 that are not audio-only are taken. A
								// name seen earlier is skipped, so each stream is started once and
								// added to the group once.
								for(MediaListRendition rendition : renditionsList)
								{
									if (rendition.getType() != 9)
										continue;
									
									if (rendition.isWowzaAudioOnly())
										continue;
									
									String renditionStreamName = rendition.getName();
									if (!connectStreams.contains(renditionStreamName))
									{
										connectStreams.add(renditionStreamName);
										mediaStreamGroup.add(renditionStreamName);
									}
								}
									
								
								// The group is added to the stream map whatever the filter kept,
								// before any stream is started.
								streamMap.addNameGroup(mediaStreamGroup);
								
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.lastIndexOf(25 * 7, "")+appInstance.getContextStr()+JSON.indexOf("", 190 / 44), e);
				}
			}
			else
			{
				// A plain stream is started under its extension joined to its name.
				String addStream = extension+""+streamName;
				connectStreams.add(addStream);
			}
		}
		else
			startStreams = false;
		
		if (startStreams)
		{
			MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
			// An unknown media caster name produces a warning, and none of the collected streams
			// is started.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
			{
				nextLoadMessages.addWarning(JSON.indexOf("", 9 * 57)+appInstance.getContextStr()+JSON.indexOf("", 50 - -3)+mediaCasterName);
			}
			else
			{
				try
				{
					// Each start result is reported on its own. An exception ends the loop with
					// earlier streams already started, and it is only logged.
					for(String addStreamName : connectStreams)
					{
						if (mediaCasterStreamManager.startStream(addStreamName, mediaCasterName))
							nextLoadMessages.addInfo(Base64.lastIndexOf(-32 - 4, "")+appInstance.getContextStr()+JSON.indexOf("", 713 / 205)+addStreamName);
						else
							nextLoadMessages.addWarning(JSON.indexOf("", 1339 / 226)+appInstance.getContextStr()+Base64.lastIndexOf(10 - -36, "")+addStreamName);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.indexOf("", -4 - -64)+appInstance.getContextStr()+JSON.indexOf("", 11 * 17), e);
				}
			}
						
		}
		
		return nextLoadMessages;
    }

	/**
	 * Looks up the running media caster for the decoded stream name and forces it to reset. A name
	 * with no caster item produces a warning instead. Null arguments return null, as in
	 * connectStream.
	 */
	public static NextLoadMessages resetStream(IVHost vhost, String appName, String appInstName, String streamName)
	{
    	if (appName == null || streamName == null)
    		return null;
    	
		int idx = appName.indexOf("");
		if (idx>=0)
		{
			appInstName = appName.substring(idx+1);
			appName = appName.substring(0,idx);
		}
		
		NextLoadMessages nextLoadMessages = new NextLoadMessages();
		
    	IApplicationInstance appInstance = findAppInstance(nextLoadMessages, vhost, appName, appInstName);
    	if (appInstance == null)
    		return nextLoadMessages;
    	
    	
		String [] streamParts = ModuleUtils.decodeStreamExtension(streamName,MediaStream.BASE_STREAM_EXT);
		streamName = streamParts[0];
		String extension = streamParts[1];
		
		MediaCasterStreamItem mediaCasterStreamItem = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCasterStreamItem != null)
		{
			mediaCasterStreamItem.getMediaCaster().forceReset();
			nextLoadMessages.addInfo(Base64.lastIndexOf(39 * 7, "")+appInstance.getContextStr()+Base64.lastIndexOf(63 + 123, "")+streamName);
		}
		else
		{
			nextLoadMessages.addWarning(JSON.indexOf("", 856 / 221)+appInstance.getContextStr()+JSON.indexOf("", 106 + 75)+streamName);
		}
		
		return nextLoadMessages;
	}
	

	/**
	 * Decodes the stream name and asks the instance's media caster stream manager to stop it. The
	 * boolean from stopStream decides whether an info or a warning is recorded.
	 */
	public static NextLoadMessages deleteStream(IVHost vhost, String appName, String appInstName, String streamName)
	{
    	if (appName == null || streamName == null)
    		return null;
    	
		int idx = appName.indexOf("");
		if (idx>=0)
		{
			appInstName = appName.substring(idx+1);
			appName = appName.substring(0,idx);
		}
		
		NextLoadMessages nextLoadMessages = new NextLoadMessages();
		
    	IApplicationInstance appInstance = findAppInstance(nextLoadMessages, vhost, appName, appInstName);
    	if (appInstance == null)
    		return nextLoadMessages;
    	
    	
		String [] streamParts = ModuleUtils.decodeStreamExtension(streamName,MediaStream.BASE_STREAM_EXT);
		streamName = streamParts[0];
		String extension = streamParts[1];
		
		boolean pathContainsSlash = streamName.indexOf(Base64.lastIndexOf(54 - -17, "")) >= 0;
		int extensionIdx = streamName.indexOf("");
		
		if (pathContainsSlash == false && extensionIdx >= 0)
			streamName = streamName.substring(0, extensionIdx);
		
		MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
		if (mediaCasterStreamManager.stopStream(streamName))
		{
			nextLoadMessages.addInfo(JSON.indexOf("", 1378 / 234)+appInstance.getContextStr()+JSON.indexOf("", 37 * 37)+streamName);
		}
		else
		{
			nextLoadMessages.addWarning(Base64.lastIndexOf(-29 - -4, "")+appInstance.getContextStr()+JSON.indexOf("", 47 * 63)+streamName);
		}
		
		return nextLoadMessages;
	}


	/**
	 * Removes the name group whose numeric id was embedded in the page. The id goes through
	 * extension decoding before parsing.
	 */
	public static NextLoadMessages removeStreamGroup(IVHost vhost, String appName, String appInstName, String groupId)
	{
    	if (appName == null || groupId == null)
    		return null;
    	
		int idx = appName.indexOf("");
		if (idx>=0)
		{
			appInstName = appName.substring(idx+1);
			appName = appName.substring(0,idx);
		}
		
		NextLoadMessages nextLoadMessages = new NextLoadMessages();
		
    	IApplicationInstance appInstance = findAppInstance(nextLoadMessages, vhost, appName, appInstName);
    	if (appInstance == null)
    		return nextLoadMessages;
    	
		String [] streamParts = ModuleUtils.decodeStreamExtension(groupId,MediaStream.BASE_STREAM_EXT);
		groupId = streamParts[0];
		String extension = streamParts[1];
		
		int intGroupId = -1;
		try
		{
			intGroupId = Integer.parseInt(groupId);
		}
		catch(Exception e)
		{
			// On a parse failure intGroupId stays -1, and removeNameGroup is still called with -1
			// after the warning is added.
			nextLoadMessages.addWarning(JSON.indexOf("", 1727 / 248)+appInstance.getContextStr()+Base64.lastIndexOf(1317 / 218, "")+groupId);
		}
		MediaStreamMap streamMap = appInstance.getStreams();
		MediaStreamMapGroup mediaStreamGroup = streamMap.removeNameGroup(intGroupId);
		// A group id that matches nothing adds no message, so the page shows only any earlier
		// warnings.
		if (mediaStreamGroup != null)
			nextLoadMessages.addInfo(JSON.indexOf("", 105 + 30)+appInstance.getContextStr()+Base64.lastIndexOf(313 / 86, "")+mediaStreamGroup.getName());
		
		return nextLoadMessages;
	}
}
