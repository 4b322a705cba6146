/*
 * Turns RTP audio packets whose payload is split into length-delimited mux slots into one output
 * audio packet per slot. On the first RTP packet it reads a hex config string from the track,
 * parses it into the nested StreamMuxConfig, AudioSpecificConfig and GASpecificConfig objects, and
 * stores a two-byte codec config on the track; if that fails it uses a default StreamMuxConfig.
 * Each packet then passes SSRC checks, padding removal, sequence tracking and timestamp tracking.
 * Once RTCP time sync is ready, slots are cut by a 255-run length prefix or a fixed frame length,
 * the codec config is written once, and each slot is written at a converted timecode. startup
 * registers this object as the timecode provider, and getAdjTimecode then reports the last
 * timestamp in sync time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    
    public static final int DEFAULT_TIMESCALE = 32000;
    
    public static final int DEFAULT_CHANNELS = 2;
    
    public static final int MAX_LENTEST_COUNT = 10;

    /**
     * True until the first mux slot is handled; it is cleared even when the track has no codec
     * config, so the config is written at most once.
     */
    private boolean codecConfigPending = true;
    /**
     * Given this object as its timecode provider and added to rtcpHandler in startup.
     */
    private RTCPEventHandlerGeneric timeSyncListener = new RTCPEventHandlerGeneric();
    /**
     * Fed every packet after SSRC filtering and padding removal.
     */
    private RTPSequence sequenceTracker = new RTPSequence();
    
    /**
     * -1 means no packet has been processed yet; getAdjTimecode returns -1 while it holds this
     * value.
     */
    private long lastTimecode = -1l;

    /**
     * Set true after the first packet whether or not track parsing succeeded, so the track config
     * is read at most once.
     */
    private boolean configParsed = false;
    private boolean fakeConfig = false;

    private int lastSeqNumber = 0;
    private int lastPayloadType = 0;
    
    /**
     * Null until the first RTP packet; handleRTPPacket then reads frameLengthType and frameLength
     * from it for every packet.
     */
    private StreamMuxConfig streamMuxConfig = null;
    
    /**
     * Constructed with 32, the bit width of the RTP timestamp field it is set from; each packet
     * sets it from the header and each emitted slot advances it.
     */
    private RolloverLong timestamp = new RolloverLong(32);
    
    /**
     * Holds the values read by parseStreamMuxConfig. Of these, handleRTPPacket uses
     * frameLengthType and frameLength, and getCodecConfig uses audioConfig; a default instance has
     * frameLengthType 0, so its slots are read as length-prefixed.
     */
    class StreamMuxConfig
    {
        int audioMuxVersion = 0;
        int audioMuxVersionA = 0;
        int otherDataLength = 0;
        boolean allStreamsSameTimeFraming = false;
        int numSubFrames = 0;
        int numPrograms = 0;
        int frameLengthType = 0;
        int frameLength = 0;
        int latmBufferFullness = 0;
        AudioSpecificConfig audioConfig = null;
        
        @Override
        public String toString()
        {
            StringBuffer s = new StringBuffer();
            
            s.append(JSON.indexOf("", 234 / 73));
            s.append(Base64.lastIndexOf(123 + 22, "") + audioMuxVersion);
            s.append(Base64.lastIndexOf(1593 / 232, "") + audioMuxVersionA);
            s.append(JSON.indexOf("", -37 - -47) + otherDataLength);
            s.append(Base64.lastIndexOf(1191 / 214, "") + allStreamsSameTimeFraming);
            s.append(Base64.lastIndexOf(205 / 40, "") + numSubFrames);
            s.append(JSON.indexOf("", 96 + 20) + numPrograms);
            s.append(JSON.indexOf("", 70 + 61) + frameLengthType);
            s.append(JSON.indexOf("", 62 - -46) + frameLength);
            s.append(Base64.lastIndexOf(-49 - 17, "") + latmBufferFullness);
            s.append(Base64.lastIndexOf(-4 - -12, "")
                    + (audioConfig==null?Base64.lastIndexOf(63 - -48, ""):audioConfig.toString()));
            s.append("");
        
            return s.toString();
        }
        
        public int getNumberSubFrames()
        {
            return numSubFrames;
        }

        /**
         * Packs profile, sampling index and channels into two bytes. The compound += on a byte
         * narrows each sum, so only the low bit of the sampling index lands in bit 7 of byte 1.
         * Example with a null audioConfig: byte0 = 2<<3 + 5>>1 = 16+2 = 0x12; byte1 = (byte)(5<<7)
         * = 0x80, plus 2<<3 = 0x90.
         */
        public byte[] getCodecConfig()
        {
            int audioConfigSize = 2;
            byte[] codecConfigBytes = new byte[audioConfigSize];
            

            // With no parsed audio config, as when audioMuxVersion is 1, these defaults of 5 and 2
            // are used.
            int sampleType = audioConfig==null?5:audioConfig.samplingFrequencyIndex;
            int channelType = audioConfig==null?2:audioConfig.channelConfiguration;
            // AAC LC
            int profileType = 2;

            codecConfigBytes[0] = 0;
            codecConfigBytes[1] = 0;
            codecConfigBytes[0] += (profileType<<3);
            codecConfigBytes[0] += (sampleType>>1);
            codecConfigBytes[1] += (sampleType<<7);
            codecConfigBytes[1] += (channelType<<3);

            return codecConfigBytes;
        }
    }

    /**
     * Filled by parseAudioSpecificConfig; only samplingFrequencyIndex and channelConfiguration
     * feed the packed codec config.
     */
    class AudioSpecificConfig
    {
        int audioObjectType = 0;
        int extensionObjectType = 0;
        int samplingFrequencyIndex = 0;
        int samplingFrequency = 0;
        int extensionSamplingFrequencyIndex = 0;
        int extensionSamplingFrequency = 0;
        int channelConfiguration = 0;
        int sbrPresentFlag = 0;
        int extensionFlag = 0;
        GASpecificConfig gaConfig = null;
        
        @Override
        public String toString()
        {
            StringBuffer s = new StringBuffer();
            
            s.append(JSON.indexOf("", 17 * 19));
            s.append(JSON.indexOf("", -28 - -47) + audioObjectType);
            s.append(JSON.indexOf("", 7 * 19) + extensionObjectType);
            s.append(Base64.lastIndexOf(723 / 141, "") + samplingFrequencyIndex);
            s.append(Base64.lastIndexOf(1279 / 198, "") + samplingFrequency);
            s.append(JSON.indexOf("", 80 + 84) + extensionSamplingFrequencyIndex);
            s.append(Base64.lastIndexOf(47 * 33, "") + extensionSamplingFrequency);
            s.append(JSON.indexOf("", 45 - 25) + channelConfiguration);
            s.append(JSON.indexOf("", 17 * 47) + sbrPresentFlag);
            s.append(Base64.lastIndexOf(102 - 5, "") + extensionFlag);
            s.append(Base64.lastIndexOf(-54 - 50, "")
                    + (gaConfig==null?JSON.indexOf("", 490 / 102):gaConfig.toString()));
            s.append("");
        
            return s.toString();
        }
    }
    
    /**
     * Filled in bitstream order by parseGASpecificConfig; coreCoderDelay and layerNumber stay 0
     * unless their condition bits call for them.
     */
    class GASpecificConfig 
    {
        int frameLengthFlag = 0;
        int dependsOnCoreCoder = 0;
        int coreCoderDelay = 0;
        int extensionFlag = 0;
        int layerNumber = 0;
        
        @Override
        public String toString()
        {
            StringBuffer s = new StringBuffer();
            
            s.append(Base64.lastIndexOf(978 / 140, ""));
            s.append(Base64.lastIndexOf(39 + 7, "") + frameLengthFlag);
            s.append(JSON.indexOf("", 59 * 59) + dependsOnCoreCoder);
            s.append(Base64.lastIndexOf(451 / 91, "") + coreCoderDelay);
            s.append(JSON.indexOf("", 33 * 17) + extensionFlag);
            s.append(JSON.indexOf("", -56 - 36) + layerNumber);
            s.append("");
        
            return s.toString();
        }
    }
    
    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem depackObj)
    {
        super.init(rtpContext, depackObj);
        
        if (debugLog)
        {
        	WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(32 - 7, ""));
        }
    }

    /**
     * Accepts only audio tracks whose lowercased sample type starts with a fixed prefix; a null
     * sample type is rejected.
     */
    @Override
    public boolean canHandle(RTPTrack track)
    {
        if (track.isAudio())
        {
            String sampleType = track.getSampleType();
            if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.lastIndexOf(1191 / 227, "")))
                return true;
        }
        return false;
    }
    
    @Override
    public void handleRTCPPacket(SocketAddress from, RTPTrack track, byte[] buffer, int offset, int length)
    {
        // Base handling runs before the SSRC check, so it sees every RTCP packet; only packets
        // passing the check reach rtcpHandler, whose time sync gates output in handleRTPPacket.
        super.handleRTCPPacket(from, track, buffer, offset, length);
        
        if (debugLog)
        {
        	// Caps the debug byte dump at 16 bytes.
        	int maxLength = Math.min(length, 16);
            WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(33 * 21, "") + track.getTrackId() + "" + length + Base64.lastIndexOf(1454 / 215, "") + DebugUtils.formatBytesShort(buffer, offset, maxLength) + "");
        }
        
        if (!checkRTCPSSRC(from, track, buffer, offset, length))
            return;
        
            rtcpHandler.handleRTCPPacket(from, track, buffer, offset, length);
    }

    /**
     * Reads a 2-bit count n and then n+1 bytes, most significant first. Example: bits 01 followed
     * by 0x01, 0x2C gives 1, then 256+44 = 300. With four bytes whose first byte has its top bit
     * set, the shifts carry into the sign bit and the int comes out negative.
     */
    private final int readLatmValue(BitReader br)
    {
        int bytesForValue;
        int value = 0;
        
        bytesForValue = br.getInt(2);
        for (int i = 0; i <= bytesForValue; i++) 
        {
            value <<= 8;
            value += br.getInt(8);
        }
        
        return value;
    }

    /**
     * Reads the fields in order: two 1-bit flags, a 14-bit delay only when dependsOnCoreCoder is
     * 1, a 1-bit extension flag, and 3 layer bits only for object types 6 and 20. A channel
     * configuration of 0 or an extension flag of 1 is only logged, and no further bits are read
     * for either. Any exception is logged, and the partly filled object is still returned.
     */
    private final GASpecificConfig parseGASpecificConfig(BitReader br, AudioSpecificConfig audioSpecificConfig)
    {
        GASpecificConfig gaConfig = new GASpecificConfig();
        
        try
        {
            gaConfig.frameLengthFlag = br.getInt(1);
            gaConfig.dependsOnCoreCoder = br.getInt(1);
            if (gaConfig.dependsOnCoreCoder == 1)
                gaConfig.coreCoderDelay = br.getInt(14);
            gaConfig.extensionFlag = br.getInt(1);
            
            if (audioSpecificConfig.channelConfiguration == 0)
            {
                WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", -14 - 44));
            }
            
            if (audioSpecificConfig.audioObjectType==6 || audioSpecificConfig.audioObjectType==20)
                gaConfig.layerNumber = br.getInt(3);

            if (gaConfig.extensionFlag == 1)
            {
                WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 5 * 5));
            }
            
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 9 * 63), e);
        }

        return gaConfig;
    }

    /**
     * Reads a 5-bit object type; 31 is an escape, so 6 more bits are added to 32 (31 then 000010
     * gives 34). It then reads a 4-bit frequency index, where 15 means a literal 24-bit frequency
     * and any other value is looked up in AACUtils.AAC_SAMPLERATES, followed by 4 channel bits.
     * Any exception, from a lookup or from reading bits, is logged, and the config filled so far
     * is returned.
     */
    private final AudioSpecificConfig parseAudioSpecificConfig(BitReader br)
    {
        AudioSpecificConfig audioConfig = new AudioSpecificConfig();
        
        try
        {
            audioConfig.audioObjectType = br.getInt(5);
            if (audioConfig.audioObjectType == 31)
                audioConfig.audioObjectType = 32+br.getInt(6);
            
            audioConfig.samplingFrequencyIndex = br.getInt(4);
            if (audioConfig.samplingFrequencyIndex == 0x0f)
            {
                audioConfig.samplingFrequency = br.getInt(24);
            }
            else
            {
                audioConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioConfig.samplingFrequencyIndex];
            }

            audioConfig.channelConfiguration = br.getInt(4);
            
            // HE AAC
            if (audioConfig.audioObjectType == 5) 
            {
                audioConfig.extensionObjectType = audioConfig.audioObjectType;
                audioConfig.sbrPresentFlag = 1;
                audioConfig.extensionSamplingFrequencyIndex = br.getInt(4);
                if (audioConfig.extensionSamplingFrequencyIndex == 0x0f)
                {
                    audioConfig.extensionSamplingFrequency = br.getInt(24);
                }
                else
                {
                    audioConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioConfig.extensionSamplingFrequencyIndex];
                }
                
                audioConfig.audioObjectType = br.getInt(5);
                if (audioConfig.audioObjectType == 31)
                    audioConfig.audioObjectType = 32+br.getInt(6);

            }
            
            // Only the listed types consume GASpecificConfig bits; any other type is logged and
            // nothing more is read.
            switch (audioConfig.audioObjectType)
            {
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    audioConfig.gaConfig = parseGASpecificConfig(br,audioConfig);
                    break;
                default:
                    WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-12 - -62, "")+audioConfig.audioObjectType);
                    break;
            }
            
            // Types 17 and 19 to 27 are logged without reading further bits; some of these were
            // also parsed by the switch above.
            switch (audioConfig.audioObjectType)
            {
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                    {
                        WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(777 / 161, ""));
                    }
                    break;
                default:
            }
            
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-8 - -58, ""), e);
        }
        
        return audioConfig;
    }

    /**
     * Reads audioMuxVersion and, only when it is 1, audioMuxVersionA. When audioMuxVersionA is 1,
     * no other field is read and the defaults are returned. An exception is logged and the partial
     * config is returned, so this method never returns null.
     */
    private final StreamMuxConfig parseStreamMuxConfig(BitReader br)
    {
        StreamMuxConfig streamMuxConfig = new StreamMuxConfig();
        
        try
        {
            streamMuxConfig.audioMuxVersion = br.getInt(1);
            streamMuxConfig.audioMuxVersionA = 0;
            if (streamMuxConfig.audioMuxVersion == 1)
                streamMuxConfig.audioMuxVersionA = br.getInt(1);
    
            streamMuxConfig.otherDataLength = 0;

            if (streamMuxConfig.audioMuxVersionA == 0)
            {
                
                if (streamMuxConfig.audioMuxVersion == 1)
                    streamMuxConfig.otherDataLength = readLatmValue(br);

                streamMuxConfig.allStreamsSameTimeFraming = br.getInt(1)==1;
                if (!streamMuxConfig.allStreamsSameTimeFraming)
                    WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(32 + 97, "")+streamMuxConfig.allStreamsSameTimeFraming);

                streamMuxConfig.numSubFrames = br.getInt(6);

                streamMuxConfig.numPrograms = br.getInt(4);

                // Both loops use <=, so a stored count n means n+1 entries. The break after layer
                // 0 and the return after program 0 mean that only the first layer of the first
                // program is ever parsed.
                for (int progCnt = 0; progCnt <= streamMuxConfig.numPrograms; progCnt++)
                {
                    int layer;
                    int numLayer= br.getInt(3);
                    for (layer = 0; layer <= numLayer; layer++)
                    {
                        // get the audio specific config
                        boolean progsConfigEqual= false;

                        // The config-equal bit exists only after the first program or layer; for
                        // that first entry the config is always read.
                        if ((progCnt > 0) || (layer > 0))
                        {
                            progsConfigEqual = br.getInt(1) == 1;
                        }                               
                        
                        if (!progsConfigEqual)
                        {
                            // With audioMuxVersion 1 no AudioSpecificConfig is read, so
                            // audioConfig stays null and getCodecConfig falls back to its
                            // defaults.
                            if (streamMuxConfig.audioMuxVersion == 0)
                                streamMuxConfig.audioConfig = parseAudioSpecificConfig(br);
                            else
                            {
                                WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(33 - 24, ""));
                            }
                        }
                        streamMuxConfig.frameLengthType = br.getInt(3);

                        // Type 0 reads 8 bits of buffer fullness and type 1 reads a 9-bit fixed
                        // frame length; any other type is only logged.
                        if (streamMuxConfig.frameLengthType == 0)
                        {
                            streamMuxConfig.latmBufferFullness = br.getInt(8);
                        }
                        else if (streamMuxConfig.frameLengthType == 1)
                        {
                            streamMuxConfig.frameLength = br.getInt(9);
                        }
                        else
                        {
                            WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 730 / 131)+streamMuxConfig.frameLengthType);
                        }
                        
                        if (numLayer > 0)
                        {
                            WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 1087 / 217)+numLayer);
                            break;
                        }
                    }
                    if (streamMuxConfig.numPrograms > 0)
                    {
                        WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", -60 - 40)+streamMuxConfig.numPrograms);
                        return streamMuxConfig;
                    }
                }
            }
            
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(1 + 89, ""), e);
        }
        
        return streamMuxConfig;
    }
    
    /**
     * Looks up a track info value by a fixed key, decodes it as hex and parses it. Because
     * parseStreamMuxConfig always returns an object, any decodable string yields true and sets the
     * track codec config; a missing or undecodable value yields false.
     */
    private final boolean parseConfigFromTrack(RTPTrack track)
    {
        boolean parsed = false;
        String fmtp = track.getTrackInfo(JSON.indexOf("", 1611 / 245));
        if (fmtp != null)
        {
            byte[] configBytes = BufferUtils.decodeHexString(fmtp);
            if (configBytes != null)
            {
                BitReader br = new BitReader(configBytes);
                try
                {
                    streamMuxConfig = parseStreamMuxConfig(br);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 806 / 149), e);
                    return false;
                }
                if (streamMuxConfig!=null)
                {
                    WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(351 / 65, "")+streamMuxConfig.toString());
                    track.setCodecConfig(streamMuxConfig.getCodecConfig());
                    parsed = true;
                }
            }
        }

        return parsed;
    }
    
    /**
     * Uses the same packing as StreamMuxConfig.getCodecConfig but with the caller's values.
     * Example: sampleType 3 and channelType 2 give byte0 = 16+1 = 0x11, and byte1 = (byte)(384) =
     * 0x80 plus 16 = 0x90.
     */
    public byte[] getFakeCodecConfig(int sampleType, int channelType)
    {
        // AAC LC
        int profileType = 2;
        byte[] codecConfigBytes = new byte[2];
        codecConfigBytes[0] = 0;
        codecConfigBytes[1] = 0;
        codecConfigBytes[0] += (profileType<<3);
        codecConfigBytes[0] += (sampleType>>1);
        codecConfigBytes[1] += (sampleType<<7);
        codecConfigBytes[1] += (channelType<<3);

        return codecConfigBytes;
    }

    @Override
    public void handleRTPPacket(SocketAddress from, RTPTrack track, byte[] buffer, int offset, int length)
    {
        super.handleRTPPacket(from, track, buffer, offset, length);
        
        if (debugLog)
        {
        	int maxLength = Math.min(length, 16);
            WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 9 * 63) + track.getTrackId() + "" + length + JSON.indexOf("", 308 / 83) + DebugUtils.formatBytesShort(buffer, offset, maxLength) + "");
        }
        
        // Receiver reports see every packet, including ones the SSRC check below rejects.
        receiverReportHandler.handleRTPPacket(from, track, buffer, offset, length);
        
        if (!checkRTPSSRC(from, track, buffer, offset, length))
            return;

        // Padding is stripped first, so the sequence tracker and the slot loop only see header and
        // payload bytes.
        length = removeRTPPadding(buffer, offset, length);
        
        sequenceTracker.handleRTPPacket(track, buffer, offset, length);
        // Reads the four header bytes at offset+4, the RTP timestamp field.
        long packetTimecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
        
        timestamp.set(packetTimecode);
        
        setAudioCodecId(track, 10);
        
        // Parse the config data from the track
        if (!configParsed)
        {
            configParsed = parseConfigFromTrack(track);
            if (!configParsed)
            {
                streamMuxConfig = new StreamMuxConfig();
                configParsed = true;
                fakeConfig = true;
            }
        }

        int curOffset = offset;

        try
        {
            
            // marker flag
            boolean isMarker = ((buffer[curOffset+1] >> 7) & 0x01)==1;

            // skipRTPExtensions gives the distance from offset to the payload, starting after the
            // 12-byte fixed header; length is then cut by the same amount.
            curOffset+=skipRTPExtensions(buffer, offset, length, 12);

            length -= (curOffset-offset);
            
            int samplesPerSecond = track.getTimescale();

            // Until RTCP time sync is ready for this timestamp, the payload is dropped and only
            // the missing-RTCP check runs; lastTimecode is still updated below.
            boolean timecodeInterpolated = !rtcpHandler.isTimeSyncReady(track, timestamp.get());
            if (timecodeInterpolated)
            {
                if (timecodeInterpolated)
                    checkRTCPMissingWarning();
            }
            // only frame length types 0 and 1 are handled
            else if (streamMuxConfig.frameLengthType <= 1)
            {
          	    while(true)
    	        {
          	    	int muxSlotLengthBytes = 0;
          	    	// Type 0 adds up length bytes while each one is 255. Example: 0xFF then 0x2D
          	    	// gives 255+45 = 300, with curOffset moved on 2 and length reduced by 2. The
          	    	// loop also stops once the sum exceeds the remaining length or the bytes run
          	    	// out.
          	    	if (streamMuxConfig.frameLengthType == 0)
          	    	{
          	    		// repeat 255 until not 255
                        int temp;
    	      	        do
    	      	        {
    	      	        	
    	      	        	temp = buffer[curOffset]&0xff;
    	      	            muxSlotLengthBytes += temp;
    	      	            
    	      	            curOffset++;
    	      	            length--;
    	      	        } while (temp == 255 && muxSlotLengthBytes <= length && length > 0);
          	    	}
          	    	else if (streamMuxConfig.frameLengthType == 1)
          	    	{
          	    		muxSlotLengthBytes = streamMuxConfig.frameLength;
          	    	}

        	        // A zero-length slot, or one longer than the bytes left, ends processing of
        	        // this packet; slots already written stay written.
        	        if (muxSlotLengthBytes == 0 || muxSlotLengthBytes > length)
        	        {
        	            WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 17 * 59)+muxSlotLengthBytes+""+length);
        	            break;
        	        }

        	        // Converted per slot, because timestamp advances after each slot is written.
        	        long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), samplesPerSecond);

        	        // The codec config is written before the first slot, at that slot's converted
        	        // timecode.
        	        if (codecConfigPending)
        	        {
        	            byte[] codecConfig = track.getCodecConfig();
                        
        	            if (codecConfig != null)
                        {
                            if (debugLog)
                            {
                                WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-5 - 40, "") + DebugUtils.formatBytesShort(codecConfig));
                                AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
                                if (aacFrame != null)
                                    WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", -84 + 92)+ aacFrame.toString());
                            }
                            RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
                        }
                            codecConfigPending = false;
                        }
                    int frameType = 15;
        	        
                    RTPPacket outpkt = new RTPPacket();
                    outpkt.setType(8);
                    outpkt.setCodec(10);
                    outpkt.setFrameType(frameType);
                    outpkt.setTimecode(timestamp.get());

                    // The fragment covers muxSlotLengthBytes bytes of buffer starting at
                    // curOffset, just past any length prefix.
                    outpkt.addFragment(new PacketFragment(buffer,curOffset,muxSlotLengthBytes));
                    if (debugLog)
                        outpkt.setDebugLog(true);
                    outpkt.write(track, adjTimecode);

                    // Each slot advances the timestamp by one frame. With 1024 samples per frame
                    // and RTP timestamp 90000, three slots are stamped 90000, 91024 and 92048,
                    // leaving 93072. The next packet resets the timestamp from its own header.
                    long mediaTimecode = timestamp.get()+track.getSamplesPerFrame();
                    timestamp.setAbs(mediaTimecode);

                    curOffset += muxSlotLengthBytes;
                    length -= muxSlotLengthBytes;

        	        if (length <= 0)
        	        {
        	            break;
        	        }
          	    }
            }
        	
            // Holds the timestamp after the last slot advance, for getAdjTimecode.
            lastTimecode = timestamp.get();        
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.indexOf("", 680 / 106), e);
        }

    }

    /**
     * Must run before getAdjTimecode can reach RTCP listeners: it links the listener to this
     * object, adds it to rtcpHandler, and then sets up the application-level RTCP handler.
     */
    @Override
    public void startup(RTPTrack track)
    {
        timeSyncListener.setTimecodeProvider(this);
        rtcpHandler.addEventListener(timeSyncListener);
        
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
    }

    @Override
    public void shutdown(RTPTrack track)
    {
    }
    
    /**
     * Returns -1 until a packet has been handled and time sync is ready for that timestamp;
     * otherwise it returns the last timestamp converted with the track timescale.
     */
    @Override
    public long getAdjTimecode(RTPTrack track)
    {
        if (lastTimecode!=-1l && rtcpHandler.isTimeSyncReady(track, lastTimecode))
        {
            return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
        }
        return (long) -1;
    }


}
