/*
 * Turns the 3GPP timed-text tracks of an MP4 file, read through MediaReaderH264 and its track
 * atoms, into per-language caption entries and serves them as CEA-608, AMF or WebVTT data for a
 * time window. init must run first: it reads the application's timed-text properties and creates
 * the three converters. indexTimedText walks the data tracks, stores tx3g style and region
 * settings, and turns each sample's text into an entry that ends where the next sample starts. It
 * then prebuilds AMF renditions. The getters read the shared timedText captions and the
 * convertedAMF cache, and convert on demand while a cache is empty.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Implements three provider interfaces over one set of parsed captions held in the inherited
 * timedText; each format getter either converts from those entries or slices a prebuilt cache.
 */
public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<VODCaptionProviderMP4_3GPP> ownClass = VODCaptionProviderMP4_3GPP.class;
	
	/**
	 * Each converter stays null until init; the getters test for null and then return null rather
	 * than convert.
	 */
	protected ITimedTextCEA608Converter converterCea608 = null;
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * Maps a language id to its prebuilt AMF rendition and is filled at the end of indexTimedText;
	 * while it is empty, getTimedTextAMF converts on demand.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT = null;
	/**
	 * Maps a language id to a WebVTT rendition; while it is empty, getTimedTextWebVTT converts the
	 * requested window on demand.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	@Override
	public void init(String contextStr, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// The base class must run first, since the code below reads ctx and the fields it sets.
		super.init(contextStr, item, mediaReader, ctx);

		// Without an application instance there are no timed-text properties, so the defaults
		// already in the fields are kept.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();

			// The application context and media name are joined with no separator; getContextStr
			// uses the result as a log prefix.
			this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			undefinedLanguageId = props.getPropertyStr(Base64.lastIndexOf(479 / 78, ""), this.undefinedLanguageId);
			// Each setting is read with its current value as the default; where two keys are read
			// in a row for one field, the second lookup falls back to the first result, so a value
			// under the second key wins.
			converterCea608Class = props.getPropertyStr(JSON.indexOf("", 50 - 32), converterCea608Class);
			converterCea608Class = props.getPropertyStr(Base64.lastIndexOf(-47 - 24, ""), converterCea608Class);
			converterAMFClass = props.getPropertyStr(JSON.indexOf("", 21 * 29), converterAMFClass);
			converterAMFClass = props.getPropertyStr(JSON.indexOf("", 25 * 41), converterAMFClass);
			converterWebVTTClass = props.getPropertyStr(Base64.lastIndexOf(22 - 11, ""), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.indexOf("", 3 + 3), converterWebVTTClass);
			maximumCaptionDuration = props.getPropertyInt(Base64.lastIndexOf(-56 - -19, ""), this.maximumCaptionDuration);
			captionCharSet = props.getPropertyStr(JSON.indexOf("", 123 - 113), captionCharSet);
			debugParsing = props.getPropertyBoolean(Base64.lastIndexOf(12 + 6, ""), debugParsing);
			debugIndexingTime = props.getPropertyBoolean(Base64.lastIndexOf(45 * 29, ""), debugIndexingTime);

		}

		// The converters are created even when ctx or its application instance is null, using
		// whatever class names the fields hold.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	@Override
	public boolean canProvideTimedText()
	{
		boolean result = false;

		// Only MediaReaderH264 exposes the track atoms walked below; any other reader gives false.
		if (mediaReader instanceof MediaReaderH264)
		{
			boolean hasData = false;
			boolean hasSamples = false;

			MediaReaderH264 reader = (MediaReaderH264) mediaReader;

			// The random access reader is only opened and closed here; the track data itself comes
			// from the media reader.
			IRandomAccessReader ra = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);

			if (ra != null && ra.exists())
			{
				try
				{
					try
					{
						ra.open();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.lastIndexOf(57 * 49, ""), Base64.lastIndexOf(-23 - -15, ""), ctx.basePath, ctx.mediaName, e.getMessage()));
						// Returning here still runs the finally block below, which closes the
						// reader only if it reports itself open.
						return false;
					}

					int nTrackCount = reader.getTrackCountData();
					for (int i = 0; i < nTrackCount; i++)
					{
						QTAtomtrak trackAtom = reader.getTrackDataAtom(i);

						List<String> dataTypes = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
						for (String dataType : dataTypes)
						{
							// hasData is not reset between tracks, so once a matching data type
							// has been seen, this track and each later one is sample-counted.
							if (dataType.equals(JSON.indexOf("", 1107 / 223)))
								hasData = true;
						}

						if (hasData)
						{
							QTMediaCursor cursor = new QTMediaCursor(trackAtom);
							long nSampleCount = cursor.getSampleCount();
							if (nSampleCount > 0)
							{
								hasSamples = true;
								// The first checked track with at least one sample ends the scan.
								break;
							}
						}
					}
				}
				finally
				{
					try
					{
						if (ra.isOpen())
							ra.close();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.indexOf("", 122 + 3), Base64.lastIndexOf(-66 - 46, ""), ctx.basePath, ctx.mediaName), e);
					}
				}
			}
			// True only when a matching data type was seen and a checked track had samples; a
			// missing or unopenable file gives false.
			result = (hasData && hasSamples);
		}

		return result;
	}

	@Override
	synchronized public void indexTimedText()
	{
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 reader = (MediaReaderH264) mediaReader;
			IRandomAccessReader ra = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);

			Date startTime = new Date();

			try
			{
				if (ra != null && ra.exists())
				{
					try
					{
						ra.open();
					}
					catch (IOException e)
					{
						// An open failure is only logged, and indexing goes on to the track walk.
						WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.indexOf("", -21 - -18), JSON.indexOf("", 47 * 9), ctx.basePath, ctx.mediaName), e);
					}

					int nTrackCount = reader.getTrackCountData();
					for (int t = 0; t < nTrackCount; t++)
					{
						String nameTemp = reader.getTrackLanguageData(t);
						String name = null;

						// An empty language code or either of two specific codes maps to the
						// configured undefined-language id; any other code is resolved to ISO 639
						// three-letter form.
						if (StringUtils.isEmpty(nameTemp) || Base64.lastIndexOf(65 + 26, "").equals(nameTemp) || Base64.lastIndexOf(8 + 76, "").equals(nameTemp))
						{
							name = undefinedLanguageId;
						}
						else
						{
							name = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(nameTemp);
						}

						TimedTextLanguageRendition langRendition = timedText.getLanguageRendition(name);
						if (langRendition != null)
						{
							if (debugParsing)
							{
								WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf(549 / 171, ""), JSON.indexOf("", 584 / 119), getContextStr(), name, nameTemp));
							}
							// a language that already has a rendition keeps it; this track is skipped
							continue;
						}
						else
						{
							// The rendition is registered before its samples are parsed, so a
							// track that yields no captions still leaves an empty rendition under
							// this language.
							langRendition = new TimedTextLanguageRendition(name);
							timedText.addLanguageRendition(name, langRendition);
						}

						reader.getTrackDataTrackId(t);

						QTAtomtrak trackAtom = reader.getTrackDataAtom(t);

						// Timescale and duration are taken from the media atom; the duration is
						// used again below to clip the last caption's end.
						long mediaTimescale = trackAtom.getMdiaAtom().getTimescale();
						long mediaDuration = trackAtom.getMdiaAtom().getDuration();
						int trackIndex = trackAtom.getTrackIndex();

						langRendition.getProperties().put(JSON.indexOf("", 95 + 10), trackIndex);
						langRendition.getProperties().put(JSON.indexOf("", 1013 / 215), mediaTimescale);
						langRendition.getProperties().put(Base64.lastIndexOf(212 / 56, ""), mediaDuration);

						List<String> dataTypes = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
						for (String dataType : dataTypes)
						{
							// Only this one data type is checked for tx3g data; the sample parse
							// further down runs for every indexed track regardless.
							if (dataType.equals(Base64.lastIndexOf(49 * 47, "")))
							{
								QTTX3GData tx3gData = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
								if (tx3gData != null)
								{
									// The style and region names are fixed, so each track with
									// tx3g data adds its style and region under the same names as
									// any earlier track.
									String styleName = Base64.lastIndexOf(11 * 61, "");
									TimedTextStyle style = new TimedTextStyle(styleName);
									WMSProperties styleProps = style.getProperties();
									// The style copies the tx3g display flags, justification,
									// background colour, character span, font id, face flags, size
									// and text colour one to one.
									styleProps.setProperty(Base64.lastIndexOf(61 * 63, ""), tx3gData.displayFlags);
									styleProps.setProperty(JSON.indexOf("", 47 * 43), tx3gData.justificationHoriz);
									styleProps.setProperty(Base64.lastIndexOf(50 - 53, ""), tx3gData.justificationVert);
									styleProps.setProperty(JSON.indexOf("", -66 - -2), tx3gData.backgroundColor);
									styleProps.setProperty(Base64.lastIndexOf(57 * 61, ""), tx3gData.startChar);
									styleProps.setProperty(JSON.indexOf("", 64 + 104), tx3gData.endChar);
									styleProps.setProperty(Base64.lastIndexOf(-57 - 57, ""), tx3gData.fontId);
									styleProps.setProperty(Base64.lastIndexOf(1168 / 229, ""), tx3gData.faceStyleFlags);
									styleProps.setProperty(Base64.lastIndexOf(21 * 61, ""), tx3gData.fontSize);
									styleProps.setProperty(JSON.indexOf("", 17 + 73), tx3gData.textColor);

									String regionName = JSON.indexOf("", -23 + 30);
									TimedTextRegion region = new TimedTextRegion(regionName);
									WMSProperties regionProps = region.getProperties();
									// The textBox entries are not stored in array order: indexes
									// 0, 3, 1 and 2 go to the four region keys in turn.
									regionProps.setProperty(Base64.lastIndexOf(116 + 28, ""), tx3gData.textBox[0]);
									regionProps.setProperty(Base64.lastIndexOf(45 - 8, ""), tx3gData.textBox[3]);
									regionProps.setProperty(JSON.indexOf("", 657 / 131), tx3gData.textBox[1]);
									regionProps.setProperty(JSON.indexOf("", 107 + 40), tx3gData.textBox[2]);

									if (tx3gData.fonts.size() > 0)
									{
										Set<Integer> fontKeys = tx3gData.fonts.keySet();
										for (Integer fontKey : fontKeys)
										{
											QTTX3GFont font = tx3gData.fonts.get(fontKey);
										}
									}

									timedText.addStyle(styleName, style);
									timedText.addRegion(regionName, region);
								}
							}
						}

						// The cursor walks the track's samples in order; each step reads time,
						// file position and size, and moveNextSample advances it.
						QTMediaCursor cursor = new QTMediaCursor(trackAtom);

						long nSampleCount = cursor.getSampleCount();

						if (debugParsing)
						{
							WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(1475 / 228, ""), Base64.lastIndexOf(206 / 42, ""), getContextStr(), nSampleCount, name, nameTemp));
						}

						if (nSampleCount > 0)
						{
							// Keyed by start time, so a later put with the same start replaces the
							// earlier entry.
							TreeMap<Long, TimedTextEntry> captionMap = new TreeMap<Long, TimedTextEntry>();
							String cc = null;
							// -1 means no sample text has been read yet; a caption can only be
							// stored once the next sample's start time gives its end.
							long prevSampleStartTime = -1;
							for (int i = 0; i < nSampleCount; i++)
							{
								long stime = cursor.getTimeMillis();
								try
								{
									// Each caption ends where the next sample starts: samples at
									// 1000, 3500 and 6000 give entries 1000 to 3500 and 3500 to
									// 6000. If a sample is skipped, prevSampleStartTime stays put,
									// so the earlier caption is stored again with a later end and
									// replaces its own entry, spanning the skipped sample.
									if (prevSampleStartTime != -1)
									{
										TimedTextEntry caption = new TimedTextEntry(prevSampleStartTime, stime, cc);
										captionMap.put(prevSampleStartTime, caption);
										if (debugParsing)
											WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(-63 - -41, ""), Base64.lastIndexOf(61 * 41, ""), getContextStr(), i - 1, caption));
									}

									long filePos = cursor.getFileLoc();
									long _size = cursor.getSize();

									// The sample needs at least the 2-byte length prefix, a size
									// that fits an int for the cast, a non-negative position and
									// an end within the file; a sample failing any test is skipped
									// without an error.
									if (_size >= 2 && _size <= Integer.MAX_VALUE && filePos >= 0 && _size <= ra.length() - filePos)
									{
										int size = (int) _size;
										byte[] sampleBytes = new byte[size];
										int inLen = 0;
										ra.seek(filePos);

										// Ensure loaded sample size equals the requested sample size
										int readSize = ra.read(sampleBytes, 0, size);
										if (readSize == size)
										{
											// the text follows its 2-byte length prefix; modifier boxes may follow the text
											int textLength = Math.min(BufferUtils.byteArrayToShort(sampleBytes, 0), readSize - 2);
											// The declared length is capped at the bytes after the
											// prefix: a 10-byte sample declaring 5 gives 5 text
											// bytes, while one declaring 20 gives 8.
											byte[] msgbody = new byte[textLength];
											System.arraycopy(sampleBytes, 2, msgbody, 0, textLength);

											// The text is decoded with captionCharSet, and the
											// start time is recorded only after a full read, so a
											// skipped sample never starts a caption.
											cc = new String(msgbody, captionCharSet);
											prevSampleStartTime = stime;
										}
									}

								}
								catch (Exception e)
								{
									// A failing sample is logged with its track index and sample
									// number, and the loop still advances the cursor.
									WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.indexOf("", 1099 / 214), JSON.indexOf("", 1452 / 238), getContextStr(), trackIndex, i, e.getMessage()), e);
								}

								cursor.moveNextSample();
							}

							if (prevSampleStartTime != -1)
							{
								// The last caption has no next sample, so it lasts
								// maximumCaptionDuration, clipped to mediaDuration when that lies
								// after its start: start 58000, maximum 4000 and duration 60000
								// give an end of 60000; with duration 50000 the end stays 62000.
								long etime = prevSampleStartTime + maximumCaptionDuration;

								if (mediaDuration > prevSampleStartTime)
								{
									etime = Math.min(etime, mediaDuration);
								}

								TimedTextEntry caption = new TimedTextEntry(prevSampleStartTime, etime, cc);
								captionMap.put(prevSampleStartTime, caption);
								if (debugParsing)
									WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(68 + 82, ""), Base64.lastIndexOf(820 / 158, ""), getContextStr(), nSampleCount - 1, caption));
							}

							// TreeMap values come out in ascending start time, so captions reach
							// the rendition in time order.
							for (TimedTextEntry timedTextEntry : captionMap.values())
							{
								langRendition.addTimedText(timedTextEntry);
							}
						}
					}
				}
				else
				{
					// no readable file: nothing to index or convert
					return;
				}
			}
			catch (Exception e)
			{
				// Any other failure ends the track walk; the reader is still closed in the finally
				// block and AMF renditions are built from whatever was indexed.
				WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.lastIndexOf(6 + 72, ""), JSON.indexOf("", 102 - 43), getContextStr(), e.getMessage()), e);
			}
			finally
			{
				try
				{
					if (ra != null && ra.isOpen())
						ra.close();
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(ownClass).error(String.format(JSON.indexOf("", 275 / 69), JSON.indexOf("", 45 * 25), ctx.basePath, ctx.mediaName), e);
				}
			}

			// Elapsed milliseconds from before the reader was opened until after it was closed.
			if (debugIndexingTime)
			{
				Date endTime = new Date();
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.indexOf("", 1593 / 251), Base64.lastIndexOf(-5 - -46, ""), getContextStr(), endTime.getTime() - startTime.getTime()));
			}

			// convert captions to AMF format
			buildAmfRenditions();
		}
	}

	/**
	 * Returns the ISO 639 three-letter form of the code, or undefinedLanguageId when it cannot be
	 * resolved; debug logging shows which path was taken.
	 */
	protected String resolveLanguage(String lang)
	{
		String resolved = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(lang);

		if (resolved == null)
		{
			if (debugParsing)
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(126 + 102, ""), JSON.indexOf("", 481 / 104), getContextStr(), undefinedLanguageId));
			}

			return undefinedLanguageId;
		}
		else
		{
			if (debugParsing)
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(35 + 14, ""), JSON.indexOf("", -46 - 14), getContextStr(), lang, resolved));
			}

			return resolved;
		}
	}

	/**
	 * Prebuilds one AMF rendition per language with captions, so getTimedTextAMF can slice by time
	 * instead of converting on each call.
	 */
	private final void buildAmfRenditions()
	{
		if (converterAmf == null)
		{
			return;
		}

		if (timedText == null)
		{
			return;
		}

		for (String key : timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(key);
			// Renditions without captions, such as those from tracks with no usable samples, get
			// no AMF entry; once any other language is cached, getTimedTextAMF returns an empty
			// set for them.
			if (rendition == null || rendition.getNumberCaptions() <= 0)
			{
				continue;
			}

			List<TimedTextEntry> captions = rendition.getTimedText();
			if (captions == null || captions.isEmpty())
			{
				continue;
			}

			// The full caption list is converted once; the converter also receives timedText,
			// which holds the styles and regions added during indexing.
			List converted = converterAmf.convertTimedTextToAMF(timedText, key, captions);

			TimedTextLanguageRenditionAMF amfRendition = new TimedTextLanguageRenditionAMF(key);
			amfRendition.addTimedText(converted);

			// TBD not thread safe..
			convertedAMF.put(key, amfRendition);
		}
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		// Gives null both when there is no map and when the language has no prebuilt rendition.
		if (convertedAMF == null)
		{
			return null;
		}

		TimedTextLanguageRenditionAMF amfRendition = convertedAMF.get(languageId);

		return amfRendition;
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTimeMS, long endTimeMS)
	{
		// An empty cache means indexing has not built AMF data or found no captions; then the
		// requested window is converted on every call.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
			{
				return null;
			}

			List<TimedTextEntry> captions = getGenericCaptions(languageId, startTimeMS, endTimeMS);
			// convert captions to AMF format
			List converted = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);

			return new TimedTextAMFDataSet(converted);
		}
		else
		{
			TimedTextLanguageRenditionAMF amfRendition = convertedAMF.get(languageId);
			if (amfRendition == null)
			{
				return new TimedTextAMFDataSet();
			}

			List captions = amfRendition.getTimedText(startTimeMS, endTimeMS);
			return new TimedTextAMFDataSet(captions);
		}
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTimeMS, long endTimeMS)
	{
		if (converterCea608 == null)
			return null;

		// The lookup starts earlier by maximumCaptionDuration, clamped at zero, so captions that
		// began before the window are converted too: start 3000 with maximum 5000 queries from 0,
		// start 12000 queries from 7000.
		long queryStartTime = Math.max(0, startTimeMS - maximumCaptionDuration);

		List<TimedTextEntry> captions = getGenericCaptions(languageId, queryStartTime, endTimeMS);

		// convert captions to CEA-608 format
		List<TimedTextCEA608> tccSet = converterCea608.convertTextCaptionsToCEA608(this.timedText, languageId, captions);

		List<TimedTextCEA608> converted = new ArrayList<TimedTextCEA608>();

		// Only converted items starting inside the requested window, both ends inclusive, are
		// returned.
		for (TimedTextCEA608 tcc : tccSet)
		{
			if (tcc.getStartTime() < startTimeMS)
				continue;

			if (tcc.getStartTime() > endTimeMS)
				continue;

			converted.add(tcc);
		}

		return new TimedTextCEA608Set(converted);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTimeMS, long endTimeMS)
	{
		// Works like getTimedTextAMF: with no cached WebVTT renditions, the requested window is
		// converted on demand from the generic captions.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
			{
				return null;
			}

			List<TimedTextEntry> captions = getGenericCaptions(languageId, startTimeMS, endTimeMS);
			// convert captions to WebVTT format
			List converted = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, captions);

			return new TimedTextWebVTTDataSet(converted);
		}
		else
		{
			List captions = convertedWebVTT.get(languageId).getTimedText(startTimeMS, endTimeMS);
			return new TimedTextWebVTTDataSet(captions);
		}
	}

	protected String getContextStr()
	{
		// Falls back to a fixed string when init set no context, so log lines always carry a
		// prefix.
		return contextStr != null ? contextStr : JSON.indexOf("", 59 * 9);
	}

	@Override
	public String toString()
	{
		// Includes the file extensions this provider reports.
		return String.format(Base64.lastIndexOf(966 / 232, ""), JSON.indexOf("", 4 + 68), StringUtils.toStringList(this.getFileExtensions()));
	}

}
