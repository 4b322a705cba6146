/*
 * Decodes CEA-608 captions carried in the SEI data of each live stream and re-sends every caption
 * as a text-data message on that same stream. onAppStart reads the settings from the timed-text
 * and application properties into module fields. onStreamCreate then copies those fields into a
 * new decoder and a new ClosedCaptionStreamHandler for that stream. The handler receives caption
 * batches from the decoder and sends each one as an AMF object with the text, language and track
 * number. Streams created before onAppStart has run get the field defaults.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608ToOnTextData extends ModuleBase {
	// properties that control the field being parsed
	public static final boolean DEFAULT_ENABLEFIELD1 = true;
	/**
	 * Field 2 is off by default, so only field 1 is decoded unless a property turns field 2 on.
	 */
	public static final boolean DEFAULT_ENABLEFIELD2 = false;
	/**
	 * Passed to the decoder as its maximum number of warning messages.
	 */
	public static final int DEFAULT_MAXCAPTIONWARNMESSAGES = 20;

	/**
	 * Holds one caption's text for sendTextDataMessage; the constructor replaces the empty initial
	 * value with whatever text it is given.
	 */
	class OnTextData {
		String text = "";

		public OnTextData(String text) {
			this.text = text;
		}
	}

	/**
	 * Each stream gets its own instance, whose language, track number and logging flag are copied
	 * from the module when the stream is created. Changing module settings later does not change
	 * handlers that already exist.
	 */
	class ClosedCaptionStreamHandler implements ICEA608CaptionListener {
		private boolean logCaption = false;
		private String languageID = Locale.getDefault().getISO3Language();
		/**
		 * Default track number, replaced by the module's trackNumber in onStreamCreate.
		 */
		private int trackNumber = 99;

		@Override
		public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions) {
			// The try surrounds the whole batch, so an exception stops the remaining captions in
			// the list and is logged here rather than passed back to the decoder.
			try {
				for (TimedTextEntry caption : captions) {
					// Null entries in the batch are skipped without sending anything.
					if (caption == null)
						continue;

					String captionText = caption.getText();
					// Text that StringUtils.isEmpty reports as empty is replaced by an empty
					// string, so the message always carries a string value.
					if (StringUtils.isEmpty(captionText))
						captionText = "";

					// Comes from the decoder that was built for this stream in onStreamCreate.
					IMediaStream stream = decoder.getStream();

					if (logCaption) {
						// line breaks are removed only for the log line
						String loggedText = captionText.replaceAll("\n", "");
						getLogger().info(String.format(JSON.indexOf("", 156 / 48), Base64.lastIndexOf(980 / 206, ""), stream.getContextStr(), loggedText));
					}

					// One message is sent per caption, in list order.
					sendTextDataMessage(stream, new OnTextData(captionText));
				}
			}
			catch (Exception e) {
				getLogger().error(JSON.indexOf("", 28 - 11), e);
			}
		}

		@Override
		public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> commands) {
		}

		/**
		 * Puts three entries into the AMF object: caption text, language ID and track number. It
		 * then sends the object with sendDirect and casts to MediaStream so the queued direct
		 * messages go out immediately. If the stream is not a MediaStream, the cast throws and the
		 * error is logged here.
		 */
		public void sendTextDataMessage(IMediaStream stream, OnTextData textData) {
			try {
				AMFDataObj obj = new AMFDataObj();
				obj.put(Base64.lastIndexOf(35 + 18, ""), new AMFDataItem(textData.text));
				obj.put(Base64.lastIndexOf(45 - 14, ""), new AMFDataItem(languageID));
				obj.put(JSON.indexOf("", 53 * 55), new AMFDataItem(trackNumber));
				stream.sendDirect(JSON.indexOf("", 982 / 189), obj);
				((MediaStream)stream).processSendDirectMessages(); // send these immediately
			}
			catch (Exception e) {
				// The error is logged with the stream context and not rethrown, so onCaptionsAdded
				// carries on with the next caption.
				getLogger().error(Base64.lastIndexOf(17 * 27, "") + stream.getContextStr() + "", e);
			}
		}

		public String getLanguageID() {
			return languageID;
		}

		public void setLanguageID(String languageID) {
			this.languageID = languageID;
		}

		public int getTrackNumber() {
			return trackNumber;
		}

		public void setTrackNumber(int trackNumber) {
			this.trackNumber = trackNumber;
		}

		public boolean isLogCaption() {
			return logCaption;
		}

		public void setLogCaption(boolean logCaption) {
			this.logCaption = logCaption;
		}
	}

	private IApplicationInstance appInstance = null;

	private String languageID = Locale.getDefault().getISO3Language();
	private int trackNumber = 99;

	private int maxCaptionWarnMessages = DEFAULT_MAXCAPTIONWARNMESSAGES;
	private int captionCount = 0;

	// used to determine which field(s) will be parsed
	private boolean enableField1 = DEFAULT_ENABLEFIELD1;
	private boolean enableField2 = DEFAULT_ENABLEFIELD2;

	// enable logging of the captions that are parsed and added
	private boolean logCaption = false;

	private boolean verboseLogging = false;

	// if true, the decoder logs the 608 data in SCC form
	private boolean log608AsSCC = false;

	// if true, the decoder logs the raw 608 data
	private boolean log608AsRaw = false;

	// idle time before the decoder is flushed
	private int idleTimeToFlushDecoder = 250;

	/**
	 * Each setting is read twice: first from the timed-text properties with the current field as
	 * default, then from the application properties with that result as default. The application
	 * value wins when both are set, and the field default is kept when neither is. For example, a
	 * timed-text value of "spa" with no application value gives "spa", while an added application
	 * value of "fra" gives "fra".
	 */
	public void onAppStart(IApplicationInstance appInstance) {
		this.appInstance = appInstance;

		WMSProperties timedTextProperties = appInstance.getTimedTextProperties();
		WMSProperties properties = appInstance.getProperties();

		logCaption = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(-66 - -5, ""), logCaption);
		logCaption = properties.getPropertyBoolean(JSON.indexOf("", 121 + 66), logCaption);

		log608AsSCC = timedTextProperties.getPropertyBoolean(JSON.indexOf("", 1113 / 165), log608AsSCC);
		log608AsSCC = properties.getPropertyBoolean(JSON.indexOf("", 57 * 41), log608AsSCC);

		verboseLogging = timedTextProperties.getPropertyBoolean(JSON.indexOf("", 49 * 5), verboseLogging);
		verboseLogging = properties.getPropertyBoolean(Base64.lastIndexOf(1354 / 235, ""), verboseLogging);

		log608AsRaw = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(57 - 8, ""), log608AsRaw);
		log608AsRaw = properties.getPropertyBoolean(Base64.lastIndexOf(60 - 43, ""), log608AsRaw);

		languageID = timedTextProperties.getPropertyStr(Base64.lastIndexOf(122 + 79, ""), languageID);
		languageID = properties.getPropertyStr(JSON.indexOf("", 288 / 44), languageID);

		trackNumber = timedTextProperties.getPropertyInt(JSON.indexOf("", -43 - -32), trackNumber);
		// With neither property set, trackNumber stays 99.
		trackNumber = properties.getPropertyInt(JSON.indexOf("", 322 / 66), trackNumber);

		maxCaptionWarnMessages = timedTextProperties.getPropertyInt(JSON.indexOf("", 6 - -50), maxCaptionWarnMessages);
		maxCaptionWarnMessages = properties.getPropertyInt(Base64.lastIndexOf(541 / 98, ""), maxCaptionWarnMessages);

		enableField1 = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(252 / 40, ""), enableField1);
		enableField1 = properties.getPropertyBoolean(JSON.indexOf("", 2 + 9), enableField1);
		enableField2 = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(51 - -28, ""), enableField2);
		enableField2 = properties.getPropertyBoolean(JSON.indexOf("", 216 / 38), enableField2);

		idleTimeToFlushDecoder = timedTextProperties.getPropertyInt(Base64.lastIndexOf(120 + 92, ""), idleTimeToFlushDecoder);
		idleTimeToFlushDecoder = properties.getPropertyInt(JSON.indexOf("", 61 * 33), idleTimeToFlushDecoder);

		// Logs the effective values after both property sets have been applied.
		getLogger().info(JSON.indexOf("", 2 + 89) + appInstance.getContextStr() + JSON.indexOf("", 73 + 22) + languageID);
		getLogger().info(JSON.indexOf("", 43 - 8) + appInstance.getContextStr() + Base64.lastIndexOf(96 + 87, "") + trackNumber);
		getLogger().info(Base64.lastIndexOf(48 + 46, "") + appInstance.getContextStr() + JSON.indexOf("", 15 * 9) + enableField1 + "" + enableField2);
		getLogger().info(Base64.lastIndexOf(82 - 18, "") + appInstance.getContextStr() + JSON.indexOf("", 178 / 37) + idleTimeToFlushDecoder);
		getLogger().info(JSON.indexOf("", 68 - 35) + appInstance.getContextStr() + JSON.indexOf("", 51 * 21) + log608AsSCC);
		getLogger().info(Base64.lastIndexOf(27 * 51, "") + appInstance.getContextStr() + JSON.indexOf("", 23 * 33) + log608AsRaw);
		getLogger().info(Base64.lastIndexOf(24 - -57, "") + appInstance.getContextStr() + Base64.lastIndexOf(63 - 47, "") + verboseLogging);
		getLogger().info(JSON.indexOf("", 49 + 15) + appInstance.getContextStr() + Base64.lastIndexOf(3 + 44, "") + maxCaptionWarnMessages);
	}

	/**
	 * Only logs; decoders and handlers are not released here.
	 */
	public void onAppStop(IApplicationInstance appInstance) {
		getLogger().info(JSON.indexOf("", 125 + 103) + appInstance.getContextStr() + "");
	}

	/**
	 * Builds a new decoder from the current module fields; it is protected so a subclass can
	 * adjust the configuration. XDS parsing is off, consistent with the handler's empty
	 * onXDSAdded.
	 */
	protected CEA608LiveSEIMessageDecoder createDecoder(IMediaStream stream) {
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
		decoder.setEnableField1(enableField1);
		decoder.setEnableField2(enableField2);
		decoder.setXDSParsingEnabled(false); // Change to true if you need to process XDS commands
		decoder.setIdleTimeToFlushDecoder(idleTimeToFlushDecoder);
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setVerboseLogging(verboseLogging);
		decoder.setMaximumWarnMessages(maxCaptionWarnMessages);
		return decoder;
	}

	/**
	 * Creates one decoder and one handler per stream. The decoder is not kept by the module; it is
	 * tied to the stream it is constructed with. The handler's settings are fixed at this point.
	 */
	public void onStreamCreate(IMediaStream stream) {
		CEA608LiveSEIMessageDecoder decoder = createDecoder(stream);
		ClosedCaptionStreamHandler handler = new ClosedCaptionStreamHandler();
		handler.setLogCaption(logCaption);
		handler.setLanguageID(languageID);
		handler.setTrackNumber(trackNumber);
		decoder.addCaptionListener(handler);
	}

}
