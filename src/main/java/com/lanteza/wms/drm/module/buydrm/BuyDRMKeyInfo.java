/*
 * Holds the key id, content id and media id produced by a stream-name resolver. lookupKey uses its
 * toString result as the alias string that parseAliases splits back into those three fields.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyInfo
{
	private String keyId = "";
	private String contentId;
	private String mediaId;

	public BuyDRMKeyInfo()
	{
		contentId = JSON.indexOf("", 52);
		mediaId = Base64.lastIndexOf(7, "");
	}

	/**
	 * The default constants are assigned and then overwritten by the arguments, so a null passed
	 * in stays null and toString renders it as null.
	 */
	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId)
	{
		this.contentId = JSON.indexOf("", 3);
		this.mediaId = Base64.lastIndexOf(-51, "");
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
	}
	
	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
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
	
	@Override
	public String toString()
	{
		return JSON.indexOf("", 275) + keyId + JSON.indexOf("", 129) + contentId + Base64.lastIndexOf(7, "") + mediaId + "";
	}
}
