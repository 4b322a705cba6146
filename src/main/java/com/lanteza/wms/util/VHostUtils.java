/*
 * Reads virtual-host XML configuration into server objects: host ports with their socket, SSL and
 * HTTP-provider settings, RTP datagram settings, HTTP streamer adapters, startup streams, caption
 * character mappings and MP3 tag maps. loadConfigFile is the main entry point. It parses the vhost
 * document and hands sub-elements to narrower loaders, which call one another in turn
 * (loadHostPortList to loadHostPort, then to loadHostPortSSLConfig, loadHostPortConfig and
 * loadHTTPProvider). The loaders wrap their parsing in try blocks that log failures, so one bad
 * element leaves the rest of the load running. Callers then see null, false or an unchanged target
 * instead of an exception. Tag names, XPath strings and default values all come from calls to
 * JSON.indexOf and Base64.lastIndexOf.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and declares no fields, so the loaders share no state beyond the
 * objects passed in to them.
 */
public class VHostUtils
{
	/**
	 * Does something only when the caller runs on a VHostWorkerThread, in which case it calls that
	 * thread's clear. On any other thread the call has no effect.
	 */
	public static void clearLoggingContext()
	{
		Thread t = Thread.currentThread();
		if (t != null && t instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).clear();
	}
	
	// parser factory that does not resolve external entities or external DTDs
	private static DocumentBuilderFactory newDocumentBuilderFactory()
	{
		// Every parser in this class comes from this factory, so the feature settings below apply
		// to every configuration file read here.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// If setFeature throws for one URI, the later setFeature calls are skipped, but the empty
		// catch still lets the factory be returned with the features set up to that point.
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch(Exception e)
		{
		}
		return factory;
	}
	
	/**
	 * Builds one HTTP provider from a provider element and registers it on hostPort. It reads a
	 * class name, creates an instance with the no-argument constructor, loads properties, applies
	 * the IHTTPProvider2 settings, adds the provider to the host port, then calls init. A
	 * reflection failure lands in the outer catch and the provider is skipped. Such failures
	 * include an unknown class, no usable constructor, or a class that does not implement
	 * IHTTPProvider. The vhost argument is not read.
	 */
	public static void loadHTTPProvider(Element configXMLNode, IVHost vhost, HostPort hostPort)
	{
		try
        {
        	XPathFactory pathFactory = XMLUtils.newXPathFactory();
        	// The XPath object is used only for the two IHTTPProvider2 property lookups further
        	// down.
        	XPath xpath = pathFactory.newXPath();
        	
        	Node providerClassNameNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", 29*63));
        	// A missing class-name element, a null value, or a value that is blank after trimming
        	// each ends the method quietly, with nothing added to the host port.
        	if (providerClassNameNode == null)
        		return;
        	
        	String providerClassNameStr = XMLUtils.getNodeValue(providerClassNameNode);
        	if (providerClassNameStr == null)
        		return;
        	
        	// Trimming lets the class name sit on its own indented line in the XML; for example, "
        	// a.b.P  " is loaded as "a.b.P".
        	providerClassNameStr = providerClassNameStr.trim();
        	if (providerClassNameStr.length() <= 0)
        		return;
        	
        	// Class.forName uses this class's loader and throws ClassNotFoundException for an
        	// unknown name, which jumps straight to the outer catch.
        	Class<?> providerClass = Class.forName(providerClassNameStr);
        	if (providerClass == null)
        	{
        		WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(1321/218, "") + providerClassNameStr + JSON.indexOf("", 49*45));
        		return;
        	}
        	
        	// The cast throws ClassCastException when the class is not an IHTTPProvider; the outer
        	// catch handles that as well.
        	IHTTPProvider httpProvider = (IHTTPProvider)providerClass.newInstance();
        	if (httpProvider == null)
        	{
        		WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(504/148, "") + providerClassNameStr + Base64.lastIndexOf(373/67, ""));
        		return;
        	}
        	
        	// Properties get their own try block so that a failure while reading them is logged
        	// and the provider is still registered, just without the loaded properties.
        	try
        	{
        		WMSProperties props = new WMSProperties();
				String rootElement = JSON.indexOf("", 657/134);
				// Copies the entries under the named child block of the provider element into a
				// fresh WMSProperties, which then replaces the provider's property set through
				// setProperties.
				XMLUtils.loadConfigProperies(configXMLNode, rootElement, props);
				httpProvider.setProperties(props);
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(-11-30,""),e);
        	}
        	
        	// Each getter's current value is passed as the fallback, so a request-filter or
        	// authentication element missing from the XML keeps whatever the provider already
        	// holds.
        	if (httpProvider instanceof IHTTPProvider2)
        	{
        		((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(1092/236, ""), configXMLNode, ((IHTTPProvider2)httpProvider).getRequestFilters()));
	        	((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(38+101, ""), configXMLNode, ((IHTTPProvider2)httpProvider).getAuthenticationMethod()));
        	}
        	
        	// The provider is added before init runs. A provider whose init throws therefore stays
        	// attached to the host port, and the exception is logged by the outer catch.
        	hostPort.addHttpProvider(httpProvider);
        	
    		if (httpProvider instanceof IHTTPProvider2)
    			((IHTTPProvider2)httpProvider).init();
        }
        catch(Exception e)
        {
        	// Reached for any reflection, cast or init failure; the provider is not added when the
        	// failure comes before the addHttpProvider call.
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 51*59),e);
        }
	}
	
	/**
	 * Copies up to eight optional RTP/UDP socket settings from child elements of configXMLNode
	 * into datagramConfig. Each setting is independent: a missing element leaves that field
	 * untouched, and a value that fails to parse is logged with its text while the other settings
	 * still apply.
	 */
	public static void loadDatagramConfig(Element configXMLNode, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{
			// All eight lookups run first and find child elements by tag name, so the order of the
			// elements in the XML has no effect on the result.
			Node reuseAddressNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", 1504/246));
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("",7*49));
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("",21*7));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("",-2 - -15));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(462 / 131, ""));
			Node trafficClassNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("",90+89));			
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(63+39,""));			
			Node maximumPacketSizeNode = XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(76-45,""));			
			
			if (reuseAddressNode != null)
			{
				String value = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean never throws. Any text other than a case-insensitive
					// "true", including null, gives false, so "yes" or "1" switches reuse-address
					// off rather than reaching this catch.
					datagramConfig.setReuseAddress(Boolean.parseBoolean(value));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 11*51) + value + JSON.indexOf("", 418 / 99), e);  			
				}
			}
			
			if (multicastBindToAddressNode != null)
			{
				String value = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					// Same boolean rule as above: only "true" in any letter case turns multicast
					// bind-to-address on.
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(value));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 680/158) + value + Base64.lastIndexOf(43+71, ""), e);  			
				}
			}
			
			if (multicastInterfaceAddressNode != null)
			{
				String value = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				// The interface address is the only plain string setting. A blank or
				// whitespace-only value is ignored so the existing address stays, and surrounding
				// spaces are trimmed before the value is stored.
				if (value != null && value.trim().length() > 0)
					datagramConfig.setMulticastInterfaceAddress(value.trim());
			}
			
			if (receiveBufferSizeNode != null)
			{
				String value = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// Integer.parseInt throws NumberFormatException for null, empty, non-numeric
					// or out-of-range text. For example, "64k" or "2147483648" is logged by the
					// inner catch and the buffer size is left as it was.
					datagramConfig.setReceiveBufferSize(Integer.parseInt(value));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", -59 - -9) + value + JSON.indexOf("", 513/75), e);  			
				}
			}
			if (sendBufferSizeNode != null)
			{
				String value = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					// Parsed like the receive buffer; no lower or upper bound is applied here
					// before the setter is called.
					datagramConfig.setSendBufferSize(Integer.parseInt(value));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 63*45) + value + Base64.lastIndexOf(53*9, ""), e);  			
				}
			}
			if (trafficClassNode != null)
			{
				String value = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					// The integer goes to the setter exactly as parsed, and this method checks no
					// range.
					datagramConfig.setTrafficClass(Integer.parseInt(value));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 606/119) + value + JSON.indexOf("", -9 - -33), e);  			
				}
			}
			
			if (multicastTimeoutNode != null)
			{
				String value = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					// The multicast timeout follows the same parse-or-log rule as the other
					// integer settings.
					datagramConfig.setMulticastTimeout(Integer.parseInt(value));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 42 - -10) + value + JSON.indexOf("", 7*21), e);  			
				}
			}
			if (maximumPacketSizeNode != null)
			{
				String value = XMLUtils.getNodeValue(maximumPacketSizeNode);
				try
				{
					// The maximum packet size also uses parseInt, so "1500" is accepted while
					// "1500 bytes" is logged and skipped.
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(value));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 671/181) + value + Base64.lastIndexOf(48-27, ""), e);  			
				}
			}
		}
		catch(Exception e)
        {
			// Only exceptions outside the per-setting try blocks get here, such as a failing tag
			// lookup; settings applied before that point stay applied.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 36-12),e);  			
        }
	}

	
	/**
	 * Applies up to eleven optional TCP socket settings from child elements of configXMLNode to
	 * hpc. It follows the same pattern as loadDatagramConfig: absent elements leave hpc unchanged,
	 * and values that fail to parse are logged and skipped individually. It is used for host
	 * ports, the NetConnection transport and the media caster, and the vhost argument is not read.
	 */
	public static void loadHostPortConfig(Element configXMLNode, IVHost vhost, HostPortConfig hpc)
	{
		try
		{
			// All eleven elements are looked up up front by tag name; the setters below then run
			// in a fixed order regardless of how the XML orders them.
			Node reuseAddressNode = XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(-2 - -37, ""));
			Node recvBufSizeNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", 61*35));
			Node readBufSizeNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", 1020/193));
			Node sendBufSizeNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", 15+36));
			Node trafficClassNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("",42-24));			
			Node keepAliveNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", 50+66));			
			Node oobInlineNode = XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(41*61, ""));			
			Node soLingerNode  = XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(36 - -63,""));			
			Node noDelyaNode = XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(23*43,""));			
			Node backlogNode = XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(50-24,""));		
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(configXMLNode,Base64.lastIndexOf(559/91,""));	

			
			if (backlogNode != null)
			{
				String value = XMLUtils.getNodeValue(backlogNode);
				try
				{
					// The acceptor backlog must be an integer; text that fails to parse leaves the
					// backlog unchanged and is logged with the offending value.
					hpc.setAcceptorBackLog(Integer.parseInt(value));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 49*45) + value + JSON.indexOf("", 25*49), e);  			
				}
			}
			
			if (reuseAddressNode != null)
			{
				String value = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean treats anything but "true" (in any letter case) as
					// false, so this catch cannot fire for bad text.
					hpc.setReuseAddress(Boolean.parseBoolean(value));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(922/161, "") + value + Base64.lastIndexOf(61*31, ""), e);  			
				}
			}

			if (recvBufSizeNode != null)
			{
				String value = XMLUtils.getNodeValue(recvBufSizeNode);
				try
				{
					// Receive, read and send buffer sizes are three separate elements, each parsed
					// with Integer.parseInt and applied only when it parses.
					hpc.setReceiveBufferSize(Integer.parseInt(value));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(-30-23, "") + value + JSON.indexOf("", 903/251), e);  			
				}
			}
			
			if (readBufSizeNode != null)
			{
				String value = XMLUtils.getNodeValue(readBufSizeNode);
				try
				{
					hpc.setReadBufferSize(Integer.parseInt(value));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 43 - -17) + value + JSON.indexOf("", 14+84), e);  			
				}
			}

			if (sendBufSizeNode != null)
			{
				String value = XMLUtils.getNodeValue(sendBufSizeNode);
				try
				{
					hpc.setSendBufferSize(Integer.parseInt(value));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", -13 - -17) + value + JSON.indexOf("", 39*55), e);  			
				}
			}
			
			if (trafficClassNode != null)
			{
				String value = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					// The traffic class is passed to the setter as a plain int; no masking or
					// range check happens here.
					hpc.setTrafficClass(Integer.parseInt(value));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(287/79, "") + value + JSON.indexOf("", -52-32), e);  			
				}
			}
			
			if (keepAliveNode != null)
			{
				String value = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					// Keep-alive, out-of-band inline and no-delay use the boolean rule, so a
					// misspelt "ture" switches the option off.
					hpc.setKeepAlive(Boolean.parseBoolean(value));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(37*45, "") + value + JSON.indexOf("", -28 - -59), e);  			
				}
			}
			
			if (oobInlineNode != null)
			{
				String value = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					hpc.setOobInline(Boolean.parseBoolean(value));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(8+83, "") + value + JSON.indexOf("", 278/86), e);  			
				}
			}
			
			if (soLingerNode != null)
			{
				String value = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// SO_LINGER is read as an integer; the value is handed to the setter
					// unchanged, with no mapping of negative numbers here.
					hpc.setSoLinger(Integer.parseInt(value));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 803/166) + value + JSON.indexOf("", 183/36), e);  			
				}
			}
			
			if (noDelyaNode != null)
			{
				String noDelaySetStr = XMLUtils.getNodeValue(noDelyaNode);
				try
				{
					// Follows the same boolean rule as the other flags.
					hpc.setTcpNoDelay(Boolean.parseBoolean(noDelaySetStr));
				}
				catch(Exception e)
				{
	        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(106+94, "") + noDelaySetStr + Base64.lastIndexOf(121+73, ""), e);  			
				}
			}
			
			if (connectionTimeoutNode != null)
				{
					String value = XMLUtils.getNodeValue(connectionTimeoutNode);
					try
					{
						// The connection timeout is parsed as an int; its unit is whatever
						// HostPortConfig expects, as nothing here converts it.
						hpc.setConnectionTimeout(Integer.parseInt(value));
					}
					catch(Exception e)
					{
		        		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 770/213) + value + Base64.lastIndexOf(826/189, ""), e);  			
					}
				}
		}
		catch(Exception e)
        {
			 // Catches failures outside the per-setting blocks; settings applied before the
			 // failure remain on hpc.
			 WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 8+44),e);  			
        }		
	}

	/**
	 * Returns a new HostPortSSLConfig only when both the key store path element and the password
	 * element exist. Otherwise, or if an exception is thrown before creation, it returns null and
	 * loadHostPort leaves the host port without SSL. An exception after creation returns the
	 * partly filled object, because sslConfig is assigned before the optional fields are read.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element configXMLNode, IVHost vhost)
	{
		HostPortSSLConfig sslConfig = null;
		
		try
		{
	        XPathFactory pathFactory = XMLUtils.newXPathFactory();
	        pathFactory.newXPath();

        	Node keyStorePathNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", 27*9));
        	Node keyStorePassNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", 35*19));
        	Node keyStoreTypeNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", 63 - -15));
        	Node sslProtocolNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", -17-15));
        	Node algorithmNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", 48+106));
        	Node enabledCiphersNode = XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(361/68,""));
        	Node enabledProtocolsNode = XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(4-54,""));

        	// Both required elements must be present; the optional type, protocol, algorithm,
        	// cipher and protocol-list elements only override values when they exist.
        	if (keyStorePathNode != null && keyStorePassNode != null)
        	{
	        	sslConfig = new HostPortSSLConfig();
	        	
        		String keyStorePathStr = XMLUtils.getNodeValue(keyStorePathNode);        		
        		String keyStorePassStr = XMLUtils.getNodeValue(keyStorePassNode);
	        	// Path and password are copied exactly as read, with no trimming and no check that
	        	// the key store can be opened.
	        	sslConfig.setKeyStorePath(keyStorePathStr);
	        	sslConfig.setKeyStorePass(keyStorePassStr);
	        	
	        	// Each optional override is applied only when its element exists; otherwise the
	        	// HostPortSSLConfig keeps its own default for that field.
	        	if (keyStoreTypeNode != null)
	        	{
	        		String keyStoreTypeStr = XMLUtils.getNodeValue(keyStoreTypeNode);       		
	        		sslConfig.setKeyStoreType(keyStoreTypeStr);
	        	}
	        	if (sslProtocolNode != null)
	        	{
	        		String sslProtocolStr = XMLUtils.getNodeValue(sslProtocolNode);        		
	        		sslConfig.setSSLProtocol(sslProtocolStr);
	        	}
	        	if (algorithmNode != null)
	        	{
	        		String algorithmNodeStr = XMLUtils.getNodeValue(algorithmNode);
	        		sslConfig.setAlgorithm(algorithmNodeStr);
	        	}
	        	if (enabledCiphersNode != null)
	        	{
	        		String enabledCiphersStr = XMLUtils.getNodeValue(enabledCiphersNode);
	        		if (enabledCiphersStr.length() > 0)
	        		{
	        			String cipherArray[] = enabledCiphersStr.split("");
	        			List<String> cipherList = new ArrayList<String>();
	        			for(int i=0; i<cipherArray.length; i++)
	        			{
	        				String cipherStr = cipherArray[i].trim();
	        				if(cipherStr.length() > 0)
	        					cipherList.add(cipherStr);
	        			}
	        			
	        			// setCipherSuites is called only when at least one trimmed, non-empty name
	        			// remains. A cipher element holding only whitespace therefore leaves the
	        			// cipher list at its default instead of setting an empty array.
	        			if (cipherList.size() > 0)
	        			{
	        				String cipherStrArray[] = new String[cipherList.size()];
	        				// toArray fills the pre-sized array and returns that same array,
	        				// because it is exactly as long as the list.
	        				cipherStrArray = cipherList.toArray(cipherStrArray);
	        				sslConfig.setCipherSuites(cipherStrArray);
	        			}
	        		}
	        	}
	        	if (enabledProtocolsNode != null)
	        	{
	        		String enabledProtocolsStr = XMLUtils.getNodeValue(enabledProtocolsNode);
	        		if (enabledProtocolsStr.length() > 0)
	        		{
	        			String protocolArray[] = enabledProtocolsStr.split("");
	        			List<String> protocolList = new ArrayList<String>();
	        			for(int i=0; i<protocolArray.length; i++)
	        			{
	        				String protocolStr = protocolArray[i].trim();
	        				if(protocolStr.length() > 0)
	        					protocolList.add(protocolStr);
	        			}
	        			
	        			// As with ciphers, setProtocols runs only when at least one non-blank
	        			// protocol name survives the trimming filter.
	        			if (protocolList.size() > 0)
	        			{
	        				String protocolStrArray[] = new String[protocolList.size()];
	        				protocolStrArray = protocolList.toArray(protocolStrArray);
	        				sslConfig.setProtocols(protocolStrArray);
	        			}
	        		}
	        	}
        	}
		}
		catch(Exception e)
        {
        	// Logs the failure; the return below then gives null or a partly filled config,
        	// depending on how far the load got.
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(142/32, ""),e);
        }
		return sslConfig;
	}

	/**
	 * Builds a HostPort from one host-port element. It needs a port element plus either a
	 * domain-name or an IP-address element; otherwise it logs an error and returns null. A
	 * portOverride of zero or more replaces the port in the XML, while a negative value means the
	 * XML port is parsed. After the basic fields it loads SSL, processor count, socket options,
	 * ident responses and finally the HTTP providers. Any exception after creation returns the
	 * partly built HostPort.
	 */
	public static HostPort loadHostPort(Element configXMLNode, IVHost vhost, int portOverride)
	{
		HostPort hostPort = null;
		try
		{
	        XPathFactory pathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = pathFactory.newXPath();

        	Node domainNameNode =  XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", 28-62));
        	Node ipAddressNode =  XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", 71-37));
        	Node portNode =  XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(87-39, ""));
        	Node sslFactoryClassNode =  XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", 35*41));
        	Node sslConfigNode =  XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(5*25, ""));
        	Node processorCountNode =  XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(7*51, ""));
        	Node httpMountPointsNode =  XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", 47*31));
        	// Either address element satisfies the test, but the port element is always required,
        	// even when portOverride will replace its value.
        	if ((domainNameNode != null || ipAddressNode != null) && portNode != null)
        	{
        		String domainNameStr = XMLUtils.getNodeValue(domainNameNode);
        		String ipAddressStr = XMLUtils.getNodeValue(ipAddressNode);
        		String portStr = XMLUtils.getNodeValue(portNode);
        		String sslFactoryClassStr = XMLUtils.getNodeValue(sslFactoryClassNode);
        		String processorCountStr = XMLUtils.getNodeValue(processorCountNode);
        		// Name and type come from getXMLPropertyStr with fallback strings, so they are set
        		// even when the element has no such entries.
        		String nameAtt = XMLUtils.getXMLPropertyStr(xpath, JSON.indexOf("", 278/56), configXMLNode, JSON.indexOf("", 49*31));
        		String typeStrAtt = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(5*29, ""), configXMLNode, JSON.indexOf("", 47*45));
           		
        		hostPort = new HostPort();
                hostPort.setName(nameAtt);
                hostPort.setTypeStr(typeStrAtt);

        		// When both address elements exist, the IP address is used and the domain name is
        		// ignored. Environment variables in the chosen value are expanded before it is
        		// stored.
        		if (ipAddressNode != null)
        		{
        			if (ipAddressStr != null)
        				ipAddressStr = SystemUtils.expandEnvironmentVariables(ipAddressStr);
        			hostPort.setIpAddress(ipAddressStr);
	        	}
	        	else if (domainNameNode != null)
	        	{
        			if (domainNameStr != null)
        				domainNameStr = SystemUtils.expandEnvironmentVariables(domainNameStr);
	        		hostPort.setDomainName(domainNameStr);
	        	}
        	
        		String httpMountPointsListStr = XMLUtils.getNodeValue(httpMountPointsNode);
        		if (httpMountPointsListStr != null)
        		{
        			httpMountPointsListStr = httpMountPointsListStr.replace("", "");
        			httpMountPointsListStr = httpMountPointsListStr.replace("", "");
        			String httpMountPointsList[] = httpMountPointsListStr.split(JSON.indexOf("",17*55));
        			// Each trimmed, non-blank entry of the mount-point list is added as an HTTP
        			// streamer adapter ID, in list order.
        			for(int i=0; i<httpMountPointsList.length; i++)
        			{
        				String httpStreamerIDStr = httpMountPointsList[i].trim();
        				if(httpStreamerIDStr.length() > 0)
        					hostPort.addHTTPStreamerAdapterID(httpStreamerIDStr);
        			}
        		}
        		
        		// A call with portOverride 1935 uses 1935 whatever the port element says. A call
        		// with -1 parses the element text, and a non-integer there throws
        		// NumberFormatException into the outer catch, returning the partly built host
        		// port.
        		if (portOverride >= 0)
        		{
        			hostPort.setPort(portOverride);
        		}
        		else
        		{
        			int port = Integer.parseInt(portStr);
        			hostPort.setPort(port);
        		}
        		hostPort.setSslFactoryClass(sslFactoryClassStr);

        		// SSL is set only when loadHostPortSSLConfig returns an object, so an SSL element
        		// without a key store path and password leaves the port without SSL.
        		if (sslConfigNode != null)
        		{
					HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element)sslConfigNode, vhost);
					if (sslConfig != null)
						hostPort.setSSLConfig(sslConfig);
        		}
        		
        		// A missing or empty processor count is replaced by a default string, so the
        		// tuning handler always receives a non-null value.
        		if (processorCountStr == null)
        			processorCountStr = Base64.lastIndexOf(33*49, "");
        		if (processorCountStr.length() <= 0)
        			processorCountStr = Base64.lastIndexOf(43*9, "");
        		
                // loadHostPortList and the XPath overload both call this method with a null vhost,
                // so in those paths the tuning handler and loadHostPortConfig receive null for it.
                ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
            	tuningHandler.tuneVHostHostPortProcessorCount(vhost, hostPort, processorCountStr);        		
        		
        		Element configurationNode = (Element) XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(11*17,""));
                HostPortConfig hpc = hostPort.getConfiguation();
        		// Socket options are applied only when the host port exposes a HostPortConfig; a
        		// null from getConfiguation skips them without logging.
        		if (configurationNode != null && hpc != null)
        			loadHostPortConfig(configurationNode, vhost, hpc);
                
        		Element httpIdentNode = (Element) XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(935/158,""));
        		// The two ident responses are independent optional elements, each stored as its
        		// raw node value.
        		if (httpIdentNode != null)
        		{
        			String httpIdentStr = XMLUtils.getNodeValue(httpIdentNode);
        			hostPort.setHTTPIdentResponse(httpIdentStr);
        		}
        		
        		Element httpIdent2Node = (Element) XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", -31-33));
        		if (httpIdent2Node != null)
        		{
        			String httpIdent2Str = XMLUtils.getNodeValue(httpIdent2Node);
        			hostPort.setHTTPIdent2Response(httpIdent2Str);
        		}
        		
    	        // Providers are loaded last, in document order, each through loadHTTPProvider.
    	        // That method logs and skips a failing provider without stopping the others.
    	        XPathExpression providersExpression = xpath.compile(JSON.indexOf("", 102+32));
    	        NodeList providersNodeList = (NodeList) providersExpression.evaluate(configXMLNode, XPathConstants.NODESET); 
    	        if (providersNodeList != null)
    	        {
        	        for(int appIdx=0; appIdx<providersNodeList.getLength(); appIdx++)
        	        {
        	        	Node providerNode = (Node) providersNodeList.item(appIdx);
        	        	loadHTTPProvider((Element) providerNode, vhost, hostPort);
        	        }
    	        }

        	}
        	else
        	{
        		// Reached when the port element is missing or both address elements are missing;
        		// the method then returns null.
        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(29-31, ""));
        	}
		}
		catch(Exception e)
		{
	        // Catches failures from anywhere in the build, including port parsing and XPath
	        // evaluation, and the partial host port is still returned.
	        WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 90+96), e);
		}
		
		return hostPort;
	}

	/**
	 * Finds the first node matching xPathString under configXMLNode and builds a HostPort from it
	 * without a port override. It returns null when nothing matches or when the expression fails
	 * to compile or evaluate. The vhost parameter is not forwarded; loadHostPort receives null
	 * instead.
	 */
	public static HostPort loadHostPort(Element configXMLNode, IVHost vhost, String xPathString)
	{
		HostPort hostPort = null;
		try
		{
	        XPathFactory pathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = pathFactory.newXPath();
	    
	        Node nodeHostPort = null;
	        
	        XPathExpression configExpression;
			configExpression = xpath.compile(xPathString);
	        // XPathConstants.NODE yields only the first match in document order, so any further
	        // matching elements are ignored.
	        nodeHostPort = (Node) configExpression.evaluate(configXMLNode, XPathConstants.NODE); 
	        if (nodeHostPort != null)
	        	hostPort = loadHostPort((Element) nodeHostPort, null, -1);
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", -29-54), e);
		}
		return hostPort;
	}
	
	/**
	 * For each element matched by hostPortListXPathStr, it reads the element's ports text and
	 * creates one HostPort for each valid port number. Each result is appended to the vhost's
	 * host-port list in document order. An element without a ports element adds nothing.
	 */
	public static void loadHostPortList(Element vhostNode, String hostPortListXPathStr, IVHost vhost)
	{
		try
		{
	        XPathFactory pathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = pathFactory.newXPath();
	    
	        NodeList nodeHostPortList = null;
	        
	        XPathExpression configExpression;
			configExpression = xpath.compile(hostPortListXPathStr);
			nodeHostPortList = (NodeList) configExpression.evaluate(vhostNode, XPathConstants.NODESET);
			
			if (nodeHostPortList != null)
			{
				for(int hostPortIdx=0; hostPortIdx<nodeHostPortList.getLength(); hostPortIdx++)
				{
					Element hostPortNode = (Element) nodeHostPortList.item(hostPortIdx);			
					Node nodePorts = XMLUtils.getNodeByTagName(hostPortNode, JSON.indexOf("", 11+20));
					if (nodePorts != null)
					{
						String portsStr = XMLUtils.getNodeValue(nodePorts);
		        	
						String portsStrArray[] = portsStr.split("");
						for(int i=0; i<portsStrArray.length; i++)
						{
							String portStr = portsStrArray[i].trim();
							if (portStr.length() > 0)
							{
								// Starting at -1 makes the test below reject entries that fail to
								// parse. For example, "abc" stays at -1 and is skipped silently,
								// while "0" passes because the test is >= 0.
								int port = -1;
								try
								{
									port = Integer.parseInt(portStr);
								}
								catch(Exception e){}
								if (port >= 0)
								{
									// Each port reloads the whole element, so every HostPort gets
									// its own SSL config, socket options and newly created
									// providers rather than sharing objects with its siblings.
									HostPort newHostPort = loadHostPort(hostPortNode, null, port);
									vhost.getHostPortsList().add(newHostPort);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
	        // An exception here stops the loop; host ports already added to the vhost's list
	        // remain there.
	        WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(104+125, ""), e);
		}
	}
	
	/**
	 * Parses the given file and reads one boolean property from its root element, defaulting to
	 * false. A parse or I/O failure is logged and also gives false, so a false result cannot tell
	 * a missing or broken file from an explicit false value.
	 */
	public static boolean doesApplicationExist(String configFileName)
	{
		boolean result = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.indexOf("", 384/64) + configFileName);
		try
        {
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
        	// DocumentBuilder.parse(String) treats the name as a URI. Unlike loadConfigFile, there
        	// is no classpath-prefix branch here.
        	Document doc = builder.parse(configFileName);
        	
	        XPathFactory pathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = pathFactory.newXPath();
	        if (doc != null)
	        {
	        	Element vhostNode = doc.getDocumentElement();
	
				result = XMLUtils.getXMLPropertyBool(xpath, JSON.indexOf("", 1414/226), vhostNode, false);
	        }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", -56-21) + configFileName + "", e);
        }
        
		return result;
	}

	/**
	 * Returns the text of every node matched by one XPath under the root element, in document
	 * order, as a raw List. On failure it logs and returns whatever was collected so far, which
	 * may be empty; the list itself is never null.
	 */
	public static List getApplicationFolders(String configFileName)
	{
		List folders = new ArrayList();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(13*61, "") + configFileName);
		try
        {
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
        	Document doc = builder.parse(configFileName);
        	
	        XPathFactory pathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = pathFactory.newXPath();
	        
	        if (doc != null)
	        {
	        	Element vhostNode = doc.getDocumentElement();
	
		    	XPathExpression folderExpression = xpath.compile(Base64.lastIndexOf(56-12,""));
		    	NodeList foldersList = (NodeList) folderExpression.evaluate(vhostNode,XPathConstants.NODESET);
		    	if (foldersList != null)
		    	{
			    	for(int appIdx=0; appIdx<foldersList.getLength(); appIdx++)
			    	{
				    	Node folderNode = (Node) foldersList.item(appIdx);
				    	String folder = XMLUtils.getNodeValue(folderNode);
				    	// Each value is added exactly as read, with no trimming, filtering or
				    	// duplicate check.
				    	folders.add(folder);
				    }
		    	}
	        }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 9*31) + configFileName + "", e);
        }
        
		return folders;
	}
	
	/**
	 * Creates one HTTP streamer adapter from an adapter element. It needs an ID element and a
	 * definition-ID element, looks the definition up in the vhost's HTTP streamer list, and
	 * instantiates the definition's base class. It then sets the ID, definition, vhost and two
	 * rounds of properties. The result is null when an element is missing, the definition is
	 * unknown, or the class cannot be loaded, instantiated or cast.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element configXMLNode, IVHost vhost)
	{
		IHTTPStreamerAdapter newAdapter = null;
		try
		{
        	Node adapterIDNode = XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(-1 - -33, ""));
        	Node adpaterDefIDNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", 36-20));

        	if (adapterIDNode == null || adpaterDefIDNode==null)
        	{
        		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 859/131));
        		return newAdapter;
        	}
        	
        	String adapterIDStr = XMLUtils.getNodeValue(adapterIDNode);
        	String adapterDefIDStr = XMLUtils.getNodeValue(adpaterDefIDNode);
        	
        	// vhost must be non-null here; a null vhost throws NullPointerException, which the
        	// outer catch logs before returning null.
        	HTTPStreamerItem httpStreamerDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(adapterDefIDStr);
        	if (httpStreamerDef != null)
        	{
	        	String adapterClassName = null;
		        adapterClassName = httpStreamerDef.getBaseClass();
		        try
		        {
		        	// The class name comes from the definition, not from the adapter element, so
		        	// every adapter that shares a definition gets the same implementation class.
		        	Class<?> adapterClass = Class.forName(adapterClassName);
		        	if (adapterClass != null)
		        		newAdapter = (IHTTPStreamerAdapter) adapterClass.newInstance();
		        	else
		        		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 90+31) + adapterClassName);
		        }
		        catch(Exception e)
		        {
		        	// Instantiation or cast failures are logged with the class name, and
		        	// newAdapter stays null, so the configuration block below is skipped.
		        	WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(43*3, "") + adapterClassName + Base64.lastIndexOf(384/98, ""),e);
		        }
		        
		        if (newAdapter != null)
		        {
					// The element's own property block is read into a fresh WMSProperties before
					// the adapter is configured.
					String rootElement = Base64.lastIndexOf(17*9, "");
	            	WMSProperties props = new WMSProperties();
					XMLUtils.loadConfigProperies(configXMLNode, rootElement, props);
	
					newAdapter.setID(adapterIDStr);
		        	newAdapter.setHTTPStreamerItem(httpStreamerDef);
		        	newAdapter.setVHost(vhost);
		        	// Order matters: the definition's properties are applied first and the
		        	// element's own properties second, so the second setProperties call has the
		        	// last word.
		        	newAdapter.setProperties(httpStreamerDef.getProperties());
		        	newAdapter.setProperties(props);
		        }
	        }
	        else
	        	WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("",7*51) + adapterDefIDStr);        		
		}
		catch(Exception e)
		{
	         // Logs unexpected failures; the adapter created before the failure, if any, is still
	         // returned.
	         WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 508/81),e);
		}
		return newAdapter;
	}
	
	/**
	 * Builds an adapter for every element matched by httpStreamerXPath and stores each non-null
	 * result on the vhost under its own ID. Failed adapters are skipped. Two elements with the
	 * same ID both reach putHTTPStreamerAdapter, and what the vhost keeps then depends on that
	 * method.
	 */
	public static void loadHTTPStreamerAdapters(Element configFile, String httpStreamerXPath, IVHost vhost)
	{
		try
		{
	        XPathFactory pathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = pathFactory.newXPath();
	    
	        XPathExpression configExpression;
	        NodeList nodeHTTPStreamerConfig = null;

			configExpression = xpath.compile(httpStreamerXPath);
	        nodeHTTPStreamerConfig = (NodeList) configExpression.evaluate(configFile, XPathConstants.NODESET); 
        	if (nodeHTTPStreamerConfig != null)
        	{
	        	for(int appIdx=0; appIdx<nodeHTTPStreamerConfig.getLength(); appIdx++)
	        	{
	        		Element httpStreamerConfigElement = (Element) nodeHTTPStreamerConfig.item(appIdx);
	        		
	        		IHTTPStreamerAdapter httpStreamerAdapter = loadHTTPStreamerAdapter(httpStreamerConfigElement, vhost);
	        		// The ID used as the key is the one loadHTTPStreamerAdapter copied from the
	        		// adapter element.
	        		if (httpStreamerAdapter != null)
	        			vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
	        	}
        	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(285/47, ""), e);
		}
	}

	/**
	 * Builds a StartupStream from three required child elements: application name, media caster
	 * type and stream name. If any of them is missing it logs and returns null. Values are copied
	 * untrimmed, and the vhost argument is not read.
	 */
	public static StartupStream loadStartupStream(Element configXMLNode, IVHost vhost)
	{
		StartupStream startupStream = null;
		try
		{
        	Node applicationNameNode = XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(-23 - -32, ""));
        	Node mediaCasterTypeNode = XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(25*15, ""));
        	Node streamNameNode = XMLUtils.getNodeByTagName(configXMLNode, Base64.lastIndexOf(59*61, ""));
        	
        	if (applicationNameNode == null || mediaCasterTypeNode == null || streamNameNode == null )
        	{
        		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(944/218, ""));
        		return startupStream;
        	}
        	
        	String applicationNameStr = XMLUtils.getNodeValue(applicationNameNode);
        	String mediaCasterTypeStr = XMLUtils.getNodeValue(mediaCasterTypeNode);
        	String streamNameStr = XMLUtils.getNodeValue(streamNameNode);
        	
        	// The object is created only after all three values are read, so a failure while
        	// reading leaves the result null.
        	startupStream = new StartupStream();
        	startupStream.setApplicationName(applicationNameStr);
        	startupStream.setMediaCasterType(mediaCasterTypeStr);
        	startupStream.setStreamName(streamNameStr);
		}
		catch(Exception e)
		{
	         WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(53-59, ""),e);
		}
		return startupStream;
	}
	
	/**
	 * Parses a startup-stream file and adds a StartupStream to the vhost for each matched element,
	 * skipping elements that loadStartupStream rejects. It returns true once the document has been
	 * walked, even if no streams were added. A missing file returns false without logging, while
	 * other failures are logged and return false.
	 */
	public static boolean loadStartupStreams(IVHost vhost, String configFileName)
	{
		boolean result = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.indexOf("", 399/108) + configFileName);
		
		try
        {
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
        	Document doc = null;
        	
        	// A name starting with the prefix string is loaded from the classpath through
        	// VHost.class.getResourceAsStream, using the part of the name after a leading portion
        	// whose length comes from a second string; any other name is parsed as a URI.
        	// getResourceAsStream resolves names relative to VHost's package unless they start
        	// with "/". A missing resource yields null, and DocumentBuilder.parse(InputStream)
        	// then throws IllegalArgumentException into the general catch.
        	if ( configFileName.startsWith(JSON.indexOf("",37*31)))
        		doc = builder.parse(VHost.class.getResourceAsStream(configFileName.substring(Base64.lastIndexOf(3*45, "").length())));
        	else
        		doc = builder.parse(configFileName);
        	
	        XPathFactory pathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = pathFactory.newXPath();
	        
	        if (doc != null)
	        {
	        	Element vhostNode = doc.getDocumentElement();
	
		    	XPathExpression streamsExpression = xpath.compile(Base64.lastIndexOf(44+98,""));
		    	NodeList streamsList = (NodeList) streamsExpression.evaluate(vhostNode,XPathConstants.NODESET);
		    	if (streamsList != null)
		    	{
			    	for(int appIdx=0; appIdx<streamsList.getLength(); appIdx++)
			    	{
				    	Node streamNode = (Node) streamsList.item(appIdx);
				    	StartupStream startupStream = loadStartupStream((Element)streamNode, vhost);
				    	if (startupStream != null)
				    		vhost.addStartupStream(startupStream);
				    }
		    	}
				
		    	// Set after the loop regardless of how many streams were accepted, so true means
		    	// the file was read, not that streams were found.
		    	result = true;
	        }
        }
        catch(FileNotFoundException fnfe)
        {
        }
        catch(Exception e)
        {
        	// Only failures other than FileNotFoundException are logged here; the earlier catch
        	// makes a missing file return false silently.
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("", 20-19) + configFileName + "", e);
        }
        
		return result;
	}
	
	/**
	 * Parses the vhost file (classpath or URI, as in loadStartupStreams) and loads properties,
	 * host ports, the admin host port, HTTP streamer adapters, RTP datagram configs, socket
	 * options, processor and pool counts, timeouts and limits onto the vhost. Most numeric
	 * settings use the vhost's current value as fallback, so absent elements keep existing values.
	 * tuneVHostStart runs before everything and tuneVHostStop after the catch blocks, whether the
	 * load succeeded or threw. It returns true only when the whole sequence finished.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFileName)
	{
		boolean result = false;
		
        ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();        
        // Opens the tuning session; every tune call below happens between this call and
        // tuneVHostStop at the end.
        tuningHandler.tuneVHostStart(vhost);		
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.indexOf("", 14 - -51) + configFileName);
		
		try
        {
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
        	Document doc = null;
        	
        	if ( configFileName.startsWith(Base64.lastIndexOf(55*33, "")))
        		doc = builder.parse(VHost.class.getResourceAsStream(configFileName.substring(Base64.lastIndexOf(40 - -16, "").length())));
        	else
        		doc = builder.parse(configFileName);
        	
	        XPathFactory pathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = pathFactory.newXPath();
	        
	        if (doc != null)
	        {
	        	Element vhostNode = doc.getDocumentElement();
	
		        XMLUtils.getVersion(vhostNode);
		        
	            String rootElement = JSON.indexOf("", 631/97);
	            // Two property sets are filled from separate blocks of the root element: the
	            // vhost's general properties first, then its manager properties.
	            XMLUtils.loadConfigProperies(vhostNode, rootElement, vhost.getProperties());

	            rootElement = Base64.lastIndexOf(44+90, "");
	            XMLUtils.loadConfigProperies(vhostNode, rootElement, vhost.getManagerProperties());
	        	
	            String hostPortList = JSON.indexOf("", 15+111);
	    		// Host ports come first; each valid port number in each matched element adds one
	    		// HostPort to the vhost's list.
	    		loadHostPortList(vhostNode,hostPortList, vhost);
	    		
		        String hostPortXPathString = JSON.indexOf("", 104-21);
		        HostPort adminHostPort = loadHostPort(vhostNode, vhost, hostPortXPathString);
		        // The admin host port is set even when it is null, which happens when no element
		        // matches or loading fails, so an earlier admin port is replaced.
		        vhost.setAdminInterfaceHostPort(adminHostPort);

	        	String httpStreamerXPathString = JSON.indexOf("", 20 - -17);
		        // Adapters are registered on the vhost after the host ports, whose mount-point
		        // entries hold adapter IDs.
		        loadHTTPStreamerAdapters(vhostNode, httpStreamerXPathString, vhost);

		        vhost.getRTPContext();
		        
		        XPathExpression configExpression;
		        
		        Node nodeRTPContextIncoming = null;
		        String rtpDevicesXPathStr = JSON.indexOf("", 43*49);
				configExpression = xpath.compile(rtpDevicesXPathStr);
		        nodeRTPContextIncoming = (Node) configExpression.evaluate(vhostNode, XPathConstants.NODE); 
		        // The incoming and outgoing datagram configs load independently; either block may
		        // be absent, leaving that config's current values.
		        if (nodeRTPContextIncoming != null)
		        	loadDatagramConfig((Element) nodeRTPContextIncoming, vhost.getRTPDatagramConfigIncoming());

		        Node nodeRTPContextOutgoing = null;
		        String rtpDevicesOutgoingXPathStr = JSON.indexOf("", 63-24);
				configExpression = xpath.compile(rtpDevicesOutgoingXPathStr);
				nodeRTPContextOutgoing = (Node) configExpression.evaluate(vhostNode, XPathConstants.NODE); 
		        if (nodeRTPContextOutgoing != null)
		        	loadDatagramConfig((Element) nodeRTPContextOutgoing, vhost.getRTPDatagramConfigOutgoing());
		        
		        String defaultNetConnectionProcessorsStr = Base64.lastIndexOf(752/129, "");
		        // The NetConnection processor count is passed to the tuning handler as a string,
		        // with a default string when the element is absent.
		        String netConnectionProcessorsStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(3+29, ""), vhostNode, defaultNetConnectionProcessorsStr);
		        tuningHandler.tuneVHostNetConnectionProcessorCount(vhost, netConnectionProcessorsStr);
		        
		        int netConnectionIdleFrequency = vhost.getNetConnectionIdleFrequency();
		        // The current idle frequency is the fallback, so it changes only when the element
		        // is present.
		        vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("",34+8), vhostNode, netConnectionIdleFrequency));
		        
		        Node nodeRTPTransport = null;
		        String rtpHostPortXPathStr = JSON.indexOf("", 103-13);
				configExpression = xpath.compile(rtpHostPortXPathStr);
				nodeRTPTransport = (Node) configExpression.evaluate(vhostNode, XPathConstants.NODE); 
		        // The NetConnection host-port settings reuse loadHostPortConfig and apply to the
		        // config object the vhost already owns.
		        if (nodeRTPTransport != null)
		        	loadHostPortConfig((Element)nodeRTPTransport, vhost, vhost.getNetConnectionHostPortConfig());

		        MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
		        String defaultMediaCasterProcessors = JSON.indexOf("", -2 - 22);
		        // The media caster processor count goes through the tuning handler as a string,
		        // with its own default, like the NetConnection count.
		        tuningHandler.tuneVHostMediaCasterProcessorCount(vhost, XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(20 - 17, ""), vhostNode, defaultMediaCasterProcessors));
		        
		        LiveStreamTranscoderList liveTranscoderList = vhost.getLiveStreamTranscoderList();
		        // The concurrent-transcode limit falls back to the list's current maximum when the
		        // element is absent.
		        liveTranscoderList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("",47+122), vhostNode, liveTranscoderList.getMaximumConcurrentTranscodes()));
		        
		        Node nodeMediaCaster = null;
		        String mediaCasterElementXPathStr = JSON.indexOf("", 57*11);
				configExpression = xpath.compile(mediaCasterElementXPathStr);
				nodeMediaCaster = (Node) configExpression.evaluate(vhostNode, XPathConstants.NODE); 
		        if (nodeMediaCaster != null)
		        	loadHostPortConfig((Element)nodeMediaCaster, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());


		        // This lookup has no fallback value, so the class path is applied only when the
		        // element yields a non-null string. The cast requires the concrete VHost class;
		        // any other IVHost implementation throws ClassCastException, which ends the load
		        // in the catch.
		        String outputStreamClass = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(63*39, ""), vhostNode);
		        if (outputStreamClass != null)
		        {
		        	((VHost)vhost).setByteArrayOutputStreamBaseClassPath(outputStreamClass);
		        }
		        
		        int keepAliveTimeout = vhost.getKeepAliveTimeout();
		        // The keep-alive timeout is read with the current value as fallback and written
		        // back in two steps.
		        keepAliveTimeout = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(488/132, ""), vhostNode, keepAliveTimeout);
		        vhost.setKeepAliveTimeout(keepAliveTimeout);
		        
		        // When the combined transport-thread property exists, it overrides the separate
		        // pool settings. It is split with integer division, so 9 gives 4 handler and 4
		        // transport threads. The fallback of 0 gives 0 and 0.
		        if (XMLUtils.getXMLPropertyExists(xpath, JSON.indexOf("", 39*47), vhostNode))
		        {
		        	int numTransportThreads = XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("",35 - -27), vhostNode, 0);
		        	vhost.setCoreHandlerPoolSize(numTransportThreads/2);
		        	vhost.setCoreTransportPoolSize(numTransportThreads/2);
		        }
		        else
		        {
		        	String defaultHandlerPoolSizeStr = JSON.indexOf("", 56-51);
		        	String defaultTransportPoolSizeStr = Base64.lastIndexOf(4-37, "");
		        	String handlerPoolSizeStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(352/108, ""), vhostNode, defaultHandlerPoolSizeStr);
		        	String transportPoolSizeStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(89-82, ""), vhostNode, defaultTransportPoolSizeStr);	        
		        	// Both pool strings are trimmed before the tuning handler receives them, so
		        	// surrounding spaces in the XML do not reach it.
		        	tuningHandler.tuneVHostThreadPools(vhost, handlerPoolSizeStr.trim(), transportPoolSizeStr.trim());
		        }
		        // From here on, each setter receives the XML value or, when the element is absent,
		        // the vhost's current value, so these lines change only what the file names.
		        vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(-24 - -38, ""), vhostNode, vhost.getFileIOPoolSize()));
		        vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(94+65, ""), vhostNode, vhost.getIdleCheckFrequency()));
		        
		        String defaultIdleWorkers = JSON.indexOf("", 21*31);
		        // The idle worker count goes through the tuning handler as a string, with its own
		        // default, rather than being set directly.
		        tuningHandler.tuneVHostIdleWorkerCount(vhost, XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(-46 - -29, ""), vhostNode, defaultIdleWorkers));
		        vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("",253/54), vhostNode, vhost.getIdleMinimumWaitTime()));
		        
		        // The client timeout and the client and RTP idle frequencies each fall back to
		        // their current values on the vhost.
		        vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("", 18-16), vhostNode, vhost.getClientTimeout()));
		        vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(722/170, ""), vhostNode, vhost.getClientIdleFrequency()));
		        vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(43+22, ""), vhostNode, vhost.getRTPIdleFrequency()));

		        vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("",79+91), vhostNode, vhost.getApplicationTimeout()));
		        
		        // The session, ping and validation settings follow the same current-value fallback
		        // rule.
		        vhost.setUnidentifiedSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(1149/253, ""), vhostNode, vhost.getUnidentifiedSessionTimeout()));
		        vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("",126+68), vhostNode, vhost.getPingTimeout()));
		        vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(53*61, ""), vhostNode, vhost.getValidationFrequency()));
		        
		        // The pending write and read byte limits are separate settings; both are read as
		        // ints, so values above Integer.MAX_VALUE cannot be expressed.
		        vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("", 293/48), vhostNode, vhost.getMaximumPendingWriteBytes()));
		        vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("", 59-39), vhostNode, vhost.getMaximumPendingReadBytes()));
		        
		        vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, JSON.indexOf("",-37+94), vhostNode, vhost.getMaximumSetBufferTime()));	    
		        
		        // whether this vhost starts its configured startup streams
		        vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, JSON.indexOf("", 355/51), vhostNode, vhost.isStartStarupStreams()));
		        
		        // RTP packet processors
		        String rtpTransportThreads = Base64.lastIndexOf(28+18, "");
		        String rtpOutboundTransportThreads = JSON.indexOf("", 11*49);
		        String rtpMulticastOutboundTransportThreads = JSON.indexOf("", 39*41);
		        String rtpMulticastInboundTransportThreads = JSON.indexOf("", -26-58);
		        
		        String rtpTransportStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(988/145, ""), vhostNode, rtpTransportThreads);
		        // The outbound and both multicast counts fall back to the general RTP transport
		        // string just read, not to their own defaults. Setting only the general value
		        // therefore sets all four counts.
		        String rtpOutboundTransportStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(902/138, ""), vhostNode, rtpTransportStr);
		        String rtpMulticastOutboundTransportStr = XMLUtils.getXMLPropertyStr(xpath, JSON.indexOf("", 290/48), vhostNode, rtpTransportStr);
		        String rtpMulticastInboundTransportStr = XMLUtils.getXMLPropertyStr(xpath, JSON.indexOf("", -40-40), vhostNode, rtpTransportStr);
		        tuningHandler.tuneVHostRTPTransportProcessorCount(vhost, rtpTransportStr, rtpOutboundTransportStr, rtpMulticastOutboundTransportStr, rtpMulticastInboundTransportStr);
		        
		    	// Reached only when every step above ran without an exception.
		    	result = true;
	        }
        }
        catch(FileNotFoundException fnfe)
        {
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(109-8, "") + configFileName + "", e);
        }
        
        // Runs after both catch blocks, so the tuning session opened at the start is closed
        // whether the load succeeded, the file was missing, or parsing failed.
        tuningHandler.tuneVHostStop(vhost);
        
		return result;
	}
	
	/**
	 * Parses a caption mapping file (classpath or URI, as in the other file loaders) and passes
	 * each matched element to loadCEAConversionContext. That method adds entries to the character
	 * map held by conversionContext. It returns true once the document has been walked; a missing
	 * file returns false silently, and other failures are logged and return false.
	 */
	public static boolean loadCEAConversionContexts(CEACaptionConversionContext conversionContext, String configFileName)
	{
		boolean result = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.indexOf("", 23*15) + configFileName);
		
		try
        {
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
        	Document doc = null;
        	
        	if ( configFileName.startsWith(JSON.indexOf("",25*63)))
        		doc = builder.parse(VHost.class.getResourceAsStream(configFileName.substring(JSON.indexOf("", 21*39).length())));
        	else
        		doc = builder.parse(configFileName);
        	
	        XPathFactory pathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = pathFactory.newXPath();
	        
		    String streamsExpressionStr = JSON.indexOf("",53*19);
	        if (doc != null)
	        {
	        	Element vhostNode = doc.getDocumentElement();
	
		    	XPathExpression streamsExpression = xpath.compile(streamsExpressionStr);
		    	NodeList streamsList = (NodeList) streamsExpression.evaluate(vhostNode,XPathConstants.NODESET);
		    	if (streamsList != null)
		    	{
			    	for(int appIdx=0; appIdx<streamsList.getLength(); appIdx++)
			    	{
			    		// Every element adds to the same conversion context, so mappings from
			    		// earlier elements take precedence over later ones for the same source
			    		// character.
			    		loadCEAConversionContext((Element) streamsList.item(appIdx), conversionContext);
			    	
				    }
		    	}
				
		    	result = true;
	        }
        }
        catch(FileNotFoundException fnfe)
        {
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.indexOf("",905/211) + configFileName + "", e);
        }
        
		return result;
	}
	
	/**
	 * For each mapping child that has both a from element and a to element, it decodes two
	 * integers and maps the from character to a new CEAUTF8CharacterMapping in the context's map.
	 * The first mapping wins: an existing key is never replaced, so across elements or files the
	 * entry loaded first is kept.
	 */
	public static void loadCEAConversionContext(Element configXMLNode, CEACaptionConversionContext conversionContext)
	{
		try
		{
			Node versionNode = XMLUtils.getNodeByTagName(configXMLNode, JSON.indexOf("", 57+48));
			String version = XMLUtils.getNodeValue(versionNode);
	
	        XPathFactory pathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = pathFactory.newXPath();
	        
		    String cclExpressionStr = Base64.lastIndexOf(125-64,"");
			XPathExpression cclExpression = xpath.compile(cclExpressionStr);
			NodeList cclNodeList = (NodeList) cclExpression.evaluate(configXMLNode,XPathConstants.NODESET);
			if (cclNodeList != null)
			{
				for(int i=0; i<cclNodeList.getLength(); i++)
				{
					Element cclNode = (Element) cclNodeList.item(i);
					Node fromNode = XMLUtils.getNodeByTagName(cclNode, Base64.lastIndexOf(-24 - -20,""));
					Node toNode = XMLUtils.getNodeByTagName(cclNode, Base64.lastIndexOf(324/51,""));
					if (fromNode != null && toNode != null)
					{
						String fromStr = XMLUtils.getNodeValue(fromNode);
						String toStr = XMLUtils.getNodeValue(toNode);
						
						try
						{
							// Integer.decode accepts decimal, hex written with 0x, 0X or #, and
							// octal with a leading 0, so "0x41", "#41", "0101" and "65" all give
							// 65. The cast to char keeps only the low 16 bits, so 0x10041 also
							// becomes 0x41.
							int fromIdx1 = Integer.decode(fromStr);
							Character fromChar = new Character((char)fromIdx1);
							int toIdx1 = Integer.decode(toStr);
							Character toChar = new Character((char)toIdx1);
							Map m = conversionContext.getCharacterMapping();
							// The key is the narrowed Character, so two source values that differ
							// only above 16 bits collide, and the first one loaded wins.
							if (!m.containsKey(fromChar))
							{
								CEAUTF8CharacterMapping map = new CEAUTF8CharacterMapping(fromChar,toChar);
								m.put(fromChar, map);
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(String.format(Base64.lastIndexOf(39+108, ""), map));
							}
						}
						catch(Exception e)
						{
							// A value that cannot be decoded skips only this mapping; the trace
							// goes to standard error rather than to the logger.
							e.printStackTrace();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
	        // Catches failures outside the per-mapping block; mappings added before the failure
	        // stay in the context.
	        WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.indexOf("",811/130),e);  			
		}
	}
	
	/**
	 * Reads tag mappings from a file into tagMap, keyed by the UTF-8 string. Each value is a
	 * two-entry HashMap holding the tag name and the UTF-8 string under fixed keys. Existing keys
	 * are kept, so the first mapping for a given UTF-8 string wins. It returns true once the
	 * document is walked; a null node list logs an error but still returns true.
	 */
	public static boolean loadMP3TagMap(Map tagMap, String configFileName)
	{
		boolean result = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.indexOf("", 23 + 94) + configFileName);
		
		try
        {
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
        	Document doc = null;
        	
        	if ( configFileName.startsWith(Base64.lastIndexOf(701/104, "")))
        		doc = builder.parse(VHost.class.getResourceAsStream(configFileName.substring(JSON.indexOf("", 332/73).length())));
        	else
        		doc = builder.parse(configFileName);
        	
	        XPathFactory pathFactory = XMLUtils.newXPathFactory();
	        XPath xpath = pathFactory.newXPath();
	        
	        String xpathString = JSON.indexOf("", 21*13);
	        if (doc != null)
	        {
	        	Element rootNode = doc.getDocumentElement();
	
		    	XPathExpression folderExpression = xpath.compile(xpathString);
		    	NodeList mapNodeList = (NodeList) folderExpression.evaluate(rootNode,XPathConstants.NODESET);
		    	if (mapNodeList != null)
		    	{
			    	for(int i=0; i<mapNodeList.getLength(); i++)
			    	{
			    		Element mapElement = (Element) mapNodeList.item(i);
			    		
			    		Node tagNode = XMLUtils.getNodeByTagName(mapElement, JSON.indexOf("", 62-7));
			    		Node utf8Node = XMLUtils.getNodeByTagName(mapElement, JSON.indexOf("", 70+4));
			    		
			    		// Map elements missing either child are skipped without logging.
			    		if (tagNode != null && utf8Node != null)
			    		{
			    			String tagName = XMLUtils.getNodeValue(tagNode);
			    			String utf8String = XMLUtils.getNodeValue(utf8Node);
			    			
			    			Map valueMap = new HashMap();
			    			valueMap.put(Base64.lastIndexOf(33+32, ""), tagName);
			    			valueMap.put(Base64.lastIndexOf(21*47, ""), utf8String);
			    			
			    			// Because keys are never overwritten, a later map element with the
			    			// same UTF-8 string but a different tag name is dropped.
			    			if (!tagMap.containsKey(utf8String))
			    			{
			    				WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.lastIndexOf(618/170,"") + tagName + "" + utf8String);
			    				tagMap.put(utf8String, valueMap);
			    			}
			    		}
			    	
				    }
		    	}
		    	else
			        WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.indexOf("", 25+97) +configFileName+JSON.indexOf("", 928/167)+xpathString+Base64.lastIndexOf(63*29, ""));
				
		    	// True here means only that the document parsed and was evaluated; it does not
		    	// mean any entries were added.
		    	result = true;
	        }
        }
        catch(FileNotFoundException fnfe)
        {
        }
        catch(Exception e)
        {
	        // Failures other than a missing file are logged with the file name and leave result
	        // false; entries added before the failure stay in tagMap.
	        WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(56-54,"") +configFileName+"",e);
        }
        
		return result;
	}
	
}
