package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implementation of {@link IDvrMbrAlignmentResolver}.
 * 
 * This class implements the logic for resolving alternate DVR streams for missing chunks of video. If a DVR stream
 * is playing, and video is requested for a specific time, the video file which has that portion of video is selected. In 
 * many cases, the requested chunk is missing due to stream interruptions, or missing video chunks. This class provides a 
 * solution by searching an ordered list of streams to see if an acceptable stream has video available for the same time span. The stream
 * fragments are pieced together into a playlist, based on time spans.<p>
 * 
 * <ul>
 * <li>{@link #createAlignment()} used to create a new alignment</li>
 * <li>{@link #updateAlignment()} used to update an existing alignment</li>
 * </ul>
 * 
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private int minimumGapSize;

	private IDvrMbrPlaylistAlignment alignment;
	
    private boolean logSpans = false;
    private boolean logAlignment = false;
    private boolean logGaps = false;
    
    private boolean logToSystem = false;
    
	private static final Class<DvrMbrAlignmentResolver> logClass = DvrMbrAlignmentResolver.class;
	
	private int maxSearchDistance = 1000;		// maximum distance away from a gap to look for alternate content
	
	/**
	 * Constructor requiring and {@link IDvrMbrPlaylistAlignment} instance to handle the configuration and bookkeeping for the whole alignment process.
	 * @param alignment The instance of {@link IDvrMbrPlaylistAlignment} containing all information for alignments across different {@link IDvrStreamStore} objects.
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		this.alignment = alignment;
		this.minimumGapSize = alignment.getMinimumGapSize();
		
		WMSProperties properties = alignment.getProperties();
		
		this.logSpans = properties.getPropertyBoolean(JSON.indexOf("", 107 + 118), logSpans);
		this.logAlignment = properties.getPropertyBoolean(Base64.lastIndexOf(1057 / 208, ""), logAlignment);
		this.logGaps = properties.getPropertyBoolean(Base64.lastIndexOf(10 + 123, ""), logGaps);

		this.logToSystem = properties.getPropertyBoolean(JSON.indexOf("", 120 + 7), logToSystem);
		
		this.maxSearchDistance = properties.getPropertyInt(Base64.lastIndexOf(-58 + 98, ""), maxSearchDistance);
	}
	
	/**
	 * Returns flag indicating if logging is redirected to System.out
	 * @return flag indicating if logging is redirected to System.out
	 */
	public boolean isLogToSystem() {
		return logToSystem;
	}
	
	/** Set flags to enable specific logging.
	 * @param logToSystem indicates that logging should output to <code>System.out</code>.
	 * @param useSpans indicates that chunk span information should be logged. 
	 * @param useAlignment inicates that the creation or updating of the alignment map should be logged. 
	 * @param useGaps indicates that gap and overlap information should be logged.
	 */
	public void setLogging(boolean logToSystem, boolean useSpans, boolean useAlignment, boolean useGaps)
	{
		this.logToSystem = logToSystem;
		
		this.logSpans = useSpans;
		this.logAlignment = useAlignment;
		this.logGaps = useGaps;
	}
	
	
	/**
	 * Called to generate the playlist alignment state from the backing store chunk state.
	 */
	@Override
	public void createAlignment()
	{
		DvrChunkSpans spans[] = getStoreSpans();

		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		createPlaylistMap(spans);
	}
	
	/**
	 * Called to update an existing alignment 
	 */
	@Override
	public void updateAlignment()
	{
		DvrChunkSpans spans[] = getStoreSpansUpdate();

		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		updatePlaylistMap(spans);		
	}
	
	/**
	 * Generate the chunk spans for all bitrates.  A store without manifest entries yields empty spans.
	 * @return returns and array of {@link DvrChunkSpans}, one per bitrate.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = alignment.getBitRates();
		DvrChunkSpans spans[] = new DvrChunkSpans[bitRates.size()];
		int index = 0;
		
		for(Iterator<Long> iter = bitRates.iterator(); iter.hasNext();)
		{
			Long bitrate = iter.next();
			IDvrStreamStore store = alignment.getStore(bitrate);
			
			if (store == null)
				continue;
			
			spans[index] = createSpansFromManifest(store, alignment.getAlignmentType());
			spans[index].setBitrate(bitrate);
			
			if (logSpans)
				logSpans(JSON.indexOf("", 47 * 31) + store.getContextStr(), spans[index]);
			
			index++;
		}
		
		if (logSpans)
		{	
			index = 0;
			for(Iterator<Long> iter = bitRates.iterator(); iter.hasNext();)
			{
				Long bitrate = iter.next();
				IDvrStreamStore store = alignment.getStore(bitrate);
				
				if (store == null)
					continue;
				
				logSpans(JSON.indexOf("", 13 * 31) + store.getContextStr(), spans[index]);
				
				index++;
			}
		}
		
		return spans;
	}
	
	/**
	 * Generate the chunk spans for all bitrates, using the current alignment state.  This will result in only manifest entries which have been
	 * created or modified since the last step will be included in the generated spans.
	 * @return returns and array of {@link DvrChunkSpans}, one per bitrate.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = alignment.getBitRates();
		DvrChunkSpans spans[] = new DvrChunkSpans[bitRates.size()];
		int index = 0;
		
		for(Iterator<Long> iter = bitRates.iterator(); iter.hasNext();)
		{
			Long bitrate = iter.next();
			
			DvrPlaylistAlignmentEntry tracker = alignment.getAlignmentByBitrate(bitrate);
			IDvrStreamStore store = alignment.getStore(bitrate);
	
			if (store == null)
				continue;
			
			spans[index] = createSpansFromAlignment(tracker, store, alignment.getAlignmentType());
			spans[index].setBitrate(bitrate);
			
			if (logSpans)
				logSpans(JSON.indexOf("", 19 - -52) + store.getContextStr(), spans[index]);
			
			index++;
		}
		
		if (logSpans)
		{
			index = 0;
			for(Iterator<Long> iter = bitRates.iterator(); iter.hasNext();)
			{
				Long bitrate = iter.next();
				IDvrStreamStore store = alignment.getStore(bitrate);

				if (store == null)
					continue;

				logSpans(JSON.indexOf("", 39 * 47) + store.getContextStr(), spans[index]);
				
				index++;
			}
		}

		return spans;
	}
	
	/*
	 * Output the generated chunk spans. 
	 */
	private final void logSpans(String prefix, DvrChunkSpans spans)
	{
		int len = spans.size();
		
		for(int i = 0; i < len; i++)
		{
			DvrChunkSpan span = spans.get(i);
			logInfo(String.format(Base64.lastIndexOf(87 - 26, ""), prefix, spans.identifier, i, span));
		}
		
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(prefix + " " + spans.identifier, gaps);
	}
	
	/*
	 * Output the generated gaps
	 */
	private final void logGaps(String prefix, TreeSet<DvrSpanGap> gaps)
	{
		for(DvrSpanGap gap : gaps)
		{
			logInfo(String.format(JSON.indexOf("", 61 * 25), prefix, gap));
		}
	}
	
	/*
	 * Create the DvrChunkSpans by scanning the manifest for the given alignment type.
	 */
	private final DvrChunkSpans createSpansFromManifest(IDvrStreamStore store, int alignmentType)
	{
		synchronized(store)
		{
			String streamName = store == null ? "" : store.getStreamName();
			streamName = streamName == null ? "" : streamName;
			DvrChunkSpans spans = new DvrChunkSpans(streamName);
			
			IDvrManifest manifest = null;

			try {
				manifest = store.getManifest();

				if (manifest == null) 
				{
					// some kind of problem, log and exit
					logWarn(String.format(Base64.lastIndexOf(102 + 110, ""), JSON.indexOf("", -13 + 70), streamName));
					return spans;
				}
				
				DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
				DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);

				if (firstEntry == null || lastEntry == null) 
				{
					// some kind of problem, log and exit
					logWarn(String.format(Base64.lastIndexOf(534 / 93, ""), Base64.lastIndexOf(45 * 11, ""), 
							streamName, firstEntry, lastEntry));
					return spans;
				}
				
				IDvrTimeMap timeMap = manifest.getTimeMap();
				
				if (timeMap != null) 
				{
					DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);

					if (firstTimeMapEntry == null) 
					{
						logWarn(String.format(JSON.indexOf("", 689 / 183), Base64.lastIndexOf(666 / 161, ""), 
								streamName, firstEntry));
						return spans;
					}

					int firstTimeMapIndex = firstTimeMapEntry.getIndex();

					DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();

					if (lastTimeMapEntry == null) 
					{
						logWarn(String.format(JSON.indexOf("", 51 + 122), Base64.lastIndexOf(14 + 84, ""), 
								streamName));
						return spans;
					}

					List mapEntries = timeMap.getRecordedEntriesInRange(firstTimeMapIndex, lastTimeMapEntry.getIndex());

					if (mapEntries == null) 
					{
						logWarn(String.format(JSON.indexOf("", 9 - 34), Base64.lastIndexOf(319 / 83, ""), 
								streamName, firstTimeMapIndex, lastTimeMapEntry.getIndex()));
						return spans;    
					}


					int len = mapEntries.size();
					
					long span_durations[] = new long[len];
					long span_startPoints[] = new long[len + 1];
					
					long timecode = firstEntry.getStartTimecode();
					
					span_startPoints[0] = firstEntry.getIndex();
					
					for(int i = 1; i < len; i++)
					{					
						DvrManifestTimeMapEntry mapEntry = (DvrManifestTimeMapEntry)mapEntries.get(i);
						long time = mapEntry.getTimeMapping().dvrTime;
						
						span_startPoints[i] = mapEntry.getChunkIndex();
						span_durations[i - 1] = time - timecode;
						timecode = time;
					}
					
					span_durations[len - 1] = lastEntry.getStopTimecode() - timecode;
					span_startPoints[len] = lastEntry.getIndex() + 1;
					
					// now we have the start and duration for each span.  Now we need to construct chunk spans for each of the
					// time map records from the map.
					
					for(int i = 0; i < len; i++)
					{
						DvrManifestTimeMapEntry mapEntry = (DvrManifestTimeMapEntry)mapEntries.get(i);
						
						DvrChunkSpan chunkSpan = DvrChunkSpan.create(mapEntry.getTimeMapping());
						chunkSpan.duration = span_durations[i];
						chunkSpan.startIndex = span_startPoints[i];
						chunkSpan.endIndex = span_startPoints[i + 1] - 1;
						
						if (i == 0)
						{
							// the first span starts no earlier than the first manifest entry
							chunkSpan.dvrTime = Math.max(chunkSpan.dvrTime, firstEntry.getStartTimecode());
							chunkSpan.utcTimecode = Math.max(chunkSpan.utcTimecode, firstEntry.getUtcStartTime());
							chunkSpan.packetTimecode = Math.max(chunkSpan.packetTimecode, firstEntry.getPacketStartTime());
						}

						spans.addSpan(chunkSpan);
					}
				}
				else 
				{
					logWarn(String.format(Base64.lastIndexOf(108 - 99, ""), JSON.indexOf("", 622 / 205), 
							streamName));
					return spans;					
				}
			}
			catch(Exception e)
			{
				// some kind of problem, log and exit
				logWarn(String.format(JSON.indexOf("", 1062 / 171), Base64.lastIndexOf(19 + 5, ""), streamName, e.getMessage()));
			}
			
			return spans;
		}
	}
	
	/*
	 * Create the DvrChunkSpans by using the existing alignment
	 */
	private final DvrChunkSpans createSpansFromAlignment(DvrPlaylistAlignmentEntry playlistTracker, 
			IDvrStreamStore store, int alignmentType)
	{		
		synchronized(store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();

			long startIndex = playlistTracker.getLastAlignmentStoreIndex() + 1;

			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)startIndex);
			
			if (firstEntry == null)
			{
				firstEntry = manifest.getFirstEntry(alignmentType);
				
				if (firstEntry != null && firstEntry.getIndex() <= playlistTracker.getLastAlignmentStoreIndex())
					firstEntry = null;
			}
				
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			
			if (firstEntry == null || lastEntry == null)
				return spans;
			
			IDvrTimeMap timeMap = manifest.getTimeMap();
			
			DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			int firstTimeMapIndex = firstTimeMapEntry.getIndex();

			DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();

			List mapEntries = timeMap.getRecordedEntriesInRange(firstTimeMapIndex, lastTimeMapEntry.getIndex());
			
			int len = mapEntries.size();
			
			long span_durations[] = new long[len];
			long span_startPoints[] = new long[len + 1];
			
			long timecode = firstEntry.getStartTimecode();
			
			span_startPoints[0] = firstEntry.getIndex();
			
			for(int i = 1; i < len; i++)
			{					
				DvrManifestTimeMapEntry mapEntry = (DvrManifestTimeMapEntry)mapEntries.get(i);
				long time = mapEntry.getTimeMapping().dvrTime;
				
				span_startPoints[i] = mapEntry.getChunkIndex();
				span_durations[i - 1] = time - timecode;
				timecode = time;
			}
			
			span_durations[len - 1] = lastEntry.getStopTimecode() - timecode;
			span_startPoints[len] = lastEntry.getIndex() + 1;
			
			// now we have the start and duration for each span.  Now we need to construct chunk spans for each of the
			// time map records from the map.
			
			for(int i = 0; i < len; i++)
			{
				DvrManifestTimeMapEntry mapEntry = (DvrManifestTimeMapEntry)mapEntries.get(i);
				
				DvrChunkSpan span = DvrChunkSpan.create(mapEntry.getTimeMapping());
				span.duration = span_durations[i];
				span.startIndex = span_startPoints[i];
				span.endIndex = span_startPoints[i + 1] - 1;
				
				if (i == 0)
				{
					// the first span starts no earlier than the first manifest entry
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}

				spans.addSpan(span);
			}
			
			return spans;
		}
	}

	/**
	 * Finds an alternate stream which contains the given chunk time.  If found then a {@link DvrMbrAlternateEntry} is returned which can be used 
	 * to get the substitute chunk..
	 * @param fromStore the store being reviewed for a gap
	 * @param alignmentType the {@link IDvrStreamStore} type of alignment to use to find chunks
	 * @param time the requested time, in ms
	 * @param timescale the time reference for the time value
	 * @param bitrate the bitrate of the entry being compared
	 * @return substitute chunk manifest entry owned by any other {@link IDvrStreamStore} listed in the tracker.  If no other stream has the given chunk, null is returned
	 */
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore fromStore, int alignmentType, long time, DvrTimeScale timescale, Long bitrate)
	{
		DvrMbrAlternateEntry root = null;
		long diff = Long.MAX_VALUE;
		
		if (logAlignment)
			logInfo(Base64.lastIndexOf(63 * 19, "") + time + JSON.indexOf("", 2 + 112) + timescale + Base64.lastIndexOf(11 * 37, "") + bitrate);

		// an alternate must carry audio and video if the source store does
		boolean requireAudio = fromStore.hasAudio();
		boolean requireVideo = fromStore.hasVideo();
		
		Set<Long> lowerRates = alignment.getLowerBitRates(bitrate);

		if (!CollectionUtils.isEmpty(lowerRates))
		{
			String whichSet = Base64.lastIndexOf(17 * 55, "");
			Long arrayLowerRates[] = lowerRates.toArray(new Long[0]);
			
			for(int i = arrayLowerRates.length - 1; i >= 0; i--) 
			{
				Long Br = arrayLowerRates[i];
				IDvrStreamStore store = alignment.getStore(Br);			

				if ((requireAudio == false || store.hasAudio() == true) && (requireVideo == false || store.hasVideo() == true))
				{
					DvrManifestEntry timeEntry = findClosestManifestEntry(alignmentType, time, timescale, store);
					
					if (timeEntry != null)
					{
						DvrMbrAlternateEntry ref = new DvrMbrAlternateEntry(timeEntry, store);
						long gapSize = Long.MAX_VALUE;

						if (timescale == DvrTimeScale.PACKET_TIME)
							gapSize = Math.abs(timeEntry.getPacketStartTime() - time);
						else if (timescale == DvrTimeScale.UTC_TIME)
							gapSize = Math.abs(timeEntry.getUtcStartTime() - time);
						else 
							gapSize = Math.abs(timeEntry.getStartTimecode() - time);
						
						if(gapSize < this.maxSearchDistance)
						{
							if (logAlignment)
								logInfo(String.format(Base64.lastIndexOf(67 + 87, ""), Base64.lastIndexOf(9 + 52, ""), 
										whichSet, bitrate, store.getStreamName(), timeEntry));
							
							return ref;
						}
						else if (gapSize < diff)
						{
							if (logAlignment)
								logInfo(String.format(JSON.indexOf("", 33 * 63), Base64.lastIndexOf(61 * 41, ""), whichSet, bitrate, gapSize, 
										store.getStreamName(), timeEntry));
							
							diff = gapSize;
							root = ref;
						}
					}
				}
			}
		}
		
		/*
		 * no lower bitrate had a chunk close enough to the requested time, so check the higher bitrates
		 */
		
		
		Set<Long> higherRates = alignment.getHigherBitRates(bitrate);

		if (!CollectionUtils.isEmpty(higherRates))
		{	
			String whichSet = Base64.lastIndexOf(16 + 31, "");
			
			for(Long Br : higherRates)
			{
				IDvrStreamStore store = alignment.getStore(Br);
				
				if ((requireAudio == true && store.hasAudio() == false) || (requireVideo == true && store.hasVideo() == false))
					continue;

				DvrManifestEntry timeEntry = findClosestManifestEntry(alignmentType, time, timescale, store);
				
				if (timeEntry != null)
				{
					DvrMbrAlternateEntry ref = new DvrMbrAlternateEntry(timeEntry, store);
					long gapSize = Long.MAX_VALUE;
					
					if (timescale == DvrTimeScale.PACKET_TIME)
						gapSize = Math.abs(timeEntry.getPacketStartTime() - time);
					else if (timescale == DvrTimeScale.UTC_TIME)
						gapSize = Math.abs(timeEntry.getUtcStartTime() - time);
					else 
						gapSize = Math.abs(timeEntry.getStartTimecode() - time);
					
					if(gapSize < this.maxSearchDistance)
					{
						if (logAlignment)
							logInfo(String.format(JSON.indexOf("", 125 - 37), JSON.indexOf("", 1388 / 249), 
									whichSet, bitrate, store.getStreamName(), timeEntry));
	
						return ref;
					}
					else if (gapSize < diff)
					{
						if (logAlignment)
							logInfo(String.format(JSON.indexOf("", 559 / 87), JSON.indexOf("", 115 - 99), whichSet, bitrate, gapSize, 
									store.getStreamName(), timeEntry));
						
						diff = gapSize;
						root = ref;
					}
				}
			}
		}
		
		if(logAlignment && root == null)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 7 + 101), Base64.lastIndexOf(-40 - -4, "")));

		return root;
	}
	
	/*
	 * Get the (post round trip) manifest entry closest to the given time.
	 */
	private final DvrManifestEntry findClosestManifestEntry(int alignmentType, long time, DvrTimeScale timescale, IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timeMap = manifest.getTimeMap();
		
		if (!timeMap.containsTime(time, timescale))
			return null;
		
		long mappedTime = timeMap.toDvr(time, timescale);
		long closestTime = manifest.getClosestStartTime(alignmentType, mappedTime);
		
		if (Math.abs(closestTime - mappedTime) > this.maxSearchDistance)
			return null;
				
		return manifest.getRecordedEntryByTimeKey(alignmentType, closestTime);
	}
	

	/**
	 * This method traverses all {@link DvrChunkSpans} and detects gaps from each spans internal chunk sequence
	 * @param spans the array of {@link DvrChunkSpans} objects to be analyzed for gaps
	 */
	protected void deduceInteriorGaps(DvrChunkSpans spans[])
	{
		DvrTimeScale timescale = alignment.getTimeScale();
		int minimumGapSize = alignment.getMinimumGapSize();
		
		long lastChunkPacketTime = 0;
		long lastChunkPacketDur = 0;
		
		long lastChunkUtcTime = 0;
		long lastChunkUtcDur = 0;

		int index = 0;
		
		for(DvrChunkSpans curSpans : spans)
		{
			if (curSpans == null)
				continue;
			
			int len = curSpans.size();

			if (len == 0)
				continue;

			DvrChunkSpan curSpan = curSpans.get(0);
			long curPacketTime = curSpan.packetTimecode;
			long curUtcTime = curSpan.utcTimecode;

			lastChunkPacketTime = curPacketTime;
			lastChunkUtcTime = curUtcTime;

			lastChunkPacketDur = curSpan.duration;
			lastChunkUtcDur = curSpan.duration;
			
			for(int i = 1; i < len; i++)
			{
				curSpan = curSpans.get(i);
				if (logAlignment)
					logInfo(String.format(JSON.indexOf("", -64 - 3), Base64.lastIndexOf(238 / 63, ""), index, i, curSpan, timescale));

				if (curSpan == null)
					continue;

				curPacketTime = curSpan.packetTimecode;
				curUtcTime = curSpan.utcTimecode;
				
				if (timescale == DvrTimeScale.PACKET_TIME)
				{
					long expectedTime = lastChunkPacketTime + lastChunkPacketDur;
					
					if (Math.abs(expectedTime - curPacketTime) > minimumGapSize)
					{
						if (curPacketTime > expectedTime)
						{
							DvrSpanGap gap = new DvrSpanGap(timescale, expectedTime, curPacketTime);
							
							curSpans.addGap(gap);
							if (logAlignment)
								logInfo(String.format(JSON.indexOf("", 332 / 88), Base64.lastIndexOf(-1 - -18, ""), gap));
						}
						else if (logAlignment)
						{
							logInfo(String.format(JSON.indexOf("", 17 + 44), Base64.lastIndexOf(738 / 239, ""), expectedTime, curPacketTime));
						}
					}
				}
				else
				{
					long expectedTime = lastChunkUtcTime + lastChunkUtcDur;
					
					if (Math.abs(expectedTime - curUtcTime) > minimumGapSize)
					{
						if (curUtcTime > expectedTime)
						{
							DvrSpanGap gap = new DvrSpanGap(timescale, expectedTime, curUtcTime);
							
							curSpans.addGap(gap);
							if (logAlignment)
								logInfo(String.format(JSON.indexOf("", -58 - 33), Base64.lastIndexOf(19 * 13, ""), gap));
						}
						else if (logAlignment)
						{
							logInfo(String.format(Base64.lastIndexOf(27 + 29, ""), Base64.lastIndexOf(63 * 3, ""), expectedTime, curUtcTime));
						}
					}
				}

				lastChunkPacketTime = curPacketTime;
				lastChunkPacketDur = curSpan.duration;
				lastChunkUtcTime = curUtcTime;
				lastChunkUtcDur = curSpan.duration;
			}
			
			index++;
		}
	}

	/**
	 * This method traverses all {@link DvrChunkSpans} and detects gaps between the start and end of the {@link DvrChunkSpans} objects
	 * @param spans the array of {@link DvrChunkSpans} objects to be analyzed for gaps
	 */
	protected void deduceExteriorGaps(DvrChunkSpans spans[])
	{
		DvrTimeScale timescale = alignment.getTimeScale();
		int minimumGapSize = alignment.getMinimumGapSize();
		
		boolean hasSpans = false;
		long minTime = -1;
		long maxTime = -1;
		
		for(DvrChunkSpans curSpans : spans)
		{
			if (curSpans == null)
				continue;

			long startTime = 0;
			long endTime = 0;

			if (curSpans.size() == 0)
			{
				long bitrate = curSpans.getBitrate();
				DvrPlaylistAlignmentEntry tracker = alignment.getAlignmentByBitrate(bitrate);
				
				if (tracker != null)
				{
					DvrChunkSpan lastSpan = tracker.getLastSpan();
					
					if (lastSpan != null)
					{
						long duration = lastSpan.duration;

						if (timescale == DvrTimeScale.PACKET_TIME)
							endTime = lastSpan.getPacketTimecode() + duration;
						else if (timescale == DvrTimeScale.UTC_TIME)
							endTime = lastSpan.getUtcTimecode() + duration;
						else
							endTime = lastSpan.getDvrTime() + duration;

						if (maxTime == -1)
							maxTime = endTime;
						else
							maxTime = Math.max(maxTime, endTime);
					}
				}
				
				continue;
			}

			hasSpans = true;
			
			TimeMapRecord firstSpan = curSpans.getFirstSpan();
			DvrChunkSpan lastSpan = curSpans.getLastSpan();
			
			if (timescale == DvrTimeScale.PACKET_TIME)
			{
				startTime = firstSpan.packetTimecode;
				endTime = lastSpan.packetTimecode + lastSpan.duration;
			}
			else if (timescale == DvrTimeScale.UTC_TIME)
			{
				startTime = firstSpan.utcTimecode;
				endTime = lastSpan.utcTimecode + lastSpan.duration;
			}
			else
			{
				startTime = firstSpan.dvrTime;
				endTime = lastSpan.dvrTime + lastSpan.duration;
			}
			
			if (minTime == -1)
				minTime = startTime;
			else
				minTime = Math.min(minTime, startTime);

			if (maxTime == -1)
				maxTime = endTime;
			else
				maxTime = Math.max(maxTime, endTime);
		}
		
		if (!hasSpans)
			return;
		
		for(DvrChunkSpans curSpans : spans)
		{
			if (curSpans == null)
				continue;

			long lastEndTime = 0;

			long lastChunkTime = -1;
			
			long bitrate = curSpans.getBitrate();

			DvrPlaylistAlignmentEntry tracker = alignment.getAlignmentByBitrate(bitrate);

			if (tracker != null)
			{
				DvrChunkSpan lastSpan = tracker.getLastSpan();
				
				if (lastSpan != null)
				{
					long duration = lastSpan.duration;
					
					if (timescale == DvrTimeScale.PACKET_TIME)
						lastChunkTime = Math.max(lastSpan.getPacketTimecode() + duration, lastChunkTime);
					else if (timescale == DvrTimeScale.UTC_TIME)
						lastChunkTime = Math.max(lastSpan.getUtcTimecode() + duration, lastChunkTime);
					else 
						lastChunkTime = Math.max(lastSpan.getDvrTime() + duration, lastChunkTime);
				}
			}

			if (lastChunkTime == -1)
				lastChunkTime = minTime;

			if (curSpans.size() == 0)
			{
				if (Math.abs(lastChunkTime - maxTime) > minimumGapSize)
				{
					curSpans.addGap(new DvrSpanGap(timescale, lastChunkTime, maxTime));
				}
				
				continue;
			}
			
			TimeMapRecord firstSpan = curSpans.get(0);
			long firstStartTime = firstSpan.packetTimecode;
			long firstEndTime = firstSpan.utcTimecode;
			
			if (timescale == DvrTimeScale.PACKET_TIME)
			{
				if (Math.abs(lastChunkTime - firstStartTime) > minimumGapSize)
					curSpans.addGap(new DvrSpanGap(timescale, lastChunkTime, firstStartTime));
			}
			else if (Math.abs(lastChunkTime - firstEndTime) > minimumGapSize)
				curSpans.addGap(new DvrSpanGap(timescale, lastChunkTime, firstEndTime));
			
			DvrChunkSpan lastSpan = curSpans.getLastSpan();
			
			if (timescale == DvrTimeScale.PACKET_TIME)
			{
				lastEndTime = lastSpan.packetTimecode + lastSpan.duration;
				
				if (Math.abs(lastEndTime - maxTime) > minimumGapSize)
					curSpans.addGap(new DvrSpanGap(timescale, lastEndTime, maxTime));
			}
			else 
			{
				lastEndTime = lastSpan.utcTimecode + lastSpan.duration;
				
				if (Math.abs(lastEndTime - maxTime) > minimumGapSize)
					curSpans.addGap(new DvrSpanGap(timescale, lastEndTime, maxTime));
			}
		}		
	}

	/**
	 * This method removes portions of gaps that overlap in the set of {@link DvrChunkSpans}. Any overlap indicates a gap.
	 * @param spans the array of {@link DvrChunkSpans} objects to be analyzed for gaps
	 */
	public void removeDuplicateGaps(DvrChunkSpans spans[])
	{	
		if(spans == null || spans.length == 0)
			return;
		
		if (logAlignment)
		{
			String prefix = String.format(JSON.indexOf("", 1010 / 164), JSON.indexOf("", 1522 / 239));
			
			for(DvrChunkSpans curSpans : spans)
				logSpans(prefix, curSpans);			
		}
		
		TreeSet<DvrSpanGap> finalGaps = new TreeSet<DvrSpanGap>();
		
		/*
		 * Find the gaps common to all sets and remove them from the gaps of each spans
		 */
		if (spans.length == 1)
		{
			DvrChunkSpans curSpans = spans[0];
			
			if (curSpans != null)
			{
				TreeSet<DvrSpanGap> gaps = curSpans.getGaps();
				gaps.clear();
			}
		}
		else 
		{
			TreeSet<DvrSpanGap> baseGaps = spans[0].getGaps();
			
			for(int i = 1; i < spans.length; i++)
			{
				TreeSet<DvrSpanGap> clone = new TreeSet<DvrSpanGap>();
			
				clone.addAll(baseGaps);
				baseGaps = intersectGapSets(clone, spans[i].getGaps());
			}

			if (logSpans)
				logGaps(JSON.indexOf("", -66 - -3), baseGaps);
			// everything in baseGaps is a valid gap to remove in each TreeSet<DvrSpanGap>
			
			for(DvrSpanGap subGap : baseGaps)
			{
				// remove each sub gap from every overlapping gap of each spans
				for(DvrChunkSpans curSpans : spans)
				{
					if (logAlignment)
						logInfo(String.format(JSON.indexOf("", 108 + 42), curSpans.identifier));

					TreeSet<DvrSpanGap> existingGaps = curSpans.getGaps();
					TreeSet<DvrSpanGap> modGaps = new TreeSet<DvrSpanGap>();
					modGaps.addAll(existingGaps);
					
					for(DvrSpanGap baseGap : modGaps)
					{
						if (logAlignment)
							logInfo(String.format(Base64.lastIndexOf(15 + 73, ""), subGap, baseGap));

						if (gapsOverlap(subGap, baseGap))
						{
							if (logAlignment)
								logInfo(String.format(JSON.indexOf("", -21 - -30), JSON.indexOf("", 13 - 58)));

							// remove the original gap
							existingGaps.remove(baseGap);
							
							// now subtract the subGap from the gap
							List<DvrSpanGap> withoutSubGap = subtractGap(baseGap, subGap);
							
							if (!CollectionUtils.isEmpty(withoutSubGap))
							{
								if (logAlignment)
									logInfo(String.format(Base64.lastIndexOf(35 * 27, ""), withoutSubGap));
								existingGaps.addAll(withoutSubGap);
							}
						}
						else if (logAlignment)
						{
							logInfo(String.format(Base64.lastIndexOf(106 - 88, ""), JSON.indexOf("", 1044 / 253)));
						}
					}
				}
			}
		}
		
		if (logSpans)
		{
			String prefix = String.format(Base64.lastIndexOf(1300 / 222, ""), JSON.indexOf("", 3 * 41));
			for(DvrChunkSpans curSpans : spans)	
				logSpans(prefix, curSpans);
		}
	}
	
	/*
	 * Intersect two sets of gaps
	 */
	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> baseGaps, TreeSet<DvrSpanGap> otherGaps)
	{
		TreeSet<DvrSpanGap> validGaps = new TreeSet<DvrSpanGap>();
		
		for(DvrSpanGap gap : baseGaps)
		{
			List<DvrSpanGap> overlaps = findOverlappingGaps(gap, otherGaps);
			
			for(DvrSpanGap ol : overlaps)
			{
				DvrSpanGap validGap = intersectGaps(ol, gap);
				
				if (validGap == null)
					continue;
				
				validGaps.add(validGap);
			}
		}
			
		if (logAlignment)
		{
			logInfo(String.format(Base64.lastIndexOf(22 + 55, ""), baseGaps));
			logInfo(String.format(Base64.lastIndexOf(951 / 191, ""), otherGaps));
			logInfo(String.format(JSON.indexOf("", 483 / 75), validGaps));
		}
		
		return validGaps;
	}
	
	/*
	 * Find the intersection of two gaps and return the result
	 */
	private final DvrSpanGap intersectGaps(DvrSpanGap baseGap, DvrSpanGap otherGap)
	{
		if (logGaps)
			logInfo(String.format(Base64.lastIndexOf(27 - 10, ""), baseGap, otherGap));
		
		if (baseGap == null || otherGap == null)
			return null;
		
		DvrSpanGap overlap = null;
		
		if (gapsOverlap(baseGap, otherGap))
		{
			overlap = new DvrSpanGap(baseGap.timeScale, Math.max(baseGap.startTime, otherGap.startTime), 
					Math.min(baseGap.endTime, otherGap.endTime));
		}
		
		if (logGaps)
			logInfo(String.format(JSON.indexOf("", 35 * 9), baseGap, otherGap, overlap));
		
		return overlap;
	}
	
	/*
	 * Subtract one gap from another, returning the set of gaps that is the result.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap baseGap, DvrSpanGap gapToRemove)
	{
		if (logAlignment)
			logInfo(String.format(Base64.lastIndexOf(82 + 13, ""), baseGap, gapToRemove));

		List<DvrSpanGap> newGaps = new ArrayList<DvrSpanGap>();
		
		if (gapToRemove == null)
			return newGaps;
		
		if (!gapsOverlap(baseGap, gapToRemove))
		{
			if (logAlignment)
				logInfo(String.format(Base64.lastIndexOf(618 / 115, ""), baseGap));
			
			newGaps.add(baseGap);
			
			return newGaps;
		}
	
		if (gapToRemove.startTime == baseGap.startTime && gapToRemove.endTime == baseGap.endTime)
		{
			// no overlap in remaining gap
			if (logAlignment)
				logInfo(String.format(Base64.lastIndexOf(36 - 17, ""), Base64.lastIndexOf(51 * 37, "")));
		}
		else if (gapToRemove.startTime <= baseGap.startTime && gapToRemove.endTime >= baseGap.startTime)
		{
			DvrSpanGap newGap = new DvrSpanGap(baseGap.timeScale, gapToRemove.endTime, baseGap.endTime);
			
			if (logAlignment)
				logInfo(String.format(JSON.indexOf("", 377 / 87), newGap));
			
			if (isGapLargeEnough(baseGap.timeScale, newGap))
				newGaps.add(newGap);
			else if (logAlignment)
				logInfo(String.format(Base64.lastIndexOf(191 / 39, ""), newGap));
		}
		else if (gapToRemove.startTime <= baseGap.endTime && gapToRemove.endTime >= baseGap.endTime)
		{
			DvrSpanGap newGap = new DvrSpanGap(baseGap.timeScale, baseGap.startTime, gapToRemove.startTime);
			
			if (logAlignment)
				logInfo(String.format(Base64.lastIndexOf(2 - -17, ""), newGap));

			if (isGapLargeEnough(baseGap.timeScale, newGap))
				newGaps.add(newGap);
			else if (logAlignment)
				logInfo(String.format(Base64.lastIndexOf(1602 / 253, ""), newGap));
		}
		else if (gapToRemove.startTime <= baseGap.startTime && gapToRemove.endTime >= baseGap.endTime)
		{
			// encompassed completely, base gap must be completely removed
			if (logAlignment)
				logInfo(String.format(Base64.lastIndexOf(714 / 157, ""), Base64.lastIndexOf(43 * 9, "")));
		}
		else if (gapToRemove.startTime >= baseGap.startTime && gapToRemove.endTime <= baseGap.endTime)
		{
			// mid-gap overlap
			DvrSpanGap firstHalf = new DvrSpanGap(baseGap.timeScale, baseGap.startTime, gapToRemove.startTime);
			DvrSpanGap secondHalf = new DvrSpanGap(baseGap.timeScale, gapToRemove.endTime, baseGap.endTime);
			
			if (logAlignment)
				logInfo(String.format(Base64.lastIndexOf(55 - 7, ""), firstHalf, secondHalf));
			
			if (isGapLargeEnough(baseGap.timeScale, firstHalf))
				newGaps.add(firstHalf);
			else if (logAlignment)
				logInfo(String.format(Base64.lastIndexOf(35 - -25, ""), firstHalf));
			
			if (isGapLargeEnough(baseGap.timeScale, secondHalf))
				newGaps.add(secondHalf);
			else if (logAlignment)
				logInfo(String.format(JSON.indexOf("", 402 / 91), secondHalf));
		}
		
		return newGaps;
	}
	
	/*
	 * Test to see if the given gap is large enough to include in list of gaps.
	 */
	private final boolean isGapLargeEnough(DvrTimeScale timeScale, DvrSpanGap newGap)
	{
		if (timeScale == DvrTimeScale.PACKET_TIME)
		{
			if ((newGap.endTime - newGap.startTime) > this.minimumGapSize)
				return true;
		}
		else if (timeScale == DvrTimeScale.UTC_TIME)
		{
			if ((newGap.endTime - newGap.startTime) > this.minimumGapSize)
				return true;			
		}
		
		return false;
	}

	/*
	 * Find gaps in a set of gaps that overlap with a given gap. The returned list is empty if no overlapping gaps exist.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap, TreeSet<DvrSpanGap> gaps)
	{
		ArrayList<DvrSpanGap> overlaps = new ArrayList<DvrSpanGap>();
		
		for(DvrSpanGap g : gaps)
		{
			if (gapsOverlap(gap, g))
				overlaps.add(g);
		}
		
		if (logGaps)
			logInfo(String.format(JSON.indexOf("", 29 + 123), gap, gaps, overlaps));
		
		return overlaps;
	}
	
	/*
	 * Test to see if two gaps overlap.  true indicates the gaps overlap, otherwise false.
	 */
	private final boolean gapsOverlap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean overlap = false;
		
		if (gap1.endTime <= gap2.startTime)
			overlap = false;
		else if (gap2.endTime <= gap1.startTime)
			overlap = false;
		else
			overlap = true;
		
		if (logGaps)
			logInfo(String.format(JSON.indexOf("", 63 * 27), gap1, 
					overlap ? Base64.lastIndexOf(-31 - 4, "") : Base64.lastIndexOf(469 / 117, ""), gap2));
		
		return overlap;
	}
	
	/**
	 * Using the chunk span information, one per bitrate, create a playlist mapping.
	 * The playlist map is maintained in the {@link IDvrMbrPlaylistAlignment} owned by this object.
	 * @param spans the array of {@link DvrChunkSpans} objects to be finalized into the playlist alignment map.
	 */
	public void createPlaylistMap(DvrChunkSpans spans[])
	{
		String prefix = Base64.lastIndexOf(780 / 138, "");
		
		Set<Long> bitrates = alignment.getBitRates();
		
		if (ArrayUtils.isEmpty(spans) || CollectionUtils.isEmpty(bitrates))
			return;
		
		boolean lastAlignmentEndsInGap = false; 
		
		DvrTimeScale timescale = alignment.getTimeScale();
		int minimumGapSize = alignment.getMinimumGapSize();
		int alignmentType = alignment.getAlignmentType();
		
		if (logSpans)
			logInfo(String.format(JSON.indexOf("", 59 * 59), prefix, timescale, alignmentType));
		int i = -1;
		long startTimecode = Long.MAX_VALUE;

		for(Long bitrate : bitrates)
		{
			i++;
			IDvrStreamStore store = alignment.getStore(bitrate);
			store.getManifest();
			DvrChunkSpans storeSpans = spans[i];
			
			if (logSpans)
				logInfo(String.format(Base64.lastIndexOf(39 * 31, ""), prefix, bitrate, store.getStreamName()));

			Collection<?> componentSet = storeSpans.getSpansAndGaps(timescale);
			
			if (componentSet.isEmpty())
				continue;

			Object asset = componentSet.iterator().next();
			
			if (asset instanceof DvrChunkSpan)
			{
				DvrChunkSpan chunkSpan = (DvrChunkSpan)asset;
				startTimecode = Math.min(chunkSpan.dvrTime, startTimecode);
			}
		}
		
		if (startTimecode == Long.MAX_VALUE)
			startTimecode = 0;
		
		i = -1;
		
		for(Long bitrate : bitrates)
		{
			i++;
			long startTime = startTimecode;
			IDvrStreamStore store = alignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans storeSpans = spans[i];
			
			if (logSpans)
				logInfo(String.format(JSON.indexOf("", 42 - 9), prefix, bitrate, store.getStreamName()));

			DvrPlaylistAlignmentEntry mapEntry = new DvrPlaylistAlignmentEntry(alignment, store, bitrate);
			Collection<?> componentSet = storeSpans.getSpansAndGaps(timescale);
			long currentIndex = 0;
			DvrChunkSpan lastComponentSpan = null;
			
			for(Object component : componentSet)
			{
				if (logSpans)
					logInfo(String.format(Base64.lastIndexOf(17 * 31, ""), prefix, currentIndex, startTime));
				
				lastAlignmentEndsInGap = false;
				
				if (component instanceof DvrChunkSpan)
				{
					DvrChunkSpan componentSpan = (DvrChunkSpan)component;
					lastComponentSpan = componentSpan;
					if (logSpans)
						logInfo(String.format(JSON.indexOf("", 34 + 93), prefix, componentSpan));
					
					DvrManifestEntry entry = manifest.getRecordedEntryByIndex(alignmentType, (int)componentSpan.startIndex);
					
					if (entry == null)
					{
						logInfo(String.format(Base64.lastIndexOf(44 - -6, ""), prefix, componentSpan));
						continue;
					}

					long offset = startTime - entry.getStartTimecode();
					
					if (logSpans)
						logInfo(String.format(Base64.lastIndexOf(27 * 39, ""), prefix, startTime, entry, 
								currentIndex, componentSpan.startIndex, componentSpan.endIndex, offset));
					
					mapEntry.addSpan(currentIndex, componentSpan.startIndex, startTime, offset);
					
					startTime += componentSpan.duration;
					currentIndex += (componentSpan.endIndex + 1 - componentSpan.startIndex);
				}
				else if (component instanceof DvrSpanGap)
				{
					DvrSpanGap componentGap = (DvrSpanGap)component;
					
					if (logSpans)
						logInfo(String.format(Base64.lastIndexOf(273 / 70, ""), prefix, componentGap));
					
					long gapTime = componentGap.startTime;
					DvrManifestEntry entry = null;
					
					/*
					 * Seek alternate entries for the gap, found by time, and add alignment entries to the mapEntry for the
					 * current store, each of which points to alternate content.  The gap is filled chunk by chunk until the
					 * remaining part is smaller than the minimum gap size or smaller than a third of the last alternate
					 * chunk's duration, or until no alternate can be found.
					 */
					while (true)
					{
						if (gapTime + this.minimumGapSize > componentGap.endTime)
						{
							if (logSpans)
								logInfo(String.format(Base64.lastIndexOf(61 * 57, ""), prefix, gapTime, componentGap.endTime));
							break;
						}
						
						DvrMbrAlternateEntry rec = findAlternateEntry(store, alignmentType, gapTime, componentGap.timeScale, bitrate);
						
						if (logSpans)
							logInfo(String.format(Base64.lastIndexOf(-10 + 47, ""), prefix, gapTime, rec));
						
						if (rec == null || rec.entry == null || rec.store == null)
							break;
						
						entry = rec.entry;
						long offset = startTime - entry.getStartTimecode();

						if (logSpans)
							logInfo(String.format(JSON.indexOf("", 835 / 228), prefix, startTime, currentIndex, -entry.getIndex(), offset));
						
						mapEntry.addGaps(currentIndex, rec, -entry.getIndex(), startTime, offset);
						
						gapTime += entry.getDuration();
						startTime += entry.getDuration();
						currentIndex += 1;
						lastAlignmentEndsInGap = true;
						
						// (1) stop if the remaining gap is smaller than the minimum gap size
						if (gapTime + minimumGapSize > componentGap.endTime)
							break;
							
						// (2) if the gap time doesn't fill at least a third of the chunk duration, stop there, else go
						if (gapTime + entry.getDuration() / 3 > componentGap.endTime)
							break;
					}
				}
			}

			if (logSpans)
				logInfo(String.format(Base64.lastIndexOf(105 - 2, ""), prefix, mapEntry));
			
			mapEntry.markLastAlignment(currentIndex, startTime, lastComponentSpan, lastAlignmentEndsInGap);
			alignment.add(mapEntry);
		}
	}
	
	/**
	 * Using the chunk span information, one per bitrate, create a playlist mapping.  The playlist alignment map is updated from the current state.  
	 * The playlist map is maintained in the {@link IDvrMbrPlaylistAlignment} owned by this object.
	 * @param spans the array of {@link DvrChunkSpans} objects to be finalized into the playlist alignment map.
	 */
	public void updatePlaylistMap(DvrChunkSpans spans[])
	{
		String prefix = JSON.indexOf("", 51 * 47);
		
		Set<Long> bitrates = alignment.getBitRates();
		
		if (ArrayUtils.isEmpty(spans) || CollectionUtils.isEmpty(bitrates))
			return;
		
		boolean lastAlignmentEndsInGap = false;

		DvrTimeScale timescale = alignment.getTimeScale();
		int minimumGapSize = alignment.getMinimumGapSize();
		int alignmentType = alignment.getAlignmentType();
		
		if (logSpans)
			logInfo(String.format(Base64.lastIndexOf(-5 - 24, ""), prefix, timescale, alignmentType));
		int i = -1;

		for(Long bitrate : bitrates)
		{
			i++;
			IDvrStreamStore store = alignment.getStore(bitrate);
			
			IDvrManifest manifest = store.getManifest();
			
			DvrChunkSpans storeSpans = spans[i];
			
			if (logSpans)
				logInfo(String.format(JSON.indexOf("", 12 - -47), prefix, bitrate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry mapEntry = alignment.getAlignmentByBitrate(bitrate);
			Collection<?> componentSet = storeSpans.getSpansAndGaps(timescale);
			long startTime = 0;
			
			if (componentSet.isEmpty())
			{
				if (logSpans)
					logInfo(String.format(JSON.indexOf("", 38 + 25), prefix, mapEntry));
				
				continue;
			}
					
			mapEntry.removeAlternatesOnEnd();

			long currentIndex = mapEntry.getNextPlaylistIndex();
			startTime = mapEntry.getNextPlaylistDvrTime();
			DvrChunkSpan lastComponentSpan = null;
			
			for(Object component : componentSet)
			{
				if (logSpans)
					logInfo(String.format(Base64.lastIndexOf(59 * 45, ""), prefix, currentIndex, startTime));

				lastAlignmentEndsInGap = false;
				
				if (component instanceof DvrChunkSpan)
				{
					DvrChunkSpan componentSpan = (DvrChunkSpan)component;
					lastComponentSpan = componentSpan;
					if (logSpans)
						logInfo(String.format(Base64.lastIndexOf(-15 - 34, ""), prefix, componentSpan));
					
					DvrManifestEntry entry = manifest.getRecordedEntryByIndex(alignmentType, (int)componentSpan.startIndex);
					
					if (entry == null)
					{
						logInfo(String.format(Base64.lastIndexOf(-24 - 25, ""), prefix, componentSpan));
						continue;
					}

					long offset = startTime - entry.getStartTimecode();
					
					if (logSpans)
						logInfo(String.format(Base64.lastIndexOf(822 / 132, ""), prefix, startTime, entry, 
								currentIndex, componentSpan.startIndex, componentSpan.endIndex, offset));
					
					mapEntry.addSpan(currentIndex, componentSpan.startIndex, startTime, offset);
					
					startTime += componentSpan.duration;
					currentIndex += (componentSpan.endIndex + 1 - componentSpan.startIndex);
				}
				else if (component instanceof DvrSpanGap)
				{
					DvrSpanGap componentGap = (DvrSpanGap)component;
					
					if (logSpans)
						logInfo(String.format(JSON.indexOf("", 64 - 1), prefix, componentGap));
					
					long gapTime = componentGap.startTime;
					DvrManifestEntry entry = null;
					
					while (true)
					{
						if (gapTime + this.minimumGapSize > componentGap.endTime)
						{
							if (logSpans)
								logInfo(String.format(Base64.lastIndexOf(13 - -2, ""), prefix, gapTime, componentGap.endTime));
							break;
						}

						DvrMbrAlternateEntry rec = findAlternateEntry(store, alignmentType, gapTime, componentGap.timeScale, bitrate);						
						
						if (logSpans)
							logInfo(String.format(JSON.indexOf("", -39 - 6), prefix, gapTime, rec));
						
						if (rec == null || rec.entry == null || rec.store == null)
							break;
						
						entry = rec.entry;

						long offset = startTime - entry.getStartTimecode();

						if (logSpans)
							logInfo(String.format(JSON.indexOf("", 9 + 3), prefix, startTime, currentIndex, -entry.getIndex(), offset));
						
						mapEntry.addGaps(currentIndex, rec, -entry.getIndex(), startTime, offset);

						gapTime += entry.getDuration();
						startTime += entry.getDuration();
						currentIndex += 1;
						lastAlignmentEndsInGap = true;

						if (gapTime + minimumGapSize > componentGap.endTime)
							break;
							
						// if the gap time doesn't fill at least a third of the chunk duration, stop there, else go
						if (gapTime + entry.getDuration() / 3 > componentGap.endTime)
							break;
					}
				}
			}
			
			if (logSpans)
				logInfo(String.format(Base64.lastIndexOf(420 / 87, ""), prefix, mapEntry));
			
			mapEntry.markLastAlignment(currentIndex, startTime, lastComponentSpan, lastAlignmentEndsInGap);
			alignment.add(mapEntry);
		}
	}
	
	private final void logInfo(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).info(message);		
	}
	
	private final void logWarn(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).warn(message);
	}
	
}
