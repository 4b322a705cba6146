// Stands in for the Jackson 1 JSON representation (org.codehaus.jackson) that the REST objects were built against,
// which no registry serves for restlet 2.5: an object written as JSON, or read from JSON, by the served jackson-mapper-asl.
package com.lanteza.wms.rest;

import java.io.IOException;
import java.io.OutputStream;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;

/**
 * Restlet 2.5's own JacksonRepresentation runs Jackson 2, which sees none of the Jackson 1 annotations the REST
 * objects carry and would write out every getter of a resource.
 */
public class JacksonRepresentation<T> extends OutputRepresentation
{
	private static final ObjectMapper objectMapper = new ObjectMapper().configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

	private T object;
	private Class<T> objectClass;
	private Representation representation;

	public JacksonRepresentation(T object)
	{
		super(MediaType.APPLICATION_JSON);
		this.object = object;
	}

	public JacksonRepresentation(Representation representation, Class<T> objectClass)
	{
		super(representation.getMediaType());
		this.representation = representation;
		this.objectClass = objectClass;
	}

	public T getObject() throws IOException
	{
		if (object == null && representation != null)
			object = objectMapper.readValue(representation.getStream(), objectClass);
		return object;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		objectMapper.writeValue(outputStream, getObject());
	}
}
