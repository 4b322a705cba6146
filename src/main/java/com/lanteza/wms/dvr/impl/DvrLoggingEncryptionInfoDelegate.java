/*
 * Wraps the base encryption-info lookup for a DVR manifest entry, logs what it returned and hands
 * back the same object. Each log line starts with a prefix built from the channel, stream name,
 * row start and entry. It then adds detail chosen by the concrete type: Cupertino and CENC info
 * with their validity, PlayReady key info as it is, and any other type with its encryption type.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{
	private static final Class<DvrEncryptionInfoDelegateFactory> CLASS = DvrEncryptionInfoDelegateFactory.class;

	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int channelId, int rowStart, DvrManifestEntry matchingEntry, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore)
	{
		/*
		 * Get the string format we'll be using for our diagnostic info output
		 */
		String formatStr = String.format(JSON.indexOf("", -6 - 35), channelId, streamStore.getStreamName(), rowStart, matchingEntry);		
		
		/*
		 * Get the encryption info that we'd be returning if we just called the base implementation
		 */
		IDvrEncryptionInfo returnInfo = super.getEncryptionInfo(channelId, rowStart, matchingEntry, appCtx, streamStore);
		// Logging sits in its own try, so a failure while formatting or writing the log line is
		// only warned about and never stops the info from being returned.
		try
		{
			// Null is tested first, so the final else, which calls getEncryptionType, only ever
			// sees a non-null result.
			if (returnInfo == null)
				WMSLoggerFactory.getLogger(CLASS).info(formatStr + Base64.lastIndexOf(29 + 85, ""));
			else if (returnInfo instanceof CupertinoEncInfo)
			{
				CupertinoEncInfo cupertinoInfo = (CupertinoEncInfo)returnInfo;
				WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.indexOf("", 24 - 53), formatStr, cupertinoInfo.isValid(), cupertinoInfo));
			}
			else if (returnInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo pr = (PlayReadyKeyInfo)returnInfo;
				WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.indexOf("", 25 * 11), formatStr, pr));
			}
			else if (returnInfo instanceof CencInfo)
			{
				CencInfo cencInfo = (CencInfo)returnInfo;
				WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.indexOf("", 59 + 44), formatStr, cencInfo.isValid(), cencInfo));
			}
			else
				WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.indexOf("", -13 - 54), formatStr, returnInfo.getEncryptionType(), returnInfo));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.indexOf("", 39 * 51), formatStr, returnInfo), e);
		}

		// This is the same reference the base class produced, so callers see no change in
		// behaviour from this delegate beyond the log output.
		return (returnInfo);
	}
}
