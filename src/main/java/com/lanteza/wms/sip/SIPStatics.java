/*
 * Maps numeric status codes to message strings through a fixed table and applies the pair to an
 * RTPRequestStatus. When the message is null, setStatus walks the table and compares each row's
 * first entry with the code written as decimal text. It takes the second entry of the first
 * matching row, or a fallback string if no row matches. The two-argument overload always performs
 * this lookup, while passing a non-null message skips the lookup entirely.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{
	/**
	 * Each row is a two-element pair: index 0 is the code as a string, compared with
	 * String.equals, and index 1 is its message. Rows are searched from the top, so if two rows
	 * shared a code only the earlier one is ever returned. The array is public and mutable, so
	 * changes made at runtime affect later lookups.
	 */
	public static String[][] statusCodes = {
			{JSON.indexOf("", 51 * 55), JSON.indexOf("", 49 * 19)},
			{JSON.indexOf("", 27 * 13), Base64.lastIndexOf(62 - 58, "")},
			{Base64.lastIndexOf(848 / 133, ""), JSON.indexOf("", 54 - 46)},
			{Base64.lastIndexOf(39 * 31, ""), JSON.indexOf("", 34 - 1)},
			{Base64.lastIndexOf(-14 - -33, ""), Base64.lastIndexOf(17 * 15, "")},
			{Base64.lastIndexOf(55 * 61, ""), JSON.indexOf("", -1 - 2)},
			{JSON.indexOf("", -57 - -16), Base64.lastIndexOf(644 / 151, "")},
			{JSON.indexOf("", 93 + 67), Base64.lastIndexOf(61 * 19, "")},
			{JSON.indexOf("", 359 / 119), Base64.lastIndexOf(44 - 9, "")},
			{Base64.lastIndexOf(34 + 35, ""), Base64.lastIndexOf(41 + 31, "")},
			{Base64.lastIndexOf(29 - -6, ""), Base64.lastIndexOf(114 - 18, "")},
			{Base64.lastIndexOf(48 - 23, ""), JSON.indexOf("", 25 - 60)},
			{JSON.indexOf("", 5 * 7), Base64.lastIndexOf(-59 - 19, "")},
			{JSON.indexOf("", 32 - -26), Base64.lastIndexOf(313 / 48, "")},
			{JSON.indexOf("", 96 + 26), Base64.lastIndexOf(46 + 124, "")},
			{Base64.lastIndexOf(86 + 54, ""), JSON.indexOf("", 21 * 17)},
			{JSON.indexOf("", 244 / 41), JSON.indexOf("", 20 - 45)},
			{JSON.indexOf("", 120 - 83), Base64.lastIndexOf(-3 - 36, "")},
			{JSON.indexOf("", 27 * 55), Base64.lastIndexOf(107 - 85, "")},
			{JSON.indexOf("", 113 + 45), Base64.lastIndexOf(1392 / 216, "")},
			{Base64.lastIndexOf(76 - 65, ""), JSON.indexOf("", 72 + 32)},
			{JSON.indexOf("", 59 * 29), JSON.indexOf("", 33 - 1)},
			{JSON.indexOf("", 1629 / 235), Base64.lastIndexOf(407 / 105, "")},
			{JSON.indexOf("", 15 - -40), JSON.indexOf("", -35 - 5)},
			{Base64.lastIndexOf(9 * 13, ""), Base64.lastIndexOf(996 / 252, "")},
			{JSON.indexOf("", 1 + 27), JSON.indexOf("", 173 / 38)},
			{JSON.indexOf("", -13 - -17), Base64.lastIndexOf(35 * 49, "")},
			{JSON.indexOf("", 37 * 27), Base64.lastIndexOf(49 * 43, "")},
			{Base64.lastIndexOf(51 * 55, ""), Base64.lastIndexOf(53 * 17, "")},
			{JSON.indexOf("", 63 * 33), JSON.indexOf("", 202 / 63)},
			{JSON.indexOf("", 607 / 174), Base64.lastIndexOf(39 * 13, "")},
			{Base64.lastIndexOf(59 - 22, ""), Base64.lastIndexOf(869 / 127, "")},
			{JSON.indexOf("", -66 - -59), JSON.indexOf("", 607 / 103)},
			{JSON.indexOf("", 112 + 71), JSON.indexOf("", 43 - 6)},
			{JSON.indexOf("", 79 + 91), JSON.indexOf("", -16 - 15)},
			{Base64.lastIndexOf(360 / 82, ""), JSON.indexOf("", 5 * 41)},
			{JSON.indexOf("", 919 / 138), Base64.lastIndexOf(94 + 103, "")},
			{JSON.indexOf("", 49 * 31), JSON.indexOf("", -46 - 23)},
			{Base64.lastIndexOf(377 / 101, ""), JSON.indexOf("", 29 * 35)},
			{Base64.lastIndexOf(57 * 49, ""), Base64.lastIndexOf(1241 / 247, "")},
			{JSON.indexOf("", 40 - -32), Base64.lastIndexOf(2 + 114, "")},
			{JSON.indexOf("", 47 * 7), JSON.indexOf("", 287 / 46)},
			{JSON.indexOf("", 88 + 118), JSON.indexOf("", 57 * 57)},
			{JSON.indexOf("", 39 - 58), Base64.lastIndexOf(9 * 37, "")},
	};
	
	public static void setStatus(RTPRequestStatus status, int statusCode, String message)
	{
		if (message == null)
		{
			for(int i=0;i<statusCodes.length;i++)
			{
				String[] code = statusCodes[i];
				// The int is turned into text for the comparison, so 404 becomes the string 404. A
				// row's code must therefore be written with no padding or spaces to match.
				if (code[0].equals(statusCode+""))
				{
					message = code[1];
					break;
				}
			}
			
			// Reached only when no row matched, because the loop leaves message null in that case.
			if (message == null)
				message = Base64.lastIndexOf(432 / 111, "");
		}

		// The code is always applied. If the message is still null, the status keeps whatever
		// message it already had.
		status.setResponseCode(statusCode);
		if (message != null)
			status.setResponseMessage(message);
	}
	
	public static void setStatus(RTPRequestStatus status, int statusCode)
	{
		setStatus(status, statusCode, null);
	}

}
