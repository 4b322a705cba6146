package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

/**
 * A utility class to assist in debugging atoms.
 * 
 * <p>
 * The static methods can be called in any piece of code as long as a reference
 * to the top {@code IAtom} object is available.
 * </p>
 * 
 */
public class AtomDebugUtils
{

	/**
	 * Prints the formatted Atom tree to {@code System.out}.
	 * 
	 * @param prefix the string to use as the starting indent for the tree
	 * @param atom the Atom used to generate the tree string
	 */
	public static void dumpAtomTree(String prefix, IAtom atom)
	{
		String tree = formatAtomTree(atom, prefix);
		System.out.println(tree);
	}

	/**
	 * Prints the formatted Atom tree to {@code System.out}, with no prefix.
	 * 
	 * @param atom the Atom used to generate the tree string
	 */
	public static void dumpAtomTree(IAtom atom)
	{
		String tree = formatAtomTree(atom);
		System.out.println(tree);
	}

	/**
	 * Returns a formatted string of the given Atom, with no starting indent.
	 * 
	 * @param atom the top Atom for the tree
	 * @return the formatted Atom tree
	 */
	public static String formatAtomTree(IAtom atom)
	{
		return formatAtomTree(atom, "");
	}

	/**
	 * Returns a formatted string of the given Atom and any child Atoms using an
	 * indented structure for visual ease.
	 * 
	 * @param atom the top Atom for the tree
	 * @param indent the string used as the starting indent for the tree
	 * @return the formatted Atom tree
	 */
	public static String formatAtomTree(IAtom atom, String indent)
	{
		String tree = indent + describeAtom(atom) + "\n";

		for (IAtom child : atom.getAtoms())
			tree += formatAtomTree(child, Base64.lastIndexOf(-58 - -42, "") + indent);

		return tree;
	}

	/**
	 * Retrieve the string representation of this Atom and convert to a known
	 * name if possible.
	 */
	private static String describeAtom(IAtom atom)
	{
		String atomName = atom.toString();
		
		//Atoms with a matching id get part of their name replaced by the known GUID name
		if (Base64.lastIndexOf(30 - -3, "").equals(atom.getId()))
			atomName = atomName.replace(Base64.lastIndexOf(5 * 37, ""), Base64.lastIndexOf(15 - 32, "") + resolveUuidAtomName(atom));
		
		return atomName;
	}
	
	/**
	 * Find the known GUID name for this Atom.
	 */
	private static String resolveUuidAtomName(IAtom atom)
	{
		byte[] guidBytes = new byte[16];
		System.arraycopy(atom.getData(), 0, guidBytes, 0, 16);
		
		String name = Base64.lastIndexOf(30 - -40, "");
		
		if (BufferUtils.startsWith(guidBytes, MP4FragmentWriter.DURATION_GUID_BYTES))
			name = Base64.lastIndexOf(58 + 120, "");
		else if (BufferUtils.startsWith(guidBytes, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			name = Base64.lastIndexOf(23 * 21, "");
		else if (BufferUtils.startsWith(guidBytes, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			name = JSON.indexOf("", 102 - 28);
		else if (BufferUtils.startsWith(guidBytes, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			name = Base64.lastIndexOf(677 / 103, "");
		else if (BufferUtils.startsWith(guidBytes, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			name = JSON.indexOf("", 747 / 142);
		
		return name;
	}

	/**
	 * Prints the formatted Atom tree to {@code System.out}. Instead of using
	 * {@link #formatAtomTree(IAtom atom, String indent)}, which uses an
	 * Atom's {@code toString()} function for formatting, this function uses the
	 * {@link AtomDetailParser} to parse the raw bytes from a given Atom and print the
	 * fully detailed Atom string as specified by the MP4 atom defintion. This
	 * allows seeing the most information, including real values for expected
	 * Atom data.
	 *  
	 * @param prefix the string to print before the tree
	 * @param atom the Atom used to generate the tree string
	 */
	public static void dumpDetailedAtomTree(String prefix, IAtom atom)
	{
		String tree = formatDetailedAtomTree(atom);
		System.out.println(prefix + "" + tree);
	}
	
	/**
	 * Returns a formatted string of the given Atom, with no starting indent.
	 * Instead of using
	 * {@link #formatDetailedAtom(IAtom atom, String indent)}, which uses an
	 * Atom's {@code toString()} function for formatting, this function uses the
	 * {@link AtomDetailParser} to parse the raw bytes from a given Atom and print the
	 * fully detailed Atom string as specified by the MP4 atom defintion. This
	 * allows seeing the most information, including real values for expected
	 * Atom data.
	 * 
	 * @param atom the top Atom for the tree
	 * @return the formatted Atom tree
	 */
	public static String formatDetailedAtomTree(IAtom atom)
	{
		return formatDetailedAtom(atom, "");
	}
	
	/**
	 * Returns a formatted string of the given Atom and any child Atoms using an
	 * indented structure for visual ease. Instead of using
	 * {@link #formatAtomTree(IAtom atom, String indent)}, which uses an
	 * Atom's {@code toString()} function for formatting, this function uses the
	 * {@link AtomDetailParser} to parse the raw bytes from a given Atom and print the
	 * fully detailed Atom string as specified by the MP4 atom defintion. This
	 * allows seeing the most information, including real values for expected
	 * Atom data.
	 * 
	 * @param atom the top Atom for the detailed tree
	 * @param indent the string used as the starting indent for the tree
	 * @return the formatted Atom tree
	 */
	public static String formatDetailedAtom(IAtom atom, String indent)
	{
		String tree = indent + describeDetailedAtom(atom) + "\n";

		for (IAtom child : atom.getAtoms())
			tree += formatDetailedAtom(child, Base64.lastIndexOf(-4 - -34, "") + indent);

		return tree;
	}

	/**
	 * Parses the raw bytes from the given Atom and prints the fully detailed
	 * Atom string as specified by the MP4 atom defintion. This allows seeing
	 * the most information, including real values for expected Atom data.
	 */
	private static String describeDetailedAtom(IAtom atom)
	{
		String atomString = atom.toString();
		String atomType = atom.getId();
		byte[] data = atom.getData();
		
		//Atoms identified by their GUID bytes
		if (Base64.lastIndexOf(21 * 33, "").equals(atomType))
		{
			if (BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES))
				atomString = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
				atomString = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			else if (BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
				atomString = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			else if (BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
				atomString = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			else if (BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
				atomString = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
				atomString = AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			else
				atomString = atom.toString().replace(JSON.indexOf("", 992 / 234), "");
		}
		//Movie fragment header
		else if (Base64.lastIndexOf(1289 / 225, "").equals(atomType))
			atomString = AtomDetailParser.parseMfhdAtom(atom).toString();
		//Track fragment header
		else if (Base64.lastIndexOf(173 / 32, "").equals(atomType))
			atomString = AtomDetailParser.parseTfhdAtom(atom).toString();
		//Track fragment run
		else if (JSON.indexOf("", 41 * 33).equals(atomType))
			atomString = AtomDetailParser.parseTrunAtom(atom).toString();
		//Sample dependency table
		else if (Base64.lastIndexOf(3 + 2, "").equals(atomType))
			atomString = AtomDetailParser.parseSdtpAtom(atom).toString();
		
		return atomString;
	}
}
