/*
 * Holds the key material and header settings for one protected stream and turns them into the text
 * and byte forms needed to package it. A content key can be derived from a key id and seed through
 * three digests, and a checksum comes from encrypting the byte-swapped key id under that key.
 * isComplete reports when the fields needed for header output are set. getWRMHeaderStr renders the
 * header text, getProtectionHeaderBytes wraps it in a length-prefixed record with swapped byte
 * pairs, and getProtectionEnvelopeBytes puts that record after a fixed preamble and the caller's
 * XML. serialize and deserialize give a compact binary form of the key fields for the DVR
 * encryption interface.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	/**
	 * Length in bytes of each derived content key, and the key id length the header reports when
	 * no key id is set.
	 */
	public static final int CONTENT_KEY_SIZE = 16;
	/**
	 * Number of seed bytes fed to the content-key digests; shorter seeds are zero-padded to this
	 * length and longer ones are cut.
	 */
	public static final int SEED_TRUNC_SIZE = 30;
    
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	
	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION_4000 = "";
	public static final String WRMHEADER_VERSION_4100 = "";
	
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	public static final int EMPTYLICENSELEN = 10240;
	
	/**
	 * Record type codes: WRMHEADER selects the text-header branch of getProtectionHeaderBytes,
	 * LICENSE tags the license record, and RESERVED is written into the envelope preamble.
	 */
	public static final int PLAYREADYOBJECT_WRMHEADER = 1;
	public static final int PLAYREADYOBJECT_RESERVED = 2;
	public static final int PLAYREADYOBJECT_LICENSE = 3;
	
    /**
     * Defaults to CTR; isComplete rejects ALGORITHMID_NONE.
     */
    private int algorithmId = ALGORITHMID_CTR;
    private byte[] keyId = null;
    private byte[] seed = null;
    private byte[] contentKey = null;
    private byte[] checksum = null;
    private String licenseURL = null;
    /**
     * IV length carried through serialization, equality and cloning; no header output here reads
     * it.
     */
    private int ivLen = 16;
    
    // optional WRM Header elements
    private Map<String, String> customAttributes = new HashMap<String, String>();
    private String wrmCustomAttributeXMLNS = "";
    private String wrmHeaderXMLNS = JSON.indexOf("", 47 * 11);
    private String wrmHeaderVersion = Base64.lastIndexOf(53 * 11, "");

    private String wrmDSID = null;
    
    private boolean flag = false;
    
	public PlayReadyKeyInfo()
	{
	}

	/**
	 * Null-safe equality helper: two nulls match, a single null never matches, otherwise the
	 * result is src.equals(dst).
	 */
	public static boolean equals(Object src, Object dst)
	{
        if(src == null && dst == null)
            return true;
        
        if(src == null || dst == null)
            return false;
        
        return src.equals(dst);
	}
	
	/**
	 * Compares algorithm, IV length, license URL, the WRM header strings and the four byte arrays
	 * by content; the custom attribute map is not part of equality.
	 */
	public boolean equals(Object dst)
	{
        if(dst == null || !(dst instanceof PlayReadyKeyInfo))
            return false;
        
        PlayReadyKeyInfo testObject = (PlayReadyKeyInfo)dst;
        
        if(algorithmId != testObject.algorithmId
           || ivLen != testObject.ivLen
           || !StringUtils.equals(licenseURL, testObject.licenseURL)
           || !StringUtils.equals(wrmCustomAttributeXMLNS, testObject.wrmCustomAttributeXMLNS)
           || !StringUtils.equals(wrmHeaderXMLNS, testObject.wrmHeaderXMLNS) 
           || !StringUtils.equals(wrmHeaderVersion, testObject.wrmHeaderVersion)
           || !StringUtils.equals(wrmDSID, testObject.wrmDSID) 
           || !Arrays.equals(keyId, testObject.keyId)
           || !Arrays.equals(seed, testObject.seed)
           || !Arrays.equals(contentKey, testObject.contentKey)
           || !Arrays.equals(checksum, testObject.checksum))
            return false;
        return true;
	}    

    /**
     * Mixes the same fields as equals with a multiplier of 31, so objects that are equal hash
     * alike; each null field adds zero.
     */
    public int hashCode()
    {
        final int prime = 31;
        int hashCode = algorithmId;
        hashCode = prime * hashCode + ivLen;
        hashCode = prime * hashCode + ((licenseURL == null) ? 0 : licenseURL.hashCode());
        hashCode = prime * hashCode + ((wrmCustomAttributeXMLNS == null) ? 0 : wrmCustomAttributeXMLNS.hashCode());
        hashCode = prime * hashCode + ((wrmHeaderXMLNS == null) ? 0 : wrmHeaderXMLNS.hashCode());
        hashCode = prime * hashCode + ((wrmHeaderVersion == null) ? 0 : wrmHeaderVersion.hashCode());
        hashCode = prime * hashCode + ((wrmDSID == null) ? 0 : wrmDSID.hashCode());


        hashCode = prime * hashCode + ((keyId == null) ? 0 : Arrays.hashCode(keyId));
        hashCode = prime * hashCode + ((seed == null) ? 0 : Arrays.hashCode(seed));
        hashCode = prime * hashCode + ((contentKey == null) ? 0 : Arrays.hashCode(contentKey));
        hashCode = prime * hashCode + ((checksum == null) ? 0 : Arrays.hashCode(checksum));
        return hashCode;
    }
    
    /**
     * Builds a readable dump of key id, content key and checksum in hex and Base64, license URL,
     * algorithm id and seed hex; a missing array gets placeholder text instead.
     */
    public String toString()
    {
    	StringBuffer out = new StringBuffer();
    	out.append(Base64.lastIndexOf(-35-23, ""));
    	out.append(JSON.indexOf("", 9-(-62)) + this.getKeyIdAsString() + Base64.lastIndexOf(1046/210, ""));
    	out.append(Base64.lastIndexOf(47-17, "") + (this.contentKey==null?JSON.indexOf("", 126+14):BufferUtils.encodeHexString(this.contentKey)) + Base64.lastIndexOf(5*9, ""));
    	out.append(Base64.lastIndexOf(1218/212, "") + (this.contentKey==null?JSON.indexOf("", 3*7):Base64.encodeBytes(this.contentKey)) + JSON.indexOf("", 5+16));
    	out.append(JSON.indexOf("", -40-22) + (this.checksum==null?JSON.indexOf("", 31*63):BufferUtils.encodeHexString(this.checksum)) + JSON.indexOf("", -2-(-46)));
    	out.append(JSON.indexOf("", 37*13) + (this.checksum==null?Base64.lastIndexOf(55-27, ""):Base64.encodeBytes(this.checksum)) + JSON.indexOf("", 45-(-60)));
    	out.append(JSON.indexOf("", 25+100) + this.licenseURL + Base64.lastIndexOf(82-44, ""));
    	out.append(Base64.lastIndexOf(115-72, "") + this.algorithmId + JSON.indexOf("", 590/93));
    	out.append(JSON.indexOf("", 35*61) + (this.seed==null?Base64.lastIndexOf(816/152, ""):BufferUtils.encodeHexString(this.seed)) + "");
    	out.append("");
    	return out.toString();
    }
    
    /**
     * The seed is not required, since a content key may be set directly instead of derived.
     */
    public boolean isComplete()
    {
    	if(contentKey == null || keyId == null || algorithmId == ALGORITHMID_NONE || checksum == null || licenseURL == null)
    		return false;
    	return true;
    }
    
    /**
     * Derives only when both key id and seed are set; otherwise the current content key is left
     * unchanged.
     */
    public void generateContentKey()
    {
    	if(keyId != null && seed != null)
    		contentKey = PlayReadyKeyInfo.generateContentKey(keyId, seed);
    }
    
    static public byte[] generateContentKey(byte[] keyId, byte[] seed)
    {
        // The content key is the XOR of both 16-byte halves of three digests
        // taken over the truncated seed and the byte-swapped key id.
        byte[] contentKey = null;
    	// Either input missing yields null rather than a partial key.
    	if(keyId == null || seed == null)
    		return null;
        // The key id enters the digests in swapped byte order, the same form used for the checksum
        // and the header.
        byte[] contentKeyId = PlayReadyKeyInfo.getKeyIdSwapped(keyId);
        byte[] contentKeySeed = new byte[PlayReadyKeyInfo.SEED_TRUNC_SIZE];
        // Example: a 20-byte seed fills bytes 0 to 19 and leaves bytes 20 to 29 zero; a 40-byte
        // seed contributes only its first 30 bytes.
        System.arraycopy(seed, 0, contentKeySeed, 0, Math.min(contentKeySeed.length, seed.length));
        contentKey = new byte[PlayReadyKeyInfo.CONTENT_KEY_SIZE];
    	try
    	{
	    	// Each digest must be at least 32 bytes, because the fold below reads indexes up to 15
	    	// + 16 = 31.
	    	MessageDigest digest = MessageDigest.getInstance(Base64.lastIndexOf(54-(-57), ""));
			digest.reset(); 
			digest.update(contentKeySeed);
			digest.update(contentKeyId);
			byte[] hash1 = digest.digest();
			
			digest.reset();
			digest.update(contentKeySeed);
			digest.update(contentKeyId);
			digest.update(contentKeySeed);
			byte[] hash2 = digest.digest();
			
			digest.reset();
			digest.update(contentKeySeed);
			digest.update(contentKeyId);
			digest.update(contentKeySeed);
			digest.update(contentKeyId);
			byte[] hash3 = digest.digest();
			
			// Byte i of the key is A[i]^A[i+16]^B[i]^B[i+16]^C[i]^C[i+16], where A, B and C are
			// the digests over seed+id, seed+id+seed and seed+id+seed+id.
			for(int i = 0; i < PlayReadyKeyInfo.CONTENT_KEY_SIZE; i++)
			{
				contentKey[i] = (byte)(hash1[i] ^ hash1[i + 16] ^ hash2[i] ^ hash2[i + 16] ^ hash3[i] ^ hash3[i + 16]);
			}
    	}
    	catch(Exception e)
    	{
    		// On failure the error is logged and the 16-byte array allocated above is returned as
    		// filled so far.
    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.lastIndexOf(24+97, ""), e);
    	}
        return contentKey;
    }

    public void generateChecksum()
    {
    	// Stores the static result, which is null whenever either array is missing.
    	if(contentKey != null || keyId != null)
    		checksum = PlayReadyKeyInfo.generateChecksum(keyId, contentKey);
    }

    static public byte[] generateChecksum(byte[] keyId, byte[] contentKey)
    {
        byte[] checksum = null;
    	if(contentKey == null || keyId == null)
    		return null;

    	// Provider setup in PlayReadyEncryptor runs before the cipher lookup below, which names a
    	// provider.
    	PlayReadyEncryptor.initProvider();
    	
    	try
    	{
    		Cipher cipher = Cipher.getInstance(Base64.lastIndexOf(-1-58, ""), "");

	    	if(cipher != null)
	    	{
	    		SecretKeySpec keySpec = new SecretKeySpec(contentKey, Base64.lastIndexOf(70+24, ""));
	    		// The plaintext is the swapped key id and the key is the content key, so the
	    		// checksum ties the two together.
	    		byte[] checksumData = PlayReadyKeyInfo.getKeyIdSwapped(keyId);
	    		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
	    		byte[] encryptedChecksumData = cipher.doFinal(checksumData);
	    		// Only the first 8 bytes of the ciphertext form the checksum; output shorter than
	    		// 8 bytes leaves the result null.
	    		if(encryptedChecksumData != null && encryptedChecksumData.length >= 8)
	    		{
	    			checksum = new byte[8];
	    			System.arraycopy(encryptedChecksumData, 0, checksum, 0, checksum.length);
	    		}
	    	}
    	}
    	catch(Exception e)
    	{
    		// Any cipher failure is logged and null is returned.
    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.lastIndexOf(528/126, ""), e);
    	}
        return checksum;
    }

    /**
     * Upper-case hex of the key id, empty for null; a 16-byte id gives 32 characters, which are
     * regrouped as 8, 4, 4, 4 and 12 characters, while other lengths come back as plain hex.
     */
    static public String getKeyIdAsString(byte[] keyId)
    {
    	String keyIdStr = keyId==null?"":BufferUtils.encodeHexString(keyId).toUpperCase();
		if(keyIdStr.length() == 32)
			keyIdStr = keyIdStr.substring(0, 8)+""+keyIdStr.substring(8, 12)+""+
					keyIdStr.substring(12, 16)+""+keyIdStr.substring(16, 20)+""+keyIdStr.substring(20);
        
    	return keyIdStr;
    }

    /**
     * Same formatting as the static overload, applied to this object's keyId.
     */
    public String getKeyIdAsString()
    {
    	String keyIdStr = keyId==null?"":BufferUtils.encodeHexString(keyId).toUpperCase();
		if(keyIdStr.length() == 32)
			keyIdStr = keyIdStr.substring(0, 8)+""+keyIdStr.substring(8, 12)+""+
					keyIdStr.substring(12, 16)+""+keyIdStr.substring(16, 20)+""+keyIdStr.substring(20);

    	return keyIdStr;
    }

	public byte[] getKeyId()
	{
		return keyId;
	}
	
	/**
	 * Returns a copy; for a 16-byte id the first four bytes are reversed and bytes 4-5 and 6-7 are
	 * each swapped, the usual GUID byte-order change. Example: 00 01 02 03 04 05 06 07 08...
	 * becomes 03 02 01 00 05 04 07 06 08...; other lengths are copied unchanged and null gives
	 * null.
	 */
	static public byte[] getKeyIdSwapped(byte[] keyId)
	{
		byte kid[] = null;
		if(keyId != null)
		{
			kid = new byte[keyId.length];
			System.arraycopy(keyId, 0, kid, 0, kid.length);

			if(kid.length == 16)
			{
				kid[0] = keyId[3];
				kid[1] = keyId[2];
				kid[2] = keyId[1];
				kid[3] = keyId[0];
				
				kid[4] = keyId[5];
				kid[5] = keyId[4];
				kid[6] = keyId[7];
				kid[7] = keyId[6];
			}
		}
		return kid;
	}

	/**
	 * Same reordering as the static getKeyIdSwapped applied to this object's keyId; the stored
	 * array is not modified.
	 */
	public byte[] getKeyIdSwapped()
	{
		byte kid[] = null;
		if(keyId != null)
		{
			kid = new byte[keyId.length];
			System.arraycopy(keyId, 0, kid, 0, kid.length);

			if(kid.length == 16)
			{
				kid[0] = keyId[3];
				kid[1] = keyId[2];
				kid[2] = keyId[1];
				kid[3] = keyId[0];
				
				kid[4] = keyId[5];
				kid[5] = keyId[4];
				kid[6] = keyId[7];
				kid[7] = keyId[6];
			}
		}
		return kid;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}


	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	public String getWRMHeaderStr(boolean isCompact)
	{
		String checksumStr = checksum==null?"":Base64.encodeBytes(checksum);
		String licenseURLStr = licenseURL==null?"":licenseURL;
		// With no key id the reported length falls back to CONTENT_KEY_SIZE (16) and the swapped
		// key id text stays empty.
		int keyIdLen = keyId==null?PlayReadyKeyInfo.CONTENT_KEY_SIZE:keyId.length;
		
		String keyIdSwappedStr = "";
		if(keyId != null)
			keyIdSwappedStr = Base64.encodeBytes(getKeyIdSwapped());
		
		String customAttributesStr = "";
		// The custom block is emitted only when at least one attribute exists; it opens with
		// wrmCustomAttributeXMLNS and holds one element per key.
		if(customAttributes.size() > 0)
		{
			customAttributesStr = JSON.indexOf("", -53-59)+this.wrmCustomAttributeXMLNS+JSON.indexOf("", 37*63);
			for(String key : customAttributes.keySet())
			{
				String value = customAttributes.get(key);
		    	customAttributesStr += ""+key+""+value+JSON.indexOf("", 9*25)+key+"";
			}
			customAttributesStr += Base64.lastIndexOf(37*37, "");
		}

		String dsidStr = "";
		// The DSID element appears only when wrmDSID is set.
		if(wrmDSID != null)
			dsidStr = Base64.lastIndexOf(64+29, "")+wrmDSID+Base64.lastIndexOf(33*13, "");
		
		String data = "";
		if(isCompact)
		{
			// Compact mode overwrites the stored wrmHeaderVersion, so later full headers, equals
			// and hashCode also see that value; the compact text carries only namespace and
			// version.
			wrmHeaderVersion = JSON.indexOf("", 269/43);
			data = JSON.indexOf("", 15*33)+this.wrmHeaderXMLNS+Base64.lastIndexOf(123-27, "")+wrmHeaderVersion+Base64.lastIndexOf(43-4, "");
		}
		else
			data = Base64.lastIndexOf(69-14, "")+this.wrmHeaderXMLNS+Base64.lastIndexOf(45*15, "")+wrmHeaderVersion+Base64.lastIndexOf(88+106, "")+
					keyIdLen + JSON.indexOf("", -3-(-27))+PlayReadyUtils.algorithmIdToString(algorithmId) + Base64.lastIndexOf(53+22, "") + 
					keyIdSwappedStr + Base64.lastIndexOf(92+56, "") + licenseURLStr + Base64.lastIndexOf(55+1, "") +
					dsidStr + customAttributesStr +
					Base64.lastIndexOf(61*11, "") + checksumStr + Base64.lastIndexOf(19+33, "");
		return data;
	}

	public byte[] getELSHeader()
	{
		byte[] data = null;
		return data;
	}

	/**
	 * These overloads forward to the four-argument form, defaulting to a non-compact header and no
	 * key id override.
	 */
	public byte[] getProtectionEnvelopeBytes(String contentStrXML)
	{
		return getProtectionEnvelopeBytes(false, contentStrXML, null);
	}
	
	public byte[] getProtectionEnvelopeBytes(boolean isCompactWRMHeader, String contentStrXML)
	{
		return getProtectionEnvelopeBytes(isCompactWRMHeader, contentStrXML, null);
	}
	
	public byte[] getProtectionEnvelopeBytes(String contentStrXML, byte[] keyIdOverride)
	{
		return getProtectionEnvelopeBytes(false, contentStrXML, keyIdOverride);
	}
	
	public byte[] getProtectionEnvelopeBytes(boolean isCompactWRMHeader, String contentStrXML, byte[] keyIdOverride)
	{
		byte pro[] = null;
		try
		{
			// The embedded header reserves a license record of 16 * 2 + 8 = 40 bytes after the
			// header text.
			byte[] cdata = getProtectionHeaderBytes(isCompactWRMHeader, PlayReadyKeyInfo.CONTENT_KEY_SIZE*2+8);
			// The first two encoded bytes are skipped and the rest is copied with each byte pair
			// swapped, so dataLen is the encoded length minus 2.
			byte data[] = contentStrXML.getBytes(JSON.indexOf("", 57*35));
			
			int dataLen = data.length-2;
			// Preamble is 4 magic + 4 + 4 length + 2 + 2 + 4 type = 20 bytes, then a 24-byte key
			// id slot, 2-byte content size and 4-byte header size: 50 bytes before the XML.
			// Example: 102 encoded XML bytes and a 254-byte header give len = 50 + 100 + 254 =
			// 404.
			int len = 20 + 24 + 2 + 4 + dataLen+cdata.length;
			pro = new byte[len];
			int offset=0;
			pro[offset++] = (byte)'P'; pro[offset++] = (byte)'R'; pro[offset++] = (byte)'E'; pro[offset++] = (byte)'\07';
			// The same total length fills both 4-byte length fields.
			BufferUtils.intToByteArray(len, pro, offset, 4, true); offset += 4;
			BufferUtils.intToByteArray(len, pro, offset, 4, true); offset += 4;
			BufferUtils.intToByteArray(2, pro, offset, 2, true); offset += 2;
			BufferUtils.intToByteArray(1, pro, offset, 2, true); offset += 2;
			BufferUtils.intToByteArray(PLAYREADYOBJECT_RESERVED, pro, offset, 4, true); offset += 4;
			// An override key id is written into the 24-byte slot in reverse byte order; without
			// one the slot stays zero, and offset advances 24 either way.
			if(keyIdOverride != null)
				for(int i=0;i<keyIdOverride.length;i++)
					pro[offset+i] = keyIdOverride[keyIdOverride.length-i-1];
			offset += 24;
			BufferUtils.intToByteArray(dataLen, pro, offset, 2, true); offset += 2;	// Content Datasize
			BufferUtils.intToByteArray(cdata.length, pro, offset, 4, true); offset += 4;	// Header Datasize
			
			// Pair i of the output takes data[2+2i+1] then data[2+2i], reversing each two-byte
			// unit after the skipped first two bytes.
			for(int i=0; i < dataLen/2; i++)	// unicode swap byte order
			{
				pro[offset + (i << 1) + 0] = data[2 + (i << 1) + 1];  
				pro[offset + (i << 1) + 1] = data[2 + (i << 1) + 0];
			}
			offset += dataLen;
			// The header record follows the XML directly, so its offset is 50 + dataLen.
			System.arraycopy(cdata, 0, pro, offset, cdata.length); offset += cdata.length;	// Tag Data
		}
		catch(Exception e)
		{
    		// A failure is logged and pro is returned as it stands, null if allocation was not
    		// reached.
    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.lastIndexOf(98+65, ""), e);
		}
		return pro;	
	}
	
	/**
	 * These overloads request a WRM header record, non-compact unless stated; the first adds no
	 * license record.
	 */
	public byte[] getProtectionHeaderBytes()
	{
		return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, 0);
	}
	
	public byte[] getProtectionHeaderBytes(int extraDataSize)
	{
		return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, extraDataSize);
	}
	
	public byte[] getProtectionHeaderBytes(boolean isCompactWRMHeader, int extraDataSize)
	{
		return getProtectionHeaderBytes(isCompactWRMHeader, PLAYREADYOBJECT_WRMHEADER, extraDataSize);
	}
	
	public byte[] getProtectionHeaderBytes(boolean isCompactWRMHeader, int flag, int extraDataSize)
	{
		byte pro[] = null;
		try
		{
			if(flag == PLAYREADYOBJECT_WRMHEADER)
			{
				// As in the envelope, the first two encoded bytes are skipped and the rest is
				// byte-pair swapped.
				byte data[] = getWRMHeaderStr(isCompactWRMHeader).getBytes(Base64.lastIndexOf(108+17, ""));
				
				int dataLen = data.length-2;
				// 4-byte total length plus 6 bytes of record fields, the text, and 4 +
				// extraDataSize more when a license record is reserved. Example: 202 encoded bytes
				// with extraDataSize 40 give 10 + 200 + 44 = 254.
				int len = 4+6 + dataLen + (extraDataSize>0?4+extraDataSize:0);
				pro = new byte[len];
				int offset=0;
				BufferUtils.intToByteArray(len, pro, offset, 4, true); offset += 4; // len
				// This byte is 2 when the license record follows and 1 otherwise, matching how
				// many records are written.
				pro[offset++] = (byte)(extraDataSize>0?2:1); pro[offset++] = 0;		// Recordtype
				pro[offset++] = 1; pro[offset++] = 0;					// Version
				BufferUtils.intToByteArray(dataLen, pro, offset, 2, true); offset += 2;
				for(int i=0; i < dataLen/2; i++)	// swap byte order
				{
					pro[offset + (i << 1) + 0] = data[2 + (i << 1) + 1];  
					pro[offset + (i << 1) + 1] = data[2 + (i << 1) + 0];
				}
				
				offset += dataLen;
				
				// Only the 4-byte license record header is written; the extraDataSize bytes after
				// it stay zero for later filling.
				if(extraDataSize > 0)
				{
					pro[offset++] = PLAYREADYOBJECT_LICENSE; pro[offset++] = 0;
					// The record length goes low byte first; 40 is written as 40, 0.
					pro[offset++] = (byte)(extraDataSize & 0xff); pro[offset++] = (byte)((extraDataSize>>8) & 0xff);
				}
			}
			else if(flag == PLAYREADYOBJECT_LICENSE)
			{
				byte data[] = getELSHeader();	
				if(data != null)
				{
					// Layout is the 4-byte total length, bytes 1 and 0, the license type code and
					// 0, a 2-byte data length, then the data.
					int len = 4 + 6 + data.length;
					pro = new byte[len];
					int offset = 0;
					BufferUtils.intToByteArray(len, pro, offset, 4, true); offset += 4;
					pro[offset++] = 1; pro[offset++] = 0;
					pro[offset++] = (byte)PLAYREADYOBJECT_LICENSE; pro[offset++] = 0;
					BufferUtils.intToByteArray(data.length, pro, offset, 2, true); offset += 2;
					System.arraycopy(data, 0, pro, offset, data.length);
					offset += data.length;
				}
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.lastIndexOf(249/75, ""), e);
		}
		return pro;	
	}
	
	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	
	// IDvrEncryptionInfo
	
    public int getEncryptionType()
    {
    	return 2;
    }
	
    public int getSerializeSize()
    {
    	//version[1],type[1], algorithmId[4], ivLen[4], len keyId[2],len seed[2],len contentKey[2],len checksum[2],len licenseURL[2]
    	return 20 + ArrayUtils.length(keyId) + ArrayUtils.length(seed) + ArrayUtils.length(contentKey) + ArrayUtils.length(checksum) + StringUtils.length(licenseURL);
    }

    /**
     * Allocates exactly getSerializeSize bytes and fills them from offset 0.
     */
    public byte[] serialize()
    {
    	byte out[] = new byte[getSerializeSize()];
    	serialize(out, 0);
        return out;
    }
    
    /**
     * Writes version 1, type 2, the two 4-byte ints, then each array or the URL as a 2-byte length
     * followed by its bytes, skipping the bytes for a null field; returns the offset just past the
     * last byte written. The caller must provide getSerializeSize bytes from offset.
     */
    public int serialize(byte[] out, int offset)
    {
    	out[offset++] = 1;
    	out[offset++] = 2;
    	BufferUtils.intToByteArray(algorithmId, out, offset, 4); offset += 4;
    	BufferUtils.intToByteArray(ivLen, out, offset, 4); offset += 4;

    	int len = ArrayUtils.length(keyId);
    	BufferUtils.intToByteArray(len, out, offset, 2); offset += 2;
    	if(keyId != null)
    	{
    		System.arraycopy(keyId, 0, out, offset, len); offset += len;
    	}

    	len = ArrayUtils.length(seed);
    	BufferUtils.intToByteArray(len, out, offset, 2); offset += 2;
    	if(seed != null)
    	{
    		System.arraycopy(seed, 0, out, offset, len); offset += len;
    	}

    	len = ArrayUtils.length(contentKey);
    	BufferUtils.intToByteArray(len, out, offset, 2); offset += 2;
    	if(contentKey != null)
    	{
    		System.arraycopy(contentKey, 0, out, offset, len); offset += len;
    	}

    	len = ArrayUtils.length(checksum);
    	BufferUtils.intToByteArray(len, out, offset, 2); offset += 2;
    	if(checksum != null)
    	{
    		System.arraycopy(checksum, 0, out, offset, len); offset += len;
    	}

    	len = StringUtils.length(licenseURL);
    	BufferUtils.intToByteArray(len, out, offset, 2); offset += 2;
    	if(licenseURL != null)
    	{
    		// The URL bytes use the platform default charset, the same one new String(dst) uses in
    		// deserialize.
    		System.arraycopy(licenseURL.getBytes(), 0, out, offset, len); offset += len;
    	}

        return offset;
    }

    /**
     * Reads the layout written by serialize from the buffer's current position and advances it.
     */
    static public PlayReadyKeyInfo deserialize(ByteBuffer buff)
    {
    	boolean debug = false;
        PlayReadyKeyInfo kinfo = null;
        try
        {
	    	int version = 0;
	    	int type = 0;
	    	short extra = 0;
	    	
	    	version = buff.get();
	    	type = buff.get();
	    	// Version 2 and later carry an extra 2-byte field after the type; serialize writes
	    	// version 1, so none is read for its output.
	    	if(version >= 2)
	    		extra = buff.getShort();

	    	if(debug)
	    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(Base64.lastIndexOf(35*59, ""), version, type, extra));
	    	
	    	// Only type 2 is understood; any other type returns null with the buffer left just
	    	// after the header.
	    	switch(type)
	    	{
	    	
	    	case 2:
	    	{
	    		int algorithmId = buff.getInt();
		    	int ivLen = buff.getInt();
		    	
		    	short keyIdLen = buff.getShort();
		    	byte[] keyId = null;
		    	// A length of zero or less leaves the field null, so an empty array written by
		    	// serialize comes back as null.
		    	if(keyIdLen > 0)
		    	{
		    		keyId = new byte[keyIdLen];
		    		buff.get(keyId, 0, keyId.length);
		    	}
	
		    	short seedLen = buff.getShort();
		    	byte[] seed = null;
		    	if(seedLen > 0)
		    	{
		    		seed = new byte[seedLen];
		    		buff.get(seed, 0, seed.length);
		    	}
	
		    	short contentKeyLen = buff.getShort();
		    	byte[] contentKey = null;
		    	if(contentKeyLen > 0)
		    	{
		    		contentKey = new byte[contentKeyLen];
		    		buff.get(contentKey, 0, contentKey.length);
		    	}
	
		    	short checksumLen = buff.getShort();
		    	byte[] checksum = null;
		    	if(checksumLen > 0)
		    	{
		    		checksum = new byte[checksumLen];
		    		buff.get(checksum, 0, checksum.length);
		    	}
		    	
		    	short licenseURLLen = buff.getShort();
		    	String licenseURL = null;
		    	if(licenseURLLen > 0)
		    	{
		    		byte[] dst = new byte[licenseURLLen];
		    		buff.get(dst, 0, dst.length);
		    		licenseURL = new String(dst);
		    	}
		    	
		    	kinfo = new PlayReadyKeyInfo();
		    	kinfo.setAlgorithmId(algorithmId);
		    	kinfo.setIvLen(ivLen);
		    	kinfo.setKeyId(keyId);
		    	kinfo.setSeed(seed);
		    	kinfo.setContentKey(contentKey);
		    	kinfo.setChecksum(checksum);
		    	kinfo.setLicenseURL(licenseURL);
	
		    	if(debug)
		    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(Base64.lastIndexOf(-6-(-12), ""), kinfo));
	    		break;
	    	}
	    	
	    	default:
	    	{
	    		return null;
	    	}
	    	}
        }
        catch(Exception e)
        {
    		// Running out of bytes or any other error is logged and yields null.
    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.indexOf("", 42-1), e);
    		return null;
        }
        return kinfo;
   }
    
	/**
	 * Builds a fresh instance instead of calling super.clone and gives it separate copies of the
	 * four byte arrays, so changing one object's arrays does not touch the other; the license URL
	 * string is shared.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		PlayReadyKeyInfo key = new PlayReadyKeyInfo();
		
		key.algorithmId = this.algorithmId;
		key.ivLen = this.ivLen;
		key.licenseURL = this.licenseURL;

		if(keyId != null)
		{
			key.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, key.keyId, 0, key.keyId.length);
		}
		if(seed != null)
		{
			key.seed = new byte[seed.length];
			System.arraycopy(seed, 0, key.seed, 0, key.seed.length);
		}
		if(contentKey != null)
		{
			key.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, key.contentKey, 0, key.contentKey.length);
		}
		if(checksum != null)
		{
			key.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, key.checksum, 0, key.checksum.length);
		}
		return key;
	}
	
	// wrmHeader xmlns
	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}
	
	// wrmHeader custom attributes
	public void addWRMCustomAttribute(String key, String value)
	{
		// Every access to customAttributes locks on the map, so concurrent adds and reads do not
		// interleave.
		synchronized (customAttributes)
		{
			customAttributes.put(key, value);			
		}
	}
	
	public void addWRMCustomAttributes(Map<String, String> attributes)
	{
		synchronized (customAttributes)
		{
			customAttributes.putAll(attributes);			
		}
	}
	
	/**
	 * Returns a snapshot copy taken under the lock, so callers can iterate or change it freely.
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		Map<String, String> out = new HashMap<String, String>();
		synchronized (customAttributes)
		{
			out.putAll(customAttributes);
		}
		return out;
	}
	
	/**
	 * Looks up one attribute under the lock; returns null when the key is absent.
	 */
	public String getWRMCustomAttributes(String key)
	{
		String value = null;
		synchronized (customAttributes)
		{
			value = customAttributes.get(key);		
		}
		return value;
	}
	
	// wrmHeader
	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}
	
	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}

}
