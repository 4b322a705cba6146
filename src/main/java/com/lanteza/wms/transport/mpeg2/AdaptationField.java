/*
 * Holds the adaptation field values of one transport stream packet as plain public fields, which
 * the reader fills and listeners read.
 */
package com.lanteza.wms.transport.mpeg2;

/**
 * The adaptation field of a transport stream packet (ISO/IEC 13818-1 2.4.3.4), as read by MPEG2Packet.adaptationFieldRead.
 */
public class AdaptationField
{
	public boolean discontinuity = false;
	public boolean randomAccess = false;
	public boolean streamPriority = false;
	public boolean pcrFlag = false;
	public boolean opcrFlag = false;
	public boolean splicingPoint = false;
	public boolean privateDataFlag = false;
	public boolean extension = false;

	/**
	 * PCR and OPCR clocks at 90 kHz and at 27 MHz; each is -1 until one is read.
	 */
	public long pcrClock90 = -1;
	public long pcrClock27 = -1;
	public long opcrClock90 = -1;
	public long opcrClock27 = -1;

	public int splicCountdown = 0;
	public int privateDataLength = 0;
	public byte[] privateData = null;

	public boolean ltwFlag = false;
	public boolean piecewiseRateFlag = false;
	public boolean seemlessSpliceFlag = false;
	public boolean ltwValidFlag = false;
	public int ltwOffset = 0;
	public int piecewiseRate = 0;
	public int spliceType = 0;
	public long dtsNextAU = 0;

	/**
	 * Prints only discontinuity, random access, the PCR (or "-" when pcrFlag is unset) and
	 * splicing point; every other field is left out.
	 */
	@Override
	public String toString()
	{
		return "adaptationField{discontinuity:" + discontinuity + " randomAccess:" + randomAccess + " pcr:" + (pcrFlag ? pcrClock90 + "/" + pcrClock27 : "-") + " splicingPoint:" + splicingPoint + "}";
	}
}
