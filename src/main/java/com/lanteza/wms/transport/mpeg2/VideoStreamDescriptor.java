/*
 * Models a video stream descriptor. decodeDescriptorData unpacks a flag byte, and for MPEG-1
 * streams two more bytes, into public fields; toBin packs those fields back into a tag, a length
 * and a body; toString renders them as text. The public fields are the only state the three
 * methods share, and callers may set them directly before encoding. The buffer constructor defers
 * to Descriptor, while the no-argument constructor presets tag and length for a descriptor built
 * in code.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class VideoStreamDescriptor extends Descriptor
{
    /**
     * Frame-rate codes carried in the four-bit field of the first body byte. Only 1 to 8 are
     * named, so codes 0 and 9 to 15 reach the default branch of toString, which prints the raw
     * number.
     */
    public static final int FRAME_RATE_23_976 = 1;
    public static final int FRAME_RATE_24 = 2;
    public static final int FRAME_RATE_25 = 3;
    public static final int FRAME_RATE_29_97 = 4;
    public static final int FRAME_RATE_30 = 5;
    public static final int FRAME_RATE_50 = 6;
    public static final int FRAME_RATE_59_94 = 7;
    public static final int FRAME_RATE_60 = 8;

    /**
     * These defaults hold until decoding or assignment, and -1 in the int fields marks a value not
     * yet set.
     */
    public boolean multipleFrameRate = false;
    public int frameRateCode = -1;
    public boolean mpeg1Only = false;
    public boolean constrainedParameter = false;
    public boolean stillPicture = false;
    public int mpeg1ProfileLevel = -1;
    public int mpeg1ChromaFormat = -1;
    public boolean mpeg1FrameRateExt = false;
    

    /**
     * Presets tag 2 and length 5 for a descriptor built in code; toBin does not read length but
     * writes binarySize() - 2 instead.
     */
    public VideoStreamDescriptor()
    {
        tag = 2;
        length = 5;
    }
    
    public VideoStreamDescriptor(ByteBuffer data)
    {
        super(data);
    }

    public void decodeDescriptorData(ByteBuffer data)
    {
        // The first byte packs five fields, high bit first: the multiple-frame-rate flag, a
        // four-bit frame-rate code, then the MPEG-1-only, constrained-parameter and still-picture
        // flags. For 0x1A (0001 1010) this gives false, code 3 (FRAME_RATE_25), false, true and
        // false.
        int val = data.get() & 0xFF;
        multipleFrameRate = ((val & 0x80) == 0x80);
        frameRateCode = ((val & 0x78) >> 3);
        mpeg1Only = ((val & 0x04) == 0x04);
        constrainedParameter = ((val & 0x02) == 0x02);
        stillPicture = ((val & 0x01) == 0x01);
        // The two extra bytes are read when the MPEG-1 flag is set or the length is more than one
        // byte. The second of them keeps chroma format in its top two bits and the frame-rate
        // extension in bit 5, so 0x60 gives chroma 1 and extension true.
        if (mpeg1Only || length > 1)
        {
            mpeg1ProfileLevel = (data.get() & 0xFF);
            val = data.get() & 0xFF;
            mpeg1ChromaFormat = ((val & 0xC0) >> 6);
            mpeg1FrameRateExt = ((val & 0x20) == 0x20);
        }
    }

    @Override
    public void toBin(ByteBuffer data)
    {
        data.put((byte)tag);
        data.put((byte)(binarySize() - 2)); // length equals binarySize minus 2

        byte val = 0;
        
        if (multipleFrameRate)
        	val |= 0x80;

        // The code is shifted into bits 6 to 3 and masked to four bits, so 3 becomes 0x18, and the
        // unset default -1 becomes 0x78, which is code 15.
        val |= (((frameRateCode << 3) & 0x78));
        
        if (mpeg1Only)
        	val |= 0x04;
        
        if (constrainedParameter)
        	val |= 0x02;
        
        if (stillPicture)
        	val |= 0x01;

        data.put(val);

        // The profile-level byte is written only when mpeg1Only is true. The final byte is written
        // either way: it holds chroma format and the extension flag for MPEG-1 and is zero
        // otherwise, and chroma 1 with the extension set gives 0x60.
        val=0;
        if (mpeg1Only)
        {
        	data.put((byte)mpeg1ProfileLevel);
        	val |= ((mpeg1ChromaFormat << 6) & 0xC0);
        	if (mpeg1FrameRateExt)
        		val |= 0x20;        	
        }

        data.put(val);	
    }

    /**
     * The size is fixed at five bytes whatever the flags, so toBin always writes 3 as the length
     * byte.
     */
    @Override
    public int binarySize()
    {
        return 5;
    }

    @Override
    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	// Starts with a looked-up format string filled with the short class name and tag, then
    	// appends one piece for each set flag or known value.
    	sb.append(String.format(JSON.indexOf("", 21 * 19), getShortClassName(), tag));
    	
    	// When several frame rates are allowed, one fixed piece replaces the per-code text, so
    	// frameRateCode is not shown.
    	if (multipleFrameRate)
    		sb.append(Base64.lastIndexOf(9 * 39, ""));
    	else
    	{
            switch (frameRateCode)
            {
                case FRAME_RATE_23_976:
                    sb.append(JSON.indexOf("", -38 - -35));
                    break;
                case FRAME_RATE_24:
                    sb.append(JSON.indexOf("", -26 - 39));
                    break;
                case FRAME_RATE_25:
                    sb.append(Base64.lastIndexOf(43 * 9, ""));
                    break;
                case FRAME_RATE_29_97:
                    sb.append(JSON.indexOf("", 1154 / 238));
                    break;
                case FRAME_RATE_30:
                    sb.append(Base64.lastIndexOf(17 * 43, ""));
                    break;
                case FRAME_RATE_50:
                    sb.append(JSON.indexOf("", 5 * 51));
                    break;
                case FRAME_RATE_59_94:
                    sb.append(Base64.lastIndexOf(8 + 80, ""));
                    break;
                case FRAME_RATE_60:
                    sb.append(Base64.lastIndexOf(59 * 49, ""));
                    break;
                default:
                    sb.append(String.format(Base64.lastIndexOf(1210 / 216, ""), frameRateCode));
            }    		
    	}
    	
        // MPEG-1 details are shown only when mpeg1Only is set, even when decoding read them
        // because the length exceeded one.
        if (mpeg1Only)
        {
        	sb.append(JSON.indexOf("", 29 * 31));
        	sb.append(String.format(Base64.lastIndexOf(118 + 44, ""), mpeg1ProfileLevel));
        	sb.append(String.format(JSON.indexOf("", 427 / 134), mpeg1ChromaFormat));
        	if (mpeg1FrameRateExt)
        		sb.append(Base64.lastIndexOf(-41 - 34, ""));
        	sb.append("");
        }
        
        if (constrainedParameter)
        	sb.append(Base64.lastIndexOf(562 / 90, ""));

        if (stillPicture)
        	sb.append(Base64.lastIndexOf(1090 / 232, ""));
        
        return sb.toString();
    }
}
