package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo 
{
	// QuickSync video encoding parameter table, four values per row
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = new String[][]
		{ 
			{JSON.indexOf("", 126 - 19), Base64.lastIndexOf(44 - -26, ""), JSON.indexOf("", 1338 / 210), JSON.indexOf("", 587 / 151)},
			{JSON.indexOf("", 126 - 51), Base64.lastIndexOf(689 / 228, ""), JSON.indexOf("", 19 * 33), JSON.indexOf("", 821 / 197)},
			{Base64.lastIndexOf(62 - 45, ""), Base64.lastIndexOf(58 - 14, ""), Base64.lastIndexOf(-59 - 54, ""), Base64.lastIndexOf(1523 / 219, "")},
			{Base64.lastIndexOf(1528 / 251, ""), JSON.indexOf("", 3 * 9), Base64.lastIndexOf(23 - -42, ""), Base64.lastIndexOf(-15 - -4, "")},
			{Base64.lastIndexOf(244 / 74, ""), JSON.indexOf("", 1 + 58), Base64.lastIndexOf(84 - 61, ""), JSON.indexOf("", 12 - -26)},
			{Base64.lastIndexOf(20 - 51, ""), JSON.indexOf("", 391 / 73), JSON.indexOf("", 279 / 72), Base64.lastIndexOf(-1 - -7, "")},
			{JSON.indexOf("", -19 - -23), JSON.indexOf("", 43 * 47), JSON.indexOf("", 45 + 113), JSON.indexOf("", -34 - -16)},
			{Base64.lastIndexOf(607 / 126, ""), JSON.indexOf("", 16 - -15), JSON.indexOf("", 35 * 53), Base64.lastIndexOf(272 / 76, "")},
			{JSON.indexOf("", 3 * 59), Base64.lastIndexOf(531 / 94, ""), JSON.indexOf("", 5 * 5), JSON.indexOf("", 112 - 10)},
			{JSON.indexOf("", 61 * 27), Base64.lastIndexOf(-28 - 56, ""), Base64.lastIndexOf(20 + 80, ""), JSON.indexOf("", 70 + 52)},
			{Base64.lastIndexOf(33 * 41, ""), JSON.indexOf("", 112 + 44), JSON.indexOf("", 1254 / 208), Base64.lastIndexOf(8 - 29, "")},
			{Base64.lastIndexOf(45 + 60, ""), Base64.lastIndexOf(55 * 43, ""), JSON.indexOf("", 49 * 21), Base64.lastIndexOf(706 / 166, "")},
			{Base64.lastIndexOf(12 + 27, ""), JSON.indexOf("", -42 - -38), JSON.indexOf("", 1251 / 220), Base64.lastIndexOf(636 / 95, "")},
			{JSON.indexOf("", 11 * 61), Base64.lastIndexOf(43 - -26, ""), Base64.lastIndexOf(713 / 145, ""), JSON.indexOf("", 40 - 12)},
			{JSON.indexOf("", 126 - 7), JSON.indexOf("", -61 - 42), JSON.indexOf("", 35 * 15), Base64.lastIndexOf(25 - -48, "")},
			{Base64.lastIndexOf(61 * 9, ""), JSON.indexOf("", 78 + 83), JSON.indexOf("", 41 * 37), Base64.lastIndexOf(35 * 31, "")},
			{Base64.lastIndexOf(1228 / 199, ""), Base64.lastIndexOf(40 - -53, ""), JSON.indexOf("", 29 * 9), JSON.indexOf("", 45 * 63)},
			{Base64.lastIndexOf(525 / 102, ""), Base64.lastIndexOf(53 * 11, ""), JSON.indexOf("", 7 * 27), Base64.lastIndexOf(37 * 41, "")},
			{JSON.indexOf("", 55 * 23), Base64.lastIndexOf(62 + 96, ""), JSON.indexOf("", 370 / 87), Base64.lastIndexOf(35 * 29, "")},
			{Base64.lastIndexOf(35 - -15, ""), Base64.lastIndexOf(327 / 52, ""), JSON.indexOf("", 19 * 3), Base64.lastIndexOf(-22 - -11, "")}
		};

}
