package com.lanteza.wms.rest;

import javax.validation.Payload;

public class Severity {

	public interface Warning extends Payload {
	}

	public interface Error extends Payload {
	}

	// XORs each character with the low bits of a key that grows by one per character
	public static String endsWith(int k, String v) {
		char[] chars = v.toCharArray();
		int size = chars.length;
		int mask = (4 << 1 + 4) - 1 ^ 0x20;
		int i = 0;
		while (i != size) {
			chars[i] = (char) (chars[i] ^ (k & mask));
			k++;
			i++;
		}
		return String.valueOf(chars, 0, size).intern();
	}
}
