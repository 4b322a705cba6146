package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BufferUtils;

// Parses boxes into a tree; a box is a container when its data is itself a whole sequence of boxes (never mdat or uuid)
public class AtomBytesToTree
{
	// A root container (id null) holding the top level boxes
	public IAtom bytesToAtoms(byte[] data)
	{
		List<IAtom> atoms = parseAtoms(data, 0, data.length);
		return new Atom(null, null, atoms != null ? atoms : new ArrayList<IAtom>());
	}

	// The first box of data
	public IAtom bytesToAtom(byte[] data)
	{
		List<IAtom> atoms = parseAtoms(data, 0, data.length);
		return atoms == null || atoms.isEmpty() ? null : atoms.get(0);
	}

	// The boxes that exactly fill data[offset, offset+len), or null if they don't
	private List<IAtom> parseAtoms(byte[] data, int offset, int len)
	{
		List<IAtom> atoms = new ArrayList<IAtom>();
		int pos = offset;
		int end = offset + len;
		while (pos < end)
		{
			if (pos + 8 > end)
				return null;
			long size = BufferUtils.byteArrayToLong(data, pos, 4);
			int headerSize = 8;
			if (size == 1 && pos + 16 <= end)
			{
				size = BufferUtils.byteArrayToLong(data, pos + 8, 8);
				headerSize = 16;
			}
			else if (size == 0)
				size = end - pos;
			if (size < headerSize || pos + size > end)
				return null;
			for (int i = 4; i < 8; i++)
				if (data[pos + i] < 0x20 || data[pos + i] > 0x7e)
					return null;
			String id = new String(data, pos + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
			int bodyStart = pos + headerSize;
			int bodyLen = (int)size - headerSize;
			List<IAtom> children = null;
			if (!id.equals("mdat") && !id.equals("uuid") && bodyLen >= 8)
				children = parseAtoms(data, bodyStart, bodyLen);
			if (children != null)
				atoms.add(new Atom(id, null, children));
			else
			{
				byte[] body = new byte[bodyLen];
				System.arraycopy(data, bodyStart, body, 0, bodyLen);
				atoms.add(new Atom(id, body, null));
			}
			pos += (int)size;
		}
		return atoms;
	}
}
