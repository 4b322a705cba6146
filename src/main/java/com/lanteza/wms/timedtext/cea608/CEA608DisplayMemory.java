/*
 * Models a CEA-608 caption screen as a grid of character cells, with a cursor and pen attributes.
 * Preamble and mid-row controls move the cursor and set color and style, and drawCharacter and
 * drawBackspace edit the cell under the cursor. doCR rolls rows up, and getCaption reads the
 * filled rows out as text. The grid also has a row 0 besides rows 1 to 15, and cursor clamping can
 * land on it.
 */
package com.lanteza.wms.timedtext.cea608;

// A caption memory of 15 rows (1 - 15) of 32 columns and its cursor
public class CEA608DisplayMemory
{
	public static final int ROWS = 15;
	public static final int COLUMNS = 32;

	private short channel = 0;
	/**
	 * ROWS + 1 rows, so indices 1 to 15 can be used directly; row 0 exists too.
	 */
	private Character[][] cells = new Character[ROWS + 1][COLUMNS];
	/**
	 * The cursor starts on the bottom row, 15.
	 */
	private int cursorRow = ROWS;
	private int cursorColumn = 0;
	private long foregroundColor = 0xffffffffL;
	private long backgroundColor = 0xff000000L;
	private boolean underline = false;
	private boolean italics = false;

	public CEA608DisplayMemory(short channel, CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter parent)
	{
		this.channel = channel;
	}

	public void moveCursor(int row, int column)
	{
		// Out-of-range positions are clamped rather than rejected; e.g. row 20 becomes 15 and
		// column -3 becomes 0.
		cursorRow = Math.max(0, Math.min(ROWS, row));
		cursorColumn = Math.max(0, Math.min(COLUMNS - 1, column));
	}

	public void handlePreambleControl(PreambleAddressCode pac)
	{
		moveCursor(pac.row, pac.column);
		foregroundColor = pac.color;
		underline = pac.underline;
		italics = pac.italics;
	}

	public void handleForegroundControl(long color, boolean underline, boolean italics)
	{
		this.foregroundColor = color;
		this.underline = underline;
		this.italics = italics;
	}

	public void handleBackgroundControl(long color)
	{
		this.backgroundColor = color;
	}

	public void drawCharacter(Character c)
	{
		cells[cursorRow][cursorColumn] = c;
		// At the last column the cursor stops, so further characters overwrite column 31.
		if (cursorColumn < COLUMNS - 1)
			cursorColumn++;
	}

	public void drawBackspace()
	{
		// Moves back first and then clears, so at column 0 it clears column 0 itself.
		if (cursorColumn > 0)
			cursorColumn--;
		cells[cursorRow][cursorColumn] = null;
	}

	public void handleTab(int tabs)
	{
		cursorColumn = Math.min(COLUMNS - 1, cursorColumn + tabs);
	}

	// Roll-up carriage return: the rows above the cursor move up one, the cursor row is cleared
	public void doCR()
	{
		// Each row from 1 up to the one above the cursor takes the row below it, so row 1's old
		// text is dropped; e.g. with the cursor on 15, row 14 gets row 15's text. Row 0 is never
		// touched.
		for (int row = 1; row < cursorRow; row++)
			cells[row] = cells[row + 1];
		// A new array, so the row that was just moved up no longer shares cells with the cursor
		// row.
		cells[cursorRow] = new Character[COLUMNS];
		cursorColumn = 0;
	}

	public void clearDisplay()
	{
		// Keeps the cursor position and pen attributes.
		cells = new Character[ROWS + 1][COLUMNS];
	}

	public boolean hasCharacters()
	{
		return getMinRow() != -1;
	}

	private boolean rowHasCharacters(int row)
	{
		for (Character c : cells[row])
			if (c != null)
				return true;
		return false;
	}

	public int getMinRow()
	{
		// Starts at row 0, so characters placed there count.
		for (int row = 0; row <= ROWS; row++)
			if (rowHasCharacters(row))
				return row;
		return -1;
	}

	public int getMaxRow()
	{
		for (int row = ROWS; row >= 0; row--)
			if (rowHasCharacters(row))
				return row;
		return -1;
	}

	public int getMinColumn()
	{
		int ret = -1;
		for (Character[] row : cells)
			for (int column = 0; column < COLUMNS; column++)
				if (row[column] != null && (ret == -1 || column < ret))
					ret = column;
		return ret;
	}

	public int getMaxColumn()
	{
		int ret = -1;
		for (Character[] row : cells)
			for (int column = COLUMNS - 1; column > ret; column--)
				if (row[column] != null)
					ret = column;
		return ret;
	}

	// The rows with characters, top to bottom, one a line; null if there are none
	public String getCaption()
	{
		StringBuilder sb = new StringBuilder();
		for (int row = 0; row <= ROWS; row++)
		{
			if (!rowHasCharacters(row))
				continue;
			StringBuilder line = new StringBuilder();
			for (Character c : cells[row])
				line.append(c == null ? ' ' : c.charValue());
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(line.toString().trim());
		}
		return sb.length() == 0 ? null : sb.toString();
	}
}
