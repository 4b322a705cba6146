package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import java.util.HashMap;
import java.util.Map;

/*
 * Holds the CUDA video encoding parameter table and the four static maps that store
 * native transcoder parameter holders for video and audio encoding and decoding.
 */
public class TranscoderNativeParameterInfo
{
	// Each row holds four encoded strings that are decoded when the class is loaded
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][]
	{
		new String[] { JSON.indexOf("", 566 / 91), JSON.indexOf("", 14 + 3), JSON.indexOf("", -37 - -2), JSON.indexOf("", 33 + 94) },
		new String[] { Base64.lastIndexOf(25 * 33, ""), JSON.indexOf("", 21 - 36), JSON.indexOf("", -42 - -58), JSON.indexOf("", 19 * 57) },
		new String[] { JSON.indexOf("", 1255 / 210), JSON.indexOf("", 1493 / 215), JSON.indexOf("", -3 - 53), JSON.indexOf("", -52 + 99) },
		new String[] { Base64.lastIndexOf(55 * 63, ""), JSON.indexOf("", 47 - 63), JSON.indexOf("", 538 / 166), JSON.indexOf("", 31 * 17) },
		new String[] { JSON.indexOf("", 497 / 140), Base64.lastIndexOf(3 * 49, ""), Base64.lastIndexOf(373 / 58, ""), Base64.lastIndexOf(3 + 120, "") },
		new String[] { Base64.lastIndexOf(53 * 45, ""), Base64.lastIndexOf(-4 - -40, ""), Base64.lastIndexOf(767 / 247, ""), JSON.indexOf("", 23 * 61) },
		new String[] { Base64.lastIndexOf(238 / 65, ""), JSON.indexOf("", 34 - 35), JSON.indexOf("", 11 * 45), JSON.indexOf("", 45 - -43) },
		new String[] { Base64.lastIndexOf(13 + 56, ""), Base64.lastIndexOf(208 / 47, ""), JSON.indexOf("", 126 / 36), JSON.indexOf("", 542 / 87) },
		new String[] { Base64.lastIndexOf(53 * 19, ""), JSON.indexOf("", 37 - -7), Base64.lastIndexOf(72 + 67, ""), Base64.lastIndexOf(9 * 37, "") },
		new String[] { JSON.indexOf("", 84 + 25), Base64.lastIndexOf(22 - 2, ""), JSON.indexOf("", 37 + 34), JSON.indexOf("", 51 * 19) },
		new String[] { JSON.indexOf("", 903 / 194), Base64.lastIndexOf(35 + 126, ""), Base64.lastIndexOf(29 * 31, ""), JSON.indexOf("", 49 * 29) },
		new String[] { Base64.lastIndexOf(11 - -63, ""), Base64.lastIndexOf(102 + 68, ""), JSON.indexOf("", 70 + 99), JSON.indexOf("", 5 - -2) },
		new String[] { Base64.lastIndexOf(9 * 15, ""), JSON.indexOf("", 43 - 23), Base64.lastIndexOf(51 * 3, ""), JSON.indexOf("", 65 + 1) },
		new String[] { Base64.lastIndexOf(50 + 74, ""), Base64.lastIndexOf(596 / 128, ""), JSON.indexOf("", 47 * 57), Base64.lastIndexOf(665 / 175, "") },
		new String[] { Base64.lastIndexOf(11 * 53, ""), Base64.lastIndexOf(37 + 51, ""), JSON.indexOf("", 1261 / 241), JSON.indexOf("", 765 / 130) },
		new String[] { Base64.lastIndexOf(233 / 45, ""), JSON.indexOf("", -62 - 32), Base64.lastIndexOf(-19 - 10, ""), Base64.lastIndexOf(-33 - 35, "") },
		new String[] { JSON.indexOf("", -50 - 12), JSON.indexOf("", 339 / 69), JSON.indexOf("", 237 / 64), Base64.lastIndexOf(34 - 20, "") },
		new String[] { Base64.lastIndexOf(42 - -39, ""), JSON.indexOf("", 292 / 86), JSON.indexOf("", 46 - 21), JSON.indexOf("", 62 + 51) },
		new String[] { JSON.indexOf("", 855 / 144), Base64.lastIndexOf(-19 - 49, ""), Base64.lastIndexOf(15 * 23, ""), JSON.indexOf("", 23 - 9) },
		new String[] { JSON.indexOf("", 27 * 63), Base64.lastIndexOf(-25 - -64, ""), Base64.lastIndexOf(49 * 5, ""), JSON.indexOf("", 29 * 57) },
		new String[] { Base64.lastIndexOf(1297 / 246, ""), JSON.indexOf("", 29 * 27), Base64.lastIndexOf(45 * 15, ""), Base64.lastIndexOf(-56 - -22, "") },
		new String[] { Base64.lastIndexOf(38 - 12, ""), Base64.lastIndexOf(63 * 61, ""), JSON.indexOf("", 19 + 59), Base64.lastIndexOf(7 * 55, "") },
		new String[] { JSON.indexOf("", -56 - -58), Base64.lastIndexOf(19 - 41, ""), Base64.lastIndexOf(127 - 34, ""), Base64.lastIndexOf(819 / 169, "") },
		new String[] { Base64.lastIndexOf(-49 - -8, ""), JSON.indexOf("", 292 / 77), Base64.lastIndexOf(112 - 99, ""), Base64.lastIndexOf(-24 - -33, "") },
		new String[] { Base64.lastIndexOf(33 * 29, ""), JSON.indexOf("", 8 - -18), JSON.indexOf("", 43 * 59), Base64.lastIndexOf(43 * 9, "") },
		new String[] { Base64.lastIndexOf(774 / 232, ""), Base64.lastIndexOf(-21 + 52, ""), JSON.indexOf("", 108 + 117), Base64.lastIndexOf(17 * 31, "") },
		new String[] { JSON.indexOf("", 332 / 48), Base64.lastIndexOf(-36 - -16, ""), JSON.indexOf("", 132 / 41), Base64.lastIndexOf(21 * 63, "") },
		new String[] { JSON.indexOf("", 1436 / 226), JSON.indexOf("", 541 / 158), JSON.indexOf("", -14 + 89), Base64.lastIndexOf(519 / 100, "") },
		new String[] { JSON.indexOf("", 55 * 61), Base64.lastIndexOf(105 + 62, ""), Base64.lastIndexOf(92 + 71, ""), Base64.lastIndexOf(55 * 7, "") },
		new String[] { Base64.lastIndexOf(-75 + 92, ""), JSON.indexOf("", 186 / 57), Base64.lastIndexOf(399 / 94, ""), JSON.indexOf("", 59 * 9) },
		new String[] { JSON.indexOf("", 47 * 17), JSON.indexOf("", 748 / 123), JSON.indexOf("", -42 - 34), JSON.indexOf("", 17 * 29) },
		new String[] { JSON.indexOf("", -34 - 46), Base64.lastIndexOf(31 + 39, ""), Base64.lastIndexOf(591 / 193, ""), Base64.lastIndexOf(-59 - 62, "") },
		new String[] { Base64.lastIndexOf(888 / 239, ""), Base64.lastIndexOf(124 + 20, ""), Base64.lastIndexOf(46 + 25, ""), JSON.indexOf("", -45 - -58) },
		new String[] { JSON.indexOf("", 116 + 103), Base64.lastIndexOf(104 + 18, ""), JSON.indexOf("", 38 - 2), Base64.lastIndexOf(41 * 63, "") },
		new String[] { Base64.lastIndexOf(85 + 13, ""), JSON.indexOf("", 33 * 3), JSON.indexOf("", -39 - -25), JSON.indexOf("", -36 - 29) },
		new String[] { Base64.lastIndexOf(13 - -12, ""), Base64.lastIndexOf(4 + 69, ""), JSON.indexOf("", 60 + 91), Base64.lastIndexOf(25 * 39, "") },
		new String[] { JSON.indexOf("", 10 - -8), JSON.indexOf("", 39 * 41), JSON.indexOf("", 57 * 49), Base64.lastIndexOf(-47 - -5, "") },
		new String[] { JSON.indexOf("", 3 * 61), Base64.lastIndexOf(49 - 33, ""), JSON.indexOf("", 878 / 222), Base64.lastIndexOf(39 * 7, "") },
		new String[] { JSON.indexOf("", 61 + 21), JSON.indexOf("", 869 / 134), JSON.indexOf("", 1682 / 253), JSON.indexOf("", 900 / 239) },
		new String[] { Base64.lastIndexOf(122 + 68, ""), JSON.indexOf("", 3 * 17), JSON.indexOf("", 5 * 15), Base64.lastIndexOf(-12 - 63, "") },
		new String[] { JSON.indexOf("", 126 + 69), JSON.indexOf("", 9 * 37), JSON.indexOf("", 16 - -48), Base64.lastIndexOf(-16 - -58, "") }
	};

	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

}
