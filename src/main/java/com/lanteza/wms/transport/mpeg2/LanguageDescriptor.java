/*
 * Decodes the data of an ISO 639 language descriptor into language entries keyed by code, in the
 * order they appear.
 */
package com.lanteza.wms.transport.mpeg2;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ISO 639 language descriptor (tag 10): the language codes of a stream and their audio types.
 */
public class LanguageDescriptor extends Descriptor
{
	public class LanguageCode
	{
		public String code;
		public int audioType;

		public LanguageCode(String code, int audioType)
		{
			this.code = code;
			this.audioType = audioType;
		}
	}

	public Map<String, LanguageCode> codes = new LinkedHashMap<String, LanguageCode>();

	/**
	 * Builds an empty descriptor with tag 10, for code that fills codes itself.
	 */
	public LanguageDescriptor()
	{
		tag = 10;
	}

	public LanguageDescriptor(ByteBuffer buffer)
	{
		super(buffer);
	}

	@Override
	public void decodeDescriptorData(ByteBuffer buffer)
	{
		codes = new LinkedHashMap<String, LanguageCode>();
		// Each entry takes 4 bytes, a 3-byte code and an audio type, so 9 bytes of data give two
		// entries and the last byte is ignored. A repeated code replaces the earlier entry's value
		// but keeps its first position.
		while (buffer.remaining() >= 4)
		{
			byte[] code = new byte[3];
			buffer.get(code);
			String codeStr = new String(code, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
			codes.put(codeStr, new LanguageCode(codeStr, buffer.get() & 0xff));
		}
	}

	@Override
	public String toString()
	{
		return "LanguageDescriptor" + codes.keySet();
	}
}
