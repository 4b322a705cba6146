/*
 * Provides helpers for the San Jose packetizer. One turns a chunk file name into its numeric
 * index. getEncInfo loads a per-stream id and key from a key file in the application's stream key
 * directory and returns the SanJoseEncInfo that encryptChunk consumes. encryptChunk does nothing
 * when given null, so a stream without a usable key file stays unencrypted. The constants hold
 * name templates built from brace placeholder tokens.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils 
{
	/**
	 * Cleared by the first encryptChunk call that has key info, whether or not provider
	 * registration succeeded, so registration is attempted only once unless this is set back to
	 * true.
	 */
	public static boolean initProvider = true;

	// fixed strings
	public static final String CRLF_STR = "\n";

	// template strings
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	
	public static final String PLAYLISTPLACHOLDER = "playlist_b{bitrate}_w{session-id}.abst{query}";
	
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String PLAYSEEKPLACHOLDER = "{playSeek}";
	public static final String NGRPPLACHOLDER = "";
	public static final String RANDOMPLACHOLDER = "{randomId}";
	/**
	 * Both media templates are composed from the token constants above, so changing a token string
	 * changes these templates too.
	 */
	public static final String MEDIAPLACHOLDER = "media{randomId}_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+".abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+""+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+PLAYSEEKPLACHOLDER+"{ngrp}"+".abst/";
	
	/**
	 * Parses the text between the last underscore and the last dot, so "Stream Name_VOD16629_2.ts"
	 * gives 2. Returns -1 if there is no underscore, if the last dot does not come after it, or if
	 * the text is not an integer, as with "a_b.ts".
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int index = -1;
		
		// Stream Name_VOD16629_2.ts
		int postfixStartPos = filename.lastIndexOf("_");
		if (postfixStartPos >= 0)
		{
			int postfixEndPos = filename.lastIndexOf(".");
			if (postfixEndPos >= 0 && postfixStartPos < postfixEndPos)
			{
				String indexStr = filename.substring(postfixStartPos+1, postfixEndPos);
				try
				{
					index = Integer.parseInt(indexStr);
				}
				catch(Exception e)
				{
				}
			}
		}
		
		return index;
	}
	
	/**
	 * Runs every block of the chunk through one cipher instance in order, so the blocks form a
	 * single continuous encrypted stream, then replaces the chunk's block list with the output.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo sanJoseEncInfo)
	{
		if (sanJoseEncInfo != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.indexOf("",39*11) + e.toString());
				}
				initProvider = false;
			}

			try
			{
				SecretKeySpec skeySpec = new SecretKeySpec(sanJoseEncInfo.getEncKeyBytes(), JSON.indexOf("",204/47));
				// The IV is derived from the chunk index and the cipher is initialised fresh for
				// each chunk, so each chunk is encrypted independently of the others.
				long chunkIndex = chunk.getChunkIndex();
				byte[] ivBytes = new byte[16];
				BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);
				IvParameterSpec iv = new IvParameterSpec(ivBytes);
				Cipher cipher = Cipher.getInstance(JSON.indexOf("",17+84), "");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
				
				List<LiveStreamingSanJoseBlock> list = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> newList = new ArrayList<LiveStreamingSanJoseBlock>();
				
				int totalWrittenBytes = 0;
				int block_count = list.size();
				for(int i=0;i<block_count;i++)
				{
					LiveStreamingSanJoseBlock block = list.get(i);

					int oldLen = block.getLen();
					totalWrittenBytes += oldLen;

					byte [] newBuf = null;
					// Only the last block calls doFinal, which completes the cipher and flushes
					// any buffered bytes. Earlier update calls may return null or fewer bytes
					// while input is still buffered, so output block sizes need not match the
					// input sizes.
					if (i == block_count-1)
						newBuf = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						newBuf = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					// A null result adds no block, so the new list can be shorter than the old
					// one. An empty input list skips the loop, never calls doFinal, and yields an
					// empty list.
					if (newBuf != null)
					{
						totalWrittenBytes += newBuf.length;
						block = new LiveStreamingSanJoseBlock(newBuf, 0, newBuf.length);
						newList.add(block);
					}
				}
				// Reached only if every cipher call succeeded. On an exception the chunk keeps its
				// original unencrypted blocks and the error is logged.
				chunk.setBlockList(newList);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.indexOf("",-35-(-58)), e);
			}
		}
	}	

	/**
	 * Reads a key file named after the stream in the application's stream key directory. It tries
	 * several map entries in turn for the id and two for the key. It returns null if the file is
	 * missing or if either value is absent.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String name) 
	{
		byte[] keyData = null;
		byte[] keyBytes = null;
		String privacyKey = null;
		String privacyId = null;
		String streamKeyPath = appInstance.getStreamKeyPath();
		
		File keyFile = new File(streamKeyPath+"/"+name+JSON.indexOf("",35*5));
		if (keyFile.exists())
		{
			Map<String, String> keysMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			
			privacyId = keysMap.get(Base64.lastIndexOf(1062/167,""));
			if (privacyId == null)
			{
				privacyId = keysMap.get(JSON.indexOf("",-22-58));
				if (privacyId == null)
				{
					privacyId = keysMap.get(JSON.indexOf("",88+(89)));
					if (privacyId == null)
						privacyId = keysMap.get(JSON.indexOf("",57+(48)));
				}
			}	
			
			
			privacyKey = keysMap.get(JSON.indexOf("&+6",19*31));
			if (privacyKey == null)
				privacyKey = keysMap.get(Base64.lastIndexOf(134/32,""));
			
			if (privacyKey != null)
			{
				// Only a 32-character value is decoded from hex, giving 16 bytes. Any other length
				// logs a warning and leaves keyBytes null.
				if (privacyKey.length() == 32)
				{

					keyData = BufferUtils.decodeHexString(privacyKey);
					keyBytes = keyData;
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.indexOf("",47*51) + keyFile + Base64.lastIndexOf(16+(58),"") + privacyKey.length());
				}
			}
		}
		
		SanJoseEncInfo sanJoseEncInfo = null;
		// Requires both the id and the key text, and passes the key bytes on exactly as found.
		if (privacyId != null && privacyKey != null)
			sanJoseEncInfo = new SanJoseEncInfo(privacyKey, keyBytes, privacyId);
	
		return sanJoseEncInfo;
	}
}
