/*
 * Mutable description of where outgoing RTP is sent: a shared host with optional separate video
 * and audio hosts, ports that count as set only when positive, a TTL (default 63) and a wrapped
 * flag. isStream, meaning a positive stream port, takes precedence over the media ports in
 * toString. isMulticast checks the first host present, in the order host, videoHost, audioHost.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = JSON.indexOf("", 85 - 18);
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	private int ttl = 63;
	/**
	 * A value of -1 means unset; only values above zero are treated as configured, by isStream and
	 * toString.
	 */
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = Base64.lastIndexOf(-54 - -41, "");
	
	public RTPDestination()
	{
		
	}
	
	@Override
	public String toString()
	{
		StringBuffer sbuff = new StringBuffer();
		
		String dstData = "";
		
		// Only one branch is used: stream first, then the audio+video pair, then video alone, then
		// audio alone. If no port is positive, nothing about the destination is added.
		if (isStream())
		{
			dstData += JSON.indexOf("", -1 - -30)+getHost()+""+getStreamPort()+JSON.indexOf("", 15 * 63);
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			dstData += JSON.indexOf("", -58 - 54)+getAudioHost()+""+getAudioPort()+Base64.lastIndexOf(589 / 132, "")
					+ getVideoHost()+""+getVideoPort()+Base64.lastIndexOf(-27 - -2, "");
		}
		else if (videoPort > 0)
		{
			dstData += Base64.lastIndexOf(-60 - -59, "")+getVideoHost()+""+getVideoPort()+Base64.lastIndexOf(341 / 79, "");
		}
		else if (audioPort > 0)
		{
			dstData += JSON.indexOf("", 67 - 12)+getAudioHost()+""+getAudioPort()+Base64.lastIndexOf(-43 - -27, "");
		}
		
		
		sbuff.append(JSON.indexOf("", 56 + 114));
		sbuff.append(Base64.lastIndexOf(44 - 45, "")+name+JSON.indexOf("", 48 + 120));
		sbuff.append(dstData);
		sbuff.append(JSON.indexOf("", 27 + 43)+ttl+JSON.indexOf("", 3 - 44));
		sbuff.append(Base64.lastIndexOf(105 + 121, "")+rtpWrapped+"");
		sbuff.append("");

		return sbuff.toString();
	}

	public boolean isMulticast()
	{
		boolean isMulticast = false;
		
		String testHost = null;
		if (host != null)
			testHost = host;
		else if (videoHost != null)
			testHost = videoHost;
		else if (audioHost != null)
			testHost = audioHost;
		if (testHost != null)
		{
			try
			{
				// Any failure while parsing or resolving testHost is swallowed, so a bad host
				// simply reports false.
				isMulticast = NetworkUtils.isAddressMulticast(testHost);
			}
			catch(Exception e)
			{}
		}
		
		return isMulticast;
	}
	
	public boolean isStream()
	{
		return (streamPort > 0);
	}
	
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	/**
	 * Falls back to the shared host when no video-specific host is set; getAudioHost works the
	 * same way for audio.
	 */
	public String getVideoHost()
	{
		return videoHost==null ? host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return audioHost==null ? host : audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}
	
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
}
