// Stands in for org.restlet.ext.xstream.XstreamRepresentation of restlet 2.5's ext.xstream (not served by Maven
// Central): an object written as XML, or read from an XML representation, by the served XStream.
package org.restlet.ext.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.IOException;
import java.io.Writer;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.WriterRepresentation;

public class XstreamRepresentation<T> extends WriterRepresentation
{
	private T object;
	private Class<T> targetClass;
	private Representation representation;
	private XStream xstream;

	public XstreamRepresentation(T object)
	{
		super(MediaType.APPLICATION_XML);
		this.object = object;
	}

	public XstreamRepresentation(Representation representation, Class<T> targetClass)
	{
		super(representation.getMediaType());
		this.representation = representation;
		this.targetClass = targetClass;
	}

	// sets up XStream for the object's class; a class whose annotations XStream cannot take is thrown as an IOException
	public XStream getXstream() throws IOException
	{
		if (xstream == null)
		{
			Class<?> type = object != null ? object.getClass() : targetClass;
			try
			{
				XStream created = new XStream(new DomDriver());
				created.processAnnotations(type);
				String[] packages = type.getName().split("\\.");
				if (packages.length > 2)
					created.allowTypesByWildcard(new String[] { packages[0] + "." + packages[1] + ".**" });
				created.allowTypeHierarchy(type);
				xstream = created;
			}
			catch (XStreamException e)
			{
				throw new IOException(e);
			}
		}
		return xstream;
	}

	public T getObject() throws IOException
	{
		if (object == null && representation != null)
			object = targetClass.cast(getXstream().fromXML(representation.getReader()));
		return object;
	}

	@Override
	public void write(Writer writer) throws IOException
	{
		getXstream().toXML(getObject(), writer);
	}
}
