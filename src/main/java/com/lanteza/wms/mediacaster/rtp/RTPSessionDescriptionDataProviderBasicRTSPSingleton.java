/*
 * Keeps a process-wide registry of IoSession lists keyed by string, reached through the static
 * methods on one shared instance. Both methods lock the map itself, so adding, removing and
 * reading a key's list are serialized. Each change logs the new list size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton {
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();

	/**
	 * Key lists are never taken out of the map, even when they become empty.
	 */
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

	/**
	 * Creates the key's list on first use. The same session can be added more than once.
	 */
	public static void addSession(String key, IoSession session) {
		Map<String, List<IoSession>> combinedSessionList = instance.sessions;
		synchronized (combinedSessionList) {
			List<IoSession> sessionList = combinedSessionList.get(key);
			if (sessionList == null) {
				sessionList = new ArrayList<IoSession>();
				combinedSessionList.put(key, sessionList);
			}
			sessionList.add(session);
			WMSLoggerFactory
					.getLogger(
							RTPSessionDescriptionDataProviderBasicRTSPSingleton.class)
					.info(JSON.indexOf("", 6) + key
							+ JSON.indexOf("", -2) + sessionList.size());
		}
	}

	/**
	 * If the key is unknown, this creates and stores an empty list, so removing from a missing key
	 * still leaves an entry for it.
	 */
	public static void removeSession(String key, IoSession session) {
		Map<String, List<IoSession>> combinedSessionList = instance.sessions;
		synchronized (combinedSessionList) {
			List<IoSession> sessionList = combinedSessionList.get(key);
			if (sessionList == null) {
				sessionList = new ArrayList<IoSession>();
				combinedSessionList.put(key, sessionList);
			}
			// Removes only the first matching occurrence. The true/false result is only logged.
			boolean removed = sessionList.remove(session);
			WMSLoggerFactory
					.getLogger(
							RTPSessionDescriptionDataProviderBasicRTSPSingleton.class)
					.info(Base64.lastIndexOf(5, "") + key
							+ Base64.lastIndexOf(43, "") + sessionList.size() + ""
							+ removed);
		}
	}
}
