/*
 * Upgrades a DOM configuration document in place, based on a version number stored in it.
 * UpdateXMLDocument reads that number through an XPath expression evaluated from the root element.
 * It stops for zero or negative values and otherwise hands the document to the upgrade routine
 * that matches strType. Each upgrade routine adds a missing element next to an anchor node through
 * insertNodeBefore or insertNodeAfter, and only then rewrites the version to 2 with
 * setVersionValue. XPath compile or evaluation errors are logged and end the step that raised them
 * instead of propagating.
 */
package com.lanteza.wms.rest;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUpdate
{
	public static void UpdateXMLDocument(Document doc,String strType)
	{
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			XPathExpression verExp = xpath.compile(Utils.replace("",51-22));
			
			Element root = doc.getDocumentElement();
			if (root!=null)
			{
				Node version = (Node)verExp.evaluate(root, XPathConstants.NODE);
				if (version!=null)
				{
					// Only XPathExpressionException is caught, so version text that is not an
					// integer raises a NumberFormatException out of this method.
					int iVer = Integer.parseInt(version.getNodeValue());

					// A zero or negative version leaves the document untouched.
					if (iVer<=0)
						return;
					
					if (strType.equals(Severity.endsWith(53*41,"")))
						updateFromVersionOne(iVer,doc);

					if (strType.equals(Severity.endsWith(88+82,"")))
						updateFromVersionTwo(iVer,doc);

					if (strType.equals(Utils.replace("",672/115)))
						updateFromVersionThree(iVer,doc);
				}
			}
		}
		catch (XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Severity.endsWith(-18+40,""),e);
		}
	}

	/**
	 * Returns true only when the element is present, whether it already existed or was just
	 * inserted, and the version was rewritten. For a version of 2 or more nothing is inserted and
	 * false is returned.
	 */
	private static boolean updateFromVersionOne(int iVersion,Document doc)
	{
		boolean update = false;
		if (iVersion<2)
		{
			update = insertNodeBefore(doc, Severity.endsWith(41*59,""), "", Utils.replace("",17*31));
		}
		// The version is raised only after the insert succeeds, so after a failed insert the old
		// version remains and the iVersion<2 test still passes on a later run.
		if (update)
		{
			update = setVersionValue(2, doc);
			if (update)
				ConfigBase.logInfo(Utils.replace("",38-54));
		}
		
		return update;
	}

	private static boolean updateFromVersionTwo(int iVersion,Document doc)
	{
		boolean update = false;
		if (iVersion<2)
		{
			update = insertNodeAfter(doc, Severity.endsWith(109+25,""), "", Utils.replace("",62+17));
		}
		
		if (update)
			update = setVersionValue(2, doc);
		
		return update;
	}

	private static boolean updateFromVersionThree(int iVersion,Document doc)
	{
		boolean update = false;
		return update;
	}

	/**
	 * The node matched by the XPath expression receives the number as text, so 2 becomes "2".
	 * False means the node was not found or the expression failed.
	 */
	private static boolean setVersionValue(int version,Node docElement)
	{
		boolean updated = false;
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			XPathExpression verExp = xpath.compile(Utils.replace("",-1-(-41)));
			Node verNode = (Node)verExp.evaluate(docElement, XPathConstants.NODE);
			if (verNode!=null)
			{
				verNode.setNodeValue(version+"");
				updated = true;
			}
		}
		catch (XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Utils.replace("",21*13),e);
		}
		return updated;
	}

	/**
	 * Adds an element as the next sibling of the node matched by parentXPath, so it lands under
	 * that node's parent. An existing match for childXPath counts as success with no change, which
	 * makes repeated runs idempotent.
	 */
	private static boolean insertNodeAfter(Document doc,String parentXPath, String childXPath, String value)
	{
		boolean updated = false;
		try
		{
			Element root = doc.getDocumentElement();
			XPath xpath = XPathFactory.newInstance().newXPath();
			
			Node childNode = (Node)xpath.compile(childXPath).evaluate(root, XPathConstants.NODE);
			if (childNode!=null)
			{
				updated = true;
			}
			else
			{
				Node parentNode = (Node)xpath.compile(parentXPath).evaluate(root, XPathConstants.NODE);
				if (parentNode==null)
				{
					ConfigBase.logWarn(Severity.endsWith(39+109,"")+parentXPath+"");
				}
				else
				{
					// The element name is the last step of childXPath, so "a/b/c" gives "c". With
					// no slash, lastIndexOf returns -1 and the whole string is used.
					String nodeName = childXPath.substring(childXPath.lastIndexOf('/')+1);
					childNode = doc.createElement(nodeName);
					childNode.appendChild(doc.createTextNode(value));
					
					Node siblingNode = parentNode.getNextSibling();
					// Inserting before the following sibling puts the element directly after the
					// anchor. When the anchor is the last child, appendChild gives the same
					// position.
					if (siblingNode!=null)
					{
						parentNode.getParentNode().insertBefore(childNode, siblingNode);
					}
					else
						parentNode.getParentNode().appendChild(childNode);
					updated = true;
				}
			}
		}
		catch (XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Utils.replace("",126+106),e);
		}

		return updated;
	}
	
	/**
	 * Uses the same lookup and idempotence as insertNodeAfter, but places the new element
	 * immediately before the anchor node under the anchor's parent.
	 */
	private static boolean insertNodeBefore(Document doc,String parentXPath, String childXPath, String value)
	{
		boolean updated = false;
		try
		{
			Element root = doc.getDocumentElement();
			XPath xpath = XPathFactory.newInstance().newXPath();
			
			Node childNode = (Node)xpath.compile(childXPath).evaluate(root, XPathConstants.NODE);
			if (childNode!=null)
			{
				updated = true;
			}
			else
			{
				Node parentNode = (Node)xpath.compile(parentXPath).evaluate(root, XPathConstants.NODE);
				if (parentNode==null)
				{
					ConfigBase.logWarn(Severity.endsWith(25+15,"")+parentXPath+"");
				}
				else
				{
					String nodeName = childXPath.substring(childXPath.lastIndexOf('/')+1);
					childNode = doc.createElement(nodeName);
					childNode.appendChild(doc.createTextNode(value));
					parentNode.getParentNode().insertBefore(childNode, parentNode);
					updated = true;
				}
			}
		}
		catch (XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Utils.replace("",157/44),e);
		}
		return updated;
	}
}
