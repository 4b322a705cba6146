package com.lanteza.wms.timedtext.cea608;

// CEA-608 codes (without parity bits) and character sets; arrays of codes are indexed by data channel (CC1, CC2)
public class ClosedCaptionCEA608Utils
{
	// SEI user_data_registered_itu_t_t35 header of ATSC A/53 caption data: country code, provider code, user identifier
	public static final byte[] SEI_STARTCODE = {(byte)0xb5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	public static final short[] CONTROLCODES_RCL = {0x1420, 0x1c20}; // resume caption loading
	public static final short[] CONTROLCODES_BS = {0x1421, 0x1c21}; // backspace
	public static final short[] CONTROLCODES_DER = {0x1424, 0x1c24}; // delete to end of row
	public static final short[] CONTROLCODES_RU2 = {0x1425, 0x1c25}; // roll-up captions, 2 rows
	public static final short[] CONTROLCODES_RU3 = {0x1426, 0x1c26};
	public static final short[] CONTROLCODES_RU4 = {0x1427, 0x1c27};
	public static final short[] CONTROLCODES_RDC = {0x1429, 0x1c29}; // resume direct captioning
	public static final short[] CONTROLCODES_EDM = {0x142c, 0x1c2c}; // erase displayed memory
	public static final short[] CONTROLCODES_CR = {0x142d, 0x1c2d}; // carriage return
	public static final short[] CONTROLCODES_ENM = {0x142e, 0x1c2e}; // erase non-displayed memory
	public static final short[] CONTROLCODES_EOC = {0x142f, 0x1c2f}; // end of caption

	// background attributes: white, green, blue, cyan, red, yellow, magenta, black; opaque (O) or semi-transparent (S)
	public static final short[] CONTROLCODES_BWO = {0x1020, 0x1820};
	public static final short[] CONTROLCODES_BWS = {0x1021, 0x1821};
	public static final short[] CONTROLCODES_BGO = {0x1022, 0x1822};
	public static final short[] CONTROLCODES_BGS = {0x1023, 0x1823};
	public static final short[] CONTROLCODES_BBO = {0x1024, 0x1824};
	public static final short[] CONTROLCODES_BBS = {0x1025, 0x1825};
	public static final short[] CONTROLCODES_BCO = {0x1026, 0x1826};
	public static final short[] CONTROLCODES_BCS = {0x1027, 0x1827};
	public static final short[] CONTROLCODES_BRO = {0x1028, 0x1828};
	public static final short[] CONTROLCODES_BRS = {0x1029, 0x1829};
	public static final short[] CONTROLCODES_BYO = {0x102a, 0x182a};
	public static final short[] CONTROLCODES_BYS = {0x102b, 0x182b};
	public static final short[] CONTROLCODES_BMO = {0x102c, 0x182c};
	public static final short[] CONTROLCODES_BMS = {0x102d, 0x182d};
	public static final short[] CONTROLCODES_BAO = {0x102e, 0x182e};
	public static final short[] CONTROLCODES_BAS = {0x102f, 0x182f};
	public static final short[] CONTROLCODES_BT = {0x172d, 0x1f2d}; // background transparent
	public static final short[] CONTROLCODES_FA = {0x172e, 0x1f2e}; // foreground black
	public static final short[] CONTROLCODES_FAU = {0x172f, 0x1f2f}; // foreground black underline

	// preamble address code high byte of rows 1 to 15 (shifted into place), by data channel
	private static final int[] PAC_ROW_HIBYTE = {0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14};
	public static final short[][] COL0_HIBYTE = new short[2][15];
	// preamble address code low byte of rows 1 to 15 at column 0, by colour (white, green, blue, cyan, red, yellow, magenta, white italics)
	public static final short[][] COL0_LOWBYTE = new short[8][15];

	// characters of the basic set that differ from ASCII
	private static final char[][] BASIC_SPECIAL = {{0x2a, '\u00e1'}, {0x5c, '\u00e9'}, {0x5e, '\u00ed'}, {0x5f, '\u00f3'}, {0x60, '\u00fa'}, {0x7b, '\u00e7'}, {0x7c, '\u00f7'},
			{0x7d, '\u00d1'}, {0x7e, '\u00f1'}, {0x7f, '\u2588'}};
	// special characters (0x11, 0x30 - 0x3f)
	private static final String SPECIAL = "\u00ae\u00b0\u00bd\u00bf\u2122\u00a2\u00a3\u266a\u00e0\u00a0\u00e8\u00e2\u00ea\u00ee\u00f4\u00fb";
	// extended Spanish/French (0x12, 0x20 - 0x3f) and Portuguese/German/Danish (0x13, 0x20 - 0x3f) characters
	private static final String EXTENDED_12 = "\u00c1\u00c9\u00d3\u00da\u00dc\u00fc\u2018\u00a1*'\u2014\u00a9\u2120\u2022\u201c\u201d\u00c0\u00c2\u00c7\u00c8\u00ca\u00cb\u00eb\u00ce\u00cf\u00ef\u00d4\u00d9\u00f9\u00db\u00ab\u00bb";
	private static final String EXTENDED_13 = "\u00c3\u00e3\u00cd\u00cc\u00ec\u00d2\u00f2\u00d5\u00f5{}\\^_|~\u00c4\u00e4\u00d6\u00f6\u00df\u00a5\u00a4\u2502\u00c5\u00e5\u00d8\u00f8\u250c\u2510\u2514\u2518";

	static
	{
		for (int row = 0; row < 15; row++)
		{
			COL0_HIBYTE[0][row] = (short)(PAC_ROW_HIBYTE[row] << 8);
			COL0_HIBYTE[1][row] = (short)((PAC_ROW_HIBYTE[row] | 0x08) << 8);
			boolean secondRow = row != 10 && (row < 10 ? row % 2 == 1 : row % 2 == 0);
			for (int color = 0; color < 8; color++)
				COL0_LOWBYTE[color][row] = (short)((secondRow ? 0x60 : 0x40) | (color << 1));
		}
	}

	// The byte with its top bit set or cleared for odd parity
	public static byte calcParity(byte b)
	{
		int value = b & 0x7f;
		return (Integer.bitCount(value) % 2 == 0) ? (byte)(value | 0x80) : (byte)value;
	}

	// True if both bytes of the pair have odd parity
	public static boolean checkParity(short command)
	{
		return Integer.bitCount((command >> 8) & 0xff) % 2 == 1 && Integer.bitCount(command & 0xff) % 2 == 1;
	}

	// A character of the basic set (0x20 - 0x7f); null for others
	public static Character cea608CharToCharUTF8(short code)
	{
		code &= 0x7f;
		if (code < 0x20)
			return null;
		for (char[] special : BASIC_SPECIAL)
			if (special[0] == code)
				return special[1];
		return (char)code;
	}

	// A special (0x11 0x30-0x3f) or extended (0x12/0x13 0x20-0x3f) character pair of either data channel; null for others
	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		int high = (command >> 8) & 0x77;
		int low = command & 0x7f;
		if (high == 0x11 && low >= 0x30 && low <= 0x3f)
			return SPECIAL.charAt(low - 0x30);
		if (high == 0x12 && low >= 0x20 && low <= 0x3f)
			return EXTENDED_12.charAt(low - 0x20);
		if (high == 0x13 && low >= 0x20 && low <= 0x3f)
			return EXTENDED_13.charAt(low - 0x20);
		return null;
	}

	// The CEA-608 bytes (no parity) of the character at pos: one byte of the basic set, or a basic stand-in followed by
	// the two bytes of a special or extended character (which replaces it); none if there is no code for it
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext conversionContext, String text, int pos, String characterSet, int channel)
	{
		char c = text.charAt(pos);
		if (conversionContext != null)
		{
			CEAUTF8CharacterMapping mapping = conversionContext.getCharacterMapping().get(c);
			if (mapping != null && mapping.getTo() != null)
				c = mapping.getTo();
		}
		int channelBits = (channel & 1) << 3;
		for (char[] special : BASIC_SPECIAL)
			if (special[1] == c)
				return new byte[] {(byte)special[0]};
		String standIn = java.text.Normalizer.normalize(String.valueOf(c), java.text.Normalizer.Form.NFD);
		char base = standIn.charAt(0) < 0x7f && standIn.charAt(0) >= 0x20 ? standIn.charAt(0) : ' ';
		int index = SPECIAL.indexOf(c);
		if (index >= 0)
			return new byte[] {(byte)base, (byte)(0x11 | channelBits), (byte)(0x30 + index)};
		if (c >= 0x20 && c < 0x7f && cea608CharToCharUTF8((short)c) == c)
			return new byte[] {(byte)c};
		index = EXTENDED_12.indexOf(c);
		int high = 0x12;
		if (index < 0)
		{
			index = EXTENDED_13.indexOf(c);
			high = 0x13;
		}
		if (index >= 0)
		{
			return new byte[] {(byte)base, (byte)(high | channelBits), (byte)(0x20 + index)};
		}
		return new byte[0];
	}
}
