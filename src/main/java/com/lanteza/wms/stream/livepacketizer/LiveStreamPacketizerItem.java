/*
 * Holds one packetizer definition: the name and class are fixed when it is built, while the
 * description, the repeater flag and the repeater's player and receiver class names are set
 * afterwards and are null or false until then.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

/** One live stream packetizer definition of a vhost: its name, the packetizer class, and whether it repeats an origin. */
public class LiveStreamPacketizerItem
{
	private String name = null;
	private String baseClass = null;
	private String description = null;
	private boolean isRepeater = false;
	private String liveRepeaterPlayerClass = null;
	private String liveRepeaterReceiverClass = null;
	/**
	 * Never null: getProperties hands out this same object, so properties put into it through the
	 * getter stay on the item.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * Neither value has a setter, so an item keeps its name and class for its whole life.
	 */
	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isRepeater()
	{
		return isRepeater;
	}

	public void setRepeater(boolean isRepeater)
	{
		this.isRepeater = isRepeater;
	}

	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "LiveStreamPacketizerItem[" + name + ", " + baseClass + ", repeater: " + isRepeater + "]";
	}
}
