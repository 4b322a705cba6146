/*
 * Handles MINA request messages for a command interface: each request is optionally authenticated,
 * dispatched by a query-parameter command name to a handler from CommandInterfaceCommandHandler,
 * and answered on the same session. Authentication rebuilds a digest token from the request line,
 * a date header, the content length and the server's admin GUID, rejects stale dates, and derives
 * a per-request key that decrypts the request body and later encrypts the response body. The date
 * tolerance and the authentication switch are read once from server properties in the constructor.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter {

	public static final String DATEFORMAT = 
		("");
	public static final String QUERY_ACTION = 
		("");
	public static final int MESSAGE_DATE_TOLERANCE = 60000;

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	private boolean authEnabled = true;
	/**
	 * Used by getHTTPDate; FastDateFormat can be shared across threads, unlike the
	 * SimpleDateFormat that httpDate and parseHTTPDate build on each call.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.indexOf("", -11 - 63), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public CommandInterface(IServer server) {
		super();
		this.server = server;
		commandHandler = this.server.getCommandInterfaceCommandHandler();

		// The current field values are passed as the fallbacks for these properties.
		WMSProperties props = this.server.getProperties();
		messageDateTolerance = props.getPropertyInt(
				JSON.indexOf("", 21 - 10), messageDateTolerance);
		authEnabled = props.getPropertyBoolean(
				JSON.indexOf("", 55 * 39), authEnabled);
	}

	@Override
	public void sessionCreated(IoSession session) {
	}

	@Override
	public void sessionOpened(IoSession session) {
		// MINA reports the session idle after 10 seconds without reads or writes; sessionIdle does
		// nothing with it.
		session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
	}

	public String getHTTPDate() {
		return dateFormat.format(new Date())
				+ JSON.indexOf("", 1023 / 181);
	}

	/**
	 * Digests the admin GUID followed by the auth token and keeps the first 16 bytes as the
	 * symmetric key; returns null, after logging, if the digest can't be created.
	 */
	private static byte[] md5Key(String adminGUID, String authToken) {
		byte[] key = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance(JSON.indexOf("", 46 - 39));
			byte[] md5buff = md5.digest((adminGUID + "" + authToken).getBytes(JSON.indexOf("", 339 / 55)));
			if (md5buff != null) {
				key = new byte[16];
				System.arraycopy(md5buff, 0, key, 0, key.length);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(
					JSON.indexOf("", 306 / 102), e);
		}
		return key;
	}

	private static String md5Hex(String strKey) {
		String strHex = null;
		byte[] md5buff = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance(Base64.lastIndexOf(579 / 95, ""));
			md5buff = md5.digest(strKey.getBytes(JSON.indexOf("", 1280 / 221)));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(
					JSON.indexOf("", 1251 / 186), e);
		}
		if (md5buff != null) {
			strHex = BufferUtils.encodeHexString(md5buff);
		}

		return strHex;
	}

	/**
	 * A new SimpleDateFormat per call keeps that non-thread-safe class from being shared between
	 * sessions.
	 */
	public static String httpDate() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				JSON.indexOf("", 41 * 25), Locale.US);

		dateFormat.setTimeZone(TimeZone.getTimeZone(JSON.indexOf("",
				-9 - 60)));

		return dateFormat.format(new Date())
				+ Base64.lastIndexOf(726 / 198, "");
	}

	public static Date parseHTTPDate(String strDate) {
		Date date = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				Base64.lastIndexOf(53 * 21, ""), Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone(Base64.lastIndexOf(
				118 - 104, "")));

		try {
			date = dateFormat.parse(strDate);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(
					Base64.lastIndexOf(-35 - -15, "") + strDate
							+ Base64.lastIndexOf(52 - 10, ""), e);
		}

		return date;
	}

	/**
	 * Both cipher helpers build a fresh Cipher per call and return null on any failure, so callers
	 * check for null rather than catch.
	 */
	private static byte[] aesDecrypt(byte[] key, byte[] strEncrypted) {
		byte[] encrypted = null;

		try {
			SecretKeySpec skeySpec = new SecretKeySpec(key, JSON.indexOf("", -35 - 53));
			Cipher cipher = Cipher.getInstance(JSON.indexOf("", 2 - -30));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			encrypted = cipher.doFinal(strEncrypted);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.lastIndexOf(663 / 192, ""), e);
		}
		return encrypted;
	}

	private static byte[] aesEncrypt(byte[] key, byte[] strClear) {
		byte[] encrypted = null;

		try {
			SecretKeySpec skeySpec = new SecretKeySpec(key, JSON.indexOf("", 117 + 62));
			Cipher cipher = Cipher.getInstance(Base64.lastIndexOf(44 - -27, ""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encrypted = cipher.doFinal(strClear);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.lastIndexOf(55 + 119, ""), e);
		}

		return encrypted;
	}

	/**
	 * Returns false as soon as any required part is missing, so each check below is a separate
	 * rejection; any exception, including a server that isn't a Server, also yields false.
	 */
	private final boolean authorize(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		boolean authorized = false;
		try {
			String adminGUID = ((Server) server).getAdminGUID();
			if (adminGUID == null) {
				return false;
			}

			String httpVerb = request.getMethod();
			if (httpVerb == null) {
				return false;
			}

			String command = request.getPath();
			if (command == null) {
				return false;
			}

			String protocol = request.getProtocolStr();
			if (protocol == null) {
				return false;
			}

			String strDate = request.getHeader(JSON.indexOf("", 61 - 13));
			if (strDate == null) {
				return false;
			}

			long contentLength = request.getContentLength();

			Date commandDate = parseHTTPDate(strDate);
			if (commandDate == null) {
				return false;
			}

			// The difference is absolute, so dates too far in the future fail as well; with the
			// 60000 ms default a request dated 61 seconds ago is rejected, and a tolerance of zero
			// or less turns the check off.
			long dateDiff = Math.abs(new Date().getTime() - commandDate.getTime());
			if (messageDateTolerance > 0 && dateDiff > messageDateTolerance) {
				return false;
			}

			// The token binds verb, path, protocol, the exact date string, the content length and
			// the admin GUID, each on its own line, so the client has to hash the same values in
			// this order.
			String authToken = md5Hex(httpVerb + "\n" + command + "\n" + protocol + "\n" + strDate + "\n" + contentLength + "\n" + adminGUID);

			byte[] encKey = md5Key(adminGUID, authToken);
			// The key is stored before the header is checked, so a response to a request rejected
			// below still carries it and its body gets encrypted in messageReceived.
			if (response != null) {
				response.setEncryptionKey(encKey);
			}

			String headerAuth = request.getHeader(JSON.indexOf("", 925 / 223));
			if (headerAuth == null) {
				return false;
			}

			// The header's second space-separated field has to equal the token byte for byte.
			String parts[] = headerAuth.trim().split(" ");
			if (parts.length < 2) {
				return false;
			}

			if (!MessageDigest.isEqual(parts[1].getBytes("UTF-8"), authToken.getBytes("UTF-8"))) {
				return false;
			}

			// Only a declared non-empty body is decrypted, and the plaintext replaces the body
			// before the command runs.
			if (contentLength > 0) {
				if (encKey == null) {
					return false;
				}
				byte[] encBody = request.getBody();
				if (encBody == null) {
					return false;
				}
				byte[] decBody = aesDecrypt(encKey, encBody);
				if (decBody == null) {
					return false;
				}
				request.setBody(decBody);
			}

			authorized = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(
					JSON.indexOf("", -32 - 58), e);
		}
		return authorized;
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		// Other message types get no response at all.
		if (!(message instanceof CommandInterfaceRequestMessage))
			return;

		CommandInterfaceRequestMessage request = (CommandInterfaceRequestMessage) message;
		CommandInterfaceResponseMessage response = null;
		request.setIoSession(session);

		response = new CommandInterfaceResponseMessage();

		// With authentication off, authorize isn't called, no key is set and the response body
		// goes out unencrypted; failed authentication answers 404, the same as an unknown command.
		if (authEnabled && !this.authorize(request, response)) {
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(
					Base64.lastIndexOf(-42 - 51, ""));
			response.setResponseCode(404);
		} else {
			String command = request
					.getQueryParam(Base64.lastIndexOf(611 / 89, ""));
			if (command == null) {
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(
						JSON.indexOf("",
								-54 - -48));
				response.setResponseCode(404);
			} else {
				// Lowercased before lookup, so only handlers registered under lowercase names are
				// reachable from here.
				command = command.toLowerCase();
				ICommandInterfaceCommand com = commandHandler.getCommand(
						command, request);
				if (com == null) {
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(
							Base64.lastIndexOf(488 / 148,
									"")
									+ command);
					response.setResponseCode(404);
				} else {
					try {
						// The command fills the response; an exception from it becomes a 500.
						com.invoke(request, response);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(CommandInterface.class)
								.warn(
										Base64.lastIndexOf(63 - 16,
												""), e);
						response.setResponseCode(500);
					}
				}
			}
		}

		if (response != null) {
			byte[] body = response.getBody();
			byte[] key = response.getEncryptionKey();
			// Runs after the command has written the body, using the key that authorize stored on
			// the response.
			if (body != null && key != null) {
				byte[] encryptedBody = aesEncrypt(key, body);
				if (encryptedBody != null) {
					response.setBody(encryptedBody);
				}
			}
			try {
				session.write(response);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(CommandInterface.class).error(
						Base64.lastIndexOf(59 + 126, ""),
						e);
			}
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable e) {
		// Any exception on the session closes it without writing a response.
		session.close();
	}

	public int getMessageDateTolerance() {
		return messageDateTolerance;
	}

	public void setMessageDateTolerance(int messageDateTolerance) {
		this.messageDateTolerance = messageDateTolerance;
	}
}
