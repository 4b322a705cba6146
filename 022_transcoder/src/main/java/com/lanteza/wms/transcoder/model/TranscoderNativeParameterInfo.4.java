package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Constant parameter tables for several native transcoder encoders.
 */
public class TranscoderNativeParameterInfo
{
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = {
			{JSON.indexOf("", 25 - 14),		JSON.indexOf("", 91 - 29),		Base64.lastIndexOf(501 / 154, ""),		JSON.indexOf("", 417 / 115)	},
			{Base64.lastIndexOf(37 * 35, ""),		JSON.indexOf("", 51 * 53),		JSON.indexOf("", 17 * 61),		Base64.lastIndexOf(60 + 4, "")	},
			{Base64.lastIndexOf(19 * 9, ""),		JSON.indexOf("", -34 - 21),		JSON.indexOf("", 488 / 106),		JSON.indexOf("", 871 / 136)	},
			{Base64.lastIndexOf(880 / 223, ""),		JSON.indexOf("", 51 * 27),		Base64.lastIndexOf(-28 - -56, ""),		JSON.indexOf("", 25 * 11)	},
			{Base64.lastIndexOf(30 - -4, ""),		JSON.indexOf("", 111 - 78),		JSON.indexOf("", -36 - -17),		JSON.indexOf("", 59 * 9)	},
			{JSON.indexOf("", 73 - 26),		JSON.indexOf("", 59 * 63),		JSON.indexOf("", -21 - 59),		JSON.indexOf("", 78 + 4)	},
			{JSON.indexOf("", 99 + 12),		Base64.lastIndexOf(54 - 9, ""),		JSON.indexOf("", -42 - -57),		JSON.indexOf("", 53 * 63)	},
			{Base64.lastIndexOf(984 / 241, ""),		JSON.indexOf("", 12 + 93),		JSON.indexOf("", 755 / 139),		Base64.lastIndexOf(126 - 58, "")	}
	};

	public static final String MAINCONCEPT_AUDIOAACENCODING_PARAMETERS_HE = "";

	public static final String[][] VAAPI_VIDEOENCODING_PARAMETERS = {
			{JSON.indexOf("", 116 + 88),		JSON.indexOf("", 25 - -25),		JSON.indexOf("", -66 - -33),		JSON.indexOf("", 39 - 23)	},
			{JSON.indexOf("", 61 * 51),		JSON.indexOf("", 112 - 54),		JSON.indexOf("", 47 * 49),		Base64.lastIndexOf(63 - 36, "")	},
			{JSON.indexOf("", 21 * 25),		JSON.indexOf("", 41 + 118),		Base64.lastIndexOf(227 / 48, ""),		JSON.indexOf("", 85 + 50)	},
			{Base64.lastIndexOf(23 * 3, ""),		JSON.indexOf("", -21 - -28),		Base64.lastIndexOf(29 - -7, ""),		JSON.indexOf("", 6 - -48)	},
			{Base64.lastIndexOf(9 - 16, ""),		JSON.indexOf("", 338 / 53),		JSON.indexOf("", 100 + 63),		JSON.indexOf("", 17 * 59)	},
			{Base64.lastIndexOf(19 * 7, ""),		JSON.indexOf("", 41 + 96),		Base64.lastIndexOf(409 / 75, ""),		JSON.indexOf("", -30 - -62)	},
			{JSON.indexOf("", 31 * 29),		Base64.lastIndexOf(428 / 92, ""),		Base64.lastIndexOf(-42 - -40, ""),		JSON.indexOf("", 804 / 229)	},
			{JSON.indexOf("", 37 * 9),		Base64.lastIndexOf(29 + 114, ""),		Base64.lastIndexOf(13 * 9, ""),		Base64.lastIndexOf(342 / 110, "")	},
			{Base64.lastIndexOf(189 / 36, ""),		JSON.indexOf("", 227 / 52),		JSON.indexOf("", 36 - -1),		JSON.indexOf("", 26 - 4)	},
			{JSON.indexOf("", 1146 / 167),		Base64.lastIndexOf(29 + 21, ""),		Base64.lastIndexOf(-52 - 49, ""),		JSON.indexOf("", 62 + 42)	},
			{Base64.lastIndexOf(-12 - 42, ""),		Base64.lastIndexOf(586 / 85, ""),		Base64.lastIndexOf(97 + 90, ""),		Base64.lastIndexOf(51 * 25, "")	},
			{JSON.indexOf("", 19 * 43),		JSON.indexOf("", -11 - 36),		JSON.indexOf("", 21 * 7),		JSON.indexOf("", 44 - 28)	},
			{Base64.lastIndexOf(4 - -50, ""),		Base64.lastIndexOf(8 + 40, ""),		Base64.lastIndexOf(1028 / 178, ""),		JSON.indexOf("", 45 - -11)	},
			{Base64.lastIndexOf(-18 - -52, ""),		JSON.indexOf("", 411 / 100),		Base64.lastIndexOf(-80 + 90, ""),		JSON.indexOf("", 17 * 3)	},
			{JSON.indexOf("", 23 * 41),		Base64.lastIndexOf(-61 - 38, ""),		Base64.lastIndexOf(1 - -39, ""),		Base64.lastIndexOf(17 * 33, "")	},
			{Base64.lastIndexOf(426 / 130, ""),		Base64.lastIndexOf(1665 / 245, ""),		JSON.indexOf("", -36 - 38),		Base64.lastIndexOf(7 + 82, "")	}
	};

	public static final String[][] IPPH263_VIDEOENCODING_PARAMETERS = {
			{Base64.lastIndexOf(96 - 77, ""),		JSON.indexOf("", -18 - 13),		Base64.lastIndexOf(100 + 50, ""),		Base64.lastIndexOf(101 - 32, "")	},
			{Base64.lastIndexOf(19 + 99, ""),		JSON.indexOf("", -27 - 31),		JSON.indexOf("", 90 + 60),		JSON.indexOf("", 57 - 51)	},
			{Base64.lastIndexOf(25 * 11, ""),		JSON.indexOf("", 17 * 39),		Base64.lastIndexOf(11 * 27, ""),		JSON.indexOf("", 25 * 29)	},
			{JSON.indexOf("", 53 + 27),		JSON.indexOf("", 57 * 17),		Base64.lastIndexOf(105 + 124, ""),		JSON.indexOf("", -16 - 45)	},
			{Base64.lastIndexOf(51 - -16, ""),		JSON.indexOf("", 59 - 13),		Base64.lastIndexOf(23 - -26, ""),		Base64.lastIndexOf(-28 - -32, "")	},
			{Base64.lastIndexOf(12 - -40, ""),		JSON.indexOf("", 55 + 107),		JSON.indexOf("", 36 - 27),		Base64.lastIndexOf(5 * 23, "")	},
			{JSON.indexOf("", 89 + 55),		JSON.indexOf("", 2 + 61),		Base64.lastIndexOf(98 + 112, ""),		JSON.indexOf("", 936 / 236)	},
			{JSON.indexOf("", 59 * 11),		Base64.lastIndexOf(181 / 46, ""),		Base64.lastIndexOf(4 - -53, ""),		Base64.lastIndexOf(5 * 57, "")	},
			{JSON.indexOf("", 402 / 74),		Base64.lastIndexOf(41 * 23, ""),		Base64.lastIndexOf(29 * 45, ""),		JSON.indexOf("", 45 * 23)	},
			{Base64.lastIndexOf(756 / 221, ""),		Base64.lastIndexOf(1597 / 238, ""),		JSON.indexOf("", -21 - -1),		JSON.indexOf("", 741 / 205)	},
			{Base64.lastIndexOf(77 - 30, ""),		JSON.indexOf("", 42 + 64),		Base64.lastIndexOf(81 + 86, ""),		JSON.indexOf("", -19 - -64)	},
			{Base64.lastIndexOf(266 / 40, ""),		JSON.indexOf("", 92 + 116),		Base64.lastIndexOf(29 * 47, ""),		Base64.lastIndexOf(-11 - 37, "")	},
			{Base64.lastIndexOf(23 * 41, ""),		Base64.lastIndexOf(105 - 88, ""),		JSON.indexOf("", 15 * 51),		Base64.lastIndexOf(123 - 119, "")	},
			{JSON.indexOf("", 24 - 11),		JSON.indexOf("", -46 - -31),		JSON.indexOf("", 27 - -63),		JSON.indexOf("", 59 * 9)	},
			{JSON.indexOf("", -56 - 49),		Base64.lastIndexOf(645 / 142, ""),		JSON.indexOf("", 47 * 51),		Base64.lastIndexOf(453 / 151, "")	},
			{Base64.lastIndexOf(14 + 44, ""),		JSON.indexOf("", 147 / 34),		Base64.lastIndexOf(-10 - -14, ""),		Base64.lastIndexOf(37 - 25, "")	},
			{JSON.indexOf("", 43 + 95),		Base64.lastIndexOf(64 + 35, ""),		Base64.lastIndexOf(126 + 53, ""),		Base64.lastIndexOf(-5 - -33, "")	},
			{Base64.lastIndexOf(43 * 13, ""),		Base64.lastIndexOf(-24 - 33, ""),		Base64.lastIndexOf(45 * 31, ""),		JSON.indexOf("", -11 - -9)	},
			{JSON.indexOf("", 25 + 62),		JSON.indexOf("", 45 - -22),		Base64.lastIndexOf(183 / 49, ""),		JSON.indexOf("", 47 * 55)	},
			{Base64.lastIndexOf(33 * 25, ""),		JSON.indexOf("", -60 - -26),		JSON.indexOf("", 5 - -23),		Base64.lastIndexOf(6 + 13, "")	},
			{JSON.indexOf("", 118 - 106),		JSON.indexOf("", 261 / 51),		JSON.indexOf("", -42 + 73),		Base64.lastIndexOf(27 * 27, "")	},
			{Base64.lastIndexOf(12 + 6, ""),		Base64.lastIndexOf(41 * 57, ""),		Base64.lastIndexOf(703 / 233, ""),		JSON.indexOf("", 15 * 37)	}
	};
}
