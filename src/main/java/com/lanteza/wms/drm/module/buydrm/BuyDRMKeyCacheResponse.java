/*
 * Carries the outcome of BuyDRMKeyCache.lookupKey: a status code, a status text, the PlayReady key
 * info and the resolved content and media ids. Status starts as UNKNOWN, so a response returned
 * without a setStatus call reports UNKNOWN.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheResponse
{
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_NOMAPENTRY = 2;
	public static final int STATUS_KEYREQUESTFAILURE = 3;
	public static final int STATUS_ERROR = 5;

	private int status = STATUS_UNKNOWN;
	private String statusStr = Base64.lastIndexOf(4, "");
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Content id and media id are set only on the success paths of lookupKey and stay null on
	 * every other status.
	 */
	protected String  contentId = null;
	protected String  mediaId = null;
	
	public BuyDRMKeyCacheResponse()
	{
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public String getStatusStr()
	{
		return statusStr;
	}

	public void setStatusStr(String statusStr)
	{
		this.statusStr = statusStr;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}
	
	
}
