package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigAudio;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One track of an MP4 file being written: its sample descriptions and sample tables. Track types:
 * 0 video, 1 audio, 2 data. Samples written back to back in the file form one chunk; a sample
 * that does not follow the last one of its track, or that has another sample description, starts
 * a new chunk. A sample's duration is the gap to the next sample's timecode; the last one takes
 * the timecode set with setLastSTTSAdded, else the duration before it.
 */
public class QTWriterContextTrack
{
	private QTWriterContext context = null;
	private int trackType = -1;
	private int sampleType = -1;
	private long timescale = 1000;
	private int width = 0;
	private int height = 0;

	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
	private int codecConfigIndex = 0;

	private QTWriterContextTrackSTTS stts = new QTWriterContextTrackSTTS(this);
	private QTWriterContextTrackCTTS ctts = new QTWriterContextTrackCTTS(this);
	private QTWriterContextTrackSTSC stsc = new QTWriterContextTrackSTSC(this);
	private QTWriterContextTrackSTSZ stsz = new QTWriterContextTrackSTSZ(this);
	private QTWriterContextTrackSTCO stco = new QTWriterContextTrackSTCO(this);
	private QTWriterContextTrackSTSS stss = new QTWriterContextTrackSTSS(this);

	private long sampleCount = 0;
	private long durationSum = 0;
	private long lastTimecode = 0;
	private long lastDuration = 0;
	private long lastSTTSAdded = -1;

	private long chunkCount = 0;
	private long chunkSampleCount = 0;
	private int chunkSampleDesc = 0;
	private long nextChunkOffset = -1;
	private long lastRowSamplesPerChunk = -1;
	private int lastRowSampleDesc = -1;

	private long appendSampleCount = 0;
	private long appendDuration = 0;
	private long appendChunkCount = 0;
	private QTWriterTmpItem trakAtomTmpItem = null;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
	}

	public MediaWriterStatus addPacket(RandomAccessFile fd, byte[] data, int offset, int len, boolean isKeyFrame, long timecode)
	{
		return addPacket(fd, data, offset, len, isKeyFrame, timecode, 0);
	}

	public MediaWriterStatus addPacket(RandomAccessFile fd, byte[] data, int offset, int len, boolean isKeyFrame, long timecode, long compositionOffset)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		try
		{
			long fileOffset = fd.getFilePointer();
			fd.write(data, offset, len);

			int sampleDesc = codecConfigIndex+1;
			if (chunkSampleCount == 0 || fileOffset != nextChunkOffset || sampleDesc != chunkSampleDesc)
			{
				closeChunk();
				stco.addChunkOffset(fileOffset);
				chunkSampleDesc = sampleDesc;
			}
			chunkSampleCount++;
			nextChunkOffset = fileOffset+len;

			if (sampleCount > 0)
			{
				// a timecode behind the last one gives a zero duration and the timeline goes on from the last
				long duration = timecode-lastTimecode;
				if (duration < 0)
					duration = 0;
				else
					lastTimecode = timecode;
				addDuration(duration);
			}
			else
				lastTimecode = timecode;

			sampleCount++;
			stsz.addSize(len);
			ctts.addOffset(compositionOffset);
			if (isKeyFrame)
				stss.addSyncSample(appendSampleCount+sampleCount);
		}
		catch (Exception e)
		{
			status.setSuccess(false);
			status.setException(e);
		}
		return status;
	}

	private void addDuration(long duration)
	{
		stts.addDuration(duration);
		durationSum += duration;
		lastDuration = duration;
	}

	private void closeChunk()
	{
		if (chunkSampleCount == 0)
			return;

		chunkCount++;
		if (chunkSampleCount != lastRowSamplesPerChunk || chunkSampleDesc != lastRowSampleDesc)
		{
			stsc.addChunk(appendChunkCount+chunkCount, chunkSampleCount, chunkSampleDesc);
			lastRowSamplesPerChunk = chunkSampleCount;
			lastRowSampleDesc = chunkSampleDesc;
		}
		chunkSampleCount = 0;
	}

	/** Ends the tables: the last sample's duration, the pending stts and ctts runs and the open chunk. */
	public void flush()
	{
		if (sampleCount == 0)
			return;

		addDuration(lastSTTSAdded >= lastTimecode ? lastSTTSAdded-lastTimecode : lastDuration);
		stts.flush();
		ctts.flush();
		closeChunk();
	}

	public void setLastSTTSAdded(long timecode)
	{
		this.lastSTTSAdded = timecode;
	}

	public long millisToTimecode(long millis)
	{
		return millis*timescale/1000;
	}

	/** Duration in the track's timescale. */
	public long getDuration()
	{
		return appendDuration+durationSum;
	}

	public long getDuration(long timescale)
	{
		return getDuration()*timescale/this.timescale;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount+sampleCount;
	}

	/** An AMF0 data message that ties a timecode (milliseconds) of the track to the wall clock. */
	public byte[] getOnTimeCoordInfoPacket(long timecode)
	{
		AMFDataObj info = new AMFDataObj();
		info.put("timecode", (double)timecode);
		info.put("date", new Date(context.getCreateTimeMillis()+timecode));
		AMFDataList list = new AMFDataList();
		list.add("onTimeCoordInfo");
		list.add(info);
		return list.serialize();
	}

	/**
	 * Adds a sample description. A current one (from the stream) is taken as the description of the
	 * samples that follow, and an equal one already there is used again instead of adding it.
	 */
	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig, boolean isCurrent)
	{
		int index = isCurrent ? codecConfigs.indexOf(codecConfig) : -1;
		if (index < 0)
		{
			codecConfigs.add(codecConfig);
			index = codecConfigs.size()-1;
		}
		if (!isCurrent)
			return;

		codecConfigIndex = index;
		if (codecConfig instanceof QTWriterTrackCodecConfigAudio)
		{
			int rate = ((QTWriterTrackCodecConfigAudio)codecConfig).getAudioSampleRate();
			if (rate > 0 && getTotalSampleCount() == 0)
				timescale = rate;
		}
		else if (codecConfig instanceof QTWriterTrackCodecConfigVideo)
		{
			QTWriterTrackCodecConfigVideo video = (QTWriterTrackCodecConfigVideo)codecConfig;
			if (video.getVideoWidth() > 0 && video.getVideoHeight() > 0)
			{
				width = video.getVideoWidth();
				height = video.getVideoHeight();
			}
		}
	}

	/** The number of sample description entries: one a data type for data descriptions. */
	public int getCodecConfigCount()
	{
		int count = 0;
		for (QTWriterTrackCodecConfig codecConfig : codecConfigs)
		{
			if (codecConfig instanceof QTWriterTrackCodecConfigData && !codecConfig.isPreFormatted())
				count += ((QTWriterTrackCodecConfigData)codecConfig).getDataTypes().size();
			else
				count++;
		}
		return count;
	}

	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	public void setCodecConfigs(List<QTWriterTrackCodecConfig> codecConfigs)
	{
		this.codecConfigs = codecConfigs;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == 0;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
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

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}
}
