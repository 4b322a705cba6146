/*
 * Holds one box of a parsed tree: a leaf keeps its body bytes and a container keeps its child
 * boxes. Lookups match by id and, when a guid is given, by the leading bytes of a box's data.
 * getSize works out the length again on each call from the header and the children or the data.
 * AtomTreeToBytes writes that length as the size field.
 */
package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.List;

public class Atom implements IAtom
{
	private String id = null;
	private byte[] data = null;
	private List<IAtom> atoms = null;

	// A container when data is null and atoms is not
	public Atom(String id, byte[] data, List<IAtom> atoms)
	{
		this.id = id;
		this.data = data;
		this.atoms = atoms;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public boolean isContainer()
	{
		return atoms != null;
	}

	@Override
	public byte[] getData()
	{
		return data;
	}

	@Override
	public void setData(byte[] data)
	{
		this.data = data;
	}

	@Override
	public List<IAtom> getAtoms()
	{
		// A leaf returns a fresh empty list, so adding to it changes nothing; addAtom turns a leaf
		// into a container.
		return atoms == null ? new ArrayList<IAtom>() : atoms;
	}

	@Override
	public IAtom getAtom(String id)
	{
		return getAtom(id, null);
	}

	@Override
	public IAtom getAtom(String id, byte[] guid)
	{
		for (IAtom atom : getAtoms())
			if (matches(atom, id, guid))
				return atom;
		return null;
	}

	private static boolean matches(IAtom atom, String id, byte[] guid)
	{
		if (!atom.getId().equals(id))
			return false;
		if (guid == null)
			return true;
		byte[] data = atom.getData();
		// A box with no data, or with data shorter than the guid, cannot match.
		if (data == null || data.length < guid.length)
			return false;
		for (int i = 0; i < guid.length; i++)
			if (data[i] != guid[i])
				return false;
		return true;
	}

	@Override
	public void addAtom(IAtom atom)
	{
		if (atoms == null)
			atoms = new ArrayList<IAtom>();
		atoms.add(atom);
	}

	@Override
	public void removeAtom(String id, byte[] guid)
	{
		if (atoms != null)
			atoms.removeIf(atom -> matches(atom, id, guid));
	}

	@Override
	public int getSize()
	{
		// 8 header bytes unless the id is null (a root); a leaf with 12 data bytes gives 20.
		int size = id == null ? 0 : 8;
		if (atoms != null)
			for (IAtom atom : atoms)
				size += atom.getSize();
		else if (data != null)
			size += data.length;
		return size;
	}

	@Override
	public String toString()
	{
		return "[" + id + " " + getSize() + "]";
	}
}
