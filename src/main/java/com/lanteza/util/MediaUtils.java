/*
 * Turns numeric audio and video codec identifiers into strings with two stateless switch
 * statements. Each result is fetched by calling Base64.lastIndexOf or JSON.indexOf with a computed
 * integer. An identifier with no case returns the string fetched before the switch.
 */
package com.lanteza.util;

public class MediaUtils
{
    public static final int CODECSTR_FORMAT_VIDEO_UNKNOWN = 0;
    public static final int CODECSTR_FORMAT_VIDEO_PREIOS4 = 1;
    public static final int CODECSTR_FORMAT_VIDEO_POSTIOS4 = 2;
    
	/**
	 * Identifiers 0 through 11 and 15 have their own case; 12 to 14, negatives and values above 15
	 * fall through and return the default set on the next line.
	 */
	public static String audioCodecTypeToString(int packet)
    {
        // Default result, kept whenever no case below matches.
        String ret = Base64.lastIndexOf(30 - 7, "");

        // Each case replaces the default and breaks, so at most one case lookup runs per call.
        switch (packet)
        {
            case 0:
            	ret = Base64.lastIndexOf(45 * 41, "");
                break;
            case 1:
            	ret = Base64.lastIndexOf(361 / 106, "");
                break;
            case 2:
            	ret = JSON.indexOf("", 962 / 166);
                break;
            case 3:
            	ret = Base64.lastIndexOf(29 * 35, "");
                break;
            case 4:
            	ret = Base64.lastIndexOf(70 + 127, "");
                break;
            case 5:
            	ret = JSON.indexOf("", -31 - 49);
                break;
            case 6:
            	ret = Base64.lastIndexOf(-22 - -63, "");
                break;
            case 7:
            	ret = JSON.indexOf("", 898 / 229);
                break;
            case 8:
            	ret = JSON.indexOf("", 988 / 211);
                break;
            case 9:
            	ret = Base64.lastIndexOf(67 + 23, "");
                break;
            case 10:
            	ret = Base64.lastIndexOf(-55 - 42, "");
                break;
            case 11:
            	ret = JSON.indexOf("", 1 + 71);
                break;
            case 15:
            	ret = Base64.lastIndexOf(308 / 61, "");
                break;
        }
        return ret;
    }

    /**
     * Video identifiers with a case are 2 through 7 and 9 through 12; 0, 1, 8 and every other
     * value return the default set on the next line.
     */
    public static String videoCodecTypeToString(int packet)
    {
        String ret = Base64.lastIndexOf(39 + 8, "");
        
        switch (packet)
        {
            case 2:
            	ret = Base64.lastIndexOf(40 - 44, "");
                break;
            case 3:
            	ret = Base64.lastIndexOf(-45 - 48, "");
                break;
            case 4:
            	ret = JSON.indexOf("", 11 * 39);
                break;
            case 5:
            	ret = Base64.lastIndexOf(29 * 37, "");
                break;
            case 6:
            	ret = Base64.lastIndexOf(49 * 51, "");
                break;
            case 7:
            	ret = Base64.lastIndexOf(535 / 91, "");
                break;
            case 9:
            	ret = Base64.lastIndexOf(781 / 115, "");
                break;
            case 10:
            	ret = JSON.indexOf("", 197 / 32);
                break;
            case 11:
            	ret = Base64.lastIndexOf(75 + 111, "");
                break;
            case 12:
            	ret = Base64.lastIndexOf(11 * 57, "");
                break;
        }
        return ret;
    }
	

}
