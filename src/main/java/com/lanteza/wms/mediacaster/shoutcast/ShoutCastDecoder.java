/*
 * Turns a network audio stream that begins with a text header into audio frames and metadata.
 * addData first collects the response header up to a four-byte line-break terminator and parses it
 * into a map that sets the sound format and chunkLength. It then routes the remaining bytes to MP3
 * or AAC framing, switching to a metadata block after every chunkLength audio bytes when
 * chunkLength is positive. Audio builds up in one growable buffer, frames and metadata go to the
 * frame receiver, and unread bytes carry over to the next call. All parsing state is guarded by
 * lock, and repeated decode failures queue a ForceReset on the host's handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Queued by addData on the virtual host's handler thread pool, so receiver.forceReset() runs
	 * off the calling thread and outside the decoder lock; any exception it throws is swallowed.
	 */
	class ForceReset implements Runnable
	{

		@Override
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch(Exception ex){}
		}
		
	}

    /**
     * Upper bound on an MP3 frame body; processMp3Data treats a decoded header whose calculated
     * size is larger as lost sync.
     */
    public static final int LARGEST_FRAMESIZE       = 2889;
    /**
     * Number of bytes that must be buffered before the first-frame search runs, so
     * decodeFirstChunkMP3 and decodeFirstChunkAACP get at least this much data to scan.
     */
    public static final int SYNCBLOCKSIZE           = 10240;
    public static final int SOUNDFORMAT_MP3         = 1;
    public static final int SOUNDFORMAT_AAC         = 2;

    /**
     * Set when the current header or metadata block is complete. While it stays true, addData
     * passes incoming bytes to the audio path, and it is cleared once chunkLength audio bytes have
     * been counted.
     */
    private boolean         blockReady              = false;
    /**
     * Header bytes received so far without a terminator; readHeaderBlock prepends them to the next
     * input.
     */
    private byte[]          pendingHeader           = null;
    private byte[]          headerBlock             = null;
    /**
     * Holds audio not yet framed. Bytes [0, bufferLength) are valid and readPosition indexes the
     * next unread byte; both processing methods compact the buffer back to offset 0 before
     * returning.
     */
    private byte[]          audioBuffer             = null;
    private long            bufferLength            = 0;
    private long            readPosition            = 0;
    private MP3HeaderData        headerData = new MP3HeaderData();
    private IShoutCastFrameReceiver      frameReceiver           = null;
    private ShoutCastReceiver           receiver                = null;
    /**
     * Four-byte sliding window holding the candidate MP3 frame header.
     */
    private byte[]          syncBuffer              = new byte[4];
    /**
     * Guards all parsing state; addData and reset both hold it.
     */
    private Object          lock                    = new Object();
    /**
     * True until the first frame position has been found; set again after a decode failure so the
     * next call searches afresh.
     */
    private boolean         awaitingFirstChunk      = true;
    /**
     * Reused by parseHeaders on every call, so the map handleHeader receives and the one
     * processMp3Data later reads are the same object.
     */
    private Map<String, String>          headers                 = new HashMap<String, String>();
    /**
     * Count of audio bytes between metadata blocks; 0 means the audio is not interleaved with
     * metadata.
     */
    private int             chunkLength             = 0;
    private int             chunkRead               = 0;
    /**
     * True until the response header block has been handled, after which bytes go to the audio or
     * metadata readers.
     */
    private boolean         readingHeader           = true;
    private int             soundFormat             = SOUNDFORMAT_MP3;
    /**
     * Makes processAacData send onCodecConfigAAC once, before the first AAC frame after
     * construction or reset.
     */
    private boolean         needsCodecConfig        = true;

    public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
    {
        this.frameReceiver = frameReceiver;
        this.receiver = receiver;
    }

    private long lastWarningTime = -1;
    /**
     * Rate limiter shared by the warnings in this class. It returns true on the first call and
     * afterwards only when more than 5000 ms have passed since the last true result, then records
     * that time. Example: calls at 1000, 4000 and 6001 give true, false, true.
     */
    public boolean sendWarningReport(long currentTime)
    {
    	boolean rc = false;
    	if (lastWarningTime == -1)
    	{
    		rc = true;
    		lastWarningTime = currentTime;
    	}
    	else if (currentTime - lastWarningTime > 5000L)
    	{
    		rc = true;
    		lastWarningTime = currentTime;
    	}
    	return rc;
    }
    
    
    /**
     * Drops buffered audio and any partial header, and returns to MP3 with a fresh MP3 header
     * parser and a pending codec config. readingHeader, headers, chunkLength, awaitingFirstChunk
     * and errorCount are left as they are.
     */
    public void reset()
    {
    	synchronized(lock)
    	{
	        this.blockReady = false;
	        this.headerBlock = null;
	        this.pendingHeader = null;
	        this.audioBuffer = null;
	        this.bufferLength = 0;
	        this.readPosition = 0;
	        this.soundFormat = SOUNDFORMAT_MP3;
	        this.needsCodecConfig = true;
	        this.headerData = new MP3HeaderData();
    	}
    }
    
    /**
     * Number of frame decode failures seen by either processing method. reset() leaves it
     * unchanged, so once it passes 5, each further failure marks the stream for a forced reset.
     */
    private int errorCount = 0;
    /**
     * Consumes one network read. The do-while keeps going until all length bytes are assigned to
     * the header, a metadata block or the audio path, because one read can end a header, carry
     * audio and start the next metadata block.
     */
    public void addData(byte[] buffer, int offset, int length)
    {
    	boolean newAudio = false;
    	synchronized(lock)
    	{
    		try
    		{
		        int readLen = 0;
		        do
		        {
		            // A block is still being assembled: either the response header or the metadata
		            // block that follows each chunkLength audio bytes.
		            if (!blockReady)
		            {
		            	if (readingHeader)
		                {
		                    // readHeaderBlock returns how many bytes of this input it consumed,
		                    // terminator included, so readLen moves past the header and the rest
		                    // is treated as audio.
		                    readLen += readHeaderBlock(buffer, offset + readLen, length - readLen);
		                    if (blockReady)
		                    {
		                        handleHeader(headerBlock);
		                        // Once the header is handled, blockReady stays true, so with
		                        // chunkLength 0 every later byte goes straight to the audio path.
		                        readingHeader = false;
		                        clearHeaderBlock();
		                    }
		                }
		                else
		                {
		                	// After chunkLength audio bytes, the stream carries a length byte and
		                	// a metadata block; readAacBlock collects it across calls.
		                	readLen += readAacBlock(buffer, offset + readLen, length - readLen);
		                	if (blockReady)
		                	{
		                		parseMetaData(headerBlock);
		                		// blockReady remains true, so the following bytes are counted as
		                		// the next audio chunk.
		                		resetAacBlock();
		                	}
		                }
		            }
		
		            if (readLen < length)
		            {
		                if (chunkLength > 0)
		                {
		                    // Clamps to the rest of the current chunk so metadata bytes never
		                    // reach the audio parser. Example: chunkLength 8192, chunkRead 8000
		                    // and 500 bytes left gives 192 audio bytes; chunkRead then equals
		                    // chunkLength, and the next 308 bytes start a metadata block.
		                    int realReadLen = length - readLen;
		                    if (realReadLen >= chunkLength - chunkRead) realReadLen = chunkLength - chunkRead;	// only read what we need
		
		                    if (realReadLen > 0)
		                    {
		                    	switch(soundFormat)
		                    	{
		                    		case SOUNDFORMAT_MP3:
		                    			// A false return means errorCount has passed 5; the reset
		                    			// is scheduled after the lock is released.
		                    			if (!processMp3Data(buffer, offset + readLen, realReadLen))
		                    				newAudio = true;
		                    			break;
		                        	case SOUNDFORMAT_AAC:
		                        		if (!processAacData(buffer, offset + readLen, realReadLen))
		                        			newAudio = true;
		                        		break;
		                    	}
		                        readLen += realReadLen;
		                        chunkRead += realReadLen;
		                    }
		
		                    if (chunkRead == chunkLength)
		                    {
		                        // Clearing blockReady sends the next bytes to readAacBlock as a
		                        // metadata block.
		                        blockReady = false;
		                        chunkRead = 0;
		                    }
		                }
		                else
		                {
		                	// No metadata interleaving, so the whole remainder is audio.
		                	switch(soundFormat)
		                	{
		                		case SOUNDFORMAT_MP3:
		                			if (!processMp3Data(buffer, offset + readLen, length - readLen))
		                				newAudio = true;
		                			break;
		                    	case SOUNDFORMAT_AAC:
		                    		if (!processAacData(buffer, offset + readLen, length - readLen))
		                    			newAudio = true;
		                    		break;
		                	}
		                    readLen += length - readLen;
		                }
		            }
		        }
		        while(readLen != length);		
    		}
    		catch(Exception ex)
    		{
    	    	// A failure drops the rest of this read; decoder state is kept for the next call.
    	    	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.indexOf("", 1534 / 230), ex);
  			
    		}
    	}

    	// Runs outside the lock. Logging is rate-limited, and the reset runs on the handler thread
    	// pool through ForceReset rather than inline.
    	if (newAudio)
    	{
	    	if (sendWarningReport(System.currentTimeMillis()))
	    	{
	    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.indexOf("", 1161 / 219) + receiver.getStream().getName() + JSON.indexOf("", 70 + 123));
	    	}
    		receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
    	}
    }
    


    /**
     * aacBlockSize is -1 while no metadata block is in progress; otherwise it holds the block
     * length read from the block's leading byte.
     */
    private int aacBlockSize = -1;
    private byte[] aacBlock = null;
    private int aacBlockPos = 0;
    
    private final void resetAacBlock()
    {
    	aacBlockSize = -1;
    	aacBlock = null;
    	aacBlockPos = 0;
    }
    
    /**
     * Returns the number of input bytes consumed, including the length byte on the first call for
     * a block, and sets blockReady once aacBlockPos reaches aacBlockSize. A block can span several
     * calls.
     */
    private final int readAacBlock(byte[] buffer, int bufferOffset, int length)
    {
        int remaining = 0;

        // first time, so set things up
        if (aacBlockSize == -1)
        {
            // Example: a length byte of 2 gives a 32-byte block; a length byte of 0 gives an empty
            // block that is ready at once.
            aacBlockSize = (buffer[bufferOffset] & 0xFF);
            aacBlockSize <<= 4;	// length byte counts 16-byte units
            aacBlock = new byte[aacBlockSize];
            aacBlockPos = 0;
            remaining++;
            bufferOffset++;
            length--;
        }

        int lenToCopy = length;
        if (lenToCopy > aacBlockSize - aacBlockPos) lenToCopy = aacBlockSize - aacBlockPos;
        if (lenToCopy > 0)
        {
            System.arraycopy(buffer, bufferOffset, aacBlock, aacBlockPos, lenToCopy);
            aacBlockPos += lenToCopy;
            remaining += lenToCopy;
        }

        if (aacBlockPos == aacBlockSize)
        {
        	blockReady = true;
        }
        
        return remaining;
    }
    
    /**
     * Decodes the collected metadata block with the receiver's character encoding, splits it into
     * tags, and keeps name/value pairs, stripping surrounding single quotes from values. The map
     * is forwarded only if it holds at least one entry; an empty or absent block returns without a
     * callback.
     */
    private final void parseMetaData(byte[] headerBlock2)
    {
    	if (aacBlock == null || aacBlock.length <= 0)
    		return;
    	
    	try
    	{
    		Map<String, String> metaData = new HashMap<String, String>();
    		String allTagsStr = new String(aacBlock, receiver.getCharacterEncoding());
    		String[] tags = allTagsStr.split(Base64.lastIndexOf(879 / 172, ""));
    		for(int i=0; i<tags.length; i++)
    		{
    			String tag = tags[i].trim();
    			if (tag.length() <= 0)
    				continue;
    			
    			int equalPos = tag.indexOf("");
    			if (equalPos <= 0)
    				continue;
    			
    			String tagName = tag.substring(0, equalPos);
    			String tagValue = tag.substring(equalPos+1);
    			// Example: a value 'Live' becomes Live; a lone quote character is kept, since the
    			// length must be at least 2.
    			if (tagValue.length() >= 2 && tagValue.charAt(0) == '\'' && tagValue.charAt(tagValue.length()-1) == '\'')
    				tagValue = tagValue.substring(1, tagValue.length()-1);
    			metaData.put(tagName, tagValue);
    		}

    		if (metaData.size() > 0 && frameReceiver != null)
    			frameReceiver.onMetaData(metaData);
    	}
    	catch(Exception ex)
    	{
    		// Metadata errors are logged and otherwise ignored, so audio decoding carries on.
    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.indexOf("", 44 - -10), ex);
    	}
    }

    /**
     * chunkRead restarts at zero so the first audio chunk is counted from the byte after the
     * header.
     */
    private final void clearHeaderBlock()
    {
        headerBlock = null;
        chunkRead = 0;
    }

    /**
     * Searches the pending bytes plus this input for CR LF CR LF, or four LF or four CR bytes in a
     * row. On a match, the bytes before the terminator become headerBlock and blockReady is set;
     * otherwise everything is kept in pendingHeader for the next call.
     */
    private final int readHeaderBlock(byte[] buffer, int bufferOffset, int length)
    {
        int blockIndex = 0;

        byte[] blockBuffer;
        int localOffset = 0;
        if (pendingHeader != null)
        {
            localOffset = pendingHeader.length;
            blockBuffer = new byte[pendingHeader.length + length];
            System.arraycopy(pendingHeader, 0, blockBuffer, 0, pendingHeader.length);
            System.arraycopy(buffer, bufferOffset, blockBuffer, pendingHeader.length, length);
            pendingHeader = null;
        }
        else
        {
            blockBuffer = new byte[length];
            System.arraycopy(buffer, bufferOffset, blockBuffer, 0, length);
        }

        for (blockIndex = 0; blockIndex <= blockBuffer.length - 4; blockIndex++)
        {
            if ((blockBuffer[blockIndex] == 0x0d && blockBuffer[blockIndex + 1] == 0x0a && blockBuffer[blockIndex + 2] == 0x0d && blockBuffer[blockIndex + 3] == 0x0a) ||
                     (blockBuffer[blockIndex] == 0x0a && blockBuffer[blockIndex + 1] == 0x0a && blockBuffer[blockIndex + 2] == 0x0a && blockBuffer[blockIndex + 3] == 0x0a) ||
                     (blockBuffer[blockIndex] == 0x0d && blockBuffer[blockIndex + 1] == 0x0d && blockBuffer[blockIndex + 2] == 0x0d && blockBuffer[blockIndex + 3] == 0x0d))
            {
                blockReady = true;
                break;
            }
        }
        
        if (!blockReady)
        {
            pendingHeader = blockBuffer;
            blockIndex--;
        }
        else
        {
            pendingHeader = null;
            headerBlock = new byte[blockIndex];
            System.arraycopy(blockBuffer, 0, headerBlock, 0, blockIndex);
        }

        // The result counts only bytes from this input. Example: 10 pending bytes, 20 new ones and
        // a terminator at index 15 return 15 + 4 - 10 = 9, leaving 11 audio bytes. Without a
        // match, blockIndex ends at blockBuffer.length - 4, so all new input is reported consumed.
        return blockIndex + 4 - localOffset;
    }

    /**
     * Parses the header block, picks AAC when the content type starts with a given prefix and MP3
     * otherwise, and reads chunkLength. It then branches on the status-line fields: one response
     * code redirects through the receiver, another passes the header map to the frame receiver,
     * and any other code only logs a warning.
     */
    private final void handleHeader(byte[] headerBlock2)
    {
        Map<String, String> header = parseHeaders(headerBlock2);
        String responseCodeStr = header.get(JSON.indexOf("", 49 - 26));
        String responseCode = header.get(JSON.indexOf("", 787 / 123));
        String contentType = headers.get(Base64.lastIndexOf(11 * 43, ""));
        soundFormat = SOUNDFORMAT_MP3;
        if (contentType != null && contentType.toLowerCase().startsWith(Base64.lastIndexOf(617 / 90, "")))
        	soundFormat = SOUNDFORMAT_AAC;
        
        chunkLength = 0;
        String chunkLengthStr = header.get(JSON.indexOf("", -63 - -40));
        if (chunkLengthStr != null)
        {
            try
            {
                // A missing or unparsable value leaves chunkLength at 0, which turns off metadata
                // interleaving.
                chunkLength = Integer.parseInt(chunkLengthStr);
            }
            catch(Exception ex){}
        }
        
        if (responseCodeStr != null && responseCode != null)
        {
            if (responseCodeStr.toLowerCase().startsWith(Base64.lastIndexOf(-35 - -39, "")))
            {
                if (responseCode.equals(JSON.indexOf("", -32 - 27)))
                {
                    String location = header.get(Base64.lastIndexOf(124 + 89, ""));
                    if (location != null)
                    {
                    	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.indexOf("", 37 * 21) + receiver.getStream().getName() + Base64.lastIndexOf(23 + 124, "") + location);
                        receiver.doRedirect(location);
                    }
                }
                else if (responseCode.equals(JSON.indexOf("", 26 + 96)))
                {
                	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.lastIndexOf(389 / 84, "") + receiver.getStream().getName() + JSON.indexOf("", 518 / 111));
                	if (frameReceiver != null)
                		frameReceiver.onHeaderData(header);
                }
                else
                {
                	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.indexOf("", -59 - 8) + receiver.getStream().getName() + Base64.lastIndexOf(29 * 23, "") + responseCode);
                }
            }
            else
            {
            	// When the status line has a different prefix, the headers are logged and then
            	// forwarded to the frame receiver if one is set.
            	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.indexOf("", 113 + 100) + receiver.getStream().getName() + Base64.lastIndexOf(-43 - 15, "") + (String)header.get(Base64.lastIndexOf(35 * 13, "")));
            	if (responseCode.startsWith("") && frameReceiver != null)
            		frameReceiver.onHeaderData(header);
            }
        }
    }

    /**
     * Normalises line endings to \n, then stores the whole first line and its first three
     * space-separated fields under separate keys. Every other line that splits into exactly two
     * parts is stored with a lowercased name; empty lines are skipped, and a line that throws is
     * logged and skipped.
     */
    private final Map<String, String> parseHeaders(byte[] headerBlock2)
    {
        headers.clear();
        String headerLine = null;

        String[] lines = null;

        try
        {
            lines = new String(headerBlock2, receiver.getCharacterEncoding()).replace(Base64.lastIndexOf(197 / 65, ""), "\n").replace("\r", "\n").split("\n");
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.indexOf("", 35 * 7), ex);
        }
        
        
        if (lines != null)
        {
            for(int i=0; i<lines.length; i++)
            {
                String[] parts = null;
                if (lines[i].length() == 0)
                    continue;
                
                if (i == 0)
                {
                    try
                    {
                        // A first line with fewer than three fields throws partway through; the
                        // entries already stored remain in the map.
                        parts = lines[i].split(" ");
                        headers.put(Base64.lastIndexOf(-36 - 27, ""), lines[i]);
                        headers.put(JSON.indexOf("", 33 * 45), parts[0]);
                        headers.put(Base64.lastIndexOf(113 + 68, ""), parts[1]);
                        headers.put(JSON.indexOf("", 210 / 45), parts[2]);
                    }
                    catch (Exception ex)
                    {
                    	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.lastIndexOf(355 / 115, ""), ex);
                    }
                }
                else
                {
                    try
                    {
                        parts = lines[i].split(Base64.lastIndexOf(19 * 19, ""));
                        if (parts.length != 2)
                            parts = lines[i].split("");

                        if (parts.length == 2)
                        {
                            headers.put(parts[0].toLowerCase(), parts[1]);
                        }
                    }
                    catch (Exception ex)
                    {
                    	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.indexOf("", 7 - 47), ex);
                    }
                }
            }
        }
        
        return headers;
    }

    /**
     * Reads len bytes at readPosition into dest and advances readPosition; callers check
     * getAvailableBytes first, since arraycopy throws past the array end.
     */
    private final void copyFromAudioBuffer(byte[] dest, int destOffset, int len)
    {
        System.arraycopy(audioBuffer, (int)readPosition, dest, destOffset, len);
        readPosition += len;
    }

    private final long getReadPosition()
    {
        return readPosition;
    }

    private final void setReadPosition(long pos)
    {
        readPosition = pos;
    }

    private final long getAvailableBytes()
    {
        return bufferLength - readPosition;
    }

    /**
     * Builds the values the frame receiver needs from a decoded MP3 header, then copies
     * frameDataLen bytes of frame body from the audio buffer, advancing readPosition.
     * mp3SoundParams holds the 32-bit header big-endian, and flvDescriptor is an FLV audio tag
     * byte.
     */
    private final void emitMp3Frame(MP3HeaderData header, int headerData32bit, int frameDataLen)
    {
        int channels = 0;
        int sampleRate = MP3BufferedDecoder.frequency(header);
        int audioLength = MP3BufferedDecoder.samples_per_frame(header);
        switch(header.h_mode)
        {
            case 0: // stereo
                channels = 2;
                break;
            case 1: // joint stereo
                channels = 2;
                break;
            case 2: // dual channel
                channels = 2;
                break;
            case 3: // mono
                channels = 1;
                break;
        }

        byte[] mp3SoundParams = new byte[4];
        byte[] flvDescriptor = new byte[1];
        // 0x22 sets MP3 as the FLV sound format with 16-bit samples; adding channels - 1 sets the
        // stereo bit, and the rate code goes in bits 2-3. Example: 44100 Hz stereo gives 0x23 |
        // 0xC = 0x2F, and 16000 Hz mono gives 0x22 | 0x8 = 0x2A.
        flvDescriptor[0] = 0x22;
        flvDescriptor[0] += channels - 1;
                
        if (sampleRate > 22050)
            flvDescriptor[0] |= 0xC;
        else if (sampleRate > 11025)
            flvDescriptor[0] |= 0x8;
        else if (sampleRate > 8000)
            flvDescriptor[0] |= 0x4;
        
        mp3SoundParams[3] = (byte)(headerData32bit & (int)0xFF);
        mp3SoundParams[2] = (byte)((headerData32bit >> 8) & (int)0xFF);
        mp3SoundParams[1] = (byte)((headerData32bit >> 16) & (int)0xFF);
        mp3SoundParams[0] = (byte)((headerData32bit >> 24) & (int)0xFF);

        byte[] frameData = new byte[frameDataLen];
        copyFromAudioBuffer(frameData, 0, frameDataLen);
        if (frameReceiver != null)
        	frameReceiver.onFrameMP3(sampleRate, audioLength, channels, mp3SoundParams, flvDescriptor, frameData);
    }

    /**
     * Appends the input to audioBuffer, then, once framing is synchronised, decodes complete AAC
     * frames in order and hands each one to the frame receiver by buffer and offset. Returns false
     * only when a decode failure pushes errorCount past 5.
     */
    private final boolean processAacData(byte[] buffer, int offset, int length)
    {
    	boolean newAudio = true;
    	
        try
        {
            if (audioBuffer == null)
                 audioBuffer = new byte[length];

            long requiredSize = bufferLength + length;
            // The buffer grows to exactly the size needed and is never shrunk.
            if (audioBuffer.length < requiredSize)
            {
                byte[] tempBuffer = new byte[(int)requiredSize];
                System.arraycopy(audioBuffer, 0, tempBuffer, 0, (int)bufferLength);
                audioBuffer = tempBuffer;
            }

            System.arraycopy(buffer, offset, audioBuffer, (int)bufferLength, length);
            bufferLength += length;

            if (awaitingFirstChunk)
            {
                // Nothing is decoded until SYNCBLOCKSIZE bytes are buffered; the bytes stay for
                // the next call.
                if (bufferLength < SYNCBLOCKSIZE)
                	return newAudio;

                // The returned offset is taken as the start of the first frame.
                setReadPosition(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferLength));
                awaitingFirstChunk = false;
            }

            int frameReceiverCount = 0;
            long avail = 0;
            while(true)
            {
                avail = getAvailableBytes();
                // The loop stops when fewer than 7 bytes remain, the minimum it needs before
                // asking decodeFrame to read a header.
                if (avail < 7)
                    break;

                AACFrame frame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
                if (frame == null)
                {
                	// Losing sync makes the next call search for a first frame again over the
                	// buffered bytes.
                	awaitingFirstChunk = true;
                	errorCount++;
                	if (errorCount > 5)
                	{
                    	if (sendWarningReport(System.currentTimeMillis()))
                    	{
                    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf(21 - -51, "") + receiver.getStream().getName() + Base64.lastIndexOf(1302 / 252, ""));
                    	}
                    	newAudio = false;
                	}                	
                	else
                	{
                    	if (sendWarningReport(System.currentTimeMillis()))
                    	{
                    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf(1006 / 156, "") + receiver.getStream().getName() + JSON.indexOf("", -28 - 54));
                    	}
                	}                	
                    break;
                }
                
                // An incomplete frame stays in the buffer and is decoded on a later call.
                if (avail < frame.getSize())
                    break;
                else
                {
                	if (needsCodecConfig)
                	{
                		if (frameReceiver != null)
                			frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPosition());
                		needsCodecConfig = false;
                	}
                	
                	if (frameReceiver != null)
                		frameReceiver.onFrameAAC(frame, audioBuffer, getReadPosition());
                    setReadPosition(getReadPosition() + frame.getSize());
                    frameReceiverCount++;
                }
            }
            
    		// onTrim is sent only if at least one frame was delivered during this call.
    		if (frameReceiverCount > 0 && frameReceiver != null)
    			frameReceiver.onTrim();
            // Shifts unread bytes to the front, so bufferLength - readPosition bytes carry over
            // and readPosition is 0 again.
            System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bufferLength-readPosition));
            bufferLength -= readPosition;
            readPosition = 0;		            
        }
        catch(Exception ex)
        {
        	// Errors are logged through the rate limiter, and the buffered state stays as it was
        	// at the failure.
        	if (sendWarningReport(System.currentTimeMillis()))
        	{
        		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.indexOf("", 51 + 9) + offset + JSON.indexOf("", 50 + 95) + length + JSON.indexOf("", 2 + 117), ex);
        	}
        }
        
        return newAudio;
    }

    /**
     * Buffers the input the same way as processAacData. After the first-frame offset is found, it
     * slides a four-byte window one byte at a time and emits the frame body at each valid header.
     * Returns false only when an implausible header pushes errorCount past 5.
     */
    private final boolean processMp3Data(byte[] buffer, int offset, int length)
    {
        boolean newAudio = true;

        try
        {
            if (audioBuffer == null)
                audioBuffer = new byte[length];

            long requiredSize = bufferLength + length;
            if (audioBuffer.length < requiredSize)
            {
                byte[] tempBuffer = new byte[(int)requiredSize];
                System.arraycopy(audioBuffer, 0, tempBuffer, 0, (int)bufferLength);
                audioBuffer = tempBuffer;
            }

            System.arraycopy(buffer, offset, audioBuffer, (int)bufferLength, length);
            bufferLength += length;

            if (awaitingFirstChunk)
            {
                if (bufferLength < SYNCBLOCKSIZE)
                	return newAudio;
                
                int contentSize = -1;
                // The parsed value is passed to decodeFirstChunkMP3; a missing or non-numeric
                // value becomes -1.
                String contentSizeStr = headers.get(Base64.lastIndexOf(55 * 37, ""));
                if (contentSizeStr != null)
                {
					try
					{
						contentSize = Integer.parseInt(contentSizeStr);
					}
					catch(Exception ex)
					{
						contentSize = -1;
	                	WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(JSON.indexOf("", 27 * 5) + contentSizeStr);
					}
                }

                int offsetToFirstFrame = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferLength, contentSize);
                // A negative offset is treated as 0, so scanning starts at the buffer start.
                if (offsetToFirstFrame < 0)
                	offsetToFirstFrame = 0;
                setReadPosition(offsetToFirstFrame);
                awaitingFirstChunk = false;
            }

            long avail = getAvailableBytes();
            int frameReceiverCount = 0;
	            if (avail >= 4)
	            {							
	            	// localAvail counts the bytes still unread after the window; every byte the
	            	// loop reads comes from these.
	            	copyFromAudioBuffer(syncBuffer, 0, 4);
		            avail -= 4;
		            long localAvail = avail;
		            while(true)
		            {
	                    int headerData32bit = MP3BufferedDecoder.syncHeader((byte)0, syncBuffer, headerData);
	                    if (headerData32bit != 0)
	                    {
	                        MP3BufferedDecoder.decodeHeader(headerData32bit, 0, headerData);
	                        int frameDataLen = MP3BufferedDecoder.calculateFrameSize(headerData);
	                        int audioLength = MP3BufferedDecoder.samples_per_frame(headerData);
	                        int bitrate = headerData.bitrate_instant();
	                        // A size of 0 or more than LARGEST_FRAMESIZE, or a zero bitrate or
	                        // sample count, is taken as lost sync rather than a frame.
	                        if (frameDataLen <= 0 || frameDataLen > LARGEST_FRAMESIZE || bitrate <= 0 || audioLength <= 0)
	                        {
	                        	awaitingFirstChunk = true;
	                        	errorCount++;
	                        	if (errorCount > 5)
	                        	{
		                        	if (sendWarningReport(System.currentTimeMillis()))
		                        	{
		                        		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.indexOf("", -39 - 3) + receiver.getStream().getName() + Base64.lastIndexOf(17 - 8, ""));
		                        	}
		                        	newAudio = false;
	                        	}
	                        	else
	                        	{
	                            	if (sendWarningReport(System.currentTimeMillis()))
	                            	{
	                            		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf(-38 - 18, "") + receiver.getStream().getName() + Base64.lastIndexOf(185 / 41, ""));
	                            	}
	                        	}
	                            break;
	                        }
	                        
	                        // The frame body plus the next four-byte header must be buffered. If
	                        // not, readPosition moves back four so this header is read again once
	                        // more data arrives.
	                        if (frameDataLen + 4 > localAvail)
	                        {
		                            setReadPosition(getReadPosition() - 4); // rewind because the first 4 bytes will be the header
		                            break;
	                        }
	                        
	                        emitMp3Frame(headerData, headerData32bit, frameDataLen);
	                        ++frameReceiverCount;
		                    // The window now takes the three bytes after the body; with the
		                    // one-byte shift below that makes four, so each frame consumes
		                    // frameDataLen + 4 bytes. Example: a 413-byte body uses 417 bytes of
		                    // localAvail.
		                    copyFromAudioBuffer(syncBuffer, 1, 3);
		                    localAvail -= frameDataLen + 3;
	                    }
	                    else
	                    {
                        	// No header at this position, so only a rate-limited warning is
                        	// logged; the shift below advances the window by one byte.
                        	if (sendWarningReport(System.currentTimeMillis()))
                        	{
                        		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.indexOf("", 9 * 45) + receiver.getStream().getName() + JSON.indexOf("", 1270 / 219));
                        	}	                    	
	                    }
	
	                    // When localAvail reaches 0, the loop ends with readPosition at
	                    // bufferLength.
	                    if (localAvail == 0)
	                        break;
	                    else
	                    {
	                        syncBuffer[0] = syncBuffer[1];
	                        syncBuffer[1] = syncBuffer[2];
	                        syncBuffer[2] = syncBuffer[3];
	                        copyFromAudioBuffer(syncBuffer, 3, 1);
	                        --localAvail;
	                    }
		            }
	            }
	            
	    		// onTrim and compaction follow the same rules as in processAacData.
	    		if (frameReceiverCount > 0 && frameReceiver != null)
	    			frameReceiver.onTrim();
	            System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bufferLength-readPosition));
	            bufferLength -= readPosition;
	            readPosition = 0;		            
        }
        catch(Exception ex)
        {
        	if (sendWarningReport(System.currentTimeMillis()))
        	{
        		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.indexOf("", 41 * 23) + offset + JSON.indexOf("", 62 + 12) + length + JSON.indexOf("", -1 - -20), ex);
        	}
        }
        
        return newAudio;
    }

}
