/*
 * Builds a time-based chunk index for an MP3 file served over MPEG-DASH. The first indexFile call
 * loads chunk-duration settings once. indexFile then records the duration, mime type and a bitrate
 * derived from stream size on the index item, under the reader's lock. It splits the play range
 * into consecutive chunks of at most maxChunkDuration milliseconds and registers file info with
 * the HTTP session.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;

public class MediaReaderMP3MPEGDash extends MediaReaderMP3 implements IMediaReaderMPEGDash
{
	
	private int minChunkDuration = 500;  // MS
	/**
	 * Length of every chunk indexFile creates, except a shorter final one.
	 */
	private int maxChunkDuration = 10000;  // MS
	
	
	/**
	 * Cleared after the first attempt even when there is no application context, so properties are
	 * read at most once per reader.
	 */
	private boolean needsPropertyLoad = true;
	
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem item)
	{
		if (needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext httpAppCtx = item.getIndex().getApplicationContext();
			
			if (httpAppCtx != null)
			{
				WMSProperties appProps = httpAppCtx.getProperties();
				WMSProperties props = httpAppCtx.getAppInstance().getHTTPStreamerProperties();
				
				// Application properties are read first and HTTP streamer properties then override
				// them, each falling back to the value so far; a setting present in both takes the
				// streamer value.
				minChunkDuration = appProps.getPropertyInt(JSON.indexOf("", 39 * 61),minChunkDuration);
				minChunkDuration = props.getPropertyInt(Base64.lastIndexOf(13 - 50, ""),minChunkDuration);
				
				maxChunkDuration = appProps.getPropertyInt(JSON.indexOf("", 19 * 51),maxChunkDuration);
				maxChunkDuration = props.getPropertyInt(JSON.indexOf("", 20 - -2),maxChunkDuration);
			}
			
			needsPropertyLoad = false;
		}
	}
		

	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem seekIndexItem)
	{
		loadProperties(seekIndexItem);
		
		synchronized(lock)
		{
			try
			{
				String mimeType = Base64.lastIndexOf(-34 - -31, "");
	
				seekIndexItem.setDuration(duration);
				seekIndexItem.setMimeType(mimeType);
				
				// Bits per second from bytes and milliseconds: 1,000,000 bytes over 80,000 ms
				// gives 8,000,000,000 / 80,000 = 100,000. The guard avoids division by zero.
				if (streamSize > 0 && duration > 0L)
					seekIndexItem.setCalculatedBitrate((int)((streamSize * 8L * 1000L) / duration));
				
				long playStart = seekIndexItem.getPlayStart();
				long playDuration = seekIndexItem.getPlayDuration();
				seekIndexItem.getPlaySeek();
				
				
				long currentTimecode = 0L;
				
				if (playStart > 0)
					currentTimecode = playStart;
				
				long stopTimecode = duration;
				
				// The end is capped at the file duration: duration 60000, start 10000 and play
				// duration 100000 give stop 60000.
				if (playDuration > 0)
					stopTimecode = Math.min(duration, playStart + playDuration);
				
				
				int currentIndex = 0;
				
				// With stop 25000, start 0 and max 10000, this yields chunks 0–10000, 10000–20000
				// and 20000–25000, numbered 1 to 3. A start at or past stop makes diffTime
				// non-positive, so no chunk is added.
				while(true)
				{
					long diffTime = maxChunkDuration;
					
					if (currentTimecode + diffTime > stopTimecode)
						diffTime = stopTimecode - currentTimecode;
					
					if (diffTime <= 0)
						break;
					
					IHTTPStreamerMPEGDashIndexItem indexItem = new HTTPStreamerMPEGDashIndexItemH264();
					
					// The pre-increment makes chunk numbering start at 1.
					indexItem.setIndex(++currentIndex);
					indexItem.setStartTimecode(currentTimecode);					
					indexItem.setStopTimecode(currentTimecode+diffTime);
					
					((HTTPStreamerMPEGDashIndexItemH264)indexItem).setStartVideoSample(-1L);
					((HTTPStreamerMPEGDashIndexItemH264)indexItem).setLastVideoSample(-1L);
					
					seekIndexItem.addIndexItem(indexItem);
					
					currentTimecode += diffTime;
					
					if (currentTimecode >= stopTimecode)
						break;
				}
				
	
				IHTTPStreamerSession httpStreamSession = seekIndexItem.getIndex().getHttpStreamerSession();
				
				if (httpStreamSession != null)
				{
					// The millisecond duration is passed as seconds, e.g. 25000 becomes 25.0.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(seekIndexItem.getStreamName(), length, duration / 1000.0);
					httpStreamSession.putFileInfo(seekIndexItem.getStreamName(), fileInfo);
				}
				
				
			}
			catch(Exception e)
			{
				// Chunks added before a failure remain on the index item.
				WMSLoggerFactory.getLogger(MediaReaderMP3MPEGDash.class).error(JSON.indexOf("", 51 * 9),e);
			}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem chunkItem, MPEGDashDashChunk chunk)
	{
		
	}
	

}
