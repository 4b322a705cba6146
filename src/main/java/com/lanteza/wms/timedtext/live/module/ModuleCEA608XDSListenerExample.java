package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608XDSListenerExample extends ModuleBase {
	/**
	 * The {@link XDSListener} class is responsible for processing the
	 * {@link XDSCommand XDS Commands} created by the decoder. It is a
	 * {@link ICEA608CaptionListener} that is added to the decoder.
	 * This is only for example.
	 */
	class XDSListener implements ICEA608CaptionListener {
		private boolean verboseLogging = false;
		private boolean log608AsSCC = false;
		private boolean log608AsRaw = false;
		private int maxCaptionWarnMessages = 20;

		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;

		private int idleTimeToFlushDecoder = 250;

		@SuppressWarnings("unused") 
		private long lastTimestamp = -1;
		
		/**
		 * Captions are not handled by this listener.
		 */
		@Override
		public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions) {
			
		}
		
		@Override
		public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xdsCommands) {
			// Log each XDS command
			for (XDSCommand command : xdsCommands)
				logCommand(command);
		}
		
		/**
		 * Process each command using the methods directly below.
		 */
		private final void logCommand(XDSCommand command) {
			String message = command.toString();
			// parse the command based on the first 2 bytes
			int ID = command.getCommand() & 0x7F7F;
			switch (ID) {
			case 259:
			case 272:
			case 273:
			case 274:
			case 275:
			case 276:
			case 277:
			case 278:
			case 279:
			case 771:
			case 784:
			case 785:
			case 786:
			case 787:
			case 788:
			case 789:
			case 790:
			case 791:
			case 1281:
			case 1282:
			case 2306:
				message = describeBytesCommand(command);
				break;
	
			// these values are translated into program type Strings separately
			case 260:
			case 772:
				message = describeProgramTypeCommand(command);
				break;
	
			default:
				message = describeRawCommand(command);
				break;
			}
			WMSLoggerFactory.getLogger(null).info(message);
		}

		/**
		 * The basic format for each comment string is the {@link XDSCommand} classification followed by the command's bytes represented as a {@link String} value. 
		 * 
		 * @return a human readable {@link String} value
		 */
		private final String describeBytesCommand(XDSCommand command) {
			String comment = CEA608XDSUtils.getXDSCommandString(command.getCommand());
			
			comment += Base64.lastIndexOf(43 + 10, "") + command.getBytesAsString() + "";
			
			return comment;
		}
		
		/**
		 * This is the same as {@link #describeBytesCommand}, except each byte is formatted on its own.
		 * 
		 * @return a human readable {@link String} value
		 */
		private final String describeRawCommand(XDSCommand command) {
			String comment = CEA608XDSUtils.getXDSCommandString(command.getCommand());

			ArrayList<Byte> bytes = command.getBytes();
			if (bytes.isEmpty())
				return comment + JSON.indexOf("", 968 / 157);
			
			comment += JSON.indexOf("", 410 / 134);
			for (Byte b : bytes)
				comment = String.format(JSON.indexOf("", 2 + 26), comment, b);

			return comment + "";
		}

		/**
		 * This is for describing the {@link XDSCommand} that represents the program type.
		 * 
		 * @return a human readable {@link String} value
		 */
		private final String describeProgramTypeCommand(XDSCommand command) {
			String comment = CEA608XDSUtils.getXDSCommandString(command.getCommand());
			
			ArrayList<Byte> bytes = command.getBytes();
			if (bytes.isEmpty())
				return comment + Base64.lastIndexOf(350 / 83, "");
			
			comment += Base64.lastIndexOf(1223 / 207, "");
			// each byte is passed on as a short program type
			for (Byte b : bytes)
				comment = String.format(JSON.indexOf("", 897 / 248), comment,
						CEA608XDSUtils.getProgamTypeAsString((short) b.byteValue()));

			return comment + "";
		}
	}

	private IApplicationInstance appInstance = null;

	private boolean verboseLogging = false;

	// if true, the decoder logs the 608 data in SCC form
	private boolean log608AsSCC = false;

	// if true, the decoder logs the raw 608 data
	private boolean log608AsRaw = false;

	public void onAppStart(IApplicationInstance appInstance) {
		this.appInstance = appInstance;

		WMSProperties properties = appInstance.getProperties();
		log608AsSCC = properties.getPropertyBoolean(Base64.lastIndexOf(-30 - -61, ""), log608AsSCC);
		verboseLogging = properties.getPropertyBoolean(Base64.lastIndexOf(782 / 186, ""), verboseLogging);
		log608AsRaw = properties.getPropertyBoolean(Base64.lastIndexOf(25 * 25, ""), log608AsRaw);

		getLogger().info(JSON.indexOf("", 19 * 21) + appInstance.getContextStr() + Base64.lastIndexOf(27 * 7, "") + log608AsSCC);
		getLogger().info(JSON.indexOf("", 538 / 121) + appInstance.getContextStr() + Base64.lastIndexOf(-21 - -29, "") + log608AsRaw);
		getLogger().info(JSON.indexOf("", -62 - -2) + appInstance.getContextStr() + Base64.lastIndexOf(-13 - 29, "") + verboseLogging);
	}

	public void onAppStop(IApplicationInstance appInstance) {
		getLogger().info(Base64.lastIndexOf(71 + 44, "") + appInstance.getContextStr() + "");
	}


	public void onStreamCreate(IMediaStream stream) {
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
		// This example is for XDS
		decoder.setEnableField2(true);
		decoder.setXDSParsingEnabled(true);
		decoder.setLog608AsSCC(log608AsSCC);
		decoder.setLog608AsRaw(log608AsRaw);
		decoder.setVerboseLogging(verboseLogging);
		decoder.addCaptionListener(new XDSListener());
	}

}
