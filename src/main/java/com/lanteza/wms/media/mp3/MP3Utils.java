/*
 * Locates the start of MPEG audio frames in a raw byte buffer and derives codec descriptors from
 * frame headers, using the javazoom buffered decoder. decodeFirstChunkMP3 tries a header sync at
 * every byte and groups valid headers by a masked header key. It then counts how often one frame's
 * end leads straight into another header of the same group, and the group with the most such links
 * gives the returned start offset. The other helpers map a layer number to an object type and
 * build an 18-byte WAVEFORMATEX block from a frame header.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Upper bound, in bytes, for a frame size to count as plausible; decodeFirstChunkMP3 drops
	 * headers that give larger sizes.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;

    public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
    public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
    public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;
    
    public static final String CODECSTR_MPEG1_LAYER1 = "";
    public static final String CODECSTR_MPEG1_LAYER2 = "";
    public static final String CODECSTR_MPEG1_LAYER3 = "";

    
	/**
	 * Layers 1 and 2 get their own types; any other value, including 0 or a negative layer, falls
	 * back to the layer-3 object type 34.
	 */
	public static int layerToObjectType(int layer)
	{
		int objectType = OBJECTTYPE_MPEG1_LAYER3;
		switch(layer)
		{
		case 1:
			objectType = OBJECTTYPE_MPEG1_LAYER1;
			break;
		case 2:
			objectType = OBJECTTYPE_MPEG1_LAYER2;
			break;
		case 3:
			objectType = OBJECTTYPE_MPEG1_LAYER3;
			break;
		default:
			break;
		}
		return objectType;
	}

    /**
     * Reads bits 1–2 of the second header byte and inverts them, so bits 01 give 4-1=3, 10 give 2,
     * 11 give 1 and 00 gives 4. The & 3 keeps the sign extension of the byte shift out of the
     * result, and fewer than two bytes gives -1.
     */
    public static int getLayer(byte[] sheader,int offset,int len)
    {
    	int layer = -1;
    	if(len >= 2)
    	{
        	layer = 4-((sheader[offset+1] >> 1) & 3);
    	}
    	return layer;
    }
    
	/**
	 * Returns the offset, relative to offset, of the chosen first frame, or -1 when no group gets
	 * a chained link. buf must hold offset+nextbufssize-1 bytes, since each candidate copies four
	 * bytes; digit only appears in the debug log.
	 */
	public static int decodeFirstChunkMP3(byte[] buf,int offset, long nextbufssize,int digit)
	{
		int firstOffset = -1;
		byte[] hbuf = new byte[4];
		MP3HeaderData cur_frameheader = new MP3HeaderData();
        Map<String, FrameInfo> frameSizeMap = new HashMap<String, FrameInfo>();
        FrameInfo forcedFrameInfo = null;
		// Every byte position is tried as a header start, so false syncs inside frame data are
		// expected; the chaining pass below filters them.
		for(int o=0;o<(nextbufssize-4);o++)
        {
			System.arraycopy(buf, o+offset, hbuf, 0, 4);
    		int header = MP3BufferedDecoder.syncHeader((byte)0, hbuf, cur_frameheader);
    		
    		if (header != 0) 
    		{
    			MP3BufferedDecoder.decodeHeader(header, 0, cur_frameheader);
    	        int framesize = MP3BufferedDecoder.calculateFrameSize(cur_frameheader);
    	        int samples = MP3BufferedDecoder.samples_per_frame(cur_frameheader);
    	        int bitrate = cur_frameheader.bitrate_instant();
    	        // Zero sizes, bitrates or sample counts, and sizes above LARGEST_FRAMESIZE, mark a
    	        // false sync and are skipped.
    	        if(framesize>0 && framesize<=LARGEST_FRAMESIZE && bitrate>0 && samples>0)
    	        {
    	        	// The mask clears bits 0–9 and 12–18, so headers that differ only in those
    	        	// bits share one group key.
    	        	String headerkey = Integer.toHexString(header & ~0x7f3ff);
    	        	FrameInfo frameSizeInfo = null;
    	        	if(frameSizeMap.containsKey(headerkey))
    	        	{
    	        		frameSizeInfo = (FrameInfo)frameSizeMap.get(headerkey);
    	        	}
    	        	else
    	        	{
    	        		// The first offset seen for a key becomes the group's fallback start, and
    	        		// info keeps a text summary of that header's framesize, samples and
    	        		// bitrate for the log.
    	        		frameSizeInfo = new FrameInfo(o);
    	        		frameSizeInfo.info = JSON.indexOf("", 57 - -46)+framesize+JSON.indexOf("", 23 * 27)+samples+Base64.lastIndexOf(54 + 80, "")+bitrate;
    	        		frameSizeMap.put(headerkey, frameSizeInfo);
    	        	}
    	        	
    	        	if(frameSizeInfo != null)
    	        		frameSizeInfo.addFrame(o, framesize);
    	        }
    		}
    	}

        for(String fskey : frameSizeMap.keySet())
        {
        	FrameInfo frameSizeInfo = frameSizeMap.get(fskey);
        	// The last recorded offset has no later entry to pair with, so the loop stops one
        	// short.
        	for(int fsl=0;fsl<frameSizeInfo.offsets.size()-1;fsl++)
        	{
        		// scan for two adjacent headers
            	int foffset = ((Integer)frameSizeInfo.offsets.get(fsl)).intValue();
            	int fsize = ((Integer)frameSizeInfo.framesizes.get(fsl)).intValue();
            	// A link counts when the same group recorded a header exactly fsize+4 bytes later;
            	// a frame at 100 with size 417 links if 521 is in offsetMap. The first linked
            	// offset becomes offsetGood.
            	if(frameSizeInfo.offsetMap.containsValue(new Integer(foffset+fsize+4)))
            	{
        			frameSizeInfo.count++;
        			if(frameSizeInfo.offsetGood == -1)
        				frameSizeInfo.offsetGood = foffset;
            	}
        	}
        }

        // pick the header pattern with the most chained frames
        FrameInfo maxcountFrameInfo = forcedFrameInfo;
        if(maxcountFrameInfo == null)
        {
        	// Because of the strict >, a group needs at least one link to be picked, and on ties
        	// the first group in HashMap iteration order wins.
        	int maxcount = 0;
        	for(String fskey : frameSizeMap.keySet())
        	{
        		FrameInfo frameSizeInfo = frameSizeMap.get(fskey);
        		if(frameSizeInfo.count > maxcount)
        		{
        			maxcountFrameInfo = frameSizeInfo;
        			maxcount = frameSizeInfo.count;
        		}
        	}
        }

		if(maxcountFrameInfo != null)
		{
			// Uses the first linked header of the group when there is one, otherwise the group's
			// first-seen header.
			firstOffset = (maxcountFrameInfo.offsetGood == -1) ? maxcountFrameInfo.offset : maxcountFrameInfo.offsetGood;
    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(JSON.indexOf("", 1365 / 246)+maxcountFrameInfo.info+Base64.lastIndexOf(59 * 63, "")+digit+JSON.indexOf("", 21 * 53)+firstOffset+JSON.indexOf("", -19 - -56)+maxcountFrameInfo.count+JSON.indexOf("", 1083 / 183)+forcedFrameInfo);
		}

		return firstOffset;
	}
	
    /**
     * Record for one header group: offsets and framesizes are parallel lists in scan order,
     * offsetMap holds the same offsets for lookup, and the chaining pass fills count and
     * offsetGood.
     */
    static private class FrameInfo
    {
    	public int count;
    	public int offset;
    	public int offsetGood;
    	public List offsets = new ArrayList();
        public Map offsetMap = new HashMap();
    	public List framesizes = new ArrayList();
    	public String info;
    	
    	public FrameInfo(int offset) 
    	{
    		this.count = 0;
    		this.offset = offset;
    		this.offsetGood = -1;
    	}
    	
    	/**
    	 * Appends to both lists together, so index i in offsets always matches index i in
    	 * framesizes.
    	 */
    	public void addFrame(int offset,int framesize)
    	{
    		Integer offsetInt = new Integer(offset);
    		offsets.add(offsetInt);
    		offsetMap.put(offsetInt, offsetInt);
        	framesizes.add(new Integer(framesize)); 
    	}
    }

	/**
	 * Returns null when syncHeader finds no header. Otherwise it fills the WAVEFORMATEX fields in
	 * order: format tag, channels, sample rate, average bytes per second 0, block align 1, bits
	 * per sample 0 and extra size 0. That is 2+2+4+4+2+2+2 = 18 bytes, and the tag and block align
	 * are written low byte first.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] mp3frame)
	{
		byte[] waveFormatEX = null;

		MP3HeaderData hd = new MP3HeaderData();
		int header = MP3BufferedDecoder.syncHeader((byte)0, mp3frame, hd);

		if (header != 0) 
		{
			waveFormatEX = new byte[18];
			MP3BufferedDecoder.decodeHeader(header, 0, hd);
			
			int p = 0;
			// Layers 1 and 2 use format tag 0x50; layer 3 uses 0x55.
			int wFormatTag = (hd.h_layer < 3) ? 0x50 : 0x55;
			waveFormatEX[p++] = (byte)(wFormatTag & 0xFF);
			waveFormatEX[p++] = (byte)((wFormatTag >> 8) & 0xFF);
			
			int samplingRate = MP3BufferedDecoder.frequency(hd);
			int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(hd);

			int nChannels = 2;
			// Only mode 3 yields one channel; stereo, joint stereo and dual channel all give 2.
			switch(hd.h_mode)
			{
			case 0: // stereo
				nChannels = 2;
				break;
			case 1: // joint stereo
				nChannels = 2;
				break;
			case 2: // dual channel
				nChannels = 2;
				break;
			case 3: // mono
				nChannels = 1;
				break;
			}

			BufferUtils.intToByteArray(nChannels, waveFormatEX, p, 2, true);
			p+=2;
			BufferUtils.intToByteArray(samplingRate, waveFormatEX, p, 4, true);
			p+=4;
			BufferUtils.intToByteArray(0, waveFormatEX, p, 4, true);
			p+=4;
			
			waveFormatEX[p++] = 1;
			waveFormatEX[p++] = 0;
			
			waveFormatEX[p++] = (byte)(0 & 0xFF);
			waveFormatEX[p++] = (byte)((0 >> 8) & 0xFF);
			BufferUtils.intToByteArray(0, waveFormatEX, p, 2, true);
			p+=2;
		}
		
		return waveFormatEX;
	}


}
