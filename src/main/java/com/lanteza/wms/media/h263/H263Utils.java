package com.lanteza.wms.media.h263;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.JSON;

public class H263Utils {
	// source format: forbidden, sub-QCIF, QCIF, CIF, 4CIF, 16CIF
	public static final int[][] H263FRAMESIZES = {{0, 0}, {128, 96}, {176, 144}, {352, 288}, {704, 576}, {1408, 1152}};

	public static final int[] MBAMAX = {47, 98, 395, 1583, 6335, 9215 };
	public static final int[] MBAMAXLEN = {};

	// pixel aspect ratio code: forbidden, square, CIF 4:3, 525-type 4:3, CIF 16:9, 525-type 16:9
	public static final int[][] PIXELASPECT = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};



	public static void encodeH263Header(BitWriter out,H263Frame frame) {
		try {

			out.putInt(6,32);			// start code
			out.putInt(8,frame.timeStamp);				// temporal reference (frame.timeStamp)
			
			out.putInt(1,1);			// marker
			out.putInt(1,0);			// 0
			out.putInt(1,0);			// split mode
			out.putInt(1,0);			// Document Camera Indicator
			out.putInt(1,0);			// Freeze Picture Release
			
			System.out.println(Base64.lastIndexOf(23*21,"")+frame.width+""+frame.height);
			
			int ff = 0;
			if (frame.width == 128 && frame.height == 96) {
				ff = 1;
			}
			else if (frame.width == 176 && frame.height == 144) {
				ff = 2;
			}
			else if (frame.width == 352 && frame.height == 288) {
				ff = 3;
			}
			else if (frame.width == 704 && frame.height == 576) {
				ff = 4;
			}
			else if (frame.width == 1408 && frame.height == 1152) {
				ff = 5;
			}
			out.putInt(3,ff);

			if (ff == 7 || ff == 6) {		// custom size
				System.out.println(Base64.lastIndexOf(59*33,"")+frame.width+""+frame.height);
			}
			else {
			
				out.putInt(1,frame.frameType >= 1 ? 1 : 0);	// interframe
				out.putInt(1,0);	// unrestricted motion vector
				out.putInt(1,0);	// syntax based arithmetic coding
				out.putInt(1,0);	// advanced prediction (= OBMC)
				out.putInt(1,frame.frameType > 1 ? 1 : 0);	// pbframe
				
				out.putInt(5,frame.qscale);	// qscale
				out.putInt(1,0);	// extra info (PEI)
				
			}
			out.putInt(1,0);	// end marker
			
		}
		catch (Exception e) {

		}
	}

	public static void encodeSorensonSparkHeader(BitWriter out,H263Frame frame) {
			out.putInt(17, 1);		// flag
			out.putInt(5, 0);		// escape code type
			out.putInt(8, frame.timeStamp);		// timestamp
			int format = -1;
			if (frame.width == 352 && frame.height == 288) {
				format = 2;
			}
			else if (frame.width == 176 && frame.height == 144) {
				format = 3;
			}
			else if (frame.width == 128 && frame.height == 96) {
				format = 4;
			}
			else if (frame.width == 320 && frame.height == 240) {
				format = 5;
			}
			else if (frame.width == 160 && frame.height == 120) {
				format = 6;
			}
			else if (frame.width <=255 && frame.height <= 255) {
				format = 0;
			}
			else {
				format = 1;
			}
			out.putInt(3, format);
			
			if (format == 0) {
				out.putInt(8, frame.width);		// width
				out.putInt(8, frame.height);	// height
			}
			else if (format == 1) {
				out.putInt(16, frame.width);	// width
				out.putInt(16, frame.height);	// height
			}
			out.putInt(2, frame.frameType);	// frame type
			out.putInt(1, 1);	// level1
			out.putInt(5, frame.qscale);		// qscale
			out.putInt(1, 0);	// level1
	}

	public static H263Frame decodeH263Header(byte[] inbuf,int offset,int length) {
		return decodeH263Header(new BitReader(inbuf,offset,length));
	}
	
	public static H263Frame decodeSorensonSparkHeader(BitReader in) {
		H263Frame frame = new H263Frame();
		try {
			int val = 0;
			in.skip(17);	// skip the flag
			val = in.getInt(5);	// escape code type
			frame.escape_code_type = val;
			System.out.println(JSON.indexOf("",631/125)+frame.escape_code_type);
			int time_base = 0;
			time_base = in.getInt(8);	//	time base
			frame.timeStamp = time_base;
			System.out.println(JSON.indexOf("",124/41)+time_base);
			int pict_size = 0;
			pict_size = in.getInt(3);	// size format
			frame.format = pict_size;
			System.out.println(JSON.indexOf("",9*23)+pict_size);
			if (pict_size == 2) {
				frame.width = 352;
				frame.height = 288;
			}
			else if (pict_size == 3) {
				frame.width = 176;
				frame.height = 144;
			}
			else if (pict_size == 4) {
				frame.width = 128;
				frame.height = 96;
			}
			else if (pict_size == 5) {
				frame.width = 320;
				frame.height = 240;
			}
			else if (pict_size == 6) {
				frame.width = 160;
				frame.height = 120;
			}
			else if (pict_size == 0) {
				frame.width = in.getInt(8);
				frame.height = in.getInt(8);
			}
			else if (pict_size == 1) {
				frame.width = in.getInt(16);
				frame.height = in.getInt(16);
			}

			val = in.getInt(2);	// frame type
			frame.frameType = val;
			val = in.getInt(1);	// level1
			val = in.getInt(5);	// qscale
			frame.qscale = val;
			val = in.getInt(1);	// level1
			

		}
		catch(Exception e) {

		}
		

		return frame;
	
	}
	
	// The keyframe type is also known as the picture coding type and must not be confused with the frame type (interlaced or progressive) of a video file.
	// The keyframe type is part of the H263 picture layer, whereas the frame type is part of the video container that the video file may be embedded in.
	
	public static H263Frame decodeH263Header(BitReader in) {
		H263Frame frame = new H263Frame();
		
		try {
			int val;
			int featureType = 0;
			int cpm = 0;
			int source_format = 0;
			int sliceStructured = 0;

			val = in.getInt(6);	//  start code
			int time_base = 0;
			time_base = in.getInt(8);	//	temporal reference
			frame.timeStamp = time_base;

			val = in.getInt(1);	// marker
			val = in.getInt(1);	// 0
			val = in.getInt(1);	// Split Screen Indicator
			val = in.getInt(1);	// Document Camera Indicator
			val = in.getInt(1);	// Full Picture Freeze Release
			
			source_format = in.getInt(3);	// Source Format
			frame.format = source_format;

			parse: {
				if (source_format == 7 || source_format == 6) {	// extended PTYPE (PLUSPTYPE)

					if (in.remaining() < 3)
						break parse;

					featureType = in.getInt(3);	// Optional Part of PTYPE (PLUSPTYPE)
					int customPcf = 0;
					int unrestrictedMotionVector = 0;

					if (featureType == 1) {
						if (in.remaining() < 18)
							break parse;
						
						source_format = in.getInt(3);	// Custom Source Format
					
						frame.format = source_format;

						customPcf = in.getInt(1);	// Custom PCF
						unrestrictedMotionVector = in.getInt(1);	// unrestrictedMotionVector
						val = in.getInt(1);	// syntaxBasedArithmeticCoding
						val = in.getInt(1);	// Advanced Prediction Mode
						val = in.getInt(1);	// Advanced Intra Frame Coding Mode
						val = in.getInt(1);	// Deblocking Filter Mode
						sliceStructured = in.getInt(1) > 0 ? 1 : 0;	// Slice Structured Mode
						val = in.getInt(1);	// Reference Picture Selection Mode
						val = in.getInt(1);	// Independent Segment Decoding Mode
						val = in.getInt(1);	// Alternative Inter VLC Mode
						val = in.getInt(1);	// Modified Quantization Mode
						val = in.getInt(1);	// marker

						val = in.getInt(3);	// reserved
					}

					if (in.remaining() < 10)
						break parse;

					cpm = in.getInt(3);		// picture type for extended ptype
					switch(cpm) {
					case 0: // I frame
						frame.frameType = 1;
						break;
						
					case 7:	// reserved
						frame.frameType = 1;
						break;
					case 1: // P frame
						frame.frameType = 2;
						break;
					case 3:
						frame.frameType = 3;
						break;
					}
					
					in.skip(2);	// skip the remaining picture type bits
					val = in.getInt(1);
					in.skip(4);

					if (featureType > 0) { 			
						
						if (frame.format == 6) {	// custom picture format
							if (in.remaining() < 22)
								break parse;
							frame.aspect_ratio_info = in.getInt(4);

							frame.width = ((in.getInt(9) + 1) << 2);
							
							in.skip(1);	// remove marker
							
							frame.height = (in.getInt(9) << 2);
							if (frame.aspect_ratio_info == 15) {
								if (in.remaining() < 16)
									break parse;
								
								frame.aspect_ratio_num = in.getInt(8);
								frame.aspect_ratio_den = in.getInt(8);
							}
							else {
								frame.aspect_ratio_num = PIXELASPECT[frame.aspect_ratio_info][0];
								frame.aspect_ratio_den = PIXELASPECT[frame.aspect_ratio_info][1];
							}
							
						}
						else {
							frame.width = H263FRAMESIZES[frame.format][0];
							frame.height = H263FRAMESIZES[frame.format][1];
							frame.aspect_ratio_num = 12;
							frame.aspect_ratio_den = 11;
						}
						
						if (customPcf > 0) {
							if (in.remaining() < 8)
								break parse;

							frame.time_base_den = 30000 * 60;	// 1800000
							frame.time_base_num = 1000 + in.getInt(1);
							frame.time_base_num *= in.getInt(7);
						}
						else {
							frame.time_base_den = 30000;
							frame.time_base_num = 1001;
						}
					}
					
					if (customPcf > 0) {
						if (in.remaining() < 2)
							break parse;
						in.skip(2);	// extended temporal reference
					}
					
					if (featureType > 0) {
						
						if (unrestrictedMotionVector > 0) {
							if (in.remaining() < 1)
								break parse;
							val = in.getInt(1);	// motion vector indicator
							if (val > 0 ) {
								if (in.remaining() < 1)
									break parse;
								in.skip(1);
							}
						}
						
						if (sliceStructured != 0) {
							if (in.remaining() < 2)
								break parse;
							in.skip(2);	// slice structured submode
						}
					}

					if (in.remaining() < 5)
						break parse;
					
					val = in.getInt(5);
					frame.qscale = val;
				}
				else {
					frame.width = H263FRAMESIZES[source_format][0];
					frame.height = H263FRAMESIZES[source_format][1];

					int pict_type = 0;
					pict_type = in.getInt(1);
					if (pict_type == 1)
						frame.frameType = 2;	// Inter Frame (P Frame)
					else
						frame.frameType = 1;		// (I Frame)

					val = in.getInt(1);	// unrestricted Motion Vector
					frame.unrestrictedMotionVector = val;
					val = in.getInt(1);	// syntaxBasedArithmeticCoding

					val = in.getInt(1);	// advancedPrediction

					val = in.getInt(1);	// pbframe

					val = in.getInt(5);	// qscale
					frame.qscale = val;
					
					val = in.getInt(1);	// extra info (PEI)
				}
			}

			int mba = (frame.width + 15)/16*((frame.height + 15)/16);	// macroblocks in the picture
			
			while (true) {
				val = in.getInt(1);
				if (val == 0)
					break;
				
				if (in.remaining() < 8)
					break;
				
				in.skip(8);
			}
			
			// MBA field is only read in slice structured mode
			if (sliceStructured != 0 && in.remaining() >= 1) {
				in.skip(1);	// 0
				
				int i;
				for (i = 0; i < MBAMAX.length && mba - 1 > MBAMAX[i]; i++) {
				}

				val = in.getInt(MBAMAXLEN[i]);

				if (in.remaining() >= 1)
					in.skip(1);
			}
			
		}
		catch (Exception e) {
		}

		return frame;
	}

}
