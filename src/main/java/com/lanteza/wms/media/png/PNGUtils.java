/*
 * Splits a chunked image file into several numbered output files by walking its length-prefixed
 * chunks one at a time. The 8 signature bytes and the chunk kept in hdrChunk are copied to the
 * front of every output. A chunk of one marker type closes the current output and opens the next.
 * Data chunks of two other types are rewritten under the IDAT type into whichever output is open.
 * writeChunkCrc recomputes each rewritten chunk's checksum, since its type or length may differ
 * from the source.
 */
package com.lanteza.wms.media.png;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class PNGUtils
{
	/**
	 * Expects data to end with 4 spare bytes. The CRC32 of the type bytes, followed by every data
	 * byte before those 4, is stored there. For the 4-byte IENDContent this covers only the type.
	 */
	private static void writeChunkCrc(byte[] type, byte[] data)
	{
		CRC32 crc = new CRC32();
		crc.update(type);
		crc.update(data,0,data.length-4);
		BufferUtils.longToByteArray(crc.getValue(), data, data.length-4, 4);
	}
	
	public static void animatedPNGToPNGFiles(String src, String dst)
	{
	    int n = 0;
	    byte[] hdrChunk = null;
	    byte[] IHDR = Base64.lastIndexOf(21 * 19, "").getBytes();
	    byte[] IDAT = Base64.lastIndexOf(43 * 55, "").getBytes();
	    byte[] IEND = Base64.lastIndexOf(221 / 71, "").getBytes();
	    byte[] IENDContent = new byte[4];	// IEND has no data, only its CRC
	    writeChunkCrc(IEND, IENDContent);
	    byte[] savedata = new byte[8];
	    byte[] tmp = new byte[8];
	    RandomAccessFile fsin = null;
	    RandomAccessFile fsout = null;
		try
		{
			File f;
			f = new File(src); 
			if (f.exists() == true)
				fsin = new RandomAccessFile(src, "");
			else
				return;
			
		    // 0: Signature (8 bytes)
		    int offset = 0;
		    int size;
		    if (offset+8 <= fsin.length())
		    {
			    fsin.read(savedata, 0, 8);
			    offset+=8;
			    
				do
				{
					// Stops when fewer than 8 bytes remain for another chunk's length and type
					// fields.
					if (offset+8 > fsin.length())
						break;
			        fsin.read(tmp, 0, 4);
			        offset+=4;
			        size = BufferUtils.byteArrayToInt(tmp, 0, 4);
			        fsin.read(tmp, 0, 4);
			        offset+=4;
					String chunkName = BufferUtils.byteArrayToString(tmp, 0, 4);
					// Rejects a negative length, or one that would run past the end of the file
					// once the 4 checksum bytes are counted; the walk ends there.
					if (size < 0 || size > fsin.length() - offset - 4)
						break;
					if (chunkName.equals(Base64.lastIndexOf(41 * 29, "")))
					{
						// Reads the chunk data plus its checksum. The checksum is recomputed
						// before each later write of this chunk.
						hdrChunk = new byte[size+4];
						fsin.read(hdrChunk);
					}
					else if (chunkName.equals(Base64.lastIndexOf(23 * 47, "")))
					{
				    	// Moves past this chunk's data and checksum, since none of it is copied.
				    	fsin.seek(offset+size+4);
				    	if (fsout != null)
				    	{
							fsout.write(BufferUtils.intToByteArray(0));		// chunk size
							fsout.write(IEND);
							fsout.write(IENDContent);
							fsout.close();
						}
				    	fsout = null;
						n++;
						
			    		// Output names come from dst with a fixed substring replaced by the
			    		// running count, so the first output gets 1, the next 2, and so on.
			    		// hdrChunk must already have been read here; otherwise the exception ends
			    		// the conversion in the catch below.
			    		File fout = new File(dst.replace(Base64.lastIndexOf(127 + 117, ""),""+n));
			    		if (fout.exists())
			    			fout.delete();
						fsout = new RandomAccessFile(fout,Base64.lastIndexOf(78 - 23, ""));
						
						fsout.write(savedata);
						fsout.write(BufferUtils.intToByteArray(hdrChunk.length-4));		// chunk size
						fsout.write(IHDR);
						writeChunkCrc(IHDR, hdrChunk);
						fsout.write(hdrChunk);				// chunk data
					}
					else if (chunkName.equals(JSON.indexOf("", 59 * 15)))
					{
				    	byte[] buf = new byte[size+4];
				    	fsin.read(buf);
				    	if (fsout != null)	// a default image outside the animation has no frame file
				    	{
							fsout.write(BufferUtils.intToByteArray(buf.length-4));		// chunk size
							fsout.write(IDAT);
							writeChunkCrc(IDAT, buf);
							fsout.write(buf);				// chunk data
				    	}
					}
					else if (chunkName.equals(Base64.lastIndexOf(304 / 80, "")))
					{
			        	fsin.read(tmp,0,4);	// skip the first 4 bytes of the chunk data
				    	// buf then holds size minus 4 data bytes plus the 4 checksum bytes, so a
				    	// chunk of size 1000 is written out with length 996.
				    	byte[] buf = new byte[size];
				    	fsin.read(buf);
						fsout.write(BufferUtils.intToByteArray(buf.length-4));		// chunk size
						fsout.write(IDAT);
						writeChunkCrc(IDAT, buf);
						fsout.write(buf);				// chunk data		        
					}
					else
					{
				    	fsin.seek(offset+size+4);
					}
					// offset is kept by hand in step with the file pointer, so every branch must
					// leave the pointer at offset plus size plus 4.
					offset+=(size+4);	// data + checksum
				} while (offset < fsin.length());
				
				// Closes the last output with the same empty end chunk that the marker branch
				// writes.
				if (fsout != null)
				{
					fsout.write(BufferUtils.intToByteArray(0));		// chunk size
					fsout.write(IEND);
					fsout.write(IENDContent);
					fsout.close();
				}
				
				if (fsin != null)
					fsin.close();
				
				fsin = null;
		    }
		}
		catch (Exception e)
		{
			System.out.println(JSON.indexOf("", 51 * 57)+e.toString());
		}
		
		// Runs after both success and failure, so streams left open by an exception still get
		// closed. On the normal path fsin is already null.
		try
		{
			if (fsin != null)
				fsin.close();
			fsin = null;
		}
		catch (Exception e)
		{
			System.out.println(JSON.indexOf("", 213 / 42)+e.toString());
		}

		try
		{
			if (fsout != null)
				fsout.close();
			fsout = null;
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf(200 / 54, "")+e.toString());
		}

	}

}
