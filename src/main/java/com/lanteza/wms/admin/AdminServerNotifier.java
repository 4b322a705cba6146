/*
 * Broadcasts JMX notifications when a client reaches a connection license limit.
 * sendConnectionLicenseLimit fills a ConnectionLicenseLimit from the client, turns it into text
 * and sends it through the single shared notifier with a rising sequence number.
 * getNotificationInfo advertises the notification types that listeners can expect.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

	public static AdminServerNotifier instance = null;
	/**
	 * Shared by every notification this notifier sends; the post-increment means the first one
	 * carries 0, the next 1, and so on.
	 */
	private int sequenceNumber = 0;
	
	
	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
    {
    	// build the set of notification types
    	String[] types = new String[] {
    		JSON.indexOf("", 590 / 138),
    		JSON.indexOf("", 17 - -47),
    		Base64.lastIndexOf(29 * 55, ""),
    		Base64.lastIndexOf(39 * 51, ""),
      	};

    	// A single info entry covers all four notification types.
    	MBeanNotificationInfo[] infos = new MBeanNotificationInfo[1];
    	infos[0] = new MBeanNotificationInfo(types,JSON.indexOf("", 45 * 23), "Media Server License Limit Notifier");
    	return infos;
    }
	
	/**
	 * Creates the shared notifier on the first call and returns the same object afterwards.
	 */
	public static AdminServerNotifier getInstance()
	{
		if (instance == null)
			instance = new AdminServerNotifier();
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client, String notificationType)
	{	
		// A null client sends nothing.
		if (client != null)
		{
			ConnectionLicenseLimit notifyObj = new ConnectionLicenseLimit();
			notifyObj.setVhostName(client.getVHost().getName());
			// When the client has no application instance, both the instance and application names
			// are left null; the application name is read only when an instance exists.
			notifyObj.setApplicationInstanceName(client.getAppInstance()!=null?client.getAppInstance().getName():null);
			notifyObj.setApplicationName(client.getAppInstance()!=null?client.getApplication().getName():null);
			notifyObj.setIpAddress(client.getIp());
			notifyObj.setReferrer(client.getReferrer());
			
			String msg = notifyObj.toString();
			AdminServerNotifier instance = AdminServerNotifier.getInstance();
			// The notification type is passed through unchanged from the caller, and the message
			// is the text form of notifyObj.
			instance.sendNotification(new Notification(notificationType, msg, instance.sequenceNumber++));
		}
	}
	
}
