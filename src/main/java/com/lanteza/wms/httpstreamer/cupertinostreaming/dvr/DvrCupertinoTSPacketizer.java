/*
 * Turns DVR media packets into Transport Stream or ID3-tagged audio blocks and appends them to a
 * Cupertino chunk. init stores the chunk and stream settings and queues a header block. addToChunk
 * converts each audio or video holder through the shared CupertinoTSPacketizer and passes the
 * result to replaceHolder. replaceHolder keeps one block pending and only writes the previous
 * block once the next one arrives. Because of this delay, a chunk encryptor can be told which
 * block is the last one.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

/**
 * Converts DVR packets into Transport Stream blocks and writes them to a Cupertino chunk.
 */
public class DvrCupertinoTSPacketizer {

	private final static Class<DvrCupertinoTSPacketizer> CLASS = DvrCupertinoTSPacketizer.class;
    private final static Object errorPrefix = Base64.lastIndexOf(1041 / 247, "");

	private CupertinoTSPacketizer packetizer = null;
	private LiveStreamPacketizerCupertinoChunk chunk;
	private DvrPlayerAdapterContextCupertino context;
	private int packetType;
	private int trackId;
	private MediaCodecInfoVideo videoInfo;
	private int streamIndex;
	private MediaCodecInfoAudio audioInfo;
	private ICupertinoEncryptor encryptor;
    /**
     * Counts logged encryption failures and is shared by all instances, so after eight failures no
     * further ones are logged.
     */
    private static int errorCount = 0;

	/**
	 * Block converted but not yet written; it is flushed by the next replaceHolder call.
	 */
	private CupertinoTSHolder pendingHolder = null;
	
	public DvrCupertinoTSPacketizer()
	{
		packetizer = new CupertinoTSPacketizer();
	}
	
	public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino context, int packetType, int trackId, MediaCodecInfoVideo videoInfo, int streamIndex, MediaCodecInfoAudio audioInfo, long timecode)
	{
		this.chunk = chunk;
		this.context = context;
		this.packetType = packetType;
		this.trackId = trackId;
		this.videoInfo = videoInfo;
		this.streamIndex = streamIndex;
		this.audioInfo = audioInfo;
		
		// createHeader reads the encryptor field, so setEncryptor must run before init for the
		// header to be flagged as encrypted.
		byte[] header = createHeader(this.context,packetType, trackId, videoInfo, streamIndex, audioInfo, timecode);
		if(header!=null)
		{
			// The header is a type-18 holder with codec -1, and its timecode is scaled by 90, so
			// 1000 becomes 90000. It stays pending until the first media block arrives.
			CupertinoTSHolder packetHolder = new CupertinoTSHolder(18,-1,header,0,header.length,timecode,timecode * 90L);
			replaceHolder(packetHolder, false);
		}
	
	}
	
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
		
		// A sample encryptor works inside the packetizer on each packet. Any other encryptor
		// leaves the packetizer plain, and whole blocks are encrypted later in replaceHolder when
		// it reports isChunkEncryptor.
		if(encryptor.isSampleEncryptor())
			packetizer.setEncryptor(encryptor);
		else
			packetizer.setEncryptor(null);
	}
	
	public void addToChunk(CupertinoPacketHolder holder,int extractAudio)
	{
	    
	    if(holder == null || packetizer==null)
	        return;
	    
	    CupertinoTSHolder outputHolder = null;
	    
		// 8 = audio, 9 = video, 18 = data
		if(holder.getType()==8)
		{
    		byte[] packet = null;
    		// extractAudio values 2, 3 and 4 produce raw MP3, AAC or AC3 data for audio-only
    		// output; any other value produces TS packets.
    		if(extractAudio == 2)
    			packet = packetizer.audioPacketsToMP3(holder.getHolders());
    		else if(extractAudio == 3)
    			packet = packetizer.audioPacketsToAAC(holder.getHolders());
    		else if(extractAudio == 4)
    			packet = packetizer.audioPacketsToAC3(holder.getHolders());
    		else
    		{
                List holders = holder.getHolders();
    			packet = packetizer.audioPacketsToTS(holders);
    		}
    		if(packet !=null)
            {
                
        		outputHolder = new CupertinoTSHolder(8, holder.getCodec(), packet, 0, packet.length, holder.getTimecode(), holder.getTimecode90());
        		outputHolder.setDataLen(holder.getDataLen());

            }
    		
            // This call runs even when packet is null. The pending block is still written, nothing
            // new is queued, and a chunk encryptor is told the flushed block is final.
            replaceHolder(outputHolder,false);

		}
		else if(holder.getType()==9)
		{
		    
		    // Codec config is only fed to the packetizer for later packets; nothing is queued, so
		    // the pending block stays unwritten.
		    if(holder.isCodecConfig())
		    {
		        packetizer.videoCodecConfigIngest(holder.getPacket());
		    }
		    else
		    {
                byte[] packet = packetizer.videoPacketToTS(holder);
                if(packet !=null)
                {
                    outputHolder = new CupertinoTSHolder(9, holder.getCodec(), packet, 0, packet.length, holder.getTimecode(), holder.getTimecode90());
                    outputHolder.setDataLen(holder.getDataLen());
                    outputHolder.setKey(holder.isKey());
                }
                                    
                replaceHolder(outputHolder,false);
		    }

		}
		else if(holder.getType()==18)
		{
			
		}
		
	}
	
	private final byte[] createHeader(DvrPlayerAdapterContextCupertino context,int packetType,int trackId,MediaCodecInfoVideo videoInfo, int streamIndex, MediaCodecInfoAudio audioInfo, long timecode)
	{
		
		byte[] header = null;
		
		boolean isEncrypted = false;
		
		if(encryptor!=null && encryptor.isSampleEncryptor())
			isEncrypted = true;
		
		// 1 = TS chunk, 2/3/4 = audio-only (ID3 tagged) output
		if(packetType == 1)
		{
			// A null context skips the counter reset.
			if(context != null && context.onChunkStartResetCounter)
			{
				packetizer.resetCounters();
			}

			header = packetizer.getTSHeader(trackId,videoInfo, streamIndex, audioInfo,isEncrypted);
		}
		else if(packetType == 3)
		{
			header = CupertinoTSPacketizer.getAudioID3TagHeader(timecode * 90L, streamIndex, audioInfo, isEncrypted);
		}
		else if(packetType == 2)
		{
			header = CupertinoTSPacketizer.getAudioID3TagHeader(timecode * 90L, streamIndex, audioInfo, isEncrypted);
		}
		else if(packetType == 4)
		{
			header = CupertinoTSPacketizer.getAudioID3TagHeader(timecode * 90L, streamIndex, audioInfo, isEncrypted);
		}

		return header;
	}
	
    final void replaceHolder(CupertinoTSHolder holder,boolean resetTsHolder)
    {
        if(pendingHolder!=null)
        {
            if(encryptor!=null && encryptor.isChunkEncryptor())
            {
                byte[] block = pendingHolder.getBlock();
                int offset = pendingHolder.getOffset();
                int len = pendingHolder.getLen();
                
                byte[] encrypted = null;
                try
                {
                    // The last argument is true only when no block follows, which marks the final
                    // block of the chunk.
                    encrypted = encryptor.encryptChunk(block, offset, len,holder==null);
                }
                catch(Exception e)
                {
                    if (errorCount < 8) {
                        WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.indexOf("", 642 / 175), errorPrefix, offset, len, e.getMessage()),e);
                        errorCount++;
                    }
                }
                
                // If encryption threw an exception, encrypted stays null and the pending block is
                // written unchanged.
                if(encrypted!=null)
                {
                    pendingHolder.setBlock(encrypted);
                    pendingHolder.setOffset(0);
                    pendingHolder.setLen(encrypted.length);
                }
            }
            
            writeToChunk(pendingHolder);
            pendingHolder = null;
        }
        
        pendingHolder = holder;
    }

	private final void writeToChunk(CupertinoTSHolder holder)
	{
	    // A null holder or a chunk that was never set by init writes nothing.
	    if(chunk != null && holder!=null)
	    {
	        byte[] packet = holder.getBlock();
            switch(holder.getType())
            {
            case 9:
                chunk.incVideoCount();
                if(holder.isKey())
                    chunk.incVideoKeyCount();
                break;
            case 8:
                chunk.incAudioCount();
                break;
            default:
                break;
            }
    	    
            int offset = holder.getOffset();
            int len = holder.getLen();
            
            chunk.addBlock(packet, offset, len);
			// Data size comes from the source holder's payload length, not from the converted
			// block length, which can include TS or encryption overhead.
			chunk.incDataSize(holder.getDataLen());
	    }
	}


	/**
	 * Sets the packet ID used for the video data
	 *
	 * @param pid id to set
	 */
	public void setVideoPID(int pid)
	{
		if(packetizer!=null)
			packetizer.setVideoPID(pid);
	}

	/**
	 * Sets the packet ID used for the audio data
	 *
	 * @param pid id to set
	 */
	public void setAudioPID(int pid)
	{
		if(packetizer!=null)
			packetizer.setAudioPID(pid);
	}

	/**
	 * Sets the packet ID used for the timed metadata data
	 *
	 * @param pid id to set
	 */
	public void setDataPID(int pid)
	{
		if(packetizer!=null)
			packetizer.setDataPID(pid);
	}
	
	/**
	 * Passes the always-send-zero-packet-length setting to the underlying packetizer
	 * @param alwaysSend setting to pass
	 */
	public void setCupertinoAlwaysSendZeroPacketLen(boolean alwaysSend)
	{
		packetizer.setCupertinoAlwaysSendZeroPacketLen(alwaysSend);
	}
	
	public boolean getCupertinoAlwaysSendZeroPacketLen()
	{
		return packetizer.getCupertinoAlwaysSendZeroPacketLen();
	}
}
