/*
 * Binds the native methods of a transcoding engine: session setup and licensing, VOD transcoding,
 * video and audio decoders and encoders, and log retrieval. It also defines audio sample-buffer
 * sizes, decoder result bit flags and H.264 preset ids. Every native method returns a long, and
 * native objects are passed around as long values instead of Java references. Loading the class
 * runs a locked static block. That block reads library names from a config file in the native
 * library folder, then reads every other matching file in that folder the same way, loading each
 * listed library with System.load. Only then does it call nativeInitialize once.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Locale;

/**
 * A native method here can only run after its library has been loaded, so any use of this class
 * depends on the static block below having run first.
 */
public class TranscoderSessionNative
{
	/**
	 * Called once by the static block, after all library loading has been attempted. Calling it
	 * with no library that provides it would throw UnsatisfiedLinkError.
	 */
	public native long nativeInitialize();
	public native long createInstance();
	public native long destroyInstance(long instance);
	/**
	 * TranscoderLongByReference is an out-parameter: the native side writes a long into it,
	 * because the return value is already taken by the long result.
	 */
	public native long getLicenseChallenge(long instance, TranscoderLongByReference nInput);
	public native long setLicenseResponse(long instance, long nInput);
	public native long setNativeLibPath(long instance, String nativeLibPath);
	public native long initInstance(long instance);
	/**
	 * Takes input packets both as an array and as a List.
	 */
	public native long vodTranscoderTranscodeFrames(long instance, TranscoderNativeVODTranscoderSettings nativeVODTranscoderSettings, TranscoderPacket[] packets, List<TranscoderPacket> packet2);
	public native long vodTranscoderGetCodecConfig(long instance, TranscoderNativeVODTranscoderSettings nativeVODTranscoderSettings, TranscoderPacket packet);
	public native long vodEncoderRun(long instance);
		
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;
	public static final long G711_SAMPLEBUFFER_SIZE = 2048;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048;
	public static final long AC3_SAMPLEBUFFER_SIZE = 2048;	
	
	// decoder
	public static final long CODEC_IMPL_DEFAULT = 0;
	/**
	 * Each flag is a distinct single bit, so several can be combined and tested with a bitwise
	 * AND. For example 0x2 | 0x4 = 0x6 carries FRAMEREADY and FRAMEVALID, and 0x6 &
	 * DECODERESULT_FRAMEERROR is 0.
	 */
	public static final long DECODERESULT_FRAMEDONE = 0x1;
	public static final long DECODERESULT_FRAMEREADY = 0x2;
	public static final long DECODERESULT_FRAMEVALID = 0x4;
	public static final long DECODERESULT_FRAMESKIP = 0x8;
	public static final long DECODERESULT_FRAMEERROR = 0x10;
	public static final long DECODERESULT_SEQHEADER = 0x20;
	public static final long DECODERESULT_ERROR = 0x40;

	// encoder
	public static final long H264_BASELINE = 0;
	/**
	 * Preset ids run in sequence from 0 through 26. H264_LAST_H264_TYPE is 27, one above the
	 * highest preset. H264_HD_DVD_BD_MV is 0x40, a single bit outside that run.
	 */
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	public static final long H264_LAST_H264_TYPE = 27;
	public static final long H264_HD_DVD_BD_MV = 0x40;
		
	/**
	 * Two overloads; this one also takes a thread count, the next one omits it.
	 */
	public native long videoDecoderCreate(long instance, long codecID, long implementation, long threads);
	public native long videoDecoderCreate(long instance, long codecID, long implementation);
	public native long videoDecoderBuffersCreate(long decoder, long bufferCount);
	public native long videoDecoderBufferGetVideoFrame(long decoder, long buffer, TranscoderNativeVideoFrame decoderFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long decoder, long buffer, TranscoderNativeVideoFrame decoderFrame);
	public native long videoDecoderSetGPUID(long decoder, long gpuID);
	public native long videoDecoderApplyParameters(long decoder);
	public native long videoDecoderSetParameterValues(long decoder, TranscoderNativeParameterValue[] parameters);
	public native long videoDecoderGetParameterValues(long decoder, TranscoderNativeParameterValue[] parameters);
	public native long videoDecoderInitialize(long decoder);

	/**
	 * Byte input is given as an array plus offset and length, so a slice of a larger buffer can be
	 * passed without copying it on the Java side.
	 */
	public native long videoDecoderDecodeCodecConfig(long decoder, byte[] data, long offset, long len);
	public native long videoDecoderAddFrame(long decoder, byte[] data, long offset, long len, long pts, long carrier);
	/**
	 * Both result and pts are out-parameters that the native side writes into.
	 */
	public native long videoDecoderDecode(long decoder, long decoderBuffer, TranscoderLongByReference result, TranscoderLongByReference pts);
	public native long videoDecoderTransferFrame(long decoder, long decoderBuffer, long size);
	public native long videoDecoderTransferFrameSingle(long decoder, long decoderBuffer, long offset, long size);
	public native long videoDecoderSetFrameSizeLimits(long decoder, long minimumWidth, long minimumHeight, long maximumWidth, long maximumHeight);
		
	public native long videoEncoderBufferSetsCreate(long encoder, long bufferCount);
	public native long videoEncoderBufferAdd(long encoder, long instance, long encoderID,  long overlap, long levels,TranscoderLongByReference outputBufferID);
	public native long videoEncoderBufferAdd(long encoder, long instance, long x, long y, TranscoderLongByReference outputBufferID);
	public native long videoEncoderBufferGetVideoFrame(long encoder, long instance, long encoderID, TranscoderNativeVideoFrame encoderVideoFrames);
	public native long videoEncoderBufferSetOverlayVideoFrame(long encoder, long instance, long encoderID, TranscoderNativeVideoFrame encoderVideoFrames);
	/**
	 * Crop, source rectangle, padding and destination rectangle are each passed as a long array.
	 */
	public native long videoEncoderBufferSetCrop(long encoder, long instance, long[] crop);
	public native long videoEncoderBufferSetSourceRect(long encoder, long instance, long[] srcRect); 
	public native long videoEncoderBufferSetPadding(long encoder, long instance, long[] padding);
	public native long videoEncoderBufferSetDestinationRect(long encoder, long instance, long[] destRect);
	
	public native long videoEncoderAdd(long encoder, long instance,  long encoderBufferIndex, TranscoderLongByReference index);
	public native long videoEncoderSetDefaults(long encoder, long instance, long profile, long level);
	public native long videoEncoderSetBitrate(long encoder, long instance, long bitrate);
	public native long videoEncoderSetFrameSize(long encoder, long instance, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long encoder, long instance, long stratify);
	public native long videoEncoderSetFrameRate(long encoder, long instance, double frameRate);
	public native long videoEncoderSetGPUID(long encoder, long instance, long gpuID);
	public native long videoEncoderApplyParameters(long encoder, long instance);
	public native long videoEncoderGetParameterValues(long encoder, long instance, TranscoderNativeParameterValue[] parameters);
	public native long videoEncoderSetParameterValues(long encoder, long instance, TranscoderNativeParameterValue[] parameters);
	public native long videoEncoderInitialize(long encoder, long instance);
	public native long videoEncoderPreprocessFrame(long encoder, long instance, long decodedFrameIndex, long encodedFrameIndex);
	public native long videoEncoderAddFrame(long encoder, long instance, long encoderBufferIndex, long pts, long encoderFrameIndex);
	public native long videoEncoderGetEncodedFrames(long encoder, long instance, List<TranscoderPacket> packets);

	public native long audioDecoderCreate(long instance, long codecID, long implementation, long threads);
	public native long audioDecoderCreate(long instance, long codecID, long implementation);
	public native long audioDecoderApplyParameters(long decoder);
	public native long audioDecoderSetParameterValues(long decoder, TranscoderNativeParameterValue[] parameters);
	public native long audioDecoderGetParameterValues(long decoder, TranscoderNativeParameterValue[] parameters);
	public native long audioDecoderInitialize(long decoder);
	public native long audioDecoderDecodeCodecConfig(long decoder, byte[] data, long offset, long len);	
	public native long audioDecoderIsFirstFrameDecoded(long decoder);
	public native long audioDecoderDecodeFirstFrame(long decoder, byte[] data, long offset, long len);
	public native long audioDecoderDecodeFrame(long decoder, byte[] data, long offset, long len, long pts, long carrier);
	public native long audioDecoderResetDecodedFrameState(long decoder);
	public native long audioDecoderGetSampleRate(long decoder, TranscoderLongByReference sampleRate);
	public native long audioDecoderGetChannels(long decoder, TranscoderLongByReference channels);
	public native long audioDecoderBuffersCreate(long decoder, long bufferCount);
	public native long audioDecoderBuffersAllocate(long decoder, long count, long size, long flags);

	public native long audioEncoderAdd(long encoder, long format, long encoderBufferIndex, TranscoderLongByReference index);
	public native long audioEncoderSetSampleRate(long encoder, long instance, long num);
	public native long audioEncoderSetChannels(long encoder, long instance, long channels);
	public native long audioEncoderSetQuality(long encoder, long instance, double quality);
	public native long audioEncoderSetBitrate(long encoder, long instance, long bitrate);
	public native long audioEncoderApplyParameters(long encoder, long instance);
	public native long audioEncoderSetParameterValues(long encoder, long instance, TranscoderNativeParameterValue[] parameters);
	public native long audioEncoderGetParameterValues(long encoder, long instance, TranscoderNativeParameterValue[] parameters);
	public native long audioEncoderInitialize(long encoder, long instance);
	public native long audioEncoderGetHeaders(long encoder, long instance, List<TranscoderPacket> packet);
	public native long audioEncoderAddSampleBuffer(long encoder, long instance, long bufferIndex, List<TranscoderPacket> packet);

	/**
	 * Log statements are collected into the caller's list.
	 */
	public native long getLogStatements(long instance, List<TranscoderLogStatement> logs);

	// transcoder session
	private static boolean initialized = true;
	/**
	 * Lock held by the static block while it checks and clears initialized, so the loading section
	 * runs at most once.
	 */
	private static Object initLock = new Object();

	public static final String TRANSCODER_LIST_FILENAME = "";
	public static final String TRANSCODER_LIST_EXTENSION = "";
	
	/**
	 * Order matters: the config file is read first, then the folder scan, and nativeInitialize
	 * comes last so the libraries are already loaded when it runs.
	 */
	static
	{
		synchronized(initLock)
		{
			if(initialized)
			{
				initialized = false;
				// Every path below is built from this folder path, so a config file or a listed
				// name that is not absolute resolves against it.
				String nativeLibPath = Bootstrap.getNativeLibPath();
				try
				{
					// If this file is missing, only a warning naming the folder is logged. Loading
					// then goes on with the folder scan.
					File configFile = new File(nativeLibPath + "" + Base64.lastIndexOf(-58 - -21, ""));
					if (!configFile.exists())
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.lastIndexOf(358 / 82, "") + nativeLibPath);
					else
						loadLibrariesFromFile(nativeLibPath, configFile);

					File libFolder = new File(nativeLibPath);
					if(libFolder.exists())
					{
						// listFiles with a filter returns only the entries whose names the filter
						// accepts.
						File[] libFiles = libFolder.listFiles(new FilenameFilter() 
						{
							public boolean accept(File dir, String name) 
							{
								// Lowercasing with Locale.ENGLISH makes the match independent of
								// the JVM's default locale; under a Turkish locale, "I" would
								// otherwise become a dotless i.
								name = name.toLowerCase(Locale.ENGLISH);
								// Accepts names with one fixed suffix and rejects one exact name,
								// so that file is not picked up by this scan.
								return name.endsWith(JSON.indexOf("", -18 - -9)) && !name.equals(Base64.lastIndexOf(-7 - -18, ""));
							}
						});
						
						for(File libFile: libFiles)
						{
							// Directories can pass the name filter but cannot be read as a list,
							// so they are skipped.
							if (libFile.isDirectory())
								continue;							
						
							loadLibrariesFromFile(nativeLibPath, libFile);
						}
					}
				}
				catch(Exception ex)
				{
					// The failure is logged and not rethrown, so class initialization still
					// reaches nativeInitialize even if loading stopped partway.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.lastIndexOf(113 - 40, "") + nativeLibPath);				
				}
				
				// nativeInitialize is an instance method, so a temporary object is created just to
				// make the call; it is not kept afterwards.
				TranscoderSessionNative tsi = new TranscoderSessionNative();
				tsi.nativeInitialize();
			}
		}
	}
	
	
	// Loads every native library listed line by line in the given file
	private static void loadLibrariesFromFile(String nativeLibPath, File configFile)
	{
		WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(JSON.indexOf("", 1240 / 253) + configFile.getAbsolutePath());		
		// Declared outside the try so that the close step after it can reach the reader whether
		// reading succeeded or failed.
		BufferedReader txtFileReader = null;
		try
		{
			txtFileReader = new BufferedReader(new FileReader(configFile));
			String libFileName;
			// readLine returns null at end of file, which ends the loop. Each line names one
			// library.
			while ((libFileName = txtFileReader.readLine()) != null)
			{
				// Trimming drops surrounding whitespace from the path. A whitespace-only line
				// becomes length 0 and is skipped just below.
				libFileName = libFileName.trim();
				if (libFileName.startsWith("") || libFileName.length() == 0)
					continue;
				
				String nativeLibPathName = null;
				// One form of line is used as the full path unchanged; any other line is joined
				// onto nativeLibPath.
				if (libFileName.startsWith(""))
					nativeLibPathName = libFileName;
				else
					nativeLibPathName = nativeLibPath + "" + libFileName;

				WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(JSON.indexOf("", 59 * 17) + nativeLibPathName);

				File fileLib = new File(nativeLibPathName);
				try
				{
					// A listed file that does not exist is warned about and skipped, and the loop
					// moves on to the next line without calling System.load.
					if (!fileLib.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.lastIndexOf(60 + 65, "") + nativeLibPathName);
						continue;
					}
					// System.load takes a full path, unlike System.loadLibrary, which resolves a
					// bare name through the library search path.
					System.load(nativeLibPathName);
				}
				catch(Exception e)
				{
					// A failed load is logged with the folder and the line as written, and the
					// loop carries on with the remaining lines.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.indexOf("", 251 / 43) + nativeLibPath + "" + libFileName);
				}
			}
		}
		catch (Exception e)
		{
			// An error opening or reading the file stops reading only this file; the caller goes
			// on with the next file.
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.lastIndexOf(88 + 121, ""), e);					
		}
		
		// Runs after the try whether or not it failed, because neither catch above rethrows. This
		// ensures the reader is closed once it was opened.
		try
		{
			if (txtFileReader != null)
			{
				txtFileReader.close();
				txtFileReader = null;
			}
		}
		catch (Exception e)
		{
			// A failure while closing is only logged, so the static block continues.
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.lastIndexOf(81 - 70, ""), e);				
		}
	}
	
}
