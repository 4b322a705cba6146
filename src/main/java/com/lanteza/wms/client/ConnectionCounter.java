/*
 * Keeps connection statistics (accepted and rejected totals, rejection counts and times for two
 * reason codes, the number of current connections and the last accept, reject and disconnect
 * times) and tells registered IConnectionNotify listeners about each event. acceptConnection,
 * rejectConnection and disconnect first claim or release the connection on the ConnectionHolder.
 * They then pass through incrementAccept, incrementReject or decrement, which check the caller's
 * key array against a key built once from ModuleConnect.lc, XOR that array in place with bytes of
 * a BigInteger taken from MediaStreamBase.sinfo, and finally record the event and notify
 * listeners. The counters are guarded by this object's monitor, the listener list by its own
 * monitor, and the derived key by a read-write lock.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase {

	// The number of accepted connection requests plus the number of rejected connection requests
	private long total = 0;

	// The number of accepted connection replies
	private long totalAccepted = 0;
	
	// The number of rejected connection requests
	private long totalRejected = 0;
	/**
	 * Indexed by reason code with only indexes 0 and 1. In recordReject any other reason throws
	 * ArrayIndexOutOfBoundsException after the two last-rejected fields are set but before any
	 * count changes.
	 */
	private long rejectCountByReason[] = new long[2];

	// The number of active connections
	private long currentConnections = 0;
	
	// The last time a connection was accepted
	private Date lastAcceptedTime = null;
	/**
	 * Milliseconds from System.currentTimeMillis. A value of 0 means no accept has happened, and
	 * formatStamp treats 0 as that case.
	 */
	private long lastAcceptedStamp = 0;
	
	// The last time a connection was rejected
	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;
	
	// The last time a connection was disconnected.
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	/**
	 * Last rejection time and stamp for each reason code, indexed the same way as
	 * rejectCountByReason.
	 */
	private Date rejectedTimeByReason[] = new Date[2];
	private long rejectedStampByReason[] = new long[2];
	
	// start ConnectionListener methods
	
	
	private List connectionListeners = new ArrayList();

	/**
	 * While this is null, validateNewConnection accepts every connection.
	 */
	private IConnectionValidator connectionValidator = null;

	/**
	 * Stays null until the first verifyKey call fills it.
	 */
	private byte lcKey[] = null;
	/**
	 * The write lock covers the one-time fill of lcKey and the read lock covers each comparison
	 * against it.
	 */
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();

	
	public ConnectionCounter() {
		resetCounters();
	}
	
	
	/**
	 * The loop bound comes from rejectCountByReason, so all three per-reason arrays must keep the
	 * same length.
	 */
	private final void resetCounters() {
		for(int i=0; i<rejectCountByReason.length;i++) {
			rejectCountByReason[i] = 0;
			rejectedTimeByReason[i] = null;
			rejectedStampByReason[i] = 0;
		}
	}
	

	/**
	 * The list allows duplicates, so a listener added twice is notified twice, and each remove
	 * call drops only its first occurrence.
	 */
	@NoMBean public void addConnectionListener(IConnectionNotify listener) {
		synchronized(connectionListeners) {
			connectionListeners.add(listener);
		}
	}
	
	@NoMBean public void removeConnectionListener(IConnectionNotify listener) {
		synchronized(connectionListeners) {
			connectionListeners.remove(listener);
		}
	}
	
	/**
	 * The listeners are copied under the list's monitor and called outside it, so a callback may
	 * add or remove listeners without a ConcurrentModificationException. A listener that throws
	 * stops the later ones and the exception reaches the caller, after the counters have already
	 * changed.
	 */
	private final void notifyAccepted(ConnectionHolder holder, Date time, long stamp) {
		ArrayList list;
		synchronized(connectionListeners) {
			list = new ArrayList(connectionListeners);
		}

		Iterator i = list.iterator();
		while(i.hasNext()) {
			IConnectionNotify listener = (IConnectionNotify)i.next();
			listener.onAcceptConnection(this, holder, time, stamp);
		}
	}

	private final void notifyRejected(ConnectionHolder holder, int reason, Date time, long stamp) {
		ArrayList list;
		synchronized(connectionListeners) {
			list = new ArrayList(connectionListeners);
		}

		Iterator i = list.iterator();
		while(i.hasNext()) {
			IConnectionNotify listener = (IConnectionNotify)i.next();
			listener.onRejectConnection(this, holder, reason, time, stamp);
		}
	}

	private final void notifyDisconnect(ConnectionHolder holder, boolean acceptedStatus, Date time, long stamp) {
		ArrayList list;
		synchronized(connectionListeners) {
			list = new ArrayList(connectionListeners);
		}

		Iterator i = list.iterator();
		while(i.hasNext()) {
			IConnectionNotify listener = (IConnectionNotify)i.next();
			listener.onDisconnect(this, holder, acceptedStatus, time, stamp);
		}
	}
	
	// end ConnectionListener methods

	@NoMBean public synchronized void setConnectionValidator(IConnectionValidator validator) {
		connectionValidator = validator;
	}
	
	/**
	 * Returns true when no validator is set. Otherwise it returns the validator's answer, which is
	 * given this counter, the holder and the key array.
	 */
	@NoMBean public boolean validateNewConnection(ConnectionHolder holder, byte akey[]) {
		return connectionValidator == null ? true : connectionValidator.validateConnection(this,holder,akey);
	}

	/**
	 * grabConnection(true) decides whether this call counts. When it does, one Date and one
	 * millisecond stamp are taken together and passed on. When it does not, nothing is counted,
	 * but akey is still XORed in place at offset i+8, wrapped by the byte length. For example,
	 * with a 5-byte array, akey[0] uses byte 3, akey[1] uses byte 4 and akey[2] uses byte 0.
	 */
	@NoMBean public void acceptConnection(ConnectionHolder holder, byte akey[]) {
		if (holder.grabConnection(true)) {
			Date t = new Date();
			long s = System.currentTimeMillis();
			incrementAccept(holder, t, s, akey);
		}
		else {
			BigInteger big = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("",105+47));
			byte access[] = big.toByteArray();
			for(int i=0;i<akey.length;i++) {
				akey[i] ^= access[(i+8)%access.length];
			}
		}
	}
	
	/**
	 * On the first call this builds lcKey as a copy of ModuleConnect.lc XORed at offset i+11 with
	 * another sinfo value. It then compares akey with lcKey over ModuleConnect.lc's length, and
	 * the first differing byte is logged with both values before System.exit(1) ends the JVM.
	 * Exceptions in either phase are caught and dropped, so an akey shorter than ModuleConnect.lc
	 * ends the comparison with no result.
	 */
	private final void verifyKey(byte akey[]) {
		if (lcKey == null) {
			lock.writeLock().lock();
			try {
				// Checked again because another thread may have built lcKey while this one waited
				// for the write lock.
				if (lcKey == null) {
					lcKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, lcKey, 0, ModuleConnect.lc.length);
					BigInteger big = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("",890/222));
					byte access[] = big.toByteArray();
					for(int i=0;i<lcKey.length;i++) {
						lcKey[i] ^= access[(i+11)%access.length];
					}
				}
			}
			catch(Exception eo) {
			}
			finally {
				lock.writeLock().unlock();
			}
		}

		lock.readLock().lock();
		try {
			for(int i=0;i<ModuleConnect.lc.length;i++) {
				if (akey[i] != lcKey[i]) {
					WMSLoggerFactory.getLogger(null).error(
						Base64.lastIndexOf(399, "")+akey[i]+ "" +lcKey[i]);
					System.exit(1);
					break;
				}
			}
		}
		catch(Exception eo) {
		}
		finally {
			lock.readLock().unlock();
		}
	}
	
	/**
	 * The steps run in this order: verify the key, XOR akey, then record. So akey must match on
	 * entry and is changed after return. Callers that already hold a time may call this directly
	 * and skip the holder.
	 */
	@NoMBean public void incrementAccept(ConnectionHolder holder, Date t, long s, byte akey[]) {

		verifyKey(akey);
		BigInteger big = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(63*51,""));
		byte access[] = big.toByteArray();
		for(int i=0;i<akey.length;i++) {
			akey[i] ^= access[(i+8)%access.length];
		}

		recordAccept(holder, t, s);
	}
	
	/**
	 * All five fields change in one monitor block, so a getter never sees total and totalAccepted
	 * out of step. Listeners run only after the monitor is released.
	 */
	@NoMBean private final void recordAccept(ConnectionHolder holder, Date t, long s) {
		synchronized(this) {
			lastAcceptedTime = t;
			lastAcceptedStamp = s;
			total++;
			totalAccepted++;
			currentConnections++;
		}
		notifyAccepted(holder, t, s);
	}

	/**
	 * Mirrors acceptConnection but passes false to grabConnection and adds a reason code, which
	 * must be 0 or 1.
	 */
	@NoMBean public void rejectConnection(ConnectionHolder holder, int reason, byte akey[]) {
		if (holder.grabConnection(false)) {
			Date t = new Date();
			long s = System.currentTimeMillis();
			incrementReject(holder, reason, t, s, akey);
		}
		else {
			BigInteger big = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(53*35,""));
			byte access[] = big.toByteArray();
			for(int i=0;i<akey.length;i++) {
				akey[i] ^= access[(i+8)%access.length];
			}
		}
	}
	
	@NoMBean public void incrementReject(ConnectionHolder holder, int reason, Date t, long s, byte akey[]) {

		verifyKey(akey);
		BigInteger big = (BigInteger)MediaStreamBase.sinfo.get(JSON.indexOf("",23*11));
		byte access[] = big.toByteArray();
		for(int i=0;i<akey.length;i++) {
			akey[i] ^= access[(i+8)%access.length];
		}
		recordReject(holder, reason, t, s);
	}

	/**
	 * The reason indexes all three per-reason arrays, and total counts rejections as well as
	 * accepts.
	 */
	@NoMBean private final void recordReject(ConnectionHolder holder, int reason, Date t, long s) {
		synchronized(this) {
			lastRejectedTime = t;
			lastRejectedStamp = s;
			rejectedTimeByReason[reason] = t;
			rejectedStampByReason[reason] = s;
			rejectCountByReason[reason]++;
			total++;
			totalRejected++;
		}
		notifyRejected(holder, reason, t, s);
	}
	
	/**
	 * Unlike accept and reject, the key is checked before the holder is touched. releaseConnection
	 * returns two flags: index 0 decides whether anything is recorded or notified, and index 1 is
	 * passed on as acceptedConnection.
	 */
	@NoMBean public void disconnect(ConnectionHolder holder, byte akey[]) {

		verifyKey(akey);
		BigInteger big = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(53-7,""));
		byte access[] = big.toByteArray();
		for(int i=0;i<akey.length;i++) {
			akey[i] ^= access[(i+8)%access.length];
		}

		boolean status[] = holder.releaseConnection();
		if (status[0]) {
			Date t = new Date();
			long s = System.currentTimeMillis();
			recordDisconnect(holder, status[1], t, s);
		}
	}
	
	/**
	 * Records a disconnect with a time supplied by the caller and never asks the holder.
	 */
	@NoMBean public void decrement(ConnectionHolder holder, boolean acceptedConnection, Date t, long s, byte akey[]) {

		verifyKey(akey);
		BigInteger big = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(53*29,""));
		byte access[] = big.toByteArray();
		for(int i=0;i<akey.length;i++) {
			akey[i] ^= access[(i+8)%access.length];
		}

		recordDisconnect(holder, acceptedConnection, t, s);
	}

	/**
	 * A connection that was not accepted still updates the last-disconnect fields and notifies
	 * listeners, but leaves currentConnections alone.
	 */
	@NoMBean private final void recordDisconnect(ConnectionHolder holder, boolean acceptedConnection, Date t, long s) {
		synchronized(this) {
			lastDisconnectTime = t;
			lastDisconnectStamp = s;
			if (acceptedConnection)
				currentConnections--;
		}
		notifyDisconnect(holder, acceptedConnection, t, s);
	}

	/**
	 * Every getter locks the same monitor as the record methods, so each one reads values from a
	 * finished update.
	 */
	public synchronized long getCurrent() {
		return currentConnections;
	}

	public synchronized long getLastConnectAcceptedStamp() {
		return lastAcceptedStamp;
	}

	/**
	 * Returns text for the time elapsed since the stamp, not the stamp itself.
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

	/**
	 * The reason must be 0 or 1, or array access throws.
	 */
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
	
	/**
	 * A null time gives a fixed string. Otherwise FastDateFormat formats it with a pattern from
	 * Base64.lastIndexOf and the SystemUtils default zone and locale. getInstance returns a cached
	 * formatter, so calling it on each format is cheap.
	 */
	private final String formatTime(Date t) {
		return t == null ? JSON.indexOf("",27*59) : FastDateFormat.getInstance(Base64.lastIndexOf(803/142, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(t);
	}
	
	/**
	 * Zero gives a fixed string. Otherwise the elapsed time, now minus s, goes to
	 * StringUtils.stampToString; for example, a stamp 90000 ms old passes 90000.
	 */
	private final String formatStamp(long s) {
		return s == 0 ? JSON.indexOf("", 73+79) : StringUtils.stampToString(System.currentTimeMillis() - s);
	}
}
