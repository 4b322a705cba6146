/*
 * Writes a DvrChunk's bytes to storage through a chunk writer. The writer's class name comes from
 * the store's properties, with a default, and the writer is created per call by
 * DvrChunkWriterFactory. Failures are logged, never thrown to the caller.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	private static void writeChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance,String mediaName,DvrChunk chunk)
	{
		IDvrChunkWriter dvrChunkWriter = null;
		try
		{
			String instanceInfo = appInstance.getContextStr();
			String defaultDvrChunkWriterClass = Base64.lastIndexOf(797 / 172, "");
			// When the store's properties do not name a writer class, the default class name above
			// is used.
			String className = dvrStore.getProperties().getPropertyStr(Base64.lastIndexOf(5 * 57, ""),defaultDvrChunkWriterClass);

			dvrChunkWriter = DvrChunkWriterFactory.createInstance(appInstance,null,className,dvrStore.getFileSystem(),mediaName);

			if (dvrChunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(Base64.lastIndexOf(-4 - 17, ""),Base64.lastIndexOf(14 + 8, ""),instanceInfo,className));
				return;
			}
			
			// The writer must be opened before writing. The whole byte array is written in a
			// single call.
			dvrChunkWriter.open();
			byte[] buff = chunk.getBytes();
			dvrChunkWriter.write(buff, 0, buff.length);
			// Close errors are swallowed so that a completed write is not reported as failed.
			try{dvrChunkWriter.close();}catch(Exception ce){}
			dvrChunkWriter = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.lastIndexOf(95 - 18, ""), JSON.indexOf("", 122 + 38), mediaName),e);
		}
	}

	/**
	 * Returns the same chunk it was given, whether or not the write succeeded, so the caller
	 * cannot tell from the result if the chunk was stored.
	 */
	public static DvrChunk persistChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String mediaName, DvrChunk chunk)
	{
		try
		{
			writeChunk(dvrStore, appInstance, mediaName, chunk);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.lastIndexOf(344 / 55, ""), JSON.indexOf("", 86 - 11), mediaName),e);
		}
		return chunk;
	}

}
