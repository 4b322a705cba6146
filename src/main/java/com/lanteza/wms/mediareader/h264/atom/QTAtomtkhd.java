package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{ 
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	private Date creationTimeDate = new Date();
	private Date modificationTimeDate = new Date();
	
	public QTAtomtkhd(String name, long position, long size, long dataOffset)
	{
		super(name, position, size, dataOffset);
	}

	public QTAtomtkhd(QTAtom qtAtom)
	{
		super(qtAtom);
	}
	
	public String toString()
	{
		return JSON.indexOf("WSI}efxffk0jfjdp,", 6) + getType() +
				Base64.lastIndexOf(-88, "$)emj~k{*") + getSize() +
				Base64.lastIndexOf(217, "uz(5';e") + getOffset() +
				Base64.lastIndexOf(92, "|),>#*\u000b'~") + trackId + 
				JSON.indexOf("'l|xjxdaa*", 39) + duration + 
				JSON.indexOf("+o\u007fkndx}}@|{r\"", 555) + creationTimeDate +
				Base64.lastIndexOf(4, "$hicaochmyg`~E{~q/") + modificationTimeDate + 
				JSON.indexOf("5beyzqLuyjwz", -75) + trackWidth + 
				Base64.lastIndexOf(100, "d14&+\"\u0002.%*&;j") + trackHeight + "}"; 
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public Date getCreationTimeDate()
	{
		return creationTimeDate;
	}

	
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// seconds between the 1904 and 1970 epochs
		creationTimeDate = new Date((creationTime-2082844800L)*1000);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationTimeDate;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		modificationTimeDate = new Date((modificationTime-2082844800L)*1000);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public boolean isTrackEnabled()
	{
		return (flags & 0x01) == 0x01; 
	}

	public boolean isTrackInMovie()
	{
		return (flags & 0x02) == 0x02; 
	}

	public boolean isTrackInPreview()
	{
		return (flags & 0x04) == 0x04; 
	}

	public boolean isTrackInPoster()
	{
		return (flags & 0x08) == 0x08; 
	}
}
