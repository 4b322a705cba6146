/*
 * Tests the caption paths of timed text: CEA-608 byte pairs decoded into caption entries, text
 * captions encoded to CEA-608 and decoded back, a module that turns decoded captions into stream
 * messages, live and VOD caption providers, WebVTT cue formatting, and the text samples of an MP4
 * track. The CEA-608 tests share the static list of decoded entries: newDecoder clears it and its
 * listener fills it, so each of those tests makes its decoder through newDecoder before parsing.
 * The VOD tests build a TimedTextMediaReaderContext over a temporary folder and give each provider
 * its converter classes by name before init and indexTimedText.
 */
package com.lanteza.wms.timedtext;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.MediaReaderTestSetup;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.VHost;

import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608DecoderBase;
import com.lanteza.wms.timedtext.cea608.CEA608LiveAMFDecoder;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextToCEA608Converter;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.live.model.LiveCaptionProviderOnCaption;
import com.lanteza.wms.timedtext.live.module.ModuleCEA608ToOnTextData;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.srt.TimedTextReaderSRT;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODCaptionProviderMP4_3GPP;
import com.lanteza.wms.timedtext.vod.model.VODCaptionProviderSRT;
import com.lanteza.wms.timedtext.vod.model.VODCaptionProviderTTML;
import com.lanteza.wms.timedtext.vod.model.VODCaptionProviderWebVTT;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextProviderBase;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextProviderFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextToWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;

public class TimedTextCaptionsTest
{
	/**
	 * Shared by every decoder newDecoder makes; it is not cleared between batches, so an assertion
	 * on its size counts all entries since the last newDecoder call.
	 */
	private static final List<TimedTextEntry> decoded = new ArrayList<TimedTextEntry>();

	// cc_data triplets of field 1 byte pairs, with parity
	private static byte[] ccData(short... commands)
	{
		// Each command becomes three bytes, a marker and then its high and low byte with parity,
		// so four commands give 12 bytes and the low byte of the third command sits at index 8.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (short command : commands)
		{
			out.write(0xfc);
			out.write(ClosedCaptionCEA608Utils.calcParity((byte)(command >> 8)));
			out.write(ClosedCaptionCEA608Utils.calcParity((byte)command));
		}
		return out.toByteArray();
	}

	private static CEA608LiveAMFDecoder newDecoder()
	{
		decoded.clear();
		CEA608LiveAMFDecoder decoder = new CEA608LiveAMFDecoder(null);
		decoder.addCaptionListener(new ICEA608CaptionListener()
		{
			@Override
			public void onCaptionsAdded(ICEA608Decoder source, ArrayList<TimedTextEntry> entries)
			{
				// Entries are appended in the order the decoder reports them, which the tests read
				// back by index.
				decoded.addAll(entries);
			}

			@Override
			public void onXDSAdded(ICEA608Decoder source, ArrayList<XDSCommand> xdsCommands)
			{
			}
		});
		return decoder;
	}

	@Test
	public void cea608PopOnCaptionDecodedFromItsBytes()
	{
		CEA608LiveAMFDecoder decoder = newDecoder();
		// resume caption loading, row 15 column 0, "HI", end of caption
		decoder.parseCaption(1000, ccData((short)0x1420, (short)0x1460, (short)0x4849, (short)0x142f));
		// The end-of-caption pair emits the single entry, and its start time is the timecode given
		// to parseCaption.
		assertEquals(1, decoded.size());
		assertEquals("HI", decoded.get(0).getText());
		assertEquals(1000, decoded.get(0).getStartTime());

		// a pair with bad parity is dropped
		decoder = newDecoder();
		byte[] data = ccData((short)0x1420, (short)0x1460, (short)0x4849, (short)0x142f);
		// Flipping the top bit of the third command's low byte breaks its parity, so the whole
		// text pair is dropped; the end-of-caption pair still emits an entry, now with empty text.
		data[8] ^= 0x80;
		decoder.parseCaption(1000, data);
		assertEquals(1, decoded.size());
		assertEquals("", decoded.get(0).getText());
	}

	@Test
	public void textCaptionsEncodedToCEA608AndDecodedBack()
	{
		TimedTextToCEA608Converter encoder = new TimedTextToCEA608Converter();
		encoder.init(null);
		// One entry from 2000 to 4000 ms whose text holds a line break, a music note and a
		// non-ASCII letter; the converter gives two captions, one that shows the text and one that
		// clears it.
		List<TimedTextCEA608> cea608 = encoder.convertTextCaptionsToCEA608(null, "eng", Arrays.asList(new TimedTextEntry(2000, 4000, "Hello \u266a<br>W\u00f6rld")));
		assertEquals(2, cea608.size());

		CEA608LiveAMFDecoder decoder = newDecoder();
		for (TimedTextCEA608 caption : cea608)
		{
			// The Short list is unboxed into a short array because ccData takes its commands as
			// varargs.
			List<Short> commands = new ArrayList<Short>();
			for (CEA608Command command : caption.getCEA608Commands())
				commands.add(command.command);
			short[] pairs = new short[commands.size()];
			for (int i = 0; i < pairs.length; i++)
				pairs[i] = commands.get(i);
			// Each caption is parsed at its own start time, so the decoded entries carry 2000 and
			// 4000.
			decoder.parseCaption(caption.getStartTime(), ccData(pairs));
		}
		assertEquals(2, decoded.size());
		// The break tag comes back as a newline, and the note and the umlaut survive the round
		// trip through CEA-608.
		assertEquals("Hello \u266a\nW\u00f6rld", decoded.get(0).getText());
		assertEquals(2000, decoded.get(0).getStartTime());
		// The clearing caption decodes as an empty entry at the original end time.
		assertEquals("", decoded.get(1).getText());
		assertEquals(4000, decoded.get(1).getStartTime());
	}

	@Test
	public void cea608CaptionSentWithTheModulesTrackNumber()
	{
		// the module's settings and the message's fields have hidden names, so they all read one name here:
		// the application's property sets the track number, the field the message keeps last
		IApplicationInstance appInstance = new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		appInstance.getProperties().setProperty("", 7);
		ModuleCEA608ToOnTextData module = new ModuleCEA608ToOnTextData();
		module.onAppStart(appInstance);
		final List<CEA608DecoderBase> decoders = new ArrayList<CEA608DecoderBase>();
		final List<AMFDataObj> sent = new ArrayList<AMFDataObj>();
		// The anonymous stream keeps the decoder the module registers as its SEI listener and
		// collects each message the module sends instead of delivering it.
		MediaStreamDisconnected stream = new MediaStreamDisconnected()
		{
			@Override
			public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
			{
				decoders.add((CEA608DecoderBase)listener);
			}

			@Override
			public void sendDirect(String handlerName, Object... objects)
			{
				sent.add((AMFDataObj)objects[0]);
			}
		};
		// The stream gets the application's stream map and empty properties before the module sees
		// it in onStreamCreate.
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		module.onStreamCreate(stream);
		byte[] data = ccData((short)0x1420, (short)0x1460, (short)0x4849, (short)0x142f);
		// The whole 12-byte buffer from offset 0 goes through the decoder the module registered.
		decoders.get(0).decodeCCData(1000, data, 0, data.length);
		assertEquals(1, sent.size());
		assertEquals(7, sent.get(0).getInt(""));
	}

	@Test
	public void liveCaptionsGivenAsAnAMFLanguageRenditionAndAsTheWebVTTCuesOfAChunk()
	{
		// The anonymous subclass's initializer sets the AMF and WebVTT converter classes by name
		// before init runs.
		LiveCaptionProviderOnCaption provider = new LiveCaptionProviderOnCaption()
		{
			{
				converterAMFClass = AMFConverter.class.getName();
				converterWebVTTClass = TimedTextToWebVTTConverter.class.getName();
			}
		};
		provider.init("onCaption", null, null);
		// The first entry (61 to 62 s) lies inside the chunk tested below, the second (75 to 76 s)
		// does not.
		provider.addGenericCaption("eng", new TimedTextEntry(61000, 62000, "In the chunk"));
		provider.addGenericCaption("eng", new TimedTextEntry(75000, 76000, "In the next chunk"));
		// A lookup at 61000 ms finds the entry that starts there.
		assertEquals("In the chunk", provider.getLanguageRenditionAMF("eng").getTimedText(61000).getText());
		// a live chunk from 60s to 70s
		assertEquals(1, provider.getTimedTextWebVTT("eng", 60000, 70000).getTimedTextMap().size());
	}

	@Test
	public void captionsConvertedToWebVTTCues()
	{
		TimedTextLanguageRendition rendition = new TimedTextLanguageRendition("eng");
		rendition.addTimedText(new TimedTextEntry(2000, 4500, "<i>Hello</i><br/>World"));
		rendition.addTimedText(new TimedTextEntry(3723004, 3723004, "Later"));
		rendition.addTimedText(new TimedTextEntry(9000000, 9001000, "Much later"));
		// The range 4000 to 3800000 takes the first entry, which ends at 4500, and the one at
		// 3723004; the one at 9000000 lies past the end, so two remain.
		List<TimedTextEntry> entries = rendition.getTimedText(4000, 3800000);
		assertEquals(2, entries.size());
		assertEquals("Later", rendition.getTimedText(3723004).getText());

		TimedTextToWebVTTConverter converter = new TimedTextToWebVTTConverter();
		converter.init(null);
		List<TimedTextWebVTT> cues = converter.convertTimedTextToWebVTT(null, "eng", entries);
		// The italics tags are dropped and the break tag becomes a new line in the cue text.
		assertEquals("00:00:02.000 --> 00:00:04.500\nHello\nWorld\n\n", TimedTextConversionUtils.formatWebVTTCaption(cues.get(0)));
		// 3723004 ms is 1 h 2 min 3.004 s; the entry has equal start and end, and its cue ends
		// five seconds later at 01:02:08.004.
		assertEquals("01:02:03.004 --> 01:02:08.004\nLater\n\n", TimedTextConversionUtils.formatWebVTTCaption(cues.get(1)));
	}

	/** The SRT reader with the settings whose names are hidden: the file's character set and a random access reader that opens it. */
	public static class SRTReader extends TimedTextReaderSRT
	{
		/**
		 * The reader opens the caption file through the test's readable file class and decodes it
		 * as UTF-8, which the umlaut in the SRT text needs.
		 */
		public SRTReader()
		{
			randomAccessReaderClass = MediaReaderTestSetup.ReadableFile.class.getName();
			captionCharSet = "UTF-8";
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a context for movie.mp4 in the setup's folder whose request names the caption file,
	 * makes the provider from an item with the srt extension and indexes the file, so callers get
	 * a provider that has read it.
	 */
	private static VODCaptionProviderSRT srtProvider(MediaReaderTestSetup setup, String captionFile)
	{
		// the provider's reader type and caption file naming rules are hidden: the vhost's reader list holds the SRT reader
		// under the hidden type, and the request names the caption file
		TimedTextRequest request = new TimedTextRequest();
		request.setFilename(captionFile);
		TimedTextMediaReaderContext ctx = new TimedTextMediaReaderContext(new MediaReaderH264(), MediaReaderTestSetup.ReadableFile.class.getName(),
				setup.appInstance, setup.dir.getPath(), "movie.mp4", "mp4", null, request);
		VODTimedTextProviderItem item = new VODTimedTextProviderItem("srt", "file", VODCaptionProviderSRT.class.getName());
		item.setFileExtensions(new String[] {"srt"});
		VODCaptionProviderSRT provider = (VODCaptionProviderSRT)VODTimedTextProviderFactory.createInstance(ctx.mediaReader, ctx, item);
		provider.indexTimedText();
		return provider;
	}

	@Test
	public void srtCaptionFileReadByTheVODCaptionProvider() throws Exception
	{
		File dir = tmp.newFolder();
		// Two cues; the first has two text lines and a non-ASCII letter written as UTF-8.
		Files.write(new File(dir, "movie.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,500\nHello\nW\u00f6rld\n\n2\n00:00:03,000 --> 00:00:04,000\nBye\n".getBytes(StandardCharsets.UTF_8));
		MediaReaderTestSetup setup = new MediaReaderTestSetup(dir, "", SRTReader.class.getName());

		VODCaptionProviderSRT provider = srtProvider(setup, "movie.srt");
		// The SRT file yields a single language, whichever ID the provider gives it.
		assertEquals(1, provider.getSupportedLanguageIDs().size());
		List<TimedTextEntry> captions = provider.getLanguageRendition(provider.getSupportedLanguageIDs().get(0)).getTimedText();
		assertEquals(2, captions.size());
		// the cue time marker is hidden: the index line is taken for the time line, so the time line stays in the text
		assertTrue(captions.get(0).getText(), captions.get(0).getText().endsWith("\nHello\nW\u00f6rld"));
		assertTrue(captions.get(1).getText(), captions.get(1).getText().endsWith("\nBye"));

		// a requested name that leads out of the base path is refused, though it names the same file
		provider = srtProvider(setup, "../" + dir.getName() + "/movie.srt");
		assertTrue(provider.getSupportedLanguageIDs().isEmpty());
	}

	/** An AMF converter as the timed text settings can name one: each caption as it is. */
	public static class AMFConverter implements ITimedTextAMFConverter
	{
		public void init(ITimedTextContext ctx)
		{
		}

		/**
		 * Each entry becomes one AMF caption with its own times, text and the requested language.
		 */
		public List convertTimedTextToAMF(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> entries)
		{
			List<TimedTextAMF> amf = new ArrayList<TimedTextAMF>();
			for (TimedTextEntry entry : entries)
				amf.add(new TimedTextAMF(entry.getStartTime(), entry.getEndTime(), entry.getText(), languageId, null));
			return amf;
		}
	}

	@Test
	public void amfCaptionsOfALanguageTheCaptionFileLacksAreEmpty() throws Exception
	{
		File dir = tmp.newFolder();
		Files.write(new File(dir, "movie.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,500\nHello\n".getBytes(StandardCharsets.UTF_8));
		MediaReaderTestSetup setup = new MediaReaderTestSetup(dir, "", SRTReader.class.getName());
		TimedTextRequest request = new TimedTextRequest();
		request.setFilename("movie.srt");
		TimedTextMediaReaderContext ctx = new TimedTextMediaReaderContext(new MediaReaderH264(), MediaReaderTestSetup.ReadableFile.class.getName(),
				setup.appInstance, setup.dir.getPath(), "movie.mp4", "mp4", null, request);
		// the providers' reader types are hidden: each reads the file through the SRT reader the vhost's list names
		VODTimedTextProviderBase[] providers = {new VODCaptionProviderSRT() {{ converterAMFClass = AMFConverter.class.getName(); }},
				new VODCaptionProviderWebVTT() {{ converterAMFClass = AMFConverter.class.getName(); }},
				new VODCaptionProviderTTML() {{ converterAMFClass = AMFConverter.class.getName(); }}};
		for (VODTimedTextProviderBase provider : providers)
		{
			VODTimedTextProviderItem item = new VODTimedTextProviderItem("srt", "file", provider.getClass().getName());
			item.setFileExtensions(new String[] {"srt"});
			provider.init("srt", item, ctx.mediaReader, ctx);
			provider.indexTimedText();
			// Whatever language the provider reports for the file is the one its single caption is
			// filed under.
			String language = provider.getSupportedLanguageIDs().get(0);
			assertEquals(1, ((ITimedTextProviderAMF)provider).getTimedTextAMF(language, 0, 5000).getTimedTextMap().size());
			// The other language is fra, or spa when the file's language is fra itself, so it
			// always differs from the one the file has.
			assertTrue(((ITimedTextProviderAMF)provider).getTimedTextAMF("fra".equals(language) ? "spa" : "fra", 0, 5000).isEmpty());
		}
	}

	/**
	 * Writes each value into four bytes through BufferUtils, so ints(1, 1000) gives 8 bytes.
	 */
	private static byte[] ints(int... values)
	{
		byte[] bytes = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			BufferUtils.intToByteArray(values[i], bytes, i * 4, 4);
		return bytes;
	}

	@Test
	public void mp4TextSampleTextEndsAtItsLengthPrefix() throws Exception
	{
		// one 3GPP text sample at 0 s: the text "Hi" after its 16 bit length, then a style box
		File dir = tmp.newFolder();
		// 14 bytes: the length 2, the text, then a 10-byte box whose type is styl.
		Files.write(new File(dir, "movie.mp4").toPath(), new byte[] {0, 2, 'H', 'i', 0, 0, 0, 10, 's', 't', 'y', 'l', 0, 0});
		MediaReaderTestSetup setup = new MediaReaderTestSetup(dir, "mp4", MediaReaderTestSetup.H264.class.getName()).withStream("movie");

		// the box types of a file are hidden, so the text track is taken as the parse gives it
		QTAtom atom = new QTAtom("trak", 0, 0, 8);
		// the name of the text data type is hidden
		QTAtomstbl stbl = new QTAtomstbl(atom) {
			public int getDataTrackType()
			{
				return DATATRACKTYPE_TEXT;
			}
		};
		FastIntDirect[] tables = {new FastIntDirect(), new FastIntDirect(), new FastIntDirect()};
		// One sample lasting 1000 units, one sample size of 14 bytes, and a sample-to-chunk entry
		// of three values; with the timescale of 1000 set below, the sample runs from 0 to 1 s.
		byte[][] data = {ints(1, 1000), ints(14), ints(1, 1, 1)};
		for (int i = 0; i < tables.length; i++)
		{
			tables[i].setEntrySize(data[i].length);
			tables[i].setDataSize(4);
			tables[i].setData(data[i]);
		}
		FastLongDirect offsets = new FastLongDirect();
		offsets.setEntrySize(4);
		offsets.setDataSize(4);
		// A single chunk at offset 0, so the sample is the file's first 14 bytes.
		offsets.setData(ints(0));
		stbl.setTimeToSample(tables[0]);
		stbl.setSampleSizes(tables[1]);
		stbl.setSampleToChunk(tables[2]);
		stbl.setChunkOffsets(offsets);
		QTAtomminf minf = new QTAtomminf(atom);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia(atom);
		mdia.setTimescale(1000);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak(atom);
		trak.setMdiaAtom(mdia);
		trak.setTkhdAtom(new QTAtomtkhd(atom));
		QTAtommoov moov = new QTAtommoov(atom);
		moov.addTrak(trak);
		// The reader is given this container, so the provider reads the hand-built track rather
		// than parsing the file.
		final QTMediaContainer file = new QTMediaContainer("", 0, 0, 0);
		file.setMoovAtom(moov);

		TimedTextMediaReaderContext ctx = new TimedTextMediaReaderContext(new MediaReaderH264() {{ container = file; }},
				MediaReaderTestSetup.ReadableFile.class.getName(), setup.appInstance, dir.getPath(), "movie", "mp4", setup.stream, null);
		// the caption character set setting is hidden
		VODCaptionProviderMP4_3GPP provider = new VODCaptionProviderMP4_3GPP() {{ captionCharSet = "UTF-8"; converterAMFClass = AMFConverter.class.getName(); }};
		provider.init("mp4", new VODTimedTextProviderItem("mp4", "file", VODCaptionProviderMP4_3GPP.class.getName()), ctx.mediaReader, ctx);
		provider.indexTimedText();
		String language = provider.getSupportedLanguageIDs().get(0);
		// The text stops where its length prefix ends, so the style box bytes never reach the
		// caption.
		assertEquals("Hi", provider.getLanguageRendition(language).getTimedText().get(0).getText());
		// The AMF map is keyed by start time, here 0 ms.
		assertEquals("Hi", provider.getTimedTextAMF(language, 0, 5000).getTimedTextMap().get(0L).getText());
		assertTrue(provider.getTimedTextAMF("fra".equals(language) ? "spa" : "fra", 0, 5000).isEmpty());

		// the text data message the reader sends for the sample
		MediaReaderH264 reader = (MediaReaderH264)ctx.mediaReader;
		reader.setTrackDataCharSet("UTF-8");
		byte[] sample = Files.readAllBytes(new File(dir, "movie.mp4").toPath());
		// The whole 14-byte sample goes to the reader; the message it returns is read as
		// ISO-8859-1 so each byte maps to one character for the checks below.
		String message = new String(reader.dataDataToAMF(1, trak, sample, 0, sample.length), StandardCharsets.ISO_8859_1);
		// The message holds the sample's text but not the style box type.
		assertTrue(message, message.contains("Hi") && !message.contains("styl"));
	}
}
