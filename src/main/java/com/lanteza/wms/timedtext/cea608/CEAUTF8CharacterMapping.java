/*
 * Pairs a character with the one to encode in its place; these are looked up by character in the
 * conversion context's map.
 */
package com.lanteza.wms.timedtext.cea608;

// A character that is sent as another
public class CEAUTF8CharacterMapping
{
	private Character from = null;
	private Character to = null;

	public CEAUTF8CharacterMapping(Character from, Character to)
	{
		this.from = from;
		this.to = to;
	}

	public Character getFrom()
	{
		return from;
	}

	public Character getTo()
	{
		return to;
	}

	@Override
	public String toString()
	{
		// Both characters must be non-null here, since charValue is called on each.
		return String.format("{CEAUTF8CharacterMapping: %04x -> %04x}", (int)from.charValue(), (int)to.charValue());
	}
}
