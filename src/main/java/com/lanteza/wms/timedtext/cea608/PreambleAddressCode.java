package com.lanteza.wms.timedtext.cea608;

// A preamble address code: the row (1 - 15) and column a caption row starts at, and its colour and style
public class PreambleAddressCode
{
	public static final long[] COLORS = {0xffffffffL, 0xff00ff00L, 0xff0000ffL, 0xff00ffffL, 0xffff0000L, 0xffffff00L, 0xffff00ffL};

	// rows of the high byte (0x10 - 0x17) for low bytes 0x40 - 0x5f and 0x60 - 0x7f; 0 for none
	private static final int[][] ROWS = {{11, 0}, {1, 2}, {3, 4}, {12, 13}, {14, 15}, {5, 6}, {7, 8}, {9, 10}};

	public short channel = 0;
	public int row = 0;
	public int column = 0;
	public long color = COLORS[0];
	public boolean underline = false;
	public boolean italics = false;

	// The preamble address code of the command, or null if it is none
	public static PreambleAddressCode getPreambleAddressCode(CEA608Command cc)
	{
		int high = cc.getHighByteNoParity();
		int low = cc.getLowByteNoParity();
		if (high < 0x10 || high > 0x1f || low < 0x40)
			return null;
		int row = ROWS[high & 0x07][(low & 0x20) != 0 ? 1 : 0];
		if (row == 0)
			return null;
		PreambleAddressCode pac = new PreambleAddressCode();
		pac.channel = (short)((high & 0x08) >> 3);
		pac.row = row;
		pac.underline = (low & 0x01) != 0;
		int attribute = (low >> 1) & 0x0f;
		if (attribute < 7)
			pac.color = COLORS[attribute];
		else if (attribute == 7)
			pac.italics = true;
		else
			pac.column = (attribute - 8) * 4;
		return pac;
	}

	@Override
	public String toString()
	{
		return "{PreambleAddressCode: channel:" + channel + " row:" + row + " column:" + column + " color:" + Long.toHexString(color) + " underline:" + underline + " italics:" + italics + "}";
	}
}
