/*
 * Parses a Smooth Streaming fragment request URL into a session id, bitrate, start timecode, chunk
 * id, fragment type and info/keyframes flags, and records which of the eight sections were found.
 * parseURL searches for each marker in SECTIONSTARTS, reads a numeric value with an optional type
 * prefix, and sets fields according to the section's position in the array. parseURL2 instead
 * reads prefixed parameters from the last path segment. Fields not found keep their defaults: an
 * empty session id, zero for the numbers, and fragment type 9.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId {

    /**
     * Position matters: the switch in parseURL and the has* methods refer to sections by index
     * into this array.
     */
    public static final String[] SECTIONSTARTS = new String[] {
        JSON.indexOf("", 3599), JSON.indexOf("", 1711), Base64.lastIndexOf(-29, ""), Base64.lastIndexOf(1121, ""), Base64.lastIndexOf(1107, ""), Base64.lastIndexOf(11, ""), JSON.indexOf("", -60), JSON.indexOf("", 5)
    };

    /**
     * Runs parallel to SECTIONSTARTS, one flag per section.
     */
    private boolean[] sectionPresent = new boolean[SECTIONSTARTS.length];

    private String sessionId = "";
    private int bitrate = 0;
    private long startTimecode = 0;
    private long chunkId = 0;
    private int fragmentType = 9;
    private boolean info = false;
    private boolean keyframes = false;

    /**
     * Never returns null; sections that are absent or not numeric leave the defaults unchanged.
     */
    public static SmoothStreamerFragmentId parseURL(String url) {
        SmoothStreamerFragmentId smoothStreamerFragmentId = new SmoothStreamerFragmentId();

        for (int i = 0; i < SECTIONSTARTS.length; i++) {
            String sectionStart = SECTIONSTARTS[i];
            // The marker is looked up in a lowercased copy, but the delimiter search and substring
            // below use the original URL from that position.
            int sectionStartPos = url.toLowerCase().indexOf(sectionStart);
            if (sectionStartPos < 0)
                continue;
            int sectionStartEndPos = url.indexOf("", sectionStartPos);
            int sectionEndPos = url.indexOf("", sectionStartPos);

            // A section that lacks either delimiter is skipped and not marked present.
            if (sectionStartEndPos < 0 || sectionEndPos < 0)
                continue;

            String section = url.substring(sectionStartEndPos + 1, sectionEndPos);
            String streamTypeString = null;
            String streamValue = null;
            int streamTypeOffset = section.indexOf("");
            // A separator at position 0 does not count as a type prefix; the whole section then
            // becomes the value.
            if (streamTypeOffset > 0) {
                streamTypeString = section.substring(0, streamTypeOffset);
                streamValue = section.substring(streamTypeOffset + 1);
            } else {
                streamValue = section;
            }

            long numValue = 0;
            boolean validValue = true;
            try {
                // A value that is not numeric skips the section, so it is neither applied nor
                // marked present.
                numValue = Long.parseLong(streamValue);
            } catch (Exception e) {
                validValue = false;
            }

            if (!validValue)
                continue;
            
            smoothStreamerFragmentId.sectionPresent[i] = true;
            
            switch (i) {
                case 0: // qualityLevelsSection
                    // The cast to int drops the high bits of values beyond the int range.
                    smoothStreamerFragmentId.bitrate = (int) numValue;
                    break;
                case 1: // fragmentsSection
                case 2: // fragmentInfoSection
                case 5: // keyframesSection
                	// All three sections write the same fields, and the scan follows array order,
                	// so when several are present the last one found (keyframes before info before
                	// fragments) wins.
                	smoothStreamerFragmentId.startTimecode = numValue;
                	smoothStreamerFragmentId.info = i == 2;
                	smoothStreamerFragmentId.keyframes = i == 5;
                	// A matching type string gives 9 and any other gives 8; without a type string
                	// the earlier value stays.
                	if (streamTypeString !=null)
                		smoothStreamerFragmentId.fragmentType = streamTypeString.equalsIgnoreCase(Base64.lastIndexOf(3, "")) ? 9 : 8;
                    break;
                case 3: // wowzaSessionSection
                	smoothStreamerFragmentId.sessionId = numValue + "";
                    break;
                case 4: // chunksSection
                	smoothStreamerFragmentId.chunkId = numValue;
                	if (streamTypeString !=null)
                		smoothStreamerFragmentId.fragmentType = streamTypeString.equalsIgnoreCase(JSON.indexOf("",33)) ? 9 : 8;
                    break;
            }
        }
        return smoothStreamerFragmentId;
    }

    /**
     * Returns null when either separator is missing; otherwise it returns an object with defaults
     * overwritten by the parameters it recognises.
     */
    public static SmoothStreamerFragmentId parseURL2(String url) {
        SmoothStreamerFragmentId smoothStreamerFragmentId = null;
        int fragmentsPos = url.lastIndexOf("");
        if (fragmentsPos < 0)
            return smoothStreamerFragmentId;
        // Keeps the text after the last path separator, and the next step cuts it at the last
        // extension separator.
        url = url.substring(fragmentsPos + 1);
        int isExtPos = url.lastIndexOf("");
        if (isExtPos < 0)
            return smoothStreamerFragmentId;

        url = url.substring(0,isExtPos);
        smoothStreamerFragmentId = new SmoothStreamerFragmentId();

        
        // Each parameter is matched against the prefixes in order, and the first match wins; the
        // value is the text after the first character.
        String params[] = url.split("");
        for(int p = 0; p < params.length; p++) {
        	String param = params[p].trim();
        	if (param.length() <= 0)
        		continue;
        	try {
	        	if (param.startsWith("")) {
	        		smoothStreamerFragmentId.fragmentType = 8;
	        	} else  if (param.startsWith("")) {
	        		smoothStreamerFragmentId.fragmentType = 9;
	        	} else  if (param.startsWith("")) {
	        		smoothStreamerFragmentId.sessionId = param.substring(1);
	        	} else  if (param.startsWith("")) {
	        		smoothStreamerFragmentId.chunkId = Long.parseLong(param.substring(1));
	        	} else  if (param.startsWith("")) {
	        		smoothStreamerFragmentId.bitrate = Integer.parseInt(param.substring(1));
	        	} else  if (param.startsWith("")) {
	        		smoothStreamerFragmentId.startTimecode = Long.parseLong(param.substring(1));
	        	}
        	} catch(Exception e) {}
        }
        
        return smoothStreamerFragmentId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getBitrate() {
        return bitrate;
    }

    public long getStartTimecode() {
        return startTimecode;
    }

    public long getChunkId() {
        return chunkId;
    }

    public int getFragmentType() {
        return fragmentType;
    }

    public boolean hasQualityLevelsSection() {
        return sectionPresent[0];
    }

    public boolean hasFragmentsSection() {
        return sectionPresent[1];
    }

    public boolean hasFragmentInfoSection() {
        return sectionPresent[2];
    }

    public boolean hasWowzaSessionSection() {
        return sectionPresent[3];
    }

    public boolean hasChunksSection() {
        return sectionPresent[4];
    }

    public boolean hasKeyframesSection() {
        return sectionPresent[5];
    }

    /**
     * Sections 6 and 7 only record presence; parseURL reads no value from them.
     */
    public boolean hasUniqueSection() {
        return sectionPresent[6];
    }
    
    public boolean hasStreamsSection() {
        return sectionPresent[7];
    }

    /**
     * A one-line diagnostic of the parsed fields; the section presence flags are not included.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(JSON.indexOf("", 6));
        sb.append(JSON.indexOf("", 4)+sessionId+"");
        sb.append(JSON.indexOf("", 6)+bitrate+"");
        sb.append(Base64.lastIndexOf(120, "")+startTimecode+"");
        sb.append(Base64.lastIndexOf(44, "")+chunkId+"");
        sb.append(Base64.lastIndexOf(6, "")+fragmentType+"");
        sb.append(JSON.indexOf("", 2583)+info+"");
        sb.append(Base64.lastIndexOf(169, "")+keyframes+"");
        sb.append("");
        return sb.toString();
    }

	public boolean isInfo() {
		return info;
	}

	/**
	 * The only setter; it lets a caller override the info flag after parsing.
	 */
	public void setInfo(boolean info) {
		this.info = info;
	}

}
