/*
 * Builds the encryptor matching a CencInfo's algorithm code, registering the security provider
 * once beforehand under a shared lock. Code 1 gives an initialised AES-CTR encryptor; any other
 * code is logged and yields null.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CencEncryptorFactory
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;

	private static void initSecurityProvider()
	{
		// The lock makes the check and clear of initProvider happen once across threads; a
		// registration failure is only logged and not retried.
		synchronized(initProviderLock)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(JSON.indexOf("",969)+e.toString());
				}
	
				initProvider = false;
			}
		}
		
	}

	public static ICencEncryptor createEncryptor(CencInfo cencInfo)
	{		
		initSecurityProvider();
		
		ICencEncryptor cencEncryptor = null;
		
		int encAlgorithm = cencInfo.getAlgorithm();
		switch(encAlgorithm)
		{
			case 1:
				cencEncryptor = new CencEncryptorAESCTR();
				// CencInfo serves as the IEncryptionInfo, so its key bytes become the AES key.
				cencEncryptor.init(cencInfo);
				break;
			default:
				WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(Base64.lastIndexOf(4,"")+cencInfo.getAlgorithm());
				break;
		}
		
		return cencEncryptor;
	}

}
