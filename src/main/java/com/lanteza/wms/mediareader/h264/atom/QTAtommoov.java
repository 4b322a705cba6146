/*
 * Keeps a movie's tracks in two places: an ordered list filled by addTrak and a map keyed by track
 * id filled by putTrack. The two are filled separately and need not match. Lookups by kind walk
 * the list, skip null entries and match each track's minf type against one of the three type
 * arrays. The typed getters then drop a track whose sample table reports an invalid format for
 * that kind. The atom also carries the user-data atom and PlayReady media info.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom {

	/**
	 * Minf types that classify a track as video, audio or data; data accepts either of two values.
	 */
	public static final String[] MINFTYPES_VIDEO = {Base64.lastIndexOf(-66-47,"")};
	public static final String[] MINFTYPES_AUDIO = {Base64.lastIndexOf(3-0+66,"6+/,")};
	public static final String[] MINFTYPES_DATA = {JSON.indexOf("''#(",17*57),Base64.lastIndexOf(58,"")};

	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}
	
	public QTAtommoov(QTAtom qatom)
	{
		super(qatom.type, qatom.offset, qatom.size, qatom.headerSize);
	}
	
	/**
	 * Adding to the map does not add to the ordered list, so the kind lookups and counters see
	 * only tracks added with addTrak.
	 */
	public void putTrack(int trackId, QTAtomtrak trak)
	{
		tracksById.put(new Integer(trackId), trak);
	}
	
	public QTAtomtrak getTrackById(int trackId)
	{
		return tracksById.get(new Integer(trackId));
	}

	public void addTrak(QTAtomtrak trak)
	{
		tracks.add(trak);
	}
	
	public QTAtomtrak removeTrak(int idx)
	{
		return tracks.remove(idx);
	}
	
	/**
	 * An index past the end returns null, but a negative index throws from the list.
	 */
	public QTAtomtrak getTrak(int idx)
	{
		if (idx < tracks.size())
		{
			return tracks.get(idx);
		}
		return null;
	}
	
	public int getTrakCount()
	{
		return tracks.size();
	}
	
	public QTAtomudta getUdtaAtom() {
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom) {
		this.udtaAtom = udtaAtom;
	}

	/**
	 * Returns the idx-th matching track, counting from zero. If fewer than idx+1 tracks match, the
	 * last match is returned; for example, with two audio tracks, idx 5 gives the second. Null
	 * comes back only when nothing matches.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfTypes,int idx)
	{
		int mcnt = 0;
		QTAtomtrak atomTrack = null;
		Set<String> types = new HashSet<String>();
		for(int i=0;i<minfTypes.length;i++)
			types.add(minfTypes[i]);
		for(QTAtomtrak track : tracks)
		{
			if (track==null)
				continue;
			
			if (types.contains(track.getMinfType()))
			{
				atomTrack = track;
				if (idx == mcnt)
					break;
				else
					mcnt++;
			}
		}
		
		return atomTrack;
	}
	
	public int getTrackCountByMinf(String[] minfTypes)
	{
		int mcnt = 0;
		Set<String> types = new HashSet<String>();
		for(int i=0;i<minfTypes.length;i++)
			types.add(minfTypes[i]);
		for(QTAtomtrak track : tracks)
		{
			if (track==null)
				continue;
			if (types.contains(track.getMinfType()))
			{
				mcnt++;
			}
		}
		
		return mcnt;
	}

	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}

	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}

	/**
	 * Uses the same track choice as getAudioTrack. Returns an empty string when no track
	 * qualifies.
	 */
	public String getAudioTrackLanguage(int idx)
	{
		String lang = "";
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO,idx);
		try{
			// If any link in the mdia, minf, stbl chain is missing, the resulting exception is
			// caught and the track is kept. Only a sample table that reports an invalid format
			// clears it.
			QTAtomstbl stbl = track!=null?track.getMdiaAtom().getMinfAtom().getStblAtom():null;
			if (!stbl.isValidAudioFormat())
				track = null;
		}catch(Exception e) {}
		lang = track!=null?track.getLanguageStr():"";
		return lang;
	}
	
	public String getDataTrackLanguage(int idx)
	{
		String lang = "";
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA,idx);
		try{
			QTAtomstbl stbl = track!=null?track.getMdiaAtom().getMinfAtom().getStblAtom():null;
			if (!stbl.isValidDataFormat())
				track = null;
		}catch(Exception e) {}
		lang = track!=null?track.getLanguageStr():"";
		return lang;
	}
	
	/**
	 * Same check with the video test: the track is kept unless its sample table reports an invalid
	 * video format.
	 */
	public QTAtomtrak getVideoTrack(int idx)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_VIDEO,idx);
		try{
			QTAtomstbl stbl = track!=null?track.getMdiaAtom().getMinfAtom().getStblAtom():null;
			if (!stbl.isValidVideoFormat())
				track = null;
		}catch(Exception e) {}
		return track;
	}
	
	public QTAtomtrak getAudioTrack(int idx)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO,idx);
		try{
			QTAtomstbl stbl = track!=null?track.getMdiaAtom().getMinfAtom().getStblAtom():null;
			if (!stbl.isValidAudioFormat())
				track = null;
		}catch(Exception e) {}
		return track;
	}
	
	/**
	 * Same check with the data format test, against tracks of either data minf type.
	 */
	public QTAtomtrak getDataTrack(int idx)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA,idx);
		try{
			QTAtomstbl stbl = track!=null?track.getMdiaAtom().getMinfAtom().getStblAtom():null;
			if (!stbl.isValidDataFormat())
				track = null;
		}catch(Exception e) {}
		return track;
	}

	public PlayReadyMediaInfo getPlayReadyInfo() {
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo) {
		this.playReadyInfo = playReadyInfo;
	}
}
