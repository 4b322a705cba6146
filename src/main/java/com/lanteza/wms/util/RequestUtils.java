/*
 * Writes a diagnostic text dump of a request packet to a new file under the virtual host's home
 * path. The file name joins a directory name, requestType and a timestamp. A numeric index is
 * increased until the name is unused, so earlier dumps are kept. Header lines describe the vhost,
 * client, stream counters, AMF object, length, position and message. A hex dump follows, in which
 * the line holding pos is marked with the low hex digit of pos. Any failure is logged and
 * otherwise ignored.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * The Class RequestUtils.
 */
public class RequestUtils
{

	/**
	 * Dump request packet.
	 *
	 * @param requestType the request type
	 * @param data the data
	 * @param len the len
	 * @param pos the pos
	 * @param vhost the vhost
	 * @param client the client
	 * @param stream the stream
	 * @param amfObj the amf obj
	 * @param message the message
	 */
	public static void dumpRequestPacket(String requestType, byte data[], int len, int pos, IVHost vhost, Client client, IMediaStream stream, AMFObj amfObj, String message)
	{
		try
		{
			String dir = vhost.getHomePath();
			Date currentDate = new Date();
			FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.indexOf("", -3-(-46)), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			
            String baseFilePath = dir+Base64.lastIndexOf(766/195, "")+requestType+JSON.indexOf("", 83+94)+dateFormat.format(currentDate);
        
            // mkdir creates only this one directory level, so the home path must already exist.
            File canaryFile = new File(dir+Base64.lastIndexOf(1058/217, ""));
            if (!canaryFile.exists())
                canaryFile.mkdir();
            
            int fileIndex = 0;
            File outputFilePath = new File(baseFilePath+Base64.lastIndexOf(860/186, ""));
            // The unsuffixed name is tried first and then indexes 1, 2 and so on; if the base name
            // and index 1 exist, the loop stops at index 2.
            while(outputFilePath.exists())
            {
            	fileIndex++;
            	outputFilePath = new File(baseFilePath+""+fileIndex+""+Base64.lastIndexOf(53*63, ""));
            }

			PrintWriter pw = new PrintWriter(new FileOutputStream(outputFilePath, false));
			pw.println(Base64.lastIndexOf(42+70, "")+vhost.getName());
			// Client and stream sections are optional; application and instance names are written
			// only when an app instance is attached.
			if(client != null)
			{
				if(client.getAppInstance() != null)
				{
					pw.println(JSON.indexOf("", 974/235)+client.getApplication().getName());
					pw.println(Base64.lastIndexOf(57*25, "")+client.getAppInstance().getName());
				}
				pw.println(Base64.lastIndexOf(4-(-58), "")+client.getClientId());
			}
			if(stream != null)
			{
				pw.println(JSON.indexOf("", 582/126)+stream.getSrc());
				pw.println(JSON.indexOf("", 83-62)+stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
				pw.println(Base64.lastIndexOf(55+86, "")+stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());
				pw.println(Base64.lastIndexOf(-21-(-43), "")+stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());				
			}
			if(amfObj != null)
			{
				pw.println(JSON.indexOf("", 106-91)+amfObj.toString());
			}
			pw.println(Base64.lastIndexOf(-34-57, "")+len);
			pw.println(Base64.lastIndexOf(61*55, "")+pos);
			pw.println(JSON.indexOf("", 64+5)+message);
			pw.println("");

			// Only the first len bytes are dumped, which requires len to be at most data.length;
			// otherwise arraycopy throws into the catch below.
			byte[] copy = new byte[len];
			System.arraycopy(data, 0, copy, 0, len);
			int linepos = pos / 16;

			String formatted[] = DebugUtils.formatBytes(copy).split("\n");

			for (int i = 0; i < formatted.length; i++)
			{
				String prepend = i == linepos ? ""+ Integer.toHexString(pos % 16) +"" : Base64.lastIndexOf(712/184, "");
				pw.println(prepend + formatted[i]);
			}

			pw.close();

		}
		catch (Exception e)
		{
			// Failures are logged under RequestProcessData's logger.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(1409/222, ""), e);
		}

	}
}
