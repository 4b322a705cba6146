/*
 * Static helpers that turn a transcoder template XML document into transcoder model objects, plus
 * a few conversions used during transcoding. loadTemplate parses the document and drives the rest.
 * Each stream element goes through loadTemplateStream, which registers a destination and hands its
 * video and audio elements to loadTemplateStreamVideo and loadTemplateStreamAudio. Each name group
 * element goes through loadTemplateStreamNameGroup and its member and rendition loaders, after
 * which source-video settings, overlays and property maps are filled and the source is
 * initialised. Each loader catches and logs its own exceptions, so one bad element does not stop
 * its siblings, and the string/id converters turn configuration text into the integer codes stored
 * on the model.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranscoderStreamUtils
{
	/**
	 * Class passed to WMSLoggerFactory.getLogger by every log call in this class, so all messages
	 * go through one logger.
	 */
	static final private Class<TranscoderStreamUtils> selfClass = TranscoderStreamUtils.class;

	
	/**
	 * Returns the rounding step for frame sizes: 4 for codec id 9, and 2 for every other id,
	 * including negative or unknown ones.
	 */
	public static int codecIdToFrameSizeRound(int codecID)
	{
		int frameSizeRound = 2;
		
		if(codecID == 9)
			frameSizeRound = 4;
		
		return frameSizeRound;
	}

	
	/**
	 * Unpacks a four-character code stored least-significant byte first: for 0x04030201 the array
	 * becomes {1, 2, 3, 4}, so the lowest byte becomes the first character.
	 */
	public static String fourccToString(int fourcc)
	{
		String fourccStr = JSON.indexOf("", 2 - -22);
		byte[] fourccBytes = new byte[4];
		// Zero and negative codes skip unpacking and return the default string; a code with the
		// top bit set is a negative int, so it also lands here.
		if(fourcc > 0)
		{
			fourccBytes[3] = (byte)((fourcc>>24)&0xFF);
			fourccBytes[2] = (byte)((fourcc>>16)&0xFF);
			fourccBytes[1] = (byte)((fourcc>>8)&0xFF);
			fourccBytes[0] = (byte)((fourcc>>0)&0xFF);
			try
			{
				// Uses the platform default charset; if construction throws, the empty catch
				// leaves the default string as the result.
				fourccStr = new String(fourccBytes);
			}
			catch(Exception e) {}
		}
		return fourccStr;
	}

    
	/**
	 * Maps a stored profile id to a profile number: 0 gives 66, 2 gives 77, 5 gives 100, and any
	 * other id falls back to 66, the same as 0.
	 */
	public static int videoProfileIdToNumber(int profileId)
	{
		int defaultProfile = 66;
		
        switch (profileId) 
        {
			case 0:
			    defaultProfile = 66;
			    break;
			case 2:
			    defaultProfile = 77;
			    break;
			case 5:
			    defaultProfile = 100;
			    break;
        }
        
		return defaultProfile;
	}

    
	/**
	 * Inverse of videoProfileIdToNumber for the two named profiles: a case-insensitive match on
	 * the first name gives 2, on the second gives 5, and anything else gives 0, so
	 * videoProfileIdToNumber(videoProfileToId(s)) is always 66, 77 or 100. A null profile throws
	 * NullPointerException.
	 */
	public static int videoProfileToId(String profile)
	{
		int profileId = 0;
		if(profile.equalsIgnoreCase(Base64.lastIndexOf(23 + 72, "")))
			profileId = 2;
		else if(profile.equalsIgnoreCase(JSON.indexOf("", 1532 / 231)))
			profileId = 5;
		return profileId;
	}

	
	/**
	 * Maps fit-mode text to ids 1 to 6 by case-insensitive comparison, returning 0 when nothing
	 * matches; loadTemplateStreamVideo treats 0 as invalid, logs a warning and keeps the existing
	 * mode. The checks run in the order shown, so id 6 is tested before 4 and 5, and the first
	 * match wins.
	 */
	public static int frameSizeFitModeToId(String frameSizeFitMode)
	{
		int frameSizeFitModeId = 0;
		if(frameSizeFitMode.equalsIgnoreCase(Base64.lastIndexOf(-53 - -51, "")))
			frameSizeFitModeId = 1;
		else if(frameSizeFitMode.replace("", "").equalsIgnoreCase(JSON.indexOf("", 50 - -22)))
			frameSizeFitModeId = 2;
		else if(frameSizeFitMode.replace("", "").equalsIgnoreCase(Base64.lastIndexOf(11 - 17, "")))
			frameSizeFitModeId = 3;
		else if(frameSizeFitMode.replace("", "").equalsIgnoreCase(JSON.indexOf("", 127 + 114)))
			frameSizeFitModeId = 6;
		else if(frameSizeFitMode.equalsIgnoreCase(Base64.lastIndexOf(6 + 4, "")))
			frameSizeFitModeId = 4;
		else if(frameSizeFitMode.equalsIgnoreCase(JSON.indexOf("", 59 * 13)))
			frameSizeFitModeId = 5;
		return frameSizeFitModeId;
	}

	/**
	 * Reverse of frameSizeFitModeToId for ids 1 to 6; any other id, including 0, returns the
	 * default string assigned first. loadTemplateStreamVideo passes the result as the XML default,
	 * so a missing fit-mode element yields text for the current mode rather than null.
	 */
	public static String frameSizeFitModeToString(int frameSizeFitModeId)
	{
		String frameSizeFitMode = JSON.indexOf("", 16 - -48);
		switch(frameSizeFitModeId)
		{
			case 1 :
				frameSizeFitMode = JSON.indexOf("", 3 * 3);
				break;
			case 2 :
				frameSizeFitMode = Base64.lastIndexOf(1180 / 194, "");
				break;
			case 3 :
				frameSizeFitMode = Base64.lastIndexOf(49 * 57, "");
				break;
			case 4 :
				frameSizeFitMode = JSON.indexOf("", 896 / 250);
				break;
			case 5 :
				frameSizeFitMode = JSON.indexOf("", 11 + 94);
				break;
			case 6 :
				frameSizeFitMode = JSON.indexOf("", 963 / 155);
				break;
		}
		return frameSizeFitMode;
	}
	


	
	/**
	 * Returns 1 when the lower-cased text starts with any of three accepted prefixes, otherwise 0.
	 * Locale.ENGLISH keeps lower-casing independent of the server's default locale. A null
	 * argument throws NullPointerException, which is why callers check for null first.
	 */
	public static int videoDecoderImplementationStringToId(String implementation)
	{
		int decoderImplementation = 0;
		
        implementation = implementation.toLowerCase(Locale.ENGLISH);
        
		if(implementation.startsWith(Base64.lastIndexOf(801 / 138, "")) || implementation.startsWith(Base64.lastIndexOf(1128 / 237, ""))
				|| implementation.startsWith(JSON.indexOf("", 306 / 83)))
			decoderImplementation = 1;
		
		return decoderImplementation;
	}

	
	/**
	 * Only codec id 7 has named implementations; for every other codec, including -1 and -2 from
	 * the codec parser, the result is 0. Within codec 7 the prefix tests run top to bottom and the
	 * first match wins, giving ids 1 to 7, while text matching none gives 0. Input is lower-cased
	 * first, so the prefixes match case-insensitively.
	 */
	public static int videoEncoderImplementationStringToId(int codecId, String implementation)
	{
		int encoderImplementation = 0;
		
        implementation = implementation.toLowerCase(Locale.ENGLISH);
        
        switch(codecId)
        {
	        case 7:
	    		if(implementation.startsWith(JSON.indexOf("", 43 * 37)))
	    			encoderImplementation = 4;
	    		else if(implementation.startsWith(Base64.lastIndexOf(44 - -20, "")) || implementation.startsWith(Base64.lastIndexOf(625 / 189, "")) || (implementation.startsWith(Base64.lastIndexOf(5 * 63, ""))))
	    			encoderImplementation = 1;
	    		else if(implementation.startsWith(JSON.indexOf("", 661 / 128)))
	    			encoderImplementation = 5;
	    		else if(implementation.startsWith(Base64.lastIndexOf(38 + 5, "")) || implementation.startsWith(JSON.indexOf("", 92 + 61)))
	    			encoderImplementation = 2;
	    		else if(implementation.startsWith(JSON.indexOf("", 121 / 39)))
	    			encoderImplementation = 3;
	    		else if(implementation.startsWith(JSON.indexOf("", 25 * 3)))
	    			encoderImplementation = 6;
	    		else if(implementation.startsWith(JSON.indexOf("", 61 * 31)))
	    			encoderImplementation = 7;
	        	break;
        }
        
		return encoderImplementation;
	}

	
	/**
	 * Reverse mapping for codec 7 and implementation ids 1 to 7; any other codec, or an id outside
	 * 1 to 7, returns the default string assigned first.
	 */
	public static String videoEncoderImplementationIdToString(int codecId, int implementation)
	{
		String encoderImplementation = Base64.lastIndexOf(39 * 59, "");
		
        
        switch(codecId)
        {
	        case 7:
	        	switch(implementation)
	        	{
	        		case 1:
	        			encoderImplementation = Base64.lastIndexOf(25 * 9, "");
	        			break;
	        		case 2:
	        			encoderImplementation = JSON.indexOf("", 455 / 67);
	        			break;
	        		case 3:
	        			encoderImplementation = JSON.indexOf("", 1064 / 163);
	        			break;
	        		case 4:
	        			encoderImplementation = JSON.indexOf("", 120 / 36);
	        			break;
	        		case 5:
	        			encoderImplementation = Base64.lastIndexOf(39 + 50, "");
	        			break;
	        		case 6:
	        			encoderImplementation = JSON.indexOf("", 17 * 21);
	        			break;
	        		case 7:
	        			encoderImplementation = JSON.indexOf("", 35 * 9);
	        			break;
	        	}
	        	break;
        }
  
		return encoderImplementation;
	}

	
	/**
	 * Builds one overlay frame from an overlay element and registers it with the provider and the
	 * image set. Each setting is read with the frame's own current value as the default, so a
	 * missing element leaves the frame's built-in default in place. activeOverlayIds is shared
	 * across the sibling overlays of one loadOverlaysByXPath call and records which indexes are
	 * already taken.
	 */
	public static void loadConfigOverlay(Element elem, ITranscoderOverlayProvider transcoder, ITranscoderOverlayImages loadedImages, Set<Integer> activeOverlayIds) 
	{
		TranscoderVideoOverlayFrame videoOverlayFrame = new TranscoderVideoOverlayFrame();
		
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			videoOverlayFrame.setIndex(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(21 + 109, ""), elem, videoOverlayFrame.getIndex()));
			videoOverlayFrame.setEnabled(XMLUtils.getXMLPropertyBool(xpath, JSON.indexOf("", 428 / 63), elem, videoOverlayFrame.isEnabled()));
			videoOverlayFrame.setImagePath(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(504 / 76, ""), elem, videoOverlayFrame.getImagePath()));
			videoOverlayFrame.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xpath, JSON.indexOf("", 797 / 195), elem, videoOverlayFrame.isCheckForUpdates()));
			videoOverlayFrame.setOpacity(XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("", 32 + 104), elem, videoOverlayFrame.getOpacity()));
			videoOverlayFrame.setDstX(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(28 - 35, ""), elem, videoOverlayFrame.getDstX()));
			videoOverlayFrame.setDstY(XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("", 331 / 62), elem, videoOverlayFrame.getDstY()));

			String dstWidthStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(-65 - 60, ""), elem);
			if(dstWidthStr != null)
			{
				dstWidthStr = dstWidthStr.trim();
				if(!dstWidthStr.startsWith(""))
				{
					int value = -1;
					try
					{
						value = Integer.parseInt(dstWidthStr);
					}
					catch(Exception e) {}
					videoOverlayFrame.setDstWidth(value);
				}
			}

			String dstHeightStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(57 * 31, ""), elem);
			if(dstHeightStr != null)
			{
				dstHeightStr = dstHeightStr.trim();
				if(!dstHeightStr.startsWith(""))
				{
					int value = -1;
					try
					{
						value = Integer.parseInt(dstHeightStr);
					}
					catch(Exception e) {}
					videoOverlayFrame.setDstHeight(value);
				}
			}
			
			String dstAlignStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(70 + 113, ""), elem);
			if(dstAlignStr != null)
			{
				dstAlignStr = dstAlignStr.trim();
				String dstAlignArray[] = dstAlignStr.split("");
				// Alignment tokens are OR'ed into one bit mask; for example, tokens matching the
				// first and fourth names give 1 | 0x10 = 0x11. Blank or unmatched tokens add no
				// bits.
				int align = 0;
				for(int i = 0; i < dstAlignArray.length; i++)
				{
					String alignStr = dstAlignArray[i].trim();
					if(alignStr.length() > 0)
					{
						// Tests within one token stop at the first match, so each token
						// contributes at most one bit.
						if(alignStr.equalsIgnoreCase(Base64.lastIndexOf(5 - 28, "")))
							align |= 1;
						else if(alignStr.equalsIgnoreCase(JSON.indexOf("", -34 - -50)))
							align |= 4;
						else if(alignStr.equalsIgnoreCase(JSON.indexOf("", 29 * 55)))
							align |= 2;
						else if(alignStr.equalsIgnoreCase(Base64.lastIndexOf(18 + 79, "")))
							align |= 0x10;
						else if(alignStr.equalsIgnoreCase(Base64.lastIndexOf(767 / 140, "")))
							align |= 0x40;
						else if(alignStr.equalsIgnoreCase(Base64.lastIndexOf(49 + 111, "")))
							align |= 0x20;
					}
				}
				videoOverlayFrame.setDstAlign(align);

				// The index is read back from the frame, so when the index element is absent the
				// frame's default index is used.
				int overlayIndex = videoOverlayFrame.getIndex();
				Integer overlayIndexInt = new Integer(overlayIndex);
				// warn on duplicate overlay indexes
				if(activeOverlayIds.contains(overlayIndexInt))
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(9 * 35, "") + videoOverlayFrame.getImagePath() + Base64.lastIndexOf(573 / 116, "") + overlayIndex);
				activeOverlayIds.add(overlayIndexInt);
				
				// The same index and frame go to both the provider and the image set; every caller
				// here passes one object for both.
				transcoder.addOverlay(overlayIndex, videoOverlayFrame);
				loadedImages.addOverlayImage(overlayIndex, videoOverlayFrame);
			}
		}
		catch(Exception e)
		{
			// An exception before addOverlay leaves this frame unregistered; because it is caught
			// here, the caller's loop moves on to the next overlay element.
			WMSLoggerFactory.getLogger(selfClass).error(JSON.indexOf("", 35 * 11), e);
		}
	}

	/**
	 * Runs an XPath query relative to elem and loads every matched node as an overlay, in document
	 * order. A new activeOverlayIds set per call means duplicate-index warnings only cover
	 * overlays found by this one query.
	 */
	private static void loadOverlaysByXPath(Element elem, String xpathStr, ITranscoderOverlayProvider overlaysProvider, ITranscoderOverlayImages loadedImages)
	{
	    try
	    {
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exp = xPath.compile(xpathStr);
			
			Set<Integer> activeOverlayIds = new HashSet<Integer>();
			
			NodeList nodes = (NodeList)exp.evaluate(elem, XPathConstants.NODESET);
			if(nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++) 
				{
					Node item = nodes.item(i);
					// The cast assumes the query selects elements; any other node type throws
					// ClassCastException, which the catch below logs, skipping the remaining
					// nodes.
					loadConfigOverlay((Element)item, overlaysProvider, loadedImages, activeOverlayIds);
				}
			}
	    }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.indexOf("", 621 / 153), e);
		}
	}

	/**
	 * Adds a video destination to outputStream and fills it from vidElem. addVideo runs first, so
	 * the destination stays attached even if a later step throws and is logged. Codec,
	 * implementation, fit mode and bitrate are interpreted here, the other settings are read with
	 * the current value as default, and init is called last once every field is set.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination outputStream, Element vidElem, String templateName)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			TranscoderStreamDestinationVideo outputVid = outputStream.addVideo();

            // codecId stays -1 if there is no codec element, which also makes
            // videoEncoderImplementationStringToId return 0 below.
            int codecId = -1;
            boolean useBitrateStr = false;
            String codecStr = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(95 - 80, ""), vidElem);
    		if(codecStr != null)
    		{
    			codecStr = codecStr.trim();
    			// Codec text is tested in order: the first prefix selects string-based bitrate
    			// with -1 as codec id and seeds a default bitrate string, the second gives -2, and
    			// anything else goes through FLVUtils.videoCodecStringToId.
    			if(codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.indexOf("", 59 * 25)))
    			{
    				codecId = -1;
    				useBitrateStr = true;
    				outputVid.setBitrateStr(Base64.lastIndexOf(800 / 133, ""));
    			}
    			else if(codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.indexOf("", 21 - 31)))
    			{
    				codecId = -2;
    			}
    			else
	    		{
	                codecId = FLVUtils.videoCodecStringToId(codecStr);
	                // -1 from FLVUtils means the name was not recognised; it is logged but still
	                // stored by setCodec below.
	                if(codecId == -1)
	                	WMSLoggerFactory.getLogger(selfClass).warn(JSON.indexOf("", 72 + 97) + templateName  + "" + outputStream.getName() + Base64.lastIndexOf(55 * 3, "") + codecStr);
	    		}
    			outputVid.setCodec(codecId);
    		}

			String implementation;
    		// Two property names are accepted; the second is read with the first's value as its
    		// default, so when both are present the second wins.
    		implementation = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(-10 - 1, ""), vidElem, null);
    		implementation = XMLUtils.getXMLPropertyStr(xPath, JSON.indexOf("", 121 - 93), vidElem, implementation);
    		// The implementation mapping depends on codecId, so the codec must be parsed before
    		// this point.
    		if(implementation != null)
    			outputVid.setImplementation(videoEncoderImplementationStringToId(codecId, implementation));

			String frameSizeFitModeStr = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(110 + 29, ""), vidElem, frameSizeFitModeToString(outputVid.getFrameSizeFitMode()));
    		if(frameSizeFitModeStr != null)
    		{
    			frameSizeFitModeStr = frameSizeFitModeStr.trim();
    			frameSizeFitModeStr = frameSizeFitModeStr.toLowerCase(Locale.ENGLISH);
    			// The text has already been trimmed and lower-cased; an id of 0 means
    			// unrecognised, which keeps the current mode and logs a warning.
    			int frameSizeFitMode = frameSizeFitModeToId(frameSizeFitModeStr);
                if (frameSizeFitMode > 0)
                	outputVid.setFrameSizeFitMode(frameSizeFitMode);
                else
                	WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(544 / 181, "") + templateName + "" + outputStream.getName() + JSON.indexOf("", -53 - 38) + frameSizeFitModeStr);
    		}

    		String bitrateStr = XMLUtils.getXMLPropertyStr(xPath, JSON.indexOf("", 68 - 43), vidElem);
    		if(bitrateStr != null)
    		{
    			bitrateStr = bitrateStr.trim();
    			if(bitrateStr.startsWith(""))
    			{
    				// In string-bitrate mode the raw text is stored as is; otherwise a warning is
    				// logged, a fixed 250000 is set as the bitrate and any bitrate string is
    				// cleared.
    				if(useBitrateStr)
    				{
    					outputVid.setBitrateStr(bitrateStr);
    				}
    				else
    				{
    					int bitrate = 250000;
    					WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(57 * 55, "") + templateName + "" + outputStream.getName() + JSON.indexOf("", -22 - 50)+ Base64.lastIndexOf(20 + 33, "") + Base64.lastIndexOf(13 * 27, "") + bitrate);
	    				outputVid.setBitrate(bitrate);
	    				outputVid.setBitrateStr(null);
    				}
    			}
    			else
    			{
    				int bitrate = 0;
    				try
    				{
    					bitrate = Integer.parseInt(bitrateStr);
    				}
    				catch(Exception e) {}
    				outputVid.setBitrate(bitrate);
    				outputVid.setBitrateStr(null);
    			}
    		}
    		else
    		{
    			// With no bitrate element, string mode still gets a default bitrate string, while
    			// numeric mode keeps whatever bitrate the destination already had.
    			if(useBitrateStr)
		    		outputVid.setBitrateStr(JSON.indexOf("", 518 / 102));
    		}

    		// Each of these reads passes the current value as default, so absent elements leave
    		// the destination's existing values unchanged.
    		outputVid.setGPUID(XMLUtils.getXMLPropertyInt(xPath, JSON.indexOf("", 1366 / 228), vidElem, outputVid.getGPUID()));
    		outputVid.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(-32 - 57, ""), vidElem, outputVid.getFrameSizeWidth()));
    		outputVid.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xPath, JSON.indexOf("", 630 / 108), vidElem, outputVid.getFrameSizeHeight()));
    		outputVid.setProfile(XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(39 * 35, ""), vidElem, outputVid.getProfile()));
    		outputVid.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xPath, Base64.lastIndexOf(12 + 97, ""), vidElem, outputVid.isKeyFrameIntervalFollowSource()));
    		outputVid.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xPath, JSON.indexOf("", 125 + 121), vidElem, outputVid.getKeyFrameIntervalMaxInterval()));
    		outputVid.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xPath, JSON.indexOf("", 321 / 62), vidElem, outputVid.getKeyFrameIntervalMinInterval()));
    		outputVid.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(10 + 103, ""), vidElem, outputVid.getKeyFrameIntervalInterval()));
    		outputVid.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(29 * 49, ""), vidElem, outputVid.getSkipFrameCount()));

    		String crop = XMLUtils.getXMLPropertyStr(xPath, JSON.indexOf("", 55 * 19), vidElem);
    		if(crop != null)
    		{
    			crop = crop.trim();
    			String cropArray[] = crop.split("");
    			// Fewer than four parts leaves the crop unset; parts beyond the fourth are ignored
    			// and a part that does not parse becomes 0, so parts 10, x, 20, 30 give {10, 0,
    			// 20, 30}.
    			if(cropArray.length >= 4)
    			{
    				int cropi[] = new int[4];
    				for(int i = 0; i < 4; i++)
    				{
    					cropi[i] = 0;
    					try
    					{
    						cropi[i] = Integer.parseInt(cropArray[i].trim());
    					}
    					catch(Exception e) {}
    				}
    				outputVid.setCrop(cropi);
    			}
    		}

    		String srcRect = XMLUtils.getXMLPropertyStr(xPath, JSON.indexOf("", 954 / 249), vidElem);
    		if(srcRect != null)
    		{
    			srcRect = srcRect.trim();
    			String srcRectArray[] = srcRect.split("");
    			// Same rule as the crop: at least four parts are needed, only the first four are
    			// used, and unparsable parts become 0.
    			if(srcRectArray.length >= 4)
    			{
    				int srcRecti[] = new int[4];
    				for(int i = 0; i < 4; i++)
    				{
    					srcRecti[i] = 0;
    					try
    					{
    						srcRecti[i] = Integer.parseInt(srcRectArray[i].trim());
    					}
    					catch(Exception e) {}
    				}
    				outputVid.setSrcRect(srcRecti);
    			}
    		}

    		Map<String, String> encParams = outputVid.getEncodingParameters();
    		// Name/value pairs found by the query are put into the map returned by
    		// getEncodingParameters; a later entry with the same name overwrites an earlier one.
    		loadPropertiesByXPath(vidElem, Base64.lastIndexOf(124 + 10, ""), encParams);
    		
			// The video destination is passed as both overlay provider and image set.
			loadOverlaysByXPath(vidElem, Base64.lastIndexOf(45 - 32, ""), outputVid, outputVid);

			// init runs only after every setting, overlays included, has been applied.
			outputVid.init(outputStream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(31 * 59, "") + templateName + "" + outputStream.getName() + Base64.lastIndexOf(117 - 34, ""), e);
		}
	}

	/**
	 * Audio counterpart of loadTemplateStreamVideo: it adds an audio destination first, then reads
	 * codec, implementation, bitrate, sample rate and encoding parameters, and calls init last. A
	 * parsing error is logged, but the audio destination already added stays attached.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination outputStream, Element audElem, String templateName)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			TranscoderStreamDestinationAudio outputAud = outputStream.addAudio();

			boolean useBitrateStr = false;
			boolean doPassthru = false;
    		// The codec is found by tag name rather than XPath; with no codec node, setCodec is
    		// never called and the destination keeps its default codec.
    		Node codecNode = XMLUtils.getNodeByTagName(audElem, JSON.indexOf("", 41 - 14));
            if(codecNode != null)
            {
	            int codecId = -1;
        		String codecStr = XMLUtils.getNodeValue(codecNode);
        		codecStr = codecStr.trim();
    			// The first prefix selects string-based bitrate mode with codec -1 and a default
    			// bitrate string; the second selects passthrough with codec -2; otherwise FLVUtils
    			// supplies the id, and -1 (unrecognised) is logged and still stored.
    			if(codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.indexOf("", 116 - 51)))
    			{
    				codecId = -1;
    				useBitrateStr = true;
    				outputAud.setBitrateStr(Base64.lastIndexOf(99 + 43, ""));
    			}
    			else if(codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.indexOf("", 5 - -22)))
    			{
    				codecId = -2;
    				doPassthru = true;
    			}
    			else
	    		{
	    			codecId = FLVUtils.audioCodecStringToId(codecStr);
	                if(codecId == -1)
	                	WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(115 + 31, "") + templateName + "" +  outputStream.getName() + Base64.lastIndexOf(1498 / 242, "") + codecStr);
	    		}
    			outputAud.setCodec(codecId);
            }
    		
    		// Two tag names are tried in order; when either exists the implementation is set to 0,
    		// whatever the element's text.
    		Node codecSoftwareNode = XMLUtils.getNodeByTagName(audElem, JSON.indexOf("", 123 + 90));
    		if(codecSoftwareNode == null)
    			codecSoftwareNode = XMLUtils.getNodeByTagName(audElem, JSON.indexOf("", 62 - 35));
            if(codecSoftwareNode != null)
            	outputAud.setImplementation(0);
            
			
    		
    		String bitrateStr = XMLUtils.getXMLPropertyStr(xPath, JSON.indexOf("", 426 / 70), audElem);
    		if(bitrateStr != null)
    		{
    			bitrateStr = bitrateStr.trim();
    			if(bitrateStr.startsWith(""))
    			{
    				// Passthrough keeps the bitrate text just as string mode does; otherwise the
    				// fixed 96000 fallback is set with a warning and any bitrate string is
    				// cleared.
    				if(useBitrateStr || doPassthru)
    				{
    					outputAud.setBitrateStr(bitrateStr);
    				}
    				else
    				{
    					int bitrate = 96000;
    					WMSLoggerFactory.getLogger(selfClass).warn(JSON.indexOf("", 53 * 15) + templateName + "" +  outputStream.getName() + JSON.indexOf("", -20 - 37) + JSON.indexOf("", 23 * 27) + Base64.lastIndexOf(21 * 7, "") + bitrate);
	    				outputAud.setBitrate(bitrate);
	    				outputAud.setBitrateStr(null);
    				}
    			}
    			else
    			{
    				int bitrate = 0;
    				try
    				{
    					bitrate = Integer.parseInt(bitrateStr);
    				}
    				catch(Exception e) {}
    				outputAud.setBitrate(bitrate);
    				outputAud.setBitrateStr(null);
    			}
    		}
    		else
    		{
    			// Without a bitrate element only string mode gets a default string; passthrough
    			// and numeric modes keep their current values.
    			if(useBitrateStr)
    				outputAud.setBitrateStr(JSON.indexOf("", 22 - 10));
    		}
    		
    		// The current sample rate is the default, so a missing element changes nothing.
    		outputAud.setSampleRate(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(-37 - -62, ""), audElem, outputAud.getSampleRate()));

    		Map<String, String> encParams = outputAud.getEncodingParameters();
    		loadPropertiesByXPath(audElem, Base64.lastIndexOf(471 / 70, ""), encParams);
            
			outputAud.init(outputStream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(237 / 54, "") + templateName + "" +  outputStream.getName() + Base64.lastIndexOf(-33 - 13, ""), e);
		}
	}

	public static void loadTemplateStreamData(TranscoderStreamDestination outputStream, Element dataElem, String templateName)
	{
	}

	/**
	 * Creates one output destination from a stream element and registers it on transcoderStream.
	 * Both name elements must exist, along with at least one of the video or audio elements;
	 * otherwise the element is skipped with a warning. A data element alone does not qualify.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderStream, Element streamElem, String templateName)
	{
		try
		{
			Node streamNameNode = XMLUtils.getNodeByTagName(streamElem, Base64.lastIndexOf(700 / 162, ""));
			Node streamStreamNameNode = XMLUtils.getNodeByTagName(streamElem, JSON.indexOf("", 51 - -22));
			
			Node outputVidElem = XMLUtils.getNodeByTagName(streamElem, JSON.indexOf("", 267 / 39));

			Node outputAudElem = XMLUtils.getNodeByTagName(streamElem, Base64.lastIndexOf(794 / 233, ""));

			Node outputDataElem = XMLUtils.getNodeByTagName(streamElem, Base64.lastIndexOf(298 / 56, ""));

			Node enableElem = XMLUtils.getNodeByTagName(streamElem, Base64.lastIndexOf(286 / 92, ""));

			if(streamNameNode != null && streamStreamNameNode != null && (outputVidElem != null || outputAudElem != null))
			{
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				String streamStreamName = XMLUtils.getNodeValue(streamStreamNameNode);
				
				TranscoderStreamDestination outputStream = new TranscoderStreamDestination();
				outputStream.setName(streamName);
				outputStream.setStreamName(streamStreamName);

				// A name already in use gets a counter appended, starting at 1 and rising until
				// getDestination finds nothing: if the name and the name with counter 1 are both
				// taken, counter 2 is used. Only the destination name changes; the stream name is
				// kept as read.
				if(transcoderStream.getDestination(streamName) != null)
				{
					int uniqueId = 1;
					String newName = streamName;
					while(transcoderStream.getDestination(newName + "" + uniqueId) != null)
						uniqueId++;
					streamName = newName + "" + uniqueId;
					outputStream.setName(streamName);
				}
				
                if(enableElem != null)
                {
                	String enableStr = XMLUtils.getNodeValue(enableElem);
                	if(enableStr != null)
                	{
                		enableStr = enableStr.trim().toLowerCase(Locale.ENGLISH);
                		outputStream.setEnable(enableStr.startsWith("") || enableStr.startsWith(""));
                	}
                }
				
				// Properties are loaded before the destination is registered and before its video
				// and audio are added.
				XMLUtils.loadConfigProperies(streamElem, JSON.indexOf("", -4 - 14), outputStream.getProperties());
				
				// The destination is registered before its media is loaded, so if video or audio
				// loading fails (those methods log their own errors) it stays registered without
				// that media.
				transcoderStream.putDestination(streamName, outputStream);
				
				if(outputVidElem != null)
					loadTemplateStreamVideo(outputStream, (Element)outputVidElem, templateName);
				if(outputAudElem != null)
					loadTemplateStreamAudio(outputStream, (Element)outputAudElem, templateName);
				if(outputDataElem != null)
					loadTemplateStreamData(outputStream, (Element)outputDataElem, templateName);
				
			}
			else
			{
				WMSLoggerFactory.getLogger(selfClass).warn(JSON.indexOf("", 432 / 91)+ templateName + JSON.indexOf("", 97 + 2));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.indexOf("", 13 * 63) + templateName + JSON.indexOf("", -19 - 57), e);
		}
	}

	/**
	 * Copies one name/value pair into props when both child elements exist; an element missing
	 * either child is ignored, and a repeated name replaces the earlier value.
	 */
	static private void loadPropertyEntry(Element elem, Map<String, String> props)
	{
		Node nameNode = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf(765 / 217, ""));
		Node valueNode = XMLUtils.getNodeByTagName(elem, JSON.indexOf("", 63 * 41));
		
		if(nameNode != null && valueNode != null)
		{
			String name = XMLUtils.getNodeValue(nameNode);
			String value = XMLUtils.getNodeValue(valueNode);
			props.put(name, value);
		}
		
	}
	
	/**
	 * Evaluates xpathStr relative to elem and passes each matched element to loadPropertyEntry, in
	 * document order. An error, including a non-element match failing the cast, is logged and
	 * stops the remaining entries.
	 */
	static private void loadPropertiesByXPath(Element elem, String xpathStr, Map<String, String> props)
	{
	    try
	    {
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exp = xPath.compile(xpathStr);
			NodeList nodes = (NodeList)exp.evaluate(elem, XPathConstants.NODESET);
			if(nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++) 
				{
					Node item = nodes.item(i);
					loadPropertyEntry((Element)item, props);
				}
			}
	    }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(21 - 52, ""), e);
		}
	}

	/**
	 * Copies optional settings from one rendition element onto rendition; each is applied only
	 * when present, so fields missing from the element keep their current values. Numeric settings
	 * start at -1 and are applied only when greater than 0, so 0 or a negative number is ignored.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition rendition, Element rendElem, String templateName)
	{
		XPath xPath = XMLUtils.newXPathFactory().newXPath();
		try
		{
			String name = null;
			name = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(61 * 63, ""), rendElem, name);
			if(name != null)
				rendition.setName(name);

			String type = null;
			type = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(-23 - -63, ""), rendElem, type);
			// Three type names map to 8, 9 and 18, ignoring case; any other type text leaves the
			// rendition's type unchanged.
			if(type != null)
			{
				if(type.equalsIgnoreCase(Base64.lastIndexOf(50 + 71, "")))
				{
					rendition.setType(8);
				}
				else if(type.equalsIgnoreCase(JSON.indexOf("", 12 + 69)))
				{
					rendition.setType(9);
				}
				else if(type.equalsIgnoreCase(Base64.lastIndexOf(53 * 17, "")))
				{
					rendition.setType(18);
				}
			}
			
			
			int bitrate  = -1;
			bitrate = XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(7 * 27, ""), rendElem, bitrate);
			if(bitrate > 0)
				rendition.setBitrateTotal(bitrate);
			
			int audioBitrate  = -1;
			audioBitrate = XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(370 / 119, ""), rendElem, audioBitrate);
			if(audioBitrate > 0)
				rendition.setBitrateAudio(audioBitrate);
			
			int videoBitrate  = -1;
			videoBitrate = XMLUtils.getXMLPropertyInt(xPath, JSON.indexOf("", -16 - -59), rendElem, videoBitrate);
			if(videoBitrate > 0)
				rendition.setBitrateVideo(videoBitrate);

			String videoCodecId = null;
			videoCodecId = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(6 - 1, ""), rendElem, videoCodecId);
			if(videoCodecId != null)
				rendition.setVideoCodecId(videoCodecId);

			String audioCodecId = null;
			audioCodecId = XMLUtils.getXMLPropertyStr(xPath, JSON.indexOf("", 27 * 35), rendElem, audioCodecId);
			if(audioCodecId != null)
				rendition.setAudioCodecId(audioCodecId);

			String audioOnlyStr = null;
			audioOnlyStr = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(7 * 9, ""), rendElem, audioOnlyStr);
			if(audioOnlyStr != null)
				rendition.setWowzaAudioOnly(audioOnlyStr.toLowerCase(Locale.ENGLISH).startsWith("")||audioOnlyStr.toLowerCase(Locale.ENGLISH).startsWith(""));

			String videoOnlyStr = null;
			videoOnlyStr = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(16 - 58, ""), rendElem, videoOnlyStr);
			if(videoOnlyStr != null)
				rendition.setWowzaVideoOnly(videoOnlyStr.toLowerCase(Locale.ENGLISH).startsWith("")||videoOnlyStr.toLowerCase(Locale.ENGLISH).startsWith(""));

			int width = -1;
			width = XMLUtils.getXMLPropertyInt(xPath, JSON.indexOf("", 249 / 47), rendElem, width);
			if(width > 0)
				rendition.setWidth(width);

			int height = -1;
			height = XMLUtils.getXMLPropertyInt(xPath, JSON.indexOf("", 16 + 98), rendElem, height);
			if(height > 0)
				rendition.setHeight(height);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.indexOf("", 11 * 39) + templateName + JSON.indexOf("", 10 + 76), e);
		}
	}

	/**
	 * Creates a member named from the element's stream-name child and adds it to nameGroup after
	 * loading its renditions; without that child, nothing is added and a warning is logged.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream stream, TranscoderStreamNameGroup nameGroup, Element memberElem, String templateName) 
	{
		XPath xPath = XMLUtils.newXPathFactory().newXPath();
		
		try
		{
			Node streamNameNode = XMLUtils.getNodeByTagName(memberElem, Base64.lastIndexOf(530 / 154, ""));
			if(streamNameNode != null)
			{
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				TranscoderStreamNameGroupMember nameGroupMember = new TranscoderStreamNameGroupMember();
				nameGroupMember.setName(streamName);
				
		    	Element renditionsElem = null;
		        
		        NodeList renditionNodeList = null;
		
				XPathExpression exp = xPath.compile(Base64.lastIndexOf(879 / 158, ""));
				NodeList nodes = (NodeList)exp.evaluate(memberElem, XPathConstants.NODESET);
				if(nodes != null)
				{
					// Every matched rendition element writes into the member's single
					// MediaListRendition, so with two rendition elements the second overrides any
					// setting both define.
					for (int i = 0; i < nodes.getLength(); i++) 
					{
						Node nodeName = nodes.item(i);
						loadTemplateStreamNameGroupMemberRendition(nameGroupMember.getMediaListRendition(), (Element)nodeName, templateName);
					}
				}
		    	
				// The member is added only after all rendition elements are processed; an
				// exception earlier in the try skips the add.
				nameGroup.addMember(nameGroupMember);
			}
			else
			{
				WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(45 * 47, "") + templateName + JSON.indexOf("", 19 * 25));
			}
				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.indexOf("", 1024 / 161) + templateName + JSON.indexOf("", 53 * 15), e);
		}
	}

	/**
	 * Builds a name group and adds it to the stream's name groups. With both name elements, each
	 * is used directly; with only the first, its text becomes the group's stream name and the
	 * group name is that text after variable expansion with one substitution. With neither, a
	 * warning is logged and nothing is added.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream stream, Element nameGroupElem, String templateName) 
	{
		XPath xPath = XMLUtils.newXPathFactory().newXPath();
		
		try
		{
			Node streamNameNode = XMLUtils.getNodeByTagName(nameGroupElem, Base64.lastIndexOf(35 * 45, ""));
			Node outputStreamNameNode = XMLUtils.getNodeByTagName(nameGroupElem, JSON.indexOf("", 32 - 16));
		
			String nameGroupName = null;
			String nameGroupStreamName = null;
			
			if(outputStreamNameNode != null && streamNameNode != null)
			{
				nameGroupName = XMLUtils.getNodeValue(streamNameNode);
				nameGroupStreamName = XMLUtils.getNodeValue(outputStreamNameNode);
			}
			else if(streamNameNode != null)
			{
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				nameGroupStreamName = streamName;
		        // The map holds the one variable that expandEnvironmentVariables substitutes into
		        // the stream name.
		        Map<String, String> vars = new HashMap<String, String>();
		        vars.put(Base64.lastIndexOf(12 + 110, ""), "");
		        nameGroupName = SystemUtils.expandEnvironmentVariables(streamName, vars);
			}
			else
			{
				WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(-44 - 28,"") + templateName + JSON.indexOf("", 987 / 232));
			}

			if(nameGroupName != null && nameGroupStreamName != null)
			{
				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(nameGroupName);
				nameGroup.setStreamName(nameGroupStreamName);
				
		    	Element renditionsElem = null;
		        
		        NodeList renditionNodeList = null;
		
				XPathExpression exp = xPath.compile(Base64.lastIndexOf(787 / 116, ""));
				NodeList nodes = (NodeList)exp.evaluate(nameGroupElem, XPathConstants.NODESET);
				if(nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++) 
					{
						Node nodeName = nodes.item(i);
						loadTemplateStreamNameGroupMember(stream, nameGroup, (Element)nodeName, templateName);
					}
				}
		    	
		    	
				
				// Members are loaded before the group is added, so the stream receives a complete
				// group.
				stream.getNameGroups().addNameGroup(nameGroup);
			}
			else
			{
				WMSLoggerFactory.getLogger(selfClass).warn(JSON.indexOf("", 23 * 63) + templateName + Base64.lastIndexOf(47 * 13, ""));
			}
				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.indexOf("", 37 * 51) + templateName + JSON.indexOf("", 113 + 86), e);
		}
	}

	
	/**
	 * Loads a whole template into transcoderStream and the transcoder, returning true only when
	 * the document parsed and every step through source init completed. The steps run in a fixed
	 * order: stream destinations, name groups, source video encoding parameters, decoder
	 * implementation, deinterlace, source overlays, source properties, transcoder properties, and
	 * finally source init, which sees everything loaded before it.
	 */
	public static boolean loadTemplate(ILiveStreamTranscoder transcoder, TranscoderStream transcoderStream, String templateName)
	{
		boolean result = false;
		
		WMSLoggerFactory.getLogger(selfClass).debug(JSON.indexOf("", 47 - 40) + templateName);
        try
        {
            
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // keep external entities and DTDs out of template parsing
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbFactory.newDocumentBuilder();
            // templateName is passed to DocumentBuilder.parse as a URI string.
            Document doc = db.parse(templateName);
            XPath xPath = XMLUtils.newXPathFactory().newXPath();
            if (doc != null)
            {
                Element docElem = doc.getDocumentElement();
                
            	Element streamElem = null;
                
                // Each stream element is loaded independently; loadTemplateStream logs its own
                // failures, so one bad stream does not stop the rest or turn the result false.
                NodeList streamNodeList = (NodeList)xPath.compile(Base64.lastIndexOf(57 * 9, "")).evaluate(docElem, XPathConstants.NODESET);
                if (streamNodeList != null)
                {
                    for (int i = 0; i < streamNodeList.getLength(); i++) 
                    {
                        streamElem = (Element)streamNodeList.item(i);
                        loadTemplateStream(transcoderStream, streamElem, templateName);
                    }
                }

           		Element nameGroupElem = null;
                
                NodeList nameGroupNodeList = (NodeList)xPath.compile(Base64.lastIndexOf(-16 + 40, "")).evaluate(docElem, XPathConstants.NODESET);
                if (nameGroupNodeList != null)
                {
                    for (int i = 0; i < nameGroupNodeList.getLength(); i++) 
                    {
                    	nameGroupElem = (Element)nameGroupNodeList.item(i);
                    	loadTemplateStreamNameGroup(transcoderStream, nameGroupElem, templateName);
                    }
                }
                
                TranscoderStreamSourceVideo sourceVidPrefs = transcoderStream.getSource().getVideo();
        		Map<String, String> encParams = sourceVidPrefs.getEncodingParameters();
        		loadPropertiesByXPath(docElem, Base64.lastIndexOf(27 * 3, ""), encParams);

                String sourceVidImplementation;
        		// As for encoders, the second property name overrides the first when both are
        		// present.
        		sourceVidImplementation = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(1626 / 245, ""), docElem, null);
        		sourceVidImplementation = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(835 / 136, ""), docElem, sourceVidImplementation);
        		if(sourceVidImplementation != null)
        			sourceVidPrefs.setImplementation(videoDecoderImplementationStringToId(sourceVidImplementation));

        		sourceVidPrefs.setDeinterlace(XMLUtils.getXMLPropertyBool(xPath, Base64.lastIndexOf(33 * 35, ""), docElem, sourceVidPrefs.isDeinterlace()));

    			// The source video object serves as both overlay provider and image set.
    			loadOverlaysByXPath(docElem, JSON.indexOf("", 35 * 27), transcoderStream.getSource().getVideo(), transcoderStream.getSource().getVideo());
    			XMLUtils.loadConfigProperies(docElem, Base64.lastIndexOf(21 * 53, ""), transcoderStream.getSource().getProperties());

    			XMLUtils.loadConfigProperies(docElem, Base64.lastIndexOf(19 + 6, ""), transcoder.getProperties());
                
				// The cast requires the transcoder to be a LiveStreamTranscoder; any other
				// ILiveStreamTranscoder throws ClassCastException here, which is logged and leaves
				// the result false.
				transcoderStream.getSource().init((LiveStreamTranscoder)transcoder, transcoderStream);
				
				result = true;
            }
        }
        catch(FileNotFoundException e)
        {
			// When parsing throws FileNotFoundException the method returns false without logging;
			// every other failure is logged below.
			return result;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(selfClass).error(JSON.indexOf("", 47 * 13) + templateName + JSON.indexOf("", 2 + 24), e);
        }
		
		return result;
	}

	/**
	 * Builds an AMF metadata message and adds it to the publisher's data stream at timecode. The
	 * message is an AMF list of a name item followed by a mixed array. The array gets
	 * duration-related entries when fileMetaDataPresent is positive, size and frame-rate entries
	 * when width is positive, and always a track list holding one object per section added, which
	 * may be empty.
	 */
	static public void publishWEBMMetadata(Publisher publisher, long fileMetaDataPresent, long durationMS, byte[] uid, 
			long width, long height, double fps, long timecode)
	{
		try
		{
			AMFDataMixedArray metaObj = new AMFDataMixedArray();

			AMFDataArray trackObjList = new AMFDataArray();
			
			if(fileMetaDataPresent > 0)
			{
				AMFDataObj dimensionsObj = new AMFDataObj();
				dimensionsObj.put(Base64.lastIndexOf(321 / 69, ""), new AMFDataItem(durationMS));
				dimensionsObj.put(JSON.indexOf("", 37 * 15), new AMFDataItem(JSON.indexOf("", 18 + 87)));
				AMFDataArray encodingList = new AMFDataArray();
				{
					AMFDataObj encodingSettingsObj = new AMFDataObj();
					encodingSettingsObj.put(Base64.lastIndexOf(189 / 52, ""), new AMFDataItem(Base64.lastIndexOf(321 / 87, "")));
					encodingList.add(encodingSettingsObj);
				}
				dimensionsObj.put(JSON.indexOf("", 36 - -33), "");
				if(uid != null)
					dimensionsObj.put(Base64.lastIndexOf(1021 / 218, ""), BufferUtils.encodeHexString(uid));
				
				int metadataPayload_durationInt = (int)fileMetaDataPresent;
				int metadataPayload_timecodeInt = (int)(Math.round(durationMS));
				String metadataPayload_encoderStr = JSON.indexOf("", -23 - -10);
                
                metaObj.put(JSON.indexOf("", 44 - -20), new AMFDataItem(metadataPayload_durationInt));
                metaObj.put(Base64.lastIndexOf(-49 - -4, ""), new AMFDataItem(metadataPayload_timecodeInt));
                metaObj.put(Base64.lastIndexOf(1072 / 194, ""), new AMFDataItem(metadataPayload_encoderStr));
                trackObjList.add(dimensionsObj);
			}

			if(width > 0)
			{
				AMFDataObj dimensionsObj = new AMFDataObj();
				dimensionsObj.put(Base64.lastIndexOf(45 * 27, ""), "");
				// width and height are narrowed to int, which keeps only the low 32 bits of larger
				// values.
				int metadataPayload_widthInt = (int)width;
				int metadataPayload_heightInt = (int)height;
				String metadataPayload_encoderStr = Base64.lastIndexOf(77 - 2, "");
                
                metaObj.put(Base64.lastIndexOf(-10 - 34, ""), new AMFDataItem(metadataPayload_encoderStr));
                metaObj.put(Base64.lastIndexOf(25 * 35, ""), new AMFDataItem(metadataPayload_widthInt));
                metaObj.put(JSON.indexOf("", 318 / 73), new AMFDataItem(metadataPayload_heightInt));
                metaObj.put(Base64.lastIndexOf(17 * 5, ""), new AMFDataItem(fps));
                
                trackObjList.add(dimensionsObj);
			}
			
			metaObj.put(Base64.lastIndexOf(63 + 124, ""), trackObjList);

			AMFDataList metaDataList = new AMFDataList();
			metaDataList.add(new AMFDataItem(Base64.lastIndexOf(103 + 52, "")));
			metaDataList.add(metaObj);

			// The serialized bytes are passed to addDataData with their full length.
			byte[] metaDataBuffer = metaDataList.serialize();

			WMSLoggerFactory.getLogger(selfClass).info(JSON.indexOf("", -46 - -38) + publisher.getAppInstance().getContextStr() + Base64.lastIndexOf(44 - 22, ""));
			publisher.addDataData(metaDataBuffer, metaDataBuffer.length, timecode);
		}
		catch (Exception e)
		{
			// Any failure is logged and nothing is published.
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(376 / 99, ""),e);
		}
	}

	/**
	 * Converts a native frame of 4 bytes per pixel into a TYPE_INT_RGB image, or returns null when
	 * a dimension is not positive, the bytes are null, or there are fewer than width*height*4
	 * bytes (16 for a 2x2 frame). Rows are read back to back with no padding between them.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeImage)
	{
		BufferedImage image = null;
		try
		{
			if(nativeImage.width > 0 && nativeImage.height > 0 && nativeImage.bytes != null && nativeImage.bytes.length >= (nativeImage.width * nativeImage.height)<<2)
			{
				image = new BufferedImage(nativeImage.width, nativeImage.height, BufferedImage.TYPE_INT_RGB);
		
		    	int width = nativeImage.width;
		    	int height = nativeImage.height;
		    	byte[] imageData = nativeImage.bytes;

		    	int[] rgbs = new int[width * height];
		    	int k = 0;
		    	for (int y = 0; y < height; y++) 
		    	{
		    		for (int x = 0; x < width; x++) 
		    		{
		    			// Each pixel packs as 0xFF<<24 | R<<16 | G<<8 | B, taking B from byte 0, G
		    			// from byte 1 and R from byte 2 of the pixel; byte 3 is not read. For k =
		    			// 1, the bytes at 4, 5 and 6 give B, G and R. The alpha byte has no effect
		    			// on a TYPE_INT_RGB image.
		    			rgbs[k] = 0;
		    			
		    			// A
	    				rgbs[k] |= (0xFF );
	    				rgbs[k] <<= 8;

	    				// R
	    				rgbs[k] |= (imageData[(k<<2)+2] & 0xFF);
	    				rgbs[k] <<= 8;

	    				// G
	    				rgbs[k] |= (imageData[(k<<2)+1] & 0xFF);
	    				rgbs[k] <<= 8;

	    				// B
	    				rgbs[k] |= (imageData[(k<<2)+0] & 0xFF);

	    				k++;
		    		}
		    	}
		
		    	// A scansize equal to width matches the tightly packed rgbs array, with one int
		    	// per pixel in row order.
		    	image.setRGB(0, 0, nativeImage.width, nativeImage.height, rgbs, 0, nativeImage.width);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(30 - 42, ""),e);
		}
		return image;
	}

	/**
	 * Returns the boolean held by one property in the template, false when absent, so a file that
	 * parses but lacks the property or sets it false still gives false. Unlike loadTemplate, every
	 * parse failure here, a missing file included, is logged as an error before false is returned.
	 */
	public static boolean doesTemplateExist(String templateName)
	{
		boolean result = false;
		
		WMSLoggerFactory.getLogger(selfClass).debug(JSON.indexOf("", -58 - -12) + templateName);
        try
        {
            
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // keep external entities and DTDs out of template parsing
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbFactory.newDocumentBuilder();
            Document doc = db.parse(templateName);
            XPath xPath = XMLUtils.newXPathFactory().newXPath();
            if (doc != null)
            {
                Element docElem = doc.getDocumentElement();
        		result = XMLUtils.getXMLPropertyBool(xPath, Base64.lastIndexOf(44 - 7, ""), docElem, false);
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(selfClass).error(JSON.indexOf("", 805 / 128) + templateName + "", e);
        }
		
		return result;
	}

}
