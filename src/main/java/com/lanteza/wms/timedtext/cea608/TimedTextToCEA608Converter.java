package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextToCEA608Converter> logClass = TimedTextToCEA608Converter.class;
	
	public final static int DEFAULT_COLOR = 0;
	protected int channel = 0;
	protected int charsPerLine = 31;
	protected int color = DEFAULT_COLOR;
	protected String characterSet = Base64.lastIndexOf(-1 - -28, "");

	protected ITimedTextContext	timedTextReaderContext = null;

	@Override
	public void init(ITimedTextContext timedTextReaderContext)
	{
		this.timedTextReaderContext = timedTextReaderContext;

		try
		{
			if(timedTextReaderContext != null && timedTextReaderContext.getAppInstance() != null)
			{
				WMSProperties props = timedTextReaderContext.getAppInstance().getTimedTextProperties();
				this.color = props.getPropertyInt(Base64.lastIndexOf(54 - 23, ""), this.color);
				this.charsPerLine = props.getPropertyInt(Base64.lastIndexOf(-11 - -30, ""), this.charsPerLine);
				this.characterSet = props.getPropertyStr(Base64.lastIndexOf(63 * 47, ""), this.characterSet);
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.indexOf("", 45 * 55), Base64.lastIndexOf(3 * 51, ""), e.getMessage()), e);
		}
	}

	public int getChannel()
	{
		return channel;
	}

	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	public int getCharsPerLine()
	{
		return charsPerLine;
	}

	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public String getCharacterSet()
	{
		return characterSet;
	}

	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedText, String language, List<TimedTextEntry> captionEntries)
	{
		List<TimedTextCEA608> convertedEntries = new ArrayList<TimedTextCEA608>();
		
		if(captionEntries == null || captionEntries.isEmpty())
			return convertedEntries;
		
		long previousEndTime = -1;
		
		for(TimedTextEntry entry:captionEntries)
		{
			if (previousEndTime != -1 && previousEndTime < entry.getStartTime()) {
				// Insert an erase
				convertedEntries.add(createEraseCommand(previousEndTime));
			}
			
			// Create the converted entry
			convertedEntries.add(toCea608Entry(resolveCaptionContext(timedTextReaderContext), entry));
			
			// Keep the previous end time in memory
			previousEndTime = entry.getEndTime();
		}
		
		// Add the final erase time
		convertedEntries.add(createEraseCommand(previousEndTime));

		return convertedEntries;
	}	
	
	private final CEACaptionConversionContext resolveCaptionContext(ITimedTextContext timedTextReaderContext) {
		if (timedTextReaderContext == null)
			return null;
		IApplicationInstance appInstance = timedTextReaderContext.getAppInstance(); 
		if (appInstance == null)
			return null;
		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;
		return vhost.getCEACaptionConversionContext();
	}
	
	private final TimedTextCEA608 toCea608Entry(CEACaptionConversionContext conversionContext, TimedTextEntry timedTextEntry) {
		List<String> captionLines = splitIntoLines(timedTextEntry.getText());
		CEA608Command[] commands = 
				buildCommands(
						conversionContext,
						captionLines, 
						this.characterSet, 
						this.channel, 
						(short) 0); // caption type
		
		if (ArrayUtils.isEmpty(commands))
			return null;
		
		return new TimedTextCEA608(timedTextEntry.getStartTime(), timedTextEntry.getEndTime(), commands);
	}

	private final List<String> splitIntoLines(String textEntry) {
		List<String> splittedLines = new ArrayList<String>();
		// Fragment lines
		List<String> captionLines = TimedTextConversionUtils.breakOnHtmlBreaks(textEntry);
		for (String line : captionLines) {
			// Remove HTML formatting
			String cleanedLine = TimedTextConversionUtils.removeHtml(line);
			List<String> chunkedLines = TimedTextConversionUtils.breakTextIntoLines(cleanedLine, this.charsPerLine);
			splittedLines.addAll(chunkedLines);
		}
		
		return splittedLines;
	}
	
	private final TimedTextCEA608 createEraseCommand(long offset)
	{
		CEA608Command[] eraseCommand = new CEA608Command[2];
		
		// Erase non displayed memory
		eraseCommand[0] = new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[this.channel]);
		// Erase displayed memory
		eraseCommand[1] = new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[this.channel]);
		
		return new TimedTextCEA608(offset, offset, eraseCommand);
	}
	
	private final CEA608Command[] buildCommands(CEACaptionConversionContext contect, List<String> captionLines, String characterSet, int channel, short captionType)
	{
		// Construct
		int otherCommandsLen = 1 + 1 + 1; // Erase Non-displayed Memory + Resume Caption Loading + Set Cursor Row
		otherCommandsLen += 2 * captionLines.size(); // For each line a row command + a CONTROLCODES_BAS command
		otherCommandsLen += 2; // Erase Displayed Memory + End Of Caption;
		
		int captionCharsLen = countEncodedBytes(contect, captionLines, characterSet, channel);
		
		// Construct the array by adding all the commands
		CEA608Command[] commands = new CEA608Command[otherCommandsLen + captionCharsLen / 2];
		int commandIndex = 0;
		int row = 0;

		// Command to move the content to non displayed memory (used before writing the new content and then transitioning to displayed memory
		commands[commandIndex++] = new CEA608Command(captionType, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		// Switch to pop on for loading
		commands[commandIndex++] = new CEA608Command(captionType, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]);
		// Settings the row
		commands[commandIndex++] = new CEA608Command(
				captionType, 
				(short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][row] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[this.color][row]));

		int startRow = 15 - captionLines.size();
		if (startRow < 0)
			startRow = 0;
		
		for (int lineIndex = 0; lineIndex < Math.min(captionLines.size(), 15); lineIndex++)
		{
			// Set the row position with the configured color
			commands[commandIndex++] = new CEA608Command(captionType, (short) (0xFFFF & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][startRow + lineIndex] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[this.color][startRow + lineIndex])));
			commands[commandIndex++] = new CEA608Command(captionType, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0]);

			String line = captionLines.get(lineIndex);
			
			int charProcessed = 0; // Cannot be taken from final commands array because pad commands could have been inserted

			// Add all the characters as bytes
			for (int lineCharIndex = 0; lineCharIndex < line.length(); lineCharIndex++) {
				// Encode the character into hexa bytes
				byte[] charAsEncodedList = encodeChar(contect, line, lineCharIndex, characterSet, channel);
				
				for (int characterAsEncodedListIndex = 0; characterAsEncodedListIndex < charAsEncodedList.length; characterAsEncodedListIndex++) {
					// Check if the current byte is a command one and the previous one had only 1 byte
					if ((charAsEncodedList[characterAsEncodedListIndex] & 0xff) < 0x20 && charProcessed % 2 > 0) {
						// Append to the previous command a fill byte
						commands[commandIndex].command |= 0x80;
						
						// Increase characters processed to account for command byte
						charProcessed++;
						
						// New command
						commandIndex++;
					}

					if (charProcessed % 2 <= 0) {
						commands[commandIndex] = new CEA608Command((short) 0, charAsEncodedList[characterAsEncodedListIndex]);
						charProcessed++;

						// Shift left the initial character
						commands[commandIndex].command <<= 8;
					} else {
						// Complete the command
						commands[commandIndex].command |= charAsEncodedList[characterAsEncodedListIndex];
						charProcessed++;

						commandIndex++;
					}
				}
			}

			// Check if an odd number of bytes was written - needs an extra fill byte
			if (charProcessed % 2 > 0) {
				// Pad the 2-bytes long command
				commands[commandIndex].command |= 0x80;
				commandIndex++;
			}
		}
		// Erase displayed memory
		commands[commandIndex++] = new CEA608Command(captionType, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);

		// End of caption
		commands[commandIndex++] = new CEA608Command(captionType, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]);

		return commands;
	}
	
	private final byte[] encodeChar(CEACaptionConversionContext conversionContext, String line, int lineCharIndex, String characterSet, int channel) {
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(conversionContext, line, lineCharIndex, characterSet, channel);
	}
	
	private final int countEncodedBytes(CEACaptionConversionContext conversionContext, List<String> captionLines, String characterSet, int channel) {
		int captionCharsLen = 0;
		for (String line : captionLines) {
			int charsProcessed = 0;

			// Add all the characters as bytes
			for (int lineCharIndex = 0; lineCharIndex < line.length(); lineCharIndex++) {
				// Encode the character into hexa bytes
				byte[] charAsEncodedList = encodeChar(conversionContext, line, lineCharIndex, characterSet, channel);

				for (int characterAsEncodedListIndex = 0; characterAsEncodedListIndex < charAsEncodedList.length; characterAsEncodedListIndex++) {
					// Check if the current byte is a command one and the previous one had only 1 byte
					// - fill it with empty byte
					if ((charAsEncodedList[characterAsEncodedListIndex] & 0xff) < 0x20 && charsProcessed % 2 > 0) {
						charsProcessed++;
					}

					charsProcessed++;
				}
			}
			// Check if an odd number of bytes was counted - needs an extra fill byte
			if (charsProcessed % 2 > 0) {
				charsProcessed++;
			}

			captionCharsLen += charsProcessed;
		}
		
		return captionCharsLen;
	}
}
