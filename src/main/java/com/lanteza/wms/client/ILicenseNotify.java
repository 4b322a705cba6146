/*
 * Callbacks from a license counter when it accepts, rejects or disconnects a license holder, with
 * date and time.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long time);
	void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date date, long time);
	void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean accepted, Date date, long time);
}
