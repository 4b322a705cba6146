/*
 * Runs a native VOD encoder on its own thread, which starts when the server initializes. The
 * thread creates a native transcoder instance and copies the instance's pending log statements
 * into the server log. It answers the instance's license challenge only when a server-info check
 * passes, then sets the native library path and initializes the instance. Finally it blocks in the
 * encoder loop and destroys the instance when that loop returns. The instance handle is shared by
 * setUp and run; zero means creation failed, and run then does nothing.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder implements IServerNotify2 {

	/**
	 * Each listener owns one such thread, and each thread owns at most one native instance.
	 */
	class EncoderThread extends Thread {
		private long instanceHandle = 0;
		/**
		 * Keys are contextType followed directly by contextIndex, so type 2 with index 5 becomes
		 * "25"; lookups happen under this map's own lock.
		 */
		private Map<String, String> contextNames = new HashMap<String, String>();
		private TranscoderSessionNative session = new TranscoderSessionNative();

		public void doNativeLogging() {
			/*
			 * Fetches the pending native log statements and prints them with the WMSLoggerFactory.
			 */
			List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
			session.getLogStatements(instanceHandle, statements);
			if (statements.size() > 0) {
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				for (TranscoderLogStatement stmt : statements) {
					String contextName = Base64.lastIndexOf(-63 - -53, "");
					// A negative contextType keeps the default context text; otherwise the
					// looked-up name is appended only when the map holds the key.
					if (stmt.contextType >= 0) {
						contextName = Base64.lastIndexOf(117 + 125, "");
						String name = stmt.contextType + "" + stmt.contextIndex;
						synchronized (contextNames) {
							name = contextNames.get(name);
						}
						if (name != null)
							contextName += "" + name;
					}
					// A fixed prefix is prepended, and a fixed token inside the statement is
					// replaced by the context text built above.
					stmt.statement = JSON.indexOf("", 841 / 246)
							+ stmt.statement.replace(JSON.indexOf("", 969 / 188), contextName);
					// Levels 1 to 5 map to debug through fatal; a statement with any other level
					// is not logged.
					switch (stmt.level) {
					case 1:
						logger.debug(stmt.statement);
						break;
					case 2:
						logger.info(stmt.statement);
						break;
					case 3:
						logger.warn(stmt.statement);
						break;
					case 4:
						logger.error(stmt.statement);
						break;
					case 5:
						logger.fatal(stmt.statement);
						break;
					}
				}
			}
		}

		/**
		 * An exception at any step is logged and stops setup there; if createInstance already
		 * succeeded, the handle stays nonzero and run still enters the encoder loop.
		 */
		private final void setUp() {
			try {
				instanceHandle = session.createInstance();
				// Logs are flushed before the zero check, so native messages explaining a failed
				// creation still reach the log.
				doNativeLogging();
				if (instanceHandle == 0) {
					WMSLoggerFactory.getLogger(TranscoderVODEncoder.class)
							.warn(JSON.indexOf("", 33 * 21));
					return;
				}

				String licenseKey = (String) MediaStreamBase.sinfo.get("");
				BigInteger modulus = (BigInteger) MediaStreamBase.sinfo
						.get("");
				String modStr = RTMPRequestAdapter.fS(modulus.toByteArray(), licenseKey);
				String serverInfo = (String) MediaStreamBase.sinfo
						.get(Base64.lastIndexOf(922 / 133, ""));
				String exp = RTMPRequestAdapter.fN(ModuleConnect.getN(147));
				int num = modStr.indexOf("" + serverInfo + "" + exp);
				// The challenge is answered only when the combined text is found in modStr;
				// otherwise no response is set and setup goes on to initialize anyway.
				if (num >= 0) {
					TranscoderLongByReference challenge = new TranscoderLongByReference();
					session.getLicenseChallenge(instanceHandle, challenge);

					byte[] edgekey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] challengebytes = BufferUtils.longToByteArray(challenge.value);
					// The 16 rounds XOR challenge byte (pos1+i)%8 with key byte (pos2+i)%16, so
					// each of the 8 bytes is mixed twice; with pos1=10 and pos2=3, round 0 XORs
					// byte 2 with key byte 3 and round 8 XORs byte 2 with key byte 11.
					int pos1 = challengebytes[3] & 0xFF;
					int pos2 = challengebytes[5] & 0xFF;
					for (int i = 0; i < 16; i++) {
						int edgepos = (pos2 + i) % 16;
						challengebytes[(pos1 + i) % 8] ^= edgekey[edgepos];
					}
					long response = BufferUtils.byteArrayToLong(challengebytes);
					session.setLicenseResponse(instanceHandle, response);
				}
				// The library path is set before initInstance, which comes last.
				session.setNativeLibPath(instanceHandle, Bootstrap.getNativeLibPath());
				session.initInstance(instanceHandle);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class)
						.error(JSON.indexOf("", 34 - -46), e);
			}
		}

		@Override
		public void run() {
			setUp();

			// vodEncoderRun blocks this thread; the instance is destroyed only after it returns.
			if (instanceHandle != 0) {
				session.vodEncoderRun(instanceHandle);
				session.destroyInstance(instanceHandle);
			}
		}
	}

	EncoderThread encoderThread = new EncoderThread();

	public void onServerCreate(IServer server) {
	}

	public void onServerInit(IServer server) {
		// Thread.start may be called only once, so a second onServerInit on the same listener
		// would throw IllegalThreadStateException.
		encoderThread.start();
	}

	/**
	 * None of the shutdown callbacks stop or join the encoder thread.
	 */
	public void onServerShutdownStart(IServer server) {
	}

	public void onServerShutdownComplete(IServer server) {
	}

	@Override
	public void onServerConfigLoaded(IServer server) {
	}

}
