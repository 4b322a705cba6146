/*
 * Turns a stream's cc_data triplets into caption text and XDS data for registered listeners.
 * decodeCCData filters each call's triplets down to valid CEA-608 byte pairs and hands them to a
 * CEA608ToTimedTextConverter as one timed entry. notifyListeners then passes on whatever captions
 * and XDS data the converter has pending. A gap between caption timecodes of at least the idle
 * time flushes the converter first. The converter reports parser problems back here, where they
 * are logged up to a shared limit.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

// Decodes cc_data triplets of a stream into captions for its listeners
public abstract class CEA608DecoderBase implements ICEA608Decoder, ICEA608TimedTextParserErrorHandler
{
	protected IMediaStream stream = null;
	protected CEA608ToTimedTextConverter converter = new CEA608ToTimedTextConverter();
	protected List<ICEA608CaptionListener> listeners = new ArrayList<ICEA608CaptionListener>();
	/**
	 * Measured in the same units as decodeCCData's timecode; zero or less turns off the idle
	 * flush.
	 */
	protected int idleTimeToFlushDecoder = 250;
	protected boolean verboseLogging = false;
	protected boolean log608AsRaw = false;
	protected boolean log608AsSCC = false;
	/**
	 * One limit covers warnings and errors together, counted in warnMessageCount.
	 */
	protected int maximumWarnMessages = 20;
	protected int warnMessageCount = 0;
	/**
	 * -1 means no caption is held since the last flush, which keeps the idle check from firing.
	 */
	protected long lastCaptionTimecode = -1;

	public CEA608DecoderBase(IMediaStream stream)
	{
		this.stream = stream;
		// Routes the converter's parser warnings and errors to handleParserWarning and
		// handleParserError below.
		converter.setParserErrorHandler(this);
		if (stream != null)
			converter.setContextStr(stream.getContextStr() + ": ");
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	@Override
	public void addCaptionListener(ICEA608CaptionListener listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	@Override
	public void setEnableField1(boolean enable)
	{
		converter.setFieldEnabled((short)0, enable);
	}

	@Override
	public void setEnableField2(boolean enable)
	{
		converter.setFieldEnabled((short)1, enable);
	}

	@Override
	public void setXDSParsingEnabled(boolean enable)
	{
		converter.setXDSParsingEnabled(enable);
	}

	@Override
	public void setIdleTimeToFlushDecoder(int idleTime)
	{
		this.idleTimeToFlushDecoder = idleTime;
	}

	@Override
	public void setVerboseLogging(boolean verboseLogging)
	{
		this.verboseLogging = verboseLogging;
		converter.setDebugVerboseParsing(verboseLogging);
	}

	@Override
	public void setLog608AsRaw(boolean log608AsRaw)
	{
		this.log608AsRaw = log608AsRaw;
	}

	@Override
	public void setLog608AsSCC(boolean log608AsSCC)
	{
		this.log608AsSCC = log608AsSCC;
	}

	@Override
	public void setMaximumWarnMessages(int maximumWarnMessages)
	{
		this.maximumWarnMessages = maximumWarnMessages;
	}

	// Decodes the cc_data triplets at timecode: CEA-608 pairs of field 1 (type 0) and field 2 (type 1) that are valid
	public void decodeCCData(long timecode, byte[] ccData, int offset, int len)
	{
		// E.g. with idle time 250 and the last caption at 1000, data at 1250 flushes first while
		// data at 1249 does not.
		if (idleTimeToFlushDecoder > 0 && lastCaptionTimecode >= 0 && timecode - lastCaptionTimecode >= idleTimeToFlushDecoder)
			flush(timecode);
		List<CEA608Command> commands = new ArrayList<CEA608Command>();
		StringBuilder log = (log608AsRaw || log608AsSCC) ? new StringBuilder() : null;
		// Steps in whole three-byte triplets, so a trailing partial triplet is ignored; e.g. len 7
		// reads two triplets and skips the last byte.
		for (int pos = offset; pos + 3 <= offset + len; pos += 3)
		{
			int type = ccData[pos] & 0x03;
			// The two data bytes form the command, high byte first, with parity bits kept.
			short command = (short)(((ccData[pos + 1] & 0xff) << 8) | (ccData[pos + 2] & 0xff));
			if (log608AsRaw)
				log.append(String.format(" %02x%04x", ccData[pos] & 0xff, command & 0xffff));
			// Skips triplets without the valid flag, types 2 and 3 (not field 1 or 2), and pairs
			// whose seven-bit data is zero; e.g. 0x8080 masks to 0.
			if ((ccData[pos] & 0x04) == 0 || type > 1 || (command & 0x7f7f) == 0)
				continue;
			if (log608AsSCC)
				log.append(String.format(" %d:%04x", type + 1, command & 0xffff));
			commands.add(new CEA608Command((short)type, command));
		}
		if (log != null && log.length() > 0)
			WMSLoggerFactory.getLogger(CEA608DecoderBase.class).info("CEA-608 " + getContextStr() + " " + timecode + ":" + log);
		// A call with no valid pairs neither feeds the converter nor moves lastCaptionTimecode, so
		// idle time keeps counting from the last real caption.
		if (commands.isEmpty())
			return;
		// All pairs of one call become a single entry whose start and end are both timecode.
		converter.processNext(new TimedTextCEA608(timecode, timecode, commands.toArray(new CEA608Command[0])));
		lastCaptionTimecode = timecode;
		notifyListeners();
	}

	// Ends the captions held at timecode
	public void flush(long timecode)
	{
		converter.flush();
		// Cleared so the idle check cannot flush again until a new caption arrives.
		lastCaptionTimecode = -1;
		notifyListeners();
	}

	protected void notifyListeners()
	{
		// Listeners are copied under the lock and called outside it, so a listener can add another
		// listener without deadlocking.
		List<ICEA608CaptionListener> current = new ArrayList<ICEA608CaptionListener>();
		synchronized (listeners)
		{
			current.addAll(listeners);
		}
		// Captions and XDS data are each delivered only when the converter has some pending.
		if (converter.hasPendingCaption())
		{
			ArrayList<TimedTextEntry> captions = converter.getPendingCaptions();
			for (ICEA608CaptionListener listener : current)
				listener.onCaptionsAdded(this, captions);
		}
		if (converter.hasPendingXDSData())
		{
			ArrayList<XDSCommand> xdsCommands = converter.getPendingXDSData();
			for (ICEA608CaptionListener listener : current)
				listener.onXDSAdded(this, xdsCommands);
		}
	}

	protected String getContextStr()
	{
		return stream == null ? "" : stream.getContextStr();
	}

	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String msg)
	{
		// The count keeps rising past the limit, so once it is reached nothing more is logged.
		if (warnMessageCount++ < maximumWarnMessages)
			WMSLoggerFactory.getLogger(CEA608DecoderBase.class).warn("CEA-608 " + getContextStr() + ": " + msg);
	}

	@Override
	public void handleParserError(CEA608ToTimedTextConverter converter, String msg)
	{
		if (warnMessageCount++ < maximumWarnMessages)
			WMSLoggerFactory.getLogger(CEA608DecoderBase.class).error("CEA-608 " + getContextStr() + ": " + msg);
	}
}
