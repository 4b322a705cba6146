/*
 * Exposes each media caster, its stream item and its current source stream as components in the
 * commons-modeler registry for the caster's lifetime. Names are built from the virtual host, the
 * encoded application and instance names and the encoded caster id, plus a per-component suffix.
 * The casterStreams map remembers which source stream is registered for each caster, so replacing
 * the source or destroying the caster unregisters the old stream entry only when one exists.
 * Player events are ignored, and the whole class is switched on or off once in the constructor.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	/**
	 * Maps each caster to the source stream currently registered for it. It uses raw types, so
	 * values are cast back to IMediaStream when removed. An entry is added only after a successful
	 * registration in onSetSourceStream.
	 */
	private Map casterStreams = new HashMap();
	
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
    	Server server = Server.getInstance();
    	// Enabled only when the server's admin interface object list contains the lowercased key
    	// from Base64.lastIndexOf; this is decided once, at construction.
    	enabled = server.getAdminInterfaceObjectList().contains(Base64.lastIndexOf(13 * 59, "").toLowerCase());
	}
	
	/**
	 * Unlike the client and module names, the last part here, the caster id, is also passed
	 * through AdminUtils.encodeValue.
	 */
	private final String buildCasterName(IMediaCaster caster)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(JSON.indexOf("", 9 + 116));
		sb.append(vhost.getName());
		sb.append(JSON.indexOf("", 56 + 14));
		sb.append(AdminUtils.encodeValue(application.getName()));
		sb.append(JSON.indexOf("", 48 + 117));
		sb.append(AdminUtils.encodeValue(applicationInstance.getName()));
		sb.append(JSON.indexOf("", 43 * 49));
		sb.append(AdminUtils.encodeValue(caster.getMediaCasterId()));
		return sb.toString();		
	}	
	
	@Override
	public void onMediaCasterCreate(IMediaCaster caster)
	{
		try
		{
			if (enabled)
			{
				// Registers the caster and then its stream item; if the second call throws, the
				// caster itself stays registered.
				Registry.getRegistry(null, null).registerComponent(caster, buildCasterName(caster)+JSON.indexOf("", 52 - -58),caster.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(caster.getMediaCasterStreamItem(), buildCasterName(caster)+JSON.indexOf("", -44 - 5),caster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.lastIndexOf(49 - 21, ""), e);
		}
	}

	@Override
	public void onMediaCasterDestroy(IMediaCaster caster)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildCasterName(caster)+JSON.indexOf("", -19 - 62));
				Registry.getRegistry(null, null).unregisterComponent(buildCasterName(caster)+Base64.lastIndexOf(300 / 79, ""));
				// Removing the map entry here keeps a destroyed caster from staying in the map,
				// and the stream entry is unregistered only if a stream was recorded.
				IMediaStream stream = (IMediaStream)casterStreams.remove(caster);
				if (stream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildCasterName(caster)+Base64.lastIndexOf(841 / 235, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.indexOf("", 21 - 5), e);
		}
	}

	@Override
	public void onSetSourceStream(IMediaCaster caster, IMediaStream stream)
	{
		try
		{
			// A null caster is skipped because both the registry name and the map key depend on
			// it.
			if (enabled && caster != null)
			{
				// Any previous source is unregistered first, so each caster has at most one stream
				// entry. With a null new stream, this step simply clears the old one.
				IMediaStream existingStream = (IMediaStream)casterStreams.remove(caster);
				if (existingStream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildCasterName(caster)+Base64.lastIndexOf(644 / 166, ""));				
				if (stream != null)
				{
					Registry.getRegistry(null, null).registerComponent(stream, buildCasterName(caster)+JSON.indexOf("", 7 - -51),stream.getClass().getName());
					// The stream is recorded only after its registration succeeded, so destroy
					// never tries to unregister a stream that was never registered.
					casterStreams.put(caster, stream);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.lastIndexOf(125 - 124, ""), e);
		}
	}

	
	@Override
	public void onRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player){}

	@Override
	public void onUnRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player){}

}
