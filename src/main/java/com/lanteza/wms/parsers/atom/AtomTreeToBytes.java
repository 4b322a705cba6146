/*
 * Serializes a box tree depth first: each box with an id gets an 8-byte header holding its getSize
 * and its id. The header is followed by its children's bytes or its data.
 */
package com.lanteza.wms.parsers.atom;

import java.io.ByteArrayOutputStream;

import com.lanteza.util.BufferUtils;

// Writes a tree of boxes back to bytes; a root without an id writes its boxes only
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		// getSize of the root only sets the starting capacity of the buffer.
		ByteArrayOutputStream out = new ByteArrayOutputStream(atom.getSize());
		write(out, atom);
		return out.toByteArray();
	}

	private void write(ByteArrayOutputStream out, IAtom atom)
	{
		if (atom.getId() != null)
		{
			byte[] header = new byte[8];
			BufferUtils.intToByteArray(atom.getSize(), header, 0, 4);
			byte[] id = atom.getId().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
			// Ids longer than 4 bytes are cut to 4; shorter ones leave zero bytes.
			System.arraycopy(id, 0, header, 4, Math.min(4, id.length));
			out.write(header, 0, 8);
		}
		if (atom.isContainer())
		{
			for (IAtom child : atom.getAtoms())
				write(out, child);
		}
		else if (atom.getData() != null)
			out.write(atom.getData(), 0, atom.getData().length);
	}
}
