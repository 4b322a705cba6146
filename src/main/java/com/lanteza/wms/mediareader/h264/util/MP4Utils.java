/*
 * Parses an MP4 elementary stream descriptor from a random-access reader into an ESDSData by
 * skipping version and flags, reading the ES descriptor header, then the decoder config fields,
 * then the decoder-specific payload. Each descriptor is a one-byte tag followed by a
 * variable-length size; readESDSData calls readDescriptor, which calls readDescriptorSize, all
 * sharing one four-byte scratch buffer. Exceptions are printed, and the ESDSData filled so far is
 * still returned.
 */
package com.lanteza.wms.mediareader.h264.util;

import java.io.ByteArrayOutputStream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils {

	public final static int MP4_TAG_ESDS_DESCRIPTOR = 0x03;
	public final static int MP4_TAG_CONFIG_DESCRIPTOR = 0x04;
	public final static int MP4_TAG_SPEC_DESCRIPTOR = 0x05;
	

	/**
	 * Holds one descriptor header: its tag and the payload length that follows the size field.
	 */
	static class MP4Descriptor {
		
		public int tag = 0;
		public int len = 0;
		
		public MP4Descriptor( int tag, int len ) {
			this.tag = tag;
			this.len = len;
		}
	}
	
	// Reads a descriptor size: up to four bytes of 7 bits each, a set high bit means another byte follows
	static int readDescriptorSize(IRandomAccessReader in, byte[] byteBuff) {
		int len = 0;
		int numBytes = 4;
		try {
			// For example, bytes 0x81 0x10 give (1 << 7) | 0x10 = 144; the loop stops after four
			// bytes even if the high bit is still set.
			while (numBytes-- != 0) {
				int c;
				

				in.read(byteBuff, 0, 1);
				c = BufferUtils.byteArrayToInt(byteBuff, 0, 1);
				len = (len << 7) | (c & 0x7F);
				if ((c & 0x80) == 0)
					break;
			}
		} 
		catch(Exception e) {
			System.out.println(JSON.indexOf("", 43 * 19) + e.toString());
		}
		return len;
	}

	/**
	 * Returns null when a read throws.
	 */
	static MP4Descriptor readDescriptor(IRandomAccessReader in, byte[] byteBuff ) {
		MP4Descriptor descriptor = null;
		try {
			
			in.read(byteBuff, 0, 1);
			int tag = BufferUtils.byteArrayToInt(byteBuff,0,1);
			
			int size = readDescriptorSize(in, byteBuff);
			
			descriptor = new MP4Descriptor(tag, size);
			
		} catch (Exception e) {
			System.out.println(Base64.lastIndexOf(1487 / 248, "") + e.toString());
		}

		return descriptor;
	}

	// Reads up to len bytes, growing the buffer only as data actually arrives
	private static byte[] readBytes(IRandomAccessReader in, int len) {
		// Capping the initial capacity at 8192 avoids allocating a large declared length up front;
		// a read returning zero or less ends the loop, so the result can be shorter than len.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] chunk = new byte[Math.min(len, 8192)];
		int remaining = len;
		while (remaining > 0) {
			int count = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (count <= 0)
				break;
			out.write(chunk, 0, count);
			remaining -= count;
		}
		return out.toByteArray();
	}
	
	static ESDSData readESDSData( IRandomAccessReader in ) {
		
		ESDSData esds = new ESDSData();
		
		byte[] tmpBytes = new byte[4];
		
		try {
			
			// ESDS version and flags
			in.seek(in.getFilePointer() + 4);
			
			MP4Descriptor descr = MP4Utils.readDescriptor(in,tmpBytes);
			if (descr.tag == MP4_TAG_ESDS_DESCRIPTOR) {
				in.seek(in.getFilePointer() + 3);				// ES ID, flags
			}
			else {
				in.seek(in.getFilePointer() + 2);				// ESID
			}
			
			// Config descriptor
			descr = MP4Utils.readDescriptor(in,tmpBytes);
			if (descr.tag == MP4_TAG_CONFIG_DESCRIPTOR) {
				
				in.read(tmpBytes,0,1);
				esds.objecType = BufferUtils.byteArrayToInt(tmpBytes,0,1);
				
				in.read(tmpBytes,0,1);
				esds.streamType = BufferUtils.byteArrayToInt(tmpBytes,0,1);
	
				// Only the first three scratch bytes are decoded here, while the following
				// four-byte reads fill the whole array, which is why it has length 4.
				in.read(tmpBytes,0,3);
				esds.bufferSize = BufferUtils.byteArrayToInt(tmpBytes,0,3);
				
				in.read(tmpBytes,0,4);
				esds.maxBitRate = BufferUtils.byteArrayToInt(tmpBytes);
				
				in.read(tmpBytes,0,4);
				esds.avgBitRate = BufferUtils.byteArrayToInt(tmpBytes);
				
				descr = MP4Utils.readDescriptor(in, tmpBytes);
				// specData is set only when this tag matches and its length is positive.
				if (descr.tag == MP4_TAG_SPEC_DESCRIPTOR) {
					
					if (descr.len > 0) {
						esds.specData = readBytes(in, descr.len);
					}
				}
			}
		}
		catch(Exception e) {
			System.out.println(JSON.indexOf("", -63 - -21) + e.toString());
		}

		return esds; 
		
	}
}
