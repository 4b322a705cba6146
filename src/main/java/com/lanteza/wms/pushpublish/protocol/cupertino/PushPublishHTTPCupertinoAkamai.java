/*
 * Packages live HTTP-streaming chunks from a Cupertino packetizer and uploads them over HTTP,
 * along with the chunklists and master playlist that reference them. createOutputItem copies each
 * selected rendition's cleaned chunklist and every chunk newer than a given index into an output
 * item. sendOutput then writes each chunk and, when deletion is enabled, deletes old uploads.
 * After the chunks it writes the chunklists and, at most once per packetizer, the master playlist.
 * When playlistCount is above zero, chunklists are rebuilt from entries kept in the shared
 * playistMap; otherwise the packetizer's own chunklist lines are prefixed with session and
 * directory paths. Bitrate samples and the chunk-to-directory map sit under lock, and
 * resetNewPacketizer clears them. connect must run before any method that uses pusher.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as both the output builder the pusher calls for items and the member of an adaptive group
 * whose shared playlist it can update.
 */
public class PushPublishHTTPCupertinoAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPCupertinoAkamai> CLASS = PushPublishHTTPCupertinoAkamai.class;
	public static final String CLASSNAME = "";
	
   public static final String LIVESTREAMPACKETIZER_NAME = "";
   public static final String HTTPADAPTER_NAME = "";

   /**
    * Directory indexes are zero-padded to this width by padInt, so dirIndex 3 becomes "00000003"
    * in chunk URIs.
    */
   public static final int DIRINDEXPADDING = 8;
   
   public static final String CUPERTINO_PLAYLISTENTRY_KEY = "";
   public static final String CUPERTINO_PLAYLISTENTRY_DISCONTINUITY = "";
   public static final String CUPERTINO_PLAYLISTENTRY_MAP = "";
   public static final String CUPERTINO_PLAYLISTENTRY_BYTERANGE = "";
   public static final String CUPERTINO_PLAYLISTENTRY_ITEM = "";
   public static final String CUPERTINO_PLAYLISTHEADER_TARGETDURATION = "";
   public static final String CUPERTINO_PLAYLISTHEADER_SEQUENCE = "";
   
   public static final String PLAYLISTNAME = "";
   public static final String CHUNKLISTNAME_AUDIOVIDEO = "";
   public static final String CHUNKLISTNAME_AUDIOONLY = "";
   public static final String CHUNKLISTNAME_VIDEOONLY = "";
   public static final String CHUNKLISTNAME_KEYFRAMEONLY = "";
   
   /**
    * Holds one chunklist file name per rendition, indexed by the RENDITIONINDEX_ constants, so it
    * has RENDITIONINDEX_COUNT entries.
    */
   public static final String[] CHUNKLISTNAMES = { Base64.lastIndexOf(31 - -22, ""), Base64.lastIndexOf(51 - -44, ""), JSON.indexOf("", 1333 / 204), JSON.indexOf("", 19 * 5) };

   public static final int RENDITIONINDEX_AUDIOVIDEO = 0;
   public static final int RENDITIONINDEX_AUDIOONLY = 1;
   public static final int RENDITIONINDEX_VIDEOONLY = 2;
   public static final int RENDITIONINDEX_KEYFRAMEONLY = 3;
   public static final int RENDITIONINDEX_COUNT = 4;
   
   /**
    * Each flag equals 1 shifted left by the matching rendition index; for example, VIDEOONLY has
    * index 2 and flag 1<<2 = 0x04. The loops depend on this pairing to test the renditions mask.
    */
   public static final int RENDITION_AUDIOVIDEO = 0x01;
   public static final int RENDITION_AUDIOONLY = 0x02;
   public static final int RENDITION_VIDEOONLY = 0x04;
   public static final int RENDITION_KEYFRAMEONLY = 0x08;
   
   private PushPublishHTTPPusher pusher = null;
   
   /**
    * Bitmask of RENDITION_ flags; only the audio-video rendition is selected unless setRenditions
    * changes it.
    */
   private int renditions = RENDITION_AUDIOVIDEO;
   private String renditionsStr = null;

   /**
    * Counts chunks written into the current directory; sendOutput advances dirIndex and resets
    * this count once it reaches chunksPerDir.
    */
   private int chunkCountInDir = 0;
   private int dirIndex = 0;
   /**
    * One FIFO of uploaded chunk URIs per rendition index, oldest first, used to pick which uploads
    * to delete.
    */
   private SentItemList sentItemLists[] = new SentItemList[RENDITIONINDEX_COUNT];

   // CONNECTION PROPERTIES
   private int maxSentChunkCount = 10;
   /**
    * Per rendition, up to maxSentChunkCount plus playlistCount uploaded chunks are kept before the
    * oldest are deleted, and deleting happens only while this flag is set.
    */
   private boolean deleteSentChunks = true;
	
	// STATS
	private int counterPOSTChunkAttempts = 0;
	/**
	 * Each attempt counter goes up once per request, and the matching success counter only on a
	 * non-null result with a 2xx status.
	 */
	private int counterPOSTChunkSuccess = 0;
	private int counterDELETEChunkAttempts = 0;
	private int counterDELETEChunkSuccess = 0;
	private int counterPOSTChunklistAttempts = 0;
	private int counterPOSTChunklistSuccess = 0;
	private int counterPOSTPlaylistAttempts = 0;
	private int counterPOSTPlaylistSuccess = 0;
	/**
	 * Adds the fragment-list size for chunks and the string length for chunklists and playlists,
	 * counting successful writes only.
	 */
	private long bytesSent = 0;
	
	// BITRATE CALCULATION
	private Object lock = new Object();
	/**
	 * A value of -1 means no sample yet. The first createOutputItem call that finds
	 * bitrateSampleCount at 3 or more fills both bitrates, and buildStreamInfo prefers these
	 * values.
	 */
	private long calculatedVideoBitrate = -1;
	private long calculatedAudioBitrate = -1;
	private int bitrateSampleCount = 0;
	
	// CHUNKS
	private Map<Integer, Integer> chunkDirIndexes = new HashMap<Integer, Integer>();
	/**
	 * Records chunk ids in the order they were added to chunkDirIndexes, so trimSentChunkIds can
	 * drop the oldest mappings first.
	 */
	private List<Integer> sentChunkIds = new ArrayList<Integer>();
	
	/**
	 * While true, the next createOutputItem builds the master playlist. It is cleared once that
	 * item is built and set again by resetNewPacketizer.
	 */
	private boolean playlistHeaderPending = true;
	
	/**
	 * Fills every sentItemLists slot, then runs a licensing check against MediaStreamBase.sinfo.
	 * Construction fails with LicensingException unless the check passes.
	 */
	public PushPublishHTTPCupertinoAkamai() throws LicensingException
	{
		// Every slot must be non-null because sendOutput indexes this array directly by a chunk's
		// renditionIndex.
		for(int i=0; i<sentItemLists.length; i++)
			sentItemLists[i] = new SentItemList();

		// Any exception thrown while reading or comparing the server info, including the check's
		// own LicensingException, is rethrown as a LicensingException.
		try
		{
			String token = (String)MediaStreamBase.sinfo.get("");
			String lKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), token);
			
			// The check passes if lKey contains either of the two derived strings and throws only
			// when it contains neither.
			if (lKey.indexOf(Base64.lastIndexOf(57 * 47, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0 && lKey.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.indexOf("", 73 + 82)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Remembers the URI of one uploaded chunk so it can be deleted later.
	 */
	class SentItemChunk
	{
		public SentItemChunk(String url)
		{
			this.url = url;
		}
		
		String url = null;
	}
	
	/**
	 * Entries are appended in upload order; sendOutput removes from index 0, so the oldest upload
	 * is deleted first.
	 */
	class SentItemList
	{
		List<SentItemChunk> chunks = new ArrayList<SentItemChunk>();
	
		public void add(SentItemChunk sentItemChunk)
		{
			chunks.add(sentItemChunk);
		}
	}
	
	@Override
	public String getLiveStreamPacketizerName()
	{
		return JSON.indexOf("", 22 - 58);
	}

	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> httpPusherProps, HashMap<String, String> pushPublishProps, boolean isClone)
	{
		// Sets playlistCrossName, the key disconnect uses to find the cross-session playlist map,
		// along with playlistName. Both are assigned before super.init runs.
		playlistCrossName = Base64.lastIndexOf(55 * 43, "") + appInstance.getContextStr() + "" + srcStreamName;

		playlistName = Base64.lastIndexOf(61 - -52, "");
		super.init(appInstance, srcStreamName, stream, httpPusherProps, pushPublishProps, isClone);
	}
	
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer packetizer, int lastChunkIdx)
	{
		PushPublishHTTPOutputItem item = null;

		// The result stays null when there is no Cupertino HTTP streamer context or when the
		// packetizer is not a LiveStreamPacketizerCupertino.
		HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.indexOf("", 462 / 77), false);
		if (httpStreamerAppCtx != null && packetizer instanceof LiveStreamPacketizerCupertino)
		{
			// Holds one chunklist slot per rendition index. Slots for unselected renditions stay
			// null, and sendOutput skips those.
			item = new PushPublishHTTPOutputItem(new String[RENDITIONINDEX_COUNT]);
			item.liveStreamPacketizer = packetizer;
			
			LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)packetizer;

			StringBuffer playlistSB = null;
			
			// The master playlist is started only on the first item after construction or
			// resetNewPacketizer.
			if (playlistHeaderPending)
			{
				playlistSB = new StringBuffer();
				playlistSB.append(Base64.lastIndexOf(47 * 5, ""));
				
				int extXVersion = httpStreamerAppCtx.getExtXVersion();
				// The version line is added only for a positive version, which replaces a
				// placeholder in the template text.
				if (extXVersion > 0)
					playlistSB.append(Base64.lastIndexOf(52 - 55, "").replace("", extXVersion + "") + "\n");
			}

			synchronized(lock)
			{
				bitrateSampleCount++;
				
				// Example: calls one and two leave both bitrates at -1; call three stores the
				// packetizer's current estimates, which are kept until resetNewPacketizer.
				if (bitrateSampleCount >= 3 && calculatedVideoBitrate < 0)
				{
					calculatedVideoBitrate = cupertinoPacketizer.getCalculatedBitrate();
					calculatedAudioBitrate = cupertinoPacketizer.getCalculatedAudioBitrate();
				}
			}
			
			// The chunk ids scanned run from firstChunkId to firstChunkId+chunkCount-1; for
			// example, first id 40 and count 3 give ids 40, 41 and 42.
			int chunkCount = cupertinoPacketizer.getChunkCount();
			int firstChunkId = cupertinoPacketizer.getFirstChunkId();
			
			for(int rIdx=0; rIdx<RENDITIONINDEX_COUNT; rIdx++)
			{
				// Tests the rendition's flag bit; for example, rIdx 1 tests mask bit 0x02.
				if ((renditions & (1<<rIdx)) == (1<<rIdx))
				{				
					String playlistStr = null;
					String renditionReplaceStr = "";
					
					// The keyframe-only case sets no playlistStr, so that rendition adds no
					// chunklist, chunks or master-playlist line even when its bit is set.
					switch(rIdx)
					{
					case RENDITIONINDEX_AUDIOVIDEO:
						playlistStr = cupertinoPacketizer.getPlaylistStr();
						
						if (playlistSB != null)
						{
							playlistSB.append(buildStreamInfo(1<<rIdx, httpStreamerAppCtx, cupertinoPacketizer) + "\n");
							playlistSB.append(CHUNKLISTNAMES[rIdx] + "\n");
						}
						break;
						
					case RENDITIONINDEX_AUDIOONLY:
						playlistStr = cupertinoPacketizer.getPlaylistAudioStr();
						
						if (playlistSB != null)
						{
							playlistSB.append(buildStreamInfo(1<<rIdx, httpStreamerAppCtx, cupertinoPacketizer) + "\n");
							playlistSB.append(CHUNKLISTNAMES[rIdx] + "\n");
						}
						
						// Only the audio-only and video-only renditions supply replacement text
						// for the substitution below; audio-video keeps the empty default.
						renditionReplaceStr = Base64.lastIndexOf(916 / 156, "");
						break;
						
					case RENDITIONINDEX_VIDEOONLY:
						playlistStr = cupertinoPacketizer.getPlaylistVideoStr();

						if (playlistSB != null)
						{
							playlistSB.append(buildStreamInfo(1<<rIdx, httpStreamerAppCtx, cupertinoPacketizer) + "\n");
							playlistSB.append(CHUNKLISTNAMES[rIdx] + "\n");
						}
						
						renditionReplaceStr = Base64.lastIndexOf(448 / 117, "");
						break;
						
					case RENDITIONINDEX_KEYFRAMEONLY:
						break;
					}
					
					if (playlistStr != null)
					{
						// Runs a fixed series of literal replacements on the chunklist text. Every
						// step except one replaces with the empty string, and that one substitutes
						// renditionReplaceStr.
						playlistStr = playlistStr.replace(JSON.indexOf("", 543 / 180), "");
						playlistStr = playlistStr.replace(JSON.indexOf("", 545 / 149), "");
						playlistStr = playlistStr.replace(Base64.lastIndexOf(102 - 59, ""), "");
						playlistStr = playlistStr.replace(JSON.indexOf("", -18 - 36), "");
						playlistStr = playlistStr.replace(Base64.lastIndexOf(-26 - -8, ""), "");
						playlistStr = playlistStr.replace(JSON.indexOf("", 25 - 3), "");
						playlistStr = playlistStr.replace(Base64.lastIndexOf(1001 / 250, ""), renditionReplaceStr);
						playlistStr = playlistStr.replace(JSON.indexOf("", 47 * 33), "");
						playlistStr = playlistStr.replace(Base64.lastIndexOf(33 + 119, ""), "");
						playlistStr = playlistStr.replace(Base64.lastIndexOf(938 / 214, ""), "");
						playlistStr = playlistStr.replace(Base64.lastIndexOf(645 / 129, ""), "");

						// The cleaned chunklist is stored for sendOutput, which searches its lines
						// for each chunk's file name.
						item.chunkLists[rIdx] = playlistStr;
						
						String[] lines = playlistStr.split("\n");
						
						for(int chunkIdx=0; chunkIdx<chunkCount; chunkIdx++)
						{
							LiveStreamPacketizerCupertinoChunk lspc = null;
							switch(rIdx)
							{
							case RENDITIONINDEX_AUDIOVIDEO:
								lspc = cupertinoPacketizer.getChunkById(chunkIdx+firstChunkId);
								break;
							case RENDITIONINDEX_AUDIOONLY:
								lspc = cupertinoPacketizer.getChunkAudioById(chunkIdx+firstChunkId);
								break;
							case RENDITIONINDEX_VIDEOONLY:
								lspc = cupertinoPacketizer.getChunkVideoById(chunkIdx+firstChunkId);
								break;
							case RENDITIONINDEX_KEYFRAMEONLY: 
								break;
							}
							
							// Skips chunks the packetizer lacks and those with index at or below
							// lastChunkIdx. With lastChunkIdx 41, only chunks 42 and up are added.
							if (lspc != null && lspc.getChunkIndex() > lastChunkIdx)
							{
								PushPublishHTTPOutputItemChunk chunk = new PushPublishHTTPCupertinoOutputItemChunk(0);

								double duration = 0;
								String descStr = null; 
								String mediaNameStr = null;	
								String keyStr = null;	
								String discStr = null;	
								String mapStr = null;	
								String rangeStr = null;
								
								// The whole chunklist is rescanned for each chunk. Header lines
								// gather until loadAdaptiveStreaming accepts a line, and the
								// latest tag lines are remembered until the chunk's media line is
								// found.
								boolean headerPending = true;
								String headerStr = "";

								long chunkListId = lspc.getChunkIndexForPlaylist();
								for(int i=0; i<lines.length; i++)
								{
									String line = lines[i];
									
									if (headerPending)
									{
										// The first accepted line ends the header and is left out
										// of it, as is every line after it.
										if (loadAdaptiveStreaming(line))
											headerPending = false;
										else
										{
											if (headerStr.length() > 0)
												headerStr += "\n";
											headerStr += line;
										}
									}

									// Each of these four checks keeps the most recent line with
									// its prefix, so the values still held at the match are the
									// tags placed before that media line.
									if (line.startsWith(Base64.lastIndexOf(26 - 15, "")))
										keyStr = line;
									
									if (line.startsWith(Base64.lastIndexOf(45 * 57, "")))
										discStr = line;
									
									if (line.startsWith(Base64.lastIndexOf(452 / 90, "")))
										mapStr = line;
									
									if (line.startsWith(Base64.lastIndexOf(55 + 36, "")))
										rangeStr = line;
									
									// A media line matches when it has the expected prefix and
									// contains the chunk's playlist index as text.
									if (line.startsWith(JSON.indexOf("", 68 - 20)) && line.indexOf("" + chunkListId + "") >= 0)
									{
										if (i>0)
										{
											// The description is the line just before the matching
											// media line. A match on the first line leaves
											// description, media name and duration unset.
											descStr = lines[i-1]; 
											mediaNameStr = lines[i];
	
											int itemIdx = descStr.indexOf("");	
											if (itemIdx >= 0)
											{
												String durationStr = descStr.substring(itemIdx+1);
												int durationIdx = durationStr.indexOf("");												
												if (durationIdx >= 0)
													durationStr = durationStr.substring(0, durationIdx);
												// If the text cannot be parsed as a number, the
												// exception is swallowed and duration stays 0.
												try
												{
													duration = Double.parseDouble(durationStr);
												}
												catch(Exception e)
												{}
											}
										}
										// Stops at the matched line so that tags seen after it
										// cannot be attached to this chunk.
										break;
									}
	
									// reset the collected tags
									if (line.startsWith(JSON.indexOf("", 2 + 106)))
									{
										// Clearing these stops tags that belong to an earlier
										// segment from being carried onto a later chunk.
										keyStr = null;
										discStr = null;
										mapStr = null;
										rangeStr = null;
									}
								}

								chunk.chunk = lspc;
								chunk.renditionIndex = rIdx;
								
								// The chunk's playlistEntry is cast to the Cupertino entry type
								// and filled with the text gathered above.
								PushPublishHTTPCupertinoPlaylistEntry entry = (PushPublishHTTPCupertinoPlaylistEntry)chunk.playlistEntry;
								entry.playlistChunkDescription = descStr;
								entry.playlistChunkMediaName = mediaNameStr;
								entry.playlistDuration = duration;
								entry.playlistChunkKey = keyStr;
								entry.playlistChunkDiscontinuity = discStr;
								entry.playlistChunkMap = mapStr;
								entry.playlistChunkByteRange = rangeStr;
								entry.playlistHeader = headerStr;
								// The packetizer's own playlist index is stored here;
								// addPlaylistEntry later uses it to rewrite the media name and
								// then replaces it.
								entry.chunkListId = chunkListId;
								
								item.chunks.add(chunk);
							}
						}
					}
				}
			}
			
			// The master playlist goes on this item only, and the pending flag is cleared so later
			// items do not repeat it.
			if (playlistSB != null)
			{
				item.playlistStr = playlistSB.toString();
				playlistHeaderPending = false;
			}
		}
		
		return item;
	}
	
	@Override
	public void sendOutput(PushPublishHTTPOutputItem item, HTTPByteReader reader, int chunksPerDir)
	{
		// The packetizer's random session string goes at the start of every chunk URI and session
		// prefix built below.
		String rs = ((LiveStreamPacketizerCupertino)item.liveStreamPacketizer).getRandomSessionStr();

		// Each chunklist is split into lines once. Renditions without a chunklist stay null and
		// are skipped when chunklists are sent.
		String[][] chunkLists = new String[RENDITIONINDEX_COUNT][]; 
		for(int rIdx=0; rIdx<RENDITIONINDEX_COUNT; rIdx++)
		{
			if (item.chunkLists[rIdx] != null)
				chunkLists[rIdx] = item.chunkLists[rIdx].split("\n");
		}
		
		// send chunks for each rendition
		String ingresBasePath = getIngresPath();
		for(PushPublishHTTPOutputItemChunk chunkItem : item.chunks)
		{
			LiveStreamPacketizerCupertinoChunk lspc = (LiveStreamPacketizerCupertinoChunk)chunkItem.chunk;
			
			int chunkId = lspc.getChunkIndex();
			
			// Saves the directory the chunk is written to, keyed by chunk index, for
			// prefixChunkNames. The id is also queued so trimSentChunkIds can evict the oldest
			// mapping.
			Integer cidx = new Integer(chunkId);
			synchronized(lock)
			{
				chunkDirIndexes.put(cidx, new Integer(dirIndex));
				sentChunkIds.add(cidx);
			}
			
			PacketFragmentList pfl = toPacketFragmentList(lspc);
			
			// default chunk name (used if no chunklist line matches)
			String chunkFileDescription = JSON.indexOf("", 7 * 33) + lspc.getChunkIndexForPlaylist() + Base64.lastIndexOf(497 / 102, "");
			
			// try to get the chunk's line from the chunklist
			String[] lines = chunkLists[chunkItem.renditionIndex]; 
			String match = "" + lspc.getChunkIndexForPlaylist() + "";
			// The first chunklist line that contains the playlist index becomes the file name.
			// This array is non-null because chunks are only created for renditions that have a
			// chunklist.
			for(int i=0; i<lines.length; i++)
			{
				if (lines[i].indexOf(match) >= 0)
				{
					chunkFileDescription = lines[i];
					break;
				}
			}
			
			// Example: with dirIndex 3, the URI is the ingest base path, then rs, then "00000003",
			// then the file name.
			String itemURI = ingresBasePath + "" + rs + "" + padInt(dirIndex, DIRINDEXPADDING) + "" + chunkFileDescription; 
			String sessionPrefix = rs + "" + padInt(dirIndex, DIRINDEXPADDING);

			// When a rolling playlist is kept, the entry is renumbered and stored, and its
			// rewritten media name becomes the upload path.
			if (playlistCount > 0)
			{
				PushPublishHTTPCupertinoPlaylistEntry entry = addPlaylistEntry(chunkItem.renditionIndex, (PushPublishHTTPCupertinoPlaylistEntry)chunkItem.playlistEntry, sessionPrefix);
				if (entry != null)
					itemURI = ingresBasePath + "" + entry.playlistChunkMediaName;
			}
			
			HTTPByteReaderResult rslt = reader.write(itemURI, pfl);
			counterPOSTChunkAttempts++;
			// Only a non-null result with a 2xx status counts as success and adds to bytesSent;
			// failures are not retried here.
			if (rslt != null && rslt.status >= 200 && rslt.status < 300)
			{
				counterPOSTChunkSuccess++;
				bytesSent += pfl.size();
			}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 41 - 25) + getContextStr() + Base64.lastIndexOf(23 * 49, "") + getRenditionName(chunkItem.renditionIndex) + JSON.indexOf("", 11 * 41) + lspc.getChunkIndex() + Base64.lastIndexOf(-56 - -53, "") + itemURI + Base64.lastIndexOf(-59 - -36, "") + (rslt == null ? Base64.lastIndexOf(62 + 30, "") : rslt.status));

			// delete sent chunks
			int maxSentCount = maxSentChunkCount;
			// The deletion window grows by playlistCount. With maxSentChunkCount 10 and
			// playlistCount 5, the sixteenth upload of a rendition triggers deletion of its oldest
			// one.
			if (playlistCount > 0)
				maxSentCount += playlistCount;
			
			// A negative window turns deletion off, and so does clearing deleteSentChunks.
			if (deleteSentChunks && maxSentCount >= 0)
			{
				sentItemLists[chunkItem.renditionIndex].add(new SentItemChunk(itemURI));

				while(sentItemLists[chunkItem.renditionIndex].chunks.size() > maxSentCount)
				{
					// The oldest URL is removed from the list whether or not the DELETE succeeds,
					// so a failed delete is counted but never retried.
					SentItemChunk sentItemChunk = sentItemLists[chunkItem.renditionIndex].chunks.remove(0);
					HTTPByteReaderResult rsltDel = reader.delete(sentItemChunk.url);
					counterDELETEChunkAttempts++;
					if (rsltDel != null && rsltDel.status >= 200 && rsltDel.status < 300)
						counterDELETEChunkSuccess++;
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 41 * 51) + getContextStr() + JSON.indexOf("", 830 / 245) + getRenditionName(chunkItem.renditionIndex) + JSON.indexOf("", 24 - -1) + sentItemChunk.url + JSON.indexOf("", 3 * 31) + (rsltDel == null ? Base64.lastIndexOf(341 / 58, "") : rsltDel.status));
				}
			}
			
			chunkCountInDir++;
			
			// Example: with chunksPerDir 3, three chunks go into directory 0 and the fourth into
			// directory 1. A value of 0 or less moves every chunk to a new directory.
			if (chunkCountInDir >= chunksPerDir)
			{
				chunkCountInDir = 0;
				dirIndex++;
			}
		}
		
		// Trimming runs once per batch, after all of the batch's ids are recorded.
		trimSentChunkIds();
		
		if (playlistCount > 0)
		{
			for(int rIdx=0; rIdx<RENDITIONINDEX_COUNT; rIdx++)
			{
				 // buildRenditionPlaylist returns null for renditions that have no stored entries,
				 // and those are skipped.
				 String chunkListStr = buildRenditionPlaylist(rIdx);

				if (chunkListStr != null)
				{
					String itemURI = ingresBasePath + "" + CHUNKLISTNAMES[rIdx];

					HTTPByteReaderResult rslt = reader.write(itemURI, chunkListStr);
					counterPOSTChunklistAttempts++;
					if (rslt != null && rslt.status >= 200 && rslt.status < 300)
					{
						counterPOSTChunklistSuccess++;
						bytesSent += chunkListStr.length();
					}
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 35 * 61) + getContextStr() + JSON.indexOf("", 83 + 74) + getRenditionName(rIdx) + Base64.lastIndexOf(19 * 51, "") + itemURI + JSON.indexOf("", 45 + 9) + (rslt == null ? Base64.lastIndexOf(-25 - -1, "") : rslt.status));
				}
			}
		}
		else
		{
			// Without a rolling playlist, the packetizer's chunklist lines are sent with the media
			// lines prefixed for the chunks that have a recorded directory.
			for(int rIdx=0; rIdx<RENDITIONINDEX_COUNT; rIdx++)
			{
				String[] lines = chunkLists[rIdx];
				if (lines != null)
				{
					// The prefix uses dirIndex as it stands after this batch's rotation.
					// prefixChunkNames also edits this rendition's line array in place.
					String chunkListStr = prefixChunkNames(lines, rs + "" + padInt(dirIndex, DIRINDEXPADDING) + "");			

					String itemURI = ingresBasePath + "" + CHUNKLISTNAMES[rIdx];

					HTTPByteReaderResult rslt = reader.write(itemURI, chunkListStr);
					counterPOSTChunklistAttempts++;
					if (rslt != null && rslt.status >= 200 && rslt.status < 300)
					{
						counterPOSTChunklistSuccess++;
						bytesSent += chunkListStr.length();
					}
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 1 - 6) + getContextStr() + Base64.lastIndexOf(59 * 61, "") + getRenditionName(rIdx) + JSON.indexOf("", 55 * 37) + itemURI + Base64.lastIndexOf(-40 - 45, "") + (rslt == null ? JSON.indexOf("", 20 - 49) : rslt.status));
				}
			}
		}
		
		// Present only on the first item after a reset, so the master playlist is written once per
		// packetizer.
		if (item.playlistStr != null)
		{
			String itemURI = ingresBasePath + "" + Base64.lastIndexOf(49 + 118, "");

			HTTPByteReaderResult rslt = reader.write(itemURI, item.playlistStr);
			counterPOSTPlaylistAttempts++;
			if (rslt != null && rslt.status >= 200 && rslt.status < 300)
			{
				counterPOSTPlaylistSuccess++;
				bytesSent += item.playlistStr.length();
			}
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(17 * 53, "") + getContextStr() + JSON.indexOf("", 397 / 74) + itemURI + JSON.indexOf("", -57 - -60) + (rslt == null ? JSON.indexOf("", 1381 / 252) : rslt.status));
		}
	}
	
	/**
	 * Rewrites lines with the media prefix in place and then joins every line with "\n", with no
	 * trailing newline. The chunk id is parsed from the text between the last marker and the next
	 * one. A line is prefixed only if that id parses to 0 or more and has an entry in
	 * chunkDirIndexes.
	 */
	private final String prefixChunkNames(String[] lines, String prefixStr)
	{
		for(int i=0; i<lines.length; i++)
		{
			if (lines[i].startsWith(Base64.lastIndexOf(778 / 139, "")))
			{
				int p1 = lines[i].lastIndexOf("");

				if (p1 >= 0)
				{
					int p2 = lines[i].indexOf("", p1);
					
					if (p2 >= 0)
					{
						int chunkId = -1; 
						try
						{
							chunkId = Integer.parseInt(lines[i].substring(p1+1, p2));
						}
						catch(Exception e)
						{}
						
						if (chunkId >= 0)
						{
							Integer dIdx = null;
							synchronized(lock)
							{
								dIdx = (Integer)chunkDirIndexes.get(new Integer(chunkId));
							}

							if (dIdx != null)
								lines[i] = prefixStr + lines[i];
						}
					}
				}
			}
		}
		
		String chunkListStr = "";
		for(int i=0; i<lines.length; i++)
		{
			if (chunkListStr.length() > 0)
				chunkListStr += "\n";
			chunkListStr += lines[i];
		}
		return chunkListStr;
	}
	
	// collect the chunk's non-empty blocks as packet fragments
	private final PacketFragmentList toPacketFragmentList(LiveStreamPacketizerCupertinoChunk lspc)
	{
		PacketFragmentList packetFragmentList = null;

		List<LiveStreamingCupertinoBlock> blocks = lspc.getBlockList(); 
		packetFragmentList = new PacketFragmentList();
		for(LiveStreamingCupertinoBlock block : blocks)
		{
			// Blocks with zero or negative length are skipped, so they add no fragment.
			if (block.getLen() <= 0)
				continue;
			PacketFragment pf = new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen());
			packetFragmentList.addPacketFragment(pf);
		}
		
		return packetFragmentList;
	}
	
	/**
	 * Keeps at most 100 plus playlistCount chunk ids (105 when playlistCount is 5). It drops the
	 * oldest from both sentChunkIds and chunkDirIndexes so the two structures stay aligned.
	 */
	private final void trimSentChunkIds()
	{
		int maxChunkIds = 100;
		if (playlistCount > 0)
			maxChunkIds += playlistCount;
		
		synchronized(lock)
		{
			while(sentChunkIds.size() > maxChunkIds)
			{
				Integer cidx = sentChunkIds.remove(0);
				chunkDirIndexes.remove(cidx);
			}
		}							
	}
	
	/**
	 * Builds the chunklist text from this rendition's stored entries while holding playistMap,
	 * which addPlaylistEntry also locks. It returns null when the rendition has no list. Only the
	 * first entry's header is written. A discontinuity line is written only for entries after the
	 * first, followed by the key, map, byte-range, description and media lines in that order.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final String buildRenditionPlaylist(int rIdx)
	{
		String str = null;

		PushPublishHTTPPlaylistList pl = null;
		Integer rIndex = new Integer(rIdx);
		
		synchronized (playistMap)
		{
			pl = (PushPublishHTTPPlaylistList)playistMap.map.get(rIndex);
			if (pl != null)
			{
				str = "";

				int entryIdx = 0;
				for(PushPublishHTTPCupertinoPlaylistEntry entry : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)pl.entries)
				{
					if (str.length() <= 0)
						str += entry.playlistHeader + "\n";

					String discStr = null;
					String descStr = null;	
					String itemStr = null;	
					String keyStr = null;	
					String mapStr = null;	
					String rangeStr = null;	
					
					double duration = 0;
					
					if (entryIdx > 0 && entry.playlistChunkDiscontinuity != null)
						str += entry.playlistChunkDiscontinuity + "\n";
					
					if (entry.playlistChunkKey != null)
						str += entry.playlistChunkKey + "\n";
					
					if (entry.playlistChunkMap != null)
						str += entry.playlistChunkMap + "\n";
					
					if (entry.playlistChunkByteRange != null)
						str += entry.playlistChunkByteRange + "\n";
					
					if (entry.playlistChunkDescription != null)
						str += entry.playlistChunkDescription + "\n";
					
					if (entry.playlistChunkMediaName != null)
						str += entry.playlistChunkMediaName + "\n";
					
					entryIdx++;
				}
			}
		}

		return str;
	}

	// add playlist entry
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final PushPublishHTTPCupertinoPlaylistEntry addPlaylistEntry(int rIdx, PushPublishHTTPCupertinoPlaylistEntry entryIn, String sessionPrefix)
	{
		// Appends an entry to the rendition's list and renumbers it from the list's own counter.
		// It then trims the list to playlistCount and rewrites the first entry's header. The entry
		// passed in is always the one returned, after being changed in place.
		PushPublishHTTPCupertinoPlaylistEntry entry = null;

		PushPublishHTTPPlaylistList pl = null;
		long now = System.currentTimeMillis();
		Integer rIndex = new Integer(rIdx);
		
		synchronized (playistMap)
		{
			pl = (PushPublishHTTPPlaylistList)playistMap.map.get(rIndex);
			
			if (pl == null)
			{
				pl = new PushPublishHTTPPlaylistList();
				playistMap.map.put(rIndex, pl);
			}
			
			pl.entries.add(entryIn);
			playistMap.lastUpdate = now;
			
			// Example: with nextChunkId 7 and chunkListId 42, every "42" in the media name becomes
			// "7" and sessionPrefix is put in front; nextChunkId then moves to 8.
			entryIn.playlistChunkMediaName = sessionPrefix + "" + entryIn.playlistChunkMediaName.replace("" + entryIn.chunkListId + "", "" + pl.nextChunkId + "");
			entryIn.chunkListId = pl.nextChunkId;
			
			// The discontinuity flag is consumed by the first entry added after it is set and
			// cleared at once, so only that entry is marked.
			if (pl.markEntryAsDiscontinuity)
			{
				pl.markEntryAsDiscontinuity = false;
				entryIn.playlistChunkDiscontinuity = Base64.lastIndexOf(49 * 3, "");
			}
			
			pl.nextChunkId++;
			
			// return playlist item to send
			entry = entryIn;
			
			// trim old items after exported
			while(pl.entries.size() > playlistCount)
			{
				PushPublishHTTPCupertinoPlaylistEntry pe = (PushPublishHTTPCupertinoPlaylistEntry)pl.entries.remove(0);
				// When an entry that carried a key line is dropped and the new first entry has
				// none, that key is copied onto it so the list still begins with a key line.
				if (pe.playlistChunkKey != null && pl.entries.size() > 0)
				{
					PushPublishHTTPCupertinoPlaylistEntry pe2 = (PushPublishHTTPCupertinoPlaylistEntry)pl.entries.get(0);
					if (pe2.playlistChunkKey == null)
						pe2.playlistChunkKey = pe.playlistChunkKey;
				}
			}
			
			if (pl.entries.size() > 0)
			{
				// longest entry duration, rounded up
				double targetDuration = 0;
				// The target duration is the largest duration rounded up; durations 5.2, 6.0 and
				// 5.9 give 6.
				for(PushPublishHTTPCupertinoPlaylistEntry pe : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)pl.entries)
				{
					double tt = Math.ceil(pe.playlistDuration);
					if (tt > targetDuration)
						targetDuration = tt;
				}

				// rebuild the header of the first entry
				PushPublishHTTPCupertinoPlaylistEntry pe = (PushPublishHTTPCupertinoPlaylistEntry)pl.entries.get(0); // get first entry

				String hdr = "";

				String fixedStr = null;
				// Two header lines are rebuilt: one prefix gets the integer target duration, and
				// another gets the first entry's chunkListId as the starting sequence number.
				String[] lines = pe.playlistHeader.split("\n");
				for(int i=0; i<lines.length; i++)
				{
					fixedStr = lines[i];
					if (fixedStr.startsWith(Base64.lastIndexOf(24 - -23, "")))
						fixedStr = Base64.lastIndexOf(63 * 31, "") + (int)targetDuration;
					
					if (fixedStr.startsWith(JSON.indexOf("", 25 * 11)))
						fixedStr = JSON.indexOf("", 501 / 74) + pe.chunkListId;
					
					if (hdr.length() > 0)
						hdr += "\n";
					hdr += fixedStr;
				}

				// save updated header
				if (hdr.equals(pe.playlistHeader))
				{
					System.out.println(JSON.indexOf("", 14 + 110) + pe.playlistHeader);
					pe.playlistHeader = hdr;
				}
				else
				{
					System.out.println(Base64.lastIndexOf(1380 / 211, "") + pe.playlistHeader);
					System.out.println(Base64.lastIndexOf(45 * 15, "") + hdr);
					pe.playlistHeader = hdr;
				}
				pe.playlistHeader = hdr; 
			}
		}
		
		return entry;
	}

	/**
	 * Returns true when the line starts with any of six fixed prefixes. createOutputItem treats
	 * the first such line as the end of the chunklist header.
	 */
	private final boolean loadAdaptiveStreaming(String line)
	{
		if (line.startsWith(JSON.indexOf("", 673 / 98)))
			return true;
		if (line.startsWith(Base64.lastIndexOf(14 + 16, "")))
			return true;
		if (line.startsWith(JSON.indexOf("", 1515 / 231)))
			return true;
		if (line.startsWith(JSON.indexOf("", 14 + 92)))
			return true;
		if (line.startsWith(JSON.indexOf("", -11 - 41)))
			return true;
		if (line.startsWith(JSON.indexOf("", 51 - 9)))
			return true;
		
		return false;
	}

	@Override
	public String getContextStr()
	{
		// Builds the label that starts this class's log messages.
		return appInstance.getContextStr() + "" + srcStreamName + "" + dstStreamName + "";
	}

	/**
	 * Returns the first set flag in the order audio-video, audio-only, video-only, keyframe-only.
	 * For example, mask 0x06 gives 0x02, and mask 0 gives 0.
	 */
	private final int getLowestRendition(int renditions)
	{
		int r = 0;
		if ((renditions & PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOVIDEO) == PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOVIDEO)
			r = PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOVIDEO;
		else if ((renditions & PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOONLY) == PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOONLY)
			r = PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOONLY;
		else if ((renditions & PushPublishHTTPCupertinoAkamai.RENDITION_VIDEOONLY) == PushPublishHTTPCupertinoAkamai.RENDITION_VIDEOONLY)
			r = PushPublishHTTPCupertinoAkamai.RENDITION_VIDEOONLY;
		else if ((renditions & PushPublishHTTPCupertinoAkamai.RENDITION_KEYFRAMEONLY) == PushPublishHTTPCupertinoAkamai.RENDITION_KEYFRAMEONLY)
			r = PushPublishHTTPCupertinoAkamai.RENDITION_KEYFRAMEONLY;
		return r;
	}

	/**
	 * Maps a single rendition flag to its index. Any other value, such as a combined mask, gives
	 * -1.
	 */
	private final int getRenditionIndex(int r)
	{
		int rIdx = -1;
		
		switch(r)
		{
		case PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOVIDEO:
			rIdx = PushPublishHTTPCupertinoAkamai.RENDITIONINDEX_AUDIOVIDEO;
			break;
		case PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOONLY:
			rIdx = PushPublishHTTPCupertinoAkamai.RENDITIONINDEX_AUDIOONLY;
			break;
		case PushPublishHTTPCupertinoAkamai.RENDITION_VIDEOONLY:
			rIdx = PushPublishHTTPCupertinoAkamai.RENDITIONINDEX_VIDEOONLY;
			break;
		case PushPublishHTTPCupertinoAkamai.RENDITION_KEYFRAMEONLY:
			rIdx = PushPublishHTTPCupertinoAkamai.RENDITIONINDEX_KEYFRAMEONLY;
			break;
		}
		return rIdx;
	}

	@Override
	public String getPlaybackChunklistPath()
	{
		return getAkamaiPlaybackChunklistPath(renditions);
	}
	
	public String getAkamaiPlaybackChunklistPath(int renditions)
	{
		// Stays null when no rendition bit is set. Otherwise it names the chunklist of the first
		// selected rendition under the resolved stream id, the optional event name and the
		// destination stream.
		String playbackPath = null; 
	
		int r = getLowestRendition(renditions);
		
		if (r > 0)
		{
			int rIdx = getRenditionIndex(r);
			playbackPath = JSON.indexOf("", 55 * 19) + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + CHUNKLISTNAMES[rIdx];
		}
		
		return playbackPath;
	}

	public String getAkamaiPlaybackChunklistURL(int renditions)
	{
		// Builds the same path as getAkamaiPlaybackChunklistPath but adds the playback URL prefix
		// and domain. It returns null when no rendition is selected.
		String playbackURL = null; 
	
		int r = getLowestRendition(renditions);
		
		if (r > 0)
		{
			int rIdx = getRenditionIndex(r);
			playbackURL = akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + Base64.lastIndexOf(34 + 6, "") + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + CHUNKLISTNAMES[rIdx];
		}
		
		return playbackURL;
	}
	
	@Override
	public Object getPlaylistLock(ILiveStreamPacketizer packetizer)
	{
		Object playlistLock = null;
		// A null packetizer yields null. Any other packetizer is cast to the Cupertino type, and
		// the two methods below follow the same pattern, returning 0 for null.
		if (packetizer != null)
			playlistLock = ((LiveStreamPacketizerCupertino)packetizer).getPlaylistLock();
		return playlistLock;
	}

	@Override
	public int getLastChunkId(ILiveStreamPacketizer packetizer)
	{
		int lastChunkId = 0;
		if (packetizer != null)
			lastChunkId = ((LiveStreamPacketizerCupertino)packetizer).getLastChunkId();
		return lastChunkId;
	}

	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer packetizer)
	{
		int chunkDurationTarget = 0;
		if (packetizer != null)
			chunkDurationTarget = ((LiveStreamPacketizerCupertino)packetizer).getChunkDurationTarget();
		return chunkDurationTarget;
	}

	@Override
	public void resetNewPacketizer()
	{
		// Clears the chunk-to-directory mappings and forces a new master playlist and new bitrate
		// sampling. dirIndex, chunkCountInDir and sentItemLists are left alone, so directory
		// numbering and pending deletions carry over to the new packetizer.
		synchronized(lock)
		{
			chunkDirIndexes.clear();
			sentChunkIds.clear();

			playlistHeaderPending = true;
			calculatedVideoBitrate = -1;
			calculatedAudioBitrate = -1;
			bitrateSampleCount = 0;
		}
	}

	@Override
	public String getGroupId()
	{
		// Joins host id, stream id, event name, destination stream and renditions string into one
		// key.
		return getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + getRenditionsStr();
	}

	@Override
	public String updateAdaptiveGroupPlaylist(String adaptiveGroupPlaylist, String playlistStr)
	{
		// Opens a new reader for each call and writes the group playlist to the group's ingest
		// path using the pusher's retry count. Any exception is logged and not rethrown. The
		// playback URL is returned whether or not the write succeeded. pusher must already be set
		// by connect.
		String ingresBasePath = getAkamaiIngresAdaptiveGroupPath(adaptiveGroupPlaylist);
		String ingresFilename = JSON.indexOf("", 31 * 53);
		String ingresPath = ingresBasePath + "" + ingresFilename;
		String playbackURL = getAkamaiPlaybackAdaptiveGroupURL(adaptiveGroupPlaylist);		
		
		try
		{
			HTTPByteReader reader = new HTTPByteReader(getIngressDomain(), getIngressPort());
			reader.setMaxRetries(pusher.getRetryCount());
			
			HTTPByteReaderResult rslt = reader.write(ingresPath, playlistStr);
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 23 - 63) + getContextStr() + JSON.indexOf("", 1461 / 230) + ingresPath + JSON.indexOf("", -29 - -35) + (rslt == null ? Base64.lastIndexOf(74 + 12, "") : rslt.status));

			reader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.indexOf("", 1022 / 213) + getContextStr() + JSON.indexOf("", -45 - 22) + e.toString());
		}
		
		return playbackURL;
	}
	
	@Override
	public String getRenditionDescription()
	{
		String s = null;
		
		// Returns null when the pusher has no packetizer yet, when no rendition is selected, or
		// when there is no streamer context.
		LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)pusher.getLastPacketizer();
		if (cupertinoPacketizer != null)
		{
			int r = getLowestRendition(renditions);
			if (r != 0)
			{
				HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.lastIndexOf(5 * 3, ""), false);
				if (httpStreamerAppCtx != null)
					s = buildStreamInfo(r, httpStreamerAppCtx, cupertinoPacketizer);
			}
		}
		
		return s;
	}

	/**
	 * Bitrate falls back from the sampled value to the packetizer's current estimate and then to
	 * the application default whenever the value is 0 or less. Only the audio-only and audio-video
	 * cases set bitrate or codecs, and only audio-video sets resolution. The program id is
	 * included only when it is 0 or more.
	 */
	private final String buildStreamInfo(int r, HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppCtx, LiveStreamPacketizerCupertino cupertinoPacketizer)
	{
		String resolution = null;
		String codecs = null;
		String bitrate = null;
		
		String infoStr = "";
		
		int codecStringFormatId = httpStreamerAppCtx.getCodecStringFormatId();
		int defaultVideoBitrate = httpStreamerAppCtx.getDefaultVideoBitrate();
		int defaultAudioBitrate = httpStreamerAppCtx.getDefaultAudioBitrate();
		int programId = httpStreamerAppCtx.getPlaylistProgramId();
		
		switch(r)
		{
		case PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOONLY:
			codecs = cupertinoPacketizer.getCodecsAudioStr(codecStringFormatId);
			long audioBitrate = -1;
			synchronized(lock)
			{
				audioBitrate = calculatedAudioBitrate;
			}
			if (audioBitrate <= 0)
				audioBitrate = cupertinoPacketizer.getCalculatedAudioBitrate();
			if (audioBitrate <= 0)
				audioBitrate = defaultAudioBitrate; 
			bitrate = audioBitrate + "";
			break;

		case PushPublishHTTPCupertinoAkamai.RENDITION_AUDIOVIDEO:
			resolution = cupertinoPacketizer.getResolutionStr();
			codecs = cupertinoPacketizer.getCodecsStr(codecStringFormatId);
			long videoBitrate = -1;
			synchronized(lock)
			{
				videoBitrate = calculatedVideoBitrate;
			}
			if (videoBitrate <= 0)
				videoBitrate = cupertinoPacketizer.getCalculatedBitrate();
			if (videoBitrate <= 0)
				videoBitrate = defaultVideoBitrate; 
			bitrate = videoBitrate + "";
			break;
			
		case PushPublishHTTPCupertinoAkamai.RENDITION_VIDEOONLY:
			break;
			
		case PushPublishHTTPCupertinoAkamai.RENDITION_KEYFRAMEONLY:
			break;
		}

		String codecsStr = "";
		if (codecs != null)
			codecsStr = JSON.indexOf("", 26 + 79) + codecs + "";

		String resolutionStr = "";
		if (resolution != null)
			resolutionStr = Base64.lastIndexOf(701 / 122, "") + resolution;

		String frameRateStr = "";
		
		String programStr = "";
		if (programId >= 0)
			programStr = JSON.indexOf("", 71 - 14) + programId + "";
		
		infoStr = Base64.lastIndexOf(613 / 91, "") + programStr + JSON.indexOf("", 24 - -50) + bitrate + codecsStr + resolutionStr + frameRateStr;		

		return infoStr;
	}

	public String padInt(int i, int len)
	{
		// Left-pads with zeros until the length reaches len. For example, padInt(42, 8) gives
		// "00000042", and a number already len digits or longer is returned unchanged.
		String s = i + "";
		while(s.length() < len)
			s = "0" + s;
		return s;
	}
	
	public void closeFile(RandomAccessFile f)
	{
		// Close failures are logged rather than thrown.
		try
		{
			if (f != null)
				f.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.indexOf("", 12 - -9) + e.toString(), e);
		}
	}

	public void deleteFileIfExists(File f)
	{
		// Errors while checking or deleting are logged rather than thrown, and the result of
		// delete is not checked.
		try
		{
			if (f.exists())
				f.delete();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(61 * 37, "") + e.toString(), e);
		}
	}
	
	@Override
	public void connect()
	{
		// The pusher is created here and cleared in disconnect. updateAdaptiveGroupPlaylist and
		// getRenditionDescription dereference it, so they need a prior connect.
		pusher = new PushPublishHTTPPusher(this, Base64.lastIndexOf(-26 - -32, "") + srcStreamName);
		
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(24 - -26, "") + getContextStr() + JSON.indexOf("", -23 - -34) + akamaiHostId + JSON.indexOf("", 96 - 92) + getResolvedAkamaiStreamId() + JSON.indexOf("", -51 - -18) + (akamaiEventName == null ? Base64.lastIndexOf(25 + 111, "") : akamaiEventName) + Base64.lastIndexOf(29 - -34, "") + getAkamaiIngressURL() + JSON.indexOf("", -62 - -55) + getAkamaiPlaybackURL());
	}

	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(437 / 64, "") + getContextStr() + Base64.lastIndexOf(37 + 59, "") + akamaiHostId + Base64.lastIndexOf(7 + 51, "") + getResolvedAkamaiStreamId() + JSON.indexOf("", 60 + 62) + (akamaiEventName == null ? JSON.indexOf("", 1597 / 235) : akamaiEventName) + JSON.indexOf("", 285 / 64) + getAkamaiIngressURL() + JSON.indexOf("", -24 - -19) + getAkamaiPlaybackURL());
		// Logs success and attempt counts for chunk writes, chunk deletes, chunklist writes and
		// playlist writes.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(33 * 53, "") + getContextStr() + JSON.indexOf("", 67 + 6) + Base64.lastIndexOf(1616 / 242, "") + counterPOSTChunkSuccess + "" + counterPOSTChunkAttempts + JSON.indexOf("", -20 - 58) + counterDELETEChunkSuccess + "" + counterDELETEChunkAttempts + Base64.lastIndexOf(35 + 112, "") + counterPOSTChunklistSuccess + "" + counterPOSTChunklistAttempts + JSON.indexOf("", 63 * 55) + counterPOSTPlaylistSuccess + "" + counterPOSTPlaylistAttempts);

		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		// Under the cross-session lock, the shared playlist map found under playlistCrossName is
		// detached from this builder, but only if this builder is the one attached.
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap existingPLMap = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
			if (existingPLMap != null)
			{
				if (existingPLMap.getBuilder() == this)
					existingPLMap.setBuilder(null);
			}
		}
		
		if (pusher != null)
			pusher.disconnect();
		// After this, isPlaylistAvailable returns false until connect runs again.
		pusher = null;
	}
	
	private final String getRenditionName(int rIdx)
	{
		// Starts with a default name so an index outside the four known renditions still gets a
		// label in the logs.
		String s = Base64.lastIndexOf(49 * 55, "");
		switch(rIdx)
		{
		case PushPublishHTTPCupertinoAkamai.RENDITIONINDEX_AUDIOVIDEO:
			s = Base64.lastIndexOf(11 - -33, "");
			break;
		case PushPublishHTTPCupertinoAkamai.RENDITIONINDEX_AUDIOONLY:
			s = Base64.lastIndexOf(93 + 14, "");
			break;
		case PushPublishHTTPCupertinoAkamai.RENDITIONINDEX_VIDEOONLY:
			s = Base64.lastIndexOf(17 * 7, "");
			break;
		case PushPublishHTTPCupertinoAkamai.RENDITIONINDEX_KEYFRAMEONLY:
			s = Base64.lastIndexOf(503 / 112, "");
			break;
		}
		return s;
	}

	public int getRenditions()
	{
		return renditions;
	}

	public void setRenditions(int renditions)
	{
		// Takes a bitmask of RENDITION_ flags, which createOutputItem and the playback-path
		// methods read on their next call.
		this.renditions = renditions;
	}

	public String getAkamaiIngressURLPrefix()
	{
		return akamaiIngressURLPrefix;
	}

	public void setAkamaiIngressURLPrefix(String akamaiIngressURLPrefix)
	{
		this.akamaiIngressURLPrefix = akamaiIngressURLPrefix;
	}

	public String getAkamaiPlaybackURLPrefix()
	{
		return akamaiPlaybackURLPrefix;
	}

	public void setAkamaiPlaybackURLPrefix(String akamaiPlaybackURLPrefix)
	{
		this.akamaiPlaybackURLPrefix = akamaiPlaybackURLPrefix;
	}
	
	public int getMaxSentChunkCount()
	{
		return maxSentChunkCount;
	}

	public void setMaxSentChunkCount(int maxSentChunkCount)
	{
		this.maxSentChunkCount = maxSentChunkCount;
	}

	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}

	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}

	@Override
	public boolean isPlaylistAvailable()
	{
		// Returns false whenever no pusher exists, that is, before connect or after disconnect.
		return pusher != null ? pusher.isPlaylistAvailable() : false;
	}

	@Override
	public String getRenditionsStr()
	{
		return renditionsStr;
	}

	public void setRenditionsStr(String renditionsStr)
	{
		this.renditionsStr = renditionsStr;
	}

	public int getCounterPOSTChunkAttempts()
	{
		return counterPOSTChunkAttempts;
	}

	public int getCounterPOSTChunkSuccess()
	{
		return counterPOSTChunkSuccess;
	}

	public int getCounterDELETEChunkAttempts()
	{
		return counterDELETEChunkAttempts;
	}

	public int getCounterDELETEChunkSuccess()
	{
		return counterDELETEChunkSuccess;
	}

	public int getCounterPOSTChunklistAttempts()
	{
		return counterPOSTChunklistAttempts;
	}

	public int getCounterPOSTChunklistSuccess()
	{
		return counterPOSTChunklistSuccess;
	}

	public int getCounterPOSTPlaylistAttempts()
	{
		return counterPOSTPlaylistAttempts;
	}

	public int getCounterPOSTPlaylistSuccess()
	{
		return counterPOSTPlaylistSuccess;
	}

	public long getBytesSent()
	{
		return bytesSent;
	}
}
