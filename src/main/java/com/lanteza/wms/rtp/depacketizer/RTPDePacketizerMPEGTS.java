/*
 * Turns MPEG-2 transport stream data arriving over RTP, either as raw 188-byte packets or wrapped
 * in RTP headers, into timed audio and video packets written to internal tracks of the owning
 * stream. handleRTPPacket removes any RTP header and passes the block to
 * handleTransportStreamBlock, which feeds an MPEG2MPTS parser. That parser calls back patAvailable
 * and pmtAvailable to choose a program and its elementary PIDs, then calls videoAvailable and
 * audioAvailable with each payload. A second parser, handleRTPPacketInner with parsePAT and
 * parsePMT, does the same work byte by byte and shares all of this object's state. Payload bytes
 * are gathered per PES into videoPacket and audioPacket, and flushVideoPacket and flushAudioPacket
 * cut them into frames, turn 33-bit time stamps into millisecond timecodes and write them; startup
 * must run first, because it loads the filters and packet types the rest relies on.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Serves both as the IMPEG2StreamListener that the MPEG2MPTS parser calls back and as the
 * IRTPTimecodeProvider handed to the RTCP event handler in startup. All state below belongs to one
 * instance and is read and changed by the packet handlers and callbacks with no synchronisation in
 * this class.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener
{
	/**
	 * Defaults used when configuration does not override them in applyContextSettings. In aligned
	 * mode a new video frame starts at the start of each PES with a new time stamp; in unaligned
	 * mode it starts at the first start code found after such a PES start. For audio, aligned mode
	 * splits frames per PES instead of rescanning a continuous byte stream.
	 */
	public static final boolean DEFAULT_VIDEOISALIGNED = false;
	public static final boolean DEFAULT_AUDIOISALIGNED = false;

	/**
	 * With the drop default on, flushVideoPacket discards any frame whose TS continuity counters
	 * skipped a value, and by default it does so without logging.
	 */
	public static final boolean DEFAULT_LOGINCOMPLETEVIDEOFRAMES = false;
	public static final boolean DEFAULT_DROPINCOMPLETEVIDEOFRAMES = true;

	/**
	 * Wall-clock mapping is off by default. Streams whose codec id is 1 are passed over during PMT
	 * selection unless importAc3 is set, and B-frame timecode adjustment in flushVideoPacket is
	 * off unless configured.
	 */
	public static final boolean DEFAULT_MAPTIMETOSYSTEMTIME = false;
	public static final boolean DEFAULT_IMPORTAC3 = false;
	public static final boolean DEFAULT_ADJUSTBFRAMETIMECODES = false;

	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000L;
	/**
	 * The low 33 bits, the width of an MPEG time stamp: 8,589,934,591 ticks, about 26.5 hours at
	 * 90 kHz.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = ((long)(1L << 33L)) - 1L;
	/**
	 * Covers bits 33 through 43. The time-mapping code keeps these bits of the mapped wall-clock
	 * time and sets them as the high part of every RolloverLong time stamp.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 0xffe00000000L;

	public static final String MPEGTSTRACKNAME_VIDEO = "";
	
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	
	/**
	 * Fixed transport packet size; handleRTPPacketInner steps through its buffer in units of this
	 * many bytes, and payload length is always 188 minus the header bytes read.
	 */
	public static final int TS_PACKETLEN = 188;
	
	/**
	 * Size of a basic RTP header with no CSRCs or extension. handleRTPPacket looks for a sync byte
	 * at this offset, with none at offset 0, to detect an RTP wrapper.
	 */
	public static final int TS_RTPHEADER = 12;
	
	public static final int TS_SYNCBYTE = 71; // 0x47
	
	public static final int TS_CONTINUITYOFFSET = 3;
	
	// SCTE35 defines
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0;
	/**
	 * handleRTPPacketInner compares the splice command type against the literal 5, the
	 * splice-insert value, and logs a warning for every other type.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 4;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 5;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 6;			
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 7;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 255;			

	// other defines
	public static final int STREAMTYPE_VIDEO_H264 = 0x1b;
	
	public static final int STREAMTYPE_VIDEO1_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO2_MPEG2 = 0x80;
	
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	
	/**
	 * Reassembly state for a PAT section spread over several TS packets. data is sized to the
	 * section bytes still expected, fill counts bytes copied so far, and continuityCounter holds
	 * the counter value the next packet must carry; any other value drops the holder.
	 */
	class PATHolder
	{
		private byte[] data=null;
		private int fill=0;
		private int continuityCounter=-1;
	}
	
	/**
	 * Same reassembly state for a PMT section, kept per PID in pmtHolders; programNumber and
	 * programInfoLength are saved from the first packet so parsePMT can be called once data is
	 * full.
	 */
	class PMTHolder
	{
		private byte[] data=null;
		private int fill=0;
		private int continuityCounter=-1;
		private int programNumber=0;
		private int programInfoLength=0;
	}
	
	/**
	 * Holds one descriptor's tag, length, system id, PID and bytes; toString prints the PID in hex
	 * and, when data is present, its length and a short byte dump.
	 */
	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;
		
		@Override
		public String toString()
		{
			return 	JSON.indexOf("", 41 + 111) + descriptorTag + JSON.indexOf("", 49 + 3) + descriptorLen +
					Base64.lastIndexOf(64 + 117, "") + systemId + JSON.indexOf("", 1 + 39) +
					Integer.toHexString(pid) + Base64.lastIndexOf(36 - -38, "") +
					((data == null)?JSON.indexOf("", 7 * 3):("" + data.length + JSON.indexOf("", 523 / 148) + DebugUtils.formatBytesShort(data)));
		}
	}

	
	/**
	 * Built on first use by buildLogPrefix and then reused.
	 */
	private String logPrefix = null;
	/**
	 * Created on the first block in handleTransportStreamBlock; null until then.
	 */
	private MPEG2MPTS transportStream = null;
	/**
	 * Program currently selected by patAvailable, compared with each new PAT to decide whether to
	 * stop its PMT.
	 */
	private ProgramAssociationTable.ProgramEntry programEntry = null;
	/**
	 * Last track passed to handleTransportStreamBlock; the parser callbacks use it, so they depend
	 * on that method having run first.
	 */
	private RTPTrack track = null;
	/**
	 * Data PIDs now started for splice information, mapped to the descriptors that caused each to
	 * be chosen; insertion order is kept.
	 */
	private Map<Integer, ArrayList<Descriptor>> dataStreamDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
	
	/**
	 * Caches the prefix only once a track is known: before that nothing is stored, so a later call
	 * builds it from the stream's application, instance and stream names.
	 */
	private final String buildLogPrefix()
	{
		if (logPrefix == null)
		{
			if (track == null)
				return "";
			logPrefix = "" + track.getStream().getAppName() + "" + track.getStream().getAppInstanceName() + "" + track.getStream().getStreamName() + JSON.indexOf("", 24 - -31);  				
		}	
		return logPrefix;
	}
	
	/**
	 * Lets callers check the shared throttle before building costly log messages.
	 */
	@Override
	public boolean logThrottleDoLog()
	{
		return loggingThrottle.doLog();
	}
	
	@Override
	public void logFatal(String msg)
	{
		// The message is split on the value of a system property and each part is logged as its
		// own line, each with the stream prefix.
		String[] lines = msg.split(System.getProperty(JSON.indexOf("", 64 - 49)));
		for(String line : lines) 
			WMSLoggerFactory.getLogger(null).fatal(buildLogPrefix() + line);
	}

	@Override
	public void logError(String msg)
	{
		String[] lines = msg.split(System.getProperty(Base64.lastIndexOf(9 - 31, "")));
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).error(buildLogPrefix() + line);
	}

	@Override
	public void logError(String msg, Exception ex)
	{
		// Same splitting as the other log methods, but the exception is attached only to the last
		// line, so the stack trace is printed once after the whole message.
		String[] lines = msg.split(System.getProperty(JSON.indexOf("", 81 + 61)));
		for (int i = 0; i < lines.length; i++)
		{
			if (i == lines.length - 1)
			{
				WMSLoggerFactory.getLogger(null).error(buildLogPrefix() + lines[i], ex);				
			}
			else
			{
				WMSLoggerFactory.getLogger(null).error(buildLogPrefix() + lines[i]);			
			}
		}
	}
	
	@Override
	public void logWarn(String msg)
	{
		String[] lines = msg.split(System.getProperty(JSON.indexOf("", -26 - 20)));
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).warn(buildLogPrefix() + line);		
	}
	
	@Override
	public void logInfo(String msg)
	{
		String[] lines = msg.split(System.getProperty(Base64.lastIndexOf(39 * 35, "")));
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).info(buildLogPrefix() + line);		
	}

	@Override
	public void logDebug(String msg)
	{
		String[] lines = msg.split(System.getProperty(Base64.lastIndexOf(31 * 17, "")));
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).debug(buildLogPrefix() + line);		
	}

	/**
	 * Chooses one program from a new PAT and moves PMT tracking to it. Programs are taken in the
	 * PAT's iteration order: with no program filter (programNumber below 0) the first real program
	 * wins, otherwise only the configured one. If nothing qualifies while a program was selected,
	 * everything started for the old program is stopped.
	 */
	@Override
	public void patAvailable(ProgramAssociationTable pat)
	{
		logInfo(Base64.lastIndexOf(61 * 41, ""));
		logInfo(pat.toString());
				
		ProgramAssociationTable.ProgramEntry newProgramEntry = null;
		for (ProgramAssociationTable.ProgramEntry p : pat.programs.values())
		{
			// Program number 0 is the network PID entry, not a program, so it is never selected.
			if (p.programNo == 0)
				continue;
			
			if (programNumber < 0)
			{
				newProgramEntry = p;
				break;				
			}
			else
			{
				if (p.programNo == programNumber)
				{
					newProgramEntry = p;
					break;				
				}
				else
				{
					logInfo(Base64.lastIndexOf(-50 + 87, "") + p.programNo + JSON.indexOf("", 23 * 35) + programNumber);					
				}
			}			
		}

		// Tuning out happens only when no entry qualifies and a program was selected before; with
		// no previous program there is nothing to stop.
		if (newProgramEntry == null && programEntry != null)
		{
			// Tune out
			logInfo(Base64.lastIndexOf(1248 / 221, ""));
			
			// The old program's PMT PID and all its elementary PIDs are stopped, and video and
			// audio are reset to -1 so the next PMT selects them afresh.
			transportStream.stopStreamPMT(programEntry);			
			
			if (videoPid != -1)
			{
				transportStream.stopStream(videoPid);
				videoPid = -1;
			}

			if (audioPid != -1)
			{
				transportStream.stopStream(audioPid);
				audioPid = -1;
			}
			
			// Data PIDs are stopped here but left in dataStreamDescriptors; pmtAvailable later
			// decides which of them to keep.
			if (dataStreamDescriptors.size() != 0)
			{
				Set<Integer> keys = dataStreamDescriptors.keySet();
				for (Integer i : keys)
				{
					transportStream.stopStream(i);
				}
			}
		}
		else
		{
			if (programEntry != null)
			{
				// The old PMT is stopped only when the program changed; startStreamPMT is then
				// called for the chosen entry on every PAT, even when it is the same entry as
				// before.
				if (programEntry.equals(newProgramEntry) == false)
					transportStream.stopStreamPMT(programEntry);
			}

			if (newProgramEntry != null)
			{
				transportStream.startStreamPMT(newProgramEntry);
				programEntry = newProgramEntry;				
			}
		}
	}

	/**
	 * Picks at most one video, one audio and, when SCTE-35 signalling is present, any number of
	 * data PIDs from a PMT, starting and stopping parser streams to match. The first stream that
	 * passes the filters wins for each kind. Video and audio tracks are created only on the first
	 * selection; later PMTs can move the PID but keep the track.
	 */
	@Override
	public void pmtAvailable(ProgramMapTable pmt)
	{
		logInfo(Base64.lastIndexOf(1167 / 183, ""));
		
		logInfo(pmt.toString());
		
		boolean scte35Handeled = false;
		LinkedHashMap<Integer, ArrayList<Descriptor>> dataStreamPids = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
		
		// Program descriptors with tag 5 are read as registration descriptors; any one whose
		// format identifier equals the fixed value marks the program as carrying splice
		// information.
		if (scte35Enabled == true & pmt.programDescriptors.size() > 0)
		{
			ArrayList<Descriptor> descriptors5 = pmt.programDescriptors.get(5);
			if (descriptors5.size() != 0)
			{
				for(Descriptor d : descriptors5)
				{
					scte35Handeled |= ((RegistrationDescriptor)d).formatIdentifier == 0x43554549;
				}
			}
			if (scte35Handeled == true)
				logInfo(Base64.lastIndexOf(42 + 47, ""));			
		}

		// The PCR PID from this table is handed to the parser each time a PMT arrives.
		transportStream.setPCRPid(pmt.PCR_PID);
        
		boolean videoFound = false;
		boolean audioFound = false;
		// Starts true when no registration matched, so the data-PID scan below only runs for
		// programs flagged above.
		boolean dataFound = scte35Handeled == false;
		
        for (ProgramMapTable.StreamInfo s : pmt.streams.values())
        {
        	// Only the first video stream whose stream type maps to a codec is considered; later
        	// video streams fall through to the data check.
        	if (s.isVideoStreamType() == true && videoFound == false)
        	{
        		int newVideoCodec = streamTypeToVideoCodec(s.streamType);

        		if (newVideoCodec >= 0)
        		{
	     		    // With a video PID filter set, every other video PID is skipped and the loop
	     		    // moves on to the next stream.
	     		    if (filterVideoPid != -1)
	     		    {
	     		    	if (s.PID != filterVideoPid)
	     		    	{
				  			logInfo(String.format(JSON.indexOf("", 21 * 51), s.PID, filterVideoPid));       		    		
	     		    		continue;
	     		    	}
	     		    }
	     		    
	     		    // A different PID for the same program: the old PID is stopped and the new one
	     		    // started, and videoPid moves to it. No new track is created and no codec
	     		    // config is reloaded in this branch.
	     		    if (videoPid >= 0 && videoPid != s.PID)
	     		    {
	     		    	if (videoPid >= 0)
	     		    		transportStream.stopStream(videoPid);
	     		    	transportStream.startStreamVideo(s.PID, videoCodec);
		  				logInfo(Base64.lastIndexOf(594 / 99, "") + Integer.toHexString(programNumber) + JSON.indexOf("", 792 / 124) + Integer.toHexString(s.PID) + JSON.indexOf("", 51 - 36) + (filterVideoPid>=0?Base64.lastIndexOf(68 + 17, "") + Integer.toHexString(filterVideoPid):Base64.lastIndexOf(1390 / 229, "")) + JSON.indexOf("", 635 / 131) + FLVUtils.videoCodecToString(newVideoCodec) + "" + s.streamType);
		     		    track.getStream().setMPEGTSVideoPID(videoPid);
		     		    videoPid = s.PID;
	     		    }
	    			else if (videoPid == -1)
	    			{
	    				logInfo(JSON.indexOf("", -11 - -14) + Integer.toHexString(programNumber) + JSON.indexOf("", 496 / 103) + Integer.toHexString(s.PID) + Base64.lastIndexOf(43 - -58, "") + (filterVideoPid>=0?JSON.indexOf("", 33 * 43) + Integer.toHexString(filterVideoPid):Base64.lastIndexOf(66 + 81, "")) + JSON.indexOf("", -53 - -26) + FLVUtils.videoCodecToString(newVideoCodec) + "" + s.streamType);
		    			
		     		    videoCodec = newVideoCodec;
		     		    track.getStream().setMPEGTSVideoPID(videoPid);
		     		    videoPid = s.PID;
		     		    
		     		    videoRtpTrack = new RTPTrack(JSON.indexOf("", 99 + 93));
		     		    
		  	    		track.getStream().addTrackInternal(videoRtpTrack);
			    		videoRtpTrack.setStream(track.getStream());
			    		videoRtpTrack.setTrackType(9);
			    		
	     		        setVideoCodecId(track, videoCodec);

	     		        videoPacket.setCodec(videoCodec);

	     		        // Track info is copied from an existing track of the stream found by name,
	     		        // and the codec config it may hold is extracted, so a config known before
	     		        // the PMT can be used for the first frames.
	     		        RTPTrack rtpTrack = track.getStream().getTrack(Base64.lastIndexOf(41 - -60, ""));
		     		    if (rtpTrack != null)
		     		    {
	     			        for (String trackInfoKey : rtpTrack.getTrackInfoKeys())
	     			        {
	     			        	String trackInfoValue = rtpTrack.getTrackInfo(trackInfoKey);
	     			        	videoRtpTrack.addTrackInfo(trackInfoKey, trackInfoValue);        	        	        	
	     			        }
	     			        
	     			        videoRtpTrack.extractCodecConfigFromTrackInfo();
	     		    	}
	     		    	transportStream.startStreamVideo(s.PID, videoCodec);
	     		    }
	    			videoFound = true;
	    			continue;
        		}
        	}
        	
        	// Audio selection follows the same pattern as video, with language and codec checks
        	// added in front.
        	if (s.isAudioStreamType() == true && audioFound == false)
        	{
        		int streamType = s.streamType;
        		int newAudioCodec = streamTypeToAudioCodec(streamType);
        		if (newAudioCodec >= 0)
        		{
        			ArrayList<Descriptor> languageDescriptors = null;
        			boolean matchAudioLanguage = false;
        			String twoLetterCodes = null;
        			
        			// Descriptors with tag 10 are read as language descriptors; every code in them
        			// is gathered for logging, and any code equal to audioLanguage, ignoring case,
        			// marks a match.
        			ArrayList<Descriptor> languages = s.descriptors.get(10);
        			if(languages != null)
        			{
        				Iterator<Descriptor> lit = languages.iterator();
        				while (lit.hasNext())
        				{
        					LanguageDescriptor ld = (LanguageDescriptor)lit.next();
        					for(LanguageDescriptor.LanguageCode lc : ld.codes.values())
        					{
        						if (twoLetterCodes == null)
        							twoLetterCodes = lc.code;
        						else
        							twoLetterCodes += "" + lc.code;
        						
        						// When no language is configured every code counts as a match, so
        						// the check below only rejects streams when a language is set.
        						if (audioLanguage == null || lc.code.toLowerCase().equals(audioLanguage.toLowerCase()))
        							matchAudioLanguage = true;
        					}
        				}
            			languageDescriptors = languages;
        			}
        			
        			// With no language descriptor a fixed placeholder is logged instead of codes.
        			if (twoLetterCodes == null || languageDescriptors == null)
        			{
        				twoLetterCodes = JSON.indexOf("", 5 * 13);
        			}

	        		// A configured language rejects streams that lack a matching code, including
	        		// streams with no language descriptor at all.
	        		if (audioLanguage != null && matchAudioLanguage == false)
	        		{	    			
	    				logInfo(JSON.indexOf("", 31 + 96) + s.PID + Base64.lastIndexOf(35 * 29, "") + audioLanguage);     		    		
	        			continue;
	        		}
	        		
	     		    if (filterAudioPid != -1)
	     		    {
	     		    	if (filterAudioPid != s.PID)
	     		    	{
				  			logInfo(Base64.lastIndexOf(806 / 140, "") + s.PID + Base64.lastIndexOf(43 * 53, "") + filterAudioPid);  
	     		    		continue;
	     		    	}
	     		    }
	     		    
	     		    // Codec id 1 is skipped unless importAc3 is set, so such a stream can still be
	     		    // passed over for a later audio stream in the same PMT.
	     		    if (newAudioCodec == 1 && importAc3 == false)
	     		    {
	     		    	logInfo(JSON.indexOf("", 1215 / 188) + s.PID + Base64.lastIndexOf(314 / 83, ""));
			  			continue;
	     		    }
	     		        
	     		    // As with video, a PID change only moves audioPid and the started stream; the
	     		    // existing audio track and codec are kept.
	     		    if (audioPid >= 0 && audioPid != s.PID)
	     		    {
	     		    	if (audioPid >= 0)
	     		    		transportStream.stopStream(audioPid);
	     		    	transportStream.startStreamAudio(s.PID, audioCodec);

	     		    	logInfo(Base64.lastIndexOf(501 / 156, "") + Integer.toHexString(programEntry.programNo) + JSON.indexOf("", 362 / 104) + Integer.toHexString(s.PID) + Base64.lastIndexOf(496 / 80, "") + (filterAudioPid>=0?JSON.indexOf("", 58 - 20) + Integer.toHexString(filterAudioPid):(audioLanguage!=null?Base64.lastIndexOf(68 - 39, "") + audioLanguage:JSON.indexOf("", 152 / 39))) + JSON.indexOf("", 60 + 94) + FLVUtils.audioCodecToString(newAudioCodec) + "" + s.streamType + JSON.indexOf("", 848 / 147) + twoLetterCodes);
		     		    
		     		    track.getStream().setMPEGTSAudioPID(audioPid);
		     		    audioPid = s.PID;
	     		    }
	    			else if (audioPid == -1)
	    			{
	    				logInfo(Base64.lastIndexOf(231 / 68, "") + Integer.toHexString(programEntry.programNo) + JSON.indexOf("", 53 - -59) + Integer.toHexString(s.PID) + JSON.indexOf("", 13 * 57) + (filterAudioPid>=0?JSON.indexOf("", 23 * 31) + Integer.toHexString(filterAudioPid):(audioLanguage!=null?JSON.indexOf("", 6 - 15) + audioLanguage:Base64.lastIndexOf(88 + 22, ""))) + JSON.indexOf("", 1173 / 245) + FLVUtils.audioCodecToString(newAudioCodec) + "" + s.streamType + JSON.indexOf("", 49 * 9) + twoLetterCodes);

	    				audioCodec = newAudioCodec;
		     		    track.getStream().setMPEGTSAudioPID(audioPid);
		     		    audioPid = s.PID;

		     		   	audioRtpTrack = new RTPTrack(JSON.indexOf("", 45 * 51));
		     		    
		  	    		track.getStream().addTrackInternal(audioRtpTrack);
			    		audioRtpTrack.setStream(track.getStream());
			    		audioRtpTrack.setTrackType(8);

	     		        setAudioCodecId(track, audioCodec);

	     		        audioPacket.setCodec(audioCodec);
	     		        
	     		       	RTPTrack rtpTrack = track.getStream().getTrack(Base64.lastIndexOf(57 - -50, ""));
		     		    if (rtpTrack != null)
		     		    {
	     			        for (String trackInfoKey : rtpTrack.getTrackInfoKeys())
	     			        {
	     			        	String trackInfoValue = rtpTrack.getTrackInfo(trackInfoKey);
	     			        	audioRtpTrack.addTrackInfo(trackInfoKey, trackInfoValue);        	        	        	
	     			        }
	     			        
	     			        audioRtpTrack.extractCodecConfigFromTrackInfo();
	     		    	}
	     		    	transportStream.startStreamAudio(s.PID, audioCodec);
	    			}
	    			audioFound = true;
	    			continue;
        		}
        	}
        	
        	// Only for programs flagged as carrying splice information: descriptors with tag 0x8a
        	// or 0x52 on any stream are collected under that stream's PID.
        	if (dataFound == false)
        	{
        		for(Descriptor d : s.descriptors.get(0x8a)) 
        		{
	        		ArrayList<Descriptor> ds = dataStreamPids.get(s.PID);
	        		if (ds == null)
	        			ds = new ArrayList<Descriptor>();
	        		ds.add(d);
	        		dataStreamPids.put(s.PID, ds);
	        		
	        		logInfo(Base64.lastIndexOf(53 * 11, "") + s.PID);
        		}
        		
        		for(Descriptor d : s.descriptors.get(0x52)) 
        		{
	        		ArrayList<Descriptor> ds = dataStreamPids.get(s.PID);
	        		if (ds == null)
	        			ds = new ArrayList<Descriptor>();
	        		ds.add(d);
	        		dataStreamPids.put(s.PID, ds);
        		}

        		// A PID with at least one such descriptor is started as a splice-information
        		// stream.
        		if (dataStreamPids.containsKey(s.PID))
        		{
        			transportStream.startStreamSCTE(s.PID);
        		}
        	}
        	
        	// The loop ends early only when video and audio were both found and no data scan is
        	// needed; with a data scan, dataFound stays false and every stream is examined.
        	if (videoFound && audioFound && dataFound)
        	{
        		break;
        	}
        }

        // A PMT that no longer lists a usable video stream stops the old video PID; the video
        // track stays.
        if (videoFound == false && videoPid != -1)
        {
        	// stop video
        	logInfo(Base64.lastIndexOf(283 / 66, "") + videoPid + JSON.indexOf("", 31 + 38));

        	transportStream.stopStream(videoPid);

        	videoPid = -1;
        }
        
        if (audioFound == false && audioPid != -1)
        {
        	// stop audio
        	logInfo(Base64.lastIndexOf(114 + 95, "") + audioPid + JSON.indexOf("", 21 * 37));
        	
        	transportStream.stopStream(audioPid);
        	audioPid = -1;
        }
        
        // Reconciles the data PIDs. Example: the map holds 0x1F0 and 0x1F1 and the new PMT lists
        // 0x1F1 and 0x1F2; after putAll it holds all three, then 0x1F0 is stopped and removed,
        // leaving the new set with updated descriptors.
        if (dataStreamPids.size() > 0)
        {
        	dataStreamDescriptors.putAll(dataStreamPids);
        	
        	Iterator<Integer> keys = dataStreamDescriptors.keySet().iterator();
        	while (keys.hasNext())
        	{
        		int pid = keys.next();
        		if (dataStreamPids.containsKey(pid) == false)
        		{
        			transportStream.stopStream(pid);
        			keys.remove();
        		}
        	}
        }
        else if (dataStreamDescriptors.size() > 0)
        {
        	Iterator<Integer> keys = dataStreamDescriptors.keySet().iterator();
        	while (keys.hasNext())
        	{
        		int pid = keys.next();
        		transportStream.stopStream(pid);
        		keys.remove();
        	}        	
        }
	}

	/**
	 * Splice information tables are only logged here.
	 */
	@Override
	public void sitAvailable(SpliceInformationTable sit)
	{
  		logInfo(JSON.indexOf("", 667 / 108) + sit.toString());
	}
	
	/**
	 * Adaptation fields from the parser are ignored by this listener.
	 */
	@Override
	public void adaptationFieldAvailable(AdaptationField adaptationField)
	{
		
	}

	/**
	 * Receives each video payload from the parser, with a PES header only on packets that start a
	 * PES. It checks TS continuity, then either cuts frames at PES starts (aligned mode) or finds
	 * the frame boundary by start code (unaligned mode). Frames are closed by flushVideoPacket
	 * when the next frame starts.
	 */
	@Override
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesh)
	{
		if (packet.continuityCounter >= 0)
		{
			if (videoContinuityCounter >= 0)
			{
				// videoContinuityCounter holds the count expected next and is compared modulo 16,
				// the TS counter width. Example: the first packet carries 14, so 15 is expected
				// next, then 16, which matches a packet carrying 0. A mismatch marks the frame
				// broken until flushVideoPacket resets both fields.
				if (videoContinuityCounter % 16 != packet.continuityCounter)
					videoContinuityOk = false;
				
				videoContinuityCounter++;
			}	
			else
			{
				videoContinuityCounter = packet.continuityCounter + 1;
				videoContinuityOk = true;
			}
		}
		
   		// While wall-clock mapping is on and not yet done, each packet is dropped until one
   		// carries a PES header whose time stamp tryMapSystemTime accepts; that packet is then
   		// processed normally.
   		if (mapTimeToSystemTime && systemTimeMapped == false)
   		{
   			if (pesh != null)
   			{
   				if (tryMapSystemTime(pesh.PTS, pesh.DTS) == false)
   					return;
   			}
   			else
   				return;
   		}

   		// The payload is copied into a fresh array, so fragments appended below can reference it
   		// after this call returns.
   		byte[] payload = new byte[payloadLen];
		packet.payloadRead(payload, 0, payloadLen);
		
		// currentTimecode changes only when a PES header carries a PTS, so packets without one
		// compare against the last PTS seen.
		if (pesh!= null && pesh.PTS >= 0)
			currentTimecode = pesh.PTS;

		if(videoIsAligned)
		{
			if (pesh != null)
			{
				// A PES with the same PTS as the frame in progress extends that frame instead of
				// starting a new one. Starting a frame resets the count to 0 and each extension
				// needs it to be 30 or less, so up to 31 extensions are allowed by default before
				// a same-time PES forces a new frame.
				if(sameTimecodeCount <= maxSameTimecodeCount && lastFrameTime == currentTimecode)
				{
					if(frameStarted)
						addVideoPayloadLength(track, pesh.length);
					sameTimecodeCount++;
				}
				else
				{
					if(frameStarted)
						flushVideoPacket(track);
					startVideoFrame(track, pesh.length, pesh.PTS, pesh.DTS);
					frameStarted = true;
					lastFrameTime = currentTimecode;
					sameTimecodeCount = 0;
				}
			}
			// Every payload of the open frame is appended with its real continuity counter, which
			// feeds the audio-independent video frame check.
			appendVideoData(track, packet.continuityCounter, payload, 0, payloadLen);
		}
		else
		{
			// Unaligned mode: a PES that starts a new frame is not cut at the PES start. Its first
			// two payload chunks are gathered in pendingBuffer and searched for the first 00 00
			// 01; bytes before it finish the previous frame, and the new frame starts at the start
			// code with the time stamps saved from that PES header.
			if(pendingBuffer != null)
			{
				ensurePendingCapacity(pendingLength + payloadLen);
		    	System.arraycopy(payload, 0, pendingBuffer, pendingLength, payloadLen);
		    	pendingLength += payloadLen;
		    	pendingChunkCount++;
		    	if(pendingChunkCount >= 2)
		    	{
					// Example: pendingBuffer starts 3A 00 00 00 01 65. The match is at i = 2 and
					// preceded by a zero, so i moves to 1, the single byte 3A is appended to the
					// open frame, and the new frame begins with the four-byte start code.
					for(int i = 0; i < pendingLength - 2; i++)
					{
						if(pendingBuffer[i + 0] == 0 && pendingBuffer[i + 1] == 0 && pendingBuffer[i + 2] == 1)
						{
							if(i > 0 && pendingBuffer[i - 1] == 0)
								i--;
							if(i>0 && frameStarted)
								appendVideoData(track, -1, pendingBuffer, 0, i);
							
							if(frameStarted)
								flushVideoPacket(track);

							// The new frame gets expected length 0, meaning unknown, so
							// flushVideoPacket accepts it without comparing byte counts.
							startVideoFrame(track, 0, pendingPts, pendingDts);
							frameStarted = true;
							// Continuity counter -1 skips the continuity check in
							// appendVideoFragment's caller chain; these bytes were already checked
							// when they arrived.
							appendVideoData(track, -1, pendingBuffer, i, pendingLength - i);
							break;
						}
					}
					// The gathered bytes are released whether or not a start code was found; when
					// none was found they are not appended to any frame.
					pendingBuffer = null;
					pendingChunkCount = 0;
					pendingLength = 0;				    		
			    	return;
		    	}
			}
			else
			{
				if(pesh != null)
				{
					// A repeated PTS within the extension limit keeps the current frame open;
					// adding 0 leaves expectedVideoLength unchanged, and the payload falls through
					// to be appended below because pendingBuffer stays null.
					if(sameTimecodeCount <= maxSameTimecodeCount && lastFrameTime == currentTimecode)
					{
						if(frameStarted)
							addVideoPayloadLength(track, 0);
						sameTimecodeCount++;
					}
					else
					{
						pendingPesLength = pesh.length;
						pendingPts = pesh.PTS;
						pendingDts = pesh.DTS;
						
				    	// Sized to at least 1024 bytes; ensurePendingCapacity grows it when the
				    	// second chunk arrives.
				    	pendingBuffer = new byte[Math.max(1024, payloadLen)];
					    pendingChunkCount = 0;
					    pendingLength = 0;
					    System.arraycopy(payload, 0, pendingBuffer, pendingLength, payloadLen);
					    pendingLength += payloadLen;
					    pendingChunkCount++;
					    lastFrameTime = currentTimecode;
					    sameTimecodeCount = 0;
				    }
				}
				// Packets without a PES header, and repeated-PTS PES starts, go straight into the
				// open frame; only a new-frame PES start is diverted into pendingBuffer.
				if(pendingBuffer == null)
				{
					appendVideoData(track, -1, payload, 0, payloadLen);
				}
			}				
		}
	}

	/**
	 * Receives each audio payload from the parser. Mapping to wall-clock time gates packets
	 * exactly as in videoAvailable, and each PES start closes the previous audio PES before
	 * opening a new one.
	 */
	@Override
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesh)
	{
   		if (mapTimeToSystemTime && systemTimeMapped == false)
   		{
   			if (pesh != null)
   			{
   				if (tryMapSystemTime(pesh.PTS, pesh.DTS) == false)
   					return;
   			}
   			else
   				return;
   		}
		
   		if (pesh != null)
   		{
			// The previous PES is flushed whether or not it is complete; flushAudioPacket writes
			// only when every declared byte arrived, and otherwise just resets.
			flushAudioPacket(track);
			startAudioPacket(track, pesh.length, pesh.PTS, pesh.DTS);
		}
		
		// Copied into a fresh array because aligned mode keeps fragments that point into this
		// payload until the PES is flushed.
		byte[] payload = new byte[payloadLen];
		packet.payloadRead(payload, 0, payloadLen);
		appendAudioData(track, packet.continuityCounter, payload, 0, payloadLen);
	}
	
	
	/**
	 * Entry point for one block of TS data, called by handleRTPPacket. It must be called before
	 * any parser callback can use track.
	 */
	protected void handleTransportStreamBlock(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		this.track = track;
		
		// The parser is created on the first block only, with this object as listener and PAT
		// tracking started, so PAT and PMT callbacks can drive program selection from then on.
		if (transportStream == null)
		{
			// Tune in TS 
			logInfo(Base64.lastIndexOf(1384 / 209, ""));
			
			transportStream = new MPEG2MPTS();
			transportStream.listen(this);
			
			transportStream.startStreamPAT();
		}

        // Errors from one block are logged through the throttle and not rethrown, so later blocks
        // are still processed.
        try
        {
        	transportStream.processNewBuffer(buffer, offset, length);
        }
        catch (IllegalArgumentException e)
        {
            if (logThrottleDoLog())
            	logWarn(JSON.indexOf("", 316 / 101) + e.toString());
        } 
        catch (IOException e)
        {
            if (logThrottleDoLog())
            	logWarn(Base64.lastIndexOf(643 / 201, "") + e.toString());
        } 
        catch (Exception e)
        {
            if (logThrottleDoLog())
            	logError(Base64.lastIndexOf(26 - 42, "") + e.toString());
        } 
	}

	/**
	 * Ties the 33-bit stream clock to the wall clock. The current time in 90 kHz ticks keeps its
	 * upper bits while its low 33 bits are replaced by the stream's DTS, or its PTS when DTS is
	 * negative. The mapping is refused when the stream time, the mapped time or the current time
	 * lies within systemTimeWindow milliseconds of either end of the 33-bit range, where a wrap
	 * could put the two clocks in different cycles. On success the upper bits become the high part
	 * of every RolloverLong time stamp.
	 */
	private final boolean tryMapSystemTime(long pts, long dts)
	{
		boolean deviceTimeOk = false;
		
		long sysNow = System.currentTimeMillis() * 90;
		long sysNowMod = sysNow & SYSTEMTIME_ROLLOVERMASK;
		long newTime = (dts >= 0)?dts:pts;
		// Example: sysNowMod is 5,000,000 and the stream DTS is 5,090,000, so mappedSystemTime is
		// sysNow plus 90,000 ticks, one second ahead of the wall clock.
		long mappedSystemTime = sysNow + (newTime - sysNowMod);
		long mappedSystemTimeMod = mappedSystemTime & SYSTEMTIME_ROLLOVERMASK;
		// With the default window of 2000 ms this is 180,000 ticks, so each checked value must lie
		// between 180,000 and 8,589,754,591.
		long systemWindow = systemTimeWindow * 90;
        
		if(newTime < 0 || newTime < (systemWindow) || newTime > (SYSTEMTIME_ROLLOVERMASK - systemWindow))
			deviceTimeOk = false;
		else
		{
			if(mappedSystemTimeMod < (systemWindow) || mappedSystemTimeMod > (SYSTEMTIME_ROLLOVERMASK - systemWindow))
				deviceTimeOk = false;
			else if(sysNowMod < (systemWindow) || sysNowMod > (SYSTEMTIME_ROLLOVERMASK  - systemWindow))
				deviceTimeOk = false;
			else
				deviceTimeOk = true;					
		}
		
		// systemTimeMapped stays true for the life of the object, so the mapping is done once and
		// never repeated.
		if(deviceTimeOk)
		{
			systemTimeMapped = true;

	  		// Only bits 33 to 43 are kept; the low 33 bits keep coming from each time stamp as it
	  		// is set.
	  		long systemTimeHigh = mappedSystemTime & SYSTEMTIME_HIGHMASK;
	  		logInfo(Base64.lastIndexOf(278 / 77, "") + Long.toHexString(systemTimeHigh));

	  		audioTimestamp.setHighBits(systemTimeHigh);
	  		videoTimestamp.setHighBits(systemTimeHigh);
	  		videoPts.setHighBits(systemTimeHigh);
	  		videoDts.setHighBits(systemTimeHigh);
	  		ptsTimestamp.setHighBits(systemTimeHigh);
		}
		
		return deviceTimeOk;
	}

	/**
	 * Holds a reference to a slice of a byte array; tempChunks of this type is cleared whenever a
	 * video frame starts or is flushed.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * Slice reference with an index; cleared at each video frame start and flush.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int index = 0;
		
		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			index = 0;
		}
	}
	
	/**
	 * Rows map a stream type in column 0 to a codec id in column 1 for streamTypeToVideoCodec; a
	 * stream type with no row maps to -1 and is passed over by both PMT handlers.
	 */
	public static final int[][] STREAMTYPES_VIDEO = {};

	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0f;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	public static final int STREAMTYPE_PRIVATE_DATA = 0x06;
	public static final int STREAMTYPE_AUDIO_AC3_ATSC = 0x81;
	public static final int STREAMTYPE_AUDIO_EAC3_ATSC = 0x87;

	/**
	 * Same layout as STREAMTYPES_VIDEO, read by streamTypeToAudioCodec.
	 */
	public static final int[][] STREAMTYPES_AUDIO = {};

	private RTPSequence rtpSequence = new RTPSequence();

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Time-sync id for RTCP timecode conversion; getAdjTimecode returns -1 while it is -1.
	 */
	private long timeSyncId = -1;
	private long lastTimecode = -1;
	private boolean resetOnStart = true;
	private int packetCounter = 0;
	/**
	 * PID of the network information table, recorded by parsePAT from program number 0; packets on
	 * it are recognised and otherwise ignored.
	 */
	private int networkPid = -1;
	/**
	 * PMT PIDs from parsePAT; handleRTPPacketInner only parses a PMT on a PID found here.
	 */
	private Set<Integer> programMapPids = new HashSet<Integer>();
	/**
	 * Selected elementary PIDs; -1 means none is selected and no payload is routed for that kind.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * PID filters from configuration; -1 means any PID of the right kind may be chosen.
	 */
	private int filterVideoPid = -1; 
	private int filterAudioPid = -1; 
	/**
	 * Audio language filter compared ignoring case; null means no language check.
	 */
	private String audioLanguage = null;
	/**
	 * Program filter; below 0 means the first program in the PAT is taken.
	 */
	private	int programNumber = -1;

	/**
	 * Gates the detailed dumps to standard output in the byte-level parser.
	 */
	private boolean debugOutput = false;

	private boolean pendingDiscard = false;
	
	private RTPTrack audioRtpTrack = null;
	private RTPTrack videoRtpTrack = null;

	/**
	 * PTS of the frame now open, compared with currentTimecode to spot PES starts that continue
	 * the same frame.
	 */
	private long lastFrameTime = -1;
	private long currentTimecode = -1;
	
	private int audioCodec = -1;
	/**
	 * Declared length of the audio PES being gathered; -1 means no PES is open and appendAudioData
	 * ignores incoming bytes.
	 */
	private int expectedAudioLength = -1;
	private int receivedAudioLength = 0;
	/**
	 * Cleared in flushAudioPacket once the codec is not 10 or the audio track has a codec config;
	 * aligned audio is written only after that.
	 */
	private boolean codecConfigPending = true;
	/**
	 * Audio PES time stamp with 33-bit rollover; its high bits can be set by the wall-clock
	 * mapping.
	 */
	private RolloverLong audioTimestamp = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * Bytes of the AAC header still to strip from the start of an aligned single-frame PES.
	 */
	private int audioCodecConfigLength = 0;
	/**
	 * Sample-rate and channel indexes of the last AAC config sent; -1 until the first one, which
	 * forces a config to be written.
	 */
	private int audioRateIndex = -1;
	private int audioChannelIndex = -1;
	private boolean codecConfigChanged = false;
	/**
	 * 0 while unknown for this PES, 1 when the PES holds more than one frame and must be split
	 * from audioBuffer, -1 when it holds one frame passed as fragments.
	 */
	private int audioFrameSizeState = 0;
	private boolean audioIsAligned = DEFAULT_AUDIOISALIGNED;
	private boolean videoIsAligned = DEFAULT_VIDEOISALIGNED;
	private int sameTimecodeCount = 0;
	/**
	 * Upper bound on same-PTS PES extensions, configurable through applyContextSettings.
	 */
	private int maxSameTimecodeCount = 30;
	private boolean frameStarted = false;
	/**
	 * Start of a new frame in unaligned mode while its first two chunks are searched for a start
	 * code; null when no search is in progress.
	 */
	private byte[] pendingBuffer = null;
	private int pendingLength = 0;
	private int pendingChunkCount = 0;
	private long pendingPts = 0;
	private long pendingDts = 0;
	private int pendingPesLength = 0;
	/**
	 * Whole PES bytes for audio that must be split into frames; audioLeftover holds an unfinished
	 * frame tail copied in front of the next PES's bytes.
	 */
	private byte[] audioBuffer = null;
	private byte[] audioLeftover = null;
	/**
	 * Largest audio frame seen, used to bound how much leftover is carried over.
	 */
	private int maxAudioFrameSize = -1;
	private boolean loggedRtpHeader = false;
	/**
	 * Expected next audio continuity count and whether the current PES has seen no gap.
	 */
	private int audioContinuityCounter = -1;
	private boolean audioContinuityOk = true;
	private int videoContinuityCounter = -1;
	private boolean videoContinuityOk = true;
	private boolean dropIncompleteVideoFrames = DEFAULT_DROPINCOMPLETEVIDEOFRAMES;
	private boolean logIncompleteVideoFrames = DEFAULT_LOGINCOMPLETEVIDEOFRAMES;
	private int videoCodec = -1;
	/**
	 * Declared byte count of the open video frame; 0 or less means unknown and accepted by
	 * flushVideoPacket.
	 */
	private int expectedVideoLength = -1;
	private int videoBytesBuffered = 0;
	/**
	 * Stays true until a video codec config is found; no video frame is written while it is true.
	 */
	private boolean codecConfigNeeded = true;
	
	/**
	 * Frame time stamp, set from DTS when present, otherwise PTS.
	 */
	private RolloverLong videoTimestamp = new RolloverLong(33);
	
	/**
	 * Separate PTS and DTS kept so flushVideoPacket can derive a composition offset when both are
	 * present.
	 */
	private RolloverLong videoPts = new RolloverLong(33);
	private boolean hasVideoPts = false;
	
	private RolloverLong videoDts = new RolloverLong(33);
	private boolean hasVideoDts = false;
		
	private RTPPacket videoPacket = new RTPPacket();
	private int videoFragmentCount = 0;
	
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment currentFragment = null;
	private int pendingSize = 0;
	private boolean fragmentOpen = false;
	
	private Set<Integer> reportedPids = new HashSet<Integer>();
	private Set<Integer> reportedProgramPids = new HashSet<Integer>();
    
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempBytes = 0;
	
	private ITranscode transcoder = null;

	private int spareOffset = -1;
	private int packetOffset = -1;
	private byte[] currentPacket = null;
	private int currentPacketOffset = 0;
	private long lastAudioPts = -1;
	private long lastVideoPts = -1;

	/**
	 * When on, each H.264 frame is held one flush so its timecode can be adjusted if the next
	 * frame's is earlier; pendingBFramePacket is the held frame and lastBFrameTimecode the latest
	 * timecode written that way.
	 */
	private boolean adjustBFrameTimecodes = DEFAULT_ADJUSTBFRAMETIMECODES;
	private RTPPacket pendingBFramePacket = null;
	private long lastBFrameTimecode = -1;

	private boolean scte35Enabled = false;
	private RolloverLong ptsTimestamp = new RolloverLong(33);
	private byte[] spareBuffer = null;
	private int spareIndex = -1;
	private int spareCounter = 0;
	/**
	 * Splice-information PID taken from the first PMT stream with type 0x86 while SCTE-35 is
	 * enabled; -1 until then.
	 */
	private int scte35Pid = -1;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	/**
	 * MP3 header parse state and a 4-byte scratch array, created on first use and reused for every
	 * MP3 header check.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;

	// 188 byte packets seen in RTP mode
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	/**
	 * In-progress PAT section in the byte-level parser; null when none is being reassembled.
	 */
	private PATHolder patHolder = null;

	private boolean mapTimeToSystemTime = DEFAULT_MAPTIMETOSYSTEMTIME;
	private long systemTimeWindow = 2000;
	/**
	 * Set once a stream time stamp has been tied to the wall clock; from then on packets are no
	 * longer held back.
	 */
	private boolean systemTimeMapped = false;
	
	/**
	 * Added to every PTS and DTS decoded by handleRTPPacketInner; static, so it applies to all
	 * instances.
	 */
	public static long debugTSOffset = 0;

	private boolean importAc3 = DEFAULT_IMPORTAC3;
	
	/**
	 * Changes the offset for every instance at once and prints the new value to standard output.
	 */
	public static void setDebugTSOffset(long offset)
	{
		System.out.println(Base64.lastIndexOf(-46 - -32, "") + offset);
		debugTSOffset = offset;
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 6 - 45));
	}

	/**
	 * Loads settings in two layers: the general properties first, then the stream's own
	 * de-packetizer context, so stream settings are applied last. PID, program and language
	 * filters come from the stream context, given the stream's own values; if reading the stream
	 * context throws, the stream's values are used directly. It also sets the default packet types
	 * and codecs and registers this object for RTCP timecodes.
	 */
	@Override
	public void startup(RTPTrack track)
	{
		RTPDePacketizerMPEGTSContext context = new RTPDePacketizerMPEGTSContext();
		context.loadSettings(properties);
		applyContextSettings(context);

		// SCTE-35 handling is read only from the general properties, with the current field as the
		// default.
		scte35Enabled = properties.getPropertyBoolean(Base64.lastIndexOf(572 / 137, ""), scte35Enabled);

		RTPStream rtpStream = track.getRTPStream();
		try
		{
			RTPDePacketizerMPEGTSContext streamContext = rtpStream.getRTPStreamContext().getDePacketizerMPEGTSContext();
			applyContextSettings(streamContext);

			filterAudioPid = streamContext.audioPIDFilter.get(rtpStream.getMPEGTSAudioPID());
			filterVideoPid = streamContext.videoPIDFilter.get(rtpStream.getMPEGTSVideoPID());
			programNumber = streamContext.programIDFilter.get(rtpStream.getMPEGTSProgramID());
			audioLanguage = streamContext.audioLanguageFilter.get(rtpStream.getMPEGTSAudioLanguage());
		}
		catch (Exception e)
		{
			if (rtpStream != null)
			{
				filterAudioPid = rtpStream.getMPEGTSAudioPID();
				filterVideoPid = rtpStream.getMPEGTSVideoPID();
				programNumber = rtpStream.getMPEGTSProgramID();
				audioLanguage = rtpStream.getMPEGTSAudioLanguage();
			}
		}

		if (audioIsAligned)
			WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", -19 - 51) + audioIsAligned);
		if (videoIsAligned)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(32 + 116, "") + videoIsAligned);
		if (adjustBFrameTimecodes)
			WMSLoggerFactory.getLogger(null).info(JSON.indexOf("", 63 * 57) + adjustBFrameTimecodes);
		if (dropIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(3 * 53, ""));
		if (logIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(21 * 57, ""));

		// Packets start as type 8 audio with codec 10 and type 9 video with codec 7; the PMT
		// handlers replace the codec once a stream is chosen.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);

		// This object becomes the timecode provider for RTCP events, which lets getAdjTimecode
		// answer for this track.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	/**
	 * Copies each setting from a context, passing the field's present value into each get; startup
	 * calls this twice, so the stream context is read after the general one.
	 */
	private final void applyContextSettings(RTPDePacketizerMPEGTSContext context)
	{
		audioIsAligned = context.audioIsAligned.get(audioIsAligned);
		videoIsAligned = context.videoIsAligned.get(videoIsAligned);
		adjustBFrameTimecodes = context.adjustBFrameTimecodes.get(adjustBFrameTimecodes);
		dropIncompleteVideoFrames = context.dropIncompleteVideoFrames.get(dropIncompleteVideoFrames);
		logIncompleteVideoFrames = context.logIncompleteVideoFrames.get(logIncompleteVideoFrames);
		maxSameTimecodeCount = context.videoExtensionCountMax.get(maxSameTimecodeCount);
		mapTimeToSystemTime = context.mapTimeToSystemTime.get(mapTimeToSystemTime);
		systemTimeWindow = context.mapTimeToSystemTimeWindow.get(systemTimeWindow);
		importAc3 = context.importAC3.get(importAc3);
	}

	/**
	 * Linear search of STREAMTYPES_AUDIO; returns the codec id of the first matching row, or -1
	 * when the stream type has no row.
	 */
	public static int streamTypeToAudioCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return -1;
	}

	public static int streamTypeToVideoCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return -1;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		// Accepts a track only when its sample type, lower-cased, starts with one of two fixed
		// prefixes; a null sample type is rejected.
		if (sampleType == null || !sampleType.toLowerCase().startsWith(Base64.lastIndexOf(52 - -52, "")) && !sampleType.toLowerCase().startsWith(JSON.indexOf("", 842 / 183)))
			return false;
		return true;
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns the RTCP-synchronised timecode at the track's timescale once a time-sync id is
		// set and the handler reports it ready; -1 otherwise.
		if (timeSyncId != -1 && rtcpHandler.isTimeSyncReady(track, timeSyncId))
			return rtcpHandler.convertTimeSyncTimecode(timeSyncId, track.getTimescale());
		return -1;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(remoteAddress, track, buffer, offset, length);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Reads a PAT body as 4-byte records: a 2-byte program number and a 13-bit PID. Example: 00 01
	 * E1 00 adds PID 0x100 to programMapPids for program 1, while 00 00 E0 10 sets networkPid to
	 * 0x010. A length not divisible by 4 leaves the remainder unread; exceptions are logged and
	 * swallowed.
	 */
	public void parsePAT(RTPTrack track, byte[] data, int dataPtr, int tableDataLen)
	{
        try
        {
		    int pos = 0;
		    int recordCount = tableDataLen / 4;
		    for (int r = 0; r < recordCount; r++)
		    {
		        int programNumber = BufferUtils.byteArrayToInt(data, dataPtr + pos, 2);
		        pos += 2;
		        
		        int elementaryPID = BufferUtils.byteArrayToInt(data, dataPtr + pos, 2) & 0x1fff;
		        pos += 2;
		    
		        if (programNumber == 0x0000)
		        {
		            // This is the network PID
		            networkPid = elementaryPID;
		        }
		        else
		        {
		            // This is a program map table PID
		            programMapPids.add(new Integer(elementaryPID));
		        }
		        
		        if (debugOutput)
		        {
		            System.out.println(Base64.lastIndexOf(200 / 44, "") + programNumber);
		            System.out.println(JSON.indexOf("", 13 * 29) + Integer.toHexString(elementaryPID));
		        }
		    }
        }
        catch (Exception e)
        {
        	logError(JSON.indexOf("", 51 * 37), e);
        }
	}
	
	/**
	 * Walks the stream records of a PMT body, gathering language codes from each record's
	 * descriptors, and chooses audio and video PIDs for the byte-level parser. Streams of a
	 * program other than the configured one are only logged. It mirrors pmtAvailable's selection,
	 * with candidates tracked per call so only the first qualifying stream of each kind is taken
	 * from one table.
	 */
	public void parsePMT(RTPTrack track, int programNumber, byte[] data, int startPos, int tableDataLen, int programInfoLength)
	{
        try
        {
		    // data begins with the program descriptors, so programInfoLength bytes are skipped to
		    // reach the first stream record.
		    int pos = 0 + programInfoLength;
		    int audioStreamPIDCandidate = -1;
		    int videoStreamPIDCandidate = -1;
		    // A do-while, so at least one record is read even when tableDataLen is no larger than
		    // programInfoLength.
		    do
		    {
		        // Extract the stream type
		        int streamType = data[startPos + pos] & 0xff;
		        pos += 1;
		        
		        // Extract the elementary PID
		        int elementaryPID = BufferUtils.byteArrayToInt(data, startPos + pos, 2) & 0x1fff;
		        pos += 2;
		        
		        // Determine the elementary loop length
		        int elementaryInfoLength = (BufferUtils.byteArrayToInt(data, startPos + pos, 2) & 0x03ff);
		        pos += 2;
		        
		        Set<String> languages = new HashSet<String>();
		        String twoLetterCodes = "";
		        
		        if (elementaryInfoLength > 0)
		        {
		        	int desPos = 0;
		            // Descriptors are tag, length, then that many bytes; the loop needs two bytes
		            // left for tag and length and stops once the next descriptor would start at or
		            // past the end of the block.
		            while (desPos+2 <= elementaryInfoLength)
		            {
		            	int descriptorTag = data[startPos + pos + desPos] & 0xff;
		            	desPos++;
		            	int descriptorLen = data[startPos + pos + desPos] & 0xff;
		            	desPos++;
		            	
		            	// Tag 0x0a with at least 3 bytes holds a three-letter language code; it is
		            	// stored lower-cased so it can be compared with audioLanguage.
		            	if (descriptorTag == 0x0a && descriptorLen >= 3)
		            	{
		            		String str = null;
		            		try
		            		{
		            			str = new String(data, startPos + pos + desPos, 3);
		            		}
		            		catch(Exception e)
		            		{
		            			
		            		}
		            		if (str != null)
		            		{
		            			str = str.toLowerCase();
			            		languages.add(str);
			            		if (twoLetterCodes.length() > 0)
			            			twoLetterCodes += "";
			            		twoLetterCodes += str;  
		            		}
		            	}
		            		
		            	desPos += descriptorLen;
		            	            	
		            	if (desPos >= elementaryInfoLength)
		            		break;
		            }
		            // pos moves past the whole descriptor block whatever the inner loop read,
		            // keeping record parsing in step even with malformed descriptors.
		            pos += elementaryInfoLength;
		        }

		        if (twoLetterCodes.length() <= 0)
		        	twoLetterCodes = Base64.lastIndexOf(117 - 28, "");

		    	if(debugLog)
		    	{
	  				logInfo(Base64.lastIndexOf(30 + 18, "") + Integer.toHexString(elementaryPID) + JSON.indexOf("", 3 + 50) + Integer.toHexString(streamType) + Base64.lastIndexOf(77 - 18, "") + twoLetterCodes);      		    		
		    	}
		        
		        boolean procProgramPid = true;
		    	// Streams of another program are not selected; that program is still reported once
		    	// through reportedProgramPids.
		    	if (this.programNumber >= 0 && this.programNumber != programNumber)
		    	{
		    		procProgramPid = false;
		    	}

		    	Integer objectProgramNumber = new Integer(programNumber);
		    	Integer objectElementaryPID = new Integer(elementaryPID);
		        
		    	if(reportedProgramPids.contains(objectProgramNumber) == false)
		    	{
	   				logInfo(Base64.lastIndexOf(15 * 21, "") + (procProgramPid?Base64.lastIndexOf(29 * 21, ""):JSON.indexOf("", 15 * 53)) + Base64.lastIndexOf(-12 - 25, "") + Integer.toHexString(programNumber) + Base64.lastIndexOf(84 + 33, "") + (this.programNumber>=0?JSON.indexOf("", 18 - 51) + Integer.toHexString(this.programNumber):JSON.indexOf("", 5 - -25)) + ""); 
	   				reportedProgramPids.add(objectProgramNumber);
		    	}
	    	
	    		if (procProgramPid)
	    		{
	    			int streamAudioCodecID = streamTypeToAudioCodec(streamType);
	    			int streamVideoCodecID = streamTypeToVideoCodec(streamType);

	    			// Audio choice order: the PID filter if set, else the language filter, else
	    			// the first audio stream in this table whose codec is not 1, or of any codec
	    			// when importAc3 is set. audioStreamPIDCandidate makes later unfiltered
	    			// streams in the same table lose to the first.
	    			if (streamAudioCodecID >= 0)
	    			{
		    		    boolean match = false;
		    		    if (filterAudioPid >= 0)
		    		    {
			    		    if (filterAudioPid == elementaryPID)
				    		    match = true;			    		    	
		    		    }
		    		    else if (audioLanguage != null)
		    		    {
		    		    	if (languages.contains(audioLanguage.toLowerCase()))
		    		    		match = true;
		    		    }
		    		    else if (audioStreamPIDCandidate < 0 && (streamAudioCodecID != 1 || importAc3 == true))
		    		    {
		    		    	match = true;
	    		    		audioStreamPIDCandidate = elementaryPID;			    		    			
		    		    }
			    		    
		    		    if (match)
		    		    {
			    		    // With a program filter set, a match on a PID other than the current
			    		    // one moves audioPid without creating a track or changing the codec.
			    		    if (this.programNumber >= 0 && audioPid >= 0 && audioPid != elementaryPID)
			    		    {
			    		 	    logInfo(Base64.lastIndexOf(481 / 72, "") + Integer.toHexString(programNumber) + Base64.lastIndexOf(14 - -6, "") + Integer.toHexString(elementaryPID) + Base64.lastIndexOf(19 * 11, "") + (filterAudioPid>=0?JSON.indexOf("", 664 / 127) + Integer.toHexString(filterAudioPid):(audioLanguage!=null?Base64.lastIndexOf(-36 - -24, "") + audioLanguage:Base64.lastIndexOf(21 * 35, ""))) + Base64.lastIndexOf(131 / 42, "") + FLVUtils.audioCodecToString(streamAudioCodecID) + "" + streamType + JSON.indexOf("", 262 / 72) + twoLetterCodes);

			    		    	track.getStream().setMPEGTSAudioPID(audioPid);
				    		    audioPid = elementaryPID;
			    		    }
			    			else if (audioPid == -1)
			    			{
				    			reportedPids.add(objectElementaryPID);
				    			logInfo(Base64.lastIndexOf(293 / 77, "") + Integer.toHexString(programNumber) + JSON.indexOf("", 83 - 39) + Integer.toHexString(elementaryPID) + JSON.indexOf("", 25 * 23) + (filterAudioPid>=0?JSON.indexOf("", 63 * 31) + Integer.toHexString(filterAudioPid):(audioLanguage!=null?Base64.lastIndexOf(105 + 13, "") + audioLanguage:Base64.lastIndexOf(1435 / 210, ""))) + Base64.lastIndexOf(886 / 136, "") + FLVUtils.audioCodecToString(streamAudioCodecID) + "" + streamType + Base64.lastIndexOf(883 / 133, "") + twoLetterCodes);						    			

					    		audioCodec = streamAudioCodecID;
			    		    	track.getStream().setMPEGTSAudioPID(audioPid);
				    		    audioPid = elementaryPID;
				    		    
				    		    audioRtpTrack = new RTPTrack(Base64.lastIndexOf(38 - 49, ""));
				    		    
				  	    		track.getStream().addTrackInternal(audioRtpTrack);
					    		audioRtpTrack.setStream(track.getStream());
					    		audioRtpTrack.setTrackType(8);

			    		        setAudioCodecId(track, audioCodec);
			    		        
							    audioPacket.setCodec(audioCodec);

							    RTPTrack rtpTrack = track.getStream().getTrack(JSON.indexOf("", 20 + 93));
			    		        if (rtpTrack != null)
			    		        {
					    		    for (String trackInfoKey : rtpTrack.getTrackInfoKeys())
					    		    {
					    		    	String trackInfoValue = rtpTrack.getTrackInfo(trackInfoKey);
					    		    	audioRtpTrack.addTrackInfo(trackInfoKey, trackInfoValue);        	        	        	
					    		    }
					    		    
					    		    audioRtpTrack.extractCodecConfigFromTrackInfo();				    		            	
			    		        }
			    			}
		    		    }
		    		    
		    		    // Each PID is logged once across all PMTs; reportedPids is never cleared
		    		    // in this class.
		    		    if(reportedPids.contains(objectElementaryPID) == false)
		    		    {
		    		    	logInfo(Base64.lastIndexOf(39 * 17, "") + Integer.toHexString(programNumber) + Base64.lastIndexOf(59 - 10, "") + Integer.toHexString(elementaryPID) + Base64.lastIndexOf(3 + 88, "") + (filterAudioPid>=0?Base64.lastIndexOf(60 + 88, "") + Integer.toHexString(filterAudioPid):(audioLanguage!=null?Base64.lastIndexOf(19 - -55, "") + audioLanguage:JSON.indexOf("", 25 * 51))) + Base64.lastIndexOf(58 - 60, "") + FLVUtils.audioCodecToString(streamAudioCodecID) + "" + streamType + Base64.lastIndexOf(1234 / 225, "") + twoLetterCodes);						    			
	    		    		reportedPids.add(objectElementaryPID);
		    		    }
	    			}
		    		else if (streamVideoCodecID >= 0)
		    		{
		    		    boolean match = false;
		    		    if (filterVideoPid >= 0)
		    		    {
			    		    if (filterVideoPid == elementaryPID)
			    		    {
			    		    	match = true;
			    		    }
		    		    }
		    		    else if (videoStreamPIDCandidate < 0)
		    		    {
		    		    	match = true;
		    		    	videoStreamPIDCandidate = elementaryPID;
		    		    }
		    		    
		    		    if (match)
		    		    {
			    		    if (this.programNumber >= 0 && videoPid >= 0 && videoPid != elementaryPID)
			    		    {
	     		    	    	logInfo(Base64.lastIndexOf(63 + 110, "") + Integer.toHexString(programNumber) + Base64.lastIndexOf(57 + 43, "") + Integer.toHexString(elementaryPID) + JSON.indexOf("", 7 - -32) + (filterVideoPid>=0?JSON.indexOf("", 45 + 28) + Integer.toHexString(filterVideoPid):JSON.indexOf("", 68 - 43)) + Base64.lastIndexOf(33 * 55, "") + FLVUtils.videoCodecToString(streamVideoCodecID) + "" + streamType);				    		    	
		     		    	    track.getStream().setMPEGTSVideoPID(videoPid);
				    		    videoPid = elementaryPID;
			    		    }
			    			else if (videoPid == -1)
			    			{
			    				logInfo(Base64.lastIndexOf(5 * 5, "") + Integer.toHexString(programNumber) + Base64.lastIndexOf(51 - -53, "") + Integer.toHexString(elementaryPID) + Base64.lastIndexOf(93 + 32, "") + (filterVideoPid>=0?Base64.lastIndexOf(357 / 86, "") + Integer.toHexString(filterVideoPid):Base64.lastIndexOf(121 - 72, "")) + JSON.indexOf("", 257 / 39) + FLVUtils.videoCodecToString(streamVideoCodecID) + "" + streamType);
	    		    			reportedPids.add(objectElementaryPID);
					    		
					    		videoCodec = streamVideoCodecID;
				    		    track.getStream().setMPEGTSVideoPID(videoPid);
					    		videoPid = elementaryPID;

					    		videoRtpTrack = new RTPTrack(Base64.lastIndexOf(7 + 100, ""));
					    		    
					  	    	track.getStream().addTrackInternal(videoRtpTrack);
					    		videoRtpTrack.setStream(track.getStream());
					    		videoRtpTrack.setTrackType(9);
					    		
				    		    setVideoCodecId(track, videoCodec);

				    		    videoPacket.setCodec(videoCodec);
						    		
				    		    RTPTrack rtpTrack = track.getStream().getTrack(Base64.lastIndexOf(50 - 49, ""));
				    		    if (rtpTrack != null)
				    		    {
						    		    for (String trackInfoKey : rtpTrack.getTrackInfoKeys())
						    		    {
						    		    	String trackInfoValue = rtpTrack.getTrackInfo(trackInfoKey);
						    		    	videoRtpTrack.addTrackInfo(trackInfoKey, trackInfoValue);        	        	        	
						    		    }
						    		    
						    		    videoRtpTrack.extractCodecConfigFromTrackInfo();					    		            	
				    		    }
			    			}
		    		    }
		    		    
		    		    if(reportedPids.contains(objectElementaryPID) == false)
		    		    {
		    		    	logInfo(JSON.indexOf("", 93 + 123) + Integer.toHexString(programNumber) + Base64.lastIndexOf(-55 - 12, "") + Integer.toHexString(elementaryPID) + JSON.indexOf("", 49 * 61) + (filterVideoPid>=0?JSON.indexOf("", -52 - -14) + Integer.toHexString(filterVideoPid):Base64.lastIndexOf(9 * 39, "")) + JSON.indexOf("", 876 / 140) + FLVUtils.videoCodecToString(streamVideoCodecID) + "" + streamType);			    				
	    		    		reportedPids.add(objectElementaryPID);
		    		    }
		    		}
		    		else if (scte35Enabled == true && streamType == 0x86)		          
		    		{
		    		    if(reportedPids.contains(objectElementaryPID) == false)
		    		    {
		    		    	logInfo(JSON.indexOf("", 80 - 54) + Integer.toHexString(programNumber) + Base64.lastIndexOf(540 / 119, "") + Integer.toHexString(elementaryPID) + JSON.indexOf("", 59 * 39) + streamType);
		    		    	reportedPids.add(objectElementaryPID);
		    		    }
		    		    if (scte35Pid == -1)
		    		    	scte35Pid = elementaryPID;	    				        		    		
		    		}
		    		else if(reportedPids.contains(objectElementaryPID) == false)
		    		{
	    		    	logInfo(Base64.lastIndexOf(34 - -20, "") + Integer.toHexString(programNumber) + JSON.indexOf("", 351 / 85) + Integer.toHexString(elementaryPID) + Base64.lastIndexOf(39 * 29, "") + streamType);				    				
    		    		reportedPids.add(objectElementaryPID);	    		    				
		    		}
	    		}
		    } while (pos < tableDataLen);
        }
        catch (Exception e)
        {
        	logError(Base64.lastIndexOf(49 * 63, ""), e);
        }
	}

	/**
	 * Passes the packet to the base class first, then, when it looks RTP-wrapped, moves offset and
	 * length past the RTP header, padding and extensions before handing the TS data on.
	 */
	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(remoteAddress, track, buffer, offset, length);
				
		// crude check for RTP wrapper
		if (buffer[offset] != (byte)TS_SYNCBYTE && length >= 200 && buffer[offset + TS_RTPHEADER] == (byte)TS_SYNCBYTE)
		{
			int plen = removeRTPPadding(buffer, offset, length);
			int hpos = skipRTPExtensions(buffer, offset, plen, TS_RTPHEADER);
			offset += hpos;
			length = plen - hpos;
			
			// The wrapper is logged once per object.
			if(loggedRtpHeader == false)
			{
				logInfo(Base64.lastIndexOf(57 * 41, ""));
				loggedRtpHeader = true;
			}
		}

		handleTransportStreamBlock(remoteAddress, track, buffer, offset, length);
	}

    /**
     * Result of splice_time: whether a time was given, the 33-bit PTS, and the number of bytes
     * consumed.
     */
    class SpliceTime
    {
    	boolean timeSpecified = false;
    	long ptsTime = 0;
    	int byteLength = 0;

		@Override
		public String toString()
    	{
    		return JSON.indexOf("", 584 / 96) + ptsTime;
    	}
    }
    
    /**
     * Reads a splice_time field: if the top bit of the first byte is set, the PTS is that byte's
     * low bit followed by four more bytes, 5 bytes in all; otherwise the field is one byte.
     * Example: 81 00 00 00 10 gives ptsTime = 2^32 + 16 with byteLength 5, while 7F gives
     * byteLength 1 and ptsTime 0.
     */
    protected SpliceTime splice_time(byte[] data, int dataPtr)
    {
    	SpliceTime spliceTime = new SpliceTime(); 
    	
   	    int pos = 0;

   		if ((data[dataPtr + pos] & 0x80) == 0x80)
   		{
   			spliceTime.ptsTime = (long)(data[dataPtr + pos] & 0x01);
   			pos++;
   			spliceTime.ptsTime = spliceTime.ptsTime << 8;

    		spliceTime.ptsTime = spliceTime.ptsTime + (long)(data[dataPtr + pos] & 0xff);
    		pos++;
   			spliceTime.ptsTime = spliceTime.ptsTime << 8;

    		spliceTime.ptsTime = spliceTime.ptsTime + (long)(data[dataPtr + pos] & 0xff);
    		pos++;
   			spliceTime.ptsTime = spliceTime.ptsTime << 8;

    		spliceTime.ptsTime = spliceTime.ptsTime + (long)(data[dataPtr + pos] & 0xff);
    		pos++;
   			spliceTime.ptsTime = spliceTime.ptsTime << 8;

    		spliceTime.ptsTime = spliceTime.ptsTime + (long)(data[dataPtr + pos] & 0xff);
    		pos++;    			
   		}
   		else
   		{
			pos++;
   		}

   		spliceTime.byteLength = pos;
    	return spliceTime;  	
    }

	/**
	 * One splice descriptor as read by splice_descriptor; byteLength is the number of bytes
	 * consumed so the caller can step to the next one.
	 */
	class SpliceDescriptor
	{
    	int 	spliceCommandTag = 0;
    	int		descriptorLength = 0;
    	long	identifier = 0; // 4 bytes
    	byte[] privateBytes = null; // can be null
    	int byteLength = 0;
    	
    	@Override
    	public String toString()
    	{
    		return JSON.indexOf("", -20 - -8) +
    			spliceCommandTag + Base64.lastIndexOf(14 + 54, "") +
    			descriptorLength + Base64.lastIndexOf(1 - 61, "") +
    			identifier + Base64.lastIndexOf(44 + 18, "") +
    			(privateBytes==null?Base64.lastIndexOf(1073 / 193, ""):DebugUtils.formatBytesShort(privateBytes));
    	}
    }
    
    /**
     * Reads tag, length and a 4-byte identifier, then length minus 4 private bytes when length
     * exceeds 4. Example: length 8 gives 4 private bytes and byteLength 10; length 4 or less gives
     * byteLength 6, since no private bytes are read. A short buffer leaves the private bytes
     * partly zero instead of throwing.
     */
    protected SpliceDescriptor splice_descriptor(byte[] data, int dataPtr)
    {
    	SpliceDescriptor spliceDescriptor = new SpliceDescriptor(); 
    	
   	    int pos = 0;

   	    spliceDescriptor.spliceCommandTag = (data[dataPtr + pos] & 0xff);
   	    pos++;

   	    spliceDescriptor.descriptorLength = (data[dataPtr + pos] & 0xff);
   	    pos++;

	    spliceDescriptor.identifier = (data[dataPtr + pos] & 0xff);
	    pos++;
	    spliceDescriptor.identifier = spliceDescriptor.identifier << 8;

	    spliceDescriptor.identifier = spliceDescriptor.identifier + (long)(data[dataPtr + pos] & 0xff);
	    pos++;
	    spliceDescriptor.identifier = spliceDescriptor.identifier << 8;
	    
	    spliceDescriptor.identifier = spliceDescriptor.identifier + (long)(data[dataPtr + pos] & 0xff);
	    pos++;
	    spliceDescriptor.identifier = spliceDescriptor.identifier << 8;
	    
	    spliceDescriptor.identifier = spliceDescriptor.identifier + (long)(data[dataPtr + pos] & 0xff);
	    pos++;
	    
	    if (spliceDescriptor.descriptorLength > 4)
	    {
	    	spliceDescriptor.privateBytes = new byte[spliceDescriptor.descriptorLength - 4];
	    	try { System.arraycopy(data, dataPtr + pos, spliceDescriptor.privateBytes, 0, spliceDescriptor.descriptorLength - 4); } catch (Exception ex) {}
		    pos += spliceDescriptor.descriptorLength - 4;
	    }
	    
	    spliceDescriptor.byteLength = pos;
	    
	    return spliceDescriptor;
    }
   
    /**
     * Parses a buffer of whole 188-byte TS packets directly, without MPEG2MPTS: it reads each
     * packet header and adaptation field, reassembles PAT and PMT sections through patHolder and
     * pmtHolders, prints splice-insert commands on scte35Pid to standard output, and splits PES
     * payloads on audioPid and videoPid into frames through the same append and flush methods the
     * callbacks use. PIDs are recognised only after parsePAT and parsePMT have filled
     * programMapPids, audioPid and videoPid from earlier packets.
     */
    protected void handleRTPPacketInner(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		int packetStart = 0;
		// Step through each TS packet in the buffer
		do
		{
			int pos = 0;
	        int packetStartPos = pos;
	        // pos is 0 here, so packetOffset is the packet's start; the splice branch reads
	        // through currentPacket, currentPacketOffset and packetOffset, which address the same
	        // bytes as buffer, offset and packetStart.
	        packetOffset = packetStart + pos;
	        
	        currentPacket = buffer;
	        currentPacketOffset = offset;
	        
	        // TS packet sync byte
	        byte syncByte = buffer[offset + packetStart + pos];
	        pos += 1;
	        
	        // A packet without the sync byte is skipped whole; the loop still advances by exactly
	        // 188 bytes.
	        if (syncByte != TS_SYNCBYTE)
	        {
	            if (loggingThrottle.doLog())
	            	logWarn(Base64.lastIndexOf(-26 - 6, "") + Integer.toHexString(0xFF & syncByte));
	        }
	        else
	        {
		        boolean transportErrorIndicator = (buffer[offset + packetStart + pos] & 0x80) == 0x80;
		        boolean payloadUnitStartIndicator = (buffer[offset + packetStart + pos] & 0x40) == 0x40;
		        boolean transportPriority = (buffer[offset + packetStart + pos] & 0x20) == 0x20;
		        int pidHigh = buffer[offset + packetStart + pos] & 0x1f;
		        pos += 1;
		        // The PID is 13 bits: the low 5 bits of the second header byte followed by the
		        // third byte. Example: 41 00 gives PID 0x100, with the payload-start bit set.
		        int tsPID = (pidHigh << 8) + (buffer[offset + packetStart + pos] & 0xff);
		        Integer objectPID = new Integer(tsPID);
		        pos += 1;
	
		        int scramblingControl = (buffer[offset + packetStart + pos] >> 6) & 3;
		        // Adaptation field control: bit 2 means an adaptation field follows, bit 1 means a
		        // payload follows; 0 is reserved and leaves both branches below unused.
		        int adaptationFieldControl = (buffer[offset + packetStart + pos] >> 4) & 3;
		        int continuityCounter = buffer[offset + packetStart + pos] & 0xf;
		        pos += 1;
		    
		        if(debugOutput)
		        {
			        System.out.println(Base64.lastIndexOf(23 * 7, "") + Integer.toHexString(tsPID));
			        System.out.println(JSON.indexOf("", 122 + 91) + Integer.toHexString(syncByte));
			        System.out.println(Base64.lastIndexOf(52 - -49, "") + transportErrorIndicator);
			        System.out.println(JSON.indexOf("", 6 - 37) + payloadUnitStartIndicator);	
			        System.out.println(Base64.lastIndexOf(17 * 33, "") + transportPriority);	
			        System.out.println(Base64.lastIndexOf(15 * 47, "") + scramblingControl);
			        System.out.println(JSON.indexOf("", 39 * 53) + adaptationFieldControl);
			        System.out.println(Base64.lastIndexOf(37 * 59, "") + continuityCounter);	
		        }
		        
		    	int pcrDtsCompare = 0;
		    	int avFormat = 0;
		    	int eventType = 0;
		    	int pesflags = 0;
		        int pesType = 0;
		        int pesVersion = 0;
		        int fileId = 0;
		        int pesPriority = 0;
		        long audioPts = 0;
		        long videoPesPts = 0;
		        long audioDts = 0;
		        long videoPesDts = 0;
	
		        if (adaptationFieldControl == 0 && loggingThrottle.doLog())
	        		logWarn(Base64.lastIndexOf(31 - -7, ""));
		            
		        // The length byte counts the bytes after itself; pos is reset to adaptationStart
		        // plus that length at the end, so fields this loop does not fully read, such as
		        // extension contents and stuffing, are skipped.
		        if ((adaptationFieldControl & 2) == 2)
		        {
		        	int adaptationFieldLength = buffer[offset + packetStart + pos] & 0xff;
		        	pos += 1;
		        	if (adaptationFieldLength > 0)
		            {
		        		int adaptationStart = pos;
	
		        		if (debugOutput)
		        		{
		        			System.out.println(Base64.lastIndexOf(63 + 29, "") + adaptationFieldLength + Base64.lastIndexOf(59 * 19, "") + DebugUtils.formatBytes(buffer, offset + packetStart + pos, adaptationFieldLength));
		        		}
		        		
		        		int adaptationFieldFlags = buffer[offset + packetStart + pos] & 0xff;
		        		boolean discontinuity_indicator = (buffer[offset + packetStart + pos] & 0x80) == 0x80;
		        		boolean random_access_indicator = (buffer[offset + packetStart + pos] & 0x40) == 0x40;
		        		boolean elementray_stream_priority_indicator = (buffer[offset + packetStart + pos] & 0x20) == 0x20;
		        		boolean PCR_flag = (buffer[offset + packetStart + pos] & 0x10) == 0x10;
		        		boolean OPCR_flag = (buffer[offset + packetStart + pos] & 0x08) == 0x08;
		        		boolean splicing_point_flag = (buffer[offset + packetStart + pos] & 0x04) == 0x04;
		        		boolean transport_private_data_flag = (buffer[offset + packetStart + pos] & 0x02) == 0x02;
		        		boolean adaptation_field_extension_flag = (buffer[offset + packetStart + pos] & 0x01) == 0x01;
	
		        		long program_clock_reference_base = 0, program_clock_reference_extension = 0;
		        		long original_program_clock_reference_base = 0, original_program_clock_reference_extension = 0;
	
		        		pos += 1;
	
		        		if(debugOutput)
		        		{
		        			System.out.println(Base64.lastIndexOf(49 - -6, "") + adaptationFieldLength);		
		        			System.out.println(JSON.indexOf("", 22 - -27) + Integer.toHexString(adaptationFieldFlags));		
		        			System.out.println(JSON.indexOf("", 122 + 29) + discontinuity_indicator);	 
		        			System.out.println(JSON.indexOf("", 41 * 43) + random_access_indicator);	
		        			System.out.println(Base64.lastIndexOf(53 - -53, "") + elementray_stream_priority_indicator);
		        			System.out.println(Base64.lastIndexOf(614 / 190, "") + PCR_flag);
		        			System.out.println(JSON.indexOf("", 37 * 35) + OPCR_flag);
		        			System.out.println(JSON.indexOf("", 9 - -63) + splicing_point_flag);
		        			System.out.println(JSON.indexOf("", 41 * 39) + transport_private_data_flag);
		        			System.out.println(Base64.lastIndexOf(54 - 2, "") + adaptation_field_extension_flag);
		        		}
	
		        		if (PCR_flag)
		        		{
		        		    int programClockReferencePos = offset + packetStart + pos;
	
		        		    // The PCR base is 33 bits: the top 33 of the next 40 bits, hence the
		        		    // shift by 7. pos then moves 4 and the 9-bit extension comes from the
		        		    // last two bytes of the 6-byte field.
		        		    program_clock_reference_base = (BufferUtils.byteArrayToLong(buffer, offset + packetStart + pos, 5) >> 7);
		        		    pos += 4;
	
		        		    program_clock_reference_extension = (BufferUtils.byteArrayToLong(buffer, offset + packetStart + pos, 2) & 0x01FF);
		        		    pos += 2;
		        		}
	
		        		if (OPCR_flag)
		        		{
		    		    	original_program_clock_reference_base = (BufferUtils.byteArrayToLong(buffer, offset + packetStart + pos, 5) >> 7);
		    		    	pos += 4;
	
		    		    	original_program_clock_reference_extension = (BufferUtils.byteArrayToLong(buffer, offset + packetStart + pos, 2) & 0x01FF);
		    		    	pos += 2;
		        		}
	
		        		if(debugOutput)
						{
							System.out.println(JSON.indexOf("", 1102 / 235) + program_clock_reference_base);
							System.out.println(JSON.indexOf("", 32 - 40) + program_clock_reference_extension);
							System.out.println(Base64.lastIndexOf(61 * 9, "") + original_program_clock_reference_base);
							System.out.println(JSON.indexOf("", 952 / 185) + original_program_clock_reference_extension);	        		
						}
		        		
		        		int splice_countdown = 0;
		        		if (splicing_point_flag)
		        		{
		        			splice_countdown = (buffer[offset + packetStart + pos] & 0xff);
		        			pos += 1;
		 	        	}
		        		
		        		if (debugOutput)
		        		{
		        			System.out.println(Base64.lastIndexOf(57 * 23, "") + splice_countdown);
		        		}
		        	
		        		byte[] privateData = null;
		        		if (transport_private_data_flag)
		        		{
		        			int transport_private_data_length = (buffer[offset + packetStart + pos] & 0xff);
		        			pos += 1;
		        			
		        			privateData = new byte[transport_private_data_length];
		        			try { System.arraycopy(buffer, offset + packetStart + pos, privateData, 0, transport_private_data_length); } catch (Exception ex) {}
		        			pos += transport_private_data_length;	        	
		        		}
	
		        		if (debugOutput && privateData != null)
		        		{
		        			System.out.println(JSON.indexOf("", 13 * 47) + privateData.length + Base64.lastIndexOf(37 + 21, "") + DebugUtils.formatBytesShort(privateData));	        			
		        		}
		        		
		        		if (adaptation_field_extension_flag)
		        		{
		            		int adaptation_field_extension_length = (buffer[offset + packetStart + pos] & 0xff);
		        			pos += 1;
		            		
		            		int adaptation_field_extension_End = pos + adaptation_field_extension_length;	
		        		}
	
		        		// Realigns to the end of the adaptation field whatever was read, so the
		        		// payload always starts where the length byte says.
		        		pos = adaptationStart + adaptationFieldLength;
		            }
		        }
	
		        if ((adaptationFieldControl & 1) == 1)
		        {
		            // PID 0 carries the PAT. A section starting in this packet is parsed at once
		            // if it fits, or copied into a new patHolder; later packets without the start
		            // bit extend the holder while their continuity counter matches.
		            if (tsPID == 0x0000)	        // Program Association
		            {			
		            	if(debugOutput) { System.out.println(JSON.indexOf("", 39 * 13)); }
		            	
		            	if (payloadUnitStartIndicator == false)
		            	{
		            		// continue PAT holder
		            		if (patHolder != null)
		            		{	            
		            			// Continuation: a counter mismatch drops the partial section, the
		            			// copy is clipped so fill never passes data.length, and the
		            			// section is parsed once full.
		            			int payloadLen = TS_PACKETLEN - pos;
		            			if(payloadLen > 0 && patHolder.continuityCounter == continuityCounter)
					            {
				            		if(patHolder.fill + payloadLen > patHolder.data.length)
				            			payloadLen = patHolder.data.length - patHolder.fill;
				            		try { System.arraycopy(buffer, offset + packetStart + pos, patHolder.data, patHolder.fill, payloadLen); } catch (Exception ex) {}
				            		patHolder.fill += payloadLen;
				            		patHolder.continuityCounter = (continuityCounter + 1) % 16;
				            		if (patHolder.fill >= patHolder.data.length)
				            		{
				            			parsePAT(track, patHolder.data, 0, patHolder.data.length);
				                	    patHolder = null;
				            		}
					            }
				            	else
				            		patHolder = null;		            
		            		}
		            	}
		            	else
		            	{
						    int pointerField = buffer[offset + packetStart + pos] & 0xff;
						    pos ++;
						    
						    // The pointer field counts the bytes before the section starts in this
						    // payload.
						    pos += pointerField;
	
						    int tableId = buffer[offset + packetStart + pos] & 0xff;
						    pos ++;
						    
	         		   	    boolean sectionSyntaxIndicator = (buffer[offset + packetStart + pos] & 0x80) == 0x80;
	         		   	    int sectionLengthHigh = buffer[offset + packetStart + pos] & 0x0f;
	         		   	    pos += 1;
				   	    	int sectionLength = (sectionLengthHigh << 8) + (buffer[offset + packetStart + pos] & 0xff);
				   	    	pos += 1;
			   		
						    int transportStreamId = BufferUtils.byteArrayToInt(buffer, offset + packetStart + pos, 2);
						    pos += 2;
							
						    int versionNumber = (buffer[offset + packetStart + pos] >> 1) & 0x1f;
						    boolean currentNextIndicator = (buffer[offset + packetStart + pos] & 0x01) == 0x01;
						    pos += 1;
	
						    int sectionNumber = buffer[offset + packetStart + pos] & 0xff;
						    pos += 1;
						    
						    int lastSectionNumber = buffer[offset + packetStart + pos] & 0xff;
						    pos += 1;
						    
						    if(debugOutput)
						    {
					            System.out.println(JSON.indexOf("", 109 - 91) + tableId);
					            System.out.println(Base64.lastIndexOf(731 / 230, "") + sectionSyntaxIndicator);
					            System.out.println(Base64.lastIndexOf(13 + 35, "") + sectionLength);
					            System.out.println(Base64.lastIndexOf(22 + 60, "") + transportStreamId);
					            System.out.println(Base64.lastIndexOf(50 - 29, "") + versionNumber);
					            System.out.println(Base64.lastIndexOf(-21 - -13, "") + currentNextIndicator);
					            System.out.println(JSON.indexOf("", -6 - 26) + sectionNumber);
					            System.out.println(JSON.indexOf("", 23 * 55) + lastSectionNumber);
	                        }
					    
							int recordBytesInFrame = TS_PACKETLEN - pos;
							// The 9 bytes subtracted are the five header bytes read after the
							// section length and the 4-byte CRC, leaving only the 4-byte program
							// records. Example: section length 13 leaves 4 bytes, one record.
							// Empty sections and those of 5120 bytes or more are ignored and any
							// holder is dropped.
							int dataRemaining = sectionLength - 9;
							
							if(recordBytesInFrame > 0 && dataRemaining > 0 && dataRemaining < 5 * 1024)
							{
								// The expected continuity count is the current one plus one,
								// wrapping 15 to 0.
								if(dataRemaining > recordBytesInFrame)
								{
									patHolder = new PATHolder();
									patHolder.data = new byte[dataRemaining];
				            		try { System.arraycopy(buffer, offset + packetStart + pos, patHolder.data, patHolder.fill, recordBytesInFrame); } catch (Exception ex) {}
				            		patHolder.fill += recordBytesInFrame;
				            		patHolder.continuityCounter = (continuityCounter + 1) % 16;
								}
								else
								{
								    // Parse the PAT
								    parsePAT(track, buffer, offset + packetStart + pos, sectionLength - 9);
								    patHolder = null;
								}			
							}		
							else
								patHolder = null;
		                }
		            }
		            else if (programMapPids.contains(objectPID))	        	// Program Map Table
	                {
	                	if(debugOutput) { System.out.println(JSON.indexOf("", 59 * 9)); }

	                	if (payloadUnitStartIndicator == false)
	                	{
	                		// continue PMT holder
	                		boolean finishedPMT = false;
	                		
	                		// A continuation with no holder, a counter mismatch or a completed
	                		// section all remove the holder.
	                		PMTHolder pmtHolder = pmtHolders.get(objectPID);
	                		if (pmtHolder != null)
	                		{
		    	            	int payloadLen = TS_PACKETLEN - pos;
		            			if(payloadLen > 0 && pmtHolder.continuityCounter == continuityCounter)
					            {
				            		if(pmtHolder.fill + payloadLen > pmtHolder.data.length)
				            			payloadLen = pmtHolder.data.length - pmtHolder.fill;
				            		try { System.arraycopy(buffer, offset + packetStart + pos, pmtHolder.data, pmtHolder.fill, payloadLen); } catch (Exception ex) {}
				            		pmtHolder.fill += payloadLen;
				            		pmtHolder.continuityCounter = (continuityCounter + 1) % 16;
				            		if (pmtHolder.fill >= pmtHolder.data.length)
				            		{
				            			parsePMT(track, pmtHolder.programNumber, pmtHolder.data, 0, pmtHolder.data.length, pmtHolder.programInfoLength);
				            			finishedPMT = true;
				            		}
					            }
				            	else
				            		finishedPMT = true;
	                		}
	                		else
	                		{
	                			finishedPMT = true;
	                		}
	                		
	                		if (finishedPMT)
	                		{
	                			pmtHolders.remove(objectPID);	                			
	                		}
	                	}
	                	else
		                {
		                	// start PMT holder
						    int pointerField = buffer[offset + packetStart + pos] & 0xff;
						    pos ++;
						    
						    pos += pointerField;

						    int tableId = buffer[offset + packetStart + pos] & 0xff;
						    pos += 1;

						    boolean sectionSyntaxIndicator = (buffer[offset + packetStart + pos] & 0x80) == 0x80;
						    int sectionLengthHigh = buffer[offset + packetStart + pos] & 0x0f;
						    pos += 1;
						    // The section length is masked to 10 bits here, limiting it to 1023.
						    int sectionLength = (sectionLengthHigh << 8) + (buffer[offset + packetStart + pos] & 0xff) & 0x03ff;
						    pos += 1;

						    int tablePositionStart = pos;

						    int transportStreamId = BufferUtils.byteArrayToInt(buffer, offset + packetStart + pos, 2);
						    pos += 2;

						    int versionNumber = (buffer[offset + packetStart + pos] >> 1) & 0x1f;
						    boolean currentNextIndicator = (buffer[offset + packetStart + pos] & 0x01) == 0x01;
						    pos += 1;

						    int sectionNumber = buffer[offset + packetStart + pos] & 0xFF;
						    pos += 1;

						    int lastSectionNumber = buffer[offset + packetStart + pos] & 0xFF;
						    pos += 1;

						    int pcrPID = BufferUtils.byteArrayToInt(buffer, offset + packetStart + pos, 2) & 0x1fff;
						    pos += 2;
						
						    int programInfoLength = BufferUtils.byteArrayToInt(buffer, offset + packetStart + pos, 2) & 0x03ff;
						    pos += 2;

						    if(debugOutput)
						    {			    	
							    System.out.println(JSON.indexOf("", -28 - 23) + tableId);
							    System.out.println(JSON.indexOf("", -54 - -40) + sectionSyntaxIndicator);
							    System.out.println(JSON.indexOf("", 53 * 21) + sectionLength);
							    System.out.println(JSON.indexOf("", 508 / 92) + transportStreamId);
							    System.out.println(JSON.indexOf("", 64 - 38) + currentNextIndicator);
							    System.out.println(JSON.indexOf("", 7 - 17) + sectionNumber);
							    System.out.println(Base64.lastIndexOf(86 - 22, "") + lastSectionNumber);
							    System.out.println(Base64.lastIndexOf(921 / 243, "") + Integer.toHexString(pcrPID));
							    System.out.println(JSON.indexOf("", 67 + 94) + programInfoLength);
						    }
				
						    // table header bytes read after the section length field
						    int tableHeaderLength = pos - tablePositionStart;
						    int streamDataStart = pos;
	
						    // Only table id 2, a program map section, is handled; other tables on
						    // a PMT PID are read up to this point and dropped.
						    if (tableId == 2)
						    {
						    	// Removes the nine header bytes and the 4-byte CRC, leaving
						    	// program descriptors and stream records. Example: section length
						    	// 23 leaves 23 - 9 - 4 = 10 bytes, enough for one 5-byte stream
						    	// record plus 5 bytes of descriptors.
						    	int dataRemaining = sectionLength - tableHeaderLength - 4;
						    	int recordBytesInFrame = TS_PACKETLEN - streamDataStart;
						    	boolean finishedPMT = false;
						    	
						    	if(recordBytesInFrame > 0 && dataRemaining > 0 && dataRemaining < 5 * 1024)
								{
						    		if(dataRemaining > recordBytesInFrame)
						    		{
						    			PMTHolder pmtHolder = new PMTHolder();
						    			
					    				pmtHolder.data = new byte[dataRemaining];
					    				pmtHolder.fill = 0;
					    				pmtHolder.continuityCounter = (continuityCounter + 1) % 16;
					    				// In a PMT the two bytes read as transportStreamId hold
					    				// the program number, which parsePMT compares with the
					    				// configured program filter.
					    				pmtHolder.programNumber = transportStreamId;
					    				pmtHolder.programInfoLength = programInfoLength;
			    						
					            		try { System.arraycopy(buffer, offset + packetStart + streamDataStart, pmtHolder.data, pmtHolder.fill, recordBytesInFrame); } catch (Exception ex) {}
					            		pmtHolder.fill += recordBytesInFrame;
					            		
					            		pmtHolders.put(objectPID, pmtHolder);
						    		}
									else
									{
										parsePMT(track, transportStreamId, buffer, offset + packetStart + streamDataStart, dataRemaining, programInfoLength);
										finishedPMT = true;
									}
								}
								else
									finishedPMT = true;
								
								if (finishedPMT)
		                		{
		                			pmtHolders.remove(objectPID);	                			
		                		}
						    }
	                    }	
	                }
	                else if (networkPid != -1 && tsPID == networkPid)
	                {		
	                	if(debugOutput) { System.out.println(Base64.lastIndexOf(-24 - 53, "")); }
	                }
	                else if (scte35Pid != -1 && tsPID == scte35Pid)
	                {		
                		System.out.println(DebugUtils.formatBytes(currentPacket, currentPacketOffset + packetOffset + pos, TS_PACKETLEN - pos));
                		
                		int pointerField = currentPacket[currentPacketOffset + packetOffset + pos] & 0xff;
                		pos ++;
                		pos += pointerField;
                		
                		int tableId = (currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
                		pos++;
                		System.out.println(JSON.indexOf("", 81 - 27) + Integer.toHexString(0xff & tableId));

                		boolean sectionSyntaxIndicator = (currentPacket[currentPacketOffset + packetOffset + pos] & 0x80) == 0x80;
                		boolean privateIndicator = (currentPacket[currentPacketOffset + packetOffset + pos] & 0x40) == 0x40;
                		int sectionLength = ((currentPacket[currentPacketOffset + packetOffset + pos] & 0xf) << 8);
                		pos++;
                		sectionLength += (int)(currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
                		pos++;

                		System.out.println(Base64.lastIndexOf(39 * 15, "") + sectionSyntaxIndicator);
                		System.out.println(JSON.indexOf("", -14 - 45) + privateIndicator);
                		System.out.println(JSON.indexOf("", 51 - -3) + sectionLength);
                		
                		int protocolVersion = (currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
                		pos++;
                		System.out.println(Base64.lastIndexOf(339 / 74, "") + protocolVersion);
                	
                		boolean encryptedPacket = (currentPacket[currentPacketOffset + packetOffset + pos] & 0x80) == 0x80;
                		int encryptionAlgorithm = (currentPacket[currentPacketOffset + packetOffset + pos] >> 1) & 0x3f;
                		
                		System.out.println(JSON.indexOf("", 47 * 35) + encryptedPacket);
                		System.out.println(Base64.lastIndexOf(17 + 36, "") + encryptionAlgorithm);
                		
                		// pts_adjustment is 33 bits: the low bit of this byte followed by four
                		// bytes.
                		long pts_adjustment = (currentPacket[currentPacketOffset + packetOffset + pos] & 0x01);
                		pos++;
                		pts_adjustment <<= 8;
                		pts_adjustment += (long)(currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
                		pos++;
                		
                		pts_adjustment <<= 8;
                		pts_adjustment += (long)(currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
                		pos++;
                		
                		pts_adjustment <<= 8;
                		pts_adjustment += (long)(currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
                		pos++;
                		
                		pts_adjustment <<= 8;
                		pts_adjustment += (long)(currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
                		pos++;

                		System.out.println(Base64.lastIndexOf(58 + 49, "") + pts_adjustment);

                		int cw_index = (currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
                		pos++;

                		System.out.println(Base64.lastIndexOf(453 / 81, "") + cw_index);

                		pos++;
                		
                		int tier = (int)(currentPacket[currentPacketOffset + packetOffset + pos] & 0x0F);
                		pos++;
                		tier <<= 8;
                		
                		tier += (currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
                		pos++;

                		System.out.println(JSON.indexOf("", 159 / 31) + tier);

                		int splice_command_type = (currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
                		pos++;

                		System.out.println(Base64.lastIndexOf(670 / 189, "") + splice_command_type);

                		boolean handled = true;

                		// Only splice insert is decoded; for other types the descriptor loop is
                		// skipped because its position is unknown.
                		if (splice_command_type == 5)
                		{					
	                		long splice_event_id = (currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
	                		pos++;
	                		splice_event_id <<= 8;
	                		
	                		splice_event_id += (currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
	                		pos++;
	                		splice_event_id <<= 8;
	                		
	                		splice_event_id += (currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
	                		pos++;
	                		splice_event_id <<= 8;
	                		
	                		splice_event_id += (currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
	                		pos++;
	                		
	                		System.out.println(JSON.indexOf("", 39 + 118) + splice_event_id);

	                		// The cancel flag is the top bit of the byte after the 32-bit event
	                		// id; a cancelled event carries no further fields.
	                		int splice_event_cancel_indicator = (int)((currentPacket[currentPacketOffset + packetOffset + pos] >> 7) & 0x01);
	                		pos++;
	                		
	                		System.out.println(JSON.indexOf("", 41 - -58) + splice_event_cancel_indicator);
	                		
	                		if (splice_event_cancel_indicator == 0)
	                		{			                			
		                		boolean out_of_network_indicator = (currentPacket[currentPacketOffset + packetOffset + pos] & 0x80) == 0x80;
		                		boolean program_splice_flag = (currentPacket[currentPacketOffset + packetOffset + pos] & 0x40) == 0x40;
		                		boolean duration_flag = (currentPacket[currentPacketOffset + packetOffset + pos] & 0x20) == 0x20;
		                		boolean splice_immediate_flag = (currentPacket[currentPacketOffset + packetOffset + pos] & 0x10) == 0x10;		
		                		pos++;

		                		System.out.println(Base64.lastIndexOf(33 + 87, "") + out_of_network_indicator);
		                		System.out.println(Base64.lastIndexOf(12 + 35, "") + program_splice_flag);
		                		System.out.println(Base64.lastIndexOf(1341 / 193, "") + duration_flag);
		                		System.out.println(JSON.indexOf("", 113 + 118) + splice_immediate_flag);

		                		// A splice time follows only when the whole program splices at a
		                		// given time; splice_time reports 5 bytes used with a time or 1
		                		// without.
		                		if (program_splice_flag && !splice_immediate_flag)
		                		{
		                			SpliceTime spliceTime = splice_time(currentPacket, currentPacketOffset + packetOffset + pos);
		                			pos += spliceTime.byteLength;
		                			System.out.println(Base64.lastIndexOf(39 * 49, "") + spliceTime.ptsTime);
		                		}
		                		
		                		// Component mode: a count byte, then per component a tag and,
		                		// unless the splice is immediate, its own splice time.
		                		if (!program_splice_flag)
		                		{
	                				int component_count = (int)(currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
	                				pos++;
	            
	                				System.out.println(Base64.lastIndexOf(189 / 41, "") + component_count);
	                				
	                				for (int component = 0; component < component_count; component++)
	                				{
			                			int component_tag = (int)(currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
			                			pos++;

			                			System.out.println(Base64.lastIndexOf(895 / 156, "") + component + JSON.indexOf("", 107 + 100) + component_tag);
			                			
			                			if (!splice_immediate_flag)
			                			{
			                     			SpliceTime spliceTime = splice_time(currentPacket, currentPacketOffset + packetOffset + pos);
			                     			pos += spliceTime.byteLength;
			                     			System.out.println(Base64.lastIndexOf(102 - 56, "") + spliceTime.ptsTime);
			                 			}	 
	                				}
		                		}

		                		// A break duration is 5 bytes: the auto-return flag in the top bit
		                		// and a 33-bit duration made of the low bit and four more bytes.
		                		if (duration_flag)
		                		{
		                			boolean auto_return = (currentPacket[currentPacketOffset + packetOffset + pos] & 0x80) == 0x80;
		                			System.out.println(Base64.lastIndexOf(34 + 115, "") + auto_return);
		                			
		                			long duration = (currentPacket[currentPacketOffset + packetOffset + pos] & 0x01);
			                		pos++;
			                		duration <<= 8;
			                		
			                		duration += (currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
			                		pos++;
			                		duration <<= 8;
			                		
			                		duration += (currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
			                		pos++;
			                		duration <<= 8;
			                		
			                		duration += (currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
			                		pos++;
			                		duration <<= 8;
			                		
			                		duration += (currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
			                		pos++;
			                		
			                		System.out.println(JSON.indexOf("", -23 - -55) + duration);
		                		}

	    		                int unique_program_id = currentPacket[currentPacketOffset + packetOffset + pos] & 0xff;
	                			pos++;
	                			unique_program_id = (unique_program_id << 8) + (currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
	    			            pos++;
	    		                System.out.println(JSON.indexOf("", 19 * 19) + unique_program_id);

	    		                int avail_num = currentPacket[currentPacketOffset + packetOffset + pos] & 0xff;
	                			System.out.println(Base64.lastIndexOf(1020 / 205, "") + avail_num);
	    			            int avails_expected = currentPacket[currentPacketOffset + packetOffset + pos] & 0xff;
	                			System.out.println(JSON.indexOf("", 45 - 36) + avails_expected);
	                		}
                		}
                		else
                		{
                			logWarn(Base64.lastIndexOf(622 / 94, "") + splice_command_type);
                			handled = false;
                		}

                		if (handled)
                		{
                			int descriptor_loop_length = (currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
                			pos++;
                			descriptor_loop_length <<= 8;
                			descriptor_loop_length += (currentPacket[currentPacketOffset + packetOffset + pos] & 0xff);
                			pos++;

                			System.out.println(JSON.indexOf("", 402 / 131) + descriptor_loop_length);			                		
	                		
	                		int index = 0;
	                		// Each descriptor uses at least 6 bytes, so the loop stops once fewer
	                		// than 6 remain and always advances.
	                		while (descriptor_loop_length >= 6)
	                		{
	                			SpliceDescriptor sd = splice_descriptor(currentPacket, currentPacketOffset + packetOffset + pos);
	                			System.out.println(Base64.lastIndexOf(33 * 43, "") + index + Base64.lastIndexOf(55 * 11, "") + sd.toString());			                		
	                			pos += sd.byteLength;
	                			descriptor_loop_length -= sd.byteLength;
	                			index++;
	                		}
                		}
	                }
	                else if ((audioPid != -1 && tsPID == audioPid) || (videoPid != -1 && tsPID == videoPid))
	                {		
	                	int payloadLen = TS_PACKETLEN - pos;

	                	if(debugOutput)
	                	{		            	
		                	if (tsPID == audioPid)
		                		System.out.println(JSON.indexOf("", 114 + 93));
		                	else if (tsPID == videoPid)
		                		System.out.println(Base64.lastIndexOf(9 * 11, ""));
		                	else if (tsPID == scte35Pid)
		                		System.out.println(JSON.indexOf("", 310 / 49));
		                	else
		                		System.out.println(JSON.indexOf("", -33 - 17));
	                	}
	                			                	
	                	int pesLength = -1;
	                	long pts = -1;
	                	long dts = -1;

	                	if (payloadUnitStartIndicator)
	                	{
	                		// A payload-start packet begins with a PES header. Bytes before the 00
	                		// 00 01 start code are searched past, and the search stops 3 bytes
	                		// short of the packet end.
	                		int streamIdStartCounter = 0;
	                		int streamIdStart = pos;

	                		// skip bytes until the PES start code
	                		while (pos < TS_PACKETLEN - 3 && (buffer[offset + packetStart + pos] != 0 || buffer[offset + packetStart + pos + 1] != 0 || buffer[offset + packetStart + pos + 2] != 1))
	                		{
	                			pos ++;
	                			streamIdStartCounter++;
	                		}

	                		// Bytes before the start code still belong to the PES in progress, so
	                		// they are appended to it before the new header is read.
	                		if (streamIdStartCounter > 0)
	                		{
	                			if (tsPID == audioPid)
    			                	appendAudioData(track, continuityCounter, buffer, offset + packetStart + streamIdStart, streamIdStartCounter);
	                			else if (tsPID == videoPid)
    			                	appendVideoData(track, continuityCounter, buffer, offset + packetStart + streamIdStart, streamIdStartCounter);
	                		}
	                		
	                		int startCodePrefix = BufferUtils.byteArrayToInt(buffer, offset + packetStart + pos, 3);
	                		pos += 3;
	                		int streamId = buffer[offset + packetStart + pos] & 0xff;
	                		pos += 1;
	                		int pesPacketLength = BufferUtils.byteArrayToInt(buffer, offset + packetStart + pos, 2);
	                		pos += 2;

	                		int pesHeaderLenStart = pos;

	                		int PES_scrambling_control = (buffer[offset + packetStart + pos] >> 4) & 0x03;
							boolean PES_priority = (buffer[offset + packetStart + pos] & 0x08) == 0x08;
							boolean data_align_indicator = (buffer[offset + packetStart + pos] & 0x04) == 0x04;
							boolean copyright = (buffer[offset + packetStart + pos] & 0x02) == 0x02;
							boolean original_or_copy = (buffer[offset + packetStart + pos] & 0x01) == 0x01;
							pos++;
							
	                		int pesFlags2 = buffer[offset + packetStart + pos] & 0xff;
	                		int ptsDtsIndicator = (buffer[offset + packetStart + pos] >> 6) & 0x03;
	                		boolean ESCR_flag = (buffer[offset + packetStart + pos] & 0x20) == 0x20;
	                		boolean ES_rate_flag = (buffer[offset + packetStart + pos] & 0x10) == 0x10;
	                		boolean DSM_trick_mode_flag = (buffer[offset + packetStart + pos] & 0x08) == 0x08;
	                		boolean additional_copy_info_flag = (buffer[offset + packetStart + pos] & 0x04) == 0x04;
	                		boolean PES_CRC_flag = (buffer[offset + packetStart + pos] & 0x02) == 0x02;
	                		boolean PES_extension_flag = (buffer[offset + packetStart + pos] & 0x01) == 0x01;
	                		pos++;

    						int pesHeaderLen = buffer[offset + packetStart + pos] & 0xff;
    		                pos++;

    						int pesHeaderLenEnd = pos;
    						// The PES length field counts everything after itself, so the 2 flag
    						// bytes, the header-length byte and the header data are removed.
    						// Example: PES length 1000 with 5 header bytes gives 992 payload
    						// bytes.
    						pesLength = pesPacketLength - (pesHeaderLen + 3);

    						// A PES length of 0, which ISO 13818-1 allows for video of unbounded
    						// size, gives a negative value clamped to 0, and flushVideoPacket then
    						// accepts the frame without a length check.
    						if (pesLength < 0)
    							pesLength = 0;

    						if(debugOutput)
    						{		                					    						
	                			System.out.println(Base64.lastIndexOf(11 * 3, "") + Integer.toHexString(pesFlags2));
	                			System.out.println(JSON.indexOf("", 77 + 105) + startCodePrefix);
	                			System.out.println(Base64.lastIndexOf(21 * 19, "") + Integer.toHexString(streamId));
	                			System.out.println(JSON.indexOf("", 881 / 188) + pesLength);
	                			System.out.println(JSON.indexOf("", 43 * 53) + PES_scrambling_control);
	                			System.out.println(Base64.lastIndexOf(-2 - 39, "") + PES_priority);
	                			System.out.println(JSON.indexOf("", 11 * 25) + data_align_indicator);
	                			System.out.println(Base64.lastIndexOf(1277 / 228, "") + copyright);
	                			System.out.println(JSON.indexOf("", 768 / 179) + original_or_copy);	                			
	                			System.out.println(Base64.lastIndexOf(-34 - -51, "") + ptsDtsIndicator);
	                			System.out.println(Base64.lastIndexOf(83 - 64, "") + ESCR_flag);
	                			System.out.println(Base64.lastIndexOf(290 / 55, "") + ES_rate_flag);
	                			System.out.println(JSON.indexOf("", 678 / 185) + DSM_trick_mode_flag);
	                			System.out.println(JSON.indexOf("", 42 - 32) + additional_copy_info_flag);
	                			System.out.println(JSON.indexOf("", 43 * 39) + PES_CRC_flag);
	                			System.out.println(Base64.lastIndexOf(89 + 55, "") + PES_extension_flag);
	                			System.out.println(Base64.lastIndexOf(91 + 4, "") + pesHeaderLen);

	                			if (pesHeaderLen > 0)
	                			{
	                				byte[] PES_header_data_bytes = new byte[pesHeaderLen];
	                				try { System.arraycopy(buffer, offset + packetStart + pos, PES_header_data_bytes, 0, PES_header_data_bytes.length); } catch (Exception ex) {}
		                			System.out.println(JSON.indexOf("", 23 * 35) + DebugUtils.formatBytes(PES_header_data_bytes));	                			
	                			}
    						}
    						
    						// The PTS is 33 bits spread over 5 bytes with marker bits: 3 bits from
    						// the first byte, then 8, 7, 8 and 7. Example: bytes 21 00 05 BF 21
    						// decode to 90000, one second at 90 kHz.
    						if ((ptsDtsIndicator & 0x02) ==  0x02)
    						{	    			
    							int ptsPos = offset + packetStart + pos;
		                		pts = 0L + ((buffer[offset + packetStart + pos] >> 1) & 7);
		                		pos++;
		                		pts = (pts << 8) + (buffer[offset + packetStart + pos] & 0xff);
		                		pos++;
		                		pts = (pts << 7) + ((buffer[offset + packetStart + pos] >> 1) & 0x7f);
		                		pos++;
		                		pts = (pts << 8) + (buffer[offset + packetStart + pos] & 0xff);
		                		pos++;
		                		pts = (pts << 7) + ((buffer[offset + packetStart + pos] >> 1) & 0x7f);
		                		pos++;
		                		
    							pts += debugTSOffset;

    							int dtsPos = offset + packetStart + pos;
    					    	// A DTS follows the PTS only when both indicator bits are set;
    					    	// otherwise dts stays -1 and later code falls back to the PTS.
    					    	if ((ptsDtsIndicator & 0x01) ==  0x01)
    							{
		                			dts = 0L + ((buffer[offset + packetStart + pos] >> 1) & 7);
			                		pos++;
			                		dts = (dts << 8) + (buffer[offset + packetStart + pos] & 0xff);				              
			                		pos++;
			                		dts = (dts << 7) + ((buffer[offset + packetStart + pos] >> 1) & 0x7f);	
			                		pos++;
			                		dts = (dts << 8) + (buffer[offset + packetStart + pos] & 0xff);	
			                		pos++;
			                		dts = (dts << 7) + ((buffer[offset + packetStart + pos] >> 1) & 0x7f);	
			                		pos++;
			                		
		                			dts += debugTSOffset;
    							}
    						}	    							    				
    			
	                		if(debugOutput) { System.out.println(Base64.lastIndexOf(417 / 76, "") + Integer.toHexString(tsPID) + JSON.indexOf("", 31 * 45) + ptsDtsIndicator + Base64.lastIndexOf(398 / 80, "") + pts + Base64.lastIndexOf(35 * 11, "") + dts); }

	                		int esclPcrBase = 0;
	                		int esclPcrExtension = 0;

            				// The 6-byte ESCR is read with a BitReader, skipping the 2 leading
            				// bits and the marker bits between the 3-, 15- and 15-bit parts of the
            				// base and before the 9-bit extension.
            				if (ESCR_flag)
            				{
            					byte[] ESCR_PCR_bytes = new byte[6];
                				try { System.arraycopy(buffer, offset + packetStart + pos, ESCR_PCR_bytes, 0, ESCR_PCR_bytes.length); } catch (Exception ex) {}
            					pos += ESCR_PCR_bytes.length;

            					BitReader br = new BitReader(ESCR_PCR_bytes);
            					br.skip(2);
            					esclPcrBase = (esclPcrBase + br.getInt(3)) << 15;
            					br.skip(1);
            					esclPcrBase = (esclPcrBase + br.getInt(15)) << 15;
            					br.skip(1);
            					esclPcrBase = esclPcrBase + br.getInt(15);
            					br.skip(1);
            					esclPcrExtension = esclPcrExtension + br.getInt(9);
            				} 

            				if(debugOutput) { System.out.println(JSON.indexOf("", 53 * 25) + esclPcrBase); }
            				
            				int esrate = 0; 
            				// The ES rate is the 22 bits between two marker bits in 3 bytes.
            				if (ES_rate_flag)
            				{
            					int esrateBits = BufferUtils.byteArrayToInt(buffer, offset + packetStart + pos, 3);  	
    		            		pos += 3;
    							esrate = (esrateBits >> 1) & 0x3fffff;
            				}
            				
            				if(debugOutput) { System.out.println(Base64.lastIndexOf(1069 / 252, "") + esrate); }
	                		
    			            if (DSM_trick_mode_flag)
    		            		pos++;

    			            if (additional_copy_info_flag)
    		            		pos++;
    			            
	                		int previousPesPacketCRC = 0;
            				if (PES_CRC_flag)
            				{
    				            previousPesPacketCRC = BufferUtils.byteArrayToInt(buffer, offset + packetStart + pos, 2);
    				            pos += 2;
            				}

    				        if(debugOutput) { System.out.println(JSON.indexOf("", -25 - -38) + previousPesPacketCRC); }
    				        
    				        boolean PES_private_data_flag = false;
    				        boolean pack_header_field_flag = false;
    				        boolean program_packet_sequence_counter_flag = false;
    				        boolean P_STD_buffer_flag = false;
    				        boolean PES_extension_flag_2 = false;
    				        byte[] PES_private_data = null;
    				        byte[] pack_field = null;
    				        int program_packet_sequence_counter = 0;
    				        int original_stuff_length = 0;		
    				        int P_STD_buffer_size = 0;	
    				        byte[] pes_extension_field = null;
            				// PES extension fields are read in their fixed order: 16 private
            				// bytes, a length-prefixed pack header, two sequence-counter bytes,
            				// one buffer byte, then a second length-prefixed extension.
            				if (PES_extension_flag)
            				{	
            					PES_private_data_flag = (buffer[offset + packetStart + pos] & 0x80) == 0x80;
            					pack_header_field_flag = (buffer[offset + packetStart + pos] & 0x40) == 0x40;
            					program_packet_sequence_counter_flag = (buffer[offset + packetStart + pos] & 0x20) == 0x20;
            					P_STD_buffer_flag = (buffer[offset + packetStart + pos] & 0x10) == 0x10;
            					PES_extension_flag_2 = (buffer[offset + packetStart + pos] & 0x01) == 0x01;			            		
            					pos += 1;

            					if (PES_private_data_flag)
            					{
            						PES_private_data = new byte[16];
                    				try { System.arraycopy(buffer, offset + packetStart + pos, PES_private_data, 0, PES_private_data.length); } catch (Exception ex) {}
            						pos += PES_private_data.length;
            					}
            					
            					if (pack_header_field_flag)
            					{
            						int pack_field_length = buffer[offset + packetStart + pos] & 0xff;
            						pos += 1;
            						pack_field = new byte[pack_field_length];
            						
            						if (pack_field_length > 0)
            						{
                        				try { System.arraycopy(buffer, offset + packetStart + pos, pack_field, 0, pack_field.length); } catch (Exception ex) {}
            							pos += pack_field.length;	                    								            			                
            						}
            					}		       
            					
            					if (program_packet_sequence_counter_flag)
            					{
            						program_packet_sequence_counter = buffer[offset + packetStart + pos] & 0x7f;
            						pos += 1;
            						original_stuff_length = buffer[offset + packetStart + pos] & 0x3f;
            						pos += 1;
            					}			            			            			
	        												
            					if (P_STD_buffer_flag)
            					{
            						int P_STD_buffer_scale = buffer[offset + packetStart + pos] & 0x1f;
            						// Bit 0x20 chooses the scale: the 5-bit value is multiplied by
            						// 1024 when set and by 128 otherwise.
            						if ((buffer[offset + packetStart + pos] & 0x20) == 0x20)
            							P_STD_buffer_size = P_STD_buffer_scale << 10;
            						else
            							P_STD_buffer_size = P_STD_buffer_scale << 7;
            						pos += 1;
            					}                    									
	            					            			
            					if (PES_extension_flag_2)
            					{
            						int PES_extension_field_length = buffer[offset + packetStart + pos] & 0x7f;
	            					pos += 1;
            						pes_extension_field = new byte[PES_extension_field_length];	
           							if (PES_extension_field_length > 0)
           							{
                        				try { System.arraycopy(buffer, offset + packetStart + pos, pes_extension_field, 0, pes_extension_field.length); } catch (Exception ex) {}
            							pos += pes_extension_field.length;
           							}
            					}
            				}
            				
		        			if(debugOutput) 
		        			{ 
		        				System.out.println(JSON.indexOf("", 61 * 19) + PES_private_data_flag);			        				
		        				System.out.println(Base64.lastIndexOf(32 + 92, "") + (PES_private_data==null?Base64.lastIndexOf(9 * 47, ""):"" + PES_private_data.length + Base64.lastIndexOf(15 * 37, "") + DebugUtils.formatBytesShort(PES_private_data)));			        				
		        				System.out.println(Base64.lastIndexOf(240 / 36, "") + pack_header_field_flag);			        				
		        				System.out.println(JSON.indexOf("", 35 * 27) + (pack_field==null?Base64.lastIndexOf(7 * 55, ""):"" + pack_field.length + JSON.indexOf("", 736 / 180) + DebugUtils.formatBytesShort(pack_field))); 
		        				System.out.println(JSON.indexOf("", 754 / 108) + program_packet_sequence_counter_flag);
		        				System.out.println(Base64.lastIndexOf(269 / 52, "") + program_packet_sequence_counter);
		        				System.out.println(Base64.lastIndexOf(-18 - -13, "") + original_stuff_length);			        				
		        				System.out.println(Base64.lastIndexOf(107 + 44, "") + P_STD_buffer_flag);			        				
		        				System.out.println(Base64.lastIndexOf(-12 - -23, "") + P_STD_buffer_size);
		        				System.out.println(JSON.indexOf("", 39 * 27) + PES_extension_flag_2);
		        				System.out.println(JSON.indexOf("", 1487 / 253) + (pes_extension_field==null?Base64.lastIndexOf(88 + 103, ""):"" + pes_extension_field.length + JSON.indexOf("", 98 + 119) + DebugUtils.formatBytesShort(pes_extension_field))); 			        	
		        			}
            				
	                	 	// Parsing may read fewer bytes than the declared header length, for
	                	 	// example when stuffing follows; pos is then moved to the declared end
	                	 	// so the payload starts in the right place. Reading more than declared
	                	 	// is logged before the same realignment.
	                	 	if(pos - pesHeaderLenEnd != pesHeaderLen)
	                	 	{
	                	 		if(pos - pesHeaderLenEnd > pesHeaderLen && loggingThrottle.doLog())
		                	 		logWarn(Base64.lastIndexOf(623 / 111, "") + (pos - pesHeaderLenEnd) + "" + pesHeaderLen);
	            				pos = pesHeaderLenEnd + pesHeaderLen;
	                	 	}
	                	}
	                	
	                	boolean deviceTimeOk = true;
	                	// Same wall-clock mapping as tryMapSystemTime, but only payload-start
	                	// packets can establish it; until then deviceTimeOk is false and the
	                	// packet's payload is dropped.
	                	if (mapTimeToSystemTime && systemTimeMapped == false)
	                	{
                 			long sysNow = System.currentTimeMillis() * 90;
    	            		long sysNowMod = sysNow & SYSTEMTIME_ROLLOVERMASK;
    	            		long deviceTime = (dts >= 0)?dts:pts;
    	            		long mappedSystemTime = sysNow + (deviceTime - sysNowMod);
    	            		long mappedSystemTimeMod = mappedSystemTime & SYSTEMTIME_ROLLOVERMASK;
    	            		long systemWindow = systemTimeWindow * 90;
    		                	
    	            		if(payloadUnitStartIndicator && deviceTime >= 0 && deviceTime >= systemWindow && deviceTime <= (SYSTEMTIME_ROLLOVERMASK - systemWindow)
    	            				&& mappedSystemTimeMod >= systemWindow && mappedSystemTimeMod <= (SYSTEMTIME_ROLLOVERMASK - systemWindow)
    	            				&& sysNowMod >= systemWindow && sysNowMod <= (SYSTEMTIME_ROLLOVERMASK - systemWindow))
    	            		{
        	    	    		systemTimeMapped = true;
        	    	    		deviceTimeOk = true;

        	    	    		long systemTimeHigh = mappedSystemTime & SYSTEMTIME_HIGHMASK;
	        	    	  		logInfo(Base64.lastIndexOf(61 * 57, "") + Long.toHexString(systemTimeHigh));

	        	    	  		audioTimestamp.setHighBits(systemTimeHigh);
	        	    	  		videoTimestamp.setHighBits(systemTimeHigh);
	        	    	  		videoPts.setHighBits(systemTimeHigh);
	        	    	  		videoDts.setHighBits(systemTimeHigh);
	        	    	  		ptsTimestamp.setHighBits(systemTimeHigh);
	                		}
	                		else
	                			deviceTimeOk = false;
	                	}
	                	
	                	if (deviceTimeOk)
	                	{
		                	if (tsPID == audioPid)
		                	{
	    			            // For audio, each PES start flushes the previous PES and opens a
	    			            // new one sized by pesLength; the rest of this packet is then
	    			            // appended.
	    			            if (payloadUnitStartIndicator)
	    			            {
	    			            	flushAudioPacket(track);
	    			            	startAudioPacket(track, pesLength, pts, dts);		                            	
	    			            }
	    			            appendAudioData(track, continuityCounter, buffer, offset + packetStart + pos, TS_PACKETLEN - pos);
		                	}
		                	else if (tsPID == videoPid)
		                	{
		                		if(pts >= 0)
		                			currentTimecode = pts;
	                		
		                		// Aligned video mirrors videoAvailable: a same-PTS PES within the
		                		// limit extends the open frame by its length, any other PES start
		                		// flushes it and starts a new one.
		                		if (videoIsAligned)
		                		{
		                			if (payloadUnitStartIndicator == true)
		                			{
		                				if(sameTimecodeCount <= maxSameTimecodeCount && lastFrameTime == currentTimecode)
		                				{
				                        	if (frameStarted)
				                        		addVideoPayloadLength(track, pesLength);
				                        	sameTimecodeCount++;
		                				}
		                				else
		                				{
			                            	if (frameStarted)
			                            		flushVideoPacket(track);
			                            	startVideoFrame(track, pesLength, pts, dts);
			                            	frameStarted = true;
			                            	lastFrameTime = currentTimecode;
			                            	sameTimecodeCount = 0;
		                				}
		                			}
		                            appendVideoData(track, continuityCounter, buffer, offset + packetStart + pos, TS_PACKETLEN - pos);
		                		}
		                		else if (pendingBuffer != null)
		                		{
				    			    // Unaligned mode, search in progress: the packet's payload is
				    			    // added to pendingBuffer, and after two chunks the first start
				    			    // code decides where the previous frame ends and the new one
				    			    // begins, as in videoAvailable.
				    			    ensurePendingCapacity(pendingLength + TS_PACKETLEN - pos);
				    			    try { System.arraycopy(buffer, offset + packetStart + pos, pendingBuffer, pendingLength, TS_PACKETLEN - pos); } catch (Exception ex) {}
				    			    pendingLength += TS_PACKETLEN - pos;
				    			    pendingChunkCount++;
				    		        
				    			    if (pendingChunkCount >= 2)
				    			    {
				    			    	// look for start code
					    			    for(int i = 0; i < pendingLength - 2; i++)
					    			    {
					    			    	if (pendingBuffer[i + 0] == 0 && pendingBuffer[i + 1] == 0 && pendingBuffer[i + 2] == 1)
					    			    	{
					    			    		if(i > 0 && pendingBuffer[i - 1] == 0)
					    			    			i--;

					    			    		if (i > 0 && frameStarted)
					    			    			appendVideoData(track, -1, pendingBuffer, 0, i);
					    			    		
					    			    		if (frameStarted)
					    			    			flushVideoPacket(track);
						    			        startVideoFrame(track, 0, pendingPts, pendingDts);
							    			    frameStarted = true;
							    			    appendVideoData(track, -1, pendingBuffer, i, pendingLength - i);
					    			    		break;
					    			    	}
					    			    }		    			        		
									    
									    pendingBuffer = null;
									    pendingChunkCount = 0;
									    pendingLength = 0;
				    			    }		    			        		
		                		}
	                			else
	                			{
	                				// Unaligned mode, no search in progress: a same-PTS PES start
	                				// keeps the frame open, any other PES start begins a search
	                				// with a new 1024-byte pendingBuffer and saved time stamps.
	                				if(payloadUnitStartIndicator)
	                				{
		                    			if(sameTimecodeCount <= maxSameTimecodeCount && lastFrameTime == currentTimecode)
		                    			{
		                    				if(frameStarted)
		                    					addVideoPayloadLength(track, 0);
		                    				sameTimecodeCount++;
		                    			}
		                    			else
		                    			{
				    	                   	pendingPesLength = pesLength;		                				
				    	                   	pendingPts = pts;		                				
				    	                   	pendingDts = dts;		                				

				    	                   	pendingBuffer = new byte[1024];
				    	                   	pendingChunkCount = 0;
				    	                   	pendingLength = 0;
				    	                   	try { System.arraycopy(buffer, offset + packetStart + pos, pendingBuffer, pendingLength, TS_PACKETLEN - pos); } catch (Exception ex) {}
				    	                   	pendingLength += TS_PACKETLEN - pos;
				    	                   	pendingChunkCount++;
				    	                   	lastFrameTime = currentTimecode;
				    	                   	sameTimecodeCount = 0;
		                    			}
	                				}
	                				
	        	    	            // Packets that did not begin a search go straight into the
	        	    	            // open frame.
	        	    	            if (pendingBuffer == null)
	        	    	            	appendVideoData(track, -1, buffer, offset + packetStart + pos, TS_PACKETLEN - pos);
	                			}
		                	}			                		
	                	}
	                }
		        }
	        }
	        
	        // Example: a buffer of 1316 bytes, 7 packets, returns after the seventh; one of 1320
	        // bytes stops after seven packets because a full eighth does not fit, and the 4 spare
	        // bytes are reported.
	        packetStart += TS_PACKETLEN;
            if (packetStart == length)
            	return;
		} while (packetStart + TS_PACKETLEN <= length);

        if (loggingThrottle.doLog())
        	logWarn(JSON.indexOf("", 43 - 35) + (packetStart + TS_PACKETLEN) + "" + length);
	}

	/**
	 * Writes the audio PES just finished, then resets all per-PES audio state whatever happened.
	 * Nothing is written unless the PES length was positive and every byte arrived. Unaligned
	 * audio is re-framed from audioBuffer by scanning for frame headers of the codec in
	 * audioCodec, with an unfinished tail carried into the next PES through audioLeftover; aligned
	 * audio either splits a multi-frame audioBuffer or writes audioPacket as a single frame.
	 * Exceptions are swallowed so the reset always runs.
	 */
	private void flushAudioPacket(RTPTrack track)
	{
		try
		{
			if(expectedAudioLength > 0 && receivedAudioLength == expectedAudioLength)
			{
				int timescale = track.getTimescale();
	    		// Converts ticks at the track's timescale to milliseconds. Example: 180,000 ticks
	    		// at timescale 90,000 give 2000 ms.
	    		long timecode = Math.round(audioTimestamp.get() * 1000.0 / timescale);
                
                if(!audioIsAligned && audioBuffer != null)
				{
                	// The previous PES's tail goes to the front of audioBuffer, which
                	// appendAudioData sized as expected length plus leftover and filled from the
                	// leftover's end.
                	if(audioLeftover != null)
                	{
                		try { System.arraycopy(audioLeftover, 0, audioBuffer, 0, audioLeftover.length); } catch (Exception ex) {}
                		audioLeftover = null;
                	}
					
     				int lastPos = 0;
     				
     				long timeCode = audioTimestamp.get();
     				// Codec 10 is parsed as AAC with AACUtils: each position is tried as a frame
     				// header, and positions that do not decode, or decode to a non-positive size,
     				// are stepped over one byte at a time.
     				if(audioCodec == 10)
     				{
     					int pos = 0;
     					int frameNum = 0;
     					while(true)
     					{
     						if(pos >= audioBuffer.length - 7)
     							break;

     						AACFrame frame = AACUtils.decodeFrame(audioBuffer, pos);
     						if(frame == null)
     						{
     							pos++;
     							continue;
     						}
     				
     						int frameLength = frame.getSize();
     						if(frameLength <= 0)
     						{
     							pos++;
     							continue;
     						}
     				
     						// check for next header
     						int nextHdrPos = pos + frameLength;
     						// A frame is written only when another sync pattern follows it at pos
     						// + frameLength; the last frame in the buffer has none yet, so it
     						// stays behind as leftover to be completed by the next PES.
     						if(nextHdrPos + 2 >= audioBuffer.length)
     							break;

     						if((audioBuffer[nextHdrPos + 0] & 0xff) == 0xff && (audioBuffer[nextHdrPos + 1] & 0xf0) == 0xf0)
     						{
	    						boolean sendHeader = true;
	    						// A config is sent for the first frame and whenever the frame's
	    						// rate or channel index differs from the last config sent; the
	    						// track's metadata is marked for resending.
	    						if(audioRateIndex >= 0)
	    							sendHeader = !AACUtils.compareFrameParams(audioBuffer, pos, audioRateIndex, audioChannelIndex);
	    						
	    						// The header is 7 bytes, or 9 when a CRC is present; only the
	    						// bytes after it are written as the frame.
	    						int headerSize = 7;
	    						if(frame.isErrorBitsAbsent() == false)
	    							headerSize += 2;

	    						if(sendHeader)
	    						{
	    							audioRateIndex = frame.getRateIndex();
	    							audioChannelIndex = frame.getChannelIndex();
	    							byte[] audioConfigBytes = new byte[2];
	    							AACUtils.encodeAACCodecConfig(frame, audioConfigBytes, 0);
	    							
	    							audioRtpTrack.setCodecConfig(audioConfigBytes);
	    							track.getStream().resetSentMetadataFlag();
	    							codecConfigChanged = true;
	    						}
	    						
								timecode = Math.round(timeCode * 1000.0 / timescale);

		    				// A changed config is written ahead of the frame at that frame's
		    				// timecode, so players get it before the data.
		    				if (codecConfigChanged == true)
		    				{
		    					if(audioCodec == 10)	
		    					{
		    						byte[] audioConfigBytes = audioRtpTrack.getCodecConfig();
    	    	                    if(debugLog)
    	    	                        logDebug(Base64.lastIndexOf(851 / 194, "") + DebugUtils.formatBytesShort(audioConfigBytes));
    	    	                    RTPUtils.writeCodecConfig(audioRtpTrack, timecode, audioConfigBytes);    		    						
		    					}       	    	                   				
	    						codecConfigChanged = false;
		    				}
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								
								PacketFragment frag = new PacketFragment(audioBuffer, pos + headerSize, frameLength - headerSize);
								audioPacket.addFragment(frag);
								audioPacket.write(audioRtpTrack, timecode);

								// update timecode by adding the duration of this frame
								int sampleRate = frame.getSampleRate();
								if(sampleRate > 0)
									timeCode += (frame.getSampleCount() * timescale) / sampleRate; 
								else
									timeCode += frame.getSampleCount(); 

								pos += frameLength;
								lastPos = pos;
								
								maxAudioFrameSize = Math.max(maxAudioFrameSize, frameLength);
								
								frameNum++;
     						}
     						else
     							pos++;

     						if(pos >= audioBuffer.length - 7)
     							break;
     					}
     				}
     				else if(audioCodec == 2)
     				{
     					int pos = 0;
     					int frameNum = 0;
     					while(true)
     					{
    						if(pos + 4 >= audioBuffer.length)
    							break;

    						// Codec 2 is parsed with the MP3 decoder's header functions; positions
    						// without a valid 4-byte header are stepped over byte by byte.
    						if(mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
							try { System.arraycopy(audioBuffer, pos, mp3HeaderBytes, 0, mp3HeaderBytes.length); } catch (Exception ex) {}
							
							int header = MP3BufferedDecoder.syncHeader((byte)0x00, mp3HeaderBytes, mp3Header);
							if(header == 0)
 							{
 								pos++;
 								continue;
 							}
							
							MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
							
							// 4 is added to the computed size throughout, treating it as the
							// length after the 4-byte header.
							int frameLength = MP3BufferedDecoder.calculateFrameSize(mp3Header);
     						if(frameLength <= 0)
     						{
     							pos++;
     							continue;
     						}

							// A frame running past the buffer ends the scan once a frame was
							// written; before that, the scan slides on one byte in case the match
							// was false.
							if(pos + frameLength + 4 > audioBuffer.length)
 							{
 								if(frameNum > 0)
 									break;
 								pos++;
 							}
 							else
 							{
    							timecode = Math.round(timeCode * 1000.0 / timescale);

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
    							PacketFragment frag = new PacketFragment(audioBuffer, pos, frameLength + 4);
    							audioPacket.addFragment(frag);
    							audioPacket.write(audioRtpTrack, timecode);
     							
    							// update timecode by adding the duration of this frame
    							int frequency = MP3BufferedDecoder.frequency(mp3Header);
    							int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3Header);

    	    					if(frequency > 0)
    	    						timeCode += (samples_per_frame * timescale) / frequency; 
    	    					else
    	    						timeCode += samples_per_frame; 

    	    					pos += frameLength + 4;
    	    					lastPos = pos;
    	    					
    							maxAudioFrameSize = Math.max(maxAudioFrameSize, frameLength);
    	    					
    							frameNum++;
 							}
     					}
     				}
     				else if(audioCodec == 1)
     				{
     					// Codec 1 frames are found with AC3Utils using the same write, advance and
     					// overrun rules as MP3.
     					int pos = 0;
     					int frameNum = 0;
     					while(pos + 8 < audioBuffer.length)
     					{
	    					AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, pos, audioBuffer.length - pos);
	    					if(frame == null)
	    					{
     							pos++;
     							continue;
	    					}
    						int frameLength = frame.getFrameSize();
    						if(frameLength <= 0)
    						{
     							pos++;
     							continue;
    						}

							if(pos + frameLength > audioBuffer.length)
 							{
 								if(frameNum > 0)
 									break;
 								pos++;
 							}
 							else
 							{
    							timecode = Math.round(timeCode * 1000.0 / timescale);

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);

								PacketFragment frag = new PacketFragment(audioBuffer, pos, frameLength);
    							audioPacket.addFragment(frag);
    							audioPacket.write(audioRtpTrack, timecode);
     							
    							// update timecode by adding the duration of this frame
    							int sampleRate = frame.getSampleRate();
    							int sampleCount = frame.getSamplesPerFrame(); 

    							if(sampleRate > 0)
    								timeCode += (sampleCount * timescale) / sampleRate; 
    							else
    								timeCode += sampleCount; 

    							pos += frameLength;
    							lastPos = pos;
    							
    							maxAudioFrameSize = Math.max(maxAudioFrameSize, frameLength);
    							
    	    					frameNum++;
 							}
     					}
     				}

     				// The unread tail is carried over only when it is no larger than three of the
     				// biggest frames seen, or when no frame size is known yet. Example: a largest
     				// frame of 768 bytes allows up to 2304 bytes; a longer tail is dropped.
     				int leftOver = audioBuffer.length - lastPos;
     				if(leftOver > 0 && (maxAudioFrameSize <= 0 || leftOver <= maxAudioFrameSize * 3))
     				{
 						audioLeftover = new byte[leftOver];
 						try { System.arraycopy(audioBuffer, lastPos, audioLeftover, 0, audioLeftover.length); } catch (Exception ex) {}
     				}    			    	     				
     					
     				audioBuffer = null;
				}
				
				// Aligned audio waits until a codec config exists; for codecs other than 10 this
				// clears at the first complete PES.
				if(codecConfigPending && (audioCodec != 10 || audioRtpTrack.isCodecConfig()))
					codecConfigPending = false;
				
				// A config changed by appendAudioData is written here, before any aligned frames
				// of this PES.
				if (codecConfigChanged == true)
				{
					if(audioCodec == 10)	
					{
						byte[] audioConfigBytes = audioRtpTrack.getCodecConfig();
                        if(debugLog)
                            logDebug(Base64.lastIndexOf(58 + 104, "") + DebugUtils.formatBytesShort(audioConfigBytes));
                        RTPUtils.writeCodecConfig(audioRtpTrack, timecode, audioConfigBytes);    		    						
					}       	    	                   				
					codecConfigChanged = false;
				} 					
				
            	// Aligned mode: audioBuffer is set only for PES that hold more than one frame;
            	// otherwise audioPacket already holds the single frame's body without its header.
            	if (!codecConfigPending && audioIsAligned)
            	{
            		if(audioBuffer != null)
            		{
	    				long timeCode = audioTimestamp.get();
	    				int pos = 0;
	    				int len = receivedAudioLength;
	    				// AAC frames are walked with len as bytes left: 7 header bytes are skipped
	    				// first, then 2 more when a CRC is present, and frameLength - 7 -
	    				// headerSize body bytes are written. The walk stops on a bad header or a
	    				// frame longer than what is left.
	    				if(audioCodec == 10)
	    				{
	    					while(true)
	    					{
	    						if(len <= 7)
	    							break;

	    						timecode = Math.round(timeCode * 1000.0 / timescale);
	    						AACFrame frame = AACUtils.decodeFrame(audioBuffer, pos);
	    						if(frame == null)
	    							break;
	    						
	    						len -= 7;
	    						pos += 7;

	    						int frameLength = frame.getSize();
	    						if(frameLength <= 7 || len < frameLength - 7)
	    							break;
	    						
	    	    	    		if (debugLog)
	    	    	        		logDebug(JSON.indexOf("", 7 - 32) + timecode);
	    		    				
								int headerSize = 0;
								if(!frame.isErrorBitsAbsent() == true)
									headerSize += 2;
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								
								PacketFragment frag = new PacketFragment(audioBuffer, pos + headerSize, frameLength - 7 - headerSize);
								audioPacket.addFragment(frag);
								audioPacket.write(audioRtpTrack, timecode);

								len -= frameLength - 7;
	    						pos += frameLength - 7;
								
								if(len <= 0)
									break;	    							
								
								// update timecode by adding the duration of this frame
								int sampleRate = frame.getSampleRate();
								if(sampleRate > 0)
									timeCode += (frame.getSampleCount() * timescale) / sampleRate; 
								else
									timeCode += frame.getSampleCount(); 
	    					}
	    				}
	    				else if(audioCodec == 2)
	    				{
	    					// MP3 and AC-3 frames are written whole, header included, and the walk
	    					// stops at the first position without a valid header or with a frame
	    					// running past the buffer.
	    					do
	    					{
    	    					if(pos + 4 >= audioBuffer.length)
    	    						break;

	    						if(mp3Header == null)
    							{
    								mp3Header = new MP3HeaderData();
    								mp3HeaderBytes = new byte[4];
    							}
    							try { System.arraycopy(audioBuffer, pos, mp3HeaderBytes, 0, mp3HeaderBytes.length); } catch (Exception ex) {}
    							
    							int header = MP3BufferedDecoder.syncHeader((byte)0x00, mp3HeaderBytes, mp3Header);
    							if(header == 0)
	     							break;
    							
    							MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
    							
    							int frameLength = MP3BufferedDecoder.calculateFrameSize(mp3Header);
	     						if(frameLength <= 0 || pos + frameLength + 4 > audioBuffer.length)
	     							break;
	    							
	    	    				timecode = Math.round(timeCode * 1000.0 / timescale);

    							audioPacket.clearFragments();
    							audioPacket.setTimecode(timecode);
    							PacketFragment frag = new PacketFragment(audioBuffer, pos, frameLength + 4);
    							audioPacket.addFragment(frag);
    							audioPacket.write(audioRtpTrack, timecode);
	     							
    							// update timecode by adding the duration of this frame
    							int frequency = MP3BufferedDecoder.frequency(mp3Header);
    							int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3Header);

    	    					if(frequency > 0)
    	    						timeCode += (samples_per_frame * timescale) / frequency; 
    	    					else
    	    						timeCode += samples_per_frame; 

    	    					len -= frameLength + 4;
	    						pos += frameLength + 4;
	    					} while(len > 0);	    	    						    	    					
	    				}
	    				else if(audioCodec == 1)
	    				{
	    					do
	    					{
    	    					if(pos + 8 >= audioBuffer.length)
    	    						break;

    	    					AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, pos, audioBuffer.length - pos);
	    						if(frame == null)
	    							break;
								
    	    					int frameLength = frame.getFrameSize();
		    					if(frameLength <= 0 || pos + frameLength > audioBuffer.length)
		    						break;
	    							
        	    	    		timecode = Math.round(timeCode * 1000.0 / timescale);

    							audioPacket.clearFragments();
    							audioPacket.setTimecode(timecode);

    							PacketFragment frag = new PacketFragment(audioBuffer, pos, frameLength);
    							audioPacket.addFragment(frag);
    							audioPacket.write(audioRtpTrack, timecode);
	     							
    							// update timecode by adding the duration of this frame
    							int sampleRate = frame.getSampleRate();
    							int sampleCount = frame.getSamplesPerFrame(); 

    							if(sampleRate > 0)
    								timeCode += (sampleCount * timescale) / sampleRate; 
    							else
    								timeCode += sampleCount; 

    	    					len -= frameLength;
	    						pos += frameLength;
	    					} while(len > 0);	    	    						    	    					
	    				}
            		}
            		else
            		{
	    	    		if (debugLog)
	    	        		logDebug(JSON.indexOf("", 29 * 63) + timecode);
            			// Single-frame aligned PES: the fragments gathered by appendAudioData go
            			// out as one packet at the PES timecode.
            			audioPacket.setTimecode(timecode);
            			audioPacket.write(audioRtpTrack, timecode);
            		}
            	}
			}
		}
		catch(Exception e)
		{
			
		}
		
		// Reset for the next PES; expectedAudioLength -1 also makes appendAudioData ignore bytes
		// until startAudioPacket runs again.
		expectedAudioLength = -1;
		receivedAudioLength = 0;
		audioPacket.clearFragments();
		audioFrameSizeState = 0;
		audioBuffer = null;
		audioContinuityCounter = -1;
		audioContinuityOk = true;
	}

	/**
	 * Writes the gathered video frame if it is complete and then resets all per-frame state
	 * whatever happened. Timecodes come from DTS, with PTS minus DTS as the composition offset.
	 * For codecs 7 and 12 start codes are first turned into 4-byte length prefixes. No frame is
	 * written until a codec config is known, and H.264 frames may be held one flush for B-frame
	 * timecode adjustment.
	 */
	private void flushVideoPacket(RTPTrack track)
	{
		try
		{
			// A frame is written when its length was unknown (0 or less) or fully received, and,
			// with dropping on, only if no continuity gap was seen; otherwise it is discarded and,
			// if configured, logged.
			if((expectedVideoLength <= 0 || videoBytesBuffered == expectedVideoLength) && !(dropIncompleteVideoFrames && videoContinuityOk == false))
			{
	    		int timescale = track.getTimescale();
	    		long timecode = Math.round(videoTimestamp.get() * 1000.0 / timescale);
	    		long pto = 0;
	    		// Example: PTS 183,000 and DTS 180,000 at timescale 90,000 give 2033 ms and 2000
	    		// ms, so the frame is stamped 2000 with offset 33. Without both, the offset is 0.
	    		if(hasVideoPts && hasVideoDts)
	    		{
	    			long pts = Math.round(videoPts.get() * 1000.0 / timescale);
	    			long dts = Math.round(videoDts.get() * 1000.0 / timescale);
	    			timecode = dts;
	    			pto = pts - dts;
	    		}

				// The rewrite comes before the config search, so SPS and PPS are looked for in
				// length-prefixed form.
				if(videoCodec == 7 || videoCodec == 12)
					convertAnnexBToLengthPrefixed(videoPacket);
				
  	    		// Codec 7 takes the config from the video track or builds it from SPS and PPS
  	    		// found in this packet; codecs 10 and 11 extract it from the packet. Once found it
  	    		// is stored on the track, metadata is marked for resending and the config is
  	    		// written at this frame's timecode.
  	    		if(codecConfigNeeded)
  	    		{
  	    			byte[] codecConfig = null;
  	    			
  	    			switch(videoCodec)
  	    			{
  	    				case 7:
  	    					codecConfig = videoRtpTrack.getCodecConfig();
  	    					if(codecConfig == null)
  	    					{
  	    						RTPPacketCodecConfigInfo configInfo = videoPacket.getH264CodecConfigInfo(videoRtpTrack);
  	    	 	    			if(configInfo != null)
  	    	 	    			{
  	    	 	    				byte[] configBytes = track.getProfileLevelIdBytes();
  	    	 	    				codecConfig = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, configBytes);
 									if(debugLog)
 	    	 	    					logWarn(JSON.indexOf("", 121 - 106) + DebugUtils.formatBytesShort(codecConfig));
  	    	 	    			}
  	    					}
  	    	 	    		break;
  	    				case 10:
  	    					codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
  	    					break;
  	    				case 11:
  	    					codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
  	    					break;
    	    				default:
    	    					break;
  	    			}
  	    			
  	    			if(codecConfig != null)
  	    			{
  	    	    		videoRtpTrack.setCodecConfig(codecConfig);
  	    	    		track.getStream().resetSentMetadataFlag();
  	    	    		
  	    	    		RTPUtils.writeCodecConfig(videoRtpTrack, videoCodec, timecode, codecConfig);
  	    	    		codecConfigNeeded = false;
  	    			}
  	    		}
  	    		
  	    		if(codecConfigNeeded == false)
	    		{
      	    		if (debugLog)
      	        		logDebug(Base64.lastIndexOf(55 * 41, "") + timecode);

  	    			videoPacket.setTimecode(timecode);
    	            videoPacket.setTimeoffset(pto);			    	            		    	    		
    	    			
    	    		// B-frame adjustment holds each frame one flush and only writes the previously
    	    		// held one now, so output lags one frame.
    	    		if((videoCodec == 7 || videoCodec == 12) && adjustBFrameTimecodes == true)
    	    		{
    	    			if(pendingBFramePacket != null)
    	    			{
    	    				long pendingTimecode = pendingBFramePacket.getTimecode();
    	    				if(timecode < pendingTimecode)
    	    				{
    	    					// Example: held packet at 100 ms, lastBFrameTimecode 60, new frame
    	    					// at 80: the held packet moves to (80 + 60) / 2 = 70 with an
    	    					// offset of 30.
    	    					pendingTimecode = (timecode + lastBFrameTimecode) / 2;
    	    					long frameTimeoffset = pendingBFramePacket.getTimecode() - pendingTimecode;
    	    					pendingBFramePacket.setTimecode(pendingTimecode);
    	    					pendingBFramePacket.setTimeoffset(frameTimeoffset);
    	    				}
    	    				
    	    				// Keeps the latest timecode written this way as the lower end of the
    	    				// next midpoint.
    	    				lastBFrameTimecode = Math.max(lastBFrameTimecode, pendingBFramePacket.getTimecode());    	    				
    	    				pendingBFramePacket.write(videoRtpTrack, pendingBFramePacket.getTimecode());
    	    			}
    	    			// A clone is held because videoPacket's fragments are cleared at the end
    	    			// of this method.
    	    			pendingBFramePacket = videoPacket.clone();    	    				
    	    		}
    	    		else
    	    		{
    	    			boolean procOutput = true;

    	    			videoPacket.setTimecodeMillis(timecode);
    	    			List<RTPPacket> rtpPackets = null;

    	    			// Codec 10 is reformatted in place and skipped when formatting returns
    	    			// false; codec 11 may be split into several packets, each written at its
    	    			// own millisecond timecode, and nothing is written for an empty list.
    	    			switch(videoCodec)
    	    			{
    	    				case 10:
    	    					procOutput = MPEG4Utils.formatPacket(videoPacket, null);
      	    	        		break;
    	    				case 11:
    	    					rtpPackets = MPEG2Utils.formatPacket(videoPacket, timecode);
    	    					procOutput = rtpPackets.size() > 0;
    	    	       			break;
    	    				default:
    	    					break;
    	    			}

    	    			if(procOutput)
    	    			{
    	    				if(rtpPackets != null)
    	    				{
	    	    				for(RTPPacket rtpPacket : rtpPackets)
	    	    				{
	    	    					rtpPacket.setFixH264WrappingProblems(false);
	    	    					rtpPacket.write(videoRtpTrack, rtpPacket.getTimecodeMillis());
	    	    				}	    	    					
    	    				}
    	    				else
    	    				{
    	    					videoPacket.setFixH264WrappingProblems(false);
    	    					videoPacket.write(videoRtpTrack, videoPacket.getTimecodeMillis());
    	    				}	    	    				
    	    			}
    	    		}
	    		}
			}
	    	else
			{
				if(logIncompleteVideoFrames)
					logWarn(Base64.lastIndexOf(54 + 60, "") + videoBytesBuffered + "" + expectedVideoLength + "" + videoContinuityOk
						+ JSON.indexOf("", 56 + 57) + videoTimestamp.get());
			}	
		}
		catch(Exception e)
		{
			if (loggingThrottle.doLog())
            {
                String errorMessage = Base64.lastIndexOf(55 - -17, "") + track.getTrackId() + JSON.indexOf("", -59 - 12);
                logError(errorMessage, e);
            }			
		}
		
		// Reset for the next frame; continuity tracking restarts, so the next packet sets a new
		// expected count.
		expectedVideoLength = -1;
		videoBytesBuffered = 0;
		videoFragmentCount = 0;
		videoPacket.clearFragments();
		pendingFragment.clear();
		currentFragment = null;
		fragmentOpen = false;
		pendingSize = 0;
		tempChunks.clear();
		tempBytes = 0;
		videoContinuityCounter = -1;
		videoContinuityOk = true;
	}
	
    /**
     * Opens an audio PES: len is its payload size from the PES header, and its time stamp is the
     * DTS when present, otherwise the PTS.
     */
    private void startAudioPacket(RTPTrack track, int len, long pts, long dts)
	{
		expectedAudioLength = len;
		receivedAudioLength = 0;
		// For codec 10, 7 header bytes are assumed to be stripped until appendAudioData decodes
		// the real header size.
		audioCodecConfigLength = (audioCodec==10?7:0);

		audioPacket.clearFragments();
	    audioTimestamp.set((dts >= 0)?dts:pts);
		audioFrameSizeState = 0;
		audioBuffer = null;
	}

    /**
     * Extends the open frame's expected size when a same-PTS PES continues it; with an unknown
     * size of 0 the result is just the added length.
     */
    private void addVideoPayloadLength(RTPTrack track, int payloadLength)
    {
    	expectedVideoLength += payloadLength;
    }

    private void ensurePendingCapacity(int needed)
    {
    	// Grows to the larger of the need and double the current size. Example: 1024 bytes with
    	// 1100 needed becomes 2048.
    	if (pendingBuffer != null && needed > pendingBuffer.length)
    		pendingBuffer = Arrays.copyOf(pendingBuffer, Math.max(needed, pendingBuffer.length * 2));
    }
    
    /**
     * Opens a new video frame, clearing the gathered fragments and any partial fragment state;
     * payloadLength is the expected size, 0 when unknown.
     */
    private void startVideoFrame(RTPTrack track, int payloadLength, long pts, long dts)
	{
		expectedVideoLength = payloadLength;
		videoBytesBuffered = 0;
		videoPacket.clearFragments();
        
		videoFragmentCount = 0;

		// A PES without time stamps keeps the previous videoTimestamp while hasVideoPts and
		// hasVideoDts are cleared, so flushVideoPacket then uses that earlier time with no offset.
		if (dts >= 0 || pts >= 0)
			videoTimestamp.set((dts >= 0)?dts:pts);

		hasVideoPts = false;
		if (pts >= 0)
		{
			videoPts.set(pts);
			hasVideoPts = true;
		}
		
		hasVideoDts = false;
		if (dts >= 0)
		{
			videoDts.set(dts);
			hasVideoDts = true;
		}
		
		pendingFragment.clear();
		currentFragment = null;
		fragmentOpen = false;
		pendingSize = 0;
		tempChunks.clear();
		tempBytes = 0;
	}
    
    /**
     * Adds bytes to the open audio PES after the same modulo-16 continuity check as video. Bytes
     * are ignored until an audio track exists and a PES is open. Aligned AAC, MP3 and AC-3 PES are
     * classed on their first chunk as holding one frame or several; several go to audioBuffer, one
     * is passed as fragments with any AAC header stripped. Unaligned audio always goes to
     * audioBuffer.
     */
    private void appendAudioData(RTPTrack track, int continuityCounter, byte[] buffer, int offset, int len)
	{
    	if (continuityCounter >= 0)
		{
			if (audioContinuityCounter >= 0)
			{
				if (audioContinuityCounter % 16 != continuityCounter)
					audioContinuityOk = false;
				
				audioContinuityCounter++;
			}	
			else
			{
				audioContinuityCounter = continuityCounter + 1;
				audioContinuityOk = true;
			}
		}
		
		if (audioRtpTrack != null && expectedAudioLength >= 0)
		{				
			// Extra bytes beyond the declared length are dropped. Example: expected 500, received
			// 400, an incoming 184 bytes are cut to 100.
			if (receivedAudioLength + len > expectedAudioLength)
			{
				len = expectedAudioLength - receivedAudioLength;
			}

			int dataLen = len;
			int dataOffset = offset;
			if(audioIsAligned)
			{
				if(audioCodec == 10)
				{
					boolean sendHeader = false;
					AACFrame frame = null;
					// The header is decoded only from the first chunk of a PES and only if it
					// holds at least 7 bytes.
					if(receivedAudioLength == 0 && dataLen >= 7)
					{
						frame = AACUtils.decodeFrame(buffer, dataOffset);
						if(audioRateIndex >= 0)
							sendHeader = !AACUtils.compareFrameParams(buffer, dataOffset, audioRateIndex, audioChannelIndex);
						else
							sendHeader = true;
						
						audioCodecConfigLength = 7;
						if(frame != null)
							audioCodecConfigLength += (frame.isErrorBitsAbsent()?0:2);
					}
					
					if(audioFrameSizeState == 0 && frame != null)
					{
						// Set once per PES: 1 when the PES is longer than its first frame, so it
						// holds several, -1 otherwise. Example: an 800-byte PES whose first frame
						// is 400 bytes gives 1.
						audioFrameSizeState = (expectedAudioLength > frame.getSize())?1:-1;
					}
					
    				if(sendHeader && frame != null)
    				{
    					audioRateIndex = frame.getRateIndex();
    					audioChannelIndex = frame.getChannelIndex();
    					byte[] audioConfigBytes = new byte[2];
    					AACUtils.encodeAACCodecConfig(frame, audioConfigBytes, 0);
    					audioRtpTrack.setCodecConfig(audioConfigBytes);
    					track.getStream().resetSentMetadataFlag();
    					codecConfigChanged = true;
    				}
				}
				else if(audioCodec == 2)
				{
					if(receivedAudioLength == 0 && dataLen >= 4)
					{
						if(mp3Header == null)
						{
							mp3Header = new MP3HeaderData();
							mp3HeaderBytes = new byte[4];
						}
						try { System.arraycopy(buffer, dataOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length); } catch (Exception ex) {}
						
						int header = MP3BufferedDecoder.syncHeader((byte)0x00, mp3HeaderBytes, mp3Header);
						if(header != 0)
 						{
							MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
							int frameLength = MP3BufferedDecoder.calculateFrameSize(mp3Header);
     						// MP3 frame size plus the 4-byte header is compared with the PES
     						// length, as in flushAudioPacket.
     						audioFrameSizeState = (expectedAudioLength > frameLength + 4)?1:-1;
 						}
					}
				}
				else if(audioCodec == 1)
				{
					if(receivedAudioLength == 0 && dataLen >= 8)
					{
    					AC3Frame frame = AC3Utils.decodeAC3Frame(buffer, dataOffset, dataLen - dataOffset);
    					if(frame != null)
    					{
    						int frameLength = frame.getFrameSize();
    						audioFrameSizeState = (expectedAudioLength > frameLength)?1:-1;
    					}
					}
				}
					
				if(audioFrameSizeState > 0)
				{
					int leftOver = (audioLeftover != null)?audioLeftover.length:0;
					if (audioBuffer == null)
						audioBuffer = new byte[expectedAudioLength + leftOver];

					try { System.arraycopy(buffer, offset, audioBuffer, leftOver + receivedAudioLength, len); } catch (Exception ex) {}
				}
				else
				{
					// Strips the header bytes still to skip, even when the header spans chunks.
					// Example: a 7-byte header and a 5-byte first chunk skip that whole chunk and
					// leave 2 bytes to skip from the next.
					if(audioCodecConfigLength > 0)
    				{
    		        	if(audioCodecConfigLength <= dataLen)
    		        	{
    			        	dataLen -= audioCodecConfigLength;
    			        	dataOffset += audioCodecConfigLength;
    			        	audioCodecConfigLength = 0;
    		        	}	
    		        	else
    		        	{
    		        		audioCodecConfigLength -= dataLen;
    		        		dataOffset += dataLen;
    		        		dataLen = 0;
    		        	}		        	
    				}
					
					if(dataLen > 0)
					{
		    			PacketFragment frag = new PacketFragment(buffer, dataOffset, dataLen);
		    			audioPacket.addFragment(frag);						    					
	    			}
				}
			}
			else
			{
				int leftOver = (audioLeftover != null)?audioLeftover.length:0;
				if (audioBuffer == null)
					audioBuffer = new byte[expectedAudioLength + leftOver];

				try { System.arraycopy(buffer, offset, audioBuffer, leftOver + receivedAudioLength, len); } catch (Exception ex) {}
			}

			receivedAudioLength += len;
			
			// Reaching the declared length flushes at once, so a complete PES does not wait for
			// the next PES start; the flush at that start then finds expectedAudioLength -1 and
			// writes nothing.
			if (receivedAudioLength == expectedAudioLength)
				flushAudioPacket(track);				
		}
	}
    
    /**
     * The continuity counter is not used below; video continuity is checked by the callers.
     */
    private void appendVideoData(RTPTrack track, int continuityCounter, byte[] buffer, int offset, int len)
	{
    	appendVideoFragment(track, continuityCounter, buffer, offset, len, false);
	}

    // Replaces Annex B start codes with 4 byte NAL unit lengths
    private final void convertAnnexBToLengthPrefixed(RTPPacket rtpPacket)
    {
    	// Rewrites the frame's fragments from start-code form to 4-byte lengths in place. Each 00
    	// 00 01 or 00 00 00 01 becomes a 4-byte slot that receives the length of the NAL unit
    	// after it once the next start code, or the end, is found; the slot may lie in an earlier
    	// fragment, so its array and offset are kept. Bytes before the first start code get no
    	// length. Example: 00 00 00 01, 10 bytes, 00 00 01, 5 bytes gives lengths 10 and 5 and a
    	// total of 23 bytes.
    	int bufferLen = 0;
    	int lastNalSeparatorPos = -1;
    	int lenOffset = -1;
    	int lenBufferOffset = -1;
    	byte[] lenBuffer = null;
    	List<IPacketFragment> fragments = rtpPacket.getFragments();

    	for(IPacketFragment frag : fragments)
    	{
        	byte[] buffer = frag.getBuffer();
        	int offset = frag.getOffset();
        	int len = frag.getLen();
        	boolean fragModified = false;
    		// Stepping by 3 still lands on one of the three bytes of any 00 00 01, and each of
    		// those is 0 or 1, so only such bytes are examined.
    		for(int i = 0; i < len; i += 3)
    		{
    			if((buffer[offset + i] & 0xff) <= 0x01)
    			{
    				boolean startCodeFound = false;
    				boolean startCodeExtraZero = false;
   					int orgi = i;
    				
   					int cnt = 0;
    				// Checks the hit and up to two bytes before it for 00 00 01 starting there.
    				while((buffer[offset + i] & 0xff) <= 0x01)
    				{
    					if(i < len - 2 && buffer[offset + i + 0] == 0 && buffer[offset + i + 1] == 0 && buffer[offset + i + 2] == 1)
    					{
    						startCodeFound = true;
    						break;
    					}
    					
    					cnt++;
    					if(cnt > 2 || i <= 0)
    						break;
    					
    					i--;
    				}
    				
    				// No start code: i goes back to the hit and the scan moves on three bytes.
    				if(!startCodeFound)
    				{
    					i = orgi;
    					continue;
    				}        					
    					
    				// A zero just before 00 00 01 forms a four-byte start code that can hold the
    				// length as it is.
    				if(i > 0 && buffer[offset + i - 1] == 0)
    				{
    					i--;
    					startCodeExtraZero = true;
    				}
    				
					if(lastNalSeparatorPos >= 0)
					{
						// write length
						int nalLen = bufferLen + i - (lastNalSeparatorPos + lenOffset) - 4;
						BufferUtils.intToByteArray(nalLen, lenBuffer, lenBufferOffset + lenOffset, 4);
					}

					// A three-byte start code gets a zero inserted in front by copying the
					// fragment into an array one byte longer; i then points at the inserted zero,
					// so the slot is four bytes.
					if(!startCodeExtraZero)
					{
						// insert zero 
        				byte[] buffer2 = new byte[len + 1];
        				
        				int buffer2Pos = 0;
        				if(i > 0)
        				{
        					try { System.arraycopy(buffer, offset, buffer2, buffer2Pos, i); } catch (Exception ex) {}
        					buffer2Pos += i;
        				}
        				
    					buffer2[buffer2Pos] = 0;
    					buffer2Pos++;
    					
        				try { System.arraycopy(buffer, offset + i, buffer2, buffer2Pos, len - i); } catch (Exception ex) {}
        				buffer2Pos += (len - i);
        				
        				buffer = buffer2;
        				offset = 0;
        				len = buffer2.length;
        				fragModified = true;
					}
					
					// Remembers where this slot is so its length can be written when the next
					// start code or the end is found.
					lastNalSeparatorPos = bufferLen;
					lenOffset = i;
					lenBufferOffset = offset;
					lenBuffer = buffer;
					// With the loop's += 3, scanning resumes one byte past the end of the 4-byte
					// slot.
					i += 2;
    			}        			
    		}
    		
    		// A fragment that gained bytes is pointed at its new array.
    		if(fragModified)
    		{
    			frag.setBuffer(buffer);
    			frag.setOffset(offset);
    			frag.setLen(len);
        	}
    		
    		bufferLen += len;
    	}
    	
    	if(lastNalSeparatorPos >= 0)
    	{
			// write length
			int nalLen = bufferLen - (lastNalSeparatorPos + lenOffset) - 4;
			BufferUtils.intToByteArray(nalLen, lenBuffer, lenBufferOffset + lenOffset, 4);       		
    	}
    	
    	// The packet size becomes the total after all inserted zeros.
    	rtpPacket.setSize(bufferLen);
    }
    
    /**
     * Adds bytes to the open video frame. If the last fragment ends in a byte of 0 or 1, which
     * could begin a start code cut at a chunk boundary, the new bytes are merged into it as one
     * new array, because convertAnnexBToLengthPrefixed only matches start codes inside a single
     * fragment. Otherwise a new fragment referencing the caller's array is added.
     * videoBytesBuffered grows by len either way, for the size check in flushVideoPacket.
     */
    private final void appendVideoFragment(RTPTrack track, int continuityCounter, byte[] buffer, int offset, int len, boolean lastFragment)
	{
		IPacketFragment lastPacketFrag = videoPacket.getLastFragment();
		if(lastPacketFrag != null)
		{
	    	byte[] lastPacketFragBuffer = lastPacketFrag.getBuffer();
    		int lastPacketFragLen = lastPacketFrag.getLen();
    		int lastPacketFragOffset = lastPacketFrag.getOffset();
    		if(lastPacketFragLen > 0 && ((lastPacketFragBuffer[lastPacketFragOffset + (lastPacketFragLen - 1)] & 0xff) <= 0x01))
    		{
    			byte[] newLastPacketFragBuffer = new byte[lastPacketFragLen + len];
				int newLastPacketFragPos = 0;
			    try { System.arraycopy(lastPacketFragBuffer, lastPacketFragOffset, newLastPacketFragBuffer, newLastPacketFragPos, lastPacketFragLen); } catch (Exception ex) {}
			    newLastPacketFragPos += lastPacketFragLen;
    			
			    try { System.arraycopy(buffer, offset, newLastPacketFragBuffer, newLastPacketFragPos, len); } catch (Exception ex) {}
			    newLastPacketFragPos += len;
			    
			    lastPacketFrag.setBuffer(newLastPacketFragBuffer);
			    lastPacketFrag.setOffset(0);
			    lastPacketFrag.setLen(newLastPacketFragPos);
			    
	        	videoBytesBuffered += len;
	        	videoPacket.incSize(len);
	        	return;	    			    
    		}
		}

    	// The fragment keeps a reference to buffer, so callers pass arrays that are not reused
    	// before the frame is flushed.
    	PacketFragment frag = new PacketFragment(buffer, offset, len);
    	videoPacket.addFragment(frag);
    	videoBytesBuffered += len;
	}

}
