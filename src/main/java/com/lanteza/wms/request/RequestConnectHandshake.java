package com.lanteza.wms.request;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.protocol.wowz.WOWZUtils;

/**
 * The 1536 byte blocks of the RTMP handshake: C0/C1 - S0/S1/S2 - C2. A C1 with a version field gets S1
 * and S2 with the digests of the handshake's HMAC-SHA256 scheme; else the plain handshake is used: S1 and
 * C1 carry a zero version field, and S2/C2 echo the other side's block. Peers speaking the WOWZ protocol
 * mark the version field of their block (WOWZUtils).
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;

	/**
	 * Makes the server's S1 for an encrypted (type 6) handshake; none is set unless one is configured.
	 */
	public interface ISecureHandshakeProvider
	{
		public byte[] generateServerHandshake(Client client, byte[] data, int offset, int location);
	}

	public static ISecureHandshakeProvider rtmpTransportSecureHandshakeProvider = null;

	/** the server's key of the digest scheme: 36 bytes of text, then 32 constant bytes */
	private static final byte[] SERVER_KEY = new byte[68];
	static
	{
		System.arraycopy("Genuine Adobe Flash Media Server 001".getBytes(), 0, SERVER_KEY, 0, 36);
		System.arraycopy(BufferUtils.decodeHexString("f0eec24a8068bee82e00d0d1029e7e576eec5d2d29806fab93b8e636cfeb31ae"), 0, SERVER_KEY, 36, 32);
	}

	/** the client's key of the digest scheme: 30 bytes of text */
	private static final byte[] CLIENT_KEY = "Genuine Adobe Flash Player 001".getBytes();

	/** S1 the server sends */
	public static final byte[] clientHandshakeRTMPFMS3 = newBlock(0);
	/** S1 the server sends a client that offered the WOWZ protocol */
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = newBlock(WOWZUtils.VERSION);
	/** C1 a net connection sends */
	public static final byte[] clientHandshakeRTMPFLASH10 = newBlock(0);
	/** C1 a net connection sends when it offers the WOWZ protocol */
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = newBlock(WOWZUtils.VERSION);

	private static byte[] newBlock(int wowzVersion)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		new Random().nextBytes(block);
		for (int i = 0; i < 8; i++)
			block[i] = 0;
		if (wowzVersion > 0)
			WOWZUtils.setWOWZVersion(block, 0, wowzVersion);
		return block;
	}

	/**
	 * The S0 version byte answering a client's C0: 6 for an encrypted handshake, else 3.
	 */
	public static int getServerHandshakeType(byte clientType)
	{
		return clientType == 6 ? 6 : 3;
	}

	/**
	 * Where the digest of a C1 with a version field lies: four offset bytes, summed, pick a place in the 728
	 * bytes that follow them; those after the version field, or else those at 772, whichever digest checks
	 * out (keyed with the client key). If neither does, the first.
	 */
	public static int getClientHandshakeLocation(byte[] data, int offset) throws GeneralSecurityException
	{
		for (int base : new int[] {12, 776})
		{
			int location = getDigestLocation(data, offset, base);
			Mac mac = hmacSHA256(CLIENT_KEY, CLIENT_KEY.length);
			mac.update(data, offset, location);
			mac.update(data, offset + location + 32, HANDSHAKE_SIZE - location - 32);
			if (Arrays.equals(mac.doFinal(), Arrays.copyOfRange(data, offset + location, offset + location + 32)))
				return location;
		}
		return getDigestLocation(data, offset, 12);
	}

	private static int getDigestLocation(byte[] data, int offset, int base)
	{
		int sum = 0;
		for (int i = base - 4; i < base; i++)
			sum += data[offset + i] & 0xff;
		return (sum % 728) + base;
	}

	private static byte[] echo(byte[] data, int offset)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		System.arraycopy(data, offset, block, 0, HANDSHAKE_SIZE);
		return block;
	}

	private static Mac hmacSHA256(byte[] key, int length) throws GeneralSecurityException
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, 0, length, "HmacSHA256"));
		return mac;
	}

	/**
	 * S2 to a C1 with a version field: random bytes, the last 32 their digest keyed with the digest of the
	 * server's key and the client's digest (at location in C1); an encrypted handshake's S2 is made alike.
	 */
	public static byte[] generateServerHandshake(byte[] data, int offset, int location, boolean isEncrypted) throws GeneralSecurityException
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		new Random().nextBytes(block);
		Mac keyMac = hmacSHA256(SERVER_KEY, SERVER_KEY.length);
		keyMac.update(data, offset + location, 32);
		Mac mac = hmacSHA256(keyMac.doFinal(), 32);
		mac.update(block, 0, HANDSHAKE_SIZE - 32);
		mac.doFinal(block, HANDSHAKE_SIZE - 32);
		return block;
	}

	/**
	 * S1 to a C1 with a version field: the server's block with a version field and C1's four offset bytes
	 * of location's layout, its digest (keyed with the server key's text) at location. For an encrypted
	 * handshake it is made by the secure handshake provider.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] data, int offset, int location, boolean isEncrypted) throws GeneralSecurityException
	{
		if (!isEncrypted)
		{
			byte[] block = clientHandshakeRTMPFMS3.clone();
			block[4] = 1;
			int at = location < 776 ? 8 : 772;
			System.arraycopy(data, offset + at, block, at, 4);
			Mac mac = hmacSHA256(SERVER_KEY, 36);
			mac.update(block, 0, location);
			mac.update(block, location + 32, HANDSHAKE_SIZE - location - 32);
			mac.doFinal(block, location);
			return block;
		}
		if (rtmpTransportSecureHandshakeProvider == null)
			return clientHandshakeRTMPFMS3;
		return rtmpTransportSecureHandshakeProvider.generateServerHandshake(client, data, offset, location);
	}

	/**
	 * C2: the server's S1 sent back.
	 */
	public static byte[] generateClientHandshake(byte[] data, int offset)
	{
		return echo(data, offset);
	}

	/**
	 * C2 to a server that answered in the WOWZ protocol: its S1 sent back, still marked.
	 */
	public static byte[] generateWOWZClientHandshake(byte[] data, int offset)
	{
		byte[] block = echo(data, offset);
		WOWZUtils.setWOWZVersion(block, 0, WOWZUtils.VERSION);
		return block;
	}
}
