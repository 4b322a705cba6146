/*
 * Abstract base for a protection-system record holding a system id, a licence URL and pssh bytes,
 * with subclasses supplying key generation and serialization. Its three type codes name record
 * kinds, and getDrmInfoType reads such a code from the first byte of an array.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.BufferUtils;

public abstract class CencDRMInfo
{
	public static final int CENC_DRM_INFO_TYPE_PLAYREADY = 1;
	public static final int CENC_DRM_INFO_TYPE_VCAS = 2;
	public static final int CENC_DRM_INFO_TYPE_WIDEVINE = 3;
	protected String systemId = null;
	protected String url = null;
	protected byte[] pssh = null;

	public abstract String getNameSpaceString();
	public abstract String getMPEGDashCPString(String playreadyUrlStr, boolean updateToken);
	public abstract byte[] getProtectionBytes(boolean wrmHeader);
	public abstract String generateRandomKID();
	public abstract byte[] generateKey(byte[] contentId);
	public abstract void updateKeyInfo(byte[] contentKeyBytes, byte[] licenseUrlBytes);
	public abstract byte[] serialize();
	public abstract int serialize(byte[] data, int length);
	
	public String getURL()
	{
		return this.url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	
	/**
	 * Hyphens are stripped before hex decoding, e.g. "0a-1b" becomes "0a1b" and then two bytes. A
	 * null systemId throws NullPointerException.
	 */
	public byte[] getSystemIdBytes()
	{
		byte[] temp = BufferUtils.decodeHexString(systemId.replace("-", ""));
		byte[] systemIdBytes = null;

		systemIdBytes = new byte[temp.length];
		System.arraycopy(temp, 0, systemIdBytes, 0, temp.length);

		return systemIdBytes;
	}

	public String getSystemId()
	{
		return systemId;
	}

	/**
	 * A clone is returned so callers cannot change the stored array; setPssh keeps the caller's
	 * array as is.
	 */
	public byte[] getPssh()
	{
		return this.pssh != null ? (byte[]) this.pssh.clone() : null;
	}

	public void setPssh(byte[] pssh) {
		this.pssh = pssh;
	}
	
	/**
	 * Only the URL and system id are required; pssh is not checked.
	 */
	public boolean isComplete()
	{
		return this.url != null && this.systemId != null;
	}
	
	/**
	 * The byte is returned unchecked and sign-extended, so values of 0x80 and above come back
	 * negative; an empty array throws.
	 */
	public static int getDrmInfoType(byte[] bytes)
	{
		return (bytes[0]);
	}

}
