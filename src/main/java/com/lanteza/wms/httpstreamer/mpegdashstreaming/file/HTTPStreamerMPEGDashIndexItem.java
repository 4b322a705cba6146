/*
 * Describes one DASH representation built from a file, holding its dimensions, bitrates,
 * timescales, codec and encryption info, and serves init and media chunks for it from an ordered
 * list of segment index items. open() resolves the stream name, obtains a media reader from
 * MediaReaderFactory and keeps it only if it implements IMediaReaderMPEGDash. indexFile() then
 * fills this object through that reader, and each chunk getter passes this object plus one chosen
 * index item to the reader's fillChunk. Before filling, every getter refreshes the segment's
 * encryption info through MPEGDashUtils.getCencInfo. The reader reference is read and written only
 * under mediaReaderLock, and with no open reader the getters return null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HTTPStreamerMPEGDashIndexItem
{
	protected static final Class<HTTPStreamerMPEGDashIndexItem> CLASS = HTTPStreamerMPEGDashIndexItem.class;
	protected static final String CLASSNAME = "";
    
	protected String metaData = null;
	/**
	 * Dimensions and duration stay -1 until set; getTrimmedDuration falls back to this -1 duration
	 * when no items have been added.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1L;
	protected long bitrate = 0;
	protected long bitrateVideo = 0;
	protected long bitrateAudio = 0;
	/**
	 * Timescales are the divisors in findIndexByTimecode and must be nonzero before time lookups:
	 * with zero the division gives infinity (rounded to Long.MAX_VALUE) or NaN (rounded to 0).
	 */
	protected long timescaleVideo = 0;
	protected long timescaleAudio = 0;
	protected double frameRate = 0;
	protected int sampleRate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = Base64.lastIndexOf(33*59, "");

	/**
	 * Items are stored 0-based, but the chunk getters take 1-based indices, so index n reads
	 * items.get(n-1).
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	protected HTTPStreamerMPEGDashIndex index = null;    
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
    protected String vodTranscodeNGRP = null;
    protected String audioLang = null;
    protected CencInfo encInfo = null;


	/**
	 * Null until open() succeeds, after close(), or when the factory returned a reader of another
	 * type; guarded by mediaReaderLock.
	 */
	protected IMediaReaderMPEGDash mediaReader = null;
	protected Object mediaReaderLock = new Object();

	public HTTPStreamerMPEGDashIndexItem(HTTPStreamerMPEGDashIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerMPEGDashIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Returns the 0-based position of the appended item; the list accepts duplicates.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size()-1;
	}

	public int getItemCount()
	{		
		return items.size();
	}
	
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int idx)
	{
		// Only the upper bound is checked, so callers must pass a non-negative idx; one at or past
		// the end yields null.
		if (idx < items.size())
			return items.get(idx);
		return null;
	}
	
	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public long getTrimmedDuration()
	{
		// Span from the first item's start to the last item's stop; e.g. start 2000 and stop 62000
		// give 60000.
		if(this.items.size() > 0)
		{
			IHTTPStreamerMPEGDashIndexItem startItem = this.items.get(0);
			IHTTPStreamerMPEGDashIndexItem endItem = this.items.get(items.size()-1);
			
			return endItem.getStopTimecode()-startItem.getStartTimecode();
		}
		
		return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return this.codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return this.codecInfoAudio;
	}
	
    public void setEncInfo(CencInfo encInfo)
    {
        this.encInfo = encInfo;
    }

    public CencInfo getEncInfo()
    {
        return this.encInfo;
    }

	public void indexFile(IHTTPStreamerSession httpSession, String filePath)
	{
		// Indexing is delegated to the open reader and is a no-op when none is open.
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}

	    // Asks for the file-level encryption info (segment index -1), passing the current info; an
	    // invalid or null result leaves encInfo unchanged.
	    CencInfo newEncInfo = MPEGDashUtils.getCencInfo(index.appInstance, filePath, httpSession, index, -1, this.encInfo);
	    if (newEncInfo != null && newEncInfo.isValid())
	    {
	        this.encInfo = newEncInfo;
	        String streamName = index.appInstance.getApplication().getName()+""+index.appInstance.getName()+""+filePath;
	        WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(Base64.lastIndexOf(26+46, "")+streamName+JSON.indexOf("", 59-(-29))+this.encInfo.getKID()); 
	    }
	}

	public void close()
	{
		try
		{
			synchronized (mediaReaderLock)
			{
				// If the reader's close throws, the exception skips the assignment below, so the
				// reference stays set and the error is only logged.
				if (mediaReader != null)
					mediaReader.close();

				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.indexOf("", 49-41), e);
		}
	}

	public void open()
	{
		// Java monitors are reentrant, so calling close() while holding mediaReaderLock does not
		// deadlock.
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				close();

			mediaReader = null;
		}

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String streamExt = JSON.indexOf("", 7-3);
			
			String streamNameWithParams = streamName;
			
			// With alias resolution on, the application instance maps the name using the session;
			// a null result skips opening and leaves mediaReader null.
			if(resolvePlayAlias)
			{
				streamNameWithParams = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameWithParams, index.getHttpStreamerSession());
			}

			if (streamNameWithParams != null)
			{
				// Splits the name into result[0], the stream name, and result[1], the reader name,
				// given the default extension.
				String[] result = ModuleUtils.decodeStreamExtension(streamNameWithParams, streamExt);
				String streamNameNoParams = result[0];
				String mediaReaderName = result[1];

				boolean hasClientID = streamNameNoParams.indexOf(Base64.lastIndexOf(104+77, "")) >= 0;
				int paramsIdx = streamNameNoParams.indexOf(""); 
				if(!hasClientID && paramsIdx >= 0)
					streamNameNoParams = streamNameNoParams.substring(0, paramsIdx);
				
				// A fixed suffix is appended to the reader name before the factory lookup.
				mediaReaderName += Base64.lastIndexOf(3*15, "");

				// The reader is looked up among the virtual host's configured media readers; a
				// null result leaves mediaReader null.
				IMediaReader mr = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), mediaReaderName);
				if (mr != null)
				{
					String streamStoreDir = appInstance.getStreamStoragePath();
					// The reader is initialised and then opened, both against the application's
					// stream storage directory.
					mr.init(appInstance, index.getStream(), mediaReaderName, streamStoreDir, streamNameNoParams);
					mr.open(streamStoreDir, streamNameNoParams);

					// Only IMediaReaderMPEGDash readers can fill chunks; any other reader is
					// closed at once so it is not left open.
					if (mr instanceof IMediaReaderMPEGDash)
					{
						// The reader is published under the lock only after opening, so chunk
						// getters never see one that is not yet open.
						synchronized (mediaReaderLock)
						{
							mediaReader = (IMediaReaderMPEGDash) mr;
						}
					}
					else
					{
						mr.close();
						WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.indexOf("", 53 - 42) + index.getStreamExt() + ""+ streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged, not rethrown; callers see them as chunk getters returning null.
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.lastIndexOf(47*3, ""), e);
		}
	}
	
    /**
     * Cursors where the next circular search starts, one for video (track types 0 and 1) and one
     * for audio; getMediaChunkByTime and getVideoChunkByTime share the video cursor.
     */
    protected int nextVideoTimecodeIndex = 0;
    protected int nextAudioTimecodeIndex = 0;

    // Searches the items circularly, starting where the last search for this track stopped,
    // for the item whose start timecode (in milliseconds) matches; returns its index or -1.
    private final long findIndexByTimecode(int trackType,  long timecode)
    {
    	long itemIndex = -1;
    	long reqTimecode = 0;
    	int curIdx = 0;
    	
    	// Converts the timecode from timescale units to milliseconds, e.g. 180000 at timescale
    	// 90000 gives round(180000*1000/90000) = 2000.
    	if(trackType == 1 || trackType == 0)
    	{
    		curIdx = nextVideoTimecodeIndex;
    		reqTimecode = Math.round(timecode*1000.0/timescaleVideo); 
    	}
    	else
    	{
    		curIdx = nextAudioTimecodeIndex;
    		reqTimecode = Math.round(timecode*1000.0/timescaleAudio);
    	}
    	
    	// Each item is visited at most once, starting at the cursor and wrapping, e.g. cursor 3 of
    	// 5 checks 3,4,0,1,2. The cursor moves past a match, so in-order requests match on the
    	// first check; an empty list returns -1.
    	int its = items.size();
    	for(int n = 0; n < its; n++)
    	{
    		IHTTPStreamerMPEGDashIndexItem item = items.get(curIdx);
    		long timecodeItem = item.getStartTimecode();
    		curIdx++;
    		if (curIdx == its)
    			curIdx = 0;
    		
    		if (timecodeItem == reqTimecode)
    		{
    			// Returns the item's own getIndex() value, not its list position; callers treat it
    			// as a 1-based position.
    			itemIndex = item.getIndex();
    			break;
    		}
    	}
    	
    	// The cursor is saved even on a miss, in which case a full loop brings it back to where it
    	// started.
    	if(trackType == 1 || trackType == 0)
    		nextVideoTimecodeIndex = curIdx;
    	else
    		nextAudioTimecodeIndex = curIdx;
    	
    	return itemIndex;
    }
    
    /**
     * The parameter index shadows the field, which is why the field is reached as this.index.
     */
    private final void updateEncInfo(IHTTPStreamerSession httpSession, String filePath, IHTTPStreamerMPEGDashIndexItem indexItem, long index)
    {
        byte[] encKeyBytes = null;
        if (this.encInfo != null && this.encInfo.isValid())
            encKeyBytes = this.encInfo.getEncKeyBytes().clone();

        CencInfo newEncInfo = MPEGDashUtils.getCencInfo(this.index.appInstance, filePath, httpSession, this.index, index, this.encInfo);
        if (newEncInfo == null || !newEncInfo.isValid())
            return;
        
        // Any valid result is attached to the segment's item, even when the key has not changed.
        indexItem.setEncInfo(newEncInfo);

        // The stored info is replaced and logged only when the key bytes differ; with no valid
        // previous info the snapshot is null, so any non-null new key counts as changed.
        if (!Arrays.equals(newEncInfo.getEncKeyBytes(), encKeyBytes))
        {
            this.encInfo = newEncInfo;
            String streamName = this.index.appInstance.getApplication().getName()+""+this.index.appInstance.getName()+""+filePath;
            WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(JSON.indexOf("", -57-(-9))+streamName+JSON.indexOf("", 1264/203)+index+JSON.indexOf("", 64+126)+this.encInfo.getKID()); 
        }
    }

	public MPEGDashDashChunk getMediaInit(IHTTPStreamerSession httpSession, String filePath, int count)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			// An empty item list makes get(0) throw; the exception is logged and null is returned.
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(0);

			// Chunk type 0 with index -1 requests the combined init segment; the first item serves
			// for the encryption lookup and the fill.
			chunk = new MPEGDashDashChunk(0, -1);
			// Encryption info is refreshed before the reader check, so it can change even when
			// null is returned.
			this.updateEncInfo(httpSession, filePath, indexItem, -1);

			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.lastIndexOf(121 - 47, ""), e);
		}
		return chunk;
	}

	public MPEGDashDashChunk getMediaChunk(IHTTPStreamerSession httpSession, String filePath, int count, long index)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			// Valid indices run 1..items.size(); with 10 items, index 10 reads items.get(9) while
			// 0 or 11 return null.
			if (index > items.size() || index < 1)
				return null;			

			IHTTPStreamerMPEGDashIndexItem item = items.get((int) (index-1));

			chunk = new MPEGDashDashChunk(0, index);
			this.updateEncInfo(httpSession, filePath, item, index);

			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.indexOf("", 666/144), e);
		}
		return chunk;
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(IHTTPStreamerSession httpSession, String filePath, int count, long time)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			// Time lookups for combined media use track type 0, which shares the video cursor and
			// video timescale.
			long itemIndex = findIndexByTimecode(0, time);

			// A miss returns -1 and fails the lower bound check, so null is returned.
			if (itemIndex > items.size() || itemIndex < 1)
				return null;

			IHTTPStreamerMPEGDashIndexItem item = items.get((int) (itemIndex-1));

			chunk = new MPEGDashDashChunk(0, itemIndex);
			this.updateEncInfo(httpSession, filePath, item, itemIndex);

			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.indexOf("", 41-59), e);
		}
		return chunk;
	}

	public MPEGDashDashChunk getVideoInit(IHTTPStreamerSession httpSession, String filePath, int count)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(0);

			// Chunk type 1 with index -1 requests the video init segment, built from the first
			// item.
			chunk = new MPEGDashDashChunk(1, -1);
            this.updateEncInfo(httpSession, filePath, indexItem, -1);

			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.lastIndexOf(55*37, ""), e);
		}
		return chunk;
	}

	public MPEGDashDashChunk getVideoChunk(IHTTPStreamerSession httpSession, String filePath, int count, long index)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			// Same 1-based range check as getMediaChunk, but the chunk is created with type 1 for
			// video.
			if (index > items.size() || index < 1)
				return null;			

			IHTTPStreamerMPEGDashIndexItem item = items.get((int) (index-1));

			chunk = new MPEGDashDashChunk(1, index);
            this.updateEncInfo(httpSession, filePath, item, index);

			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.lastIndexOf(-48-(-24), ""), e);
		}
		return chunk;
	}

	public MPEGDashDashChunk getVideoChunkByTime(IHTTPStreamerSession httpSession, String filePath, int count, long time)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			// Converts with the video timescale and advances the video cursor.
			long itemIndex = findIndexByTimecode(1, time);

			if (itemIndex > items.size() || itemIndex < 1)
				return null;			

			IHTTPStreamerMPEGDashIndexItem item = items.get((int) (itemIndex-1));

			chunk = new MPEGDashDashChunk(1, itemIndex);
            this.updateEncInfo(httpSession, filePath, item, itemIndex);

			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.lastIndexOf(27-(-53), ""), e);
		}
		return chunk;
	}
	
	public MPEGDashDashChunk getAudioInit(IHTTPStreamerSession httpSession, String filePath, int count)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(0);

			// Chunk type 2 with index -1 requests the audio init segment, built from the first
			// item.
			chunk = new MPEGDashDashChunk(2, -1);
            this.updateEncInfo(httpSession, filePath, indexItem, -1);

			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.indexOf("", 1133/203), e);
		}
		return chunk;
	}

	public MPEGDashDashChunk getAudioChunk(IHTTPStreamerSession httpSession, String filePath, int count, long index)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			if (index > items.size() || index < 1)
				return null;			

			IHTTPStreamerMPEGDashIndexItem item = items.get((int) (index-1));

			// Chunk type 2 marks an audio segment; the index stays 1-based as in the other
			// getters.
			chunk = new MPEGDashDashChunk(2, index);
            this.updateEncInfo(httpSession, filePath, item, index);

			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.indexOf("", 23-36), e);
		}
		return chunk;
	}
	
	public MPEGDashDashChunk getAudioChunkByTime(IHTTPStreamerSession httpSession, String filePath, int count, long time)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			// Any track type other than 0 or 1 uses the audio timescale and cursor, so audio
			// lookups do not disturb the video cursor.
			long itemIndex = findIndexByTimecode(2, time);

			if (itemIndex > items.size() || itemIndex < 1)
				return null;			

			// The cast happens before the subtraction; the range check keeps itemIndex within int,
			// so the result matches the other getters.
			IHTTPStreamerMPEGDashIndexItem item = items.get((int)itemIndex-1);

			chunk = new MPEGDashDashChunk(2, itemIndex);
            this.updateEncInfo(httpSession, filePath, item, itemIndex);

			synchronized (mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, item, chunk);
				else
					chunk = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.lastIndexOf(171/38, ""), e);
		}
		return chunk;
	}
			
	// getters/setters
	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}
	
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return this.resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		// Read by open() to decide whether the stream name goes through alias resolution before
		// the reader is looked up.
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}
	
	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescale)
	{
		// Sets the divisor findIndexByTimecode uses for audio; set it before any time-based audio
		// request.
		this.timescaleAudio = timescale;
	}

	public long getTimescaleVideo()
	{
		return timescaleVideo;
	}

	public void setTimescaleVideo(long timescale)
	{
		// Sets the divisor findIndexByTimecode uses for track types 0 and 1.
		this.timescaleVideo = timescale;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return this.timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		// Replaces the request object wholesale; the field starts as a new TimedTextRequest, so it
		// is not null unless null is passed here.
		this.timedTextRequest = timedTextRequest;
	}

	public String getVODTranscodeNGRP()
	{
		return this.vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public String getAudioLang()
	{
		return this.audioLang;
	}

	public void setAudioLang(String audioLang)
	{
		this.audioLang = audioLang;
	}
	
}
