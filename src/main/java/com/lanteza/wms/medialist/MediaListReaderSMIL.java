/*
 * Builds the media list from the stream's file with the JDK DOM parser when open is called, and
 * keeps it in mediaList, which isOpen, getMediaList and close read or clear. open walks each
 * switch's child elements and hands each one to readRendition, which copies attributes and nested
 * params onto a rendition. A missing file quietly yields no list; any other failure is logged and
 * also yields none.
 */
package com.lanteza.wms.medialist;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a SMIL file from the storage path into a media list: a segment for each switch, a rendition for each of its
 * video, audio and textstream elements (src, system-bitrate, width, height, clipBegin and clipEnd in seconds,
 * systemLanguage, title, and its params, each also a property).
 */
public class MediaListReaderSMIL implements IMediaListReader
{
	private IMediaStream stream = null;
	private MediaList mediaList = null;

	/**
	 * Keeps only the stream; open reads the file that stream gives, so init must come before open.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String readerName, String basePath, String mediaName, IHTTPStreamerSession httpSession)
	{
		this.stream = stream;
	}

	public void open(String basePath, String mediaName)
	{
		// Cleared first so a failed or missing parse leaves isOpen false rather than keeping an
		// older list.
		mediaList = null;
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream.getStreamFileForRead());

			MediaList list = new MediaList();
			list.setName(mediaName);
			// Finds switch elements at any depth under the root, in document order; each one
			// yields a segment, even an empty one.
			NodeList switches = doc.getDocumentElement().getElementsByTagName("switch");
			for (int i = 0; i < switches.getLength(); i++)
			{
				MediaListSegment segment = new MediaListSegment();
				for (Node node = switches.item(i).getFirstChild(); node != null; node = node.getNextSibling())
				{
					// Skips text and comment nodes between the tags; every element child, whatever
					// its tag, becomes a rendition.
					if (node instanceof Element)
						segment.addRendition(readRendition((Element)node));
				}
				list.addSegment(segment);
			}
			// Set only after every switch is read, so an exception never leaves a partial list.
			mediaList = list;
		}
		catch (FileNotFoundException e)
		{
			// a missing file is no media list
		}
		catch (Exception e)
		{
			// Parse errors and bad numbers from readRendition end up here, for example a
			// non-numeric system-bitrate or width.
			WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error("MediaListReaderSMIL.open: " + mediaName, e);
		}
	}

	private MediaListRendition readRendition(Element element)
	{
		MediaListRendition rendition = new MediaListRendition();
		// audio becomes type 8 and textstream 18; video and any other tag keep the type the
		// rendition is created with.
		if (element.getTagName().equals("audio"))
			rendition.setType(8);
		else if (element.getTagName().equals("textstream"))
			rendition.setType(18);
		rendition.setName(element.getAttribute("src"));
		if (element.hasAttribute("system-bitrate"))
			rendition.setBitrateTotal(Integer.parseInt(element.getAttribute("system-bitrate")));
		// The size is set only when both attributes are present.
		if (element.hasAttribute("width") && element.hasAttribute("height"))
			rendition.setSize(Integer.parseInt(element.getAttribute("width")), Integer.parseInt(element.getAttribute("height")));
		// Seconds become milliseconds, rounded: a clipBegin of 12.3456 gives 12345.6 and so 12346.
		if (element.hasAttribute("clipBegin"))
			rendition.setPlayStart(Math.round(Double.parseDouble(element.getAttribute("clipBegin")) * 1000));
		// clipEnd is converted the same way and stored as the play duration: 30.5 gives 30500.
		if (element.hasAttribute("clipEnd"))
			rendition.setPlayDuration(Math.round(Double.parseDouble(element.getAttribute("clipEnd")) * 1000));
		if (element.hasAttribute("systemLanguage"))
			rendition.setLanguage(element.getAttribute("systemLanguage"));
		if (element.hasAttribute("title"))
			rendition.setTitle(element.getAttribute("title"));

		// Finds param elements at any depth under this element; each is kept as a property, and
		// four names also set typed fields, where both bitrates must parse as integers.
		NodeList params = element.getElementsByTagName("param");
		for (int i = 0; i < params.getLength(); i++)
		{
			Element param = (Element)params.item(i);
			String name = param.getAttribute("name");
			String value = param.getAttribute("value");
			rendition.getProperties(true).setProperty(name, value);
			if (name.equals("videoBitrate"))
				rendition.setBitrateVideo(Integer.parseInt(value));
			else if (name.equals("audioBitrate"))
				rendition.setBitrateAudio(Integer.parseInt(value));
			else if (name.equals("videoCodecId"))
				rendition.setVideoCodecId(value);
			else if (name.equals("audioCodecId"))
				rendition.setAudioCodecId(value);
		}
		return rendition;
	}

	public boolean isOpen()
	{
		return mediaList != null;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	/**
	 * Drops the list; isOpen stays false until the next successful open.
	 */
	public void close()
	{
		mediaList = null;
	}
}
