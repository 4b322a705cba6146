/*
 * Holds one reader definition: the name and class are fixed at construction, while the
 * description, file extension and content type can change later; the content type starts at 1.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

/** One media reader definition of a vhost: its name (the stream extension), reader class and file extension. */
public class MediaReaderItem
{
	private String name = null;
	private String baseClass = null;
	private String description = null;
	private String fileExtension = null;
	private int contentType = 1;
	private WMSProperties properties = new WMSProperties();

	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		// The file extension defaults to the name, so a reader named "mp4" gives files ending
		// ".mp4" until setFileExtension changes it.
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

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	/**
	 * Returns the item's own object, not a copy, so edits made through it change this definition.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "MediaReaderItem[" + name + ", " + baseClass + ", ext: " + fileExtension + "]";
	}
}
