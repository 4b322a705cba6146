/*
 * Collects the file positions of video (type 8), audio (type 9) and other data samples. When run,
 * it reads all of them into one reused byte array with as few seek-and-read calls as possible. All
 * addPacket calls must come before run. Run merges the packets by file offset, joins adjacent ones
 * into blocks, gives each packet its buffer position, then sets complete and notifies. Readers
 * call waitForComplete and then getReadAheadPacket, which may convert data samples through the AMF
 * handler.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable {

	/**
	 * Slots added each time a per-type table is created or grows.
	 */
	public static final int BLOCKSIZE = 100;
	/**
	 * Each type has a table indexed by sample minus its base sample, plus a count of packets
	 * added. The base is the first sample added while the count was zero.
	 */
	H264ReadAheadPacket[] videoPackets = null;
	long videoBase = 0;
	int videoCount = 0;
	H264ReadAheadPacket[] audioPackets = null;
	long audioBase = 0;
	int audioCount = 0;
	H264ReadAheadPacket[] dataPackets = null;
	long dataBase = 0;
	int dataCount = 0;
	
	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	
	private long readAheadTrigger = 0;
	
	private H264CursorPosition cursorPosition = null;
	
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	/**
	 * Resets the bases, counts, stream, trigger and cursor so the request can be reused. The
	 * packet arrays and the byte buffer are kept for later addPacket and run calls.
	 */
	public void clear()
	{
		videoBase = 0;
		videoCount = 0;
		audioBase = 0;
		audioCount = 0;
		dataBase = 0;
		dataCount = 0;
		fileStream = null;
		complete = false;	
		
		readAheadTrigger = 0;
		cursorPosition = null;		
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}
	
	public void addPacket(int type, long sample,long foffset, long size, long desc)
	{
		H264ReadAheadPacket pnew = new H264ReadAheadPacket(type, sample, foffset, size, desc);

		if (type==9)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (audioCount==0)
				audioBase = sample;
			// The slot is sample minus base; for example, base 500 and sample 503 go to slot 3. A
			// slot past the end grows the table by BLOCKSIZE.
			int idx = (int)(sample-audioBase);
			if (idx>=audioPackets.length)
			{
				H264ReadAheadPacket temp[] = new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
				System.arraycopy(audioPackets, 0, temp, 0, audioPackets.length);
				audioPackets = temp;
			}
			audioPackets[idx] = pnew;
			audioCount++;
		}
		else
		if (type==8)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (videoCount==0)
				videoBase = sample;
				int idx = (int)(sample-videoBase);
			if (idx>=videoPackets.length)
			{
				H264ReadAheadPacket temp[] = new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
				System.arraycopy(videoPackets, 0, temp, 0, videoPackets.length);
				videoPackets = temp;
			}
			videoPackets[idx] = pnew;
			videoCount++;
		}
		else
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (dataCount==0)
				dataBase = sample;
			int idx = (int)(sample-dataBase);
			if (idx>=dataPackets.length)
			{
				H264ReadAheadPacket temp[] = new H264ReadAheadPacket[dataPackets.length+BLOCKSIZE];
				System.arraycopy(dataPackets, 0, temp, 0, dataPackets.length);
				dataPackets = temp;
			}
			dataPackets[idx] = pnew;
			dataCount++;
		}
	}

	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}
	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}
	
    public byte[] getBuffer() 
    {
    	return buffer;
    }

    /**
     * Only slots 0 to count-1 can be returned. This matches the table when samples were added one
     * after another from the base. Any other sample gives null.
     */
    public H264ReadAheadPacket getReadAheadPacket(int type, long sample)
    {
		if (type==8)
		{
	    	int idx = (int)(sample-videoBase);
	    	if (idx>=0 && idx<videoCount)
	    		return videoPackets[idx];
		}
		else
		if (type==9)
		{
	    	int idx = (int)(sample-audioBase);
	    	if (idx>=0 && idx<audioCount)
	    		return audioPackets[idx];
		}
		else
		{
	    	int idx = (int)(sample-dataBase);
	    	if (idx>=0 && idx<dataCount)
	    	{
	    		H264ReadAheadPacket pout = dataPackets[idx];
	    		// With a handler set, the data sample's bytes are converted. A non-null result
	    		// goes into a clone, so the stored packet and the shared buffer keep the raw
	    		// bytes. The clone's offset and size then describe the new array.
	    		if (dataDataToAMFHandler != null)
	    		{
	    			byte[] data = dataDataToAMFHandler.dataDataToAMF(sample, dataTrack, dataPackets[idx].getBuffer(), dataPackets[idx].getBufferOffet(), (int)dataPackets[idx].getSize());
	    			if (data!=null)
	    			{
		    			pout = pout.clone();
		    			pout.buffer = data;
		    			pout.boffset = 0;
		    			pout.size = data.length;
	    			}
	    		}
	    		return pout;
	    	}
		}
		
    	return null;
    }
    
	/**
	 * The unlocked check skips the monitor once run has finished. The second check inside the
	 * monitor avoids waiting after run has already notified. Any exception from the wait is
	 * logged, and the method returns after a single wake-up.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		
		synchronized(this)
		{
			if (!complete)
			{
				try
				{
					this.wait();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(Base64.lastIndexOf(9*3,""),e);
				}
				return;
			}
		}
	}
	
	/**
	 * Holds this monitor for the whole read, so waitForComplete cannot begin waiting until run has
	 * finished and notified.
	 */
	public void run()
	{
		synchronized(this)
		{
			// merge video, audio and data packets in file offset order
			H264ReadAheadPacket[] packets = new H264ReadAheadPacket[videoCount+audioCount+dataCount];
			int vidx = 0;
			int aidx = 0;
			int didx = 0;
			int midx = 0;
			long totalSize = 0;
			// Three-way merge by foffset that takes the smallest head each time; ties go to video,
			// then audio. For example, video at 1000, audio at 800 and data at 900 gives audio
			// first. The output is in file order only if each table already is. totalSize sums
			// every packet's size.
			do
			{
				long adoff = Long.MAX_VALUE;
				long vdoff = Long.MAX_VALUE;
				long ddoff = Long.MAX_VALUE;
				if (aidx<audioCount)
					adoff = audioPackets[aidx].foffset;
				if (vidx<videoCount)
					vdoff = videoPackets[vidx].foffset;	
				if (didx<dataCount)
					ddoff = dataPackets[didx].foffset;	
				
				if (vdoff<=adoff && vdoff<=ddoff)
				{
					packets[midx] = videoPackets[vidx];
					vidx++;
				}
				else if (adoff<=vdoff && adoff<=ddoff)
				{
					packets[midx] = audioPackets[aidx];
					aidx++;
				}
				else
				{
					packets[midx] = dataPackets[didx];
					didx++;
				}
				totalSize += packets[midx].size;
				
			} while(++midx<packets.length);

			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);		
			
			
			// The buffer is reused across runs and is reallocated only when the total of all
			// packet sizes does not fit.
			if (buffer==null)
				buffer = new byte[(int)totalSize];
			if (buffer.length<totalSize)
				buffer = new byte[(int)totalSize];
			
			// contiguous packets are read from the file in a single block
			long boff = 0;
			// lb is the current run of adjacent bytes: its file start, its length so far and its
			// position in the buffer. For example, packets at 0 (size 100) and 100 (size 50) make
			// one 150-byte read. A third packet at 400 flushes that read and starts a new block at
			// buffer position 150.
			LastBlock lb = null;
			int i;
			for(i=0;i<packets.length;i++)
			{
				H264ReadAheadPacket rap = packets[i];

				if (rap.foffset<0)
				{
					continue;
				}
				
				if (lb==null)
				{
					lb = new LastBlock();
					lb.start = rap.foffset;
					lb.size = rap.size;
					lb.bufferPos = 0;
					lb.type = rap.type;
					lb.sample = rap.sample;
				}
				else if (rap.foffset==lb.start+lb.size)
				{
					lb.size+= rap.size;
				}
				else
				{
					try
					{
						// Locking the reader keeps this seek and read together if other threads
						// use the same stream.
						synchronized(fileStream)
						{
							fileStream.seek(lb.start);
							fileStream.read(buffer,lb.bufferPos,(int)lb.size);
						}
					}
					catch(Exception e)
					{
						logger.error(JSON.indexOf("",21*13),e);
					}
					
					lb.start = rap.foffset;		
					lb.bufferPos+=lb.size;
					lb.size = rap.size;
				}
				
				try
				{
					// boff grows by each placed packet's size, so it is this packet's position in
					// the buffer. Packets placed at or past readAheadTrigger are flagged as after
					// the trigger.
					rap.boffset = (int)boff;
					rap.isAfterTrigger = boff>=readAheadTrigger;	
					rap.buffer = buffer;
					boff+=rap.size;
				}
				catch(Exception e)
				{
					logger.error(JSON.indexOf("",47*17),e);
				}
			}
			
			// Flushes the last open block, which the loop never reads itself. This read is not
			// done under the stream lock.
			if (lb!=null)
			{
				try
				{
					fileStream.seek(lb.start);
					fileStream.read(buffer,lb.bufferPos,(int)lb.size);
				}
				catch(Exception e)
				{
					logger.error(JSON.indexOf("",53*15),e);
				}
			}
			
			// complete is set before notify, both under this monitor, so a waiter either sees
			// complete or is woken.
			complete = true;
			try
			{
				notify();
			}
			catch(Exception e)
			{
				logger.error(JSON.indexOf("",575/103),e);
			}
		}
	}
	
	/**
	 * A run of file-adjacent packets waiting for one read. type and sample record its first packet
	 * and are used only by toString.
	 */
	class LastBlock
	{
		long start = -1;
		long size = 0;
		int bufferPos = 0;
		int type = 0;
		long sample = -1;
		
		public String toString()
		{
			return String.format(JSON.indexOf("",624/187),sample,type,size,start,bufferPos);
		}
	}

	public QTAtomtrak getDataTrack() {
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrak) {
		this.dataTrack = dataTrak;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler() {
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler) {
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
}
