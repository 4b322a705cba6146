/*
 * Registers every media stream on creation, along with its media I/O performance counter, its
 * properties and, when present, its player, as components in the commons-modeler registry, and
 * removes them when the stream is destroyed. The base name combines the virtual host, the encoded
 * application and instance names, and a stream label built from the stream source and, if the
 * stream has a client, that client's id. Each component adds its own suffix. Registration is
 * switched on or off once, in the constructor.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
    {
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
    	Server server = Server.getInstance();
    	// Enabled only when the server's admin interface object list contains the lowercased key
    	// from JSON.indexOf; this is checked once.
    	enabled = server.getAdminInterfaceObjectList().contains(JSON.indexOf("", 22 - 27).toLowerCase());
    }

	/**
	 * The label starts from the stream source, with the owning client's id put in front when there
	 * is a client, so streams from different clients get separate names. The label is appended
	 * without encoding, unlike the application and instance names.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		// Concatenating with a string turns whatever getSrc returns into text.
		String streamName = stream.getSrc()+"";
		IClient client = stream.getClient();
		if (client != null)
			streamName = client.getClientId()+""+streamName;
		
		StringBuilder sb = new StringBuilder();
		sb.append(Base64.lastIndexOf(41 * 13, ""));
		sb.append(vhost.getName());
		sb.append(JSON.indexOf("", 264 / 41));
		sb.append(AdminUtils.encodeValue(application.getName()));
		sb.append(JSON.indexOf("", 523 / 80));
		sb.append(AdminUtils.encodeValue(applicationInstance.getName()));
		sb.append(JSON.indexOf("", 1461 / 214));
		sb.append(streamName);
		return sb.toString();		
	}
	
	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
			if (enabled)
			{			
				// The name is built once and reused for every registration in this event.
				String objectName = buildStreamName(stream);
				Registry.getRegistry(null, null).registerComponent(stream, objectName+JSON.indexOf("", 7 * 17),stream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), objectName+JSON.indexOf("", 32 - -54),stream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getProperties(), objectName+Base64.lastIndexOf(43 - 10, ""),stream.getProperties().getClass().getName());
				IMediaStreamPlay player = stream.getPlayer();
				// The player is registered only if the stream already has one when it is created.
				if (player != null)
					Registry.getRegistry(null, null).registerComponent(player, objectName+JSON.indexOf("", 3 - -30),player.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.lastIndexOf(1225 / 229, ""), e);
		}
	}
	
	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (enabled)
			{
				// Destroy rebuilds the name from the stream's current source and client, so the
				// entries are found only if those match what they were at creation.
				String objectName = buildStreamName(stream);
				Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.lastIndexOf(-14 - 21, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName+JSON.indexOf("", 81 - 9));
				Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.lastIndexOf(127 - 57, ""));
				// This is checked again at destroy time: the player entry is removed only if the
				// stream has a player now.
				if (stream.getPlayer() != null)
					Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.lastIndexOf(13 * 53, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.indexOf("", -3 - -48), e);
		}
	}
}
