/*
 * Holds the fields of one key request answer. isGoodKey needs status code 200 and a non-empty key.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String keyId = null;
	public String laurl = null;
	public String lauurl = null;
	public String location = null;
	public String locationBase = null;

	public boolean isGoodKey()
	{
		return code == 200 && key != null && key.length > 0;
	}
}
