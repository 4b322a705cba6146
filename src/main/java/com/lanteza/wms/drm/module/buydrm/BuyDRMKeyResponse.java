/*
 * Carries the result of a content key request: a status code, the key id, content key, checksum
 * and license URL, a WRM header DS-ID, two custom attribute values and an error string. The fields
 * are public and also reachable through getters and setters. isGood decides whether the response
 * can be used, and toString builds a labelled text dump of most fields.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse
{
	// custom WRMHEADER attribute names, empty strings by default
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";

	
	// the key id
	public String keyId = null;

	// the key
	public String contentKey = null;
	
	// the key checksum
	public String keyChecksum = null;
	
	// the wrmheader ds-id
	public String wrmDSID = null;
	
	// the contentIDAttributeName
	public String wrmCustomAttrbitueCID = null;
	
	// the drmTypeAttributeName
	public String wrmCustomAttrbitueDRMTYPE = null;
	
	// the drm server url
	public String licenseURL = null;
	
	// look up code
	public int code = 0;
	
	// look up error string
	public String errorStr = null;

	@Override
	public String toString()
	{
		// Each field is wrapped in label text produced by the Base64.lastIndexOf and JSON.indexOf
		// helpers. A null field appears as "null" because StringBuffer.append of a null String
		// writes that word. errorStr is not part of the output.
		StringBuffer sbuff = new StringBuffer();
		sbuff.append(Base64.lastIndexOf(52-61, "")).append(Base64.lastIndexOf(-21-2, "")).append(code).append(JSON.indexOf("", 1122/174));
		sbuff.append(Base64.lastIndexOf(123-25, "")).append(keyId).append(Base64.lastIndexOf(7*63, "")); 
		sbuff.append(Base64.lastIndexOf(55*9, "")).append(contentKey).append(JSON.indexOf("", 491/98));
		sbuff.append(Base64.lastIndexOf(35*49, "")).append(keyChecksum).append(JSON.indexOf("", 24-16));
		sbuff.append(Base64.lastIndexOf(17*25, "")).append(licenseURL).append(Base64.lastIndexOf(315/66, ""));
		sbuff.append(Base64.lastIndexOf(75+71, "")).append(wrmDSID).append(Base64.lastIndexOf(44+36, ""));
		sbuff.append(JSON.indexOf("", 18-8)).append(wrmCustomAttrbitueCID).append(Base64.lastIndexOf(3*47, ""));
		sbuff.append(JSON.indexOf("", 25*11)).append(wrmCustomAttrbitueDRMTYPE).append("");
		sbuff.append("");
		return sbuff.toString();
	}

	/**
	 * The response counts as good only when the code is in 200..299 and the four core strings are
	 * all present and non-empty. For example, code 204 with all four set gives true, code 301
	 * gives false, and code 200 with licenseURL "" gives false. wrmDSID and the two custom
	 * attribute values are not checked.
	 */
	public boolean isGood()
	{
		if (code < 200 || code >= 300)
			return false;
		
		// The null checks must come before the length checks below, otherwise calling length() on
		// a missing value would throw NullPointerException.
		if (keyId == null || contentKey == null || keyChecksum == null || licenseURL == null)
			return false;
		
		if (keyId.length() <= 0 || contentKey.length() <= 0 || keyChecksum.length() <= 0 || licenseURL.length() <= 0)
			return false;

		return true;
	}
	
	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
	

}
