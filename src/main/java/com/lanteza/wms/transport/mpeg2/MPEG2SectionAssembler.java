/*
 * Reassembles MPEG-2 sections from the transport-stream packets of one PID and hands them to the
 * listeners. processMpeg2Packet checks continuity and handles any adaptation field. On a PUSI
 * packet it uses the pointer field to finish the section in progress, then splits the rest of the
 * payload into sections. Each section is offered to the listeners once headerLengthMin bytes are
 * buffered. If no listener accepts it, the section is dropped; otherwise it is delivered when
 * sectionLength + 3 bytes are held.
 */
package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MPEG2SectionAssembler implements IMPEG2PacketProcessor
{
	public static final int INVALID = -1;
	private MPEG2Section currentSection = null;
	private boolean headerNotified = false;
	private boolean discontinuity = false;
	private int lastContinuityCounter = -1;
	private int headerLengthMin = 3;
	private boolean adaptationHeaderEnabled = false;
	public List<IMPEG2SectionListener> listeners = new ArrayList<IMPEG2SectionListener>();

	public void notifyAdaptationHeaders(boolean enable)
	{
		//TODO - Implement
	}

	public void setHeaderLengthMin(int minimumSize)
	{
		// The minimum is at least 3 so the section length is parsed before listeners see the
		// header; listeners that read the version or section numbers need 8.
		if(minimumSize < 3)
			minimumSize = 3;
		this.headerLengthMin = minimumSize;
	}
	
	private final void handleAdaptationField(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet pkt)
	{
		if(adaptationHeaderEnabled)
		{
			AdaptationField adapt = pkt.adaptationFieldRead();
			for(IMPEG2SectionListener listener : listeners)
				listener.adaptationHeader(adapt);
		}
		else
		{
			// Reads the adaptation field length byte and skips that many bytes to reach the
			// payload.
			int toSkip = pkt.payloadRead();
			if(toSkip > 0)
				pkt.payloadSkip(toSkip);
		}
	}
	
	private final void checkHeader()
	{
		boolean notifyScheduled = false;
		if(currentSection.bytesWritten() >= headerLengthMin)
		{
			if(!headerNotified)
			{
				for(IMPEG2SectionListener listener : listeners)
					notifyScheduled |= listener.headerNotify(currentSection);
				headerNotified = true;
			}
			// No listener accepted, so the section is discarded, and later packets without PUSI
			// are ignored until a new section starts.
			if(!notifyScheduled)
			{
				currentSection = null;
				headerNotified = false;
			}
		}
	}
	
	private final void notifySectionComplete()
	{
		if(currentSection != null && currentSection.getSectionLength() != INVALID)
		{
			if(currentSection.getSectionLength() + 3 <= currentSection.bytesWritten())
			{
				for(IMPEG2SectionListener listener : listeners)
					listener.sectionNotify(currentSection, discontinuity);
				currentSection = null;
				headerNotified = false;
				discontinuity = false;
			}
		}
	}
	
	private final void updateContinuity(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet pkt)
	{
		if(lastContinuityCounter != INVALID || currentSection != null)
		{
			// The 4-bit counter is expected to wrap, e.g. 15 then 0; the flag stays set until the
			// section in progress completes.
			if(pkt.continuityCounter != ((lastContinuityCounter + 1) % 16))
			{
				//Discontinuity is passed on with the section and reset once the section is complete
				discontinuity = true;
			}
		}
		lastContinuityCounter = pkt.continuityCounter;
	}

	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet pkt) throws IOException
	{
		updateContinuity(pkt);

		//Adaptation Header available
		if((pkt.adaptationFieldControl & 2) == 2)
		{
			handleAdaptationField(pkt);
			//If there is no payload then there is nothing else to do
			if(pkt.adaptationFieldControl == 2)
				return;
		}

		//If MPEG2 pointer is in the packet it must be for a section in progress
		if(pkt.PUSI)
		{
			// This is the pointer field: the count of bytes that finish the section in progress
			// before the next one begins.
			int toSkip = pkt.payloadRead();
			
			//PUSI without a current Section should be skipped
			if(currentSection != null)
			{
				if(toSkip > 0)
				{
					byte[] buff = new byte[toSkip];
					pkt.payloadRead(buff, 0, toSkip);
					currentSection.write(buff);
				}
				if(!headerNotified)
					checkHeader();
				notifySectionComplete();
			}
			else
				pkt.payloadSkip(toSkip);
		}
		
		int bytestoWrite = pkt.payloadAvailable();
		if(bytestoWrite > 0)
		{
			byte[] buff = new byte[bytestoWrite];
			int written = 0;
			pkt.payloadRead(buff, written, bytestoWrite - written);
			do
			{
				if(pkt.PUSI && currentSection == null)
				{
					currentSection = new MPEG2Section();
				}
				if(currentSection == null)
					return;
				
				// write returns the bytes one section consumed, so written marks where the next
				// section's table id would start.
				written += currentSection.write(java.util.Arrays.copyOfRange(buff, written, bytestoWrite));
				if(!headerNotified)
					checkHeader();
				notifySectionComplete();
			}
			// stop at the stuffing bytes (0xFF) that follow the last section
			while((written < bytestoWrite && buff[written] != (byte) 0xFF) && written < bytestoWrite);
		}
	}
}
