/*
 * Decides, given a key, whether a license counter accepts a license holder.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key);
}
