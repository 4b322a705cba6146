/*
 * Checks the config base class from three sides. First, a server config must serialize to JSON and
 * XML with the expected names and patch its own nodes in a parsed server document. Second, a body
 * read back by media type must yield the object and refuse classes outside the REST config
 * classes. Third, annotated int and string limits must be enforced by the field validator. Each
 * test builds its own objects, so the tests share no state and need no order.
 */
package com.lanteza.wms.rest;

import static org.junit.Assert.*;

import com.thoughtworks.xstream.XStreamException;
import com.lanteza.wms.rest.server.ServerConfig;
import com.lanteza.wms.rest.server.ServerListenerConfig;
import com.lanteza.wms.rest.user.UserConfig;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.restlet.data.MediaType;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.StringRepresentation;
import org.w3c.dom.Document;

public class ConfigBaseTest
{
	/**
	 * Holder for the validation test: one int field bounded to the port range and one string field
	 * bounded in length and limited to lowercase letters.
	 */
	static class Limits
	{
		@WMSValidInt(min = 1, max = 65535)
		int port;

		/**
		 * Length 2 to 8 and the lowercase pattern must both hold, so "x" fails on length alone and
		 * "edge-1" on the hyphen alone.
		 */
		@WMSValidString(min = 2, max = 8, regexp = "[a-z]+")
		String name;
	}

	@Test
	public void configIsWrittenAsJsonAndXmlAndIntoItsConfigDocument() throws Exception
	{
		ServerConfig config = new ServerConfig();
		config.setName("edge");
		config.setIpAddress("127.0.0.1");
		config.setPort(1234);
		// One listener is added so the JSON list and the XML BaseClass element each have an entry
		// to check.
		config.getServerListeners().getServerListeners().add(new ServerListenerConfig("com.example.Listener"));

		// what a GET answers: JSON by the Jackson annotations, XML by the XStream aliases
		String json = new JacksonRepresentation<ConfigBase>(config).getText();
		assertTrue(json, json.contains("\"name\":\"edge\"") && json.contains("\"port\":1234") && json.contains("\"serverListener\":[{\"baseClass\":\"com.example.Listener\"}]"));
		// The JSON must carry nothing containing "request", so no request-side state of the config
		// leaks into the answer.
		assertFalse(json, json.contains("request"));
		XstreamRepresentation<ServerConfig> xstream = new XstreamRepresentation<ServerConfig>(config);
		// fixXStream is applied to the representation's XStream before getText, because the
		// element names asserted below depend on the setup it gives.
		ConfigBase.fixXStream(xstream.getXstream());
		String xml = xstream.getText();
		// The space after the root name asserts that the root element carries at least one
		// attribute.
		assertTrue(xml, xml.startsWith("<ServerConfig ") && xml.contains("<Name>edge</Name>") && xml.contains("<Port>1234</Port>") && xml.contains("<BaseClass>com.example.Listener</BaseClass>"));

		// what a PUT writes before saving the file: the changed settings in their nodes of Server.xml
		String serverXml = "<Root><Server><Name>old</Name><CommandInterface><HostPort><IpAddress>*</IpAddress><Port>8083</Port></HostPort></CommandInterface>"
			+ "<RTP><DatagramPortSharing>true</DatagramPortSharing><DatagramStartingPort>6970</DatagramStartingPort></RTP></Server></Root>";
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(serverXml.getBytes("UTF-8")));
		// updateXML reports true once it has changed nodes. DatagramPortSharing was true in the
		// input and reads false afterwards, though the test never sets it, so the config's own
		// value for it is written as well.
		assertTrue(config.updateXML(document));
		assertEquals("edge", XPathFactory.newInstance().newXPath().evaluate("/Root/Server/Name", document));
		assertEquals("1234", XPathFactory.newInstance().newXPath().evaluate("/Root/Server/CommandInterface/HostPort/Port", document));
		assertEquals("false", XPathFactory.newInstance().newXPath().evaluate("/Root/Server/RTP/DatagramPortSharing", document));

		// what a PUT or POST reads: a user from JSON (unknown properties left aside)
		UserConfig user = (UserConfig)ConfigBase.getObject(new StringRepresentation("{\"name\":\"bob\",\"groups\":[\"admin\"],\"password\":\"pw\",\"other\":1}", MediaType.APPLICATION_JSON), UserConfig.class);
		assertEquals("bob", user.getName());
		assertTrue(user.isMemberOf("admin"));
		assertEquals("pw", user.getPassword());
	}

	@Test
	public void xmlBodyReadsRestConfigClassesOnly() throws Exception
	{
		String body = "<ServerConfig><Name>edge</Name><ServerListeners><ServerListener><BaseClass>com.example.Listener</BaseClass></ServerListener></ServerListeners></ServerConfig>";
		// The XML body is read by element names matching the aliases, down to the nested BaseClass
		// of the one listener.
		ServerConfig read = (ServerConfig)ConfigBase.getObject(new StringRepresentation(body, MediaType.APPLICATION_XML), ServerConfig.class);
		assertEquals("edge", read.getName());
		assertEquals("com.example.Listener", read.getServerListeners().getServerListeners().get(0).getBaseClass());

		// a body may name no class of the server outside the REST config classes
		try
		{
			// Groups holds an element named after a server class outside the REST config classes;
			// the read must throw XStreamException, and the empty catch is the passing path.
			ConfigBase.getObject(new StringRepresentation("<UserConfig><Name>bob</Name><Groups><com.lanteza.wms.server.JMXRemoteConfig/></Groups></UserConfig>", MediaType.APPLICATION_XML), UserConfig.class);
			fail("a class outside the REST config classes is read");
		}
		catch (XStreamException e)
		{
		}
	}

	@Test
	public void fieldsAreValidatedAgainstTheirLimits() throws Exception
	{
		Limits limits = new Limits();
		limits.port = 80;
		limits.name = "edge";
		// The last three arguments are null and two empty strings; with values inside their
		// limits, each call returns true.
		assertTrue(ConfigBase.isValidField(limits, Limits.class.getDeclaredField("port"), null, "", ""));
		assertTrue(ConfigBase.isValidField(limits, Limits.class.getDeclaredField("name"), null, "", ""));
		// 0 is below the minimum of 1, and "x" is one character short of the minimum length of 2.
		limits.port = 0;
		limits.name = "x";
		assertFalse(ConfigBase.isValidField(limits, Limits.class.getDeclaredField("port"), null, "", ""));
		assertFalse(ConfigBase.isValidField(limits, Limits.class.getDeclaredField("name"), null, "", ""));
		// 70000 exceeds 65535; "edge-1" has 6 characters, inside the length range, so it fails
		// only on the pattern.
		limits.port = 70000;
		limits.name = "edge-1";
		assertFalse(ConfigBase.isValidField(limits, Limits.class.getDeclaredField("port"), null, "", ""));
		assertFalse(ConfigBase.isValidField(limits, Limits.class.getDeclaredField("name"), null, "", ""));
	}
}
