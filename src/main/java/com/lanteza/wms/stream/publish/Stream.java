/*
 * Plays a server-side playlist into one published stream. The factories build a Publisher and
 * publish the stream name. The first play or addToPlaylist call starts a worker thread running
 * run(). Playlist edits and navigation calls only change state guarded by lock, and the worker
 * picks up those changes on its next pass. For each item, startItem builds a publishing provider,
 * and the worker calls its play() until it reports no more data. Listeners get item stop and start
 * events. close() or an interrupt ends the loop, which then closes the provider and unpublishes.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Only run() advances items; every other public method just edits state under lock or reads it.
 */
public class Stream implements Runnable {
	/**
	 * When true, startItem writes one info log line per item it starts.
	 */
	private boolean switchLog = true;
	
	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	
	private String streamName = null;
	
	private boolean closed = false;
	private Thread thread = null;
	private boolean running = false;
	/**
	 * Each item stores an index equal to its list position. Every insert or removal renumbers from
	 * the changed position, so run() and the navigation methods can use getIndex() as a list
	 * position.
	 */
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	/**
	 * currentItem is the item the active provider was built for. nextItem is a pending jump set by
	 * play(int), next or previous, and run() takes it on its next pass.
	 */
	private PlaylistItem currentItem = null;
	private PlaylistItem nextItem = null;
	/**
	 * When true, reaching the end of the playlist wraps back to item 0; when false the stream goes
	 * idle.
	 */
	private boolean repeat = true;
	
	/**
	 * Milliseconds the worker sleeps when idle, or after a play() step that still has data;
	 * initPublisher may replace it from stream properties.
	 */
	private int pollingInterval = 75;
	
	/**
	 * Guards the playlist, item pointers, provider, publisher, closed and running; the listener
	 * list is its own monitor.
	 */
	private Object lock = new Object();

	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	/**
	 * True until the first item starts, and set again by a replacing play(), so run() starts item
	 * 0 even when repeat is false.
	 */
	private boolean startPending = true;
	
	private boolean sendOnMetadata = false;
	private boolean timesInMilliseconds = false;
	/**
	 * Handed unchanged to every live provider through setStartOnPreviousBufferTime.
	 */
	private long startLiveOnPreviousBufferTime = 4100L;
	private boolean startLiveOnPreviousKeyFrame = false;
	
	/**
	 * Added to the publisher's highest timecode when an item starts, so each item's timecodes
	 * continue from the previous one plus this gap.
	 */
	private int timeOffsetBetweenItems = 0;
	
	private boolean moveToNextIfLiveStreamMissing = true;
	
	/**
	 * When true and repeat is false, reaching the end sets closed, so the loop exits and
	 * unpublishes.
	 */
	private boolean unpublishOnEnd = false;
	
	private double vodSpeed = 1.0;
	
	/**
	 * Time of the last wrap to item 0, or -1 before any wrap; used to slow down rapid repeated
	 * wraps.
	 */
	private long lastSwitchTime = -1;
	
	
	public static Stream createInstance(IVHost iVHost, String appName, String streamName)
	{
		// Delegates with an application-instance name produced by a constant lookup.
		return createInstance(iVHost, appName, JSON.indexOf("", 19 * 29), streamName);
	}
	
	public static Stream createInstance(IVHost iVHost, String appName, String appInstanceName, String streamName)
	{
		Stream stream = null;
		// Returns null, starting nothing, when no Publisher can be created.
		Publisher publisher = Publisher.createInstance(iVHost, appName, appInstanceName);
		if (publisher != null)
		{
			stream = new Stream();
			stream.initPublisher(publisher, streamName);
		}
		return stream;
	}
	
	/**
	 * Returns the monitor that the worker and all playlist and navigation methods synchronize on;
	 * holding it stalls them all.
	 */
	public Object getLock() {
		return lock;
	}

	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.initPublisher(publisher, streamName);
		}
		return stream;
	}

	private final void initPublisher(Publisher publisher, String streamName)
	{
		// Reads an int stream property from the application instance and keeps the current 75 ms
		// when the property is absent. Publishing begins here, before any item exists.
		pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(Base64.lastIndexOf(641 / 182, ""), pollingInterval);
		this.streamName = streamName;
		this.publisher = publisher;
		this.publisher.publish(this.streamName);
	}
	
	/**
	 * Each pass first decides whether to start an item: a pending jump, or item 0 when nothing is
	 * current. It then runs one provider play() step, and when data ends it advances by index.
	 * Notifications and provider creation happen outside the lock.
	 */
	public void run()
	{
		try 
		{			
			while(true)
			{			
				boolean startItem = true;
				PlaylistItem curItem = null;
				PlaylistItem oldItem = null;
				
				synchronized(lock)
				{
					// A pending jump takes priority over normal progress; the item being left is
					// kept for its stop event.
					if (nextItem != null)
					{
						// A call was made to next() or play() so start the nextItem
						curItem = nextItem;
						oldItem = currentItem;
						currentItem = nextItem;
						nextItem = null;
					}
					else if (currentItem == null)
					{
						if (playlist.size() > 0)
						{
							// After the first item has run with repeat false, a null currentItem
							// means the playlist ended, so the stream stays idle.
							if (startPending || repeat)
							{
								// The current item is null so start the first item in the playlist
								curItem = playlist.get(0);
								oldItem = currentItem;
								currentItem = curItem;
							}
							else
								startItem = false;
						}
						else
							startItem = false;
					}
				}
				
				// Stop is sent outside the lock, so listener callbacks never run while other
				// threads wait on it.
				if (oldItem != null)
					this.notifyStop(oldItem);
				
				if (!closed)
				{
					// Nothing to play yet, wait for the playlist to change
					if (!startItem)
					{
						Thread.sleep(pollingInterval);
						continue;
					}
					if (curItem != null)
						startItem(curItem);
					// Cleared after the first start, so an ended non-repeating playlist does not
					// restart on its own.
					startPending = false;
				}
				
				IPublishingProvider provider = null;
				Publisher publisher = null;
				synchronized(lock)
				{
					// Checked under the lock, so close() takes effect after at most one more pass.
					if (closed)
						break;
					provider = this.provider;
					publisher = this.publisher;
				}
				if (publisher != null && provider != null)
				{
					boolean hasMoreData = provider.play(publisher);
					((MediaStream)publisher.getStream()).processSendDirectMessages();
					if (!hasMoreData)
					{
						PlaylistItem curItem2 = null;				
						PlaylistItem oldItem2 = null;
						synchronized(lock)
						{
							// Detect end of playlist item
							
							if (currentItem != null)
							{
								long sleepTime = 0;
								long now = System.currentTimeMillis();
								
								// Advancing uses the stored index: with three items and current
								// index 2, nextIndex is 3, which is past the end and takes the
								// wrap or stop branch.
								int currentIndex = currentItem.getIndex();
								int nextIndex = currentIndex + 1;
								if (nextIndex >= playlist.size())
								{
									if (playlist.size() > 0 && repeat)
									{
										// With a 75 ms interval, a wrap at 1000 followed by
										// another at 1040 (40 < 75) sleeps 75 ms, so a playlist
										// whose items end at once does not cycle without pause.
										if (lastSwitchTime >= 0 && (now - lastSwitchTime) < pollingInterval)
											sleepTime = pollingInterval;
										lastSwitchTime = now;
										
										// The end of the playlist has been reached and Repeat is true so start the first item
										// in the newly loaded playlist
										curItem2 = playlist.get(0);
										oldItem2 = currentItem;
										currentItem = curItem2;
									}
									else
									{
										// The end of the playlist has been reached and Repeat is false so stop
										oldItem2 = currentItem;
										// With no current item and startPending false, later
										// passes stay idle until play, next or previous gives them
										// work.
										currentItem = null;
										
										if (unpublishOnEnd)
											closed = true;
									}
								}
								else
								{
									// Start the next item in the playlist
									curItem2 = playlist.get(nextIndex);
									oldItem2 = currentItem;
									currentItem = curItem2;
								}
								
								if (sleepTime > 0)
									Thread.sleep(sleepTime);
							}
						}
						// The finished item's stop event comes before the next item's start, both
						// outside the lock.
						if (oldItem2 != null)
							this.notifyStop(oldItem2);
						if (curItem2 != null)
							startItem(curItem2);
					}
					else
					{
						// The provider still has data, so the worker waits one interval before
						// asking it again.
						Thread.sleep(pollingInterval);
					}
				}
				else
				{
					Thread.sleep(pollingInterval);
				}
			}
		}
		catch (InterruptedException e) 
		{ 
			// An interrupt ends the loop the same way close() does.
			closed = true;
		}

		// Fields are detached under the lock so no other method can reach the provider or
		// publisher, then closed outside it. Setting running to false lets closeAndWait return.
		IPublishingProvider provider = null;
		Publisher publisher = null;
		synchronized(lock)
		{
			provider = this.provider;
			publisher = this.publisher;
			playlist.clear();
			this.provider = null;
			this.publisher = null;
			playlist = null;
			running = false;
		}
		
		if (provider != null)
			provider.close();
		
		if (publisher != null)
		{
			publisher.unpublish();
			publisher.close();
		}
	}

	/**
	 * Returns a new list holding the same item objects, so callers can iterate while the worker
	 * changes the real list.
	 */
	public List<PlaylistItem> getPlaylist()
	{
		List<PlaylistItem> list = new ArrayList<PlaylistItem>();
		
		synchronized(lock)
		{
			list.addAll(playlist);
		}
		
		return list;
	}
	
	public PlaylistItem getCurrentItem()
	{
		PlaylistItem item = null;
		synchronized(lock)
		{
			item = currentItem;
		}
		return item;
	}
	
	/**
	 * Appends an item, or with replace clears the playlist first. The worker thread starts on the
	 * first call. Returns false only when closed.
	 */
	public boolean play(String streamName, int start, int length, boolean replace)
	{
		boolean success = false;
		PlaylistItem oldItem = null;
		boolean entryPoint = false;
		
		synchronized(lock)
		{
			if (closed)
				return success;
			
			// The worker then sees currentItem null with startPending true and starts the new item
			// 0 on its next pass.
			if (replace)
			{
				playlist.clear();
				oldItem = currentItem;
				currentItem = null;
				startPending = true;
			}
			int index = playlist.size();
			PlaylistItem playlistItem = new PlaylistItem(streamName, start, length, index);
			playlist.add(playlistItem);			
			
			// The thread is created under the lock, so only one caller gets entryPoint, but it is
			// started outside the lock.
			if (thread == null)
			{
				thread = new Thread(this);
				success = this.running = true;
				entryPoint = true;
			}
			else
			{
				success = true;
			}
		}
		
		if (oldItem != null)
			this.notifyStop(oldItem);

		if (entryPoint)
			thread.start();
		
		return success;
	}
	
	/**
	 * Inserts at idx clamped to 0..size: idx 9 on a 4-item list appends at 4. Items from idx
	 * onward are then renumbered.
	 */
	public boolean addToPlaylist(int idx, String streamName, int start, int length)
	{
		boolean success = false;
		
		int size = 0;
		
		boolean entryPoint = false;
		
		synchronized(lock)
		{
			if (closed)
				return success;
				
			if (idx < 0)
				idx = 0;
			else if (idx > playlist.size())
				idx = playlist.size();
	
			playlist.add(idx, new PlaylistItem(streamName, start, length, idx));
			
			size = playlist.size();
			for(int i=idx;i<size;i++)
			{
				playlist.get(i).setIndex(i);
			}
			
			if (thread == null)
			{
				thread = new Thread(this);
				success = this.running = true;
				entryPoint = true;
			}		
			else
			{
				success = true;
			}
		}

		if (entryPoint)
			thread.start();
		
		return success;
	}
	
	/**
	 * Inserts right after the first item whose name matches, and returns false when none matches.
	 */
	public boolean addToPlaylist(String afterStreamName, String streamName, int start, int length)
	{
		boolean success = false;
		int size = 0;
		
		boolean entryPoint = false;
		
		synchronized(lock)
		{
			int idx = -1;
			
			size = playlist.size();
			for(int i=0;i<size;i++)
			{
				if (playlist.get(i).getName().equals(afterStreamName))
				{
					idx = i;
					break;
				}					
			}
			
			if (idx < 0)
				return success;
			
			idx = idx + 1;
			playlist.add(idx, new PlaylistItem(streamName, start, length, idx));
			success = true;
			
			for(int i=idx;i<playlist.size();i++)
			{
				playlist.get(i).setIndex(i);
			}			
	
			if (thread == null)
			{
				thread = new Thread(this);
				success = this.running = true;
				entryPoint = true;
			}	
		}

		if (entryPoint)
			thread.start();
		
		return success;
	}
	
	/**
	 * Will not remove the current or pending item; it logs a warning instead. An index at or past
	 * the end also only logs. Later items are renumbered.
	 */
	public boolean removeFromPlaylist(int index)
	{
		boolean success = false;
		synchronized(lock)
		{
			// -1 stands for no item and never equals a valid index.
			int currentItemIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextItemIndex = nextItem == null ? -1 : nextItem.getIndex();
			
			if (index < playlist.size())
			{
				PlaylistItem playlistItem = playlist.get(index);
				if (index == currentItemIndex || index == nextItemIndex)
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(JSON.indexOf("", -16 - -37) + index + Base64.lastIndexOf(88 + 87, "") + playlistItem.getName());
				}
				else
				{
					playlist.remove(index);
					success = true;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(JSON.indexOf("", 2 + 27) + index + Base64.lastIndexOf(7 * 59, "") + playlist.size());
			}
			if (success)
			{
				for(int i=index;i<playlist.size();i++)
				{
					playlist.get(i).setIndex(i);
				}
			}
		}
		return success;
	}
	
	/**
	 * Removes every item with this name except a current or pending one, which is logged and kept.
	 * The whole list is renumbered because matches may be anywhere.
	 */
	public boolean removeFromPlaylist(String name)
	{
		boolean success = false;
		synchronized(lock)
		{
			int currentItemIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextItemIndex = nextItem == null ? -1 : nextItem.getIndex();
			List<PlaylistItem> removeList = new ArrayList<PlaylistItem>();
			
			for(PlaylistItem item : playlist)
			{
				if (item.getName().equals(name))
				{
					int index = item.getIndex();
					if (index == currentItemIndex || index == nextItemIndex)
					{
						WMSLoggerFactory.getLogger(Stream.class).warn(Base64.lastIndexOf(100 + 61, "") + index + JSON.indexOf("", 13 * 43) + item.getName());
					}
					else
					{
						removeList.add(item);
						success = true;
					}
				}
			}
			
			if (success)
			{
				playlist.removeAll(removeList);

				for(int i=0;i<playlist.size();i++)
				{
					playlist.get(i).setIndex(i);
				}
			}
			else
			{
				// Reached when nothing was removed, whether no item matched or every match was
				// protected.
				WMSLoggerFactory.getLogger(Stream.class).warn(JSON.indexOf("", 13 + 54) + name);
			}
		}
		return success;
	}
	
	/**
	 * Loads a playlist from an XML file: the first entry replaces the playlist and later ones are
	 * appended. Returns false when there are no entries, a play fails or any exception occurs;
	 * entries already queued stay.
	 */
	public boolean play(String fileName)
	{		
		try
		{
            File inXMLFile = new File(fileName);
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// External entities and external DTD loading are turned off, so parsing reads only the
			// given file.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document document = docBuilder.parse(inXMLFile);
			document.getDocumentElement().normalize();
			
			// An empty attribute, or a value matching neither accepted word, leaves repeat
			// unchanged.
			String sRepeat = document.getDocumentElement().getAttribute(JSON.indexOf("", -41 - 15));
			if (sRepeat.length() > 0)
			{
				synchronized(lock)
				{
					if (sRepeat.equalsIgnoreCase(Base64.lastIndexOf(297 / 50, "")))
						repeat = true;
					else if (sRepeat.equalsIgnoreCase(Base64.lastIndexOf(32 + 18, "")))
						repeat = false;
				}
			}
			
			NodeList nodes = document.getElementsByTagName(Base64.lastIndexOf(53 * 41, ""));
			if (nodes.getLength()==0)
				return false;
			
	        for(int i=0;i<nodes.getLength();i++)
	        {
	            Node node = nodes.item(i);
	            if (node.getNodeType() == Node.ELEMENT_NODE)
	            {
	            	Element elem = (Element)node;
	            	String streamName = elem.getAttribute(JSON.indexOf("", -35 + 61));
	            	String sStart= elem.getAttribute(JSON.indexOf("", 9 * 25));
	            	String sLength= elem.getAttribute(JSON.indexOf("", -62 - -1));

	            	// A missing start means 0 (play from the beginning) and a missing length means
	            	// -1, so no duration is set.
	            	int start = 0;
	            	int length = -1;
	            	
					if (sStart.length() > 0)
						start = Integer.parseInt(sStart);
					if (sLength.length() > 0)
						length = Integer.parseInt(sLength);
	            	
					// i==0 replaces the existing playlist, so the file's list starts fresh.
					if (!play(streamName, start, length, i==0))
						return false;
	            }
	        }
		}
		catch(Exception e)
		{
			return false;
		}
        
		return true;
	}
	
	/**
	 * Only sets the flag; the worker exits at its next check and does the cleanup.
	 */
	public void close()
	{
		synchronized(lock)
		{
			closed = true;
		}
	}
	
	/**
	 * Closes, then polls running every millisecond for up to 3000 ms. Returns at once if the
	 * worker was never started.
	 */
	public void closeAndWait()
	{
		boolean running = false;
		synchronized(lock)
		{
			closed = true;
			running = this.running;
		}
		
		final int MAX_WAIT_TIME = 3000;
		long waitStartTime = System.currentTimeMillis();
		
		boolean stillRunning = running;
		while(stillRunning)
		{
			long waitTime = System.currentTimeMillis() - waitStartTime;
			if (waitTime > MAX_WAIT_TIME)
				break;
			synchronized(lock)
			{
				stillRunning = this.running;
			}
			try
			{
				Thread.sleep(1);
			}
			catch (Exception e) 
			{ }
		}
	}
	
	public String getName()
	{
		String name = null;
		synchronized(lock)
		{
			name = this.streamName;
		}
		return name;
	}
	
	
	public boolean getRepeat()
	{
		boolean repeat = false;
		synchronized(lock)
		{
			repeat = this.repeat;
		}
		return repeat;
	}

	
	public void setRepeat(boolean repeat)
	{
		synchronized(lock)
		{
			this.repeat = repeat;
		}
	}

	/**
	 * Schedules a jump with the index taken modulo the size: 7 on a 5-item list plays item 2. A
	 * negative remainder is ignored.
	 */
	public void play(int index)
	{
		synchronized(lock)
		{
			if (closed)
				return;
			index = index % playlist.size();
			if (index < 0 || index >= playlist.size())
				return;
			nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Schedules a jump skipCnt items ahead with wrap: current 3 of 5 with skipCnt 4 gives (3+4)%5
	 * = 2. With no current item it targets item 0.
	 */
	public void next(int skipCnt)
	{
		synchronized(lock)
		{
			int index = 0;
			
			if (closed)
				return;
			
			if (currentItem != null)
			{
				index = currentItem.getIndex();
				index = (index + skipCnt) % playlist.size();
			}				
			if (index < 0 || index >= playlist.size())
				return;
			nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Wraps past the last item to item 0; with no current item it targets item 0.
	 */
	public void next()
	{
		synchronized(lock)
		{
			int index = 0;
			
			if (closed)
				return;
			
			if (currentItem != null)
			{
				index = currentItem.getIndex();
				index = (index + 1) % playlist.size();
			}				
			if (index < 0 || index >= playlist.size())
				return;
			nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Steps back one; from item 0, or with no current item, it targets the last item. An empty
	 * playlist gives -1, and nothing is scheduled.
	 */
	public void previous()
	{
		synchronized(lock)
		{
			int index = 0;
			
			if (closed)
				return;
			
			if (currentItem != null)
			{
				index = currentItem.getIndex();
				index = index - 1;
				if (index < 0)
					index = playlist.size() - 1;
			}
			else
			{
				index = playlist.size() - 1;
			}
			
			if (index < 0 || index >= playlist.size())
				return;
			
			nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Any step below 0 goes to the last item rather than wrapping by the remainder: current 1 of 5
	 * with skipCnt 3 targets item 4.
	 */
	public void previous(int skipCnt)
	{
		synchronized(lock)
		{
			int index = 0;
			
			if (closed)
				return;
			
			if (currentItem != null)
			{
				index = currentItem.getIndex();
				index = index - skipCnt;
				if (index < 0)
					index = playlist.size() - 1;
			}
			else
			{
				index = playlist.size() - 1;
			}
			
			if (index < 0 || index >= playlist.size())
				return;
			
			nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Builds the provider for one item outside the lock, swaps it in under the lock, then closes
	 * the old one and fires start. Without a publisher the new provider is null, and the worker
	 * just polls.
	 */
	private final void startItem(PlaylistItem item)
	{
		long realTimeStartTime = System.currentTimeMillis();
		
		IPublishingProvider newProvider = null;
		Publisher publisher = null;
		
		synchronized(lock)
		{
			publisher = this.publisher;
		}
		
		if (publisher != null && item != null)
		{
			String streamPath = publisher.getAppInstance().getContextStr()+ "" + this.streamName;
			String psItemName = item.getName();
			int psItemStart = item.getStart();
			int psItemLength = item.getLength();
			int psItemIndex = item.getIndex();
			
			// Continue the timecode from the last timecode of the stream plus the time offset
			long maxTimecode = publisher.getMaxTimecode();
			if (maxTimecode > 0)
				maxTimecode = maxTimecode + timeOffsetBetweenItems ;
			
			// Start selects the mode: -2 or less is live, -1 plays the whole file, and 0 or more
			// plays a file from that start.
			if (psItemStart <= -2)
			{ // Live Stream
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.indexOf("", -18 - -5) + streamPath + Base64.lastIndexOf(13 * 41, "") + psItemIndex + JSON.indexOf("", 15 - -20) + psItemName + JSON.indexOf("", -33 - 63) + psItemStart + Base64.lastIndexOf(89 + 71, "") + psItemLength);
				PublishingProviderLive providerLive = new PublishingProviderLive(publisher, maxTimecode, item.getName());
				providerLive.setStartOnPreviousBufferTime(startLiveOnPreviousBufferTime);
				providerLive.setStartOnPreviousKeyFrame(startLiveOnPreviousKeyFrame);
				providerLive.setStopIfStreamMissing(moveToNextIfLiveStreamMissing);
				providerLive.setSendOnMetadata(sendOnMetadata);
				providerLive.setRealTimeStartTime(realTimeStartTime);
				newProvider = providerLive;
				// Times are seconds unless timesInMilliseconds is set: a length of 60 gives a
				// duration of 60000.
				if (psItemLength > 0)
					providerLive.setDuration(psItemLength * (this.timesInMilliseconds?1:1000));
			}
			else if (psItemStart == -1)
			{ // All of Video File
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.lastIndexOf(27 * 15, "") + streamPath + Base64.lastIndexOf(15 + 81, "") + psItemIndex + JSON.indexOf("", 32 + 33) + psItemName + Base64.lastIndexOf(59 * 21, "") + psItemStart + JSON.indexOf("", 9 * 13) + psItemLength);
				PublishingProviderMediaReader mediaReaderProvider = new PublishingProviderMediaReader(publisher, maxTimecode, item.getName());
				mediaReaderProvider.setSpeed(vodSpeed);
				mediaReaderProvider.setSendOnMetadata(sendOnMetadata);
				mediaReaderProvider.setRealTimeStartTime(realTimeStartTime);
				newProvider = mediaReaderProvider;
				if (psItemLength > 0)
					mediaReaderProvider.setDuration(psItemLength * (this.timesInMilliseconds?1:1000));
			}
			else
			{ // VOD Stream
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.indexOf("", 42 - 6) + streamPath + Base64.lastIndexOf(73 + 101, "") + psItemIndex + Base64.lastIndexOf(80 - 48, "") + psItemName + Base64.lastIndexOf(1481 / 231, "") + psItemStart + Base64.lastIndexOf(451 / 77, "") + psItemLength);
				PublishingProviderMediaReader mediaReaderProvider = new PublishingProviderMediaReader(publisher, maxTimecode, item.getName());
				mediaReaderProvider.setSpeed(vodSpeed);
				mediaReaderProvider.setSendOnMetadata(sendOnMetadata);
				mediaReaderProvider.setRealTimeStartTime(realTimeStartTime);
				newProvider = mediaReaderProvider;
				// A start of 30 seeks to 30000; a start of 0 plays from the beginning without a
				// seek.
				if (psItemStart > 0)
					mediaReaderProvider.seek(psItemStart * (this.timesInMilliseconds?1:1000));
				if (psItemLength > 0)
					mediaReaderProvider.setDuration(psItemLength * (this.timesInMilliseconds?1:1000));
			}
		}
		
		IPublishingProvider oldProvider = null;
		
		synchronized(lock)
		{
			oldProvider = this.provider;
			this.provider = newProvider;
		}
		
		// The old provider is closed outside the lock, after the new one has been swapped in.
		if (oldProvider != null)
			oldProvider.close();
		
		notifyStart(item);
	}
	
	public int getPollingInterval()
	{
		return pollingInterval;
	}
	
	/**
	 * The worker reads this on each pass without the lock.
	 */
	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}
	
	public Publisher getPublisher()
	{
		Publisher publisher = null;
		synchronized(lock)
		{
			publisher = this.publisher;
		}
		return publisher;
	}
	
	public void addListener(IStreamActionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
		
	public void removeListener(IStreamActionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
			
	/**
	 * Calls each listener on a copy taken under the listener monitor, so a callback may add or
	 * remove listeners without disturbing the loop.
	 */
	private final void notifyStart(PlaylistItem item)
	{
		List<IStreamActionNotify> listenersCopy = new ArrayList<IStreamActionNotify>();
		synchronized(listeners)
		{
			listenersCopy.addAll(listeners);
		}
		Iterator<IStreamActionNotify> it = listenersCopy.iterator();
		while(it.hasNext())
			it.next().onPlaylistItemStart(this, item);
	}
	
	/**
	 * Same copy-then-call pattern as notifyStart, for stop events.
	 */
	private final void notifyStop(PlaylistItem item)
	{
		List<IStreamActionNotify> listenersCopy = new ArrayList<IStreamActionNotify>();
		synchronized(listeners)
		{
			listenersCopy.addAll(listeners);
		}
		Iterator<IStreamActionNotify> it = listenersCopy.iterator();
		while(it.hasNext())
			it.next().onPlaylistItemStop(this, item);
	}
	
	public boolean isSwitchLog()
	{
		return switchLog;
	}
	
	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}
	
	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}
	
	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isTimesInMilliseconds() {
		return timesInMilliseconds;
	}

	/**
	 * Changes the unit of item start and length only for items started after this call.
	 */
	public void setTimesInMilliseconds(boolean timesInMilliseconds) {
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return startLiveOnPreviousKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean startLiveOnPreviousKeyFrame)
	{
		this.startLiveOnPreviousKeyFrame = startLiveOnPreviousKeyFrame;
	}

	public long getStartLiveOnPreviousBufferTime() {
		return startLiveOnPreviousBufferTime;
	}

	public void setStartLiveOnPreviousBufferTime(long startLiveOnPreviousBufferTime) {
		this.startLiveOnPreviousBufferTime = startLiveOnPreviousBufferTime;
	}

	public int getTimeOffsetBetweenItems() {
		return timeOffsetBetweenItems;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems) {
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public boolean isMoveToNextIfLiveStreamMissing() {
		return moveToNextIfLiveStreamMissing;
	}

	/**
	 * Handed to each new live provider as setStopIfStreamMissing.
	 */
	public void setMoveToNextIfLiveStreamMissing(
			boolean moveToNextIfLiveStreamMissing) {
		this.moveToNextIfLiveStreamMissing = moveToNextIfLiveStreamMissing;
	}

	public boolean isUnpublishOnEnd() {
		return unpublishOnEnd;
	}

	/**
	 * Checked only when a non-repeating playlist reaches its end.
	 */
	public void setUnpublishOnEnd(boolean unpublishOnEnd) {
		this.unpublishOnEnd = unpublishOnEnd;
	}

	public double getVODSpeed()
	{
		return vodSpeed;
	}

	/**
	 * Applied only to file providers that startItem creates afterwards; the live branch does not
	 * use it.
	 */
	public void setVODSpeed(double vodSpeed)
	{
		this.vodSpeed = vodSpeed;
	}
}
