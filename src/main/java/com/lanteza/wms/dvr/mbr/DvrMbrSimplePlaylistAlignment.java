/*
 * Configures a simple multi-bitrate alignment over a list of bitrate stores and rebuilds it on
 * demand. The constructor merges the application's DVR properties, then reads the gap sizes, the
 * debug flags and the time scale. recalculateAlignment hands the work to a fresh
 * DvrMbrSimpleAlignmentResolver.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements 
	IDvrRecordingListener, IDvrMbrPlaylistAlignment
{

	/**
	 * Instantiates a new DVR MBR Simple Playlist Alignment.
	 *
	 * @param bitrates the bitrates
	 * @param stores the stores
	 */
	public DvrMbrSimplePlaylistAlignment(List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		super(bitrates, stores);
		
		IApplicationInstance appInstance = null;
		for(IDvrStreamStore store : stores)
		{
			if(appInstance == null)
				appInstance = store.getAppInstance();
			
			// Any store without video switches alignment to type 8, the value DvrMbrUtils uses for
			// audio entries.
			if(!store.hasVideo())
				this.alignmentType = 8;
		}
		
		if(appInstance != null)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();
				properties.putAll(dvrProps);
		}	
		
	
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.lastIndexOf(57 * 63, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(JSON.indexOf("", 39 * 37), minimumUtcTimeGapSize);
		// This reads the resolution debug flag using doDebug's value from before the next line
		// updates it.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.indexOf("", 1 - -49), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.lastIndexOf(596 / 111, ""), doDebug);
		
		boolean useUtcTime = properties.getPropertyBoolean(Base64.lastIndexOf(1238 / 202, ""), false);
		// A true property forces UTC; otherwise packet time is used, unless some store's packet
		// times do not increase.
		if(useUtcTime)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores); 
		
	}
	

	@Override
	public void recalculateAlignment(boolean create)
	{
		// A new resolver is built on each call, so its debug flags are reread from the current
		// properties.
		IDvrMbrAlignmentResolver r = new DvrMbrSimpleAlignmentResolver(this);
		if(create)
			r.createAlignment();
		else
			r.updateAlignment();
	}
}
