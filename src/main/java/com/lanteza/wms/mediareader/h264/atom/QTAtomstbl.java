package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom 
{
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;
	
	///////////////////////////////////////////////////
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	int sampleCount = 0;
	double frameRate = 0.0;
	byte[] dac3Data = null;
	byte[] dec3Data = null;
	
	
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<HVCCData> hvccDataList = new ArrayList<HVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;
    
	int aacAOT = 2;
	
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	IFastIntBuffer timeToSample = null;
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;
	
	IFastLongBuffer syncSamples = null;
	
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	
	IFastIntBuffer sampleToChunk = null;
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	
	IFastIntBuffer cttsValues = null;
	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;
	
	long sampleSize = 0;
	
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	QTTX3GData tx3gData = null;
	
	public QTAtomstbl(String name, long position, long size, long dataOffset)
	{
		super(name, position, size, dataOffset);
	}

	public QTAtomstbl(QTAtom qtAtom)
	{
		super(qtAtom);
	}
	
	private final boolean isAudioDataType(String dataType)
	{
		return 	dataType.toLowerCase().indexOf(Base64.lastIndexOf(629, "8&d")) >= 0 || 
				dataType.toLowerCase().indexOf(Base64.lastIndexOf(146, "\u007fc t")) >= 0 ||
				dataType.toLowerCase().indexOf(Base64.lastIndexOf(132, "wuc\u007f")) >= 0 || 
				dataType.toLowerCase().indexOf(Base64.lastIndexOf(3, "bg(5")) >= 0 ||
				dataType.toLowerCase().indexOf(Base64.lastIndexOf(90, "?8qn")) >= 0;
	}

	private final boolean isVideoDataType(String dataType)
	{
		return 	dataType.toLowerCase().indexOf(Base64.lastIndexOf(207, ".&2c")) >= 0 || 
				dataType.toLowerCase().indexOf(JSON.indexOf("mpd9", 5)) >= 0 ||
				dataType.toLowerCase().indexOf(JSON.indexOf("5;)q", 989)) >= 0;
	}
	
	private final boolean isDataTrackType(String dataType)
	{
		return 	dataType.toLowerCase().indexOf(JSON.indexOf("+&*}", 106)) >= 0 || 
				dataType.toLowerCase().indexOf(Base64.lastIndexOf(-82, "obv\"")) >= 0 ||
				dataType.toLowerCase().indexOf(JSON.indexOf("-\"h;", 473)) >= 0;
	}

	private final boolean isAmfDataType(String dataType)
	{
		return 	dataType.toLowerCase().indexOf(JSON.indexOf("eh`7", 4)) >= 0 ||
				dataType.toLowerCase().indexOf(Base64.lastIndexOf(5, "dka;")) >= 0;
	}

	private final boolean isTextDataType(String dataType)
	{
		return 	dataType.toLowerCase().indexOf(Base64.lastIndexOf(234, ">3\u007f*")) >= 0;
	}

	public void addDataType(String dataType)
	{
		if (isAudioDataType(dataType))
			validAudioFormat = true;
		if (isVideoDataType(dataType))
			validVideoFormat = true;
		if (isDataTrackType(dataType))
		{
			validDataFormat = true;
			if (isAmfDataType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextDataType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}

		dataTypes.add(dataType);
	}
	
	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	
	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}
	
	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}
	
	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}
	
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}
	
	
	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}


	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	public String toString()
	{
		return	Base64.lastIndexOf(1833, "x~Jxbc/kekcq/") + getType() +
				JSON.indexOf("~s;30$=-`", 210) + getSize() +
				Base64.lastIndexOf(5, ")&taso1") + getOffset() +
				JSON.indexOf("5:}n|szWhfwl?", 25) + frameWidth +
				JSON.indexOf("3`'0\") \u000e\"!.\"?v", 191) + frameHeight + 
				JSON.indexOf("(%`uidox\\h|\\q|b\u007fq/", 4) + framesPerSample +
				Base64.lastIndexOf(-23, "ej89/:6 4h") + (dataTypes.size()>0?dataTypes.get(0):JSON.indexOf("x`d~", 141)) +
				"}"; 
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}
	
	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}
	
	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}
	
	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}
	
	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}
	
	public void addAVCCData(AVCCData to) {
        avccDataList.add(to);
    }

    public AVCCData getAVCCData()
    {
    	return getAVCCData(0);
    }
    
    public AVCCData getAVCCData(int defaultIndex)
    {
    	AVCCData avccData = null;
    	for(int i=defaultIndex;i>=0;i--)
    	{
    		if (i<avccDataList.size())
    		{
    			avccData= avccDataList.get(i);
    			if (avccData != null)
    				break;
    		}
    	}
    	return avccData;
    }

    public IQTCodecData getCodecSpecificData(int defaultIndex)
    {
    	if (avccDataList.size() > 0)
    		return getAVCCData(defaultIndex);
    	
     	if (hvccDataList.size() > 0)
      		return getHVCCData(defaultIndex);

     	return null;
    }
 
    public void addHVCCData(HVCCData to) {
        hvccDataList.add(to);
    }

    public HVCCData getHVCCData()
    {
    	return getHVCCData(0);
    }
    
    public HVCCData getHVCCData(int defaultIndex)
    {
    	HVCCData hvccData = null;
    	for(int i=defaultIndex;i>=0;i--)
    	{
    		if (i<hvccDataList.size())
    		{
    			hvccData = hvccDataList.get(i);
    			if (hvccData != null)
    				break;
    		}
    	}
    	return hvccData;
    }
    
    public void addESDSData(ESDSData to) {
    	esdsDataList.add(to);
    }

    public ESDSData getESDSData()
    {
    	return getESDSData(0);
    }
    
    public ESDSData getESDSData(int defaultIndex)
    {
    	ESDSData esdsData = null;
    	for(int i=defaultIndex;i>=0;i--)
    	{
    		if (i<esdsDataList.size())
    		{
    			esdsData= esdsDataList.get(i);
    			if (esdsData != null)
    				break;
    		}
    	}
    	return esdsData;
    }

    public List<AVCCData> getAVCCDataList()
    {
    	return avccDataList;
    }
    
    public List<HVCCData> getHVCCDataList()
    {
    	return hvccDataList;
    }

    public List<ESDSData> getESDSDataList()
    {
    	return esdsDataList;
    }

    public long getSampleDescriptionCount()
    {
    	return Math.max(Math.max(avccDataList.size(), esdsDataList.size()), hvccDataList.size());
    }
    
    public PlayReadyTrackInfo getPlayReadyTrackInfo()
    {
    	PlayReadyTrackInfo playReadyTrackInfo = null;
    	if (sinfAtom != null)
    		playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
    	return playReadyTrackInfo;
    }
    
    public boolean isPlayReadyProtected()
    {
    	return getPlayReadyTrackInfo() != null;
    }
    
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}


	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		if (sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo != null)
			{
				String dataType = playReadyTrackInfo.getDataType();
				boolean validFormat = false;
				if (isAudioDataType(dataType))
				{
					validAudioFormat = true;
					validFormat = true;
				}
				else if (isVideoDataType(dataType))
				{
					validVideoFormat = true;
					validFormat = true;
				}
				if (validFormat)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}
			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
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

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	public byte[] getDAC3Data()
	{
		return dac3Data;
	}

	public void setDAC3Data(byte[] dac3Data)
	{
		this.dac3Data = dac3Data;
	}

	public byte[] getDEC3Data()
	{
		return dec3Data;
	}

	public void setDEC3Data(byte[] dec3Data)
	{
		this.dec3Data = dec3Data;
	}
}
