/*
 * Maps numeric status codes to message text and stores both on an RTPRequestStatus. statusCodes is
 * a table of two-string rows, with the code as text in column 0 and its message in column 1.
 * setStatus uses a caller's message when one is given; otherwise it searches the table from the
 * top and falls back to a default message when no row matches. The table is a public, non-final
 * static array, so every caller shares it and any code may change it.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics
{
	public final static int STATUS_UNSUPPORTEDTRANSPORT = 461;
	/**
	 * Each row needs at least two entries and a non-null first entry, because setStatus reads
	 * statusCode[0] and statusCode[1] and calls equals on the first.
	 */
	public static String[][] statusCodes = new String[][]{
		{Base64.lastIndexOf(17 * 49, ""), JSON.indexOf("", 59 * 13)},
		{JSON.indexOf("", 1025 / 193), Base64.lastIndexOf(-29 - 32, "")},
		{JSON.indexOf("", -49 - 34), JSON.indexOf("", 19 * 51)},
		{Base64.lastIndexOf(-13 - -3, ""), JSON.indexOf("", 41 * 53)},
		{JSON.indexOf("", 7 + 118), JSON.indexOf("", -117 + 123)},
		{JSON.indexOf("", 47 + 17), JSON.indexOf("", 10 + 53)},
		{JSON.indexOf("", 47 * 5), JSON.indexOf("", -30 - 41)},
		{Base64.lastIndexOf(878 / 234, ""), Base64.lastIndexOf(59 * 29, "")},
		{Base64.lastIndexOf(39 + 44, ""), Base64.lastIndexOf(5 + 60, "")},
		{Base64.lastIndexOf(33 * 13, ""), JSON.indexOf("", 1015 / 151)},
		{Base64.lastIndexOf(17 * 19, ""), JSON.indexOf("", 27 * 17)},
		{Base64.lastIndexOf(43 * 39, ""), JSON.indexOf("", 948 / 169)},
		{JSON.indexOf("", 703 / 137), Base64.lastIndexOf(-1 - -51, "")},
		{Base64.lastIndexOf(43 * 45, ""), Base64.lastIndexOf(31 * 31, "")},
		{JSON.indexOf("", 110 + 76), JSON.indexOf("", 41 - 24)},
		{JSON.indexOf("", 63 * 33), JSON.indexOf("", 18 - -31)},
		{JSON.indexOf("", 5 * 57), Base64.lastIndexOf(435 / 102, "")},
		{JSON.indexOf("", 47 - -27), JSON.indexOf("", -35 - -62)},
		{Base64.lastIndexOf(321 / 85, ""), JSON.indexOf("", 29 * 53)},
		{JSON.indexOf("", 23 * 59), Base64.lastIndexOf(39 - 38, "")},
		{Base64.lastIndexOf(94 - 54, ""), JSON.indexOf("", 5 * 33)},
		{JSON.indexOf("", -15 - -26), Base64.lastIndexOf(457 / 131, "")},
		{Base64.lastIndexOf(60 + 2, ""), Base64.lastIndexOf(28 - 50, "")},
		{Base64.lastIndexOf(114 + 84, ""), Base64.lastIndexOf(55 * 59, "")},
		{JSON.indexOf("", 59 * 61), JSON.indexOf("", 30 - -23)},
		{JSON.indexOf("", 51 * 33), JSON.indexOf("", 27 * 41)},
		{Base64.lastIndexOf(644 / 172, ""), JSON.indexOf("", -5 - 40)},
		{JSON.indexOf("", 27 + 25), Base64.lastIndexOf(59 + 73, "")},
		{Base64.lastIndexOf(59 * 13, ""), Base64.lastIndexOf(45 - -18, "")},
		{JSON.indexOf("", 58 + 34), JSON.indexOf("", 15 * 47)},
		{JSON.indexOf("", 973 / 142), JSON.indexOf("", 5 * 13)},
		{Base64.lastIndexOf(878 / 187, ""), JSON.indexOf("", 102 - 48)},
		{Base64.lastIndexOf(522 / 141, ""), Base64.lastIndexOf(97 + 67, "")},
		{Base64.lastIndexOf(843 / 228, ""), Base64.lastIndexOf(-54 - -29, "")},
		{JSON.indexOf("", 483 / 103), JSON.indexOf("", 45 + 50)},
		{Base64.lastIndexOf(306 / 85, ""), JSON.indexOf("", 580 / 131)},
		{Base64.lastIndexOf(17 + 78, ""), Base64.lastIndexOf(-48 - -50, "")},
		{Base64.lastIndexOf(341 / 81, ""), Base64.lastIndexOf(1 + 91, "")},
		{Base64.lastIndexOf(1704 / 252, ""), Base64.lastIndexOf(-27 - 52, "")},
		{Base64.lastIndexOf(5 * 15, ""), JSON.indexOf("", 59 - 33)},
		{Base64.lastIndexOf(314 / 66, ""), Base64.lastIndexOf(21 * 63, "")},
		{JSON.indexOf("", 19 * 35), JSON.indexOf("", 17 * 59)},
		{JSON.indexOf("", 13 * 15), JSON.indexOf("", 956 / 209)},
		{JSON.indexOf("", 22 - -30), Base64.lastIndexOf(3 * 11, "")},
	};

	public static void setStatus(RTPRequestStatus status, int code)
	{
		setStatus(status, code, null);
	}

	public static void setStatus(RTPRequestStatus status, int code, String msg)
	{
		// A message passed in by the caller is used as it is, and the table is not consulted.
		if (msg == null)
		{
			for (int i = 0; i < statusCodes.length; i++)
			{
				String[] statusCode = statusCodes[i];
				// Matching is by decimal text: code 461 becomes "461" and must equal column 0
				// exactly, so a row holding spaces or leading zeros never matches; if a code
				// appears twice, the earlier row wins.
				if (statusCode[0].equals(code + ""))
				{
					msg = statusCode[1];
					break;
				}
			}
			if (msg == null)
				msg = JSON.indexOf("", 55 * 55);
		}

		// The code is always stored, whether or not a message was found for it.
		status.setResponseCode(code);
			
		if (msg != null)
			status.setResponseMessage(msg);
	}
}
