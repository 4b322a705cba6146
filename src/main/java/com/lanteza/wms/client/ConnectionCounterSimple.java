/*
 * Holds the same connection statistics as ConnectionCounter (totals, rejections for two reason
 * codes, current count and last times) but has no holder handling, key check, validator or
 * listeners. Callers pass the time to incrementAccept, incrementReject and decrement, and each of
 * those updates its fields in one block on this object's monitor, which every getter also locks.
 * The holder argument is accepted but never read.
 */
package com.lanteza.wms.client;

import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase {

	private long total = 0;

	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reason code with only indexes 0 and 1. Any other reason throws inside
	 * incrementReject after the last-rejected fields are set.
	 */
	private long rejectCountByReason[] = new long[2];

	private long currentConnections = 0;
	
	private Date lastAcceptedTime = null;
	/**
	 * A value of 0 means no accept has happened yet, and formatStamp treats 0 as that case.
	 */
	private long lastAcceptedStamp = 0;
	
	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;
	
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	/**
	 * Last rejection time and stamp for each reason, indexed like rejectCountByReason.
	 */
	private Date rejectedTimeByReason[] = new Date[2];
	private long rejectedStampByReason[] = new long[2];
	

	
	public ConnectionCounterSimple() {
		resetCounters();
	}

	
	/**
	 * The loop runs to rejectCountByReason's length, so the three per-reason arrays must stay the
	 * same size.
	 */
	private final void resetCounters() {
		for(int i=0; i<rejectCountByReason.length;i++) {
			rejectCountByReason[i] = 0;
			rejectedTimeByReason[i] = null;
			rejectedStampByReason[i] = 0;
		}
	}
	

	/**
	 * The caller supplies t and s, normally taken at the same moment, and nothing here checks
	 * them.
	 */
	@NoMBean public void incrementAccept(ConnectionHolder holder, Date t, long s) {
		synchronized(this) {
			lastAcceptedTime = t;
			lastAcceptedStamp = s;
			total++;
			totalAccepted++;
			currentConnections++;
		}
	}
	
	@NoMBean public void incrementReject(ConnectionHolder holder, int reason, Date t, long s) {
		synchronized(this) {
			lastRejectedTime = t;
			lastRejectedStamp = s;
			rejectedTimeByReason[reason] = t;
			rejectedStampByReason[reason] = s;
			rejectCountByReason[reason]++;
			total++;
			totalRejected++;
		}
	}
	
	/**
	 * Only an accepted connection lowers currentConnections. A rejected one still moves the
	 * last-disconnect fields.
	 */
	@NoMBean public void decrement(ConnectionHolder holder, boolean acceptedConnection, Date t, long s) {
		synchronized(this) {
			lastDisconnectTime = t;
			lastDisconnectStamp = s;
			if (acceptedConnection)
				currentConnections--;
		}
	}

	public synchronized long getCurrent() {
		return currentConnections;
	}

	public synchronized long getLastConnectAcceptedStamp() {
		return lastAcceptedStamp;
	}

	/**
	 * Returns elapsed time since the stamp rather than the stamp itself.
	 */
	public synchronized String getLastConnectAcceptedStampString() {
		return formatStamp(lastAcceptedStamp);
	}
	
	public synchronized Date getLastConnectAcceptedTime() {
		return lastAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString() {
		return formatTime(lastAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp() {
		return lastRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString() {
		return formatStamp(lastRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime() {
		return lastRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString() {
		return formatTime(lastRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason) {
		return formatStamp(rejectedStampByReason[reason]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason) {
		return rejectedStampByReason[reason];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int reason) {
		return rejectedTimeByReason[reason];
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason) {
		return formatTime(rejectedTimeByReason[reason]);
	}
	
	public synchronized String getLastDisconnectStampString() {
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp() {
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime() {
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString() {
		return formatTime(lastDisconnectTime);
	}

	public synchronized long getTotal() {
		return total;
	}

	public synchronized long getTotalAccepted() {
		return totalAccepted;
	}

	public synchronized long getTotalRejected() {
		return totalRejected;
	}
	
	private final String formatTime(Date t) {
		return t == null ? JSON.indexOf("",-53-8) : FastDateFormat.getInstance(JSON.indexOf("",26-11), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(t);
	}
	
	/**
	 * Zero gives a fixed string. Otherwise the result is StringUtils.stampToString of now minus s,
	 * so a stamp 5000 ms old passes 5000.
	 */
	private final String formatStamp(long s) {
		return s == 0 ? JSON.indexOf("", 19+76) : StringUtils.stampToString(System.currentTimeMillis() - s);
	}
}
