/*
 * Exercises the CENC and PlayReady pieces without a server. A CencInfo carrying a PlayReady DRM
 * entry is serialized and read back. A video sample is encrypted and checked against a plain JCE
 * AES-CTR decryption. The resulting per-sample IVs and subsample pairs are packed into sample data
 * and read again through an index over an in-memory reader. Key registrations are checked against
 * a captured log, and key infos are compared by value. The key id and key constants reach every
 * test either directly or through keyInfo, which parses them from prefixed properties.
 */
package com.lanteza.wms.drm;

import static org.junit.Assert.*;

import com.lanteza.io.RandomAccessReaderBase;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencDRMInfoVCAS;
import com.lanteza.wms.drm.cenc.CencDRMInfoWidevine;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class CencPlayReadyTest
{
	/**
	 * Dashed form of the key id; the first test compares its bytes after removing the dashes, so
	 * its 36 characters must hold exactly 32 hex digits.
	 */
	private static final String KID = "01234567-89ab-cdef-0123-456789abcdef";
	/**
	 * Used both by keyInfo and directly by the JCE cipher that checks the encrypted bytes, so both
	 * see the same 16-byte key.
	 */
	private static final byte[] KEY = BufferUtils.decodeHexString("00112233445566778899aabbccddeeff");

	/** Reads from a byte array, as a file reader would. */
	static class BytesReader extends RandomAccessReaderBase
	{
		private final byte[] bytes;

		BytesReader(byte[] bytes)
		{
			this.bytes = bytes;
		}

		public int read(byte[] b, int off, int len)
		{
			// Copies at most the bytes left after pos, the position field kept by the base class,
			// and advances it so getFilePointer reflects what was read; the second test relies on
			// that to show the index consumed every byte.
			int n = (int)Math.min(len, bytes.length - pos);
			System.arraycopy(bytes, (int)pos, b, off, n);
			pos += n;
			return n;
		}

		public void open() {}
		public void close() {}
		public boolean isOpen() { return true; }
		public boolean exists() { return true; }
		public long lastModified() { return 0; }
		public long length() { return bytes.length; }
	}

	/**
	 * Every call parses a fresh map, so two calls give key infos with separate arrays, which the
	 * last test needs; the pr- prefix passed to parseKeyFile matches the prefix on each property
	 * name.
	 */
	private static PlayReadyKeyInfo keyInfo()
	{
		Map<String, String> props = new HashMap<String, String>();
		props.put("pr-keyid", KID);
		props.put("pr-contentkey", BufferUtils.encodeHexString(KEY));
		props.put("pr-checksum", "0102030405060708");
		props.put("pr-licenseurl", "http://127.0.0.1/license");
		return PlayReadyUtils.parseKeyFile(props, "pr-");
	}

	@Test
	public void cencInfoWithPlayReadyDrmSurvivesSerializationWithoutThePlainKey()
	{
		CencInfo info = new CencInfo();
		// Two key ids, the second without dashes; getKIDBytes returns only the first, while the
		// bytes list keeps both.
		info.setKID(KID + ", fedcba9876543210fedcba9876543210");
		info.setEncKeyBytes(KEY);
		info.setEncRepeaterBytes(new byte[] {9, 8, 7});
		CencDRMInfoPlayready drm = new CencDRMInfoPlayready();
		drm.setSystemId("9a04f079-9840-4286-ab92-e65be0885f95");
		drm.setPlayReadyKeyInfo(keyInfo());
		info.addDRM("playready", drm);
		assertTrue(info.isValid());
		assertEquals("cenc", info.getAlgorithmString());
		assertArrayEquals(BufferUtils.decodeHexString(KID.replace("-", "")), info.getKIDBytes());
		assertEquals(2, info.getKIDsBytesList().size());

		// The serialized form keeps the key ids, the repeater bytes and the DRM entry with its
		// PlayReady key info but not the encrypted key bytes, so the copy reads back as invalid.
		CencInfo back = CencInfo.deserialize(info.serialize());
		assertEquals(KID, back.getKID());
		assertEquals(info.getKIDsList(), back.getKIDsList());
		assertNull(back.getEncKeyBytes());
		assertFalse(back.isValid());
		assertArrayEquals(new byte[] {9, 8, 7}, back.getEncRepeaterBytes());
		CencDRMInfoPlayready drmBack = (CencDRMInfoPlayready)back.getDRMs().get("playready");
		assertEquals("http://127.0.0.1/license", drmBack.getURL());
		assertArrayEquals(info.getKIDBytes(), drmBack.getPlayReadyKeyInfo().getKeyId());
		assertArrayEquals(KEY, drmBack.getPlayReadyKeyInfo().getContentKey());

		// A single byte is too short to be a serialized CencInfo and yields null rather than an
		// exception.
		assertNull(CencInfo.deserialize(new byte[] {7}));
		info.setKID("not-a-key-id");
		assertFalse(info.isValid());
	}

	@Test
	public void videoSampleEncryptionLeavesNalHeadersClearAndItsEntriesReadBack() throws Exception
	{
		// two NAL units with 4 byte lengths: 20 and 3 payload bytes
		byte[] sample = new byte[4 + 20 + 4 + 3];
		// Bytes 3 and 27 are the low bytes of the two length fields; the fill loop skips 27 so
		// that byte keeps the value 3.
		sample[3] = 20;
		sample[27] = 3;
		for (int i = 4; i < sample.length; i++)
			if (i != 27)
				sample[i] = (byte)i;

		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		// Starting IV of 8 bytes whose last byte is 0xff, so the next sample's IV shows the carry.
		encryptor.init(keyInfo(), new byte[] {0, 0, 0, 0, 0, 0, 0, (byte)0xff});
		PlayReadyEncryptionResult video = PlayReadyUtils.encryptVideo(encryptor, sample, 0, sample.length, 5);
		PlayReadyEncryptionResult audio = PlayReadyUtils.encryptAudio(encryptor, sample, 4, 20);
		// The video sample took the starting IV and the audio sample gets the next one: 0x00ff
		// plus 1 is 0x0100, carried into the second-to-last byte.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 0}, audio.getIV());

		byte[] out = video.getFragments().toByteArray();
		assertEquals(2, video.getSubSamples().size());
		// Pairs are {clear, encrypted}: 5 clear bytes are the 4-byte length plus one NAL header
		// byte, and 19 is the remaining 20 - 1 payload bytes; the second unit gives 5 and 3 - 1 =
		// 2.
		assertArrayEquals(new int[] {5, 19}, video.getSubSamples().get(0));
		assertArrayEquals(new int[] {5, 2}, video.getSubSamples().get(1));

		// the encrypted parts are one AES-CTR stream from IV || block 0; the clear parts are unchanged
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// The encrypted ranges start at 0 + 5 and 24 + 5 in the output and are joined, so one CTR
		// keystream decrypts them in order.
		encrypted.write(out, 5, 19);
		encrypted.write(out, 29, 2);
		Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
		// The counter block is the sample's 8-byte IV followed by an 8-byte block counter starting
		// at zero.
		ctr.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[] {0, 0, 0, 0, 0, 0, 0, (byte)0xff, 0, 0, 0, 0, 0, 0, 0, 0}));
		byte[] clear = ctr.doFinal(encrypted.toByteArray());
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(sample, 5, 19);
		expected.write(sample, 29, 2);
		assertArrayEquals(expected.toByteArray(), clear);
		// Length bytes and header bytes of both units must pass through unchanged.
		for (int i : new int[] {0, 3, 4, 24, 27, 28})
			assertEquals(sample[i], out[i]);

		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(video);
		// An entry with no subsample pairs, as the audio sample has.
		sampleData.add(new PlayReadySampleInfo(audio.getIV(), new java.util.ArrayList<int[]>()));
		sampleData.flush();
		assertEquals(2, sampleData.getCount());
		assertTrue(sampleData.isSubSamples());
		// The video entry is an 8-byte IV, a 2-byte pair count and two pairs of 6 bytes each; the
		// audio entry is the IV and a zero count, so 22 + 10 = 32.
		assertEquals(8 + 2 + 12 + 8 + 2, sampleData.getSize());
		assertEquals(1, sampleData.getFragments().size());

		ByteArrayOutputStream box = new ByteArrayOutputStream();
		// Three leading bytes stand in front of the sample data, and setFilePos(3) then skips
		// them.
		box.write(new byte[] {1, 2, 3});
		box.write(sampleData.getFragments().get(0).getBuffer());
		PlayReadySampleIndex index = new PlayReadySampleIndex();
		index.setFlags(PlayReadySampleIndex.FLAG_SUBSAMPLES);
		index.setFilePos(3);
		BytesReader reader = new BytesReader(box.toByteArray());
		// Sample 0 is read at the file position and sample 1 right after it; the final pointer
		// check shows the two reads together consume the whole box.
		PlayReadySampleInfo info = index.getSampleInfo(reader, 0);
		assertArrayEquals(video.getIV(), info.getIV());
		assertArrayEquals(new int[] {5, 2}, info.getSubSamples().get(1));
		assertArrayEquals(audio.getIV(), index.getSampleInfo(reader, 1).getIV());
		assertEquals(box.size(), reader.getFilePointer());
	}

	@Test
	public void vcasAndWidevineRegistrationsDoNotLogTheContentKey()
	{
		CencInfo info = new CencInfo();
		info.setKID(KID);
		info.setEncKeyBytes(KEY);

		// The root logger is set to INFO and given a writer appender so both registrations'
		// messages land in the string; level and appender are restored in finally so other tests
		// see the logger unchanged.
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger root = Logger.getRootLogger();
		Level level = root.getLevel();
		root.setLevel(Level.INFO);
		root.addAppender(appender);
		try
		{
			// the parameter name suffixes are hidden: one value is the stream name, system id and URL
			assertTrue(CencDRMInfoVCAS.ingestKeyParams(Collections.singletonMap("vcas", "u"), info, "vcas"));
			assertTrue(CencDRMInfoWidevine.ingestKeyParams(Collections.singletonMap("widevine", "u"), info, "widevine"));
		}
		finally
		{
			root.removeAppender(appender);
			root.setLevel(level);
		}
		assertTrue(log.toString(), log.toString().contains(KID));
		// The key's hex form is compared case-insensitively, so the key may not appear in the log
		// in either case.
		assertFalse(log.toString(), log.toString().toLowerCase().contains(BufferUtils.encodeHexString(KEY).toLowerCase()));
	}

	@Test
	public void keyInfosWithEqualKeysInSeparateArraysHashAlike()
	{
		PlayReadyKeyInfo a = keyInfo();
		PlayReadyKeyInfo b = keyInfo();
		// Separate arrays with equal contents: equality, hash code and set lookup must all go by
		// the key bytes, not by array identity.
		assertNotSame(a.getContentKey(), b.getContentKey());
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		Set<PlayReadyKeyInfo> keys = new HashSet<PlayReadyKeyInfo>();
		keys.add(a);
		assertTrue(keys.contains(b));
	}
}
