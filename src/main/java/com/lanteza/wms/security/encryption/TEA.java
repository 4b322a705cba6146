/*
 * Encrypts a string to lowercase hex and back with XXTEA-style block rounds over the whole message
 * as 32-bit words, keyed by up to 16 characters of a key string. Text becomes bytes, is packed
 * little-endian into ints, mixed in place, then unpacked and hex-encoded; decrypt reverses each
 * step, so both directions must keep the same packing.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Arrays;

public class TEA {

	public static String encrypt(String strToEncrypt, String strKey) {
		int[] v = bytesToInts(stringToBytes(strToEncrypt));
		if (strKey.length() > 16) {
			strKey = strKey.substring(0, 16);
		}
		int[] k = bytesToInts(stringToBytes(strKey));
		// Key bytes fill at most four words and missing words stay zero; a 5-byte key gives one
		// full word, one word holding its fifth byte, and two zero words.
		int[] kw = new int[4];
		for (int i = 0; i < kw.length; i++) {
			if (i < k.length)
				kw[i] = k[i];
			else
				kw[i] = 0;
		}
		int n = v.length;

		if (n == 0)
			return "";
		// the algorithm needs at least two words, pad with a zero word
		if (n == 1) {
			v = Arrays.copyOf(v, 2);
			n++;
		}

		int z = v[n - 1];
		int y = v[0];
		int delta = 0x9E3779B9;
		int mx, e;
		// 52 / n is already integer division, so 2 words get 6 + 26 = 32 rounds and 10 words get 6
		// + 5 = 11.
		int q = (int) Math.floor(6 + 52 / n);
		int sum = 0;

		while (q-- > 0) {
			sum += delta;
			e = sum >>> 2 & 3;
			int p;
			for (p = 0; p < n - 1; p++) {
				y = v[p + 1];
				// Addition binds tighter than XOR, so mx is (shift mix) ^ ((sum ^ y) + (key word ^
				// z)), and the key index is (p & 3) ^ e; each new word becomes the next step's
				// left neighbour z.
				mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (kw[p & 3 ^ e] ^ z);
				z = v[p] += mx;
			}
			y = v[0];
			mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (kw[p & 3 ^ e] ^ z);
			z = v[n - 1] += mx;
		}
		return bytesToHex(intsToBytes(v));
	}

	public static String decrypt(String strToDecrypt, String strKey) {
		int[] v = bytesToInts(hexToBytes(strToDecrypt));
		if (strKey.length() > 16) {
			strKey = strKey.substring(0, 16);
		}
		int[] k = bytesToInts(stringToBytes(strKey));
		int[] kw = new int[4];
		for (int i = 0; i < kw.length; i++) {
			if (i < k.length)
				kw[i] = k[i];
			else
				kw[i] = 0;
		}
		int n = v.length;

		if (n == 0)
			return "";

		int z = v[n - 1], y = v[0];
		int delta = 0x9E3779B9;
		int mx, e;
		int q = (int) Math.floor(6 + 52 / n);
		// int multiplication wraps, and because delta is odd, sum reaches zero only after exactly
		// q subtractions, matching the encrypt round count.
		int sum = q * delta;

		while (sum != 0) {
			e = sum >>> 2 & 3;
			int p;
			for (p = n - 1; p > 0; p--) {
				z = v[p - 1];
				mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (kw[p & 3 ^ e] ^ z);
				y = v[p] -= mx;
			}
			z = v[n - 1];
			mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (kw[p & 3 ^ e] ^ z);
			y = v[0] -= mx;
			sum -= delta;
		}
		// trim drops the zero padding bytes of the last word, along with any leading or trailing
		// whitespace in the plaintext.
		return bytesToString(intsToBytes(v));
	}

	/**
	 * A short last group leaves its high bytes zero: {0x41, 0x42, 0x43} becomes 0x00434241.
	 */
	private static int[] bytesToInts(byte[] strBytes) {
		int len = (int) Math.ceil((double) strBytes.length / (double) 4);
		int[] newInts = new int[len];
		for (int i = 0; i < newInts.length; i++) {
			newInts[i] = 0;
			if ((i << 2) + 3 < strBytes.length)
				newInts[i] |= (strBytes[(i << 2) + 3] & 0xff);
			newInts[i] <<= 8;
			if ((i << 2) + 2 < strBytes.length)
				newInts[i] |= (strBytes[(i << 2) + 2] & 0xff);
			newInts[i] <<= 8;
			if ((i << 2) + 1 < strBytes.length)
				newInts[i] |= (strBytes[(i << 2) + 1] & 0xff);
			newInts[i] <<= 8;
			newInts[i] |= (strBytes[i << 2] & 0xff);
		}
		return newInts;
	}

	private static byte[] intsToBytes(int[] ints) {
		byte[] newBytes = new byte[ints.length << 2];
		for (int i = 0; i < ints.length; i++) {
			newBytes[(i << 2) + 0] = (byte) (ints[i] & 0xff);
			newBytes[(i << 2) + 1] = (byte) ((ints[i] >> 8) & 0xff);
			newBytes[(i << 2) + 2] = (byte) ((ints[i] >> 16) & 0xff);
			newBytes[(i << 2) + 3] = (byte) ((ints[i] >> 24) & 0xff);
		}
		return newBytes;
	}

	private static String bytesToHex(byte[] strBytes) {
		String strOut = "";
		for (int i = 0; i < strBytes.length; i++) {
			String strTmp = Integer.toHexString(strBytes[i] & 0xff);
			if (strTmp.length() < 2)
				strTmp = "0" + strTmp;
			strOut += strTmp;
		}
		return strOut;
	}

	private static byte[] hexToBytes(String strHex) {
		// An odd trailing character is ignored and non-hex characters make parseInt throw.
		byte[] bytesOut = new byte[strHex.length() / 2];
		for (int i = 0; i < strHex.length() / 2; i++) {
			String strTmp = strHex.substring(i << 1, (i << 1) + 2);
			int j = Integer.parseInt(strTmp, 16) & 0xff;
			bytesOut[i] = (byte) j;
		}
		return bytesOut;
	}

	private static String bytesToString(byte[] strBytes) {
		String strOut = null;
		try {
			strOut = new String(strBytes, Base64.lastIndexOf(607 / 96, ""));
			strOut = strOut.trim();
		} catch (Exception e) {
		}

		return strOut;
	}

	private static byte[] stringToBytes(String strIn) {
		byte[] bytesOut = null;
		try {
			bytesOut = strIn.getBytes(JSON.indexOf("", 9 + 81));
		} catch (Exception e) {
		}

		return bytesOut;
	}
}
