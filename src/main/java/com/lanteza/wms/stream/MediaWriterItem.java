/*
 * Holds one writer definition: the name and class are fixed at construction, while the description
 * and file extension can change later. The file extension defaults to the name, so a writer named
 * "flv" gives files ending ".flv" until setFileExtension changes it. getProperties hands out the
 * item's own object, not a copy.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

/** One media writer definition of a vhost: its name (the stream extension), writer class and file extension. */
public class MediaWriterItem
{
	private String name = null;
	private String baseClass = null;
	private String description = null;
	private String fileExtension = null;
	private WMSProperties properties = new WMSProperties();

	public MediaWriterItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.fileExtension = name;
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

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "MediaWriterItem[" + name + ", " + baseClass + ", ext: " + fileExtension + "]";
	}
}
