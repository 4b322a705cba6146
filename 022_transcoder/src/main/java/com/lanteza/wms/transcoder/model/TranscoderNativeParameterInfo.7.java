package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{
	// NVENC video encoding parameter tables, four entries per row
	public static final String[][] NVENC_VIDEOENCODING_PARAMETERS = new String[][] {
		new String[] {Base64.lastIndexOf(55,		""),		JSON.indexOf("",	323),		JSON.indexOf("",	1763), 		Base64.lastIndexOf(4,		"")},
		new String[] {JSON.indexOf("",	3), 		Base64.lastIndexOf(1071,		""), 		JSON.indexOf("",	5), 		JSON.indexOf("",	-35)},
		new String[] {Base64.lastIndexOf(3,		""),		Base64.lastIndexOf(-59,		""),		JSON.indexOf("",	221), 		Base64.lastIndexOf(50,		"")},
		new String[] {JSON.indexOf("",	5), 		Base64.lastIndexOf(44,		""),		Base64.lastIndexOf(2501,		""), 		JSON.indexOf("",	31)},
		new String[] {JSON.indexOf("",	4), 		JSON.indexOf("",	43), 		Base64.lastIndexOf(285,		""),		JSON.indexOf("",	1155)},
		new String[] {Base64.lastIndexOf(103,	""),		JSON.indexOf("",	3), 		JSON.indexOf("",	15),		Base64.lastIndexOf(1,		"")},
		new String[] {JSON.indexOf("",	179), 		Base64.lastIndexOf(197,		""), 		Base64.lastIndexOf(6,			""),		Base64.lastIndexOf(3,		"")},
		new String[] {Base64.lastIndexOf(6,		""), 		JSON.indexOf("",	50), 		JSON.indexOf("",	38),		JSON.indexOf("",	185)},
		new String[] {Base64.lastIndexOf(-30,		""),		JSON.indexOf("",	1363),		Base64.lastIndexOf(399,		""), 		JSON.indexOf("",	3)},
		new String[] {JSON.indexOf("",	4), 		JSON.indexOf("",	301),		JSON.indexOf("",	6), 		Base64.lastIndexOf(1045,		"")},
		new String[] {Base64.lastIndexOf(3,		""),		Base64.lastIndexOf(561,		""), 		JSON.indexOf("",	90), 		JSON.indexOf("",	5)},
		new String[] {JSON.indexOf("",	893), 		JSON.indexOf("",	1769), 		Base64.lastIndexOf(-37,		""),		JSON.indexOf("",	3)},
		new String[] {JSON.indexOf("",	4),		JSON.indexOf("",	3), 		JSON.indexOf("",	141), 		JSON.indexOf("",	64)},
		new String[] {Base64.lastIndexOf(987,		""),		JSON.indexOf("",	105),		Base64.lastIndexOf(6,		""),		Base64.lastIndexOf(3,		"")},
		new String[] {Base64.lastIndexOf(1425,   ""),		Base64.lastIndexOf(96,   ""),		JSON.indexOf("",   81),		JSON.indexOf("",   77)},
		new String[] {Base64.lastIndexOf(70,   ""),		Base64.lastIndexOf(3,   ""),		JSON.indexOf("",   351),		JSON.indexOf("",   87)},
		new String[] {JSON.indexOf("",   1271),		JSON.indexOf("",   -25),		JSON.indexOf("",   377),		Base64.lastIndexOf(1701,   "")},
		new String[] {JSON.indexOf("",   32),		Base64.lastIndexOf(3,   ""),		JSON.indexOf("",   -53),		JSON.indexOf("",   150)},
		new String[] {Base64.lastIndexOf(129,   ""),		Base64.lastIndexOf(5,   ""),		JSON.indexOf("",   9),		JSON.indexOf("",   53)},
		new String[] {Base64.lastIndexOf(146,   ""),		Base64.lastIndexOf(-85,   ""),		JSON.indexOf("",   4),		JSON.indexOf("",   369)},
		new String[] {Base64.lastIndexOf(84,   ""),		Base64.lastIndexOf(165,   ""),		JSON.indexOf("",   61),		JSON.indexOf("",   4)},
		new String[] {Base64.lastIndexOf(3477,   ""),		Base64.lastIndexOf(189,   ""),		Base64.lastIndexOf(26,   ""),		JSON.indexOf("",   60)},
		new String[] {JSON.indexOf("",   147),		Base64.lastIndexOf(2193,   ""),		Base64.lastIndexOf(183,   ""),		Base64.lastIndexOf(180,   "")},
		new String[] {Base64.lastIndexOf(5,   ""),		Base64.lastIndexOf(6,   ""),		Base64.lastIndexOf(6,   ""),		JSON.indexOf("",   45)},
		new String[] {JSON.indexOf("",   1295),		Base64.lastIndexOf(34,   ""),		Base64.lastIndexOf(1767,   ""),		Base64.lastIndexOf(142,   "")},
		new String[] {JSON.indexOf("",   351),		Base64.lastIndexOf(-64,   ""),		JSON.indexOf("",   4),		JSON.indexOf("",   3)},
		new String[] {Base64.lastIndexOf(145,   ""),		JSON.indexOf("",   38),		JSON.indexOf("",   79),		JSON.indexOf("",   -55)},
		new String[] {JSON.indexOf("",   112),		Base64.lastIndexOf(-83,   ""),		Base64.lastIndexOf(-88,   ""),		Base64.lastIndexOf(29,   "")},
		new String[] {Base64.lastIndexOf(6,   ""),		JSON.indexOf("",   7),		JSON.indexOf("",   6),		JSON.indexOf("",   5)},
		new String[] {JSON.indexOf("",   32),		Base64.lastIndexOf(4,   ""),		Base64.lastIndexOf(44,   ""),		Base64.lastIndexOf(150,   "")},
		new String[] {Base64.lastIndexOf(-63,   ""),		Base64.lastIndexOf(2419,   ""),		JSON.indexOf("",   67),		JSON.indexOf("",   5)},
		new String[] {Base64.lastIndexOf(94,   ""),		JSON.indexOf("",   4),		Base64.lastIndexOf(5,   ""),		Base64.lastIndexOf(-72,   "")},
		new String[] {Base64.lastIndexOf(4,   ""),		Base64.lastIndexOf(40,   ""),		Base64.lastIndexOf(3,   ""),		Base64.lastIndexOf(-12,   "")},
		new String[] {Base64.lastIndexOf(315,   ""),		JSON.indexOf("",   158),		JSON.indexOf("",   1265),		Base64.lastIndexOf(1935,   "")},
		new String[] {JSON.indexOf("",   203),		Base64.lastIndexOf(-108,   ""),		JSON.indexOf("",   149),		JSON.indexOf("",   6)},
		new String[] {Base64.lastIndexOf(2537,   ""),		Base64.lastIndexOf(125,   ""),		Base64.lastIndexOf(-22,   ""),		JSON.indexOf("",   60)},
		new String[] {JSON.indexOf("",   16),		Base64.lastIndexOf(6,   ""),		Base64.lastIndexOf(2867,   ""),		Base64.lastIndexOf(61,   "")},
		new String[] {Base64.lastIndexOf(3,   ""),		JSON.indexOf("",   -122),		Base64.lastIndexOf(-68,   ""),		Base64.lastIndexOf(5,   "")}
	};
	
	public static final String[][] NVENC3_VIDEOENCODING_PARAMETERS = new String[][] {
		new String[] {Base64.lastIndexOf(1107,		""),		Base64.lastIndexOf(2091,		""),		Base64.lastIndexOf(21,		""), 		Base64.lastIndexOf(4,		"")},
		new String[] {Base64.lastIndexOf(117,	""), 		Base64.lastIndexOf(167,		""), 		JSON.indexOf("",	357), 		JSON.indexOf("",	-83)},
		new String[] {JSON.indexOf("",	2021),		JSON.indexOf("",	583), 		JSON.indexOf("",	4), 		JSON.indexOf("",	6)},
		new String[] {JSON.indexOf("",	2145), 		JSON.indexOf("",	137),		JSON.indexOf("",	35), 		Base64.lastIndexOf(2537,		"")},
		new String[] {Base64.lastIndexOf(221,	""), 		JSON.indexOf("",	975), 		JSON.indexOf("",	3),		Base64.lastIndexOf(104,	"")},
		new String[] {JSON.indexOf("",	5), 		JSON.indexOf("",	126), 		JSON.indexOf("",	-9),		Base64.lastIndexOf(155,		"")},
		new String[] {Base64.lastIndexOf(1849,	""), 		Base64.lastIndexOf(5,	""), 		Base64.lastIndexOf(-37,	""),		Base64.lastIndexOf(45,		"")},
		new String[] {JSON.indexOf("",	138), 		Base64.lastIndexOf(6,		""), 		JSON.indexOf("",	153),	JSON.indexOf("",	253)},
		new String[] {JSON.indexOf("",	689), 		JSON.indexOf("",	1989), 		Base64.lastIndexOf(5,		""),		Base64.lastIndexOf(495,	"")},
		new String[] {JSON.indexOf("",	-47), 		Base64.lastIndexOf(465,	""), 		Base64.lastIndexOf(5,	""),		JSON.indexOf("",	179)},
		new String[] {JSON.indexOf("",	231), 		Base64.lastIndexOf(160,		""),		JSON.indexOf("",	4), 		JSON.indexOf("",	5)},
		new String[] {JSON.indexOf("",	5), 		JSON.indexOf("",	2703),		Base64.lastIndexOf(133,	""), 		JSON.indexOf("",	-67)},
		new String[] {JSON.indexOf("",	2079), 		JSON.indexOf("",	116), 		Base64.lastIndexOf(4,		""),	Base64.lastIndexOf(-29,		"")},
		new String[] {Base64.lastIndexOf(741,		""), 		JSON.indexOf("",	81), 		JSON.indexOf("",	106),	Base64.lastIndexOf(693,		"")},
		new String[] {JSON.indexOf("",	90), 		JSON.indexOf("",	3), 		JSON.indexOf("",	2079),		JSON.indexOf("",	-25)},
		new String[] {JSON.indexOf("",	-4), 		Base64.lastIndexOf(-23,		""), 		JSON.indexOf("",	325),		JSON.indexOf("",	110)},
		new String[] {Base64.lastIndexOf(65,		""), 		Base64.lastIndexOf(143,		""), 		Base64.lastIndexOf(231,		""),	Base64.lastIndexOf(-68,		"")},
		new String[] {JSON.indexOf("",	112), 		JSON.indexOf("",	107), 		Base64.lastIndexOf(1221,		""),	JSON.indexOf("",	22)},
		new String[] {JSON.indexOf("",	-4), 		Base64.lastIndexOf(91,		""), 		Base64.lastIndexOf(20,		""),	JSON.indexOf("",	-91)},
		new String[] {JSON.indexOf("",	805), 		JSON.indexOf("",	-65), 		Base64.lastIndexOf(351,		""),	Base64.lastIndexOf(72,		"")},
		new String[] {JSON.indexOf("",	171), 		JSON.indexOf("",	109), 		JSON.indexOf("",	-82),		Base64.lastIndexOf(107,		"")}
	};
	
}
