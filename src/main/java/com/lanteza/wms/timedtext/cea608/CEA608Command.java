package com.lanteza.wms.timedtext.cea608;

// One CEA-608 byte pair of a field (0: field 1, 1: field 2), parity bits as received
public class CEA608Command
{
	public short field = 0;
	public short command = 0;

	public CEA608Command(short field, short command)
	{
		this.field = field;
		this.command = command;
	}

	public byte getHighByteNoParity()
	{
		return (byte)((command >> 8) & 0x7f);
	}

	public byte getLowByteNoParity()
	{
		return (byte)(command & 0x7f);
	}

	public short getCommandNoParity()
	{
		return (short)(command & 0x7f7f);
	}

	// Data channel of a control code: 0 (CC1/CC3) or 1 (CC2/CC4)
	public short getCCChannel()
	{
		return (short)((getHighByteNoParity() & 0x08) >> 3);
	}

	@Override
	public String toString()
	{
		return String.format("{CEA608Command: field:%d command:%04x}", field, command & 0xffff);
	}
}
