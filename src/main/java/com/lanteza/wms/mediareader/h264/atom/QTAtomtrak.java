package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A track (trak): its header, media, user data and edit list; for fragmented files also the sample
 * encryption entries of each fragment, by the fragment's first sample.
 */
public class QTAtomtrak extends QTAtom
{
	private QTAtomtkhd tkhdAtom = null;
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private int trackId = -1;
	private int trackIndex = -1;
	private List<QTEditListEntry> editList = new ArrayList<QTEditListEntry>();
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();

	public QTAtomtrak(QTAtom qatom)
	{
		super(qatom);
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public int getTrackId()
	{
		return trackId;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public String getMinfType()
	{
		return mdiaAtom == null ? null : mdiaAtom.getMinfType();
	}

	public boolean isVideo()
	{
		return Arrays.asList(QTAtommoov.MINFTYPES_VIDEO).contains(getMinfType());
	}

	public boolean isAudio()
	{
		return Arrays.asList(QTAtommoov.MINFTYPES_AUDIO).contains(getMinfType());
	}

	/**
	 * The media language (mdhd): three letters of five bits each, "" for none or a Macintosh language code.
	 */
	public String getLanguageStr()
	{
		int lang = mdiaAtom == null ? 0 : mdiaAtom.getLanguage();
		if (lang < 0x400 || lang == 0x7FFF)
			return "";
		char[] chars = new char[3];
		for (int i = 0; i < 3; i++)
			chars[i] = (char)(((lang >> (10 - 5 * i)) & 0x1F) + 0x60);
		return new String(chars);
	}

	public void addEditListEntry(QTEditListEntry entry)
	{
		editList.add(entry);
	}

	public void addPlayReadyIndex(long startSample, PlayReadySampleIndex index)
	{
		playReadyIndexes.put(startSample, index);
	}

	public boolean isPlayReadySampleInfo()
	{
		return !playReadyIndexes.isEmpty();
	}

	/**
	 * The encryption entry (IV, sub samples) of a sample, from the sample encryption box of the fragment
	 * that holds it; null if no fragment's entries cover the sample.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sampleNum)
	{
		Map.Entry<Long, PlayReadySampleIndex> entry = playReadyIndexes.floorEntry(sampleNum);
		if (entry == null || reader == null)
			return null;
		synchronized (reader)
		{
			return entry.getValue().getSampleInfo(reader, (int)(sampleNum - entry.getKey()));
		}
	}
}
