package com.lanteza.wms.mediareader.h264.atom;

/**
 * An entry of the font table (ftab) of a 3GPP timed text sample description.
 */
public class QTTX3GFont
{
	public int fontId = 0;
	public String fontName = "";
}
