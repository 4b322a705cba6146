/*
 * Builds fragmented MP4 atoms byte by byte into a caller-supplied array, and computes in advance
 * how many bytes each atom and each whole layout will take. Every atom is written the same way:
 * startAtom reserves an 8-byte header, the body is written while pos advances, and stopAtom then
 * back-fills the size and the four-character type. Container atoms push their body start on the
 * MP4FragmentWriterContext and pop it when closed, so opens and closes must nest. The size methods
 * mirror their writers field for field, and the aggregate size methods add them in layout order.
 * Each writeAtom method catches and logs any exception and returns the position it reached, so a
 * failure leaves a partial atom behind.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Only static helpers with no state of its own. The write position is passed in and returned by
 * each call, and open-container locations live in the context argument.
 */
public class MP4FragmentWriter
{
	/**
	 * Identifier copied right after the header by writeAtomPlayReadyTrackUUID. getPlayReadySize
	 * counts it as GUIDESIZE, so the decoded hex must give exactly 16 bytes.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(Base64.lastIndexOf(105 + 8,""));
	public static final String DURATION_GUID = "";
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(JSON.indexOf("",525/90));
	/**
	 * Offsets inside the duration uuid atom, measured from the first byte after its 8-byte header.
	 * The 16 identifier bytes plus 4 version/flags bytes put the 8-byte start time at 20, and the
	 * 8-byte duration at 28, as writeAtomUUIDDuration lays them out.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = 28;
	public static final String READ_AHEAD_GUID = "";
	/**
	 * Identifier copied by writeAtomUUIDReadAhead. The size formulas count it as GUIDESIZE bytes.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.lastIndexOf(-11 -  -46,""));
	
	/**
	 * A 4-byte size plus a 4-byte type. startAtom reserves this much and stopAtom fills it in
	 * afterwards.
	 */
	public static final int ATOMHEADERSIZE = 8;
	/**
	 * Full atoms carry one version byte and three flag bytes before their body.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	/**
	 * Length of the identifier in uuid and pssh atoms, and of a CENC key id.
	 */
	public static final int GUIDESIZE = 16;

	/**
	 * Bits of tfhdFlags. Each of these five bits adds one optional tfhd field, written in this
	 * order. getTfhdSize counts 8 bytes for the base data offset and 4 bytes for each of the
	 * others.
	 */
	public static final int MP4_TFHD_BASE_DATA_OFFSET = 0x0000001;
	public static final int MP4_TFHD_SAMPLE_DESC_IDX = 0x0000002;
	public static final int MP4_TFHD_SAMPLE_DURATION = 0x0000008;
	public static final int MP4_TFHD_DFLT_SAMPLE_SIZE = 0x0000010;
	public static final int MP4_TFHD_DFLT_SAMPLE_FLAGS = 0x0000020;
	
	/**
	 * These two bits change only the meaning of the tfhd and add no bytes, so getTfhdSize ignores
	 * them.
	 */
	public static final int MP4_TFHD_DURATION_IS_EMPTY = 0x0010000;
	public static final int MP4_TFHD_DEFAULT_BASE_IS_MOOF = 0x0020000;
	
	
	/**
	 * Bits of trunFlags. Each enables a 4-byte field, either once per trun (data offset, first
	 * sample flags) or once per sample (duration, size, flags, composition offset).
	 */
	public static final int MP4_TRUN_DATA_OFFSET      = 0x1;
	public static final int MP4_TRUN_FIRST_FLAGS      = 0x4;
	public static final int MP4_TRUN_SAMPLE_DURATION  = 0x100;
	public static final int MP4_TRUN_SAMPLE_SIZE      = 0x200;
	public static final int MP4_TRUN_SAMPLE_FLAGS     = 0x400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x800;

	/**
	 * Sums getSize over every packet; an empty list gives 0. getFragmentSize adds the same sum as
	 * the mdat payload when useData is true.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int payloadSize = 0;
		for(IMP4MediaPacket packet : media.packets)
			payloadSize = payloadSize + packet.getSize();
		return payloadSize;
	}
	
	/**
	 * Counts the mdat payload as well as the headers.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{	
		return getFragmentSize(media,true);
	}
	
	/**
	 * Byte count of a moof plus mdat laid out as mfhd, a traf with tfhd, writeAtomTRUN's trun and
	 * sdtp, the optional uuid and PlayReady atoms, then mdat. There is no tfdt in this layout.
	 * With useData false only the 8-byte mdat header is counted, not the samples.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media,boolean useData)
	{	
		int length = 0;
		int packetCount = media.packets.size();
		int payloadSize = 0;
		if (useData)
			for(IMP4MediaPacket packet : media.packets)
				payloadSize = payloadSize + packet.getSize();
		length+=ATOMHEADERSIZE;									// moof atom
		length+=ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;			// mfhd atom
		length+=ATOMHEADERSIZE;									// traf atom
		length+=getTfhdSize(media);									// tfhdSize
		// 12 bytes per sample, because writeAtomTRUN writes duration, size and composition offset
		// with no data offset, whatever trunFlags holds. Example: 10 packets, a 16-byte tfhd, no
		// uuid or PlayReady atoms and 5000 payload bytes give 8+16+8+16+136+22+8+5000 = 5214.
		length+=ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (4 * 3 * packetCount);	// trun atom
		// One dependency byte per sample, as writeAtomSDTP writes them.
		length+=ATOMHEADERSIZE + VERSIONFLAGSSIZE + packetCount;			// sdtp atom
		if (media.writeUUID){
			// Each uuid atom starts with 8 header + 16 identifier + 4 version/flags bytes. The
			// duration atom then holds an 8-byte start and an 8-byte duration, 44 bytes in all.
			length+=ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8;				// duration uuid atom
			// One count byte plus 16 bytes per read-ahead entry; two entries give 8+16+4+1+32 =
			// 61.
			length+=ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (media.readAheadDurations.length << 4);	// read ahead uuid atom
		}
		// Adds nothing when the media has no PlayReady sample data.
		length+=getPlayReadySize(media.playReadySampleData);

		length+=ATOMHEADERSIZE;									// mdat atom
		length+=payloadSize;

		return length;
	}
	
	/**
	 * Byte count of a DASH initialization segment: ftyp, then moov holding mvhd, optional pssh
	 * atoms, iods, mvex, and one trak per present track with audio before video. The leading
	 * media, video if present and otherwise audio, supplies ftyp, mvhd, iods and the pssh list. At
	 * least one of the two tracks must therefore be non-null.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia audio,MP4FragmentWriterMedia video,boolean writeMEHD){
		int length = 0;
		boolean useCenc = false;
		MP4FragmentWriterMedia leadingMedia = null;
		if (video!=null)
			leadingMedia = video;
		else if (audio!=null)
			leadingMedia = audio;

		List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
		if (audio!=null){
			mediaList.add(audio);
			// pssh atoms are counted when either track has valid CENC info, but they are taken
			// from the leading media's DRM map.
			useCenc |= audio.cencInfo != null && audio.cencInfo.isValid();
		}

		if (video!=null){
			mediaList.add(video);
			useCenc |= video.cencInfo != null && video.cencInfo.isValid();
		}

		length += getFTYPSize(leadingMedia);
		length += ATOMHEADERSIZE;									// moov-Atom
		length += getMVHDSize(leadingMedia);
		
		if (useCenc){
			// One pssh per DRM entry. getPsshSize uses the length of a prebuilt box when the entry
			// supplies one.
			for(CencDRMInfo drmInfo : leadingMedia.cencInfo.getDRMs().values()){
				length += getPsshSize(leadingMedia,drmInfo);
			}
		}
		
		length += getIODSSize(leadingMedia);

		// Header of the mvex container, which holds the optional mehd and one trex per track.
		length += ATOMHEADERSIZE;									
		for(MP4FragmentWriterMedia media : mediaList)
		{
			// mehd is counted once per track in the list, so a layout written with writeMEHD set
			// must contain one for each track.
			if (writeMEHD)
				length += getMEHDSize(media);
				
			length += getTREXSize(media);
		}

		for(MP4FragmentWriterMedia media : mediaList)
		{
			// Five bare container headers per track, in order trak, mdia, minf, dinf and stbl.
			// Each is followed by the atoms summed after it here.
			length += ATOMHEADERSIZE;									
			length += getTKHDSize(media);
			length += ATOMHEADERSIZE;									
			length += getMDHDSize(media);
			length += getHDLRSize(media);
			length += ATOMHEADERSIZE;									
			length += getVMHDSMHDSize(media);
			length += ATOMHEADERSIZE;									
			length += getDREFSize(media);
			length += ATOMHEADERSIZE;		
			
			length += getSTSDSize(media);
			// The sample tables are empty in the init segment, with fixed sizes of 16, 16, 20 and
			// 16 bytes.
			length += getSTTSEmpty(media);
			length += getSTSCEmpty(media);
			length += getSTSZEmpty(media);
			length += getSTCOEmpty(media);
		}

		return length;
	}
	
	/**
	 * Bytes placed ahead of a media segment's moof: styp, then a sidx with a single reference (52
	 * bytes).
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia audio,MP4FragmentWriterMedia video)
	{
		int length = 0;
		length += getSTYPSize(audio, video);
		length += getSIDXSize(audio, video);
		return length;
	}

	/**
	 * Byte count of a moof with one traf per present track, plus the 8-byte mdat header but no
	 * sample data. Unlike getFragmentSize, each traf here has a tfdt, a trun sized from trunFlags,
	 * no sdtp, and the CENC side atoms. At least one of audio and video must be non-null, because
	 * the leading media is read for pssh.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia audio,MP4FragmentWriterMedia video)
	{
		int length = 0;
		int index;
		MP4FragmentWriterMedia media;
		
		length += ATOMHEADERSIZE;                                                           //Movie MOOF box atom
		length += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;                                    //mfhd atom
		
		// add pssh
		MP4FragmentWriterMedia leadingMedia = null;
		if (video!=null)
			leadingMedia = video;
		else if (audio!=null)
			leadingMedia = audio;
		
		// pssh atoms come from the leading media only, and only when its own CENC info is valid.
		if (leadingMedia.cencInfo != null && leadingMedia.cencInfo.isValid()){
			for(CencDRMInfo drmInfo : leadingMedia.cencInfo.getDRMs().values()){
				length += getPsshSize(leadingMedia,drmInfo);
			}
		}
		
		// Two fixed passes, so audio's traf is counted before video's. A null track is skipped.
		for(index=0;index < 2;index++){
			media = null;
			switch(index){
				case 0:
					media = audio;
					break;
				case 1:
					media = video;
					break;
			}
		    if (media!=null){
			    length += ATOMHEADERSIZE;                                                   //traf atom
			    length += getTfhdSize(media);                  //tfhdSize
			    length += getTFDTSize(media);
			    length += getTRUNSize(media);
			    if (media.writeUUID){
				    length += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8;             //duration uuid atom
				    length += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (media.readAheadDurations.length << 4);	//read ahead uuid atom
			    }
				
				// CENC side atoms per track: saiz (17 bytes plus one per sample), saio (20 bytes)
				// and senc (16 bytes plus each sample's auxiliary size).
				if (media.cencInfo != null && media.cencInfo.isValid()){
				    length += getSaizSize(media);
				    length += getSAIOSize(media);
				    length += getSencSize(media);
					
					// With rotating keys, the 28-byte group atom from getSgpdSize and the 44-byte
					// sgpd from getSgpdEntrySize are added as well.
					if (media.cencInfo.getIsRotatingKeys()){
						length += getSgpdSize(media);
						length += getSgpdEntrySize(media);
					}
				}
			}
		}
	    length += ATOMHEADERSIZE; //Movie MDAT box atom

		return length;
	}

	/**
	 * Single-track variant: moof header, mfhd, one traf with tfhd, tfdt and trun, the optional
	 * uuid and PlayReady atoms, then the mdat header. No sdtp or CENC atoms are counted.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		int length = 0;

		length += ATOMHEADERSIZE;                                                           //Movie MOOF box atom
		length += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;                                    //mfhd atom
		length += ATOMHEADERSIZE;                                                           //traf atom
		length += getTfhdSize(media);                                   //tfhdSize
		length += getTFDTSize(media);
		length += getTRUNSize(media);
		if (media.writeUUID){
			length += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8;             //duration uuid atom
			length += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (media.readAheadDurations.length << 4);	//read ahead uuid atom
		}
		length += getPlayReadySize(media.playReadySampleData);
		
		length += ATOMHEADERSIZE; //Movie MDAT box atom

		return length;
	}

	/**
	 * Size of the atom writeAtomPlayReadyTrackUUID writes: 8 header + 16 identifier + 4
	 * version/flags bytes. A key id adds 20 more (3 algorithm, 1 IV length, 16 key id), followed
	 * by a 4-byte count and the sample data. Example: a key id and 200 data bytes give 28+20+4+200
	 * = 252. Null data gives 0.
	 */
	public static int getPlayReadySize(PlayReadySampleData displaySampleData)
	{
		int drmSize = 0;
		if (displaySampleData != null){
			drmSize+=VERSIONFLAGSSIZE + (8 + GUIDESIZE); // Atom + UUID 
			// kid seems to be optional
			byte[] kidBytes = displaySampleData.getKeyId();
			// The key id is counted as 16 bytes, so the writer only matches this size when
			// getKeyId returns 16 bytes.
			drmSize+=(kidBytes !=null ? (4 + (4*4)) : 0); // algorithm id + iv size + key id
			
			drmSize+=4;	// sample count
			drmSize+= displaySampleData.getSize();
		}
		return drmSize;
	}

	/**
	 * Reserves the 8-byte header by returning pos + 8, without touching data. The body is written
	 * from the returned position, and stopAtom fills the header in later.
	 */
	public static int startAtom(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		return (pos + 8);
	}

	/**
	 * start is the body start that startAtom returned and pos is the end of the body. The header
	 * therefore sits at start - 8 and declares body length + 8. Example: startAtom at 100 returns
	 * 108, and 12 body bytes end at 120, so 20 and the type are written at 100. name must encode
	 * to at least 4 bytes, and only the first 4 are used.
	 */
	public static void stopAtom(byte[] data,int pos,MP4FragmentWriterContext context,String name,int start)
	{
		int length = pos - start;
		int headerPos = pos - length - 8;
		BufferUtils.intToByteArray(8 + length, data, headerPos, 4);
		System.arraycopy(name.getBytes(),0,data,headerPos+4,4);
	}

	/**
	 * For an atom whose body is appended later: pos must still be the value startAtom returned,
	 * the header is at pos - 8, and the declared size is 8 + offset. start is not read.
	 */
	public static void stopAtom(byte[] data,int pos,MP4FragmentWriterContext context,String name,int start,int offset)
	{
		int headerPos = pos - 8;
		BufferUtils.intToByteArray(8 + offset, data, headerPos, 4);
		System.arraycopy(name.getBytes(),0,data,headerPos+4,4);
	}
	
	/**
	 * Container openers reserve the header and push the body start on the context. The matching
	 * writeStop pops it, so openers and closers must be called in strictly nested order.
	 */
	public static int writeStartMOOF(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	
	/**
	 * Closers write no body bytes and return pos unchanged. They only back-fill the header of the
	 * container whose start they pop, so all of its children must already be written.
	 */
	public static int writeStopMOOF(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		String name = Base64.lastIndexOf(1331/238,"");
		stopAtom(data,pos,context,name,context.popStartLoc());
		return pos;
	}
	
	public static int writeStartMOOV(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	
	public static int writeStopMOOV(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		String name = Base64.lastIndexOf(17-8,"");
		stopAtom(data,pos,context,name,context.popStartLoc());
		return pos;
	}

	public static int writeStartSINF(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	
	public static int writeStopSINF(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		String name = Base64.lastIndexOf(58-26,"");
		stopAtom(data,pos,context,name,context.popStartLoc());
		return pos;
	}
	
	public static int writeStartTRAK(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}

	public static int writeStopTRAK(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		String name = JSON.indexOf("",35*53);
		stopAtom(data,pos,context,name,context.popStartLoc());
		return pos;
	}

	/**
	 * Pairs with either writeStopMDAT overload. Use the plain one once the payload has been
	 * copied, or the sized one with the position returned here when the payload follows later.
	 */
	public static int writeStartMDAT(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}

	public static int writeStopMDIA(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		String name = Base64.lastIndexOf(51*35,"");
		stopAtom(data,pos,context,name,context.popStartLoc());
		return pos;
	}
	
	public static int writeStartMDIA(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	
	public static int writeStopMVEX(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		String name = JSON.indexOf("",820/173);
		stopAtom(data,pos,context,name,context.popStartLoc());
		return pos;
	}

	public static int writeStartMVEX(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}

	public static int writeStopMINF(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		String name = Base64.lastIndexOf(873/135,"");
		stopAtom(data,pos,context,name,context.popStartLoc());
		return pos;
	}
	
	public static int writeStartMINF(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}

	public static int writeStopDINF(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		String name = Base64.lastIndexOf(2-48,"");
		stopAtom(data,pos,context,name,context.popStartLoc());
		return pos;
	}
	
	public static int writeStartSTBL(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}

	public static int writeStopSTBL(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		String name = Base64.lastIndexOf(19*51,"");
		stopAtom(data,pos,context,name,context.popStartLoc());
		return pos;
	}
	
	public static int writeStartDINF(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}

	public static int writeStopMDAT(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		String name = JSON.indexOf("",21- -33);
		stopAtom(data,pos,context,name,context.popStartLoc());
		return pos;
	}

	/**
	 * pos must still equal the value writeStartMDAT returned. Example: writeStartMDAT at 1000
	 * returns 1008; calling this with 1008 and size 5000 writes a declared size of 5008 at 1000,
	 * and the 5000 payload bytes go after it.
	 */
	public static int writeStopMDAT(byte[] data,int pos,MP4FragmentWriterContext context, int size)
	{
		String name = JSON.indexOf("",621/170);
		stopAtom(data,pos,context,name,context.popStartLoc(),size);
		return pos;
	}

	public static int writeStartTRAF(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}

	public static int writeStopTRAF(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		String name = JSON.indexOf("",266/85);
		stopAtom(data,pos,context,name,context.popStartLoc());
		return pos;
	}
	
	// SIDX
	
	public static int getSTYPSize(MP4FragmentWriterMedia audio,MP4FragmentWriterMedia video){
		// 12 bytes for size, type and major brand version, plus the encoded lengths of the major
		// brand and each compatible brand. Audio is preferred as the source, as in writeAtomSTYP.
		// Example: a 4-byte major brand and two 4-byte compatible brands give 24.
		int audioLen = 0;
		MP4FragmentWriterMedia source = audio;
		if (source==null)
			source = video;
		audioLen += 3*4; /*STYP size + typename + major brand version*/
		audioLen += source.majorBrand.getBytes().length;
		for (int i=0;i<source.compatibleBrands.length;i++){
			audioLen += source.compatibleBrands[i].getBytes().length;
		}
		return audioLen;
	}
	
	/**
	 * Writes the major brand, its 4-byte version and the compatible brands back to back with no
	 * separators. Each string is copied at its full encoded length, so getSTYPSize must see the
	 * same strings. Audio is used when present, otherwise video.
	 */
	public static int writeAtomSTYP(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia audio,MP4FragmentWriterMedia video)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);
			MP4FragmentWriterMedia source = audio;
			if (source==null)
				source = video;
			byte[] majorbrand = source.majorBrand.getBytes();
			System.arraycopy(majorbrand, 0, data, pos, majorbrand.length);
			pos+=majorbrand.length;
			BufferUtils.intToByteArray(source.majorBrandVersion, data, pos, 4);
			pos+=4;
			for (int i=0;i<source.compatibleBrands.length;i++){
				byte[] brandBytes = source.compatibleBrands[i].getBytes();
				System.arraycopy(brandBytes, 0, data, pos, brandBytes.length);
				pos+=brandBytes.length;
			}
			String name = JSON.indexOf("",58-44);
			stopAtom(data,pos,context,name,start.get());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",21*53),e);
		}
		return pos;
	}
	
	/**
	 * Same sum as getSTYPSize, taken from a single media.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{
		int mediaLength = 0;
		mediaLength += 3*4; // ftyp size + typename + major brand version
		mediaLength += media.majorBrand.getBytes().length;
		for (int i=0;i<media.compatibleBrands.length;i++){
			mediaLength += media.compatibleBrands[i].getBytes().length;
		}

		return mediaLength;
	}

	/**
	 * Same layout as writeAtomSTYP for one media, closed under its own type name.
	 */
	public static int writeAtomFTYP(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);
			byte[] majorbrand = media.majorBrand.getBytes();
			System.arraycopy(majorbrand, 0, data, pos, majorbrand.length);
			pos+=majorbrand.length;
			BufferUtils.intToByteArray(media.majorBrandVersion, data, pos, 4);
			pos+=4;
			for (int i=0;i<media.compatibleBrands.length;i++){
				byte[] brandBytes = media.compatibleBrands[i].getBytes();
				System.arraycopy(brandBytes, 0, data, pos, brandBytes.length);
				pos+=brandBytes.length;
			}
			String name = JSON.indexOf("",-45-34);
			stopAtom(data,pos,context,name,start.get());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(47- -22,""),e);
		}
		return pos;
	}
	
	/**
	 * A fixed 52 bytes for a version-1 sidx with exactly one reference; the tracks do not change
	 * it.
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia audio,MP4FragmentWriterMedia video){
		int sz = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		sz += 4 + 4; /*reference_id + timescale*/
		sz += 8 + 8; /*earliest presentation time + first offset*/
		sz += 2 + 2; /*reserved + reference_count*/
		sz += 4 + 4 + 4; /*reference_type/referenced_size + Subsegment_Duration + starts_with_SAP/SAP_type/SAP_delta_time*/
		return sz;
	}
	
	/**
	 * Writes a version-1 segment index with one reference. Video is preferred as the source of
	 * reference id, timescale, first offset and duration, and audio is used otherwise. If both are
	 * null, nothing is written beyond the reserved header space.
	 */
	public static int writeAtomSIDX(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia audio,MP4FragmentWriterMedia video,int referenced_size)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);
			
			MP4FragmentWriterMedia source = video;
			if (source==null)
					source = audio;
			
			if (source!=null){
				data[pos] = 1; // version
				pos++;
				BufferUtils.intToByteArray(0, data, pos, 3); // flags
				pos+=3;
				// segment info
				BufferUtils.intToByteArray(source.sidxReferenceId, data, pos, 4); //reference_id
				pos+=4;
				BufferUtils.longToByteArray(source.timescale, data, pos, 4); //timescale
				pos+=4;
				// The earliest presentation time is the smallest present track start, rescaled
				// into the source timescale. Example: audio starting at 48000 on a 48000
				// timescale, with a 90000 source timescale, gives 48000*90000/48000 = 90000.
				// Multiplying before dividing keeps integer precision.
				long firstOffset = Long.MAX_VALUE;
				// The referenced size is referenced_size plus the mediaSize of each present track.
				// It is written as a plain 4-byte value, so the top bit (the reference type) stays
				// 0 only while the total is below 2^31.
				int size = referenced_size; /*size of absolute mdat*/
				if (audio!=null){
					size += audio.mediaSize;
					long tempTs = ((audio.startTimecode * source.timescale) / audio.timescale);
					if (tempTs < firstOffset)
						firstOffset = tempTs;
				}
				if (video!=null){
					size += video.mediaSize;
					long tempTs = ((video.startTimecode * source.timescale) / video.timescale);
					if (tempTs < firstOffset)
						firstOffset = tempTs;
				}
				
				// earliest presentation time
				BufferUtils.longToByteArray(firstOffset, data, pos, 8); //earliest presentation time
				pos+=8;
				
				// first offset
				BufferUtils.longToByteArray(source.sidxFirstOffset, data, pos, 8); //first offset
				pos+=8;
				
				// reserved
				BufferUtils.intToByteArray(0, data, pos, 2); //reserved
				pos+=2;
				// reference count
				BufferUtils.intToByteArray(1, data, pos, 2); // reference count
				pos+=2;

				// reference type & referenced size (moof+mdat)
				BufferUtils.intToByteArray(size, data, pos, 4);
				pos+=4;
				// The subsegment duration is the source track's duration.
				BufferUtils.longToByteArray((source.duration), data, pos, 4);
				pos+=4;

				// SAP & SAP Type
				long spap = video!=null ? 0x80000000 /* 1 */ | 0 /* 0 */ << 28 | 0 : 0 /* 0 */ | 0 /* 0 */ << 28 | 0;
				// With a video track the starts-with-SAP bit is set and SAP type and delta are
				// zero; audio-only writes all zeros.
				BufferUtils.longToByteArray(spap, data, pos, 4);
				pos+=4;

				String name = Base64.lastIndexOf(10 + 104,"");
				stopAtom(data,pos,context,name,start.get());
			}
			
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",9*19),e);
		}
		
		return pos;
	}
	
	/**
	 * 16-byte movie fragment header carrying media.sequenceNumber. The size methods count it as
	 * 8+4+4.
	 */
	public static int writeAtomMFHD(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);
			
			data[pos] = 0; // version
			pos++;
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			// sequence number
			BufferUtils.intToByteArray(media.sequenceNumber, data, pos, 4);
			pos+=4;
			
			String name = JSON.indexOf("",51*17);
			stopAtom(data,pos,context,name,start.get());
			
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",81+72),e);
		}  
		
		return pos;
	}
	
	/**
	 * 16 bytes plus the optional fields selected by tfhdFlags. Example: tfhdFlags 0x20008 (default
	 * base is moof plus default duration) gives 16 + 4 = 20.
	 */
	public static int getTfhdSize(MP4FragmentWriterMedia media){
		int sz = 0;
		sz += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // header + VR
		sz += 4; // Track ID	
		sz += ((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET)!=0 ? 8 : 0);
		sz += ((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX)!=0 ? 4 : 0);
		sz += ((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION)!=0 ? 4 : 0);
		sz += ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE)!=0 ? 4 : 0);
		sz += ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS)!=0 ? 4 : 0);
		return sz;
	}
	
	
	/**
	 * The optional fields follow in ascending bit order, and they are exactly the ones getTfhdSize
	 * counts.
	 */
	public static int writeAtomTFHD(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);
			data[pos] = 0; // version
			pos++;
			BufferUtils.intToByteArray(media.tfhdFlags, data, pos, 3); // flags
			pos+=3;
			BufferUtils.intToByteArray(media.trackId, data, pos, 4); // Track ID 
			pos+=4;
			if ((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0){
				BufferUtils.longToByteArray(media.tfhdSampleBaseDataOffset, data, pos, 8);
				pos+=8;
			}
			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0){
				BufferUtils.intToByteArray(media.tfhdSampleDescriptionIndex , data, pos, 4);
				pos+=4;
			}
			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0){
				BufferUtils.intToByteArray(media.tfhdDefaultSampleDuration, data, pos, 4);
				pos+=4;
			}
			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0){
				BufferUtils.intToByteArray(media.tfhdDefaultSampleSize, data, pos, 4);
				pos+=4;
			}
			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0){
				BufferUtils.intToByteArray(media.tfhdDefaultSampleFlags, data, pos, 4);
				pos+=4;
			}

			String name = Base64.lastIndexOf(-10-35,"");
			stopAtom(data,pos,context,name,start.get());

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",44-43),e);
		}
		return pos;
	}

	/**
	 * 16 bytes: header, version/flags and a zero entry count.
	 */
	public static int getSTTSEmpty(MP4FragmentWriterMedia media){
		int sz = 0;
		sz += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // 12
		sz += 4; // entry count
		return sz;
	}

	/**
	 * An empty time-to-sample table. In fragmented output the samples are described in each
	 * fragment's trun instead.
	 */
	public static int writeAtomSTTSEmpty(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);
			data[pos] = 0; // version
			pos++;
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			// Entry Count
			BufferUtils.intToByteArray(0, data, pos, 4);
			pos+=4;

			String name = Base64.lastIndexOf(17+107,"");
			stopAtom(data,pos,context,name,start.get());

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",-33-42),e);
		}
		return pos;
	}
	
	// Sample Table
	public static int getSTSCEmpty(MP4FragmentWriterMedia media){
		// 16 bytes, the same as the empty stts.
		int sz = 0;
		sz += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // 12
		sz += 4; // entry count
		return sz;
	}
	
	/**
	 * An empty sample-to-chunk table with zero entries.
	 */
	public static int writeAtomSTSCEmpty(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);
			data[pos] = 0; // version
			pos++;
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			// Entry Count
			BufferUtils.intToByteArray(0, data, pos, 4);
			pos+=4;

			String name = Base64.lastIndexOf(7*39, "");
			stopAtom(data,pos,context,name,start.get());

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(523/95, ""),e);
		}
		return pos;
	}

	// Sample Table
		public static int getSTSZEmpty(MP4FragmentWriterMedia media){
			// 20 bytes: an empty stsz has a sample-size field and a sample count, both written as
			// zero.
			int sz = 0;
			sz += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // 12
			sz += 4; // sample size
			sz += 4; // sample count
			return sz;
		}
		
		/**
		 * Both the default sample size and the sample count are zero, so no per-sample entries
		 * follow.
		 */
		public static int writeAtomSTSZEmpty(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
		{
			try
			{
				pos = startAtom(data,pos,context);
				AtomicInteger start = new AtomicInteger(pos);

				data[pos] = 0; // version
				pos++;
				BufferUtils.intToByteArray(0, data, pos, 3); // flags
				pos+=3;
				BufferUtils.intToByteArray(0, data, pos, 4); // sample size
				pos+=4;
				BufferUtils.intToByteArray(0, data, pos, 4); // sample count
				pos+=4;

				String name = Base64.lastIndexOf(15*41, "");
				stopAtom(data,pos,context,name,start.get());
				

			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",96-67),e);
			}
			return pos;
		}
	
		// Sample Table
				public static int getSTCOEmpty(MP4FragmentWriterMedia media){
					// 16 bytes with a zero entry count.
					int sz = 0;
					sz += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // header + version + flags
					sz += 4; // EntryCount 4
					return sz;
				}
				
				/**
				 * An empty chunk-offset table: version/flags and a zero count.
				 */
				public static int writeAtomSTCOEmpty(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
				{
					try
					{
						pos = startAtom(data,pos,context);
						AtomicInteger start = new AtomicInteger(pos);
						data[pos] = 0; // version
						pos++;
						BufferUtils.intToByteArray(0, data, pos, 3); // flags
						pos+=3;
						BufferUtils.intToByteArray(0, data, pos, 4); // entry count
						pos+=4;
						
						String name = Base64.lastIndexOf(627/95, "");
						stopAtom(data,pos,context,name,start.get());

					} catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(59+2, ""),e);
					}
					return pos;
				}
				
	/**
	 * LEN is the 7-byte descriptor body: a 2-byte descriptor word plus five profile bytes.
	 * getDescriptorSize(16, 7) adds a tag byte and one length byte, so the atom is 8 + 4 + 7 + 2 =
	 * 21 bytes.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia media){
		int sz = 0;
		int LEN = 2; // ObjectDescriptor id + flags
		LEN+=1;
		LEN+=1;
		LEN+=1;
		LEN+=1;
		LEN+=1; // profile levels
		sz = ATOMHEADERSIZE + VERSIONFLAGSSIZE + LEN + getDescriptorSize(16,LEN);
		return sz;
	}
	
	/**
	 * Writes an object descriptor with no ES descriptors. The audio or video profile byte is 0xFE
	 * when that track exists and 0xFF otherwise. The hard-coded length 7 must match the 2-byte
	 * word plus the five profile bytes written below.
	 */
	public static int writeAtomIODS(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia audio,MP4FragmentWriterMedia video)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);
			data[pos] = 0; // version
			pos++;
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			// descriptor
			pos = writeDescriptorHeader(data, pos,16,7);
			
			// Object descriptor header 2 bytes
			BufferUtils.intToByteArray(79, data, pos, 2);
			pos+=2;
			// ODID
			data[pos] = (byte)0xFF;
			pos++;
			// profile level 
			data[pos] = (byte)0xFF;
			pos++;
			// AUDIO PROFILE LEVEL
			data[pos] = (byte)(audio!=null ? 0xFE : 0xFF);
			pos++;
			// VIDEO PROFILE LEVEL
			data[pos] = (byte)(video!=null ? 0xFE : 0xFF);
			pos++;
			// graphics profile level
			data[pos] = (byte)0xFF;
			pos++;
			
			// no ES descriptors here
			
			String name = JSON.indexOf("",1421/229);
			stopAtom(data,pos,context,name,start.get());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",-46- -8),e);
		}
		return pos;
	}

	/**
	 * 16 bytes: 8 header, 4 version/flags and the 4-byte duration that writeAtomMEHD's version-0
	 * layout uses.
	 */
	public static int getMEHDSize(MP4FragmentWriterMedia media){
		return 4+4+8;
	}
	
	/**
	 * duration goes into a 4-byte field, so it must fit in 32 bits.
	 */
	public static int writeAtomMEHD(byte[] data,int pos,MP4FragmentWriterContext context,long duration)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);
			data[pos] = 0; // version
			pos++;
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			// fragment duration
			BufferUtils.longToByteArray(duration, data, pos, 4);
			pos+=4;

			String name = JSON.indexOf("",1521/245);
			stopAtom(data,pos,context,name,start.get());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-45- -13,""),e);
		}
		return pos;
	}
	
	/**
	 * 32 bytes: 12 for header and version/flags, plus five 4-byte defaults.
	 */
	public static int getTREXSize(MP4FragmentWriterMedia media){
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + (4 * 5);
	}

	/**
	 * The default sample description index, duration and size are all 1. trackType 9 gets default
	 * sample flags 0x10000 (bit 16 set) and every other type gets 0. Values written in trun take
	 * the place of these defaults for each sample.
	 */
	public static int writeAtomTREX(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);
			data[pos] = 0; // version
			pos++;
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			BufferUtils.intToByteArray(media.trackId, data, pos, 4); // trackid
			pos+=4;
			BufferUtils.intToByteArray(1, data, pos, 4); // default sample description index
			pos+=4;
			
			BufferUtils.intToByteArray(1, data, pos, 4); // default sample duration
			pos+=4;
			BufferUtils.intToByteArray(1, data, pos, 4); // default sample size
			pos+=4;
			// default sample flags
			BufferUtils.intToByteArray(media.trackType==9 ? 65536 : 0, data, pos, 4);
			pos+=4;
				
			String name = JSON.indexOf("",3*27);
			stopAtom(data,pos,context,name,start.get());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-16-61,""),e);
		}
		return pos;
	}
	
	/**
	 * Sizes the trun that writeAtomTRUNDASH writes from media.trunFlags: 16 bytes, plus 4 per
	 * once-only field, plus 4 per sample for each per-sample field. Example: flags 0x301 with 10
	 * packets give 16 + 4 + 40 + 40 = 100.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia media){
		int LEN = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4; // header + sample count
		int trunFlags = media.trunFlags;
		if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			LEN += 4;
		if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			LEN += 4;
		int packetCount = media.packets.size();
		if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			LEN +=(4 * packetCount);
		if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			LEN +=(4 * packetCount);
		if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			LEN +=(4 * packetCount);
		if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET )
			LEN +=(4 * packetCount);
		return LEN;
	}
	
	// Side Atoms
	
	public static int getMVHDSize(MP4FragmentWriterMedia media){
			// 108 bytes at version 0. Version 1 widens create, modify and duration to 8 bytes
			// each, giving 120.
			int sz = 0;
			sz += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // 12
			sz +=  media.mvhdVersion > 0 ? (8 +8) : (4+4); // create,modify
			sz += 4; // scale
			sz +=  media.mvhdVersion > 0 ? 8 : 4; // duration
			sz +=  4; // speed
			sz +=  2; // volume
			sz +=  2 ; // reserved
			sz +=  4 + 4; // reserved
			sz +=  9 * 4; // matrix
			sz +=  6 * 4; //  quicktime
			sz +=  4; // next track id
			return sz;
		}
	
	/**
	 * mvhdVersion chooses 4- or 8-byte time fields, as getMVHDSize expects. The timescale and
	 * duration are media.timescale and media.duration, and the next track id comes from the
	 * caller.
	 */
	public static int writeAtomMVHD(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media,int nextTrackId)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);
			// MOVIE HEADER
			int scale = 0x10000;
			// version & flags
			data[pos] = (byte)media.mvhdVersion; // version
			pos++;
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			
			// creation and modification time
			if (media.mvhdVersion > 0)
			{
				// Creation and modification times both take media.createTime.
				BufferUtils.longToByteArray(media.createTime, data, pos, 8);
				pos+=8;
				BufferUtils.longToByteArray(media.createTime, data, pos, 8);
				pos+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, data, pos, 4);
				pos+=4;
				BufferUtils.longToByteArray(media.createTime, data, pos, 4);
				pos+=4;
			}
			
			// Time Scale
			BufferUtils.longToByteArray(media.timescale, data, pos, 4);
			pos+=4;
			
			// Duration
			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.duration, data, pos, 8);
				pos+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.duration, data, pos, 4);
				pos+=4;
			}

			// preferred rate
			BufferUtils.longToByteArray(scale, data, pos, 4); //fixed value is 0x10000
			pos+=4;

			// preferred volume
			BufferUtils.longToByteArray(0x100, data, pos, 2);//fixed value is 0x0100
			pos+=2;

			// reserved
			BufferUtils.longToByteArray(0, data, pos, 2); // values is 0
			pos+=2;
			BufferUtils.longToByteArray(0, data, pos, 4); // values is 0
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4); // values is 0
			pos+=4;

			// matrix
			BufferUtils.longToByteArray(scale, data, pos, 4); // 0x10000
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4); // 0x00000
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4); // 0x00000
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4); // 0x00000
			pos+=4;
			// scale (0x10000) is 1.0 in 16.16 fixed point and fills the matrix diagonal and the
			// preferred rate.
			BufferUtils.longToByteArray(scale, data, pos, 4); // 0x10000
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4); // 0x00000
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4); // 0x00000
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4); // 0x00000
			pos+=4;
			// The last matrix element is 1.0 in 2.30 fixed point.
			BufferUtils.longToByteArray(0x40000000, data, pos, 4); //fixed value is 0x40000000
			pos+=4;

			// QuickTime reserved
			BufferUtils.longToByteArray(0, data, pos, 4); // values is 0
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4); // values is 0
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4); // values is 0
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4); // values is 0
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4); // values is 0
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4); // values is 0
			pos+=4;

			BufferUtils.longToByteArray(nextTrackId, data, pos, 4);
			pos+=4;

			String name = Base64.lastIndexOf(90-34,"");
			stopAtom(data,pos,context,name,start.get());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",52+125),e);
		}
		return pos;
	}
	
	/**
	 * 92 bytes at version 0 and 104 at version 1. It reads mvhdVersion while writeAtomTKHD
	 * branches on tkhdVersion, so the size holds only when the two versions agree.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia media){
		int sz = 0;
		sz += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // 12
		sz +=  media.mvhdVersion > 0 ? (8 +8) : (4+4); // create,modify
		sz += 4; // track id
		sz += 4; // reserved
		sz +=  media.mvhdVersion > 0 ? 8 : 4; // duration
		sz += 4 + 4; // reserved
		sz += 4; // 2 = layer + 2 = altgroup
		sz += 2 + 2; // volume + reserved
		sz += 9 * 4; // matrix
		sz += 4; // width
		sz += 4; // height
		return sz;
	}
	
	/**
	 * Writes the track header using createTime, trackId and trackDuration. The volume is 256,
	 * which is 1.0 in 8.8 fixed point, and it is written for every track type.
	 */
	public static int writeAtomTKHD(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);
			// version & flags
			data[pos] = (byte)media.tkhdVersion; // version
			pos++;
			// Enabled (1) is set for all tracks. trackType 8 or 9 also gets the in-scene and
			// size-independent bits, giving 7.
			int tkhdflags = 0x00001;	/* Track enabled */
			if (media.trackType == 9 || media.trackType == 8){
				tkhdflags |= 0x00002; /*Track in scene*/
				tkhdflags |= 0x00004; /*track is size-independent*/
			}
			
			
			BufferUtils.intToByteArray(tkhdflags, data, pos, 3); // flags
			pos+=3;
			
			// creation and modification time
			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, data, pos, 8);
				pos+=8;
				BufferUtils.longToByteArray(media.createTime, data, pos, 8);
				pos+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, data, pos, 4);
				pos+=4;
				BufferUtils.longToByteArray(media.createTime, data, pos, 4);
				pos+=4;
			}
			BufferUtils.longToByteArray(media.trackId, data, pos, 4); // TRACK ID
			pos+=4;

			// reserved
			BufferUtils.longToByteArray(0, data, pos, 4);  // reserved, 0
			pos+=4;

			// Duration
			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, data, pos, 8);
				pos+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, data, pos, 4);
				pos+=4;
			}

			// reserved
			BufferUtils.longToByteArray(0, data, pos, 4);
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4);
			pos+=4;

			// layer + alternate group
			BufferUtils.longToByteArray(0, data, pos, 4); // 0
			pos+=4;

			// volume
			BufferUtils.longToByteArray(256, data, pos, 2);
			pos+=2;

			// reserved
			BufferUtils.longToByteArray(0, data, pos, 2);
			pos+=2;

			// matrix
			BufferUtils.longToByteArray(65536, data, pos, 4);// 65536 = 1.0 in fixed point notation
			pos+=4;

			BufferUtils.longToByteArray(0, data, pos, 4);// 0
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4);// 0
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4);// 0
			pos+=4;
			BufferUtils.longToByteArray(65536, data, pos, 4);// 65536 = 1.0 in fixed point notation
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4);// 0
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4);// 0
			pos+=4;
			BufferUtils.longToByteArray(0, data, pos, 4);// 0
			pos+=4;
			BufferUtils.longToByteArray(1073741824, data, pos, 4);// 0x40000000
			pos+=4;
				
			//  Track dimensions
			if (media.trackType == 9){
				// trackType 9 writes width and height in 16.16 fixed point by shifting left 16; a
				// 1280-wide track writes 0x05000000. Other types write zero dimensions.
				BufferUtils.longToByteArray(media.trackWidth << 16, data, pos, 4);
				pos+=4;
				BufferUtils.longToByteArray(media.trackHeight << 16, data, pos, 4);
				pos+=4;
			} else {
				BufferUtils.longToByteArray(0, data, pos, 4); 
				pos+=4;
				BufferUtils.longToByteArray(0, data, pos, 4);
				pos+=4;
			}

			String name = Base64.lastIndexOf(391/62,"");
			stopAtom(data,pos,context,name,start.get());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(43*37,""),e);
		}
		return pos;
	}
	
	/**
	 * 32 bytes at version 0 and 44 at version 1. Like getTKHDSize, it reads mvhdVersion while the
	 * writer branches on mdhdVersion.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia media){
		int sz = 0;
		sz += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // 12
		sz +=  (media.mvhdVersion > 0 ? (8 +8) : (4+4));
		sz +=  4; // sample time scale 4
		sz +=  (media.mvhdVersion > 0 ? 8 : 4); // duration
		sz +=  4; // language 2 + reserved 2
		return sz;
	}
	
	/**
	 * Writes trackTimescale and trackDuration, not the movie-level timescale and duration that
	 * mvhd carries.
	 */
	public static int writeAtomMDHD(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{

			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);
			data[pos] = (byte)media.mdhdVersion; // version
			pos++;
			BufferUtils.intToByteArray(0x0, data, pos, 3); // flags
			pos+=3;
			// mdhdVersion chooses 4- or 8-byte time fields here.
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, data, pos, 8);
				pos+=8;
				BufferUtils.longToByteArray(media.createTime, data, pos, 8);
				pos+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, data, pos, 4);
				pos+=4;
				BufferUtils.longToByteArray(media.createTime, data, pos, 4);
				pos+=4;
			}

			// time scale
			BufferUtils.longToByteArray(media.trackTimescale, data, pos, 4);
			pos+=4;

			// duration
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, data, pos, 8);
				pos+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, data, pos, 4);
				pos+=4;
			}

			// packed language tag (ISO 639/ 5 bit chars packed)
			BufferUtils.longToByteArray(0x15C7, data, pos, 2);// und
			pos+=2;


			// reserved
			BufferUtils.longToByteArray(0, data, pos, 2);
			pos+=2;

			String name = JSON.indexOf("",778/240);
			stopAtom(data,pos,context,name,start.get());
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(692/159,""),e);
		}
		return pos;
	}
	
	/**
	 * 32 bytes plus the encoded component name and its terminating zero; a 12-byte name gives 45.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia media){
		int sz = 0;
		sz += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // 12
		sz += 4; // pre defined
		sz += 4; // handler type
		sz += 4; // reserved
		sz += 4; // reserved
		sz += 4; // reserved
		sz += (media.componentName.getBytes().length + 1); // name + terminating null
		return sz;
	}
	
	/**
	 * The handler type is chosen by trackType (8, 9 or anything else) and copied at its full
	 * encoded length, so it must be exactly 4 bytes for getHDLRSize to hold.
	 */
	public static int writeAtomHDLR(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);
			
			data[pos] = (byte)0; // version
			pos++;
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			BufferUtils.intToByteArray(0, data, pos, 4); // pre defined
			pos+=4;
			// handler type
			byte[] component = null;
			switch(media.trackType)
			{
				case 8:
					component = JSON.indexOf("",17*43).getBytes();
					break;
				case 9:
					component = JSON.indexOf("",21*19).getBytes();
					break;
				default:
					component = Base64.lastIndexOf(-13-3,"").getBytes();
			}
			System.arraycopy(component,0,data,pos,component.length);
			pos+=component.length;
			// reserved
			BufferUtils.intToByteArray(0, data, pos, 4);
			pos+=4;
			
			// reserved
			BufferUtils.intToByteArray(0, data, pos, 4);
			pos+=4;
			
			// reserved
			BufferUtils.intToByteArray(0, data, pos, 4);
			pos+=4;
			
			// string
			byte[] name = media.componentName.getBytes();
			System.arraycopy(name,0,data,pos,name.length);
			pos+=name.length;
			// null at the end
			data[pos] = 0;
			pos++;
			String nameAtom = Base64.lastIndexOf(33-50,"");
			stopAtom(data,pos,context,nameAtom,start.get());
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(500/88,""),e);
		}
		return pos;
	}
	
	// VMHD SMHD
	
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia media){
		// 12 bytes, plus an 8-byte body for trackType 9 or a 4-byte body for trackType 8.
		int sz = 0;
		sz += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // 12
			
		if (media.trackType == 9)
			sz += 2+2+2+2; // graphics mode , opcolor
		else if (media.trackType == 8)
			sz += 2+2; // balance + reserved
		
		return sz;
	}
	
	/**
	 * trackType 8 gets the 4-byte balance body; every other type gets the 8-byte graphics-mode and
	 * colour body. Both branches write flags 1 and close under their own type name.
	 */
	public static int writeAtomVMHDSMHD(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);

			data[pos] = (byte)0; // version
			pos++;
			BufferUtils.intToByteArray(1, data, pos, 3); // flags
			pos+=3;
				
			if (media.trackType == 8) {
				// balance
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				// reserved
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				// stop
				String name = Base64.lastIndexOf(282/76,"");
				stopAtom(data,pos,context,name,start.get());

			} else {
				// gfx mode
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;

				// OP-Color (r,g,b)
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				// stop
				String name = Base64.lastIndexOf(11*51,"");
				stopAtom(data,pos,context,name,start.get());
					
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(7*11,""),e);
		}
		return pos;
	}
	
	/**
	 * 16 bytes: header, version/flags, balance and reserved.
	 */
	public static int getSMHDSize(MP4FragmentWriterMedia media){
		int sz = 0;
		
		sz += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // 12
		sz += 2+2; // balance + reserved
		return sz;
	}
	
	/**
	 * Same layout as the trackType 8 branch of writeAtomVMHDSMHD, but with flags 0 instead of 1.
	 */
	public static int writeAtomSMHD(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);
			data[pos] = (byte)0; // version
			pos++;
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			BufferUtils.intToByteArray(0, data, pos, 2);
			pos+=2;				
			BufferUtils.intToByteArray(0, data, pos, 2);
			pos+=2;			
			String name = JSON.indexOf("",49+68);
			stopAtom(data,pos,context,name,start.get());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",41*15),e);
		}
		return pos;
	}
	
	/**
	 * 28 bytes: dref's full header, an entry count, and one 12-byte entry atom with nothing after
	 * its version/flags.
	 */
	public static int getDREFSize(MP4FragmentWriterMedia media){
		int sz = 0;
		sz += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // 12
		sz += 4; // entry count
		sz += 8 + VERSIONFLAGSSIZE; // url sub atom
		return sz;
	}
	
	/**
	 * Writes a single nested entry atom with flags 1 and no location string.
	 */
	public static int writeAtomDREF(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);

			data[pos] = (byte)0; // version
			pos++;
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			BufferUtils.intToByteArray(1, data, pos, 4); // descriptor entries
			pos+=4;

			// The entry atom opens and closes inside the outer body. Both close at the same pos,
			// inner first, so the outer size includes the entry.
			pos = startAtom(data,pos,context);
			AtomicInteger startURL = new AtomicInteger(pos);

			data[pos] = (byte)0; // version
			pos++;
			BufferUtils.intToByteArray(1, data, pos, 3); // flags
			pos+=3;
			
			String nameURL = Base64.lastIndexOf(34+100,"");
			stopAtom(data,pos,context,nameURL,startURL.get());
			
			// stop 
			
			String name = JSON.indexOf("",112+42);
			stopAtom(data,pos,context,name,start.get());

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(6- -23,""),e);
		}
		return pos;
	}
	
	// descriptor helpers

	// size of a descriptor payload plus tag and 7-bit length bytes
	static int getDescriptorLengthSize(int size)
		{
		// i counts the 7-bit groups needed to hold size, and the result is tag + length bytes +
		// payload. Example: 200 needs two groups (200 >> 7 = 1), giving 1 + 2 + 200 = 203. 127
		// needs one, giving 129.
		int i = 1;
		while ((size >> (7*i)) > 0)
			i++;
		return 1 + i + size;
		}

	/**
	 * Returns only the tag and length bytes, one more than the number of 7-bit groups; tag is not
	 * read. Example: size 200 leaves 203 - 200 - 2 = 1 extra length byte, so the result is 3.
	 */
	static int getDescriptorSize(int tag,int size)
		{
			int sz = 0;
			size = getDescriptorLengthSize(size) - size-2;
			try {
				while (size > 0)
				{
					sz++;
					size--;
				}
				sz+=2;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",1326/215),e);
			}
		return sz;
		}

	/**
	 * Writes the tag, then count high-order length bytes each carrying the continuation bit 0x80,
	 * then the low 7 bits. Example: size 200 gives count 1 and the bytes tag, 0x81, 0x48, the 3
	 * bytes getDescriptorSize reports for 200.
	 */
	static int writeDescriptorHeader(byte[] data,int pos,int tag,int size)
		{

		try
			{
			// number of length bytes before the last one
			int count = getDescriptorLengthSize(size) - size - 2;
			data[pos] = (byte)(tag & 0xFF);
			pos++;
			while (count > 0)
			{
				data[pos] = (byte)((size >> (7*count)) | 0x80);
				pos++;
				count--;
			}
			data[pos] = (byte)(size & 0x7F);
			pos++;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",-62- -40),e);
			}
		return pos;
		}
	
	/**
	 * 16 bytes, plus one sample entry chosen by trackType and trackCodec as writeAtomSTSD chooses
	 * it. When CENC is valid, 80 bytes of protection atoms are added.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia media){
		int sz = 0;
		sz += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // 12
		sz += 4; // description count
		
		// An 86-byte visual entry plus an 8-byte-headed configuration atom, taken from
		// trackAVCCBytes or, when that is null, trackHVCCBytes. The writer picks the bytes by
		// codec, so codec 7 must carry trackAVCCBytes and codec 12 trackHVCCBytes for the sizes to
		// agree.
		if (media.trackType == 9 && (media.trackCodec == 7 || media.trackCodec == 12)){
			// Video Sample Entry
			sz += 8 + 4 + 2 + 2; // entry header, reserved, sample id
			sz += 2 + 2; // version + revision
			sz += 4; // vendor
			sz += 4 + 4; // temporal/spatial quality
			sz += 2+2; // width & height
			sz +=4; // resx
			sz +=4; // resy
			sz +=4; // reserved
			sz +=2; // frame count
			sz +=32; // compressor name length + compressor name
			sz +=2; // depth
			sz +=2; // pre defined
			// AVCC
			if (media.trackAVCCBytes!=null)
				sz += 8+media.trackAVCCBytes.length;
			else if (media.trackHVCCBytes!=null)
				sz += 8+media.trackHVCCBytes.length;
		}
		else 
		if (media.trackType == 8 && media.trackCodec == 10){
			// Sample Size box
			sz = sz + 36; // AudioSampleBox
			
			// Esds
			sz = sz + 12; // atom header + version & flags
			// The 36 above is the 8-byte entry header plus the 28-byte audio body. The esds
			// follows the writer: its ES descriptor body is ES id and flags (3 bytes) plus the
			// complete decoder-config and SL descriptors. Example with a 2-byte config:
			// configDescLen 4, decoder body 17 (19 in full), ES body 3+19+3 = 25, so the esds is
			// 12 + 27 = 39.
			byte[] audioConfig = media.trackAudioCodecConfigBytes;
			int configDescLen = audioConfig!=null ? getDescriptorLengthSize(audioConfig.length) : 0;
			// ES descriptor
			sz += getDescriptorSize(3, 3 + getDescriptorLengthSize(13 + configDescLen) + getDescriptorLengthSize(1));
			sz += 2; // es id
			sz++; // flags
			// decoder config descriptor
			sz += getDescriptorSize(4, 13 + configDescLen);
			sz++; // object type
			sz++; // stream type
			sz += 3; // buffer size
			sz += 4; // max bitrate
			sz += 4; // avg bitrate
			if (audioConfig!=null)
				sz = sz + getDescriptorSize(5, audioConfig.length) + audioConfig.length;
			// SL config descriptor
			sz = sz + getDescriptorSize(6, 1);
			sz++;
		}
		else if (media.trackType == 8 && media.trackCodec == 2){
			// Codec 2 entries carry no configuration data.
			sz = sz + 36; // AudioSampleBox
		}
		else if (media.trackType == 8 && media.trackCodec == 1){
			// Codec 1 appends trackAudioCodecConfigBytes raw, as the writer copies them after the
			// audio body.
			sz = sz + 36; // AudioSampleBox
			if (media.trackAudioCodecConfigBytes!=null)
				sz = sz + media.trackAudioCodecConfigBytes.length; // codec config 
		}
		// adding drm atoms
		if (media.cencInfo!=null && media.cencInfo.isValid()){
			// sinf 8 + frma 12 + schm 20 + schi 8 + tenc 32 = 80 bytes.
			sz += 8; // sinf atom and size
			
			sz += 8+4; // Frma Atom
			sz += 8+12; // Scheme
			// tenc inside schi
			sz += 8;
			sz += 8+24; // tenc
		}

		return sz;
	}
	
	/**
	 * Writes stsd with one sample entry for trackType 9 with codec 7 or 12, or trackType 8 with
	 * codec 10, 2 or 1. Any other combination writes a zero description count. When CENC is valid,
	 * the entry takes the encrypted type name, the clear type goes into frma, and sinf is appended
	 * inside the entry before it is closed.
	 */
	public static int writeAtomSTSD(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			String frmaCodec = "";
			String nameCodec = frmaCodec;
			// Each supported branch resets atomStart to the sample entry's body start. The entry
			// and stsd are closed together at the end.
			int atomStart = pos;
			pos = startAtom(data,pos,context);
			AtomicInteger temp;
			AtomicInteger start = new AtomicInteger(pos);

			data[pos] = (byte)0; // version
			pos++;
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			
			// Decides both the entry type swap and whether the sinf block is appended.
			boolean encrypted = media.cencInfo!=null && media.cencInfo.isValid();
			// just ONE
			frmaCodec = null;
			if (media.trackType == 9 && (media.trackCodec == 7 || media.trackCodec == 12)){

				BufferUtils.intToByteArray(1, data, pos, 4); // descriptor entries
				pos+=4;
			
				// Sample Description Data
				nameCodec = media.trackCodec == 7 ? JSON.indexOf("",50- -38) : Base64.lastIndexOf(57*21,"");
				
				// DRM
				if (encrypted){
					// The clear codec type is kept for frma, and the entry itself is renamed.
					frmaCodec = nameCodec;
					nameCodec = Base64.lastIndexOf(60- -35,"");
				}
				
				pos = startAtom(data, pos, context);
				atomStart = pos;
				// reserved
				
				BufferUtils.intToByteArray(0, data, pos, 4);
				pos+=4;
				// 2 reserved + 2 sample id
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				BufferUtils.intToByteArray(1, data, pos, 2);
				pos+=2;
				// version + revision
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				// vendor
				BufferUtils.intToByteArray(0, data, pos, 4);
				pos+=4;
				// temporal/spatial quality
				BufferUtils.intToByteArray(0, data, pos, 4);
				pos+=4;
				BufferUtils.intToByteArray(0, data, pos, 4);
				pos+=4;
				// width / height
				BufferUtils.intToByteArray(media.trackWidth, data, pos, 2);
				pos+=2;
				BufferUtils.intToByteArray(media.trackHeight, data, pos, 2);
				pos+=2;
				// dpi w/h
				BufferUtils.intToByteArray(0x480000, data, pos, 4);
				pos+=4;
				BufferUtils.intToByteArray(0x480000, data, pos, 4);
				pos+=4;
				// reserved
				BufferUtils.intToByteArray(0, data, pos, 4);
				pos+=4;
				// frame count
				BufferUtils.intToByteArray(1, data, pos, 2);
				pos+=2;
				// name length
				byte[] nameBuffer = media.componentName.getBytes();
				data[pos] = (byte)((nameBuffer.length & 0x000000FF));
				pos++;
				System.arraycopy(nameBuffer,0,data,pos,nameBuffer.length);
				pos = pos + 31; // fixed size compressor name field
				// depth
				BufferUtils.intToByteArray(24, data, pos, 2);
				pos+=2;
				// pre defined 
				BufferUtils.intToByteArray(0x0000FFFF, data, pos, 2);
				pos+=2;
				// avcc sample
				byte[] avccBytes = null;
				String avccCodec = null;
				switch(media.trackCodec){
					case 7:
						avccBytes = media.trackAVCCBytes;
						avccCodec = Base64.lastIndexOf(41*31,"");
					break;
					case 12:
						avccBytes = media.trackHVCCBytes;
						avccCodec = Base64.lastIndexOf(5-40,"");
					break;
				}
				
				// The configuration atom is written only when the codec's bytes are present, and
				// it is named per codec.
				if (avccBytes!=null){
					pos =  startAtom(data,pos,context);
					temp = new AtomicInteger(pos);
					System.arraycopy(avccBytes,0,data,pos,avccBytes.length);
					pos+=avccBytes.length;
					stopAtom(data,pos,context,avccCodec,temp.get());
				}
			} else if (media.trackType == 8 && media.trackCodec == 10){
				BufferUtils.intToByteArray(1, data, pos, 4); // descriptor entries
				pos+=4;
				
				// Sample Description Data
				nameCodec = Base64.lastIndexOf(-16-5,"");
				
				// drm
				if (encrypted){
					frmaCodec = nameCodec;
					nameCodec = JSON.indexOf("",1064/232);
				}
				
				pos = startAtom(data, pos, context);
				atomStart = pos;
				// reserved
				BufferUtils.intToByteArray(0, data, pos, 4);
				pos+=4;
				// 2 reserved + 2 sample id
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				BufferUtils.intToByteArray(1, data, pos, 2);
				pos+=2;
				// version + revision
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				// vendor
				BufferUtils.intToByteArray(0, data, pos, 4);
				pos+=4;
				// channels
				BufferUtils.intToByteArray(media.trackAudioChannelCount, data, pos, 2);
				pos+=2;
				// sample size
				BufferUtils.intToByteArray(16, data, pos, 2);
				pos+=2;
				// voice
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				// reserved
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				// sample rate
				BufferUtils.intToByteArray(media.trackAudioSampleRate, data, pos, 2);
				pos+=2;
				// reserved
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				
				// Esds box -> not a descriptor tag
				
					pos = startAtom(data,pos,context);
					temp = new AtomicInteger(pos);
					// Version & flags
					BufferUtils.intToByteArray(0, data, pos, 4);
					pos+=4;
						
					// Must match the esds sizing in getSTSDSize byte for byte. The ES descriptor
					// length covers ES id, flags and the complete nested decoder-config and SL
					// descriptors.
					byte[] audioConfig = media.trackAudioCodecConfigBytes;
					int configDescLen = audioConfig!=null ? getDescriptorLengthSize(audioConfig.length) : 0;
					
					pos=writeDescriptorHeader(data, pos, 3, 3 + getDescriptorLengthSize(13 + configDescLen) + getDescriptorLengthSize(1));
					// es id & flags
					BufferUtils.intToByteArray(media.trackId, data, pos, 2);
					pos+=2;
					data[pos] = 0;
					pos++;
					
					// Decoder info
					pos=writeDescriptorHeader(data, pos, 4, 13 + configDescLen);
						data[pos] = (byte)0x40;
						pos++; // object type
						data[pos] = (byte)0x15;
						pos++; // stream type
					// Buffer size and both bitrates are written as zero.
					int bufferSizeDb = 0;
					int maxBitrate = 0;
					int avgBitrate = 0;
					BufferUtils.intToByteArray(bufferSizeDb, data, pos, 3);
					pos+=3;
					BufferUtils.intToByteArray(maxBitrate, data, pos, 4);
					pos+=4;
					BufferUtils.intToByteArray(avgBitrate, data, pos, 4);
						pos+=4;
						
						// Decoder-specific info is written only when config bytes exist, the same
						// condition that makes configDescLen non-zero.
						if (audioConfig!=null) {
							pos=writeDescriptorHeader(data, pos, 5, audioConfig.length);
							System.arraycopy(audioConfig,0,data,pos,audioConfig.length);
							pos+=(audioConfig.length);
						}
						
					// SLDescriptor 
					pos=writeDescriptorHeader(data, pos, 6, 1);
					data[pos] = 0x02;
					pos++;
					
					// stop esds
					stopAtom(data,pos,context,JSON.indexOf("",118-100),temp.get());
			}
			else if (media.trackType == 8 && media.trackCodec == 2){
				BufferUtils.intToByteArray(1, data, pos, 4); // descriptor entries
				pos+=4;
				// Sample Description Data
				nameCodec = Base64.lastIndexOf(36+6,"");
				
				if (encrypted){
					frmaCodec = nameCodec;
					nameCodec = JSON.indexOf("",-43-45);
				}
				
				pos = startAtom(data, pos, context);
				atomStart = pos;
				// reserved
				BufferUtils.intToByteArray(0, data, pos, 4);
				pos+=4;
				// 2 reserved + 2 sample id
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				BufferUtils.intToByteArray(1, data, pos, 2);
				pos+=2;
				// version + revision
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				// vendor
				BufferUtils.intToByteArray(0, data, pos, 4);
				pos+=4;
				// channels
				BufferUtils.intToByteArray(media.trackAudioChannelCount, data, pos, 2);
				pos+=2;
				// sample size
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				// voice
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				// reserved
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				// sample rate
				BufferUtils.intToByteArray(media.trackAudioSampleRate, data, pos, 2);
				pos+=2;
				// reserved
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
			}
			else if (media.trackType == 8 && media.trackCodec == 1){
				BufferUtils.intToByteArray(1, data, pos, 4); // descriptor entries
				pos+=4;

				// Sample Description Data
				nameCodec = Base64.lastIndexOf(88+105,"");
				
				// Encryption takes priority: when encrypted, the E-AC3 check is skipped and the
				// clear type set above goes to frma.
				if (encrypted){
					frmaCodec = nameCodec;
					nameCodec = Base64.lastIndexOf(100+113,"");
				} else if ( media.trackAudioCodecConfigBytes!=null
						&& AC3Utils.codecConfigToAC3Frame( media.trackAudioCodecConfigBytes ).isEAC3() ) {
					// the codec config describes an E-AC3 stream
					nameCodec = Base64.lastIndexOf(49*13,"");
				}
				
				pos = startAtom(data, pos, context);
				atomStart = pos;
				// reserved
				BufferUtils.intToByteArray(0, data, pos, 4);
				pos+=4;
				// 2 reserved + 2 sample id
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				BufferUtils.intToByteArray(1, data, pos, 2);
				pos+=2;
				// version + revision
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				// vendor
				BufferUtils.intToByteArray(0, data, pos, 4);
				pos+=4;
				// channels
				BufferUtils.intToByteArray(2, data, pos, 2);
				pos+=2;
				// sample size
				BufferUtils.intToByteArray(16, data, pos, 2);
				pos+=2;
				// voice
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				// reserved
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				// sample rate
				BufferUtils.intToByteArray(media.trackAudioSampleRate, data, pos, 2);
				pos+=2;
				// reserved
				BufferUtils.intToByteArray(0, data, pos, 2);
				pos+=2;
				// Pass through AC3-specific codec config bytes:
				if ( media.trackAudioCodecConfigBytes!=null ) {
					System.arraycopy(media.trackAudioCodecConfigBytes, 0, data, pos, media.trackAudioCodecConfigBytes.length);
					pos+=media.trackAudioCodecConfigBytes.length;
				}
			}
			else
			{
				// unsupported track: no sample entry
				if (encrypted){
					frmaCodec = Base64.lastIndexOf(57*19,"");
					
				}
				// No sample entry follows, so the description count is zero.
				BufferUtils.intToByteArray(0, data, pos, 4); // description
				pos+=4;
			}
			
			// Protection atoms nest as sinf around frma, schm and schi, with tenc inside schi. The
			// schi and sinf closers pop the locations their openers pushed, so this order must be
			// kept.
			if (encrypted){
				pos=writeStartSINF(data,pos,context);
				pos = writeFourCCAtom(data, pos, context, frmaCodec);
					pos = writeSchmAtom(data,pos,context,media);
						pos=writeStartSCHI(data,pos,context);
						pos = writeTencAtom(data, pos, context, media);
						pos=writeStopSCHI(data,pos,context);
					pos=writeStopSINF(data,pos,context);
				
			}
			
			// Closes the sample entry at atomStart, then stsd at its own start, both ending at the
			// same pos.
			stopAtom(data,pos,context,nameCodec,atomStart);
			stopAtom(data,pos,context,JSON.indexOf("",36-6),start.get());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(2-56,""),e);
		}
		return pos;
	}

	/**
	 * 12-byte atom whose body is the first 4 bytes of fourCC, so fourCC must encode to at least 4
	 * bytes. Used for frma with the clear codec type.
	 */
	private static int writeFourCCAtom(byte[] data, int pos, MP4FragmentWriterContext context, String fourCC) {
		try{
			int temp = 0;
			
			pos = startAtom(data, pos, context);
			temp = pos;
			byte[] fourCCBytes = fourCC.getBytes();
			System.arraycopy(fourCCBytes, 0, data, pos, 4);
			pos+=4;
			stopAtom(data, pos, context, JSON.indexOf("",1617/243), temp);
		} catch (Exception e){
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",5*39),e);
		}
		return pos;
	}
	
	/**
	 * 32-byte track encryption atom. The 3-byte value 1 gives two zero bytes and a protected flag
	 * of 1. The IV size is 16 for algorithm 2, otherwise the first sample's IV length, so
	 * sampleAuxData must then be non-empty. The 16-byte KID follows.
	 */
	private static int writeTencAtom(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) {
		try{

			int temp = 0;
			
			pos = startAtom(data, pos, context);
			temp = pos;
			data[pos++] = 0; // version
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			BufferUtils.intToByteArray(1, data, pos, 3); // default is encrypted 
			pos+=3;
			
			if (media.cencInfo.getAlgorithm()==2)
				data[pos++] = (byte)(0x00000000 | 0x10);// constant static iv size for cbcs
			else
				data[pos++] = (byte)(0x00000000 | media.sampleAuxData.get(0).iv.length);// iv size taken from the first sample

			System.arraycopy(media.cencInfo.getKIDBytes(), 0, data, pos, 16); //kid 128bit
			pos+=16;
			
			stopAtom(data, pos, context, Base64.lastIndexOf(37- -53,""), temp);
		} catch (Exception e){
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-10-15,""),e);
		}
		return pos;
	}
	
	/**
	 * 20 bytes: version/flags, a 4-byte scheme type chosen by cencInfo's algorithm, and scheme
	 * version 0x00010000 (major 1, minor 0). Algorithms 1 and 2 have their own type; any other
	 * value is logged and a fallback type is written.
	 */
	private static int writeSchmAtom(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) {
		try{

			int temp = 0;
			
			pos = startAtom(data, pos, context);
			temp = pos;
			
			data[pos++] = 0; // version
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			
			switch(media.cencInfo.getAlgorithm()){
				case 1:
					System.arraycopy(Base64.lastIndexOf(23*45,"").getBytes(), 0, data, pos, 4); // scheme type
					break;
				case 2:
					System.arraycopy(JSON.indexOf("",25+11).getBytes(), 0, data, pos, 4); // scheme type
					break;
				default:
					WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(37*17,"")+media.cencInfo.getAlgorithm());
					System.arraycopy(JSON.indexOf("",1500/254).getBytes(), 0, data, pos, 4); // scheme type
					break;
			}
			
			pos+=4;
			BufferUtils.intToByteArray(0x00010000, data, pos, 4); // scheme version
			pos+=4;
			
			stopAtom(data, pos, context, Base64.lastIndexOf(49*9,""), temp);
		} catch (Exception e){
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",96+33),e);
		}
		return pos;
	}
	
	/**
	 * Container opener used by writeAtomSTSD's protection block, paired with writeStopSCHI.
	 */
	private static int writeStartSCHI(byte[] data, int pos, MP4FragmentWriterContext context){
		pos = startAtom(data,pos,context);
		context.pushStartLoc(pos);
		return pos;
	}
	
	public static int writeStopSCHI(byte[] data,int pos,MP4FragmentWriterContext context)
	{
		String name = Base64.lastIndexOf(14-10,"");
		stopAtom(data,pos,context,name,context.popStartLoc());
		return pos;
	}
	
	/**
	 * Writes trun from media.trunFlags, so getTRUNSize gives its exact size. Packet timecodes are
	 * used without timescaleAdjust, unlike writeAtomTRUN.
	 */
	public static int writeAtomTRUNDASH(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, long startTimeOfFragment)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);

			data[pos] = 0; // version
			pos++;
			int trunFlags = media.trunFlags;
			BufferUtils.intToByteArray(trunFlags, data, pos, 3); // flags
			pos+=3;
			
			int packetCount = media.packets.size();
			BufferUtils.intToByteArray((int)packetCount, data, pos, 4); // sample count
			pos+=4;
			if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				// startTimeOfFragment fills the 4-byte data-offset field when that flag is set.
				BufferUtils.longToByteArray(startTimeOfFragment, data, pos, 4); // data offset
				pos+=4;
			}
			if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				BufferUtils.intToByteArray((int) 0, data, pos, 4); // first flags
				pos+=4;
			}
			long sampleDuration = 0;
			int sampleSize = 0;
			int sampleFlags = 0;
			long sampleOffset = 0;
			int totalDuration = 0;
			for(int i=0;i<packetCount;i++)
			{
				
				// Each sample lasts until the next packet's timecode, and the last until
				// media.lastTimecode. Example: timecodes 0, 3000, 6000 with lastTimecode 9000 give
				// 3000 each.
				if (i == packetCount - 1)
					sampleDuration = media.lastTimecode - media.packets.get(i).getTimecode();
				else
					sampleDuration = media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode();
				sampleSize = media.packets.get(i).getSize();
				// The composition offset is the packet's CTTS.
				sampleOffset = media.packets.get(i).getCTTS();
				// Per-sample flags are written as zero, like the first-sample flags above.
				sampleFlags = 0;
				totalDuration+=sampleDuration;
								
				if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(sampleDuration, data, pos, 4);
					pos+=4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(sampleSize, data, pos, 4);
					pos+=4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(sampleFlags, data, pos, 4);
					pos+=4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET )
				{
					BufferUtils.longToByteArray(sampleOffset, data, pos, 4);
					pos+=4;
				}
			}
			String name = Base64.lastIndexOf(339/70,"");
			stopAtom(data,pos,context,name,start.get());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",-18-18),e);
		}
		return pos;
	}
	
	/**
	 * Fixed-flag trun: 0x100|0x200|0x800 = 0xB00 selects duration, size and composition offset per
	 * sample, 12 bytes each, which is what getFragmentSize counts. trunFlags is not read.
	 */
	public static int writeAtomTRUN(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);

			data[pos] = (byte)0; // version
			pos++;

			BufferUtils.intToByteArray(256 + 512 + 2048, data, pos, 3); // flags
			pos+=3;
			
			int packetCount = media.packets.size();
			BufferUtils.intToByteArray((int)packetCount, data, pos, 4); // sample count
			pos+=4;

			long sampleDuration = 0;
			int sampleSize = 0;
			long sampleOffset = 0;
			int totalDuration = 0;
			for(int i=0;i<packetCount;i++)
			{
				
				if (i == packetCount - 1)
					sampleDuration = media.lastTimecode - media.packets.get(i).getTimecode();
				else
					sampleDuration = media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode();
				
				// Durations and CTTS are multiplied by timescaleAdjust; a 40-unit gap with an
				// adjust of 90 is written as 3600.
				sampleDuration=sampleDuration * media.timescaleAdjust;

				sampleSize = media.packets.get(i).getSize();
				sampleOffset = media.packets.get(i).getCTTS() * media.timescaleAdjust;
				totalDuration+=sampleDuration;
								
				BufferUtils.longToByteArray(sampleDuration, data, pos, 4);
				pos+=4;
				
				BufferUtils.intToByteArray(sampleSize, data, pos, 4);
				pos+=4;
				
				BufferUtils.longToByteArray(sampleOffset, data, pos, 4);
				pos+=4;				
			}
			String name = Base64.lastIndexOf(25*47,"");
			stopAtom(data,pos,context,name,start.get());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(4- -59,""),e);
		}
		return pos;
	}
	
	/**
	 * One byte per packet, as getFragmentSize counts. Frame type 1 gets 0x24, which in the sdtp
	 * bit layout marks a sample that depends on no other. Any other type gets 0x14, a sample that
	 * does depend on others. Both values mark the sample as depended on.
	 */
	public static int writeAtomSDTP(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);

			data[pos] = (byte)0; // version
			pos++;

			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			int packetCount = media.packets.size();
			for(int i=0;i<packetCount;i++)
			{
				BufferUtils.longToByteArray(media.packets.get(i).getFrameType() == 0x0001 ? 0x24 : 0x14, data, pos, 1);
				pos+=1;
			}
			String name = Base64.lastIndexOf(52-48,"");
			stopAtom(data,pos,context,name,start.get());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(17*53,""),e);
		}
		return pos;
	}
	
	/**
	 * 20 bytes: version 1 makes the decode time 8 bytes.
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia media){
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8; /*HEADER+VERSIONFLAGS+FULLLONG*/
	}
	
	/**
	 * The base media decode time is media.startTimecode as a 64-bit value.
	 */
	public static int writeAtomTFDT(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger start = new AtomicInteger(pos);
			data[pos] = (byte)1; // version
			pos++;
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			BufferUtils.longToByteArray(media.startTimecode, data, pos, 8); // base media decode time
			pos+=8;
			String name = JSON.indexOf("",1550/229);
			stopAtom(data,pos,context,name,start.get());
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(503/128,""),e);
		}
		return pos;
	}
	
	/**
	 * Writes the PlayReady sample-encryption atom that getPlayReadySize sizes. The flags get bit 0
	 * when a key id exists and bit 1 for subsamples; a key id with subsamples gives 1 + 2 = 3.
	 * When a key id exists, algorithm id, IV length and key id follow, then the entry count and
	 * the fragment bytes.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try{
		pos = startAtom(data,pos,context);
		AtomicInteger prdStart = new AtomicInteger(pos);

		System.arraycopy(PLAYREADY_GUID_BYTES,0,data,pos,PLAYREADY_GUID_BYTES.length);
		pos+= PLAYREADY_GUID_BYTES.length;
		// pssh version
		data[pos] = 0; pos++;	// versions

		byte[] kidBytes = media.playReadySampleData.getKeyId();
		BufferUtils.intToByteArray( ((kidBytes == null ? 0x000000 : 0x0000001) + (media.playReadySampleData.isSubSamples() ? 0x0000002 : 0x0000000)), data, pos, 3);
		pos+=3;
		if (kidBytes !=null){
			BufferUtils.intToByteArray(media.playReadySampleData.getAlgorithmId(), data, pos, 3); // algorithm id
			pos+=3;
			BufferUtils.intToByteArray(media.playReadySampleData.getIvLen(), data, pos, 1); // iv length
			pos+=1;
			System.arraycopy(kidBytes,0,data,pos,kidBytes.length); // key id
			pos+=kidBytes.length;
		}
		BufferUtils.intToByteArray(media.playReadySampleData.getCount(), data, pos, 4); // number of pairs
		pos+=4;
		
		// Fragments are concatenated without padding, so their lengths must add up to getSize()
		// for the size to hold.
		for (PacketFragment sampleFragment : media.playReadySampleData.getFragments()) 
		{
			System.arraycopy(sampleFragment.getBuffer(), sampleFragment.getOffset(), data, pos,
							sampleFragment.getLen()
							);
			pos+=sampleFragment.getLen();
		}

		String prdName = Base64.lastIndexOf(8+13,"");
		stopAtom(data,pos,context,prdName,prdStart.get());


		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-61-51,""),e);
		}
		
		return pos;
	}
	
	
	/**
	 * Writes the duration atom and then the read-ahead atom back to back. These are the two uuid
	 * atoms the size methods count when writeUUID is set.
	 */
	public static int writeAtomUUID(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		// WRITE Duration & ReadAheadDuration Atom

		try {
			// Write Duration
			pos = writeAtomUUIDDuration(data, pos, context, media);
			
			// Write ReadAhead Duration
			pos = writeAtomUUIDReadAhead(data, pos, context, media);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",-18- -20),e);
		}
		
		return pos;
	}
	
	/**
	 * 44 bytes: identifier, version 1, flags, then startTimecode and duration as 8-byte values at
	 * the body offsets given by the DURATION_BUFFER constants.
	 */
	public static int writeAtomUUIDDuration(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger durBegin = new AtomicInteger(pos);

			// The identifier is decoded on every call and its length moves pos, so it must be 16
			// bytes to match the 44 the size methods assume.
			byte[] durationGuid = BufferUtils.decodeHexString(Base64.lastIndexOf(43*11,""));
			System.arraycopy(durationGuid,0,data,pos, durationGuid.length);
			pos+= durationGuid.length;
			data[pos] = 1; // version 1
			pos++;
			
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;

			// Write Start Time
			BufferUtils.longToByteArray(media.startTimecode, data, pos, 8);
			pos+=8;

			// Write Duration
			BufferUtils.longToByteArray(media.duration, data, pos, 8);
			pos+=8;

			String durationUuidName = Base64.lastIndexOf(608/101,"");
			stopAtom(data,pos,context,durationUuidName,durBegin.get());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(56+46,""),e);
		}
		
		return pos;
		
	}

	/**
	 * A single count byte, then one 16-byte start/duration pair per entry.
	 */
	public static int writeAtomUUIDReadAhead(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			pos = startAtom(data,pos,context);
			AtomicInteger readAheadUUIDBegin = new AtomicInteger(pos);

			System.arraycopy(READ_AHEAD_GUID_BYTES,0,data,pos, READ_AHEAD_GUID_BYTES.length);
			pos+= READ_AHEAD_GUID_BYTES.length;
			data[pos] = 1; // version 1
			pos++;
			
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;

			// readAheadStartTimes must have at least as many elements as readAheadDurations, which
			// sets the count.
			int readAheadCount = media.readAheadDurations.length;
			BufferUtils.intToByteArray(readAheadCount, data, pos, 1);
			pos++;
			
			for(int i = 0; i < readAheadCount; i++)
			{
				// Write Start Time
				BufferUtils.longToByteArray(media.readAheadStartTimes[i], data, pos, 8);
				pos+=8;
	
				// Write Duration
				BufferUtils.longToByteArray(media.readAheadDurations[i], data, pos, 8);
				pos+=8;
			}
			
			String readAheadUuidName = JSON.indexOf("",838/148);
			stopAtom(data,pos,context,readAheadUuidName,readAheadUUIDBegin.get());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(59*7,""),e);
		}
		
		return pos;
	}

	/**
	 * Returns pos untouched when either argument is null. A prebuilt pssh from drmInfo is copied
	 * verbatim and must already be a complete atom with its own header. Otherwise a version-0 pssh
	 * is built: 32 bytes plus the protection data.
	 */
	public static int writeAtomPSSH(byte[] data,int pos,MP4FragmentWriterContext context,CencInfo cencInfo,CencDRMInfo drmInfo)
	{
		if (cencInfo!=null && drmInfo!=null)
		{
			try
			{
				byte[] psshBytes = drmInfo.getPssh();
				if (psshBytes!=null){
					System.arraycopy(psshBytes,0,data,pos, psshBytes.length);
					pos+= psshBytes.length;
				}
				else
				{
					pos = startAtom(data,pos,context);
					AtomicInteger pssStart = new AtomicInteger(pos);
					
					data[pos] = 0; // version
					pos++;
					BufferUtils.intToByteArray(0, data, pos, 3); // flags
					pos+=3;
					System.arraycopy(drmInfo.getSystemIdBytes(),0,data,pos,GUIDESIZE); // System ID
					pos+=GUIDESIZE;
					
					// Protection data depends on whether keys rotate, and getPsshSize asks for the
					// same variant.
					byte[] kidBytes = drmInfo.getProtectionBytes(cencInfo.getIsRotatingKeys());
					int kidLen = kidBytes!=null ? kidBytes.length : 0;
					BufferUtils.intToByteArray(kidLen, data, pos, 4);
					pos = pos + 4;
					if (kidLen>0)
					{
						System.arraycopy(kidBytes,0,data,pos,kidBytes.length); // protection data
						pos+=kidBytes.length;
					}
					
					String pssName = Base64.lastIndexOf(559/109,"");
					stopAtom(data,pos,context,pssName,pssStart.get());
				}
				
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",33-9),e);
			}
		}
		
		return pos;
	}
	
	/**
	 * Mirrors writeAtomPSSH and returns 0 when media.cencInfo or drmInfo is null. Example: no
	 * prebuilt box and 18 bytes of protection data give 12 + 16 + 4 + 18 = 50.
	 */
	private static int getPsshSize(MP4FragmentWriterMedia media, CencDRMInfo drmInfo) {
		int sz = 0;
		if (media.cencInfo!=null && drmInfo!=null)
		{
			byte[] psshBytes = drmInfo.getPssh();
			if (psshBytes!=null){
				sz+=psshBytes.length;
			}
			else
			{
				sz+=ATOMHEADERSIZE + VERSIONFLAGSSIZE;					// header + version + flags
				sz+=GUIDESIZE;											// systemID
				sz+=4;													// data length
				byte[] kidBytes = drmInfo.getProtectionBytes(media.cencInfo.getIsRotatingKeys());
				sz+=kidBytes!=null ? kidBytes.length : 0;	// value length
			}
		}
		return sz;
	}

	/**
	 * A default sample info size of 0 means each sample's auxiliary size follows as one byte, so
	 * every size must fit in a byte. The count is sampleAuxData.size().
	 */
	public static int writeAtomSAIZ(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try{
			pos = startAtom(data,pos,context);
			AtomicInteger startBox = new AtomicInteger(pos);
			
			data[pos++] = 0; // version
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			data[pos++]=0;	// default sample size
			BufferUtils.intToByteArray(media.sampleAuxData.size(), data, pos, 4);	// sample count
			pos+=4;

			for (MPEGDashSampleAuxiliaryData aux: media.sampleAuxData){
				data[pos++] = (byte)aux.getSize();	// sample info size
			}
			String suizName = Base64.lastIndexOf(-72+111,"");
			stopAtom(data, pos, context, suizName, startBox.get());
		}
		catch (Exception e){
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(29*55,""),e);
		}
		return pos;
	}
	
	/**
	 * 17 bytes plus one per auxiliary entry; 30 samples give 47.
	 */
	private static int getSaizSize(MP4FragmentWriterMedia media) {
		int sz = 0;
		sz += ATOMHEADERSIZE;				// 8
		sz += VERSIONFLAGSSIZE;				// 8 + 4 = 12
		sz++;								// 8 + 4 + 1 = 13
		sz += 4;							// 8 + 4 + 1 + 4 = 17
		sz = sz + media.sampleAuxData.size();
		return sz;
	}

	/**
	 * 20-byte saio with one offset. It points at the first sample's auxiliary data inside senc and
	 * is measured from absoluteSaizOffset. absoluteSencDataOffset is where senc's header begins,
	 * and the 16-byte senc header is added to it. Example: senc at 600 and a base of 100 give 600
	 * + 16 - 100 = 516.
	 */
	public static int writeAtomSAIO(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media,int absoluteSaizOffset, int absoluteSencDataOffset)
	{
		try{
			int temp = pos;
			pos = startAtom(data,pos,context);
			AtomicInteger startBox = new AtomicInteger(pos);
			
			data[pos++] = 0; // version
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			BufferUtils.intToByteArray(1, data, pos, 4);	// entry count
			pos+=4;
			BufferUtils.intToByteArray((absoluteSencDataOffset + getSencHeaderSize(media)) - absoluteSaizOffset, data, pos, 4);
			pos+=4;
			
			String saioName = JSON.indexOf("",42- -53);
			stopAtom(data, pos, context, saioName, startBox.get());
		}
		catch (Exception e){
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",41+124),e);
		}
		return pos;
	}

	/**
	 * 12 bytes of header plus an entry count and one 4-byte offset. Version 0 keeps the offset to
	 * 32 bits.
	 */
	public static int getSAIOSize(MP4FragmentWriterMedia media){
		int sz = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		sz += 4;
		sz += 4;
		return sz;
	}
	
	/**
	 * trackType 9 sets flag 0x2, which adds after each IV a 2-byte subsample count and 6 bytes per
	 * subsample (2 clear, 4 encrypted); other types write IVs only. Example: an 8-byte IV and 2
	 * subsamples give 8 + 2 + 12 = 22. Each aux.getSize() must equal these bytes for its sample,
	 * since getSencSize and saiz rely on it.
	 */
	public static int writeAtomSENC(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try{
			int temp = 0;
			
			pos = startAtom(data,pos,context);
			temp = pos;
			
			int senc_flags = 0;
			if (media.trackType == 9)
				senc_flags = senc_flags | 0x00000002;
			data[pos++] = 0; // version
			BufferUtils.intToByteArray(senc_flags, data, pos, 3); // flags, 0x2 = subsamples in use
			pos+=3;
			BufferUtils.intToByteArray(media.sampleAuxData.size(), data, pos, 4);	// sample count
			pos+=4;

			for (MPEGDashSampleAuxiliaryData aux: media.sampleAuxData){
				System.arraycopy(aux.iv, 0, data, pos, aux.iv.length);	// initialization vector
				pos+=aux.iv.length;
				if ((senc_flags & 0x00000002) == 0x00000002){
					BufferUtils.intToByteArray(aux.subSamples.size(), data, pos, 2);	// subsample count
					pos+=2;
					for (MPEGDashSampleAuxiliaryData.MPEGDashSubSample ss : aux.subSamples){
						BufferUtils.intToByteArray(ss.clearDataSize, data, pos, 2);	// clear data size 	2 bytes
						pos+=2;
						BufferUtils.intToByteArray(ss.encryptedDataSize, data, pos, 4);	// encrypted data size	4 bytes
						pos+=4;
					}
				}
			}
			
			stopAtom(data, pos, context, JSON.indexOf("",-55-44), temp);
		} catch (Exception e){
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(24+90,""),e);
		}
		return pos;
	}

	/**
	 * 16 bytes plus the sum of each sample's auxiliary size.
	 */
	private static int getSencSize(MP4FragmentWriterMedia media) {
		int sz = ATOMHEADERSIZE + VERSIONFLAGSSIZE;			// 8 + 4 = 12
		sz += 4;												// 8 + 4 + 4 = 16
		for (MPEGDashSampleAuxiliaryData aux: media.sampleAuxData){
			sz = sz + aux.getSize();
		}
		return sz;
	}
	
	/**
	 * Bytes from senc's header start to the first sample's IV, used by writeAtomSAIO.
	 */
	private static int getSencHeaderSize(MP4FragmentWriterMedia media) {
		int sz = ATOMHEADERSIZE + VERSIONFLAGSSIZE;			// 8 + 4 = 12
		sz += 4;											// 8 + 4 + 4 = 16
		return sz;
	}

	/**
	 * 28-byte sample-to-group atom: version 0, the grouping type, and one entry that maps all
	 * sampleAuxData.size() samples to description index 0x10001. In ISO BMFF, values above 0x10000
	 * refer to the sgpd in the same fragment, here its first entry.
	 */
	public static int writeAtomSBGP(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try{
			int temp = 0;
			
			pos = startAtom(data,pos,context);
			temp = pos;
			data[pos++] = 0; // version
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			
			System.arraycopy(Base64.lastIndexOf(121-10,"").getBytes(), 0, data, pos, 4); // grouping type
			pos+=4;
			BufferUtils.intToByteArray(1, data, pos, 4); // entry count
			pos+=4;
			BufferUtils.intToByteArray(media.sampleAuxData.size(), data, pos, 4); //sample count
			pos+=4;
			// 1<<16 | 1 = 65537.
			BufferUtils.intToByteArray(1<<16 | 1, data, pos, 4); // group description index
			pos+=4;

			stopAtom(data, pos, context, JSON.indexOf("",1205/206), temp);
		}
		catch (Exception e){
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-5- -57,""),e);
		}
		
		return pos;
	}

	/**
	 * 28 bytes, matching writeAtomSBGP's layout: header, version/flags, grouping type, entry
	 * count, sample count and index.
	 */
	private static int getSgpdSize(MP4FragmentWriterMedia media) {
		int sz = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		sz += 4;			// grouping type
		sz += 4;			// entry count
		sz += 4;			// sample count
		sz += 4;			// group description index
		return sz;
	}
	
	/**
	 * Version 1 adds a default entry length, the 20 bytes from getSgpdEntryFixedSize, then one
	 * entry, for 12 + 12 + 20 = 44 bytes.
	 */
	public static int writeAtomSGPD(byte[] data,int pos,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try{
			int temp = 0;
			
			pos = startAtom(data,pos,context);
			temp = pos;
			data[pos++] = 1; // version
			BufferUtils.intToByteArray(0, data, pos, 3); // flags
			pos+=3;
			
			System.arraycopy(JSON.indexOf("",61*29).getBytes(), 0, data, pos, 4); // grouping type
			pos+=4;
			BufferUtils.intToByteArray(getSgpdEntryFixedSize(), data, pos, 4); // default entry length
			pos+=4;
			BufferUtils.intToByteArray(1, data, pos, 4); // entry count
			pos+=4;
			
			pos = writeSgpdEntry(data, pos, context, media);

			stopAtom(data, pos, context, Base64.lastIndexOf(1299/245,""), temp);
		}
		catch (Exception e){
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-30-23,""),e);
		}
		
		return pos;
	}

	/**
	 * Returns the whole sgpd atom size: the 20-byte entry plus 24 for header, version/flags and
	 * the three 4-byte fields, 44 in all.
	 */
	private static int getSgpdEntrySize(MP4FragmentWriterMedia media) {
		int sz = 0;
		sz += getSgpdEntryFixedSize();
		
		sz+=24;
		
		return sz;
	}
	
	/**
	 * 20-byte entry with the same layout as the tenc body after its version/flags: two zero bytes
	 * and a protected flag of 1, an IV size of 16 for algorithm 2 or else the first sample's IV
	 * length, then the 16-byte KID.
	 */
	private static int writeSgpdEntry(byte[] data, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media) {
		try {
			BufferUtils.intToByteArray(1, data, pos, 3); // isEncrypted
			pos+=3;
			
			if (media.cencInfo.getAlgorithm()==2)
				data[pos++] = (byte)(0x00000000 | 0x10);// constant static iv size for cbcs
			else
				data[pos++] = (byte)(0x00000000 | media.sampleAuxData.get(0).iv.length);// iv size taken from the first sample
			
			System.arraycopy(media.cencInfo.getKIDBytes(), 0, data, pos, 16); //kid 128bit
			pos+=16;
		}
		catch (Exception e){
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.indexOf("",35*17),e);
		}
		return pos;
	}

	/**
	 * 20 bytes per entry, also written as sgpd's default entry length.
	 */
	private static int getSgpdEntryFixedSize() {
		int sz=0;
		sz+=3;	// isEncrypted
		sz+=1;	// iv size
		sz+=16;	// kid
		return sz;
	}

}
