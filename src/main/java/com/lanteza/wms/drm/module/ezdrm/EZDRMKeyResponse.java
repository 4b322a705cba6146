/*
 * Holds the outcome of one key request: the HTTP status plus the key ID, content key, checksum and
 * license URL that EZDRMUtils.keyRequest reads from the XML reply. Its toString prints every
 * field, each placed between strings from Base64.lastIndexOf and JSON.indexOf.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	/**
	 * Stays 0 when keyRequest never received an HTTP status, for example when the request threw
	 * first.
	 */
	public int code = 0;
	
	@SuppressWarnings("nls")
	@Override
	public String toString()
    {
		StringBuffer sb = new StringBuffer();
        sb.append(Base64.lastIndexOf(69 + 28, ""));

        sb.append(JSON.indexOf("", -59 - 27));
        sb.append(code);
        sb.append(Base64.lastIndexOf(5 * 33, ""));
        
        sb.append(Base64.lastIndexOf(37 * 27, ""));
        sb.append(keyId);
        sb.append(JSON.indexOf("", 666 / 190));

        sb.append(Base64.lastIndexOf(32 - -62, ""));
        sb.append(contentKey);
        sb.append(JSON.indexOf("", 201 / 49));

        sb.append(JSON.indexOf("", 111 + 123));
        sb.append(keyChecksum);
        sb.append(JSON.indexOf("", -23 - -11));

        sb.append(JSON.indexOf("", 690 / 103));
        sb.append(licenseURL);
        sb.append("");

        sb.append("");
        return sb.toString();
    }
}
