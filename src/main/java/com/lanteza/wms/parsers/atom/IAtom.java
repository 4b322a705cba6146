package com.lanteza.wms.parsers.atom;

import java.util.List;

// An ISO base media file format box: a container of boxes, or a leaf with data (its bytes after the 8 byte header)
public interface IAtom
{
	public String getId();
	public boolean isContainer();
	public byte[] getData();
	public void setData(byte[] data);
	public List<IAtom> getAtoms();
	public IAtom getAtom(String id);
	// The uuid box whose data starts with the guid
	public IAtom getAtom(String id, byte[] guid);
	public void addAtom(IAtom atom);
	public void removeAtom(String id, byte[] guid);
	public int getSize();
}
