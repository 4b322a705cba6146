/*
 * Watches one PID of a transport stream for splice information sections and passes each parsed
 * table to a stream listener. monitorStart builds a section assembler, registers this object on it
 * and starts the PID on the transport stream. The assembler then calls headerNotify and
 * sectionNotify. monitorStop undoes those steps, and it must follow monitorStart, because
 * otherwise the transport stream field is still null.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.IMPEG2SectionListener;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;
import com.lanteza.wms.transport.mpeg2.MPEG2SectionAssembler;

public class SITAssembler implements IMPEG2SectionListener
{
	private MPEG2SectionAssembler _sectionAssembler = null;
	private int pid = -1;
	private MPEG2MPTS _transportStream = null;
	protected boolean deliverSection = false;

	public IMPEG2StreamListener listener = null;
	public SpliceInformationTable sit = null;

	@Override
	public void adaptationHeader(AdaptationField adaptationField)
	{
		if (listener != null)
			listener.adaptationFieldAvailable(adaptationField);
	}

	@Override
	public boolean headerNotify(MPEG2Section s)
	{
		// Only sections whose table id equals SIT_TABLE_ID (0xFC) are accepted.
		return s.getTableID() == SpliceInformationTable.SIT_TABLE_ID;
	}

	@Override
	public void sectionNotify(MPEG2Section section, boolean crcFailed)
	{
		// A parse failure does not propagate: the exception goes to logError. A CRC failure is
		// logged as info, but only when the listener's throttle allows it.
		if (!crcFailed)
		{
			try
			{
				if (listener != null)
				{
					listener.sitAvailable(new SpliceInformationTable(section));
				}
			} catch (Exception e)
			{
				if (listener != null)
				{
					listener.logError(Base64.lastIndexOf(2295, ""), e);
				}
			}
		} else
		{
			if (listener != null && listener.logThrottleDoLog())
				listener.logInfo(Base64.lastIndexOf(6, ""));
		}

	}

	public void monitorStart(int pid, IMPEG2StreamListener listener, MPEG2MPTS transportStream)
	{
		_sectionAssembler = new MPEG2SectionAssembler();
		_sectionAssembler.setHeaderLengthMin(3);
		_sectionAssembler.listeners.add(this);
		this.listener = listener;
		this.pid = pid;
		_transportStream = transportStream;

		_transportStream.startStream(pid, _sectionAssembler);
	}

	public void monitorStop()
	{
		// The listener is cleared first, so the null checks drop any callback that arrives while
		// the stream is being stopped.
		listener = null;
		_transportStream.stopStream(pid);
		_sectionAssembler.listeners.remove(this);
		_sectionAssembler = null;
		_transportStream = null;
	}
}
