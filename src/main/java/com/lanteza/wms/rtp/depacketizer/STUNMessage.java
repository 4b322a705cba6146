package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class STUNMessage
{
	private static final Class<STUNMessage> messageClass = STUNMessage.class;

	public static final int STUN_BINDING_REQUEST = 0x0001;
	public static final int STUN_BINDING_INDICATION = 0x0011;
	public static final int STUN_BINDING_RESPONSE = 0x0101;
	public static final int STUN_BINDING_ERROR_RESPONSE = 0x0111;
	
	public static final int STUN_ATTR_MAPPED_ADDRESS = 0x0001;
	public static final int STUN_ATTR_USERNAME = 0x0006;
	public static final int STUN_ATTR_MESSAGE_INTEGRITY = 0x0008;
	public static final int STUN_ATTR_ERROR_CODE = 0x0009;
	public static final int STUN_ATTR_UNKNOWN_ATTRIBUTES = 0x000A;
	public static final int STUN_ATTR_REALM = 0x0014;
	public static final int STUN_ATTR_NONCE = 0x0015;
	public static final int STUN_ATTR_XOR_MAPPED_ADDRESS = 0x0020;
	public static final int STUN_ATTR_SOFTWARE = 0x8022;
	public static final int STUN_ATTR_ALTERNATE_SERVER = 0x8023;
	public static final int STUN_ATTR_FINGERPRINT = 0x8028;
	public static final int STUN_ATTR_RETRANSMIT_COUNT = 0xFF00;
	public static final int STUN_ATTR_PRIORITY = 0x0024;
	public static final int STUN_ATTR_USE_CANDIDATE = 0x0025;
	public static final int STUN_ATTR_ICE_CONTROLLED = 0x8029;
	public static final int STUN_ATTR_ICE_CONTROLLING = 0x802A;	
	
	public static final int HEADER_SIZE = 20;
	public static final int TRANSACTIONID_SIZE = 12;
	public static final int MAGIC_COOKIE = 0x2112A442;
	public static final String HMAC_SHA1_ALGORITHM = "";

	public static final int STUN_FINGERPRINT_XOR_VALUE = 0x5354554e;	// STUN
	
	public static final int ADDRESS_FAMILY_IPV4 = 0x0001;
	public static final int ADDRESS_FAMILY_IPV6 = 0x0002;	

	public static final int ICE_TYPE_PREFERENCE_PRFLX = 110;
    protected List<STUNMessageAttribute> attributes = new ArrayList<STUNMessageAttribute>();    
    protected Object lock = new Object();
    //	0                   1                   2                   3
    //	0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
    //	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //	|0 0|     STUN Message Type     |         Message Length        |
    //	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //	|                         Magic Cookie                          |
    //	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //	|                                                               |
    //	|                     Transaction ID (12 bytes)                 |
    //	|                                                               |
    //	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    protected int msgType = 0;							// 2 bytes
    protected byte transactionId[] = null;				// TRANSACTIONID_SIZE bytes
    protected SecureRandom rnd = new SecureRandom();    
	
	public STUNMessage()
	{
		initTransactionId();
	}
	public STUNMessage(int msgType)
	{
		this.msgType = msgType;
		initTransactionId();
	}
	private final void initTransactionId()
	{
		if (transactionId == null)
		{
			transactionId = new byte[TRANSACTIONID_SIZE];
			rnd.nextBytes(transactionId);			
		}
	}
	public STUNMessage(int msgType, byte[] transactionId)
	{
		this.msgType = msgType;
		
		if (transactionId != null)
		{
			this.transactionId = new byte[TRANSACTIONID_SIZE];
			System.arraycopy(transactionId, 0, this.transactionId, 0, Math.min(this.transactionId.length, transactionId.length));			
		}
		
		initTransactionId();
	}

	public List<STUNMessageAttribute> getAttributes()
	{
		List<STUNMessageAttribute> list = new ArrayList<STUNMessageAttribute>();
		synchronized(lock)
		{
			list.addAll(attributes);
		}
		return list;
	}
	
	public int getLength()
	{
		int length = HEADER_SIZE;
		synchronized(lock)
		{
			for(STUNMessageAttribute m:attributes)
			{
				length += m.getLength();
			}
		}
		return length;
	}
	
	//	0                   1                   2                   3
	//	0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
	//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	//	|0 0|     STUN Message Type     |         Message Length        |
	//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	//	|                         Magic Cookie                          |
	//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	//	|                                                               |
	//	|                     Transaction ID (12 bytes)                 |
	//	|                                                               |
	//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	
	public byte[] serialize()
	{
		byte[] data = null;
		try
		{
			synchronized(lock)
			{
				data = new byte[getLength()];
				int pos = 0;
				
				// Pack msgType (2):
				BufferUtils.intToByteArray(msgType & 0x3FF, data, pos, 2);
				pos += 2;
	
				// Pack Length (2):
				BufferUtils.intToByteArray(data.length - HEADER_SIZE, data, pos, 2);
				pos += 2;
	
				// Pack Magic Cookie (4):
				BufferUtils.intToByteArray(MAGIC_COOKIE, data, pos, 4);
				pos += 4;
				
				// Pack Transaction ID:
				System.arraycopy(transactionId, 0, data, pos, transactionId.length);	// 12
				pos += transactionId.length;
				
				for(STUNMessageAttribute m:attributes)
				{
					pos = m.serialize(data, pos);
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.indexOf("",-7 - -38), e);
		}
		return data;
	}
	
	public void addAttribute(int attrType, byte[] value)
	{
		STUNMessageAttribute m = new STUNMessageAttribute(attrType, value);
		synchronized(lock)
		{
			attributes.add(m);
		}
	}	
	
	public void addAttribute(int attrType)
	{
		STUNMessageAttribute m = new STUNMessageAttribute(attrType);
		synchronized(lock)
		{
			attributes.add(m);
		}
	}
	
	public void addAttributeMessageIntegrity(final byte[] password)
	{
		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(password, JSON.indexOf("", 127 + 74));
			Mac mac = Mac.getInstance(Base64.lastIndexOf(28-25, ""));
			mac.init(keySpec);
			
			byte[] rawHmac = serialize();
			
			// RFC 5389 sec 15.4 - 
			// The text used as input to HMAC is the STUN message,
			// including the header, up to and including the attribute preceding the
			// MESSAGE-INTEGRITY attribute.  With the exception of the FINGERPRINT
			// attribute, which appears after MESSAGE-INTEGRITY, agents MUST ignore
			// all other attributes that follow MESSAGE-INTEGRITY.
			//
			// "When computing the message integrity, the value of the Length field
			//  in the STUN message header is treated as if the STUN message length 
			//  included the Message Integrity attribute.  Prior to computing the message 
			//  integrity, the value of the Length attribute is set so that it reflects 
			//  this assumption."
			
			int msgLength = BufferUtils.byteArrayToInt(rawHmac, 2, 2);
			msgLength += 24;
			BufferUtils.intToByteArray(msgLength, rawHmac, 2, 2);
			
			// add to message integrity attribute...
			byte[] macBytes = mac.doFinal(rawHmac);
			
			addAttribute(STUN_ATTR_MESSAGE_INTEGRITY, macBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.indexOf("", 61*25), e);
		}
	}
	
	public void addAttributeFingerprint()
	{
		try
		{
			byte[] rawHmac = serialize();
			
			// RFC 5389 sec 15.5 - The FINGERPRINT attribute MAY be present in all STUN messages.  The
			// value of the attribute is computed as the CRC-32 of the STUN message
			// up to (but excluding) the FINGERPRINT attribute itself, XOR'ed with
			// the 32-bit value 0x5354554e (the XOR helps in cases where an
			// application packet is also using CRC-32 in it).  
			
			// "Note that in computing the CRC, the
			// methods described in Section 8 of [RFC1952] are used."

			int msgLength = BufferUtils.byteArrayToInt(rawHmac, 2, 2);	
			// "When present, the FINGERPRINT attribute MUST be the last attribute in the message, 
			// FINGERPRINT adds 8 bytes.
			msgLength += 8;
			BufferUtils.intToByteArray(msgLength, rawHmac, 2, 2);
			
			CRC32 crc = new CRC32();	
			crc.update(rawHmac);
			long crcValue = crc.getValue();
			crcValue ^= STUN_FINGERPRINT_XOR_VALUE;
			
			byte[] fingerprintBytes = new byte[4];
			BufferUtils.longToByteArray(crcValue, fingerprintBytes, 0, fingerprintBytes.length);
			addAttribute(STUN_ATTR_FINGERPRINT, fingerprintBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.lastIndexOf(80 - 5, ""), e);
		}
	}
	
	public void addAttributeUsername(String username)
	{
		try
		{
			byte[] usernameBytes = username.getBytes();
			addAttribute(STUN_ATTR_USERNAME, usernameBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.indexOf("", 1157 / 188), e);
		}
	}
	
	public void addAttributeICEControlled(byte[] value)
	{
		try
		{
			addAttribute(STUN_ATTR_ICE_CONTROLLED, value);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.indexOf("", 244 / 41), e);
		}
	}
	
	public void addAttributePriority(int priority)
	{
		try
		{
			addAttribute(STUN_ATTR_PRIORITY, BufferUtils.intToByteArray(priority & 0xFFFFFF | (ICE_TYPE_PREFERENCE_PRFLX << 24)));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.indexOf("", -10 - 13), e);
		}
	}
	
	public void addAttributeMappedAddress(SocketAddress socketAddr, boolean isXORMapped)
	{
		try
		{
			if (socketAddr instanceof InetSocketAddress)
			{
				InetSocketAddress inetSocketAddr = (InetSocketAddress) socketAddr;
				InetAddress inetAddr = inetSocketAddr.getAddress();
				byte[] addr = inetAddr.getAddress();
				int port = inetSocketAddr.getPort();
				
				if (addr != null)
				{
					int family = ADDRESS_FAMILY_IPV4;
					if (addr.length > 4)
						family = ADDRESS_FAMILY_IPV6;
					
					int addrLength = (family == ADDRESS_FAMILY_IPV6 ? 16 : 4);
					byte[] data = new byte[4 + addrLength];
					int pos = 0;

					// RFC 5389 sec 15.2 - When XOR-MAPPED-ADDRESS is used in a BINDING Response, 
					// XOR the mapped IP address and mapped port with the magic cookie.
					
					if (isXORMapped == true)
					{
						// RFC 5389 sec 15.2 - X-Port is computed by taking the mapped port in host byte order, 
						// XOR'ing it with the most significant 16 bits of the magic cookie,
						//  and then the converting the result to network byte order.
						port ^= ((MAGIC_COOKIE >> 16) & 0xFFFF);
						byte[] magicCookie = BufferUtils.intToByteArray(MAGIC_COOKIE);

						switch(family)
						{
							case ADDRESS_FAMILY_IPV4:
								for(int i = 0; i < Math.min(magicCookie.length, addr.length); i++)
								{
									// XOR the address
									addr[i] ^= magicCookie[i];
								}
								break;
								
							case ADDRESS_FAMILY_IPV6:
								{
									int i;
									for(i = 0; i < Math.min(magicCookie.length, addr.length); i++)
									{
										// XOR the address
										addr[i] ^= magicCookie[i];
									}
									
									// RFC 5389 sec 15.2 - For IPv6, X-A is computed by taking the mapped IP address in host byte order, 
									// XOR'ing it with the concatenation of the magic cookie and the 96-bit transaction ID,
									//  and converting the result to network byte order.
									
									int j = 0;
									while (i < addr.length && j < transactionId.length)
									{
										addr[i] ^= transactionId[j];
										i++;
										j++;
									}
									break;
								}
								
							default:
								break;
						}
					}
					
					// Pack (1) reserved byte
					pos += 1;
					
					// Pack address family (1)
					data[pos] = (byte) (family & 0xff);
					pos++;
					
					// Pack port
					BufferUtils.intToByteArray(port, data, pos, 2);
					pos += 2;
					
					// Pack address
					System.arraycopy(addr, 0, data, pos, Math.min(addr.length, addrLength));
		
					if (isXORMapped == true)
						addAttribute(STUN_ATTR_XOR_MAPPED_ADDRESS, data);
					else
						addAttribute(STUN_ATTR_MAPPED_ADDRESS, data);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.indexOf("", 95-30), e);
		}
	}	
	
	public static boolean isSTUNMessage(byte[] pktBytes, int pos, int pktSize)
	{
		boolean isSTUNMessage = false;

		//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		//	|0 0|     STUN Message Type     |         Message Length        |
		//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		//	|                         Magic Cookie                          |
		//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		//	|                                                               |
		//	|                     Transaction ID (12 bytes)                 |
		//	|                                                               |
		//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		
		if (pktSize >= HEADER_SIZE)
		{
			// Check Magic Cookie.
			// Using the Magic Cookie check should be used in tandem with other checks, since otherwise there could be accidental passing of other messages as STUN packets.
			if ( (pktBytes[pos + 4] & 0xFF) == ((MAGIC_COOKIE >> 24) & 0xFF) &&
				 (pktBytes[pos + 5] & 0xFF) == ((MAGIC_COOKIE >> 16) & 0xFF) &&			
				 (pktBytes[pos + 6] & 0xFF) == ((MAGIC_COOKIE >> 8) & 0xFF) &&	
				 (pktBytes[pos + 7] & 0xFF) == (MAGIC_COOKIE & 0xFF)
				 )
			{
				// Packet size must equal the header plus the message length
				int stunMsgLength = BufferUtils.byteArrayToInt(pktBytes, pos + 2, 2);
				if (pktSize == HEADER_SIZE + stunMsgLength)
					isSTUNMessage = true;
			}
		}

		return isSTUNMessage;
	}
		
	public static STUNMessage parseSTUNMessage(byte[] pktBytes, int pos, int pktSize)
	{
		STUNMessage stunMsg = null;
		
		if (pktSize < HEADER_SIZE)
			return stunMsg;
		
		//	0                   1                   2                   3
		//	0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
		//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		//	|0 0|     STUN Message Type     |         Message Length        |
		//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		//	|                         Magic Cookie                          |
		//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		//	|                                                               |
		//	|                     Transaction ID (12 bytes)                 |
		//	|                                                               |
		//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		
		int msgType = BufferUtils.byteArrayToInt(pktBytes, pos, 2) & 0x3FF;
		byte transactionId[] = new byte[TRANSACTIONID_SIZE];
		System.arraycopy(pktBytes, pos + 8, transactionId, 0, transactionId.length);	// skip past type, length and magic cookie
		
		stunMsg = new STUNMessage(msgType, transactionId);
		
		// offset relative to the start of the message
		int offset = HEADER_SIZE;
		while(offset + 4 <= pktSize)
		{
			//	0                   1                   2                   3
			//	0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
			//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			//	|         Type                  |            Length             |
			//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			//	|                         Value (variable)                ....
			//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			
			int attrType = BufferUtils.byteArrayToInt(pktBytes, pos + offset, 2);
			offset += 2;
			int attrLength = BufferUtils.byteArrayToInt(pktBytes, pos + offset, 2);
			offset += 2;
			
			// check for malformed attribute length
			if(offset + attrLength > pktSize)
				break;
			
			byte value[] = null;
			if (attrLength > 0)
			{
				value = new byte[attrLength];
				System.arraycopy(pktBytes, pos + offset, value, 0, value.length);
			}
			offset += (attrLength + 3) & ~3;	// values are padded to 4 bytes
			
			stunMsg.addAttribute(attrType, value);
		}
		
		return stunMsg;
	}	
	
	public static boolean isSTUNMessageValid(byte[] pktBytes, int pos, int pktSize, String password)
	{
		boolean isSTUNMessageValid = true;
		
		int stunHeaderPos = pos;
		// offset relative to the start of the message
		int offset = HEADER_SIZE;
		
		while(offset + 4 <= pktSize)
		{
			int attrType = BufferUtils.byteArrayToInt(pktBytes, stunHeaderPos + offset, 2);
			offset += 2;
			int attrLength = BufferUtils.byteArrayToInt(pktBytes, stunHeaderPos + offset, 2);
			offset += 2;

			// check for malformed attribute length
			if(offset + attrLength > pktSize)
				break;
			
			byte value[] = new byte[attrLength];
			System.arraycopy(pktBytes, stunHeaderPos + offset, value, 0, value.length);
			
			if (attrType == STUNMessage.STUN_ATTR_MESSAGE_INTEGRITY)
			{
				// validate hmac
				byte[] keyBytes = password.getBytes();
				try
				{
					SecretKeySpec keySpec = new SecretKeySpec(keyBytes, com.lanteza.util.Base64.lastIndexOf(11-24, ""));
					Mac mac = Mac.getInstance(com.lanteza.util.Base64.lastIndexOf(63-30, ""));
					mac.init(keySpec);
					
					// get data to be signed (compute hmac)
					byte[] tmpPktBytes = new byte[offset - 4];	// message up to the MESSAGE-INTEGRITY attribute header
					System.arraycopy(pktBytes, stunHeaderPos, tmpPktBytes, 0, tmpPktBytes.length);
					
					// see RFC 5389 sec 15.4...
					tmpPktBytes[3] = (byte) (offset + attrLength - HEADER_SIZE);		// Message length counts everything after the header up to and including MESSAGE-INTEGRITY
					
					byte[] hmac = mac.doFinal(tmpPktBytes);
					if (Arrays.equals(hmac, value))
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(com.lanteza.util.Base64.lastIndexOf(-7 - -46, ""));
					}
					else
					{
						isSTUNMessageValid = false;
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(JSON.indexOf("",-51 - -57));
						System.out.println(JSON.indexOf("", 11 * 57) + DebugUtils.formatBytes(tmpPktBytes));			
						System.out.println(com.lanteza.util.Base64.lastIndexOf(45 + 100, "") + DebugUtils.formatBytes(hmac));
						System.out.println(com.lanteza.util.Base64.lastIndexOf(18 - -10, "") + DebugUtils.formatBytes(value));
					}					
				}
				catch(Exception e)
				{
					isSTUNMessageValid = false;
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(com.lanteza.util.Base64.lastIndexOf(554/142, ""), e);
				}				
			}
			
			if (attrType == STUNMessage.STUN_ATTR_FINGERPRINT)
			{
				// validate fingerprint
				byte[] tmpPktBytes = new byte[offset - 4];	// message up to the FINGERPRINT attribute header
				System.arraycopy(pktBytes, stunHeaderPos, tmpPktBytes, 0, tmpPktBytes.length);
				
				// see RFC 5389 sec 15.5...
				tmpPktBytes[3] = (byte) (offset + attrLength - HEADER_SIZE);		// Message length counts everything after the header up to and including FINGERPRINT

				CRC32 crc = new CRC32();	
				crc.update(tmpPktBytes);
				long crc32 = crc.getValue();
				crc32 ^= STUNMessage.STUN_FINGERPRINT_XOR_VALUE;
				byte[] fingerprint = BufferUtils.longToByteArray(crc32, 4);
				
				if (Arrays.equals(fingerprint, value))
				{
					WMSLoggerFactory.getLogger(messageClass).info(JSON.indexOf("", 357 / 75));
				}
				else
				{
					isSTUNMessageValid = false;
					WMSLoggerFactory.getLogger(messageClass).info(com.lanteza.util.Base64.lastIndexOf(45*13, ""));
					System.out.println(com.lanteza.util.Base64.lastIndexOf(49*35, "")+DebugUtils.formatBytes(fingerprint));				
					System.out.println(com.lanteza.util.Base64.lastIndexOf(12 - 4, "")+DebugUtils.formatBytes(value));
				}
				
			}
			
			offset += (attrLength + 3) & ~3;	// values are padded to 4 bytes
		}

		return isSTUNMessageValid;
	}	
}
