/*
 * Reads an MP3 file for a streaming server and turns it into timed audio packets. init builds a
 * random-access reader and a read-ahead wrapper around it; open puts a javazoom Bitstream on the
 * wrapper, and readMetadata derives frequency, frame count, duration and channel layout from the
 * first frame, then builds AMF metadata messages from the ID3 tags and the duration. seek maps a
 * millisecond position to a byte offset by linear proportion and finds the next frame header
 * there; setStreamPosition then moves the reader and rebuilds the Bitstream. Each writePackets
 * call reads frames, turns the running sample count into millisecond timecodes, and either writes
 * chunked packets to an output stream or collects AMFPackets in a list. Shared reading state is
 * guarded by lock, and the calls must come in the order setProperties, setMediaReaderItem, init,
 * open.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * Each audio packet body is one codec byte (packetHeader) followed by the frame's 4-byte header
 * and its remaining framesize bytes, so every packet carries framesize + 5 bytes.
 */
public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads at its estimated offset to find a frame header; near the end of
	 * the file the read is shortened to what remains.
	 */
	public static final int SYNCBLOCKSIZE = 10240;

	/**
	 * fileStream is the underlying reader, and fileReader wraps it with read-ahead; the bitstream
	 * always reads through fileReader, so seeks must also go through fileReader.
	 */
	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	/**
	 * Rebuilt after every seek, rewind or position change because it buffers bytes beyond the
	 * reader's pointer; null after close, which writePackets treats as the end of the media.
	 */
	protected Bitstream bitstream = null;
	/**
	 * Set by the first logged failure in open or metadata reading so that later failures on the
	 * same reader are not logged again; open clears it.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * init replaces this with the stream when one is given, so code that synchronizes on the
	 * stream also excludes this reader's bitstream work.
	 */
	protected Object lock = new Object();
	/**
	 * init lowercases this value and copies it into mediaReaderExt.
	 */
	protected String mediaReaderType = JSON.indexOf("", 771 / 133);
	protected String mediaReaderExt = JSON.indexOf("", -62 - -8);
	/**
	 * syncHeader holds the current frame's 4-byte header, packetHeader the single codec byte, and
	 * workBuffer a chunk header of at most 12 bytes.
	 */
	protected byte syncHeader[];
	protected byte packetHeader[];
	protected byte workBuffer[];
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	/**
	 * Sample rate in Hz from the first frame; 0 until readMetadata runs, and the timecode helpers
	 * divide by it.
	 */
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	/**
	 * Bytes of audio frames: file length minus headerOffset (the bytes before the first frame
	 * header) minus tailOffset (128 when an ID3v1 tag ends the file, else 0).
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * Duration in milliseconds; -1 means not yet computed, which makes getDuration measure the
	 * file itself, and close sets it back to -1.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	/**
	 * Each entry is a ByteBuffer holding one serialized AMF list: the tag message first, when
	 * there are tags, then the duration message.
	 */
	protected List metaData = null;
	/**
	 * When set, writePackets sends no audio and reports the end at once, so only the metadata
	 * reaches the client.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	protected String basePath="";
	protected String mediaName="";
	protected String mediaExtension=Base64.lastIndexOf(-26 - 34, "");
	/**
	 * Sample index of the next frame to be sent; writePackets advances it by samplesPerFrame per
	 * frame, and setStreamPosition sets it.
	 */
	protected long currentSample=0;
	protected boolean bitrateErrorSent = false;
    /**
     * readAheadSize and readAheadTrigger are passed to the read-ahead wrapper in init and
     * getDuration, so they must be set before init.
     */
    protected int readAheadSize=16384;
    protected int readAheadTrigger=readAheadSize/2;
    protected String randomAccessReaderClass=Base64.lastIndexOf(1031 / 166, "");
    protected IApplicationInstance appInstance = null;
	/**
	 * For constant-bitrate files, readMetadata and getDuration measure the byte size of about
	 * calculateMoreAccurateFrameWindow frames and recompute maxFrames from their average.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header currentHeader = null;
	protected Header h = null;
	/**
	 * Pictures from the ID3v2 tag, keyed by picture type; a later picture of the same type
	 * replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer,ID3V2FrameAttachedPicture>();

	public MediaReaderMP3()
	{
    	super();
        syncHeader=new byte[4];
        packetHeader=new byte[1];
        workBuffer = new byte[12];
        // Starting codec byte; readMetadata replaces it once the channel count and sample rate are
        // known.
        this.packetHeader[0]=0x2f;
	}

	/** @see IMediaReader#setProperties(WMSProperties) */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(JSON.indexOf("", 31 * 51),false);
		readID3Tags = props.getPropertyBoolean(Base64.lastIndexOf(57 - -19, ""),readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(Base64.lastIndexOf(41 * 31, ""),readAttachedPictures);
        readAheadSize = props.getPropertyInt(JSON.indexOf("", 57 * 31),readAheadSize);
        readAheadTrigger = readAheadSize / 2;
        readAheadTrigger = props.getPropertyInt(Base64.lastIndexOf(300 / 56, ""),readAheadTrigger);
        randomAccessReaderClass = props.getPropertyStr(JSON.indexOf("", 51 * 57),randomAccessReaderClass);
    	calculateMoreAccurateFrameSize = props.getPropertyBoolean(JSON.indexOf("", 30 + 33),calculateMoreAccurateFrameSize);
    	calculateMoreAccurateFrameWindow = props.getPropertyInt(Base64.lastIndexOf(29 * 41, ""),calculateMoreAccurateFrameWindow);
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
        {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(54 + 51, "")+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 110 + 65)+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 37 * 21)+justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 1487 / 220)+readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 27 - -18)+readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(32 + 101, "")+randomAccessReaderClass);
        }
	}

	/** @see com.lanteza.wms.stream.IMediaReader#setMediaReaderItem(com.lanteza.wms.stream.MediaReaderItem) */
	public void setMediaReaderItem(MediaReaderItem listItem)
	{
		this.mediaReaderItem = listItem;
	}

	/** @see IMediaReader#init(IApplicationInstance, IMediaStream, String, String, String) */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName)
    {
        this.appInstance = appInstance;
		this.stream = stream;
		lock = stream != null ? stream : lock;
        mediaReaderExt = mediaReaderType = mediaReaderType.toLowerCase();
        this.basePath = basePath;
        this.mediaName = mediaName;
        this.mediaExtension = mediaReaderItem.getFileExtension();
        fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
        fileReader = new ScheduledRandomAccessReaderWrapper(stream, fileStream,readAheadSize,readAheadTrigger);

        appInstance.notifyMediaReaderInit(this, this.stream);
	}

	/** @see IMediaReader#open(String, String) */
	public void open(String urlPath, String mediaPath)
	{
		synchronized(lock)
		{
			if (fileStream.isOpen())
			{
				this.close();
			}

			try
	        {
				fileStream.open();
				fileReader.open();
				// The bitstream reads through the read-ahead wrapper, so both readers must be open
				// before frames are read.
				bitstream = new Bitstream(fileReader);
	        	errorReported=false;
	        	appInstance.notifyMediaReaderOpen(this, stream);
				// The open notification comes before metadata reading, and the metadata
				// notification comes after it, so listeners of the latter see the metadata list
				// already filled.
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
	        }
	        catch(Exception e)
	        {
	        	if (!errorReported)
	        	{
	        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(122 - 68, ""),e);
	        	}
	        	errorReported=true;
	        }
		}
	}

	/** @see IMediaReader#close() */
	public void close()
	{
		try
		{
			synchronized(lock)
			{
				if(bitstream!=null)
					bitstream.close();
				bitstream=null;
				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 13 * 19));
		        		fileReader.close();
					}
				}
				catch(Exception e){ WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 4 + 80),e); }
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(398 / 67, ""));
						fileStream.close();
					}
				}
				catch(Exception e){ WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 3 * 3),e); }
				frequency=0;
				samplesPerFrame=0;
				streamSize=0;
				maxFrames=0;
				headerOffset=0;
				tailOffset=0;
				duration=-1;
				length=0;
				bitrate=0;
			}
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch(Exception e){ WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 55 - -54),e); }
	}

	/** @see IMediaReader#isOpen() */
	public boolean isOpen()
	{
		// false before init, because no reader exists yet.
		if(fileStream!=null)
			return fileStream.isOpen();
		else
			return false;
	}

	/**
	 * Reads the first frame to derive the stream's parameters, fills metaData, computes
	 * packetHeader and leaves a fresh bitstream at the start of the file. It throws only when no
	 * positive duration could be derived; other failures are logged once.
	 */
	protected void readMetadata()
		throws Exception
	{
		try
        {
			length = fileStream.length();
			// Bitstream searches for the first frame sync, so header_pos gives the offset of the
			// first frame and any leading ID3v2 bytes stay out of streamSize.
			Header header = bitstream.readFrame();

			if(header!=null)
			{
				frequency=header.frequency();
				bitrate=header.bitrate();
				// Samples per frame: 384 for layer I, 576 for layer III in versions other than
				// MPEG1, and 1152 otherwise. Example: 44100 Hz, 1152 samples and 10000 frames give
				// round(1000 * 11520000 / 44100) = 261224 ms.
				samplesPerFrame=header.layer()==1 ? 384 : (header.layer()==3 && header.version()!=Header.MPEG1 ? 576 : 1152);
				headerOffset=bitstream.header_pos();
				tailOffset=id3v1TailSize(fileStream);
				streamSize=length - headerOffset - tailOffset;
				this.isVBR = header.vbr();
				// The frame count is the decoder's estimate for a stream of streamSize bytes; the
				// refinement below may replace it for constant-bitrate files.
				maxFrames=header.max_number_of_frames((int)streamSize);
				if (frequency > 0)
					duration=Math.round( (1000.0 * (samplesPerFrame * maxFrames) / frequency) );
				else
					duration = 0;
				// Stereo, joint stereo and dual channel all count as 2 channels and single channel
				// as 1; any other mode leaves channels unchanged.
				switch(header.mode())
				{
					case Header.STEREO:
						channels=2;
						break;
					case Header.JOINT_STEREO:
						channels=2;
						break;
					case Header.DUAL_CHANNEL:
						channels=2;
						break;
					case Header.SINGLE_CHANNEL:
						channels=1;
						break;
				}
				layers=header.layer();

				// Tags are decoded before closeFrame; decodeID3V2Tags reads the file through its
				// own reader and does not disturb the bitstream.
				if (readID3Tags)
					decodeID3V2Tags();

				bitstream.closeFrame();
			}
        }
        catch(Exception e)
        {
        	if (!errorReported)
        	{
        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(5 * 13, ""),e);
        	}
        	errorReported=true;
        }

		// Each pass around the loop reads one frame and then adds the change in the wrapper's file
		// pointer to the total. After calculateMoreAccurateFrameWindow + 1 measured frames, or at
		// the end of the stream, it stops. A frame whose read began at pointer 0 is not counted,
		// because position 0 fails the position > 0 test.
		if (calculateMoreAccurateFrameSize && !this.isVBR)
		{
			try
			{
				long position = -1;
				int estTotalFrameSize = 0;
				int estCount = 0;
				double estAvgFrameSize = 0;
				// The reader is rewound and a new bitstream is built, because the one from above
				// has already consumed the first frame.
				fileReader.seek(0);
				bitstream = new Bitstream(fileReader);
				while(true)
				{
					if (position > 0)
					{
						estTotalFrameSize += (int)(fileReader.getFilePointer() - position);
						estCount++;
						if (estCount <= calculateMoreAccurateFrameWindow)
						{
							position = -1;
							continue;
						}
						break;
					}

					position = fileReader.getFilePointer();
					Header header = bitstream.readFrame();
					if (header != null)
					{
						bitstream.closeFrame();
					}
					else
					{
						break;
					}
				}

				if (estCount > 0)
				{
					estAvgFrameSize = (estTotalFrameSize / (double)estCount);
					if (estAvgFrameSize > 0)
					{
						// Example: streamSize 4180000 with an average frame of 418 bytes gives
						// 10000 frames, and the duration is recomputed from that count exactly as
						// above.
						maxFrames=(int)Math.round((streamSize / estAvgFrameSize));
						if (frequency > 0)
							duration=Math.round( (1000.0 * (samplesPerFrame * maxFrames) / frequency) );
					}
				}
			}
			catch(Exception e)
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 107 - 70),e);
				}
				errorReported=true;
			}
		}

		// Appends a message of a name item and an object holding the duration in seconds, a fixed
		// string, the frequency, and streamSize * 1000 / (duration * 1024), which is bytes per
		// second over 1024 in whole units. Example: 4180000 bytes over 261224 ms gives 4180000000
		// / 267493376 = 15.
		if (duration > 0)
		{
        	if (metaData == null)
        		metaData = new ArrayList();

        	AMFDataObj metaObj = new AMFDataObj();
        	double tmplen = duration / 1000.0;
            metaObj.put(Base64.lastIndexOf(19 * 23, ""), new AMFDataItem(tmplen));
            metaObj.put(JSON.indexOf("", 938 / 203), new AMFDataItem(Base64.lastIndexOf(9 + 114, "")));
            if (frequency > 0)
            	metaObj.put(Base64.lastIndexOf(71 - 42, ""), new AMFDataItem(frequency));
            if (streamSize > 0 && duration > 0)
            	metaObj.put(JSON.indexOf("", 92 + 24), new AMFDataItem(streamSize*1000/(duration*1024)));
            AMFDataList metaList = new AMFDataList();
            metaList.add(new AMFDataItem(Base64.lastIndexOf(191 / 35, "")));
            metaList.add(metaObj);
            byte[] metaBytes = metaList.serialize();
            metaData.add(ByteBuffer.wrap(metaBytes));
		}

        // Setup packet header
        try
        {
			fileReader.seek(0);
			// Playback reads through streamInput, which stops at the end of the frame data so that
			// an ID3v1 tail is never parsed as a frame.
			bitstream = new Bitstream(streamInput());

	        // Bit 0 holds channels - 1, and bits 2-3 step down with the sample rate. Example:
	        // 44100 Hz stereo gives 0x22 + 1 = 0x23, then | 0x0c = 0x2f; 22050 Hz mono gives 0x2a;
	        // below 11025 Hz no rate bits are set.
	        packetHeader[0]=0x22;
	        packetHeader[0]+=(channels-1);
	        if (frequency >= 32000)
	        	packetHeader[0]|=0x0c;
	        else if (frequency >= 22050)
	        	packetHeader[0]|=0x08;
	        else if (frequency >= 11025)
	        	packetHeader[0]|=0x04;

			// The value is replaced by 0x2e, plus bit 0 for two or more channels, only when the
			// stream's client passes the version test in isConfigDecodeCapable.
			if (isConfigDecodeCapable(this.stream))
	        {
	        	packetHeader[0]=0x2e;
	        	if (channels >= 2)
	        	{
	        		packetHeader[0]|=0x01;
	        	}
	        }
        }
        catch(Exception e)
        {
        	if (!errorReported)
        	{
        		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 419 / 68),e);
        	}
        	errorReported=true;
        }


		// This is thrown last, so packetHeader and the bitstream are already set up when open logs
		// the failure.
		if (duration <= 0)
		{
			throw(new Exception(Base64.lastIndexOf(887 / 234, "")+mediaName));
		}
	}

	/**
	 * true only when the stream has a client and that client's testFlashVersion, called with an
	 * empty array, returns a non-negative value.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				return client.testFlashVersion(new int[] { }) >= 0;
		}

		return false;
	}

	/**
	 * A separate reader is opened only to obtain the file path, because the tag library parses the
	 * file by path. Tag values go into one AMF object under names from the virtual host's tag map
	 * when it has one, else under the raw identifier; the object is serialized as one message at
	 * the front of metaData. Errors are logged and the temporary reader is always closed.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader fileStream = null;
		try
		{
			fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			fileStream.open();
			int metaCount = 0;

			AMFDataObj tagData = new AMFDataObj();
        	MP3File mp3file = new MP3File(new File(fileStream.getPath()), false);
        	if (mp3file != null)
        	{
        		// Without a stream there is no virtual host, so an empty map is used and every tag
        		// keeps its raw identifier.
        		Map mp3TagMap = stream!=null?stream.getStreams().getVHost().getMp3TagMap():new HashMap();

        		if (mp3file.hasID3v2Tag())
        		{
        			Iterator<AbstractID3v2Frame> iterator = mp3file.getID3v2Tag().iterator();
        			while(iterator.hasNext())
        			{
        				// idMap and data are set before the frame is read so that the log lines in
        				// the catch blocks have values even when the frame fails early.
        				String idMap=Base64.lastIndexOf(31 * 29, "");
        				String data=Base64.lastIndexOf(15 * 55, "");
        				try
        				{
	        				AbstractID3v2Frame frame = iterator.next();
	        				AbstractMP3FragmentBody body = frame.getBody();
	        				if (body != null)
	        				{
	        					idMap = frame.getIdentifier();
	        					String id3v23Map = idMap;
	        					// Identifiers longer than four characters are cut to four for the
	        					// map lookup and the picture test, while the untruncated
	        					// identifier is still used as the fallback key.
	        					if (id3v23Map.length() > 4)
	        						id3v23Map = id3v23Map.substring(0, 4);
		        				data = body.getBriefDescription();
		        				if (data != null)
		        				{
			        				// Picture fields are read one by one; if a read fails, the
			        				// fields read so far are kept and the rest stay at their
			        				// defaults (encoding 0, type 0x10, no MIME type or
			        				// description). The picture is stored only when its data was
			        				// read.
			        				if (this.readAttachedPictures && id3v23Map.equals(Base64.lastIndexOf(268 / 43, "")))
			        				{
			        					int pictureTextEncoding = 0x00;
			        					int pictureType = 0x10;
			        					String pictureMimeType = null;
			        					String pictureDescription = null;
			        					byte[] pictureData = null;
			        					try
			        					{
			        						Long valEncoding = (Long) body.getObject(JSON.indexOf("", 25 * 29));
				        					if (valEncoding != null)
				        						pictureTextEncoding = valEncoding.intValue();
											Long valType = (Long) body.getObject(JSON.indexOf("", 314 / 63));
				        					if (valType != null)
				        						pictureType = valType.intValue();
			        						pictureMimeType = (String) body.getObject(JSON.indexOf("", 315 / 100));
			        						pictureDescription = (String) body.getObject(Base64.lastIndexOf(39 - 16, ""));
			        						pictureData = (byte[]) body.getObject(JSON.indexOf("", 858 / 231));
			        					}
			        					catch(Exception e){}

			        					if (pictureData != null)
			        					{
			            					ID3V2FrameAttachedPicture id3v2Picture = new ID3V2FrameAttachedPicture();
			            					id3v2Picture.setTextEncoding(pictureTextEncoding);
			            					id3v2Picture.setPictureType(pictureType);
			            					id3v2Picture.setPictureData(pictureData);
			            					if (pictureMimeType != null)
			            						id3v2Picture.setMimeType(pictureMimeType);
			            					if (pictureDescription != null)
			            						id3v2Picture.setDescription(pictureDescription);

			            					this.attachedPictures.put(new Integer(pictureType), id3v2Picture);
			        					}
			        				}

			        				// An entry in the tag map renames the tag only when it has the
			        				// name field; otherwise the identifier is used as the key.
			        				Map mp3Tag = (Map)mp3TagMap.get(id3v23Map);

			        				if (mp3Tag != null)
			        				{
			        					String mp3TagField = (String)mp3Tag.get(JSON.indexOf("", 1444 / 211));
			        					if (mp3TagField != null)
			        					{
			        						tagData.put(mp3TagField, new AMFDataItem(data));
			        					}
			        					else
			        					{
			        						tagData.put(idMap, new AMFDataItem(data));
			        					}
			        				}
			        				else
			        				{
			        					tagData.put(idMap, new AMFDataItem(data));
			        				}

		        					// The counter counts frames that had a description, whether or
		        					// not their key was already in the object.
		        					metaCount++;
		        				}
        					}
        				}
        				catch(UnsupportedOperationException uoe){ WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(-53 - 62, "")+idMap+JSON.indexOf("", -37 - 19)+data+JSON.indexOf("", 378 / 121)+uoe.toString(), uoe); }
        				catch(Exception e){ WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", -41 - -18)+idMap+Base64.lastIndexOf(13 - 6, "")+data+JSON.indexOf("", 37 * 57), e); }
        			}
        		}

        		// Each ID3v1 field is handled in its own try, so a failure on one field does not
        		// skip the others; these entries are added after the ID3v2 frames.
        		if (mp3file.hasID3v1Tag())
        		{
        			AbstractID3v1 id3 = mp3file.getID3v1Tag();

        			try
        			{
	        			if (id3.getSongTitle() != null && id3.getSongTitle().length() > 0)
	        			{
	        				String idMap = JSON.indexOf("", 118 - 51);
	        				String data = id3.getSongTitle();
	        				Map mp3Tag = (Map)mp3TagMap.get(idMap);
	        				if (mp3Tag != null)
	        				{
	        					tagData.put((String)mp3Tag.get(Base64.lastIndexOf(21 * 35, "")), new AMFDataItem(data));
	        				}
	        				else
	        				{
	        					tagData.put(idMap, new AMFDataItem(data));
	        				}
	        				metaCount++;
						}
        			}
        			catch(UnsupportedOperationException uoe)
        			{
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 103 - 32)+uoe.toString());
        			}
        			catch(Exception e)
        			{
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", -16 - 2), e);
        			}

        			try
        			{
						if (id3.getLeadArtist() != null && id3.getLeadArtist().length() > 0)
						{
	        				String idMap = JSON.indexOf("", 21 + 48);
	        				String data = id3.getLeadArtist();
	        				Map mp3Tag = (Map)mp3TagMap.get(idMap);
	        				if (mp3Tag != null)
	        				{
	        					tagData.put((String)mp3Tag.get(JSON.indexOf("", 634 / 134)), new AMFDataItem(data));
	        				}
	        				else
	        				{
	        					tagData.put(idMap, new AMFDataItem(data));
	        				}
	        				metaCount++;
	    				}
        			}
        			catch(UnsupportedOperationException uoe)
        			{
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(7 - 17, "")+uoe.toString());
        			}
        			catch(Exception e)
        			{
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(25 * 43, ""), e);
        			}

        			try
        			{
						if (id3.getAlbumTitle() != null && id3.getAlbumTitle().length() > 0)
						{
	            			String idMap = Base64.lastIndexOf(49 * 7, "");
	            			String data = id3.getAlbumTitle();

	            			Map mp3Tag = (Map)mp3TagMap.get(idMap);
	            			if (mp3Tag != null)
	            			{
	            				tagData.put((String)mp3Tag.get(JSON.indexOf("", 93 + 85)), new AMFDataItem(data));
	            			}
	            			else
	            			{
	            				tagData.put(idMap, new AMFDataItem(data));
	            			}
	            			metaCount++;
						}
        			}
        			catch(UnsupportedOperationException uoe)
        			{
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 53 + 94)+uoe.toString());
        			}
        			catch(Exception e)
        			{
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 23 * 33), e);
        			}

        			try
        			{
						if (id3.getYearReleased() != null && id3.getYearReleased().length() > 0)
						{
	            			String idMap = Base64.lastIndexOf(22 - 7, "");
	            			String data = id3.getYearReleased();

	            			Map mp3Tag = (Map)mp3TagMap.get(idMap);
	            			if (mp3Tag != null)
	            			{
	            				tagData.put((String)mp3Tag.get(JSON.indexOf("", -38 - -14)), new AMFDataItem(data));
	            			}
	            			else
	            			{
	            				tagData.put(idMap, new AMFDataItem(data));
	            			}
	            			metaCount++;
						}
        			}
        			catch(UnsupportedOperationException uoe)
        			{
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 5 * 13)+uoe.toString());
        			}
        			catch(Exception e)
        			{
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(-47 - -60, ""), e);
        			}

        			try
        			{
						if (id3.getSongComment() != null && id3.getSongComment().length() > 0)
						{
    						String idMap = Base64.lastIndexOf(23 * 53, "");
    						String data = id3.getSongComment();

    						Map mp3Tag = (Map)mp3TagMap.get(idMap);
    						if (mp3Tag != null)
    						{
    							tagData.put((String)mp3Tag.get(JSON.indexOf("", 58 + 19)), new AMFDataItem(data));
    						}
    						else
    						{
    							tagData.put(idMap, new AMFDataItem(data));
    						}
    						metaCount++;
						}
        			}
        			catch(UnsupportedOperationException uoe)
        			{
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 47 * 21)+uoe.toString());
        			}
        			catch(Exception e)
        			{
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(769 / 183, ""), e);
        			}

        			try
        			{
						if (id3.getSongGenre() != null && id3.getSongGenre().length() > 0)
						{
        					String idMap = Base64.lastIndexOf(96 + 52, "");
        					String data = id3.getSongGenre();

        					Map mp3Tag = (Map)mp3TagMap.get(idMap);
        					if (mp3Tag != null)
        					{
        						tagData.put((String)mp3Tag.get(Base64.lastIndexOf(564 / 132, "")), new AMFDataItem(data));
        					}
        					else
        					{
        						tagData.put(idMap, new AMFDataItem(data));
        					}
        					metaCount++;
						}
        			}
        			catch(UnsupportedOperationException uoe)
        			{
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(17 + 58, "")+uoe.toString());
        			}
        			catch(Exception e)
        			{
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(1257 / 226, ""), e);
        			}

        			try
        			{
						if (id3.getTrackNumberOnAlbum() != null && id3.getTrackNumberOnAlbum().length() > 0)
						{
            				String idMap = Base64.lastIndexOf(17 * 61, "");
            				String data = id3.getTrackNumberOnAlbum();

            				Map mp3Tag = (Map)mp3TagMap.get(idMap);
            				if (mp3Tag != null)
            				{
            					tagData.put((String)mp3Tag.get(JSON.indexOf("", 99 + 78)), new AMFDataItem(data));
            				}
            				else
            				{
            					tagData.put(idMap, new AMFDataItem(data));
            				}
            				metaCount++;
						}
        			}
        			catch(UnsupportedOperationException uoe)
        			{
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.lastIndexOf(1567 / 243, "")+uoe.toString());
        			}
        			catch(Exception e)
        			{
        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 13 * 31), e);
        			}
        		}

        		// The logger is kept only when debug is enabled, so the per-entry dump below costs
        		// nothing otherwise.
        		WMSLogger metaLog = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
        		if (!metaLog.isDebugEnabled())
        			metaLog = null;

                // Entries left from an earlier open are dropped; readMetadata appends the duration
                // message after this one.
                if (metaData != null)
                	metaData = null;

        		if (metaCount > 0)
	            {
	            	if (metaData == null)
	            		metaData = new ArrayList();
	            	if (metaLog != null)
	            	{
		            	for(int i=0;i<metaCount;i++)
		            	{
		            		String key = (String)tagData.getKey(i);
		            		AMFDataItem item = (AMFDataItem)tagData.get(key);
		            		metaLog.debug(JSON.indexOf("", 51 * 21)+key+""+item.toString());
		            	}
	            	}
	                AMFDataList tagDataList=new AMFDataList();
	                tagDataList.add(new AMFDataItem(JSON.indexOf("", 571 / 145)));
	                tagDataList.add(tagData);
	                byte[] metaArray = tagDataList.serialize();
	                metaData.add(ByteBuffer.wrap(metaArray));
	            }
        	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(41 + 31, ""), e);
		}

		// The temporary reader is closed whether or not parsing succeeded.
		try
		{
			if (fileStream != null)
				fileStream.close();
			fileStream = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 35 - 19),e);
		}
	}

	/** @see IMediaReader#getMetadata() */
	public List getMetadata()
	{
		return metaData;
	}

	/** @see IMediaReader#rewind() */
	public void rewind()
	{
		if (bitstream == null)
			return;

		synchronized(lock)
		{
			fileReader.seek(0);
			bitstream = new Bitstream(streamInput());
		}
	}

	/**
	 * Samples to milliseconds, truncated. Example: 1152 samples at 44100 Hz give 1152000 / 44100 =
	 * 26 ms. A frequency of 0 makes the long division throw.
	 */
	protected long sample2TC(long samplePos)
	{
		return (samplePos * 1000 / this.frequency);
	}

	/**
	 * Samples to 90 kHz clock units, truncated: 1152 samples at 44100 Hz give 103680000 / 44100 =
	 * 2351.
	 */
	protected long sample290(long samplePos)
	{
		return (samplePos * 90000 / this.frequency);
	}

	/**
	 * Milliseconds to samples, truncated: 26 ms at 44100 Hz gives 1146 samples.
	 */
	protected long tc2Sample(long timecode)
	{
		return (timecode * this.frequency / 1000);
	}

	/**
	 * Called around the blocking read and sync search in seek, so the client is marked active
	 * while they run.
	 */
	public void touchClient()
	{
		if (this.stream != null)
		{
			IClient client = this.stream.getClient();
			if (client != null)
				client.touch();
		}
	}

	/** @see IMediaReader#seek(long, int) */
	public PlaylistSeekResult seek(long position, int offloadTask)
	{
		PlaylistSeekResult seekResult = null;
		if (position <= 0)
			position = 0;

		if (!fileStream.exists())
			return null;

		if (duration > 0)
		{
			if (position > duration)
				position = duration;

			boolean access = false;
			long seekPos = -1;
			long seekSample = 0;
			IRandomAccessReader fileAccess = null;

			if (position <= 0)
			{
				seekSample = 0;
				seekPos = this.headerOffset;
				access = true;
			}
			else
			{
				// The offset is linear in time. Example: headerOffset 4096, streamSize 4180000,
				// duration 261224 and position 60000 give 4096 + 250800000000 / 261224 = 964191.
				seekPos = this.headerOffset + (( streamSize * position ) / duration);
				if (seekPos >= (headerOffset+streamSize))
				{
					seekSample = (this.maxFrames * this.samplesPerFrame);
					seekPos = headerOffset+streamSize;
					access = true;
				}
				else
				{
					try
					{
						fileAccess = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
						fileAccess.open();

						long readSize = SYNCBLOCKSIZE;
						// When fewer than SYNCBLOCKSIZE bytes remain, the search starts one
						// average frame earlier (streamSize / maxFrames, or 256 when maxFrames is
						// 0), provided that does not go below 0, and reads to the end of the file.
						if ((seekPos+readSize) > fileAccess.length())
						{
							long frameSize = maxFrames>0?streamSize/maxFrames:256;
							if (frameSize > 0 && frameSize < seekPos)
								seekPos = seekPos - frameSize;
							readSize = fileAccess.length() - seekPos;
						}

						fileAccess.seek(seekPos);
						byte[] sync = new byte[(int)readSize];
						touchClient();
						fileAccess.read(sync, 0, sync.length);
						touchClient();
						// The search returns the offset of the first frame header in the block, or
						// a negative value when none is found; the current bitrate is passed to
						// it.
						int syncPos = MP3Utils.decodeFirstChunkMP3(sync, 0, sync.length, this.bitrate);
						touchClient();
						if (syncPos >= 0)
						{
							access = true;
							seekPos+=syncPos;
							// The sample comes from the requested time, not from the byte where a
							// header was found. Example: 10000 frames * 1152 samples * 60000 /
							// 261224 = 2646004 samples, which sample2TC turns into 60000 ms.
							seekSample = (this.maxFrames * this.samplesPerFrame * position / this.duration);
						}
						else if (((100.0 * position) / this.duration) > 95.0)
						{
							seekSample = (this.maxFrames * this.samplesPerFrame);
							seekPos = headerOffset+streamSize;
							access = true;
						}
					}
					catch(Exception e){}
				}
			}

			// The temporary reader is closed here because exceptions above are swallowed and may
			// have left it open.
			try{ if(fileAccess!=null) fileAccess.close(); }catch (Exception e){}
			fileAccess = null;
			if (access)
			{
				seekResult = new PlaylistSeekResult(0L);
				seekResult.setResults(new MP3StreamPosition(seekPos, seekSample), sample2TC(seekSample), 8, 0);
				seekResult.setVideoStreamPos(null);
			}
		}
		if (seekResult == null)
		{
			seekResult = new PlaylistSeekResult(0L);
			seekResult.setResults(new MP3StreamPosition(this.headerOffset, 0), 0, 8, 0);
			seekResult.setVideoStreamPos(null);
		}

		return seekResult;
	}

	/** @see IMediaReader#getStreamPosition() */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition pos = new MP3StreamPosition();
		try
		{
			pos.setSample(this.currentSample);
			if (fileStream != null)
				pos.setFilePos(fileStream.getFilePointer());
		}
		catch(Exception e){ WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 28 - 13),e); }

		return pos;
	}

	/** @see IMediaReader#setStreamPosition(IMediaReaderStreamPosition) */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		// The cast is outside the try, so a position of any other type throws to the caller.
		MP3StreamPosition pos = (MP3StreamPosition)streamPos;
		try
		{
			if (fileReader != null)
				fileReader.seek(pos.getFilePos());
			// the bitstream buffers what it reads: it starts anew at the position
			if (bitstream != null)
				bitstream = new Bitstream(streamInput());
			this.currentSample = pos.getSample();
		}
		catch(Exception e){ WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 1126 / 176),e); }

	}

	/** @see IMediaReader#startPlayback() */
	public void startPlayback()
	{
	}

	/** @see IMediaReader#rewriteLastPacket(int, long, boolean, IMediaStream, OutputStream, AMFObj, PlaylistCursor, long[], FastPlaySettings) */
	public int rewriteLastPacket(int channelNumber, long rewindTC, boolean firstPacket, 
			IMediaStream mediaStream, OutputStream mediaOutputStream, AMFObj amfObj, PlaylistCursor cursor, long[] lockable, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}

	/** @see IMediaReader#writeGeneratedKeyFrame(IMediaStream, OutputStream, AMFObj, AMFObj, AMFObj, PlaylistCursor, PlaylistWriteControl, PlaylistReaderWriteResults, long[], FastPlaySettings, boolean) */
	public int writeGeneratedKeyFrame(IMediaStream mediaStream, OutputStream outStream, AMFObj amfObjVideo, AMFObj amfObjAudio, AMFObj amfObjData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults prcResults, long[] lockable, FastPlaySettings fastPlaySettings, boolean firstPacket)
	{
		return 0;
	}

	/** @see IMediaReader#writePackets(IMediaStream, OutputStream, AMFObj, AMFObj, AMFObj, PlaylistCursor, PlaylistWriteControl, PlaylistReaderWriteResults, long[], FastPlaySettings, boolean) */
	public int writePackets(IMediaStream mediaStream, OutputStream outStream, AMFObj amfObjVideo, AMFObj amfObjAudio, AMFObj amfObjData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults prcResults, long[] lockable, FastPlaySettings fastPlaySettings, boolean firstPacket)
	{
		int totalSize = 0;
		if (justID3Tags)
		{
			prcResults.setHitEnd(true);
			return totalSize;
		}

		if (duration <= 0)
		{
			prcResults.setHitEnd(true);
			return totalSize;
		}

		synchronized(lock)
		{
			if (bitstream == null)
	    	{
				prcResults.setHitEnd(true);
	    		return totalSize;
	    	}
		}

		Header header = null;
		int pktCount=0;
		long maxAudioTC = writeControl.getMaxTC();
		long lastAudioTC = cursor.getLastAudioTC();
        long samplePos = this.currentSample;
		try
        {
			while((header = bitstream.readFrame())!=null)
            {
				synchronized(lock)
				{
					if(cursor.isBreakLoop())
						break;

					boolean sendAbsoluteAudioTimecode = cursor.isSendAbsAudioTC();

					// A non-positive frame size stops this call; the error is logged only once for
					// each reader.
					if (header.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(49 * 45, "")+header.framesize+JSON.indexOf("", 335 / 59));
							bitrateErrorSent = true;
						}
						break;
					}

					int protocol = IFasterByteArrayOutputStream.getProtocol(outStream);
					int cid = amfObjVideo.getId();
					int src = this.stream.getSrc();
					// The packet size is the codec byte plus the 4-byte frame header plus
					// framesize, the frame bytes after the header.
					int size = header.framesize + 5;
					int type = 8;
					long timecode;
					boolean isNewObj = amfObjVideo.isNew();
					// The timecode is sent as absolute when the packet object is new or the cursor
					// asked for an absolute audio timecode.
					boolean absoluteTimecode = isNewObj|sendAbsoluteAudioTimecode;
					amfObjVideo.setNew(false);

					// The flag is cleared after one use. The absolute time is the frame's sample
					// time plus the cursor's start offset, and a frame whose result is negative is
					// dropped without being sent.
					if (cursor.isSendAbsAudioTC())
					{
						cursor.setSendAbsAudioTC(false);
						long startTCOffset = cursor.getStartTCOffset();
	            		timecode = sample2TC(samplePos) + startTCOffset;
	    				if (timecode < 0)
	    				{
	    					bitstream.closeFrame();
	    					continue;
	    				}
					}
					else
					{
						// The delta is taken against the running total of earlier timecodes, so
						// truncation does not drift. Example: at 44100 Hz, after 26 ms the frame
						// at sample 2304 gives sample2TC = 52 and a delta of 26, and later deltas
						// alternate between 26 and 27.
						timecode = sample2TC(samplePos) - lastAudioTC;
					}

            		lastAudioTC+=timecode;
            		samplePos+=this.samplesPerFrame;
            		cursor.setLastAudioTC(lastAudioTC);
            		cursor.incAudioPacketCount();
					cursor.setLastTC(lastAudioTC);
					this.currentSample = samplePos;
					prcResults.setLastTC(lastAudioTC);
					prcResults.incAudioPackets();
            		pktCount++;

					// Only the timecode field written is zeroed for the first packet; the cursor
					// and results already hold the real time.
					if (firstPacket)
						timecode=0;

		            // With protocol id 4, the packet goes out as one header from the WOWZ session
		            // followed by the codec byte, frame header and frame data in chunk-size
		            // writes, with no headers between the writes, framed by sendStart and
		            // sendStop.
		            if (protocol == 4)
		            {
						WOWZSession httpSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);

	    				WOWZHeader wowzHeader = new WOWZHeader();
	    				wowzHeader.cid = cid;
	    				wowzHeader.timecode = timecode;
	    				wowzHeader.isTimecodeAbs = absoluteTimecode;
	    				wowzHeader.size = size;
	    				wowzHeader.type = type;
	    				wowzHeader.src = src;
	    				wowzHeader.updateFlags();

	    				amfObjVideo.setSize(size);
	    				amfObjVideo.setType(type);
	    				amfObjVideo.setTimecode(timecode);
	    				amfObjVideo.setLastSentAbsTimecode(isNewObj);
	    				amfObjVideo.setSrc(src);

						totalSize += httpSession.sendStart(outStream);
						totalSize += httpSession.writeHeader(outStream, wowzHeader);

						// codec byte followed by the 4 byte MP3 frame header
						BufferUtils.intToByteArray(header.getSyncHeader(), syncHeader, 0, 4);
		    			outStream.write(packetHeader, 0, 1);
		    			totalSize+=1;
		    			outStream.write(syncHeader, 0, 4);
		    			totalSize+=4;
		    			lockable[1]++;

		    			// write frame data
		    			if (size > 0)
		    			{
		    				int index = 0;
		    				byte[] frameBytes = getFrameBytes(header);
		    				int packetSize = frameBytes.length;
		    				do
		    				{
		    					int writeSize = cursor.getWriteControl().getChunkSize();
		    					if (writeSize > (packetSize - index))
		    						writeSize = packetSize - index;
		    					try
		    					{
		    						outStream.write(frameBytes, index, writeSize);
		    						totalSize+=writeSize;
		    					}
		    					catch (Exception e) { WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.lastIndexOf(-45 - 31, "")+index+""+writeSize+Base64.lastIndexOf(5 * 17, ""),e); }
		    					index+=writeSize;
		    				}
		    				while(index != packetSize);
		    			}

	           			totalSize+=httpSession.sendStop(outStream);
					}
					else
		            {
		            	// Builds the chunk header: the channel byte, 3 timecode bytes (0xffffff
		            	// when extended), 3 size bytes and the type byte, then 4 src bytes, lowest
		            	// byte first, only when the timecode is absolute or src changed. A header
		            	// without src is 8 bytes and one with src is 12.
		            	int index=0;
		            	boolean extendedTimecode = false;
		            	workBuffer[index++] = (byte)(cid & 0xff);
		                // timecodes that don't fit in 3 bytes use the extended timestamp field
		                if (timecode >= 0xffffff)
		                {
		                    extendedTimecode = true;
		                    workBuffer[index++] = (byte)0xff;
		                    workBuffer[index++] = (byte)0xff;
		                    workBuffer[index++] = (byte)0xff;
		                }
		            	else
		                {
		                    workBuffer[index++] = (byte)(0xff & (timecode >> 16));
		                    workBuffer[index++] = (byte)(0xff & (timecode >> 8));
		                    workBuffer[index++] = (byte)(0xff & timecode);
		                }
		                workBuffer[index++] = (byte)(0xff & (size >> 16));
		                workBuffer[index++] = (byte)(0xff & (size >> 8));
		                workBuffer[index++] = (byte)(0xff & size);
		                workBuffer[index++] = (byte)(0xff & type);
			            amfObjVideo.setSize(size);
			            amfObjVideo.setType(type);
			            amfObjVideo.setTimecode(timecode);
		                if (absoluteTimecode || (amfObjVideo.getSrc() != src))
		                {
		                    workBuffer[index++] = (byte)(0xff & src);
		                    workBuffer[index++] = (byte)(0xff & (src >> 8));
		                    workBuffer[index++] = (byte)(0xff & (src >> 16));
		                    workBuffer[index++] = (byte)(0xff & (src >> 24));
				            amfObjVideo.setSrc(src);
		                }
		                // Channel ids of 64 and above move to a second byte as cid - 64, with the
		                // first byte 0 or 0x40. Example: cid 70 gives 0x40, 6, followed by
		                // workBuffer from index 1, so index + 1 bytes are written.
		                if (cid >= 64)
		                {
		                	byte[] cbuf=new byte[2];
		                	if (index < 12)
		                		cbuf[0]=(byte)0x40;
		                	cbuf[1]=(byte)((cid-64)&0xff);
		        			outStream.write(cbuf, 0, 2);
		        			outStream.write(workBuffer, 1, index-1);
		        			totalSize+=(index+1);
		                }
		                else
		                {
		                    // A header shorter than 12 bytes (no src) is marked with 0x40 in the
		                    // first byte.
		                    if (index < 12)
		                        workBuffer[0]|=0x40;
		        			outStream.write(workBuffer, 0, index);
		        			totalSize+=index;
		                }

		                // The 4-byte extended timecode follows the header, most significant byte
		                // first. Example: 16777216 ms is at least 0xffffff, so it is sent here as
		                // 01 00 00 00.
		                if (extendedTimecode)
		                {
		                	workBuffer[0] = (byte)(0xff & (timecode >> 24));
		                    workBuffer[1] = (byte)(0xff & (timecode >> 16));
		                    workBuffer[2] = (byte)(0xff & (timecode >> 8));
		                    workBuffer[3] = (byte)(0xff & timecode);
		                    outStream.write(workBuffer, 0, 4);
		                    totalSize+=4;
		                }

						// codec byte followed by the 4 byte MP3 frame header
						BufferUtils.intToByteArray(header.getSyncHeader(), syncHeader, 0, 4);
		    			outStream.write(packetHeader, 0, 1);
		    			totalSize+=1;
		    			outStream.write(syncHeader, 0, 4);
		    			totalSize+=4;
		    			lockable[1]++;

		    			if (size > 0)
		    			{
		    				index = 0;
		    				byte[] frameBytes = getFrameBytes(header);
		    				int packetSize = frameBytes.length;
		    				// the first chunk already carries the 5 header bytes
		    				int nSaveSize = 5;
		    				do
		    				{
		    					// Each later chunk starts with a one-byte header of 0xc0 | cid, or
		    					// 0xc0 followed by cid - 64, and repeats the extended timecode
		    					// when one is used.
		    					if (nSaveSize == 0)
		    					{
		    						// continuation chunk header
		    						if (cid >= 64)
		    						{
		    							workBuffer[0] = (byte)0xc0;
		    							workBuffer[1] = (byte)((cid-64)&0xff);
		    							outStream.write(workBuffer, 0, 2);
		    							totalSize += 2;
		    						}
		    						else
		    						{
		    							workBuffer[0] = (byte)((0xff & cid) | 0xc0);
		    							outStream.write(workBuffer, 0, 1);
		    							totalSize += 1;
		    						}
		    						if (extendedTimecode)
		    						{
		    							workBuffer[0] = (byte)(0xff & (timecode >> 24));
		    							workBuffer[1] = (byte)(0xff & (timecode >> 16));
		    							workBuffer[2] = (byte)(0xff & (timecode >> 8));
		    							workBuffer[3] = (byte)(0xff & timecode);
		    							outStream.write(workBuffer, 0, 4);
		    							totalSize+=4;
		    						}
		    					}
		    					int writeSize = cursor.getWriteControl().getChunkSize() - nSaveSize;
		    					if (writeSize > (packetSize - index))
		    						writeSize = packetSize - index;
		    					try
		    					{
		    						outStream.write(frameBytes, index, writeSize);
		    						totalSize+=writeSize;
		    					}
		    					catch (Exception e) { WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 513 / 130)+index+""+writeSize+Base64.lastIndexOf(343 / 69, ""),e); }
		    					index+=writeSize;
		    					nSaveSize = 0;
		    				}
		    				while(index != packetSize);
		    			}
		            }
					// closeFrame releases the current frame, so getFrameBytes must be called
					// before this point.
					bitstream.closeFrame();
					if (maxAudioTC == 0)
					{
						if (pktCount > 0)
							break;
					}
					else if (lastAudioTC >= maxAudioTC)
						break;
	            }
			}

			// A null header means readFrame found no further frame, which marks the end of the
			// media; breaking out of the loop leaves the header non-null.
			if (header == null)
			{
				prcResults.setHitEnd(true);
			}
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 55 + 87), e);
		}

		prcResults.setTotalSize(totalSize);
		lockable[0] += totalSize;

		return totalSize;
	}

	/** @see IMediaReader#getDuration() */
	public long getDuration()
	{
		if (this.duration >= 0)
			return this.duration;

		// These locals shadow the fields of the same names, so the fields are not changed here.
		IRandomAccessReader fileStream = null;

		long returnDuration=0;
		int frequency=0;
		int samplesPerFrame=0;
		long streamSize=0;
		long maxFrames=0;
		long headerOffset=0;
		long tailOffset=0;
		long duration=0;
		Bitstream tmpbitstream = null;
		boolean isVBR = false;

        try
        {
			fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			fileStream.open();
			tmpbitstream = new Bitstream(new ScheduledRandomAccessReaderWrapper(stream, fileStream, readAheadSize, readAheadTrigger));

			Header header = tmpbitstream.readFrame();

			if(header!=null)
			{
				frequency=header.frequency();
				samplesPerFrame=header.layer()==1 ? 384 : (header.layer()==3 && header.version()!=Header.MPEG1 ? 576 : 1152);
				headerOffset=tmpbitstream.header_pos();
				tailOffset=id3v1TailSize(fileStream);
				streamSize=fileStream.length() - headerOffset - tailOffset;
				isVBR = header.vbr();
				maxFrames=header.max_number_of_frames((int)streamSize);
				if (frequency > 0)
					duration=Math.round( (1000.0 * (samplesPerFrame * maxFrames) / frequency) );
				else
					duration = 0;

				tmpbitstream.closeFrame();
			}

			tmpbitstream.close();
			fileStream.close();
			returnDuration = duration;
        }
        catch(Exception e)
        {
        }

		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				long position = -1;
				int estTotalFrameSize = 0;
				int estCount = 0;
				double estAvgFrameSize = 0;
				// The refinement reopens the local reader that the first pass closed.
				fileStream.open();
				tmpbitstream = new Bitstream(new ScheduledRandomAccessReaderWrapper(stream, fileStream, readAheadSize, readAheadTrigger));
				while(true)
				{
					if (position > 0)
					{
						estTotalFrameSize += (int)(fileStream.getFilePointer() - position);
						estCount++;
						if (estCount <= calculateMoreAccurateFrameWindow)
						{
							position = -1;
							continue;
						}
						break;
					}

					position = fileStream.getFilePointer();
					Header header = tmpbitstream.readFrame();
					if (header != null)
					{
						tmpbitstream.closeFrame();
					}
					else
					{
						break;
					}
				}

				if (estCount > 0)
				{
					estAvgFrameSize = (estTotalFrameSize / (double)estCount);
					if (estAvgFrameSize > 0)
					{
						maxFrames=(int)Math.round((streamSize / estAvgFrameSize));
						if (frequency > 0)
						{
							duration=Math.round( (1000.0 * (samplesPerFrame * maxFrames) / frequency) );
						}
						returnDuration = duration;
					}
				}
			}
			catch(Exception e)
			{
			}
		}

		try{ if(fileStream!=null) fileStream.close(); }catch (Exception e){}
		fileStream = null;
        
        return returnDuration;
	}

	/** @see IMediaReader#getLength() */
	public long getLength()
	{
		// Returns 0 before init.
		if (fileStream != null)
			return fileStream.length();
		return 0;
	}

	/** @see IMediaReader#getPath() */
	public String getPath()
	{
		// Needs init first, because fileStream is null until then.
		return this.fileStream.getPath();
	}

	/** @see IMediaReader#getMediaExtension() */
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	/** @see IMediaReader#sendZeroLengthPacket(int, int, boolean, IMediaStream, OutputStream, AMFObj, PlaylistCursor, PlaylistWriteControl, PlaylistReaderWriteResults, long[], boolean) */
	public int sendZeroLengthPacket(int cid, int timecode, boolean clearTimecode, IMediaStream mediaStream, OutputStream outStream, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults prcResults, long[] lockable, boolean firstPacket)
	{
		return 0;
	}

	/** @see IMediaReader#writePackets(List, PlaylistCursor, PlaylistWriteControl, PlaylistReaderWriteResults, long[], FastPlaySettings) */
	public int writePackets(List<AMFPacket> amfPacketList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults prcResults, long[] lockable, FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;
		if (justID3Tags)
		{
			prcResults.setHitEnd(true);
			return totalSize;
		}

		if (duration <= 0)
		{
			prcResults.setHitEnd(true);
			return totalSize;
		}

		synchronized(lock)
		{
			if (bitstream == null)
	    	{
				prcResults.setHitEnd(true);
	    		return totalSize;
	    	}
		}

		Header header = null;
		int pktCount=0;
		long maxAudioTC = writeControl.getMaxTC();
		long lastAudioTC = cursor.getLastAudioTC();
        long samplePos = this.currentSample;
		try
        {
			while((header = bitstream.readFrame())!=null)
            {
				synchronized(lock)
				{
					if(cursor.isBreakLoop())
						break;

					if (header.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 13 * 11)+header.framesize+Base64.lastIndexOf(-14 - -21, ""));
							bitrateErrorSent = true;
						}
						break;
					}

					long timecode;
					if (cursor.isSendAbsAudioTC())
					{
						cursor.setSendAbsAudioTC(false);
						long startTCOffset = cursor.getStartTCOffset();
	            		timecode = sample2TC(samplePos) + startTCOffset;
	    				if (timecode < 0)
	    				{
	    					bitstream.closeFrame();
	    					continue;
	    				}
					}
					else
					{
						timecode = sample2TC(samplePos) - lastAudioTC;
					}

            		lastAudioTC+=timecode;
            		samplePos+=this.samplesPerFrame;
            		cursor.setLastAudioTC(lastAudioTC);
            		cursor.incAudioPacketCount();
					cursor.setLastTC(lastAudioTC);
					this.currentSample = samplePos;
					prcResults.setLastTC(lastAudioTC);
					prcResults.incAudioPackets();
            		pktCount++;

					AMFPacket amfPacket = createPacket(header);
	    			amfPacket.setAbsTimecode(lastAudioTC);
	    			amfPacketList.add(amfPacket);
	    			int amfPacketSize = amfPacket.getSize();
	    			totalSize += amfPacketSize;
					lockable[0] += amfPacketSize;
					lockable[1]++;
					bitstream.closeFrame();

					if (maxAudioTC == 0)
					{
						if (pktCount > 0)
							break;
					}
					else if (lastAudioTC >= maxAudioTC)
						break;
	            }
			}

			if (header == null)
			{
				prcResults.setHitEnd(true);
			}
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 41 * 27), e);
		}

		prcResults.setTotalSize(totalSize);

		return totalSize;
	}

	// the 128 byte ID3v1 tag at the end of the file, if it has one
	protected static long id3v1TailSize(IRandomAccessReader reader)
	{
		long length = reader.length();
		if (length < 128)
			return 0;
		byte[] tag = new byte[3];
		long pos = reader.getFilePointer();
		reader.seek(length - 128);
		int len = reader.read(tag, 0, 3);
		reader.seek(pos);
		return (len == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') ? 128 : 0;
	}

	// the file read up to where the stream ends (headerOffset + streamSize), so that an ID3v1 tag after the last frame is not read as a frame
	protected InputStream streamInput()
	{
		return new FilterInputStream(fileReader)
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				long left = headerOffset + streamSize - fileReader.getFilePointer();
				return left > 0 ? super.read(b, off, (int)Math.min(len, left)) : -1;
			}
		};
	}

	// the bytes of the frame just read after its 4 byte header, read back from the bitstream
	// (which has read the 2 byte CRC of a protected frame already)
	protected byte[] getFrameBytes(Header header)
	{
		byte[] data = new byte[header.framesize];
		int i = 0;
		// For a protected frame, the 2 CRC bytes are rebuilt from header.checksum, most
		// significant first, and the remaining framesize - 2 bytes come from the bitstream.
		if (header.checksums())
		{
			data[i++] = (byte)(header.checksum >> 8);
			data[i++] = (byte)header.checksum;
		}
		for (; i < data.length; i++)
			data[i] = (byte)bitstream.get_bits(8);
		return data;
	}

	protected AMFPacket createPacket(Header header)
    {
    	AMFPacket amfPacket = new AMFPacket(8, 0, header.framesize+4+1);

    	try
    	{
    		amfPacket.getData()[0]=packetHeader[0];

    		// 4 byte MP3 frame header after the codec byte
    		BufferUtils.intToByteArray(header.getSyncHeader(), syncHeader, 0, 4);
    		amfPacket.addDataEx(syncHeader, 0, 1, 4);

    		// write frame data
    		amfPacket.addDataEx(getFrameBytes(header), 0, 5, header.framesize);  
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 919 / 177), e);
    	}

    	return amfPacket;
    }
}
