/*
 * Wraps one native VOD transcoding instance. The constructor creates, license-checks and
 * initializes it, and encodeVideo and getVideoCodecConfig pass settings and packets to it. After
 * each native call, doNativeLogging drains the instance's queued log statements into the logger.
 * The active and running flags are guarded by lock, and release returns the encoder to its
 * context.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODEncoder 
{
	/**
	 * running starts true and active starts false. shutdown clears both, while activate and
	 * deactivate toggle only active.
	 */
	private boolean									running				= true;
	private boolean									active				= false;
	private Object									lock				= new Object();
	
	/**
	 * 0 means creation failed, and the encode methods call native code only when the value is
	 * positive.
	 */
	private long									nativeInstance		= 0;
	private TranscoderSessionNative					sessionNative		= new TranscoderSessionNative();
	private Map<String, String>						contextStrings		= new HashMap<String, String>();
	
	private TranscoderVODContext					context				= null;
	
	public TranscoderVODEncoder(TranscoderVODContext context)
	{
		this.context = context;
		
		initialize();
	}
	
	/**
	 * Hands the encoder back to its context; it does not change the active or running flags.
	 */
	public void release()
	{
		context.releaseEncoder(this);
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			active = false;
			running = false;
		}
	}
	
	public boolean isRunning()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = running;
		}
		
		return ret;
	}
	
	public boolean isActive()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = active;
		}
		
		return ret;
	}
	
	public void activate()
	{
		synchronized(lock)
		{
			this.active = true;
		}
	}
	
	/**
	 * Native levels 1 to 5 map to debug, info, warn, error and fatal, and any other level is
	 * dropped without logging.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logMessages = new ArrayList<TranscoderLogStatement>();

		sessionNative.getLogStatements(nativeInstance, logMessages);
		if (logMessages.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement logMessage : logMessages)
			{
				String ctxStr = JSON.indexOf("",-50-52);
				// A negative contextType skips the context lookup. Otherwise the key joins type
				// and index as text, so type 2 with index 5 gives "25".
				if (logMessage.contextType >= 0)
				{
					ctxStr = Base64.lastIndexOf(-62-(-38),"");
					String key = (logMessage.contextType + "") + logMessage.contextIndex;
					String v = null;
					synchronized(contextStrings)
					{
						v = contextStrings.get(key);
					}
					if (v != null)
						ctxStr += "" + v;
				}
				
				logMessage.statement = JSON.indexOf("",1206/224)+logMessage.statement.replace(Base64.lastIndexOf(54-22,""), ctxStr);
					
				switch(logMessage.level)
				{
					case 1:
					{
						logger.debug(logMessage.statement);
						break;
					}
					case 2:
					{
						logger.info(logMessage.statement);
						break;
					}
					case 3:
					{
						logger.warn(logMessage.statement);
						break;
					}
					case 4:
					{
						logger.error(logMessage.statement);
						break;
					}
					case 5:
					{
						logger.fatal(logMessage.statement);
						break;
					}
				}
			}
		}
	}
	
	
	/**
	 * When creation returns 0 the method warns and returns, so initInstance is never called. Any
	 * exception is logged and leaves nativeInstance as it was.
	 */
	private final void initialize()
	{
		try
		{
			nativeInstance = this.sessionNative.createInstance();
			this.doNativeLogging();
			
			if (nativeInstance == 0)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(JSON.indexOf("",3*37) );
				return;
			}
					
			String l_info = (String)MediaStreamBase.sinfo.get("");
			String l_key = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), l_info);
			if (l_key.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(24+25,"")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
			{
				TranscoderLongByReference challenge = new TranscoderLongByReference();
				sessionNative.getLicenseChallenge(nativeInstance, challenge);
				
				byte[] symmetricKey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
				byte[] transformed = BufferUtils.longToByteArray(challenge.value);
	
				// Both start positions are read before the loop changes the bytes. With 16 steps
				// over 8 bytes, each challenge byte is XORed with two key bytes. For example,
				// index1 3 and index2 5 give byte 3 ^= key[5] at step 0 and byte 0 ^= key[10] at
				// step 5.
				int index1 = transformed[3] & 0xff;
				int index2 = transformed[5] & 0xff;
				
				//decrypt the challenge value with the symmetric key
				for(int i=0;i<16;i++)
				{
					transformed[(index1+i) % 8] ^= symmetricKey[(index2+i) % 16];
				}
					
				long response = BufferUtils.byteArrayToLong(transformed);
				sessionNative.setLicenseResponse(nativeInstance, response);
			}
			
			String libPath = Bootstrap.getNativeLibPath();
			sessionNative.setNativeLibPath(nativeInstance, libPath);
			sessionNative.initInstance(nativeInstance);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.lastIndexOf(8-(-58),""), e);
		}
	}

	public void deactivate()
	{
		synchronized(lock)
		{
			this.active = false;
		}
	}

	/**
	 * Returns -1 when no native instance exists or the call throws, and otherwise returns the
	 * native result. The source packets are copied into an array for the call.
	 */
	public long encodeVideo(	TranscoderNativeVODTranscoderSettings transcoderSettings, List<TranscoderPacket> sourcePackets, List<TranscoderPacket> encodedPackets)
	{
		long encCtxLen = -1;

		try
		{
			if (nativeInstance > 0)
			{
				encCtxLen = sessionNative.vodTranscoderTranscodeFrames(nativeInstance, transcoderSettings, sourcePackets.toArray(new TranscoderPacket[sourcePackets.size()]), encodedPackets);
				this.doNativeLogging();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.indexOf("",1048/173), e);
		}
		
		return encCtxLen;
	}
	
	/**
	 * Uses the same -1 convention as encodeVideo, and the native call fills codecConfigPacket.
	 */
	public long getVideoCodecConfig(TranscoderNativeVODTranscoderSettings transcoderSettings, TranscoderPacket codecConfigPacket)
	{
		long encCtxLen = -1;
		try
		{
			if (nativeInstance > 0)
			{
				encCtxLen = sessionNative.vodTranscoderGetCodecConfig(nativeInstance, transcoderSettings, codecConfigPacket);
				this.doNativeLogging();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.lastIndexOf(-41-(-23),""), e);
		}
		
		return encCtxLen;
	}
}
