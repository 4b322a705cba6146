/*
 * Streams the samples of an MP4/QuickTime-style file, whose atom tree QTUtils parses, as typed
 * packets: audio (8), video (9) and data (15 or 18), each with an FLV-style payload prefix. The
 * caller sets the media item and properties, then calls init to create two random access readers,
 * then open, which parses the index, builds an H264Cursor and assembles the metadata block. Seek
 * places the cursor. The writePackets variants, writePacketsFastPlay and writeGeneratedKeyFrame
 * then walk the cursor under the shared lock, pulling payload bytes from prefetched read-ahead
 * requests and framing them as chunked stream headers, as WOWZ session frames or as AMFPacket
 * objects. Per-stream timecode and codec-config state lives in the PlaylistCursor that callers
 * pass in.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.IQTCodecData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * The class is its own IQTDataDataToAMF, so data-track samples are converted by dataDataToAMF
 * below unless a caption cursor takes over that role in tiggerNextReadAhead.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	/**
	 * Passed as the first format argument of the warning logged when no caption delegate can be
	 * created.
	 */
	private static final Object captionsTag = Base64.lastIndexOf(52 + 106, "");

	private static final Class<MediaReaderH264> logClass = MediaReaderH264.class;
	public final static String H264_DATATYPE_3GPP = "";

	protected MediaReaderItem						mediaReaderItem			= null;
	protected IMediaStream							stream					= null;
	/**
	 * Monitor for cursor movement and packet writing. init replaces it with the stream object, so
	 * these sections also serialize with any other code that synchronizes on that stream.
	 */
	protected Object								lock					= new Object();
	protected String								mediaReaderType			= JSON.indexOf("", -13 - -3);
	protected String								mediaReaderExt			= Base64.lastIndexOf(44 - -11, "");
	protected String								basePath				= "";
	protected String								mediaName				= "";
	protected String								mediaExtension			= JSON.indexOf("", 55 * 23);
	protected QTMediaContainer						container				= null;
	protected H264Cursor							cursor					= null;
	/**
	 * Passed to the H264Cursor constructors in open, so setCursorType must be called before open
	 * to have an effect.
	 */
	protected int									cursorType				= 2;
	/**
	 * A second cursor that runs ahead of the playback cursor to collect sample locations for
	 * batched file reads. It is created lazily by tiggerNextReadAhead.
	 */
	protected H264Cursor							cursorReadAhead			= null;
	/**
	 * currReadAhead is the request whose packets are being consumed and nextReadAhead is the one
	 * prefetched after it. Both are swapped only inside getReadAheadPacket under readAheadLock.
	 */
	protected H264ReadAheadRequest					currReadAhead			= null;
	protected H264ReadAheadRequest					nextReadAhead			= null;
	/**
	 * When true, finished read-ahead requests go into readAheadCache and are cleared and reused
	 * instead of being allocated anew.
	 */
	protected boolean								cacheReadAhead			= false;
	protected Object								readAheadLock			= new Object();

	/**
	 * tiggerNextReadAhead takes reusable requests from the front of this list; getReadAheadPacket
	 * appends retired ones.
	 */
	protected List<H264ReadAheadRequest>			readAheadCache			= new ArrayList<H264ReadAheadRequest>();

	/**
	 * A read-ahead request keeps adding samples until their summed size goes past this byte count,
	 * so one request can exceed it by up to one sample.
	 */
	protected int									readAheadSize			= 0x100 * 0x100;				// 64K
	protected int									readAheadTrigger		= readAheadSize / 2;			// 32K
	/**
	 * Used both as the index buffer size of the parse context and as the buffer size of the
	 * scheduled wrapper reader when bufferSeekIO is on.
	 */
	protected int									indexBufferSize			= 0x100 * 0x100;				// 64K
	protected boolean								useDisplaySize			= true;

	/**
	 * The file used to read audio, video and data samples
	 */
	protected IRandomAccessReader					videoFileStream			= null;

	/**
	 * Same file as videoFileStream, used to parse the index
	 */
	protected IRandomAccessReader					metaFileStream			= null;

	/**
	 * Holds one ByteBuffer with the serialized metadata list after a successful open, and null
	 * after close or when there is no container.
	 */
	protected List									metaData				= null;
	/**
	 * Milliseconds of the longer of the audio and video tracks. -1 means unknown, which makes
	 * getDuration parse the file on its own.
	 */
	protected long									duration				= -1;
	protected long									length					= 0;
	/**
	 * Sample counts copied from the cursor in open. The video count lets writePackets spot the
	 * final video sample; -1 means not open.
	 */
	protected long									videoSampleCount		= -1;
	protected long									audioSampleCount		= -1;
	protected long									dataSampleCount			= -1;

	/**
	 * Scratch buffer for header bytes and payload prefixes. checkWorkBuffer grows it to the chunk
	 * size before each write path uses it.
	 */
	protected byte[]								chunkWorkBuffer			= null;
	/**
	 * Slots used by the write paths: 0 is the packet type, 1 the payload size that directOutput
	 * fills in, 2 the timecode and 3 the first payload byte. The array is shared by every write
	 * call.
	 */
	protected int[]									chunkHeaderValues		= null;
	protected boolean								doSendVideoTrakInfo		= false;
	protected boolean								doSendAudioTrakInfo		= false;
	/**
	 * Set by startPlayback. writeGeneratedKeyFrame reads and clears it to decide whether to wrap
	 * the first key frame in enhanced-seek commands.
	 */
	protected boolean								doSendEnhanceSeek		= false;
	/**
	 * Keeps open from logging more than one failure for the lifetime of this reader.
	 */
	protected boolean								errorReported			= false;

	/**
	 * First byte of each audio payload, with audioExtraSize prefix bytes in all. The defaults
	 * (0xAF, 2) carry an AAC packet-type byte; readMetadata switches to a one-byte prefix for some
	 * other codecs.
	 */
	protected int									audioType				= 0xAF;
	protected int									audioExtraSize			= 2;

	protected String								randomAccessReaderClass	= Base64.lastIndexOf(609 / 118, "");
	protected String								randomAccessReadOptimizerClass	= JSON.indexOf("", 12 - 37);

	protected IApplicationInstance					appInstance				= null;

	/**
	 * Codec id ORed into the low bits of each video first byte. readMetadata changes it from 7 to
	 * 12 when the video sample descriptions contain certain types.
	 */
	protected int									videoCodec				= 7;
	/**
	 * 10 selects AAC handling, for example config packets in the AMFPacket writer and config
	 * decoding in extractCodecInfoAudio.
	 */
	protected int									audioCodec				= 10;
	protected boolean								openAudioTrack			= true;
	protected boolean								openVideoTrack			= true;

	// config
	protected int									trackIndexVideo			= 0;
	protected int									trackIndexAudio			= 0;
	/**
	 * -1 means no data track was chosen by the caller. readMetadata then records that fact and
	 * resets the field to 0 so later lookups use the first data track.
	 */
	protected int									trackIndexData			= -1;
	protected String								trackDataCharSet		= Base64.lastIndexOf(51 + 38, "");
	/**
	 * Sample number of a leading data sample whose metadata was merged into metaData. The writers
	 * skip this sample so it is not delivered twice.
	 */
	protected long									onMetadataSample		= -1;
	/**
	 * When true, open parses the index through a third reader wrapped in
	 * ScheduledRandomAccessReaderWrapper instead of reading metaFileStream directly.
	 */
	protected boolean								bufferSeekIO			= false;

	/**
	 * Given to new read-ahead requests for converting data samples to AMF. It becomes the caption
	 * cursor once one is created for read-ahead.
	 */
	protected IQTDataDataToAMF						dataDataToAMFHandler	= this;

	protected MediaReaderEncInfo					encInfo					= new MediaReaderEncInfo();

	protected boolean								captionsEnabled			= true;
	/**
	 * Created at most once per reader by initTimedTextDelegates; it stays null if captions are
	 * disabled or the factory returns nothing.
	 */
	protected IVODTimedTextDelegate					captionsDelegate		= null;
	protected TimedTextRequest						captionRequest			= new TimedTextRequest();
	protected String								captionsDelegateClass	= JSON.indexOf("", 11 * 63);
	private String									captionLanguage			= null;
	private ITimedTextProviderAMF					captionProvider			= null;
	protected String								captionLanguageQueryParameter	= JSON.indexOf("", -10 - 26);
	protected String								captionFilenameQueryParameter	= JSON.indexOf("", 784 / 136);

	/**
	 * When both audio and video are present, decides whether a seek reports the video sample time
	 * or the earlier of the audio and video times.
	 */
	protected boolean								onSeekUseVideoTimecode	= true;

	/**
	 * Enables the audio and video data rate entries in the metadata, which need the total track
	 * sizes from the cursor.
	 */
	protected boolean								calculateDatarate		= false;

	// time of the last logged output error, -1 if none yet
	protected long									reportDirectOutputError	= -1;

	public MediaReaderH264()
	{
		// One header array is allocated per reader and reused by every write, which is safe only
		// because writes run under lock.
		chunkHeaderValues = new int[5];
	}

	/**
	 * Read before init and open, since the values feed reader creation, index parsing and
	 * read-ahead sizing.
	 */
	public void setProperties(WMSProperties props)
	{
		readAheadSize = props.getPropertyInt(Base64.lastIndexOf(21 - 18, ""), readAheadSize);
		// default 1/2 read ahead size
		readAheadTrigger = readAheadSize / 2;
		// The trigger is first reset to half the configured size and then overridden by its own
		// key, so setting only the size still gives half: a size of 131072 yields a trigger of
		// 65536.
		readAheadTrigger = props.getPropertyInt(Base64.lastIndexOf(29 + 12, ""), readAheadTrigger);

		indexBufferSize = props.getPropertyInt(Base64.lastIndexOf(193 / 50, ""), indexBufferSize);
		cacheReadAhead = props.getPropertyBoolean(Base64.lastIndexOf(389 / 93, ""), cacheReadAhead);

		randomAccessReaderClass = props.getPropertyStr(Base64.lastIndexOf(3 * 25, ""), randomAccessReaderClass);
		randomAccessReadOptimizerClass = props.getPropertyStr(Base64.lastIndexOf(15 * 45, ""), randomAccessReadOptimizerClass);
		useDisplaySize = props.getPropertyBoolean(JSON.indexOf("", 45 * 7), useDisplaySize);
		bufferSeekIO = props.getPropertyBoolean(JSON.indexOf("", 675 / 192), bufferSeekIO);
		// The same flag is read from two keys in turn, each using the previous result as its
		// default, so the second key wins when both are present.
		bufferSeekIO = props.getPropertyBoolean(JSON.indexOf("", 2 + 16), bufferSeekIO);

		onSeekUseVideoTimecode = props.getPropertyBoolean(Base64.lastIndexOf(38 + 104, ""), onSeekUseVideoTimecode);

		calculateDatarate = props.getPropertyBoolean(Base64.lastIndexOf(1327 / 230, ""), calculateDatarate);

		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.indexOf("", 142 / 40) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.indexOf("", 63 * 45) + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(49 * 47, "") + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.indexOf("", -9 - -20) + randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.indexOf("", 9 + 74) + randomAccessReadOptimizerClass);
		}
	}

	/**
	 * Must be called before init, which takes the media file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaItem)
	{
		mediaReaderItem = mediaItem;
	}

	/**
	 * Stores the context and creates the sample and index readers without opening them, then reads
	 * the caption settings, and finally notifies the application instance.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName)
	{

		this.appInstance = appInstance;

		this.stream = stream;
		// With a stream present, packet writing synchronizes on the stream object itself rather
		// than on the private default monitor.
		if (stream != null)
			lock = stream;

		// The extension field is set to the lowercased reader type here, while mediaExtension
		// comes from the media item.
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();

		// Two separate readers keep independent file positions, so index parsing and sample
		// reading do not disturb each other.
		this.metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		this.videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);

		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		WMSProperties props = appInstance.getProperties();
		// Each lookup uses the previous result as its default, alternating application and
		// timed-text properties, so the last key present wins.
		captionsEnabled = props.getPropertyBoolean(JSON.indexOf("", 715 / 233), captionsEnabled);
		captionsEnabled = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(99 - 14, ""), captionsEnabled);
		captionsEnabled = props.getPropertyBoolean(Base64.lastIndexOf(1128 / 184, ""), captionsEnabled);
		captionsEnabled = timedTextProps.getPropertyBoolean(Base64.lastIndexOf(-32 - -34, ""), captionsEnabled);

		// The same override order applies: the timed-text properties have the final say over the
		// application properties.
		captionsDelegateClass = props.getPropertyStr(Base64.lastIndexOf(59 * 13, ""), captionsDelegateClass);
		captionsDelegateClass = timedTextProps.getPropertyStr(Base64.lastIndexOf(61 - 27, ""), captionsDelegateClass);

		captionLanguageQueryParameter = props.getPropertyStr(Base64.lastIndexOf(63 * 47, ""), captionLanguageQueryParameter);
		captionLanguageQueryParameter = timedTextProps.getPropertyStr(Base64.lastIndexOf(878 / 229, ""), captionLanguageQueryParameter);

		captionFilenameQueryParameter = props.getPropertyStr(JSON.indexOf("", 57 * 31), captionFilenameQueryParameter);
		captionFilenameQueryParameter = timedTextProps.getPropertyStr(JSON.indexOf("", 49 - -17), captionFilenameQueryParameter);

		// Listeners are notified only after both readers exist and the caption settings are known.
		appInstance.notifyMediaReaderInit(this, stream);

	}

	/**
	 * Builds the prefix used in log messages from the application context, extension and media
	 * name, with an empty context when no application instance is set.
	 */
	public String getContextStr()
	{
		return (appInstance != null ? appInstance.getContextStr() : "") + "" + mediaExtension + "" + mediaName;
	}

	/**
	 * Runs from readMetadata during open, because the caption language can depend on the query
	 * string of the stream being opened.
	 */
	protected void initTimedTextOnOpen()
	{
		// Initialize stream specific fields here
		if (captionsEnabled)
		{
			String queryStr = null;
			if (stream != null)
			{
				queryStr = stream.getQueryStr();
			}
			// A missing stream leaves the query string null, which is passed to splitQueryStr as
			// it is.
			Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
			captionRequest = parseCaptionRequest(queryStrMap);
			initTimedTextDelegates(captionRequest);
		}
	}

	/**
	 * Creates the caption delegate once, indexes its timed text, and picks a caption provider and
	 * language.
	 */
	protected void initTimedTextDelegates(TimedTextRequest ttRequest)
	{
		// Repeated opens of the same reader keep the first delegate, because of the null check.
		if (captionsEnabled && captionsDelegate == null)
		{
			TimedTextMediaReaderContext ctxt = new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, ttRequest);
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, ctxt, captionsDelegateClass);
			// Without a delegate the reader plays on without captions: the warning is logged and
			// captionProvider stays null.
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 724 / 108), captionsTag, captionsDelegateClass));
				return;
			}
			captionsDelegate.indexTimedText();
			Map<String, IVODTimedTextProvider> languageProviders = captionsDelegate.determineCaptionLanguages(ttRequest, ITimedTextProviderAMF.class);
			// The first language in the map's iteration order whose provider implements the AMF
			// interface is chosen; others are ignored.
			if (languageProviders != null && !languageProviders.isEmpty())
			{
				// use the first language that has an AMF provider
				for (String currentCaptionLang : languageProviders.keySet())
				{
					IVODTimedTextProvider p = languageProviders.get(currentCaptionLang);
					if (p instanceof ITimedTextProviderAMF)
					{
						captionProvider = (ITimedTextProviderAMF) p;
						captionLanguage = currentCaptionLang;
						break;
					}
				}
			}
		}
	}

	/**
	 * Opens both readers, parses the container index, builds the playback cursor and metadata, and
	 * releases the index reader when the parsed index no longer needs it. The whole sequence runs
	 * under lock.
	 */
	public void open(String basePath, String mediaName)
	{

		synchronized (lock)
		{
			// Reopening an open reader first runs close, which resets the cursor and counters and
			// fires the close notification.
			if (metaFileStream.isOpen())
				close();

			try
			{
				metaFileStream.open();
				videoFileStream.open();
			}
			catch (Exception e)
			{
				// A missing file is logged as a warning with context; other failures are logged
				// with a 404 code. After the first report, further failures stay silent.
				if (!errorReported)
				{
					if (e instanceof FileNotFoundException)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).warn(
								String.format(Base64.lastIndexOf(26 + 17, ""), (appInstance != null ? appInstance.getContextStr() : ""), basePath, this.mediaName),
								e);
					else
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(
								Level.WARN,
								JSON.indexOf("", 47 * 3) + e.toString(),
								null,
								Base64.lastIndexOf(31 * 55, ""),
								"",
								404,
								this.mediaName,
								e);
					errorReported = true;
				}
			}

			IRandomAccessReader readerToUse = null;
			IRandomAccessReader conRandomAccessReader = null;

			// Parsing is skipped when the index reader failed to open, leaving container null so
			// isOpen returns false.
			if (metaFileStream != null && metaFileStream.isOpen())
			{

				try
				{

					// Records the file size in the length field; getLength reports the size of
					// videoFileStream instead.
					length = metaFileStream.length(); // get file size

					QTParseContext context = new QTParseContext();
					context.setClientId(stream.getClientId());
					context.setIndexBufferSize(indexBufferSize);

					context.setParseAudioTrack(openAudioTrack);
					context.setParseVideoTrack(openVideoTrack);
					context.setIndexFilePtr(metaFileStream);

					readerToUse = metaFileStream;
					conRandomAccessReader = null;

					// The buffered path needs both the extra reader and its scheduled wrapper to
					// open; if either step fails, parsing falls back to metaFileStream.
					if (bufferSeekIO)
					{
						readerToUse = null;

						try
						{
							conRandomAccessReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, this.mediaName, mediaExtension, stream);
							conRandomAccessReader.open();
						}
						catch (Exception e)
						{
							conRandomAccessReader = null;
						}

						try
						{
							if (conRandomAccessReader != null)
							{
								// The wrapper is given indexBufferSize as its buffer and half of
								// it as its second size argument.
								readerToUse = new ScheduledRandomAccessReaderWrapper(stream, conRandomAccessReader, indexBufferSize, indexBufferSize / 2);
								readerToUse.open();
							}
						}
						catch (Exception e)
						{
							readerToUse = null;
						}

						if (readerToUse == null)
							readerToUse = metaFileStream;
					}

					// The whole reader length is given as the parse range, so the atom tree is
					// searched from the start to the end of the file.
					container = QTUtils.parseQTMediaContainer(readerToUse, readerToUse.length(), context);

					// The buffered readers are needed only for parsing the index, so they are
					// closed and the locals nulled right away.
					if (bufferSeekIO)
					{
						try
						{
							if (readerToUse != null)
								readerToUse.close();
							readerToUse = null;
						}
						catch (Exception e)
						{
						}

						try
						{
							if (conRandomAccessReader != null)
								conRandomAccessReader.close();
							conRandomAccessReader = null;
						}
						catch (Exception e)
						{
						}
					}

					// The open notification, cursor creation and metadata extraction all need a
					// parsed container.
					if (container != null)
					{

						// emit open
						appInstance.notifyMediaReaderOpen(this, stream);

						QTAtomtrak vTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak aTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dTrak = container.getMoovAtom().getDataTrack(trackIndexData);

						// The cursor interleaves the chosen video, audio and data tracks; an index
						// with no matching track is passed through as a null track.
						cursor = new H264Cursor(vTrak, aTrak, dTrak, cursorType);

						if (cursor != null)
						{
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}

						// readMetadata both builds the metadata and initializes captions, so
						// captionProvider is known only after this call and the caption cursor has
						// to be created afterwards.
						readMetadata(); // pre-parse metadata

						/**
						 * Use our custom cursor for caption tracks after meta
						 * data is parsed
						 */
						if (captionProvider != null)
						{
							// The caption cursor gets no data track, so caption samples from the
							// provider replace the file's own data track during playback.
							cursor = new H264CursorCaptionProvider(captionProvider, captionLanguage, vTrak, aTrak, cursorType);
							if (cursor != null)
							{
								videoSampleCount = cursor.getVideoSampleCount();
								audioSampleCount = cursor.getAudioSampleCount();
								dataSampleCount = cursor.getDataSampleCount();
							}
						}

						appInstance.notifyMediaReaderExtractMetaData(this, stream);

						// A reference count of zero or less means the parsed index holds no
						// reference to the index reader, so it is closed and nulled to free the
						// file handle.
						if (context.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}

					}

					// A parse that returns no container is logged once with a 500 code, and the
					// reader stays closed.
					if (container == null)
					{
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.lastIndexOf(265 / 66, ""), null, Base64.lastIndexOf(85 + 79, ""), "", 500, this.mediaName);
						errorReported = true;
					}

				}
				catch (Exception e)
				{
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.indexOf("", 45 * 31) + e.toString(), null, Base64.lastIndexOf(39 * 27, ""), "", 404, this.mediaName, e);
					errorReported = true;
					container = null;

				}

			}

			// This covers the path where parsing threw before the inner cleanup ran; after a
			// normal parse both locals are already null here.
			if (bufferSeekIO)
			{
				try
				{
					if (readerToUse != null)
						readerToUse.close();
				}
				catch (Exception e)
				{
				}

				try
				{
					if (conRandomAccessReader != null)
						conRandomAccessReader.close();
				}
				catch (Exception e)
				{
				}
			}

		}

	}

	/**
	 * Open means the container was parsed. File readers that opened but failed to parse still
	 * count as closed.
	 */
	public boolean isOpen()
	{
		return (container != null);
	}

	/**
	 * Releases the readers and the cursor and resets the counters so a later open starts fresh. A
	 * failure while closing is logged and the reset still runs.
	 */
	public void close()
	{
		container = null;

		try
		{
			if (videoFileStream != null)
				videoFileStream.close();

			if (metaFileStream != null)
				metaFileStream.close();

			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			// One log entry covers a failure from any of the three closes; the closes that follow
			// the failing one in the try block are skipped.
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf(421 / 85, "") + getContextStr() + Base64.lastIndexOf(59 + 63, ""),
					e);
		}

		// onMetadataSample is cleared too, so the skip rule does not carry over to a file opened
		// later.
		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;

		appInstance.notifyMediaReaderClose(this, stream);

	}

	/**
	 * Builds the metadata block: it merges a leading embedded metadata sample, lists every track
	 * with its sample description types, adds codec, size, rate and duration entries, and
	 * serializes the list into metaData. It also settles the audio prefix byte for non-AAC audio.
	 */
	protected void readMetadata()
	{

		if (container == null)
		{
			metaData = null;
		}
		else
		{

			initTimedTextOnOpen();

			boolean haveFoundDataStringType = false;
			long dataTrackId = -1;
			// haveFoundDataStringType is true only when the caller chose a data track; it then
			// controls whether text data tracks are offered and delivered.
			if (trackIndexData != -1)
			{
				haveFoundDataStringType = true;
				dataTrackId = getTrackDataTrackId(trackIndexData);
			}
			else
				trackIndexData = 0;

			// A fresh list replaces any earlier metadata, so reopening does not accumulate
			// entries.
			metaData = new ArrayList();

			AMFDataMixedArray meta = new AMFDataMixedArray();

			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak vTrak = moov.getVideoTrack(trackIndexVideo);
			QTAtomstbl stblVideo = vTrak == null ? null : vTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			QTAtomtrak aTrak = moov.getAudioTrack(trackIndexAudio);
			QTAtomstbl stblAudio = aTrak == null ? null : aTrak.getMdiaAtom().getMinfAtom().getStblAtom();

			// The scan for embedded metadata runs only when the cursor has data samples and the
			// chosen data track has a sample description type matching one of two names.
			if (cursor != null && cursor.getDataSampleCount() > 0 && hasDataTrackString(moov, trackIndexData))
			{

				// The position is saved so the scan below can step the cursor and then restore it
				// for playback.
				IMediaReaderStreamPosition pos = getStreamPosition();

				// Read until first script data or video
				for (int i = 0; i < 10; i++)
				{
					int frameType = cursor.getCurrentType();
					// The scan looks at no more than 10 samples and stops at the first sample with
					// a nonzero time, so only metadata at time 0 is merged.
					if (cursor.getTimeMillis() > 0)
						break;

					// Both data type values are checked; audio and video samples are only stepped
					// past.
					if (frameType == 18 || frameType == 15)
					{

						try
						{

							long filePtr = cursor.getFileLoc();
							long size = cursor.getSize();

							if (size > 0)
							{
								int readSize = 0;
								byte[] buff = new byte[(int) size];
								// The same reader is given to read-ahead requests, so seek and
								// read are done as one step under its monitor.
								synchronized (videoFileStream)
								{
									videoFileStream.seek(filePtr);
									readSize = videoFileStream.read(buff, 0, (int) size); // read the data
								}

								// A short read is ignored and the scan moves on to the next
								// sample.
								if (readSize == size)
								{

									// The list must start with a string. A leading string equal to
									// one name is dropped first, and the next string must then
									// match a second name, ignoring case.
									AMFDataList dataList = new AMFDataList(buff);

									// type 2 = string
									if (dataList.size() > 1 && dataList.get(0).getType() == 2)
									{
										if (dataList.getString(0).equals(JSON.indexOf("", 83 + 49)))
											dataList.remove(0);

										if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(JSON.indexOf("", 69 + 8)))
										{
											// process the metadata payload: 3 = object, 8 = mixed array
											int metaObjType = dataList.get(1).getType();
											// Only object (3) and mixed-array (8) payloads are
											// merged. Their keys are copied into meta, so later
											// puts in this method overwrite keys with the same
											// name.
											if (metaObjType == 3 || metaObjType == 8)
											{
												if (metaObjType == 3)
												{
													AMFDataObj props = (AMFDataObj) dataList.get(1);
													for (String prop : (List<String>) (List) props.getKeys())
														meta.put(prop, props.get(prop));
												}
												else if (metaObjType == 8)
												{
													AMFDataMixedArray props = (AMFDataMixedArray) dataList.get(1);
													for (String prop : (List<String>) (List) props.getKeys())
														meta.put(prop, props.get(prop));
												}

												// Recording the sample here makes the writers skip
												// it, and the check below ends the scan.
												onMetadataSample = cursor.getSample();
											}
										}
									}
								}
							}
						}
						catch (Exception e)
						{

						}
					}

					if (onMetadataSample >= 0)
						break;
					cursor.moveNextSample();
					if (cursor.isAtEnd())
						break;
				}

				// Restores the audio, video and data sample positions taken before the scan; a
				// data position of -1 marks data at end.
				setStreamPosition(pos);

			}

			/**
			 * Set when a text track of the file was used for the captions
			 */
			boolean addCaptionTrack = false;
			// Each track that yields at least one sample description entry becomes one object in
			// this array.
			AMFDataArray tracks = new AMFDataArray();
			int trakCount = moov.getTrakCount();
			int addCaptionTrackID = 0;
			for (int i = 0; i < trakCount; i++)
			{
				QTAtomtrak track = moov.getTrak(i);
				if (track != null)
				{

					/* Extract language from track */
					String lang = track.getLanguageStr();
					// An empty language string is replaced by a fixed default before it is stored.
					if (lang.length() <= 0)
						lang = Base64.lastIndexOf(-20 - 4, "");

					/* Start building track object */
					AMFDataObj trackData = new AMFDataObj();
					// Each track entry carries its language, its media timescale and its duration
					// in timescale units.
					trackData.put(JSON.indexOf("", -65 - 36), new AMFDataItem(lang));
					trackData.put(JSON.indexOf("", 16 + 99), new AMFDataItem(track.getMdiaAtom().getTimescale()));
					trackData.put(JSON.indexOf("", 332 / 60), new AMFDataItem(track.getMdiaAtom().getDuration()));

					AMFDataArray trackSdTypes = new AMFDataArray();

					boolean anyAdded = false;
					for (String sdType : track.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes())
					{
						/* Remember the index of the last track seen */
						addCaptionTrackID = track.getTrackIndex();
						// After the loop, addCaptionTrackID holds the index of the last track that
						// had any sample description type; an extra caption track is numbered one
						// above it.
						boolean skipping = false;

						AMFDataObj sdTypeObj = new AMFDataObj();

						// One sample description type gets special text handling. With neither a
						// chosen data track nor a caption provider, it is left out of the list
						// entirely.
						if (sdType.equals(Base64.lastIndexOf(64 - 14, "")))
						{
							/* Skip when no data track was selected and there is no caption provider */
							if (!haveFoundDataStringType && captionProvider == null)
								continue;

							// With a caption provider, a text track whose language differs from
							// the caption language is marked skipped. Otherwise its TX3G styling
							// is attached and the rendition is given this track's index.
							if (captionProvider != null)
							{
								if (!StringUtils.isEmpty(lang) && !lang.equals(captionLanguage))
								{
									/* Text track of another language */
									skipping = true;
								}
								else
								{
									/* Use the text track of the file for the caption language */
									TimedTextLanguageRenditionAMF lr = captionProvider.getLanguageRenditionAMF(lang);
									// A missing rendition for the language still lets the track be
									// described; only the index assignment is left out.
									if (lr != null)
									{
										lr.setTrackIndex(addCaptionTrackID);
									}
									// Setting addCaptionTrack stops the provider's language from
									// also being appended as an extra track further down.
									sdTypeObj = buildTX3GObj(track.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), sdType);
									addCaptionTrack = true;
								}
							}
							else if (dataTrackId == track.getTrackId())
							{
								/* Only the selected data track carries the text information */
								sdTypeObj = buildTX3GObj(track.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), sdType);
								addCaptionTrack = true;
							}
							else
								skipping = true;
						}

						// Skipped entries are still added, with a placeholder type value instead
						// of the real one, so the track keeps its entry in the list.
						if (skipping)
							sdTypeObj.put(JSON.indexOf("", 106 + 94), new AMFDataItem(Base64.lastIndexOf(-88 + 102, "")));
						else
							sdTypeObj.put(JSON.indexOf("", 936 / 201), new AMFDataItem(sdType));

						trackSdTypes.add(sdTypeObj);
						anyAdded = true;
					}

					// Tracks with no sample description types are left out of the list.
					if (anyAdded)
					{
						trackData.put(Base64.lastIndexOf(324 / 48, ""), trackSdTypes);
						tracks.add(trackData);
					}
				}
			}

			/*
			 * Without a caption provider and without a selected data track,
			 * stop the cursor from delivering the text data track
			 */
			if (captionProvider == null && !haveFoundDataStringType && hasDataTrackText(moov, trackIndexData))
			{
				// With no caption provider and no chosen data track, a text data track is turned
				// off in the cursor so its samples are never delivered.
				cursor.setDataAtEnd();
				cursor.dCursor = null;
				cursor.dataTrackAtom = null;
			}

			/*
			 * If no text track of the file was used for the caption language,
			 * add the language of the caption provider as an extra track
			 */
			if (captionProvider != null && !addCaptionTrack)
			{
				// No text track in the file matched the caption language, so the provider's
				// rendition is described as an extra track after the file's own.
				TimedTextLanguageRenditionAMF captionLanguageRendition = captionProvider.getLanguageRenditionAMF(captionLanguage);
				if (captionLanguageRendition != null)
				{
					captionLanguageRendition.setTrackIndex(addCaptionTrackID + 1);
					/* Start building track object */
					AMFDataObj trackData = new AMFDataObj();
					trackData.put(JSON.indexOf("", 773 / 134), new AMFDataItem(captionLanguage));
					// The extra track uses a timescale of 1000 and 1000 times the rendition
					// duration, so a rendition duration of 90 is stored as 90000 ticks.
					trackData.put(JSON.indexOf("", 316 / 102), new AMFDataItem(1000));
					trackData.put(JSON.indexOf("", 59 * 45), new AMFDataItem(1000L * captionLanguageRendition.getDuration()));

					AMFDataArray trackSdTypes = new AMFDataArray();
					AMFDataObj sdTypeObj = new AMFDataObj();
					sdTypeObj.put(JSON.indexOf("", 9 * 37), new AMFDataItem(Base64.lastIndexOf(40 - -22, "")));
					trackSdTypes.add(sdTypeObj);

					trackData.put(JSON.indexOf("", 203 / 38), trackSdTypes);
					tracks.add(trackData);
				}
			}

			// The tracks array is added even when empty.
			meta.put(JSON.indexOf("", 106 - 34), tracks);

			// Audio entries come from the sample table of the chosen audio track.
			if (stblAudio != null)
			{
				meta.put(JSON.indexOf("", 14 - -63), new AMFDataItem(stblAudio.getAudioChannels()));
				meta.put(Base64.lastIndexOf(740 / 148, ""), new AMFDataItem(aTrak.getMdiaAtom().getTimescale()));
				// The rate is bits per second divided by 1024. For example, 1,280,000 bytes over
				// 80 seconds gives 1280000 × 8 / (80 × 1024) = 125.
				if (calculateDatarate)
				{
					long tScaleA = aTrak.getMdiaAtom().getTimescale();
					double durationA = (double) aTrak.getMdiaAtom().getDuration() / tScaleA;
					if (durationA >= 0)
					{
						int ads = (int) Math.round(cursor.audioGetTotalTrackSize() * 8L / (durationA * 1024.0));
						meta.put(JSON.indexOf("", 844 / 244), new AMFDataItem(ads));
					}
				}
			}

			if (stblVideo != null)
			{
				// Video entries use the timescale of the chosen video track.
				long tScaleV = vTrak.getMdiaAtom().getTimescale();

				double framePerSecond = 0;
				// Frames per second is the timescale divided by the value in row 0, column 1 of
				// the time-to-sample table. For example, 90000 / 3000 gives 30; a missing table
				// leaves 0.
				if (stblVideo.getTimeToSample() != null)
					framePerSecond = (double) tScaleV / (long) stblVideo.getTimeToSample().get(0, 1);

				meta.put(Base64.lastIndexOf(-13 - 63, ""), new AMFDataItem(framePerSecond));

				if (calculateDatarate)
				{

					double durationV = (double) vTrak.getMdiaAtom().getDuration() / tScaleV;
					if (durationV >= 0)
					{
						int vds = (int) Math.round(cursor.videoGetTotalTrackSize() * 8L / (durationV * 1024.0));
						meta.put(Base64.lastIndexOf(471 / 121, ""), new AMFDataItem(vds));
					}
				}
			}

			// A fixed numeric entry of 2.0 is written into every metadata block.
			meta.put(JSON.indexOf("", 48 - 3), new AMFDataItem(2.0));

			if (stblVideo != null)
			{
				AVCCData avcc = stblVideo.getAVCCData();
				if (avcc != null)
				{
					meta.put(JSON.indexOf("", 51 * 63), new AMFDataItem(avcc.getLevel()));
					meta.put(JSON.indexOf("", 124 + 5), new AMFDataItem(avcc.getProfile()));
				}
			}

			if (stblAudio != null)
				meta.put(Base64.lastIndexOf(196 / 50, ""), new AMFDataItem((String) stblAudio.getDataTypes().get(0)));

			if (stblVideo != null)
				meta.put(Base64.lastIndexOf(349 / 52, ""), new AMFDataItem((String) stblVideo.getDataTypes().get(0)));

			if (stblVideo != null)
			{
				// switch the video codec id for these sample descriptions
				List types = stblVideo.getDataTypes();
				// Either of two sample description types switches the video codec id to 12; this
				// changes the first byte of every later video packet.
				if (types.contains(Base64.lastIndexOf(825 / 155, "")) || types.contains(JSON.indexOf("", 49 - -29)))
				{
					videoCodec = 12;
				}

				// useDisplaySize decides which pair goes under the first two size keys. Both frame
				// and display sizes are also stored under their own keys below.
				if (useDisplaySize)
				{
					meta.put(JSON.indexOf("", 36 + 105), new AMFDataItem(stblVideo.getDisplayWidth()));
					meta.put(JSON.indexOf("", 3 * 61), new AMFDataItem(stblVideo.getDisplayHeight()));
				}
				else
				{
					meta.put(Base64.lastIndexOf(53 * 43, ""), new AMFDataItem(stblVideo.getFrameWidth()));
					meta.put(Base64.lastIndexOf(968 / 168, ""), new AMFDataItem(stblVideo.getFrameHeight()));
				}

				// The frame and display sizes are always stored under their own keys, whatever
				// useDisplaySize says.
				meta.put(Base64.lastIndexOf(668 / 108, ""), new AMFDataItem(stblVideo.getFrameWidth()));
				meta.put(JSON.indexOf("", 93 + 125), new AMFDataItem(stblVideo.getFrameHeight()));

				meta.put(Base64.lastIndexOf(42 - -12, ""), new AMFDataItem(stblVideo.getDisplayWidth()));
				meta.put(Base64.lastIndexOf(441 / 77, ""), new AMFDataItem(stblVideo.getDisplayHeight()));

				double frameRate = stblVideo.getFrameRate();
				if (frameRate > 0.0)
					meta.put(JSON.indexOf("", 781 / 230), new AMFDataItem(frameRate));
			}

			// Records the file offset just past the 8-byte header of the moov atom.
			meta.put(Base64.lastIndexOf(51 * 3, ""), new AMFDataItem(container.getMoovAtom().getOffset() + 8));

			double audioDuration = 0.0;
			if (aTrak != null)
			{
				long tScaleA = aTrak.getMdiaAtom().getTimescale();
				long durationA = aTrak.getMdiaAtom().getDuration();
				audioDuration = (double) durationA / tScaleA;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.lastIndexOf(-2 - 1, "") + audioDuration + "" + tScaleA + "" + durationA);
			}

			double videoDuration = 0.0;
			if (vTrak != null)
			{
				long tScaleV = vTrak.getMdiaAtom().getTimescale();
				long durationV = vTrak.getMdiaAtom().getDuration();
				videoDuration = (double) durationV / tScaleV;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.indexOf("", 14 - 10) + videoDuration + "" + tScaleV + "" + durationV);
			}

			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(
					Base64.lastIndexOf(5 * 37, "") + Math.max(audioDuration, videoDuration));

			// The longer of the audio and video tracks sets the duration. Audio 120.5 s and video
			// 120.48 s give 120500 ms.
			double maxDuration = Math.max(audioDuration, videoDuration);
			// Caching the duration here lets getDuration answer without parsing the file again.
			duration = Math.round(maxDuration * 1000.0);

			meta.put(JSON.indexOf("", -42 - 31), new AMFDataItem(maxDuration));

			// The list is the name string followed by the mixed array, serialized once.
			// getMetadata returns the list that holds this single buffer.
			AMFDataList onMetaData = new AMFDataList();
			onMetaData.add(new AMFDataItem(Base64.lastIndexOf(-51 - -19, "")));
			onMetaData.add(meta);
			byte[] bytes = onMetaData.serialize();

			// ByteBuffer.wrap shares the serialized array rather than copying it.
			metaData.add(ByteBuffer.wrap(bytes));

			// The audio prefix is settled here, after the metadata, because it depends on the
			// sample description types and the decoder config.
			if (stblAudio != null)
			{
				List types = stblAudio.getDataTypes();

				// The decoder config of sample description 0 is used; a null value means the track
				// has no ES descriptor data.
				byte[] srcData = getAudioCodecConfig(0);

				// Each branch switches to a one-byte prefix and its own codec id. The first type
				// in the first test switches regardless of decoder config; the others switch only
				// when there is none. Otherwise the AAC defaults stay.
				if (types.contains(Base64.lastIndexOf(447 / 115, "")) || (types.contains(JSON.indexOf("", 10 + 46)) && srcData == null))
				{
					audioType = 0x2F; // mp3
					audioExtraSize = 1;
					audioCodec = 2;
				}
				else if (types.contains(JSON.indexOf("", 252 / 77)) && srcData == null)
				{
					audioType = 0xB2; // speex
					audioExtraSize = 1;
					audioCodec = 11;
				}
				else if ((types.contains(Base64.lastIndexOf(-20 + 25, "")) || types.contains(Base64.lastIndexOf(54 - -57, ""))) && srcData == null)
				{
					audioType = 0x1F; // adpcm
					audioExtraSize = 1;
					audioCodec = 1;
				}

			}

		}

	}

	/**
	 * Returns true when any sample description type of the data track contains either of two
	 * names, ignoring case. Returns false when the track or its sample table is missing.
	 */
	private final boolean hasDataTrackString(QTAtommoov m, int trackIndex)
	{
		boolean rc = false;
		QTAtomtrak dataTrak = m.getDataTrack(trackIndex);
		QTAtomstbl stblData = dataTrak == null ? null : dataTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stblData != null)
		{
			for (String type : stblData.getDataTypes())
			{
				if (type.toLowerCase().indexOf(JSON.indexOf("", 80 + 71)) >= 0 || type.toLowerCase().indexOf(JSON.indexOf("", 401 / 90)) >= 0)
				{
					rc = true;
					break;
				}
			}
		}
		return rc;
	}

	/**
	 * Same test as hasDataTrackString, but with a single name; readMetadata uses it to decide
	 * whether to turn the data track off.
	 */
	private final boolean hasDataTrackText(QTAtommoov m, int trackIndex)
	{
		boolean rc = false;
		QTAtomtrak dataTrak = m.getDataTrack(trackIndex);
		QTAtomstbl stblData = dataTrak == null ? null : dataTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stblData != null)
		{
			for (String type : stblData.getDataTypes())
			{
				if (type.toLowerCase().indexOf(JSON.indexOf("", -41 - -49)) >= 0)
				{
					rc = true;
					break;
				}
			}
		}
		return rc;
	}

	/**
	 * Builds the AMF object for a text sample description: the type name, plus nested style, text
	 * box and font objects when TX3G data exists. With null data, only the type entry is returned.
	 */
	private final AMFDataObj buildTX3GObj(QTTX3GData tx3g, String codenameType)
	{

		AMFDataObj codename = new AMFDataObj();
		codename.put(Base64.lastIndexOf(7 - -10, ""), new AMFDataItem(codenameType));
		if (tx3g != null)
		{
			AMFDataObj base3gpp = new AMFDataObj();
			codename.put(JSON.indexOf("", -27 - -48), base3gpp);

			AMFDataObj textBox = new AMFDataObj();
			codename.put(JSON.indexOf("", 29 * 45), textBox);

			codename.put(Base64.lastIndexOf(12 + 24, ""), new AMFDataItem(tx3g.displayFlags));
			codename.put(JSON.indexOf("", 56 + 79), new AMFDataItem(tx3g.justificationHoriz));
			codename.put(JSON.indexOf("", 27 * 9), new AMFDataItem(tx3g.justificationVert));
			codename.put(JSON.indexOf("", 49 - 33), new AMFDataItem(tx3g.backgroundColor));

			// The text box array is read in the order 0, 3, 1, 2, so each value lands under its
			// own key.
			textBox.put(JSON.indexOf("", 119 + 19), new AMFDataItem(tx3g.textBox[0]));
			textBox.put(Base64.lastIndexOf(1 - 28, ""), new AMFDataItem(tx3g.textBox[3]));
			textBox.put(JSON.indexOf("", -28 - -44), new AMFDataItem(tx3g.textBox[1]));
			textBox.put(Base64.lastIndexOf(51 * 3, ""), new AMFDataItem(tx3g.textBox[2]));

			base3gpp.put(JSON.indexOf("", 16 - 34), new AMFDataItem(tx3g.startChar));
			base3gpp.put(Base64.lastIndexOf(29 - -40, ""), new AMFDataItem(tx3g.endChar));
			base3gpp.put(JSON.indexOf("", 9 + 1), new AMFDataItem(tx3g.fontId));
			base3gpp.put(JSON.indexOf("", 29 - -64), new AMFDataItem(tx3g.faceStyleFlags));
			base3gpp.put(JSON.indexOf("", 25 * 39), new AMFDataItem(tx3g.fontSize));
			base3gpp.put(Base64.lastIndexOf(250 / 54, ""), new AMFDataItem(tx3g.textColor));

			// Fonts are keyed by the decimal string of their id, mapped to the font name; the
			// fonts object is added only when there is at least one font.
			if (tx3g.fonts.size() > 0)
			{
				AMFDataObj fonts = new AMFDataObj();
				codename.put(Base64.lastIndexOf(29 * 59, ""), fonts);
				for (Integer fontId : tx3g.fonts.keySet())
				{
					QTTX3GFont font = tx3g.fonts.get(fontId);
					fonts.put(font.fontId + "", new AMFDataItem(font.fontName));
				}
			}

		}
		return codename;
	}

	/**
	 * Returns the cached duration when open has computed it. Otherwise it parses the container
	 * with a short-lived reader and returns the longer track duration in milliseconds without
	 * caching it.
	 */
	public long getDuration()
	{
		// Zero is a valid cached duration; only negative values trigger the separate parse.
		if (duration >= 0)
			return duration;

		double maxDuration = 0.0;
		IRandomAccessReader readerToUse = null;

		try
		{
			// A separate reader keeps this parse from moving the file position of the playback
			// readers.
			readerToUse = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			readerToUse.open();
			QTParseContext context = new QTParseContext();
			context.setClientId(stream.getClientId());
			context.setIndexFilePtr(readerToUse);
			QTMediaContainer container = QTUtils.parseQTMediaContainer(readerToUse, readerToUse.length(), context);
			QTAtomtrak vTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak aTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);

			double audioDuration = 0.0;
			if (aTrak != null)
			{
				long tScaleA = aTrak.getMdiaAtom().getTimescale();
				long durationA = aTrak.getMdiaAtom().getDuration();
				audioDuration = (double) durationA / tScaleA;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.indexOf("", 19 + 66) + audioDuration + "" + tScaleA + "" + durationA);
			}

			double videoDuration = 0.0;
			if (vTrak != null)
			{
				long tScaleV = vTrak.getMdiaAtom().getTimescale();
				long durationV = vTrak.getMdiaAtom().getDuration();
				videoDuration = (double) durationV / tScaleV;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.indexOf("", -47 - -53) + videoDuration + "" + tScaleV + "" + durationV);
			}

			// Any exception during the parse, including a missing container, leaves maxDuration at
			// 0, so the method returns 0.
			maxDuration = Math.max(audioDuration, videoDuration);

		}
		catch (Exception e)
		{

		}

		if (readerToUse != null)
		{
			try
			{
				readerToUse.close();
			}
			catch (Exception e)
			{
			}
		}

		// Rounded to whole milliseconds: 12.3456 seconds becomes 12346.
		return Math.round(maxDuration * 1000.0);
	}

	/**
	 * Captures the cursor's audio, video and data sample numbers as an opaque position. A closed
	 * reader returns a default position.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{

		if (container == null)
			return new H264StreamPosition();

		// A data stream at its end is recorded as -1, so restoring the position marks data at end
		// again.
		return new H264StreamPosition(this.cursor.getAudioSample(), this.cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : this.cursor.getDataSample());

	}

	/**
	 * Restores a position taken by getStreamPosition. Negative audio or video samples leave that
	 * track where it is, while a negative data sample marks data at end.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		if (container == null)
			return;

		// The cast requires a position produced by this reader type.
		H264StreamPosition ppos = (H264StreamPosition) pos;
		long audioSample = ppos.getAudioSample();
		long videoSample = ppos.getVideoSample();
		long dataSample = ppos.getDataSample();

		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();

	}

	/**
	 * Reports the size of the sample reader, or 0 after the reader has been released.
	 */
	public long getLength()
	{
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return videoFileStream.getPath();
	}

	/**
	 * Moves all three tracks back to sample 0. It does nothing while closed.
	 */
	public void rewind()
	{

		if (container == null)
			return;

		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	/**
	 * Negative target times are clamped to 0 before the search.
	 */
	public PlaylistSeekResult seek(long absTimecode, int frameTypeSeekMask)
	{

		if (absTimecode <= 0)
			absTimecode = 0;

		PlaylistSeekResult rc = internalSeek(absTimecode, frameTypeSeekMask);

		return rc;

	}

	/**
	 * Maps a time in milliseconds to sample numbers on each track. With a key-frame mask it also
	 * builds a start position aligned to the chosen video key frame. The cursor itself is moved
	 * only through the at-end resets; callers apply the returned positions.
	 */
	protected PlaylistSeekResult internalSeek(long absTimecode, int frameTypeSeekMask)
	{

		PlaylistSeekResult rc = new PlaylistSeekResult(absTimecode);

		if (container == null)
			return rc;

		long aSampleSeek = -1;
		long vKeySampleSeek = -1;
		long vSampleSeek = -1;
		long dSampleSeek = -1;

		// Each track maps the time to its own timecode units before finding the sample that covers
		// it.
		if (cursor.containsAudio())
		{
			long aTimecode = cursor.audioTimeMillisToTimecode(absTimecode);
			aSampleSeek = cursor.audioTimecodeToSample(aTimecode);
		}

		// The data sample is moved forward until its time reaches the target, at most 10 steps,
		// and becomes -1 if the next sample is invalid. Target 10000 with samples at 9800 and
		// 10200 ends on the 10200 sample.
		if (cursor.containsData())
		{
			long dTimecode = cursor.dataTimeMillisToTimecode(absTimecode);
			dSampleSeek = cursor.dataTimecodeToSample(dTimecode);
			if (dSampleSeek >= 0)
			{
				// The step limit keeps the forward search short when many data samples fall before
				// the target.
				for (int i = 0; i < 10; i++)
				{
					long dsCurrTimecode = cursor.dataSampleToTimecode(dSampleSeek);
					long dsCurrTimeMillis = cursor.dataTimecodeToTimeMillis(dsCurrTimecode);
					if (dsCurrTimeMillis >= absTimecode)
						break;

					// Running out of data samples before reaching the target means no data sample
					// is used for this seek.
					if (!cursor.getDataSampleValid(dSampleSeek + 1))
					{
						dSampleSeek = -1;
						break;
					}
					else
						dSampleSeek++;

				}

			}
		}

		// Video is resolved to the covering sample, and masks 1 to 3 also search for a key sample;
		// other mask values leave the key search undone.
		if (cursor.containsVideo())
		{
			long vTimecode = cursor.videoTimeMillisToTimecode(absTimecode);
			vSampleSeek = cursor.videoTimecodeToSample(vTimecode);
			// The mask value is passed through unchanged to videoFindKeySample.
			switch (frameTypeSeekMask)
			{
				case 1:
					vKeySampleSeek = cursor.videoFindKeySample(vSampleSeek, 1);
					break;
				case 2:
					vKeySampleSeek = cursor.videoFindKeySample(vSampleSeek, 2);
					break;
				case 3:
					vKeySampleSeek = cursor.videoFindKeySample(vSampleSeek, 3);
					break;
				default:
					break;
			}

		}

		// A key frame was found, so audio and data are realigned to the key frame's time rather
		// than to the requested time.
		if (vKeySampleSeek >= 0)
		{

			// The key sample's timecode is converted to milliseconds and then into audio and data
			// timecode units.
			long vTimecode = cursor.videoSampleToTimecode(vKeySampleSeek);
			long vTimecodeMsec = cursor.videoTimecodeToTimeMillis(vTimecode);
			long aTimecodeToUseAfter = cursor.audioTimeMillisToTimecode(vTimecodeMsec);
			long aSampleToUseAfter = cursor.audioTimecodeToSample(aTimecodeToUseAfter);
			long dTimecodeToUseAfter = cursor.dataTimeMillisToTimecode(vTimecodeMsec);
			long dSampleToUseAfter = cursor.dataTimecodeToSample(dTimecodeToUseAfter);

			// check last data
			if (dSampleToUseAfter >= 0)
			{
				// Same forward search as for the requested time, but measured against the key
				// frame's time.
				for (int i = 0; i < 10; i++)
				{
					long dsCurrTimecode = cursor.dataSampleToTimecode(dSampleToUseAfter);
					long dsCurrTimeMillis = cursor.dataTimecodeToTimeMillis(dsCurrTimecode);
					if (dsCurrTimeMillis >= vTimecodeMsec)
						break;

					if (!cursor.getDataSampleValid(dSampleToUseAfter + 1))
					{
						dSampleToUseAfter = -1;
						break;
					}
					else
						dSampleToUseAfter++;

				}

			}

			// The audio sample is moved forward by at most one sample, so audio starts at or after
			// the key frame when a next sample exists.
			long aTimecodeFix = cursor.audioSampleToTimecode(aSampleToUseAfter);

			// Only one step is taken, so audio can still begin slightly before the key frame if
			// samples are shorter than the gap.
			if (cursor.audioTimecodeToTimeMillis(aTimecodeFix) < vTimecodeMsec && cursor.getAudioSampleValid(aSampleToUseAfter + 1))
			{
				aSampleToUseAfter++;
				aTimecodeFix = cursor.audioSampleToTimecode(aSampleToUseAfter);
			}

			// This position starts video at the key frame, with audio and data aligned to it.
			rc.setVideoStreamPos(new H264StreamPosition(aSampleToUseAfter, vKeySampleSeek, dSampleToUseAfter));

			// With audio present, the reported time is the earlier of the aligned audio time and
			// the key frame time.
			if (aSampleSeek >= 0) // audio is present
				rc.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(aTimecodeFix), vTimecodeMsec));
			else
				rc.setResultVideoTimecode(vTimecodeMsec);

			// Clears the video end flag so playback can resume from the key frame after having
			// reached the end.
			cursor.resetVideoAtEnd();

		}
		else
			rc.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));

		// Stays 0 when no track yields a sample.
		long resultTimecode = 0;

		// With both tracks present, the reported time follows onSeekUseVideoTimecode; both end
		// flags are cleared so either track can play again.
		if (aSampleSeek >= 0 && vSampleSeek >= 0)
		{

			long aTimecode = cursor.audioSampleToTimecode(aSampleSeek);

			// convert to ms
			long aTimecodeFixMillis = cursor.audioTimecodeToTimeMillis(aTimecode);

			long vTimecode = cursor.videoSampleToTimecode(vSampleSeek);

			// convert video timecode to milliseconds.
			long vSampleSeekTimecodeFixMillis = cursor.videoTimecodeToTimeMillis(vTimecode);

			// Video sample time 5040 and audio 5015 report 5040 here, or 5015 when the setting is
			// off.
			if (onSeekUseVideoTimecode)
				resultTimecode = vSampleSeekTimecodeFixMillis;
			else
				resultTimecode = Math.min(aTimecodeFixMillis, vSampleSeekTimecodeFixMillis);

			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();

		}
		else if (vSampleSeek >= 0)
		{
			long vTimecode = cursor.videoSampleToTimecode(vSampleSeek);
			resultTimecode = cursor.videoTimecodeToTimeMillis(vTimecode);
			cursor.resetVideoAtEnd();
		}
		else if (aSampleSeek >= 0)
		{
			long aTimecode = cursor.audioSampleToTimecode(aSampleSeek);
			resultTimecode = cursor.audioTimecodeToTimeMillis(aTimecode);
			cursor.resetAudioAtEnd();
		}

		// The data end flag is cleared only when a data sample was found.
		if (dSampleSeek >= 0)
			cursor.resetDataAtEnd();

		// The sample-accurate position and result time are stored together with fixed values 8 and
		// 1.
		rc.setResults(new H264StreamPosition(aSampleSeek, vSampleSeek, dSampleSeek), resultTimecode, 8, 1);
		rc.setResultTimecode(resultTimecode);
		rc.setSearchTimecode(absTimecode);

		return rc;
	}

	/**
	 * Grows the scratch buffer to at least size bytes and never shrinks it; the old contents are
	 * dropped on growth.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean buildScratch = false;

		if (chunkWorkBuffer == null)
			buildScratch = true;
		else if (chunkWorkBuffer.length < size)
			buildScratch = true;

		if (buildScratch)
		{
			chunkWorkBuffer = new byte[size];
		}

	}

	/**
	 * Arms the flags for a new playback run; the enhanced-seek flag is consumed by the next call
	 * to writeGeneratedKeyFrame.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * True when the stream has a client and that client's testFlashVersion returns a non-negative
	 * result; a stream without a client is not capable.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			// An empty version array is what is compared against.
			int[] baseVersion = new int[] {};
			int rc = client.testFlashVersion(baseVersion);
			if (rc >= 0)
				return true;
		}

		return false;
	}

	/**
	 * Prefers the sample descriptor stored with the read-ahead packet and falls back to the
	 * cursor. The lookup may wait for a pending read and may start the next prefetch.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int frameType)
	{
		long desc = 0;
		// The lookup is keyed by packet type and sample number, so the same packet is found again
		// later by directOutput.
		H264ReadAheadPacket p = getReadAheadPacket(frameType, sample);
		if (p != null)
			desc = p.getSampleDesc();
		else
			desc = cursor.getSampleDesc();
		return desc;
	}

	/**
	 * Writes the video samples from the cursor and skips other types, stopping after the first
	 * frame unless the seek type asks for playback up to the seek target. It can wrap the first
	 * key frame in enhanced-seek start and end commands. Returns the bytes written.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, PlaylistCursor cursorState, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counts,
			FastPlaySettings settings, boolean lastPacketInSequence)
	{

		if (container == null)
			return 0;

		int totalSize = 0;
		int videoKeyFrameCount = 0;

		// The flag is read once and cleared, so only the first call after startPlayback can send
		// enhanced-seek commands.
		boolean firstKeyFrameNeedsSeek = doSendEnhanceSeek;
		doSendEnhanceSeek = false;

		// The target is the video sample of the seek start position, or -1 when no seek position
		// is stored.
		long seekTarget = cursorState.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition) cursorState.getSeekStartStreamPos()).getVideoSample();

		int seekType = cursorState.getSeekTarget();
		// The forced video time is consumed here and reset to -1 so later writers do not reuse it.
		long forceTimecode = cursorState.getForceVideoTC();
		cursorState.setForceVideoTC(-1);

		boolean sendSeekFrame = writeControl.isWriteGeneratedKeyFrameSendSeekFrame();
		boolean isEnhancedSeekCapable = isEnhancedSeekCapable(stream);
		// Chunk size from the write control sets both the scratch buffer size and the payload
		// chunk size.
		int bufferSize = cursorState.getWriteControl().getChunkSize();
		checkWorkBuffer(bufferSize);

		// Sets the sample reader to forward direction before reading.
		this.videoFileStream.setDirecton(1);

		boolean firstVideoKeyFrame = true;
		boolean sendedEndEnhancedSeekCmd = false;

		// The lock is taken per sample, so other threads can run between samples.
		while (true)
		{
			synchronized (lock)
			{
				if (cursorState.isBreakLoop())
					break;

				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				long chunkTimecode = this.cursor.getTimeMillis();

				// The slots are refilled for every sample because directOutput and the
				// codec-config sends read them.
				this.chunkHeaderValues[2] = (int) chunkTimecode;
				this.chunkHeaderValues[0] = this.cursor.getCurrentType();
				this.chunkHeaderValues[3] = getFirstByte(this.cursor);

				long sample = this.cursor.getSample();

				// This lookup may wait for read-ahead I/O before the type is checked.
				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				switch (chunkHeaderValues[0])
				{
					// Only video is written; audio and data samples advance the cursor without
					// output.
					case 9:
					{
						if (!stream.isReceiveVideo())
							break;

						// The first frame after a reset carries the forced time plus the start
						// offset as an absolute timecode; later frames use a delta of 0.
						boolean resetTC = cursorState.isSendAbsVideoTC();
						if (resetTC)
						{
							this.chunkHeaderValues[2] = (int) (forceTimecode + cursorState.getStartTCOffset());
							cursorState.setSendAbsVideoTC(false);
						}
						else
							this.chunkHeaderValues[2] = 0;

						// The last video time is set to the forced time, not the sample time, so
						// later writes measure deltas from it.
						cursorState.setLastVideoTC(forceTimecode);
						cursorState.incVideoPacketCount();

						// The last packet of a sequence is always sent with timecode 0.
						if (lastPacketInSequence)
							this.chunkHeaderValues[2] = 0;

						// Only the first key frame of this call can get the enhanced-seek start
						// command.
						if (firstVideoKeyFrame)
						{
							if (isEnhancedSeekCapable && firstKeyFrameNeedsSeek)
							{
								totalSize += writeEnhancedCmd(0x50 | videoCodec, 0, this.chunkHeaderValues[2], resetTC, stream, outputStream, videoHeader, counts, bufferSize);
							}
							firstVideoKeyFrame = false;
						}

						// Codec config is resent only when the sample descriptor changes and the
						// config bytes differ from those last sent. A sent config carries the
						// timecode, so the frame follows with delta 0.
						if (sampleDesc != cursorState.getVideoSampleDesc())
						{
							byte[] sourceData = getVideoCodecConfig(sampleDesc);
							if (!cursorState.compareAndSetVideoCodecConfig(sourceData)
									&& sendVideoTrakData(this.chunkHeaderValues[2], resetTC, stream, outputStream, videoHeader, cursorState, writeControl, results, counts, lastPacketInSequence, sourceData) > 0)
							{
								resetTC = false;
								this.chunkHeaderValues[2] = 0;
							}
							cursorState.setVideoSampleDesc(sampleDesc);
						}

						// The offset shifts the composition time in the prefix by the gap between
						// the sample time and the forced time: 5040 and 5000 add 40 ms.
						int outputSize = directOutput(this.chunkHeaderValues, sample, resetTC, stream.getSrc(), outputStream, videoHeader, chunkWorkBuffer, bufferSize, this.cursor, false,
								chunkTimecode - forceTimecode);

						totalSize += outputSize;

						results.incVideoPackets();
						results.setLastTC(forceTimecode);

						counts[2] += outputSize;
						counts[3] += 1;

						// The count lets the loop end after one frame in the non-seek case.
						videoKeyFrameCount++;

						break;
					}
					default:
						break;
				}

				// The cursor advances even for samples that were not written.
				this.cursor.moveNextSample();

				// 4: play through to the seek target
				if (seekType != 4)
				{
					// Outside seek type 4, the loop ends after the first written video frame;
					// otherwise it keeps going.
					if (videoKeyFrameCount > 0)
						break;
				}
				else
				{
					// In seek type 4, the next video sample number is compared with the seek
					// target to decide when to stop.
					long videoSample = this.cursor.getVideoSample();

					if (sendSeekFrame)
					{
						// The end command is sent once, when the cursor reaches the target sample
						// after the first frame, and only if the start command was sent.
						if (videoSample == seekTarget && !firstVideoKeyFrame && (isEnhancedSeekCapable && firstKeyFrameNeedsSeek) && !sendedEndEnhancedSeekCmd)
						{
							totalSize += writeEnhancedCmd(0x50 | videoCodec, 1, 0, false, stream, outputStream, videoHeader, counts, bufferSize);
							sendedEndEnhancedSeekCmd = true;
						}

						// With seek frames on, the loop runs one sample past the target so the
						// target frame itself is written.
						if (videoSample > seekTarget)
							break;
					}
					else if (videoSample >= seekTarget)
						break;
				}
			}
		}

		// Closes the enhanced-seek bracket if the start command went out but the loop ended before
		// the target was reached.
		if (!firstVideoKeyFrame && isEnhancedSeekCapable && (firstKeyFrameNeedsSeek && !sendedEndEnhancedSeekCmd))
		{
			totalSize += writeEnhancedCmd(0x50 | videoCodec, 1, 0, false, stream, outputStream, videoHeader, counts, bufferSize);
		}

		results.setTotalSize(totalSize);

		return totalSize;
	}

	/**
	 * Builds the first payload byte from the cursor's current sample. Video is 0x10 for a key
	 * frame or 0x20 otherwise, ORed with the codec: codec 7 gives 0x17 or 0x27. Audio uses
	 * audioType; data and unknown types give 0.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{

		byte firstByte = 0;
		switch (cursor.getCurrentType())
		{
			case 8:
				firstByte = (byte) this.audioType;
				break;
			case 9:
				// isKeyFrame is read from the cursor's current sample, so the cursor must still be
				// on the sample being written.
				int videoType = cursor.isKeyFrame() ? 0x10 : 0x20;
				firstByte = (byte) (videoType | videoCodec);
				break;
			case 15:
			case 18:
				firstByte = 0;
				break;
			default:
				break;
		}
		return firstByte;
	}

	/**
	 * Sends a two-byte video packet made of firstByte and videoType. It writes nothing and returns
	 * 0 when the stream has no client; a write failure is logged and counts only what was written.
	 */
	protected int writeEnhancedCmd(int firstByte, int videoType, int timecode, boolean sendAbsTimecode, IMediaStream stream, OutputStream outputStream, AMFObj videoHeader, long[] counts, int bufferSize)
	{

		int outputSize = 0;
		IClient client = stream.getClient();
		if (client != null)
		{
			try
			{
				int dataType = 9;
				int headerSize = 2;

				int[] headerValues = new int[5];

				headerValues[1] = 0;
				headerValues[2] = timecode;
				headerValues[0] = dataType;

				byte[] bufferData = new byte[2];
				bufferData[0] = (byte) firstByte;
				// Only the low 8 bits of videoType are sent.
				bufferData[1] = (byte) (0x00FF & videoType);

				headerValues[1] = headerSize;

				// The packet goes out with the given timecode and absolute flag, using the shared
				// scratch buffer for header bytes.
				int boutSize = directOutputBuf(headerValues, sendAbsTimecode, stream.getSrc(), outputStream, videoHeader, this.chunkWorkBuffer, bufferSize, bufferData);

				outputSize += boutSize;

				counts[2] += boutSize;
				counts[3] += 1;

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.indexOf("", 424 / 62) + getContextStr() + Base64.lastIndexOf(-10 - -39, ""), e);
			}

		}

		return outputSize;
	}

	/**
	 * Writes an empty video packet made only of the five-byte prefix, with packet type 2. Other
	 * frame types write nothing and return 0.
	 */
	public int sendZeroLengthPacket(int frameType, int timecode, boolean sendAbsTimecode, IMediaStream stream, OutputStream outputStream, AMFObj videoHeader, PlaylistCursor cursorState, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results,
			long[] counts, boolean lastPacketInSequence)
	{
		int dataTrakSize = 0;
		switch (frameType)
		{
			case 9:
				int bufferSize = cursorState.getWriteControl().getChunkSize();
				checkWorkBuffer(bufferSize);
				int dataType = 9;
				int headerSize = 5;

				int[] headerValues = new int[5];

				headerValues[1] = 0;
				headerValues[2] = timecode;
				headerValues[0] = dataType;

				// The prefix marks a key frame with the current codec id and a zero composition
				// time.
				byte[] bufferData = new byte[5];
				bufferData[0] = (byte) (0x10 | videoCodec);
				bufferData[1] = 2; // packet type
				bufferData[2] = 0; // cts
				bufferData[3] = 0; // cts
				bufferData[4] = 0; // cts

				headerValues[1] = headerSize;

				int boutSize = directOutputBuf(headerValues, sendAbsTimecode, stream.getSrc(), outputStream, videoHeader, this.chunkWorkBuffer, bufferSize, bufferData);

				dataTrakSize += boutSize;

				counts[2] += boutSize;
				counts[3] += 1;

				break;
			default:
				break;
		}
		return dataTrakSize;
	}

	/**
	 * Returns the codec-specific bytes for a video sample description. Any missing level from moov
	 * down to the sample table gives null. Requires a parsed container.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] sourceData = null;
		IQTCodecData codecData = null;
		QTAtommoov moov = this.container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak vTrak = moov.getVideoTrack(trackIndexVideo);
			if (vTrak != null)
			{
				QTAtommdia mdia = vTrak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							// The sample descriptor is narrowed to int to index the sample
							// descriptions.
							codecData = stbl.getCodecSpecificData((int) sampleDesc);
							if (codecData != null)
								sourceData = codecData.getCodecSpecificBytes();
						}
					}
				}
			}

		}

		return sourceData;
	}

	/**
	 * Sends the video decoder config as a packet with a key-frame prefix, packet type 0 and zero
	 * composition time, followed by the config bytes. A 40-byte config gives a 45-byte payload. It
	 * returns 0 when there is no config.
	 */
	public int sendVideoTrakData(int ts, boolean sendAbsTimecode, IMediaStream stream, OutputStream outputStream, AMFObj videoHeader, PlaylistCursor cursorState, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counts,
			boolean lastPacketInSequence, byte[] sourceData)
	{

		int outputSize = 0;
		int bufferSize = cursorState.getWriteControl().getChunkSize();
		checkWorkBuffer(bufferSize);

		int bytesPerSample = 5;
		// The array is sized for the prefix even when there is no config, but nothing is sent in
		// that case.
		byte[] bufferData = new byte[(sourceData == null ? 0 : sourceData.length) + bytesPerSample];

		int[] headerValues = new int[5];

		headerValues[1] = 0;
		headerValues[2] = ts;
		headerValues[0] = 9;

		if (sourceData != null)
		{
			bufferData[0] = (byte) (0x10 | videoCodec);
			bufferData[1] = 0; // packet type
			bufferData[2] = 0; // cts
			bufferData[3] = 0; // cts
			bufferData[4] = 0; // cts

			// memory copy of source data into the new buffer
			System.arraycopy(sourceData, 0, bufferData, bytesPerSample, sourceData.length);

			headerValues[1] = sourceData.length + bytesPerSample;
			// The config is always sent with timecode 0 as a relative header, whatever ts and
			// sendAbsTimecode were passed.
			headerValues[2] = 0;
			boolean absTC = false;

			int d = directOutputBuf(headerValues, absTC, stream.getSrc(), outputStream, videoHeader, this.chunkWorkBuffer, bufferSize, bufferData);

			outputSize += d;

			counts[2] += d;
			counts[3] += 1;
		}

		return outputSize;
	}

	/**
	 * Returns the decoder config bytes from the ES descriptor of the given audio sample
	 * description, or null when any level of the track chain is missing. Requires a parsed
	 * container.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] srcData = null;
		QTAtomtrak mp4aTrak = null;

		QTAtommoov moov = this.container.getMoovAtom();

		if (moov != null)
		{
			mp4aTrak = moov.getAudioTrack(trackIndexAudio);
			if (mp4aTrak != null)
			{
				QTAtommdia mdia = mp4aTrak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							ESDSData esdsObj = stbl.getESDSData((int) sampleDesc);
							if (esdsObj != null)
								srcData = esdsObj.specData;
						}
					}
				}
			}
		}

		return srcData;
	}

	/**
	 * Sends the audio decoder config as a packet with the 0xAF header byte and a zero second byte,
	 * honouring the absolute-timecode flag. A 2-byte config gives a 4-byte payload. It returns 0
	 * when there is no config.
	 */
	public int sendAudioTrakData(int ts, boolean sendAbsTimecode, IMediaStream stream, OutputStream outputStream, AMFObj audioHeader, PlaylistCursor cursorState, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counts,
			boolean lastPacketInSequence, byte[] sourceData)
	{
		int dataTrakSize = 0;
		if (sourceData != null)
		{

			int bufferSize = cursorState.getWriteControl().getChunkSize();
			checkWorkBuffer(bufferSize);

			int[] headerValues = new int[5];

			headerValues[1] = 0;
			headerValues[2] = ts;
			headerValues[0] = 8;

			int bytesPerSample = 2;
			byte[] bufferData = new byte[sourceData.length + bytesPerSample];

			// The header byte is fixed here instead of taken from audioType, so this packet always
			// uses the AAC prefix form.
			bufferData[0] = (byte) 0xAF; // AAC, 44 kHz, 16 bit, stereo
			bufferData[1] = 0;

			System.arraycopy(sourceData, 0, bufferData, bytesPerSample, sourceData.length);

			headerValues[1] = sourceData.length + bytesPerSample;

			int d = directOutputBuf(headerValues, sendAbsTimecode, stream.getSrc(), outputStream, audioHeader, this.chunkWorkBuffer, bufferSize, bufferData);

			dataTrakSize += d;
			counts[0] += d;
			counts[1] += 1;
		}
		return dataTrakSize;
	}

	/**
	 * Chooses the write path. Settings with a negative direction, or no settings at all, use the
	 * normal forward writer; other settings go to fast play.
	 */
	public int writePackets(IMediaStream stream, OutputStream outputStream, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, PlaylistCursor cursorState, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counts,
			FastPlaySettings settings, boolean lastPacketInSequence)
	{

		if (container == null)
			return 0;

		if (settings != null)
		{
			if (settings.getDirection() < 0)
				return writePackets(stream, outputStream, audioHeader, videoHeader, dataHeader, cursorState, writeControl, results, counts, lastPacketInSequence);
			else
				return writePacketsFastPlay(stream, outputStream, audioHeader, videoHeader, dataHeader, cursorState, writeControl, results, counts, settings, lastPacketInSequence);
		}
		else
			return writePackets(stream, outputStream, audioHeader, videoHeader, dataHeader, cursorState, writeControl, results, counts, lastPacketInSequence);

	}

	static long defaultSample = -1;

	/**
	 * Writes interleaved audio, video and data samples as framed packets until the write control's
	 * maximum time is reached. With no maximum, it stops after a video packet or after more than
	 * 20 packets. Timecodes are absolute after a reset flag and otherwise deltas from the last
	 * time of the same type.
	 */
	public int writePackets(IMediaStream stream, OutputStream outputStream, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, PlaylistCursor cursorState, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counts,
			boolean lastPacketInSequence)
	{

		int totalSize = 0;
		int packetCount = 0;
		boolean didSendVideo = false;

		// A maximum of 0 means there is no time limit, and the packet-count rule applies instead.
		long maxTC = writeControl.getMaxTC();

		// Sets the sample reader to forward direction before reading.
		this.videoFileStream.setDirecton(1);

		// Write work buffer create new on if needed
		int bufferSize = cursorState.getWriteControl().getChunkSize();
		// The scratch buffer must hold at least one chunk, since directOutput writes header and
		// prefix bytes into it.
		checkWorkBuffer(bufferSize);

		while (true)
		{
			synchronized (lock)
			{
				if (cursorState.isBreakLoop())
					break;
				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				// The three slots are refilled from the cursor for every sample before any output.
				this.chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				this.chunkHeaderValues[0] = this.cursor.getCurrentType();
				this.chunkHeaderValues[3] = getFirstByte(this.cursor);

				long sample = this.cursor.getSample();

				long sampleDesc = getSampleDesc(this.cursor, sample, this.chunkHeaderValues[0]);

				int outputSize = 0;

				// Masking treats the int timecode as unsigned, so times past 2^31 ms still compare
				// correctly against maxTC.
				long chunkTimeCodeLong = chunkHeaderValues[2] & 0xFFFFFFFFL;

				// A sample at or past the limit is left unread for the next call, because the
				// cursor is not advanced.
				if (maxTC > 0 && chunkTimeCodeLong >= maxTC)
					break;

				switch (this.chunkHeaderValues[0]) // type
				{

					// Audio skipped by the stream or the write control still moves the cursor and
					// updates the last timecode in results.
					case 8:
					{
						// skip audio, if wanted
						if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())
							break;

						// A reset sends the sample time plus the start offset as an absolute time.
						// Otherwise the delta from the last audio time is sent: last 4000 and
						// current 4023 give 23.
						boolean resetATC = cursorState.isSendAbsAudioTC();

						if (resetATC)
						{
							this.chunkHeaderValues[2] = (int) (this.chunkHeaderValues[2] + cursorState.getStartTCOffset());
							// A negative absolute time drops the sample but keeps the reset flag,
							// so the next audio sample tries again.
							if (this.chunkHeaderValues[2] < 0)
								break;
							cursorState.setSendAbsAudioTC(false);
						}
						else
							this.chunkHeaderValues[2] = (int) (chunkTimeCodeLong - cursorState.getLastAudioTC() & 0xFFFFFFFFL);

						// A negative delta means this sample is earlier than the last one sent,
						// and it is dropped.
						if (this.chunkHeaderValues[2] >= 0)
						{
							if (lastPacketInSequence)
								this.chunkHeaderValues[2] = 0;

							// Codec config goes out only when the descriptor changes and the bytes
							// differ. A sent config carries the timecode, so the frame follows as
							// a relative zero delta.
							if (sampleDesc != cursorState.getAudioSampleDesc())
							{
								byte[] sourceData = getAudioCodecConfig(sampleDesc);
								if (!cursorState.compareAndSetAudioCodecConfig(sourceData)
										&& sendAudioTrakData(this.chunkHeaderValues[2], resetATC, stream, outputStream, audioHeader, cursorState, writeControl, results, counts, lastPacketInSequence, sourceData) > 0)
								{
									resetATC = false;
									this.chunkHeaderValues[2] = 0;
								}
								cursorState.setAudioSampleDesc(sampleDesc);
							}

							// push the last time code up
							cursorState.setLastAudioTC(chunkTimeCodeLong);
							// Counters in the playlist cursor are updated before the write,
							// whatever number of bytes the write produces.
							cursorState.incAudioPacketCount();

							// The payload comes from the read-ahead packet for this sample;
							// without one, only the prefix bytes are sent.
							outputSize = directOutput(this.chunkHeaderValues, sample, resetATC, stream.getSrc(), outputStream, audioHeader, chunkWorkBuffer, bufferSize, this.cursor, false);

							totalSize += outputSize;
							results.incAudioPackets();
							counts[0] += outputSize;
							counts[1] += 1;
						}

						break;
					}
					case 9:
					{
						// Video is dropped when the stream does not receive it, unless the codec
						// is 7 or 12; those keep flowing as header-only packets further down.
						if (!stream.isReceiveVideo() && (videoCodec != 7 && videoCodec != 12))
							break;

						// Until the first key frame, non-key frames are dropped so decoding starts
						// on a key frame.
						if (cursorState.isWaitForKeyFrame())
						{
							// The frame type is decoded from the first payload byte built by
							// getFirstByte.
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;
							cursorState.setWaitForKeyFrame(false);
						}

						// On reset, a forced video time replaces the sample time and becomes the
						// base for later deltas.
						boolean resetBTC = cursorState.isSendAbsVideoTC();

						if (resetBTC)
						{
							// A forced time below 0 means none is set, so the sample time plus
							// offset is used instead.
							long forceTimecode = cursorState.getForceVideoTC();
							if (forceTimecode >= 0)
							{
								this.chunkHeaderValues[2] = (int) (forceTimecode + cursorState.getStartTCOffset());
								chunkTimeCodeLong = forceTimecode;
							}
							else
							{
								this.chunkHeaderValues[2] = (int) (this.chunkHeaderValues[2] + cursorState.getStartTCOffset());
							}

							// A negative absolute time drops the frame and keeps the reset
							// pending.
							if (this.chunkHeaderValues[2] < 0)
								break;
							cursorState.setForceVideoTC(-1);
							cursorState.setSendAbsVideoTC(false);

						}
						else
							this.chunkHeaderValues[2] = (int) (chunkTimeCodeLong - cursorState.getLastVideoTC() & 0xFFFFFFFFL);

						// Frames the write control rejects are still stepped over. They are
						// counted in counts 6 and 7 using the size left in slot 1 by the previous
						// write.
						boolean allowedVideoFilter = writeControl.testVideoFrame(chunkHeaderValues[3]);

						// Counts layout used here: 0/1 audio bytes and packets, 2/3 video, 4/5
						// data, 6/7 filtered video.
						if (this.chunkHeaderValues[2] >= 0 && allowedVideoFilter)
						{
							if (lastPacketInSequence)
								this.chunkHeaderValues[2] = 0;

							// A new sample descriptor means the decoder config may have changed,
							// so its bytes are compared with those last sent.
							if (sampleDesc != cursorState.getVideoSampleDesc())
							{
								byte[] sourceData = getVideoCodecConfig(sampleDesc);
								if (!cursorState.compareAndSetVideoCodecConfig(sourceData))
								{

									int dataTrakSize = sendVideoTrakData(this.chunkHeaderValues[2], resetBTC, stream, outputStream, videoHeader, cursorState, writeControl, results, counts, lastPacketInSequence, sourceData);

									if (dataTrakSize > 0)
									{
										resetBTC = false;
										this.chunkHeaderValues[2] = 0;
									}

									totalSize += dataTrakSize;
								}

								cursorState.setVideoSampleDesc(sampleDesc);

							}

							cursorState.setLastVideoTC(chunkTimeCodeLong);
							cursorState.incVideoPacketCount();

							// not receiving video: send the tag header without payload
							boolean sendHeaderOnly = !stream.isReceiveVideo() && (videoCodec == 7 || videoCodec == 12);
							// When the stream does not receive video, codec 7 and 12 frames go out
							// with their payload left out, keeping the video timeline moving.
							outputSize = directOutput(this.chunkHeaderValues, sample, resetBTC, stream.getSrc(), outputStream, videoHeader, chunkWorkBuffer, bufferSize, this.cursor, sendHeaderOnly);

							totalSize += outputSize;

							results.incVideoPackets();

							// after the last video sample send an extra empty video packet
							if (videoSampleCount > 0 && sample == (videoSampleCount - 1))
							{
								// After the final video sample, an extra header-only video packet
								// follows with the same header values; with 300 samples it comes
								// after sample 299.
								totalSize += directOutput(this.chunkHeaderValues, sample, resetBTC, stream.getSrc(), outputStream, videoHeader, chunkWorkBuffer, bufferSize, this.cursor, true);
								results.incVideoPackets();
							}

							didSendVideo = true;

							counts[2] += outputSize;
							counts[3] += 1;

							break;
						}

						// Only frames that failed the filter are counted here; negative-delta
						// frames reach this point without being counted.
						if (!allowedVideoFilter)
						{
							counts[6] += this.chunkHeaderValues[1];
							counts[7] += 1;
						}

						break;
					}
					case 15:
					case 18:
					{
						// The sample already merged into the metadata is not sent a second time.
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;

						// Data uses its own reset flag and last-time field, independent of audio
						// and video.
						boolean resetBTC = cursorState.isSendAbsBroadcastTC();

						if (resetBTC)
						{
							this.chunkHeaderValues[2] = (int) (this.chunkHeaderValues[2] + cursorState.getStartTCOffset());
							if (this.chunkHeaderValues[2] < 0)
								break;
							cursorState.setSendAbsBroadcastTC(false);
						}
						else
							this.chunkHeaderValues[2] = (int) (chunkTimeCodeLong - cursorState.getLastBroadcastTC() & 0xFFFFFFFFL);

						// The last data time is updated before the lastPacketInSequence override,
						// so later deltas are measured from the real sample time.
						cursorState.setLastBroadcastTC(chunkTimeCodeLong);
						cursorState.incDataPacketCount();

						if (lastPacketInSequence)
							this.chunkHeaderValues[2] = 0;

						// Data samples use the data header object, so they get their own channel
						// state.
						outputSize = directOutput(this.chunkHeaderValues, sample, resetBTC, stream.getSrc(), outputStream, dataHeader, chunkWorkBuffer, bufferSize, this.cursor, false);

						totalSize += outputSize;

						counts[4] += outputSize;
						counts[5] += 1;

						break;
					}
					default:
						break;
				}

				// results records the time of every sample visited, including skipped ones.
				results.setLastTC(chunkTimeCodeLong);

				packetCount++;

				// The cursor moves on after each sample, written or not, so skipped samples are
				// not revisited.
				this.cursor.moveNextSample();

				// With no time limit, a call ends right after a video packet or once more than 20
				// samples were visited; otherwise it ends at the first sample at or past maxTC.
				if (maxTC == 0)
				{
					if (didSendVideo || packetCount > 20)
						break;
				}
				else if (chunkTimeCodeLong >= maxTC)
					break;
			}
		}

		results.setTotalSize(totalSize);

		return totalSize;

	}

	/**
	 * Fast-play writer. It sends video key frames spaced by the speed multiplier, and data with
	 * absolute adjusted times, and drops audio because it has no audio case. The cursor moves
	 * forward or backward with the play direction.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outputStream, AMFObj audioHeader, AMFObj videoHeader, AMFObj dataHeader, PlaylistCursor cursorState, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counts,
			FastPlaySettings playerState, boolean lastPacketInSequence)
	{

		int totalSize = 0;

		// The multiplier divides elapsed media time: at 4× speed, 4000 ms of media becomes 1000 ms
		// of output time.
		double speedMulti = playerState.getMultiplier();
		int playDirection = playerState.getDirection();

		long startTC = playerState.getStartTC();

		// The sample reader is given the play direction before reading.
		this.videoFileStream.setDirecton(playDirection);

		// Playing backward disables dependent and predicted frames in the playlist cursor, since
		// frames are visited in reverse.
		if (playDirection < 0)
		{
			cursorState.setVideoCanDFrame(false);
			cursorState.setVideoCanPFrame(false);
		}

		int bufferSize = cursorState.getWriteControl().getChunkSize();
		checkWorkBuffer(bufferSize);

		boolean didSendVideo = false;

		long maxTC = writeControl.getMaxTC();

		while (true)
		{
			synchronized (lock)
			{
				if (cursorState.isBreakLoop())
					break;
				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				this.chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				this.chunkHeaderValues[0] = this.cursor.getCurrentType();
				this.chunkHeaderValues[3] = getFirstByte(this.cursor);

				long sample = this.cursor.getSample();

				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				long chunkTimeCodeLong = chunkHeaderValues[2] & 0xFFFFFFFFL;

				if (maxTC > 0 && chunkTimeCodeLong >= maxTC)
					break;

				switch (this.chunkHeaderValues[0]) // type
				{
					case 9:
					{
						// The frame type is decoded once and used both for the key-frame wait and
						// the fast-play selection.
						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);

						if (cursorState.isWaitForKeyFrame())
						{
							if (frameType != 1)
								break;
							cursorState.setWaitForKeyFrame(false);
						}

						// Frames are added by default only on the reset path; on the fast path,
						// key frames alone are added.
						boolean doAddVideo = true;
						boolean resetBTC = cursorState.isSendAbsVideoTC();

						if (resetBTC)
						{
							long forceTimecode = cursorState.getForceVideoTC();
							if (forceTimecode >= 0)
							{
								this.chunkHeaderValues[2] = (int) (forceTimecode + cursorState.getStartTCOffset());
								chunkTimeCodeLong = forceTimecode;
							}
							else
							{
								this.chunkHeaderValues[2] = (int) (this.chunkHeaderValues[2] + cursorState.getStartTCOffset());
							}

							if (this.chunkHeaderValues[2] < 0)
								break;
							cursorState.setForceVideoTC(-1);
							cursorState.setSendAbsVideoTC(false);
							// The fast-play timeline base is set to the time of the first frame
							// after the reset.
							cursorState.setLastVideoFastTC(chunkTimeCodeLong);
						}
						else
						{
							// only key frames are sent, spaced by the speed multiplier
							long lastFastTimeline = cursorState.getLastVideoFastTC() - startTC;
							// With startTC 10000, speed 4 and last fast time 10500, a key frame at
							// 14000 gives |10000 − 14000| / 4 − 500 = 500 as the sent delta.
							long diff = Math.round(Math.abs(startTC - chunkTimeCodeLong) / speedMulti) - lastFastTimeline;

							// Non-key frames on the fast path are not written and only update the
							// capability flags below.
							doAddVideo = frameType == 1;

							if (doAddVideo)
							{
								// Adding the delta moves the fast timeline forward, so the next
								// key frame's delta is measured from this one's output time.
								this.chunkHeaderValues[2] = (int) (diff & 0xFFFFFFFFL);
								cursorState.incLastVideoFastTC(diff);
							}
						}

						// After a frame is written, forward play marks P frames as usable and, for
						// a key frame, D frames too.
						if (doAddVideo)
						{
							if (lastPacketInSequence)
								this.chunkHeaderValues[2] = 0;

							if (sampleDesc != cursorState.getVideoSampleDesc())
							{
								byte[] sourceData = getVideoCodecConfig(sampleDesc);
								if (!cursorState.compareAndSetVideoCodecConfig(sourceData)
										&& sendVideoTrakData(this.chunkHeaderValues[2], resetBTC, stream, outputStream, videoHeader, cursorState, writeControl, results, counts, lastPacketInSequence, sourceData) > 0)
								{
									resetBTC = false;
									this.chunkHeaderValues[2] = 0;
								}
								cursorState.setVideoSampleDesc(sampleDesc);
							}

							cursorState.setLastVideoTC(chunkTimeCodeLong);
							cursorState.incVideoPacketCount();

							int outputSize = directOutput(this.chunkHeaderValues, sample, resetBTC, stream.getSrc(), outputStream, videoHeader, chunkWorkBuffer, bufferSize, this.cursor, false);

							totalSize += outputSize;
							didSendVideo = true;
							counts[2] += outputSize;
							counts[3] += 1;
							results.incVideoPackets();

							// Capability flags change only in forward play; backward play keeps
							// them off from the start of the call.
							if (playDirection > 0)
							{
								cursorState.setVideoCanPFrame(true);
								if (frameType == 1)
									cursorState.setVideoCanDFrame(true);
							}
							break;
						}

						// A frame that was not sent turns the flags off in forward play, so
						// dependent frames are not expected to decode.
						if (playDirection > 0)
						{
							cursorState.setVideoCanPFrame(false);
							if (frameType == 1)
								cursorState.setVideoCanDFrame(false);
						}

						break;
					}
					case 15:
					case 18:
					{
						// The data sample already merged into the metadata is not sent again.
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;

						// The unsigned sample time plus the start offset; a negative sum drops the
						// sample.
						long dataTimecode = (this.chunkHeaderValues[2] & 0xFFFFFFFFL) + cursorState.getStartTCOffset();
						if (dataTimecode < 0)
							break;

						// calcTCAdj maps the media time onto the output timeline, and the data
						// packet is always sent with an absolute timecode.
						this.chunkHeaderValues[2] = (int) (cursorState.calcTCAdj(dataTimecode) & 0xFFFFFFFFL);

						if (lastPacketInSequence)
							this.chunkHeaderValues[2] = 0;

						// true is passed as the reset flag, so every fast-play data packet carries
						// its full timecode.
						int outputSize = directOutput(this.chunkHeaderValues, sample, true, stream.getSrc(), outputStream, dataHeader, chunkWorkBuffer, bufferSize, this.cursor, false);

						totalSize += outputSize;

						cursorState.setLastBroadcastTC(chunkTimeCodeLong);
						cursorState.incDataPacketCount();

						counts[4] += outputSize;
						counts[5] += 1;

						break;
					}
					default:
						break;
				}

				results.setLastTC(chunkTimeCodeLong);

				// A negative direction walks the samples backward; any other direction walks
				// forward.
				if (playDirection < 0)
					this.cursor.movePrevSample();
				else
					this.cursor.moveNextSample();

				// With no time limit, the call ends after the first sample visited once video has
				// been sent; with a limit, it ends when the adjusted time reaches the limit after
				// video. There is no packet-count limit here.
				if (didSendVideo && (maxTC == 0 || cursorState.calcTCAdj(chunkTimeCodeLong) >= maxTC))
					break;
			}
		}

		results.setTotalSize(totalSize);

		return totalSize;

	}

	/**
	 * Same as the full form with a composition time offset of 0.
	 */
	protected int directOutput(int[] values, long sample, boolean resetBTC, int src, OutputStream outputStream, AMFObj headerObj, byte[] deltaBuffer, int packetSize, H264Cursor cursor, boolean wToDisk)
	{
		return directOutput(values, sample, resetBTC, src, outputStream, headerObj, deltaBuffer, packetSize, cursor, wToDisk, 0L);
	}

	/**
	 * Frames one sample's payload for output. The bytes come from the read-ahead packet, an audio
	 * or video prefix is added, and the result goes out either as a WOWZ session frame or as a
	 * chunked stream with continuation headers every packetSize bytes. Returns the bytes counted
	 * as written.
	 */
	protected int directOutput(int[] values, long sample, boolean resetBTC, int src, OutputStream outputStream, AMFObj headerObj, byte[] deltaBuffer, int packetSize, H264Cursor cursor, boolean wToDisk, long offset)
	{

		int total = 0;
		try
		{
			// The unsigned timecode decides whether an extended timestamp is needed.
			long timecode = values[2] & 0xFFFFFFFFL;
			int frameType = values[0];
			byte[] buff = null;
			int buffOffset = 0;

			int size = 0;

			// Without a read-ahead packet the payload size stays 0, so only the prefix is sent.
			H264ReadAheadPacket packet = getReadAheadPacket(frameType, sample);
			if (packet != null)
			{
				buff = packet.getBuffer();
				buffOffset = packet.getBufferOffet();
				size = (int) packet.getSize();

				// A data sample whose first byte is 0 is relabelled as type 15 in the header.
				if (size > 0 && (frameType == 18 || frameType == 15) && buff[buffOffset] == 0)
					frameType = 15;
			}

			// wToDisk drops the payload and keeps the prefix, producing a header-only packet.
			if (wToDisk)
				size = 0;

			// The payload size is written back into slot 1, where the writers read it later.
			values[1] = size;

			// bytes of the FLV tag header written in front of the payload
			int extraSize = 0;
			// Audio gets audioExtraSize prefix bytes and video gets 5: the first byte, a
			// packet-type byte and a 24-bit composition time.
			if (frameType == 8)
				extraSize = this.audioExtraSize;
			else if (frameType == 9)
				extraSize = 5;

			// The header size includes the prefix, so a 10000-byte video payload is sent as 10005
			// bytes.
			size += extraSize;

			// Protocol 4 selects the session framing; any other value uses the chunked header
			// framing below.
			int baseType = IFasterByteArrayOutputStream.getProtocol(outputStream);

			int deltaChannel = headerObj.getId();
			boolean deltaNew = headerObj.isNew();
			// An absolute timecode is sent for the first packet on a header object, or whenever
			// the caller asks for a reset.
			boolean sendTC = deltaNew | resetBTC;
			boolean isExtended = false;

			// Clearing the new flag makes later packets on this channel use relative timecodes
			// unless a reset is requested.
			headerObj.setNew(false);

			// Session framing writes a header object through the session and sends the payload
			// between sendStart and sendStop, without continuation headers.
			if (baseType == 4) // WOWZ protocol
			{

				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(outputStream);
				WOWZHeader header = new WOWZHeader();
				header.cid = deltaChannel;
				header.timecode = timecode;
				header.isTimecodeAbs = sendTC;
				header.size = size;
				header.type = frameType;
				header.src = src;
				header.updateFlags();

				// The header object keeps the last size, type, time and source, which decide the
				// header form of the next packet.
				headerObj.setSize(size);
				headerObj.setType(frameType);
				headerObj.setTimecode(timecode);
				headerObj.setLastSentAbsTimecode(deltaNew);
				headerObj.setSrc(src);

				total += session.sendStart(outputStream);
				total += session.writeHeader(outputStream, header);

				// The payload loop writes chunks of at most packetSize bytes until the full size,
				// prefix included, has been counted.
				if (size > 0)
				{

					int bytesRead = 0;
					boolean firstChunk = true;

					do
					{

						// The final chunk is shortened to what remains.
						int rcount = packetSize;
						if (rcount > (size - bytesRead))
							rcount = size - bytesRead;

						try
						{

							// The prefix counts toward the first chunk, so that chunk carries
							// rcount minus extraSize payload bytes; packetSize must be at least
							// extraSize.
							if (extraSize > 0 && firstChunk)
							{
								deltaBuffer[0] = getFirstByte(cursor);
								deltaBuffer[1] = 1;

								if (extraSize >= 5 && cursor.getCurrentType() == 9)
								{
									// The composition time is sent as 3 big-endian bytes: 80 ms
									// gives 0x00 0x00 0x50.
									int tc = (int) (cursor.getCTTSMillis() + offset);
									deltaBuffer[2] = (byte) ((tc >> 16) & 0xff);
									deltaBuffer[3] = (byte) ((tc >> 8) & 0xff);
									deltaBuffer[4] = (byte) ((tc) & 0xff);
								}

								outputStream.write(deltaBuffer, 0, extraSize);
							}

							if (buff != null)
							{
								// Only the payload part of the first chunk is taken from the
								// buffer, because the prefix filled the rest of it.
								int writeCount = firstChunk ? rcount - extraSize : rcount;
								outputStream.write(buff, buffOffset, writeCount);
								buffOffset += writeCount;
							}

							firstChunk = false;

						}
						catch (Exception e)
						{
							// Write failures are logged at most once every 3000 ms, and the loop
							// still counts the chunk so it ends.
							long t = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || t - reportDirectOutputError >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf(80 - 14, "") + getContextStr() + Base64.lastIndexOf(-31 - 26, ""), e);
								reportDirectOutputError = t;
							}
						}

						// The byte counts grow even when the write failed, so the loop ends after
						// size bytes.
						total += rcount;
						bytesRead += rcount;

					}
					while (bytesRead != size);

				}

				// The session frame is closed even when the payload size is 0.
				total += session.sendStop(outputStream);
			}
			else
			{

				// The header is built in the scratch buffer: basic header byte, 3-byte time,
				// 3-byte size, type and optional 4-byte source, for 8 or 12 bytes in all.
				int headerIdx = 0;

				// Channels below 64 fit in this single byte; larger channels are rewritten into a
				// 2- or 3-byte form below.
				deltaBuffer[headerIdx++] = (byte) (0x00FF & deltaChannel);

				// Times of 0xFFFFFF or more are marked by a time field of three 0xFF bytes
				// followed by 4 extra bytes. 20,000,000 ms gives 01 31 2D 00.
				isExtended = timecode >= 16777215;

				if (isExtended)
				{
					deltaBuffer[headerIdx++] = (byte) (0xFF);
					deltaBuffer[headerIdx++] = (byte) (0xFF);
					deltaBuffer[headerIdx++] = (byte) (0xFF);
				}
				else
				{
					deltaBuffer[headerIdx++] = (byte) (0xFF & (timecode >> 16));
					deltaBuffer[headerIdx++] = (byte) (0xFF & (timecode >> 8));
					deltaBuffer[headerIdx++] = (byte) (0xFF & timecode);
				}

				// The size is a 24-bit big-endian value that includes the prefix bytes.
				deltaBuffer[headerIdx++] = (byte) (0xFF & (size >> 16));
				deltaBuffer[headerIdx++] = (byte) (0xFF & (size >> 8));
				deltaBuffer[headerIdx++] = (byte) (0xFF & size);

				// The type byte follows the size; the header object then records the values sent.
				deltaBuffer[headerIdx++] = (byte) frameType;

				headerObj.setSize(size);
				headerObj.setType(frameType);
				headerObj.setTimecode(timecode);

				// The source id is written little-endian when the time is absolute or the source
				// changed, which makes a 12-byte header; otherwise the header is 8 bytes.
				if (sendTC || headerObj.getSrc() != src)
				{
					deltaBuffer[headerIdx++] = (byte) (0xff & src);
					deltaBuffer[headerIdx++] = (byte) (0xff & (src >> 8));
					deltaBuffer[headerIdx++] = (byte) (0xff & (src >> 16));
					deltaBuffer[headerIdx++] = (byte) (0xff & (src >> 24));

					headerObj.setSrc(src);
				}

				// headers shorter than the full 12 bytes are sent as type 1
				if (deltaChannel >= 64)
				{
					// Large channel ids are sent as an offset from 64: channel 70 gives offset 6
					// and head bytes 0x40 0x06 for an 8-byte header.
					int channelOffset = deltaChannel - 64;
					// Offsets above 255 need a third head byte holding the high byte of the
					// offset.
					int headSize = channelOffset > 255 ? 3 : 2;
					byte[] head = new byte[headSize];

					// Only headers shorter than 12 bytes get the 0x40 marker; a full header leaves
					// the first head byte at 0.
					if (headerIdx < 12)
						head[0] = (byte) (0x40 + (headSize - 2));
					head[1] = (byte) (0xFF & channelOffset);
					if (headSize == 3)
						head[2] = (byte) (0xFF & (channelOffset >> 8));

					outputStream.write(head, 0, headSize);
					outputStream.write(deltaBuffer, 1, headerIdx - 1);
					// The single channel byte at index 0 is replaced by the head bytes, so the
					// rest of the header is written from index 1.
					total += headerIdx + 1;

				}
				else
				{

					// For small channels the marker is ORed into the channel byte of an 8-byte
					// header.
					if (headerIdx < 12)
						deltaBuffer[0] = (byte) (deltaBuffer[0] | 0x40);

					outputStream.write(deltaBuffer, 0, headerIdx);
					total += headerIdx;
				}

				// The extended time goes right after the header, as 4 big-endian bytes.
				if (isExtended)
				{
					deltaBuffer[0] = (byte) (0xFF & (timecode >> 24));
					deltaBuffer[1] = (byte) (0xFF & (timecode >> 16));
					deltaBuffer[2] = (byte) (0xFF & (timecode >> 8));
					deltaBuffer[3] = (byte) (0xFF & timecode);

					outputStream.write(deltaBuffer, 0, 4);
					total += 4;

				}

				// A zero size, such as a header-only packet with no prefix, writes no payload and
				// no continuation headers.
				if (size > 0)
				{
					int bytesRead = 0;
					boolean firstChunk = true;

					do
					{

						// continuation chunk header
						if (bytesRead > 0)
						{
							// Every chunk after the first starts with a continuation header, 0xC0
							// with the channel, and repeats the extended time when one is in use.
							if (deltaChannel >= 64)
							{
								int channelOffset = deltaChannel - 64;
								int headSize = channelOffset > 255 ? 3 : 2;
								// The low bits of the marker byte match the head size used for
								// large channels, as in the first header.
								deltaBuffer[0] = (byte) (0xC0 + (headSize - 2));
								deltaBuffer[1] = (byte) (0xFF & channelOffset);
								if (headSize == 3)
								{
									deltaBuffer[2] = (byte) (0xFF & (channelOffset >> 8));
								}

								outputStream.write(deltaBuffer, 0, headSize);

								total += headSize;

							}
							else
							{
								// For small channels the continuation header is one byte holding
								// 0xC0 ORed with the channel.
								deltaBuffer[0] = (byte) (0xFF & deltaChannel | 0xC0);
								outputStream.write(deltaBuffer, 0, 1);
								total++;
							}

							// The extended timestamp is repeated after each continuation header
							// when the time needed one.
							if (isExtended)
							{
								deltaBuffer[0] = (byte) (0xFF & (timecode >> 24));
								deltaBuffer[1] = (byte) (0xFF & (timecode >> 16));
								deltaBuffer[2] = (byte) (0xFF & (timecode >> 8));
								deltaBuffer[3] = (byte) (0xFF & timecode);

								outputStream.write(deltaBuffer, 0, 4);
								total += 4;

							}

						}

						// Chunk lengths are computed as in the session path, with the prefix
						// counted inside the first chunk.
						int rcount = packetSize;
						if (rcount > (size - bytesRead))
							rcount = size - bytesRead;

						try
						{
							if (extraSize > 0 && firstChunk)
							{
								deltaBuffer[0] = getFirstByte(cursor);
								deltaBuffer[1] = 1;

								if (extraSize >= 5 && cursor.getCurrentType() == 9)
								{
									int tc = (int) (cursor.getCTTSMillis() + offset);
									deltaBuffer[2] = (byte) ((tc >> 16) & 0xff);
									deltaBuffer[3] = (byte) ((tc >> 8) & 0xff);
									deltaBuffer[4] = (byte) ((tc) & 0xff);
								}

								outputStream.write(deltaBuffer, 0, extraSize);
							}

							if (buff != null)
							{
								// After the first chunk, full chunk lengths are copied from the
								// payload buffer.
								int writeCount = firstChunk ? rcount - extraSize : rcount;
								outputStream.write(buff, buffOffset, writeCount);
								buffOffset += writeCount;
							}

							firstChunk = false;

						}
						catch (Exception e)
						{
							// Failures here use the same 3000 ms throttle and field as the other
							// write paths.
							long t = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || t - reportDirectOutputError >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf(22 + 44, "") + getContextStr() + Base64.lastIndexOf(31 * 17, ""),
										e);
								reportDirectOutputError = t;
							}
						}

						// The counts grow whether or not the write succeeded, so the loop still
						// ends.
						total += rcount;
						bytesRead += rcount;

					}
					while (bytesRead != size);

				}

			}

		}
		catch (Exception e)
		{
			long t = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || t - reportDirectOutputError >= 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf(210 / 58, "") + getContextStr() + Base64.lastIndexOf(-12 - 42, ""), e);
				reportDirectOutputError = t;
			}
		}

		return total;

	}

	/**
	 * Same framing as directOutput, but the payload is a prepared byte array whose size is in slot
	 * 1 of values, and no prefix is added. Used for generated packets such as codec configs,
	 * enhanced-seek commands and empty frames.
	 */
	protected int directOutputBuf(int[] values, boolean resetBTC, int src, OutputStream outputStream, AMFObj headerObj, byte[] deltaBuffer, int packetSize, byte[] bufferData)
	{

		int total = 0;
		try
		{
			long timecode = values[2] & 0xFFFFFFFFL;
			// The caller sets the size and it must not exceed bufferData.length, because the
			// payload is copied straight from that array.
			int size = values[1];
			int frameType = values[0];

			int baseType = IFasterByteArrayOutputStream.getProtocol(outputStream);

			int deltaChannel = headerObj.getId();
			boolean deltaNew = headerObj.isNew();
			boolean sendTC = (deltaNew | resetBTC);
			boolean isExtended = false;

			headerObj.setNew(false);

			// Session framing writes the whole array in one call without chunking.
			if (baseType == 4) // WOWZ protocol
			{

				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(outputStream);
				WOWZHeader header = new WOWZHeader();
				header.cid = deltaChannel;
				header.timecode = timecode;
				header.isTimecodeAbs = sendTC;
				header.size = size;
				header.type = frameType;
				header.src = src;
				header.updateFlags();

				headerObj.setSize(size);
				headerObj.setType(frameType);
				headerObj.setTimecode(timecode);
				headerObj.setLastSentAbsTimecode(deltaNew);
				headerObj.setSrc(src);

				total += session.sendStart(outputStream);
				total += session.writeHeader(outputStream, header);

				// A zero size sends a session frame with a header only.
				if (size > 0)
				{
					outputStream.write(bufferData, 0, size);
					total += size;
				}

				total += session.sendStop(outputStream);

			}
			else
			{

				int headerIdx = 0;

				deltaBuffer[headerIdx++] = (byte) (0x00FF & deltaChannel);

				// Same extended-time threshold as directOutput.
				isExtended = timecode >= 16777215;

				if (isExtended)
				{
					deltaBuffer[headerIdx++] = (byte) (0xFF);
					deltaBuffer[headerIdx++] = (byte) (0xFF);
					deltaBuffer[headerIdx++] = (byte) (0xFF);
				}
				else
				{
					deltaBuffer[headerIdx++] = (byte) (0xFF & (timecode >> 16));
					deltaBuffer[headerIdx++] = (byte) (0xFF & (timecode >> 8));
					deltaBuffer[headerIdx++] = (byte) (0xFF & timecode);
				}

				deltaBuffer[headerIdx++] = (byte) (0xFF & (size >> 16));
				deltaBuffer[headerIdx++] = (byte) (0xFF & (size >> 8));
				deltaBuffer[headerIdx++] = (byte) (0xFF & size);

				deltaBuffer[headerIdx++] = (byte) frameType;

				headerObj.setSize(size);
				headerObj.setType(frameType);
				headerObj.setTimecode(timecode);

				// The source id follows the same rule as in directOutput, which decides between 8-
				// and 12-byte headers.
				if (sendTC || headerObj.getSrc() != src)
				{
					deltaBuffer[headerIdx++] = (byte) (0xff & src);
					deltaBuffer[headerIdx++] = (byte) (0xff & (src >> 8));
					deltaBuffer[headerIdx++] = (byte) (0xff & (src >> 16));
					deltaBuffer[headerIdx++] = (byte) (0xff & (src >> 24));

					headerObj.setSrc(src);
				}

				// headers shorter than the full 12 bytes are sent as type 1
				if (deltaChannel >= 64)
				{
					// Large channels use the same offset-from-64 head as in directOutput.
					int channelOffset = deltaChannel - 64;
					int headSize = channelOffset > 255 ? 3 : 2;
					byte[] head = new byte[headSize];

					if (headerIdx < 12)
						head[0] = (byte) (0x40 + (headSize - 2));
					head[1] = (byte) (0xFF & channelOffset);
					if (headSize == 3)
						head[2] = (byte) (0xFF & (channelOffset >> 8));

					outputStream.write(head, 0, headSize);
					outputStream.write(deltaBuffer, 1, headerIdx - 1);
					total += headerIdx + 1;

				}
				else
				{

					// The 0x40 marker is set on short headers, as in directOutput.
					if (headerIdx < 12)
						deltaBuffer[0] = (byte) (deltaBuffer[0] | 0x40);

					outputStream.write(deltaBuffer, 0, headerIdx);
					total += headerIdx;
				}

				// The extended time follows the header when needed.
				if (isExtended)
				{
					deltaBuffer[0] = (byte) (0xFF & (timecode >> 24));
					deltaBuffer[1] = (byte) (0xFF & (timecode >> 16));
					deltaBuffer[2] = (byte) (0xFF & (timecode >> 8));
					deltaBuffer[3] = (byte) (0xFF & timecode);

					outputStream.write(deltaBuffer, 0, 4);
					total += 4;

				}

				if (size > 0)
				{
					int bytesRead = 0;

					do
					{
						// continuation chunk header
						if (bytesRead > 0)
						{
							// Continuation headers are built as in directOutput.
							if (deltaChannel >= 64)
							{
								int channelOffset = deltaChannel - 64;
								int headSize = channelOffset > 255 ? 3 : 2;
								deltaBuffer[0] = (byte) (0xC0 + (headSize - 2));
								deltaBuffer[1] = (byte) (0xFF & channelOffset);
								if (headSize == 3)
								{
									deltaBuffer[2] = (byte) (0xFF & (channelOffset >> 8));
								}

								outputStream.write(deltaBuffer, 0, headSize);
								total += headSize;

							}
							else
							{
								deltaBuffer[0] = (byte) (0xFF & deltaChannel | 0xC0);
								outputStream.write(deltaBuffer, 0, 1);
								total++;
							}

							if (isExtended)
							{
								deltaBuffer[0] = (byte) (0xFF & (timecode >> 24));
								deltaBuffer[1] = (byte) (0xFF & (timecode >> 16));
								deltaBuffer[2] = (byte) (0xFF & (timecode >> 8));
								deltaBuffer[3] = (byte) (0xFF & timecode);

								outputStream.write(deltaBuffer, 0, 4);
								total += 4;

							}

						}

						// Chunks are cut at packetSize, with the last one shortened.
						int rcount = packetSize;
						if (rcount > (size - bytesRead))
							rcount = size - bytesRead;

						try
						{
							// The array is read at the running offset, so consecutive chunks cover
							// it in order.
							outputStream.write(bufferData, bytesRead, rcount);
						}
						catch (Exception e)
						{
							// A failed chunk write is logged at most once every 3000 ms and the
							// loop continues.
							long t = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || t - reportDirectOutputError >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.indexOf("", 53 * 55) + getContextStr() + Base64.lastIndexOf(33 * 5, ""), e);
								reportDirectOutputError = t;
							}
						}

						total += rcount;
						bytesRead += rcount;

					}
					while (bytesRead != size);

				}

			}

		}
		catch (Exception e)
		{
			long t = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || t - reportDirectOutputError >= 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.lastIndexOf(7 - 47, "") + getContextStr() + Base64.lastIndexOf(9 + 41, ""), e);
				reportDirectOutputError = t;
			}
		}

		return total;

	}

	/**
	 * Walks a private type-1 cursor over all samples and logs those with size 0 or less or at
	 * least deltaTStep, then logs the count. The playback cursor is left alone. Requires an open
	 * reader.
	 */
	public void debugPackets(int deltaTStep)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);

		QTAtomtrak vTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak aTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dTrak = container.getMoovAtom().getDataTrack(trackIndexData);

		// A separate cursor keeps this walk from moving playback.
		H264Cursor cursor = new H264Cursor(vTrak, aTrak, dTrak, 1);

		int sample = 0;

		while (true)
		{

			int readSize = (int) cursor.getSize();

			// A size at or above deltaTStep, or a non-positive size, is reported.
			if (readSize <= 0 || readSize >= deltaTStep)
				logger.info(Base64.lastIndexOf(-38 - -2, "") + readSize + "" + deltaTStep);

			cursor.moveNextSample();

			if (cursor.isAtEnd())
				break;

			sample++;

		}

		logger.info(JSON.indexOf("", 25 * 41) + sample);

	}

	/**
	 * Builds the next read-ahead request: it positions the read-ahead cursor, collects consecutive
	 * samples until their total size passes readAheadSize, and submits the request to the virtual
	 * host's I/O scheduler. Returns null when the read-ahead cursor is already at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest lastRequest)
	{
		H264ReadAheadRequest rc = null;

		QTAtomtrak vTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak aTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dTrak = container.getMoovAtom().getDataTrack(trackIndexData);
		// The read-ahead cursor is created once and reused. With captions, the caption cursor is
		// used instead and becomes the data-to-AMF handler.
		if (cursorReadAhead == null)
		{
			if (captionProvider == null)
				cursorReadAhead = new H264Cursor(vTrak, aTrak, dTrak);
			else
			{
				cursorReadAhead = new H264CursorCaptionProvider(captionProvider, captionLanguage, vTrak, aTrak);

				// New requests created after this point convert data samples through the caption
				// cursor.
				dataDataToAMFHandler = (IQTDataDataToAMF) cursorReadAhead;
			}
		}

		// It continues where the given request ended, or from the playback cursor when there is
		// none.
		if (lastRequest != null)
			cursorReadAhead.setCurrentPosition(lastRequest.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());

		// At the end of the file, no request is built and null is returned.
		if (!cursorReadAhead.isAtEnd())
		{

			// A cached request is cleared and reused; the data track and handler set when it was
			// created are kept.
			if (readAheadCache.size() > 0)
			{
				rc = readAheadCache.remove(0);
				rc.clear();
			}
			else
			{
				// A new request is given the data track and the current data-to-AMF handler.
				rc = new H264ReadAheadRequest();
				rc.setDataTrack(dTrak);
				rc.setDataDataToAMFHandler(dataDataToAMFHandler);
			}

			// The request reads from the sample reader, the same one readMetadata locks on.
			rc.setFileStream(videoFileStream);
			rc.setReadAheadTrigger(readAheadTrigger);

			long length = 0;

			// At least one sample is added. With a 65536-byte limit and 30000-byte samples, three
			// are added, because the total of 90000 passes the limit.
			do
			{

				long size = cursorReadAhead.getSize();
				int currentType = this.cursorReadAhead.getCurrentType();
				long sample = this.cursorReadAhead.getSample();
				long sampleDesc = this.cursorReadAhead.getSampleDesc();

				rc.addPacket(currentType, sample, cursorReadAhead.getFileLoc(), size, sampleDesc);
				length += size;
				cursorReadAhead.moveNextSample();

			}
			while (length <= readAheadSize && !this.cursorReadAhead.isAtEnd());

			// The end position lets the next request continue from here.
			if (rc != null)
			{

				// The position is stored before the request is submitted, so a follow-up request
				// can start even while this one is still reading.
				rc.setCursorPosition(cursorReadAhead.getCurrentPosition());

				if (stream != null)
				{
					MediaStreamMap streams = stream.getStreams();
					if (streams != null)
					{
						IVHost vhost = streams.getVHost();
						if (vhost != null)
						{
							IOScheduler sch = vhost.getIOScheduler();
							if (sch != null)
							{
								// If any link from stream to scheduler is missing, the request is
								// returned without being submitted.
								sch.executeRaw(rc);
							}
						}
					}
				}

			}

		}

		return rc;
	}

	/**
	 * Finds the read-ahead packet for a sample. It tries the current request, then the prefetched
	 * next one, then a fresh request from the playback cursor, waiting for each to complete. A
	 * request that misses is retired. Once a hit passes its trigger, the next request is
	 * prefetched.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int codecType, long sample)
	{
		H264ReadAheadPacket packet = null;
		boolean ok = false;

		synchronized (this.readAheadLock)
		{

			// The current request is tried first, which is the common case while the cursor moves
			// forward.
			if (currReadAhead != null)
			{
				// Blocks until the request's read has finished, so the packet's buffer is filled.
				this.currReadAhead.waitForComplete();
				packet = currReadAhead.getReadAheadPacket(codecType, sample);
				if (packet != null)
				{
					ok = true;
				}
				else
				{
					// A miss retires the request, keeping it for reuse when caching is on.
					if (cacheReadAhead)
					{
						readAheadCache.add(currReadAhead);
					}
					currReadAhead = null;
				}
			}

			// The prefetched request becomes current, and the next slot is emptied.
			if (!ok)
			{
				// The slot is cleared before the lookup, so a miss leaves no stale prefetch
				// behind.
				currReadAhead = nextReadAhead;
				nextReadAhead = null;
				if (currReadAhead != null)
				{
					this.currReadAhead.waitForComplete();
					packet = currReadAhead.getReadAheadPacket(codecType, sample);
					if (packet != null)
					{
						ok = true;
					}
					else
					{
						if (cacheReadAhead)
						{
							readAheadCache.add(currReadAhead);
						}
						currReadAhead = null;
					}
				}
			}

			// Neither request held the sample, as after a seek, so a new request is started from
			// the playback cursor's position.
			if (!ok)
			{
				// This fresh request can still miss, and then null is returned and the caller
				// sends no payload.
				currReadAhead = tiggerNextReadAhead(null);
				if (this.currReadAhead != null)
				{
					this.currReadAhead.waitForComplete();
					packet = currReadAhead.getReadAheadPacket(codecType, sample);
					if (packet != null)
					{
						ok = true;
					}
					else
					{
						if (cacheReadAhead)
						{
							readAheadCache.add(currReadAhead);
						}
						currReadAhead = null;
					}
				}
			}

			// A hit past the trigger starts the next request, continuing from the end of the
			// current one.
			if (packet != null && nextReadAhead == null && packet.isAfterTrigger)
			{
				nextReadAhead = tiggerNextReadAhead(currReadAhead);
			}
		}

		return packet;
	}

	/**
	 * Same sample walk and stopping rules as the stream writer, but each sample becomes an
	 * AMFPacket with an absolute timecode appended to output. Codec configs become separate
	 * packets. It stops at once if the reader has no cursor.
	 */
	public int writePackets(List<AMFPacket> output, PlaylistCursor cursorState, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counts, FastPlaySettings playerState)
	{

		int totalSize = 0;
		int packetCount = 0;

		boolean didSendVideo = false;

		long maxTC = writeControl.getMaxTC();

		// Sets the sample reader to forward direction before reading.
		this.videoFileStream.setDirecton(1);

		while (true)
		{
			synchronized (lock)
			{
				if (cursorState.isBreakLoop())
					break;
				// A closed reader has a null cursor, and the walk returns what was collected.
				if (this.cursor == null)
					break;
				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				this.chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				this.chunkHeaderValues[0] = this.cursor.getCurrentType();
				this.chunkHeaderValues[3] = getFirstByte(this.cursor);

				long sample = this.cursor.getSample();

				long sampleDesc = getSampleDesc(this.cursor, sample, this.chunkHeaderValues[0]);

				long chunkTimeCodeLong = chunkHeaderValues[2] & 0xFFFFFFFFL;

				// A sample at or past the limit is left for the next call, because the cursor is
				// not advanced.
				if (maxTC > 0 && chunkTimeCodeLong >= maxTC)
					break;

				switch (this.chunkHeaderValues[0]) // type
				{

					case 8:
					{
						// skip audio, if wanted
						if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())
							break;

						cursorState.setLastAudioTC(chunkTimeCodeLong);
						cursorState.incAudioPacketCount();

						// 10 = AAC
						if (audioCodec == 10 && sampleDesc != cursorState.getAudioSampleDesc())
						{
							// Only AAC audio gets a config packet here, and only when the
							// descriptor changes and the bytes differ.
							byte[] audioConfig = getAudioCodecConfig(sampleDesc);
							if (!cursorState.compareAndSetAudioCodecConfig(audioConfig))
							{
								// The packet is built from the header value and config bytes, and
								// then stamped with the absolute sample time.
								AMFPacket audioConfigPacket = buildAudioConfigPacket(this.chunkHeaderValues[2], audioConfig);
								if (audioConfigPacket != null)
								{
									audioConfigPacket.setAbsTimecode(chunkTimeCodeLong);
									output.add(audioConfigPacket);
									packetCount++;
									totalSize += audioConfigPacket.getSize();
									counts[0] += audioConfigPacket.getSize();
									counts[1] += 1;
									// The descriptor is recorded only after a packet was built, so
									// a null config is checked again on the next sample.
									cursorState.setAudioSampleDesc(sampleDesc);
								}
							}
						}

						// A sample without read-ahead data yields no packet and is stepped over.
						AMFPacket data = getFramePacket(chunkHeaderValues, sample);
						if (data != null)
						{
							data.setAbsTimecode(chunkTimeCodeLong);
							output.add(data);
							packetCount++;
							totalSize += data.getSize();
							results.incAudioPackets();
							// Resetting the flag means that with no time limit, the call ends only
							// when the most recent packet was video.
							didSendVideo = false;
							counts[0] += data.getSize();
							counts[1] += 1;
						}

						break;
					}
					case 9:
					{
						// Video is dropped when the stream does not receive it; there is no
						// header-only form on this path.
						if (!stream.isReceiveVideo())
							break;

						if (cursorState.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;
							else
								cursorState.setWaitForKeyFrame(false);
						}

						// Frames rejected by the filter are counted in counts 6 and 7 and not
						// added.
						boolean allowedVideoFilter = writeControl.testVideoFrame(chunkHeaderValues[3]);

						if (allowedVideoFilter) // video filter
						{

							if (sampleDesc != cursorState.getVideoSampleDesc())
							{
								byte[] videoConfig = getVideoCodecConfig(sampleDesc);
								if (!cursorState.compareAndSetVideoCodecConfig(videoConfig))
								{
									AMFPacket videoConfigPacket = buildVideoConfigPacket(chunkHeaderValues[2], videoConfig);
									if (videoConfigPacket != null)
									{
										videoConfigPacket.setAbsTimecode(chunkTimeCodeLong);
										output.add(videoConfigPacket);
										packetCount++;
										totalSize += videoConfigPacket.getSize();
										results.incVideoPackets();
										counts[2] += videoConfigPacket.getSize();
										counts[3] += 1;
										// The descriptor is recorded only when a config packet was
										// built.
										cursorState.setVideoSampleDesc(sampleDesc);
									}
								}
							}

							cursorState.setLastVideoTC(chunkTimeCodeLong);
							cursorState.incVideoPacketCount();

							// The packet copies the payload after a five-byte prefix that includes
							// the cursor's composition time.
							AMFPacket videoPacket = getFramePacket(chunkHeaderValues, sample);
							if (videoPacket != null)
							{
								videoPacket.setAbsTimecode(chunkTimeCodeLong);
								output.add(videoPacket);
								packetCount++;
								totalSize += videoPacket.getSize();
								results.incVideoPackets();
								counts[2] += videoPacket.getSize();
								counts[3] += 1;
								// Ending after a video packet keeps each call short when there is
								// no time limit.
								didSendVideo = true;
							}

							break;
						}

						if (!allowedVideoFilter)
						{
							counts[6] += this.chunkHeaderValues[1];
							counts[7] += 1;
						}

						break;
					}
					case 15:
					case 18:
					{
						// The sample merged into the metadata is not output again.
						if (onMetadataSample >= 0 && sample == onMetadataSample)
							break;

						cursorState.incDataPacketCount();

						// Data packets have no prefix, so the payload is copied as it is.
						AMFPacket dataPacket = this.getFramePacket(this.chunkHeaderValues, sample);

						if (dataPacket != null)
						{
							dataPacket.setAbsTimecode(chunkTimeCodeLong);
							output.add(dataPacket);

							packetCount++;

							totalSize += dataPacket.getSize();
							results.incDataPackets();
							// Data packets reset the flag too, so the no-limit stop happens only
							// right after video.
							didSendVideo = false;
							counts[4] += dataPacket.getSize();
							counts[5] += 1;
						}

						break;
					}
					default:
						break;
				}

				results.setLastTC(chunkTimeCodeLong);

				this.cursor.moveNextSample();

				// With no limit, the call ends after a video packet or once more than 20 packets
				// were added; otherwise at the first sample at or past maxTC.
				if (maxTC == 0)
				{
					if (didSendVideo || packetCount > 20)
						break;
				}
				else if (chunkTimeCodeLong >= maxTC)
					break;
			}
		}

		results.setTotalSize(totalSize);

		return totalSize;

	}

	/**
	 * Builds a video packet holding a key-frame prefix with packet type 0 and zero composition
	 * time, followed by the config bytes. A null config gives null.
	 */
	private final AMFPacket buildVideoConfigPacket(int ts, byte[] videoConfig)
	{

		AMFPacket videoConfigPacket = null;

		if (videoConfig != null)
		{
			// The packet size is the 5-byte prefix plus the config length.
			videoConfigPacket = new AMFPacket(9, 0, videoConfig.length + 5);
			byte[] data = videoConfigPacket.getData();
			data[0] = (byte) (0x10 | videoCodec);
			data[1] = 0; // packet type
			data[2] = 0; // cts
			data[3] = 0; // cts
			data[4] = 0; // cts
			// The config is copied in after the prefix, starting at offset 5.
			videoConfigPacket.addDataEx(videoConfig, 0, 5, videoConfig.length);
		}

		return videoConfigPacket;
	}

	/**
	 * Builds an audio packet holding the 0xAF header byte, a zero packet-type byte and the config
	 * bytes. A null config gives null.
	 */
	private final AMFPacket buildAudioConfigPacket(int ts, byte[] audioConfig)
	{

		AMFPacket audioConfigPacket = null;

		if (audioConfig != null)
		{
			// The packet size is the two-byte prefix plus the config length.
			audioConfigPacket = new AMFPacket(8, 0, audioConfig.length + 2);
			byte[] data = audioConfigPacket.getData();
			data[0] = (byte) 0xAF; // AAC, 44 kHz, 16 bit, stereo
			data[1] = 0;
			audioConfigPacket.addDataEx(audioConfig, 0, 2, audioConfig.length);
		}

		return audioConfigPacket;
	}

	/**
	 * Copies one sample's payload into a new AMFPacket after a type-dependent prefix. It returns
	 * null when no read-ahead packet exists or its size is 0; errors are logged and also give
	 * null.
	 */
	protected AMFPacket getFramePacket(int[] header, long sample)
	{

		AMFPacket data = null;

		try
		{

			int frameType = header[0];

			int readSize = 0;

			// The lookup may wait for read-ahead I/O and may start the next prefetch.
			H264ReadAheadPacket packet = getReadAheadPacket(frameType, sample);
			if (packet != null)
			{
				readSize = (int) packet.getSize();
			}

			// A zero-size or missing payload yields no packet, so the caller steps past the
			// sample.
			if (readSize > 0)
			{

				// Video uses 5 prefix bytes, audio uses audioExtraSize, and data uses none.
				int offset = 5;
				if (frameType == 8)
				{
					offset = this.audioExtraSize;
				}
				else if (frameType == 18 || frameType == 15)
				{
					offset = 0;
				}

				data = new AMFPacket(header[0], 0, readSize + offset);

				byte[] cursorBuffer = data.getData();

				// The first byte comes from slot 3, which the caller filled from getFirstByte for
				// this sample.
				cursorBuffer[0] = (byte) chunkHeaderValues[3]; // header byte

				// A prefix longer than one byte carries packet type 1, which marks coded media
				// data.
				if (offset > 1)
					cursorBuffer[1] = 1; // packet header

				if (offset == 5)
				{
					// The composition time is read from the playback cursor, so it must still be
					// on the sample being packed.
					int cto = this.cursor.getCTTSMillis();

					cursorBuffer[2] = (byte) (((cto) >> 16) & 0xff);
					cursorBuffer[3] = (byte) (((cto) >> 8) & 0xff);
					cursorBuffer[4] = (byte) (((cto)) & 0xff);
				}

				byte[] buff = null;
				int buffOffset = 0;
				if (packet != null)
				{
					buff = packet.getBuffer();
					buffOffset = packet.boffset;
				}

				// The payload is appended after the prefix, reading from the packet's offset in
				// its shared buffer.
				data.addDataEx(buff, buffOffset, offset, readSize);

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.indexOf("", -38 - -2) + getContextStr() + JSON.indexOf("", 31 * 43), e);
		}

		return data;
	}

	// the codec of a track, as its sample description tells it (HTTP streamer readers fill their index with it)
	protected void extractCodecInfoAudio(QTAtomtrak trak, MediaCodecInfoAudio codecInfo)
	{
		// The sample table values are stored first and then overridden by any values decoded from
		// an AAC config.
		QTAtomstbl stbl = trak == null ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl == null || codecInfo == null)
			return;
		codecInfo.setCodecId(audioCodec);
		codecInfo.setAudioChannels(stbl.getAudioChannels());
		codecInfo.setAudioSampleFrequency(stbl.getSampleRate());
		codecInfo.setAudioSamplesPerFrame(stbl.getFramesPerSample());
		codecInfo.setAudioObjectType(stbl.getAacAOT());
		ESDSData esds = stbl.getESDSData();
		if (esds != null && esds.getSpecData() != null)
		{
			codecInfo.setCodecConfig(esds.getSpecData());
			// Only codec 10 is decoded. A decoded config sets rate, channels and object type, and
			// fixes samples per frame at 1024.
			AACFrame frame = audioCodec == 10 ? AACUtils.decodeAACCodecConfig(esds.getSpecData(), 0) : null;
			if (frame != null)
			{
				codecInfo.setAudioSampleFrequency(frame.getSampleRate());
				codecInfo.setAudioChannels(frame.getChannels());
				codecInfo.setAudioObjectType(frame.getProfileObjectType());
				codecInfo.setAudioSamplesPerFrame(1024);
			}
		}
	}

	protected void extractCodecInfoVideo(QTAtomtrak trak, MediaCodecInfoVideo codecInfo)
	{
		// Sizes and frame rate come from the sample table; codec details come from sample
		// description 0.
		QTAtomstbl stbl = trak == null ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl == null || codecInfo == null)
			return;
		codecInfo.setCodecId(videoCodec);
		codecInfo.setVideoWidth(stbl.getFrameWidth());
		codecInfo.setVideoHeight(stbl.getFrameHeight());
		codecInfo.setDisplayWidth(stbl.getDisplayWidth());
		codecInfo.setDisplayHeight(stbl.getDisplayHeight());
		codecInfo.setFrameRate(stbl.getFrameRate());
		// Profile, level and config bytes are set only when sample description 0 has
		// codec-specific data.
		IQTCodecData codecData = stbl.getCodecSpecificData(0);
		if (codecData != null)
		{
			codecInfo.setCodecConfig(codecData.getCodecSpecificBytes());
			codecInfo.setVideoProfile(codecData.getProfile());
			codecInfo.setVideoLevel(codecData.getLevel());
		}
	}

	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}

	/**
	 * Counts are 0 while the reader is closed.
	 */
	public int getTrackCountVideo()
	{
		int result = 0;
		if (container != null)
		{
			result = container.getMoovAtom().getVideoTrackCount();
		}

		return result;
	}

	public int getTrackCountAudio()
	{
		int result = 0;
		if (container != null)
		{
			result = container.getMoovAtom().getAudioTrackCount();
		}

		return result;
	}

	public int getTrackCountData()
	{
		int result = 0;
		if (container != null)
		{
			result = container.getMoovAtom().getDataTrackCount();
		}

		return result;
	}

	public String getTrackLanguageAudio(int idx)
	{
		String result = "";
		if (container != null)
		{
			result = container.getMoovAtom().getAudioTrackLanguage(idx);
		}

		return result;
	}

	public String getTrackLanguageData(int idx)
	{
		String result = "";
		if (container != null)
		{
			result = container.getMoovAtom().getDataTrackLanguage(idx);
		}

		return result;
	}

	/**
	 * Looks up the data track by minf type and index and returns its track id from the tkhd atom.
	 * Returns -1 when the reader is closed or there is no such track.
	 */
	public long getTrackDataTrackId(int idx)
	{
		long result = -1;
		if (container != null)
		{
			// The index counts only tracks of the data minf type.
			QTAtomtrak trk = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, idx);
			if (trk != null)
				result = trk.getTkhdAtom().getTrackId();
		}
		return result;
	}

	public long getTrackAudioTrackId(int idx)
	{
		long result = -1;
		if (container != null)
		{
			QTAtomtrak trk = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, idx);
			if (trk != null)
				result = trk.getTkhdAtom().getTrackId();
		}
		return result;
	}

	public QTAtomtrak getTrackDataAtom(int idx)
	{
		QTAtomtrak result = null;
		if (container != null)
		{
			result = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, idx);
		}
		return result;
	}

	public QTAtomtrak getTrackAudioAtom(int idx)
	{
		QTAtomtrak result = null;
		if (container != null)
		{
			result = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, idx);
		}
		return result;
	}

	public QTAtomtrak getTrackVideoAtom(int idx)
	{
		QTAtomtrak result = null;
		if (container != null)
		{
			result = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, idx);
		}
		return result;
	}

	public long getTrackVideoTrackId(int idx)
	{
		long result = -1;
		if (container != null)
		{
			QTAtomtrak trk = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, idx);
			if (trk != null)
				result = trk.getTkhdAtom().getTrackId();
		}
		return result;
	}

	/**
	 * Track width from the tkhd atom; -1 when the reader is closed or there is no such track.
	 */
	public long getTrackVideoWidth(int idx)
	{
		long result = -1;
		if (container != null)
		{
			QTAtomtrak trk = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, idx);
			if (trk != null)
				result = trk.getTkhdAtom().getTrackWidth();
		}
		return result;
	}

	public long getTrackVideoHeight(int idx)
	{
		long result = -1;
		if (container != null)
		{
			QTAtomtrak trk = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, idx);
			if (trk != null)
				result = trk.getTkhdAtom().getTrackHeight();
		}
		return result;
	}

	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String value)
	{
		trackDataCharSet = value;
	}

	/**
	 * Converts a text-track sample into a serialized AMF list holding a name and an object with
	 * the track index, language and text. Returns null for tracks that are not text.
	 */
	@Override
	public byte[] dataDataToAMF(long sampleDesc, QTAtomtrak dTrack, byte[] payload, int offset, int sampleSize)
	{
		AMFDataList list = null;
		byte[] payloadAMF = null;

		// Only data tracks of type 2 are converted; a null track also gives null.
		QTAtomstbl stbl = dTrack == null ? null : dTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		// data track type 2 = text
		if (stbl != null && stbl.getDataTrackType() == 2)
		{

			// The list holds a fixed name string followed by the text object.
			list = new AMFDataList();
			AMFDataObj onTextObj = new AMFDataObj();
			list.add(new AMFDataItem(JSON.indexOf("", 85 - 9)));
			list.add(onTextObj);

			String language = dTrack.getLanguageStr();
			onTextObj.put(JSON.indexOf("", 21 + 65), new AMFDataItem(""));
			onTextObj.put(Base64.lastIndexOf(814 / 202, ""), new AMFDataItem(dTrack.getTrackIndex()));
			onTextObj.put(Base64.lastIndexOf(55 * 21, ""), new AMFDataItem(language));

			// handle text string: 2 byte length followed by the text
			if (sampleSize >= 2)
			{

				// The sample starts with a two-byte length, read by BufferUtils.byteArrayToInt,
				// followed by the text bytes.
				int payloadOffset = 0;
				int stringSize = BufferUtils.byteArrayToInt(payload, offset, 2);

				payloadOffset += 2;

				// The length must be positive and fit in the rest of the sample: a length of 5
				// with sampleSize 7 fits, a length of 6 does not.
				if (stringSize > 0 && stringSize <= (sampleSize - payloadOffset))
				{

					String text = "";
					try
					{
						// A charset that cannot decode the bytes, or is unknown, leaves the text
						// empty and keeps the default value set above.
						text = new String(payload, offset + payloadOffset, stringSize, trackDataCharSet);
					}
					catch (Exception e)
					{
					}

					onTextObj.put(JSON.indexOf("", 634 / 177), new AMFDataItem(text));

				}

			}

		}

		if (list != null)
		{
			// The list is serialized with argument 0.
			payloadAMF = list.serialize(0);
		}

		return payloadAMF;
	}

	/**
	 * The cursor type used by open when it builds the playback cursor.
	 */
	public int getCursorType()
	{
		return cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	/**
	 * Reads sample info for the audio track through metaFileStream. Requires a parsed container.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackNumber)
	{
		PlayReadySampleInfo info = null;
		QTAtommoov moov = this.container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak aTrak = moov.getAudioTrack(trackNumber);
			if (aTrak != null)
			{
				// Sample index 0 is requested.
				info = aTrak.getPlayReadySampleInfo(this.metaFileStream, 0);
			}
		}
		return info;
	}

	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackNumber)
	{
		PlayReadySampleInfo info = null;
		QTAtommoov moov = this.container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak vTrak = moov.getVideoTrack(trackNumber);
			if (vTrak != null)
			{
				info = vTrak.getPlayReadySampleInfo(this.metaFileStream, 0);
			}
		}
		return info;
	}

	/**
	 * Returns the container's PlayReady info, or null when there is no moov atom. Requires a
	 * parsed container.
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo info = null;
		if (container.getMoovAtom() != null)
		{
			info = container.getMoovAtom().getPlayReadyInfo();
		}
		return info;
	}

	/**
	 * Builds a caption request from the query string: a lowercased language list under the
	 * language parameter, and a file name under the file-name parameter.
	 */
	private final TimedTextRequest parseCaptionRequest(Map<String, String> qsMap)
	{
		TimedTextRequest ttRequest = new TimedTextRequest();
		String tempLangReq = qsMap.get(captionLanguageQueryParameter);
		// A language list that fails to parse is dropped, and the request carries no language at
		// all.
		if (StringUtils.isNotEmpty(tempLangReq))
		{
			tempLangReq = tempLangReq.toLowerCase();
			try
			{
				// The whole list is parsed before any field is set, so a failure leaves the
				// request unchanged.
				List ids = TimedTextRequest.parseTimedTextLanguageIDs(tempLangReq);
				ttRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				ttRequest.setLanguageRequestStr(tempLangReq);
				ttRequest.setLanguageIDs(ids);
			}
			catch (Exception e)
			{
				/* Invalid language list, ignored */
			}
		}
		// An empty file name is ignored, and the request then carries only the language data.
		String filename = qsMap.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filename))
		{
			ttRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			ttRequest.setFilename(filename);
		}
		return ttRequest;
	}

	/**
	 * Returns the same instance every time, so callers share one encoding info object.
	 */
	public MediaReaderEncInfo getEncInfo()
	{
		return encInfo;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}
}
