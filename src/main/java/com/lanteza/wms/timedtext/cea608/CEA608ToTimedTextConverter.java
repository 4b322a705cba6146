/*
 * Turns a stream of CEA-608 byte pairs into timed text entries and XDS packets. Each
 * TimedTextCEA608 given to processNext goes to one inner per-field converter for each enabled
 * field. That converter keeps only the pairs tagged with its field, strips parity, and sorts each
 * pair as XDS, control or character. It then updates its caption mode and its per-channel display
 * memories. Finished captions and XDS commands queue inside the field converters and are drained
 * through getPendingCaptions and getPendingXDSData, which return field 0 items before field 1
 * items. Warnings and errors pass up through the parent to a pluggable handler, which by default
 * is the converter itself and logs them.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own default error handler, so a new instance logs parser warnings and errors until
 * setParserErrorHandler installs another one.
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler
{
	/**
	 * Logger key for every log line written by this class and by its inner field converter.
	 */
	private static final Class<CEA608ToTimedTextConverter> converterClass = CEA608ToTimedTextConverter.class;
	
	/**
	 * Index equals the field number carried by each CEA608Command; the constructor creates both
	 * entries, so callers may index 0 and 1 without null checks.
	 */
	private CEA608ToTimedTextSingleFieldConverter fieldConverters[];
	/**
	 * A null handler makes notifyParserWarning and notifyParserError drop messages silently.
	 */
	private ICEA608TimedTextParserErrorHandler parserErrorHandler = this;
	/**
	 * Both flags start true and gate only the logging done by the default handler methods below.
	 */
	private boolean parserWarningsEnabled = true;
	private boolean parserErrorsEnabled = true;
	private boolean debugVerboseParsing = false;
	
	/**
	 * Prefix put in front of every logged message so lines from several streams can be told apart.
	 */
	protected String contextStr = "";
	
	/**
	 * Mirrored into both field converters by its setter; when true the parity test itself is
	 * skipped, not just its warning, so bad pairs are parsed as if valid.
	 */
	private boolean skipParityWarnings = false;
	/**
	 * Only indexes 0 and 1 can be reached, because the accessors bound the id by the converter
	 * count rather than by this array's length; fields 0 and 1 start enabled.
	 */
	private boolean[] fieldEnabled = new boolean[] {true, true, false, false};
	
	public CEA608ToTimedTextConverter()
	{
		fieldConverters = new CEA608ToTimedTextSingleFieldConverter[2];
		fieldConverters[0] = new CEA608ToTimedTextSingleFieldConverter((short)0, this);
		fieldConverters[1] = new CEA608ToTimedTextSingleFieldConverter((short)1, this);
	}
	
	/**
	 * Ids outside 0..1 are ignored silently; disabling a field stops feeding it but leaves its
	 * memories and queues as they are.
	 */
	public void setFieldEnabled(short id, boolean state)
	{
		if (id < 0 || id > fieldConverters.length - 1)
			return;
		fieldEnabled[id] = state;
	}
	
	public boolean isFieldEnabled(short id)
	{
		if (id < 0 || id > fieldConverters.length - 1)
			return false;
		return fieldEnabled[id];
	}
	
	/**
	 * XDS data is only handled on the field 1 converter (index 1), so this flag never affects
	 * field 0.
	 */
	public void setXDSParsingEnabled(boolean xdsParsingEnabled)
	{
		fieldConverters[1].setXDSParsingEnabled(xdsParsingEnabled);
	}
	
	public boolean isXDSParsingEnabled()
	{
		return fieldConverters[1].isXDSParsingEnabled();
	}

	public ICEA608TimedTextParserErrorHandler getParserErrorHandler()
	{
		return parserErrorHandler;
	}

	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler parserErrorHandler)
	{
		this.parserErrorHandler = parserErrorHandler;
	}
	
	public boolean isDebugVerboseParsing()
	{
		return debugVerboseParsing;
	}
	
	/**
	 * Pushed down to both field converters, which check their own copy before each log call.
	 */
	public void setDebugVerboseParsing(boolean debugVerboseParsing)
	{
		this.debugVerboseParsing = debugVerboseParsing;
		fieldConverters[0].setDebugVerboseParsing(debugVerboseParsing);
		fieldConverters[1].setDebugVerboseParsing(debugVerboseParsing);
	}
	
	public boolean isSkipParityWarnings()
	{
		return skipParityWarnings;
	}

	/**
	 * Pushed to both field converters so verifyParity in each sees the same setting.
	 */
	public void setSkipParityWarnings(boolean skipParityWarnings)
	{
		this.skipParityWarnings = skipParityWarnings;
		fieldConverters[0].setSkipParityWarnings(skipParityWarnings);
		fieldConverters[1].setSkipParityWarnings(skipParityWarnings);
	}
	
	/**
	 * Each enabled converter receives the whole packet and filters its commands by field itself,
	 * so the same packet can be passed to both.
	 */
	public void processNext(TimedTextCEA608 cc)
	{
		if (fieldEnabled[0])
			fieldConverters[0].processNext(cc);
		if (fieldEnabled[1])
			fieldConverters[1].processNext(cc);
	}

	/**
	 * Runs on both fields whatever fieldEnabled says, forcing text still held in display memories
	 * out into the pending queue; call it before a final drain.
	 */
	public void flush()
	{
		fieldConverters[0].flush();
		fieldConverters[1].flush();
	}
	
	/**
	 * Locks this object while each child locks its own list, so a lock order of parent then child
	 * is kept here and in getPendingCaptions.
	 */
	public boolean hasPendingCaption()
	{
		boolean ret = false;
		synchronized(this)
		{
			ret = fieldConverters[0].hasPendingCaption() || fieldConverters[1].hasPendingCaption();
		}
		return ret;
	}
	
	/**
	 * Draining removes the entries from the children; the result holds field 0 entries first, then
	 * field 1, and is empty rather than null when nothing is pending.
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions()
	{
		ArrayList<TimedTextEntry> list = new ArrayList<TimedTextEntry>();
		if (hasPendingCaption())
		{
			synchronized(this)
			{
				list.addAll(fieldConverters[0].getPendingCaptions());
				list.addAll(fieldConverters[1].getPendingCaptions());
			}				
		}
		return list;
	}
	
	public boolean hasPendingXDSData()
	{
		boolean ret = false;
		synchronized(this)
		{
			ret = fieldConverters[0].hasPendingXDSData() || fieldConverters[1].hasPendingXDSData();
		}
		return ret;
	}
	
	/**
	 * Same drain pattern as getPendingCaptions, applied to the queued XDS commands.
	 */
	public ArrayList<XDSCommand> getPendingXDSData()
	{
		ArrayList<XDSCommand> list = new ArrayList<XDSCommand>();
		if (hasPendingXDSData())
		{
			synchronized(this)
			{
				list.addAll(fieldConverters[0].getPendingXDSData());
				list.addAll(fieldConverters[1].getPendingXDSData());
			}				
		}
		return list;
	}
	
	/**
	 * Passes this converter as the source so a shared handler can tell converters apart.
	 */
	public void notifyParserWarning(String msg)
	{
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserWarning(this, msg);
	}
	
	public void notifyParserError(String msg)
	{
		if (parserErrorHandler != null)
			parserErrorHandler.handleParserError(this, msg);
	}
	
	/**
	 * Default warning sink: the message is logged with contextStr in front, only while
	 * parserWarningsEnabled is true.
	 */
	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String msg)
	{
		if (parserWarningsEnabled)
			WMSLoggerFactory.getLogger(converterClass).warn(contextStr + msg);
	}

	/**
	 * Errors are also written at warn level, gated by parserErrorsEnabled.
	 */
	@Override
	public void handleParserError(CEA608ToTimedTextConverter converter, String msg)
	{
		if (parserErrorsEnabled)
			WMSLoggerFactory.getLogger(converterClass).warn(contextStr + msg);
	}
	
	/**
	 * State machine for one field: it tracks the caption mode, the control channel and the timing,
	 * and keeps an on-screen and an off-screen display memory for each of the two channels in that
	 * field.
	 */
	class CEA608ToTimedTextSingleFieldConverter
	{
		private CEA608ToTimedTextConverter parent;
		private short field = 0;
		private boolean debugVerboseParsing = false;
		private boolean skipParityWarnings = false;
		/**
		 * Raw value, parity bits included, of the last control pair acted on; a second identical
		 * pair in a row is dropped as a repeat.
		 */
		private short lastCommand;
		// 0 unknown, 1 pop-on, 2-4 roll-up, 5 paint-on, 6 text, 7 ITV, 8 XDS
		private int captionMode = 0;
		
		/**
		 * Channel of the most recent accepted control pair; drawing, tabs and backspaces go to
		 * this channel's memory, not to the channel of the character pair.
		 */
		private short ccChannel = 0;
		/**
		 * -1 means unset; the next processNext fills it with the packet time, and emitted captions
		 * span from it to currentTime.
		 */
		protected long currentStartTime = -1;
		/**
		 * Start time of the packet being processed, used as the end time of captions emitted while
		 * parsing it.
		 */
		protected long currentTime = 0;
		private long lastCharacterTime = -1;
		private long lastDisplayTime = -1;
		/**
		 * In non-roll-up modes text is written into onScreenMemories and EOC swaps the pair; in
		 * roll-up modes text is written into offScreenMemories and emitted from there.
		 */
		private CEA608DisplayMemory onScreenMemories[];
		private CEA608DisplayMemory offScreenMemories[];
		
		/**
		 * Guarded by its own monitor, because addEntry runs on the parsing thread while drains may
		 * come from another.
		 */
		private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
		
		/**
		 * Receives XDS data bytes; while null, data pairs in XDS mode are thrown away.
		 */
		private XDSCommand currentXDSCommand = null;
		private ArrayList<XDSCommand> pendingXDSCommands = new ArrayList<XDSCommand>();
		/**
		 * Caption mode to return to when an XDS end pair arrives; it is whatever captionMode held
		 * when the start or continue pair came.
		 */
		private int savedMode = 0;
		/**
		 * In-progress XDS commands keyed by their start-form code, so a continue pair can resume
		 * the packet it interrupted.
		 */
		private HashMap<Short, XDSCommand> xdsCommandsByType = new HashMap<Short, XDSCommand>();
		
		private boolean xdsParsingEnabled = false;
		
		private boolean enabledChannels[] = new boolean[] {true, true};
		private boolean activeChannels[] = new boolean[] {true, true};
		
		/**
		 * Set after one warning or error is forwarded and cleared on each mode change, so a run of
		 * bad pairs in one mode reports only once.
		 */
		private boolean notificationSent = false;
		
		/**
		 * Both channels get their own on-screen and off-screen memory, each created with this
		 * converter as its owner.
		 */
		public CEA608ToTimedTextSingleFieldConverter(short field, CEA608ToTimedTextConverter parent)
		{
			this.parent = parent;
			this.field = field;
			
			onScreenMemories = new CEA608DisplayMemory[2];
			onScreenMemories[0] = new CEA608DisplayMemory((short)0, this);
			onScreenMemories[1] = new CEA608DisplayMemory((short)1, this);
			
			offScreenMemories = new CEA608DisplayMemory[2];
			offScreenMemories[0] = new CEA608DisplayMemory((short)0, this);
			offScreenMemories[1] = new CEA608DisplayMemory((short)1, this);
		}

		public void setXDSParsingEnabled(boolean xdsParsingEnabled)
		{
			this.xdsParsingEnabled = xdsParsingEnabled;
		}
		
		public boolean isXDSParsingEnabled()
		{
			return xdsParsingEnabled;
		}
		
		public boolean isDebugVerboseParsing()
		{
			return debugVerboseParsing;
		}
		
		public void setDebugVerboseParsing(boolean debugVerboseParsing)
		{
			this.debugVerboseParsing = debugVerboseParsing;
		}

		public boolean isSkipParityWarnings()
		{
			return skipParityWarnings;
		}

		public void setSkipParityWarnings(boolean skipParityWarnings)
		{
			this.skipParityWarnings = skipParityWarnings;
		}
		
		/**
		 * Time is taken from the packet before any command is parsed, so every entry emitted while
		 * parsing this packet ends at this packet's start time.
		 */
		public void processNext(TimedTextCEA608 cc)
		{
			currentTime = cc.getStartTime();
			if (currentStartTime == -1)
				currentStartTime = currentTime;
			
			for (CEA608Command ccCommand : cc.ccCommands)
			{
				// Commands for the other field are skipped here; the other converter takes them
				// from the same packet.
				if (ccCommand.field != field)
					continue;
				parseCommand(ccCommand);
			}
		}
		
		/**
		 * Roll-up text is emitted straight from the off-screen memory. Otherwise a synthetic EOC
		 * on the channel's own code is run, which swaps the memories and emits only when the mode
		 * is pop-on.
		 */
		public void flush()
		{
			if (isRollUpMode())
			{
				if (offScreenMemories[0] != null && offScreenMemories[0].hasCharacters())
					emitCaption((short)0);
				if (offScreenMemories[1] != null && offScreenMemories[1].hasCharacters())
					emitCaption((short)1);
			}
			else
			{
				if (onScreenMemories[0] != null && onScreenMemories[0].hasCharacters())
					handleControlCodeEOC(new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
				if (onScreenMemories[1] != null && onScreenMemories[1].hasCharacters())
					handleControlCodeEOC(new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
			}
		}
		
		/**
		 * The null test never fails, since the list is final in practice and assigned at
		 * construction.
		 */
		public boolean hasPendingCaption()
		{
			synchronized(pendingCaptions)
			{
				return pendingCaptions != null ? !pendingCaptions.isEmpty() : false;
			}	
		}
		
		/**
		 * The check and the drain lock separately; an entry added between them is still caught,
		 * because addAll and clear run under one lock.
		 */
		public ArrayList<TimedTextEntry> getPendingCaptions()
		{
			ArrayList<TimedTextEntry> list = new ArrayList<TimedTextEntry>();
			if (hasPendingCaption())
			{
				synchronized(pendingCaptions)
				{
					list.addAll(pendingCaptions);
					pendingCaptions.clear();
				}				
			}
			return list;
		}
		
		public boolean hasPendingXDSData()
		{
			synchronized(pendingXDSCommands)
			{
				return pendingXDSCommands != null ? !pendingXDSCommands.isEmpty() : false;
			}	
		}
		
		public ArrayList<XDSCommand> getPendingXDSData()
		{
			ArrayList<XDSCommand> list = new ArrayList<XDSCommand>();
			if (hasPendingXDSData())
			{
				synchronized(pendingXDSCommands)
				{
					list.addAll(pendingXDSCommands);
					pendingXDSCommands.clear();
				}				
			}
			return list;
		}
		
		/**
		 * Returns false only when parity fails; all other pairs are consumed, even unknown ones.
		 * Classification order: XDS high bytes first, then control high bytes, then everything
		 * else as data or characters.
		 */
		protected boolean parseCommand(CEA608Command ccCommand)
		{
			short dataRaw = ccCommand.command;
			if (!verifyParity(ccCommand))
				return false;
				
			// Masking with 0x7f drops each byte's parity bit, so raw 0x9420 gives a high byte of
			// 0x14 and a low byte of 0x20.
			byte highByte = (byte)((dataRaw & 0x7f00) >> 8);
			byte lowByte = (byte)((dataRaw & 0x7f));
			short field = ccCommand.field;
					
			// Only the high byte decides XDS (0x01 to 0x0f); the low byte is not looked at here.
			if (isXDSByte(highByte, lowByte))
			{
				if (parseXDSControlCode(ccCommand))
					return true;
				notifyParserWarning(String.format(Base64.lastIndexOf(63 * 31, ""), ccCommand));
				return true;
			}
			else if (isControlByte(highByte))
			{
				// Repeats are dropped only once, since lastCommand is reset: for 0x942C sent three
				// times, the first runs, the second is skipped and the third runs again.
				if (dataRaw == lastCommand)
				{
					lastCommand = 0;
					return true; // ignore redundant commands
				}
				
				// The channel is stored before dispatch because handleTab2, drawBackspace2 and
				// RTD/TR read the field rather than the command.
				ccChannel = ccCommand.getCCChannel();
				lastCommand = dataRaw;
				
				// The first parser that claims the pair wins, so the order matters: for example,
				// the extended-character parser accepts any low byte for its high bytes and relies
				// on midrow codes being claimed first.
				if (parseMiscControl(ccCommand))
					return true;
				if (parsePreambleControl(ccCommand))
					return true;
				if (parseMidrowControl(ccCommand))
					return true;
				if (parseExtendedCharacterControl(ccCommand))
					return true;
				if (parseNorpakControl(ccCommand))
					return true;
				if (parseControlCode(ccCommand))
					return true;

				// An unclaimed control pair reports an error and is still consumed.
				handleUnhandledCommand(ccCommand);
				return true; // ignore control command
			}
			else
			{
				// In XDS mode every data pair goes to the open XDS command, null pairs included;
				// zero bytes are dropped inside appendXDSBytes.
				if (captionMode == 8)
				{
					appendXDSBytes(ccCommand, highByte, lowByte);
					return true;
				}
				else if (highByte == 0 && lowByte == 0)
				{
					// Null padding leaves lastCommand alone, so a control code repeated with only
					// padding between the copies still counts as a repeat.
					handleExtendedNullPadding(ccCommand);
					return true;
				}
				else
				{
					// Clearing lastCommand after text lets the same control code be acted on again
					// after the characters.
					lastCommand = 0;
					handleCharacterPair(ccCommand, highByte, lowByte);
					return true;
				}
			}
		}

		/**
		 * The high byte is decoded before the low one so characters reach the memory in sent
		 * order. isReserved always returns false, so the high byte is always decoded. Drawing
		 * happens inside decoding; the returned characters only feed the debug log.
		 */
		private final void handleCharacterPair(CEA608Command cc, byte highByte, byte lowByte)
		{
			Character hbc = null;
			Character lbc = null;
			if (!isReserved(highByte))
				hbc = decodeCharacter(cc, highByte);
			lbc = decodeCharacter(cc, lowByte);
			if (debugVerboseParsing)
				logCommand(cc, String.format(JSON.indexOf("", -2 + 19), highByte, lowByte, hbc == null ? "" : hbc, lbc == null ? "" : lbc));
		}

		/**
		 * Bytes are appended only while a command is open; zero bytes are skipped as padding.
		 */
		private final void appendXDSBytes(CEA608Command cc, byte highByte, byte lowByte)
		{
			if (debugVerboseParsing && xdsParsingEnabled)
				logCommand(cc, String.format(JSON.indexOf("", 69 - 2), highByte, lowByte));
			if (currentXDSCommand == null)
				return;
			if (highByte != 0)
				currentXDSCommand.add(highByte);
			if (lowByte != 0)
				currentXDSCommand.add(lowByte);
		}

		/**
		 * Values below 0x20 are control values and give null. A Java byte cannot exceed 0x7f, and
		 * negative bytes already fail the first test.
		 */
		private final Character decodeCharacter(CEA608Command cc, byte lowByte)
		{
			if (lowByte < 0x20)
				return null;
			if (lowByte > 0x7f)
				return null;
			return handleCharacter(cc, lowByte);
		}

		private final boolean isReserved(byte nextHighByte)
		{
			return false;
		}

		/**
		 * All-zero pairs count as padding; any other pair with an XDS high byte goes to
		 * handleXDSData, so this method always claims the pair.
		 */
		protected boolean parseXDSControlCode(CEA608Command ccCommand)
		{
			byte highByte = ccCommand.getHighByteNoParity();
			byte lowByte = ccCommand.getLowByteNoParity();
			if (highByte == 0 && lowByte == 0)
			{
				handleExtendedNullPadding(ccCommand);
				return true;
			}
			handleXDSData(ccCommand, highByte, lowByte);
			return true;
		}
		
		/**
		 * Masking with 0x77 clears bit 0x08, so 0x1f folds onto 0x17; only low bytes 0x24 to 0x2a
		 * qualify, since 0x21 to 0x23 are taken earlier as tab offsets.
		 */
		protected boolean parseNorpakControl(CEA608Command ccCommand)
		{
			byte highByte = (byte) (ccCommand.getHighByteNoParity() & 0x77);
			byte lowByte = ccCommand.getLowByteNoParity();
			
			if ((highByte != 0x17) || (lowByte < 0x24 || lowByte > 0x2a))
				return false;
				
			handleNorpakCommand(ccCommand);
			return true;
		}
		
		/**
		 * After the 0x77 mask, 0x19 to 0x1b fold onto 0x11 to 0x13. Every low byte is accepted, so
		 * pairs claimed by earlier parsers never reach here.
		 */
		protected boolean parseExtendedCharacterControl(CEA608Command ccCommand)
		{
			byte highByte = (byte) (ccCommand.getHighByteNoParity() & 0x77);
			byte lowByte = ccCommand.getLowByteNoParity();
			
			if ((highByte != 0x11) && (highByte != 0x12) && (highByte != 0x13))
				return false;
			
			handleExtendedCharacter(ccCommand, lowByte);
			return true;
		}
		
		/**
		 * Low bytes 0x20 to 0x2d pick a colour in ARGB, with odd codes adding underline; 0x2e sets
		 * italics and 0x2f sets italics with underline. The change always goes to the on-screen
		 * memory of the command's own channel, whatever the mode.
		 */
		protected boolean parseMidrowControl(CEA608Command ccCommand)
		{
			byte highByte = ccCommand.getHighByteNoParity();
			byte lowByte = ccCommand.getLowByteNoParity();
			
			if (!(highByte == 0x11 || highByte == 0x19) || (lowByte < 0x20 || lowByte > 0x2f))
				return false;
			
			String msg = "";
			
			switch (lowByte)
			{
				case 0x20:
					applyForegroundColor(ccCommand, 0xffffffff, false, false, JSON.indexOf("", 698 / 191));
					return true;
				case 0x21:
					applyForegroundColor(ccCommand, 0xffffffff, true, false, Base64.lastIndexOf(-58 - -41, ""));
					return true;
				case 0x22:
					applyForegroundColor(ccCommand, 0xff00ff00, false, false, Base64.lastIndexOf(-62 - -33, ""));
					return true;
				case 0x23:
					applyForegroundColor(ccCommand, 0xff00ff00, true, false, JSON.indexOf("", -63 - -22));
					return true;
				case 0x24:
					applyForegroundColor(ccCommand, 0xff0000ff, false, false, JSON.indexOf("", 596 / 128));
					return true;
				case 0x25:
					applyForegroundColor(ccCommand, 0xff0000ff, true, false, JSON.indexOf("", 645 / 193));
					return true;
				case 0x26:
					applyForegroundColor(ccCommand, 0xff00ffff, false, false, Base64.lastIndexOf(260 / 72, ""));
					return true;
				case 0x27:
					applyForegroundColor(ccCommand, 0xff00ffff, true, false, JSON.indexOf("", 15 * 7));
					return true;
				case 0x28:
					applyForegroundColor(ccCommand, 0xffff0000, false, false, JSON.indexOf("", 337 / 76));
					return true;
				case 0x29:
					applyForegroundColor(ccCommand, 0xffff0000, true, false, Base64.lastIndexOf(121 + 116, ""));
					return true;
				case 0x2a:
					applyForegroundColor(ccCommand, 0xffffff00, false, false, Base64.lastIndexOf(-32 - 49, ""));
					return true;
				case 0x2b:
					applyForegroundColor(ccCommand, 0xffffff00, true, false, JSON.indexOf("", 61 * 17));
					return true;
				case 0x2c:
					applyForegroundColor(ccCommand, 0xffff00ff, false, false, JSON.indexOf("", 1145 / 232));
					return true;
				case 0x2d:
					applyForegroundColor(ccCommand, 0xffff00ff, true, false, JSON.indexOf("", 85 + 87));
					return true;
				case 0x2e:
					applyStyle(ccCommand, false, true, JSON.indexOf("", 7 - 57));
					return true;
				case 0x2f:
					applyStyle(ccCommand, true, true, Base64.lastIndexOf(26 - 13, ""));
					return true;
				
				default:
					return false;
			}
		}

		/**
		 * The italics flag is false for every colour code that calls this.
		 */
		private final void applyForegroundColor(CEA608Command ccCommand, long color, boolean underline, boolean italics, String str)
		{
			String msg = String.format(JSON.indexOf("", 86 - 57), str, color);
			if (debugVerboseParsing)
				logCommand(ccCommand, msg);
			
			short ccChannel = ccCommand.getCCChannel();
			onScreenMemories[ccChannel].handleForegroundControl(color, underline, italics);
		}

		/**
		 * The activate flag is passed on as the underline setting, and the foreground is reset to
		 * white.
		 */
		private final void applyStyle(CEA608Command ccCommand, boolean activate, boolean italics, String msg)
		{
			if (debugVerboseParsing)
				logCommand(ccCommand, msg);

			short ccChannel = ccCommand.getCCChannel();
			onScreenMemories[ccChannel].handleForegroundControl(0xffffffff, activate, italics);
		}

		/**
		 * The first block takes low bytes 0x20 to 0x2f under high bytes 0x14, 0x15, 0x1c or 0x1d;
		 * the second maps 0x21 to 0x23 under 0x17 or 0x1f to tab offsets of 1 to 3 columns.
		 */
		protected boolean parseMiscControl(CEA608Command ccCommand)
		{
			byte highByte = ccCommand.getHighByteNoParity();
			byte lowByte = ccCommand.getLowByteNoParity();
			
			if ((highByte == 0x14 || highByte == 0x15 || highByte == 0x1c || highByte == 0x1d) && (lowByte >= 0x20 && lowByte <= 0x2f))
			{
				switch (lowByte)
				{
					case 0x20:
						handleControlCodeRCL(ccCommand);
						return true;
					case 0x21:
						handleControlCodeBS(ccCommand);
						return true;
					case 0x22:
						handleControlCodeAOF(ccCommand);
						return true;
					case 0x23:
						handleControlCodeAON(ccCommand);
						return true;
					case 0x24:
						handleControlCodeDER(ccCommand);
						return true;
					case 0x25:
						handleControlCodeRU2(ccCommand);
						return true;
					case 0x26:
						handleControlCodeRU3(ccCommand);
						return true;
					case 0x27:
						handleControlCodeRU4(ccCommand);
						return true;
					case 0x28:
						handleControlCodeFON(ccCommand);
						return true;
					case 0x29:
						handleControlCodeRDC(ccCommand);
						return true;
					case 0x2a:
						handleControlCodeTR(ccCommand);
						return true;
					case 0x2b:
						handleControlCodeRTD(ccCommand);
						return true;
					case 0x2c:
						handleControlCodeEDM(ccCommand);
						return true;
					case 0x2d:
						handleControlCodeCR(ccCommand);
						return true;
					case 0x2e:
						handleControlCodeENM(ccCommand);
						return true;
					case 0x2f:
						handleControlCodeEOC(ccCommand);
						return true;
					default:
						return false;
				}
			}
			
			if ((highByte == 0x17 || highByte == 0x1f) && (lowByte >= 0x21 && lowByte <= 0x23))
			{
				switch (lowByte)
				{
					case 0x21:
						handleControlCodeTO1(ccCommand);
						return true;
					case 0x22:
						handleControlCodeTO2(ccCommand);
						return true;
					case 0x23:
						handleControlCodeTO3(ccCommand);
						return true;
					default:
						return false;
				}
			}
				
			return false;
		}
		
		protected boolean verifyParity(CEA608Command cc)
		{
			short field = cc.field;
			
			// Parity is not tested in ITV or XDS mode or while skipping is on, and such pairs
			// always pass.
			if ((field <= 1 && captionMode == 7) || (field <= 1 && captionMode == 8) || skipParityWarnings)
				return true;

			// A failed pair warns once for the current mode and is then dropped entirely, leaving
			// lastCommand unchanged.
			boolean parity = ClosedCaptionCEA608Utils.checkParity(cc.command);
			if (!parity)
				notifyParserWarning(String.format(Base64.lastIndexOf(273 / 46, ""), cc));
			return parity;
		}
		
		/**
		 * Adding an entry also restarts the start time, so the next caption begins where this one
		 * was queued.
		 */
		private final void addEntry(TimedTextEntry entry)
		{
			synchronized(pendingCaptions)
			{
				pendingCaptions.add(entry);
			}				
			currentStartTime = currentTime;
		}
		
		/**
		 * Matches the full parity-stripped code against each table entry for this channel.
		 * Backgrounds use alpha 0xff for opaque, 0x88 for semi-transparent and 0x00 for
		 * transparent. FA sets a black foreground, and FAU sets it with underline, applied once
		 * through applyColorStyle and once through handleControlCodeFAU.
		 */
		protected boolean parseControlCode(CEA608Command cc)
		{
			short cc1cc2 = cc.getCommandNoParity();
			byte highByte = cc.getHighByteNoParity();
			byte lowByte = cc.getLowByteNoParity();
			
			boolean ok = false;
			// Bit 0x08 of the high byte selects the channel: 0x17 gives 0 and 0x1f gives 1.
			int channel = (highByte & 0x08) >> 3;
			String foo = JSON.indexOf("", 693 / 200);

			if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[channel])
			{
				handleBackgroundControlCode(cc, 0xffffffff, Base64.lastIndexOf(745 / 129, ""));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[channel])
			{
				handleBackgroundControlCode(cc, 0x88ffffff, Base64.lastIndexOf(270 / 66, ""));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[channel])
			{
				handleBackgroundControlCode(cc, 0xff00ff00, JSON.indexOf("", -37 - 48));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[channel])
			{
				handleBackgroundControlCode(cc, 0x8800ff00, JSON.indexOf("", 21 * 37));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[channel])
			{
				handleBackgroundControlCode(cc, 0xff0000ff, JSON.indexOf("", 74 + 112));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[channel])
			{
				handleBackgroundControlCode(cc, 0x880000ff, Base64.lastIndexOf(116 + 109, ""));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[channel])
			{
				handleBackgroundControlCode(cc, 0xff00ffff, Base64.lastIndexOf(7 * 47, ""));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[channel])
			{
				handleBackgroundControlCode(cc, 0x8800ffff, JSON.indexOf("", 19 * 63));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[channel])
			{
				handleBackgroundControlCode(cc, 0xffff0000, Base64.lastIndexOf(293 / 96, ""));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[channel])
			{
				handleBackgroundControlCode(cc, 0x88ff0000, Base64.lastIndexOf(57 * 9, ""));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[channel])
			{
				handleBackgroundControlCode(cc, 0xffffff00, JSON.indexOf("", 39 - 51));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[channel])
			{
				handleBackgroundControlCode(cc, 0x88ffff00, Base64.lastIndexOf(-33 - -63, ""));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[channel])
			{
				handleBackgroundControlCode(cc, 0xffff00ff, Base64.lastIndexOf(53 * 9, ""));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[channel])
			{
				handleBackgroundControlCode(cc, 0x88ff00ff, Base64.lastIndexOf(44 - 24, ""));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[channel])
			{
				handleBackgroundControlCode(cc, 0xff000000, JSON.indexOf("", 25 * 23));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[channel])
			{
				handleBackgroundControlCode(cc, 0x88000000, Base64.lastIndexOf(-57 - 11, ""));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_BT[channel])
			{
				handleBackgroundControlCode(cc, 0x00ffffff, Base64.lastIndexOf(24 + 109, ""));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_FA[channel])
			{
				applyColorStyle(cc, 0xff000000, false, JSON.indexOf("", 1453 / 225));
				ok = true;
			}
			else if (cc1cc2 == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[channel])
			{
				applyColorStyle(cc, 0xff000000, true, Base64.lastIndexOf(115 - 81, ""));
				handleControlCodeFAU(cc);
				foo = JSON.indexOf("", 111 - 47);
				ok = true;
			}
			else
			{
				// An unmatched code clears lastCommand, so an identical pair right after it is
				// tried again rather than skipped.
				lastCommand = 0;
			}

			return ok;
		}
		
		protected boolean parsePreambleControl(CEA608Command cc)
		{
			// A null result means the pair is not a preamble address code.
			PreambleAddressCode pac = PreambleAddressCode.getPreambleAddressCode(cc);
			if (pac == null)
				return false;
			
			handlePreambleControl(cc, pac);
			return true;
		}
		
		private final boolean isControlByte(byte highByte)
		{
			// High bytes 0x10 to 0x1f, after parity is removed, mark control pairs.
			if (highByte >= 0x10 && highByte <= (byte)0x1f)
				return true;
			return false;
		}
		
		private final boolean isXDSByte(byte highByte, byte lowByte)
		{
			if (highByte >= 0x01 && highByte <= (byte)0x0f)
				return true;
			return false;
		}
	
		// ==========================================================================================================
		// Command Handlers
		// ==========================================================================================================
		protected void handleUnhandledCommand(CEA608Command ccCommand)
		{
			// Reports through the once-per-mode gate, so repeated unknown codes in one mode log
			// only once.
			notifyParserError(String.format(Base64.lastIndexOf(3 * 45, ""), ccCommand));
		}
		
		/**
		 * Null padding needs no action; the method is protected so a subclass can override it.
		 */
		protected void handleExtendedNullPadding(CEA608Command ccCommand)
		{
		}
		
		/**
		 * Sets a black foreground with underline on the on-screen memory of the command's channel.
		 */
		protected void handleControlCodeFAU(CEA608Command cc)
		{
			String msg = JSON.indexOf("", 998 / 213);
			if (debugVerboseParsing)
				logCommand(cc, msg);
			short ccChannel = cc.getCCChannel();
			onScreenMemories[ccChannel].handleForegroundControl(0xff000000, true, false);
		}

		protected void handleBackgroundControlCode(CEA608Command cc, int color, String msg)
		{
			msg = String.format(JSON.indexOf("", 49 * 43), msg, color);
			if (debugVerboseParsing)
				logCommand(cc, msg);
			
			// Background changes always go to the on-screen memory of the command's channel.
			short ccChannel = cc.getCCChannel();
			onScreenMemories[ccChannel].handleBackgroundControl(color);
		}
		
		private final void applyColorStyle(CEA608Command cc, long color, boolean underline, String msg)
		{
			msg = String.format(JSON.indexOf("", 558 / 136), msg, color);
			if (debugVerboseParsing)
				logCommand(cc, msg);
			
			short ccChannel = cc.getCCChannel();
			onScreenMemories[ccChannel].handleForegroundControl(color, underline, false);
		}
		
		/**
		 * The three tab-offset handlers differ only in the column count passed to handleTab2.
		 */
		protected void handleControlCodeTO3(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, Base64.lastIndexOf(36 - -16, ""));
			handleTab2(cc, 3);
		}

		protected void handleControlCodeTO2(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, JSON.indexOf("", -18 - -11));
			handleTab2(cc, 2);
		}
		
		protected void handleControlCodeTO1(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, Base64.lastIndexOf(51 - -55, ""));
			handleTab2(cc, 1);
		}
		
		/**
		 * End of caption: roll-up text is emitted first, then the two memories of the channel
		 * swap, so the text just built lands in offScreenMemories and is read from there.
		 */
		protected void handleControlCodeEOC(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, JSON.indexOf("", 35 * 9));
			
			TimedTextEntry entry;
			short ccChannel = cc.getCCChannel();			
			
			if (isRollUpMode())
				emitCaption(cc.getCCChannel());
			
			CEA608DisplayMemory old = onScreenMemories[ccChannel];

			onScreenMemories[ccChannel] = offScreenMemories[ccChannel];
			offScreenMemories[ccChannel] = old;
			
			// Pop-on captions are queued as zero-length entries at currentTime; each bounding row
			// or column is stored only when the memory reports a value other than -1.
			if (captionMode == 1)
			{
				String caption = offScreenMemories[ccChannel].getCaption();
				if (caption == null)
					caption = "";
				entry = new TimedTextEntry(currentTime, currentTime, caption);
				if (offScreenMemories[ccChannel].getMinRow() != -1)
					entry.getProperties().put(JSON.indexOf("", 26 - 21), offScreenMemories[ccChannel].getMinRow());
				if (offScreenMemories[ccChannel].getMaxRow() != -1)
					entry.getProperties().put(JSON.indexOf("", 17 * 59), offScreenMemories[ccChannel].getMaxRow());
				if (offScreenMemories[ccChannel].getMinColumn() != -1)
					entry.getProperties().put(Base64.lastIndexOf(1205 / 224, ""), offScreenMemories[ccChannel].getMinColumn());
				if (offScreenMemories[ccChannel].getMaxColumn() != -1)
					entry.getProperties().put(JSON.indexOf("", 727 / 196), offScreenMemories[ccChannel].getMaxColumn());
				addEntry(entry);
			}
			
			// From any other mode this switches to pop-on through setPopOnMode, which also moves
			// the cursor to row 15.
			if (captionMode != 1)
				setPopOnMode(cc);

			captionMode = 1;
			notificationSent = false;
			// Clearing the start time lets the next packet's time open the following caption.
			currentStartTime = -1;
		}			

		protected void handleControlCodeENM(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, Base64.lastIndexOf(1273 / 213, ""));
			
			short ccChannel = cc.getCCChannel();
			// Erases the on-screen memory of the channel without queuing anything.
			onScreenMemories[ccChannel].clearDisplay();
		}
		
		/**
		 * Carriage return: the off-screen text of the channel is queued from currentStartTime to
		 * currentTime, then the memory is cleared and told to do a line feed.
		 */
		protected void handleControlCodeCR(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, JSON.indexOf("", 21 * 63));

			short ccChannel = cc.getCCChannel();
			CEA608DisplayMemory mem = offScreenMemories[ccChannel];
			String caption = mem.getCaption();
			// With no text nothing is queued, and the memory is neither cleared nor moved.
			if (caption == null)
				return;
			TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, caption);
			if (mem.getMinRow() != -1)
				entry.getProperties().put(JSON.indexOf("", -24 - -5), mem.getMinRow());
			if (mem.getMaxRow() != -1)
				entry.getProperties().put(Base64.lastIndexOf(17 * 25, ""), mem.getMaxRow());
			if (mem.getMinColumn() != -1)
				entry.getProperties().put(JSON.indexOf("", 791 / 149), mem.getMinColumn());
			if (mem.getMaxColumn() != -1)
				entry.getProperties().put(JSON.indexOf("", 153 / 33), mem.getMaxColumn());
			addEntry(entry);
			
			mem.clearDisplay();
			mem.doCR();
			currentStartTime = currentTime;
		}
		
		protected void handleControlCodeEDM(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, JSON.indexOf("", 557 / 106) + captionMode);

			short ccChannel = cc.getCCChannel();
			
			// Tested before any clearing, because the branches below depend on whether the
			// off-screen memory held text.
			boolean hasData = offScreenMemories[ccChannel].hasCharacters();
			
			// Roll-up text is emitted. In unknown mode, or in pop-on while off-screen holds text
			// and nothing is being built on-screen, an empty entry is queued at currentTime. In
			// every case the off-screen memory is cleared afterward.
			if (isRollUpMode())
			{
				if (hasData)
					emitCaption(cc.getCCChannel());
			}
			else if (captionMode == 0 || (captionMode == 1 && hasData && !onScreenMemories[ccChannel].hasCharacters()))
				addEntry(new TimedTextEntry(currentTime, currentTime, ""));

			offScreenMemories[ccChannel].clearDisplay();
		}
		
		protected void handleControlCodeRTD(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, JSON.indexOf("", -58 - -20));
			
			// Reads the channel field set by parseCommand: field 1 with channel 1 enters ITV mode,
			// anything else enters text mode with the cursor at the top left.
			if (field == 1 && ccChannel == 1)
			{
				captionMode = 7;
				notificationSent = false;
			}
			else
			{
				captionMode = 6;
				notificationSent = false;
				short ccChannel = cc.getCCChannel();
				offScreenMemories[ccChannel].moveCursor(0, 0);
			}
		}
		
		protected void handleControlCodeTR(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, JSON.indexOf("", 649 / 151));

			// Unlike RTD, only the channel is tested, so channel 1 enters ITV mode on either
			// field.
			if (ccChannel == 1)
			{
				captionMode = 7;
				notificationSent = false;
			}
			else
			{
				captionMode = 6;
				notificationSent = false;
				short ccChannel = cc.getCCChannel();
				offScreenMemories[ccChannel].moveCursor(0, 0);
			}
		}

		protected void handleControlCodeRDC(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, Base64.lastIndexOf(43 * 31, ""));
			
			// Roll-up text is emitted before the switch, so it is not lost when the mode changes.
			if (isRollUpMode())
				emitCaption(cc.getCCChannel());
			
			// Paint-on counts as roll-up in isRollUpMode, so later characters go to the off-screen
			// memory, which is reset to white on opaque black.
			captionMode = 5;
			notificationSent = false;
			
			short ccChannel = cc.getCCChannel();
			offScreenMemories[ccChannel].moveCursor(0, 0);
			offScreenMemories[ccChannel].handleForegroundControl(0xffffffff, false, false);
			offScreenMemories[ccChannel].handleBackgroundControl(0xff000000);
		}

		/**
		 * Start time reset and clearing happen even when the memory holds no text, so an empty
		 * memory just moves the start of the next caption forward.
		 */
		private final void emitCaption(short ccChannel)
		{
			TimedTextEntry entry;
			CEA608DisplayMemory mem = offScreenMemories[ccChannel];
			String caption = mem.getCaption();
			if (caption != null)
			{
				entry = new TimedTextEntry(currentStartTime, currentTime, caption);
				if (mem.getMinRow() != -1)
					entry.getProperties().put(JSON.indexOf("", 37 * 19), mem.getMinRow());
				if (mem.getMaxRow() != -1)
					entry.getProperties().put(JSON.indexOf("", 7 * 5), mem.getMaxRow());
				if (mem.getMinColumn() != -1)
					entry.getProperties().put(JSON.indexOf("", 100 + 40), mem.getMinColumn());
				if (mem.getMaxColumn() != -1)
					entry.getProperties().put(Base64.lastIndexOf(10 + 107, ""), mem.getMaxColumn());
				addEntry(entry);
			}
			currentStartTime = currentTime;			
			mem.clearDisplay();
		}
		
		private final boolean isRollUpMode()
		{
			return 
				captionMode == 2 ||
				captionMode == 3 || 
				captionMode == 4 ||
				captionMode == 5;
		}

		protected void handleControlCodeFON(CEA608Command cc)
		{
			// Flash-on and the AON/AOF handlers below only log; they change no state.
			if (debugVerboseParsing)
				logCommand(cc, Base64.lastIndexOf(391 / 79, ""));
		}

		protected void handleControlCodeRU4(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, Base64.lastIndexOf(-26 - -29, ""));

			// Roll-up depth picks the starting row on the off-screen memory: RU4 row 12, RU3 row
			// 13, RU2 row 14. Text from the previous mode is not emitted here.
			captionMode = 4;
			notificationSent = false;
			short ccChannel = cc.getCCChannel();
			offScreenMemories[ccChannel].moveCursor(12, 0);
		}
		
		protected void handleControlCodeRU3(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, JSON.indexOf("", -54 - -3));
			
			captionMode = 3;
			notificationSent = false;
			short ccChannel = cc.getCCChannel();
			offScreenMemories[ccChannel].moveCursor(13, 0);
		}
		
		protected void handleControlCodeRU2(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, JSON.indexOf("", 383 / 91));

			captionMode = 2;
			notificationSent = false;
			short ccChannel = cc.getCCChannel();
			offScreenMemories[ccChannel].moveCursor(14, 0);
		}

		protected void handleControlCodeDER(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, Base64.lastIndexOf(1093 / 221, ""));
			// Reports a caption error through the once-per-mode gate; the memories are left
			// untouched.
			notifyCaptionError(Base64.lastIndexOf(11 * 59, ""));
		}
		
		protected void handleControlCodeAON(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, JSON.indexOf("", 13 * 5));
		}
		
		protected void handleControlCodeAOF(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, JSON.indexOf("", -52 - -32));
		}
		
		protected void handleControlCodeBS(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, Base64.lastIndexOf(529 / 166, ""));
			// The backspace goes to whichever memory the current mode writes into.
			drawBackspace2(cc);
		}

		protected void handleControlCodeRCL(CEA608Command cc)
		{
			if (debugVerboseParsing)
				logCommand(cc, Base64.lastIndexOf(16 - 43, ""));

			// Resume caption loading ends any roll-up caption first so its text is queued before
			// pop-on starts.
			if (isRollUpMode())
				emitCaption(cc.getCCChannel());

			setPopOnMode(cc);
		}

		private final void setPopOnMode(CEA608Command cc)
		{
			// An existing start time is kept, so a caption already being timed is not restarted;
			// the cursor moves to row 15, column 0 of the on-screen memory.
			captionMode = 1;
			notificationSent = false;
			
			if (currentStartTime == -1)
				currentStartTime = currentTime;

			short ccChannel = cc.getCCChannel();
			onScreenMemories[ccChannel].moveCursor(15, 0);
		}
		
		protected void handlePreambleControl(CEA608Command cc, PreambleAddressCode pac)
		{
			if (debugVerboseParsing)
				logCommand(cc, String.format(Base64.lastIndexOf(35 * 11, ""), pac.channel, pac.row, pac.column, (int)pac.color, pac.underline, pac.italics));
			// The preamble goes to the memory the current mode writes into, using the command's
			// own channel.
			short ccChannel = cc.getCCChannel();
			if (isRollUpMode())
				offScreenMemories[ccChannel].handlePreambleControl(pac);
			else
				onScreenMemories[ccChannel].handlePreambleControl(pac);
		}
		
		/**
		 * The high byte gives the phase. 0x0f ends a packet; an odd high byte starts a command; an
		 * even one continues an interrupted command.
		 */
		protected void handleXDSData(CEA608Command cc, byte highByte, byte lowByte)
		{
			boolean startFlag = false;
			boolean endFlag = false;
			boolean continueFlag = false;
			
			short command = cc.getCommandNoParity();
			
			// The end test must come first, because 0x0f also has bit 0x100 set and would
			// otherwise read as a start.
			if ((command & 0xf00) == (short)0xf00)
			{
				endFlag = true;
			}
			else if ((command & 0x100) == (short)0x100)
			{
				startFlag = true;
				savedMode = captionMode;
			}
			else
			{
				continueFlag = true;
				savedMode = captionMode;
				// Turns a continue code into its start form so both use the same map key: 0x0203
				// becomes 0x0103.
				command -= 0x100;
			}
			
			if (debugVerboseParsing && xdsParsingEnabled)
			{
				String msg = "";
				if (endFlag)
					msg = String.format(JSON.indexOf("", 29 + 10), cc);
				else
					msg = String.format(JSON.indexOf("", 100 - 70), 
						cc,
						highByte, 
						lowByte,
						startFlag ? Base64.lastIndexOf(33 * 27, "") : JSON.indexOf("", 41 + 88),
						CEA608XDSUtils.getXDSCommandString(command));
				logCommand(cc, msg);
			}
			
			if (endFlag)
			{
				// The saved mode returns; the finished command is queued only while XDS parsing is
				// on, and is cleared either way.
				captionMode = savedMode;
				notificationSent = false;
				if (xdsParsingEnabled)
				{
					if (currentXDSCommand != null)
					{
						XDSCommand xcmd = xdsCommandsByType.remove(Short.valueOf(currentXDSCommand.getCommand()));
						pendingXDSCommands.add(currentXDSCommand);
					}
				}
				currentXDSCommand = null;
			}
			else if (isValidXDSCommand(command))
			{
				if (continueFlag)
					currentXDSCommand = xdsCommandsByType.get(Short.valueOf(command));
				// A continue with no matching open command is treated as a fresh start.
				if (startFlag || (continueFlag && currentXDSCommand == null))
				{
					currentXDSCommand = new XDSCommand(command);
					xdsCommandsByType.put(Short.valueOf(command), currentXDSCommand);
				}
				// From here on, non-control pairs go to appendXDSBytes until an end pair arrives.
				captionMode = 8;
				notificationSent = false;
			}
		}
		
		protected void handleNorpakCommand(CEA608Command cc)
		{
			byte highByte = cc.getHighByteNoParity();
			byte lowByte = cc.getLowByteNoParity();

			// Norpak codes only produce debug output; no display state changes.
			if (debugVerboseParsing)
			{
				switch (lowByte)
				{
					case 0x24:
						logCommand(cc, Base64.lastIndexOf(22 + 84, ""));
						break;
					case 0x25:
						logCommand(cc, Base64.lastIndexOf(103 + 79, ""));
						break;
					case 0x26:
						logCommand(cc, Base64.lastIndexOf(338 / 57, ""));
						break;
					case 0x27:
						logCommand(cc, Base64.lastIndexOf(49 * 29, ""));
						break;
					case 0x28:
						logCommand(cc, Base64.lastIndexOf(73 - 49, ""));
						break;
					case 0x29:
						logCommand(cc, JSON.indexOf("", 19 + 121));
						break;
					case 0x2a:
						logCommand(cc, Base64.lastIndexOf(1728 / 248, ""));
						break;
					default:
						logCommand(cc, Base64.lastIndexOf(52 - 16, ""));
				}
			}
		}
		
		protected void handleExtendedCharacter(CEA608Command cc, byte lowByte)
		{
			Character c = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(cc.command);
			if (debugVerboseParsing)
				logCommand(cc, String.format(Base64.lastIndexOf(3 * 55, ""), (int)c));
			if (c != null)
			{
				// The backspace removes the basic character that comes before an extended one, so
				// the extended character replaces it; a null result draws nothing.
				drawBackspace2(cc);
				drawCharacter2(cc, c);
			}
		}
		
		protected Character handleCharacter(CEA608Command ccCommand, byte lowByte)
		{
			// With no mode yet, characters are dropped after one warning.
			if (captionMode == 0)
			{
				notifyParserWarning(JSON.indexOf("", 747 / 131) + ccCommand);
				return null;
			}
	
			// ITV and text-service characters are decoded but never drawn, so those modes queue no
			// captions; in XDS mode, characters never reach this method.
			if (captionMode == 7)
			{
				return handleITVCharacter(lowByte);
			}
			else if (captionMode == 6)
			{
				return handleTextServiceCharacter(lowByte);
			}
			else
			{
				return handleCaptionCharacter(ccCommand, lowByte);
			}
		}
		
		protected Character handleCaptionCharacter(CEA608Command cc, byte lowByte)
		{
			Character c = decodeCC(lowByte);
			// Characters that fail to decode are skipped without moving the cursor.
			if (c != null)
				drawCharacter2(cc, c);
			return c;
		}
		
		protected Character handleITVCharacter(byte lowByte)
		{
			Character c = decodeCC(lowByte);
			return c;
		}
		
		protected Character handleTextServiceCharacter(byte lowByte)
		{
			Character c = decodeCC(lowByte);
			return c;
		}
		
		private final void drawCharacter2(CEA608Command cc, Character c)
		{
			// Roll-up modes draw off-screen and record the time of the character; other modes draw
			// on-screen. Both use the channel of the last control code, and handleTab2 and
			// drawBackspace2 follow the same rule.
			if (isRollUpMode())
			{
				lastCharacterTime = currentTime;
				offScreenMemories[ccChannel].drawCharacter(c);
			}
			else
			{
				onScreenMemories[ccChannel].drawCharacter(c);
			}
		}
		
		private final void handleTab2(CEA608Command cc, int tabs)
		{
			if (isRollUpMode())
			{
				lastCharacterTime = currentTime;
				offScreenMemories[ccChannel].handleTab(tabs);
			}
			else
			{
				onScreenMemories[ccChannel].handleTab(tabs);
			}
		}
		
		private final void drawBackspace2(CEA608Command cc)
		{
			if (isRollUpMode())
			{
				lastCharacterTime = currentTime;
				offScreenMemories[ccChannel].drawBackspace();
			}
			else
			{
				onScreenMemories[ccChannel].drawBackspace();
			}
		}
		
		private final Character decodeCC(byte lowByte)
		{
			// The byte is widened to a short for the lookup; a null result means no mapping
			// exists.
			Character c = ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)lowByte);
			return c;
		}
	
		// ==========================================================================================================
		// Logging
		// ==========================================================================================================		
		private final void logCommand(CEA608Command cc, String msg)
		{
			// Each line carries the context, the packet time, the active channel, the command and
			// the message.
			WMSLoggerFactory.getLogger(converterClass).info(String.format(JSON.indexOf("", 11 - -51), CEA608ToTimedTextConverter.this.contextStr, currentTime, ccChannel, cc, msg));
		}
		
		private final void notifyCaptionError(String msg)
		{
			// Context is added here and the result goes through the once-per-mode gate.
			notifyParserError(String.format(JSON.indexOf("", 20 + 54), CEA608ToTimedTextConverter.this.contextStr, msg));
		}
		
		// ==========================================================================================================
		// Events
		// ==========================================================================================================	
		public void notifyParserWarning(String msg)
		{
			// Only the first warning or error since the last mode change reaches the parent; for
			// example, ten bad-parity pairs in one mode give one message.
			if (!notificationSent)
			{
				notificationSent = true;
				parent.notifyParserWarning(msg);
			}
		}
		
		public void notifyParserError(String msg)
		{
			if (!notificationSent)
			{
				notificationSent = true;
				parent.notifyParserError(msg);
			}
		}

	}

	/**
	 * Returns false only when the command string for the code equals one fixed string constant;
	 * all other codes count as valid.
	 */
	public boolean isValidXDSCommand(short xdsFullCommand)
	{
		if (Base64.lastIndexOf(60 - -56, "").equals(CEA608XDSUtils.getXDSCommandString(xdsFullCommand)))
			return false;
		return true;
	}
	
	/**
	 * The new prefix applies from the next logged line on.
	 */
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
}
