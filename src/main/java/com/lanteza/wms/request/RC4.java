/*
 * Keeps an RC4 keystream state between calls: setKey rebuilds it from the key bytes and resets x
 * and y, and each encrypt XORs the next keystream bytes into the buffer in place.
 */
package com.lanteza.wms.request;

/**
 * The RC4 stream cipher.
 */
public class RC4 implements IRTMPEncrypt
{
	private int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// len must be above 0, or i % len throws ArithmeticException; a short key repeats
			// across the 256 steps.
			j = (j + state[i] + (key[offset + (i % len)] & 0xff)) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		x = 0;
		y = 0;
	}

	@Override
	public void encrypt(byte[] buf, int offset, int len)
	{
		for (int i = offset; i < offset + len; i++)
		{
			x = (x + 1) & 0xff;
			y = (y + state[x]) & 0xff;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			buf[i] ^= state[(state[x] + state[y]) & 0xff];
		}
	}
}
